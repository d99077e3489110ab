package temp;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private boolean ready = false;
    private String orientationMessage = "SWITCH TO PORTRAIT";
    private int pointerX = 0;
    private int pointerY = 0;
    private int dragAnchorY = 0;
    private int lastDragY = 0;
    private int dialogConfirmY;
    private int listMenuY;
    private int bonusIdsMenuY;
    private int headedConfirmY;
    private int confirmMenuY;
    private int fillMenuY;
    private int levelMenuY;
    private int optionsMenuY;
    private int bonusMenuY;
    private int pauseMenuY;
    private int hintMenuY;
    private int bottomBarY;
    private int mapMenuY;
    private int touchedRow = 0;
    private int leftKeyWidth;
    private int rightKeyWidth;
    private int leftKeyHeight;
    private int rightKeyHeight;
    private boolean upHeld;
    private boolean downHeld;
    private boolean rightHeld;
    private boolean dragging;
    private McVenture game;
    private int screenState = 0;
    private int bottomMargin = 0;
    private int leftSoftKey = -1;
    private int rightSoftKey = -1;
    private int edgeMargin = Constants.edgeMargin;
    private int selectorY = 30;
    private int padding = 3;
    private int lineHeight = spriteRects[0][3];
    private int selectedIndex = 0;
    private int[] currentFrames;
    private int[] confirmOptions = {4, 3};
    private int[] levelFrames = {13, 56, 15, 16, 17, 18};
    private int[] fillFrames = {32, 33};
    private static int[] bonusFrames = {42, 43};
    private int[] hintFrames = {31, 13};
    private int[] bonusIds = {20, 21, 22};
    private static short cellHeight;
    private static short cellWidth;
    private Vector objectData = new Vector<>();
    private static int labelCount;
    private static int objectCount;
    private int[] center = {0, 0};
    private static int skippedCount = 0;
    private static StringBuffer namesText;
    private static short[] pageOffsets;
    private Image[] images;
    private Image[] frames;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int effectY = 0;
    private static int effectX = 0;
    private static int statusFrameY;
    private int topBarHeight;
    private int bottomBarHeight;
    private static int pageStart = 0;
    private static int pageEnd = 1;
    private static String pendingText = "";
    private static int animFrame = 0;
    private static int animFrameCount = 4;
    private static int blinkPhase;
    private boolean inputEnabled = true;
    private boolean gameOver = false;
    private boolean aboutScreen = false;
    private static int screenWidth;
    private static int screenHeight;
    String eventLog = "";
    private boolean leftHeld;
    private boolean fireHeld;
    private static boolean dragMoved = false;

    protected final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        // States 14 and 25 are map screens. All others are menus or lists.
        if (screenState != 14 && screenState != 25) {
            if (screenState != 7 && screenState != 33 && screenState != 6 && screenState != 10 && screenState != 16
                    && screenState != 12 && screenState != 4 && screenState != 5 && screenState != 22
                    && screenState != 13 && screenState != 24) {
                if (screenState == 23) {
                    touchedRow = (pointerY - listMenuY) / lineHeight;
                    if (touchedRow >= 0 && touchedRow < 5 && pointerX > edgeMargin
                            && pointerX < screenWidth - edgeMargin) {
                        // Each item takes two rows, so rows 0 to 4 give selections 0, 0, 1, 1 and
                        // 2.
                        selectedIndex = touchedRow / 2;
                        return;
                    }
                } else if ((screenState == 8 || screenState == 9 || screenState == 15) && dragging) {
                    if (pointerY > lastDragY) {
                        // Integer division means the finger must travel at least three dragStep
                        // units before one down step is sent. Resetting the anchor lets a long
                        // drag repeat the step.
                        if ((pointerY - dragAnchorY) / Constants.dragStep > 2) {
                            keyPressed(50);
                            dragAnchorY = pointerY;
                        }
                    } else if (pointerY < lastDragY && (dragAnchorY - pointerY) / Constants.dragStep > 2) {
                        keyPressed(56);
                        dragAnchorY = pointerY;
                    }
                    lastDragY = pointerY;
                }
            } else {
                touchedRow = (pointerY - listMenuY) / lineHeight;
                System.out.println("dragged: " + touchedRow);
                if (touchedRow >= 0 && touchedRow < currentFrames.length && pointerX > edgeMargin
                        && pointerX < screenWidth - edgeMargin) {
                    selectedIndex = touchedRow;
                    System.out.println("dragged ItemSelected: " + selectedIndex);
                    return;
                }
            }
        } else if (!gameOver && !aboutScreen) {
            // With input disabled, touches move the map instead of the menu drawn over it.
            if (!inputEnabled) {
                // Scroll the map once the pointer has moved far enough from where it went down
                if (dragMoved || Math.abs(center[0] - (pointerX - offsetX)) >= 20
                        || Math.abs(center[1] - (pointerY - offsetY)) >= 20) {
                    if (screenState == 25) {
                        // The map scrolls vertically only in state 25. State 14 moves only
                        // sideways.
                        if ((offsetY -= center[1] - (pointerY - offsetY)) > 0) {
                            offsetY = 0;
                        } else {
                            if (screenState == 14 && offsetY < screenHeight - (cellHeight + topBarHeight + bottomBarHeight)) {
                                offsetY = screenHeight - (cellHeight + topBarHeight + bottomBarHeight);
                            }
                            // Scrolling up stops once the bottom of the map reaches the middle of
                            // the area above the bars.
                            if (screenState == 25
                                    && offsetY < (screenHeight - (topBarHeight + bottomBarHeight)) / 2 - cellHeight) {
                                offsetY = (screenHeight - (topBarHeight + bottomBarHeight)) / 2 - cellHeight;
                            }
                        }
                    }
                    // This leaves offsetX equal to pointerX - center[0], so the map point first
                    // grabbed stays under the finger. For example, grabbing map x 100 and moving
                    // the finger to screen x 40 gives offsetX -60, which is then clamped to the
                    // range screenWidth - cellWidth to 0.
                    if ((offsetX -= center[0] - (pointerX - offsetX)) > 0) {
                        offsetX = 0;
                    } else if (offsetX < screenWidth - cellWidth) {
                        offsetX = screenWidth - cellWidth;
                    }
                    // Recomputing the grab point after clamping lets a drag back the other way
                    // scroll at once instead of first undoing the overshoot. Without clamping it
                    // equals the old value.
                    center[0] = pointerX - offsetX;
                    if (screenState == 25) {
                        center[1] = pointerY - offsetY;
                    }
                    dragMoved = true;
                }
                // Half of one frame when animFrameCount is 4, so the sprite is centred
                // horizontally on the finger.
                effectX = pointerX - images[20].getWidth() / 8;
                return;
            }
            touchedRow = (pointerY - mapMenuY) / lineHeight;
            if (touchedRow >= 0 && touchedRow < 5 && pointerX > edgeMargin && pointerX < screenWidth - edgeMargin
                    && pointerY >= mapMenuY) {
                if (touchedRow > 1) {
                    // Rows 1 and 2 belong to the same item, so rows 0 to 4 give selections 0, 1,
                    // 1, 2 and 3.
                    touchedRow--;
                }
                selectedIndex = touchedRow;
                return;
            }
        } else {
            touchedRow = (pointerY - confirmMenuY) / lineHeight;
            if (touchedRow >= 0 && touchedRow < confirmOptions.length && pointerX > edgeMargin
                    && pointerX < screenWidth - edgeMargin && pointerY >= confirmMenuY) {
                selectedIndex = touchedRow;
                return;
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        if (screenState != 14 && screenState != 25) {
            // In states 17 to 21 a tap anywhere above the bottom margin confirms.
            if (screenState != 18 && screenState != 19 && screenState != 17 && screenState != 20 && screenState != 21) {
                if (screenState != 33 && screenState != 7 && screenState != 6 && screenState != 10 && screenState != 16
                        && screenState != 12 && screenState != 4 && screenState != 5 && screenState != 22
                        && screenState != 24) {
                    if (screenState == 23) {
                        touchedRow = (pointerY - listMenuY) / lineHeight;
                        if (touchedRow >= 0 && touchedRow < 5 && pointerX > edgeMargin
                                && pointerX < screenWidth - edgeMargin && pointerY >= listMenuY) {
                            selectedIndex = touchedRow / 2;
                            // The third item is activated. The others step left or right depending
                            // on which half was tapped.
                            if (selectedIndex != 2) {
                                if (pointerX > screenWidth / 2) {
                                    keyPressed(54);
                                } else {
                                    keyPressed(52);
                                }
                            } else {
                                keyPressed(53);
                            }
                        }
                    } else if (screenState == 13) {
                        touchedRow = (pointerY - listMenuY) / lineHeight;
                        if (touchedRow >= 0 && touchedRow < currentFrames.length && pointerX > edgeMargin
                                && pointerX < screenWidth - edgeMargin && pointerY >= listMenuY) {
                            selectedIndex = touchedRow;
                            // Item 1 is activated. The others step left or right depending on
                            // which half was tapped.
                            if (selectedIndex != 1) {
                                if (pointerX > screenWidth / 2) {
                                    keyPressed(54);
                                } else {
                                    keyPressed(52);
                                }
                            } else {
                                keyPressed(53);
                            }
                        }
                    } else if (screenState == 8 || screenState == 9 || screenState == 15) {
                        // Lifting the finger releases every held direction.
                        upHeld = false;
                        downHeld = false;
                        rightHeld = false;
                        dragging = false;
                        leftHeld = false;
                        fireHeld = false;
                    }
                } else {
                    touchedRow = (pointerY - listMenuY) / lineHeight;
                    if (touchedRow >= 0 && touchedRow < currentFrames.length && pointerX > edgeMargin
                            && pointerX < screenWidth - edgeMargin && pointerY >= listMenuY) {
                        selectedIndex = touchedRow;
                        keyPressed(53);
                    }
                }
            } else if (pointerY < screenHeight - bottomMargin) {
                keyPressed(53);
            }
        } else if (!gameOver && !aboutScreen) {
            if (inputEnabled) {
                touchedRow = (pointerY - mapMenuY) / lineHeight;
                if (touchedRow >= 0 && touchedRow < 5 && pointerX > edgeMargin && pointerX < screenWidth - edgeMargin) {
                    if (touchedRow > 1) {
                        touchedRow--;
                    }
                    selectedIndex = touchedRow;
                    // Item 1 steps left or right by screen half. The others are activated.
                    if (selectedIndex == 1) {
                        if (pointerX > screenWidth / 2) {
                            keyPressed(54);
                        } else {
                            keyPressed(52);
                        }
                    } else {
                        keyPressed(53);
                    }
                }
            } else {
                // A tap that did not scroll the map selects the tapped spot
                if (!dragMoved && (screenState == 14 && pointerY < screenHeight - topBarHeight - bottomBarHeight
                        || screenState == 25 && pointerY > (screenHeight - topBarHeight - bottomBarHeight) / 2)) {
                    // The tap is stored in map coordinates so that it stays valid after later
                    // scrolling.
                    center[0] = pointerX - offsetX;
                    center[1] = pointerY - offsetY;
                    keyPressed(53);
                }
                // Clearing this makes the next gesture start again below the 20 pixel threshold.
                dragMoved = false;
                // This moves the sprite one frame width left and one image height up, fully off
                // the screen.
                effectX = -1 * images[20].getWidth() / 4;
                effectY = -1 * images[20].getHeight();
            }
        } else {
            touchedRow = (pointerY - confirmMenuY) / lineHeight;
            if (touchedRow >= 0 && touchedRow < currentFrames.length && pointerX > edgeMargin
                    && pointerX < screenWidth - edgeMargin && pointerY >= confirmMenuY) {
                selectedIndex = touchedRow;
                keyPressed(53);
            }
        }
        System.out.println("A");
        if (rightSoftKey != -1) {
            // A height of 50 is used when the areas have not been computed yet.
            if (rightKeyHeight == 0) {
                rightKeyHeight = 50;
            }
            // Soft keys are tested after the state handling, so one tap can trigger both.
            if (pointerX >= screenWidth - rightKeyWidth && pointerY >= screenHeight - rightKeyHeight) {
                keyPressed(-7);
            }
        }
        eventLog = "A";
        if (leftSoftKey != -1) {
            eventLog = "B";
            if (pointerX <= leftKeyWidth && pointerY >= screenHeight - leftKeyHeight) {
                eventLog = "C";
                keyPressed(-6);
            }
        }
        // This is the 30 pixel strip between the two soft key areas.
        if (screenState == 14 && pointerY >= screenHeight - bottomMargin && pointerX > getWidth() / 2 - 15
                && pointerX < getWidth() / 2 + 15) {
            keyPressed(48);
        }
    }

    // Menu rows are centred between the header and the bottom bar
    private void computeLayout() {
        screenHeight = getHeight();
        screenWidth = getWidth();
        levelMenuY = images[2].getHeight() + spriteRects[4][3] + (screenHeight - images[2].getHeight() - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * levelFrames.length) / 2 + 2;
        // With lineHeight 20, padding 3, spriteRects[4][3] 10, screenHeight 320 and bottomMargin
        // 0, the header ends at 66 and the leftover space of 320-30-26-20-60 = 184 is halved,
        // giving 158. It must be rerun whenever any of these inputs change.
        bonusIdsMenuY = selectorY + lineHeight + (padding << 1) + spriteRects[4][3] + (screenHeight - selectorY - (lineHeight + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * bonusIds.length) / 2;
        fillMenuY = selectorY + lineHeight + (padding << 1) + spriteRects[4][3] + (screenHeight - selectorY - (lineHeight + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * fillFrames.length) / 2;
        optionsMenuY = selectorY + lineHeight + (padding << 1) + spriteRects[4][3] + (screenHeight - selectorY - (lineHeight + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * 5) / 2;
        // The header here takes two lines instead of one.
        headedConfirmY = selectorY + (lineHeight << 1) + (padding << 1) + spriteRects[4][3]
                + (screenHeight - selectorY - ((lineHeight << 1) + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * confirmOptions.length) / 2;
        confirmMenuY = selectorY + lineHeight + (padding << 1) + spriteRects[4][3] + (screenHeight - selectorY - (lineHeight + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * confirmOptions.length) / 2;
        // The bottom border uses spriteRects[6][3] instead of a second spriteRects[4][3].
        bonusMenuY = selectorY + lineHeight + (padding << 1) + spriteRects[4][3] + (screenHeight - selectorY - (lineHeight + (padding << 1)) - bottomMargin - spriteRects[4][3] - spriteRects[6][3] - lineHeight * bonusFrames.length) / 2;
        pauseMenuY = selectorY + lineHeight + (padding << 1) + spriteRects[4][3] + (screenHeight - selectorY - (lineHeight + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * 5) / 2;
        hintMenuY = selectorY + lineHeight + (padding << 1) + spriteRects[4][3] + (screenHeight - selectorY - (lineHeight + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * hintFrames.length) / 2;
        bottomBarY = screenHeight - topBarHeight - bottomBarHeight;
        mapMenuY = selectorY + lineHeight + (padding << 1) + spriteRects[4][3] + (screenHeight - selectorY - (lineHeight + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * 5) / 2;
        // Two extra text lines sit above the one-line header.
        dialogConfirmY = selectorY + 2 * lineHeight + lineHeight + (padding << 1) + spriteRects[4][3]
                + (screenHeight - selectorY - 2 * lineHeight - (lineHeight + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * confirmOptions.length - 1) / 2;
    }

    // Touch areas of the soft keys in the bottom corners
    private void computeSoftKeyAreas() {
        if (screenState != 8 && screenState != 9 && screenState != 15 && screenState != 7 && screenState != 33
                && screenState != 10 && screenState != 11 && screenState != 6 && screenState != 13
                && screenState != 12 && screenState != 22 && screenState != 23 && screenState != 4
                && screenState != 5 && screenState != 16) {
            if (screenState != 14 && screenState != 25) {
                leftKeyHeight = rightKeyHeight = images[3].getHeight();
            } else {
                leftKeyHeight = rightKeyHeight = topBarHeight;
            }
        } else {
            leftKeyHeight = rightKeyHeight = images[3].getHeight();
        }
        // Each key covers half the width minus 15, leaving a 30 pixel gap in the middle that
        // matches the state 14 centre tap area.
        leftKeyWidth = rightKeyWidth = screenWidth / 2 - 15;
    }

    private void drawCenterImage(Graphics graphics) {
        int x = Math.abs(screenWidth - images[10].getWidth()) / 2;
        int y = Math.abs(screenHeight - images[10].getHeight()) / 2;
        graphics.setClip(x, y, images[10].getWidth(), images[10].getHeight());
        graphics.drawImage(images[10], x, y, 20);
    }

    // Tiles the edge images around the screen, then draws the four corners
    private void drawBorder(Graphics graphics) {
        int width = images[13].getWidth();
        int height = images[13].getHeight();
        // One extra tile covers the partial tile at the far edge.
        int count = 1 + screenWidth / width;
        for (int tile = 0; tile < count; tile++) {
            graphics.setClip(tile * width, 0, width, height);
            // Anchor 20 is Graphics.TOP | LEFT.
            graphics.drawImage(images[13], tile * width, 0, 20);
        }
        int width1 = images[18].getWidth();
        int height1 = images[18].getHeight();
        int count1 = 1 + screenWidth / width1;
        for (int tile = 0; tile < count1; tile++) {
            graphics.setClip(tile * width1, screenHeight - height1, width1, height1);
            graphics.drawImage(images[18], tile * width1, screenHeight - height1, 20);
        }
        int width2 = images[15].getWidth();
        int height2 = images[15].getHeight();
        int count2 = 1 + screenHeight / height2;
        for (int tile = 0; tile < count2; tile++) {
            graphics.setClip(0, tile * height2, width2, height2);
            graphics.drawImage(images[15], 0, tile * height2, 20);
        }
        int width3 = images[16].getWidth();
        int height3 = images[16].getHeight();
        int count3 = 1 + screenHeight / height3;
        for (int tile = 0; tile < count3; tile++) {
            graphics.setClip(screenWidth - width3, tile * height3, width3, height3);
            graphics.drawImage(images[16], screenWidth - width3, tile * height3, 20);
        }
        // Corners are drawn after the edges so that they overlap the edge tiles.
        graphics.setClip(0, 0, images[12].getWidth(), images[12].getHeight());
        graphics.drawImage(images[12], 0, 0, 20);
        int width4 = images[14].getWidth();
        int height4 = images[14].getHeight();
        graphics.setClip(screenWidth - width4, 0, width4, height4);
        graphics.drawImage(images[14], screenWidth - width4, 0, 20);
        int width5 = images[17].getWidth();
        int height5 = images[17].getHeight();
        graphics.setClip(0, screenHeight - height5, width5, height5);
        graphics.drawImage(images[17], 0, screenHeight - height5, 20);
        int width6 = images[19].getWidth();
        int height6 = images[19].getHeight();
        graphics.setClip(screenWidth - width6, screenHeight - height6, width6, height6);
        graphics.drawImage(images[19], screenWidth - width6, screenHeight - height6, 20);
        // The full clip is restored for whatever is drawn next.
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    // The map is made of four quarter images
    private void drawMap(Graphics graphics) {
        // Quarters are frames 0 to 3, in the order top left, top right, bottom left, bottom right.
        graphics.drawImage(frames[0], offsetX, offsetY, 20);
        graphics.drawImage(frames[1], offsetX + frames[0].getWidth(), offsetY, 20);
        graphics.drawImage(frames[2], offsetX, offsetY + frames[0].getHeight(), 20);
        graphics.drawImage(frames[3], offsetX + frames[2].getWidth(), offsetY + frames[2].getHeight(), 20);
    }

    // Each entry holds source x, source y, width, height, map x and map y
    private void drawObjects(Graphics graphics) {
        // Skipped objects are left off the end, so only the first objectCount - skippedCount
        // entries are drawn.
        for (int index = 0; index < objectCount - skippedCount; index++) {
            int sourceX = ((int[]) objectData.elementAt(index))[0];
            int sourceY = ((int[]) objectData.elementAt(index))[1];
            int drawX = ((int[]) objectData.elementAt(index))[4] + offsetX;
            int drawY = ((int[]) objectData.elementAt(index))[5] + offsetY;
            graphics.setClip(drawX, drawY, ((int[]) objectData.elementAt(index))[2], ((int[]) objectData.elementAt(index))[3]);
            // Object sprites start at frames[4], one per entry. Shifting by the source offset and
            // clipping shows only the wanted region.
            graphics.drawImage(frames[index + 4], drawX - sourceX, drawY - sourceY, 20);
        }
    }

    private void drawPointerSprite(Graphics graphics) {
        graphics.setClip(effectX, effectY, images[20].getWidth() / animFrameCount, images[20].getHeight());
        // Only one frame of the strip shows. With a 64 pixel strip and 4 frames, frame 2 is drawn
        // at effectX - 32.
        graphics.drawImage(images[20], effectX - animFrame * (images[20].getWidth() / animFrameCount), effectY, 20);
    }

    private void drawStatusBar(Graphics graphics) {
        // Only the top third of the three stacked images is shown.
        graphics.setClip(0, 0, images[4].getWidth(), images[4].getHeight() / 3);
        graphics.drawImage(images[4], 0, 0, 20);
        graphics.setColor(0);
        game.font[1].drawText(graphics, images[4].getWidth() / 2, -6, pendingText);
        graphics.setClip(getWidth() - images[4].getWidth(), 0, images[4].getWidth(), images[4].getHeight() / 3);
        // statusFrameY selects which third shows on the right-hand copy.
        graphics.drawImage(images[4], getWidth() - images[4].getWidth(), 0 - statusFrameY, 20);
        graphics.setColor(0);
    }

    // Labels are separated by '|' and laid out two per row
    private void drawTextBar(Graphics graphics) {
        graphics.setClip(0, screenHeight - topBarHeight - bottomBarHeight - 2, screenWidth, topBarHeight + bottomBarHeight + 2);
        graphics.setColor(0, 0, 0);
        // The fill reaches 2 pixels above the bar to cover the frame edge.
        graphics.fillRect(0, screenHeight - topBarHeight - bottomBarHeight - 2, screenWidth, topBarHeight + bottomBarHeight + 2);
        drawFrame(graphics, 0, screenHeight - topBarHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        if (Game.textMode != 6) {
            // Only the current page, between two offsets, is laid out.
            String s = namesText.toString().substring(pageOffsets[pageStart], pageOffsets[pageEnd]);
            int start = 0;
            int end = s.indexOf("|", 0);
            int length = s.length();
            int column = -1;
            int row = -1;
            if (length > 0) {
                // Every label, the last one included, must end with '|'. The loop stops at the
                // trailing separator, and a label without one would leave end at -1 for the
                // substring calls.
                for (; end + 1 < length; end = s.indexOf("|", start)) {
                    if ((column = (column + 1) % 2) == 0) {
                        row++;
                    }
                    // Column 0 is centred at a quarter of the width, column 1 at three quarters.
                    int textX = (column * 2 + 1) * screenWidth / 4;
                    // The bar holds six rows. With bottomBarHeight 60, row 0 sits 60 pixels above
                    // the top bar and each row 10 pixels lower, so 12 labels fit.
                    int textY = screenHeight - topBarHeight - (6 - row) * bottomBarHeight / 6;
                    game.font[0].drawText(graphics, textX, textY, s.substring(start, end));
                    start = end + 1;
                }
                int lastColumn;
                if ((lastColumn = (column + 1) % 2) == 0) {
                    row++;
                }
                int textX = (lastColumn * 2 + 1) * screenWidth / 4;
                int textY = screenHeight - topBarHeight - (6 - row) * bottomBarHeight / 6;
                game.font[0].drawText(graphics, textX, textY, s.substring(start, end));
                // More labels than fit: show the blinking scroll arrows
                if (labelCount - skippedCount > 12) {
                    // The phase cycles from 0 to 9, showing the upper arrow for 5 repaints out of
                    // 10.
                    if (blinkPhase < 5) {
                        graphics.setClip(screenWidth / 2 - 4, screenHeight - topBarHeight - 2, 9, 5);
                        graphics.drawImage(images[24], screenWidth / 2 - 4, screenHeight - topBarHeight - 2 - 7, 20);
                    }
                    blinkPhase = (blinkPhase + 1) % 10;
                    graphics.setClip(screenWidth / 2 - 3, screenHeight - topBarHeight / 2 - 5, 7, 10);
                    // The lower arrow is always shown and uses the part of images[24] 10 pixels to
                    // the right.
                    graphics.drawImage(images[24], screenWidth / 2 - 3 - 10, screenHeight - topBarHeight / 2 - 5 - 1, 20);
                }
            }
            return;
        }
        // In text mode 6 the whole text is shown without paging or arrows.
        String s = namesText.toString();
        int start = 0;
        int end = s.indexOf("|", 0);
        int length = s.length();
        int column = -1;
        int row = -1;
        if (length > 0) {
            for (; end + 1 < length; end = s.indexOf("|", start)) {
                if ((column = (column + 1) % 2) == 0) {
                    row++;
                }
                int textX = (column * 2 + 1) * screenWidth / 4;
                int textY = screenHeight - topBarHeight - (6 - row) * bottomBarHeight / 6;
                game.font[0].drawText(graphics, textX, textY, s.substring(start, end));
                start = end + 1;
            }
            int lastColumn;
            if ((lastColumn = (column + 1) % 2) == 0) {
                row++;
            }
            int textX = (lastColumn * 2 + 1) * screenWidth / 4;
            int textY = screenHeight - topBarHeight - (6 - row) * bottomBarHeight / 6;
            game.font[0].drawText(graphics, textX, textY, s.substring(start, end));
            return;
        }
        // An empty text in mode 6 falls back to wrapped white text, with margins of a tenth of the
        // width on each side.
        int textY = screenHeight - topBarHeight - 6 * bottomBarHeight / 6;
        graphics.setColor(16777215);
        game.font[0]
                .drawWrapped(graphics, screenWidth / 10, textY, (screenWidth << 3) / 10, 0,
                        game.font[0].countLines((screenWidth << 3) / 10, Constants.texts[65]), Constants.texts[65],
                        false);
    }
}
