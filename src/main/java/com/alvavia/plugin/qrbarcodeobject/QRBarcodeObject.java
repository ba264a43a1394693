/*
 * Gives the plugin host QR work through execute with method callMethod. Serviceid create encodes
 * text into a QR bitmap and answers at once with Base64. Serviceid scan checks the camera
 * permission and launches the scanner. A scan finishes later, when the activity routes
 * onRequestPermissionsResult or onActivityResult back here; this routing works because execute
 * registers this object with the activity. Every outcome goes out through send, tagged with
 * mServiceId, which must still hold scan when the delayed result arrives.
 */
package com.alvavia.plugin.qrbarcodeobject;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.talrifen.TalrifenActivity;
import com.talrifen.plugin.TalrifenPlugin;
import com.alvavia.plugin.plugincommonlib.info.PermissionRequest;
import com.alvavia.plugin.plugincommonlib.util.ImageUtil;
import com.alvavia.plugin.plugincommonlib.util.PermissionUtil;
import com.alvavia.plugin.qrbarcodeobject.plugininterface.QRBarcodeInterface;
import com.alvavia.plugin.qrbarocdeobejct.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QRBarcodeObject extends TalrifenPlugin {
	private final String LOG_TAG = getClass().getSimpleName();
	private static final String METHOD_CALLMETHOD = "callMethod";
	private static final String CALL_BACK = "_oncallback";
	private static final String SVCID = "svcid";
	private static final String RETVAL = "returnvalue";
	private static final String REASON = "reason";
	public static final int CODE_SUCCES = 0;
	public static final int CODE_ERROR = -1;
	public static final int CODE_PERMISSION_ERROR = -9;
	private static final int REQUEST_CAMERA_PERMISSION = PermissionRequest.ZXING_CAMERA;

	/**
	 * Service id of the call in progress. execute sets it, and send reads it and then nulls it.
	 */
	private String mServiceId = "";
	/**
	 * Optional param object of the last call. scan reads cameraId and beep from it, even when the
	 * permission callback arrives later.
	 */
	private JSONObject mParamData = null;
	private Activity mActivity = null;
	private QRBarcodeInterface mQRBarcodeInterface = null;

	public QRBarcodeObject(String objectId) {
		super(objectId);

		mActivity = TalrifenActivity.getInstance();
		mQRBarcodeInterface = (QRBarcodeInterface) TalrifenActivity.getInstance();
	}

	/**
	 * Wraps reason and retval with the current svcid and fires the _oncallback event. mServiceId
	 * is nulled even when building or sending fails, and false is returned.
	 */
	public boolean send(int reason, Object retval) {
		JSONObject obj = new JSONObject();
		try {
			obj.put(SVCID, mServiceId);
			obj.put(REASON, reason);
			obj.put(RETVAL, retval);
			callback(CALL_BACK, obj);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mServiceId = null;
		}

		return false;
	}

	@Override
	public void execute(String method, JSONObject jsonObject) {
		mServiceId = "";
		// Registering on every call keeps the activity pointing at the object that made the latest
		// request, so permission and scan results come back here.
		mQRBarcodeInterface.setQRBarcodeObject(this);

		if (method.equals(METHOD_CALLMETHOD)) {
			try {

				JSONObject params = jsonObject.getJSONObject("params");
				mServiceId = params.getString("serviceid");
				mParamData = null;
				// param is optional for scan. For create it is read again below with
				// getJSONObject, which throws when it is missing and so ends in CODE_ERROR.
				if(params.isNull("param") == false){
					mParamData = params.getJSONObject("param");
				}

				if (mServiceId.equals("scan")) {	// scan QR or bar code

					//Permission 목록
					ArrayList<String> neededPermissions = new ArrayList<>();

					neededPermissions.add(Manifest.permission.CAMERA);

					List<String> permissions = PermissionUtil.hasPermissions(mActivity, neededPermissions);

					// Missing camera permission defers the scan. It resumes in
					// onRequestPermissionsResult, and no callback is sent until then.
					if(!permissions.isEmpty()) {
						ActivityCompat.requestPermissions(mActivity, permissions.toArray(new String[permissions.size()]), REQUEST_CAMERA_PERMISSION);
					} else {
						scan();
					}
				} else if (mServiceId.equals("create")) { // create QR bar code
					mParamData = params.getJSONObject("param");
					String text = mParamData.getString("text");
					// Width and height fall back to 200 pixels when absent or JSON null, so a
					// param holding only text gives a 200x200 image.
					int iWidth = mParamData.isNull("width") == false ? mParamData.getInt("width") : 200;
					int iHeight = mParamData.isNull("height") == false ?mParamData.getInt("height") : 200;

					Bitmap bitmap = create(text, iWidth, iHeight);
					String strBase64 = ImageUtil.getInstance().bitmapToBase64(bitmap);

					//* return param
					JSONObject returnparam = new JSONObject();
					returnparam.put("QR_IMAGE", strBase64);
					send(CODE_SUCCES, returnparam); // success
				}

			} catch (Exception e) {
				// Any JSON or encoding exception is reported as CODE_ERROR with the message
				// prefixed by callMethod:.
				send(CODE_ERROR, "callMethod:" + e.getMessage()); // fail
			}
		}
	}

	@Override
	public void init(JSONObject jsonObject) {
	}

	@Override
	public void release(JSONObject jsonObject) {
	}

	/**
	 * Encodes text as a QR_CODE BitMatrix of the requested size with ZXing and renders it to a
	 * Bitmap. Encoding errors propagate to the caller.
	 */
	public Bitmap create(String text, int iWidth, int iHeight) throws Exception {
		MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
		BitMatrix bitMatrix = multiFormatWriter.encode(text, BarcodeFormat.QR_CODE, iWidth, iHeight);
		BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
		return barcodeEncoder.createBitmap(bitMatrix);
	}

	public void scan() throws JSONException {
		boolean bBeep = false;
		int iCameraId = 0;

		if(mParamData != null) {

			if (mParamData.isNull("cameraId") == false)
				iCameraId = mParamData.getInt("cameraId");

			if (mParamData.isNull("beep") == false)
				bBeep = mParamData.getBoolean("beep");
		}

		scan(iCameraId, bBeep);
	}

	/**
	 * Starts the capture activity through IntentIntegrator, with QRBarcodeCustomActivity as the
	 * screen and rotation unlocked. The result returns through onActivityResult with
	 * IntentIntegrator.REQUEST_CODE.
	 */
	public void scan(int cameraId, boolean beep) {
		IntentIntegrator integrator = new IntentIntegrator(mActivity);
		integrator.setCameraId(cameraId);
		integrator.setBeepEnabled(beep);
		integrator.setCaptureActivity(QRBarcodeCustomActivity.class);		// 커스텀 하려면
		integrator.setOrientationLocked(false);
		integrator.initiateScan();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			// An empty grantResults counts as denied. Otherwise any single PERMISSION_DENIED entry
			// fails the whole request with PermissionUtil.PERMISSION_ERROR and the localized
			// denied message.
			boolean bCheckList = grantResults.length > 0;
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					Log.d(LOG_TAG, "permissions[" + i + "] = " + permissions[i] + " : PERMISSION_DENIED");
					bCheckList = false;
				}
			}

			if(bCheckList == true) {
				try {
					scan();
				} catch (Exception e) {
					send(CODE_ERROR, "callMethod:" + e.getMessage());
				}
			}else {
				String strMessage = mActivity.getString(R.string.qrbarcode_object_permission_denied);
				send(PermissionUtil.PERMISSION_ERROR, strMessage);
			}

		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			// A null parse result sends nothing, leaving the call unanswered.
			if (result == null)
				return;
			// Null contents means the scanner closed without a code, reported as CODE_ERROR with
			// the user-cancelled string. Otherwise the format name and contents are returned as
			// SCAN_FORMAT and SCAN_CONTENTS.
			if (result.getContents() == null) {
				String strMessage = mActivity.getString(R.string.qrbarcode_object_user_canceled);
				send(CODE_ERROR, strMessage);
			} else {
				try {

					JSONObject returnparam = new JSONObject();
					returnparam.put("SCAN_FORMAT", result.getFormatName());
					returnparam.put("SCAN_CONTENTS", result.getContents());
					send(CODE_SUCCES, returnparam); // success
				} catch (JSONException e) {
					send(CODE_ERROR, "callMethod:" + e.getMessage());
				}
			}
		}
	}

	public static boolean isActivityResult(int requestCode) {
		if (requestCode == IntentIntegrator.REQUEST_CODE)
			return true;

		return false;
	}

	public static boolean isRequestPermissionsResult(int requestCode) {
		if (requestCode == REQUEST_CAMERA_PERMISSION)
			return true;

		return false;
	}
}
