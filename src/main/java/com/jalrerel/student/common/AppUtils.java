/*
 * Static helpers used across the app: device and OS descriptions, academic-year and timestamp
 * values, storage paths under an "mta_app" folder, network checks, toasts, error reporting and
 * view sizing. The class has no fields, and every method is static. Error reporting builds a
 * DeviceErrorInfo from getDeviceId, getDeviceModel and getOsVersion and sends it through
 * PersonaApiClient asynchronously. loggingContext routes any Exception thrown by a Runnable into
 * that reporting path. sendOtp passes transport failures to handleNetworkError, which calls
 * isInternetAvailable before it picks a toast message.
 */
package com.jalrerel.student.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.interfaces.IExecutionContext;
import com.jalrerel.student.persona.dto.DeviceErrorInfo;
import com.jalrerel.student.service.ApiClient;
import com.jalrerel.student.service.PersonaApiClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings({"All"})
public class AppUtils {
    // Always returns Locale.ENGLISH, whatever the device locale is set to.
    public static Locale getDefaultLocale() {
        return Locale.ENGLISH;
    }

    // Below API 21 the drawable comes from VectorDrawableCompat so vector resources can still be
    // inflated there. From API 21 on, the framework getDrawable with the context theme handles
    // them.
    public static Drawable getDrawable(int resourceId, Context context) {
        Drawable drawable;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = VectorDrawableCompat.create(context.getResources(), resourceId, context.getTheme());
        } else {
            drawable = context.getResources().getDrawable(resourceId, context.getTheme());
        }

