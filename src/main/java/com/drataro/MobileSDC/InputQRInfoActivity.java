package com.drataro.MobileSDC;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velralio.mobilesdk.ConnectionInfo;
import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.mobilesdk.NetworkInfo;
import com.velralio.mobilesdk.PortInfo;
import com.velralio.mobilesdk.WiFiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the printer's connection details for its QR code ("ExtraIndex" 1) or its NFC tag
 * ("ExtraIndex" 3), has the SDK make the DeviceInfo from them, then opens CreateQRActivity or
 * WriteNfcActivity.
 */
public class InputQRInfoActivity extends Activity {

	/**
	 * The rows of the array wifi_encryption_types (the spinner's entries), in order.
	 */
	private static final WiFiInfo.WiFiEncryptionType[] ENCRYPTION_TYPES = {
		WiFiInfo.WiFiEncryptionType.NONE, WiFiInfo.WiFiEncryptionType.WEP, WiFiInfo.WiFiEncryptionType.WPA };

	/**
	 * These views are looked up in onLayoutItemInitial and stay null until onCreate has called it.
	 */
	private TextView titleTextView = null;
	private CompoundButton enableDirectSwitch = null;
	private EditText localHostNameEditText = null;
	private View ssidLayout = null;
	private EditText directSsidEditText = null;
	private View encryptionLayout = null;
	private Spinner encryptionTypeSpinner = null;
	private View passwordLayout = null;
	private EditText directPasswordEditText = null;
	private Button createQRButton = null;
	private Button writeToTagButton = null;
	private View progressLayout = null;

