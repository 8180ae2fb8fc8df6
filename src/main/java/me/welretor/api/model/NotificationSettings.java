/*
 * Carries a user's notification settings: the user id, send and receive flags, and lists of users
 * to block and to unblock. equals compares all five fields through ObjectUtils.isEqual.
 * BlockedUser is an entry holding only an id, and its equality and text form both come from that
 * id.
 */
package me.welretor.api.model;

import java.io.Serializable;
import java.util.List;

public class NotificationSettings {


	private String userId;
	private boolean send;
	private boolean receive;
	private List<BlockedUser> blockedUsers;
	private List<BlockedUser> unBlockUsers;

	/**
	 * Returns userId, whose setter is named setUserId.
	 */
	public String getId() {
		return userId;
	}

	public void setUserId(final String userId) {
		this.userId = userId;
	}

	public boolean isSend() {
		return send;
	}

	public void setSend(final boolean send) {
		this.send = send;
	}

	public boolean isReceive() {
		return receive;
	}

	public void setReceive(final boolean receive) {
		this.receive = receive;
	}

	public List<BlockedUser> getBlockedUsers() {
		return blockedUsers;
	}

	public void setBlockedUsers(final List<BlockedUser> blockedUsers) {
		this.blockedUsers = blockedUsers;
	}

	public List<BlockedUser> getUnBlockUsers() {
		return unBlockUsers;
	}

	public void setUnBlockUsers(final List<BlockedUser> unBlockUsers) {
		this.unBlockUsers = unBlockUsers;
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		// super.equals is identity, so the same instance returns true at once. Otherwise the
		// argument must be a NotificationSettings, because the cast throws for other types and
		// null fails on the field access.
		if (super.equals(obj)) {
			isEqual = true;
		} else {
			final NotificationSettings notificationsSettings = (NotificationSettings) obj;
			isEqual = ObjectUtils.isEqual(userId, notificationsSettings.userId)
					&& ObjectUtils.isEqual(send, notificationsSettings.send)
					&& ObjectUtils.isEqual(receive, notificationsSettings.receive)
					&& ObjectUtils.isEqual(blockedUsers,notificationsSettings.blockedUsers)
					&& ObjectUtils.isEqual(unBlockUsers,notificationsSettings.unBlockUsers);
		}
		return isEqual;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("NotificationSettings").append(" [");
		builder.append(" userId='").append(userId).append("'");
		builder.append(" send='").append(send).append("'");
		builder.append(" receive='").append(receive).append("'");
		builder.append(" blockedUsers='").append(blockedUsers).append("'");
		builder.append(" unBlockUsers='").append(unBlockUsers).append("'");
		builder.append(" ]");

		return builder.toString();
	}

	public static class BlockedUser implements Serializable{
	
		private String userId;
		
		public String getId() {
			return userId;
		}
	
		
		@Override
		public String toString() {
			// String.valueOf prints a null id as the text null instead of throwing.
			return String.valueOf(userId);
		}
		
		@Override
		public boolean equals(Object obj) {
			// Equality depends only on userId, and the argument must be a BlockedUser.
			return ObjectUtils.isEqual(userId, ((BlockedUser) obj).userId);
		}
	
	}
	

}
