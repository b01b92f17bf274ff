/*
 * Copies the player's native libraries and data assets out of the APK and starts the native
 * player, once until uninitialized. A single lazily created instance does the work under its
 * monitor, in order. It copies the libraries into a private app directory and loads them with
 * their listed dependencies. It then rebuilds a directory tree under external files storage,
 * copies the data assets, measures a low-storage threshold and calls nativeInitialize. Most
 * failing steps return false with mInitialized unset, so a later call starts over.
 */
package com.norrelio.player;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.storage.StorageManager;
import android.util.Log;

import com.norrelio.compat.os.BuildCompat;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

public class LibraryLoader 
{
	private static final String TAG = "LibraryLoader";
	private static final String INTERNAL_STORAGE_LIBRARY_DIR = "libs";
	private static final String ASSET_LIBRARY_DIR = "libs";
	private static final String[] NEEDED_LIBRARIES =
	{
		"libsmilplayer.so"
	};
	
    private static LibraryLoader gInstance = null;
    
	public static boolean initialize(Context context, SmilPlayer p, String setupCommand)
	{
		if (gInstance == null)
			gInstance = new LibraryLoader();
		if (gInstance != null)
			return gInstance.syncInitialize(context, p, setupCommand);
		return false;
	}

	public static void uninitialize(Context context)
	{
		if (gInstance != null)
			gInstance.syncUninitialize(context);
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		logInfo("call nativeUninitialize() from finalize()");
		nativeUninitialize();
	}

	private boolean mInitialized = false;
	
	private LibraryLoader()
	{
	}

	private void logInfo(String message) 
	{
		Log.i(TAG, message);
	}

	private void logError(String message) 
	{
		Log.e(TAG, message);
	}

	private static native int nativeInitialize(SmilPlayer player, String sysRootDir, String cacheRootDir, String libraryDir, String setupCommand, String playerId, long storageLowBytes);
	private static native int nativeUninitialize();

