package me.welretor.views;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.welretor.R;
import me.welretor.ui.itemlists.UtilCursor;

/**
 * A CursorAdapter that, when sections are enabled, puts a header row (the
 * header layout, text in R.id.list_section_separator_text) before each group
 * of rows whose group column starts with the same letter, or has the same
 * whole value with {@link #setIsFullHeaderText(boolean)} /
 * {@link #setFavorite(boolean)}. The cursor must be sorted on that column.
 * List positions are mapped to cursor positions for getItem, getItemId and
 * the views; subclasses implement newView/bindView for the cursor rows.
 * With sections disabled it is a plain CursorAdapter.
 */
public abstract class CursorSectionAdapter extends CursorAdapter implements AdapterConfig {
	private static final int VIEW_TYPE_ITEM = 0;
	private static final int VIEW_TYPE_HEADER = 1;
	private static final String NON_LETTER_HEADER = "#";

	private final LayoutInflater mInflater;
	private final int mHeaderLayout;
	private final boolean mSectionsEnabled;
	private int mGroupColumn;

	private boolean mFullHeaderText = false;
	private boolean mAgenda = false;
	private boolean mFavorite = false;
	private boolean mIsUser = false;
	private int mTimeScrollIndex = 0;

	// one entry per list row: the cursor position, or -1 for a header
	private final List<Integer> mCursorPositions = new ArrayList<Integer>();
	// one entry per list row: the header text, or null for a cursor row
	private final List<String> mHeaders = new ArrayList<String>();

	/**
	 * @param headerLayout layout of a section header (0 when sections are off)
	 * @param groupColumn  cursor column the rows are grouped on
	 */
	public CursorSectionAdapter(Context context, Cursor c, int headerLayout, int groupColumn,
			boolean sectionsEnabled) {
		super(context, c, 0);
		mInflater = LayoutInflater.from(context);
		mHeaderLayout = headerLayout;
		mGroupColumn = groupColumn;
		// Headers need a layout to inflate. With 0, sections are off whatever sectionsEnabled
		// says.
		mSectionsEnabled = sectionsEnabled && headerLayout != 0;
		calculateSectionHeaders(c);
	}

	public void setGroupByColumn(int groupColumn) {
		mGroupColumn = groupColumn;
		calculateSectionHeaders(getCursor());
		notifyDataSetChanged();
	}

	@Override
	public void setIsFullHeaderText(boolean fullViewText) {
		mFullHeaderText = fullViewText;
		calculateSectionHeaders(getCursor());
		notifyDataSetChanged();
	}

	/**
	 * Agenda lists also work out the row to scroll to: the first one not yet over.
	 */
	@Override
	public void setAgenda(boolean agenda) {
		// Only the scroll index depends on agenda; the rows stay the same.
		mAgenda = agenda;
		calculateSectionHeaders(getCursor());
	}

	/**
	 * Bookmarks are grouped by the whole value of the group column (their list's name).
	 */
	@Override
	public void setFavorite(boolean favorite) {
		mFavorite = favorite;
		calculateSectionHeaders(getCursor());
		notifyDataSetChanged();
	}

	/**
	 * People are grouped by initial, with names not starting with a letter under "#".
	 */
	@Override
	public void setIsUser(boolean isUser) {
		mIsUser = isUser;
		calculateSectionHeaders(getCursor());
		notifyDataSetChanged();
	}

	@Override
	public void setTimeScrollIndex(int index) {
		// On an agenda list, the next calculateSectionHeaders overwrites this.
		mTimeScrollIndex = index;
	}

	@Override
	public int getTimeScrollIndex() {
		return mTimeScrollIndex;
	}

