/*
 * Tab header view whose child views are looked up once XML inflation finishes, after which one
 * layer of its layered background is filled with the app's primary color. Callers then set the
 * label text, toggle the label's selected state, attach click listeners, optionally reveal an
 * image button, and darken the tab with a black overlay whose alpha they supply. Every public
 * method except the shim setter uses fields assigned in onFinishInflate, so the view must be
 * inflated from a layout that contains those ids.
 */
package me.welretor.ui.agenda.details.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.StateManager;

public class CustomTabView extends RelativeLayout {

    private TextView mTabLabel;
    private ImageButton mTabImageButton;
    private View mShimLayer;
    private View mTouchInterceptorLayer;

    public CustomTabView(Context context) {
        this(context, null);
    }

    public CustomTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTabLabel = (TextView) this.findViewById(R.id.label);
        mTabImageButton = (ImageButton) this.findViewById(R.id.label_image_button);
        mShimLayer = this.findViewById(R.id.shim_layer);
        mTouchInterceptorLayer = this.findViewById(R.id.touch_intercept_overlay);
        // The view's background must be a LayerDrawable for this cast to succeed.
        LayerDrawable layeredBackground = (LayerDrawable) this.getBackground();
        layeredBackground.setDrawableByLayerId(R.id.background_color_tab, new ColorDrawable(Color.parseColor(StateManager.getPrimaryColor(getContext()))));
    }

    public void setShimLayerAlphaValue(float alphaValue) {
        // the shim layer is optional
        if (mShimLayer != null) {
            mShimLayer.setBackgroundColor(getShimColorFromAlpha(alphaValue));
        }
    }

    public void initialize(String label) {
        mTabLabel.setText(label);
    }

    public void showSelectedState() {
        mTabLabel.setSelected(true);
    }

    public void showDeselectedState() {
        mTabLabel.setSelected(false);
    }

    /**
     * The same listener goes on both the overlay and the label, so a tap on either one fires it.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        mTouchInterceptorLayer.setOnClickListener(clickListener);
        mTabLabel.setOnClickListener(clickListener);
    }

    public void setLabelButtonClickListener(View.OnClickListener clickListener) {
        mTabImageButton.setOnClickListener(clickListener);
    }

    public void enableLabelButton(Drawable drawable) {
        mTabImageButton.setVisibility(VISIBLE);
        findViewById(R.id.label_image_button_label).setVisibility(VISIBLE);
        mTabImageButton.setImageDrawable(drawable);
    }

    /**
     * Only the top alpha byte is set and the color bits stay black: 0.5 gives 127 << 24, which is
     * 0x7F000000, a half-transparent black.
     */
    private int getShimColorFromAlpha(float alpha) {
        return (((int) (alpha * 255)) << 24);
    }
}
