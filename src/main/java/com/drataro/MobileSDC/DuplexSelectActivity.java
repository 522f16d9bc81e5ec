/*
 * Lets the user turn two-sided scanning on or off and pick one of four two-sided layouts, writing
 * each choice straight into the shared ScanSettingLocalDataModel. The toggle sets the paper source
 * to ARDF or ADF and shows or hides the layout list. A list click stores the two-sided option by
 * shifting its position one past the enum's first value. onCreate builds the views, then sizes the
 * top bar from DisplayConstant, and pressing back just finishes with result code 255 because each
 * change is already in the model.
 */
package com.drataro.MobileSDC;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drataro.scan.ScanSettingLocalDataModel;

import java.util.ArrayList;
import java.util.List;

public class DuplexSelectActivity extends Activity {
	
	private final static String LOG_TAG = "DuplexSelectActivity";
	
	private TextView topTextView = null;
	private ImageButton topBackImageButton = null;
	private TextView topLineTextView = null;
	
	private ToggleButton duplexEnableSwitch;
	private ListView duplexSelectListView;
	private List<String> adapterList = new ArrayList<String>();
	private CheckedListAdapter adapter;
	private ScanSettingLocalDataModel scanDataModel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_duplex);
		
		// The model is fetched before onLayoutItemInitial because the listeners and the initial
		// toggle state set there read and write it.
		scanDataModel = ScanSettingLocalDataModel.sharedInstance(getApplicationContext());
		
		onLayoutItemInitial();
		setLayoutStyleWithDetail();
	}
	
	private void onLayoutItemInitial() {
		duplexEnableSwitch = (ToggleButton)findViewById(R.id.duplex_enable_switch);
		duplexSelectListView = (ListView)findViewById(R.id.duplex_select_list);
		// List order must match the TwoSidedScan enum order from its second value on, because a
		// click at position p stores values()[p+1] and the toggle checks row option-1; for
		// example, the third row (position 2) stores values()[3].
		adapterList.add(getString(R.string.SCAN_SETTING_DUPLEX_P_T2T));
		adapterList.add(getString(R.string.SCAN_SETTING_DUPLEX_P_T2B));
		adapterList.add(getString(R.string.SCAN_SETTING_DUPLEX_L_T2T));
		adapterList.add(getString(R.string.SCAN_SETTING_DUPLEX_L_T2B));
		
		adapter = new CheckedListAdapter(adapterList, this);
		
		duplexSelectListView.setAdapter(adapter);
		// Single choice lets the toggle handler mark the saved layout with setItemChecked and the
		// back handler read it with getCheckedItemPosition.
		duplexSelectListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		duplexSelectListView.setItemsCanFocus(false);
		duplexSelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(LOG_TAG, "onItemClick:" + position);
				// list positions map to two-sided options after the first (single-sided) one
				scanDataModel.setTwoSidedOpt(ScanSettingLocalDataModel.TwoSidedScan.values()[position+1]);
				adapter.notifyDataSetChanged();
			}
			
		});
		
		
		//top layout initialization
		
		//back button initialization
		topTextView = (TextView) findViewById(R.id.topTextView);
		topBackImageButton = (ImageButton)findViewById(R.id.topLeftImageButton);
		topLineTextView = (TextView) findViewById(R.id.topLineTextView);
		
		//set backButton image
		topBackImageButton.setImageResource(android.R.drawable.ic_menu_revert);
		topBackImageButton.setOnClickListener(new OnClickBackListener());

		duplexEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
	        	Log.d(LOG_TAG, "checked change:"+isChecked);
	        	
	            if(isChecked)
	            {
	            	scanDataModel.setPaperSource(ScanSettingLocalDataModel.PaperSource.ARDF);
	            	duplexSelectListView.setVisibility(View.VISIBLE);
	            	// Converts the stored option to a row index by subtracting one; a result of -1
	            	// means the enum's first value is stored, so row 0 is checked and values()[1]
	            	// is saved so the model and the list agree.
	            	int i = scanDataModel.getTwoSidedOptIntValue() - 1;
		        	if(i==-1) {
		        		i=0;
		        		scanDataModel.setTwoSidedOpt(ScanSettingLocalDataModel.TwoSidedScan.values()[1]);
		        	}
	            	duplexSelectListView.setItemChecked(i, true);
	            } else {
	            	duplexSelectListView.setVisibility(View.GONE);
	            	scanDataModel.setPaperSource(ScanSettingLocalDataModel.PaperSource.ADF);
	            }
	        }
	    });
		
		
		//duplex button 
		if (scanDataModel.getPaperSource() == ScanSettingLocalDataModel.PaperSource.ARDF) {
			duplexEnableSwitch.setChecked(true);
		} else {
			duplexEnableSwitch.setChecked(false);
		}
		
	}
	
	public void setLayoutStyleWithDetail() {
		ViewGroup.LayoutParams topTextViewParams = topTextView.getLayoutParams();
		topTextViewParams.width = DisplayConstant.displayWidth;
		topTextViewParams.height = (int)(DisplayConstant.displayHeight*0.1f);
		topTextView.setLayoutParams(topTextViewParams);
		//backButton
		ViewGroup.LayoutParams backButtonParams = topBackImageButton.getLayoutParams();
		backButtonParams.width = (int)(DisplayConstant.displayWidth*0.2f);
		backButtonParams.height = (int)(DisplayConstant.displayHeight*0.1f);
		topBackImageButton.setLayoutParams(backButtonParams);
		//topLine
		ViewGroup.LayoutParams topLineParams = topLineTextView.getLayoutParams();
		topLineParams.width = DisplayConstant.displayWidth;
		topLineParams.height = (int)(DisplayConstant.displayHeight*0.0015f);
		topLineTextView.setLayoutParams(topLineParams);
	}
	
	private class OnClickBackListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The checked row and toggle state are only logged here; the caller just gets result
			// code 255, as the settings were saved when each control changed.
			int position = duplexSelectListView.getCheckedItemPosition();
			boolean ischeck = duplexEnableSwitch.isChecked();
			Log.d(LOG_TAG, "isCheck:" + ischeck + "; position:" + position);
			
			DuplexSelectActivity.this.setResult(255);
			DuplexSelectActivity.this.finish();
		}
		
	}
}
