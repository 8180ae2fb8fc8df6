/*
 * Wraps an Activity for helper code; the protected constructor means instances come from
 * createInstance or subclasses, and admin starts null.
 */
package me.welretor.ui.util;

import android.app.Activity;

import me.welretor.api.model.Admin;

public class FragmentActivityHelper {

    protected Activity mActivity;
    protected Admin admin;

    public static FragmentActivityHelper createInstance(Activity activity) {
        return new FragmentActivityHelper(activity);
    }

    protected FragmentActivityHelper(Activity activity) {
        mActivity = activity;
    }
}
