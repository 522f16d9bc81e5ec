package com.velralio.mobilesdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velralio.mobilesdk.ConnectionInfo.ConnectionType;

import java.util.List;

/**
 * A connection procedure to the device
 */

public class DeviceConnection {
    private static final String ILLEGAL_DEVICE_MESSAGE = "'device' must not be null.";
    private static final String ILLEGAL_CONTEXT_MESSAGE = "'context' must not be null.";
    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";

    /**
     * The target types of the connection
     */
    public enum ConnectionTargets {
        /**
         * Local network
         */
        LOCAL_NETWORK,
        /**
         * Direct connection
         */
        DEVICE_DIRECT,
        /**
         * All of the above
         */
        ANY
    }

    /**
     * Error codes when connecting failed
     * @see ConnectionHandler
     */
    public enum ConnectionErrorCode {
        /**
         * Connecting to the local network failed
         */
        LOCAL_CONNECTION_FAILED,
        /**
         * The ID of the device is changed on IP address change
         */
        DEVICE_IP_ADDRESS_CHANGED,
        /**
         * Prohibition setting of direct connection
         */
        NOT_ALLOWED_DIRECT_DEVICE_CONNECT,
        /**
         * Connecting to the device failed
         */
        SWITCHING_WIFI_FAILED,
    }

    /**
     * Error codes when restoring failed
     * @see RestoreHandler
     */
    public enum RestoreErrorCode {
        /**
         * Restoring Wi-Fi failed
         */
        SWITCHING_WIFI_FAILED,
    }

    /**
     * The interface to get the result of connection procedure
     */
    public interface ConnectionHandler {
        /**
         * This method is called when the connecting is completed successfully
         * @param connection Target connection that succeeds the connection
         */
        void complete(ConnectionInfo connection);

        /**
         * The direct connection will be used only after the confirmation to the user of preferred direct connection
         * @param resumer Resume the connection calling {@link DeviceConnectionResumer#resume()} or cancel calling {@link DeviceConnectionResumer#cancel()}
         */
        void confirm(DeviceConnectionResumer resumer);

        /**
         * This method is called when the connecting is failed
         * @param errorCode An error code about the connection
         */
        void error(ConnectionErrorCode errorCode);
    }

    /**
     * The interface to resume direct connection procedure
     * @see ConnectionHandler
     */
    public interface DeviceConnectionResumer {
        /**
         * Resume the connection procedure when the direct connection is allowed by the user
         */
        void resume();

        /**
         * Stop the connection procedure when the direct connection is not allowed by the user
         */
        void cancel();
    }

    /**
     * The interface to get the result of restoring procedure
     */
    public interface RestoreHandler {
        /**
         * This method is called when restoring Wi-Fi connection is completed successfully
         */
        void complete();

        /**
         * This method is called when restoring Wi-Fi connection is failed
         * @param errorCode An error code of restoring procedure
         */
        void error(RestoreErrorCode errorCode);
    }

    /**
     * Only the most recently started task is held here, so cancel() reaches only that one task,
     * whether it connects or restores.
     */
    private DeviceInfo mConnectTargetDevice;
    private Context mContext;
    private ConnectionTask mConnectionTask;

