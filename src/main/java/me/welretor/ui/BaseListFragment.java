package me.welretor.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import me.welretor.R;

/**
 * A list fragment in the manner of {@link android.support.v4.app.ListFragment}, but over any
 * {@link AbsListView} (a list or a grid).
 * <p>
 * The layout comes from {@link #getViewIdToInflate()}; it holds the list as <code>R.id.base_list_list</code>,
 * the progress view as <code>R.id.base_list_progress</code> ({@link #mLoadingView}) and the empty text as
 * <code>R.id.base_list_empty_text</code> ({@link #mEmptyView}). Subclasses that build their own view override
 * {@link #getAbsListView()}.
 */
public class BaseListFragment extends BaseFragment {

	protected View mLoadingView;
	protected View mEmptyView;

	private AbsListView mList;
	private ListAdapter mAdapter;
	private boolean mListShown;

	/**
	 * One listener for the fragment's lifetime; each new view forwards its clicks to
	 * onListItemClick.
	 */
	private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onListItemClick((AbsListView) parent, view, position, id);
		}
	};

	/**
	 * The layout inflated as this fragment's view.
	 */
	public int getViewIdToInflate() {
		return R.layout.generic_listview;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// findViewById returns null for ids the layout lacks. mLoadingView and mEmptyView may be
		// null, and the list field is null for subclasses that override getAbsListView().
		View root = inflater.inflate(getViewIdToInflate(), container, false);
		mList = (AbsListView) root.findViewById(R.id.base_list_list);
		mLoadingView = root.findViewById(R.id.base_list_progress);
		mEmptyView = root.findViewById(R.id.base_list_empty_text);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getAbsListView().setOnItemClickListener(mOnClickListener);
		// Start as shown so the setListShown(false) below is not skipped by its equality check.
		mListShown = true;
		if (mAdapter != null) {
			// An adapter set before the view existed is cleared and set again, binding it to the
			// new list view.
			ListAdapter adapter = mAdapter;
			mAdapter = null;
			setListAdapter(adapter);
		} else if (mLoadingView != null) {
			// no data yet: show the progress view until an adapter is set
			setListShown(false);
		}
	}

	public AbsListView getAbsListView() {
		return mList;
	}

	public void setListAdapter(ListAdapter adapter) {
		// Only the first adapter switches the progress view to the list. Replacing an adapter
		// keeps the current visibility.
		boolean hadAdapter = mAdapter != null;
		mAdapter = adapter;
		AbsListView list = getAbsListView();
		if (list != null) {
			list.setAdapter(adapter);
			if (!mListShown && !hadAdapter) {
				setListShown(true);
			}
		}
	}

	public ListAdapter getListAdapter() {
		return mAdapter;
	}

	/**
	 * Shows the list (true) or the progress view in its place (false).
	 */
	public void setListShown(boolean shown) {
		// Needs the progress view and the list: mLoadingView must not be null when the state
		// actually changes.
		if (mListShown == shown) {
			return;
		}
		mListShown = shown;
		if (shown) {
			mLoadingView.setVisibility(View.GONE);
			getAbsListView().setVisibility(View.VISIBLE);
		} else {
			mLoadingView.setVisibility(View.VISIBLE);
			getAbsListView().setVisibility(View.GONE);
		}
	}

	/**
	 * Called when a row of the list is clicked; the position counts header rows.
	 */
	public void onListItemClick(AbsListView l, View v, int position, long id) {
	}

	/**
	 * The list navigation entries this screen shows in the action bar, or null for none.
	 */
	public ArrayList<HashMap<String, Fragment>> createFragmentListNavigationMap(Context context) {
		return null;
	}

	/**
	 * Asks the hosting activity to switch the action bar navigation mode (0 = standard, 1 = list).
	 */
	protected void informActionBarModeChange(int mode) {
		// Does nothing when the activity does not listen for mode changes.
		if (getActivity() instanceof ActionBarModeChangeListner) {
			((ActionBarModeChangeListner) getActivity()).onActionBarModeChange(mode);
		}
	}
}
