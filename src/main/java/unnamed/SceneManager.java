package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Story flags and tasks. Each flag is one story task: 0 not opened, 1 in progress, 2 done. A
 * flagged cartoonSteps row plays only while its flag is 1. The end of a cut-scene moves the story
 * as /res/data/task.mf says: the task that row finishes and the task it opens. The task on show is
 * currentTask: its title is textTable[0] and its hint textTable[1] at that index. All of it but
 * respawnBlocked is saved by GameResourceLoader.saveGame.
 */
public final class SceneManager
{
	/** 剧情任务状态 0 未开启 1 进行中 2 已完成 (saved without a count, so the length is fixed) */
	static byte[] sceneFlags = new byte[20];
	/** 当前任务 */
	static int currentTask;
	/** 任务要求 {敌人id, 剩余数量} */
	static int[][] taskRecords = new int[0][2];
	private static boolean taskActive;
	private static boolean taskFinished;
	/** 剧情进度 (NPC dialog column) */
	private static byte taskStage;
	private static boolean respawnBlocked;
	/** task.mf: 剧情行 {cartoonSteps row, 完成的任务, 开启的任务} */
	private static short[][] sceneTasks;
	/** task.mf: 每个任务的要求 {敌人id, 数量, ...} */
	private static short[][] taskNeeds;

	/** 新游戏 清空任务 */
	static void clear() {
		for (int i = 0; i < sceneFlags.length; i++) {
			sceneFlags[i] = 0;
		}
		taskRecords = new int[0][2];
		taskActive = false;
		taskFinished = false;
		taskStage = 0;
		respawnBlocked = false;
		currentTask = 0;
		// Task 0 is opened at the start of every new game.
		sceneFlags[0] = 1;
		// task.mf is read only once, holding the row table and then the needs table in that order,
		// and is kept across new games.
		if (sceneTasks == null) {
			try {
				DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/res/data/task.mf"));
				sceneTasks = GameResourceLoader.readShortArray2D(in);
				taskNeeds = GameResourceLoader.readShortArray2D(in);
				in.close();
			} catch (Exception e) {
				System.out.println("read task.mf er: " + e);
			}
		}
	}

	static int getFlag(int i) {
		return sceneFlags[i];
	}

	/** -1: the task has no requirement; otherwise the number of requirement records. */
	static int getRequirementCount(int task) {
		// -1 also for any task other than the current one, or when no requirement is active.
		if (task != currentTask || !taskActive) return -1;
		return taskRecords.length;
	}

	/** Every requirement of the current task is reached. */
	static boolean allRequirementsMet() {
		// With no records this is true.
		for (int i = 0; i < taskRecords.length; i++) {
			if (taskRecords[i][1] > 0) return false;
		}
		return true;
	}

	static boolean isTaskActive() {
		return taskActive;
	}

	static void setTaskActive(boolean active) {
		taskActive = active;
	}

	/** The requirement was reached and is not yet announced. */
	static boolean isTaskFinished() {
		return taskFinished;
	}

	static void setTaskFinished(boolean finished) {
		taskFinished = finished;
	}

	static int getTaskStage() {
		return taskStage;
	}

	static void setTaskStage(byte stage) {
		taskStage = stage;
	}

	/** 1 while a task is in progress. */
	static int getStatus() {
		// Only the current task is checked.
		if (currentTask >= 0 && sceneFlags[currentTask] == 1) return 1;
		return 0;
	}

	/** 任务页 要求进度 */
	static void drawHint(Graphics g, int x, int y) {
		if (!taskActive) return;
		g.setColor(0xF8F400);
		// One line per requirement record, 20 px apart.
		for (int i = 0; i < taskRecords.length; i++) {
			if (taskRecords[i][1] > 0) {
				g.drawString("\u5269\u4f59\u76ee\u6807\uff1a" + taskRecords[i][1], x, y + i * 20, 20);
			} else {
				g.drawString("\u4efb\u52a1\u8981\u6c42\u5df2\u7ecf\u8fbe\u5230", x, y + i * 20, 20);
			}
		}
	}

	/** 0键 任务提示 */
	static void showTaskHint() {
		if (getStatus() == 1) {
			GameCanvas.showText(3, currentTask);
			GameCanvas.setGameMode((byte) 6);
		} else {
			GameCanvas.dialogTitle = "\u5f53\u524d\u65e0\u4efb\u52a1";
			GameCanvas.setGameMode((byte) 19);
		}
	}

	/** After the scene's NPCs are built. No NPC of this data depends on a task flag. */
	static void updateNpcs() {
	}

	/**
	 * 剧情结束后: the row that just ended (CartoonDirector.currentStage) finishes its task and opens
	 * the next, whose requirement records are loaded; the story stage moves on.
	 */
	static void reloadScene() {
		for (int i = 0; i < sceneTasks.length; i++) {
			// The first row for the ended stage wins. With no match, nothing changes, not even
			// taskStage.
			if (sceneTasks[i][0] != CartoonDirector.currentStage) continue;
			// Finished before the next is opened, so a row naming the same task for both leaves it
			// in progress.
			sceneFlags[sceneTasks[i][1]] = 2;
			currentTask = sceneTasks[i][2];
			sceneFlags[currentTask] = 1;
			short[] need = taskNeeds[currentTask];
			// Needs come in {enemy id, count} pairs, and an odd trailing value is dropped. For
			// example, {7, 3, 9, 1} gives two records.
			taskRecords = new int[need.length / 2][2];
			for (int j = 0; j < taskRecords.length; j++) {
				taskRecords[j][0] = need[j * 2];
				taskRecords[j][1] = need[j * 2 + 1];
			}
			// A task without pairs has no requirement and stays inactive.
			taskActive = taskRecords.length > 0;
			taskFinished = false;
			// A byte, advanced once per matched row.
			taskStage++;
			return;
		}
	}

	/** 战斗中敌人倒下: the current task's record for that enemy counts down. */
	static void enemyDefeated(int id) {
		if (!taskActive) return;
		for (int i = 0; i < taskRecords.length; i++) {
			// Only the first record for that id with a count left goes down, so a second record
			// with the same id counts after the first reaches 0.
			if (taskRecords[i][0] == id && taskRecords[i][1] > 0) {
				taskRecords[i][1]--;
				// Recomputed on every kill.
				taskFinished = allRequirementsMet();
				return;
			}
		}
	}

	/** No monster comes back on the map once this is set. */
	static boolean isBlocked() {
		return respawnBlocked;
	}

	static void setRespawnBlocked(boolean blocked) {
		respawnBlocked = blocked;
	}

	/** 地图18 恢复光明后的音乐 */
	static void startMusic() {
		// Track 4 is the map music.
		Sound.play(4);
	}
}
