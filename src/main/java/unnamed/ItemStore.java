package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A map walker of the party (GameCanvas.partySprites) or the airship (GameCanvas.airship). The
 * static side holds the followers' trail and the inventory: gold, the item tables and what the
 * party has equipped.
 */
final class ItemStore extends SaveManager {
	// the lead's last 20 steps {posX, posY, direction, frame}, newest first
	static int[][] trail = new int[20][4];
	static int gold;
	// consumables {id, type, -, description, count}; -1 rows are empty
	static int[][] storeItems;
	// equipment {id, type, -, description, -, -, extras 6..14, count}
	static int[][] bagItems;
	// per member the ids in the slots of types {21 + member, 11, 12, 13, 14, 15}, then the extras
	static int[][] equipped;

	// how many steps behind the lead on the trail: 0 for the lead, -5, -10
	int trailOffset;
	// the airship, steered by GameCanvas.handleKey
	boolean controlled;

	/**
	 * The airship (role 20); its role is not in the save, so it is fixed here.
	 */
	ItemStore() {
		typeId = 20;
		controlled = true;
		width = 5;
		height = 5;
	}

	ItemStore(int roleId, int trailOffset) {
		typeId = roleId;
		this.trailOffset = trailOffset;
		active = true;
	}

	/**
	 * Empty tables and no gold: a new game, or before a save is read into them.
	 */
	static void reset() {
		gold = 0;
		// 20 consumable rows of 5, 60 equipment rows of 16, and 3 members of 15 slots.
		storeItems = new int[20][5];
		bagItems = new int[60][16];
		equipped = new int[3][15];
		clear(storeItems);
		clear(bagItems);
		clear(equipped);
	}

	private static void clear(int[][] table) {
		for (int i = 0; i < table.length; i++) {
			clearRow(table[i]);
		}
	}

	private static void clearRow(int[] row) {
		for (int j = 0; j < row.length; j++) {
			row[j] = -1;
		}
	}

	/**
	 * Equipment (types 11 and up) goes to bagItems, the rest to storeItems. With slot -1 the item
	 * is added to the row of the same id, or else to the first free row, and dropped when there
	 * is none; otherwise it is written into that row.
	 */
	static void storeItem(int id, int type, int col2, int description, int slot) {
		int[][] table = (type > 10) ? bagItems : storeItems;
		// The count is always the last column: 4 in storeItems, 15 in bagItems.
		int countColumn = table[0].length - 1;
		if (slot == -1) {
			for (int i = 0; i < table.length; i++) {
				// Rows match by id only, within the table chosen by type.
				if (table[i][0] == id) {
					// Stacking onto an existing row ignores the other arguments.
					table[i][countColumn]++;
					return;
				}
			}
			for (int i = 0; i < table.length; i++) {
				if (table[i][0] == -1) {
					slot = i;
					break;
				}
			}
			if (slot == -1) {
				return;
			}
		}
		int[] row = table[slot];
		// A given slot is overwritten, and the count restarts at 1.
		clearRow(row);
		row[0] = id;
		row[1] = type;
		row[2] = col2;
		row[3] = description;
		row[countColumn] = 1;
	}

	/**
	 * Takes one from row index of the table of that type; the last one empties the row.
	 */
	static void removeItem(int index, int type) {
		int[] row = (type > 10) ? bagItems[index] : storeItems[index];
		// Removing from an empty row takes the count below 0 and clears the row again.
		if (--row[row.length - 1] <= 0) {
			clearRow(row);
		}
	}

	static void addGold(int n) {
		gold += n;
	}

	static void spendGold(int n) {
		gold -= n;
	}

