package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Head of the speaker over the dialog box. /res/head/<speaker>.png holds one square frame per
 * expression side by side; a speaker without such an image shows no head.
 */
public final class Portrait
{
	private static Image[] heads = new Image[34];
	/**
	 * Remembers loads already tried, so a speaker with no head image is not looked up again on
	 * every line.
	 */
	private static boolean[] tried = new boolean[34];
	private static int speaker;
	private static int expression;

	/** Drops the heads of the last scene; they load again when spoken. */
	static void init() {
		for (int i = 0; i < heads.length; i++) {
			heads[i] = null;
			tried[i] = false;
		}
		// Run after the heads are dropped so their memory can be reclaimed before new ones load.
		System.gc();
	}

	static void setSpeaker(int id) {
		speaker = id;
		// The speaker is stored even when out of range, and draw then shows no head.
		if (id < 0 || id >= heads.length || tried[id]) return;
		tried[id] = true;
		heads[id] = GameResourceLoader.loadImage(6, String.valueOf(id));
	}

	static void setExpression(int index) {
		expression = index;
	}

	/** Bottom-right corner of the head at (x, y). */
	static void draw(Graphics g, int x, int y) {
		if (speaker < 0 || speaker >= heads.length || heads[speaker] == null) return;
		Image img = heads[speaker];
		int size = img.getHeight();
		int frame = expression;
		// An expression outside the strip falls back to frame 0. For example, in a 48 px strip of
		// 16 px frames, index 3 needs 64 px, so frame 0 is drawn.
		if (frame < 0 || (frame + 1) * size > img.getWidth()) frame = 0;
		g.setClip(x - size, y - size, size, size);
		g.drawImage(img, x - size - frame * size, y - size, 20);
		g.setClip(0, 0, 240, 320);
	}
}
