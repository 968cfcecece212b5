/*
 * Drives a student home screen. onCreateView inflates the layout, caches its views in a ViewHolder
 * and attaches empty adapters; onStart fills them from locally stored profile, product and
 * recent-activity data; onResume re-checks the subscription and the app update and asks the server
 * for the current product. Quiz data passes between methods only as JSON saved under the
 * "__QUIZ_INFO" key of MTAContext: checkQuizData writes it through loadQuizData, and
 * animateLittleGeniusIcon and openScholarshipScreen read it back. Retrofit callbacks feed
 * loadQuizData and refreshCurrentProduct(Profile, CurrentProductInfo), which update the language
 * panel, the stored expiry and the promo banner.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.jalrerel.student.MainActivity;
import com.jalrerel.student.R;
import com.jalrerel.student.adapters.RecentlyVisitedItemsAdapter;
import com.jalrerel.student.adapters.TiledHomeItemsAdapter;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.common.MTAContext;
import com.jalrerel.student.common.ProfileData;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.Chapter;
import com.jalrerel.student.dto.CurrentProductInfo;
import com.jalrerel.student.dto.Product;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.PromoBannerShownInfo;
import com.jalrerel.student.dto.QuizConfig;
import com.jalrerel.student.dto.Subject;
import com.jalrerel.student.dto.TiledHomeItemInfo;
import com.jalrerel.student.persona.dto.RecentActivity;
import com.jalrerel.student.persona.handlers.RecentActivityDataHandler;
import com.jalrerel.student.service.ApiClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every method body here runs inside AppUtils.loggingContext with the hosting activity. Views and
 * adapters are created once per view in onCreateView, then refilled each time onStart runs.
 */
public class HomeFragment extends Fragment {
    /**
     * Set in onCreateView and read by every other method, so onStart, onResume and all callbacks
     * depend on onCreateView having run first.
     */
    private ViewHolder _viewHolder;

    /**
     * Grid of subject tiles; a tap goes through its Handler to navigateToChapterListing.
     */
    private TiledHomeItemsAdapter _subjectsAdapter;
    /**
     * Grid of other tiles; a tap goes through its Handler to navigateToOtherOptions.
     */
    private TiledHomeItemsAdapter _otherItemsAdapter;

    /**
     * Pager adapter for recent activity, created in loadRecentActivityView and filled by
     * loadRecentlyVisitedItems.
     */
    private RecentlyVisitedItemsAdapter _recentlyVisitedItemsAdapter;

    /**
     * Starts false and becomes true once loadQuizData has opened ScholarshipActivity, so one
     * fragment instance opens the quiz screen by itself at most once.
     */
    private boolean _loadedQuizUI;
    /**
     * Created lazily, only on the first call that finds a live quiz, and reused after that, so
     * later calls just restart or cancel the same pulse.
     */
    private Animation _animation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        //----------
        _viewHolder = new ViewHolder(view);

        //----------
        loadRecentActivityView();
        // The adapters must exist before onStart calls init, because loadSubjects and
        // loadRecentlyVisitedItems call fill on them.
        loadSubjectsView();
        loadOtherItemsView();