	/**
	 * Works out the header rows (and, for agenda lists, the time scroll index) of this cursor.
	 */
	@Override
	public void calculateSectionHeaders(Cursor c) {
		mCursorPositions.clear();
		mHeaders.clear();
		// A null or closed cursor leaves both lists empty. hasSections is then false, and list
		// positions equal cursor positions.
		if (c == null || c.isClosed()) {
			return;
		}
		// The walk moves the cursor, so its position is restored at the end for callers.
		final int savedPosition = c.getPosition();
		final long now = System.currentTimeMillis();
		int scrollIndex = -1;
		String previousHeader = null;
		// moveToPosition returns false past the last row. An empty cursor adds nothing.
		for (int position = 0; c.moveToPosition(position); position++) {
			if (mSectionsEnabled) {
				final String header = getHeaderText(c.getString(mGroupColumn));
				// A header is added only when the text changes, so the cursor must be sorted on
				// the group column. Example: "Anna", "Ben", "Bo" give positions [-1, 0, -1, 1, 2]
				// and headers ["A", null, "B", null, null].
				if (previousHeader == null || !previousHeader.equalsIgnoreCase(header)) {
					mCursorPositions.add(-1);
					mHeaders.add(header);
					previousHeader = header;
				}
			}
			if (mAgenda && scrollIndex < 0 && UtilCursor.hasTimigs(c)
					&& c.getLong(UtilCursor.IItemsQuery.END_DATE) >= now) {
				// The size so far is the list position this row is about to take, headers
				// included. Only the first row whose end date has not passed is kept.
				scrollIndex = mCursorPositions.size();
			}
			mCursorPositions.add(position);
			mHeaders.add(null);
		}
		c.moveToPosition(savedPosition);
		if (mAgenda) {
			// When every row is over (-1), the list scrolls to the top.
			mTimeScrollIndex = Math.max(scrollIndex, 0);
		}
	}

	private String getHeaderText(String value) {
		if (value == null) {
			// A null value is grouped with empty ones.
			value = "";
		}
		value = value.trim();
		// Full-text and bookmark lists group on the whole trimmed value, case ignored by the
		// comparison above.
		if (mFullHeaderText || mFavorite) {
			return value;
		}
		if (value.length() == 0) {
			// Empty values get an empty header, except people, who go under "#".
			return mIsUser ? NON_LETTER_HEADER : "";
		}
		// Upper-cased by the default locale's rules.
		final String initial = value.substring(0, 1).toUpperCase(Locale.getDefault());
		if (mIsUser && !Character.isLetter(initial.charAt(0))) {
			return NON_LETTER_HEADER;
		}
		return initial;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// the rows must be known before the list hears of the change
		calculateSectionHeaders(newCursor);
		return super.swapCursor(newCursor);
	}

	private boolean hasSections() {
		// An empty mapping means sections are off or not yet worked out, and positions pass
		// through unchanged.
		return mSectionsEnabled && getCursor() != null && !mCursorPositions.isEmpty();
	}

	private boolean isHeader(int position) {
		return hasSections() && mCursorPositions.get(position) < 0;
	}

	private int toCursorPosition(int position) {
		return hasSections() ? mCursorPositions.get(position) : position;
	}

	@Override
	public int getCount() {
		// A cursor with no rows shows no header rows either.
		if (hasSections() && super.getCount() > 0) {
			return mCursorPositions.size();
		}
		return super.getCount();
	}

	/**
	 * The cursor moved to this row (null for a header).
	 */
	@Override
	public Object getItem(int position) {
		if (isHeader(position)) {
			return null;
		}
		return super.getItem(toCursorPosition(position));
	}

	@Override
	public long getItemId(int position) {
		if (isHeader(position)) {
			// Header rows report id -1.
			return -1;
		}
		return super.getItemId(toCursorPosition(position));
	}

	@Override
	public int getViewTypeCount() {
		// Depends only on a final field, so the count never changes while the list holds this
		// adapter, as ListView requires.
		return mSectionsEnabled ? 2 : 1;
	}

	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Headers are disabled, so the list must ask isEnabled row by row.
		return !hasSections();
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isHeader(position)) {
			View header = convertView;
			// Only header views are recycled into header rows, because their view type differs, so
			// a given view can be reused as it is.
			if (header == null) {
				header = mInflater.inflate(mHeaderLayout, parent, false);
			}
			((TextView) header.findViewById(R.id.list_section_separator_text)).setText(mHeaders.get(position));
			return header;
		}
		// CursorAdapter moves the cursor to the mapped position before bindView.
		return super.getView(toCursorPosition(position), convertView, parent);
	}
}
