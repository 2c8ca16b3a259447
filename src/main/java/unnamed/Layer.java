package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map object with a height (block, gate, bridge). Drawn in the sorted actor list; its image
 * /res/trap/<type>.png holds one width-wide frame per state.
 */
final class Layer {
	static Layer[] layers;
	// records of the current map, filled by GameClock.reset: {type, posX, posY, width, height, state}
	static short[] layerData;
	static final int recordSize = 6;
	private static Image[] images = new Image[20];

	boolean active;
	// 11 and 13 lift the airship shadow a fixed amount, 14 is a gate opened by the story
	int type;
	// feet at posX, posY like the actors; the box is width across and height up
	int posX;
	int posY;
	int width;
	int height;
	// 1 once opened or removed
	int state;
	private byte mode;
	private int tick;

	static void load() {
		// The integer division drops a trailing partial record, so only whole six-short records
		// become layers.
		layers = new Layer[layerData.length / recordSize];
		for (int i = 0; i < layers.length; i++) {
			Layer layer = new Layer();
			int k = i * recordSize;
			layer.active = true;
			layer.type = layerData[k];
			layer.posX = layerData[k + 1];
			layer.posY = layerData[k + 2];
			layer.width = layerData[k + 3];
			layer.height = layerData[k + 4];
			layer.state = layerData[k + 5];
			// Images are cached per type and kept across maps, so a type must stay below 20, the
			// size of the cache.
			if (images[layer.type] == null) {
				images[layer.type] = GameResourceLoader.loadImage(10, String.valueOf(layer.type));
			}
			layers[i] = layer;
		}
		// Released once read, so layerData has to be filled again before load can run a second
		// time.
		layerData = null;
	}

	static void updateAll() {
		for (int i = 0; i < layers.length; i++) {
			if (layers[i] != null && layers[i].active) {
				layers[i].update();
			}
		}
	}

	/**
	 * Mode 1 plays the opening for 8 ticks and then sets state 1.
	 */
	void changeMode(byte newMode) {
		mode = newMode;
		tick = 0;
	}

	void update() {
		// The tick counts only in mode 1. After 8 updates state becomes 1 and mode 0, so the layer
		// stays opened.
		if (mode == 1 && ++tick >= 8) {
			state = 1;
			mode = 0;
		}
	}

	void draw(Graphics g) {
		Image img = images[type];
		// while opening, the two frames alternate every other tick
		int frame = (mode == 1) ? ((tick >> 1) & 1) : state;
		// Frame n is cut from x = n * width. For example, tick 5 gives (5 >> 1) & 1 = 0. The frame
		// is centred on posX with its bottom on posY.
		GameResourceLoader.drawOffsetImage(g, frame * width, 0, width, img.getHeight(),
				GameClock.toScreenX(posX) - (width >> 1), GameClock.toScreenY(posY) - img.getHeight(), img);
	}
}
