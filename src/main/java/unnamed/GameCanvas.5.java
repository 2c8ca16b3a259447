package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import legend.MyMIDlet;

/**
 * Экран боя: обработка клавиш по фазам, панель состояния, шкала очерёдности
 * хода и меню команд.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static Keys audio = new Keys(MyMIDlet.instance);
    static byte gameState;
    /** Текущая фаза боя; от неё зависят обработка клавиш и отрисовка панели. */
    static byte phase;
    static String[] eventTitle;
    static int frameCounter;
    /** Наши бойцы (3 слота). */
    static Fighter[] units = new Fighter[3];
    /** Враги (3 слота). */
    static Enemy [] enemies = new Enemy[3];
    static EffectPlayer[] effects = new EffectPlayer[6];
    static boolean enemyAttacking;
    /** Количество врагов в текущем бою. */
    static int enemyCount;
    static byte[] ammoCounts= new byte[3];
    static int busy;
    static int cursor= 0;
    private static int delayCounter;
    static boolean specialAttack;
    /**
     * Card slots; -1 marks an empty slot.
     */
    private static int[] cardSlots= new int[20];
    private static int drawOffset;
    private static int cameraWidth;
    private static int cameraHeight;
    /** Пары экранных координат (x, y) шкал здоровья бойцов. */
    private static int[] slotPositions= {191, 172, 189, 93, 208, 251};
    static boolean obscured;
    /** Имена бойцов на панели состояния, по одному на слот. */
    private static String[] dialogNames= {"\u5361\u8fea\u5229", "\u827e\u8fea", "\u8389\u8389"};
    /** Другие имена бойцов, выводятся, когда выставлен {@link #obscured}. */
    private static String[] altUnitNames= {"\u5361\u8fea\u4e9a", "\u6614\u62c9", "\u7231\u4e3d\u4e1d"};
    private static int cameraX2;
    private static int cameraY2 = 0;
    /**
     * Cursor of the command menu, options 0 to 5; cancel in phase 4 also reads it.
     */
    private static int elapsed= 0;
    /** Выбранный враг. */
    private static int activeIndex;
    static int cameraX3= 0;
    static int cameraY3= 0;
    private static int alpha= 0xFF;
    private static int exitCounter;
    /**
     * Upper bound (exclusive) for the column cursor in phase 3.
     */
    private static int maxColumns = 4;
    /** Количество бойцов в группе. */
    static int activeFighters;
    static String[][] textTable = null;

    private static void confirmAction() {
        Control.targetIndex = activeIndex;
        int active= Fighter.current;
        // targetAll is cleared first, so only command 9 leaves it set. Command 9 also stores the
        // current fighter as the selected index.
        GameResourceLoader.targetAll = false;
        if (Fighter.command== 11)
            units[active].setState((byte) 11);
        else if (Fighter.command== 9) {
            GameResourceLoader.selectedIndex = active;
            GameResourceLoader.targetAll = true;
            units[active].setState((byte) 9);
        }
        else
            units[active].setState((byte) 13);
        handleEvent((byte) 1);
    }

    /** Обработка нажатия клавиши в текущей фазе боя. */
    private static void handleKey(int key) {
        // Key 7 toggles pause only in phases 0 and 1. While paused, every key returns here, so
        // phase handling never runs.
        if (key == 7 && (phase == 0 || phase == 1)) {
            Control.paused= !Control.paused;
            Control.pauseCursor= 0;
        }
        if (Control.paused)
            return;
        switch (phase) {
            case 0:
                switch (key) {
                    case 1:
                    case 3:
                        elapsed = GameResourceLoader.cycleDown(0, 5, elapsed);
                        return;
                    case 2:
                    case 4:
                        elapsed = GameResourceLoader.cycleUp(0, 5, elapsed);
                        return;
                    case 5:
                        GameResourceLoader.targetAll = false;
                        switch (elapsed) {
                            case 0:
                                // Fighter 0 attacks with command 2 and the other fighters with
                                // command 10.
                                if (Fighter.current == 0)
                                    Fighter.command = 2;
                                else
                                    Fighter.command = 10;
                                handleEvent((byte) 4);
                                return;
                            case 1:
                                Fighter.command = 11;
                                handleEvent((byte) 3);
                                return;
                            case 2:
                                Fighter.command = 9;
                                GameResourceLoader.targetAll = true;
                                // A full gauge sends event 13, otherwise event 10.
                                if (units[Fighter.current].gauge == Fighter.fullGauge)
                                    handleEvent((byte) 13);
                                else
                                    handleEvent((byte) 10);
                                return;
                            case 3:
                                handleEvent((byte) 5);
                                return;
                            case 4:
                                // This option sends event 1 straight away, with no target
                                // selection. The effect appears 20 px above the current fighter.
                                EffectPlayer.spawn(units[Fighter.current].posX, units[Fighter.current].posY - 20, 27, 0, -1, 0, 0, 27);
                                handleEvent((byte) 1);
                                return;
                            case 5:
                                // When obscured or with sound off, this option sends event 8.
                                // Otherwise it only plays a sound and the phase stays as it is.
                                if (obscured || !Keys.soundOn) {
                                    handleEvent((byte) 8);
                                    return;
                                } else {
                                    audio.play(0, 2);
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
                        cameraX2 = GameResourceLoader.stepDownClamped(0, cameraX2);
                        cameraY2 = GameResourceLoader.stepDownClamped(0, cameraY2);
                        return;
                    case 2:
                    case 4:
                        // The column cursor stops at maxColumns - 1 and the row cursor stops at 2.
                        cameraX2 = GameResourceLoader.stepUpClamped(maxColumns - 1, cameraX2);
                        cameraY2 = GameResourceLoader.stepUpClamped(2, cameraY2);
                        return;
                    case 5:
                        // The chosen option must be stored before both cursors are reset to 0.
                        GameResourceLoader.chosenOption = cameraX2;
                        cameraX2 = 0;
                        cameraY2 = 0;
                        StageManager.confirmSelection();
                        return;
                    case 6:
                        handleEvent((byte) 0);
                        cameraX2 = 0;
                        cameraY2 = 0;
                        return;
                    default:
                        return;
                }
            case 4:
                switch (key) {
                    case 1:
                        // Keys 1 and 2 step through the enemy slots, wrapping at either end and
                        // skipping inactive enemies. The loop ends only if at least one enemy is
                        // active.
                        activeIndex = GameResourceLoader.cycleUp(0, enemies.length - 1, activeIndex);
                        // пропускаем неактивных врагов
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
                        // Cancel goes back according to the command menu cursor: option 1 sends
                        // event 3, option 2 sends event 13, anything else sends event 0.
                        switch (elapsed) {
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
                        // Here delayCounter acts as the number of card slots. With none, the
                        // cursor keys and confirm do nothing. The column bound is delayCounter - 1
                        // and the row bound is at most 2: with 5 slots the bounds are 4 and 2,
                        // with 2 slots both are 1.
                        if (delayCounter > 0) {
                            cameraX2 = GameResourceLoader.stepDownClamped(0, cameraX2);
                            cameraY2 = GameResourceLoader.stepDownClamped(0, cameraY2);
                        }
                        return;
                    case 2:
                        if (delayCounter > 0) {
                            cameraX2 = GameResourceLoader.stepUpClamped(delayCounter - 1, cameraX2);
                            cameraY2 = GameResourceLoader.stepUpClamped(delayCounter > 2 ? 2 : delayCounter - 1, cameraY2);
                        }
                        return;
                    case 5:
                        // A slot holding -1 is empty, so confirm on it is ignored. A card whose
                        // row starts with 10 sets specialAttack.
                        if (delayCounter > 0 && cardSlots[cameraX2] != -1) {
                            GameResourceLoader.selectedIndex = Fighter.current;
                            if (CardTable.entries[cardSlots[cameraX2]][0] == 10)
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
                // Key 0 is ignored. The 11th non-zero key press resets the cursor and frame
                // counter and sets busy to 88. Because the test is for equality, later presses do
                // nothing.
                if (++exitCounter == 11)
                {
                    cursor = 0;
                    frameCounter = 0;
                    busy = 88;
                    return;
                }
                return;
            case 7:
                return;
            case 8:
                if (key == 0)
                    return;
                handleEvent((byte) 0);
                return;
            case 9:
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
                        // The card row's kind field (entry[1]) picks the effect. Healing adds the
                        // item's full amount and then clamps to the maximum, but the floating
                        // number shows the full amount: hp 90 of 100 with a 30 item ends at 100
                        // and still shows 30.
                        switch ((entry = CardTable.entries[cardSlots[cameraX2]])[1]) {
                            case 1:
                                units[GameResourceLoader.selectedIndex].hp = units[GameResourceLoader.selectedIndex].hp + GameResourceLoader.itemStats[entry[0]][4];
                                EffectPlayer.spawn(units[GameResourceLoader.selectedIndex].posX, units[GameResourceLoader.selectedIndex].posY - 5, 28, 0, -1, 0, 0, 28);
                                if (units[GameResourceLoader.selectedIndex].hp > units[GameResourceLoader.selectedIndex].maxHp)
                                    units[GameResourceLoader.selectedIndex].hp = units[GameResourceLoader.selectedIndex].maxHp;
                                spawnShot(units[GameResourceLoader.selectedIndex].posX - 5, units[GameResourceLoader.selectedIndex].posY - 45, GameResourceLoader.itemStats[entry[0]][4], 2);
                                break;
                            case 2:
                                units[GameResourceLoader.selectedIndex].mp = units[GameResourceLoader.selectedIndex].mp + GameResourceLoader.itemStats[entry[0]][5];
                                EffectPlayer.spawn(units[GameResourceLoader.selectedIndex].posX, units[GameResourceLoader.selectedIndex].posY - 5, 28, 0, -1, 0, 0, 28);
                                if (units[GameResourceLoader.selectedIndex].mp > units[GameResourceLoader.selectedIndex].maxMp)
                                    units[GameResourceLoader.selectedIndex].mp = units[GameResourceLoader.selectedIndex].maxMp;
                                spawnShot(units[GameResourceLoader.selectedIndex].posX - 5, units[GameResourceLoader.selectedIndex].posY - 45, GameResourceLoader.itemStats[entry[0]][5], 3);
                                break;
                            case 3:
                                if (entry[0] == 8) {
                                    units[GameResourceLoader.selectedIndex].attackUp = true;
                                    EffectPlayer.spawn(units[GameResourceLoader.selectedIndex].posX, units[GameResourceLoader.selectedIndex].posY - 5, 3, 0, -1, 0, 0, 36);
                                    setAlternateFlash(16711680, -1, 2);
                                }
                                if (entry[0] == 9) {
                                    units[GameResourceLoader.selectedIndex].defenseUp = true;
                                    EffectPlayer.spawn(units[GameResourceLoader.selectedIndex].posX, units[GameResourceLoader.selectedIndex].posY, 23, 0, -1, 0, 0, 37);
                                    setShake(0, 4, 0, 6);
                                    setAlternateFlash(0, -1, 3);
                                }
                                break;
                            case 10:
                                if (units[GameResourceLoader.selectedIndex].state == 8) {
                                    units[GameResourceLoader.selectedIndex].setState((byte) 0);
                                    ammoCounts[GameResourceLoader.selectedIndex] = (byte) GameResourceLoader.selectedIndex;
                                }
                                units[GameResourceLoader.selectedIndex].hp = units[GameResourceLoader.selectedIndex].hp + GameResourceLoader.itemStats[entry[0]][4];
                                EffectPlayer.spawn(units[GameResourceLoader.selectedIndex].posX, units[GameResourceLoader.selectedIndex].posY - 5, 28, 0, -1, 0, 0, 28);
                                if (units[GameResourceLoader.selectedIndex].hp > units[GameResourceLoader.selectedIndex].maxHp)
                                    units[GameResourceLoader.selectedIndex].hp = units[GameResourceLoader.selectedIndex].maxHp;
                                spawnShot(units[GameResourceLoader.selectedIndex].posX - 5, units[GameResourceLoader.selectedIndex].posY - 45, GameResourceLoader.itemStats[entry[0]][4], 2);
                                break;
                            default:
                                break;
                        }
                        // entry[4] is read after consume, so it sees the row as consume leaves it;
                        // -1 there empties this card slot.
                        CardTable.consume(cardSlots[cameraX2], entry[1]);
                        if (entry[4] == -1)
                            cardSlots[cameraX2] = -1;
                        // Resets the turn timer of the fighter who used the card, not of the
                        // card's target.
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

    static int getAttackBonus(int kind, int variant) {
        int bonus = 0;
        // The bonus depends on the enemy count and Control.battleMode. With 1 enemy, only the
        // listed kinds get 20, and only in mode 2. With 2 enemies the kind is ignored: variant 0
        // gives 20, 0, 20 and other variants give 3, 0, 5 in modes 0, 1 and others. With any other
        // count, kind 15 gets nothing: variant 0 gives 15 in mode 2, and variant 1 gives 20 in
        // modes 0 and 2.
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

    private void drawOverlay(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // The background is picked again on every paint, with two separate random draws: one
        // decides whether to pick, the other picks the index.
        if (nextRandom(12) < 9)
            graphics.drawImage(GameResourceLoader.fightBackImages[nextRandom(12) / 3], 0, 0, 20);
        else
            graphics.drawImage(GameResourceLoader.fightBackImages[1], 0, 0, 20);
        // In phase 1, while the current fighter is in state 9, the background is drawn and then
        // covered with black.
        if (units[Fighter.current].state == 9 && phase == 1) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        paintFlash(graphics);
        drawSortedSprites(graphics);
        paintStatusBar(graphics);
        graphics.setClip(0, 0, 240, 320);
        if (EffectPlayer.sequenceRunning) {
            // Sequence timing: the screen shakes on even ticks from 61 to 120, and at tick 130 an
            // effect spawns on every active enemy. After tick 120 painting stops once Tutorial is
            // no longer visible.
            if (Tutorial.timer > 60 && Tutorial.timer <= 120)
                if (Tutorial.timer % 2 == 0)
                    setShake(0, 6, 0, 2);
            if (Tutorial.timer == 130) {
                for (int i= 0; i < enemies.length; i++) {
                    if (enemies[i].active)
                        EffectPlayer.spawn(enemies[i].posX, enemies[i].posY, 12, 0, -1, 0, 0, 12);
                }
            }
            // Holds the current fighter's animation on frame 7 while the sequence runs.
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



    private static void paintStatusBar(Graphics graphics) {
        // Phases 1, 6 and 14 draw no panel at all. Phases without a case below draw only the panel
        // background.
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
                // In phases 9 and 12 the panel shows the fighter chosen as the target, not the one
                // whose turn it is.
                if ((phase == 12) || (phase == 9))
                    slot = GameResourceLoader.selectedIndex;
                else
                    slot = Fighter.current;
                // fightMenuImages[3] holds four equal frames side by side: frames 0 to 2 belong to
                // the fighter slots, frame 3 is used for enemies.
                GameResourceLoader.drawOffsetImage(graphics, slot * (GameResourceLoader.fightMenuImages[3].getWidth() / 4), 0, GameResourceLoader.fightMenuImages[3].getWidth() / 4, GameResourceLoader.fightMenuImages[3].getHeight(), 8, 252, GameResourceLoader.fightMenuImages[3]);
                // A level with two or more digits is drawn 4 px further left.
                if (units[slot].level >= 10)
                    levelShift = 4;
                GameResourceLoader.drawDigits(graphics, units[slot].level, 9 - levelShift, 303, GameResourceLoader.numImages[0].getWidth() / 11, GameResourceLoader.numImages[0].getHeight(), GameResourceLoader.numImages[0]);
                // The bar width is image width * gauge / maxGauge, multiplied before the integer
                // division: a 100 px bar at gauge 50 of 100 fills 50 px. The lower half of the
                // image is the normal fill; the upper half is drawn over it at random when the
                // gauge is full, so it blinks.
                GameResourceLoader.drawOffsetImage(graphics, 0, GameResourceLoader.fightMenuImages[1].getHeight() >> 1, GameResourceLoader.fightMenuImages[1].getWidth() * units[slot].gauge / Control.maxGauge, GameResourceLoader.fightMenuImages[1].getHeight() >> 1, 57, 312, GameResourceLoader.fightMenuImages[1]);
                if (units[slot].gauge == Control.maxGauge) {
                    // полная шкала мигает
                    int blink = nextRandom(2);
                    if (blink == 1)
                        GameResourceLoader.drawOffsetImage(graphics, 0, 0, GameResourceLoader.fightMenuImages[1].getWidth() * units[slot].gauge / Control.maxGauge, GameResourceLoader.fightMenuImages[1].getHeight() >> 1, 57, 312, GameResourceLoader.fightMenuImages[1]);
                }
                if (obscured)
                    drawOutlinedText(graphics, altUnitNames[slot], 84, 288, 3149840, -1, 20);
                else
                    drawOutlinedText(graphics, dialogNames[slot], 84, 288, 3149840, -1, 20);
                GameResourceLoader.drawOffsetImage(graphics, 0, 0, GameResourceLoader.fightMenuImages[5].getWidth(), GameResourceLoader.fightMenuImages[5].getHeight() >> 1, 138, 283, GameResourceLoader.fightMenuImages[5]);
                GameResourceLoader.drawOffsetImage(graphics, 0, GameResourceLoader.fightMenuImages[5].getHeight() >> 1, GameResourceLoader.fightMenuImages[5].getWidth(), GameResourceLoader.fightMenuImages[5].getHeight() >> 1, 138, 297, GameResourceLoader.fightMenuImages[5]);
                // Right-aligns the number in four glyph cells: x = 150 + ((4 - digits) * image
                // width) / 11. With a 66 px strip (6 px cells), hp 85 draws at 150 + 2 * 66 / 11 =
                // 162. A number with more than four digits moves left of 150.
                GameResourceLoader.drawDigits(graphics, units[slot].hp, 150 + (4 - new StringBuffer().append("").append(units[slot].hp).toString().length()) * GameResourceLoader.numImages[1].getWidth() / 11, 282, GameResourceLoader.numImages[1].getWidth() / 11, GameResourceLoader.numImages[1].getHeight(), GameResourceLoader.numImages[1]);
                // Cell 10 of the 11-cell digit strip is the separator drawn between the current
                // and maximum values.
                GameResourceLoader.drawOffsetImage(graphics, GameResourceLoader.numImages[1].getWidth() / 11 * 10, 0, GameResourceLoader.numImages[1].getWidth() / 11, GameResourceLoader.numImages[1].getHeight(), 177, 282, GameResourceLoader.numImages[1]);
                GameResourceLoader.drawDigits(graphics, units[slot].maxHp, 183, 282, GameResourceLoader.numImages[1].getWidth() / 11, GameResourceLoader.numImages[1].getHeight(), GameResourceLoader.numImages[1]);
                GameResourceLoader.drawDigits(graphics, units[slot].mp, 150 + (4 - new StringBuffer().append("").append(units[slot].mp).toString().length()) * GameResourceLoader.numImages[1].getWidth() / 11, 297, GameResourceLoader.numImages[2].getWidth() / 11, GameResourceLoader.numImages[2].getHeight(), GameResourceLoader.numImages[2]);
                GameResourceLoader.drawOffsetImage(graphics, GameResourceLoader.numImages[2].getWidth() / 11 * 10, 0, GameResourceLoader.numImages[2].getWidth() / 11, GameResourceLoader.numImages[2].getHeight(), 177, 297, GameResourceLoader.numImages[2]);
                GameResourceLoader.drawDigits(graphics, units[slot].maxMp, 183, 297, GameResourceLoader.numImages[2].getWidth() / 11, GameResourceLoader.numImages[2].getHeight(), GameResourceLoader.numImages[2]);
                // bufImage holds 16 px icons side by side: column 0 marks an afflicted fighter, 16
                // an afflicted enemy, 32 a weakened enemy and 48 a sealed enemy.
                if (units[slot].afflicted)
                    GameResourceLoader.drawOffsetImage(graphics, 0, 0, 16, 16, 104, 261, GameResourceLoader.bufImage);
                // Reuses slot as the loop variable, drawing gauges over all active fighters while
                // one is being chosen.
                if ((phase == 12) || (phase == 9))
                    for (slot= 0; slot < units.length; ++slot) {
                        if (units[slot].active)
                            paintGauge(graphics, slotPositions[slot << 1] - 20, slotPositions[(slot << 1) + 1] + 2, units[slot].hp, units[slot].maxHp);
                    }
                break;
            case 4:
                GameResourceLoader.drawOffsetImage(graphics, 3 * (GameResourceLoader.fightMenuImages[3].getWidth() / 4), 0, GameResourceLoader.fightMenuImages[3].getWidth() / 4, GameResourceLoader.fightMenuImages[3].getHeight(), 8, 252, GameResourceLoader.fightMenuImages[3]);
                if (enemies[activeIndex].level >= 10)
                    levelShift = 4;
                // While obscured, a fixed placeholder replaces the enemy's name.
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
                for (int i= 0; i < enemies.length; i++) {
                    if (enemies[i].active)
                        paintGauge(graphics, MapGrid.toScreenX(enemies[i].posX) - 25, MapGrid.toScreenY(enemies[i].posY) + 2, enemies[i].hp, enemies[i].maxHp);
                }
                break;
        }
    }

    /** Шкала здоровья шириной 50 пикселей: цвет от зелёного к красному. */
    private static void paintGauge(Graphics graphics, int x, int y, int value, int max) {
        graphics.setClip(0, 0, 240, 320);
        // An empty or negative value draws nothing, not even the border.
        if (value <= 0)
            return;
        // With max 100 and value 75 the bar is about 38 px wide, red is about 128 and green 255.
        // At value 25 red is 255 and green about 128. At or above half, green stays full and red
        // rises from 0; below half, red stays full and green falls.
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
        // The border is 52 x 5 px and encloses the 50 x 3 px bar with a 1 px margin.
        graphics.drawRect(x - 1, y - 1, 51, 4);
    }

    /** Шкала очерёдности ходов; выводится, только когда все стоят без действия. */
    private static void drawMenu(Graphics graphics) {
        // The turn bar is hidden once every enemy is defeated. It is shown only when every active
        // fighter is in state 0 or 8, every active enemy is in state 0, no effect is running and
        // the phase is not 6.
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
            if (units[i].active && (units[i].state != 8))
                Fighter.drawTurnIcon(graphics, 200 - units[i].turnTimer + 10, 5, units[i].iconIndex, GameResourceLoader.fightMenuImages[2]);
        }
        graphics.setClip(0, 0, 240, 320);
        for (int i= 0; i < enemyCount; ++i) {
            // The sparkle marks the selected enemy. Each pass of the loop makes its own random
            // draw, so it can appear several times in one frame.
            if (phase == 4 && nextRandom(10) < 5)
                drawSparkle(graphics, 200 - enemies[activeIndex].turnTimer + 19, 4, 1, 0xFF0000, 4);
            if (enemies[i].active)
                Enemy.drawTurnIcon(graphics, 200 - enemies[i].turnTimer + 10, 5, 3, GameResourceLoader.fightMenuImages[2]);
        }
    }

    private void drawHud(Graphics graphics) {
        drawOverlay(graphics);
        drawMenu(graphics);
    }

    private void paintSelectMenu(Graphics graphics) {
        drawOverlay(graphics);
        drawMenu(graphics);
        graphics.setClip(0, 0, 240, 320);
        drawFrame(graphics, 45, 68, 154, 151, 0);
        // Anchor 17 is HCENTER | TOP: the title and the three options (text rows 3 to 5, 21 px
        // apart) are centred on the screen.
        drawOutlinedText(graphics, textTable[2][Fighter.current], 240 >> 1, 83, 3149840, 16315392, 17);
        for (int i = 0; i < 3; ++i) {
            drawOutlinedText(graphics, textTable[2][i + 3], 240 >> 1, 114 + i * 21, 3149840, -1, 17);
        }
    }

    private void paintTargetHighlight(Graphics graphics) {
        drawOverlay(graphics);
        drawMenu(graphics);
        if (GameResourceLoader.targetAll) {
            for (int i = 0; i < enemies.length; ++i) {
                // paletteKey holds one block of (x, y) pairs per enemy count, starting at
                // (enemyCount - 1) * enemyCount: 1 enemy starts at 0, 2 at 2, 3 at 6, so the
                // blocks of 2, 4 and 6 values sit end to end. The y shift is (height + marker
                // height) >> 1, because + binds tighter than >>.
                if (enemies[i].active)
                    filledPixels(graphics, GameResourceLoader.paletteKey[(enemyCount - 1) * enemyCount + (i << 1)] + (enemies[i].width >> 1) + 6, GameResourceLoader.paletteKey[(enemyCount - 1) * enemyCount + ((i << 1) + 1)] - (enemies[i].height + GameResourceLoader.fightMenuImages[9].getHeight() >> 1), 0);
            }
        } else
            filledPixels(graphics, GameResourceLoader.paletteKey[(enemyCount - 1) * enemyCount + (activeIndex << 1)] + (enemies[activeIndex].width >> 1) + 6, GameResourceLoader.paletteKey[(enemyCount - 1) * enemyCount + ((activeIndex << 1) + 1)] - (enemies[activeIndex].height + GameResourceLoader.fightMenuImages[9].getHeight() >> 1), 0);
    }

}
