package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import legend.MyMIDlet;

/**
 * 游戏主画布类。
 * 管理主循环线程、按键缓冲、各界面的输入处理和绘制。
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ===================== 核心系统引用 =====================
    static int lastKeyCode;                     // 最后按下的原始键码
    /**
     * Thread that runs this canvas's run() loop.
     */
    private Thread gameThread = new Thread(this);
    /**
     * Built when the class initializes, so MyMIDlet.instance must already be set by then.
     */
    static AudioManager soundPlayer = new AudioManager(MyMIDlet.instance);

    // ===================== 字体 =====================
    static final Font smallFont = Font.getFont(0, 0, 8);

    // ===================== 状态机 =====================
    static byte mainState;                      // 主状态(-1 表示退出)
    static byte menuState;                      // 主菜单子界面
    /**
     * Set by hideNotify and restored by any key on the pause screen.
     */
    private static byte stateBeforePause;       // 暂停前的主状态
    /**
     * Nonzero while the load screen shows the failed-load message.
     */
    private static byte loadErrorShown;         // 读档失败提示
    static byte gameSubState;                   // 主游戏子状态
    static byte storyStep;

    // ===================== 帮助文字 =====================
    private static byte linesPerPage = 9;
    private static int lastHelpPage;
    private static int helpPage;
    private static short helpTextWidth = 200;
    static String[] helpLines;

    // ===================== 按键状态缓冲 =====================
    static int[] keyBuffer = new int[4];        // [上帧持续键, 本帧按键, 待处理按键, 当前持续键]
    static int frameCount;
    /**
     * The shown code only uses entry 0.
     */
    static ItemStore[] itemStores = new ItemStore[1];
    static ItemStore itemStore = new ItemStore();
    static int activeIndex;
    private static int tipIndex;
    private static int loadingValue;
    static int menuDelay;
    private static byte[] stepSizes = {2, 4, 6, 8, 10};
    static int frameTimer = 0;
    private static int overlayAlpha;
    private static boolean inputLocked;
    private static boolean menuLocked;
    private static int savedSubState;
    private static int offsetX;
    private static int offsetY;
    private static int menuCursor;
    static int choiceIndex;
    static int[] choiceTargets;
    private static String[] tipLines;
    static String[] introLines;
    static int introTimer;
    static int introPage;
    private static int introScroll;
    private static int introAlpha = 255;
    private static boolean introDone;
    private static int titleAlpha;
    private boolean titleReady;
    private static int saveSlot;
    /**
     * Set by the first confirm on the visit entry, and cleared by back.
     */
    private static boolean confirmingVisit;     // 再按一次确认才访问游戏大厅

    // ===================== 商城 =====================
    private static int shopCursor;
    private static String[] shopItems = {"\u5341\u4e07\u91d1\u5e01", "\u9ec4\u91d1\u6bbf\u5802"};
    private static int hallCursor;
    private static String[] hallItems = {"\u5929\u4f7f\u795d\u798f", "\u75af\u72c2\u5438\u91d1", "\u5e78\u8fd0\u9882\u6b4c"};
    private static boolean alreadyBought;       // 已购买过的功能

    /**
     * Row 8 holds the tip texts chosen at random by drawTipScreen.
     */
    static String[][] textTable = null;
    public static String[][] loadedTable = null;
    /**
     * Alpha of the picture fading out on intro page 1. It starts fully opaque.
     */
    private static int fadeOutAlpha = 255;

    public final void run() {
        while (mainState != -1) {
            try {
                long startTime = System.currentTimeMillis();
                // Snapshot the keys at the start of the frame. A press stored by keyPressed
                // becomes this frame's key, the held key becomes last frame's held key, and the
                // pending slot is cleared so each press is handled in exactly one frame.
                keyBuffer[1] = keyBuffer[2];
                keyBuffer[0] = keyBuffer[3];
                keyBuffer[2] = 0;
                try {
                    // An open AudioManager dialog or popup takes every key, and the state machine
                    // below receives nothing until it closes.
                    if (AudioManager.dialogOpen) {
                        if (AudioManager.confirmMode) {
                            soundPlayer.handleConfirmKey(keyBuffer[1]);
                        } else {
                            soundPlayer.handleKey(keyBuffer[1]);
                        }
                    } else if (AudioManager.popupOpen) {
                        AudioManager.handlePopupKey(keyBuffer[1]);
                    } else {
                        switch (mainState) {
                            case 1:
                                {
                                    // 是否开启声音
                                    int key = keyBuffer[1];
                                    // Sound on sets volume 60 and starts track -1. Sound off sets
                                    // volume 0. Both then move on with proceed().
                                    if (!inputLocked) {
                                        switch (key) {
                                            case 5:
                                                Sound.enabled = true;
                                                Sound.volume = 60;
                                                Sound.play(-1);
                                                proceed();
                                                break;
                                            case 6:
                                                Sound.enabled = false;
                                                Sound.volume = 0;
                                                proceed();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }
                            case 3:
                                if (!menuLocked) {
                                    if (this.titleReady) {
                                        int key = keyBuffer[1];
                                        // Menu keys are ignored while menuDelay is nonzero.
                                        if (menuDelay == 0) {
                                            switch (menuState) {
                                                case 0:
                                                    switch (key) {
                                                        case 3:
                                                            menuCursor = Util.prev(0, 6, menuCursor);
                                                            break;
                                                        case 4:
                                                            menuCursor = Util.next(0, 6, menuCursor);
                                                            break;
                                                        case 5:
                                                            // After the first confirm armed the visit, a second
                                                            // confirm always takes the visit branch, even if the
                                                            // cursor has moved since.
                                                            if (confirmingVisit) {
                                                                menuCursor = 2;
                                                            }
                                                            switch (menuCursor) {
                                                                case 0:
                                                                    setState(9);
                                                                    break;
                                                                case 1:
                                                                    {
                                                                        // Load slot names before opening the load screen
                                                                        // with the first slot and no error shown.
                                                                        Util.loadSlotInfo();
                                                                        menuState = 2;
                                                                        saveSlot = 0;
                                                                        loadErrorShown = 0;
                                                                        break;
                                                                    }
                                                                case 2:
                                                                    // The first confirm on this entry only arms
                                                                    // confirmingVisit. A second confirm is needed to
                                                                    // leave.
                                                                    if (!confirmingVisit) {
                                                                        confirmingVisit = true;
                                                                        break;
                                                                    }
                                                                    try {
                                                                        Sound.stop();
                                                                        // mainState is set before the request, so the loop
                                                                        // ends after this frame even if platformRequest
                                                                        // throws.
                                                                        mainState = -1;
                                                                        MyMIDlet.instance.platformRequest(Links.gameHallUrl());
                                                                        break;
                                                                    } catch (Exception e) {
                                                                        System.out.println(new StringBuffer()
                                                                                .append("visit QQGAME ex = ").append(e)
                                                                                .toString());
                                                                        break;
                                                                    }
                                                                case 3:
                                                                    menuState = 3;
                                                                    break;
                                                                case 4:
                                                                    menuState = 4;
                                                                    // Split the help text at width 200. The last page
                                                                    // index rounds up for a partial page. For example,
                                                                    // 18 lines give pages 0 and 1, and 20 lines give
                                                                    // pages 0 to 2.
                                                                    if ((helpLines = Util.splitText(helpText, smallFont, helpTextWidth, '@')).length % linesPerPage
                                                                            == 0) {
                                                                        lastHelpPage = helpLines.length / linesPerPage - 1;
                                                                        break;
                                                                    }
                                                                    lastHelpPage = helpLines.length / linesPerPage;
                                                                    break;
                                                                case 5:
                                                                    menuState = 5;
                                                                    break;
                                                                case 6:
                                                                    Sound.stop();
                                                                    mainState = -1;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            break;
                                                        case 6:
                                                            // Back cancels a pending visit and puts the cursor
                                                            // back on the visit entry.
                                                            if (confirmingVisit) {
                                                                menuCursor = 2;
                                                            }
                                                            confirmingVisit = false;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 2:
                                                    // 读档界面
                                                    if (loadErrorShown == 0) {
                                                        switch (key) {
                                                            case 1:
                                                                saveSlot = Util.prev(0, Util.slotData.length - 1, saveSlot);
                                                                break;
                                                            case 2:
                                                                saveSlot = Util.next(0, Util.slotData.length - 1, saveSlot);
                                                                break;
                                                            case 5:
                                                                // An empty slot name marks an empty slot, and
                                                                // confirming on it does nothing.
                                                                if (!Util.slotNames[saveSlot].equals("")) {
                                                                    loadSave(saveSlot);
                                                                }
                                                                break;
                                                            case 6:
                                                                menuState = 0;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    }
                                                    if (key != 0) {
                                                        loadErrorShown = 0;
                                                    }
                                                    break;
                                                case 3:
                                                    // 音量设置
                                                    switch (key) {
                                                        case 3:
                                                            Sound.changeVolume(-10);
                                                            // Reaching volume 0 turns sound off and stops
                                                            // playback.
                                                            if (Sound.volume == 0) {
                                                                Sound.enabled = false;
                                                                Sound.stop();
                                                            }
                                                            break;
                                                        case 4:
                                                            // Raising the volume from 0 restarts playback at
                                                            // level 0, so the +10 below starts from silence and
                                                            // not from the track's old level.
                                                            if (Sound.volume == 0) {
                                                                Sound.enabled = true;
                                                                Sound.play(-1);
                                                                Sound.volumeControl.setLevel(0);
                                                                Sound.volume = 0;
                                                            }
                                                            Sound.changeVolume(10);
                                                            break;
                                                        case 6:
                                                            menuState = 0;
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
                                                            if (--helpPage < 0) {
                                                                helpPage = 0;
                                                            }
                                                            break;
                                                        case 2:
                                                        case 4:
                                                            if (++helpPage > lastHelpPage) {
                                                                helpPage = lastHelpPage;
                                                            }
                                                            break;
                                                        case 6:
                                                            menuState = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 5:
                                                    switch (key) {
                                                        case 6:
                                                            menuState = 0;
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
                                    // The first key press after the title has fully faded in
                                    // (alpha 255) only arms the menu. Menu keys are handled from
                                    // the next press on. Once armed, the break above skips this
                                    // check.
                                    if (keyBuffer[1] != 0 && titleAlpha == 255) {
                                        this.titleReady = true;
                                    }
                                }
                                break;
                            case 4:
                                {
                                    int key = keyBuffer[1];
                                    int heldKey = keyBuffer[0];
                                    switch (gameSubState) {
                                        case 0:
                                        case 1:
                                            handleGameKey(key, heldKey);
                                            break;
                                        case 2:
                                            Combat.handleKey(key);
                                            break;
                                        case 3:
                                            Combat.handleResultKey(key);
                                            // Clears the held key so it does not carry into the
                                            // next frame. keyReleased ignores its argument.
                                            keyReleased(key);
                                            break;
                                        case 5:
                                            // Any key leaves this screen for the title menu,
                                            // unless menuLocked. Level 1 and track 3 are loaded
                                            // and the story step is reset.
                                            if (key != 0 && !menuLocked) {
                                                setState(3);
                                                menuState = 0;
                                                Level.load(1);
                                                Sound.play(3);
                                                storyStep = 0;
                                            }
                                            break;
                                        case 6:
                                        case 11:
                                            handleMenuKey(key);
                                            keyReleased(key);
                                            break;
                                        case 9:
                                            // Only key 7, mapped from key code 48, leaves this
                                            // sub-state.
                                            if (key == 7) {
                                                changeSubState((byte) 1);
                                            }
                                            break;
                                        case 13:
                                            // A key press only counts once Flags.finished is set,
                                            // and the flag is cleared when it is consumed.
                                            if (key != 0 && Flags.finished) {
                                                gameSubState = 1;
                                                mainState = 4;
                                                Flags.finished = false;
                                            }
                                            break;
                                        case 15:
                                            // Advances on any key or on its own once frameTimer
                                            // passes 50.
                                            if (key != 0 || frameTimer > 50) {
                                                changeSubState((byte) 10);
                                            }
                                            keyReleased(key);
                                            break;
                                        case 16:
                                            if (key == 5) {
                                                changeSubState((byte) 0);
                                            }
                                            keyReleased(key);
                                            break;
                                        case 19:
                                            if (key != 0) {
                                                gameSubState = 1;
                                                keyReleased(key);
                                            }
                                            break;
                                        case 20:
                                            {
                                                switch (key) {
                                                    case 1:
                                                    case 3:
                                                        // Two choices, indexes 0 and 1. Confirm starts the
                                                        // story branch stored in choiceTargets for the
                                                        // chosen index.
                                                        choiceIndex = Util.prev(0, 1, choiceIndex);
                                                        break;
                                                    case 2:
                                                    case 4:
                                                        choiceIndex = Util.next(0, 1, choiceIndex);
                                                        break;
                                                    case 5:
                                                    case 10:
                                                        Story.begin(choiceTargets[choiceIndex]);
                                                        gameSubState = 10;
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
                                                        hallCursor = Util.prev(0, hallItems.length - 1, hallCursor);
                                                        break;
                                                    case 2:
                                                        hallCursor = Util.next(0, hallItems.length - 1, hallCursor);
                                                        break;
                                                    case 5:
                                                        // Only the raw -6 key code buys. Other codes mapped
                                                        // to key 5 (-5 and 53) do nothing here.
                                                        if (lastKeyCode == -6) {
                                                            // Confirm while the "already bought" notice is shown
                                                            // only closes the notice.
                                                            if (alreadyBought) {
                                                                alreadyBought = false;
                                                            } else {
                                                                switch (hallCursor) {
                                                                    case 0:
                                                                        // Entries 0 and 1 show the notice if their flag is
                                                                        // already set. Entry 2 always calls purchase.
                                                                        if (AudioManager.blessingBought) {
                                                                            alreadyBought = true;
                                                                            break;
                                                                        }
                                                                        AudioManager.purchase(1, 80000);
                                                                        break;
                                                                    case 1:
                                                                        if (AudioManager.magnetBought) {
                                                                            alreadyBought = true;
                                                                            break;
                                                                        }
                                                                        AudioManager.purchase(2, 50000);
                                                                        break;
                                                                    case 2:
                                                                        AudioManager.purchase(3, 50000);
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    case 6:
                                                        // Back closes the notice first. Otherwise it leaves
                                                        // the hall for the shop (sub-state 22) with the hall
                                                        // cursor reset.
                                                        if (alreadyBought) {
                                                            alreadyBought = false;
                                                            break;
                                                        }
                                                        hallCursor = 0;
                                                        gameSubState = 22;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                        case 22:
                                            handleShopKey(key);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            case 5:
                                handleStoryKey(keyBuffer[1]);
                                break;
                            case 6:
                                // 暂停后按任意键恢复
                                if (keyBuffer[1] != 0) {
                                    // Resume to the state saved by hideNotify. That state number
                                    // is also passed to Sound.play as the track argument.
                                    mainState = stateBeforePause;
                                    Sound.play(stateBeforePause);
                                }
                                break;
                            case 9:
                                {
                                    int key = keyBuffer[1];
                                    if (!inputLocked) {
                                        switch (introPage) {
                                            case 0:
                                                // Back on the first intro page skips straight to
                                                // chapter 3, level 32.
                                                if (key == 6) {
                                                    setChapter(3);
                                                    resetLevel();
                                                    Level.load(32);
                                                    itemStores[0].moveTo(190, 250, 2, 500);
                                                    setState(4);
                                                    changeSubState((byte) 1);
                                                }
                                                break;
                                            case 2:
                                                if (key == 6) {
                                                    // When flag 19 is -1, the last intro page jumps to
                                                    // the same place as the skip above.
                                                    if (Story.flags[19] == -1) {
                                                        setChapter(3);
                                                        resetLevel();
                                                        Level.load(32);
                                                        itemStores[0].moveTo(190, 250, 2, 500);
                                                        setState(4);
                                                        changeSubState((byte) 1);
                                                        break;
                                                    }
                                                    Util.mapData = Util.loadMap(1);
                                                    mainState = 4;
                                                    setChapter(1);
                                                    resetLevel();
                                                    Level.load(1);
                                                    itemStores[0].moveTo(69, 139, 2, 500);
                                                    setState(4);
                                                    changeSubState((byte) 1);
                                                    proceed();
                                                    // Reset the intro fields so the next intro starts
                                                    // again from its first page, fully faded.
                                                    introPage = 0;
                                                    introScroll = 0;
                                                    introAlpha = 255;
                                                    introDone = false;
                                                    overlayAlpha = 255;
                                                    frameTimer = 0;
                                                    introTimer = 0;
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
                            .append(" mainState = ").append(mainState).toString());
                }
                tick();
                repaint();
                serviceRepaints();
                // 每帧至少 50 毫秒
                long elapsed;
                // A frame lasts at least 50 ms. A quicker frame sleeps for the remainder, for
                // example 50 - 32 = 18 ms. A slower frame still sleeps 10 ms so other threads get
                // time.
                if ((elapsed = System.currentTimeMillis() - startTime) < 50L) {
                    Thread.yield();
                    Thread.sleep(50L - elapsed);
                    continue;
                }
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                System.out.println(new StringBuffer().append("run thread exception: ").append(e).toString());
            }
        }
        // Reached only after some handler sets mainState to -1.
        MyMIDlet.quit();
    }

    public final void hideNotify() {
        // Save the state only when not already paused. A second hide would otherwise record 6 and
        // the game could never resume.
        if (mainState != 6) {
            Sound.stop();
            stateBeforePause = mainState;
            setState(6);
        }
    }

    public final void showNotify() {}

    public final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        int key;
        switch (keyCode) {
            // Map raw key codes to game keys: 6 back, 5 confirm, 1 to 4 up, down, left, right. The
            // number key codes are the Canvas KEY_NUM constants, so 50, 56, 52 and 54 are '2',
            // '8', '4' and '6'. 35 and 42 are '#' and '*'.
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
            // Code 13 maps to -1, the same as any unlisted key.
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
        // The held slot keeps the key until release. The pending slot is read once by the next
        // frame.
        keyBuffer[3] = key;
        keyBuffer[2] = key;
    }

    public final void keyReleased(int keyCode) {
        // Any release clears the held key, whichever key it was.
        keyBuffer[3] = 0;
    }

    // 游戏提示界面
    private static void drawTipScreen(Graphics graphics) {
        // A tipIndex of -1 means a new random tip must be picked from table row 8 and wrapped to
        // width 200. It is done once, not every frame.
        if (tipIndex == -1) {
            tipIndex = Util.random(0, textTable[8].length - 1);
            tipLines = Util.splitText(textTable[8][tipIndex], smallFont, 200, '@');
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(10180602);
        // Anchor 17 is HCENTER | TOP, so the text is centred on x = 120. Anchor 20 elsewhere is
        // LEFT | TOP.
        graphics.drawString("\u6e38\u620f\u63d0\u793a", 120, 20, 17);
        graphics.setColor(4252415);
        if (tipIndex != -1) {
            for (int i = 0; i < tipLines.length; i++) {
                graphics.drawString(tipLines[i], 20, 58 + i * smallFont.getHeight(), 20);
            }
        }
        graphics.drawImage(Util.tipImages[0], 58, 253, 20);
        // cycle(24) / 4 picks one 27-pixel frame from the strip. For example, a value of 13 gives
        // frame 3, at source x 81.
        Util.drawRegion(graphics, 27 * (cycle(24) / 4), 0, 27, 32, 91, 270, Util.tipImages[1]);
        Util.drawNumber(graphics, loadingValue, 140, 304, 8, 10, Util.tipImages[2]);
    }

    // 开场剧情画面
    private static void drawIntro(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        switch (introPage) {
            case 0:
                graphics.drawImage(Util.introImages[1], 8, 24, 20);
                graphics.setColor(15696920);
                for (int i = 0; i < introLines.length; i++) {
                    graphics.drawString(introLines[i], 30, 200 + i * smallFont.getHeight(), 20);
                }
                // Covers the 210 x 120 text area at (15, 200) with a layer whose alpha is
                // introAlpha.
                graphics.drawRGB(createAlphaBuffer(210, 120, introAlpha), 0, 210, 15, 200, 210, 120, true);
                return;
            case 1:
                graphics.drawImage(Util.introImages[0], 11, 27, 20);
                // The old picture fades by 5 per frame, from 255 to 0 in 51 frames, and then stays
                // at 0.
                if ((fadeOutAlpha -= 5) < 0) {
                    fadeOutAlpha = 0;
                }
                graphics.drawImage(Image.createRGBImage(applyAlpha(Util.introImages[1], fadeOutAlpha), Util.introImages[1].getWidth(), Util.introImages[1].getHeight(), true), 8,
                        24, 20);
                // The text colour moves with the fade from (239, 132, 24) at alpha 255 to (123,
                // 82, 0) at alpha 0.
                graphics.setColor(clampColor(239.0 - (1.0 - fadeOutAlpha / 255.0) * 116.0), clampColor(132.0 - (1.0 - fadeOutAlpha / 255.0) * 50.0),
                        clampColor(24.0 - (1.0 - fadeOutAlpha / 255.0) * 24.0));
                for (int i = 0; i < introLines.length; i++) {
                    graphics.drawString(introLines[i], 30, 200 + i * smallFont.getHeight(), 20);
                }
                break;
            case 2:
                graphics.drawImage(Util.logo, 240 - Util.logo.getWidth() - 2, 320 - Util.logo.getHeight() - 2, 20);
                // setColor ignores the top byte, so -1 draws white.
                graphics.setColor(-1);
                for (int i = 0; i < introLines.length; i++) {
                    graphics.drawString(introLines[i], 30, 60 + i * smallFont.getHeight(), 20);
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
            // Both icons sit 10 px in from their side edge and 8 px above the bottom of the 240 x
            // 320 screen.
            graphics.drawImage(Util.softKeyImages[0], 10, 320 - Util.softKeyImages[0].getHeight() - 8, 20);
            graphics.drawImage(Util.softKeyImages[1], 240 - Util.softKeyImages[1].getWidth() - 10, 320 - Util.softKeyImages[1].getHeight() - 8, 20);
        }
        if (mode == 1) {
            graphics.drawImage(Util.softKeyImages[1], 240 - Util.softKeyImages[1].getWidth() - 10, 320 - Util.softKeyImages[1].getHeight() - 8, 20);
        }
    }

    // 以 (x, y) 为顶点画一个倒三角标记
    private static void drawMarker(Graphics graphics, int x, int y, int unusedA, int color, int unusedB) {
        graphics.setColor(color);
        // Rows of width 1, 3, 5 and 7 go upward from (x, y), so the tip is at (x, y) and the
        // widest row is at y - 3. The two unused parameters are ignored.
        for (int i = 0; i < 4; i++) {
            graphics.drawLine(x - i, y - i, x + i, y - i);
        }
    }

    public static void loadSave(int slot) {
        // A failed load only raises the flag shown on the load screen, and the state stays
        // unchanged.
        if (!Util.loadSlot(slot)) {
            loadErrorShown = 1;
            return;
        }
        // Clear the dialog flags so no dialog from before the load stays open.
        Flags.dialogShown = false;
        Flags.dialogPending = false;
        Flags.dialogActive = false;
        loadedTable = Util.readTextTable();
        Util.mapData = Util.loadMap(1);
        Inventory.restore(itemStore.data);
        offsetX = 0;
        offsetY = 0;
        itemStores[0].reset();
        // Levels 1, 7, 13 and so on (one more than a multiple of 6) start in sub-state 0. All
        // other levels start in sub-state 1.
        if ((Level.current() - 1) % 6 == 0) {
            gameSubState = 0;
        } else {
            gameSubState = 1;
        }
        setState(4);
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
        // The selected entry is drawn again in red over its green copy. The 26 px frame starts 4
        // px above the text row.
        graphics.drawString(shopItems[shopCursor], 120, 81 + shopCursor * 30, 17);
        graphics.setColor(16753920);
        graphics.drawRect(20, 77 + shopCursor * 30, 200, 26);
        graphics.setColor(16777159);
        graphics.drawString("\u67e5\u770b", 1, 320 - smallFont.getHeight(), 20);
        graphics.drawString("\u8fd4\u56de", 240 - smallFont.stringWidth("\u53d6\u6d88"), 320 - smallFont.getHeight(), 20);
    }

    private static void handleShopKey(int key) {
        switch (key) {
            case 1:
                shopCursor = Util.prev(0, shopItems.length - 1, shopCursor);
                return;
            case 2:
                shopCursor = Util.next(0, shopItems.length - 1, shopCursor);
                return;
            case 5:
                // As in the hall, only the raw -6 code confirms. Entry 0 sends a request, and
                // entry 1 opens the hall (sub-state 21).
                if (lastKeyCode == -6) {
                    switch (shopCursor) {
                        case 0:
                            soundPlayer.request(1, 2);
                            return;
                        case 1:
                            gameSubState = 21;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 6:
                if (AudioManager.fromGame) {
                    gameSubState = (byte) savedSubState;
                }
                // The shop cursor starts at the first entry the next time the shop opens.
                shopCursor = 0;
                gameSubState = 1;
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
        // The notice replaces the whole list while alreadyBought is set.
        if (alreadyBought) {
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
        for (int i = 0; i < hallItems.length; i++) {
            graphics.drawString(hallItems[i], 120, 81 + i * 30, 17);
        }
        graphics.setColor(16711680);
        graphics.drawString(hallItems[hallCursor], 120, 81 + hallCursor * 30, 17);
        graphics.setColor(16753920);
        graphics.drawRect(20, 77 + hallCursor * 30, 200, 26);
        graphics.setColor(16777159);
        graphics.drawString("\u67e5\u770b", 1, 320 - smallFont.getHeight(), 20);
        graphics.drawString("\u8fd4\u56de", 240 - smallFont.stringWidth("\u53d6\u6d88"), 320 - smallFont.getHeight(), 20);
    }
}
