/*
 * Loads the game's binary data tables and PNG images from the /res tree of the application jar
 * into static fields that other classes read, and drops them again to free memory between scenes
 * and battles. Each table is length-prefixed: a byte or short count, then rows read through a
 * DataInputStream, so tables that share one file must be read in file order. start hands an action
 * code to a worker thread that rebuilds a scene or prepares a fight while loading is true. Game
 * progress and save-slot labels go to MIDP record stores, and loadGame must read fields in exactly
 * the order saveGame writes them. Helpers cover clipped sprite and digit drawing, text wrapping,
 * menu cursor steps, tile walkability and turning a direction into an index of sineTable.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏资源加载器
 * 负责所有游戏数据和资源的加载、释放、管理
 */
public final class GameResourceLoader implements Runnable {
    // ========== 数据表 ==========
    static int[][] shopPages = null;
    /**
     * Item table read from shop.mf right after shopPages; each value is a signed short widened to
     * int.
     */
    static int[][] itemData = null;
    static String[] itemTexts = null;
    /**
     * Loaded by loadDataTables(0) and cleared by resetArrays on every scene change.
     */
    static short[][] dialogIndex = null;
    /**
     * Per-area byte rows loaded by loadDataTables(1); both resetArrays and releaseFightImages drop
     * them.
     */
    static byte[][] areaEnemies = null;
    /**
     * One short row per enemy, loaded together with areaEnemies; loadFightEnemy reads entries 0
     * and 13 of a row.
     */
    static short[][] enemyTable = null;
    
    final static short[] enemyPositions = new short[]{
            0x27, 0xAA, 0x2E, 0x5D, 0x20, 0xF1,
            0x27, 0xAA, 0x2E, 0x5D, 0x20, 0xF1
    };
    
    // ========== 图片资源 ==========
    static Image[] buttonImages = new Image[2];
    static Image[] logoImages = new Image[1];
    static Image skipImage;
    /**
     * After loadFightImages each slot holds a composed 240x320 background, not the file as loaded.
     */
    static Image[] fightBackImages = new Image[3];
    /**
     * loadFightImages keeps slots that are already set, so releaseFightImages has to clear them
     * before they are read again.
     */
    static Image[] fightMenuImages = new Image[13];
    static Image[] numImages = new Image[3];
    static Image[] uiImages = new Image[3];
    static Image[] fightSelectImages = new Image[8];
    static Image colorNumImage;
    static Image bufImage;
    /**
     * Filled by loadMenuImages only where a slot is null, and emptied by releaseMenuImages.
     */
    static Image[] menuImages = new Image[8];
    static Image[] musicImages = new Image[3];
    static Image[] introImages = new Image[2];
    static Image press5Image;
    static Image goldImage;
    static Image[] loadingImages = new Image[3];
    static Image circleImage;
    
    // ========== 通用辅助变量 ==========
    static int chosenSkill;
    static int battleGold;
    static int battleExp;
    static int survivorCount;
    /**
     * Cursor moved by moveSelectionLeft and moveSelectionRight, within 0..max of those calls.
     */
    static int selectedIndex;
    static boolean targetAll;
    static boolean loading;  // 加载状态标志
    /**
     * Action code handed from start to run; only 4 and 5 lead to work.
     */
    private static byte action;
    
    /**
     * Shared generator behind randomInt.
     */
    private static Random random = new Random();
    
    // ========== 存档系统 ==========
    private static RecordStore openStore;
    /**
     * Appended to every record store name: the slot-time store and one store per save slot.
     */
    private static String recordSuffix = "GT";
    /**
     * Slot labels for the save screen; saveSlotTime replaces one entry with a timestamp and
     * loadSlotTimes restores all three from storage.
     */
    static String[] saveSlotNames = {"存档一", "存档二", "存档三"};
    /**
     * Per-slot info, set to the game title when a slot is saved; empty until a slot is saved or
     * loaded.
     */
    static String[] saveSlotInfos = {"", "", ""};
    
    // ========== 静态常量 ==========
    final static byte[] sineTable = new byte[] {
            64, 63, 61, 57, 52, 45, 37, 29, 20, 10, 0,
            -10, -20, -29, -37, -45, -52, -57, -61, -63,
            -64, -63, -61, -57, -52, -45, -37, -29, -20,
            -10, 0, 10, 20, 29, 37, 45, 52, 57, 61, 63
    };
    
    static int[][] mapData = null;
    static int[][] extraData = null;
    
    // ========== 加载方法 ==========
    public final void start(int code) {
        // Sets loading and the action code before the thread starts, so callers see loading as
        // true at once and run finds the requested code; loading drops back to false when run
        // ends.
        Thread thread = new Thread(this);
        GameResourceLoader.loading = true;
        GameResourceLoader.action = (byte)code;
        thread.start();
    }
    
    /**
     * Runs on the worker thread made by start. Code 5 prepares a fight: phase becomes 1, the enemy
     * tables are read through loadDataTables(1) and the fight is reset. Code 4 rebuilds a scene.
     * Any other code only clears loading.
     */
    public final void run() {
        switch(GameResourceLoader.action) {
            case 5: {
                GameCanvas.phase = 1;
                System.gc();
                // Reads the areaEnemies and enemyTable tables that loadFightEnemy indexes;
                // releaseFightImages drops them again when the fight's resources are freed.
                loadDataTables(1);
                GameCanvas.resetFight();
                break;
            }
            case 4: {
                int index = 0;
                // Every scene slot below activeFighters is released before the arrays are reset.
                while(index < GameCanvas.activeFighters) {
                    SaveManager.release(index++);
                }
                // resetArrays runs before loadScene, so the new scene starts from fresh Npc slots
                // and empty map and enemy tables; the game menu images are loaded last.
                resetArrays();
                GameCanvas.loadScene();
                loadGameMenuText();
                break;
            }
        }
        
        // Cleared after the work of whichever action code was given.
        GameResourceLoader.loading = false;
    }
    
    /**
     * Per-event setup that runs on the calling thread. Events 3 and 6 do nothing, 5 drops all
     * per-game data, 4 does the same and then prepares the ending text, 11 and 15 store the menu
     * state and restart the tick count, and 20 resets the item cursor. Unlisted events do nothing,
     * and an exception is printed rather than thrown.
     */
    public static void handleEvent(int event) {
        try {
            switch(event) {
                case 6:
                case 3: {
                    break;
                }
                case 5: {
                    releaseGameData();
                    break;
                }
                case 4: {
                    releaseGameData();
                    String endingText = "卡迪利他们艰难的逃出了黄金城，同时黄金城沉入了海底。他们坐在船上看着黄金城的离去，卡迪利看着黄金城消失在海面上。卡迪利默默地流下一滴泪。";
                    // Wraps the ending text into lines at most 180 pixels wide in the small font
                    // with '@' as the forced break; the text holds no '@', so only width decides
                    // the breaks. creditsScroll restarts at 0 so the lines show from the top.
                    GameCanvas.infoLines = wrapText(endingText, GameCanvas.smallFont, 180, '@');
                    GameCanvas.creditsScroll = 0;
                    break;
                }
                case 15:
                case 11: {
                    GameCanvas.previousState = GameCanvas.menuState;
                    GameCanvas.ticks = 0;
                    break;
                }
                case 20: {
                    GameCanvas.itemIndex = 0;
                    break;
                }
            }
        } catch(Exception ex) {
            System.out.println("load gameres er:" + ex);
        }
    }
    
    /**
     * Fills the three game-menu image arrays from the gmenu folder (loadImage type 4): frameImages
     * from gmUi0 on, iconImages from str0 on and panelImages from gm0 on, e.g.
     * /res/gmenu/gmUi0.png for the first frame. Each array's length sets how many files are read.
     * A missing file leaves a null slot, since loadImage catches IOException itself; any other
     * exception stops the remaining loads.
     */
    private static void loadGameMenuText() {
        try {
            int i = 0;
            while(i < GameMenuScreen.frameImages.length) {
                GameMenuScreen.frameImages[i] = loadImage(4, "gmUi" + i);
                i++;
            }
            
            i = 0;
            while(i < GameMenuScreen.iconImages.length) {
                GameMenuScreen.iconImages[i] = loadImage(4, "str" + i);
                i++;
            }
            
            i = 0;
            while(i < GameMenuScreen.panelImages.length) {
                GameMenuScreen.panelImages[i] = loadImage(4, "gm" + i);
                i++;
            }
            
        } catch(Exception ex) {
            System.out.println(" load game menu er: " + ex);
        }
    }
    
