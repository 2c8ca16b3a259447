package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    static byte gameMode;
    static byte phase;
    private static short charDelay = 200;
    static String[] menuItems;
    static boolean enableDialog = true;
    static int stateValue;
    static CardTable[] effectSprites = new CardTable[1];
    static Npc[][] grid = new Npc[2][15];
    static Npc activeUnit;
    private static int idleTicks;
    private static int stageIndex;
    static int shakeDx;
    static int shakeDy;
    static int shakeStepsX;
    static int shakeStepsY;
    private static int flashColor;
    // second colour of an alternating flash
    private static int cameraX;
    private static int flashFrames;
    private static boolean flashAlternate;
    static MenuCursor menuCursor = new MenuCursor();
    static int loopCounter;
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
    private static int textMode;
    private static int fadeAlpha;
    private static boolean enableFade;
    static String gameTitle;
    private static int frameCount;

    public static void showText(int mode, int index) {
        textMode = mode;
        textActive = true;
        textIndex = index;

        switch (mode) {
            case 0:
                pendingText = localizedText[GameWorld.currentStage][textIndex];
                break;

            case 1:
                pendingText = textTable[11][textIndex];
                break;

            case 2:
                pendingText = textTable[12][textIndex];
                break;

            case 3:
                // The header "0A" is added in front and the last character of the table text is
                // replaced by a newline, so nextLine can split on it.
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

    private static void handleSelect(int i) {
        if (i != 5 || !textActive) {
            return;
        }
        // The first press only completes the page being typed: it jumps to the page's last row, or
        // to the text's last row if that comes sooner. Only a press on a full page moves to the
        // next page.
        if (!pageFull) {
            if (lineCount <= linesPerPage * (pageIndex2 + 1)) {
                lineIndex = lineCount - 1;
            } else {
                lineIndex = (pageIndex2 + 1) * linesPerPage - 1;
            }
            charIndex = pageLines[lineIndex].length();
            return;
        }
        if (lineCount != -1 && pageIndex2 < lineCount / linesPerPage) {
            pageIndex2++;
            pageFull = false;
        }
        // Last row reached. Either load the next text line, or end the dialog when none is left; a
        // shop list is opened afterwards for units of type 7 or 8.
        if (lineIndex == lineCount - 1) {
            for (int k = 0; k < effectSprites.length; k++) {
                effectSprites[k].talking = false;
            }

            for (int l = 0; l < grid[0].length; l++) {
                grid[0][l].talking = false;
            }

            menuCursor.setMode((byte) 0);
            if (pendingText.equals("")) {
                if (phase == 14) {
                    phase = 1;
                    enableDialog = false;
                } else {
                    if (gameMode == 11) {
                        setTheme((byte) 10);
                    } else {
                        textActive = false;
                        setTheme((byte) 0);
                        if (activeUnit != null && stageIndex != 26) {
                            if (activeUnit.type == 7) {
                                Shop.setViewMode(0);
                                Shop.refreshShopList();
                                setTheme((byte) 3);
                            } else if (activeUnit.type == 8) {
                                Shop.setViewMode(1);
                                Shop.refreshShopList();
                                setTheme((byte) 3);
                            }
                        }
                    }
                }
            } else {
                currentLine = nextLine();
            }
            linesPerPage = 0;
            pageIndex2 = 0;
            lineIndex = 0;
            charIndex = 0;
            pageFull = false;
            lineCount = 0;
            pageLines = null;

            // Restores the facing saved by activateUnit before the unit turned to talk.
            if (activeUnit != null && activeUnit.savedDirection != -1)
                activeUnit.direction = activeUnit.lastDirection = activeUnit.savedDirection;

            pageLines = new String[30];
            activeUnit = null;
            System.gc();
        }
    }

    private static void drawDialog(Graphics g) {
        if (!textActive)
            return;

        int k3 = 270;
        int l = 10;
        Graphics graphics = g;

        drawFrame(graphics, 0, 260, 240, 60, 0);
        Portrait.draw(graphics, 240, 260);

        if (textMode != 5 && textMode != 6) {
            drawFrame(graphics, 0, 234, 66, 26, 1);
            // Only this one name is drawn directly in red; every other name goes through
            // drawWrappedText.
            if (textTable[3][stageIndex].equals("\u4efb\u52a1")) {
                g.setColor(0xff0000);
                g.drawString(textTable[3][stageIndex], 33, 238, 17);
            } else {
                drawWrappedText(g, textTable[3][stageIndex], 33, 238, 11, 17);
            }
        }

        // Units of type 10 set their own talking flag in activateUnit, so the speaker highlight is
        // skipped for them.
        if (activeUnit == null || activeUnit.type != 10) {
            int j1 = stageIndex;
            menuCursor.offset = 0;
            // map the speaker to the character id of the sprite to highlight
            switch (j1) {
                case 3:
                    j1 = 6;
                    break;

                case 4:
                    j1 = 5;
                    break;

                case 5:
                case 14:
                    j1 = 3;
                    break;

                case 6:
                case 27:
                    j1 = 14;
                    break;

                case 7:
                    j1 = 4;
                    break;

                case 8:
                    j1 = 15;
                    break;

                case 9:
                case 25:
                    j1 = 2;
                    break;

                case 11:
                    j1 = 13;
                    break;

                case 13:
                case 22:
                    j1 = 19;
                    break;

                case 15:
                    j1 = 8;
                    break;

                case 16:
                    j1 = 13;
                    break;

                case 17:
                    j1 = 17;
                    break;

                case 18:
                    j1 = 11;
                    break;

                case 19:
                    j1 = 9;
                    break;

                case 20:
                    j1 = 18;
                    break;

                case 21:
                case 28:
                    j1 = 12;
                    break;

                case 23:
                    j1 = 0;
                    break;

                case 24:
                    j1 = 1;
                    break;
            }

            int k1 = j1;
            for (int l1 = 0; l1 < effectSprites.length; l1++) {
                if (k1 == effectSprites[l1].characterId) {
                    effectSprites[l1].talking = true;
                } else {
                    effectSprites[l1].talking = false;
                }
            }

            for (int i2 = 0; i2 < grid[0].length; i2++) {
                if (k1 == grid[0][i2].characterId) {
                    grid[0][i2].talking = true;
                } else {
                    grid[0][i2].talking = false;
                }
            }

        }

        String s = currentLine;
        linesPerPage = 2;

        // split the text into rows that fit the box, carrying open colour markers to the next row
        if (lineCount == 0) {
            // This limit is in pixels as measured by textWidth, not in characters.
            int maxCharsPerPage = 230;
            String s3 = s;
            int charsLeft = 1;
            while (!s3.equals("")) {
                int j6;
                if ((j6 = s3.indexOf("\n")) > 0)
                    if (textWidth(s3.substring(0, j6 - 1)) >= maxCharsPerPage)
                        j6 = -1;

                if (j6 == -1)
                    if (charsLeft > s3.length()) {
                        j6 = s3.length();
                    } else {
                        j6 = charsLeft;
                        int k6 = 1;
                        if (textWidth(s3.substring(0, j6)) > maxCharsPerPage)
                            k6 = -1;
                        if (j6 < s3.length()) {
                            // Walks one character at a time to the longest prefix whose width is
                            // at most the limit. It steps backwards if the starting prefix is
                            // already too wide, and it stops at the end of the string.
                            while (textWidth(s3.substring(0, j6)) > maxCharsPerPage || textWidth(s3.substring(0, j6 + 1)) <= maxCharsPerPage) {
                                j6 += k6;
                                if (j6 == s3.length())
                                    break;
                            }
                        }

                    }

                charsLeft = j6;
                lineCount++;
                pageLines[lineCount - 1] = s3.substring(0, j6);
                int i7 = 0;
                int j7 = 0;
                int k7 = 0;
                int l7 = 0;
                // Finds colour markers still open at the end of this row so they can be reopened
                // on the next one. '<', '[' and '(' count only after position 0, while '{' counts
                // anywhere.
                for (int i8 = 0; i8 < pageLines[lineCount - 1].length(); i8++) {
                    if (pageLines[lineCount - 1].charAt(i8) == '<' && i8 != 0)
                        i7 = 1;
                    if (pageLines[lineCount - 1].charAt(i8) == '>' && i7 != 0)
                        i7 = 0;
                    if (pageLines[lineCount - 1].charAt(i8) == '[' && i8 != 0)
                        j7 = 1;
                    if (pageLines[lineCount - 1].charAt(i8) == ']' && j7 != 0)
                        j7 = 0;
                    if (pageLines[lineCount - 1].charAt(i8) == '(' && i8 != 0)
                        k7 = 1;
                    if (pageLines[lineCount - 1].charAt(i8) == ')' && k7 != 0)
                        k7 = 0;
                    if (pageLines[lineCount - 1].charAt(i8) == '{')
                        l7 = 1;
                    if (pageLines[lineCount - 1].charAt(i8) == '}' && l7 != 0)
                        l7 = 0;
                }

                if (j6 == s3.length()) {
                    s3 = "";
                } else {
                    s3 = s3.substring(j6);
                    charsLeft = 1;
                    if (i7 != 0)
                        s3 = (new StringBuffer()).append("<").append(s3).toString();
                    if (j7 != 0)
                        s3 = (new StringBuffer()).append("[").append(s3).toString();
                    if (k7 != 0)
                        s3 = (new StringBuffer()).append("(").append(s3).toString();
                    if (l7 != 0)
                        s3 = (new StringBuffer()).append("{").append(s3).toString();
                    // A row break that falls just before a newline would otherwise start the next
                    // row with an empty break.
                    if (s3.substring(0, 1).equals("\n"))
                        s3 = s3.substring(1);
                }
            }
        }
        // Typewriter step: one character is revealed per frame. When a row is complete the next
        // row of the same page starts, and pageFull is set once the page's last row is shown. The
        // second check clamps to the final row when the text has fewer rows than the page.
        if (charIndex >= pageLines[lineIndex].length()) {
            if (lineIndex < linesPerPage - 1 + pageIndex2 * linesPerPage) {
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
        String s4 = pageLines[lineIndex].substring(0, charIndex);
        // Row position inside the current page; earlier rows of the page are drawn in full above
        // it.
        int k5 = lineIndex % linesPerPage;
        for (int l5 = 0; l5 < k5; l5++) {
            // Each row is drawn twice, first black one pixel down and right as a shadow, then in
            // yellow on top.
            drawColoredText(g, pageLines[l5 + pageIndex2 * linesPerPage], l + 1, k3 + l5 * smallFont.getHeight() + 1, 0);
            drawColoredText(g, pageLines[l5 + pageIndex2 * linesPerPage], l, k3 + l5 * smallFont.getHeight(), 0xfff000);
        }

        drawColoredText(g, s4, l + 1, k3 + k5 * smallFont.getHeight() + 1, 0);
        drawColoredText(g, s4, l, k3 + k5 * smallFont.getHeight(), 0xfff000);
    }

    private static String nextLine() {
        for (int i = 0; i < pendingText.length(); i++) {
            // The first two characters of every text line are a header. A digit in the first sets
            // the portrait expression ('0' gives 0). The second picks the speaker index: 'a'..'z'
            // give 0..25 and 'A'..'H' give 26..33, so "0A" gives expression 0 and speaker 26.
            if (pendingText.charAt(0) <= '9') {
                Portrait.setExpression(pendingText.charAt(0) - 48);
            }

            if (pendingText.charAt(1) >= 'a' && pendingText.charAt(1) <= 'z') {
                stageIndex = pendingText.charAt(1) - 97;
            } else if (pendingText.charAt(1) >= 'A' && pendingText.charAt(1) <= 'H') {
                stageIndex = pendingText.charAt(1) - 39;
            }

            Portrait.setSpeaker(stageIndex);

            if (pendingText.charAt(i) == '\n') {
                // Cuts off the two header characters and keeps everything after the newline for
                // the next call.
                String s = pendingText.substring(2, i);
                pendingText = pendingText.substring(i + 1);
                return s;
            }

            if (i == pendingText.length() - 1) {
                String s1 = pendingText.substring(0);
                pendingText = "";
                return s1;
            }
        }

        return pendingText;
    }

    /**
     * Markers are not drawn. An opening marker switches to its highlight colour and any closing
     * marker returns to the base colour. On the black shadow pass (k == 0) markers keep black so
     * the shadow stays one colour.
     */
    private static void drawColoredText(Graphics graphics, String s, int i, int j, int k) {
        graphics.setColor(k);
        for (int l = 0; l < s.length(); l++) {
            if (s.charAt(l) == '<') {
                if (k == 0) {
                    graphics.setColor(k);
                } else {
                    graphics.setColor(0xff0000);
                }
                continue;
            }
            if (s.charAt(l) == '{') {
                if (k == 0) {
                    graphics.setColor(k);
                } else {
                    graphics.setColor(0xff00ff);
                }
                continue;
            }
            if (s.charAt(l) == '[') {
                if (k == 0) {
                    graphics.setColor(k);
                } else {
                    graphics.setColor(0x18e8f8);
                }
                continue;
            }
            char c;
            if ((c = s.charAt(l)) == '(') {
                if (k == 0) {
                    graphics.setColor(k);
                } else {
                    graphics.setColor(0x0cff00);
                }
                continue;
            }
            if (s.charAt(l) == ']') {
                graphics.setColor(k);
                continue;
            }
            if (s.charAt(l) == ')') {
                graphics.setColor(k);
                continue;
            }
            if (s.charAt(l) == '>') {
                graphics.setColor(k);
                continue;
            }
            if (s.charAt(l) == '}') {
                graphics.setColor(k);
                continue;
            }

            graphics.drawChar(c, i, j, 20);
            i += smallFont.charWidth(c);
        }

    }

    /**
     * Skips the same marker characters that drawColoredText does not draw, so measured width
     * matches the drawn width.
     */
    private static int textWidth(String s) {
        int i = 0;
        char ac[];
        for (int j = (ac = s.toCharArray()).length - 1; j >= 0; j--) {
            if (ac[j] != '{' && ac[j] != '}' && ac[j] != '<' && ac[j] != '>' && ac[j] != '[' && ac[j] != ']' && ac[j] != '(' && ac[j] != ')') {
                i += smallFont.charWidth(ac[j]);
            }
        }

        return i;
    }

    public static void activateUnit(Npc monster) {
        if (monster == null)
            return;

        // Saved so handleSelect can restore the facing when the dialog ends.
        monster.savedDirection = monster.direction;
        if (monster.getDialogKind() != 1) {
            // monster.type is 1-based here, so a type of 0 would index out of range.
            monster.dialogId = Resources.dialogIndex[monster.type - 1][Progress.currentChapter()];
        }
        // An actor trigger takes precedence over the unit's own dialog.
        if (GameWorld.checkActorTrigger(monster)) {
            return;
        }
        if (checkTargetContact(true)) {
            showText(1, monster.dialogId);
            setTheme((byte) 6);

            if (monster.type == 10) {
                monster.talking = true;
                menuCursor.offset = 0;
            }
        }
    }

    /**
     * Black pixels with the given alpha in the top byte; alpha 128 gives 0x80000000 for each
     * pixel.
     */
    private static int[] filledPixels(int width, int height, int alpha) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < width * height; i++) {
            pixels[i] = alpha << 24;
        }
        return pixels;
    }

    static int[] imageWithAlpha(Image image, int alpha) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // The bottom-right pixel is the key colour. Pixels equal to it become fully
            // transparent, and all others get the given alpha, for example alpha 0x80 on
            // 0xFF123456 gives 0x80123456.
            if (pixels[i] != pixels[pixels.length - 1])
                pixels[i] = alpha << 24 | pixels[i] & 16777215;
            else
                pixels[i] &= 16777215;
        }
        return pixels;
    }

    private static void paintTitle(Graphics graphics) {
        if (gameMode != 0 && gameMode != 1)
            return;
        graphics.setClip(0, 0, 240, 320);
        if (!enableFade) {
            // The fade grows by 5 per call, so starting from 0 it takes 51 calls to reach 255 and
            // switch to the gold display.
            fadeAlpha += 5;
            if (fadeAlpha >= 255)
                enableFade = true;
            drawFrame(graphics, 64, 3, 112, 26, 1);
            drawOutlinedText(graphics, gameTitle, 120, 7, 0, 0xffd700, 17);
            return;
        }
        graphics.drawImage(Resources.goldImage, 166, 6, 20);

        graphics.setColor(0);
        graphics.drawString((new StringBuffer()).append("").append(CardTable.gold).toString(), 185, 7, 20);
        graphics.setColor(0xfff000);
        graphics.drawString((new StringBuffer()).append("").append(CardTable.gold).toString(), 184, 6, 20);
    }

    static void drawFrame(Graphics graphics, int i, int j, int k, int l, int i1) {
        int j1 = Resources.uiImages[2].getWidth();
        int k1 = Resources.uiImages[2].getHeight();
        // Interior tiles are drawn with <= loops, so they overshoot the box; the clip 3 pixels
        // inside the edge trims them.
        graphics.setClip(i + 3, j + 3, k - 6, l - 6);
        for (int i2 = 0; i2 <= (k - 6) / j1; i2++) {
            for (int j2 = 0; j2 <= (l - 6) / k1; j2++)
                graphics.drawImage(Resources.uiImages[2], i + 3 + i2 * j1, j + 3 + j2 * k1, 20);

        }

        int k2 = Resources.uiImages[i1].getWidth();
        int l2 = Resources.uiImages[i1].getHeight();
        // The clip is reset to the full 240x320 screen before the corners and edges are drawn.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(Resources.uiImages[i1], i, j, 20);
        Resources.drawClipped(graphics, 0, 0, k2, l2, (i + k) - k2, j, Resources.uiImages[i1], 2);
        Resources.drawClipped(graphics, 0, 0, k2, l2, i, (j + l) - l2, Resources.uiImages[i1], 1);
        Resources.drawClipped(graphics, 0, 0, k2, l2, (i + k) - k2, (j + l) - l2, Resources.uiImages[i1], 3);
        int ai[] = new int[3];
        // The border line colours come from the corner image's rightmost column, top three rows,
        // one colour per border pixel.
        Resources.uiImages[i1].getRGB(ai, 0, 1, k2 - 1, 0, 1, 3);
        for (int l1 = 0; l1 < 3; l1++) {
            graphics.setColor(ai[l1]);
            graphics.fillRect(k2 + i, j + l1, k - k2 * 2, 1);
            graphics.fillRect(k2 + i, (j + l) - l1 - 1, k - k2 * 2, 1);
            graphics.fillRect(i + l1, j + l2, 1, l - 2 * l2);
            graphics.fillRect((i + k) - l1 - 1, j + l2, 1, l - 2 * l2);
        }

    }

    /**
     * The result is the frame count in 0..modulo-1; a modulo of 0 throws ArithmeticException.
     */
    static int nextRandom(int modulo) {
        if (frameCount > 10000)
            frameCount = 0;
        return frameCount % modulo;
    }

    static void drawProgressBar(Graphics graphics, int i, int j, int k, int l, int i1) {
        if (i1 <= 0) {
            return;
        } else {
            graphics.setColor(0);
            graphics.fillRect(i, j, 2, k);
            graphics.setColor(0xb02010);
            // Scrollbar thumb for item l of i1. For example k 60, i1 4 and l 1 give a thumb 14
            // high starting 16 below j. The early return for i1 <= 0 avoids dividing by zero.
            graphics.fillRect(i - 1, j + 2 + round((double) (k - 4) / i1 * (double) l), 4, round((double) ((k - 4) / i1)));
            return;
        }
    }

    static int round(double d) {
        // Rounds halves up for non-negative values, so 2.5 gives 3 and 2.4 gives 2.
        if (d - (double) (int) d >= 0.5D)
            return (int) d + 1;
        else
            return (int) d;
    }

    static void setShake(int dx, int dy, int stepsX, int stepsY) {

        // Step counts are rounded up to even. Each step adds the offset and then negates it, so
        // stepsX 3 becomes 4 steps of +d, -d, +d, -d and the camera ends where it started.
        if (stepsX % 2 != 0)
            stepsX++;
        if (stepsY % 2 != 0)
            stepsY++;
        shakeDx = dx;
        shakeDy = dy;
        shakeStepsX = stepsX;
        shakeStepsY = stepsY;
    }

    static void updateShake() {
        if (shakeStepsY > 0) {
            Camera.offsetY += shakeDy;
            shakeDy = -shakeDy;
            shakeStepsY--;
        }
        if (shakeStepsX > 0) {
            Camera.offsetX += shakeDx;
            shakeDx = -shakeDx;
            shakeStepsX--;
        }
    }

    static void setFlash(int color, int duration) {
        flashAlternate = false;
        flashColor = color;
        // Frames are doubled and the colour is drawn only on even counts, so a duration of 3 gives
        // 6 frames with the flash on every other frame.
        flashFrames = duration << 1;
    }

    static void setAlternateFlash(int i, int j, int k) {
        flashColor = i;
        cameraX = j;
        flashFrames = k << 1;
        flashAlternate = true;
    }

    private static void paintFlash(Graphics g) {
        if (flashFrames <= 0)
            return;
        if (flashFrames % 2 == 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(flashColor);
            g.fillRect(0, 0, 240, 320);
        } else if (flashAlternate) {
            g.setClip(0, 0, 240, 320);
            g.setColor(cameraX);
            g.fillRect(0, 0, 240, 320);
        }

        flashFrames--;
    }

    private static void sleepMillis(int millis) {
        // An interrupt just ends the sleep early.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

}
