package com.alvavia.plugin.plugincommonlib.info;

/**
 * 6.0 이상에서 부여해야 하는 퍼미션에 대한 관리
 */
public interface PermissionRequest {
    /**
     * Each value equals its counterpart in RequestCodeInfo.permission_request, so callers still
     * using the old names receive the same numbers.
     */
    int EXTCOM_SELECT_RINGTONE = 4011;
    int EXTCOM_PHONE_NUMBER = 4012;
    int EXTCOM_DIVICE_INFO = 4013;
    int EXTCOM_FILE_DOWNLOAD = 4014;

    int EXTCOM_ROOTING_CHECK = 4010;

    /**
     * Sits at 5013 like the old GET_ACCOUNTS constants.
     */
    int GOOGLE_CALENDAR_GET_ACCOUNTS = 5013;

    int SCREEN_CAPTURE_EXTERNAL_STORAGE = 4020;

    // Gallery Implementation
    int GALLERY_EXTERNAL_STORAGE = 4030;

    // Zxing Implementation
    int ZXING_CAMERA = 4040;

    // Camera Implementation
    int CAMERA_EXTERNAL_STORAGE = 4050;

    // Raonsecure ONEPASS Implementation
    int RAONSECURE_ONEPASS = 4061;

    // Raonsecure KW Implementation
    int RAONSECURE_KW = 4060;


    int BEACON_PERMISSION_REQUEST = 4070;

    int ZEBRABARCODE_PERMISSION_REQUEST = 4080;
}
