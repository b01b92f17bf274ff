/*
 * Runs storage commands described by a JSON options string: acquire and unacquire switch a storage
 * between USB mass-storage exposure and local use, while link and unlink place and remove files
 * under its root. run parses the options, resolves a "$name/path" target through a static map of
 * storages, waits until the root is writable for the commands that need it, and then calls the
 * nested Storage. Storage keeps a SQLite index in its .ADAPI folder recording each file's origin,
 * size and reference count, so an unlinked file can be kept as an unreferenced cache file and a
 * later link of the same origin can rename it into place. Each public Storage method is
 * synchronized and opens the index, does its work, then closes it.
 */
package com.norrelio.player;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norrelio.compat.os.BuildCompat;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*
 * FileUtilsJob is a job for managing files on a storage.
 *
 * The job options are JSON objects. The fields used by this job are:
 *
 *      command         The command to execute. Must be 'link', 'unlink',
 *                      'acquire' or 'unacquire'.
 *
 *      target          Storage target. The format is $<storage>,
 *                      where <storage> is the storage name.
 *                      If followed by '/', the path is relative to the storage
 *                      root, otherwise 'target' represents the storage root folder.
 *
 *      source          The source content. Used only by the 'link' command.
 *
 *      cacheControl    Used only by the 'link' command to look up the source
 *                      content. Default is 'auto'.
 *
 *      force           Used only by the 'link' command. If set to "true", the
 *                      job will override destination files. Default is false.
 *
 *      recursive       Used only by the 'unlink' command. If set to "true",
 *                      the job will delete whole folders and their child files
 *                      and folders. Default is "false".
 */
public class FileUtilsJob extends ThreadedJob
{
    private static final String TAG = "FileUtilsJob";
    private static final boolean DEBUG = false;

    // Matches the target URI.
    // - $           starts with the '$' character
    // - ([^/]*)     group(1): matches any number of characters until a '/' is found
    // - /*          matches zero or more '/' characters
    // - (/.*[^/])?  group(2): matches a '/', followed by zero or more characters, up to a last character which is not '/'
    // - /*          matches zero or more '/' characters
    private static final Pattern gTargetPattern = Pattern.compile("^\\$([^/]*)/*(/.*[^/])?/*$");

    // Maps each storage name to its storage.
    private static final HashMap<String, Storage> gStorageMap = new HashMap<String, Storage>();
    /**
     * Every FileUtilsJob returns this one static queue from getQueue.
     */
    private static Queue gQueue = new Queue("FileUtilsJob.Queue");

    static
    {
        // Only this device family registers a storage, named "sdcard"; on other devices the map
        // stays empty and every target fails the storage lookup.
        if("RK3288-ADAPI".equals(BuildCompat.ADAPI.FAMILY))
            gStorageMap.put("sdcard", new Storage("/mnt/external_sd"));
    }

