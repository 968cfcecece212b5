/*
 * Stand-in backend, catalogue area: syllabi per country code, classes (products) per syllabus, states and their
 * post offices, the product zip a student studies from, contact details, the current product, and today's
 * scholarship quiz. The zips are base64 of gzip of JSON, as AppUtils.decompress reads them back.
 */
package standin;

import com.google.gson.JsonElement;
import com.jalrerel.student.dto.Chapter;
import com.jalrerel.student.dto.CurrentProductInfo;
import com.jalrerel.student.dto.Product;
import com.jalrerel.student.dto.ProductBase;
import com.jalrerel.student.dto.QuizAnswer;
import com.jalrerel.student.dto.QuizConfig;
import com.jalrerel.student.dto.StatePostOfficeData;
import com.jalrerel.student.dto.Subject;
import com.jalrerel.student.dto.SubscriptionSummary;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static standin.Backend.GSON;
import static standin.Backend.ok;
import static standin.Backend.reply;
import static standin.Backend.zip;

final class Catalogue {

    static void register(Backend b) {
        Store st = b.store;
        String api = Accounts.API, secured = Accounts.SECURED;

        b.get(api + "get-all-syllabus", r -> {
            String countryCode = r.query("countryCode");
            return ok(st.syllabi.getOrDefault(countryCode == null ? "" : countryCode.trim(), new ArrayList<>()));
        });

        b.get(api + "get-all-products/{syllabusId}", r -> ok(bases(st, r.id("syllabusId"))));

        b.get(api + "get-products", r -> ok(bases(st, 0)));

        b.get(secured + "get-all-states", r -> ok(st.states));

        b.get(secured + "get-post-offices-zip/{stateId}", r -> {
            StatePostOfficeData state = st.postOffices.get(r.id("stateId"));
            if (state == null)
                return reply(null, "ERROR", "No such state.");
            r.header("X-MTA-StateHashKey", state.cachingHash);
            return ok(zip(GSON.toJson(state)));
        });

        // Unsubscribed students get every chapter but the first of each subject locked; the message is the
        // active subscription's expiry.
        b.get(secured + "get-product-zip/{studentId}/{productId}", r -> {
            Store.Course course = st.product(r.id("productId"));
            Store.Student student = r.student("studentId");
            if (course == null || student == null)
                return reply(null, "ERROR", "No such product.");
            SubscriptionSummary subscription = st.active(student.id, course.id);
            Product product = GSON.fromJson(GSON.toJson(course, Product.class), Product.class);
            for (Subject subject : product.subjects)
                for (Chapter chapter : subject.chapters)
                    chapter.isLocked = subscription == null && chapter != subject.chapters.get(0);
            r.header("X-MTA-ProductHashKey", course.cachingHash);
            return reply(zip(GSON.toJson(product)), "SUCCESS", subscription == null ? null : subscription.expiryDate);
        });

        b.get(api + "get-contact-details", r -> ok(st.contact));

        b.get(secured + "current-product/{studentId}", r -> {
            Store.Student student = r.student("studentId");
            if (student == null)
                return reply(null, "ERROR", "No such student.");
            Store.Course course = st.product(st.productOf(student));
            SubscriptionSummary subscription = st.active(student.id, course.id);
            CurrentProductInfo info = new CurrentProductInfo();
            info.id = course.id;
            info.text = course.name;
            info.expiryDate = subscription == null ? null : subscription.expiryDate;
            info.subscribedDate = subscription == null ? null : subscription.subscribedDate;
            info.secondLanguage = course.secondLanguage;
            info.promoUrls = course.promoUrls;
            return ok(info);
        });

        // Today's quiz, valid all day; submitted once per student.
        b.get(secured + "get-quiz-details", r -> {
            QuizConfig quiz = new QuizConfig();
            quiz.id = st.quiz.id;
            quiz.imageUrl = st.quiz.imageUrl;
            quiz.validityInSeconds = st.quiz.validityInSeconds;
            quiz.validFrom = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            quiz.validTo = quiz.validFrom + Store.DAY - 1;
            QuizAnswer answer = st.quizAnswers.get(r.session.studentId);
            quiz.submitted = answer != null && answer.id == quiz.id;
            return ok(quiz);
        });

        b.post(secured + "submit-quiz-answer", r -> {
            QuizAnswer in = r.body(QuizAnswer.class);
            QuizAnswer earlier = st.quizAnswers.get(r.session.studentId);
            if (in.id != st.quiz.id || (earlier != null && earlier.id == in.id))
                return reply(false, "ERROR", "This quiz cannot be answered.");
            st.quizAnswers.put(r.session.studentId, in);
            return reply(true, "SUCCESS", in.selectedOption == st.quiz.answer ? "CORRECT" : "WRONG");
        });
    }

    /**
     * The ProductBase part of the classes of a syllabus (0: all), by sort order.
     */
    static List<JsonElement> bases(Store st, long syllabusId) {
        List<JsonElement> list = new ArrayList<>();
        st.products.stream()
                .filter(p -> syllabusId == 0 || p.syllabusId == syllabusId)
                .sorted(Comparator.comparingInt(p -> p.sortOrder))
                .forEach(p -> list.add(GSON.toJsonTree(p, ProductBase.class)));
        return list;
    }
}
