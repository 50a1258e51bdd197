/*
 * Robolectric tests of start-up. Register forwards to a00coverpage, which stores "9999" as
 * a01position and opens a01menu after a delay timed on the main looper, but only while it is in
 * the foreground.
 */
package tw.org.miroria.android.AudioBiblefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void registerForwardsToTheCoverPageWhichOpensTheBookMenuAfterItsDelay() throws Exception {
		Register register = Robolectric.buildActivity(Register.class).setup().get();
		// Register finishes as soon as it has started the cover page.
		assertTrue(register.isFinishing());
		a00coverpage cover = Host.<a00coverpage>open(register).get();
		assertEquals("9999", Host.field(cover, "a01position"));

		// Nothing is started after 1.9 s but the menu is after 2.1 s, so the delay ends between
		// the two.
		shadowMainLooper().idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(cover).peekNextStartedActivity());
		shadowMainLooper().idleFor(Duration.ofMillis(200));
		assertEquals(a01menu.class.getName(), shadowOf(cover).getNextStartedActivity().getComponent().getClassName());
		assertTrue(cover.isFinishing());
	}

	@Test
	public void aCoverPageLeftDuringItsDelayOpensTheBookMenuOnlyWhenItComesBack() {
		ActivityController<a00coverpage> cover = Robolectric.buildActivity(a00coverpage.class).setup();
		cover.pause().stop();
		// While the cover page is stopped, three seconds pass with no menu started.
		shadowMainLooper().idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(cover.get()).peekNextStartedActivity());

		cover.restart().start().resume();
		// Once back in the foreground, the menu follows within three seconds.
		shadowMainLooper().idleFor(Duration.ofSeconds(3));
		assertEquals(a01menu.class.getName(), shadowOf(cover.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
