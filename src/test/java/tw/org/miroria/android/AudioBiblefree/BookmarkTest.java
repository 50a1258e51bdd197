/*
 * Robolectric tests of bookmarks: the b07booknote editor opened by the player's bookmark button,
 * the a04book list opened by the book menu's second option item, and the BOOKMARK table in
 * b02config.db that both use. The tests go from the book menu through the chapter menu to the
 * player, then save, edit and delete a note and play a bookmark from the list. Two more tests
 * drive the editor's download button, once against the stub server and once against a stopped one.
 * row reads the table directly, so an edit can be checked column by column.
 */
package tw.org.miroria.android.AudioBiblefree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The note editor that the player's bookmark button opens. */
	static b07booknote openNote(b03player player) throws Exception {
		player.findViewById(R.id.btn_bookmark).performClick();
		// Host.open consumes the intent that the click started, so each call opens the editor from
		// the latest click.
		return Host.<b07booknote>open(player).get();
	}

	static EditText note(b07booknote editor) {
		return editor.findViewById(R.id.editText_BookMark);
	}

	/** The columns of the BOOKMARK row of link. */
	static String row(b07booknote editor, String link) {
		SQLiteDatabase db = new DBOpenHelper(editor, "b02config.db", null, 1).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT FIELD_DATA1, FIELD_DATA2, FIELD_DATA3, FIELD_DATA4 FROM BOOKMARK WHERE WEB_ADDR = ?", new String[] { link });
		// Joins the four columns into one string such as "[a, b, c, d]", or gives null when no row
		// has the link, so a whole row compares in one assert.
		String row = cursor.moveToNext() ? Arrays.asList(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)).toString() : null;
		cursor.close();
		db.close();
		return row;
	}

	/** The first chapter of 詩篇 in the player, with the temporary folder as the storage path. */
	ActivityController<b03player> openFirstChapterWithAStore() throws Exception {
		a01menu menu = BookMenuTest.openMenu();
		// Stored before the chapter opens, so the player and the editor find the temporary folder
		// as their storage path.
		Host.save(menu, "store_extsd_path", folder.getRoot().getPath());
		return PlayerTest.openChapter(menu, 0);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aBookmarkSavedFromThePlayerIsListedWithItsNotePlaysFromTheListAndALongPressDeletesIt() throws Exception {
		a01menu menu = BookMenuTest.openMenu();
		ActivityController<b03player> playing = PlayerTest.openChapter(menu, 1);
		b03player player = playing.get();
		ImageButton bookmark = player.findViewById(R.id.btn_bookmark);
		// Before anything is saved, the chapter has no bookmark and the button shows ic_book_out.
		assertEquals(R.drawable.ic_book_out, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
		b07booknote editor = openNote(player);
		// The note holds '%' and '+', which are special in format strings and in URL encoding; the
		// list must later show the note unchanged.
		note(editor).setText("100% 信心+盼望");
		editor.findViewById(R.id.btn_bookmark_add).performClick();
		assertTrue(editor.isFinishing());
		// The lifecycle round trip makes the player check its bookmark again, and it then shows
		// ic_book_add.
		playing.pause().stop().restart().start().resume();
		assertEquals(R.drawable.ic_book_add, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
		playing.pause().stop().destroy();

		shadowOf(menu).clickMenuItem(1);
		a04book list = Host.<a04book>open(menu).get();
		assertEquals(1, list.getListAdapter().getCount());
		View row = list.getListAdapter().getView(0, null, list.getListView());
		assertEquals("詩篇 第2章", text(row, R.id.weekofday));
		assertEquals("100% 信心+盼望", text(row, R.id.row_book));

		shadowOf(list.getListView()).performItemClick(0);
		// Tapping a bookmark stores this title for the player instead of a book's chapter title.
		assertEquals("000,書籤", Host.field(list, "PlayTitleSTR"));
		ActivityController<b03player> fromList = Host.open(list);
		assertEquals("詩篇 第2章", PlayerTest.text(fromList.get(), R.id.str_title));
		MediaPlayer[] created = new MediaPlayer[1];
		// This class has no PlayerTest setup, so it captures the created MediaPlayer and declares
		// CHAPTER_2 playable itself.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created[0] = mediaPlayer);
		PlayerTest.play(PlayerTest.CHAPTER_2);
		PlayerTest.startService();
		// The bookmark's link names SERVERIP2, yet the service plays CHAPTER_2 from the stub's
		// audio host.
		assertEquals(DataSource.toDataSource(PlayerTest.CHAPTER_2), shadowOf(created[0]).getDataSource());
		fromList.pause().stop().destroy();

		ListView rows = list.getListView();
		// The long press opens a dialog whose first item deletes the bookmark, leaving the adapter
		// with no rows.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		shadowOf((ListView) dialog.findViewById(R.id.listExample)).performItemClick(0);
		assertEquals(0, list.getListAdapter().getCount());
	}

	@Test
	public void editingFromTheListUpdatesOnlyTheNoteAndTheEditorDeletes() throws Exception {
		a01menu menu = BookMenuTest.openMenu();
		ActivityController<b03player> playing = PlayerTest.openChapter(menu, 0);
		b07booknote editor = openNote(playing.get());
		note(editor).setText("first");
		editor.findViewById(R.id.btn_bookmark_add).performClick();
		playing.pause().stop().destroy();
		shadowOf(menu).clickMenuItem(1);
		a04book list = Host.<a04book>open(menu).get();
		shadowOf(list.getListView()).performItemClick(0);
		ActivityController<b03player> fromList = Host.open(list);

		editor = openNote(fromList.get());
		assertEquals("first", note(editor).getText().toString());
		note(editor).setText("second");
		String link = "http://SERVERIP2/audiobible/19/001.mp3";
		// before holds all four columns with "first" as the note; after saving, only the note may
		// differ.
		String before = row(editor, link);
		editor.findViewById(R.id.btn_bookmark_add).performClick();
		assertEquals(before.replace("first", "second"), row(editor, link));

		editor = openNote(fromList.get());
		assertEquals("second", note(editor).getText().toString());
		editor.findViewById(R.id.btn_bookmark_del).performClick();
		// The delete button removes the row, so row finds nothing for the link.
		assertEquals(null, row(editor, link));
		fromList.pause().stop().destroy();
	}

	@Test
	public void theDownloadButtonFetchesTheRestOfTheFileAndShowsItsFullSize() throws Exception {
		ActivityController<b03player> playing = openFirstChapterWithAStore();
		b07booknote editor = openNote(playing.get());
		File cache = new File(folder.getRoot(), "Cache_" + DCSTools.getMD5("http://SERVERIP2/audiobible/19/001.mp3".getBytes()) + ".zip");
		// Puts a partial download of 1000 zero bytes in the storage path, under the cache name the
		// editor uses for this link.
		Files.write(cache.toPath(), new byte[1000]);

		editor.findViewById(R.id.btn_tryagain).performClick();
		TextView title = editor.findViewById(R.id.text_Title);
		// The download runs off the main thread; until idles the main looper until the title shows
		// the finished result.
		Host.until(() -> title.getText().toString().contains("完整容量"));

		byte[] served = Files.readAllBytes(new File("stubs/www/backup.example/audiobible/19/001.mp3").toPath());
		assertEquals("詩篇 第1章，完整容量：" + served.length + " 位元組", title.getText().toString());
		// Expected file: the 1000 existing bytes kept, followed by the served bytes from offset
		// 1000 on, so the request must have resumed at that offset.
		byte[] resumed = Arrays.copyOf(new byte[1000], served.length);
		System.arraycopy(served, 1000, resumed, 1000, served.length - 1000);
		assertArrayEquals(resumed, Files.readAllBytes(cache.toPath()));
		// Runs whatever the finished download posted before the player is destroyed.
		shadowMainLooper().idle();
		playing.pause().stop().destroy();
	}

	@Test
	public void aDownloadFromAnUnreachableServerSaysItFailedAndLetsGoOfItsReceiver() throws Exception {
		ActivityController<b03player> playing = openFirstChapterWithAStore();
		b07booknote editor = openNote(playing.get());
		// Starts a server and stops it at once, which leaves the proxy pointed at a closed port.
		Host.serve(folder.getRoot()).stop();
		try {
			editor.findViewById(R.id.btn_tryagain).performClick();
			TextView title = editor.findViewById(R.id.text_Title);
			Host.until(() -> title.getText().toString().equals("詩篇 第1章，下載失敗"));
		} finally {
			// Restores the default proxy even if the wait times out.
			Host.proxy(Host.SERVER);
		}
		// After six seconds of looper time, no receiver declared inside b07booknote may still be
		// registered with the application.
		shadowMainLooper().idleFor(Duration.ofSeconds(6));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(registered -> registered.getBroadcastReceiver().getClass().getEnclosingClass() == b07booknote.class));
		playing.pause().stop().destroy();
	}
}
