package com.drataro.MobileSDC;

/**************************************************************
 *
 * @file R.java
 * @brief Resource define for this app
 *
 **************************************************************/

public final class R {

    /**************************************************
     * public final class array
     * array resource define
     **************************************************/
    public static final class array {
        public static final int wifi_encryption_types = 0x7f040000;
    }
	
    /**************************************************
     * public final class attr
     **************************************************/
    public static final class attr {
    }

    /**************************************************
     * public final class color
     * color resource define
     **************************************************/
    public static final class color {
        public static final int TAB_background = 0x7f050000;
        public static final int BACKGROUND = 0x7f050001;
        public static final int TRANSPARENT = 0x7f050002;
        public static final int BlACK = 0x7f050003;
        public static final int GRAY = 0x7f050004;
        public static final int BACKGROUND_GRAY = 0x7f050005;
        public static final int TEXT01 = 0x7f050006;
        public static final int unfocused = 0x7f050007;
        public static final int pressed = 0x7f050008;
    }

    /**************************************************
     * public final class dimen
     * dimension resource define
     **************************************************/
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f060000;
        public static final int activity_vertical_margin = 0x7f060001;
    }
    
    /**************************************************
     * public final class drawable
     * image resource define
     **************************************************/
    public static final class drawable {
        
        public static final int ic_launcher = 0x7f020001;
        public static final int arrow_right = 0x7f020000;
        
        public static final int linearlayoutbg = 0x7f020002;
        public static final int linearlayoutshape = 0x7f020003;
        public static final int none = 0x7f020012;
        public static final int tvbar = 0x7f02001b;
        public static final int stroke = 0x7f02001a;
        
        public static final int mf2_base = 0x7f020004;
        public static final int mf2_caution = 0x7f020005;
        public static final int mf2_point_1 = 0x7f020006;
        public static final int mf2_point_2 = 0x7f020007;
        public static final int mf2_point_3 = 0x7f020008;
        public static final int mf2_point_4 = 0x7f020009;
        public static final int mf2_service = 0x7f02000a;
        
        public static final int mf2a_base = 0x7f02000b;
        public static final int mf2a_caution = 0x7f02000c;
        public static final int mf2a_point_1 = 0x7f02000d;
        public static final int mf2a_point_2 = 0x7f02000e;
        public static final int mf2a_point_3 = 0x7f02000f;
        public static final int mf2a_point_4 = 0x7f020010;
        public static final int mf2a_service = 0x7f020011;
        
        public static final int p2_base = 0x7f020013;
        public static final int p2_caution = 0x7f020014;
        public static final int p2_point_1 = 0x7f020015;
        public static final int p2_point_2 = 0x7f020016;
        public static final int p2_point_3 = 0x7f020017;
        public static final int p2_point_4 = 0x7f020018;
        public static final int p2_service = 0x7f020019;
    }

    /**************************************************
     * public final class id
     * view id define
     **************************************************/
    public static final class id {
        public static final int topTextView = 0x7f080000;
        public static final int topBackImageButton = 0x7f080001;
        public static final int topLineTextView = 0x7f080002;
        public static final int versionTextView = 0x7f080003;
        public static final int netRicohButton = 0x7f080004;
        public static final int privacyPolicy = 0x7f080005;
        public static final int qrImageView = 0x7f080006;
        public static final int printQRButton = 0x7f080007;
        public static final int topLeftImageButton = 0x7f080008;
        public static final int topRightImageButton = 0x7f080009;
        public static final int listTitleTextView = 0x7f08000a;
        public static final int listTopLineTextView = 0x7f08000b;
        public static final int listView = 0x7f08000c;
        public static final int listBottomLineTextView = 0x7f08000d;
        public static final int list1TitleTextView = 0x7f08000e;
        public static final int list1TopLineTextView = 0x7f08000f;
        public static final int widthTextView = 0x7f080010;
        public static final int widthEditText = 0x7f080011;
        public static final int lineTextView = 0x7f080012;
        public static final int heightTextView = 0x7f080013;
        public static final int heightEditText = 0x7f080014;
        public static final int bottomLine2TextView = 0x7f080015;
        public static final int listView1 = 0x7f080016;
        public static final int bottomLineTextView = 0x7f080017;
        public static final int addListTextView = 0x7f080018;
        public static final int duplex_enable_switch = 0x7f080019;
        public static final int duplex_select_list = 0x7f08001a;
        public static final int deviceTextView = 0x7f08001b;
        public static final int deviceVersionTextView = 0x7f08001c;
        public static final int appTextView = 0x7f08001d;
        public static final int appVersionTextView = 0x7f08001e;
        public static final int updateFWButton = 0x7f08001f;
        public static final int titleTextView = 0x7f080020;
        public static final int topQRButton = 0x7f080021;
        public static final int topNFCButton = 0x7f080022;
        public static final int scrollView = 0x7f080023;
        public static final int switch_enable_direct = 0x7f080024;
        public static final int text_local_host_name = 0x7f080025;
        public static final int layout_ssid = 0x7f080026;
        public static final int text_direct_ssid = 0x7f080027;
        public static final int layout_encryption = 0x7f080028;
        public static final int spinner_direct_encryption_type = 0x7f080029;
        public static final int layout_password = 0x7f08002a;
        public static final int text_direct_password = 0x7f08002b;
        public static final int button_create_qr_code = 0x7f08002c;
        public static final int button_write_to_tag = 0x7f08002d;
        public static final int progress_layout = 0x7f08002e;
        public static final int viewObj = 0x7f08002f;
        public static final int addNFCTextView = 0x7f080030;
        public static final int line1TextView = 0x7f080031;
        public static final int addQRTextView = 0x7f080032;
        public static final int line2TextView = 0x7f080033;
        public static final int line3TextView = 0x7f080034;
        public static final int loadingView = 0x7f080035;
        public static final int firstLayout = 0x7f080036;
        public static final int surface_view = 0x7f080037;
        public static final int settingImageButton = 0x7f080038;
        public static final int searchImageButton = 0x7f080039;
        public static final int scanTextView = 0x7f08003a;
        public static final int scanImageView = 0x7f08003b;
        public static final int previewButton = 0x7f08003c;
        public static final int scanButtonTextView = 0x7f08003d;
        public static final int scanButton = 0x7f08003e;
        public static final int statusLinearLayout = 0x7f08003f;
        public static final int printerNameTextView = 0x7f080040;
        public static final int statusImageView = 0x7f080041;
        public static final int ipTextView = 0x7f080042;
        public static final int statusTextView = 0x7f080043;
        public static final int tonerStatusTextView = 0x7f080044;
        public static final int kTonerTextView = 0x7f080045;
        public static final int kTonerStatusTextViewB = 0x7f080046;
        public static final int kTonerStatusTextView = 0x7f080047;
        public static final int subStatusTextView = 0x7f080048;
        public static final int eTextView = 0x7f080049;
        public static final int traySettingTextView = 0x7f08004a;
        public static final int lineTextView01 = 0x7f08004b;
        public static final int testPageTextView = 0x7f08004c;
        public static final int lineTextView02 = 0x7f08004d;
        public static final int configPageTextView = 0x7f08004e;
        public static final int lineTextView03 = 0x7f08004f;
        public static final int fwUpdateTextView = 0x7f080050;
        public static final int lineTextView04 = 0x7f080051;
        public static final int createQRTextView = 0x7f080052;
        public static final int lineTextView05 = 0x7f080053;
        public static final int nfcWriteTextView = 0x7f080054;
        public static final int kTonerStatusView = 0x7f080055;
        public static final int tray1TextView = 0x7f080056;
        public static final int tray1SizeTextView = 0x7f080057;
        public static final int tray1PaperSizeTextView = 0x7f080058;
        public static final int tray1PaperSizeImageButton = 0x7f080059;
        public static final int line01TextView = 0x7f08005a;
        public static final int tray1TypeTextView = 0x7f08005b;
        public static final int tray1PaperTypeTextView = 0x7f08005c;
        public static final int tray1PaperTypeImageButton = 0x7f08005d;
        public static final int trayBPTextView = 0x7f08005e;
        public static final int trayBPSizeTextView = 0x7f08005f;
        public static final int trayBPPaperSizeTextView = 0x7f080060;
        public static final int trayBPPaperSizeImageButton = 0x7f080061;
        public static final int line02TextView = 0x7f080062;
        public static final int trayBPTypeTextView = 0x7f080063;
        public static final int trayBPPaperTypeTextView = 0x7f080064;
        public static final int trayBPPaperTypeImageButton = 0x7f080065;
        public static final int listViewItemTitle = 0x7f080066;
        public static final int editText = 0x7f080067;
        public static final int tabWidgetTextView1 = 0x7f080068;
        public static final int tabWidgetImageView = 0x7f080069;
        public static final int tabWidgetTextView = 0x7f08006a;
        public static final int textView4 = 0x7f08006b;
        public static final int editText4 = 0x7f08006c;
        public static final int listViewItemText = 0x7f08006d;
        public static final int tabHost = 0x7f08006e;
        public static final int deviceItemTitleTextView = 0x7f08006f;
        public static final int listViewItemText1 = 0x7f080070;
        public static final int listViewItemText2 = 0x7f080071;
        public static final int imageView = 0x7f080072;
    }
    
    /**************************************************
     * public final class layout
     * xml resource define
     **************************************************/
    public static final class layout {
    
        public static final int activity_about = 0x7f030000;
        public static final int activity_createqr = 0x7f030001;
        public static final int activity_custompaper = 0x7f030002;
        public static final int activity_duplex = 0x7f030003;
        public static final int activity_fwupdate = 0x7f030004;
        public static final int activity_inputqrinfo = 0x7f030005;
        public static final int activity_list = 0x7f030006;
        public static final int activity_printerlist = 0x7f030007;
        public static final int activity_readqr = 0x7f030008;
        public static final int activity_scan = 0x7f030009;
        public static final int activity_status = 0x7f03000a;
        public static final int activity_touchnfc = 0x7f03000b;
        public static final int activity_trayset = 0x7f03000c;
        public static final int activity_writenfc = 0x7f03000d;
        public static final int customlistview = 0x7f03000e;
        public static final int customtabwidget = 0x7f03000f;
        public static final int inputipaddress = 0x7f030010;
        public static final int inputlistitem = 0x7f030011;
        public static final int leftrightlistview = 0x7f030012;
        public static final int listview_leftright = 0x7f030013;
        public static final int main = 0x7f030014;
        public static final int settinglistview = 0x7f030015;
        public static final int simplelistview = 0x7f030016;
        public static final int unitlistitem = 0x7f030017;
    }
    
    /**************************************************
     * public final class string
     * string resource define
     **************************************************/
    public static final class string {
    
        public static final int app_name = 0x7f070000;
        public static final int app_description = 0x7f070001;
    
        public static final int FW_VERSION_P = 0x7f070002;
        public static final int FW_VERSION_MF = 0x7f070003;
        
        public static final int TAB_ITEM_SCAN = 0x7f070004;
        public static final int TAB_ITEM_PRINTER = 0x7f070005;
        public static final int TAB_ITEM_ABOUT = 0x7f070006;
        
        public static final int STATUS_PAGE_TITLE = 0x7f070007;
        public static final int SEARCHING_DEVICE_PAGE_TITLE = 0x7f070008;
        public static final int BUTTON_SETUP_WITH_IP = 0x7f070009;
        public static final int TEXTFIELD_ENTER_IP_PLACEHOLER = 0x7f07000a;
        public static final int BUTTON_CONNECT = 0x7f07000b;
        
        public static final int ALERT_NOT_FIND_PRINTER = 0x7f07000c;
        public static final int BUTTON_ADD_BY_NFC = 0x7f07000d;
        public static final int BUTTON_ADD_BY_QR = 0x7f07000e;
        
        public static final int TEXT_TONER_K = 0x7f070010;
        public static final int LABEL_TONER_STATUS = 0x7f07000f;
        public static final int READ_QR_PAGE_TITLE = 0x7f070011;
        public static final int BUTTON_PREVIEW = 0x7f070013;
        public static final int BUTTON_SCAN = 0x7f070012;
        
        public static final int ALERT_WARNING = 0x7f070014;
        public static final int ALERT_NULL_DEVICE = 0x7f070015;
        public static final int ALERT_SCANNING = 0x7f070016;
        public static final int ALERT_SCANNING_PROGRESS = 0x7f070017;
        public static final int ALERT_SCANNING_PAGE_PROGRESS = 0x7f070018;
        public static final int ALERT_SCAN_ADF_COVER_OPEN = 0x7f070019;
        public static final int ALERT_SCAN_ADF_PAPER_JAM = 0x7f07001a;
        public static final int ALERT_SCAN_ADF_PAPER_EMPTY = 0x7f07001b;
        public static final int ALERT_SCAN_CONNECT_FAILED = 0x7f07001c;
        public static final int ALERT_SCAN_DEVICE_BUSY = 0x7f07001d;
        public static final int ALERT_SCAN_FAILED = 0x7f07001e;
        public static final int ALERT_SCAN_FLETBED_COVER_OPEN = 0x7f07001f;
        public static final int ALERT_SCAN_OPERATION_TIMEOUT = 0x7f070020;
        public static final int ALERT_DONE = 0x7f070021;
        public static final int ALERT_COMPLETED = 0x7f070022;
        public static final int ALERT_SCAN_PHOTO_COMPLETE = 0x7f070023;
        public static final int ALERT_SCAN_PDF_COMPLETE = 0x7f070024;
        
        public static final int ALERT_SCAN_PHOTO_SAVE_ERROR = 0x7f070026;
        public static final int ALERT_SCAN_PDF_CANNOT_OPEN = 0x7f070027;
        
        public static final int ALERT_SCAN_NOT_ENOUGH_SPACE = 0x7f070028;
    
        public static final int ALERT_OK = 0x7f070048;
        public static final int ALERT_CANCEL = 0x7f070049;
        public static final int  ALERT_FW_NEWER = 0x7f07004b;
        public static final int  ALERT_FW_UPDATE_CONFIRM = 0x7f07004a;
        public static final int  ALERT_INPUT_LARGER = 0x7f07004d;
        public static final int  ALERT_INPUT_SMALLER = 0x7f07004c;

        public static final int MESSAGE_FW_UPDATE_DONE = 0x7f07004e;
        public static final int MESSAGE_MACHINE_NOT_READY = 0x7f07004f;
        public static final int MESSAGE_MACHINE_BUSY = 0x7f070050;
        public static final int MESSAGE_WRONG_MODEL = 0x7f070051;
        public static final int MESSAGE_START_UPLOAD_FW = 0x7f070052;
        public static final int MESSAGE_UPLOAD_FW_FAIL = 0x7f070053;

        public static final int CREATE_QR_PAGE_TITLE = 0x7f070063;
        public static final int CREATE_QR_ITEM_USE_HTTPS = 0x7f070064;
        public static final int CREATE_QR_ITEM_HOST_NAME = 0x7f070065;
        public static final int CREATE_QR_ITEM_ENABLE_DIRECT = 0x7f070066;
        public static final int CREATE_QR_ITEM_SSID = 0x7f070067;
        public static final int CREATE_QR_ITEM_ENCRYPTION_TYPE = 0x7f070068;
        public static final int CREATE_QR_ITEM_PASSWORD = 0x7f07006c;
        public static final int CREATE_QR_ITEM_HTTP_PORT = 0x7f07006d;
        public static final int CREATE_QR_ITEM_HTTPS_PORT = 0x7f07006e;
    
        public static final int ENCRYPTION_TYPE_ITEM_NONE = 0x7f070069;
        public static final int ENCRYPTION_TYPE_ITEM_WEP = 0x7f07006a;
        public static final int ENCRYPTION_TYPE_ITEM_WAP = 0x7f07006b;

        
        public static final int BUTTON_CREATE_QR = 0x7f07006f;
        public static final int BUTTON_PRINT_QR = 0x7f070070;
    
        public static final int MESSAGE_SEND_QR_FAIL = 0x7f070071;
        public static final int ALERT_SEND_PRINT_COMMAND_SUCCESS = 0x7f070046;   
        public static final int ALERT_SEND_PRINT_COMMAND_FAIL = 0x7f070047;
    
        public static final int SETTING_PAGE_TITLE = 0x7f070045;
        public static final int SCAN_ALBUM_NAME = 0x7f070025;
        
        public static final int SCAN_SETTING_TITLE = 0x7f070029;
        public static final int SCAN_SETTING_ORIGINAL = 0x7f07002a;
        public static final int SCAN_SETTING_MODE = 0x7f07002b;
        public static final int SCAN_SETTING_RESOLUTION = 0x7f07002c;
        public static final int SCAN_SETTING_SIZE = 0x7f07002d;
        public static final int SCAN_SETTING_DUPLEX = 0x7f07002e;
        public static final int SCAN_SETTING_FORMAT = 0x7f07002f;
        
        public static final int SCAN_SETTING_ORIGINAL_FLATBED = 0x7f070030;
        public static final int SCAN_SETTING_ORIGINAL_ADF = 0x7f070031;
        public static final int SCAN_SETTING_ORIGINAL_ARDF = 0x7f070032;
        public static final int SCAN_SETTING_ORIGINAL_DADF = 0x7f070033;
        
        public static final int SCAN_SETTING_MODE_COLOR = 0x7f070034;
        public static final int SCAN_SETTING_MODE_GRAY = 0x7f070035;
        
        public static final int SCAN_SETTING_RESOLUTION_200 = 0x7f070036;
        public static final int SCAN_SETTING_RESOLUTION_300 = 0x7f070037;
        public static final int SCAN_SETTING_RESOLUTION_600 = 0x7f070038;
        
        public static final int SCAN_SETTING_SIZE_A4 = 0x7f070039;
        public static final int SCAN_SETTING_SIZE_LETTER = 0x7f07003a;
        public static final int SCAN_SETTING_SIZE_A5 = 0x7f07003b;
        public static final int SCAN_SETTING_SIZE_A6 = 0x7f07003c;
        public static final int SCAN_SETTING_SIZE_LEGAL = 0x7f07003d;
        
        public static final int SCAN_SETTING_DUPLEX_P_T2T = 0x7f07003e;
        public static final int SCAN_SETTING_DUPLEX_P_T2B = 0x7f07003f;
        public static final int SCAN_SETTING_DUPLEX_L_T2T = 0x7f070040;
        public static final int SCAN_SETTING_DUPLEX_L_T2B = 0x7f070041;
        
        public static final int SCAN_SETTING_FORMAT_JPEG = 0x7f070042;
        public static final int SCAN_SETTING_FORMAT_PDF = 0x7f070043;
        public static final int SCAN_SETTING_FORMAT_TIFF = 0x7f070044;
    
        public static final int BUTTON_WRITE_QR_TAG = 0x7f070082;
        public static final int WRITE_NFC_TITLE = 0x7f070081;
        public static final int CANNOT_START_CREATE = 0x7f070083;
        public static final int TOUCH_TO_THE_MACHINE = 0x7f070084;
        public static final int ERROR_NFC_CANNOT_USE = 0x7f070085;
        public static final int ERROR_NFC_DISABLED = 0x7f070086;
        
        public static final int MESSAGE_CREATE_NFC_UNKNOWN_ERROR = 0x7f07007c;
        public static final int MESSAGE_CREATE_QR_DEVICE_NOT_FOUNT = 0x7f070072;
        public static final int MESSAGE_CREATE_QR_UNKNOWN_ERROR = 0x7f070073;
        public static final int MESSAGE_CREATE_QR_INVALID_SPECIFIED_VALUE = 0x7f070074;
        public static final int MESSAGE_READ_QR_UNKNOWN_CODE = 0x7f070075;
        public static final int MESSAGE_READ_QR_INVALID_FORMAT = 0x7f070076;
        public static final int MESSAGE_READ_QR_FUTURE_VERSION = 0x7f070077;
        public static final int MESSAGE_READ_QR_UNSUPPORTED_DEVICE = 0x7f070078;
        public static final int MESSAGE_READ_QR_INVALID_DEVICE_SETTING = 0x7f070079;
        public static final int MESSAGE_READ_QR_CANCELLED = 0x7f07007a;
        public static final int MESSAGE_READ_QR_DEVICE_NOT_FOUND = 0x7f07007b;
        
        public static final int BUTTON_BY_QR = 0x7f07007f;
        public static final int BUTTON_BY_NFC = 0x7f070080;
        public static final int MESSAGE_WRITE_NFC_UNKNOWN_CODE = 0x7f07007e;
        public static final int MESSAGE_READ_NFC_UNKNOWN_CODE = 0x7f07007d;
        
        public static final int WRITE_COMPLETED = 0x7f070087;
        public static final int LABEL_ABOUT_APP_NAME = 0x7f070088;
        public static final int MESSAGE_APP_EXIT = 0x7f07008b;
        public static final int BUTTON_NET_RICOH = 0x7f070089;
        public static final int PRIVACY_POLICY_URL = 0x7f07008a;
    
        public static final int PRINTER_SETTING_SECTION_TRAY = 0x7f070054;
        public static final int PRINTER_SETTING_ITEM_PRINT_TEST_PAGE = 0x7f070055;
        public static final int PRINTER_SETTING_ITEM_PRINT_CONFIG_PAGE = 0x7f070056;
    
        public static final int PRINTER_SETTING_SECTION_UPDATE_FW = 0x7f070057;
        public static final int PRINTER_SETTING_ITEM_TRAY1 = 0x7f07005c;
        
        public static final int FW_UPDATE_PAGE_TITLTE = 0x7f070058;
        public static final int LABEL_APP_FW_VERSION = 0x7f07005a;
        public static final int LABEL_DEVICE_FW_VERSION = 0x7f070059;
        public static final int BUTTON_UPDATE_FW = 0x7f07005b;
    
        public static final int PRINTER_SETTING_ITEM_PAPER_SIZE = 0x7f07005d;
        public static final int PRINTER_SETTING_ITEM_PAPER_TYPE = 0x7f07005e;
        public static final int TEXT_UNKNOWN = 0x7f070060;
        public static final int PRINTER_SETTING_ITEM_BYPASS_TRAY = 0x7f07005f;
        public static final int PRINTER_SETTING_ITEM_WRITE_NFC = 0x7f070061;
        
        public static final int MESSAGE_TO_STATUS_FROM_FW_UPDATE = 0x7f070062;
    
        public static final int PRINTER_SETTING_ITEM_A4 = 0x7f07008c;
        public static final int PRINTER_SETTING_ITEM_B5 = 0x7f07008d;
        public static final int PRINTER_SETTING_ITEM_A5L = 0x7f07008e;
        public static final int PRINTER_SETTING_ITEM_A5 = 0x7f07008f;
        public static final int PRINTER_SETTING_ITEM_B6 = 0x7f070090;
        public static final int PRINTER_SETTING_ITEM_A6 = 0x7f070091;
        public static final int PRINTER_SETTING_ITEM_POSTCARD = 0x7f070092;
        public static final int PRINTER_SETTING_ITEM_DOUBLE_POSTCARD = 0x7f070093;
        public static final int PRINTER_SETTING_ITEM_DOUBLE_POSTCARD_L = 0x7f070094;
        public static final int PRINTER_SETTING_ITEM_JPN_ENV3 = 0x7f070095;
        public static final int PRINTER_SETTING_ITEM_JPN_ENV4 = 0x7f070096;
        public static final int PRINTER_SETTING_ITEM_YOH3 = 0x7f070097;
        public static final int PRINTER_SETTING_ITEM_YOH4 = 0x7f070098;
        public static final int PRINTER_SETTING_ITEM_LEGAL = 0x7f070099;
        public static final int PRINTER_SETTING_ITEM_LETTER = 0x7f07009a;
        public static final int PRINTER_SETTING_ITEM_FOOLSCAP = 0x7f07009b;
        public static final int PRINTER_SETTING_ITEM_MEXICAN_OFICIO = 0x7f07009c;
        public static final int PRINTER_SETTING_ITEM_COM10 = 0x7f07009d;
        public static final int PRINTER_SETTING_ITEM_MONARCH = 0x7f07009e;
        public static final int PRINTER_SETTING_ITEM_C5_ENV = 0x7f07009f;
    
        public static final int PRINTER_SETTING_ITEM_C6_ENV = 0x7f0700a1;
        public static final int PRINTER_SETTING_ITEM_DL_ENV = 0x7f0700a0;
        public static final int PRINTER_SETTING_ITEM_16K = 0x7f0700a2;
        public static final int PRINTER_SETTING_ITEM_INDIA_LEGAL = 0x7f0700a3;
        public static final int PRINTER_SETTING_ITEM_HALF_LETTERS = 0x7f0700a4;
    
        public static final int PRINTER_SETTING_ITEM_AU_FOOLSCAP = 0x7f0700a5;
        public static final int PRINTER_SETTING_ITEM_CUSTOM = 0x7f0700a6;
        public static final int PRINTER_SETTING_SECTION_CUSTOM_UNIT = 0x7f0700a7;
        public static final int PRINTER_SETTING_ITEM_CUSTOM_MM = 0x7f0700a8;
        public static final int PRINTER_SETTING_ITEM_CUSTOM_INCH = 0x7f0700a9;
        public static final int PRINTER_SETTING_SECTION_CUSTOM_SIZE = 0x7f0700aa;
        public static final int PRINTER_SETTING_ITEM_CUSTOM_WIDTH = 0x7f0700ab;
    
        public static final int PRINTER_SETTING_ITEM_CUSTOM_HEIGHT = 0x7f0700ac;
        public static final int PRINTER_SETTING_ITEM_PLAIN = 0x7f0700ad;
        public static final int PRINTER_SETTING_ITEM_THIN = 0x7f0700ae;
        public static final int PRINTER_SETTING_ITEM_THICK1 = 0x7f0700af;
        public static final int PRINTER_SETTING_ITEM_THICK2 = 0x7f0700b0;
        public static final int PRINTER_SETTING_ITEM_RECYCLED = 0x7f0700b1;
        public static final int PRINTER_SETTING_ITEM_COLORED = 0x7f0700b2;
        public static final int PRINTER_SETTING_ITEM_PREPRINTED = 0x7f0700b3;
        public static final int PRINTER_SETTING_ITEM_PREPUNCHED = 0x7f0700b4;
        public static final int PRINTER_SETTING_ITEM_LETTERHEAD = 0x7f0700b5;
        public static final int PRINTER_SETTING_ITEM_BOND = 0x7f0700b6;
        public static final int PRINTER_SETTING_ITEM_CARDSTOCK = 0x7f0700b7;
        public static final int PRINTER_SETTING_ITEM_ENVELOP = 0x7f0700b9;
        public static final int PRINTER_SETTING_ITEM_LABEL = 0x7f0700b8;
    
        public static final int IDS_STSREADY = 0x7f0700ba;
        public static final int IDS_STSWARMUP = 0x7f0700bb;
        public static final int IDS_STSPRINTING = 0x7f0700bc;
        public static final int IDS_STSPOWERSAVE = 0x7f0700bd;
        public static final int IDS_STSPOWEROFF = 0x7f0700be;
        
        public static final int IDS_STSCOOLDOWN = 0x7f0700bf;
        public static final int IDS_STSPROCESSING = 0x7f0700c0;
    
        public static final int IDS_STSNOTREADY = 0x7f0700c2;
        public static final int IDS_STSWAITING = 0x7f0700c1;
        public static final int IDS_STSCFWDOWNING = 0x7f0700c6;
        public static final int IDS_STSCFWUPDATING = 0x7f0700c7;
        public static final int IDS_STSCFWDOWNEND = 0x7f0700c8;
        public static final int IDS_STSLOWPOWERST = 0x7f0700c9;
        public static final int IDS_STSSIZEERRT1 = 0x7f0700ca;
        public static final int IDS_STSSIZEERRT2 = 0x7f0700cb;
        public static final int IDS_STSSIZEERRMT = 0x7f0700cc;
        public static final int IDS_STSTYPEDUPLEX = 0x7f0700ce;
    
        public static final int IDS_STSRESTART = 0x7f0700c5;
        public static final int IDS_STSRESETDEFAULT = 0x7f0700c4;
        public static final int IDS_STSRESETJOB = 0x7f0700c3;
    
        public static final int IDS_STSMEMOVERFLOW = 0x7f0700d1;
        public static final int IDS_STSENGSIZEERROR = 0x7f0700cd;
        public static final int IDS_STSTRAYNOTINS = 0x7f0700cf;
        public static final int IDS_STSRESETFORMPT = 0x7f0700d0;
        public static final int IDS_STSCOVEROPEN = 0x7f0700d2;
        
        public static final int IDS_STSUPJAM = 0x7f0700d3;
        public static final int IDS_STSTRAYJAM = 0x7f0700d4;
        public static final int IDS_STSINNERJAM = 0x7f0700d6;
        
        public static final int IDS_STSLOWERJAM = 0x7f0700d5;
        public static final int IDS_STSOUTERJAM = 0x7f0700d7;
        public static final int IDS_STSDUPJAM = 0x7f0700d8;
        public static final int IDS_STSMPPEMPTY = 0x7f0700da;
        public static final int IDS_STST2PEMPTY = 0x7f0700d9;
     
        public static final int IDS_STSTYPEILLT1 = 0x7f0700df;
        public static final int IDS_STSTYPEILLT2 = 0x7f0700e0;
        public static final int IDS_STSTYPEILLMP = 0x7f0700de;
        public static final int IDS_STSSIZEILLT1 = 0x7f0700dc;
        public static final int IDS_STSSIZEILLT2 = 0x7f0700dd;
        
        public static final int IDS_STSSIZEILLMP = 0x7f0700db;
        public static final int IDS_STST1OPEN = 0x7f0700e5;
        public static final int IDS_STST1EMPTY = 0x7f0700e6;
        public static final int IDS_STSUSBNETERR = 0x7f0700e7;
        public static final int IDS_STSCYCLEPOWER = 0x7f0700e8;
    
        public static final int IDS_STSENGCOMERR = 0x7f0700e9;
        public static final int IDS_STSFUTHERMISTOR = 0x7f0700ea;
        public static final int IDS_STSFURELOAD = 0x7f0700eb;
        public static final int IDS_STSFUFULLHEATER = 0x7f0700ec;
        public static final int IDS_STSFU3TIMESJAM = 0x7f0700ed;
        
        public static final int IDS_STSHIGHTEMPRSOFT = 0x7f0700ee;
        public static final int IDS_STSHIGHTEMPRHARD = 0x7f0700ef;
        public static final int IDS_STSPOLYONTIMEOUT = 0x7f0700f0;
        public static final int IDS_STSPOLYOFFTIMEOUT = 0x7f0700f1;
        public static final int IDS_STSPOLYLOCKSIGNAL = 0x7f0700f2;
            
        public static final int IDS_STSBEAMSYNERROR = 0x7f0700f3;
        public static final int IDS_STSBIASLEAK = 0x7f0700f4;
        public static final int IDS_STSZEROCROSS = 0x7f0700f6;
        public static final int IDS_STSMAINMOTOR = 0x7f0700f5;
        public static final int IDS_STSEXHAUSTFAN = 0x7f0700f7;
            
        public static final int IDS_STSPRREQSIGNAL = 0x7f0700f8;
        public static final int IDS_STSSIZEDUPLEX = 0x7f0700fc;
        public static final int IDS_STSTYPEERRT1 = 0x7f0700f9;
        public static final int IDS_STSTYPEERRT2 = 0x7f0700fa;
        public static final int IDS_STSTYPEERRMT = 0x7f0700fb;
            
        public static final int IDS_STSSC268 = 0x7f0700fd;
        public static final int IDS_STSSC669 = 0x7f0700fe;
        public static final int IDS_STSSC560 = 0x7f0700ff;
            
        public static final int IDS_STSMISINSKTC = 0x7f0700e1;
        public static final int IDS_STSEFWDOWNERR = 0x7f0700e3;
        public static final int IDS_STSCFWDOWNERR = 0x7f0700e2;
        public static final int IDS_STSLIFEENDTC = 0x7f0700e4;
    }
}
