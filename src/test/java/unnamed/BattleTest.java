package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle: a monster's touch on map 1 starts it; turns, commands, effects, victory
 * and defeat run through GameCanvas states 7 and 5 with Fighter, Enemy, EffectPlayer, Control,
 * StageManager and Tutorial.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends EmulatorTestCase {

	private static Object enemy(int i) {
		return getElement("GameCanvas", "enemies", i);
	}

	private static int phase() {
		return canvas("phase");
	}

	/** Waits until a party member's turn opens the command menu; its index. */
	private static int awaitTurn() {
		// The menu counts as open only when phase is 0 and enemyAttacking is set together; the
		// member's index is read from Fighter.current.
		waitFor("a party member's command menu", 30000, () -> phase() == 0 && getBool("GameCanvas", "enemyAttacking"));
		return getInt("Fighter", "current");
	}

	/** Moves the command cursor to option k (0 attack, 1 magic, 2 special, 3 item, 4 defend). */
	private static void select(int k) {
		// At most six presses of DOWN; the test fails if the cursor never lands on k.
		assertTrue(pressUntil(DOWN, 6, () -> canvas("commandCursor") == k));
	}

	/** Sets an int field on every enemy of the fight. */
	private static void setEnemies(String name, int value) {
		// enemyCount is read again on each pass; setField narrows the value to the field's type.
		for (int i = 0; i < canvas("enemyCount"); i++)
			setField(enemy(i), name, Integer.valueOf(value));
	}

	/** The first live enemy. */
	private static int liveEnemy() {
		for (int i = 0; i < canvas("enemyCount"); i++)
			if (toInt(getField(enemy(i), "active")) == 1 && intOf(enemy(i), "state") != 9)
				return i;
		return -1;
	}

	/** A floating number shows the value. */
	private static boolean shotShows(int value) {
		// Only front effects 3 to 5 are searched for the number.
		for (int i = 3; i < 6; i++) {
			Object e = getElement("GameCanvas", "frontEffects", i);
			if (toInt(getField(e, "active")) == 1 && intOf(e, "value") == value)
				return true;
		}
		return false;
	}

	private static int damage(int power, int defense) {
		return toInt(call("Fighter", "damage", power, defense));
	}

	@Test
	public void a_monsterTouchStartsBattle() throws Exception {
		reachMapWithParty();
		touchMonster();
		assertFalse(toInt(getField(monster(), "active")) == 1);
		int area = getInt("GameClock", "area");
		byte[] ids = (byte[]) getElement("GameResourceLoader", "areaEnemies", area);
		int n = canvas("enemyCount");
		assertTrue(n >= 1 && n <= 3);
		for (int i = 0; i < n; i++) {
			int id = toInt(getElement("GameCanvas", "slotEnemyIds", i));
			boolean inArea = false;
			for (byte b : ids)
				inArea |= b == id;
			assertTrue("enemy " + id + " from area " + area, inArea);
			short[] row = (short[]) getElement("GameResourceLoader", "enemyTable", id);
			assertTrue(toInt(getField(enemy(i), "active")) == 1);
			assertEquals(row[3], intOf(enemy(i), "hp"));
			assertNotNull(getElement("FighterImages", "images", row[0]));
		}
		for (int i = 0; i < 3; i++) {
			assertTrue(toInt(getField(unit(i), "active")) == 1);
			assertNotNull(getElement("FighterImages", "images", i));
		}
		assertNotNull(getElement("EffectPlayer", "images", 0));
		assertTrue(getBool("Control", "inBattle"));
		sleep(10 * FRAME);
		saveScreen("battle-start");
	}

	@Test
	public void b_gaugesFillAndEnemiesHit() throws Exception {
		// sturdy enemies for the command tests; no dodging, so every blow lands
		setEnemies("maxHp", 900);
		setEnemies("hp", 900);
		for (int i = 0; i < 3; i++)
			setField(unit(i), "dodge", Integer.valueOf(0));
		int t = awaitTurn();
		Object f = unit(t);
		// the gauge grew by the fighter's speed a tick up to 200
		assertEquals(200, intOf(f, "turnTimer"));
		for (int i = 0; i < 3; i++)
			if (i != t)
				assertEquals(0, intOf(unit(i), "turnTimer") % intOf(unit(i), "speed"));
		saveScreen("battle-menu");
		// only the defender stands, so the next blow is his
		for (int i = 0; i < 3; i++)
			if (i != t)
				setField(unit(i), "active", Boolean.FALSE);
		// Cleared so that the defend chosen below is what halves the blow checked further down.
		setField(f, "defenseUp", Boolean.FALSE);
		select(4);
		press(FIRE);
		assertEquals(1, phase());
		int hp = intOf(f, "hp");
		int gauge = intOf(f, "gauge");
		// defend ends each turn; the enemies' gauges run on while no menu is open, until one strikes
		waitFor("the blow on the defender", 30000, () -> {
			// If the defender's turn comes round again before any blow, he defends again, so no
			// open menu holds up the enemies.
			if (phase() == 0 && getBool("GameCanvas", "enemyAttacking")) {
				select(4);
				press(FIRE);
				assertEquals(1, phase());
			}
			return intOf(f, "hp") < hp;
		});
		// The attacker is found by its state 1, so it is read at once while the blow runs.
		int e = attacker();
		saveScreen("battle-enemy-hit");
		int full = damage(intOf(enemy(e), "attack"), intOf(f, "defense"));
		// The bonus is a percentage: a blow of 20 with a bonus of 25 becomes 25.
		full += full * toInt(call("GameCanvas", "getAttackBonus", intOf(enemy(e), "enemyId"), e)) / 100;
		// Defend halves the blow, but at least 1 is lost: 15 gives 7, and 1 still gives 1.
		assertEquals(hp - Math.max(1, full >> 1), intOf(f, "hp"));
		// rage: a blow taken gives 10
		assertEquals(Math.min(gauge + 10, getInt("Fighter", "fullGauge")), intOf(f, "gauge"));
		for (int i = 0; i < 3; i++)
			setField(unit(i), "active", Boolean.TRUE);
	}

	@Test
	public void c_attackDamagesChosenEnemy() throws Exception {
		int t = awaitTurn();
		Object f = unit(t);
		int gauge = intOf(f, "gauge");
		select(0);
		press(FIRE);
		// Phase 4 is the target choice; activeIndex is the enemy the cursor starts on, and FIRE
		// takes it.
		assertEquals(4, phase());
		int target = canvas("activeIndex");
		Object e = enemy(target);
		int hp = intOf(e, "hp");
		int dmg = damage(intOf(f, "attack"), intOf(e, "defense"));
		press(FIRE);
		assertEquals(13, intOf(f, "state"));
		waitFor("the blow", 5000, () -> intOf(e, "hp") < hp);
		assertEquals(hp - dmg, intOf(e, "hp"));
		assertTrue("damage shown", shotShows(dmg));
		saveScreen("battle-attack");
		// A turnTimer under 200 shows the turn was spent, so the next test waits for a fresh turn.
		waitFor("the attack's end", 5000, () -> intOf(f, "state") == 0 && intOf(f, "turnTimer") < 200);
		// rage: a blow landed gives 5
		assertTrue(intOf(f, "gauge") >= gauge + 5);
	}

	@Test
	public void d_magicCostsMpAndIsRefusedWithout() throws Exception {
		int t = awaitTurn();
		Object f = unit(t);
		int cost = toInt(call("StageManager", "getCost", t, 0));
		// One point short of the cost gives the refusal (phase 11); FIRE then goes back to the
		// spell list (phase 3).
		setField(f, "mp", Integer.valueOf(cost - 1));
		select(1);
		press(FIRE);
		assertEquals(3, phase());
		press(FIRE);
		assertEquals("not enough MP", 11, phase());
		saveScreen("battle-magic-refused");
		press(FIRE);
		assertEquals(3, phase());
		// The cost plus 10, so exactly 10 is left once the spell is paid.
		setField(f, "mp", Integer.valueOf(cost + 10));
		press(FIRE);
		// skill 0 of each hero: hero 0 and 1 strike one enemy, hero 2 heals an ally
		int kind = toInt(Array.get(getElement("StageManager", "targetKinds", t), 0));
		int power = intOf(f, "magic");
		if (kind == 2) {
			// Phase 9 picks an ally; selectedIndex is the one the cursor starts on.
			assertEquals(9, phase());
			Object ally = unit(getInt("GameResourceLoader", "selectedIndex"));
			setField(ally, "hp", Integer.valueOf(1));
			press(FIRE);
			waitFor("the heal", 5000, () -> intOf(ally, "hp") > 1);
			// The heal adds exactly the magic value to 1 hp.
			assertEquals(1 + power, intOf(ally, "hp"));
		} else {
			assertEquals(4, phase());
			Object e = enemy(canvas("activeIndex"));
			int hp = intOf(e, "hp");
			press(FIRE);
			assertEquals(11, intOf(f, "state"));
			waitFor("the spell", 5000, () -> intOf(e, "hp") < hp);
			assertEquals(hp - damage(power, intOf(e, "defense")), intOf(e, "hp"));
		}
		assertEquals(10, intOf(f, "mp"));
		saveScreen("battle-magic");
		waitFor("the spell's end", 5000, () -> intOf(f, "state") == 0);
	}

	@Test
	public void e_specialNeedsFullRage() throws Exception {
		int t = awaitTurn();
		Object f = unit(t);
		setField(f, "gauge", Integer.valueOf(getInt("Fighter", "fullGauge") - 1));
		select(2);
		press(FIRE);
		// One point short of fullGauge is refused (phase 10); FIRE then returns to the commands.
		assertEquals("not enough rage", 10, phase());
		press(FIRE);
		assertEquals(0, phase());
		setField(f, "gauge", Integer.valueOf(getInt("Fighter", "fullGauge")));
		press(FIRE);
		// Phase 13 comes before the target choice of phase 4.
		assertEquals(13, phase());
		press(FIRE);
		assertEquals(4, phase());
		int[] hp = new int[3];
		for (int i = 0; i < canvas("enemyCount"); i++)
			hp[i] = intOf(enemy(i), "hp");
		press(FIRE);
		assertEquals(9, intOf(f, "state"));
		assertTrue(getBool("EffectPlayer", "cutInRunning"));
		// After tick 20 the cut-in's band is fully open.
		waitFor("the cut-in", 5000, () -> getInt("Tutorial", "timer") > 20);
		saveScreen("battle-special");
		waitFor("the special's end", 20000, () -> intOf(f, "state") == 0);
		assertFalse(getBool("EffectPlayer", "cutInRunning"));
		assertEquals(0, intOf(f, "gauge"));
		for (int i = 0; i < canvas("enemyCount"); i++) {
			Object e = enemy(i);
			// The special hits every enemy for twice one blow: attack 30 and magic 20 give power
			// 50, and damage(50, defense) is taken twice.
			assertEquals(hp[i] - 2 * damage(intOf(f, "attack") + intOf(f, "magic"), intOf(e, "defense")), intOf(e, "hp"));
		}
	}

	@Test
	public void f_itemRestoresHp() throws Exception {
		int t = awaitTurn();
		Object f = unit(t);
		int[] potion = (int[]) getElement("GameResourceLoader", "itemData", 0);
		// Stores item 0 from its itemData row so the item list has a potion; potion[4] is the hp
		// checked below.
		call("ItemStore", "storeItem", 0, potion[1], potion[2], potion[potion.length - 1], -1);
		setField(f, "hp", Integer.valueOf(1));
		select(3);
		press(FIRE);
		assertEquals(5, phase());
		saveScreen("battle-items");
		int row = toInt(getElement("GameCanvas", "cardSlots", canvas("battleListIndex")));
		int[] entry = (int[]) getElement("ItemStore", "storeItems", row);
		assertEquals(0, entry[0]);
		int count = entry[4];
		press(FIRE);
		// Phase 12 is the target choice; the second FIRE uses the potion and ends the turn (phase
		// 1).
		assertEquals(12, phase());
		press(FIRE);
		assertEquals(1, phase());
		assertEquals(Math.min(1 + potion[4], intOf(f, "maxHp")), intOf(f, "hp"));
		// Using the last potion leaves a count of -1, not 0.
		assertTrue(count == 1 ? entry[4] == -1 : entry[4] == count - 1);
	}

	@Test
	public void ga_paidCommandAnswersUnpaid() throws Exception {
		awaitTurn();
		// command 5 is paid for: unpaid, it only says so, and a key goes back to the commands
		select(5);
		press(FIRE);
		assertEquals(8, phase());
		assertFalse(getBool("Keys", "showing"));
		press(FIRE);
		assertEquals(0, phase());
	}

	/** The enemy in its attack. */
	private static int attacker() {
		for (int i = 0; i < canvas("enemyCount"); i++)
			if (intOf(enemy(i), "state") == 1)
				return i;
		throw new AssertionError("no enemy attacking");
	}

	@Test
	public void h_autoBattleToggles() throws Exception {
		awaitTurn();
		// The '0' key toggles auto battle on and off.
		press("0");
		assertTrue(getBool("Control", "autoBattleOn"));
		// it picks the attack by itself
		waitFor("an automatic attack", 10000, () -> {
			for (int i = 0; i < 3; i++)
				if (intOf(unit(i), "state") == 13)
					return true;
			return false;
		});
		saveScreen("battle-auto");
		// Waits for the automatic turn to finish before switching it off.
		waitFor("phase 1", 10000, () -> phase() == 1 || phase() == 0);
		press("0");
		assertFalse(getBool("Control", "autoBattleOn"));
	}

	@Test
	public void i_victorySharesExpAndReturnsToMap() throws Exception {
		awaitTurn();
		int n = canvas("enemyCount");
		int exp = 0;
		for (int i = 0; i < n; i++) {
			// At 1 hp every enemy falls to one blow; exp is summed before they fall.
			setField(enemy(i), "hp", Integer.valueOf(1));
			exp += intOf(enemy(i), "exp");
		}
		int[] level = new int[3], maxHp = new int[3], attack = new int[3], got = new int[3];
		for (int i = 0; i < 3; i++) {
			Object f = unit(i);
			setField(f, "hp", Integer.valueOf(intOf(f, "maxHp")));
			// one point short of the next level
			setField(f, "exp", Integer.valueOf(toInt(call("Fighter", "expForLevel", intOf(f, "level"))) - 1));
			level[i] = intOf(f, "level");
			maxHp[i] = intOf(f, "maxHp");
			attack[i] = intOf(f, "attack");
			got[i] = intOf(f, "exp");
		}
		int gold = getInt("ItemStore", "gold");
		press("0");
		// once the last enemy falls, the drop rolls of handleEvent(6) are the only draws: the
		// one-in-24 roll hits (0), item 11 (tier 3) is drawn and rerolled to 12 (tier 0, which
		// fits the weak enemies of area 0)
		waitFor("the last enemy down", 30000, () -> liveEnemy() == -1);
		set("GameResourceLoader", "random", new java.util.Random() {
			private int k;

			public int nextInt() {
				return k++ % 3 == 2 ? 1 : 0;
			}
		});
		waitFor("the result screen", 30000, () -> phase() == 6);
		set("GameResourceLoader", "random", new java.util.Random());
		for (int i = 0; i < 3; i++)
			assertEquals(i < n ? 12 : -1, toInt(getElement("GameCanvas", "rewardItems", i)));
		int[] bag = (int[]) getElement("ItemStore", "bagItems", 0);
		assertEquals(12, bag[0]);
		// The bag entry's last element counts the drops: one item 12 per enemy.
		assertEquals(n, bag[bag.length - 1]);
		assertFalse("auto-battle ends with the fight", getBool("Control", "autoBattleOn"));
		assertEquals(exp, getInt("GameResourceLoader", "battleExp"));
		int standing = getInt("GameResourceLoader", "survivorCount");
		assertTrue(standing > 0);
		for (int i = 0; i < 3; i++) {
			Object f = unit(i);
			// Fallen members get no share and are skipped.
			if (!((boolean[]) get("GameCanvas", "survived"))[i])
				continue;
			// exp shared: the one point tops the level, the rest counts in the next
			assertEquals(level[i] + 1, intOf(f, "level"));
			assertEquals(level[i], intOf(f, "oldLevel"));
			// The share is an integer division: 30 exp over 2 standing gives 15 each; 99 plus 15,
			// less the 100 needed, leaves 14 in the new level.
			assertEquals(got[i] + exp / standing - toInt(call("Fighter", "expForLevel", level[i])), intOf(f, "exp"));
			assertTrue(intOf(f, "maxHp") > maxHp[i] && intOf(f, "attack") > attack[i]);
		}
		assertEquals(gold + getInt("GameResourceLoader", "battleGold"), getInt("ItemStore", "gold"));
		saveScreen("battle-victory");
		press(FIRE);
		saveScreen("battle-victory-exp");
		press(FIRE);
		saveScreen("battle-victory-level");
		// FIRE steps through the result pages until exitCounter reaches 8.
		assertTrue(pressUntil(FIRE, 8, () -> canvas("exitCounter") == 8));
		saveScreen("battle-victory-drop");
		// The result is not checked here; the wait below decides.
		pressUntil(FIRE, 15, () -> canvas("busy") != 0 || canvas("menuState") == 4);
		waitFor("back on the map", 20000, () -> canvas("menuState") == 4 && canvas("gameMode") == 1 && canvas("busy") == 0);
		assertFalse("the monster is gone", toInt(getField(monster(), "active")) == 1);
		// the fight's images and tables are released; the map's effects 16 and 25 stay
		assertNull(getElement("EffectPlayer", "images", 0));
		assertNotNull(getElement("EffectPlayer", "images", 25));
		assertNull(get("GameResourceLoader", "enemyTable"));
		assertNull(getElement("GameResourceLoader", "fightMenuImages", 0));
		assertFalse(getBool("Control", "inBattle"));
		saveScreen("battle-back-on-map");
	}

	@Test
	public void j_defeatShowsGameOverThenTitle() throws Exception {
		// the monster comes back after a while; touching it again starts a second fight
		touchMonster();
		setEnemies("maxHp", 900);
		setEnemies("hp", 900);
		for (int i = 0; i < 3; i++) {
			// At 1 hp and with no dodge, any blow fells a member.
			setField(unit(i), "hp", Integer.valueOf(1));
			setField(unit(i), "dodge", Integer.valueOf(0));
		}
		// the enemies may fell them all before any member's turn; a turn's menu waits for '0'
		waitFor("a command menu or the defeat", 30000, () -> phase() == 7
				|| phase() == 0 && getBool("GameCanvas", "enemyAttacking"));
		if (phase() != 7)
			press("0");
		waitFor("every party member down", 60000, () -> phase() == 7);
		for (int i = 0; i < 3; i++)
			assertEquals(8, intOf(unit(i), "state"));
		waitFor("the game-over screen", 10000, () -> canvas("menuState") == 4 && canvas("gameMode") == 5
				&& !getBool("GameCanvas", "fadeActive"));
		saveScreen("battle-game-over");
		// setGameMode(5) releases the game's data, the battle sprites with it
		assertNull(getElement("FighterImages", "images", 0));
		press(FIRE);
		waitFor("the title", 20000, () -> canvas("menuState") == 3);
		// The title is reached without the game thread ending.
		assertTrue(gameThreadAlive());
	}
}
