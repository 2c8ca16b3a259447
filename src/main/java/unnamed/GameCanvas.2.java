package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import legend.MyMIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	private Thread thread = new Thread(this);
	static Keys keys = new Keys(MyMIDlet.instance);
	/**
	 * Face system, style plain, size small.
	 */
	static final Font smallFont = Font.getFont(0, 0, 8);
	static byte gameState;
	static byte menuState;
	static byte gameMode;
	static byte phase;
	// lines shown per help page
	private static byte linesPerPage2 = 9;
	private static int helpPageLimit;
	private static int helpPage;
	private static short charDelay = 200;
	static String[] menuItems;
	static String dialogTitle = "\u63d0\u793a\u4fe1\u606f";
	static boolean autoAttackEnabled = true;
	static int stateTimer;
	static EffectSprite[] effectSprites = new EffectSprite[1];
	static Fighter[] units = new Fighter[3];
	static GridCell[][] grid = new GridCell[2][15];
	static Enemy[] enemies = new Enemy[3];
	static Effect[] effects = new Effect[6];
	private static Effect spareEffect = new Effect();
	static Effect[] effects2 = new Effect[6];
	static boolean enemyAttacking;
	static int enemyCount;
	private static int cursorX;
	private static int transitionStep;
	private static byte[] stepValues = { 2, 4, 6, 8, 10 };
	static int cursor = 0;
	private static int idleCounter;
	private static int[] fadeFrame;
	private static int fadeLevel;
	private static boolean fadingOut;
	private static boolean fadingIn;
	private static boolean fadeActive;
	private static int cameraHeight;
	static int statusValue;
	static boolean obscured;
	private static int selectedOption;
	static int itemIndex;
	static String[] infoLines;
	static int cameraX3;
	static int cameraY3;
	private static int pageIndex;
	private static int alpha = 255;
	private static boolean finished;
	private static int alphaLevel;
	private boolean assetsReady;
	private static int fileIndex;
	private static boolean confirmed;
	private static int countdown = 5;
	static String[][] textTable = null;
	private static int cooldown = 255;
	private static int updateCount;

	/**
	 * Per-tick logic. Nothing advances while a Keys page or alert is up, and any exception only
	 * drops the current tick.
	 */
	private void _update() {
		updateCount++;
		try {
			if (Keys.showing)
				return;
			if (Keys.alerting)
				return;
			// fade to black and back when switching screens
			if (fadeActive) {
				if (fadingIn) {
					// Steps of 15 take 17 ticks to go from 0 to 255, and 17 more to return.
					fadeLevel += 15;
					if (fadeLevel >= 255) {
						fadeLevel = 255;
						fadingIn = false;
						fadingOut = true;
						// These switches run at full black, so the change is never seen.
						if (gameState == 1) {
							System.gc();
							changeState(8);
						}
						if (obscured) {
							obscured = false;
							completeStage();
						}
						if (phase == 7) {
							setTheme((byte) 5);
							gameState = 4;
						}
						if (gameState == 9 && cameraY3 == 1) {
							infoLines = GameResourceLoader.wrapText(textTable[9][pageIndex], smallFont, 180, '@');
							cameraY3 = 2;
						}
					}
				}
				if (fadingOut) {
					fadeLevel -= 15;
					if (fadeLevel <= 0) {
						fadeLevel = 0;
						fadingOut = false;
						stateTimer = 0;
						fadeActive = false;
					}
				}
				fadeFrame = buildFadeMask(240, 320, fadeLevel);
			}
			switch (gameState) {
			case 0:
				// After 50 ticks the logo is dropped for collection; paint only draws it while
				// stateTimer <= 50.
				if (++stateTimer > 50) {
					changeState(1);
					stateTimer = 0;
					GameResourceLoader.logoImages[0] = null;
				}
				break;
			case 1:
			case 3:
			case 6:
				break;
			case 4:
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
					if (++cameraX3 >= infoLines.length * smallFont.getHeight() + 320) {
						changeState(3);
						menuState = 0;
						BgmPlayer.play(3);
					}
					break;
				case 6:
				case 11:
				case 15:
				case 20:
					if (effectSprites[0] != null)
						effectSprites[0].update();
					for (int i = 0; i < grid[0].length; ++i) {
						if (grid[0][i].active) {
							byte temp = gameMode;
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

				// The cursor stops advancing while a fade runs.
				if (!fadeActive) {
					if (gameMode == 2)
						cursor += 10;
					else
						cursor += 2;
				}
				break;
			case 5:
				switch (phase) {
				case 0:
					// repeat while the key is held down
					if (Control.keyHeld)
						if (Control.repeatDelay-- < 0) {
							Control.repeatDelay = 7;
							if (Fighter.currentIndex == 0) {
								Fighter.selectedAction = 2;
							} else {
								Fighter.selectedAction = 10;
							}
							handleEvent((byte) 4);
							refreshMenu();
						}
					updateActors();
					break;
				case 1:
					countdown--;
					// countdown starts at 5, so it first drops below zero on the sixth phase-1
					// tick.
					if (autoAttackEnabled && obscured && (countdown < 0)) {
						phase = 14;
						showText(5, -1);
					}
					// A failure here skips only the rest of this fight tick; the cursor, sprite
					// and shake updates below still run.
					try {

						updateEffects();

						for (int i = 0; i < units.length; ++i) {
							if (units[i].active) {
								if (units[i].state == 0 && Control.actedCount != enemyCount) {
									boolean canSelect = true;
									// A unit may start acting only when no entry in effects is
									// active.
									for (int j = 0; j < effects.length; ++j) {
										if (effects[j].active) {
											canSelect = false;
										}
									}
									if (canSelect) {
										if (units[i].tryAct(200)) {
											enemyAttacking = true;
											Fighter.currentIndex = i;
											cursor = 0;
											handleEvent((byte) 0);
										}
									}
								}
								units[i].update();
							}
						}
						// The round ends only when every enemy has acted, the current fighter is
						// idle and no effects2 entry is still running.
						if (Control.actedCount == enemyCount && units[Fighter.currentIndex].state == 0) {
							boolean end = true;
							for (int i = 0; i < effects2.length; ++i) {
								if (effects2[i].active) {
									end = false;
									break;
								}
							}
							if (end) {
								handleEvent((byte) 6);
							}
						}
						// Only the first enemyCount slots are live.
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
					if (Control.keyHeld) {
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
				if (phase == 0)
					cursor += 4;
				else if (phase == 6)
					cursor += 2;
				else
					cursor++;
				updateBackSprites();
				updateFrontSprites();
				updateShake();
				break;
			case 7:
				// loading progress, switches state once it reaches 100
				cursorX += transitionStep;
				if (GameResourceLoader.loading) {
					transitionStep = 1;
				} else {
					transitionStep = GameResourceLoader.randomInt(3, 5);
				}
				if (cursorX >= 100) {
					cursorX = 100;
					if (GameResourceLoader.loading) {
						cursorX -= transitionStep;
					} else {
						// Paints the full bar and waits before switching, so 100 is visible for a
						// moment.
						repaint();
						serviceRepaints();
						sleepMillis(200);
						changeState(cameraHeight);
						CartoonDirector.checkTriggers();
						cursorX = 0;
						transitionStep = 1;
						if (gameMode != 10)
							CartoonDirector.currentStage = -1;
					}
				}
				break;
			case 8:
				// Fading from 255 in steps of 15 passes 150 after 7 steps, so this runs on one
				// tick of such a fade.
				if (fadeLevel == 150) {
					Overlay.update();
				}
				break;
			case 9:
				switch (cameraY3) {
				case 0:
					// fade each text page in and out
					if (finished) {
						// Steps of 7 need about 37 ticks per full fade; a new page is wrapped only
						// while fully covered.
						if ((alpha += 7) >= 255) {
							alpha = 255;
							pageIndex++;
							sleepMillis(200);
							infoLines = GameResourceLoader.wrapText(
									textTable[9][pageIndex], smallFont,
									180, '@');
							finished = !finished;
						}
					} else {
						if ((alpha -= 7) <= 0) {
							alpha = 0;
							// After page 4 the next step is the final fade rather than another
							// page.
							if (pageIndex < 4)
								sleepMillis(300);
							if (pageIndex == 4)
								cameraY3 = 1;
							finished = !finished;
						}
					}
					break;
				case 1:
					if (!fadingIn) {
						if (cooldown == 0) {
							sleepMillis(1000);
							pageIndex++;
							requestQuit();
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
	 * Keys pages and alerts replace the whole screen. The fade mask is drawn last so it covers
	 * everything else.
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
			switch (gameState) {
			case 0:
				g.setClip(0, 0, 240, 320);
				g.setColor(0xFF9000);
				g.fillRect(0, 0, 240, 320);
				if (stateTimer <= 50) {
					// Anchor 3 centres the image on (120, 160). 17 is top-centre and 20 is
					// top-left.
					g.drawImage(GameResourceLoader.logoImages[0], 120, 160, 3);
				}

				break;
			case 1:
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(GameResourceLoader.musicImages[0], 120, 120, 17);
				g.drawImage(GameResourceLoader.musicImages[1], 0, 320 - GameResourceLoader.musicImages[1].getHeight(), 20);
				g.drawImage(GameResourceLoader.musicImages[2], 240 - GameResourceLoader.musicImages[2].getWidth(),
						320 - GameResourceLoader.musicImages[2].getHeight(), 20);
				break;
			case 3:
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				if (menuState == 0) {
					if (confirmed) {
						g.setColor(0xffffff);
						g.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f", 120, 106, 17);
						g.drawString("\u524d\u5f80\u8be5\u94fe\u63a5\uff1f", 120, 128, 17);
						// Anchor 36 is bottom-left and 40 is bottom-right, placing the two answers
						// in the lower corners.
						g.drawString("\u662f", 0, 320, 36);
						g.drawString("\u5426", 240, 320, 40);
					} else {
						// The left half is drawn as is and the right half is its mirror, placed at
						// x = width.
						int bx = GameResourceLoader.menuImages[0].getWidth();
						int by = GameResourceLoader.menuImages[0].getHeight();
						// left half as is, right half mirrored
						g.drawImage(GameResourceLoader.menuImages[0], 0, 0, 20);
						GameResourceLoader.drawClipped(g, 0, 0, bx, by, bx, 0,
								GameResourceLoader.menuImages[0], 2);
						if (assetsReady) {
							g.drawImage(
									GameResourceLoader.menuImages[1], 120,
									153, 17);
						} else {
							int rgb[] = new int[GameResourceLoader.menuImages[1]
									.getWidth()
									* GameResourceLoader.menuImages[1]
											.getHeight()];
							if (alphaLevel >= 255) {
								g.drawImage(
										GameResourceLoader.menuImages[1],
										120, 153, 17);
							} else {
								// fade the title image in
								if (Overlay.getFrame() == 0)
									alphaLevel += 5;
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
									// transparent in the image, with alphaLevel.
									rgb[i] = (alphaLevel << 24) | (rgb[i] & 0xffffff);
								}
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
						if (assetsReady) {
							int width = GameResourceLoader.menuImages[2]
									.getWidth();
							int height = GameResourceLoader.menuImages[2]
									.getHeight();
							int left = 100;
							// left jitters between 100 and 108 at random each frame. Option 2
							// widens it by 16 and switches to red.
							if (nextRandom(10) < 5) {
								left = 108;
							}
							if (selectedOption == 2) {
								left += 16;
								g.setColor(0xff0000);
							} else {
								g.setColor(0xffffff);
							}
							g.drawImage(
									GameResourceLoader.menuImages[2],
									(240 - left) >> 1, 290, 20);
							// Mirrored copy placed so the pair is symmetric about x = 120. With
							// left = 100 the plain image starts at 70, and the copy ends at 169 -
							// width + width.
							GameResourceLoader
									.drawClipped(
											g,
											0,
											0,
											width,
											height,
											((left + 240) >> 1)
													- width - 1, 290,
											GameResourceLoader.menuImages[2],
											2);

							g.drawString(mainMenuItems[selectedOption],
									120, 290, 17);
						} else if (alphaLevel == 255) {
							if (nextRandom(10) < 5) {
								g.drawImage(
										GameResourceLoader.menuImages[5],
										120, 290, 17);
							}
						}
						if (alphaLevel == 255) {
							// levelTable entries are 1-based, hence the minus one.
							int id = levelTable[nextRandom(levelTable.length)] - 1;
							short temp[] = pathSegments[id];
							// each entry holds four values: two flags, then x and y
							for (int i = 0; i < (temp.length >> 2); i++) {
								short j = temp[i << 2];
								short k = temp[(i << 2) + 1];
								int flip = 0;
								if (j < 0 || k < 0) {
									if (j >= 0 && k < 0) {
										flip = 1;
									} else if (j < 0 && k >= 0) {
										flip = 2;
									} else {
										flip = 3;
									}
								}
								// The frame number is 1-based and each frame spans four shorts in
								// mapCoordinates, so |k| = 3 starts at index 8.
								int from = (Math.abs(k) - 1) << 2;
								short ef[] = new short[4];
								for (int o = 0; o < ef.length; o++) {
									ef[o] = mapCoordinates[from + o];
								}
								GameResourceLoader.drawSprite(g, ef,
										temp[(i << 2) + 2] + 120,
										temp[(i << 2) + 3] + 320, flip,
										GameResourceLoader.menuImages[7]);
							}
						}
					}
				} else if (menuState == 2) {
					g.setClip(0, 0, 240, 320);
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
					// Slots are 45 pixels apart, so the frame follows fileIndex.
					g.drawRect(12, 20 + fileIndex * 45, 216, 26);
					g.setColor(0xF8F400);
					// An empty info string shows the empty-slot text instead.
					if (GameResourceLoader.saveSlotInfos[fileIndex].equals(""))
						g.drawString("\u5b58\u6863\u4e3a\u7a7a", 120, 220, 17);
					else
						g.drawString(GameResourceLoader.saveSlotInfos[fileIndex],
								120, 220, 17);
					drawBottomButtons(g, 0);
				} else if (menuState == 3) {
					g.setColor(0xffff);
					g.drawString("\u97f3\u4e50\u8bbe\u7f6e", 120, 35, 17);
					g.drawImage(GameResourceLoader.menuImages[3], 120,
							120, 17);
					// volume bar clipped to the current volume
					g.setClip(
							(240 - GameResourceLoader.menuImages[4]
									.getWidth()) / 2,
							120,
							BgmPlayer.volume
									* GameResourceLoader.menuImages[4]
											.getWidth() / 100 + 1,
							GameResourceLoader.menuImages[4].getHeight());
					g.drawImage(GameResourceLoader.menuImages[4],
							120, 120, 17);
					drawBottomButtons(g, 1);
				} else if (menuState == 4) {
					g.setClip(0, 0, 240, 320);
					g.setColor(0xffff);
					g.drawString("\u5e2e\u52a9\u4fe1\u606f", 120, 35, 17);
					g.setColor(0xF8F400);
					// Page n starts at n * 9, so page 2 begins at item 18. The second test stops
					// at the last item.
					for (int i = 0; i < linesPerPage2
							&& (i + helpPage * linesPerPage2) <= menuItems.length - 1; i++) {
						g.drawString(
								menuItems[i + helpPage * linesPerPage2],
								(240 - charDelay) / 2 + 3,
								75 + i * smallFont.getHeight(), 20);
					}
					if (helpPage != helpPageLimit && helpPage != helpPageLimit && nextRandom(20) < 10) {
						drawSparkle(g, 120, 310, 1, 0xE81600, 4);
					}
					drawBottomButtons(g, 1);
				} else if (menuState == 5) {
					g.setColor(0xffff);
					g.drawString("\u5173\u4e8e\u4fe1\u606f", 120, 35, 17);
					g.setColor(0xF8F400);
					for (int i = 0; i < aboutInfo.length; i++) {
						g.drawString(aboutInfo[i], 120,
								75 + i * (smallFont.getHeight() + 1), 17);
					}
					drawBottomButtons(g, 1);
				}
				// Earlier branches narrow the clip, so it is reset before the overlay.
				g.setClip(0, 0, 240, 320);
				Overlay.drawOver(g);
				break;
			case 4:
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
					drawIcons(g);
					break;
				case 5:
					drawFade2(g);
					break;
				case 6:
				case 11:
					drawGameWorld(g);
					drawCursor(g);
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
					drawFrame(g, 40, 96, 160, 128, 0);
					if (CartoonDirector.currentStage == 19) {
						drawOutlinedText(g, "\u6211\u4eec\u73b0\u5728\u53bb\u54ea\uff1f", 120, 111,
								0, 0xff0000, 17);
						g.setColor(0x00ff00);
						g.drawString("\u67e5\u770b\u7b26\u6587", 120, 141, 17);
						g.drawString("\u8fdb\u5165\u795e\u6bbf", 120, 171, 17);
					}
					drawRankIcon(g, 70, 143 + itemIndex * 30, -1);
					break;
				case 21:
					drawHelpMenu(g);
					break;
				case 22:
					drawShopMenu(g);
					break;
				default:
					break;
				}
				drawTransition(g);
				break;
			case 5:
				drawScreen(g);
				break;
			case 6:
				drawBackground(g);
				break;
			case 7:
				drawText(g);
				break;
			case 8:
				Overlay.paint(g);
				break;
			case 9:
				drawBorder(g);
				break;
			default:
				break;
			}
			drawFade(g);
			return;
		} catch (Exception ex) {
			System.out.println("paint error , ex = " + ex);
		}
		return;
	}

	private static void drawBackground(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xFFF000);
		g.drawString("\u6682\u505c\u4e2d\uff0c\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 160, 17);
	}

	// draws the fade mask over the screen while a fade is running
	private static void drawFade(Graphics g) {
		// No mask during the loading screen.
		if (gameState != 7 && fadeActive) {
			g.setClip(0, 0, 240, 320);
			if (fadingOut || fadingIn) {
				if (fadeFrame != null)
					g.drawRGB(fadeFrame, 0, 240, 0, 0, 240,
							320, true);
			}
		}
	}

}