    @Override
    protected void run(String optionsJson) throws Exception
    {
        JSONObject options = new JSONObject(optionsJson);

        // Extract the options.
        final String command = getString(options, "command");
        final String target = getString(options, "target");

        // Parse the target and get the corresponding file system paths.
        Matcher matcher = gTargetPattern.matcher(target);
        // The pattern is anchored at both ends, so find must match the whole target; anything not
        // starting with '$' is rejected.
        if(!matcher.find()) throw new Exception("target '" + target + "' is invalid");

        final String storageName = matcher.group(1);
        // A missing or empty path means the storage root, and runs of slashes collapse, so
        // "$sdcard/a//b" becomes "/a/b".
        final String targetPath = (matcher.group(2) == null || matcher.group(2).isEmpty() ? File.separator : matcher.group(2).replaceAll("/+", File.separator));
        // Any exact ".." segment is refused so the path cannot climb above the storage root; a
        // segment such as "a..b" still passes.
        if(hasParentSegment(targetPath)) throw new Exception("target '" + target + "' is invalid");

        // Get the storage.
        Storage storage;
        // Unknown names, including the empty name in "$" or "$/x", throw.
        if((storage = gStorageMap.get(storageName)) == null) throw new Exception("storage '" + storageName + "' is invalid");

        // Execute the command.
        if("acquire".equals(command))
        {
            if(DEBUG) logInfo("acquire: " + target);
            // Acquire turns off USB exposure of the storage, waits until its root is writable and
            // then reconciles the index with sync.
            acquireForStorage(storage);
            if(!waitForStorageReady(storage)) throw new Exception("storage is not ready");
            storage.sync();
        }
        else if("unacquire".equals(command))
        {
            if(DEBUG) logInfo("unacquire: " + target);
            // Unacquire does not wait for readiness; it only hands the storage back to USB mass
            // storage.
            unacquireForStorage(storage);
        }
        else if("link".equals(command))
        {
            final String source = getString(options, "source");
            final String cacheControl = getString(options, "cacheControl", "auto");
            final String force = getString(options, "force", "false");
            if(DEBUG) logInfo("link: cacheControl=" + cacheControl + ", force = " + force + ", " + target + " => " + source);

            String sourceDataFile;
            // A null data file for the source aborts before the storage is touched.
            if((sourceDataFile = getContentDataFile(source, cacheControl)) == null) throw new Exception("source is not available: " + source);
            if(DEBUG) logInfo("link: sourceDataFile = " + sourceDataFile);

            if(!waitForStorageReady(storage)) throw new Exception("storage is not ready");
            // Only the exact string "true" enables force; "TRUE" or "yes" count as false.
            storage.link(targetPath, sourceDataFile, "true".equals(force));
        }
        else if("unlink".equals(command))
        {
            String recursive = getString(options, "recursive", "false");
            if(DEBUG) logInfo("unlink: recursive = " + recursive + ", " + target);

            if(!waitForStorageReady(storage)) throw new Exception("storage is not ready");
            // internal is false, so reserved folders are skipped and a file whose origin still
            // matches may be moved into the cache instead of deleted.
            storage.unlink(targetPath, "true".equals(recursive), false);
        }
        else throw new Exception("command '" + command + "' is not supported");
    }

    @Override
    protected Queue getQueue()
    {
        return gQueue;
    }

    /**
     * Any failure of the lookup, such as a missing key, yields defaultValue.
     */
    private static String getString(JSONObject jsonObject, String name, String defaultValue)
    {
        try
        {
            return jsonObject.getString(name);
        }
        catch(Exception e)
        {
        }
        return defaultValue;
    }

    private static String getString(JSONObject jsonObject, String name)
    {
        // Required fields fall back to "", so a missing target fails the pattern and a missing
        // command ends in the "not supported" exception.
        return getString(jsonObject, name, "");
    }

    private static boolean hasParentSegment(String path)
    {
        for(String segment : path.split(Pattern.quote(File.separator)))
        {
            if("..".equals(segment)) return true;
        }
        return false;
    }

    private void acquireForStorage(Storage storage) throws Exception
    {
        // Turns off USB mass storage and sets the USB function to none.
        iaCall("/v2/android.os.storage.StorageManager/disableUsbMassStorage", "{}");
        iaCall("/v2/android.hardware.usb.UsbManager/setCurrentFunction", "{function:\"none\",makeDefault:false}");
    }

    private void unacquireForStorage(Storage storage) throws Exception
    {
        iaCall("/v2/android.os.storage.StorageManager/enableUsbMassStorage", "{}");
        try
        {
            // One-second pause between enabling mass storage and switching the USB function; an
            // interrupt only shortens it.
            Thread.sleep(1000);
        }
        catch(InterruptedException e)
        { }
        iaCall("/v2/android.hardware.usb.UsbManager/setCurrentFunction", "{function:\"mass_storage\",makeDefault:false}");
    }

    /**
     * Polls every five seconds on this job's monitor, so a notify on the job wakes it early;
     * returns false only once interrupted() reports true.
     */
    private boolean waitForStorageReady(Storage storage)
    {
        synchronized(this)
        {
            while(!interrupted())
            {
                if(storage.ready()) return true;
                try
                {
                    wait(5000);
                }
                catch(Exception e)
                { }
            }
        }
        return false;
    }

    private static void logError(String message)
    {
        Log.e(TAG, message);
    }

    private static void logDebug(String message)
    {
        if(DEBUG) Log.d(TAG, message);
    }

    private static void logInfo(String message)
    {
        if(DEBUG) Log.i(TAG, message);
    }

