/*
 * Lays out speaker avatars in one row fitted to the view's measured width. The width is only known
 * after measuring, so bindData stores the list and builds icons at once only if a width was
 * already recorded. onMeasure records the width and rebuilds the icons whenever a list is bound.
 * fillView counts how many icon-plus-padding slots fit. When the speakers fill or exceed those
 * slots, it spreads them evenly and turns the last slot into a "+N" count for speakers that don't
 * fit; otherwise it packs all speakers left-aligned.
 */
package me.welretor.ui.agenda.details.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.List;

import me.welretor.R;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

public class SessionDetailsSpeakerView extends LinearLayout {

    private Context mContext;
    private final int rightPaddingInPixels;
    private final int iconSizeInPixels;
    private List<AgendaDTO.ItemLink> mSpeakers = null;
    /**
     * Stays 0 until the first measure pass, and 0 tells bindData to wait for onMeasure to build
     * the icons.
     */
    private int mLayoutWidth = 0;

    public SessionDetailsSpeakerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        rightPaddingInPixels = UIUtils.convertDPtoPX(8, mContext);
        iconSizeInPixels = getResources().getDimensionPixelSize(R.dimen.min_touchable_size);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mLayoutWidth = getMeasuredWidth();
        if (mSpeakers != null) {
            fillView();
        }
        // Measures again so the icons just added are included in the final measured size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void bindData(List<AgendaDTO.ItemLink> speakers) {
        mSpeakers = speakers;
        if (mLayoutWidth > 0) {
            fillView();
        }
    }

    private void fillView() {
        removeAllViews();
        final int minWidthInPixels = iconSizeInPixels + rightPaddingInPixels;
        int numButtonsPossible = mLayoutWidth / minWidthInPixels;
        // not even one icon fits yet
        if (numButtonsPossible <= 0) {
            return;
        }
        if (numButtonsPossible <= mSpeakers.size()) {
            final int minTotalWidth = numButtonsPossible * minWidthInPixels;
            // Worked example: width 500, icon 48 and padding 8 give slots of 56 and 8 possible;
            // the leftover 500 - 448 = 52 splits as 6 per slot, so each side margin is (8 + 6) / 2
            // = 7 and every slot takes 62 pixels.
            final int extraPaddingPerButton = (mLayoutWidth - minTotalWidth) / numButtonsPossible;
            final int actualMargin = (rightPaddingInPixels + extraPaddingPerButton) / 2;
            for (int currentPosition = 0; currentPosition < numButtonsPossible; currentPosition++) {
                // With 10 speakers and 8 slots, positions 0 to 6 get avatars and position 7 gets
                // "+3" (10 - 7), which accounts for all 10; when the counts are equal, no overflow
                // icon is shown.
                if (numButtonsPossible != mSpeakers.size() && currentPosition + 1 >= numButtonsPossible) {
                    int difference = mSpeakers.size() - currentPosition;
                    addOverflowIcon(difference, actualMargin);
                } else {
                    addPersonIcon(mSpeakers.get(currentPosition), actualMargin);
                }
            }
        } else {
            for (AgendaDTO.ItemLink speaker : mSpeakers) {
                addLeftAlignedPersonIcon(speaker);
            }
        }
    }

    private CircularPersonView getBlankIcon(int margin) {
        CircularPersonView icon = new CircularPersonView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSizeInPixels, iconSizeInPixels);
        params.setMargins(margin, 0, margin, 0);
        icon.setLayoutParams(params);
        return icon;
    }

    private void addPersonIcon(AgendaDTO.ItemLink speaker, int margin) {
        CircularPersonView icon = getBlankIcon(margin);
        icon.setData(speaker.imageUrl, speaker.name);
        this.addView(icon);
    }

    private void addLeftAlignedPersonIcon(AgendaDTO.ItemLink speaker) {
        CircularPersonView icon = new CircularPersonView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSizeInPixels, iconSizeInPixels);
        params.setMargins(0, 0, rightPaddingInPixels, 0);
        icon.setLayoutParams(params);
        icon.setData(speaker.imageUrl, speaker.name);
        this.addView(icon);
    }

    private void addOverflowIcon(int numberOfSpeakersLeft, int margin) {
        CircularPersonView icon = getBlankIcon(margin);
        String left = mContext.getString(R.string.plus_x, numberOfSpeakersLeft);
        icon.setDataSpecificString(left);
        icon.updateTextColor(mContext.getResources().getColor(R.color.white_text_color));
        icon.updateTextCircleBackgroundColor(UIUtils.getPrimaryColor(mContext));
        this.addView(icon);
    }

}
