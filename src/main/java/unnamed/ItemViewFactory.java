/*
 * Builds list row views in code, with sizes computed once from the display metrics in the
 * constructor. Rows share one layout, a horizontal LinearLayout with a 48dp minimum height and
 * 12dp side padding. Text is 20sp when big text is forced and 16sp otherwise. Search rows get the
 * shared click listener, stub rows are empty views of fixed size, and logo rows centre their
 * content.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the rows of the support search list: search results, stubs, plain rows and the logo row.
 */
public class ItemViewFactory {

	/**
	 * Converted to pixels in the constructor, so at density 2.0 the value 48 gives an itemHeight
	 * of 96 px.
	 */
	private static final int ROW_HEIGHT_DP = 48;
	private static final int PADDING_DP = 12;

	public int itemWidth;
	public int itemHeight;

	private final Context context;
	private final boolean forceBigText;
	private final View.OnClickListener listener;
	private final int padding;

	public ItemViewFactory(Context _context, Boolean force_big_text, View.OnClickListener _listener) {
		context = _context;
		// A null Boolean counts as false.
		forceBigText = force_big_text != null && force_big_text.booleanValue();
		listener = _listener;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Full screen width in pixels; in this class only stub rows use it.
		itemWidth = metrics.widthPixels;
		itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ROW_HEIGHT_DP, metrics);
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP, metrics);
	}

	/** A search result row; its title is the TextView {@code R.id.article_name_search}. */
	public View createSearchItemView() {
		LinearLayout row = createRow();
		TextView title = createText();
		title.setId(R.id.article_name_search);
		row.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Every search row shares this one listener, so the handler must tell rows apart from the
		// view it receives.
		if (listener != null) {
			row.setOnClickListener(listener);
		}
		return row;
	}

	/** An empty row of the list's row height. */
	public View createStubItemView() {
		View stub = new View(context);
		// Fixed pixel size, unlike other rows, which wrap their content above a minimum height.
		stub.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
		return stub;
	}

	/** A plain row. */
	public View createDefaultItemView() {
		LinearLayout row = createRow();
		row.addView(createText(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return row;
	}

	/** The row at the end of the list that shows the support logo. */
	public View createLogoItemView() {
		LinearLayout row = createRow();
		row.setGravity(Gravity.CENTER);
		return row;
	}

	private LinearLayout createRow() {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// A minimum rather than a fixed height, so a row with 20sp text can grow taller.
		row.setMinimumHeight(itemHeight);
		row.setPadding(padding, 0, padding, 0);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		return row;
	}

	private TextView createText() {
		TextView text = new TextView(context);
		// Sp units also scale with the user's font size setting.
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, forceBigText ? 20 : 16);
		return text;
	}
}
