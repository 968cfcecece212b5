package com.jalrerel.student.common;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.jalrerel.student.interfaces.IResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads encrypted topic videos to the phone memory or the SD card, with pause, resume and
 * cancel, and decrypts one into the playback file. Progress is kept in MTAContext under
 * getTokenFromUrl(url): -1 not started, 1..99 downloading, 101 on disk. A download in progress is
 * written to "<name>.part", kept while paused, and renamed to its final name when complete.
 * Videos are AES/CTR encrypted; key and IV are the two halves of SHA-256(videoKey).
 */
public class MTAFileDownloader {

    public static class DownloadProgress {
        public int percentage = -1;
    }

    /**
     * Flags of a running download; stop pauses it, cancel also deletes its partial file.
     */
    private static class Task {
        volatile boolean stop;
        volatile boolean cancel;
    }

    private static MTAFileDownloader _instance;
    private final Context _context;
    private final OkHttpClient _client = new OkHttpClient();
    private final Map<String, Task> _tasks = new ConcurrentHashMap<>();

    private MTAFileDownloader(Context context) {
        _context = context.getApplicationContext();
    }

    public static synchronized MTAFileDownloader getInstance(Context context) {
        if (_instance == null)
            _instance = new MTAFileDownloader(context);
        return _instance;
    }

    public File getInternalDir() {
        return _context.getFilesDir();
    }

    /**
     * The SD card's app directory; the phone memory when there is no card.
     */
    public File getExternalDir() {
        File dir = MemoryUtils.getSDCardDir(_context);
        return dir != null ? dir : getInternalDir();
    }

    /**
     * The videos directory under a storage root, created if missing.
     */
    public File getDir(File root) {
        File dir = new File(root, "videos");
        dir.mkdirs();
        return dir;
    }

    public boolean isReadonlySDCard() {
        File dir = MemoryUtils.getSDCardDir(_context);
        return dir != null && Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState(dir));
    }

    public String getTokenFromUrl(String url) {
        return "__VIDEO_" + Integer.toHexString(url.hashCode());
    }

    public File findDownloadedEncryptedFileIfExists(String url) {
        return find(AppUtils.getFileNameFromUrl(url));
    }

    private File find(String name) {
        for (File root : new File[]{getInternalDir(), getExternalDir()}) {
            File file = new File(getDir(root), name);
            if (file.exists())
                return file;
        }
        return null;
    }

    public DownloadProgress progress(String url) {
        DownloadProgress progress = null;
        try {
            progress = MTAContext.getInstance(_context).get(getTokenFromUrl(url), DownloadProgress.class);
        } catch (Exception ignored) {
        }
        return progress != null ? progress : new DownloadProgress();
    }

    private void setProgress(String url, int percentage) {
        DownloadProgress progress = new DownloadProgress();
        progress.percentage = percentage;
        MTAContext.getInstance(_context).set(getTokenFromUrl(url), new Gson().toJson(progress));
    }

    /**
     * Paused: not running, with a partial file kept (also after a failed transfer or a restart).
     */
    public boolean isPaused(String url) {
        return !_tasks.containsKey(url) && find(AppUtils.getFileNameFromUrl(url) + ".part") != null;
    }

    /**
     * Continues an existing partial file wherever it is; otherwise starts on the chosen storage.
     */
    public void start(String url, boolean onSDCard) {
        String name = AppUtils.getFileNameFromUrl(url);
        File part = find(name + ".part");
        if (part == null)
            part = new File(getDir(onSDCard ? getExternalDir() : getInternalDir()), name + ".part");
        download(url, part, new File(part.getParentFile(), name));
    }

    public void resume(String url) {
        start(url, false);
    }

    public void pause(String url) {
        Task task = _tasks.get(url);
        if (task != null)
            task.stop = true;
    }

    public void cancel(String url) {
        Task task = _tasks.get(url);
        if (task != null) {
            task.cancel = true;
            task.stop = true;
        } else {
            File part = find(AppUtils.getFileNameFromUrl(url) + ".part");
            if (part != null)
                part.delete();
            MTAContext.getInstance(_context).remove(getTokenFromUrl(url));
        }
    }

    private synchronized void download(String url, File part, File target) {
        if (_tasks.containsKey(url))
            return;
        Task task = new Task();
        _tasks.put(url, task);
        // Marks it started at once, so the progress poller does not read "not started".
        if (progress(url).percentage < 1)
            setProgress(url, 1);
        new Thread(() -> {
            try {
                long offset = part.length();
                Request.Builder request = new Request.Builder().url(url);
                // A partial file continues where it stopped; the server answers 206.
                if (offset > 0)
                    request.header("Range", "bytes=" + offset + "-");
                boolean complete = false;
                try (Response response = _client.newCall(request.build()).execute()) {
                    if (!response.isSuccessful())
                        throw new IOException("Video download failed: HTTP " + response.code());
                    if (response.code() != 206)
                        offset = 0;
                    long length = response.body().contentLength();
                    long total = length >= 0 ? offset + length : -1;
                    try (InputStream in = response.body().byteStream();
                         OutputStream out = new FileOutputStream(part, offset > 0)) {
                        byte[] buffer = new byte[64 * 1024];
                        long done = offset;
                        int last = 0;
                        int read;
                        while (!task.stop && (read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            // Capped at 99 until the file has its final name.
                            int percentage = total > 0 ? (int) Math.max(1, Math.min(99, done * 100 / total)) : 1;
                            if (percentage != last)
                                setProgress(url, last = percentage);
                        }
                        complete = !task.stop;
                    }
                }
                if (task.cancel) {
                    part.delete();
                    MTAContext.getInstance(_context).remove(getTokenFromUrl(url));
                } else if (complete && part.renameTo(target)) {
                    setProgress(url, 101);
                }
            } catch (Exception e) {
                AppUtils.logError(_context, e);
            } finally {
                _tasks.remove(url);
            }
        }).start();
    }

    /**
     * The single decrypted file that the player plays.
     */
    public File getVideoFile() {
        return new File(_context.getCacheDir(), "video.mp4");
    }

    public void deleteVideoFileIfExists() {
        File file = getVideoFile();
        if (file.exists())
            file.delete();
    }

    /**
     * Decrypts the downloaded video into getVideoFile() on a background thread, then calls back
     * on the main thread. Nothing is called back when the video is not downloaded, decryption
     * fails, or the token is cancelled.
     */
    public void getDecryptedVideo(VideoMetaData metaData, CancellationToken token, IResultCallback<File> callback) {
        new Thread(() -> {
            try {
                File source = findDownloadedEncryptedFileIfExists(metaData.url);
                if (source == null)
                    return;
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(metaData.key.getBytes(StandardCharsets.UTF_8));
                Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(hash, 16, 16));
                File target = getVideoFile();
                try (InputStream in = new CipherInputStream(new FileInputStream(source), cipher);
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (token != null && token.cancel)
                            return;
                        out.write(buffer, 0, read);
                    }
                }
                new Handler(Looper.getMainLooper()).post(() -> callback.result(target));
            } catch (Exception e) {
                AppUtils.logError(_context, e);
            }
        }).start();
    }
}
