package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Effect animations on the map, in cartoons and in battle, and the floating numbers of battle.
 * The static side is the effect image bank: /res/effect/<id>.png, a strip of square frames side
 * by side (frame size = image height), played one frame every 2 ticks. Positions are world
 * coordinates, drawn through GameClock.toScreenX/Y with the frame centred on them.
 */
final class EffectPlayer {

	/**
	 * Ids 0..35; any other id throws ArrayIndexOutOfBoundsException.
	 */
	static Image[] images = new Image[36];
	/** Effect id of the last spawn; cleared when that effect ends. */
	static int currentEffectId = -1;
	/** True while the special-attack cut-in (Tutorial) runs. */
	static boolean cutInRunning;

	boolean active;
	int posX;
	int posY;
	private int imageId;
	private int frame;
	private int lastFrame;
	private int dx;
	private int dy;
	private int effectId;
	private int timer;
	private int value;
	private int style;

	EffectPlayer() {
		active = false;
	}

	static void loadImages(int id) {
		if (images[id] == null)
			images[id] = GameResourceLoader.loadImage(12, "" + id);
	}

	static void release(int id) {
		images[id] = null;
	}

	static void releaseAll() {
		for (int i = 0; i < images.length; i++)
			images[i] = null;
	}

	/**
	 * Starts an effect in a free slot of GameCanvas.effects (frames startFrame..endFrame, -1 = the
	 * last frame; dx, dy = drift per tick). When every slot is busy the effect is dropped.
	 */
	static void spawn(int x, int y, int imageId, int startFrame, int endFrame, int dx, int dy, int effectId) {
		EffectPlayer e = GameCanvas.findFreeEffect(GameCanvas.effects);
		if (e == null)
			return;
		e.start(x, y, imageId, startFrame, endFrame, dx, dy, effectId);
		// Only the latest spawn is tracked. If two effects share an id, the first to end clears it
		// while the other still runs.
		currentEffectId = effectId;
	}

	/** Plays the whole strip of image id in the given object. */
	static void play(EffectPlayer target, int id, int x, int y) {
		// The id is both the image and the effect id. currentEffectId is left as it is.
		target.start(x, y, id, 0, -1, 0, 0, id);
	}

	private void start(int x, int y, int imageId, int startFrame, int endFrame, int dx, int dy, int effectId) {
		this.active = true;
		this.posX = x;
		this.posY = y;
		this.imageId = imageId;
		this.frame = startFrame;
		this.lastFrame = endFrame;
		this.dx = dx;
		this.dy = dy;
		this.effectId = effectId;
		this.timer = 0;
	}

	void update() {
		timer++;
		// Drift is applied before the end check, so the last tick still moves.
		posX += dx;
		posY += dy;
		// A 96x32 strip has 3 frames, so last is 2. Starting at frame 0, frame 3 is reached at
		// timer 6 and the effect ends.
		if (timer % 2 == 0)
			frame++;
		int last = lastFrame;
		if (last < 0) {
			// a missing image counts as one frame, so the effect still ends
			last = 0;
			if (images[imageId] != null)
				last = images[imageId].getWidth() / images[imageId].getHeight() - 1;
		}
		if (frame > last) {
			active = false;
			if (effectId == currentEffectId)
				currentEffectId = -1;
		}
	}

	/** The step of a battle effect (GameCanvas.effects). */
	void tick() {
		update();
	}

	void draw(Graphics g) {
		Image img = images[imageId];
		if (img == null)
			return;
		// Frames are square: a frame is as wide as the image is high.
		int size = img.getHeight();
		GameResourceLoader.drawOffsetImage(g, frame * size, 0, size, size, GameClock.toScreenX(posX) - (size >> 1), GameClock.toScreenY(posY) - (size >> 1), img);
	}

	/**
	 * Starts a floating number. style is the row of colorNum: 0 damage to an enemy, 1 damage to a
	 * fighter, 2 HP restored, 3 MP restored.
	 */
	void fire(int x, int y, int value, int style) {
		this.active = true;
		this.posX = x;
		this.posY = y;
		this.value = value;
		this.style = style;
		this.timer = 0;
	}

	/** Rises 1 px a frame for 20 frames; drawing also advances it. */
	void drawShot(Graphics g) {
		if (!active)
			return;
		// Drawn at rises 1..20 and ended on the 21st call. It advances only while it is drawn.
		if (++timer > 20) {
			active = false;
			return;
		}
		Image img = GameResourceLoader.colorNumImage;
		// colorNum holds 10 digits across and 4 style rows down, hence the /10 and /4.
		GameResourceLoader.drawDigitsCentered(g, value, GameClock.toScreenX(posX), GameClock.toScreenY(posY) - timer, img.getWidth() / 10, img.getHeight() / 4, style, img);
	}
}
