/*
 * Stand-in for the Android system's part of running the app, with Robolectric as the host: a new
 * process, the launcher start, the activities the app starts (and the results they hand back),
 * the wait for the app's background threads, reading or drawing the screen, firing the alarms the
 * app sets and delivering service starts. It is not part of the app and not a real device.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class Host {

	/** Classes whose static state lives as long as the app's process. */
	private static final String[] PROCESS_STATE = { "db.DBConnection", "db.AccountDao", "db.DirectMessageDao",
			"db.DraftDao", "db.FollowersDao", "db.FriendsDao", "db.HashtagDao", "db.HomeDao", "db.ListsDao",
			"db.MentionsDao", "db.StatusDao", "db.TempStatusDao", "db.TimelineDao", "db.UserDao",
			"activity.TimeLineActivity", "activity.TweetDetailActivity", "activity.SoichaOAuthActivity",
			"activity.PageSetupChoiceActivity", "Defaults", "UserInfo", "MultiReplyUtil", "util.SoichaUtil",
			"util.ProgressIndicator" };

	private Host() {
	}

	/** Loads a second copy of a class, whose static fields hold what a new process starts with. */
	private static final class FreshCopy extends ClassLoader {
		FreshCopy(ClassLoader parent) {
			super(parent);
		}

		Class<?> load(Class<?> c) throws java.io.IOException, ClassNotFoundException {
			try (java.io.InputStream in = getParent().getResourceAsStream(c.getName().replace('.', '/') + ".class")) {
				byte[] b = in.readAllBytes();
				defineClass(c.getName(), b, 0, b.length);
			}
			return Class.forName(c.getName(), true, this);
		}
	}

	/**
	 * Ends the app's process as a device would between two starts: its static state (database
	 * connections, caches of users and settings, pending link flags) goes back to what a newly
	 * loaded class holds. Robolectric gives each run a new application and data folder but keeps
	 * loaded classes, so this resets them.
	 */
	public static void newProcess() {
		for (String name : PROCESS_STATE) {
			try {
				Class<?> c = Class.forName("jp.co.welrofen.android.soicha." + name);
				Class<?> fresh = new FreshCopy(c.getClassLoader()).load(c);
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					if (!Modifier.isStatic(m)) {
						continue;
					}
					f.setAccessible(true);
					if (Modifier.isFinal(m)) {
						// A singleton of its own class (UserInfo): its caches are emptied.
						if (f.getType() == c) {
							for (Field g : c.getDeclaredFields()) {
								if (!Modifier.isStatic(g.getModifiers()) && java.util.Map.class.isAssignableFrom(g.getType())) {
									g.setAccessible(true);
									((java.util.Map<?, ?>) g.get(f.get(null))).clear();
								}
							}
						}
						continue;
					}
					Field g = fresh.getDeclaredField(f.getName());
					g.setAccessible(true);
					Object v = g.get(null);
					if (v instanceof java.util.concurrent.atomic.AtomicInteger) {
						((java.util.concurrent.atomic.AtomicInteger) f.get(null)).set(((java.util.concurrent.atomic.AtomicInteger) v).get());
					} else if (v == null || f.getType().isPrimitive() || v instanceof String) {
						f.set(null, v);
					}
				}
			} catch (ReflectiveOperationException | java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Starts the activity that the manifest marks MAIN/LAUNCHER, as the home screen does. */
	public static Activity launch(Intent extra) {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extra != null) {
			launch.setAction(extra.getAction());
			launch.setData(extra.getData());
			launch.putExtras(extra);
			if (extra.getType() != null) {
				launch.setDataAndType(extra.getData(), extra.getType());
			}
		}
		return start(launch);
	}

	/** Creates, starts, resumes and shows the activity that the intent names. */
	public static Activity start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent()
					.getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the activity the app asked for last (through any context), or returns null when it
	 * asked for none.
	 */
	public static Activity next() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		return start(intent);
	}

	/**
	 * Hands the result of a finished activity back to the one that started it for a result, as the
	 * system does when the child's screen closes.
	 */
	public static void returnResult(Activity child, Activity parent) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		idle();
	}

	/**
	 * Does the browser engine's part when the user follows a link in a WebView: the page starts
	 * and finishes loading at the new URL, as the app's WebViewClient is told on a device.
	 */
	public static void browse(android.webkit.WebView view, String url) {
		android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
		view.loadUrl(url);
		if (client != null) {
			client.onPageStarted(view, url, null);
			client.onPageFinished(view, url);
		}
		idle();
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Runs the main thread while the app's worker threads go on, until the condition holds or
	 * the time is up. Returns the condition.
	 */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The dialog on top of the screen, or null. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The texts the activity's screen and its open dialog show, one per line. */
	public static String screenText(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		Dialog d = dialog();
		if (d != null && d.getWindow() != null) {
			sb.append("-- dialog --\n");
			collect(d.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append(t).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File png) throws java.io.IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Ends the app's process and starts a new one on the same device, whose files, databases and
	 * preferences stay: newProcess, and the application object's own fields as a new one has them.
	 */
	public static void restartProcess() {
		newProcess();
		Application app = RuntimeEnvironment.getApplication();
		try {
			Object fresh = app.getClass().getDeclaredConstructor().newInstance();
			for (Field f : app.getClass().getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(app, f.get(fresh));
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The user leaves the screen for another one (or another app) and comes back to it, as on a
	 * device: it pauses and resumes.
	 */
	public static void comeBack(Activity activity) {
		android.app.Instrumentation in = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
		in.callActivityOnPause(activity);
		in.callActivityOnResume(activity);
		idle();
	}

	/**
	 * The user closes a full-screen one the screen had opened (settings, say) and is back on it:
	 * it was stopped behind that one, so it restarts, starts and resumes, as on a device.
	 */
	public static void backFromCover(Activity activity) {
		android.app.Instrumentation in = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
		in.callActivityOnPause(activity);
		in.callActivityOnStop(activity);
		in.callActivityOnRestart(activity);
		in.callActivityOnStart(activity);
		in.callActivityOnResume(activity);
		idle();
	}

	/** The screen that finished closes for good: it pauses, stops and is destroyed, as on a device. */
	public static void close(Activity activity) {
		android.app.Instrumentation in = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
		in.callActivityOnPause(activity);
		in.callActivityOnStop(activity);
		in.callActivityOnDestroy(activity);
		idle();
	}

	/**
	 * The alarm clock's part: fires every alarm the app has set, as if its time had come (each
	 * sends its PendingIntent), and returns how many fired.
	 */
	public static int fireAlarms() {
		org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) RuntimeEnvironment
				.getApplication().getSystemService(android.content.Context.ALARM_SERVICE));
		java.util.List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> due = alarms.getScheduledAlarms();
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : due) {
			alarms.fireAlarm(alarm);
		}
		idle();
		return due.size();
	}

	/**
	 * Delivers the start requests the app has made (startService, an alarm's PendingIntent) to
	 * the service, as the system does: to its running instance, the one bound when
	 * robolectric.bindRealServices is set, or else to a new one. Returns how many were delivered.
	 */
	public static int startServices() {
		int delivered = 0;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			android.app.Service service = boundService(intent.getComponent());
			if (service == null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends android.app.Service> c = (Class<? extends android.app.Service>) Class
							.forName(intent.getComponent().getClassName());
					service = Robolectric.buildService(c, intent).create().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			service.onStartCommand(intent, 0, ++delivered);
		}
		idle();
		return delivered;
	}

	/** The instance Robolectric runs for a bound service, or null. */
	private static android.app.Service boundService(android.content.ComponentName name) {
		try {
			Object instrumentation = org.robolectric.shadow.api.Shadow
					.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
			Field bound = instrumentation.getClass().getDeclaredField("realBoundServices");
			bound.setAccessible(true);
			Field records = bound.getType().getDeclaredField("records");
			records.setAccessible(true);
			Object record = ((java.util.Map<?, ?>) records.get(bound.get(instrumentation))).get(name);
			if (record == null) {
				return null;
			}
			Field service = record.getClass().getDeclaredField("service");
			service.setAccessible(true);
			return (android.app.Service) service.get(record);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
