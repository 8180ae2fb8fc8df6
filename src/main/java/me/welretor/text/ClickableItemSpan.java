/*
 * Link span that draws in the app's primary color and, when tapped, opens the item details screen
 * for its item id and activity id.
 */
package me.welretor.text;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.util.UIUtils;

public class ClickableItemSpan extends ClickableSpan {

    private Context mContext;
    private String mItemId;
    private int mLinkTextColor;
    private String mActivityId;

    public ClickableItemSpan(Context c, String itemId, String activityItemId) {
        mContext = c;
        mItemId = itemId;
        this.mActivityId = activityItemId;
        // The color is read once here, so a later theme change does not reach an existing span.
        this.mLinkTextColor = UIUtils.getPrimaryColor(mContext);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mLinkTextColor);
        // ClickableSpan's own drawing is not called, so the link gets no underline.
        ds.setTypeface(Typeface.DEFAULT);
    }

    @Override
    public void onClick(View widget) {
        Intent eventIntent = ItemDetailsFragmentActivity.createItemDetailsIntent(mItemId, mContext, mActivityId);
        mContext.startActivity(eventIntent);
    }
}
