/*
 * Reports free and total bytes of the phone's data partition and of a removable SD card through
 * StatFs, and formats byte counts for display. Each SD card query goes through getSDCardDir, so a
 * missing or unmounted card reads as 0 bytes instead of failing.
 */
package com.jalrerel.student.common;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Locale;

/**
 * Free and total space of the phone memory and of a removable SD card.
 */
public class MemoryUtils {

    /**
     * The app's directory on a mounted (possibly read-only) SD card, or null when there is none.
     */
    static File getSDCardDir(Context context) {
        // Index 0 is the primary storage; a removable card, if present, is at index 1, and that
        // entry can be null while the card is unavailable.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs.length < 2 || dirs[1] == null)
            return null;
        String state = Environment.getExternalStorageState(dirs[1]);
        // A read-only card is still returned; any other state, such as removed or unmounted, gives
        // null.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ? dirs[1] : null;
    }

    public static boolean sdCardAvailable(Context context) {
        return getSDCardDir(context) != null;
    }

    public static long getSDCardFreeSize(Context context) {
        File dir = getSDCardDir(context);
        // No card gives 0 rather than calling StatFs on a null path.
        return dir == null ? 0 : new StatFs(dir.getPath()).getAvailableBytes();
    }

    public static long getSDCardTotalSize(Context context) {
        File dir = getSDCardDir(context);
        return dir == null ? 0 : new StatFs(dir.getPath()).getTotalBytes();
    }

    public static long getInternalMemoryFreeSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public static long getInternalMemoryTotalSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    /**
     * E.g. 1536 gives "1.5 KB".
     */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit is TB, e.g. 1536 gives 1.5 KB;
        // sizes past TB stay in TB, so 2048 TB prints as 2048.0 TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Plain bytes print without decimals, e.g. 512 gives 512 B; a negative size never enters
        // the loop and prints in B.
        return String.format(Locale.US, unit == 0 ? "%.0f %s" : "%.1f %s", value, units[unit]);
    }
}