    // Underlying storage abstraction
    private static class Storage
    {
        //
        // Private definitions and types.
        //
        private static final int DB_VERSION = 1;
        /**
         * Cache files in .ADAPI are temporary files created with this prefix.
         */
        private static final String CACHE_PREFIX = "CACHE-";
        private static final String DB_NAME = "INDEX.DB";
        private static final String LOST_TARGET_PATH = File.separator + "LOST.DIR";
        private static final String ADAPI_TARGET_PATH = File.separator + ".ADAPI";
        /**
         * Matched against the first path segment only, ignoring case.
         */
        private static final Pattern gReservedFolderPattern = Pattern.compile("^(System Volume Information|LOST.DIR|\\.ADAPI)$", Pattern.CASE_INSENSITIVE);

        //
        // Private fields.
        //
        private final File mRoot;
        private final File mLostDir;
        private final File mAdapiDir;
        private final File mDbFile;
        /**
         * Non-null only between open and close inside one public call.
         */
        private SQLiteDatabase mDatabase;

        public Storage(String rootPath)
        {
            mDatabase = null;

            mRoot = new File(rootPath);
            mLostDir = new File(mRoot, LOST_TARGET_PATH);
            mAdapiDir = new File(mRoot, ADAPI_TARGET_PATH);
            mDbFile = new File(mAdapiDir, DB_NAME);
        }

        //
        // Public methods.
        //
        public boolean ready()
        {
            // Readiness is judged only by whether the root folder is writable.
            return mRoot.canWrite();
        }

        /**
         * sync, link and unlink share one shape: locked on the storage, open the index, do the
         * locked work, and close the index in finally even when the work throws.
         */
        public synchronized void sync() throws Exception
        {
            try
            {
                open();
                sync_locked();
            }
            catch(Exception e)
            {
                throw e;
            }
            finally
            {
                close();
            }
        }

        public synchronized void link(final String targetPath, final String sourceDataFile, final boolean force) throws Exception
        {
            try
            {
                open();
                link_locked(targetPath, sourceDataFile, force);
            }
            catch(Exception e)
            {
                throw e;
            }
            finally
            {
                close();
            }
        }

        public synchronized void unlink(final String targetPath, final boolean recursive, final boolean internal) throws Exception
        {
            try
            {
                open();
                unlink_locked(targetPath, recursive, internal);
            }
            catch(Exception e)
            {
                throw e;
            }
            finally
            {
                close();
            }
        }

        //
        // Private non-blocking methods.
        //
        protected void open() throws Exception
        {
            // At most two tries: if the first open fails, .ADAPI is wiped and recreated so a
            // damaged index is discarded, and a second failure is thrown.
            for(int attempt = 0; attempt < 2; attempt++)
            {
                try
                {
                    close();
                    mDatabase = SQLiteDatabase.openOrCreateDatabase(mDbFile, null);
                    // A new database file reports version 0, so it gets the schema and version 1;
                    // an existing version-1 file is used as is.
                    if(mDatabase.getVersion() != DB_VERSION) create_table();
                    return;
                }
                catch(Exception e)
                {
                    close();
                    if(attempt > 0) throw e;
                    try
                    {
                        // mDatabase is null after close, so this unlink only removes files; its
                        // errors are ignored so the retry still happens.
                        unlink_locked(ADAPI_TARGET_PATH, true, true);
                        mAdapiDir.mkdirs();
                    }
                    catch(Exception ee)
                    { }
                }
            }
        }

        protected void close()
        {
            try
            {
                // Can be called repeatedly; errors while closing are ignored.
                if(mDatabase != null)
                {
                    mDatabase.close();
                    mDatabase = null;
                }
            }
            catch(Exception e)
            {
            }
        }

        protected void create_table() throws Exception
        {
            try
            {
                mDatabase.beginTransaction();
                // One row per path, since inserting an existing path replaces the old row; seq
                // grows with each insert and serves as age for eviction, and refs is 1 for placed
                // target files and 0 for cache files.
                mDatabase.execSQL("CREATE TABLE IF NOT EXISTS entry ( seq INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE ON CONFLICT REPLACE, origin TEXT, size INTEGER, refs INTEGER )");
                mDatabase.execSQL("CREATE INDEX IF NOT EXISTS entryOrigin ON entry ( origin )");
                mDatabase.setVersion(DB_VERSION);
                mDatabase.setTransactionSuccessful();
            }
            catch(Exception e)
            {
                throw e;
            }
            finally
            {
                // Without setTransactionSuccessful, endTransaction rolls the schema change back.
                mDatabase.endTransaction();
            }
        }

