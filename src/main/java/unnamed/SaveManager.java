package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class of every map walker: the party walkers and the airship (ItemStore) and the map NPCs
 * (Npc). Its static side is the walker image cache. Positions are the feet: bottom centre of a
 * width x height box.
 */
class SaveManager {
	// walker sheet per type id, /res/walker/w<id>.png: 4 rows (up, down, left, right) of 3 frames
	static Image[] walkerImages = new Image[64];
	// the walk cycle, as frame columns of a sheet row
	static short[] walkCycle;

	int posX;
	int posY;
	int width = 16;
	int height = 5;
	// 0 up, 1 down, 2 left, 3 right
	int direction = 1;
	// sheet row drawn
	int animIndex = 1;
	int animTick;
	// frame column drawn
	int frame;
	// 1 stands (or walks under control), 2 after a lost fight, 3 walks to target, 4 plays animIndex
	int state = 1;
	// step of a scripted walk
	int offsetX;
	int offsetY;
	int targetX;
	int targetY;
	// script actor id
	int id = -1;
	// sprite and character type: index of walkerImages, speaker id in dialogs
	int typeId;
	boolean active;
	// false while a cartoon script drives the actor; the sprite is drawn either way
	boolean visible = true;
	// holds the frame (talk and emotion actions of a script)
	boolean paused;
	boolean loopAnim;
	// the speaker of the dialog shown
	boolean talking;
	// set by move() when a step was taken, used by the next update
	boolean walking;

	/**
	 * Loads the walker sheet of a type id unless it is there.
	 */
	static void loadRole(int typeId) {
		if (walkCycle == null) {
			// Frame 0, 1, 0, 2: stand, one step, stand, the other step.
			walkCycle = new short[] { 0, 1, 0, 2 };
		}
		// Ids outside 0..63 load nothing.
		if (typeId >= 0 && typeId < walkerImages.length && walkerImages[typeId] == null) {
			walkerImages[typeId] = GameResourceLoader.loadImage(13,
					new StringBuffer().append("w").append(typeId).toString());
		}
	}

	static void release(int typeId) {
		walkerImages[typeId] = null;
	}

	static void releaseAll() {
		for (int i = 0; i < walkerImages.length; i++) {
			walkerImages[i] = null;
		}
		System.gc();
	}

	void setState(byte s) {
		state = s;
		// A restarted state begins from its first frame, since case 4 reads frames off animTick.
		animTick = 0;
	}

	void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/**
	 * One step from pos by step toward target, never past it; 0 or a step away from target keeps
	 * pos.
	 */
	static int stepToward(int pos, int step, int target) {
		// Worked examples: stepToward(10, 4, 12) is 12, stepToward(10, -4, 12) stays 10, and
		// stepToward(10, 0, 12) stays 10.
		if (step > 0 && pos < target) {
			return (pos + step > target) ? target : pos + step;
		}
		if (step < 0 && pos > target) {
			return (pos + step < target) ? target : pos + step;
		}
		return pos;
	}

	/**
	 * Advances the scripted walk (state 3) and the animation.
	 */
	void update() {
		// Paused freezes animTick, the frame and any scripted walk.
		if (paused) {
			return;
		}
		animTick++;
		switch (state) {
		case 3: {
			int x = stepToward(posX, offsetX, targetX);
			int y = stepToward(posY, offsetY, targetY);
			// A zero step on both axes also ends the walk at once, even short of the target.
			if (x == posX && y == posY) {
				// arrived (or nothing left to walk)
				state = 1;
				animTick = 0;
				frame = 0;
			} else {
				posX = x;
				posY = y;
				frame = walkFrame();
			}
			break;
		}
		case 4:
			// plays the row once, or loops it
			if (loopAnim) {
				// Looping changes frames every 4 ticks as 0, 1, 2 over 12 ticks. Played once, it
				// shows 0 and 1, then holds 2 from tick 8.
				frame = (animTick >> 2) % 3;
			} else {
				frame = (animTick >> 2) < 2 ? (animTick >> 2) : 2;
			}
			break;
		default:
			frame = walking ? walkFrame() : 0;
			// Consumed each update, so an actor that took no step this tick shows frame 0 next
			// time.
			walking = false;
			break;
		}
	}

