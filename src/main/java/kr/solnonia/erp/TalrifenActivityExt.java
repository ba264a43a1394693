/*
 * Main activity of the app. It extends the framework activity to register the UserNotify event
 * handler and to ask for the notification permission on Android 13 and later. It also forwards
 * scanner and camera-permission results to the QRBarcodeObject that last registered itself through
 * setQRBarcodeObject.
 */
package kr.solnonia.erp;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.talrifen.TalrifenActivity;
import com.alvavia.plugin.qrbarcodeobject.QRBarcodeObject;
import com.alvavia.plugin.qrbarcodeobject.plugininterface.QRBarcodeInterface;

import java.util.List;

public class TalrifenActivityExt extends TalrifenActivity implements QRBarcodeInterface
{
	private final String LOG_TAG = this.getClass().getSimpleName();
	/**
	 * Null until a QRBarcodeObject's execute call registers it; results that arrive before then
	 * are dropped.
	 */
	private QRBarcodeObject mQRBarcodeObject = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.e(LOG_TAG, "onCreate");
 		super.onCreate(savedInstanceState);
		// UserNotify registers itself with the current TalrifenActivity instance in its
		// constructor, so the new object is not kept here.
		new UserNotify();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			check();
		}
	}
	public void check(){
		PermissionListener permissionListener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				Log.e(LOG_TAG, ">> PermissionListener onPermissionGranted");
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
				Log.e(LOG_TAG, ">> PermissionListener onPermissionDenied");
			}

		};

		// The listener only logs the outcome, and the app goes on the same way whether
		// POST_NOTIFICATIONS is granted or denied.
		TedPermission.create()
				.setPermissionListener(permissionListener)
				.setRationaleMessage("알림을 받기 위해서는 알림 권한이 필요해요")
				.setDeniedMessage("[설정] > [권한] 에서 권한을 허용할 수 있어요.")
				.setPermissions(Manifest.permission.POST_NOTIFICATIONS)
				.check();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// super runs first, and only IntentIntegrator's request code is then passed on to the
		// plugin.
		if (QRBarcodeObject.isActivityResult(requestCode)) {
			if (mQRBarcodeObject != null)
				mQRBarcodeObject.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the plugin's camera request code is forwarded.
		if (QRBarcodeObject.isRequestPermissionsResult(requestCode)) {
			if (mQRBarcodeObject != null)
				mQRBarcodeObject.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void setQRBarcodeObject(QRBarcodeObject mQRBarcodeObject) {
		this.mQRBarcodeObject = mQRBarcodeObject;
	}

}
