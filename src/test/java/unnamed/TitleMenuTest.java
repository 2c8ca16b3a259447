package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The sound prompt, the title menu (settings, help, about, exit), the pause, and billing
 * (the mall and every paid extra answering unpaid). One game for the whole class, in name order.
 * The game-hall entry ends the game too, so it has its own class, GameHallTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest extends EmulatorTestCase {
	@Test
	public void a_soundPrompt() throws Exception {
		// the logo runs 50 ticks, then state 1 asks whether to turn the sound on
		waitFor("the sound prompt (menuState 1)", 20000, () -> canvas("menuState") == 1);
		saveScreen("sound-prompt");
		// back: no music, then the cover and the title
		pressUntil(SOFT_RIGHT, 40, () -> canvas("menuState") != 1);
		waitFor("the title", 30000, () -> canvas("menuState") == 3 && canvas("fadeActive") == 0);
		assertFalse(getBool("Sound", "enabled"));
		assertEquals(0, getInt("Sound", "volume"));
		// asked again, confirm turns the music on at 60; without a sound device it stays silent
		call("GameCanvas", "changeState", 1);
		pressUntil(SOFT_LEFT, 40, () -> canvas("menuState") != 1);
		waitFor("the title again", 30000, () -> canvas("menuState") == 3 && canvas("subMenuState") == 0);
		assertTrue(getBool("Sound", "enabled"));
		assertEquals(60, getInt("Sound", "volume"));
		assertTrue(gameThreadAlive());
		// the title fades in; the first key after that only arms the menu
		waitFor("the title faded in", 10000, () -> canvas("titleAlpha") == 255);
		press(FIRE);
		assertEquals(0, canvas("selectedOption"));
		saveScreen("title");
	}

	@Test
	public void b_titleSettings() throws Exception {
		select(3);
		press(SOFT_LEFT);
		assertEquals(3, canvas("subMenuState"));
		press(LEFT);
		// Each LEFT lowers the volume by 10: 60 becomes 50.
		assertEquals(50, getInt("Sound", "volume"));
		// volume 0 stops the music and stays at 0
		press(LEFT, 6);
		assertEquals(0, getInt("Sound", "volume"));
		assertFalse(getBool("Sound", "enabled"));
		// raising it from 0 starts the music again
		press(RIGHT);
		assertEquals(10, getInt("Sound", "volume"));
		assertTrue(getBool("Sound", "enabled"));
		// Ten more would give 110, but it stops at 100.
		press(RIGHT, 10);
		assertEquals(100, getInt("Sound", "volume"));
		saveScreen("title-settings");
		press(SOFT_RIGHT);
		assertEquals(0, canvas("subMenuState"));
	}

	@Test
	public void c_helpAndAbout() throws Exception {
		// a help text of 12 lines makes two pages of 9
		String text = (String) get("GameCanvas", "helpText");
		set("GameCanvas", "helpText", "1@2@3@4@5@6@7@8@9@10@11@12");
		select(4);
		press(SOFT_LEFT);
		assertEquals(4, canvas("subMenuState"));
		assertEquals(1, canvas("helpPageLimit"));
		press(DOWN, 2);
		assertEquals(1, canvas("helpPage"));
		saveScreen("help-page2");
		press(UP, 2);
		assertEquals(0, canvas("helpPage"));
		press(SOFT_RIGHT);
		set("GameCanvas", "helpText", text);
		assertEquals(0, canvas("subMenuState"));
		select(5);
		press(SOFT_LEFT);
		assertEquals(5, canvas("subMenuState"));
		saveScreen("about");
		press(FIRE);
		// FIRE does not leave the about page; only back does.
		assertEquals(5, canvas("subMenuState"));
		press(SOFT_RIGHT);
		assertEquals(0, canvas("subMenuState"));
	}

	@Test
	public void d_pauseAndResume() throws Exception {
		select(4);
		press(SOFT_LEFT);
		// another screen over the canvas (a call, say) hides it: the music stops, the pause shows
		Display display = Display.getDisplay(midlet);
		Displayable game = display.getCurrent();
		display.setCurrent(new Form("call"));
		waitFor("the pause (menuState 6)", 5000, () -> canvas("menuState") == 6);
		// pausedState records the title state, 3, that it left.
		assertEquals(3, canvas("pausedState"));
		display.setCurrent(game);
		sleep(4 * FRAME);
		// Showing the canvas again does not resume it; only a key does.
		assertEquals(6, canvas("menuState"));
		saveScreen("pause");
		// any key goes back to the state it left
		press("7");
		assertEquals(3, canvas("menuState"));
		// The help it left is still open. Back closes it for the next test.
		assertEquals(4, canvas("subMenuState"));
		press(SOFT_RIGHT);
	}

	@Test
	public void e_mall() throws Exception {
		// a new game; the first intro page skips to map 32 with the back key (no cartoon starts)
		select(0);
		press(SOFT_LEFT);
		waitFor("the intro", 10000, () -> canvas("menuState") == 9 && canvas("fadingIn") == 0);
		// Every row is set to 0 instead of a fresh game's -1, which keeps the prologue from
		// starting.
		Arrays.fill((byte[]) get("CartoonDirector", "stepPlayed"), (byte) 0);
		press(SOFT_RIGHT);
		waitFor("the map", 30000, () -> canvas("menuState") == 4 && canvas("gameMode") == 1
				&& canvas("fadeActive") == 0);
		// the right soft key opens the mall; only the left soft key (code -6) confirms there
		press(SOFT_RIGHT);
		assertEquals(22, canvas("gameMode"));
		saveScreen("mall");
		press(FIRE);
		assertFalse(getBool("Keys", "showing"));
		// 十万金币: the offer page, its confirm step, then the unpaid alert
		press(SOFT_LEFT);
		assertTrue(getBool("Keys", "showing"));
		assertFalse(getBool("Keys", "confirmMode"));
		saveScreen("keys-page");
		press(SOFT_LEFT);
		assertTrue(getBool("Keys", "confirmMode"));
		press(SOFT_LEFT);
		assertFalse(getBool("Keys", "showing"));
		assertTrue(getBool("Keys", "alerting"));
		assertEquals("购买未成功", get("Keys", "alert"));
		saveScreen("keys-alert");
		press(FIRE);
		assertFalse(getBool("Keys", "alerting"));
		// 黄金殿堂: each blessing asks at once; the first answers unpaid, back on the others' confirm
		// leaves quietly
		press(DOWN);
		press(SOFT_LEFT);
		assertEquals(21, canvas("gameMode"));
		saveScreen("hall");
		// Blessing i sits at hall cursor i and is Keys page i + 1. Only the first is confirmed;
		// declining with back gives no alert.
		for (int i = 0; i < 3; i++) {
			assertEquals(i, canvas("helpCursor"));
			press(SOFT_LEFT);
			assertTrue(getBool("Keys", "confirmMode"));
			assertEquals(i + 1, getInt("Keys", "page"));
			press(i == 0 ? SOFT_LEFT : SOFT_RIGHT);
			assertFalse(getBool("Keys", "showing"));
			assertEquals(i == 0, getBool("Keys", "alerting"));
			// Back closes the first one's alert.
			if (i == 0)
				press(SOFT_RIGHT);
			assertFalse(getBool("Keys", "alerting"));
			assertEquals(21, canvas("gameMode"));
			press(DOWN);
		}
		// unpaid, so no blessing: it is asked for again, not shown as bought
		press(SOFT_LEFT);
		assertTrue(getBool("Keys", "confirmMode"));
		assertFalse(getBool("GameCanvas", "purchased"));
		press(SOFT_RIGHT);
		// a blessing already paid (only a test sets that) shows the notice instead
		set("Keys", "blessingBought", true);
		// Cleared once the notice is closed, so later tests see the blessing unpaid.
		press(SOFT_LEFT);
		assertTrue(getBool("GameCanvas", "purchased"));
		assertFalse(getBool("Keys", "showing"));
		saveScreen("hall-bought");
		press(SOFT_RIGHT);
		set("Keys", "blessingBought", false);
		assertEquals(21, canvas("gameMode"));
		// Two backs go from the hall (21) to the mall (22) to the map (1).
		press(SOFT_RIGHT);
		assertEquals(22, canvas("gameMode"));
		press(SOFT_RIGHT);
		assertEquals(1, canvas("gameMode"));
	}

	@Test
	public void f_door34() throws Exception {
		// door 34 stays shut: the lead is pushed back and the offer page opens
		Object lead = getElement("GameCanvas", "partySprites", 0);
		int x = (Integer) getField(lead, "posX");
		int map = (Integer) call("GameClock", "getMapId");
		// Placed on the lead's own position, so the lead is inside it at once.
		Object door = newDoor(x, (Integer) getField(lead, "posY"));
		// The map's own doors are replaced by this one alone and put back as soon as the offer
		// shows.
		Object[] doors = (Object[]) get("Door", "doors");
		Object[] one = (Object[]) Array.newInstance(gameClass("Door"), 1);
		one[0] = door;
		set("Door", "doors", one);
		waitFor("the door 34 offer", 5000, () -> getBool("Keys", "showing"));
		set("Door", "doors", doors);
		// Pushed 32 pixels west, out of the door.
		assertEquals(x - 32, getField(lead, "posX"));
		assertFalse(getBool("Keys", "confirmMode"));
		press(SOFT_LEFT);
		press(SOFT_LEFT);
		assertTrue(getBool("Keys", "alerting"));
		press(FIRE);
		assertFalse(getBool("Keys", "alerting"));
		// Unpaid, so the map does not change.
		assertEquals(map, call("GameClock", "getMapId"));
	}

	@Test
	public void g_gameMenuSettings() throws Exception {
		// the left soft key opens the game menu; its last tab, entry 2, is the music setting
		press(SOFT_LEFT);
		assertEquals(2, canvas("gameMode"));
		// LEFT from tab 0 wraps to the last tab, 5.
		press(LEFT);
		assertEquals(5, getInt("GameMenuScreen", "menuIndex"));
		press(SOFT_LEFT);
		press(DOWN, 2);
		press(SOFT_LEFT);
		assertEquals(3, getInt("GameMenuScreen", "subState"));
		// Still 100 from b_titleSettings.
		assertEquals(100, getInt("Sound", "volume"));
		// as on the title, but raising it from 0 starts the map's track, 4
		press(LEFT, 10);
		press(RIGHT);
		assertEquals(10, getInt("Sound", "volume"));
		assertTrue(getBool("Sound", "enabled"));
		assertEquals(4, getInt("Sound", "track"));
		saveScreen("game-menu-settings");
		// back, then the last entry goes back to the title
		press(SOFT_RIGHT);
		assertEquals(0, getInt("GameMenuScreen", "subState"));
		// From entry 2, two DOWNs reach the last entry.
		press(DOWN, 2);
		press(SOFT_LEFT);
		waitFor("the title", 10000, () -> canvas("menuState") == 3 && canvas("fadeActive") == 0);
	}

	@Test
	public void z_exit() throws Exception {
		select(6);
		press(SOFT_LEFT);
		// the loop ends (the canvas then hides, which records state -1 as the one it left)
		waitFor("the game loop's end", 5000, () -> !gameThreadAlive());
		assertEquals(-1, canvas("pausedState"));
		waitFor("the MIDlet destroyed", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	/** Moves the title cursor to entry n. */
	private static void select(int n) {
		assertTrue(pressUntil(RIGHT, 7, () -> canvas("selectedOption") == n));
	}

	/** An active door to map 34 at (x, y). */
	private static Object newDoor(int x, int y) throws Exception {
		// setAccessible lets a non-public constructor be used as well.
		Constructor<?> c = gameClass("Door").getDeclaredConstructor();
		c.setAccessible(true);
		Object door = c.newInstance();
		// kind is boxed as a Byte for a byte field; the others are Integer and Boolean.
		Object[][] values = { { "posX", x }, { "posY", y }, { "width", 16 }, { "height", 16 },
				{ "targetScene", 34 }, { "kind", (byte) 1 }, { "active", true } };
		for (Object[] v : values)
			setField(door, (String) v[0], v[1]);
		return door;
	}
}
