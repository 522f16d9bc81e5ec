/*
 * Lets the user choose a printer. On creation it registers mainHandler with the shared
 * ControlThread, asks that thread for a printer search, and fills the ListView from
 * MainActivity.arrPrinter when SHOW_PRINTERLIST arrives. Tapping a row makes that entry
 * MainActivity.currentPrinter and closes the screen. A printer can also be added by typing an IP
 * address, or through the QR or NFC screens, whose RESULT_OK makes onActivityResult take an
 * address from MainActivity.mDeviceInfo. Typed and read addresses go through onSelectIP, which
 * pings them and uses mainHandler to hide the spinner or to show the not-found alert.
 */
package com.drataro.MobileSDC;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.velralio.mobilesdk.ConnectionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Printer picker screen. It fills its list from MainActivity.arrPrinter when ControlThread posts
 * SHOW_PRINTERLIST to mainHandler, and it can also add a printer by typed IP, QR code or NFC tag.
 */
public class PrinterListActivity extends Activity
{
    private static String LOG_TAG = "PrinterListActivity";

    /* Layout item object */
    private TextView topTextView = null;
    private ImageButton topBackImageButton = null;
    private ImageButton topSyncImageButton = null;
    private ListView printerListListView = null;
    private TextView bottomLineTextView = null;
    private TextView line1TextView = null;
    private TextView line2TextView = null;
    private TextView line3TextView = null;
    private TextView addListTextView = null;
    private TextView addNFCTextView = null;
    private TextView addQRTextView = null;
    private RelativeLayout loadingView = null;
    /**
     * Read from the ExtraIndex intent extra. A value of 1 hides the back button and makes the
     * hardware back key do nothing. The screen then closes only when a listed printer is picked or
     * a pinged address answers.
     */
    public int hideBackButton = 0;

    /**
     * Holds the last address entered in the IP dialog. It is refilled into the field when the
     * dialog reopens and cleared on Cancel. While it is empty, Connect starts disabled.
     */
    private String lastInputIP = "";
    /**
     * True while the current ping came from the IP dialog. In that case, dismissing the not-found
     * alert reopens the dialog so the address can be corrected. onActivityResult clears it, so QR
     * and NFC failures only show the alert.
     */
    private boolean isAddByIP = false;

    /**
     * Appends one row to LL_View. The name sits in the left half and the address in the right
     * half, each 8% of the screen height tall. A 1-pixel black line spans the full screen width.
     * The method always returns true.
     */
    public boolean addPrinterItem(LinearLayout LL_View ,String name ,String address)
    {
        RelativeLayout subRLView;
        TextView blackLine_tv;
        TextView tv;
        TextView tv1;
        RelativeLayout.LayoutParams param;
        RelativeLayout.LayoutParams param_blackLine_tv;
        RelativeLayout.LayoutParams param1;

        subRLView = new RelativeLayout(this);
        blackLine_tv = new TextView(this);
        param_blackLine_tv = new RelativeLayout.LayoutParams(DisplayConstant.displayWidth ,1);
        blackLine_tv.setBackgroundColor( Color.BLACK );

        tv = new TextView(this);
        param = new RelativeLayout.LayoutParams((int)(DisplayConstant.displayWidth*0.5f) ,(int)(DisplayConstant.displayHeight*0.08f));
        tv.setText(name);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv.setPadding(50, 0, 0, 0);
        tv.setTextColor(Color.argb(255, 0, 0, 0));
        tv.setTextSize(20);
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        subRLView.addView(tv ,param);

        param1 = new RelativeLayout.LayoutParams((int)(DisplayConstant.displayWidth*0.5f) ,(int)(DisplayConstant.displayHeight*0.08f));
        param1.addRule(RelativeLayout. ALIGN_PARENT_RIGHT);
        tv1 = new TextView(this);
        tv1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv1.setId(100);
        tv1.setTextColor(Color.argb(255, 0, 0, 0));
        tv1.setTextSize(20);
        tv1.setText(address);
        subRLView.addView(tv1 ,param1 );

        // The divider is added last, so it is drawn over the two text views. With no position rule
        // it sits at the row's top-left, giving a line along the top edge.
        subRLView.addView(blackLine_tv, param_blackLine_tv);

        LL_View.addView( subRLView );
        return true;
    }

