/*
 * Holds the integer request codes that the plugins pass when asking for runtime permissions and
 * when starting activities for a result, so that the callback can tell which plugin's request came
 * back. Each value is a compile-time constant, so it is inlined into calling code. Permission
 * codes sit mostly in the 4000s, and activity codes in the 5000s and above. Most of these numbers
 * appear again, under shorter names, in ActivityRequest and PermissionRequest, for example the
 * ringtone picker at 5000 and the gallery storage permission at 4030.
 */
package com.alvavia.plugin.plugincommonlib.info;

/**
 * requestCode
 * startActivityForResult 메소드에서 쓰이며 해당하는 값을 onActivityResult에서 받게된다.
 * Activity를 실행하는 각 플러그인마다 구분값을 나눠질 필요가 있다.
 */
@Deprecated
public final class RequestCodeInfo {
    /**
     * Creating an instance always throws, so the class is only usable through its static
     * constants.
     */
    public RequestCodeInfo() {
        throw new RuntimeException("Stub!");
    }

    /**
     * Activity permission 부여 관련
     * 4000 : CONTAINER PERMISSION
     */
    public static final class permission_request {
        @Deprecated
        public static final int REQUEST_PERMISSION_READ_PHONE_STATE = 4000;
        /**
         * An alias whose value is the deprecated constant's value, 4000, so a result carrying
         * either name matches the same code.
         */
        public static final int REQUEST_PERMISSION_PHONE_STATE = REQUEST_PERMISSION_READ_PHONE_STATE;

        @Deprecated
        public static final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 4001;
        /**
         * Shares the value 4001 with the deprecated storage constant above it.
         */
        public static final int REQUEST_PERMISSION_EXTERNAL_STORAGE = REQUEST_PERMISSION_READ_EXTERNAL_STORAGE;

        public static final int REQUEST_PERMISSION_CAMERA = 4002;

        /**
         * The Google Calendar accounts constant below carries the same value, 5013, so a callback
         * cannot tell these two apart by code alone.
         */
        @Deprecated
        public static final int REQUEST_PERMISSION_GET_ACCOUNTS = 5013;

        // Android Ringtone
        public static final int EXTCOM_REQUEST_PERMISSION_SELECT_RINGTONE = 4011;

        // Phone number
        public static final int EXTCOM_REQUEST_PERMISSION_PHONE_NUMBER = 4012;

        public static final int EXTCOM_REQUEST_PERMISSION_DIVICE_INFO = 4013;
        public static final int EXTCOM_REQUEST_PERMISSION_FILE_DOWNLOAD = 4014;



        /**
         * Sits just below the other EXTCOM permission codes, 4011 to 4014, and does not collide
         * with them.
         */
        public static final int EXTCOM_REQUEST_PERMISSION_ROOTING_CHECK = 4010;

        // Google Calendar
        public static final int GOOGLE_CALENDAR_REQUEST_PERMISSION_GET_ACCOUNTS = 5013;

        @Deprecated
        public static final int SCREEN_CAPTURE_PERMISSION_READ_EXTERNAL_STORAGE = 4020;
        /**
         * Shares 4020 with the deprecated screen-capture constant, the same aliasing pattern as
         * the phone-state and storage codes.
         */
        public static final int SCREEN_CAPTURE_REQUEST_PERMISSION_EXTERNAL_STORAGE = SCREEN_CAPTURE_PERMISSION_READ_EXTERNAL_STORAGE;

        // Gallery Implementation
        public static final int GALLERY_REQUEST_PERMISSION_EXTERNAL_STORAGE = 4030;

        // Zxing Implementation
        public static final int ZXING_REQUEST_PERMISSION_CAMERA = 4040;

        // Camera Implementation
        public static final int CAMERA_REQUEST_PERMISSION_EXTERNAL_STORAGE = 4050;

        // Raonsecure ONEPASS Implementation
        public static final int RAONSECURE_REQUEST_PERMISSIONS_ONEPASS = 4061;

        // Raonsecure KW Implementation
        public static final int RAONSECURE_REQUEST_PERMISSIONS_KW = 4060;
    }

    /**
     * Activity 실행 요청 코드
     */
    public static final class activity_request {
        // Android Ringtone
        public static final int EXTCOM_REQUEST_RINGTONE_PICKER = 5000;

        // Google Calendar
        public static final int REQUEST_ACCOUNT_PICKER = 5010;
        /**
         * The three Google Calendar codes are consecutive, 5010 to 5012.
         */
        public static final int REQUEST_AUTHORIZATION = 5011;
        public static final int REQUEST_GOOGLE_PLAY_SERVICES = 5012;

        // TERUTEN TMAS Implementation
        public static final int REQUEST_SCREEN_WATERMARK = 5110;
        public static final int REQUEST_VIEWER_PROTECT = 5111;

        // SnsLogin Implementation
        public static final int REQUEST_SNSLOGIN = 5210;

        // NFC Implementation
        public static final int REQUEST_NFC = 5220;

        // Gallery Implementation
        public static final int REQUEST_GALLERY = 5230;
        public static final int REQUEST_IMAGE_VIEWER = 5231;

        // Camera Implementation
        public static final int REQUEST_CAMERA = 5240;

        // OZREPORT Implementation
        public static final int REQUEST_OZREPORT_VIEWER = 5250;

        // Raonsecure ONEPASS Implementation
        public static final int REQUEST_MTRANSKEY = 5260;
        /**
         * The mTransKey codes run from 5260 to 5262, and the MVACCINE code takes the next number,
         * 5263.
         */
        public static final int REQUEST_MTRANSKEY_PATTERN = 5261;
        public static final int REQUEST_MTRANSKEY_NEWPWD = 5262;

        // Raonsecure MVACCINE Implementation
        public static final int REQUEST_MVACCINE = 5263;

        // WebPay Implementation
        public static final int REQUEST_WEBPAY = 5270;
    }
}
