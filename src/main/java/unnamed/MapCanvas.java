/*
 * Draws and drives a tile-based strategy screen on a MIDP canvas: paint renders the map through
 * MapView, then the cursor, placement footprint, selection box, selected-entity panel, build menu,
 * minimap and debug text. Each key event is stored in pendingKey and handled at once by handleKey,
 * which moves the tile cursor (viewX/viewY) and its on-screen pixel position (offsetX/offsetY),
 * scrolls the map when the cursor would leave the screen, and turns FIRE into menu choices,
 * building placement, selection or move and attack orders. State such as selected, selectedGroup,
 * selectedKind, placing and the menu window fields is written by handleKey and read by paint.
 * loadMap, addSprite, updateSprite, destroyEntity and updateBuildingImage keep a MapView sprite
 * keyed by entity id in step with the Battlefield, and updateSprite also dots entities onto the
 * minimap buffer that paint shows or clears. Tile coordinates become pixels by shifting left by 4,
 * so each tile is 16 pixels.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapCanvas extends Canvas implements ViewListener, Runnable, Updatable {

    public static MapCanvas instance;
    /**
     * Kept for the memory readout at the end of paint, which shows totalMemory minus freeMemory.
     */
    private final Runtime runtime;
    long timestamp;
    int sleepMs = 27;
    private Font font;
    public Feedback feedback;
    /**
     * Holds the tiles, sprites, effects and scroll position; its scroll values are in tiles, which
     * paint multiplies by 16 for the screen and uses as-is on the one-pixel-per-tile minimap.
     */
    public MapView mapView;
    public Battlefield battlefield;

    /**
     * One row per direction index 0..7, each listing that direction's 4 raw frames. The rows are
     * chosen by unit.getFrame() in loadMap, addSprite and updateSprite.
     */
    private int[][] turretFrameSequences = {{2, 10, 18, 26}, {1, 9, 17, 25}, {0, 8, 16, 24}, {7, 15, 23, 31}, {6, 14, 22, 30}, {5, 13, 21, 29}, {4, 12, 20, 28}, {3, 11, 19, 27}};
    /**
     * Supplies the fps value printed on the first debug line.
     */
    Stats stats;

    private Graphics screenGraphics;

    boolean running = true;
    public int gameMode = 1;
    /**
     * Team passed to canPlace and place when the player drops a building from the menu; orders and
     * selection compare against player.getTeam() instead.
     */
    public int team;

    /**
     * Draws one frame back to front: black background, map, placement footprint or cursor,
     * resources, selection box, group markers, selected-entity panel, build menu, minimap, then
     * debug text, so later items overlap earlier ones.
     */
    public final void paint(Graphics g) {
        // Each paint's Graphics is kept, since it is valid only during that paint, and drawMenu
        // and the minimap draw through it.
        screenGraphics = g;
        g.setFont(font);
        // A selection whose health reached zero is dropped before anything reads it, so the panel
        // and menu below do not show a dead entity.
        if (selected != null && selected.getHealth() <= 0) {
            selected = null;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setStrokeStyle(Graphics.SOLID);
        mapView.draw(g);
        if (placing) {
            // Footprint size in tiles of the building being placed; shifting by 4 gives pixels,
            // e.g. a 2x2 building fills a 32x32 rectangle at the cursor.
            int tilesX = Building.sizes[placingKind][0];
            int tilesY = Building.sizes[placingKind][1];
            // Green when the spot is accepted for the placing team, red otherwise; the same check
            // is repeated on FIRE before place is called.
            if (battlefield.canPlace(placingKind, viewX, viewY, team, -1, true)) {
                g.setColor(0xFF00);
            } else {
                g.setColor(0xFF0000);
            }
            g.fillRect(offsetX, offsetY, tilesX << 4, tilesY << 4);
        } else {
            g.setColor(0xFF0000);
            if (!minimapMode) {
                g.drawImage(Assets.cursors[0], offsetX, offsetY, 0);
            }
        }
        g.setColor(255, 64, 0);
        // Credits and power are right-aligned by subtracting the string width from screenWidth, on
        // the first and second text rows.
        g.drawString("" + player.getCredits(), screenWidth - font.stringWidth("" + player.getCredits()), 0, 0);
        g.setColor(0, 0, 128);
        g.drawString("" + player.getPower(), screenWidth - font.stringWidth("" + player.getPower()), font.getHeight() + 1, 0);
        if (selecting) {
            // The box corners are normalised so start is the smaller tile on each axis, then drawn
            // in screen pixels by subtracting the scroll converted to pixels.
            int startX = selStartX, startY = selStartY, endX = selEndX, endY = selEndY;
            g.setColor(0xFF00);
            g.setStrokeStyle(Graphics.DOTTED);
            if (selStartX > selEndX) {
                startX = selEndX;
                endX = selStartX;
            }
            if (selStartY > selEndY) {
                startY = selEndY;
                endY = selStartY;
            }
            // 'endX - startX << 4' parses as (endX - startX) * 16 because subtraction binds
            // tighter than shifts; start 3 and end 6 give a 48-pixel width, matching the tiles 3
            // to 5 that FIRE collects.
            g.drawRect((startX << 4) - (mapView.getScroll()[0] << 4), (startY << 4) - (mapView.getScroll()[1] << 4), endX - startX << 4, endY - startY << 4);
        }
        if (groupMoving) {
            // Counts members that are null or have just died; dead members are nulled here, so
            // paint is where a group shrinks.
            int removed = 0;
            for (int i = 0; i < selectedGroup.length; i++) {
                if (selectedGroup[i] != null) {
                    if (selectedGroup[i].getHealth() <= 0) {
                        selectedGroup[i] = null;
                        removed++;
                    } else {
                        Unit unit = (Unit) selectedGroup[i];
                        // A moving unit's marker is interpolated from its starting tile along its
                        // facing direction: fromX 3, direction x 1 and progress 0.25 give 48 + 4 =
                        // 52 pixels before scrolling is subtracted.
                        float progress = unit.getMoveProgress();
                        if (unit.isMoving()) {
                            g.drawImage(Assets.cursors[2],
                                    (int) ((unit.getFromX() << 4) + 16.0F * progress * Unit.directions[unit.getFrame()][0]) - (mapView.getScroll()[0] << 4),
                                    (int) ((unit.getFromY() << 4) + 16.0F * progress * Unit.directions[unit.getFrame()][1]) - (mapView.getScroll()[1] << 4), 0);
                        } else {
                            g.drawImage(Assets.cursors[2], (unit.getX() << 4) - (mapView.getScroll()[0] << 4),
                                    (unit.getY() << 4) - (mapView.getScroll()[1] << 4), 0);
                        }
                    }
                } else {
                    removed++;
                }
            }
            // The group is dropped once every member is gone
            if (removed == selectedGroup.length) {
                groupMoving = false;
            }
        }
        if (selected != null) {
            Image icon = null;
            // Building (type 1) and unit (type 0) icons come from separate tables indexed by kind.
            if (selected.getType() == 1) {
                icon = Assets.buildingIcons[selected.getKind()];
            }
            if (selected.getType() == 0) {
                icon = Assets.unitIcons[selected.getKind()];
            }
            g.drawImage(icon, screenWidth - 32, font.getHeight() << 1, 0);
            g.setColor(0xFF00);
            // Health bar under the icon, scaled to 32 pixels: 50 of 200 health draws 8 pixels.
            g.fillRect(screenWidth - 32, (font.getHeight() << 1) + 24 + 2,
                    (int) ((float) selected.getHealth() / selected.getMaxHealth() * 32.0F), 3);
            if (selected.getType() == 0) {
                Unit unit = (Unit) selected;
                g.setColor(255, 128, 64);
                // Load bar scaled so 1000 fills 32 pixels; a load of 250 draws 8 pixels.
                g.fillRect(screenWidth - 32, (font.getHeight() << 1) + 24 + 2 + 4, (int) (unit.getLoad() / 1000.0F * 32.0F), 3);
                if (unit.isMoving()) {
                    float progress = unit.getMoveProgress();
                    g.drawImage(Assets.cursors[2],
                            (int) ((unit.getFromX() << 4) + 16.0F * progress * Unit.directions[unit.getFrame()][0]) - (mapView.getScroll()[0] << 4),
                            (int) ((unit.getFromY() << 4) + 16.0F * progress * Unit.directions[unit.getFrame()][1]) - (mapView.getScroll()[1] << 4), 0);
                } else {
                    g.drawImage(Assets.cursors[2], (unit.getX() << 4) - (mapView.getScroll()[0] << 4), (unit.getY() << 4) - (mapView.getScroll()[1] << 4),
                            0);
                }
            }
            if (selected.getType() == 1) {
                g.setStrokeStyle(Graphics.DOTTED);
                // selectedBuilding is refreshed from the selection on every paint that shows a
                // building.
                selectedBuilding = (Building) selected;
                if (selectedBuilding.isProducing()) {
                    g.drawImage(Assets.unitIcons[selectedBuilding.getProducedKind()], screenWidth - 32, (font.getHeight() << 1) + 24 + 3 + 4, 0);
                    g.setColor(255);
                    // Production bar scaled by the produced unit's build time: progress 30 of a
                    // build time of 120 draws 8 pixels.
                    g.fillRect(screenWidth - 32, (font.getHeight() << 1) + 24 + 24 + 3 + 4 + 4,
                            (int) ((float) selectedBuilding.getProgress() / Unit.buildTimes[selectedBuilding.getProducedKind()] * 32.0F), 3);
                }
                g.setColor(0xFF00);
                // Outlines the whole building footprint, converting tile position and size to
                // screen pixels.
                g.drawRect((selected.getX() << 4) - (mapView.getScroll()[0] << 4), (selected.getY() << 4) - (mapView.getScroll()[1] << 4),
                        selected.getWidth() << 4, selected.getHeight() << 4);
            }
            g.setColor(0xFF0000);
        }
        // drawMenu returns at once when no menu is open and closes the menu when the selection is
        // gone or dead.
        drawMenu();
        // The minimap buffer collects dots from updateSprite between frames and is wiped on every
        // paint, shown or not, so it holds only what was drawn since the previous paint.
        if (!minimapMode) {
            mapGraphics.setColor(0);
            mapGraphics.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());
        } else {
            // The minimap uses one pixel per tile, so centring subtracts half the map size in
            // tiles from half the screen size.
            int mapX = screenWidth / 2 - mapView.getMapWidth() / 2;
            int mapY = screenHeight / 2 - mapView.getMapHeight() / 2;
            screenGraphics.drawImage(mapImage, mapX, mapY, 0);
            screenGraphics.setColor(teamColors[player.getTeam()][0], teamColors[player.getTeam()][1], teamColors[player.getTeam()][2]);
            // The view rectangle sits at the scroll offset, which is in tiles and therefore also
            // in minimap pixels; its size is the view size in tiles minus 2.
            screenGraphics.drawRect(mapX + mapView.getScroll()[0], mapY + mapView.getScroll()[1], mapView.getViewSize()[0] - 2, mapView.getViewSize()[1] - 2);
            mapGraphics.setColor(0);
            mapGraphics.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());
        }
        g.setColor(0xFF0000);
        // Debug lines: frame rate, used heap bytes, then the cursor's tile column and row.
        g.drawString("КОС: " + stats.fps, 0, 0, 0);
        g.drawString("Used: " + (runtime.totalMemory() - runtime.freeMemory()), 0,
                font.getHeight() + 1, 0);
        g.drawString("" + viewX, 0, (font.getHeight() << 1) + 1, 0);
        g.drawString("" + viewY, 0, font.getHeight() * 3 + 1, 0);
    }

    /**
     * Handles the key in pendingKey in two passes, first its game action (cursor movement, menu
     * navigation, FIRE), then its raw key code for '0', '1' and '#'; pendingKey is cleared at the
     * end, and a zero key does nothing.
     */
    private void handleKey() {

        if (pendingKey == 0) {
            return;
        }
        int action = getGameAction(pendingKey);

        // The cursor moves one tile per press normally and five tiles per press in minimap mode.
        int scrollStep = 1;

        if (minimapMode) {
            scrollStep = 5;
        }


        switch (action) {

            case UP:
                // While a menu is open (selectedKind != -1) UP and DOWN move through it instead of
                // the cursor; menuIndex is the item index, menuScroll the first visible item and
                // menuCursor the highlighted row within the window.
                if (selectedKind != -1) {
                    // At the top row of the window the window scrolls up; otherwise only the
                    // highlight moves.
                    if (menuIndex == menuScroll) {
                        menuScroll--;
                    } else {
                        menuCursor--;
                    }
                    menuIndex--;
                    // Wrapping from the first item goes to the last with the window at the end of
                    // the list: 8 items and 4 rows give index 7, scroll 4, row 3.
                    if (menuIndex < 0) {

                        menuIndex = menuItems[selectedKind].length - 1;
                        menuScroll = menuItems[selectedKind].length - menuVisibleRows;

                        menuCursor = menuVisibleRows - 1;

                        // A list no longer than the window needs no scrolling, so row and index
                        // both become the last item; drawMenu then draws from item 0 and ignores
                        // menuScroll.
                        if (menuItems[selectedKind].length <= menuVisibleRows) {
                            menuCursor = menuItems[selectedKind].length - 1;
                            menuIndex = menuItems[selectedKind].length - 1;
                        }
                    }

                    break;
                }
                // Moving up needs room above the cursor; a 5-tile step from row 3 is refused
                // outright, not shortened.
                if (viewY != 0 && viewY - scrollStep >= 0) {
                    // When the step would push the cursor above the screen, the map scrolls
                    // instead and the cursor keeps its pixel row; scroll takes the opposite sign
                    // to the cursor's movement.
                    if (offsetY - (scrollStep << 4) < 0) {

                        // If the map cannot scroll a full step it is snapped to the top and the
                        // cursor to row 0 and pixel 0; the break skips the viewY and selection
                        // updates below.
                        if (!mapView.canScroll(0, scrollStep)) {
                            mapView.scrollToTop();

                            viewY = 0;
                            offsetY = 0;
                            break;
                        } else {
                            mapView.scroll(0, scrollStep);
                        }
                    } else {
                        offsetY -= (scrollStep << 4);
                    }
                    viewY -= scrollStep;
                    // A selection box can only be open outside minimap mode ('1' needs it off and
                    // '0' cancels the box), so the step here is 1 and one tile keeps the box
                    // corner on the cursor.
                    if (selecting) {
                        selEndY--;
                    }
                }
                break;

            case DOWN:
                if (selectedKind != -1) {
                    // At the bottom row of the window (index scroll + rows - 1) the window scrolls
                    // down; otherwise only the highlight moves.
                    if (menuIndex == menuVisibleRows + menuScroll - 1) {
                        menuScroll++;
                    } else {
                        menuCursor++;
                    }
                    menuIndex++;
                    // Stepping past the last item wraps to the first with the window reset.
                    if (menuIndex == menuItems[selectedKind].length) {
                        menuCursor = 0;
                        menuIndex = 0;
                        menuScroll = 0;
                    }
                    break;
                }
                // The cursor must stay on the map: row plus step may be at most mapHeight - 1.
                if (viewY < mapView.getMapHeight() - 1 && viewY + scrollStep <= mapView.getMapHeight() - 1) {
                    // Scrolls when the tile below the new cursor row would not fit: with a
                    // 320-pixel screen, offsetY 288 moves to 304 without scrolling, but at 304 the
                    // map scrolls because 304 + 32 > 320.
                    if (offsetY + (scrollStep << 5) > screenHeight) {
                        if (!mapView.canScroll(0, -scrollStep)) {
                            // Unable to scroll a full step, the map is scrolled to its bottom edge
                            // and the cursor put on the last map row, at pixel row 16 * (view
                            // height - 2).
                            mapView.scroll(0, -mapView.getMapHeight() + mapView.getViewSize()[1]);

                            viewY = mapView.getMapHeight() - 1;
                            offsetY = 16 * (mapView.getViewSize()[1] - 2);
                            break;
                        } else {
                            mapView.scroll(0, -scrollStep);
                        }
                    } else {
                        offsetY += (scrollStep << 4);
                    }
                    viewY += scrollStep;
                    if (selecting) {
                        selEndY++;
                    }
                }
                break;

            case LEFT:
                // Mirror of UP on the x axis but without a menu branch, so LEFT and RIGHT move the
                // cursor even while a menu is open.
                if (viewX != 0 && viewX - scrollStep >= 0) {
                    if (offsetX - (scrollStep << 4) < 0) {
                        if (!mapView.canScroll(scrollStep, 0)) {
                            mapView.scrollToLeft();
                            viewX = 0;
                            offsetX = 0;
                            break;
                        } else {
                            mapView.scroll(scrollStep, 0);
                        }
                    } else {
                        offsetX -= (scrollStep << 4);
                    }
                    viewX -= scrollStep;
                    if (selecting) {
                        selEndX--;
                    }
                }
                break;

            case RIGHT:

                // Move the cursor right; when the map cannot scroll any further, the view is
                // clamped to the right edge of the map and the cursor to the last tile
                if (viewX < mapView.getMapWidth() - 1 && viewX + scrollStep <= mapView.getMapWidth() - 1) {
                    // Same fit test as DOWN, against screenWidth.
                    if (offsetX + (scrollStep << 5) > screenWidth) {
                        if (!mapView.canScroll(-scrollStep, 0)) {
                            mapView.scroll(-mapView.getMapWidth() + mapView.getViewSize()[0], 0);
                            viewX = mapView.getMapWidth() - 1;
                            offsetX = 16 * (mapView.getViewSize()[0] - 2);
                            break;
                        } else {
                            mapView.scroll(-scrollStep, 0);
                        }
                    } else {
                        offsetX += (scrollStep << 4);
                    }
                    viewX += scrollStep;
                    if (selecting) {
                        selEndX++;
                    }
                }
                break;

            case FIRE:
                // FIRE does nothing in minimap mode; otherwise the first matching case wins: open
                // menu, pending placement, open selection box, active group, no selection, switch
                // to another entity of the selection's team, then an order for the player's own
                // selection.
                if (!minimapMode) {

                    if (selectedKind != -1) {
                        // Item 0 of every menu is repair, which is why menuItems rows hold a
                        // placeholder in column 0.
                        if (menuIndex == 0) {
                            ((Building) selected).repair();
                            selectedKind = -1;
                            break;
                        }
                        // Kind 0 menus list buildings and enter placement mode; kinds 3, 4 and 5
                        // list units and queue production in the selected building; other kinds
                        // offer only repair.
                        switch (selectedKind) {
                            case 0:
                                // An unavailable building leaves the menu open so another item can
                                // be picked.
                                if (player.getAvailableBuildings()[menuItems[selectedKind][menuIndex]]) {
                                    placingKind = menuItems[selectedKind][menuIndex];
                                    placing = true;
                                    selectedKind = -1;
                                }
                                break;
                            case 3:
                                ((Building) selected).produce(menuItems[selectedKind][menuIndex]);
                                selectedKind = -1;
                                break;
                            case 4:
                                ((Building) selected).produce(menuItems[selectedKind][menuIndex]);
                                selectedKind = -1;
                                break;

                            case 5:
                                ((Building) selected).produce(menuItems[selectedKind][menuIndex]);
                                selectedKind = -1;
                                break;
                        }
                        break;
                    }

                    // A valid spot places the building and leaves placement mode; an invalid spot
                    // falls through, so FIRE can still select or order while placement stays
                    // active.
                    if (placing) {
                        if (battlefield.canPlace(placingKind, viewX, viewY, team, -1, true)) {
                            battlefield.place(placingKind, viewX, viewY, team, -1, true);
                            placing = false;
                            break;
                        }
                    }

                    // Closing the box collects the player's own units on tiles from start up to
                    // but not including end on each axis: corners (2,2) and (4,5) cover x 2 to 3
                    // and y 2 to 4.
                    if (selecting) {
                        Vector v = new Vector();
                        int startX = selStartX, endX = selEndX, startY = selStartY, endY = selEndY;
                        if (selStartX > selEndX) {
                            startX = selEndX;
                            endX = selStartX;
                        }
                        if (selStartY > selEndY) {
                            startY = selEndY;
                            endY = selStartY;
                        }
                        for (int i = startX; i < endX; i++) {
                            for (int j = startY; j < endY; j++) {
                                Entity e = battlefield.getEntityAt(i, j);
                                if (e != null) {
                                    if (e.getType() == 0 && e.getTeam() == player.getTeam()) {
                                        v.addElement(e);
                                    }
                                }
                            }
                        }
                        // The Vector is copied into an array sized to the match count, since paint
                        // and later orders index selectedGroup directly.
                        selectedGroup = new Entity[v.size()];
                        for (int i = 0; i < selectedGroup.length; i++) {
                            selectedGroup[i] = (Entity) v.elementAt(i);
                        }
                        v.removeAllElements();
                        selecting = false;
                        selected = null;
                        groupMoving = true;

                        // An empty box selects nothing, a single unit becomes an ordinary
                        // selection, and two or more form a group that paint marks and FIRE
                        // orders.
                        if (selectedGroup.length == 0) {
                            groupMoving = false;
                            break;
                        }
                        feedback.play(0);

                        if (selectedGroup.length == 1) {
                            selected = selectedGroup[0];
                            groupMoving = false;
                        }
                        break;
                    }

                    // Every live member gets the same order: move to the cursor tile when it is
                    // empty or friendly, otherwise attack the entity there.
                    if (groupMoving) {
                        for (int i = 0; i < selectedGroup.length; i++) {
                            if (selectedGroup[i] != null) {
                                Unit unit = (Unit) selectedGroup[i];
                                Entity ent = battlefield.getEntityAt(viewX, viewY);
                                if (ent == null || ent.getTeam() == player.getTeam()) {
                                    unit.moveTo(viewX, viewY);
                                } else {
                                    unit.attack(ent);
                                }
                            }
                        }
                        feedback.play(1);
                        break;
                    }

                    // With nothing selected, FIRE selects whatever stands at the cursor, enemy
                    // entities included, or stays null on an empty tile; only own units play the
                    // selection sound.
                    if (selected == null) {
                        selected = battlefield.getEntityAt(viewX, viewY);
                        if (selected != null && selected.getType() == 0) {
                            if (selected.getTeam() == player.getTeam()) {
                                feedback.play(0);
                            }
                        }
                        break;
                    }

                    // Clicking another entity of the selection's team switches to it instead of
                    // ordering; this runs before the team check below, so switching works among
                    // enemy entities too.
                    if (battlefield.getEntityAt(viewX, viewY) != null && selected.getTeam() == battlefield.getEntityAt(viewX, viewY).getTeam() && battlefield.getEntityAt(viewX, viewY) != selected) {

                        selected = battlefield.getEntityAt(viewX, viewY);
                        break;
                    }

                    // Only the player's own entities take orders
                    if (selected.getTeam() == player.getTeam()) {

                        switch (selected.getType()) {

                            case 1:
                                // Clicking the selected building again opens its menu when it has
                                // production, with window, index and highlight reset to the first
                                // item; clicking elsewhere replaces the selection with whatever is
                                // there, possibly nothing.
                                if (battlefield.getEntityAt(viewX, viewY) == selected) {
                                    Building b = (Building) selected;

                                    if (b.getProduction() != 0) {
                                        if (b.getKind() != selectedKind) {
                                            selectedKind = b.getKind();
                                            menuScroll = 0;
                                            menuIndex = 0;
                                            menuCursor = 0;
                                            break;
                                        } else {
                                            selectedKind = -1;
                                        }
                                    }

                                } else {
                                    selected = battlefield.getEntityAt(viewX, viewY);
                                }
                                break;

                            case 0:
                                Unit unit = (Unit) selected;

                                // A unit with ability 4 standing under the cursor is replaced by a building of kind 0
                                if (unit.hasAbility(4) && battlefield.canPlace(0, unit.getX(), unit.getY(), 0, unit.getId(), false) && viewX == unit.getX() && viewY == unit.getY()) {
                                    // The building is placed first, passing the unit's id, and
                                    // only then is the unit removed; the early return skips the
                                    // raw-key switch and leaves pendingKey set until the next key
                                    // event replaces it.
                                    try {
                                        battlefield.place(0, unit.getX(), unit.getY(), player.getTeam(), unit.getId(), false);
                                        battlefield.remove(unit);
                                        selected = null;
                                        return;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                } else {
                                    // Any other FIRE on an own unit moves it to the cursor tile,
                                    // or attacks when an entity of another team stands there.
                                    Entity ent = battlefield.getEntityAt(viewX, viewY);
                                    if (ent == null || ent.getTeam() == player.getTeam()) {
                                        unit.moveTo(viewX, viewY);
                                    } else {
                                        unit.attack(ent);
                                    }
                                    feedback.play(1);
                                }
                                break;
                        }
                    }
                }

        }
        // Raw key codes are checked after the game action, for the same key press.
        switch (pendingKey) {
            case '0':
                // '0' toggles the minimap only while no menu is open and cancels an unfinished
                // selection box.
                if (selectedKind == -1) {
                    minimapMode = !minimapMode;
                    selecting = false;
                }
                break;
            case '1':
                if (!minimapMode) {
                    // '1' anchors a new selection box with both corners on the cursor tile, so the
                    // box holds no tiles until the cursor moves.
                    selecting = true;
                    selEndX = selStartX = viewX;
                    selEndY = selStartY = viewY;
                    break;
                }
                break;
            case '#':
                // '#' first closes an open menu; pressed with no menu open it cancels placement,
                // selection, the box and the group.
                if (selectedKind != -1) {
                    selectedKind = -1;
                    break;
                }
                placing = false;
                selected = null;
                selecting = false;
                groupMoving = false;
                selectedGroup = null;
                break;
        }

        pendingKey = 0;

    }

    /**
     * Reads the screen size after entering full-screen mode, so screenWidth and screenHeight cover
     * the whole display.
     */
    public MapCanvas() {
        runtime = Runtime.getRuntime();
        setFullScreenMode(true);
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        stats = new Stats();
    }
    /**
     * Key code waiting for handleKey; 0 means none.
     */
    private int pendingKey;

    /**
     * Presses and auto-repeats are handled the same way, so holding a direction keeps moving the
     * cursor or menu highlight.
     */
    public final void keyPressed(int key) {
        pendingKey = key;
        handleKey();

    }

    public final void keyRepeated(int key) {
        pendingKey = key;
        handleKey();
    }

    /**
     * Rebuilds the map view from the battlefield: copies the tile bytes, then creates a sprite for
     * every entity; buildings get their finished team image here, whereas addSprite starts them
     * from a construction image. One try wraps the whole loop, so an exception stops sprite
     * creation for the entities after it.
     */
    public final void loadMap() {
        try {
            mapView.clear();
            MapData map = battlefield.map;

            // Tiles are copied into an array indexed [x][y], the form setTiles receives.
            byte[][] tileMap = new byte[map.width][map.height];

            for (int j = 0; j < map.width; j++) {
                for (int k = 0; k < map.height; k++) {
                    tileMap[j][k] = map.getTile(j, k);
                }
            }
            mapView.setTiles(tileMap);
            mapView.scroll(0, 0);
            System.gc();

            Enumeration elements = battlefield.entities.elements();
            while (elements.hasMoreElements()) {
                Sprite sprite = null;
                Entity ent = (Entity) elements.nextElement();
                if (ent.getType() == 1) {
                    sprite = new Sprite(Assets.buildingImages[ent.getKind()][ent.getTeam()], ent.getWidth() << 4, ent.getHeight() << 4);
                    sprite.setFrameSequence(new int[]{0});
                    sprite.setFrame(0);
                }

                if (ent.getType() == 0) {
                    int imageWidth = Assets.unitImages[ent.getKind()][ent.getTeam()].getWidth();
                    int imageHeight = Assets.unitImages[ent.getKind()][ent.getTeam()].getHeight();
                    Unit unit = (Unit) ent;
                    // Sprite style 0 uses a sheet eight frames wide, one per direction; the
                    // sequence maps direction index to raw frame, e.g. direction 0 to raw frame 2
                    // and direction 3 to raw frame 7.
                    if (Unit.spriteStyles[unit.getKind()] == 0) {
                        // Units with ability 6 have a two-row sheet whose second row is sequence
                        // entries 8 to 15, which updateSprite selects by adding 8 to the
                        // direction.
                        if (unit.hasAbility(6)) {
                            sprite = new Sprite(Assets.unitImages[ent.getKind()][ent.getTeam()], imageWidth / 8, imageHeight / 2);
                            // The reference pixel centres a 16-pixel tile in a larger frame: a
                            // 24-pixel frame gets 4, so placing the reference at the tile's pixel
                            // corner centres the frame over the tile.
                            sprite.defineReferencePixel((imageWidth / 8 - 16) / 2, (imageHeight / 2 - 16) / 2);
                            System.out.println(sprite.getRawFrameCount());
                            sprite.setFrameSequence(new int[]{2, 1, 0, 7, 6, 5, 4, 3, 10, 9, 8, 15, 14, 13, 12, 11});

                        } else {
                            sprite = new Sprite(Assets.unitImages[ent.getKind()][ent.getTeam()], imageWidth / 8, imageHeight);
                            sprite.defineReferencePixel((imageWidth / 8 - 16) / 2, (imageHeight - 16) / 2);
                            sprite.setFrameSequence(new int[]{2, 1, 0, 7, 6, 5, 4, 3});
                        }
                        sprite.setFrame(ent.getFrame());
                        sprite.setRefPixelPosition(ent.getX() << 4, ent.getY() << 4);
                    } else {
                        // Other styles use square frames a quarter of the image height; each row
                        // of turretFrameSequences picks one column of an eight-frame-wide sheet,
                        // and the frame within it is 3 * move progress, so progress 0.5 gives
                        // frame 1.
                        sprite = new Sprite(Assets.unitImages[ent.getKind()][ent.getTeam()], imageHeight / 4, imageHeight / 4);

                        centerSprite(sprite, imageHeight / 4);

                        System.out.println(sprite.getRawFrameCount());
                        sprite.setFrameSequence(turretFrameSequences[unit.getFrame()]);
                        sprite.setFrame((int) (3 * unit.getMoveProgress()));
                    }
                }

                // Each sprite's reference pixel goes to its entity's tile corner in pixels, and
                // the sprite is registered under the entity's id and type.
                sprite.setRefPixelPosition(ent.getX() << 4, ent.getY() << 4);
                mapView.addSprite(sprite, ent.getId(), ent.getType());

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Single selected entity; paint clears it once its health reaches zero.
     */
    private Entity selected;
    /**
     * Units from the last selection box; paint nulls dead members in place.
     */
    private Entity[] selectedGroup;
    private Building selectedBuilding;
    /**
     * selecting: a box is being stretched by the cursor; groupMoving: selectedGroup is active and
     * takes orders.
     */
    private boolean selecting, groupMoving;
    /**
     * selectedKind is the building kind whose menu is open, or -1 with no menu open; the box
     * corners are tile coordinates and the end corner follows the cursor.
     */
    private int selStartX, selStartY, selEndX, selEndY, selectedKind = -1, menuCursor = 0, menuIndex = 0;
    /**
     * While set, FIRE tries to drop a building of placingKind at the cursor and paint shows its
     * footprint.
     */
    private boolean placing;
    private int placingKind;
    public int screenWidth, screenHeight;
    /**
     * menuScroll is the first visible menu item; menuVisibleRows items fit in the window.
     */
    private int menuScroll = 0,
            menuVisibleRows = 4;

    /**
     * Draws the open menu centred on screen: two panels, an info panel at the right, header and
     * footer, the highlighted item's label above, a highlight box on row menuCursor, time and
     * price for the highlighted item, and the icons of the visible window.
     */
    private void drawMenu() {
        if (selectedKind == -1) {
            return;
        }
        if (selected == null || selected.getHealth() <= 0) {
            selectedKind = -1;
            return;
        }
        screenGraphics.setStrokeStyle(Graphics.SOLID);
        int xpos = screenWidth / 2 - Assets.menuPanel.getWidth() / 2;
        int ypos = screenHeight / 2 - Assets.menuPanel.getHeight() / 2;
        int infoX = xpos + Assets.menuPanel.getWidth() - Assets.infoPanel.getWidth();


        screenGraphics.drawImage(Assets.menuPanel, xpos, ypos - font.getHeight() - 3, 0);
        screenGraphics.drawImage(Assets.menuPanel, xpos, ypos, 0);
        screenGraphics.drawImage(Assets.infoPanel, infoX, ypos, 0);
        screenGraphics.drawImage(Assets.menuHeader, xpos + 3, ypos + 2, 0);
        screenGraphics.drawImage(Assets.menuFooter, xpos + 3, ypos + Assets.menuPanel.getHeight() - Assets.menuFooter.getHeight() - 3, 0);
        // Labels are indexed by the selected building's kind and the absolute item index.
        screenGraphics.drawString(menuLabels[selected.getKind()][menuIndex], xpos + 3, ypos - font.getHeight() + 1, 0);

        // The highlight turns red over a building that is not yet available, matching FIRE, which
        // ignores such items.
        if (selected.getKind() == 0 && !player.getAvailableBuildings()[menuItems[0][menuIndex]]) {
            screenGraphics.setColor(0xFF0000);
        } else {
            screenGraphics.setColor(0xFF00);
        }
        screenGraphics.drawRect(xpos + 3, ypos + 9 + (Assets.buildingIcons[0].getHeight() + 1) * menuCursor, 33, 25);

        // One icon slot per item; slot 0 is the repair icon and the switch fills the rest from the
        // building or unit icon tables.
        Image menuImages[] = new Image[menuItems[selectedKind].length];

        menuImages[0] = Assets.repairIcon;

        screenGraphics.drawImage(Assets.timeIcon, infoX + 3, ypos + 3, 0);
        screenGraphics.drawImage(Assets.priceIcon, infoX + 3, ypos + 3 + font.getHeight(), 0);

        // With the repair item highlighted, the info panel shows the selected building's own build
        // time and price.
        if (menuIndex == 0) {
            drawSelectedInfo();
        }

        switch (selectedKind) {
            case 0:
                try {
                    if (player.getAvailableBuildings()[menuItems[selectedKind][menuIndex]]) {
                        screenGraphics.setColor(0xFF00);
                    } else {
                        screenGraphics.setColor(0xFF0000);
                    }
                    if (menuIndex != 0) {

                        screenGraphics.drawString("" + Building.buildTimes[menuItems[0][menuIndex]], infoX + 10, ypos + 2, 0);
                        screenGraphics.drawString("" + Building.prices[menuItems[0][menuIndex]], infoX + 10, ypos + font.getHeight() + 1, 0);
                    }
                    for (int i = 1; i < menuItems[0].length; i++) {
                        menuImages[i] = Assets.buildingIcons[menuItems[0][i]];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    screenGraphics.setColor(0xFF00);
                    if (menuIndex != 0) {
                        screenGraphics.drawString("" + Unit.buildTimes[menuItems[selectedKind][menuIndex]], infoX + 10, ypos + 2, 0);
                        screenGraphics.drawString("" + Unit.prices[menuItems[selectedKind][menuIndex]], infoX + 10, ypos + font.getHeight() + 1, 0);

                    }
                    for (int i = 1; i < menuItems[3].length; i++) {
                        menuImages[i] = Assets.unitIcons[menuItems[selectedKind][i]];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    if (menuIndex != 0) {
                        screenGraphics.drawString("" + Unit.buildTimes[menuItems[selectedKind][menuIndex]], infoX + 10, ypos + 2, 0);
                        screenGraphics.drawString("" + Unit.prices[menuItems[selectedKind][menuIndex]], infoX + 10, ypos + font.getHeight() + 1, 0);
                    }
                    for (int i = 1; i < menuItems[selectedKind].length; i++) {
                        menuImages[i] = Assets.unitIcons[menuItems[selectedKind][i]];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    if (menuIndex != 0) {
                        screenGraphics.drawString("" + Unit.buildTimes[menuItems[selectedKind][menuIndex]], infoX + 10, ypos + 2, 0);
                        screenGraphics.drawString("" + Unit.prices[menuItems[selectedKind][menuIndex]], infoX + 10, ypos + font.getHeight() + 1, 0);
                    }

                    for (int i = 1; i < menuItems[selectedKind].length; i++) {
                        menuImages[i] = Assets.unitIcons[menuItems[selectedKind][i]];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Menus of other kinds, which hold only repair, show the selected building's figures
            // too.
            default:
                drawSelectedInfo();
                break;
        }

        try {
            // Range of menu items to draw: menuItemStart up to (not including) menuItemEnd
            int menuItemEnd = menuVisibleRows + menuScroll;

            int menuItemStart = menuScroll;

            if (menuVisibleRows >= menuItems[selectedKind].length - menuScroll + 1) {

                menuItemEnd = menuItems[selectedKind].length - 1;
            }
            // A list that fits in the window is drawn whole from item 0 regardless of menuScroll:
            // 3 items in 4 rows draw items 0 to 2.
            if (menuVisibleRows >= menuItems[selectedKind].length) {

                menuItemEnd = menuItems[selectedKind].length;
                menuItemStart = 0;
            }

            int counter = 0;

            for (int i = menuItemStart; i < menuItemEnd; i++) {
                // counter is the row within the window; the (counter - 1) term puts row 0 one icon
                // step above ypos + 35, so a 24-pixel icon lands row 0 at ypos + 10, just inside
                // the highlight box at ypos + 9.
                screenGraphics.drawImage(menuImages[i], xpos + 4, ypos + 35 + (counter - 1) * (menuImages[i].getHeight() + 1), 0);
                counter++;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item labels per building kind, parallel to menuItems; column 0 is always the repair entry.
     */
    private String menuLabels[][] = {
        {"Ремонт", "Ветряк", "Завод переработки", "Аванпост", "Лёгкий завод", "Тяжёлый завод", "Барраки", "Турель"},
        {"Ремонт"},
        {"Ремонт"},
        {"Ремонт", "Квад", "Трайк"},
        {"Ремонт", "Ракетный танк", "MCV", "Харвестер", "Осадный танк", "Девастатор", "Звуковой танк"},
        {"Ремонт", "Тяж.Пехота"},
        {"Ремонт"},
        {"Ремонт"}
    };
    /**
     * Item ids per building kind: row 0 holds building kinds, rows 3, 4 and 5 hold unit kinds, and
     * column 0 is a placeholder for repair, which is handled by index, not value; rows with one
     * entry offer only repair.
     */
    private int menuItems[][] = {
        {0, 1, 2, 7, 3, 4, 5, 6},
        {0},
        {0},
        {0, 4, 5},
        {0, 0, 1, 2, 3, 7, 8},
        {0, 6},
        {0},
        {0}
    };
    /**
     * RGB triples indexed by team, used for minimap dots and the minimap view rectangle.
     */
    private int teamColors[][] = {
        {0xFF, 0x00, 0x00},
        {0x00, 0xFF, 0x00},
        {0x00, 0x00, 0xFF},
    };

    /**
     * Draws the info panel icons plus the selected building's own build time and price,
     * recomputing the same panel layout as drawMenu.
     */
    private void drawSelectedInfo() {
        int xpos = screenWidth / 2 - Assets.menuPanel.getWidth() / 2;
        int ypos = screenHeight / 2 - Assets.menuPanel.getHeight() / 2;
        int infoX = xpos + Assets.menuPanel.getWidth() - Assets.infoPanel.getWidth();
        screenGraphics.drawImage(Assets.timeIcon, infoX + 3, ypos + 3, 0);
        screenGraphics.drawImage(Assets.priceIcon, infoX + 3, ypos + 3 + font.getHeight(), 0);

        screenGraphics.drawString("" + Building.buildTimes[selected.getKind()], infoX + 10, ypos + 2, 0);
        screenGraphics.drawString("" + Building.prices[selected.getKind()], infoX + 10, ypos + 1 + font.getHeight(), 0);
    }

    /**
     * Brings an entity's existing sprite in line with its state: projectiles move along a pixel
     * line from source to target, units get their facing frame and interpolated position,
     * buildings their position and frame. Non-projectiles are also marked on the minimap buffer
     * when the player has radar and positive power.
     */
    public final void updateSprite(Entity e) {
        try {
            Sprite sprite = mapView.getSprite(e.getId());

            if (e.getType() != 2 && player.getRadar() != 0 && player.getPower() > 0) {
                mapGraphics.setColor(teamColors[e.getTeam()][0], teamColors[e.getTeam()][1], teamColors[e.getTeam()][2]);
                // Minimap coordinates are tile coordinates, one pixel per tile.
                mapGraphics.fillRect(e.getX(), e.getY(), e.getWidth(), e.getHeight());
            }



            if (e.getType() == 2) {

                Projectile projectile = (Projectile) e;

                Vector points = new Vector();

                // Source and target tiles converted to pixel corners.
                int sx = projectile.getSourceX() << 4;
                int dx = projectile.getTargetX() << 4;
                int sy = projectile.getSourceY() << 4;
                int dy = projectile.getTargetY() << 4;


                int px = sx,
                        py = sy,
                        deltaX = dx - sx,
                        deltaY = dy - sy,
                        xChange1 = 0, yChange1 = 0,
                        xChange2 = 0, yChange2 = 0;
                // xChange1/yChange1 is the diagonal step and xChange2/yChange2 the step along the
                // longer axis alone, set for x here and switched to y below when y is at least as
                // long.
                if (deltaX < 0) {
                    xChange1 = -1;
                    xChange2 = -1;
                } else if (deltaX > 0) {
                    xChange1 = 1;
                    xChange2 = 1;
                }
                if (deltaY < 0) {
                    yChange1 = -1;
                } else if (deltaY > 0) {
                    yChange1 = 1;
                }

                int longest = Math.abs(deltaX);
                int shortest = Math.abs(deltaY);

                if (!(longest > shortest)) {
                    longest = Math.abs(deltaY);
                    shortest = Math.abs(deltaX);
                    if (deltaY < 0) {
                        yChange2 = -1;
                    } else if (deltaY > 0) {
                        yChange2 = 1;
                    }
                    xChange2 = 0;
                }
                // The error accumulator starts at half the long side so diagonal steps spread
                // evenly: for a delta of (32, 16) steps alternate diagonal and straight, and the
                // 33 collected points end on the target.
                int numer = longest >> 1;

                // Bresenham line from the source to the target, one point per pixel
                for (int i = 0; i <= longest; i++) {
                    points.addElement(new int[]{px, py});
                    numer += shortest;
                    if (numer >= longest) {
                        numer -= longest;
                        px += xChange1;
                        py += yChange1;
                    } else {
                        px += xChange2;
                        py += yChange2;
                    }
                }

                try {

                    // The point index is 16 times progress: progress 0.5 picks the point 8 pixels
                    // along the longer axis from the source.
                    int[] point = (int[]) points.elementAt((int) (16 * projectile.getProgress()));

                    sprite.setRefPixelPosition(point[0], point[1]);

                } catch (Exception e2) {
                    // progress past the end of the path leaves the sprite where it is
                }
            }

            if (e.getType() == 0) {

                Unit unit = (Unit) e;
                float progress;

                if (Unit.spriteStyles[unit.getKind()] == 0) {
                    // Units whose ability is 6 use the second frame row, sequence entries 8 to 15.
                    if (unit.getAbility() == 6) {
                        sprite.setFrame(e.getFrame() + 8);
                    } else {
                        sprite.setFrame(e.getFrame());
                    }


                    progress = unit.getMoveProgress();

                    if (unit.isMoving()) {
                        // Position interpolated as in paint, so the sprite and its selection
                        // marker move together.
                        sprite.setRefPixelPosition((int) ((unit.getFromX() << 4) + (progress * 16.0f * Unit.directions[unit.getFrame()][0])), (int) ((unit.getFromY() << 4) + (progress * 16.0f * Unit.directions[unit.getFrame()][1])));
                    } else {
                        sprite.setRefPixelPosition(unit.getX() << 4, unit.getY() << 4);
                    }

                } else {
                    progress = unit.getMoveProgress();
                    // The turret-style sequence is set again each update because the direction may
                    // have changed; the frame then follows move progress.
                    sprite.setFrameSequence(turretFrameSequences[unit.getFrame()]);
                    sprite.setFrame((int) (3 * unit.getMoveProgress()));

                    if (unit.isMoving()) {
                        sprite.setRefPixelPosition((int) ((unit.getFromX() << 4) + (progress * 16.0f * Unit.directions[unit.getFrame()][0])), (int) ((unit.getFromY() << 4) + (progress * 16.0f * Unit.directions[unit.getFrame()][1])));
                    } else {
                        sprite.setRefPixelPosition(unit.getX() << 4, unit.getY() << 4);
                    }
                }
            }
            if (e.getType() == 1) {
                // Buildings only need position and frame; their image is swapped by
                // updateBuildingImage.
                sprite.setRefPixelPosition(e.getX() << 4, e.getY() << 4);
                sprite.setFrame(e.getFrame());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates and registers the sprite for a newly added entity: buildings start from a
     * construction image chosen by their width in tiles, which updateBuildingImage later replaces
     * with the team image; units are built as in loadMap; projectiles start at their source tile.
     */
    public final void addSprite(Entity e) {
        try {
            Sprite sprite = null;
            // If it is a building
            if (e.getType() == 1) {
                // Construction images are indexed by building width in tiles minus 1, with one
                // frame covering the whole footprint.
                sprite = new Sprite(Assets.constructionImages[Building.sizes[e.getKind()][0] - 1], Building.sizes[e.getKind()][0] << 4, Building.sizes[e.getKind()][1] << 4);
                sprite.setFrameSequence(new int[]{0});
                sprite.setFrame(0);
                sprite.setRefPixelPosition(e.getX() << 4, e.getY() << 4);


            }
            // If it is a unit
            if (e.getType() == 0) {

                int imageWidth = Assets.unitImages[e.getKind()][e.getTeam()].getWidth();
                int imageHeight = Assets.unitImages[e.getKind()][e.getTeam()].getHeight();
                Unit unit = (Unit) e;
                if (Unit.spriteStyles[unit.getKind()] == 0) {
                    if (unit.hasAbility(6)) {
                        sprite = new Sprite(Assets.unitImages[e.getKind()][e.getTeam()], imageWidth / 8, imageHeight / 2);
                        sprite.defineReferencePixel((imageWidth / 8 - 16) / 2, (imageHeight / 2 - 16) / 2);
                        System.out.println(sprite.getRawFrameCount());
                        sprite.setFrameSequence(new int[]{2, 1, 0, 7, 6, 5, 4, 3, 10, 9, 8, 15, 14, 13, 12, 11});

                    } else {
                        sprite = new Sprite(Assets.unitImages[e.getKind()][e.getTeam()], imageWidth / 8, imageHeight);
                        sprite.defineReferencePixel((imageWidth / 8 - 16) / 2, (imageHeight - 16) / 2);
                        sprite.setFrameSequence(new int[]{2, 1, 0, 7, 6, 5, 4, 3});
                    }
                    sprite.setRefPixelPosition(e.getX() << 4, e.getY() << 4);
                } else {
                    sprite = new Sprite(Assets.unitImages[e.getKind()][e.getTeam()], imageHeight / 4, imageHeight / 4);

                    centerSprite(sprite, imageHeight / 4);

                    System.out.println(sprite.getRawFrameCount());
                    sprite.setFrameSequence(turretFrameSequences[unit.getFrame()]);
                    sprite.setFrame((int) (3 * unit.getMoveProgress()));
                }
            }

            // If it is a projectile
            if (e.getType() == 2) {
                Projectile projectile = (Projectile) e;
                // A square projectile image is a single frame; a wider one is read as a strip of
                // eight square frames, picked by the entity's frame.
                if (Assets.projectileImages[projectile.getKind()].getWidth() == Assets.projectileImages[projectile.getKind()].getHeight()) {
                    sprite = new Sprite(Assets.projectileImages[projectile.getKind()]);

                    sprite.defineReferencePixel((Assets.projectileImages[projectile.getKind()].getWidth() - 16) / 2, (Assets.projectileImages[projectile.getKind()].getHeight() - 16) / 2);
                    sprite.setFrame(0);

                } else {
                    sprite = new Sprite(Assets.projectileImages[projectile.getKind()], Assets.projectileImages[projectile.getKind()].getHeight(), Assets.projectileImages[projectile.getKind()].getHeight());

                    sprite.setFrameSequence(new int[]{0, 1, 2, 3, 4, 5, 6, 7});
                    // For an eight-frame strip, width / 8 equals the frame height, so this centres
                    // the frame on the tile as centerSprite would.
                    sprite.defineReferencePixel((Assets.projectileImages[projectile.getKind()].getWidth() / 8 - 16) / 2, (Assets.projectileImages[projectile.getKind()].getHeight() - 16) / 2);

                    sprite.setFrame(e.getFrame());
                }
                sprite.setRefPixelPosition(projectile.getSourceX() << 4, projectile.getSourceY() << 4);


            }


            mapView.addSprite(sprite, e.getId(), e.getType());
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Replaces a removed entity's sprite with explosion effects, then removes the sprite:
     * projectiles other than kind 5 explode at their target and, except kind 1, leave a crater;
     * units get one explosion at their tile; buildings one per footprint tile.
     */
    public final void destroyEntity(Entity entity) {
        try {
            Projectile projectile;
            Sprite s;
            if (entity.getType() == 2 && entity.getKind() != 5) {
                projectile = (Projectile) entity;
                int[] sequence;

                // Explosion frames are square, sized by image height, and the sequence plays each
                // raw frame once in order.
                s = new Sprite(Assets.explosionImages[entity.getKind()], Assets.explosionImages[entity.getKind()].getHeight(), Assets.explosionImages[entity.getKind()].getHeight());
                sequence = new int[s.getRawFrameCount()];
                for (int i = 0; i < sequence.length; i++) {
                    sequence[i] = i;
                }

                centerSprite(s, Assets.explosionImages[entity.getKind()].getHeight());
                s.setRefPixelPosition(projectile.getTargetX() << 4, projectile.getTargetY() << 4);
                s.setFrameSequence(sequence);

                mapView.addEffect(s);
                if (projectile.getKind() != 1) {
                    mapView.addCrater(projectile.getTargetX(), projectile.getTargetY());
                }
            }
            if (entity.getType() == 0) {
                Sprite s1 = new Sprite(Assets.explosionImages[0], Assets.explosionImages[0].getHeight(), Assets.explosionImages[0].getHeight());

                centerSprite(s1, Assets.explosionImages[0].getHeight());

                s1.setFrameSequence(new int[]{0, 1, 2, 3, 4});
                s1.setRefPixelPosition(entity.getX() << 4, entity.getY() << 4);

                mapView.addEffect(s1);
            }
            if (entity.getType() == 1) {
                try {
                    // One explosion per tile of the building
                    for (int j = 0; j < entity.getHeight(); j++) {
                        for (int k = 0; k < entity.getWidth(); k++) {

                            // Here the frame width is one fifth of the image width, so the image
                            // is read as five frames, matching the 0 to 4 sequence.
                            Sprite s1 = new Sprite(Assets.explosionImages[0], Assets.explosionImages[0].getWidth() / 5, Assets.explosionImages[0].getHeight());

                            s1.setFrameSequence(new int[]{0, 1, 2, 3, 4});
                            centerSprite(s1, s1.getHeight());
                            // 'entity.getX() + k << 4' shifts the sum, giving (x + k) * 16 pixels
                            // for each footprint tile.
                            s1.setRefPixelPosition(entity.getX() + k << 4, entity.getY() + j << 4);
                            mapView.addEffect(s1);
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            mapView.removeSprite(entity.getId(), entity.getType());
        } catch (Exception e3) {
            e3.printStackTrace();
        }

    }
    /**
     * Serialises tile writes with any other code that locks mapView.
     */
    public final void setTile(int x, int y, byte tile) {
        synchronized (mapView) {
            mapView.setTile(x, y, tile);
        }
    }

    /**
     * Centres a square frame of the given size over a 16-pixel tile by offsetting the reference
     * pixel by half the difference: a 32-pixel frame gets (8, 8).
     */
    private static void centerSprite(Sprite sprite, int size) {
        sprite.defineReferencePixel((size - 16) / 2, (size - 16) / 2);
    }

    /**
     * Cursor position in map tiles, kept by handleKey between 0 and the map size minus 1.
     */
    private int viewX = 0;
    private int viewY = 0;
    /**
     * Cursor position on screen in pixels, a multiple of 16; when the cursor would leave the
     * screen the map scrolls instead and these stay put.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Minimap buffer with one pixel per tile, drawn into by updateSprite and cleared on every
     * paint.
     */
    public Image mapImage;
    public Graphics mapGraphics;
    private boolean minimapMode = false;

    /**
     * Swaps a building's sprite from the construction image to its team image at full footprint
     * size; kind 6 gets the eight-direction sequence, so its frame maps to raw frames like a
     * unit's.
     */
    public final void updateBuildingImage(Building b) {
        Sprite sprite = mapView.getSprite(b.getId());
        sprite.setImage(Assets.buildingImages[b.getKind()][b.getTeam()], b.getWidth() << 4, b.getHeight() << 4);
        if (b.getKind() == 6) {
            sprite.setFrameSequence(new int[]{2, 1, 0, 7, 6, 5, 4, 3});

        }

    }
    public Player player;

    /**
     * Runnable entry: hands this canvas to a new GameLoop and starts it.
     */
    public final void run() {
        GameLoop gameLoop = new GameLoop(this);
        gameLoop.start();
    }
}
