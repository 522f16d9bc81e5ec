/*
 * Shows the about screen: onCreate inflates the layout, looks up its views, then sizes them from
 * the DisplayConstant screen dimensions and fills in the version and privacy-policy text.
 * getAppVersionName reads the installed package's version name for the version line, and
 * OnCLickNetRICOH opens a fixed web address in an external viewer.
 */
package com.drataro.MobileSDC;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class AboutActivity extends Activity {

	// Declare Layout Component
	private TextView topTextView = null;
	private ImageButton topBackImageButton = null;
	private TextView topLineTextView = null;
	private TextView versionTextView = null;
	private Button netRicohButton = null;
	private TextView privacyPolicyTextView = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		// The views must be looked up first, because setLayoutStyleWithDetail reads these fields
		// and would hit null references otherwise.
		onLayoutItemInitial();
		setLayoutStyleWithDetail();
	}
	
	public void onLayoutItemInitial() {
		topTextView = (TextView) findViewById(R.id.topTextView);
		topBackImageButton = (ImageButton) findViewById(R.id.topBackImageButton);
		topLineTextView = (TextView) findViewById(R.id.topLineTextView);
		versionTextView = (TextView) findViewById(R.id.versionTextView);
		netRicohButton = (Button) findViewById(R.id.netRicohButton);
		privacyPolicyTextView = (TextView) findViewById(R.id.privacyPolicy);
		// Appends the privacy-policy address string resource to whatever text the layout already
		// gives this view.
		privacyPolicyTextView.setText(privacyPolicyTextView.getText() + getString(R.string.PRIVACY_POLICY_URL));
	}
	
	public void setLayoutStyleWithDetail() {
		ViewGroup.LayoutParams layoutParams = null;
		
		layoutParams = topTextView.getLayoutParams();
		layoutParams.width = DisplayConstant.displayWidth;
		// The header is full width and 8% of display height, e.g. a 1920 px tall display gives
		// (int)153.6 = 153.
		layoutParams.height = (int) (DisplayConstant.displayHeight * 0.08f);
		topTextView.setLayoutParams(layoutParams);
		
		layoutParams = topBackImageButton.getLayoutParams();
		// Multiplying by 0.0f collapses the back button to zero width and height, so it takes no
		// room in the header.
		layoutParams.width = (int)(DisplayConstant.displayWidth * 0.0f);
		layoutParams.height = (int)(DisplayConstant.displayHeight * 0.0f);
		topBackImageButton.setLayoutParams(layoutParams);
		
		layoutParams = versionTextView.getLayoutParams();
		layoutParams.width = DisplayConstant.displayWidth;
		layoutParams.height = (int) (DisplayConstant.displayHeight * 0.6f);
		versionTextView.setLayoutParams(layoutParams);

		// Appends the version to the layout's own text, e.g. a version name of 1.2 adds " v1.2";
		// an empty name leaves a bare " v".
		versionTextView.setText( versionTextView.getText() + " v" + getAppVersionName() );

		layoutParams = netRicohButton.getLayoutParams();
		layoutParams.width = (int)(DisplayConstant.displayWidth *0.5);
		netRicohButton.setLayoutParams(layoutParams);
	}

	/**
	 * Returns the package's versionName, or an empty string when it is null or empty or when the
	 * package lookup throws, so callers never receive null.
	 */
	public String getAppVersionName() {
		
		String appVersionName = "";
		
		try
		{
            PackageManager packageManager = this.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(this.getPackageName(), 0);
            appVersionName = info.versionName;
            if ((appVersionName != null) && !appVersionName.isEmpty()) {
                return appVersionName;
            }
            appVersionName = "";
		}
		catch (Exception e)
		{
            Log.e("VersionInfo", "Exception", e);
		}
		
		return appVersionName;
	}


	public void OnCLickNetRICOH(View v) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// ACTION_VIEW with an http URI lets the system choose an app that can display the page.
		intent.setData(Uri.parse("http://www.printer-portal.example"));
		startActivity(intent);
	}
}
