/*
 * Each static call fetches one service from the application's ServiceProvider and hands it the
 * arguments, returning its answer unchanged. The class holds no state; the only values it adds
 * itself are the current user id, read from StateManager at call time, and the bundle and install
 * ids used when listing applications. Overloads without a date, activity or item id pass null to
 * the same service method. Every ResponseException from a service reaches the caller as thrown,
 * because nothing here catches or retries.
 */
package me.welretor.api;

import java.util.Date;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.impl.ServiceProvider;
import me.welretor.api.impl.base.Response;
import me.welretor.api.impl.base.SupplementalResponse;
import me.welretor.api.model.Admin;
import me.welretor.api.model.CurrentUserSettings;
import me.welretor.api.model.GlobalUser;
import me.welretor.api.model.ItemMessage;
import me.welretor.api.model.StickersLists;
import me.welretor.api.model.SurveyResponse;
import me.welretor.api.model.activityfeed.ActivityFeedGroup;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.v2.CheckinComment;
import me.welretor.api.model.v2.DataDump;
import me.welretor.api.model.v2.Image;
import me.welretor.api.model.v2.Item;
import me.welretor.api.model.v2.ItemRating;
import me.welretor.api.model.v2.Lead;
import me.welretor.api.model.v2.LikeCheckIn;
import me.welretor.api.model.v2.Metric;
import me.welretor.api.model.v2.OAuthPartner;
import me.welretor.api.model.v2.Showup;
import me.welretor.api.model.v2.User;
import me.welretor.api.model.v2.UserDump;
import me.welretor.api.model.v2.requests.CheckinPost;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.api.model.v2.requests.SurveyQuestionRequest;
import me.welretor.api.model.v2.responses.ShowupSupplementResponse;
import me.welretor.api.services.ResponseException;
import me.welretor.http.UploadProgressListener;

/**
 * The app's single entry to the server. Every call goes to a service of the ServiceProvider
 * that WelreTorApplication builds (and rebuilds on each initialize()).
 *
 * DDService calls some of these methods by name, with parameter types taken from the runtime
 * classes of its arguments (String, java.util.Date): those signatures must stay as they are.
 */
public final class ServerApi {

	/**
	 * Only the static methods are used, so no instance is ever needed.
	 */
	private ServerApi() {
	}

	/**
	 * Looked up on every call and never kept in a field, so each call uses whatever provider the
	 * application holds at that moment, including one built after an earlier call.
	 */
	private static ServiceProvider getServiceProvider() {
		return WelreTorApplication.getInstance().getServiceProvider();
	}

	/**
	 * Read afresh on each call, so after the stored user id changes the next call already sends
	 * the new id; callers never pass it themselves.
	 */
	private static String currentUserId() {
		return StateManager.getUserId(WelreTorApplication.getInstance());
	}

	/* ---------------- account and event ---------------- */

	public static List<GlobalUser> authenticateV2(String email, String password, String installId) throws ResponseException {
		// Credentials go to the admin v2 service together with the install id; the result is a
		// list of global users rather than a single user.
		return getServiceProvider().getAdminV2Service().authenticate(email, password, installId);
	}

	public static List<GlobalUser> authenticateGuest(String installId) throws ResponseException {
		// Needs only the install id, with no email or password.
		return getServiceProvider().getAdminV2Service().authenticateGuest(installId);
	}

	public static Boolean resetPasswordV2(String email) throws ResponseException {
		return getServiceProvider().getAdminV2Service().resetPassword(email);
	}

	public static List<Admin> listApplicationsV2() throws ResponseException {
		WelreTorApplication context = WelreTorApplication.getInstance();
		// Both ids come from StateManager on the application instance, so callers cannot list the
		// applications of another bundle or install.
		return getServiceProvider().getAdminV2Service().getApplications(StateManager.getBundleId(context), StateManager.getInstallId(context));
	}

	public static List<User> linkUser(String appId) throws ResponseException {
		return getServiceProvider().getAdminV2Service().linkUser(appId);
	}

	public static List<Admin> getAppConfigV2(String appId) throws ResponseException {
		return getServiceProvider().getAdminV2Service().getAppConfig(appId);
	}

	public static Boolean declareInterest() throws ResponseException {
		// Unlike the other account calls, this one goes to the older admin service, not the v2
		// one.
		return getServiceProvider().getAdminService().declareInterest();
	}

	public static String signWithOauth(String url) {
		// Has no throws clause: signing is done by the provider itself rather than by a remote
		// service, and the signed url string is returned.
		return getServiceProvider().signWithOauth(url);
	}

	/* ---------------- users ---------------- */

	public static CurrentUserSettings getCurrentUserSettings() throws ResponseException {
		// The current user id is supplied here, so callers pass nothing.
		return getServiceProvider().getUserV2Service().getCurrentUserSettings(currentUserId());
	}

	public static Boolean logout(String deviceId) throws ResponseException {
		// Only the device id comes from the caller; the user id is the current one.
		return getServiceProvider().getUserV2Service().logout(currentUserId(), deviceId);
	}

