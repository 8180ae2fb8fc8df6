package me.welretor.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import me.welretor.R;

/**
 * A titled block of clickable rows (e.g. the "Actions" of an item's details):
 * the title header (layout sub_title_feed), then one row per
 * {@link SubtitleTextConfig}, in order. Each row is a TextView with id
 * R.id.textView showing the text with its icon, and is the view that gets the
 * click listener.
 */
public class SubtitleWithTextViews extends LinearLayout {
	private static final int ROW_PADDING_DP = 12;
	private static final int ICON_PADDING_DP = 12;

	private final TextView mTitle;
	/**
	 * Number of children from the inflated header; rows always start at this index.
	 */
	private final int mHeaderChildCount;

	public SubtitleWithTextViews(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.sub_title_feed, this, true);
		mTitle = (TextView) findViewById(R.id.list_section_separator_text);
		mHeaderChildCount = getChildCount();
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/**
	 * Replaces the rows with one row per entry, each calling its listener when clicked.
	 */
	public void configureTextViews(LinkedHashMap<SubtitleTextConfig, View.OnClickListener> textConfigs) {
		// Removes only the rows, so the header and title stay in place.
		removeViews(mHeaderChildCount, getChildCount() - mHeaderChildCount);
		// A LinkedHashMap keeps insertion order, which gives the order of the rows.
		for (Map.Entry<SubtitleTextConfig, View.OnClickListener> entry : textConfigs.entrySet()) {
			addView(createRow(entry.getKey(), entry.getValue()),
					new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	private TextView createRow(SubtitleTextConfig config, View.OnClickListener listener) {
		final float density = getResources().getDisplayMetrics().density;
		// Rounds dp to the nearest pixel: 12 dp at density 2.625 is 31.5, plus 0.5 gives 32.
		final int padding = (int) (ROW_PADDING_DP * density + 0.5f);

		final TextView row = new TextView(getContext());
		// Every row gets the same id, so findViewById finds only the first row.
		row.setId(R.id.textView);
		row.setText(config.getText());
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setTextColor(getResources().getColor(R.color.dark_text_color));
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		row.setPadding(padding, padding, padding, padding);
		row.setCompoundDrawablesWithIntrinsicBounds(config.getDrawable(), null, null, null);
		row.setCompoundDrawablePadding((int) (ICON_PADDING_DP * density + 0.5f));

		final TypedValue background = new TypedValue();
		// If the theme has no such attribute the row gets no pressed feedback, but still takes
		// clicks.
		if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
			row.setBackgroundResource(background.resourceId);
		}
		row.setClickable(true);
		row.setOnClickListener(listener);
		return row;
	}
}
