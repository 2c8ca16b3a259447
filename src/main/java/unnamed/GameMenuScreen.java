/*
 * Runs the in-game pause menu and the shop as one static state machine. onKeyPressed and onShopKey
 * change the int fields on each key, and drawGameMenu and drawShopPanel redraw the matching screen
 * from those same fields every frame, so input and drawing talk only through this shared state.
 * The status, equipment, bag and save/settings screens each keep their own sub-state and cursor
 * fields, and the shop keeps shopState. Item lists are built by the load methods into the shared
 * itemSlots array and itemCount, which list drawers and key handlers then index by cursor; what an
 * entry points at (a bagItems, storeItems or itemData row) depends on which loader ran last.
 * Equipping goes through swapItem and applyItemEffect, which move rows between ItemStore.bagItems
 * and ItemStore.equipped and add or subtract the item's stat columns on the member's Fighter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen {
	/**
	 * Top-level screen. 0 is the tab bar, 1 status, 2 equipment, 3 bag, 4 minimap, 5 task and 6
	 * the save/settings screen. onKeyPressed dispatches keys on it, and drawGameMenu draws the
	 * screen for it; while it is 0 the screen for menuIndex is drawn instead, as a preview without
	 * a cursor.
	 */
	private static int state;
    /**
     * Equipment screen sub-state: 0 moves over the six slots, 1 shows the popup over the selected
     * slot, 2 lists bag rows that fit the slot, and 4 shows the result message until a non-zero
     * key arrives.
     */
    private static int equipScreenState;
    /**
     * Bag screen sub-state: 0 browses the list, 1 shows the two-option popup, 2 picks the member
     * that receives the item, and 3 shows the result message.
     */
    private static int bagScreenState;
    /**
     * Save/settings sub-state: 0 is the five-option list, 1 the save slots, 2 the load slots, 3
     * the volume bar, 4 the scrolling help text, 6 the result message and 7 the overwrite prompt.
     */
    private static int subState = 0;
    /**
     * Shop sub-state: 0 chooses between shopTab 0 and 1, 1 the buy list, 2 the sell list, 3 the
     * quantity picker, 4 the result message and 5 the confirmation prompt.
     */
    private static int shopState = 0;
    //菜单指针
    private static int menuIndex;
    
    /**
     * Member whose stats and gear are shown. It indexes GameCanvas.units, ItemStore.equipped and
     * the portrait panelImages[12 + selectedMember], and the key handlers keep it within
     * 0..activeFighters-1.
     */
    private static int selectedMember = 0;
    /**
     * Selected equipment slot, 0 to slotOffsets.length-1. It indexes both
     * ItemStore.equipped[member] and slotOffsets, and slot 0 is the one whose item type depends on
     * the member.
     */
    private static int cursorIndex = 0;
    /**
     * Choice in the equipment popup: 0 opens the candidate list, 1 takes the worn item off. The
     * handler only sets 1 when the slot holds an item, so an empty slot always confirms with 0.
     */
    private static int equipAction = 0;
    /**
     * Absolute itemSlots index of the highlighted candidate on the equipment list; listCursorRow
     * and scrollOffsetTop follow it as the comment in onKeyPressed describes.
     */
    private static int listCursor = 0;
    private static int listCursorRow = 0;
    private static int pendingOffset = 0;
    /**
     * Bag list cursor: listIndex is the absolute itemSlots index, listIndexRow the visible row (at
     * most pageRows-1) and listOffset their difference, the first entry drawn.
     */
    private static int listIndex = 0;
    private static int listIndexRow = 0;
    /**
     * Bag tab, 0 to 6. Tab 0 lists ItemStore.storeItems rows, tab 1 bagItems rows of types 21 to
     * 23, and tabs 2 to 6 bagItems rows of type slotOffsets[tab-1], that is 11 to 15. Equipping
     * from tab t fills slot t-1, so tab 1 fills slot 0 and tab 2 fills slot 1.
     */
    private static int sourceTab = 0;
    /**
     * Choice in the bag popup: 0 uses or equips the item, 1 discards it.
     */
    private static int bagAction = 0;
    /**
     * Member that a used or equipped bag item goes to. For types 21 to 23 keys 1 and 2 hold it at
     * 0, and swapItem is called with the member fixed by the type instead.
     */
    private static int targetMember = 0;
    /**
     * Highlighted entry of the save/settings option list, 0 to 4. By the handler, 0 opens the save
     * slots, 1 the load slots, 2 the volume bar, 3 the help text, and 4 leaves to GameCanvas state
     * 3.
     */
    private static int menuSubIndex;
    /**
     * Slot highlighted in the save list; it is reset to 0 each time that list opens.
     */
    private static int saveSlotIndex = 0;
    private static int loadSlotIndex;
    /**
     * Choice in the overwrite prompt: 0 saves over the slot, 1 returns to the slot list.
     */
    private static int confirmIndex = 0;
    /**
     * First help line shown; the handler keeps it between 0 and helpLines.length -
     * saveVisibleRows.
     */
    private static int scrollIndex = 0;
    /**
     * 0 buys from the itemData shop pages, 1 sells owned items. While GameCanvas.gameMode is 3 it
     * also decides which table drawListPanel reads its rows from.
     */
    private static int shopTab = 0;
    /**
     * In the buy list, the page 0..5 when viewMode is 1. In the sell list, the bag tab 0..6 passed
     * to loadEquipItems; there 0 means itemSlots points into storeItems and any other value into
     * bagItems.
     */
    private static int tabPage = 0;
    /**
     * Shop layout: 0 shows one page with item descriptions, 1 shows six pages with stat bonuses.
     * It is set from outside through setViewMode.
     */
    private static int viewMode = 0;
    /**
     * Shop cursor fields: shopCursor is the absolute itemSlots index, shopSubCursor the visible
     * row and shopOffset the first entry drawn, kept the same way as the bag's three fields.
     */
    private static int shopCursor = 0;
    private static int shopSubCursor = 0;
    /**
     * Zero-based count chosen in the quantity picker; the number of items bought or sold is
     * quantity + 1.
     */
    private static int quantity = 0;
    /**
     * First visible bag entry, always recomputed as listIndex - listIndexRow after a cursor move.
     */
    private static int listOffset = 0;
    private static int scrollOffsetTop = 0;
    private static int shopOffset = 0;
    
    /**
     * Price of the pending deal. drawShopPanel recomputes it while shopState is 3, and onShopKey
     * charges or pays it in state 5, so the quantity screen has to be drawn after the last
     * quantity change for the right total to be used.
     */
    private static int shopTotal = 0;
	/**
	 * Rows visible in every item list. Cursor rows are capped at pageRows-1, and list drawing
	 * stops after this many entries.
	 */
	private static int pageRows = 3;
	/**
	 * Help lines drawn at once; the scroll bound and the progress bar total are both derived from
	 * helpLines.length - saveVisibleRows.
	 */
	private static int saveVisibleRows = 5;
	/**
	 * Text shown by drawMessageBox. Its colour is chosen from how the text ends, and the save
	 * result state uses an ending test of the same kind to pick the screen to return to.
	 */
	private static String message;
	/**
	 * Shared result of the last loader: each entry is a row index into ItemStore.bagItems,
	 * ItemStore.storeItems or GameResourceLoader.itemData, or -1 when empty. Every loader clears
	 * it and fills from index 0 in order, so the filled entries are contiguous from the start.
	 */
	private static int[] itemSlots = new int[160];
	/**
	 * Number of matches the last loader counted. Down-key handlers stop the absolute cursor at
	 * itemCount - 1, and the list drawers loop up to it.
	 */
	private static int itemCount;



	//图片
	static Image[] frameImages = new Image[7];
	/**
	 * Sprite strips cut into equal cells by the drawing code. For example [4] holds 11 digit cells
	 * side by side, with cell 10 drawn between a value and its maximum; [2] holds 11 stat icons
	 * stacked; [3] three member cells; [0] six tab icons; [6] five popup labels.
	 */
	static Image[] iconImages = new Image[10];
	/**
	 * Panel graphics: [1] the gold icon, [5], [6] and [7] the bars revealed by clipping on the
	 * status screen, [8] seven stacked tab icons, [9] and [10] the volume frame and fill, [11]
	 * three arrow cells, and [12] onward one portrait per member.
	 */
	static Image[] panelImages = new Image[15];
	
	// 物品颜色
	static int itemColor;
	/**
	 * Item type that fits each equipment slot. Slot 0 adds the member index, so member 0 takes
	 * type 21, member 1 type 22 and member 2 type 23. The array's length, 6, is also where the
	 * extra data columns of equipped and bagItems rows begin.
	 */
	private static int[] slotOffsets = new int[] { 21, 11, 12, 13, 14, 15 };
	

    // 名称滚动偏移
	private static int nameScroll;
	/**
	 * Frames waited, up to 10, before nameScroll starts moving; the key handlers clear it whenever
	 * the slot or member changes.
	 */
	private static int nameScrollDelay;
	/**
	 * Offset of a long description scrolling in the lower box. Cursor moves reset it to -30, which
	 * draws the text 30 pixels right of its normal x of 15 before it starts moving left.
	 */
	private static int descriptionScrollX;
    
    public static void setViewMode(final int viewMode) {
        // Only stores the value; itemSlots is not reloaded here, so the list changes only at the
        // next refreshShopList or page change.
        GameMenuScreen.viewMode = viewMode;
    }
    //按键事件
    public static void onKeyPressed(final int key) {
        // Routes a key code to the handler of the current screen: states 3 and 6 go to onBagKey
        // and onSaveKey and the rest are handled inline. After any key on the equipment screen, hp
        // and mp of each of the first activeFighters units are clamped to their maximums.
        switch (state) {
            case 0: {
                switch (key) {
                    case 2:
                    // Key 5 (or 2) opens the screen of the highlighted tab. Tabs 3 and 4 leave
                    // state at 0, so their screens are shown only as the preview drawn under the
                    // tab bar.
                    case 5: {
                        switch (menuIndex) {
                            case 0: {
                                state = 1;
                                break;
                            }
                            case 1: {
                                state = 2;
                                // Entering the equipment screen restarts the long-name scroll so
                                // the name waits before moving.
                                nameScrollDelay = 0;
                                nameScroll = 0;
                                break;
                            }
                            case 2: {
                                state = 3;
                                break;
                            }
                            case 3:
                            case 4: {
                                break;
                            }
                            case 5: {
                                state = 6;
                                // The save screen always opens on its option list.
                                subState = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Moving onto tab 2 loads storeItems into itemSlots, the same list as bag
                        // tab 0, so the bag preview drawn under the tab bar has rows to show.
                        if ((menuIndex = GameResourceLoader.cycleDown(0, 5, menuIndex)) == 2) {
                            loadStoreItems(-1);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if ((menuIndex = GameResourceLoader.cycleUp(0, 5, menuIndex)) == 2) {
                            loadStoreItems(-1);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        menuIndex = 0;
                        // Key 6 leaves the menu: the tab cursor returns to 0 and
                        // GameCanvas.gameMode is set to 1.
                        GameCanvas.gameMode = 0x1;
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (key) {
                    case 1:
                    case 6: {
                        state = 0;
                        selectedMember = 0;
                        break;
                    }
                    case 3: {
                        // Keys 3 and 4 step through the active members; activeFighters - 1 is the
                        // upper bound passed to cycleDown and cycleUp.
                        selectedMember = GameResourceLoader.cycleDown(0, GameCanvas.activeFighters - 1, selectedMember);
                        break;
                    }
                    case 4: {
                        selectedMember = GameResourceLoader.cycleUp(0, GameCanvas.activeFighters - 1, selectedMember);
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (equipScreenState) {
                    case 0: {
                        switch (key) {
                            case 1: {
                                // Key 1 on slot 0 returns to the tab bar; stepDownClamped then
                                // leaves the cursor at 0. On other slots it only moves up one
                                // slot.
                                if (cursorIndex == 0) {
                                    state = 0;
                                    selectedMember = 0;
                                }
                                cursorIndex = GameResourceLoader.stepDownClamped(0, cursorIndex);
                                nameScrollDelay = (nameScroll = 0);
                                break;
                            }
                            case 2: {
                                // stepUpClamped is given slotOffsets.length - 1, so the cursor
                                // does not go past slot 5.
                                cursorIndex = GameResourceLoader.stepUpClamped(GameMenuScreen.slotOffsets.length - 1, cursorIndex);
                                nameScrollDelay = (nameScroll = 0);
                                break;
                            }
                            case 3: {
                                nameScrollDelay = (nameScroll = 0);
                                selectedMember = GameResourceLoader.cycleDown(0, GameCanvas.activeFighters - 1, selectedMember);
                                break;
                            }
                            case 4: {
                                nameScrollDelay = (nameScroll = 0);
                                selectedMember = GameResourceLoader.cycleUp(0, GameCanvas.activeFighters - 1, selectedMember);
                                break;
                            }
                            case 5: {
                                // The popup opens with equipAction as it was left, which is 0
                                // because both ways out of the popup reset it.
                                equipScreenState = 1;
                                break;
                            }
                            case 6: {
                                selectedMember = 0;
                                cursorIndex = 0;
                                state = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        switch (key) {
                            case 3: {
                                equipAction = 0;
                                break;
                            }
                            case 4: {
                                // The second option exists only for an occupied slot, so moving to
                                // it on an empty slot keeps equipAction at 0.
                                if (ItemStore.equipped[selectedMember][cursorIndex] != -1) {
                                    equipAction = 1;
                                    break;
                                }
                                equipAction = 0;
                                break;
                            }
                            case 5: {
                                // Choice 0 builds the candidate list from bag rows of the slot's
                                // type, using the member-specific type for slot 0, then shows the
                                // list.
                                if (equipAction == 0) {
                                    if (cursorIndex == 0) {
                                        loadItemsByType(selectedMember + GameMenuScreen.slotOffsets[cursorIndex]);
                                    }
                                    else {
                                        loadItemsByType(GameMenuScreen.slotOffsets[cursorIndex]);
                                    }
                                    equipScreenState = 2;
                                    break;
                                }
                                final int oldId = ItemStore.equipped[selectedMember][cursorIndex];
                                final int oldSlot = ItemStore.findFreeBagSlot();
                                // Slot 0 goes back into a free bag row of its own; with none it
                                // stays worn, stats and all.
                                if (oldId != -1 && (cursorIndex != 0 || oldSlot != -1)) {
                                    // Columns from slotOffsets.length on in the member's equipped
                                    // row hold the worn item's extra data; they are copied out
                                    // before anything is cleared so they can follow the item back
                                    // into the bag.
                                    final int length = ItemStore.equipped[selectedMember].length - GameMenuScreen.slotOffsets.length;
                                    final int[] oldExtras = new int[length];
                                    System.arraycopy(ItemStore.equipped[selectedMember], GameMenuScreen.slotOffsets.length, oldExtras, 0, length);
                                    // Stats are removed before the equipped entry is cleared,
                                    // while oldId still names the old item.
                                    applyItemEffect(GameMenuScreen.slotOffsets[cursorIndex], -1, oldId, selectedMember);
                                    if (cursorIndex == 0) {
                                        // Slot 0 stores the item in the free bag row found above,
                                        // moves its extra columns into that row, clears them on
                                        // the member and only then empties the slot.
                                        ItemStore.storeItem(oldId, GameResourceLoader.itemData[oldId][1], GameResourceLoader.itemData[oldId][2], GameResourceLoader.itemData[oldId][GameResourceLoader.itemData[oldId].length - 1], oldSlot);
                                        for (int i = 0; i < oldExtras.length; ++i) {
                                            ItemStore.bagItems[oldSlot][GameMenuScreen.slotOffsets.length + i] = oldExtras[i];
                                            ItemStore.equipped[selectedMember][GameMenuScreen.slotOffsets.length + i] = -1;
                                        }
                                        ItemStore.equipped[selectedMember][cursorIndex] = -1;
                                    }
                                    else {
                                        // Other slots pass -1 as the target row to storeItem
                                        // instead of a bag row index and empty the slot; the extra
                                        // columns on the member are not touched here.
                                        ItemStore.storeItem(oldId, GameResourceLoader.itemData[oldId][1], GameResourceLoader.itemData[oldId][2], GameResourceLoader.itemData[oldId][GameResourceLoader.itemData[oldId].length - 1], -1);
                                        ItemStore.equipped[selectedMember][cursorIndex] = -1;
                                    }
                                }
                                // Whether or not anything was removed, the popup closes and slot
                                // selection resumes.
                                equipAction = 0;
                                equipScreenState = 0;
                                break;
                            }
                            case 6: {
                                equipAction = 0;
                                equipScreenState = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (key) {
                            case 1: {
                                // Key 1 steps both cursors up. The row stops at 0 while the
                                // absolute index keeps falling, so once the top row is reached the
                                // list scrolls back: cursor 3 on row 0 becomes cursor 2 on row 0,
                                // first shown 2.
                                listCursor = GameResourceLoader.stepDownClamped(0, listCursor);
                                listCursorRow = GameResourceLoader.stepDownClamped(0, listCursorRow);
                                scrollOffsetTop = listCursor - listCursorRow;
                                break;
                            }
                            case 2: {
                                // Up and down move two cursors. listCursor is the absolute index,
                                // listCursorRow is the visible row, capped at pageRows-1. Their
                                // difference is the first row shown. For example, cursor 5 on row
                                // 2 scrolls the list to start at 3.
                                if (listCursor < itemCount - 1) {
                                    ++listCursor;
                                    if (listCursorRow < itemCount - 1 && listCursorRow < pageRows - 1) {
                                        ++listCursorRow;
                                    }
                                }
                                scrollOffsetTop = listCursor - listCursorRow;
                                break;
                            }
                            case 5: {
                                // Confirm on an empty list does nothing. Otherwise the highlighted
                                // bag row is worn, the list is rebuilt for the same slot because
                                // the bag has changed, the cursors reset and the result message is
                                // shown.
                                if (itemCount != 0) {
                                    pendingOffset = 0;
                                    GameMenuScreen.swapItem(selectedMember, cursorIndex, listCursor);
                                    message = "\u88c5\u5907\u6210\u529f";
                                    if (cursorIndex == 0) {
                                        loadItemsByType(selectedMember + GameMenuScreen.slotOffsets[cursorIndex]);
                                    }
                                    else {
                                        loadItemsByType(GameMenuScreen.slotOffsets[cursorIndex]);
                                    }
                                    // Cursors reset because the rebuilt list may be shorter than
                                    // the old cursor position.
                                    listCursorRow = (listCursor = 0);
                                    scrollOffsetTop = 0;
                                    equipScreenState = 4;
                                    break;
                                }
                                break;
                            }
                            case 6: {
                                // Leaving the list resets its cursors so the next visit starts at
                                // the top.
                                listCursorRow = (listCursor = 0);
                                scrollOffsetTop = 0;
                                equipScreenState = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        // Any non-zero key dismisses the message; key 0 leaves it up.
                        if (key != 0) {
                            equipScreenState = 0;
                            break;
                        }
                        break;
                    }
                }
                // Equipment changes can lower maxHp or maxMp through applyItemEffect, so current
                // values are clamped after each key. For example, taking off an item worth 20
                // maxHp from a member at 120 of 120 leaves maxHp 100, and hp is cut to 100.
                for (int j = 0; j < GameCanvas.activeFighters; ++j) {
                    if (GameCanvas.units[j].hp > GameCanvas.units[j].maxHp) {
                        GameCanvas.units[j].hp = GameCanvas.units[j].maxHp;
                    }
                    if (GameCanvas.units[j].mp > GameCanvas.units[j].maxMp) {
                        GameCanvas.units[j].mp = GameCanvas.units[j].maxMp;
                    }
                }
                break;
            }
            case 3: {
                onBagKey(key);
                break;
            }
            case 4: {
                // Keys 1 and 6 return to the tab bar; 2 and 5 are accepted and change nothing.
                switch (key) {
                    case 1: {
                        state = 0;
                        break;
                    }
                    case 2:
                    case 5: {
                        break;
                    }
                    case 6: {
                        state = 0;
                        break;
                    }
                }
                break;
            }
            case 5: {
                // Same handling as state 4: keys 1 and 6 go back to the tab bar.
                switch (key) {
                    case 1:
                    case 6: {
                        state = 0;
                        break;
                    }
                    case 2:
                    case 5: {
                        break;
                    }
                }
                break;
            }
            case 6: {
                onSaveKey(key);
                break;
            }
        }
    }
    public static void drawGameMenu(final Graphics g) {
        // Draws the menu frame, the six tab icons with the selected one framed, then the screen
        // chosen by state, or by menuIndex while the tab bar has focus. An exception from any
        // screen drawer is caught and printed, which ends that frame's drawing.
        g.translate(32, 58);
        try {
            drawFramedBox(g, 0, 0, 176, 25, GameMenuScreen.frameImages[0], 8);
            drawFramedBox(g, 0, 29, 176, 176, GameMenuScreen.frameImages[0], 8);
            g.setColor(14708736);
            g.fillRect(30, 6, 125, 17);
            for (int i = 0; i < 6; ++i) {
                drawFramedBox(g, 4 + i * 28, 4, 27, 17, GameMenuScreen.frameImages[1], 2);
            }
            // The highlighted tab frame is drawn over the plain one at 4 + menuIndex * 28, the
            // same 28-pixel step used for the tab boxes.
            drawFramedBox(g, 4 + GameMenuScreen.menuIndex * 28, 4, 27, 17, GameMenuScreen.frameImages[2], 2);
            for (int i = 0; i < 6; ++i) {
                // The selected icon rises one pixel for half of each 10-frame cycle, and only
                // while the tab bar has focus. Each icon is one of six equal cells stacked in
                // iconImages[0].
                final int offY = (i == GameMenuScreen.menuIndex && GameMenuScreen.state == 0 && GameCanvas.frameCycle(10) < 5) ? 1 : 0;
                GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[0].getHeight() / 6 * i, GameMenuScreen.iconImages[0].getWidth(), GameMenuScreen.iconImages[0].getHeight() / 6, 5 + i * 28, 6 - offY, GameMenuScreen.iconImages[0]);
            }
            // The two halves of panelImages[0] are drawn at the lower left and lower right corners
            // of the panel.
            GameResourceLoader.drawOffsetImage(g, 0, 0, GameMenuScreen.panelImages[0].getWidth(), GameMenuScreen.panelImages[0].getHeight() / 2, 4, 191, GameMenuScreen.panelImages[0]);
            GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.panelImages[0].getHeight() / 2, GameMenuScreen.panelImages[0].getWidth(), GameMenuScreen.panelImages[0].getHeight() / 2, 161, 191, GameMenuScreen.panelImages[0]);
            switch (GameMenuScreen.state) {
                // In state 0 the screen of the highlighted tab is drawn as a preview; the screen
                // drawers test state to hide their cursors in this case.
                case 0: {
                    switch (GameMenuScreen.menuIndex) {
                        case 0: {
                            drawStatusScreen(g);
                            break;
                        }
                        case 1: {
                            drawEquipScreen(g);
                            break;
                        }
                        case 2: {
                            drawBagScreen(g);
                            break;
                        }
                        case 5: {
                            drawSaveScreen(g);
                            break;
                        }
                        case 3: {
                            drawTaskScreen(g);
                            break;
                        }
                        case 4: {
                            drawMinimap(g);
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    drawStatusScreen(g);
                    break;
                }
                case 2: {
                    drawEquipScreen(g);
                    break;
                }
                case 3: {
                    drawBagScreen(g);
                    break;
                }
                case 4: {
                    drawMinimap(g);
                    break;
                }
                case 5: {
                    drawTaskScreen(g);
                    break;
                }
                case 6: {
                    drawSaveScreen(g);
                    break;
                }
            }
        }
        catch (Exception ex) {
            System.err.println("drawGameMenu error ==> " + ex);
        }
    }
    
	private static void drawSidePanel(final Graphics g) {
		// Draws the left column: a framed portrait of selectedMember and that member's cell from
		// the three-cell iconImages[3] strip. The blinking arrows are hidden on the tab bar and
		// while the equipment popup is open.
		g.setClip(0, 0, 176, 204);
		g.setColor(0);
		g.fillRect(13, 105, 57, 24);
		GameMenuScreen.drawFramedBox(g, 13, 41, 57, 64, GameMenuScreen.frameImages[4], 2);
		GameMenuScreen.drawFramedBox(g, 13, 107, 57, 20, GameMenuScreen.frameImages[4], 2);
		GameResourceLoader.drawOffsetImage(
			g, 0, GameMenuScreen.iconImages[3].getHeight() / 3 * GameMenuScreen.selectedMember, GameMenuScreen.iconImages[3].getWidth(), GameMenuScreen.iconImages[3].getHeight() / 3, 23, 111, GameMenuScreen.iconImages[3]);
		// 选中英雄立绘
		g.drawImage(GameMenuScreen.panelImages[12 + GameMenuScreen.selectedMember], 15, 33, 20);
		// 闪烁的左右切换箭头
		if (GameMenuScreen.state != 0 && GameMenuScreen.equipScreenState != 1 && GameCanvas.frameCycle(10) < 5 && GameCanvas.activeFighters > 0) {
			g.drawImage(GameMenuScreen.panelImages[4], 62, 113, 20);
			GameResourceLoader.drawClipped(g, 0, 0, GameMenuScreen.panelImages[4].getWidth(), GameMenuScreen.panelImages[4].getHeight(), 16, 113, GameMenuScreen.panelImages[4], 2);
		}
	}

	// 个人状态面
	private static void drawStatusScreen(final Graphics g) {
		// 角色头像、数值区
		drawSidePanel(g);
		// 角色面板
		GameMenuScreen.drawFramedBox(g, 85, 44, 74, 10, GameMenuScreen.frameImages[5], 3);
		// 角色数值区
		for (int column = 0; column < 2; ++column) {
			// Draws the status screen. Two columns of three rows each get a stat icon, cell
			// column*3 + i, giving cells 0 to 5; these line up with the digits drawn later for
			// attack, defense and luck at x 50 and speed, hitRate and magic at x 130.
			for (int i = 0; i < 3; ++i) {
				GameMenuScreen.drawFramedBox(g, 8 + column * 81, 138 + i * 17, 78, 10, GameMenuScreen.frameImages[5], 3);
				GameResourceLoader.drawOffsetImage(g, 0, 0 + (column * 3 + i) * GameMenuScreen.iconImages[2].getHeight() / 11, GameMenuScreen.iconImages[2].getWidth(), GameMenuScreen.iconImages[2].getHeight() / 11, 10 + column * 81, 135 + i * 17, GameMenuScreen.iconImages[2]);
			}
		}
		GameResourceLoader.drawOffsetImage(g, 0, 0, GameMenuScreen.iconImages[1].getWidth(), GameMenuScreen.iconImages[1].getHeight() >> 1, 88, 41, GameMenuScreen.iconImages[1]);
		GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[1].getHeight() >> 1, GameMenuScreen.iconImages[1].getWidth(), GameMenuScreen.iconImages[1].getHeight() >> 1, 74, 104, GameMenuScreen.iconImages[1]);
		GameResourceLoader.drawOffsetImage(g, 0, 0, GameMenuScreen.panelImages[3].getWidth(), GameMenuScreen.panelImages[3].getHeight() >> 1, 81, 69, GameMenuScreen.panelImages[3]);
		GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.panelImages[3].getHeight() >> 1, GameMenuScreen.panelImages[3].getWidth(), GameMenuScreen.panelImages[3].getHeight() >> 1, 81, 86, GameMenuScreen.panelImages[3]);
			GameMenuScreen.drawFramedBox(g, 95, 70, GameMenuScreen.panelImages[5].getWidth(),
				 GameMenuScreen.panelImages[5].getHeight(), GameMenuScreen.frameImages[6], 2);
			GameMenuScreen.drawFramedBox(g, 95, 86, GameMenuScreen.panelImages[6].getWidth(),
				 GameMenuScreen.panelImages[6].getHeight(), GameMenuScreen.frameImages[6], 2);
			GameMenuScreen.drawFramedBox(g, 74, 119, GameMenuScreen.panelImages[7].getWidth(),
				 GameMenuScreen.panelImages[7].getHeight(), GameMenuScreen.frameImages[6], 2);
			// Each bar is revealed by clipping its image to the filled fraction, with the
			// percentage taken first in integer math: hp 45 of 120 gives 4500 / 120 = 37, and a
			// 60-pixel bar then shows 37 * 60 / 100 = 22 pixels.
			g.setClip(95, 70, GameCanvas.units[selectedMember].hp * 100
				/ GameCanvas.units[selectedMember].maxHp * GameMenuScreen.panelImages[5].getWidth() / 100, 10);
			g.drawImage(GameMenuScreen.panelImages[5], 95, 70, 20);
			g.setClip(95, 86, GameCanvas.units[selectedMember].mp * 100
				/ GameCanvas.units[selectedMember].maxMp * GameMenuScreen.panelImages[6].getWidth() / 100, 10);
			g.drawImage(GameMenuScreen.panelImages[6], 95, 86, 20);
			// The experience bar uses Fighter.expForLevel(level) as its full value, the same
			// number printed after the separator below.
			g.setClip(74, 119, GameCanvas.units[selectedMember].exp * 100
				/ Fighter.expForLevel(GameCanvas.units[selectedMember].level)
				* GameMenuScreen.panelImages[7].getWidth() / 100, 10);
			g.drawImage(GameMenuScreen.panelImages[7], 74, 119, 20);
			// Level and the six stats use iconImages[4] as an 11-cell digit strip, so one digit
			// cell is width / 11.
			GameResourceLoader.drawDigits(g, GameCanvas.units[selectedMember].level, 128, 42,
				GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(),
				GameMenuScreen.iconImages[4]);
			GameResourceLoader.drawDigits(g, GameCanvas.units[selectedMember].attack, 50, 135,
				GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(),
				GameMenuScreen.iconImages[4]);
			GameResourceLoader.drawDigits(g, GameCanvas.units[selectedMember].defense, 50, 152,
				GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(),
				GameMenuScreen.iconImages[4]);
			GameResourceLoader.drawDigits(g, GameCanvas.units[selectedMember].luck, 50, 169,
				GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(),
				GameMenuScreen.iconImages[4]);
			GameResourceLoader.drawDigits(g, GameCanvas.units[selectedMember].speed, 130, 135,
				GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(),
				GameMenuScreen.iconImages[4]);
			GameResourceLoader.drawDigits(g, GameCanvas.units[selectedMember].hitRate, 130, 152,
				GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(),
				GameMenuScreen.iconImages[4]);
			GameResourceLoader.drawDigits(g, GameCanvas.units[selectedMember].magic, 130, 169,
				GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(),
				GameMenuScreen.iconImages[4]);
			for (int i = 0; i < 2; ++i) {
				int value = 0;
				int max = 0;
				switch (i) {
					case 0: {
						value = GameCanvas.units[GameMenuScreen.selectedMember].hp;
						max = GameCanvas.units[GameMenuScreen.selectedMember].maxHp;
						break;
					}
					default: {
						value = GameCanvas.units[GameMenuScreen.selectedMember].mp;
						max = GameCanvas.units[GameMenuScreen.selectedMember].maxMp;
						break;
					}
				}
				// The current value is right-aligned to end at x 125 by subtracting its digit
				// count times one cell width: hp 450 with 6-pixel cells starts at 125 - 18 = 107.
				// The maximum starts at 134, separator cell 10 sits at 126, and i << 4 puts the MP
				// row 16 pixels below the HP row.
				GameResourceLoader.drawDigits(g, value, 125 - new StringBuffer().append(value).append("").toString().length()
					* GameMenuScreen.iconImages[4].getWidth() / 11, 67 + (i << 4), GameMenuScreen.iconImages[4].getWidth() / 11,
					GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
				GameResourceLoader.drawDigits(g, max, 134, 67 + (i << 4), GameMenuScreen.iconImages[4].getWidth() / 11,
					GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
				GameResourceLoader.drawOffsetImage(g, GameMenuScreen.iconImages[4].getWidth() / 11 * 10, 0,
					GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), 126,
					67 + (i << 4), GameMenuScreen.iconImages[4]);
			}
			// Experience is laid out the same way, ending at x 114, with the separator at 115 and
			// the required amount from 123.
			GameResourceLoader.drawDigits(g, GameCanvas.units[GameMenuScreen.selectedMember].exp, 114 - new StringBuffer()
				.append(GameCanvas.units[GameMenuScreen.selectedMember].exp).append("").toString().length()
					* GameMenuScreen.iconImages[4].getWidth() / 11,
				116, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(),
				GameMenuScreen.iconImages[4]);
			GameResourceLoader.drawDigits(g,
				Fighter.expForLevel(GameCanvas.units[GameMenuScreen.selectedMember].level), 123, 116,
				GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(),
				GameMenuScreen.iconImages[4]);
			GameResourceLoader.drawOffsetImage(g, GameMenuScreen.iconImages[4].getWidth() / 11 * 10, 0,
				GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), 115, 116,
				GameMenuScreen.iconImages[4]);
			// Gold is shown in a box under the stats, next to the gold icon from panelImages[1].
			GameMenuScreen.drawFramedBox(g, 50, 183, 78, 16, GameMenuScreen.frameImages[4], 2);
			g.setColor(15769632);
			g.fillRect(52, 185, 74, 12);
			// 金额分割线
			g.setColor(0);
			g.fillRect(50, 199, 78, 2);
			//金钱图标
			g.drawImage(GameMenuScreen.panelImages[1], 41, 180, 20);
			GameResourceLoader.drawDigits(g, ItemStore.gold, 80, 186, GameMenuScreen.iconImages[4].getWidth() / 11,
				GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
	}

	/**
	 * Wears the bag row itemSlots[listPos] in member's slot and puts what was worn back into the
	 * bag. The new id and its extra columns from index 6 on are copied into equipped, the old
	 * extras having been saved first only when something was worn, and applyItemEffect then
	 * changes the stats. itemSlots must hold bagItems row indices when this is called.
	 */
	private static void swapItem(final int member, final int slot, final int listPos) {
		final int[] newItem = ItemStore.bagItems[GameMenuScreen.itemSlots[listPos]];
		final int oldId = ItemStore.equipped[member][slot];
		ItemStore.equipped[member][slot] = newItem[0];
		final int[] oldExtras = new int[ItemStore.equipped[member].length - GameMenuScreen.slotOffsets.length];
		if (oldId != -1) {
			System.arraycopy(ItemStore.equipped[member], GameMenuScreen.slotOffsets.length, oldExtras, 0, oldExtras.length);
		}
		for (int i = GameMenuScreen.slotOffsets.length; i < ItemStore.equipped[member].length; ++i) {
			ItemStore.equipped[member][i] = newItem[i];
		}
		// newItem[1] is the bag row's type, so one call adds the new bonuses and subtracts the old
		// ones.
		applyItemEffect(newItem[1], newItem[0], oldId, member);
		// A stack larger than one keeps its bag entry and only loses one from the count at index
		// 15. The old item is stored in a free row of its own, with its extras.
		if (newItem[15] > 1) {
			--ItemStore.bagItems[GameMenuScreen.itemSlots[listPos]][15];
			if (oldId != -1) {
				// With no free bag row oldSlot is -1; storeItem still receives the old item, and
				// the loop guard copies no extras.
				final int oldSlot = ItemStore.findFreeBagSlot();
				ItemStore.storeItem(oldId, GameResourceLoader.itemData[oldId][1], GameResourceLoader.itemData[oldId][2], GameResourceLoader.itemData[oldId][GameResourceLoader.itemData[oldId].length - 1], oldSlot);
				for (int j = 0; j < oldExtras.length && oldSlot != -1; ++j) {
					ItemStore.bagItems[oldSlot][GameMenuScreen.slotOffsets.length + j] = oldExtras[j];
				}
			}
		}
		else {
			// A single item: its row is removed first so the same index is free, then the old item
			// is stored into it, so the list position the player chose now shows the item just
			// taken off.
			ItemStore.removeItem(GameMenuScreen.itemSlots[listPos], newItem[1]);
			if (oldId != -1) {
				ItemStore.storeItem(oldId, GameResourceLoader.itemData[oldId][1], GameResourceLoader.itemData[oldId][2], GameResourceLoader.itemData[oldId][GameResourceLoader.itemData[oldId].length - 1], GameMenuScreen.itemSlots[listPos]);
				for (int j = 0; j < oldExtras.length; ++j) {
					ItemStore.bagItems[GameMenuScreen.itemSlots[listPos]][GameMenuScreen.slotOffsets.length + j] = oldExtras[j];
				}
			}
			else {
				// Nothing was worn: the row's extra columns are cleared and the list entry is
				// marked empty, so the list drawers skip it.
				for (int j = 0; j < oldExtras.length; ++j) {
					ItemStore.bagItems[GameMenuScreen.itemSlots[listPos]][GameMenuScreen.slotOffsets.length + j] = -1;
				}
				GameMenuScreen.itemSlots[listPos] = -1;
			}
		}
	}

	private static void drawEquipScreen(final Graphics g) {
	    // Draws the equipment screen for equipScreenState. States 0 and 1 share the slot view;
	    // state 1 adds the popup, which shows two options when the slot is occupied and a single
	    // centred option when it is empty, matching the equipAction rule in onKeyPressed.
	    switch (equipScreenState) {
	        case 0: {
	        	drawEquipSlots(g);
	            break;
	        }
	        case 1: {
	        	drawEquipSlots(g);
	            GameCanvas.drawFrame(g, 7, 122, 162, 51, 0);
	            if (ItemStore.equipped[selectedMember][cursorIndex] != -1) {
	                // The popup cursor sits at x 30 for equipAction 0 and x 100 for 1, 70 pixels
	                // apart.
	                GameCanvas.drawFrame(g, 30 + equipAction * 70, 137, 43, 21, 1);
	                GameResourceLoader.drawOffsetImage(g, 0, 1 * iconImages[6].getHeight() / 5, iconImages[6].getWidth(), iconImages[6].getHeight() / 5, 39, 141, iconImages[6]);
	                GameResourceLoader.drawOffsetImage(g, 0, 2 * iconImages[6].getHeight() / 5, iconImages[6].getWidth(), iconImages[6].getHeight() / 5, 109, 141, iconImages[6]);
	            }
	            else {
	                GameCanvas.drawFrame(g, 65, 137, 43, 21, 1);
	                GameResourceLoader.drawOffsetImage(g, 0, 0, iconImages[6].getWidth(), iconImages[6].getHeight() / 5, 74, 141, iconImages[6]);
	            }
	            break;
	        }
	        case 2: {
	            drawFramedBox(g, 12, 46, 148, 10, GameMenuScreen.frameImages[5], 3);

	            GameResourceLoader.drawOffsetImage(g, 0, 0, iconImages[7].getWidth(), iconImages[7].getHeight() / 2, 127, 42, iconImages[7]);
	            
	            // The header uses cell cursorIndex + 1 of iconImages[5], the same cell the bag
	            // uses for tab cursorIndex + 1, since bag tab t holds the items for slot t-1.
	            GameResourceLoader.drawOffsetImage(g, 0, iconImages[5].getHeight() / 7 * (cursorIndex + 1), iconImages[5].getWidth(), iconImages[5].getHeight() / 7, 58, 42, iconImages[5]);

	            for (int i = 0; i < pageRows; ++i) {
	                drawFramedBox(g, 12, 65 + i * 24, 114, 24, GameMenuScreen.frameImages[3], 2);
	                drawFramedBox(g, 125, 65 + i * 24, 29, 24, GameMenuScreen.frameImages[3], 2);
	            }
	            drawFramedBox(g, 12, 65 + listCursorRow * 24, 114, 24, GameMenuScreen.frameImages[4], 2);
	            drawFramedBox(g, 125, 65 + listCursorRow * 24, 29, 24, GameMenuScreen.frameImages[4], 2);
	            // The progress bar reflects listCursor out of itemCount.
	            GameCanvas.drawProgressBar(g, 162, 66, 70, listCursor, itemCount);

	            drawFramedBox(g, 12, 143, 153, 46, GameMenuScreen.frameImages[4], 2);
	            int row = 0;
	            // Walks from the first visible index and draws at most pageRows entries. row
	            // advances even for an entry of -1, so such an entry still uses up a row position.
	            for (int j = scrollOffsetTop; j < itemCount; ++j) {
	                if (row < pageRows && GameMenuScreen.itemSlots[j] != -1) {
	                    g.setClip(0, 0, 176, 204);
	                    final int[] item = ItemStore.bagItems[GameMenuScreen.itemSlots[j]];
	                    pickRarityColor(item[0]);
	                    GameCanvas.drawOutlinedText(g, GameResourceLoader.itemTexts[item[0]], 18, row * 24 + 66, 3149840, GameMenuScreen.itemColor, 20);
	                    // The count moves 4 pixels left per ten: a count of 25 gives 25 / 10 << 2
	                    // = 8, so its digits start at 128.
	                    int digitShift = item[item.length - 1] / 10 << 2;
	                    GameResourceLoader.drawDigits(g, item[item.length - 1], 136 - digitShift, 72 + row * 24, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
	                    // Only the highlighted candidate gets the stat comparison in the lower
	                    // box.
	                    if (listCursor == j) {
	                    	drawStatChange(g, selectedMember, cursorIndex, ItemStore.bagItems[GameMenuScreen.itemSlots[j]][1], GameMenuScreen.itemSlots[j], 15, 146);
	                    }
	                }
	                ++row;
	            }
	            break;
	        }
	        case 4: {
	            drawMessageBox(g);
	            break;
	        }
	    }
	}

	/**
	 * Sets itemColor from the rarity in the last itemData column. Any other value leaves -1.
	 */
	static void pickRarityColor(final int itemId) {
		// itemColor is shared; each caller runs this right before drawing a name with it.
		GameMenuScreen.itemColor = -1;
		switch (GameResourceLoader.itemData[itemId][GameResourceLoader.itemData[itemId].length - 1]) {
			case 1: {
				GameMenuScreen.itemColor = 65280;
				break;
			}
			case 2: {
				GameMenuScreen.itemColor = 65535;
				break;
			}
			case 3: {
				GameMenuScreen.itemColor = 12211667;
				break;
			}
		}
	}

	/**
	 * Draws current-to-new value pairs with an arrow for an item the member might use or wear.
	 * slot -1 reads the item id from storeItems and any other slot from bagItems;
	 * equipped[member][slot] gives the item being replaced. Types 1 and 2 preview healing, types 3
	 * and 10 show two fixed lines, 11 to 15 show changed stats, and 21 to 23 show attack, magic
	 * and hitRate.
	 */
	private static void drawStatChange(final Graphics g, final int member, final int slot, final int type, final int itemIndex, final int x, final int y) {
		final Fighter playerStats = GameCanvas.units[member];
		final int itemId = (slot == -1) ? ItemStore.storeItems[itemIndex][0] : ItemStore.bagItems[itemIndex][0];
		final int arrowWidth = GameMenuScreen.panelImages[11].getWidth() / 3;
		final int labelWidth = GameMenuScreen.iconImages[5].getWidth();
		final int[] hpValues = new int[2];
		final int[] mpValues = new int[2];
		switch (type) {
			case 1: {
				drawStatIcon(g, x, y, 6);
				hpValues[0] = playerStats.hp;
				// A member whose active flag is false previews 0. Otherwise the heal is capped at
				// the maximum: hp 80 of 100 with a 50-point item shows 80 then 100.
				if (playerStats.active) {
					hpValues[1] = playerStats.hp + GameResourceLoader.itemData[itemId][4];
					if (hpValues[1] >= playerStats.maxHp) {
						hpValues[1] = playerStats.maxHp;
					}
				}
				else {
					hpValues[1] = 0;
				}
				// textWidth is the pixel width of the current value. The arrow goes at x +
				// labelWidth + textWidth + 4 and the new value arrowWidth + 2 further right, so
				// both shift with the length of the first number.
				final int textWidth = new StringBuffer().append(hpValues[0]).append("").toString().length() * GameMenuScreen.iconImages[4].getWidth() / 11;
				drawChangeArrow(g, hpValues, x + labelWidth + textWidth + 4, y + 3);
				// 当前数值
				GameResourceLoader.drawDigits(g, hpValues[0], x + labelWidth + 2, y + 2, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
				GameResourceLoader.drawDigits(g, hpValues[1], x + arrowWidth + labelWidth + textWidth + 6, y + 2, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
				break;
			}
			case 2: {
				drawStatIcon(g, x, y, 7);
				mpValues[0] = playerStats.mp;
				if (playerStats.active) {
					mpValues[1] = playerStats.mp + GameResourceLoader.itemData[itemId][5];
					if (mpValues[1] >= playerStats.maxMp) {
						mpValues[1] = playerStats.maxMp;
					}
				}
				else {
					mpValues[1] = 0;
				}
				final int textWidth = new StringBuffer().append(mpValues[0]).append("").toString().length() * GameMenuScreen.iconImages[4].getWidth() / 11;
				drawChangeArrow(g, mpValues, x + labelWidth + textWidth + 4, y + 3);
				GameResourceLoader.drawDigits(g, mpValues[0], x + labelWidth + 2, y + 2, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
				GameResourceLoader.drawDigits(g, mpValues[1], x + arrowWidth + labelWidth + textWidth + 6, y + 2, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
				break;
			}
			case 3:
			case 10: {
				// Types 3 and 10 show two fixed lines instead of numbers; onBagKey does not
				// consume items of these types.
				g.setClip(0, 0, 176, 204);
				GameCanvas.drawOutlinedText(g, "\u975e\u6218\u6597\u4e2d", 88, 140, -1, 0, 17);
				GameCanvas.drawOutlinedText(g, "\u65e0\u6cd5\u4f7f\u7528", 88, 160, -1, 0, 17);
				break;
			}
			case 11:
			case 12:
			case 13:
			case 14:
			case 15: {
				// Walks stat columns 5 to 12 (5 defense, 6 attack, 7 speed, 8 magic, 9 hitRate, 10
				// luck, 11 maxHp, 12 maxMp, as in applyItemEffect) and draws a row only for a stat
				// that the new or the worn item changes. row stops growing at 2, so a fourth
				// changed stat is drawn on the third row's position.
				int row = 0;
				final int[][] values = new int[3][2];
				for (int stat = 5; stat <= 12; ++stat) {
					switch (stat) {
						case 5: {
							values[row][0] = playerStats.defense;
							break;
						}
						case 6: {
							values[row][0] = playerStats.attack;
							break;
						}
						case 7: {
							values[row][0] = playerStats.speed;
							break;
						}
						case 8: {
							values[row][0] = playerStats.magic;
							break;
						}
						case 9: {
							values[row][0] = playerStats.hitRate;
							break;
						}
						case 10: {
							values[row][0] = playerStats.luck;
							break;
						}
						case 11: {
							values[row][0] = playerStats.maxHp;
							break;
						}
						case 12: {
							values[row][0] = playerStats.maxMp;
							break;
						}
					}
					if (ItemStore.equipped[member][slot] != -1) {
						if (GameResourceLoader.itemData[itemId][stat] != 0 || GameResourceLoader.itemData[ItemStore.equipped[member][slot]][stat] != 0) {
							// New value is current plus the new item's column minus the worn
							// item's: attack 30 while wearing +5 and trying +8 shows 30 then 33.
							values[row][1] = values[row][0] + GameResourceLoader.itemData[itemId][stat] - GameResourceLoader.itemData[ItemStore.equipped[member][slot]][stat];
							switch (stat) {
								case 5: {
									drawStatIcon(g, x, y + row * 13, 1);
									break;
								}
								case 6: {
									drawStatIcon(g, x, y + row * 13, 0);
									break;
								}
								case 7: {
									drawStatIcon(g, x, y + row * 13, 3);
									break;
								}
								case 8: {
									drawStatIcon(g, x, y + row * 13, 5);
									break;
								}
								case 9: {
									drawStatIcon(g, x, y + row * 13, 4);
									break;
								}
								case 10: {
									drawStatIcon(g, x, y + row * 13, 2);
									break;
								}
								case 11: {
									drawStatIcon(g, x, y + row * 13, 9);
									break;
								}
								case 12: {
									drawStatIcon(g, x, y + row * 13, 10);
									break;
								}
							}
							final int textWidth = new StringBuffer().append(values[row][0]).append("").toString().length() * GameMenuScreen.iconImages[4].getWidth() / 11;
							drawChangeArrow(g, values[row], x + labelWidth + textWidth + 4, y + row * 13 + 3);
							GameResourceLoader.drawDigits(g, values[row][0], x + labelWidth + 2, y + row * 13 + 2, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
							GameResourceLoader.drawDigits(g, values[row][1], x + arrowWidth + labelWidth + textWidth + 6, y + row * 13 + 2, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
							if (row < values.length - 1) {
								++row;
							}
						}
					}
					else if (GameResourceLoader.itemData[itemId][stat] != 0) {
						values[row][1] = values[row][0] + GameResourceLoader.itemData[itemId][stat];
						switch (stat) {
							case 5: {
								drawStatIcon(g, x, y + row * 13, 1);
								break;
							}
							case 6: {
								drawStatIcon(g, x, y + row * 13, 0);
								break;
							}
							case 7: {
								drawStatIcon(g, x, y + row * 13, 3);
								break;
							}
							case 8: {
								drawStatIcon(g, x, y + row * 13, 5);
								break;
							}
							case 9: {
								drawStatIcon(g, x, y + row * 13, 4);
								break;
							}
							case 10: {
								drawStatIcon(g, x, y + row * 13, 2);
								break;
							}
							case 11: {
								drawStatIcon(g, x, y + row * 13, 9);
								break;
							}
							case 12: {
								drawStatIcon(g, x, y + row * 13, 10);
								break;
							}
						}
						final int textWidth = new StringBuffer().append(values[row][0]).append("").toString().length() * GameMenuScreen.iconImages[4].getWidth() / 11;
						drawChangeArrow(g, values[row], x + labelWidth + textWidth + 4, y + row * 13 + 2);
						GameResourceLoader.drawDigits(g, values[row][0], x + labelWidth + 2, y + row * 13 + 2, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
						GameResourceLoader.drawDigits(g, values[row][1], x + arrowWidth + labelWidth + textWidth + 6, y + row * 13 + 2, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
						if (row < values.length - 1) {
							++row;
						}
					}
				}
				break;
			}
			case 21:
			case 22:
			case 23: {
				int row = 0;
				final int[][] values = new int[3][2];
				// Types 21 to 23 always show three rows. The loop index is used as the itemData
				// column: 5 is attack, 6 is magic, 7 is hitRate.
				for (int stat = 5; stat <= 7; ++stat) {
					switch (stat) {
						case 5: {
							values[0][0] = playerStats.attack;
							drawStatIcon(g, x, y, 0);
							break;
						}
						case 6: {
							values[1][0] = playerStats.magic;
							drawStatIcon(g, x, y + 13, 5);
							break;
						}
						case 7: {
							values[2][0] = playerStats.hitRate;
							drawStatIcon(g, x, y + 26, 4);
							break;
						}
					}
					if (ItemStore.equipped[member][slot] != -1) {
						values[row][1] = values[row][0] + GameResourceLoader.itemData[itemId][stat] - GameResourceLoader.itemData[ItemStore.equipped[member][slot]][stat];
					}
					else {
						values[row][1] = values[row][0] + GameResourceLoader.itemData[itemId][stat];
					}
					final int textWidth = new StringBuffer().append(values[row][0]).append("").toString().length() * GameMenuScreen.iconImages[4].getWidth() / 11 - 1;
					drawChangeArrow(g, values[row], x + labelWidth + textWidth + 4, y + row * 13 + 3);
					GameResourceLoader.drawDigits(g, values[row][0], x + labelWidth + 2, y + row * 13 + 2, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
					GameResourceLoader.drawDigits(g, values[row][1], x + arrowWidth + labelWidth + textWidth + 6, y + row * 13 + 2, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
					// row advances on every pass, so all three rows are drawn even when a value
					// does not change.
					++row;
				}
				break;
			}
		}
	}

	/**
	 * Draws the six slot rows with item names, the member's level, the selected slot's stat
	 * summary and the side panel. The highlight, the scrolling name and the summary appear only
	 * while state is 2, so the tab-bar preview shows the slots without a cursor.
	 */
	private static void drawEquipSlots(final Graphics g) {
		drawFramedBox(g, 10, 135, 65, 10, GameMenuScreen.frameImages[5], 2);
		drawFramedBox(g, 10, 161, 65, 10, GameMenuScreen.frameImages[5], 2);
		for (int i = 0; i < GameMenuScreen.slotOffsets.length; ++i) {
			drawFramedBox(g, 76, 38 + i * 23, 88, 22, GameMenuScreen.frameImages[3], 2);
		}
		if (GameMenuScreen.state == 2) {
			drawFramedBox(g, 76, 38 + GameMenuScreen.cursorIndex * 23, 88, 22, GameMenuScreen.frameImages[4], 2);
			GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[5].getHeight() / 7 * (GameMenuScreen.cursorIndex + 1), GameMenuScreen.iconImages[5].getWidth(), GameMenuScreen.iconImages[5].getHeight() / 7, 29, 156, GameMenuScreen.iconImages[5]);
		}

		GameResourceLoader.drawOffsetImage(g, 0, 0, GameMenuScreen.iconImages[1].getWidth(),
			GameMenuScreen.iconImages[1].getHeight() >> 1, 11, 132, GameMenuScreen.iconImages[1]);
		GameResourceLoader.drawDigits(g, GameCanvas.units[GameMenuScreen.selectedMember].level, 44,
			133, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(),
			GameMenuScreen.iconImages[4]);

		for (int i = 0; i < GameMenuScreen.slotOffsets.length; ++i) {
			// Slot icons use cells 1 to 6 of panelImages[8]; cell 0 is used only by the bag's
			// first tab.
			GameResourceLoader.drawOffsetImage(g, 0, (i + 1) * GameMenuScreen.panelImages[8].getHeight() / 7,
				GameMenuScreen.panelImages[8].getWidth(), GameMenuScreen.panelImages[8].getHeight() / 7, 80,
				41 + i * 23, GameMenuScreen.panelImages[8]);
		}

		for (int i = 0; i < GameMenuScreen.slotOffsets.length; ++i) {
			if (ItemStore.equipped[GameMenuScreen.selectedMember][i] != -1) {
				final int itemId = ItemStore.equipped[GameMenuScreen.selectedMember][i];
				pickRarityColor(itemId);
				g.setClip(97, 0, 64, 204);
				// Names wider than 60 pixels scroll only on the highlighted slot: after 10 frames
				// nameScroll drops by one per frame until the text has moved its whole width left,
				// then jumps to 65 so the name enters again from the right. The clip from x 97, 64
				// wide, hides what overflows.
				if (GameCanvas.smallFont.stringWidth(GameResourceLoader.itemTexts[GameResourceLoader.itemData[itemId][0]]) > 60) {
					if (i == GameMenuScreen.cursorIndex && GameMenuScreen.state == 2) {
						if (GameMenuScreen.nameScroll > -GameCanvas.smallFont
								.stringWidth(GameResourceLoader.itemTexts[GameResourceLoader.itemData[itemId][0]])) {
							if (GameMenuScreen.nameScrollDelay < 10) {
								++GameMenuScreen.nameScrollDelay;
							}
							else {
								--GameMenuScreen.nameScroll;
							}
						}
						else {
							GameMenuScreen.nameScroll = 65;
						}
						GameCanvas.drawOutlinedText(g, GameResourceLoader.itemTexts[GameResourceLoader.itemData[itemId][0]],
							102 + GameMenuScreen.nameScroll, 40 + i * 23, 3149840, GameMenuScreen.itemColor,
							20);
					}
					else {
						GameCanvas.drawOutlinedText(g, GameResourceLoader.itemTexts[GameResourceLoader.itemData[itemId][0]],
							102, 40 + i * 23, 3149840, GameMenuScreen.itemColor, 20);
					}
				}
				else {
					GameCanvas.drawOutlinedText(g, GameResourceLoader.itemTexts[GameResourceLoader.itemData[itemId][0]], 102,
						40 + i * 23, 3149840, GameMenuScreen.itemColor, 20);
				}
			}
			else {
				// Empty slots show a fixed label centred at x 128; the clip is widened first since
				// the previous slot may have narrowed it.
				g.setClip(0, 0, 176, 204);
				GameCanvas.drawOutlinedText(g, "\u672a\u88c5\u5907", 128, 40 + i * 23, 3149840, -1, 17);
			}
		}
		drawFramedBox(g, 17, 177, 142, 20, GameMenuScreen.frameImages[4], 2);
		// The lower box summarises the worn item with drawItemStats, passing the type from its
		// itemData row.
		if (ItemStore.equipped[GameMenuScreen.selectedMember][GameMenuScreen.cursorIndex] != -1
			&& GameMenuScreen.state == 2) {
			drawItemStats(g, GameResourceLoader.itemData[ItemStore.equipped[GameMenuScreen.selectedMember][GameMenuScreen.cursorIndex]][1],
				ItemStore.equipped[GameMenuScreen.selectedMember][GameMenuScreen.cursorIndex], 20, 180);
		}
		drawSidePanel(g);
	}

	/**
	 * Bag screen key handling by bagScreenState. Each list change resets the three cursor fields
	 * and reloads itemSlots through loadEquipItems, and each completed action ends in state 3 with
	 * message set.
	 */
	private static void onBagKey(final int key) {
		switch (GameMenuScreen.bagScreenState) {
			case 0: {
				switch (key) {
					case 1: {
						// Resetting descriptionScrollX restarts the description scroll for the
						// item the cursor lands on.
						GameMenuScreen.descriptionScrollX = -30;
						if (GameMenuScreen.listIndex != 0) {
							GameMenuScreen.listIndex = GameResourceLoader.stepDownClamped(0, GameMenuScreen.listIndex);
							GameMenuScreen.listIndexRow = GameResourceLoader.stepDownClamped(0, GameMenuScreen.listIndexRow);
							GameMenuScreen.listOffset = GameMenuScreen.listIndex - GameMenuScreen.listIndexRow;
							break;
						}
					}
					// 已在首行时按上键与返回键相同
					case 6: {
						// Leaving sets the bag back to tab 0 and reloads its list, so the tab-bar
						// preview and the next visit start on the first tab.
						GameMenuScreen.listOffset = (GameMenuScreen.listIndexRow = (GameMenuScreen.listIndex = 0));
						GameMenuScreen.sourceTab = 0;
						loadEquipItems(GameMenuScreen.sourceTab);
						GameMenuScreen.state = 0;
						break;
					}
					case 2: {
						GameMenuScreen.descriptionScrollX = -30;
						// Same two-cursor scheme as the equipment list: the absolute index stops
						// at itemCount - 1, the row at pageRows - 1.
						if (GameMenuScreen.listIndex < GameMenuScreen.itemCount - 1) {
							++GameMenuScreen.listIndex;
							if (GameMenuScreen.listIndexRow < GameMenuScreen.itemCount - 1 && GameMenuScreen.listIndexRow < GameMenuScreen.pageRows - 1) {
								++GameMenuScreen.listIndexRow;
							}
						}
						GameMenuScreen.listOffset = GameMenuScreen.listIndex - GameMenuScreen.listIndexRow;
						break;
					}
					case 3: {
						GameMenuScreen.listOffset = (GameMenuScreen.listIndexRow = (GameMenuScreen.listIndex = 0));
						// Keys 3 and 4 change tab within 0..6; cursors reset before reloading
						// because the new list may be shorter.
						loadEquipItems(GameMenuScreen.sourceTab = GameResourceLoader.cycleDown(0, 6, GameMenuScreen.sourceTab));
						break;
					}
					case 4: {
						GameMenuScreen.listOffset = (GameMenuScreen.listIndexRow = (GameMenuScreen.listIndex = 0));
						loadEquipItems(GameMenuScreen.sourceTab = GameResourceLoader.cycleUp(0, 6, GameMenuScreen.sourceTab));
						break;
					}
					case 5: {
						// Only a filled entry opens the popup; with an empty list itemSlots[0] is
						// -1 because every loader clears the array.
						if (GameMenuScreen.itemSlots[GameMenuScreen.listIndex] != -1) {
							GameMenuScreen.bagAction = 0;
							GameMenuScreen.bagScreenState = 1;
							break;
						}
						break;
					}
				}
				break;
			}
			case 1: {
				switch (key) {
					case 6: {
						GameMenuScreen.bagScreenState = 0;
						break;
					}
					case 3: {
						GameMenuScreen.bagAction = GameResourceLoader.cycleDown(0, 1, GameMenuScreen.bagAction);
						break;
					}
					case 4: {
						GameMenuScreen.bagAction = GameResourceLoader.cycleUp(0, 1, GameMenuScreen.bagAction);
						break;
					}
					case 5: {
						// Choice 0 opens the member picker starting at member 0; choice 1 discards
						// immediately.
						if (GameMenuScreen.bagAction == 0) {
							GameMenuScreen.targetMember = 0;
							GameMenuScreen.bagScreenState = 2;
						}
						else {
							if (GameMenuScreen.sourceTab == 0) {
								// On tab 0 the entry is a storeItems row, and rows of type 12
								// there cannot be discarded; the other outcome sets a different
								// message.
								if (ItemStore.storeItems[GameMenuScreen.itemSlots[GameMenuScreen.listIndex]][1] != 12) {
									ItemStore.removeItem(GameMenuScreen.itemSlots[GameMenuScreen.listIndex], ItemStore.storeItems[GameMenuScreen.itemSlots[GameMenuScreen.listIndex]][1]);
									GameMenuScreen.message = "\u4e22\u5f03\u6210\u529f";
								}
								else {
									GameMenuScreen.message = "\u4e22\u5f03\u5931\u8d25";
								}
							}
							else {
								// Bag tabs remove by bag row and type without that check.
								ItemStore.removeItem(GameMenuScreen.itemSlots[GameMenuScreen.listIndex], ItemStore.bagItems[GameMenuScreen.itemSlots[GameMenuScreen.listIndex]][1]);
								GameMenuScreen.message = "\u4e22\u5f03\u6210\u529f";
							}
							// The list is rebuilt and cursors reset because the removed row may
							// have been the last of its kind.
							loadEquipItems(GameMenuScreen.sourceTab);
							GameMenuScreen.listOffset = (GameMenuScreen.listIndexRow = (GameMenuScreen.listIndex = 0));
							GameMenuScreen.bagScreenState = 3;
						}
						GameMenuScreen.targetMember = 0;
						break;
					}
				}
				break;
			}
			case 2: {
				// itemTable is the selected row from storeItems on tab 0 or bagItems on other
				// tabs; column 0 is the item id and column 1 its type.
				int[] itemTable = null;
				if (GameMenuScreen.sourceTab == 0) {
					itemTable = ItemStore.storeItems[GameMenuScreen.itemSlots[GameMenuScreen.listIndex]];
				}
				else {
					itemTable = ItemStore.bagItems[GameMenuScreen.itemSlots[GameMenuScreen.listIndex]];
				}
				final int itemType = itemTable[1];
				// Types 22 and 23 need a second or third active member. Without one, this check
				// runs on any key, including key 0, and jumps straight to the message.
				if ((itemType == 22 && GameCanvas.activeFighters < 2) || (itemType == 23 && GameCanvas.activeFighters < 3)) {
					GameMenuScreen.message = "\u65e0\u6cd5\u88c5\u5907";
					GameMenuScreen.bagScreenState = 3;
					break;
				}
				switch (key) {
					case 1: {
						// Types 21 to 23 belong to a fixed member, so keys 1 and 2 keep the target
						// at 0.
						if (itemType == 21 || itemType == 22 || itemType == 23) {
							GameMenuScreen.targetMember = 0;
							break;
						}
						GameMenuScreen.targetMember = GameResourceLoader.cycleDown(0, GameCanvas.activeFighters - 1, GameMenuScreen.targetMember);
						break;
					}
					case 2: {
						if (itemType == 21 || itemType == 22 || itemType == 23) {
							GameMenuScreen.targetMember = 0;
							break;
						}
						GameMenuScreen.targetMember = GameResourceLoader.cycleUp(0, GameCanvas.activeFighters - 1, GameMenuScreen.targetMember);
						break;
					}
					case 5: {
						switch (itemType) {
							case 1:
							case 2: {
								// Types 1 and 2 add itemData columns 4 and 5 to hp and mp, each
								// capped at its maximum: hp 90 of 100 plus 30 gives 100.
								GameCanvas.units[GameMenuScreen.targetMember].hp += GameResourceLoader.itemData[itemTable[0]][4];
								GameCanvas.units[GameMenuScreen.targetMember].mp += GameResourceLoader.itemData[itemTable[0]][5];
								if (GameCanvas.units[GameMenuScreen.targetMember].hp >= GameCanvas.units[GameMenuScreen.targetMember].maxHp) {
									GameCanvas.units[GameMenuScreen.targetMember].hp = GameCanvas.units[GameMenuScreen.targetMember].maxHp;
								}
								if (GameCanvas.units[GameMenuScreen.targetMember].mp >= GameCanvas.units[GameMenuScreen.targetMember].maxMp) {
									GameCanvas.units[GameMenuScreen.targetMember].mp = GameCanvas.units[GameMenuScreen.targetMember].maxMp;
									break;
								}
								break;
							}
							case 21: {
								// Types 21, 22 and 23 go to members 0, 1 and 2; sourceTab - 1 is
								// the slot, which is 0 on tab 1 where these types are listed.
								swapItem(0, GameMenuScreen.sourceTab - 1, GameMenuScreen.listIndex);
								break;
							}
							case 22: {
								swapItem(1, GameMenuScreen.sourceTab - 1, GameMenuScreen.listIndex);
								break;
							}
							case 23: {
								swapItem(2, GameMenuScreen.sourceTab - 1, GameMenuScreen.listIndex);
								break;
							}
							case 11:
							case 12:
							case 13:
							case 14:
							case 15: {
								// Types 11 to 15 go to the member chosen in the picker.
								swapItem(GameMenuScreen.targetMember, GameMenuScreen.sourceTab - 1, GameMenuScreen.listIndex);
								break;
							}
						}
						// Types below 10 other than 3 are consumed here; equipment is moved by
						// swapItem instead.
						if (itemType < 10 && itemType != 3) {
							ItemStore.removeItem(GameMenuScreen.itemSlots[GameMenuScreen.listIndex], itemType);
						}
						// Types 3 and 10, which are not consumed, get one message, other types
						// from 1 to 9 a second, and all remaining types a third.
						if (itemType == 10 || itemType == 3) {
							GameMenuScreen.message = "\u4f7f\u7528\u5931\u8d25";
						}
						else if (itemType > 0 && itemType < 10) {
							GameMenuScreen.message = "\u4f7f\u7528\u6210\u529f";
						}
						else {
							GameMenuScreen.message = "\u88c5\u5907\u6210\u529f";
						}
						loadEquipItems(GameMenuScreen.sourceTab);
						// Cursors reset after the reload since the used or worn row may be gone.
						GameMenuScreen.listOffset = (GameMenuScreen.listIndexRow = (GameMenuScreen.listIndex = 0));
						GameMenuScreen.bagScreenState = 3;
						break;
					}
					case 6: {
						GameMenuScreen.bagScreenState = 0;
						break;
					}
				}
				break;
			}
			case 3: {
				// Only keys 5 and 6 close the result message.
				switch (key) {
					case 1:
					case 2: {
						break;
					}
					case 5:
					case 6: {
						GameMenuScreen.bagScreenState = 0;
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Rebuilds itemSlots for a bag tab: tab 0 lists storeItems, tab 1 bag rows of types 21, 22 and
	 * 23 grouped in that order, and tabs 2 to 6 bag rows of the type for slot tab-1. Any other tab
	 * leaves itemSlots and itemCount as they were.
	 */
	private static void loadEquipItems(final int tab) {
		switch (tab) {
			case 0: {
				loadStoreItems(-1);
				break;
			}
			case 1: {
				final int[] types = { 21, 22, 23 };
				for (int i = 0; i < GameMenuScreen.itemSlots.length; ++i) {
					GameMenuScreen.itemSlots[i] = -1;
				}
				GameMenuScreen.itemCount = 0;
				for (int j = 0; j < types.length; ++j) {
					for (int k = 0; k < ItemStore.bagItems.length; ++k) {
						if (ItemStore.bagItems[k][1] == types[j]) {
							final int freeSlot = findFreeSlot();
							if (freeSlot != -1) {
								GameMenuScreen.itemSlots[freeSlot] = k;
							}
							++GameMenuScreen.itemCount;
						}
					}
				}
				break;
			}
			case 2:
			case 3:
			case 4:
			case 5:
			case 6: {
				loadItemsByType(GameMenuScreen.slotOffsets[tab - 1]);
				break;
			}
		}
	}

	/**
	 * Draws the bag list, adding the two-option popup in state 1 or the member picker in state 2;
	 * state 3 draws only the message box.
	 */
	private static void drawBagScreen(final Graphics graphics) {
		switch (GameMenuScreen.bagScreenState) {
		    case 0: {
		        GameMenuScreen.drawListPanel(graphics, GameMenuScreen.sourceTab, GameMenuScreen.listIndex, GameMenuScreen.listIndexRow, GameMenuScreen.listOffset);
		        break;
		    }
		    case 1: {
		        GameMenuScreen.drawListPanel(graphics, GameMenuScreen.sourceTab, GameMenuScreen.listIndex, GameMenuScreen.listIndexRow, GameMenuScreen.listOffset);
		        GameCanvas.drawFrame(graphics, 7, 106, 162, 51, 0);
		        GameCanvas.drawFrame(graphics, 30 + GameMenuScreen.bagAction * 70, 121, 43, 21, 1);
		        // Tab 0 labels the popup options with cells 3 and 4 of iconImages[6], other tabs
		        // with cells 0 and 4, so the first option reads differently for storeItems rows.
		        if (GameMenuScreen.sourceTab == 0) {
		            GameResourceLoader.drawOffsetImage(graphics, 0, 3 * GameMenuScreen.iconImages[6].getHeight() / 5, GameMenuScreen.iconImages[6].getWidth(), GameMenuScreen.iconImages[6].getHeight() / 5, 39, 125, GameMenuScreen.iconImages[6]);
		            GameResourceLoader.drawOffsetImage(graphics, 0, 4 * GameMenuScreen.iconImages[6].getHeight() / 5, GameMenuScreen.iconImages[6].getWidth(), GameMenuScreen.iconImages[6].getHeight() / 5, 109, 125, GameMenuScreen.iconImages[6]);
		        }
		        else {
		            GameResourceLoader.drawOffsetImage(graphics, 0, 0, GameMenuScreen.iconImages[6].getWidth(), GameMenuScreen.iconImages[6].getHeight() / 5, 39, 125, GameMenuScreen.iconImages[6]);
		            GameResourceLoader.drawOffsetImage(graphics, 0, 4 * GameMenuScreen.iconImages[6].getHeight() / 5, GameMenuScreen.iconImages[6].getWidth(), GameMenuScreen.iconImages[6].getHeight() / 5, 109, 125, GameMenuScreen.iconImages[6]);
		        }
		        break;
		    }
		    case 2: {
		        GameMenuScreen.drawListPanel(graphics, GameMenuScreen.sourceTab, GameMenuScreen.listIndex, GameMenuScreen.listIndexRow, GameMenuScreen.listOffset);
		        graphics.setClip(0, 0, 176, 204);
		        GameCanvas.drawFrame(graphics, 7, 80, 162, 110, 0);
		        GameCanvas.drawFrame(graphics, 24, 137, 128, 46, 1);
		        // The type is read from storeItems or bagItems depending on the tab, the same
		        // choice onBagKey makes.
		        final int itemType = (GameMenuScreen.sourceTab == 0) ? ItemStore.storeItems[GameMenuScreen.itemSlots[GameMenuScreen.listIndex]][1] : ItemStore.bagItems[GameMenuScreen.itemSlots[GameMenuScreen.listIndex]][1];
		        graphics.setClip(0, 0, 176, 204);
		        switch (itemType) {
		            case 21:
		            case 22:
		            case 23: {
		                GameCanvas.drawFrame(graphics, 61, 100, 54, 17, 1);
		                // Types 21 to 23 show only the owning member, cell itemType - 21 of
		                // iconImages[3], and preview the change on that member.
		                GameResourceLoader.drawOffsetImage(graphics, 0, GameMenuScreen.iconImages[3].getHeight() / 3 * (itemType - 21), GameMenuScreen.iconImages[3].getWidth(), GameMenuScreen.iconImages[3].getHeight() / 3, (176 - GameMenuScreen.iconImages[3].getWidth()) / 2, 102, GameMenuScreen.iconImages[3]);
		                drawStatChange(graphics, itemType - 21, GameMenuScreen.sourceTab - 1, itemType, GameMenuScreen.itemSlots[GameMenuScreen.listIndex], 43, 140);
		                break;
		            }
		            default: {
		                // Other types frame the target row at 86 + 14 * targetMember and list each
		                // active member 14 pixels apart.
		                GameCanvas.drawFrame(graphics, 61, 86 + 14 * GameMenuScreen.targetMember, 54, 17, 1);
		                for (int i = 0; i < GameCanvas.activeFighters; ++i) {
		                    GameResourceLoader.drawOffsetImage(graphics, 0, GameMenuScreen.iconImages[3].getHeight() / 3 * i, GameMenuScreen.iconImages[3].getWidth(), GameMenuScreen.iconImages[3].getHeight() / 3, (176 - GameMenuScreen.iconImages[3].getWidth()) / 2, 88 + i * 14, GameMenuScreen.iconImages[3]);
		                }
		                drawStatChange(graphics, GameMenuScreen.targetMember, GameMenuScreen.sourceTab - 1, itemType, GameMenuScreen.itemSlots[GameMenuScreen.listIndex], 43, 140);
		                break;
		            }
		        }
		        break;
		    }
		    case 3: {
		        drawMessageBox(graphics);
		        break;
		    }
		}
	}

	/**
	 * Shared list renderer for the bag and both shop lists; tab, cursor, row and top come from the
	 * caller's own cursor fields. Its chrome depends on whether GameCanvas.gameMode is 3, and its
	 * rows come from itemData, storeItems or bagItems depending on the mode and shopTab, which
	 * must agree with the loader that last filled itemSlots.
	 */
	private static void drawListPanel(final Graphics g, final int tab, final int cursor, final int row, final int top) {
	    g.setClip(0, 0, 176, 204);
	    // The tab marker is drawn steadily while a bag popup or picker is open or the sell
	    // quantity is being picked, and blinks with the 10-frame cycle while the bag list or the
	    // sell list has focus.
	    if (GameMenuScreen.state == 3 && GameCanvas.frameCycle(10) < 5 || GameMenuScreen.bagScreenState == 1 || GameMenuScreen.bagScreenState == 2
	            || GameCanvas.gameMode == 3 && GameMenuScreen.shopTab == 1 && GameCanvas.frameCycle(10) < 5
	            || GameMenuScreen.shopState == 3 && GameMenuScreen.shopTab == 1) {
	        // Marker x is 11 + tab * 22, one 22-pixel step per tab icon.
	        g.drawImage(GameMenuScreen.panelImages[2], 11 + tab * 22, 36, 20);
	    }
	    if (GameCanvas.gameMode == 3) {
	        GameCanvas.drawFrame(g, 19, 14, 43, 21, 1);
	        GameResourceLoader.drawOffsetImage(g, 0, 0 + GameMenuScreen.shopTab * GameMenuScreen.iconImages[9].getHeight() / 3, GameMenuScreen.iconImages[9].getWidth(), GameMenuScreen.iconImages[9].getHeight() / 3, 28, 18, GameMenuScreen.iconImages[9]);
	        g.drawImage(GameMenuScreen.panelImages[1], 102, 13, 20);
	        GameResourceLoader.drawDigits(g, ItemStore.gold, 102 + GameMenuScreen.panelImages[1].getWidth() + 2, 19, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);

	        GameMenuScreen.drawFramedBox(g, 12, 62, 148, 10, GameMenuScreen.frameImages[5], 3);
	        if (GameMenuScreen.shopTab == 0) {
	            GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[9].getHeight() / 3 << 1, GameMenuScreen.iconImages[9].getWidth(), GameMenuScreen.iconImages[9].getHeight() / 3, 122, 58, GameMenuScreen.iconImages[9]);
	        }
	        else {
	            GameResourceLoader.drawOffsetImage(g, 0, 0, GameMenuScreen.iconImages[7].getWidth(), GameMenuScreen.iconImages[7].getHeight() / 2, 127, 58, GameMenuScreen.iconImages[7]);
	            GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[5].getHeight() / 7 * tab, GameMenuScreen.iconImages[5].getWidth(), GameMenuScreen.iconImages[5].getHeight() / 7, 28, 58, GameMenuScreen.iconImages[5]);
	        }
	        g.setColor(15209984);
	        // Shop mode marks the cursor row with a rectangle instead of the highlighted box.
	        g.drawRect(12, 80 + row * 24, 148, 24);
	        if (GameMenuScreen.shopTab == 0) {
	            // In the buy list viewMode 0 shows a single page icon; viewMode 1 shows six page
	            // icons from panelImages[8] cells 1 to 6 at 25 + i * 22 and a marker at 22 + tab *
	            // 22.
	            switch (GameMenuScreen.viewMode) {
	                case 0: {
	                    GameResourceLoader.drawOffsetImage(g, 0, 0, GameMenuScreen.panelImages[8].getWidth(), GameMenuScreen.panelImages[8].getHeight() / 7, 81, 39, GameMenuScreen.panelImages[8]);
	                    GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[5].getHeight() / 7 * tab, GameMenuScreen.iconImages[5].getWidth(), GameMenuScreen.iconImages[5].getHeight() / 7, 28, 58, GameMenuScreen.iconImages[5]);
	                    break;
	                }
	                case 1: {
	                    if (GameCanvas.frameCycle(10) < 5 || GameMenuScreen.shopState == 3) {
	                        g.drawImage(GameMenuScreen.panelImages[2], 22 + tab * 22, 36, 20);
	                    }
	                    for (int i = 0; i < 6; ++i) {
	                        GameResourceLoader.drawOffsetImage(g, 0, (i + 1) * GameMenuScreen.panelImages[8].getHeight() / 7, GameMenuScreen.panelImages[8].getWidth(), GameMenuScreen.panelImages[8].getHeight() / 7, 25 + i * 22, 39, GameMenuScreen.panelImages[8]);
	                    }
	                    GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[5].getHeight() / 7 * (tab + 1), GameMenuScreen.iconImages[5].getWidth(), GameMenuScreen.iconImages[5].getHeight() / 7, 28, 58, GameMenuScreen.iconImages[5]);
	                    break;
	                }
	            }
	        }
	        else {
	            for (int i = 0; i < 7; ++i) {
	                GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.panelImages[8].getHeight() / 7 * i, GameMenuScreen.panelImages[8].getWidth(), GameMenuScreen.panelImages[8].getHeight() / 7, 14 + i * 22, 39, GameMenuScreen.panelImages[8]);
	            }
	        }
	        GameCanvas.drawProgressBar(g, 166, 81, 70, cursor, GameMenuScreen.itemCount);
	    }
	    else {
	        for (int i = 0; i < 7; ++i) {
	            GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.panelImages[8].getHeight() / 7 * i, GameMenuScreen.panelImages[8].getWidth(), GameMenuScreen.panelImages[8].getHeight() / 7, 14 + i * 22, 39, GameMenuScreen.panelImages[8]);
	        }
	        GameMenuScreen.drawFramedBox(g, 12, 62, 148, 10, GameMenuScreen.frameImages[5], 3);
	        GameResourceLoader.drawOffsetImage(g, 0, 0, GameMenuScreen.iconImages[7].getWidth(), GameMenuScreen.iconImages[7].getHeight() / 2, 127, 58, GameMenuScreen.iconImages[7]);
	        GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[5].getHeight() / 7 * tab, GameMenuScreen.iconImages[5].getWidth(), GameMenuScreen.iconImages[5].getHeight() / 7, 58, 58, GameMenuScreen.iconImages[5]);
	        for (int i = 0; i < GameMenuScreen.pageRows; ++i) {
	            GameMenuScreen.drawFramedBox(g, 12, 80 + i * 24, 114, 24, GameMenuScreen.frameImages[3], 2);
	            GameMenuScreen.drawFramedBox(g, 125, 80 + i * 24, 29, 24, GameMenuScreen.frameImages[3], 2);
	        }
	        // The cursor row is highlighted only when a screen has focus; the tab-bar preview has
	        // none.
	        if (GameMenuScreen.state != 0) {
	            GameMenuScreen.drawFramedBox(g, 12, 80 + row * 24, 114, 24, GameMenuScreen.frameImages[4], 2);
	            GameMenuScreen.drawFramedBox(g, 125, 80 + row * 24, 29, 24, GameMenuScreen.frameImages[4], 2);
	        }
	        GameCanvas.drawProgressBar(g, 162, 81, 70, cursor, GameMenuScreen.itemCount);
	        GameMenuScreen.drawFramedBox(g, 12, 160, 153, 24, GameMenuScreen.frameImages[4], 2);
	    }
	    g.setClip(0, 0, 176, 204);

	    int drawn = 0;

	    // Modes 2 and 3 with the sell tab list owned items. Any other combination lists shop
	    // entries from itemData.
	    if (GameCanvas.gameMode != 2 && (GameCanvas.gameMode != 3 || GameMenuScreen.shopTab != 1)) {
	        // 商店购买列表
	        for (int index = top; index < GameMenuScreen.itemCount; ++index) {
	            // itemSlots hold itemData row indices here, not bag indices, so the same array
	            // changes meaning with the last loader called.
	            final int[] item = GameResourceLoader.itemData[GameMenuScreen.itemSlots[index]];
	            // A row is drawn only when the entry's first column is not -1 and fewer than
	            // pageRows rows are drawn; unlike the equipment list, skipped entries do not use
	            // up a row.
	            if (item[0] != -1 && drawn < GameMenuScreen.pageRows) {
	                g.setClip(0, 0, 176, 204);
	                pickRarityColor(item[0]);
	                GameCanvas.drawOutlinedText(g, GameResourceLoader.itemTexts[item[0]], 25, 84 + drawn * 24, 3149840, GameMenuScreen.itemColor, 20);
	                // Column 3 of the itemData row is drawn after the gold icon's width, the same
	                // column drawShopPanel multiplies into shopTotal.
	                GameResourceLoader.drawDigits(g, item[3], 102 + GameMenuScreen.panelImages[1].getWidth() + 2, 87 + drawn * 24, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
	                ++drawn;
	                // The narrower clip from x 15, 138 wide, keeps the description inside the
	                // lower box.
	                g.setClip(15, 0, 138, 204);
	                if (index == cursor) {
	                    switch (GameMenuScreen.viewMode) {
	                        case 0: {
	                            // Descriptions narrower than 138 pixels are drawn still; longer
	                            // ones move 2 pixels left per frame and restart at -30 once the
	                            // offset reaches the text width, so a 200-pixel text takes (200 +
	                            // 30) / 2 = 115 frames per pass.
	                            if (GameCanvas.smallFont.stringWidth(GameResourceLoader.itemTexts[item[item.length - 1]]) < 138) {
	                                GameCanvas.drawOutlinedText(g, GameResourceLoader.itemTexts[item[item.length - 1]], 15, 164, -1, 0, 20);
	                                break;
	                            }
	                            GameMenuScreen.descriptionScrollX += 2;
	                            if (GameMenuScreen.descriptionScrollX >= GameCanvas.smallFont.stringWidth(GameResourceLoader.itemTexts[item[item.length - 1]])) {
	                                GameMenuScreen.descriptionScrollX = -30;
	                            }
	                            GameCanvas.drawOutlinedText(g, GameResourceLoader.itemTexts[item[item.length - 1]], 15 - GameMenuScreen.descriptionScrollX, 164, -1, 0, 20);
	                            break;
	                        }
	                        case 1: {
	                        	// viewMode 1 shows the item's stat bonuses instead of a
	                        	// description.
	                        	drawItemStats(g, item[1], item[0], 15, 156);
	                            break;
	                        }
	                    }
	                }
	            }
	        }

	    }
	    else {
	        // 背包物品列表
	        for (int index = top; index < GameMenuScreen.itemCount; ++index) {
	            final int[] item;
	            final int count;
	            // Tab 0 reads storeItems with the count in column 4 and the description text index
	            // in column 3; other tabs read bagItems with the count in the last column.
	            if (tab == 0) {
	                item = ItemStore.storeItems[GameMenuScreen.itemSlots[index]];
	                count = item[4];
	            }
	            else {
	                item = ItemStore.bagItems[GameMenuScreen.itemSlots[index]];
	                count = item[item.length - 1];
	            }
	            if (item[0] != -1 && drawn < GameMenuScreen.pageRows) {
	                g.setClip(0, 0, 176, 204);
	                pickRarityColor(item[0]);
	                GameCanvas.drawOutlinedText(g, GameResourceLoader.itemTexts[item[0]], 25, 84 + drawn * 24, 3149840, GameMenuScreen.itemColor, 20);
	                // Counts move 3 pixels left per extra digit: 7 starts at 136, 12 at 133 and
	                // 100 at 130.
	                GameResourceLoader.drawDigits(g, count, 136 - (new StringBuffer().append("").append(count).toString().length() - 1) * 3, 87 + drawn * 24, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
	                ++drawn;
	                // Details for the highlighted row appear only when a screen has focus or in
	                // shop mode.
	                if ((GameMenuScreen.state != 0 || GameCanvas.gameMode == 3) && index == cursor) {
	                    if (tab == 0) {
	                        g.setClip(15, 0, 138, 204);
	                        if (GameCanvas.smallFont.stringWidth(GameResourceLoader.itemTexts[item[3]]) < 138) {
	                            GameCanvas.drawOutlinedText(g, GameResourceLoader.itemTexts[item[3]], 15, 164, -1, 0, 20);
	                        }
	                        else {
	                            GameMenuScreen.descriptionScrollX += 2;
	                            if (GameMenuScreen.descriptionScrollX >= GameCanvas.smallFont.stringWidth(GameResourceLoader.itemTexts[item[3]])) {
	                                GameMenuScreen.descriptionScrollX = -30;
	                            }
	                            GameCanvas.drawOutlinedText(g, GameResourceLoader.itemTexts[item[3]], 15 - GameMenuScreen.descriptionScrollX, 164, -1, 0, 20);
	                        }
	                    }
	                    else {
	                    	drawItemStats(g, item[1], item[0], 23, 165);
	                    }
	                }
	            }
	        }
	    }
	}

	/**
	 * Draws one item's bonuses in a single row, 47 pixels per column. Types 1 and 2 show the heal
	 * amount from column 4 or 5, types 11 to 15 each non-zero column from 5 to 12 in order, and
	 * types 21 to 23 columns 5 to 7 as attack, magic and hitRate.
	 */
	private static void drawItemStats(final Graphics g, final int type, final int itemId, final int x, final int y) {
		switch (type) {
			case 1: {
				drawStatIcon(g, x, y, 6);
				GameResourceLoader.drawDigits(g, GameResourceLoader.itemData[itemId][4], x + 47 + 2, y + 2, GameMenuScreen.iconImages[4].getWidth() / 11,
					GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
				break;
			}
			case 2: {
				drawStatIcon(g, x, y, 7);
				GameResourceLoader.drawDigits(g, GameResourceLoader.itemData[itemId][5], x + 47 + 2, y + 2, GameMenuScreen.iconImages[4].getWidth() / 11,
					GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
				break;
			}
			case 11:
			case 12:
			case 13:
			case 14:
			case 15: {
				int column = 0;
				final int[] bonuses = new int[3];
				for (int stat = 5; stat <= 12; ++stat) {
					if (GameResourceLoader.itemData[itemId][stat] != 0) {
						bonuses[column] = GameResourceLoader.itemData[itemId][stat];
						switch (stat) {
							case 5: {
								drawStatIcon(g, x + column * 47, y, 1);
								break;
							}
							case 6: {
								drawStatIcon(g, x + column * 47, y, 0);
								break;
							}
							case 7: {
								drawStatIcon(g, x + column * 47, y, 3);
								break;
							}
							case 8: {
								drawStatIcon(g, x + column * 47, y, 5);
								break;
							}
							case 9: {
								drawStatIcon(g, x + column * 47, y, 4);
								break;
							}
							case 10: {
								drawStatIcon(g, x + column * 47, y, 2);
								break;
							}
							case 11: {
								drawStatIcon(g, x + column * 47, y, 9);
								break;
							}
							case 12: {
								drawStatIcon(g, x + column * 47, y, 10);
								break;
							}
						}
						// The digits follow the icon's width plus 2, inside the column's 47
						// pixels.
						GameResourceLoader.drawDigits(g, bonuses[column], x + column * 47 + GameMenuScreen.iconImages[2].getWidth() + 2, y + 2, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
						++column;
					}
				}
				break;
			}
			case 21:
			case 22:
			case 23: {
				drawStatIcon(g, x, y, 0);
				GameResourceLoader.drawDigits(g, GameResourceLoader.itemData[itemId][5], x + GameMenuScreen.iconImages[2].getWidth() + 1, y + 2, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
				drawStatIcon(g, x + 47, y, 5);
				GameResourceLoader.drawDigits(g, GameResourceLoader.itemData[itemId][6], x + 47 + GameMenuScreen.iconImages[2].getWidth() + 1, y + 2, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
				drawStatIcon(g, x + 94, y, 4);
				GameResourceLoader.drawDigits(g, GameResourceLoader.itemData[itemId][7], x + 94 + GameMenuScreen.iconImages[2].getWidth() + 1, y + 2, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
				// In shop mode the owning member's cell is added 20 pixels below the stat row: at
				// (15, 176) for the buy list, whose row sits at y 156, and at (23, 185) for the
				// sell list, whose row sits at y 165.
				if (GameCanvas.gameMode == 3) {
					if (GameMenuScreen.shopTab == 0) {
						switch (type) {
							case 21: {
								GameResourceLoader.drawOffsetImage(g, 0, 0, GameMenuScreen.iconImages[3].getWidth(), GameMenuScreen.iconImages[3].getHeight() / 3, 15, 176, GameMenuScreen.iconImages[3]);
								break;
							}
							case 22: {
								GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[3].getHeight() / 3, GameMenuScreen.iconImages[3].getWidth(), GameMenuScreen.iconImages[3].getHeight() / 3, 15, 176, GameMenuScreen.iconImages[3]);
								break;
							}
							case 23: {
								GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[3].getHeight() / 3 << 1, GameMenuScreen.iconImages[3].getWidth(), GameMenuScreen.iconImages[3].getHeight() / 3, 15, 176, GameMenuScreen.iconImages[3]);
								break;
							}
						}
					}
					else {
						switch (type) {
							case 21: {
								GameResourceLoader.drawOffsetImage(g, 0, 0, GameMenuScreen.iconImages[3].getWidth(), GameMenuScreen.iconImages[3].getHeight() / 3, 23, 185, GameMenuScreen.iconImages[3]);
								break;
							}
							case 22: {
								GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[3].getHeight() / 3, GameMenuScreen.iconImages[3].getWidth(), GameMenuScreen.iconImages[3].getHeight() / 3, 23, 185, GameMenuScreen.iconImages[3]);
								break;
							}
							case 23: {
								GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[3].getHeight() / 3 << 1, GameMenuScreen.iconImages[3].getWidth(), GameMenuScreen.iconImages[3].getHeight() / 3, 23, 185, GameMenuScreen.iconImages[3]);
								break;
							}
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Draws a scaled-down GameClock.tileMap with a blinking party marker, green and red markers
	 * from GameCanvas.grid rows 0 and 1, door markers, and map points of kind 0.
	 */
	private static void drawMinimap(final Graphics g) {
		int scale;
		// scale is the smaller of 144 / columns and 116 / rows, so the whole map fits in 144 by
		// 116 pixels: a 48 by 29 map gives 144/48 = 3 and 116/29 = 4, so scale 3.
		if (144 / GameClock.tileMap[0].length >= 116 / GameClock.tileMap.length) {
			scale = 116 / GameClock.tileMap.length;
		}
		else {
			scale = 144 / GameClock.tileMap[0].length;
		}
		// The +2 leaves one pixel each side inside the outline drawn below.
		final int mapWidth = GameClock.tileMap[0].length * scale + 2;
		final int mapHeight = GameClock.tileMap.length * scale + 2;
		final int greenCount = GameCanvas.grid[0].length;
		final int redCount = GameCanvas.grid[1].length;
		final int doorCount = Door.doors.length;
		final int pointCount = MapPoint.points.length;
		final int[] greenX = new int[greenCount];
		final int[] greenY = new int[greenCount];
		final int[] redX = new int[redCount];
		final int[] redY = new int[redCount];
		final int[] doorX = new int[doorCount];
		final int[] doorY = new int[doorCount];
		final int[] pointX = new int[pointCount];
		final int[] pointY = new int[pointCount];
		GameCanvas.drawFrame(g, 7, 42, 162, 146, 0);
		// mapTop centres the map vertically in the 146-pixel frame that starts at y 42.
		final int mapTop = 42 + (146 - mapHeight >> 1);

		// Pixel positions are turned into map pixels from 16-pixel tiles: whole tiles times scale,
		// plus 0 on an exact tile edge, 1 when the remainder is under 16 / scale and 2 otherwise.
		// With scale 3, posX 52 is tile 3 with remainder 4, giving 9 + 1 = 10.
		int playerX = GameCanvas.partySprites[0].posX / 16 * scale + ((GameCanvas.partySprites[0].posX % 16 == 0) ? 0 : ((GameCanvas.partySprites[0].posX % 16 < 16 / scale) ? 1 : 2));
		int playerY = GameCanvas.partySprites[0].posY / 16 * scale + ((GameCanvas.partySprites[0].posY % 16 == 0) ? 0 : ((GameCanvas.partySprites[0].posY % 16 < 16 / scale) ? 1 : 2));

		// When the airship is active its position replaces the party leader's for the blinking
		// marker.
		if (GameCanvas.airship.active) {
			playerX = GameCanvas.airship.posX / 16 * scale + ((GameCanvas.airship.posX % 16 == 0) ? 0 : ((GameCanvas.airship.posX % 16 < 16 / scale) ? 1 : 2));
			playerY = GameCanvas.airship.posY / 16 * scale + ((GameCanvas.airship.posY % 16 == 0) ? 0 : ((GameCanvas.airship.posY % 16 < 16 / scale) ? 1 : 2));
		}
		g.setClip(0, 0, 176, 204);
		g.setColor(16761035);
		g.drawRect((176 - mapWidth) / 2 - 1, mapTop - 2, mapWidth + 2, mapHeight + 2);
		// The player marker alternates between two colours every half of the 10-frame cycle.
		if (GameCanvas.frameCycle(10) < 5) {
			g.setColor(0);
		}
		else {
			g.setColor(-1);
		}
		g.fillRect(playerX + (176 - mapWidth >> 1) - 2, playerY + mapTop - 3, 5, 5);
		for (int i = 0; i < greenCount; ++i) {
			greenX[i] = GameCanvas.grid[0][i].posX / 16 * scale + ((GameCanvas.grid[0][i].posX % 16 == 0) ? 0 : ((GameCanvas.grid[0][i].posX % 16 < 16 / scale) ? 1 : 2));
			greenY[i] = GameCanvas.grid[0][i].posY / 16 * scale + ((GameCanvas.grid[0][i].posY % 16 == 0) ? 0 : ((GameCanvas.grid[0][i].posY % 16 < 16 / scale) ? 1 : 2));
			// A marker at 0 on either axis, or an inactive one, is not drawn.
			if (greenX[i] != 0 && greenY[i] != 0 && GameCanvas.grid[0][i].active) {
				g.setColor(65280);
				g.fillRect(greenX[i] + (176 - mapWidth >> 1) - 1, greenY[i] + mapTop - 2, 4, 4);
			}
			redX[i] = GameCanvas.grid[1][i].posX / 16 * scale + ((GameCanvas.grid[1][i].posX % 16 == 0) ? 0 : ((GameCanvas.grid[1][i].posX % 16 < 16 / scale) ? 1 : 2));
			redY[i] = GameCanvas.grid[1][i].posY / 16 * scale + ((GameCanvas.grid[1][i].posY % 16 == 0) ? 0 : ((GameCanvas.grid[1][i].posY % 16 < 16 / scale) ? 1 : 2));
			if (redX[i] != 0 && redY[i] != 0 && GameCanvas.grid[1][i].active) {
				g.setColor(16711680);
				g.fillRect(redX[i] + (176 - mapWidth >> 1) - 1, redY[i] + mapTop - 2, 4, 4);
			}
		}
		for (int i = 0; i < doorCount; ++i) {
			doorX[i] = Door.doors[i].posX / 16 * scale + ((Door.doors[i].posX % 16 == 0) ? 0 : ((Door.doors[i].posX % 16 < 16 / scale) ? 1 : 2));
			doorY[i] = Door.doors[i].posY / 16 * scale + ((Door.doors[i].posY % 16 == 0) ? 0 : ((Door.doors[i].posY % 16 < 16 / scale) ? 1 : 2));
			// Doors and points are clamped inside the map frame, so off-map entries still show
			// at the border.
			if (doorX[i] < 0) {
				doorX[i] = 0;
			}
			if (doorX[i] > mapWidth - 4) {
				doorX[i] = mapWidth - 4;
			}
			if (doorY[i] < 0) {
				doorY[i] = 0;
			}
			if (doorY[i] > mapHeight - 4) {
				doorY[i] = mapHeight - 4;
			}
			g.setColor(65535);
			g.fillRect(doorX[i] + (176 - mapWidth >> 1) - 1, doorY[i] + mapTop - 2, 4, 4);
		}
		for (int i = 0; i < pointCount; ++i) {
			pointX[i] = MapPoint.points[i].posX / 16 * scale + ((MapPoint.points[i].posX % 16 == 0) ? 0 : ((MapPoint.points[i].posX % 16 < 16 / scale) ? 1 : 2));
			pointY[i] = MapPoint.points[i].posY / 16 * scale + ((MapPoint.points[i].posY % 16 == 0) ? 0 : ((MapPoint.points[i].posY % 16 < 16 / scale) ? 1 : 2));
			if (pointX[i] < 0) {
				pointX[i] = 0;
			}
			if (pointX[i] > mapWidth - 4) {
				pointX[i] = mapWidth - 4;
			}
			if (pointY[i] < 0) {
				pointY[i] = 0;
			}
			if (pointY[i] > mapHeight - 4) {
				pointY[i] = mapHeight - 4;
			}
			// All points are clamped, but only those of kind 0 are drawn.
			if (MapPoint.points[i].kind == 0) {
				g.setColor(16766720);
				g.fillRect(pointX[i] + (176 - mapWidth >> 1) - 1, pointY[i] + mapTop - 2, 4, 4);
			}
		}
	}

	/**
	 * Draws the task screen: when SceneManager.getStatus() is 1, the task's title and wrapped body
	 * from GameCanvas.textTable rows 0 and 1 plus a hint from SceneManager; otherwise one fixed
	 * line. A null textTable leaves only the empty frames.
	 */
	private static void drawTaskScreen(final Graphics g) {
		GameMenuScreen.drawFramedBox(g, 20, 46, 136, 10, GameMenuScreen.frameImages[5], 3);
		GameMenuScreen.drawFramedBox(g, 20, 58, 136, 94, GameMenuScreen.frameImages[3], 2);
		GameMenuScreen.drawFramedBox(g, 20, 170, 136, 24, GameMenuScreen.frameImages[4], 2);
		if (SceneManager.getStatus() == 1) {
			if (GameCanvas.textTable == null) {
				return;
			}
			GameCanvas.drawOutlinedText(g, GameCanvas.textTable[0][SceneManager.currentTask], 88, 40, 3149840, -1, 17);
			GameCanvas.drawWrappedText(g, GameCanvas.textTable[1][SceneManager.currentTask], 26, 61, 7, 20);

			SceneManager.drawHint(g, 26, 133);
		}
		else {
			GameCanvas.drawOutlinedText(g, "\u5f53\u524d\u65e0\u4efb\u52a1", 88, 40, 3149840, -1, 17);
		}
	}

	/**
	 * Save/settings key handling by subState. Saving calls saveGame and then saveSlotTime, and
	 * only when both return true is the success text set before state 6 shows it.
	 */
	private static void onSaveKey(final int key) {
	    switch (GameMenuScreen.subState) {
	        case 0: {
	            switch (key) {
	                case 1: {
	                    // Key 1 on the first option returns to the tab bar, as on the equipment
	                    // slots.
	                    if (GameMenuScreen.menuSubIndex == 0) {
	                        GameMenuScreen.state = 0;
	                    }
	                    GameMenuScreen.menuSubIndex = GameResourceLoader.stepDownClamped(0, GameMenuScreen.menuSubIndex);
	                    break;
	                }
	                case 2: {
	                    GameMenuScreen.menuSubIndex = GameResourceLoader.stepUpClamped(4, GameMenuScreen.menuSubIndex);
	                    break;
	                }
	                case 6: {
	                    GameMenuScreen.menuSubIndex = 0;
	                    GameMenuScreen.state = 0;
	                    break;
	                }
	                case 5: {
	                    switch (GameMenuScreen.menuSubIndex) {
	                        case 0: {
	                            // loadSlotTimes runs each time a slot list opens, and the slot
	                            // cursor starts at 0.
	                            GameResourceLoader.loadSlotTimes();
	                            GameMenuScreen.subState = 1;
	                            GameMenuScreen.saveSlotIndex = 0;
	                            break;
	                        }
	                        case 1: {
	                            GameResourceLoader.loadSlotTimes();
	                            GameMenuScreen.subState = 2;
	                            GameMenuScreen.loadSlotIndex = 0;
	                            break;
	                        }
	                        case 2: {
	                            GameMenuScreen.subState = 3;
	                            break;
	                        }
	                        case 3: {
	                            // helpLines is rebuilt from helpText with width 132 each time the
	                            // help opens, and drawSaveScreen reads it.
	                            GameCanvas.helpLines = GameResourceLoader.wrapText(GameCanvas.helpText, GameCanvas.smallFont, 132, '@');
	                            GameMenuScreen.subState = 4;
	                            break;
	                        }
	                        // Option 4 resets every menu index, returns the menu to the tab bar,
	                        // switches GameCanvas to state 3 and plays sound 3.
	                        case 4: {
	                            GameMenuScreen.subState = 0;
	                            GameMenuScreen.state = 0;
	                            GameMenuScreen.menuIndex = (GameMenuScreen.menuSubIndex = 0);
	                            GameCanvas.changeState(3);
	                            GameCanvas.subMenuState = 0;
	                            Sound.play(3);
	                            break;
	                        }
	                    }
	                    break;
	                }
	            }
	            break;
	        }
	        case 1: {
	            switch (key) {
	                case 1: {
	                    GameMenuScreen.saveSlotIndex = GameResourceLoader.cycleDown(0, GameResourceLoader.saveSlotNames.length - 1, GameMenuScreen.saveSlotIndex);
	                    break;
	                }
	                case 2: {
	                    GameMenuScreen.saveSlotIndex = GameResourceLoader.cycleUp(0, GameResourceLoader.saveSlotNames.length - 1, GameMenuScreen.saveSlotIndex);
	                    break;
	                }
	                case 5: {
	                    // A slot whose info string is non-empty asks before overwriting; an unused
	                    // slot is saved at once. The && skips saveSlotTime when saveGame fails.
	                    if (!GameResourceLoader.saveSlotInfos[GameMenuScreen.saveSlotIndex].equals("")) {
	                        GameMenuScreen.confirmIndex = 0;
	                        GameMenuScreen.subState = 7;
	                    }
	                    else {
	                        if (GameResourceLoader.saveGame(GameMenuScreen.saveSlotIndex) && GameResourceLoader.saveSlotTime(GameMenuScreen.saveSlotIndex)) {
	                            GameMenuScreen.message = "\u4fdd\u5b58\u6210\u529f";
	                        }
	                        else {
	                            GameMenuScreen.message = "\u5b58\u50a8\u5931\u8d25";
	                        }
	                        GameMenuScreen.subState = 6;
	                        break;
	                    }
	                    break;
	                }
	                case 6: {
	                    GameMenuScreen.subState = 0;
	                    break;
	                }
	            }
	            break;
	        }
	        case 2: {
	            switch (key) {
	                case 1: {
	                    GameMenuScreen.loadSlotIndex = GameResourceLoader.cycleDown(0, GameResourceLoader.saveSlotNames.length - 1, GameMenuScreen.loadSlotIndex);
	                    break;
	                }
	                case 2: {
	                    GameMenuScreen.loadSlotIndex = GameResourceLoader.cycleUp(0, GameResourceLoader.saveSlotNames.length - 1, GameMenuScreen.loadSlotIndex);
	                    break;
	                }
	                case 6: {
	                    GameMenuScreen.subState = 0;
	                    break;
	                }
	                case 5: {
	                    // Loading an unused slot is ignored; a used one loads and returns the menu
	                    // to the tab bar.
	                    if (!GameResourceLoader.saveSlotInfos[GameMenuScreen.loadSlotIndex].equals("")) {
	                        GameCanvas.loadSave(GameMenuScreen.loadSlotIndex);
	                        GameMenuScreen.menuSubIndex = 0;
	                        GameMenuScreen.state = 0;
	                        GameMenuScreen.subState = 0;
	                        break;
	                    }
	                    break;
	                }
	            }
	            break;
	        }
	        case 3: {
	            switch (key) {
	                case 1:
	                case 5:
	                case 6: {
	                    GameMenuScreen.subState = 0;
	                    break;
	                }
	                case 3: {
	                    // Volume steps down by 10; reaching 0 turns sound off and stops playback.
	                    Sound.changeVolume(-10);
	                    if (Sound.volume == 0) {
	                        Sound.enabled = false;
	                        Sound.stop();
	                        break;
	                    }
	                    break;
	                }
	                case 4: {
	                    // Raising the volume from zero restarts playback at level 0 first, so
	                    // changeVolume then starts from silence.
	                    if (Sound.volume == 0) {
	                        Sound.enabled = true;
	                        Sound.play(4);
	                        Sound.volumeControl.setLevel(0);
	                        Sound.volume = 0;
	                    }
	                    Sound.changeVolume(10);
	                    break;
	                }
	            }
	            break;
	        }
	        case 4: {
	            switch (key) {
	                case 1: {
	                    // Scrolling does nothing when the help fits in saveVisibleRows lines;
	                    // otherwise scrollIndex stays within 0..helpLines.length -
	                    // saveVisibleRows, so 12 lines give 0 to 7.
	                    if (GameCanvas.helpLines.length - GameMenuScreen.saveVisibleRows <= 0) {
	                        break;
	                    }
	                    GameMenuScreen.scrollIndex = GameResourceLoader.stepDownClamped(0, GameMenuScreen.scrollIndex);
	                    break;
	                }
	                case 2: {
	                    if (GameCanvas.helpLines.length - GameMenuScreen.saveVisibleRows <= 0) {
	                        break;
	                    }
	                    GameMenuScreen.scrollIndex = GameResourceLoader.stepUpClamped(GameCanvas.helpLines.length - GameMenuScreen.saveVisibleRows, GameMenuScreen.scrollIndex);
	                    break;
	                }
	                case 6:
	                case 5: {
	                    GameMenuScreen.scrollIndex = 0;
	                    GameMenuScreen.subState = 0;
	                    break;
	                }
	            }
	            break;
	        }
	        case 6: {
	            // Any non-zero key closes the result message; key 0 leaves it up.
	            if (key != 0) {
	                if (GameMenuScreen.message.endsWith("\u5931\u8d25")) {
	                    // 失败后回到存档位列表
	                    GameMenuScreen.subState = 1;
	                    break;
	                }
	                // Any other message returns to the option list.
	                GameMenuScreen.subState = 0;
	                break;
	            }
	            break;
	        }
	        case 5: {
	            break;
	        }
	        case 7: {
	            switch (key) {
	                case 1: {
	                    break;
	                }
	                case 3: {
	                    GameMenuScreen.confirmIndex = GameResourceLoader.cycleDown(0, 1, GameMenuScreen.confirmIndex);
	                    break;
	                }
	                case 4: {
	                    GameMenuScreen.confirmIndex = GameResourceLoader.cycleUp(0, 1, GameMenuScreen.confirmIndex);
	                    break;
	                }
	                case 6: {
	                    GameMenuScreen.subState = 1;
	                    break;
	                }
	                case 5: {
	                    if (GameMenuScreen.confirmIndex == 0) {
	                        // Same save sequence as an unused slot: both calls must succeed for
	                        // the success text.
	                        if (GameResourceLoader.saveGame(GameMenuScreen.saveSlotIndex) && GameResourceLoader.saveSlotTime(GameMenuScreen.saveSlotIndex)) {
	                            GameMenuScreen.message = "\u4fdd\u5b58\u6210\u529f";
	                        }
	                        else {
	                            GameMenuScreen.message = "\u5b58\u50a8\u5931\u8d25";
	                        }
	                        GameMenuScreen.subState = 6;
	                        break;
	                    }
	                    // Choice 1 returns to the slot list without saving.
	                    GameMenuScreen.subState = 1;
	                    break;
	                }
	            }
	            break;
	        }
	    }
	}

	/**
	 * Draws the save/settings screen for subState. States 1, 2 and 7 share the slot list, and 7
	 * adds the overwrite prompt on top.
	 */
	private static void drawSaveScreen(final Graphics g) {
	    switch (GameMenuScreen.subState) {
	        case 0: {
	            for (int i = 0; i < 5; ++i) {
	                // The option highlight shows only while state is 6, so the tab-bar preview has
	                // none.
	                if (i == GameMenuScreen.menuSubIndex && GameMenuScreen.state == 6) {
	                    GameMenuScreen.drawFramedBox(g, 24, 53 + i * 26, 126, 21, GameMenuScreen.frameImages[4], 3);
	                }
	                else {
	                    GameMenuScreen.drawFramedBox(g, 24, 53 + i * 26, 126, 21, GameMenuScreen.frameImages[3], 3);
	                }
	                GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[8].getHeight() / 5 * i, GameMenuScreen.iconImages[8].getWidth(), GameMenuScreen.iconImages[8].getHeight() / 5, (176 - GameMenuScreen.iconImages[8].getWidth()) / 2, 57 + i * 26, GameMenuScreen.iconImages[8]);
	            }
	            break;
	        }
	        case 1:
	        case 2:
	        case 7: {
	            GameMenuScreen.drawFramedBox(g, 20, 46, 136, 10, GameMenuScreen.frameImages[5], 3);
	            int selected = 0;
	            // The header cell and the highlighted slot follow loadSlotIndex in state 2 and
	            // saveSlotIndex in states 1 and 7.
	            if (GameMenuScreen.subState != 1 && GameMenuScreen.subState != 7) {
	                selected = GameMenuScreen.loadSlotIndex;
	                GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[8].getHeight() / 5, GameMenuScreen.iconImages[8].getWidth(), GameMenuScreen.iconImages[8].getHeight() / 5, (176 - GameMenuScreen.iconImages[8].getWidth()) / 2, 41, GameMenuScreen.iconImages[8]);
	            }
	            else {
	                selected = GameMenuScreen.saveSlotIndex;
	                GameResourceLoader.drawOffsetImage(g, 0, 0, GameMenuScreen.iconImages[8].getWidth(), GameMenuScreen.iconImages[8].getHeight() / 5, (176 - GameMenuScreen.iconImages[8].getWidth()) / 2, 41, GameMenuScreen.iconImages[8]);
	            }
	            for (int j = 0; j < GameResourceLoader.saveSlotNames.length; ++j) {
	                if (selected == j) {
	                    GameMenuScreen.drawFramedBox(g, 20, 64 + j * 26, 136, 24, GameMenuScreen.frameImages[4], 3);
	                }
	                else {
	                    GameMenuScreen.drawFramedBox(g, 20, 64 + j * 26, 136, 24, GameMenuScreen.frameImages[3], 3);
	                }
	                GameCanvas.drawOutlinedText(g, GameResourceLoader.saveSlotNames[j], 88, 67 + j * 26, 3149840, -1, 17);
	            }
	            GameMenuScreen.drawFramedBox(g, 20, 150, 136, 40, GameMenuScreen.frameImages[4], 3);
	            // The info box shows a fixed text for a slot whose info string is empty and the
	            // info string otherwise.
	            if (GameResourceLoader.saveSlotInfos[selected].equals("")) {
	                GameCanvas.drawOutlinedText(g, "\u5b58\u6863\u4e3a\u7a7a", 88, 160, 3149840, -1, 17);
	            }
	            else {
	                GameCanvas.drawOutlinedText(g, GameResourceLoader.saveSlotInfos[selected], 88, 160, 3149840, -1, 17);
	            }
	            if (GameMenuScreen.subState == 7) {
	                GameCanvas.drawFrame(g, 7, 91, 162, 51, 0);
	                GameCanvas.drawOutlinedText(g, "\u662f\u5426\u8986\u76d6\u539f\u5b58\u6863\uff1f", 88, 102, 0, 16711680, 17);
	                break;
	            }
	            break;
	        }
	        case 3: {
	            GameMenuScreen.drawFramedBox(g, 20, 46, 136, 10, GameMenuScreen.frameImages[5], 3);
	            GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[8].getHeight() / 5 << 1, GameMenuScreen.iconImages[8].getWidth(), GameMenuScreen.iconImages[8].getHeight() / 5, (176 - GameMenuScreen.iconImages[8].getWidth()) / 2, 41, GameMenuScreen.iconImages[8]);
	            g.drawImage(GameMenuScreen.panelImages[9], 88, 100, 17);
	            // The fill is panelImages[10] clipped to volume percent of its width, starting 14
	            // pixels into the centred frame; at volume 50 a 100-pixel fill shows 50 pixels.
	            g.setClip((176 - GameMenuScreen.panelImages[9].getWidth()) / 2 + 14, 100, Sound.volume * GameMenuScreen.panelImages[10].getWidth() / 100, GameMenuScreen.panelImages[10].getHeight());
	            g.drawImage(GameMenuScreen.panelImages[10], 88, 100, 17);
	            break;
	        }
	        case 4: {
	            GameMenuScreen.drawFramedBox(g, 20, 46, 136, 10, GameMenuScreen.frameImages[5], 3);
	            GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[8].getHeight() / 5 * 3, GameMenuScreen.iconImages[8].getWidth(), GameMenuScreen.iconImages[8].getHeight() / 5, (176 - GameMenuScreen.iconImages[8].getWidth()) / 2, 41, GameMenuScreen.iconImages[8]);
	            GameMenuScreen.drawFramedBox(g, 20, 62, 136, 124, GameMenuScreen.frameImages[3], 2);
	            // Always draws saveVisibleRows lines, so GameCanvas.helpLines needs at least that many
	            // entries.
	            for (int k = 0; k < GameMenuScreen.saveVisibleRows; ++k) {
	                GameCanvas.drawOutlinedText(g, GameCanvas.helpLines[k + GameMenuScreen.scrollIndex], 88, 66 + GameCanvas.smallFont.getHeight() * k, 3149840, -1, 17);
	            }
	            // The progress bar total is the number of scroll positions, helpLines.length -
	            // saveVisibleRows + 1.
	            GameCanvas.drawProgressBar(g, 161, 64, 120, GameMenuScreen.scrollIndex, GameCanvas.helpLines.length - GameMenuScreen.saveVisibleRows + 1);
	            break;
	        }
	        case 6: {
	            drawMessageBox(g);
	            break;
	        }
	    }
	}

	/**
	 * Draws message centred at x 88 in a popup. The equipment, bag, save and shop result states
	 * and the shop confirmation all use it.
	 */
	private static void drawMessageBox(final Graphics g) {
		GameCanvas.drawFrame(g, 7, 91, 162, 51, 0);
		int color;
		// The colour depends only on how message ends: either of two endings gives the first
		// colour, anything else the second.
		if (GameMenuScreen.message.endsWith("\u5931\u8d25") || GameMenuScreen.message.endsWith("\u4e0d\u8db3")) {
			color = 16711680;
		}
		else {
			color = 16315392;
		}
		GameCanvas.drawOutlinedText(g, GameMenuScreen.message, 88, 102, 0, color, 17);
	}

	/**
	 * Handles shop keys. viewMode 1 gives six tab pages, and any other value gives one.
	 */
	static void onShopKey(final int key) {
	    // States by shopState: 0 picks buy or sell and reloads through refreshShopList, 1 and 2
	    // move the cursors, 3 picks the quantity, 5 confirms and performs the deal, and 4 returns
	    // to the list on a non-zero key.
	    int tabCount = 1;
	    switch (GameMenuScreen.viewMode) {
	        case 0: {
	            tabCount = 1;
	            break;
	        }
	        case 1: {
	            tabCount = 6;
	            break;
	        }
	    }
	    switch (GameMenuScreen.shopState) {
	        case 0: {
	            switch (key) {
	                case 3: {
	                    GameMenuScreen.shopTab = GameResourceLoader.cycleDown(0, 1, GameMenuScreen.shopTab);
	                    // Switching between buy and sell resets every cursor and the page before
	                    // reloading, since the two lists index different tables.
	                    GameMenuScreen.shopOffset = (GameMenuScreen.shopSubCursor = (GameMenuScreen.shopCursor = (GameMenuScreen.tabPage = 0)));
	                    refreshShopList();
	                    break;
	                }
	                case 4: {
	                    GameMenuScreen.shopTab = GameResourceLoader.cycleUp(0, 1, GameMenuScreen.shopTab);
	                    GameMenuScreen.shopOffset = (GameMenuScreen.shopSubCursor = (GameMenuScreen.shopCursor = (GameMenuScreen.tabPage = 0)));
	                    refreshShopList();
	                    break;
	                }
	                case 5: {
	                    // Key 5 enters the list without reloading it, so itemSlots must already
	                    // hold the list for the current shopTab.
	                    GameMenuScreen.shopOffset = (GameMenuScreen.shopSubCursor = (GameMenuScreen.shopCursor = (GameMenuScreen.tabPage = 0)));
	                    switch (GameMenuScreen.shopTab) {
	                        case 0: {
	                            GameMenuScreen.shopState = 1;
	                            break;
	                        }
	                        case 1: {
	                            GameMenuScreen.shopState = 2;
	                            break;
	                        }
	                    }
	                    break;
	                }
	                case 6: {
	                    GameMenuScreen.shopTab = 0;
	                    GameMenuScreen.shopOffset = (GameMenuScreen.shopSubCursor = (GameMenuScreen.shopCursor = (GameMenuScreen.tabPage = 0)));
	                    // Key 6 leaves the shop by setting game mode 0.
	                    GameCanvas.setGameMode((byte) 0);
	                    break;
	                }
	            }
	            break;
	        }
	        case 1: {
	            switch (key) {
	                case 1: {
	                    GameMenuScreen.descriptionScrollX = -30;
	                    GameMenuScreen.shopCursor = GameResourceLoader.stepDownClamped(0, GameMenuScreen.shopCursor);
	                    GameMenuScreen.shopSubCursor = GameResourceLoader.stepDownClamped(0, GameMenuScreen.shopSubCursor);
	                    GameMenuScreen.shopOffset = GameMenuScreen.shopCursor - GameMenuScreen.shopSubCursor;
	                    break;
	                }
	                case 2: {
	                    GameMenuScreen.descriptionScrollX = -30;
	                    if (GameMenuScreen.shopCursor < GameMenuScreen.itemCount - 1) {
	                        ++GameMenuScreen.shopCursor;
	                        if (GameMenuScreen.shopSubCursor < GameMenuScreen.itemCount - 1 && GameMenuScreen.shopSubCursor < GameMenuScreen.pageRows - 1) {
	                            ++GameMenuScreen.shopSubCursor;
	                        }
	                    }
	                    GameMenuScreen.shopOffset = GameMenuScreen.shopCursor - GameMenuScreen.shopSubCursor;
	                    break;
	                }
	                case 3: {
	                    // With viewMode 0 tabCount is 1, so tabPage stays 0 and nothing reloads.
	                    GameMenuScreen.tabPage = GameResourceLoader.cycleDown(0, tabCount - 1, GameMenuScreen.tabPage);
	                    if (GameMenuScreen.viewMode == 1) {
	                        // Pages map to shopPages rows 1 to 6, while row 0 is the single-page
	                        // list.
	                        loadItemsByIds(GameResourceLoader.shopPages[GameMenuScreen.tabPage + 1]);
	                        GameMenuScreen.shopSubCursor = (GameMenuScreen.shopCursor = (GameMenuScreen.shopOffset = 0));
	                    }
	                    break;
	                }
	                case 4: {
	                    GameMenuScreen.tabPage = GameResourceLoader.cycleUp(0, tabCount - 1, GameMenuScreen.tabPage);
	                    if (GameMenuScreen.viewMode == 1) {
	                        loadItemsByIds(GameResourceLoader.shopPages[GameMenuScreen.tabPage + 1]);
	                        GameMenuScreen.shopSubCursor = (GameMenuScreen.shopCursor = (GameMenuScreen.shopOffset = 0));
	                    }
	                    break;
	                }
	                case 5: {
	                    // The picker starts at quantity 0, meaning one item.
	                    GameMenuScreen.quantity = 0;
	                    GameMenuScreen.shopState = 3;
	                    break;
	                }
	                case 6: {
	                    GameMenuScreen.shopSubCursor = (GameMenuScreen.shopCursor = (GameMenuScreen.shopOffset = 0));
	                    GameMenuScreen.shopState = 0;
	                    break;
	                }
	            }
	            break;
	        }
	        case 2: {
	            switch (key) {
	                case 1: {
	                    GameMenuScreen.shopCursor = GameResourceLoader.stepDownClamped(0, GameMenuScreen.shopCursor);
	                    GameMenuScreen.shopSubCursor = GameResourceLoader.stepDownClamped(0, GameMenuScreen.shopSubCursor);
	                    GameMenuScreen.shopOffset = GameMenuScreen.shopCursor - GameMenuScreen.shopSubCursor;
	                    break;
	                }
	                case 2: {
	                    if (GameMenuScreen.shopCursor < GameMenuScreen.itemCount - 1) {
	                        ++GameMenuScreen.shopCursor;
	                        if (GameMenuScreen.shopSubCursor < GameMenuScreen.itemCount - 1 && GameMenuScreen.shopSubCursor < GameMenuScreen.pageRows - 1) {
	                            ++GameMenuScreen.shopSubCursor;
	                        }
	                    }
	                    GameMenuScreen.shopOffset = GameMenuScreen.shopCursor - GameMenuScreen.shopSubCursor;
	                    break;
	                }
	                case 3: {
	                    // Keys 3 and 4 in the sell list switch bag tab 0..6 through
	                    // loadEquipItems, as on the bag screen.
	                    loadEquipItems(GameMenuScreen.tabPage = GameResourceLoader.cycleDown(0, 6, GameMenuScreen.tabPage));
	                    GameMenuScreen.shopSubCursor = (GameMenuScreen.shopCursor = (GameMenuScreen.shopOffset = 0));
	                    break;
	                }
	                case 4: {
	                    loadEquipItems(GameMenuScreen.tabPage = GameResourceLoader.cycleUp(0, 6, GameMenuScreen.tabPage));
	                    GameMenuScreen.shopSubCursor = (GameMenuScreen.shopCursor = (GameMenuScreen.shopOffset = 0));
	                    break;
	                }
	                case 5: {
	                    // Only a filled entry can be sold.
	                    if (GameMenuScreen.itemSlots[GameMenuScreen.shopCursor] != -1) {
	                        GameMenuScreen.quantity = 0;
	                        GameMenuScreen.shopState = 3;
	                    }
	                    break;
	                }
	                case 6: {
	                    // Leaving the sell list reloads bag tab 0, the list state 0 expects for
	                    // selling.
	                    loadEquipItems(0);
	                    GameMenuScreen.shopSubCursor = (GameMenuScreen.shopCursor = (GameMenuScreen.shopOffset = 0));
	                    GameMenuScreen.shopState = 0;
	                    break;
	                }
	            }
	            break;
	        }
	        case 3: {
	            // Buying allows 1 to 10 items (quantity 0..9). Selling allows up to the owned
	            // count, from storeItems column 4 on page 0 or the bag row's last column
	            // otherwise: with 3 owned, quantity ranges 0..2.
	            final int maxQuantity;
	            if (GameMenuScreen.shopTab == 0) {
	                maxQuantity = 9;
	            }
	            else if (GameMenuScreen.tabPage == 0) {
	                maxQuantity = ItemStore.storeItems[GameMenuScreen.itemSlots[GameMenuScreen.shopCursor]][4] - 1;
	            }
	            else {
	                final int[] item = ItemStore.bagItems[GameMenuScreen.itemSlots[GameMenuScreen.shopCursor]];
	                maxQuantity = item[item.length - 1] - 1;
	            }
	            switch (key) {
	                case 3: {
	                    GameMenuScreen.quantity = GameResourceLoader.cycleDown(0, maxQuantity, GameMenuScreen.quantity);
	                    break;
	                }
	                case 4: {
	                    GameMenuScreen.quantity = GameResourceLoader.cycleUp(0, maxQuantity, GameMenuScreen.quantity);
	                    break;
	                }
	                case 5: {
	                    // The prompt text depends on whether the deal is a purchase or a sale.
	                    if (GameMenuScreen.shopTab == 0) {
	                        GameMenuScreen.message = "\u662f\u5426\u8d2d\u4e70\uff1f";
	                    }
	                    else {
	                        GameMenuScreen.message = "\u662f\u5426\u51fa\u552e\uff1f";
	                    }
	                    GameMenuScreen.shopState = 5;
	                    break;
	                }
	                case 6: {
	                    if (GameMenuScreen.shopTab == 0) {
	                        GameMenuScreen.shopState = 1;
	                        break;
	                    }
	                    GameMenuScreen.shopState = 2;
	                    break;
	                }
	            }
	            break;
	        }
	        case 4: {
	            if (key != 0) {
	                if (GameMenuScreen.shopTab == 0) {
	                    GameMenuScreen.shopState = 1;
	                    break;
	                }
	                GameMenuScreen.shopState = 2;
	            }
	            break;
	        }
	        case 5: {
	            switch (key) {
	                case 5: {
	                    if (GameMenuScreen.shopTab == 0) {
	                        // A purchase checks gold against shopTotal, stores quantity + 1 copies
	                        // one at a time, then spends the total; with too little gold nothing
	                        // is stored and a different message is set.
	                        if (ItemStore.gold >= GameMenuScreen.shopTotal) {
	                            // In buy mode itemSlots holds itemData row indices, as
	                            // loadItemsByIds filled it.
	                            final int[] item = GameResourceLoader.itemData[GameMenuScreen.itemSlots[GameMenuScreen.shopCursor]];
	                            GameMenuScreen.message = "\u8d2d\u4e70\u6210\u529f";
	                            for (int i = 0; i <= GameMenuScreen.quantity; ++i) {
	                                ItemStore.storeItem(item[0], item[1], item[2], GameResourceLoader.itemData[item[0]][GameResourceLoader.itemData[item[0]].length - 1], -1);
	                            }
	                            ItemStore.spendGold(GameMenuScreen.shopTotal);
	                        }
	                        else {
	                            GameMenuScreen.message = "\u91d1\u94b1\u4e0d\u8db3";
	                        }
	                    }
	                    else {
	                        final int[] item;
	                        if (GameMenuScreen.tabPage == 0) {
	                            item = ItemStore.storeItems[GameMenuScreen.itemSlots[GameMenuScreen.shopCursor]];
	                        }
	                        else {
	                            item = ItemStore.bagItems[GameMenuScreen.itemSlots[GameMenuScreen.shopCursor]];
	                        }
	                        GameMenuScreen.message = "\u51fa\u552e\u6210\u529f";
	                        // A sale removes the same entry quantity + 1 times and pays shopTotal,
	                        // which drawShopPanel has already halved.
	                        for (int i = 0; i <= GameMenuScreen.quantity; ++i) {
	                            ItemStore.removeItem(GameMenuScreen.itemSlots[GameMenuScreen.shopCursor], item[1]);
	                        }
	                        ItemStore.addGold(GameMenuScreen.shopTotal);
	                        // Cursors reset and the list reloads because the sold stack may be
	                        // gone.
	                        GameMenuScreen.shopSubCursor = (GameMenuScreen.shopCursor = (GameMenuScreen.shopOffset = 0));
	                        loadEquipItems(GameMenuScreen.tabPage);
	                    }
	                    GameMenuScreen.shopState = 4;
	                    break;
	                }
	                case 6: {
	                    if (GameMenuScreen.shopTab == 0) {
	                        GameMenuScreen.shopState = 1;
	                        break;
	                    }
	                    GameMenuScreen.shopState = 2;
	                    break;
	                }
	            }
	            break;
	        }
	    }
	}

	/**
	 * Reloads itemSlots for shopTab: buying lists shopPages row 0 in viewMode 0 or row 1, the
	 * first of the six pages, in viewMode 1; selling lists storeItems as bag tab 0 does.
	 */
	static void refreshShopList() {
	    switch (GameMenuScreen.shopTab) {
	        case 0: {
	            switch (GameMenuScreen.viewMode) {
	                case 0: {
	                    loadItemsByIds(GameResourceLoader.shopPages[0]);
	                    break;
	                }
	                case 1: {
	                    loadItemsByIds(GameResourceLoader.shopPages[1]);
	                    break;
	                }
	            }
	            break;
	        }
	        case 1: {
	            loadEquipItems(0);
	            break;
	        }
	    }
	}

	/**
	 * Draws the shop for shopState inside the same translated 176 by 204 area as the menu. State 3
	 * also recomputes shopTotal before drawing, so the total shown is the one the confirmation
	 * later charges or pays.
	 */
	static void drawShopPanel(final Graphics g) {
	    g.translate(32, 58);
	    g.setClip(0, 0, 176, 204);
	    GameCanvas.drawFrame(g, 0, 0, 176, 204, 0);
	    try {
	        switch (GameMenuScreen.shopState) {
	            case 0: {
	                GameCanvas.drawFrame(g, 30 + GameMenuScreen.shopTab * 70, 97, 43, 21, 1);
	                GameResourceLoader.drawOffsetImage(g, 0, 0, GameMenuScreen.iconImages[9].getWidth(), GameMenuScreen.iconImages[9].getHeight() / 3, 39, 101, GameMenuScreen.iconImages[9]);
	                GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[9].getHeight() / 3, GameMenuScreen.iconImages[9].getWidth(), GameMenuScreen.iconImages[9].getHeight() / 3, 109, 101, GameMenuScreen.iconImages[9]);
	                break;
	            }
	            case 1:
	            case 2: {
	                drawListPanel(g, GameMenuScreen.tabPage, GameMenuScreen.shopCursor, GameMenuScreen.shopSubCursor, GameMenuScreen.shopOffset);
	                break;
	            }
	            case 3: {
	                final int[] item = (GameMenuScreen.shopTab == 0) ? GameResourceLoader.itemData[GameMenuScreen.itemSlots[GameMenuScreen.shopCursor]] : ((GameMenuScreen.tabPage == 0) ? ItemStore.storeItems[GameMenuScreen.itemSlots[GameMenuScreen.shopCursor]] : ItemStore.bagItems[GameMenuScreen.itemSlots[GameMenuScreen.shopCursor]]);
	                // The total is the itemData price column times quantity + 1, and selling
	                // halves it with integer division: price 15 for 3 items is 45, sold for 45 / 2
	                // = 22.
	                GameMenuScreen.shopTotal = GameResourceLoader.itemData[item[0]][3] * (GameMenuScreen.quantity + 1);
	                if (GameMenuScreen.shopTab == 1) {
	                    GameMenuScreen.shopTotal /= 2;
	                }
	                drawListPanel(g, GameMenuScreen.tabPage, GameMenuScreen.shopCursor, GameMenuScreen.shopSubCursor, GameMenuScreen.shopOffset);
	                g.setClip(0, 0, 176, 204);
	                for (int i = 0; i < 3; ++i) {
	                    GameCanvas.drawFrame(g, 8, 78, 160, 114, 1);
	                }
	                g.drawImage(GameMenuScreen.panelImages[1], 53, 150, 20);
	                GameResourceLoader.drawDigits(g, GameMenuScreen.shopTotal, 57 + GameMenuScreen.panelImages[1].getWidth() + 2, 156, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);

	                GameResourceLoader.drawOffsetImage(g, 0, 0, GameMenuScreen.iconImages[7].getWidth(), GameMenuScreen.iconImages[7].getHeight() / 2, 176 - GameMenuScreen.iconImages[7].getWidth() >> 1, 101, GameMenuScreen.iconImages[7]);
	                if (GameCanvas.frameCycle(10) < 5) {
	                    g.drawImage(GameMenuScreen.panelImages[4], 108, 130, 20);
	                    GameResourceLoader.drawClipped(g, 0, 0, GameMenuScreen.panelImages[4].getWidth(), GameMenuScreen.panelImages[4].getHeight(), 64, 130, GameMenuScreen.panelImages[4], 2);
	                }
	                // The count quantity + 1 is centred on x 88 by subtracting half its digit
	                // width.
	                GameResourceLoader.drawDigits(g, 1 + GameMenuScreen.quantity, 88 - new StringBuffer().append("").append(1 + GameMenuScreen.quantity).toString().length() * GameMenuScreen.iconImages[4].getWidth() / 11 / 2, 129, GameMenuScreen.iconImages[4].getWidth() / 11, GameMenuScreen.iconImages[4].getHeight(), GameMenuScreen.iconImages[4]);
	                break;
	            }
	            case 4:
	            case 5: {
	                drawMessageBox(g);
	                break;
	            }
	        }
	    }
	    catch (Exception ex) {
	        System.out.println(new StringBuffer().append("drawShop error State == >> ").append(GameMenuScreen.shopState).append("  ;Exception == ").append(ex).toString());
	    }
	}

	private static void drawChangeArrow(final Graphics g, final int[] values, final int x, final int y) {
		final int arrowWidth = GameMenuScreen.panelImages[11].getWidth() / 3;
		final int height = GameMenuScreen.panelImages[11].getHeight();
		// Cell 0 of the three-cell panelImages[11] strip is drawn when the new value is higher,
		// cell 1 when lower and cell 2 when equal.
		if (values[0] < values[1]) {
			GameResourceLoader.drawOffsetImage(g, 0, 0, arrowWidth, height, x, y, GameMenuScreen.panelImages[11]);
		}
		else if (values[0] > values[1]) {
			GameResourceLoader.drawOffsetImage(g, arrowWidth, 0, arrowWidth, height, x, y, GameMenuScreen.panelImages[11]);
		}
		else {
			GameResourceLoader.drawOffsetImage(g, arrowWidth << 1, 0, arrowWidth, height, x, y, GameMenuScreen.panelImages[11]);
		}
	}

	/**
	 * Adjusts a member's stats by the difference between the new and old item. newId -1 means
	 * unequip, which subtracts oldId's bonuses. Types 11 to 15 use columns 5 to 12 for eight
	 * stats. Types 21 to 23 use columns 5 to 7 for attack, magic and hitRate only. Any other
	 * type changes nothing.
	 */
	private static void applyItemEffect(final int type, final int newId, final int oldId, final int member) {
		// Callers pass one type for both ids, so the old item's columns are read with the new
		// item's layout. When newId is -1, oldId must be a real itemData row.
		final Fighter playerStats = GameCanvas.units[member];
		switch (type) {
			case 11:
			case 12:
			case 13:
			case 14:
			case 15: {
			    // For example, if the new row gives defense 8 and the old gives 5, defense rises by 3.
			    if (newId != -1) {
			        if (oldId != -1) {
			            playerStats.defense += GameResourceLoader.itemData[newId][5] - GameResourceLoader.itemData[oldId][5];
			            playerStats.attack += GameResourceLoader.itemData[newId][6] - GameResourceLoader.itemData[oldId][6];
			            playerStats.speed += GameResourceLoader.itemData[newId][7] - GameResourceLoader.itemData[oldId][7];
			            playerStats.magic += GameResourceLoader.itemData[newId][8] - GameResourceLoader.itemData[oldId][8];
			            playerStats.hitRate += GameResourceLoader.itemData[newId][9] - GameResourceLoader.itemData[oldId][9];
			            playerStats.luck += GameResourceLoader.itemData[newId][10] - GameResourceLoader.itemData[oldId][10];
			            playerStats.maxHp += GameResourceLoader.itemData[newId][11] - GameResourceLoader.itemData[oldId][11];
			            playerStats.maxMp += GameResourceLoader.itemData[newId][12] - GameResourceLoader.itemData[oldId][12];
			            break;
			        }
			        playerStats.defense += GameResourceLoader.itemData[newId][5];
			        playerStats.attack += GameResourceLoader.itemData[newId][6];
			        playerStats.speed += GameResourceLoader.itemData[newId][7];
			        playerStats.magic += GameResourceLoader.itemData[newId][8];
			        playerStats.hitRate += GameResourceLoader.itemData[newId][9];
			        playerStats.luck += GameResourceLoader.itemData[newId][10];
			        playerStats.maxHp += GameResourceLoader.itemData[newId][11];
			        playerStats.maxMp += GameResourceLoader.itemData[newId][12];
			        break;
			    }
			    else {
			        playerStats.defense -= GameResourceLoader.itemData[oldId][5];
			        playerStats.attack -= GameResourceLoader.itemData[oldId][6];
			        playerStats.speed -= GameResourceLoader.itemData[oldId][7];
			        playerStats.magic -= GameResourceLoader.itemData[oldId][8];
			        playerStats.hitRate -= GameResourceLoader.itemData[oldId][9];
			        playerStats.luck -= GameResourceLoader.itemData[oldId][10];
			        playerStats.maxHp -= GameResourceLoader.itemData[oldId][11];
			        playerStats.maxMp -= GameResourceLoader.itemData[oldId][12];
			        break;
			    }
			}
			case 21:
			case 22:
			case 23: {
			    // With both ids valid only the difference is added, so wearing +8 in place of +5
			    // raises attack by 3.
			    if (newId != -1) {
			        if (oldId != -1) {
			            playerStats.attack += GameResourceLoader.itemData[newId][5] - GameResourceLoader.itemData[oldId][5];
			            playerStats.magic += GameResourceLoader.itemData[newId][6] - GameResourceLoader.itemData[oldId][6];
			            playerStats.hitRate += GameResourceLoader.itemData[newId][7] - GameResourceLoader.itemData[oldId][7];
			            break;
			        }
			        playerStats.attack += GameResourceLoader.itemData[newId][5];
			        playerStats.magic += GameResourceLoader.itemData[newId][6];
			        playerStats.hitRate += GameResourceLoader.itemData[newId][7];
			        break;
			    }
			    else {
			        playerStats.attack -= GameResourceLoader.itemData[oldId][5];
			        playerStats.magic -= GameResourceLoader.itemData[oldId][6];
			        playerStats.hitRate -= GameResourceLoader.itemData[oldId][7];
			        break;
			    }
			}
		}
	}

	private static void drawStatIcon(final Graphics g, final int x, final int y, final int iconIndex) {
		// Draws cell iconIndex of the 11-cell iconImages[2] strip. By the callers, 0 is attack, 1
		// defense, 2 luck, 3 speed, 4 hitRate, 5 magic, 6 hp, 7 mp, 9 maxHp and 10 maxMp.
		GameResourceLoader.drawOffsetImage(g, 0, GameMenuScreen.iconImages[2].getHeight() / 11 * iconIndex, GameMenuScreen.iconImages[2].getWidth(), GameMenuScreen.iconImages[2].getHeight() / 11, x, y, GameMenuScreen.iconImages[2]);
	}

	private static void loadItemsByType(final int type) {
		// Clears itemSlots, then lists every bagItems row whose column 1 equals type, in bag
		// order; entries are bag row indices, as swapItem expects.
		for (int i = 0; i < GameMenuScreen.itemSlots.length; ++i) {
			GameMenuScreen.itemSlots[i] = -1;
		}
		GameMenuScreen.itemCount = 0;
		for (int j = 0; j < ItemStore.bagItems.length; ++j) {
			if (ItemStore.bagItems[j][1] == type) {
				final int freeSlot = findFreeSlot();
				if (freeSlot != -1) {
					GameMenuScreen.itemSlots[freeSlot] = j;
				}
				++GameMenuScreen.itemCount;
			}
		}
	}

	private static void loadStoreItems(final int unused) {
		// Lists every storeItems row whose columns 0 and 1 are both not -1, as storeItems row
		// indices.
		for (int i = 0; i < GameMenuScreen.itemSlots.length; ++i) {
			GameMenuScreen.itemSlots[i] = -1;
		}
		GameMenuScreen.itemCount = 0;
		for (int j = 0; j < ItemStore.storeItems.length; ++j) {
			if (ItemStore.storeItems[j][0] != -1) {
				final int freeSlot = findFreeSlot();
				if (ItemStore.storeItems[j][1] != -1) {
					if (freeSlot != -1) {
						GameMenuScreen.itemSlots[freeSlot] = j;
					}
					++GameMenuScreen.itemCount;
				}
			}
		}
	}

	/**
	 * For each requested id, adds every itemData row with that id, in id order. Duplicate ids
	 * add duplicate rows.
	 */
	private static void loadItemsByIds(final int[] ids) {
		// Entries are itemData row indices, which the buy branch of drawListPanel and the purchase
		// in onShopKey read.
		for (int i = 0; i < GameMenuScreen.itemSlots.length; ++i) {
			GameMenuScreen.itemSlots[i] = -1;
		}
		GameMenuScreen.itemCount = 0;
		for (int j = 0; j < ids.length; ++j) {
			for (int k = 0; k < GameResourceLoader.itemData.length; ++k) {
				if (GameResourceLoader.itemData[k][0] == ids[j]) {
					final int freeSlot = findFreeSlot();
					if (freeSlot != -1) {
						GameMenuScreen.itemSlots[freeSlot] = k;
					}
					++GameMenuScreen.itemCount;
				}
			}
		}
	}

	private static int findFreeSlot() {
		// Returns the first -1 entry of itemSlots, or -1 when all 160 are taken; because loaders
		// clear the array first, this is the next position in fill order.
		for (int i = 0; i < GameMenuScreen.itemSlots.length; ++i) {
			if (GameMenuScreen.itemSlots[i] == -1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Draws a resizable box from one corner tile: the inside is filled with the tile's
	 * bottom-right pixel colour, the tile is drawn at all four corners, and the edges between the
	 * corners are drawn as lines coloured from the tile's rightmost column.
	 */
	private static void drawFramedBox(final Graphics g, final int x, final int y, final int width, final int height, final Image image, final int border) {
		g.setClip(0, 0, 176, 204);
		final int[] fillRgb = new int[1];
		// getRGB reads the one pixel at the tile's bottom-right corner as the fill colour.
		image.getRGB(fillRgb, 0, 1, image.getWidth() - 1, image.getHeight() - 1, 1, 1);
		g.setColor(fillRgb[0]);
		// The fill is inset by border on each side, so a 27 by 17 box with border 2 fills 23 by
		// 13.
		g.fillRect(x + border, y + border, width - (border << 1), height - (border << 1));
		g.drawImage(image, x, y, 20);
		// The other three corners are the same tile passed to drawClipped with last argument 2, 1
		// and 3, placed at the right, bottom and bottom-right.
		GameResourceLoader.drawClipped(g, 0, 0, image.getWidth(), image.getHeight(), x + width - image.getWidth(), y, image, 2);
		GameResourceLoader.drawClipped(g, 0, 0, image.getWidth(), image.getHeight(), x, y + height - image.getHeight(), image, 1);
		GameResourceLoader.drawClipped(g, 0, 0, image.getWidth(), image.getHeight(), x + width - image.getWidth(), y + height - image.getHeight(), image, 3);
		final int[] edgeRgb = new int[border];
		// edgeRgb has 'border' entries, so the tile must be at least 'border' pixels tall or getRGB
		// throws.
		image.getRGB(edgeRgb, 0, 1, image.getWidth() - 1, 0, 1, border);
		for (int i = 0; i < border; ++i) {
			g.setColor(edgeRgb[i]);
			// Line i of each edge takes row i of the tile's right column and is inset by i, so
			// border 3 draws three lines per edge between the corner tiles.
			g.drawLine(image.getWidth() + x, y + i, x + width - image.getWidth(), y + i);
			g.drawLine(image.getWidth() + x, y + height - 1 - i, x + width - image.getWidth(), y + height - 1 - i);
			g.drawLine(x + i, y + image.getHeight(), x + i, y + height - image.getHeight());
			g.drawLine(x + width - 1 - i, y + image.getHeight(), x + width - 1 - i, y + height - image.getHeight());
		}
	}
}
