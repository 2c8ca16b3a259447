package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import legend.MyMIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   private Thread Running = new Thread(this);

   static AudioManager audio = new AudioManager(MyMIDlet.midlet);

   static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
         Font.SIZE_SMALL);

   static byte gameState;
   private static byte showcoin;
   static byte gameMode = 0;
   static byte phase;
   static String[] menuItems;
   static String dialogTitle = "提示信息";

   static boolean autoAttackEnabled = true;
   static int frameCounter = 0;
   static CardTable[] effectSprites = new CardTable[1];
   static Fighter[] units = new Fighter[3];
   static CardTable hero = new CardTable();
   static Npc[][] grid = new Npc[2][15];
   static Npc activeUnit = null; //当前碰撞对象
   static Enemy[] enemies = new Enemy[3];
   static EffectPlayer popupMenu = new EffectPlayer();
   private static EffectPlayer cursorItem = new EffectPlayer();

   static EffectPlayer[] allyMonsters = new EffectPlayer[3];
   /**
    * Each row is {type tag, array index, sort y}, at most 50 rows per frame.
    */
   private static int[][] drawQueue = new int[50][3];
   private static int drawCount;

   static int enemyCount;
   static int pendingStage;
   static int selectedIndex;
   static int busy;
   private static int blinkCounter;
   private static int delayCounter;
   private static int[] cardSlots = new int[20];

   private static int blinkState = 0; // 按键提示闪烁帧

   private static int drawOffset;
   private static int cameraX;
   private static int cameraY;
   private static int cameraWidth;
   private static int cameraHeight;
   private static byte[] roleIndexes;
   static int roleSpacing = -5;
   /**
    * x,y screen positions for three slots, in pairs.
    */
   private static int[] slotPositions = { 191, 172, 189, 93, 208, 251 };
   static boolean blackout;
   private static int cameraX2;
   private static int cameraY2;

   static boolean inMenu;

   static int cameraX3;

   static int activeFighters;

   private static int pendingAction = -1;

   private static void drawRankIcon(Graphics g, int x, int y, int lastRank) {
      Image dan = GameResourceLoader.fightMenuImages[9];
      int grade_w = dan.getWidth() / 5;
      int grade_h = dan.getHeight();
      // 随机选取一帧图标
      if (nextRandom(10) < 2) {
         // -1 selects drawSegment by frame number. Any other value cuts the same frame by pixel
         // offset.
         if (lastRank == -1) {
            GameClock.drawSegment(g, x, y, grade_w, grade_h, 4, dan);
         } else {
            GameResourceLoader.drawOffsetImage(g, grade_w * 4, 0, grade_w, grade_h, x, y, dan);
         }
      } else if (nextRandom(10) < 4) {
         if (lastRank == -1) {
            GameClock.drawSegment(g, x, y, grade_w, grade_h, 3, dan);
         } else {
            GameResourceLoader.drawOffsetImage(g, grade_w * 3, 0, grade_w, grade_h, x, y, dan);
         }
      } else if (nextRandom(10) < 6) {
         if (lastRank == -1) {
            GameClock.drawSegment(g, x, y, grade_w, grade_h, 2, dan);
         } else {
            GameResourceLoader.drawOffsetImage(g, grade_w * 2, 0, grade_w, grade_h, x, y, dan);
         }
      } else if (nextRandom(10) < 8) {
         if (lastRank == -1) {
            GameClock.drawSegment(g, x, y, grade_w, grade_h, 1, dan);
         } else {
            GameResourceLoader.drawOffsetImage(g, grade_w * 1, 0, grade_w, grade_h, x, y, dan);
         }
      } else if (nextRandom(10) < 10) {
         if (lastRank == -1) {
            GameClock.drawSegment(g, x, y, grade_w, grade_h, 0, dan);
         } else {
            GameResourceLoader.drawOffsetImage(g, grade_w * 0, 0, grade_w, grade_h, x, y, dan);
         }
      }
   }

   private void drawHeroSlot(Graphics graphics) {
      drawOverlay(graphics);
      drawMenu(graphics);

      // slotPositions holds x,y pairs, so slot s uses entries 2s and 2s+1. For slot 0, a unit 40
      // wide and an icon frame 20 wide, x = 191 - 20 - 6 - 20 = 145.
      drawRankIcon(graphics,
            slotPositions[GameResourceLoader.selectedIndex * 2] -
                  (units[GameResourceLoader.selectedIndex].width >> 1) -
                  6 - GameResourceLoader.fightMenuImages[9].getWidth() / 5,
            slotPositions[GameResourceLoader.selectedIndex * 2 + 1] -
                  (units[GameResourceLoader.selectedIndex].height >> 1) -
                  5, -1);
   }

   private void drawFightGoodsPanel(Graphics graphics) {
      try {
         drawOverlay(graphics);
         drawMenu(graphics);

         // Later coordinates are relative to (45, 68), including the clip just below.
         graphics.translate(45, 68);
         graphics.setClip(0, 0, 240, 320);

         graphics.drawImage(GameResourceLoader.fightMenuImages[4], 0, 0, 20);
         // A second copy goes directly right of the first, at x = image width, to make the full
         // panel.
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
         // Image 6 is four equal strips stacked vertically. This takes strip 2 and the next call
         // strip 3; with height 80 they start at y 40 and 60.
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
               71, cameraX2, delayCounter);
         if (delayCounter > 0) {
            // cameraX2 is the selected item and cameraY2 its row on screen, so the first visible
            // item is cameraX2 - cameraY2. With cameraX2 = 5 and cameraY2 = 2, rows show items 3,
            // 4 and 5, and the cursor sits at y 75.
            for (int i = 0; i < 3
                  && i + (cameraX2 - cameraY2) < delayCounter; i++) {

               drawOutlinedText(
                     graphics,
                     GameResourceLoader.equipNames[CardTable.cardData[cardSlots[i + (cameraX2 - cameraY2)]][0]],
                     54, 29 + i * 25, 3149840, 16315392, 17);

               int extraX = 0;
               // One-character values are shifted 4 px right. A negative single digit such as "-5"
               // has two characters and is not shifted.
               if ((CardTable.cardData[cardSlots[i + (cameraX2 - cameraY2)]][4] + "").length() < 2) {
                  extraX = 4;
               }

               GameResourceLoader.drawDigits(graphics,
                     CardTable.cardData[cardSlots[i + (cameraX2 - cameraY2)]][4],
                     extraX + 119,
                     32 + i * 25, GameResourceLoader.numImages[1].getWidth() / 11,
                     GameResourceLoader.numImages[1].getHeight(),
                     GameResourceLoader.numImages[1]);
               graphics.setClip(0, 0, 240, 320);
            }
            graphics.drawImage(
                  GameResourceLoader.fightMenuImages[12], 0,
                  25 + cameraY2 * 25, 20);

            String item = GameResourceLoader.equipNames[CardTable.cardData[cardSlots[cameraX2]][3]];
            // The defence check runs first. If a name holds both words, the replacement text no
            // longer contains 攻击, so the defence text is kept.
            if (item.indexOf("防御") != -1) {
               item = "金刚不坏，大幅提升防御";
            }
            if (item.indexOf("攻击") != -1) {
               item = "烈火觉醒，大幅提升攻击";
            }
            // Lines break within 144 px and are placed 19 px apart.
            String[] lines = GameResourceLoader.wrapText(item, smallFont, 144, '&');
            for (int i = 0; i < lines.length; i++)
               drawOutlinedText(graphics, lines[i], 13, 106 + i * 19, 3149840, -1, 20);
         }
      } catch (Exception ex) {
         System.out.println(" drawFightGoods er : " + ex);
      }
   }

   private void drawSortedSprites(Graphics g) {
      int idx = 0;
      for (int i = 0; i < activeFighters; i++) {
         if (units[i].active) {
            // Types 0, 6, 8, 3 and 5 are pushed 1000 up and every other unit 1000 down, so the
            // first group draws behind and the rest in front of enemies whose y lies within 1000
            // of theirs.
            if (units[i].type == 0
                  || units[i].type == 6
                  || units[i].type == 8
                  || units[i].type == 3
                  || units[i].type == 5) {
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
    * Bubble sort by ascending sort key, so lower entries are drawn first and end up behind. It
    * also sets drawCount, and a count of 0 leaves the queue empty.
    */
   private static void sortDrawQueue(int count) {
      drawCount = count;
      int n = count;
      while (--n >= 0) {
         for (int j = 0; j < n; j++) {
            // An entry tagged 0 (the hero in drawGameWorld) in slot j is never swapped with its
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
      // roleCount must be 1 to 3. Other values keep the previous roleIndexes while effectSprites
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
      effectSprites = new CardTable[roleCount];
      CardTable.cardStats = new int[20][4];

      for (int i = 0; i < effectSprites.length; i++) {
         // Sprite i is offset roleSpacing * i, so 0, -5 and -10 for three roles.
         effectSprites[i] = new CardTable(
               roleIndexes[i],
               roleSpacing * i);
      }
   }

   private void drawGameWorld(Graphics g) {
      try {
         GameClock.drawBackgroundLayer(g);
         GameClock.drawForegroundLayer(g);
         Graphics graphics = g;

         if (Door.maps != null) {
            for (int i = 0; i < Door.maps.length; i++) {
               Door.maps[i].draw(graphics);
            }
         }

         Graphics g2 = graphics;
         int idx = 0;

         for (int i = 0; i < activeFighters; i++) {
            addDrawEntry(idx, 1, i,
                  effectSprites[i].posY);
            idx++;
         }

         if (hero.active) {
            addDrawEntry(idx, 0, 0, hero.posY);
            idx++;
         }

         // Tags: 0 hero, 1 party sprite, 2 and 3 the two NPC rows, 4 layer, 5 config entry. All of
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
                  addDrawEntry(
                        idx, 4, i,
                        Layer.layers[i].posY - Layer.layers[i].height);
                  idx++;
               }
            }
         }

         if (Config.entries != null) {
            for (int i = 0; i < Config.entries.length; i++) {
               addDrawEntry(idx, 5, i,
                     Config.entries[i].posY);
               idx++;
            }
         }

         sortDrawQueue(idx);

         for (int i = 0; i < drawCount; i++) {
            switch (drawQueue[i][0]) {
               case 1:
                  // Party sprites are drawn only while the hero is hidden. During a cartoon, index
                  // 0 gets only its shadow while the others also advance their frame.
                  if (!hero.active) {
                     if (!CartoonDirector.cartoonRunning) {
                        effectSprites[drawQueue[i][1]].draw(g2);
                     } else if (drawQueue[i][1] == 1) {
                        effectSprites[drawQueue[i][1]].drawShadow(g2);
                        effectSprites[drawQueue[i][1]].updateFrame();
                     } else if (drawQueue[i][1] == 2) {
                        effectSprites[drawQueue[i][1]].drawShadow(g2);
                        effectSprites[drawQueue[i][1]].updateFrame();
                     } else if (drawQueue[i][1] == 3) {
                        effectSprites[drawQueue[i][1]].drawShadow(g2);
                        effectSprites[drawQueue[i][1]].updateFrame();
                     } else {
                        effectSprites[0].drawShadow(g2);
                     }
                  }
                  break;
               case 0:
                  g2.setClip(0, 0, 240, 320);
                  Layer currentLayer = hero.getLayer();

                  // A hero with no layer gets a five-row shadow here, with half-widths 4, 6, 7, 6,
                  // 4 (15 px across). A hero on a layer gets it later, on top of the layer.
                  if (currentLayer == null) {
                     g2.setColor(0);
                     g2.drawLine(
                           GameClock.toScreenX(hero.posX - 4),
                           GameClock.toScreenY(hero.posY - 2),
                           GameClock.toScreenX(hero.posX + 4),
                           GameClock.toScreenY(hero.posY - 2));
                     g2.drawLine(
                           GameClock.toScreenX(hero.posX - 6),
                           GameClock.toScreenY(hero.posY - 1),
                           GameClock.toScreenX(hero.posX + 6),
                           GameClock.toScreenY(hero.posY - 1));
                     g2.drawLine(
                           GameClock.toScreenX(hero.posX - 7),
                           GameClock.toScreenY(hero.posY),
                           GameClock.toScreenX(hero.posX + 7),
                           GameClock.toScreenY(hero.posY));
                     g2.drawLine(
                           GameClock.toScreenX(hero.posX - 6),
                           GameClock.toScreenY(hero.posY + 1),
                           GameClock.toScreenX(hero.posX + 6),
                           GameClock.toScreenY(hero.posY + 1));
                     g2.drawLine(
                           GameClock.toScreenX(hero.posX - 4),
                           GameClock.toScreenY(hero.posY + 2),
                           GameClock.toScreenX(hero.posX + 4),
                           GameClock.toScreenY(hero.posY + 2));
                  }
                  break;
               case 2:
                  grid[0][drawQueue[i][1]].drawShadow(g2);
                  break;
               case 3:
                  grid[1][drawQueue[i][1]].drawShadow(g2);
                  break;
               case 4:
                  Layer.layers[drawQueue[i][1]].draw(g2);
                  break;
               case 5:
                  Config.entries[drawQueue[i][1]].draw(g2);
                  break;
            }
         }

         GameClock.drawHighlight(graphics);
         GameClock.drawOverlayLayer(graphics);

         GameClock.frameTick++;

         CartoonDirector.drawLetterbox(graphics);

         Config.drawLetterbox(graphics);

         Graphics graphics2 = graphics;
         activeUnit = null;

         // Keeps the first active front-row NPC touching the lead sprite. It is cleared above each
         // frame, so no contact leaves it null.
         for (int i = 0; i < grid[0].length; i++) {
            if (grid[0][i].active && effectSprites[0].hitTest(
                  grid[0][i].posX,
                  grid[0][i].posY,
                  grid[0][i].height,
                  grid[0][i].getHitHeight())) {
               activeUnit = grid[0][i];
               break;
            }
         }

         if ((activeUnit != null
               && checkTargetContact(false)
               && gameState != 10)
               || Config.hasActiveEntry()) {
            // The prompt flips to frame 1 at count 5 and back to 0 at 10, a ten-frame cycle that
            // advances only while the prompt is shown.
            if (++blinkCounter == 5) {
               blinkState = 1;
            } else if (blinkCounter == 10) {
               blinkState = 0;
               blinkCounter = 0;
            }
            GameClock.drawFrameAt(graphics2, effectSprites[0].posX -
                  GameClock.scrollX - 7, effectSprites[0].posY -
                        GameClock.scrollY - 40,
                  15, 14, blinkState, GameResourceLoader.press5Image);
         }

         if (hero.active) {
            Layer currentLayer;
            int gapY;
            int gapX;

            g.setClip(0, 0, 240, 320);
            if ((currentLayer = hero.getLayer()) == null) {
               // No layer means no lift or widening.
               gapY = 0;
            } else {
               // The shadow is lifted by half the layer height and widened by a tenth of it: a
               // layer 40 high lifts it 20 px and widens each side by 4.
               gapY = currentLayer.height / 2;
            }

            if (currentLayer == null) {
               gapX = 0;
            } else {
               gapX = currentLayer.height / 10;
            }

            if (currentLayer != null) {

               // Types 11 and 13 use a fixed lift of 5 and widening of 2.
               if (currentLayer.type == 11 || currentLayer.type == 13) {
                  gapY = 5;
                  gapX = 2;
               }
               // Directions 0 and 1 drop the widening.
               if (hero.direction == 0 || hero.direction == 1) {
                  gapX = 0;
               }

               g.setColor(0);
               g.drawLine(
                     GameClock.toScreenX(hero.posX - 4 - gapX),
                     GameClock.toScreenY(hero.posY - 2 - gapY),
                     GameClock.toScreenX(hero.posX + 4 + gapX),
                     GameClock.toScreenY(hero.posY - 2 - gapY));
               g.drawLine(
                     GameClock.toScreenX(hero.posX - 6 - gapX),
                     GameClock.toScreenY(hero.posY - 1 - gapY),
                     GameClock.toScreenX(hero.posX + 6 + gapX),
                     GameClock.toScreenY(hero.posY - 1 - gapY));
               g.drawLine(
                     GameClock.toScreenX(hero.posX - 7 - gapX),
                     GameClock.toScreenY(hero.posY - gapY),
                     GameClock.toScreenX(hero.posX + 7 + gapX),
                     GameClock.toScreenY(hero.posY - gapY));
               g.drawLine(
                     GameClock.toScreenX(hero.posX - 6 - gapX),
                     GameClock.toScreenY(hero.posY + 1 - gapY),
                     GameClock.toScreenX(hero.posX + 6 + gapX),
                     GameClock.toScreenY(hero.posY + 1 - gapY));
               g.drawLine(
                     GameClock.toScreenX(hero.posX - 4 - gapX),
                     GameClock.toScreenY(hero.posY + 2 - gapY),
                     GameClock.toScreenX(hero.posX + 4 + gapX),
                     GameClock.toScreenY(hero.posY + 2 - gapY));
            }

            hero.paint(g);
         }

         Graphics g3 = graphics;
         if (popupMenu.active) {
            inMenu = true;
            popupMenu.update();
            popupMenu.draw(g3);
            // The menu switches itself off inside update, so the state change runs once, on the
            // frame it closes.
            if (!popupMenu.active) {
               inMenu = false;
               CardTable.refresh();
               changeState(5);
            }
         }

         Graphics g4 = graphics;
         if (cursorItem.active) {
            cursorItem.update();
            cursorItem.draw(g4);
         }

         CartoonDirector.drawCartoon(g);
         Settings.draw(g);

         int screenX;
         int screenY;
         if (GameClock.getStage() == 18
               && SceneManager.flags[11] == 1) {

            if (hero.active) {
               screenX = GameClock.toScreenX(hero.posX);
               // The hole centres 50 px above the hero's feet, or 20 above the lead sprite when
               // the hero is hidden.
               screenY = GameClock.toScreenY(hero.posY - 50);
            } else {
               screenX = GameClock.toScreenX(effectSprites[0].posX);
               screenY = GameClock.toScreenY(effectSprites[0].posY -
                     20);
            }
            int imgHalfW = GameResourceLoader.statusImage.getWidth() >> 1;
            int imgHalfH = GameResourceLoader.statusImage.getHeight() >> 1;
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            // Four full-screen black rectangles surround a hole the size of statusImage. With
            // screenY 160 and half-height 30, the top one ends at y 130.
            g.fillRect(0, screenY - imgHalfH - 320, 240, 320);
            g.fillRect(screenX - imgHalfW - 240, 0, 240, 320);
            g.fillRect(0, screenY + imgHalfH, 240, 320);
            g.fillRect(screenX + imgHalfW, 0, 240, 320);
            // Anchor 3 centres the image on the point.
            g.drawImage(GameResourceLoader.statusImage, screenX, screenY, 3);
         }
         paintTitle(graphics);
         // Blackout covers everything drawn before it except paintFlash.
         if (blackout) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
         }
         paintFlash(graphics);
      } catch (Exception ex) {
         System.out.println(" game world draw err: " + ex);
      }
   }

   private static void updateGameWorld() {
      try {
         // Cleared every update before the footprints below are marked.
         GameClock.tileMarks = new short[60];
         // Walks the draw queue left by the last drawGameWorld call, so tags 1, 2 and 3 here mean
         // party sprites and the two NPC rows; a queue last filled by drawSortedSprites would be
         // read with the wrong meanings.
         for (int j = 0; j < drawCount; j++) {
            switch (drawQueue[j][0]) {
               case 1:
                  // Each footprint is 16 by 5 px, ending at the sprite's feet.
                  GameClock.markRect(
                        effectSprites[drawQueue[j][1]].posX - 8,
                        effectSprites[drawQueue[j][1]].posY - 5,
                        effectSprites[drawQueue[j][1]].posX + 8,
                        effectSprites[drawQueue[j][1]].posY);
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
            if (!hero.active) {
               if (effectSprites[0] != null) {
                  effectSprites[0].updateFrame();
               }
            } else {
               hero.updatePosition();
               for (int i = 0; i < Door.maps.length; i++) {
                  if (Door.maps[i] != null) {
                     int x = Door.maps[i].posX;
                     int y = Door.maps[i].posY;
                     int w = Door.maps[i].width;
                     int h = Door.maps[i].height;
                     int x2 = hero.posX - (hero.width >> 1);
                     int y2 = hero.posY - hero.height;
                     int w2 = hero.width;
                     int h2 = hero.height;
                     // 门的左边界
                     int left = x - (w >> 1);
                     // The door box is centred on posX and extends h up from posY. Overlap sends
                     // the party back to the lead sprite through resetRoles.
                     if (x2 + hero.offsetX <= left + w
                           && x2 + w2 + hero.offsetX >= left
                           && y2 + hero.offsetY <= y
                           && y2 + h2 + hero.offsetY >= y - h) {
                        resetRoles();
                     }
                  }
               }
               // Tiles are 16 px, so a 30-column map caps posX at 480. The lower bounds keep the
               // whole body on the map.
               if (hero.posX < hero.width) {
                  hero.posX = hero.width;
               }
               if (hero.posX > GameClock.tileMap[0].length << 4) {
                  hero.posX = GameClock.tileMap[0].length << 4;
               }
               if (hero.posY < hero.height) {
                  hero.posY = hero.height;
               }
               if (hero.posY > GameClock.tileMap.length << 4) {
                  hero.posY = GameClock.tileMap.length << 4;
               }
            }

            Layer.updateAll();

            if (Door.maps != null) {
               for (int i = 0; i < Door.maps.length; i++) {
                  // A door fires when active, enabled and not taken by an item trigger.
                  if (Door.maps[i] != null && Door.maps[i].active) {
                     Door currentDoor = Door.maps[i];

                     currentDoor.update();
                     if (currentDoor.enabled && !CartoonDirector.checkItemTrigger(currentDoor)) {
                        // Door 34 opens only while muted. Otherwise the lead sprite is pushed back
                        // 32 px and sound 2 plays.
                        if (currentDoor.id != 34 || AudioManager.muted) {
                           GameClock.loadMap(currentDoor.id);
                           effectSprites[0].posX = currentDoor.targetX;
                           effectSprites[0].posY = currentDoor.targetY;
                           effectSprites[0].direction = currentDoor.facing;
                           effectSprites[0].setTheme((byte) 1);

                           CardTable.refresh();
                           changeState(4);

                           // Stages below 3 or from 63 up get theme 0, all others theme 1.
                           if (GameClock.getStage() < 3 || GameClock.getStage() >= 63)
                              setTheme((byte) 0);
                           else
                              setTheme((byte) 1);
                        } else {
                           effectSprites[0].posX -= 32;
                           audio.playSound(2, 2);
                        }
                     }
                  }
               }
            }
            Config.update();

            if ((SceneManager.isBlocked() ||
                  (GameClock.getStage() == 18
                        && SceneManager.getFlag(11) == 2))) {
            } else {
               for (int i = 0; i < grid[1].length; i++) {
                  // Respawn is checked before the cooldown decrement below, so a cooldown of 2
                  // brings the NPC back on the fourth update (2, 1, 0, -1, then respawn).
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

            if (gameMode != 13
                  && gameMode != 12) {
               // One index walks both rows, which relies on grid[0] and grid[1] having the same
               // length (15 each).
               for (int i = 0; i < grid[0].length; i++) {
                  if (grid[0][i].active) {
                     grid[0][i].update();
                  }
                  if (grid[1][i].active) {
                     grid[1][i].update();
                  } else {
                     // Inactive NPCs count down only outside modes 12 and 13, so respawn timers
                     // pause during those modes.
                     grid[1][i].cooldown--;
                  }
               }
            }
         }

         // Cartoon and camera steps run even while busy is set.
         if (gameMode == 10
               || gameMode == 11) {
            CartoonDirector.updateCartoon();
         }

         if (gameMode == 12) {
            CartoonDirector.updateCameraMove();
         }

         // -1 means nothing is pending. The action waits for busy to clear, then is reset so it
         // runs once.
         if (busy == 0 && pendingAction != -1) {
            showText(1, pendingAction);
            setTheme((byte) 6);
            pendingAction = -1;
         }
      } catch (Exception ex) {
         System.out.println(" updateGameWorld er : " + ex);
      }
   }

   static void resetRoles() {
      // Only the first call while the hero is shown copies its position, because it hides the
      // hero. The order reset needs roleIndexes and effectSprites to have equal length.
      if (hero.active) {
         effectSprites[0].posX = hero.posX;
         effectSprites[0].posY = hero.posY;
         hero.active = false; // 主角设置为非显示状态
         CardTable.refresh();
      }
      for (int i = 0; i < roleIndexes.length; i++) {
         roleIndexes[i] = (byte) i;
         effectSprites[i].slot = (byte) i;
      }
   }
}
