/*
 * Likes or unlikes an activity feed item through ApiCaller and reports the new state to an
 * optional callback. Liking does all its work in callApi on the background thread: the server
 * call, the item's like list, UserContextCache, the ActivityTable insert and an
 * ActivityGroupModifiedEvent. Unliking calls the server in the background, then updates the cache,
 * the list and the stored item in onCallback. Both calls use the two-argument ApiCaller
 * constructor, so no dialog or toast appears. On a ResponseException the callback is not invoked.
 */
package me.welretor.action;

import android.content.Context;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.v2.LikeCheckIn;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCache;
import me.welretor.db.tables.ActivityTable;
import me.welretor.image.Utils;
import me.welretor.views.activityfeed.ActivityGroupModifiedEvent;
import me.welretor.views.activityfeed.UpdateActivityFeedItemTask;

public class CheckinLiker {
    /**
     * May be null; each success path checks it before calling.
     */
    private LikeCheckinCallback mCallback;
    private Context mContext;

    public interface LikeCheckinCallback {
        public void callback(ActivityFeedItem activity, boolean isLiked);
    }

	public CheckinLiker(Context context, LikeCheckinCallback callback) {
		mContext = context;
        mCallback = callback;
	}

	public void likeCheckin(final ActivityFeedItem activity) {
		ApiCaller<LikeCheckIn> apiCaller = new ApiCaller<LikeCheckIn>(mContext, mContext.getString(R.string.like)) {

			@Override
			protected LikeCheckIn callApi(Object... args) throws ResponseException {
				LikeCheckIn like = ServerApi.createLike(activity.getId());

                List<LikeCheckIn> likes = activity.getLikes();

                // An item with no likes yet gets a new list, which is set back on the item below.
                if (likes == null) {
                    likes = new ArrayList<LikeCheckIn>();
                }
                likes.add(like);

				activity.setLikes(likes);
                UserContextCache.getInstance().storeLike(like.getCheckInId());
				// Writes the item's updated values, including the new like, through the content
				// resolver while still off the UI thread.
				mContext.getContentResolver().insert(ActivityTable.CONTENT_URI, activity.getContentValues(Utils.createGsonParser()));
				EventBus.getDefault().post(new ActivityGroupModifiedEvent(activity.getActivityGroupId()));
				return like;
			}

			@Override
			protected void onCallback(LikeCheckIn like, Object... args) {
				super.onCallback(like, args);

				if (null != mCallback) {
					mCallback.callback(activity, true);
				}
			}
		};
		apiCaller.doCall();
	}

	public void deleteCheckin(final ActivityFeedItem activity) {
		ApiCaller<LikeCheckIn> apiCaller = new ApiCaller<LikeCheckIn>(mContext, mContext.getString(R.string.like)) {
            @Override
            protected LikeCheckIn callApi(Object... args) throws ResponseException {
                    ServerApi.deleteLike(activity.getId());
                    return null;
            }

			@Override
			protected void onCallback(LikeCheckIn like, Object... args) {
				super.onCallback(like, args);

                // The cache entry is removed by the mapping id, while the server call used getId.
                UserContextCache.getInstance().deleteLike(activity.getMappingId());

				List<LikeCheckIn> likes = activity.getLikes();
                String userId = StateManager.getUserId(mContext);
                if (null != likes) {
                    // Removes only the first like whose user id matches the signed-in user's, then
                    // stops. If no like matches, the list is left unchanged.
                    for (int likeIndex = 0; likeIndex < likes.size(); ++likeIndex) {
                        LikeCheckIn currentLike = likes.get(likeIndex);
                        if (currentLike.getUser().getId().equals(userId)) {
                            
                            likes.remove(likeIndex);
                            break;
                        }
                    }
                }

				// The stored item is updated before the callback sees the new state.
				new UpdateActivityFeedItemTask(mContext, activity).execute();
                if (null != mCallback) {
                    mCallback.callback(activity, false);
                }
			}
		};
		apiCaller.doCall();
	}
}
