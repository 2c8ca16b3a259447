package unnamed;

/**
 * Battle control state: the auto-battle flag and the counters of the running fight.
 */
final class Control {

	/** Auto-battle; key 0 toggles it, the last enemy's fall and a new fight clear it. */
	static boolean autoBattleOn;
	/** Pacing of the auto-battle picks: set to 7 and counted down. */
	static int repeatDelay;
	/** Enemies defeated in this fight; Enemy.spawn(slot 0) clears it. */
	static int defeatedCount;
	/** Input of GameCanvas.getAttackBonus; nothing sets it, so it stays 0. */
	static int battleMode;
	/** The enemy chosen for the pending action. */
	static int targetIndex;
	/** A full rage gauge. */
	static int maxGauge = 100;
	/**
	 * Set by Enemy.spawn for slot 0.
	 */
	static boolean inBattle;
}
