/*
 * Robolectric tests cover the student support features reached from MainActivity: referrals, doubt
 * tickets with per-subject monthly credits, support tickets, attachment upload and download, the
 * contact screen's links and the live exam browser. Each test signs in against the backend store
 * inherited from StandInTest and drives screens through drawer items, clicks and dialogs. It then
 * checks what the store received or which intent was started. Private helpers open the main
 * screen, switch drawer fragments, move spinners and confirm uploads. clearFileProviderRoots must
 * run before an attachment is opened, and one test serves a broken then a whole HTTP response from
 * a local socket.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.jalrerel.student.MainActivity;
import com.jalrerel.student.R;
import com.jalrerel.student.StandInTest;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.dto.Ticket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J38-J45: refer a friend, doubt and support tickets with their attachments, contact us, live exam. */
public class SupportTest extends StandInTest {

    /** Signs in, loads and opens the main screen with the permissions granted and automatic time on. */
    private static MainActivity main() throws Exception {
        // Idling after openMain lets work the screen posts on start finish before a test looks at
        // it.
        MainActivity main = openMain("9876543210", "secret1", true).get();
        idle();
        return main;
    }

    /** Taps the drawer item and returns the fragment shown. */
    private static Fragment open(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // The drawer action swaps fragments through posted work, so the looper is idled before
        // asking which fragment is shown.
        idle();
        return shown(main);
    }

    /** Lets layout and posted work run (spinners report their selection on layout). */
    private static void idle() {
        // Advances the paused main looper's clock by 100 ms and runs tasks due in that window;
        // tasks scheduled later stay pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Without this the selection listener has not run, so dependent spinners and the credit
        // label would still show their old state.
        idle();
    }

    /** FileProvider keeps its roots statically from the first app of the JVM; a new process would not have them. */
    private static void clearFileProviderRoots() throws Exception {
        // Reads a private static field by reflection; if the library renamed it, getDeclaredField
        // would throw and every test that opens an attachment would fail here.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Robolectric builds whatever type it is given, so the captured intent's target is checked
        // first to prove the app started the right screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void referAFriend() throws Exception {
        MainActivity main = main();
        // open returns the shown fragment, whose view holds the referral form.
        View refer = open(main, R.id.nav_refer).getView();
        ((EditText) refer.findViewById(R.id.txt_name)).setText("Rahul");
        ((EditText) refer.findViewById(R.id.txt_mobile)).setText("9812345678");
        refer.findViewById(R.id.btn_continue).performClick();
        // Waits for both the saved referral and the screen leaving ReferFragment, so the asserts
        // run after the request completed.
        idleUntil(() -> !backend.store.referrals.isEmpty() && !(shown(main) instanceof ReferFragment));
        // The store starts with no referrals, so the saved one sits at index 0 and carries id 1.
        assertEquals(1, backend.store.referrals.get(0).id);
        assertEquals("Rahul", backend.store.referrals.get(0).name);
        assertEquals("9812345678", backend.store.referrals.get(0).mobile);
    }

    @Test
    public void doubtTicketsListOpensDetails() throws Exception {
        MainActivity main = main();
        ListView list = open(main, R.id.nav_doubt_ticket).getView().findViewById(R.id.lvw_items);
        // The list fills from the server after the fragment appears; one row is expected for this
        // student.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // A null convertView makes the adapter inflate and bind a fresh row without the ListView
        // being laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(shows(row, "Why is 0 a rational number?") && shows(row, "CLOSED"));
        row.findViewById(R.id.vw_handler).performClick();
        // The detail screen gets the ticket id as a long ID extra; the 0 fallback makes a missing
        // extra fail the assert.
        assertEquals(1L, nextStarted(main).getLongExtra("ID", 0));
        start(TicketDetailActivity.class, nextStarted(main));
    }

