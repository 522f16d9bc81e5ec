/*
 * Shows and changes the paper size and media type of two trays, tray 1 and bypass, by mapping
 * between device codes, localized labels and the text sent in set commands. onCreate registers
 * mainHandler with the control thread, finds and sizes the views, and fills the labels from
 * ReverseData through the two map methods. Tapping a row opens ListActivity with a list of strings
 * built from one of the static tables. onActivityResult turns the returned position back into a
 * table row by repeating the same filtering, relabels the row and sends the matching text through
 * ControlThread. Size filtering depends on MainActivity.isDOMMode and on the shared static
 * paperSizeMapTab, so both must be unchanged between opening a list and reading its result.
 */
package com.drataro.MobileSDC;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class TraySetActivity extends Activity {
	/**
	 * Table that the size listeners point at before opening a list and that onActivityResult later
	 * decodes positions against; it is null until a size list has been opened.
	 */
	public static Object [] [] paperSizeMapTab = null;
	public static Object [] [] paperTypeMapTab = null;

	/**
	 * A size is offered for a tray only when that tray's column (1 for tray 1, 2 for bypass) and
	 * the mode column (3 when not in DOM mode, 4 in DOM mode) are both 0x01. Row order fixes list
	 * order, and every Value in column 0 appears once, so a device code matches at most one row.
	 */
	public static Object [][] PaperSizeTab = {
		// Value,	Tray1,	Bypass,	Non-DOM,	DOM,	String Index,	Size Text,
		{    9,		0x01,	0x01,	0x01,	0x01,	R.string.PRINTER_SETTING_ITEM_A4,					"A4" 		}, 
		{    1,		0x01,	0x01,	0x01,	0x01,	R.string.PRINTER_SETTING_ITEM_LETTER,				"LETTER" 	},
		{    13,	0x01,	0x01,	0x01,	0x01,	R.string.PRINTER_SETTING_ITEM_B5,	 				"B5" 		}, 
		{    88,	0x01,	0x01,	0x01,	0x01,	R.string.PRINTER_SETTING_ITEM_B6,					"B6"		},
		{    78,	0x01,	0x01,	0x01,	0x01,	R.string.PRINTER_SETTING_ITEM_A5L,					"A5L"		},
		{    11,	0x01,	0x01,	0x01,	0x01,	R.string.PRINTER_SETTING_ITEM_A5,					"A5"		},
		{    70,	0x01,	0x01,	0x01,	0x01,	R.string.PRINTER_SETTING_ITEM_A6,					"A6"		},
		{    5,		0x01,	0x01,	0x01,	0x01,	R.string.PRINTER_SETTING_ITEM_LEGAL, 				"LEGAL" 	}, 
		{    14,	0x01,	0x01,	0x01,	0x01,	R.string.PRINTER_SETTING_ITEM_FOOLSCAP,				"FOOLSCAP" 	}, 
		{    124,	0x01,	0x01,	0x01,	0x00,	R.string.PRINTER_SETTING_ITEM_MEXICAN_OFICIO,		"GLEGAL" 	}, 
		{    126,	0x01,	0x01,	0x01,	0x00,	R.string.PRINTER_SETTING_ITEM_INDIA_LEGAL,			"FS"		   	},
		{    93,	0x01,	0x01,	0x01,	0x00,	R.string.PRINTER_SETTING_ITEM_16K,						"K16" 	   	}, 
		{    127,	0x01,	0x01,	0x01,	0x00,	R.string.PRINTER_SETTING_ITEM_AU_FOOLSCAP,			"AFOOLSCAP"},
		{    6,		0x01,	0x01,	0x01,	0x01,	R.string.PRINTER_SETTING_ITEM_HALF_LETTERS,		"HALFLETTER"},
		{    20,	0x00,	0x01,	0x01,	0x00,	R.string.PRINTER_SETTING_ITEM_COM10,					"COM10"		},
		{    37,	0x00,	0x01,	0x01,	0x00,	R.string.PRINTER_SETTING_ITEM_MONARCH,				"MONARCH"	},
		{    27,	0x00,	0x01,	0x01,	0x00,	R.string.PRINTER_SETTING_ITEM_DL_ENV,					"DL"		   	},
		{    31,	0x00,	0x01,	0x01,	0x00,	R.string.PRINTER_SETTING_ITEM_C6_ENV,					"C6"			},
		{    28,	0x00,	0x01,	0x01,	0x00,	R.string.PRINTER_SETTING_ITEM_C5_ENV,					"C5"			},
		
		{    43,	0x01,	0x01,	0x00,	0x01,	R.string.PRINTER_SETTING_ITEM_POSTCARD,					"POSTCARDS"				 	},
		{    82,	0x01,	0x01,	0x00,	0x01,	R.string.PRINTER_SETTING_ITEM_DOUBLE_POSTCARD,	"REPLYPAIDCARDR" 	}, 
		{    69,	0x01,	0x01,	0x00,	0x01,	R.string.PRINTER_SETTING_ITEM_DOUBLE_POSTCARD_L,"REPLYPAIDCARD"  	}, 
		
		{    73,	0x00,	0x01,	0x00,	0x01,	R.string.PRINTER_SETTING_ITEM_JPN_ENV3,					"JPNENV3"		},
		{    74,	0x00,	0x01,	0x00,	0x01,	R.string.PRINTER_SETTING_ITEM_JPN_ENV4,					"JPNENV4"		},
		{    86,	0x00,	0x01,	0x00,	0x01,	R.string.PRINTER_SETTING_ITEM_YOH3,							"YOH0ENV"		},
		{    91,	0x00,	0x01,	0x00,	0x01, R.string.PRINTER_SETTING_ITEM_YOH4,							"YOH4ENV"		},
		{    255,0x01,	0x01,	0x01,	0x01,	R.string.PRINTER_SETTING_ITEM_CUSTOM,					"CUSTOM"		}
	};

	
	public static Object [][] tray1PaperSizeMapTab = {
		// Value,	String Index,	Size Text
		{    9,	R.string.PRINTER_SETTING_ITEM_A4,			"A4" 		}, 
		{    1,	R.string.PRINTER_SETTING_ITEM_LETTER,		"LETTER" 	},
		{    13,R.string.PRINTER_SETTING_ITEM_B5,	 			"B5" 		}, 
		{    88,R.string.PRINTER_SETTING_ITEM_B6,				"B6"		},
		{    78,R.string.PRINTER_SETTING_ITEM_A5L,			"A5L"		},
		{    11,R.string.PRINTER_SETTING_ITEM_A5,				"A5"		},
		{    70,R.string.PRINTER_SETTING_ITEM_A6,				"A6"		},
		{    5,	R.string.PRINTER_SETTING_ITEM_LEGAL, 			"LEGAL" 	}, 
		{    14,R.string.PRINTER_SETTING_ITEM_FOOLSCAP,		"FOOLSCAP" 	}, 
		{    124,R.string.PRINTER_SETTING_ITEM_MEXICAN_OFICIO,"GLEGAL" 	}, 
		{    126,R.string.PRINTER_SETTING_ITEM_INDIA_LEGAL,	"FS"		   	},
		{    93,R.string.PRINTER_SETTING_ITEM_16K, 				"K16" 	   	}, 
		{    127,R.string.PRINTER_SETTING_ITEM_AU_FOOLSCAP,		"AFOOLSCAP"},
		{    6,	R.string.PRINTER_SETTING_ITEM_HALF_LETTERS,	"HALFLETTER"},
		{    43,R.string.PRINTER_SETTING_ITEM_POSTCARD,			"POSTCARDS"				 	},
		{    82,R.string.PRINTER_SETTING_ITEM_DOUBLE_POSTCARD,	"REPLYPAIDCARDR" 	}, 
		{    69,R.string.PRINTER_SETTING_ITEM_DOUBLE_POSTCARD_L,"REPLYPAIDCARD"  	},
		{    255,R.string.PRINTER_SETTING_ITEM_CUSTOM,			"CUSTOM"		}
	};
	
	public static Object [][] bypassTrayPaperSizeMapTab = {		
		// Value,	String Index,	Size Text
		{		9,	R.string.PRINTER_SETTING_ITEM_A4,			"A4" 		}, 
		{		1,	R.string.PRINTER_SETTING_ITEM_LETTER,		"LETTER" 	},
		{		13,	R.string.PRINTER_SETTING_ITEM_B5,			"B5" 		}, 
		{		88,	R.string.PRINTER_SETTING_ITEM_B6,			"B6"		},
		{		78,	R.string.PRINTER_SETTING_ITEM_A5L,			"A5L"		},
		{		11,	R.string.PRINTER_SETTING_ITEM_A5,			"A5"		},
		{		70,	R.string.PRINTER_SETTING_ITEM_A6,			"A6"		},
		{		5,	R.string.PRINTER_SETTING_ITEM_LEGAL, 		"LEGAL" 	}, 
		{		14,	R.string.PRINTER_SETTING_ITEM_FOOLSCAP,		"FOOLSCAP" 	}, 
		{		124,R.string.PRINTER_SETTING_ITEM_MEXICAN_OFICIO,"GLEGAL" }, 
		{		126,R.string.PRINTER_SETTING_ITEM_INDIA_LEGAL,	"FS"			},
		{		93,	R.string.PRINTER_SETTING_ITEM_16K, 			"K16" 	 	}, 
		{		127,R.string.PRINTER_SETTING_ITEM_AU_FOOLSCAP,		"AFOOLSCAP"	},
		{		6,	R.string.PRINTER_SETTING_ITEM_HALF_LETTERS,	"HALFLETTER"},
		{		20,	R.string.PRINTER_SETTING_ITEM_COM10,		"COM10"},
		{		37,	R.string.PRINTER_SETTING_ITEM_C5_ENV,		"MONARCH"},
		{		27,	R.string.PRINTER_SETTING_ITEM_DL_ENV,		"DL"},
		{		31,	R.string.PRINTER_SETTING_ITEM_C6_ENV,			"C6"},
		{		28,	R.string.PRINTER_SETTING_ITEM_C5_ENV,			"C5"},
		{		43,	R.string.PRINTER_SETTING_ITEM_POSTCARD,				"POSTCARDS"},
		{		82,	R.string.PRINTER_SETTING_ITEM_DOUBLE_POSTCARD,	"REPLYPAIDCARDR"	}, 
		{		69,	R.string.PRINTER_SETTING_ITEM_DOUBLE_POSTCARD_L,"REPLYPAIDCARD"}, 
		
		{    73,R.string.PRINTER_SETTING_ITEM_JPN_ENV3,					"JPNENV3"		},
		{    74,R.string.PRINTER_SETTING_ITEM_JPN_ENV4,					"JPNENV4"		},
		{    86,R.string.PRINTER_SETTING_ITEM_YOH3,							"YOH0ENV"		},
		{    91,R.string.PRINTER_SETTING_ITEM_YOH4,							"YOH4ENV"		},
		{		255,R.string.PRINTER_SETTING_ITEM_CUSTOM,					"CUSTOM"			}

	};


	/**
	 * Row order is the order the tray 1 type list shows, and the returned position indexes this
	 * table directly; column 2 is the text sent to the device.
	 */
	public static Object [][] tray1PaperTypeMapTab = {		
		// Value,	String Index,	Type Text
		{		1,	R.string.PRINTER_SETTING_ITEM_PLAIN,			"PLAIN"		},   
		{		2,	R.string.PRINTER_SETTING_ITEM_RECYCLED,		"RECYCLED"	},
		{		12,	R.string.PRINTER_SETTING_ITEM_THICK1,			"THICK" 	}, 
		{		13,	R.string.PRINTER_SETTING_ITEM_THICK2,			"THICKPAPER"	},
		{		15,	R.string.PRINTER_SETTING_ITEM_THIN,				"THIN"},	 
		{		4,	R.string.PRINTER_SETTING_ITEM_LETTERHEAD,	"LETTERHEAD"},
		{		5,	R.string.PRINTER_SETTING_ITEM_PREPRINTED,		"PREPRINTED"},
		{		7,	R.string.PRINTER_SETTING_ITEM_LABEL,				"LABELS"},
		{		6,	R.string.PRINTER_SETTING_ITEM_PREPUNCHED,		"PREPUNCHED"},
		{		8,	R.string.PRINTER_SETTING_ITEM_BOND,					"BOND"},
		{		9,	R.string.PRINTER_SETTING_ITEM_CARDSTOCK,	"CARDSTOCK"},
		{		3,	R.string.PRINTER_SETTING_ITEM_COLORED,		"COLOR"}
	};
	
	/**
	 * Holds every tray 1 type plus the envelope type (14). mapPaperTypeFromDeviceToUI uses it for
	 * both trays, so a tray 1 code still finds its label here.
	 */
	public static Object [][] bypassTrayPaperTypeMapTab = {		
		// Value,	String Index,	Type Text
		{		1,	R.string.PRINTER_SETTING_ITEM_PLAIN,			"PLAIN"		},  
		{		2,	R.string.PRINTER_SETTING_ITEM_RECYCLED,		"RECYCLED"	},
		{		12,	R.string.PRINTER_SETTING_ITEM_THICK1,			"THICK" 	}, 
		{		13,	R.string.PRINTER_SETTING_ITEM_THICK2,			"THICKPAPER"},
		{		15,	R.string.PRINTER_SETTING_ITEM_THIN,				"THIN"		 },	
		{		4,	R.string.PRINTER_SETTING_ITEM_LETTERHEAD,	"LETTERHEAD"},
		{		5,	R.string.PRINTER_SETTING_ITEM_PREPRINTED,		"PREPRINTED"},
		{		14,	R.string.PRINTER_SETTING_ITEM_ENVELOP,			"ENVELOPE"},
		{		7,	R.string.PRINTER_SETTING_ITEM_LABEL,				"LABELS"},
		{		6,	R.string.PRINTER_SETTING_ITEM_PREPUNCHED,		"PREPUNCHED"},
		{		8,	R.string.PRINTER_SETTING_ITEM_BOND,					"BOND"},
		{		9,	R.string.PRINTER_SETTING_ITEM_CARDSTOCK,	"CARDSTOCK"},
		{		3,	R.string.PRINTER_SETTING_ITEM_COLORED,		"COLOR"}
	};
	
	/**
	 * View references stay null until onLayoutItemInitial runs in onCreate; mainHandler and
	 * setLayoutStyleWithDetail dereference them, so both rely on that order.
	 */
	private TextView		topTextView							= null;
	private ImageButton topBackImageButton				= null;
	private ImageButton topApplyImageButton				= null;
	private TextView		topLineTextView							= null;
	
	/**
	 * Tray 1 row: heading, size caption, current size, size picker button, then the same three
	 * views for media type.
	 */
	private TextView		tray1TextView								= null;
	private TextView		tray1SizeTextView						= null;
	private TextView		tray1PaperSizeTextView		 	= null;
	private ImageButton tray1PaperSizeImageButton	= null;
	private TextView		tray1TypeTextView						= null;
	private TextView		tray1PaperTypeTextView		 	= null;
	private ImageButton tray1PaperTypeImageButton			= null;
	
	/**
	 * Bypass row, laid out like the tray 1 row and opening the bypass lists.
	 */
	private TextView		trayBPTextView							= null;
	private TextView		trayBPSizeTextView						= null;
	private TextView		trayBPPaperSizeTextView		 	= null;
	private ImageButton trayBPPaperSizeImageButton	= null;
	private TextView		trayBPTypeTextView						= null;
	private TextView		trayBPPaperTypeTextView		 	= null;
	private ImageButton trayBPPaperTypeImageButton	= null;

	
	@Override
	protected void onStart() {
		Log.d("TraySet", "onStart");
		// This requests a refresh of tray state. The reply arrives as SHOW_TRAYINFO on mainHandler and
		// refreshes the labels.
		ControlThread.sendMsgDelayed(MainActivity.OPN_GETPAPERINPUT);
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trayset);

		// Lets the control thread reach this screen's handler, and from it SHOW_TRAYINFO.
		// mainHandler is a field initializer, so it already exists at this point; onDestroy clears
		// the reference again.
		MainActivity.controlThread.traySetActivityHandle = this.mainHandler; 
		
		// Must follow setContentView, because findViewById only finds views of the inflated
		// layout; setLayoutStyleWithDetail then needs the references this call stores.
		onLayoutItemInitial();
		setLayoutStyleWithDetail();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.controlThread.traySetActivityHandle = null;
	}

	/**
	 * Caption, value and button of each setting share one listener type, so tapping any of the
	 * three opens the same list. The initial labels come from the cached ReverseData values, and a
	 * code that no table row matches shows TEXT_UNKNOWN.
	 */
	public void onLayoutItemInitial()
	{
		topTextView									= (TextView) findViewById(R.id.topTextView);
		topBackImageButton					= (ImageButton) findViewById(R.id.topLeftImageButton);
		topApplyImageButton					= (ImageButton) findViewById(R.id.topRightImageButton);
		topLineTextView								= (TextView) findViewById(R.id.topLineTextView);

		tray1TextView									= (TextView) findViewById(R.id.tray1TextView);	
		tray1SizeTextView							= (TextView) findViewById(R.id.tray1SizeTextView);	
		tray1PaperSizeTextView		 		= (TextView) findViewById(R.id.tray1PaperSizeTextView);
		tray1PaperSizeImageButton		 	= (ImageButton) findViewById(R.id.tray1PaperSizeImageButton);
		tray1TypeTextView							= (TextView) findViewById(R.id.tray1TypeTextView);	
		tray1PaperTypeTextView		 		= (TextView) findViewById(R.id.tray1PaperTypeTextView);
		tray1PaperTypeImageButton		 	= (ImageButton) findViewById(R.id.tray1PaperTypeImageButton);
		
		trayBPTextView								= (TextView) findViewById(R.id.trayBPTextView);	
		trayBPSizeTextView						= (TextView) findViewById(R.id.trayBPSizeTextView);	
		trayBPPaperSizeTextView		 		= (TextView) findViewById(R.id.trayBPPaperSizeTextView);
		trayBPPaperSizeImageButton		= (ImageButton) findViewById(R.id.trayBPPaperSizeImageButton);
		trayBPTypeTextView						= (TextView) findViewById(R.id.trayBPTypeTextView);	
		trayBPPaperTypeTextView		 		= (TextView) findViewById(R.id.trayBPPaperTypeTextView);
		trayBPPaperTypeImageButton		 	= (ImageButton) findViewById(R.id.trayBPPaperTypeImageButton);
		
		tray1SizeTextView.setOnClickListener(new OnClickTray1SizeListener());
		tray1PaperSizeTextView.setOnClickListener(new OnClickTray1SizeListener());
		tray1PaperSizeImageButton.setOnClickListener(new OnClickTray1SizeListener());
		tray1TypeTextView.setOnClickListener(new OnClickTray1TypeListener());
		tray1PaperTypeTextView.setOnClickListener(new OnClickTray1TypeListener());
		tray1PaperTypeImageButton.setOnClickListener(new OnClickTray1TypeListener());
		trayBPSizeTextView.setOnClickListener(new OnClickTrayBPSizeListener());
		trayBPPaperSizeTextView.setOnClickListener(new OnClickTrayBPSizeListener());
		trayBPPaperSizeImageButton.setOnClickListener(new OnClickTrayBPSizeListener());
		trayBPTypeTextView.setOnClickListener(new OnClickTrayBPTypeListener());
		trayBPPaperTypeTextView.setOnClickListener(new OnClickTrayBPTypeListener());
		trayBPPaperTypeImageButton.setOnClickListener(new OnClickTrayBPTypeListener());
		
		tray1PaperSizeTextView.setText(getString(TraySetActivity.mapPaperSizeFromDeviceToUI(ReverseData.getTray1PaperSize())));
		tray1PaperTypeTextView.setText(getString(TraySetActivity.mapPaperTypeFromDeviceToUI(ReverseData.getTray1PaperType())));
		trayBPPaperSizeTextView.setText(getString(TraySetActivity.mapPaperSizeFromDeviceToUI(ReverseData.getMPTrayPaperSize())));
		trayBPPaperTypeTextView.setText(getString(TraySetActivity.mapPaperTypeFromDeviceToUI(ReverseData.getMPTrayPaperType())));
	}
   
    /**
     * Scans every row of PaperSizeTab without stopping early; because the Values are unique, at
     * most one row matches. If no row matches, the TEXT_UNKNOWN resource id is returned.
     */
    public static int mapPaperSizeFromDeviceToUI(int paperSize){
		int retSize = R.string.TEXT_UNKNOWN;
		for (int i=0; i<PaperSizeTab.length; i++)
		{
			// Only the low byte of the device code is compared: 0x109 & 0xff is 9, which is the A4
			// row, so the method returns the A4 string id.
			if ((Integer)PaperSizeTab[i][0] ==  (paperSize&0xff))
			{
				retSize = (Integer)PaperSizeTab[i][5];
			}
		}

		return retSize;
	}
	
	/**
	 * Works like the size lookup, but compares the whole code with no mask and returns column 1 of
	 * the matching bypass type row, or TEXT_UNKNOWN.
	 */
	public static int mapPaperTypeFromDeviceToUI(int paperType){
		int retType = R.string.TEXT_UNKNOWN;

		for (int i=0; i<bypassTrayPaperTypeMapTab.length; i++)
		{
			if ((Integer)bypassTrayPaperTypeMapTab[i][0] ==  paperType)
			{
				retType = ((Integer)bypassTrayPaperTypeMapTab[i][1]).intValue();
			}
		}
		return retType;
	}
	
	/**
	 * Sizes each view as a fraction of DisplayConstant's display size, with the (int) cast
	 * dropping the fraction. On a 1080 by 1920 display, rows are 153 px tall (1920 * 0.08 = 153.6)
	 * and the divider is 2 px (2.88). Caption, value and button widths of 0.3, 0.55 and 0.15 fill
	 * the full width.
	 */
	public void setLayoutStyleWithDetail()
	{
		//Top初期化
		ViewGroup.LayoutParams params = topTextView.getLayoutParams();
		params.width = DisplayConstant.displayWidth;
		params.height = (int)((float)DisplayConstant.displayHeight*0.08f);
		topTextView.setLayoutParams(params);

		params = topBackImageButton.getLayoutParams();
		params.width = (int)((float)DisplayConstant.displayWidth*0.20f);
		params.height = (int)((float)DisplayConstant.displayHeight*0.08f);
		topBackImageButton.setLayoutParams(params);
		
		params = topApplyImageButton.getLayoutParams();
		params.width = (int)((float)DisplayConstant.displayWidth*0.20f);
		params.height = (int)((float)DisplayConstant.displayHeight*0.08f);
		topApplyImageButton.setLayoutParams(params);
		
		params = topLineTextView.getLayoutParams();
		params.width = DisplayConstant.displayWidth;
		params.height = (int)((float)DisplayConstant.displayHeight*0.0015f);
		topLineTextView.setLayoutParams(params);
		

		// The same LayoutParams object is set on both tray headings, and below it is shared by
		// four views in each group; changing a shared object later resizes every view that holds
		// it.
		params = tray1TextView.getLayoutParams();
		params.width = DisplayConstant.displayWidth;
		params.height = (int)((float)DisplayConstant.displayHeight*0.10f);
		tray1TextView.setLayoutParams(params);
		trayBPTextView.setLayoutParams(params);
		
		params = tray1SizeTextView.getLayoutParams();
		params.width = (int)((float)DisplayConstant.displayWidth*0.3f);
		params.height = (int)((float)DisplayConstant.displayHeight*0.08f);
		tray1SizeTextView.setLayoutParams(params);
		tray1TypeTextView.setLayoutParams(params);
		trayBPSizeTextView.setLayoutParams(params);
		trayBPTypeTextView.setLayoutParams(params);
		tray1SizeTextView.setTextColor(Color.BLACK);
		tray1TypeTextView.setTextColor(Color.BLACK);
		trayBPSizeTextView.setTextColor(Color.BLACK);
		trayBPTypeTextView.setTextColor(Color.BLACK);
		
		params = tray1PaperSizeTextView.getLayoutParams();
		params.width = (int)((float)DisplayConstant.displayWidth*0.55f);
		params.height = (int)((float)DisplayConstant.displayHeight*0.08f);
		tray1PaperSizeTextView.setLayoutParams(params);
		tray1PaperTypeTextView.setLayoutParams(params);
		trayBPPaperSizeTextView.setLayoutParams(params);
		trayBPPaperTypeTextView.setLayoutParams(params);
		
		params = tray1PaperSizeImageButton.getLayoutParams();
		params.width = (int)((float)DisplayConstant.displayWidth*0.15f);
		params.height = (int)((float)DisplayConstant.displayHeight*0.08f);
		tray1PaperSizeImageButton.setLayoutParams(params);
		tray1PaperTypeImageButton.setLayoutParams(params);
		trayBPPaperSizeImageButton.setLayoutParams(params);
		trayBPPaperTypeImageButton.setLayoutParams(params);
		
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, the
	 * main thread, so the view updates here run on the UI thread. Message codes other than
	 * SHOW_TRAYINFO are ignored.
	 */
	public Handler mainHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {		
			switch (msg.what)
			{
			// SHOW_TRAYINFO carries refreshed tray state. It relabels all four fields and enables
			// Apply again, which onClickTopRight disabled while the request was pending.
			case MainActivity.SHOW_TRAYINFO:
				tray1PaperSizeTextView.setText(getString(TraySetActivity.mapPaperSizeFromDeviceToUI(ReverseData.getTray1PaperSize())));
				tray1PaperTypeTextView.setText(getString(TraySetActivity.mapPaperTypeFromDeviceToUI(ReverseData.getTray1PaperType())));
				trayBPPaperSizeTextView.setText(getString(TraySetActivity.mapPaperSizeFromDeviceToUI(ReverseData.getMPTrayPaperSize())));
				trayBPPaperTypeTextView.setText(getString(TraySetActivity.mapPaperTypeFromDeviceToUI(ReverseData.getMPTrayPaperType())));
				topApplyImageButton.setEnabled(true);
				
				break;
			}
		}
	};
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code other than 0xFF is read as the zero-based position chosen in
		// ListActivity; 0xFF leaves the labels and the device unchanged.
		if (resultCode != 0xFF)
		{
			int i, cnt;
			// Column of PaperSizeTab that gates the current mode; it must pick the same column the
			// listener used, or positions map to different rows.
			int mode = MainActivity.isDOMMode ? 4 : 3;
			switch (requestCode)
			{
			case 1:
				// Repeats the tray 1 filter from OnClickTray1SizeListener, counting only rows that
				// were offered, to find the row shown at the returned position. Outside DOM mode,
				// position 14 is CUSTOM, since COM10 and the rows after it are skipped for tray 1.
				// In DOM mode, position 10 is POSTCARDS.
				for (i=0, cnt=0; i<paperSizeMapTab.length; i++)
				{
					if (((Integer)paperSizeMapTab[i][1]) == 0x01 && 
							((Integer)paperSizeMapTab[i][mode]) == 0x01)
					{
						if (resultCode == cnt)
						{
							tray1PaperSizeTextView.setText(getString((Integer)paperSizeMapTab[i][5]));
							// Leaving the loop here keeps i on the chosen row, and the send below
							// reads its text from that row.
							break;
						}
						cnt++;
					}
				}
				// Column 6 holds the size text the device expects, for example "CUSTOM" for the
				// row found above.
				ControlThread.sendMsg(MainActivity.OPN_SETPAPERINPUT, SetCommand.SETITME_INTRAY1SIZE, (String)paperSizeMapTab[i][6]);
				break;
			case 2:				
				// The tray 1 type list shows every row of tray1PaperTypeMapTab in order, so the
				// position indexes it directly; position 0 sends "PLAIN".
				ControlThread.sendMsg(MainActivity.OPN_SETPAPERINPUT, SetCommand.SETITME_MEDIATYPETRAY1, (String)tray1PaperTypeMapTab[resultCode][2]);
				tray1PaperTypeTextView.setText(getString((Integer)tray1PaperTypeMapTab[resultCode][1]));
				break;
			case 3:
				// The same search with the bypass column 2. Outside DOM mode the list has 20
				// entries: 14 sheet sizes, COM10 through C5 at 14 to 18, and CUSTOM at 19, so
				// position 16 sends "DL".
				for (i=0, cnt=0; i<paperSizeMapTab.length; i++)
				{
					if (((Integer)paperSizeMapTab[i][2]) == 0x01 && 
							((Integer)paperSizeMapTab[i][mode]) == 0x01)
					{
						if (resultCode == cnt)
						{
							trayBPPaperSizeTextView.setText(getString((Integer)paperSizeMapTab[i][5]));
							break;
						}
						cnt++;
					}
				}				
				
				ControlThread.sendMsg(MainActivity.OPN_SETPAPERINPUT, SetCommand.SETITME_INTRAYMSIZE, (String)paperSizeMapTab[i][6]);
				break;
			case 4:
				// The bypass type list shows all 13 rows in table order, so position 7 is ENVELOPE
				// and sends "ENVELOPE".
				trayBPPaperTypeTextView.setText(getString((Integer)bypassTrayPaperTypeMapTab[resultCode][1]));
				ControlThread.sendMsg(MainActivity.OPN_SETPAPERINPUT, SetCommand.SETITME_MEDIATYPEBP, (String)bypassTrayPaperTypeMapTab[resultCode][2]);
				break;
			}
		}
	}

	/**
	 *
	 *	Tray1 Size Click Listener
	 *
	 */
	private class OnClickTray1SizeListener implements View.OnClickListener
	{
		public void onClick(View v) 
		{
			// Sets the shared table here because onActivityResult decodes the returned position
			// against paperSizeMapTab, not PaperSizeTab.
			paperSizeMapTab = PaperSizeTab;
			int i, cnt;
			int mode = MainActivity.isDOMMode ? 4 : 3;
			Intent intent = new Intent();
			intent.setClass(TraySetActivity.this, ListActivity.class);
			intent.putExtra("ExtraTitle", "Paper Size");
			// Keys ExtraStr0 to ExtraStr(cnt-1) are numbered only over rows that pass the tray 1
			// and mode filter, so list positions and filtered row positions line up.
			for (i=0, cnt=0; i<paperSizeMapTab.length; i++)
			{				
				if (((Integer)paperSizeMapTab[i][1]) == 0x01 && 
						((Integer)paperSizeMapTab[i][mode]) == 0x01)
				{
					intent.putExtra("ExtraStr" + cnt, getString((Integer)paperSizeMapTab[i][5]));
					cnt++;
				}
			}
			intent.putExtra("ExtraCnt", cnt);
			intent.putExtra("ExtraTray", ListActivity.TRAY_ID_TRAY1);
			
			// Request code 0x01 sends the result to the tray 1 size case in onActivityResult.
			startActivityForResult(intent, 0x01);	
		}
	}
	
	/**
	 *
	 *	Tray1 Type Click Listener
	 *
	 */
	private class OnClickTray1TypeListener implements View.OnClickListener
	{
		public void onClick(View v) 
		{
			// Sets the shared type table to the tray 1 types, which this list shows unfiltered and
			// in order.
			paperTypeMapTab = tray1PaperTypeMapTab;
			
			Intent intent = new Intent();
			intent.setClass(TraySetActivity.this, ListActivity.class);
			intent.putExtra("ExtraTitle", "Paper Type");
			for (int i=0; i<paperTypeMapTab.length; i++)
			{
				intent.putExtra("ExtraStr" + i, getString((Integer)paperTypeMapTab[i][1]));
			}
			// Every row is listed, so the count is the table length, 12 for tray 1.
			intent.putExtra("ExtraCnt", paperTypeMapTab.length);
			
			startActivityForResult(intent, 0x02);	
		}
	}
	
	/**
	 *
	 *	Bypass Size Click Listener
	 *
	 */
	private class OnClickTrayBPSizeListener implements View.OnClickListener
	{
		public void onClick(View v) 
		{
			// Points the shared table at PaperSizeTab before the result arrives, as the tray 1
			// size listener does.
			paperSizeMapTab = PaperSizeTab;
			int i, cnt;
			int mode = MainActivity.isDOMMode ? 4 : 3;
			Intent intent = new Intent();
			intent.setClass(TraySetActivity.this, ListActivity.class);
			intent.putExtra("ExtraTitle", "Paper Size");
			for (i=0, cnt=0; i<paperSizeMapTab.length; i++)
			{				
				// Filters on the bypass column and the mode column, so envelope sizes appear here
				// but not in the tray 1 list.
				if (((Integer)paperSizeMapTab[i][2]) == 0x01 && 
						((Integer)paperSizeMapTab[i][mode]) == 0x01)
				{
					intent.putExtra("ExtraStr" + cnt, getString((Integer)paperSizeMapTab[i][5]));
					cnt++;
				}
			}
			
			intent.putExtra("ExtraCnt", cnt);
			intent.putExtra("ExtraTray", ListActivity.TRAY_ID_MP);
			
			// Request code 0x03 is decoded by the bypass size case, which repeats this exact
			// filter.
			startActivityForResult(intent, 0x03);	
		}
	}
	
	/**
	 *
	 *	Bypass Type Click Listener
	 *
	 */
	private class OnClickTrayBPTypeListener implements View.OnClickListener
	{
		public void onClick(View v) 
		{			
			// Unlike the tray 1 type listener, this leaves paperTypeMapTab unchanged, and the
			// result case reads bypassTrayPaperTypeMapTab directly.
			Intent intent = new Intent();
			intent.setClass(TraySetActivity.this, ListActivity.class);
			intent.putExtra("ExtraTitle", "Paper Type");
			for (int i=0; i<bypassTrayPaperTypeMapTab.length; i++)
			{
				intent.putExtra("ExtraStr" + i, getString((Integer)bypassTrayPaperTypeMapTab[i][1]));
			}
			intent.putExtra("ExtraCnt", bypassTrayPaperTypeMapTab.length);
			
			// Request code 0x04 is decoded by the bypass type case in onActivityResult.
			startActivityForResult(intent, 0x04);	
		}
	}
	
	/**
	 * Closes the screen without sending anything further; choices already sent from
	 * onActivityResult stay sent.
	 */
	public void onClickTopLeft(View v)
	{
		finish();
	}
	
	public void onClickTopRight(View v)
	{
		// Apply stays disabled until SHOW_TRAYINFO arrives, which prevents overlapping refresh
		// requests.
		topApplyImageButton.setEnabled(false);
		ControlThread.sendMsgDelayed(MainActivity.OPN_GETPAPERINPUT);
	}
	
}
