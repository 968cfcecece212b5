/*
 * Stand-in backend state: what the app's servers would keep (catalogue, customers and students, orders, tickets,
 * learning history, uploaded S3 objects, OTPs, sessions), in memory. Seeded from stubs/backend/seed.json (or the
 * file named by -Dstandin.seed), where "{base}" stands for the stand-in's own URL. Public so tests can read what
 * was stored; the server changes it only while holding the Store's lock.
 */
package standin;

import com.jalrerel.student.dto.Chapter;
import com.jalrerel.student.dto.ContactInfo;
import com.jalrerel.student.dto.ObjectBase;
import com.jalrerel.student.dto.PostOffice;
import com.jalrerel.student.dto.Product;
import com.jalrerel.student.dto.ProfileBase;
import com.jalrerel.student.dto.QuizAnswer;
import com.jalrerel.student.dto.QuizConfig;
import com.jalrerel.student.dto.Referral;
import com.jalrerel.student.dto.RegistrationInitRequest;
import com.jalrerel.student.dto.StatePostOfficeData;
import com.jalrerel.student.dto.Subject;
import com.jalrerel.student.dto.SubscriptionSummary;
import com.jalrerel.student.dto.Ticket;
import com.jalrerel.student.dto.Topic;
import com.jalrerel.student.persona.dto.DeviceDownloadInfo;
import com.jalrerel.student.persona.dto.DeviceErrorInfo;
import com.jalrerel.student.persona.dto.PersonaTestPaperInfo;
import com.jalrerel.student.persona.dto.PersonaTopicInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Store {
    static final long DAY = 24L * 3600 * 1000;

    // Catalogue and settings (seeded)
    public List<String> countryCodes;
    public Map<String, List<ObjectBase>> syllabi;
    public List<Course> products;
    public List<ObjectBase> states;
    public Map<Long, StatePostOfficeData> postOffices;
    public ContactInfo contact;
    public Quiz quiz;
    public int maxTickets;
    public Map<String, Integer> coupons;
    Map<String, String> files = new HashMap<>();

    // Accounts, purchases and support (seeded, then kept from calls)
    public List<Customer> customers;
    public List<Student> students;
    public List<Order> orders;
    public List<Ticket> tickets;
    public List<Referral> referrals = new ArrayList<>();
    public Map<Long, QuizAnswer> quizAnswers = new HashMap<>();
    public Map<Long, RegistrationInitRequest> signUps = new HashMap<>();
    public Map<String, String> lastOtp = new HashMap<>();
    public Map<String, Session> sessions = new HashMap<>();
    public Map<String, byte[]> s3 = new HashMap<>();

    // Learning history (topics by their persona id) and device reports
    public Map<String, PersonaTopicInfo> topics = new LinkedHashMap<>();
    public List<PersonaTestPaperInfo> tests = new ArrayList<>();
    public List<DeviceErrorInfo> errors = new ArrayList<>();
    public List<DeviceDownloadInfo> downloads = new ArrayList<>();

    long nextId = 1000;

    /**
     * A class as the catalogue keeps it: the app's Product plus its syllabus and what current-product adds.
     */
    public static class Course extends Product {
        public long syllabusId;
        public String secondLanguage;
        public List<String> promoUrls;
    }

    public static class Quiz extends QuizConfig {
        public int answer;
    }

    public static class Customer {
        public long id;
        public String mobile;
        public String password;
        public String countryCode;
        public String email;
        public List<String> devices = new ArrayList<>();
        public long defaultStudentId;
    }

    public static class Student extends ProfileBase {
        public long customerId;
        public String place;
        public String referralCode;
        public long postOfficeId;
    }

    /**
     * Orders start unpaid; only a test may set paid (the billing stand-in takes no payment). balance: what is
     * left to pay in instalments (EMI) with an activation key.
     */
    public static class Order {
        public long id;
        public long studentId;
        public List<Long> productIds;
        public float amount;
        public String currencyCode;
        public String discountCoupon;
        public String agentCode;
        public String gatewayOrderId;
        public long created;
        int daysAgo;
        public boolean paid;
        public float balance;
    }

    /**
     * What a token names: the customer and the current student.
     */
    public static class Session {
        public long customerId;
        public long studentId;
    }

    static Store load(String base) {
        try {
            String json = Files.readString(Path.of(System.getProperty("standin.seed", "stubs/backend/seed.json")), UTF_8);
            Store store = Backend.GSON.fromJson(json.replace("{base}", base), Store.class);
            for (Order order : store.orders) {
                if (order.created == 0)
                    order.created = System.currentTimeMillis() - order.daysAgo * DAY;
            }
            store.files.forEach((key, text) -> store.s3.put(key, text.getBytes(UTF_8)));
            return store;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    long nextId() {
        return nextId++;
    }

    static String date(long ms) {
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date(ms));
    }

    static String dateTime(long ms) {
        return new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH).format(new Date(ms));
    }

    // Look-ups

    public Customer customer(long id) {
        for (Customer customer : customers)
            if (customer.id == id)
                return customer;
        return null;
    }

    public Customer customerByMobile(String mobile) {
        for (Customer customer : customers)
            if (mobile != null && customer.mobile.equals(mobile.trim()))
                return customer;
        return null;
    }

    public Student student(long id) {
        for (Student student : students)
            if (student.id == id)
                return student;
        return null;
    }

    public Course product(long id) {
        for (Course product : products)
            if (product.id == id)
                return product;
        return null;
    }

    public Order order(long id) {
        for (Order order : orders)
            if (order.id == id)
                return order;
        return null;
    }

    public PostOffice postOffice(long id) {
        for (StatePostOfficeData state : postOffices.values())
            for (PostOffice postOffice : state.postOffices)
                if (postOffice.id == id)
                    return postOffice;
        return null;
    }

    public long stateOf(long postOfficeId) {
        for (StatePostOfficeData state : postOffices.values())
            for (PostOffice postOffice : state.postOffices)
                if (postOffice.id == postOfficeId)
                    return state.id;
        return 0;
    }

    public Topic topic(long id) {
        Subject subject = subjectOf(id);
        if (subject != null)
            for (Chapter chapter : subject.chapters)
                for (Topic topic : chapter.topics)
                    if (topic.id == id)
                        return topic;
        return null;
    }

    public Subject subjectOf(long topicId) {
        for (Course product : products)
            for (Subject subject : product.subjects)
                for (Chapter chapter : subject.chapters)
                    for (Topic topic : chapter.topics)
                        if (topic.id == topicId)
                            return subject;
        return null;
    }

    // Subscriptions

    /**
     * One subscription per product of each paid order, a year long each, a later one starting when the
     * student's previous one ends.
     */
    public List<SubscriptionSummary> subscriptions(long studentId) {
        List<SubscriptionSummary> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        long end = 0;
        for (Order order : orders) {
            if (order.studentId != studentId || !order.paid)
                continue;
            for (Long productId : order.productIds) {
                Course product = product(productId);
                long from = Math.max(order.created, end);
                end = from + 365 * DAY;
                SubscriptionSummary subscription = new SubscriptionSummary();
                subscription.id = order.id * 100 + list.size();
                subscription.studentId = studentId;
                subscription.productId = (int) product.id;
                subscription.productName = product.name;
                subscription.subscribedDate = date(from);
                subscription.expiryDate = date(end);
                subscription.amount = product.amount;
                subscription.balance = order.balance;
                subscription.isEmiPayAllowed = order.balance > 0;
                subscription.isActive = from <= now && now < end;
                subscription.tag = product.tag;
                list.add(subscription);
            }
        }
        return list;
    }

    /**
     * The student's subscription active today, for that product (0: any product), or null.
     */
    public SubscriptionSummary active(long studentId, long productId) {
        for (SubscriptionSummary subscription : subscriptions(studentId))
            if (subscription.isActive && (productId == 0 || subscription.productId == productId))
                return subscription;
        return null;
    }

    /**
     * The class a student studies: the actively subscribed one, else the one chosen.
     */
    public int productOf(Student student) {
        SubscriptionSummary subscription = active(student.id, 0);
        return subscription != null ? subscription.productId : student.productId;
    }
}