        return drawable;
    }

    // Joins manufacturer and model with a space and turns nulls into empty text. If both are null
    // the result is a single space, never null.
    public static String getDeviceModel() {
        String deviceModel = "";

        try {
            deviceModel = ifNull(Build.MANUFACTURER, "") + " " + ifNull(Build.MODEL, "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return deviceModel;
    }

    // Gives text such as "Android 10 (API-29)" for release "10" and SDK 29. A null release leaves
    // two spaces before the parenthesis.
    public static String getOsVersion() {
        String osVersion = "";

        try {
            osVersion = "Android " + ifNull(Build.VERSION.RELEASE, "") + " " + "(API-" + Build.VERSION.SDK_INT + ")";
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return osVersion;
    }

    // Returns the calendar year in which the current academic year began. Calendar.MONTH is
    // zero-based, so January to March (0 to 2) fall before APRIL (3) and map to the previous year.
    // For calendar year Y, January to March give Y-1 and April to December give Y. The initial
    // 2020 is returned only if the Calendar lookup throws.
    public static int getAcademicYear() {
        int academicYear = 2020;

        try {
            Calendar now = Calendar.getInstance();
            academicYear = now.get(Calendar.YEAR);

            // Before academic year cut off = April 01
            if (now.get(Calendar.MONTH) < Calendar.APRIL) {
                academicYear--;
            }
        } catch (Exception exception) {
        }

        return academicYear;
    }

    // Only year, month and day are overwritten on a current-time Calendar. Hour, minute, second
    // and millisecond keep their current values, so the returned epoch milliseconds change between
    // calls even though the day is fixed.
    public static long getLegacyVideoLastModifiedTimeStamp() {
        Calendar legacyDate = Calendar.getInstance();

        try {
            legacyDate.set(Calendar.YEAR, 2000);
            legacyDate.set(Calendar.MONTH, Calendar.JANUARY);
            legacyDate.set(Calendar.DAY_OF_MONTH, 1);
        } catch (Exception exception) {
        }

        return legacyDate.getTime().getTime();
    }

    // Falls back to the default when value is null or only whitespace. A non-blank value is
    // returned untrimmed, so "  a " comes back as "  a ".
    public static String ifNullOrEmpty(String value, String defaultValue) {
        String finalValue = defaultValue;
        if (value != null) {
            if (value.trim().length() > 0) {
                finalValue = value;
            }
        }
        return finalValue;
    }

    public static String ifNull(String value, String defaultValue) {
        String finalValue = defaultValue;
        if (value != null) {
            finalValue = value;
        }
        return finalValue;
    }

    // Resolves <external files dir>/mta_app/attachments and then tries to create it. The mkdirs
    // result is not checked, so the directory returned is not guaranteed to exist.
    public static File getAttachmentDir(Context context) {
        File attachmentDir;

        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File storageDir = cw.getExternalFilesDir(null);
        File appDir = new File(storageDir, "mta_app");
        attachmentDir = new File(appDir, "attachments");
        try {
            attachmentDir.mkdirs();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return attachmentDir;
    }

    // type: True = external storage, False = internal storage
    public static File getDataDir(Context context, boolean type) {
        File dataDir;

        // True selects a shared mta_app folder at the top of external storage. False uses getDir,
        // which creates an app-private directory if it is not there yet.
        if (type) {
            dataDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "mta_app");
        } else {
            ContextWrapper contextWrapper = new ContextWrapper(context.getApplicationContext());
            dataDir = contextWrapper.getDir("mta_app", Context.MODE_PRIVATE);
        }

        return dataDir;
    }

    // Measures an object as the byte length of its Java serialization, including the stream
    // header. Returns -1 for null or when serialization throws, for example for an object that
    // does not implement Serializable.
    public static final int sizeOf(Object obj) {
        if (obj == null) {
            return -1;
        }

        try {
            byte[] objectBytes;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            out.flush();
            out.close();

            objectBytes = bos.toByteArray();

            return (objectBytes == null ? 0 : objectBytes.length);
        } catch (Exception ex) {
            return -1;
        }
    }

    // Resolves the same directory as getDataDir for the same flag, so temp files and data files
    // share one folder.
    public static File getTempDir(Context context, boolean type) {
        File tempDir;

        if (type) {
            tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "mta_app");
        } else {
            ContextWrapper contextWrapper = new ContextWrapper(context.getApplicationContext());
            tempDir = contextWrapper.getDir("mta_app", Context.MODE_PRIVATE);
        }

        return tempDir;
    }

    // The file name is fixed, so every call with the same flag yields the same path.
    public static File getAudioTempFile(Context context, boolean type) {
        return new File(getTempDir(context, type), "audio.3gp");
    }

    public static File getVideoTempFile(Context context, boolean type) {
        return new File(getTempDir(context, type), "video.mp4");
    }

    // Handle network exceptions
    public static void handleNetworkError(Context context, Throwable throwable, String errorMessage) {
        // The offline check runs first and wins over the exception type. An online
        // ConnectException gets a try-later message, and otherwise the caller's message is used as
        // given. A null or blank message shows no toast.
        if (!isInternetAvailable(context)) {
            errorMessage = "Network connection error, please check your network connection.";
        } else if (throwable instanceof ConnectException) {
            errorMessage = "Network connection error, try again later.";
        }

        if (errorMessage != null) {
            if (errorMessage.trim().length() > 0) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Sends the OTP request asynchronously, and a null or blank country code falls back to "91".
    // Every HTTP response, including error statuses, is ignored by the empty onResponse. Transport
    // failures reach handleNetworkError with a null message, so only offline or ConnectException
    // failures produce a toast.
    public static void sendOtp(final Activity activity, String mobileNumber, String countryCode) {
        if (countryCode == null || countryCode.trim().length() == 0) {
            countryCode = "91";
        }

        ApiClient.instance.getServices().getOTP(mobileNumber, countryCode).enqueue(new Callback<ApiResponse<String>>() {
            @Override
            public void onResponse(Call<ApiResponse<String>> call, Response<ApiResponse<String>> response) {
            }

            @Override
            public void onFailure(Call<ApiResponse<String>> call, Throwable t) {
                AppUtils.handleNetworkError(activity, t, null);
            }
        });
    }

    /**
     * Decompress compressed string
     *
     * @param compressed Compressed base64 string
     * @return Decompressed Output
     */
    public static String decompress(String compressed) throws IOException {
        // Base64-decodes the input, gunzips it and reads the result as UTF-8 in chunks of 4096
        // chars. Input that is not valid gzip surfaces as an IOException to the caller.
        ByteArrayInputStream is = new ByteArrayInputStream(Base64.decode(compressed, Base64.DEFAULT));
        GZIPInputStream gis = new GZIPInputStream(is);
        StringBuilder stringBuilder = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        BufferedReader bf = new BufferedReader(new InputStreamReader(gis, StandardCharsets.UTF_8));
        while ((read = bf.read(buffer)) != -1) {
            stringBuilder.append(buffer, 0, read);
        }

        // Closing the outer reader also closes the gzip and byte streams it wraps.
        bf.close();

        return stringBuilder.toString();
    }

    // Reports an exception to the server and ignores null. The call is fire-and-forget: both
    // callbacks are empty, and any Exception thrown while building or enqueuing is swallowed, so
    // logging never throws an Exception back to the caller.
    public static void logError(Context context, Exception ex) {
        if (ex != null) {
            try {
                DeviceErrorInfo errorInfo = new DeviceErrorInfo();
                errorInfo.deviceId = getDeviceId(context);
                // getMessage may be null, for example for a bare NullPointerException, in which
                // case error is sent as null.
                errorInfo.error = ex.getMessage();
                errorInfo.deviceModel = getDeviceModel();
                errorInfo.osVersion = getOsVersion();

                PersonaApiClient.instance.getServices().saveErrorInfo(errorInfo).enqueue(new Callback<ApiResponse<Boolean>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<Boolean>> call, Response<ApiResponse<Boolean>> response) {
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<Boolean>> call, Throwable t) {
                    }
                });
            } catch (Exception error) {}
        }
    }

    // Runs the task on the calling thread and passes any Exception to logError instead of
    // rethrowing it. The caller continues as though the task had finished.
    public static void loggingContext(Context context, Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception ex) {
            AppUtils.logError(context, ex);
        }
    }

    // Reads AUTO_TIME from Settings.Global on API 17 and above, and from the older Settings.System
    // key below that. A missing setting defaults to 0 and counts as manual, while a thrown
    // exception counts as automatic.
    public static boolean isTimeAutomatic(Context c) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
            } else {
                return Settings.System.getInt(c.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    // Returns ANDROID_ID upper-cased, or UNKNOWN_DEVICE_ID when it cannot be read or is blank, so
    // the result is never null.
    public static String getDeviceId(Context context) {
        String uniqueId = null;
        try {
            uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }

        if (uniqueId == null || uniqueId.trim().length() == 0) {
            uniqueId = "UNKNOWN_DEVICE_ID";
        }

        return uniqueId.toUpperCase();
    }

    // Reports true only when an active network exists and NetworkInfo.isConnected says so. No
    // active network yields false.
    public static boolean isInternetAvailable(Context context) {
        boolean isConnected = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            isConnected = activeNetwork.isConnected();
        }

        return isConnected;
    }

    // When nothing has focus, a new View stands in so getWindowToken is never called on null.
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }

        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Uses a 50 ms pulse.
    public static void vibrate(Context context) {
        vibrate(context, 50);
    }

    // On API 26 and above, requests a one-shot effect at default amplitude; below that, uses the
    // duration-only call. Any failure, such as a missing service or permission, is ignored.
    public static void vibrate(Context context, int milliseconds) {
        try {
            final Vibrator vibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(milliseconds);
            }
        } catch (Exception ex) {
        }
    }

    // Looks up the platform id "content" in the "android" package by name. That id is the
    // container holding the activity's set content view.
    public static ViewGroup getContentView(Activity activity) {
        int resId = activity.getResources().getIdentifier("content", "id", "android");
        return activity.findViewById(resId);
    }

    public static void changeStatusBarColor(Activity activity, int color) {
        // Does nothing below API 21. Above it, clearing the translucent flag and setting the
        // system-bar-background flag must both happen before setStatusBarColor for the color to
        // show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(color);
        }
    }

    // Scales by densityDpi / 160, the baseline density. For example, 8 dp at 480 dpi gives 8 × 3 =
    // 24 px.
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    // Inverse of convertDpToPixel: 24 px at 480 dpi gives 24 / 3 = 8 dp.
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    // Returns the text after the last dot, so "a.tar.gz" gives "gz". A path with no dot, or with
    // the dot as its first character such as ".hidden", gives empty text, and a null path is
    // caught and also gives empty text.
    public static String getFileExtension(String filePath) {
        String fileExtension = "";
        try {
            int extensionStart = filePath.lastIndexOf('.');
            if (extensionStart > 0) {
                fileExtension = filePath.substring(extensionStart + 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return fileExtension;
    }

    // Sets the grid height from the first item's measured height, assuming every row matches it.
    // Rows are items / columns rounded up: 7 items in 3 columns gives 2, plus 1 for the remainder,
    // so 3 rows and a height of 3 × (h + vertical spacing). With no more items than columns, the
    // height is one item's height without spacing. Returns false and leaves the layout alone for a
    // missing or empty adapter.
    public static boolean setGridViewHeightBasedOnItems(GridView gridView, int columns) {
        boolean isValid = false;

        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter != null && listAdapter.getCount() != 0) {
            int totalHeight = 0;
            int items = listAdapter.getCount();
            int rows = 0;

            View listItem = listAdapter.getView(0, null, gridView);
            // A width spec of 0 is UNSPECIFIED mode, so the item reports its natural size.
            listItem.measure(0, View.MeasureSpec.UNSPECIFIED);
            totalHeight = listItem.getMeasuredHeight();

            if (items > columns) {
                float x = (float) items / columns;
                rows = (int) (x);

                // Add extra row
                if (items % columns != 0) {
                    rows += 1;
                }

                int nonSpacingHeight = totalHeight * rows;
                int spacingHeight = gridView.getVerticalSpacing() * rows;
                totalHeight = nonSpacingHeight + spacingHeight;
            }

            ViewGroup.LayoutParams params = gridView.getLayoutParams();
            params.height = totalHeight;
            gridView.setLayoutParams(params);

            isValid = true;
        }

        return isValid;
    }

    // Takes the text after the last separator, using a backslash if the string contains any and a
    // forward slash otherwise. "a/b/c.pdf" gives "c.pdf", and with no separator lastIndexOf
    // returns -1, so the whole string comes back. Null or blank input gives empty text.
    public static String getFileNameFromUrl(String url) {
        String fileName = "";

        try {
            if (url != null) {
                if (url.trim().length() > 0) {
                    String slash = url.contains("\\") ? "\\" : "/";
                    fileName = url.substring(url.lastIndexOf(slash) + 1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return fileName;
    }

    // Measures every item and adds one divider per gap between items. For example, 3 items of 100
    // px with a 2 px divider give 300 + 2 × 2 = 304 px. The parent is also asked to lay out again
    // so it picks up the new height. Returns false for a missing or empty adapter.
    public static boolean setListViewHeightBasedOnItems(ListView listView) {
        boolean isValid = false;

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null && listAdapter.getCount() > 0) {
            int totalHeight = 0;
            int items = listAdapter.getCount();

            for (int i = 0; i < items; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }

            int nonSpacingHeight = totalHeight;
            int spacingHeight = listView.getDividerHeight() * (items - 1);
            totalHeight = nonSpacingHeight + spacingHeight;

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            View parent = ((View) listView.getParent());
            parent.requestLayout();

            isValid = true;
        }

        return isValid;
    }

    // Display.getSize reports the app's usable area, which can exclude system decoration such as
    // the navigation bar. getScreenHeight and getScreenWidth read the same measurement.
    public static Point getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        return point;
    }

    public static int getScreenHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        return point.y;
    }

    public static int getScreenWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        return point.x;
    }

    // Shows a WaitDialog, then hands it to the execution context via runOnUiThread. That call runs
    // the work at once when already on the UI thread and posts it otherwise. Nothing here hides
    // the dialog after the work runs, so closing it is left to the code that receives it. The
    // dialog is hidden only if showing or posting throws.
    public static void runWithWaitDialog(Activity activity, IExecutionContext executionContext) {
        WaitDialog waitDialog = new WaitDialog(activity);

        try {
            waitDialog.show();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    executionContext.run(waitDialog);
                }
            });
        } catch (Exception ex) {
            waitDialog.hide();
        }
    }
}
