package temp;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private String message = "SWITCH TO PORTRAIT";
    private int gridRow4;
    private int highlightRow;
    private int bonusRow;
    private int gridRow3;
    private int frameCount;
    private int cursorY;
    private int gridRow2;
    private int combinedHeight;
    private int gridRow5;
    private int dpadRow;
    private int buttonX;
    private int softKeyY2;
    private int extraRow;
    private int tickCount = 0;
    private int spareValue;
    private McVenture game;
    private int screenState = 0;
    private int extraMargin = 0;
    private int fontHeight = spriteRects[0][3];
    private boolean menuVisited = false;
    private int selectFrameSpeed = 0;
    private int[] currentFrames;
    private int[] altFrames;
    private int[] confirmOptions = {4, 3};
    private int[] digitIds = {5, 6, 7, 8, 9};
    private int[] levelFrames = {13, 56, 15, 16, 17, 18};
    private int[] fillFrames = {32, 33};
    private static int[] bonusFrames = {42, 43};
    private int[] dpadIds = {30, 31, 13};
    private int[] dirIds = {1, 2, 0};
    private int[] hintFrames = {31, 13};
    private int[] altIds = {2, 0};
    private int[] cornerIds = {33, 20, 34, 12};
    private int[] sideIds = {0, 2, 0, 0};
    private int[] bonusIds = {20, 21, 22};
    private static String[] texts = new String[159];
    private static short cellHeight;
    private static short cellWidth;
    private boolean[] keyStates = new boolean[4];
    private int[] center = {0, 0};
    private long elapsed;
    private Image[] images;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int effectY = 0;
    private static int effectX = 0;
    private static int levelCount;
    private static final short[] bonusTable;
    private static final int introFrames;
    private static int frameIndex = 0;
    private int counter;
    private static Vector bestTimes;
    private static Vector completedList = new Vector();
    private static String currentText;
    private int topBarHeight;
    private int bottomBarHeight;
    private static int animFrame2;
    private static short particleIndex;
    private static int bannerFrame;
    private static int effectCount;
    private static int blinkPhase;
    private static short[][] cellPositions;
    private static boolean effectPending;
    private static boolean effectActive;
    private static boolean introMode;
    private long startTime = System.currentTimeMillis();
    private boolean inputEnabled = true;
    private int delay = 2000;
    private int baseIndex = delay;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean isInLandScapeMode = false;

    /**
     * Switches to the given step. It resets selectFrameSpeed, runs that step's setup, then
     * refreshes targets and soft-key sizes. Char labels are just numbers: '\006' and '\007' are 6
     * and 7, '\b' and '\t' are 8 and 9, '\n' is 10 and '\f' is 12.
     */
    private void setStep(int step) {
        System.out.println("ChangeStep : " + step);
        this.selectFrameSpeed = 0;
        this.screenState = step;
        switch (this.screenState) {
            case 1:
            case 2:
            case 3:
                baseIndex = delay;
                break;

            case 4:
                // computeLayout runs before combinedHeight is read, so the highlight uses the
                // current layout.
                currentFrames = digitIds;
                computeLayout();
                highlightRow = combinedHeight;
                // Until the menu has been visited, entering step 4 moves straight on to step 5
                // unless skipNextStep is set. The flag is cleared here either way, so it holds
                // back only one such entry. The nested call leaves screenState at 5 and runs
                // updateTargets and updateSoftKeySizes itself, and then this call runs them again.
                if (!menuVisited) {
                    if (!game.pref.skipNextStep) {
                        setStep(this.screenState + 1);
                    }
                    game.pref.skipNextStep = false;
                }
                break;

            case 5:
                currentFrames = confirmOptions;
                highlightRow = frameCount;
                break;

            case '\006':
                currentFrames = levelFrames;
                menuVisited = true;
                inputEnabled = false;
                highlightRow = gridRow2;
                break;

            case '\007':
            case 33:
                currentFrames = confirmOptions;
                highlightRow = frameCount;
                break;

            case '\b':
                // Paging height is the canvas height minus images[2]'s height, two text lines and
                // extraMargin. Example: 320 - (40 + 2 * 14 + 0) = 252.
                initPaging(getHeight() - (images[2].getHeight() + (fontHeight << 1) + extraMargin), 25);
                break;

            case '\t':
                initPaging(getHeight() - (images[2].getHeight() + (fontHeight << 1) + extraMargin), 23);
                break;

            case '\n':
                currentFrames = bonusIds;
                highlightRow = bonusRow;
                break;

            case '\f':
                currentFrames = fillFrames;
                highlightRow = cursorY;
                break;

            case 13:
                highlightRow = buttonX;
                currentFrames = hintFrames;
                altFrames = altIds;
                break;

            case 14:
                highlightRow = softKeyY2;
                if (game.pref.resumeOnStart) {
                    stopGame();
                }
                currentFrames = cornerIds;
                altFrames = sideIds;
                inputEnabled = false;
                effectPending = false;
                effectActive = false;
                counter = 0;
                frameIndex = 0;
                // Cleared so that no key state carries over into the new step.
                for (int i = 0; i < 4; i++) {
                    keyStates[i] = false;
                }
                // Example: screenWidth 240 and cellWidth 100 give center[0] = 50 and offsetX = 70,
                // which centres the grid across the screen. offsetY centres it in the height left
                // between the top and bottom bars. The short casts truncate values outside the
                // short range.
                center[0] = cellWidth / 2;
                center[1] = cellHeight / 2;
                offsetX = (short) (screenWidth / 2 - center[0]);
                offsetY = (short) ((screenHeight - topBarHeight - bottomBarHeight) / 2 - center[1]);
                // A negative image size places the effect wholly above and left of the origin.
                effectX = -1 * images[20].getWidth();
                effectY = -1 * images[20].getHeight();
                // One third of images[4]'s height.
                levelCount = images[4].getHeight() / 3;
                bannerFrame = 5;
                effectCount = 0;
                blinkPhase = 0;
                animFrame2 = 20;
                cellPositions = new short[16][5];
                // Time since this canvas was constructed.
                elapsed = System.currentTimeMillis() - startTime;
                break;

            case 15:
                initPaging(getHeight() - (images[2].getHeight() + (fontHeight << 1) + extraMargin), 24);
                break;

            case 16:
                currentFrames = confirmOptions;
                highlightRow = gridRow3;
                break;

            case 17:
                System.out.println("dans init step intro");
                currentText = texts[3];
                break;

            case 19: {
                // frameIndex must be zero before the texts lookups below, which add it to the
                // stage's base index from bonusTable. GameData.stage is read as 1-based.
                frameIndex = 0;
                animFrame2 = 0;
                bestTimes = new Vector();
                completedList = new Vector();
                // entry format: comma-separated numbers, '|', comma-separated numbers
                String chaine0 = texts[bonusTable[GameData.stage - 1] + frameIndex];
                String nouvelChaine;
                int i = 0;
                int iCpt = chaine0.indexOf(",");
                int j = chaine0.indexOf("|");
                // Example: "12,30|4,7" gives bestTimes 12 and 30 and completedList 4 and 7. "12|"
                // gives bestTimes 12 and an empty completedList. The entry must contain '|' and
                // every field must parse as an int, or substring or parseInt throws. A first comma
                // at index 0, or a first comma only after '|', takes the single-value branch.
                if (iCpt > 0 && iCpt < j) {
                    while (iCpt >= 0 && iCpt < j) {
                        nouvelChaine = chaine0.substring(i, iCpt);
                        bestTimes.addElement(new Integer(Integer.parseInt(nouvelChaine)));
                        i = iCpt + 1;
                        iCpt = chaine0.indexOf(",", i);
                    }
                    nouvelChaine = chaine0.substring(i, j);
                    bestTimes.addElement(new Integer(Integer.parseInt(nouvelChaine)));
                } else {
                    String str = chaine0.substring(0, j);
                    System.out.println("chaine: " + str);
                    bestTimes.addElement(new Integer(Integer.parseInt(str)));
                }

                int begin = j + 1;
                int currentIndex = chaine0.indexOf(",", begin);
                int fin = chaine0.length();

                System.out.println("+++++++++++++++++++++++++++++++++fin>index : " + fin + ">" + begin);
                if (currentIndex > 0) {
                    while (currentIndex >= 0) {
                        nouvelChaine = chaine0.substring(begin, currentIndex);
                        completedList.addElement(new Integer(Integer.parseInt(nouvelChaine)));
                        begin = currentIndex + 1;
                        currentIndex = chaine0.indexOf(",", begin);
                    }
                    nouvelChaine = chaine0.substring(begin, fin);
                    completedList.addElement(new Integer(Integer.parseInt(nouvelChaine)));
                } else if (fin > begin) {
                    nouvelChaine = chaine0.substring(begin);
                    completedList.addElement(new Integer(Integer.parseInt(nouvelChaine)));
                }

                // The text shown is the entry right after this stage's numeric entry.
                currentText = texts[bonusTable[GameData.stage - 1] + frameIndex + 1];
                break;
            }

            case 20:
                particleIndex = 0;
                animFrame2 = 0;
                // cellPositions is replaced with a 225-by-2 array before initSparks is called.
                cellPositions = new short[225][2];
                initSparks();
                break;

            case 21:
                introMode = true;
                bestTimes = new Vector();
                frameIndex = 0;
                animFrame2 = 0;
                // texts[introFrames] must hold an integer for parseInt. The entry after it is the
                // text.
                currentText = texts[introFrames + 1];
                bestTimes.addElement(new Integer(Integer.parseInt(texts[introFrames])));
                break;

            case 22:
                currentFrames = bonusFrames;
                highlightRow = gridRow5;
                break;

            case 23:
                highlightRow = dpadRow;
                currentFrames = dpadIds;
                altFrames = dirIds;
                break;

            case 24:
                currentFrames = confirmOptions;
                highlightRow = gridRow4;
                break;

            case 25:
                highlightRow = softKeyY2;
                effectPending = false;
                effectActive = false;
                cellPositions = new short[32][5];
                center[0] = cellWidth / 2;
                center[1] = cellHeight / 2;
                offsetX = (short) (screenWidth / 2 - center[0]);
                // Unlike step 14, this divides by 4, so the grid centres on a point a quarter of
                // the way down. Example: (320 - 20 - 20) / 4 = 70, minus center[1].
                offsetY = (short) ((screenHeight - topBarHeight - bottomBarHeight) / 4 - center[1]);
                effectX = -1 * images[20].getWidth();
                effectY = -1 * images[20].getHeight();
                for (int i = 0; i < 4; i++) {
                    keyStates[i] = false;
                }
                levelCount = images[4].getHeight() / 3;
                bannerFrame = 5;
                effectCount = 0;
                blinkPhase = 0;
                animFrame2 = 20;
                elapsed = System.currentTimeMillis() - startTime;
                break;

            default:
                break;
        }
        updateTargets();
        updateSoftKeySizes();
    }

    /**
     * Width greater than height counts as landscape, so a square screen counts as portrait. Each
     * layout call has its own catch, so a failure in one does not stop the other or the highlight
     * restore below.
     */
    protected final void sizeChanged(int w, int h) {
        isInLandScapeMode = w > h;
        System.out.println("sizeChanged - w: " + w + " h: " + h + " isInLandScapeMode: " + isInLandScapeMode);
        try {
            computeLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            updateSoftKeySizes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // restore the highlighted row of the current step after the new layout
        switch (screenState) {
            // Each assignment here must match the highlightRow that setStep picks for the same
            // step, or a resize moves the highlight.
            case 4:
                highlightRow = combinedHeight;
                break;
            case 5:
                highlightRow = frameCount;
                break;
            case '\006':
                highlightRow = gridRow2;
                break;
            case '\007':
            case 33:
                highlightRow = frameCount;
                break;
            case '\n':
                highlightRow = bonusRow;
                break;
            case '\f':
                highlightRow = cursorY;
                break;
            case 13:
                highlightRow = buttonX;
                break;
            case 14:
            case 25:
                highlightRow = softKeyY2;
                break;
            case 16:
                highlightRow = gridRow3;
                break;
            case 22:
                highlightRow = gridRow5;
                break;
            case 23:
                highlightRow = dpadRow;
                break;
            case 24:
                highlightRow = gridRow4;
                break;
            default:
                break;
        }
    }
}
