package com.velralio.mobilesdk;

import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents printers or MFP(Multi-Function Peripheral) device
 */
class MFP extends Device {
    
    /**
     * Constructor
     */
    protected MFP(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }
    
    protected MFP(DeviceInfo deviceInfo, ConnectionInfo targetConnection) {
        super(deviceInfo, targetConnection);
    }
    
    /**
     * This method fetches the ID of the device.
     * If this class represents MFP, the ID is serial number.
     * @return The retained DeviceInfo with its ID set if could fetch the ID. null if couldn't.
     */
    @Override
    DeviceInfo fetchID() {
        // Each fetch method below queries SNMP on each connection in order and stops at the first
        // non-empty result. If none answers, it returns null without changing mDeviceInfo.
        if (mConnectionInfoList == null) {
            return null;
        }
        
        String id = null;
        for (ConnectionInfo connectionInfo: mConnectionInfoList) {
            id = SnmpUtil.getMFPSerialNumber(connectionInfo.getNetwork().getHostName());
            if (!TextUtils.isEmpty(id)) {
                break;
            }
        }
        
        if (!TextUtils.isEmpty(id)) {
            mDeviceInfo.setID(id);
        } else {
            return null;
        }
        return mDeviceInfo;
    }
    
    /**
     * This method fetches the PDL of the device.
     * @return The retained DeviceInfo with its supportedPDLTypeList set if could fetch the PDL. null if couldn't.
     */
    @Override
    DeviceInfo fetchPDL() {
        if (mConnectionInfoList == null) {
            return null;
        }
        
        List<ExtendedInfo.PDLType> pdlTypeList = null;
        for (ConnectionInfo connectionInfo: mConnectionInfoList) {
            pdlTypeList = SnmpUtil.getPdlList(connectionInfo.getNetwork().getHostName());
            if (pdlTypeList != null && !pdlTypeList.isEmpty()) {
                break;
            }
        }
        
        if (pdlTypeList == null || pdlTypeList.isEmpty()) {
            return null;
        }

        // Reuses the existing ExtendedInfo so a model name already fetched is kept and only the
        // PDL list is replaced.
        ExtendedInfo extendedInfo = mDeviceInfo.getExtendedInfo();
        if (extendedInfo == null) {
        	extendedInfo = new ExtendedInfo();
        }
        extendedInfo.setSupportedPDLTypeList(pdlTypeList);
        
        mDeviceInfo.setExtendedInfo(extendedInfo);
        
        return mDeviceInfo;
    }
    
    /**
     * This method fetches the model name of the device.
     * @return The retained DeviceInfo with its extended information set if could fetch the model name. null if couldn't.
     */
    @Override
    DeviceInfo fetchModelName() {
        if (mConnectionInfoList == null) {
            return null;
        }

        String modelName = null;
        for (ConnectionInfo connectionInfo: mConnectionInfoList) {
            modelName = SnmpUtil.getDeviceModelName(connectionInfo.getNetwork().getHostName());
            if (!TextUtils.isEmpty(modelName)) {
                break;
            }
        }

        if (TextUtils.isEmpty(modelName)) {
            return null;
        }
        
        // Same merge as in fetchPDL, so the PDL list survives when the model name is set.
        ExtendedInfo extendedInfo = mDeviceInfo.getExtendedInfo();
        if (extendedInfo == null) {
        	extendedInfo = new ExtendedInfo();
        }
        extendedInfo.setModelName(modelName);
        
        mDeviceInfo.setExtendedInfo(extendedInfo);
        
        return mDeviceInfo;
    }
    
    /**
     * This method checks if the device can connect to 9100 port.
     * @return true if the device can connect to 9100 port. false if can't.
     */
    @Override
    boolean checkExistence() {
    	// Side effect: connections that fail before the first success are removed from
    	// mConnectionInfoList, so later fetches skip them. Connections after the success are kept
    	// untested. If every one fails, the list ends up empty.
    	boolean isExistence = false;
    	List<ConnectionInfo> failedConnectionInfoList = new ArrayList<ConnectionInfo>();
        // Unlike the fetch methods, there is no null check here, so a null list throws.
        for (ConnectionInfo connectionInfo: mConnectionInfoList) {
        	isExistence = checkExistence(connectionInfo.getNetwork().getHostName());
        	if (isExistence) {
        		break;
        	}
        	failedConnectionInfoList.add(connectionInfo);
        }
        for (ConnectionInfo failedConnectionInfo: failedConnectionInfoList) {
        	mConnectionInfoList.remove(failedConnectionInfo);
        }
        return isExistence;
    }
    
    private boolean checkExistence(String hostAddress) {
    	
    	boolean result = false;
    	
        if (hostAddress != null) {
        	
            Socket sock = null;
            try {
                sock = new Socket();
                // 9100 is the raw print port. Only a TCP connect within 3000 ms counts as
                // reachable; nothing is sent.
                sock.connect(new InetSocketAddress(hostAddress, 9100), 3000);
                
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
            	if (sock != null) {
                    try {
						sock.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
            	}
            }
        }
        
        return result;
    }
}
