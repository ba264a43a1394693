/*
 * Decides which update resources need downloading and downloads them. Each sync variant loads the
 * installed archive info as the current definition and loads a new definition from a URL, a local
 * XML file or a bundled bootstrap JSON asset. It stores the new definition in the resource manager
 * and filters both definitions by the manager's OS and device type. It then appends to the
 * caller's list each new resource whose file is absent from the current set or whose version
 * isOutdated reports as higher. Every sync fires SYNCHRONIZE progress 0 at the start and 100 in
 * finally, even on failure, while download retries download_internal, which streams one resource
 * to disk and fires DOWNLOAD events.
 */
package com.talrifen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talrifen.TalrifenUpdateStateEvent.StateType;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * The Class TalrifenDefaultUpdateHandler.
 */
public class TalrifenDefaultUpdateHandler implements TalrifenUpdateHandler
{

	/** The Constant LOG_TAG. */
	private final static String LOG_TAG = "TalrifenDefaultUpdateHandler";

	/** The current type definition. */
	protected TalrifenTypeDefinition currentTypeDefinition;

	/** The new type definition. */
	protected TalrifenTypeDefinition newTypeDefinition;

	/** The timeout. */
	protected int timeout = 30;

	/* (non-Javadoc)
	 * @see com.talrifen.TalrifenUpdateHandler#setTimeout(int)
	 */
	@Override
	public void setTimeout(int timeout)
	{
		// Stored in seconds; sync multiplies it by 1000 for the millisecond timeouts
		// HttpURLConnection expects.
		this.timeout = timeout; // seconds
	}

