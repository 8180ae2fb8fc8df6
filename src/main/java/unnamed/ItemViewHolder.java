package unnamed;

import android.widget.TextView;

/**
 * Views of one row of the support search list.
 */
public class ItemViewHolder {

	/**
	 * Public and not set here; it stays null until some code assigns it.
	 */
	public TextView titleView;
}
