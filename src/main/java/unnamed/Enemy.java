package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A battle enemy. Its row of GameResourceLoader.enemyTable: [0] image id (f<id>.png, 8 frames
 * like a fighter's), [1] name index (textTable[7]), [2] level, [3] HP, [4] attack, [5] defence,
 * [6] speed, [7] experience, [8] gold, [9..11] unused, [12] fixed reward item, [13] recolour flag.
 * States: 0 waiting, 1 attacking, 2 hit, 9 dying.
 */
final class Enemy {

	boolean active;
	int state;
	int hp;
	int maxHp;
	int level;
	int nameIndex;
	int posX;
	int posY;
	int width = 40;
	int height = 48;
	int turnTimer;
	boolean afflicted;
	boolean weakened;
	boolean sealed;
	private int enemyId;
	private int imageId;
	private int attack;
	int defense;
	private int speed;
	private int exp;
	private int gold;
	private int tick;
	private int animFrame;
	private int target;

	Enemy() {
		active = false;
	}

	/** The table is released after the fight, so the row is copied here. Slot 0 starts a fight. */
	void spawn(int slot, int id, int x, int y) {
		// An id outside enemyTable throws.
		short[] row = GameResourceLoader.enemyTable[id];
		enemyId = id;
		imageId = row[0];
		nameIndex = row[1];
		level = row[2];
		hp = maxHp = row[3];
		attack = row[4];
		defense = row[5];
		speed = row[6];
		exp = row[7];
		gold = row[8];
		posX = x;
		posY = y;
		active = true;
		state = 0;
		turnTimer = 0;
		tick = 0;
		if (slot == 0) {
			Control.defeatedCount = 0;
			Control.inBattle = true;
		}
	}

	void update(int slot) {
		tick++;
		switch (state) {
		case 0:
			// Idle frames 0 and 1 swap every 8 ticks.
			animFrame = (tick >> 3) & 1;
			// The turn bar runs only in phase 1 while no one acts and no command is pending.
			if (GameCanvas.phase != 1 || GameCanvas.enemyAttacking || Control.defeatedCount == GameCanvas.enemyCount
					|| GameCanvas.isBattleActive())
				break;
			turnTimer += speed;
			if (turnTimer < 200)
				break;
			// The bar is capped at 200. At speed 10 it fills after 20 counted ticks.
			turnTimer = 200;
			// a random fighter still standing
			int n = 0;
			for (int i = 0; i < GameCanvas.activeFighters; i++) {
				if (GameCanvas.units[i].active && GameCanvas.units[i].state != 8)
					n++;
			}
			// With no fighter standing, the bar stays full and the enemy tries again next tick.
			if (n == 0)
				break;
			n = GameResourceLoader.randomInt(0, n - 1);
			for (int i = 0; i < GameCanvas.activeFighters; i++) {
				// n counts down over the standing fighters, so only the chosen one meets 0. After
				// it n is negative and matches nothing.
				if (GameCanvas.units[i].active && GameCanvas.units[i].state != 8 && n-- == 0)
					target = i;
			}
			state = 1;
			tick = 0;
			break;
		case 1:
			Fighter f = GameCanvas.units[target];
			animFrame = (tick < 6) ? 2 : 3;
			// The effect plays at tick 6, the blow lands at tick 8, and waiting resumes at tick
			// 16.
			if (tick == 6)
				Fighter.frontEffect(2, f.posX, f.posY - 20);
			if (tick == 8) {
				int dmg = 0;
				// the fighter dodges dodge times in a hundred
				if (GameResourceLoader.randomInt(0, 99) >= f.dodge) {
					dmg = Fighter.damage(attack, f.defense);
					// Integer math. With attack 30 against defence 20, damage is 30-10 = 20, and a
					// bonus of 50 makes it 20+10 = 30.
					dmg += dmg * GameCanvas.getAttackBonus(enemyId, slot) / 100;
				}
				f.hit(dmg);
			}
			if (tick >= 16) {
				state = 0;
				animFrame = 0;
				turnTimer = 0;
				if (GameCanvas.countFightersInState() >= GameCanvas.activeFighters && GameCanvas.phase != 7) {
					// all down: the fade ends in the game-over screen
					GameCanvas.handleEvent((byte) 7);
					GameCanvas.startFade();
				}
			}
			break;
		case 2:
			animFrame = 5;
			if (tick >= 6)
				state = 0;
			break;
		case 9:
			if (tick >= 12) {
				active = false;
				// Counted once, since the enemy is inactive afterwards.
				Control.defeatedCount++;
				SceneManager.enemyDefeated(enemyId);
				// auto-battle ends with the fight, or it would keep the result screen from the keys
				if (Control.defeatedCount == GameCanvas.enemyCount)
					Control.autoBattleOn = false;
				GameResourceLoader.battleExp += exp;
				GameResourceLoader.battleGold += gold;
			}
			break;
		}
	}

	/** Takes a fighter's blow (0 = a miss). */
	void hit(int dmg) {
		hp -= dmg;
		GameCanvas.spawnShot(posX - 5, posY - 45, dmg, 0);
		// Restarting tick times both the 6-tick hit pose and the 12-tick dying blink.
		tick = 0;
		if (hp <= 0) {
			hp = 0;
			state = 9;
		} else
			state = 2;
	}

	void draw(Graphics g) {
		Image img = FighterImages.images[imageId];
		if (img == null)
			return;
		// Size comes from the image on every draw; the 40x48 defaults hold only until the first
		// draw.
		width = img.getWidth() >> 3;
		height = img.getHeight();
		// a dying enemy blinks
		if (state == 9 && (tick & 1) == 1)
			return;
		GameResourceLoader.drawOffsetImage(g, animFrame * width, 0, width, height, GameClock.toScreenX(posX) - (width >> 1), GameClock.toScreenY(posY) - height, img);
	}

	static void drawTurnIcon(Graphics g, int x, int y, int icon, Image strip) {
		Fighter.drawTurnIcon(g, x, y, icon, strip);
	}
}