	static int findFreeBagSlot() {
		for (int i = 0; i < bagItems.length; i++) {
			if (bagItems[i][0] == -1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Fills the trail with the lead's spot and puts the followers on it; the lead is the player's
	 * again, no longer held by a cartoon's talk.
	 */
	static void refresh() {
		ItemStore lead = GameCanvas.partySprites[0];
		lead.paused = false;
		for (int i = 0; i < trail.length; i++) {
			trail[i][0] = lead.posX;
			trail[i][1] = lead.posY;
			trail[i][2] = lead.direction;
			trail[i][3] = 0;
		}
		// Followers stand on the lead in state 1 until the lead moves.
		for (int i = 1; i < GameCanvas.partySprites.length; i++) {
			ItemStore follower = GameCanvas.partySprites[i];
			follower.posX = lead.posX;
			follower.posY = lead.posY;
			follower.direction = follower.animIndex = lead.direction;
			follower.frame = 0;
			follower.state = 1;
		}
	}

	/**
	 * Places the lead (a new game) with its followers on it.
	 */
	void moveTo(int x, int y, int dir, int unused) {
		posX = x;
		posY = y;
		direction = animIndex = dir;
		resetMotion();
	}

	/**
	 * Stops whatever the lead was doing, after a save was read into it.
	 */
	void resetMotion() {
		state = 1;
		offsetX = 0;
		offsetY = 0;
		animTick = 0;
		paused = false;
		visible = true;
		animIndex = direction;
		refresh();
	}

	/**
	 * Held key of the map: 1 to 4 walk up, down, left, right; 5 talks to the unit faced or opens
	 * the chest in reach.
	 */
	void onKey(int action) {
		// Keys are ignored while hidden or out of state 1.
		if (!visible || state != 1) {
			return;
		}
		switch (action) {
		case 1:
			// 4 px a step. Directions are 0 up, 1 down, 2 left, 3 right.
			move(0, -4, 0);
			break;
		case 2:
			move(0, 4, 1);
			break;
		case 3:
			move(-4, 0, 2);
			break;
		case 4:
			move(4, 0, 3);
			break;
		case 5:
			if (GameCanvas.activeUnit != null) {
				// Talking comes before opening a chest.
				GameCanvas.activateUnit(GameCanvas.activeUnit);
			} else {
				MapPoint.open();
			}
			break;
		}
	}

	/**
	 * The airship flies over everything: the step is applied by updatePosition.
	 */
	void move(int dx, int dy, int dir) {
		if (controlled) {
			// Only the last key of a frame counts: updatePosition applies one step and then clears
			// it.
			offsetX = dx;
			offsetY = dy;
			direction = animIndex = dir;
			return;
		}
		super.move(dx, dy, dir);
	}

	/**
	 * The party walkers leave each other's footprints out.
	 */
	boolean isOwnMark(int left, int top, int right, int bottom) {
		for (int i = 0; i < GameCanvas.partySprites.length; i++) {
			ItemStore walker = GameCanvas.partySprites[i];
			// Matches only a footprint of exactly these bounds: 16 wide, 5 high, ending at the
			// feet.
			if (left == walker.posX - 8 && top == walker.posY - 5 && right == walker.posX + 8 && bottom == walker.posY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The lead also lays the trail and meets the monsters: one touching it is taken off the map
	 * and the encounter effect starts, whose end starts the fight (GameCanvas.drawGameWorld).
	 */
	void update() {
		super.update();
		// Only the lead, outside a cartoon and while visible, lays the trail and meets monsters.
		if (this != GameCanvas.partySprites[0] || CartoonDirector.cartoonRunning || !visible) {
			return;
		}
		// The trail advances only when the lead moves, so the followers halt with it.
		if (posX != trail[0][0] || posY != trail[0][1]) {
			// The oldest entry's array is reused, so no step allocates. arraycopy handles the
			// overlapping shift.
			int[] step = trail[trail.length - 1];
			System.arraycopy(trail, 0, trail, 1, trail.length - 1);
			trail[0] = step;
			step[0] = posX;
			step[1] = posY;
			step[2] = direction;
			step[3] = frame;
		}
		if ((GameCanvas.gameMode == 0 || GameCanvas.gameMode == 1) && GameCanvas.busy == 0
				&& !GameCanvas.popupMenu.active && !GameCanvas.airship.active) {
			int col = GameCanvas.findHitNpc(this, 1);
			if (col != -1) {
				Npc monster = GameCanvas.grid[1][col];
				monster.active = false;
				monster.cooldown = monster.respawnTime;
				GameCanvas.selectedIndex = col;
				GameCanvas.pendingStage = monster.id;
				// 1 to 3 enemies.
				GameCanvas.enemyCount = GameResourceLoader.randomInt(1, 3);
				walking = false;
				frame = 0;
				EffectPlayer.play(GameCanvas.popupMenu, 25, posX, posY);
			}
		}
	}

	/**
	 * A party walker: a follower first takes its place on the trail, except in a cartoon, whose
	 * script places and walks each lead sprite itself.
	 */
	void draw(Graphics g) {
		if (trailOffset != 0 && !CartoonDirector.cartoonRunning) {
			// trailOffset -5 reads trail[5].
			int[] step = trail[-trailOffset];
			// The walk frame advances only while the spot changes.
			if (posX != step[0] || posY != step[1]) {
				animTick++;
				frame = walkFrame();
			} else {
				frame = 0;
			}
			posX = step[0];
			posY = step[1];
			direction = animIndex = step[2];
		}
		drawShadow(g);
	}

	/**
	 * Applies the airship's step of this frame.
	 */
	void updatePosition() {
		posX += offsetX;
		posY += offsetY;
		offsetX = 0;
		offsetY = 0;
		animTick++;
		frame = walkFrame();
	}

	/**
	 * The airship, 20 px above its shadow (drawn by GameCanvas).
	 */
	void paint(Graphics g) {
		loadRole(typeId);
		drawFrame(g, GameClock.toScreenX(posX), GameClock.toScreenY(posY) - 20);
	}

	int[] getBounds() {
		// {left, top, width, height}, centred on posX and rising from posY.
		return new int[] { posX - (width >> 1), posY - height, width, height };
	}

	/**
	 * The map object the airship is over, or null.
	 */
	Layer getLayer() {
		if (Layer.layers != null) {
			for (int i = 0; i < Layer.layers.length; i++) {
				Layer layer = Layer.layers[i];
				// Same convention as getBounds, with the edges inclusive.
				if (layer != null && layer.active && posX >= layer.posX - (layer.width >> 1) && posX <= layer.posX + (layer.width >> 1)
						&& posY >= layer.posY - layer.height && posY <= layer.posY) {
					return layer;
				}
			}
		}
		return null;
	}

	/**
	 * The airship cannot land on a map object.
	 */
	boolean isBlocked() {
		return getLayer() != null;
	}
}
