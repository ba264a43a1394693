package com.alvavia.plugin.qrbarcodeobject;

import com.journeyapps.barcodescanner.CaptureActivity;

public class QRBarcodeCustomActivity extends CaptureActivity {

    /**
     * Capture activity used by the scanner, kept as its own class so it can be customized.
     */
}
