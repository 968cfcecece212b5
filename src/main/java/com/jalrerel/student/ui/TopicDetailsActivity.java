/*
 * Shows one selected topic: its chapter and topic names, a video player for the topic's encrypted
 * video, download controls, favourite and notes buttons, and a list of the chapter's other topics.
 * The video is first downloaded in encrypted form, and its progress is polled once a second on a
 * background thread; the player then receives a decrypted file. The state of the download icon,
 * kept as a view tag, decides what the download button does. A language checkbox can switch the
 * video to a second-language file; changing it restarts the activity. Playback position is saved
 * to the local database and the server in onPause and restored when the player is prepared.
 * Orientation changes move the player between the normal panel and a full-screen panel.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.jalrerel.student.R;
import com.jalrerel.student.adapters.TopicsAdapter;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.CancellationToken;
import com.jalrerel.student.common.Constants;
import com.jalrerel.student.common.DBHelper;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.common.MTAContext;
import com.jalrerel.student.common.MTAFileDownloader;
import com.jalrerel.student.common.MemoryUtils;
import com.jalrerel.student.common.VideoMetaData;
import com.jalrerel.student.components.SubscribeView;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.Topic;
import com.jalrerel.student.persona.dto.PersonaTopicInfo;
import com.jalrerel.student.persona.dto.Progress;
import com.jalrerel.student.persona.dto.RecentActivity;
import com.jalrerel.student.persona.handlers.RecentActivityDataHandler;
import com.jalrerel.student.service.PersonaApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TopicDetailsActivity extends BaseActivity {

    /**
     * Built in init right after setContentView; every handler reaches its views through it, so no
     * method here may run before init.
     */
    private ViewHolder _viewHolder;
    private TopicsAdapter _adapter;
    private DBHelper _dbHelper;
    /**
     * Cancellation flag of the polling thread started last by checkProgress; each new call cancels
     * the old one.
     */
    private CancellationToken _progressCheckToken;
    /**
     * True between onStart and onStop; the polling loop exits at its next check once this is
     * false.
     */
    private boolean _checkProgress;
    /**
     * Token for the decryption request started by playVideo; onStop cancels it and clears it.
     */
    private CancellationToken _token;
    /**
     * Set when the banner is tapped; once polling sees the download reach 100 it uses this to
     * start playback on its own.
     */
    private boolean _videoStarted;
    /**
     * Guards the one-time setup of the player listeners and media controller in playVideo.
     */
    private boolean _videoPlayerInitiated;
    /**
     * Created lazily on first playback and reused; the scroll listener hides it.
     */
    MediaController _mediaController;

    /**
     * Stored as the tag of img_download by setDownloadIconOption; the click handlers read that
     * tag, not the downloader, to decide what to do.
     */
    public enum DownloadState {
        InProgress,
        Completed,
        NotStarted,
        Paused
    }

    /**
     * Video URL and decryption key picked by getTopicVideoData, either for the primary video or
     * for the second-language one.
     */
    private class TopicVideoData
    {
        public String languageSpecificVideoUrl;
        public String languageSpecificVideoKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE is applied before super.onCreate and the layout, so the window is secure
        // from its first frame: it blocks screenshots and display on non-secure screens.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_details);
        init();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only for configuration changes the activity handles itself. The player is
        // reparented and the file reloaded at the captured position, playing on only if it played.
        handleOrientationChange(_viewHolder.vw_video_player.isPlaying());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // Stops the polling loop; onStart sets this back and starts a new loop.
            _checkProgress = false;
            if (_token != null) {
                // Cancels any decryption still running, so its callback does not load a file into
                // a player that is no longer visible.
                _token.cancel = true;
                _token = null;
            }
            // Removes the decrypted copy of the video on a background thread once the activity
            // stops being visible.
            deleteDecryptedFileIfExist();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // Must be set before checkProgress, because the new loop tests this flag first and
            // would exit at once if it were still false.
            _checkProgress = true;
            checkProgress();
            setDownloadIconOption(DownloadState.NotStarted); // until we know the status
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the playback position every time the activity leaves the foreground.
        cacheVideoProgress();
    }

    private void init() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            setTitle("Topic Details");
            _dbHelper = new DBHelper(this);
            // findViewById only works after setContentView in onCreate, so the holder cannot be
            // built earlier.
            _viewHolder = new ViewHolder(this);

            // Runs before anything that calls getTopicVideoData, such as the poll in onStart,
            // because the visibility and check state of the language row decide which URL is used.
            initDefaultLanguage();
            // A failure here only leaves the mobile labels empty; the rest of init still runs.
            try {
                Profile profile = DataManager.getProfile(this);
                if (profile != null) {
                    _viewHolder.lbl_mobile_light.setText(profile.mobile);
                    _viewHolder.lbl_mobile_dark.setText(profile.mobile);
                }
            } catch (Exception e) {
                AppUtils.logError(this, e);
            }
            _viewHolder.lbl_chapter_name.setText(DataManager.getSelectedChapter(getApplicationContext()).name);
            _viewHolder.lbl_topic_name.setText(DataManager.getSelectedTopic(getApplicationContext()).name);
            setVideoViewDimension();
            // Places the player for the current orientation; false means the reloaded file is not
            // started.
            handleOrientationChange(false);
            // The adapter sends a Topic in msg.obj; the activity stores it as the selected topic,
            // opens a new instance for it and finishes itself, so only one instance stays on the
            // back stack.
            Handler handler = new Handler(msg -> {
                DataManager.setSelectedTopic(getApplicationContext(), (Topic) msg.obj);
                startActivity(new Intent(this, TopicDetailsActivity.class));
                finish();
                return true;
            });
            _viewHolder.lvw_items.setAdapter(_adapter = new TopicsAdapter(this, handler));

            // Hides the media controller whenever the scroll view moves.
            _viewHolder.vw_scroller.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    try {
                        if (_mediaController != null) {
                            _mediaController.hide();
                        }
                    } catch (Exception e) {
                        AppUtils.logError(getApplicationContext(), e);
                    }
                }
            });

            _viewHolder.vw_progress_bar.setClickable(true);
            _viewHolder.vw_progress_bar.setFocusable(true);
            _viewHolder.vw_video_banner.setOnClickListener(view -> handleVideoBannerClick());
            _viewHolder.btn_download.setOnClickListener(view -> handleDownloadIconClick());
            _viewHolder.btn_favourite.setOnClickListener(view -> handleFavouriteIconClick());
            _viewHolder.btn_notes.setOnClickListener(view -> handleNotesIconClick());
            _viewHolder.btn_full_screen.setOnClickListener(view -> handleFullScreenIconClick());

            loadTopics();
            // Records this topic visit as a recent activity each time the screen is created.
            addToRecentActivity();
            setFavouriteSelection(DataManager.getSelectedTopic(getApplicationContext()).id);
            // Posted so the scroll to the top runs after layout, when the list height has been
            // set.
            _viewHolder.vw_scroller.post(() -> _viewHolder.vw_scroller.scrollTo(0, 0));
            // Clears any decrypted file left over from an earlier session before anything is
            // played.
            deleteDecryptedFileIfExist();
        });
    }

    private void initDefaultLanguage() {
        AppUtils.loggingContext(this, () -> {
            long topicId = DataManager.getSelectedTopic(this).id;
            long profileId = DataManager.getProfile(this).id;
            long productId = DataManager.getProduct(this).id;
            String secondLanguageVideoKey = DataManager.getSelectedTopic(this).secondLanguageVideoKey;
            boolean multiLangVideoExist = secondLanguageVideoKey != null && secondLanguageVideoKey.trim().length() > 0;
            // Default language name is cached per profile and product; the status keys add a
            // per-topic level, e.g. profile 7, product 3, topic 42 gives
            // DEFAULT_LNG_STATUS_7_3_42.
            String cacheKey = "DEFAULT_LNG_" + profileId + "_" + productId;
            String defaultLanguageName = MTAContext.getInstance(this).get(cacheKey);
            String profileCacheKey = "DEFAULT_LNG_STATUS_" + profileId + "_" + productId;
            String profileTopicCacheKey = "DEFAULT_LNG_STATUS_" + profileId + "_" + productId + "_" + topicId;
            Boolean profileDefaultLangStatus = MTAContext.getInstance(this).get(profileCacheKey, Boolean.class);
            // Without a default language name or a second-language key, the row is hidden and the
            // per-topic status is forced to false, so getTopicVideoData falls back to the primary
            // video.
            if (defaultLanguageName == null || defaultLanguageName.trim().length() == 0 || !multiLangVideoExist) {
                MTAContext.getInstance(this).set(profileTopicCacheKey, false);
                _viewHolder.vw_default_language.setVisibility(View.GONE);
            } else {
                CheckBox checkbox = _viewHolder.vw_default_language.findViewById(R.id.chk_default_language);
                // Html.fromHtml renders the language name in bold inside the checkbox label.
                checkbox.setText(Html.fromHtml("Set <b>" + defaultLanguageName + "</b> as default language"));
                // Toggling stores the per-topic choice and restarts the activity, so download
                // status, progress and player are rebuilt for the other video file.
                checkbox.setOnClickListener(view -> {
                    MTAContext.getInstance(this).set(profileTopicCacheKey, checkbox.isChecked());
                    Intent intent = new Intent(this, TopicDetailsActivity.class);
                    intent.putExtra(new Constants().CONST_EXTRA_ID, DataManager.getSelectedTopic(getApplicationContext()).id);
                    intent.putExtra(new Constants().CONST_EXTRA_TEXT, DataManager.getSelectedTopic(getApplicationContext()).name);
                    startActivity(intent);
                    finish();
                });
                _viewHolder.vw_default_language.setVisibility(View.VISIBLE);
                // The per-topic choice wins; the profile-wide status is the fallback; with neither
                // stored the box starts unchecked.
                Boolean profileTopicDefaultLangStatus = MTAContext.getInstance(this).get(profileTopicCacheKey, Boolean.class);
                if (profileTopicDefaultLangStatus != null) {
                    checkbox.setChecked(profileTopicDefaultLangStatus);
                } else {
                    checkbox.setChecked(profileDefaultLangStatus != null ? profileDefaultLangStatus : false);
                }
            }
        });
    }

    private void deleteDecryptedFileIfExist() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // Deletion runs on a new thread so file work stays off the UI thread.
            new Thread(() -> MTAFileDownloader.getInstance(this).deleteVideoFileIfExists()).start();
        });
    }

    private void setDownloadIconOption(DownloadState downloadState) {
        // Called from the polling thread as well, so the icon and tag are changed on the UI
        // thread.
        runOnUiThread(() -> {
            AppUtils.loggingContext(getApplicationContext(), () -> {
                // The tag is the state the click handlers read, so it is written together with the
                // icon.
                _viewHolder.img_download.setTag(downloadState);
                if (downloadState == DownloadState.NotStarted) {
                    _viewHolder.img_download.setImageDrawable(getResources().getDrawable(R.drawable.img_video_download));
                } else if (downloadState == DownloadState.InProgress) {
                    _viewHolder.img_download.setImageDrawable(getResources().getDrawable(R.drawable.img_video_stop));
                } else if (downloadState == DownloadState.Paused) {
                    _viewHolder.img_download.setImageDrawable(getResources().getDrawable(R.drawable.img_video_play));
                } else {
                    _viewHolder.img_download.setImageDrawable(getResources().getDrawable(R.drawable.img_video_delete));
                }
            });
        });
    }

    private void cacheVideoProgress() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // A position of 0 or 1 means nothing has played yet (setVideoPosition seeks to 1 at
            // the start), so nothing is saved.
            if (_viewHolder.vw_video_player.getCurrentPosition() <= 1) return;
            Profile profile = DataManager.getProfile(this);
            Progress progress = new Progress();
            progress.studentId = profile.id;
            progress.productId = profile.productId;
            progress.subjectId = DataManager.getSelectedSubject(getApplicationContext()).id;
            progress.chapterId = DataManager.getSelectedChapter(getApplicationContext()).id;
            progress.topicId = DataManager.getSelectedTopic(getApplicationContext()).id;
            progress.position = _viewHolder.vw_video_player.getCurrentPosition();
            if (progress.position > 0) {
                long duration = _viewHolder.vw_video_player.getDuration();
                if (duration > 0) {
                    // Example: position 30000 ms of a 120000 ms video gives 0.25 * 100 = 25; with
                    // an unknown duration (0 or less) the percentage keeps its default.
                    progress.percentage = (int) ((progress.position * 1.0 / (duration * 1.0)) * 100);
                }
            }
            saveProgress(progress.position, progress.percentage);
        });
    }

    private void handleVideoBannerClick() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            _videoStarted = true;
            // The bar only reaches 100 after setVideoDownloadStatus has seen the complete file,
            // whose 101 is capped to 100.
            if (_viewHolder.vw_progress_bar.getProgress() == 100) {
                playVideo();
            } else {
                // _videoStarted is already true here, so the poller starts playback by itself once
                // the download finishes.
                startDownload();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("90+ My Tuition App");
                alertDialog.setMessage("Please wait while downloading the encrypted video content from our server?");
                alertDialog.setPositiveButton("Ok", (dialog, which) -> { });
                alertDialog.create().show();
            }
        });
    }

    private void playVideo() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // Kept in _token so onStop can cancel this decryption.
            _token = new CancellationToken();
            TopicVideoData topicVideoData = getTopicVideoData();
            MTAFileDownloader.getInstance(this).getDecryptedVideo(new VideoMetaData(topicVideoData.languageSpecificVideoUrl, topicVideoData.languageSpecificVideoKey), _token, (file) -> {
                // The decrypted file may arrive on a background thread, so all player work is
                // posted to the UI thread.
                runOnUiThread(() -> {
                    _viewHolder.vw_video_player.setVisibility(View.VISIBLE);
                    if (!_videoPlayerInitiated) {
                        _videoPlayerInitiated = true;
                        // Returning true marks every playback error as handled by this listener.
                        _viewHolder.vw_video_player.setOnErrorListener((mPlayer, what, extra) -> true);
                        _viewHolder.vw_video_player.setOnPreparedListener(mediaPlayer -> {
                            // The saved position is only restored while the player is at the
                            // start, so a player already moved by the orientation reload is not
                            // sent back.
                            if (_viewHolder.vw_video_player.getCurrentPosition() <= 1) {
                                setVideoPosition();
                            }
                            _viewHolder.vw_video_player.start();
                        });
                        if (_mediaController == null) {
                            _mediaController = new MediaController(this);
                        }
                        _viewHolder.vw_video_player.setMediaController(_mediaController);
                        _mediaController.setMediaPlayer(_viewHolder.vw_video_player);
                    }
                    _viewHolder.vw_video_banner.setVisibility(View.GONE);
                    // The URI is only set when nothing is playing, so a second call, such as the
                    // poller's automatic one, does not restart playback.
                    if (!_viewHolder.vw_video_player.isPlaying()) {
                        _viewHolder.vw_video_player.setVideoURI(Uri.fromFile(file));
                        _viewHolder.vw_video_player.requestFocus();
                    }
                });
            });
        });
    }

    private void setVideoPosition() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            if (_viewHolder.vw_video_player.getCurrentPosition() <= 1) {
                Profile profile = DataManager.getProfile(this);
                // Saved position is looked up by profile id, academic year and topic id; e.g. a
                // stored 45000 seeks to 45 s.
                long position = _dbHelper.getVideoPosition(profile.id, AppUtils.getAcademicYear(), (int) DataManager.getSelectedTopic(getApplicationContext()).id);
                if (position > 1) {
                    _viewHolder.vw_video_player.seekTo((int) position);
                    return;
                }
            }
            // Any other case seeks to 1, the value the <= 1 checks treat as not yet started.
            _viewHolder.vw_video_player.seekTo(1);
        });
    }

    private void setVideoProgress(int progress) {
        try {
            // Keeps the bars from moving backwards: with the main bar at 40 an update of 30 is
            // ignored, while 0 always passes as a reset.
            if (progress > 0 && _viewHolder.vw_main_progress_bar.getProgress() > progress) return;
            // Clamps to 0..100, e.g. 101 becomes 100 and -1 becomes 0.
            progress = Math.min(100, Math.max(progress, 0));
            _viewHolder.vw_progress_bar.setProgress(progress);
            _viewHolder.lbl_progress.setText(progress + "%");
            _viewHolder.vw_main_progress_bar.setProgress(progress);
            // The main bar disappears once the download is complete.
            _viewHolder.vw_main_progress_bar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            AppUtils.logError(getApplicationContext(), e);
        }
    }

    private void checkProgress() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // Cancelling the previous token ends the older loop, so at most one poller started
            // here keeps running.
            if (_progressCheckToken != null) {
                _progressCheckToken.cancel = true;
            }
            _progressCheckToken = new CancellationToken();
            // Local copy so this loop keeps watching its own token after the field is replaced by
            // a later call.
            CancellationToken token = _progressCheckToken;
            _viewHolder.vw_progress_bar.setMax(100);
            // Resets bars and icon; the first poll then sets the real status.
            setVideoProgress(0);
            setDownloadIconOption(DownloadState.NotStarted); // until we know the status
            new Thread(() -> {
                while (_checkProgress && !token.cancel) {
                    try {
                        int percentage = setVideoDownloadStatus();
                        // >= 100 also catches the 101 that setVideoDownloadStatus reports for a
                        // file already on disk.
                        if (percentage >= 100) {
                            setDownloadIconOption(DownloadState.Completed);
                            if (_videoStarted) {
                                runOnUiThread(() -> {
                                    // A Handler created on the UI thread delays playVideo by 1000
                                    // ms after completion.
                                    new Handler().postDelayed(this::playVideo, 1000);
                                });
                            }
                            break;
                        }
                    } catch (Exception e) {
                        AppUtils.logError(getApplicationContext(), e);
                    }
                    try {
                        // One poll per second; an interrupt is logged and the loop goes on.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        AppUtils.logError(getApplicationContext(), e);
                    }
                }
            }).start();
        });
    }

    private int setVideoDownloadStatus() {
        int percentage = 0;
        try {
            TopicVideoData topicVideoData = getTopicVideoData();
            File downloadedFile = MTAFileDownloader.getInstance(this).findDownloadedEncryptedFileIfExists(topicVideoData.languageSpecificVideoUrl);
            String fileToken = MTAFileDownloader.getInstance(this).getTokenFromUrl(topicVideoData.languageSpecificVideoUrl);
            MTAFileDownloader.DownloadProgress downloadProgress = null;
            // A finished encrypted file counts as complete: 101 is reported and stored as JSON
            // under the URL's file token.
            if (downloadedFile != null && downloadedFile.exists()) {
                downloadProgress = new MTAFileDownloader.DownloadProgress();
                downloadProgress.percentage = 101;
                setDownloadIconOption(DownloadState.Completed);
                MTAContext.getInstance(this).set(fileToken, new Gson().toJson(downloadProgress));
            } else {
                downloadProgress = MTAFileDownloader.getInstance(this).progress(topicVideoData.languageSpecificVideoUrl);
                // Above 0 means partly downloaded, paused or running according to isPaused; -1
                // means not started; 0 leaves the icon as it was.
                if (downloadProgress.percentage > 0) {
                    boolean paused = MTAFileDownloader.getInstance(this).isPaused(topicVideoData.languageSpecificVideoUrl);
                    setDownloadIconOption(paused ? DownloadState.Paused : DownloadState.InProgress);
                } else if (downloadProgress.percentage == -1) {
                    setDownloadIconOption(DownloadState.NotStarted);
                }
            }
            // If this or any call above throws, the error is logged and 0 is returned, so the
            // poller keeps polling.
            percentage = downloadProgress.percentage;
            int currentPercentage = percentage;
            runOnUiThread(() -> {
                // Caps the 101 for a finished file to 100 for display.
                int cappedPercentage = Math.min(currentPercentage, 100);
                _viewHolder.vw_progress_bar.setMax(100);
                setVideoProgress(Math.min(cappedPercentage, 100));
            });
        } catch (Exception e) {
            AppUtils.logError(getApplicationContext(), e);
        }
        return percentage;
    }

    private void startDownload() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // The storage choice is only offered when an SD card is present; otherwise the
            // download goes to phone memory.
            if (MemoryUtils.sdCardAvailable(this)) {
                Object downloadStateObj = _viewHolder.img_download.getTag();
                if (downloadStateObj != null && downloadStateObj instanceof DownloadState) {
                    DownloadState downloadState = (DownloadState) downloadStateObj;
                    // A second start request while a download is running is ignored.
                    if (downloadState == DownloadState.InProgress) return;
                }
                // Free and total sizes of each storage are shown under the matching dialog item.
                String sdCardFreeSize = MemoryUtils.formatSize(MemoryUtils.getSDCardFreeSize(this)) + " free of " + MemoryUtils.formatSize(MemoryUtils.getSDCardTotalSize(this));
                String internalMemoryFreeSize = MemoryUtils.formatSize(MemoryUtils.getInternalMemoryFreeSize()) + " free of " + MemoryUtils.formatSize(MemoryUtils.getInternalMemoryTotalSize());
                CharSequence[] items = new CharSequence[]{
                        Html.fromHtml("Save to Phone Memory" + "<br>" + "<small><font color='#888890'>" + internalMemoryFreeSize + "</font></small>"),
                        Html.fromHtml("Save to SD Card" + "<br>" + "<small><font color='#888890'>" + sdCardFreeSize + "</font></small>")
                };
                // Item index 0 saves to phone memory, index 1 to the SD card.
                new AlertDialog.Builder(this)
                        .setItems(items, (dialog, index) -> startDownload(index == 1))
                        .show();
            } else {
                startDownload(false);
            }
        });
    }

    private void startDownload(boolean onSDCard) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // A read-only SD card is refused with a toast, and nothing is started.
            if (onSDCard && MTAFileDownloader.getInstance(this).isReadonlySDCard()) {
                Toast.makeText(this, "Sorry, Read-Only memory card. You cannot continue.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Polling is restarted before the download begins so progress shows from the first
            // second.
            checkProgress();
            TopicVideoData topicVideoData = getTopicVideoData();
            MTAFileDownloader.getInstance(this).start(topicVideoData.languageSpecificVideoUrl, onSDCard);
            // The icon switches at once; the poller corrects it on its next pass.
            setDownloadIconOption(DownloadState.InProgress);
        });
    }

    private void handleDownloadIconClick() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            TopicVideoData topicVideoData = getTopicVideoData();
            Object downloadState = _viewHolder.img_download.getTag();
            // A missing or foreign tag is treated as NotStarted, so the first tap starts a
            // download.
            DownloadState tempState = DownloadState.NotStarted;
            String fileToken = MTAFileDownloader.getInstance(this).getTokenFromUrl(topicVideoData.languageSpecificVideoUrl);
            if (downloadState != null && downloadState instanceof DownloadState) {
                tempState = (DownloadState) downloadState;
            }
            if (tempState == DownloadState.NotStarted) {
                startDownload();
            } else if (tempState == DownloadState.Paused) {
                try {
                    MTAFileDownloader.getInstance(this).resume(topicVideoData.languageSpecificVideoUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (tempState == DownloadState.InProgress) {
                new AlertDialog.Builder(this)
                        .setMessage("Do you want to stop/pause downloading?")
                        .setPositiveButton("Pause", (dialog, which) -> {
                            try {
                                MTAFileDownloader.getInstance(this).pause(topicVideoData.languageSpecificVideoUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            setDownloadIconOption(DownloadState.Paused);
                        })
                        .setNegativeButton("Stop", (dialog, which) -> {
                            try {
                                MTAFileDownloader.getInstance(this).cancel(topicVideoData.languageSpecificVideoUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            setDownloadIconOption(DownloadState.NotStarted);
                            setVideoProgress(0);
                            // Replaces the stored progress JSON for this file token with an empty
                            // object.
                            MTAContext.getInstance(this).set(fileToken, "{}");
                        })
                        .setNeutralButton("Cancel", (dialog, which) -> {
                        })
                        .create().show();
            } else {
                // Looked up before the dialog; Yes deletes this file, resets progress and icon,
                // and returns the screen to the banner.
                File downloadedFile = MTAFileDownloader.getInstance(this).findDownloadedEncryptedFileIfExists(topicVideoData.languageSpecificVideoUrl);
                new AlertDialog.Builder(this)
                        .setMessage("Do you want to delete this video?")
                        .setPositiveButton("Yes", (dialog, which) -> {
                            if (downloadedFile != null && downloadedFile.exists()) {
                                downloadedFile.delete();
                            }
                            setDownloadIconOption(DownloadState.NotStarted);
                            setVideoProgress(0);
                            MTAContext.getInstance(this).set(fileToken, "{}");
                            try {
                                _viewHolder.vw_video_player.setVisibility(View.GONE);
                                _viewHolder.vw_video_banner.setVisibility(View.VISIBLE);
                                // Playback stops and the player is cleared before the decrypted
                                // copy is removed.
                                _viewHolder.vw_video_player.stopPlayback();
                                _viewHolder.vw_video_player.setVideoURI(null);
                                deleteDecryptedFileIfExist();
                            } catch (Exception e) { }
                        })
                        .setNegativeButton("No", (dialog, which) -> {
                        })
                        .create().show();
            }
        });
    }

    private void handleFavouriteIconClick() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // The tag holds the current state as a Boolean, null counting as false; the new value
            // is its inverse.
            boolean isFavourite = !(_viewHolder.btn_favourite.getTag() != null ? (Boolean) _viewHolder.btn_favourite.getTag() : false);
            // Persists first, then updates the icon and the tag that the next tap reads.
            saveFavourite(isFavourite);
            setFavouriteSelection(isFavourite);
        });
    }

    private void handleNotesIconClick() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            startActivity(new Intent(this, NoteActivity.class));
        });
    }

    private void handleFullScreenIconClick() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // Forcing landscape triggers onConfigurationChanged, which moves the player to full
            // screen.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // A setting value of 1 means auto-rotate is on.
            int accelerometerRotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            if (accelerometerRotation == 1) { // Auto Rotation is On
                Handler rotationHandler = new Handler();
                int delay = 4000; // 4 seconds
                // After 4000 ms the sensor decides the orientation again, so turning the device
                // can bring back portrait.
                rotationHandler.postDelayed(() -> {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }, delay);
            }
        });
    }

    private void setFavouriteSelection(boolean favouriteSelected) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // The tag is the source of truth for the next toggle in handleFavouriteIconClick.
            _viewHolder.btn_favourite.setTag(favouriteSelected);
            _viewHolder.img_favourite.setImageResource(favouriteSelected ? R.drawable.img_icon_on_favorite : R.drawable.img_icon_off_favorite);
        });
    }

    private void setFavouriteSelection(long topicId) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            Profile profile = DataManager.getProfile(this);
            // Favourite state comes from the local database, keyed by profile id, academic year
            // and topic id.
            boolean isFavourite = _dbHelper.isFavourite(profile.id, AppUtils.getAcademicYear(), (int) topicId);
            setFavouriteSelection(isFavourite);
        });
    }

    private void addToRecentActivity() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            RecentActivity recentActivity = new RecentActivity();
            recentActivity.studentId = DataManager.getProfile(this).id;
            recentActivity.productId = DataManager.getProfile(this).productId;
            recentActivity.subjectId = DataManager.getSelectedSubject(getApplicationContext()).id;
            recentActivity.chapterId = DataManager.getSelectedChapter(getApplicationContext()).id;
            recentActivity.topicId = DataManager.getSelectedTopic(getApplicationContext()).id;
            recentActivity.text = DataManager.getSelectedTopic(getApplicationContext()).name;
            RecentActivityDataHandler.save(this, recentActivity);
        });
    }

    private void handleOrientationChange(boolean videoStarted) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // Orientation and position are read before the player is moved and reloaded, so
            // playback can continue where it was.
            int orientation = this.getResources().getConfiguration().orientation;
            int currentPosition = _viewHolder.vw_video_player.getCurrentPosition();
            ActionBar actionBar = getSupportActionBar();
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (actionBar != null) {
                    actionBar.hide();
                }
                handleLandscapeOrientation();
                SubscribeView.hideIfExist(this, true);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (actionBar != null) {
                    actionBar.show();
                }
                handlePortraitOrientation();
                SubscribeView.showIfRequired(this);
                SubscribeView.hideIfExist(this, false);
            }
            // Reloads the decrypted file from the downloader's video path; the prepared listener
            // seeks to the captured position and starts only if the caller says the video was
            // playing. It replaces any prepared listener set earlier.
            _viewHolder.vw_video_player.setVideoPath(MTAFileDownloader.getInstance(this).getVideoFile().getAbsolutePath());
            _viewHolder.vw_video_player.setOnPreparedListener(mediaPlayer -> {
                _viewHolder.vw_video_player.seekTo(currentPosition);
                if (videoStarted) {
                    _viewHolder.vw_video_player.start();
                }
            });
        });
    }

    private void handleLandscapeOrientation() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // Landscape moves the player wrapper into the main panel on black, with
            // fitsSystemWindows on.
            resetPlayerParent(_viewHolder.vw_main_panel, "#000000", true);
            _viewHolder.vw_scroller.setVisibility(View.GONE);
            // Full-screen flag hides the status bar; handlePortraitOrientation clears it.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        });
    }

    private void handlePortraitOrientation() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // Portrait moves the wrapper back into the sized video panel on white.
            resetPlayerParent(_viewHolder.vw_video_panel, "#FFFFFF", false);
            _viewHolder.vw_scroller.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        });
    }

    private void resetPlayerParent(ViewGroup parent, String backgroundColor, boolean fitsSystemWindows) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            _viewHolder.vw_main_panel.setBackgroundColor(Color.parseColor(backgroundColor));
            ((ViewGroup) _viewHolder.vw_video_player_wrapper.getParent()).removeView(_viewHolder.vw_video_player_wrapper);
            // The wrapper fills its new parent and is centred in it.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            _viewHolder.vw_video_player_wrapper.setLayoutParams(layoutParams);
            _viewHolder.vw_video_player_wrapper.setFitsSystemWindows(fitsSystemWindows);
            parent.addView(_viewHolder.vw_video_player_wrapper);
        });
    }

    private void setVideoViewDimension() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            int width = getResources().getDisplayMetrics().widthPixels;
            ViewGroup.LayoutParams layoutParams = _viewHolder.vw_video_panel.getLayoutParams();
            layoutParams.width = width;
            // Height is 60% of the screen width, e.g. 1080 px wide gives 648 px.
            layoutParams.height = (int) (width * 0.6f);
            _viewHolder.vw_video_panel.setLayoutParams(layoutParams);
        });
    }

    private void loadTopics() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            List<Topic> topics = DataManager.getTopics(this, DataManager.getSelectedChapter(getApplicationContext()).id);
            List<Topic> finalTopics = new ArrayList<>();
            for (Topic topic : topics) {
                // The current topic is left out, so the list only shows the chapter's other
                // topics.
                if (topic.id != DataManager.getSelectedTopic(getApplicationContext()).id) {
                    finalTopics.add(topic);
                }
            }
            _adapter.fill(finalTopics);
            // Sets the list height from its items so the whole list shows at full length.
            AppUtils.setListViewHeightBasedOnItems(_viewHolder.lvw_items);
        });
    }

    private void saveFavourite(boolean isFavourite) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            Profile profile = DataManager.getProfile(this);
            PersonaTopicInfo topicInfo = new PersonaTopicInfo();
            topicInfo.isFavourite = isFavourite;
            topicInfo.academicYear = AppUtils.getAcademicYear();
            topicInfo.studentId = profile.id;
            topicInfo.productId = profile.productId;
            topicInfo.subjectId = (int) DataManager.getSelectedSubject(getApplicationContext()).id;
            topicInfo.chapterId = (int) DataManager.getSelectedChapter(getApplicationContext()).id;
            topicInfo.topicId = (int) DataManager.getSelectedTopic(getApplicationContext()).id;
            // Database and network work run on a new thread; enqueue sends the request
            // asynchronously.
            new Thread(() -> {
                try {
                    // The local database is written before the server call, so the local state
                    // holds even if the request fails.
                    _dbHelper.setFavourite(topicInfo);
                    PersonaApiClient.instance.getServices().setFavourite(topicInfo).enqueue(new Callback<ApiResponse<String>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<String>> call, Response<ApiResponse<String>> response) {
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<String>> call, Throwable t) {
                        }
                    });
                } catch (Exception e) {
                    AppUtils.logError(getApplicationContext(), e);
                }
            }).start();
        });
    }

    private void saveProgress(long position, int percentage) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            Profile profile = DataManager.getProfile(this);
            PersonaTopicInfo topicInfo = new PersonaTopicInfo();
            topicInfo.videoPosition = position;
            topicInfo.percentage = percentage;
            topicInfo.academicYear = AppUtils.getAcademicYear();
            topicInfo.studentId = profile.id;
            topicInfo.productId = profile.productId;
            topicInfo.subjectId = (int) DataManager.getSelectedSubject(getApplicationContext()).id;
            topicInfo.chapterId = (int) DataManager.getSelectedChapter(getApplicationContext()).id;
            topicInfo.topicId = (int) DataManager.getSelectedTopic(getApplicationContext()).id;
            new Thread(() -> {
                try {
                    // Local progress is stored before the server request, as with favourites.
                    _dbHelper.saveTopicProgress(topicInfo);
                    PersonaApiClient.instance.getServices().saveTopicProgress(topicInfo).enqueue(new Callback<ApiResponse<String>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<String>> call, Response<ApiResponse<String>> response) {
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<String>> call, Throwable t) {
                        }
                    });
                } catch (Exception e) {
                    AppUtils.logError(getApplicationContext(), e);
                }
            }).start();
        });
    }

    private TopicVideoData getTopicVideoData() {
        TopicVideoData topicVideoData = new TopicVideoData();
        // Starts with the primary video URL and key.
        topicVideoData.languageSpecificVideoUrl = DataManager.getSelectedTopic(getApplicationContext()).videoUrl;
        topicVideoData.languageSpecificVideoKey = DataManager.getSelectedTopic(getApplicationContext()).videoKey;
        // The second-language video is used only when the language row is visible and checked.
        if (_viewHolder.vw_default_language.getVisibility() == View.VISIBLE) {
            CheckBox chk = _viewHolder.vw_default_language.findViewById(R.id.chk_default_language);
            if (chk.isChecked()) {
                // Every ".mp4" becomes "-2.mp4", e.g. ".../t1.mp4" becomes ".../t1-2.mp4", paired
                // with the second-language key.
                topicVideoData.languageSpecificVideoUrl = DataManager.getSelectedTopic(getApplicationContext()).videoUrl.replace(".mp4", "-2.mp4");
                topicVideoData.languageSpecificVideoKey = DataManager.getSelectedTopic(getApplicationContext()).secondLanguageVideoKey;
            }
        }
        return topicVideoData;
    }

    /**
     * Looks up every view once so the handlers do not repeat findViewById.
     */
    private class ViewHolder {
        public View vw_default_language;
        public View vw_scroller;
        public ViewGroup vw_video_panel;
        public ViewGroup vw_main_panel;
        public View vw_video_banner;
        public View vw_video_player_wrapper;
        public VideoView vw_video_player;
        public ListView lvw_items;
        public TextView lbl_chapter_name;
        public TextView lbl_topic_name;
        public View btn_download;
        public View btn_favourite;
        public View btn_notes;
        public View btn_full_screen;
        public ImageView img_download;
        public ImageView img_favourite;
        public ImageView img_notes;
        public ProgressBar vw_progress_bar;
        public TextView lbl_progress;
        public ProgressBar vw_main_progress_bar;
        public TextView lbl_mobile_light;
        public TextView lbl_mobile_dark;

        public ViewHolder(Activity parent) {
            // Lookups run inside the logging wrapper; the holder must be built after the layout is
            // set.
            AppUtils.loggingContext(getApplicationContext(), () -> {
                vw_default_language = parent.findViewById(R.id.vw_default_language);
                vw_scroller = parent.findViewById(R.id.vw_scroller);
                vw_main_panel = parent.findViewById(R.id.vw_main_panel);
                vw_video_banner = parent.findViewById(R.id.vw_video_banner);
                vw_video_player_wrapper = parent.findViewById(R.id.vw_video_player_wrapper);
                vw_video_panel = parent.findViewById(R.id.vw_video_panel);
                vw_video_player = parent.findViewById(R.id.vw_video_player);
                lbl_chapter_name = parent.findViewById(R.id.lbl_chapter_name);
                lbl_topic_name = parent.findViewById(R.id.lbl_topic_name);
                lvw_items = parent.findViewById(R.id.lvw_items);
                btn_download = parent.findViewById(R.id.btn_download);
                btn_favourite = parent.findViewById(R.id.btn_favourite);
                btn_notes = parent.findViewById(R.id.btn_notes);
                img_download = parent.findViewById(R.id.img_download);
                img_favourite = parent.findViewById(R.id.img_favourite);
                img_notes = parent.findViewById(R.id.img_notes);
                vw_progress_bar = parent.findViewById(R.id.vw_progress_bar);
                lbl_progress = parent.findViewById(R.id.lbl_progress);
                vw_main_progress_bar = parent.findViewById(R.id.vw_main_progress_bar);
                btn_full_screen = parent.findViewById(R.id.btn_full_screen);
                lbl_mobile_light = parent.findViewById(R.id.lbl_mobile_light);
                lbl_mobile_dark = parent.findViewById(R.id.lbl_mobile_dark);
            });
        }
    }
}
