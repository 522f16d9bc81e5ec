/*
 * Shows a titled list built from intent extras and reports the picked row back to the caller as
 * the result code. onCreate binds the views, sizes them from the DisplayConstant screen size,
 * fills the list from the extras and only then attaches the click listener. The caller passes a
 * count "ExtraCnt", a title "ExtraTitle" and row strings "ExtraStr0" up to "ExtraStr" plus count
 * minus one. Picking a row finishes with that row's position as result, and the back button or
 * back key finishes with 0xFF. Picking the row whose text matches the custom paper string also
 * sends a CUSTOM size command for the tray given in "ExtraTray" and opens CustomPaperActivity.
 */
package com.drataro.MobileSDC;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListActivity extends Activity {
    /* debug */
    private static final String LOG_TAG = "ListActivity";
    
    /** Constant */
    public static final int TRAY_ID_TRAY1 = 1;
    public static final int TRAY_ID_MP = 2;
    /* Top text view */
    private TextView topTextView = null;
    /* Top Left image button => Back button */
    private ImageButton topLeftImageButton = null;
    /* Top line */
    private TextView topLineTextView = null;
    /* List view */
    private ListView settingListView = null;
    /* Bottom line */
    private TextView bottomLineTextView = null;
    
    private int itemCnt=0;
    private String titleStr;    
    /**
     * One map per row with the single key "ItemTitle"; list index equals the row position, so
     * onItemClick can look rows up by position.
     */
    private List<Map<String, String>> settingListItem = new ArrayList<Map<String, String>>();
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before onLayoutItemInitial, because findViewById finds views only in the
        // inflated layout, and setLayoutStyleWithDetail then relies on those fields being set.
        setContentView(R.layout.activity_list);
        onLayoutItemInitial();
        setLayoutStyleWithDetail();
        initialListView();
        settingListView.setOnItemClickListener(
            new OnItemClickListenerImpl());
    }
    
    /**
     * Setting the variable of layout resource.
     */
    public void onLayoutItemInitial() {
        /* Get item from XML */
        topTextView = 
            (TextView)findViewById (R.id.topTextView);
        topLeftImageButton = 
            (ImageButton)findViewById (R.id.topLeftImageButton);
        topLineTextView = 
            (TextView)findViewById (R.id.topLineTextView);
        settingListView = 
            (ListView)findViewById (R.id.listView);
        bottomLineTextView = 
            (TextView)findViewById (R.id.bottomLineTextView);
        
        /* Configure icon button */
        topLeftImageButton.setImageResource(
            android.R.drawable.ic_menu_revert);
        topLeftImageButton.setOnClickListener(new OnClickBackListener());
    }
    
    /**
     * Setting the layout style depends on the different display size.
     */
    public void setLayoutStyleWithDetail() {
        // Sizes are fractions of the screen size stored by MainActivity.getDisplayConstant; on a
        // 1080x1920 screen the title is 1080x192, the back button 216x192 and the divider line
        // (int)(1920*0.0015)=2 pixels high.
        ViewGroup.LayoutParams params = topTextView.getLayoutParams();
        
        /* topTextView setting */
        params.width = DisplayConstant.displayWidth;
        params.height = 
            (int)(DisplayConstant.displayHeight * 0.1f);
        topTextView.setLayoutParams(params);
        
        /* topLeftImageButton setting */
        params = topLeftImageButton.getLayoutParams();
        params.width = (int)(DisplayConstant.displayWidth * 0.2f);
        params.height = 
            (int)(DisplayConstant.displayHeight * 0.1f);
        topLeftImageButton.setLayoutParams(params);
        
        /* topLineTextView setting */
        params = topLineTextView.getLayoutParams();
        params.width = DisplayConstant.displayWidth;
        params.height = 
            (int)(DisplayConstant.displayHeight * 0.0015f);
        topLineTextView.setLayoutParams(params);
        
        /* bottomLineTextView setting */
        bottomLineTextView.setLayoutParams(params);

    }
    /**
     * Initial list view from the intent extras
     */
    private void initialListView()
    {
        /* Initial title */
        Intent myIntent=getIntent();
        // A missing count gives 0, so the loop adds no rows and the list shows empty.
        this.itemCnt=myIntent.getIntExtra("ExtraCnt", 0);
        this.titleStr=myIntent.getStringExtra("ExtraTitle");
        this.topTextView.setText(titleStr);
        /* Fill the list items */
        for(int i=0;i<itemCnt;i++)
        {
            Map<String, String> map=new HashMap<String, String>();
            // Row i reads the extra named "ExtraStr" followed by i, e.g. "ExtraStr0" for the first
            // row.
            map.put("ItemTitle", myIntent.getStringExtra("ExtraStr"+i));
            settingListItem.add(map);
        }

        // Binds each map's "ItemTitle" value to the listViewItemText view of one simplelistview
        // row.
        SimpleAdapter mSimpleAdapter = new SimpleAdapter(this,
                                        settingListItem,
                                        R.layout.simplelistview,
                                        new String[] { "ItemTitle" },
                                        // ID of view,according to element int[] key of map
                                        new int[] { R.id.listViewItemText });
        settingListView.setAdapter(mSimpleAdapter);
    }
    
    /** Back button */
    private class OnClickBackListener implements View.OnClickListener{
        @Override
        public void onClick (View v) {
            // 0xFF marks "no row picked"; row positions run from 0 to the count minus one.
            ListActivity.this.setResult(0xFF);
            ListActivity.this.finish();
        }
        
    }

    private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView,
            View view, int position, long id) {
            Map<String, String> map=new HashMap<String, String>();
            map=settingListItem.get(position);
            String itemTitle=map.get("ItemTitle");
            // compareToIgnoreCase returning 0 means the row text equals the custom paper string
            // ignoring case.
            if(getString(R.string.PRINTER_SETTING_ITEM_CUSTOM).
                compareToIgnoreCase(itemTitle)==0)
            {
                Intent myIntent=getIntent();
                int trayID=myIntent.getIntExtra("ExtraTray", 0);
                Log.d(LOG_TAG, "trayID="+trayID);
                if(trayID==TRAY_ID_TRAY1)
                {
                    ControlThread.sendMsg(MainActivity.OPN_SETPAPERINPUT, 
                                          SetCommand.SETITME_INTRAY1SIZE,
                                          "CUSTOM");
                }else if(trayID==TRAY_ID_MP)
                {
                    ControlThread.sendMsg(MainActivity.OPN_SETPAPERINPUT, 
                                          SetCommand.SETITME_INTRAYMSIZE,
                                          "CUSTOM");
                }            
                /* Send intent when go to CustomTray Window*/
                Intent intent = new Intent();
                intent.setClass(ListActivity.this, CustomPaperActivity.class);
                intent.putExtra("ExtraTray", trayID);
                startActivity(intent);
            }
            // Runs for every row, including the custom one, so the caller always gets the
            // position, and this list closes even after starting CustomPaperActivity.
            ListActivity.this.setResult(position);
            ListActivity.this.finish();
        }
    }
    
    // Override onKeyDown method
    @Override
    public boolean onKeyDown(int keyCode, 
        KeyEvent event) {
        //If back button
        if ((keyCode == KeyEvent.KEYCODE_BACK)
            && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Same 0xFF result as the back button, so the caller sees both exits alike; returning
            // true consumes the key so the default back handling does not also run.
            ListActivity.this.setResult(0xFF);
            ListActivity.this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
