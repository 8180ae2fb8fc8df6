/*
 * Shows one agenda session as a single list. setData stores the session, rebuilds the contextual
 * button and builds row models: time and location, speakers, an HTML description and files. An
 * inner BaseAdapter turns those rows into views by view type. The list gets a padded header and an
 * optional scroll listener, and offers offset helpers so a container can read or move its scroll
 * position. setData is ignored until the fragment is added and onCreateView has run, so it must be
 * called after the view exists; onResume then tracks the view and re-applies the button.
 */
package me.welretor.ui.agenda.details;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import me.welretor.R;
import me.welretor.analytics.DDTracker;
import me.welretor.api.model.Admin;
import me.welretor.api.model.v2.ItemFile;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.ui.InredisChromeClient;
import me.welretor.ui.ItemDetailsWebViewClient;
import me.welretor.ui.agenda.details.view.PaddedHeaderView;
import me.welretor.ui.agenda.details.view.SessionDetailsItemLinkView;
import me.welretor.ui.agenda.details.view.SessionDetailsSpeakerView;
import me.welretor.ui.agenda.details.view.SessionLayoutUtils;
import me.welretor.ui.dialog.SpeakerListDialog;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang.StringUtils;

public class SessionDetailsFragment extends Fragment {
    private View mView = null;

    /**
     * Session being shown; stays null until setData succeeds, which is why bindView and onResume
     * check it first.
     */
    private AgendaDTO mAgendaDTO;

    private ListView mListView;
    private SessionDetailsAdapter mSessionDetailsAdapter;
    /**
     * Row models read directly by the adapter, so the order in this list is the on-screen row
     * order below the header.
     */
    private ArrayList<SessionDataView> mAllEntries = new ArrayList<SessionDataView>();
    private LayoutInflater mLayoutInflater;

    /**
     * These ids double as ListView recycling types, so they must stay within 0 to
     * NUMBER_OF_VIEWS_TYPE - 1; adding a row type means raising that count as well.
     */
    private final static int INFORMATION_VIEWTYPE = 0;
    private final static int SPEAKERS_VIEWTYPE = 1;
    private final static int DESCRIPTION_VIEWTYPE = 2;
    private final static int FILES_LINKS_VIEWTYPE = 3;
    private final static int NUMBER_OF_VIEWS_TYPE = 4;
    /**
     * Stays null when there is no event config, and is then passed to DateUtils.getPeriod as null.
     */
    private String mTimeZone;

    private ColoredButton mContextualButton;
    private WebViewClient mSessionDetailWebViewClient;
    private InredisChromeClient mChromeClient;

    /**
     * Only read in onCreateView, so setVerticalScrollListnerForList must be called before the view
     * is created to take effect; otherwise null is installed.
     */
    private AbsListView.OnScrollListener mVerticalScrollListner;

    private ContextualButtonManager mContextualButtonManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Admin event = CloudConfigFileManager.getEventConfig(getActivity());
        if (event != null) {
            mTimeZone = event.getTimeZone();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.session_about_view, container, false);
        mLayoutInflater = inflater;

        mListView = (ListView) mView.findViewById(R.id.listView1);
        mListView.setDividerHeight(0);
        // The header is added here, before bindView sets the adapter, so it occupies list position
        // 0 and sits above every data row.
        mListView.addHeaderView(getHeaderView());

        mListView.setOnScrollListener(mVerticalScrollListner);

        mContextualButton = (ColoredButton) mView.findViewById(R.id.contextual_button);

