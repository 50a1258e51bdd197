package tw.org.miroria.android.AudioBiblefree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

/**
 * The host's part, for the tests and Start: the stub server as the app's HTTP proxy, and what
 * Android does between screens that Robolectric leaves to its caller.
 */
final class Host {
	/**
	 * Created during class initialization, which also sets the proxy; if the server cannot start,
	 * that initialization fails.
	 */
	static final StubServer SERVER = serve(new File("stubs/www"));

	/** Starts a stub server on root and points the app's HTTP connections at it. */
	static StubServer serve(File root) {
		try {
			StubServer server = new StubServer(root);
			proxy(server);
			return server;
		} catch (IOException e) {
			// Wraps the checked exception so that SERVER can be built in a field initializer.
			throw new IllegalStateException(e);
		}
	}

	/** Points the app's HTTP connections at server. */
	static void proxy(StubServer server) {
		// These are JVM-wide system properties read by java.net HTTP connections. Until another
		// call changes them, every request the app makes goes to this stub server, whatever its
		// host name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	/** Opens the Activity that from started last, from the intent it started it with. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> open(Activity from) throws ClassNotFoundException {
		// getNextStartedActivity removes the intent, so a second call opens the activity started
		// before it, or throws a NullPointerException when none remains.
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start and resume with the original intent, as Android would.
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Runs the main looper until done holds, as AsyncTasks finish on a background thread. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// Gives up after 20 seconds, checking at each poll of about 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs the results that background threads posted to the main looper, which
			// done may depend on.
			shadowMainLooper().idle();
			Thread.sleep(20);
		}
	}

	/** Saves a value in the app's FIELDS table, as the app's screens do. */
	static void save(Context context, String name, String value) {
		SQLiteDatabase db = new DBOpenHelper(context, "b02config.db", null, 1).getWritableDatabase();
		// INSERT OR REPLACE lets a test overwrite a value the app may already have written.
		db.execSQL("INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( ? , ? )", new Object[] { name, value });
		db.close();
	}

	/** A value of the app's FIELDS table, or null. */
	static String field(Context context, String name) {
		SQLiteDatabase db = new DBOpenHelper(context, "b02config.db", null, 1).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT FIELD_DATA FROM FIELDS WHERE FIELD_NAME = ?", new String[] { name });
		// Only the first matching row counts.
		String value = cursor.moveToNext() ? cursor.getString(0) : null;
		cursor.close();
		db.close();
		return value;
	}
}
