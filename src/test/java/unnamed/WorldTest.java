package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The world and the story: one new game through the intro and the prologue to
 * map 1, the map and its camera, walking, talking, doors, chests, the task hint, the cut-scenes
 * that end one task and open the next, the party of three, a kill requirement, and the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest extends EmulatorTestCase {

	private static Object lead() {
		return getElement("GameCanvas", "partySprites", 0);
	}

	private static Object npc(int row, int col) {
		return Array.get(getElement("GameCanvas", "grid", row), col);
	}

	/**
	 * -1 before a fresh game has played the row, 1 once it has.
	 */
	private static int stepDone(int row) {
		return Array.getByte(get("CartoonDirector", "stepPlayed"), row);
	}

	/**
	 * As seen below: 0 not yet open, 1 open, 2 done.
	 */
	private static int flag(int task) {
		return ((byte[]) get("SceneManager", "sceneFlags"))[task];
	}

	/**
	 * The open task's kill requirements, one row each as {enemy id, kills still needed}. For
	 * example, {0, 2} means two of enemy 0.
	 */
	private static int[][] taskRecords() {
		return (int[][]) get("SceneManager", "taskRecords");
	}

	private static int mapId() {
		return getInt("GameClock", "mapId");
	}

	private static int theme() {
		return canvas("gameMode");
	}

	private static boolean cartoon() {
		return getBool("CartoonDirector", "cartoonRunning");
	}

	private static boolean onMap() {
		return canvas("menuState") == 4 && !getBool("GameResourceLoader", "loading")
				&& !getBool("GameCanvas", "fadeActive");
	}

	/** Puts the lead (and the followers, on its trail) at x, y facing dir, as a door does. */
	private static void place(int x, int y, int dir) {
		Object lead = lead();
		setField(lead, "posX", x);
		setField(lead, "posY", y);
		setField(lead, "direction", dir);
		setField(lead, "animIndex", dir);
		call("ItemStore", "refresh");
		// Gives the loop a few frames to take the new position.
		sleep(3 * FRAME);
	}

	/** Presses 5 long enough for the map to act on it (a map key acts while held). */
	private static void talk() {
		hold(FIRE, 4 * FRAME);
	}

	/** Closes the dialog on show, page by page. */
	private static void closeDialog() {
		// Themes 6 and 11 are the dialogs: a map line or hint, and a cut-scene line.
		assertTrue("no dialog could be closed", pressUntil(FIRE, 30, () -> theme() != 6 && theme() != 11));
	}

	/** Waits for cut-scene row's first line, then closes its lines until the row has ended. */
	private static void playRow(int row) {
		waitFor("row " + row, 20000, () -> cartoon() && getInt("CartoonDirector", "currentStage") == row);
		waitFor("the first line of row " + row, 20000, () -> theme() == 11);
		closeDialog();
		waitFor("the end of row " + row, 20000, () -> !cartoon());
		assertEquals(1, stepDone(row));
	}

	/** A fight won with auto-battle, its result pages closed, back on the map. */
	private static void winBattle() {
		waitFor("the battle", 30000, () -> canvas("menuState") == 5 && !getBool("GameResourceLoader", "loading"));
		// The first command menu. '0' there is auto-battle.
		waitFor("a command menu", 30000, () -> canvas("phase") == 0 && getBool("GameCanvas", "enemyAttacking"));
		press("0");
		waitFor("the result pages", 120000, () -> canvas("phase") == 6);
		// FIRE through the results until the game is busy leaving or already back, then wait for
		// busy to clear.
		assertTrue(pressUntil(FIRE, 30, () -> canvas("busy") != 0 || canvas("menuState") == 4));
		waitFor("back on the map", 20000, () -> canvas("menuState") == 4 && canvas("busy") == 0);
	}

	private static int leadX() {
		return intOf(lead(), "posX");
	}

	private static int leadY() {
		return intOf(lead(), "posY");
	}

	/** Holds the key a frame at a time until the condition holds (at most max times). */
	private static void walk(String key, int max, BooleanSupplier until) {
		// One frame at a time, so the walk stops close to where the condition is first met.
		for (int i = 0; i < max && !until.getAsBoolean(); i++)
			hold(key, FRAME);
		assertTrue("walking " + key + " did not get there\n" + describe(), until.getAsBoolean());
	}

	/** Holds the key until the lead stops (something is in the way). */
	private static void walkUntilBlocked(String key) {
		// x and y start at -1, so the first hold always happens. It stops once a four-frame hold
		// leaves the lead where it was, or after 40 holds. It does not assert; callers check where
		// the lead stopped.
		for (int i = 0, x = -1, y = -1; i < 40 && (x != leadX() || y != leadY()); i++) {
			x = leadX();
			y = leadY();
			hold(key, 4 * FRAME);
		}
	}

	/** Walks through the door ahead into the map. */
	private static void walkInto(String key, int map) {
		walk(key, 60, () -> mapId() == map);
		// mapId changes as the door is entered. The new map may still be loading or fading, hence
		// the second wait.
		waitFor("map " + map, 30000, () -> mapId() == map && onMap());
	}

	/** Walks through the door ahead to y on this map (map 2's inner doors). */
	private static void walkThrough(String key, int y) {
		walk(key, 40, () -> leadY() == y);
		waitFor("the other side", 30000, () -> onMap());
	}

	/** The lead's box at x, y is on walkable tiles (as ItemStore.move tests it). */
	private static boolean walkable(int x, int y) {
		// 16 wide centred on x, and 5 high ending at y. At (26, 139) it spans x 18 to 33 and y 134
		// to 138.
		return (Boolean) call("GameResourceLoader", "isRectWalkable", new int[] { x - 8, y - 5, 16, 5 });
	}

	/** Line n of a 2.mf text, without its two header characters. */
	private static String textLine(int row, int index, int n) {
		return ((String[]) getElement("GameCanvas", "textTable", row))[index].split("\n")[n].substring(2);
	}

	/** How many of an item the party has (ItemStore.storeItems {id, type, -, description, count}). */
	private static int itemCount(int id) {
		// Column 4 is the count. Every row with the id is summed.
		return Arrays.stream((int[][]) get("ItemStore", "storeItems")).filter(r -> r[0] == id)
				.mapToInt(r -> r[4]).sum();
	}

	@Test
	public void a_newGamePlaysIntroAndPrologueToMap1() throws Exception {
		reachTitle(SOFT_LEFT);
		pressUntil(FIRE, 5, () -> canvas("menuState") == 9);
		sleep(2000);
		saveScreen("w-intro-first");
		waitFor("the intro's last page", 90000, () -> canvas("menuState") == 9 && canvas("introStep") == 2
				&& !getBool("GameCanvas", "fadingIn"));
		sleep(1000);
		saveScreen("w-intro-last");
		// A fresh game has not yet played row 19, the prologue.
		assertEquals(-1, stepDone(19));
		press(SOFT_RIGHT);
		// a fresh game first plays the prologue on map 32 (row 19): a dialog, then a battle
		waitFor("the prologue on map 32", 30000, () -> mapId() == 32 && onMap() && theme() == 11);
		assertEquals(19, getInt("CartoonDirector", "currentStage"));
		saveScreen("w-prologue-dialog");
		closeDialog();
		waitFor("the prologue battle", 30000, () -> canvas("menuState") == 5);
		assertEquals(13, canvas("pendingStage"));
		assertTrue(getBool("GameCanvas", "obscured"));
		saveScreen("w-prologue-battle");
		// BattleTest plays the battle; here the obscured battle ends as a won one does: its help
		// text is closed, then the cover fade calls completeStage
		pollFor(3000, () -> canvas("phase") == 14);
		pressUntil(FIRE, 20, () -> canvas("phase") != 14);
		// Starts the cover fade by hand; its end calls completeStage.
		call("GameCanvas", "startFade");
		waitFor("row 20 after the battle", 30000, () -> canvas("menuState") == 4 && theme() == 11);
		assertEquals(20, getInt("CartoonDirector", "currentStage"));
		saveScreen("w-prologue-after");
		closeDialog();
		waitFor("the intro's last page again", 30000, () -> canvas("menuState") == 9 && canvas("introStep") == 2);
		sleep(500);
		saveScreen("w-prologue-page6");
		press(SOFT_RIGHT);
		waitFor("map 1", 30000, () -> mapId() == 1 && onMap());
		Object lead = lead();
		assertEquals(69, intOf(lead, "posX"));
		assertEquals(139, intOf(lead, "posY"));
		// row 0, the new game's cut-scene, starts at once
		waitFor("row 0", 5000, () -> getBool("CartoonDirector", "cartoonRunning")
				&& getInt("CartoonDirector", "currentStage") == 0);
	}

	@Test
	public void b_newGameCutSceneOnMap1() throws Exception {
		waitFor("the first line", 10000, () -> theme() == 11);
		assertEquals(0, canvas("speakerIndex"));
		saveScreen("w-cut-dialog1");
		closeDialog();
		Object lead = lead();
		// Row 0 walks the lead east along y 139 to x 234.
		waitFor("the walk to x 234", 10000, () -> intOf(lead, "posX") == 234);
		assertEquals(139, intOf(lead, "posY"));
		waitFor("the letterbox", 10000, () -> theme() == 12 && canvas("frameCounter") > 60);
		saveScreen("w-cut-letterbox");
		waitFor("the second line", 10000, () -> theme() == 11);
		assertEquals(23, canvas("speakerIndex"));
		saveScreen("w-cut-dialog2");
		closeDialog();
		// the end: the help text of a new game, then the map is played
		waitFor("the end of row 0", 10000, () -> !getBool("CartoonDirector", "cartoonRunning"));
		// This closes the new game's help text.
		closeDialog();
		assertEquals(0, theme());
		assertEquals(1, stepDone(0));
	}

	@Test
	public void c_map1CameraKeepsTheWalkerInsideTheMap() throws Exception {
		// 30 rows of 16-pixel tiles make 480 pixels each way, on a 240 by 320 screen.
		assertEquals(30, ((short[][]) get("GameClock", "tileMap")).length);
		// the path is walkable, the pond is not
		assertTrue(walkable(leadX(), leadY()));
		assertFalse(walkable(320, 250));
		// west along the path to the tree border: the camera stops at the map's left and top edges
		walkUntilBlocked(LEFT);
		assertEquals(26, leadX());
		assertFalse(walkable(leadX() - 4, leadY()));
		// At the west edge the camera is clamped at 0, so the screen x equals the map x: 26.
		assertEquals(0, getInt("GameClock", "camX"));
		assertEquals(0, getInt("GameClock", "camY"));
		assertEquals(26, toInt(call("GameClock", "toScreenX", leadX())));
		saveScreen("w-map-west");
		// into the south-east corner: it stops at the right and bottom ones (480 - 240, 480 - 320)
		place(440, 440, 3);
		walkUntilBlocked(RIGHT);
		walkUntilBlocked(DOWN);
		assertEquals(456, leadX());
		assertEquals(464, leadY());
		// Clamped at 480 - 240 = 240 and 480 - 320 = 160. Screen x is 456 - 240 = 216 and screen y
		// is 464 - 160 = 304.
		assertEquals(240, getInt("GameClock", "camX"));
		assertEquals(160, getInt("GameClock", "camY"));
		assertEquals(216, toInt(call("GameClock", "toScreenX", leadX())));
		assertEquals(304, toInt(call("GameClock", "toScreenY", leadY())));
		saveScreen("w-map-corner");
	}


	@Test
	public void d_flaggedDoorRowEndsTaskZeroAndOpensTaskOne() throws Exception {
		assertEquals(1, flag(0));
		assertEquals(0, flag(1));
		// north along the path into the elder's house: its first visit plays row 4 (no line)
		place(240, 100, 0);
		walkInto(UP, 2);
		waitFor("row 4", 10000, () -> stepDone(4) == 1 && !cartoon());
		// The lead arrives on map 2 at x 208.
		assertEquals(208, leadX());
		// the inner door, while task 0 is open, plays row 5 instead of letting the party through
		walk(UP, 40, () -> cartoon());
		playRow(5);
		assertEquals(2, mapId());
		// After row 5 the lead stands at y 256, in front of the inner door.
		assertEquals(256, leadY());
		// task 0 is done and task 1 is open, with its requirement: two of enemy 0
		assertEquals(2, flag(0));
		assertEquals(1, flag(1));
		assertEquals(1, getInt("SceneManager", "currentTask"));
		// Two kills of enemy 0 are still needed.
		assertArrayEquals(new int[] { 0, 2 }, taskRecords()[0]);
		assertTrue((Boolean) call("SceneManager", "isTaskActive"));
		assertEquals(1, toInt(call("SceneManager", "getTaskStage")));
		// '0' on the map shows the task hint.
		press("0");
		waitFor("the task hint", 5000, () -> theme() == 6);
		String hint = ((String[]) getElement("GameCanvas", "textTable", 1))[1];
		// The hint is shown without its last character.
		assertEquals(hint.substring(0, hint.length() - 1), get("GameCanvas", "currentLine"));
		saveScreen("w-task1-hint");
		closeDialog();
		// '*' asks for the airship only once task 2 is done
		press(STAR);
		// Neither the offer nor its confirm comes up yet.
		assertFalse(getBool("Keys", "showing") || getBool("Keys", "confirmMode"));
		// the door now lets the party into the inner room
		walkThrough(UP, 190);
		// the elder: the first word is row 2; then his own line of story stage 1, as row 6 waits
		// for the wolves
		walkUntilBlocked(UP);
		talk();
		playRow(2);
		walkUntilBlocked(UP);
		Object elder = npc(0, 0);
		// Row 0, column 0 of map 2's grid is the elder.
		assertEquals(2, intOf(elder, "id"));
		talk();
		waitFor("the elder's line", 5000, () -> theme() == 6);
		assertFalse(cartoon());
		// Row 6 has not played yet; it waits for the requirement.
		assertEquals(-1, stepDone(6));
		// dialogIndex row 1 at story stage 1.
		int index = ((short[]) getElement("GameResourceLoader", "dialogIndex", 1))[1];
		assertEquals(index, intOf(elder, "dialogId"));
		assertEquals(textLine(11, index, 0), get("GameCanvas", "currentLine"));
		closeDialog();
	}

	@Test
	public void e_theRoadSouthGivesAPartyOfThreeAndItsBattle() throws Exception {
		// Only the lead fights until row 13.
		assertEquals(1, canvas("activeFighters"));
		// back down through the inner room's door and out of the house; south on map 1 to the road
		walkThrough(DOWN, 256);
		walkInto(DOWN, 1);
		assertEquals(72, leadY());
		place(240, 430, 1);
		walkInto(DOWN, 5);
		// row 13: the companions join, then the bandits attack
		waitFor("row 13", 10000, () -> cartoon() && getInt("CartoonDirector", "currentStage") == 13);
		assertEquals(3, canvas("activeFighters"));
		// Members 0, 1 and 2 fill the sprites in order.
		for (int i = 0; i < 3; i++)
			assertEquals(i, intOf(getElement("GameCanvas", "partySprites", i), "typeId"));
		waitFor("row 13's line", 10000, () -> theme() == 11);
		sleep(500);
		saveScreen("w-row13");
		closeDialog();
		waitFor("the bandits' battle", 30000, () -> canvas("menuState") == 5 && !getBool("GameResourceLoader", "loading"));
		assertEquals(2, canvas("pendingStage"));
		for (int i = 0; i < 3; i++)
			assertTrue(toInt(getField(unit(i), "active")) == 1);
		sleep(500);
		saveScreen("w-row13-battle");
		winBattle();
		// row 14 follows the battle
		playRow(14);
		assertEquals(5, mapId());
		// Back north to map 1 for the next tests.
		walkInto(UP, 1);
	}

	@Test
	public void f_walkingLeadAnimatesFollowersFollowAndPoundSwapsTheLead() throws Exception {
		// the party of three on the path north of the villager
		place(88, 139, 1);
		walk(RIGHT, 20, () -> leadX() >= 136);
		// Walking right sets direction 3.
		assertEquals(3, intOf(lead(), "direction"));
		// the walk cycle is on the lead's trail {x, y, direction, frame}, newest first
		int[][] trail = (int[][]) get("ItemStore", "trail");
		assertTrue("walk frames 1 and 2", Arrays.stream(trail, 0, 8).anyMatch(step -> step[3] == 1)
				&& Arrays.stream(trail, 0, 8).anyMatch(step -> step[3] == 2));
		// the followers walk 5 and 10 steps behind on the trail
		for (int i = 1; i < 3; i++) {
			Object f = getElement("GameCanvas", "partySprites", i);
			// 20 pixels per follower: five trail steps of 4 pixels on a straight walk. With the
			// lead at 136, the followers are at 116 and 96.
			assertEquals(leadX() - 20 * i, intOf(f, "posX"));
			assertEquals(3, intOf(f, "direction"));
		}
		saveScreen("w-walk-right");
		// '8' walks down until the villager standing at (136,184) is in the way
		walkUntilBlocked("8");
		assertEquals(1, intOf(lead(), "direction"));
		// Stopped 9 pixels above the villager at y 184, while the tiles below are walkable, so the
		// villager is what blocks.
		assertEquals(175, leadY());
		assertTrue(walkable(leadX(), leadY() + 4));
		// '#' gives the lead to the next member, three times round to the first
		press(POUND);
		// Member 1 now leads, and the old lead goes to the back.
		assertEquals(1, intOf(lead(), "typeId"));
		assertEquals(0, intOf(getElement("GameCanvas", "partySprites", 2), "typeId"));
		saveScreen("w-walk-pound");
		press(POUND, 2);
		assertEquals(0, intOf(lead(), "typeId"));
	}

	@Test
	public void g_villagerSaysTheLineOfTheStoryStage() throws Exception {
		// loadScene put the map's records on the grid: the villager in row 0, the monster in row 1
		Object villager = npc(0, 0);
		assertEquals(1, intOf(villager, "id"));
		assertEquals(51, intOf(npc(1, 0), "id"));
		// 5 facing it: its text is 2.mf row 11 at dialogIndex[type - 1][story stage], after task 0 a
		// new one
		short[] lines = (short[]) getElement("GameResourceLoader", "dialogIndex", intOf(villager, "type") - 1);
		// After task 0 the story stage is 1, and its line differs from stage 0's.
		assertTrue(lines[1] != lines[0]);
		place(136, 175, 1);
		talk();
		waitFor("the villager's dialog", 5000, () -> theme() == 6);
		assertEquals(lines[1], intOf(villager, "dialogId"));
		assertEquals(textLine(11, lines[1], 0), get("GameCanvas", "currentLine"));
		assertEquals(1, canvas("speakerIndex"));
		// Turned up (0) toward the lead while talking; back to 1 once the dialog closes.
		assertEquals("it turned to the lead", 0, intOf(villager, "direction"));
		sleep(1000);
		saveScreen("w-npc-line");
		closeDialog();
		assertEquals(0, theme());
		assertEquals(1, intOf(villager, "direction"));
	}

	@Test
	public void h_chestOpensOnceGivesItsItemAndShowsThePopup() throws Exception {
		Object chest = getElement("MapPoint", "points", 0);
		assertEquals(101, intOf(chest, "id"));
		assertEquals(0, intOf(chest, "kind"));
		int item = intOf(chest, "itemId");
		int before = itemCount(item);
		// from the north, down to the chest at (72,216)
		place(72, 180, 1);
		// Down until the chest is in reach, at most 10 frames.
		walk(DOWN, 10, () -> (Boolean) call("MapPoint", "hasChestInReach"));
		talk();
		waitFor("the chest popup", 2000, () -> getBool("MapPoint", "enabled"));
		saveScreen("w-chest-popup");
		assertEquals(1, intOf(chest, "kind"));
		assertEquals(before + 1, itemCount(item));
		assertEquals(Arrays.asList(101), get("MapPoint", "openedIds"));
		// it opens once
		waitFor("the popup's end", 5000, () -> !getBool("MapPoint", "enabled"));
		// A second try gives nothing, since id 101 is already in openedIds.
		talk();
		assertEquals(before + 1, itemCount(item));
		assertEquals(Arrays.asList(101), get("MapPoint", "openedIds"));
	}

	@Test
	public void i_doorsJoinMap1AndMap32BothWays() throws Exception {
		// east along the path into the door at (440,160): map 32 at (160,336) facing up
		place(400, 139, 3);
		walkInto(RIGHT, 32);
		assertEquals(160, leadX());
		assertEquals(336, leadY());
		assertEquals(0, intOf(lead(), "direction"));
		// Theme 1 on map 32, theme 0 on map 1.
		assertEquals(1, theme());
		sleep(500);
		saveScreen("w-door-map32");
		// down into its door at (160,368): map 1 at (400,152) facing left
		walkInto(DOWN, 1);
		assertEquals(400, leadX());
		assertEquals(152, leadY());
		assertEquals(2, intOf(lead(), "direction"));
		assertEquals(0, theme());
		// the map is built again, with its chest open
		assertEquals(1, intOf(getElement("MapPoint", "points", 0), "kind"));
		sleep(500);
		saveScreen("w-door-map1");
	}


	@Test
	public void j_killRequirementIsCountedAndAnnounced() throws Exception {
		// the monster of map 1 until two of enemy 0 have fallen; only the fight that meets the
		// requirement ends in the notice
		for (int fight = 0; taskRecords()[0][1] > 0; fight++) {
			assertTrue("two of enemy 0 within ten fights", fight < 10);
			int left = taskRecords()[0][1];
			touchMonster();
			// Counted from the enemy slots before the fight.
			int wolves = 0;
			for (int i = 0; i < canvas("enemyCount"); i++)
				if (toInt(getElement("GameCanvas", "slotEnemyIds", i)) == 0)
					wolves++;
			winBattle();
			// Never below 0: with 1 still needed and 2 wolves killed, it reads 0, not -1.
			assertEquals(Math.max(0, left - wolves), taskRecords()[0][1]);
			// The notice (theme 19) comes only after the fight that brings the count to 0.
			assertEquals(taskRecords()[0][1] == 0, theme() == 19);
		}
		assertEquals("任务要求已经达到", get("GameCanvas", "dialogTitle"));
		assertFalse("announced once", (Boolean) call("SceneManager", "isTaskFinished"));
		sleep(500);
		saveScreen("w-task1-reached");
		assertTrue(pressUntil(FIRE, 5, () -> theme() != 19));
		// Meeting the requirement does not end task 1; row 6 does.
		assertEquals(1, flag(1));
	}

	@Test
	public void k_rowsOfTheOpenTaskPlayOnceItsRequirementIsMet() throws Exception {
		// the elder again: row 6 waited for the wolves; it ends task 1 and opens task 2
		place(240, 100, 0);
		walkInto(UP, 2);
		walkThrough(UP, 190);
		walkUntilBlocked(UP);
		talk();
		playRow(6);
		assertEquals(2, flag(1));
		assertEquals(1, flag(2));
		assertEquals(2, getInt("SceneManager", "currentTask"));
		// Task 2 has no kill requirement.
		assertEquals(0, taskRecords().length);
		assertFalse((Boolean) call("SceneManager", "isTaskActive"));
		// the old well in the hall's south-east corner (row 7's hit box) ends task 2, opens task 18
		walkThrough(DOWN, 256);
		place(300, 424, 3);
		walk(RIGHT, 20, () -> cartoon());
		playRow(7);
		assertEquals(2, flag(2));
		assertEquals(1, flag(18));
		assertEquals(18, getInt("SceneManager", "currentTask"));
		assertEquals(3, toInt(call("SceneManager", "getTaskStage")));
	}

	@Test
	public void l_starAsksForTheAirshipOnceTask2IsDone() throws Exception {
		// unpaid, so no airship
		press(STAR);
		assertTrue(getBool("Keys", "confirmMode"));
		// Page 5 is the airship offer.
		assertEquals(5, getInt("Keys", "page"));
		press(SOFT_LEFT);
		assertTrue(getBool("Keys", "alerting"));
		press(FIRE);
		assertFalse((Boolean) getField(get("GameCanvas", "airship"), "active"));
	}

	@Test
	public void m_theEndingPlaysOnMap32AndReturnsToTheTitle() throws Exception {
		// out of the house, east along the path into the temple: row 51, its battle, then row 52
		place(208, 440, 1);
		walkInto(DOWN, 1);
		place(400, 139, 3);
		walk(RIGHT, 20, () -> mapId() == 32);
		playRow(51);
		assertEquals(13, canvas("pendingStage"));
		winBattle();
		playRow(52);
		// end type 5: the ending text scrolls up, then the title
		assertEquals(4, theme());
		assertTrue(((String[]) get("GameCanvas", "infoLines")).length > 1);
		waitFor("the ending text on screen", 20000, () -> canvas("creditsScroll") > 200);
		saveScreen("w-ending");
		awaitTitle();
		// the title starts the story afresh (entering it loads its images, then clears the story)
		waitFor("the story cleared", 10000, () -> flag(0) == 1 && flag(18) == 0);
	}
}