	/**
	 * 3 means the NFC tag is written; any other value creates the QR code. It is read from
	 * "ExtraIndex" in onCreate, and is 1 when the extra is absent.
	 */
	private int index = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inputqrinfo);

		// Registers the handler before the SSID is asked for; the reply comes as message 14.
		MainActivity.controlThread.inputQRinfoActivityHandle = mainHandler;

		onLayoutItemInitial();

		titleTextView.setText(getIntent().getStringExtra("ExtraTitle"));
		index = getIntent().getIntExtra("ExtraIndex", 1);
		// Index 3 writes the NFC tag; the others create the QR code.
		createQRButton.setVisibility(index == 3 ? View.GONE : View.VISIBLE);
		writeToTagButton.setVisibility(index == 3 ? View.VISIBLE : View.GONE);

		// The local host field starts as the current printer's IP and may be edited before
		// creating.
		localHostNameEditText.setText(MainActivity.getCurrentPrinterIP());
		// Must run after onLayoutItemInitial, since it reads the switch and spinner to show or
		// hide their rows.
		updateDirectItems();
		progressLayout.setVisibility(View.GONE);

		// The printer answers only while its Wi-Fi Direct is on.
		ControlThread.sendMsg(MainActivity.OPN_GETDIRECT_SSID);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters, so a late SSID reply is not handed to this destroyed screen's views.
		MainActivity.controlThread.inputQRinfoActivityHandle = null;
	}

	public void onLayoutItemInitial() {
		titleTextView = (TextView)findViewById(R.id.titleTextView);
		enableDirectSwitch = (CompoundButton)findViewById(R.id.switch_enable_direct);
		localHostNameEditText = (EditText)findViewById(R.id.text_local_host_name);
		ssidLayout = findViewById(R.id.layout_ssid);
		directSsidEditText = (EditText)findViewById(R.id.text_direct_ssid);
		encryptionLayout = findViewById(R.id.layout_encryption);
		encryptionTypeSpinner = (Spinner)findViewById(R.id.spinner_direct_encryption_type);
		passwordLayout = findViewById(R.id.layout_password);
		directPasswordEditText = (EditText)findViewById(R.id.text_direct_password);
		createQRButton = (Button)findViewById(R.id.button_create_qr_code);
		writeToTagButton = (Button)findViewById(R.id.button_write_to_tag);
		progressLayout = findViewById(R.id.progress_layout);

		// The switch and the spinner both recompute which Wi-Fi Direct rows show.
		enableDirectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateDirectItems();
			}
		});
		encryptionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateDirectItems();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Both buttons run the same creation; complete() uses index to choose the next screen.
		View.OnClickListener createListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDeviceInfo();
			}
		};
		createQRButton.setOnClickListener(createListener);
		writeToTagButton.setOnClickListener(createListener);
	}

	/**
	 * The Wi-Fi Direct rows show only while it is on, and the password only for an encrypted type.
	 */
	private void updateDirectItems() {
		int direct = enableDirectSwitch.isChecked() ? View.VISIBLE : View.GONE;
		ssidLayout.setVisibility(direct);
		encryptionLayout.setVisibility(direct);
		boolean encrypted = getEncryptionType() != WiFiInfo.WiFiEncryptionType.NONE;
		passwordLayout.setVisibility(encrypted ? direct : View.GONE);
	}

	private WiFiInfo.WiFiEncryptionType getEncryptionType() {
		// The spinner's position indexes ENCRYPTION_TYPES directly, so its entries must keep this
		// count and order.
		return ENCRYPTION_TYPES[encryptionTypeSpinner.getSelectedItemPosition()];
	}

	/**
	 * Builds the local connection, and the Wi-Fi Direct one while it is on, with the default ports,
	 * then has DeviceInfo.create check that the device is there.
	 */
	private void createDeviceInfo() {
		List<ConnectionInfo> connectionList = new ArrayList<ConnectionInfo>();
		// The SDK's create methods reject bad values with IllegalArgumentException. For example,
		// an empty host or a seven-character WPA password gives the toast, and nothing starts.
		try {
			NetworkInfo network = NetworkInfo.create(localHostNameEditText.getText().toString());
			connectionList.add(ConnectionInfo.create(ConnectionInfo.ConnectionType.LOCAL_NETWORK,
					network, PortInfo.create(false)));
			if (enableDirectSwitch.isChecked()) {
				WiFiInfo wifi = WiFiInfo.create(directSsidEditText.getText().toString(),
						getEncryptionType(), directPasswordEditText.getText().toString());
				// The direct connection reuses the local host's NetworkInfo and adds the Wi-Fi
				// details to it.
				connectionList.add(ConnectionInfo.create(ConnectionInfo.ConnectionType.DEVICE_DIRECT,
						network, PortInfo.create(false), wifi));
			}
		} catch (IllegalArgumentException e) {
			ToastUtil.showToast(getApplicationContext(), R.string.MESSAGE_CREATE_QR_INVALID_SPECIFIED_VALUE);
			return;
		}

		// Shown before the check starts; the complete, error and not-started paths each hide it
		// again.
		progressLayout.setVisibility(View.VISIBLE);
		boolean started = DeviceInfo.create(DeviceInfo.DeviceType.MFP, connectionList, new DeviceInfo.DeviceInfoCreateHandler() {
			@Override
			public void complete(DeviceInfo deviceInfo) {
				progressLayout.setVisibility(View.GONE);
				// Stored statically, where the next screen reads it.
				MainActivity.mDeviceInfo = deviceInfo;
				Intent i = new Intent();
				i.setClass(InputQRInfoActivity.this, index == 3 ? WriteNfcActivity.class : CreateQRActivity.class);
				startActivity(i);
			}

			@Override
			public void error(DeviceInfo.DeviceInfoCreateErrorCode errorCode) {
				progressLayout.setVisibility(View.GONE);
				// Only DEVICE_NOT_FOUND has its own message; any other code shows the unknown
				// error.
				if (errorCode == DeviceInfo.DeviceInfoCreateErrorCode.DEVICE_NOT_FOUND) {
					ToastUtil.showToast(getApplicationContext(), R.string.MESSAGE_CREATE_QR_DEVICE_NOT_FOUNT);
				} else {
					ToastUtil.showToast(getApplicationContext(), R.string.MESSAGE_CREATE_QR_UNKNOWN_ERROR);
				}
			}
		});
		// A false return means the check did not start, so the progress is hidden here.
		if (!started) {
			progressLayout.setVisibility(View.GONE);
			ToastUtil.showToast(getApplicationContext(), R.string.CANNOT_START_CREATE);
		}
	}

	/**
	 * Built with the activity on the main thread, so its messages run there and may touch the
	 * views. Message ids other than SHOW_DIRECT_SSID are ignored.
	 */
	public Handler mainHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// The printer's Wi-Fi Direct SSID, sent only while Wi-Fi Direct is on; the zero bytes
			// that pad it are cut off.
			case MainActivity.SHOW_DIRECT_SSID:
				directSsidEditText.setText(((String) msg.obj).trim());
				// Checking the switch shows the SSID and encryption rows through its listener.
				enableDirectSwitch.setChecked(true);
				break;
			}
		}
	};
}
