package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * On-map task panel. A cartoon opens it (op 13) to name the task now in progress; it stays on
 * the map until the game menu opens or a fight starts.
 */
public final class Settings
{
	static boolean active;

	/** 剧情指令13 显示任务面板 */
	static void show() {
		active = true;
	}

	static void draw(Graphics g) {
		if (!active) return;
		// active stays set. The panel simply shows nothing while no task is in progress.
		if (SceneManager.getStatus() != 1) return;
		g.setClip(0, 0, 240, 320);
		GameCanvas.drawFrame(g, 40, 4, 160, 26, 1);
		// The task title, centred at x 120.
		GameCanvas.drawOutlinedText(g, GameCanvas.textTable[0][SceneManager.currentTask], 120, 10, 0, 0xfff000, 17);
	}
}
