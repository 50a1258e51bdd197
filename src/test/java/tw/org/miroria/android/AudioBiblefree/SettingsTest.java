/*
 * Robolectric tests for the settings screen (b02config) that is opened from the book menu.
 * openSettings and choose always idle the main looper after acting, so queued work has run before
 * anything is read. Each test clicks views or sets spinner positions. It then checks the string
 * values read through Host.field, the toasts, or the views. The two scan tests poll with
 * Host.until until a toast appears, because the scan finishes later than the click.
 */
package tw.org.miroria.android.AudioBiblefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * A fresh empty directory for each test; its only use is as the root of a StubServer that has
	 * no files to serve.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Settings, from the book menu's options menu. */
	static ActivityController<b02config> openSettings(a01menu menu) throws Exception {
		// Clicks the options menu item with id 2; the activity this starts is then opened through
		// Host.open.
		shadowOf(menu).clickMenuItem(2);
		ActivityController<b02config> settings = Host.open(menu);
		shadowMainLooper().idle();
		return settings;
	}

	static void choose(b02config settings, int spinner, int position) {
		((Spinner) settings.findViewById(spinner)).setSelection(position);
		// setSelection does not call the selection listener at once; idling lets it run, so the
		// choice is handled before the caller asserts.
		shadowMainLooper().idle();
	}

	@Test
	public void eachChoiceIsSavedAndShownWhenSettingsOpenAgain() throws Exception {
		a01menu menu = BookMenuTest.openMenu();
		ActivityController<b02config> first = openSettings(menu);
		b02config settings = first.get();
		settings.findViewById(R.id.rbtn_Loop).performClick();
		settings.findViewById(R.id.downloadCheck).performClick();
		settings.findViewById(R.id.downloadCheck_bat).performClick();
		choose(settings, R.id.spinner_WEEKS, 3);
		choose(settings, R.id.spinner_FONT_SIZE, 4);
		// The menu's fields are checked only after the screen has been paused, stopped and
		// destroyed, so the test holds whether values are saved on selection or on leaving.
		first.pause().stop().destroy();

		// Every setting is kept as text: the Loop button gives "1", one click on each box gives
		// "1", and spinner positions 3 and 4 give "3" and "4".
		assertEquals("1", Host.field(menu, "playMode"));
		assertEquals("1", Host.field(menu, "saveToSDCard"));
		assertEquals("1", Host.field(menu, "saveToSDCard_bat"));
		assertEquals("3", Host.field(menu, "store_WEEKS"));
		assertEquals("4", Host.field(menu, "int_FONT_SIZE"));
		assertEquals("35", Host.field(menu, "var_FONT_SIZE"));

		// Reopening on the same menu checks that the screen reads back the saved values and that
		// opening leaves store_WEEKS at "3".
		settings = openSettings(menu).get();
		assertEquals(R.id.rbtn_Loop, ((RadioGroup) settings.findViewById(R.id.rgrp_playMode)).getCheckedRadioButtonId());
		assertTrue(((CheckBox) settings.findViewById(R.id.downloadCheck)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.downloadCheck_bat)).isChecked());
		assertEquals(3, ((Spinner) settings.findViewById(R.id.spinner_WEEKS)).getSelectedItemPosition());
		assertEquals(4, ((Spinner) settings.findViewById(R.id.spinner_FONT_SIZE)).getSelectedItemPosition());
		assertEquals("3", Host.field(menu, "store_WEEKS"));
	}

	@Test
	public void theScanSavesTheServerThatAnswersAsMediaServer() throws Exception {
		a01menu menu = BookMenuTest.openMenu();
		b02config settings = openSettings(menu).get();
		settings.findViewById(R.id.btn_connScan).performClick();
		// The toast text alone tells success from failure, so any toast ends the wait.
		Host.until(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("成功刷新連線", ShadowToast.getTextOfLatestToast());
		assertEquals("audio-server.example", Host.field(menu, "MediaServer"));
		// The label shows the characters from index 24 onward of DCSTools.getMD5 of the host name,
		// not the name itself.
		assertEquals(DCSTools.getMD5("audio-server.example".getBytes()).substring(24),
				((TextView) settings.findViewById(R.id.text_connSVR)).getText().toString());
	}

	@Test
	public void theScanFailsWhenNoServerAnswers() throws Exception {
		b02config settings = openSettings(BookMenuTest.openMenu()).get();
		// With the empty folder as its root, this StubServer finds no file for any request and
		// answers 404, so no server passes the probe.
		StubServer none = Host.serve(folder.getRoot());
		try {
			settings.findViewById(R.id.btn_connScan).performClick();
			Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("連線失敗！", ShadowToast.getTextOfLatestToast());
		} finally {
			// Runs even when the assertion fails: it stops this server and passes Host.SERVER back
			// to Host.proxy for the tests that follow.
			none.stop();
			Host.proxy(Host.SERVER);
		}
	}

	@Test
	public void choosingAStorageVolumeSavesItsPathAndCreatesTheFolder() throws Exception {
		// nanoTime keeps the name new on each run, so a folder left by an earlier run cannot make
		// mkdir fail.
		File volume = new File("/mnt/extsd" + System.nanoTime());
		assertTrue(volume.mkdir());
		try {
			// ShadowStatFs uses 4096-byte blocks, so 500000 free and available blocks are
			// 2048000000 bytes, about 1.91 GiB: the "1.91GB" expected below.
			ShadowStatFs.registerStats(volume, 1000000, 500000, 500000);
			b02config settings = openSettings(BookMenuTest.openMenu()).get();
			Spinner storage = settings.findViewById(R.id.spinner_SDCARD);
			SpinnerAdapter volumes = storage.getAdapter();
			int position = 0;
			// The index is whatever place the app gave this volume among the listed storage
			// entries.
			while (!volumes.getItem(position).toString().endsWith(volume + "/Music")) {
				position++;
			}
			assertEquals("1.91GB," + volume + "/Music", volumes.getItem(position));
			choose(settings, R.id.spinner_SDCARD, position);

			File folder = new File(volume, "Music/audio_AudioBible");
			assertEquals(folder.getPath(), Host.field(settings, "store_extsd_path"));
			assertEquals(String.valueOf(position), Host.field(settings, "store_extsd"));
			assertTrue(folder.isDirectory());
		} finally {
			// Reverse order deletes children before their parents, because File.delete removes
			// only empty directories.
			Files.walk(volume.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
