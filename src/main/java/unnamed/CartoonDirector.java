/*
 * Runs scripted cutscenes: each cartoonSteps row holds map id, scene flag, trigger kind, finish
 * action, trigger parameter and finish parameter, and the trigger methods (map entry, area, NPC,
 * door, pending battle) pick the first eligible unplayed row and pass it to startCartoon.
 * startCartoon marks the row played, places or assigns the leads, loads per-stage state and actors
 * and switches to game mode 10. update is then driven once per frame through three states: setup
 * walks the leads to their start spots, animating executes script lines of four-short commands,
 * and tear down regroups the leads on lead 0 before finishStage applies the finish action. Camera
 * moves run through updateCameraMove while drawLetterbox draws bars in mode 12. readScript must
 * fill stageActors, actorStartPositions, npcStartPositions and stageScripts before any cutscene
 * starts, since every stage lookup indexes them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so all cutscene state is shared by the whole program and only one
 * cutscene can be in progress at a time.
 */
public final class CartoonDirector
{
    /** 剧情动画演绎动作常量 */
    private static final int STATE_SETUP = 0;
    /**
     * In this state one script line runs per frame, unless waitFrames is still counting down.
     */
    private static final int STATE_ANIMATING = 1;
    /**
     * finishStage also sets this state after a cutscene ends, alongside clearing cartoonRunning.
     */
    private static final int STATE_TEAR_DOWN = 2;

    /** 剧情动画移动状态常量 */
    private static final int MOVE_INIT = 0;
    /**
     * Entered once the camera reaches its target or stops moving; it lasts until GameCanvas.ticks
     * passes cameraPauseFrames.
     */
    private static final int MOVE_PAUSE = 1;
    /**
     * In this stage the bars close when moveMode is 0, and then control returns to game mode 10.
     */
    private static final int MOVE_FADE = 2;

