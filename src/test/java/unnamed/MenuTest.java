package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu: GameMenuScreen on theme 2 (left soft key on the map) and its shop
 * on theme 3, the inventory of ItemStore, and save and load through GameResourceLoader's
 * RecordStores (the emulator runs with --rms memory). One game runs through the tests in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends EmulatorTestCase {

	private static int menu(String name) {
		return getInt("GameMenuScreen", name);
	}

	/**
	 * A stat field of party member 0 to 2, read by reflection from its unit.
	 */
	private static int stat(int member, String name) {
		return toInt(getField(unit(member), name));
	}

	private static void setStat(int member, String name, int value) {
		setField(unit(member), name, value);
	}

	/**
	 * The itemData row of an id. Columns these tests rely on: 1 the type, 3 the price, 4 the HP a
	 * use restores, 5 defence, 11 max HP.
	 */
	private static int[] item(int id) {
		return (int[]) getElement("GameResourceLoader", "itemData", id);
	}

	/** One of the item as a shop or a chest gives it. */
	private static void give(int id) {
		int[] row = item(id);
		call("ItemStore", "storeItem", id, row[1], row[2], row[row.length - 1], -1);
	}

	/** The count held of an item id, in the table of its kind. */
	private static int held(int id) {
		// Types above 10 are kept in bagItems and the rest in storeItems. Every row with the id
		// adds its count, held in the last column, so 0 means none in any row.
		int[][] table = (int[][]) get("ItemStore", item(id)[1] > 10 ? "bagItems" : "storeItems");
		int n = 0;
		for (int[] row : table)
			if (row[0] == id)
				n += row[row.length - 1];
		return n;
	}

	private static int equipped(int member, int slot) {
		return ((int[]) getElement("ItemStore", "equipped", member))[slot];
	}

	/**
	 * A failed draw shows only as this console text, which the other asserts would not notice. The
	 * console is also the failure message.
	 */
	private static void noDrawError() {
		assertFalse(console(), console().contains("drawGameMenu error") || console().contains("drawShop error"));
	}

	/**
	 * Both gameMode 0 and 1 count as the map here. Loading and the fade must also be over.
	 */
	private static void awaitMap() {
		waitFor("the map", 30000, () -> canvas("menuState") == 4
				&& (canvas("gameMode") == 1 || canvas("gameMode") == 0)
				&& !getBool("GameResourceLoader", "loading") && !getBool("GameCanvas", "fadeActive"));
	}

	/** From the map: the menu on tab k. */
	private static void openMenu(int k) {
		press(SOFT_LEFT);
		waitFor("the menu", 5000, () -> canvas("gameMode") == 2);
		assertEquals(0, menu("state"));
		// Fails if six RIGHTs do not bring the cursor to tab k.
		assertTrue(pressUntil(RIGHT, 6, () -> menu("menuIndex") == k));
	}

	/** The walker acts on the held key: holds it until the condition holds, at most max times. */
	private static boolean holdUntil(String name, int max, java.util.function.BooleanSupplier condition) {
		// The condition is checked before each hold, so nothing more is held once it is met.
		for (int i = 0; i < max && !condition.getAsBoolean(); i++)
			hold(name, 4 * FRAME);
		return condition.getAsBoolean();
	}

	/** The game as a save holds it, as text. */
	private static String snapshot() {
		// What a load must restore. The load tests compare whole snapshots, so a field left out
		// here goes unchecked by them.
		StringBuilder s = new StringBuilder();
		Object lead = getElement("GameCanvas", "partySprites", 0);
		s.append("map ").append(call("GameClock", "getMapId"));
		for (String f : new String[] { "posX", "posY", "direction" })
			s.append(' ').append(f).append(' ').append(toInt(getField(lead, f)));
		s.append(" party ").append(canvas("activeFighters")).append(" gold ").append(getInt("ItemStore", "gold"));
		for (int i = 0; i < 3; i++) {
			s.append("\nunit").append(i);
			for (String f : new String[] { "level", "exp", "hp", "maxHp", "mp", "maxMp", "attack", "defense",
					"speed", "luck", "hitRate", "dodge", "magic" })
				s.append(' ').append(f).append(' ').append(stat(i, f));
		}
		for (String t : new String[] { "storeItems", "bagItems", "equipped" })
			s.append('\n').append(t).append(' ').append(Arrays.deepToString((Object[]) get("ItemStore", t)));
		s.append("\nflags ").append(Arrays.toString((byte[]) get("SceneManager", "sceneFlags")));
		s.append(" task ").append(getInt("SceneManager", "currentTask"));
		s.append(' ').append(Arrays.deepToString((Object[]) get("SceneManager", "taskRecords")));
		s.append(' ').append(call("SceneManager", "isTaskActive")).append(' ').append(call("SceneManager", "getTaskStage"));
		s.append("\nsteps ").append(Arrays.toString((byte[]) get("CartoonDirector", "stepPlayed")));
		s.append("\nchests ").append(get("MapPoint", "openedIds")).append(' ')
				.append(Arrays.toString((short[]) get("MapPoint", "pointIds")));
		return s.toString();
	}

	@Test
	public void a_status() throws Exception {
		reachMapWithParty();
		call("ItemStore", "refresh");
		saveScreen("menu-map");
		openMenu(0);
		setStat(1, "exp", 60);
		press(FIRE);
		assertEquals(1, menu("state"));
		saveScreen("menu-status-member0");
		// left and right go through the three members
		press(RIGHT);
		assertEquals(1, menu("selectedMember"));
		saveScreen("menu-status-member1");
		// From member 1, two RIGHTs wrap past member 2 to member 0, and LEFT from 0 wraps to 2.
		press(RIGHT);
		press(RIGHT);
		assertEquals(0, menu("selectedMember"));
		press(LEFT);
		assertEquals(2, menu("selectedMember"));
		press(SOFT_RIGHT);
		assertEquals(0, menu("state"));
		// Leaving the status page puts the selection back on member 0.
		assertEquals(0, menu("selectedMember"));
		noDrawError();
	}

	@Test
	public void b_equipmentSwapsAndChangesStats() throws Exception {
		call("ItemStore", "reset");
		give(35);
		give(36);
		int defense = stat(0, "defense"), attack = stat(0, "attack"), maxHp = stat(0, "maxHp");
		int[] a = item(35), b = item(36);
		// Runs on from a_status, which left the menu open at state 0, so there is no openMenu
		// here.
		assertTrue(pressUntil(RIGHT, 6, () -> menu("menuIndex") == 1));
		press(FIRE);
		assertEquals(2, menu("state"));
		// slot 1 takes type 11 (body armour)
		press(DOWN);
		assertEquals(1, menu("cursorIndex"));
		press(FIRE);
		assertEquals(1, menu("equipScreenState"));
		press(FIRE);
		assertEquals(2, menu("equipScreenState"));
		// Both given pieces are offered for slot 1.
		assertEquals(2, menu("itemCount"));
		saveScreen("menu-equip-list");
		press(FIRE);
		assertEquals("装备成功", get("GameMenuScreen", "message"));
		assertEquals(35, equipped(0, 1));
		assertEquals(0, held(35));
		// body armour raises defence (column 5), not attack
		assertEquals(defense + a[5], stat(0, "defense"));
		assertEquals(attack, stat(0, "attack"));
		assertEquals(maxHp + a[11], stat(0, "maxHp"));
		press(FIRE);
		assertEquals(0, menu("equipScreenState"));
		// the other one swaps with the worn one, the stats by the difference of the columns
		press(FIRE);
		press(FIRE);
		// The worn piece is no longer listed, only item 36.
		assertEquals(1, menu("itemCount"));
		press(FIRE);
		assertEquals(36, equipped(0, 1));
		assertEquals(1, held(35));
		assertEquals(0, held(36));
		// The new bonus replaces the old one rather than adding to it. With a[5] 6, b[5] 9 and
		// base 20, defence goes to 26 and then 29, not 35.
		assertEquals(defense + b[5], stat(0, "defense"));
		assertEquals(maxHp + b[11], stat(0, "maxHp"));
		press(FIRE);
		saveScreen("menu-equip-worn");
		// taking it off puts it back in the bag and its stats away; HP fits under the max again
		setStat(0, "hp", stat(0, "maxHp"));
		press(FIRE);
		press(RIGHT);
		// RIGHT selects the take-off action.
		assertEquals(1, menu("equipAction"));
		press(FIRE);
		assertEquals(-1, equipped(0, 1));
		assertEquals(1, held(36));
		assertEquals(defense, stat(0, "defense"));
		assertEquals(maxHp, stat(0, "maxHp"));
		assertEquals(maxHp, stat(0, "hp"));
		// the member's own weapon type: another member's weapon is not listed for slot 0
		give(12);
		// Back up to slot 0, the weapon slot.
		press(UP);
		press(FIRE);
		press(FIRE);
		assertEquals(0, menu("itemCount"));
		press(SOFT_RIGHT);
		// a weapon with no free bag row to go back to stays worn, and so does its attack
		give(11);
		// Open slot 0, open the list, wear the weapon, close the message.
		press(FIRE);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals(11, equipped(0, 0));
		int armed = stat(0, "attack");
		int[][] bag = (int[][]) get("ItemStore", "bagItems");
		// Every empty bag row (id -1) gets one of a different item, ids 37 upward, so no row is
		// left for the weapon.
		for (int i = 0, id = 37; i < bag.length; i++)
			if (bag[i][0] == -1) {
				bag[i][0] = id;
				bag[i][1] = item(id++)[1];
				bag[i][bag[i].length - 1] = 1;
			}
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		assertEquals(11, equipped(0, 0));
		// The attack is unchanged too. Stats come off only when the item really leaves the slot.
		assertEquals(armed, stat(0, "attack"));
		press(SOFT_RIGHT);
		assertEquals(0, menu("state"));
		noDrawError();
	}

	@Test
	public void c_bagUseAndDrop() throws Exception {
		call("ItemStore", "reset");
		give(0);
		give(0);
		give(4);
		give(35);
		// 100 below the maximum, so one herb lands under it as long as item 0 restores at most
		// 100.
		int maxHp = stat(0, "maxHp");
		setStat(0, "hp", maxHp - 100);
		assertTrue(pressUntil(RIGHT, 6, () -> menu("menuIndex") == 2));
		press(FIRE);
		assertEquals(3, menu("state"));
		// tab 0: the consumables, one row per kind with its count
		assertEquals(2, menu("itemCount"));
		saveScreen("menu-bag-items");
		// use on member 0: HP up by column 4, one fewer held
		press(FIRE);
		assertEquals(1, menu("bagScreenState"));
		press(FIRE);
		assertEquals(2, menu("bagScreenState"));
		saveScreen("menu-bag-use-target");
		press(FIRE);
		assertEquals("使用成功", get("GameMenuScreen", "message"));
		assertEquals(maxHp - 100 + item(0)[4], stat(0, "hp"));
		assertEquals(1, held(0));
		press(FIRE);
		// the restore stops at the maximum, and the last one empties the row
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals(maxHp, stat(0, "hp"));
		assertEquals(0, held(0));
		press(FIRE);
		assertEquals(1, menu("itemCount"));
		// drop the MP herb
		press(FIRE);
		press(RIGHT);
		// RIGHT selects the drop action.
		assertEquals(1, menu("bagAction"));
		press(FIRE);
		assertEquals("丢弃成功", get("GameMenuScreen", "message"));
		assertEquals(0, held(4));
		press(FIRE);
		assertEquals(0, menu("itemCount"));
		// tab 2 lists the type 11 equipment of the bag
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, menu("sourceTab"));
		assertEquals(1, menu("itemCount"));
		saveScreen("menu-bag-armour");
		press(SOFT_RIGHT);
		assertEquals(0, menu("state"));
		// back leaves the menu for the map
		press(SOFT_RIGHT);
		assertEquals(1, canvas("gameMode"));
		noDrawError();
	}

	@Test
	public void d_shopBuysAndSells() throws Exception {
		call("ItemStore", "reset");
		set("ItemStore", "gold", 100);
		// the item seller of map 1 (NPC 3, type 7): talk to him, the shop follows
		Object seller = Array.get(getElement("GameCanvas", "grid", 0), 1);
		assertEquals(3, intOf(seller, "id"));
		assertEquals(7, intOf(seller, "type"));
		Object lead = getElement("GameCanvas", "partySprites", 0);
		setField(lead, "posX", intOf(seller, "posX"));
		// Eight pixels south of the seller, facing up (direction 0).
		setField(lead, "posY", intOf(seller, "posY") + 8);
		setField(lead, "direction", 0);
		sleep(4 * FRAME);
		// Talking leaves the map modes 0 and 1. The dialog pages are then pressed through until
		// the shop (gameMode 3) opens.
		assertTrue(holdUntil(FIRE, 5, () -> canvas("gameMode") != 0 && canvas("gameMode") != 1));
		assertTrue(pressUntil(FIRE, 30, () -> canvas("gameMode") == 3));
		assertEquals(0, menu("shopState"));
		saveScreen("menu-shop");
		// buy two of the first item (id 0)
		press(FIRE);
		assertEquals(1, menu("shopState"));
		int price = item(0)[3];
		press(FIRE);
		press(RIGHT);
		// The quantity counts from 0, so quantity 1 buys two.
		assertEquals(1, menu("quantity"));
		saveScreen("menu-shop-quantity");
		press(FIRE);
		assertEquals(5, menu("shopState"));
		press(FIRE);
		assertEquals("购买成功", get("GameMenuScreen", "message"));
		// For example, price 20 leaves 100 - 40 = 60. This needs 2 * price to be at most 100.
		assertEquals(100 - 2 * price, getInt("ItemStore", "gold"));
		assertEquals(2, held(0));
		press(FIRE);
		// not enough gold: refused, nothing taken or given
		set("ItemStore", "gold", price - 1);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals("金钱不足", get("GameMenuScreen", "message"));
		saveScreen("menu-shop-no-gold");
		assertEquals(price - 1, getInt("ItemStore", "gold"));
		assertEquals(2, held(0));
		press(FIRE);
		press(SOFT_RIGHT);
		// sell one back for half the price
		press(RIGHT);
		assertEquals(1, menu("shopTab"));
		press(FIRE);
		assertEquals(2, menu("shopState"));
		press(FIRE);
		press(FIRE);
		assertEquals("是否出售？", get("GameMenuScreen", "message"));
		press(FIRE);
		assertEquals("出售成功", get("GameMenuScreen", "message"));
		// Half the price, rounded down: at price 15 the gold rises by 7.
		assertEquals(price - 1 + price / 2, getInt("ItemStore", "gold"));
		assertEquals(1, held(0));
		press(FIRE);
		press(SOFT_RIGHT);
		// Two backs leave the shop for map mode 0.
		press(SOFT_RIGHT);
		assertEquals(0, canvas("gameMode"));
		noDrawError();
	}

	@Test
	public void e_tasksAndMinimap() throws Exception {
		openMenu(3);
		// task 0 of a new game is in progress: its title and hint
		assertEquals(1, toInt(call("SceneManager", "getStatus")));
		saveScreen("menu-tasks");
		press(RIGHT);
		assertEquals(4, menu("menuIndex"));
		// the closed chest of map 1 is marked in gold on the map
		waitFor("the chest's mark on the minimap", 5000, () -> screenHas(0xFFD700));
		saveScreen("menu-minimap");
		press(SOFT_RIGHT);
		noDrawError();
	}

	/**
	 * Alpha is masked off, so only a pixel's RGB is matched. The scan stops at the first match.
	 */
	private static boolean screenHas(int rgb) {
		java.awt.image.BufferedImage img = screen();
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xFFFFFF) == rgb)
					return true;
		return false;
	}

	/**
	 * Written by f_saveStampsAndWrites and compared by g_ and i_. The name order makes the writer
	 * run first.
	 */
	private static String saved;

	@Test
	public void f_saveStampsAndWrites() throws Exception {
		awaitMap();
		// a game worth saving: the chest of map 1 opened, gear worn
		Object lead = getElement("GameCanvas", "partySprites", 0);
		// Eight pixels below the chest of map 1, facing up, so FIRE opens it.
		setField(lead, "posX", 72);
		setField(lead, "posY", 224);
		setField(lead, "direction", 0);
		sleep(4 * FRAME);
		assertTrue(holdUntil(FIRE, 5, () -> ((java.util.Vector<?>) get("MapPoint", "openedIds")).size() == 1));
		call("ItemStore", "reset");
		set("ItemStore", "gold", 1234);
		give(1);
		give(36);
		((int[]) getElement("ItemStore", "equipped", 1))[1] = 35;
		setStat(2, "exp", 77);
		sleep(4 * FRAME);
		openMenu(5);
		// Taken with the menu open, just before the save, since this is the state the save holds.
		saved = snapshot();
		press(FIRE);
		assertEquals(6, menu("state"));
		saveScreen("menu-system");
		// save: slot 0 is empty and saved at once
		press(FIRE);
		assertEquals(1, menu("subState"));
		press(FIRE);
		assertEquals("保存成功", get("GameMenuScreen", "message"));
		String[] names = (String[]) get("GameResourceLoader", "saveSlotNames");
		String[] infos = (String[]) get("GameResourceLoader", "saveSlotInfos");
		// A saved slot's name becomes a timestamp of this pattern, with two spaces before the
		// time. Its info becomes the game title. Empty slot 1 keeps its default name.
		assertTrue(names[0], names[0].matches("\\d\\d/\\d\\d  \\d\\d:\\d\\d"));
		assertEquals(get("GameCanvas", "gameTitle"), infos[0]);
		assertEquals("存档二", names[1]);
		saveScreen("menu-save-done");
		// a saved slot asks before it is overwritten; slot 2 is saved too
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals(7, menu("subState"));
		saveScreen("menu-save-overwrite");
		press(SOFT_RIGHT);
		// Back declines. UP from slot 0 wraps to slot 2, which is empty and so is saved at once.
		press(UP);
		press(FIRE);
		assertEquals("保存成功", get("GameMenuScreen", "message"));
		press(FIRE);
		assertEquals(0, menu("subState"));
		// the records: the slot stamps and one record per saved slot
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).containsAll(Arrays.asList("dateGT", "0GT", "2GT")));
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("1GT"));
		noDrawError();
	}

	@Test
	public void g_loadFromMenu() throws Exception {
		// change what a save holds, then load slot 0 back
		set("ItemStore", "gold", 5);
		call("ItemStore", "reset");
		setStat(0, "level", 9);
		set("SceneManager", "currentTask", 4);
		((byte[]) get("CartoonDirector", "stepPlayed"))[3] = 0;
		Object lead = getElement("GameCanvas", "partySprites", 0);
		setField(lead, "posX", 150);
		// Shows the changes reach the snapshot, so equality after the load means the load restored
		// them.
		assertNotEquals(saved, snapshot());
		press(DOWN);
		assertEquals(1, menu("menuSubIndex"));
		press(FIRE);
		assertEquals(2, menu("subState"));
		saveScreen("menu-load-menu");
		// an empty slot does nothing
		press(DOWN);
		press(FIRE);
		assertEquals(2, menu("subState"));
		assertEquals(2, canvas("gameMode"));
		press(UP);
		press(FIRE);
		awaitMap();
		saveScreen("menu-load-menu-done");
		assertEquals(saved, snapshot());
		// the opened chest stays open on the map loaded
		Object chest = getElement("MapPoint", "points", 0);
		// Kind 1 is an opened chest (0 before it is opened).
		assertEquals(1, toInt(getField(chest, "kind")));
	}

	@Test
	public void h_systemPageHelpAndTitle() throws Exception {
		openMenu(5);
		press(FIRE);
		// Entry 3 of the system page is help.
		press(DOWN, 3);
		assertEquals(3, menu("menuSubIndex"));
		press(FIRE);
		assertEquals(4, menu("subState"));
		String[] lines = (String[]) get("GameCanvas", "helpLines");
		assertTrue(String.join("", lines).contains("任务提示"));
		saveScreen("menu-help");
		press(DOWN);
		// DOWN scrolls the help by one line.
		assertEquals(1, menu("scrollIndex"));
		press(SOFT_RIGHT);
		assertEquals(0, menu("subState"));
		// the last entry returns to the title
		press(DOWN);
		press(FIRE);
		awaitTitle();
		// Returning to the title resets the game menu's state and tab to 0.
		assertEquals(0, menu("state"));
		assertEquals(0, menu("menuIndex"));
		noDrawError();
	}

	@Test
	public void i_loadFromTitle() throws Exception {
		// the failed load: slot 2's stamp is there, its record is not
		RecordStore.deleteRecordStore("2GT");
		set("ItemStore", "gold", 5);
		// The gold set just above differs from the save, so the loaded snapshot must bring it
		// back. From entry 0, RIGHT selects load.
		press(RIGHT);
		assertEquals(1, canvas("selectedOption"));
		press(FIRE);
		assertEquals(2, canvas("subMenuState"));
		saveScreen("menu-title-load");
		// an empty slot does nothing
		press(DOWN);
		press(FIRE);
		assertEquals(3, canvas("menuState"));
		assertEquals(0, canvas("loadFailed"));
		press(DOWN);
		press(FIRE);
		// Slot 2 has a stamp but no record: the load fails with a message, and the title stays.
		assertEquals(1, canvas("loadFailed"));
		saveScreen("menu-title-load-failed");
		assertEquals(3, canvas("menuState"));
		// any key closes the message
		press(FIRE);
		assertEquals(0, canvas("loadFailed"));
		// DOWN from slot 2 wraps to slot 0.
		press(DOWN);
		assertEquals(0, canvas("fileIndex"));
		press(FIRE);
		awaitMap();
		saveScreen("menu-title-load-done");
		assertEquals(saved, snapshot());
		assertEquals(1, toInt(getField(getElement("MapPoint", "points", 0), "kind")));
		// A load from the title keeps the game loop running.
		assertTrue(gameThreadAlive());
	}
}