    /**
     * Constructor
     * @param device - device target
     * @param context - interact with system ({@link android.app.Activity} is recommended)
     */
    public DeviceConnection(DeviceInfo device, Context context) throws IllegalArgumentException {
        if (device == null) {
            throw new IllegalArgumentException(ILLEGAL_DEVICE_MESSAGE);
        }
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_CONTEXT_MESSAGE);
        }
        this.mConnectTargetDevice = device;
        this.mContext = context;

    }

    /**
     * Start the connecting procedure against the device
     * @param handler - call back if the connecting is completed
     * @return {@code true} if starting the connecting procedure, {@code false} if failed
     */
    public boolean connect(final ConnectionHandler handler) throws IllegalArgumentException {
        return connect(ConnectionTargets.ANY, handler);
    }

    /**
     * Start the connecting procedure against the device
     * @param target - a target type to connect
     * @param handler - call back if the connecting is completed
     * @return {@code true} if starting the connecting procedure, {@code false} if failed
     */
    public boolean connect(final ConnectionTargets target, final ConnectionHandler handler) throws IllegalArgumentException {
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }

        // A null target is treated as ANY, so callers can pass null to get the automatic choice.
        ConnectionTargets actualTarget = (target != null) ? target : ConnectionTargets.ANY;

        // The handler is wrapped so that a failed local attempt under ANY can fall back to the
        // direct connection before the caller hears of an error.
        return startConnectTask(actualTarget, createConnectHandler(actualTarget, handler));
    }

    /**
     * Cancel the connecting procedure against the device if it is running
     */
    public void cancel() {
        // Calling cancel when nothing has been started, or calling it twice, does nothing because
        // the field is cleared after the first cancel.
        if (mConnectionTask != null) {
            mConnectionTask.cancel(true);
            mConnectionTask = null;
        }
    }

    /**
     * Restore Wi-Fi connection to the state in previous a connection
     * @param handler - call back if the restoring connection is completed
     */
    public void restoreWiFiCondition(final RestoreHandler handler) throws IllegalArgumentException {
        // A null handler is accepted here, since the wrapping handler checks for null before each
        // callback.
        startRestoreTask(createRestoreHandler(handler));
    }

    private boolean startConnectTask(ConnectionTargets target, ConnectionTask.ConnectionTaskHandler connectHandler) {
        return startConnectTask(target, connectHandler, true);
    }

    /**
     * isChangeNetwork is passed on to the task as is; the automatic fallback after a local failure
     * passes false, while a resumed direct connection passes true.
     */
    private boolean startConnectTask(ConnectionTargets target, ConnectionTask.ConnectionTaskHandler connectHandler, boolean isChangeNetwork) {
        boolean result = false;

        // A new task replaces the previous reference even when the method then returns false, so
        // cancel() afterwards acts on a task that never connected.
        mConnectionTask = new ConnectionTask(this.mContext, this.mConnectTargetDevice.getDeviceType(), this.mConnectTargetDevice.getID());
        List<ConnectionInfo> connectionInfoList = this.mConnectTargetDevice.getConnectionInfoList();
        ConnectionInfo targetConnectionInfo = this.getTargetConnection(connectionInfoList, target);

        // A connection entry that exists but is not allowed is treated like a missing one, and the
        // caller gets false with no callback.
        if (targetConnectionInfo != null && targetConnectionInfo.isAllowed()) {
            mConnectionTask.connect(targetConnectionInfo, connectHandler, isChangeNetwork);
            result = true;
        }

        return result;
    }

    private void startRestoreTask(ConnectionTask.ConnectionTaskHandler taskHandler) {
        // Restore builds its task without the device ID, unlike connect.
        mConnectionTask = new ConnectionTask(this.mContext, this.mConnectTargetDevice.getDeviceType());
        mConnectionTask.restore(taskHandler);
    }

    private boolean isAllowedDirectNetwork(List<ConnectionInfo> connectionInfoList) {
        boolean result = false;

        // A null list means direct connection counts as not allowed.
        if (connectionInfoList != null) {
            ConnectionInfo connectionInfo = this.getTargetConnection(connectionInfoList, ConnectionType.DEVICE_DIRECT);
            if (connectionInfo != null && connectionInfo.isAllowed()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * The first entry of the given type wins, and any later duplicates are ignored.
     */
    private ConnectionInfo getTargetConnection(List<ConnectionInfo> connectionInfoList, ConnectionType connectionType) {
        if (null != connectionInfoList) {
            for ( ConnectionInfo connectionInfo : connectionInfoList) {
                if (connectionInfo.getConnectionType() == connectionType) {
                    return connectionInfo;
                }
            }
        }

        return null;
    }

    private ConnectionInfo getTargetConnection(List<ConnectionInfo> connectionInfoList, ConnectionTargets target) {
        ConnectionInfo result = null;

        switch (target) {
            case LOCAL_NETWORK:
                result = this.getTargetConnection(connectionInfoList, ConnectionType.LOCAL_NETWORK);
                break;

            case DEVICE_DIRECT:
                result = this.getTargetConnection(connectionInfoList, ConnectionType.DEVICE_DIRECT);
                break;

            // prefer the direct connection when already joined to its Wi-Fi, otherwise local network, then direct
            case ANY:
                // The direct entry is chosen first only when the phone is already joined to that
                // device's Wi-Fi SSID, so no network switch is needed.
                WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                WifiInfo connectedWifiInfo = WiFiUtil.getCurrentConnectedWifiInfo(wifiManager, connectivityManager);

                if (connectedWifiInfo != null) {
                    ConnectionInfo deviceInfo = this.getTargetConnection(connectionInfoList, ConnectionType.DEVICE_DIRECT);
                    WiFiInfo deviceWifiInfo = (deviceInfo != null) ? deviceInfo.getWiFi() : null;
                    if (deviceWifiInfo != null && WiFiUtil.equalsSSID(connectedWifiInfo.getSSID(), deviceWifiInfo.getSSID())) {
                        result = deviceInfo;
                        break;
                    }
                }
                // Otherwise local network comes first and direct is used only when the device has
                // no local entry; the entry may still be disallowed, and startConnectTask checks
                // that.
                result = this.getTargetConnection(connectionInfoList, ConnectionType.LOCAL_NETWORK);
                if (result == null) {
                    result = this.getTargetConnection(connectionInfoList, ConnectionType.DEVICE_DIRECT);
                }
                break;

            default:
                break;
        }

        return result;
    }

    private ConnectionErrorCode getConnectionErrorCode(ConnectionTask.ConnectionTaskErrorCode taskErrorCode, ConnectionTargets target, List<ConnectionInfo> connectionInfoList) {
        ConnectionErrorCode result;
        // An ID mismatch is reported as an IP address change whatever the target was.
        if (taskErrorCode == ConnectionTask.ConnectionTaskErrorCode.NOT_MATCH_ID) {
            result = ConnectionErrorCode.DEVICE_IP_ADDRESS_CHANGED;
        } else {
            if (target == ConnectionTargets.LOCAL_NETWORK) {
                result = ConnectionErrorCode.LOCAL_CONNECTION_FAILED;
            } else {
                // For DEVICE_DIRECT or ANY, a failure is put down to policy when direct is not
                // allowed, and to the Wi-Fi switch otherwise.
                if (!isAllowedDirectNetwork(connectionInfoList)) {
                    result = ConnectionErrorCode.NOT_ALLOWED_DIRECT_DEVICE_CONNECT;
                } else {
                    result = ConnectionErrorCode.SWITCHING_WIFI_FAILED;
                }
            }
        }

        return result;
    }
    private ConnectionTask.ConnectionTaskHandler createConnectHandler(final ConnectionTargets target, final ConnectionHandler handler) {
        return new ConnectionTask.ConnectionTaskHandler() {
            @Override
            public void complete(ConnectionInfo connection) {
                if (handler != null) {
                    handler.complete(connection);
                }
            }

            @Override
            public void error (ConnectionInfo connection, ConnectionTask.ConnectionTaskErrorCode taskErrorCode) {
                // Under ANY, a failed local attempt falls back to a direct check without changing
                // network when direct is allowed; the outer handler is handed on so a later resume
                // reports through the same error mapping.
                if (target == ConnectionTargets.ANY && connection.getConnectionType() == ConnectionType.LOCAL_NETWORK && isAllowedDirectNetwork(DeviceConnection.this.mConnectTargetDevice.getConnectionInfoList())) {
                    // The boolean result is ignored, so if no allowed direct entry is found here
                    // the caller gets no callback.
                    startConnectTask(ConnectionTargets.DEVICE_DIRECT, createCheckDirectHandler(handler, this), false);
                } else {
                    if (handler != null) {
                        handler.error(getConnectionErrorCode(taskErrorCode, target, DeviceConnection.this.mConnectTargetDevice.getConnectionInfoList()));
                    }
                }
            }
        };
    }

    private ConnectionTask.ConnectionTaskHandler createCheckDirectHandler(final ConnectionHandler handler, final ConnectionTask.ConnectionTaskHandler connectHandler) {
        return new ConnectionTask.ConnectionTaskHandler() {
            @Override
            public void complete(ConnectionInfo connection) {
                if (handler != null) {
                    handler.complete(connection);
                }
            }

            @Override
            public void error(ConnectionInfo connection, ConnectionTask.ConnectionTaskErrorCode connectionTaskErrorCode) {
                // Any failure of the direct check, whatever its error code, becomes a request for
                // the user to confirm, not an error.
                if (handler != null) {
                    // Resuming restarts the direct connection with the network change allowed,
                    // reusing the outer handler so its errors are mapped the usual way.
                    handler.confirm(DeviceConnection.this.createConnectionResumer(connectHandler));
                }
            }
        };
    }

    private ConnectionTask.ConnectionTaskHandler createRestoreHandler(final RestoreHandler restoreHandler) {
        return new ConnectionTask.ConnectionTaskHandler() {
            @Override
            public void complete(ConnectionInfo connection) {
                if (restoreHandler != null) {
                    restoreHandler.complete();
                }
            }

            @Override
            public void error(ConnectionInfo connection, ConnectionTask.ConnectionTaskErrorCode taskErrorCode) {
                if (restoreHandler != null) {
                    // Every task error maps to the same restore error code.
                    restoreHandler.error(RestoreErrorCode.SWITCHING_WIFI_FAILED);
                }
            }
        };
    }

    private DeviceConnectionResumer createConnectionResumer(final ConnectionTask.ConnectionTaskHandler handler) {
        return new DeviceConnectionResumer() {
            @Override
            public void resume() {
                DeviceConnection.this.startConnectTask(ConnectionTargets.DEVICE_DIRECT, handler);
            }

            @Override
            public void cancel() {
                // Cancelling through the resumer stops whatever task the DeviceConnection is
                // holding at that moment.
                DeviceConnection.this.cancel();
            }
        };
    }
}