	private synchronized boolean syncInitialize(Context context, SmilPlayer player, String setupCommand)
	{
		if (mInitialized)
			return true;
		
		if (context == null)
			return false;

		AssetManager assetManager = context.getAssets();
		
		File sysRootDir = context.getExternalFilesDir(null);
		File cacheRootDir = context.getExternalCacheDir();
		File libraryDir = context.getDir(INTERNAL_STORAGE_LIBRARY_DIR, Context.MODE_PRIVATE);
		// getExternalFilesDir and getExternalCacheDir return null when shared storage is
		// unavailable, and nothing below can proceed without them.
		if ((sysRootDir == null) || (cacheRootDir == null))
		{
			logError("External storage is not ready");
			return false;
		}
		
		logInfo("sysRootDir = " + sysRootDir + ", cacheRootDir = " + cacheRootDir + ", libraryDir = " + libraryDir);
		
		// copy libraries
		try
		{
			Timer timer = new Timer();
			Util.copyAssetsToDir(assetManager, ASSET_LIBRARY_DIR, libraryDir.getPath());
			logInfo("Elapsed time = " + timer.elapsedTimeInMillis());
		}
		catch (Exception e)
		{
			logError("Failed to copy libraries: " + e.toString());
			return false;
		}

		// load libraries
		try
		{
			File depFile;
			for (String needed : NEEDED_LIBRARIES)
			{
				// A "<name>.deps" file lists, separated by whitespace, libraries to load first and
				// in order. Splitting on single whitespace characters leaves empty entries:
				// "liba.so\n\nlibb.so" gives "liba.so", "", "libb.so", and the empty one is
				// skipped.
				depFile = new File(libraryDir, needed + ".deps");
				if (depFile.exists())
				{
					for (String dep : Util.readSysClassAsString(depFile.getPath()).split("\\s"))
						if (!dep.isEmpty())
							System.load(new File(libraryDir, dep).getPath());
				}
				System.load(new File(libraryDir, needed).getPath());
			}
		}
		catch (Exception | UnsatisfiedLinkError e)
		{
			logError("Failed to load libraries: " + e.toString());
			return false;
		}
		
		// clean 
		if (!Util.removeDir(new File(sysRootDir, "widgets")))
			return false;
		File oldDbDir = new File(sysRootDir, "var/xmp/db/clearberkeleydb");
		// If the old database subdirectory exists, the whole var/xmp/db tree is deleted and then
		// recreated empty below.
		if (oldDbDir.exists())
		{
			logError("clearberkeleydb.exists under " + sysRootDir);
			Util.removeDir(new File(sysRootDir, "var/xmp/db"));
		}

		// create required directories
		if (! (Util.createSubDirIfNotExists(sysRootDir, "etc") &&
			   Util.createSubDirIfNotExists(sysRootDir, "var") &&
			   Util.createSubDirIfNotExists(sysRootDir, "var/run") &&
			   Util.createSubDirIfNotExists(sysRootDir, "var/log") &&
			   Util.createSubDirIfNotExists(sysRootDir, "var/xmp") &&
			   Util.createSubDirIfNotExists(sysRootDir, "var/xmp/db") &&
			   Util.createSubDirIfNotExists(sysRootDir, "var/xmp/images") &&
			   Util.createSubDirIfNotExists(sysRootDir, "var/xmp/translator") &&
			   Util.createSubDirIfNotExists(sysRootDir, "widgets") &&
			   Util.createSubDirIfNotExists(libraryDir, "jxcore")) )
		{
			logError("Failed to create required directories under " + sysRootDir);
			return false;
		}
		if (! Util.createSubDirIfNotExists(cacheRootDir, "objects") )
		{
			logError("Failed to create required directories under " + cacheRootDir);
			return false;
		}
		
		// copy assets
		Hashtable<String, String> copyList = new Hashtable<String, String>();
		copyList.put("etc", sysRootDir + "/etc");
		copyList.put("images", sysRootDir + "/var/xmp/images");
		copyList.put("translator", sysRootDir + "/var/xmp/translator");
		copyList.put("jxcore", libraryDir + "/jxcore");
		copyList.put("anytiles/server", libraryDir + "/jxcore");
		
		// move cache files to db directory
		oldDbDir = new File(sysRootDir, "var/xmp/db");
		// Each plain file at the top of the cache root is moved into var/xmp/db, or deleted if the
		// rename fails. Subdirectories such as objects stay, and per-file errors are ignored.
		for (File f : cacheRootDir.listFiles())
		{
			try
			{
				if (f.isFile())
				{
					File newDbFile = new File(oldDbDir, f.getName());
					logInfo("move '" + f.getPath() + "' to '" + newDbFile.getPath() + "'");
					if (!f.renameTo(newDbFile))
						f.delete();
				}
			}
			catch (Exception e)
			{
			}
		}
		
		try
		{
			Enumeration<String> copyKeys = copyList.keys();
			while (copyKeys.hasMoreElements()) 
			{
				String srcPath = copyKeys.nextElement();
				String destPath = copyList.get(srcPath);
				logInfo("Copying assets: " + srcPath + "/* => " + destPath + "/*");
				Util.copyAssetsToDir(assetManager, srcPath, destPath);
			}
		}
		catch (Exception e)
		{
			logError("Failed to copy assets: " + e);
			return false;
		}

		// The value stays -1 when the lookup fails. One device family gets 0; the others ask
		// StorageManager, through reflection, for getStorageLowBytes of the cache directory.
		long storageLowBytes = -1;
		try
		{
			if ("AML8726M3-ADAPI".equals(BuildCompat.ADAPI.FAMILY))
			{
				storageLowBytes = 0;
			}
			else
			{
				Method m = StorageManager.class.getMethod("getStorageLowBytes", File.class);
				storageLowBytes = (Long)m.invoke(context.getSystemService(Context.STORAGE_SERVICE), cacheRootDir);
			}
		}
		catch (Exception e)
		{
		}

		String playerID = BuildCompat.ADAPI.getPlayerId(context);
		
		int error = nativeInitialize(player, sysRootDir.getPath(), cacheRootDir.getPath(), libraryDir.getPath(), setupCommand, playerID, storageLowBytes);
		if (error != 0)
		{
			logError("Failed to initialize xmp-libs, error = " + error);
			return false;
		}

		mInitialized = true;

		return true;
	}
	
	public synchronized void syncUninitialize(Context context)
	{
		// Shuts down the native side only if initialization completed, so repeated calls do
		// nothing extra.
		if (mInitialized)
		{
			nativeUninitialize();
			mInitialized = false;
		}
	}
}
