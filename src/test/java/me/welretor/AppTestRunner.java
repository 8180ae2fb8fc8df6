package me.welretor;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric's runner, told to leave org.apache.http to httpclient 4.5 (android-all carries stale copies), and
 * starting each test as a fresh process would: Robolectric keeps one class loader for many tests, so the
 * process-wide singletons that hold the previous test's application are dropped before the next one starts.
 */
public class AppTestRunner extends RobolectricTestRunner {

	/**
	 * Pairs of class name and static field, each set to null after every test. A renamed class or
	 * field fails every test.
	 */
	private static final String[][] PROCESS_SINGLETONS = {
			{ "me.welretor.EventConfigManager", "sInstance" },
			{ "me.welretor.WelreTorApplication", "sThumbnailImageFetcher" },
			{ "me.welretor.WelreTorApplication", "sFullImageFetcher" },
			{ "me.welretor.cache.UserContextCache", "mInstance" },
			{ "me.welretor.util.offline.LeadTaskQueueHelper", "instance" },
			{ "me.welretor.analytics.DDTracker", "sAnalytics" },
			{ "de.greenrobot.event.EventBus", "defaultInstance" },
			{ "android.support.v4.content.LocalBroadcastManager", "mInstance" },
			{ "com.squareup.picasso.Picasso", "singleton" },
			{ "com.google.android.gms.gcm.GoogleCloudMessaging", "sInstance" },
	};

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Classes under org.apache.http are loaded from the test classpath and are not
		// instrumented.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.build();
	}

	private ClassLoader sandboxLoader;

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		// Kept because afterTest gets no sandbox, and the singletons live in classes of this
		// loader.
		sandboxLoader = sandbox.getRobolectricClassLoader();
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}

	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		try {
			for (String[] singleton : PROCESS_SINGLETONS) {
				// With initialize false, a class the test never loaded is not initialised just to
				// be cleared.
				Field field = Class.forName(singleton[0], false, sandboxLoader).getDeclaredField(singleton[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// In finally, so Robolectric's own teardown runs even when clearing a field fails.
			super.afterTest(method, bootstrappedMethod);
		}
	}
}
