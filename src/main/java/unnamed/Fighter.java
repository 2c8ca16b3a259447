package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A party member: its lasting stats, level and experience, and its part in battle.
 * States: 0 waiting, 3 hit, 8 knocked out, 9 special, 11 magic, 13 attack.
 * Sprite f<heroId> has 8 frames: 0-1 idle, 2-3 attack, 4 cast, 5 hit, 6 knocked out,
 * 7 special. posX, posY is the middle of the feet.
 */
final class Fighter {

	/** The fighter whose turn it is. */
	static int current;
	/** The chosen command: 2 or 10 attack (2 runs up to the enemy), 9 special, 11 magic. */
	static int command;
	/**
	 * Copied once when the class initializes.
	 */
	static int fullGauge = Control.maxGauge;

	boolean active;
	byte state;
	int subState;
	int slot;
	int heroId;
	int level;
	int oldLevel;
	int exp;
	int hp;
	int maxHp;
	int mp;
	int maxMp;
	int hitRate;
	int attack;
	int defense;
	int speed;
	int dodge;
	int luck;
	int magic;
	int posX;
	int posY;
	int width = 40;
	int height = 48;
	int turnTimer;
	/** Rage, 0..fullGauge. */
	int gauge;
	int animFrame;
	boolean afflicted;
	boolean attackUp;
	boolean defenseUp;
	/** Set by the defend command; halves the next hit. */
	private boolean defending;
	private int homeX;
	private int homeY;
	private int tick;
	private int skill;
	private int target;

	Fighter() {
		active = false;
	}

	void init(int slot, int charId, int x, int y, int level, int exp, int hp, int maxHp, int mp, int maxMp,
			int hitRate, int attack, int defense, int speed, int dodge, int luck, int magic) {
		this.slot = slot;
		this.heroId = charId;
		this.posX = this.homeX = x;
		this.posY = this.homeY = y;
		this.level = this.oldLevel = level;
		this.exp = exp;
		this.hp = hp;
		this.maxHp = maxHp;
		this.mp = mp;
		this.maxMp = maxMp;
		this.hitRate = hitRate;
		this.attack = attack;
		this.defense = defense;
		this.speed = speed;
		this.dodge = dodge;
		this.luck = luck;
		this.magic = magic;
		this.active = true;
		this.state = 0;
		this.subState = 0;
		this.turnTimer = 0;
		this.gauge = 0;
		this.animFrame = 0;
		this.tick = 0;
		this.afflicted = false;
		this.attackUp = false;
		this.defenseUp = false;
		this.defending = false;
	}

	/** Experience needed to pass the level. */
	static int expForLevel(int level) {
		// Level 3 needs 150.
		return level * 50;
	}

	/** Adds experience; every level gained raises the stats. */
	void addExp(int n) {
		exp += n;
		// Several levels can come at once. At level 1 with 0 exp, adding 160 gives level 2 with
		// 110, then level 3 with 10.
		while (exp >= expForLevel(level)) {
			exp -= expForLevel(level);
			level++;
			maxHp += 15;
			hp += 15;
			maxMp += 8;
			mp += 8;
			attack += 2;
			defense += 1;
			magic += 3;
		}
	}

	/**
	 * Waits for the turn: while nothing else acts, turnTimer grows by speed a tick and the turn
	 * comes at limit.
	 */
	boolean tryAct(int limit) {
		// A full turn stays open until finish or a knock-out resets turnTimer.
		if (turnTimer >= limit)
			return true;
		if (GameCanvas.isBattleActive())
			return false;
		turnTimer += speed;
		if (turnTimer >= limit) {
			turnTimer = limit;
			return true;
		}
		return false;
	}

