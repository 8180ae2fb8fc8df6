package me.welretor.ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

/**
 * Base class of the app's fragments: action bar helpers, the event colour on the action bar, the content
 * padding of the navigation drawer activity and the back key hook.
 */
public class BaseFragment extends SherlockFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both need the activity and its action bar, which are ready here.
		setFlockActionBarColor();
		setFlockContentPadding();
	}

	public ActionBar getFlockActionBar() {
		return getSherlockActivity().getSupportActionBar();
	}

	public void setFlockActionBarTitle(int resourceId) {
		getFlockActionBar().setTitle(resourceId);
	}

	public void setFlockActionBarTitle(String title) {
		getFlockActionBar().setTitle(title);
	}

	public void setFlockActionBarDrawable(Drawable drawable) {
		getFlockActionBar().setBackgroundDrawable(drawable);
	}

	/**
	 * Paints the action bar in the event's primary colour. Screens with their own action bar look override
	 * this.
	 */
	protected void setFlockActionBarColor() {
		setFlockActionBarDrawable(new ColorDrawable(UIUtils.getPrimaryColor(getActivity())));
	}

	/**
	 * Gives the navigation drawer activity's content frame its padding under the overlaid action bar when
	 * this fragment is the activity's pane. Screens drawn under the action bar override this.
	 */
	protected void setFlockContentPadding() {
		// getId() is the id of the container the fragment was added to. So only the activity's
		// main pane sets the padding, not fragments placed elsewhere.
		if (getActivity() instanceof BaseNavigationDrawerFragmentActivity && getId() == R.id.root_container) {
			((BaseNavigationDrawerFragmentActivity) getActivity()).setContentFramePadding();
		}
	}

	/**
	 * Called by the activity when the back key is pressed while this fragment is its pane.
	 * 
	 * @return true when the fragment consumed the key
	 */
	public boolean onBackButtonPressed(int keyCode) {
		// By default the key is not consumed, so the activity handles it.
		return false;
	}
}
