/*
 * Builds styled and clickable SpannableStrings for user names, items, attendee lists and
 * activity-feed sentences. Clickable spans capture a Context and ids, and on click start the
 * matching details, profile or user-list activity. createActivityFeedSpan formats a string
 * resource with one text per argument. It then finds each text in the result in order, gives it
 * its own span, and gives the gaps black spans.
 */
package me.welretor.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.activityfeed.ActivityTarget;
import me.welretor.api.model.v2.User;
import me.welretor.text.BlackSpan;
import me.welretor.text.ClickableItemSpan;
import me.welretor.text.ClickableUserListSpan;
import me.welretor.text.ClickableUsernameSpan;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.phone.UsersFragmentActivity;

public class SpannableUtils {

	private static final String TAG = LogUtils.getTag(SpannableUtils.class);
	/**
	 * Trims, splits on runs of whitespace and keeps the first word plus the second word's initial.
	 * For example, "  Jane   Doe Smith " gives "Jane D."; null gives "".
	 */
	public static String getUserDisplayName(String unTrimmedText) {
		String nameString = "";
		if (unTrimmedText != null) {
			unTrimmedText=unTrimmedText.trim();
			String[] nameArray = unTrimmedText.split("\\s+");
			
			if (nameArray!=null && nameArray.length>1) {
				nameString = nameArray[0] + " " + nameArray[1].charAt(0) + ".";
			} else if (nameArray!=null && nameArray.length==1) {
				nameString = nameArray[0];
			} else {
				nameString = unTrimmedText;
			}
		}
		return nameString;
	}

	/**
	 * Creating a span with a custom color and making it bold.
	 */
	public static SpannableString createColoredSpannableString(String text,
			final int color) {
		// updateDrawState is overridden so the text is drawn bold as well as in the given color.
		SpannableString spannableFirstName = new SpannableString(text);
		spannableFirstName.setSpan(new ForegroundColorSpan(color) {
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(color);
				ds.setTypeface(Typeface.DEFAULT_BOLD);
			}
		}, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableFirstName;
	}

	/**
	 * Creates a span that is black and bold or plain depending on the bold
	 * argument.
	 */
	public static SpannableString createBlackSpannableString(String text,
			final boolean bold) {
		SpannableString spannableName = new SpannableString(text);
		spannableName.setSpan(new ForegroundColorSpan(Color.BLACK) {

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(Color.BLACK);
				if (bold) {
					ds.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					ds.setTypeface(Typeface.DEFAULT);
				}
			}
		}, 0, spannableName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableName;
	}

	public static SpannableString createBlackSpannableString(String text) {

		return createBlackSpannableString(text, false);
	}