        //----------
        return view;
    }

    /**
     * init runs on every start, so list data and click listeners are rebuilt each time the
     * fragment comes back into view.
     */
    @Override
    public void onStart() {
        super.onStart();

        //----------
        init();

        //----------
        animateLittleGeniusIcon();
    }

    @Override
    public void onResume() {
        // On the first display the icon check runs twice, once from onStart and once here. That is
        // harmless because the animation object is created only once.
        super.onResume();

        //----------
        animateLittleGeniusIcon();

        // Setting the same adapter again makes the pager rebuild its pages from the adapter's
        // current items. Any exception is ignored so the remaining resume steps still run.
        try
        {
            // Read before clearing the pager, so the same adapter instance can be put back.
            PagerAdapter adapter = _viewHolder.vw_pager.getAdapter();
            _viewHolder.vw_pager.setAdapter(null);
            _viewHolder.vw_pager.setAdapter(adapter);
        }
        catch (Exception e)
        {
        }

        //----------
        ProfileData.instance.syncProductDataIfRequired(getActivity());

        //----------
        showSubscriptionExpiryMsg();

        //----------
        checkUpdate();

        //----------
        refreshCurrentProduct();
    }

    //------------------------------------------------------------------------
    private void init()
    {
        // Runs in this order: fill the recent-activity pager, fill the subject grid, set the name
        // and product labels, wire the buttons, then start the quiz check, which may open another
        // screen.
        AppUtils.loggingContext(getActivity(), () -> {
            //----------
            loadRecentlyVisitedItems();

            //----------
            loadSubjects();

            //----------
            loadProfileDetails();

            //----------
            _viewHolder.vw_profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pops the top back-stack entry before adding the profile screen on top. The
                    // profile screen's entry is recorded under this class's name.
                    getActivity().getSupportFragmentManager().popBackStack();

                    MainActivity.Instance.getSupportFragmentManager().beginTransaction()
                            .add(R.id.nav_host_fragment, ProfileFragment.newInstance(), ProfileFragment.class.getName())
                            .addToBackStack(HomeFragment.class.getName())
                            .commit();
                }
            });
            // Follows the same pop-then-add pattern as the profile button, but shows
            // ParentFragment.
            _viewHolder.vw_parent_corner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same back-stack handling as the profile listener, so the two screens replace
                    // each other rather than piling up.
                    getActivity().getSupportFragmentManager().popBackStack();

                    MainActivity.Instance.getSupportFragmentManager().beginTransaction()
                            .add(R.id.nav_host_fragment, ParentFragment.newInstance(), ParentFragment.class.getName())
                            .addToBackStack(HomeFragment.class.getName())
                            .commit();
                }
            });

            //----------
            _viewHolder.btn_scholarship.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScholarshipScreen();
                }
            });

            //----------
            _viewHolder.btn_close_promo_banner.setOnClickListener(new View.OnClickListener() {
                // Only hides the banner for now; the shown time and count written by
                // showPromoBanner are left as they are.
                @Override
                public void onClick(View view) {
                    _viewHolder.vw_promo_banner.setVisibility(View.GONE);
                }
            });

            //----------
            checkQuizData();
        });
    }

    /**
     * Keys are built from profile id and product id, so profile 12 with product 3 uses
     * "DEFAULT_LNG_12_3" for the language and "DEFAULT_LNG_STATUS_12_3" for the checkbox state.
     */
    private void initDefaultLanguage(String defaultLanguage)
    {
        AppUtils.loggingContext(getActivity(), () -> {
            // Reads the locally stored product, while the caller got the language from the
            // server's current product.
            final long profileId = DataManager.getProfile(getActivity()).id;
            final long productId = DataManager.getProduct(getActivity()).id;

            final String defaultLanguageKey = "DEFAULT_LNG_" + String.valueOf(profileId) + "_" + String.valueOf(productId);
            final String defaultLanguageStatusKey = "DEFAULT_LNG_STATUS_" + String.valueOf(profileId) + "_" + String.valueOf(productId);

            //----------
            MTAContext.getInstance(getActivity()).set(defaultLanguageKey, defaultLanguage);

            //----------
            if (defaultLanguage != null && defaultLanguage.trim().length() > 0) {
                // Found inside the panel view rather than through the ViewHolder, so the panel
                // layout must contain this id.
                final CheckBox chk_default_language = _viewHolder.vw_default_language.findViewById(R.id.chk_default_language);

                chk_default_language.setText(Html.fromHtml("Set <b>" + defaultLanguage + "</b> as default language"));
                // The listener is attached before setChecked below, so restoring the saved state
                // fires it and writes the same value back under the status key.
                chk_default_language.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    MTAContext
                            .getInstance(getActivity())
                            .set(defaultLanguageStatusKey, chk_default_language.isChecked())
                    ;
                });

                //----------
                _viewHolder.vw_default_language.setVisibility(View.VISIBLE);

                // A status that was never saved reads as null and leaves the box unchecked.
                Boolean isDefaultLanguageEnabled = MTAContext.getInstance(getActivity()).get(defaultLanguageStatusKey, Boolean.class);
                if (isDefaultLanguageEnabled != null && isDefaultLanguageEnabled) {
                    chk_default_language.setChecked(true);
                } else {
                    chk_default_language.setChecked(false);
                }
            } else {
                // With no second language, the saved preference is forced off, so it cannot stay
                // on if a language comes back later.
                MTAContext
                        .getInstance(getActivity())
                        .set(defaultLanguageStatusKey, false)
                ;

                //----------
                _viewHolder.vw_default_language.setVisibility(View.GONE);
            }
        });
    }

    //------------------------------------------------------------------------
    private void checkUpdate()
    {
        // Builds a dialog that cannot be cancelled and has null dismiss and do-not-show-again
        // buttons. Because it runs from onResume, the check happens each time the screen resumes.
        new AppUpdater(getActivity())
            .setTitleOnUpdateAvailable("Update Available")
            .setContentOnUpdateAvailable("Latest version is available now, please update your app to continue?")
            .setButtonUpdate("Update Now")
            .setButtonUpdateClickListener((dialogInterface, i) -> {
                // Inner and outer handlers both log; the outer one catches failures from
                // getActivity or getPackageName.
                try
                {
                    final String appName = getActivity().getPackageName();
                    try
                    {
                        // Opens the store listing for this app's own package name, taken at run
                        // time.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                    }
                    catch (Exception e)
                    {
                        AppUtils.logError(getActivity().getApplicationContext(), e);
                    }
                }
                catch (Exception e)
                {
                    AppUtils.logError(getActivity(), e);
                }
                // Runs whether or not the store page opened, so tapping update always closes the
                // hosting activity.
                getActivity().finish();
            })
            .setButtonDismiss(null)
            .setButtonDoNotShowAgain(null)
            .setIcon(R.mipmap.ic_launcher)
            .setDisplay(Display.DIALOG)
            .setCancelable(false)
            .start()
        ;
    }

    //------------------------------------------------------------------------
    private void loadRecentActivityView()
    {
        // Runs from onCreateView, before any data is loaded; the pager starts with an empty
        // adapter.
        AppUtils.loggingContext(getActivity(), () -> {
            _recentlyVisitedItemsAdapter = new RecentlyVisitedItemsAdapter(getActivity());

            _viewHolder.vw_pager.setAdapter(_recentlyVisitedItemsAdapter);
            // Passing true makes the tab indicators follow later changes to the adapter's
            // contents, such as the fill in loadRecentlyVisitedItems.
            _viewHolder.vw_tab_layout.setupWithViewPager(_viewHolder.vw_pager, true);
        });
    }

    private void loadSubjectsView()
    {
        AppUtils.loggingContext(getActivity(), () -> {
            // The adapter reports taps by sending a Message to this Handler. The callback expects
            // msg.obj to be a TiledHomeItemInfo.
            _subjectsAdapter = new TiledHomeItemsAdapter(
                    getActivity(),
                    new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Cast without a check, so any other obj type would throw here.
                            TiledHomeItemInfo tiledHomeItemInfo = (TiledHomeItemInfo) msg.obj;

                            //----------
                            navigateToChapterListing(tiledHomeItemInfo);

                            //----------
                            return true;
                        }
                    })
            );

            _viewHolder.lvw_subject_grid.setAdapter(_subjectsAdapter);
        });
    }

    private void loadOtherItemsView()
    {
        AppUtils.loggingContext(getActivity(), () -> {
            // Built the same way as the subject adapter; only the navigation target differs.
            _otherItemsAdapter = new TiledHomeItemsAdapter(
                    getActivity(),
                    new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            TiledHomeItemInfo tiledHomeItemInfo = (TiledHomeItemInfo) msg.obj;

                            //----------
                            navigateToOtherOptions(tiledHomeItemInfo);

                            //----------
                            return true;
                        }
                    })
            )
            ;

            _viewHolder.lvw_other_items_grid.setAdapter(_otherItemsAdapter);
        });
    }

    /**
     * The tapped tile is not used. Every tile in this grid opens ParentCornerDetailsActivity with
     * no extras.
     */
    final void navigateToOtherOptions(TiledHomeItemInfo tiledHomeItemInfo)
    {
        AppUtils.loggingContext(getActivity(), () -> {
            startActivity(new Intent(getActivity(), ParentCornerDetailsActivity.class));
        });
    }

    /**
     * Saves the tapped subject through DataManager and also passes its id and text as the "ID" and
     * "TEXT" extras. The next screen can therefore read the subject either way.
     */
    final void navigateToChapterListing(TiledHomeItemInfo tiledHomeItemInfo)
    {
        AppUtils.loggingContext(getActivity(), () -> {
            Intent intent = new Intent(getActivity(), ChapterListingActivity.class);

            //----------
            Subject selectedSubject = new Subject();
            // Only id and name are copied into the Subject; icon and colour from the tile are not
            // stored.
            selectedSubject.id = tiledHomeItemInfo.id;
            selectedSubject.name = tiledHomeItemInfo.text;
            DataManager.setSelectedSubject(getContext(), selectedSubject);

            //----------
            intent.putExtra("ID", tiledHomeItemInfo.id);
            intent.putExtra("TEXT", tiledHomeItemInfo.text);

            //----------
            startActivity(intent);
        });
    }

    //------------------------------------------------------------------------
    private void loadRecentlyVisitedItems()
    {
        // Reads the saved activity for the profile's id and productId. Profile id and productId
        // come from two separate getProfile calls.
        AppUtils.loggingContext(getActivity(), () -> {
            List<RecentActivity> list = RecentActivityDataHandler.getAll(
                    getContext(),
                    DataManager.getProfile(getContext()).id,
                    DataManager.getProfile(getContext()).productId
            );

            //----------
            if (list != null && list.size() != 0) {
                // Reversed in place, so the pager shows the items in the opposite of the order
                // getAll returned them.
                Collections.reverse(list);

                //----------
                _viewHolder.vw_recent_activity.setVisibility(View.VISIBLE);
                _recentlyVisitedItemsAdapter.fill(list);
            } else {
                // A null or empty list hides the whole section and leaves the adapter's earlier
                // contents as they were.
                _viewHolder.vw_recent_activity.setVisibility(View.GONE);
            }
        });
    }

    //------------------------------------------------------------------------
    private void animateLittleGeniusIcon()
    {
        // Shows and pulses the scholarship button only while the saved quiz is live. A missing or
        // unparsable "__QUIZ_INFO" value is treated as no quiz.
        AppUtils.loggingContext(getActivity(), () -> {
            QuizConfig quizConfig = null;
            try
            {
                String str = MTAContext.getInstance(getActivity()).get("__QUIZ_INFO");
                if (str != null && str.trim().length() > 0) {
                    quizConfig = new Gson().fromJson(str, QuizConfig.class);
                }
            }
            catch (Exception e)
            {
            }

            //----------
            long currentMs = new Date().getTime();
            // Live means id above 0, not submitted, and the current time within validFrom to
            // validTo, both ends included. For example, validFrom 1000 and validTo 601000 is live
            // at 601000 but not at 601001.
            final boolean isLvCodeAvailable = quizConfig != null && quizConfig.id > 0 && !quizConfig.submitted && quizConfig.validFrom <= currentMs && quizConfig.validTo >= currentMs;

            //----------
            if (isLvCodeAvailable && _animation == null) {
                // Fades from fully opaque to 40% and back. With a 200 ms duration and REVERSE
                // repeat, one full pulse takes 400 ms, with no end.
                _animation = new AlphaAnimation(1, 0.4f);
                _animation.setDuration(200);
                _animation.setInterpolator(new LinearInterpolator());
                _animation.setRepeatCount(Animation.INFINITE);
                _animation.setRepeatMode(Animation.REVERSE);
            }

            //----------
            _viewHolder.btn_scholarship.setVisibility(isLvCodeAvailable ? View.VISIBLE : View.GONE);


            // If no quiz has ever been live, there is no animation to cancel; the button is
            // already GONE from the line above.
            if (_animation != null)
            {
                if (isLvCodeAvailable) {
                    _viewHolder.btn_scholarship.startAnimation(_animation);
                    _animation.start();
                } else {
                    _animation.cancel();
                }
            }
        });
    }

    //------------------------------------------------------------------------
    private void loadSubjects()
    {
        // Makes one tile per stored subject of the profile's productId, copying id, name, icon URL
        // and colour. A null subject list fills the grid with an empty list.
        AppUtils.loggingContext(getActivity(), () -> {
            List<TiledHomeItemInfo> tiledHomeItemInfoList = new ArrayList<>();

            final List<Subject> allSubjects = DataManager.getSubjects(getActivity(), DataManager.getProfile(getActivity()).productId);
            if (allSubjects != null) {
                for(Subject subject : allSubjects) {
                    TiledHomeItemInfo tiledHomeItemInfo = new TiledHomeItemInfo(
                            subject.id,
                            subject.name,
                            subject.iconUrl,
                            subject.color
                    );

                    //----------
                    tiledHomeItemInfoList.add(tiledHomeItemInfo);
                }
            }

            //----------
            _subjectsAdapter.fill(tiledHomeItemInfoList);
            // Called after fill so it sees the new item count. It looks the grid up through
            // getView, which is null until onCreateView has returned.
            AppUtils.setGridViewHeightBasedOnItems(getView().findViewById(R.id.lvw_subject_grid), 2);
        });
    }

    /**
     * Shows the locally stored name and product name. refreshCurrentProduct later replaces the
     * product label with the server's text.
     */
    private void loadProfileDetails()
    {
        AppUtils.loggingContext(getActivity(), () -> {
            Profile profile = DataManager.getProfile(getActivity());
            _viewHolder.lbl_name.setText(profile.name);
            _viewHolder.lbl_standard.setText(DataManager.getProduct(getActivity()).name);
        });
    }

    //------------------------------------------------------------------------
    final void loadQuizData(QuizConfig quizConfig)
    {
        // A null quiz or an id of 0 or less saves nothing and only updates the button. That is how
        // a failed or empty fetch ends.
        AppUtils.loggingContext(getActivity(), () -> {
            if (quizConfig != null && quizConfig.id > 0) {
                // The window restarts from now each time this runs, including for a quiz taken
                // from the cache. With validityInSeconds 300, validTo is always 300000 ms after
                // the latest check.
                quizConfig.validFrom = new Date().getTime();
                quizConfig.validTo = quizConfig.validFrom + TimeUnit.SECONDS.toMillis(quizConfig.validityInSeconds);

                String str = new Gson().toJson(quizConfig);
                // Saved before the screen opens, so animateLittleGeniusIcon and
                // openScholarshipScreen see the new window.
                MTAContext.getInstance(getActivity()).set("__QUIZ_INFO", str);

                // Opens the quiz screen by itself only once per fragment instance and only while
                // the quiz is unsubmitted. After that, the user reaches it through the pulsing
                // button.
                if (!_loadedQuizUI && !quizConfig.submitted) {
                    Intent intent = new Intent(getActivity(), ScholarshipActivity.class);

                    //----------
                    intent.putExtra("ID", quizConfig.id);
                    // The "TEXT" extra carries the quiz image URL rather than display text.
                    intent.putExtra("TEXT", quizConfig.imageUrl);

                    //----------
                    startActivity(intent);

                    //----------
                    _loadedQuizUI = true;
                }
            }

            //----------
            animateLittleGeniusIcon();
        });
    }

    /**
     * Reuses the saved quiz only when its tag equals today's date formatted as "dd MMM yyyy" in
     * the default locale. Otherwise it fetches from the server, so a quiz saved on an earlier day
     * has a different tag and is fetched again.
     */
    private void checkQuizData()
    {
        AppUtils.loggingContext(getActivity(), () -> {
            AppUtils.runWithWaitDialog(getActivity(), waitDialog -> {
                // Hidden at once, so the user does not see the wait dialog while the check runs.
                // Each later hide call on it repeats the same step.
                waitDialog.hide();

                final Locale locale = AppUtils.getDefaultLocale();

                //----------
                final String date = new SimpleDateFormat("dd MMM yyyy", locale).format(new Date());

                //----------
                QuizConfig quizConfig = null;
                try
                {
                    String str = MTAContext.getInstance(getActivity()).get("__QUIZ_INFO");
                    if (str != null && str.trim().length() > 0) {
                        quizConfig = new Gson().fromJson(str, QuizConfig.class);
                        // Compared ignoring case. A cached quiz with id 0 or less also counts as
                        // missing and causes a fetch.
                        if (quizConfig == null || quizConfig.id <= 0 || date.compareToIgnoreCase(quizConfig.tag) != 0) {
                            quizConfig = null;
                        }
                    }
                }
                catch (Exception e)
                {
                }

                //----------
                if (quizConfig != null) {
                    waitDialog.hide();

                    loadQuizData(quizConfig);
                } else {
                    // Asynchronous; loadQuizData runs later on the callback, after init has
                    // already returned.
                    ApiClient.instance.getServices().getQuizDetails().enqueue(new Callback<ApiResponse<QuizConfig>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<QuizConfig>> call, Response<ApiResponse<QuizConfig>> response) {
                            QuizConfig quizConfig = null;
                            try
                            {
                                // A null body leaves quizConfig null, so loadQuizData only updates
                                // the button.
                                ApiResponse<QuizConfig> apiResponse = response.body();
                                if (apiResponse != null) {
                                    quizConfig = apiResponse.result;
                                    if (apiResponse.result == null || apiResponse.result.id <= 0) {
                                        quizConfig = null;
                                    } else {
                                        // Today's date is stored as the tag, so the cache test
                                        // above matches it for the rest of this calendar day.
                                        apiResponse.result.tag = date;
                                    }
                                }
                            }
                            finally
                            {
                                // In finally, so loadQuizData and the dialog hide run even if
                                // reading the body throws.
                                loadQuizData(quizConfig);

                                //----------
                                waitDialog.hide();
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<QuizConfig>> call, Throwable t) {
                            // A network failure changes no saved quiz state, so the next start
                            // tries the fetch again.
                            waitDialog.hide();
                        }
                    });
                }
            });
        });
    }

    /**
     * Opens the quiz from the saved JSON without checking its time window. The button that calls
     * this is only visible while animateLittleGeniusIcon finds the quiz live.
     */
    private void openScholarshipScreen()
    {
        AppUtils.loggingContext(getActivity(), () -> {
            QuizConfig quizConfig = null;
            try
            {
                String str = MTAContext.getInstance(getActivity()).get("__QUIZ_INFO");
                if (str != null && str.trim().length() > 0) {
                    quizConfig = new Gson().fromJson(str, QuizConfig.class);
                }
            }
            catch (Exception e)
            {
            }

            //----------
            if (quizConfig != null) {
                Intent intent = new Intent(getActivity(), ScholarshipActivity.class);

                //----------
                intent.putExtra("ID", quizConfig.id);
                intent.putExtra("TEXT", quizConfig.imageUrl);

                //----------
                startActivity(intent);
            }
        });
    }

    //------------------------------------------------------------------------
    private void showSubscriptionExpiryMsg()
    {
        AppUtils.loggingContext(getActivity(), () -> {
            // Hidden first, so the message shows only when this run builds one.
            _viewHolder.pnl_expiry_msg.setVisibility(View.GONE);

            //----------
            final Profile profile = DataManager.getProfile(getActivity());

            //----------
            boolean disableExpiredChapters = true;
            String expiryMessage = "";

            // A stored expiry of 0 or less means locked, with no message.
            final long expiresIn = DataManager.getProductExpiry(getActivity(), profile.id, profile.productId);
            if (expiresIn <= 0) {
                disableExpiredChapters = true;
            } else {
                try
                {
                    final Locale locale = AppUtils.getDefaultLocale();

                    //----------
                    final long currentDateMs = new Date().getTime();

                    //----------
                    final SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", locale);
                    // Formatting now to a day string and parsing it back gives midnight today in
                    // the default time zone, so diff is measured from the start of the day, not
                    // from now.
                    final String currentDt = format.format(currentDateMs);

                    //----------
                    final String expiryDt = currentDt;
                    final long currentDeMs = format.parse(expiryDt).getTime();

                    //----------
                    long diff = expiresIn - currentDeMs;
                    // toDays drops any part day. An expiry 3 days and 5 hours after today's
                    // midnight gives 3; one 5 hours before it gives 0.
                    long diffInDays = TimeUnit.MILLISECONDS.toDays(diff);

                    // Expiring later today still counts as one day left
                    String expiryDtStr = format.format(new Date(expiresIn));
                    // Because diff counts from today's midnight, any expiry time with today's date
                    // gives 0 here and then 1. An expiry on an earlier date stays at 0 and locks.
                    if (diffInDays <= 0 && expiryDtStr.compareToIgnoreCase(currentDt) == 0) {
                        diffInDays = 1;
                    }

                    final long SHOW_IF_N_DAYS_LEFT = 10;
                    // Only 1 to 10 days left gives a message. For example, 11 days left shows
                    // nothing but still keeps chapters unlocked.
                    if (diffInDays <= SHOW_IF_N_DAYS_LEFT && diffInDays > 0) {
                        expiryMessage = "Your subscription will expire within " + diffInDays + " days.";
                    }

                    //----------
                    if (diffInDays > 0) {
                        disableExpiredChapters = false;
                    }
                }
                catch (Exception e)
                {
                    AppUtils.logError(getActivity(), e);
                    // Any formatting or parsing error is logged and treated as expired.
                    disableExpiredChapters = true;
                }
            }

            //----------
            if (expiryMessage != null && expiryMessage.trim().length() > 0) {
                _viewHolder.lbl_expiry_msg.setText(expiryMessage);
                _viewHolder.pnl_expiry_msg.setVisibility(View.VISIBLE);
            }

            //----------
            final Product product = DataManager.getProduct(getActivity(), profile.productId);

            //----------
            if (disableExpiredChapters) {
                // Lock every chapter except the first of each subject
                if (product != null && product.id > 0 && product.subjects != null) {
                    // The first chapter of each subject is left as it was and is not explicitly
                    // unlocked. The changed product is then saved, so the locks stay in storage.
                    for (Subject subject : product.subjects) {
                        if (subject != null && subject.chapters != null) {
                            boolean isFirstChapter = true;
                            for(Chapter chapter : subject.chapters) {
                                if (isFirstChapter) {
                                    isFirstChapter = false;
                                } else {
                                    chapter.isLocked = true;
                                }
                            }
                        }
                    }
                }

                //----------
                DataManager.setProduct(getActivity(), product);
            } else {
                // Locked chapters on an active subscription mean the product data must be reloaded
                boolean reloginIsRequired = false;

                //----------
                if (product != null && product.id > 0 && product.subjects != null) {
                    for (Subject subject : product.subjects) {
                        if (subject != null && subject.chapters != null) {
                            for(Chapter chapter : subject.chapters) {
                                if (chapter.isLocked) {
                                    reloginIsRequired = true;
                                    // The break exits only the chapter loop; the flag check below
                                    // then exits the subject loop.
                                    break;
                                }
                            }

                            //----------
                            if (reloginIsRequired) break;
                        }
                    }
                }

                //----------
                if (reloginIsRequired) {
                    Intent intent = new Intent(getActivity(), LoadingActivity.class);
                    // LoadingActivity receives the login screen's class name in "DATA"; the same
                    // intent is used when the server reports another product.
                    intent.putExtra("DATA", LoginActivity.class.getName());
                    startActivity(intent);
                }
            }
        });
    }

    //------------------------------------------------------------------------
    private void refreshCurrentProduct()
    {
        // Runs after showSubscriptionExpiryMsg in onResume. Any expiry saved by its callback is
        // first used on the next resume.
        AppUtils.loggingContext(getActivity(), () -> {
            final Profile profile = DataManager.getProfile(getActivity());

            //----------
            ApiClient
                .instance
                .getServices()
                .CurrentProduct(profile.id)
                .enqueue(new Callback<ApiResponse<CurrentProductInfo>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<CurrentProductInfo>> call, Response<ApiResponse<CurrentProductInfo>> response) {
                        // A null body or a failed call changes nothing on screen.
                        if (response.body() != null) {
                            refreshCurrentProduct(profile, response.body().result);
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<CurrentProductInfo>> call, Throwable t) {

                    }
                })
            ;
        });
    }

    final void refreshCurrentProduct(Profile profile, CurrentProductInfo currentProductInfo)
    {
        AppUtils.loggingContext(getActivity(), () -> {
            // An id of 0 or less or a null result is ignored completely, including the language
            // panel and the banner.
            if (currentProductInfo != null && currentProductInfo.id > 0) {
                _viewHolder.lbl_standard.setText(currentProductInfo.text);

                initDefaultLanguage(currentProductInfo.secondLanguage);

                // The same product keeps the user here and saves its expiry. A different product
                // starts the login flow, yet the banner below is still prepared for the new
                // product id.
                if (currentProductInfo.id == profile.productId) {
                    if (currentProductInfo.expiryDate != null && currentProductInfo.expiryDate.trim().length() > 0) {
                        DataManager.setProductExpiry(getContext(), profile.id, currentProductInfo.id, currentProductInfo.expiryDate);
                    } else {
                        // An empty server expiry is saved as a fixed past date rather than leaving
                        // the earlier expiry in place.
                        DataManager.setProductExpiry(getContext(), profile.id, currentProductInfo.id, "01 Jan 2000");
                    }
                } else {
                    Intent intent = new Intent(getActivity(), LoadingActivity.class);
                    intent.putExtra("DATA", LoginActivity.class.getName());
                    startActivity(intent);
                }

                //----------
                if (currentProductInfo.promoUrls != null && currentProductInfo.promoUrls.size() > 0) {
                    showPromoBanner(currentProductInfo.id, currentProductInfo.promoUrls);
                }
            }
        });
    }

    /**
     * Each banner index has its own saved record of date and count, and a separate per-product
     * time sets the gap between any two banners. A banner is picked if it has no record, or if its
     * count for today is below 1.
     */
    private void showPromoBanner(final long productId, final List<String> urls)
    {
        AppUtils.loggingContext(getActivity(), () -> {
            final String lastShownTimeKey = "PROMO_BANNER_SHOWN_TIME_" + productId;

            //----------
            final String dateFormat = "dd MMM yyyy";
            final Locale locale = AppUtils.getDefaultLocale();

            //----------
            final String dt = new SimpleDateFormat(dateFormat, locale).format(new Date());

            // Pick the first banner not yet shown today
            PromoBannerShownInfo selectedBannerInfo = null;
            String shownInfoKey = "";
            // After a break, shownInfoKey and selectedIndex both refer to the chosen banner, so
            // the save below writes to that banner's record.
            int selectedIndex = 0;
            for (int i = 0; i < urls.size(); i++) {
                shownInfoKey = "PROMO_BANNER_SHOWN_INFO_" + productId + "_" + i;

                //----------
                PromoBannerShownInfo promoBannerShownInfo = MTAContext.getInstance(getContext()).get(shownInfoKey, PromoBannerShownInfo.class);
                if (promoBannerShownInfo == null) {
                    promoBannerShownInfo = new PromoBannerShownInfo();
                    selectedBannerInfo = promoBannerShownInfo;
                    selectedIndex = i;
                    break;
                } else {
                    // A record from an earlier day is reset to today with count 0, so each banner
                    // can show again once per day. For example, with three URLs where index 0 was
                    // shown today and index 1 has no record, index 1 is picked.
                    if (promoBannerShownInfo.date.compareToIgnoreCase(dt) != 0) {
                        promoBannerShownInfo.date = dt;
                        promoBannerShownInfo.count = 0;
                    }

                    //----------
                    if (promoBannerShownInfo.count < 1) {
                        selectedBannerInfo = promoBannerShownInfo;
                        selectedIndex = i;
                        break;
                    }
                }
            }

            // Show at most one banner every ten minutes
            if (selectedBannerInfo != null) {
                Long lastShownTime = MTAContext.getInstance(getContext()).get(lastShownTimeKey, Long.class);
                if (lastShownTime == null) {
                    // With no saved time, the gap test below always passes the first time.
                    lastShownTime = 0L;
                }

                //----------
                if ((new Date().getTime() - lastShownTime) < (TimeUnit.MINUTES.toMillis(10))) {
                    selectedBannerInfo = null;
                }
            }

            if (selectedBannerInfo != null) {
                //----------
                Long lastShownTime = new Date().getTime();
                // The time and count are saved before the URL check, so a blank URL still uses up
                // that banner's daily show and the 10-minute gap.
                MTAContext.getInstance(getContext()).set(lastShownTimeKey, lastShownTime);

                //----------
                selectedBannerInfo.date = dt;
                selectedBannerInfo.count++;

                //----------
                MTAContext.getInstance(getContext()).set(shownInfoKey, selectedBannerInfo);

                //----------
                String url = urls.get(selectedIndex);
                if (url != null && url.trim().length() > 0) {
                    _viewHolder.vw_promo_banner.setVisibility(View.VISIBLE);
                    Glide
                        .with(getActivity())
                        .load(url)
                        .into(_viewHolder.img_promo_banner)
                    ;
                }
            }
        });
    }

    //------------------------------------------------------------------------
    private class ViewHolder {
        /**
         * Holds the views found once in onCreateView; every method reads them through _viewHolder.
         */
        public View vw_default_language;

        public View pnl_expiry_msg;
        public TextView lbl_expiry_msg;
        public ImageView img_profile;
        public TextView lbl_name;
        public TextView lbl_standard;

        public View vw_parent_corner;
        public View vw_profile;

        public View vw_recent_activity;
        /**
         * Its adapter is set in loadRecentActivityView and reset in onResume to force its pages to
         * rebuild.
         */
        public ViewPager vw_pager;
        public TabLayout vw_tab_layout;

        public GridView lvw_subject_grid;

        public GridView lvw_other_items_grid;
        public View vw_other_item_title;

        /**
         * Visibility and pulsing are set only by animateLittleGeniusIcon.
         */
        public View btn_scholarship;

        public View vw_promo_banner;
        public ImageView img_promo_banner;
        public View btn_close_promo_banner;

        /**
         * Every lookup uses the inflated root, so each id must exist in the home layout. A missing
         * one leaves its field null until first use.
         */
        public ViewHolder(View view)
        {
            AppUtils.loggingContext(getActivity(), () -> {
                vw_default_language = view.findViewById(R.id.vw_default_language);

                //----------
                pnl_expiry_msg = view.findViewById(R.id.pnl_expiry_msg);
                lbl_expiry_msg = view.findViewById(R.id.lbl_expiry_msg);
                img_profile = view.findViewById(R.id.img_profile);
                lbl_name = view.findViewById(R.id.lbl_name);
                lbl_standard = view.findViewById(R.id.lbl_standard);

                //----------
                vw_parent_corner = view.findViewById(R.id.vw_parent_corner);
                vw_profile = view.findViewById(R.id.vw_profile);

                //----------
                vw_recent_activity = view.findViewById(R.id.vw_recent_activity);
                vw_pager = view.findViewById(R.id.vw_pager);
                vw_tab_layout = view.findViewById(R.id.vw_tab_layout);

                //----------
                lvw_subject_grid = view.findViewById(R.id.lvw_subject_grid);

                //----------
                lvw_other_items_grid = view.findViewById(R.id.lvw_other_items_grid);
                vw_other_item_title = view.findViewById(R.id.vw_other_item_title);

                //----------
                btn_scholarship = view.findViewById(R.id.btn_scholarship);

                //----------
                vw_promo_banner = view.findViewById(R.id.vw_promo_banner);
                img_promo_banner = view.findViewById(R.id.img_promo_banner);
                btn_close_promo_banner = view.findViewById(R.id.btn_close_promo_banner);
            });
        }
    }
}
