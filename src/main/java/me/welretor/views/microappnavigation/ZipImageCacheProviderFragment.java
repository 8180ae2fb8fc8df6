/*
 * Holds one arbitrary object under a fixed fragment tag and keeps it across activity recreation,
 * because onCreate marks the fragment as retained. findOrCreateCacheProviderFragment returns the
 * fragment already registered under the tag or adds a new one; callers then read the object with
 * getObject, which gives null until setObject has stored something.
 */
package me.welretor.views.microappnavigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class ZipImageCacheProviderFragment extends Fragment {

    private static final String TAG = "ZipImageCacheProviderFragment";

    private Object mObject;

    public static ZipImageCacheProviderFragment findOrCreateCacheProviderFragment(
            FragmentManager fm) {
        ZipImageCacheProviderFragment imageCacheProviderFragment = (ZipImageCacheProviderFragment) fm
                .findFragmentByTag(TAG);

        if (imageCacheProviderFragment == null) {
            imageCacheProviderFragment = new ZipImageCacheProviderFragment();
            // The add is committed asynchronously, but the returned instance can hold an object
            // right away.
            fm.beginTransaction().add(imageCacheProviderFragment, TAG).commit();
        }

        return imageCacheProviderFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public Object getObject() {
        return mObject;
    }

    public void setObject(Object object) {
        mObject = object;
    }
}
