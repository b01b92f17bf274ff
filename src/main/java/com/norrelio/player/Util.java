/*
 * Static helpers for the player. They copy streams and asset folders into files, remove directory
 * trees, read the screen size and display metrics, and build a user agent string. They also read
 * and write small system files by path and check feature names in BuildCompat.ADAPI.OPTIONS.
 * copyAssetsToDir walks asset folders recursively and hands each file to copyInputStreamToFile.
 * That method rewrites only the part of the target that differs from the input.
 */
package com.norrelio.player;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.norrelio.compat.os.BuildCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;

public class Util {
	private static final boolean DEBUG = false;
	private static final String TAG = Util.class.getSimpleName();
	
	private static void Logi(String msg) { if (DEBUG) { Log.i(TAG, msg); } }
	private static void Logd(String msg) { if (DEBUG) { Log.d(TAG, msg); } }
	
	/**
	 * Each input chunk is compared with the bytes at the same place in the existing file, and
	 * nothing is written while they match. At the first chunk that differs, or where the file
	 * ends, the file is cut at that chunk's start, and that chunk and every later one are
	 * appended. Example with full 16 KB reads: a 40000-byte input that differs at byte 20000 cuts
	 * the file at 16384 and writes the remaining 23616 bytes.
	 */
	public static void copyInputStreamToFile(InputStream in, String outFile) throws Exception {
		final RandomAccessFile out = new RandomAccessFile(outFile, "rw");
		try {
			final int BUF_SIZE = 16 * 1024; 			//buffers
			byte[] inBuf = new byte[BUF_SIZE], outBuf = new byte[BUF_SIZE]; 
			long pos = 0; 								//input/output data position
			boolean truncateOut = false; 				//flag that output is truncated
			
			// A read of zero or -1 ends the copy. An interrupt of the calling thread aborts it
			// between chunks with InterruptedException.
			for (int readCount; (readCount = in.read(inBuf)) > 0;) {
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				
				int eq = 0; //equal sequence length
				
				if (!truncateOut) {
					//Out file was not truncated. 
					//Search for difference between input and output bytes
					
					int outReadCount = out.read(outBuf, 0, readCount);
					
					// ByteBuffer equality compares both length and content, so a shorter read from
					// the file also counts as a difference.
					if (outReadCount <= 0
							|| !ByteBuffer.wrap(inBuf, 0, readCount).equals(ByteBuffer.wrap(outBuf, 0, outReadCount))) {
						//Output ended or differs from input -> truncate right here
						eq = 0;
						out.seek(pos); out.setLength(eq + pos);
						truncateOut = true;
					}
				}
				
				if (truncateOut) {
					//Output file was truncated (for whatever reason so far); 
					//write all bytes from the input file to the end of the output file
					
					out.write(inBuf, eq, readCount - eq);
				}
				
				pos += readCount;
			}

			// Cuts off an old tail when the input is shorter than the existing file: a 10-byte
			// input that matches the start of a 30-byte file leaves 10 bytes.
			if (out.length() != pos) {
				//In case, output length is not the same as input's -> truncate right here
				out.setLength(pos); 
			}
		} finally {
			out.close();
		}
	}
	
