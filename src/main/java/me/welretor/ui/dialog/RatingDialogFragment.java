package me.welretor.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.Reviewer;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.activityfeed.Rating;
import me.welretor.api.model.v2.Item;
import me.welretor.api.model.v2.ItemRating;
import me.welretor.api.model.v2.UserAction;
import me.welretor.cache.UserContextCache;
import me.welretor.ui.agenda.details.ContextualButtonManager;
import me.welretor.views.MinumumRatingListener;

import org.apache.commons.lang.StringUtils;

/**
 * The callback lives in a field set by the non-default constructor, not in the arguments bundle. A
 * fragment the system re-creates through the no-argument constructor therefore has no callback,
 * and the null checks below skip it.
 */
@SuppressLint("ValidFragment")
public class RatingDialogFragment extends DialogFragment {
	
	public static final String FRAGMENT_TAG = "RatingDialogFragment";
	/**
	 * Star value shown when the cache holds no earlier rating for the item.
	 */
	private static final int DEFAULT_RATING = 5;
	public static final String ITEM_KEY = "item";
	public static final String ACTIVITY_ID_KEY = "activity_id";
	
	private TextView mItemNameView;
	private RatingBar mRatingBar;
	private EditText mCommentsEditText;
	
	private Activity mActivity;
	private Item mItem;
	private String mRatingId;
	private String mActivityId;
	private ContextualButtonManager.ContextualButtonClickCallback mCallback;
	
	public RatingDialogFragment(){}
	
	public RatingDialogFragment(ContextualButtonManager.ContextualButtonClickCallback callback) {
		mCallback = callback;
	}
	
	/**
	 * Builds a bare Item from the feed item's target id and name. It also stores the feed item's
	 * own id, so the review is posted with that activity id.
	 */
	public static RatingDialogFragment createInstance(ActivityFeedItem activityFeedItem){
		RatingDialogFragment frag = new RatingDialogFragment();
		Bundle bundle = new Bundle();
		// the dialog reads an Item: the rated item of the activity
		Item item = new Item();
		item.setId(activityFeedItem.getTarget().getId());
		item.setName(activityFeedItem.getTarget().getName());
		bundle.putSerializable(ITEM_KEY, item);
		bundle.putSerializable(ACTIVITY_ID_KEY, activityFeedItem.getId());
		frag.setArguments(bundle);
		return frag;
	}
	
	public static RatingDialogFragment createInstance(Item item){
		RatingDialogFragment frag = new RatingDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(ITEM_KEY, item);
		frag.setArguments(bundle);
		return frag;
	}
	
	public static RatingDialogFragment createInstance(Item item, final ContextualButtonManager.ContextualButtonClickCallback callback){
		RatingDialogFragment frag = new RatingDialogFragment(callback);
		Bundle bundle = new Bundle();
		bundle.putSerializable(ITEM_KEY, item);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mActivity = getActivity();
		mItem = (Item) getArguments().getSerializable(ITEM_KEY);
		// Absent when the fragment was built from an Item, which leaves mActivityId null.
		mActivityId = getArguments().getString(ACTIVITY_ID_KEY);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		// Set the dialog title
		builder.setTitle(R.string.rate_review)
		// Add action buttons
		.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				submitReview();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		LayoutInflater inflater = mActivity.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.rating_dialog, null);
		builder.setView(dialogLayout);
		
		mItemNameView = (TextView) dialogLayout.findViewById(R.id.rating_dialog_item_name);
		mRatingBar = (RatingBar) dialogLayout.findViewById(R.id.rating_dialog_item_rating);
		mCommentsEditText = (EditText) dialogLayout.findViewById(R.id.rating_dialog_comment);
		
		mItemNameView.setText(mItem.getName());

		// A cached RATING action for this item supplies the id of the user's existing rating.
		// Without one, mRatingId stays null.
		if (UserContextCache.getInstance().getUserAction(UserAction.RATING, mItem.getId()) != null) {
			mRatingId = UserContextCache.getInstance().getUserAction(UserAction.RATING, mItem.getId()).getActionId();
		}
		
		Rating rating = UserContextCache.getInstance().getRating(mItem.getId());
		if(rating != null){
			mRatingBar.setRating(rating.getRating());
			if(!StringUtils.isBlank(rating.getComment())){
				mCommentsEditText.setText(rating.getComment());
				// Places the cursor after the prefilled comment, so typing appends to it.
				mCommentsEditText.setSelection(rating.getComment().length());
			}
		} else {
			mRatingBar.setRating(DEFAULT_RATING);
		}

		mRatingBar.setOnRatingBarChangeListener(new MinumumRatingListener());
		return builder.create();
	}
	
	private void submitReview(){
		Reviewer reviewer = new Reviewer(getActivity()){
			@Override
			protected void onItemRating(ItemRating itemRating){
				if (mCallback != null) {
					mCallback.afterContextualButtonClicked();
				}
			}
		};
		
		String userName = StateManager.getUserName(getActivity());
		
		if (mCallback != null) {
			mCallback.showContextualButtonLoading();
		}
		// The bar's float value is rounded to a whole number, for example 3.5 becomes 4, because
		// Math.round rounds halves up.
		reviewer.postReview(mRatingId, mItem.getId(), userName, Math.round(mRatingBar.getRating()), mCommentsEditText.getText().toString(), mActivityId);
	}
}
