/*
 * Queues HTTP downloads with the platform DownloadManager into the public Downloads folder, once
 * storage permission is in place. download packs the URL and headers into JSON and hands it to the
 * permission manager; if permission is missing it is requested, and onPermissionGranted later runs
 * executeDownload with that same JSON. executeDownload picks a file name, preferring the server's
 * Content-Disposition, and builds and enqueues the request. It records the queue id in lastedId,
 * which the notification-click receiver compares against. A single shared instance holds this
 * state across calls.
 */
package com.talrifen.component;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownload implements TalrifenPermissionListener {

	private static final String LOG_TAG = "FileDownload";

	private Context context;
	private String url = null;
	private String fileName = null;
	private Uri urlToDownload;
	List<String> fileNames = null;
	/**
	 * Stays -1 until a request has been enqueued.
	 */
	private long lastedId = -1;

	private DownloadManager downloadManager;
	private DownloadManager.Request downloadRequest;
	private BroadcastReceiver completeReceiver = null;
	private BroadcastReceiver notificationclickReceiver = null;

	public void setDownloadManager(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}

	public DownloadManager getDownloadManager() {
		return downloadManager;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

	public void setLastedId(long id) {
		this.lastedId = id;
	}

	public long getLastedId() {
		return this.lastedId;
	}

	private static FileDownload INSTANCE;

	private FileDownload(Context mainContext) {
		this.context = mainContext;
	}

	// creates the singleton instance on first call
	public static synchronized FileDownload createInstance(Context mainContext) {
		// The context passed on the first call is kept; later calls ignore their argument.
		if (INSTANCE == null) {
			INSTANCE = new FileDownload(mainContext);
		}
		return INSTANCE;
	}

	/**
	 * Returns null until createInstance has run.
	 */
	public static synchronized FileDownload getInstance() {
		return INSTANCE;
	}
	
	public void download(String strUrl, String destPath, Map<String, String> headers) {
		// Headers are carried inside the JSON so the same payload can be replayed after a
		// permission grant.
		JSONObject json = new JSONObject();
		try {
			json.put("strUrl", strUrl);
			if(headers != null && headers.size() > 0) {
				JSONObject jsonHeader = new JSONObject();
				for(String key : headers.keySet()) {
					jsonHeader.put(key, headers.get(key));
				}
				json.put("headers", jsonHeader);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		TalrifenPermissionManager manager = TalrifenPermissionManager.getInstance();
		manager.setClazz(this.getClass());		
		manager.execute(json);
		
		// Either the permission request or the download runs at this point, never both.
		if(!manager.hasPermissions()){
			manager.permissionrunUiThread(); 
		}else {
			executeDownload(json);
		}
	}

	private void executeDownload(JSONObject json){
		String strUrl = null;
		Map<String, String> headers = new HashMap<>();
		
		try {
			strUrl = json.getString("strUrl");
			if(json.has("headers")) {			
				JSONObject jsonHeader = json.getJSONObject("headers");
			    Iterator<String> iterator = jsonHeader.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					String value = jsonHeader.getString(key);
					headers.put(key, value);
				}
				
			}          
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		Log.d(LOG_TAG, "strUrl : " + strUrl + " destPath : " + null);
		if (strUrl != null && !strUrl.isEmpty()) {
			
				this.setUrl(strUrl);
				urlToDownload = Uri.parse(strUrl);

				// The name comes from the server's Content-Disposition header when present,
				// otherwise from the URL's last path segment, else the platform's default name. This
				// makes a blocking HEAD request on the calling thread.
				fileName = getFilenameFromUri(strUrl, headers);
				if (fileName == null) {
					fileName = urlToDownload.getLastPathSegment();
				}
				if (fileName == null) {
					fileName = URLUtil.guessFileName(strUrl, null, null);
				}
				// Only the last path component is kept, e.g. "a/b\\c.txt" becomes "c.txt" and ".."
				// becomes "__", so the name stays inside the Downloads folder.
				fileName = toBaseFileName(fileName);
				
				Log.d(LOG_TAG, "fileName :" + fileName);

				downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				downloadRequest = new DownloadManager.Request(urlToDownload);
				if(headers != null && headers.size() > 0) {
					for(String key : headers.keySet()) {
						downloadRequest.addRequestHeader(key, headers.get(key));
					}
				}
				downloadRequest.setDescription("File Downloader");
				downloadRequest.setTitle(fileName);
				
				downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE); 
				downloadRequest.setAllowedOverRoaming(false);
				
				// With no dot, lastIndexOf gives -1 and the whole name is treated as the
				// extension.
				String strFileExtension = fileName.substring(fileName.lastIndexOf(".")+1);
				Log.d(LOG_TAG, " strFileExtension : " + strFileExtension);
				if(strFileExtension.equalsIgnoreCase("jpg") 
						|| strFileExtension.equalsIgnoreCase("jpeg") 
						|| strFileExtension.equalsIgnoreCase("gif") 
						|| strFileExtension.equalsIgnoreCase("png") 
						|| strFileExtension.equalsIgnoreCase("bmp")) {
					downloadRequest.setMimeType("image/*");
				}
				
				// Newer platforms keep the notification after completion; older ones only get the
				// running-notification flag.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				}else {
					downloadRequest.setShowRunningNotification(true);
				}
				downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
				
				File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS); 
				// Makes sure the public Downloads directory exists before the download manager
				// writes into it.
				file.mkdirs();

				// enqueue returns the id that the notification-click receiver matches against.
				lastedId = downloadManager.enqueue(downloadRequest); 
				setDownloadManager(downloadManager);				
				this.setUrl(strUrl);
				this.setLastedId(lastedId);
		}
	}

	private static String toBaseFileName(String name) {
		if (name == null) {
			return null;
		}
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(sep + 1);
		if (base.equals(".") || base.equals("..")) {
			base = base.replace('.', '_');
		}
		return base;
	}

	public void notificationClick_registerReceiver() {
		// Any earlier receiver is dropped first, so at most one is registered at a time.
		notificationClick_unregisterReceiver();
		notificationclickReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e(LOG_TAG, "onReceive  ACTION_NOTIFICATION_CLICKED ");
				long[] extraID = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
				
				for (long id : extraID) {
					// The receiver removes itself once a click on the most recently queued
					// download arrives.
					if (id == lastedId) {
						context.unregisterReceiver(notificationclickReceiver);
						notificationclickReceiver = null;
					}
				}
			}
		};
		context.registerReceiver(notificationclickReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
	}

	public void notificationClick_unregisterReceiver() {
		if(notificationclickReceiver == null)
			return;
		context.unregisterReceiver(notificationclickReceiver); 
		notificationclickReceiver = null;
	}
	
	/**
	 * rebuild the uri with each path segment url-encoded
	 */ 
	private static String encodeURL(String uri) {
		StringBuffer sb = new StringBuffer();
		try {
			URI url = new URI(uri);
	        if (url.getScheme() != null) {
	        	sb.append(url.getScheme());
	        	sb.append(":");
	        }
	            
	        if ((url.getHost() != null)) {
	        	if (url.getScheme() != null)
	        		sb.append("//");
	        	
	        	if (url.getUserInfo() != null) {
	        		sb.append(url.getUserInfo());
	        		sb.append('@');
	        	}
	        }
	        
	        sb.append(url.getHost());
	        if (url.getPort() != -1) {
	        	sb.append(':');
	        	sb.append(url.getPort());
	        }
	        
	        if (url.getPath() != null) {
		        // Each path segment is URL-encoded on its own, so '/' separators survive; e.g. "/a
		        // b/c" becomes "/a+b/c". StringTokenizer skips empty segments, so "/a//b" becomes
		        // "/a/b".
		        StringTokenizer st = new StringTokenizer(url.getPath(), "/");
		        
		        String path = "";
		        while (st.hasMoreTokens()) {
		            String token = st.nextToken();
	            try {
	            	path += "/" + URLEncoder.encode(token, "UTF-8");
	            } catch (UnsupportedEncodingException e) {
	            	e.printStackTrace();
	            }
		        }
		        
		        sb.append(path);
	        }
        	
        	if (url.getQuery() != null) {
        		sb.append('?');
        		sb.append(url.getQuery());
        	}
        	
        	if (url.getFragment() != null) {
        		sb.append('#');
        		sb.append(url.getFragment());
        	}
		} catch (URISyntaxException e) {
			// On a parse error whatever was appended so far is returned.
			e.printStackTrace();
		}
		
		return sb.toString();
	}

	/**
	 * distinct parameter names of the uri's query string
	 */ 
	public static Set<String> getQueryParameterNames(Uri uri) {
	    List<String> params = new ArrayList<String>();
	    // The query string must be present. Names are taken before the first '=', and the set
	    // drops repeats: "a=1&b=2&a=3" gives {a, b}.
	    String [] _urlStrings = uri.getQuery().split("&");
	    
	    for(String param : _urlStrings){
	        String [] _paramString = param.split("=");
	        params.add(_paramString[0]);
	    }
	    return new HashSet<String>(params);
	}

	@Override
	public void onPermissionGranted(JSONObject json) {
		Log.d(LOG_TAG, "onPermissionGranted()");
		executeDownload(json);
	}
	
	protected static String getFilenameFromUri(String aUrl,  Map<String, String> headers) {
		String fileName = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(aUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			// A HEAD request reads only the response headers, with redirects not followed and the
			// caller's headers sent as well.
			urlConnection.setRequestMethod("HEAD");
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(15000);
			if(headers != null && headers.size() > 0) {
				for(String key : headers.keySet()) {
					urlConnection.setRequestProperty(key, headers.get(key));
				}
			}
			urlConnection.connect();
			String contentDisposition = urlConnection.getHeaderField("Content-Disposition");

			if (contentDisposition != null) {
				String contentDispositionItems[] = contentDisposition.split(";");
				for (String contentDispositionItem : contentDispositionItems) {
					String fileValue[] = contentDispositionItem.split("=");

					// Only parts that split into exactly name and value are used; for `attachment;
					// filename="r.pdf"` the result is r.pdf. A key like "filename*" does not
					// match, and a later filename part overrides an earlier one.
					if (fileValue.length == 2) {
						if (fileValue[0].trim().equals("filename")) {
							fileName = fileValue[1].trim();
							fileName = fileName.replace("\"", "");
						}
					}
				}
			}
			
			String fileCharset = "UTF-8";
			final String contentType = urlConnection.getHeaderField("Content-Type");
			if(contentType != null) {
				// E.g. "text/plain; charset=utf-8" gives "utf-8"; without a charset the name is
				// treated as UTF-8.
				String typetokens[] = contentType.split("charset=");
				if(typetokens.length > 1) {
					fileCharset = typetokens[1].replace("charset=", "");
					fileCharset = fileCharset.replace("\"", "").trim();
				} 
			} 

			// The header value is re-read as UTF-8 bytes and then URL-decoded. Below Lollipop the
			// bytes are taken as ISO-8859-1; on newer versions the Content-Type charset is used.
			if(fileName != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				fileName = URLDecoder.decode(new String(fileName.getBytes("ISO-8859-1"), "UTF-8"), "UTF-8");
			} else if(fileName != null){
				fileName = URLDecoder.decode(new String(fileName.getBytes(fileCharset), "UTF-8"), "UTF-8");
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		// Network or URL errors are only printed, leaving null so the caller falls back to the
		// URL's last path segment.
		return fileName;
	}
}
