/*
 * Lets a plugin object hand itself to the activity that routes its results.
 */
package com.alvavia.plugin.qrbarcodeobject.plugininterface;

import com.alvavia.plugin.qrbarcodeobject.QRBarcodeObject;

public interface QRBarcodeInterface {
	public void setQRBarcodeObject(QRBarcodeObject mQRBarcodeObject);
}
