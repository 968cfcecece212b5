/*
 * Bottom banner that invites the user to subscribe. showIfRequired asks isSubscribed, which reads
 * the stored profile and expiry, and only when the user is not subscribed adds a 50dp white banner
 * at the foot of the activity's content view. It then lifts the first content child with a bottom
 * margin and tints the navigation bar. The banner is found again by the CONST_SUBSCRIBE_PANEL_ID
 * id, so a second showIfRequired call adds no second copy, and hideIfExist can later collapse or
 * restore it. Tapping the banner opens SyllabusListingActivity and, from activities other than
 * MainActivity, finishes the tracked recent activities.
 */
package com.jalrerel.student.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalrerel.student.MainActivity;
import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.Constants;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.SubscriptionSummary;
import com.jalrerel.student.ui.BaseActivity;
import com.jalrerel.student.ui.SyllabusListingActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SubscribeView extends RelativeLayout {
    /**
     * Height in dp; each static helper converts it to pixels for the current activity.
     */
    private static final int VIEW_HEIGHT = 50;

    public SubscribeView(Context context) {
        super(context);

        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_subscribe_view, null);

        if (view != null)
            addView(view);

        setClickable(true);
        setFocusable(true);
        setOnClickListener((v) -> {
            Intent intent = new Intent(getContext(), SyllabusListingActivity.class);
            getContext().startActivity(intent);

            // Outside MainActivity, every tracked activity except SyllabusListingActivity
            // instances is finished; a failure on one is logged and the loop moves on to the rest.
            if (getContext() instanceof Activity && !(getContext() instanceof MainActivity) && BaseActivity.RecentActivities != null) {
                for (BaseActivity activity : BaseActivity.RecentActivities) {
                    try {
                        if (!(activity instanceof SyllabusListingActivity)) {
                            activity.finish();
                        }
                    } catch (Exception ex) {
                        AppUtils.logError(activity, ex);
                    }
                }
            }
        });
    }

    /**
     * The first active subscription that belongs to profile.id decides the result; later entries
     * are never examined.
     */
    public static boolean isSubscribed(Context context) {
        Profile profile = DataManager.getProfile(context);

        if (profile == null || profile.subscriptions == null)
            return false;

        // Check if there is valid subscription of current user
        for (SubscriptionSummary subscription : profile.subscriptions) {
            if (subscription.studentId == profile.id && subscription.isActive) {
                // There is an active subscription
                long productExpiryDate = DataManager.getProductExpiry(context, profile.id, profile.productId);

                // An expiry of 0 or less counts as none stored, so the active flag alone gives
                // true.
                if (productExpiryDate > 0) {
                    try {
                        new Constants();
                        Locale locale = AppUtils.getDefaultLocale();

                        SimpleDateFormat ftm = new SimpleDateFormat("dd MMM yyyy", locale);
                        String currDate = ftm.format(new Date().getTime());  // convert time to string locally

                        // Formatting and reparsing today's date drops the time, giving midnight at
                        // the start of today in the default time zone.
                        long millisecondsCurr = ftm.parse(currDate).getTime();

                        long diffInMs = productExpiryDate - millisecondsCurr;
                        long diffInDays = TimeUnit.MILLISECONDS.toDays(diffInMs);

                        // toDays truncates, so an expiry at 18:00 today gives 0 days; because it
                        // formats to today's date it is raised to 1, and the last day still counts
                        // as subscribed. An expiry yesterday stays negative and gives false.
                        if (diffInDays <= 0 && ftm.format(new Date(productExpiryDate)).compareToIgnoreCase(currDate) == 0)
                            diffInDays = 1;

                        return (diffInDays > 0);
                    } catch (Exception ex) {
                        // If formatting or parsing throws, the error is logged and control falls
                        // through to return true.
                        AppUtils.logError(context, ex);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * The first child of the content view must have MarginLayoutParams, as the cast below
     * requires.
     */
    public static void showIfRequired(Activity activity) {
        if (isSubscribed(activity)) {
            // Nothing to do here
            return;
        }

        ViewGroup viewGroup = AppUtils.getContentView(activity);

        // If exist, nothing to do here
        SubscribeView subscribeView = viewGroup.findViewById(new Constants().CONST_SUBSCRIBE_PANEL_ID);
        if (subscribeView != null)
            return;

        // Calculate height for subscription view, in pixels
        int subscribeViewHeight = (int) AppUtils.convertDpToPixel(VIEW_HEIGHT, activity);

        // Set bottom margin of main view
        View contentWrapper = viewGroup.getChildAt(0);
        ViewGroup.MarginLayoutParams wrapperParams = (ViewGroup.MarginLayoutParams) contentWrapper.getLayoutParams();

        // The margin is the banner height plus one pixel: at density 2 the banner is 100px and the
        // margin 101px, so content ends just above it.
        wrapperParams.setMargins(wrapperParams.leftMargin, wrapperParams.topMargin, wrapperParams.rightMargin, subscribeViewHeight + 1);
        contentWrapper.setLayoutParams(wrapperParams);

        // Initialize new subscription view
        subscribeView = new SubscribeView(activity);

        subscribeView.setId(new Constants().CONST_SUBSCRIBE_PANEL_ID);

        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, subscribeViewHeight);
        // Bottom gravity pins the banner to the foot of the content container.
        lparams.gravity = Gravity.BOTTOM;
        subscribeView.setLayoutParams(lparams);
        subscribeView.setBackgroundColor(Color.WHITE);
        viewGroup.addView(subscribeView);

        // The navigation bar takes the banner's colour so the two read as one strip.
        activity.getWindow().setNavigationBarColor(activity.getResources().getColor(R.color.subscribe_bg_color));
    }

    /**
     * Does nothing if the banner was never added. hide=true sets it GONE, clears the bottom margin
     * and makes the navigation bar white; false reverses all three.
     */
    public static void hideIfExist(Activity activity, boolean hide) {
        ViewGroup viewGroup = AppUtils.getContentView(activity);

        // If not exist, nothing to do here
        SubscribeView subscribeView = viewGroup.findViewById(new Constants().CONST_SUBSCRIBE_PANEL_ID);
        if (subscribeView == null)
            return;

        // Calculate height for subscription view, in pixels
        int subscribeViewHeight = (int) AppUtils.convertDpToPixel(VIEW_HEIGHT, activity);

        // Set bottom margin of main view
        View contentWrapper = viewGroup.getChildAt(0);
        ViewGroup.MarginLayoutParams wrapperParams = (ViewGroup.MarginLayoutParams) contentWrapper.getLayoutParams();

        wrapperParams.setMargins(wrapperParams.leftMargin, wrapperParams.topMargin, wrapperParams.rightMargin, (hide ? 0 : (subscribeViewHeight + 1)));
        contentWrapper.setLayoutParams(wrapperParams);
        subscribeView.setVisibility(hide ? View.GONE : View.VISIBLE);

        activity.getWindow().setNavigationBarColor(hide ? Color.parseColor("#FFFFFF") : activity.getResources().getColor(R.color.subscribe_bg_color));
    }
}