	public static void copyAssetToFile(AssetManager am, String fullAssetPath, String newFileFullPath) throws Exception {
		InputStream in = am.open(fullAssetPath);
		try {
			copyInputStreamToFile(in, newFileFullPath);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Each entry is first opened as a file. A FileNotFoundException from that open means a
	 * directory, which is copied recursively into a subfolder of the same name. The same exception
	 * after a successful open is rethrown, because isDir has already been cleared.
	 */
	public static void copyAssetsToDir(AssetManager am, String fullDirAssetPath, String newDirFullPath) throws Exception {
		for (String assetName : am.list(fullDirAssetPath)) {
			String fullAssetPath = new File(fullDirAssetPath, assetName).getPath();
			File destFile = new File(newDirFullPath, assetName);
			String destFilePath = destFile.getPath();
			
			boolean isDir = true;
			try {
				InputStream in = am.open(fullAssetPath);
				try {
					isDir = false;
					
					File parentdir = destFile.getParentFile();
					if (!parentdir.exists()) {
						parentdir.mkdirs();
					}
					copyInputStreamToFile(in, destFilePath);
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				if (isDir) {
					copyAssetsToDir(am, fullAssetPath, destFilePath);
				} else {
					throw e;
				}
			}
		}
	}
	
	public static boolean createSubDirIfNotExists(File parentDir, String subDirName) {
		if (parentDir.isDirectory()) {
			File childDir = new File(parentDir, subDirName);
			if (childDir.exists() || childDir.mkdir()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true if the path does not exist and false if it is a plain file. Otherwise it
	 * deletes depth-first and stops with false at the first failed delete, which can leave part of
	 * the tree already removed.
	 */
	public static boolean removeDir(File dir) {
		if (!dir.exists()) {
			return true;
		}
		if (!dir.isDirectory()) {
			return false;
		}
		return doRemoveDir(dir);
	}

	private static boolean doRemoveDir(File dir) {
		Logi("Deleting dir: " + dir.getAbsolutePath());
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				if (!doRemoveDir(f)) {
					return false;
				}
			} else if (!f.delete()) {
				return false;
			}
		}
		return dir.delete();
	}
	
	/**
	 * Tries three sources in order and falls through to the next whenever a call throws:
	 * getRealSize by reflection, then the raw width and height methods by reflection, then
	 * getSize. If all three fail, it returns 0 by 0.
	 */
	public static Dimension getScreenDimension(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point ps = new Point();
		/* Trying getRealSize(Point) */
		try {
			Display.class.getMethod("getRealSize", Point.class).invoke(display, ps);
			return new Dimension(ps.x, ps.y);
		} catch (Exception e) {
		}
		
		/* Trying getRawWidth and getRawHeight */
		try {
			int w = (Integer)Display.class.getMethod("getRawWidth", new Class<?>[]{}).invoke(display);
			int h = (Integer)Display.class.getMethod("getRawHeight", new Class<?>[]{}).invoke(display);
			int dispRotation = display.getRotation();
			// Rotation values 1 and 3 are the 90 and 270 degree turns, so the raw width and height
			// are swapped for them.
			if ((1 & dispRotation) == 0) {
				return new Dimension(w, h);
			} else {
				return new Dimension(h, w);
			}
		} catch (Exception e) {
		}
		
		/* Trying Display.getSize(Point) */
		try {
			display.getSize(ps);
			return new Dimension(ps.x, ps.y);
		} catch (Exception e) {
		}
		
		return new Dimension(0, 0); /* Unable to determine screen dimension */
	}
	
	public static DisplayMetrics getDisplayMetrics(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		
		return dm;
	}
	
	/**
	 * Returns only the ADAPI extra when the given string is empty or FACTORY_DEFAULTS contains
	 * "ADAPI_1". Otherwise it returns the given string unchanged if the extra is empty, or the
	 * string and the extra joined by one space.
	 */
	public static String createUserAgentString(Context context, String origUserAgentString) { 
		final String adapiUA = BuildCompat.ADAPI.getUserAgentExtra(context);
		return TextUtils.isEmpty(origUserAgentString) || BuildCompat.ADAPI.FACTORY_DEFAULTS.contains("ADAPI_1") 
				? adapiUA
				: TextUtils.isEmpty(adapiUA) 
					? origUserAgentString
					: origUserAgentString + " " + adapiUA; 
	}
	
	/**
	 * Writes the value as UTF-8 bytes, replacing the file's contents; IO errors are swallowed and
	 * the method returns normally.
	 */
	public static void writeSysClass(String sysClassFile, String value) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(sysClassFile);
			out.write(value.getBytes("UTF-8"));
		} catch (IOException e) {
		} finally {
			if (out != null) {
				try { out.close(); } catch (IOException e) {}
			}
		}
	}
	
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
	
	/**
	 * Reads at most 512 bytes, looping until the buffer is full or the stream ends. Returns null
	 * if the file is missing or a read fails, and an empty array for an empty file.
	 */
	public static byte[] readSysClassAsByteArray(String sysClassFile) {
		final byte[] valueBytes = new byte[512];
		int valueBytesNum = 0;
		final InputStream in;
		try {
			in = new FileInputStream(sysClassFile);
		} catch (FileNotFoundException e) { 
			return null;
		}
		try {
			for (int readCount; (readCount = in.read(valueBytes, valueBytesNum, valueBytes.length - valueBytesNum)) > 0;) {
				valueBytesNum += readCount;
			}
			
			return valueBytesNum > 0 ? Arrays.copyOf(valueBytes, valueBytesNum) : EMPTY_BYTE_ARRAY;
		} catch (IOException e) {
		} finally {
			try { in.close(); } catch (IOException e) {}
		}
		return null;
	}
	
	/**
	 * Decodes with the platform default charset and falls back to defaultValue only when the read
	 * gave null, so an empty file yields an empty string.
	 */
	public static String readSysClassAsString(String sysClassFile, String defaultValue) {
		byte[] valueBytes = readSysClassAsByteArray(sysClassFile);
		return valueBytes != null ? new String(valueBytes) : defaultValue;
	}
	
	public static String readSysClassAsString(String sysClassFile) { 
		return readSysClassAsString(sysClassFile, ""); 
	}
	
	/**
	 * True when any one of the three option names is present.
	 */
	public static boolean isAVINSupported() {
		Set<String> opts = BuildCompat.ADAPI.OPTIONS;
		return opts.contains("AVIN") || opts.contains("CAM_OV2659") || opts.contains("HDMIIN");
	}
	
	public static boolean isHDMIIn() {
		Set<String> opts = BuildCompat.ADAPI.OPTIONS;
		return opts.contains("HDMIIN");
	}
	
	public static boolean isLightSupported() {
		Set<String> opts = BuildCompat.ADAPI.OPTIONS;
		return opts.contains("lightframe") || opts.contains("lightgpio") || opts.contains("lighttouch");
	}
}
