/*
 * Shows the lead list screen, with a count header, a sync-status footer and a button that opens
 * the lead scanner. LeadListFragment reports counts through onLeadCount. Sync state arrives as
 * LeadSyncOverviewStatusEvent on the default EventBus: the sticky copy is applied in onCreate,
 * later posts come through onEventMainThread, and both paths end in setSyncStatus. The
 * registration made in onCreate is undone in onDestroy. When the screen opens, a showcase for the
 * scan button is inserted, and hiding it inserts the export showcase.
 */
package me.welretor.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.helpshift.Log;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.events.LeadSyncOverviewStatusEvent;
import me.welretor.events.LeadSyncStatus;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.LeadScannerActivity;
import me.welretor.ui.itemlists.LeadListFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.showcase.ShowcaseView;

public class LeadListFragmentActivity extends BaseNavigationDrawerFragmentActivity implements LeadListFragment.LeadCountListner {

    private TextView mLeadCountTextView;
    private LinearLayout mLeadHeadLinearLayout;
    private View mLeadFooterFrameLayout;
    private TextView mLeadSyncStatusTextView;
    private ProgressBar mLeadSyncingProgressBar;

    @Override
    protected Fragment onCreatePane() {
        return new LeadListFragment();
    }
	
	/**
	 * This layout must contain every view id looked up in onCreate: the lead count, the status
	 * text, the progress bar, the header, the footer and the QR code button.
	 */
	@Override
	protected int getLayoutRes() {
		return R.layout.lead_activity_layout;
	}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered right after super.onCreate so that events posted while the screen exists
        // reach onEventMainThread; the handler checks for views that have not yet been looked up.
        EventBus.getDefault().register(this);

        // Normal and pressed colours for the state-list background of the scanner button.
        final int color = UIUtils.getCustomColor(StateManager.getPrimaryColor(this), R.color.action_bar_background,
                this);
        final int pressedColor = this.getResources().getColor(R.color.pressed_flockv2);

        mLeadCountTextView = (TextView) findViewById(R.id.lead_count_textview);
        mLeadSyncStatusTextView = (TextView) findViewById(R.id.lead_status_overview_textview);
        mLeadSyncingProgressBar = (ProgressBar) findViewById(R.id.lead_syncing_progress_bar);
        mLeadHeadLinearLayout = (LinearLayout) findViewById(R.id.lead_count_info_linearLayout);
        mLeadFooterFrameLayout = findViewById(R.id.lead_footer_frameLayout_ref);
        // The sticky event carries the last status posted before this screen existed, so the
        // footer is right from the start; any exception raised while applying it is logged and
        // setup continues.
        try {
            final LeadSyncOverviewStatusEvent leadSyncOverviewStatusEvent = (LeadSyncOverviewStatusEvent) EventBus.getDefault().getStickyEvent(
                    LeadSyncOverviewStatusEvent.class);
            if (leadSyncOverviewStatusEvent != null) {
                setSyncStatus(leadSyncOverviewStatusEvent.leadSyncStatus);
            }
        } catch (Exception e) {
            Log.e("Offline", e.getMessage(), e);
        }

        // The layout's QR code button is reused as the lead scanner button by making it visible
        // and relabelling it.
        final Button mQRcodeButton = (Button) findViewById(R.id.microapps_qr_code_button);
        mQRcodeButton.setVisibility(View.VISIBLE);
        mQRcodeButton.setText(R.string.lead_scanner);
        mQRcodeButton.setBackgroundDrawable(UIUtils.getStateListDrawable(pressedColor, color));
        mQRcodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getBaseContext(), LeadScannerActivity.class);
                startActivity(intent);
            }
        });

        // Starts the showcase chain: the scan button first, then the export leads step once that
        // one is hidden.
        createScanBadgeShowcase();
    }

    @Override
    public void onLeadCount(int count) {
        // Called by LeadListFragment through LeadCountListner; the count fills the
        // total_scanned_leads format string, so a count of 12 is inserted as 12.
        mLeadCountTextView.setText(getString(R.string.total_scanned_leads, count));
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(final LeadSyncOverviewStatusEvent leadStatusEvent) {
        LeadSyncStatus leadSyncStatus = leadStatusEvent.leadSyncStatus;
        if (mLeadSyncingProgressBar != null && mLeadSyncStatusTextView != null && leadSyncStatus != null) {
            setSyncStatus(leadSyncStatus);
        }
    }

    /**
     * Maps each status to what the footer shows: only SYNCING shows the spinner, NO_NETWORK and
     * NOTHING_TO_SYNC show text alone, and any other value hides both. Both views must already be
     * found before this is called.
     */
    protected void setSyncStatus(final LeadSyncStatus leadSyncStatus) {
        switch (leadSyncStatus) {
            case NO_NETWORK:
                mLeadSyncingProgressBar.setVisibility(View.GONE);
                mLeadSyncStatusTextView.setText(R.string.waiting_for_network);
                mLeadSyncStatusTextView.setVisibility(View.VISIBLE);
                break;
            case NOTHING_TO_SYNC:
                mLeadSyncingProgressBar.setVisibility(View.GONE);
                mLeadSyncStatusTextView.setText(R.string.all_leads_synced);
                mLeadSyncStatusTextView.setVisibility(View.VISIBLE);
                break;
            case SYNCING:
                mLeadSyncingProgressBar.setVisibility(View.VISIBLE);
                mLeadSyncStatusTextView.setText(R.string.syncing_);
                mLeadSyncStatusTextView.setVisibility(View.VISIBLE);
                break;
			default:
				mLeadSyncStatusTextView.setVisibility(View.GONE);
				mLeadSyncingProgressBar.setVisibility(View.GONE);
				break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Hides the count header and the sync footer, skipping either one that was not found.
     */
    public void clearLeadActivityUI() {
        if (mLeadFooterFrameLayout != null)
            mLeadFooterFrameLayout.setVisibility(View.GONE);
        if (mLeadHeadLinearLayout != null)
            mLeadHeadLinearLayout.setVisibility(View.GONE);
    }

    private void createScanBadgeShowcase() {
        final ShowcaseView scanBadgeShowcase = ShowcaseView.insertShowcaseView(R.id.lead_footer_frameLayout_ref, this,
                R.string.showcase_leads_scan_button_title, R.string.showcase_leads_scan_button_description,
                ShowcaseView.getDefaultConfigOptions(R.id.showcase_scan_lead));
        scanBadgeShowcase.setButtonText(R.string.next);
        scanBadgeShowcase.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewShow(ShowcaseView showcaseView) {
            }

            @Override
            public void onShowcaseViewHide(ShowcaseView showcaseView) {
                createExportLeadsShowcase();
            }
        });
    }

    /**
     * Second showcase step, pointing at the export_leads view with showcase type 3 as given.
     */
    private void createExportLeadsShowcase() {
        ShowcaseView.insertShowcaseViewWithType(3, R.id.export_leads, this,
                R.string.showcase_export_leads_title, R.string.showcase_export_leads_description,
                ShowcaseView.getDefaultConfigOptions(R.id.showcase_export_lead));
    }
}