    /**
     * Created as a field while the activity is constructed, so it runs on the main thread and can
     * touch views. It receives SHOW_PRINTERLIST from ControlThread, and NOT_FIND_PRINTER and
     * HIDE_PROGRESS from the ping and result code in this class.
     */
    public Handler mainHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if( PrinterListActivity.this == null )
            {
                Log.d( LOG_TAG ,"handleMessage:PrinterListActivity.this == null" );
                return;
            }

            switch (msg.what)
            {
                case MainActivity.SHOW_PRINTERLIST:
                {
                    Log.d("test", "SHOW_PRINTERLIST");
                    // Rebuilds the adapter from the current arrPrinter. It also re-enables sync,
                    // which OnClickSyncListener disables while a search runs.
                    initialPrinterList();
                    topSyncImageButton.setEnabled(true);
                    break;
                }
                case NOT_FIND_PRINTER:
                {
                    new AlertDialog.Builder( PrinterListActivity.this )
                            .setMessage( getString(R.string.ALERT_NOT_FIND_PRINTER) )
                            .setPositiveButton( getString(R.string.ALERT_OK) ,new DialogInterface.OnClickListener()
                            {
                                public void onClick( DialogInterface dialog ,int whichButton )
                                {
                                    // Only an attempt from the IP dialog reopens it, prefilled
                                    // with lastInputIP. QR and NFC failures just close the alert.
                                    if( isAddByIP == true ) {
                                        addByIp();
                                    }
                                }
                            } )
                            .show();
                    break;
                }
                case HIDE_PROGRESS:
                {
                    showProgress(false);
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printerlist);

        // Must be set before OPN_SEARCHPRINTER is sent below, otherwise the list-ready message
        // SHOW_PRINTERLIST would have no handler to go to.
        MainActivity.controlThread.printerListActivityHandle = mainHandler;
        // Defaults to 0 when the extra is missing, which keeps the back button and back key
        // working.
        hideBackButton = this.getIntent().getIntExtra( "ExtraIndex" ,0);

        // Views must be looked up first, because setLayoutStyleWithDetail reads and rewrites their
        // layout params and would hit null fields otherwise.
        onLayoutItemInitial();
        setLayoutStyleWithDetail();

        // Starts a printer search; the handler gets SHOW_PRINTERLIST when the list is ready to show.
        ControlThread.sendMsg( MainActivity.OPN_SEARCHPRINTER );
    }

    @Override
    protected void onDestroy()
    {
        Log.d( LOG_TAG ,"onDestroy" );
        // Unregisters from ControlThread and drops the handler. A ping callback that arrives later
        // sees the null mainHandler and posts nothing to this finished screen.
        MainActivity.controlThread.printerListActivityHandle = null;
        mainHandler = null;
        super.onDestroy();
    }


