package me.welretor.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import me.welretor.cache.service.CResultReceiver;

/**
 * Headless, retained fragment holding the {@link CResultReceiver} of a DDService sync, so that the sync
 * status reaches the current {@link OnFinishedCallback} across configuration changes.
 */
public class SyncStatusUpdaterFragment extends Fragment implements CResultReceiver.Receiver {

	private static final int STATUS_RUNNING = 1;
	private static final int STATUS_ERROR = 2;
	private static final int STATUS_FINISHED = 3;

	public static interface OnFinishedCallback {
		void onRunning();

		void onSuccess(Bundle resultData);

		void onError(Bundle resultData);
	}

	// created with the fragment: callers pass it to DDService before the add transaction has run
	private final CResultReceiver mReceiver;
	private OnFinishedCallback mCallback;

	public SyncStatusUpdaterFragment() {
		mReceiver = new CResultReceiver(new Handler());
		mReceiver.setReceiver(this);
	}

	/**
	 * The updater fragment with this tag, added to the fragment manager if it isn't there yet.
	 */
	public static SyncStatusUpdaterFragment getInstance(String tag, FragmentManager fm) {
		SyncStatusUpdaterFragment fragment = (SyncStatusUpdaterFragment) fm.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = new SyncStatusUpdaterFragment();
			fm.beginTransaction().add(fragment, tag).commit();
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// a fragment nested in another (ItemInfoFragment's tab pager) can't be retained
		if (getParentFragment() == null) {
			setRetainInstance(true);
		}
	}

	public void setCallback(OnFinishedCallback callback) {
		mCallback = callback;
	}

	public CResultReceiver getReceiver() {
		return mReceiver;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		if (mCallback == null) {
			return;
		}
		switch (resultCode) {
		case STATUS_RUNNING:
			mCallback.onRunning();
			break;
		case STATUS_ERROR:
			mCallback.onError(resultData);
			break;
		case STATUS_FINISHED:
			mCallback.onSuccess(resultData);
			break;
		default:
			break;
		}
	}
}
