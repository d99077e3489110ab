package temp;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas. The gameOver and aboutScreen confirmation screens take precedence over
 * the in-game menu (inputEnabled), which takes precedence over play. Most game state is static, so
 * it is shared by every instance.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private boolean ready = false;
    private String message = "SWITCH TO PORTRAIT";
    private int pointerY = 0;
    private int foundCount = 0;
    private int gridHeight;
    private int cellSize;
    private int gridRow;
    private int columnCount;
    private int cursorY;
    private int bonus;
    private int cellHeight2;
    private int endStep;
    private int hintX;
    private int frameCount;
    private McVenture game;
    private int rightSoftKey = -1;
    private int headerHeight = 30;
    private int padding = 3;
    /**
     * Height of one list line. It is used to place lists below the title bar.
     */
    private int lineHeight = spriteRects[0][3];
    private int cursor = 1;
    private int selectedIndex = 0;
    private int mi_Frames[] = {
        4, 3
    };
    private int menuIds[] = {
        33, 20, 34, 12
    };
    /**
     * This aliases mi_Frames, so a change to either array is seen through both.
     */
    private int activeRect[] = mi_Frames;
    /**
     * The number of option values per menu entry. Only entry 1 cycles, between 2 values, and 0
     * means the entry has no options.
     */
    private int menuAltFrames[] = {
        0, 2, 0, 0
    };
    private int optionIndices[] = {
        0, 0, 0, 0
    };
    private static boolean exitRequested = false;
    private static String[] texts = new String[159];
    private static short cellHeight;
    private static int charTotal;
    private static int pickCount;
    /**
     * Direction flags in the order up, right, down, left. At most one is ever set.
     */
    private boolean keyStates[] = new boolean[4]; 
    private int center[] = {
        0, 0
    };
    private static int currentObject[] = new int[7];
    private static short targetId;
    private static short effectType;
    private static short effectLevel;
    private static int baseCount = 0;
    private static boolean levelComplete = false;
    private static Random random = new Random();
    private Image[] images;
    private Image[] frames;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int inputBase;
    private int counter;
    private static Vector bestTimes;
    private static String currentText;
    private static int pageCount;
    private int topBarHeight;
    private int bottomBarHeight;
    private static int pageIndex = 0; 
    private static int gameMode = 1;
    private static int animFrame2;
    private static int bannerFrame;
    private static int phase;
    private static int effectCount;
    private static long effectTime;
    private static int particleCount = 8;
    // per particle: x, y, dx, dy, age
    private static short[][] cellPositions;
    private static int activeParticles;
    private static Image banner;
    private static boolean effectPending;
    private static boolean effectActive;
    private long startTime = System.currentTimeMillis();
    private long currentTime = startTime;
    private long elapsedTime2 = 0;
    private boolean inputEnabled = true;
    private boolean gameOver = false;
    private boolean aboutScreen = false;
    /**
     * Canvas game action codes are small positive numbers (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8),
     * so this start value matches none of them.
     */
    private int lastGameAction = -10000;
    private static int screenWidth;
    private static int screenHeight;

    // Draws a tiled frame: corners, edges and a filled middle from the tiles in iconRects
    private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        int startX = x;
        int startY = y;
        int frameWidth = width;
        GameCanvas self1 = this;
        // midCols counts the whole edge tiles that fit between the two corners, and it is 0 when
        // the corners alone are wider than the frame. For example, corners 8 wide, a tile 10 wide
        // and width 45 give midCols 2 and lastColW 9.
        int midCols =
                frameWidth < self1.iconRects[4][2] + self1.iconRects[5][2] ? 0
                : (frameWidth - self1.iconRects[4][2] - self1.iconRects[5][2]) / self1.iconRects[2][2];
        int frameHeight = height;
        GameCanvas self2 = this;
        int midRows =
                frameHeight < self2.iconRects[4][3] + self2.iconRects[6][3] ? 0
                : (frameHeight - self2.iconRects[4][3] - self2.iconRects[6][3]) / self2.iconRects[0][3];
        int widthCopy = width;
        GameCanvas self3 = this;
        int lastColW = (widthCopy - self3.iconRects[4][2] - self3.iconRects[5][2]) % self3.iconRects[2][2];
        int heightCopy = height;
        GameCanvas self4 = this;
        int lastRowH = (heightCopy - self4.iconRects[4][3] - self4.iconRects[6][3]) % self4.iconRects[0][3];
        drawClipped(graphics, images[21], iconRects[4], x, y);
        int cursorX = startX + iconRects[4][2];
        // The border is walked clockwise: top edge left to right, right edge down, bottom edge
        // right to left, then left edge up. cursorX and cursorY carry position between the walks,
        // so the order of these steps matters.
        for (int col = 0; col < midCols; col++) {
            drawClipped(graphics, images[21], iconRects[2], cursorX, y);
            cursorX += iconRects[2][2];
        }
        drawClipped(graphics, images[21], new int[]{
                    iconRects[2][0], iconRects[2][1], lastColW, iconRects[2][3]
                }, cursorX, y);
        drawClipped(graphics, images[21], iconRects[5], x + width - iconRects[5][2], y);
        int cursorY = startY + iconRects[5][3];
        for (int row = 0; row < midRows; row++) {
            drawClipped(graphics, images[21], iconRects[1], x + width - iconRects[1][2], cursorY);
            cursorY += iconRects[1][3];
        }
        drawClipped(graphics, images[21], new int[]{
                    iconRects[1][0], iconRects[1][1], iconRects[1][2], lastRowH
                }, x + width - iconRects[1][2], cursorY);
        drawClipped(graphics, images[21], iconRects[7], x + width - iconRects[7][2], y + height - iconRects[7][3]);
        drawClipped(graphics, images[21], new int[]{
                    iconRects[3][0], iconRects[3][1], lastColW, iconRects[3][3]
                }, cursorX, y + height - iconRects[3][3]);
        for (int col = 0; col < midCols; col++) {
            cursorX -= iconRects[3][2];
            drawClipped(graphics, images[21], iconRects[3], cursorX, y + height - iconRects[3][3]);
        }
        // leftX lands on x only while tiles 2 and 3 share a width and corners 4 and 6 share a
        // width.
        int leftX = cursorX - iconRects[6][2];
        drawClipped(graphics, images[21], iconRects[6], leftX, y + height - iconRects[6][3]);
        drawClipped(graphics, images[21], new int[]{
                    iconRects[0][0], iconRects[0][1], iconRects[0][2], lastRowH
                }, leftX, cursorY);
        for (int row = 0; row < midRows; row++) {
            cursorY -= iconRects[0][3];
            drawClipped(graphics, images[21], iconRects[0], leftX, cursorY);
        }
        // The middle is filled row by row from the top, with a partial tile closing each row and a
        // partial last row.
        int innerX = leftX + iconRects[0][2];
        for (int row = 0; row < midRows; row++) {
            for (int col = 0; col < midCols; col++) {
                drawClipped(graphics, images[21], iconRects[14], innerX, cursorY);
                innerX += iconRects[14][2];
            }
            drawClipped(graphics, images[21], new int[]{
                        iconRects[14][0], iconRects[14][1], lastColW, iconRects[14][3]
                    }, innerX, cursorY);
            cursorY += iconRects[14][3];
            innerX = x + iconRects[0][2];
        }
        for (int col = 0; col < midCols; col++) {
            drawClipped(graphics, images[21], new int[]{
                        iconRects[14][0], iconRects[14][1], iconRects[14][2], lastRowH
                    }, innerX, cursorY);
            innerX += iconRects[14][2];
        }
        drawClipped(graphics, images[21], new int[]{
                    iconRects[14][0], iconRects[14][1], lastColW, lastRowH
                }, innerX, cursorY);
    }

    // Adds a particle with a random velocity; too slow ones are discarded
    private static void spawnParticle(short x, short y) {
        GameCanvas.cellPositions[GameCanvas.activeParticles][0] = x;
        GameCanvas.cellPositions[GameCanvas.activeParticles][1] = y;
        // Java's remainder keeps the sign, so each velocity component falls in -9..9.
        GameCanvas.cellPositions[GameCanvas.activeParticles][2] = (short) (random.nextInt() % 10);
        GameCanvas.cellPositions[GameCanvas.activeParticles][3] = (short) (random.nextInt() % 10);
        GameCanvas.cellPositions[GameCanvas.activeParticles][4] = 0;
        // A particle with |dx|+|dy| below 5 is dropped: the decrement cancels the increment below,
        // so its slot is written over by the next spawn. The caller must keep activeParticles
        // below the number of rows in cellPositions.
        if (Math.abs(GameCanvas.cellPositions[GameCanvas.activeParticles][2]) + Math.abs(GameCanvas.cellPositions[GameCanvas.activeParticles][3]) < 5) {
            GameCanvas.activeParticles--;
        }
        GameCanvas.activeParticles++;
    }

    private static void updateParticles() {
        for (int index = 0; index < GameCanvas.activeParticles; index++) {
            GameCanvas.cellPositions[index][4]++;
            // Ages 0..7 survive, so age/2 in drawParticles stays within the four sprite columns
            // 0..3.
            if (GameCanvas.cellPositions[index][4] >= 8) {
                GameCanvas.activeParticles--;
                // Removal copies each later row's values down one place rather than sharing row
                // arrays, so every row remains its own array.
                for (int shift = index; shift < GameCanvas.activeParticles; shift++) {
                    for (int col = 0; col < GameCanvas.cellPositions[shift].length; col++) {
                        GameCanvas.cellPositions[shift][col] = GameCanvas.cellPositions[shift + 1][col];
                    }
                }
            } else {
                GameCanvas.cellPositions[index][0] = (short) (GameCanvas.cellPositions[index][0] + GameCanvas.cellPositions[index][2]);
                GameCanvas.cellPositions[index][1] = (short) (GameCanvas.cellPositions[index][1] + GameCanvas.cellPositions[index][3]);
            }
        }
    }

    /**
     * Each particle shows one cell of a 4x4 sheet. The column follows age and the row is chosen at
     * random on every draw.
     */
    private void drawParticles(Graphics graphics) {
        for (int index = 0; index < GameCanvas.activeParticles; index++) {
            Image image = images[6];
            int drawX = offsetX + GameCanvas.cellPositions[index][0];
            int drawY = offsetY + GameCanvas.cellPositions[index][1] - frames[6].getHeight() / 8;
            int frame = GameCanvas.cellPositions[index][4] / 2;
            int rnd = Math.abs(random.nextInt()) % 4;
            int cols = 4;
            int rowIndex = rnd;
            int rows = 4;
            int colIndex = frame;
            int top = drawY;
            int left = drawX;
            Image img = image;
            Graphics target = graphics;
            // The clip is one cell wide and high. Shifting the whole image back by col and row
            // cells brings that cell under the clip. Anchor 20 is TOP|LEFT.
            graphics.setClip(left, top, img.getWidth() / 4, img.getHeight() / 4);
            target.drawImage(img, left - colIndex * img.getWidth() / 4, top - rowIndex * img.getHeight() / 4, 20);
        }
    }

    private void drawMeter(Graphics graphics) {
        // images[22] is a strip of 10 frames. width/20 is half a frame, so the frame is centred
        // horizontally on effectType and vertically on effectLevel.
        graphics.setClip(GameCanvas.effectType + offsetX - images[22].getWidth() / 20, GameCanvas.effectLevel + offsetY - images[22].getHeight() / 2, images[22].getWidth() / 10, images[22].getHeight());
        // This is drawn only while animFrame2 is 11..19, so frames 1..9 of the strip are shown.
        graphics.drawImage(images[22], GameCanvas.effectType + offsetX - images[22].getWidth() / 20 - (GameCanvas.animFrame2 - 10) * images[22].getWidth() / 10, GameCanvas.effectLevel + offsetY - images[22].getHeight() / 2, 20);
    }

    private static void drawBanner(Graphics graphics) {
        int ox = GameCanvas.currentObject[0];
        int oy = GameCanvas.currentObject[1];
        int drawX = GameCanvas.currentObject[4] + GameCanvas.offsetX;
        int drawY = GameCanvas.currentObject[5] + GameCanvas.offsetY;
        int dx = ox;
        int dy = oy;
        graphics.setClip(drawX - dx, drawY - dy, GameCanvas.banner.getWidth(), GameCanvas.banner.getHeight());
        graphics.drawImage(GameCanvas.banner, drawX - dx, drawY - dy, 20);
        // Each draw advances bannerFrame. After a hit resets it to 0, the banner is shown for 5
        // frames.
        GameCanvas.bannerFrame++;
    }

    private void drawSettings(Graphics graphics) {
        if (gameOver) {
            drawMessage(graphics, 35);
            return;
        }
        if (aboutScreen) {
            drawMessage(graphics, 19);
            return;
        }
        if (inputEnabled) {
            drawIntro(graphics);
            return;
        }
        drawMapBackground(graphics);
        drawSprites(graphics);
        drawEffect(graphics);
        drawTopBar(graphics);
        drawBottomText(graphics);
        if (!GameCanvas.levelComplete) {
            if (GameCanvas.activeParticles > 0) {
                drawParticles(graphics);
            }
            if (GameCanvas.effectPending && !GameCanvas.effectActive && GameCanvas.effectCount < 12) {
                int step = 0;
                // The hint timer starts 30 s after effectTime. A correct pick sets effectTime to
                // elapsedTime2 - 30000, which makes elapsed 0 and hides the hint.
                long elapsed = elapsedTime2 - (GameCanvas.effectTime + 30000L);
                graphics.setClip(screenWidth - images[27].getWidth(), 0, images[27].getWidth(), images[27].getHeight() / 5);
                // This finds the first step with elapsed <= step*10000. For example, elapsed 15000
                // gives step 2, and elapsed 0 or less gives step 0.
                for (; elapsed > step * 10000; step++) {
                }
                if (step > 0) {
                    // The clip shows one fifth of the image, and the draw offset chooses which
                    // fifth. Step 2 shows the bottom fifth, and each further 10 s moves the view
                    // one fifth up.
                    graphics.drawImage(images[27], screenWidth - images[27].getWidth(), 0 - (5 - step + 1) * images[27].getHeight() / 5, 20);
                }
                graphics.setColor(0);
            }
            if (GameCanvas.animFrame2 < 20) {
                if (GameCanvas.animFrame2 > 10) {
                    drawMeter(graphics);
                }
                GameCanvas.animFrame2++;
            }
            if (GameCanvas.bannerFrame < 5) {
                drawBanner(graphics);
                return;
            }
        } else {
            Graphics g = graphics;
            GameCanvas self = this;
            // While phase is negative, the effects of the final hit are finished. Phases 0..1 show
            // images[23] with particles, 2..18 show images[23] alone, and from 19 any remaining
            // effects play out.
            if (GameCanvas.phase < 0) {
                if (GameCanvas.activeParticles > 0) {
                    self.drawParticles(g);
                }
                if (GameCanvas.animFrame2 < 20) {
                    if (GameCanvas.animFrame2 > 10) {
                        self.drawMeter(g);
                    }
                    GameCanvas.animFrame2++;
                }
                if (GameCanvas.bannerFrame < 5) {
                    drawBanner(g);
                    return;
                }
            } else {
                if (GameCanvas.phase < 2) {
                    // The image is centred vertically in half the height left after both bars.
                    g.setClip(screenWidth / 2 - self.images[23].getWidth() / 2, (screenHeight - self.topBarHeight - self.bottomBarHeight) / 2 - self.images[23].getHeight() / 2, self.images[23].getWidth(), self.images[23].getHeight());
                    g.drawImage(self.images[23], screenWidth / 2 - self.images[23].getWidth() / 2, (screenHeight - self.topBarHeight - self.bottomBarHeight) / 2 - self.images[23].getHeight() / 2, 20);
                    self.drawParticles(g);
                    return;
                }
                if (GameCanvas.phase < 19) {
                    g.setClip(screenWidth / 2 - self.images[23].getWidth() / 2, (screenHeight - self.topBarHeight - self.bottomBarHeight) / 2 - self.images[23].getHeight() / 2, self.images[23].getWidth(), self.images[23].getHeight());
                    g.drawImage(self.images[23], screenWidth / 2 - self.images[23].getWidth() / 2, (screenHeight - self.topBarHeight - self.bottomBarHeight) / 2 - self.images[23].getHeight() / 2, 20);
                    return;
                }
                if (GameCanvas.bannerFrame < 5 || GameCanvas.activeParticles > 0 || GameCanvas.animFrame2 < 20) {
                    if (GameCanvas.activeParticles > 0) {
                        self.drawParticles(g);
                    }
                    if (GameCanvas.animFrame2 < 20) {
                        if (GameCanvas.animFrame2 > 10) {
                            self.drawMeter(g);
                        }
                        GameCanvas.animFrame2++;
                    }
                    if (GameCanvas.bannerFrame < 5) {
                        drawBanner(g);
                    }
                }
            }
        }
    }

    private void drawMessage(Graphics graphics, int labelIndex) {
        drawBackground(graphics);
        drawBorder(graphics);
        graphics.setClip(0, 0, getWidth(), getHeight());
        String text = Constants.toner_label[labelIndex];
        int textY = headerHeight;
        String line = text;
        Graphics g = graphics;
        GameCanvas self = this;
        drawTitleBar(g, line, textY);
        // The list starts below the title bar plus one line and two paddings. For example, 30 +
        // lineHeight + 6.
        drawList(graphics, images[1], mi_Frames, headerHeight + lineHeight + (padding << 1), selectedIndex, cursor);
    }

    private void drawIntro(Graphics graphics) {
        drawBackground(graphics);
        drawBorder(graphics);
        graphics.setClip(0, 0, getWidth(), getHeight());
        String text = Constants.toner_label[37];
        int textY = headerHeight;
        String line = text;
        Graphics g = graphics;
        GameCanvas self = this;
        drawTitleBar(g, line, textY);
        drawOptions(graphics, images[1], menuIds, headerHeight + lineHeight + (padding << 1), selectedIndex, activeRect, menuAltFrames, optionIndices, cursor);
    }

    private void handleResumeKey(int keyCode) {
        // Number keys and game actions both drive this two-item list: 2 and UP or 8 and DOWN
        // toggle the selection, and 5 or FIRE confirms it. Item 1 confirms, and item 0 only closes
        // the screen.
        if (keyCode != 50 && lastGameAction != 1) {
            if (keyCode != 56 && lastGameAction != 6) {
                if (keyCode == 53 || lastGameAction == 8) {
                    if (selectedIndex == 1) {
                        startTime = currentTime;
                        GameCanvas.exitRequested = true;
                        inputEnabled = false;
                    }
                    gameOver = false;
                    updateTargets();
                }
                return;
            }
            selectedIndex = (selectedIndex + 1) % 2;
            return;
        }
        selectedIndex = (selectedIndex + 1) % 2;
    }

    private void handleExitKey(int keyCode) {
        if (keyCode != 50 && lastGameAction != 1) {
            if (keyCode != 56 && lastGameAction != 6) {
                if (keyCode == 53 || lastGameAction == 8) {
                    if (selectedIndex == 1) {
                        inputEnabled = true;
                        // The preference is saved before setStep(6) switches away.
                        McVenture.instance.pref.exitedGame = true;
                        McVenture.instance.pref.save();
                        setStep(6);
                    }
                    aboutScreen = false;
                    updateTargets();
                }
                return;
            }
            selectedIndex = (selectedIndex + 1) % 2;
            return;
        }
        selectedIndex = (selectedIndex + 1) % 2;
    }

    private void handleMenuKey(int keyCode) {
        System.out.println("keyPressed_gameinmenu");
        if (8 != lastGameAction && keyCode != 53) {
            if (keyCode == 54 || lastGameAction == 5) {
                // This guard keeps entries without options from taking a modulo by zero.
                if (menuAltFrames[selectedIndex] > 0) {
                    optionIndices[selectedIndex] = (optionIndices[selectedIndex] + 1) % menuAltFrames[selectedIndex];
                }
                switch (selectedIndex) {
                    case 1:
                        // Entry 1 is the sound toggle, so both left and right flip it.
                        McVenture.instance.pref.soundOn = !McVenture.instance.pref.soundOn;
                        if (game.pref.soundOn) {
                            playMusic(0);
                            return;
                        }
                        stopGame();
                        break;
                    default:
                        break;
                }
                return;
            }
            if (keyCode == 52 || lastGameAction == 2) {
                if (menuAltFrames[selectedIndex] > 0) {
                    optionIndices[selectedIndex]--;
                    if (optionIndices[selectedIndex] < 0) {
                        optionIndices[selectedIndex] = menuAltFrames[selectedIndex] - 1;
                    }
                }
                switch (selectedIndex) {
                    case 1:
                        McVenture.instance.pref.soundOn = !McVenture.instance.pref.soundOn;
                        if (game.pref.soundOn) {
                            playMusic(0);
                            return;
                        }
                        stopGame();
                        break;
                    default:
                        break;
                }
                return;
            }
            if (keyCode != 50 && lastGameAction != 1) {
                if (keyCode == 56 || lastGameAction == 6) {
                    // Up and down wrap across all menuIds entries.
                    selectedIndex = (selectedIndex + 1) % menuIds.length;
                }
                return;
            }
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = menuIds.length - 1;
            }
        } else {
            // FIRE acts on the highlighted entry. Entries 2 and 3 open a confirmation screen with
            // its selection reset to the first item. Entry 1 does nothing on FIRE.
            switch (selectedIndex) {
                case 0:
                    if (game.pref.soundOn) {
                        stopGame();
                    }
                    inputEnabled = false;
                    break;
                case 2:
                    System.out.println("selection de recommencer!");
                    gameOver = true;
                    selectedIndex = 0;
                    break;
                case 3:
                    System.out.println("selection de exit!");
                    aboutScreen = true;
                    selectedIndex = 0;
                    break;
            }
            updateTargets();
        }
    }

    private void handleGameKey(int keyCode) {
        System.out.println("keyPressed_gameingame: keycode: " + keyCode);
        if (keyCode != 53 && lastGameAction != 8) {
            if (keyCode != 54 && lastGameAction != 5) {
                if (keyCode != 52 && lastGameAction != 2) {
                    if (keyCode != 50 && lastGameAction != 1) {
                        if (keyCode != 56 && lastGameAction != 6) {
                            if (keyCode == 48) {
                                if (GameCanvas.pickCount > 12) {
                                    // Pages cycle through pageCount - 2 values with gameMode two
                                    // above pageIndex. For example, pageCount 5 gives gameMode 2,
                                    // 3, 4. This branch needs pageCount above 2, since 2 would
                                    // divide by zero.
                                    GameCanvas.pageIndex = (GameCanvas.pageIndex + 1) % (GameCanvas.pageCount - 2);
                                    GameCanvas.gameMode = GameCanvas.pageIndex + 2;
                                } else if (GameCanvas.pickCount >= 6) {
                                    GameCanvas.pageIndex = 0;
                                    GameCanvas.gameMode = GameCanvas.pageCount - 1;
                                } else if (GameCanvas.pageCount > 1) {
                                    GameCanvas.pageIndex = 0;
                                    GameCanvas.gameMode = 1;
                                } else {
                                    GameCanvas.pageIndex = 0;
                                    GameCanvas.gameMode = 0;
                                }
                            } else if (keyCode == 35) {
                                handleAction(rightSoftKey);
                                System.out.println("KEY_POUND");
                            }
                            return;
                        }
                        keyStates[0] = false;
                        keyStates[1] = false;
                        keyStates[2] = true;
                        keyStates[3] = false;
                        return;
                    }
                    keyStates[0] = true;
                    keyStates[1] = false;
                    keyStates[2] = false;
                    keyStates[3] = false;
                    return;
                }
                keyStates[0] = false;
                keyStates[1] = false;
                keyStates[2] = false;
                keyStates[3] = true;
                return;
            }
            keyStates[0] = false;
            keyStates[1] = true;
            keyStates[2] = false;
            keyStates[3] = false;
            return;
        }
        // FIRE clears all direction flags before picking at the cursor centre.
        keyStates[0] = false;
        keyStates[1] = false;
        keyStates[2] = false;
        keyStates[3] = false;
        int pick = computeX(center[0], center[1]);
        if (pick >= 0) {
            recordFound(pick);
            playMusic(1);
            // The effect centre is the middle of the found object's rectangle (x + w/2, y + h/2).
            GameCanvas.effectType = (short) (GameCanvas.currentObject[4] + GameCanvas.currentObject[2] / 2);
            GameCanvas.effectLevel = (short) (GameCanvas.currentObject[5] + GameCanvas.currentObject[3] / 2);
            GameCanvas.activeParticles = 0;
            GameCanvas.animFrame2 = 0;
            // Finding the target restarts the hint timer, so the hint fades in again only 30 s
            // after this pick.
            if (pick == GameCanvas.targetId) {
                GameCanvas.effectActive = false;
                GameCanvas.effectTime = elapsedTime2 - 30000L;
            }
            GameCanvas.bannerFrame = 0;
            // This makes particleCount attempts. Slow ones are discarded, so fewer than 8
            // particles may start.
            for (int particle = 0; particle < GameCanvas.particleCount; particle++) {
                spawnParticle(GameCanvas.effectType, GameCanvas.effectLevel);
            }
            GameCanvas.baseCount++;
            buildObjectNames();
            // The level ends once the number of found items reaches charTotal. Effects are reset
            // and phase starts at -2, which drawSettings reads as "finish the last hit's effects
            // first".
            if (GameCanvas.charTotal == GameCanvas.baseCount) {
                GameCanvas.levelComplete = true;
                endLevel();
                GameCanvas.activeParticles = 0;
                GameCanvas.animFrame2 = 0;
                GameCanvas.bannerFrame = 0;
                GameCanvas.phase = -2;
            }
        }
    }

    private int drawNameInput(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // The text area is four font lines high: one label line and three text lines.
        int bottom = Constants.fontHeight + 3 * Constants.fontHeight;
        graphics.setColor(255);
        game.font[2].drawText(graphics, 0, screenHeight - bottom, screenWidth, 1, 1, texts[0] + ":", false);
        counter = game.font[0].countLines(screenWidth - images[7].getWidth(), currentText);
        // When the text runs past the window, the three lines after inputBase are shown. Otherwise
        // only the counter lines that exist are drawn.
        if (counter >= inputBase + 3) {
            for (int line = 0; line < 3; line++) {
                graphics.setColor(0xffffff);
                game.font[0].drawText(graphics, 0, screenHeight - bottom + (line + 1) * Constants.fontHeight, screenWidth - images[7].getWidth(), inputBase + (line + 1), inputBase + (line + 1), currentText, false);
            }
            // The arrow blinks, visible for 5 of every 10 frames. animFrame2 is shared with the
            // hit meter and wraps at 10 here.
            if (GameCanvas.animFrame2 % 10 < 5) {
                graphics.setClip(screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), images[7].getWidth(), images[7].getHeight());
                graphics.drawImage(images[7], screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), 20);
            }
            GameCanvas.animFrame2 = (GameCanvas.animFrame2 + 1) % 10;
        } else {
            for (int line = 0; line < counter; line++) {
                graphics.setColor(0xffffff);
                game.font[0].drawText(graphics, 0, screenHeight - bottom + (line + 1) * Constants.fontHeight, screenWidth - images[7].getWidth(), inputBase + (line + 1), inputBase + (line + 1), currentText, false);
            }
            if (GameCanvas.animFrame2 % 10 < 5) {
                graphics.setClip(screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), images[7].getWidth(), images[7].getHeight());
                graphics.drawImage(images[7], screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), 20);
            }
            GameCanvas.animFrame2 = (GameCanvas.animFrame2 + 1) % 10;
        }
        return bottom;
    }

    private void drawDialog(Graphics graphics) {
        int bottom = Constants.fontHeight + 3 * Constants.fontHeight;
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, getHeight() - bottom, getWidth(), getHeight());
        bestTimes.size();
        StringBuffer buffer = new StringBuffer();
        // The label names one or two texts entries taken from bestTimes, joined by " et ". Any
        // other size leaves the label empty.
        if (bestTimes.size() == 1) {
            buffer.append(texts[0 + ((Integer) bestTimes.elementAt(0)).intValue()] + ":");
        } else if (bestTimes.size() == 2) {
            buffer.append(texts[0 + ((Integer) bestTimes.elementAt(0)).intValue()] + " et " + texts[0 + ((Integer) bestTimes.elementAt(1)).intValue()] + ":");
        }
        graphics.setColor(255);
        game.font[2].drawText(graphics, 0, screenHeight - bottom, screenWidth, 1, 1, buffer.toString(), false);
        counter = game.font[0].countLines(screenWidth - images[7].getWidth(), currentText);
        if (counter >= inputBase + 3) {
            for (int line = 0; line < 3; line++) {
                graphics.setColor(0xffffff);
                game.font[0].drawText(graphics, 0, screenHeight - bottom + (line + 1) * Constants.fontHeight, screenWidth - images[7].getWidth(), inputBase + (line + 1), inputBase + (line + 1), currentText, false);
            }
            if (GameCanvas.animFrame2 % 10 < 5) {
                graphics.setClip(screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), images[7].getWidth(), images[7].getHeight());
                graphics.drawImage(images[7], screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), 20);
            }
            GameCanvas.animFrame2 = (GameCanvas.animFrame2 + 1) % 10;
            return;
        }
        for (int line = 0; line < counter; line++) {
            graphics.setColor(0xffffff);
            game.font[0].drawText(graphics, 0, screenHeight - bottom + (line + 1) * Constants.fontHeight, screenWidth - images[7].getWidth(), inputBase + (line + 1), inputBase + (line + 1), currentText, false);
        }
        if (GameCanvas.animFrame2 % 10 < 5) {
            graphics.setClip(screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), images[7].getWidth(), images[7].getHeight());
            graphics.drawImage(images[7], screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), 20);
        }
        GameCanvas.animFrame2 = (GameCanvas.animFrame2 + 1) % 10;
    }
}
