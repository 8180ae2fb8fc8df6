/*
 * Builds one of each API service through the subclass factory methods and wires each to the same
 * request executor and service info, so credentials and the authentication mode set here apply to
 * all of them at once. The constructor fixes the order: each create method runs, then its result
 * receives the shared executor and info before the next one is built. Credential and signing calls
 * go straight to the executor, and the authentication method is kept there only as an OAuth on or
 * off flag. Callers then fetch services through the getters, and a service handed to a setter is
 * stored exactly as given.
 */
package me.welretor.api.impl;

import me.welretor.WelreTorApplication;
import me.welretor.api.RequestExecutor;
import me.welretor.api.SigningMethod;
import me.welretor.api.impl.base.AdminBaseService;
import me.welretor.api.impl.base.LeadBaseService;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.model.v2.services.ActivityFeedV2Service;
import me.welretor.api.model.v2.services.AdminV2Service;
import me.welretor.api.model.v2.services.ItemsV2Service;
import me.welretor.api.model.v2.services.ListV2Service;
import me.welretor.api.model.v2.services.NotificationService;
import me.welretor.api.model.v2.services.SurveysV2Service;
import me.welretor.api.model.v2.services.UserV2Service;
import me.welretor.api.model.v2.services.UtilitiesService;
import me.welretor.api.services.StickerService;
import me.welretor.image.Utils;

public abstract class ServiceProvider {

	/**
	 * Shared by every service built in the constructor, so a credential or OAuth change made
	 * through this provider affects later requests from all of them.
	 */
	private RequestExecutor requestExecutor;
	/**
	 * Source of the API base URLs; besides being handed to each service, createJavaScriptSDKUrl
	 * reads its V2 URL directly.
	 */
	private ServiceInfo serviceInfo;

	private AdminBaseService adminService;
	private SurveysV2Service surveyService;
	private ActivityFeedV2Service activityFeedV2Service;
	private LeadBaseService leadBaseService;
	private AdminV2Service adminV2Service;
	private UserV2Service userV2Service;
	private ItemsV2Service itemsV2Service;
	private ListV2Service listV2Service;
	private UtilitiesService utilitiesService;
	private StickerService stickerService;
	private NotificationService notificationService;

	/**
	 * The create factories run inside this superclass constructor, before the subclass's own field
	 * initializers and constructor body, so a factory must not rely on subclass instance state. A
	 * factory that returns null fails with NullPointerException at the setter call that follows
	 * it.
	 */
	public ServiceProvider(RequestExecutor requestExecutor, ServiceInfo serviceInfo) {
		this.requestExecutor = requestExecutor;
		this.serviceInfo = serviceInfo;

		// Every service gets the executor and the info immediately after creation, so none of them
		// can be reached through a getter without both.
		adminService = createAdminService();
		adminService.setRequestsExecutor(this.requestExecutor);
		adminService.setServiceInfo(this.serviceInfo);

		surveyService = createSurveyService();
		surveyService.setRequestsExecutor(this.requestExecutor);
		surveyService.setServiceInfo(this.serviceInfo);

		activityFeedV2Service = createActivityV2Service();
		activityFeedV2Service.setRequestsExecutor(this.requestExecutor);
		activityFeedV2Service.setServiceInfo(this.serviceInfo);

		leadBaseService = createLeadBaseService();
		leadBaseService.setRequestsExecutor(this.requestExecutor);
		leadBaseService.setServiceInfo(this.serviceInfo);

		adminV2Service = createAdminV2Service();
		adminV2Service.setRequestsExecutor(this.requestExecutor);
		adminV2Service.setServiceInfo(this.serviceInfo);

		userV2Service = createUserV2Service();
		userV2Service.setRequestsExecutor(this.requestExecutor);
		userV2Service.setServiceInfo(this.serviceInfo);

		itemsV2Service = createItemsV2Service();
		itemsV2Service.setRequestsExecutor(this.requestExecutor);
		itemsV2Service.setServiceInfo(this.serviceInfo);

		listV2Service = createListV2Service();
		listV2Service.setRequestsExecutor(this.requestExecutor);
		listV2Service.setServiceInfo(this.serviceInfo);

		utilitiesService = createUtilitiesService();
		utilitiesService.setRequestsExecutor(this.requestExecutor);
		utilitiesService.setServiceInfo(this.serviceInfo);

		stickerService = createStickerService();
		stickerService.setRequestsExecutor(this.requestExecutor);
		stickerService.setServiceInfo(this.serviceInfo);

		notificationService = createNotificationService();
		notificationService.setRequestsExecutor(this.requestExecutor);
		notificationService.setServiceInfo(this.serviceInfo);
	}

	/**
	 * Stored in the shared executor, so every service signs its later requests with these values.
	 */
	public void setCredentials(String userId, String passwordToken) {
		requestExecutor.setCredentials(userId, passwordToken);
	}
	