	public static SpannableString createUserListSpan(final Context context,
			final List<ActivityFeedItem> activities, final int linkColor) {

		// The label is the count of items followed by the attendees string, for example "3 " plus
		// that text.
		String usersString = activities.size() + " " + context.getString(R.string.attendees);
		SpannableString spannableUsers = new SpannableString(usersString);
		spannableUsers.setSpan(new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(linkColor);
				ds.setTypeface(Typeface.DEFAULT);
			}

			@Override
			public void onClick(View widget) {
				// Ids are collected at click time from the captured list, in list order, with
				// duplicates kept; each item's getSource() must be non-null.
				List<String> userIds = new ArrayList<String>();
				for (ActivityFeedItem feedItem: activities) {
					userIds.add(feedItem.getSource().getId());
				}
				Intent intent = UsersFragmentActivity.createUserListIntent(context, userIds);
				context.startActivity(intent);
			}

		}, 0, spannableUsers.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableUsers;
	}

	public static SpannableString createSpannableItemString(final Context context,
			String itemTitle, final String itemId, final String activityId, final int linkColor) {

		SpannableString spannableTitle = new SpannableString(itemTitle);
		spannableTitle.setSpan(new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(linkColor);
				ds.setTypeface(Typeface.DEFAULT);
			}

			@Override
			public void onClick(View widget) {
				// The item id and the current activity id are bound when the span is created.
				Intent intent = ItemDetailsFragmentActivity
						.createItemDetailsIntent(itemId, context, activityId);
				context.startActivity(intent);
			}

		}, 0, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableTitle;
	}

	public static SpannableString createSpannableUsernameString(
			final Context context, final String userNameText,
			final String userId, final String currentActivityId, final int linkColor) {

		SpannableString spannableTitle = new SpannableString(userNameText);
		spannableTitle.setSpan(new ClickableSpan() {

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(linkColor);
				ds.setTypeface(Typeface.DEFAULT);
			}

			@Override
			public void onClick(View widget) {

				Intent intent = ProfileDisplayFragmentActivity
						.createProfileActivityIntent(userId, context,
								currentActivityId);
				context.startActivity(intent);

			}

		}, 0, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableTitle;
	}
	
	/**
	 * Uses the user's view name as the text and user.getId() as the profile target.
	 */
	public static SpannableString createSpannableUsernameString(
			final Context context, final User user, final String currentActivityId, final int linkColor) {
		String userName = user.createUserViewName();
		
		return createSpannableUsernameString(context, userName, user.getId(), currentActivityId, linkColor);
	}
	

	/**
	 * Create a spannable string from a formatted Android string
	 * 
	 * @param stringId
	 *            : The id of the formatted string
	 * @param args
	 *            : A list of arguments in order of appearance. Can be
	 *            User, ActivityTarget, a List<ActivityFeedItem> or any other
	 *            object, which is shown as plain text
	 */
	public static SpannableString createActivityFeedSpan(Context context, ActivityFeedItem activity, int stringId, Object... args) {
		// Arguments must appear in the formatted string in the same order they were passed, and
		// each arg must be non-null, because toString and the text lookups below depend on both.
		// Sentinel lookups run inside the try block, so an empty args list or an argument text the
		// search cannot find is logged, and the partly spanned string is returned.
		String[] strings = new String[args.length];
		CharacterStyle[] spans = new CharacterStyle[args.length];
		for (int i = 0; i < args.length; i++) {
			Object obj = args[i];
			if (obj instanceof User) {
				User user = (User) obj;
				strings[i] = user.createUserViewName();
				spans[i] = new ClickableUsernameSpan(context, user.getId(), activity.getActivityId());
			} 
			else if (obj instanceof ActivityTarget) {
				ActivityTarget target = (ActivityTarget) obj;
				strings[i] = target.getName();
				// A data type of "item" (any case) makes the target an item link; every other type
				// is treated as a user link.
				if (target.getDataType().equalsIgnoreCase("item")) {
					spans[i] = new ClickableItemSpan(context, target.getId() + "", activity.getActivityId());
				} else {
					spans[i] = new ClickableUsernameSpan(context, target.getId(), activity.getActivityId());
				}
			} 
			else if (obj instanceof List<?>) {
				// Any List is cast to ActivityFeedItem; its size fills the num_users string.
				List<ActivityFeedItem> list = (List<ActivityFeedItem>) obj;
				strings[i] = context.getString(R.string.num_users,
						list.size());
				spans[i] = new ClickableUserListSpan(context, list);
			} 
			else {
				strings[i] = obj.toString();
				spans[i] = new BlackSpan();
			}
		}
		// The strings array is passed as the format arguments, so the placeholders must take
		// strings.
		String s = context.getString(stringId, (Object[]) strings);
		SpannableString span = new SpannableString(s);
		try {
			// Trace for "%1$s likes %2$s" with "Ann B." and "Cake": s is "Ann B. likes Cake". The
			// leading black span is [0,0), arg 0 is [0,6), the gap is black [6,12), arg 1 is
			// [12,16), and the trailing black span runs [16,16).
			span.setSpan(new BlackSpan(), 0, s.indexOf(strings[0]),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			int prev = s.indexOf(strings[0]);
			for (int i = 0; i < strings.length; i++) {
				String arg = strings[i];
				int next = prev + arg.length();
				span.setSpan(spans[i], prev, next, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				prev = next;
				if (i < strings.length - 1) {
					String nextArg = strings[i + 1];
					// The next argument is searched only from the end of the previous one, so an
					// argument text that also appears earlier in the literal text is not mistaken
					// for it.
					next = s.indexOf(nextArg, prev);
					span.setSpan(new BlackSpan(), prev, next, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					prev = next;
				}
			}
			String lastSpan = strings[strings.length - 1];
			// lastIndexOf finds the final argument's last occurrence; the remainder of the string
			// after it is black.
			span.setSpan(new BlackSpan(), s.lastIndexOf(lastSpan)+ lastSpan.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
			Log.e(TAG, "Error creating spannable for activity feed string: " + s, e);
		}

		return span;
	}
}
