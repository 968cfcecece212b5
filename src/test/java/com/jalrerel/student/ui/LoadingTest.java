/*
 * Drives the sign-in loading screen and the state and post-office pickers under Robolectric
 * against a seeded backend.store, then checks where each screen goes next and what it saved
 * locally. Each test first seeds or edits backend.store, then calls signInAndLoad, which returns
 * the intent the loading screen started. It builds the next screen from that intent and uses
 * idleUntil to wait for background work before asserting. In these tests, a student whose
 * postOfficeId is 0 is sent to state selection, and any other student goes straight to
 * MainActivity.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrerel.student.MainActivity;
import com.jalrerel.student.R;
import com.jalrerel.student.StandInTest;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DBHelper;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.dto.ObjectBase;
import com.jalrerel.student.persona.dto.PersonaTestPaperInfo;
import com.jalrerel.student.persona.dto.PersonaTopicInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J05 the splash sync and where it leads; J06 the first-run choice of state and post office. */
public class LoadingTest extends StandInTest {
    /**
     * Read once when the class loads, so the seeded topic and test records and the later DBHelper
     * lookups all use the same academic-year key.
     */
    private static final int YEAR = AppUtils.getAcademicYear();

    @Test
    public void splashSyncsProfileProductExpiryAndHistory() throws Exception {
        // The topic is seeded for student 1 and product 11 with a video position and the favourite
        // flag. After the sync, both must be readable from the local database under the key
        // (student 1, YEAR, topic 11111).
        PersonaTopicInfo topic = new PersonaTopicInfo();
        topic.studentId = 1;
        topic.productId = 11;
        topic.academicYear = YEAR;
        topic.topicId = 11111;
        topic.videoPosition = 42000;
        topic.isFavourite = true;
        backend.store.topics.put("T", topic);
        PersonaTestPaperInfo test = new PersonaTestPaperInfo();
        test.studentId = 1;
        test.productId = 11;
        test.academicYear = YEAR;
        test.uniqueId = 7;
        test.score = "2/3";
        backend.store.tests.add(test);

        // Student 1 has a post office set, so loading ends on MainActivity instead of the state
        // picker.
        Intent next = signInAndLoad("9876543210", "secret1");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Anu Thomas", DataManager.getProfile(context()).name);
        assertEquals(11, DataManager.getProduct(context()).id);
        // The backend holds the expiry as "dd MMM yyyy" text, while the local copy is in
        // milliseconds. The test parses the text with the same pattern and the English locale, so
        // both sides come out as local midnight in the JVM's default time zone.
        String expiry = backend.store.active(1, 11).expiryDate;
        assertEquals(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(expiry).getTime(),
                DataManager.getProductExpiry(context(), 1, 11));
        DBHelper db = new DBHelper(context());
        assertEquals(42000, db.getVideoPosition(1, YEAR, 11111));
        assertTrue(db.isFavourite(1, YEAR, 11111));
        // get(0) works only because the single seeded paper is the only row for this student,
        // product and year.
        assertEquals("2/3", db.getTestPapers(1, 11, YEAR).get(0).score);
    }

    @Test
    public void splashRoutesByCountryAndPostOfficeAndSavesASwitchedStudent() throws Exception {
        // The second account also reaches MainActivity, so a student with a post office skips the
        // pickers whichever account signs in.
        assertEquals(MainActivity.class.getName(), signInAndLoad("81234567", "secret2").getComponent().getClassName());

        // Clearing student 2's post office before switching to that student is what makes loading
        // route to StateListingActivity below.
        backend.store.student(2).postOfficeId = 0;
        signInAndLoad("9876543210", "secret1");
        // A LoadingActivity started with ID 2 and DATA naming LoginActivity switches the current
        // student to 2.
        Intent intent = new Intent(context(), LoadingActivity.class)
                .putExtra("DATA", LoginActivity.class.getName()).putExtra("ID", 2L);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        // The wait needs both conditions: the screen is finishing and backend.store shows student
        // 2 as the customer's default. This ensures the switch reached the backend before the
        // next-screen and profile checks run.
        idleUntil(() -> loading.isFinishing() && backend.store.customer(1).defaultStudentId == 2);
        assertEquals(StateListingActivity.class.getName(), nextStarted(loading).getComponent().getClassName());
        assertEquals("Arun Thomas", DataManager.getProfile(context()).name);
    }

    @Test
    public void firstRunPicksStateAndPostOffice() throws Exception {
        backend.store.student(1).postOfficeId = 0;
        Intent next = signInAndLoad("9876543210", "secret1");
        StateListingActivity states = Robolectric.buildActivity(StateListingActivity.class, next).setup().get();
        ListView stateList = states.findViewById(R.id.lvw_items);
        // The backend offers two states, so the list must reach two rows before the first one can
        // be clicked.
        idleUntil(() -> stateList.getAdapter().getCount() == 2);
        // getView with a null convertView inflates a new row, and clicking its vw_handler is the
        // same as tapping state 0.
        stateList.getAdapter().getView(0, null, stateList).findViewById(R.id.vw_handler).performClick();
        idleUntil(states::isFinishing);

        PostalCodeListingActivity postalCodes = Robolectric.buildActivity(PostalCodeListingActivity.class, nextStarted(states)).setup().get();
        // _data becomes non-null once the postal codes have loaded, so the filter text is typed
        // only after there is data to filter.
        idleUntil(() -> postalCodes._data != null);
        // Typing "6820" narrows the list to two matches. Row 1 is post office 102, which must then
        // be saved both on the backend student and in the local profile.
        postalCodes.<EditText>findViewById(R.id.txt_postal_code).setText("6820");
        ListView list = postalCodes.findViewById(R.id.lvw_items);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(1, null, list).findViewById(R.id.vw_handler).performClick();
        idleUntil(postalCodes::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(postalCodes).getComponent().getClassName());
        assertEquals(102, backend.store.student(1).postOfficeId);
        assertEquals(102, DataManager.getProfile(context()).postalCode.id);
    }

    @Test
    public void aSingleStateIsTakenAndNoStateFallsBackToMain() throws Exception {
        backend.store.student(1).postOfficeId = 0;
        Intent next = signInAndLoad("9876543210", "secret1");
        ObjectBase kerala = backend.store.states.get(0);
        // Leaves exactly one state, so StateListingActivity picks it by itself and finishes
        // without any click.
        backend.store.states = new ArrayList<>(Collections.singletonList(kerala));
        StateListingActivity states = Robolectric.buildActivity(StateListingActivity.class, next).setup().get();
        idleUntil(states::isFinishing);
        assertEquals(PostalCodeListingActivity.class.getName(), nextStarted(states).getComponent().getClassName());
        // The state chosen automatically is passed on to the postal-code screen as the long extra
        // "ID".
        assertEquals(kerala.id, nextStarted(states).getLongExtra("ID", 0));

        backend.store.states = new ArrayList<>();
        // Reuses the same loading intent. With no states at all, the screen goes back to
        // MainActivity and shows the generic failure toast.
        StateListingActivity none = Robolectric.buildActivity(StateListingActivity.class, next).setup().get();
        idleUntil(none::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(none).getComponent().getClassName());
        assertEquals("Operation failed, please try again.", ShadowToast.getTextOfLatestToast());
    }
}
