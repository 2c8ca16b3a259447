package unnamed;

/**
 * Magic: four skills for each hero (names textTable[5][hero*4+k], texts textTable[6]), their MP
 * costs, and the check when one is chosen.
 */
final class StageManager {

	static short[] firstHeroCosts = {8, 15, 25, 40};
	static short[] secondHeroCosts = {10, 20, 30, 50};
	static short[] thirdHeroCosts = {12, 20, 35, 60};
	/** Target of each skill: 0 one enemy, 1 every enemy, 2 one ally (heal). */
	static final byte[][] targetKinds = {{0, 1, 0, 1}, {0, 1, 0, 1}, {2, 0, 2, 1}};
	/** Effect image of each skill. */
	static final byte[][] effectIds = {{4, 5, 6, 7}, {8, 9, 10, 11}, {28, 13, 28, 14}};

	static int getCost(int hero, int skill) {
		switch (hero) {
		case 0:
			// Skill is 0..3 for each cost table.
			return firstHeroCosts[skill];
		case 1:
			return secondHeroCosts[skill];
		default:
			// Every hero other than 0 and 1 uses the third table.
			return thirdHeroCosts[skill];
		}
	}

	/**
	 * Not enough MP shows "魔法不足" (phase 11). An ally skill goes to the ally choice (phase 9),
	 * an enemy skill to the target choice (phase 4), marking every enemy for a group skill. The MP
	 * is paid when the fighter casts.
	 */
	static void confirmSelection() {
		int hero = Fighter.current;
		int skill = GameResourceLoader.chosenSkill;
		// Only a check. The MP is not taken here.
		if (GameCanvas.units[hero].mp < getCost(hero, skill)) {
			GameCanvas.handleEvent((byte) 11);
			return;
		}
		if (targetKinds[hero][skill] == 2) {
			// The ally choice starts on the caster.
			GameResourceLoader.selectedIndex = hero;
			GameCanvas.handleEvent((byte) 9);
			return;
		}
		// Set for every enemy skill, so a group flag from an earlier choice does not carry over.
		GameResourceLoader.targetAll = targetKinds[hero][skill] == 1;
		GameCanvas.handleEvent((byte) 4);
	}
}
