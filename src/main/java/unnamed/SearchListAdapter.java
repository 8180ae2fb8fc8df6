/*
 * Turns a list of HashMap rows into views for an Android list. Each row's "type" string picks one
 * of four view kinds. ItemViewFactory builds a view the first time one is needed, and the view is
 * reused after that. Search rows show the "title" from their nested "obj" map through a holder
 * kept in the view's tag.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchListAdapter extends ArrayAdapter {

    static String debugTag = "HelpShiftDebug";
    private Context context;
    private int resource;
    private ItemHelper helper;
    private ArrayList items = new ArrayList();
    private ItemViewFactory viewFactory;
    private int itemWidth;
    private int itemHeight;

    /**
     * The same list object goes to ArrayAdapter and into items, so position lookups here match the
     * superclass count. Each element is cast to HashMap with a "type" key.
     */
    public SearchListAdapter(Context _context, int layout, ArrayList _items, Boolean force_force_big_text, View.OnClickListener listener) {
        super(_context, layout, _items);

        context = _context;
        resource = layout;
        items = _items;
        helper = new ItemHelper(_context);
        viewFactory = new ItemViewFactory(_context, force_force_big_text, listener);

        // Size values are copied once from the factory and not read again in this class.
        itemWidth = viewFactory.itemWidth;
        itemHeight = viewFactory.itemHeight;
    }

    @Override
    public boolean isEnabled(int position) {
        return ((HashMap) items.get(position)).get("type") != "stub" && ((HashMap) items.get(position)).get("type") != "search-footer" && ((HashMap) items.get(position)).get("type") != "logo";
    }

    @Override
    public int getViewTypeCount() {
        // Matches the four values 0 to 3 that getItemViewType can return, which the list uses to
        // keep recycled views apart by kind.
        return 4;
    }

    // 0 = search result, 1 = stub, 3 = logo, 2 = anything else
    @Override
    public int getItemViewType(int position) {
        HashMap h = (HashMap) items.get(position);
        // Any type other than these three, for example "search-footer", falls through to 2.
        return h.get("type").equals("search") ? 0 : h.get("type").equals("stub") ? 1 : h.get("type").equals("logo") ? 3 : 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        HashMap h = (HashMap) items.get(position);
        // Every new view gets a holder, but only search views have titleView set. Other kinds
        // store a holder whose titleView is null.
        ItemViewHolder holder = null;
        int itemViewType = getItemViewType(position);

        if (v == null) {
            holder = new ItemViewHolder();

            switch (itemViewType) {

                case 0:
                    v = viewFactory.createSearchItemView();
                    holder.titleView = (TextView) v.findViewById(R.id.article_name_search);
                    break;
                case 1:
                    v = viewFactory.createStubItemView();
                    break;
                case 2:
                    v = viewFactory.createDefaultItemView();
                    break;
                case 3:
                    v = viewFactory.createLogoItemView();
            }

            v.setTag(holder);

        } else {
            // Recycled views come back only for the same view type, so a reused search view
            // already has its titleView set.
            holder = (ItemViewHolder) v.getTag();
        }

        // Limits text binding to search rows, the only kind whose holder has a titleView.
        if (h.get("type").equals("search")) {
            HashMap val = (HashMap) h.get("obj");
            holder.titleView.setText(val.get("title").toString());
        }

        return v;
    }

}
