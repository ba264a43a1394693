package com.alvavia.plugin.plugincommonlib.info;

/**
 * requestCode
 * startActivityForResult 메소드에서 쓰이며 해당하는 값을 onActivityResult에서 받게된다.
 * Activity를 실행하는 각 플러그인마다 구분값을 나눠질 필요가 있다.
 */
public interface ActivityRequest {
    // Android Ringtone
    int EXTCOM_RINGTONE_PICKER = 5000;

    // Google Calendar
    int GOOGLE_CALENDAR_ACCOUNT_PICKER = 5010;
    /**
     * Codes step by one inside a plugin's block of ten, so another code for an existing plugin
     * takes the next free number in that block.
     */
    int GOOGLE_CALENDAR_AUTHORIZATION = 5011;
    int GOOGLE_CALENDAR_GOOGLE_PLAY_SERVICES = 5012;

    // TERUTEN TMAS Implementation
    int TERUTEN_TMAS_SCREEN_WATERMARK = 5110;
    int TERUTEN_TMAS_VIEWER_PROTECT = 5111;

    // SnsLogin Implementation
    int SNSLOGIN_ACTIVITY = 5210;

    // NFC Implementation
    int NFC_ACTIVITY = 5220;

    // Gallery Implementation
    int GALLERY_IMAGE_LIST = 5230;
    int GALLERY_IMAGE_VIEWER = 5231;

    // Camera Implementation
    int CAMERA_ACTIVITY = 5240;

    // OZREPORT Implementation
    int OZREPORT_VIEWER = 5250;

    // Raonsecure ONEPASS Implementation
    int RAONSECURE_MTRANSKEY = 5260;
    int RAONSECURE_MTRANSKEY_PATTERN = 5261;
    int RAONSECURE_MTRANSKEY_NEWPWD = 5262;

    // Raonsecure MVACCINE Implementation
    int RAONSECURE_MVACCINE = 5263;

    // WebPay Implementation
    int WEBPAY_WEBPAY = 5270;

    // Webview Implementation
    int WEBVIEW_SHOWFILECHOOSER = 5280;

    // Beacon Implementation
    int BEACON_ACTIVITY_REQUEST = 5290;

    /**
     * Every value here must differ from all others, because onActivityResult tells the launching
     * plugin apart only by this number.
     */
    int ZEBRABARCODE_ACTIVITY_REQUEST = 5300;
}
