package com.jalrerel.student.components;

import androidx.fragment.app.Fragment;

/**
 * A fragment that MainActivity asks first when Back is pressed.
 */
public class BackableFragment extends Fragment {

    /**
     * True when the fragment used the Back press itself; false lets the activity handle it.
     */
    public boolean onBackButtonPressed() {
        return false;
    }
}
