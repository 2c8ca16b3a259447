package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import legend.MyMIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	static int lastKeyCode;
	private Thread gameThread = new Thread(this);
	static Keys audio = new Keys(MyMIDlet.instance);
	static final Font smallFont = Font.getFont(0, 0, 8);
	static byte menuState;
	static byte subMenuState;
	private static byte phase2;
	private static byte menuBusy;
	static byte currentTheme;
	static byte phase;
	static String helpText = "\u64cd\u4f5c\u8bf4\u660e\uff1a@\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u6e38\u620f\u83dc\u5355\uff1b\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u5546\u57ce\u83dc\u5355\uff1b\u65b9\u5411\u952e\u548c\u6570\u5b572468\u952e\uff1a\u63a7\u5236\u65b9\u5411\u79fb\u52a8\uff1b\u6570\u5b575\u952e/\u4e2d\u5fc3\u952e\uff1a\u786e\u5b9a\uff0c\u4e0e\u4eba\u7269\u5bf9\u8bdd\uff0c\u5f00\u5b9d\u7bb1\u3002#\u952e\uff1a\u5207\u6362\u961f\u4f0d\u9886\u961f\uff1b*\u952e\uff1a\u4f7f\u7528\u98de\u8247\uff1b\u6570\u5b570\u952e\uff1a\u4efb\u52a1\u63d0\u793a";
	private static byte linesPerPage2 = 9;
	private static int helpPageLimit;
	private static int helpPage;
	private static short charDelay = 200;
	static String[] menuItems;
	private static String[] aboutInfo = { "\u300a\u5931\u843d\u7684\u9ec4\u91d1\u57ce\u300b", "\u7248\u672c\uff1a1.0.0",
			"Sample Studio", "\u5ba2\u670d\u7535\u8bdd\uff1a0000-00000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a",
			"service@mail.example" };
	private static String combatHelp = "(\u6218\u6597\u63d0\u793a\uff1a)\u5c4f\u5e55\u4e0a\u65b9\u7684\u72b6\u6001\u6761\u663e\u793a\u7684\u662f\u4e3b\u89d2\u548c\u654c\u4eba\u7684\u51fa\u624b\u5224\u65ad\uff0c\u5f53\u67d0\u4e2a\u5934\u50cf\u8fbe\u5230\u72b6\u6001\u6761\u5de6\u8fb9\u7f18\u65f6\uff0c\u8be5\u5934\u50cf\u5bf9\u5e94\u7684\u89d2\u8272\u5373\u53ef\u4ee5\u53d1\u52a8\u653b\u51fb\u3002 \u9009\u62e9<\u653b\u51fb>\u9009\u9879\u540e\u5373\u53ef\u9009\u62e9\u654c\u4eba\u53d1\u52a8\u5355\u4f53\u666e\u901a\u653b\u51fb\uff0c\u9009\u62e9<\u9b54\u6cd5>\u9009\u9879\u53ef\u4ee5\u4f7f\u7528\u89d2\u8272\u7684\u9b54\u6cd5\uff0c\u89d2\u8272\u7684\u9b54\u6cd5\u53ef\u4ee5\u653b\u51fb\u654c\u4eba\u6216\u8f85\u52a9\u961f\u53cb\u3002\u5f53\u5c4f\u5e55\u4e0b\u65b9\u89d2\u8272\u72b6\u6001\u680f\u7684\u7ea2\u8272\u6012\u6c14\u6761\u6ee1\u65f6\u4f1a\u81ea\u52a8\u95ea\u70c1\uff0c\u6b64\u65f6\u73a9\u5bb6\u53ef\u4ee5\u9009\u62e9<\u5fc5\u6740>\u9009\u9879\u53d1\u52a8\u5fc5\u6740\u653b\u51fb\u3002\u9009\u62e9<\u7269\u54c1>\u9009\u9879\u53ef\u4ee5\u4f7f\u7528\u9053\u5177\u56de\u590d\u89d2\u8272\u7684\u8840\u503c\uff0c\u9b54\u6cd5\u503c\u548c\u6012\u6c14\u503c\u3002\u9009\u62e9<\u9632\u5fa1>\u53ef\u4ee5\u4f7f\u89d2\u8272\u5bf9\u4e0b\u4e00\u6b21\u654c\u4eba\u653b\u51fb\u6709\u6240\u9632\u5fa1\u3002\u6309<0\u952e>\u53ef\u4ee5\u5f00\u542f\u81ea\u52a8\u6218\u6597\u6a21\u5f0f\uff0c\u518d\u6309<0\u952e>\u5219\u9000\u51fa\u81ea\u52a8\u6218\u6597\u6a21\u5f0f\u3002";
	private static String operationHelp = "(\u64cd\u4f5c\u63d0\u793a\uff1a)<\u5de6\u8f6f\u952e>\uff1a\u786e\u5b9a/\u5f39\u51fa\u83dc\u5355\uff1b<\u53f3\u8f6f\u952e>\uff1a\u8fd4\u56de/\u5546\u57ce\u83dc\u5355\uff0c\u6309<\u65b9\u5411\u952e>\u6216\u6570\u5b57<2\u30014\u30016\u30018\u952e>\u5206\u522b\u64cd\u4f5c\u89d2\u8272\u5411\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8\uff1b<\u6570\u5b575\u952e/\u4e2d\u5fc3\u952e>\uff1a\u786e\u5b9a\uff0c\u4e0e\u4eba\u7269\u5bf9\u8bdd\uff0c\u5f00\u5b9d\u7bb1\u3002\u5f53\u961f\u4f0d\u4e2d\u6709\u591a\u4e2a\u89d2\u8272\u65f6\uff0c \u6309<#\u952e>\u53ef\u5207\u6362\u961f\u4f0d\u9886\u961f\uff1b\u5f53\u89d2\u8272\u83b7\u5f97\u98de\u8247\u540e\uff0c\u6309<*\u952e>\u53ef\u4f7f\u7528\u98de\u8247\uff1b\u6309\u6570\u5b57<0\u952e>\u53ef\u5feb\u901f\u67e5\u770b\u5f53\u524d\u4efb\u52a1\u63d0\u793a\u3002";
	static String dialogTitle = "\u63d0\u793a\u4fe1\u606f";
	static boolean autoAttackEnabled = true;
	static int[] keyBuffer = new int[4];
	static int frameCounter;
	static CardTable[] effectSprites = new CardTable[1];
	static GameResourceLoader resources;
	static PlayerStats[] units = new PlayerStats[3];
	static CardTable hero = new CardTable();
	static Npc[][] grid = new Npc[2][15];
	static Npc activeUnit;
	static Enemy[] enemies = new Enemy[3];
	static EffectPlayer[] effects = new EffectPlayer[6];
	static EffectPlayer popupMenu = new EffectPlayer();
	private static EffectPlayer cursorItem = new EffectPlayer();
	static EffectPlayer[] effects2 = new EffectPlayer[6];
	static EffectPlayer[] allyMonsters = new EffectPlayer[3];
	private static int[][] tableData = new int[50][3];
	private static int drawCount;
	static boolean enemyAttacking;
	static int enemyCount;
	static int pendingStage;
	static int selectedIndex;
	static byte[] ammoCounts = new byte[3];
	private static int tipIndex;
	private static int cursorX;
	private static int transitionStep;
	static int busy;
	private static byte[] comboSteps = { 2, 4, 6, 8, 10 };
	static int cursor = 0;
	private static int blinkCounter;
	static boolean specialAttack;
	private static int delayCounter;
	private static int[] cardSlots = new int[20];
	private static int blinkState = 0;
	private static int drawOffset;
	private static int stageIndex;
	private static int[] fadeFrame;
	private static int fadeLevel;
	private static boolean fadingOut;
	private static boolean fadingIn;
	private static boolean fadeActive;
	static int shakeDx;
	static int shakeDy;
	static int shakeStepsX;
	static int shakeStepsY;
	private static int flashColor;
	private static int cameraX;
	private static int cameraY;
	private static boolean flashAlternate;
	private static int cameraWidth;
	private static int cameraHeight;
	static int currentLevel;
	private static byte[] roleIndexes;
	static int roleSpacing = -5;
	static MenuCursor menuCursor = new MenuCursor();
	private static int[] slotPositions = { 191, 172, 189, 93, 208, 251 };
	private static boolean[] fightDone = new boolean[3];
	private static int[] fightSpeeds = new int[3];
	private static int[] fightTargets = new int[3];
	static boolean obscured;
	private static String[] dialogNames = { "\u5361\u8fea\u5229", "\u827e\u8fea", "\u8389\u8389" };
	private static String[] altUnitNames = { "\u5361\u8fea\u4e9a", "\u6614\u62c9", "\u7231\u4e3d\u4e1d" };
	static boolean blackout;
	private static int cameraX2;
	private static int cameraY2;
	private static int selectedOption;
	private static int elapsed;
	private static int activeIndex;
	static int itemIndex;
	static int[] itemIds;
	static boolean inMenu;
	private static String[] namePool;
	static String[] infoLines;
	static int cameraX3;
	static int cameraY3;
	private static int pageIndex;
	private static int alpha = 255;
	private static boolean finished;
	private static short[] mapCoordinates = { 0, 0, 73, 82, 73, 0, 64, 67, 137, 0, 64, 67, 73, 67, 60, 62, 133, 67, 61,
			62, 0, 82, 68, 72, 68, 129, 64, 76, 132, 129, 64, 68, 0, 154, 65, 79, 164, 197, 32, 34, 65, 205, 52, 50, 117,
			205, 47, 66, 164, 231, 22, 21, 0, 233, 58, 66, 58, 255, 51, 45, 109, 271, 47, 50, 156, 271, 40, 42, 0, 299,
			29, 23, 29, 299, 29, 22, 58, 300, 34, 22 };
	private static short[][] pathSegments = { { 7, 10, -18, -136 }, { 7, 15, -27, -143, 7, 13, -21, -194 },
			{ 7, 17, -39, -203, -7, 17, -39, -161, 7, -17, 1, -203, -7, -17, 1, -161 }, { 7, 4, -16, -178 },
			{ 7, 5, -48, -220, 7, 19, -19, -158, 7, 7, -25, -126 },
			{ 7, 3, -31, -207, 7, 20, -8, -140, 7, 2, -35, -118 }, { 7, 1, -18, -196 }, { 7, 12, -32, -130 },
			{ 7, 10, -19, -138 }, { 7, 8, -48, -226, 7, 18, -18, -158, 7, 6, -13, -136 }, { 7, 11, -22, -143 },
			{ 7, 14, -37, -205 }, { 7, 14, 1000, 0 } };
	/**
	 * Values step up once every three entries. Indices 0–2 give 1, 3–5 give 2, and index 36 onward
	 * stays at 13.
	 */
	private static int[] levelTable = { 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9,
			10, 10, 10, 11, 11, 11, 12, 12, 12, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13 };
	private static int alphaLevel;
	private boolean assetsReady;
	private static String[] mainMenuItems = { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
			"QQ\u6e38\u620f\u4e2d\u5fc3", "\u6e38\u620f\u8bbe\u7f6e", "\u5e2e\u52a9\u4fe1\u606f",
			"\u5173\u4e8e\u4fe1\u606f", "\u9000\u51fa\u6e38\u620f" };
	private static int fileIndex;
	private static boolean confirmed;
	private static int slotIndex;
	private static String[] shopItems = { "\u5341\u4e07\u91d1\u5e01", "\u9ec4\u91d1\u6bbf\u5802" };
	private static int helpCursor;
	private static String[] helpItems = { "\u5929\u4f7f\u795d\u798f", "\u75af\u72c2\u5438\u91d1",
			"\u5e78\u8fd0\u9882\u6b4c" };
	private static boolean purchased;
	private int mapStep;
	private static boolean winPending;
	private static boolean losePending;
	private static int fadeLevel2;
	private static int exitCounter;
	private static int countdown = 5;
	private static int maxColumns = 4;
	static int activeFighters;
	private static boolean autoBattle;
	static int[] kittyStats = new int[10];
	static String[][] textTable = null;
	public static String[][] localizedText = null;
	private static int textIndex;
	private static String pendingText;
	static String currentLine;
	private static int linesPerPage;
	private static int pageIndex2;
	private static int lineIndex = 0;
	private static int charIndex = 0;
	private static boolean pageFull;
	private static int lineCount;
	private static String[] pageLines = new String[30];
	private static boolean textActive;
	private static int pendingAction = -1;
	private static int textMode;
	private static int cooldown = 255;
	private static int fadeAlpha;
	private static boolean fadeDone;
	static String gameTitle;
	private static int frameCount;

	public GameCanvas() {
		// Screen.canvas is set first so that static code reached from changeState can find this
		// instance.
		Screen.canvas = this;
		setFullScreenMode(true);
		// menuState starts at 0, so this goes straight to enterState(0), loading the logo images
		// and music 3 before the thread starts.
		changeState(0);
		this.gameThread.start();
		initArrays();

		Renderer.init();

		ExtraScreen.load();
		GameResourceLoader.statusImage = GameResourceLoader.loadImage(3, "circle");

		CartoonDirector.readScript2();
	}

	/**
	 * While state 7 (loading) is current, any target is entered directly with its music. From any
	 * other state, 4 and 5 are routed through state 7 and the loader, 2 and 7 are ignored, and the
	 * rest are entered at once.
	 */
	public static void changeState(int nextState) {
		if (menuState == 7) {
			BgmPlayer.playForState(nextState);
			enterState(nextState);
		} else {
			// currentLevel keeps the state being left, and is recorded even when the request is
			// ignored.
			currentLevel = menuState;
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
				// cameraHeight remembers whether the loader was asked for 4 or 5.
				cameraHeight = nextState;
				menuState = 7;

				BgmPlayer.stop();

				tipIndex = -1;
				// This guard keeps a second load from starting while one is still running.
				if (!GameResourceLoader.loading) {
					resources.start(nextState);
				}
				break;
			case 2:
			case 7:
			default:
				break;
			case 9: {
				BgmPlayer.playForState(nextState);

				GameCanvas.enterState(nextState);
			}
			}
		}
	}

	public static void setTheme(byte param1) {
		// The previous theme is saved before being overwritten, so this order must be kept.
		cameraWidth = currentTheme;

		currentTheme = param1;
		GameResourceLoader.handleEvent(param1);

		cursorItem.active = false;
	}

	public static void handleEvent(byte param1) {
		// phase is stored for every value, including ones the switch ignores.
		phase = param1;
		switch (param1) {
		case 1:
		case 7:
			elapsed = 0;
			return;
		case 3:
			cameraX2 = 0;
			cameraY2 = 0;
			return;
		case 2:
		default:
			return;
		case 4: {
			autoBattle = false;

			// If the enemy at activeIndex is no longer active, the battle ends at once. Otherwise
			// the method only clears autoBattle.
			if (!enemies[activeIndex].active) {
				GameCanvas.endBattle();
				return;
			}

			break;
		}

		case 5:
			// An entry of -1 marks a free card slot.
			for (int i = 0; i < cardSlots.length; i++) {
				cardSlots[i] = -1;
			}
			delayCounter = 0;

			if (CardTable.items != null) {
				int kind = 9;

				// This repeats the clearing done just above, so cardSlots and delayCounter start
				// empty on either path.
				for (int i = 0; i < cardSlots.length; i++) {
					cardSlots[i] = -1;
				}
				delayCounter = 0;

				for (int j = 0; j < CardTable.items.length; j++) {
					// Rows whose column 0 is -1 are skipped and take no slot.
					if (CardTable.items[j][0] != -1) {
						int slot = -1;

						// Slots fill in order, so the first free slot is always the number of
						// items stored so far.
						for (int i = 0; i < cardSlots.length; i++) {
							if (cardSlots[i] == -1) {
								slot = i;
								break;
							}
						}

						if (CardTable.items[j][1] != kind) {
							if (slot != -1) {
								cardSlots[slot] = j;
							}
							// delayCounter counts every listed item whose column 1 is not 9, even
							// after all 20 slots are full. For example, 25 such items fill 20
							// slots and leave delayCounter at 25.
							delayCounter++;
						}
					}
				}
			} else {
				System.out.println(" shop null or goods null");
			}

			cameraX2 = 0;
			cameraY2 = 0;
			return;
		case 6: {
			try {
				Control.inBattle = false;

				GameResourceLoader.mapData = null;
				GameResourceLoader.extraData = null;

				frameCounter = 0;
				if (pendingStage != 13) {
					// roll a reward per slot, rerolling until the item's tier fits the slot value
					for (int i = 0; i < fightSpeeds.length; i++) {
						if (fightSpeeds[i] != -1) {
							// The one-in-24 drop is rolled only when pendingStage is below 9.
							// Stage 13 never gets here, so the ">= 13" branch matters only for
							// stages above 13. Stages 9 to 12 take the fixed reward in the else
							// branch instead.
							if (pendingStage < 9 || pendingStage >= 13) {
								if (GameResourceLoader.randomInt(0, 23) == 0) {
									fightTargets[i] = GameResourceLoader.randomInt(11, 134);
									// Items below 35 keep their tier in column 8, and their
									// rerolls stay within 11–33. Items from 35 up keep it in
									// column 13 and reroll within 35–134.
									if (fightTargets[i] < 35) {
										int typeId = GameResourceLoader.shopTableB[fightTargets[i]][8];

										// The tiers a reroll accepts depend on the slot value. A
										// value of 2 or less accepts tier 0, 4 or less accepts
										// 0–1, 6 or less accepts 1–2, and 8 or less accepts 2–3.
										// Anything above 8 keeps the first draw. The loop only
										// ends if the 11–33 range holds an item of an accepted
										// tier.
										if (fightSpeeds[i] <= 2) {
											while (typeId != 0) {
												fightTargets[i] = GameResourceLoader.randomInt(11, 33);

												// Draws of 18 or 26 are replaced by 13 before the
												// tier check, so those two items never drop from
												// this pool.
												if (fightTargets[i] == 18 || fightTargets[i] == 26) {
													fightTargets[i] = 13;
												}

												typeId = GameResourceLoader.shopTableB[fightTargets[i]][8];
											}
										} else if (fightSpeeds[i] <= 4) {
											while (typeId != 0 && typeId != 1) {
												fightTargets[i] = GameResourceLoader.randomInt(11, 33);

												if (fightTargets[i] == 18 || fightTargets[i] == 26) {
													fightTargets[i] = 13;
												}

												typeId = GameResourceLoader.shopTableB[fightTargets[i]][8];
											}
										} else if (fightSpeeds[i] <= 6) {
											while (typeId != 1 && typeId != 2) {
												fightTargets[i] = GameResourceLoader.randomInt(11, 33);

												if (fightTargets[i] == 18 || fightTargets[i] == 26) {
													fightTargets[i] = 13;
												}

												typeId = GameResourceLoader.shopTableB[fightTargets[i]][8];
											}
										} else if (fightSpeeds[i] <= 8) {
											while (typeId != 2 && typeId != 3) {
												fightTargets[i] = GameResourceLoader.randomInt(11, 33);

												if (fightTargets[i] == 18 || fightTargets[i] == 26) {
													fightTargets[i] = 13;
												}

												typeId = GameResourceLoader.shopTableB[fightTargets[i]][8];
											}
										}
									} else {
										int typeId = GameResourceLoader.shopTableB[fightTargets[i]][13];

										if (fightSpeeds[i] <= 2) {
											while (typeId != 0) {
												fightTargets[i] = GameResourceLoader.randomInt(35, 134);

												typeId = GameResourceLoader.shopTableB[fightTargets[i]][13];
											}
										} else if (fightSpeeds[i] <= 4) {
											while (typeId != 0 && typeId != 1) {
												fightTargets[i] = GameResourceLoader.randomInt(35, 134);

												typeId = GameResourceLoader.shopTableB[fightTargets[i]][13];
											}
										} else if (fightSpeeds[i] <= 6) {
											while (typeId != 1 && typeId != 2) {
												fightTargets[i] = GameResourceLoader.randomInt(35, 134);

												typeId = GameResourceLoader.shopTableB[fightTargets[i]][13];
											}
										} else if (fightSpeeds[i] <= 8) {
											// Unlike the low-item branch, a slot value of 8 or
											// less also accepts tier 1 here.
											while (typeId != 1 && typeId != 2 && typeId != 3) {
												fightTargets[i] = GameResourceLoader.randomInt(35, 134);

												typeId = GameResourceLoader.shopTableB[fightTargets[i]][13];
											}
										}
									}

									// The entry takes columns 1 and 2 plus the last column of the
									// item's row, whatever that row's length.
									CardTable
											.addEntry(fightTargets[i], GameResourceLoader.shopTableB[fightTargets[i]][1],
													GameResourceLoader.shopTableB[fightTargets[i]][2], GameResourceLoader.shopTableB[fightTargets[i]][GameResourceLoader.shopTableB[fightTargets[i]].length - 1], -1);
								}
							} else {
								// Stages 9 to 12 always add the item named in column 12 of the
								// colorArray row that the slot value selects.
								fightTargets[i] = GameResourceLoader.colorArray[fightSpeeds[i]][12];
								CardTable
										.addEntry(fightTargets[i], GameResourceLoader.shopTableB[fightTargets[i]][1],
												GameResourceLoader.shopTableB[fightTargets[i]][2], GameResourceLoader.shopTableB[fightTargets[i]][GameResourceLoader.shopTableB[fightTargets[i]].length - 1], -1);
							}
						}
					}
				}

				for (int i = 0; i < fightDone.length; i++) {
					fightDone[i] = false;
				}

				// counterD adds one per active unit and subtracts one per unit in state 8, whether
				// that unit is active or not. Units in state 8 get no experience and keep
				// fightDone false.
				GameResourceLoader.counterD = 0;
				for (int i = 0; i < activeFighters; i++) {
					if (units[i].active) {
						++GameResourceLoader.counterD;
					}

					if (units[i].state == 8) {
						--GameResourceLoader.counterD;
						fightDone[i] = false;
					} else {
						fightDone[i] = true;
					}

				}

				for (int i = 0; i < activeFighters; i++) {
					if (units[i].state != 8) {
						// Experience is split by integer division. For example, 100 experience
						// over 3 counted units gives 33 each. If counterD is 0 the division
						// throws, and the catch below skips setShopRows and initBattle.
						units[i].shareExp(GameResourceLoader.counterC / GameResourceLoader.counterD);
					}
				}
				CardTable.setShopRows(GameResourceLoader.counterB);
				initBattle();

				return;
			} catch (Exception ex) {
				System.out.println(new StringBuffer().append("fight win : ").append(ex).toString());
				return;
			}
		}
		}
	}

	private static void enterState(int param1) {
		// menuState is set before the state-specific work, so anything called below already sees
		// the new state.
		GameCanvas.menuState = (byte) param1;
		int temp = param1;
		switch (param1) {
		case 0:
			GameResourceLoader.loadLogoImages();
			GameResourceLoader.loadTransImages();
			BgmPlayer.play(3);
			break;

		case 2:
		case 7:
		default:
			break;
		case 3:
			selectedOption = 0;
			cameraY3 = 0;
			pageIndex = 0;
			cooldown = 255;
			GameResourceLoader.loadMenuImages();
			SceneManager.clear();

			CartoonDirector.reset();

			// Entering state 3 drops any pending list and item left over from play.
			Config.pendingList = new Vector<>();
			Config.pendingItem = null;

			// The string table is loaded only once. Later entries into state 3 reuse it.
			if (textTable == null) {
				GameResourceLoader.loadStringArray(2);
				break;
			}
			break;
		case 4: {
			for (int i = 0; i < GameResourceLoader.spareImages.length; i++) {
				GameResourceLoader.spareImages[i] = null;
			}

			GameResourceLoader.releaseMenuImages();

			// The view is placed so that the sprite sits 120 across and 160 down inside it. An
			// active hero overrides this position.
			GameClock.viewX = effectSprites[0].posX - 120;
			GameClock.viewY = effectSprites[0].posY - 160;

			if (hero.active) {
				// Hero images are loaded on first use and cached by typeId. For example, typeId 2
				// loads "w2".
				if (SaveManager.heroImages[hero.typeId] == null) {
					SaveManager.heroImages[hero.typeId] = GameResourceLoader.loadImage(0,
							new StringBuffer().append("w").append(hero.typeId).toString());
				}

				GameClock.viewX = hero.posX - 120;
				GameClock.viewY = hero.posY - 160;
			}

			CartoonDirector.applyStartPosition();

			GameClock.refresh();
			break;
		}
		case 5: {
			GameCanvas.elapsed = 0;
			break;
		}
		case 8:
			ExtraScreen.open();
			break;
		case 9:
			// cameraY3 picks the page: 0 loads one "introduce" image per spare slot and wraps
			// entry [9][0], and 2 wraps entry [9][6]. Text is wrapped at width 180 and split at
			// '@'.
			if (GameCanvas.cameraY3 == 0) {
				GameCanvas.cooldown = 255;
				for (int i = 0; i < GameResourceLoader.spareImages.length; i++) {
					GameResourceLoader.spareImages[i] = GameResourceLoader.loadImage(3, new StringBuffer()
							.append("introduce").append(i).toString());
				}
				GameCanvas.infoLines = GameResourceLoader
						.wrapText(GameCanvas.textTable[9][0], smallFont, 180, '@');
				GameCanvas.cameraX3 = 0;
			}
			if (GameCanvas.cameraY3 == 2)
				GameCanvas.infoLines = GameResourceLoader
						.wrapText(GameCanvas.textTable[9][6], smallFont, 180, '@');
			break;
		}
	}

}
