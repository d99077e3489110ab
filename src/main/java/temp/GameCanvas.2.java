package temp;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private boolean ready = false;
    private String message = "SWITCH TO PORTRAIT";
    private int menuMode;
    private int pointerX = 0;
    private int pointerY = 0;
    private int foundCount = 0;
    private int frameCount;
    private int gridHeight;
    private int cellSize;
    private int gridRow;
    private int columnCount;
    private int cursorY;
    private int bonus;
    private int colCount;
    private boolean hasSaved;
    private boolean dragging;
    private McVenture game;
    private int screenState = 0;
    private Vector labels;
    private boolean bonusEnabled = false;
    private int[] flagIds = {0, 1, 0};
    private int[] dualIds = {1, 0};
    private static boolean exitRequested = false;
    private static String[] cachedTexts = new String[200];
    private static String[] texts = new String[159];
    private static short caseH;
    private static short caseW;
    private Vector objectData = new Vector();
    private Vector candidateList = new Vector();
    private static int charTotal;
    private static int itemCount;
    private static int pickCount;
    private int[] center = {0, 0};
    private static int[] currentObject = new int[7];
    private static short effectType;
    private static short effectLevel;
    private static int[] foundIndices;
    private static int baseCount = 0;
    private static Random random = new Random();
    public static int frameDelay = 7;
    private static StringBuffer menuText;
    private static short[] pageOffsets;
    private Vector frontBreaks;
    private Vector backBreaks;
    private String[][] frameNames;
    private Image[] frames;
    private static int frameIndex = 0;
    private static int pageCount;
    private int topBarHeight;
    private int bottomBarHeight;
    private static int pageIndex = 0;
    private static int pageEnd = 1;
    private static Image banner;
    private static int screenHeight;

    private void buildObjectNames() {
        menuText = new StringBuffer("");
        pageOffsets = null;
        int remaining = charTotal - baseCount;
        Vector ids = new Vector();
        Vector counts = new Vector();
        int index = 0;
        if (SharedState.level != 6) {
            for (int n = 0; n < remaining; n++) {
                System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
                System.out.println("j=0 count=" + ids.size());
                // Linear search for candidate n among the distinct ids collected so far. index is
                // reset after each candidate.
                for (; index < ids.size() && !candidateList.elementAt(n).equals(ids.elementAt(index)); index++) {}
                if (index < ids.size()) {
                    counts.setElementAt(new Integer(((Integer) counts.elementAt(index)).intValue() + 1), index);
                } else {
                    ids.addElement(candidateList.elementAt(n));
                    counts.addElement(new Integer(1));
                }
                index = 0;
            }
            pickCount = ids.size();
            // six names per page
            pageCount = 1 + pickCount / 6;
            if (pickCount % 6 > 0) {
                pageCount++;
            }
            pageOffsets = new short[pageCount];
            int page = 1;
            for (int n = 0; n < pickCount; n++) {
                // Ids are 1-based, so id k is named by cachedTexts[k - 1].
                int nameIndex = ((Integer) ids.elementAt(n)).intValue() - 1;
                if (((Integer) counts.elementAt(n)).intValue() > 1) {
                    // A repeated id is listed once with its count, as "namex3|". Every entry ends
                    // with '|'.
                    menuText.append(cachedTexts[nameIndex] + "x" + ((Integer) counts.elementAt(n)).intValue() + "|");
                } else {
                    menuText.append(cachedTexts[nameIndex] + "|");
                }
                if ((n + 1) % 6 == 0) {
                    pageOffsets[page] = (short) menuText.length();
                    page++;
                }
            }
            // The last slot always holds the full length. With an exact multiple of 6 names, this
            // rewrites the value the loop already stored there.
            pageOffsets[pageCount - 1] = (short) menuText.length();
            // pageIndex..pageEnd selects the first visible span of offsets. More than 12 names
            // gives offsets 0 to 2, 6 to 12 names runs to the last offset, 1 to 5 names gives 0 to
            // 1, and no names leaves only offset 0.
            if (pickCount > 12) {
                pageIndex = 0;
                pageEnd = 0 + 2;
                return;
            }
            if (pickCount >= 6) {
                pageIndex = 0;
                pageEnd = pageCount - 1;
                return;
            }
            if (pageCount > 1) {
                pageIndex = 0;
                pageEnd = 1;
                return;
            }
            pageIndex = 0;
            pageEnd = 0;
            return;
        }
        // Level 6 lists the [6] ids of the baseCount objects found so far, without paging, so
        // pageOffsets stays null.
        for (int n = 0; n < baseCount; n++) {
            for (; index < ids.size()
                    && ((Integer) ids.elementAt(index)).intValue() != ((int[]) objectData.elementAt(foundIndices[n]))[6]; index++) {}
            if (index < ids.size()) {
                counts.setElementAt(new Integer(((Integer) counts.elementAt(index)).intValue() + 1), index);
            } else {
                ids.addElement(new Integer(((int[]) objectData.elementAt(foundIndices[n]))[6]));
                counts.addElement(new Integer(1));
            }
            index = 0;
        }
        pickCount = ids.size();
        for (int n = 0; n < pickCount; n++) {
            int nameIndex = ((Integer) ids.elementAt(n)).intValue() - 1;
            if (((Integer) counts.elementAt(n)).intValue() > 1) {
                menuText.append(cachedTexts[nameIndex] + "x" + ((Integer) counts.elementAt(n)).intValue() + "|");
            } else {
                menuText.append(cachedTexts[nameIndex] + "|");
            }
        }
    }

    private void pickHiddenObjects() {
        int placed = 0;
        int objectIndex = 0;
        Vector pool = new Vector();
        for (int n = 0; n < itemCount; n++) {
            pool.addElement(new Integer(n));
        }
        switch (SharedState.level) {
            case 1:
                candidateList.addElement(new Integer(6));
                // Pool index 1 is withdrawn along with the forced id 6, and placed counts it,
                // which keeps the modulus below equal to the pool size.
                pool.removeElementAt(1);
                placed++;
                break;
            case 5:
                for (int n = 0; n < 6; n++) {
                    candidateList.addElement(new Integer(133));
                }
                for (int n = 0; n < 3; n++) {
                    candidateList.addElement(new Integer(134));
                }
                for (int n = 0; n < 10; n++) {
                    candidateList.addElement(new Integer(135));
                }
                // Level 5 lists all 19 hidden entries itself, so placed already equals charTotal
                // and the random loop below adds nothing.
                placed = 0 + charTotal;
                break;
            default:
                break;
        }
        if (SharedState.level != 6) {
            System.out.println("nbObjetsCaches : " + charTotal + " nbo : " + itemCount);
            for (; placed < charTotal; placed++) {
                // The modulus equals pool.size(), because each placement removes exactly one pool
                // entry, including the forced one for level 1. itemCount must stay above the
                // number of placements, or the modulus reaches zero.
                int pick = Math.abs(random.nextInt()) % (itemCount - placed);
                System.out.println("nb=" + pick + " index=" + objectIndex + " v size:" + pool.size());
                objectIndex = ((Integer) pool.elementAt(pick)).intValue();
                candidateList.addElement(new Integer(((int[]) objectData.elementAt(objectIndex))[6]));
                pool.removeElementAt(pick);
            }
        } else {
            int insertAt = 0;
            // One value is drawn and discarded before the level 6 draws.
            random.nextInt();
            frontBreaks = new Vector();
            backBreaks = new Vector();
            // six distinct objects, kept sorted by index
            for (int n = 0; n < 6; n++) {
                // itemCount - n equals pool.size(), since one entry leaves the pool per draw.
                // Level 6 needs at least 6 objects.
                int pick = Math.abs(random.nextInt()) % (itemCount - n);
                int value = ((Integer) pool.elementAt(pick)).intValue();
                for (; insertAt < frontBreaks.size() && value > ((Integer) frontBreaks.elementAt(insertAt)).intValue(); insertAt++) {}
                frontBreaks.insertElementAt(new Integer(value), insertAt);
                pool.removeElementAt(pick);
                insertAt = 0;
            }
        }
    }

    private void startLevel(int level) {
        candidateList = new Vector();
        // objectData is emptied before loadScene so that itemCount, read afterwards, reflects only
        // this scene.
        objectData = new Vector();
        charTotal = 0;
        baseCount = 0;
        int scene = loadScene(level);
        itemCount = objectData.size();
        System.out.println("objdu fond size : " + itemCount);
        switch (level) {
            case 5:
                charTotal = 19;
                break;
            case 6:
                charTotal = 6;
                break;
            default:
                charTotal = 12;
                break;
        }
        // charTotal must be set before this call, because the picker reads it. buildObjectNames
        // below reads the candidates the picker produces.
        pickHiddenObjects();
        // Slots 0 to 3 come first, then one slot per object, so object i uses frames[4 + i].
        frameNames = new String[1][4 + itemCount];
        prepareScene(scene);
        setupLayout();
        loadPoolImages(0);
        caseW = (short) (frames[0].getWidth() << 1);
        caseH = (short) (frames[0].getHeight() << 1);
        // -1 marks unused slots, since no object index is negative. isFound compares only the
        // first baseCount slots.
        foundIndices = new int[charTotal];
        for (int n = 0; n < charTotal; n++) {
            foundIndices[n] = -1;
        }
        buildObjectNames();
        // playMode 0 goes to step 19. Otherwise level 6 goes to step 25 and every other level to
        // step 14.
        if (SharedState.playMode == 0) {
            setStep(19);
            return;
        }
        if (SharedState.level != 6) {
            setStep(14);
            return;
        }
        setStep(25);
    }

    private void loadTexts(int language) {
        InputStream stream = null;
        try {
            switch (language) {
                case 0:
                    stream = getClass().getResourceAsStream("/lang/5800/textes_en.txt");
                    break;
                case 1:
                    stream = getClass().getResourceAsStream("/lang/5800/textes_fr.txt");
                    break;
                case 2:
                    stream = getClass().getResourceAsStream("/lang/5800/textes_de.txt");
                    break;
                case 3:
                    stream = getClass().getResourceAsStream("/lang/5800/textes_es.txt");
                    break;
                case 4:
                    stream = getClass().getResourceAsStream("/lang/5800/textes_it.txt");
                    break;
                default:
                    break;
            }
            // Language 0 to 4 selects the file, read with the platform default encoding. Exactly
            // 159 lines are read. '\r' is dropped and '\n' ends each line.
            InputStreamReader reader = new InputStreamReader(stream);
            for (int line = 0; line < 159; line++) {
                String s = "";
                char ch = ' ';
                while (ch != '\n') {
                    if ((ch = (char) reader.read()) != '\r' && ch != '\n') {
                        s = s + ch;
                    }
                }
                texts[line] = s;
            }
        } catch (IOException e) {
            System.out.println("Erreur d'entr\u00e9e/Sortie: " + e.getMessage());
        }
    }

    private void loadObjectNames(int language) {
        InputStream stream = null;
        try {
            switch (language) {
                case 0:
                    stream = getClass().getResourceAsStream("/lang/5800/objets_en.txt");
                    break;
                case 1:
                    stream = getClass().getResourceAsStream("/lang/5800/objets_fr.txt");
                    break;
                case 2:
                    stream = getClass().getResourceAsStream("/lang/5800/objets_de.txt");
                    break;
                case 3:
                    stream = getClass().getResourceAsStream("/lang/5800/objets_es.txt");
                    break;
                case 4:
                    stream = getClass().getResourceAsStream("/lang/5800/objets_it.txt");
                    break;
                default:
                    break;
            }
            // Same line format as loadTexts, but exactly 200 lines are read into cachedTexts.
            InputStreamReader reader = new InputStreamReader(stream);
            for (int line = 0; line < 200; line++) {
                String s = "";
                char ch = ' ';
                while (ch != '\n') {
                    if ((ch = (char) reader.read()) != '\r' && ch != '\n') {
                        s = s + ch;
                    }
                }
                cachedTexts[line] = s;
            }
        } catch (IOException e) {
            System.out.println("Erreur d'entr\u00e9e/Sortie: " + e.getMessage());
        }
    }

    /**
     * Writes at slot baseCount without advancing baseCount.
     */
    private static void recordFound(int index) { foundIndices[baseCount] = index; }
    private static boolean isFound(int index) {
        // Indices at or past itemCount count as found, so pickPanelAt never matches them.
        if (index >= itemCount) return true;
        for (int i = 0; i < baseCount; i++)
            if (foundIndices[i] == index) return true;
        return false;
    }
    /**
     * r is {x, y, width, height} and its edges are inclusive, so r = {10, 20, 5, 5} accepts x from
     * 10 to 15.
     */
    private static boolean containsPoint(int x, int y, int[] r) {
        return (r[0] <= x && x <= r[0] + r[2] && y <= r[1] + r[3] && y >= r[1]);
    }

    /**
     * Returns the id of a hidden candidate under (x, y), or -1. On a hit, the object is removed
     * from objectData, candidateList and the frame arrays. Object fields are [4], [5] position,
     * [2], [3] size and [6] id. Only the first itemCount - baseCount objects are scanned, since
     * each hit shrinks objectData. An overlapping rectangle that is not a candidate lets the scan
     * continue.
     */
    private int computeX(int x, int y) {
        boolean found = false;
        int id = 0;
        int limit = itemCount - baseCount;
        for (int i = 0; i < limit; i++) {
            int objId = ((int[]) objectData.elementAt(i))[6];
            if (containsPoint(x, y, new int[]{
                    ((int[]) objectData.elementAt(i))[4],
                    ((int[]) objectData.elementAt(i))[5],
                    ((int[]) objectData.elementAt(i))[2],
                    ((int[]) objectData.elementAt(i))[3]
            })) {
                System.out.println("number: " + objId);
                System.out.println("objetsCaches.size(): " + candidateList.size());
                int j = 0;
                while (j < charTotal - baseCount && j < candidateList.size() && !found) {
                    System.out.println("objetsCaches.elementAt(" + j + "): " + candidateList.elementAt(j));
                    System.out.println("((Integer) objetsCaches.elementAt(" + j + ")).intValue(): " + ((Integer) candidateList.elementAt(j)).intValue());
                    if (((Integer) candidateList.elementAt(j)).intValue() == objId) found = true;
                    j++;
                }
                if (found) {
                    currentObject = (int[]) objectData.elementAt(i);
                    id = objId;
                    objectData.removeElementAt(i);
                    banner = frames[4 + i];
                    // j was advanced past the match before the loop ended, so the matched
                    // candidate sits at j - 1.
                    candidateList.removeElementAt(j - 1);
                    // Moves the frame names and images down one slot from the removed object, so
                    // frames[4 + i] still matches objectData entry i after the removal above.
                    for (int k = 4 + i; k < 4 + itemCount - baseCount - 1; k++) {
                        frameNames[0][k] = frameNames[0][k + 1];
                        frames[k] = frames[k + 1];
                    }
                    return id;
                }
                found = false;
            }
        }
        return -1;
    }

    /**
     * Ids in frontBreaks and backBreaks are objectData indices. A hit drops the id from its list
     * but leaves the object in objectData. Returns the index, or -1.
     */
    private int pickPanelAt(int x, int y) {
        int id = 0;
        int s1 = frontBreaks.size();
        int s2 = backBreaks.size();
        for (int i = 0; i < s1; i++) {
            id = ((Integer) frontBreaks.elementAt(i)).intValue();
            if (!isFound(id) && containsPoint(x, y, new int[]{
                    ((int[]) objectData.elementAt(id))[4],
                    ((int[]) objectData.elementAt(id))[5],
                    ((int[]) objectData.elementAt(id))[2],
                    ((int[]) objectData.elementAt(id))[3]
            })) {
                currentObject = (int[]) objectData.elementAt(id);
                banner = frames[4 + i];
                frontBreaks.removeElementAt(i);
                // The effect point is the rectangle centre; for example, x 40 with width 20 gives
                // 50.
                effectType = (short) (currentObject[4] + currentObject[2] / 2);
                effectLevel = (short) (currentObject[5] + currentObject[3] / 2);
                return id;
            }
        }
        for (int i = 0; i < s2; i++) {
            id = ((Integer) backBreaks.elementAt(i)).intValue();
            if (!isFound(id) && containsPoint(x, y, new int[]{
                    ((int[]) objectData.elementAt(id))[4],
                    ((int[]) objectData.elementAt(id))[5],
                    ((int[]) objectData.elementAt(id))[2],
                    ((int[]) objectData.elementAt(id))[3]
            })) {
                currentObject = (int[]) objectData.elementAt(id);
                banner = frames[4 + i];
                backBreaks.removeElementAt(i);
                effectType = (short) (currentObject[4] + currentObject[2] / 2);
                // Back panels sit lower by half the playfield, which is the screen height minus
                // both bars.
                effectLevel = (short) (currentObject[5] + (screenHeight - topBarHeight - bottomBarHeight) / 2 + currentObject[3] / 2);
                return id;
            }
        }
        return -1;
    }

    private void nextStep() {
        System.out.println("Dans next Step!! : " + screenState);
        if (screenState == 1) { setStep(3); return; }
        if (screenState == 3) {
            setStep(0);
            loadObjectNames(SharedState.language);
            loadTexts(SharedState.language);
            loadSceneImages();
            return;
        }
        if (screenState == 13) {
            setStep(0);
            exitRequested = false;
            SharedState.level = 1;
            // dualIds[0] being non-zero turns the option on for both the session and the saved
            // preferences.
            SharedState.optionEnabled = dualIds[0] != 0;
            SharedState.playMode = 0;
            game.pref.level = 1;
            game.pref.optionEnabled = dualIds[0] != 0;
            game.pref.inProgress = true;
            frameNames = new String[1][3];
            frameIndex = 0;
            for (int i = 0; i < 3; i++) {
                frameNames[0][i] = new StringBuffer().append("intro/open").append(i + 1).append(".png").toString();
            }
            loadPoolImages(0);
            setStep(17);
            return;
        }
        // States 14, 18, 24 and 25 restart a level: menuMode 0 uses the saved level, otherwise
        // SharedState.level is used. Any other state not handled above advances by one.
        if (screenState != 18 && screenState != 14 && screenState != 24 && screenState != 25) {
            if (screenState == 20) {
                // Going past level frameDelay ends the game: progress is cleared, the ending image
                // is loaded and step 21 follows. Otherwise step 18 follows.
                if (game.pref.level > frameDelay) {
                    screenState = 0;
                    game.pref.unlockedLevel = frameDelay;
                    game.pref.inProgress = false;
                    game.pref.hasContinue = false;
                    frameNames = new String[1][1];
                    for (int i = 0; i < 1; i++) {
                        frameNames[0][i] = new StringBuffer().append("fin/fin").append(i + 1).append(".png").toString();
                    }
                    loadPoolImages(0);
                    setStep(21);
                } else {
                    setStep(18);
                }
                exitRequested = false;
                return;
            }
            if (screenState == 23) {
                setStep(0);
                exitRequested = false;
                SharedState.playMode = 1;
                // flagIds[0] is zero-based, so 0 starts level 1.
                SharedState.level = flagIds[0] + 1;
                SharedState.optionEnabled = flagIds[1] != 0;
                startLevel(SharedState.level);
                return;
            }
            setStep(screenState + 1);
        } else {
            setStep(0);
            exitRequested = false;
            center[0] = caseW / 2;
            center[1] = caseH / 2;
            if (menuMode == 0) {
                startLevel(game.pref.level);
            } else {
                startLevel(SharedState.level);
            }
        }
    }
}
