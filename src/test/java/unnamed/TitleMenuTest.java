package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start: the logo, the sound prompt, then the title menu; there, a purchase answers unpaid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest extends EmulatorTestCase {
	@Test
	public void a_startReachesTitleMenu() throws Exception {
		// the logo runs 50 ticks, then state 1 asks whether to turn the sound on
		waitFor("the sound prompt (menuState 1)", 20000, () -> canvas("menuState") == 1);
		// sound on; a machine without a sound device stays silent and the game goes on
		pressUntil(SOFT_LEFT, 40, () -> canvas("menuState") != 1);
		waitFor("the title menu (menuState 3, subMenuState 0)", 30000,
				() -> canvas("menuState") == 3 && canvas("subMenuState") == 0);
		assertTrue(getBool("Sound", "enabled"));
		assertEquals(60, getInt("Sound", "volume"));
		assertTrue(gameThreadAlive());
		// the title fades in before the menu takes keys
		pollFor(10000, () -> canvas("alphaLevel") == 255);
		saveScreen("title");
	}

	@Test
	public void b_purchaseAnswersUnpaid() throws Exception {
		call("Keys", "purchase", 1, 80000);
		assertTrue(getBool("Keys", "showing"));
		assertTrue(getBool("Keys", "confirmMode"));
		sleep(4 * FRAME);
		saveScreen("keys-confirm");
		// the open page takes the keys: confirm sends the request, which answers unpaid
		press(FIRE);
		assertFalse(getBool("Keys", "showing"));
		assertTrue(getBool("Keys", "alerting"));
		assertFalse(getBool("Keys", "blessingBought"));
		press(FIRE);
		assertFalse(getBool("Keys", "alerting"));
		assertEquals(3, canvas("menuState"));
		assertTrue(gameThreadAlive());
	}
}
