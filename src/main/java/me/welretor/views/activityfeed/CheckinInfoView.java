/*
 * Renders one check-in from the activity feed as a card: author name and avatar, an optional place
 * subtitle, the note, the first image, a timestamp, like and comment buttons, and the lists of
 * likes and comments. Every setInfo overload ends in the ActivityFeedItem version. That version
 * stores the item in mActivityFeedItem, so the later like, comment and image click handlers act on
 * the item bound last. Whether the item is liked is read from UserContextCache both when the
 * button is drawn and when it is pressed. CheckinLiker's callback then redraws the button from the
 * state it reports.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.CheckinLiker;
import me.welretor.api.model.activityfeed.ActivityFeedGroup;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.v2.CheckinComment;
import me.welretor.api.model.v2.Image;
import me.welretor.api.model.v2.LikeCheckIn;
import me.welretor.api.model.v2.User;
import me.welretor.cache.UserContextCache;
import me.welretor.image.ImageLoader;
import me.welretor.image.ImageResizer;
import me.welretor.image.Utils;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.phone.ImageDetailsActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DateUtils;
import me.welretor.util.SpannableUtils;
import me.welretor.views.ButtonProgressBarView;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as its own ActivityInfoClickListener, so a click on the item opens the detailed comments
 * screen with the keyboard requested.
 */
public class CheckinInfoView extends ActivityInfoView implements ActivityInfoClickListener {

	protected boolean mIsCheckin = false;
    private User mUser;
    private ActivityFeedItem mActivityFeedItem;
    private TextView mActivityItemTitleTextView;
    private TextView mActivityItemSubtitleView;
    private TextView mUserNoteTextView;
    private View mUserNoteTextViewDivider;
    private CircularPersonView mUserImage;
    private ImageView mImage;
    private ButtonProgressBarView mLikeButton;
    private TextView mDateText;
    private CheckinLikeList mLikeList;
    private CheckinCommentList mCommentList;
    private View mCheckinNotesDivider;
    private View mLikeCommentButtonLayout;
    private View mLikeButtonContainer;
    private View mCommentButtonContainer;

    private Context mContext;
    /**
     * Both like icons are built once in the constructor and reused on every bind and every like
     * callback.
     */
    private Drawable mLikeButtonActive;
    private Drawable mLikeButtonInactive;
    protected int mLinkTextColor;
    
    public CheckinInfoView(Context context) {
        this(context, null);
    }
    
