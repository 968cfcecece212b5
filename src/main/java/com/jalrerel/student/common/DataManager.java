/*
 * Keeps the app's current selection (subject, chapter, topic and latest test paper), the signed-in
 * profile and its product, and cached server lists, all backed by MTAContext preferences.
 * Selections, profile and product live in static fields that are filled lazily from preferences on
 * first read and written through on every set, so all callers in the process share one copy.
 * Subscriptions, contact details and products are first looked up in preferences and fetched
 * through ApiClient when that copy is missing, expired or bypassed. Results of those lookups reach
 * the caller through IResultCallback. Course lookups walk the stored product's subject, chapter
 * and topic tree.
 */
package com.jalrerel.student.common;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.CachedData;
import com.jalrerel.student.dto.Chapter;
import com.jalrerel.student.dto.ContactInfo;
import com.jalrerel.student.dto.Product;
import com.jalrerel.student.dto.ProductBase;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.Subject;
import com.jalrerel.student.dto.SubscriptionSummary;
import com.jalrerel.student.dto.Topic;
import com.jalrerel.student.interfaces.IResultCallback;
import com.jalrerel.student.persona.dto.PersonaTestPaperInfo;
import com.jalrerel.student.service.ApiClient;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DataManager {

    /**
     * Preference keys under which the four selections are saved as Gson JSON through MTAContext's
     * generic set.
     */
    private static final String DATA_SELECTED_SUBJECT = "DATA_SELECTED_SUBJECT";
    private static final String DATA_SELECTED_CHAPTER = "DATA_SELECTED_CHAPTER";
    private static final String DATA_SELECTED_TOPIC = "DATA_SELECTED_TOPIC";
    private static final String DATA_SELECTED_TEST = "DATA_SELECTED_TEST";
    /**
     * In-memory copies shared by every caller. A null field means nothing has been read yet, so
     * the getters go back to preferences on each call until they find a non-null value.
     */
    private static Subject SelectedSubject;
    private static Chapter SelectedChapter;
    private static Topic SelectedTopic;
    private static PersonaTestPaperInfo RecentTestPaper;
    /**
     * Reset to null by clear, which makes the next getProfile or getProduct(Context) read
     * preferences again.
     */
    private static Profile DefaultProfile;
    private static Product DefaultProduct;

    /**
     * Returns the cached subject, loading it from preferences the first time. When nothing is
     * stored or parsing fails, it returns a new placeholder with empty strings and an empty
     * chapter list. The placeholder is never cached, so changes made to it are lost and the next
     * call reads preferences again.
     */
    public static Subject getSelectedSubject(Context context){

        if(SelectedSubject == null){
            try {
                SelectedSubject = MTAContext.getInstance(context).get(DATA_SELECTED_SUBJECT, Subject.class);
            }
            catch (Exception e){
                AppUtils.logError(context, e);
            }
        }
        Subject subject = SelectedSubject;
        if(subject == null){
            subject = new Subject();
            subject.name = "";
            subject.bannerUrl = "";
            subject.iconUrl = "";
            subject.chapters = new ArrayList<>();
        }
        return subject;
    }

    /**
     * The shared field is updated before persisting, so even if the write throws, the in-memory
     * selection already holds the new subject. Passing null stores Gson's "null" text, which reads
     * back as null, so later reads return the placeholder.
     */
    public static void setSelectedSubject(Context context, Subject subject){
        try {
            SelectedSubject = subject;
            MTAContext.getInstance(context).set(DATA_SELECTED_SUBJECT, subject);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Uses the same lazy load as getSelectedSubject. The placeholder chapter has an empty name and
     * empty topic and question lists.
     */
    public static Chapter getSelectedChapter(Context context){
        if(SelectedChapter == null){
            try {
                SelectedChapter = MTAContext.getInstance(context).get(DATA_SELECTED_CHAPTER, Chapter.class);
            }
            catch (Exception e){
                AppUtils.logError(context, e);
            }
        }
        Chapter chapter = SelectedChapter;
        if(chapter == null){
            chapter = new Chapter();
            chapter.name = "";
            chapter.topics = new ArrayList<>();
            chapter.questions = new ArrayList<>();
        }
        return chapter;
    }

    /**
     * Like setSelectedSubject, this updates the field first and then writes the chapter as JSON
     * under DATA_SELECTED_CHAPTER.
     */
    public static void setSelectedChapter(Context context, Chapter chapter){
        try {
            SelectedChapter = chapter;
            MTAContext.getInstance(context).set(DATA_SELECTED_CHAPTER, chapter);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The placeholder topic has an empty name, video URL, description and video key, and no list
     * fields are set on it.
     */
    public static Topic getSelectedTopic(Context context){
        if(SelectedTopic == null){
            try {
                SelectedTopic = MTAContext.getInstance(context).get(DATA_SELECTED_TOPIC, Topic.class);
            }
            catch (Exception e){
                AppUtils.logError(context, e);
            }
        }
        Topic topic = SelectedTopic;
        if(topic == null){
            topic = new Topic();
            topic.name = "";
            topic.videoUrl = "";
            topic.description = "";
            topic.videoKey = "";
        }
        return topic;
    }

    public static void setSelectedTopic(Context context, Topic topic){
        try {
            SelectedTopic = topic;
            MTAContext.getInstance(context).set(DATA_SELECTED_TOPIC, topic);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The latest test paper is stored under DATA_SELECTED_TEST. The placeholder has an empty date
     * and score and an empty item list.
     */
    public static PersonaTestPaperInfo getRecentTestPaper(Context context){

        if(RecentTestPaper == null){
            try {
                RecentTestPaper = MTAContext.getInstance(context).get(DATA_SELECTED_TEST, PersonaTestPaperInfo.class);
            }
            catch (Exception e){
                AppUtils.logError(context, e);
            }

        }

        PersonaTestPaperInfo testPaperInfo = RecentTestPaper;
        if(testPaperInfo == null){
            testPaperInfo = new PersonaTestPaperInfo();
            testPaperInfo.date = "";
            testPaperInfo.score = "";
            testPaperInfo.items = new ArrayList<>();
        }
        return testPaperInfo;
    }

    public static void setRecentTestPaper(Context context, PersonaTestPaperInfo personaTestPaperInfo){
        try {
            RecentTestPaper = personaTestPaperInfo;
            MTAContext.getInstance(context).set(DATA_SELECTED_TEST, personaTestPaperInfo);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes fresh default-constructed selections rather than null, so afterwards the getters
     * return those objects as they are instead of their empty-string placeholders. Profile and
     * product are only dropped from memory; their stored JSON stays and is read back on the next
     * access.
     */
    public static void clear(Context context){
        try {
            DefaultProfile = null;
            DefaultProduct = null;
            setSelectedSubject(context, new Subject());
            setSelectedChapter(context, new Chapter());
            setSelectedTopic(context, new Topic());
            setRecentTestPaper(context, new PersonaTestPaperInfo());
        }
        catch (Exception ignored){}
    }

    /**
     * Stores the expiry in milliseconds under a key built from both ids; for example, profile 7
     * and product 3 use "__STUDENT_PRODUCT_EXPIRY_7_3". The Long goes through MTAContext's generic
     * set, so it is saved as its JSON number text.
     */
    public static void setProductExpiry(Context context, long profileId, long productId, long expiry){

        try {
            new Constants();
            String key = "__STUDENT_PRODUCT_EXPIRY_" + profileId + "_" + productId;
            MTAContext.getInstance(context).set(key, Long.valueOf(expiry));
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Parses text in the pattern "dd MMM yyyy" (day, abbreviated month name, four-digit year) in
     * the locale from AppUtils. This gives midnight of that day in the device time zone, which is
     * then passed to the numeric overload. Unparseable text throws ParseException, which is
     * caught, so nothing is stored.
     */
    public static void setProductExpiry(Context context, long profileId, long productId, String expiry){
        try {

            new Constants();
            Locale locale = AppUtils.getDefaultLocale();
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", locale);
            setProductExpiry(context, profileId, productId, sdf.parse(expiry).getTime());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the value written by setProductExpiry, using the same key format. When nothing is
     * stored, get returns null and unboxing it throws; the catch turns that into the default 0.
     */
    public static long getProductExpiry(Context context, long profileId, long productId){

        long expiry = 0;

        try {
            new Constants();
            String key = "__STUDENT_PRODUCT_EXPIRY_" + profileId + "_" + productId;
            expiry = MTAContext.getInstance(context).get(key, Long.class);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return expiry;
    }

    /**
     * Hands the subscription list for userId to callback from the preference copy, unless
     * forceSync is true or that copy is missing or blank. The cached copy has no expiry, so it is
     * reused until a forced sync overwrites it, and a stored "[]" counts as a hit that yields an
     * empty list. Otherwise the list is fetched asynchronously, and callback receives null on
     * network failure or on any non-success reply.
     */
    public static void getSubscriptions(Context context, Long userId, boolean forceSync, IResultCallback<List<SubscriptionSummary>> callback){

        new Constants();

        List<SubscriptionSummary> result = null;

        // A null userId gives the key "__SUBSCRIPTIONS_null" and sends the text "null" to the
        // service.
        final String key = "__SUBSCRIPTIONS_" + userId;

        String json;
        // The assignment inside the condition only runs when forceSync is false. MTAContext.get
        // returns "" for a missing key, so the length check is what detects absence.
        if(forceSync == false && (json = MTAContext.getInstance(context).get(key)) != null && json.trim().length() > 0) {

            Type type = new TypeToken<List<SubscriptionSummary>>() {}.getType();
            result = new Gson().fromJson(json, type);
        }

        if(result != null){
            if(callback != null) {
                callback.result(result);
            }
        }
        else {
            ApiClient.instance.getServices().getSubscriptions("" + userId).enqueue(
                    new Callback<ApiResponse<List<SubscriptionSummary>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<SubscriptionSummary>>> call, Response<ApiResponse<List<SubscriptionSummary>>> response) {

                            List<SubscriptionSummary> subscriptions = null;

                            try {
                                ApiResponse<List<SubscriptionSummary>> rbody = response.body();
                                if(rbody != null) {
                                    // Only a reply whose status equals "SUCCESS", ignoring case,
                                    // and whose result is non-null is accepted. Its JSON is stored
                                    // through the String overload of set, which matches the plain
                                    // get used when reading it back.
                                    if (rbody.result != null && rbody.status != null && "SUCCESS".compareToIgnoreCase(rbody.status) == 0) {
                                        subscriptions = rbody.result;
                                        try {
                                            MTAContext.getInstance(context).set(key, new Gson().toJson(rbody.result));
                                        }
                                        catch (Exception ignored) {}
                                    }
                                }
                            }
                            catch (Exception ignored){}

                            // Runs once per reply. It passes null when the reply was rejected or
                            // reading it threw.
                            if(callback != null){
                                callback.result(subscriptions);
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<List<SubscriptionSummary>>> call, Throwable t) {
                            if(callback != null)
                                callback.result(null);
                        }
                    }
            );

        }
    }

    /**
     * Delivers contact details from a cached entry that carries its own expiry date, or else
     * fetches them. The cache is used only while its expiry lies in the future and a callback is
     * given. With a null callback the request is still sent, but its reply is neither cached nor
     * delivered.
     */
    public static void getContactInfo(Context context, IResultCallback<ContactInfo> resultCallback) {

        String json = MTAContext.getInstance(context).get(new Constants().DATA_CONTACT_INFO);
        if(json != null && json.trim().length() > 0){
            Type type = new TypeToken<CachedData<ContactInfo>>(){}.getType();
            CachedData<ContactInfo> cachedContactInfo = new Gson().fromJson(json, type);
            if(cachedContactInfo != null && cachedContactInfo.data != null && cachedContactInfo.expiry.getTime() > (new Date()).getTime() && resultCallback != null) {
                resultCallback.result(cachedContactInfo.data);
                return;
            }
        }

        ApiClient.instance.getServices().getContactDetails().enqueue(new Callback<ApiResponse<ContactInfo>>() {
            @Override
            public void onResponse(Call<ApiResponse<ContactInfo>> call, Response<ApiResponse<ContactInfo>> response) {

                ContactInfo contactInfo = null;
                try {
                    ApiResponse<ContactInfo> rbody = response.body();
                    if (rbody != null) {
                        if (rbody.result != null)
                            contactInfo = rbody.result;
                    }
                } catch (Exception ignored) {
                }

                if(resultCallback != null) {

                    // A non-null reply is cached until ten calendar days from now, since
                    // Calendar.add on DATE moves the current time forward by that many days. The
                    // entry is ignored once that moment passes.
                    if(contactInfo != null) {
                        try {
                            Calendar expirytime = Calendar.getInstance();
                            expirytime.add(Calendar.DATE, 10);

                            CachedData<ContactInfo> cachedContactInfo = new CachedData<>();
                            cachedContactInfo.expiry = expirytime.getTime();
                            cachedContactInfo.data = contactInfo;
                            MTAContext.getInstance(context).set(new Constants().DATA_CONTACT_INFO, new Gson().toJson(cachedContactInfo));
                        } catch (Exception ignored) {}
                    }
                    // Delivers null when the body or its result was missing, and in that case
                    // nothing is cached.
                    resultCallback.result(contactInfo);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<ContactInfo>> call, Throwable t) {
                // Failures go to AppUtils.handleNetworkError before the callback gets null, and
                // nothing is cached.
                AppUtils.handleNetworkError(context, t, null);
                if(resultCallback != null)
                    resultCallback.result(null);
            }
        });
    }

    /**
     * Follows the same cache-then-fetch pattern as getContactInfo, with a two-day lifetime. An
     * empty cached list never counts as a hit, so an empty result keeps triggering requests.
     * Errors while parsing the cached JSON are swallowed and fall through to the request.
     */
    public static void getProducts(Context context, IResultCallback<List<ProductBase>> resultCallback) {

        String json = MTAContext.getInstance(context).get(new Constants().DATA_PRODUCTS);

        try {
            if (json != null && json.trim().length() > 0) {
                Type type = new TypeToken<CachedData<List<ProductBase>>>() {
                }.getType();
                CachedData<List<ProductBase>> cachedProducts = new Gson().fromJson(json, type);
                if (cachedProducts != null &&
                        cachedProducts.data != null &&
                        cachedProducts.data.size() > 0 &&
                        cachedProducts.expiry.getTime() > (new Date()).getTime() &&
                        resultCallback != null) {
                    resultCallback.result(cachedProducts.data);
                    return;
                }
            }
        }
        catch (Exception ignored){}

        ApiClient.instance.getServices().getProducts().enqueue(new Callback<ApiResponse<List<ProductBase>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<ProductBase>>> call, Response<ApiResponse<List<ProductBase>>> response) {

                List<ProductBase> result = null;
                try {
                    ApiResponse<List<ProductBase>> rbody = response.body();
                    if(rbody != null){
                        if(rbody.result != null)
                            result = rbody.result;
                    }
                }
                catch (Exception ignored) {}

                if(resultCallback != null) {

                    // A missing result becomes an empty list, which is still cached and delivered.
                    // Through every path, this method never hands the callback null.
                    if(result == null){
                        result = new ArrayList<>();
                    }
                    try {
                        Calendar expirytime = Calendar.getInstance();
                        expirytime.add(Calendar.DATE, 2);

                        CachedData<List<ProductBase>> cachedProducts = new CachedData<>();
                        cachedProducts.expiry = expirytime.getTime();
                        cachedProducts.data = result;
                        MTAContext.getInstance(context).set(new Constants().DATA_PRODUCTS, new Gson().toJson(cachedProducts));
                    } catch (Exception ignored) {}

                    resultCallback.result(result);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<List<ProductBase>>> call, Throwable t) {
                // Unlike onResponse, a failure delivers an empty list without caching it.
                AppUtils.handleNetworkError(context, t, null);
                if(resultCallback != null)
                    resultCallback.result(new ArrayList<>());
            }
        });
    }

    /**
     * Returns the current profile's product, memoised in DefaultProduct after the first non-null
     * lookup. A null lookup is not remembered, so later calls retry. setProduct replaces this memo
     * directly, whatever the profile's productId is.
     */
    public static Product getProduct(Context context){
        if(DefaultProduct == null) {
            Profile profile = getProfile(context);
            DefaultProduct = getProduct(context, profile.productId);
        }
        return DefaultProduct;
    }

    /**
     * Reads and parses the stored JSON on every call, so each call returns a new object whose
     * changes are kept only if passed to setProduct. It returns null when nothing is stored under
     * DATA_USER_PRODUCT plus the id.
     */
    public static Product getProduct(Context context, long productId) {

        Product product = null;

        String key = new Constants().DATA_USER_PRODUCT + productId;

        String json = MTAContext.getInstance(context).get(key);
        if(json != null && json.trim().length() > 0) {
            product = new Gson().fromJson(json, Product.class);
        }

        return product;
    }

    /**
     * Uses the product with the given id rather than the default one. A missing product or subject
     * list gives an empty list.
     */
    public static List<Subject> getSubjects(Context context, long productId) {
        Product product = getProduct(context, productId);
        List<Subject> result = product != null ? product.subjects : null;
        return result != null ? result : new ArrayList<>();
    }

    /**
     * Searches only the default product from getProduct(Context). The first subject with a
     * matching id wins, and a null chapter list on it becomes an empty list.
     */
    public static List<Chapter> getChapters(Context context, long subjectId) {
        Product product = getProduct(context);
        if(product != null && product.subjects != null){
            for(Subject subject: product.subjects){
                if(subject != null && subject.id == subjectId){
                    return subject.chapters != null ? subject.chapters : new ArrayList<>();
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Scans every chapter of every subject in the default product and returns the topics of the
     * first chapter whose id matches. An empty list means either no match or no topics.
     */
    public static List<Topic> getTopics(Context context, long chapterId) {
        Product product = getProduct(context);
        if(product != null && product.subjects != null){
            for(Subject subject: product.subjects){
                if(subject != null && subject.chapters != null){
                    for(Chapter chapter: subject.chapters){
                        if(chapter != null && chapter.id == chapterId){
                            return chapter.topics != null ? chapter.topics : new ArrayList<>();
                        }
                    }
                }

            }
        }
        return new ArrayList<>();
    }

    /**
     * Reloads the profile from preferences whenever the cached one is null or has id 0, so a
     * stored profile with id 0 is parsed again on every call. Each reload also refreshes
     * ProfileData. Any exception is swallowed, and the last cached value, possibly null, is
     * returned.
     */
    public static Profile getProfile(Context context){

        try {
            if (
                    DefaultProfile == null || DefaultProfile.id == 0
            ) {
                String json;
                if ((json = MTAContext.getInstance(context).get(new Constants().DATA_USER_PROFILE)) != null) {
                    if (json.trim().length() > 0) {
                        DefaultProfile = new Gson().fromJson(json, Profile.class);
                        ProfileData.instance.refresh(DefaultProfile);
                    }
                }
            }
        }
        catch (Exception ignored){}

        return DefaultProfile;
    }

    /**
     * A null profile is replaced by a new Profile, so the field, ProfileData and the stored JSON
     * always hold an object. The memory copy and ProfileData are updated before the write, and a
     * failing write is not caught here.
     */
    public static void setProfile(Context context, Profile profile){

        if(profile == null){
            profile = new Profile();
        }
        DefaultProfile = profile;
        ProfileData.instance.refresh(DefaultProfile);
        MTAContext.getInstance(context).set(new Constants().DATA_USER_PROFILE, new Gson().toJson(profile));
    }

    /**
     * Stores the product under a key ending with its own id and makes it the default product. A
     * null argument stores a new Product under the key for that object's id.
     */
    public static void setProduct(Context context, Product product){

        if(product == null){
            product = new Product();
        }
        DefaultProduct = product;
        String key = new Constants().DATA_USER_PRODUCT + product.id;
        MTAContext.getInstance(context).set(key, new Gson().toJson(product));
    }
}