	void setState(byte s) {
		state = s;
		tick = 0;
		animFrame = 0;
		switch (s) {
		case 0:
			// back from a knock-out with at least 1 HP
			if (hp <= 0)
				hp = 1;
			break;
		case 8:
			hp = 0;
			turnTimer = 0;
			// Set to -1 on every knock-out.
			GameCanvas.ammoCounts[slot] = -1;
			break;
		case 9:
			gauge = 0;
			// The cut-in timer. State 9 waits for it to reach 150.
			Tutorial.timer = 0;
			EffectPlayer.cutInRunning = true;
			break;
		case 11:
			skill = GameResourceLoader.chosenSkill;
			// MP is taken when the spell starts, and this method does not check it.
			mp -= StageManager.getCost(heroId, skill);
			if (StageManager.targetKinds[heroId][skill] == 2)
				target = GameResourceLoader.selectedIndex;
			else
				target = Control.targetIndex;
			break;
		case 13:
			target = Control.targetIndex;
			break;
		}
	}

	void update() {
		tick++;
		switch (state) {
		case 0:
			animFrame = (tick >> 3) & 1;
			// Defend returns to phase 1 with the turn still open: the turn ends here.
			if (GameCanvas.phase == 1 && GameCanvas.enemyAttacking && current == slot) {
				defending = true;
				turnTimer = 0;
				GameCanvas.enemyAttacking = false;
			}
			break;
		case 3:
			animFrame = 5;
			if (tick >= 6)
				state = 0;
			break;
		case 8:
			animFrame = 6;
			break;
		case 9:
			// Frames advance every 4 ticks and stay on 7 from tick 28.
			animFrame = tick >> 2;
			if (animFrame > 7)
				animFrame = 7;
			if (Tutorial.timer >= 150 && !effectsActive()) {
				EffectPlayer.cutInRunning = false;
				for (int i = 0; i < GameCanvas.enemyCount; i++) {
					Enemy e = GameCanvas.enemies[i];
					// Dying enemies are not struck again.
					if (e.active && e.state != 9)
						e.hit(damage(attack + magic, e.defense) * 2);
				}
				finish();
			}
			break;
		case 11:
			updateMagic();
			break;
		case 13:
			updateAttack();
			break;
		}
	}

	/** Attack: command 2 runs up to the enemy and back, command 10 strikes from its place. */
	private void updateAttack() {
		// If the target fell in the meantime, another is picked. With none left, the action ends
		// without a blow.
		Enemy e = GameCanvas.enemies[target];
		if (!e.active || e.state == 9) {
			target = firstEnemy();
			if (target < 0) {
				finish();
				return;
			}
			e = GameCanvas.enemies[target];
		}
		// Command 2: run in over ticks 1-8, effect at tick 12, blow at 14, return over ticks
		// 17-24, finish at 25. Command 10: effect at 4, blow at 6, finish at 9.
		int run = (command == 2) ? 8 : 0;
		if (tick <= run) {
			// Stops at the enemy's posX plus its width, beside it rather than on it.
			posX = homeX + (e.posX + e.width - homeX) * tick / 8;
			posY = homeY + (e.posY - homeY) * tick / 8;
			return;
		}
		if (tick < run + 8)
			animFrame = (tick - run < 4) ? 2 : 3;
		if (tick == run + 4)
			frontEffect(command == 2 ? 0 : 1, e.posX, e.posY - (e.height >> 1));
		if (tick == run + 6) {
			addGauge(5);
			// attackUp makes attack 30 into 45.
			e.hit(damage(attackUp ? attack * 3 / 2 : attack, e.defense));
		}
		if (tick > run + 8) {
			animFrame = 0;
			if (command == 2 && tick <= run + 16) {
				posX = homeX + (e.posX + e.width - homeX) * (run + 16 - tick) / 8;
				posY = homeY + (e.posY - homeY) * (run + 16 - tick) / 8;
				return;
			}
			finish();
		}
	}

