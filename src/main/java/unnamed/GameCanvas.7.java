package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int      lastKeyCode;
    static final Font font      = Font.getFont(0, 0, 8);
    static byte             gameState;
    static byte             gameMode;
    static byte phase;
    static String   DIALOG_TITLE   = "\u63d0\u793a\u4fe1\u606f";
    static int frameCounter;
    static CardTable[]      effectSprites           = new CardTable[1];
    static GameResourceLoader       resources;
    static Fighter[]        units                 = new Fighter[3];
    static CardTable        hero                    = new CardTable();
    static Npc[][]  grid                  = new Npc[2][15];
    static Npc      activeUnit;
    static Enemy[]         enemies                  = new Enemy[3];
    static EffectPlayer[]           effects          = new EffectPlayer[6];
    private static EffectPlayer         cursorItem    = new EffectPlayer();
    static EffectPlayer[]           effects2 = new EffectPlayer[6];
    static EffectPlayer[]           allyMonsters  = new EffectPlayer[3];
    static int      enemyCount;
    static int      pendingStage;
    static byte[]    fighterOrder           = new byte[3];
    static int      busy;
    static int   cursor        = 0;
    private static int              drawOffset;
    private static boolean          fadeActive;
    private static byte[]           roleIndexes;
    /**
     * Holds x,y per fighter slot: slot i uses entries 2i and 2i+1, so slot 1 stands at (189, 93).
     */
    private static int[]            slotPositions    = { 191, 172, 189, 93, 208, 251 };
    private static int[]            fightSpeeds  = new int[3];
    private static int[]            fightTargets = new int[3];
    static boolean         obscured;
    private static int              cameraX2;
    private static int              elapsed;
    private static int              activeIndex;
    static boolean         inMenu;
    static int      cameraX3;
    static int      cameraY3;
    private static int              exitCounter;
    static int      activeFighters;
    private static boolean          autoBattle;
    static int[]           kittyStats        = new int[10];
    public static String[][]        localizedText        = null;
    private static int              fadeAlpha;
    private static boolean          fadeDone;

    private static void handleKey(int key, int action) {
        if (inMenu) {
            return;
        }
        // Input is ignored while a menu, a fade or a busy count is pending.
        if (fadeActive || busy != 0) {
            return;
        }
        switch (key) {
        case 5:
            // Acts only when the previous key code was -6.
            if (lastKeyCode == -6) {
                cameraX2 = 0;
                cursor = 0;
                frameCounter = 1;
                Settings.active = false;
                // Rebuilds each present fighter at its slot and passes its own stats back, so only
                // position and per-fight state are reset. Slots from activeFighters on are
                // switched off.
                for (int i = 0; i < units.length; i++) {
                    if (i < activeFighters) {
                        units[i].init(i + 0, i,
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
            SceneManager.showMenu();
            return;

        case 11:
            // rotate the role order by one place
            byte tmp = roleIndexes[0];
            // Shifts every entry one place left and moves the first to the end: {0, 1, 2} becomes
            // {1, 2, 0}. roleIndexes needs at least effectSprites.length entries for the copy
            // below.
            for (int i = 0; i < roleIndexes.length; i++) {
                if (i == roleIndexes.length - 1) break;
                roleIndexes[i] = roleIndexes[i + 1];
            }
            roleIndexes[roleIndexes.length - 1] = tmp;
            for (int i = 0; i < effectSprites.length; i++) {
                effectSprites[i].roleId = roleIndexes[i];
            }
            break;

        case 12:
            if (SceneManager.getFlag(2) != 2) return;
            // Ignored while the effect from the previous toggle is still playing.
            if (cursorItem.active) return;
            if (Keys.active && !Keys.busy) {
                Keys.trigger(5, 50000);
                return;
            }
            if (!hero.active) {
                hero.active = true;
                hero.controlled = true;
                hero.roleId = 20;
                SaveManager.loadRole(hero.roleId);
                // The hero takes the sprite's place, and the sprite is parked at (-10, -10), off
                // screen.
                hero.x = effectSprites[0].x;
                hero.y = effectSprites[0].y;
                hero.frame = 0;
                effectSprites[0].x = -10;
                effectSprites[0].y = -10;
                hero.state = 1;
                hero.width = 5;
                hero.height = 5;
                if (activeUnit != null) {
                    activeUnit.inContact = false;
                }
                EffectPlayer.play(cursorItem, 16, hero.x, hero.y - 10);
            } else if (GameResourceLoader.isRectWalkable(hero.getBounds())
                    && !hero.isBlocked()) {
                // Switching back happens only where the hero's bounds are walkable and not
                // blocked; otherwise the key does nothing.
                resetRoles();
                EffectPlayer.play(cursorItem, 16, hero.x, hero.y - 10);
            }
            return;

        default:
            if (hero.active) {
                switch (action) {
                case 1:
                    // In mode 6 the hero moves by raw coordinates with the sign reversed and keeps
                    // its direction. Elsewhere move() is used, with directions 0 up, 1 down, 2
                    // left, 3 right.
                    if (gameMode == 6) {
                        hero.y += 4;
                    } else {
                        hero.move(0, -4, 0);
                        hero.direction = 0;
                    }
                    break;

                case 2:
                    if (gameMode == 6) {
                        hero.y -= 4;
                    } else {
                        hero.move(0, 4, 1);
                        hero.direction = 1;
                    }
                    break;

                case 3:
                    if (gameMode == 6) {
                        hero.x += 4;
                    } else {
                        hero.move(-4, 0, 2);
                        hero.direction = 2;
                    }
                    break;

                case 4:
                    if (gameMode == 6) {
                        hero.x -= 4;
                    } else {
                        hero.move(4, 0, 3);
                        hero.direction = 3;
                    }
                    break;

                case 5:
                    activateUnit(activeUnit);
                    break;
                }
            } else {
                effectSprites[0].onKey(action);
            }
            break;
        }
    }

    static void drawOutlinedText(Graphics g, String s, int x, int y,
            int outline, int fill, int anchor) {
        // outline drawn in the eight neighbouring positions
        g.setColor(outline);
        // The fill is drawn last, so it sits on top of the eight 1-pixel outline copies.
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

    static void drawWrappedText(Graphics g, String text, int x, int y, int maxChars, int anchor) {
        int textLen = text.length();
        // A text can produce at most 50 lines, since lineCount indexes this array directly.
        String lines[] = new String[50];
        int charCount = 0;
        int lineCount = 0;
        // '&' forces a line break
        for (int i = 0; i < textLen; i++) {
            // The break comes before the character is added, so full lines hold exactly maxChars.
            // With "abcde" and maxChars 2 the lines are "ab", "cd", "e".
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
        // Counts the unfinished last line. A line filled exactly is counted too, because charCount
        // ends equal to maxChars.
        if (charCount > 0 && charCount <= maxChars) {
            lineCount++;
        }
        // Reset to the full 240x320 screen so an earlier clip cannot cut the text. Lines are 18
        // pixels apart, each with a black shadow 1 pixel down and right.
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < lineCount; i++) {
            g.setColor(0);
            g.drawString(lines[i], x + 1, y + (i * 18) + 1, anchor);
            g.setColor(16314520);
            g.drawString(lines[i], x, y + (i * 18), anchor);
        }
    }

    /**
     * Loads per-scene data. Dialog tables, localized text and effect images 16 and 25 are loaded
     * once and kept; doors, layers and NPCs are rebuilt on every call.
     */
    static void loadScene() {
        try {
            GameClock.reset();
            if (GameResourceLoader.dialogIndex == null) {
                GameResourceLoader.loadColorArray(0);
            }
            if (localizedText == null) {
                localizedText = GameResourceLoader.readDialogArray2();
            }
            if (EffectPlayer.images[16] == null) {
                EffectPlayer.loadImages(16);
            }
            if (EffectPlayer.images[25] == null) {
                EffectPlayer.loadImages(25);
            }
            Config.load();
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
                // The doors are fresh and inactive here, and this scan takes the first inactive
                // one, so record j always lands in doors[j].
                for (int i = 0; i < Door.doors.length; i++) {
                    if (!Door.doors[i].active) {
                        Door door = Door.doors[i];
                        door.active = true;
                        door.kind = ( byte ) record[0];
                        door.x = record[1];
                        door.y = record[2];
                        door.width = record[3];
                        door.height = record[4];
                        door.targetScene = record[5];
                        door.targetX = record[6];
                        door.direction = record[7];
                        door.targetY = record[8];
                        break;
                    }
                }
                // Loaded only on the first scene; later scenes reuse Door.image and its frame
                // tables.
                if (Door.image == null) {
                    Door.image = GameResourceLoader.loadImage(9,
                            "door");
                    final DataInputStream di = new DataInputStream(
                            "".getClass()
                                    .getResourceAsStream("/res/door/0.mf"));
                    try {
                        Door.frames = GameResourceLoader
                                .readShortArray(di);
                        Door.frameData = GameResourceLoader
                                .readShortArray2D(di);
                        // After the two short tables, the .mf data holds a count byte, then that
                        // many byte pairs: the first byte of each pair is skipped and the second
                        // is kept.
                        Door.frameIds = new byte[di.readByte()];
                        for (int i = 0; i < Door.frameIds.length; i++) {
                            di.readByte();
                            Door.frameIds[i] = di.readByte();
                        }
                        di.close();
                        System.gc();
                    } catch (IOException e) {
                        System.out.println(new StringBuffer().append(
                                "read doorImgData ex = ").append(e).toString());
                    }
                }
            }
            // Door.doorData is null after this, so it must be filled again before the door loop
            // can run on a later call.
            Door.doorData = null;
            Layer.load();
            clearAll();
            resources.init();
            Renderer.init();
            GameResourceLoader.loadStatusImages();
            fadeDone = false;
            fadeAlpha = 0;
            CartoonDirector.checkAutoStart();
            // Map-specific overrides. They must come after Layer.load and clearAll, which build
            // the layers and NPC grid changed here.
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
            if ((CartoonDirector.actorStepDone[50] != -1)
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
     * Counts every unit in state 8, whether active or not.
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
     * Fills all object pools. It must run before any update or draw, since only updateEffects
     * checks for null entries.
     */
    private static void initArrays() {
        effectSprites[0] = new CardTable();
        resources = new GameResourceLoader();
        for (int i = 0; i < units.length; i++) {
            units[i] = new Fighter();
            units[i].active = false;
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new EffectPlayer();
        }
        for (int i = 0; i < effects2.length; i++) {
            effects2[i] = new EffectPlayer();
        }
        for (int i = 0; i < allyMonsters.length; i++) {
            allyMonsters[i] = new EffectPlayer();
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Enemy();
        }
        CardTable.reset();
    }

    static void resetFight() {
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Enemy();
        }
        Control.visible = false;
        autoBattle = true;
        Config.enabled = false;
        for (int j = 0; j < fighterOrder.length; j++) {
            fighterOrder[j] = ( byte ) j;
        }
        Settings.active = false;
        elapsed = 0;
        activeIndex = 0;
        GameResourceLoader.counterC = 0;
        GameResourceLoader.counterB = 0;
        exitCounter = 0;
        // fightSpeeds and fightTargets start at -1; below, fightSpeeds receives the enemy id of
        // each spawned slot.
        for (int i = 0; i < fightSpeeds.length; i++) {
            fightSpeeds[i] = -1;
        }
        for (int i = 0; i < fightTargets.length; i++) {
            fightTargets[i] = -1;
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
                GameResourceLoader.equipNames = GameResourceLoader
                        .readEquipNames(1);
                // Every equipment slot is cleared to -1 first, so no item from earlier play
                // survives next to the fixed ones.
                for (int j = 0; j < CardTable.equipment.length; j++) {
                    for (int k = 0; k < CardTable.equipment[j].length; k++) {
                        CardTable.equipment[j][k] = -1;
                    }
                }
                CardTable.equipment[0][0] = 2;
                CardTable.equipment[0][1] = 1;
                CardTable.equipment[0][3] = 137;
                CardTable.equipment[0][4] = 1;
                CardTable.equipment[1][0] = 6;
                CardTable.equipment[1][1] = 2;
                CardTable.equipment[1][3] = 141;
                CardTable.equipment[1][4] = 1;
            } else {
                for (int i = 0; i < units.length; i++) {
                    if (i < activeFighters) {
                        units[i].init(i + 0, i,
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
            // Stages below 51 are scripted fights built from pendingStage. Stage 51 and above
            // draws random ids from the current area's table.
            if (pendingStage < 51) {
                fightSpeeds[0] = pendingStage;
                short x = GameResourceLoader.paletteKey[0];
                short y = GameResourceLoader.paletteKey[1];
                switch (pendingStage) {
                case 9:
                    // The extra enemies in stage 9 use id 2, so that data is loaded here;
                    // pendingStage itself is loaded after the switch.
                    GameResourceLoader.loadFightEnemy(2);
                    for (int i = 0; i < enemyCount; i++) {
                        fightSpeeds[i] = (i == 0) ? pendingStage
                                : 2;
                        // paletteKey holds one block of x,y pairs for each enemy count n, starting
                        // at n*(n-1). One enemy reads entries 0..1, two read 2..5, three read
                        // 6..11. enemyCount must stay within 1..3 to match enemies and this
                        // layout.
                        enemies[i].spawn(i, fightSpeeds[i],
                                GameResourceLoader.paletteKey[(enemyCount - 1)
                                        * enemyCount + (i << 1)],
                                GameResourceLoader.paletteKey[(enemyCount - 1)
                                        * enemyCount + (i << 1) + 1]);
                    }
                    break;

                case 10:
                case 11:
                case 12:
                    // A single enemy placed at an offset from the first paletteKey pair, whatever
                    // enemyCount is.
                    enemies[0].spawn(0, pendingStage,
                            x + 14, y);
                    break;

                case 13:
                case 15:
                    enemies[0].spawn(0,
                            pendingStage, x + 20, y + 20);
                    break;

                default:
                    for (int i = 0; i < enemyCount; i++) {
                        fightSpeeds[i] = pendingStage;
                        enemies[i].spawn(i, pendingStage,
                                GameResourceLoader.paletteKey[(enemyCount - 1)
                                        * enemyCount + (i << 1)],
                                GameResourceLoader.paletteKey[(enemyCount - 1)
                                        * enemyCount + (i << 1) + 1]);
                    }
                    break;
                }
                GameResourceLoader.loadFightEnemy(pendingStage);
            } else {
                for (int i = 0; i < enemyCount; i++) {
                    byte id = GameResourceLoader.otherArray[GameClock.area][GameResourceLoader
                            .randomInt(
                                    0,
                                    (GameResourceLoader.otherArray[GameClock.area].length - 1))];
                    // Map 3 always uses id 0.
                    if (GameClock.getMapId() == 3) {
                        id = 0;
                    }
                    fightSpeeds[i] = id;
                    enemies[i].spawn(i, id,
                            GameResourceLoader.paletteKey[(enemyCount - 1)
                                    * enemyCount + (i << 1)],
                            GameResourceLoader.paletteKey[(enemyCount - 1)
                                    * enemyCount + (i << 1) + 1]);
                    // Loaded once per enemy, so a repeated id is loaded again.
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

    private static void clearAll() {
        try {
            drawOffset = 0;
            // Records with an id above 50 go to row 1, the rest to row 0, and each row has 15
            // slots. Ids 41..50 map to kittyStats[0..9], so id 45 checks kittyStats[4]. If a row
            // is full, findFreeNpcSlot returns -1, the grid access throws, and the catch below
            // ends NPC creation for this scene.
            for (int i = 0; i < (Npc.npcData.length / Npc.recordSize); i++) {
                int row = 0;
                final short data[] = new short[Npc.recordSize];
                int id = Npc.npcData[0 + (i * Npc.recordSize)];
                if (id > 50) {
                    row = 1;
                }
                int col = findFreeNpcSlot(row);
                // row 1 is skipped while flag 13 is set; ids 41..50 only while their stat is zero
                if ((row != 1 || SceneManager.getFlag(13) != 1)
                        && (id <= 40 || id > 50
                                || (id > 40 && id <= 50 && kittyStats[id - 41] == 0))) {
                    for (int j = 0; j < Npc.recordSize; j++) {
                        data[j] = Npc.npcData[drawOffset * Npc.recordSize
                                + j];
                    }
                    grid[row][col].init(data, col);
                    SaveManager.loadRole(data[1]);
                    drawOffset++;
                }
            }
            SceneManager.updateNpcs();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append(
                    "create NPC error ,ex = ").append(ex).toString());
            return;
        }
    }

    static int findFreeNpcSlot(int row) {
        for (int col = 0; col < grid[row].length; col++) {
            if (!grid[row][col].active) {
                return col;
            }
        }
        return -1;
    }

    static GameObject findFreeEffect(GameObject[] objects) {
        // The loop stops before the last element, so objects[length - 1] is never returned.
        // Returns null when all the others are active.
        for (int i = 0; i < objects.length - 1; i++) {
            if (!objects[i].active) {
                return objects[i];
            }
        }
        return null;
    }

    private static void updateEffects() {
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if ((effects[i] != null) && effects[i].active) {
                    effects[i].tick();
                }
            }
        }
    }

    private static void updateFrontSprites() {
        for (int i = 0; i < (effects2.length - 3); i++) {
            if (effects2[i].active) {
                effects2[i].update();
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
     * Only the first three effects2 entries are front sprites; the rest are shot slots.
     */
    static int findFreeFrontSlot() {
        for (int i = 0; i < (effects2.length - 3); i++) {
            if (!effects2[i].active) {
                return i;
            }
        }
        return -1;
    }

    private static void drawDialog(Graphics g) {
        for (int i = 0; i < (effects2.length - 3); i++) {
            if (effects2[i].active) {
                g.setClip(0, 0, 240, 320);
                effects2[i].draw(g);
            }
            if (allyMonsters[i].active) {
                allyMonsters[i].draw(g);
            }
            // One index serves three arrays: effects2[i] is a front sprite, allyMonsters[i] is its
            // back sprite and effects2[i + 3] is a shot slot. So effects2 must be twice as long as
            // allyMonsters. drawShot is called whether or not the shot slot is active.
            effects2[i + 3].drawShot(g);
        }
    }

    static void spawnShot(int srcX, int srcY, int targetX, int targetY) {
        // shot slots start at index 3
        int i = 3;
        for (;;) {
            if (i < effects2.length) {
                if (!effects2[i].active) {
                    break;
                }
            } else {
                i = -1;
                break;
            }
            i++;
        }
        int fireIndex = i;
        // When every slot from 3 up is active, the shot is dropped.
        if (fireIndex != -1) {
            effects2[fireIndex].fire(srcX, srcY, targetX, targetY);
        }
    }

    static int findHitNpc(CardTable target, int row) {
        for (int col = 0; col < grid[row].length; col++) {
            // NPCs in state 2 are skipped. The scan stops at the first hit, so NPCs after it keep
            // their previous inContact value.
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
     * Sprites are anchored at bottom centre: a hero 10 wide at x 100 spans 95..105, and height
     * runs from y - h to y. left is used as the other box's centre and top as its bottom edge.
     * Touching edges count as overlap.
     */
    static boolean overlapsHero(int left, int top, int width, int height, boolean flag) {
        int pSX = effectSprites[0].x
                - (effectSprites[0].width >> 1);
        int pSY = effectSprites[0].y - effectSprites[0].height;
        int pSW = effectSprites[0].width;
        int pSH = effectSprites[0].height;
        int eSX = left - (width >> 1);
        if (((pSX <= (eSX + width)) && ((pSX + pSW) >= eSX))
                && ((pSY <= top) && ((pSY + pSH) >= (top - height)))) {
            return true;
        }
        return false;
    }

    /**
     * Checks that the hero stands on the side it faces away from and overlaps activeUnit on the
     * other axis. For example, facing up (0) needs the hero below the unit. With flag set, the
     * unit turns to the opposite direction (0 and 1, 2 and 3). activeUnit must be non-null.
     * contactSide is reset to -1 only when there is no contact.
     */
    private static boolean checkTargetContact(boolean flag) {
        int playerX = effectSprites[0].x
                - (effectSprites[0].width >> 1);
        int targetLeft = activeUnit.x
                - (activeUnit.width >> 1);
        switch (effectSprites[0].direction) {
        case 0:
            if ((effectSprites[0].y > activeUnit.y)
                    && (playerX <= (targetLeft + activeUnit.width))
                    && ((playerX + effectSprites[0].width) >= targetLeft)) {
                if (flag) {
                    activeUnit.faceDirection = (activeUnit.direction = 1);
                }
                return true;
            }
            break;

        case 1:
            if ((effectSprites[0].y < (activeUnit.y - activeUnit.height))
                    && (playerX <= (targetLeft + activeUnit.width))
                    && ((playerX + effectSprites[0].width) >= targetLeft)) {
                if (flag) {
                    activeUnit.faceDirection = (activeUnit.direction = 0);
                }
                return true;
            }
            break;

        case 2:
            if ((playerX >= (targetLeft + activeUnit.width))
                    && (effectSprites[0].y >= (activeUnit.y - activeUnit.height))
                    && ((effectSprites[0].y - effectSprites[0].height) <= activeUnit.y)) {
                if (flag) {
                    activeUnit.faceDirection = (activeUnit.direction = 3);
                }
                return true;
            }
            break;

        case 3:
            if ((playerX <= targetLeft)
                    && (effectSprites[0].y >= (activeUnit.y - activeUnit.height))
                    && ((effectSprites[0].y - effectSprites[0].height) <= activeUnit.y)) {
                if (flag) {
                    activeUnit.faceDirection = (activeUnit.direction = 2);
                }
                return true;
            }
            break;
        }
        activeUnit.contactSide = -1;
        return false;
    }
}