        protected void cleanup(final String selection, final String[] selectionArgs, final String orderBy, long requiredSpace)
        {
            // Always aims for 64 MB free beyond the need; e.g. needing 10 MB with 70 MB usable
            // gives a 74 MB goal, so eviction starts. A negative need lowers the goal.
            requiredSpace += 64 * 1024 * 1024;      // 64 MB
            if(mRoot.getUsableSpace() >= requiredSpace) return;

            // Deletes matching rows in orderBy order, each together with its file, and stops as
            // soon as the goal is met; if the rows run out it returns without error.
            final Cursor cursor = mDatabase.query("entry", new String[] { "seq", "path" }, selection, selectionArgs, null, null, orderBy);
            try
            {
                if(cursor.moveToFirst())
                {
                    do
                    {
                        final long seq = cursor.getLong(0);
                        final String path = cursor.getString(1);
                        mDatabase.delete("entry", "seq = ?", new String[] { String.valueOf(seq) });
                        (new File(mRoot, path)).delete();
                        if(mRoot.getUsableSpace() >= requiredSpace) return;
                    }
                    while(cursor.moveToNext());
                }
            }
            finally
            {
                cursor.close();
            }
        }

        protected boolean is_reserved_folder(final String path, final boolean yesIfRoot)
        {
            try
            {
                // Only the first non-separator segment is checked: "/LOST.DIR/x" is reserved,
                // "/music/LOST.DIR" is not, and "/" or "" returns yesIfRoot.
                int i = 0;
                while(i < path.length())
                {
                    if(path.charAt(i) != File.separatorChar)
                    {
                        int j = path.indexOf(File.separatorChar, i);
                        if(j < 0)
                            return gReservedFolderPattern.matcher(path.substring(i)).matches();
                        return gReservedFolderPattern.matcher(path.substring(i, j)).matches();
                    }
                    i++;
                }
            }
            catch(Exception e)
            {
            }
            return yesIfRoot;
        }

        protected boolean is_reserved_folder(final String path)
        {
            return is_reserved_folder(path, false);
        }

        protected boolean is_reserved_folder_or_root(final String path)
        {
            return is_reserved_folder(path, true);
        }

        /**
         * Three passes: empty LOST.DIR (the folder itself stays, being reserved), delete cache
         * files in .ADAPI that have no index row, and drop index rows that no longer match their
         * files.
         */
        protected void sync_locked() throws Exception
        {
            int i;
            String[] list;

            // Delete stuff from LOST.DIR
            unlink_locked(LOST_TARGET_PATH, true, true);

            if(mDatabase == null)
            {
                // Database is unavailable - erase .ADAPI
                unlink_locked(ADAPI_TARGET_PATH, true, true);
                return;
            }

            // Iterate through the .ADAPI files.
            list = mAdapiDir.list();
            if(list != null)
            {
                i = 0;
                while(i < list.length)
                {
                    String name = list[i];
                    // Only CACHE- files are judged, so the index file and other entries in .ADAPI
                    // stay.
                    if(!".".equals(name) && !"..".equals(name) && name.startsWith(CACHE_PREFIX))
                    {
                        String path = ADAPI_TARGET_PATH + File.separator + name;
                        // Paths are stored relative to the root as "/.ADAPI/" plus the file name,
                        // the same form link and unlink insert.
                        final Cursor cursor = mDatabase.rawQuery("SELECT 1 FROM entry WHERE path = ? LIMIT 1", new String[] { path });
                        try
                        {
                            if(cursor.getCount() == 0)
                            {
                                unlink_locked(path, true, true);
                            }
                        }
                        finally
                        {
                            cursor.close();
                        }
                    }
                    i++;
                }
            }

            // Iterate through the database entries.
            final Cursor cursor = mDatabase.query("entry", new String[] { "seq", "path", "origin", "size", "refs" }, null, null, null, null, null);
            try
            {
                if(cursor.moveToFirst())
                {
                    do
                    {
                        final long seq = cursor.getLong(0);
                        final String dataPath = cursor.getString(1);
                        final String originPath = cursor.getString(2);
                        final long sizeRequired = cursor.getLong(3);
                        final long refs = cursor.getLong(4);

                        final File dataFile = new File(mRoot, dataPath);
                        final File originFile = new File(originPath);

                        boolean remove = false;

                        // A row goes when its origin is gone or changed size, when its data file
                        // is gone, or when a referenced file has the wrong size; e.g. origin 5000
                        // bytes and target 4000 bytes with refs 1 is removed. A cache row of the
                        // wrong size stays, since link recopies it. Only rows are deleted here,
                        // never files.
                        if(!originFile.isFile() || originFile.length() != sizeRequired)
                            remove = true;
                        else if(!dataFile.isFile() || (dataFile.length() != sizeRequired && refs != 0))
                            remove = true;

                        if(remove)
                        {
                            mDatabase.delete("entry", "seq = ?", new String[] { String.valueOf(seq) });
                        }
                    }
                    while(cursor.moveToNext());
                }
            }
            finally
            {
                cursor.close();
            }
        }