	public static User getUserById(String userId) throws ResponseException {
		return getServiceProvider().getUserV2Service().getUserById(userId);
	}

	public static User updateUser(User user) throws ResponseException {
		return getServiceProvider().getUserV2Service().updateUser(user);
	}

	public static User followUser(String userId) throws ResponseException {
		return getServiceProvider().getUserV2Service().followUser(userId);
	}

	public static User unfollowUser(String userId) throws ResponseException {
		return getServiceProvider().getUserV2Service().unfollowUser(userId);
	}

	public static Boolean updateUserOAuthToken(OAuthPartner partner, OAuthTokenRequest token) throws ResponseException {
		// The token is stored for the current user only; the partner picks which link is updated.
		return getServiceProvider().getUserV2Service().updateUserOAuthToken(currentUserId(), partner, token);
	}

	public static Boolean deleteUserOAuthToken(OAuthPartner partner) throws ResponseException {
		// Removes the current user's token for the given partner.
		return getServiceProvider().getUserV2Service().deleteUserOAuthToken(currentUserId(), partner);
	}

	public static Image uploadProfileImage(byte[] image, UploadProgressListener progressListener) throws ResponseException {
		// The progress listener is handed on so the caller can follow the upload of the image
		// bytes.
		return getServiceProvider().getUserV2Service().uploadProfileImage(currentUserId(), image, progressListener);
	}

	public static List<User> getUsersInApplication() throws ResponseException {
		return getServiceProvider().getUserV2Service().getUsersInApplication();
	}

	public static List<User> getUserMatches() throws ResponseException {
		return getServiceProvider().getUserV2Service().getUserMatches();
	}

	public static List<User> getUsersInUserGroup(String groupId) throws ResponseException {
		return getServiceProvider().getUserV2Service().getUsersInUserGroup(groupId);
	}

	public static List<User> searchUsersByName(String query) throws ResponseException {
		return getServiceProvider().getUserV2Service().searchUsersByName(query);
	}

	public static List<User> getUserFollowedBy(String userId) throws ResponseException {
		return getServiceProvider().getUserV2Service().getUserFollowedBy(userId);
	}

	public static List<User> getUserFollowing(String userId) throws ResponseException {
		return getServiceProvider().getUserV2Service().getUserFollowing(userId);
	}

	public static List<User> getLeaderboard() throws ResponseException {
		return getServiceProvider().getUserV2Service().getLeaderboard();
	}

	public static StickersLists getStickers(String userId) throws ResponseException {
		// Stickers come from the sticker service, not the user service.
		return getServiceProvider().getStickerService().getStickersByUserId(userId);
	}

	/* ---------------- items ---------------- */

	public static Item getItemById(String itemId) throws ResponseException {
		// Same as the two-argument overload called with a null activity id.
		return getServiceProvider().getItemsV2Service().getItemById(itemId, null);
	}

	public static Item getItemById(String itemId, String activityId) throws ResponseException {
		return getServiceProvider().getItemsV2Service().getItemById(itemId, activityId);
	}

	public static List<ItemRating> getItemRatings(String itemId) throws ResponseException {
		return getServiceProvider().getItemsV2Service().getItemRatings(itemId);
	}

	public static ItemRating createItemRating(String ratingId, String itemId, int rating, String review, String activityId) throws ResponseException {
		// The star value and review pass through unchecked; any range rule is left to the service.
		return getServiceProvider().getItemsV2Service().createItemRating(ratingId, itemId, rating, review, activityId);
	}

	public static Item createFavorite(String userId, String itemId, String activityId) throws ResponseException {
		// Favourites take an explicit user id, unlike the profile calls that use the current user.
		return getServiceProvider().getItemsV2Service().createFavorite(userId, itemId, activityId);
	}

	public static Item deleteFavorite(String userId, String itemId, String activityId) throws ResponseException {
		return getServiceProvider().getItemsV2Service().deleteFavorite(userId, itemId, activityId);
	}

	public static Showup createShowup(String itemId) throws ResponseException {
		return getServiceProvider().getItemsV2Service().createShowup(itemId);
	}

	public static ItemMessage sendMessage(String itemId, String body) throws ResponseException {
		return getServiceProvider().getItemsV2Service().sendMessage(itemId, body);
	}

	/* ---------------- leads ---------------- */

	public static List<Lead> getLeads() throws ResponseException {
		// Returns every lead the lead service reports, with no filter applied here.
		return getServiceProvider().getLeadBaseService().getAllLeads();
	}

	public static List<Lead> createLead(Lead lead) throws ResponseException {
		// Returns a list from the service rather than the single created lead.
		return getServiceProvider().getLeadBaseService().createLead(lead);
	}

	public static List<Lead> sendInformationRequest(String itemId) throws ResponseException {
		// Both information request calls answer with a lead list.
		return getServiceProvider().getLeadBaseService().sendInformationRequest(itemId);
	}

	public static List<Lead> cancelInformationRequest(String itemId) throws ResponseException {
		return getServiceProvider().getLeadBaseService().cancelInformationRequest(itemId);
	}

