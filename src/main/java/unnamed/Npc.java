package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A person (grid row 0) or a wandering monster (row 1) of the map. Built from the map's
 * records, or as a cartoon actor by setParams.
 */
final class Npc extends SaveManager {
	// records of the current map, filled by GameClock.reset, recordSize shorts each:
	// {id, typeId, posX, posY, direction, type, dialogKind, dialogId, wander range, respawn ticks}
	static short[] npcData;
	/**
	 * Must match the ten fields init reads from a record.
	 */
	static final int recordSize = 10;

	// 1-based row of GameResourceLoader.dialogIndex; 7 and 8 open the shops, 10 speaks itself;
	// for a monster 1 means it comes back
	int type;
	// 1 keeps dialogId, otherwise it follows the story
	int dialogKind;
	int dialogId;
	int spawnX;
	int spawnY;
	// ticks left until a beaten monster comes back
	int cooldown;
	int respawnTime;
	// how far it wanders from its spawn point, 0 stands
	int range;
	boolean inContact;
	int contactSide = -1;
	// the facing before it turned to talk, -1 none
	int savedDirection = -1;
	private int waitTicks;
	// the way it wanders: 0 to 3 a direction, 4 stands
	private int wanderDir = 4;
	private int wanderTicks;

	/**
	 * A 16x5 footprint, the same box that isOwnMark and isMarked assume with their ±8 and 5.
	 */
	Npc() {
		width = 16;
		height = 5;
	}

	/**
	 * Never: no monster id is barred from coming back in the present data.
	 */
	static boolean isBlocked(int id) {
		return false;
	}

	void init(short[] record, int col) {
		active = true;
		visible = true;
		paused = false;
		id = record[0];
		typeId = record[1];
		posX = spawnX = record[2];
		posY = spawnY = record[3];
		direction = animIndex = record[4];
		type = record[5];
		dialogKind = record[6];
		dialogId = record[7];
		range = record[8];
		respawnTime = record[9];
		// A monster starts with the full respawn wait.
		cooldown = respawnTime;
		state = 1;
		frame = 0;
		savedDirection = -1;
		inContact = false;
	}

	/**
	 * A cartoon actor: actorLine is {kind, typeId, id}, params {facing, x, y}; it stands still.
	 */
	void setParams(short[] actorLine, short[] params) {
		active = true;
		visible = true;
		paused = false;
		typeId = actorLine[1];
		id = actorLine[2];
		direction = animIndex = params[0];
		posX = spawnX = params[1];
		posY = spawnY = params[2];
		// Cartoon actors get range 0, so update never lets them wander.
		type = 1;
		dialogKind = 0;
		range = 0;
		state = 1;
		frame = 0;
		savedDirection = -1;
	}

	int getId() {
		return id;
	}

	int getType() {
		return type;
	}

	int getDialogKind() {
		return dialogKind;
	}

	/**
	 * How near the lead must come to talk (GameCanvas.drawGameWorld, through hitTest).
	 */
	int getHitHeight() {
		return 6;
	}

	/**
	 * Contact with a walker's box (within 4 px).
	 */
	boolean touches(ItemStore target) {
		// The target's height is passed as the box height. The result is also kept in inContact
		// for later reads.
		inContact = hitTest(target.posX, target.posY, target.height, 4);
		return inContact;
	}

	/**
	 * Wanders near its spawn point while the map is played and no script holds it; after a lost fight (state 2) it is
	 * left alone for 60 ticks.
	 */
	void update() {
		// waitTicks counts only in state 2. State 1 returns on the 61st update.
		if (state == 2 && ++waitTicks > 60) {
			waitTicks = 0;
			state = 1;
		}
		if (visible && !paused && state == 1 && range > 0
				&& (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 1)) {
			if (++wanderTicks > 20) {
				// a new choice every 20 ticks: stand, or walk one of the four ways
				wanderTicks = 0;
				wanderDir = GameResourceLoader.randomInt(0, 4);
			}
			if (wanderDir < 4) {
				// Ids above 50 move 2 px a step, the others 1 px.
				int speed = (id > 50) ? 2 : 1;
				// 0 up, 1 down, 2 left, 3 right, the same order as SaveManager.direction.
				int dx = (wanderDir == 2) ? -speed : ((wanderDir == 3) ? speed : 0);
				int dy = (wanderDir == 0) ? -speed : ((wanderDir == 1) ? speed : 0);
				// The bound is a square, not a circle. With range 16 it never gets more than 16 px
				// from spawn on either axis.
				if (Math.abs(posX + dx - spawnX) <= range && Math.abs(posY + dy - spawnY) <= range) {
					move(dx, dy, wanderDir);
				}
			}
		}
		// Runs even when wandering is skipped, so scripted walks and animation still advance.
		super.update();
	}

	void drawShadow(Graphics g) {
		// blinks while it may not be met
		if (state == 2 && (animTick & 2) != 0) {
			return;
		}
		super.drawShadow(g);
	}
}
