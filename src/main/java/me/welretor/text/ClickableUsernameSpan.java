/*
 * Link span in the app's primary color, without underline, that opens the profile screen for its
 * user id on tap, passing the activity id along.
 */
package me.welretor.text;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;

public class ClickableUsernameSpan extends ClickableSpan {

    private Context mContext;
    private String mUserId;
    private int mLinkTextColor;
    private String mActivityId;

    public ClickableUsernameSpan(Context c, String userId, String activityId) {
        mContext = c;
        mUserId = userId;
        mActivityId = activityId;
        mLinkTextColor = UIUtils.getPrimaryColor(mContext);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mLinkTextColor);
        ds.setTypeface(Typeface.DEFAULT);
    }

    @Override
    public void onClick(View widget) {
        Intent profileIntent = ProfileDisplayFragmentActivity.createProfileActivityIntent(mUserId, mContext, mActivityId);
        // Starts from the context given at construction, which the span keeps for its whole
        // lifetime.
        mContext.startActivity(profileIntent);
    }
}
