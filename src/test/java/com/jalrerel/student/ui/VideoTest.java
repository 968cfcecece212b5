package com.jalrerel.student.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.jalrerel.student.R;
import com.jalrerel.student.common.MTAContext;
import com.jalrerel.student.common.MTAFileDownloader;
import com.jalrerel.student.persona.dto.PersonaTopicInfo;
import com.jalrerel.student.ui.TopicDetailsActivity.DownloadState;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23: a topic's encrypted video downloaded, paused, resumed, stopped, deleted, decrypted and played, position kept. */
public class VideoTest extends LearningFlow {

    private static MTAFileDownloader downloader() {
        return MTAFileDownloader.getInstance(context());
    }

    /** Topic 11111's video as the app names it, and its downloaded file in phone memory. */
    private static String url() {
        // The downloader keys its progress, paused state and stored token by this exact string, as
        // progress(url()), isPaused(url()) and getTokenFromUrl(url()) show.
        return backend.url() + "media/video/11111.mp4";
    }

    private static File phoneFile() {
        // The SD-card test builds the same path with getDir(card), so these two paths tell phone
        // from card.
        return new File(downloader().getDir(context().getFilesDir()), "11111.mp4");
    }

    private static DownloadState icon(TopicDetailsActivity details) {
        // The button's DownloadState is kept as the view's tag, so tests read the state from the
        // tag rather than from the drawable.
        return (DownloadState) details.findViewById(R.id.img_download).getTag();
    }

    private static int bar(TopicDetailsActivity details) {
        return ((ProgressBar) details.findViewById(R.id.vw_progress_bar)).getProgress();
    }

    /** Runs the main looper's clock until the player has the decrypted file (playing starts a second after the download). */
    private static VideoView playing(TopicDetailsActivity details) throws Exception {
        VideoView video = details.findViewById(R.id.vw_video_player);
        idleUntil(() -> {
            // idleFor moves the paused main looper's clock 200 ms per poll so delayed posts run;
            // without it the video URI stays null.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(video).getVideoURIString() != null;
        });
        File file = downloader().getVideoFile();
        assertEquals(Uri.fromFile(file).toString(), shadowOf(video).getVideoURIString());
        assertArrayEquals(backend.videoSource(11111), Files.readAllBytes(file.toPath()));
        return video;
    }

