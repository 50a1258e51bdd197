/*
 * Robolectric tests of b03player and the b05PlayService it starts, with ShadowMediaPlayer in place
 * of a device player and the stub server for audio. The player's service intents are run by hand:
 * startService builds the service from the last intent the player started. device records each
 * MediaPlayer the service creates in mediaPlayer, so asserts check what the service plays. Tests
 * cover streaming, progress, controls, phone calls, stream failure, resumed downloads saved
 * encoded with DCSTools, and DCSTools' block coding. openChapter and the other static helpers are
 * also used by BookmarkTest and DailyTest.
 */
package tw.org.miroria.android.AudioBiblefree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * The URLs the service is expected to stream; the chapter links name SERVERIP2, but the
	 * service plays them from this host.
	 */
	static final String CHAPTER_1 = "http://audio-server.example/audiobible/19/001.mp3";
	static final String CHAPTER_2 = "http://audio-server.example/audiobible/19/002.mp3";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The MediaPlayer the service creates. */
	MediaPlayer mediaPlayer;

	@Before
	public void device() {
		// Each new MediaPlayer replaces the last one, so mediaPlayer is always the latest created.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
		for (String source : new String[] { CHAPTER_1, CHAPTER_2 }) {
			play(source);
		}
	}

	/** The device can play source, for a minute. */
	static void play(String source) {
		// Gives the source a duration of 60000 ms and no preparation delay; a source without media
		// info would not play in the shadow.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Chapter position of 詩篇 in the player, from the book menu on. */
	static ActivityController<b03player> openChapter(a01menu menu, int position) throws Exception {
		a03menu chapters = ChapterMenuTest.openBook(menu, 19);
		shadowOf(chapters.getListView()).performItemClick(position);
		return Host.open(chapters);
	}

	/** The play service, built from the intent the last player started it with. */
	static b05PlayService startService() {
		Intent intent = null;
		// Drains every queued start and keeps the last one, since the player may start the service
		// more than once; if there are none, the service gets a null intent.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			intent = next;
		}
		// startCommand(0, 1) passes flags 0 and start id 1.
		return Robolectric.buildService(b05PlayService.class, intent).create().startCommand(0, 1).get();
	}

	static String text(b03player player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	void assertPlays(String source) {
		assertEquals(DataSource.toDataSource(source), shadowOf(mediaPlayer).getDataSource());
	}

	/** The first chapter of 詩篇 in the player, set to stream; its service is not started yet. */
	static ActivityController<b03player> openFirstChapterToStream() throws Exception {
		a01menu menu = BookMenuTest.openMenu();
		// "0" turns saving off, so the chapter streams instead of downloading.
		Host.save(menu, "saveToSDCard", "0");
		return openChapter(menu, 0);
	}

	/** The first chapter of 詩篇 in the player, which the service streams from the default host. */
	ActivityController<b03player> streamFirstChapter() throws Exception {
		ActivityController<b03player> controller = openFirstChapterToStream();
		startService();
		assertPlays(CHAPTER_1);
		assertTrue(mediaPlayer.isPlaying());
		return controller;
	}

	@Test
	public void theServicePlaysTheChapterFromTheDefaultHostAndThePlayerShowsItsProgress() throws Exception {
		ActivityController<b03player> controller = streamFirstChapter();
		b03player player = controller.get();

		shadowMainLooper().idleFor(Duration.ofSeconds(5));
		SeekBar seekBar = player.findViewById(R.id.seekBar);
		assertEquals(60000, seekBar.getMax());
		// Five seconds of looper time move playback to 5000 of the 60000 ms. The time left, 55 s,
		// is shown with a minus sign.
		assertEquals(5000, seekBar.getProgress());
		assertEquals("00:05", text(player, R.id.str_timeStart));
		assertEquals("-00:55", text(player, R.id.str_timeLeft));
		assertEquals("詩篇 第1章", text(player, R.id.str_title));
		assertEquals("AudioBiblefree ● 詩篇 第1章", text(player, R.id.title_txt));
		NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("詩篇 第1章", shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText());

		player.findViewById(R.id.btn_Advr).performClick();
		// The ad button opens an ad link in a viewer.
		assertTrue(shadowOf(player).getNextStartedActivity().getDataString().startsWith("http://ads.example/click/00"));
		controller.pause().stop().destroy();
	}

	@Test
	public void prevAndNextWrapAroundTheListAndPlayPausesAndStopEndsTheService() throws Exception {
		ActivityController<b03player> controller = streamFirstChapter();
		b03player player = controller.get();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(player, b05PlayService.class);
		// Makes ActivityManager report b05PlayService as running while the controls below are
		// used.
		shadowOf((ActivityManager) player.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		shadowMainLooper().idle();

		// With two chapters, Prev from the first wraps to the second, and Next from the second
		// wraps back to the first.
		player.findViewById(R.id.btn_Prev).performClick();
		shadowMainLooper().idle();
		assertPlays(CHAPTER_2);
		assertEquals("詩篇 第2章", text(player, R.id.str_title));
		player.findViewById(R.id.btn_Next).performClick();
		shadowMainLooper().idle();
		assertPlays(CHAPTER_1);
		assertEquals("詩篇 第1章", text(player, R.id.str_title));

		// Play toggles: the first click pauses and the second resumes.
		player.findViewById(R.id.btn_Play).performClick();
		shadowMainLooper().idle();
		assertFalse(mediaPlayer.isPlaying());
		player.findViewById(R.id.btn_Play).performClick();
		shadowMainLooper().idle();
		assertTrue(mediaPlayer.isPlaying());

		player.findViewById(R.id.btn_Stop).performClick();
		assertEquals(b05PlayService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		controller.pause().stop().destroy();
	}

	@Test
	public void aCallPausesOnlyWhatPlaysAndAStartedServiceListensOnce() throws Exception {
		ActivityController<b03player> controller = openFirstChapterToStream();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		b05PlayService service = startService();
		// Starts the service a second time with the same intent before any call state is set.
		service.onStartCommand(start, 0, 2);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE));
		// Ringing pauses a chapter that is playing, and idle resumes it.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(mediaPlayer.isPlaying());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(mediaPlayer.isPlaying());

		// A chapter the user paused before the call stays paused when the call ends.
		mediaPlayer.pause();
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(mediaPlayer.isPlaying());

		mediaPlayer.start();
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		service.onDestroy();
		// After onDestroy the player is released, and ASSERT makes any call on it fail the test.
		// The idle state must therefore reach no listener the service left behind.
		shadowOf(mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		controller.pause().stop().destroy();
	}

	@Test
	public void aChapterThatCannotBeStreamedClosesTheBufferingDialogAndSaysSoAndARestartWithoutIntentPlaysNothing() throws Exception {
		// setDataSource throws for CHAPTER_1, as if the stream could not be reached.
		ShadowMediaPlayer.addException(DataSource.toDataSource(CHAPTER_1), new IOException("unreachable"));
		ActivityController<b03player> controller = openFirstChapterToStream();
		startService();
		shadowMainLooper().idle();
		// The service reuses one Intent for its buffering broadcasts, which Robolectric delivers
		// unparcelled, so the dialog may not open at all; it must not stay open.
		Dialog buffering = ShadowDialog.getLatestDialog();
		assertTrue(buffering == null || !buffering.isShowing());
		assertEquals("檔案存取失敗！\r\n", ShadowToast.getTextOfLatestToast());

		// A start with a null intent, which Android may pass when it restarts a service, must not
		// start playback.
		Robolectric.buildService(b05PlayService.class).create().get().onStartCommand(null, 0, 1);
		assertFalse(mediaPlayer.isPlaying());
		controller.pause().stop().destroy();
	}

	@Test
	public void withAStoragePathTheChapterIsDownloadedFromWhereItStoppedSavedEncodedAndPlayedFromTheFile() throws Exception {
		File store = folder.getRoot();
		File file = new File(store, DCSTools.getMD5("http://SERVERIP2/audiobible/19/001.mp3".getBytes()) + ".mp3");
		// Puts a partial download of 1000 zero bytes under the name the service downloads to: the
		// MD5 of the link with ".mp3_down".
		Files.write(new File(store, file.getName() + "_down").toPath(), new byte[1000]);
		// Registers the local file's path so the shadow can play it once it is downloaded.
		play(file.getPath());
		a01menu menu = BookMenuTest.openMenu();
		Host.save(menu, "store_extsd_path", store.getPath());
		// "1" turns saving on, so the chapter is downloaded to the storage path.
		Host.save(menu, "saveToSDCard", "1");
		ActivityController<b03player> controller = openChapter(menu, 0);
		startService();
		// The download runs in the background; until waits for playback to begin.
		Host.until(() -> mediaPlayer.isPlaying());

		assertPlays(file.getPath());
		byte[] served = Files.readAllBytes(new File("stubs/www/audio-server.example/audiobible/19/001.mp3").toPath());
		// Expected file: the 1000 existing bytes, followed by the served bytes from offset 1000,
		// so the download resumed where the partial file ended.
		byte[] resumed = Arrays.copyOf(new byte[1000], served.length);
		System.arraycopy(served, 1000, resumed, 1000, served.length - 1000);
		assertArrayEquals(resumed, Files.readAllBytes(file.toPath()));
		File decoded = new File(store, "decoded");
		// The encoded copy must decode to the same bytes.
		DCSTools.decode(file.getPath() + ".enc", decoded.getPath(), DCSTools.crypt_key);
		assertArrayEquals(resumed, Files.readAllBytes(decoded.toPath()));

		controller.pause().stop().destroy();
		// Destroying the player deletes the plain copy and keeps only the encoded one.
		assertFalse(file.exists());
		assertTrue(new File(file.getPath() + ".enc").exists());
	}

	@Test
	public void anEncodedCopyAloneIsDecodedAndPlayed() throws Exception {
		File store = folder.getRoot();
		File file = new File(store, DCSTools.getMD5("http://SERVERIP2/audiobible/19/002.mp3".getBytes()) + ".mp3");
		String served = "stubs/www/audio-server.example/audiobible/19/002.mp3";
		// Only an encoded copy exists, and saveToSDCard is left unset. The service must decode the
		// copy to the .mp3 name before playing it.
		DCSTools.encode(served, file.getPath() + ".enc", DCSTools.crypt_key);
		play(file.getPath());
		a01menu menu = BookMenuTest.openMenu();
		Host.save(menu, "store_extsd_path", store.getPath());
		ActivityController<b03player> controller = openChapter(menu, 1);
		startService();
		Host.until(() -> mediaPlayer.isPlaying());

		assertPlays(file.getPath());
		assertArrayEquals(Files.readAllBytes(new File(served).toPath()), Files.readAllBytes(file.toPath()));
		controller.pause().stop().destroy();
	}

	@Test
	public void encodeReversesEachFullBlockAndDecodeRestoresTheFile() throws Exception {
		byte[] plain = new byte[2500];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) i;
		}
		File source = folder.newFile();
		Files.write(source.toPath(), plain);
		File encoded = new File(folder.getRoot(), "encoded");
		File decoded = new File(folder.getRoot(), "decoded");
		DCSTools.encode(source.getPath(), encoded.getPath(), DCSTools.crypt_key);
		DCSTools.decode(encoded.getPath(), decoded.getPath(), DCSTools.crypt_key);

		byte[] coded = Files.readAllBytes(encoded.toPath());
		// The 2500 bytes hold two full 1024-byte blocks and a 452-byte tail. Each block is
		// reversed, so coded[0] is plain[1023] and coded[2047] is plain[1024], while the tail from
		// 2048 on stays in place.
		assertEquals(plain[1023], coded[0]);
		assertEquals(plain[1024], coded[2047]);
		assertEquals(plain[2048], coded[2048]);
		assertArrayEquals(plain, Files.readAllBytes(decoded.toPath()));
		// getMD5 returns the digest as 32 lowercase hex characters.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DCSTools.getMD5("abc".getBytes()));
	}

	@Test
	public void timesShowMinutesAndSeconds() {
		b03player player = new b03player();
		// Milliseconds are truncated, so 999 ms shows as 0 s.
		assertEquals("00:00", player.sectoTimeStr(999));
		assertEquals("01:05", player.sectoTimeStr(65000));
		// Minutes are not carried into hours: 3661000 ms shows as 61 min 1 s.
		assertEquals("61:01", player.sectoTimeStr(3661000));
	}
}
