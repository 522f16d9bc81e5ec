/*
 * Shows the scan settings as a two-column list and edits them through the shared
 * ScanSettingLocalDataModel. onCreate reads the model into five rows (source, color mode,
 * resolution, size, format), plus a sixth duplex row when the source calls for it. Tapping a row
 * starts a picker activity, using the row position as the request code. onActivityResult maps the
 * returned index through the static option arrays, writes the model and calls updateList, which
 * rewrites the row text and adds or drops the duplex row. Row positions, request codes and the
 * order of the static arrays must stay in step.
 */
package com.drataro.MobileSDC;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.drataro.scan.ScanSettingLocalDataModel;
import com.drataro.scan.ScanSettingLocalDataModel.ColorMode;
import com.drataro.scan.ScanSettingLocalDataModel.PaperSource;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanSettingActivity extends Activity {
	
	/**
	 * Row count last set by onCreate: 6 with the duplex row, 5 without. It is static, so every
	 * instance shares it.
	 */
	public static int scanSettingCount = 6;

	/**
	 * The option arrays below are indexed by the result code a picker returns, so reordering an
	 * array changes which value a given pick stores.
	 */
	public static PaperSource [] scanSettingOriginalItem = {
        PaperSource.FLATBED,
        PaperSource.ADF
	};
	public static ColorMode [] scanSettingModeItem = {
		ColorMode.COLOR,
		ColorMode.GRAY
	};
	public static int [] scanSettingResolutionItem = {
        200,
        300,
        600,
	};
    public static ScanSettingLocalDataModel.ScanPaperSize[] scanSettingSizeItem = {
		ScanSettingLocalDataModel.ScanPaperSize.A4,
		ScanSettingLocalDataModel.ScanPaperSize.Letter,
		ScanSettingLocalDataModel.ScanPaperSize.A5,
		ScanSettingLocalDataModel.ScanPaperSize.A6,
		ScanSettingLocalDataModel.ScanPaperSize.Legal
	};
    public static ScanSettingLocalDataModel.ImageFormat [] scanSettingFormatItem = {
        ScanSettingLocalDataModel.ImageFormat.JPG,
        ScanSettingLocalDataModel.ImageFormat.PDF,
        ScanSettingLocalDataModel.ImageFormat.TIFF
	};

	private TextView topTextView = null;
	private ImageButton topBackImageButton = null;
	private TextView topLineTextView = null;
	private ListView settingListView = null;
	private TextView bottomLineTextView = null;
	
	/**
	 * Backing rows for the list adapter. Each map holds "ItemTitle" and "ItemText", and position N
	 * is row N (0 is source through 5 is duplex).
	 */
	ArrayList<HashMap<String, Object>> scanSettingListItem = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Maps the three offered resolutions to their labels; any other value yields an empty string.
	 */
	public String getStringForResolution(int resolution) {
		String str = "";
		switch (resolution) {
		case 200:
			str = getString(R.string.SCAN_SETTING_RESOLUTION_200);
			break;
		case 300:
			str = getString(R.string.SCAN_SETTING_RESOLUTION_300);
			break;
		case 600:
			str = getString(R.string.SCAN_SETTING_RESOLUTION_600);
			break;
		}
		return str;
	}

    /**
     * True when the source is ARDF, or when it is ADF on a device whose model reports ARDF
     * support; this decides whether the duplex row exists.
     */
    public boolean isNeedDuplex() {
        ScanSettingLocalDataModel scanDataModel = ScanSettingLocalDataModel.sharedInstance(getApplicationContext());
        return (scanDataModel.getPaperSource()== PaperSource.ARDF ||
                (scanDataModel.getPaperSource() == PaperSource.ADF && scanDataModel.isSupportARDF()));
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views looked up next live in this layout, so it must be set before
        // onLayoutItemInitial runs.
        setContentView(R.layout.activity_list);
        
        onLayoutItemInitial();
        setLayoutStyleWithDetail();
        
        String [] ScanSettingTitle;
        String [] ScanSettingDefaultItem;
        ScanSettingLocalDataModel scanDataModel = ScanSettingLocalDataModel.sharedInstance(getApplicationContext());

        // Titles and values are parallel arrays where index i of each becomes row i, so both
        // branches must keep the same order.
        if (isNeedDuplex()) {
            scanSettingCount = 6;
            ScanSettingTitle = new String [] {
                    getString(R.string.SCAN_SETTING_ORIGINAL),
                    getString(R.string.SCAN_SETTING_MODE),
                    getString(R.string.SCAN_SETTING_RESOLUTION),
                    getString(R.string.SCAN_SETTING_SIZE),
                    getString(R.string.SCAN_SETTING_FORMAT),
                    getString(R.string.SCAN_SETTING_DUPLEX),
            };

            ScanSettingDefaultItem = new String [] {
                    getString(scanDataModel.getPaperSource().getStringRes()),
                    getString(scanDataModel.getColorMode().getStringRes()),
                    getStringForResolution(scanDataModel.getResolution()),
                    getString(scanDataModel.getScanPaperSize().getStringRes()),
                    getString(scanDataModel.getImageFormat().getStringRes()),
                    getString(scanDataModel.getTwoSidedOpt().getStringRes()),
            };
        } else {
            scanSettingCount = 5;
            ScanSettingTitle = new String [] {
                getString(R.string.SCAN_SETTING_ORIGINAL),
                getString(R.string.SCAN_SETTING_MODE),
                getString(R.string.SCAN_SETTING_RESOLUTION),
                getString(R.string.SCAN_SETTING_SIZE),
                getString(R.string.SCAN_SETTING_FORMAT)};

            ScanSettingDefaultItem = new String [] {
                getString(scanDataModel.getPaperSource().getStringRes()),
                getString(scanDataModel.getColorMode().getStringRes()),
                getStringForResolution(scanDataModel.getResolution()),
                getString(scanDataModel.getScanPaperSize().getStringRes()),
                getString(scanDataModel.getImageFormat().getStringRes())
            };
        }

        initialScanSettingList(ScanSettingTitle, ScanSettingDefaultItem, scanSettingCount);
        
        settingListView.setOnItemClickListener(new OnItemClickListenerImpl());
    }
    
    private class OnClickBackListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Result code 5 is returned to the caller when the back button closes this screen.
			setResult(5);
			finish();
		}
    	
    }
    
    /**
     * Binds the header, list and divider views and wires up the back button. onCreate runs this
     * before setLayoutStyleWithDetail, which reads these fields.
     */
    public void onLayoutItemInitial() {
    	topTextView = (TextView)findViewById(R.id.topTextView);
    	topBackImageButton = (ImageButton)findViewById(R.id.topLeftImageButton);
    	topLineTextView = (TextView)findViewById(R.id.topLineTextView);
    	settingListView = (ListView)findViewById(R.id.listView);
    	bottomLineTextView = (TextView)findViewById(R.id.bottomLineTextView);
    	
    	topTextView.setText(getString(R.string.SCAN_SETTING_TITLE));
    	topBackImageButton.setImageResource(android.R.drawable.ic_menu_revert);
    	topBackImageButton.setOnClickListener(new OnClickBackListener());
    }
    
    /**
     * Sizes the header from the screen size held in DisplayConstant. The title gets full width and
     * 10% of the height, the back button gets 20% of the width, and the divider gets 0.15% of the
     * height. For a 1920-pixel-high screen the header is 192 px and the divider is int(2.88) = 2
     * px.
     */
    public void setLayoutStyleWithDetail() {
    	ViewGroup.LayoutParams param = topTextView.getLayoutParams();
    	param.width = DisplayConstant.displayWidth;
    	param.height = (int) (DisplayConstant.displayHeight * 0.1F);
    	topTextView.setLayoutParams(param);
    	
    	param = topBackImageButton.getLayoutParams();
    	param.width = (int)(DisplayConstant.displayWidth * 0.2F);
    	param.height = (int)(DisplayConstant.displayHeight * 0.1F);
    	topBackImageButton.setLayoutParams(param);
    	
    	param = topLineTextView.getLayoutParams();
    	param.width = DisplayConstant.displayWidth;
    	param.height = (int) (DisplayConstant.displayHeight * 0.0015F);
    	topLineTextView.setLayoutParams(param);
    	// The bottom divider reuses the top divider's params object, so both get the same size.
    	bottomLineTextView.setLayoutParams(param);
    }
    
    /**
     * Appends one row per index below cnt to the existing rows, built from the parallel title and
     * value arrays, so both arrays must hold at least cnt entries.
     */
    public void initialScanSettingList(String [] titleStr, String [] itemStr, int cnt) {

    	for(int i = 0; i < cnt; i++) {
    		HashMap<String, Object> map = new HashMap<String, Object>();
    		map.put("ItemTitle", titleStr[i]);
    		map.put("ItemText", itemStr[i]);
        	scanSettingListItem.add(map);
    	}
    	
    	// SimpleAdapter copies "ItemTitle" into listViewItemTitle and "ItemText" into
    	// listViewItemText of each leftrightlistview row.
    	SimpleAdapter mSimpleAdapter = new SimpleAdapter(this, scanSettingListItem, R.layout.leftrightlistview,
    			new String[] {"ItemTitle", "ItemText"},
    			new int[] {R.id.listViewItemTitle, R.id.listViewItemText});
    	
        settingListView.setAdapter(mSimpleAdapter);
    }
    
    /**
     * Sets the text of one row, then brings the dependent size row and the duplex row in line with
     * the model, and rebinds the list.
     */
    public void updateList(int position, String itemStr) {
    	HashMap<String, Object> map = new HashMap<String, Object>();
    	map = scanSettingListItem.get(position);
    	map.put("ItemText", itemStr);
    	scanSettingListItem.set(position, map);
        // A source change can affect the size row (index 3), so its text is re-read from the
        // model.
        if (position == 0) {
            String size = getString(ScanSettingLocalDataModel.sharedInstance(getApplicationContext()).getScanPaperSize().getStringRes());
            map = scanSettingListItem.get(3);
            map.put("ItemText", size);
            scanSettingListItem.set(3, map);
        }

        // Adds the duplex row when the source now needs it and it is missing, or removes it at
        // index 5 when it no longer applies. The size checks keep the row from being added or
        // removed twice.
        if (isNeedDuplex() && scanSettingListItem.size() == 5) {
            map = new HashMap<String, Object>();
            map.put("ItemTitle", getString(R.string.SCAN_SETTING_DUPLEX));
            map.put("ItemText", getString(ScanSettingLocalDataModel.sharedInstance(getApplicationContext()).getTwoSidedOpt().getStringRes()));
            scanSettingListItem.add(map);
        } else if (!isNeedDuplex() && scanSettingListItem.size() == 6){
            scanSettingListItem.remove(5);
        }

    	// A fresh adapter is set so the list redraws with the changed rows.
    	SimpleAdapter m1SimpleAdapter = new SimpleAdapter(this, scanSettingListItem, R.layout.leftrightlistview,
    			new String[] {"ItemTitle", "ItemText"},
    			new int[] {R.id.listViewItemTitle, R.id.listViewItemText});
    	
        settingListView.setAdapter(m1SimpleAdapter);
    }
    
    /**
     * Opens the picker for a tapped row, using the row position as the request code so
     * onActivityResult knows which setting came back.
     */
    private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map = scanSettingListItem.get(position);
			String itemTitle = (String) map.get("ItemTitle");
			String itemStr = (String) map.get("ItemText");
			
			Intent intent = new Intent();
            // Rows 0 to 4 go to ListActivity with the title, the current text and the index. The
            // choices go as ExtraStr0 through ExtraStr(n-1), with the count in ExtraCnt. Row 5
            // opens DuplexSelectActivity with no extras.
            if (position != 5) {
                intent.setClass(ScanSettingActivity.this, ListActivity.class);
                intent.putExtra("ExtraTitle", itemTitle);
                intent.putExtra("ExtraStr", itemStr);
                intent.putExtra("ExtraIndex", position);
                ArrayList<String> item = getStringItemsByPosition(position);
                int cnt = item.size();
                for (int i = 0; i < cnt; i++) {
                    intent.putExtra("ExtraStr" + i, item.get(i));
                }
                intent.putExtra("ExtraCnt", cnt);
            } else {
                intent.setClass(ScanSettingActivity.this, DuplexSelectActivity.class);
            }
			startActivityForResult(intent, position);
		}
    }


    /**
     * Builds the choice labels for a row, and the order here is the order of the indices the
     * picker returns. Unknown positions fall through to the source list.
     */
    private ArrayList<String> getStringItemsByPosition(int position) {
        ArrayList<String> items = new ArrayList<String>();

        switch (position) {
            default:
            case 0: {
                // Only sources the model reports as supported are listed, so a choice index can
                // differ from the array index.
                for (int i = 0 ; i < scanSettingOriginalItem.length; i++) {
                    PaperSource paperSource = scanSettingOriginalItem[i];
                    switch (paperSource) {
                        case FLATBED:
                            if (ScanSettingLocalDataModel.sharedInstance(getApplicationContext()).isSupportFlatbed()) {
                                items.add(getString(paperSource.getStringRes()));
                            }
                            break;
                        case ADF:
                            if (ScanSettingLocalDataModel.sharedInstance(getApplicationContext()).isSupportADF()) {
                                items.add(getString(paperSource.getStringRes()));
                            }
                            break;
                        case ARDF:
                            if (ScanSettingLocalDataModel.sharedInstance(getApplicationContext()).isSupportARDF()) {
                                items.add(getString(paperSource.getStringRes()));
                            }
                            break;
                        case DADF:
                            if (ScanSettingLocalDataModel.sharedInstance(getApplicationContext()).isSupportDADF()) {
                                items.add(getString(paperSource.getStringRes()));
                            }
                            break;
                    }
                }
            }
            break;

            case 1: {
                for (int i = 0; i < scanSettingModeItem.length; i++) {
                    ScanSettingLocalDataModel.ColorMode mode = scanSettingModeItem[i];
                    items.add(getString(mode.getStringRes()));
                }
            }
            break;

            case 2: {
                for (int i = 0 ; i < scanSettingResolutionItem.length; i++) {
                    int resolution = scanSettingResolutionItem[i];
                    items.add(getStringForResolution(resolution));
                }
            }
            break;

            case 3: {
                // A6 is offered only for the flatbed; other sources get Legal in its place
                for (int i = 0; i < scanSettingSizeItem.length - 1; i++) {
                    // With five sizes the loop runs i = 0 to 3. At i = 3 a non-flatbed source
                    // skips to 4, giving A4, Letter, A5, Legal instead of A4, Letter, A5, A6.
                    if (i == scanSettingSizeItem.length - 2 && ScanSettingLocalDataModel.sharedInstance(getApplicationContext()).getPaperSource() != PaperSource.FLATBED) {
                        i++;
                    }
                    ScanSettingLocalDataModel.ScanPaperSize size = scanSettingSizeItem[i];
                    items.add(getString(size.getStringRes()));
                }
            }
            break;

            case 4: {
                for (int i = 0; i < scanSettingFormatItem.length; i++) {
                    ScanSettingLocalDataModel.ImageFormat format = scanSettingFormatItem[i];
                    items.add(getString(format.getStringRes()));
                }
            }
            break;
        }

        return items;
    }

    /**
     * Applies a picker result, where requestCode is the row that was tapped and resultCode is the
     * chosen index in that row's choice list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        // A result code of 255 skips the update for every row except the duplex row (request 5),
        // which is refreshed regardless.
        if(resultCode != 255 || requestCode == 5){
	        String strResult = "";
	
	        switch (requestCode) {
	        default:
	        case 0:
	            // The result code is the index in the list of supported sources, so the chosen label
	            // is looked up in the full array.
	            String chosen = getStringItemsByPosition(0).get(resultCode);
	            // The array entry at the same index is only a starting value; the loop replaces it
	            // with the source whose label matches the chosen text.
	            PaperSource paperSource = scanSettingOriginalItem[resultCode];
	            for (PaperSource source : scanSettingOriginalItem) {
	                if (getString(source.getStringRes()).equals(chosen)) paperSource = source;
	            }
	            PaperSource current_paperSource = ScanSettingLocalDataModel.sharedInstance(getApplicationContext()).getPaperSource();

                // Picking ADF while ARDF is current leaves the model's source unchanged, though
                // the row text still shows ADF.
                if (!(paperSource == PaperSource.ADF && current_paperSource == PaperSource.ARDF)) {
                    ScanSettingLocalDataModel.sharedInstance(getApplicationContext()).setPaperSource(paperSource);
                }
	            strResult = getString(paperSource.getStringRes());
	            // Posts UPDATE_SCAN_SETTING through ControlThread after the source is handled.
	            ControlThread.sendMsg(MainActivity.UPDATE_SCAN_SETTING);
	            break;
	        case 1:
                ScanSettingLocalDataModel.ColorMode mode = scanSettingModeItem[resultCode];
	            ScanSettingLocalDataModel.sharedInstance(getApplicationContext()).setColorMode(mode);
	            strResult = getString(mode.getStringRes());
	            break;
	        case 2:
	            int resolution = scanSettingResolutionItem[resultCode];
	            ScanSettingLocalDataModel.sharedInstance(getApplicationContext()).setResolution(resolution);
	            strResult = getStringForResolution(resolution);
	            break;
	        case 3:
                // Mirrors the list built for row 3. For a non-flatbed source index 3 means Legal,
                // so 3 becomes 4 before the lookup; indices 0 to 2 mean the same in both lists.
                if ( (ScanSettingLocalDataModel.sharedInstance(getApplicationContext()).getPaperSource()!= PaperSource.FLATBED) && resultCode ==scanSettingSizeItem.length - 2 ) {
                    resultCode++;
                }
                ScanSettingLocalDataModel.ScanPaperSize size = scanSettingSizeItem[resultCode];
	            ScanSettingLocalDataModel.sharedInstance(getApplicationContext()).setScanPaperSize(size);
	            strResult = getString(size.getStringRes());
	            break;
	        // Nothing is written to the model here; the row text is read back from the model's
	        // current two-sided option. When there is no duplex row, control continues into case
	        // 4.
	        case 5:
	            if(scanSettingListItem.size() == 6) {
	            	ScanSettingLocalDataModel.TwoSidedScan duplex = ScanSettingLocalDataModel.sharedInstance(getApplicationContext()).getTwoSidedOpt();
	                strResult = getString(duplex.getStringRes());
	                break;
	            }
	        case 4:
                ScanSettingLocalDataModel.ImageFormat format = scanSettingFormatItem[resultCode];
	            ScanSettingLocalDataModel.sharedInstance(getApplicationContext()).setImageFormat(format);
	            strResult = getString(format.getStringRes());
	            break;
	        }
	        
	    	// Runs for every accepted result, so the row text and the duplex row follow the model
	    	// after each pick.
	    	updateList(requestCode, strResult);
        }
    }
}
