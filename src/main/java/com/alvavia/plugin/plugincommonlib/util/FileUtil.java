/*
 * Provides file and HTTP helpers through one lazily created shared instance: whole-file byte reads
 * and writes, deleting single files or directory trees, splitting names, serializing objects to
 * files, reading a serialized object from a URL through a class filter, and downloading a URL to a
 * file with a conditional GET. Each instance method is synchronized, so calls on the shared
 * instance run one at a time. Most methods rethrow failures as a plain Exception carrying the
 * cause's toString, but readObject and readURLObject return null and downloadFile returns -1.
 */
package com.alvavia.plugin.plugincommonlib.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.HttpConnectionParams;

public class FileUtil implements Serializable {

	private static final String LOG_TAG = "FileUtil";

	private static FileUtil mFileUtil = null;

	// The only types readURLObject may read: strings, boxed values, dates, lists, maps and arrays of them.
	private static final String URL_OBJECT_TYPES = "\\[+[ZBCSIJFD]|(?:\\[+L)?java\\.(?:lang\\.(?:Object|String|Number|Boolean|Character|Byte|Short|Integer|Long|Float|Double)"
			+ "|util\\.(?:Date|ArrayList|Vector|HashMap));?";

	/**
	 * Synchronized so that two threads cannot both see null and each create an instance.
	 */
	public static synchronized FileUtil getInstance() {
		if (mFileUtil == null) {
			mFileUtil = new FileUtil();
		}
		return mFileUtil;
	}

	public synchronized byte[] readFile(String aFilename) throws Exception {
		int size = 0;
		byte[] mb = null;
		FileInputStream in = null;
		try {
			File f = new File(aFilename);

			// A missing file reports length 0, so the result is an empty array rather than an
			// exception.
			size = (int) f.length();
			mb = new byte[size];

			if (size > 0) {
				in = new FileInputStream(f);
				in.read(mb, 0, size);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return mb;
	}

	public synchronized String saveFile(byte[] aData, String aFilename) throws Exception {
		FileOutputStream out = null;
		try {
			File f = new File(aFilename);
			// A bare name such as "a.txt" has a null parent, and the resulting exception is
			// rethrown to the caller.
			File fdir = new File(f.getParent());

			if (!fdir.isDirectory()) {
				fdir.mkdirs();
			}
			// Any existing file is removed and recreated so the write replaces it rather than
			// appending.
			f.delete();
			f.createNewFile();

			out = new FileOutputStream(f);
			out.write(aData);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.toString());
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (Exception e) {
				}
			}
		}
		return aFilename;
	}

