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

	/**
	 * requestCode is -1 for a plain start. The intent is kept to hand back with the result.
	 */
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

	/**
	 * Oldest first. Finishing screens stay until step() removes them.
	 */
	private final List<Screen> stack = new ArrayList<Screen>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final List<Intent> serviceIntents = new ArrayList<Intent>();
	/**
	 * The newest opened activity; step() reads the app's activity starts through it.
	 */
	private Activity anyActivity;
	private PrintStream log;
	/**
	 * Guarded by its own lock, because background threads add to it.
	 */
	private final List<Throwable> crashes = new ArrayList<Throwable>();

	/** The device's contacts, with an empty profile (Robolectric has no contacts provider). */
	public static class DeviceContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// With a null projection the cursor has only _id. It never has rows, so contacts and
			// profile are empty.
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

	/** The device's media store: the pictures put in its gallery with {@link #addPicture} (Robolectric has none). */
	public static class DeviceMedia extends DeviceContacts {
		private final List<String> paths = new ArrayList<String>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = (MatrixCursor) super.query(uri, projection, selection, args, sort);
			String id = uri.getLastPathSegment();
			// Ids are 1-based: the first added picture is media/1. An id past the list gives an
			// empty cursor.
			if (id != null && id.matches("[0-9]+") && Integer.parseInt(id) <= paths.size()) {
				String path = paths.get(Integer.parseInt(id) - 1);
				Object[] row = new Object[c.getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					String column = c.getColumnName(i);
					// Only _id, _data and _display_name are filled; other columns are null.
					row[i] = "_id".equals(column) ? id : "_data".equals(column) ? path
							: "_display_name".equals(column) ? new java.io.File(path).getName() : null;
				}
				c.addRow(row);
			}
			return c;
		}
	}

	private final DeviceMedia media;

	/** Puts a picture file in the device's gallery (storage mounted): its content URI, as the gallery hands it back. */
	public Uri addPicture(java.io.File file) {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		media.paths.add(file.getAbsolutePath());
		// After two pictures this returns .../images/media/2.
		return Uri.parse("content://media/external/images/media/" + media.paths.size());
	}

	public Host() {
		// Static state left by a previous test is cleared.
		SearchDialogShadow.launchActivity = null;
		Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
		// the device is online: Android keeps the connectivity broadcast sticky for the receivers that register
		app().sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		media = Robolectric.buildContentProvider(DeviceMedia.class).create(android.provider.MediaStore.AUTHORITY).get();
		// Crashes on any thread are kept; step() rethrows the oldest on the test thread so the
		// test fails there.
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
		// A request code of -1 means no result is handed back when the screen finishes.
		open(cls, intent, -1);
		settle();
		return top();
	}

	public Activity top() {
		// Finishing screens are skipped though still on the stack.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).controller.get();
			if (!a.isFinishing()) {
				return a;
			}
		}
		return null;
	}

	/** Turns the device: the top screen is made again from its saved state, as on a configuration change. */
	public Activity rotate() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i).controller;
			if (!c.get().isFinishing()) {
				// Recreate goes through save and restore. The Screen entry keeps its request code
				// and intent.
				c.recreate();
				settle();
				return c.get();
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

	/** Screens of outside apps (no class of the app's) started for a result: the starter and the intent. */
	private final List<Object[]> outsideRequests = new ArrayList<Object[]>();

	/**
	 * Answers the outside app's screen the app started for a result with this action (say a scanner app), as that
	 * app would, then runs the app.
	 */
	public void answer(String action, int resultCode, Intent data) {
		// The loop returns right after the removal, so the list is not iterated after it changes.
		for (Object[] r : outsideRequests) {
			Intent intent = (Intent) r[1];
			if (action.equals(intent.getAction())) {
				outsideRequests.remove(r);
				// Delivered to the screen that was on top when the outside start was seen.
				shadowOf((Activity) r[0]).receiveResult(intent, resultCode, data);
				settle();
				return;
			}
		}
		throw new AssertionError("the app started no " + action + " for a result; top screen: " + describe(top()));
	}

	private final List<Intent> outsideIntents = new ArrayList<Intent>();

	/** The intents the app sent to outside apps (mail, gallery, camera, browser), for a result or not, oldest first. */
	public List<Intent> outsideIntents() {
		return outsideIntents;
	}

	/**
	 * Types the query into the search dialog the top screen opened (startSearch) and submits it, as Android's
	 * dialog does: the searchable screen the manifest names for it (meta-data android.app.default_searchable)
	 * gets ACTION_SEARCH with the query and the screen's app data. Then runs the app.
	 */
	public void search(String query) {
		if (SearchDialogShadow.launchActivity == null) {
			throw new AssertionError("no search dialog is open; top screen: " + describe(top()));
		}
		try {
			android.content.pm.PackageManager pm = app().getPackageManager();
			android.os.Bundle meta = pm.getActivityInfo(SearchDialogShadow.launchActivity,
					android.content.pm.PackageManager.GET_META_DATA).metaData;
			// The activity's own meta-data wins; otherwise the application's is used.
			String searchable = meta == null ? null : meta.getString("android.app.default_searchable");
			if (searchable == null) {
				searchable = pm.getApplicationInfo(app().getPackageName(),
						android.content.pm.PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
			}
			Intent intent = new Intent(Intent.ACTION_SEARCH).setClassName(app(), searchable)
					.putExtra(android.app.SearchManager.QUERY, query)
					.putExtra(android.app.SearchManager.APP_DATA, SearchDialogShadow.appData);
			// Cleared before the start, so a second search() needs a new startSearch.
			SearchDialogShadow.launchActivity = null;
			top().startActivity(intent);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		settle();
	}

	/** The intents of the services the app started, oldest first. */
	public List<Intent> startedServices() {
		return serviceIntents;
	}

	/** Runs the app until nothing happens for a while: looper, clock, services, activities and results. */
	public void settle() {
		// Returns after more than 400 ms with no step activity and no running app thread. After 30
		// s it returns without failing.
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
			// Default names of AsyncTask, plain Thread, IntentService, executor pool and Picasso
			// threads. Only RUNNABLE or BLOCKED counts, so waiting or sleeping threads count as
			// quiet.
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
		// After the 20 s, settle() may still run up to 30 s more.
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
				// Only the oldest crash is thrown; the others stay for the next step.
				throw new AssertionError("the app crashed on a background thread", crashes.remove(0));
			}
		}
		// Runs 100 ms of looper time, so delayed posts come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		boolean busy = false;
		Intent service;
		while ((service = shadowOf(app()).getNextStartedService()) != null) {
			startService(service);
			busy = true;
		}
		// Uses |= so that destroying a service marks the step as busy too.
		busy |= destroyStoppedServices();
		if (anyActivity != null) {
			// Robolectric hands the newest start first: open them in the order the app started them
			List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
			ShadowActivity.IntentForResult newest;
			while ((newest = shadowOf(anyActivity).getNextStartedActivityForResult()) != null) {
				// Drops the same start from the plain start list, so it is not seen again.
				shadowOf(anyActivity).getNextStartedActivity();
				started.add(0, newest);
			}
			for (ShadowActivity.IntentForResult next : started) {
				Class<? extends Activity> cls = activityClass(next.intent);
				if (cls == null) {
					// Recorded whether or not it was started for a result.
					outsideIntents.add(next.intent);
				}
				if (cls != null) {
					// The old screens are finished before the new one is pushed, so the sweep
					// below removes them without resuming any.
					if ((next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
						finishAll();
					}
					open(cls, next.intent, next.requestCode);
					busy = true;
				} else if (next.requestCode >= 0 && top() != null) {
					outsideRequests.add(new Object[] { top(), next.intent });
				}
			}
		}
		// Walks from the top down, so removing at i leaves the lower indices valid.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen s = stack.get(i);
			Activity a = s.controller.get();
			if (a.isFinishing() || a.isDestroyed()) {
				stack.remove(i);
				// A screen the app already destroyed is not driven through pause, stop and destroy
				// again.
				if (!a.isDestroyed()) {
					s.controller.pause().stop().destroy();
				}
				Activity below = i > 0 ? stack.get(i - 1).controller.get() : null;
				// Only the screen right below gets the result, and only if this one was started
				// for a result.
				if (below != null && s.requestCode >= 0) {
					ShadowActivity sa = shadowOf(a);
					shadowOf(below).receiveResult(s.intent, sa.getResultCode(), sa.getResultIntent());
				}
				// When the removed screen was the top, the one below comes back to the front.
				if (i == stack.size() && below != null && !below.isFinishing()) {
					stack.get(i - 1).controller.restart().resume();
					report(below);
				}
				busy = true;
			}
		}
		if (!busy) {
			try {
				// Keeps the loop from spinning while background threads work.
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
				// A finishing top is left as it is; step() tears it down.
				stack.get(stack.size() - 1).controller.pause().stop();
			}
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(new Screen(c, requestCode, intent));
		// Runs create, start, resume and the rest, so the screen is visible before it is reported.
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
		// Recorded even when the class can't be loaded; such a start is not run.
		serviceIntents.add(intent);
		Class<? extends Service> cls;
		try {
			cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (Exception e) {
			return;
		}
		ServiceController<? extends Service> c = services.get(cls);
		if (c == null) {
			// One instance per class, reused for later starts while it runs.
			c = Robolectric.buildService(cls, intent).create();
			services.put(cls, c);
		}
		// The start id is the count of all service starts so far: the third start overall gets id
		// 3.
		c.withIntent(intent).startCommand(0, serviceIntents.size());
		lastStartIds.put(cls, serviceIntents.size());
	}

	private final Map<Class<?>, Integer> lastStartIds = new HashMap<Class<?>, Integer>();

	/**
	 * Destroys the services that stopped themselves with the id of their last start (an IntentService does once
	 * its work is done), as Android does: the next start makes a new one.
	 */
	private boolean destroyStoppedServices() {
		boolean destroyed = false;
		for (java.util.Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Class<?>, ServiceController<? extends Service>> e = it.next();
			org.robolectric.shadows.ShadowService shadow = shadowOf(e.getValue().get());
			// Stopping with an older id keeps the service: after starts 2 and 5, stopSelf(2)
			// leaves it running. An id of 0 never counts.
			if (shadow.isStoppedBySelf() && shadow.getStopSelfId() != 0
					&& shadow.getStopSelfId() == lastStartIds.get(e.getKey())) {
				it.remove();
				e.getValue().destroy();
				destroyed = true;
			}
		}
		return destroyed;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		// An explicit component wins; otherwise the intent is resolved against the manifest.
		String className = intent.getComponent() != null ? intent.getComponent().getClassName() : appActivityFor(intent);
		if (className == null) {
			return null;
		}
		try {
			return (Class<? extends Activity>) Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A class that is not on the classpath is handled as an outside app.
			return null;
		}
	}

	/**
	 * The app's own activity whose manifest filter takes an implicit intent (say ACTION_VIEW of a content URI, whose
	 * type the app's provider gives, as Android resolves it); null when none of the app's activities does.
	 */
	private static String appActivityFor(Intent intent) {
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent resolvable = new Intent(intent);
		if (resolvable.getType() == null && resolvable.getData() != null
				&& "content".equals(resolvable.getData().getScheme())) {
			// The type is asked from the provider, so filters that name a MIME type can match.
			resolvable.setDataAndType(resolvable.getData(), resolvable.resolveType(app));
		}
		android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(resolvable, 0);
		// Activities of other packages count as outside apps.
		if (info == null || info.activityInfo == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
			return null;
		}
		return info.activityInfo.name;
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
		// a list (clickable itself) takes the tap on a row that isn't clickable as an item click
		while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) {
			v = (View) v.getParent();
		}
		// A row with its own click listener gets a plain click instead of an item click.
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
		// Invisible or gone views are skipped with their whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// An exact match, not a substring; contentEquals also compares styled texts.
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
		// Gives, for example, LoginActivity "Sign in": | Email | Continue.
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
			// Empty texts are left out.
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
