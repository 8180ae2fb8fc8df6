/*
 * Builds a navigation header that shows the stored user's picture and name next to a notification
 * counter, and opens that user's profile screen when the profile area is tapped. The constructor
 * inflates the layout into this view, finds the child views, colors the counter background and
 * fills in the picture and name once from StateManager, so they are not refreshed afterwards.
 * Callers then attach a listener to the counter and push the count through the two public setters.
 */
package me.welretor.views.microappnavigation;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.model.v2.User;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang.StringUtils;

public class ProfileHeaderView extends FrameLayout {
	
	private View mProfileContainer;
	private TextView mNotificationCount;
	private CircularPersonView mProfilePictureImageView;
	private TextView mProfileTextView;
	
	/**
	 * Kept so the click listener and showProfileActivity can start an activity with the same
	 * context the view was created with.
	 */
	private Context mContext;
	
	public ProfileHeaderView(Context context) {
		this(context,null);
	}

	public ProfileHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Passing this with attachToRoot true adds the layout's children directly to this view, so
		// the findViewById calls below resolve against them.
		inflater.inflate(R.layout.profile_header_layout, this, true);
		
		setBackgroundResource(R.drawable.global_nav_profile_background_selector);
		mProfileContainer = findViewById(R.id.global_nav_profile_container);
		mProfilePictureImageView = (CircularPersonView) findViewById(R.id.global_nav_profile_picture);
		mProfileTextView = (TextView) findViewById(R.id.global_nav_profile_name);
		mNotificationCount = (TextView) findViewById(R.id.global_nav_notification_count);

		mNotificationCount.setBackgroundDrawable(UIUtils.colorImageDrawablesAndMutate(R.drawable.button_colored_state, context,
				UIUtils.getPrimaryColor(context)));
		
		mProfileContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
                showProfileActivity(mContext);				
			}
		});
		
		User user = StateManager.getUser(mContext);
		mProfilePictureImageView.setData(user);

        // The name is built from whichever parts are non-blank: first "X" and last "Y" give "X Y",
        // first only gives "X", last only gives " Y" with a leading space, and neither gives an
        // empty label.
        String profileName = "";
        if (StringUtils.isNotBlank(user.getFirstName())) {
            profileName += user.getFirstName();
        }
        if (StringUtils.isNotBlank(user.getLastName())) {
            profileName += " " + user.getLastName();
        }
		mProfileTextView.setText(profileName);
		
	}

    /**
     * The intent targets the stored user id rather than anything shown in the header.
     */
    private void showProfileActivity(Context context) {
        Intent intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(
        		StateManager.getUserId(context), context);
        mContext.startActivity(intent);
    }
    
	public void setNotificationOnClickListener(OnClickListener onClickListener){
		mNotificationCount.setOnClickListener(onClickListener);
	}
	
	/**
	 * The count is shown as plain decimal text, so 0 shows "0"; nothing here hides the badge.
	 */
	public void setNotificationAmount(int numberOfNotifications){
		mNotificationCount.setText(""+numberOfNotifications);
	}
}
