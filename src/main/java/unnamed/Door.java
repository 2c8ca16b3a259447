package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A way out of the map. Walking into the box loads targetScene and puts the lead sprite at
 * targetX, targetY facing direction (GameCanvas.updateGameWorld).
 */
final class Door {
	static Door[] doors;
	// records of the current map, filled by GameClock.reset:
	// {kind, posX, posY, width, height, targetScene, targetX, direction, targetY}
	static short[] doorData;
	/**
	 * One record per door, in the order of the doorData fields.
	 */
	static final int recordSize = 9;
	// door.png and /res/door/0.mf: frames holds {x, y, w, h} rectangles, frameData one list of
	// frame numbers per animation, frameIds the animation of each kind
	static Image image;
	static short[] frames;
	static short[][] frameData;
	static byte[] frameIds;

	boolean active;
	// 0 draws the door image, other kinds are unseen exits
	byte kind;
	int posX;
	int posY;
	int width;
	int height;
	int targetScene;
	int targetX;
	int targetY;
	int direction;
	boolean enabled;
	boolean locked;

	/**
	 * The box is centred on posX and reaches height up from posY. No door fires during a cartoon.
	 */
	void update() {
		// Worked out again each update, so enabled holds only while the lead is inside the box.
		enabled = !CartoonDirector.cartoonRunning
				&& GameCanvas.overlapsLead(posX, posY, width, height, false);
	}

	void draw(Graphics g) {
		if (!active || kind != 0 || image == null) {
			return;
		}
		short[] anim = frameData[frameIds[kind]];
		// Each animation frame shows for 4 ticks. The shift by 2 turns a frame number into the
		// index of its 4-short rectangle: frame 3 starts at frames[12].
		int f = anim[(GameClock.frameTick >> 2) % anim.length] << 2;
		// The frame is centred on posX with its bottom edge at posY.
		GameResourceLoader.drawOffsetImage(g, frames[f], frames[f + 1], frames[f + 2], frames[f + 3],
				GameClock.toScreenX(posX) - (frames[f + 2] >> 1), GameClock.toScreenY(posY) - frames[f + 3], image);
	}
}