	int walkFrame() {
		loadRole(typeId);
		// The column changes every 2 ticks, and the four-entry cycle repeats every 8. loadRole
		// guarantees walkCycle is set.
		return walkCycle[(animTick >> 1) & 3];
	}

	/**
	 * One step with the tile map and the other actors' footprints (GameClock.tileMarks) in the
	 * way; the facing changes even when the step is blocked.
	 */
	void move(int dx, int dy, int dir) {
		direction = dir;
		animIndex = dir;
		int x = posX + dx;
		int y = posY + dy;
		// The tile check uses the real width and height from the feet. The footprint check always
		// uses a 16x5 box.
		if (GameResourceLoader.isRectWalkable(new int[] { x - (width >> 1), y - height, width, height })
				&& !isMarked(x - 8, y - 5, x + 8, y)) {
			posX = x;
			posY = y;
			walking = true;
		}
	}

	/**
	 * A footprint in tileMarks touching the box, leaving out this actor's own one.
	 */
	boolean isMarked(int left, int top, int right, int bottom) {
		short[] marks = GameClock.tileMarks;
		for (int i = 0; i < marks.length; i += 4) {
			// An all-zero entry is an empty slot and blocks nothing.
			if (marks[i] == 0 && marks[i + 1] == 0 && marks[i + 2] == 0 && marks[i + 3] == 0) {
				continue;
			}
			// Without this skip an actor would block itself. It matches only a mark at the exact
			// current position.
			if (isOwnMark(marks[i], marks[i + 1], marks[i + 2], marks[i + 3])) {
				continue;
			}
			// The bounds are inclusive, so boxes that only share an edge also count as touching.
			if (left <= marks[i + 2] && right >= marks[i] && top <= marks[i + 3] && bottom >= marks[i + 1]) {
				return true;
			}
		}
		return false;
	}

	boolean isOwnMark(int left, int top, int right, int bottom) {
		return left == posX - 8 && top == posY - 5 && right == posX + 8 && bottom == posY;
	}

	/**
	 * The box (x - width/2 .. , y - h .. y) of another actor as wide as this one comes within
	 * reach of this one's box.
	 */
	boolean hitTest(int x, int y, int h, int reach) {
		int left = posX - (width >> 1) - reach;
		int top = posY - height - reach;
		int right = posX + (width >> 1) + reach;
		int bottom = posY + reach;
		// This actor's width is used for the other box too, so both are assumed equally wide.
		return left <= x + (width >> 1) && right >= x - (width >> 1) && top <= y && bottom >= y - h;
	}

	/**
	 * Draws the actor without running it: a shadow and the current frame on the feet.
	 */
	void drawShadow(Graphics g) {
		loadRole(typeId);
		int x = GameClock.toScreenX(posX);
		int y = GameClock.toScreenY(posY);
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		// A 14x5 ellipse centred under the feet.
		g.fillArc(x - 7, y - 3, 14, 5, 0, 360);
		drawFrame(g, x, y);
	}

	/**
	 * Draws the current frame of the sheet with its bottom centre at screen point (x, y).
	 */
	void drawFrame(Graphics g, int x, int y) {
		Image img = walkerImages[typeId];
		if (img != null) {
			// The sheet is 3 columns by 4 rows. animIndex & 3 keeps the row in range.
			int w = img.getWidth() / 3;
			int h = img.getHeight() >> 2;
			GameResourceLoader.drawOffsetImage(g, frame * w, (animIndex & 3) * h, w, h,
					x - (w >> 1), y - h, img);
		}
	}
}
