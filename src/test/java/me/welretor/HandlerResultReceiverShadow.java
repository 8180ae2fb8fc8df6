package me.welretor;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Hands a ResultReceiver's results over on its Handler's thread, as Android does (Robolectric's own shadow
 * calls onReceiveResult on the sender's thread, so a service's background thread would touch the screen).
 */
@Implements(ResultReceiver.class)
public class HandlerResultReceiverShadow {

	@RealObject
	private ResultReceiver real;

	@Implementation
	protected void send(final int resultCode, final Bundle resultData) {
		Runnable deliver = new Runnable() {
			@Override
			public void run() {
				// onReceiveResult is protected, hence the reflective call.
				ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
						ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
			}
		};
		// The handler given at construction; null when the receiver was made without one.
		Handler handler = ReflectionHelpers.getField(real, "mHandler");
		if (handler != null) {
			handler.post(deliver);
		} else {
			// With no handler, the result is delivered on the sender's thread, as Android does.
			deliver.run();
		}
	}
}
