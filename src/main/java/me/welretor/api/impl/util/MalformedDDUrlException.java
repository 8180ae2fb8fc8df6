package me.welretor.api.impl.util;

/**
 * Exception class used when the route (as passed in from the UI) doesn't meet 
 * expectations. See RouteHelper for examples.
 * 
 *
 */
public class MalformedDDUrlException extends Exception {
	
	private static final long serialVersionUID = 465980977202944040L;

		/**
		 * Thrown and caught inside RouteHelper.getRouteModelFromRoute, where it becomes an ERROR
		 * route instead of escaping.
		 */
		public MalformedDDUrlException() {
			super();
		}
		
		public MalformedDDUrlException(final String detailMessage) {
			super(detailMessage);
		}
		
		public MalformedDDUrlException(final Throwable throwable) {
			super(throwable);
		}
		
	}
