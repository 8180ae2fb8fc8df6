package me.welretor.api.model.v2;

/**
 * Enum of Partners with which a user can connect with WelreTor.
 */
public enum OAuthPartner {
	/**
	 * getValue returns these fixed ids, not the ordinal.
	 */
	FACEBOOK(1),
	TWITTER(2),
	NING(4),
	LINKEDIN(6),
	SALESFORCE(7);
	
	private final int val;
	OAuthPartner(int val){
		this.val=val;
	}
	
	public int getValue(){
		return val;
	}
}
