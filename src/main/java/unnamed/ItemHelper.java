package unnamed;

import android.content.Context;

/**
 * Helper of the support search list (items of the FAQ search results).
 */
public class ItemHelper {

	/**
	 * Kept as given; nothing in this class reads it.
	 */
	private final Context context;

	public ItemHelper(Context _context) {
		context = _context;
	}
}
