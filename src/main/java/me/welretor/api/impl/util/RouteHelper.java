/*
 * Turns a route string into a Route model and then into an Intent for the screen it names.
 * getRouteModelFromRoute splits the string on slashes and takes the type from its scheme or second
 * segment. Any failure while reading a tt or dd route becomes the ERROR type. getIntentFromRoute
 * switches on that type, delegates to each screen's intent factory, and falls back to the activity
 * feed.
 */
package me.welretor.api.impl.util;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

import me.welretor.api.model.Route;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.AgendaListFragmentActivity;
import me.welretor.ui.StartSurveyFragmentActivity;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.MicroAppErrorFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.phone.WebsiteFragmentActivity;

import org.apache.commons.lang.StringUtils;

/**
 * Provides utility methods to convert a {@link Route} object into an {@link Intent}
 *
 */
public class RouteHelper {

	public static Route getRouteModelFromRoute(final String route) {
		final Route routeModel = new Route();
		// The whole route is the default item id. It is kept for null, empty or single-segment
		// input and for unrecognized schemes.
		routeModel.setItemId(route);
		if (route != null && route.length() > 0) {
			final String[] splitRoute = route.split("/+");
			if (splitRoute.length >= 2) {
				try {
					if (splitRoute[0].toLowerCase(Locale.US).startsWith("http")) {
						routeModel.setType(Route.RouteType.WEB);
						routeModel.setItemId(route);
					} else if (splitRoute[0].toLowerCase(Locale.US).startsWith("tt") || splitRoute[0].toLowerCase(Locale.US).startsWith("dd")) {
						routeModel.setType(splitRoute[1]);
						if (splitRoute[1].toLowerCase(Locale.US).equals("survey")) {
							// A survey route needs a third segment that is neither blank nor 0.
							// With only two segments the index throws, and the catch below marks
							// the route ERROR. A route containing v2 anywhere, in any case, is
							// marked ERROR the same way.
							if (StringUtils.isBlank(splitRoute[2]) || splitRoute[2].equalsIgnoreCase("0")) {
								throw new MalformedDDUrlException();
							} else if (StringUtils.containsIgnoreCase(route, "v2")) {
								throw new MalformedDDUrlException();
							}
							routeModel.setSurveyId(splitRoute[2]);
							// The item id comes from the fourth segment only when there are
							// exactly four segments and that segment is not 0. Otherwise the item
							// id is cleared.
							if (splitRoute.length == 4 && !splitRoute[3].equalsIgnoreCase("0")) {
								routeModel.setItemId(splitRoute[3]);
							} else {
								routeModel.setItemId(null);
							}
						} else {
							// No survey id, but the type might be "item", so we'll always set item id
							if (splitRoute.length >= 3) {
								routeModel.setItemId(splitRoute[2]);
							}
						}
					
					}
				} catch (final Exception e) {
					routeModel.setType(Route.RouteType.ERROR);
				}
			}
		}
		return routeModel;
	}
	
	public static Intent getIntentFromRoute(final String route, final Context context, final String activityId) {
		final Route routeModel = getRouteModelFromRoute(route);
		final Intent intent;
		switch (routeModel.getType()) {
		case WEB: {
			intent = new Intent(context, WebsiteFragmentActivity.class);
			// The web screen receives the full original URL, not a single segment.
			intent.putExtra("ARGS",routeModel.getItemId());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		}
		case SURVEY: {
			intent = StartSurveyFragmentActivity.createIntent(context, routeModel.getSurveyId(), routeModel.getItemId(), activityId);
			break;
		}
		case AGENDA: {
			intent = AgendaListFragmentActivity.createIntent(context,routeModel.getItemId());
			break;
		}
		case ITEM:
			final String itemId = routeModel.getItemId();
			intent = ItemDetailsFragmentActivity.createItemDetailsIntent(itemId,context,activityId);
			break;
		case PROFILE: {
			final String profileId = routeModel.getItemId();
			intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(profileId,context);
			break;
		}
		case CHECKIN: {
			final String checkInId =routeModel.getItemId();
			// A check-in route carries a check-in id that is converted to an activity id. ACTIVITY
			// routes below pass their id through unchanged.
			intent = CheckinCommentsFragmentActivity.createIntent(context, null, ActivityFeedItem.createActivityIdFromCheckinId(checkInId), null, false);
			break;
		}
		case ACTIVITY_FEED:
			intent = ActivityFeedFragmentActivity.createIntent(context);
			break;
		case ACTIVITY: {
			final String aId =routeModel.getItemId();
			intent = CheckinCommentsFragmentActivity.createIntent(context,null,aId,null,false);
			break;
		}
		case ERROR:
			intent = MicroAppErrorFragmentActivity.createIntent(context,route);
			break;
		
		default:
			intent = ActivityFeedFragmentActivity.createIntent(context);
			break;
		}
		return intent;
	}
}
