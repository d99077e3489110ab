package temp;

import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Full-screen Nokia canvas that draws and handles keys for the menu, the text pages and the search
 * screen. Most game state is static, so it is shared by every instance.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private static final int STEP_LOADING = 6;
    private static final int STEP_TEXT = 12;
    private static final int STEP_FAIL = 35;

    //// Menu state
    private boolean ready = false;
    private String message = "SWITCH TO PORTRAIT";
    private int menuMode;
    private int foundCount = 0;
    private int bonus = 0;

    private int cellSize;
    private int gridHeight;
    private int topText;
    private int selectWidth;
    private int selectHeight;
    private int gridRow;
    private int columnCount;
    private int cursorColumns;
    private int cursorY;
    private int cellHeight;
    private int cellHeight2;
    private int highlightRow;
    private int endStep;

    private int inputDelay = 0;
    private int buttonX;
    private int bottomBarY;
    private int pointerY;

    private McVenture game;
    private int rightSoftKey = -1;
    private int selectedIndex = 0;

    private static int[] menuOptions = {42, 43};
    private int[] levelKeys = {32, 3, 4};
    private int[] dirIds = {1, 2, 0};

    //// Locale texts table
    private static String[] texts = new String[159];

    /**
     * Each element is an int[6] laid out as source x, source y, width, height, x and y. Its image
     * is frames[index + 4], because frames 0 to 3 are the background.
     */
    private Vector objectData = new Vector();
    private static int charTotal;
    private static int itemCount;
    /**
     * One flag per direction: 0 up, 1 right, 2 down, 3 left. A key press always leaves at most one
     * flag set.
     */
    private boolean[] keyStates = new boolean[4];
    private int[] center = {0, 0};
    private static short targetId;
    private static short effectType;
    private static short effectLevel;
    private static int baseCount = 0;
    private static boolean levelComplete = false;
    private static Random random = new Random();

    //// Level asset lists
    private Vector frontBreaks;
    private Vector backBreaks;
    private Image[] images;
    private Image[] frames;

    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int effectY = 0;
    private static int effectX = 0;

    //// Text-screen state
    private static final short[] levelTextStarts;
    private static int inputBase;
    private static int pageOffset = 0;
    private int counter;
    private static Vector bestTimes;
    private static Vector completedList = new Vector();
    private static String currentText;

    private int topBarHeight;
    private int bottomBarHeight;

    //// Effect animation timing / effect parameters
    private static int animFrame = 0;
    private static int animFrameCount = 4;
    private static int animFrame2;
    private static int bannerFrame;
    private static int phase;
    private static int effectCount;
    private static long effectTime;
    private static int particleCount = 8;
    private static short[][] cellPositions;
    private static int activeParticles;
    private static boolean effectPending;
    private static boolean effectActive;
    /**
     * Each row holds a position index into cellPositions (0 to 224) and a frame counter. A
     * negative counter means the spark is still waiting; 0 to 4 picks a frame of images[25].
     */
    private static short[][] cellData = new short[12][2];

    private long elapsedTime2 = 0L;
    private boolean inputEnabled = true;
    private boolean gameOver = false;
    private boolean aboutScreen = false;
    /**
     * Starts at a value that matches none of the game actions tested below.
     */
    private int lastGameAction = -10000;

    /** Screen width in pixels. */
    private static int screenWidth;

    /** Screen height in pixels. */
    private static int screenHeight;

    private InputStream levelStream;
    private Player audioPlayer;

    private void handleTextKey(int keyCode) {
        if (keyCode == 53 || lastGameAction == 8 || keyCode == 56) {
            // This is the last page when no entry pair follows and at most three lines remain.
            // Level 6 goes to step 25 and every other level goes to step 14.
            if (levelTextStarts[Level.current - 1] + pageOffset + 2 >= levelTextStarts[Level.current]
                    && inputBase + 3 >= counter) {
                inputBase = 0;
                if (Level.current != 6) {
                    setStep(14);
                    return;
                }
                setStep(25);
            } else {
                // counter is the line count from the last drawResult call, so paging follows what
                // was drawn most recently.
                if (inputBase + 3 < counter) {
                    inputBase += 3;
                    return;
                }
                bestTimes = new Vector();
                completedList = new Vector();
                // Entries come in pairs: the index line is at start + pageOffset and its text is
                // one slot after it.
                pageOffset += 2;
                currentText = texts[levelTextStarts[Level.current - 1] + pageOffset + 1];
                inputBase = 0;

                // Entry format: comma-separated indices, '|', then comma-separated indices.
                String line = texts[levelTextStarts[Level.current - 1] + pageOffset];
                int start = 0;
                int comma = line.indexOf(",");
                int bar = line.indexOf("|");
                System.out.println(line);
                if (comma > 0 && comma < bar) {
                    for (; comma >= 0 && comma < bar; comma = line.indexOf(",", start + 1)) {
                        String part = line.substring(start, comma);
                        bestTimes.addElement(new Integer(Integer.parseInt(part)));
                        start = comma;
                    }
                    String part = line.substring(start + 1, bar);
                    bestTimes.addElement(new Integer(Integer.parseInt(part)));
                } else {
                    // The entry must contain '|', otherwise substring(0, -1) throws. For example,
                    // "3|7" gives bestTimes [3] and completedList [7].
                    String part = line.substring(0, bar);
                    bestTimes.addElement(new Integer(Integer.parseInt(part)));
                }

                int index = bar + 1;
                int comma2 = line.indexOf(",", index);
                System.out.println("index de , dans " + line + " \u00e0 partir de " + index + " : " + comma2);
                int end = line.length();
                System.out.println("fin,index,index2 " + end + "," + index + "," + comma2);
                // With nothing after '|', as in "4|", completedList stays empty.
                if (comma2 <= 0) {
                    if (end > index) {
                        String part = line.substring(index);
                        completedList.addElement(new Integer(Integer.parseInt(part)));
                    }
                    return;
                }
                for (; comma2 >= 0; comma2 = line.indexOf(",", index + 1)) {
                    String part = line.substring(index, comma2);
                    completedList.addElement(new Integer(Integer.parseInt(part)));
                    index = comma2;
                }
                String part = line.substring(index + 1, end);
                completedList.addElement(new Integer(Integer.parseInt(part)));
            }
        }
    }

    private void drawBackground2(Graphics g) {
        int width = images[5].getWidth();
        int height = images[5].getHeight();
        int y = 0;
        // Tile the image row by row over the whole screen.
        for (int x = 0; x < screenWidth; x += width) {
            g.drawImage(images[5], x, y, 20);
            // Setting x to -width lets the loop increment restart it at 0 on the next row. Once y
            // passes screenHeight the reset stops, x runs past the width and the loop ends.
            if (x + width >= screenWidth && y <= screenHeight) {
                x = 0 - width;
                y += height;
            }
        }
    }

    private void drawScores(Graphics g) {
        int i = 0;
        while (i < 12) {
            short i2;
            if ((i2 = cellData[i][1]) >= 0) {
                short i1 = cellData[i][0];
                // images[25] holds 5 frames side by side, so the clip is one fifth of its width.
                // Shifting the draw left by counter * frameWidth shows the chosen frame.
                g.setClip(cellPositions[i1][0], cellPositions[i1][1], images[25].getWidth() / 5, images[25].getHeight());
                g.drawImage(images[25], cellPositions[i1][0] - i2 * images[25].getWidth() / 5, cellPositions[i1][1], 20);
            }
            i++;
        }
    }

    private void initSparks() {
        int i = images[25].getWidth() / 5, i1 = images[25].getHeight();
        Vector<Integer> vector = new Vector<>();

        // Spawn positions on a 15x15 grid
        int i2 = 0;
        while (i2 < 15) {
            int i3 = 0;
            while (i3 < 15) {
                // Each of the 15 columns and rows is centred at (2k + 1)/30 of the screen, then
                // moved back by half a frame to centre the sprite. For example, with a width of
                // 240, column 0 lies at 8 - frameWidth/2. cellPositions needs at least 225 rows.
                cellPositions[i2 * 15 + i3][0] = (short) ((i2 * 2 + 1) * screenWidth / 30 - i / 2);
                cellPositions[i2 * 15 + i3][1] = (short) ((i3 * 2 + 1) * screenHeight / 30 - i1 / 2);
                i3++;
            }
            i2++;
        }

        // Unique frame offsets (negative = delay before spawn)
        int i4 = 0;
        // The delays 0 to -24 are drawn without replacement, so the 12 sparks start at distinct
        // times.
        while (i4 < 25) {
            vector.addElement(new Integer(-i4));
            i4++;
        }

        int i5 = 0;
        while (i5 < 12) {
            // random.nextInt() % n lies strictly between -n and n, so Math.abs gives 0 to n - 1.
            // That is a valid index into the shrinking vector of 25 - i5 elements.
            short i6 = (short) Math.abs(random.nextInt() % (25 - i5));
            cellData[i5][0] = (short) Math.abs(random.nextInt() % 225);
            cellData[i5][1] = (short) ((Integer) vector.elementAt((int) i6)).intValue();
            vector.removeElementAt((int) i6);
            i5++;
        }
    }

    private void updateSparks() {
        int i = 0;
        while (i < 12) {
            int j = i;
            // Java's % keeps the sign, so a waiting counter such as -3 becomes -2 and climbs to 0
            // unchanged.
            cellData[j][1] = (short) ((cellData[j][1] + 1) % 25);

            // When an active sprite finishes its 5-frame sheet, respawn it
            if (cellData[i][1] >= 5) {
                int k = i;
                cellData[k][0] = (short) Math.abs(random.nextInt() % 225);
                // Respawn delays run from 0 to -24, so a delay of 0 makes the spark visible on the
                // next frame.
                cellData[k][1] = (short) (-Math.abs(random.nextInt() % 25));
            }
            i++;
        }
    }

    private void drawResult(Graphics g) {
        // The box is four lines high: one header line plus three lines of text.
        int height = Constants.lineHeight + 3 * Constants.lineHeight;

        StringBuffer text = new StringBuffer();
        // bestTimes holds one or two indices into texts. Any other size leaves the header empty.
        if (this.bestTimes.size() == 1) {
            int index = ((Integer) this.bestTimes.elementAt(0)).intValue();
            text.append(texts[0 + index] + ":");
        } else if (this.bestTimes.size() == 2) {
            int index1 = ((Integer) this.bestTimes.elementAt(0)).intValue();
            int index2 = ((Integer) this.bestTimes.elementAt(1)).intValue();
            text.append(texts[0 + index1] + " et " + texts[0 + index2] + ":");
        }

        g.setColor(0x000000FF);
        game.font[2].drawText(g, 0, this.screenHeight - height, this.screenWidth, 1, 1, text.toString(), false);

        // The width leaves room for the indicator image, images[7]. The result is used as the
        // number of lines handleTextKey pages through.
        this.counter = game.font[0].measureText(this.screenWidth - this.images[7].getWidth(), this.currentText);

        if (this.counter >= this.inputBase + 3) {
            for (int i = 0; i < 3; i++) {
                g.setColor(0x00ffffff);
                game.font[0].drawText(g, 0, this.screenHeight - height + (i + 1) * Constants.lineHeight, this.screenWidth - this.images[7].getWidth(),
                        this.inputBase + (i + 1), this.inputBase + (i + 1), this.currentText, false);
            }

            // animFrame2 runs 0 to 9, so the indicator is shown on 5 frames out of every 10.
            if ((animFrame2 % 10) < 5) {
                g.setClip(this.screenWidth - this.images[7].getWidth(), this.screenHeight - this.images[7].getHeight(), this.images[7].getWidth(),
                        this.images[7].getHeight());
                g.drawImage(this.images[7], this.screenWidth - this.images[7].getWidth(), this.screenHeight - this.images[7].getHeight(), 20);
            }
            animFrame2 = ((animFrame2 + 1) % 10);

        } else {

            // draw lines of text
            for (int i = 0; i < counter; i++) {
                g.setColor(0x00ffffff);
                game.font[0].drawText(g, 0, this.screenHeight - height + (i + 1) * Constants.lineHeight, this.screenWidth - this.images[7].getWidth(),
                        this.inputBase + (i + 1), this.inputBase + (i + 1), this.currentText, false);
            }

            if ((animFrame2 % 10) < 5) {
                g.setClip(this.screenWidth - this.images[7].getWidth(), this.screenHeight - this.images[7].getHeight(), this.images[7].getWidth(),
                        this.images[7].getHeight());
                g.drawImage(this.images[7], this.screenWidth - this.images[7].getWidth(), this.screenHeight - this.images[7].getHeight(), 20);
            }
            animFrame2 = ((animFrame2 + 1) % 10);
        }
        return;
    }

    private void handleMenuKey2(int keyCode) {
        if (keyCode != 53 && lastGameAction != 8) {
            if (keyCode == 50 || lastGameAction == 1) {
                --selectedIndex;
                if (selectedIndex < 0) {
                    // Moving up from the first option wraps to the last one; moving down wraps
                    // back to 0 with the modulo.
                    selectedIndex = menuOptions.length - 1;
                    return;
                }
            } else if (keyCode == 56 || lastGameAction == 6) {
                int length = menuOptions.length;
                selectedIndex = (selectedIndex + 1) % length;
            }
        } else {
            switch (selectedIndex) {
                case 0:
                    this.menuMode = 0;
                    if (game.pref.hasSave) {
                        setStep(STEP_TEXT);
                    } else {
                        setStep(13);
                    }
                    break;
                case 1:
                    this.menuMode = 1;

                    // Key codes '1' (0x31) and upward, one per level, followed by codes 4 and 3.
                    levelKeys = new int[game.pref.levelCount + 2];

                    for (int j = 0; j < game.pref.levelCount; j++) {
                        levelKeys[j] = 0x31 + j;
                    }
                    levelKeys[game.pref.levelCount] = 4;
                    levelKeys[game.pref.levelCount + 1] = 3;

                    dirIds = new int[3];

                    dirIds[0] = game.pref.levelCount;
                    dirIds[1] = 2;
                    dirIds[2] = 0;

                    setStep(23);
                    break;
                case 2:
                    setStep(STEP_LOADING);
                    break;
                default:
                    break;
            }
        }
        return;
    }

    private void drawFinal(Graphics g) {
        // Screens are checked in order of precedence: game over, about, intro, then play.
        if (gameOver) {
            drawMessage(g, STEP_FAIL);
            return;
        }

        if (aboutScreen) {
            drawMessage(g, 19);
            return;
        }

        // While the intro is running, only the intro is drawn.
        if (inputEnabled) {
            drawIntro(g);
            return;
        }

        if (!levelComplete) {
            drawBackgroundTiles(g);
            drawSprites2(g);
            drawOverlay(g);
            drawTopBar(g);
            drawBottomText(g);

            if (activeParticles > 0)
                drawParticles(g);

            if (effectPending && !effectActive && effectCount < 12) {
                // This is the time past a 30 s wait after effectTime. The loop counts started
                // 10-second steps; for example, 25000 ms gives j = 3, and 0 or less gives j = 0,
                // so nothing is drawn.
                long i = elapsedTime2 - (effectTime + 30000L);

                int j = 0;
                // images[27] stacks 5 frames vertically, and the clip shows one of them in the
                // top-right corner.
                g.setClip(screenWidth - images[27].getWidth(), 0, images[27].getWidth(), images[27].getHeight() / 5);

                while (i > j * 10000) {
                    j++;
                }

                if (j > 0)
                    g.drawImage(images[27], screenWidth - images[27].getWidth(), 0 - (5 - j + 1) * images[27].getHeight() / 5, 20);
                g.setColor(0);
                return;
            }
        } else if (phase < 0) {
            drawBackgroundTiles(g);
            drawSprites2(g);
            drawOverlay(g);
            drawTopBar(g);
            drawBottomText(g);

            if (activeParticles > 0)
                drawParticles(g);

            drawStatus(g);
        } else {
            drawMapBackground(g);
            drawSprites(g);
            drawEffect(g);
            drawTopBar(g);
            drawBottomText(g);
            drawStatus(g);
        }
    }

    private void drawBackgroundTiles(Graphics g) {
        // The play area between the bars is split into two halves of (screenHeight - topBarHeight
        // - bottomBarHeight) / 2 each. For example, 208 - 20 - 20 gives 84. Both halves draw the
        // same 2x2 arrangement of frames 0 to 3 at the same scroll offset.
        g.setClip(0, 0, screenWidth, (screenHeight - topBarHeight - bottomBarHeight) / 2);
        g.drawImage(frames[0], offsetX, offsetY, 20);
        g.drawImage(frames[1], offsetX + frames[0].getWidth(), offsetY, 20);
        g.drawImage(frames[2], offsetX, offsetY + frames[0].getHeight(), 20);
        g.drawImage(frames[3], offsetX + frames[2].getWidth(), offsetY + frames[2].getHeight(), 20);

        g.setClip(0, (screenHeight - topBarHeight - bottomBarHeight) / 2, screenWidth, (screenHeight - topBarHeight - bottomBarHeight) / 2);
        g.drawImage(frames[0], offsetX, offsetY + (screenHeight - (topBarHeight + bottomBarHeight)) / 2, 20);
        g.drawImage(frames[1], offsetX + frames[0].getWidth(), offsetY + (screenHeight - (topBarHeight + bottomBarHeight)) / 2, 20);
        g.drawImage(frames[2], offsetX, offsetY + (screenHeight - (topBarHeight + bottomBarHeight)) / 2 + frames[0].getHeight(), 20);
        g.drawImage(frames[3], offsetX + frames[2].getWidth(), offsetY + (screenHeight - (topBarHeight + bottomBarHeight)) / 2 + frames[2].getHeight(), 20);
    }

    private void drawSprites2(Graphics g) {
        int k3 = frontBreaks.size();
        int l3 = backBreaks.size();

        // Objects of the upper half, clipped at the middle line
        for (int k = 0; k <= k3; k++) {
            // Indices in frontBreaks are objects left out of the upper half. The objects between
            // consecutive breaks are drawn, so the breaks must be ascending and below itemCount.
            int i1 = k != 0 ? ((Integer) frontBreaks.elementAt(k - 1)).intValue() : -1;
            int j1 = k != k3 ? ((Integer) frontBreaks.elementAt(k)).intValue() : itemCount;

            for (int l = i1 + 1; l < j1; l++) {
                int srcX = ((int[]) objectData.elementAt(l))[0];
                int srcY = ((int[]) objectData.elementAt(l))[1];
                int i = ((int[]) objectData.elementAt(l))[4] + offsetX;
                int i2 = ((int[]) objectData.elementAt(l))[5] + offsetY;

                // An object wholly above the middle line is drawn whole. One that crosses the line
                // is clipped to the part above it, and one starting below the line is skipped.
                if (i2 + ((int[]) objectData.elementAt(l))[3] <= (screenHeight - topBarHeight - bottomBarHeight) / 2) {
                    g.setClip(i, i2, ((int[]) objectData.elementAt(l))[2], ((int[]) objectData.elementAt(l))[3]);
                    g.drawImage(frames[l + 4], i - srcX, i2 - srcY, 20);
                } else if (i2 < (screenHeight - topBarHeight - bottomBarHeight) / 2) {
                    int k5 = (screenHeight - topBarHeight - bottomBarHeight) / 2 - i2;
                    g.setClip(i, i2, ((int[]) objectData.elementAt(l))[2], k5);
                    g.drawImage(frames[l + 4], i - srcX, i2 - srcY, 20);
                }
            }
        }

        // Objects of the lower half, clipped at the middle line
        for (int k = 0; k <= l3; k++) {
            // backBreaks lists the objects left out of the lower half, by the same rule as
            // frontBreaks.
            int i1 = k != 0 ? ((Integer) backBreaks.elementAt(k - 1)).intValue() : -1;
            int j1 = k != l3 ? ((Integer) backBreaks.elementAt(k)).intValue() : itemCount;

            for (int l = i1 + 1; l < j1; l++) {
                int srcX = ((int[]) objectData.elementAt(l))[0];
                int srcY = ((int[]) objectData.elementAt(l))[1];
                int i = ((int[]) objectData.elementAt(l))[4] + offsetX;
                // Lower-half objects use the same coordinates shifted down by half the play area.
                int i2 = ((int[]) objectData.elementAt(l))[5] + offsetY + (screenHeight - topBarHeight - bottomBarHeight) / 2;

                if (i2 >= (screenHeight - topBarHeight - bottomBarHeight) / 2) {
                    g.setClip(i, i2, ((int[]) objectData.elementAt(l))[2], ((int[]) objectData.elementAt(l))[3]);
                    g.drawImage(frames[l + 4], i - srcX, i2 - srcY, 20);
                } else if (i2 + ((int[]) objectData.elementAt(l))[3] > (screenHeight - topBarHeight - bottomBarHeight) / 2) {
                    int l5 = i2 + ((int[]) objectData.elementAt(l))[3] - (screenHeight - topBarHeight - bottomBarHeight) / 2;
                    int i6 = (screenHeight - topBarHeight - bottomBarHeight) / 2;
                    int j6 = ((int[]) objectData.elementAt(l))[3] - l5;
                    g.setClip(i, i6, ((int[]) objectData.elementAt(l))[2], l5);
                    g.drawImage(frames[l + 4], i - srcX, i6 - j6, 20);
                }
            }
        }
    }

    private void drawOverlay(Graphics g) {
        // images[20] holds animFrameCount frames side by side. The same frame is drawn a second
        // time half a play area higher.
        g.setClip(effectX, effectY, images[20].getWidth() / animFrameCount, images[20].getHeight());
        g.drawImage(images[20], effectX - animFrame * (images[20].getWidth() / animFrameCount), effectY, 20);

        g.setClip(effectX, effectY - (screenHeight - (topBarHeight + bottomBarHeight)) / 2, images[20].getWidth() / animFrameCount, images[20].getHeight());
        g.drawImage(images[20], effectX - animFrame * (images[20].getWidth() / animFrameCount), effectY - (screenHeight - (topBarHeight + bottomBarHeight)) / 2, 20);
    }

    private void drawStatus(Graphics g) {
        if (phase < 0) {
            if (activeParticles > 0)
                drawParticles(g);

            // animFrame2 counts up to 20 and then stops, so the sequence ends. It is reset to 0
            // when the level ends.
            if (animFrame2 < 20)
                animFrame2++;
            else
                return;
        } else if (phase < 2) {
            g.setClip(screenWidth / 2 - images[23].getWidth() / 2, (screenHeight - topBarHeight - bottomBarHeight) / 2 - images[23].getHeight() / 2,
                    images[23].getWidth(), images[23].getHeight());
            g.drawImage(images[23], screenWidth / 2 - images[23].getWidth() / 2, (screenHeight - topBarHeight - bottomBarHeight) / 2 - images[23].getHeight() / 2,
                    20);

            drawParticles(g);
        } else if (phase < 19) {
            g.setClip(screenWidth / 2 - images[23].getWidth() / 2, (screenHeight - topBarHeight - bottomBarHeight) / 2 - images[23].getHeight() / 2,
                    images[23].getWidth(), images[23].getHeight());
            g.drawImage(images[23], screenWidth / 2 - images[23].getWidth() / 2, (screenHeight - topBarHeight - bottomBarHeight) / 2 - images[23].getHeight() / 2,
                    20);
        } else if (bannerFrame >= 5 && activeParticles <= 0 && animFrame2 >= 20) {
            return;
        } else {

            if (activeParticles > 0)
                drawParticles(g);
            if (animFrame2 < 20) {
                // The meter appears only during frames 11 to 19 of that count.
                if (animFrame2 > 10) {
                    drawMeter(g);
                }

                animFrame2++;
            } else
                return;
        }
    }

    private void handleGameKey2(int keyCode) {
        System.out.println("STEP_GAME RightSK == " + rightSoftKey);

        if (gameOver) {
            handleResumeKey(keyCode);
        } else if (aboutScreen) {
            handleExitKey(keyCode);
        } else if (inputEnabled) {
            handleMenuKey(keyCode);
        } else {
            if (keyCode == 54 || lastGameAction == 5) { // 5 = right
                this.keyStates[0] = false;
                this.keyStates[1] = true;
                this.keyStates[2] = false;
                this.keyStates[3] = false;
            } else if (keyCode == 52 || lastGameAction == 2) { // 2 = left
                this.keyStates[0] = false;
                this.keyStates[1] = false;
                this.keyStates[2] = false;
                this.keyStates[3] = true;
            } else if (keyCode == 50 || lastGameAction == 1) { // 1 = up
                this.keyStates[0] = true;
                this.keyStates[1] = false;
                this.keyStates[2] = false;
                this.keyStates[3] = false;
            } else if (keyCode == 56 || lastGameAction == 6) { // 6 = down
                this.keyStates[0] = false;
                this.keyStates[1] = false;
                this.keyStates[2] = true;
                this.keyStates[3] = false;
            } else if (keyCode == 53 || lastGameAction == 8) { // 8 = press
                int boxIndex2, i1;

                this.keyStates[0] = false;
                this.keyStates[1] = false;
                this.keyStates[2] = false;
                this.keyStates[3] = false;

                // The cursor's y is made relative to the lower half before picking.
                if ((boxIndex2 = pickPanelAt(this.center[0], this.center[1] - (screenHeight - topBarHeight - bottomBarHeight) / 2)) >= 0) {

                    recordFound(boxIndex2);
                    playMusic(1);

                    if (boxIndex2 == this.targetId) {
                        this.effectActive = false;
                        // Backdating effectTime by 30000 ms makes the hint timer in drawFinal
                        // start counting from zero at once, instead of after a 30 s wait.
                        this.effectTime = this.elapsedTime2 - 30000L;
                    }

                    // Particles already on screen are cleared before particleCount new ones are
                    // spawned.
                    this.activeParticles = 0;
                    for (i1 = 0; i1 < particleCount; i1++) {
                        spawnParticle(this.effectType, this.effectLevel);
                    }

                    this.baseCount++;

                    buildObjectNames();

                    // The level ends once every object has been found. Phase -2 starts the ending
                    // sequence, and animFrame2 is reset because drawStatus counts it up to 20.
                    if (this.charTotal == this.baseCount) {
                        this.levelComplete = true;
                        endLevel();

                        this.activeParticles = 0;
                        this.animFrame2 = 0;
                        this.bannerFrame = 0;
                        this.phase = -2;
                    }
                }
            }
        }
    }

    private void playMusic(int musicId) {
        // Music switched off in the preferences.
        if (!McVenture.instance.pref.musicOn)
            return;

        // Stop any already-playing track first.
        try {
            // The previous player is released first, so only one track plays at a time.
            stopGame();
        } // end try
        catch (Exception e) {
            e.printStackTrace();
        }


        // Open the midi stream for the selected track.
        if (musicId == 0) {
            levelStream = getClass().getResourceAsStream("/midi/sound1.mid");
        } else {
            levelStream = getClass().getResourceAsStream("/midi/sound2.mid");
        }

        // Create the player.
        try {
            audioPlayer = Manager.createPlayer(levelStream, "audio/midi");
            audioPlayer.addPlayerListener(new PlayerEventListener(this));
            audioPlayer.realize();
        } // end try
        catch (Exception e) {
            e.printStackTrace();
        }

        // Start playing.
        try {
            // track 0 loops forever; the others play once.
            audioPlayer.setLoopCount((musicId == 0) ? -1 : 1);
            audioPlayer.start();
        } // end try
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void stopGame() {
        try {
            if (audioPlayer != null) {
                audioPlayer.stop();
                try {
                    // deallocate has its own catch, so audioPlayer is still set to null when only
                    // deallocate fails.
                    audioPlayer.deallocate();
                } // end try
                catch (Exception e) {
                    e.printStackTrace();
                }
                // With audioPlayer set to null, later calls to stopGame do nothing until playMusic
                // creates a new player.
                audioPlayer = null;
            }
        } // end try
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
