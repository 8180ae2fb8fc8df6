/*
 * Builds an in-memory cursor of navigation groups in the groups query projection: an optional
 * "Your Matches" row, then an optional "All" row, then one row for each row of the source cursor,
 * in that order.
 */
package me.welretor.views;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import me.welretor.WelreTorApplication;
import me.welretor.image.Utils;
import me.welretor.ui.itemlists.UtilCursor;

public class UserGroupsNavigationCursor extends MatrixCursor {

  public final static int YOUR_MATCHES_ID = 0;
  public final static int ALL_GROUP_ID = 1;

  public UserGroupsNavigationCursor(Cursor cursor, boolean allGroupEnabled, boolean yourMatchesEnabled) {
    super(UtilCursor.IGroupsQuery.PROJECTION);

    Context context = WelreTorApplication.getInstance();

    if(yourMatchesEnabled)
      addRow(YOUR_MATCHES_ID, Utils.getLocalizeString(context, "Your Matches"));

    if(allGroupEnabled)
      addRow(ALL_GROUP_ID, Utils.getLocalizeString(context, "All"));

    // Column 1 holds the group id, column 2 the group name
    if (cursor.moveToFirst()) {
      // An empty source cursor fails moveToFirst, which leaves only the synthetic rows.
      while (!cursor.isAfterLast()) {
        int groupId = cursor.getInt(1);
        String groupName = cursor.getString(2);

        addRow(groupId, groupName);

        cursor.moveToNext();
      }
    }

  }

  private void addRow(int groupId, String groupName) {
    RowBuilder row = newRow();

    // Emits one value per projection column, in order, because a RowBuilder fills columns left to
    // right; a three-column projection gives [-1, groupId, groupName].
    for (int i = 0; i < UtilCursor.IGroupsQuery.PROJECTION.length; i++) {
      switch (i) {
        case 1: {
          row.add(groupId);
          break;
        }

        case 2: {
          row.add(groupName);
          break;
        }

        default: {
          row.add(-1);
        }
      }
    }
  }

}
