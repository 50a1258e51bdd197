/*
 * Robolectric tests of the a01menu book list, run against the stub server that Host makes the
 * app's HTTP proxy. openMenu builds the menu with the proxy pointed at Host.SERVER, row renders
 * one adapter row, and text reads that row's R.id.weekofday label. Each test reads row tags
 * ("header", "book", "free", "chosen") to tell how a row is shown. Together the tests cover the
 * numbering, which books are free, what a tap starts, and the fallback when the server's free list
 * is empty or cannot be reached.
 */
package tw.org.miroria.android.AudioBiblefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BookMenuTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static a01menu openMenu() {
		// Resets the proxy first, because tests that start their own stub server change the
		// JVM-wide proxy properties.
		Host.proxy(Host.SERVER);
		return Robolectric.buildActivity(a01menu.class).setup().get();
	}

	static View row(a01menu menu, int position) {
		return menu.getListAdapter().getView(position, null, menu.getListView());
	}

	static String text(View row) {
		return ((TextView) row.findViewById(R.id.weekofday)).getText().toString();
	}

	@Test
	public void rowsAreTheTestamentsAndBooksNumberedAcrossBothWithTheServersFreeBooks() {
		a01menu menu = openMenu();

		// Two testament headers plus 39 and 27 books give 68 rows. Rows 1 to 39 carry books 1 to
		// 39; after the header at row 40 the book number is the row minus one, so row 44 is book
		// 43.
		assertEquals(2 + 39 + 27, menu.getListAdapter().getCount());
		assertEquals("舊約", text(row(menu, 0)));
		assertEquals("header", row(menu, 0).getTag());
		assertFalse(menu.getListAdapter().isEnabled(0));
		assertEquals("1.創世記", text(row(menu, 1)));
		assertEquals("book", row(menu, 1).getTag());
		assertEquals("19.詩篇", text(row(menu, 19)));
		assertEquals("free", row(menu, 19).getTag());
		assertEquals("39.瑪拉基書", text(row(menu, 39)));
		assertEquals("新約", text(row(menu, 40)));
		assertEquals("40.馬太福音", text(row(menu, 41)));
		assertEquals("book", row(menu, 41).getTag());
		assertEquals("43.約翰福音", text(row(menu, 44)));
		assertEquals("free", row(menu, 44).getTag());
		assertEquals("66.啟示錄", text(row(menu, 67)));
		// isFree takes row positions, not book numbers: row 44 is free, while row 43 (book 42) is
		// not.
		assertTrue(menu.isFree(19) && menu.isFree(44) && !menu.isFree(1) && !menu.isFree(43));
	}

	@Test
	public void aFreeBookOpensItsChapterMenuAndIsTheChosenRowWhenTheMenuComesBack() throws Exception {
		Host.proxy(Host.SERVER);
		ActivityController<a01menu> controller = Robolectric.buildActivity(a01menu.class).setup();
		a01menu menu = controller.get();
		// Row 19 is one of the server's free books, so the tap opens its chapters rather than the
		// store.
		shadowOf(menu.getListView()).performItemClick(19);

		Intent chapters = shadowOf(menu).getNextStartedActivity();
		assertEquals(a03menu.class.getName(), chapters.getComponent().getClassName());
		assertEquals("019,詩篇", chapters.getStringExtra("TitleSTR"));
		// plistXML carries the book's chapters as a plist array of arrays, with the chapter title
		// as the first element of each entry; the count of 2 matches the stub's two chapters.
		NSArray book = (NSArray) PropertyListParser.parse(chapters.getStringExtra("plistXML").getBytes());
		assertEquals(2, book.count());
		assertEquals("001,詩篇 第1章", ((NSArray) book.objectAtIndex(0)).objectAtIndex(0).toString());
		assertEquals("19", Host.field(menu, "a01position"));

		// The stop and restart make the menu redraw with the a01position that the tap saved, and
		// that row is tagged "chosen".
		controller.stop().restart().start();
		assertEquals("chosen", row(menu, 19).getTag());
	}

	@Test
	public void anotherBookOpensTheStorePage() {
		a01menu menu = openMenu();
		// Row 2 is book 2, which is not free, so the tap opens a store page instead of chapters.
		shadowOf(menu.getListView()).performItemClick(2);

		Intent store = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("https://play.google.com/store/"));
	}

	@Test
	public void anEmptyOrUnreachableListFromTheServerFallsBackToTheAssetsFreeBooks() throws Exception {
		// The stub serves this file as the free list, and its empty dict gives the menu no free
		// books from the server.
		File list = new File(folder.getRoot(), "freebooks.example/admin/freebooks_out.php");
		list.getParentFile().mkdirs();
		Files.write(list.toPath(), "<plist version=\"1.0\"><dict/></plist>".getBytes());
		StubServer empty = Host.serve(folder.getRoot());
		try {
			a01menu menu = Robolectric.buildActivity(a01menu.class).setup().get();
			// With the empty list, rows 1 and 41 (books 1 and 40) are free and row 19 is not, the
			// reverse of what the default server gives.
			assertEquals("free", row(menu, 1).getTag());
			assertEquals("free", row(menu, 41).getTag());
			assertEquals("book", row(menu, 19).getTag());

			openMenu();
			// Stopping the server and pointing the proxy at its port makes the free list
			// unreachable, which must lead to the same fallback.
			empty.stop();
			Host.proxy(empty);
			menu = Robolectric.buildActivity(a01menu.class).setup().get();
			assertEquals("free", row(menu, 1).getTag());
			assertEquals("book", row(menu, 19).getTag());
		} finally {
			empty.stop();
			// Restores the default proxy even when an assert fails, since every later test in the
			// JVM shares the proxy properties.
			Host.proxy(Host.SERVER);
		}
	}
}
