package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

import me.welretor.R;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.image.Utils;
import me.welretor.ui.phone.WebsiteFragmentActivity;

/**
 * Web view client of the inline HTML descriptions (item info, session details): a link the user taps opens outside
 * the small description view, app routes (dd:// / tt://) go to their screen, web pages to the in-app web screen and
 * anything else (tel:, mailto:, ...) to the app that handles it.
 */
public class ItemDetailsWebViewClient extends WebViewClient {

	private Context mContext;

	public ItemDetailsWebViewClient(Context context) {
		mContext = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Locale.US keeps the lowercase check independent of the device language. The url is
		// passed on in its original case. A null url throws here.
		final String lowerUrl = url.toLowerCase(Locale.US);
		if (lowerUrl.startsWith("dd://") || lowerUrl.startsWith("tt://")) {
			mContext.startActivity(RouteHelper.getIntentFromRoute(url, mContext, null));
		} else if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
			mContext.startActivity(WebsiteFragmentActivity.createIntent(mContext, url));
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// startActivity throws when no app handles the intent, so that case shows a toast
			// instead.
			if (Utils.canIntentBeHandled(mContext, intent)) {
				mContext.startActivity(intent);
			} else {
				Toast.makeText(mContext, R.string.action_cannot_be_handled, Toast.LENGTH_SHORT).show();
			}
		}
		// Always consumed: the description view itself never navigates.
		return true;
	}
}