	public synchronized boolean deleteFile(String aFilename) throws Exception {
		try {
			File delFile = new File(aFilename);
			return delFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.toString());
		}
	}

	public synchronized boolean[] deleteFiles(ArrayList<String> aFilenames) throws Exception {
		// Results line up with the input by index; an exception on any name stops the loop and is
		// thrown.
		boolean[] result = new boolean[aFilenames.size()];
		for (int i = 0; i < aFilenames.size(); i++) {
			result[i] = deleteFile(aFilenames.get(i));
		}
		return result;
	}

	public synchronized boolean delete(String aFilename) throws Exception {
		try {
			boolean b = false;
			File file = new File(aFilename);

			if (file.isDirectory()) {
				File[] childs = file.listFiles();

				if (childs.length <= 0) {
					b = file.delete();
				} else {

					for (File child : childs) {

						if (child.isDirectory()) {
							// Subdirectories are emptied recursively first, since File.delete only
							// removes empty directories.
							delete(child.getPath());
						}

						b = child.delete();
					}

				}
			}
			// The returned flag is only this final delete's result; values stored in b earlier are
			// overwritten.
			b = file.delete();

			return b;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.toString());
		}
	}

	public synchronized String getFileName(String aPathFilename) {
		String str;
		String ext = System.getProperty("file.separator");

		if ("/".equals(ext)) {
			// Takes the text after the last separator, e.g. "a/b.txt" gives "b.txt" where the
			// separator is "/"; with no separator lastIndexOf is -1 and the whole string is
			// returned.
			str = aPathFilename.substring(aPathFilename.lastIndexOf(ext) + 1);
		} else {
			str = aPathFilename.substring(aPathFilename.lastIndexOf(ext) + 1);
		}
		return str;
	}

	public synchronized String getFileExtend(String aPathFilename) {
		String str;

		// "x.tar.gz" gives "gz"; a name without a dot, e.g. "README", is returned unchanged.
		if (aPathFilename.lastIndexOf(".") != -1) {
			str = aPathFilename.substring((aPathFilename.lastIndexOf(".") + 1));
		} else {
			str = aPathFilename;
		}

		return str;
	}

	public synchronized void writeObject(String aPathFilename, Object aObject) throws Exception {
		ObjectOutputStream objectOut = null;
		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(aPathFilename);
			objectOut = new ObjectOutputStream(fileOut);
			// The object graph must be serializable, or the failure is rethrown as a plain
			// Exception.
			objectOut.writeObject(aObject);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.toString());
		} finally {
			if (objectOut != null) {
				try {
					// The object stream is closed first so its buffered bytes reach the file
					// stream before that is closed.
					objectOut.close();
				} catch (Exception e) {
				}
			}
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public synchronized Object readObject(String aPathFilename) {
		FileInputStream fileIn = null;
		ObjectInputStream objectIn = null;
		Object o = null;

		try {
			fileIn = new FileInputStream(aPathFilename);
			objectIn = new ObjectInputStream(fileIn);
			// Any failure, including a missing file, leaves o null, which cannot be told apart
			// from a stored null.
			o = objectIn.readObject();
		} catch (Exception e) {
		} finally {
			if (objectIn != null) {
				try {
					objectIn.close();
				} catch (Exception e) {
				}
			}
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (Exception e) {
				}
			}
		}
		return o;
	}

	public synchronized Object readURLObject(String aUrl) throws Exception {
		URL url = null;
		InputStream in = null;
		ObjectInputStream objectIn = null;
		Object o = null;

		// Kept outside the try, so a malformed URL throws to the caller while later failures
		// return null.
		url = new URL(aUrl);
		try {
			in = url.openStream();
			objectIn = new ObjectInputStream(in) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Each class descriptor in the stream, including superclasses such as
					// java.lang.Number behind Integer, must match the pattern: "java.lang.String",
					// "[I" and "[Ljava.lang.Integer;" pass, while any other class throws and makes
					// the method return null.
					if (!desc.getName().matches(URL_OBJECT_TYPES)) {
						throw new InvalidClassException(desc.getName(), "not a type readURLObject reads");
					}
					return super.resolveClass(desc);
				}
			};
			o = objectIn.readObject();
		} catch (Exception e) {
		} finally {
			if (objectIn != null) {
				try {
					objectIn.close();
				} catch (Exception e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return o;
	}

	public synchronized int downloadFile(String aUrl, String aDestFilename, boolean aOverWrite, int aTimeout) {
		// Delegates with the If-Modified-Since check switched on.
		return downloadFile(aUrl, aDestFilename, aOverWrite, aTimeout, true);
	}

	/**
	 * 주어진 url에서 파일을 다운로드하여 지정된 위치에 저장한다. 해당 위치에 파일이 존재하는 경우, overwrite 설정에 따라 다시 다운로드 한다.
	 * 200 : DATA를 새롭게 다운로드.
	 * 304 : DATA가 변경사항이 없는것으로 판단되어 다운로드 하지 않음.  
	 * @param aUrl              : Download URL
	 * @param aDestFilename : Destination to save a file.
	 * @param aOverWrite   : true면 이미 존재하는 경우 overwrite. 
	 * @param aTimeout     : connect and read timeout in seconds.
	 * @return 파일이 이미 있어 다운로드하지 않으면 0, 요청 성공시 HTTP 응답 코드, 실패 -1 
	 */
	public synchronized int downloadFile(String aUrl, String aDestFilename, boolean aOverWrite, int aTimeout,
			boolean aCheckModified) {

		HttpGet httpGet = null;
		HttpEntity entity = null;
		// Stays -1 unless a response arrives; it is returned for every exception.
		int responseCode = -1;
		BufferedInputStream in = null;
		FileOutputStream fos = null;
		String modified = "";
		DefaultHttpClient client = null;

		try {
			File file = new File(aDestFilename);
			// / 덮어 쓰지 않을 경우 이미 해당 위치에 파일이 있으면 다시 다운로드하지 않는다.
			if (!aOverWrite && file.exists()) {
				// No request is made when overwriting is off and the file exists.
				return 0;
			}

			httpGet = new HttpGet(aUrl);

			// 변경여부를 확인하는 경우 If-Modified-Since 헤더를 붙인다.
			if (file.exists() && aCheckModified) {
				// 수정된 날짜를 가져온다.
				modified = DateUtils.formatDate(new Date(file.lastModified()), "EEE, dd MMM yyyy HH:mm:ss 'GMT'");
				// The file's modification time is sent; after a 200 it is set from the server's
				// Last-Modified, so the next request compares against the server's own date.
				httpGet.setHeader("If-Modified-Since", modified);
			}
			// Seconds to milliseconds, e.g. 10 becomes 10000, for both connecting and each socket
			// read.
			HttpConnectionParams.setConnectionTimeout(httpGet.getParams(), aTimeout * 1000);
			HttpConnectionParams.setSoTimeout(httpGet.getParams(), aTimeout * 1000);
			client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpGet);
			responseCode = response.getStatusLine().getStatusCode();
			// Only a 200 writes the file; any other code, such as 404, is returned with the file
			// left untouched.
			if (responseCode == HttpStatus.SC_OK) {
				entity = response.getEntity();
				if (entity != null) {
					in = new BufferedInputStream(entity.getContent());
					File fileFolder = new File(file.getParent());
					if (!fileFolder.isDirectory()) {
						fileFolder.mkdirs();
					}
					// Logs false when there was no earlier file to remove.
					boolean delvalue = file.delete();
					LogUtil.d(LOG_TAG, "file.delete() = " + delvalue);
					file.createNewFile();
					fos = new FileOutputStream(file);

					byte[] bufferArray = new byte[1024];
					int len;
					// Copies in 1024-byte chunks until read signals end of stream.
					while ((len = in.read(bufferArray)) > 0) {
						fos.write(bufferArray, 0, len);
					}
					fos.flush();
					fos.close();
					// Clearing fos tells the finally block that the write completed, so the file
					// is kept.
					fos = null;

					Header[] headers = response.getHeaders("Last-Modified");
					if (headers != null && headers.length > 0) {
						Date d = DateUtils.parseDate(headers[0].getValue());
						if (d != null) {
							LogUtil.i(LOG_TAG, aDestFilename + " : " + d.getTime() + " -> getHeaders(Last-Modified) = "
									+ headers[0].getValue());
							// Gives the file the server's date so later conditional requests can
							// get 304.
							file.setLastModified(d.getTime());
						} else {
							LogUtil.i(LOG_TAG, "Last-Modified 시간을 변환하지 못했습니다. Last-Modified = " + headers[0].getValue());
						}
					}
				}
			} else if (responseCode == HttpStatus.SC_NOT_MODIFIED) {
				// 다운로드하지 않고 응답 코드를 반환한다.
				Header[] headers = response.getHeaders("Last-Modified");
				// Logged only; a 304 leaves the local file as it is.
				String lastModified = (headers != null && headers.length > 0) ? headers[0].getValue() : "";
				LogUtil.i(LOG_TAG,
						"If-Modified-Since = " + modified + " : Last-Modified = " + lastModified
								+ " : HttpStatus.SC_NOT_MODIFIED = " + file.getName());
			}
			// Returns whatever status the server sent, not only 200 or 304.
			return responseCode;
		} catch (IOException e) {
			e.printStackTrace();
			if (httpGet != null) {
				// Aborting releases the connection before control falls through to return -1.
				httpGet.abort();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			if (httpGet != null) {
				httpGet.abort();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (httpGet != null) {
				httpGet.abort();
			}
		} finally {
			// fos is still non-null only when an exception hit during the write.
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
				}
				// The download broke off: drop the partial file so that a later call fetches it again.
				new File(aDestFilename).delete();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (entity != null) {
				try {
					// Consumes any unread body so the connection can be released.
					entity.consumeContent();
				} catch (IOException e) {
				}
			}
			if (client != null) {
				// Each call builds its own client, so its connection manager is shut down here.
				client.getConnectionManager().shutdown();
			}
		}

		// Reached only after one of the catch blocks.
		return -1;
	}

}
