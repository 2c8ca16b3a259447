package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mark over the actor who speaks. Mode 0 is the plain speech mark, modes 1..7 the emotion icons
 * a cartoon sets; /res/other/emotion.png holds the eight square frames side by side.
 */
public final class MenuCursor
{
	private Image image;
	private byte mode;
	/** bobbing step, 0 when a new speaker is marked */
	int offset;

	MenuCursor() {
		image = GameResourceLoader.loadImage(2, "emotion");
	}

	void setMode(byte newMode) {
		mode = newMode;
		offset = 0;
	}

	/** Draws the mark with its bottom centre at (x, y), over an actor that is talking. */
	void draw(Graphics g, int x, int y) {
		if (image == null) return;
		int size = image.getHeight();
		// rises up to 4 pixels and sinks back over 8 frames
		int dy = offset < 4 ? offset : 8 - offset;
		if (++offset >= 8) offset = 0;
		g.setClip(x - (size >> 1), y - size - dy, size, size);
		// The strip is shifted left by mode * size so the clip shows frame mode. The clip is then
		// reset to the whole 240x320 screen.
		g.drawImage(image, x - (size >> 1) - mode * size, y - size - dy, 20);
		g.setClip(0, 0, 240, 320);
	}
}
