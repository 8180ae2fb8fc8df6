/*
 * Holds three messaging preference flags for the current user, whether to send to followers,
 * receive from followers and allow messaging. Each flag is false until its setter is called, and
 * toString lists all three.
 */
package me.welretor.api.model;

import java.io.Serializable;

public class CurrentUserSettings implements Serializable {

		/**
		 * A fixed serialVersionUID keeps previously serialized instances readable as long as the
		 * fields stay compatible.
		 */
		private static final long serialVersionUID = 1L;
		
		private boolean sendToFollowers;
		private boolean receiveFromFollowers;
		private boolean allowMessaging;
		public boolean isSendToFollowers() {
			return sendToFollowers;
		}
		public void setSendToFollowers(final boolean sendToFollowers) {
			this.sendToFollowers = sendToFollowers;
		}
		public boolean isReceiveFromFollowers() {
			return receiveFromFollowers;
		}
		public void setReceiveFromFollowers(final boolean receiveFromFollowers) {
			this.receiveFromFollowers = receiveFromFollowers;
		}
		public boolean isAllowMessaging() {
			return allowMessaging;
		}
		public void setAllowMessaging(final boolean allowMessaging) {
			this.allowMessaging = allowMessaging;
		}
		@Override
		public String toString() {
			return "CurrentUserSettings [sendToFollowers=" + sendToFollowers
					+ ", receiveFromFollowers=" + receiveFromFollowers
					+ ", allowMessaging=" + allowMessaging + "]";
		}
		
		
		
}
