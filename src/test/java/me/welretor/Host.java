package me.welretor;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android's host for the app under Robolectric: starts the activities and services the app
 * asks for, keeps the back stack, hands results back to the screen that asked, and lets the main looper, the
 * background threads and the clock run until the app is quiet.
 */
public class Host {

	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final int requestCode;
		final Intent intent;

		Screen(ActivityController<? extends Activity> controller, int requestCode, Intent intent) {
			this.controller = controller;
			this.requestCode = requestCode;
			this.intent = intent;
		}
	}

	private final List<Screen> stack = new ArrayList<Screen>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final List<Intent> serviceIntents = new ArrayList<Intent>();
	private Activity anyActivity;
	private PrintStream log;
	private final List<Throwable> crashes = new ArrayList<Throwable>();

	/** The device's contacts, with an empty profile (Robolectric has no contacts provider). */
	public static class DeviceContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	public Host() {
		Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				synchronized (crashes) {
					crashes.add(e);
				}
			}
		});
	}

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Prints each screen reached (activity, title, visible texts) to the given stream. */
	public Host printScreens(PrintStream out) {
		log = out;
		return this;
	}

	/** Launches an activity as the launcher would, then runs the app until it is quiet. */
	public Activity launch(Class<? extends Activity> cls, Intent intent) {
		if (intent == null) {
			intent = new Intent(app(), cls);
		}
		open(cls, intent, -1);
		settle();
		return top();
	}

	public Activity top() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).controller.get();
			if (!a.isFinishing()) {
				return a;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity a = top();
		if (a == null || !cls.isInstance(a)) {
			throw new AssertionError("expected " + cls.getSimpleName() + " on top, found " + describe(a));
		}
		return (T) a;
	}

	/** The intents of the services the app started, oldest first. */
	public List<Intent> startedServices() {
		return serviceIntents;
	}

	/** Runs the app until nothing happens for a while: looper, clock, services, activities and results. */
	public void settle() {
		long quietSince = System.currentTimeMillis();
		long deadline = quietSince + 30000;
		while (System.currentTimeMillis() < deadline) {
			if (step() || working()) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 400) {
				return;
			}
		}
	}

	/** Whether one of the app's background threads (tasks, services, plain threads, pools) is running. */
	private static boolean working() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			String name = t.getName();
			boolean appThread = name.startsWith("AsyncTask #") || name.startsWith("Thread-")
					|| name.startsWith("IntentService[") || name.startsWith("pool-") || name.startsWith("Picasso-");
			if (appThread && t != Thread.currentThread()
					&& (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED)) {
				return true;
			}
		}
		return false;
	}

	/** Runs the app until the condition holds (at most 20 s). */
	public void until(Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("the app never reached the expected state; top screen: " + describe(top()));
				}
				step();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		settle();
	}

	/** One round: returns whether anything was started, finished or handed back. */
	private boolean step() {
		synchronized (crashes) {
			if (!crashes.isEmpty()) {
				throw new AssertionError("the app crashed on a background thread", crashes.remove(0));
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		boolean busy = false;
		Intent service;
		while ((service = shadowOf(app()).getNextStartedService()) != null) {
			startService(service);
			busy = true;
		}
		if (anyActivity != null) {
			ShadowActivity.IntentForResult next;
			while ((next = shadowOf(anyActivity).getNextStartedActivityForResult()) != null) {
				shadowOf(anyActivity).getNextStartedActivity();
				Class<? extends Activity> cls = activityClass(next.intent);
				if (cls != null) {
					if ((next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
						finishAll();
					}
					open(cls, next.intent, next.requestCode);
					busy = true;
				}
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen s = stack.get(i);
			Activity a = s.controller.get();
			if (a.isFinishing() || a.isDestroyed()) {
				stack.remove(i);
				if (!a.isDestroyed()) {
					s.controller.pause().stop().destroy();
				}
				Activity below = i > 0 ? stack.get(i - 1).controller.get() : null;
				if (below != null && s.requestCode >= 0) {
					ShadowActivity sa = shadowOf(a);
					shadowOf(below).receiveResult(s.intent, sa.getResultCode(), sa.getResultIntent());
				}
				if (i == stack.size() && below != null && !below.isFinishing()) {
					stack.get(i - 1).controller.restart().resume();
					report(below);
				}
				busy = true;
			}
		}
		if (!busy) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return busy;
	}

	private void open(Class<? extends Activity> cls, Intent intent, int requestCode) {
		if (!stack.isEmpty()) {
			Activity current = stack.get(stack.size() - 1).controller.get();
			if (!current.isFinishing()) {
				stack.get(stack.size() - 1).controller.pause().stop();
			}
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(new Screen(c, requestCode, intent));
		c.setup();
		anyActivity = c.get();
		report(c.get());
	}

	private void finishAll() {
		for (Screen s : stack) {
			s.controller.get().finish();
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		serviceIntents.add(intent);
		Class<? extends Service> cls;
		try {
			cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (Exception e) {
			return;
		}
		ServiceController<? extends Service> c = services.get(cls);
		if (c == null) {
			c = Robolectric.buildService(cls, intent).create();
			services.put(cls, c);
		}
		c.withIntent(intent).startCommand(0, serviceIntents.size());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		if (intent.getComponent() == null) {
			return null;
		}
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private void report(Activity a) {
		if (log != null) {
			log.println(describe(a));
		}
	}

	/** Taps the visible text on the top screen (the nearest clickable view holding it), then runs the app. */
	public void tap(String text) {
		View v = find(top().getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" on " + describe(top()));
		}
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		if (v.getParent() instanceof android.widget.AdapterView && !v.hasOnClickListeners()) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else {
			v.performClick();
		}
		settle();
	}

	/** The first visible view showing exactly this text. */
	public static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The screen as a user sees it: activity, title and visible texts. */
	public static String describe(Activity a) {
		if (a == null) {
			return "(no screen)";
		}
		StringBuilder sb = new StringBuilder(a.getClass().getSimpleName());
		sb.append(" \"").append(a.getTitle()).append("\":");
		texts(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/** The visible texts of a screen, each after " | ". */
	public static String texts(Activity a) {
		StringBuilder sb = new StringBuilder();
		texts(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append(" | ").append(t);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), sb);
			}
		}
	}
}