    @Test
    public void raiseDoubtTicket() throws Exception {
        MainActivity main = main();
        open(main, R.id.nav_doubt_ticket).getView().findViewById(R.id.btn_add).performClick();
        // The add button starts DoubtTicketActivity, and start checks that target before building
        // it.
        DoubtTicketActivity activity = start(DoubtTicketActivity.class, nextStarted(main));
        TextView credits = activity.findViewById(R.id.lbl_credit_balance);
        // The balance comes from the server after the screen opens, so the test waits for the
        // exact label.
        idleUntil(() -> credits.getText().toString().equals("(4 credits available)"));

        activity.findViewById(R.id.btn_continue).performClick();
        // With nothing filled in, the topic check fails first and reports through a toast before
        // any request is made.
        assertEquals("Please select topic.", ShadowToast.getTextOfLatestToast());
        // Position 0 is the unselected entry, as the credits test shows, so 1 picks the first real
        // subject, chapter and topic; each choice fills the next spinner, so the order matters.
        select(activity.findViewById(R.id.spn_subject), 1);
        select(activity.findViewById(R.id.spn_chapter), 1);
        select(activity.findViewById(R.id.spn_topic), 1);
        activity.findViewById(R.id.btn_continue).performClick();
        assertEquals("Please enter remark.", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.txt_remark)).setText("Is 0 positive?");
        activity.findViewById(R.id.btn_continue).performClick();
        // The screen finishes only after a successful save, so the last stored ticket is then the
        // new one.
        idleUntil(activity::isFinishing);
        Ticket saved = backend.store.tickets.get(backend.store.tickets.size() - 1);
        assertEquals("D", saved.type);
        // 11111 is the topic reached by position 1 in all three spinners.
        assertEquals(11111, saved.topicId);
        assertEquals(1, saved.studentId);
        assertEquals("Is 0 positive?", saved.text);
    }

    @Test
    public void ticketDetailsOpenAttachmentsThroughTheFileProvider() throws Exception {
        // Signs in and loads data without opening MainActivity; the detail screen is then started
        // directly for ticket 1.
        signInAndLoad("9876543210", "secret1");
        TicketDetailActivity activity = start(TicketDetailActivity.class,
                new Intent(context(), TicketDetailActivity.class).putExtra("ID", 1L));
        View root = activity.findViewById(android.R.id.content);
        // Details arrive after start; the attachment label showing means the ticket and its reply
        // have been drawn.
        idleUntil(() -> shows(root, "Attachment 1"));
        assertTrue(shows(root, "Introduction") && shows(root, "0 = 0/1, a ratio of two integers"));
        assertFalse(activity.findViewById(R.id.lbl_attachment1).isShown());

        // Must come before the tap, since the attachment is handed to the viewer through
        // FileProvider and its static roots may belong to an earlier test's app.
        clearFileProviderRoots();
        activity.findViewById(R.id.lbl_attachment3).performClick();
        // The view intent is started only after the file is saved, so its arrival means the
        // download finished.
        idleUntil(() -> Intent.ACTION_VIEW.equals(nextStarted(activity).getAction()));
        Intent view = nextStarted(activity);
        assertEquals("content://com.jalrerel.student.provider/attachments/reply-1.txt", view.getData().toString());
        // The bytes on disk must equal the object in the store's s3 map, so the saved file is
        // complete and unchanged.
        assertArrayEquals(backend.store.s3.get("student-attachments/uploads/reply-1.txt"),
                Files.readAllBytes(new File(AppUtils.getAttachmentDir(context()), "reply-1.txt").toPath()));
    }

    /** The support screen filled in with a technical ticket, ready to send. */
    private static Fragment supportForm(MainActivity main) {
        Fragment support = open(main, R.id.nav_support);
        // Category position 2 is the one stored as "Technical", as supportTicket asserts.
        select(support.getView().findViewById(R.id.spn_category), 2);
        ((EditText) support.getView().findViewById(R.id.txt_remark)).setText("The video stops.");
        return support;
    }

    @Test
    public void supportTicket() throws Exception {
        MainActivity main = main();
        supportForm(main).getView().findViewById(R.id.btn_continue).performClick();
        // Leaving SupportFragment marks a finished send; only then is the last stored ticket the
        // new one.
        idleUntil(() -> !(shown(main) instanceof SupportFragment));
        Ticket saved = backend.store.tickets.get(backend.store.tickets.size() - 1);
        assertEquals("S", saved.type);
        assertEquals("Technical", saved.category);
        assertEquals("The video stops.", saved.text);
    }

    /** Back before the answer: the ticket is still kept and the late answer breaks nothing. */
    @Test
    public void supportTicketAnsweredAfterLeavingTheScreen() throws Exception {
        MainActivity main = main();
        Fragment support = supportForm(main);
        // Counted before sending, so the late ticket's index is known whatever the store already
        // held.
        int before = backend.store.tickets.size();
        // The stand-in answers only once the screen has gone.
        synchronized (backend.store) {
            support.getView().findViewById(R.id.btn_continue).performClick();
            main.onBackPressed();
            idle();
        }
        // The fragment is already detached, so the late answer reaches a screen with no host.
        assertFalse(support.isAdded());
        idleUntil(() -> backend.store.tickets.size() == before + 1);
        assertEquals("The video stops.", backend.store.tickets.get(before).text);
    }

    /** J43: a recorded audio file and a picked document are uploaded to S3 and their urls kept on the ticket. */
    @Test
    public void attachmentsAreUploadedAndKeptWithTheTicket() throws Exception {
        MainActivity main = main();
        Fragment support = open(main, R.id.nav_support);
        View audio = support.getView().findViewById(R.id.btn_attach_audio);
        // The long press starts recording and the ACTION_UP below ends it, so the file has to be
        // written between the two.
        audio.performLongClick();
        // The recorder stand-in writes nothing: the test is the microphone.
        Files.write(AppUtils.getAudioTempFile(context(), false).toPath(), "AMR audio".getBytes());
        // Releasing the button ends the recording and brings up the upload dialog that upload()
        // confirms.
        audio.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        upload();

        Uri picked = Uri.parse("content://com.example.documents/notes");
        // The shadow resolver serves these bytes for the invented document uri, so the app reads
        // them when it opens the pick.
        shadowOf(context().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("my notes".getBytes()));
        support.getView().findViewById(R.id.btn_attach_doc).performClick();
        // The app starts a chooser for result; the wrapped EXTRA_INTENT is the actual GET_CONTENT
        // request.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Returning the uri as the picked result leads to the same upload dialog as the audio.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        upload();

        // A category and remark are still required for the ticket with attachments to be sent.
        select(support.getView().findViewById(R.id.spn_category), 1);
        ((EditText) support.getView().findViewById(R.id.txt_remark)).setText("See attached.");
        support.getView().findViewById(R.id.btn_continue).performClick();
        idleUntil(() -> !(shown(main) instanceof SupportFragment));
        Ticket saved = backend.store.tickets.get(backend.store.tickets.size() - 1);
        // Reading each stored url back proves it serves the uploaded bytes: the audio under
        // mediaUrl and the document under docUrl.
        assertEquals("AMR audio", new String(new URL(saved.mediaUrl).openStream().readAllBytes()));
        assertEquals("my notes", new String(new URL(saved.docUrl).openStream().readAllBytes()));
    }

    /** Confirms the upload dialog and waits until the S3 stand-in holds one more object. */
    private static void upload() {
        // Counted before confirming, so the wait is for exactly one new object.
        int before = backend.store.s3.size();
        AlertDialog confirm = dialog();
        // The message is checked first so an unexpected dialog fails here instead of being
        // confirmed.
        assertTrue(shows(confirm.findViewById(android.R.id.message), "Do you want to upload this file?"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> backend.store.s3.size() == before + 1);
    }

    /** The balance is the month's limit less the subject's tickets; none left shows the limit and clears the subject. */
    @Test
    public void doubtCreditsPerSubject() throws Exception {
        // Four doubt tickets dated now on topic 11121 use up the monthly limit of 4 for the
        // subject at spinner position 1, as the asserts below show.
        for (int i = 0; i < 4; i++) {
            Ticket ticket = new Ticket();
            ticket.studentId = 1;
            ticket.type = "D";
            ticket.topicId = 11121;
            // The English locale keeps month names from depending on the JVM's default locale.
            ticket.createdDate = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH).format(new Date());
            backend.store.tickets.add(ticket);
        }
        signInAndLoad("9876543210", "secret1");
        DoubtTicketActivity activity = start(DoubtTicketActivity.class, new Intent(context(), DoubtTicketActivity.class));
        TextView credits = activity.findViewById(R.id.lbl_credit_balance);
        // Any balance text means the credit data has arrived, so switching subjects afterwards
        // recomputes against it.
        idleUntil(() -> credits.getText().length() > 0);
        Spinner subject = activity.findViewById(R.id.spn_subject);
        // The subject at position 2 has no tickets and keeps all 4 credits; position 1 then drops
        // to 0 and raises the limit dialog.
        select(subject, 2);
        assertEquals("(4 credits available)", credits.getText().toString());
        select(subject, 1);
        assertEquals("(0 credits available)", credits.getText().toString());
        AlertDialog limit = dialog();
        assertTrue(shows(limit.findViewById(android.R.id.message), "exceeded your doubt tickets limit for this subject. (4 tickets per month)"));
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog resets the subject to the unselected entry, and the chapter
        // spinner keeps a single entry.
        assertEquals(0, subject.getSelectedItemPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spn_chapter)).getCount());
    }

    /** A picked document over 5 MB is refused; one of 5 MB is offered for upload. */
    @Test
    public void documentSizeLimit() throws Exception {
        signInAndLoad("9876543210", "secret1");
        DoubtTicketActivity activity = start(DoubtTicketActivity.class, new Intent(context(), DoubtTicketActivity.class));
        idle();
        // 5242880 bytes is exactly 5 MB (5 × 1024 × 1024); one byte over is refused while the
        // exact size is offered, so the limit includes 5 MB.
        for (int size : new int[]{5242881, 5242880}) {
            Uri picked = Uri.parse("content://com.example.documents/doc" + size);
            shadowOf(context().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[size]));
            activity.findViewById(R.id.btn_attach_doc).performClick();
            // Replying to the picker request with the registered uri makes the app open the stream
            // and check its size.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(picked));
            AlertDialog dialog = dialog();
            // For each size exactly one of the two messages must show, so together these pin which
            // dialog appeared.
            assertEquals(size > 5242880, shows(dialog.findViewById(android.R.id.message), "Sorry, File size should be less than 5 MB."));
            assertEquals(size <= 5242880, shows(dialog.findViewById(android.R.id.message), "Do you want to upload this file?"));
            // Dismissing leaves no dialog open, so the next round's dialog() finds the new one.
            dialog.dismiss();
        }
    }

    /** An attachment on disk is opened from there; an empty one is downloaded again. */
    @Test
    public void attachmentCache() throws Exception {
        signInAndLoad("9876543210", "secret1");
        File cached = new File(AppUtils.getAttachmentDir(context()), "reply-1.txt");
        // An empty file with the attachment's name already sits in the attachment directory; an
        // empty cached file must not be opened as it is.
        Files.write(cached.toPath(), new byte[0]);
        TicketDetailActivity activity = start(TicketDetailActivity.class,
                new Intent(context(), TicketDetailActivity.class).putExtra("ID", 1L));
        View link = activity.findViewById(R.id.lbl_attachment3);
        idleUntil(link::isShown);
        clearFileProviderRoots();
        byte[] first = backend.store.s3.get("student-attachments/uploads/reply-1.txt");
        // The first tap must replace the empty file with the stored bytes; the store's copy is
        // then changed, and the second tap must open the file on disk, which still holds the first
        // bytes.
        for (int i = 0; i < 2; i++) {
            // Clearing earlier intents makes the wait below see only what this tap started.
            shadowOf(activity).clearNextStartedActivities();
            link.performClick();
            idleUntil(() -> nextStarted(activity) != null);
            assertArrayEquals(first, Files.readAllBytes(cached.toPath()));
            backend.store.s3.put("student-attachments/uploads/reply-1.txt", "changed".getBytes());
        }
    }

    /** A download cut off midway is fetched again on the next tap, not opened from the broken file. */
    @Test
    public void interruptedAttachmentDownloadIsFetchedAgain() throws Exception {
        // Port 0 takes any free port, the backlog of 2 covers the two downloads, and binding to
        // loopback keeps the server local.
        try (ServerSocket host = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // The first answer breaks off after "half" (a chunk and no end); the second is whole.
            String[] answers = {"Transfer-Encoding: chunked\r\n\r\n4\r\nhalf\r\n", "Content-Length: 10\r\n\r\nhalf whole"};
            // Answers two connections in order, the broken answer first, reading each request's
            // headers up to the blank line before replying.
            Thread server = new Thread(() -> {
                for (String answer : answers) {
                    try (Socket socket = host.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) ;
                        // Connection: close makes the client read the body to end of stream; the
                        // chunked answer stops without its terminating zero-length chunk, so that
                        // read fails.
                        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n" + answer).getBytes());
                    } catch (IOException ignored) {
                    }
                }
            });
            server.start();
            // Points the ticket's first reply attachment at the local server; the download is
            // saved as notes.txt, which is checked at the end.
            backend.store.tickets.get(0).replyAttachments.set(0, "http://127.0.0.1:" + host.getLocalPort() + "/notes.txt");
            signInAndLoad("9876543210", "secret1");
            TicketDetailActivity activity = start(TicketDetailActivity.class,
                    new Intent(context(), TicketDetailActivity.class).putExtra("ID", 1L));
            TextView link = activity.findViewById(R.id.lbl_attachment3);
            idleUntil(link::isShown);
            clearFileProviderRoots();
            // Each tap waits until the activity starts something; the second must fetch again
            // instead of reusing the cut-off file, so the file ends with the whole body.
            for (int i = 0; i < 2; i++) {
                shadowOf(activity).clearNextStartedActivities();
                link.performClick();
                idleUntil(() -> nextStarted(activity) != null);
            }
            assertEquals("half whole", new String(Files.readAllBytes(new File(AppUtils.getAttachmentDir(context()), "notes.txt").toPath())));
        }
    }

    @Test
    public void contactUsLinksDialerAndMail() throws Exception {
        MainActivity main = main();
        // The info action in the options menu opens ContactActivity.
        shadowOf(main).clickMenuItem(R.id.action_info);
        ContactActivity contact = start(ContactActivity.class, nextStarted(main));
        TextView phone = contact.findViewById(R.id.lbl_phone);
        // Contact details arrive after start, so the phone label is awaited before it is clicked.
        idleUntil(() -> phone.getText().toString().equals("+91 484 200 0000"));
        phone.performClick();
        // getNextStartedActivity removes each intent it returns, so every click below is checked
        // against its own intent.
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+91 484 200 0000", dial.getData().toString());
        contact.findViewById(R.id.lbl_email).performClick();
        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@jalrerel.example", mail.getData().toString());
        contact.findViewById(R.id.lbl_website_url).performClick();
        assertEquals("https://www.jalrerel.example", shadowOf(contact).getNextStartedActivity().getData().toString());
        contact.findViewById(R.id.lnk_privacy_policy).performClick();
        assertEquals("https://www.jalrerel.example/privacy-policy", shadowOf(contact).getNextStartedActivity().getData().toString());
    }

    @Test
    public void liveExamOpensTheInAppBrowserWithTheToken() throws Exception {
        MainActivity main = main();
        // The live exam item starts BrowserActivity instead of showing a fragment.
        open(main, R.id.nav_live_exam);
        BrowserActivity browser = start(BrowserActivity.class, nextStarted(main));
        assertEquals("Live Exam", browser.getTitle());
        // The shadow WebView records the last url loaded into it.
        String url = shadowOf((android.webkit.WebView) browser.findViewById(R.id.vw_browser)).getLastLoadedUrl();
        String prefix = "https://live.testsite.example?product_id=1&access_token=";
        // The token after the prefix must be one of the backend's sessions, so the app passes the
        // signed-in student's token to the exam page.
        assertTrue(url.startsWith(prefix) && backend.store.sessions.containsKey(url.substring(prefix.length())));
    }
}
