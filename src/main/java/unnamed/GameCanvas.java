/*
 * Runs the whole game on one canvas. The constructor starts a thread whose run() loop does the
 * same steps each frame, at most one frame per 50 ms. It reads the buffered key and routes it by
 * menuState, calls update() to advance timers and objects, then repaints so paint() draws the
 * matching screen. Shared static fields carry the state: menuState picks the top-level screen,
 * gameMode the sub-screen on the map (state 4), phase the step of a battle (state 5) and busy a
 * running screen transition. changeState and enterState switch screens and load what each needs,
 * while setGameMode and handleEvent switch the inner modes.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import legend.MyMIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Raw code of the last pressed key, kept beside the mapped action. Handlers compare it with -6
	 * so that a confirm (action 5) counts only from that key, because keyPressed also maps -5 and
	 * 53 to action 5.
	 */
	static int lastKeyCode;
	/**
	 * Created with this canvas as its Runnable and started in the constructor, before initArrays
	 * and the later loading steps run.
	 */
	private Thread gameThread = new Thread(this);
	/**
	 * Keys instance that run() feeds with keys while Keys.showing is set. The gold shop, the
	 * battle command ring and the locked door call its request method to open an offer.
	 */
	static Keys audio = new Keys(MyMIDlet.instance);
	/**
	 * System face, plain style, small size (the MIDP constants 0, 0 and 8). Its height sets the
	 * line spacing of every wrapped text, the help pages, the dialog rows and the credits scroll.
	 */
	static final Font smallFont = Font.getFont(0, 0, 8);
	/**
	 * Top-level screen, as run, update and paint use it: 0 shows logoImages, 1 waits for key 5
	 * (sound on) or 6 (sound off), 3 is the title menu, 4 the map with its gameMode sub-screens, 5
	 * a battle, 6 the pause message, 7 the loading tip screen, 8 the Overlay screen and 9 the
	 * intro pages. Setting it to -1 ends the run loop.
	 */
	static byte menuState;
	/**
	 * Sub-screen of the title menu (state 3): 0 the main list, 2 the save slots, 3 the volume bar,
	 * 4 the help pages and 5 the about lines.
	 */
	static byte subMenuState;
	/**
	 * menuState saved by hideNotify. Any key on the pause screen restores it and plays its music.
	 */
	private static byte pausedState;
	/**
	 * Set to 1 by loadSave when GameResourceLoader.loadGame fails. While it is non-zero the slot
	 * screen shows a failure line, and the next non-zero key only clears it.
	 */
	private static byte loadFailed;
	/**
	 * Sub-screen of state 4. update, paint and run each switch on it, so a new mode needs a case
	 * in each of the three where it should act, draw or take keys.
	 */
	static byte gameMode;
	/**
	 * Step of the current battle, written by handleEvent and in a few places directly. paint picks
	 * the battle screen by it, and handleKey(int) picks the meaning of each key by it.
	 */
	static byte phase;
	/**
	 * Split at '@' into helpLines with helpWrapWidth when the help entry is opened.
	 */
	static String helpText = "\u64cd\u4f5c\u8bf4\u660e\uff1a@\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u6e38\u620f\u83dc\u5355\uff1b\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u5546\u57ce\u83dc\u5355\uff1b\u65b9\u5411\u952e\u548c\u6570\u5b572468\u952e\uff1a\u63a7\u5236\u65b9\u5411\u79fb\u52a8\uff1b\u6570\u5b575\u952e/\u4e2d\u5fc3\u952e\uff1a\u786e\u5b9a\uff0c\u4e0e\u4eba\u7269\u5bf9\u8bdd\uff0c\u5f00\u5b9d\u7bb1\u3002#\u952e\uff1a\u5207\u6362\u961f\u4f0d\u9886\u961f\uff1b*\u952e\uff1a\u4f7f\u7528\u98de\u8247\uff1b\u6570\u5b570\u952e\uff1a\u4efb\u52a1\u63d0\u793a";
	private static byte helpLinesPerPage = 9;
	/**
	 * Index of the last help page, computed when help opens: 18 lines give 1 and 19 lines give 2.
	 */
	private static int helpPageLimit;
	private static int helpPage;
	/**
	 * Wrap width of the help text, also used to centre it: the lines start at x (240 - 200) / 2 +
	 * 3 = 23.
	 */
	private static short helpWrapWidth = 200;
	static String[] helpLines;
	/**
	 * Lines drawn one per row on the about sub-screen, each smallFont height plus one pixel apart.
	 */
	private static String[] aboutInfo = { "\u300a\u5931\u843d\u7684\u9ec4\u91d1\u57ce\u300b", "\u7248\u672c\uff1a1.0.0",
			"Sample Studio", "\u5ba2\u670d\u7535\u8bdd\uff1a0000-00000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a",
			"service@mail.example" };
	/**
	 * Combat help, shown through showText(5), which puts a "0A" header in front of it.
	 */
	private static String combatHelp = "(\u6218\u6597\u63d0\u793a\uff1a)\u5c4f\u5e55\u4e0a\u65b9\u7684\u72b6\u6001\u6761\u663e\u793a\u7684\u662f\u4e3b\u89d2\u548c\u654c\u4eba\u7684\u51fa\u624b\u5224\u65ad\uff0c\u5f53\u67d0\u4e2a\u5934\u50cf\u8fbe\u5230\u72b6\u6001\u6761\u5de6\u8fb9\u7f18\u65f6\uff0c\u8be5\u5934\u50cf\u5bf9\u5e94\u7684\u89d2\u8272\u5373\u53ef\u4ee5\u53d1\u52a8\u653b\u51fb\u3002 \u9009\u62e9<\u653b\u51fb>\u9009\u9879\u540e\u5373\u53ef\u9009\u62e9\u654c\u4eba\u53d1\u52a8\u5355\u4f53\u666e\u901a\u653b\u51fb\uff0c\u9009\u62e9<\u9b54\u6cd5>\u9009\u9879\u53ef\u4ee5\u4f7f\u7528\u89d2\u8272\u7684\u9b54\u6cd5\uff0c\u89d2\u8272\u7684\u9b54\u6cd5\u53ef\u4ee5\u653b\u51fb\u654c\u4eba\u6216\u8f85\u52a9\u961f\u53cb\u3002\u5f53\u5c4f\u5e55\u4e0b\u65b9\u89d2\u8272\u72b6\u6001\u680f\u7684\u7ea2\u8272\u6012\u6c14\u6761\u6ee1\u65f6\u4f1a\u81ea\u52a8\u95ea\u70c1\uff0c\u6b64\u65f6\u73a9\u5bb6\u53ef\u4ee5\u9009\u62e9<\u5fc5\u6740>\u9009\u9879\u53d1\u52a8\u5fc5\u6740\u653b\u51fb\u3002\u9009\u62e9<\u7269\u54c1>\u9009\u9879\u53ef\u4ee5\u4f7f\u7528\u9053\u5177\u56de\u590d\u89d2\u8272\u7684\u8840\u503c\uff0c\u9b54\u6cd5\u503c\u548c\u6012\u6c14\u503c\u3002\u9009\u62e9<\u9632\u5fa1>\u53ef\u4ee5\u4f7f\u89d2\u8272\u5bf9\u4e0b\u4e00\u6b21\u654c\u4eba\u653b\u51fb\u6709\u6240\u9632\u5fa1\u3002\u6309<0\u952e>\u53ef\u4ee5\u5f00\u542f\u81ea\u52a8\u6218\u6597\u6a21\u5f0f\uff0c\u518d\u6309<0\u952e>\u5219\u9000\u51fa\u81ea\u52a8\u6218\u6597\u6a21\u5f0f\u3002";
	/**
	 * Control help, shown through showText(6) with the same "0A" header.
	 */
	private static String operationHelp = "(\u64cd\u4f5c\u63d0\u793a\uff1a)<\u5de6\u8f6f\u952e>\uff1a\u786e\u5b9a/\u5f39\u51fa\u83dc\u5355\uff1b<\u53f3\u8f6f\u952e>\uff1a\u8fd4\u56de/\u5546\u57ce\u83dc\u5355\uff0c\u6309<\u65b9\u5411\u952e>\u6216\u6570\u5b57<2\u30014\u30016\u30018\u952e>\u5206\u522b\u64cd\u4f5c\u89d2\u8272\u5411\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8\uff1b<\u6570\u5b575\u952e/\u4e2d\u5fc3\u952e>\uff1a\u786e\u5b9a\uff0c\u4e0e\u4eba\u7269\u5bf9\u8bdd\uff0c\u5f00\u5b9d\u7bb1\u3002\u5f53\u961f\u4f0d\u4e2d\u6709\u591a\u4e2a\u89d2\u8272\u65f6\uff0c \u6309<#\u952e>\u53ef\u5207\u6362\u961f\u4f0d\u9886\u961f\uff1b\u5f53\u89d2\u8272\u83b7\u5f97\u98de\u8247\u540e\uff0c\u6309<*\u952e>\u53ef\u4f7f\u7528\u98de\u8247\uff1b\u6309\u6570\u5b57<0\u952e>\u53ef\u5feb\u901f\u67e5\u770b\u5f53\u524d\u4efb\u52a1\u63d0\u793a\u3002";
	/**
	 * Text drawn by drawHintDialog in modes 15 and 19. completeStage replaces it before switching
	 * to mode 19.
	 */
	static String dialogTitle = "\u63d0\u793a\u4fe1\u606f";
	/**
	 * Together with obscured, lets phase 1 open the combat help once countdown is below zero.
	 * handleSelect clears it when that help closes, so the help opens only once.
	 */
	static boolean autoAttackEnabled = true;
	/**
	 * Key slots. keyPressed writes the action to slots 2 and 3, and keyReleased clears slot 3.
	 * Each frame run copies slot 2 into 1 and clears 2, and copies slot 3 into 0. So slot 1 holds
	 * a press for exactly one frame, while slot 0 repeats it every frame until release.
	 */
	static int[] keyBuffer = new int[4];
	/**
	 * General frame counter. The logo screen counts it to 50, and many state changes reset it.
	 */
	static int frameCounter;
	/**
	 * Party sprites on the map. Entry 0 leads: it is the one moved, hit-tested and used to place
	 * the camera. initRoles replaces the array with one of the requested size.
	 */
	static ItemStore[] partySprites = new ItemStore[1];
	static GameResourceLoader resources;
	/**
	 * The three battle fighters. initArrays creates them once, and later code re-initialises them
	 * in place through init.
	 */
	static Fighter[] units = new Fighter[3];
	/**
	 * Separate sprite for the airship. While it is active it takes the party's place on the map:
	 * the keys move it, it gets its own shadow and it is kept inside the map.
	 */
	static ItemStore airship = new ItemStore();
	/**
	 * Map NPCs in two rows of 15. clearAll puts records with an id above 50 in row 1. Row 0 NPCs
	 * are checked for contact and talk. Inactive row 1 NPCs count down a cooldown and then return
	 * to their spawn point.
	 */
	static Npc[][] grid = new Npc[2][15];
	/**
	 * Row 0 NPC that the lead sprite touches this frame, found again by every drawGameWorld call;
	 * null when there is none. The talk key and dialogs act on it.
	 */
	static Npc activeUnit;
	/**
	 * Battle enemies. resetFight replaces every entry with a new Enemy before spawning.
	 */
	static Enemy[] enemies = new Enemy[3];
	/**
	 * Battle effects. While any of them is active, no idle fighter can take a turn and the turn
	 * bar is hidden.
	 */
	static EffectPlayer[] effects = new EffectPlayer[6];
	/**
	 * Map effect that leads into a battle. While it is active, map input is ignored (inMenu). When
	 * it finishes, drawGameWorld starts the battle with changeState(5).
	 */
	static EffectPlayer popupMenu = new EffectPlayer();
	/**
	 * Effect played at the airship when key 12 shows or hides it. setGameMode stops it.
	 */
	private static EffectPlayer cursorItem = new EffectPlayer();
	/**
	 * Six battle sprites: entries 0 to 2 are front sprites and entries 3 to 5 are the shot slots
	 * used by spawnShot.
	 */
	static EffectPlayer[] frontEffects = new EffectPlayer[6];
	/**
	 * Back sprites, updated and drawn with the front sprite of the same index.
	 */
	static EffectPlayer[] allyMonsters = new EffectPlayer[3];
	/**
	 * Draw-order rows of {tag, array index, sort y}, shared by drawGameWorld and
	 * drawSortedSprites. updateGameWorld reads the rows the previous paint left behind to mark
	 * occupied tiles.
	 */
	private static int[][] drawQueue = new int[50][3];
	private static int drawCount;
	/**
	 * Set when a fighter gets its turn in phase 1. Cleared after an item is used and when a battle
	 * ends either way.
	 */
	static boolean enemyAttacking;
	/**
	 * Number of enemies in the fight. It is expected to be 1 to 3, because it indexes the
	 * enemyPositions blocks and the enemy array.
	 */
	static int enemyCount;
	/**
	 * Chooses the enemy setup in resetFight and the reward rule in handleEvent(6). Values below 51
	 * fix the enemy id; larger values draw random enemies from the current area.
	 */
	static int pendingStage;
	/**
	 * Column in NPC row 1 that resetLevel reactivates after a lost battle.
	 */
	static int selectedIndex;
	/**
	 * resetFight sets entry j to j, and reviving a fallen unit with an item sets its entry back to
	 * the unit index.
	 */
	static byte[] ammoCounts = new byte[3];
	/**
	 * A value of -1 asks drawTipScreen to pick and wrap a new random tip on its next call.
	 * changeState sets it when loading starts.
	 */
	private static int tipIndex;
	/**
	 * Percentage shown on the loading screen. update adds loadStep to it each frame.
	 */
	private static int loadProgress;
	private static int loadStep;
	/**
	 * Transition run by drawTransition: 0 none, even codes 2 to 10 cover the screen and then hand
	 * over to the odd code one below that uncovers it, and 66 and 88 pick a random cover for a
	 * loss or a win. While it is non-zero, title menu keys and map input are ignored.
	 */
	static int busy;
	/**
	 * Covering transition codes that 66 and 88 choose from.
	 */
	private static byte[] comboSteps = { 2, 4, 6, 8, 10 };
	/**
	 * Per-state timer. The map adds 2 per frame (10 in mode 2), battles add 4, 2 or 1 by phase,
	 * and the strip transitions read it as their progress.
	 */
	static int ticks = 0;
	/**
	 * Counts frames for the press-5 hint, which switches image every 5 frames.
	 */
	private static int blinkCounter;
	/**
	 * Set when the chosen battle item has 10 in column 0 of its ItemStore.storeItems row.
	 */
	static boolean specialAttack;
	/**
	 * Number of store entries whose column 1 is not 9, counted by handleEvent(5) for the battle
	 * item list.
	 */
	private static int cardCount;
	/**
	 * storeItems row indexes shown in the battle item list; -1 marks an empty slot.
	 */
	private static int[] cardSlots = new int[20];
	private static int blinkState = 0;
	/**
	 * Speaker number parsed by nextLine from the second header character. It indexes textTable[3]
	 * for the name tag and picks the highlighted sprite in drawDialog.
	 */
	private static int speakerIndex;
	/**
	 * Full-screen pixel array whose alpha is fadeLevel. It is rebuilt every frame while a fade
	 * runs and drawn by drawFade.
	 */
	private static int[] fadeFrame;
	/**
	 * Darkness of the screen fade, 0 to 255 in steps of 15, so each half of a fade takes 17
	 * frames.
	 */
	private static int fadeLevel;
	/**
	 * Second half of the fade, in which fadeLevel falls back to 0.
	 */
	private static boolean fadingOut;
	/**
	 * First half of the fade, in which fadeLevel rises to 255, where the actions waiting for a
	 * black screen run.
	 */
	private static boolean fadingIn;
	/**
	 * Set by startFade and cleared when fadeLevel is back at 0.
	 */
	private static boolean fadeActive;
	/**
	 * Shake offsets added to GameClock.offsetX and offsetY, with their sign flipped after each
	 * step.
	 */
	static int shakeDx;
	static int shakeDy;
	/**
	 * Remaining shake steps per axis, kept even by setShake.
	 */
	static int shakeStepsX;
	static int shakeStepsY;
	/**
	 * Colour painted on even flash frames.
	 */
	private static int flashColor;
	/**
	 * Colour painted on odd flash frames when flashAlternate is set.
	 */
	private static int flashAltColor;
	/**
	 * Remaining flash frames, twice the duration passed in.
	 */
	private static int flashFrames;
	private static boolean flashAlternate;
	/**
	 * gameMode saved by setGameMode before each change.
	 */
	private static int previousMode;
	/**
	 * State (4 or 5) that the loader enters when loading ends.
	 */
	private static int loadTarget;
	/**
	 * menuState being left by the last changeState call made outside the loading state.
	 */
	static int previousState;
	/**
	 * Character order of the party: partySprites[i] shows character roleIndexes[i]. Key 11 rotates
	 * it and resetRoles restores 0, 1, 2.
	 */
	private static byte[] roleIndexes;
	/**
	 * Multiplied by the sprite index and passed to each new ItemStore, so sprite 2 gets -10.
	 */
	static int roleSpacing = -5;
	static MenuCursor emotionMark = new MenuCursor();
	/**
	 * Battle positions of the three fighters as x, y pairs: unit 0 at (191, 172), unit 1 at (189,
	 * 93) and unit 2 at (208, 251).
	 */
	private static int[] slotPositions = { 191, 172, 189, 93, 208, 251 };
	/**
	 * For each unit, whether it was out of state 8 when the battle was won, and so got experience
	 * and a result page.
	 */
	private static boolean[] survived = new boolean[3];
	/**
	 * Enemy id spawned in each slot, or -1 for none. Rewards are rolled only for slots that are
	 * not -1.
	 */
	private static int[] slotEnemyIds = new int[3];
	/**
	 * Item won for each enemy slot, or -1 for none. drawResult shows one page for each entry that
	 * is not -1.
	 */
	private static int[] rewardItems = new int[3];
	/**
	 * Special battle setting. resetFight gives the three fighters fixed level 60 stats and two
	 * items, the status bar swaps in other names and hides the enemy name, and a fade to black
	 * with this flag set ends the stage through completeStage.
	 */
	static boolean obscured;
	/**
	 * Fighter names for the status bar. altUnitNames replaces them while obscured is set.
	 */
	private static String[] dialogNames = { "\u5361\u8fea\u5229", "\u827e\u8fea", "\u8389\u8389" };
	private static String[] altUnitNames = { "\u5361\u8fea\u4e9a", "\u6614\u62c9", "\u7231\u4e3d\u4e1d" };
	/**
	 * When set, drawGameWorld paints the whole screen black after the map, so only the flash, the
	 * transitions and the fade stay visible.
	 */
	static boolean blackout;
	/**
	 * Selected entry of the skill or item list.
	 */
	private static int battleListIndex;
	/**
	 * Screen row (0 to 2) of the selected entry. The first visible entry is battleListIndex -
	 * battleListRow.
	 */
	private static int battleListRow;
	/**
	 * Title menu entry, 0 to 6, indexing mainMenuItems.
	 */
	private static int selectedOption;
	/**
	 * Position on the battle command ring, 0 to 5. It also decides where the back key returns to
	 * from targeting.
	 */
	private static int commandCursor;
	/**
	 * Enemy targeted by the current action.
	 */
	private static int activeIndex;
	/**
	 * Choice in mode 20, 0 or 1.
	 */
	static int itemIndex;
	/**
	 * Script positions for the two mode 20 choices, indexed by itemIndex.
	 */
	static int[] choiceLines;
	/**
	 * Set while popupMenu plays. handleKey(int, int) ignores all map input while it is set.
	 */
	static boolean inMenu;
	/**
	 * Tip text for the loading screen, wrapped at width 200.
	 */
	private static String[] tipLines;
	/**
	 * Wrapped lines shared by the intro pages and the credits.
	 */
	static String[] infoLines;
	/**
	 * Pixels the credits have scrolled, one per frame.
	 */
	static int creditsScroll;
	/**
	 * Intro step: 0 fades text pages over a picture, 1 fades that picture into another, and 2
	 * shows the last page until key 6.
	 */
	static int introStep;
	/**
	 * Entry of textTable[9] shown on the current intro page.
	 */
	private static int introPage;
	/**
	 * Alpha of the black cover over the intro text area: 255 hides the text and 0 shows it.
	 */
	private static int pageAlpha = 255;
	/**
	 * True while the cover is growing (the text disappearing), false while it is shrinking.
	 */
	private static boolean pageFadingIn;
	/**
	 * Source rectangles in menuImages[7] for the title animation, four shorts per frame, starting
	 * with frame 1.
	 */
	private static short[] titleFrameRects = { 0, 0, 73, 82, 73, 0, 64, 67, 137, 0, 64, 67, 73, 67, 60, 62, 133, 67, 61,
			62, 0, 82, 68, 72, 68, 129, 64, 76, 132, 129, 64, 68, 0, 154, 65, 79, 164, 197, 32, 34, 65, 205, 52, 50, 117,
			205, 47, 66, 164, 231, 22, 21, 0, 233, 58, 66, 58, 255, 51, 45, 109, 271, 47, 50, 156, 271, 40, 42, 0, 299,
			29, 23, 29, 299, 29, 22, 58, 300, 34, 22 };
	/**
	 * Steps of the title animation. Each step is a list of four-short parts: a flip sign, a signed
	 * frame number, and x and y added to (120, 320). The last step's x of 1000 puts its part off
	 * the 240 px screen.
	 */
	private static short[][] titleFrameParts = { { 7, 10, -18, -136 }, { 7, 15, -27, -143, 7, 13, -21, -194 },
			{ 7, 17, -39, -203, -7, 17, -39, -161, 7, -17, 1, -203, -7, -17, 1, -161 }, { 7, 4, -16, -178 },
			{ 7, 5, -48, -220, 7, 19, -19, -158, 7, 7, -25, -126 },
			{ 7, 3, -31, -207, 7, 20, -8, -140, 7, 2, -35, -118 }, { 7, 1, -18, -196 }, { 7, 12, -32, -130 },
			{ 7, 10, -19, -138 }, { 7, 8, -48, -226, 7, 18, -18, -158, 7, 6, -13, -136 }, { 7, 11, -22, -143 },
			{ 7, 14, -37, -205 }, { 7, 14, 1000, 0 } };
	/**
	 * Step number (1-based) for each value of frameCycle(46). Steps 1 to 12 last three frames each
	 * and step 13 lasts ten frames.
	 */
	private static int[] titleFramePicks = { 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9,
			10, 10, 10, 11, 11, 11, 12, 12, 12, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13 };
	/**
	 * Alpha of the title image while it fades in. It rises by 5 on frames where Overlay.getFrame()
	 * is 0.
	 */
	private static int titleAlpha;
	/**
	 * Set by the first key pressed after the title is fully shown. Until then run uses no key as a
	 * menu command, and paint shows a blinking prompt instead of the menu.
	 */
	private boolean titleReady;
	/**
	 * Seven main menu entries; run handles selectedOption 0 to 6 in the same order.
	 */
	private static String[] mainMenuItems = { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
			"QQ\u6e38\u620f\u4e2d\u5fc3", "\u6e38\u620f\u8bbe\u7f6e", "\u5e2e\u52a9\u4fe1\u606f",
			"\u5173\u4e8e\u4fe1\u606f", "\u9000\u51fa\u6e38\u620f" };
	/**
	 * Selected save slot.
	 */
	private static int fileIndex;
	/**
	 * Armed by the first confirm on option 2. The second confirm then leaves, and key 6 disarms
	 * it.
	 */
	private static boolean confirmed;
	/**
	 * Cursor in the gold shop list (mode 22).
	 */
	private static int slotIndex;
	/**
	 * Entries of the gold shop.
	 */
	private static String[] shopItems = { "\u5341\u4e07\u91d1\u5e01", "\u9ec4\u91d1\u6bbf\u5802" };
	/**
	 * Cursor in the hall list (mode 21), moving over helpItems.
	 */
	private static int helpCursor;
	private static String[] helpItems = { "\u5929\u4f7f\u795d\u798f", "\u75af\u72c2\u5438\u91d1",
			"\u5e78\u8fd0\u9882\u6b4c" };
	/**
	 * Set when the chosen hall entry was already bought. The hall then shows only a notice until
	 * key 5 or 6 clears it.
	 */
	private static boolean purchased;
	/**
	 * Size that drives transitions 5 to 8: the square side in pixels for 5 and 6, and the arc
	 * angle in degrees for 7 and 8.
	 */
	private int mapStep;
	/**
	 * Chosen by busy 88. The covering transition runs completeStage when it completes.
	 */
	private static boolean winPending;
	/**
	 * Chosen by busy 66. The covering transition runs resetLevel when it completes.
	 */
	private static boolean losePending;
	/**
	 * Alpha of the black layer in transitions 9 and 10.
	 */
	private static int transitionAlpha;
	/**
	 * Result page after a won battle, 0 to 11. Key presses in phase 6 advance it, and drawResult
	 * skips pages that have nothing to show.
	 */
	private static int exitCounter;
	/**
	 * Counts down once per frame in phase 1; only its sign is read.
	 */
	private static int countdown = 5;
	/**
	 * Skills per hero. Hero n owns textTable[5] and textTable[6] entries n * 4 to n * 4 + 3.
	 */
	private static int maxColumns = 4;
	/**
	 * Number of party members and fighters in use, 1 to 3, set by initRoles.
	 */
	static int activeFighters;
	/**
	 * Set by resetFight and cleared by the first targeting step. While it is set and auto battle
	 * is off, phase 1 shows the key 0 hint.
	 */
	private static boolean autoBattle;
	/**
	 * For ids 41 to 50, a value that must be 0 for clearAll to place that NPC.
	 */
	static int[] hiddenNpcs = new int[10];
	/**
	 * String tables, loaded on the first entry to the title menu. The rows read here are 1, 2, 3,
	 * 5, 6, 7, 8, 9, 11 and 12; for example 8 holds the loading tips and 9 the intro pages.
	 */
	static String[][] textTable = null;
	/**
	 * Dialog text for each story stage, read by showText(0) with CartoonDirector.currentStage.
	 */
	public static String[][] localizedText = null;
	/**
	 * Entry of the chosen table that showText is reading.
	 */
	private static int textIndex;
	/**
	 * Text not yet shown. It starts with a two-character header and can hold several chunks
	 * separated by '\n'.
	 */
	private static String pendingText;
	/**
	 * Chunk now in the dialog box, without its header.
	 */
	static String currentLine;
	/**
	 * Rows per dialog page, set to 2 by drawDialog.
	 */
	private static int linesPerPage;
	/**
	 * Page of the dialog now shown.
	 */
	private static int dialogPage;
	/**
	 * Row being typed; charIndex counts its characters already shown.
	 */
	private static int lineIndex = 0;
	private static int charIndex = 0;
	/**
	 * Set when the page is fully typed. Key 5 then turns the page instead of completing it.
	 */
	private static boolean pageFull;
	/**
	 * Rows the current chunk was split into. A value of 0 tells drawDialog to split the chunk
	 * again.
	 */
	private static int lineCount;
	/**
	 * Rows of the current chunk, at most 30.
	 */
	private static String[] pageLines = new String[30];
	/**
	 * True while the dialog box is shown. Otherwise drawDialog draws nothing and handleSelect
	 * ignores keys.
	 */
	private static boolean textActive;
	/**
	 * Dialog id waiting for a map transition to end, or -1 for none. updateGameWorld opens it once
	 * busy is 0.
	 */
	private static int pendingAction = -1;
	/**
	 * Source chosen by the last showText call. Modes 5 and 6 draw no speaker tag.
	 */
	private static int textMode;
	/**
	 * Alpha of the first intro picture during step 1, lowered by 5 per paint.
	 */
	private static int pictureAlpha = 255;
	/**
	 * Title banner fade. It rises by 5 per paint in map modes 0 and 1, and after 51 paints
	 * fadeDone switches the top bar from the game title to the gold count.
	 */
	private static int fadeAlpha;
	private static boolean fadeDone;
	/**
	 * Name shown in the banner at the top of the map.
	 */
	static String gameTitle;
	/**
	 * Frame number, raised once per update and read by frameCycle for every blink and animation.
	 */
	private static int frameCount;

	/**
	 * Sets up in this order: registers the canvas with Screen, switches to full screen, enters the
	 * logo state (which loads its images), starts the loop thread, creates the battle objects,
	 * then loads portraits, the Overlay, the circle image and the cartoon script.
	 */
	public GameCanvas() {
		Screen.canvas = this;
		setFullScreenMode(true);
		changeState(0);
		this.gameThread.start();
		initArrays();

		Portrait.init();

		Overlay.load();
		GameResourceLoader.circleImage = GameResourceLoader.loadImage(3, "circle");

		CartoonDirector.readScript();
	}

	/**
	 * Routes a screen request. During loading (menuState 7) the target is entered at once with its
	 * music; this is how update hands over when loading ends. Otherwise 4 and 5 first show the
	 * loading screen, 0, 1, 3, 6 and 8 are entered at once, 9 is entered with its music, and 2, 7
	 * or any other value changes nothing.
	 */
	public static void changeState(int nextState) {
		if (menuState == 7) {
			Sound.playForState(nextState);
			enterState(nextState);
		} else {
			// previousState keeps the state being left, and is recorded even when the request is
			// ignored.
			previousState = menuState;
			switch (nextState) {
			case 0:
			case 1:
			case 3:
			case 6:
			case 8:
				enterState(nextState);
				break;
			case 4:
			case 5:
				// loadTarget remembers whether the loader was asked for 4 or 5.
				loadTarget = nextState;
				// The loading screen runs until update sees loadProgress reach 100 with loading
				// done, and then calls changeState(loadTarget) again.
				menuState = 7;

				Sound.stop();

				tipIndex = -1;
				// A second load is not started while one is running; the screen still waits for
				// the running one.
				if (!GameResourceLoader.loading) {
					resources.start(nextState);
				}
				break;
			case 2:
			case 7:
			default:
				break;
			case 9: {
				Sound.playForState(nextState);

				GameCanvas.enterState(nextState);
			}
			}
		}
	}

	/**
	 * Switches the map sub-screen, tells GameResourceLoader about the new mode and stops the
	 * airship cursor effect.
	 */
	public static void setGameMode(byte theme) {
		previousMode = gameMode;

		gameMode = theme;
		GameResourceLoader.handleEvent(theme);

		cursorItem.active = false;
	}

	/**
	 * Sets phase and prepares that battle step: 1 and 7 reset the command ring, 3 resets the skill
	 * list, 4 starts targeting, 5 builds the item list and 6 pays out a won battle. Other values
	 * only set phase.
	 */
	public static void handleEvent(byte nextPhase) {
		phase = nextPhase;
		switch (nextPhase) {
		case 1:
		case 7:
			commandCursor = 0;
			return;
		case 3:
			battleListIndex = 0;
			battleListRow = 0;
			return;
		case 2:
		default:
			return;
		case 4: {
			autoBattle = false;

			// If the enemy at activeIndex is no longer active, the target moves to the first
			// active enemy. Otherwise the method only clears autoBattle.
			if (!enemies[activeIndex].active) {
				GameCanvas.targetFirstLiveEnemy();
				return;
			}

			break;
		}

		case 5:
			for (int i = 0; i < cardSlots.length; i++) {
				cardSlots[i] = -1;
			}
			cardCount = 0;

			if (ItemStore.storeItems != null) {
				// Store items with 9 in column 1 are left out of the battle item list.
				int kind = 9;

				// This repeats the clearing done just above, so cardSlots and cardCount start
				// empty on either path.
				for (int i = 0; i < cardSlots.length; i++) {
					cardSlots[i] = -1;
				}
				cardCount = 0;

				for (int j = 0; j < ItemStore.storeItems.length; j++) {
					if (ItemStore.storeItems[j][0] != -1) {
						int slot = -1;

						// First free slot, or -1 when all 20 are taken; in that case the item is
						// counted but not listed.
						for (int i = 0; i < cardSlots.length; i++) {
							if (cardSlots[i] == -1) {
								slot = i;
								break;
							}
						}

						if (ItemStore.storeItems[j][1] != kind) {
							if (slot != -1) {
								cardSlots[slot] = j;
							}
							// cardCount counts every listed item whose column 1 is not 9, even
							// after all 20 slots are full. For example, 25 such items fill 20
							// slots and leave cardCount at 25.
							cardCount++;
						}
					}
				}
			} else {
				System.out.println(" shop null or goods null");
			}

			battleListIndex = 0;
			battleListRow = 0;
			return;
		case 6: {
			try {
				Control.inBattle = false;

				GameResourceLoader.mapData = null;
				GameResourceLoader.extraData = null;

				frameCounter = 0;
				// Stage 13 gives no item rewards.
				if (pendingStage != 13) {
					// roll a reward per slot, rerolling until the item's tier fits the slot value
					for (int i = 0; i < slotEnemyIds.length; i++) {
						if (slotEnemyIds[i] != -1) {
							// Stages below 9 and from 13 up win an item only when randomInt(0, 23)
							// returns 0. The first roll picks any id from 11 to 134.
							if (pendingStage < 9 || pendingStage >= 13) {
								if (GameResourceLoader.randomInt(0, 23) == 0) {
									rewardItems[i] = GameResourceLoader.randomInt(11, 134);
									// Ids below 35 read their tier from itemData column 8 and are
									// rerolled among 11 to 33. Higher ids read column 13 and are
									// rerolled among 35 to 134.
									if (rewardItems[i] < 35) {
										int tier = GameResourceLoader.itemData[rewardItems[i]][8];

										// The slot's enemy id sets the tiers allowed: up to 2
										// allows tier 0, up to 4 tiers 0 and 1, up to 6 tiers 1
										// and 2, and up to 8 tiers 2 and 3. Ids above 8 keep
										// whatever was rolled.
										if (slotEnemyIds[i] <= 2) {
											while (tier != 0) {
												rewardItems[i] = GameResourceLoader.randomInt(11, 33);

												// Ids 18 and 26 are turned into 13, whose tier is
												// then checked like any other.
												if (rewardItems[i] == 18 || rewardItems[i] == 26) {
													rewardItems[i] = 13;
												}

												tier = GameResourceLoader.itemData[rewardItems[i]][8];
											}
										} else if (slotEnemyIds[i] <= 4) {
											while (tier != 0 && tier != 1) {
												rewardItems[i] = GameResourceLoader.randomInt(11, 33);

												if (rewardItems[i] == 18 || rewardItems[i] == 26) {
													rewardItems[i] = 13;
												}

												tier = GameResourceLoader.itemData[rewardItems[i]][8];
											}
										} else if (slotEnemyIds[i] <= 6) {
											while (tier != 1 && tier != 2) {
												rewardItems[i] = GameResourceLoader.randomInt(11, 33);

												if (rewardItems[i] == 18 || rewardItems[i] == 26) {
													rewardItems[i] = 13;
												}

												tier = GameResourceLoader.itemData[rewardItems[i]][8];
											}
										} else if (slotEnemyIds[i] <= 8) {
											while (tier != 2 && tier != 3) {
												rewardItems[i] = GameResourceLoader.randomInt(11, 33);

												if (rewardItems[i] == 18 || rewardItems[i] == 26) {
													rewardItems[i] = 13;
												}

												tier = GameResourceLoader.itemData[rewardItems[i]][8];
											}
										}
									} else {
										// The same bands apply with column 13, except that enemy
										// ids 7 and 8 accept tiers 1, 2 and 3.
										int tier = GameResourceLoader.itemData[rewardItems[i]][13];

										if (slotEnemyIds[i] <= 2) {
											while (tier != 0) {
												rewardItems[i] = GameResourceLoader.randomInt(35, 134);

												tier = GameResourceLoader.itemData[rewardItems[i]][13];
											}
										} else if (slotEnemyIds[i] <= 4) {
											while (tier != 0 && tier != 1) {
												rewardItems[i] = GameResourceLoader.randomInt(35, 134);

												tier = GameResourceLoader.itemData[rewardItems[i]][13];
											}
										} else if (slotEnemyIds[i] <= 6) {
											while (tier != 1 && tier != 2) {
												rewardItems[i] = GameResourceLoader.randomInt(35, 134);

												tier = GameResourceLoader.itemData[rewardItems[i]][13];
											}
										} else if (slotEnemyIds[i] <= 8) {
											while (tier != 1 && tier != 2 && tier != 3) {
												rewardItems[i] = GameResourceLoader.randomInt(35, 134);

												tier = GameResourceLoader.itemData[rewardItems[i]][13];
											}
										}
									}

									// Adds the item with its id, itemData columns 1 and 2 and its
									// last column; the final -1 is passed as it is.
									ItemStore
											.storeItem(rewardItems[i], GameResourceLoader.itemData[rewardItems[i]][1],
													GameResourceLoader.itemData[rewardItems[i]][2], GameResourceLoader.itemData[rewardItems[i]][GameResourceLoader.itemData[rewardItems[i]].length - 1], -1);
								}
							} else {
								// Stages 9 to 12 always add the item named in column 12 of the
								// enemyTable row that the slot value selects.
								rewardItems[i] = GameResourceLoader.enemyTable[slotEnemyIds[i]][12];
								ItemStore
										.storeItem(rewardItems[i], GameResourceLoader.itemData[rewardItems[i]][1],
												GameResourceLoader.itemData[rewardItems[i]][2], GameResourceLoader.itemData[rewardItems[i]][GameResourceLoader.itemData[rewardItems[i]].length - 1], -1);
							}
						}
					}
				}

				for (int i = 0; i < survived.length; i++) {
					survived[i] = false;
				}

				// survivorCount adds one per active unit and subtracts one per unit in state 8,
				// whether that unit is active or not. Units in state 8 get no experience and keep
				// survived false.
				GameResourceLoader.survivorCount = 0;
				// Only the first activeFighters units are counted; the others keep survived false.
				for (int i = 0; i < activeFighters; i++) {
					if (units[i].active) {
						++GameResourceLoader.survivorCount;
					}

					if (units[i].state == 8) {
						--GameResourceLoader.survivorCount;
						survived[i] = false;
					} else {
						survived[i] = true;
					}

				}

				for (int i = 0; i < activeFighters; i++) {
					if (units[i].state != 8) {
						// Experience is split by integer division. For example, 100 experience
						// over 3 counted units gives 33 each. If survivorCount is 0 the division
						// throws, and the catch below skips ItemStore.addGold and reviveFallenUnits.
						units[i].addExp(GameResourceLoader.battleExp / GameResourceLoader.survivorCount);
					}
				}
				// Gold is added once per battle, whatever the number of survivors.
				ItemStore.addGold(GameResourceLoader.battleGold);
				// Fallen units are back in state 0 before the result pages show.
				reviveFallenUnits();

				return;
			} catch (Exception ex) {
				System.out.println(new StringBuffer().append("fight win : ").append(ex).toString());
				return;
			}
		}
		}
	}

	/**
	 * Sets menuState and prepares the screen being entered: images and music for 0, a fresh title
	 * menu for 3, the camera for 4, the command ring for 5, the Overlay for 8 and the intro text
	 * for 9.
	 */
	private static void enterState(int nextState) {
		GameCanvas.menuState = (byte) nextState;
		switch (nextState) {
		case 0:
			GameResourceLoader.loadLogoImages();
			GameResourceLoader.loadUiImages();
			Sound.play(3);
			break;

		case 2:
		case 7:
		default:
			break;
		case 3:
			// Each entry to the title menu restarts the intro from its first page and clears the
			// scene and story progress.
			selectedOption = 0;
			introStep = 0;
			introPage = 0;
			pictureAlpha = 255;
			GameResourceLoader.loadMenuImages();
			SceneManager.clear();

			CartoonDirector.reset();

			MapPoint.openedIds = new Vector<>();
			MapPoint.pointIds = null;

			// The string tables are read only once; later entries keep them.
			if (textTable == null) {
				GameResourceLoader.loadStringArray(2);
				break;
			}
			break;
		case 4: {
			// The map state drops the intro and menu images before drawing.
			for (int i = 0; i < GameResourceLoader.introImages.length; i++) {
				GameResourceLoader.introImages[i] = null;
			}

			GameResourceLoader.releaseMenuImages();

			// The view is placed so that the sprite sits 120 across and 160 down inside it. An
			// active airship overrides this position.
			GameClock.camX = partySprites[0].posX - 120;
			GameClock.camY = partySprites[0].posY - 160;

			if (airship.active) {
				// The airship image is loaded on first use and kept in SaveManager.walkerImages.
				if (SaveManager.walkerImages[airship.typeId] == null) {
					SaveManager.walkerImages[airship.typeId] = GameResourceLoader.loadImage(0,
							new StringBuffer().append("w").append(airship.typeId).toString());
				}

				GameClock.camX = airship.posX - 120;
				GameClock.camY = airship.posY - 160;
			}

			// Runs after the default placement, so the cartoon director has the last word on the
			// camera.
			CartoonDirector.placeCamera();

			GameClock.refresh();
			break;
		}
		case 5: {
			GameCanvas.commandCursor = 0;
			break;
		}
		case 8:
			Overlay.open();
			break;
		case 9:
			// introStep picks the page: 0 loads one "introduce" image per introImages slot and wraps
			// entry [9][0], and 2 wraps entry [9][6]. Text is wrapped at width 180 and split at
			// '@'.
			if (GameCanvas.introStep == 0) {
				GameCanvas.pictureAlpha = 255;
				for (int i = 0; i < GameResourceLoader.introImages.length; i++) {
					GameResourceLoader.introImages[i] = GameResourceLoader.loadImage(3, new StringBuffer()
							.append("introduce").append(i).toString());
				}
				GameCanvas.infoLines = GameResourceLoader
						.wrapText(GameCanvas.textTable[9][0], smallFont, 180, '@');
				GameCanvas.creditsScroll = 0;
			}
			if (GameCanvas.introStep == 2)
				GameCanvas.infoLines = GameResourceLoader
						.wrapText(GameCanvas.textTable[9][6], smallFont, 180, '@');
			break;
		}
	}

	/**
	 * Advances one frame of game logic for the current state. Keys dialogs freeze all of it except
	 * frameCount. The fade runs first and then the state's own work. Any exception is caught and
	 * printed, so one failing frame does not stop the loop.
	 */
	private void update() {
		frameCount++;
		try {
			if (Keys.showing)
				return;
			if (Keys.alerting)
				return;
			// fade to black and back when switching screens
			if (fadeActive) {
				// The steps below run once, at full black, where the screen change is hidden.
				if (fadingIn) {
					fadeLevel += 15;
					if (fadeLevel >= 255) {
						fadeLevel = 255;
						fadingIn = false;
						fadingOut = true;
						// After the sound choice, the fade leads to the Overlay state.
						if (menuState == 1) {
							System.gc();
							changeState(8);
						}
						if (obscured) {
							obscured = false;
							completeStage();
						}
						// Phase 7 leads to the game over screen without going through the loader.
						if (phase == 7) {
							setGameMode((byte) 5);
							menuState = 4;
						}
						// The intro picture step ends here. update has already moved introPage to
						// 5, so page 5 is wrapped and step 2 begins.
						if (menuState == 9 && introStep == 1) {
							infoLines = GameResourceLoader.wrapText(textTable[9][introPage], smallFont, 180, '@');
							introStep = 2;
						}
					}
				} else if (fadingOut) {
					fadeLevel -= 15;
					if (fadeLevel <= 0) {
						fadeLevel = 0;
						fadingOut = false;
						frameCounter = 0;
						fadeActive = false;
					}
				}
				fadeFrame = filledPixels(240, 320, fadeLevel);
			}
			switch (menuState) {
			case 0:
				// After 50 ticks the logo is dropped for collection; paint only draws it while
				// frameCounter <= 50.
				if (++frameCounter > 50) {
					changeState(1);
					frameCounter = 0;
					GameResourceLoader.logoImages[0] = null;
				}
				break;
			case 1:
			case 3:
			case 6:
				break;
			case 4:
				// Modes 0, 1, 10, 12, 13 and 16 run the world logic. Modes 6, 11, 15 and 20 only
				// animate the lead sprite, NPCs, layers and doors, and other modes only advance
				// ticks.
				switch (gameMode) {
				case 0:
				case 1:
				case 10:
				case 12:
				case 13:
				case 16:
					updateGameWorld();
					break;
				case 4:
					// scroll the text until its last line has left the screen
					if (++creditsScroll >= infoLines.length * smallFont.getHeight() + 320) {
						changeState(3);
						subMenuState = 0;
						Sound.play(3);
					}
					break;
				case 6:
				case 11:
				case 15:
				case 20:
					if (partySprites[0] != null)
						partySprites[0].update();
					for (int i = 0; i < grid[0].length; ++i) {
						if (grid[0][i].active) {
							grid[0][i].update();
						}
						if (grid[1][i].active)
							grid[1][i].update();
					}
					for (int i = 0; i < Layer.layers.length; ++i)
						if (Layer.layers[i].active)
							Layer.layers[i].update();
					for (int i = 0; i < Door.doors.length; ++i)
						if (Door.doors[i].active)
							Door.doors[i].update();
					break;
				default:
					break;
				}

				// The tick count stops advancing while a fade runs.
				if (!fadeActive) {
					// ticks advance 2 per frame, or 10 per frame in mode 2.
					if (gameMode == 2)
						ticks += 10;
					else
						ticks += 2;
				}
				break;
			case 5:
				switch (phase) {
				// With auto battle on, repeatDelay counts down from 7 and acts when it passes
				// below zero, so one attack every 9 frames. The attack is the same as command 0 of
				// the ring.
				case 0:
					// auto-battle picks the attack by itself
					if (Control.autoBattleOn)
						if (Control.repeatDelay-- < 0) {
							Control.repeatDelay = 7;
							if (Fighter.current == 0) {
								Fighter.command = 2;
							} else {
								Fighter.command = 10;
							}
							handleEvent((byte) 4);
							aimAutoAttack();
						}
					updateActors();
					break;
				case 1:
					// Starting from 5, the sixth phase 1 frame is the first with countdown below
					// zero.
					countdown--;
					if (autoAttackEnabled && obscured && (countdown < 0)) {
						phase = 14;
						showText(5, -1);
					}
					// A failure here skips only the rest of this fight tick; the tick, sprite
					// and shake updates below still run.
					try {

						updateEffects();

						for (int i = 0; i < units.length; ++i) {
							if (units[i].active) {
								// An idle unit may take its turn only while Control.defeatedCount
								// differs from enemyCount and no effect is playing. The 200 passed
								// to tryAct equals the span of the turn bar in drawTurnBar, where
								// a turnTimer of 200 puts an icon at x 10.
								if (units[i].state == 0 && Control.defeatedCount != enemyCount) {
									boolean canSelect = true;
									for (int j = 0; j < effects.length; ++j) {
										if (effects[j].active) {
											canSelect = false;
										}
									}
									if (canSelect) {
										// The unit that succeeds becomes Fighter.current, ticks
										// restart and the command ring opens.
										if (units[i].tryAct(200)) {
											enemyAttacking = true;
											Fighter.current = i;
											ticks = 0;
											handleEvent((byte) 0);
										}
									}
								}
								units[i].update();
							}
						}
						// The round ends only when every enemy has acted, the current fighter is
						// idle and no frontEffects entry is still running.
						if (Control.defeatedCount == enemyCount && units[Fighter.current].state == 0) {
							boolean end = true;
							for (int i = 0; i < frontEffects.length; ++i) {
								if (frontEffects[i].active) {
									end = false;
									break;
								}
							}
							if (end) {
								handleEvent((byte) 6);
							}
						}
						// Enemies update after the fighters, each given its slot index.
						for (int i = 0; i < enemyCount; ++i) {
							if (enemies[i].active)
								enemies[i].update(i);
						}
					} catch (Exception ex) {
						System.out.println(" updateGameFight er : " + ex);
					}
					break;
				case 4:
				case 9:
				case 12:
					// Under auto battle, targeting and ally selection confirm themselves every 9
					// frames.
					if (Control.autoBattleOn) {
						if (Control.repeatDelay-- < 0) {
							Control.repeatDelay = 7;
							confirmAction();
						}
					}
					updateActors();
					updateEffects();
					break;
				case 6:
					for (int i = 0; i < units.length; ++i) {
						if (units[i].active)
							units[i].update();
					}
					break;
				case 14:
					for (int i = 0; i < units.length; ++i) {
						if (units[i].active)
							units[i].update();

					}
					for (int i = 0; i < enemyCount; ++i) {
						if (enemies[i].active)
							enemies[i].update(i);
					}
					break;
				default:
					break;
				}
				// Battle ticks rise 4 per frame on the command ring, 2 on the result pages and 1
				// elsewhere.
				if (phase == 0)
					ticks += 4;
				else if (phase == 6)
					ticks += 2;
				else
					ticks++;
				// Back sprites, front sprites and the shake advance in every battle phase, even
				// when the phase code above failed.
				updateBackSprites();
				updateFrontSprites();
				updateShake();
				break;
			case 7:
				// loading progress, switches state once it reaches 100
				loadProgress += loadStep;
				if (GameResourceLoader.loading) {
					loadStep = 1;
				} else {
					loadStep = GameResourceLoader.randomInt(3, 5);
				}
				if (loadProgress >= 100) {
					loadProgress = 100;
					if (GameResourceLoader.loading) {
						loadProgress -= loadStep;
					} else {
						// Paints the full bar and holds it for 200 ms before entering the target.
						// changeState sees menuState 7 and enters loadTarget directly.
						repaint();
						serviceRepaints();
						sleepMillis(200);
						changeState(loadTarget);
						CartoonDirector.checkTriggers();
						loadProgress = 0;
						loadStep = 1;
						// Outside mode 10 the cartoon stage is reset to -1.
						if (gameMode != 10)
							CartoonDirector.currentStage = -1;
					}
				}
				break;
			case 8:
				if (fadeLevel == 150) {
					Overlay.update();
				}
				break;
			case 9:
				switch (introStep) {
				case 0:
					// fade each text page in and out
					if (pageFadingIn) {
						if ((pageAlpha += 7) >= 255) {
							pageAlpha = 255;
							introPage++;
							sleepMillis(200);
							infoLines = GameResourceLoader.wrapText(
									textTable[9][introPage], smallFont,
									180, '@');
							pageFadingIn = !pageFadingIn;
						}
					} else {
						// With the text fully shown, pages 0 to 3 pause for 300 ms and page 4
						// moves on to the picture step.
						if ((pageAlpha -= 7) <= 0) {
							pageAlpha = 0;
							if (introPage < 4)
								sleepMillis(300);
							if (introPage == 4)
								introStep = 1;
							pageFadingIn = !pageFadingIn;
						}
					}
					break;
				case 1:
					if (!fadingIn) {
						// drawIntro lowers pictureAlpha. When it reaches 0, the loop waits one
						// second and starts a fade, whose black peak opens page 5.
						if (pictureAlpha == 0) {
							sleepMillis(1000);
							introPage++;
							startFade();
						}
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			System.out.println("update error , ex = " + ex);
		}
	}

	/**
	 * Draws the current screen. Keys dialogs and alerts replace everything else. Anchors are MIDP
	 * Graphics constants: 3 centres both ways, 17 is horizontal centre and top, 20 left and top,
	 * 36 left and bottom, 40 right and bottom. The fade mask goes on last, and any exception is
	 * printed with the frame left as drawn so far.
	 */
	public final void paint(Graphics g) {
		try {
			g.setFont(smallFont);
			if (Keys.showing) {
				if (Keys.confirmMode)
					Keys.drawConfirm(g);
				else
					Keys.drawPage(g, Keys.page);
				return;
			}
			if (Keys.alerting) {
				Keys.drawAlert(g, Keys.alert);
				return;
			}
			switch (menuState) {
			case 0:
				g.setClip(0, 0, 240, 320);
				g.setColor(0xFF9000);
				g.fillRect(0, 0, 240, 320);
				// The logo shows for 50 frames; update then drops the image.
				if (frameCounter <= 50) {
					g.drawImage(GameResourceLoader.logoImages[0], 120, 160, 3);
				}

				break;
			case 1:
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				// One image centred in the upper half, the other two in the bottom corners.
				g.drawImage(GameResourceLoader.musicImages[0], 120, 120, 17);
				g.drawImage(GameResourceLoader.musicImages[1], 0, 320 - GameResourceLoader.musicImages[1].getHeight(), 20);
				g.drawImage(GameResourceLoader.musicImages[2], 240 - GameResourceLoader.musicImages[2].getWidth(),
						320 - GameResourceLoader.musicImages[2].getHeight(), 20);
				break;
			case 3:
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				if (subMenuState == 0) {
					// The confirmation text, with the two soft-key labels in the bottom corners.
					if (confirmed) {
						g.setColor(0xffffff);
						g.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f", 120, 106, 17);
						g.drawString("\u524d\u5f80\u8be5\u94fe\u63a5\uff1f", 120, 128, 17);
						g.drawString("\u662f", 0, 320, 36);
						g.drawString("\u5426", 240, 320, 40);
					} else {
						int bgWidth = GameResourceLoader.menuImages[0].getWidth();
						int bgHeight = GameResourceLoader.menuImages[0].getHeight();
						// left half as is, right half mirrored
						g.drawImage(GameResourceLoader.menuImages[0], 0, 0, 20);
						GameResourceLoader.drawClipped(g, 0, 0, bgWidth, bgHeight, bgWidth, 0,
								GameResourceLoader.menuImages[0], 2);
						if (titleReady) {
							g.drawImage(
									GameResourceLoader.menuImages[1], 120,
									153, 17);
						} else {
							// Every frame until the title is fully shown, the title pixels are
							// read, given alpha titleAlpha and drawn with drawRGB.
							int rgb[] = new int[GameResourceLoader.menuImages[1]
									.getWidth()
									* GameResourceLoader.menuImages[1]
											.getHeight()];
							if (titleAlpha >= 255) {
								g.drawImage(
										GameResourceLoader.menuImages[1],
										120, 153, 17);
							} else {
								// fade the title image in
								if (Overlay.getFrame() == 0)
									titleAlpha += 5;
								GameResourceLoader.menuImages[1]
										.getRGB(
												rgb,
												0,
												GameResourceLoader.menuImages[1]
														.getWidth(),
												0,
												0,
												GameResourceLoader.menuImages[1]
														.getWidth(),
												GameResourceLoader.menuImages[1]
														.getHeight());
								for (int i = 0; i < rgb.length; i++) {
									// Replaces the alpha byte of every pixel, including ones
									// transparent in the image, with titleAlpha.
									rgb[i] = (titleAlpha << 24) | (rgb[i] & 0xffffff);
								}
								// An x of (240 - width) >> 1 puts the RGB copy where anchor 17 at
								// x 120 puts the image.
								g.drawRGB(
										rgb,
										0,
										GameResourceLoader.menuImages[1]
												.getWidth(),
										(240 - GameResourceLoader.menuImages[1]
												.getWidth()) >> 1,
										153,
										GameResourceLoader.menuImages[1]
												.getWidth(),
										GameResourceLoader.menuImages[1]
												.getHeight(), true);
							}
						}
						g.setColor(0xffffff);
						if (titleReady) {
							int width = GameResourceLoader.menuImages[2]
									.getWidth();
							int height = GameResourceLoader.menuImages[2]
									.getHeight();
							int span = 100;
							// span switches between 100 and 108 every 5 frames. Option 2
							// widens it by 16 and switches to red.
							if (frameCycle(10) < 5) {
								span = 108;
							}
							if (selectedOption == 2) {
								span += 16;
								g.setColor(0xff0000);
							} else {
								g.setColor(0xffffff);
							}
							g.drawImage(
									GameResourceLoader.menuImages[2],
									(240 - span) >> 1, 290, 20);
							// Mirrored copy placed so the pair is symmetric about x = 120. With
							// span = 100 the plain image starts at 70, and the copy ends at 169 -
							// width + width.
							GameResourceLoader
									.drawClipped(
											g,
											0,
											0,
											width,
											height,
											((span + 240) >> 1)
													- width - 1, 290,
											GameResourceLoader.menuImages[2],
											2);

							g.drawString(mainMenuItems[selectedOption],
									120, 290, 17);
						} else if (titleAlpha == 255) {
							// Before the first key, a prompt blinks instead of the menu.
							if (frameCycle(10) < 5) {
								g.drawImage(
										GameResourceLoader.menuImages[5],
										120, 290, 17);
							}
						}
						if (titleAlpha == 255) {
							// titleFramePicks entries are 1-based, hence the minus one.
							int id = titleFramePicks[frameCycle(titleFramePicks.length)] - 1;
							short parts[] = titleFrameParts[id];
							// each entry: a flip sign, a signed frame number, then x and y
							for (int i = 0; i < (parts.length >> 2); i++) {
								short flipSign = parts[i << 2];
								short frame = parts[(i << 2) + 1];
								int flip = 0;
								// Flip codes: 0 for none, 1 when only the frame number is
								// negative, 2 when only the sign is negative, and 3 when both are.
								if (flipSign < 0 || frame < 0) {
									if (flipSign >= 0 && frame < 0) {
										flip = 1;
									} else if (flipSign < 0 && frame >= 0) {
										flip = 2;
									} else {
										flip = 3;
									}
								}
								// The frame number is 1-based and each frame spans four shorts in
								// titleFrameRects, so |frame| = 3 starts at index 8.
								int from = (Math.abs(frame) - 1) << 2;
								short frameRect[] = new short[4];
								for (int o = 0; o < frameRect.length; o++) {
									frameRect[o] = titleFrameRects[from + o];
								}
								// Parts are placed relative to (120, 320). The first step, {7, 10,
								// -18, -136}, draws frame 10, the rectangle {164, 197, 32, 34}, at
								// (102, 184).
								GameResourceLoader.drawSprite(g, frameRect,
										parts[(i << 2) + 2] + 120,
										parts[(i << 2) + 3] + 320, flip,
										GameResourceLoader.menuImages[7]);
							}
						}
					}
				} else if (subMenuState == 2) {
					g.setClip(0, 0, 240, 320);
					// Slots sit 45 px apart from y 23, and the highlight box follows the selected
					// one.
					for (int i = 0; i < GameResourceLoader.saveSlotNames.length; i++) {
						if (fileIndex == i) {
							g.setColor(0xFF0000);
						} else {
							g.setColor(0x00FF00);
						}
						g.drawString(GameResourceLoader.saveSlotNames[i],
								120, 23 + i * 45, 17);
					}

					g.setColor(0xFFA500);
					g.drawRect(12, 20 + fileIndex * 45, 216, 26);
					g.setColor(0xF8F400);
					// An empty info string draws a fixed message instead, and run refuses to load
					// such a slot.
					if (GameResourceLoader.saveSlotInfos[fileIndex].equals(""))
						g.drawString("\u5b58\u6863\u4e3a\u7a7a", 120, 220, 17);
					else
						g.drawString(GameResourceLoader.saveSlotInfos[fileIndex],
								120, 220, 17);
					// 读档失败提示, until a key closes it
					if (loadFailed != 0) {
						g.setColor(0xFF0000);
						g.drawString("\u8bfb\u6863\u5931\u8d25", 120, 250, 17);
					}
					drawSoftKeys(g, 0);
				} else if (subMenuState == 3) {
					g.setColor(0xffff);
					g.drawString("\u97f3\u4e50\u8bbe\u7f6e", 120, 35, 17);
					g.drawImage(GameResourceLoader.menuImages[3], 120,
							120, 17);
					// volume bar clipped to the current volume
					g.setClip(
							(240 - GameResourceLoader.menuImages[4]
									.getWidth()) / 2,
							120,
							Sound.volume
									* GameResourceLoader.menuImages[4]
											.getWidth() / 100 + 1,
							GameResourceLoader.menuImages[4].getHeight());
					g.drawImage(GameResourceLoader.menuImages[4],
							120, 120, 17);
					drawSoftKeys(g, 1);
				} else if (subMenuState == 4) {
					g.setClip(0, 0, 240, 320);
					g.setColor(0xffff);
					g.drawString("\u5e2e\u52a9\u4fe1\u606f", 120, 35, 17);
					g.setColor(0xF8F400);
					// Shows rows helpPage * 9 to helpPage * 9 + 8 from y 75, stopping at the last
					// line.
					for (int i = 0; i < helpLinesPerPage
							&& (i + helpPage * helpLinesPerPage) <= helpLines.length - 1; i++) {
						g.drawString(
								helpLines[i + helpPage * helpLinesPerPage],
								(240 - helpWrapWidth) / 2 + 3,
								75 + i * smallFont.getHeight(), 20);
					}
					// The arrow blinks 10 of every 20 frames while a later page exists.
					if (helpPage != helpPageLimit && frameCycle(20) < 10) {
						drawMarker(g, 120, 310, 1, 0xE81600, 4);
					}
					drawSoftKeys(g, 1);
				} else if (subMenuState == 5) {
					g.setColor(0xffff);
					g.drawString("\u5173\u4e8e\u4fe1\u606f", 120, 35, 17);
					g.setColor(0xF8F400);
					for (int i = 0; i < aboutInfo.length; i++) {
						g.drawString(aboutInfo[i], 120,
								75 + i * (smallFont.getHeight() + 1), 17);
					}
					drawSoftKeys(g, 1);
				}
				g.setClip(0, 0, 240, 320);
				// The Overlay is drawn over every title sub-screen.
				Overlay.drawOver(g);
				break;
			case 4:
				// Where a mode needs the world behind it, the map is drawn first and the panel or
				// dialog over it.
				switch (gameMode) {
				case 0:
				case 1:
				case 10:
				case 12:
				case 13:
					drawGameWorld(g);
					break;
				case 2:
					drawGameWorld(g);
					GameMenuScreen.drawGameMenu(g);
					break;
				case 3:
					drawGameWorld(g);
					GameMenuScreen.drawShopPanel(g);
					break;
				case 4:
					drawCredits(g);
					break;
				case 5:
					drawGameOver(g);
					break;
				case 6:
				case 11:
					drawGameWorld(g);
					drawDialog(g);
					break;
				case 9:
					drawGameWorld(g);
					break;
				case 15:
					drawGameWorld(g);
					drawHintDialog(g);
					break;
				case 16:
					drawGameWorld(g);
					break;
				case 19:
					drawGameWorld(g);
					drawHintDialog(g);
					break;
				case 20:
					drawGameWorld(g);
					// The choice texts are drawn only in cartoon stage 19. The pointer sits 30 px
					// lower for each step of itemIndex.
					drawFrame(g, 40, 96, 160, 128, 0);
					if (CartoonDirector.currentStage == 19) {
						drawOutlinedText(g, "\u6211\u4eec\u73b0\u5728\u53bb\u54ea\uff1f", 120, 111,
								0, 0xff0000, 17);
						g.setColor(0x00ff00);
						g.drawString("\u67e5\u770b\u7b26\u6587", 120, 141, 17);
						g.drawString("\u8fdb\u5165\u795e\u6bbf", 120, 171, 17);
					}
					drawPointer(g, 70, 143 + itemIndex * 30, -1);
					break;
				case 21:
					drawHall(g);
					break;
				case 22:
					drawShop(g);
					break;
				default:
					break;
				}
				// Any running transition is drawn over whatever the map mode drew.
				drawTransition(g);
				break;
			case 5:
				drawBattleScreen(g);
				break;
			case 6:
				drawBackground(g);
				break;
			case 7:
				drawTipScreen(g);
				break;
			case 8:
				Overlay.paint(g);
				break;
			case 9:
				drawIntro(g);
				break;
			default:
				break;
			}
			// The fade mask goes last, over every state.
			drawFade(g);
			return;
		} catch (Exception ex) {
			System.out.println("paint error , ex = " + ex);
		}
		return;
	}

	private static void drawBackground(Graphics g) {
		// Pause screen: black, with one centred message until a key is pressed.
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xFFF000);
		g.drawString("\u6682\u505c\u4e2d\uff0c\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 160, 17);
	}

	// draws the fade mask over the screen while a fade is running
	private static void drawFade(Graphics g) {
		// The loading screen is never masked, and the mask is drawn only while one half of the
		// fade is running.
		if (menuState != 7 && fadeActive) {
			g.setClip(0, 0, 240, 320);
			if (fadingOut || fadingIn) {
				if (fadeFrame != null)
					g.drawRGB(fadeFrame, 0, 240, 0, 0, 240,
							320, true);
			}
		}
	}

    /**
     * Main loop, run until menuState is -1. Each pass shifts keyBuffer so slot 1 holds this
     * frame's press and slot 0 the held key. It routes slot 1 by the open dialog or menuState,
     * runs update, repaints and waits for the paint, then sleeps to fill 50 ms. Input errors are
     * printed with the state, and the frame goes on.
     */
    public final void run() {
        while (menuState != -1) {
            try {
                long startTime = System.currentTimeMillis();
                // Slot 2 is cleared after the copy, so a press is seen once even if the key stays
                // down.
                keyBuffer[1] = keyBuffer[2];
                keyBuffer[0] = keyBuffer[3];
                keyBuffer[2] = 0;
                try {
                    // An open Keys dialog or popup takes every key, and the state machine
                    // below receives nothing until it closes.
                    if (Keys.showing) {
                        if (Keys.confirmMode) {
                            audio.handleConfirmKey(keyBuffer[1]);
                        } else {
                            audio.handleKey(keyBuffer[1]);
                        }
                    } else if (Keys.alerting) {
                        Keys.handlePopupKey(keyBuffer[1]);
                    } else {
                        switch (menuState) {
                            case 1:
                                {
                                    // 是否开启声音
                                    int key = keyBuffer[1];
                                    // Sound on sets volume 60 and starts track -1. Sound off sets
                                    // volume 0. Both then start the fade with startFade().
                                    if (!fadingIn) {
                                        switch (key) {
                                            case 5:
                                                Sound.enabled = true;
                                                Sound.volume = 60;
                                                Sound.play(-1);
                                                startFade();
                                                break;
                                            case 6:
                                                Sound.enabled = false;
                                                Sound.volume = 0;
                                                startFade();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }
                            case 3:
                                // No menu keys are taken while a fade runs.
                                if (!fadeActive) {
                                    if (this.titleReady) {
                                        int key = keyBuffer[1];
                                        // Menu keys are ignored while busy is nonzero.
                                        if (busy == 0) {
                                            switch (subMenuState) {
                                                case 0:
                                                    switch (key) {
                                                        case 3:
                                                            // Keys 3 and 4 step through the seven entries with
                                                            // GameResourceLoader.cycleDown and cycleUp.
                                                            selectedOption = GameResourceLoader.cycleDown(0, mainMenuItems.length - 1, selectedOption);
                                                            break;
                                                        case 4:
                                                            selectedOption = GameResourceLoader.cycleUp(0, mainMenuItems.length - 1, selectedOption);
                                                            break;
                                                        case 5:
                                                            // Once armed, any confirm acts on option 2.
                                                            if (confirmed) {
                                                                selectedOption = 2;
                                                            }
                                                            switch (selectedOption) {
                                                                case 0:
                                                                    changeState(9);
                                                                    break;
                                                                case 1:
                                                                    {
                                                                        // Slot data is read before the slot list opens on
                                                                        // the first slot.
                                                                        GameResourceLoader.loadSlotTimes();
                                                                        subMenuState = 2;
                                                                        fileIndex = 0;
                                                                        loadFailed = 0;
                                                                        break;
                                                                    }
                                                                case 2:
                                                                    // The first confirm on this entry only arms
                                                                    // confirmed. A second confirm is needed to
                                                                    // leave.
                                                                    if (!confirmed) {
                                                                        confirmed = true;
                                                                        break;
                                                                    }
                                                                    try {
                                                                        Sound.stop();
                                                                        // menuState is set before the request, so the loop
                                                                        // ends after this frame even if platformRequest
                                                                        // throws.
                                                                        menuState = -1;
                                                                        MyMIDlet.instance.platformRequest(Links.gameHallUrl());
                                                                        break;
                                                                    } catch (Exception e) {
                                                                        System.out.println(new StringBuffer()
                                                                                .append("visit QQGAME ex = ").append(e)
                                                                                .toString());
                                                                        break;
                                                                    }
                                                                case 3:
                                                                    subMenuState = 3;
                                                                    break;
                                                                case 4:
                                                                    subMenuState = 4;
                                                                    // The page limit counts full pages: 18 lines give 1
                                                                    // and 20 lines give 2.
                                                                    if ((helpLines = GameResourceLoader.wrapText(helpText, smallFont, helpWrapWidth, '@')).length % helpLinesPerPage
                                                                            == 0) {
                                                                        helpPageLimit = helpLines.length / helpLinesPerPage - 1;
                                                                        break;
                                                                    }
                                                                    helpPageLimit = helpLines.length / helpLinesPerPage;
                                                                    break;
                                                                case 5:
                                                                    subMenuState = 5;
                                                                    break;
                                                                case 6:
                                                                    Sound.stop();
                                                                    // Ends the loop; run then calls MyMIDlet.quit.
                                                                    menuState = -1;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            break;
                                                        case 6:
                                                            // Key 6 disarms the confirmation and leaves the
                                                            // cursor on option 2.
                                                            if (confirmed) {
                                                                selectedOption = 2;
                                                            }
                                                            confirmed = false;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 2:
                                                    // 读档界面
                                                    if (loadFailed == 0) {
                                                        switch (key) {
                                                            case 1:
                                                                fileIndex = GameResourceLoader.cycleDown(0, GameResourceLoader.saveSlotNames.length - 1, fileIndex);
                                                                break;
                                                            case 2:
                                                                fileIndex = GameResourceLoader.cycleUp(0, GameResourceLoader.saveSlotNames.length - 1, fileIndex);
                                                                break;
                                                            case 5:
                                                                // Only a slot with stored info can be loaded.
                                                                if (!GameResourceLoader.saveSlotInfos[fileIndex].equals("")) {
                                                                    loadSave(fileIndex);
                                                                }
                                                                break;
                                                            case 6:
                                                                subMenuState = 0;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    }
                                                    if (key != 0) {
                                                        loadFailed = 0;
                                                    }
                                                    break;
                                                case 3:
                                                    // 音量设置
                                                    switch (key) {
                                                        case 3:
                                                            // Volume falls by 10; at 0 the sound is switched off
                                                            // and stopped.
                                                            Sound.changeVolume(-10);
                                                            if (Sound.volume == 0) {
                                                                Sound.enabled = false;
                                                                Sound.stop();
                                                            }
                                                            break;
                                                        case 4:
                                                            // From 0, the sound restarts at level 0 and then
                                                            // rises to 10.
                                                            if (Sound.volume == 0) {
                                                                Sound.enabled = true;
                                                                Sound.play(-1);
                                                                Sound.volumeControl.setLevel(0);
                                                                Sound.volume = 0;
                                                            }
                                                            Sound.changeVolume(10);
                                                            break;
                                                        case 6:
                                                            subMenuState = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 4:
                                                    // 帮助翻页
                                                    switch (key) {
                                                        case 1:
                                                        case 3:
                                                            // Keys 1 and 3 page back and keys 2 and 4 page
                                                            // forward, clamped to 0 and helpPageLimit.
                                                            if (--helpPage < 0) {
                                                                helpPage = 0;
                                                            }
                                                            break;
                                                        case 2:
                                                        case 4:
                                                            if (++helpPage > helpPageLimit) {
                                                                helpPage = helpPageLimit;
                                                            }
                                                            break;
                                                        case 6:
                                                            subMenuState = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 5:
                                                    switch (key) {
                                                        case 6:
                                                            subMenuState = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                    // Runs only while titleReady is false. The key that opens the
                                    // menu is not used as a command.
                                    if (keyBuffer[1] != 0 && titleAlpha == 255) {
                                        this.titleReady = true;
                                    }
                                }
                                break;
                            case 4:
                                {
                                    // key is this frame's press and heldKey the key still down.
                                    // Only modes 0 and 1 use heldKey, for walking.
                                    int key = keyBuffer[1];
                                    int heldKey = keyBuffer[0];
                                    switch (gameMode) {
                                        case 0:
                                        case 1:
                                            handleKey(key, heldKey);
                                            break;
                                        case 2:
                                            GameMenuScreen.onKeyPressed(key);
                                            break;
                                        case 3:
                                            GameMenuScreen.onShopKey(key);
                                            // keyReleased clears the held slot, so in these modes
                                            // a held key does not carry over into later frames.
                                            // Its argument is ignored.
                                            keyReleased(key);
                                            break;
                                        case 5:
                                            // Any key leaves this screen for the title menu,
                                            // unless fadeActive. Level 1 and track 3 are loaded
                                            // and the story step is reset.
                                            if (key != 0 && !fadeActive) {
                                                changeState(3);
                                                subMenuState = 0;
                                                GameClock.setMapId(1);
                                                Sound.play(3);
                                                phase = 0;
                                            }
                                            break;
                                        case 6:
                                        case 11:
                                            handleSelect(key);
                                            keyReleased(key);
                                            break;
                                        case 9:
                                            // Mode 9 leaves on key 7.
                                            if (key == 7) {
                                                setGameMode((byte) 1);
                                            }
                                            break;
                                        case 13:
                                            // Mode 13 waits for Flags.finished and then returns on
                                            // any key.
                                            if (key != 0 && Flags.finished) {
                                                gameMode = 1;
                                                menuState = 4;
                                                Flags.finished = false;
                                            }
                                            break;
                                        case 15:
                                            // Advances on any key or on its own once ticks
                                            // passes 50.
                                            if (key != 0 || ticks > 50) {
                                                setGameMode((byte) 10);
                                            }
                                            keyReleased(key);
                                            break;
                                        case 16:
                                            // Mode 16 returns to mode 0 on key 5.
                                            if (key == 5) {
                                                setGameMode((byte) 0);
                                            }
                                            keyReleased(key);
                                            break;
                                        case 19:
                                            // Mode 19 returns to mode 1 on any key.
                                            if (key != 0) {
                                                gameMode = 1;
                                                keyReleased(key);
                                            }
                                            break;
                                        case 20:
                                            {
                                                switch (key) {
                                                    case 1:
                                                    case 3:
                                                        // Two choices, indexes 0 and 1. Confirm starts the
                                                        // story branch stored in choiceLines for the
                                                        // chosen index.
                                                        itemIndex = GameResourceLoader.cycleDown(0, 1, itemIndex);
                                                        break;
                                                    case 2:
                                                    case 4:
                                                        itemIndex = GameResourceLoader.cycleUp(0, 1, itemIndex);
                                                        break;
                                                    case 5:
                                                    case 10:
                                                        CartoonDirector.setScriptPos(choiceLines[itemIndex]);
                                                        gameMode = 10;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                        case 21:
                                            {
                                                // 黄金殿堂
                                                switch (key) {
                                                    case 1:
                                                        helpCursor = GameResourceLoader.cycleDown(0, helpItems.length - 1, helpCursor);
                                                        break;
                                                    case 2:
                                                        helpCursor = GameResourceLoader.cycleUp(0, helpItems.length - 1, helpCursor);
                                                        break;
                                                    case 5:
                                                        // Buying needs the left soft key; the other keys
                                                        // that map to 5 do nothing here. Entries 0 and 1
                                                        // show a notice when already bought, and entry 2
                                                        // always calls Keys.purchase.
                                                        if (lastKeyCode == -6) {
                                                            if (purchased) {
                                                                purchased = false;
                                                            } else {
                                                                switch (helpCursor) {
                                                                    case 0:
                                                                        if (Keys.blessingBought) {
                                                                            purchased = true;
                                                                            break;
                                                                        }
                                                                        Keys.purchase(1, 80000);
                                                                        break;
                                                                    case 1:
                                                                        if (Keys.magnetBought) {
                                                                            purchased = true;
                                                                            break;
                                                                        }
                                                                        Keys.purchase(2, 50000);
                                                                        break;
                                                                    case 2:
                                                                        Keys.purchase(3, 50000);
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    case 6:
                                                        // Key 6 first closes the notice. Otherwise it goes
                                                        // back to the shop list with the hall cursor reset.
                                                        if (purchased) {
                                                            purchased = false;
                                                            break;
                                                        }
                                                        helpCursor = 0;
                                                        gameMode = 22;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                        // Mode 22 is the gold shop.
                                        case 22:
                                            handleShopKey(key);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            case 5:
                                // Battle keys use only the new press, so holding a key does not
                                // repeat it.
                                handleKey(keyBuffer[1]);
                                break;
                            case 6:
                                // 暂停后按任意键恢复
                                if (keyBuffer[1] != 0) {
                                    // Any key resumes the saved state and its music.
                                    menuState = pausedState;
                                    Sound.play(pausedState);
                                }
                                break;
                            case 9:
                                {
                                    int key = keyBuffer[1];
                                    if (!fadingIn) {
                                        switch (introStep) {
                                            case 0:
                                                // Key 6 skips the first intro step. It sets up three
                                                // roles and base stats, map 32 and moveTo(190, 250,
                                                // 2, 500) on the lead, and then enters the map
                                                // through the loader.
                                                if (key == 6) {
                                                    initRoles(3);
                                                    initUnits();
                                                    GameClock.setMapId(32);
                                                    partySprites[0].moveTo(190, 250, 2, 500);
                                                    changeState(4);
                                                    setGameMode((byte) 1);
                                                }
                                                break;
                                            case 2:
                                                if (key == 6) {
                                                    // Key 6 on the last page. While
                                                    // CartoonDirector.stepPlayed[19] is -1 this does the
                                                    // same as the skip above. Otherwise it sets up one
                                                    // role, the item names and map 1, resets the intro
                                                    // fields and starts a fade at full black.
                                                    if (CartoonDirector.stepPlayed[19] == -1) {
                                                        initRoles(3);
                                                        initUnits();
                                                        GameClock.setMapId(32);
                                                        partySprites[0].moveTo(190, 250, 2, 500);
                                                        changeState(4);
                                                        setGameMode((byte) 1);
                                                        break;
                                                    }
                                                    GameResourceLoader.itemTexts = GameResourceLoader.readEquipNames(1);
                                                    // menuState is 4 before changeState(4), so the
                                                    // request still goes through the loader.
                                                    menuState = 4;
                                                    initRoles(1);
                                                    initUnits();
                                                    GameClock.setMapId(1);
                                                    partySprites[0].moveTo(69, 139, 2, 500);
                                                    changeState(4);
                                                    setGameMode((byte) 1);
                                                    startFade();
                                                    introStep = 0;
                                                    introPage = 0;
                                                    pageAlpha = 255;
                                                    pageFadingIn = false;
                                                    // fadeLevel starts at 255, so the next update
                                                    // reaches the black peak at once and the fade only
                                                    // has to lighten.
                                                    fadeLevel = 255;
                                                    ticks = 0;
                                                    creditsScroll = 0;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("input error , ex = ").append(e)
                            .append(" mainState = ").append(menuState).toString());
                }
                update();
                repaint();
                serviceRepaints();
                // 每帧至少 50 毫秒
                long frameTime;
                // Frames take at least 50 ms, so the game runs at most 20 frames a second. A
                // slower frame still sleeps 10 ms.
                if ((frameTime = System.currentTimeMillis() - startTime) < 50L) {
                    Thread.yield();
                    Thread.sleep(50L - frameTime);
                    continue;
                }
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                System.out.println(new StringBuffer().append("run thread exception: ").append(e).toString());
            }
        }
        // Reached only after some handler sets menuState to -1.
        MyMIDlet.quit();
    }

    public final void hideNotify() {
        // Pauses with the current state saved, unless already paused. State 6 is entered at once.
        if (menuState != 6) {
            Sound.stop();
            pausedState = menuState;
            changeState(6);
        }
    }

    public final void showNotify() {}

    /**
     * Maps a device key code to an action and stores it for run. Codes 48 to 57 are the digit
     * characters, and 35 and 42 are '#' and '*'. Digits 2, 4, 6, 8 and 5 share actions 1, 3, 4, 2
     * and 5 with the negative codes; 0 gives 7, 1 gives 8, 3 gives 9, '#' gives 11 and '*' gives
     * 12. Unmapped codes give -1, which is non-zero and so counts in every any-key check.
     */
    public final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        int key;
        switch (keyCode) {
            case -7:
                key = 6;
                break;
            case -6:
            case -5:
            case 53:
                key = 5;
                break;
            case -4:
            case 54:
                key = 4;
                break;
            case -3:
            case 52:
                key = 3;
                break;
            case -2:
            case 56:
                key = 2;
                break;
            case -1:
            case 50:
                key = 1;
                break;
            case 13:
                key = -1;
                break;
            case 35:
                key = 11;
                break;
            case 42:
                key = 12;
                break;
            case 48:
                key = 7;
                break;
            case 49:
                key = 8;
                break;
            case 51:
                key = 9;
                break;
            default:
                key = -1;
                break;
        }
        // Written to both slots: 2 for the single press and 3 for the held key.
        keyBuffer[3] = key;
        keyBuffer[2] = key;
    }

    /**
     * Only the held slot is cleared, so a short tap still reaches run through slot 2.
     */
    public final void keyReleased(int keyCode) {
        keyBuffer[3] = 0;
    }

    // 游戏提示界面
    private static void drawTipScreen(Graphics graphics) {
        // A new tip is picked from textTable[8] on the first paint after loading starts.
        if (tipIndex == -1) {
            tipIndex = GameResourceLoader.randomInt(0, textTable[8].length - 1);
            tipLines = GameResourceLoader.wrapText(textTable[8][tipIndex], smallFont, 200, '@');
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(10180602);
        graphics.drawString("\u6e38\u620f\u63d0\u793a", 120, 20, 17);
        graphics.setColor(4252415);
        if (tipIndex != -1) {
            for (int i = 0; i < tipLines.length; i++) {
                graphics.drawString(tipLines[i], 20, 58 + i * smallFont.getHeight(), 20);
            }
        }
        // The bar art, one frame of the 27 px animation strip and the percentage digits are drawn
        // every frame.
        graphics.drawImage(GameResourceLoader.loadingImages[0], 58, 253, 20);
        // frameCycle(24) / 4 picks one 27-pixel frame from the strip. For example, a value of 13
        // gives frame 3, at source x 81.
        GameResourceLoader.drawOffsetImage(graphics, 27 * (frameCycle(24) / 4), 0, 27, 32, 91, 270, GameResourceLoader.loadingImages[1]);
        GameResourceLoader.drawDigits(graphics, loadProgress, 140, 304, 8, 10, GameResourceLoader.loadingImages[2]);
    }

    // 开场剧情画面
    private static void drawIntro(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        switch (introStep) {
            case 0:
                // Picture 1 above, and the page text from y 200 in the colour that step 1 starts
                // from.
                graphics.drawImage(GameResourceLoader.introImages[1], 8, 24, 20);
                graphics.setColor(15696920);
                for (int i = 0; i < infoLines.length; i++) {
                    graphics.drawString(infoLines[i], 30, 200 + i * smallFont.getHeight(), 20);
                }
                // Covers the 210 x 120 text area at (15, 200) with a layer whose alpha is
                // pageAlpha.
                graphics.drawRGB(filledPixels(210, 120, pageAlpha), 0, 210, 15, 200, 210, 120, true);
                return;
            case 1:
                graphics.drawImage(GameResourceLoader.introImages[0], 11, 27, 20);
                // pictureAlpha falls 5 per paint, so picture 1 fades out over about 51 frames and
                // reveals picture 0 under it.
                if ((pictureAlpha -= 5) < 0) {
                    pictureAlpha = 0;
                }
                graphics.drawImage(Image.createRGBImage(imageWithAlpha(GameResourceLoader.introImages[1], pictureAlpha), GameResourceLoader.introImages[1].getWidth(), GameResourceLoader.introImages[1].getHeight(), true), 8,
                        24, 20);
                // The text colour follows pictureAlpha, from (239, 132, 24) at 255 to (123, 82, 0)
                // at 0.
                graphics.setColor(round(239.0 - (1.0 - pictureAlpha / 255.0) * 116.0), round(132.0 - (1.0 - pictureAlpha / 255.0) * 50.0),
                        round(24.0 - (1.0 - pictureAlpha / 255.0) * 24.0));
                for (int i = 0; i < infoLines.length; i++) {
                    graphics.drawString(infoLines[i], 30, 200 + i * smallFont.getHeight(), 20);
                }
                break;
            case 2:
                // The skip image sits 2 px from the bottom right corner, and the text is white
                // from y 60.
                graphics.drawImage(GameResourceLoader.skipImage, 240 - GameResourceLoader.skipImage.getWidth() - 2, 320 - GameResourceLoader.skipImage.getHeight() - 2, 20);
                graphics.setColor(-1);
                for (int i = 0; i < infoLines.length; i++) {
                    graphics.drawString(infoLines[i], 30, 60 + i * smallFont.getHeight(), 20);
                }
                break;
            default:
                break;
        }
    }

    // 软键图标: 0 画左右两个, 1 只画右侧
    private static void drawSoftKeys(Graphics graphics, int mode) {
        graphics.setClip(0, 0, 240, 320);
        if (mode == 0) {
            // Mode 0 draws both buttons, 10 px from the sides and 8 px above the bottom; mode 1
            // draws only the right one.
            graphics.drawImage(GameResourceLoader.buttonImages[0], 10, 320 - GameResourceLoader.buttonImages[0].getHeight() - 8, 20);
            graphics.drawImage(GameResourceLoader.buttonImages[1], 240 - GameResourceLoader.buttonImages[1].getWidth() - 10, 320 - GameResourceLoader.buttonImages[1].getHeight() - 8, 20);
        }
        if (mode == 1) {
            graphics.drawImage(GameResourceLoader.buttonImages[1], 240 - GameResourceLoader.buttonImages[1].getWidth() - 10, 320 - GameResourceLoader.buttonImages[1].getHeight() - 8, 20);
        }
    }

    // 以 (x, y) 为顶点画一个倒三角标记
    private static void drawMarker(Graphics graphics, int x, int y, int unusedA, int color, int unusedB) {
        graphics.setColor(color);
        // Rows y to y - 3 are 1, 3, 5 and 7 px wide.
        for (int i = 0; i < 4; i++) {
            graphics.drawLine(x - i, y - i, x + i, y - i);
        }
    }

    /**
     * Loads a save slot and enters the map through the loader. On failure only loadFailed is set
     * and the slot screen stays. Maps 1, 7, 13 and every sixth map after them use mode 0, the
     * others mode 1.
     */
    public static void loadSave(int slot) {
        if (!GameResourceLoader.loadGame(slot)) {
            loadFailed = 1;
            return;
        }
        Flags.dialogShown = false;
        Flags.dialogPending = false;
        Flags.dialogActive = false;
        localizedText = GameResourceLoader.readDialogText();
        GameResourceLoader.itemTexts = GameResourceLoader.readEquipNames(1);
        SaveManager.loadRole(airship.typeId);
        battleListIndex = 0;
        battleListRow = 0;
        partySprites[0].resetMotion();
        if ((GameClock.getMapId() - 1) % 6 == 0) {
            gameMode = 0;
        } else {
            gameMode = 1;
        }
        changeState(4);
    }

    // 黄金商城
    private static void drawShop(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawFrame(graphics, 78, 18, 84, 22, 1);
        graphics.setColor(16776960);
        graphics.drawString("\u9ec4\u91d1\u5546\u57ce", 120, 20, 17);
        graphics.setColor(65280);
        for (int i = 0; i < shopItems.length; i++) {
            graphics.drawString(shopItems[i], 120, 81 + i * 30, 17);
        }
        graphics.setColor(16711680);
        // The selected entry is drawn again in red over the green list, with a box around it.
        graphics.drawString(shopItems[slotIndex], 120, 81 + slotIndex * 30, 17);
        graphics.setColor(16753920);
        graphics.drawRect(20, 77 + slotIndex * 30, 200, 26);
        graphics.setColor(16777159);
        graphics.drawString("\u67e5\u770b", 1, 320 - smallFont.getHeight(), 20);
        graphics.drawString("\u8fd4\u56de", 240 - smallFont.stringWidth("\u53d6\u6d88"), 320 - smallFont.getHeight(), 20);
    }

    /**
     * Keys in the gold shop. Keys 1 and 2 move the cursor. The left soft key buys entry 0 or opens
     * the hall for entry 1. Key 6 returns to the map in mode 1.
     */
    private static void handleShopKey(int key) {
        switch (key) {
            case 1:
                slotIndex = GameResourceLoader.cycleDown(0, shopItems.length - 1, slotIndex);
                return;
            case 2:
                slotIndex = GameResourceLoader.cycleUp(0, shopItems.length - 1, slotIndex);
                return;
            case 5:
                // Only the left soft key confirms.
                if (lastKeyCode == -6) {
                    switch (slotIndex) {
                        case 0:
                            audio.request(1, 2);
                            return;
                        case 1:
                            gameMode = 21;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 6:
                if (Keys.fromGame) {
                    gameMode = (byte) previousMode;
                }
                slotIndex = 0;
                gameMode = 1;
                break;
            default:
                break;
        }
    }

    // 黄金殿堂
    private static void drawHall(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // The notice replaces the whole list while purchased is set.
        if (purchased) {
            graphics.setColor(16776960);
            graphics.drawString("\u60a8\u5df2\u8d2d\u4e70\u6b64\u529f\u80fd", 120, 60, 17);
            graphics.drawString("\u4e0d\u9700\u8981\u91cd\u590d\u5f00\u542f", 120, 80, 17);
            graphics.setColor(16777159);
            graphics.drawString("\u786e\u5b9a", 1, 320 - smallFont.getHeight(), 20);
            graphics.drawString("\u8fd4\u56de", 240 - smallFont.stringWidth("\u53d6\u6d88"), 320 - smallFont.getHeight(), 20);
            return;
        }
        drawFrame(graphics, 78, 18, 84, 22, 1);
        graphics.setColor(16776960);
        graphics.drawString("\u9ec4\u91d1\u6bbf\u5802", 120, 20, 17);
        graphics.setColor(65280);
        for (int i = 0; i < helpItems.length; i++) {
            graphics.drawString(helpItems[i], 120, 81 + i * 30, 17);
        }
        graphics.setColor(16711680);
        // Same list layout as the shop: entries 30 px apart from y 81, with the selected one in
        // red inside a box.
        graphics.drawString(helpItems[helpCursor], 120, 81 + helpCursor * 30, 17);
        graphics.setColor(16753920);
        graphics.drawRect(20, 77 + helpCursor * 30, 200, 26);
        graphics.setColor(16777159);
        graphics.drawString("\u67e5\u770b", 1, 320 - smallFont.getHeight(), 20);
        graphics.drawString("\u8fd4\u56de", 240 - smallFont.stringWidth("\u53d6\u6d88"), 320 - smallFont.getHeight(), 20);
    }


    private static void drawHintDialog(Graphics g) {
        drawFrame(g, 12, 145, 216, 28, 1);
        g.setClip(0, 0, 240, 320);
        g.setColor(16773120);

        // The y is (320 - font height) >> 1, because - binds before >>. With a 16 px font it is
        // 152, inside the frame from 145 to 173.
        g.drawString(dialogTitle, 120, 320 - smallFont.getHeight() >> 1, 17);
    }




    private static void drawCredits(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        // Drawing is clipped to a band from y 30 to y 290.
        g.setClip(0, 30, 240, 320 - (30 * 2));
        for (int i = 0; i < infoLines.length; i++) {
            String line = infoLines[i];
            // Each line starts one screen height down and moves up as creditsScroll grows. With a 16 px
            // font, line 2 at creditsScroll = 100 sits at y = 320 - 100 + 32 = 252.
            int y = 320 - creditsScroll + i * smallFont.getHeight();
            int white = 16777215;
            g.setFont(smallFont);
            // shadow first, then the white line on top
            g.setColor(0);
            g.drawString(line, 31, y + 1, 20);
            g.setColor(white);
            g.drawString(line, 30, y, 20);
        }
    }


    // full-screen black layer whose alpha is the current fade level
    private static int[] buildFadeLayer() {
        int[] pixels = new int[240 * 320];
        for (int i = 0; i < 240 * 320; i++) {
            // RGB stays 0 and only the top alpha byte changes, giving black at transitionAlpha opacity
            // (0..255). A new 76,800-entry array is made on every call.
            pixels[i] = transitionAlpha << 24;
        }
        return pixels;
    }


    /**
     * Draws one frame of the transition named by busy. Strip modes 1 to 4 take their progress from
     * ticks, while the square, arc and alpha modes keep their own counters. Each covering mode,
     * when complete, runs completeStage or resetLevel as chosen and switches to its uncovering
     * partner.
     */
    private final void drawTransition(Graphics g) {
        int offset = ticks, parity = 1;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        switch (busy) {

            case 1:
                int pos = 312;
                for (int n = 0; n < 14; n++) {
                    // Each strip's offset grows by 1 and 2 in turn, so higher strips are thinner
                    // and vanish first. At ticks 0 the first strip spans y 292, 38 high.
                    g.fillRect(0, pos + offset - 20, 240, 38 - offset);
                    offset += ((parity != 0) ? 1 : 2);
                    parity = (parity == 0) ? 1 : 0;
                    if (offset < 0) offset = 0;
                    pos -= 24;
                }
                // Over the 14 strips the offset rises by 7*1 + 7*2 = 21, so this transition ends
                // once ticks reaches 29.
                if (offset >= 50) {
                    busy = 0;
                    return;
                }
                break;


            case 2:
                pos = 0;
                for (int n = 0; n < 14; n++) {
                    // Strip n starts at y 24n, with a height of ticks less its share of 21,
                    // clamped at 0.
                    g.fillRect(0, pos, 240, offset);
                    offset -= ((parity != 0) ? 1 : 2);
                    parity = (parity == 0) ? 1 : 0;
                    if (offset < 0) offset = 0;
                    pos += 24;
                }
                // Over the 14 strips the offset falls by 21, so the cover is complete once ticks
                // reaches 45 (45 - 21 = 24).
                if (offset >= 24) {
                    if (winPending) {
                        completeStage();
                    } else if (losePending) {
                        resetLevel();
                    }
                    busy = 1;
                    ticks = 0;
                    return;
                }
                break;


            case 3:
                pos = 220;
                for (int n = 0; n < 11; n++) {
                    // Columns run leftwards from x 210, 22 px apart, each 30 - offset wide, with
                    // larger offsets further left.
                    g.fillRect(pos + offset - 10, 0, 30 - offset, 320);
                    offset += ((parity != 0) ? 1 : 2);
                    parity = (parity == 0) ? 1 : 0;
                    if (offset < 0) offset = 0;
                    pos -= 22;
                }
                // The 11 columns add 6*1 + 5*2 = 16, so this transition ends once ticks reaches
                // 34.
                if (offset >= 50) {
                    busy = 0;
                    return;
                }
                break;


            case 4:
                pos = 0;
                for (int n = 0; n < 11; n++) {
                    // Column n starts at x 22n, with a width of ticks less its share of 16,
                    // clamped at 0.
                    g.fillRect(pos, 0, offset, 320);
                    offset -= ((parity != 0) ? 1 : 2);
                    parity = (parity == 0) ? 1 : 0;
                    if (offset < 0) offset = 0;
                    pos += 22;
                }
                // The 11 columns subtract 16, so the cover is complete once ticks reaches 38 (38
                // - 16 = 22).
                if (offset >= 22) {
                    if (winPending) {
                        completeStage();
                    } else if (losePending) {
                        resetLevel();
                    }
                    busy = 3;
                    ticks = 0;
                    return;
                }
                break;


            case 5:
                // Squares shrink by 2 per frame from 20, and the mode ends at 0 after ten frames.
                mapStep -= 2;
                if (mapStep <= 0) {
                    mapStep = 0;
                    busy = 0;
                }
                // There are 16 x 21 cells of 16 px, reaching 256x336 so the whole 240x320 screen
                // is covered. Each square of side mapStep is centred in its cell. At 20 the
                // squares are wider than a cell, so they overlap and leave no gaps.
                for (int col = 0; col <= 15; col++) {
                    for (int row = 0; row <= 20; row++) {
                        g.fillRect(col * 16 + (8 - (mapStep >> 1)), row * 16 + (8 - (mapStep >> 1)), mapStep, mapStep);
                    }
                }
                break;


            case 6:
                // Squares grow by 2 per frame. Past 20 the chosen stage handler runs and mode 5
                // takes over.
                mapStep += 2;
                if (mapStep > 20) {
                    mapStep = 20;
                    if (winPending) {
                        completeStage();
                    } else if (losePending) {
                        resetLevel();
                    }
                    busy = 5;
                }
                for (int col = 0; col <= 15; col++) {
                    for (int row = 0; row <= 20; row++) {
                        g.fillRect(col * 16 + (8 - (mapStep >> 1)), row * 16 + (8 - (mapStep >> 1)), mapStep, mapStep);
                    }
                }
                break;


            case 7:
                mapStep -= 18;
                // The 480 px circle is centred at (120, 160) with radius 240, more than the 200 px
                // to each corner, so a full arc covers the screen. The angle falls 18 per frame,
                // 20 frames from 360.
                g.fillArc(-120, -80, 480, 480, 0, mapStep);
                if (mapStep <= 0) {
                    mapStep = 0;
                    busy = 0;
                    return;
                }
                break;


            case 8:
                mapStep += 18;
                // A negative arc angle sweeps clockwise. From 0 it reaches 378 on the 21st frame,
                // is capped at 360, and mode 7 unwinds it.
                g.fillArc(-120, -80, 480, 480, 0, -mapStep);
                if (mapStep > 360) {
                    mapStep = 360;
                    if (winPending) {
                        completeStage();
                    } else if (losePending) {
                        resetLevel();
                    }
                    busy = 7;
                    return;
                }
                break;


            case 9:
                // Alpha falls 25 per frame, taking eleven frames from 255 to 0.
                if ((transitionAlpha -= 25) <= 0) {
                    transitionAlpha = 0;
                    busy = 0;
                }
                g.drawRGB(buildFadeLayer(), 0, 240, 0, 0, 240, 320, true);
                return;


            case 10:
                // Alpha rises 25 per frame and passes 255 on the eleventh frame. At 255 the screen
                // is also filled black.
                if ((transitionAlpha += 25) > 255) {
                    transitionAlpha = 255;
                    if (winPending) {
                        completeStage();
                    } else if (losePending) {
                        resetLevel();
                    }
                    busy = 9;
                }
                if (transitionAlpha == 255) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                g.drawRGB(buildFadeLayer(), 0, 240, 0, 0, 240, 320, true);
                return;


            // pick a random closing transition, then run the matching handler at its end
            case 66:
                losePending = true;
                busy = comboSteps[GameResourceLoader.randomInt(0, comboSteps.length - 1)];
                return;


            case 88:
                winPending = true;
                busy = comboSteps[GameResourceLoader.randomInt(0, comboSteps.length - 1)];
                return;


            case 0:
                return;
        }
    }


    /**
     * Returns from a won battle to the map. Fight images are freed, and map mode 1 and its music
     * resume without the loader. A finished scene task switches to hint mode 19 before the stage
     * trigger is checked.
     */
    private static void completeStage() {
        enemyAttacking = false;
        GameResourceLoader.releaseFightImages();
        gameMode = 1;
        menuState = 4;
        Sound.play(4);
        ticks = 0;
        frameCounter = 0;
        winPending = false;
        if (SceneManager.isTaskActive() && SceneManager.isTaskFinished()) {
            SceneManager.setTaskFinished(false);
            setGameMode((byte) 19);
            dialogTitle = "任务要求已经达到";
        }
        CartoonDirector.checkStageTrigger();
    }


    /**
     * Returns from a lost battle. Fallen fighters are revived, the row 1 NPC at selectedIndex is
     * shown again in state 2, and the map resumes in mode 1 with its music.
     */
    private static void resetLevel() {
        reviveFallenUnits();
        GameResourceLoader.releaseFightImages();
        enemyAttacking = false;
        grid[1][selectedIndex].active = true;
        grid[1][selectedIndex].setState((byte) 2);
        setGameMode((byte) 1);
        menuState = 4;
        Sound.play(4);
        ticks = 0;
        losePending = false;
    }


    /**
     * Base stats for a new game. After the two indexes and the position, the arguments follow the
     * order handleKey(int, int) fills from level, exp, hp, maxHp, mp, maxMp, hitRate, attack,
     * defense, speed, dodge, luck and magic. Unit 0 starts at level 1 with 130 hp and 80 mp; units
     * 1 and 2 start at level 5.
     */
    private static void initUnits() {
        units[0].init(0, 0, slotPositions[0], slotPositions[1], 1, 0, 130, 130, 80, 80, 0, 12, 0, 4, 20, 5, 20);
        units[1].init(1, 1, slotPositions[2], slotPositions[3], 5, 0, 180, 180, 200, 200, 0, 20, 0, 3, 5, 3, 30);
        units[2].init(2, 2, slotPositions[4], slotPositions[5], 5, 0, 170, 170, 160, 160, 0, 16, 0, 5, 30, 4, 60);
        ItemStore.reset();
    }


    /**
     * Draws the battle screen for the current phase, then the battle sprites and any transition on
     * top.
     */
    private void drawBattleScreen(Graphics g) {
        switch (phase) {
            case 13:
                paintSelectMenu(g);
                break;


            case 9:
                drawHeroSlot(g);
                break;


            case 12:
                drawHeroSlot(g);
                break;


            case 5:
                drawFightGoodsPanel(g);
                break;


            case 1:
            case 7:
                if (!GameResourceLoader.loading) {
                    drawHud(g);
                    drawEffects(g);
                    paintStatusBar(g);
                    // Phase 1 shows the hint to turn auto battle on while autoBattle is set, and
                    // the hint to turn it off while it runs.
                    if (phase == 1) {
                        if (autoBattle && !Control.autoBattleOn) {
                            drawFrame(g, 0, 320 - 30, 240, 30, 0);
                            g.setColor(65280);
                            g.drawString("0键开启自动战斗", 240 / 2, 320 - smallFont.getHeight() - 3, 17);
                        }
                        if (Control.autoBattleOn) {
                            drawFrame(g, 0, 320 - 30, 240, 30, 0);
                            g.setColor(16753920);
                            g.drawString("0键退出自动战斗", 240 / 2, 320 - smallFont.getHeight() - 3, 17);
                        }
                    }
                }
                break;


            case 14:
                drawBattleScene(g);
                drawTurnBar(g);
                drawDialog(g);
                break;


            case 8:
                g.setClip(0, 0, 240, 320);
                drawBattleScene(g);
                drawTurnBar(g);
                drawFrame(g, 30, 120, 180, 48, 0);
                g.setColor(16711680);
                g.drawString("此功能暂未获得", 120, 132, 17);
                break;


            case 3:
            case 11:
                drawBattleScene(g);
                drawTurnBar(g);
                g.setClip(0, 0, 240, 320);
                if (phase == 11) {
                    drawFrame(g, 30, 120, 180, 48, 0);
                    g.setColor(16711680);
                    g.drawString("魔法不足", 120, 132, 17);
                    break;
                }
                // The box is drawn from the (45,68) origin, which is put back at the end.
                g.translate(45, 68);
                // Skill panel: mirrored halves of the frame art, header images from the first two
                // quarters of fightMenuImages[6], three rows and a scroll bar over the four
                // skills.
                g.drawImage(GameResourceLoader.fightMenuImages[4], 0, 0, 20);
                GameResourceLoader.drawClipped(g, 0, 0, GameResourceLoader.fightMenuImages[4].getWidth(), GameResourceLoader.fightMenuImages[4].getHeight(), GameResourceLoader.fightMenuImages[4].getWidth(), 0, GameResourceLoader.fightMenuImages[4], 2);
                g.drawImage(GameResourceLoader.fightMenuImages[10], 0, GameResourceLoader.fightMenuImages[4].getHeight(), 20);
                GameResourceLoader.drawClipped(g, 0, 0, GameResourceLoader.fightMenuImages[10].getWidth(), GameResourceLoader.fightMenuImages[10].getHeight(), GameResourceLoader.fightMenuImages[10].getWidth(), GameResourceLoader.fightMenuImages[4].getHeight(), GameResourceLoader.fightMenuImages[10], 2);
                g.drawImage(GameResourceLoader.fightMenuImages[11], 145, 25, 20);
                GameResourceLoader.drawOffsetImage(g, 0, 0, GameResourceLoader.fightMenuImages[6].getWidth(), GameResourceLoader.fightMenuImages[6].getHeight() / 4, 40, 6, GameResourceLoader.fightMenuImages[6]);
                GameResourceLoader.drawOffsetImage(g, 0, GameResourceLoader.fightMenuImages[6].getHeight() / 4, GameResourceLoader.fightMenuImages[6].getWidth(), GameResourceLoader.fightMenuImages[6].getHeight() / 4, 114, 6, GameResourceLoader.fightMenuImages[6]);
                for (int i = 0; i < 3; i++) {
                    g.drawImage(GameResourceLoader.fightMenuImages[7], 0, 25 + i * GameResourceLoader.fightMenuImages[7].getHeight(), 20);
                }
                drawProgressBar(g, 147, 27, 71, battleListIndex, maxColumns);
                for (int i = 0; i < 3; i++) {
                    // Each hero owns maxColumns entries, and the three visible rows start at
                    // battleListIndex - battleListRow. For example, hero 1 with battleListIndex = 2
                    // and battleListRow = 1 shows textTable[5][5..7].
                    drawOutlinedText(g, textTable[5][i + Fighter.current * maxColumns + battleListIndex - battleListRow], 54, 29 + i * 25, 3149840, 16315392, 17);
                    short value = 0;
                    int xShift = 0;
                    switch (Fighter.current) {
                        case 0:
                            value = StageManager.firstHeroCosts[i + (battleListIndex - battleListRow)];
                            break;
                        case 1:
                            value = StageManager.secondHeroCosts[i + (battleListIndex - battleListRow)];
                            break;
                        case 2:
                            value = StageManager.thirdHeroCosts[i + (battleListIndex - battleListRow)];
                            break;
                    }
                    // Values of three or more digits move 3 px left.
                    if ((value + "").length() > 2) xShift = -3;
                    GameResourceLoader.drawDigits(g, value, xShift + 119, 32 + i * 25, GameResourceLoader.numImages[2].getWidth() / 11, GameResourceLoader.numImages[2].getHeight(), GameResourceLoader.numImages[2]);
                    g.setClip(0, 0, 240, 320);
                }
                g.drawImage(GameResourceLoader.fightMenuImages[12], 0, 25 + battleListRow * 25, 20);
                // Description of the selected skill, wrapped at 136 px with '&' as a forced break.
                String[] lines = GameResourceLoader.wrapText(textTable[6][battleListIndex + Fighter.current * maxColumns], smallFont, 136, '&');
                for (int i = 0; i < lines.length; i++) {
                    drawOutlinedText(g, lines[i], 13, 106 + i * 19, 3149840, -1, 20);
                }
                g.translate(-45, -68);
                break;


            case 6:
                drawHud(g);
                drawEffects(g);
                drawResult(g);
                break;


            case 4:
                paintTargetHighlight(g);
                drawEffects(g);
                break;


            case 0:
            case 10:
                drawBattleScene(g);
                drawTurnBar(g);
                if (phase == 10) {
                    drawFrame(g, 30, 120, 180, 48, 0);
                    g.setColor(16711680);
                    g.drawString("怒气不足", 120, 132, 17);
                } else {
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(GameResourceLoader.fightSelectImages[6], (0 + 240) / 2, 43, 17);
                    // Six command positions around the ring as x, y pairs. The selected command is
                    // drawn 2 px left and 26 px up with its animation.
                    int[] coords = {108, 77, 171, 103, 171, 184, 108, 208, 47, 184, 47, 103};
                    // the selected slot shows one of four animation frames
                    if (frameCycle(8) < 2) {
                        // frameCycle(8) shows each of the four cells for two frames.
                        GameResourceLoader.drawOffsetImage(g, 0, 0, GameResourceLoader.fightSelectImages[commandCursor].getWidth() / 4, GameResourceLoader.fightSelectImages[commandCursor].getHeight(), coords[commandCursor << 1] - 2, coords[(commandCursor << 1) + 1] - 26, GameResourceLoader.fightSelectImages[commandCursor]);
                    } else if (frameCycle(8) < 4) {
                        GameResourceLoader.drawOffsetImage(g, GameResourceLoader.fightSelectImages[commandCursor].getWidth() / 4, 0, GameResourceLoader.fightSelectImages[commandCursor].getWidth() / 4, GameResourceLoader.fightSelectImages[commandCursor].getHeight(), coords[commandCursor << 1] - 2, coords[(commandCursor << 1) + 1] - 26, GameResourceLoader.fightSelectImages[commandCursor]);
                    } else if (frameCycle(8) < 6) {
                        GameResourceLoader.drawOffsetImage(g, GameResourceLoader.fightSelectImages[commandCursor].getWidth() / 4 << 1, 0, GameResourceLoader.fightSelectImages[commandCursor].getWidth() / 4, GameResourceLoader.fightSelectImages[commandCursor].getHeight(), coords[commandCursor << 1] - 2, coords[(commandCursor << 1) + 1] - 26, GameResourceLoader.fightSelectImages[commandCursor]);
                    } else if (frameCycle(8) < 8) {
                        GameResourceLoader.drawOffsetImage(g, GameResourceLoader.fightSelectImages[commandCursor].getWidth() / 4 * 3, 0, GameResourceLoader.fightSelectImages[commandCursor].getWidth() / 4, GameResourceLoader.fightSelectImages[commandCursor].getHeight(), coords[commandCursor << 1] - 2, coords[(commandCursor << 1) + 1] - 26, GameResourceLoader.fightSelectImages[commandCursor]);
                    }

                    // Each command's label is one sixth of fightSelectImages[7], cut by rows.
                    for (int i = 0; i < 6; i++) {
                        GameResourceLoader.drawOffsetImage(g, 0, GameResourceLoader.fightSelectImages[7].getHeight() / 6 * i, GameResourceLoader.fightSelectImages[7].getWidth(), GameResourceLoader.fightSelectImages[7].getHeight() / 6, coords[i << 1], coords[(i << 1) + 1], GameResourceLoader.fightSelectImages[7]);
                    }
                }
                drawEffects(g);
                break;
        }


        // Front, back and shot sprites go over every phase's screen.
        drawBattleSprites(g);

        drawTransition(g);
    }




    /**
     * Draws result page exitCounter over the sorted sprites. A page with nothing to show moves
     * exitCounter on and returns without text for that frame. Units that got no experience skip
     * both their pages, a unit that did not gain a level skips its second page, and empty reward
     * slots skip their item page.
     */
    private void drawResult(Graphics g) {
        drawSortedSprites(g);
        // The box is drawn for pages 0 to 10.
        if (exitCounter < 11) drawFrame(g, 30, 120, 180, 48, 0);
        g.setColor(16766720);
        switch (exitCounter) {
            case 0:
                g.drawString("战斗胜利", 120, 132, 17);
                break;


            case 1:
                if (!survived[0]) {
                    exitCounter = 3;
                    return;
                }
                // The experience line divides battleExp by survivorCount again, giving the same
                // share that handleEvent(6) added.
                g.drawString("卡迪利", 120, 124, 17);
                g.drawString(
                        "获得经验" + ((GameResourceLoader.battleExp / GameResourceLoader.survivorCount)), 120, 144, 17);
                break;


            case 2:
                if (units[0].oldLevel < units[0].level) {
                    g.drawString("卡迪利", 120, 124, 17);
                    g.drawString(
                            "等级提升至" + units[0].level + "级", 120, 144, 17);
                    break;
                }
                exitCounter = 3;
                break;


            case 3:
                if (!survived[1]) {
                    exitCounter = 5;
                    return;
                }
                g.drawString("艾迪", 120, 124, 17);
                g.drawString(
                        "获得经验" + ((GameResourceLoader.battleExp / GameResourceLoader.survivorCount)), 120, 144, 17);
                break;


            case 4:
                if (units[1].oldLevel < units[1].level) {
                    g.drawString("艾迪", 120, 124, 17);
                    g.drawString(
                            "等级提升至" + units[1].level + "级", 120, 144, 17);
                    break;
                }
                exitCounter = 5;
                break;


            case 5:
                if (!survived[2]) {
                    exitCounter = 7;
                    return;
                }
                g.drawString("莉莉", 120, 124, 17);
                g.drawString(
                        "获得经验" + ((GameResourceLoader.battleExp / GameResourceLoader.survivorCount)), 120, 144, 17);
                break;


            case 6:
                if (units[2].oldLevel < units[2].level) {
                    g.drawString("莉莉", 120, 124, 17);
                    g.drawString(
                            "等级提升至" + units[2].level + "级", 120, 144, 17);
                    break;
                }
                exitCounter = 7;
                break;


            case 7:
                g.drawString("获得金钱" + GameResourceLoader.battleGold, 120, 132, 17);
                break;


            case 8:
                // A value of -1 in rewardItems means that slot holds no item.
                if (rewardItems[0] == -1) {
                    exitCounter = 9;
                    return;
                }
                g.drawString("获得物品", 120, 124, 17);
                GameMenuScreen.pickRarityColor(rewardItems[0]);
                g.setColor(GameMenuScreen.itemColor);
                g.drawString(GameResourceLoader.itemTexts[rewardItems[0]], 120, 144, 17);
                break;


            case 9:
                if (rewardItems[1] == -1) {
                    exitCounter = 10;
                    return;
                }
                g.drawString("获得物品", 120, 124, 17);
                GameMenuScreen.pickRarityColor(rewardItems[1]);
                g.setColor(GameMenuScreen.itemColor);
                g.drawString(GameResourceLoader.itemTexts[rewardItems[1]], 120, 144, 17);
                break;


            case 10:
                // When the last item page is empty it starts the win transition itself; otherwise
                // handleKey starts it on the 11th key.
                if (rewardItems[2] == -1) {
                    exitCounter = 11;
                    ticks = 0;
                    frameCounter = 0;
                    busy = 88;
                    return;
                }
                g.drawString("获得物品", 120, 124, 17);
                GameMenuScreen.pickRarityColor(rewardItems[2]);
                g.setColor(GameMenuScreen.itemColor);
                g.drawString(GameResourceLoader.itemTexts[rewardItems[2]], 120, 144, 17);
                break;
        }
    }




    private static void drawGameOver(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawOutlinedText(g, "游戏失败", 240 / 2, 100, -1, 16711680, 17);
    }


    /**
     * Starts a fade from the current fadeLevel; update does the rest.
     */
    static void startFade() {
        fadeActive = true;
        fadingIn = true;
    }


    /**
     * Only the first activeFighters units and the first enemyCount enemies are updated.
     */
    private static void updateActors() {
        for (int i = 0; i < activeFighters; i++) {
            if (units[i].active) units[i].update();
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].active) enemies[i].update(i);
        }
    }


    /**
     * Checks all three units, whether or not they are in the party.
     */
    private static void reviveFallenUnits() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].state == 8) {
                units[i].setState((byte) 0);
                units[i].subState = 1;
            }
        }

    }


    /**
     * Returns true while any enemy is out of state 0, any effect is playing, any unit is in a
     * state other than 0 or 8, or effect 36 or 37 is current. Every frontEffects and units entry must
     * be non-null.
     */
    static boolean isBattleActive() {
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].active && enemies[i].state != 0) return true;
        }
        for (int i = 0; i < frontEffects.length; i++) {
            if (frontEffects[i].active) return true;
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i].active && units[i].state != 0 && units[i].state != 8) return true;
        }
        if (EffectPlayer.currentEffectId != 36 && EffectPlayer.currentEffectId != 37) {
            return false;
        }
        return true;
    }


    /**
     * Leaves activeIndex unchanged when no enemy is active.
     */
    private static void targetFirstLiveEnemy() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].active) {
                activeIndex = i;
                return;
            }
        }
    }

    // auto-battle has chosen the attack: aim it at the first live enemy
    private static void aimAutoAttack() {
        targetFirstLiveEnemy();
    }

    /**
     * Issues the current fighter's command at activeIndex. Commands 11 and 9 set states 11 and 9;
     * 9 hits every enemy and records the fighter in GameResourceLoader.selectedIndex. Any other
     * command sets state 13. The phase then moves to 1 so the action plays.
     */
    private static void confirmAction() {
        Control.targetIndex = activeIndex;
        int fighter= Fighter.current;
        GameResourceLoader.targetAll = false;
        if (Fighter.command== 11)
            units[fighter].setState((byte) 11);
        else if (Fighter.command== 9) {
            GameResourceLoader.selectedIndex = fighter;
            GameResourceLoader.targetAll = true;
            units[fighter].setState((byte) 9);
        }
        else
            units[fighter].setState((byte) 13);
        handleEvent((byte) 1);
    }

    /** Handles a key in the current battle phase. */
    private static void handleKey(int key) {
        // Key 7 toggles auto-battle only in phases 0 and 1. While it is on, every key returns
        // here, so phase handling never runs.
        if (key == 7 && (phase == 0 || phase == 1)) {
            Control.autoBattleOn= !Control.autoBattleOn;
            Control.repeatDelay= 0;
        }
        if (Control.autoBattleOn)
            return;
        switch (phase) {
            case 0:
                switch (key) {
                    case 1:
                    case 3:
                        commandCursor = GameResourceLoader.cycleDown(0, 5, commandCursor);
                        return;
                    case 2:
                    case 4:
                        commandCursor = GameResourceLoader.cycleUp(0, 5, commandCursor);
                        return;
                    case 5:
                        // Each confirm starts as a single-target action.
                        GameResourceLoader.targetAll = false;
                        switch (commandCursor) {
                            case 0:
                                // Command 0 attacks: fighter 0 uses command 2 and the others 10,
                                // and the target is picked in phase 4.
                                if (Fighter.current == 0)
                                    Fighter.command = 2;
                                else
                                    Fighter.command = 10;
                                handleEvent((byte) 4);
                                return;
                            case 1:
                                // Command 1 uses command 11 and opens the skill list.
                                Fighter.command = 11;
                                handleEvent((byte) 3);
                                return;
                            case 2:
                                // Command 2 targets all enemies and needs a full gauge. When it is
                                // full, phase 13 asks for confirmation; otherwise phase 10 shows a
                                // message.
                                Fighter.command = 9;
                                GameResourceLoader.targetAll = true;
                                if (units[Fighter.current].gauge == Fighter.fullGauge)
                                    handleEvent((byte) 13);
                                else
                                    handleEvent((byte) 10);
                                return;
                            case 3:
                                handleEvent((byte) 5);
                                return;
                            case 4:
                                // Command 4 plays effect 27 over the fighter and moves to phase 1.
                                EffectPlayer.spawn(units[Fighter.current].posX, units[Fighter.current].posY - 20, 27, 0, -1, 0, 0, 27);
                                handleEvent((byte) 1);
                                return;
                            case 5:
                                // When obscured or with Keys.soundOn off, this option sends event 8.
                                // Otherwise it opens the Keys offer 0 and the phase stays as it is.
                                if (obscured || !Keys.soundOn) {
                                    handleEvent((byte) 8);
                                    return;
                                } else {
                                    audio.request(0, 2);
                                    return;
                                }
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 1:
                return;
            case 3:
                switch (key) {
                    case 1:
                    case 3:
                        // Moving up lowers both the index and its screen row, each stopping at 0.
                        battleListIndex = GameResourceLoader.stepDownClamped(0, battleListIndex);
                        battleListRow = GameResourceLoader.stepDownClamped(0, battleListRow);
                        return;
                    case 2:
                    case 4:
                        // Moving down stops at the last skill (3) and at the bottom row (2).
                        battleListIndex = GameResourceLoader.stepUpClamped(maxColumns - 1, battleListIndex);
                        battleListRow = GameResourceLoader.stepUpClamped(2, battleListRow);
                        return;
                    case 5:
                        // The chosen skill goes to StageManager.confirmSelection, with the list
                        // reset first.
                        GameResourceLoader.chosenSkill = battleListIndex;
                        battleListIndex = 0;
                        battleListRow = 0;
                        StageManager.confirmSelection();
                        return;
                    case 6:
                        handleEvent((byte) 0);
                        battleListIndex = 0;
                        battleListRow = 0;
                        return;
                    default:
                        return;
                }
            case 4:
                switch (key) {
                    case 1:
                        activeIndex = GameResourceLoader.cycleUp(0, enemies.length - 1, activeIndex);
                        // skip the inactive enemies
                        while (!enemies[activeIndex].active) {
                            if (++activeIndex > enemies.length - 1)
                                activeIndex = 0;
                        }
                        return;
                    case 2:
                        activeIndex = GameResourceLoader.cycleDown(0, enemies.length - 1, activeIndex);
                        while (!enemies[activeIndex].active) {
                            if (--activeIndex < 0)
                                activeIndex= enemies.length - 1;
                        }
                        return;
                    case 5:
                        confirmAction();
                        return;
                    case 6:
                        // The back key returns to where targeting was opened from: the skill list,
                        // the full-gauge confirmation, or the command ring.
                        switch (commandCursor) {
                            case 1:
                                handleEvent((byte) 3);
                                return;
                            case 2:
                                handleEvent((byte) 13);
                                return;
                            default:
                                handleEvent((byte) 0);
                                return;
                        }
                    default:
                        return;
                }
            case 5:
                switch (key) {
                    case 1:
                        // Here cardCount acts as the number of card slots. With none, the
                        // cursor keys and confirm do nothing. The column bound is cardCount - 1
                        // and the row bound is at most 2: with 5 slots the bounds are 4 and 2,
                        // with 2 slots both are 1.
                        if (cardCount > 0) {
                            battleListIndex = GameResourceLoader.stepDownClamped(0, battleListIndex);
                            battleListRow = GameResourceLoader.stepDownClamped(0, battleListRow);
                        }
                        return;
                    case 2:
                        if (cardCount > 0) {
                            battleListIndex = GameResourceLoader.stepUpClamped(cardCount - 1, battleListIndex);
                            battleListRow = GameResourceLoader.stepUpClamped(cardCount > 2 ? 2 : cardCount - 1, battleListRow);
                        }
                        return;
                    case 5:
                        // Confirm needs a listed item. A 10 in column 0 marks a special item
                        // before an ally is picked in phase 12.
                        if (cardCount > 0 && cardSlots[battleListIndex] != -1) {
                            GameResourceLoader.selectedIndex = Fighter.current;
                            if (ItemStore.storeItems[cardSlots[battleListIndex]][0] == 10)
                                specialAttack = true;
                            else
                                specialAttack = false;
                            handleEvent((byte) 12);
                        }
                        return;
                    case 6:
                        handleEvent((byte) 0);
                        return;
                    default:
                        return;
                }
            case 6:
                if (key == 0)
                    return;
                // Key 0 is ignored. The 11th non-zero key press resets the tick count and frame
                // counter and sets busy to 88. Because the test is for equality, later presses do
                // nothing.
                if (++exitCounter == 11)
                {
                    ticks = 0;
                    frameCounter = 0;
                    busy = 88;
                    return;
                }
                return;
            case 7:
                return;
            // Phases 8, 10 and 11 show a message that any key closes: 11 returns to the skill list
            // and the others to the command ring.
            case 8:
                if (key == 0)
                    return;
                handleEvent((byte) 0);
                return;
            case 9:
                // Phase 9 picks an ally for a skill with keys 1 and 2. Confirm puts the current
                // fighter in state 11.
                switch (key) {
                    case 1:
                        GameResourceLoader.moveSelectionRight(0, activeFighters - 1);
                        return;
                    case 2:
                        GameResourceLoader.moveSelectionLeft(0, activeFighters - 1);
                        return;
                    case 5:
                        units[Fighter.current].setState((byte) 11);
                        handleEvent((byte) 1);
                        return;
                    case 6:
                        handleEvent((byte) 3);
                        return;
                    default:
                        return;
                }
            case 10:
                if (key == 0)
                    return;
                handleEvent((byte) 0);
                return;
            case 11:
                if (key == 0)
                    return;
                handleEvent((byte) 3);
                return;
            case 12:
                switch (key) {
                    case 1:
                        GameResourceLoader.moveSelectionRight(0, activeFighters - 1);
                        return;
                    case 2:
                        GameResourceLoader.moveSelectionLeft(0, activeFighters - 1);
                        return;
                    case 5:
                        int[] entry;
                        // Applies the item to the chosen ally by its kind in column 1. Kind 1
                        // heals by itemData column 4, 2 restores mp by column 5, 3 raises attack
                        // or defence for ids 8 and 9, and 10 revives a fallen ally and heals. The
                        // value is added first and then capped, so 120 hp plus 50 with a maximum
                        // of 130 ends at 130.
                        switch ((entry = ItemStore.storeItems[cardSlots[battleListIndex]])[1]) {
                            case 1:
                                units[GameResourceLoader.selectedIndex].hp = units[GameResourceLoader.selectedIndex].hp + GameResourceLoader.itemData[entry[0]][4];
                                EffectPlayer.spawn(units[GameResourceLoader.selectedIndex].posX, units[GameResourceLoader.selectedIndex].posY - 5, 28, 0, -1, 0, 0, 28);
                                if (units[GameResourceLoader.selectedIndex].hp > units[GameResourceLoader.selectedIndex].maxHp)
                                    units[GameResourceLoader.selectedIndex].hp = units[GameResourceLoader.selectedIndex].maxHp;
                                spawnShot(units[GameResourceLoader.selectedIndex].posX - 5, units[GameResourceLoader.selectedIndex].posY - 45, GameResourceLoader.itemData[entry[0]][4], 2);
                                break;
                            case 2:
                                units[GameResourceLoader.selectedIndex].mp = units[GameResourceLoader.selectedIndex].mp + GameResourceLoader.itemData[entry[0]][5];
                                EffectPlayer.spawn(units[GameResourceLoader.selectedIndex].posX, units[GameResourceLoader.selectedIndex].posY - 5, 28, 0, -1, 0, 0, 28);
                                if (units[GameResourceLoader.selectedIndex].mp > units[GameResourceLoader.selectedIndex].maxMp)
                                    units[GameResourceLoader.selectedIndex].mp = units[GameResourceLoader.selectedIndex].maxMp;
                                spawnShot(units[GameResourceLoader.selectedIndex].posX - 5, units[GameResourceLoader.selectedIndex].posY - 45, GameResourceLoader.itemData[entry[0]][5], 3);
                                break;
                            case 3:
                                if (entry[0] == 8) {
                                    units[GameResourceLoader.selectedIndex].attackUp = true;
                                    EffectPlayer.spawn(units[GameResourceLoader.selectedIndex].posX, units[GameResourceLoader.selectedIndex].posY - 5, 3, 0, -1, 0, 0, 36);
                                    // The flash paints red and white in turn for four frames.
                                    setAlternateFlash(16711680, -1, 2);
                                }
                                if (entry[0] == 9) {
                                    units[GameResourceLoader.selectedIndex].defenseUp = true;
                                    EffectPlayer.spawn(units[GameResourceLoader.selectedIndex].posX, units[GameResourceLoader.selectedIndex].posY, 23, 0, -1, 0, 0, 37);
                                    // The screen shakes 4 px vertically for 6 steps and flashes
                                    // black and white for six frames.
                                    setShake(0, 4, 0, 6);
                                    setAlternateFlash(0, -1, 3);
                                }
                                break;
                            case 10:
                                if (units[GameResourceLoader.selectedIndex].state == 8) {
                                    units[GameResourceLoader.selectedIndex].setState((byte) 0);
                                    ammoCounts[GameResourceLoader.selectedIndex] = (byte) GameResourceLoader.selectedIndex;
                                }
                                units[GameResourceLoader.selectedIndex].hp = units[GameResourceLoader.selectedIndex].hp + GameResourceLoader.itemData[entry[0]][4];
                                EffectPlayer.spawn(units[GameResourceLoader.selectedIndex].posX, units[GameResourceLoader.selectedIndex].posY - 5, 28, 0, -1, 0, 0, 28);
                                if (units[GameResourceLoader.selectedIndex].hp > units[GameResourceLoader.selectedIndex].maxHp)
                                    units[GameResourceLoader.selectedIndex].hp = units[GameResourceLoader.selectedIndex].maxHp;
                                spawnShot(units[GameResourceLoader.selectedIndex].posX - 5, units[GameResourceLoader.selectedIndex].posY - 45, GameResourceLoader.itemData[entry[0]][4], 2);
                                break;
                            default:
                                break;
                        }
                        // ItemStore.removeItem is given the row and its kind. If column 4 of the
                        // row, the number drawn beside the item name, reads -1 afterwards, the
                        // list slot is cleared.
                        ItemStore.removeItem(cardSlots[battleListIndex], entry[1]);
                        if (entry[4] == -1)
                            cardSlots[battleListIndex] = -1;
                        // Using an item ends the turn: the fighter's turn timer restarts and phase
                        // 1 resumes.
                        units[Fighter.current].turnTimer= 0;
                        enemyAttacking = false;
                        handleEvent((byte) 1);
                        return;
                    case 6:
                        handleEvent((byte) 5);
                        return;
                    default:
                        return;
                }
            case 13:
                if (key == 5)
                    handleEvent((byte) 4);
                if (key == 6)
                    handleEvent((byte) 0);
                return;
            case 14:
                handleSelect(key);
                return;
            default:
        }
    }

    /**
     * Extra value chosen by enemy count, Control.battleMode, kind and variant. With one enemy it
     * is 20 for the listed kinds in mode 2. With two enemies, variant 0 gives 20 in modes 0 and 2,
     * and other variants give 3 in mode 0 and 5 in mode 2; mode 1 always gives 0. With other
     * counts it is 15 or 20 by variant and mode, never for kind 15. Example: two enemies, variant
     * 1, mode 2 gives 5.
     */
    static int getAttackBonus(int kind, int variant) {
        int bonus = 0;
        if (enemyCount == 1)  {
            if (Control.battleMode == 2) {
                switch (kind) {
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 18:
                    case 19:
                    case 25:
                    case 26:
                    case 28:
                        bonus = 20;
                        break;
                }
            }
        } else if (enemyCount == 2) {
            if (variant == 0) {
                if (Control.battleMode == 0)
                    bonus = 20;
                else if (Control.battleMode == 1)
                    bonus = 0;
                else
                    bonus = 20;
            } else if (Control.battleMode == 0)
                bonus = 3;
            else if (Control.battleMode == 1)
                bonus = 0;
            else
                bonus = 5;
        } else if (variant == 0) {
            if (Control.battleMode == 2 && kind != 15)
                bonus = 15;
        } else if (variant == 1)
            if (Control.battleMode == 0) {
                if (kind != 15)
                    bonus = 20;
            } else if (Control.battleMode == 2 && kind != 15)
                bonus = 20;
        return bonus;
    }

    /**
     * Draws the battle background, flash, sorted sprites and status bar, then, while
     * EffectPlayer.cutInRunning is set, the cut-in that Tutorial runs.
     */
    private void drawBattleScene(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // The background follows the frame count: in 9 frames of every 12 it is image
        // frameCycle(12) / 3, in the other 3 image 1.
        if (frameCycle(12) < 9)
            graphics.drawImage(GameResourceLoader.fightBackImages[frameCycle(12) / 3], 0, 0, 20);
        else
            graphics.drawImage(GameResourceLoader.fightBackImages[1], 0, 0, 20);
        // While the current fighter is in state 9 during phase 1, the background is blacked out.
        if (units[Fighter.current].state == 9 && phase == 1) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        paintFlash(graphics);
        drawSortedSprites(graphics);
        paintStatusBar(graphics);
        graphics.setClip(0, 0, 240, 320);
        if (EffectPlayer.cutInRunning) {
            // Ticks 61 to 120 shake the screen on every even tick, and at tick 130 each active
            // enemy gets effect 12.
            if (Tutorial.timer > 60 && Tutorial.timer <= 120)
                if (Tutorial.timer % 2 == 0)
                    setShake(0, 6, 0, 2);
            if (Tutorial.timer == 130) {
                for (int i= 0; i < enemies.length; i++) {
                    if (enemies[i].active)
                        EffectPlayer.spawn(enemies[i].posX, enemies[i].posY, 12, 0, -1, 0, 0, 12);
                }
            }
            // The fighter's animation is held at frame 7 during the cut-in.
            if (units[Fighter.current].animFrame >= 7)
                units[Fighter.current].animFrame= 7;
            Tutorial.update();
            if (Tutorial.timer > 120) {
                if (Tutorial.isVisible())
                    Tutorial.paint(graphics);
                else
                    return;
            } else
                Tutorial.paint(graphics);
        }
    }



    /**
     * Bottom status panel. It shows the selected ally in phases 9 and 12, the current fighter in
     * the other menu phases, and the targeted enemy in phase 4. Phases 1, 6 and 14 draw none.
     */
    private static void paintStatusBar(Graphics graphics) {
        if ((phase == 1) || (phase == 6)
            || (phase == 14))
            return;
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(GameResourceLoader.fightMenuImages[0], 0, 320 - GameResourceLoader.fightMenuImages[0].getHeight(), 20);
        int levelShift= 0;
        switch (phase) {
            case 0:
            case 3:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                int slot;
                if ((phase == 12) || (phase == 9))
                    slot = GameResourceLoader.selectedIndex;
                else
                    slot = Fighter.current;
                GameResourceLoader.drawOffsetImage(graphics, slot * (GameResourceLoader.fightMenuImages[3].getWidth() / 4), 0, GameResourceLoader.fightMenuImages[3].getWidth() / 4, GameResourceLoader.fightMenuImages[3].getHeight(), 8, 252, GameResourceLoader.fightMenuImages[3]);
                // Levels of 10 or more move 4 px left to fit two digits.
                if (units[slot].level >= 10)
                    levelShift = 4;
                GameResourceLoader.drawDigits(graphics, units[slot].level, 9 - levelShift, 303, GameResourceLoader.numImages[0].getWidth() / 11, GameResourceLoader.numImages[0].getHeight(), GameResourceLoader.numImages[0]);
                // The bar width is image width * gauge / maxGauge, multiplied before the integer
                // division: a 100 px bar at gauge 50 of 100 fills 50 px. The lower half of the
                // image is the normal fill; the upper half is drawn over it every other frame when
                // the gauge is full, so it blinks.
                GameResourceLoader.drawOffsetImage(graphics, 0, GameResourceLoader.fightMenuImages[1].getHeight() >> 1, GameResourceLoader.fightMenuImages[1].getWidth() * units[slot].gauge / Control.maxGauge, GameResourceLoader.fightMenuImages[1].getHeight() >> 1, 57, 312, GameResourceLoader.fightMenuImages[1]);
                if (units[slot].gauge == Control.maxGauge) {
                    // a full gauge blinks
                    int blink = frameCycle(2);
                    if (blink == 1)
                        GameResourceLoader.drawOffsetImage(graphics, 0, 0, GameResourceLoader.fightMenuImages[1].getWidth() * units[slot].gauge / Control.maxGauge, GameResourceLoader.fightMenuImages[1].getHeight() >> 1, 57, 312, GameResourceLoader.fightMenuImages[1]);
                }
                if (obscured)
                    drawOutlinedText(graphics, altUnitNames[slot], 84, 288, 3149840, -1, 20);
                else
                    drawOutlinedText(graphics, dialogNames[slot], 84, 288, 3149840, -1, 20);
                GameResourceLoader.drawOffsetImage(graphics, 0, 0, GameResourceLoader.fightMenuImages[5].getWidth(), GameResourceLoader.fightMenuImages[5].getHeight() >> 1, 138, 283, GameResourceLoader.fightMenuImages[5]);
                GameResourceLoader.drawOffsetImage(graphics, 0, GameResourceLoader.fightMenuImages[5].getHeight() >> 1, GameResourceLoader.fightMenuImages[5].getWidth(), GameResourceLoader.fightMenuImages[5].getHeight() >> 1, 138, 297, GameResourceLoader.fightMenuImages[5]);
                // Values are right aligned: x is 150 plus one digit width for each digit short of
                // four, so a 3-digit value with a 77 px strip of 11 cells starts at 157. The
                // eleventh cell of the strip is drawn at x 177, between the value and the maximum.
                GameResourceLoader.drawDigits(graphics, units[slot].hp, 150 + (4 - new StringBuffer().append("").append(units[slot].hp).toString().length()) * GameResourceLoader.numImages[1].getWidth() / 11, 282, GameResourceLoader.numImages[1].getWidth() / 11, GameResourceLoader.numImages[1].getHeight(), GameResourceLoader.numImages[1]);
                GameResourceLoader.drawOffsetImage(graphics, GameResourceLoader.numImages[1].getWidth() / 11 * 10, 0, GameResourceLoader.numImages[1].getWidth() / 11, GameResourceLoader.numImages[1].getHeight(), 177, 282, GameResourceLoader.numImages[1]);
                GameResourceLoader.drawDigits(graphics, units[slot].maxHp, 183, 282, GameResourceLoader.numImages[1].getWidth() / 11, GameResourceLoader.numImages[1].getHeight(), GameResourceLoader.numImages[1]);
                GameResourceLoader.drawDigits(graphics, units[slot].mp, 150 + (4 - new StringBuffer().append("").append(units[slot].mp).toString().length()) * GameResourceLoader.numImages[1].getWidth() / 11, 297, GameResourceLoader.numImages[2].getWidth() / 11, GameResourceLoader.numImages[2].getHeight(), GameResourceLoader.numImages[2]);
                GameResourceLoader.drawOffsetImage(graphics, GameResourceLoader.numImages[2].getWidth() / 11 * 10, 0, GameResourceLoader.numImages[2].getWidth() / 11, GameResourceLoader.numImages[2].getHeight(), 177, 297, GameResourceLoader.numImages[2]);
                GameResourceLoader.drawDigits(graphics, units[slot].maxMp, 183, 297, GameResourceLoader.numImages[2].getWidth() / 11, GameResourceLoader.numImages[2].getHeight(), GameResourceLoader.numImages[2]);
                // Status icons are 16 px cells of bufImage.
                if (units[slot].afflicted)
                    GameResourceLoader.drawOffsetImage(graphics, 0, 0, 16, 16, 104, 261, GameResourceLoader.bufImage);
                // Ally selection also shows a health bar under each active fighter.
                if ((phase == 12) || (phase == 9))
                    for (slot= 0; slot < units.length; ++slot) {
                        if (units[slot].active)
                            paintGauge(graphics, slotPositions[slot << 1] - 20, slotPositions[(slot << 1) + 1] + 2, units[slot].hp, units[slot].maxHp);
                    }
                break;
            case 4:
                // The enemy panel uses the fourth portrait cell and hides the name while obscured
                // is set.
                GameResourceLoader.drawOffsetImage(graphics, 3 * (GameResourceLoader.fightMenuImages[3].getWidth() / 4), 0, GameResourceLoader.fightMenuImages[3].getWidth() / 4, GameResourceLoader.fightMenuImages[3].getHeight(), 8, 252, GameResourceLoader.fightMenuImages[3]);
                if (enemies[activeIndex].level >= 10)
                    levelShift = 4;
                if (obscured)
                    drawOutlinedText(graphics, "\uff1f\uff1f\uff1f", 84, 288, 3149840, -1, 20);
                else
                    drawOutlinedText(graphics, textTable[7][enemies[activeIndex].nameIndex], 84, 288, 3149840, -1, 20);
                GameResourceLoader.drawDigits(graphics, enemies[activeIndex].level, 9 - levelShift, 303, GameResourceLoader.numImages[0].getWidth() / 11, GameResourceLoader.numImages[0].getHeight(), GameResourceLoader.numImages[0]);
                GameResourceLoader.drawDigits(graphics, enemies[activeIndex].hp, 150 + (4 - new StringBuffer().append("").append(enemies[activeIndex].hp).toString().length()) * GameResourceLoader.numImages[1].getWidth() / 11, 289, GameResourceLoader.numImages[1].getWidth() / 11, GameResourceLoader.numImages[1].getHeight(), GameResourceLoader.numImages[1]);
                GameResourceLoader.drawOffsetImage(graphics, GameResourceLoader.numImages[1].getWidth() / 11 * 10, 0, GameResourceLoader.numImages[1].getWidth() / 11, GameResourceLoader.numImages[1].getHeight(), 177, 289, GameResourceLoader.numImages[1]);
                GameResourceLoader.drawDigits(graphics, enemies[activeIndex].maxHp, 183, 289, GameResourceLoader.numImages[1].getWidth() / 11, GameResourceLoader.numImages[1].getHeight(), GameResourceLoader.numImages[1]);
                if (enemies[activeIndex].weakened)
                    GameResourceLoader.drawOffsetImage(graphics, 32, 0, 16, 16, 120, 261, GameResourceLoader.bufImage);
                if (enemies[activeIndex].afflicted)
                    GameResourceLoader.drawOffsetImage(graphics, 16, 0, 16, 16, 104, 261, GameResourceLoader.bufImage);
                if (enemies[activeIndex].sealed)
                    GameResourceLoader.drawOffsetImage(graphics, 48, 0, 16, 16, 136, 261, GameResourceLoader.bufImage);
                // Health bars over every active enemy, in screen coordinates.
                for (int i= 0; i < enemies.length; i++) {
                    if (enemies[i].active)
                        paintGauge(graphics, GameClock.toScreenX(enemies[i].posX) - 25, GameClock.toScreenY(enemies[i].posY) + 2, enemies[i].hp, enemies[i].maxHp);
                }
                break;
        }
    }

    /** A health bar 50 pixels wide: its colour goes from green to red. */
    private static void paintGauge(Graphics graphics, int x, int y, int value, int max) {
        // The bar is round(value / max * 50) px wide. It stays fully green down to half, then the
        // red part grows: 75 of 100 gives 38 px in (128, 255, 0). Values of 0 or less draw
        // nothing.
        graphics.setClip(0, 0, 240, 320);
        if (value <= 0)
            return;
        int barWidth= round((double) value / max * 50.0);
        int green;
        int red;
        if ((double) value / max >= 0.5) {
            green = 0xFF;
            red= round(255.0 - 255.0 * ((value - max / 2.0) / (max / 2.0)));
        } else {
            green= round(255.0 * (value / (max / 2.0)));
            red= 0xFF;
        }
        graphics.setColor(red, green, 0);
        graphics.fillRect(x, y, barWidth, 3);
        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, 51, 4);
    }

    /** The turn-order bar; drawn only while everyone stands idle. */
    private static void drawTurnBar(Graphics graphics) {
        // Hidden while Control.defeatedCount equals enemyCount, while any unit or enemy is acting,
        // while an effect plays, and on the result pages.
        if (Control.defeatedCount == enemyCount)
            return;
        for (int i= 0; i < units.length; ++i) {
            if (units[i].active && (units[i].state != 0) && (units[i].state != 8))
                return;
        }
        for (int i= 0; i < enemies.length; ++i) {
            if (enemies[i].active && (enemies[i].state != 0))
                return;
        }
        for (int i= 0; i < effects.length; ++i) {
            if (effects[i].active)
                return;
        }
        if (phase == 6)
            return;
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(GameResourceLoader.fightMenuImages[8], 0, 12, 20);
        for (int i= 0; i < activeFighters; ++i) {
            // Icons move left as turnTimer grows: x is 210 - turnTimer, so 0 is at 210 and 200 is
            // at 10.
            if (units[i].active && (units[i].state != 8))
                Fighter.drawTurnIcon(graphics, 200 - units[i].turnTimer + 10, 5, units[i].heroId, GameResourceLoader.fightMenuImages[2]);
        }
        graphics.setClip(0, 0, 240, 320);
        for (int i= 0; i < enemyCount; ++i) {
            // The sparkle marks the selected enemy in 5 frames of every 10. Each pass of the loop
            // draws it again, so it is drawn enemyCount times in one frame.
            if (phase == 4 && frameCycle(10) < 5)
                drawMarker(graphics, 200 - enemies[activeIndex].turnTimer + 19, 4, 1, 0xFF0000, 4);
            if (enemies[i].active)
                Enemy.drawTurnIcon(graphics, 200 - enemies[i].turnTimer + 10, 5, 3, GameResourceLoader.fightMenuImages[2]);
        }
    }

    private void drawHud(Graphics graphics) {
        // Battle scene with the turn bar, the base of most battle screens.
        drawBattleScene(graphics);
        drawTurnBar(graphics);
    }

    private void paintSelectMenu(Graphics graphics) {
        drawBattleScene(graphics);
        drawTurnBar(graphics);
        graphics.setClip(0, 0, 240, 320);
        drawFrame(graphics, 45, 68, 154, 151, 0);
        // Box for phase 13: the textTable[2] entry for the current fighter as its title, and
        // entries 3 to 5 below it.
        drawOutlinedText(graphics, textTable[2][Fighter.current], 240 >> 1, 83, 3149840, 16315392, 17);
        for (int i = 0; i < 3; ++i) {
            drawOutlinedText(graphics, textTable[2][i + 3], 240 >> 1, 114 + i * 21, 3149840, -1, 17);
        }
    }

    private void paintTargetHighlight(Graphics graphics) {
        drawBattleScene(graphics);
        drawTurnBar(graphics);
        if (GameResourceLoader.targetAll) {
            for (int i = 0; i < enemies.length; ++i) {
                // enemyPositions holds one block of (x, y) pairs per enemy count, starting at
                // (enemyCount - 1) * enemyCount: 1 enemy starts at 0, 2 at 2, 3 at 6, so the
                // blocks of 2, 4 and 6 values sit end to end. The y shift is (height + marker
                // height) >> 1, because + binds tighter than >>.
                if (enemies[i].active)
                    drawPointer(graphics, GameResourceLoader.enemyPositions[(enemyCount - 1) * enemyCount + (i << 1)] + (enemies[i].width >> 1) + 6, GameResourceLoader.enemyPositions[(enemyCount - 1) * enemyCount + ((i << 1) + 1)] - (enemies[i].height + GameResourceLoader.fightMenuImages[9].getHeight() >> 1), 0);
            }
        } else
            drawPointer(graphics, GameResourceLoader.enemyPositions[(enemyCount - 1) * enemyCount + (activeIndex << 1)] + (enemies[activeIndex].width >> 1) + 6, GameResourceLoader.enemyPositions[(enemyCount - 1) * enemyCount + ((activeIndex << 1) + 1)] - (enemies[activeIndex].height + GameResourceLoader.fightMenuImages[9].getHeight() >> 1), 0);
    }

   /**
    * Draws one of five pointer frames cut from fightMenuImages[9], two frames each in a 10-frame
    * cycle from frame 4 down to frame 0. Mode -1 uses GameClock.drawSegment; other modes draw the
    * cell directly.
    */
   private static void drawPointer(Graphics g, int x, int y, int mode) {
      Image pointer = GameResourceLoader.fightMenuImages[9];
      int frameW = pointer.getWidth() / 5;
      int frameH = pointer.getHeight();
      // 按帧计数选取一帧图标
      if (frameCycle(10) < 2) {
         if (mode == -1) {
            GameClock.drawSegment(g, x, y, frameW, frameH, 4, pointer);
         } else {
            GameResourceLoader.drawOffsetImage(g, frameW * 4, 0, frameW, frameH, x, y, pointer);
         }
      } else if (frameCycle(10) < 4) {
         if (mode == -1) {
            GameClock.drawSegment(g, x, y, frameW, frameH, 3, pointer);
         } else {
            GameResourceLoader.drawOffsetImage(g, frameW * 3, 0, frameW, frameH, x, y, pointer);
         }
      } else if (frameCycle(10) < 6) {
         if (mode == -1) {
            GameClock.drawSegment(g, x, y, frameW, frameH, 2, pointer);
         } else {
            GameResourceLoader.drawOffsetImage(g, frameW * 2, 0, frameW, frameH, x, y, pointer);
         }
      } else if (frameCycle(10) < 8) {
         if (mode == -1) {
            GameClock.drawSegment(g, x, y, frameW, frameH, 1, pointer);
         } else {
            GameResourceLoader.drawOffsetImage(g, frameW * 1, 0, frameW, frameH, x, y, pointer);
         }
      } else if (frameCycle(10) < 10) {
         if (mode == -1) {
            GameClock.drawSegment(g, x, y, frameW, frameH, 0, pointer);
         } else {
            GameResourceLoader.drawOffsetImage(g, frameW * 0, 0, frameW, frameH, x, y, pointer);
         }
      }
   }

   private void drawHeroSlot(Graphics graphics) {
      drawBattleScene(graphics);
      drawTurnBar(graphics);

      // The pointer stands to the left of the ally, clear of half its width plus 6 px and the
      // pointer width, and 5 px above its middle.
      drawPointer(graphics,
            slotPositions[GameResourceLoader.selectedIndex * 2] -
                  (units[GameResourceLoader.selectedIndex].width >> 1) -
                  6 - GameResourceLoader.fightMenuImages[9].getWidth() / 5,
            slotPositions[GameResourceLoader.selectedIndex * 2 + 1] -
                  (units[GameResourceLoader.selectedIndex].height >> 1) -
                  5, -1);
   }

   /**
    * Item panel, with the skill panel's layout but the lower two header quarters and a scroll bar
    * over cardCount items. Any exception only stops this frame's panel.
    */
   private void drawFightGoodsPanel(Graphics graphics) {
      try {
         drawBattleScene(graphics);
         drawTurnBar(graphics);

         graphics.translate(45, 68);
         graphics.setClip(0, 0, 240, 320);

         graphics.drawImage(GameResourceLoader.fightMenuImages[4], 0, 0, 20);
         GameResourceLoader.drawClipped(
               graphics, 0, 0, GameResourceLoader.fightMenuImages[4].getWidth(),
               GameResourceLoader.fightMenuImages[4].getHeight(),
               GameResourceLoader.fightMenuImages[4].getWidth(),
               0, GameResourceLoader.fightMenuImages[4], 2);

         graphics.drawImage(
               GameResourceLoader.fightMenuImages[10], 0,
               GameResourceLoader.fightMenuImages[4].getHeight(),
               20);
         GameResourceLoader.drawClipped(
               graphics, 0, 0, GameResourceLoader.fightMenuImages[10].getWidth(),
               GameResourceLoader.fightMenuImages[10].getHeight(),
               GameResourceLoader.fightMenuImages[10].getWidth(),
               GameResourceLoader.fightMenuImages[4].getHeight(),
               GameResourceLoader.fightMenuImages[10], 2);

         graphics.drawImage(GameResourceLoader.fightMenuImages[11], 145, 25, 20);
         GameResourceLoader
               .drawOffsetImage(
                     graphics, 0,
                     (GameResourceLoader.fightMenuImages[6].getHeight() / 4) << 1,
                     GameResourceLoader.fightMenuImages[6].getWidth(),
                     GameResourceLoader.fightMenuImages[6].getHeight() / 4, 40, 6,
                     GameResourceLoader.fightMenuImages[6]);

         GameResourceLoader.drawOffsetImage(
               graphics, 0,
               (GameResourceLoader.fightMenuImages[6].getHeight() / 4) * 3,
               GameResourceLoader.fightMenuImages[6].getWidth(),
               GameResourceLoader.fightMenuImages[6].getHeight() / 4, 114, 6,
               GameResourceLoader.fightMenuImages[6]);

         for (int i = 0; i < 3; i++) {
            graphics.drawImage(
                  GameResourceLoader.fightMenuImages[7], 0,
                  25 + i * GameResourceLoader.fightMenuImages[7].getHeight(), 20);
         }

         drawProgressBar(
               graphics, 147, 27,
               71, battleListIndex, cardCount);
         if (cardCount > 0) {
            // battleListIndex is the selected item and battleListRow its row on screen, so the
            // first visible item is battleListIndex - battleListRow. With battleListIndex = 5 and
            // battleListRow = 2, rows show items 3, 4 and 5, and the cursor sits at y 75.
            for (int i = 0; i < 3
                  && i + (battleListIndex - battleListRow) < cardCount; i++) {

               drawOutlinedText(
                     graphics,
                     GameResourceLoader.itemTexts[ItemStore.storeItems[cardSlots[i + (battleListIndex - battleListRow)]][0]],
                     54, 29 + i * 25, 3149840, 16315392, 17);

               int extraX = 0;
               // One-digit counts move 4 px right.
               if ((ItemStore.storeItems[cardSlots[i + (battleListIndex - battleListRow)]][4] + "").length() < 2) {
                  extraX = 4;
               }

               GameResourceLoader.drawDigits(graphics,
                     ItemStore.storeItems[cardSlots[i + (battleListIndex - battleListRow)]][4],
                     extraX + 119,
                     32 + i * 25, GameResourceLoader.numImages[1].getWidth() / 11,
                     GameResourceLoader.numImages[1].getHeight(),
                     GameResourceLoader.numImages[1]);
               graphics.setClip(0, 0, 240, 320);
            }
            graphics.drawImage(
                  GameResourceLoader.fightMenuImages[12], 0,
                  25 + battleListRow * 25, 20);

            // The description is the itemTexts entry named in column 3. Texts containing either of
            // two fixed words are replaced with fixed lines.
            String description = GameResourceLoader.itemTexts[ItemStore.storeItems[cardSlots[battleListIndex]][3]];
            if (description.indexOf("防御") != -1) {
               description = "金刚不坏，大幅提升防御";
            }
            if (description.indexOf("攻击") != -1) {
               description = "烈火觉醒，大幅提升攻击";
            }
            String[] lines = GameResourceLoader.wrapText(description, smallFont, 144, '&');
            for (int i = 0; i < lines.length; i++)
               drawOutlinedText(graphics, lines[i], 13, 106 + i * 19, 3149840, -1, 20);
         }
      } catch (Exception ex) {
         System.out.println(" drawFightGoods er : " + ex);
      }
   }

   /**
    * Sorts the active fighters and enemies by y and draws them in that order, so lower sprites
    * cover higher ones.
    */
   private void drawSortedSprites(Graphics g) {
      int idx = 0;
      for (int i = 0; i < activeFighters; i++) {
         if (units[i].active) {
            // States 0, 6, 8, 3 and 5 are pushed 1000 up and every other unit 1000 down, so the
            // first group draws behind and the rest in front of enemies whose y lies within 1000
            // of theirs.
            if (units[i].state == 0
                  || units[i].state == 6
                  || units[i].state == 8
                  || units[i].state == 3
                  || units[i].state == 5) {
               addDrawEntry(idx, 1, i,
                     units[i].posY - 1000);
            } else {
               addDrawEntry(idx, 1, i,
                     units[i].posY + 1000);
            }
            idx++;
         }
      }
      for (int i = 0; i < enemyCount; i++) {
         if (enemies[i].active) {
            addDrawEntry(idx, 2, i, enemies[i].posY);
            idx++;
         }
      }
      sortDrawQueue(idx);
      for (int i = 0; i < drawCount; i++) {
         switch (drawQueue[i][0]) {
            case 2:
               enemies[drawQueue[i][1]].draw(g);
               break;
            case 1:
               units[drawQueue[i][1]].draw(g);
               break;
         }
      }
   }

   private static void addDrawEntry(int index, int type, int id, int y) {
      drawQueue[index][0] = type; // 类型
      drawQueue[index][1] = id; // 对应数组下标
      drawQueue[index][2] = y; // y
   }

   /**
    * Bubble sort by y, ascending, over the first count rows. drawCount is set to count for the
    * draw loops.
    */
   private static void sortDrawQueue(int count) {
      drawCount = count;
      int n = count;
      while (--n >= 0) {
         for (int j = 0; j < n; j++) {
            // An entry tagged 0 (the airship in drawGameWorld) in slot j is never swapped with its
            // right neighbour, though it can still move left when it is the one at j + 1.
            if (drawQueue[j][0] != 0
                  && drawQueue[j][2] > drawQueue[j + 1][2]) {
               int[] temp = new int[3];
               temp[0] = drawQueue[j][0];
               temp[1] = drawQueue[j][1];
               temp[2] = drawQueue[j][2];
               drawQueue[j][0] = drawQueue[j + 1][0];
               drawQueue[j + 1][0] = temp[0];
               drawQueue[j][1] = drawQueue[j + 1][1];
               drawQueue[j + 1][1] = temp[1];
               drawQueue[j][2] = drawQueue[j + 1][2];
               drawQueue[j + 1][2] = temp[2];
            }
         }
      }
   }

   static void initRoles(int roleCount) {
      // roleCount must be 1 to 3. Other values keep the previous roleIndexes while partySprites
      // is still sized to roleCount.
      switch (roleCount) {
         case 1:
            roleIndexes = new byte[] { 0 };
            break;
         case 2:
            roleIndexes = new byte[] { 0, 1 };
            break;
         case 3:
            roleIndexes = new byte[] { 0, 1, 2 };
            break;
      }
      activeFighters = roleCount;
      partySprites = new ItemStore[roleCount];
      ItemStore.trail = new int[20][4];

      for (int i = 0; i < partySprites.length; i++) {
         partySprites[i] = new ItemStore(
               roleIndexes[i],
               roleSpacing * i);
      }
   }

   /**
    * Draws the map frame. Order: tiles and doors; then party, airship shadow, NPC shadows, layers
    * and map points sorted by y; then overlays, the talk hint, the airship, the popup and cursor
    * effects, the cartoon, the settings, the circle cover on map 18, the top bar, blackout and
    * flash. An exception ends the frame's drawing with a message.
    */
   private void drawGameWorld(Graphics g) {
      try {
         GameClock.drawBackgroundLayer(g);
         GameClock.drawForegroundLayer(g);

         if (Door.doors != null) {
            for (int i = 0; i < Door.doors.length; i++) {
               Door.doors[i].draw(g);
            }
         }

         int idx = 0;

         for (int i = 0; i < activeFighters; i++) {
            // Party sprites are queued by their feet, whether or not the airship hides them.
            addDrawEntry(idx, 1, i,
                  partySprites[i].posY);
            idx++;
         }

         if (airship.active) {
            addDrawEntry(idx, 0, 0, airship.posY);
            idx++;
         }

         // Tags: 0 airship, 1 party sprite, 2 and 3 the two NPC rows, 4 layer, 5 chest. All of
         // them must fit in the 50 queue rows.
         for (int i = 0; i < grid[0].length; i++) {
            if (grid[0][i].active) {
               addDrawEntry(idx, 2, i, grid[0][i].posY);
               idx++;
            }
            if (grid[1][i].active) {
               addDrawEntry(idx, 3, i, grid[1][i].posY);
               idx++;
            }
         }

         if (Layer.layers != null) {
            for (int i = 0; i < Layer.layers.length; i++) {
               if (Layer.layers[i] != null && Layer.layers[i].active) {
                  // Layers sort by their top edge, posY - height.
                  addDrawEntry(
                        idx, 4, i,
                        Layer.layers[i].posY - Layer.layers[i].height);
                  idx++;
               }
            }
         }

         if (MapPoint.points != null) {
            for (int i = 0; i < MapPoint.points.length; i++) {
               addDrawEntry(idx, 5, i,
                     MapPoint.points[i].posY);
               idx++;
            }
         }

         sortDrawQueue(idx);

         for (int i = 0; i < drawCount; i++) {
            switch (drawQueue[i][0]) {
               case 1:
                  // Party sprites are drawn only while the airship is hidden. During a cartoon, index
                  // 0 gets only its shadow while the others also advance their frame.
                  if (!airship.active) {
                     if (!CartoonDirector.cartoonRunning) {
                        partySprites[drawQueue[i][1]].draw(g);
                     } else if (drawQueue[i][1] == 1) {
                        partySprites[drawQueue[i][1]].drawShadow(g);
                        partySprites[drawQueue[i][1]].update();
                     } else if (drawQueue[i][1] == 2) {
                        partySprites[drawQueue[i][1]].drawShadow(g);
                        partySprites[drawQueue[i][1]].update();
                     } else if (drawQueue[i][1] == 3) {
                        partySprites[drawQueue[i][1]].drawShadow(g);
                        partySprites[drawQueue[i][1]].update();
                     } else {
                        partySprites[0].drawShadow(g);
                     }
                  }
                  break;
               case 0:
                  g.setClip(0, 0, 240, 320);
                  Layer currentLayer = airship.getLayer();

                  // An airship with no layer gets a five-row shadow here, with half-widths 4, 6, 7, 6,
                  // 4 (15 px across). An airship on a layer gets it later, on top of the layer.
                  if (currentLayer == null) {
                     g.setColor(0);
                     g.drawLine(
                           GameClock.toScreenX(airship.posX - 4),
                           GameClock.toScreenY(airship.posY - 2),
                           GameClock.toScreenX(airship.posX + 4),
                           GameClock.toScreenY(airship.posY - 2));
                     g.drawLine(
                           GameClock.toScreenX(airship.posX - 6),
                           GameClock.toScreenY(airship.posY - 1),
                           GameClock.toScreenX(airship.posX + 6),
                           GameClock.toScreenY(airship.posY - 1));
                     g.drawLine(
                           GameClock.toScreenX(airship.posX - 7),
                           GameClock.toScreenY(airship.posY),
                           GameClock.toScreenX(airship.posX + 7),
                           GameClock.toScreenY(airship.posY));
                     g.drawLine(
                           GameClock.toScreenX(airship.posX - 6),
                           GameClock.toScreenY(airship.posY + 1),
                           GameClock.toScreenX(airship.posX + 6),
                           GameClock.toScreenY(airship.posY + 1));
                     g.drawLine(
                           GameClock.toScreenX(airship.posX - 4),
                           GameClock.toScreenY(airship.posY + 2),
                           GameClock.toScreenX(airship.posX + 4),
                           GameClock.toScreenY(airship.posY + 2));
                  }
                  break;
               case 2:
                  grid[0][drawQueue[i][1]].drawShadow(g);
                  break;
               case 3:
                  grid[1][drawQueue[i][1]].drawShadow(g);
                  break;
               case 4:
                  Layer.layers[drawQueue[i][1]].draw(g);
                  break;
               case 5:
                  MapPoint.points[drawQueue[i][1]].draw(g);
                  break;
            }
         }

         // Highlight and overlay layers go above all sorted objects.
         GameClock.drawHighlight(g);
         GameClock.drawOverlayLayer(g);

         GameClock.frameTick++;

         CartoonDirector.drawLetterbox(g);

         MapPoint.drawPopup(g);

         activeUnit = null;

         // The first active row 0 NPC whose box hits the lead sprite becomes activeUnit for this
         // frame.
         for (int i = 0; i < grid[0].length; i++) {
            if (grid[0][i].active && partySprites[0].hitTest(
                  grid[0][i].posX,
                  grid[0][i].posY,
                  grid[0][i].height,
                  grid[0][i].getHitHeight())) {
               activeUnit = grid[0][i];
               break;
            }
         }

         // The press-5 hint shows when the lead faces activeUnit or a chest is in reach.
         // blinkState toggles every 5 frames.
         if ((activeUnit != null
               && checkTargetContact(false)
               && menuState != 10)
               || MapPoint.hasChestInReach()) {
            if (++blinkCounter == 5) {
               blinkState = 1;
            } else if (blinkCounter == 10) {
               blinkState = 0;
               blinkCounter = 0;
            }
            // The hint sits 7 px left of and 40 px above the lead's feet, in screen space.
            GameClock.drawSegment(g, partySprites[0].posX -
                  GameClock.camX - 7, partySprites[0].posY -
                        GameClock.camY - 40,
                  15, 14, blinkState, GameResourceLoader.press5Image);
         }

         if (airship.active) {
            Layer currentLayer;
            int gapY;
            int gapX;

            g.setClip(0, 0, 240, 320);
            // Over a layer, the shadow moves up by half the layer height and widens by a tenth of
            // it. Layer types 11 and 13 use 5 and 2 instead, and facing up or down removes the
            // widening.
            if ((currentLayer = airship.getLayer()) == null) {
               gapY = 0;
            } else {
               gapY = currentLayer.height / 2;
            }

            if (currentLayer == null) {
               gapX = 0;
            } else {
               gapX = currentLayer.height / 10;
            }

            if (currentLayer != null) {

               if (currentLayer.type == 11 || currentLayer.type == 13) {
                  gapY = 5;
                  gapX = 2;
               }
               if (airship.direction == 0 || airship.direction == 1) {
                  gapX = 0;
               }

               g.setColor(0);
               g.drawLine(
                     GameClock.toScreenX(airship.posX - 4 - gapX),
                     GameClock.toScreenY(airship.posY - 2 - gapY),
                     GameClock.toScreenX(airship.posX + 4 + gapX),
                     GameClock.toScreenY(airship.posY - 2 - gapY));
               g.drawLine(
                     GameClock.toScreenX(airship.posX - 6 - gapX),
                     GameClock.toScreenY(airship.posY - 1 - gapY),
                     GameClock.toScreenX(airship.posX + 6 + gapX),
                     GameClock.toScreenY(airship.posY - 1 - gapY));
               g.drawLine(
                     GameClock.toScreenX(airship.posX - 7 - gapX),
                     GameClock.toScreenY(airship.posY - gapY),
                     GameClock.toScreenX(airship.posX + 7 + gapX),
                     GameClock.toScreenY(airship.posY - gapY));
               g.drawLine(
                     GameClock.toScreenX(airship.posX - 6 - gapX),
                     GameClock.toScreenY(airship.posY + 1 - gapY),
                     GameClock.toScreenX(airship.posX + 6 + gapX),
                     GameClock.toScreenY(airship.posY + 1 - gapY));
               g.drawLine(
                     GameClock.toScreenX(airship.posX - 4 - gapX),
                     GameClock.toScreenY(airship.posY + 2 - gapY),
                     GameClock.toScreenX(airship.posX + 4 + gapX),
                     GameClock.toScreenY(airship.posY + 2 - gapY));
            }

            airship.paint(g);
         }

         // When popupMenu ends, the items refresh and the battle starts with changeState(5).
         if (popupMenu.active) {
            inMenu = true;
            popupMenu.update();
            popupMenu.draw(g);
            if (!popupMenu.active) {
               inMenu = false;
               ItemStore.refresh();
               changeState(5);
            }
         }

         if (cursorItem.active) {
            cursorItem.update();
            cursorItem.draw(g);
         }

         CartoonDirector.render(g);
         Settings.draw(g);

         int screenX;
         int screenY;
         if (GameClock.getMapId() == 18
               && SceneManager.sceneFlags[11] == 1) {

            if (airship.active) {
               screenX = GameClock.toScreenX(airship.posX);
               // The hole centres 50 px above the airship's feet, or 20 above the lead sprite when
               // the airship is hidden.
               screenY = GameClock.toScreenY(airship.posY - 50);
            } else {
               screenX = GameClock.toScreenX(partySprites[0].posX);
               screenY = GameClock.toScreenY(partySprites[0].posY -
                     20);
            }
            int imgHalfW = GameResourceLoader.circleImage.getWidth() >> 1;
            int imgHalfH = GameResourceLoader.circleImage.getHeight() >> 1;
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            // Four full-screen black rectangles surround a hole the size of circleImage. With
            // screenY 160 and half-height 30, the top one ends at y 130.
            g.fillRect(0, screenY - imgHalfH - 320, 240, 320);
            g.fillRect(screenX - imgHalfW - 240, 0, 240, 320);
            g.fillRect(0, screenY + imgHalfH, 240, 320);
            g.fillRect(screenX + imgHalfW, 0, 240, 320);
            g.drawImage(GameResourceLoader.circleImage, screenX, screenY, 3);
         }
         // paintTitle, blackout and flash go above everything else on the map.
         paintTitle(g);
         if (blackout) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
         }
         paintFlash(g);
      } catch (Exception ex) {
         System.out.println(" game world draw err: " + ex);
      }
   }

   /**
    * Advances the map frame. It marks occupied tiles and checks cartoon triggers. While no
    * transition runs, it moves the lead or the airship, updates layers and doors, and respawns and
    * updates NPCs. It then runs cartoon updates and opens any waiting dialog.
    */
   private static void updateGameWorld() {
      try {
         // tileMarks is rebuilt from the previous frame's draw queue, marking the box from (x - 8,
         // y - 5) to (x + 8, y) at each party sprite's and NPC's feet.
         GameClock.tileMarks = new short[60];
         for (int j = 0; j < drawCount; j++) {
            switch (drawQueue[j][0]) {
               case 1:
                  GameClock.markRect(
                        partySprites[drawQueue[j][1]].posX - 8,
                        partySprites[drawQueue[j][1]].posY - 5,
                        partySprites[drawQueue[j][1]].posX + 8,
                        partySprites[drawQueue[j][1]].posY);
                  break;
               case 2:
                  GameClock.markRect(
                        grid[0][drawQueue[j][1]].posX - 8,
                        grid[0][drawQueue[j][1]].posY - 5,
                        grid[0][drawQueue[j][1]].posX + 8,
                        grid[0][drawQueue[j][1]].posY);
                  break;
               case 3:
                  GameClock.markRect(
                        grid[1][drawQueue[j][1]].posX - 8,
                        grid[1][drawQueue[j][1]].posY - 5,
                        grid[1][drawQueue[j][1]].posX + 8,
                        grid[1][drawQueue[j][1]].posY);
                  break;
            }
         }

         CartoonDirector.checkTriggers();

         if (busy == 0) {
            if (!airship.active) {
               if (partySprites[0] != null) {
                  partySprites[0].update();
               }
            } else {
               airship.updatePosition();
               // An airship touching any door box lands at once through resetRoles.
               for (int i = 0; i < Door.doors.length; i++) {
                  if (Door.doors[i] != null) {
                     int x = Door.doors[i].posX;
                     int y = Door.doors[i].posY;
                     int w = Door.doors[i].width;
                     int h = Door.doors[i].height;
                     int x2 = airship.posX - (airship.width >> 1);
                     int y2 = airship.posY - airship.height;
                     int w2 = airship.width;
                     int h2 = airship.height;
                     // 门的左边界
                     int left = x - (w >> 1);
                     if (x2 + airship.offsetX <= left + w
                           && x2 + w2 + airship.offsetX >= left
                           && y2 + airship.offsetY <= y
                           && y2 + h2 + airship.offsetY >= y - h) {
                        resetRoles();
                     }
                  }
               }
               // Keeps the airship inside the map, whose size is the tile count times 16: 50
               // columns allow x up to 800.
               if (airship.posX < airship.width) {
                  airship.posX = airship.width;
               }
               if (airship.posX > GameClock.tileMap[0].length << 4) {
                  airship.posX = GameClock.tileMap[0].length << 4;
               }
               if (airship.posY < airship.height) {
                  airship.posY = airship.height;
               }
               if (airship.posY > GameClock.tileMap.length << 4) {
                  airship.posY = GameClock.tileMap.length << 4;
               }
            }

            Layer.updateAll();

            if (Door.doors != null) {
               for (int i = 0; i < Door.doors.length; i++) {
                  if (Door.doors[i] != null && Door.doors[i].active) {
                     Door currentDoor = Door.doors[i];

                     currentDoor.update();
                     // A door fires when it is enabled and no cartoon trigger claims it.
                     if (currentDoor.enabled && !CartoonDirector.checkDoorTrigger(currentDoor)) {
                        // Door 34 opens only once paid for (Keys.muted). Otherwise the lead sprite
                        // is pushed back 32 px and the Keys offer 2 opens.
                        if (currentDoor.targetScene != 34 || Keys.muted) {
                           GameClock.setMapId(currentDoor.targetScene);
                           partySprites[0].posX = currentDoor.targetX;
                           partySprites[0].posY = currentDoor.targetY;
                           partySprites[0].direction = currentDoor.direction;
                           partySprites[0].setState((byte) 1);

                           ItemStore.refresh();
                           changeState(4);

                           // Maps below 3 and from 63 up use mode 0, the rest mode 1.
                           if (GameClock.getMapId() < 3 || GameClock.getMapId() >= 63)
                              setGameMode((byte) 0);
                           else
                              setGameMode((byte) 1);
                        } else {
                           partySprites[0].posX -= 32;
                           audio.request(2, 2);
                        }
                     }
                  }
               }
            }
            MapPoint.update();

            // Row 1 NPCs do not respawn while the scene blocks them, or on map 18 with flag 11 at
            // 2.
            if ((SceneManager.isBlocked() ||
                  (GameClock.getMapId() == 18
                        && SceneManager.getFlag(11) == 2))) {
            } else {
               for (int i = 0; i < grid[1].length; i++) {
                  // An inactive row 1 NPC of type 1 whose cooldown is below zero returns to its
                  // spawn point, unless Npc.isBlocked is true for its id.
                  if (!grid[1][i].active &&
                        grid[1][i].getType() == 1 &&
                        grid[1][i].cooldown < 0 &&
                        !Npc.isBlocked(grid[1][i].getId())) {
                     grid[1][i].active = true;
                     grid[1][i].posX = grid[1][i].spawnX;
                     grid[1][i].posY = grid[1][i].spawnY;
                  }
               }
            }

            // Modes 12 and 13 freeze the NPCs and their cooldowns.
            if (gameMode != 13
                  && gameMode != 12) {
               for (int i = 0; i < grid[0].length; i++) {
                  if (grid[0][i].active) {
                     grid[0][i].update();
                  }
                  if (grid[1][i].active) {
                     grid[1][i].update();
                  } else {
                     grid[1][i].cooldown--;
                  }
               }
            }
         }

         if (gameMode == 10
               || gameMode == 11) {
            CartoonDirector.update();
         }

         if (gameMode == 12) {
            CartoonDirector.updateCameraMove();
         }

         // A dialog queued during a transition opens when the transition ends.
         if (busy == 0 && pendingAction != -1) {
            showText(1, pendingAction);
            setGameMode((byte) 6);
            pendingAction = -1;
         }
      } catch (Exception ex) {
         System.out.println(" updateGameWorld er : " + ex);
      }
   }

   static void resetRoles() {
      // Only the first call while the airship is shown copies its position, because it hides the
      // airship. The order reset needs roleIndexes and partySprites to have equal length.
      if (airship.active) {
         partySprites[0].posX = airship.posX;
         partySprites[0].posY = airship.posY;
         airship.active = false; // 主角设置为非显示状态
         ItemStore.refresh();
      }
      for (int i = 0; i < roleIndexes.length; i++) {
         roleIndexes[i] = (byte) i;
         partySprites[i].typeId = i;
      }
   }

    /**
     * Map keys: key is the new press and action the held key. A confirm from the left soft key
     * opens the game menu, 6 the shop, 7 a task hint, 11 rotates the party and 12 toggles the
     * airship. Any other new press, including none, lets the held key move the airship or the
     * lead. So key 5 talks through the held slot on the frame after the press.
     */
    private static void handleKey(int key, int action) {
        if (inMenu) {
            return;
        }
        if (fadeActive || busy != 0) {
            return;
        }
        switch (key) {
        case 5:
            if (lastKeyCode == -6) {
                battleListIndex = 0;
                ticks = 0;
                frameCounter = 1;
                Settings.active = false;
                for (int i = 0; i < units.length; i++) {
                    // The fighters are reset to their battle positions, keeping their stats,
                    // before the menu opens.
                    if (i < activeFighters) {
                        units[i].init(i, i,
                                slotPositions[(i << 1)],
                                slotPositions[(i << 1) + 1], units[i].level,
                                units[i].exp, units[i].hp,
                                units[i].maxHp, units[i].mp,
                                units[i].maxMp, units[i].hitRate,
                                units[i].attack, units[i].defense,
                                units[i].speed, units[i].dodge,
                                units[i].luck, units[i].magic);
                    } else {
                        units[i].active = false;
                    }
                }
                setGameMode(( byte ) 2);
                return;
            }
            break;

        case 6:
            if (Keys.active) {
                setGameMode(( byte ) 22);
                return;
            }
            break;

        case 7:
            SceneManager.showTaskHint();
            return;

        case 11:
            // rotate the role order by one place
            byte first = roleIndexes[0];
            // Shifts every entry one place left and moves the first to the end: {0, 1, 2} becomes
            // {1, 2, 0}. roleIndexes needs at least partySprites.length entries for the copy
            // below.
            for (int i = 0; i < roleIndexes.length; i++) {
                if (i == roleIndexes.length - 1) break;
                roleIndexes[i] = roleIndexes[i + 1];
            }
            roleIndexes[roleIndexes.length - 1] = first;
            for (int i = 0; i < partySprites.length; i++) {
                partySprites[i].typeId = roleIndexes[i];
            }
            break;

        case 12:
            if (SceneManager.getFlag(2) != 2) return;
            if (cursorItem.active) return;
            // With Keys.active set and Keys.busy clear, key 12 only opens purchase 5.
            if (Keys.active && !Keys.busy) {
                Keys.purchase(5, 50000);
                return;
            }
            // The airship needs scene flag 2 at 2 and no cursor effect playing.
            if (!airship.active) {
                airship.active = true;
                airship.controlled = true;
                airship.typeId = 20;
                SaveManager.loadRole(airship.typeId);
                // The airship takes the sprite's place, and the sprite is parked at (-10, -10), off
                // screen.
                airship.posX = partySprites[0].posX;
                airship.posY = partySprites[0].posY;
                airship.frame = 0;
                partySprites[0].posX = -10;
                partySprites[0].posY = -10;
                airship.state = 1;
                airship.width = 5;
                airship.height = 5;
                if (activeUnit != null) {
                    activeUnit.inContact = false;
                }
                EffectPlayer.play(cursorItem, 16, airship.posX, airship.posY - 10);
            } else if (GameResourceLoader.isRectWalkable(airship.getBounds())
                    && !airship.isBlocked()) {
                // Switching back happens only where the airship's bounds are walkable and not
                // blocked; otherwise the key does nothing.
                resetRoles();
                EffectPlayer.play(cursorItem, 16, airship.posX, airship.posY - 10);
            }
            return;

        default:
            if (airship.active) {
                switch (action) {
                case 1:
                    // In mode 6 the airship moves by raw coordinates with the sign reversed and keeps
                    // its direction. Elsewhere move() is used, with directions 0 up, 1 down, 2
                    // left, 3 right.
                    if (gameMode == 6) {
                        airship.posY += 4;
                    } else {
                        airship.move(0, -4, 0);
                        airship.direction = 0;
                    }
                    break;

                case 2:
                    if (gameMode == 6) {
                        airship.posY -= 4;
                    } else {
                        airship.move(0, 4, 1);
                        airship.direction = 1;
                    }
                    break;

                case 3:
                    if (gameMode == 6) {
                        airship.posX += 4;
                    } else {
                        airship.move(-4, 0, 2);
                        airship.direction = 2;
                    }
                    break;

                case 4:
                    if (gameMode == 6) {
                        airship.posX -= 4;
                    } else {
                        airship.move(4, 0, 3);
                        airship.direction = 3;
                    }
                    break;

                case 5:
                    activateUnit(activeUnit);
                    break;
                }
            } else {
                partySprites[0].onKey(action);
            }
            break;
        }
    }

    static void drawOutlinedText(Graphics g, String s, int x, int y,
            int outline, int fill, int anchor) {
        // outline drawn in the eight neighbouring positions
        g.setColor(outline);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.drawString(s, x + 1, y + 1, anchor);
        g.drawString(s, x + 1, y - 1, anchor);
        g.drawString(s, x - 1, y - 1, anchor);
        g.drawString(s, x - 1, y + 1, anchor);
        g.setColor(fill);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Splits text into rows of at most maxChars characters, with '&' forcing a break, and draws
     * each row with a black shadow, 18 px apart. Example: "abcdef" with maxChars 4 gives "abcd"
     * and "ef". At most 50 rows.
     */
    static void drawWrappedText(Graphics g, String text, int x, int y, int maxChars, int anchor) {
        int textLen = text.length();
        String lines[] = new String[50];
        int charCount = 0;
        int lineCount = 0;
        // '&' forces a line break
        for (int i = 0; i < textLen; i++) {
            if (text.charAt(i) == '&' || charCount == maxChars) {
                charCount = 0;
                lineCount++;
            }
            if (text.charAt(i) != '&') {
                if (lines[lineCount] == null) {
                    lines[lineCount] = text.substring(i, i + 1);
                } else {
                    lines[lineCount] = new StringBuffer().append(
                            lines[lineCount]).append(text.charAt(i))
                            .toString();
                }
                charCount++;
            }
        }
        // Counts the last, partly filled row.
        if (charCount > 0 && charCount <= maxChars) {
            lineCount++;
        }
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < lineCount; i++) {
            g.setColor(0);
            g.drawString(lines[i], x + 1, y + (i * 18) + 1, anchor);
            g.setColor(16314520);
            g.drawString(lines[i], x, y + (i * 18), anchor);
        }
    }

    /**
     * Loads what the current map needs. The data tables, the dialog text and two effect image sets
     * are loaded once; then map points, doors, layers, NPCs, shop data, portraits and status
     * images. Map 18 with flag 11 at 2, and map 30 once CartoonDirector.stepPlayed[50] is not -1,
     * set layers of type 14 to state 1. Errors are printed and loading stops there.
     */
    static void loadScene() {
        try {
            GameClock.reset();
            if (GameResourceLoader.dialogIndex == null) {
                GameResourceLoader.loadDataTables(0);
            }
            if (localizedText == null) {
                localizedText = GameResourceLoader.readDialogText();
            }
            if (EffectPlayer.images[16] == null) {
                EffectPlayer.loadImages(16);
            }
            if (EffectPlayer.images[25] == null) {
                EffectPlayer.loadImages(25);
            }
            MapPoint.load();
            // One door per record of Door.recordSize shorts.
            Door.doors = new Door[(Door.doorData.length / Door.recordSize)];
            for (int i = 0; i < Door.doors.length; i++) {
                Door.doors[i] = new Door();
            }
            final short record[] = new short[Door.recordSize];
            for (int j = 0; j < Door.doors.length; j++) {
                for (int k = 0; k < Door.recordSize; k++) {
                    record[k] = Door.doorData[j * Door.recordSize
                            + k];
                }
                // All doors start inactive, so record j fills door j.
                for (int i = 0; i < Door.doors.length; i++) {
                    if (!Door.doors[i].active) {
                        Door door = Door.doors[i];
                        door.active = true;
                        door.kind = ( byte ) record[0];
                        door.posX = record[1];
                        door.posY = record[2];
                        door.width = record[3];
                        door.height = record[4];
                        door.targetScene = record[5];
                        door.targetX = record[6];
                        door.direction = record[7];
                        door.targetY = record[8];
                        break;
                    }
                }
                // The door image and frames are read once and shared by all doors.
                if (Door.image == null) {
                    Door.image = GameResourceLoader.loadImage(9,
                            "door");
                    final DataInputStream in = new DataInputStream(
                            "".getClass()
                                    .getResourceAsStream("/res/door/0.mf"));
                    try {
                        Door.frames = GameResourceLoader
                                .readShortArray(in);
                        Door.frameData = GameResourceLoader
                                .readShortArray2D(in);
                        // The frame id table is a count byte followed by byte pairs, of which the
                        // second byte is kept.
                        Door.frameIds = new byte[in.readByte()];
                        for (int i = 0; i < Door.frameIds.length; i++) {
                            in.readByte();
                            Door.frameIds[i] = in.readByte();
                        }
                        in.close();
                        System.gc();
                    } catch (IOException e) {
                        System.out.println(new StringBuffer().append(
                                "read doorImgData ex = ").append(e).toString());
                    }
                }
            }
            // The raw door records are dropped once copied.
            Door.doorData = null;
            Layer.load();
            clearAll();
            resources.loadShopData();
            Portrait.init();
            GameResourceLoader.loadStatusImages();
            // Restarts the title banner for the new map.
            fadeDone = false;
            fadeAlpha = 0;
            CartoonDirector.preloadAreaActors();
            if ((GameClock.getMapId() == 18)
                    && (SceneManager.getFlag(11) == 2)) {
                for (int i = 0; i < grid[1].length; i++) {
                    grid[1][i].active = false;
                }
                for (int i = 0; i < Layer.layers.length; i++) {
                    if (Layer.layers[i].type == 14) {
                        Layer.layers[i].state = 1;
                    }
                }
            }
            if ((CartoonDirector.stepPlayed[50] != -1)
                    && (GameClock.getMapId() == 30)) {
                for (int i = 0; i < Layer.layers.length; i++) {
                    if (Layer.layers[i].type == 14) {
                        Layer.layers[i].state = 1;
                    }
                }
            }
            System.gc();
        } catch (Exception e) {
            System.out
                    .println(new StringBuffer().append(" load scene res : ")
                            .append(e).toString());
        }
    }

    /**
     * Counts the units in state 8, over all three units.
     */
    static int countFightersInState() {
        int n = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].state == 8) {
                n++;
            }
        }
        return n;
    }

    /**
     * Creates the long-lived objects once; other code only reinitialises them.
     */
    private static void initArrays() {
        partySprites[0] = new ItemStore();
        resources = new GameResourceLoader();
        for (int i = 0; i < units.length; i++) {
            units[i] = new Fighter();
            units[i].active = false;
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new EffectPlayer();
        }
        for (int i = 0; i < frontEffects.length; i++) {
            frontEffects[i] = new EffectPlayer();
        }
        for (int i = 0; i < allyMonsters.length; i++) {
            allyMonsters[i] = new EffectPlayer();
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Enemy();
        }
        ItemStore.reset();
    }

    /**
     * Prepares a battle. It makes new enemies, turns auto battle off with the hint on, clears the
     * reward and experience totals and places the fighters at their slots. It then spawns enemies
     * by pendingStage and loads the fight images. Errors are printed and the battle goes on with
     * what was set.
     */
    static void resetFight() {
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Enemy();
        }
        Control.autoBattleOn = false;
        autoBattle = true;
        MapPoint.enabled = false;
        // Sets entry j back to j for each fighter.
        for (int j = 0; j < ammoCounts.length; j++) {
            ammoCounts[j] = ( byte ) j;
        }
        Settings.active = false;
        commandCursor = 0;
        activeIndex = 0;
        GameResourceLoader.battleExp = 0;
        GameResourceLoader.battleGold = 0;
        exitCounter = 0;
        // slotEnemyIds and rewardItems start at -1; below, slotEnemyIds receives the enemy id of
        // each spawned slot.
        for (int i = 0; i < slotEnemyIds.length; i++) {
            slotEnemyIds[i] = -1;
        }
        for (int i = 0; i < rewardItems.length; i++) {
            rewardItems[i] = -1;
        }
        try {
            if (obscured) {
                // fixed starting stats and equipment
                units[0].init(0, 0, slotPositions[0],
                        slotPositions[1], 60, 0, 4000,
                        4000, 500, 500, 100,
                        180, 25, 7, 100, 15, 200);
                units[1].init(1, 1, slotPositions[2],
                        slotPositions[3], 60, 0, 3000,
                        3000, 1000, 1000, 100,
                        200, 10, 6, 0, 10, 160);
                units[2].init(2, 2, slotPositions[4],
                        slotPositions[5], 60, 0, 3200,
                        3200, 600, 600, 100,
                        150, 15, 8, 200, 20, 240);
                GameResourceLoader.itemTexts = GameResourceLoader
                        .readEquipNames(1);
                for (int j = 0; j < ItemStore.storeItems.length; j++) {
                    for (int k = 0; k < ItemStore.storeItems[j].length; k++) {
                        ItemStore.storeItems[j][k] = -1;
                    }
                }
                // Store row 0 holds item 2 of kind 1 and row 1 item 6 of kind 2, each with column
                // 3 naming its text and column 4 set to 1.
                ItemStore.storeItems[0][0] = 2;
                ItemStore.storeItems[0][1] = 1;
                ItemStore.storeItems[0][3] = 137;
                ItemStore.storeItems[0][4] = 1;
                ItemStore.storeItems[1][0] = 6;
                ItemStore.storeItems[1][1] = 2;
                ItemStore.storeItems[1][3] = 141;
                ItemStore.storeItems[1][4] = 1;
            } else {
                // Fighters in the party keep their stats and move to their slots; the rest are
                // switched off.
                for (int i = 0; i < units.length; i++) {
                    if (i < activeFighters) {
                        units[i].init(i, i,
                                slotPositions[(i << 1)],
                                slotPositions[(i << 1)
                                        + 1], units[i].level,
                                units[i].exp, units[i].hp,
                                units[i].maxHp, units[i].mp,
                                units[i].maxMp, units[i].hitRate,
                                units[i].attack, units[i].defense,
                                units[i].speed, units[i].dodge,
                                units[i].luck, units[i].magic);
                    } else {
                        units[i].active = false;
                    }
                }
            }
            // For fixed stages, slot 0 gets pendingStage as its id before the switch.
            if (pendingStage < 51) {
                slotEnemyIds[0] = pendingStage;
                short x = GameResourceLoader.enemyPositions[0];
                short y = GameResourceLoader.enemyPositions[1];
                switch (pendingStage) {
                // Stage 9 puts pendingStage in slot 0 and enemy 2 in the other slots, loading
                // enemy 2 first.
                case 9:
                    GameResourceLoader.loadFightEnemy(2);
                    for (int i = 0; i < enemyCount; i++) {
                        slotEnemyIds[i] = (i == 0) ? pendingStage
                                : 2;
                        // enemyPositions holds one block of x,y pairs for each enemy count n, starting
                        // at n*(n-1). One enemy reads entries 0..1, two read 2..5, three read
                        // 6..11. enemyCount must stay within 1..3 to match enemies and this
                        // layout.
                        enemies[i].spawn(i, slotEnemyIds[i],
                                GameResourceLoader.enemyPositions[(enemyCount - 1)
                                        * enemyCount + (i << 1)],
                                GameResourceLoader.enemyPositions[(enemyCount - 1)
                                        * enemyCount + (i << 1) + 1]);
                    }
                    break;

                case 10:
                case 11:
                case 12:
                    // A single enemy placed at an offset from the first enemyPositions pair, whatever
                    // enemyCount is.
                    enemies[0].spawn(0, pendingStage,
                            x + 14, y);
                    break;

                // Stages 13 and 15 place one enemy 20 px right of and 20 px below the first
                // position.
                case 13:
                case 15:
                    enemies[0].spawn(0,
                            pendingStage, x + 20, y + 20);
                    break;

                default:
                    for (int i = 0; i < enemyCount; i++) {
                        slotEnemyIds[i] = pendingStage;
                        enemies[i].spawn(i, pendingStage,
                                GameResourceLoader.enemyPositions[(enemyCount - 1)
                                        * enemyCount + (i << 1)],
                                GameResourceLoader.enemyPositions[(enemyCount - 1)
                                        * enemyCount + (i << 1) + 1]);
                    }
                    break;
                }
                // The stage enemy's images load after spawning.
                GameResourceLoader.loadFightEnemy(pendingStage);
            } else {
                // Random battles pick each enemy from GameResourceLoader.areaEnemies for
                // GameClock.area. Map 3 always uses id 0.
                for (int i = 0; i < enemyCount; i++) {
                    byte id = GameResourceLoader.areaEnemies[GameClock.area][GameResourceLoader
                            .randomInt(
                                    0,
                                    (GameResourceLoader.areaEnemies[GameClock.area].length - 1))];
                    if (GameClock.getMapId() == 3) {
                        id = 0;
                    }
                    slotEnemyIds[i] = id;
                    enemies[i].spawn(i, id,
                            GameResourceLoader.enemyPositions[(enemyCount - 1)
                                    * enemyCount + (i << 1)],
                            GameResourceLoader.enemyPositions[(enemyCount - 1)
                                    * enemyCount + (i << 1) + 1]);
                    GameResourceLoader.loadFightEnemy(id);
                }
            }
            GameResourceLoader.loadFightImages();
        } catch (Exception e) {
            System.out
                    .println(new StringBuffer().append(" load fight res err : ")
                            .append(e).toString());
        }
    }

    /**
     * Places the scene's NPCs from Npc.npcData into the grid, then lets SceneManager update them.
     */
    private static void clearAll() {
        try {
            // Records with an id above 50 go to row 1, the rest to row 0, and each row has 15
            // slots. Ids 41..50 map to hiddenNpcs[0..9], so id 45 checks hiddenNpcs[4]. If a row
            // is full, findFreeNpcSlot returns -1, the grid access throws, and the catch below
            // ends NPC creation for this scene.
            for (int i = 0; i < (Npc.npcData.length / Npc.recordSize); i++) {
                int row = 0;
                // The record is copied so that init gets exactly its recordSize shorts.
                final short data[] = new short[Npc.recordSize];
                int id = Npc.npcData[i * Npc.recordSize];
                if (id > 50) {
                    row = 1;
                }
                int col = findFreeNpcSlot(row);
                // row 1 is skipped while flag 13 is set; ids 41..50 only while their stat is zero
                if ((row != 1 || SceneManager.getFlag(13) != 1)
                        && (id <= 40 || id > 50
                                || (id > 40 && id <= 50 && hiddenNpcs[id - 41] == 0))) {
                    for (int j = 0; j < Npc.recordSize; j++) {
                        data[j] = Npc.npcData[i * Npc.recordSize
                                + j];
                    }
                    grid[row][col].init(data, col);
                    SaveManager.loadRole(data[1]);
                }
            }
            SceneManager.updateNpcs();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append(
                    "create NPC error ,ex = ").append(ex).toString());
            return;
        }
    }

    /**
     * First inactive column in the row, or -1 when all 15 are active.
     */
    static int findFreeNpcSlot(int row) {
        for (int col = 0; col < grid[row].length; col++) {
            if (!grid[row][col].active) {
                return col;
            }
        }
        return -1;
    }

    /**
     * Scans from the start, stops before the last entry, and returns the first inactive player, or
     * null.
     */
    static EffectPlayer findFreeEffect(EffectPlayer[] objects) {
        for (int i = 0; i < objects.length - 1; i++) {
            if (!objects[i].active) {
                return objects[i];
            }
        }
        return null;
    }

    /**
     * Advances only active effects, skipping null entries.
     */
    private static void updateEffects() {
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if ((effects[i] != null) && effects[i].active) {
                    effects[i].tick();
                }
            }
        }
    }

    /**
     * Only front sprites 0 to 2 are updated here.
     */
    private static void updateFrontSprites() {
        for (int i = 0; i < (frontEffects.length - 3); i++) {
            if (frontEffects[i].active) {
                frontEffects[i].update();
            }
        }
    }

    private static void updateBackSprites() {
        for (int i = 0; i < allyMonsters.length; i++) {
            if (allyMonsters[i].active) {
                allyMonsters[i].update();
            }
        }
    }

    private static void drawEffects(Graphics g) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].active) {
                effects[i].draw(g);
            }
        }
    }

    /**
     * Only the first three frontEffects entries are front sprites; the rest are shot slots.
     */
    static int findFreeFrontSlot() {
        for (int i = 0; i < (frontEffects.length - 3); i++) {
            if (!frontEffects[i].active) {
                return i;
            }
        }
        return -1;
    }

    private static void drawBattleSprites(Graphics g) {
        for (int i = 0; i < (frontEffects.length - 3); i++) {
            if (frontEffects[i].active) {
                g.setClip(0, 0, 240, 320);
                frontEffects[i].draw(g);
            }
            if (allyMonsters[i].active) {
                allyMonsters[i].draw(g);
            }
            // One index serves three arrays: frontEffects[i] is a front sprite, allyMonsters[i] is its
            // back sprite and frontEffects[i + 3] is a shot slot. So frontEffects must be twice as long as
            // allyMonsters. drawShot is called whether or not the shot slot is active.
            frontEffects[i + 3].drawShot(g);
        }
    }

    /**
     * Fires from the first inactive shot slot, from index 3 on. If all are busy, nothing is fired.
     */
    static void spawnShot(int srcX, int srcY, int targetX, int targetY) {
        // shot slots start at index 3
        int i = 3;
        for (;;) {
            if (i < frontEffects.length) {
                if (!frontEffects[i].active) {
                    break;
                }
            } else {
                i = -1;
                break;
            }
            i++;
        }
        int fireIndex = i;
        if (fireIndex != -1) {
            frontEffects[fireIndex].fire(srcX, srcY, targetX, targetY);
        }
    }

    /**
     * Returns the first active NPC of the row, not in state 2, that touches target. NPCs checked
     * before it lose inContact; those after it keep theirs.
     */
    static int findHitNpc(ItemStore target, int row) {
        for (int col = 0; col < grid[row].length; col++) {
            if (grid[row][col].active && (grid[row][col].state != 2)) {
                if (grid[row][col].touches(target)) {
                    return col;
                }
                grid[row][col].inContact = false;
            }
        }
        return -1;
    }

    /**
     * Sprites are anchored at bottom centre: a sprite 10 wide at x 100 spans 95..105, and height
     * runs from y - h to y. centerX is the other box's centre and bottom its bottom edge. Touching
     * edges count as overlap.
     */
    static boolean overlapsLead(int centerX, int bottom, int width, int height, boolean flag) {
        int spriteLeft = partySprites[0].posX
                - (partySprites[0].width >> 1);
        int spriteTop = partySprites[0].posY - partySprites[0].height;
        int spriteW = partySprites[0].width;
        int spriteH = partySprites[0].height;
        int boxLeft = centerX - (width >> 1);
        if (((spriteLeft <= (boxLeft + width)) && ((spriteLeft + spriteW) >= boxLeft))
                && ((spriteTop <= bottom) && ((spriteTop + spriteH) >= (bottom - height)))) {
            return true;
        }
        return false;
    }

    /**
     * Checks that the hero stands on the side it faces away from and overlaps activeUnit on the
     * other axis. For example, facing up (0) needs the hero below the unit. With turnUnit set, the
     * unit turns to the opposite direction (0 and 1, 2 and 3). activeUnit must be non-null.
     * contactSide is reset to -1 only when there is no contact.
     */
    private static boolean checkTargetContact(boolean turnUnit) {
        int playerX = partySprites[0].posX
                - (partySprites[0].width >> 1);
        int targetLeft = activeUnit.posX
                - (activeUnit.width >> 1);
        switch (partySprites[0].direction) {
        case 0:
            if ((partySprites[0].posY > activeUnit.posY)
                    && (playerX <= (targetLeft + activeUnit.width))
                    && ((playerX + partySprites[0].width) >= targetLeft)) {
                if (turnUnit) {
                    activeUnit.animIndex = (activeUnit.direction = 1);
                }
                return true;
            }
            break;

        case 1:
            if ((partySprites[0].posY < (activeUnit.posY - activeUnit.height))
                    && (playerX <= (targetLeft + activeUnit.width))
                    && ((playerX + partySprites[0].width) >= targetLeft)) {
                if (turnUnit) {
                    activeUnit.animIndex = (activeUnit.direction = 0);
                }
                return true;
            }
            break;

        case 2:
            if ((playerX >= (targetLeft + activeUnit.width))
                    && (partySprites[0].posY >= (activeUnit.posY - activeUnit.height))
                    && ((partySprites[0].posY - partySprites[0].height) <= activeUnit.posY)) {
                if (turnUnit) {
                    activeUnit.animIndex = (activeUnit.direction = 3);
                }
                return true;
            }
            break;

        case 3:
            if ((playerX <= targetLeft)
                    && (partySprites[0].posY >= (activeUnit.posY - activeUnit.height))
                    && ((partySprites[0].posY - partySprites[0].height) <= activeUnit.posY)) {
                if (turnUnit) {
                    activeUnit.animIndex = (activeUnit.direction = 2);
                }
                return true;
            }
            break;
        }
        activeUnit.contactSide = -1;
        return false;
    }

    /**
     * Loads a text source into pendingText and reads its first chunk. Mode 0 is story text, 1 and
     * 2 are textTable rows 11 and 12, 3 is a textTable[1] entry whose last character becomes a
     * newline, and 5 and 6 are the help texts. The "0A" header gives expression 0 and speaker 26,
     * which handleSelect keeps from opening a shop. Other modes reuse the previous pendingText.
     */
    public static void showText(int mode, int index) {
        textMode = mode;
        textActive = true;
        textIndex = index;

        switch (mode) {
            case 0:
                pendingText = localizedText[CartoonDirector.currentStage][textIndex];
                break;

            case 1:
                pendingText = textTable[11][textIndex];
                break;

            case 2:
                pendingText = textTable[12][textIndex];
                break;

            case 3:
                pendingText = (new StringBuffer()).append("0A").append(textTable[1][textIndex].substring(0, textTable[1][textIndex].length() - 1)).append("\n").toString();
                break;

            case 5:
                pendingText = (new StringBuffer()).append("0A").append(combatHelp).append("\n").toString();
                break;

            case 6:
                pendingText = (new StringBuffer()).append("0A").append(operationHelp).append("\n").toString();
                break;

            default:
                break;
        }
        currentLine = nextLine();
    }

    /**
     * Handles key 5 in a dialog. A page still typing is completed at once, and a full page turns.
     * After the last row, the next chunk is read or the dialog ends by context: battle help
     * returns to phase 1, mode 11 goes to 10, and otherwise the map resumes in mode 0, where NPC
     * types 7 and 8 open a shop view. All typing state is then reset.
     */
    private static void handleSelect(int action) {
        if (action != 5 || !textActive) {
            return;
        }
        if (!pageFull) {
            // The page's last row is the chunk's last row or the page's final row, whichever comes
            // first: with 3 rows, page 0 ends at row 1 and page 1 at row 2.
            if (lineCount <= linesPerPage * (dialogPage + 1)) {
                lineIndex = lineCount - 1;
            } else {
                lineIndex = (dialogPage + 1) * linesPerPage - 1;
            }
            charIndex = pageLines[lineIndex].length();
            return;
        }
        // With 3 rows and 2 per page, pages 0 and 1 exist, and the only turn is from 0 to 1.
        if (lineCount != -1 && dialogPage < lineCount / linesPerPage) {
            dialogPage++;
            pageFull = false;
        }
        if (lineIndex == lineCount - 1) {
            for (int k = 0; k < partySprites.length; k++) {
                partySprites[k].talking = false;
            }

            for (int l = 0; l < grid[0].length; l++) {
                grid[0][l].talking = false;
            }

            emotionMark.setMode((byte) 0);
            if (pendingText.equals("")) {
                if (phase == 14) {
                    phase = 1;
                    autoAttackEnabled = false;
                } else {
                    if (gameMode == 11) {
                        setGameMode((byte) 10);
                    } else {
                        textActive = false;
                        setGameMode((byte) 0);
                        // Speaker 26, the header of the help texts, never opens a shop.
                        if (activeUnit != null && speakerIndex != 26) {
                            if (activeUnit.type == 7) {
                                GameMenuScreen.setViewMode(0);
                                GameMenuScreen.refreshShopList();
                                setGameMode((byte) 3);
                            } else if (activeUnit.type == 8) {
                                GameMenuScreen.setViewMode(1);
                                GameMenuScreen.refreshShopList();
                                setGameMode((byte) 3);
                            }
                        }
                    }
                }
            } else {
                currentLine = nextLine();
            }
            linesPerPage = 0;
            dialogPage = 0;
            lineIndex = 0;
            charIndex = 0;
            pageFull = false;
            lineCount = 0;
            pageLines = null;

            // The NPC turns back to the direction saved by activateUnit.
            if (activeUnit != null && activeUnit.savedDirection != -1)
                activeUnit.direction = activeUnit.animIndex = activeUnit.savedDirection;

            pageLines = new String[30];
            activeUnit = null;
            System.gc();
        }
    }

    /**
     * Draws the dialog box, the portrait and the speaker tag, and highlights the speaking sprite.
     * On first use it splits the chunk into rows, then types one more character per paint. Earlier
     * rows of the page are drawn whole and the current row up to charIndex.
     */
    private static void drawDialog(Graphics g) {
        if (!textActive)
            return;

        int textY = 270;
        int textX = 10;

        drawFrame(g, 0, 260, 240, 60, 0);
        Portrait.draw(g, 240, 260);

        if (textMode != 5 && textMode != 6) {
            drawFrame(g, 0, 234, 66, 26, 1);
            if (textTable[3][speakerIndex].equals("\u4efb\u52a1")) {
                g.setColor(0xff0000);
                g.drawString(textTable[3][speakerIndex], 33, 238, 17);
            } else {
                drawWrappedText(g, textTable[3][speakerIndex], 33, 238, 11, 17);
            }
        }

        if (activeUnit == null || activeUnit.type != 10) {
            int characterId = speakerIndex;
            emotionMark.offset = 0;
            // map the speaker to the character id of the sprite to highlight
            switch (characterId) {
                case 3:
                    characterId = 6;
                    break;

                case 4:
                    characterId = 5;
                    break;

                case 5:
                case 14:
                    characterId = 3;
                    break;

                case 6:
                case 27:
                    characterId = 14;
                    break;

                case 7:
                    characterId = 4;
                    break;

                case 8:
                    characterId = 15;
                    break;

                case 9:
                case 25:
                    characterId = 2;
                    break;

                case 11:
                    characterId = 13;
                    break;

                case 13:
                case 22:
                    characterId = 19;
                    break;

                case 15:
                    characterId = 8;
                    break;

                case 16:
                    characterId = 13;
                    break;

                case 17:
                    characterId = 17;
                    break;

                case 18:
                    characterId = 11;
                    break;

                case 19:
                    characterId = 9;
                    break;

                case 20:
                    characterId = 18;
                    break;

                case 21:
                case 28:
                    characterId = 12;
                    break;

                case 23:
                    characterId = 0;
                    break;

                case 24:
                    characterId = 1;
                    break;
            }

            // Only a sprite whose typeId matches the mapped id is marked as talking.
            for (int i = 0; i < partySprites.length; i++) {
                if (characterId == partySprites[i].typeId) {
                    partySprites[i].talking = true;
                } else {
                    partySprites[i].talking = false;
                }
            }

            for (int i = 0; i < grid[0].length; i++) {
                if (characterId == grid[0][i].typeId) {
                    grid[0][i].talking = true;
                } else {
                    grid[0][i].talking = false;
                }
            }

        }

        linesPerPage = 2;

        // split the text into rows that fit the box, carrying open colour markers to the next row
        if (lineCount == 0) {
            int maxRowWidth = 230;
            String rest = currentLine;
            int startLength = 1;
            while (!rest.equals("")) {
                int breakAt;
                // A newline is used as the break when the text before it, less one character, is
                // narrower than 230 px.
                if ((breakAt = rest.indexOf("\n")) > 0)
                    if (textWidth(rest.substring(0, breakAt - 1)) >= maxRowWidth)
                        breakAt = -1;

                if (breakAt == -1)
                    if (startLength > rest.length()) {
                        breakAt = rest.length();
                    } else {
                        // Starting from the previous row's length, the break moves one character
                        // at a time, forward if the prefix fits and back if not, until the prefix
                        // fits and one more character would not.
                        breakAt = startLength;
                        int step = 1;
                        if (textWidth(rest.substring(0, breakAt)) > maxRowWidth)
                            step = -1;
                        if (breakAt < rest.length()) {
                            while (textWidth(rest.substring(0, breakAt)) > maxRowWidth || textWidth(rest.substring(0, breakAt + 1)) <= maxRowWidth) {
                                breakAt += step;
                                if (breakAt == rest.length())
                                    break;
                            }
                        }

                    }

                // The next row's search starts from this row's length.
                startLength = breakAt;
                lineCount++;
                pageLines[lineCount - 1] = rest.substring(0, breakAt);
                int angleOpen = 0;
                int squareOpen = 0;
                int roundOpen = 0;
                int curlyOpen = 0;
                // Colour markers opened in this row and not closed are put in front of the rest,
                // so the colour carries over. '<', '[' and '(' at position 0 do not count as
                // opened.
                for (int i = 0; i < pageLines[lineCount - 1].length(); i++) {
                    if (pageLines[lineCount - 1].charAt(i) == '<' && i != 0)
                        angleOpen = 1;
                    if (pageLines[lineCount - 1].charAt(i) == '>' && angleOpen != 0)
                        angleOpen = 0;
                    if (pageLines[lineCount - 1].charAt(i) == '[' && i != 0)
                        squareOpen = 1;
                    if (pageLines[lineCount - 1].charAt(i) == ']' && squareOpen != 0)
                        squareOpen = 0;
                    if (pageLines[lineCount - 1].charAt(i) == '(' && i != 0)
                        roundOpen = 1;
                    if (pageLines[lineCount - 1].charAt(i) == ')' && roundOpen != 0)
                        roundOpen = 0;
                    if (pageLines[lineCount - 1].charAt(i) == '{')
                        curlyOpen = 1;
                    if (pageLines[lineCount - 1].charAt(i) == '}' && curlyOpen != 0)
                        curlyOpen = 0;
                }

                if (breakAt == rest.length()) {
                    rest = "";
                } else {
                    rest = rest.substring(breakAt);
                    startLength = 1;
                    if (angleOpen != 0)
                        rest = (new StringBuffer()).append("<").append(rest).toString();
                    if (squareOpen != 0)
                        rest = (new StringBuffer()).append("[").append(rest).toString();
                    if (roundOpen != 0)
                        rest = (new StringBuffer()).append("(").append(rest).toString();
                    if (curlyOpen != 0)
                        rest = (new StringBuffer()).append("{").append(rest).toString();
                    if (rest.substring(0, 1).equals("\n"))
                        rest = rest.substring(1);
                }
            }
        }
        // At the end of a row the next row of the page begins. At the end of the page or the
        // chunk, the page is marked full.
        if (charIndex >= pageLines[lineIndex].length()) {
            if (lineIndex < linesPerPage - 1 + dialogPage * linesPerPage) {
                lineIndex++;
                charIndex = 0;
            } else {
                pageFull = true;
            }
            if (lineIndex >= lineCount) {
                lineIndex = lineCount - 1;
                charIndex = pageLines[lineIndex].length();
                pageFull = true;
            }
        } else {
            charIndex++;
        }
        String shown = pageLines[lineIndex].substring(0, charIndex);
        // Each row of the page is drawn twice: a black shadow 1 px down and right, then yellow
        // text.
        int row = lineIndex % linesPerPage;
        for (int i = 0; i < row; i++) {
            drawColoredText(g, pageLines[i + dialogPage * linesPerPage], textX + 1, textY + i * smallFont.getHeight() + 1, 0);
            drawColoredText(g, pageLines[i + dialogPage * linesPerPage], textX, textY + i * smallFont.getHeight(), 0xfff000);
        }

        drawColoredText(g, shown, textX + 1, textY + row * smallFont.getHeight() + 1, 0);
        drawColoredText(g, shown, textX, textY + row * smallFont.getHeight(), 0xfff000);
    }

    /**
     * Splits the next chunk off pendingText. If the first header character is not above '9', it
     * sets the portrait expression. The second sets speakerIndex: a to z give 0 to 25, A to H give
     * 26 to 33. The chunk runs from after the header to the first '\n', which is consumed. Without
     * a newline the whole rest is returned and pendingText becomes empty. Each chunk needs its own
     * header.
     */
    private static String nextLine() {
        for (int i = 0; i < pendingText.length(); i++) {
            if (pendingText.charAt(0) <= '9') {
                Portrait.setExpression(pendingText.charAt(0) - 48);
            }

            if (pendingText.charAt(1) >= 'a' && pendingText.charAt(1) <= 'z') {
                speakerIndex = pendingText.charAt(1) - 97;
            } else if (pendingText.charAt(1) >= 'A' && pendingText.charAt(1) <= 'H') {
                speakerIndex = pendingText.charAt(1) - 39;
            }

            Portrait.setSpeaker(speakerIndex);

            if (pendingText.charAt(i) == '\n') {
                String line = pendingText.substring(2, i);
                pendingText = pendingText.substring(i + 1);
                return line;
            }

            if (i == pendingText.length() - 1) {
                String line = pendingText.substring(2);
                pendingText = "";
                return line;
            }
        }

        return pendingText;
    }

    /**
     * Markers are not drawn. An opening marker switches to its highlight colour and any closing
     * marker returns to the base colour. On the black shadow pass (color == 0) markers keep black
     * so the shadow stays one colour.
     */
    private static void drawColoredText(Graphics graphics, String s, int x, int y, int color) {
        graphics.setColor(color);
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '<') {
                if (color == 0) {
                    graphics.setColor(color);
                } else {
                    graphics.setColor(0xff0000);
                }
                continue;
            }
            if (s.charAt(i) == '{') {
                if (color == 0) {
                    graphics.setColor(color);
                } else {
                    graphics.setColor(0xff00ff);
                }
                continue;
            }
            if (s.charAt(i) == '[') {
                if (color == 0) {
                    graphics.setColor(color);
                } else {
                    graphics.setColor(0x18e8f8);
                }
                continue;
            }
            char c;
            if ((c = s.charAt(i)) == '(') {
                if (color == 0) {
                    graphics.setColor(color);
                } else {
                    graphics.setColor(0x0cff00);
                }
                continue;
            }
            if (s.charAt(i) == ']') {
                graphics.setColor(color);
                continue;
            }
            if (s.charAt(i) == ')') {
                graphics.setColor(color);
                continue;
            }
            if (s.charAt(i) == '>') {
                graphics.setColor(color);
                continue;
            }
            if (s.charAt(i) == '}') {
                graphics.setColor(color);
                continue;
            }

            graphics.drawChar(c, x, y, 20);
            x += smallFont.charWidth(c);
        }

    }

    /**
     * Width in smallFont pixels of every character except the eight marker brackets, which
     * drawColoredText does not draw.
     */
    private static int textWidth(String s) {
        int width = 0;
        char chars[];
        for (int j = (chars = s.toCharArray()).length - 1; j >= 0; j--) {
            if (chars[j] != '{' && chars[j] != '}' && chars[j] != '<' && chars[j] != '>' && chars[j] != '[' && chars[j] != ']' && chars[j] != '(' && chars[j] != ')') {
                width += smallFont.charWidth(chars[j]);
            }
        }

        return width;
    }

    /**
     * Starts talking to an NPC. Its direction is saved. Unless its dialog kind is 1, its dialog id
     * comes from dialogIndex by type and task stage. A cartoon trigger takes precedence; otherwise
     * the dialog opens only when the lead faces the NPC.
     */
    public static void activateUnit(Npc npc) {
        if (npc == null)
            return;

        npc.savedDirection = npc.direction;
        if (npc.getDialogKind() != 1) {
            // npc.type is 1-based here, so a type of 0 would index out of range.
            npc.dialogId = GameResourceLoader.dialogIndex[npc.type - 1][SceneManager.getTaskStage()];
        }
        if (CartoonDirector.checkNpcTrigger(npc)) {
            return;
        }
        if (checkTargetContact(true)) {
            showText(1, npc.dialogId);
            setGameMode((byte) 6);

            if (npc.type == 10) {
                npc.talking = true;
                emotionMark.offset = 0;
            }
        }
    }

    /**
     * Black pixels with the given alpha, used as drawRGB masks.
     */
    private static int[] filledPixels(int width, int height, int alpha) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < width * height; i++) {
            pixels[i] = alpha << 24;
        }
        return pixels;
    }

    /**
     * Returns the image's pixels with alpha applied. Pixels equal to the bottom-right pixel become
     * fully transparent and the others get the alpha, so alpha 128 turns 0xFF336699 into
     * 0x80336699.
     */
    static int[] imageWithAlpha(Image image, int alpha) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] != pixels[pixels.length - 1])
                pixels[i] = alpha << 24 | pixels[i] & 16777215;
            else
                pixels[i] &= 16777215;
        }
        return pixels;
    }

    /**
     * Top bar in modes 0 and 1. For the first 51 paints after loadScene it shows the game title in
     * a frame, then the gold icon and amount with a 1 px shadow.
     */
    private static void paintTitle(Graphics graphics) {
        if (gameMode != 0 && gameMode != 1)
            return;
        graphics.setClip(0, 0, 240, 320);
        if (!fadeDone) {
            fadeAlpha += 5;
            if (fadeAlpha >= 255)
                fadeDone = true;
            drawFrame(graphics, 64, 3, 112, 26, 1);
            drawOutlinedText(graphics, gameTitle, 120, 7, 0, 0xffd700, 17);
            return;
        }
        graphics.drawImage(GameResourceLoader.goldImage, 166, 6, 20);

        graphics.setColor(0);
        graphics.drawString((new StringBuffer()).append("").append(ItemStore.gold).toString(), 185, 7, 20);
        graphics.setColor(0xfff000);
        graphics.drawString((new StringBuffer()).append("").append(ItemStore.gold).toString(), 184, 6, 20);
    }

    /**
     * Draws a framed panel. uiImages[2] is tiled inside a 3 px inset, and the corner image
     * uiImages[style] goes at all four corners with transforms 0, 2, 1 and 3. The three edge lines
     * take their colours from the top three pixels of the corner image's rightmost column.
     */
    static void drawFrame(Graphics graphics, int x, int y, int w, int h, int style) {
        int tileW = GameResourceLoader.uiImages[2].getWidth();
        int tileH = GameResourceLoader.uiImages[2].getHeight();
        graphics.setClip(x + 3, y + 3, w - 6, h - 6);
        for (int col = 0; col <= (w - 6) / tileW; col++) {
            for (int row = 0; row <= (h - 6) / tileH; row++)
                graphics.drawImage(GameResourceLoader.uiImages[2], x + 3 + col * tileW, y + 3 + row * tileH, 20);

        }

        int cornerW = GameResourceLoader.uiImages[style].getWidth();
        int cornerH = GameResourceLoader.uiImages[style].getHeight();
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(GameResourceLoader.uiImages[style], x, y, 20);
        GameResourceLoader.drawClipped(graphics, 0, 0, cornerW, cornerH, (x + w) - cornerW, y, GameResourceLoader.uiImages[style], 2);
        GameResourceLoader.drawClipped(graphics, 0, 0, cornerW, cornerH, x, (y + h) - cornerH, GameResourceLoader.uiImages[style], 1);
        GameResourceLoader.drawClipped(graphics, 0, 0, cornerW, cornerH, (x + w) - cornerW, (y + h) - cornerH, GameResourceLoader.uiImages[style], 3);
        int borderColors[] = new int[3];
        GameResourceLoader.uiImages[style].getRGB(borderColors, 0, 1, cornerW - 1, 0, 1, 3);
        for (int i = 0; i < 3; i++) {
            graphics.setColor(borderColors[i]);
            graphics.fillRect(cornerW + x, y + i, w - cornerW * 2, 1);
            graphics.fillRect(cornerW + x, (y + h) - i - 1, w - cornerW * 2, 1);
            graphics.fillRect(x + i, y + cornerH, 1, h - 2 * cornerH);
            graphics.fillRect((x + w) - i - 1, y + cornerH, 1, h - 2 * cornerH);
        }

    }

    /**
     * Returns frameCount modulo the argument, resetting frameCount once it passes 10000.
     */
    static int frameCycle(int modulo) {
        if (frameCount > 10000)
            frameCount = 0;
        return frameCount % modulo;
    }

    static void drawProgressBar(Graphics graphics, int x, int y, int height, int index, int count) {
        if (count <= 0) {
            return;
        } else {
            graphics.setColor(0);
            graphics.fillRect(x, y, 2, height);
            graphics.setColor(0xb02010);
            // Scrollbar thumb for item index of count items. For example height 60, count 4 and
            // index 1 give a thumb 14 high starting 16 below y. The early return for count <= 0
            // avoids dividing by zero.
            graphics.fillRect(x - 1, y + 2 + round((double) (height - 4) / count * index), 4, round((height - 4) / count));
            return;
        }
    }

    /**
     * Rounds half up for non-negative values: 37.5 gives 38 and 37.4 gives 37.
     */
    static int round(double d) {
        if (d - (int) d >= 0.5D)
            return (int) d + 1;
        else
            return (int) d;
    }

    /**
     * Steps are rounded up to an even count, so the alternating offsets cancel: dy 4 over 6 steps
     * moves +4, -4 and so on, and ends where it started.
     */
    static void setShake(int dx, int dy, int stepsX, int stepsY) {

        if (stepsX % 2 != 0)
            stepsX++;
        if (stepsY % 2 != 0)
            stepsY++;
        shakeDx = dx;
        shakeDy = dy;
        shakeStepsX = stepsX;
        shakeStepsY = stepsY;
    }

    /**
     * Applies one step per axis per frame while steps remain.
     */
    static void updateShake() {
        if (shakeStepsY > 0) {
            GameClock.offsetY += shakeDy;
            shakeDy = -shakeDy;
            shakeStepsY--;
        }
        if (shakeStepsX > 0) {
            GameClock.offsetX += shakeDx;
            shakeDx = -shakeDx;
            shakeStepsX--;
        }
    }

    /**
     * Flashes color on even frames for duration * 2 frames; odd frames draw nothing.
     */
    static void setFlash(int color, int duration) {
        flashAlternate = false;
        flashColor = color;
        flashFrames = duration << 1;
    }

    /**
     * Alternates color and altColor each frame for duration * 2 frames, starting with color.
     */
    static void setAlternateFlash(int color, int altColor, int duration) {
        flashColor = color;
        flashAltColor = altColor;
        flashFrames = duration << 1;
        flashAlternate = true;
    }

    /**
     * Even remaining counts paint the main colour and odd counts the alternate one; the count
     * falls by one per paint.
     */
    private static void paintFlash(Graphics g) {
        if (flashFrames <= 0)
            return;
        if (flashFrames % 2 == 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(flashColor);
            g.fillRect(0, 0, 240, 320);
        } else if (flashAlternate) {
            g.setClip(0, 0, 240, 320);
            g.setColor(flashAltColor);
            g.fillRect(0, 0, 240, 320);
        }

        flashFrames--;
    }

    /**
     * Blocks the calling thread, which is the game loop when update calls it. An interruption ends
     * the wait early.
     */
    private static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

}