    /**
     * The views are looked up straight after super(), so this relies on the layout from
     * getLayoutResourceId already being part of this view by then.
     */
    public CheckinInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        mLinkTextColor = UIUtils.getPrimaryColor(mContext);
        mActivityItemTitleTextView = (TextView) findViewById(R.id.activity_info_user_name_Txt);
        mActivityItemSubtitleView = (TextView) findViewById(R.id.activity_info_subtitle);
        mUserNoteTextView = (TextView) findViewById(R.id.activity_info_userNote);
        mUserNoteTextViewDivider = findViewById(R.id.activity_info_usernote_divider);
        mUserImage = (CircularPersonView) findViewById(R.id.activity_info_userImg);
        mImage = (ImageView) findViewById(R.id.activity_info_image);
        mLikeButton = (ButtonProgressBarView) findViewById(R.id.like_button_progress);
        mDateText = (TextView) findViewById(R.id.activity_info_timestamp);
        mLikeList = (CheckinLikeList) findViewById(R.id.checkin_like_list);
        mCommentList = (CheckinCommentList) findViewById(R.id.checkin_comment_list);
        mCheckinNotesDivider = (View) findViewById(R.id.checkin_notes_divider);
        mLikeCommentButtonLayout = findViewById(R.id.action_linear_layout_activity_list_item);
        mLikeButtonContainer = findViewById(R.id.like_button_container);
        mCommentButtonContainer = findViewById(R.id.comment_button_container);
        // The liked icon is tinted with the color UIUtils.getCustomColor returns for the stored
        // primary color, with the action bar background resource passed as well.
        int primaryColor = UIUtils.getCustomColor(StateManager.getPrimaryColor(mContext), R.color.action_bar_background, mContext); 
        mLikeButtonInactive = mContext.getResources().getDrawable(R.drawable.like);
        // mutate gives this drawable its own state, so changes to it do not reach other drawables
        // loaded from the same resource.
        mLikeButtonInactive.mutate();
        mLikeButtonActive = UIUtils.colorImageDrawablesAndMutate(R.drawable.liked, mContext, primaryColor);
        mLikeButtonActive.mutate();
    }

	@Override
	protected int getLayoutResourceId() {
		return R.layout.checkin_info;
	}
	
	@Override
    public void setInfo(ActivityFeedGroup activityGroup, ImageResizer imageResizer){
		setInfo(activityGroup,imageResizer,false);
		
	}
	
    @Override
    public void setInfo(ActivityFeedGroup activityGroup, ImageResizer imageResizer,boolean expanded){
        // Only the first activity of the group is shown, so the group must hold at least one
        // activity or get(0) throws.
        ActivityFeedItem activity  = activityGroup.getActivities().get(0);
    	setInfo(activity, imageResizer,expanded);
    }

	public void setInfo(ActivityFeedItem  activityFeedItem,String activityId, String activityGroupId, ImageResizer imageResizer,boolean expanded){
		mIsCheckin=true;
		// The group id is stored on the item so openDetailedCheckinView can pass it to the
		// comments screen.
		activityFeedItem.setActivityGroupId(activityGroupId);
		setInfo(activityFeedItem,imageResizer,expanded);
	}

    /**
     * Binds all parts of the card from one item; the item must be stored first because the button
     * set-up below reads mActivityFeedItem.
     */
    public void setInfo(ActivityFeedItem activity, ImageResizer imageResizer,boolean expanded){
	   mActivityFeedItem=activity;
        mUser = activity.getSource();
        setactivityItemTitle(activity, mActivityItemTitleTextView, mActivityItemSubtitleView);
        String note = activity.getNotes();
        // Expanded mode drops the card background and padding and hides the like/comment button
        // row.
        if(expanded){
        	View container = findViewById(R.id.activity_info_container);
        	container.setBackgroundColor(getResources().getColor(android.R.color.white));
        	container.setPadding(0, 0, 0, 0);
        	mLikeCommentButtonLayout.setVisibility(View.GONE);
        }
        
        //Show the note inline only for check-ins without images
        if((activity.getImages() == null || activity.getImages().size() == 0) && note != null){
        	mCheckinNotesDivider.setVisibility(View.VISIBLE);
            mUserNoteTextView.setVisibility(View.VISIBLE);

            // The divider under the note only appears when likes or comments follow it.
            if((activity.getComments() != null && activity.getComments().size() > 0) || (activity.getLikes() != null && activity.getLikes().size() > 0)) {
            	mUserNoteTextViewDivider.setVisibility(View.VISIBLE);
            } else {
            	mUserNoteTextViewDivider.setVisibility(View.GONE);
            }
            // The note is parsed as HTML, and LinkMovementMethod makes any links in it tappable in
            // the link color.
            SpannableString str = new SpannableString(Html.fromHtml(note));
            mUserNoteTextView.setText(str);
            mUserNoteTextView.setMovementMethod(LinkMovementMethod.getInstance());
            mUserNoteTextView.setLinkTextColor(mLinkTextColor);
        } else {
        	mCheckinNotesDivider.setVisibility(View.GONE);
            mUserNoteTextView.setVisibility(View.GONE);
            mUserNoteTextViewDivider.setVisibility(View.GONE);
        }
        
        List<Image> listImage = activity.getImages();
        if(listImage != null && listImage.size() > 0){
	        mImage.setVisibility(View.VISIBLE);
	        Image image = listImage.get(0);
	        // The full-scale URL is written back into the Image, so the list handed to
	        // ImageClickListner carries it too.
	        String imageUrl = Utils.formatFullScaleImageSizeUrl(image.getUrl(),mContext);
            image.setUrl(imageUrl);
	        mImage.setOnClickListener(new ImageClickListner(listImage, 0, expanded));
	        // Loads into a square bound of screen width on each side, scaled with CENTER_INSIDE.
	        ImageLoader.loadImage(mContext,mImage, imageResizer, imageUrl, (int) Utils.getScreenWidthInPixels(mContext), (int) Utils.getScreenWidthInPixels(mContext),ImageLoader.PicassioScaleOptions.CENTER_INSIDE, null);
        } else {
        	mImage.setVisibility(View.GONE);
        }

        // Both buttons are set up again on every bind, so their icon and listeners follow the item
        // just bound.
        initLikeButton();
        initCommentButton();
        
        mDateText.setText(DateUtils.getDisplayTimeForActivityFeed(activity.getCreated()));
        
        List<LikeCheckIn> likes = activity.getLikes();
        if(likes != null && likes.size() > 0){
            mLikeList.setVisibility(View.VISIBLE);
            mLikeList.setInfo(activity, activity.getActivityId());
        } else {
            mLikeList.setVisibility(View.GONE);
        }

        // A fresh list, so prepending the note below never changes the item's own comment list.
        List<CheckinComment> comments = new ArrayList<CheckinComment>();
        //Add Notes comment
        if(activity.getComments() != null){
        	comments.addAll(activity.getComments());
        }
        
        // With images the note is shown as the first comment instead of inline; e.g. one image and
        // note "Great view" gives [note by author, comment1, …].
        if(activity.getImages() != null && activity.getImages().size() > 0 && StringUtils.isNotBlank(activity.getNotes())) {
	        CheckinComment notes = new CheckinComment();
	        notes.setUser(activity.getSource());
	        notes.setComments(activity.getNotes());
	    	comments.add(0,notes);
        }
        
        if(comments != null && comments.size() > 0){
            mCommentList.setVisibility(View.VISIBLE); 
            mCommentList.setInfo(comments, activity, imageResizer,expanded);
        } else {
            mCommentList.setVisibility(View.GONE);
        }
    
        mUserImage.setData(mUser);
    }

	private void initLikeButton() {
        Drawable likeButtonDrawable;
        // The starting icon comes from the cached like state for the current item.
        if (UserContextCache.getInstance().isLiked(mActivityFeedItem)) {
        	likeButtonDrawable = mLikeButtonActive;
        } else {
        	likeButtonDrawable = mLikeButtonInactive;
        }
        
        //Setup like button click listener
        mLikeButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isClickable check gates the tap; showProgress replaces the icon until the
                // CheckinLiker callback calls showButton.
                if(mLikeButton.isClickable()) {  
                    mLikeButton.showProgress();
                	performLike(mLikeButton);
                }
            }
        });
        
        mLikeButton.createImageViewButton(likeButtonDrawable, null);
        mLikeButton.showButton();
	}
	
	private void initCommentButton() {
		mCommentButtonContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDetailedCheckinView(true);
			}
		});
	}
	
    /**
     * Targets the same avatar view as mUserImage.
     */
    public void setImage(Drawable drawable){
        ImageView imageView = (ImageView) findViewById(R.id.activity_info_userImg);
        imageView.setImageDrawable(drawable);
    }

    public ImageView getImageView(){
        ImageView imageView = (ImageView) findViewById(R.id.activity_info_userImg);
        return imageView;
    }
    
    private void setactivityItemTitle(final ActivityFeedItem activity, TextView usernameTextView, TextView subtitleTextView) {
	    // The author name is drawn in black and built with the author's id and the item id.
	    SpannableString usernameSpan = SpannableUtils.createSpannableUsernameString(mContext, activity.getSource().createFullUserNameString(), activity.getSource().getId(), activity.getId(), Color.BLACK);
	    usernameTextView.setText(usernameSpan);
        usernameTextView.setMovementMethod(LinkMovementMethod.getInstance());
	    
        // A subtitle using the "at" string is built only when the item has a target; otherwise the
        // subtitle view is hidden.
        if(activity.getTarget() != null){
    	    SpannableString targetSpan = SpannableUtils.createActivityFeedSpan(mContext, activity, R.string.activity_feed_at_item, activity.getTarget());
    	    subtitleTextView.setText(targetSpan);
    	    subtitleTextView.setVisibility(View.VISIBLE);
    	    subtitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }else{
        	subtitleTextView.setVisibility(View.GONE);
        }

        mUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar opens the author's profile, passing along the activity id.
                Intent profileIntent = ProfileDisplayFragmentActivity.createProfileActivityIntent(activity.getSource().getId(), mContext,activity.getActivityId());
                mContext.startActivity(profileIntent);
            }
        });
	}

    @Override
    public void onActivityItemClicked(ActivityFeedGroup activityGroup){
    	openDetailedCheckinView(true);
    }  
    
    /**
     * showKeyboard is true from the comment button and item clicks, and false from an image tap in
     * the feed.
     */
    private void openDetailedCheckinView(boolean showKeyboard){
    	Intent intent;
        intent = CheckinCommentsFragmentActivity.createIntent(mContext, mActivityFeedItem, mActivityFeedItem.getActivityId(),mActivityFeedItem.getActivityGroupId(),showKeyboard);
        mContext.startActivity(intent);
    }
    
    /**
     * Toggles the like: an item not liked in the cache is liked, a liked one has its like removed.
     */
    public void performLike(final ButtonProgressBarView likeButtonView){
		CheckinLiker liker = new CheckinLiker(mContext, new CheckinLiker.LikeCheckinCallback(){
			@Override
			public void callback(me.welretor.api.model.activityfeed.ActivityFeedItem activityFeedItem, boolean currentUserLikesThis){
	        	Drawable likeButtonDrawable;
                // The new icon follows the flag from the callback, not the cache.
                if(currentUserLikesThis) { //checks to see if user 'liked' this item
                	likeButtonDrawable = mLikeButtonActive;
                } else {
                	likeButtonDrawable = mLikeButtonInactive;
                }
                
                likeButtonView.createImageViewButton(likeButtonDrawable, null);
                likeButtonView.showButton();
			}
		});
		
        if(!UserContextCache.getInstance().isLiked(mActivityFeedItem)) {
            liker.likeCheckin(mActivityFeedItem);
        } else {
        	liker.deleteCheckin(mActivityFeedItem);
		}
    }
    
    /**
     * Keeps its own copy of the image list taken when it is created, so the later tap works on
     * that list.
     */
    class ImageClickListner implements OnClickListener{
    	
    	int mIndex;
    	ArrayList<Image> mImages;
		boolean mExpanded;
    	
    	public ImageClickListner(List<Image> images,int index,boolean expanded){
    		mIndex=index;
    		mImages=new ArrayList<Image>(images);
    		mExpanded=expanded;
    	}
    	
		@Override
		public void onClick(View v) {
			// In expanded mode a tap opens the image gallery at mIndex (0 from setInfo); in the
			// feed it opens the detailed check-in instead.
			if(mExpanded){
				Intent intent= ImageDetailsActivity.createImageIntent(getContext(), mIndex, mImages);
				getContext().startActivity(intent);
			} else {
				openDetailedCheckinView(false);
			}
			
		}
	}
    
}
