/*
 * Walks the app's screens one after another and prints each one's class, its title text and, for
 * list screens, every row's texts and tag. Each screen gets three seconds of main-looper time, so
 * timed work can start the next activity. The walk ends when no activity has been started.
 */
package tw.org.miroria.android.AudioBiblefree;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.ListActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's start: launches the launcher (Register, or d01menu with -Dlaunch=d01menu), opens each
 * screen the app starts in turn and prints it. Run with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		System.out.println(">> stub server on port " + Host.SERVER.port());
		// Any other value, or none, launches Register.
		Class<? extends Activity> launcher = "d01menu".equals(System.getProperty("launch")) ? d01menu.class : Register.class;
		Activity screen = Robolectric.buildActivity(launcher).setup().get();
		while (screen != null) {
			show(screen);
			shadowMainLooper().idleFor(Duration.ofSeconds(3));
			// The peek only checks whether an activity was started; Host.open is given the current
			// screen to bring up the started one.
			screen = shadowOf(screen).peekNextStartedActivity() == null ? null : Host.open(screen).get();
		}
	}

	private static void show(Activity screen) {
		StringBuilder out = new StringBuilder(">> screen " + screen.getClass().getSimpleName());
		TextView title = screen.findViewById(R.id.title_txt);
		if (title != null) {
			out.append(" | title: ").append(title.getText());
		}
		if (screen instanceof ListActivity) {
			ListAdapter rows = ((ListActivity) screen).getListAdapter();
			for (int i = 0; i < rows.getCount(); i++) {
				// Passing null as the recycled view makes the adapter build a fresh row for each
				// index.
				View row = rows.getView(i, null, ((ListActivity) screen).getListView());
				out.append("\n>>   ").append(texts(row)).append(row.getTag() == null ? "" : "  [" + row.getTag() + "]");
			}
		}
		System.out.println(out);
	}

	/**
	 * Joins the text of every TextView under the view in depth-first order with no separator; a
	 * view with no text views gives "".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder out = new StringBuilder();
		// The instanceof test in the condition ends the loop at once for views that are not
		// groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			out.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}
}