	public void setBundleCredentials(String bundleId, String bundleKey) {
		requestExecutor.setBundleCredentials(bundleId, bundleKey);
	}
	
	public void setSignWithBundle(boolean isSignWithBundleKey){
		requestExecutor.setSignWithBundle(isSignWithBundleKey);
	}
	
	public String signWithOauth(String url){
		return requestExecutor.signWithOAuth(url);
	}

	/**
	 * Example: fragment "items?id=5" already has a query, so the result is the V2 URL +
	 * "/items?id=5&allowhtml=true&binaryVersion=<version>&sdk=true"; without a "?" the allowhtml
	 * parameter opens the query instead.
	 */
	public String createJavaScriptSDKUrl(String apiFragment) {
		String url;
		if (apiFragment.contains("?")) {
			url = serviceInfo.getApiV2Url() + "/" + apiFragment + "&allowhtml=true";
		} else { 
			url = serviceInfo.getApiV2Url() + "/" + apiFragment + "?allowhtml=true";
		}
		String appVersion = Utils.getAppVersion(WelreTorApplication.getInstance());
		url += "&binaryVersion=" + appVersion;
		url += "&sdk=true";
		// The finished URL, version and sdk parameters included, is signed with the user password
		// token method, so the signature covers every appended parameter.
		return requestExecutor.signWithOAuth(url, SigningMethod.USER_PASSWORD_TOKEN);
	}

	public void clearCredentials() {
		// Passing null for both values clears the user credentials in the executor for every
		// service at once; bundle credentials set earlier are not touched here.
		requestExecutor.setCredentials(null, null);
	}

	/**
	 * Maps the enum onto the executor's OAuth flag; a null method matches neither branch and ends
	 * in IllegalArgumentException.
	 */
	public void setAuthenticationMethod(AuthenticationMethod method) {
		if (method == AuthenticationMethod.SIMPLE) {
			requestExecutor.setUseOAuth(false);
		}
		else if (method == AuthenticationMethod.OAUTH) {
			requestExecutor.setUseOAuth(true);
		}
		else {
			throw new IllegalArgumentException("Unknown authentication method " + method);
		}

	}
	
	public AuthenticationMethod getAuthenticationMethod() {
		// Derived from the executor's flag rather than stored here, so a change made directly on
		// the executor shows up in this result.
		return requestExecutor.isUseOAuth() ? AuthenticationMethod.OAUTH : AuthenticationMethod.SIMPLE;
	}
	
	public AdminBaseService getAdminService() {
		return adminService;
	}

	public SurveysV2Service getSurveyService() {
		return surveyService;
	}
	
	public LeadBaseService getLeadBaseService() {
		return leadBaseService;
	}
	
	public AdminV2Service getAdminV2Service() {
		return adminV2Service;
	}

	/**
	 * The replacement is only stored; unlike the services built in the constructor it receives no
	 * executor or service info here, so the caller must configure it before use.
	 */
	public void setAdminV2Service(AdminV2Service adminV2Service) {
		this.adminV2Service = adminV2Service;
	}
	
	public ActivityFeedV2Service getActivityFeedV2Service() {
		return activityFeedV2Service;
	}

	public void setActivityFeedV2Service(ActivityFeedV2Service activityFeedV2Service) {
		this.activityFeedV2Service = activityFeedV2Service;
	}

	public UserV2Service getUserV2Service() {
		return userV2Service;
	}

	public void setUserV2Service(UserV2Service userV2Service) {
		this.userV2Service = userV2Service;
	}

	public ItemsV2Service getItemsV2Service() {
		return itemsV2Service;
	}

	public void setItemsV2Service(ItemsV2Service itemsV2Service) {
		this.itemsV2Service = itemsV2Service;
	}

	public UtilitiesService getUtilitiesService() {
		return utilitiesService;
	}

	public void setUtilitiesService(UtilitiesService utilitiesService) {
		this.utilitiesService = utilitiesService;
	}

	public void setListV2Service(ListV2Service listV2Service) {
		this.listV2Service = listV2Service;
	}

	public ListV2Service getListV2Service() {
		return listV2Service;
	}
	
	public StickerService getStickerService() {
		return stickerService;
	}

	/**
	 * Called exactly once, from the constructor; each factory must return a non-null service,
	 * which the constructor then wires.
	 */
	protected abstract AdminBaseService createAdminService();

	protected abstract SurveysV2Service createSurveyService();

	protected abstract LeadBaseService createLeadBaseService();

	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	protected abstract AdminV2Service createAdminV2Service();
	
	protected abstract ActivityFeedV2Service createActivityV2Service();

	protected abstract UserV2Service createUserV2Service();

	protected abstract ItemsV2Service createItemsV2Service();

	protected abstract UtilitiesService createUtilitiesService();

	protected abstract ListV2Service createListV2Service();

	protected abstract StickerService createStickerService();

	protected abstract NotificationService createNotificationService();


}
