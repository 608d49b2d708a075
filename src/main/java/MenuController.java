/*
 * Drives a menu system defined by a table on a MIDP canvas. menuTable lists every row with its
 * menu id, label string, action, submenu and flags, and the controller keeps one runtime flag,
 * label and wrapped-text entry per table row. initLayout must run first, because it sizes those
 * arrays from the table and the sprites that update and paint read. update turns one key press
 * into cursor movement, scrolling, or a submenu push or pop, and then runs an action code against
 * GameScreen, Game and screen.sound. pushSlot enters submenus and restoreSlot leaves them, using a
 * shared stack of five saved menu, cursor and scroll entries, and paint draws the current menu as
 * a button list, a scrolling text page or a panel, chosen by the flags of the cursor row.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuController {

            /**
             * Id of the menu currently shown; it matches column 0 of menuTable. A 0 in slotMenu
             * marks a free slot.
             */
            byte state;
    private GameScreen screen;

    Game gameCanvas;

    /**
     * slotMenu, slotCursor and slotScroll form a stack of up to five parent menus. Each entry holds
     * the menu id, cursor and list scroll to return to.
     */
    int[] slotMenu;
    private int[] slotCursor;
    private int[] slotScroll;
    /**
     * Table row indexes of the rows in the current menu, in table order; a menu may hold at most
     * 10 rows, the size set in the constructor.
     */
    private int[] visibleIds;
    private int visibleCount;
    /**
     * Index into visibleIds rather than a table row; the table row under the cursor is
     * visibleIds[cursor].
     */
    private int cursor;
    /**
     * Runtime copy of column 4 of menuTable, one entry per row, which setFlag and action 2 change
     * while the table itself stays as is. Bits read here: 1 greys a row and the cursor skips it, 2
     * leaves it out of the list and the cursor skips it, 4 makes a text page, 8 and 16 add a
     * suffix, 32 makes a panel.
     */
    private int[] flags;
    /**
     * Label per table row taken from gameCanvas.strings, or null when the row's label index is 0.
     */
    private String[] labels;
    /**
     * Wrapped lines for text-page rows that have a label and for panel rows; null for every other
     * row.
     */
    private String[][] multiLabels;
    /**
     * Line count per row used for text-page scroll limits; the unlabeled text page gets 5,
     * matching the five entries paint draws for menu 14.
     */
    private int[] lineCounts;
    /**
     * Pixel scroll of the button list; paintList adjusts it on each frame so the cursor row stays
     * inside the area.
     */
    private int scrollPos;
    /**
     * Text-page scroll as drawn; paint moves it 4 px per frame toward scrollTarget, which update
     * sets.
     */
    private int scrollDrawPos;
    private int scrollTarget;
    /**
     * Insets of the text inside the frame; the constructor sets 11 on the left and right and 3 on
     * the top and bottom.
     */
    private int padLeft;
    private int padRight;
    private int padTop;
    private int padBottom;
    /**
     * initLayout sets areaX from the width of images[1] and areaY from the height of images[0],
     * and makes areaH four button rows tall.
     */
    private int areaX;
    private int areaY;
    private int areaW;
    private int areaH;
    /**
     * Size of the text-page frame sprite, sprites[4].
     */
    private int innerW;
    private int innerH;
    /**
     * Height of the cursor button sprite, sprites[1]; greyRowW and rowW are the widths of the
     * greyed and normal button sprites.
     */
    private int rowH;
    private int greyRowW;
    private int rowW;

    /**
     * Pops the top of the slot stack, which is the highest occupied slot because pushSlot fills
     * the lowest free one. It reopens that menu and restores the cursor and list scroll,
     * overriding the cursor rebuildVisible picked. When screen.selected is set, the selection is
     * cleared and menu 1 opens instead, with the cursor rebuildVisible chooses. Returns false,
     * changing nothing, when the stack is empty.
     */
    private boolean restoreSlot() {
        for (int i = 4; i >= 0; i--) {
            if (slotMenu[i] == 0) {
                continue;
            }
            rebuildVisible((byte) slotMenu[i]);
            cursor = slotCursor[i];
            slotCursor[i] = 0;
            slotMenu[i] = 0;
            scrollPos = slotScroll[i];
            slotScroll[i] = 0;

            if (screen.selected != -1) {
                screen.selected = -1;
                rebuildVisible((byte) 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Saves the current menu in the first free slot and opens the given menu. With all five slots
     * taken, nothing is saved or opened. When action is not 1, the saved cursor is the row of the
     * current menu with that action, so returning lands on that row.
     */
    final void pushSlot(byte menu, byte action) {
        for (int i = 0; i < 5; i++) {
            if (slotMenu[i] != 0) {
                continue;
            }
            int savedCursor = cursor;
            if (action != 1) {
                // Every row in visibleIds belongs to state, so this finds the first row of the
                // current menu, in table order, that has the given action.
                for (int j = 0; j < visibleCount; j++) {
                    int row = visibleIds[j];
                    if (menuTable[row][0] != state || menuTable[row][2] != action) {
                        continue;
                    }
                    savedCursor = j;
                    break;
                }
            }
            slotCursor[i] = savedCursor;
            slotMenu[i] = state;
            slotScroll[i] = scrollPos;
            // The new menu starts unscrolled; the old list scroll was saved in the slot just
            // above.
            scrollPos = 0;
            scrollDrawPos = 0;
            scrollTarget = 0;
            rebuildVisible(menu);
            // After the switch, the new cursor row decides the layout. A panel row gets a box
            // inset 10% from the left and top, 80% of the width and 75% of the height: on a 240 x
            // 320 screen that is x 24, y 32, 192 wide, 240 high, with scrollbarH 48.
            if ((flags[visibleIds[cursor]] & 32) != 0) {
                screen.panelX = gameCanvas.width * 10 / 100;
                screen.panelY = gameCanvas.height * 10 / 100;
                screen.panelW = gameCanvas.width * 80 / 100;
                screen.panelH = gameCanvas.height * 75 / 100;
                screen.scrollbarH = screen.panelH * 20 / 100;
                screen.scrollMax = 0;
                screen.scrollOffset = 0;
            }
            break;
        }
    }

    /**
     * Sets every position and size to 0 and leaves the slot stack empty. flags, labels and the
     * layout stay unset until initLayout runs, so update and paint need that call first.
     */
    public MenuController(Game canvas, GameScreen s) {
        state = 0;
        visibleCount = 0;
        cursor = 0;
        scrollPos = 0;
        scrollDrawPos = 0;
        scrollTarget = 0;
        padLeft = 0;
        padRight = 0;
        padTop = 0;
        padBottom = 0;
        areaX = 0;
        areaY = 0;
        areaW = 0;
        areaH = 0;
        innerW = 0;
        innerH = 0;
        rowH = 0;
        greyRowW = 0;
        rowW = 0;
        gameCanvas = canvas;
        screen = s;
        slotMenu = new int[5];
        slotCursor = new int[5];
        slotScroll = new int[5];
        for (int i = 0; i < 5; ++i) {
            slotMenu[i] = 0;
            slotCursor[i] = 0;
            slotScroll[i] = 0;
        }
        // menuTable's largest menu, menu 1, has 9 rows, so 10 entries suffice.
        visibleIds = new int[10];
        padLeft = 11;
        padRight = 11;
        padTop = 3;
        padBottom = 3;
    }

    /**
     * Handles one key press from gameCanvas.keyCode. The first switch moves the cursor, scrolls or
     * navigates and picks an action code; the second switch performs it. Action 1 does nothing
     * beyond opening the row's submenu.
     */
    public final void update() {
        byte action = 0;
        // rowFlags is read before the key is handled, so after pushSlot below it still describes
        // the row that was pressed, not the first row of the new menu.
        int rowFlags = flags[visibleIds[cursor]];
        switch (gameCanvas.keyCode) {
        // -1 and the 2 key move up. On a text page they scroll one font line, clamped at 0.
        case -1:
        case Canvas.KEY_NUM2:
            if ((rowFlags & 4) != 0) {
                scrollTarget -= screen.font.getHeight();
                if (scrollTarget < 0) {
                    scrollTarget = 0;
                }
            } else {
                // Steps up with wrap-around until it reaches a row without bit 1 or 2. It takes at
                // most visibleCount steps, so when every row is blocked the cursor ends where it
                // started.
                for (int k = 0; k < visibleCount; k++) {
                    if (cursor != 0) {
                        cursor--;
                    } else {
                        cursor = visibleCount - 1;
                    }
                    rowFlags = flags[visibleIds[cursor]];
                    if ((rowFlags & 2) == 0 && (rowFlags & 1) == 0) {
                        break;
                    }
                }

            }
            break;

        // -2 and the 8 key move down.
        case -2:
        case Canvas.KEY_NUM8:
            if ((rowFlags & 4) != 0) {
                // The scroll limit is the text height minus the visible height; when the text
                // fits, maxScroll is not positive and nothing scrolls. For example, 10 lines of
                // 12 px with areaH 80 and pads 3+3 give 120 - 74 = 46.
                int maxScroll = lineCounts[visibleIds[cursor]]
                        * screen.font.getHeight()
                        - (areaH - padTop - padBottom);
                if (maxScroll > 0) {
                    scrollTarget += screen.font.getHeight();
                    if (scrollTarget > maxScroll) {
                        scrollTarget = maxScroll;
                    }
                }
                break;
            }
            // Same search downward: from the last row the cursor wraps to row 0.
            for (int i = 0; i < visibleCount; i++) {
                cursor++;
                if (cursor >= visibleCount) {
                    cursor = 0;
                }
                rowFlags = flags[visibleIds[cursor]];
                if ((rowFlags & 2) == 0 && (rowFlags & 1) == 0) {
                    break;
                }
            }
            break;

        case -7:
        case -8:
            // In menus 1 and 2 key -7 does nothing; only -8 goes further.
            if (state == 1 || state == 2) {
                if (gameCanvas.keyCode == -7) {
                    break;
                }
            }
            // On a panel row either key goes back one menu.
            if ((rowFlags & 32) != 0) {
                action = 0;
                restoreSlot();
                break;
            }
            // A text page with no selected entry also goes back one level. With a selection,
            // control reaches popAndReset, which zeroes the text scroll and, through restoreSlot,
            // clears the selection and opens menu 1.
            if ((rowFlags & 4) != 0 && screen.selected == -1) {
                restoreSlot();
                break;
            }
            // When the stack was empty, -8 opens menu 13 from menu 2 and menu 12 from any other
            // menu; in menuTable each of these holds one panel row, with actions 7 and 8. action
            // stays 0, so the second switch does nothing on this press.
            if (!popAndReset() && gameCanvas.keyCode == -8) {
                if (state == 2) {
                    pushSlot((byte) 13, (byte) 1);
                } else {
                    pushSlot((byte) 12, (byte) 1);
                }
            }
            break;

        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            // The row's submenu opens first and its action then runs from the new menu; for
            // example, row {1, 38, 11, 18} opens menu 18 and then runs action 11.
            if (visibleCount > 0) {
                int row = visibleIds[cursor];
                if (0 != menuTable[row][3]) {
                    pushSlot((byte) menuTable[row][3], (byte) 1);
                }
                action = (byte) menuTable[row][2];
            } else {
                action = 1;
            }
            // On panel rows only -6 runs the action; -5 and the 5 key leave it at 1.
            if (gameCanvas.keyCode != -6 && (rowFlags & 32) != 0) {
                action = 1;
            }
            // Confirming on a text page with a selected entry goes through restoreSlot, which
            // clears the selection and opens menu 1.
            if (((rowFlags & 4) != 0) && screen.selected != -1) {
                restoreSlot();
            }
            break;

        case -3:
        case -4:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM6:
            if ((rowFlags & 32) != 0) {
                action = 9;
            }
            break;

        default:
            break;
        }
        // keyHandled is cleared for every key, including keys that change nothing.
        gameCanvas.keyHandled = false;
        if (1 == action) {
            return;
        }
        // Action codes come from column 2 of menuTable, or 9 from the side keys on a panel; a code
        // without a case does nothing.
        switch (action) {
        case 10:
            screen.openHelp();
            break;
        // Returns to the game: pops one level, resets to menu 1, and re-derives the flag of the
        // menu 1 action-5 row from currentLevel.
        case 7:
            popAndReset();
            rebuildVisible((byte) 1);
            gameCanvas.setMode((byte) 2);
            setFlag(1, 5, screen.currentLevel == 0 ? 1 : 0);
            screen.paused = false;
            break;
        case 4:
            screen.nextScreen = 2;
            screen.showScreen();
            screen.sound.pause();
            break;
        case 6:
            screen.nextScreen = screen.returnScreen;
            screen.sound.pause();
            break;
        case 2:
            gameCanvas.soundOn = !gameCanvas.soundOn;
            // The whole flag value is replaced: 8 makes paintList append strings[21], 16 makes it
            // append strings[22], and the 64 bit is dropped.
            flags[visibleIds[cursor]] = gameCanvas.soundOn ? 8 : 16;
            gameCanvas.setPhase((byte) 1);
            if (!gameCanvas.soundOn) {
                screen.sound.pause();
            } else {
                // Turning sound on queues clip 8 through screen.sound.request.
                screen.sound.request(8);
            }
            break;
        case 8:
            gameCanvas.exitRequested = true;
            break;
        case 14:
            // restoreSlot first leaves the panel menu whose row ran this action.
            restoreSlot();
            screen.openOptions();
            break;
        case 15:
            restoreSlot();
            gameCanvas.soundOn = false;
            // Marks the sound row of menu 3 with the off value, the same one action 2 writes when
            // it turns sound off.
            setFlag(3, 2, 16);
            screen.sound.pause();
            break;
        case 12:
            screen.startNewGame();
            break;
        case 16:
            popAndReset();
            break;
        case 5:
            gameCanvas.setMode((byte) 2);
            screen.nextScreen = 2;
            screen.playLevel(screen.currentLevel);
            break;
        // Looks up the menu 1 row with action 5 and calls startNewGame only when its bit 1 is set.
        // The indexes line up because flags has one entry per menuTable row.
        case 11:
            int continueFlags = 0;
            for (int row = 0; row < flags.length; row++) {
                if (menuTable[row][0] != 1 || menuTable[row][2] != 5) {
                    continue;
                }
                continueFlags = flags[row];
                break;
            }

            // setFlag writes 1 to that row when currentLevel is 0, and selecting the row then
            // starts a game at once. Otherwise menu 18, which pushSlot opened before this switch,
            // stays up, and its panel row's action 12 starts the game.
            if ((continueFlags & 1) != 0) {
                screen.startNewGame();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Derives the layout from image and sprite sizes, then builds the per-row arrays from
     * menuTable and opens menu 1. Rebuilding flags from the table discards earlier setFlag
     * changes, so the last two calls set the sound row and the menu 1 action-5 row again from the
     * current state.
     */
    final void initLayout() {
        int rowCount = 0;
        areaX = screen.images[1].getWidth();
        areaY = screen.images[0].getHeight();
        rowH = screen.sprites[1].getHeight();
        areaH = 4 * rowH;
        areaW = screen.sprites[1].getWidth();
        innerW = screen.sprites[4].getWidth();
        innerH = screen.sprites[4].getHeight();
        greyRowW = screen.sprites[2].getWidth();
        rowW = screen.sprites[0].getWidth();
        // Counts rows up to the terminating row with menu id 0. Every per-row array has this
        // length, so each later loop over flags.length walks exactly these table rows.
        for (int i = 0; 0 != menuTable[i][0]; i++) {
            rowCount++;
        }

        if (0 != rowCount) {
            flags = new int[rowCount];
            labels = new String[rowCount];
            multiLabels = new String[rowCount][];
            lineCounts = new int[rowCount];
            for (int row = 0; row < rowCount; row++) {
                int rowFlags = menuTable[row][4];
                flags[row] = rowFlags;
                if (menuTable[row][1] > 0) {
                    String label = gameCanvas.strings[menuTable[row][1]];
                    // Label string 8 has its first '#' replaced by gameCanvas.playerName; for
                    // example, "A#B" with the name "xy" becomes "AxyB".
                    if (menuTable[row][1] == 8) {
                        int hashAt = label.indexOf("#");
                        label = label.substring(0, hashAt)
                                + gameCanvas.playerName
                                + label.substring(hashAt + 1);
                    }
                    labels[row] = label;
                } else {
                    labels[row] = null;
                }
                if ((rowFlags & 4) != 0 && labels[row] != null) {
                    // Text pages wrap to the frame's inner width minus both side pads; with innerW
                    // 200 that is 178 px.
                    multiLabels[row] = Game.wrapText(labels[row], screen.font,
                            innerW - padRight - padLeft);
                    lineCounts[row] = multiLabels[row].length;
                } else if ((rowFlags & 4) != 0 && labels[row] == null) {
                    // The text page without a label draws five entries from screen.itemLabels, so
                    // its scroll height is five lines.
                    lineCounts[row] = 5;
                } else if ((rowFlags & 32) != 0) {
                    // Panel rows wrap to 60% of the screen width, for example 144 px on a 240 px
                    // screen.
                    multiLabels[row] = Game.wrapText(labels[row], screen.font,
                            gameCanvas.width * 60 / 100);
                    lineCounts[row] = multiLabels[row].length;
                } else {
                    multiLabels[row] = null;
                    lineCounts[row] = 0;
                }
            }

        }
        // Opens menu 1 first; the two setFlag calls then overwrite the table flags copied above
        // for the sound row and the menu 1 action-5 row.
        rebuildVisible((byte) 1);
        setFlag(3, 2, gameCanvas.soundOn ? 8 : 16);
        setFlag(1, 5, screen.currentLevel == 0 ? 1 : 0);
    }

    /**
     * Empties the slot stack without changing the current menu, so a later back key finds nothing
     * to pop.
     */
    final void clearSlots() {
        for (int i = 0; i < 5; i++) {
            slotMenu[i] = 0;
            slotCursor[i] = 0;
            slotScroll[i] = 0;
        }

    }

    /**
     * Switches to the given menu. It lists the menu's rows in table order, hidden ones included,
     * and puts the cursor on the first row without bit 1 or 2, or on 0 when none qualifies.
     */
    final void rebuildVisible(byte menu) {
        int count = 0;
        state = menu;
        // Relies on flags built by initLayout; its length bounds the table scan.
        for (int row = 0; row < flags.length; row++) {
            if (menuTable[row][0] == state) {
                visibleIds[count++] = row;
            }
        }

        visibleCount = count;
        for (int k = 0; k < visibleCount; k++) {
            int rowFlags = flags[visibleIds[k]];
            if ((rowFlags & 2) == 0 && (rowFlags & 1) == 0) {
                cursor = k;
                return;
            }
        }

        cursor = 0;
    }

    /**
     * Replaces the whole flag value of every row in the menu with that action, so the 64 bit is
     * overwritten too.
     */
    final void setFlag(int menu, int action, int value) {
        for (int row = 0; row < flags.length; row++) {
            if (menuTable[row][0] == menu && menuTable[row][2] == action) {
                flags[row] = value;
            }
        }

    }

    /**
     * Draws one frame of the current menu. It also advances the text-page scroll animation and,
     * through paintList, the list scroll, so it changes state as well as drawing.
     */
    public final void paint() {
        gameCanvas.graphics.setClip(0, 0, gameCanvas.width, gameCanvas.height);
        gameCanvas.graphics.setColor(0x5fb35d);
        gameCanvas.graphics.fillRect(0, 0, gameCanvas.width, gameCanvas.height);
        int markerH;
        int titleY;
        // Menu 1 gets the background call with true and never a title.
        if (state != 1) {
            screen.paintBackground(false);
            // The title is drawn except in menu 1 and for panel rows.
            if ((flags[visibleIds[cursor]] & 32) == 0) {
                gameCanvas.graphics.setClip(0, 0, gameCanvas.width,
                        gameCanvas.height);
                gameCanvas.graphics.setFont(screen.titleFont);
                gameCanvas.graphics.setColor(0x2b484e);
                int titleX = gameCanvas.width >> 1;
                // The shift applies after the subtraction, so the title is centered in the height
                // of images[0]: a 40 px header and a 16 px font give y 12.
                titleY = screen.images[0].getHeight() - screen.titleFont.getHeight() >> 1;
                String title;
                if (state == 2) {
                    // Menu 2 has a fixed title, strings[80].
                    title = gameCanvas.strings[80];
                } else {
                    title = "";
                    // The title is the label of the row that opened this menu. slotCursor in the
                    // top slot counts rows of the parent menu in table order, the same order
                    // rebuildVisible uses. With no saved slot the title is empty.
                    outer: for (int slot = 4; slot >= 0; slot--) {
                        if (slotMenu[slot] != 0) {
                            int parentCursor = slotCursor[slot];
                            int parentRow = 0;
                            for (int row = 0; row < labels.length; row++) {
                                if (menuTable[row][0] != slotMenu[slot]) {
                                    continue;
                                }
                                if (parentRow == parentCursor) {
                                    title = labels[row];
                                    break outer;
                                }
                                parentRow++;
                            }

                        }
                    }

                }
                GameScreen.drawCenteredShadow(title, titleX, titleY,
                        Graphics.HCENTER | Graphics.TOP);
                // The yellow text goes over the shadow drawn at the same point just before.
                gameCanvas.graphics.setColor(0xfee440);
                gameCanvas.graphics.drawString(title, titleX, titleY,
                        Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            screen.paintBackground(true);
        }
        // The drawn text scroll eases toward scrollTarget by 4 px per frame and never overshoots;
        // a target of 10 reached from 0 takes the values 4, 8 and 10.
        if (scrollTarget > scrollDrawPos) {
            scrollDrawPos += 4;
            if (scrollDrawPos > scrollTarget) {
                scrollDrawPos = scrollTarget;
            }
        } else if (scrollTarget < scrollDrawPos) {
            scrollDrawPos -= 4;
            if (scrollDrawPos < scrollTarget) {
                scrollDrawPos = scrollTarget;
            }
        }
        int rowFlags = flags[visibleIds[cursor]];
        // Text page inside frame sprites[4]. cutAbove records lines cut off above and cutBelow
        // lines cut off below; they draw the up and down markers.
        if ((rowFlags & 4) != 0) {
            gameCanvas.graphics.drawImage(screen.sprites[4], areaX, areaY,
                    Graphics.TOP | Graphics.LEFT);
            markerH = screen.sprites[3].getHeight();
            // sprites[3] sits above the frame, shifted right by half the difference between the
            // area width and the button width.
            gameCanvas.graphics.drawImage(screen.sprites[3], areaX
                    + (areaW - rowW >> 1), areaY - markerH, Graphics.TOP | Graphics.LEFT);
            gameCanvas.graphics.setClip(areaX + padLeft, areaY + padTop,
                    innerW - padLeft - padRight, innerH - padTop - padBottom);
            boolean cutAbove = false;
            boolean cutBelow = false;
            int row = visibleIds[cursor];
            // Menu 14's page lists five numbered entries from screen.itemLabels, with the entry at
            // screen.selected in red, instead of wrapped text.
            if (menuTable[visibleIds[cursor]][0] == 14) {
                int lineTop = -screen.font.getHeight();
                for (int entry = 0; entry < 5; entry++) {
                    lineTop += screen.font.getHeight();
                    // y is relative to the frame: the line top plus padTop minus the drawn scroll.
                    int y = lineTop - scrollDrawPos;
                    y += padTop;
                    if (y < padTop) {
                        cutAbove = true;
                    } else {
                        // The first line whose bottom passes innerH - padBottom ends the loop.
                        // With 12 px lines, innerH 80 and pads of 3, lines start at 3, 15, ...,
                        // 63, and the next line would end at 87, past 77, so six lines show.
                        if (y + screen.font.getHeight() > innerH - padBottom) {
                            cutBelow = true;
                            break;
                        }
                        int centerX = innerW - padRight >> 1;
                        gameCanvas.graphics.setFont(screen.font);
                        if (screen.selected != entry) {
                            gameCanvas.graphics.setColor(0xfeee7f);
                        } else {
                            gameCanvas.graphics.setColor(0xff0000);
                        }
                        gameCanvas.graphics.drawString(" " + (entry + 1) + ".  "
                                + screen.itemLabels[entry], areaX + centerX, areaY + y,
                                Graphics.HCENTER | Graphics.TOP);
                    }
                }

            } else {
                gameCanvas.graphics.setColor(0xfeee7f);
                gameCanvas.graphics.setFont(screen.font);
                int lineTop = -screen.font.getHeight();
                for (int line = 0; line < lineCounts[row]; line++) {
                    lineTop += screen.font.getHeight();
                    int centerX = innerW >> 1;
                    int y = (lineTop + padTop) - scrollDrawPos;
                    if (y < padTop) {
                        cutAbove = true;
                    } else {
                        if (y + screen.font.getHeight() > innerH
                                - padBottom) {
                            cutBelow = true;
                            break;
                        }
                        // The clip is widened to the full screen before each line, so only the y
                        // tests above keep the lines inside the frame.
                        gameCanvas.graphics.setClip(0, 0, gameCanvas.width,
                                gameCanvas.height);
                        gameCanvas.graphics.drawString(multiLabels[row][line], areaX
                                + centerX, areaY + y, Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }   
            if (cutAbove) {
                gameCanvas.graphics.setClip(0, 0, gameCanvas.width,
                        gameCanvas.height);
                // The up marker sits above the area and the down marker below areaH plus padTop,
                // both centered on the frame width.
                gameCanvas.graphics.drawImage(screen.sprites[6], areaX
                        + (innerW - screen.sprites[6].getWidth() >> 1), areaY
                        - (screen.sprites[6].getHeight() + padTop), Graphics.TOP | Graphics.LEFT);
            }
            if (cutBelow) {
                gameCanvas.graphics.setClip(0, 0, gameCanvas.width,
                        gameCanvas.height);
                gameCanvas.graphics.drawImage(screen.sprites[5], areaX
                        + (innerW - screen.sprites[5].getWidth() >> 1), areaY
                        + areaH + padTop, Graphics.TOP | Graphics.LEFT);
            }
        } else if ((rowFlags & 32) != 0) {
            int row = visibleIds[cursor];
            // A panel row hands its wrapped lines to screen.items and draws inside the box
            // pushSlot sized.
            screen.items = multiLabels[row];
            screen.itemCount = screen.items.length;
            screen.drawPanel(screen.panelX, screen.panelY, screen.panelW,
                    screen.panelH);
            screen.drawItems();
        } else {
            gameCanvas.graphics.setClip(areaX, areaY, areaW, areaH);
            paintList();
        }
        gameCanvas.graphics.setClip(0, 0, gameCanvas.width, gameCanvas.height);
        gameCanvas.graphics.setColor(0xffff00);
        gameCanvas.graphics.setFont(screen.font);
        // The hint arguments follow the same three row kinds as the body. A list passes -1 as the
        // second argument in menus 1 and 2, the menus where update ignores key -7.
        if ((rowFlags & 32) != 0) {
            screen.drawHints(23, 24);
        } else if ((rowFlags & 4) != 0 && screen.selected == -1) {
            screen.drawHints(-1, 10);
        } else if ((rowFlags & 4) != 0 && screen.selected != -1) {
            screen.drawHints(61, -1);
        } else {
            screen.drawHints(13, (state == 1) || state==2 ? -1 : 10);
        }
    }

    /**
     * Draws the button list of the current menu and keeps scrollPos so that the cursor row lies
     * fully inside the area; rows with bit 2 take no space.
     */
    private void paintList() {
        int fontH = screen.titleFont.getHeight();
        // Each row takes the larger of the title font height and the button height.
        int pitch = fontH > rowH ? fontH : rowH;
        int cursorTop = cursor * pitch;
        int cursorBottom = cursorTop + pitch;
        int y = areaY;
        gameCanvas.graphics.setClip(areaX, areaY, areaW, areaH);
        // When every row fits, the block is centered vertically: with areaH 120 and three rows of
        // pitch 30 the offset is 15. Otherwise the up and down markers are drawn outside the area.
        if (visibleCount * pitch <= areaH) {
            y += areaH - visibleCount * pitch >> 1;
        } else {
            gameCanvas.graphics.setClip(0, 0, gameCanvas.width,
                    gameCanvas.height);
            gameCanvas.graphics.drawImage(screen.sprites[6], areaX
                    + (areaW >> 1), areaY
                    - (screen.sprites[6].getHeight() + padTop), Graphics.HCENTER | Graphics.TOP);
            gameCanvas.graphics.drawImage(screen.sprites[5], areaX
                    + (areaW >> 1), areaY + areaH + padTop, Graphics.HCENTER | Graphics.TOP);
        }
        // Scrolls by the least amount that brings the cursor row fully into view. With pitch 30
        // and areaH 120, cursor 5 ends at 180, so scrollPos becomes 60; moving back to cursor 1
        // then sets it to 30.
        if (cursorBottom - scrollPos > areaH) {
            scrollPos = cursorBottom - areaH;
        }
        if (cursorTop - scrollPos < 0) {
            scrollPos = cursorTop;
        }
        y -= scrollPos;
        // vertical offsets that center the row image and the text against each other
        int imageDy = 0 > fontH - rowH ? 0 : fontH - rowH >> 1;
        // For example, fontH 16 and rowH 30 give imageDy 0 and textDy 7.
        int textDy = 0 > rowH - fontH ? 0 : rowH - fontH >> 1;
        for (int i = 0; i < visibleCount; i++) {
            int rowFlags = flags[visibleIds[i]];
            String label = labels[visibleIds[i]];
            // A row with bit 2 is skipped entirely, so y does not advance for it.
            if ((rowFlags & 2) == 0) {
                String suffix = "";
                int suffixW = 0;
                // A row with both bits 8 and 16 shows the 16 suffix; the label and the suffix are
                // centered together as one width.
                if ((rowFlags & 8) != 0) {
                    suffix = gameCanvas.strings[21];
                    suffixW = screen.titleFont.stringWidth(suffix);
                }
                if ((rowFlags & 0x10) != 0) {
                    suffix = gameCanvas.strings[22];
                    suffixW = screen.titleFont.stringWidth(suffix);
                }
                int labelW = screen.titleFont.stringWidth(label);
                int textX = areaX + (areaW - labelW - suffixW >> 1);
                // The first row also carries sprites[3] above its button; once that row scrolls
                // above the area top, the sprite stays pinned just above the area instead.
                if (i == 0) {
                    gameCanvas.graphics.setClip(0, 0, gameCanvas.width,
                            gameCanvas.height);
                    if (y + imageDy >= areaY) {
                        gameCanvas.graphics.drawImage(screen.sprites[3],
                                areaX + (areaW - rowW >> 1), y
                                        + imageDy
                                        - screen.sprites[3].getHeight(),
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        gameCanvas.graphics.drawImage(screen.sprites[3],
                                areaX + (areaW - rowW >> 1), areaY
                                        - screen.sprites[3].getHeight(),
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                // The cursor button starts at areaX. Greyed and normal buttons are centered, with
                // their offsets clamped to 0 when the sprite is wider than the area.
                if (i == cursor) {
                    gameCanvas.graphics.setClip(areaX, areaY, areaW, areaH);
                    gameCanvas.graphics.drawImage(screen.sprites[1], areaX, y + imageDy,
                            Graphics.TOP | Graphics.LEFT);
                } else if ((rowFlags & 1) != 0) {
                    gameCanvas.graphics.setClip(areaX, areaY, areaW, areaH);
                    int greyX = 0 > areaW - greyRowW >> 1 ? 0 : areaW - greyRowW >> 1;
                    gameCanvas.graphics.drawImage(screen.sprites[2], areaX + greyX, y + imageDy,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    gameCanvas.graphics.setClip(areaX, areaY, areaW, areaH);
                    int rowX = 0 > areaW - rowW >> 1 ? 0 : areaW - rowW >> 1;
                    gameCanvas.graphics.drawImage(screen.sprites[0], areaX + rowX, y + imageDy,
                            Graphics.TOP | Graphics.LEFT);
                }
                // Bit 1 takes precedence over the cursor for the text colour.
                if ((rowFlags & 1) != 0) {
                    gameCanvas.graphics.setColor(0xb0b0b0);
                } else if (i == cursor) {
                    gameCanvas.graphics.setColor(0xf9ed6b);
                } else {
                    gameCanvas.graphics.setColor(0xfba93e);
                }
                // Text is drawn only when the row top lies inside the area, so a partly visible
                // button may show without its label.
                if (y >= areaY && y < areaY + areaH) {
                    gameCanvas.graphics.setClip(areaX, areaY, areaW, areaH);
                    gameCanvas.graphics.setFont(screen.titleFont);
                    gameCanvas.graphics.drawString(label, textX, y + textDy,
                            Graphics.TOP | Graphics.LEFT);
                    if (suffix != "") {
                        gameCanvas.graphics.drawString(suffix, textX + labelW,
                                y + textDy, Graphics.TOP | Graphics.LEFT);
                    }
                }
                y += pitch;
            }
        }
        gameCanvas.graphics.setClip(0, 0, gameCanvas.width, gameCanvas.height);
    }

    /**
     * Works like restoreSlot but first zeroes the text-page scroll target, even when there is
     * nothing to pop.
     */
    private boolean popAndReset() {
        scrollTarget = 0;
        return restoreSlot();
    }

    // rows: menu id, label string index, action, submenu to open, flags
    private static final int[][] menuTable = {
    			{ 1, 19, 10, 0, 64 },
    			{ 1, 1, 4, 0, 64 }, 
    			{ 1, 38, 11, 18, 64}, 
    			{ 18, 14, 12, 0, 32 },
                { 1, 2, 5, 0, 64 },
                { 1, 20, 13, 14, 64 }, 
                { 14, 0, 1, 0,68 }, 
                { 1, 3, 1, 3,64 }, 
                { 3, 4, 2, 0, 8}, 
                { 3, 81, 1, 17, 64 },
                { 17, 82, 15, 0, 32 },
                { 3, 51, 1, 16,64 },
                { 16, 79, 14, 0, 32 },
                { 1, 6, 1, 4,64 }, 
                { 4, 15, 1, 5,64 }, 
                { 5, 16, 1, 0,4 },
                { 4, 49, 1, 15,64 }, 
                { 15, 50, 1, 0,68 }, 
                { 4, 17, 1,6,64 }, 
                { 6, 18, 1, 0,4},
                { 4, 43, 1, 7,64 },
                { 7, 44,1, 0,4 },
                { 4, 45, 1, 8, 64 }, 
                { 8, 46, 1, 0, 4}, 
                { 4, 47,1, 9,64 }, 
                { 9, 48, 1, 0, 68},

                { 1, 7, 1, 11,64 },
                { 11, 8, 1, 0,68 },
                { 1, 9, 1, 12, 64}, 
                { 12, 58, 8, 0,32 }, 
                { 2, 11, 6, 0,64 },
                { 2, 3, 1, 3, 64 }, 
                { 2, 6, 1, 4, 64 }, 
                { 2, 12, 1, 13,64 }, 
                { 13, 59, 7, 0,32 },

                { 0, 0, 1, 0, 64 }
                
                };

}
