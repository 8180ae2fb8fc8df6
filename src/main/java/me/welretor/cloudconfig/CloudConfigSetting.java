package me.welretor.cloudconfig;

/**
 * <b>Settings key:</b>
 * <p/>
 * Below is the names of the settings that can be read from the cloud
 * configuration object.
 */
public enum CloudConfigSetting {
    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>ENABLE_SEARCH_ALL_USERS</code>
     * This values identifies whether searching all users should be enabled.
     */
    ENABLE_SEARCH_ALL_USERS("EnableSearchAllUsers"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>DISABLE_ITEM_ADDITIONS</code>
     * This value identifies whether or not users can add items.
     */
    DISABLE_ITEM_ADDITIONS("DisableItemAdditions"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>PRIVACY_POLICY_URL</code>
     * This sets the Url for the privacy policy.
     */
    PRIVACY_POLICY_URL("PrivacyPolicyURL"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>SHOW_USER_BADGES</code>
     * This value identifies whether or not user badges should be displayed.
     */
    SHOW_USER_BADGES("ShowUserBadges"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>START_APP_URL</code>
     * This value identifies the startup URL of the app.
     */
    START_APP_URL("StartAppUrl"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>FAVORITES_ENABLED</code>
     * This value identifies whether favorites are enabled.
     */
    FAVORITES_ENABLED("FavoritesEnabled"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>REGISTER_WITH_SOCIAL_NETWORKS</code>
     * This value identifies the social networks that can be used to register.
     */
    REGISTER_WITH_SOCIAL_NETWORKS("RegisterWithSocialNetworks"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>REGISTRATION_ENABLED</code>
     * This value identifies whether registration is enabled.
     */
    REGISTRATION_ENABLED("RegistrationEnabled"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>ENABLE_PEOPLE_MATCHING</code>
     * This value identifies whether or not people matching is enabled.
     */
    ENABLE_PEOPLE_MATCHING("EnablePeopleMatching"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>EMAIL_INVITE_BODY</code>
     * This value identifies the default invite message.
     */
    EMAIL_INVITE_BODY("EmailInviteBody"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>EMAIL_INVITE_TITLE</code>
     * This value identifies the default invite subject.
     */
    EMAIL_INVITE_TITLE("EmailInviteTitle"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>SOCIAL_NETWORKS</code>
     * This key in the settings object contains the values that should be
     * used for connecting to a social network.
     */
    SOCIAL_NETWORKS("SocialNetworks"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>SUPPORT_EMAIL</code>
     * The support e-mail address.
     */
    SUPPORT_EMAIL("SupportEmail"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>ENABLE_RATINGS</code>
     * Used to enable and disable ratings
     */
    ENABLE_RATINGS("EnableRatings"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>ENABLE_MY_AGENDA</code>
     * Used to enable and disable agenda
     */
    ENABLE_MY_AGENDA("EnableMyAgenda"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>REQUIRED_FIELDS_FOR_REGISTRATION</code>
     * The user fields that are required for registration.
     */
    REQUIRED_FIELDS_FOR_REGISTRATION("RequiredFieldsForRegistration"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>REQUIRED_FIELDS_FOR_SETTINGS</code>
     * The user fields that are required in the settings.
     */
    REQUIRED_FIELDS_FOR_SETTINGS("RequiredFieldsForSettings"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>MESSAGING_ENABLED</code>
     * This value identifies if messaging for the whole app will be enabled.
     */
    MESSAGING_ENABLED("MessagingEnabled"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>SHOW_CHECKIN_LEADERBOARD</code>
     * This value identifies if the check-in leaderboard is shown.
     */
    SHOW_CHECKIN_LEADERBOARD("ShowCheckInLeaderboard"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>EXHIBITOR_REQUEST_INFORMATION_ENABLED</code>
     * This value identifies if requesting information from exhibitors is enabled.
     */
    EXHIBITOR_REQUEST_INFORMATION_ENABLED("ExhibitorRequestInformationEnabled"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>EXHIBITOR_MESSAGING_ENABLED</code>
     * This value identifies if exhibitor messaging is enabled.
     */
    EXHIBITOR_MESSAGING_ENABLED("ExhibitorMessagingEnabled"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>BADGE_SCAN_PARSE_EXPRESSION</code>
     * This value identifies the regular expression used to parse the Badge scan QR.
     */
    BADGE_SCAN_PARSE_EXPRESSION("BadgeScanParseExpression"),

    /**
     * <b>Settings key:</b>&nbsp;&nbsp;<code>BADGE_SCAN_PARSE_GROUPS</code>
     * This value identifies the group numbers within the regular expression that are used to parse the Badge scan QR.
     */
    BADGE_SCAN_PARSE_GROUPS("BadgeScanParseGroups");

    /**
     * The cloud config setting key
     */
    private final String configKey;

    /**
     * configKey is the exact name looked up in the cloud configuration object. The enum constant
     * is only the Java-side handle, so a constant can be renamed freely, but changing this string
     * changes which setting is read.
     */
    CloudConfigSetting(String configKey) {
        this.configKey = configKey;
    }

    /**
     * Read settings with this value, not name(). For START_APP_URL this returns "StartAppUrl",
     * while name() returns "START_APP_URL", which is not a key in the configuration object.
     */
    public String getConfigKey() {
        return configKey;
    }
}