    /**
     * Loads once: a non-null shopPages skips the read, and releaseGameData clears the table so it
     * can load again. Table A's row count is a byte, while table B's is a short. Values are stored
     * as signed shorts widened to int.
     */
    public final void loadShopData() {
        try {
            if(GameResourceLoader.shopPages != null) {
                return;
            }
            
            // The path starts with '/', so it resolves from the root of the application jar.
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/data/shop.mf"));
            
            GameResourceLoader.shopPages = null;
            GameResourceLoader.shopPages = new int[input.readByte()][];
            
            int i = 0;
            while(i < GameResourceLoader.shopPages.length) {
                GameResourceLoader.shopPages[i] = new int[input.readByte()];
                
                int j = 0;
                while(j < GameResourceLoader.shopPages[i].length) {
                    GameResourceLoader.shopPages[i][j] = input.readShort();
                    ++j;
                }
                ++i;
            }
            
            GameResourceLoader.itemData = null;
            // The item table follows the last shop page in the same stream, so shopPages must be
            // read completely first.
            GameResourceLoader.itemData = new int[input.readShort()][];
            
            i = 0;
            while(i < GameResourceLoader.itemData.length) {
                GameResourceLoader.itemData[i] = new int[input.readByte()];
                
                int j = 0;
                while(j < GameResourceLoader.itemData[i].length) {
                    GameResourceLoader.itemData[i][j] = input.readShort();
                    ++j;
                }
                ++i;
            }
            
            input.close();
            System.gc();
            
        } catch(Exception ex) {
            System.out.println(" read Shop file er : " + ex);
        }
    }
    