        // Created once per view and shared by every description WebView the adapter binds.
        mChromeClient = new InredisChromeClient(getActivity());
        mSessionDetailWebViewClient = new ItemDetailsWebViewClient(getActivity());

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    protected void setVerticalScrollListnerForList(AbsListView.OnScrollListener listener) {
        mVerticalScrollListner = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    /**
     * The float is truncated toward zero, so an offset of 12.7 moves the list to 12.
     */
    public void requestMoveToOffset(float offset) {
        SessionLayoutUtils.moveListViewToOffset(mListView, (int) offset);
    }

    public int getFirstItemOffset() {
        return SessionLayoutUtils.getFirstListItemOffset(mListView);
    }

    private View getHeaderView() {
        PaddedHeaderView headerView = (PaddedHeaderView) LayoutInflater.from(getActivity())
                .inflate(R.layout.session_padded_header, null, false);
        return headerView;
    }

    /**
     * When the fragment is not added or has no view, the data is dropped rather than kept, so the
     * caller has to call again later.
     */
    public void setData(AgendaDTO agendaDTO) {
        if (isAdded() && mView != null) {
            mAgendaDTO = agendaDTO;
            initContextualButton();
            bindView();
        }
    }

    private void bindView() {
        if (mAgendaDTO == null || mView == null) {
            return;
        }
        buildListViewData();
        // The adapter is created and attached on the first bind only; later binds reuse it and
        // just notify it of the rebuilt rows.
        if (mSessionDetailsAdapter == null) {
            mSessionDetailsAdapter = new SessionDetailsAdapter();
            mListView.setAdapter(mSessionDetailsAdapter);
        }
        mSessionDetailsAdapter.notifyDataSetChanged();
    }

    private void buildListViewData() {
        // Cleared first so repeated setData calls replace rows instead of appending. The info row
        // is always added; the others only when they have content. A session with two speakers, a
        // blank description and no files yields two rows: info, then speakers.
        mAllEntries.clear();
        mAllEntries.add(new BasicSessionDataView(mAgendaDTO, mTimeZone));
        if (mAgendaDTO.getSpeakers().size() > 0) {
            mAllEntries.add(new SpeakersSessionDataView(mAgendaDTO));
        }
        if (StringUtils.isNotBlank(mAgendaDTO.getItem().getDescription())) {
            mAllEntries.add(new DescriptionSessionDataView(mAgendaDTO));
        }
        if (mAgendaDTO.getItemFiles()!= null && !mAgendaDTO.getItemFiles().isEmpty()) {
            // The cast succeeds only when the DTO holds an ArrayList; another List type would
            // throw ClassCastException here.
            mAllEntries.add(new FileSessionDataView((ArrayList<ItemFile>) mAgendaDTO.getItemFiles()));
        }
    }

    /**
     * A new manager is built on each call. Its callback shows the spinner while a click is
     * handled, then re-runs this method so the button reflects the session's new state. The guard
     * avoids using getActivity once the fragment is detached.
     */
    private void initContextualButton() {
        if (isAdded() && getActivity() != null) {
            mContextualButtonManager = new ContextualButtonManager(getActivity(),
                    new ContextualButtonManager.ContextualButtonClickCallback() {
                        @Override
                        public void showContextualButtonLoading() {
                            showLoadingContextualButton();
                        }

                        @Override
                        public void afterContextualButtonClicked() {
                            initContextualButton();
                        }
                    });
            updateContextualButton();
        }
    }

    /**
     * hideProgress first clears any spinner left by showLoadingContextualButton, then the manager
     * configures the button for the current session.
     */
    private void updateContextualButton() {
        mContextualButton.hideProgress();
        mContextualButtonManager.setupContextualButton(mContextualButton, mAgendaDTO);
    }

    private void showLoadingContextualButton() {
        mContextualButton.showProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen is tracked again; a resume before
        // setData tracks nothing.
        if (mAgendaDTO != null && mAgendaDTO.getItem() != null) {
            String id = mAgendaDTO.getItem().getId();
            DDTracker.getInstance().trackViewWithValue("item", id, "agenda");
        }
        // The manager is null until initContextualButton has run, so nothing is refreshed before
        // data arrives.
        if (mContextualButtonManager != null && mContextualButton != null) {
            updateContextualButton();
        }
    }

    private final class SessionDetailsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mAllEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return mAllEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the view type. This stays unique because buildListViewData adds at most
            // one row of each type.
            return mAllEntries.get(position).viewType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row types come only from the four row constructors, so the null fallback is reached
            // only for an unknown type.
            switch (getItemViewType(position)) {
                case INFORMATION_VIEWTYPE:
                    return getBasicDetailsView(position, convertView, parent);
                case SPEAKERS_VIEWTYPE:
                    return getSpeakersView(position, convertView, parent);
                case DESCRIPTION_VIEWTYPE:
                    return getDescriptionView(position, convertView, parent);
                case FILES_LINKS_VIEWTYPE:
                    return getFileLinkView(position, convertView, parent);
            }
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return NUMBER_OF_VIEWS_TYPE;
        }

        @Override
        public int getItemViewType(int position) {
            return mAllEntries.get(position).viewType;
        }

