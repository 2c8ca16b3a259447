package unnamed;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The map of the current scene: tile layers, walkable tiles, camera and map id. Tiles are 16 px;
 * camX/camY is the world pixel at the screen's top-left.
 */
final class GameClock {
	static int camX;
	static int camY;
	// shake offsets, moved by GameCanvas.updateShake
	static int offsetX;
	static int offsetY;
	// row of GameResourceLoader.areaEnemies for monster fights
	static int area;
	static int frameTick;
	// [row][col] tile ids of layer 0; 0 is no tile, tile n is cell n-1 of the tile set, a negative
	// id draws the tile mirrored
	static short[][] tileMap;
	static short[] walkableTiles;
	// four {left, top, right, bottom} footprints a row, all zero when free
	static short[] tileMarks = new short[60];
	// the ground seen by the camera, also the bottom of the battle background
	static Image backgroundImage;
	// layer 0 under everything, 1 under the actors, 2 and 3 above them
	private static short[][][] layers;
	private static Image tileImage;
	private static int tileSet = -1;
	private static int mapId;
	private static int bufX;
	private static int bufY;
	private static boolean bufDirty;
	private static int leadX;
	private static int leadY;

	static void setMapId(int id) {
		mapId = id;
	}

	static int getMapId() {
		return mapId;
	}