	/**
	 * Checks if is outdated.
	 *
	 * @param _currentVersion the current version
	 * @param _newVersion the new version
	 * @return true, if is outdated
	 */
	protected boolean isOutdated(String _currentVersion,
								 String _newVersion)
	{
		// A missing installed version always counts as outdated and a missing new version never
		// does; because of this check order, two nulls give true.
		if (_currentVersion == null)
			return true;
		if (_newVersion == null)
			return false;

		// Splits on literal dots, which the regex escape requires. Components compare numerically,
		// so "1.2" against "1.10" is outdated because 10 > 2; a part that fails to parse, such as
		// "2a" or an empty string, counts as 0.
		String[] currentVersion = _currentVersion.split("\\.");
		String[] newVersion = _newVersion.split("\\.");

		int i = 0;

		// i is declared outside the loop so the tail check below resumes at the first component
		// the current version lacks.
		for (i = 0; i < currentVersion.length && i < newVersion.length; i++) {
			String currentVersionStr = currentVersion[i];
			String newVersionStr = newVersion[i];

			int currentVersionInt = 0;
			try {
				currentVersionInt = Integer.parseInt(currentVersionStr);
			}
			catch (NumberFormatException e) {

			}

			int newVersionInt = 0;
			try {
				newVersionInt = Integer.parseInt(newVersionStr);
			}
			catch (NumberFormatException e) {

			}

			// The first differing component decides the result; equal components fall through to
			// the next.
			if (newVersionInt > currentVersionInt) {
				return true;
			} else if (newVersionInt < currentVersionInt) {
				return false;
			}
		}

		// All shared components are equal here, so extra new components matter only if one is
		// above zero: "1.2" against "1.2.0" is false, while "1.2" against "1.2.1" is true. A
		// longer current version, as in "1.2.1" against "1.2", is never outdated.
		if (newVersion.length > currentVersion.length) {
			for (; i < newVersion.length; i++) {
				String newVersionStr = newVersion[i];

				int newVersionInt = 0;
				try {
					newVersionInt = Integer.parseInt(newVersionStr);
				}
				catch (NumberFormatException e) {

				}

				if (newVersionInt > 0) {
					return true;
				}
			}
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see com.talrifen.TalrifenUpdateHandler#sync(java.lang.String, java.util.List)
	 */
	@Override
	public List<TalrifenUpdateResource> sync(String _remoteURL,
											List<TalrifenUpdateResource> _updateResources) throws TalrifenUpdateException
	{
		// These locals share the names of the protected fields, so each call starts from fresh,
		// empty definitions.
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();
		HttpURLConnection conn = null;
		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE,
				null, 0));
			TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();
			// When no archive info exists, the current definition stays empty and every new
			// resource is queued.
			if (resourceManager.existArchiveInfo()) {
				currentTypeDefinition.load(new File(resourceManager.getArchiveInfoPath()));
			}
			// The timeout saved in the installed archive info replaces the current value before
			// the request, so it governs this connection.
			if (currentTypeDefinition.getUpdateItem() != null) {
				setTimeout(currentTypeDefinition.getUpdateItem().getTimeout());
			}
			URL url = new URL(_remoteURL);

			conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(timeout*1000);
			conn.setReadTimeout(timeout*1000);
			conn.connect();
			newTypeDefinition.load(conn.getInputStream());
			conn.disconnect();
			// The new definition is registered before comparison, so the resource manager holds it
			// even when nothing turns out outdated.
			resourceManager.setTypeDefinition(newTypeDefinition);
			List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();
			if (currentTypeDefinition.getUpdateItem() != null) {
				// lookup narrows the entries to this device's OS and device type, and its returned
				// list is the one compared.
				currentResources = currentTypeDefinition.getUpdateItem().lookup(
					TalrifenUpdateManager.getInstance().getOsType(),
					TalrifenUpdateManager.getInstance().getDeviceType(),
					currentResources);
			}

			List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();
			if (newTypeDefinition.getUpdateItem() != null) {
				newResources = newTypeDefinition.getUpdateItem().lookup(
					TalrifenUpdateManager.getInstance().getOsType(),
					TalrifenUpdateManager.getInstance().getDeviceType(),
					newResources);
			}

			// Matches by file name with a nested linear scan, so the cost grows with new times
			// current entries; the first current entry with the same file wins.
			for (int i = 0; i < newResources.size(); i++) {
				TalrifenUpdateResource newRes = newResources.get(i);
				TalrifenUpdateResource currentRes = null;
				for (int j = 0; j < currentResources.size(); j++) {
					if (newRes.getFile().equals(currentResources.get(j).getFile())) {
						currentRes = currentResources.get(j);
						Log.i(LOG_TAG, currentResources.get(j).getFile() + " currentVersion = " + currentRes.getVersion() + " newVersion = " + newRes.getVersion());
						break;
					}
				}

				// A file name not in the current set is always queued, and a known one only when
				// its version is higher. _updateResources is appended to, not cleared, and is also
				// the return value.
				if (currentRes == null) {
					_updateResources.add(newRes);
				} else if (isOutdated(currentRes.getVersion(), newRes.getVersion())) {
					_updateResources.add(newRes);
				}
			}
		} catch (IOException e) {
			// Network, file and XML parse failures are all wrapped in TalrifenUpdateException
			// after the stack trace is printed.
			e.printStackTrace();
			throw new TalrifenUpdateException(e);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);

		} catch (SAXException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);

		} finally {
			// Disconnecting here releases the connection when loading throws before the disconnect
			// inside the try.
			if (conn != null) {
				conn.disconnect();
			}

			// Fired in finally so listeners see the sync reach 100 on success or failure.
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE,
				null, 100));
		}

		return _updateResources;
	}

	/**
	 * Same comparison as sync, but the new definition is read from an XML file on disk, with no
	 * network request or timeout.
	 */
	@Override
	public List<TalrifenUpdateResource> syncFromLocal(String _xmlPath, List<TalrifenUpdateResource> _updateResources) throws TalrifenUpdateException
	{
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();

		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE,
				null, 0));
			TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();
			if (resourceManager.existArchiveInfo()) {
				currentTypeDefinition.load(new File(resourceManager.getArchiveInfoPath()));
			}
			newTypeDefinition.load(new File(_xmlPath));

			resourceManager.setTypeDefinition(newTypeDefinition);

			List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();
			if (currentTypeDefinition.getUpdateItem() != null) {
				currentResources = currentTypeDefinition.getUpdateItem().lookup(
					TalrifenUpdateManager.getInstance().getOsType(),
					TalrifenUpdateManager.getInstance().getDeviceType(),
					currentResources);
			}

			List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();
			if (newTypeDefinition.getUpdateItem() != null) {
				newResources = newTypeDefinition.getUpdateItem().lookup(
					TalrifenUpdateManager.getInstance().getOsType(),
					TalrifenUpdateManager.getInstance().getDeviceType(),
					newResources);
			}

			for (int i = 0; i < newResources.size(); i++) {
				TalrifenUpdateResource newRes = newResources.get(i);
				TalrifenUpdateResource currentRes = null;

				for (int j = 0; j < currentResources.size(); j++) {
					if (newRes.getFile().equals(currentResources.get(j).getFile())) {
						currentRes = currentResources.get(j);
						Log.i(LOG_TAG, currentResources.get(j).getFile() + " currentVersion = " + currentRes.getVersion() + " newVersion = " + newRes.getVersion());
						break;
					}
				}

				if (currentRes == null) {
					_updateResources.add(newRes);
				} else if (isOutdated(currentRes.getVersion(), newRes.getVersion())) {
					_updateResources.add(newRes);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);

		} catch (SAXException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);

		} finally {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE,
				null, 100));
		}

		return _updateResources;
	}

	/**
	 * Like syncFromLocal, but the new definition comes from the bootstrap JSON in the app's
	 * assets. Engine resources are checked against the installed app version, and the definition's
	 * update type decides whether other resources are queued at all.
	 */
	@Override
	public List<TalrifenUpdateResource> syncFromAsset(String _xmlPath, List<TalrifenUpdateResource> _updateResources) throws TalrifenUpdateException
	{
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();

		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE,
				null, 0));
			TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();
			if (resourceManager.existArchiveInfo()) {
				currentTypeDefinition.load(new File(resourceManager.getArchiveInfoPath()));
			}

			// The asset is read once and copied to two places: into memory for parsing and into a
			// temporary file inside the local project folder.
			InputStream is = resourceManager.getAssetManager().open("archive/" + Constant.BOOTSTRAP_ANDROID_FILENAME);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int byteRead = -1;

			byte[] buffer = new byte[8192];

			// The folder is created before the temporary file, since createNewFile fails when the
			// parent directory is missing.
			File localFolder = new File(resourceManager.getLocalProjectPath());
			if (!localFolder.exists()) {
				TalrifenUtils.createDirectory(localFolder);
			}
			File localFile = new File(localFolder, Constant.BOOTSTRAP_TEMPORARY_FILENAME);
			localFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(localFile);

			while ((byteRead = is.read(buffer)) != -1) {
				bos.write(buffer, 0, byteRead);
				fos.write(buffer, 0, byteRead);
			}
			fos.flush();
			fos.close();
			is.close();
			// The buffered bytes are decoded as UTF-8 before fromBootstrap parses them as JSON.
			String jsonString = new String(bos.toByteArray(), "utf-8");
			newTypeDefinition.fromBootstrap(jsonString);

			resourceManager.setTypeDefinition(newTypeDefinition);

			List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();
			if (currentTypeDefinition.getUpdateItem() != null) {
				currentResources = currentTypeDefinition.getUpdateItem().lookup(
					TalrifenUpdateManager.getInstance().getOsType(),
					TalrifenUpdateManager.getInstance().getDeviceType(),
					currentResources);
			}

			List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();
			if (newTypeDefinition.getUpdateItem() != null) {
				newResources = newTypeDefinition.getUpdateItem().lookup(
					TalrifenUpdateManager.getInstance().getOsType(),
					TalrifenUpdateManager.getInstance().getDeviceType(),
					newResources);
			}
			// Read once so the loop and setUpdateType below share the same value.
			String _updatetype = newTypeDefinition.getUpdateItem() != null ? newTypeDefinition.getUpdateItem().getUpdatetype() : null;
			Log.d(LOG_TAG, "syncFromAsset :: _updatetype="+_updatetype);

			for (int i = 0; i < newResources.size(); i++) {
				TalrifenUpdateResource newRes = newResources.get(i);
				TalrifenUpdateResource currentRes = null;

				for (int j = 0; j < currentResources.size(); j++) {

					if (newRes.getFile().equals(currentResources.get(j).getFile())) {
						currentRes = currentResources.get(j);
						Log.i(LOG_TAG, currentResources.get(j).getFile() + " currentVersion = " + currentRes.getVersion() + " newVersion = " + newRes.getVersion());
						break;
					}
				}

				// Engine resources skip the archive-info comparison and the update-type check.
				// They are queued when the app package's versionName is lower than the resource
				// version.
				if(newRes.isEngine()) {
					String pkgVersion = "";
					Context context = Talrifen.getInstance().getContext();
					// Without a context, pkgVersion stays empty, which isOutdated treats as
					// version 0, so a new version such as "1.0" or "0.5" is queued.
					if(context != null) {
						String packageName = context.getPackageName();
						PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(packageName, 0);
						pkgVersion = pkgInfo.versionName;
					}

					Log.d(LOG_TAG, "pkg.Version="+pkgVersion+", newRes.Version="+newRes.getVersion());

					if (isOutdated(pkgVersion, newRes.getVersion())) {
						_updateResources.add(newRes);
					}
					continue;
				}

				// When the update type is "server", no non-engine resource is queued; otherwise
				// the rule matches sync: an unknown file name or a higher version.
				if (currentRes == null && !_updatetype.equals("server")) {
					_updateResources.add(newRes);
				} else if ( !_updatetype.equals("server") && isOutdated(currentRes.getVersion(), newRes.getVersion())) {
					_updateResources.add(newRes);
				}
			}

			// Stored in the update manager after the list is built, so later steps can read the
			// update type the bootstrap declared.
			TalrifenUpdateManager.getInstance().setUpdateType(_updatetype);

		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);

		} catch (SAXException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);

		} catch (JSONException e) {
			// JSON parse and package lookup failures are wrapped in the same way as the I/O and
			// XML ones.
			e.printStackTrace();
			throw new TalrifenUpdateException(e);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);

		} finally {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE,
				null, 100));
		}

		return _updateResources;
	}

	/* (non-Javadoc)
	 * @see com.talrifen.TalrifenUpdateHandler#download(com.talrifen.TalrifenUpdateResource, java.lang.String)
	 */
	@Override
	public boolean download(TalrifenUpdateResource r,
							String file) throws TalrifenUpdateException
	{
		// retry comes from the resource's OS entry. With a retry count N above 0 there are up to
		// N+1 attempts; failures before the last are swallowed and the last one's exception is
		// rethrown. With 0 or less there is a single attempt.
		int retry = r.getUpdateOS().getRetry();

		if (retry > 0) {
			for (int i = 0; i < retry + 1; i++) {
				try {
					return download_internal(r, file);
				} catch (TalrifenUpdateException e) {
					if (i == retry) {
						throw e;
					}
				}
			}

			return false;
		} else {
			return download_internal(r, file);
		}
	}

	/**
	 * Download_internal.
	 *
	 * @param r the r
	 * @param file the file
	 * @return true, if successful
	 * @throws TalrifenUpdateException the talrifen update exception
	 */
	private boolean download_internal(TalrifenUpdateResource r,
									  String file) throws TalrifenUpdateException
	{
		InputStream is = null;
		RandomAccessFile out = null;
		HttpURLConnection conn = null;
		// totalLength takes the Content-Length, which HttpURLConnection reports as -1 when
		// unknown; readLength counts the bytes actually written.
		int totalLength = 0;
		long readLength = 0;

		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, r,
				0));
			URL url = new URL(r.getURL());

			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(r.getUpdateOS().getTimeout()*1000);
			conn.setReadTimeout(r.getUpdateOS().getTimeout()*1000);
			conn.connect();

			is = conn.getInputStream();
			File downloadFile = null;

			totalLength = conn.getContentLength();

			conn.getHeaderFields();

			// notifyLength is the byte step between progress events. For example, 50,000 bytes
			// gives a step of 25,000 (2 events), 300,000 gives 60,000 (5 events) and 700,000 gives
			// 70,000 (10 events). From 1,000,000 bytes up, the divisor is the whole number of
			// 102,400-byte blocks, so 1,000,000 / 9 rounds to 111,111 and steps stay near 100 KB.
			long notifyLength = totalLength;
			if (notifyLength > 0) {
				if (notifyLength < 100000) {
					notifyLength = Math.round(notifyLength / 2.0);
				} else if (notifyLength >= 100000 && notifyLength < 500000) {
					notifyLength = Math.round(notifyLength / 5.0);
				} else if (notifyLength >= 500000 && notifyLength < 1000000) {
					notifyLength = Math.round(notifyLength / 10.0);
				} else {
					notifyLength = Math.round((double)notifyLength / (notifyLength / 102400));
				}
			}

			// The target folder is created first, and the resource file name is then resolved
			// inside it.
			TalrifenUtils.createDirectory(file, true);
			downloadFile = new File(file, r.getFile());
			// Rejects a resource name such as "../x" that would resolve outside the download
			// folder.
			if (!isInsideFolder(new File(file), downloadFile)) {
				throw new IOException("Invalid resource file name: " + r.getFile());
			}
			// Any earlier copy is removed first, because opening with "rw" does not truncate and
			// longer old bytes would otherwise remain past the new end.
			TalrifenUtils.removeFile(downloadFile);
			out = new RandomAccessFile(downloadFile, "rw");
			out.seek(0);
			byte[] buffer = new byte[8192];
			int byteRead = -1;
			int sequence = 0;
			int sequence2 = 0;
			int percent = 0;

			while ((byteRead = is.read(buffer)) != -1) {
				readLength += byteRead;
				out.write(buffer, 0, byteRead);

				if (notifyLength > 0) {  // content length known: report percent

					// At most one event fires per read, even if a read crosses several steps.
					// percent uses 100L so readLength * 100 is computed as a long.
					if (readLength / notifyLength > sequence) {
						sequence++;
						percent = (int)(readLength * 100L / totalLength);
						TalrifenUpdateManager.getInstance().fireUpdateState(
							new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, r, percent)
						);
					}
				} else {  // content length unknown
					// With no known length, readLength exceeds the counter after nearly every
					// read, so each read fires an event whose value is the running event count
					// rather than a percentage.
					if (readLength > sequence2) {
						sequence2++;
						TalrifenUpdateManager.getInstance().fireUpdateState(
							new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, r, sequence2)
						);
					}
					// Tracks the bytes read so the length check below matches when no
					// Content-Length was sent.
					totalLength = (int)readLength;
				}
			}

			// Sends a closing 100 event when rounding or an unknown length left percent below 100.
			if (percent < 100) {
				TalrifenUpdateManager.getInstance().fireUpdateState(
					new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, r, 100)
				);
			}

			out.close();
			// Logs the file name only when the byte count equals the expected length.
			if (totalLength == readLength) {
				Log.d("LO", "완료파일 : "+downloadFile.getName());
			}
		} catch (MalformedURLException e) {
			// Bad URLs, timeouts and other I/O failures all become TalrifenUpdateException, which
			// download may retry.
			e.printStackTrace();
			throw new TalrifenUpdateException(e);

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);

		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);

		} finally {
			// Each stream is closed in its own try, so a failing close does not skip the others.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (conn != null) {
				conn.disconnect();
			}
		}

		// Reaching this line means the whole body was written; every failure above throws instead.
		return true;
	}

	private static boolean isInsideFolder(File folder, File target) throws IOException
	{
		// Canonical paths resolve ".", ".." and symbolic links before the comparison.
		String basePath = folder.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/app2 from passing as inside
		// /data/app.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	/* (non-Javadoc)
	 * @see com.talrifen.TalrifenUpdateHandler#success(com.talrifen.TalrifenUpdateResource)
	 */
	@Override
	public void success(TalrifenUpdateResource r) throws TalrifenUpdateException
	{

	}
}
