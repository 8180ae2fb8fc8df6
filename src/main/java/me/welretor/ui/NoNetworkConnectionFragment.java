/*
 * Shows a full-width, centred "waiting for network" banner in the alert colour. Callers toggle it
 * with the show and hide methods, which may run before the view exists: the wanted state is kept
 * in a flag that onCreateView applies when it builds the banner.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

/**
 * A "no network" banner, hidden until {@link #showNoNetworkErrorFrame()} is called.
 */
public class NoNetworkConnectionFragment extends Fragment {

	/**
	 * Wanted visibility, kept across view re-creation; starts hidden.
	 */
	private boolean mShown = false;
	// the banner itself: getView() is the support library's wrapper around it
	private TextView mBanner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView banner = mBanner = new TextView(getActivity());
		banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		int padding = UIUtils.convertDPtoPX(8, getActivity());
		banner.setPadding(padding, padding, padding, padding);
		banner.setGravity(Gravity.CENTER);
		banner.setBackgroundColor(getResources().getColor(R.color.v3_alert_background_color));
		banner.setTextColor(getResources().getColor(R.color.white_text_color));
		banner.setText(R.string.waiting_for_network);
		// Applies a show or hide call that came before the view was built.
		banner.setVisibility(mShown ? View.VISIBLE : View.GONE);
		return banner;
	}

	public void showNoNetworkErrorFrame() {
		mShown = true;
		// Still null before onCreateView runs; the flag alone then carries the state.
		if (mBanner != null) {
			mBanner.setVisibility(View.VISIBLE);
		}
	}

	public void hideNoNetworkErrorFrame() {
		mShown = false;
		// Same guard as in the show method: without a view, only the flag changes.
		if (mBanner != null) {
			mBanner.setVisibility(View.GONE);
		}
	}
}
