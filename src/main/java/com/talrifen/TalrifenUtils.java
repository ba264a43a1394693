/*
 * Static helpers for filesystem work and stream copying. Directory creation walks up to the first
 * existing ancestor and then creates each missing level on the way back down, opening permissions
 * per level. Deletion and permission changes walk a tree depth-first. The stream helpers loop over
 * InputStream.read until a byte count is met, stopping early on end of stream or a zero-length
 * read. Base64 goes through a library class found by reflection at runtime.
 */
package com.talrifen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;

/**
* Miscellaneous Utility
*/

public final class TalrifenUtils
{
	/**
	 * Private constructor so the class serves only as a holder of static methods.
	 */
	private TalrifenUtils() {}
	
	/**
	 * Joins two path parts, inserting a '/' between them when neither supplies one.
	 *
	 * @param  path         base path
	 * @param  appendPath   path to be concatenated to the base path.
	 * @return String       Concatenated path
	 */
	public static String completePath(String path, String appendPath)
	{
		// An empty base yields appendPath unchanged, even when that is null; a null appendPath
		// with a non-empty base returns the base as is.
		if (path == null || path.length() == 0) {
			path = appendPath;
		} else if ((appendPath != null && path.length() > 0 && path.charAt(path.length() - 1) == '/') ||
				   (appendPath != null && appendPath.length() > 0 && appendPath.charAt(0) == '/')) {
			// A separator is already present at the join, e.g. ("a/", "b") gives "a/b".
			path += appendPath;
		} else if (appendPath != null) {
			// Neither side has a separator, e.g. ("a", "b") gives "a/b".
			path += "/" + appendPath;
		}
		
		return path;
	}
	
	/**
	 * Creates a directory.
	 *
	 * @param  path         directory path
	 */
	public static void createDirectory(String path)
	{
		createDirectory(path, true);
	}
	
	/**
	 * Creates a directory.
	 *
	 * @param  path         directory path
	 * @param  isPermission whether to open up the permissions of each created directory
	 */
	public static void createDirectory(String path, boolean isPermission)
	{
		createDirectory(new File(path), isPermission);
	}
	
	/**
	 * Creates a directory.
	 *
	 * @param  file         directory
	 */
	public static void createDirectory(File file)
	{
		createDirectory(file, true);
	}
	
	/**
	 * Creates a directory.
	 *
	 * @param  file         directory
	 * @param  isPermission whether to open up the permissions of each created directory
	 */
	public static void createDirectory(File file, boolean isPermission)
	{
		// Parents are created first by recursion, so mkdir on this level has an existing parent to
		// work in.
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			createDirectory(parent, isPermission);
		}
		
		if (!file.exists()) {
			file.mkdir();
			
			if (isPermission) {
				// Passing false limits the permission change to this directory itself; it is new,
				// so it has no contents to walk.
				changeFilePermission(file, false);
			}
		}
	}
	
	/**
	 * remove file list
	 */
	public static void removeFile(List<String> list)
	{
		for (int idx = 0; idx < list.size(); idx++) {
			removeFile(list.get(idx));
		}
	}
	
	/**
	 * remove file
	 */
	public static void removeFile(String filePath)
	{
		removeFile(new File(filePath));	
	}
	
	/**
	 * remove file
	 */
	public static void removeFile(File file)
	{
		if (!file.exists()) {
			return;
		}

		// A directory's contents are removed before the directory itself, because File.delete
		// removes only empty directories.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			
			// If the listing fails, the directory is left in place along with anything in it.
			if (files == null)
				return;
			
			for (int i = 0; i < files.length; i++)
				removeFile(files[i]);
			
			file.delete();
		} else {
			file.delete();
		}
	}
	
	/**
	 * change file permission
	 */
	public static void changeFilePermission(String filePath)
	{
		changeFilePermission(filePath, true);
	}
	
	/**
	 * change file permission
	 */
	public static void changeFilePermission(String filePath, boolean isDirectory)
	{
		changeFilePermission(new File(filePath), isDirectory);
	}
	
	/**
	 * change file permission
	 */
	public static void changeFilePermission(File file)
	{
		changeFilePermission(file, true);
	}
	
	/**
	 * change file permission
	 */
	public static void changeFilePermission(File file, boolean isDirectory)
	{
		if (!file.exists()) {
			return;
		}
		
		// The false ownerOnly argument grants read, write and execute to all users, not just the
		// owner.
		file.setReadable(true, false);
		file.setWritable(true, false); 
		file.setExecutable(true, false);

		if (file.isDirectory()) {
			file.setExecutable(true, false);			
			// The flag chooses whether the change recurses into the directory's contents.
			if(isDirectory){
				File[] files = file.listFiles();
				if (files == null)
					return;
				for (int i = 0; i < files.length; i++)
					changeFilePermission(files[i],isDirectory);
			}
		}
	}
	
	public static int read(InputStream in, byte[] readBuffer) throws IOException
	{
		return read(in, readBuffer, 0, readBuffer.length);
	}
	
	public static int read(InputStream in, byte[] readBuffer, int offset, int length) throws IOException
	{
		int len, readLen = 0;
		while (readLen < length) {
			// A single read may return fewer bytes than asked, so the loop keeps asking for the
			// remainder at the advancing offset.
			len = in.read(readBuffer, offset + readLen, length - readLen);
			if (len < 0) {
				// End of stream returns the negative value even if some bytes were already placed
				// in the buffer.
				return len;
			}
			if (len == 0) {
				break;
			}
			readLen += len;
		}
		
		return readLen;
	}

	public static int read(InputStream in, OutputStream out, int contentLength) throws IOException
	{
		int readLen;
		int readCnt = 0;
		byte[] buf = new byte[8192];        
		while (readCnt < contentLength) { 
			// Copies in chunks of at most 8192 bytes; for contentLength 20000 the reads ask for
			// 8192, 8192, then 3616.
			int len = contentLength-readCnt;
			
			if (len >= 8192) {
				len = 8192;
			}
			
			readLen = in.read(buf, 0, len);
			
			if (readLen < 0) {
				return readLen;
			} else if (readLen == 0) {
				break;
			}
			
			out.write(buf, 0, readLen);
			readCnt += readLen;
		}
		return readCnt;
	}
	
	public static void write(OutputStream out, byte[] writeBuffer) throws IOException
	{
		out.write(writeBuffer);
	}

	public static void write(OutputStream out, byte[] writeBuffer, int offset, int length) throws IOException
	{
		out.write(writeBuffer, offset, length);
	}

	public static void write(OutputStream out, InputStream in, int contentLength) throws IOException
	{
		read(in, out, contentLength);
	}
	
	public static byte[] encodeBase64(byte[] param) throws Exception {
		// The codec class is looked up by name, so it only has to be on the classpath when this is
		// called; otherwise ClassNotFoundException is thrown. The static method is invoked, so the
		// target argument has no effect.
		Class<?> base64Class = Class.forName("org.apache.commons.codec.binary.Base64");
		Method base64method = base64Class.getMethod("encodeBase64", byte[].class);
		return (byte[])base64method.invoke(base64Class, param);
	}
	
	public static byte[] decodeBase64(byte[] param) throws Exception  {
		Class<?> base64Class = Class.forName("org.apache.commons.codec.binary.Base64");
		Method base64method = base64Class.getMethod("decodeBase64", byte[].class);
		return (byte[])base64method.invoke(base64Class, param);
	}
}
