/*
 * Hosts the main screen with its drawer. init connects the toolbar, drawer and NavController, then
 * requests runtime permissions, shows the profile name in the drawer header and checks this device
 * with the server. Each new instance finishes the previous one and takes its place in the static
 * Instance field. If the device check finds no match, a verification dialog sends an OTP, and the
 * code the user enters goes to the server through updateDeviceInfo and SaveDeviceCallback. Sign
 * out and switch user replace this screen with the login or loading screen, and each resume checks
 * again that the device clock is set automatically.
 */
package com.jalrerel.student;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.common.LegacyVideoManager;
import com.jalrerel.student.common.MTAContext;
import com.jalrerel.student.components.BackableFragment;
import com.jalrerel.student.components.DialogBase;
import com.jalrerel.student.components.SubscribeView;
import com.jalrerel.student.dialogs.OtpVerificationDialog;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.DeviceInfo;
import com.jalrerel.student.dto.IdInfo;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.ProfileBase;
import com.jalrerel.student.service.ApiClient;
import com.jalrerel.student.ui.BrowserActivity;
import com.jalrerel.student.ui.ContactActivity;
import com.jalrerel.student.ui.LoadingActivity;
import com.jalrerel.student.ui.LoginActivity;
import com.tbruyelle.rxpermissions3.RxPermissions;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Holds the most recent instance; the constructor writes it, and only onDestroy of that same
     * instance clears it.
     */
    public static MainActivity Instance;
    private final RxPermissions _rxPermissions = new RxPermissions(this);
    /**
     * Built in init; onSupportNavigateUp needs it to tell top-level destinations from nested ones.
     */
    private AppBarConfiguration _appBarConfiguration;

    /**
     * Finishes any earlier instance, so only the newest MainActivity stays open; Instance is
     * assigned here and cleared in onDestroy while it still holds this activity.
     */
    public MainActivity() {
        if (null != Instance) {
            Instance.finish();
        }
        Instance = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // init looks up views from activity_main, so it must run after setContentView.
        init();
    }

    @Override
    protected void onDestroy() {
        // The check stops an older instance, when it is destroyed, from clearing a newer one that
        // its constructor has already stored.
        if (Instance == this)
            Instance = null;
        super.onDestroy();
    }

    /**
     * Runs on every start, including a return from another screen, so SubscribeView is asked again
     * each time whether to show its prompt.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // show subscribe view if not subscribed
        SubscribeView.showIfRequired(MainActivity.this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // Consumed with no further action.
            case R.id.action_notifications: {
                return true;
            }
            case R.id.action_info: {
                //Contact screen
                startActivity(new Intent(MainActivity.this, ContactActivity.class));
                return true;
            }
        }

        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // NavigationUI opens the drawer on a top-level destination or pops the back stack on a
        // nested one; the default up handling runs only when it does neither.
        return NavigationUI.navigateUp(navController, _appBarConfiguration)
                || super.onSupportNavigateUp();
    }

    /**
     * The shown fragment gets Back first; a BackableFragment returning true consumes it.
     */
    @Override
    public void onBackPressed() {
        // The nav host's child fragment manager marks the current destination as its primary
        // navigation fragment, so this is the fragment on screen.
        Object shown = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
        // Falls back to the default Back when the fragment is not a BackableFragment or returns
        // false.
        if (!(shown instanceof BackableFragment && ((BackableFragment) shown).onBackButtonPressed()))
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume rather than once, so leaving for device settings and coming back
        // runs the check again.
        exitIfAutomaticTimeIsNotConfigured();
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Must come before setupActionBarWithNavController, which sets the title and up icon of
        // the support action bar installed here.
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        _appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_my_profile, R.id.nav_my_course, R.id.nav_my_favourite, R.id.nav_parent_corner, R.id.nav_switch_user, R.id.nav_add_user,
                R.id.nav_refer, R.id.nav_doubt_ticket, R.id.nav_live_exam, R.id.nav_support, R.id.nav_change_password, R.id.nav_sign_out)
                .setDrawerLayout(drawer)
                .build();

        NavController navController = Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, _appBarConfiguration);
        // Drawer items navigate to the destination with the same id, except the three items that
        // get their own click listeners below.
        NavigationUI.setupWithNavController(navigationView, navController);

        //Switch user
        navigationView.getMenu().findItem(R.id.nav_switch_user).setOnMenuItemClickListener(menuItem -> {
            switchUser();
            return true;
        });
        //Live exam
        navigationView.getMenu().findItem(R.id.nav_live_exam).setOnMenuItemClickListener(menuItem -> {
            closeDrawer();
            Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
            intent.putExtra("TEXT", "Live Exam");
            // The page receives product_id=1 and the session token from ApiClient.JWT_TOKEN,
            // passed through Uri.decode, in its query string.
            intent.putExtra("DATA", "https://live.testsite.example" + "?product_id=1&access_token=" + Uri.decode(ApiClient.JWT_TOKEN));
            startActivity(intent);
            return true;
        });
        //Sign out
        navigationView.getMenu().findItem(R.id.nav_sign_out).setOnMenuItemClickListener(menuItem -> {
            signOut();
            return true;
        });

        // These three steps start once per onCreate; the permission result and the device check
        // arrive later and asynchronously.
        initPermissions();
        setProfileName();
        validateDevice();
    }

    private void exitIfAutomaticTimeIsNotConfigured() {
        if (!AppUtils.isTimeAutomatic(MainActivity.this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            // It cannot be cancelled, so Back or a tap outside does not dismiss it; the only way
            // on is Ok, which finishes the activity.
            builder.setCancelable(false);
            builder.setTitle("ERROR, Time Settings");
            builder.setMessage("Sorry, you cannot continue with manual time. Please go to your device settings and configure your date time based on your network provider.");
            builder.setPositiveButton("Ok", (dialog, which) -> {
                finish();
            });
            builder.create().show();
        }
    }

    private void setProfileName() {
        // Every lookup is null-checked and any exception is swallowed, so a missing profile or
        // header leaves the header text as the layout defines it.
        try {
            Profile profile = DataManager.getProfile(MainActivity.this);
            if (null != profile) {
                NavigationView navigation = findViewById(R.id.nav_view);
                if (null != navigation) {
                    // Index 0 is the first header view of the NavigationView.
                    View header = navigation.getHeaderView(0);
                    if (null != header) {
                        TextView lbl = header.findViewById(R.id.lbl_name);
                        if (null != lbl) {
                            lbl.setText(profile.name);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            //no action - ignore
        }
    }

    /**
     * requestEach emits one result per permission, and all() folds them into a single boolean;
     * permissions already granted come back granted without a prompt.
     */
    private void initPermissions() {
        //Request permissions if not granted
        _rxPermissions.requestEach(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA)
                .all(permission -> permission.granted)
                .subscribe(granted -> {
                    // Runs once for all the permissions: denying any one backs out of the screen,
                    // and granting them all starts one wait dialog and video sync.
                    if (!granted) {
                        // Goes through this activity's own onBackPressed, so a BackableFragment on
                        // screen can consume it.
                        MainActivity.this.onBackPressed();
                    } else {
                        // Sync videos while the wait dialog is shown
                        AppUtils.runWithWaitDialog(MainActivity.this, t -> {
                            // t is the wait dialog that runWithWaitDialog hands in.
                            t.show();

                            // Load videos
                            LegacyVideoManager.getInstance(MainActivity.this)
                                    .sync(() -> {
                                        // Runs when the sync reports that it is done; on this path
                                        // the dialog is hidden only here.
                                        t.hide();
                                    });
                        });
                    }
                });
    }

    private void signOut() {
        // The drawer is closed before the dialog so it is not left open behind it.
        closeDrawer();

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage("Do you want to sign out?");
        builder.setPositiveButton("Yes", (dialog, which) -> {
            //Clear cached resources
            try {
                // Each clear has its own try block, so a failure in the first still lets
                // DataManager be cleared and the login screen open.
                MTAContext.getInstance(MainActivity.this).clear();
            } catch (Exception ex) {
                // do nothing - ignore
            }
            try {
                DataManager.clear(MainActivity.this.getApplicationContext());
            } catch (Exception ex) {
                // do nothing - ignore
            }

            //Start login
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing LoginActivity in
            // the task, and finish then drops this screen as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
        builder.setNegativeButton("No", (dialog, which) -> {
            //do nothing
        });
        builder.create().show();
    }

    private void switchUser() {
        closeDrawer();

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        // Options hold the sibling names in list order, so the row index the dialog reports lines
        // up with the siblings list; an empty list gives a dialog with no rows.
        List<ProfileBase> siblings = DataManager.getProfile(MainActivity.this).siblings;
        String[] options = new String[siblings.size()];
        for (int i = 0; i < siblings.size(); i++) {
            options[i] = siblings.get(i).name;
        }
        builder.setItems(options, (dialog, which) -> {
            // The profile is read again from DataManager at click time, and which picks from its
            // siblings at the tapped row.
            ProfileBase profile = DataManager.getProfile(MainActivity.this).siblings.get(which);

            Intent intent = new Intent(MainActivity.this, LoadingActivity.class);
            // LoadingActivity receives the sibling's id and the LoginActivity class name, and this
            // screen finishes so it does not stay under the loading screen.
            intent.putExtra("ID", profile.id);
            intent.putExtra("DATA", LoginActivity.class.getName());
            startActivity(intent);
            finish();
        });
        builder.show();
    }

    private void closeDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Closes the drawer on the start edge, which is the left in left-to-right layouts and the
        // right in right-to-left ones.
        drawer.closeDrawer(GravityCompat.START);
    }

    private void validateDevice() {
        try {
            // Sends this device's id; Retrofit runs the callback later on the main thread, and any
            // exception thrown while building the call is only printed.
            ApiClient.instance.getServices()
                    .validateDeviceId(AppUtils.getDeviceId(MainActivity.this))
                    .enqueue(new Callback<ApiResponse<IdInfo>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<IdInfo>> call, Response<ApiResponse<IdInfo>> response) {
                            try {
                                ApiResponse<IdInfo> respInfo = response.body();
                                // A response with no body shows nothing, and so does a network
                                // failure, because onFailure is empty.
                                if (null != respInfo) {
                                    Profile profile = DataManager.getProfile(MainActivity.this);
                                    // The device counts as valid only when the server's id equals
                                    // the profile's customerId; for example customerId 42 with a
                                    // returned id of 7, or a null result, opens the dialog.
                                    if (null == respInfo.result || respInfo.result.id != profile.customerId) {
                                        // It cannot be cancelled, so the user must choose Verify.
                                        new AlertDialog.Builder(MainActivity.this)
                                                .setTitle("Device Verification")
                                                .setMessage("Invalid device, please verify your device")
                                                .setCancelable(false)
                                                .setPositiveButton("Verify", (dialog, which) -> {
                                                    // Passes on the same profile read above, so the OTP
                                                    // goes to its mobile number and country code.
                                                    verifyDeviceWithOTP(profile);
                                                })
                                                .create().show();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<IdInfo>> call, Throwable t) {
                            //ignore
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void verifyDeviceWithOTP(Profile profile) {
        // The OTP is sent before the dialog opens, so the code may arrive while the dialog is
        // showing.
        AppUtils.sendOtp(MainActivity.this, profile.mobile, profile.countryCode);
        new OtpVerificationDialog(MainActivity.this)
                .setCancellable(false)
                .attachEventListener((sender, which, data) -> {
                    // which names the pressed dialog button, and data holds the entered text, read
                    // through toString.
                    if (AlertDialog.BUTTON_POSITIVE == which) {
                        //OTP entered
                        String otpValue = data.toString();
                        // A value of only spaces, such as three blanks, trims to length 0 and gets
                        // the same message as an empty one.
                        if (otpValue.isEmpty() || otpValue.trim().length() == 0) {
                            Toast.makeText(MainActivity.this, "Please enter valid OTP.", Toast.LENGTH_LONG).show();
                        } else {
                            // The untrimmed value is sent, and the dialog is passed along so
                            // SaveDeviceCallback can close it on success.
                            updateDeviceInfo(sender, profile, otpValue);
                        }
                    } else if (AlertDialog.BUTTON_NEGATIVE == which) {
                        //OTP Cancelled
                        MainActivity.this.finish();
                    } else if (AlertDialog.BUTTON_NEUTRAL == which) {
                        //Resend OTP
                        AppUtils.sendOtp(MainActivity.this, profile.mobile, profile.countryCode);
                    }
                }).show();
    }

    private void updateDeviceInfo(DialogBase sender, Profile profile, String otp) {
        DeviceInfo device = new DeviceInfo();
        // Uses the same device id that validateDevice sent.
        device.deviceId = AppUtils.getDeviceId(MainActivity.this);
        device.cloudMessagingId = "";
        device.otp = otp;

        // SaveDeviceCallback hides the wait dialog on a response or a failure; the catch below
        // hides it if the call cannot be enqueued.
        AppUtils.runWithWaitDialog(MainActivity.this, t -> {
            t.show();
            try {
                ApiClient.instance.getServices()
                        .saveDeviceInfo(device)
                        .enqueue(new SaveDeviceCallback(MainActivity.this, t, profile, sender));
            } catch (Exception e) {
                e.printStackTrace();
                // Without this the wait dialog would stay up, because no callback will run.
                t.hide();
            }
        });
    }
}
