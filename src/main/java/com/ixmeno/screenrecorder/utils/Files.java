/*
 * Static file helpers that check and create paths under app or external storage and write streams
 * to files in chunks. The two gzip extractors and the asset copy share one pattern. Each calls
 * onStart, then writes each chunk while calling onProgress with the bytes so far and a total. It
 * ends with onFinish, or with onError and the message if anything throws, and closes its streams
 * in finally either way.
 */
package com.ixmeno.screenrecorder.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class Files {
	private static final String TAG = "Files";
	
	/**
	 * проверяет, существует ли файл с таким путем и именем
	 * @param sPath полный путь к файлу
	 * @return true, если файл существует
	 */
	public static boolean isFileExists(String sPath) {
		// Null and empty paths count as missing instead of being passed to File.
		if (TextUtils.isEmpty(sPath)){
			return false;
		}
		File oFile = new File(sPath);
		return oFile.exists();
	}
	
	/**
	 * Returns the app's private files folder plus sType, ending in a separator, and creates it if
	 * needed: sType "video" gives <filesDir>/video/.
	 */
	public static String getFilesPath(Context oContext, String sType){
    	String sRes = oContext.getFilesDir().getAbsolutePath() + File.separator + sType + File.separator;
    	
    	//если каталога для файлов нет, то создаем его
    	if (!new File(sRes).exists()){
    		new File(sRes).mkdirs();
    	}
    	
    	return sRes;
	}

	/**
	 * Splits on the separator and takes the last part, so "/a/b/c.mp4" gives "c.mp4"; a string
	 * without separators comes back whole.
	 */
	public static String extractFileName(String sFullFileName) {
		String[] arrHrefParts = sFullFileName.split(File.separator);
		return arrHrefParts[arrHrefParts.length - 1];
	}

	public static void createFilePath(String sFullFileNameDst) {
		// Removes "/c.mp4" from "/a/b/c.mp4" to leave "/a/b", the folder to create.
		String sPathDst = sFullFileNameDst.replace(File.separator + extractFileName(sFullFileNameDst), "");

		if(!new File(sPathDst).exists()){
			new File(sPathDst).mkdirs();
		}
	}

	/**
	 * Decompresses a gzip file to sPathOut by reading it twice: once to count the decompressed
	 * size for progress, once to copy. It returns true in every case, and failures show only
	 * through onError.
	 */
	public static boolean extractGzipFile(String sPathIn, String sPathOut, OnStatus onStatus){
		final int BUFFER = 1024 * 1024 * 2;

		Log.d(TAG, "start decompress file " + sPathIn);

		FileInputStream fis = null;
		FileOutputStream out = null;
		try{
			if (onStatus != null) {
				onStatus.onStart();
			}

			fis = new FileInputStream(sPathIn);
			GZIPInputStream gis = new GZIPInputStream(fis);
			BufferedInputStream in = new BufferedInputStream(gis);
			out = new FileOutputStream(sPathOut);
			// Skipping to the end of the gzip stream measures the decompressed length, which
			// becomes the progress total.
			long nSize = in.skip(Long.MAX_VALUE);
			Log.d(TAG, "in file size = " + nSize);
			// the skip used the stream up: read the file again from its start
			in.close();
			in = new BufferedInputStream(new GZIPInputStream(fis = new FileInputStream(sPathIn)));

			long nCount = 0;
			int nTmp = 0;
			// Each read takes up to 2 MB.
			byte[] data = new byte[BUFFER];

			while((nTmp = in.read(data)) != -1){
				nCount += nTmp;
				out.write(data, 0, nTmp);
				if (onStatus != null) {
					onStatus.onProgress(nCount, nSize);
				}
				Log.d(TAG, "decompress file progress " + nCount + " / " + nSize + " = " + ((float)nCount) / (float)nSize);
			}

			out.flush();
			out.close();
			in.close();

			if (onStatus != null) {
				onStatus.onFinish();
			}

		} catch (Exception e){
			e.printStackTrace();
			if (onStatus != null) {
				onStatus.onError(e.getLocalizedMessage());
			}
		} finally {
			closeStreams(fis, out);
		}

		Log.d(TAG, "finish decompress file " + sPathIn);
		return true;
	}

	/**
	 * Copies an asset to a full destination path and creates its parent folders first. The
	 * progress total is the count returned by skipping over the asset.
	 */
	public static void copyFileFromAssets(Context oContext, String sFileNameSrc, String sFileNameFullDst, OnStatus onStatus) {
		AssetManager oAssetsManager = oContext.getAssets();
		InputStream oIn = null;
		OutputStream oOut = null;
		try{
			if (onStatus != null) {
				onStatus.onStart();
			}
			Log.d(TAG, "copy file " + sFileNameSrc);

			oIn = oAssetsManager.open(sFileNameSrc);

			Log.d(TAG, "to new place: " + sFileNameFullDst);

			Files.createFilePath(sFileNameFullDst);

			oOut = new FileOutputStream(sFileNameFullDst);

			long nSize = oIn.skip(Long.MAX_VALUE);
			Log.d(TAG, "in file size = " + nSize);
			oIn.reset();

			int nCount = 0;
			int read = 0;
			byte[] buffer = new byte[1024];
			while ((read = oIn.read(buffer)) != -1) {
				oOut.write(buffer, 0, read);
				nCount += read;
				if (onStatus != null) {
					onStatus.onProgress(nCount, nSize);
				}
			}

			oIn.close();
			// Nulling after close keeps the finally block from closing these streams again.
			oIn = null;

			oOut.flush();
			oOut.close();
			oOut = null;

			if (onStatus != null) {
				onStatus.onFinish();
			}
		}catch(Exception e){
			e.printStackTrace();
			if (onStatus != null) {
				onStatus.onError(e.getLocalizedMessage());
			}
		}finally {
			if (oIn != null){
				try {
					oIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (oOut != null){
				try {
					oOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Uses the same copy loop as extractGzipFile, but the progress total is the compressed file's
	 * length, not the decompressed size. The count can therefore pass the total: a 1 MB file that
	 * expands to 3 MB ends at 3 MB of 1 MB.
	 */
	public static boolean extractDBFile(String sPathIn, String sPathOut, OnStatus onStatus){
		final int BUFFER = 1024 * 1024 * 2;

		Log.d(TAG, "start decompress file " + sPathIn);

		FileInputStream fis = null;
		FileOutputStream out = null;
		try{
			if (onStatus != null) {
				onStatus.onStart();
			}

			fis = new FileInputStream(sPathIn);
			GZIPInputStream gis = new GZIPInputStream(fis);
			BufferedInputStream in = new BufferedInputStream(gis);
			out = new FileOutputStream(sPathOut);

			File oFileIn = new File(sPathIn);
			long nSize = oFileIn.length();
			Log.d(TAG, "in file size = " + nSize);

			long nCount = 0;
			int nTmp = 0;
			byte[] data = new byte[BUFFER];

			while((nTmp = in.read(data)) != -1){
				nCount += nTmp;
				out.write(data, 0, nTmp);
				if (onStatus != null) {
					onStatus.onProgress(nCount, nSize);
				}
				Log.d(TAG, "decompress file progress " + nCount + " / " + nSize + " = " + ((float)nCount) / (float)nSize);
			}

			out.flush();
			out.close();
			in.close();

			if (onStatus != null) {
				onStatus.onFinish();
			}

		} catch (Exception e){
			e.printStackTrace();
			if (onStatus != null) {
				onStatus.onError(e.getLocalizedMessage());
			}
		} finally {
			closeStreams(fis, out);
		}

		Log.d(TAG, "finish decompress file " + sPathIn);
		return true;
	}

	/**
	 * Closes the file streams that an extraction opened, after an error too; closing them again
	 * after a normal end does nothing.
	 */
	private static void closeStreams(FileInputStream fis, FileOutputStream out) {
		try {
			if (fis != null) fis.close();
			if (out != null) out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds <external storage>/Android/data/<package> without creating it, and returns null when
	 * the storage root is missing or not a folder.
	 */
	public static String getExternalPath(Context oContext) {
		// проверяем, что внешнее хранилище существует и является каталогом
		File path = Environment.getExternalStorageDirectory();
		if (path.exists() && path.isDirectory()) {
			String sDirCheck = "/Android/data/" + oContext.getPackageName(); ///Android/data/<package_name>
			return path + sDirCheck;
		}
		return null;
	}


	/**
	 * Progress callbacks, invoked synchronously on the caller's thread. onStart comes first and
	 * onProgress follows each written chunk. onFinish or onError closes the sequence.
	 */
	public interface OnStatus {
		public void onStart();
		public void onProgress(long nCount, long nSize);
		public void onFinish();
		public void onError(String sError);
	}

}