        /**
         * Puts a copy of sourceDataFile at targetPath, first by renaming an unreferenced cache
         * file of the same origin, else by copying into a new cache file and renaming that; if
         * either way fails, it falls back to a plain copy.
         */
        protected void link_locked(final String targetPath, final String sourceDataFile, final boolean force) throws Exception
        {
            final File targetFile = new File(mRoot, targetPath);
            final File targetParentDir = targetFile.getParentFile();

            // Test for reserved and existing files.
            if(is_reserved_folder_or_root(targetPath)) throw new Exception("cannot link to '" + targetPath + "'");
            if(targetFile.exists())
            {
                // force removes the existing target, folders recursively, through unlink, so a
                // file whose origin still matches may be cached first.
                if(force) unlink_locked(targetPath, true, false);
                else throw new Exception("cannot link to '" + targetPath + "'");
            }

            if(targetParentDir != null) targetParentDir.mkdirs();

            if(mDatabase != null)
            {
                File sourceFile = new File(sourceDataFile);
                // Picks the largest unreferenced cache row for this source.
                final Cursor cursor = mDatabase.query("entry", new String[] { "seq", "path" }, "origin = ? AND refs = 0", new String[] { sourceDataFile }, null, null, "size DESC", "1");

                try
                {
                    boolean ready = false;

                    try
                    {
                        // Search in database to see if there is a dangling file
                        // which corresponds to the source file.
                        if(cursor.moveToFirst())
                        {
                            final long seq = cursor.getLong(0);
                            final String dataPath = cursor.getString(1);
                            final File dataFile = new File(mRoot, dataPath);

                            // If we've found a candidate, and it's not the same size as the source, copy the source
                            // file to the candidate.
                            if(dataFile.length() != sourceFile.length())
                            {
                                // Frees room for the size difference while protecting the
                                // candidate; e.g. a 30 MB source and a 10 MB cache file need 20 MB
                                // plus the 64 MB headroom.
                                cleanup("refs = 0 AND seq != ?", new String[] { String.valueOf(seq) }, "seq ASC", sourceFile.length() - dataFile.length());

                                // The candidate is overwritten with the source so its size
                                // matches.
                                Util.copyInputStreamToFile(new FileInputStream(sourceDataFile), dataFile.getAbsolutePath());
                            }

                            // The cache row is removed before the rename; a referenced row for the
                            // target is added below.
                            mDatabase.delete("entry", "seq = ?", new String[] { String.valueOf(seq) });

                            // A failed rename deletes the candidate, and the exception is caught
                            // below so the plain copy runs.
                            if(!dataFile.renameTo(targetFile))
                            {
                                dataFile.delete();
                                throw new Exception("cannot move '" + dataPath + "' to '" + targetPath + "'");
                            }
                        }
                        else        // no appropriate cache files for this source - create one
                        {
                            // Create a temporary file.
                            File adapiFile = File.createTempFile(CACHE_PREFIX, "", mAdapiDir);

                            // Create a temporary entry.
                            ContentValues values = new ContentValues();
                            String adapiPath = ADAPI_TARGET_PATH + File.separator + adapiFile.getName();
                            values.put("path", adapiPath);
                            values.put("origin", sourceDataFile);
                            values.put("size", sourceFile.length());
                            values.put("refs", 0L);
                            // This temporary row marks the new cache file during the copy, and the
                            // cleanup after it skips that path; the target is absent by now, so
                            // its length() is 0 and the full source size is requested.
                            mDatabase.insert("entry", null, values);

                            // Clean up the database.
                            cleanup("refs = 0 AND path != ?", new String[] { adapiPath }, "seq ASC", sourceFile.length() - targetFile.length());

                            Util.copyInputStreamToFile(new FileInputStream(sourceDataFile), adapiFile.getAbsolutePath());

                            // The temporary row is dropped once the copy is done, before the
                            // rename.
                            mDatabase.delete("entry", "path = ?", new String[] { adapiPath });

                            if(!adapiFile.renameTo(targetFile))
                            {
                                adapiFile.delete();
                                throw new Exception("cannot move '" + adapiPath + "' to '" + targetPath + "'");
                            }
                        }

                        // This is either a new file or a candidate file. Its size is correct.
                        ContentValues values = new ContentValues();
                        values.put("path", targetPath);
                        values.put("origin", sourceDataFile);
                        values.put("size", sourceFile.length());
                        values.put("refs", 1L);
                        // Records the placed file as referenced; an older row for the same path is
                        // replaced.
                        mDatabase.insert("entry", null, values);

                        ready = true;
                    }
                    catch(Exception e)
                    {
                        // Any other failure is swallowed and falls through to the plain copy
                        // below; an interrupt still propagates.
                        if(e instanceof InterruptedException) throw e;
                    }

                    if(ready) return;
                }
                finally
                {
                    cursor.close();
                }
            }

            //
            // We are here only if the database is unavailable or the cached link failed.
            //

            Util.copyInputStreamToFile(new FileInputStream(sourceDataFile), targetFile.getAbsolutePath());
        }

