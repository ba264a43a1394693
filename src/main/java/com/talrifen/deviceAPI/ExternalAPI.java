/*
 * Lets script code check whether another Android package is installed and send that package a
 * request, with results returned as device events. Requests enter through execute, which checks
 * TalrifenPermissionManager and reaches executeExternal either at once or later through
 * onPermissionGranted; executeExternal then dispatches on "method" to isAccessible or execExtAPI.
 * Outgoing requests are broadcasts whose action is the target package plus ".extAPI". Incoming
 * data arrives on a receiver that init registers for the current top package plus ".extAPI" and
 * release unregisters, so init must run before release.
 */
package com.talrifen.deviceAPI;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalAPI extends TalrifenPlugin
{
	private static final String LOG_TAG = "ExternalAPI";

	/**
	 * Passes the service name straight to TalrifenPlugin.
	 */
	public ExternalAPI(String service)
	{
		super(service);
	}

	@Override
	public void init(JSONObject initData)
	{
		// The action is the top running task's package plus ".extAPI", the same string execExtAPI
		// puts in "sender", so a broadcast sent to that sender value reaches this receiver.
		IntentFilter intentFilter = new IntentFilter(getCurPackageName()+".extAPI");
		getManager().getActivity().registerReceiver(receiver, intentFilter);
	}

	@Override
	/**
	 * executes method from javascript.
	 * @param method
	 * @param params
	 */
	public void execute(String method, JSONObject params)
	{
		// The manager is a shared singleton; setClazz and execute load it with this plugin and the
		// request before hasPermissions is read.
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setClazz(getClass());
		permissionManager.execute(params);

		if (!permissionManager.hasPermissions()) 
		{
			// Nothing runs for now; onPermissionGranted later runs executeExternal with the params
			// it is given.
			permissionManager.permissionrunUiThread();
			return;
		}

		executeExternal(params);
	}

	//=========================================================================
	// receiver
	//=========================================================================
	BroadcastReceiver receiver = new BroadcastReceiver() {
		// Every received broadcast becomes an onrecvdata event with reason "1"; a missing extra
		// comes back from getStringExtra as null, and JSONObject.put with a null value leaves that
		// key out.
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, "ExternalAPI receiver RECEIVED!!!!");
			
			JSONObject resData = new JSONObject();
			try {
				resData.put("eventid", "onrecvdata");
				resData.put("reason", "1");
				resData.put("recvid", intent.getStringExtra("recvID"));
				resData.put("recvdata", intent.getStringExtra("recvdata"));
			} catch (JSONException e) {e.printStackTrace();}

			getApplication().sendDeviceEvent(getObjectId(), "_onrecvdata", resData.toString());
		}
	};
	//=========================================================================

	/**
	 * success permission
	 */
	@Override
	public void onPermissionGranted(JSONObject params)
	{
		// Runs the request that execute held back while permissions were missing.
		executeExternal(params);
	}

	private void executeExternal(JSONObject params)
	{
		try
		{
			// Both "method" and "params" are required; a missing one throws a JSONException that
			// is only printed, so the caller gets no event, and an unknown method name also
			// produces no event.
			String m = params.getString("method");
			JSONObject p = params.getJSONObject("params");
			
			if (m.equals("isAccessible"))
			{
				isAccessible(p.getString("appID"));
			}
			else if (m.equals("execExtAPI"))
			{
				execExtAPI(p.getString("recvID"), p.getString("appID"), p.getString("apiname"), p.getString("params"));
			}	
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void release(JSONObject initData)
	{
		// Pairs with init; unregisterReceiver throws IllegalArgumentException for a receiver that
		// was never registered.
		getManager().getActivity().unregisterReceiver(receiver);
	}

	//=========================================================================
	// Application method
	//=========================================================================
	private String getCurPackageName() {
		// getRunningTasks(1) returns at most the top task, and the package of its top activity
		// names this side's channel.
		ActivityManager am = (ActivityManager)getManager().getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(1);
		ActivityManager.RunningTaskInfo topActivity = taskInfoList.get(0);
		return topActivity.topActivity.getPackageName();
	}

	/**
	 * Scans the installed applications for an exact package-name match and stops at the first one
	 * found.
	 */
	private boolean _isAccessible(String _appID)
	{
		boolean result = false;

		PackageManager pm = getManager().getActivity().getPackageManager();

		List<ApplicationInfo> applist = pm.getInstalledApplications(0);
		for(ApplicationInfo ai : applist)
		{
			if(ai.packageName.equals(_appID)) {
				Log.i(LOG_TAG, "applist, " + ai.packageName + " class name is : " + ai.className +"\n uid is : "+String.valueOf(ai.uid));
				result = true;
				break;
			}
		}

		return result;
	}

	//isAccessible
	//외부모듈이 실행 가능한지 여부를 반환한다.
	public void isAccessible(String appID)
	{
		// Success reports reason "0" with empty recvid and recvdata; failure reports error code
		// "1601".
		boolean result = _isAccessible(appID);


		if (result)
		{
			JSONObject resData = new JSONObject();
			try
			{
				resData.put("eventid", "onsuccess");
				resData.put("reason", "0");

				resData.put("recvid", "");
				resData.put("recvdata", "");
			}
			catch (JSONException e) {e.printStackTrace();}

			getApplication().sendDeviceEvent(getObjectId(), "_onsuccess", resData.toString());
		}
		else
		{
			JSONObject resData = new JSONObject();
			try {
				resData.put("eventid", "onerror");
				resData.put("errorcode", "1601");
				resData.put("errormsg", "external module is NOT accessible");
			} catch (JSONException e) {e.printStackTrace();}

			getApplication().sendDeviceEvent(getObjectId(), "_onerror", resData.toString());
		}

	}
	//execExtAPI
	//외부모듈 명령을 실행한다.
	public void execExtAPI(String recvID, String appID, String apiname, String params)
	{
		Log.i(LOG_TAG, "recvID=>"+recvID);
		Log.i(LOG_TAG, "appID=>"+appID);
		Log.i(LOG_TAG, "apiname=>"+apiname);
		Log.i(LOG_TAG, "params=>"+params);
		try
		{
			// The target package must be installed before anything is sent; otherwise the caller
			// gets the same 1601 error as isAccessible.
			if(_isAccessible(appID) == false)
			{
				JSONObject resData = new JSONObject();

				resData.put("eventid", "onerror");
				resData.put("errorcode", "1601");
				resData.put("errormsg", "external module is NOT accessible");

				getApplication().sendDeviceEvent(getObjectId(), "_onerror", resData.toString());
				return; 
			}

			// The success event with reason "1" goes out before the broadcast, so it means the
			// request was dispatched, not that the target handled it; any data sent back arrives
			// later at the receiver as onrecvdata.
			JSONObject resData = new JSONObject();
	        resData.put("eventid", "onsuccess");
	        resData.put("reason", "1");
	        resData.put("recvid", "");
	        resData.put("recvdata", "");
	        getApplication().sendDeviceEvent(getObjectId(), "_onsuccess", resData.toString());

	        // The target is addressed by its package id plus ".extAPI", and recvID travels with
	        // the request so returned data can be matched to it.
	        Intent intent = new Intent(appID+".extAPI");
	        intent.putExtra("sender", getCurPackageName()+".extAPI");
	        intent.putExtra("recvID", recvID);
	        intent.putExtra("apiname",apiname);
	        intent.putExtra("params",params);
	        getManager().getActivity().sendBroadcast(intent);
		}
		catch (JSONException e) {e.printStackTrace();}
	}
}