	/**
	 * Reads /res/map/<id>.mf: UTF title, byte area, byte tile set, byte layer count, the layers
	 * (readShortArray2D each), then readShortArray walkable ids, door, NPC, layer and chest records.
	 */
	static void reset() {
		try {
			// "".getClass() is String.class, so the leading slash resolves the path from the jar
			// root.
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(
					new StringBuffer().append("/res/map/").append(mapId).append(".mf").toString()));
			GameCanvas.gameTitle = in.readUTF();
			area = in.readByte();
			int set = in.readByte();
			layers = new short[in.readByte()][][];
			for (int i = 0; i < layers.length; i++) {
				layers[i] = GameResourceLoader.readShortArray2D(in);
			}
			tileMap = layers[0];
			walkableTiles = GameResourceLoader.readShortArray(in);
			Door.doorData = GameResourceLoader.readShortArray(in);
			Npc.npcData = GameResourceLoader.readShortArray(in);
			Layer.layerData = GameResourceLoader.readShortArray(in);
			MapPoint.pointData = GameResourceLoader.readShortArray(in);
			in.close();
			// The tile image is reloaded only when the tile set changes. Maps that share a set
			// keep it.
			if (tileImage == null || tileSet != set) {
				// Dropping the old image before the load lets its memory be reclaimed for the new
				// one.
				tileImage = null;
				tileImage = GameResourceLoader.loadImage(5, new StringBuffer().append("t").append(set).toString());
				tileSet = set;
			}
			if (backgroundImage == null) {
				// One screen-sized buffer, made once and reused for every map.
				backgroundImage = Image.createImage(240, 320);
			}
			// Forces layer 0 to be redrawn on the next frame, even if the camera has not moved.
			bufDirty = true;
		} catch (IOException e) {
			// The error is only printed. Fields read before it keep their new values.
			System.out.println(new StringBuffer().append("read map ex = ").append(e).toString());
		}
	}

	/**
	 * Keeps the camera inside the map after camX/camY were set from outside. A map smaller than
	 * the screen is centred.
	 */
	static void refresh() {
		// A 20-column map gives 320-240 = 80, so camX stays in 0..80. A 10-column map gives -80,
		// so camX is -40 and the map is centred.
		int w = (tileMap[0].length << 4) - 240;
		int h = (tileMap.length << 4) - 320;
		if (w < 0) {
			camX = w / 2;
		} else if (camX < 0) {
			camX = 0;
		} else if (camX > w) {
			camX = w;
		}
		if (h < 0) {
			camY = h / 2;
		} else if (camY < 0) {
			camY = 0;
		} else if (camY > h) {
			camY = h;
		}
		// the camera follows the lead only once it moves from here
		if (GameCanvas.airship.active) {
			leadX = GameCanvas.airship.posX;
			leadY = GameCanvas.airship.posY;
		} else if (GameCanvas.partySprites[0] != null) {
			leadX = GameCanvas.partySprites[0].posX;
			leadY = GameCanvas.partySprites[0].posY;
		}
	}

	static void setPosition(int x, int y) {
		// Puts x, y at the screen centre (120, 160).
		camX = x - 120;
		camY = y - 160;
		refresh();
	}

	static void moveCamera(int dx, int dy) {
		camX += dx;
		camY += dy;
		refresh();
	}

	static int toScreenX(int x) {
		// battle positions are already screen positions
		if (GameCanvas.menuState == 5) {
			return x + offsetX;
		}
		return x - camX + offsetX;
	}

	static int toScreenY(int y) {
		if (GameCanvas.menuState == 5) {
			return y + offsetY;
		}
		return y - camY + offsetY;
	}

	static void markRect(int left, int top, int right, int bottom) {
		for (int i = 0; i < tileMarks.length; i += 4) {
			if (tileMarks[i] == 0 && tileMarks[i + 1] == 0 && tileMarks[i + 2] == 0 && tileMarks[i + 3] == 0) {
				tileMarks[i] = (short) left;
				tileMarks[i + 1] = (short) top;
				tileMarks[i + 2] = (short) right;
				tileMarks[i + 3] = (short) bottom;
				return;
			}
		}
	}

	/**
	 * Frame n of a strip of w-wide frames.
	 */
	static void drawSegment(Graphics g, int x, int y, int w, int h, int frame, Image img) {
		GameResourceLoader.drawOffsetImage(g, w * frame, 0, w, h, x, y, img);
	}

	static void drawBackgroundLayer(Graphics g) {
		// The shake offsets are updated before the camera follows.
		GameCanvas.updateShake();
		// Outside a cartoon the camera follows the lead sprite (or the airship) when it moves.
		if (!CartoonDirector.cartoonRunning) {
			if (GameCanvas.airship.active) {
				if (GameCanvas.airship.posX != leadX || GameCanvas.airship.posY != leadY) {
					setPosition(GameCanvas.airship.posX, GameCanvas.airship.posY);
				}
			} else if (GameCanvas.partySprites[0].posX != leadX || GameCanvas.partySprites[0].posY != leadY) {
				setPosition(GameCanvas.partySprites[0].posX, GameCanvas.partySprites[0].posY);
			}
		}
		// Layer 0 is redrawn into the buffer only after a map load or a camera move; otherwise the
		// buffer is just copied.
		if (bufDirty || bufX != camX || bufY != camY) {
			Graphics bg = backgroundImage.getGraphics();
			bg.setColor(0);
			bg.fillRect(0, 0, 240, 320);
			drawTiles(bg, layers[0], camX, camY);
			bufX = camX;
			bufY = camY;
			bufDirty = false;
		}
		g.setClip(0, 0, 240, 320);
		// The shake offsets the copy, not the buffer, so shaking never forces a redraw. 20 is
		// TOP|LEFT.
		g.drawImage(backgroundImage, offsetX, offsetY, 20);
	}

	static void drawForegroundLayer(Graphics g) {
		if (layers.length > 1) {
			// Upper layers are drawn straight to the screen every frame. Subtracting the offsets
			// shakes them with the ground.
			drawTiles(g, layers[1], camX - offsetX, camY - offsetY);
		}
	}

	static void drawHighlight(Graphics g) {
		if (layers.length > 2) {
			drawTiles(g, layers[2], camX - offsetX, camY - offsetY);
		}
	}

	static void drawOverlayLayer(Graphics g) {
		if (layers.length > 3) {
			drawTiles(g, layers[3], camX - offsetX, camY - offsetY);
		}
	}

	private static void drawTiles(Graphics g, short[][] layer, int x, int y) {
		// A 128 px wide tile set has 8 columns. Tile 10 is cell 9, drawn from (16, 16).
		int cols = tileImage.getWidth() >> 4;
		int col0 = x >> 4;
		int row0 = y >> 4;
		g.setClip(0, 0, 240, 320);
		// 21 rows by 16 columns covers the 320x240 screen, plus the partial tiles at the edges.
		for (int row = (row0 < 0 ? 0 : row0); row <= row0 + 20 && row < layer.length; row++) {
			for (int col = (col0 < 0 ? 0 : col0); col <= col0 + 15 && col < layer[row].length; col++) {
				int tile = layer[row][col];
				if (tile != 0) {
					int n = Math.abs(tile) - 1;
					g.drawRegion(tileImage, (n % cols) << 4, (n / cols) << 4, 16, 16,
							tile < 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
							(col << 4) - x, (row << 4) - y, 20);
				}
			}
		}
	}

	static void releaseLayers() {
		layers = null;
		backgroundImage = null;
	}

	static void releaseTiles() {
		tileMap = null;
		walkableTiles = null;
		tileImage = null;
		tileSet = -1;
	}
}
