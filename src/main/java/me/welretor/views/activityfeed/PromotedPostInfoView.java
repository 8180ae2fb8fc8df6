package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.analytics.DDTracker;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.api.model.activityfeed.ActivityFeedGroup;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.activityfeed.CallToAction;
import me.welretor.api.model.v2.Image;
import me.welretor.image.ImageLoader;
import me.welretor.image.ImageResizer;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang.StringUtils;

/**
 * The class is responsible of showing the view for the Promoted Post feed
 *
 */
public class PromotedPostInfoView extends ActivityInfoView {

    public PromotedPostInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        // This layout must contain promoted_text, promoted_image and promoted_call_to_action,
        // which setInfo looks up by id.
        return R.layout.promoted_post_activity_info;
    }

    @Override
    public void setInfo(ActivityFeedGroup activityGroup, ImageResizer imageResizer) {
        // Only the first activity of the group is shown, so an empty activity list throws here.
        final ActivityFeedItem activity = activityGroup.getActivities().get(0);
        TextView promotedText = (TextView)findViewById(R.id.promoted_text);
        promotedText.setText(activity.getNotes());
        List<Image> images = activity.getImages();
        // Checking for images and making the default image invisible if no images
        if(images != null && !images.isEmpty() && images.get(0) != null) {
            makePromotedImageVisible(true);
            ImageView imageView = (ImageView)findViewById(R.id.promoted_image);
            int width = getWidth();
            // If width is 0, it is before the layout pass happens, just set the width to the
            // width we want to be in the UI
            if(width == 0) {
                width = mContext.getResources().getDimensionPixelSize(R.dimen.promoted_post_image_width);
            }
            // Loading the image
            ImageLoader.loadImage(mContext, imageView, imageResizer, images.get(0).getUrl(), mContext.getResources().getDimensionPixelSize(R.dimen.promoted_post_image_height), width, ImageLoader.PicassioScaleOptions.CENTER_INSIDE, null);
        }
        else {
            // Making the image to invisible, so that the default one is hidden
            makePromotedImageVisible(false);
        }
        // Declared final because the click listener below captures it.
        final List<CallToAction> callToActions = activity.getCallToAction();
        // Checking if the call to action object exists
        if(callToActions != null && !callToActions.isEmpty() && callToActions.get(0) != null && !StringUtils.isEmpty(callToActions.get(0).getTitle())) {
            ColoredButton callToActionButton = (ColoredButton)findViewById(R.id.promoted_call_to_action);
            makePromotedCallToActionVisible(true);
            callToActionButton.setData(callToActions.get(0).getTitle(), UIUtils.getPrimaryColor(mContext), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Getting the route
                    String route = callToActions.get(0).getRoute();
                    // Generating the Intent based on the route, which should be called to fire the right activity
                    Intent intent = RouteHelper.getIntentFromRoute(route, mContext, activity.getActivityId());
                    // Adding the title
                    intent.putExtra("TITLE", callToActions.get(0).getTitle());
                    mContext.startActivity(intent);
                    // Tracking the promoted post activity click event
                    DDTracker.getInstance().trackAction("promotedpost", activity.getActivityId());
                }
            });
        }
        else {
            makePromotedCallToActionVisible(false);
        }
    }

    /**
     * Method which is used to make the call to action object to visible or invisible
     * @param makeVisible boolean to specify if it to be made visible or not
     */
    private void makePromotedCallToActionVisible (boolean makeVisible) {
        // GONE rather than INVISIBLE, so a post without a call to action takes up no space for the
        // button.
        final int val;
        if (makeVisible) {
            val = View.VISIBLE;
        } else {
            val = View.GONE;
        }
        findViewById(R.id.promoted_call_to_action).setVisibility(val);
    }

    /**
     * Method which is used to make the image view visible or invisible
     * @param makeVisible boolean to specify if it to be made visible or not
     */
    private void makePromotedImageVisible(boolean makeVisible) {
        // GONE rather than INVISIBLE, so a post without an image collapses around the text instead
        // of leaving an empty gap.
        final int val;
        if (makeVisible) {
            val = View.VISIBLE;
        } else {
            val = View.GONE;
        }
        findViewById(R.id.promoted_image).setVisibility(val);
    }
}
