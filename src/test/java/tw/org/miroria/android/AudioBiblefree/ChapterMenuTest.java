/*
 * Robolectric tests of the a03menu chapter list that a01menu opens for a free book; here that is
 * row 19, whose two chapters come from the stub server. A tap writes the playlist file and the
 * play fields in b02config.db, then starts b03player. A long press offers to delete a chapter's
 * saved file, and the row icon shows whether that file exists.
 */
package tw.org.miroria.android.AudioBiblefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.ListView;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChapterMenuTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The chapter menu that a01menu opens for the free book at row. */
	static a03menu openBook(a01menu menu, int row) throws Exception {
		shadowOf(menu.getListView()).performItemClick(row);
		// Host.open builds the chapter menu from the intent that the tap started.
		return Host.<a03menu>open(menu).get();
	}

	static int icon(a03menu chapters, int position) {
		ImageView icon = chapters.getListAdapter().getView(position, null, chapters.getListView()).findViewById(R.id.icon);
		// Returns the icon's resource id, so a test can tell a saved chapter from an unsaved one.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aChapterTapSavesThePlaylistAndOpensThePlayerAndAnotherBookForgetsTheChapter() throws Exception {
		a01menu menu = BookMenuTest.openMenu();
		a03menu chapters = openBook(menu, 19);
		assertEquals(2, chapters.getListAdapter().getCount());
		shadowOf(chapters.getListView()).performItemClick(1);

		// The whole book is written as the playlist, not only the tapped chapter.
		NSArray playlist = (NSArray) PropertyListParser.parse(chapters.openFileInput("a01toa02.plist"));
		assertEquals(2, playlist.count());
		assertEquals("002,詩篇 第2章", Host.field(chapters, "PlayTitleSTR"));
		// The index is zero-based, so the second row gives "1".
		assertEquals("1", Host.field(chapters, "PlayIndexID"));
		assertEquals("1", Host.field(chapters, "a03position"));
		assertEquals(b03player.class.getName(), shadowOf(chapters).getNextStartedActivity().getComponent().getClassName());

		a03menu john = openBook(menu, 44);
		// Opening another book resets a03position to "9999", the value the cover page stores for
		// a01position, so no chapter row is tagged as chosen.
		assertEquals("9999", Host.field(john, "a03position"));
		assertEquals("book", john.getListAdapter().getView(1, null, john.getListView()).getTag());
	}

	@Test
	public void aLongPressDeletesTheSavedFileAndTheRowShowsItUnsaved() throws Exception {
		a01menu menu = BookMenuTest.openMenu();
		Host.save(menu, "store_extsd_path", folder.getRoot().getPath());
		// A chapter counts as saved when the MD5 of its link plus ".mp3.enc" exists in the storage
		// path; here only chapter 2 has such a file.
		File saved = folder.newFile(DCSTools.getMD5("http://SERVERIP2/audiobible/19/002.mp3".getBytes()) + ".mp3.enc");
		a03menu chapters = openBook(menu, 19);
		assertEquals(R.drawable.icon_right, icon(chapters, 0));
		assertEquals(R.drawable.ic_save_plist, icon(chapters, 1));

		ListView list = chapters.getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's first item deletes the file.
		shadowOf((ListView) dialog.findViewById(R.id.listExample)).performItemClick(0);

		assertFalse(saved.exists());
		assertFalse(dialog.isShowing());
		assertEquals(R.drawable.icon_right, icon(chapters, 1));
		// The long press also records this book and chapter as the chosen ones.
		assertEquals("19", Host.field(chapters, "a01position"));
		assertEquals("1", Host.field(chapters, "a03position"));
	}
}