    @Test
    public void videoIsDownloadedDecryptedPlayedAndResumedWhereLeft() throws Exception {
        signIn();
        ActivityController<TopicDetailsActivity> controller = openTopic(0, 0);
        TopicDetailsActivity details = controller.get();
        // With nothing downloaded yet, the banner click shows this message and starts the
        // download.
        details.findViewById(R.id.vw_video_banner).performClick();
        assertEquals("Please wait while downloading the encrypted video content from our server?", message());
        idleUntil(() -> bar(details) == 100 && icon(details) == DownloadState.Completed);
        assertTrue(phoneFile().exists());
        VideoView video = playing(details);
        // The shadow never calls onPrepared itself, so the test fires it; a first play gives
        // position 1, not the 42000 restored later.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(1, video.getCurrentPosition());
        video.seekTo(42000);
        // 42000 of an 84000 ms video is the 50 percentage asserted after the activity is
        // destroyed.
        shadowOf(video).setDuration(84000);

        details.findViewById(R.id.btn_full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, details.getRequestedOrientation());
        // The button only requests landscape, so the test delivers the configuration change
        // itself; afterwards the player wrapper sits in the main panel and the scroller is hidden.
        Configuration landscape = new Configuration(details.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertEquals(details.findViewById(R.id.vw_main_panel), details.findViewById(R.id.vw_video_player_wrapper).getParent());
        assertFalse(details.findViewById(R.id.vw_scroller).isShown());

        // Tearing the activity down sends the video position to the backend; the test waits until
        // the store holds that single topic entry.
        controller.pause().stop().destroy();
        idleUntil(() -> backend.store.topics.size() == 1);
        PersonaTopicInfo saved = backend.store.topics.values().iterator().next();
        assertEquals(11111, saved.topicId);
        assertEquals(42000, saved.videoPosition);
        assertEquals(50, saved.percentage);

        TopicDetailsActivity again = openTopic(0, 0).get();
        // The file is already on the phone, so the reopened screen shows 100 and the banner click
        // plays it without downloading.
        idleUntil(() -> bar(again) == 100);
        again.findViewById(R.id.vw_video_banner).performClick();
        VideoView video2 = playing(again);
        shadowOf(video2).getOnPreparedListener().onPrepared(null);
        // Preparing the video again seeks to the saved 42000 and starts it.
        assertEquals(42000, video2.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(video2).getCurrentVideoState());
    }

    /** Turning the phone before any video has played starts none. */
    @Test
    public void turningBeforeAnyVideoPlayedStartsNone() throws Exception {
        signIn();
        ActivityController<TopicDetailsActivity> controller = openTopic(0, 0);
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        VideoView video = controller.get().findViewById(R.id.vw_video_player);
        // Firing onPrepared after rotating, with no video chosen, must not start playback.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertFalse(video.isPlaying());
    }

    /** A download cut off at half (as a killed process leaves it) shows paused and resumes into the whole file; Delete. */
    @Test
    public void interruptedDownloadResumesWhereItStoppedAndIsDeleted() throws Exception {
        signIn();
        ActivityController<TopicDetailsActivity> controller = openTopic(0, 0);
        controller.get().findViewById(R.id.btn_download).performClick();
        idleUntil(() -> downloader().progress(url()).percentage == 101);
        controller.pause().stop().destroy();
        byte[] whole = Files.readAllBytes(phoneFile().toPath());
        // This stands in for a killed process: the first half of the finished file goes to the
        // .part file (e.g. 1000 bytes give 500), the whole file is deleted, and a stored
        // percentage of 50 under the URL's token makes the download look paused at half.
        Files.write(new File(phoneFile() + ".part").toPath(), Arrays.copyOf(whole, whole.length / 2));
        assertTrue(phoneFile().delete());
        MTAContext.getInstance(context()).set(downloader().getTokenFromUrl(url()), "{\"percentage\":50}");

        TopicDetailsActivity details = openTopic(0, 0).get();
        // On opening, the screen reads that saved state and shows Paused at 50.
        idleUntil(() -> icon(details) == DownloadState.Paused && bar(details) == 50);
        details.findViewById(R.id.btn_download).performClick();
        idleUntil(() -> icon(details) == DownloadState.Completed && bar(details) == 100);
        assertArrayEquals(whole, Files.readAllBytes(phoneFile().toPath()));

        // Once the download has completed, the button asks about deletion; confirming removes the
        // file and resets the icon to NotStarted, the bar to 0 and the downloader's percentage to
        // -1.
        details.findViewById(R.id.btn_download).performClick();
        assertEquals("Do you want to delete this video?", message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(phoneFile().exists());
        assertEquals(DownloadState.NotStarted, icon(details));
        assertEquals(0, bar(details));
        assertEquals(-1, downloader().progress(url()).percentage);
    }

    /** Pause, resume and Stop while the stand-in holds its answer back (it serves videos under its store's lock). */
    @Test
    public void runningDownloadIsPausedResumedAndStopped() throws Exception {
        signIn();
        TopicDetailsActivity details = openTopic(0, 0).get();
        File part = new File(phoneFile() + ".part");
        // While the test holds the store, the media handler cannot finish its look-up, so the
        // download stays InProgress while the dialogs are answered.
        synchronized (backend.store) {
            details.findViewById(R.id.btn_download).performClick();
            assertEquals(DownloadState.InProgress, icon(details));
            details.findViewById(R.id.btn_download).performClick();
            assertEquals("Do you want to stop/pause downloading?", message());
            // The positive button pauses: once the lock is released, the downloader reports the
            // URL paused and the .part file exists.
            press(AlertDialog.BUTTON_POSITIVE);
        }
        idleUntil(() -> downloader().isPaused(url()) && icon(details) == DownloadState.Paused && part.exists());

        synchronized (backend.store) {
            details.findViewById(R.id.btn_download).performClick();
            idleUntil(() -> icon(details) == DownloadState.InProgress);
            details.findViewById(R.id.btn_download).performClick();
            // The negative button stops the download: the icon is NotStarted at once, and once the
            // lock is released the .part file goes, no encrypted file is found and the progress
            // resets.
            press(AlertDialog.BUTTON_NEGATIVE);
            assertEquals(DownloadState.NotStarted, icon(details));
        }
        idleUntil(() -> !part.exists());
        assertNull(downloader().findDownloadedEncryptedFileIfExists(url()));
        assertEquals(-1, downloader().progress(url()).percentage);
        assertEquals(0, bar(details));
    }

    /** A phone with a removable card: Robolectric lists one external files dir, this adds the card's as the second. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowCardContext extends ShadowContextImpl {
        /**
         * Static, because the test sets it before the activity asks the shadowed context for its
         * dirs.
         */
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Index 1 is the card, matching list position 1, "Save to SD Card", in the storage
            // choice dialog.
            return new File[]{getExternalFilesDir(type), card};
        }
    }

    /** With a card the user picks phone or card; a read-only card is refused, a writable one gets the video. */
    @Test
    @Config(shadows = ShadowCardContext.class)
    public void videoIsSavedToTheSdCardWhenChosen() throws Exception {
        File card = ShadowCardContext.card = ShadowEnvironment.addExternalDir("sdcard");
        // The card starts out read-only, so the first choice of it must be refused.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED_READ_ONLY);
        signIn();
        TopicDetailsActivity details = openTopic(0, 0).get();
        details.findViewById(R.id.btn_download).performClick();
        ListView choices = dialog().getListView();
        assertTrue(choices.getAdapter().getItem(0).toString().startsWith("Save to Phone Memory"));
        assertTrue(choices.getAdapter().getItem(1).toString().startsWith("Save to SD Card"));
        choices.performItemClick(null, 1, 1);
        assertEquals("Sorry, Read-Only memory card. You cannot continue.", ShadowToast.getTextOfLatestToast());
        // A refused choice leaves no download started: the percentage stays -1.
        assertEquals(-1, downloader().progress(url()).percentage);

        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        details.findViewById(R.id.btn_download).performClick();
        // Once the card is writable, the same choice downloads onto it, and no copy is written to
        // phone memory.
        dialog().getListView().performItemClick(null, 1, 1);
        idleUntil(() -> bar(details) == 100);
        assertTrue(new File(downloader().getDir(card), "11111.mp4").exists());
        assertFalse(phoneFile().exists());
        details.findViewById(R.id.vw_video_banner).performClick();
        // Playback from the card copy goes through the same decryption check.
        playing(details);
    }
}