        @SuppressLint("SetJavaScriptEnabled")
        private View getDescriptionView(int position,
                View convertView, ViewGroup parent) {
            DescriptionSessionDataView descriptionSessionDataView = (DescriptionSessionDataView) getItem(position);

            // ListView only passes back a recycled view of the same type, so its layout matches
            // the ids looked up below.
            View view = convertView;
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.session_details_description,
                        parent, false);
            }
            WebView webview = (WebView) view.findViewById(R.id.session_details_description_webText);
            // Settings and clients are reapplied on every bind, so a recycled WebView is set up
            // the same as a fresh one. The page comes from formatDesc and is loaded with no base
            // URL.
            webview.getSettings().setJavaScriptEnabled(true);
            webview.setWebViewClient(mSessionDetailWebViewClient);
            webview.setWebChromeClient(mChromeClient);
            webview.getSettings().setDomStorageEnabled(true);
            webview.loadDataWithBaseURL(null, descriptionSessionDataView.description, "text/html", "UTF-8", null);
            return view;
        }

        private View getBasicDetailsView(int position, View convertView, ViewGroup parent) {
            BasicSessionDataView basicSessionDataView = (BasicSessionDataView) getItem(position);

            View view = convertView;
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.session_details_basic_info, parent, false);
            }
            TextView dateTextView = (TextView) view.findViewById(R.id.session_details_date_textView);
            dateTextView.setText(basicSessionDataView.timeInfo);
            TextView locationtextView = (TextView) view.findViewById(R.id.session_details_location_textView);
            // A null or empty location hides the line. GONE is set explicitly because a recycled
            // view may still be visible from an earlier bind.
            if (StringUtils.isNotEmpty(basicSessionDataView.boothInfo)) {
                locationtextView.setText(basicSessionDataView.boothInfo);
                locationtextView.setVisibility(View.VISIBLE);
            } else {
                locationtextView.setVisibility(View.GONE);
            }
            return view;
        }

        private View getFileLinkView(int position, View convertView, ViewGroup parent) {
            FileSessionDataView fileSessionDataView = (FileSessionDataView) getItem(position);

            View view = convertView;
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.session_details_files, parent, false);
            }

            SessionDetailsItemLinkView linkView = (SessionDetailsItemLinkView) view.findViewById(R.id.session_details_file_link_view);
            linkView.bindData(fileSessionDataView.itemFiles);

            return view;
        }

        private View getSpeakersView(int position, View convertView, ViewGroup parent) {
            SpeakersSessionDataView speakersSessionDataView = (SpeakersSessionDataView) getItem(position);

            View view = convertView;
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.session_details_speakers, parent, false);
            }
            SessionDetailsSpeakerView speakerView = (SessionDetailsSpeakerView) view.findViewById(R.id.session_detail_speaker_list_container);
            speakerView.bindData(speakersSessionDataView.speakers);

            // A new dialog holding this session's speakers is built on each bind, and tapping
            // anywhere on the row shows it under a fixed tag.
            final SpeakerListDialog dialog = new SpeakerListDialog();
            dialog.setDataList(speakersSessionDataView.speakers);
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.v3_people_dialog_theme);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.show(getFragmentManager(), "peoplegriddialog");
                }
            });

            return view;
        }
    }

    /**
     * Base row model; the adapter reads only viewType, which each subclass constructor sets.
     */
    static class SessionDataView {
        protected boolean isEnabled = false;
        protected long id = -1;
        protected int viewType;

    }

    private static class BasicSessionDataView extends SessionDataView {
        protected String timeInfo;
        protected String boothInfo;

        /**
         * The period text is computed once here from the item's start and end dates, not on each
         * bind.
         */
        public BasicSessionDataView(AgendaDTO agendaDTO, String timeZone) {
            timeInfo = DateUtils.getPeriod(agendaDTO.getItem().getStartDate(),
                    agendaDTO.getItem().getEndDate(), timeZone);
            boothInfo = agendaDTO.getItem().getLocation();
            viewType = INFORMATION_VIEWTYPE;
        }

    }

    private static class SpeakersSessionDataView extends SessionDataView {

        protected ArrayList<AgendaDTO.ItemLink> speakers;

        public SpeakersSessionDataView(AgendaDTO agendaDTO) {
            speakers = (ArrayList<AgendaDTO.ItemLink>) agendaDTO.getSpeakers();
            viewType = SPEAKERS_VIEWTYPE;
        }
    }

    private static class DescriptionSessionDataView extends SessionDataView {
        protected String description;

        public DescriptionSessionDataView(AgendaDTO agendaDTO) {
            description = formatDesc(agendaDTO.getItem().getDescription());
            viewType = DESCRIPTION_VIEWTYPE;
        }

        /**
         * Wraps the raw description in an HTML page that declares UTF-8 so the WebView renders its
         * markup; the description is inserted as is.
         */
        private String formatDesc(String desc) {
            String html = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                    + "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /><head><body>";
            return html + desc + "</body></html>";
        }
    }

    private static class FileSessionDataView extends SessionDataView {
        protected ArrayList<ItemFile> itemFiles;

        /**
         * Keeps the given list itself, so the row and the DTO share the same file list.
         */
        public FileSessionDataView(ArrayList<ItemFile> files) {
            itemFiles = files;
            viewType = FILES_LINKS_VIEWTYPE;
        }
    }

}
