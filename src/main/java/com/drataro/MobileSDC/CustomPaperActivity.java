/*
 * Lets the user set a custom paper size for one tray, in millimetres or inches, and sends it
 * through the shared control thread. onCreate registers mainHandler with the control thread and
 * requests the stored size. It then loads the stored size and the limits for the tray named by the
 * "ExtraTray" intent extra, builds the views and the two-row unit list, and fills the edit fields.
 * Picking a unit row switches the unit, the keyboard type and the length limit. Apply checks both
 * fields against the tray limits, then sends the unit, width and height as three OPN_SETPAPERINPUT
 * messages and closes.
 */
package com.drataro.MobileSDC;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CustomPaperActivity extends Activity {
	private final static String LOG_TAG = "CustomPaperActivity";

	//For BP Tray Paper Size Limit
	private static final float BP_MAX_WIDTH_INCH = (float)8.5;
	/**
	 * The limits are kept in both units because checkWidth, checkHeight and sendCommand compare
	 * the field text in whichever unit is currently selected.
	 */
	private static final float BP_MAX_HEIGHT_INCH = (float)14.02;
	private static final float BP_MIN_WIDTH_INCH = (float)3.54;
	private static final float BP_MIN_HEIGHT_INCH = (float)5.51;

	private static final int BP_MAX_WIDTH_MM =216;
	private static final int BP_MAX_HEIGHT_MM =356;
	private static final int BP_MIN_WIDTH_MM =90;
	private static final int BP_MIN_HEIGHT_MM =140;

	//For Tray1 Paper Size Limit
	private static final float TRAY1_MAX_WIDTH_INCH = (float)8.5;
	private static final float TRAY1_MAX_HEIGHT_INCH = (float)14.02;
	private static final float TRAY1_MIN_WIDTH_INCH = (float)3.94;
	private static final float TRAY1_MIN_HEIGHT_INCH = (float)5.83;

	private static final int TRAY1_MAX_WIDTH_MM =216;
	private static final int TRAY1_MAX_HEIGHT_MM =356;
	private static final int TRAY1_MIN_WIDTH_MM =100;
	private static final int TRAY1_MIN_HEIGHT_MM =148;

	//For Identifying mm or inch
	public static int[] unitTitle = {R.string.PRINTER_SETTING_ITEM_CUSTOM_MM, R.string.PRINTER_SETTING_ITEM_CUSTOM_INCH};
	public static int[] unitImage = {android.R.drawable.presence_invisible, android.R.drawable.presence_invisible};

	//For Inputting Paper Size When Setting Custom Paper Size
	public static int[] inputTitle = {R.string.PRINTER_SETTING_ITEM_CUSTOM_WIDTH, R.string.PRINTER_SETTING_ITEM_CUSTOM_HEIGHT};
	public static String[] inputItem = {"100","200"};

	//Layout Items
	private TextView topTextView = null;
	private ImageButton topBackImageButton = null;
	private ImageButton topApplyImageButton = null;
	private TextView topLineTextView = null;
	private TextView listTopLineTextView = null;
	private ListView unitListView = null;
	private TextView listBottomLineTextView = null;
	private TextView list1TopLineTextView = null;
	private TextView bottomLineTextView = null;

	private TextView widthTextView = null;
	private TextView heightTextView = null;
	private EditText widthEditText = null;
	private EditText heightEditText = null;

	int trayID = 0;

	/**
	 * Copied from the tray constants by initialPaperSizeInfo; they stay 0 when trayID matches
	 * neither tray.
	 */
	float maxWidthInch = (float)0;
	float maxHeightInch = (float)0;
	float minWidthInch = (float)0;
	float minHeightInch = (float)0;

	float maxWidthMM = (float)0;
	float maxHeightMM = (float)0;
	float minWidthMM = (float)0;
	float minHeightMM = (float)0;

	/**
	 * Filled by getCustomPaperSizeInfo, and shown by updateCustomPaperSize in the selected unit.
	 */
	float widthInch = (float)0;
	float heightInch = (float)0;
	float widthMM = (float)0;
	float heightMM = (float)0;

	//unit=1 means unit is MM
	//unit=2 means unit is inch
	int unit = 1;

	int width = 0;
	int height = 0;

	/**
	 * Set by sendCommand to the width and length items for the current tray and unit.
	 */
	String commandWidth = "";
	String commandHeight = "";

	//For Unit List Items(set mm,inch)
	ArrayList<HashMap<String,Object>> unitListItem = new ArrayList<HashMap<String,Object>>();
	//For Input List Items(width and height)
	ArrayList<HashMap<String,Object>> inputListItem = new ArrayList<HashMap<String,Object>>();

	/**
	 * SHOW_CUSTOMTRAYINFO reloads the stored size and redraws the fields. OPN_GETPAPERINPUT is
	 * passed on to ControlThread unchanged.
	 */
	public Handler mainHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// This Handler is created with the activity, so it handles messages on the thread that
			// built the activity, which is where the views can be updated.
			switch(msg.what){
			case MainActivity.SHOW_CUSTOMTRAYINFO:
				getCustomPaperSizeInfo();
				updateCustomPaperSize();
				break;
			case MainActivity.OPN_GETPAPERINPUT:
				ControlThread.sendMsg(MainActivity.OPN_GETPAPERINPUT);
				break;
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custompaper);

		// The handler is registered before the size request is sent, so the control thread has a
		// target to report back to.
		MainActivity.controlThread.customPaperActivityHandle = mainHandler;

		//Get Custom Paper Size Value
		ControlThread.sendMsg(MainActivity.OPN_GETPAPERINPUT);

		//For Identifying which tray
		trayID=getIntent().getIntExtra("ExtraTray", 0);

		// trayID must be read first, because getCustomPaperSizeInfo and initialPaperSizeInfo both
		// branch on it.
		getCustomPaperSizeInfo();

		initialPaperSizeInfo();

		// The views must exist before the list is filled and before setUnit and
		// updateCustomPaperSize touch them.
		onLayoutItemInitial();

		setLayoutStyleWithDetail();

		// setUnit indexes unitListItem, so the two rows must be added first.
		initialUnitList(unitTitle, unitImage, unitTitle.length);

		setUnit(unit);

		updateCustomPaperSize();

		unitListView.setOnItemClickListener(new OnUnitItemClickListenerImpl());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the handle registered in onCreate.
		MainActivity.controlThread.customPaperActivityHandle = null;
	}

	//Get Layout Items
	public void onLayoutItemInitial(){
		topTextView = (TextView)findViewById(R.id.topTextView);
		topBackImageButton = (ImageButton)findViewById(R.id.topLeftImageButton);
		topApplyImageButton = (ImageButton)findViewById(R.id.topRightImageButton);
		topLineTextView = (TextView)findViewById(R.id.topLineTextView);
		listTopLineTextView = (TextView)findViewById(R.id.listTopLineTextView);
		unitListView = (ListView)findViewById(R.id.listView);
		listBottomLineTextView = (TextView)findViewById(R.id.listBottomLineTextView);
		list1TopLineTextView = (TextView)findViewById(R.id.list1TopLineTextView);
		bottomLineTextView = (TextView)findViewById(R.id.bottomLineTextView);

		widthTextView = (TextView)findViewById(R.id.widthTextView);
		heightTextView = (TextView)findViewById(R.id.heightTextView);
		widthEditText = (EditText)findViewById(R.id.widthEditText);
		heightEditText = (EditText)findViewById(R.id.heightEditText);

		widthEditText.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable s){
				String temp = null;
				// In inch mode, an entry that grows past the allowed shape loses its last
				// character. Without a point, more than one character is cut, so "12" becomes "1".
				// With a point, more than two decimals are cut, so "8.505" becomes "8.50". The
				// delete re-enters this watcher, but the shortened text passes, so the watcher
				// stops there.
				if(unit==2){
					if(s==null){
						temp=null;
					}else{
						temp=s.toString();
					}
					if(s==null || s.length()==0){
					}else{
						int len = temp.length();
						int cutNum=1;//at most 1 digit before the decimal point
						if(temp.contains(".")){
							String[] split = temp.split("\\.");
							if(split.length>1){
								if(split[1].length()>2){
									s.delete(len-1, len);
								}
							}
						}else if(len>cutNum){
							s.delete(len-1, len);
						}
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after){
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count){
			}
		});

		heightEditText.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s){
				String temp = null;
				// This is the same trimming as the width field, but two digits are allowed before
				// the point, so "145" becomes "14" and "14.025" becomes "14.02".
				if(unit==2){
					if(s==null){
						temp=null;
					}else{
						temp=s.toString();
					}

					if(s==null || s.length()==0){

					}else{
						int len = temp.length();
						int cutNum=2;//at most 2 digits before the decimal point
						if(temp.contains(".")){
							String[] split = temp.split("\\.");
							if(split.length>1){
								if(split[1].length()>2){
									s.delete(len-1, len);
								}
							}
						}else if(len>cutNum){
							s.delete(len-1, len);
						}
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after){
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count){
			}
		});

		// Back closes without sending; Apply validates and sends.
		topTextView.setText(getString(R.string.PRINTER_SETTING_ITEM_CUSTOM));
		topBackImageButton.setImageResource(android.R.drawable.ic_menu_revert);
		topBackImageButton.setOnClickListener(new OnClickBackListener());
		topApplyImageButton.setImageResource(android.R.drawable.ic_menu_edit);
		topApplyImageButton.setOnClickListener(new OnClickApplyListener());
	}

	//Set Layout Style
	public void setLayoutStyleWithDetail(){

		// Sizes come from the DisplayConstant screen values: the header and buttons are 8% of the
		// height, each button is 20% of the width, and the divider lines are 0.15% of the height.
		ViewGroup.LayoutParams lp = topTextView.getLayoutParams();
		lp.width = DisplayConstant.displayWidth;
		lp.height = (int)(DisplayConstant.displayHeight*0.08f);
		topTextView.setLayoutParams(lp);

		lp = topBackImageButton.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth*0.2f);
		lp.height = (int)(DisplayConstant.displayHeight*0.08f);
		topBackImageButton.setLayoutParams(lp);

		lp = topApplyImageButton.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth*0.2f);
		lp.height = (int)(DisplayConstant.displayHeight*0.08f);
		topApplyImageButton.setLayoutParams(lp);

		lp = topLineTextView.getLayoutParams();
		lp.width = DisplayConstant.displayWidth;
		lp.height = (int)(DisplayConstant.displayHeight*0.0015f);
		topLineTextView.setLayoutParams(lp);
		// The other divider views get the same LayoutParams object as the top line, so they share
		// one size.
		listTopLineTextView.setLayoutParams(lp);
		listBottomLineTextView.setLayoutParams(lp);
		list1TopLineTextView.setLayoutParams(lp);
		bottomLineTextView.setLayoutParams(lp);

		// The label takes 40% of the width and the edit field 60%, so each row spans the full
		// screen width.
		lp = widthTextView.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth*0.4f);
		lp.height = (int)(DisplayConstant.displayHeight*0.08f);
		widthTextView.setLayoutParams(lp);
		heightTextView.setLayoutParams(lp);
		lp = widthEditText.getLayoutParams();
		lp.width = (int) (DisplayConstant.displayWidth*0.6f);
		lp.height = (int)(DisplayConstant.displayHeight*0.08f);
		widthEditText.setLayoutParams(lp);
		heightEditText.setLayoutParams(lp);
	}

	//Set ListView Initial Value
	public void initialUnitList(int[] titleStr, int[] img,int cnt){
		// Each row map holds a title string under "ItemTitle" and a drawable id under "img". The
		// adapter binds these keys to the row's title and image views.
		for (int i=0; i<cnt;i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemTitle",getString(titleStr[i]));
			map.put("img", img[i]);//ResId
			unitListItem.add(map);
		}
		SimpleAdapter mSimpleAdapter = new SimpleAdapter(this, unitListItem,R.layout.unitlistitem, new String[] { "ItemTitle", "img" }, new int[] { R.id.listViewItemTitle,R.id.imageView });
		unitListView.setAdapter(mSimpleAdapter);
	}

	//Set ListView Image
	public void updateUnitList(int index,int itemImg){
		// A negative index is ignored. Otherwise the row's image is swapped, and a new adapter is
		// set so the list redraws.
		if(0<=index){
			HashMap<String, Object> map = new HashMap<String, Object>();

			map = unitListItem.get(index);
			map.put("img", itemImg);

			unitListItem.set(index,map);
			SimpleAdapter mSimpleAdapter = new SimpleAdapter(this, unitListItem,R.layout.unitlistitem, new String[] { "ItemTitle", "img" }, new int[] { R.id.listViewItemTitle,R.id.imageView });
			unitListView.setAdapter(mSimpleAdapter);
		}
	}


	private void getCustomPaperSizeInfo(){
		//For Tray1
		if(trayID==ListActivity.TRAY_ID_TRAY1){
			unit=ReverseData.getTray1CustomUnit();
			int widthMM =ReverseData.getTray1WidthMM();
			int heightMM =ReverseData.getTray1LengthMM();
			this.widthMM = widthMM/(float)1000;
			this.heightMM = heightMM/(float)1000;
			int widthInch =ReverseData.getTray1WidthInch();
			int heightInch =ReverseData.getTray1LengthInch();
			this.widthInch = widthInch/(float)100;
			this.heightInch = heightInch/(float)100;
		}
		//For BP
		else if(trayID==ListActivity.TRAY_ID_MP){
			unit=ReverseData.getMPTrayCustomUnit();
			int widthMM =ReverseData.getMPTrayWidthMM();
			int heightMM =ReverseData.getMPTrayLengthMM();
			this.widthMM = widthMM/(float)1000;
			this.heightMM = heightMM/(float)1000;
			int widthInch =ReverseData.getMPTrayWidthInch();
			int heightInch =ReverseData.getMPTrayLengthInch();
			this.widthInch = widthInch/(float)100;
			this.heightInch = heightInch/(float)100;
		}
		// Any unit other than 1 (mm) or 2 (inch) falls back to mm, so later switches and the
		// unit-1 array index stay valid.
		if(unit!=1&&unit!=2){
			unit=1;
		}
	}

	private void updateCustomPaperSize(){
		String strWidth="";
		String strHeight="";
		// Refreshes the unit-list icons first, because a handler reload may have changed the unit.
		setUnit(unit);
		switch(unit){
		case 1:
				strWidth = formatValue(widthMM,false);
				strHeight = formatValue(heightMM,false);
				// Millimetres are digits only, up to 3 characters (for example "216"). Inches
				// allow a point, up to 5 characters (for example "14.02"). The filters are set
				// before setText so the new text falls under the current unit's limits.
				widthEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
				widthEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
				heightEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
				heightEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
			break;

		case 2:
				strWidth = formatValue(widthInch,false);
				strHeight = formatValue(heightInch,false);
				widthEditText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
				widthEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
				heightEditText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
				heightEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
			break;
		}
		widthEditText.setText(strWidth);
		heightEditText.setText(strHeight);

		Log.d(LOG_TAG,"Morgan width="+widthMM+"; height="+heightMM);
	}

	//Set mm,inchImage
	public void setUnit(int unit) {
		// Row unit-1 gets the selected icon and row unit%2 the plain one. For unit 1, row 0 is
		// selected and row 1 plain; for unit 2, row 1 is selected and row 0 plain.
		updateUnitList(unit - 1, android.R.drawable.presence_online);
		updateUnitList((unit % 2), android.R.drawable.presence_invisible);
	}

	//For Checking Input Paper Width
	private boolean checkWidth() {
		// The limits are chosen by the current unit, so they match the text shown in the field.
		float maxWidth=(float)0, minWidth=(float)0;
		switch(unit){
		case 1:
			maxWidth = maxWidthMM;
			minWidth = minWidthMM;
			break;
		case 2:
			maxWidth = maxWidthInch;
			minWidth = minWidthInch;
			break;
		}

		// Text that cannot be parsed, such as an empty field, leaves width at 0. That is below
		// either tray's minimum, so the field is reset to the minimum.
		Float width=(float)0;
		try {
			width = Float.valueOf(widthEditText.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An out-of-range value is replaced with the nearest limit, a toast is shown, and false is
		// returned, so the user sees the corrected value and must press Apply again. For example,
		// 250 mm on Tray1 becomes "216".
		if (width > maxWidth) {
			widthEditText.setText(formatValue(maxWidth,false));
			Toast.makeText(this, R.string.ALERT_INPUT_LARGER,
					Toast.LENGTH_LONG).show();
			return false;
		}
		if (width < minWidth) {
			widthEditText.setText(formatValue(minWidth,false));
			Toast.makeText(this, R.string.ALERT_INPUT_SMALLER,
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	//For Checking Input Paper Height
	private boolean checkHeight() {
		// Mirrors checkWidth, using the height limits and the height field.
		float maxHeight=(float)0, minHeight=(float)0;
		switch(unit){
		case 1:
			maxHeight = maxHeightMM;
			minHeight = minHeightMM;
			break;
		case 2:
			maxHeight = maxHeightInch;
			minHeight = minHeightInch;
			break;
		}
		Float height=(float)0;
		try {
			height = Float.valueOf(heightEditText.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// For example, 400 mm on Tray1 is replaced with "356", and 3.00 inches on the BP tray with
		// "5.51".
		if (height > maxHeight) {
			heightEditText.setText(formatValue(maxHeight,false));
			Toast.makeText(this, R.string.ALERT_INPUT_LARGER,
					Toast.LENGTH_LONG).show();
			return false;
		}
		if (height < minHeight) {
			heightEditText.setText(formatValue(minHeight,false));
			Toast.makeText(this, R.string.ALERT_INPUT_SMALLER,
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	//Initialize Custom Paper Size Value by Each Tray
	private void initialPaperSizeInfo(){

		//Tray1
		if(trayID==ListActivity.TRAY_ID_TRAY1){
			maxWidthMM=TRAY1_MAX_WIDTH_MM;
			maxHeightMM=TRAY1_MAX_HEIGHT_MM;
			minWidthMM=TRAY1_MIN_WIDTH_MM;
			minHeightMM=TRAY1_MIN_HEIGHT_MM;

			maxWidthInch=TRAY1_MAX_WIDTH_INCH;
			maxHeightInch=TRAY1_MAX_HEIGHT_INCH;
			minWidthInch=TRAY1_MIN_WIDTH_INCH;
			minHeightInch=TRAY1_MIN_HEIGHT_INCH;
		}
		//BP Tray
		else if(trayID==ListActivity.TRAY_ID_MP){
			maxWidthInch=BP_MAX_WIDTH_INCH;
			maxHeightInch=BP_MAX_HEIGHT_INCH;
			minWidthInch=BP_MIN_WIDTH_INCH;
			minHeightInch=BP_MIN_HEIGHT_INCH;

			maxWidthMM=BP_MAX_WIDTH_MM;
			maxHeightMM=BP_MAX_HEIGHT_MM;
			minWidthMM=BP_MIN_WIDTH_MM;
			minHeightMM=BP_MIN_HEIGHT_MM;
		}
	}

	//Get Formated Output Paper Size Value(mm:Integer, inch:two decimal place, always with a point)
	private String formatValue(float value,boolean forCommand){
		// In inch mode the value is formatted with two decimals in Locale.US, so the separator is
		// always a point: 8.5 gives "8.50". In mm mode the value is truncated to an integer, so
		// 215.7 gives "215". For a command a trailing "0" is appended, so 210 is sent as "2100".
		String str = String.valueOf(value);
		if (unit == 2) {
			str = String.format(Locale.US, "%.2f", value);
		} else {
			str = String.format("%d", (int) value);
			if(forCommand)
				str=str+"0";
		}
		return str;
	}


	//Send Command When Click Apply Button
	private void sendCommand(){
		// The unit is sent first, using the tray-specific unit item with
		// SETITME_CUSTOMSIZEUNIT_ITEM[unit-1], and the width and height follow.
		String command = SetCommand.SETITME_TRAY1CUSTOMSIZEUNIT;
		if(trayID==ListActivity.TRAY_ID_MP){
			command = SetCommand.SETITME_BPTRAYCUSTOMSIZEUNIT;
		}

		ControlThread.sendMsg(MainActivity.OPN_SETPAPERINPUT, command, SetCommand.SETITME_CUSTOMSIZEUNIT_ITEM[unit-1]);

		switch(trayID){
		case ListActivity.TRAY_ID_TRAY1:
			switch(unit){
			case 1:
				commandWidth=SetCommand.SETITME_TRAY1CUSTOMWIDTHMM;
				commandHeight=SetCommand.SETITME_TRAY1CUSTOMLENGTHMM;
				break;
			case 2:
				commandWidth=SetCommand.SETITME_TRAY1CUSTOMWIDTHINCH;
				commandHeight=SetCommand.SETITME_TRAY1CUSTOMLENGTHINCH;
				break;
			}
			break;
		case ListActivity.TRAY_ID_MP:
			switch(unit){
			case 1:
				commandWidth=SetCommand.SETITME_BPTRAYCUSTOMWIDTHMM;
				commandHeight=SetCommand.SETITME_BPTRAYCUSTOMLENGTHMM;
				break;
			case 2:
				commandWidth=SetCommand.SETITME_BPTRAYCUSTOMWIDTHINCH;
				commandHeight=SetCommand.SETITME_BPTRAYCUSTOMLENGTHINCH;
				break;
			}
			break;
		}

		// This is reached only from Apply after both checks passed. A check passes only when its
		// text parses, so both fields hold numbers here.
		Float width = Float.valueOf(widthEditText.getText().toString());
		Float height = Float.valueOf(heightEditText.getText().toString());

		// Clamps both values again to the current unit's limits before formatting.
		switch(unit){
		case 1:
			if(width < minWidthMM){
				width=minWidthMM;
			}
			if(height < minHeightMM){
				height=minHeightMM;
			}
			if(width > maxWidthMM){
				width=maxWidthMM;
			}
			if(height > maxHeightMM){
				height=maxHeightMM;

			}
			break;
		case 2:
			if(width < minWidthInch){
				width=minWidthInch;
			}
			if(height < minHeightInch){
				height=minHeightInch;
			}
			if(width > maxWidthInch){
				width=maxWidthInch;
			}
			if(height > maxHeightInch){
				height=maxHeightInch;

			}
			break;
		}

		//Get Formated Value for SetCustomSize Command
		String strWidth = formatValue(width,true);
		String strHeight = formatValue(height,true);

		ControlThread.sendMsg(MainActivity.OPN_SETPAPERINPUT, commandWidth, strWidth);
		ControlThread.sendMsg(MainActivity.OPN_SETPAPERINPUT, commandHeight, strHeight);
	}



	//Implement Back Button Click
	private class OnClickBackListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			finish();
		}
	}



	//Implement Apply Button Click
	private class OnClickApplyListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Focus is cleared and the keyboard hidden before reading the fields, so the check
			// sees the final text.
			widthEditText.clearFocus();
			heightEditText.clearFocus();

			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(widthEditText.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(heightEditText.getWindowToken(), 0);
			// Because of the short-circuit, height is checked only when width passes, so at most
			// one field is corrected per press.
			if (checkWidth() && checkHeight()) {
				sendCommand();
				finish();
			}
		}
	}


	//Implement Unit List Item Click
	private class OnUnitItemClickListenerImpl implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int postion,
				long id) {
			// Row 0 gives unit 1 (mm) and row 1 gives unit 2 (inch). (postion+1)%2 picks the other
			// row. updateCustomPaperSize then reformats the stored size and swaps the input rules
			// for the new unit.
			unit=postion+1;
			updateUnitList(postion, android.R.drawable.presence_online);
			updateUnitList((postion+1)%2, android.R.drawable.presence_invisible);
			updateCustomPaperSize();
		}
	}


}