    /**
     * Binds the layout's views to fields and sets the title and the stock revert and sync icons.
     * It then attaches the click listeners for the back, sync and three add rows, plus the list's
     * item listener.
     */
    private void onLayoutItemInitial()
    {
        this.topTextView = (TextView)findViewById(R.id.topTextView);
        this.topBackImageButton = (ImageButton)findViewById(R.id.topLeftImageButton);
        this.topSyncImageButton = (ImageButton)findViewById(R.id.topRightImageButton);
        this.printerListListView = (ListView)findViewById(R.id.listView);
        this.line1TextView = (TextView)findViewById(R.id.line1TextView);
        this.line2TextView = (TextView)findViewById(R.id.line2TextView);
        this.line3TextView = (TextView)findViewById(R.id.line3TextView);
        this.bottomLineTextView = (TextView)findViewById(R.id.bottomLineTextView);
        this.addListTextView = (TextView)findViewById(R.id.addListTextView);
        this.addNFCTextView = (TextView)findViewById(R.id.addNFCTextView);
        this.addQRTextView = (TextView)findViewById(R.id.addQRTextView);
        this.loadingView = (RelativeLayout)findViewById(R.id.loadingView);

        this.topTextView.setText(this.getString( R.string.SEARCHING_DEVICE_PAGE_TITLE ));
        this.topBackImageButton.setImageResource(android.R.drawable.ic_menu_revert);
        this.topSyncImageButton.setImageResource(android.R.drawable.ic_popup_sync);

        this.addNFCTextView.setOnClickListener( new OnClickAddNFCListener() );
        this.addQRTextView.setOnClickListener( new OnClickAddQRListener() );
        this.addListTextView.setOnClickListener( new OnClickAddListListener() );
        this.topBackImageButton.setOnClickListener( new OnClickBackListener() );
        this.topSyncImageButton.setOnClickListener( new OnClickSyncListener() );
        this.printerListListView.setOnItemClickListener( new OnItemClickListenerImpl() );
    }
    /**
     * Sizes the header and rows from DisplayConstant. The title spans the full width at 8% of the
     * height, each header button takes 20% of the width, and divider lines are 0.15% of the
     * height. On a 1080x1920 screen, for example, the header is (int)153.6 = 153 px tall and each
     * divider (int)2.88 = 2 px.
     */
    private void setLayoutStyleWithDetail()
    {
        ViewGroup.LayoutParams params;

        params = topTextView.getLayoutParams();
        params.width = DisplayConstant.displayWidth;
        params.height = (int)(DisplayConstant.displayHeight*0.08f);
        topTextView.setLayoutParams(params);

        params = topBackImageButton.getLayoutParams();
        params.width = (int)(DisplayConstant.displayWidth*0.2f);
        params.height = (int)(DisplayConstant.displayHeight*0.08f);
        topBackImageButton.setLayoutParams(params);
        if( hideBackButton == 1 ) {
            this.topBackImageButton.setVisibility(View.GONE);
        }

        params = topSyncImageButton.getLayoutParams();
        params.width = (int)(DisplayConstant.displayWidth*0.2f);
        params.height = (int)(DisplayConstant.displayHeight*0.08f);
        topSyncImageButton.setLayoutParams(params);

        params = line1TextView.getLayoutParams();
        params.width = DisplayConstant.displayWidth;
        // One params object, taken from line1TextView, is given to all three divider lines, so
        // they always share one size.
        params.height = (int)(DisplayConstant.displayHeight*0.0015f);;
        line1TextView.setLayoutParams(params);
        line2TextView.setLayoutParams(params);
        line3TextView.setLayoutParams(params);

        // The params taken from addListTextView are reused for the NFC and QR rows, so all three
        // add rows are full width and 8% of the height.
        params = addListTextView.getLayoutParams();
        params.width = DisplayConstant.displayWidth;
        params.height = (int)(DisplayConstant.displayHeight*0.08f);
        addNFCTextView.setLayoutParams(params);
        addQRTextView.setLayoutParams(params);
        addListTextView.setLayoutParams(params);
    }

