package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Treasure chests of the current map. Each opens once: its id goes into openedIds (kept in
 * pointIds for the save), and a reopened map shows it open.
 */
final class MapPoint {
	static MapPoint[] points;
	// ids of the opened chests, and the same ids as an array for saveGame
	static Vector openedIds = new Vector();
	static short[] pointIds;
	// records of the current map, filled by GameClock.reset: {id, posX, posY, itemId, count}
	static short[] pointData;
	static final int recordSize = 5;
	// the "got" popup is shown
	static boolean enabled;
	// box.png: closed and open, 16x16 each
	private static Image image;
	private static int current = -1;
	private static int popupTimer;
	private static String popupText;

	int id;
	int posX;
	int posY;
	// 0 closed, 1 open
	int kind;
	int itemId;
	int count;

	static void load() {
		// A trailing partial record is dropped by the integer division.
		points = new MapPoint[pointData.length / recordSize];
		for (int i = 0; i < points.length; i++) {
			MapPoint p = new MapPoint();
			int k = i * recordSize;
			p.id = pointData[k];
			p.posX = pointData[k + 1];
			p.posY = pointData[k + 2];
			p.itemId = pointData[k + 3];
			p.count = pointData[k + 4];
			// Vector.contains compares by equals, so a new Integer with the same id matches and an
			// opened chest shows open on a reopened map.
			p.kind = openedIds.contains(new Integer(p.id)) ? 1 : 0;
			points[i] = p;
		}
		pointData = null;
		// Cleared so that an index into the last map's array is never used on this one.
		current = -1;
		if (image == null) {
			image = GameResourceLoader.loadImage(11, "box");
		}
	}

	/**
	 * Finds the closed chest within 8 px of the lead sprite, and times the popup.
	 */
	static void update() {
		current = -1;
		if (!GameCanvas.airship.active && !CartoonDirector.cartoonRunning) {
			for (int i = 0; i < points.length; i++) {
				// Only closed chests count. The first one in array order wins.
				if (points[i].kind == 0 && GameCanvas.overlapsLead(points[i].posX, points[i].posY + 8, 32, 32, false)) {
					current = i;
					break;
				}
			}
		}
		// The timer runs only while the popup shows. After open sets it to 30, the popup hides on
		// the 31st update.
		if (enabled && --popupTimer < 0) {
			enabled = false;
		}
	}

	static boolean hasChestInReach() {
		return current != -1;
	}

	/**
	 * Key 5 on the map: opens the chest in reach, gives its item and shows the popup.
	 */
	static void open() {
		if (current == -1) {
			return;
		}
		MapPoint p = points[current];
		// Cleared before the item is given, so a second key press before the next update opens
		// nothing.
		current = -1;
		p.kind = 1;
		openedIds.addElement(new Integer(p.id));
		// Rebuilt from the whole vector each time, so the save always sees every opened id in
		// opening order.
		pointIds = new short[openedIds.size()];
		for (int i = 0; i < pointIds.length; i++) {
			pointIds[i] = (short) ((Integer) openedIds.elementAt(i)).intValue();
		}
		int[] item = GameResourceLoader.itemData[p.itemId];
		// One storeItem call per unit. A count of 0 gives nothing, but the chest still opens.
		for (int i = 0; i < p.count; i++) {
			ItemStore.storeItem(p.itemId, item[1], item[2], item[item.length - 1], -1);
		}
		popupText = new StringBuffer().append("获得 ").append(GameResourceLoader.itemTexts[p.itemId]).append(p.count).append("个").toString();
		popupTimer = 30;
		enabled = true;
	}

	static void drawPopup(Graphics g) {
		if (enabled) {
			GameCanvas.drawFrame(g, 40, 145, 160, 28, 1);
			GameCanvas.drawOutlinedText(g, popupText, 120, 151, 0, 0xffffff, 17);
		}
	}

	static void clear() {
		points = null;
		pointData = null;
		// load fetches the image again after this.
		image = null;
		enabled = false;
	}

	void draw(Graphics g) {
		// kind << 4 picks the 16 px column: x 0 is closed and x 16 is open. The chest sits centred
		// on posX with its bottom on posY.
		GameResourceLoader.drawOffsetImage(g, kind << 4, 0, 16, 16,
				GameClock.toScreenX(posX) - 8, GameClock.toScreenY(posY) - 16, image);
	}
}
