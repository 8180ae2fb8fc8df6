/*
 * Lists the ratings of one item from the local content provider, newest first. Above the list sits
 * a header with the item's photo, name, average rating and review count. createCursorLoader
 * queries ratings by the item's id, and triggerDataSync asks DDService to fetch them.
 * onLoadFinished walks the loaded cursor to fill the header, so it relies on addHeader having set
 * mHeaderView first. Tapping a row opens the reviewer's profile; the add-review menu item and the
 * header's rating bar both open the add-review screen.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.DDTracker;
import me.welretor.api.model.v2.Item;
import me.welretor.api.model.v2.ItemRating;
import me.welretor.cache.service.DDService;
import me.welretor.db.tables.ItemRatingsTable;
import me.welretor.image.ImageLoader;
import me.welretor.image.Utils;
import me.welretor.ui.itemlists.AbstractListView;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.util.ImageDownloader;

import org.apache.commons.lang.StringUtils;

public class ItemReviewListFragment extends AbstractListView {
	/**
	 * Key for the item in both the arguments bundle and the saved state.
	 */
	public static final String ITEM = "item";
	private Item mItem;
	private Activity mActivity;
	private ListView mListView;

	private View mHeaderView;

	public static ItemReviewListFragment createFragment(Item item) {
		Bundle args = new Bundle();
		args.putSerializable(ITEM, item);
		ItemReviewListFragment fragment = new ItemReviewListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mActivity = getActivity();
		// The arguments are tried first; the saved state is read only when they hold no item.
		mItem = (Item) getArguments().getSerializable(ITEM);

		if (mItem == null)
			mItem = (Item) savedInstanceState.getSerializable(ITEM);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the item so that onCreate can fall back to it.
		outState.putSerializable(ITEM, mItem);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The flat styling applies only when the base class supplies a ListView: a transparent
		// cache hint, no dividers and no choice mode.
		if (getAbsListView() instanceof ListView) {
			mListView = (ListView) getAbsListView();

			mListView.setCacheColorHint(0);
			mListView.setDividerHeight(0);
			mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}

		setFlockActionBarTitle(R.string.review);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.item_review_list_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		if (item.getItemId() == R.id.menu_add_review) {
			Intent intent = AddReviewActivity.createIntent(mActivity, mItem);
			startActivity(intent);
		}

		// Returns true for every item, so no menu selection reaches the superclass.
		return true;
	}

	@Override
	protected boolean isSearch() {
		return false;
	}

	@Override
	protected void goSearch() {

	}

	@Override
	protected void onItemSelection(AbsListView listView, View view, int position, long id) {

		Cursor cursor = getAbstractAdapter().getCursor();
		// Row positions include the header added in addHeader, so position 1 is the first cursor
		// row.
		cursor.moveToPosition(position - 1); // Ignoring header

		// Start someone's profile
		ItemRating itemRating = new ItemRating(cursor);
		startProfileActivity(itemRating.getSource().getId());
	}

	private void startProfileActivity(String userId) {
		Intent intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(userId, mActivity);
		startActivity(intent);
	}

	@Override
	protected CustomCursorAdapter createCursorAdapter() {
		return new EmptyListViewWithHeaderAdapter(getActivity(), getCursor(), getHeaderLayout(), getGroupColumn());
	}
	
	@Override
	protected int getGroupColumn() {
		return 0;
	}

	@Override
	protected int getHeaderLayout() {
		return 0;
	}

	@Override
	protected void getIntentArgs() {
	}

	@Override
	protected int getLoaderIndentifier() {
		return 0;
	}

	@Override
	protected CursorLoader createCursorLoader(int loaderId, Bundle args) {
		// Re-reads the item from the arguments, so the query always uses the item id from the
		// arguments.
		mItem = (Item) getArguments().getSerializable(ITEM);

		// Gets the item's ratings, ordered by the updated column, descending.
		return new CursorLoader(getActivity(), ItemRatingsTable.buildRatingsForItemUri(mItem.getId()), UtilCursor.IItemRatingsQuery.PROJECTION, null, null, "updated DESC");
	}

	@Override
	protected String getEmptyViewText() {
		return getString(R.string.no_reviews_yet_);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		super.onLoadFinished(cursorLoader, cursor);

		// Sums every row's rating. The float cast keeps the fraction: ratings 4, 5 and 4 give 13 /
		// 3 ≈ 4.33. With no rows the average stays 0 and no division happens.
		int ratingSum = 0;
		int numRatings = 0;
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				ItemRating rating = new ItemRating(cursor);
				ratingSum += rating.getRating();
				numRatings++;
				cursor.moveToNext();
			}
		}

		float averageReview = 0;

		if (numRatings != 0)
			averageReview = (float) ratingSum / numRatings;

		RatingBar averageRating = (RatingBar) mHeaderView.findViewById(R.id.item_review_header_avg_rating);

		averageRating.setRating(averageReview);

		// Every touch is consumed, so the header bar never changes its own value; lifting the
		// finger opens the add-review screen instead.
		averageRating.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = AddReviewActivity.createIntent(mActivity, mItem);
					startActivity(intent);
				}

				return true;
			}
		});

		TextView numReviews = (TextView) mHeaderView.findViewById(R.id.item_review_header_num_ratings);

		// The singular label is used only for exactly one, as in "1 review"; zero and larger
		// counts get the plural, as in "0 reviews".
		String numReviewsText = numRatings + " ";

		if (numRatings == 1)
			numReviewsText += getActivity().getString(R.string.review);
		else
			numReviewsText += getActivity().getString(R.string.reviews);

		numReviews.setText(numReviewsText);
	}

	@Override
	protected void getViewImpl(View view, Context context, Cursor cursor) {
		// Binds one rating row. The photo is cleared when there is no URL, so a reused row does
		// not keep an earlier picture.
		ItemRating rating = new ItemRating(cursor);

		String imageUrl = rating.getSource().getImageUrl();

		ImageView imageView = (ImageView) view.findViewById(R.id.item_review_user_image);

		if (!StringUtils.isBlank(imageUrl)) {
			ImageDownloader imageDownloader = new ImageDownloader();
			imageDownloader.download(imageUrl, imageView);
		} else {
			imageView.setImageDrawable(null);
		}

		TextView userNameView = (TextView) view.findViewById(R.id.item_review_user_name);
		userNameView.setText(rating.getSource().getFirstName() + " " + rating.getSource().getLastName());

		RatingBar ratingBar = (RatingBar) view.findViewById(R.id.item_review_rating_bar);
		ratingBar.setRating(rating.getRating());

		TextView commentsView = (TextView) view.findViewById(R.id.item_review_comments);
		commentsView.setText(rating.getComments());
	}

	@Override
	protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated against the parent but not attached; the adapter adds the returned view itself.
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		return inflater.inflate(R.layout.item_review_list_item, parent, false);
	}

	@Override
	protected void triggerDataSync() {
		// Asks DDService to run getItemRatings with the item id, passing the base class's receiver
		// for the result. Nothing is sent while the fragment has no activity.
		if (mActivity != null) {
			Intent intent = new Intent(Intent.ACTION_SYNC, null, mActivity, DDService.class);
			intent.putExtra("method_name", "getItemRatings");
			intent.putExtra("me.dd.cache.service", getReceiver());

			ArrayList<Object> params = new ArrayList<Object>();
			params.add(mItem.getId());

			intent.putExtra("method_param", params);
			mActivity.startService(intent);
		}
	}

	@Override
	public boolean isSectionEnabled() {
		return false;
	}

	@Override
	public void addHeader(ListView listView) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		mHeaderView = inflater.inflate(R.layout.item_review_list_header, null);

		ImageView itemImageView = (ImageView) mHeaderView.findViewById(R.id.item_review_header_photo);

		// A blank image URL hides the photo view instead of loading anything.
		if (!StringUtils.isBlank(mItem.getImageUrl())) {
			ImageLoader.loadImage(getActivity(), itemImageView, WelreTorApplication.getFullImageFetcher(getActivity()), mItem.getImageUrl(), ImageLoader.PicassioScaleOptions.FIT, Utils.getErrorIcon(getActivity(), getArguments()));
		} else {
			itemImageView.setVisibility(View.GONE);
		}

		TextView itemTitle = (TextView) mHeaderView.findViewById(R.id.item_review_header_title);
		itemTitle.setText(mItem.getName());

		// The header is added as not selectable, so tapping it does not reach onItemSelection.
		listView.addHeaderView(mHeaderView, null, false);
	}

	/**
	 * Because isEmpty always returns false, the list never counts as empty, even with zero
	 * ratings, so the header stays shown instead of the empty view.
	 */
	private class EmptyListViewWithHeaderAdapter extends CustomCursorAdapter {

		public EmptyListViewWithHeaderAdapter(Context context , Cursor c , int headerLayout , int groupColumn) {
			super(context , c , headerLayout , groupColumn);
		}


		@Override
		public boolean isEmpty() {
			// Won't use the list header to decide whether the
			// list is empty
			return false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Logs a rating view with the item id on every resume.
		DDTracker.getInstance().trackViewWithValue("rating", mItem.getId());
	}
}
