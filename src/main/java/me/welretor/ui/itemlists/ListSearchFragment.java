/*
 * Base for list screens that fetch items page by page into an in-memory List<T>. Subclasses start
 * fetches in performGetItems and pass each returned page to updateList. updateList merges pages,
 * rebuilds a ContinuousAdapter whose footer requests the next page, and restores the scroll
 * position. A page holding exactly `count` (15) items marks more as available. The two-argument
 * onCreate registers with the default EventBus, matched by the unregister in onDestroy.
 * ApiCallCompletedEvent then switches the empty view between progress and message, and
 * onActivityCreated triggers the first page load.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import de.greenrobot.event.EventBus;

import java.util.List;

import me.welretor.R;
import me.welretor.events.ApiCallCompletedEvent;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.util.ImageDownloader;
import me.welretor.views.CircularPersonView;
import me.welretor.views.ContinuousAdapter;
import me.welretor.views.SectionAdapter;

public abstract class ListSearchFragment<T> extends BaseFragment {
    protected static final String INTENT_TITLE = "TITLE";
    public static final String SEARCH_TEXT = "SEARCH_TEXT";

    /**
     * Set only through the two-argument onCreate.
     */
    protected boolean hasSearch = false;

    public int getCount()
    {
        return this.count;
    }

    private ListView listView;
    /**
     * Last page merged by updateList; starts at 1, and appendData requests the page after it.
     */
    protected int pageNumber = 1;
    /**
     * Page size: a returned page of exactly this many items keeps the "more" footer active.
     */
    private int count = 15;
    private ListAdapter adapter;
    /**
     * Items accumulated across pages; null until the first updateList.
     */
    private List<T> listItems;
    private String topBarTitle;
    private Intent intent;
    private FragmentActivity fActivity;

    public boolean hasItemList()
    {
        return listItems != null;
    }

    private View emptyView;

    public void displayTitleText(int resource) {

    }

    public void displayTitleText(String text) {

    }

    /**
     * Arguments come from the fragment's own arguments turned into an Intent, falling back to the
     * activity's intent when that conversion yields null. The TITLE extra becomes the activity
     * title.
     */
    protected void onCreate(Bundle savedInstanceState, boolean hasSearch) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.hasSearch = hasSearch;
        intent = BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(this.getArguments());
        if(intent == null) {
            intent = this.getActivity().getIntent();
        }
        this.topBarTitle = intent.getStringExtra(INTENT_TITLE);
        ((BaseNavigationDrawerFragmentActivity) this.getActivity()).setTitle(this.topBarTitle);
        fActivity = getActivity();
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        fActivity = getActivity();
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.places, container, false);
        listView = (ListView) v.findViewById(R.id.places_listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id){
                // Reads the item through the field, so it follows the adapter most recently
                // installed by updateList.
                performPlaceSelection(adapter.getItem(position));
            }
        });
        emptyView = v.findViewById(R.id.empty);
        // The ListView shows this view whenever the adapter is empty; changeEmptyListView toggles
        // its progress bar and message.
        listView.setEmptyView(emptyView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads page 1 with an empty search term; the refresh menu item repeats exactly this.
        initializeOnCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    protected void initializeOnCreate() {
        performGetItems("", 1);
    }



    /**
     * Passes the current pageNumber, so this re-fetches the last page loaded rather than the next
     * one.
     */
    protected void performGetItems(String searchTerm) {
        performGetItems(searchTerm, pageNumber);
    }

    protected abstract void performGetItems(String searchTerm, int nextPageNumber);

    protected abstract void performPlaceSelection(Object selectedItem);

    protected void refreshList() {
        // Rebuilds from the accumulated items without fetching. With newPageNumber equal to
        // pageNumber, no merge happens. hasMore is then computed from the full list, so after two
        // full pages (30 items) it becomes false.
        updateList(listItems, pageNumber);
    }

    public void onEventMainThread(ApiCallCompletedEvent apiCallCompletedEvent){
        changeEmptyListView(apiCallCompletedEvent);
    }

    protected void changeEmptyListView(ApiCallCompletedEvent apiCallCompletedEvent){
        // A finished call hides the spinner and shows the empty message; any other state does the
        // reverse.
        if(apiCallCompletedEvent.completed){
            emptyView.findViewById(R.id.empty_list_progress_bar).setVisibility(View.GONE);
            emptyView.findViewById(R.id.empty_list_textview).setVisibility(View.VISIBLE);
        }else{
            emptyView.findViewById(R.id.empty_list_progress_bar).setVisibility(View.VISIBLE);
            emptyView.findViewById(R.id.empty_list_textview).setVisibility(View.GONE);
        }

    }

    protected void updateList(List<T> listBusiness, int newPageNumber) {
        // Keeps the first visible position and its child's pixel offset so setSelectionFromTop can
        // put the list back after the adapter is replaced.
        int previousScrollIndex = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        // For example, a page of 15 gives true and a page of 9 gives false.
        boolean hasMore = listBusiness.size() == count;

        if (newPageNumber == 1) {
            System.out.println("ListSearchActivity.updateList() NEW or SAME!");
            // Page 1 replaces the accumulated items with the given list object itself.
            listItems = listBusiness;

        } else if (newPageNumber > pageNumber) {
            System.out.println("ListSearchActivity.updateList() " + newPageNumber);
            listItems.addAll(listBusiness);
            listBusiness.clear();
            listBusiness.addAll(listItems);
        }
        pageNumber = newPageNumber;
        // The default filter returns the list unchanged; subclasses may narrow what the adapter
        // shows.
        List<T> fListBusiness = filter(listBusiness);

        ListAdapter ba = createAdapter(getBaseActivity(), fListBusiness);
        // The "more" row calls appendData, which requests pageNumber + 1 with an empty search
        // term; setHasMore below decides whether that row is offered.
        ContinuousAdapter continuousAdapter = new ContinuousAdapter(ba, R.layout.places_list_more, R.layout.places_list_add) {
            @Override
            protected void appendData() {
                performGetItems("", pageNumber + 1);
            }
        };
        continuousAdapter.setHasMore(hasMore);
        adapter = continuousAdapter;
        listView.setAdapter(adapter);
        listView.setSelectionFromTop(previousScrollIndex, top);
        listView.setVisibility(View.VISIBLE);
    }

    protected java.util.List<T> filterBySearch(java.util.List<T> listBusiness, String searchTerm) {
        return listBusiness;
    }

    protected List<T> filter(List<T> listBusiness){
        return listBusiness;
    }

    /**
     * The default is a plain ArrayAdapter over the list; ItemSectionAdapter is the sectioned
     * alternative sharing the same row code.
     */
    protected ListAdapter createAdapter(Context context, List<T> fListBusiness) {
        return new ItemAdapter(context, R.layout.generic_list_item, fListBusiness);
    }

    protected abstract void fillViewCache(ViewCache vc, T item, BaseAdapter baseAdapter, int position, ImageDownloader ib);

    /**
     * View-holder pattern: new rows inflate generic_list_item and store a ViewCache as the tag,
     * and recycled rows reuse that tag before the subclass fills them.
     */
    protected View getViewImpl(T business, int position, View convertView, BaseAdapter baseAdapter, ImageDownloader imageDownloader) {
        View v = convertView;
        ViewCache vc;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.generic_list_item, null);
            vc = new ViewCache(v);
            v.setTag(vc);
        } else {
            vc = (ViewCache) v.getTag();
        }
        fillViewCache(vc, business, baseAdapter, position, imageDownloader);
        return v;
    }

    /**
     * Each adapter instance owns one ImageDownloader shared by all its rows.
     */
    public class ItemAdapter extends ArrayAdapter<T> {
        ImageDownloader imageDownloader = new ImageDownloader();

        public ItemAdapter(Context context, int resourceid, List<T> listBusiness) {
            super(context, resourceid, listBusiness);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            T business = getItem(position);
            return getViewImpl(business, position, convertView, this, imageDownloader);
        }
    }

    public class ItemSectionAdapter extends SectionAdapter<T> {
        ImageDownloader imageDownloader = new ImageDownloader();

        public ItemSectionAdapter(Context context, List<T> listBusiness) {
            super(context, listBusiness);
        }

        @Override
        protected View getViewImpl(T business, int position, View convertView) {
            return ListSearchFragment.this.getViewImpl(business, position, convertView, this, imageDownloader);
        }
    }

    /**
     * Looks up each child view lazily on first access and keeps it, so each lookup runs at most
     * once per row view.
     */
    public static class ViewCache {
        private View baseView;
        private TextView textView;
        private TextView infoView;
        private CircularPersonView imageView;

        public ViewCache(View baseView) {
            this.baseView = baseView;
        }

        public TextView getTextView() {
            if (textView == null) {
                textView = (TextView) baseView.findViewById(R.id.generic_list_item_text);
            }
            return textView;
        }

        public TextView getInfoView() {
            if (infoView == null) {
                infoView = (TextView) baseView.findViewById(R.id.generic_list_item_description);
            }
            return infoView;
        }

        public CircularPersonView getImageView() {
            if (imageView == null) {
                imageView = (CircularPersonView) baseView.findViewById(R.id.generic_list_item_icon);
            }
            return imageView;
        }
    }

    public Intent getIntent() {
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads page 1, which replaces all accumulated items.
        if (item.getItemId() == R.id.menu_refresh) {
            initializeOnCreate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the activity captured in onCreate or onCreateView, not a fresh getActivity call.
     */
    protected FragmentActivity getBaseActivity(){
        return fActivity;
    }
    public ListView getListView() {
        return listView;
    }
}