    /**
     * Maps each arrPrinter entry to a row through SimpleAdapter, with MODEL as the title and IP as
     * the text. Rows are built in index order, so a row's position equals its arrPrinter index;
     * OnItemClickListenerImpl relies on this.
     */
    private void initialPrinterList()
    {
        final int count = MainActivity.arrPrinter.size();

        ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
        for( int i = 0; i < count; ++i )
        {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemTitle" ,MainActivity.arrPrinter.elementAt(i).MODEL);
            map.put("ItemText" ,MainActivity.arrPrinter.elementAt(i).IP);
            listItem.add(map);
        }
        SimpleAdapter mSimpleAdapter = new SimpleAdapter(
                this,
                listItem,
                R.layout.listview_leftright,
                new String[] {"ItemTitle", "ItemText"},
                new int[] {R.id.listViewItemTitle ,R.id.listViewItemText}
        );
        printerListListView.setAdapter(mSimpleAdapter);

        ViewGroup.LayoutParams params2= bottomLineTextView.getLayoutParams();
        params2.width = DisplayConstant.displayWidth;
        // The bottom divider shows only when at least one printer is listed. With none, its height
        // is set to 0 so it takes no space.
        if( count > 0 )
        {
            params2.height = (int)(DisplayConstant.displayHeight * 0.0015f);
            bottomLineTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            params2.height = DisplayConstant.displayHeight * 0;
        }
        bottomLineTextView.setLayoutParams(params2);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With hideBackButton equal to 1, the back key press is consumed and the screen stays. Any
        // other key or value falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if( hideBackButton == 1 ) {
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    private class OnClickBackListener implements View.OnClickListener
    {
        public void onClick( View v )
        {
            finish();
        }
    }
    private class OnClickAddListListener implements View.OnClickListener
    {
        public void onClick( View v )
        {
            addByIp();
        }
    }
    /**
     * Opens ConnectByQR for a result. Only resultCode is checked in onActivityResult, which then
     * reads MainActivity.mDeviceInfo; the request code 8 is never compared.
     */
    private class OnClickAddQRListener implements View.OnClickListener
    {
        public void onClick( View v )
        {
            Intent intent = new Intent();
            intent.setClass( PrinterListActivity.this, ConnectByQR.class );
            startActivityForResult(intent, 8 );
        }
    }
    /**
     * Opens ReadNfcActivity, which stores the read device in MainActivity.mDeviceInfo before
     * returning RESULT_OK.
     */
    private class OnClickAddNFCListener implements View.OnClickListener
    {
        public void onClick( View v )
        {
            Intent intent = new Intent();
            intent.setClass( PrinterListActivity.this, ReadNfcActivity.class );
            startActivityForResult(intent,  8 );
        }
    }
    private class OnClickSyncListener implements View.OnClickListener
    {
        public void onClick( View v )
        {
            Log.d("test", "OnClickSyncListener");
            // Empties the list and disables sync until SHOW_PRINTERLIST comes back, so a second search
            // cannot start while one is running.
            printerListListView.setAdapter(null);
            bottomLineTextView.setVisibility(View.INVISIBLE);
            topSyncImageButton.setEnabled(false);
            // The shared list is emptied before the new search is requested, so the search starts
            // from an empty arrPrinter.
            MainActivity.arrPrinter.clear();
            ControlThread.sendMsg(MainActivity.OPN_SEARCHPRINTER);
        }
    }
    private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener
    {
        public void onItemClick( AdapterView<?> parent, View view, int position, long id )
        {
            // The current printer object's fields are blanked in place before the range check. If
            // the position is out of range, currentPrinter is left empty and the screen stays
            // open.
            MainActivity.currentPrinter.MODEL = "";
            MainActivity.currentPrinter.IP = "";
            MainActivity.currentPrinter.VERSION = "";
            MainActivity.currentPrinter.VSTATUS = "";

            if( position < MainActivity.arrPrinter.size() )
            {
                //select item from list
                MainActivity.currentPrinter = MainActivity.arrPrinter.elementAt( position );
                // Sent only after currentPrinter points at the chosen entry, so ControlThread gets
                // the message with the new printer already set.
                ControlThread.sendMsg( MainActivity.SHOW_PRINTERNAME );
                finish();
            }
        }
    }

    /**
     * Private message codes handled by mainHandler, next to MainActivity.SHOW_PRINTERLIST, which
     * comes from ControlThread.
     */
    private final int NOT_FIND_PRINTER = 4097;
    private final int HIDE_PROGRESS = 4098;

    /**
     * Shows a dialog for typing an IP address. Connect saves the text in lastInputIP, marks the
     * attempt as IP-based and passes the address to onSelectIP. Cancel forgets the last address
     * and clears the flag.
     */
    private void addByIp()
    {
        View inputView = LayoutInflater.from(PrinterListActivity.this).inflate(R.layout.inputipaddress ,null);
        final AlertDialog dialog = new AlertDialog.Builder(PrinterListActivity.this)
                .setMessage( getString(R.string.TEXTFIELD_ENTER_IP_PLACEHOLER) )
                .setView(inputView)
                .setPositiveButton(
                        getString(R.string.BUTTON_CONNECT), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton){
                                EditText IPaddress = (EditText)inputView.findViewById( R.id.editText4 );
                                if( null != IPaddress )
                                {
                                    lastInputIP = IPaddress.getText().toString();
                                    isAddByIP = true;
                                    onSelectIP( lastInputIP );
                                }
                            }
                        }
                ).setNegativeButton(getString(R.string.ALERT_CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        lastInputIP = "";
                        isAddByIP = false;
                    }
                }).create();
        // The dialog is shown before its Connect button is fetched, because AlertDialog.getButton
        // returns the button only after the dialog has been shown.
        dialog.show();

        final EditText IPaddress = (EditText)inputView.findViewById( R.id.editText4 );
        // Connect starts disabled when there is no previous address. Otherwise the previous
        // address is filled in, with the cursor at its end.
        if( lastInputIP.isEmpty() )
        {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
        else
        {
            IPaddress.setText( lastInputIP );
            IPaddress.setSelection( lastInputIP.length() );
        }
        // Keeps Connect enabled exactly while the field is non-empty. The text's format is never
        // checked, so any non-empty text reaches onSelectIP.
        IPaddress.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void afterTextChanged(Editable s)
            {
                if (s.toString().isEmpty())
                {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
                else
                {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }

    /**
     * Handles RESULT_OK from the QR or NFC screens by scanning MainActivity.mDeviceInfo's
     * connection list; other result codes are ignored. A LOCAL_NETWORK host name wins over a
     * DEVICE_DIRECT one, and if a type appears more than once, the last entry of that type is
     * kept. For example, with local empty and direct set, the direct host is used. When neither is
     * found, the not-found alert is shown.
     */
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if( resultCode == android.app.Activity.RESULT_OK )
        {
            String ip = "";
            List<ConnectionInfo> connectionList = MainActivity.mDeviceInfo.getConnectionInfoList();
            String localIP = "";
            String directIP = "";
            for(ConnectionInfo connection : connectionList)
            {
                // Entries without a network have no host name and are skipped.
                if( connection.getNetwork() != null )
                {
                    switch (connection.getConnectionType())
                    {
                        case LOCAL_NETWORK:
                            localIP = connection.getNetwork().getHostName();
                            break;
                        case DEVICE_DIRECT:
                            directIP = connection.getNetwork().getHostName();
                            break;
                        default:
                            break;
                    }
                }
            }
            if( null != localIP && false == localIP.isEmpty() )
            {
                ip = localIP;
            }
            else
            {
                ip = directIP;
            }

            // Cleared so that closing a not-found alert reached from here does not reopen the IP
            // dialog.
            isAddByIP = false;
            if( null == ip || true == ip.isEmpty() )
            {
                mainHandler.sendEmptyMessage( NOT_FIND_PRINTER );
            }
            else
            {
                onSelectIP( ip );
            }
        }
    }

    /**
     * Shows the spinner and pings the address. The callback may run off the main thread, so UI
     * work goes through mainHandler. On success it stores the printer, sends OPN_GETSTATUS and
     * SHOW_PRINTERNAME to ControlThread, and closes the screen.
     */
    private void onSelectIP( String ip )
    {
        // The spinner is shown before the ping starts. HIDE_PROGRESS is posted at the start of the
        // callback, so the spinner goes away on success and on failure alike.
        showProgress(true);
        Network.ping(ip , "NETA" , new Network.PingCallback()
                {
                    public void isAlive(boolean isAlive ,Printer printer)
                    {
                        if( null != mainHandler )
                        {
                            mainHandler.sendEmptyMessage( HIDE_PROGRESS );
                        }

                        if (isAlive == true)
                        {
                            // Set before both messages are sent, so the pinged printer is current
                            // by the time ControlThread receives them.
                            MainActivity.currentPrinter = printer;
                            ControlThread.sendMsg(MainActivity.OPN_GETSTATUS);
                            ControlThread.sendMsg(MainActivity.SHOW_PRINTERNAME);

                            if( null != PrinterListActivity.this )
                            {
                                finish();
                            }
                        }
                        else
                        {
                            if( null != mainHandler )
                            {
                                mainHandler.sendEmptyMessage( NOT_FIND_PRINTER );
                            }
                        }
                    }
                });
    }

    /**
     * Fades loadingView to opaque or to transparent over the system short animation time. The view
     * is made visible first so the fade-out can be seen. It is set to GONE only when the animation
     * ends, and from then on takes no space or touches.
     */
    private void showProgress( final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
