package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Opening cover between the sound question and the title. State 8 shows the closed cover while
 * the screen fades in from black; half-way through the fade the title takes over, and the cover
 * opens over it (drawOver) in two halves. The title picture fades in only once it is open.
 */
public final class Overlay
{
	private static final int FRAMES = 20;
	private static Image image;
	private static int frame;

	static void load() {
		image = GameResourceLoader.loadImage(2, "cover");
	}

	/** enterState(8) */
	static void open() {
		// drawOver counts this down to 0, one step per paint.
		frame = FRAMES;
	}

	/** Runs once, in the middle of the fade into state 8: the title comes under the cover. */
	static void update() {
		GameCanvas.changeState(3);
	}

	static int getFrame() {
		return frame;
	}

	static void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		drawCover(g, 0);
	}

	/** Over the title: each paint opens the cover a step, until frame is 0. */
	static void drawOver(Graphics g) {
		// At 0 nothing is drawn, and the title shows alone.
		if (frame <= 0) return;
		frame--;
		// The gap grows by 6 px per paint: frame 19 gives 6, and frame 0 gives 120, half the 240
		// px screen.
		drawCover(g, (FRAMES - frame) * 120 / FRAMES);
	}

	// left half moved left and right half moved right by gap pixels
	private static void drawCover(Graphics g, int gap) {
		int w = image.getWidth();
		int h = image.getHeight();
		int x = (240 - w) >> 1;
		int y = (320 - h) >> 1;
		g.setClip(x - gap, y, w >> 1, h);
		g.drawImage(image, x - gap, y, 20);
		// The width w - (w >> 1) gives the right half the extra column when w is odd.
		g.setClip(x + (w >> 1) + gap, y, w - (w >> 1), h);
		g.drawImage(image, x + gap, y, 20);
		g.setClip(0, 0, 240, 320);
	}
}
