package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The title's game-hall entry. It ends the game, so it has a game of its own.
 */
public class GameHallTest extends EmulatorTestCase {
	@Test
	public void secondConfirmOpensTheHallAndEnds() throws Exception {
		reachTitle(SOFT_RIGHT);
		press(FIRE);
		assertTrue(pressUntil(RIGHT, 7, () -> canvas("selectedOption") == 2));
		// the first confirm only arms; back disarms
		press(SOFT_LEFT);
		assertTrue(getBool("GameCanvas", "confirmed"));
		saveScreen("game-hall-armed");
		press(SOFT_RIGHT);
		assertFalse(getBool("GameCanvas", "confirmed"));
		assertEquals(3, canvas("menuState"));
		// armed, a second confirm visits even with the cursor moved: the loop ends
		press(SOFT_LEFT);
		press(RIGHT);
		// the address is a setting (here no JAD: the system property) naming this machine
		System.setProperty("Game-Hall-URL", "http://127.0.0.1:8080/hall");
		press(SOFT_LEFT);
		// The loop ends on its own thread, so this waits for it instead of asserting at once.
		waitFor("the game loop's end", 5000, () -> !gameThreadAlive());
		assertTrue(console().contains("platformRequest http://127.0.0.1:8080/hall"));
	}
}
