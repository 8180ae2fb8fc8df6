/*
 * Adapts a list of Sticker objects into badge rows that show name, description and image. The list
 * is kept by reference, so its size and order drive getCount and getItem directly. On xhigh and
 * xxhigh screens the 2x image URL is used, and the normal URL otherwise. Images load through
 * ImageLoader with the supplied ImageFetcher.
 */
package me.welretor.views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.api.model.Sticker;
import me.welretor.image.ImageFetcher;
import me.welretor.image.ImageLoader;
import me.welretor.image.Utils;

import org.apache.commons.lang.StringUtils;

public class BadgesAdapter extends BaseAdapter {
	private Context context;
	private List<Sticker> listStickers;
	private ImageFetcher mImageFetcher;
	private int mDensityBucket;

	public BadgesAdapter(Context context, List<Sticker> listStickers,
			ImageFetcher imageFetcher) {
		this.context = context;
		this.listStickers = listStickers;
		mImageFetcher = imageFetcher;
		// The density bucket is computed once and reused for every row.
		mDensityBucket = Utils.getDensityBucket(context);

	}

	@Override
	public int getCount() {
		return listStickers.size();
	}

	@Override
	public Object getItem(int position) {
		return listStickers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(final int position) {
		// Giving each position its own view type means a row view is only handed back for the same
		// position, so a row never shows another sticker's content.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns. Math.max keeps it at least 1, so an
		// empty list still reports one type: 0 stickers gives 1.
		return Math.max(this.getCount(), 1);
	}

	@Override
	public View getView(final int position, View view, final ViewGroup arg2) {
		final Sticker sticker = (Sticker) getItem(position);
		final int stickerId = sticker.getStickerId();

		ViewCache viewCache;
		// A new row keeps a ViewCache in its tag; its stickerId is set only when the row is first
		// inflated and is not updated on reuse.
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.badge_single, arg2, false);
			viewCache = new ViewCache(view, stickerId);
			view.setTag(viewCache);
		} else {
			viewCache = (ViewCache) view.getTag();
		}
		ImageView imageView = (ImageView) viewCache.getView().findViewById(
				R.id.badge_image);
		TextView badgeName = (TextView) viewCache.getView().findViewById(
				R.id.badge_name);
		TextView badgeDescription = (TextView) viewCache.getView()
				.findViewById(R.id.badge_description);

		badgeName.setText(sticker.getName());
		badgeDescription.setText(sticker.getDescription());

		String stickerImageUrl;
		if (mDensityBucket == DisplayMetrics.DENSITY_XHIGH
				|| mDensityBucket == DisplayMetrics.DENSITY_XXHIGH) {
			stickerImageUrl = sticker.getImageUrl2x();
		} else {
			stickerImageUrl = sticker.getImageUrl();
		}

		// Blank or null URLs are skipped, so no load is started for a sticker without an image.
		if (!StringUtils.isEmpty(stickerImageUrl)) {

			ImageLoader.loadImage(context,imageView,
					mImageFetcher, stickerImageUrl,
					ImageLoader.PicassioScaleOptions.FIT);
		}

		return view;
	}

	public class ViewCache {
		private int stickerId;
		private View view;

		public ViewCache(View view, int stickerId) {
			this.stickerId = stickerId;
			this.view = view;
		}

		public View getView() {
			return view;
		}

		public void setStickerId(int stickerId) {
			this.stickerId = stickerId;
		}

		public int getStickerId() {
			return stickerId;
		}

	}
}
