/*
 * Rebuilds its children as one inflated row per file link, showing the file name in the primary
 * color; tapping a row sends an ACTION_VIEW intent for that link's URL.
 */
package me.welretor.ui.agenda.details.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.welretor.R;
import me.welretor.api.model.v2.ItemFile;
import me.welretor.ui.util.UIUtils;

public class SessionDetailsItemLinkView extends LinearLayout {
	private Context mContext;
	private LayoutInflater mInflater;
	LinearLayout mFileLinkContainer;

	public SessionDetailsItemLinkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

    public void bindData(ArrayList<ItemFile> fileLinks) {
        View divider = null;
        // Clearing first makes a second bindData call replace the rows instead of appending to
        // them.
        removeAllViews();
		for (final ItemFile link : fileLinks) {
			View v = mInflater.inflate(R.layout.session_details_file_item, null);
			View view = v.findViewById(R.id.file_container);
            // This is overwritten on each pass, so after the loop it holds only the last row's
            // divider; with an empty list it stays null and nothing is hidden.
            divider = v.findViewById(R.id.file_divider);
            TextView tv = (TextView) v.findViewById(R.id.file_name);
			tv.setText(link.getName());
			tv.setTextColor(UIUtils.getPrimaryColor(mContext));

			// The listener captures this loop's link, so each row opens its own URL.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(link.getUrl()));
					getContext().startActivity(intent);
				}
			});
			this.addView(v);
		}
        if(divider != null)// Removing divider from last itemlink
            divider.setVisibility(View.GONE);
    }
}