        /**
         * Removes targetPath, recursing into folders when asked; reserved folders and the root are
         * emptied but kept, and files with an index row may be moved into the cache.
         */
        protected void unlink_locked(final String targetPath, final boolean recursive, final boolean internal) throws Exception
        {
            final File targetFile = new File(mRoot, targetPath);

            // Test for reserved files.
            if(!internal && is_reserved_folder(targetPath)) return;

            // A missing target is not an error.
            if(!targetFile.exists()) return;

            if(recursive)
            {
                // Avoids a doubled separator at the root: "/" + "a" but "/music/" + "a".
                final String childPath = (targetPath.equals(File.separator) ? targetPath : targetPath + File.separator);
                final String[] list = targetFile.list();
                if(list != null)
                {
                    for(int i = 0; i < list.length; i++)
                    {
                        final String name = list[i];
                        if(!".".equals(name) && !"..".equals(name))
                            unlink_locked(childPath + name, recursive, internal);
                    }
                }
            }

            if(targetFile.isDirectory() && is_reserved_folder_or_root(targetPath)) return;

            // At this point, all child files and folders are deleted, or recursive == false.
            // If it's a file with cache available, remove the database entry and move the file to the cache.
            // If all else fails, delete the file or folder.

            if(targetFile.isFile() && mDatabase != null)
            {
                final Cursor cursor = mDatabase.query("entry", new String[] { "seq", "origin" }, "path = ?", new String[] { targetPath }, null, null, null, "1");
                try
                {
                    if(cursor.moveToFirst())
                    {
                        // Found a dead reference in the dependencies database.
                        final long seq = cursor.getLong(0);
                        final String originPath = cursor.getString(1);

                        mDatabase.delete("entry", "seq = ?", new String[] { String.valueOf(seq) });

                        File originFile = new File(originPath);
                        // Only external unlinks whose origin still has the same length turn the
                        // file into a cache entry with refs 0, so a later link of that source can
                        // rename instead of copy.
                        if(!internal && originFile.isFile() && originFile.length() == targetFile.length())
                        {
                            // Create a temporary file.
                            File adapiFile = File.createTempFile(CACHE_PREFIX, "", mAdapiDir);

                            // Create a temporary entry.
                            ContentValues values = new ContentValues();
                            values.put("path", ADAPI_TARGET_PATH + File.separator + adapiFile.getName());
                            values.put("origin", originPath);
                            values.put("size", targetFile.length());
                            values.put("refs", 0L);
                            // insert returns -1 on failure, in which case the file is deleted as
                            // usual.
                            if(mDatabase.insert("entry", null, values) >= 0)
                            {
                                // Move the file into the cache; on failure it is deleted below.
                                if(targetFile.renameTo(adapiFile)) return;
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    // Continue with the usual delete
                }
                finally
                {
                    cursor.close();
                }
            }

            // Files and empty folders are deleted; a non-empty folder with recursive false fails
            // here and throws.
            if(!targetFile.delete()) throw new Exception("cannot delete '" + targetFile.getAbsolutePath() + "'");
        }
    }
}
