/*
 * Wraps one private SharedPreferences file as a process-wide singleton, storing strings directly
 * and other values as Gson JSON. It also holds the JWT token, which is loaded from preferences
 * when the instance is created. Each setToken pushes the token to the static JWT_TOKEN of
 * ApiClient, PersonaApiClient and PaymentApiClient. All writes use commit, so they finish on the
 * calling thread.
 */
package com.jalrerel.student.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.jalrerel.student.service.ApiClient;
import com.jalrerel.student.service.PaymentApiClient;
import com.jalrerel.student.service.PersonaApiClient;

public class MTAContext {

    private final String CONST_SHARED_PREFERENCES_KEY = "__MTA_SHARED_PREFERENCES";
    private final String CONST_JWT_TOKEN_KEY = "__JWT_TOKEN";
    private static volatile MTAContext _instance;
    private Context _context;
    private SharedPreferences _sharedPreferences;
    private String _token;

    private MTAContext(Context context){

        _context = context.getApplicationContext();
        _sharedPreferences = _context.getSharedPreferences(
                CONST_SHARED_PREFERENCES_KEY,
                Context.MODE_PRIVATE);
        // A missing token reads back as "", which is then written back and published to the three
        // clients.
        setToken(get(CONST_JWT_TOKEN_KEY));
    }

    public static MTAContext getInstance(Context context){

        // Double-checked locking: _instance is volatile, so a thread that skips the lock still
        // sees a fully built object.
        if(_instance == null){
            synchronized (MTAContext.class){
                if(_instance == null){
                    _instance = new MTAContext(context);
                }
            }
        }

        return _instance;
    }

    /**
     * token is a String, so the String overload stores it unquoted. Passing null makes
     * SharedPreferences remove the stored entry.
     */
    public void setToken(String token){
        set(CONST_JWT_TOKEN_KEY, token);
        _token = token;
        ApiClient.JWT_TOKEN = token;
        PersonaApiClient.JWT_TOKEN = _token;
        PaymentApiClient.JWT_TOKEN = _token;
    }

    public String getToken(){
        return _token;
    }

    /**
     * Removes every stored key, including the token, but _token and the API clients' copies keep
     * their values until setToken is called again.
     */
    public void clear(){
        try {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.clear();
            editor.commit();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A value typed as String at compile time picks the String overload instead, so only
     * non-String values get Gson's JSON form here.
     */
    public <T> void  set(String key, T value){
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putString(
                key,
                new Gson().toJson(value)
        );
        editor.commit();
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public void set(String key, String value){
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null when the key is missing or blank and otherwise parses the JSON. Text that is
     * not valid JSON for type makes Gson throw.
     */
    public <T> T get(String key, Class<T> type){
        String value = _sharedPreferences.getString(key, "");
        if(value != null && value.trim().length() != 0) {
            return new Gson().fromJson(value, type);
        }
        return null;
    }

    /**
     * Returns "" rather than null when the key is absent.
     */
    public String get(String key){
        return _sharedPreferences.getString(key, "");
    }
}
