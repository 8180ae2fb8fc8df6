/*
 * Shows the scanned leads held by the leads content provider as a list, newest scan first. It
 * plugs into the AbstractListView base through its hooks: loader id, cursor loader, row inflation
 * and binding, and the sync trigger. Each cursor the loader delivers is kept in mLeadsCursor so
 * the export menu action can check that at least one lead exists. The row count is passed to the
 * hosting activity only when that activity implements LeadCountListner, which onAttach checks
 * before any load finishes. A tapped row opens a profile only when it carries a non-blank user id
 * in column 9.
 */
package me.welretor.ui.itemlists;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import me.welretor.R;
import me.welretor.analytics.DDTracker;
import me.welretor.cache.service.DDService;
import me.welretor.db.tables.LeadsTable;
import me.welretor.image.ImageLoader;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.util.UserHelper;
import me.welretor.util.offline.LeadExportService;

import org.apache.commons.lang.StringUtils;

public class LeadListFragment extends AbstractListView {
    /**
     * Loader id checked in createCursorLoader, which returns null for any other id.
     */
    private static final int LEADS_LOADER_ID = 1000;
    private Context mContext;
    private View mFooterView;
    private LeadCountListner mLeadCountListner;
    /**
     * Last cursor handed over by the loader. It is not closed here, and onOptionsItemSelected
     * reads it to decide whether export can start.
     */
    private Cursor mLeadsCursor;
    public LeadListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The context is taken from the hosting activity and reused for intents, image loading and
        // toasts; the cast that follows throws ClassCastException if the host is not a
        // BaseNavigationDrawerFragmentActivity.
        mContext = this.getActivity();
        super.onCreate(savedInstanceState);
        ((BaseNavigationDrawerFragmentActivity) getActivity()).setFlockActionBarTitle(R.string.leads);
    }

    @Override
    protected void goSearch() {

    }

    @Override
    protected boolean isSearch() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface leaves the listener null, and
            // onLoadFinished then skips the count callback.
            mLeadCountListner = (LeadCountListner) activity;
        } catch(ClassCastException e) {
            Log.w("LeadlIstFragment", "Will not support updating lead count");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DDTracker.getInstance().trackViewWithValue("leads");
    }

    @Override
    protected void onItemSelection(AbsListView l, View v, int position, long id) {
        // The adapter item is the cursor moved to this row, so column 9 is read as the user id
        // string.
        Cursor cursor= (Cursor) getAbstractAdapter().getItem(position);
        String userId = cursor.getString(9);
        // Leads with a null or blank user id have no profile to open, so the tap does nothing.
        if(StringUtils.isNotBlank(userId)) {
            Intent intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(userId, mContext);
            startActivity(intent);
        }
    }

    @Override
    protected void getIntentArgs() {

    }

    @Override
    protected int getLoaderIndentifier() {
        return LEADS_LOADER_ID;
    }

    @Override
    protected CursorLoader createCursorLoader(int id, Bundle args) {
        // Queries the leads URI with the shared lead projection, sorted by scan time descending.
        return (id == LEADS_LOADER_ID ? new CursorLoader(getActivity(),
                LeadsTable.buidLeadsListUri(), UtilCursor.ILeadsQuery.PROJECTION, null, null,
                "lead_scanned_at DESC ") : null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The base handles the cursor first; this then keeps it for export and reports its row
        // count, for example 7 after a load returning seven leads.
        super.onLoadFinished(loader, cursor);
        mLeadsCursor = cursor;
        if(mLeadCountListner != null) {
            mLeadCountListner.onLeadCount(cursor.getCount());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The footer is inflated with no parent and starts hidden. It is added before
        // super.onActivityCreated because older ListView versions reject addFooterView once an
        // adapter is set, if the base sets one there.
        this.mFooterView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lead_footer_framelayout, null, false);
        mFooterView.setVisibility(View.INVISIBLE);
        ((ListView) getAbsListView()).addFooterView(mFooterView);
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    protected void getViewImpl(View view, Context context, Cursor cursor) {
        TextView descTextView = (TextView) view.findViewById(R.id.lead_list_item_description);
        TextView nameView = (TextView) view.findViewById(R.id.lead_list_item_text);
        ImageView chevron = (ImageView) view.findViewById(R.id.cheveron_list_item_icon);
        // The name is built from columns 1 and 2; if the result is blank the row reads as a
        // generic scanned lead.
        String useFullname = UserHelper.createUserFullName(cursor.getString(1), cursor.getString(2), null);
        if(StringUtils.isNotBlank(useFullname)) {
            nameView.setText(useFullname);
        } else {
            nameView.setText(R.string.scanned_lead);
        }
        // Column 9 read as an int: non-zero means a linked user, and only then does the chevron
        // start visible.
        boolean hasUserId = cursor.getInt(9)!=0;
        if(hasUserId) {
            chevron.setVisibility(View.VISIBLE);
        } else {
            chevron.setVisibility(View.GONE);
        }

        ImageView leadImage = (ImageView) view.findViewById(R.id.lead_list_item_icon);
        String imageUrl = cursor.getString(7);
        // The image URL comes from column 7, with the no-user drawable as the placeholder.
        ImageLoader.loadImage(mContext, leadImage, getImageFetcher(), imageUrl, R.dimen.user_list_image_width, ImageLoader.PicassioScaleOptions.CENTER_INSIDE, R.drawable.no_user_image);
        String title = cursor.getString(8);
        // Column 8 (title) is preferred; when it is null, column 12 fills the description instead.
        if(title != null) {
            descTextView.setText(title);
            descTextView.setVisibility(View.VISIBLE);
        } else {
            descTextView.setText(cursor.getString(12));
        }


        ImageView syncImage = (ImageView) view.findViewById(R.id.sync_list_item_icon);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.lead_item_syncing_progress_bar);

        // Column 6 above zero means synced, and column 13 above zero means a sync is running. When
        // syncing, only the progress bar shows. When synced, neither icon shows and the chevron
        // keeps its earlier state. When unsynced, the sync icon shows and the chevron is hidden.
        // The chevron therefore appears only on synced rows with a user.
        boolean isSynced = cursor.getInt(6) > 0;
        boolean isSyncing = cursor.getInt(13) > 0;
        if(!isSyncing) {
            progressBar.setVisibility(View.GONE);
            if(isSynced) {
                syncImage.setVisibility(View.GONE);
            } else {
                chevron.setVisibility(View.GONE);
                syncImage.setVisibility(View.VISIBLE);
            }
        } else {
            syncImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            chevron.setVisibility(View.GONE);
        }
    }


    @Override
    protected View newViewImpl(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Inflated against the parent for layout params but not attached, as a CursorAdapter's
        // newView requires.
        return  this.getActivity().getLayoutInflater().inflate(
                R.layout.client_list_item, viewGroup, false);
    }


    @Override
    protected void triggerDataSync() {
        // Asks DDService to run "getLeads" with an empty parameter list; the receiver from
        // getReceiver lets the base hear back from the service.
        Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, DDService.class);
        intent.putExtra("me.dd.cache.service", getReceiver());
        intent.putExtra("method_name", "getLeads");
        final ArrayList<Object> params = new ArrayList<Object>();
        intent.putExtra("method_param", params);
        getActivity().startService(intent);
    }


    @SuppressLint("AlwaysShowAction")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The export action is always shown in the bar, ordered at position 1.
        menu.add(0, R.id.export_leads, 1, R.string.export).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.export_leads) {
            // moveToFirst returns false on an empty cursor, so export starts only with at least
            // one lead. It also moves the shared cursor's position.
            if(mLeadsCursor != null && mLeadsCursor.moveToFirst()) {
                Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, LeadExportService.class);
                getActivity().startService(intent);
            }else {
                Toast.makeText(mContext, R.string.no_leads_to_export, Toast.LENGTH_SHORT).show();
            }
            // The export item is consumed whether or not export started.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getHeaderLayout() {
        return R.layout.list_section_separator;
    }

    @Override
    public boolean isSectionEnabled() {
        return false;
    }

    /**
     * Column 2 is offered as the grouping column, although isSectionEnabled returns false.
     */
    @Override
    protected int getGroupColumn() {
        return 2;
    }
    /**
     * Implemented by the host activity to receive the row count after each load.
     */
    public interface LeadCountListner {
        public void onLeadCount(int count);
    }
}
