package me.welretor;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Objects;

/**
 * Notifies a change to the observers of the URI's descendants too, as Android's ContentService does (Robolectric's
 * own shadow only reaches the URI's observers and its ancestors' that watch descendants): a change notified on
 * items/ reaches a loader watching items/agenda/11.
 */
@Implements(ContentResolver.class)
public class DescendantNotifyingContentResolverShadow extends ShadowContentResolver {

	@Override
	@Implementation
	protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
		// Called first, so the URI's own observers and its ancestors' keep their usual
		// notification.
		super.notifyChange(uri, observer, flags);
		List<?> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
		String path = uri.getPath() == null ? "" : uri.getPath();
		// The trailing slash keeps /items from matching /itemsx. Path /items gives the prefix
		// /items/, which /items/agenda/11 starts with.
		String prefix = path.endsWith("/") ? path : path + "/";
		for (Object entry : entries) {
			Uri watched = ReflectionHelpers.getField(entry, "uri");
			ContentObserver watcher = ReflectionHelpers.getField(entry, "observer");
			// The observer passed in is skipped. Watchers of the exact path don't start with the
			// prefix, so super's call stays their only notification.
			if (watcher != observer && Objects.equals(watched.getScheme(), uri.getScheme())
					&& Objects.equals(watched.getAuthority(), uri.getAuthority()) && watched.getPath() != null
					&& watched.getPath().startsWith(prefix)) {
				watcher.dispatchChange(false, uri);
			}
		}
	}
}
