/*
 * Lets the user rate an item from one to five and leave a comment. The item arrives as a
 * serialized argument under ITEM. onCreateView shows its image, defaults the rating bar to 5 and
 * calls initialize, which fetches the user's existing rating and the item through ApiCaller;
 * updateView then prefills the form. The checkmark menu posts the review through Reviewer, passes
 * the returned rating to UpdateRatingTask and closes the activity. ratingId holds the id of the
 * user's earlier rating, or null, for the Reviewer calls.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.ApiCaller;
import me.welretor.action.Reviewer;
import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.Item;
import me.welretor.api.model.v2.ItemRating;
import me.welretor.api.services.ResponseException;
import me.welretor.image.ImageLoader;
import me.welretor.image.Utils;
import me.welretor.provider.UpdateRatingTask;

import org.apache.commons.lang.StringUtils;

public class AddReviewFragment extends BaseFragment {

    /**
     * The same key is used for the fragment's arguments bundle and for the intent extra built in
     * createIntent.
     */
    public static final String ITEM = "ITEM";

    private TextView txtName, txtLocation;

    private ImageView imgBusiness;
    private RatingBar ratingBar;

    private Item mItem;
    private EditText mCommentField;
    private Activity mActivity;
    private String userName;
    /**
     * Null until updateView finds a rating by the current user; it is passed as the first argument
     * to both Reviewer calls.
     */
    private String ratingId;

    private static final int TAKE_PICTURE = 1;
    /**
     * Set by launchPhoto to the file the camera app is asked to write the picture into.
     */
    private Uri outputFileUri;

    public static AddReviewFragment createFragment(Item mItem) {
    	Bundle bundle = new Bundle();
    	bundle.putSerializable(ITEM,mItem);
    	AddReviewFragment frag = new AddReviewFragment();
    	frag.setArguments(bundle);
    	return frag;
    }
    
    public static Intent createIntent(Context context, Item mItem) {
        Intent intent = new Intent(context, AddReviewActivity.class);
        intent.putExtra(ITEM, mItem);
        return intent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        setFlockActionBarTitle(R.string.add_review);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_review, container, false);
        mActivity = getActivity();

        // The arguments must hold an Item under ITEM, as createFragment provides; if they don't,
        // mItem is null and the image URL check below throws.
        mItem = (Item)getArguments().getSerializable(ITEM);
        userName = StateManager.getUserName(mActivity);

        imgBusiness = (ImageView) rootView.findViewById(R.id.add_review_placeImage);
        mCommentField = (EditText) rootView.findViewById(R.id.add_review_comments_editText);

        txtName = (TextView) rootView.findViewById(R.id.add_review_nameText);

        if (!StringUtils.isBlank(mItem.getImageUrl())) {
            ImageLoader.loadImage(getActivity(), imgBusiness,
                    WelreTorApplication.getFullImageFetcher(getActivity()),
                    mItem.getImageUrl(), ImageLoader.PicassioScaleOptions.FIT,
                    Utils.getErrorIcon(getActivity(), getArguments()));
        } else {
            imgBusiness.setVisibility(View.GONE);
        }

        ratingBar = (RatingBar) rootView.findViewById(R.id.add_review_ratingBar);
        // Starts at 5 so a user with no earlier rating sees full stars; updateView replaces this
        // with the loaded rating.
        ratingBar.setRating(5f);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
        	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Keeps the user from choosing zero stars: a drag to 0.0 is reset to 1.0. The
				// reset call reaches this listener again with fromUser false, so it does not loop,
				// and values set in code are left alone.
				if (fromUser) {
					ratingBar.setRating( rating == 0.0f ? 1.0f : rating);
				}
			}
        });
        
        initialize(mItem.getId());

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        inflater.inflate(R.menu.add_review_menu, menu);
    }

    /**
     * Handle user action in menu, like clicking the checkmark
     */
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.menu_check) {
            performAddReview();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    protected void initialize(final String itemId) {
        ApiCaller<Item> caller = new ApiCaller<Item>(
                mActivity,
                getActivity().getString(R.string.get_business),
                getResources().getString(R.string.loading), "") {
        	
        	private ItemRating itemRating;

            @Override
            protected Item callApi(Object... params) throws ResponseException {
            	// If the rating lookup fails, the screen still opens: itemRating stays null and
            	// the form keeps its defaults. Error codes 701 to 712 are logged at info level;
            	// any other code is logged as a warning with a stack trace.
            	try {
                    itemRating = getCurrentUserRating(itemId);
            	} catch (ResponseException e) {
            		if (e.getErrorCode() >= 701 && e.getErrorCode() <= 712) {
            			Log.i(AddReviewFragment.class.getSimpleName(), e.getMessage());
            		} else {
            			Log.w(AddReviewFragment.class.getSimpleName(), e.getMessage());
                		e.printStackTrace();
            		}
            	}
                // A failure here is not caught, so it reaches onError and the activity closes.
                return ServerApi.getItemById(itemId);
            }

            @Override
            protected void onCallback(Item result, Object... params) {
                // itemRating is a field of this anonymous caller, so it carries the result of
                // callApi over to this callback.
                updateView(itemRating, result);
            }

            @Override
            protected void onError(ResponseException exception) {
                super.onError(exception);
                mActivity.finish();
            }
        };

        caller.doCall(new Object[]{itemId});
    }
    
    /**
     * Scans the item's ratings in order and returns the first one whose source id equals the
     * stored user id. Returns null when the list is empty or nothing matches.
     */
    private ItemRating getCurrentUserRating(String itemId) throws ResponseException {
    	ItemRating currentRating = null;
    	List<ItemRating> ratings = ServerApi.getItemRatings(itemId);
		String userId = StateManager.getUserId(mActivity);
		for (ItemRating rating : ratings) {
			if (rating.getSource().getId().equals(userId)) {
				currentRating = rating;
				break;
			}
		}
		return currentRating;
    }

    protected void updateView(ItemRating itemRating, Item item) {
    	// Cleared when no rating is passed in, so a later post does not reuse an old id.
    	ratingId = itemRating != null ? itemRating.getId() : null;
    	if (itemRating != null) {
	    	ratingBar.setRating(itemRating.getRating());
	    	if (!StringUtils.isBlank(itemRating.getComments())) {
		        mCommentField.setText(itemRating.getComments());
		        // Puts the cursor after the prefilled comment, so typing continues the text.
		        mCommentField.setSelection(itemRating.getComments().length());
	    	}
    	}

        txtName.setText(item.getName());
    }

    protected void performAddReviewComment() {
    	new Reviewer(mActivity) {

			@Override
			protected void onItemRating(ItemRating itemRating) {
				// Shows the rating that Reviewer returned, then stores it for this item through
				// UpdateRatingTask.
				updateView(itemRating, mItem);
	        	new UpdateRatingTask(mActivity, mItem.getId()).execute(new ItemRating[] {itemRating});
			}
    	}.show(ratingId, mItem.getId(), userName, Math.round(ratingBar.getRating()), null);
    }

    protected void performAddReview() {
    	// Both are set in onCreateView; until then a toast tells the user the item is not loaded
    	// yet.
    	if (mActivity != null && mItem != null) {
    		new Reviewer(mActivity) {
        		@Override
        		protected void onItemRating(ItemRating itemRating) {
        			// A null result leaves the screen open so the user can try again; the activity
        			// closes only after a rating comes back.
        			if (itemRating != null) {
	        			new UpdateRatingTask(mActivity, mItem.getId()).execute(new ItemRating[] {itemRating});
	        			if (mActivity != null) {
	        				mActivity.finish();
	        			}
        			}
        		}
        	}.postReview(
        			ratingId, 
        			mItem.getId(), 
        			userName, 
        			Math.round(ratingBar.getRating()), 
        			((mCommentField.getText() != null) ? mCommentField.getText().toString() : ""),
    				null
    			);    				
    	}
    	else Toast.makeText(getActivity(), getString(R.string.item_not_loaded), Toast.LENGTH_SHORT).show();
    }

    protected void launchPhoto() {
  		// The item id and the current time make the name unique, e.g.
  		// review_42_photo_1700000000000.jpg for item 42.
  		File file = new File(Environment.getExternalStorageDirectory(), "review_" + mItem.getId() + "_photo_" + System.currentTimeMillis() + ".jpg");
  		outputFileUri = Uri.fromFile(file);
  		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
  		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

  		Log.w(getClass().getName(), "Start take picture uri=" + outputFileUri.getPath());
  		// TAKE_PICTURE (1) is the request code that marks the camera's result when it comes back.
  		startActivityForResult(intent, TAKE_PICTURE);
  	}
}
