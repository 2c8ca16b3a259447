package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The cut-in of a special attack: a black band across the screen with the portrait of the
 * fighter sliding in. GameCanvas advances and paints it while EffectPlayer.cutInRunning; it
 * shakes the screen at ticks 61..120 and hits every enemy at tick 130.
 */
final class Tutorial {

	static int timer;

	static void update() {
		timer++;
	}

	static boolean isVisible() {
		return timer < 150;
	}

	static void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		// the band opens over 20 ticks and closes over the last 30
		int h = 60;
		// Height grows 3 px a tick while opening (tick 10 gives 30), is 60 when open, then shrinks
		// 2 px a tick to 0 at tick 150, when nothing is drawn.
		if (timer < 20)
			h = timer * 3;
		else if (timer > 120)
			h = (150 - timer) * 2;
		if (h <= 0)
			return;
		g.setColor(0);
		g.fillRect(0, 160 - (h >> 1), 240, h);
		g.setColor(0xFF0000);
		g.drawLine(0, 160 - (h >> 1), 240, 160 - (h >> 1));
		g.drawLine(0, 160 + (h >> 1), 240, 160 + (h >> 1));
		Image img = GameResourceLoader.fightMenuImages[3];
		int w = img.getWidth() / 4;
		// Slides in 6 px a tick from the right edge and stops centred; Fighter.current picks one
		// of the image's four frames.
		int x = 240 - timer * 6;
		if (x < 120 - (w >> 1))
			x = 120 - (w >> 1);
		GameResourceLoader.drawOffsetImage(g, Fighter.current * w, 0, w, img.getHeight(), x, 160 - (img.getHeight() >> 1), img);
	}
}