    /** 剧情动画 动作停留时间 */
    private static int waitFrames = 0;
    /** 剧情动画 演绎状态 */
    private static int animState;
    /** 剧情动画 是否正在播放 */
    static boolean cartoonRunning;
    /** 当前开放动画 */
    static int currentStage;
    /** 剧情特效 */
    private static EffectPlayer[] cartoonEffects;
    /** 演员数量 */
    private static int actorCount;
    /** 指令脚本行 */
    private static int scriptPos;
    /** 主演是否就位 */
    private static boolean[] actorArrived;
    /** 各段剧情是否已播放 -1 未播放 */
    static byte stepPlayed[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    /**
     * Copied from column 3 of the chosen cameraMoves row, so a row with 10 holds the view until
     * ticks exceeds 10.
     */
    private static int cameraPauseFrames; // 镜头停留帧数
    /**
     * Set to MOVE_INIT by script op 3 and advanced only by updateCameraMove.
     */
    private static int moveState;
    /**
     * prevCamX and prevCamY hold the camera position from before this frame's step; if neither
     * changed, the move has stalled and is ended.
     */
    private static int prevCamX;
    private static int prevCamY;
    /**
     * Per-frame pixel step on each axis, derived from the sine table; it is set to 0 once that
     * axis reaches or passes its target.
     */
    private static int moveSpeedX;
    private static int moveSpeedY;
    /**
     * Target values are top-left camera coordinates, equal to the script point minus 120 and 160
     * so that the point sits at the center of the 240x320 view.
     */
    private static int targetX;
    private static int targetY;
    /**
     * moveDirX uses 3 for right and 2 for left, and moveDirY uses 1 for down and 0 for up. These
     * are the same codes moveActorToward gives actor directions.
     */
    private static int moveDirX;
    private static int moveDirY;
    /**
     * Camera position saved when op 3 starts, put back after the bars close when moveMode is 0.
     */
    private static int savedCamX;
    private static int savedCamY;
    /**
     * One row per stage, made of triples (direction, x, y), one triple per lead sprite.
     */
    private static short[][] actorStartPositions; // 主演 原始站位
    /**
     * One row per stage, made of one triple for each map-NPC entry in that stage's stageActors
     * row, in the same order.
     */
    private static short[][] npcStartPositions; // 剧情NPC参数
    /**
     * Copied from column 2 of the cameraMoves row; a value of 1 skips the bars, and the camera
     * stays where the move left it.
     */
    private static int moveMode; // 移动模式 0 结束后黑边过渡并还原镜头
    
    // 动画参数区
    /** 剧情 开启时间 场景标记 触发方式 结束处理 触发参数 结束参数 */
    private static short[][] cartoonSteps = {
        {1,-1,0,0,0,-1},{2,0,3,0,0,-1},{2,-1,4,0,2,-1},{2,1,3,0,1,-1},{2,-1,0,0,-1,-1},{2,0,3,0,2,-1},
        {2,1,4,0,2,-1},{2,2,1,0,0,-1},{2,2,3,0,3,-1},{34,3,3,0,4,-1},{1,3,1,2,1,0},
        {2,4,0,0,-1,-1},{4,-1,0,0,1,-1},{5,-1,0,1,2,0},{5,-1,2,0,0,-1},
        {9,-1,1,1,2,1},{9,-1,2,2,1,1},{10,-1,0,0,-1,-1},{10,-1,1,0,3,-1},{32,-1,0,1,-1,2},{32,-1,2,6,2,-1},
        {10,7,3,0,5,-1},{13,8,3,0,6,-1},{10,8,1,0,3,-1},{13,9,1,1,4,3},{13,-1,2,0,3,-1},
        {14,-1,0,0,-1,-1},{14,10,3,0,7,-1},{14,10,1,0,5,-1},{18,-1,0,0,-1,-1},{18,-1,1,1,6,4},{18,-1,2,0,4,-1},
        {19,-1,0,0,-1,-1},{19,-1,1,0,7,-1},{19,13,3,0,8,-1},{20,-1,0,0,-1,-1},{22,-1,0,2,3,2},
        {25,-1,0,0,-1,-1},{23,13,3,0,9,-1},{19,14,3,0,8,-1},{22,14,0,1,-1,5},{22,-1,2,0,5,-1},
        {26,15,3,0,10,-1},{26,-1,1,0,8,-1},{28,-1,1,1,9,6},{28,-1,2,0,6,-1},{26,16,1,0,8,-1},
        {28,16,3,0,11,-1},{29,-1,1,1,10,7},{29,-1,2,2,7,3},
        {30,-1,0,0,-1,-1},{32,18,0,1,-1,2},{32,18,2,5,2,-1}
    };
    /** 战斗参数 敌人数量 战斗编号 */
    private static byte[][] battleParams = {{3, 2}, {3, 9}, {1, 13}, {1, 10}, {1, 11}, {1, 12}, {1, 14}, {1, 15}};
    /**
     * Indexed by the finish parameter of rows with finish action 2: row {1,3,1,2,1,0} uses entry 0
     * and jumps to map 2.
     */
    private static byte[] mapIds = {2, 10, 25, 30};
    /** 镜头初始位置 */
    private static short[][] cameraStartPositions = {{234, 70}, {39, 190}, {174, 199}, {158, 118}};
    /** 震屏参数 */
    private static final byte[][] shakeParams = {
        {0, 6, 0, 20}, {2, 2, -1, -1}
    };
    /** 镜头移动参数 x y 还原模式 停留帧数 */
    private static final short[][] cameraMoves = {
        {0, 0, 1, 0}, {259, 139, 1, 0}, {117, 454, 1, 0}, {309, 193, 1, 0},
        {344, 390, 1, 0}, {74, 250, 1, 0}, {163, 218, 0, 10}, {183, 105, 1, 10}, {39, 190, 1, 0}, {249, 129, 1, 0},
        {174, 199, 1, 0}, {154, 199, 1, 0}, {237, 465, 1, 0}, {174, 300, 1, 0}, {174, 364, 1, 0}, {174, 465, 1, 0},
        {194, 485, 1, 0}, {291, 157, 1, 10}, {67, 409, 0, 0}, {9, 349, 1, 10}, {160, 49, 1, 10}, {309, 348, 1, 10},
        {158, 585, 1, 0}, {158, 80, 0, 0}, {134, 228, 1, 5}, {62, 64, 1, 5}, {90, 228, 1, 5}, {62, 64, 0, 0},
        {158, 80, 1, 5}, {520, 448, 1, 10}, {119, 320, 1, 10}, {310, 192, 1, 10}, {568, 64, 1, 10}, {70, 64, 1, 10},
        {70, 480, 1, 10}, {214, 240, 1, 10}, {24, 240, 1, 10}, {120, 230, 1, 10}
    };
    /** 金币 奖励 */
    private static final short[][] coinRewards = {{1000}, {500}, {300}, {500}, {1000}};
    /** 经验 奖励 */
    private static final short[][] expRewards = {{1, 1000}, {2, 500}, {3, 300}, {1, 500}, {1, 1000}};
    /** 固定物品 奖励 */
    private static final short[][] itemRewards = {{11, 21, 0, 1}, {35, 11, 0, 1}, {124, 15, 0, 1}, {80, 14, 0, 10}, {100, 13, 3, 10}};
    /** 特效参数 */
    private static final short[][] effectParams = {{31, 90, 270}};
    /** 选项跳转的脚本行 */
    private static final int[][] choiceLines = {{8, 6}};
    /** 表情图标 */
    private static final byte[][] emotionModes = {{1}, {2}, {3}, {4}, {5}, {6}, {7}};
    /** 角色动作帧 */
    private static final short[][] frameIndices = {{0}, {1}, {2}, {3}};
    /** 角色移动参数 动作 dx dy 目标x 目标y */
    private static final short[][] actorMoves = {
        {3, 6, 0, 234, 100}, {0, 0, -6, 234, 115}, {1, 0, 4, 364, 479},
        {2, -4, 0, 133, 479}, {3, 6, 0, 364, 479}, {0, 0, -6, 364, 450}, {3, 4, 0, 333, 238}, {0, 0, 0, 154, 159},
        {1, 0, 0, 194, 159}, {2, 0, 0, 154, 219}, {3, 0, 0, 194, 219}, {0, 0, 0, 174, 149}, {1, 0, 0, 174, 229},
        {2, 0, 0, 134, 189}, {3, 0, 0, 214, 189}, {2, -6, 0, 154, 199}, {1, 0, 6, 154, 199}, {2, -6, 0, 194, 199},
        {1, 0, 6, 194, 199}, {1, 0, 0, 174, 199}, {1, 0, 5, 174, 400}, {1, 0, 5, 154, 400}, {1, 0, 5, 194, 400},
        {1, 0, 5, 174, 465}, {1, 0, 5, 154, 485}, {1, 0, 5, 194, 445}, {3, 5, 0, 194, 485}, {0, 0, -4, 120, 190},
        {1, 0, 0, 120, 180}, {0, 0, 0, 120, 220}, {0, 0, 0, 364, 450}, {3, 5, 0, 217, 465}, {1, 0, 6, 60, 800},
        {1, 0, 0, 224, 240}, {0, 0, 0, 291, 157}, {0, 0, 0, 271, 157}, {0, 0, 0, 311, 157}, {0, 0, 0, 105, 108},
        {0, 0, 0, 85, 108}, {0, 0, 0, 125, 108}, {0, 0, 0, 105, 64}, {1, 0, 0, 148, 158}, {1, 0, 0, 168, 158},
        {1, 0, 0, 148, 118}, {1, 0, 0, 168, 118}, {1, 0, 4, 168, 333}, {2, -4, 0, 90, 228}, {0, 0, -6, 90, 110},
        {2, -5, 0, 63, 110}, {1, 0, 0, 63, 110}, {0, 0, 0, 53, 140}, {0, 0, 0, 73, 140}, {1, 0, 5, 198, 118},
        {0, 0, -5, 158, 118}, {0, 0, -5, 138, 118}, {0, 0, -5, 178, 118}, {3, 5, 0, 178, 108}, {3, 5, 0, 178, 128},
        {1, 0, 0, 350, 245}, {1, 0, 0, 240, 60}, {2, -4, 0, 24, 149}, {3, 4, 0, 102, 149}, {2, -5, 0, 40, 480},
        {3, 5, 0, 50, 480}, {0, 0, -8, 120, 230}, {0, 0, -4, 100, 230}, {0, 0, -4, 140, 230}, {1, 0, 0, 120, 98},
        {1, 0, 4, 100, 260}, {1, 0, 6, 100, 360}
    };
    /** 屏幕闪烁参数 */
    private static int[][] screenEffects = {{0, 16711680, 0, 3}, {0, 0, 16777215, 4}, {1, 16777215, -1, 3}};
    /** 剧情角色列表 */
    private static short[][] stageActors;
    /** 指令脚本指令 */
    private static short[][][] stageScripts;
    /** 剧情触发门id */
    private static final short[][] triggerIds = {{6}, {6}, {2}, {6}, {71}, {18}, {26}, {33}, {55}, {47}, {57}, {62}};
    /** 剧情触发 碰撞索引 */
    private static final short[][] hitBoxes = {{314, 390, 400, 460}, {193, 0, 283, 141}, {0, 300, 336, 369}, {252, 300, 370, 368}, {0, 0, 300, 300}, {130, 112, 358, 156}, {0, 0, 225, 160}, {0, 0, 400, 330}, {320, 210, 430, 270}, {0, 260, 564, 300}, {64, 0, 320, 80}};

    /** 剧情动画触发判断核心 */
    public static void checkTriggers() {
        // No trigger is tested while resources are still loading.
        if (GameResourceLoader.loading) return;
        // Area checks use the airship's position while it is active, and the first party sprite's
        // position otherwise.
        SaveManager hero;
        if (GameCanvas.airship.active) hero = GameCanvas.airship;
        else hero = GameCanvas.partySprites[0];
        // Rows are scanned in table order, and the first row that fires ends the loop, so at most
        // one cutscene starts per call.
        for (int i=0; i<cartoonSteps.length; i++) {
            // A row is eligible when it has no scene flag, or its flag is 1 and the requirements
            // pass (count -1 or all met); it must also be on the current map and still unplayed.
            if ((cartoonSteps[i][1] == -1 || 
                SceneManager.sceneFlags[cartoonSteps[i][1]] == 1 && 
                    (SceneManager.getRequirementCount(cartoonSteps[i][1]) == -1 || 
                        SceneManager.allRequirementsMet())) && 
                GameClock.getMapId() == cartoonSteps[i][0] && 
                stepPlayed[i] == -1) {
                // Kind 0 fires as soon as the row is eligible on its map.
                if (cartoonSteps[i][2] == 0) { // 直接开启
                    startCartoon(i);
                    break;
                }
                // Kinds 2, 3 and 4 are ignored here and tested by checkStageTrigger,
                // checkDoorTrigger and checkNpcTrigger.
                if (cartoonSteps[i][2] == 1) { // 进入区域
                    short box = cartoonSteps[i][4];
                    // hitBoxes rows are minX, minY, maxX, maxY, all inclusive. Row {9,-1,1,1,2,1}
                    // uses box 2 {0,300,336,369}, so a hero at (100,320) on map 9 starts it.
                    if (hero.posX >= hitBoxes[box][0] && hero.posY >= hitBoxes[box][1] && hero.posX <= hitBoxes[box][2] && hero.posY <= hitBoxes[box][3]) {
                        startCartoon(i);
                        break;
                    }
                }
            }
        }
    }

    /** NPC交互触发器 */
    public static boolean checkNpcTrigger(Npc npc) {
        // Uses the same eligibility rules as checkTriggers, limited to kind 4 rows whose column 4
        // equals the NPC's id. Returns true only when a cutscene was started.
        for (int index=0; index<cartoonSteps.length; index++) {
            if ((cartoonSteps[index][1] == -1 || 
                SceneManager.sceneFlags[cartoonSteps[index][1]] == 1 && 
                    (SceneManager.getRequirementCount(cartoonSteps[index][1]) == -1 || 
                        SceneManager.allRequirementsMet())) && 
                GameClock.getMapId() == cartoonSteps[index][0] && 
                stepPlayed[index] == -1 && cartoonSteps[index][2] == 4 && cartoonSteps[index][4] == npc.id) {
                startCartoon(index);
                return true;
            }
        }
        return false;
    }

    /** 闯关触发器 */
    public static boolean checkDoorTrigger(Door door) {
        // Only kind 3 rows on the current map are tested; column 4 indexes triggerIds, and that
        // entry is compared with the door's targetScene.
        for (int i=0; i<cartoonSteps.length; i++) {
            if (GameClock.getMapId() == cartoonSteps[i][0] && cartoonSteps[i][2] == 3) {
                // Row {2,0,3,0,0,-1} has triggerIds[0] = 6, so on map 2 a door leading to scene 6
                // fires it once getFlag(0) is 1. Played flagged rows can fire again.
                short doorIndex = cartoonSteps[i][4];
                // Unflagged rows fire only while unplayed. Flagged rows depend on
                // SceneManager.getFlag alone.
                if (cartoonSteps[i][1] == -1) {
                    if (stepPlayed[i] == -1 && triggerIds[doorIndex][0] == door.targetScene) { // 打开门后播放动画关卡
                        // The door is unlocked before the cutscene starts, in both branches.
                        door.locked = false;
                        startCartoon(i);
                        return true;
                    }
                }
                else if (SceneManager.getFlag(cartoonSteps[i][1]) == 1 && triggerIds[doorIndex][0] == door.targetScene) {
                    door.locked = false;
                    startCartoon(i);
                    return true;
                }
            }
        }
        return false;
    }

    /** 预加载 区域触发剧情的角色 */
    public static void preloadAreaActors() {
        // Loads actors for every eligible area row on the map, not just the first one.
        // startCartoon loads actors only for kinds 0, 2 and 3, so kind 1 cutscenes depend on this
        // preload. The requirement check used by checkTriggers is not applied here.
        for (int i=0; i<cartoonSteps.length; i++) {
            if (GameClock.getMapId() == cartoonSteps[i][0] && stepPlayed[i] == -1 && cartoonSteps[i][2] == 1 &&
                (cartoonSteps[i][1] == -1 || 
                SceneManager.sceneFlags[cartoonSteps[i][1]] == 1)) { // 进入区域
                loadCartoonActors(i);
            }
        }
    }

    /** 设置 剧情镜头初始位置 */
    public static void placeCamera() {
        // The first unplayed kind 0 row on the map with a camera index sets the camera. Row 0 uses
        // {234,70}, which gives camX 114 and camY -90.
        for (int i=0; i<cartoonSteps.length; i++) {
            if (GameClock.getMapId() == cartoonSteps[i][0] && stepPlayed[i] == -1 && cartoonSteps[i][2] == 0) {
                int posIndex = cartoonSteps[i][4];
                if (posIndex == -1) continue;
                GameClock.camX = cameraStartPositions[posIndex][0] - 120;
                GameClock.camY = cameraStartPositions[posIndex][1] - 160;
                break;
            }
        }
    }

    /** 按待进入的战斗 触发剧情 */
    public static void checkStageTrigger() {
        for (int i=0; i<cartoonSteps.length; i++) {
            // Battle rows keep an index into battleParams. The cartoon starts when that entry's
            // battle number equals the pending stage, so index 1 matches stage 9.
            if (GameClock.getMapId() == cartoonSteps[i][0] && stepPlayed[i] == -1 && cartoonSteps[i][2] == 2 &&
                battleParams[cartoonSteps[i][4]][1] == GameCanvas.pendingStage) {
                startCartoon(i);
                break;
            }
        }
    }

    /**
     * Sets the actor walking (state 3) toward the destination in 4-pixel steps. The horizontal
     * tests run after the vertical ones, so when both axes differ, the left or right direction
     * wins. Arrival is recorded only on a call that finds the position exactly equal to the
     * destination. At that point the facing comes from the stage's start triple during setup, or
     * copies lead 0 during tear down.
     */
    private static void moveActorToward(ItemStore e, int destX, int destY, int actorIndex) {
        e.state = 3;
        e.targetX = destX;
        e.targetY = destY;
        if (e.posY > destY) {
            e.direction = 0;
            e.animIndex = 0;
            e.offsetX = 0;
            e.offsetY = -4;
        }
        else if (e.posY < destY) {
            e.direction = 1;
            e.animIndex = 1;
            e.offsetX = 0;
            e.offsetY = 4;
        }
        if (e.posX > destX) {
            e.direction = 2;
            e.animIndex = 2;
            e.offsetX = -4;
            e.offsetY = 0;
        }
        else if (e.posX < destX) {
            e.direction = 3;
            e.animIndex = 3;
            e.offsetX = 4;
            e.offsetY = 0;
        }
        if (e.posX == destX && e.posY == destY) {
            actorArrived[actorIndex] = true;
            if (animState == STATE_SETUP) {
                e.animIndex = actorStartPositions[currentStage][0+actorIndex*3];
            }
            else {
                e.animIndex = GameCanvas.partySprites[0].direction;
            }
            e.animTick = 0;
            e.state = 1;
        }
    }

    /** 動畫更新 */
    public static void update() {
        // Any exception while running a state is printed and swallowed, so a bad table index only
        // logs and that frame's work stops.
        try {
            int n;
            switch (animState) {
            case STATE_SETUP:
                // Each lead walks toward its start spot from actorStartPositions for the current
                // stage.
                for (n = 0; n < GameCanvas.activeFighters; ++n)
                    moveActorToward(GameCanvas.partySprites[n], 
                        actorStartPositions[currentStage][1+n*3], 
                        actorStartPositions[currentStage][2+n*3], n);
                n = 0;
                // actorArrived has activeFighters entries (see loadStage), so the state only advances
                // once every lead has arrived.
                for (int i=0; i<actorArrived.length; i++) {
                    if (actorArrived[i]) n++;
                    if (n == GameCanvas.activeFighters) animState = STATE_ANIMATING;
                }
                break;
            case STATE_ANIMATING: // cartoon
                // waitFrames is set by op 6; while it is above 0, each frame only counts it down.
                if (waitFrames > 0) {
                    --waitFrames;
                    break;
                }
                // At the end of the script, finish actions 1, 2 and 6 finish at once, without
                // regrouping. Every other action goes to tear down so the leads first walk back to
                // lead 0. Arrival flags are cleared either way so tear down counts from zero.
                if (scriptPos >= stageScripts[currentStage].length) {
                    if (cartoonSteps[currentStage][3] != 2 && 
                        cartoonSteps[currentStage][3] != 1 && 
                        cartoonSteps[currentStage][3] != 6) {
                        animState = STATE_TEAR_DOWN;
                    }
                    else finishStage();
                    for (int i=0; i<actorArrived.length; i++) actorArrived[i] = false;
                    break;
                }
                // A script line is a flat run of commands of four shorts each: op, actor id,
                // action, param. length >> 2 drops any trailing partial group, and every command
                // on the line runs in the same frame.
                for (int i=0; i<stageScripts[currentStage][scriptPos].length>>2; i++) {
                    short op = stageScripts[currentStage][scriptPos][i<<2];
                    short actorId = stageScripts[currentStage][scriptPos][(i<<2)+1];
                    short action = stageScripts[currentStage][scriptPos][(i<<2)+2];
                    short param = stageScripts[currentStage][scriptPos][(i<<2)+3];
                    switch (op) {
                        // Ops 0 and 1 act on the actor found by id, and do nothing if none
                        // matches. Its visible flag is cleared first; op 5 is the command that
                        // sets it again.
                        case 0: case 1:
                            SaveManager e;
                            if ((e = findActorById(actorId)) != null) {
                                e.visible = false;
                                switch (action) {
                                // Actions 0 and 1 pick a frame from frameIndices and set state 1;
                                // only action 0 also turns on looping, further down.
                                case 0: case 1:
                                    e.animIndex = frameIndices[param][0];
                                    e.setState((byte)1);
                                    break;
                                // actorMoves rows are animation, dx, dy, target x and target y.
                                // Param 1 {0,0,-6,234,115} walks the actor up 6 pixels per step
                                // toward y 115.
                                case 2:
                                    e.animIndex = actorMoves[param][0];
                                    e.setState((byte)3);
                                    e.offsetX = actorMoves[param][1];
                                    e.offsetY = actorMoves[param][2];
                                    e.targetX = actorMoves[param][3];
                                    e.targetY = actorMoves[param][4];
                                    break;
                                // Shows text of kind 0 and enters mode 11. Action 3 also leaves
                                // the actor paused.
                                case 3:
                                    GameCanvas.emotionMark.setMode((byte)0);
                                    e.setState((byte)1);
                                    GameCanvas.showText(0, param);
                                    GameCanvas.setGameMode((byte)11);
                                    break;
                                // Actions 4 and 9 show text in mode 15; action 9 also turns on the
                                // blackout below.
                                case 4:
                                case 9:
                                    e.setState((byte)1);
                                    GameCanvas.showText(0, param);
                                    GameCanvas.setGameMode((byte)15);
                                    break;
                                // Places the actor directly at the target from actorMoves, with no
                                // walking.
                                case 5:
                                    e.animIndex = actorMoves[param][0];
                                    e.setPosition(actorMoves[param][3], actorMoves[param][4]);
                                    e.setState((byte)1);
                                    break;
                                case 6:
                                    e.animIndex = frameIndices[param][0];
                                    e.setState((byte)4);
                                    break;
                                // Only changes the emotion icon; the actor's state is left as it
                                // was, and it is paused.
                                case 7:
                                    GameCanvas.emotionMark.setMode(emotionModes[param][0]);
                                    break;
                                case 8:
                                    GameCanvas.emotionMark.setMode((byte)0);
                                    e.setState((byte)1);
                                    GameCanvas.showText(2, param);
                                    GameCanvas.setGameMode((byte)11);
                                    break;
                                default:
                                    break;
                                }
                                // The paused flag is set only for actions 3 and 7 and cleared for
                                // every other action.
                                if (action != 7 && action != 3) e.paused = false;
                                else e.paused = true;
                                // Action 9 turns the blackout on and any other action turns it
                                // off. Leaving a blackout also sets busy to 3 and ticks to 0.
                                if (action == 9) GameCanvas.blackout = true;
                                else {
                                    if (GameCanvas.blackout) {
                                        GameCanvas.busy = 3;
                                        GameCanvas.ticks = 0;
                                    }
                                    GameCanvas.blackout = false;
                                }
                                // 剧情动画 循环
                                if (action == 0) e.loopAnim = true;
                                else e.loopAnim = false;
                            }
                            break;
                        // Op 3 starts a camera move. The script line still advances this frame,
                        // and the mode switch to 12 below stops script lines from running until
                        // updateCameraMove sets mode 10 again.
                        case 3: // 镜头移动
                            short destX = cameraMoves[param][0];
                            short destY = cameraMoves[param][1];
                            short restoreMode = cameraMoves[param][2];
                            short pauseFrames = cameraMoves[param][3];
                            cameraPauseFrames = pauseFrames; // 镜头停留帧数

                            savedCamX = GameClock.camX; // 记录原始位置
                            savedCamY = GameClock.camY;
                            // cameraMoves[1] {259,139,1,0} gives a target of (139,-21).
                            targetX = destX - 120;
                            targetY = destY - 160;

                            // When the camera is already on the target, the left or up branch is
                            // chosen, and its <= test snaps that axis on the first step.
                            if ((GameClock.camX - targetX) < 0)
                                moveDirX = 3;
                            else
                                moveDirX = 2;

                            if ((GameClock.camY - targetY) < 0)
                                moveDirY = 1;
                            else
                                moveDirY = 0;

                            // The angle index comes from the full displacement, so each axis gets
                            // a speed in proportion to how far it has to travel.
                            int angleIndex = GameResourceLoader.computeAngleIndex(targetX - savedCamX, targetY - savedCamY);
                            int speedX = 12;
                            int speedY = 12;
                            // (angleIndex + 10) % 40 reads the 40-entry table a quarter cycle ahead to
                            // get the other axis. * binds before >>, so the speed is 12 * entry /
                            // 64 rounded down: an entry of 64 gives 12, and -5 gives -1.
                            moveSpeedX = speedX * GameResourceLoader.sineTable[angleIndex] >> 6;
                            moveSpeedY = speedY * GameResourceLoader.sineTable[(angleIndex + 10) % 40] >> 6;
                            // frameCounter is reset to 0 so the letterbox bars start closed, and
                            // ticks is reset to 0 for the pause timing.
                            GameCanvas.frameCounter = 0;
                            GameCanvas.ticks = 0;
                            moveState = MOVE_INIT;
                            moveMode = restoreMode;
                            GameCanvas.gameMode = 12;
                            GameCanvas.menuState = 4;
                            break;
                        case 4: // 地震
                            // shakeParams rows are x amplitude, y amplitude, x duration and y
                            // duration, and -1 means 10000. Row 1 {2,2,-1,-1} shakes 2 pixels on
                            // each axis for 10000.
                            byte xAmplitude = shakeParams[param][0];
                            byte yAmplitude = shakeParams[param][1];
                            int durationX = shakeParams[param][2];
                            int durationY = shakeParams[param][3];
                            if (durationX == -1) durationX = 10000;
                            if (durationY == -1) durationY = 10000;
                            GameCanvas.setShake(xAmplitude, yAmplitude, durationX, durationY);
                            break;
                        case 5:
                            SaveManager actor;
                            if ((actor = findActorById(actorId)) != null) actor.visible = true;
                            break;
                        // Op 6 sets the wait, but the remaining commands on the same line still
                        // run in this frame.
                        case 6:
                            waitFrames = param;
                            break;
                        // Ops 7, 8 and 9 each clear the blackout, grant a reward, switch to mode
                        // 15 and build the dialog title text.
                        case 7: // 给予金币
                            GameCanvas.blackout = false;
                            short money = coinRewards[param][0];
                            ItemStore.addGold(money);
                            GameCanvas.setGameMode((byte)15);
                            GameCanvas.dialogTitle = new StringBuffer().append("获得  ").append(money).append("金币").toString();
                            break;
                        case 8:
                            GameCanvas.blackout = false;
                            // expRewards rows are a unit index into GameCanvas.units and an
                            // amount: row 0 gives 1000 to unit 1.
                            short unitIndex = expRewards[param][0];
                            short expGain = expRewards[param][1];
                            GameCanvas.units[unitIndex].addExp(expGain);
                            GameCanvas.setGameMode((byte)15);
                            GameCanvas.dialogTitle = new StringBuffer().append("获得 ").append(expGain).append("经验").toString();
                            break;
                        case 9:
                            GameCanvas.blackout = false;
                            short itemId = itemRewards[param][0];
                            short itemType = itemRewards[param][1];
                            short rarity = itemRewards[param][2];
                            short rewardCount = itemRewards[param][3];
                            // Items are stored one at a time: itemRewards[3] {80,14,0,10} makes
                            // ten storeItem calls for item 80.
                            for (int cnt=0; cnt<rewardCount; cnt++) {
                                ItemStore.storeItem(itemId, itemType, 0, rarity, -1);
                            }
                            GameCanvas.setGameMode((byte)15);
                            GameCanvas.dialogTitle = new StringBuffer().append("获得 ").append(GameResourceLoader.itemTexts[itemId]).append(rewardCount).append("个").toString();
                            break;
                        // Every layer whose type equals the command's actor id is changed: param
                        // -1 sets state 1, and any other value calls changeMode(1). Type 14 on map
                        // 18 also deactivates every entry of grid[1].
                        case 10: // 设置过场动画层
                            for (int idx=0; idx<Layer.layers.length; idx++) {
                                if (Layer.layers[idx].type == actorId) {
                                    if (param == -1) {
                                        Layer.layers[idx].state = 1;
                                        if (actorId == 14 && GameClock.getMapId() == 18) {
                                            for (int j=0; j<GameCanvas.grid[1].length; j++) {
                                                GameCanvas.grid[1][j].active = false;
                                            }
                                        }
                                    }
                                    else {
                                        Layer.layers[idx].changeMode((byte)1);
                                    }
                                }
                            }
                            break;
                        case 11: // 设置特效
                            // effectParams rows are effect id, x and y; images are loaded before
                            // play.
                            short effectId = effectParams[param][0];
                            short effectX = effectParams[param][1];
                            int effectY = effectParams[param][2];
                            EffectPlayer.loadImages(effectId);
                            // Here actorId indexes cartoonEffects, one per stageActors triple,
                            // rather than being a sprite id.
                            EffectPlayer.play(cartoonEffects[actorId], effectId, effectX, effectY);
                            break;
                        case 12: // 设置屏幕显示
                            // Column 0 selects the flash: 0 passes columns 1, 2 and 3 to
                            // setAlternateFlash, and any other value passes columns 1 and 3 to
                            // setFlash.
                            if (screenEffects[param][0] == 0)
                                GameCanvas.setAlternateFlash(screenEffects[param][1], screenEffects[param][2], screenEffects[param][3]);
                            else
                                GameCanvas.setFlash(screenEffects[param][1], screenEffects[param][3]);
                            break;
                        case 13:
                            Settings.show();
                            break;
                        case 14:
                            GameCanvas.startFade();
                            break;
                        case 15:
                            // The choiceLines row is handed to GameCanvas, and mode 20 is entered.
                            GameCanvas.choiceLines = choiceLines[param];
                            GameCanvas.setGameMode((byte)20);
                            break;
                        case 16:
                            scriptPos = param-1;
                            break;
                        case 17:
                            Keys.purchase(0, 100000);
                            break;
                        default:
                            break;
                    }
                }
                // Advances after all commands on the line have run, including after a jump by op
                // 16.
                scriptPos++;
                break;

                // Every lead walks to lead 0's current position. Lead 0 is already there, so it
                // counts as arrived on the first call.
                case STATE_TEAR_DOWN: // 归位所有人
                    for (int i=0; i<GameCanvas.activeFighters; i++) {
                        moveActorToward(GameCanvas.partySprites[i], 
                            GameCanvas.partySprites[0].posX, 
                            GameCanvas.partySprites[0].posY, i);
                    }
                    int arrived = 0;
                    for (int i=0; i<actorArrived.length; i++) {
                        if (actorArrived[i]) arrived++;
                        // Once all leads have arrived, finishStage runs and update returns at
                        // once, skipping the rest of the frame.
                        if (arrived == GameCanvas.activeFighters) {
                            finishStage();
                            return;
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("动画更新错误 state = ").append(animState).append(" ").append(e).toString());
            return;
        }
    }

    /** 剧情动画 结束  处理返回后事件 */
    private static void finishStage() {
        // Clears the running flag and applies the finish action from column 3 of the current row;
        // the column 5 parameter is used by actions 1 and 2.
        cartoonRunning = false;
        animState = STATE_TEAR_DOWN;
        switch (cartoonSteps[currentStage][3]) {
            // 返回场景介面
            case 0:
                GameCanvas.gameMode = 0;
                break;
            case 1:
                // 切换战斗
                short battleIndex = cartoonSteps[currentStage][5];
                GameCanvas.enemyCount = battleParams[battleIndex][0];
                GameCanvas.pendingStage = battleParams[battleIndex][1];
                GameCanvas.changeState(5);
                break;
            case 2:
                // 返回时跳转地图
                GameClock.setMapId(mapIds[cartoonSteps[currentStage][5]]);
                for (int i=0; i<GameCanvas.activeFighters; i++) {
                    // 主角传送坐标
                    GameCanvas.partySprites[i].posX = actorStartPositions[currentStage+1][i*3+1];
                    GameCanvas.partySprites[i].posY = actorStartPositions[currentStage+1][i*3+2];
                    GameCanvas.partySprites[i].direction = actorStartPositions[currentStage+1][i*3];
                }
                GameCanvas.partySprites[0].setState((byte)1);
                ItemStore.refresh();
                GameCanvas.changeState(4); // 返回地图
                // 根据时间设置主题
                if (GameClock.getMapId() >= 3 && GameClock.getMapId() < 63) {
                    GameCanvas.setGameMode((byte)1);
                } else {
                    GameCanvas.setGameMode((byte)0);
                }
                break;
            case 3:
                GameCanvas.setGameMode((byte)2);
                break;
            case 4:
                break;
            case 5:
                GameCanvas.setGameMode((byte)4);
                break;
            case 6:
                // Finish action 6 sets introStep to 2 and switches to state 9.
                GameCanvas.introStep = 2;
                GameCanvas.changeState(9);
                break;
            // 自动返回场景
            default:
                GameCanvas.gameMode = 0;
        }

        // 剧情动画播放完毕
        if (currentStage == cartoonSteps.length - 1) return;
        GameCanvas.partySprites[0].visible = true;	// 重新显示主角
        // 设置地图坐标
        GameClock.setPosition(GameCanvas.partySprites[0].posX, GameCanvas.partySprites[0].posY);
        
        // 没有地图NPC时跳过收尾
        cleanup:
        {
            // stageActors triples are kind (0 lead sprite, 1 map NPC), type id and id. This
            // cartoon's NPCs are switched off by type id.
            for (int i=0; i<actorCount; i++) {
                short[] actorLine = new short[3];
                for (int j=0; j<3; j++) {
                    actorLine[j] = stageActors[currentStage][j+i*3];
                }
                if (actorLine[0] == 1) {
                    // With no grid, the labeled break also skips the effect and shake reset below,
                    // but the refresh and scene reload after the block still run.
                    if (GameCanvas.grid == null) break cleanup;
                    for (int k=0; k<GameCanvas.grid[0].length; k++) {
                        // Matching is by type id, so every grid[0] NPC of that type is
                        // deactivated, not only the ones this cutscene loaded.
                        if (GameCanvas.grid[0][k].typeId == actorLine[1]) {
                            GameCanvas.grid[0][k].active = false;
                        }
                    }
                }
            }
            // 收尾
            cartoonEffects = null;
            GameCanvas.shakeDx = 0;
            GameCanvas.shakeDy = 0;
            GameCanvas.shakeStepsX = 0;
            GameCanvas.shakeStepsY = 0;
            GameCanvas.frameCounter = 0;
            System.gc();
        }
        ItemStore.refresh();
        // These hooks depend on the stage: 45 blocks respawn before the scene reload, 31 starts
        // music after it, and 0 shows text 6 in mode 6.
        if (currentStage == 45) {
            SceneManager.setRespawnBlocked(true);
        }
        SceneManager.reloadScene();
        if (currentStage == 31) {
            SceneManager.startMusic();
        }
        if (currentStage == 0) {
            GameCanvas.showText(6, -1);
            GameCanvas.setGameMode((byte)6);
        }
    }

    /** 设置剧情脚本执行行  */
    public static void setScriptPos(int line) {
        // Sets the line update will run next. There is no bounds check; a value at or past the end
        // makes the next animating frame end the script.
        scriptPos = line;
    }

    /** 查找函数 通过ID 查找角色 */
    private static SaveManager findActorById(int id) {
        // Party sprites are searched before grid[0], and the first id match wins. Leads get ids
        // 100 and up from loadStage, unless loadCartoonActors later gives them script ids.
        for (int i=0; i<GameCanvas.partySprites.length; i++) {
            if (GameCanvas.partySprites[i].id == id) return GameCanvas.partySprites[i];
        }
        for (int i=0; i<GameCanvas.grid[0].length; i++) {
            if (GameCanvas.grid[0][i].id == id) return GameCanvas.grid[0][i];
        }
        return null;
    }

    /** 开启剧情 动画 */
    private static void startCartoon(int stage) {
        // step records how far startCartoon got, so the error log shows which stage of the start
        // failed.
        int step = 0;
        cartoonRunning = true;
        try {
            System.out.println(new StringBuffer().append("动画ID =====>>>>>> ").append(stage).toString());
            GameCanvas.resetRoles();

            // The row is marked played before anything that can fail, so a start that throws still
            // will not fire again.
            stepPlayed[stage] = 1;	// 标记剧情已播放
            // Kinds 0 and 2 teleport the leads to their start triples and skip setup. Other kinds
            // start in setup, so the leads walk there first. Stages 11, 13 and 19 first apply
            // their own party or view setup.
            if (cartoonSteps[stage][2] == 0 || cartoonSteps[stage][2] == 2) {
                if (stage == 11) GameCanvas.initRoles(2);
                if (stage == 13) GameCanvas.initRoles(3);
                if (stage == 19) GameCanvas.obscured = true;
                for (int j=0; j<GameCanvas.activeFighters; j++) {
                    GameCanvas.partySprites[j].posX = actorStartPositions[stage][j*3+1];
                    GameCanvas.partySprites[j].posY = actorStartPositions[stage][j*3+2];
                    GameCanvas.partySprites[j].direction = actorStartPositions[stage][j*3];
                    GameCanvas.partySprites[j].animIndex = actorStartPositions[stage][j*3];
                }
                animState = STATE_ANIMATING;
            }
            else animState = STATE_SETUP;
            step = 1;
            // Must run before loadCartoonActors: it sets the default lead ids 100 and up, and the
            // script's own lead ids then overwrite them.
            loadStage(stage);
            step = 2;
            if (cartoonSteps[stage][2] == 0 || 
                cartoonSteps[stage][2] == 2 || 
                cartoonSteps[stage][2] == 3) {
                loadCartoonActors(stage);
                // The fightMenu9 image is loaded once and kept for later cutscenes.
                if (GameResourceLoader.fightMenuImages[9] == null) {
                    GameResourceLoader.fightMenuImages[9] = 
                        GameResourceLoader.loadImage(1, "fightMenu9");
                }
            }
            step = 3;
            GameClock.setMapId(cartoonSteps[stage][0]);
            step = 4;
            GameCanvas.setGameMode((byte)10);
            step = 5;
            // 画面黑化
            if (stageScripts[stage][0][2] == 9) 
                GameCanvas.blackout = true;
            return;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("startCartoon error = ").append(e).append(" bug == ").append(step).toString());
            return;
        }
    }

    private static void loadStage(int stage) {
        currentStage = stage;
        scriptPos = 0;
        for (int j=0; j<GameCanvas.activeFighters; j++) {
            GameCanvas.partySprites[j].targetX = 
                actorStartPositions[currentStage][j*3+1];
            GameCanvas.partySprites[j].targetY = 
                actorStartPositions[currentStage][j*3+2];
            GameCanvas.partySprites[j].id = j+100;
        }
        // 主角数量
        actorArrived = new boolean[GameCanvas.activeFighters];
        // 重置所有特效
        cartoonEffects = new EffectPlayer[stageActors[currentStage].length/3];
        actorCount = cartoonEffects.length;
        for (int j=0; j<actorCount; j++) {
            cartoonEffects[j] = new EffectPlayer();
        }
        for (int j=0; j<actorArrived.length; j++) actorArrived[j] = false;
    }

    /** 重置动画状态 */
    static void reset() {
        // Sets every played flag back to -1, so every cutscene can trigger again.
        currentStage = 0;
        cartoonEffects = null;
        // stepPlayed is indexed by cartoonSteps row, so it needs at least one entry per row; it
        // has 60 entries for 53 rows.
        for (int i=0; i<stepPlayed.length; i++) stepPlayed[i] = -1;
    }

    /** 动画提交 */
    static void render(Graphics g) {
        // Each active effect is advanced and then drawn once per render call.
        if (cartoonEffects != null) {
            for (int i=0; i<cartoonEffects.length; i++) {
                if (cartoonEffects[i].active) {
                    cartoonEffects[i].update();
                    cartoonEffects[i].draw(g);
                }
            }
        }
    }

    /** 读取剧情脚本 */
    static void readScript() {
        try {
            // The resource holds three 2D short arrays, then a byte count of stages; each stage
            // has a short line count, and each line a short length followed by its shorts, all
            // big-endian. On error the message is printed, and any array not yet read stays as it
            // was.
            InputStream inputStream = "".getClass().getResourceAsStream("/res/data/script.mf");
            byte[] buffer = GameResourceLoader.readAll(inputStream);
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dataInputStream = new DataInputStream(bais);
            stageActors = GameResourceLoader.readShortArray2D(dataInputStream);
            actorStartPositions = GameResourceLoader.readShortArray2D(dataInputStream);
            // 剧情NPC参数
            npcStartPositions = GameResourceLoader.readShortArray2D(dataInputStream);
            // 指令脚本
            stageScripts = new short[dataInputStream.readByte()][][];
            for (int i = 0; i < stageScripts.length; ++i) {
                stageScripts[i] = new short[dataInputStream.readShort()][];
                for (int j = 0; j < stageScripts[i].length; ++j) {
                    stageScripts[i][j] = new short[dataInputStream.readShort()];
                    for (int k = 0; k < stageScripts[i][j].length; ++k)
                        stageScripts[i][j][k] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
            bais.close();
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("readScript()方法 Error: ").append(e).toString());
            return;
        }
    }

    /** 加载角色 加载到地图中 */
    private static void loadCartoonActors(int stage) {
        try {
            actorCount = stageActors[stage].length/3;
            // freeSlot counts the lead entries seen so far. Leads take sprite slots in order, and
            // each map NPC reads its triple from npcStartPositions at i - freeSlot. For kinds
            // 0,1,0,1 the two NPCs get triples 0 and 1.
            for (int i = 0, freeSlot = 0; i < actorCount; ++i) {
                short[] actorLine = new short[3];
                for (int j = 0; j < 3; ++j) {
                    actorLine[j] = stageActors[stage][j+i*3];
                }
                // 设置角色属性
                if (actorLine[0] == 0) {
                    // Each lead entry takes the next party sprite slot and gives it the script's
                    // actor id.
                    GameCanvas.partySprites[freeSlot].id = actorLine[2];
                    freeSlot++;
                }
                // The role is loaded for every entry, leads and map NPCs alike.
                SaveManager.loadRole(actorLine[1]);
                if (actorLine[0] == 1) { // 设置地图NPC
                    short[] npcParams = new short[3];
                    for (int j = 0; j < 3; ++j) {
                        npcParams[j] = npcStartPositions[stage][j+(i-freeSlot)*3];
                    }
                    int slot;
                    // When findFreeNpcSlot returns -1, no slot is free and the NPC is not placed.
                    if ((slot = GameCanvas.findFreeNpcSlot(0)) != -1) {
                        GameCanvas.grid[0][slot].setParams(actorLine, npcParams);
                    }
                }
            }
            System.gc();
            return;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(" load cartoon actor er : ").append(e).toString());
            return;
        }
    }

    /** 绘制过场动画黑边 */
    static void drawLetterbox(Graphics g) {
        // Draws two black bars frameCounter pixels tall, one at the top and one at the bottom of
        // the 240x320 view. At 160 they meet in the middle and cover the screen.
        if (GameCanvas.gameMode == 12) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, GameCanvas.frameCounter);
            g.fillRect(0, 320-GameCanvas.frameCounter, 240, GameCanvas.frameCounter);
        }
    }

