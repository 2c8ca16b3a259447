package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import legend.MyMIDlet;

public final class GameCanvas
        extends Canvas
        implements Runnable {
    private Thread gameThread = new Thread(this);

    static Keys audio = new Keys(MyMIDlet.instance);



    static final Font smallFont = Font.getFont(0, 0, 8);

    static byte gameState = 0;

    private static byte phase2 = 0;

    static byte gameMode = 0;


    static byte phase = 0;

    private static byte linesPerPage2 = 9;

    static String dialogTitle = "提示信息";

    static int frameCounter;

    static Fighter[] units = new Fighter[3];

    static Npc[][] grid = new Npc[2][15];

    static Enemy[] enemies = new Enemy[3];

    static EffectPlayer[] effects2 = new EffectPlayer[6];


    static boolean enemyAttacking;


    static int enemyCount;

    static int selectedIndex;

    static int busy;

    private static byte[] comboSteps = {2, 4, 6, 8, 10};


    static int cursor = 0;

    private static boolean fadingIn = false;

    private static boolean fadeActive = false;


    static int currentLevel;

    private static int[] slotPositions = {191, 172, 189, 93, 208, 251};

    private static boolean[] fightDone = new boolean[3];

    private static int[] fightTargets = new int[3];

    private static int cameraX2;

    private static int cameraY2;

    private static int elapsed;

    private static int activeIndex;


    static String[] infoLines;

    static int cameraX3;


    static int cameraY3;

    private static int alpha = 255;

    private int animTimer;

    private static boolean winPending = false;

    private static boolean losePending = false;

    private static int fadeLevel2;


    private static int exitCounter;

    private static int maxColumns = 4;


    static int activeFighters;



    private static boolean autoBattle = false;


    static String[][] textTable = null;


    private static void drawHintDialog(Graphics g) {
        drawFrame(g, 12, 145, 216, 28, 1);
        g.setClip(0, 0, 240, 320);
        g.setColor(16773120);

        // Subtraction binds tighter than the shift, so this is (320 - fontHeight) / 2. Anchor 17
        // is HCENTER|TOP, which centres the title on the 240x320 screen.
        g.drawString(dialogTitle, 120, 320 - smallFont.getHeight() >> 1, 17);
    }




    private static void drawIcons(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        // The clip leaves out the top and bottom 30 px bands, so the scrolling lines appear and
        // vanish inside them.
        g.setClip(0, 30, 240, 320 - (30 * 2));
        for (int i = 0; i < infoLines.length; i++) {
            String line = infoLines[i];
            // Each line starts one screen height down and moves up as cameraX3 grows. With a 16 px
            // font, line 2 at cameraX3 = 100 sits at y = 320 - 100 + 32 = 252.
            int y = 320 - cameraX3 + i * smallFont.getHeight();
            int white = 16777215;
            String drawText = line;
            Graphics gfx = g;
            g.setFont(smallFont);
            // shadow first, then the white line on top
            gfx.setColor(0);
            gfx.drawString(drawText, 31, y + 1, 20);
            gfx.setColor(white);
            gfx.drawString(drawText, 30, y, 20);
        }
    }


    // full-screen black layer whose alpha is the current fade level
    private static int[] buildColors() {
        int[] pixels = new int[240 * 320];
        for (int i = 0; i < 240 * 320; i++) {
            // RGB stays 0 and only the top alpha byte changes, giving black at fadeLevel2 opacity
            // (0..255). A new 76,800-entry array is made on every call.
            pixels[i] = fadeLevel2 << 24;
        }
        return pixels;
    }


    private final void drawTransition(Graphics g) {
        int offset = cursor, parity = 1;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        // busy selects a transition. The even codes 2, 4, 6, 8 and 10 cover the screen. When one
        // finishes it runs the pending win or lose handler and hands off to the odd code one below
        // it, which uncovers the screen again. 0 draws nothing.
        switch (busy) {

            case 1:
                int pos = 312;
                for (int n = 0; n < 14; n++) {
                    g.fillRect(0, pos + offset - 20, 240, 38 - offset);
                    offset += ((parity != 0) ? 1 : 2);
                    parity = (parity == 0) ? 1 : 0;
                    if (offset < 0) offset = 0;
                    pos -= 24;
                }
                // Over the 14 strips the offset rises by 7*1 + 7*2 = 21, so this transition ends
                // once cursor reaches 29.
                if (offset >= 50) {
                    busy = 0;
                    return;
                }
                break;


            case 2:
                pos = 0;
                for (int n = 0; n < 14; n++) {
                    g.fillRect(0, pos, 240, offset);
                    offset -= ((parity != 0) ? 1 : 2);
                    parity = (parity == 0) ? 1 : 0;
                    if (offset < 0) offset = 0;
                    pos += 24;
                }
                // Over the 14 strips the offset falls by 21, so the cover is complete once cursor
                // reaches 45 (45 - 21 = 24).
                if (offset >= 24) {
                    if (winPending) {
                        completeStage();
                    } else if (losePending) {
                        resetLevel();
                    }
                    busy = 1;
                    cursor = 0;
                    return;
                }
                break;


            case 3:
                pos = 220;
                for (int n = 0; n < 11; n++) {
                    g.fillRect(pos + offset - 10, 0, 30 - offset, 320);
                    offset += ((parity != 0) ? 1 : 2);
                    parity = (parity == 0) ? 1 : 0;
                    if (offset < 0) offset = 0;
                    pos -= 22;
                }
                // The 11 columns add 6*1 + 5*2 = 16, so this transition ends once cursor reaches
                // 34.
                if (offset >= 50) {
                    busy = 0;
                    return;
                }
                break;


            case 4:
                pos = 0;
                for (int n = 0; n < 11; n++) {
                    g.fillRect(pos, 0, offset, 320);
                    offset -= ((parity != 0) ? 1 : 2);
                    parity = (parity == 0) ? 1 : 0;
                    if (offset < 0) offset = 0;
                    pos += 22;
                }
                // The 11 columns subtract 16, so the cover is complete once cursor reaches 38 (38
                // - 16 = 22).
                if (offset >= 22) {
                    if (winPending) {
                        completeStage();
                    } else if (losePending) {
                        resetLevel();
                    }
                    busy = 3;
                    cursor = 0;
                    return;
                }
                break;


            case 5:
                animTimer -= 2;
                if (animTimer <= 0) {
                    animTimer = 0;
                    busy = 0;
                }
                // There are 16 x 21 cells of 16 px, reaching 256x336 so the whole 240x320 screen
                // is covered. Each square of side animTimer is centred in its cell. At 20 the
                // squares are wider than a cell, so they overlap and leave no gaps.
                for (int col = 0; col <= 15; col++) {
                    for (int row = 0; row <= 20; row++) {
                        g.fillRect(col * 16 + (8 - (animTimer >> 1)), row * 16 + (8 - (animTimer >> 1)), animTimer, animTimer);
                    }
                }
                break;


            case 6:
                animTimer += 2;
                if (animTimer > 20) {
                    animTimer = 20;
                    if (winPending) {
                        completeStage();
                    } else if (losePending) {
                        resetLevel();
                    }
                    busy = 5;
                }
                for (int col = 0; col <= 15; col++) {
                    for (int row = 0; row <= 20; row++) {
                        g.fillRect(col * 16 + (8 - (animTimer >> 1)), row * 16 + (8 - (animTimer >> 1)), animTimer, animTimer);
                    }
                }
                break;


            case 7:
                animTimer -= 18;
                // The 480x480 box centres a circle of radius 240 at (120,160). Since the farthest
                // corner is only 200 px from the centre, the arc covers the full screen. It loses
                // 18 degrees per frame, so it clears in 20 frames.
                g.fillArc(-120, -80, 480, 480, 0, animTimer);
                if (animTimer <= 0) {
                    animTimer = 0;
                    busy = 0;
                    return;
                }
                break;


            case 8:
                animTimer += 18;
                // A negative arc angle sweeps clockwise. At +18 per frame the circle closes after
                // 20 frames.
                g.fillArc(-120, -80, 480, 480, 0, -animTimer);
                if (animTimer > 360) {
                    animTimer = 360;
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
                // The fade drops 25 per frame, so clearing from 255 takes 11 frames.
                if ((fadeLevel2 -= 25) <= 0) {
                    fadeLevel2 = 0;
                    busy = 0;
                }
                g.drawRGB(buildColors(), 0, 240, 0, 0, 240, 320, true);
                return;


            case 10:
                if ((fadeLevel2 += 25) > 255) {
                    fadeLevel2 = 255;
                    if (winPending) {
                        completeStage();
                    } else if (losePending) {
                        resetLevel();
                    }
                    busy = 9;
                }
                // At full opacity a solid fill is drawn as well as the alpha layer.
                if (fadeLevel2 == 255) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                g.drawRGB(buildColors(), 0, 240, 0, 0, 240, 320, true);
                return;


            // pick a random closing transition, then run the matching handler at its end
            case 66:
                losePending = true;
                // comboSteps holds only the covering codes. The win or lose flag set just above
                // decides which handler runs once the cover completes.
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


    private static void completeStage() {
        enemyAttacking = false;
        GameResourceLoader.releaseFightImages();
        gameMode = 1;
        gameState = 4;
        BgmPlayer.play(4);
        cursor = 0;
        frameCounter = 0;
        // The flag is cleared here so the covering transition does not call this handler a second
        // time.
        winPending = false;
        if (SceneManager.hasTask() && SceneManager.isTaskMet()) {
            SceneManager.setTaskMet(false);
            setTheme((byte) 19);
            dialogTitle = "任务要求已经达到";
        }
        CartoonDirector.checkMapTrigger();
    }


    private static void resetLevel() {
        // Units in state 8 are put back to state 0 before the fight images are released.
        initBattle();
        GameResourceLoader.releaseFightImages();
        enemyAttacking = false;
        grid[1][selectedIndex].active = true;
        grid[1][selectedIndex].setState((byte) 2);
        setTheme((byte) 1);
        gameState = 4;
        BgmPlayer.play(4);
        cursor = 0;
        losePending = false;
    }


    /**
     * units[0..2] must already hold objects. Each unit takes the next pair of values from
     * slotPositions.
     */
    private static void initUnits() {
        units[0].init(0, 0, slotPositions[0], slotPositions[1], 1, 0, 130, 130, 80, 80, 0, 12, 0, 4, 20, 5, 20);
        units[1].init(1, 1, slotPositions[2], slotPositions[3], 5, 0, 180, 180, 200, 200, 0, 20, 0, 3, 5, 3, 30);
        units[2].init(2, 2, slotPositions[4], slotPositions[5], 5, 0, 170, 170, 160, 160, 0, 16, 0, 5, 30, 4, 60);
        CardTable.reset();
    }


    private void drawScreen(Graphics g) {
        // The dialog and transition are drawn after every phase, so they always sit on top.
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
                    if (phase == 1) {
                        // The auto-battle hint appears only in phase 1, never in phase 7.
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
                drawOverlay(g);
                drawMenu(g);
                drawCursor(g);
                break;


            case 8:
                g.setClip(0, 0, 240, 320);
                drawOverlay(g);
                drawMenu(g);
                drawFrame(g, 30, 120, 180, 48, 0);
                g.setColor(16711680);
                g.drawString("此功能暂未获得", 120, 132, 17);
                break;


            case 3:
            case 11:
                drawOverlay(g);
                drawMenu(g);
                g.setClip(0, 0, 240, 320);
                if (phase == 11) {
                    drawFrame(g, 30, 120, 180, 48, 0);
                    g.setColor(16711680);
                    g.drawString("魔法不足", 120, 132, 17);
                    break;
                }
                // The translation is not reset in this branch, so every later draw call in this
                // frame uses the (45,68) origin.
                g.translate(45, 68);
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
                drawProgressBar(g, 147, 27, 71, cameraX2, maxColumns);
                for (int i = 0; i < 3; i++) {
                    // Each hero owns maxColumns entries, and the three visible rows start at
                    // cameraX2 - cameraY2. For example, hero 1 with cameraX2 = 2 and cameraY2 = 1
                    // shows textTable[5][5..7].
                    drawOutlinedText(g, textTable[5][i + Fighter.currentHero * maxColumns + cameraX2 - cameraY2], 54, 29 + i * 25, 3149840, 16315392, 17);
                    short value = 0;
                    int xShift = 0;
                    switch (Fighter.currentHero) {
                        case 0:
                            // Each cost array belongs to one hero, so only the scroll start is
                            // added here, with no hero offset.
                            value = StageManager.firstHeroCosts[i + (cameraX2 - cameraY2)];
                            break;
                        case 1:
                            value = StageManager.secondHeroCosts[i + (cameraX2 - cameraY2)];
                            break;
                        case 2:
                            value = StageManager.thirdHeroCosts[i + (cameraX2 - cameraY2)];
                            break;
                    }
                    // Values with three or more digits are moved 3 px left to stay inside the box.
                    if ((value + "").length() > 2) xShift = -3;
                    // numImages[2] is a strip of 11 equal glyphs.
                    GameResourceLoader.drawDigits(g, value, xShift + 119, 32 + i * 25, GameResourceLoader.numImages[2].getWidth() / 11, GameResourceLoader.numImages[2].getHeight(), GameResourceLoader.numImages[2]);
                    g.setClip(0, 0, 240, 320);
                }
                // The highlight steps 25 px per row, the same spacing used by the text rows above.
                g.drawImage(GameResourceLoader.fightMenuImages[12], 0, 25 + cameraY2 * 25, 20);
                String[] lines = GameResourceLoader.wrapText(textTable[6][cameraX2 + Fighter.currentHero * maxColumns], smallFont, 136, '&');
                for (int i = 0; i < lines.length; i++) {
                    drawOutlinedText(g, lines[i], 13, 106 + i * 19, 3149840, -1, 20);
                }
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
                drawOverlay(g);
                drawMenu(g);
                if (phase == 10) {
                    drawFrame(g, 30, 120, 180, 48, 0);
                    g.setColor(16711680);
                    g.drawString("怒气不足", 120, 132, 17);
                } else {
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(GameResourceLoader.fightSelectImages[6], (0 + 240) / 2, 43, 17);
                    int[] coords = {108, 77, 171, 103, 171, 184, 108, 208, 47, 184, 47, 103};
                    // the selected slot shows one of four animation frames
                    if (nextRandom(8) < 2) {
                        GameResourceLoader.drawOffsetImage(g, 0, 0, GameResourceLoader.fightSelectImages[elapsed].getWidth() / 4, GameResourceLoader.fightSelectImages[elapsed].getHeight(), coords[elapsed << 1] - 2, coords[(elapsed << 1) + 1] - 26, GameResourceLoader.fightSelectImages[elapsed]);
                    } else if (nextRandom(8) < 4) {
                        GameResourceLoader.drawOffsetImage(g, GameResourceLoader.fightSelectImages[elapsed].getWidth() / 4, 0, GameResourceLoader.fightSelectImages[elapsed].getWidth() / 4, GameResourceLoader.fightSelectImages[elapsed].getHeight(), coords[elapsed << 1] - 2, coords[(elapsed << 1) + 1] - 26, GameResourceLoader.fightSelectImages[elapsed]);
                    } else if (nextRandom(8) < 6) {
                        GameResourceLoader.drawOffsetImage(g, GameResourceLoader.fightSelectImages[elapsed].getWidth() / 4 << 1, 0, GameResourceLoader.fightSelectImages[elapsed].getWidth() / 4, GameResourceLoader.fightSelectImages[elapsed].getHeight(), coords[elapsed << 1] - 2, coords[(elapsed << 1) + 1] - 26, GameResourceLoader.fightSelectImages[elapsed]);
                    } else if (nextRandom(8) < 8) {
                        GameResourceLoader.drawOffsetImage(g, GameResourceLoader.fightSelectImages[elapsed].getWidth() / 4 * 3, 0, GameResourceLoader.fightSelectImages[elapsed].getWidth() / 4, GameResourceLoader.fightSelectImages[elapsed].getHeight(), coords[elapsed << 1] - 2, coords[(elapsed << 1) + 1] - 26, GameResourceLoader.fightSelectImages[elapsed]);
                    }

                    for (int i = 0; i < 6; i++) {
                        // fightSelectImages[7] holds six stacked rows, one per slot, drawn at the
                        // matching coords pair.
                        GameResourceLoader.drawOffsetImage(g, 0, GameResourceLoader.fightSelectImages[7].getHeight() / 6 * i, GameResourceLoader.fightSelectImages[7].getWidth(), GameResourceLoader.fightSelectImages[7].getHeight() / 6, coords[i << 1], coords[(i << 1) + 1], GameResourceLoader.fightSelectImages[7]);
                    }
                }
                drawEffects(g);
                break;
        }


        drawDialog(g);

        drawTransition(g);
    }




    private void drawResult(Graphics g) {
        drawSortedSprites(g);
        // Once exitCounter reaches 11 the result box is no longer drawn.
        if (exitCounter < 11) drawFrame(g, 30, 120, 180, 48, 0);
        g.setColor(16766720);
        // The steps are: 0 is victory, 1, 3 and 5 show experience for units 0..2, and 2, 4 and 6
        // show level-ups. 7 shows money and 8..10 show items. Steps that do not apply jump
        // straight ahead without drawing text.
        switch (exitCounter) {
            case 0:
                g.drawString("战斗胜利", 120, 132, 17);
                break;


            case 1:
                if (!fightDone[0]) {
                    exitCounter = 3;
                    return;
                }
                g.drawString("卡迪利", 120, 124, 17);
                g.drawString(
                        "获得经验" + ((GameResourceLoader.counterC / GameResourceLoader.counterD)), 120, 144, 17);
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
                if (!fightDone[1]) {
                    exitCounter = 5;
                    return;
                }
                g.drawString("艾迪", 120, 124, 17);
                g.drawString(
                        "获得经验" + ((GameResourceLoader.counterC / GameResourceLoader.counterD)), 120, 144, 17);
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
                if (!fightDone[2]) {
                    exitCounter = 7;
                    return;
                }
                g.drawString("莉莉", 120, 124, 17);
                g.drawString(
                        "获得经验" + ((GameResourceLoader.counterC / GameResourceLoader.counterD)), 120, 144, 17);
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
                g.drawString("获得金钱" + GameResourceLoader.counterB, 120, 132, 17);
                break;


            case 8:
                // A value of -1 in fightTargets means that slot holds no item.
                if (fightTargets[0] == -1) {
                    exitCounter = 9;
                    return;
                }
                g.drawString("获得物品", 120, 124, 17);
                GameMenuScreen.pickRarityColor(fightTargets[0]);
                g.setColor(GameMenuScreen.itemColor);
                g.drawString(GameResourceLoader.equipNames[fightTargets[0]], 120, 144, 17);
                break;


            case 9:
                if (fightTargets[1] == -1) {
                    exitCounter = 10;
                    return;
                }
                g.drawString("获得物品", 120, 124, 17);
                GameMenuScreen.pickRarityColor(fightTargets[1]);
                g.setColor(GameMenuScreen.itemColor);
                g.drawString(GameResourceLoader.equipNames[fightTargets[1]], 120, 144, 17);
                break;


            case 10:
                if (fightTargets[2] == -1) {
                    exitCounter = 11;
                    cursor = 0;
                    frameCounter = 0;
                    // The last empty item slot starts the win transition, which ends in
                    // completeStage().
                    busy = 88;
                    return;
                }
                g.drawString("获得物品", 120, 124, 17);
                GameMenuScreen.pickRarityColor(fightTargets[2]);
                g.setColor(GameMenuScreen.itemColor);
                g.drawString(GameResourceLoader.equipNames[fightTargets[2]], 120, 144, 17);
                break;
        }
    }




    private static void drawFade2(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawOutlinedText(g, "游戏失败", 240 / 2, 100, -1, 16711680, 17);
    }


    static void requestQuit() {
        fadeActive = true;
        fadingIn = true;
    }


    private static void updateActors() {
        // Only the first activeFighters units and the first enemyCount enemies are updated.
        for (int i = 0; i < activeFighters; i++) {
            if (units[i].active) units[i].update();
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].active) enemies[i].update(i);
        }
    }


    private static void initBattle() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].state == 8) {
                units[i].setState((byte) 0);
                units[i].subState = 1;
            }
        }

    }


    /**
     * Returns true while any enemy is out of state 0, any effect is playing, any unit is in a
     * state other than 0 or 8, or effect 36 or 37 is current. Every effects2 and units entry must
     * be non-null.
     */
    static boolean isBattleActive() {
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].active && enemies[i].state != 0) return true;
        }
        for (int i = 0; i < effects2.length; i++) {
            if (effects2[i].active) return true;
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i].active && units[i].state != 0 && units[i].state != 8) return true;
        }
        if (EffectPlayer.currentEffectId != 36 && EffectPlayer.currentEffectId != 37) {
            return false;
        }
        return true;
    }


    private static void endBattle() {
        // Records the first active enemy. If none is active, activeIndex is left unchanged.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].active) {
                activeIndex = i;
                return;
            }
        }
    }

}