	private void updateMagic() {
		int kind = StageManager.targetKinds[heroId][skill];
		animFrame = 4;
		if (tick == 4) {
			for (int i = 0; i < GameCanvas.enemyCount; i++) {
				Enemy e = GameCanvas.enemies[i];
				// Kind 1 targets every active enemy, kind 0 only the target, kind 2 a fighter.
				if (kind == 1 ? e.active : (kind == 0 && i == target))
					frontEffect(StageManager.effectIds[heroId][skill], e.posX, e.posY - (e.height >> 1));
			}
			if (kind == 2)
				frontEffect(StageManager.effectIds[heroId][skill], GameCanvas.units[target].posX, GameCanvas.units[target].posY - 20);
		}
		if (tick == 10) {
			// With magic 12 and skill 2, power is 36.
			int power = magic * (skill + 1);
			if (kind == 2) {
				Fighter f = GameCanvas.units[target];
				// Healing skips a knocked-out fighter, so it never revives one.
				if (f.state != 8) {
					f.hp += power;
					if (f.hp > f.maxHp)
						f.hp = f.maxHp;
					GameCanvas.spawnShot(f.posX - 5, f.posY - 45, power, 2);
				}
			} else {
				if (kind == 0 && !GameCanvas.enemies[target].active)
					target = firstEnemy();
				for (int i = 0; i < GameCanvas.enemyCount; i++) {
					Enemy e = GameCanvas.enemies[i];
					if (e.active && e.state != 9 && (kind == 1 || i == target))
						e.hit(damage(power, e.defense));
				}
			}
		}
		if (tick >= 20)
			finish();
	}

	/** Damage of a blow: power less half the defence, at least 1. */
	static int damage(int power, int defense) {
		// Power 20 against defence 15 gives 20-7 = 13. Power 5 against defence 40 gives 1.
		int dmg = power - (defense >> 1);
		if (dmg < 1)
			dmg = 1;
		return dmg;
	}

	/** Takes an enemy's blow (0 = a miss): defend and the defence item halve it. */
	void hit(int dmg) {
		// A miss stays 0 and adds no rage. A hit is halved once per guard with a floor of 1: 9
		// becomes 4, then 2.
		if (dmg > 0) {
			if (defending)
				dmg >>= 1;
			if (defenseUp)
				dmg >>= 1;
			if (dmg < 1)
				dmg = 1;
			addGauge(10);
		}
		// Defend lasts for one blow, even a miss.
		defending = false;
		hp -= dmg;
		GameCanvas.spawnShot(posX - 5, posY - 45, dmg, 1);
		// Goes through setState so hp becomes 0 and the turn resets.
		if (hp <= 0)
			setState((byte) 8);
		else {
			state = 3;
			tick = 0;
		}
	}

	private void addGauge(int n) {
		gauge += n;
		if (gauge > fullGauge)
			gauge = fullGauge;
	}

	private static int firstEnemy() {
		for (int i = 0; i < GameCanvas.enemyCount; i++) {
			if (GameCanvas.enemies[i].active && GameCanvas.enemies[i].state != 9)
				return i;
		}
		return -1;
	}

	private static boolean effectsActive() {
		for (int i = 0; i < GameCanvas.effects.length; i++) {
			if (GameCanvas.effects[i].active)
				return true;
		}
		return false;
	}

	/** Plays a hit effect in a free front slot of frontEffects; dropped when none is free. */
	static void frontEffect(int id, int x, int y) {
		int i = GameCanvas.findFreeFrontSlot();
		if (i != -1)
			EffectPlayer.play(GameCanvas.frontEffects[i], id, x, y);
	}

	/** The action is over: back to waiting, and the turn passes on. */
	private void finish() {
		state = 0;
		tick = 0;
		animFrame = 0;
		turnTimer = 0;
		posX = homeX;
		posY = homeY;
		GameCanvas.enemyAttacking = false;
	}

	void draw(Graphics g) {
		Image img = FighterImages.images[heroId];
		if (img == null)
			return;
		width = img.getWidth() >> 3;
		height = img.getHeight();
		GameResourceLoader.drawOffsetImage(g, animFrame * width, 0, width, height, GameClock.toScreenX(posX) - (width >> 1), GameClock.toScreenY(posY) - height, img);
	}

	/** Draws frame icon of a strip of 4 turn icons (3 heroes, then the enemy). */
	static void drawTurnIcon(Graphics g, int x, int y, int icon, Image strip) {
		// A 64 px wide strip gives 16 px icons.
		int w = strip.getWidth() / 4;
		GameResourceLoader.drawOffsetImage(g, icon * w, 0, w, strip.getHeight(), x, y, strip);
	}
}