    /**
     * Reads a flat list of names from /res/data/1.mf: a short count followed by that many readUTF
     * strings. readAll first copies the whole resource into memory and closes it. Every call reads
     * the same file, and null is returned if the resource is missing or ends too early.
     */
    static String[] readEquipNames(int index) {
        try {
            String className = "";
            // className.getClass() is String.class; with an absolute path the class only supplies
            // the loader used for the lookup.
            Class<?> cls = className.getClass();
            InputStream is = cls.getResourceAsStream("/res/data/" + 1 + ".mf");
            byte[] data = readAll(is);
            
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bytesIn);
            
            String[] names = new String[input.readShort()];
            
            int i = 0;
            while(i < names.length) {
                names[i] = input.readUTF();
                ++i;
            }
            
            input.close();
            bytesIn.close();
            System.gc();
            
            return names;
            
        } catch(Exception ex) {
            System.out.println("readEquipName()方法 Error: " + ex);
            return null;
        }
    }
    
    /**
     * Reads /res/data/dialog.mf as a two-level string table: a short row count, then per row a
     * short string count and that many readUTF strings. Unlike loadStringArray, the table is
     * returned instead of stored, and null stands for a failed read.
     */
    static String[][] readDialogText() {
        try {
            String className = "";
            Class<?> cls = className.getClass();
            InputStream is = cls.getResourceAsStream("/res/data/dialog.mf");
            byte[] data = readAll(is);
            
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bytesIn);
            
            String[][] result = new String[input.readShort()][];
            
            int i = 0;
            while(i < result.length) {
                result[i] = new String[input.readShort()];
                
                int j = 0;
                while(j < result[i].length) {
                    result[i][j] = input.readUTF();
                    ++j;
                }
                ++i;
            }
            
            input.close();
            bytesIn.close();
            System.gc();
            
            return result;
            
        } catch(Exception ex) {
            System.out.println("readDialogArray()方法 Error: " + ex);
            return null;
        }
    }
    
    /**
     * The index argument is ignored; this fills GameCanvas.textTable from /res/data/2.mf. Each
     * level of the table starts with a short count.
     */
    static void loadStringArray(int index) {
        try {
            String className = "";
            Class<?> cls = className.getClass();
            InputStream is = cls.getResourceAsStream("/res/data/" + 2 + ".mf");
            byte[] data = readAll(is);
            
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bytesIn);
            
            GameCanvas.textTable = new String[input.readShort()][];
            
            int i = 0;
            while(i < GameCanvas.textTable.length) {
                GameCanvas.textTable[i] = new String[input.readShort()];
                
                int j = 0;
                while(j < GameCanvas.textTable[i].length) {
                    GameCanvas.textTable[i][j] = input.readUTF();
                    ++j;
                }
                ++i;
            }
            
            input.close();
            bytesIn.close();
            System.gc();
            
        } catch(Exception ex) {
            System.out.println("Read loadStringArray Error: " + ex);
        }
    }
    
    /**
     * Type 0 loads dialogIndex; type 1 loads areaEnemies followed by enemyTable from the same
     * stream, so their order in the file matters. Other types only trigger a collection. Counts
     * that are read as bytes are signed, so more than 127 entries breaks the read.
     */
    static void loadDataTables(int type) {
        try {
            switch(type) {
                default: {
                    break;
                }
                case 0: {
                    String className = "";
                    Class<?> cls = className.getClass();
                    // dialogIndex rows are sized by a short, so one row may hold more than 127
                    // entries even though the row count is limited by a byte.
                    DataInputStream input = new DataInputStream(cls.getResourceAsStream("/res/data/dialogIndex.mf"));
                    GameResourceLoader.dialogIndex = null;
                    GameResourceLoader.dialogIndex = new short[input.readByte()][];
                    
                    int i = 0;
                    while(i < GameResourceLoader.dialogIndex.length) {
                        GameResourceLoader.dialogIndex[i] = new short[input.readShort()];
                        
                        int j = 0;
                        while(j < GameResourceLoader.dialogIndex[i].length) {
                            GameResourceLoader.dialogIndex[i][j] = input.readShort();
                            ++j;
                        }
                        ++i;
                    }
                    input.close();
                    break;
                }
                case 1: {
                    String className = "";
                    Class<?> cls = className.getClass();
                    DataInputStream input = new DataInputStream(cls.getResourceAsStream("/res/data/otherArray.mf"));
                    GameResourceLoader.areaEnemies = null;
                    GameResourceLoader.areaEnemies = new byte[input.readByte()][];
                    
                    int i = 0;
                    while(i < GameResourceLoader.areaEnemies.length) {
                        GameResourceLoader.areaEnemies[i] = new byte[input.readByte()];
                        // readFully waits until the row is full and throws EOFException if the
                        // stream ends first, so a short file fails the whole load.
                        input.readFully(GameResourceLoader.areaEnemies[i]);
                        ++i;
                    }
                    
                    GameResourceLoader.enemyTable = null;
                    // enemyTable starts right after the last areaEnemies row; a row length that
                    // does not match the file shifts every later read.
                    GameResourceLoader.enemyTable = new short[input.readByte()][];
                    
                    for(i = 0; i < GameResourceLoader.enemyTable.length; ++i) {
                        GameResourceLoader.enemyTable[i] = new short[input.readShort()];
                        
                        int j = 0;
                        while(j < GameResourceLoader.enemyTable[i].length) {
                            GameResourceLoader.enemyTable[i][j] = input.readShort();
                            ++j;
                        }
                    }
                    input.close();
                    break;
                }
            }
            
            System.gc();
            
        } catch(Exception ex) {
            System.out.println(" read readColorArray file er : " + ex);
        }
    }
    
    /**
     * Loads the start-up images from the root of /res (loadImage type 3): logo0, button0 and
     * button1, skipImage, music0 to music2 and loadingImage0 to loadingImage2. Unlike the menu and
     * status loaders it reloads every slot on each call. loadImage returns null for a missing file
     * instead of throwing, so only other failures stop the later loads.
     */
    static void loadLogoImages() {
        try {
            GameResourceLoader.logoImages[0] = loadImage(3, "logo0");
            
            for(int i = 0; i < GameResourceLoader.buttonImages.length; ++i) {
                GameResourceLoader.buttonImages[i] = loadImage(3, "button" + i);
            }
            
            GameResourceLoader.skipImage = loadImage(3, "skipImage");
            
            for(int i = 0; i < GameResourceLoader.musicImages.length; ++i) {
                GameResourceLoader.musicImages[i] = loadImage(3, "music" + i);
            }
            
            for(int i = 0; i < GameResourceLoader.loadingImages.length; ++i) {
                GameResourceLoader.loadingImages[i] = loadImage(3, "loadingImage" + i);
            }
            
        } catch(Exception ex) {
            System.out.println(" load logo img err : " + ex);
        }
    }
    
    /**
     * Loads /res/mmenu/0.png through 7.png into menuImages, skipping slots that are already set;
     * releaseMenuImages clears them so the next call reads them again.
     */
    static void loadMenuImages() {
        try {
            int i = 0;
            while(i < GameResourceLoader.menuImages.length) {
                if(GameResourceLoader.menuImages[i] == null) {
                    GameResourceLoader.menuImages[i] = loadImage(7, "" + i);
                }
                ++i;
            }
        } catch(Exception ex) {
            System.out.println("loadMenuRes ex = " + ex);
        }
    }
    
    /**
     * Loads ui0 to ui2 from the root of /res, skipping filled slots. The try sits inside the loop,
     * so a failure on one slot is printed with its index and the other slots still load.
     */
    static void loadUiImages() {
        for(int i = 0; i < GameResourceLoader.uiImages.length; ++i) {
            if(GameResourceLoader.uiImages[i] == null) {
                try {
                    GameResourceLoader.uiImages[i] = loadImage(3, "ui" + i);
                } catch(Exception ex) {
                    System.out.println("load transImg error , ex = " + ex + " , i = " + i);
                }
            }
        }
    }
    
    /**
     * Loads the press5 and gold images once each; releaseGameData sets both back to null so the
     * next game reloads them.
     */
    static void loadStatusImages() {
        try {
            if(GameResourceLoader.press5Image == null) {
                GameResourceLoader.press5Image = loadImage(3, "press5");
            }
            if(GameResourceLoader.goldImage == null) {
                GameResourceLoader.goldImage = loadImage(3, "gold");
            }
        } catch(Exception ex) {
            System.out.println(" load game status img er:" + ex);
        }
    }
    
    /**
     * Loads what a battle draws, mostly from the pk folder (type 1): fighter images 0 to 2,
     * colorNum, buf, the fightMenu, fightSelect and num images and all effect images, and builds
     * three full-screen backgrounds. fightMenu slots already set are kept; the other arrays are
     * reloaded. One try covers every step, so a failure stops the steps after it.
     */
    static void loadFightImages() {
        try {
            // Fighter ids 0, 1 and 2 are loaded here; loadFightEnemy adds the enemy ids later.
            for(int i = 0; i < 3; ++i) {
                FighterImages.load(i);
            }
            
            GameResourceLoader.colorNumImage = loadImage(1, "colorNum");
            GameResourceLoader.bufImage = loadImage(1, "buf");
            
            int i = 0;
            while(i < GameResourceLoader.fightMenuImages.length) {
                if(GameResourceLoader.fightMenuImages[i] == null) {
                    GameResourceLoader.fightMenuImages[i] = loadImage(1, "fightMenu" + i);
                }
                ++i;
            }
            
            for(i = 0; i < GameResourceLoader.fightSelectImages.length; ++i) {
                GameResourceLoader.fightSelectImages[i] = loadImage(1, "fightSelect" + i);
            }
            
            for(i = 0; i < GameResourceLoader.numImages.length; ++i) {
                GameResourceLoader.numImages[i] = loadImage(1, "num" + i);
            }
            
            // fightBack1 is the source for both layered backgrounds in slots 1 and 2; slot 0 uses
            // its own fightBack0.
            Image fightBack = loadImage(1, "fightBack1");
            
            // 将每张战斗背景合成为一张全屏图片
            i = 0;
            // Slot 0 must be built first: slots 1 and 2 draw fightBackImages[0], which by then
            // already holds the finished slot 0 screen, and lay their own layer over it at y = 60.
            while(i < GameResourceLoader.fightBackImages.length) {
                Image img = Image.createImage(240, 320);
                Graphics g = img.getGraphics();
                
                if(i == 0) {
                    GameResourceLoader.fightBackImages[i] = loadImage(1, "fightBack" + i);
                    g.drawImage(GameClock.backgroundImage, 0, 0, 20);
                    g.drawImage(GameResourceLoader.fightBackImages[i], 0, 0, 20);
                } else {
                    // The layer is rebuilt from fightBack1 by imageWithAlpha, whose second
                    // argument is 23 for slot 1 and 46 for slot 2 (23 + (i - 1) * 23), and decoded
                    // as a 240x202 ARGB image with alpha processing on.
                    GameResourceLoader.fightBackImages[i] = Image.createRGBImage(GameCanvas.imageWithAlpha(fightBack, 23 + (i - 1) * 23), 240, 202, true);
                    g.drawImage(GameResourceLoader.fightBackImages[0], 0, 0, 20);
                    g.drawImage(GameResourceLoader.fightBackImages[i], 0, 60, 20);
                }
                
                // The slot then takes the composed screen, and the layer drawn into it is no
                // longer held.
                GameResourceLoader.fightBackImages[i] = img;
                ++i;
            }
            
            i = 0;
            // EffectPlayer.loadImages is called once for each slot of EffectPlayer.images.
            while(i < EffectPlayer.images.length) {
                EffectPlayer.loadImages(i++);
            }
            
        } catch(Exception ex) {
            System.out.println(" laodFightRes er:" + ex);
        }
    }
    
    static void loadFightEnemy(int index) {
        try {
            // Entry 0 of an enemy's row is its fighter image id, and a nonzero entry 13 triggers
            // the palette-rewritten variant. enemyTable must already be loaded
            // (loadDataTables(1)).
            short monsterId = GameResourceLoader.enemyTable[index][0];
            
            if(GameResourceLoader.enemyTable[index][13] == 0) {
                FighterImages.load(monsterId);
            } else {
                FighterImages.load(monsterId);
                // The plain image loaded on the line above is replaced with the result of
                // loadRecoloredImage for the same file.
                FighterImages.images[monsterId] = loadRecoloredImage("/res/fighter/f" + monsterId + ".png", 
                        null, null, false);
            }
            
        } catch(Exception ex) {
            System.out.println("load fight enemy error , ex = " + ex);
        }
    }
    
    /**
     * Frees battle memory after a fight. Effect slots 16 and 25 stay loaded, and fightBackImages,
     * fightSelectImages and the fighter images are left as they are. areaEnemies and enemyTable
     * are dropped too, so loadDataTables(1) has to run again before loadFightEnemy is next used.
     */
    static void releaseFightImages() {
        for(int i = 0; i < EffectPlayer.images.length; ++i) {
            if(i != 25 && i != 16) {
                EffectPlayer.release(i);
            }
        }
        
        GameResourceLoader.colorNumImage = null;
        GameResourceLoader.areaEnemies = null;
        GameResourceLoader.enemyTable = null;
        
        for(int i = 0; i < GameResourceLoader.fightMenuImages.length; ++i) {
            GameResourceLoader.fightMenuImages[i] = null;
        }
        
        for(int i = 0; i < GameResourceLoader.numImages.length; ++i) {
            GameResourceLoader.numImages[i] = null;
        }
        
        GameResourceLoader.colorNumImage = null;
        GameResourceLoader.bufImage = null;
        System.gc();
    }
    
    /**
     * Drops all per-game data, but textTable is kept while gameMode is 4.
     */
    private static void releaseGameData() {
        resetArrays();
        System.gc();
        GameClock.releaseLayers();
        EffectPlayer.releaseAll();
        MapPoint.clear();
        Door.doorData = null;
        Door.image = null;
        Door.frames = null;
        Door.frameData = null;
        Door.frameIds = null;
        MessageLog.clear();
        GameClock.releaseTiles();
        SaveManager.releaseAll();
        FighterImages.releaseAll();
        Npc.walkCycle = null;
        GameResourceLoader.shopPages = null;
        GameResourceLoader.itemData = null;
        GameResourceLoader.itemTexts = null;
        GameCanvas.localizedText = null;
        
        if(GameCanvas.gameMode != 4) {
            GameCanvas.textTable = null;
        }
        
        GameResourceLoader.press5Image = null;
        GameResourceLoader.goldImage = null;
        
        System.gc();
    }
    
    /**
     * Clears every menuImages slot so loadMenuImages reads all eight files again.
     */
    static void releaseMenuImages() {
        for(int i = 0; i < GameResourceLoader.menuImages.length; ++i) {
            GameResourceLoader.menuImages[i] = null;
        }
        System.gc();
    }
    
    /**
     * Npc slots are replaced with fresh objects rather than set to null, so later code can index
     * them without null checks.
     */
    private static void resetArrays() {
        // Row 0's length drives both rows, so grid[1] must be at least as long as grid[0].
        for(int i = 0; i < GameCanvas.grid[0].length; ++i) {
            GameCanvas.grid[0][i] = null;
            GameCanvas.grid[1][i] = null;
            GameCanvas.grid[0][i] = new Npc();
            GameCanvas.grid[1][i] = new Npc();
        }
        
        GameResourceLoader.mapData = null;
        GameResourceLoader.extraData = null;
        GameResourceLoader.dialogIndex = null;
        GameResourceLoader.areaEnemies = null;
        GameResourceLoader.enemyTable = null;
        GameCanvas.shakeDx = 0;
        GameCanvas.shakeDy = 0;
        GameCanvas.shakeStepsX = 0;
        GameCanvas.shakeStepsY = 0;
        GameCanvas.frameCounter = 0;
        
        System.gc();
    }
    
    /**
     * Takes the absolute value of a random int, reduces it modulo the range size (max - min + 1)
     * and adds min. For min 3 and max 5 the remainder is 0, 1 or 2, giving 3, 4 or 5.
     */
    static int randomInt(int min, int max) {
        return Math.abs(GameResourceLoader.random.nextInt()) % (max - min + 1) + min;
    }
    
    /**
     * Draws img at destX, destY inside a width x height clip, then resets the clip to the full
     * 240x320 screen. Transform 0 draws the whole image; 1 to 3 draw the image's top-left width x
     * height region with the MIDP Sprite transform of the same number (1 mirror plus 180-degree
     * rotation, 2 mirror, 3 180-degree rotation). Any other transform value draws nothing.
     */
    static void drawClipped(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY, Image img, int transform) {
        g.setClip(destX, destY, width, height);
        g.clipRect(destX, destY, width, height);
        
        switch(transform) {
            case 0: {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so destX, destY is the image's
                // top-left corner.
                g.drawImage(img, destX, destY, 20);
                break;
            }
            case 1: {
                g.drawRegion(img, 0, 0, width, height, 1, destX, destY, 20);
                break;
            }
            case 2: {
                g.drawRegion(img, 0, 0, width, height, 2, destX, destY, 20);
                break;
            }
            case 3: {
                g.drawRegion(img, 0, 0, width, height, 3, destX, destY, 20);
                break;
            }
        }
        
        g.setClip(0, 0, 240, 320);
    }
    
    /**
     * Draws one frame of a sprite sheet; data holds the frame's source x, y, width and height in
     * the sheet. Unlike drawClipped, transform 1 maps to Sprite mirror (2) and 2 to mirror plus
     * 180-degree rotation (1). The clip stays at the frame's box on return, so callers drawing
     * afterwards must reset it.
     */
    static void drawSprite(Graphics g, short[] data, int destX, int destY, int transform, Image img) {
        short srcX = data[0];
        short srcY = data[1];
        short width = data[2];
        short height = data[3];
        
        g.setClip(destX, destY, width, height);
        
        switch(transform) {
            case 0: {
                // With no transform the whole sheet is drawn shifted back by the frame's source
                // offset, and the clip shows only the frame. A frame at 32, 16 drawn at 100, 50
                // puts the sheet's corner at 68, 34.
                g.drawImage(img, destX - srcX, destY - srcY, 20);
                break;
            }
            case 1: {
                g.clipRect(destX, destY, width, height);
                g.drawRegion(img, srcX, srcY, width, height, 2, destX, destY, 20);
                break;
            }
            case 2: {
                g.clipRect(destX, destY, width, height);
                g.drawRegion(img, srcX, srcY, width, height, 1, destX, destY, 20);
                break;
            }
            case 3: {
                g.clipRect(destX, destY, width, height);
                g.drawRegion(img, srcX, srcY, width, height, 3, destX, destY, 20);
                break;
            }
        }
    }
    
    /**
     * Same clip-and-shift technique as transform 0 of drawSprite, with the source box passed
     * directly and the clip restored to the full screen afterwards.
     */
    static void drawOffsetImage(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY, Image img) {
        g.setClip(destX, destY, width, height);
        g.drawImage(img, destX - srcX, destY - srcY, 20);
        g.setClip(0, 0, 240, 320);
    }
    
    /**
     * Draws a non-negative number one decimal digit at a time, each width pixels right of the
     * last, by passing the digit's value to GameClock.drawSegment. A negative number draws
     * nothing.
     */
    static void drawDigits(Graphics g, int number, int startX, int startY, int width, int height, Image img) {
        if(number >= 0) {
            String numStr = String.valueOf(number);
            int i = 0;
            while(i < numStr.length()) {
                int digit = Integer.parseInt(numStr.substring(i, i + 1));
                GameClock.drawSegment(g, startX + i * width, startY, width, height, digit, img);
                ++i;
            }
        }
    }
    
    /**
     * Draws digits from a strip where digit d sits at x = d * width in row offset (y = offset *
     * height), spread around centerX. A negative number draws nothing.
     */
    static void drawDigitsCentered(Graphics g, int number, int centerX, int startY, int width, int height, int offset, Image img) {
        if(number >= 0) {
            String numStr = String.valueOf(number);
            int i = 0;
            while(i < numStr.length()) {
                int digit = Integer.parseInt(numStr.substring(i, i + 1));
                // The left shift is (digit count - 1) * width / 2. For 123 with width 8 it is 8,
                // so the digits land at centerX - 8, centerX and centerX + 8: centerX is the left
                // edge of the middle digit.
                drawOffsetImage(g, digit * width, offset * height, 
                        width, height, 
                        centerX + i * width - ((numStr.length() - 1) * width >> 1), 
                        startY, img);
                ++i;
            }
        }
    }
    
    /**
     * Finds where wrapText should cut: it adds each character's width until the sum passes
     * maxWidth and returns how many characters to take, or, at a break character, the index just
     * past it. A return of 0 means the whole text fits with no break, which includes empty text. A
     * first character wider than maxWidth still yields 1, so wrapText always moves on.
     */
    private static int measureLine(String text, Font font, int maxWidth, char breakChar, boolean flag) {
        int width = 0;
        int pos = 0;
        
        int i = 0;
        while(i < text.length()) {
            // A break at index i returns i + 1: pos holds i - 1 here and gains 2, while at index 0
            // it is 0 + 1. wrapText then drops the break character and resumes after it.
            if(text.charAt(i) == breakChar) {
                if(i == 0) {
                    pos++;
                } else {
                    pos += 2;
                }
                return pos;
            }
            
            width += font.charWidth(text.charAt(i));
            
            // Overflow at index i returns i, keeping characters 0 to i - 1. With 12-pixel
            // characters and maxWidth 30 the sum passes the limit at index 2 (36 > 30), so 2
            // characters are taken.
            if(width > maxWidth) {
                return pos + 1;
            }
            
            pos = i;
            ++i;
        }
        
        // No break and no overflow: wrapText takes this as the last line.
        return 0;
    }
    
    /**
     * Splits text into lines at most maxWidth wide, also breaking wherever breakChar appears. The
     * break character itself is never kept in a line. The last part is always added, so empty
     * text yields one empty line.
     */
    static String[] wrapText(String text, Font font, int maxWidth, char breakChar) {
        Vector<String> lines = new Vector<String>();
        String remaining = text;
        
        while(true) {
            // Trace with a wide limit and breakChar '@': for "ab@cd" measureLine returns 3, so the
            // line is "ab" and "cd" remains; the next call returns 0 and "cd" becomes the last
            // line.
            int pos = measureLine(remaining, font, maxWidth, breakChar, false);
            if(pos == 0) {
                lines.addElement(remaining);
                break;
            }
            
            String line;
            // A position just after a break character marks a forced break and that character is
            // cut off; a width cut keeps all pos characters.
            if(remaining.charAt(pos - 1) == breakChar) {
                line = remaining.substring(0, pos - 1);
            } else {
                line = remaining.substring(0, pos);
            }
            
            lines.addElement(line);
            remaining = remaining.substring(pos, remaining.length());
        }
        
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        lines.removeAllElements();
        return result;
    }
    
    /**
     * Adds one unless current equals max, where it stays; with max 4, 3 becomes 4 and 4 stays 4.
     */
    static int stepUpClamped(int max, int current) {
        if(current != max) {
            current++;
        } else {
            current = max;
        }
        return current;
    }
    
    /**
     * Subtracts one unless current is 0, where it stays; the floor is 0 whatever min is.
     */
    static int stepDownClamped(int min, int current) {
        if(current != 0) {
            current--;
        } else {
            current = 0;
        }
        return current;
    }
    
    /**
     * Wraps forward: current + 1, or 0 once current equals max. With max 2 the sequence runs 0, 1,
     * 2, 0.
     */
    static int cycleUp(int min, int max, int current) {
        int result;
        if(current != max) {
            result = current + 1;
        } else {
            result = 0;
        }
        return result;
    }
    
    /**
     * Wraps backward: current - 1, or max when current is 0. With max 2 the sequence runs 2, 1, 0,
     * 2.
     */
    static int cycleDown(int min, int max, int current) {
        if(current != 0) {
            current--;
        } else {
            current = max;
        }
        return current;
    }
    
    /**
     * Moves the menu cursor right within 0..max. With specialAttack it simply wraps. Otherwise
     * slots marked -1 in ammoCounts are skipped: it tries one step, then two, and when near the end
     * it falls back one. Past the end it restarts at slot 0 or 1. min is not read.
     */
    static void moveSelectionRight(int min, int max) {
        if(GameCanvas.specialAttack) {
            selectedIndex = (selectedIndex < max) ? (selectedIndex + 1) : 0;
            return;
        }
        
        if(selectedIndex < max) {
            if(GameCanvas.ammoCounts[selectedIndex + 1] != -1) {
                selectedIndex++;
                return;
            }
            if(selectedIndex + 1 < max) {
                if(GameCanvas.ammoCounts[selectedIndex + 2] != -1) {
                    selectedIndex += 2;
                }
                return;
            }
            if(GameCanvas.ammoCounts[selectedIndex - 1] != -1) {
                selectedIndex--;
            }
            return;
        }
        
        if(GameCanvas.ammoCounts[0] != -1) {
            selectedIndex = 0;
            return;
        }
        if(GameCanvas.ammoCounts[1] != -1) {
            selectedIndex = 1;
        }
    }
    
    /**
     * Mirror of moveSelectionRight: moves selectedIndex left within 0..max, skipping slots whose
     * ammoCounts entry is -1 and wrapping from slot 0 to max or max - 1. With specialAttack set it
     * wraps without checking ammoCounts.
     */
    static void moveSelectionLeft(int min, int max) {
        if(GameCanvas.specialAttack) {
            selectedIndex = (selectedIndex > 0) ? (selectedIndex - 1) : max;
            return;
        }
        
        if(selectedIndex > 0) {
            if(GameCanvas.ammoCounts[selectedIndex - 1] != -1) {
                selectedIndex--;
                return;
            }
            // With max 3 and ammoCounts {5, -1, 2, 7}, moving from slot 2 finds slot 1 blocked,
            // checks slot 0 and takes it. If both steps are blocked, the cursor stays.
            if(selectedIndex - 1 > 0) {
                if(GameCanvas.ammoCounts[selectedIndex - 2] != -1) {
                    selectedIndex -= 2;
                }
                return;
            }
            // From slot 1 with slot 0 blocked it steps right instead, to slot 2 if that one is
            // usable.
            if(GameCanvas.ammoCounts[selectedIndex + 1] != -1) {
                selectedIndex++;
            }
            return;
        }
        
        // From slot 0 the cursor wraps to max, or to max - 1 if max is blocked; if both are -1 it
        // stays at 0.
        if(GameCanvas.ammoCounts[max] != -1) {
            selectedIndex = max;
            return;
        }
        if(GameCanvas.ammoCounts[max - 1] != -1) {
            selectedIndex = max - 1;
        }
    }
    
    /**
     * Tests whether a box (x, y, width, height in pixels) lies on walkable tiles. Each corner maps
     * to a 16-pixel tile (>> 4), with the left and top edges moved in one pixel and the right and
     * bottom edges taken at the last pixel inside. All four corner tiles must appear in
     * GameClock.walkableTiles, and a corner outside the map makes the box not walkable.
     */
    static boolean isRectWalkable(int[] rect) {
        int[] coords = new int[4];
        int[] tiles = new int[4];
        
        // Example {32, 48, 16, 16}: columns 33 >> 4 = 2 and 47 >> 4 = 2, rows 49 >> 4 = 3 and 63
        // >> 4 = 3, so only tile [3][2] is tested. Shifting a negative sum gives a negative index,
        // which the bounds checks below reject.
        coords[0] = rect[0] + 1 >> 4;
        coords[1] = rect[0] + (rect[2] - 1) >> 4;
        coords[2] = rect[1] + 1 >> 4;
        coords[3] = rect[1] + (rect[3] - 1) >> 4;
        
        if(coords[0] < 0 || coords[1] >= GameClock.tileMap[0].length) {
            return false;
        }
        if(coords[2] < 0 || coords[3] >= GameClock.tileMap.length) {
            return false;
        }
        
        // tileMap is indexed by row first, then column.
        tiles[0] = GameClock.tileMap[coords[2]][coords[0]];
        tiles[1] = GameClock.tileMap[coords[2]][coords[1]];
        tiles[2] = GameClock.tileMap[coords[3]][coords[0]];
        tiles[3] = GameClock.tileMap[coords[3]][coords[1]];
        
        int i = 0;
        while(i < 4) {
            // The tile's sign is ignored, so -5 and 5 are looked up alike.
            int tile = Math.abs(tiles[i]);
            boolean walkable = false;
            
            int j = 0;
            while(j < GameClock.walkableTiles.length) {
                if(tile == GameClock.walkableTiles[j]) {
                    walkable = true;
                    break;
                }
                ++j;
            }
            
            if(!walkable) {
                return false;
            }
            
            ++i;
        }
        
        return true;
    }
    
    /**
     * The whole resource, read to its end, since available() may report less than its size and
     * one read() may return less than asked. The stream is closed, also when a read fails.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for(int n; (n = in.read(chunk)) != -1; ) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
    
    /**
     * Reads a short length followed by that many signed shorts.
     */
    static short[] readShortArray(DataInputStream input) throws IOException {
        short[] result = new short[input.readShort()];
        for(int i = 0; i < result.length; ++i) {
            result[i] = input.readShort();
        }
        return result;
    }
    
    /**
     * The row count is one signed byte, so at most 127 rows; each row has its own short length.
     */
    static short[][] readShortArray2D(DataInputStream input) throws IOException {
        short[][] result = new short[input.readByte()][];
        for(int i = 0; i < result.length; ++i) {
            result[i] = new short[input.readShort()];
            for(int j = 0; j < result[i].length; ++j) {
                result[i][j] = input.readShort();
            }
        }
        return result;
    }
    
    /**
     * Both the row count and each row length are signed bytes, so neither can exceed 127; the
     * bytes are read one at a time.
     */
    static byte[][] readByteArray2D(DataInputStream input) throws IOException {
        byte[][] result = new byte[input.readByte()][];
        for(int i = 0; i < result.length; ++i) {
            result[i] = new byte[input.readByte()];
            for(int j = 0; j < result[i].length; ++j) {
                result[i][j] = input.readByte();
            }
        }
        return result;
    }
    
    /**
     * Stamps a save slot with the current month, day, hour and minute, sets its info to the game
     * title, and writes all three slots' name and info strings to the record store "date" plus
     * recordSuffix. The in-memory arrays change before the write, so they keep the new stamp even
     * when the write fails. Returns false after printing a failure.
     */
    static boolean saveSlotTime(int slot) {
        RecordStore store = null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        
        // Calendar months count from 0, so one is added; each field is padded to two digits below.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        
        String monthStr = month + "";
        String dayStr = day + "";
        
        if(month < 10) {
            monthStr = "0" + monthStr;
        }
        if(day < 10) {
            dayStr = "0" + dayStr;
        }
        
        // The stamp reads month/day, two spaces, then hour:minute in 24-hour form; an hour of 9
        // and a minute of 7 show as 09:07.
        String stamp = monthStr + "/" + dayStr + "  ";
        
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        String timeStr = "";
        if(hour < 10) {
            timeStr = timeStr + "0";
        }
        timeStr = timeStr + Integer.toString(hour) + ":";
        
        int minute = cal.get(Calendar.MINUTE);
        if(minute < 10) {
            timeStr = timeStr + "0";
        }
        stamp = stamp + timeStr + Integer.toString(minute);
        
        GameResourceLoader.saveSlotNames[slot] = stamp;
        GameResourceLoader.saveSlotInfos[slot] = GameCanvas.gameTitle;
        
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytesOut);
            
            // Pairs go in slot order, name before info, the order loadSlotTimes reads them back.
            for(int i = 0; i < GameResourceLoader.saveSlotNames.length; ++i) {
                output.writeUTF(GameResourceLoader.saveSlotNames[i]);
                if(slot == i) {
                    output.writeUTF(GameResourceLoader.saveSlotInfos[slot]);
                } else {
                    output.writeUTF(GameResourceLoader.saveSlotInfos[i]);
                }
            }
            
            byte[] data = bytesOut.toByteArray();
            bytesOut.close();
            output.close();
            
            // createIfNecessary true makes the store on first use. The first record added to a new
            // store gets id 1, so later saves overwrite record 1 in place.
            store = RecordStore.openRecordStore("date" + GameResourceLoader.recordSuffix, true);
            if(store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            
            store.closeRecordStore();
            return true;
            
        } catch(Exception ex) {
            System.out.println("save time error , " + ex);
            closeStore(store);
            return false;
        }
    }
    
    /**
     * Refills saveSlotNames and saveSlotInfos from record 1 of the slot-time store. Opening with
     * createIfNecessary false throws when the store does not exist, which ends here as false with
     * the default labels kept. A record that ends early fails partway, with earlier slots already
     * replaced.
     */
    static final boolean loadSlotTimes() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("date" + GameResourceLoader.recordSuffix, false);
            if(store == null) {
                return false;
            }
            
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream input = new DataInputStream(bytesIn);
            
            for(int i = 0; i < GameResourceLoader.saveSlotNames.length; ++i) {
                GameResourceLoader.saveSlotNames[i] = input.readUTF();
                GameResourceLoader.saveSlotInfos[i] = input.readUTF();
            }
            
            bytesIn.close();
            input.close();
            store.closeRecordStore();
            return true;
            
        } catch(Exception ex) {
            closeStore(store);
            return false;
        }
    }
    
    /**
     * Serialises the running game into record 1 of the store named by the slot number and
     * recordSuffix; slot 2 is stored as "2GT". loadGame reads the fields back in this order. Only
     * the point ids, message log and task records carry their own counts; every other array is
     * written at its current length, so those lengths must match when the save is loaded. Any
     * failure closes the store and returns false.
     */
    public static boolean saveGame(int slot) {
        RecordStore store = null;
        String name = String.valueOf(slot) + GameResourceLoader.recordSuffix;
        
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytesOut);
            
            output.writeBoolean(GameCanvas.obscured);
            output.writeShort(MapPoint.openedIds.size());
            
            // The count is taken from openedIds but pointIds is what gets written; the two must
            // hold the same number of entries.
            if(MapPoint.openedIds.size() != 0) {
                for(int i = 0; i < MapPoint.pointIds.length; ++i) {
                    output.writeShort(MapPoint.pointIds[i]);
                }
            }
            
            // Log entries are stored through toString and come back as String elements.
            output.writeShort(MessageLog.entries.size());
            for(int i = 0; i < MessageLog.entries.size(); ++i) {
                output.writeUTF(MessageLog.entries.elementAt(i).toString());
            }
            
            // loadGame passes this value to initRoles before it reads the party position and unit
            // stats.
            output.writeInt(GameCanvas.activeFighters);
            output.writeInt(GameClock.getMapId());
            output.writeInt(GameCanvas.partySprites[0].posX);
            output.writeInt(GameCanvas.partySprites[0].posY);
            output.writeInt(GameCanvas.partySprites[0].direction);
            output.writeInt(GameCanvas.partySprites[0].frame);
            output.writeInt(ItemStore.gold);
            output.writeBoolean(GameCanvas.airship.active);
            output.writeByte(GameCanvas.airship.direction);
            output.writeInt(GameCanvas.airship.posX);
            output.writeInt(GameCanvas.airship.posY);
            
            // Thirteen ints per unit, in the same field order loadGame uses.
            for(int i = 0; i < GameCanvas.units.length; ++i) {
                output.writeInt(GameCanvas.units[i].level);
                output.writeInt(GameCanvas.units[i].exp);
                output.writeInt(GameCanvas.units[i].hp);
                output.writeInt(GameCanvas.units[i].maxHp);
                output.writeInt(GameCanvas.units[i].mp);
                output.writeInt(GameCanvas.units[i].maxMp);
                output.writeInt(GameCanvas.units[i].attack);
                output.writeInt(GameCanvas.units[i].defense);
                output.writeInt(GameCanvas.units[i].speed);
                output.writeInt(GameCanvas.units[i].luck);
                output.writeInt(GameCanvas.units[i].hitRate);
                output.writeInt(GameCanvas.units[i].dodge);
                output.writeInt(GameCanvas.units[i].magic);
            }
            
            for(int i = 0; i < SceneManager.sceneFlags.length; ++i) {
                output.writeByte(SceneManager.sceneFlags[i]);
            }
            
            output.writeInt(SceneManager.currentTask);
            output.writeBoolean(SceneManager.isTaskActive());
            output.writeBoolean(SceneManager.isTaskFinished());
            // taskRecords is length-prefixed, so its row count may differ between saves; each row
            // writes two ints.
            output.writeInt(SceneManager.taskRecords.length);
            
            for(int i = 0; i < SceneManager.taskRecords.length; ++i) {
                output.writeInt(SceneManager.taskRecords[i][0]);
                output.writeInt(SceneManager.taskRecords[i][1]);
            }
            
            for(int i = 0; i < GameCanvas.hiddenNpcs.length; ++i) {
                output.writeInt(GameCanvas.hiddenNpcs[i]);
            }
            
            output.writeByte(SceneManager.getTaskStage());
            
            for(int i = 0; i < CartoonDirector.stepPlayed.length; ++i) {
                output.writeByte(CartoonDirector.stepPlayed[i]);
            }
            
            for(int i = 0; i < ItemStore.bagItems.length; ++i) {
                for(int j = 0; j < ItemStore.bagItems[i].length; ++j) {
                    output.writeInt(ItemStore.bagItems[i][j]);
                }
            }
            
            for(int i = 0; i < ItemStore.storeItems.length; ++i) {
                for(int j = 0; j < ItemStore.storeItems[i].length; ++j) {
                    output.writeInt(ItemStore.storeItems[i][j]);
                }
            }
            
            for(int i = 0; i < ItemStore.equipped.length; ++i) {
                for(int j = 0; j < ItemStore.equipped[i].length; ++j) {
                    output.writeInt(ItemStore.equipped[i][j]);
                }
            }
            
            byte[] data = bytesOut.toByteArray();
            bytesOut.close();
            output.close();
            
            // Same add-then-overwrite scheme as saveSlotTime: record 1 holds the whole save.
            store = RecordStore.openRecordStore(name, true);
            if(store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            
            store.closeRecordStore();
            return true;
            
        } catch(Exception ex) {
            closeStore(store);
            return false;
        }
    }
    
    /**
     * A store that a failed read or write left open is closed; a failure to close is ignored.
     */
    private static void closeStore(RecordStore store) {
        try {
            if(store != null) {
                store.closeRecordStore();
            }
        } catch(Exception ex) {
        }
    }
    
    /**
     * Restores state written by saveGame for the slot, reading each field in the order it was
     * written. The store is kept in the shared openStore field so the failure path can close it.
     * Reading changes the live game as it goes, so a record that ends early leaves the fields read
     * before the failure already changed. Returns false when the store is missing or a read fails.
     */
    public static boolean loadGame(int slot) {
        String name = String.valueOf(slot) + GameResourceLoader.recordSuffix;
        try {
            openStore = RecordStore.openRecordStore(name, false);
            if(openStore == null) {
                return false;
            }
            
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(openStore.getRecord(1));
            DataInputStream input = new DataInputStream(bytesIn);
            
            GameCanvas.obscured = input.readBoolean();
            
            short count = input.readShort();
            // A load from the in-game menu must not keep the running game's points: the next
            // save writes openedIds.size() as the count of pointIds.
            MapPoint.openedIds = new Vector<Integer>();
            if(count != 0) {
                MapPoint.pointIds = new short[count];
                for(int i = 0; i < MapPoint.pointIds.length; ++i) {
                    MapPoint.pointIds[i] = input.readShort();
                    MapPoint.openedIds.addElement(new Integer(MapPoint.pointIds[i]));
                }
            } else {
                MapPoint.pointIds = null;
            }
            
            // The log is emptied before the saved entries are added, so they replace it rather
            // than extend it.
            MessageLog.entries.removeAllElements();
            count = input.readShort();
            for(int i = 0; i < count; ++i) {
                MessageLog.entries.addElement(input.readUTF());
            }
            
            System.out.println(MessageLog.entries);
            
            // initRoles receives the saved activeFighters value before the party position is set.
            GameCanvas.initRoles(input.readInt());
            GameClock.setMapId(input.readInt());
            GameCanvas.partySprites[0].posX = input.readInt();
            GameCanvas.partySprites[0].posY = input.readInt();
            GameCanvas.partySprites[0].direction = input.readInt();
            GameCanvas.partySprites[0].frame = input.readInt();
            
            // reset runs before gold and the item arrays are read, so the saved values overwrite
            // the reset ones.
            ItemStore.reset();
            ItemStore.gold = input.readInt();
            GameCanvas.airship.active = input.readBoolean();
            GameCanvas.airship.direction = input.readByte();
            GameCanvas.airship.posX = input.readInt();
            GameCanvas.airship.posY = input.readInt();
            
            for(int i = 0; i < GameCanvas.units.length; ++i) {
                GameCanvas.units[i].level = input.readInt();
                GameCanvas.units[i].exp = input.readInt();
                GameCanvas.units[i].hp = input.readInt();
                GameCanvas.units[i].maxHp = input.readInt();
                GameCanvas.units[i].mp = input.readInt();
                GameCanvas.units[i].maxMp = input.readInt();
                GameCanvas.units[i].attack = input.readInt();
                GameCanvas.units[i].defense = input.readInt();
                GameCanvas.units[i].speed = input.readInt();
                GameCanvas.units[i].luck = input.readInt();
                GameCanvas.units[i].hitRate = input.readInt();
                GameCanvas.units[i].dodge = input.readInt();
                GameCanvas.units[i].magic = input.readInt();
            }
            
            for(int i = 0; i < SceneManager.sceneFlags.length; ++i) {
                SceneManager.sceneFlags[i] = input.readByte();
            }
            
            SceneManager.currentTask = input.readInt();
            SceneManager.setTaskActive(input.readBoolean());
            SceneManager.setTaskFinished(input.readBoolean());
            
            // taskRecords is reallocated from the saved count, unlike the arrays below, which are
            // filled in place at their current lengths.
            SceneManager.taskRecords = new int[input.readInt()][2];
            for(int i = 0; i < SceneManager.taskRecords.length; ++i) {
                SceneManager.taskRecords[i][0] = input.readInt();
                SceneManager.taskRecords[i][1] = input.readInt();
            }
            
            for(int i = 0; i < GameCanvas.hiddenNpcs.length; ++i) {
                GameCanvas.hiddenNpcs[i] = input.readInt();
            }
            
            SceneManager.setTaskStage(input.readByte());
            
            for(int i = 0; i < CartoonDirector.stepPlayed.length; ++i) {
                CartoonDirector.stepPlayed[i] = input.readByte();
            }
            
            for(int i = 0; i < ItemStore.bagItems.length; ++i) {
                for(int j = 0; j < ItemStore.bagItems[i].length; ++j) {
                    ItemStore.bagItems[i][j] = input.readInt();
                }
            }
            
            for(int i = 0; i < ItemStore.storeItems.length; ++i) {
                for(int j = 0; j < ItemStore.storeItems[i].length; ++j) {
                    ItemStore.storeItems[i][j] = input.readInt();
                }
            }
            
            for(int i = 0; i < ItemStore.equipped.length; ++i) {
                for(int j = 0; j < ItemStore.equipped[i].length; ++j) {
                    ItemStore.equipped[i][j] = input.readInt();
                }
            }
            
            bytesIn.close();
            input.close();
            openStore.closeRecordStore();
            return true;
            
        } catch(Exception ex) {
            System.out.println(" load record err:" + ex);
            closeStore(openStore);
            return false;
        }
    }
    
    /**
     * Maps a direction (dx, dy) to an index 0..39 into sineTable, ten steps per quadrant: +x gives
     * 0, negative y gives 10, -x gives 20 and positive y gives 30. Axis and exact-diagonal cases
     * return at once; the rest pick a five-step sector and search it. A zero vector returns 0.
     */
    static int computeAngleIndex(int dx, int dy) {
        if(dx == 0 && dy == 0) {
            return 0;
        }
        
        if(dx == 0) {
            if(dy < 0) {
                return 10;
            }
            return 30;
        }
        
        if(dy == 0) {
            if(dx < 0) {
                return 20;
            }
            return 0;
        }
        
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        
        // Exact diagonals sit halfway through each quadrant: 5, 15, 25 and 35.
        if(adx == ady) {
            if(dx > 0) {
                if(dy > 0) {
                    return 35;
                }
                return 5;
            }
            if(dy > 0) {
                return 25;
            }
            return 15;
        }
        
        int minAngle, maxAngle;
        
        // The sector follows the signs and which component is larger; dx > 0, dy < 0 with |dx| >
        // |dy| lies between index 0 and the diagonal 5.
        if(dx > 0) {
            if(dy > 0) {
                if(adx > ady) {
                    minAngle = 35;
                    maxAngle = 40;
                } else {
                    minAngle = 30;
                    maxAngle = 35;
                }
            } else {
                if(adx > ady) {
                    minAngle = 0;
                    maxAngle = 5;
                } else {
                    minAngle = 5;
                    maxAngle = 10;
                }
            }
        } else {
            if(dy > 0) {
                if(adx > ady) {
                    minAngle = 20;
                    maxAngle = 25;
                } else {
                    minAngle = 25;
                    maxAngle = 30;
                }
            } else {
                if(adx > ady) {
                    minAngle = 15;
                    maxAngle = 20;
                } else {
                    minAngle = 10;
                    maxAngle = 15;
                }
            }
        }
        
        // 按正弦表平方在扇区内查找最接近的角度
        long targetSquare = (dx * dx << 12) / (dx * dx + dy * dy);
        long lowSquare = 0L;
        long highSquare = 0L;
        boolean beforeWrap = true;
        
        // targetSquare is dx squared scaled to the table's squared range: dx² * 4096 / (dx² +
        // dy²). For dx = 3, dy = -1 (sector 0..5) it is 9 * 4096 / 10 = 3686. The squared entries
        // for indices 0 to 3 are 4096, 3969, 3721 and 3249, and 3686 first falls between 3721 and
        // 3249 at index 3.
        int i = minAngle;
        lowSquare = GameResourceLoader.sineTable[i] * GameResourceLoader.sineTable[i];
        
        // Walk forward one table step at a time from minAngle, keeping the previous squared value
        // in lowSquare. Stop when the target equals the current entry or lies strictly between the
        // previous and current ones (the product of the two differences is positive).
        i++;
        while(true) {
            // The table has 40 entries, so index 40 wraps to 0; after a wrap the loop runs at most
            // once more because beforeWrap is cleared.
            if(i >= 40) {
                i -= 40;
                beforeWrap = false;
            }
            
            highSquare = GameResourceLoader.sineTable[i] * GameResourceLoader.sineTable[i];
            if(targetSquare == highSquare) {
                break;
            }
            if((highSquare - targetSquare) * (targetSquare - lowSquare) > 0L) {
                break;
            }
            
            ++i;
            lowSquare = highSquare;
            if(i <= maxAngle && beforeWrap) {
                continue;
            }
            break;
        }
        
        // Just off a diagonal the target can lie outside the sector's entries (the diagonal's entry
        // squared, 45 * 45 = 2025, is below the true 2048), so nothing brackets it and the walk
        // ends past maxAngle: the nearer end of the sector is taken.
        if(i > maxAngle) {
            lowSquare = GameResourceLoader.sineTable[minAngle] * GameResourceLoader.sineTable[minAngle];
            return Math.abs(lowSquare - targetSquare) < Math.abs(highSquare - targetSquare) ? minAngle : maxAngle;
        }
        
        // Takes whichever neighbour is nearer. In the example |3249 - 3686| = 437 exceeds |3721 -
        // 3686| = 35, so i drops from 3 to 2 and 2 is returned.
        if(Math.abs(highSquare - targetSquare) > Math.abs(lowSquare - targetSquare)) {
            --i;
        }
        
        // Stepping back from index 0 after a wrap gives -1, which maps to 39.
        if(i < 0) {
            i += 40;
        }
        
        return i;
    }
    
    /**
     * Loads a PNG from the resources, rewrites colours in its palette in memory and decodes the
     * edited bytes. Each fromColors entry is a 0xRRGGBB value replaced by the toColors entry at
     * the same index. The PLTE chunk's CRC is recomputed so the decoder accepts the changed
     * palette. If the palette step throws, the error is printed and the bytes decode unchanged; if
     * loading or decoding fails, null is returned.
     */
    private static Image loadRecoloredImage(String path, int[] fromColors, int[] toColors, boolean flag) {
        Image img = null;
        try {
            String className = "";
            Class<?> cls = className.getClass();
            InputStream is = cls.getResourceAsStream(path);
            byte[] data = readAll(is);
            
            boolean fillAll = false;
            try {
                // 查找 PLTE 调色板块
                int plteIndex = 0;
                int i = 0;
                // Takes the first byte run matching the PLTE chunk type; if none is found
                // plteIndex stays 0 and reading the length before it throws, which the inner catch
                // handles.
                while(i < data.length) {
                    if(data[i] == 0x50 && data[i + 1] == 0x4C && 
                       data[i + 2] == 0x54 && data[i + 3] == 0x45) {
                        plteIndex = i;
                        break;
                    }
                    ++i;
                }
                
                // A PNG chunk stores its data length as a big-endian 32-bit int in the four bytes
                // before its type; each palette entry is three bytes, red, green and blue, so
                // there are length / 3 entries.
                int plteLength = ((data[plteIndex - 4] & 0xFF) << 24) | 
                                ((data[plteIndex - 3] & 0xFF) << 16) | 
                                ((data[plteIndex - 2] & 0xFF) << 8) | 
                                (data[plteIndex - 1] & 0xFF);
                
                if(fillAll) {
                    for(i = 0; i < plteLength / 3; ++i) {
                        int pos = plteIndex + 4 + i * 3;
                        data[pos] = (byte)(toColors[0] >> 16);
                        data[pos + 1] = (byte)(toColors[0] >> 8);
                        data[pos + 2] = (byte)toColors[0];
                    }
                } else {
                    // Pairs are applied in order over the whole palette, so a colour produced by
                    // an earlier pair can be changed again by a later one.
                    for(i = 0; i < fromColors.length; ++i) {
                        for(int j = 0; j < plteLength / 3; ++j) {
                            int pos = plteIndex + 4 + j * 3;
                            int r = data[pos] & 0xFF;
                            int g = data[pos + 1] & 0xFF;
                            int b = data[pos + 2] & 0xFF;
                            
                            if(r == (fromColors[i] >> 16 & 0xFF) && 
                               g == (fromColors[i] >> 8 & 0xFF) && 
                               b == (fromColors[i] & 0xFF)) {
                                data[pos] = (byte)(toColors[i] >> 16);
                                data[pos + 1] = (byte)(toColors[i] >> 8);
                                data[pos + 2] = (byte)toColors[i];
                            }
                        }
                    }
                }
                
                // 重新计算 PLTE 块的 CRC
                int crc = 0xFFFFFFFF;
                // CRC-32 as PNG defines it (reflected polynomial 0xEDB88320, start with all bits
                // set, invert at the end) over the four type bytes and the data, length + 4 bytes
                // starting at the type.
                i = plteIndex;
                while(i < plteIndex + plteLength + 4) {
                    crc ^= (data[i] & 0xFF);
                    
                    int k = 0;
                    while(k < 8) {
                        if((crc & 0x1) != 0) {
                            crc = crc >>> 1 ^ 0xEDB88320;
                        } else {
                            crc >>>= 1;
                        }
                        ++k;
                    }
                    ++i;
                }
                
                // The inverted CRC is stored big-endian in the four bytes right after the chunk
                // data.
                crc = ~crc;
                data[plteIndex + 4 + plteLength] = (byte)(crc >> 24);
                data[plteIndex + 4 + plteLength + 1] = (byte)(crc >> 16);
                data[plteIndex + 4 + plteLength + 2] = (byte)(crc >> 8);
                data[plteIndex + 4 + plteLength + 3] = (byte)crc;
            } catch(Exception ex) {
                System.out.println("imgConvert error " + ex);
            }
            
            img = Image.createImage(data, 0, data.length);
            
        } catch(Exception ex) {
            System.out.println("getColoredImage error " + ex);
        }
        
        return img;
    }
    
    /**
     * Builds /res/<folder>/<name>.png with the folder picked by type from the table below; type 1
     * and "num0" give /res/pk/num0.png, and type 3 adds no folder. Prints the path and returns
     * null if the image cannot be read. Only IOException is caught, so a type outside 0..13 throws
     * to the caller.
     */
    static Image loadImage(int type, String name) {
        Image img = null;
        try {
            String[] paths = new String[]{
                "fighter/", "pk/", "other/", "", "gmenu/", 
                "map/", "head/", "mmenu/", "暂时没有/", 
                "door/", "trap/", "box/", "effect/", "walker/"
            };
            name = "/res/" + paths[type] + name + ".png";
            img = Image.createImage(name);
        } catch(IOException ex) {
            System.out.println("createImage er name = " + name + " ex = " + ex);
        }
        return img;
    }
}
