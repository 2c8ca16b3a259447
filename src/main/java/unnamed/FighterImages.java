package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Battle sprites, /res/fighter/f<id>.png, shared by fighters (ids 0..2) and enemies
 * (enemyTable[id][0]). Each image is a strip of 8 equal frames side by side.
 */
final class FighterImages {

	/**
	 * Fighters and enemies index the same array, so equal ids share one image.
	 */
	static Image[] images = new Image[64];

	/** Ids already loaded are kept. */
	static void load(int id) {
		if (images[id] == null)
			images[id] = GameResourceLoader.loadImage(0, "f" + id);
	}

	static void releaseAll() {
		for (int i = 0; i < images.length; i++)
			images[i] = null;
	}
}
