// Stand-in for RxPermissions (com.tbruyelle.rxpermissions3), which is not served by any reachable registry.
// requestEach checks each permission; granted ones are emitted at once, the others are requested from the
// activity through a headless fragment whose onRequestPermissionsResult emits them, in the order asked.
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final FragmentActivity _activity;

    public RxPermissions(FragmentActivity activity) {
        _activity = activity;
    }

    /** One Permission per name; the request is made on subscribe. */
    public Observable<Permission> requestEach(String... permissions) {
        return Observable.defer(() -> {
            RequestFragment fragment = getFragment();
            List<Observable<Permission>> results = new ArrayList<>();
            List<String> pending = new ArrayList<>();
            for (String name : permissions) {
                // Only granted or not here: a permission revoked by policy is requested like any
                // other, where the library emits it as denied at once without asking.
                if (ContextCompat.checkSelfPermission(_activity, name) == PackageManager.PERMISSION_GRANTED) {
                    results.add(Observable.just(new Permission(name, true)));
                    continue;
                }
                PublishSubject<Permission> subject = fragment.subjects.get(name);
                if (subject == null) {
                    subject = PublishSubject.create();
                    fragment.subjects.put(name, subject);
                    pending.add(name);
                }
                results.add(subject);
            }
            if (!pending.isEmpty()) {
                fragment.requestPermissions(pending.toArray(new String[0]), 42);
            }
            return Observable.concat(results);
        });
    }

    private RequestFragment getFragment() {
        FragmentManager manager = _activity.getSupportFragmentManager();
        RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            manager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    /** Headless fragment that receives the permission results. */
    public static class RequestFragment extends Fragment {
        final Map<String, PublishSubject<Permission>> subjects = new HashMap<>();

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            for (int i = 0; i < permissions.length; i++) {
                PublishSubject<Permission> subject = subjects.remove(permissions[i]);
                if (subject != null) {
                    // The emitted Permission carries no rationale flag, unlike the library's,
                    // which also reports whether a rationale should be shown.
                    subject.onNext(new Permission(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED));
                    subject.onComplete();
                }
            }
        }
    }
}