    /**
     * Moves the camera in three stages: step toward the target, pause, then optionally close the
     * bars and restore the saved view. It returns to game mode 10 at the end.
     */
    static void updateCameraMove() { // 镜头移动 与 黑边过渡
        if (moveState == MOVE_INIT) {
            prevCamX = GameClock.camX;
            prevCamY = GameClock.camY;
            // Each axis snaps to its target and stops once it reaches or passes it, so overshoot
            // from the rounded speed is removed.
            GameClock.moveCamera(moveSpeedX, moveSpeedY);
            if (moveDirX == 3) { // 向右移动
                if (GameClock.camX >= (targetX)) {
                    GameClock.camX = targetX;
                    moveSpeedX = 0;
                }
            } else {
                if (GameClock.camX <= (targetX)) {
                    GameClock.camX = targetX;
                    moveSpeedX = 0;
                }
            }

            if (moveDirY == 1) { // 下向移动
                if (GameClock.camY >= (targetY)) {
                    GameClock.camY = targetY;
                    moveSpeedY = 0;
                }
            } else {
                if (GameClock.camY <= (targetY)) {
                    GameClock.camY = targetY;
                    moveSpeedY = 0;
                }
            }

            // The move continues while the camera changed this frame and is not yet on target. A
            // frame with no change also ends it, even off target, for example when both rounded
            // speeds are 0.
            if ((prevCamX != GameClock.camX || prevCamY != GameClock.camY) && (targetX != GameClock.camX || targetY != GameClock.camY));
            else {
                moveState = MOVE_PAUSE;	// 运动暂停
                GameCanvas.ticks = 0;
            }

        } else if (moveState == MOVE_PAUSE) {
            // cameraPauseFrames holds the pause length from cameraMoves column 3. The pause lasts until
            // the tick count exceeds it.
            if (GameCanvas.ticks > cameraPauseFrames) {
                moveState = MOVE_FADE;
                GameCanvas.ticks = 0;
            }
        } else if (moveState == MOVE_FADE) {
            if (moveMode == 0) {
                // 黑边过渡
                if (GameCanvas.frameCounter < 160) {
                    // The bars grow 3 pixels per frame, so closing from 0 takes 54 frames to reach
                    // 162.
                    GameCanvas.frameCounter += 3;
                    return;
                }
                // 还原镜头位置
                GameClock.camX = savedCamX;
                // The camera is put back where op 3 found it, and GameClock.refresh runs after the
                // change.
                GameClock.camY = savedCamY;
                GameClock.refresh();
            }
            // Mode 10 resumes script lines in update, and the saved previous position is cleared
            // for the next move.
            GameCanvas.gameMode = 10;
            GameCanvas.menuState = 4;
            prevCamY = prevCamX = 0;
        }
    }
}
