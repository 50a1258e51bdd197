/*
 * Robolectric tests of the daily readings, which run from the d01menu month list through d02menu
 * to the player. A second test covers the b01about screen opened from the book menu's first option
 * item.
 */
package tw.org.miroria.android.AudioBiblefree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DailyTest {

	static String row(ListAdapter rows, int position) {
		return ((TextView) rows.getView(position, null, null).findViewById(R.id.weekofday)).getText().toString();
	}

	@Test
	public void aDailyReadingPlaysInThePlayerUnderItsOwnTitle() throws Exception {
		Host.proxy(Host.SERVER);
		d01menu months = Robolectric.buildActivity(d01menu.class).setup().get();
		assertEquals(12, months.getListAdapter().getCount());
		// Twelve rows, one per month, each labelled by its number.
		assertEquals("12", row(months.getListAdapter(), 11));
		// Row 1 is the second month, for which the stub server has three readings.
		shadowOf(months.getListView()).performItemClick(1);

		d02menu readings = Host.<d02menu>open(months).get();
		assertEquals(3, readings.getListAdapter().getCount());
		assertEquals("2月3日", row(readings.getListAdapter(), 2));
		shadowOf(readings.getListView()).performItemClick(2);

		ActivityController<b03player> player = Host.open(readings);
		// A reading opens the same b03player as a chapter does, showing the chapter it reads.
		assertEquals("約書亞記 第1章", PlayerTest.text(player.get(), R.id.str_title));
		PlayerTest.startService();
		NotificationManager notifications = (NotificationManager) player.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's title uses the reading's date, while the player shows the chapter.
		assertEquals("AudioBiblefree ●2月3日",
				shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentTitle().toString());
		player.pause().stop().destroy();
	}

	@Test
	public void aboutShowsItsTitleAndTheVersion() throws Exception {
		a01menu menu = BookMenuTest.openMenu();
		shadowOf(menu).clickMenuItem(0);
		b01about about = Host.<b01about>open(menu).get();
		assertEquals("AudioBiblefree ● 設定", ((TextView) about.findViewById(R.id.title_txt)).getText().toString());
		// The about screen's content view has the version text as its first child.
		assertEquals("AudioBiblefree 1.0", ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText());
	}
}
