/*
 * Downloads a student's topic history and test-paper history for one product and academic year and
 * replaces the matching local DBHelper rows with them. The two requests run concurrently; a shared
 * counter and success flag join their outcomes so the caller hears exactly once. fetch reduces
 * each answer to a boolean: true only when a non-null result reached its store step without
 * throwing.
 */
package com.jalrerel.student.common;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.interfaces.IResultCallback;
import com.jalrerel.student.persona.dto.PersonaTestPaperInfo;
import com.jalrerel.student.persona.dto.PersonaTopicInfo;
import com.jalrerel.student.service.IPersonaServices;
import com.jalrerel.student.service.PersonaApiClient;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Replaces the local topic and test history of one student, product and year with the server's.
 */
public class UserHistoryDataSyncManager {

    private final Context _context;

    public UserHistoryDataSyncManager(Context context) {
        _context = context.getApplicationContext();
    }

    /**
     * Fetches topics and tests together; the callback runs once, after both have answered, with
     * true only if both were stored. A request that fails leaves its local rows untouched.
     */
    public void start(long studentId, int productId, int academicYear, IResultCallback<Boolean> callback) {
        DBHelper db = new DBHelper(_context);
        IPersonaServices services = PersonaApiClient.instance.getServices();
        // Counts outstanding requests, starting at 2 for topics and tests; whichever answers
        // second fires the callback.
        AtomicInteger pending = new AtomicInteger(2);
        // Stays true only while no request has reported false; once cleared it is never set back.
        AtomicBoolean success = new AtomicBoolean(true);
        IResultCallback<Boolean> done = ok -> {
            if (!ok)
                success.set(false);
            // decrementAndGet lets exactly one of the two answers, on whatever thread, reach zero
            // and call back; a null callback just skips reporting.
            if (pending.decrementAndGet() == 0 && callback != null)
                callback.result(success.get());
        };

        fetch(services.getAllTopics(studentId, productId, academicYear), done, json -> {
            List<PersonaTopicInfo> topics = new Gson().fromJson(json, new TypeToken<List<PersonaTopicInfo>>() {}.getType());
            // Rows are cleared only after parsing, so malformed JSON throws before anything is
            // deleted; JSON null parses to null, which clears without saving.
            db.clearTopics(studentId, productId, academicYear);
            if (topics != null)
                db.saveTopics(topics);
        });
        fetch(services.getAllTests(studentId, productId, academicYear), done, json -> {
            List<PersonaTestPaperInfo> tests = new Gson().fromJson(json, new TypeToken<List<PersonaTestPaperInfo>>() {}.getType());
            db.clearTestPapers(studentId, productId, academicYear);
            if (tests != null)
                db.saveTestPapers(tests);
        });
    }

    private void fetch(Call<ApiResponse<String>> call, IResultCallback<Boolean> done, IResultCallback<String> store) {
        call.enqueue(new Callback<ApiResponse<String>>() {
            @Override
            public void onResponse(Call<ApiResponse<String>> call, Response<ApiResponse<String>> response) {
                boolean ok = false;
                try {
                    ApiResponse<String> body = response.body();
                    // A null body, as on an error status, or a null result counts as failure and
                    // store is not called.
                    if (body != null && body.result != null) {
                        store.result(body.result);
                        ok = true;
                    }
                } catch (Exception e) {
                    // A store step that throws, such as on bad JSON, is logged and reported as
                    // false.
                    AppUtils.logError(_context, e);
                }
                // Outside the try, so every response counts down exactly once, whatever store did.
                done.result(ok);
            }

            @Override
            public void onFailure(Call<ApiResponse<String>> call, Throwable t) {
                // A transport failure reports false like a bad answer, keeping the pending count
                // correct.
                done.result(false);
            }
        });
    }
}