	/* ---------------- surveys ---------------- */

	public static SurveyQuestionRequest answerFreeFormQuestion(String surveyId, String questionId, String answer, String itemId, String activityId) throws ResponseException {
		// Wraps the free text as the response value together with the item it concerns; the item
		// id may be null, as the shorter overload passes.
		SurveyResponse surveyResponse = new SurveyResponse();
		surveyResponse.setItemId(itemId);
		surveyResponse.setValue(answer);
		return getServiceProvider().getSurveyService().answerQuestion(surveyId, questionId, surveyResponse, activityId);
	}

	public static SurveyQuestionRequest answerFreeFormQuestion(String surveyId, String questionId, String answer, String activityId) throws ResponseException {
		// For answers not tied to an item: forwards with a null item id.
		return answerFreeFormQuestion(surveyId, questionId, answer, null, activityId);
	}

	/* ---------------- activity feed ---------------- */

	public static List<ActivityFeedGroup> getActivityFeedGroups() throws ResponseException {
		// Same as the Date overload called with null.
		return getServiceProvider().getActivityFeedV2Service().getActivityGroups(null);
	}

	public static List<ActivityFeedGroup> getActivityFeedGroups(Date modifiedBefore) throws ResponseException {
		return getServiceProvider().getActivityFeedV2Service().getActivityGroups(modifiedBefore);
	}

	public static List<ActivityFeedGroup> getActivityFeedForUser(String userId) throws ResponseException {
		return getServiceProvider().getActivityFeedV2Service().getActivitiesForUser(userId, null);
	}

	public static List<ActivityFeedGroup> getActivityFeedForUser(Date modifiedBefore, String userId) throws ResponseException {
		// The caller passes the date first, but the service takes the user id first, so the order
		// is swapped here; keep this order when editing, since the signature must stay as it is.
		return getServiceProvider().getActivityFeedV2Service().getActivitiesForUser(userId, modifiedBefore);
	}

	public static SupplementalResponse<List<ActivityFeedGroup>, ShowupSupplementResponse> getActivityFeedForItem(String itemId) throws ResponseException {
		// Returns the supplemental wrapper, so the caller receives the show-up supplement
		// alongside the groups.
		return getServiceProvider().getActivityFeedV2Service().getActivitiesForItem(itemId, null);
	}

	public static SupplementalResponse<List<ActivityFeedGroup>, ShowupSupplementResponse> getActivityFeedForItem(Date modifiedBefore, String itemId) throws ResponseException {
		// As with the user feed, the date and the item id are swapped when forwarded.
		return getServiceProvider().getActivityFeedV2Service().getActivitiesForItem(itemId, modifiedBefore);
	}

	public static ActivityFeedItem getActivityFeedItem(String activityId) throws ResponseException {
		return getServiceProvider().getActivityFeedV2Service().getActivity(activityId);
	}

	public static Response<ActivityFeedItem> checkin(CheckinPost checkinPost) throws ResponseException {
		// Returns the whole envelope instead of just the value, so the caller can read the
		// confirmation that comes with the check-in.
		return getServiceProvider().getActivityFeedV2Service().createCheckin(checkinPost);
	}

	public static ActivityFeedItem deleteCheckin(String activityId) throws ResponseException {
		return getServiceProvider().getActivityFeedV2Service().deleteCheckin(activityId);
	}

	public static CheckinComment createComment(String activityId, CheckinComment comment) throws ResponseException {
		return getServiceProvider().getActivityFeedV2Service().createComment(activityId, comment);
	}

	public static LikeCheckIn createLike(String activityId) throws ResponseException {
		return getServiceProvider().getActivityFeedV2Service().createLike(activityId);
	}

	public static void deleteLike(String activityId) throws ResponseException {
		// Returns nothing; a failure is seen only as the ResponseException.
		getServiceProvider().getActivityFeedV2Service().deleteLike(activityId);
	}

	public static Image uploadImage(String activityId, byte[] image, UploadProgressListener progressListener) throws ResponseException {
		return getServiceProvider().getActivityFeedV2Service().uploadImage(activityId, image, progressListener);
	}

	/* ---------------- notifications, metrics, dumps ---------------- */

	public static Boolean markNotificationRead(String notificationId) throws ResponseException {
		return getServiceProvider().getNotificationService().markNotificationRead(notificationId);
	}

	public static Boolean markAllNotificationsRead() throws ResponseException {
		return getServiceProvider().getNotificationService().markAllNotificationsRead();
	}

	public static Boolean syncMetric(List<Metric> metrics) throws ResponseException {
		// The metric list is sent as given.
		return getServiceProvider().getUtilitiesService().syncMetric(metrics);
	}

	public static DataDump getDataDump() throws ResponseException {
		return getServiceProvider().getUtilitiesService().getDataDump();
	}

	public static UserDump getUserDump() throws ResponseException {
		// The user dump is fetched through the user service for the current user, whereas
		// getDataDump goes through the utilities service with no user id.
		return getServiceProvider().getUserV2Service().getUserDump(currentUserId());
	}
}
