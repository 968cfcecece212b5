/*
 * Moves video files saved under earlier names into the directories used by MTAFileDownloader,
 * renaming each to the file name in its topic's current video URL. sync starts one background
 * thread that builds an old-to-new name table from the current profile's product. The thread then
 * processes the old external folder first and the app's internal files directory second. A running
 * flag checked under _syncLock keeps a second sync from starting while one is active, and moved
 * files get the timestamp from AppUtils as their last-modified time.
 */
package com.jalrerel.student.common;

import android.content.Context;
import android.os.Environment;

import com.jalrerel.student.dto.Chapter;
import com.jalrerel.student.dto.Product;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.Subject;
import com.jalrerel.student.dto.Topic;

import java.io.File;
import java.util.Hashtable;

public class LegacyVideoManager {

    /**
     * Guards both creation of the singleton and the check-and-set of _isRunning.
     */
    private static final Object _syncLock = new Object();
    private static LegacyVideoManager _instance;
    private Context _context;
    private volatile boolean _isRunning;
    /**
     * Written by the worker thread before either syncFiles call reads it. It maps an old video
     * file name to its new name.
     */
    private Hashtable<String, String> _newVideoNameMappings;
    private long _legacyVideoLastModifiedTimeStamp;

    /**
     * Holding the application context keeps the singleton from retaining whatever component first
     * asked for it.
     */
    private LegacyVideoManager(Context context){

        _context = context.getApplicationContext();
        _legacyVideoLastModifiedTimeStamp = AppUtils.getLegacyVideoLastModifiedTimeStamp();
    }

    public static LegacyVideoManager getInstance(Context context){

        synchronized (_syncLock){
            if(_instance == null){
                _instance = new LegacyVideoManager(context);
            }
        }

        return _instance;
    }

    /**
     * When a sync is already running, onComplete runs at once on the caller's thread, before the
     * active sync has finished. Otherwise onComplete runs on the worker thread after both folders
     * are processed, even when an error was thrown.
     */
    public void sync(Runnable onComplete){
        synchronized (_syncLock){

            if(_isRunning){
                if(onComplete != null){
                    onComplete.run();
                }
                return;
            }

            _isRunning = true;
        }

        new Thread(
                () -> {
                    try {
                        _newVideoNameMappings = getVideoNameMappings();
                        syncFiles(getOldExternalFileDir(), getNewExternalFileDir());
                        syncFiles(getOldInternalFileDir(), getNewInternalFileDir());
                    }
                    catch (Exception e){
                        AppUtils.logError(_context, e);
                    }
                    finally {
                        // Cleared outside the lock; the field is volatile, so the next sync call
                        // sees the new value.
                        _isRunning = false;
                        if(onComplete != null){
                            onComplete.run();
                        }
                    }
                }
        ).start();
    }

    private void syncFiles(File oldFileDir, File newFileDir) {
        try {
            File[] files = oldFileDir.listFiles();
            if(files != null) {
                for (File file : files) {
                    try {
                        if (file != null && file.exists() && file.isDirectory() == false) {

                            String fileName = file.getName();
                            // Only the part after the last underscore is looked up, so
                            // "12_lesson.mp4" becomes "lesson.mp4". An underscore at position 0
                            // leaves the name unchanged.
                            int index = fileName.lastIndexOf("_");

                            if(index > 0){
                                fileName = fileName.substring(index + 1);
                            }

                            // Files without a non-blank mapping stay where they are.
                            String newName = _newVideoNameMappings.get(fileName);
                            if(newName != null && newName.trim().length() > 0) {
                                File newFile = new File(newFileDir, newName);
                                // The target is removed first because File.renameTo's behaviour
                                // with an existing destination depends on the platform. A failed
                                // rename keeps the source, so the next sync tries it again.
                                if(newFile.exists() == true) {
                                    newFile.delete();
                                }
                                if(file.renameTo(newFile)) {
                                    newFile.setLastModified(_legacyVideoLastModifiedTimeStamp);
                                    // After a successful rename the source path no longer exists,
                                    // so this delete normally has nothing left to remove.
                                    file.delete();
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.logError(_context, e);
                    }
                }
            }
        }
        catch (Exception e){
            AppUtils.logError(_context, e);
        }
    }

    /**
     * Walks every topic of the profile's product and records oldVideoFileName to the file name of
     * videoUrl when both are non-blank and differ ignoring case. A later topic with the same old
     * name overwrites an earlier one. An error in one topic is logged and skipped, while an error
     * outside the topic loop ends the walk and returns what was collected so far.
     */
    private Hashtable<String, String> getVideoNameMappings() {

        Hashtable<String, String> nameMappings = new Hashtable<>();

        try {
            Profile profile = DataManager.getProfile(_context);
            if (profile != null) {
                Product product = DataManager.getProduct(_context, profile.productId);
                if(product != null) {
                    for (Subject subject : product.subjects) {
                        if (subject != null) {
                            if (subject.chapters != null) {
                                for (Chapter chapter : subject.chapters) {
                                    if (chapter != null) {
                                        if (chapter.topics != null) {
                                            for (Topic topic : chapter.topics) {
                                                if (topic != null) {
                                                    try {
                                                        if(
                                                                topic.videoUrl != null &&
                                                                        topic.videoUrl.trim().length() > 0
                                                        ) {
                                                            String newName = AppUtils.getFileNameFromUrl(topic.videoUrl);
                                                            String oldName = topic.oldVideoFileName;
                                                            if(oldName != null &&
                                                                        oldName.trim().length() > 0 &&
                                                                        newName != null &&
                                                                        newName.compareToIgnoreCase(oldName) != 0){
                                                                nameMappings.put(oldName, newName);
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        AppUtils.logError(_context, e);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
            AppUtils.logError(_context, e);
        }

        return nameMappings;

    }

    private File getOldExternalFileDir() {
        File publicDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // The leading slash in the child name is still resolved under publicDir, giving a
        // ".jalrerel" folder inside Pictures.
        return new File(publicDir, "/.jalrerel");
    }

    /**
     * Every plain file directly inside the app's files directory is a candidate, but only those
     * whose name maps to a new one are moved.
     */
    private File getOldInternalFileDir() {
        return _context.getFilesDir();
    }

    /**
     * The target folders come from MTAFileDownloader and are resolved afresh on each sync.
     */
    private File getNewExternalFileDir() {
        File externalRootDir = MTAFileDownloader.getInstance(_context).getExternalDir();
        return MTAFileDownloader.getInstance(_context).getDir(externalRootDir);
    }

    private File getNewInternalFileDir() {
        File internalRootDir = MTAFileDownloader.getInstance(_context).getInternalDir();
        return MTAFileDownloader.getInstance(_context).getDir(internalRootDir);
    }
}
