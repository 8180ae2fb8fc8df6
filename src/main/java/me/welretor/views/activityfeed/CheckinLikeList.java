/*
 * Builds the line under a check-in that names who liked it. When the cache says the logged-in user
 * liked the item, that user's like is moved to the front of the list returned by getLikes and
 * shown with the "you" string. With fewer than LIKE_LIMIT likes, each name becomes its own span,
 * and the names are joined by commas in the link color. Otherwise a single count string links to a
 * screen that lists every liker.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.v2.LikeCheckIn;
import me.welretor.api.model.v2.User;
import me.welretor.cache.UserContextCache;
import me.welretor.ui.phone.UsersFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.SpannableUtils;

public class CheckinLikeList extends LinearLayout{
    /**
     * E.g. 9 likes list all 9 names, while 10 or more show "N people"-style count text instead.
     */
    private static final int LIKE_LIMIT = 10;
	private TextView mUserList;
    private Context mContext;
    /**
     * Read once at construction, and compared by user id on every bind.
     */
    protected User mLoggedInUser;
    protected int mLinkTextColor;
    
    public CheckinLikeList(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mLinkTextColor = UIUtils.getPrimaryColor(mContext);
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.checkin_like_list, this, true);
        mUserList = (TextView) findViewById(R.id.checkin_like_list_users);
        mLoggedInUser = StateManager.getUser(mContext);
    }
    
    /**
     * activityId is passed into each name span instead of being read from the item.
     */
    public void setInfo(ActivityFeedItem activity, String activityId){
    	List<LikeCheckIn> likeList = activity.getLikes();
    	CharSequence userListSpan = "";
    	
    	//if user is included, move user to front of list
    	if(UserContextCache.getInstance().isLiked(activity)) {
	    	int loggedInUserPosition = -1;
	    	int i = 0;
	    	//iterate through list to get logged in user's position
	    	for(LikeCheckIn like : likeList) {
	    		if(TextUtils.equals(like.getUser().getId(), mLoggedInUser.getId())) {
	    			loggedInUserPosition = i;
	    			break;
	    		}
	    		i++;
	    	}
	    	//if position found, then move this user to the front of the list
	    	if(loggedInUserPosition > 0) {
	    		likeList.add(0, likeList.remove(loggedInUserPosition));
	    	}
    	}
    	
    	//Create the user list string if fewer than the specified limit
    	if(likeList.size() < LIKE_LIMIT) {
    		for(int i=0; i<likeList.size(); i++){
        		LikeCheckIn like = likeList.get(i);
        		SpannableString usernameSpan;
        		//Check if user is current logged in user, and if so, replacing usernameSpan with "you"
        		if(TextUtils.equals(like.getUser().getId(), mLoggedInUser.getId())) {
        			usernameSpan = SpannableUtils.createSpannableUsernameString(mContext, mContext.getString(R.string.you), like.getUser().getId(), activityId, mLinkTextColor);
        		} else {
        			usernameSpan = SpannableUtils.createSpannableUsernameString(mContext, like.getUser().createFullUserNameString(), like.getUser().getId(), activityId, mLinkTextColor);
        		}
        		// A comma span goes before every name except the first, e.g. "you, Ann, Bob".
        		if(i > 0){
        			SpannableString commaSpan = new SpannableString(", ");
        			commaSpan.setSpan(new ForegroundColorSpan(mLinkTextColor), 0, commaSpan.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        			userListSpan = TextUtils.concat(userListSpan, commaSpan, usernameSpan);
        		} else {
        		    userListSpan = TextUtils.concat(userListSpan, usernameSpan);
        		}
        	}
   		} else {
   			//Create the 'X people like this' string if at or above the like limit
   			List<String> userIds = new ArrayList<String>();
   			for(LikeCheckIn like : likeList) {
   				userIds.add(like.getUser().getId());
   			}
   			userListSpan = createUserListSpan(userIds, mLinkTextColor);
   		}
    	
        mUserList.setText(userListSpan);
    	mUserList.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    /**
     * Makes the whole count text one clickable span that opens the list of users for the given
     * ids; the count is userIds.size().
     */
    private SpannableString createUserListSpan(final List<String> userIds, final int linkColor){
        SpannableString spannable = new SpannableString(getContext().getString(R.string.num_users_like, userIds.size()));
        spannable.setSpan( new ClickableSpan(){

            // Not calling super replaces ClickableSpan's default link styling, so the text uses
            // linkColor and the default typeface with no underline.
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(linkColor);
                ds.setTypeface(Typeface.DEFAULT);
            }

            @Override
            public void onClick(View widget) {
                Intent intent = UsersFragmentActivity.createUserListIntent(getContext(), userIds);
                getContext().startActivity(intent);
            }
        
        }, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
