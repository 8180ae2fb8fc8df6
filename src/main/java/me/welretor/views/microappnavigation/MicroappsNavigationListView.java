/*
 * Side-navigation list of the micro-apps defined in the cloud event config. Nothing is shown until
 * initializeSideNavigation is called. That call reads the config and builds the adapter from a
 * copy of the grid that drops the leads entry for non-exhibitors. It also installs a
 * MicroappNavigationClickHandler and creates the ZipAssetLoader that the adapter uses for icons.
 * The selected row is the position kept by StateManager; a tap un-bolds the old row, bolds the new
 * one and passes the tap on to the caller's callback. The string constants are the keys of the map
 * that getMicroAppConfig builds.
 */
package me.welretor.views.microappnavigation;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.MicroApps;
import me.welretor.api.model.Admin;
import me.welretor.api.model.Grid;
import me.welretor.image.Utils;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;

import org.apache.commons.lang.StringUtils;

public class MicroappsNavigationListView extends ListView {
	public static final String ERROR_ICON = "icon";
	public static final String ACTIVITY_CLASS = "activityName";
	public static final String IS_LIST_NAVIGATION = "isListNavigation";
	public static final String FRAGMENT_CONFIG = "fragmentListConfig";
	public static final String FRAGMENT = "fragment";
	public static final String LOGIN_REQUIRED = "loginRequired";
	public static final String ARGS = "ARGS";
	public static final String ARGS_2 = "ARGS2";
	public static final String TITLE = "TITLE";
	/**
	 * Rows 0 to 3 get the promoted background; later rows get the plain one.
	 */
	public static final int NUMBER_OF_PROMOTED_MICROAPPS = 4;


	private ZipAssetLoader zipAssetLoader;
	private Context mContext;
	private Admin mEventConfig;
	private View mLastSelectedView = null;

	public MicroappsNavigationListView(Context context) {
		this(context, null);
	}

	public MicroappsNavigationListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public MicroappsNavigationListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;

		setDrawingCacheEnabled(true);

	}

	/**
	 * Returns true only when a config with a non-empty id exists; otherwise no adapter or listener
	 * is set and it returns false. The context must be a FragmentActivity for the loader cast
	 * below.
	 */
	public boolean initializeSideNavigation(final MicroappNavigationClickHandler.MicroAppSelectedCallback callback) {
		if (mContext != null) {
			setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mEventConfig = CloudConfigFileManager.getEventConfig(mContext);

			List<Grid> gridList = getGridList();

			if (this.mEventConfig != null && !StringUtils.isEmpty(mEventConfig.getId())) {
				MicroAppListAdapter aa = new MicroAppListAdapter(mContext, R.layout.microapps_list_items, gridList);
				this.setAdapter(aa);

				this.setOnItemClickListener(new MicroappNavigationClickHandler(getContext(), new MicroappNavigationClickHandler.MicroAppSelectedCallback() {

					@Override
					public void onItemSelected(HashMap<String, Object> configuration, View view) {
						// This runs before the handler stores the new position, so
						// resetPreviousViewBackground still finds the old one.
						resetPreviousViewBackground();
						setSelectedMicroapp(view, true);
						callback.onItemSelected(configuration, view);
					}
				}));

				zipAssetLoader = new ZipAssetLoader((FragmentActivity) mContext);
				return true;
			}
		}

		return false;
	}

	private List<Grid> getGridList() {
		if (mEventConfig == null) {
			return new ArrayList<Grid>();
		}
		// Copied so that removing the leads entry leaves the config's own list unchanged.
		List<Grid> gridList = new ArrayList<Grid>(mEventConfig.getConfiguration().getGrid());

		// Remove Lead Micro-App Grid if the user not an Exhibitor
		if (!StateManager.isCurrentUserAnExhibitor(mContext) && this.mEventConfig != null) {
			Grid leadMicroAppGrid = Grid.getLeadsMicroAppGridObject(gridList);
			if (leadMicroAppGrid != null)
				gridList.remove(leadMicroAppGrid);
		}
		return gridList;
	}

	private void resetPreviousViewBackground() {
		
		int lastSeletedPosition = StateManager.getMenuSelectedItem(mContext);
		// Adapter positions become child indexes by subtracting the first visible position, so a
		// selected position of 7 with 5 first visible gives child 2. A row scrolled out of view
		// yields null and is left alone.
		mLastSelectedView = this.getChildAt(lastSeletedPosition - this.getFirstVisiblePosition());
		if (mLastSelectedView != null) {
			setSelectedMicroapp(mLastSelectedView, false);
		}
	}

	private void setSelectedMicroapp(View view, boolean selected) {
		if (view != null) {
			TextView microappNameTextView = (TextView) view.findViewById(R.id.microapp_name_textView);
			if (microappNameTextView != null) {
				if (selected)
					microappNameTextView.setTypeface(null, Typeface.BOLD);
				else
					microappNameTextView.setTypeface(null, Typeface.NORMAL);
			}
		}
	}

	public void clearSelection() {
		resetPreviousViewBackground();
		mLastSelectedView = null;
		// Resetting to 0 means the first row is drawn bold the next time the adapter binds it.
		StateManager.setMenuSelectedItem(mContext, 0);
	}

	public class MicroAppListAdapter extends ArrayAdapter<Grid> {
		List<Grid> aGridList;
		Context mContext;

		public MicroAppListAdapter(Context context, int textViewResourceId, List<Grid> gridList) {
			super(context, textViewResourceId, gridList);
			aGridList = gridList;
			mContext = context;


		}

		@Override
		public int getCount() {
			return aGridList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Grid grid = aGridList.get(position);

			View view = convertView;
			Drawable image = null;
			// The QR scanner uses a bundled drawable; every other entry loads its icon through
			// zipAssetLoader.
			if (grid.getMicroAppsProperty().getMicroApps() == MicroApps.qrcodescanner) {
				image = mContext.getResources().getDrawable(R.drawable.qrcode);
			}

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.microapps_list_items, null);
			}

			ImageView microappImageView = (ImageView) view.findViewById(R.id.microapp_imageView);
			TextView microappNameTextView = (TextView) view.findViewById(R.id.microapp_name_textView);
			String title = Utils.getLocalizeString(mContext, grid.getTitle());
			microappNameTextView.setText(title);

			if (image != null) {
				microappImageView.setImageDrawable(image);
			} else {
				zipAssetLoader.loadImage(microappImageView, grid.getIcon(), CloudConfigFileManager.ImageType.GRID);
			}

			if (position < NUMBER_OF_PROMOTED_MICROAPPS) 
				view.setBackgroundDrawable(UIUtils.getNavDrawerStateListPromotedDrawable(mContext));
			 else 
				view.setBackgroundDrawable(UIUtils.getNavDrawerStateListDrawable(mContext));
			 
			
			// Set on every bind, bold or normal, because a recycled convertView may still carry
			// the bold typeface of another row.
			MicroappsNavigationListView.this.setSelectedMicroapp(view, position == StateManager.getMenuSelectedItem(mContext));


			return view;
		}

	}

}
