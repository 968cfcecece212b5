/*
 * Stand-in backend, learning history area (secured-api/mobility-student-persona/...): topic progress, favourites
 * and notes merged into one record per topic as DBHelper keeps them, test results, and the device error and
 * download reports. get-all-topics / get-all-tests give them back as a JSON string, as UserHistoryDataSyncManager
 * reads them.
 */
package standin;

import com.jalrerel.student.persona.dto.DeviceDownloadInfo;
import com.jalrerel.student.persona.dto.DeviceErrorInfo;
import com.jalrerel.student.persona.dto.PersonaBaseInfo;
import com.jalrerel.student.persona.dto.PersonaTestPaperInfo;
import com.jalrerel.student.persona.dto.PersonaTopicInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import static standin.Backend.GSON;
import static standin.Backend.blank;
import static standin.Backend.ok;

final class Learning {
    static final String PERSONA = "secured-api/mobility-student-persona/";

    static void register(Backend b) {
        Store st = b.store;

        b.get(PERSONA + "get-all-topics/{studentId}/{productId}/{academicYear}", r -> ok(GSON.toJson(of(st.topics.values(), r))));

        b.get(PERSONA + "get-all-tests/{studentId}/{productId}/{academicYear}", r -> ok(GSON.toJson(of(st.tests, r))));

        b.post(PERSONA + "save-topic-progress", r -> saveTopic(st, r, (old, in) -> {
            old.videoPosition = in.videoPosition;
            old.percentage = in.percentage;
        }));

        b.post(PERSONA + "set-favourite", r -> saveTopic(st, r, (old, in) -> old.isFavourite = in.isFavourite));

        b.post(PERSONA + "save-note", r -> saveTopic(st, r, (old, in) -> old.note = in.note));

        b.post(PERSONA + "save-test", r -> {
            PersonaTestPaperInfo in = r.body(PersonaTestPaperInfo.class);
            if (blank(in.id))
                in.id = in.getId("__TEST", in.uniqueId + "");
            if (blank(in.groupId))
                in.groupId = in.getGroupId("__TEST");
            st.tests.add(in);
            return ok(in.id);
        });

        b.post(PERSONA + "save-error-info", r -> {
            DeviceErrorInfo in = r.body(DeviceErrorInfo.class);
            st.errors.add(in);
            System.err.println("[standin] app error on " + in.deviceModel + " (" + in.deviceId + "): " + in.error);
            return ok(true);
        });

        b.post(PERSONA + "save-download-info", r -> {
            st.downloads.add(r.body(DeviceDownloadInfo.class));
            return ok(true);
        });
    }

    /**
     * The records of the student, product and academic year named by the path.
     */
    static <T extends PersonaBaseInfo> List<T> of(Collection<T> all, Backend.Req r) {
        List<T> list = new ArrayList<>();
        for (T item : all)
            if (item.studentId == r.id("studentId") && item.productId == r.id("productId") && item.academicYear == r.id("academicYear"))
                list.add(item);
        return list;
    }

    /**
     * A topic's first save keeps the whole record; later ones change only their own fields.
     */
    static Object saveTopic(Store st, Backend.Req r, BiConsumer<PersonaTopicInfo, PersonaTopicInfo> update) {
        PersonaTopicInfo in = r.body(PersonaTopicInfo.class);
        if (blank(in.id))
            in.id = in.getId("__TOPIC", in.topicId + "");
        if (blank(in.groupId))
            in.groupId = in.getGroupId("__TOPIC");
        PersonaTopicInfo old = st.topics.get(in.id);
        if (old == null)
            st.topics.put(in.id, in);
        else
            update.accept(old, in);
        return ok(in.id);
    }
}
