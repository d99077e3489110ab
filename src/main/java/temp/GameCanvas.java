/*
 * Runs a hidden-object game on a full-screen canvas as a state machine keyed by screenState.
 * setStep switches to a screen and prepares it, nextStep picks the screen that follows, and paint
 * draws whatever screenState names. The game thread in run ticks every 40 ms: it advances the play
 * clock, splash countdowns, held scroll keys, hints and level-end effects, serves deferred
 * nextStep requests flagged in nextStepPending, and then asks for a repaint. Key and pointer
 * callbacks turn input into menu moves, option changes and object picks, and pointer handlers
 * often re-enter keyPressed with a key code of their own. startLevel reads a level file of object
 * rectangles, chooses the hidden objects, loads the map quarters and object sheets into poolImages
 * and builds the paged list of names shown under the map.
 */
package temp;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Implements Runnable so that this same object is the body of gameThread. The canvas callbacks and
 * run read and write the same fields, many of them static.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    
	/**
	 * Passed to setStep from the play menu. setStep gives step 6 the main menu list, so this
	 * reaches the same screen as the literal 6 used elsewhere.
	 */
	private static final int STEP_MAIN_MENU = 6;
	/**
	 * Story menu step. setStep loads storyMenuIds for 12, and the play menu comes here when a
	 * saved story is in progress; otherwise it goes to the new-story step 13.
	 */
	private static final int STEP_STORY = 12;
	/**
	 * Title id for drawLevelQuestion on the two-halves screen. drawLevel passes the literal 35 for
	 * the same question on screen 14.
	 */
	private static final int RESTART_QUESTION_ID = 35;

	/**
	 * Filled in the constructor from the property that EXL_MG_FIELD names. The main menu hands it
	 * to platformRequest when the extra entry is chosen.
	 */
	private String moreGamesUrl = "";
	/**
	 * True only when moreGamesUrl is non-empty. The main menu fire handler reads it to decide
	 * whether index 5 is the link entry or is shifted onto the exit entry.
	 */
	private boolean hasMoreGames = false;
    
	/**
	 * Drawn centred by paint whenever the canvas is wider than tall; nothing else is drawn, and
	 * keys are ignored, in that orientation.
	 */
	private String message = "SWITCH TO PORTRAIT";
	/**
	 * Set by handlePlayMenuKey: 0 for the story entry, 1 for level select. nextStep reads it to
	 * restart either the saved story level or SharedState.level.
	 */
	private int menuMode;
	/**
	 * Last pointer coordinates, updated by every pointer callback. While a scroll-bar touch is
	 * held, run compares pointerY with the thumb edges.
	 */
	private int pointerX = 0;
	private int pointerY = 0;
	/**
	 * dragOriginY anchors drag-to-scroll and moves each time a scroll step is sent; lastDragY is
	 * the previous drag position, used to tell the direction.
	 */
	private int dragOriginY = 0;
	private int lastDragY = 0;

	/**
	 * Pixel Y of the first row of each menu, recomputed by computeLayout. setStep and sizeChanged
	 * copy the one for the current screen into listY.
	 */
	private int timeUpMenuY;
	/**
	 * Y of the first row of the list now on screen. Pointer handlers divide (pointerY - listY) by
	 * lineHeight to get the touched row.
	 */
	private int listY;
	private int optionsMenuY;
	private int confirmMenuY;
	private int storyMenuY;
	private int mainMenuY;
	private int languageMenuY;
	private int playMenuY;
	private int levelSelectMenuY;
	private int newStoryMenuY;
	/**
	 * Top of the name list under the map: screenHeight minus both bar heights. The play screens
	 * copy it into listY.
	 */
	private int bottomBarY;
	/**
	 * Row origin for touches on the pause menu. It is centred for five lines because the music
	 * item takes two lines in drawOptionMenu's layout.
	 */
	private int pauseMenuY;
	/**
	 * Row under the last touch. Each pointer handler computes it before its bounds checks.
	 */
	private int touchedRow = 0;
	/**
	 * Soft key touch areas measured from the bottom corners. computeSoftKeyAreas sets them on
	 * every setStep and resize, and pointerReleased tests them.
	 */
	private int leftKeyWidth;
	private int rightKeyWidth;
	private int leftKeyHeight;
	private int rightKeyHeight;
	/**
	 * Scroll bar touch modes set by pointerPressed on the help screens. An arrow or the track
	 * above or below the thumb sets the up or down flag, and the thumb itself sets trackHeld. run
	 * acts on them and pointerReleased clears all three.
	 */
	private boolean scrollUpHeld;
	private boolean scrollDownHeld;
	private boolean trackHeld;
	/**
	 * True between a press and its release on a help screen. pointerDragged turns vertical
	 * movement into scroll keys only while it is set, and holdScrollUp and holdScrollDown leave
	 * the key-repeat timer alone while it is set.
	 */
	private boolean dragging;
	/**
	 * Ticks to wait before the next touch-driven scroll step. It is reset to 5 after each step, so
	 * with 40 ms ticks a held arrow scrolls about one line every 240 ms.
	 */
	private int scrollRepeatTicks;
	private McVenture game;
	/**
	 * Current screen id; 0 is the loading bar. Only setStep and the ending branch of nextStep
	 * write it.
	 */
	private int screenState = 0;
	/**
	 * Integer string ids for the soft key labels, indexed by the *Label fields below. Ids of 1000
	 * or more come from addLabel's offset, and paint shows them as empty text.
	 */
	private Vector labels;
	/**
	 * Pixels kept free at the bottom of menus and text boxes: one font line gap plus 2. On the
	 * text screens, taps inside this bottom strip are not treated as fire.
	 */
	private int bottomMargin = 0;

	/**
	 * Indices into labels, not string ids. buildLabels assigns them in a fixed order, and
	 * handleSoftKey compares its argument with each one.
	 */
	private int skipLabel;
	private int okLabel;
	private int backLabel;
	private int menuLabel;
	private int quitLabel;
	private int noopLabel;
	private int page2Label;
	private int page1Label;
	private int blankLabel;
	private int hintLabel;
	private int nextLabel;

	/**
	 * Index into labels for each soft key, or -1 when that key has no label. updateSoftKeys
	 * recomputes both for the current screen.
	 */
	private int leftSoftKey = -1;
	private int rightSoftKey = -1;
	
	/**
	 * Colour of the loading bar's outline and fill on screen 0.
	 */
	private int loadingBarColor = 0xffffff;
	
	/**
	 * Background fill for the first two splash screens. frameColor is the dark green used for
	 * highlight lines, the scroll bar and the text box borders.
	 */
	private int splashColor = 0xffffff;
	private int frameColor = 0x5F02;
	/**
	 * Horizontal margin a touch must stay inside for a menu row to count. It is also added to each
	 * side of the menu text width.
	 */
	private int edgeMargin = Constants.screenMargin;
	/**
	 * Margin kept on each side by the loading bar and by the cap on menu width.
	 */
	private int sideMargin = 30;
	
	/**
	 * Y of the title bar on menu screens. Lists start below it, after one more line and twice
	 * padding.
	 */
	private int headerHeight = 30;
	/**
	 * Source rectangles {x, y, width, height} in images[1]. drawFrame uses 0 as the left edge, 1
	 * right edge, 2 top edge, 3 bottom edge, 4 to 7 as the top-left, top-right, bottom-left and
	 * bottom-right corners, and 14 as the fill. drawTextBox uses 10 and 11 as the scroll arrows,
	 * drawOptionMenu uses 12 and 13 as the value arrows, and the highlight bar is built from 15,
	 * 17 and 16.
	 */
	private int[][] spriteRects = {
			{0, 33, 36, 35},
			{60, 33, 36, 35},
			{34, 0, 24, 33},
			{36, 68, 24, 33},
			
			{0, 0, 36, 33},
			{60, 0, 36, 33},
			{0, 68, 36, 33},
			{60, 68, 36, 33},
			
			{0, 0, 0, 0},
			{0, 0, 0, 0},
			
			{0, 136, 29, 32},
			{29, 136, 29, 32},
			
			{90, 136, 32, 32},
			{58, 136, 32, 32},

			{36, 33, 24, 35},
			{0, 101, 36, 35},
			{60, 101, 36, 35},
			{36, 101, 24, 35},
	};
	
	/**
	 * Source rectangles {x, y, width, height} in images[21] for the drawFrame that takes pixel
	 * sizes. 4, 5, 6 and 7 are corners, 2 and 3 the top and bottom edges, 1 and 0 the right and
	 * left edges, and 14 the fill tile. Worked: a corner is 8 by 8, a top edge tile is 15 by 8 and
	 * a side tile is 8 by 12.
	 */
	private int[][] iconRects = {
			{0,8,8,12},
			{23,8,8,12},
			{8,0,15,8},
			{8,20,15,8},

			{0,0,8,8},
			{23,0,8,8},
			{0,20,8,8},
			{23,20,8,8},
			
		    {0, 0, 0, 0},
		    {0, 0, 0, 0},

			{0,48,9,9},
			{0,40,9,9},
			
			{9,40,9,9},
			{17,40,9,9},
			
			{8,8,15,12},
			{0,28,8,12},
	
			{23,8,8,12},
			{8,28,15,12},
	};

	/**
	 * Vertical padding inside title bars and between a title and the text box below it.
	 */
	private int padding = 3;
	/**
	 * Menu row height equals the left edge tile height, 35 pixels, so each list row lines up with
	 * one side tile in drawFrame.
	 */
	private int lineHeight = spriteRects[0][3];
	/**
	 * Left inset of the wrapped help text. The wrap width also leaves room for the scroll arrow on
	 * the right.
	 */
	private int edgeInset = 5;
	
	/**
	 * Becomes true the first time the main menu opens. Before that, the language and music screens
	 * chain forward to the main menu; after it, they return to options and show a back key.
	 */
	private boolean menuVisited = false;
	/**
	 * Highlight style for drawMenu and drawOptionMenu: 0 draws a black bar with two frameColor
	 * lines, 1 builds the bar from sprite pieces.
	 */
	private int highlightMode = 1;

	/**
	 * Height of the title bar plus one, saved by drawTextBox.
	 */
	private int titleHeight;
	/**
	 * Written by drawTextBox, drawOptionMenu and paint state 13 with their own heights; each
	 * writer uses it as scratch space.
	 */
	private int boxHeight;

	/**
	 * Width of the menu laid out last, written while drawing. Paint state 11 reuses it for the
	 * width of the level name column.
	 */
	private int menuWidth;
	private int menuLines;

	/**
	 * Help text scroll window: scrollLines wrapped lines in all, scrollVisible lines that fit the
	 * box, and scrollFirst to scrollLast the 1-based lines now shown. initTextScroll sets them,
	 * and each scroll step moves first and last together.
	 */
	private int scrollLines = 0;
	private int scrollVisible = 0;
	private int scrollFirst = 0;
	private int scrollLast = 0;
	private int scrollBoxHeight = 0;

	/**
	 * Highlighted row of the current list. setStep resets it to 0 on every screen change.
	 */
	private int selectedIndex = 0;
	/**
	 * Ids of the current list. Pointer handlers bound touchedRow by its length.
	 */
	private int[] menuIds;
	/**
	 * Number of values per row for the current option menu. A row with 0 cannot be cycled with
	 * left or right.
	 */
	private int[] optionCounts;
	/**
	 * Two-entry confirm list used by every question screen. Handlers act on index 1, for example
	 * quitting on screen 7, erasing on screen 16 and retrying on screen 24.
	 */
	private int[] noYesIds = { 4, 3 };
	/**
	 * Title string id for the music question on screen 5.
	 */
	private int musicQuestionId = 2;
	/**
	 * Five language rows. The chosen index becomes SharedState.language, which picks one of five
	 * resource files in loadTexts and loadObjectNames.
	 */
	private int[] languageIds = { 5, 6, 7, 8, 9 };
    
	/**
	 * Title of the language screen, indexed by the current SharedState.language.
	 */
	private static String[] languageQuestions = {
			"YOUR LANGUAGE ?", "VOTRE LANGUE ?", 
			"IHRE SPRACHE ?",
			"\u00bf TU IDIOMA ?", "TUA LINGUA ?" };

	/**
	 * Main menu ids. Fire maps indices 0 to 4 to the play menu, best times, options and the two
	 * help screens, and the last index to the exit question.
	 */
	private int[] mainMenuIds = { 13, 56, 15, 16, 17, 18 };

	/**
	 * Used instead when a more-games URL is configured. The extra id 36 sits at index 5, ahead of
	 * the exit entry.
	 */
	private int[] mainMenuIdsWithMoreGames = { 13, 56, 15, 16, 17, 36, 18 };
	private int[] storyMenuIds = { 32, 33 };
	/**
	 * Title id for the story menu on screen 12.
	 */
	private int storyTitleId = 40;
	/**
	 * Rows of the best times table on screen 11, one per level. Row order matches the bestTimes
	 * and bestTimeSet indices.
	 */
	private static int[] levelNameIds = { 57, 58, 59, 60, 61, 62, 63 };

	private static int[] playMenuIds = { 42, 43 };
	/**
	 * Title of the play menu. playMenuIds has two rows, story and level select.
	 */
	private static int playTitleId = 41;
	private int levelSelectTitleId = 43;
	
	/**
	 * Level-select rows: level choice, timed-mode choice and the start entry.
	 */
	private int[] levelSelectMenuIds = { 30, 31, 13 };

	/**
	 * Flat list of string ids for the option rows: row 0 owns the first levelSelectCounts[0]
	 * entries, row 1 the next ones. handlePlayMenuKey rebuilds this list and levelSelectCounts
	 * from the unlocked level count before screen 23 opens.
	 */
	private int[] levelSelectValues = { 32, 3, 4 };
	private int[] levelSelectCounts = { 1, 2, 0 };
	/**
	 * Current choice per row, an index inside that row's block of values. nextStep reads [0] as
	 * the zero-based level and [1] as timed mode.
	 */
	private int[] levelSelectChoices = { 0, 1, 0 };
	private int newStoryTitleId = 32;
	/**
	 * New-story rows: the timed-mode option and the start entry.
	 */
	private int[] newStoryMenuIds = { 31, 13 };
	
	/**
	 * Not a copy: newStoryValues, pauseValues and noYesIds are one array, so a write through any
	 * of them is seen by all three.
	 */
	private int[] newStoryValues = noYesIds;
	
	/**
	 * Only the first row cycles, through two values; the start row has none.
	 */
	private int[] newStoryCounts = { 2, 0 };
	/**
	 * The timed option starts at index 1. nextStep treats any non-zero choice as timed.
	 */
	private int[] newStoryChoices = { 1, 0 };
	/**
	 * Title id of the quit question asked during a level.
	 */
	private int quitQuestionId = 19;
	/**
	 * Pause menu rows, handled by index in handlePauseKey: 0 resumes, 1 holds the music value, 2
	 * asks to restart and 3 asks to quit.
	 */
	private int[] pauseMenuIds = { 33, 20, 34, 12 };
	private int[] pauseValues = noYesIds;
	/**
	 * Only row 1 has values, two of them, so drawOptionMenu gives it two lines and the pause menu
	 * five lines in all.
	 */
	private int[] pauseCounts = { 0, 2, 0, 0 };
	/**
	 * pauseChoices[1] is set from the music preference each time the pause menu opens, so the
	 * value shown follows the setting.
	 */
	private int[] pauseChoices = { 0, 0, 0, 0 };
	
	/**
	 * Options rows, mapped by fire to steps 5, 4 and 16.
	 */
	private int[] optionsMenuIds = { 20, 21, 22 };
	private int optionsTitleId = 15;
	private int bestTimesTitleId = 56;
	
	private int eraseQuestionId = 29;

	/**
	 * Set by input handlers to ask for nextStep. run calls nextStep on its next tick while it is
	 * true, so the loading inside nextStep runs on the game thread. The loading branches of
	 * nextStep clear it.
	 */
	private static boolean nextStepPending = false;
	
	/**
	 * Object names indexed by object id minus 1, loaded for the current language.
	 */
	private static String[] objectNames = new String[200];
	
	/**
	 * Language text lines: dialogue entries from dialogueStarts, then level lines, result lines
	 * and the ending, as the constants below lay out.
	 */
	private static String[] texts = new String[159];

	/**
	 * Map size in pixels, twice the first quarter image in each direction, computed in startLevel
	 * after the quarters load.
	 */
	private static short mapHeight; 
	private static short mapWidth;
	/**
	 * Object records from loadLevel, each {source x, source y, width, height, map x, map y, id}.
	 * pickObjectAt removes the entry it finds and shifts poolImages, so entry i always draws with
	 * poolImages[4 + i].
	 */
	private Vector objects = new Vector(); // int[] per object
	/**
	 * Ids (field [6]) of the objects still to be found on normal levels; several entries may share
	 * one id. pickObjectAt removes one entry per find.
	 */
	private Vector hiddenIds = new Vector();
	
	/**
	 * hiddenCount is the number of finds that end the level (12, 19 or 6); objectCount is the
	 * number of records loaded.
	 */
	private static int hiddenCount;
	private static int objectCount;
	
	/**
	 * Distinct names in the list last built by buildObjectNames; handleGameKey's paging reads it.
	 */
	private static int nameCount;
	
	/**
	 * Held direction flags set by the play key handlers and cleared on release. moveCursor moves 6
	 * pixels per tick for each flag set.
	 */
	private boolean[] keyStates = new boolean[4];
	/**
	 * Cursor position in map coordinates. On the two-halves screen the y value includes half the
	 * play area height.
	 */
	private int[] mapCursor = { 0, 0 };
	/**
	 * Record of the last object found, used by drawFoundObject and for the find position.
	 */
	private static int[] foundObject = new int[7];
	/**
	 * Map point at the centre of the hinted object, and the hinted id on normal levels or object
	 * index on level 6. A find that matches hintTarget ends the hint burst early.
	 */
	private static short hintX;
	private static short hintY;
	private static short hintTarget;

	/**
	 * Map point where the find and level-end effects are centred.
	 */
	private static short findX;
	private static short findY;

	/**
	 * One slot per required find, filled at slot foundCount by recordFound before foundCount
	 * advances; -1 marks an unused slot.
	 */
	private static int[] foundIndices;
	private static int foundCount = 0;

	/**
	 * Play clock value when the level began, so playTime - levelStart is the time spent on this
	 * level.
	 */
	private long levelStart;
	/**
	 * Set when foundCount reaches hiddenCount. The tick and draw code then run the level-end
	 * sequence instead of play.
	 */
	private static boolean levelComplete = false;
	/**
	 * Shared generator for hidden-object choice, hints, particles and sparks.
	 */
	private static Random random = new Random();
	/**
	 * Number of the final level. Passing beyond it on the result screen leads to the ending.
	 */
	public static int lastLevel = 7;
	
	/**
	 * Names of the remaining objects joined by '|'. pageOffsets holds the character offset where
	 * each group of six names begins, and its last entry is the end of the text.
	 */
	private static StringBuffer namesText;

	private static short[] pageOffsets;
	
	/**
	 * Level 6 lists of object indices still missing from the upper and lower copies, kept
	 * ascending for drawTwoHalvesObjects. missingBelow starts empty.
	 */
	private Vector missingAbove;
	private Vector missingBelow;

	/**
	 * Small set loaded first by loadMenuImages, so the splash screens can draw images[1] to
	 * images[3] before the full set replaces the array.
	 */
	private String[] fastImageNames = { 
			"signes.png",
			"title.png", 
			"exl.png",
			"panneau.png" };

	/**
	 * Full image set. Drawing code fixes the index roles: 1 menu sheet, 2 header, 3 soft key
	 * panel, 4 status bar, 5 tiled background, 6 particles, 7 page arrow, 8 onward portraits by
	 * number, 10 menu background, 12 to 19 border pieces, 20 cursor strip, 21 frame tiles, 22 find
	 * animation, 23 level-complete picture, 24 list arrows, 25 sparks and 27 hint timer.
	 */
	private String[] imageNames = { 
			"signes.png",
			"menu2.png", 
			"title.png", 
			"panneau.png",
			"boutons.png",
			"trame.png",
			"etoile2.png",
			"fleche.png",
			"cut_scenes/erika.png",
			"cut_scenes/bruce.png",
			"fond_menu.png",
			"title.png",
			"SOURCE_01.png",	
			"SOURCE_02.png",
			"SOURCE_03.png",
			"SOURCE_04.png",
			"SOURCE_05.png",
			"SOURCE_06.png",
			"SOURCE_07.png",
			"SOURCE_08.png",
			"cursor.png",
			"menu.png",
			"get.png",
			"bravo.png",
			"scroll.png",
			"feu_arti.png",
			"hint_time.png",
			"hint_up.png",
	};

	/**
	 * Replaced as a whole by each loader; an entry whose load failed stays null.
	 */
	private Image[] images;
	/**
	 * Loading bar numerator for screen 0.
	 */
	private int loadProgress = 0;
	/**
	 * Starts at fastImageNames.length + 1 because loadMenuImages ticks once before its loop and
	 * once per image, so its 5 ticks fill the bar.
	 */
	private int loadTotal = fastImageNames.length + 1;
	/**
	 * Per-level image names and images: slots 0 to 3 are the map quarters, and slot 4 + i is
	 * object i's sprite sheet. The intro and ending screens reuse them for their pictures.
	 */
	private String[][] poolImageNames;
	private Image[] poolImages;

	/**
	 * Screen position of the map origin: map point (x, y) is drawn at (x + offsetX, y + offsetY).
	 */
	private static int offsetX = 0;
	private static int offsetY = 0;
	/**
	 * Top-left of the cursor sprite on screen.
	 */
	private static int cursorY = 0;
	private static int cursorX = 0;
	
	/**
	 * How far images[4] is shifted up in the right status slot. A third or two thirds of the image
	 * height selects which third shows.
	 */
	private static int hintButtonOffset;
	
	/**
	 * Worked values: levelLinesStart = 124, resultLinesStart = 131, endingStart = 138, lastPageLine = 158.
	 * The texts array holds 159 entries, one more than lastPageLine.
	 */
	private static final short dialogueStarts[] = { 6, 24, 48, 70, 86, 100, 114, 124 };
	private static final int levelLinesStart = dialogueStarts[7];
	private static final int resultLinesStart = levelLinesStart + 7;
	private static final int endingStart = resultLinesStart + 7;
	private static final int lastPageLine = endingStart + 20;

	/**
	 * First of the three wrapped lines shown in the dialogue, intro and ending boxes. Key handlers
	 * step it by 3 before moving to the next entry.
	 */
	private static int firstTextLine;
	
	/**
	 * Offset from the current section start: dialogue moves it by 2 per pair, the intro by 1 per
	 * text and the ending by 2.
	 */
	private static int textIndex = 0;
	/**
	 * Wrapped line count of currentText, written by the draw methods every frame and read by the
	 * key handlers to decide whether to page or move on.
	 */
	private int textLines;
	
	/**
	 * Speaker text indices and portrait numbers parsed from the current dialogue entry.
	 */
	private static Vector speakers;
	private static Vector portraits = new Vector();

	/**
	 * Text shown in the dialogue, intro or ending box.
	 */
	private static String currentText;
	/**
	 * Number of entries in pageOffsets.
	 */
	private static int pageCount;
	/**
	 * Bar heights around the map on the play screens; the map area is screenHeight minus both.
	 */
	private int topBarHeight;
	private int bottomBarHeight;
	/**
	 * Widths of the framed soft keys on the play screens: label width plus 20.
	 */
	private static short leftKeyFrameWidth;
	private static short rightKeyFrameWidth;

	/**
	 * Indices into pageOffsets that bound the names shown; key 0 moves them.
	 */
	private static int firstPage = 0;
	private static int lastPage = 1;
	/**
	 * Clock text for the status bar, rebuilt every tick on the play screens.
	 */
	private static String timerText = "";
	
	/**
	 * Time used for the clock text: the remaining time in timed mode, the elapsed time otherwise.
	 */
	private static long shownTime;
	/**
	 * Current cursor frame, cycling 0 to cursorFrameCount - 1 once per tick.
	 */
	private static int cursorFrame = 0;
	private static int cursorFrameCount = 4;
	
	/**
	 * Shared frame counter: after a find it counts 0 to 20 for the find animation, the text arrow
	 * blink wraps it at 10, and setStep resets it for each screen.
	 */
	private static int tickCount;
	/**
	 * Alternates 0 and 1 on screen 20.
	 */
	private static short sparkTick;
	/**
	 * Frames since the last find, counted by drawFoundObject. While it is below 5 the found object
	 * is still drawn.
	 */
	private static int foundFrame;
	
	/**
	 * Level-end phase; the find handlers start it at -2.
	 */
	private static int endPhase;
	/**
	 * Hints used in this level; a new hint needs fewer than 12.
	 */
	private static int hintCount;
	/**
	 * Blink counter, 0 to 9, for the list arrows.
	 */
	private static int blinkPhase;
	/**
	 * Play clock value when the last hint started.
	 */
	private static long hintTime;
	/**
	 * Particles per find burst; a hint spawns twice as many.
	 */
	private static int particleCount = 8;
	/**
	 * Rows of {x, y, dx, dy, age} in map coordinates on the play screens. Screen 20 replaces the
	 * array with 225 rows of {x, y} grid points for the sparks.
	 */
	private static short[][] particles;
	/**
	 * Number of live rows at the front of particles.
	 */
	private static int activeParticles;
	 
	/**
	 * Sprite sheet of the last found object, taken before the pool images shift.
	 */
	private static Image foundImage;
	/**
	 * hintShown stays true from a hint until its timer runs out; hintBurst only while particles
	 * keep spawning during the first 30 s.
	 */
	private static boolean hintShown;
	private static boolean hintBurst;
	
	/**
	 * Twelve sparks, each {grid cell index into particles, frame}. A negative frame counts up as a
	 * delay before the spark appears.
	 */
	private static short[][] sparks = new short[12][2];
	
	/**
	 * True while the ending shows its picture; the last page turns it off for one text-only page.
	 */
	private static boolean endingPicture;

	// Timing
	private long startTime = System.currentTimeMillis();
	/**
	 * run moves startTime forward whenever time should not count, so currentTime - startTime is
	 * the play clock.
	 */
	private long currentTime = startTime;
	/**
	 * Play clock in ms, computed by run from the previous tick's currentTime.
	 */
	private long playTime = 0L;
	/**
	 * Wall time read at the latest tick.
	 */
	private long now = startTime;
	
	/**
	 * Starts true, which keeps the clock stopped until setStep clears it.
	 */
	private boolean paused = true;
	/**
	 * Set from the pause menu. While either flag is true, the play screens show a confirm question
	 * instead of the map.
	 */
	private boolean restartAsked = false;
	private boolean quitAsked = false;
	
	/**
	 * Thread that runs this object's loop. The constructor creates it, and restart replaces it and
	 * starts the new one.
	 */
	public Thread gameThread;
	/**
	 * Loop condition for run and for loadLevel's reader loop. reset clears it so the previous loop
	 * can end.
	 */
	private boolean running = true;
	/**
	 * Tick counter for the periodic garbage collection request.
	 */
	private int gcCounter = 0;
	
	/**
	 * Splash screen length in ms. splashTimeLeft counts down from it in 40 ms steps.
	 */
	private int splashDuration = 2000;

	private int splashTimeLeft = splashDuration;
	/**
	 * Game action of the latest key, or -10000 when none could be read.
	 */
	private int lastGameAction = -10000;

	/**
	 * Canvas size, cached every tick and in computeLayout.
	 */
	private static int screenWidth;
	private static int screenHeight;
	
	/**
	 * Records hide and show callbacks and the soft key touch checks.
	 */
	String eventLog = "";
	/**
	 * Help screen key holds. run repeats the scroll while one is set, timed from lastKeyTime.
	 */
	private boolean upKeyHeld;
	private boolean downKeyHeld;
	private long lastKeyTime;
	/**
	 * Set in sizeChanged when the canvas is wider than tall.
	 */
	private static boolean landscape = false;
	
	/**
	 * True once a drag on the map has scrolled it. pointerReleased then skips the tap pick and
	 * clears the flag.
	 */
	private static boolean dragMoved = false;

	// audio
	private InputStream tuneStream;
	/**
	 * Current player, or null once stopMusic has closed it.
	 */
	private Player audioPlayer;

	public GameCanvas(McVenture venture) {
		this.game = venture;
		// Size is cached before the labels and bar heights are built; run and computeLayout
		// refresh it later.
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		labels = new Vector();
		bottomMargin = BitmapFont.lineGap + 2;
	
		// Labels must exist before any setStep, because updateSoftKeys and paint index labels
		// through the *Label fields.
		buildLabels();
				
		String appProperty;
		// The property EXL_MG_FIELD names a second property whose value becomes moreGamesUrl. Only a
		// non-empty value swaps mainMenuIds for the list that has the extra id 36.
		if (((appProperty = venture.getAppProperty("EXL_MG_FIELD")) != null) && (!appProperty.equals("")))
        {
            moreGamesUrl = venture.getAppProperty(appProperty);
            if (moreGamesUrl != null) {
	    			if (!moreGamesUrl.equals("")) {
	    				hasMoreGames = true;
	    				mainMenuIds = mainMenuIdsWithMoreGames;
	    			}
	    		}
        }		
		
		// Created here but not started; restart starts a thread.
		gameThread = new Thread(this);
		
		// With a lineGap of 14 the top bar is 20 pixels and the bottom bar 124, which drawNameList
		// splits into rows a sixth of its height apart.
		topBarHeight = BitmapFont.lineGap + 6;
		bottomBarHeight = BitmapFont.lineGap * 6 + 40;

		// Frame widths for the play-screen soft keys: the widths of strings 12 and 48 plus 20
		// pixels of frame.
		leftKeyFrameWidth = (short) (venture.font[0].stringWidth(BitmapFont.strings[12]) + 20);
		rightKeyFrameWidth = (short) (venture.font[0].stringWidth(BitmapFont.strings[48]) + 20);
	}

	/**
	 * The system calls this when the canvas leaves the screen. Music stops here and showNotify
	 * does not restart it.
	 */
	protected final void hideNotify() {
		eventLog += "Hi";
		this.stopMusic();
	}

	protected final void showNotify() {
		eventLog += "Sh";
	}
	
	/**
	 * Returns the index of the new entry. With a positive offset, index + 1000 * offset is stored,
	 * as in addLabel(10, 10) = 10010, which paint treats as an empty label.
	 */
	private int addLabel(int index, int offset) {
		if(offset>0) index+=1000*offset;
		
		System.out.println("p_label : "+ index);
		
		labels.addElement(new Integer(index));
		
		return labels.size() - 1;
	}

	/**
	 * Slot 0 is the left soft key and slot 2 the right; slot 1 is accepted and ignored.
	 */
	private void setSoftKey(int slot, int label) {
		switch (slot) {
		
		case 0:
			leftSoftKey =  label;
			break;
		
		case 1:
			break;

		case 2:
			rightSoftKey =  label;
			break;
		default:
			break;
		}
	}
	
	/**
	 * -1 in both fields means neither soft key is drawn or handled.
	 */
	private void clearSoftKeys() {
		leftSoftKey = -1;
		rightSoftKey = -1;
	}

	/**
	 * Rebuilds labels from empty in a fixed order, so skipLabel is 0 and nextLabel is 10 after
	 * every call, then refreshes the soft keys.
	 */
	private void buildLabels() {
		clearSoftKeys();
		labels.setSize(0);

		skipLabel = addLabel(1, 0);
		okLabel = addLabel(10, 0);
		hintLabel = addLabel(48, 0);
		blankLabel = addLabel(10, 10);
		backLabel = addLabel(11, 0);
		
		menuLabel = addLabel(12, 0);
		quitLabel = addLabel(18, 0);
		noopLabel = addLabel(26, 0);
		page2Label = addLabel(27, 0);
		page1Label = addLabel(28, 0);
		nextLabel = addLabel(64, 0);
		updateSoftKeys();
	}

	// assigns the soft key labels for the current screen
	private void updateSoftKeys() {
		// Every call starts from empty slots. Later matches below overwrite earlier ones for the
		// same slot, so state 6 ends up with okLabel on the right and quitLabel on the left.
		clearSoftKeys();
		
		// The splash screens get only a right key.
		if ((screenState== 1 ||  screenState==2)|| screenState==3)
		{
			setSoftKey(2, skipLabel);
		}
		
		// Right confirm key for menus and text screens; the blocks below may still fill the left
		// slot.
		if (screenState==4 ||  screenState==5 || screenState==7 
				 || screenState==6
				 || screenState==33 
				 || screenState==12 
				 || screenState==13 
				 || screenState==10
				 || screenState==16
				 || screenState==22 
				 || screenState==24
				 || screenState==23 ) 
		{
			setSoftKey(2, okLabel);
		}
		
		if (screenState==6)
		{
			setSoftKey(0, quitLabel);
		}
		
		// The result screen 20 shows a next label on the right.
		if (screenState==20)
		{
			setSoftKey(2, nextLabel);
		}
		
		if (screenState==12  || screenState==33 )
		{
			setSoftKey(0, backLabel);
		}
		
		// The intro, dialogue and ending screens get the blank label, which paint skips but
		// handleSoftKey treats as fire.
		if (screenState==19  || screenState==17 || screenState==21 )
		{
			setSoftKey(2, blankLabel);
		}
		
		if (screenState== 18 )
		{
			setSoftKey(2, okLabel);
		}
		
		if (screenState==14  || screenState==25 ) 
		{
			// The pair shown depends on paused. Back on these screens clears it, and the pause
			// menu sets it again.
			if(paused && !restartAsked && !quitAsked)
			{
				setSoftKey(2, okLabel);
				setSoftKey(0, backLabel);
			}
			else
			{
				// Once a restart or quit question is open, only the confirm key shows.
				if(!restartAsked && !quitAsked )
				{
					setSoftKey(0, menuLabel);
					setSoftKey(2, hintLabel);
				}
				else
				{
				     setSoftKey(2, okLabel);
				}
			}
		}
	
		// Menu key on the left for options, time-up, both help pages, the credits text and best
		// times.
		if (screenState==10 
				|| screenState==24||screenState==8||screenState==9||screenState==11||screenState==15)
		{
			   setSoftKey(0, menuLabel);
		}
		
		// Back on the left for the exit question, erase question, play menu, level select and new
		// story.
		if (screenState==7 || screenState==13  || screenState==16 || screenState==22  || screenState==23 ) 
		{
		     setSoftKey(0, backLabel);
		}
		
		if ( ( screenState==4 || screenState==5 )      &  menuVisited )
		{
		   setSoftKey(0, backLabel);
		}
		
		// Help page 9 offers page 2 on the right; page 15 offers page 1.
		if (screenState==9) 
		{
		     setSoftKey(2, page2Label);
		}
		
		if (screenState==15) 
		{
		     setSoftKey(2, page1Label);
		}
	}

	/**
	 * Takes an index into labels from keyPressed (-6 left, -7 right) or from the pound key in
	 * play. -1 matches no label.
	 */
	private void handleSoftKey(int id) {
		if (id == skipLabel) {
			switch (screenState) {
				// From the intro pictures, skip goes to the level title screen.
				case 17:
					setStep(18);
					return;
				case 19:
					// Help on state 19 leads to 25 only when SharedState.level is 6; otherwise
					// it leads to 14.
					if (SharedState.level != 6) {
						setStep(14);
						return;
					}
					setStep(25);
					return;
				default:
					nextStep();
					return;
			}
		}
		
		else if (id == backLabel) {
			System.out.println("click for back!!");
			
			// Back targets by screen: 33 to the story menu, 16, 5 and 4 to options, 7 and 22 to
			// the main menu, 23 and 12 to the play menu, and 13 to the story or play menu
			// depending on saved progress.
			switch (screenState) {
				case 33:
					setStep(12);
					break;
				
				case 16:
				case 5:
				case 4:	
					setStep(10);
					break;
				
				case 7:
					setStep(6);
					break;
				
				case 13:
					if(McVenture.instance.pref.inProgress)
					  setStep(12);
					else
					  setStep(22);
					break;
					
				case 25:
				case 14:	
					// On states 14 and 25, back does not change the screen. It stops music and
					// ends the pause, which swaps the soft keys to the menu and hint pair.
					if (game.pref.musicOn) {
						stopMusic();
					}
					paused = false;
					updateSoftKeys();
					break;
					
				case 22:	
					setStep(6);
					break;	
					
				case 23:
					setStep(22);
					break;	
					
				case 12:	
					setStep(22);
					break;	
			}
			return;
		} 
		
		else if (id == blankLabel) {
			// Blank, next and OK all act as fire, so each screen's own key handler decides the
			// result.
			keyPressed(Canvas.KEY_NUM5);
			return;
		}
		else if (id == nextLabel) {
			keyPressed(Canvas.KEY_NUM5);
			return;
		}
		else if (id == hintLabel) {
			if (screenState == 14) {
			   // pick a random object still to be found and mark its centre
			   if (hintCount < 12  && !hintShown && !levelComplete) {
				    hintCount++;
				    hintShown = true;
			        hintBurst = true;
			        activeParticles = 0;
			        // hintTime is the play clock now; updateHint keeps the burst going for 30 s
			        // from it.
			        hintTime = now - startTime;
			        // Needs hiddenCount greater than foundCount, because the difference is the
			        // modulus.
			        int pickIndex = Math.abs(random.nextInt()) % (hiddenCount - foundCount);
			        hintTarget = (short)((Integer)hiddenIds.elementAt(pickIndex)).intValue();
			        short pickedId = hintTarget;
			        Vector matches = new Vector();
			        
			        // Only the first objectCount - foundCount records are still in play, because
			        // found records are removed.
			        for (int i = 0; i < objectCount - foundCount; i++)
			        {
			            if (((int[]) objects.elementAt(i))[6] == pickedId)
			            {
			                matches.addElement(new Integer(i));
			            }
			        }
			
			        // When several objects share the hinted id, one of them is chosen at random.
			        int matchIndex = ((Integer) matches.elementAt(Math.abs(random.nextInt() % matches.size()))).intValue();
			        int[] rect;
			        // The hint point is the rectangle's centre in map coordinates; x 100 with
			        // width 20 gives 110.
			        hintX = (short)((rect = (int[]) objects.elementAt(matchIndex))[4] + rect[2] / 2);
			        hintY = (short)(rect[5] + rect[3] / 2);
			        
			        // At most 16 spawns, which fit the 16 particle rows that setStep allocates for
			        // screen 14; too-slow particles are dropped.
			        for (int i = 0; i < 2 * particleCount; ++i) {
			        	spawnParticle(hintX, hintY);
			        }
					return;
				}
			}
			
			else if(screenState == 25) {
				if (hintCount < 12  && !hintShown && !levelComplete) {
					hintCount++;
				    hintShown = true;
				    hintBurst = true;
				    activeParticles = 0;
				    hintTime = now - startTime;
				    int pickIndex = 0;
				    // Front entries are used first. Back entries are used only when no front entry
				    // is left, so missingBelow must then be non-empty.
				    if(missingAbove.size()>0) {
						pickIndex = Math.abs(random.nextInt()) % missingAbove.size();
						hintTarget = (short)((Integer) missingAbove.elementAt(pickIndex)).intValue();
				    }
				    else
				    {
				    	pickIndex = Math.abs(random.nextInt()) % missingBelow.size();
						hintTarget = (short)((Integer) missingBelow.elementAt(pickIndex)).intValue();
				    }
				    int[] rect;
				  	// On level 6 hintTarget is an index into objects, not an id.
				  	hintX = (short)((rect = (int[]) objects.elementAt(hintTarget))[4] + rect[2] / 2);
				   	hintY = (short)(rect[5] + rect[3] / 2);
				  	for (int i = 0; i < 2 * particleCount; ++i) {
				      	spawnParticle(hintX, hintY);
				  	}
				  	
				    // The second burst is shifted down by half the play area so it marks the same
				    // object in the lower copy. Both bursts fit the 32 rows allocated for screen
				    // 25.
				    for (int i = 0; i < 2 * particleCount; ++i) {
				      	spawnParticle(hintX, (short) (hintY + (screenHeight - topBarHeight - bottomBarHeight) / 2));
				  	}
				}
			}
			return;
		}
		
		else if (id == okLabel) {
			keyPressed(Canvas.KEY_NUM5);
			return;
		}
		
		else if (id == menuLabel) {
			// Outside the play screens the menu key opens the main menu.
			if (screenState != 14 &  screenState != 25) {
				setStep(6);
			} 
			else {
				// Pausing clears held directions so the cursor stops, restarts menu music if
				// enabled and shows the current music setting.
				for (int i = 0; i < 4; i++) {
					keyStates[i] = false;
				}
				paused = true;
				if (game.pref.musicOn) {
					playMusic(0);
				}
				
				pauseChoices[1] = (game.pref.musicOn == true) ? 1 : 0;
				updateSoftKeys();
			}
		}
		
	     // Only the menuLabel branch falls through to here. Each id below is a different label, so
	     // it matches none of them.
	     System.out.println("av button exit");
		
		// The exit label opens the exit question; the page labels swap between help pages 9 and
		// 15.
		if (id == quitLabel) {
			System.out.println("button exit");
			setStep(7);
			return;
		}
		if (id == noopLabel) {
			return;
		}
		
		if (id == page2Label) {
			setStep(15);
			return;
		}
		
		if (id == page1Label) {
			setStep(9);
			return;
		}
	}
	
	/**
	 * Advances the loading bar, forces a paint at once with serviceRepaints, then sleeps 10 ms on
	 * the calling thread.
	 */
	private void loadingTick() {
		loadProgress++;
	     
	    repaint();
		serviceRepaints();
		try {
			Thread.sleep(10L);
		} catch (InterruptedException e1) {
			System.out.println("erreur RefreshLoad!!!!");
		}
	}
	
	/**
	 * Loads the full set with one bar tick per image. An exception stops the loop and leaves the
	 * later entries null; either way the language screen follows.
	 */
	private void loadImages() {
		int i = 0;
		// The bar restarts from 0 for this set.
		loadTotal = imageNames.length;
		loadProgress = 0;
		
		try {
			images = new Image[imageNames.length];
		
			for (i = 0; i < imageNames.length; i++) {
				if (imageNames[i] != "") {
					images[i] = Image.createImage("/images/5800/" + imageNames[i]);
				}
				loadingTick();
			}
		} catch (Exception e) {
			System.out.println("Failure: /images/5800/" + imageNames[i]);
		}
		  setStep(4);
	}
	
	/**
	 * Loads the splash images into a fresh array, then calls nextStep.
	 */
	public final void loadMenuImages() {
			int i = 0;
			try {
				images = new Image[fastImageNames.length];
				loadingTick();
				for (i = 0; i < fastImageNames.length; i++) {
					if (fastImageNames[i] != "") {
						images[i] = Image.createImage("/images/5800/" + fastImageNames[i]);
					}
			    	loadingTick();
				}
			} catch (Exception e) {
				System.out.println("Failure: /images/5800/" + fastImageNames[i]);
			}
		
			nextStep();
	 }
	
	// always loads the first pool of frame names
	private void loadPoolImages(int group) {
			// Only row 0 of poolImageNames is read, whatever group is passed.
			loadTotal = poolImageNames[0].length;
			loadProgress = 0;
			int i = 0;
			try {
				poolImages = new Image[poolImageNames[0].length];
				for (i = 0; i < poolImageNames[0].length; i++) {
					if (poolImageNames[0][i] != "") {
						poolImages[i] = Image.createImage("/images/5800/" + poolImageNames[0][i]);
						// The bar ticks only for images that were loaded.
						loadingTick();
					} else {
						System.out.println("Not loaded PoolImageNames[" + 0 + "][" + i + "] : " + "/images/" + "5800" + "/" + poolImageNames[0][i]);
					}
				}
			} catch (Exception e) {
				System.out.println("Failure: /images/5800/" + poolImageNames[0][i]);
			}
	 }
	
	// draws a panel stretched to the text width, then the text
	private void drawSoftKeyText(Graphics graphics, int x, int y, String text) {
			// Measured with the same font that draws the label below.
			int textWidth = game.font[0].stringWidth(text);
		    int startX = x;
		    
		    // images[3] is split into three columns: left cap, repeatable middle and right cap.
		    // The middle takes the remainder, so a 31-pixel image gives caps of 10 and a middle of
		    // 11.
		    int imgW = images[3].getWidth()/3; 
		    int imgMidW = images[3].getWidth() - imgW * 2;
		   
		    int imgH = images[3].getHeight();
		    
		      graphics.setClip(x, y, imgW, imgH);
		      graphics.drawImage(images[3], x, y, Graphics.LEFT|Graphics.TOP);
		     
		      startX = startX+imgW;
		     
		       // Whole middle copies that fit the text width; one more slot follows for the right
		       // cap. Text 50 pixels wide with an 11-pixel middle gives 4 copies.
		       int labelCount = textWidth / imgMidW;
		       int j = 0;
		       
			  for (j = 0; j < labelCount; j++)
		       {
		    	  graphics.setClip(startX + j * imgMidW, y, imgMidW, imgH);
			      // Each copy shifts the image left by imgW, so its middle column lands in the
			      // clip.
			      graphics.drawImage(images[3], startX + j * imgMidW -imgW, y, Graphics.LEFT|Graphics.TOP);
		       }
			  
		      graphics.setClip(startX + labelCount * imgMidW, y, imgMidW, imgH);
		     // The image is shifted so that its columns from width - imgW onward fall in this last
		     // clip, which shows the right cap.
		     graphics.drawImage(images[3], startX + labelCount * imgMidW -(images[3].getWidth()-imgW), y, Graphics.LEFT|Graphics.TOP);
		  
		     // The label is centred over the middle section, labelCount * imgMidW / 2 past startX,
		     // and vertically on the panel.
		     game.font[0].drawCentered(graphics, startX + labelCount * imgMidW/2, y + imgH/2 - BitmapFont.lineGap/2, text);
	}
	
	// reads the level id, then one comma separated line of 7 values per object
	private int loadLevel(int level) {
		// Returns the id on the file's first line, or -1 when reading fails before it. Object
		// records are appended to objects.
		int levelId = -1;
		int[] values = new int[7];
		
		try {
			int index = 0;
			// One file per level number.
			String filename = "/data/5800/HO_Level_" + level + ".lv";
			int ch = 0;
			
			String firstLine = "";
			InputStream stream = this.getClass().getResourceAsStream(filename);

			InputStreamReader reader = new InputStreamReader(stream);

			// The first line holds only the id; carriage returns are dropped and the newline ends
			// it.
			ch = reader.read();
			while (ch != '\n' && ch != -1) {
				if (ch != '\r' && ch != '\n')
					firstLine += (char) ch;
				ch = reader.read();
			}
			
			// The catch below handles only IOException; a field that does not parse throws
			// NumberFormatException to the caller.
			levelId = Integer.parseInt(firstLine);
			
			String field = "";
			
			ch =  reader.read();
			
			// Also stops when running is cleared.
			while(running)
			{
				// An object line ends at a line feed or at the end of the stream. A comma stores
				// one field.
				while(ch != '\n' && ch != -1)
				{
					if(ch == ',')
					{
						values[index] = Integer.parseInt(field);
						// Worked: "0,0,20,30,100,50,12" gives a 20 by 30 object at map (100, 50)
						// with id 12 and source offset (0, 0).
						index =  (index+1)%7;
						field = "";
					}
					else if(ch != '\r' && ch != '\n')
						field += (char)ch;
					
					ch =  reader.read();
				}
				
				// The last field has no trailing comma, so it is parsed here at the line feed or
				// the end of the stream.
				values[index] =  Integer.parseInt(field);
				objects.addElement(new int[]{values[0], values[1], values[2], values[3], values[4], values[5], values[6]});
				
				// Going from 6 back to 0 starts the next line at field 0.
				index =  (index+1)%7;
				field = "";
				// The end of the stream is checked again after each line.
				if((ch =  reader.read())==-1) {
					reader.close();
					return levelId;
				}

			}
		} catch (IOException e1) {
			System.out.println("Erreur d'entrée/Sortie: " + e1.getMessage());
		}
		return levelId;
	}

	/**
	 * Quarter image names for group g: "background/g_1.png" to "g_4.png" in slots 0 to 3. drawMap
	 * places slot 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
	 */
	private void setBackgroundNames(int group) {
			for (int i = 0; i < 4; i++) {
				poolImageNames[0][i] = "background/" + group + "_" + (i + 1) + ".png";
			}
	}

	private void setObjectImageNames() {
		String tempStr = "";
		
			// Object i's sheet goes in slot 4 + i. Worked: id 7 gives "objets/objet_007.png", and
			// an id of three or more digits gets no padding.
			for (int i = 0; i < objectCount; i++) {
				String numStr = String.valueOf(((int[]) objects.elementAt(i))[6]);
				// pad the object number to 3 digits
				for (int j = 0; j < 3 - numStr.length(); j++) {
					tempStr = tempStr + "0";
				}
				tempStr = tempStr + numStr;
				poolImageNames[0][i + 4] ="objets/objet_"+tempStr+".png";
				tempStr = "";
			}
	}

    private void buildObjectNames() {
        // Rebuilds the text and offsets from scratch on each call; both find handlers call it
        // after every find.
        namesText = new StringBuffer("");
        pageOffsets = null;
        // Found objects are removed from hiddenIds, so its first hiddenCount - foundCount entries
        // are the ones still to find.
        int remaining = hiddenCount - foundCount;
        Vector ids = new Vector();
        Vector counts = new Vector();
        int index = 0;
        // Normal levels list what remains; level 6 lists what has been found.
        if (SharedState.level != 6) {
            for (int n = 0; n < remaining; n++) {
                System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
                System.out.println("j=0 count=" + ids.size());
                // Linear search for this id among those already counted; index returns to 0 after
                // each entry.
                for (; index < ids.size() && !hiddenIds.elementAt(n).equals(ids.elementAt(index)); index++) {}
                if (index < ids.size()) {
                    counts.setElementAt(new Integer(((Integer) counts.elementAt(index)).intValue() + 1), index);
                } else {
                    // Worked: hiddenIds [6, 9, 6] gives ids [6, 9] and counts [2, 1], so the text
                    // is objectNames[5] + "x2|" + objectNames[8] + "|".
                    ids.addElement(hiddenIds.elementAt(n));
                    counts.addElement(new Integer(1));
                }
                index = 0;
            }
            nameCount = ids.size();
            // six names per page
            pageCount = 1 + nameCount / 6;
            // Worked: 8 names give 1 + 1 + 1 = 3 offsets, [0, end of the sixth name, end]; 12
            // names give 3 offsets, ending after names 6 and 12.
            if (nameCount % 6 > 0) {
                pageCount++;
            }
            // pageOffsets[0] stays 0 from the array creation.
            pageOffsets = new short[pageCount];
            int page = 1;
            for (int n = 0; n < nameCount; n++) {
                // Ids are 1-based, so id k is named by objectNames[k - 1].
                int nameIndex = ((Integer) ids.elementAt(n)).intValue() - 1;
                if (((Integer) counts.elementAt(n)).intValue() > 1) {
                    namesText.append(objectNames[nameIndex] + "x" + ((Integer) counts.elementAt(n)).intValue() + "|");
                } else {
                    namesText.append(objectNames[nameIndex] + "|");
                }
                // Every sixth name closes a page, and its end offset starts the next one.
                if ((n + 1) % 6 == 0) {
                    pageOffsets[page] = (short) namesText.length();
                    page++;
                }
            }
            // For an exact multiple of six this rewrites the value just stored; otherwise it
            // closes the last partial page.
            pageOffsets[pageCount - 1] = (short) namesText.length();
            // firstPage..lastPage selects the first visible span of offsets. More than 12 names
            // gives offsets 0 to 2, 6 to 12 names runs to the last offset, 1 to 5 names gives 0 to
            // 1, and no names leaves only offset 0.
            if (nameCount > 12) {
                firstPage = 0;
                lastPage = 2;
                return;
            }
            if (nameCount >= 6) {
                firstPage = 0;
                lastPage = pageCount - 1;
                return;
            }
            if (pageCount > 1) {
                firstPage = 0;
                lastPage = 1;
                return;
            }
            firstPage = 0;
            lastPage = 0;
            return;
        }
        // Level 6 lists the [6] ids of the foundCount objects found so far, without paging, so
        // pageOffsets stays null.
        for (int n = 0; n < foundCount; n++) {
            for (; index < ids.size()
                    && ((Integer) ids.elementAt(index)).intValue() != ((int[]) objects.elementAt(foundIndices[n]))[6]; index++) {}
            if (index < ids.size()) {
                counts.setElementAt(new Integer(((Integer) counts.elementAt(index)).intValue() + 1), index);
            } else {
                ids.addElement(new Integer(((int[]) objects.elementAt(foundIndices[n]))[6]));
                counts.addElement(new Integer(1));
            }
            index = 0;
        }
        nameCount = ids.size();
        for (int n = 0; n < nameCount; n++) {
            int nameIndex = ((Integer) ids.elementAt(n)).intValue() - 1;
            if (((Integer) counts.elementAt(n)).intValue() > 1) {
                namesText.append(objectNames[nameIndex] + "x" + ((Integer) counts.elementAt(n)).intValue() + "|");
            } else {
                namesText.append(objectNames[nameIndex] + "|");
            }
        }
    }

    private void pickHiddenObjects() {
        // Number of hidden entries chosen so far.
        int placed = 0;
        int objectIndex = 0;
        // Object indices not yet picked, 0 to objectCount - 1 at the start.
        Vector pool = new Vector();
        for (int n = 0; n < objectCount; n++) {
            pool.addElement(new Integer(n));
        }
        switch (SharedState.level) {
            case 1:
                // Level 1 always hides id 6 and removes pool index 1 from the random choice.
                hiddenIds.addElement(new Integer(6));
                pool.removeElementAt(1);
                placed++;
                break;
            case 5:
                for (int n = 0; n < 6; n++) {
                    hiddenIds.addElement(new Integer(133));
                }
                for (int n = 0; n < 3; n++) {
                    hiddenIds.addElement(new Integer(134));
                }
                for (int n = 0; n < 10; n++) {
                    hiddenIds.addElement(new Integer(135));
                }
                // Level 5 lists all 19 hidden entries itself, so placed already equals hiddenCount
                // and the random loop below adds nothing.
                placed = hiddenCount;
                break;
            default:
                break;
        }
        if (SharedState.level != 6) {
            System.out.println("nbObjetsCaches : " + hiddenCount + " nbo : " + objectCount);
            for (; placed < hiddenCount; placed++) {
                // The modulus equals pool.size(), because each placement removes exactly one pool
                // entry, including the forced one for level 1. objectCount must stay above the
                // number of placements, or the modulus reaches zero.
                int pick = Math.abs(random.nextInt()) % (objectCount - placed);
                System.out.println("nb=" + pick + " index=" + objectIndex + " v size:" + pool.size());
                objectIndex = ((Integer) pool.elementAt(pick)).intValue();
                // hiddenIds stores the picked object's id, so two objects with the same id can
                // both be listed.
                hiddenIds.addElement(new Integer(((int[]) objects.elementAt(objectIndex))[6]));
                pool.removeElementAt(pick);
            }
        } else {
            int insertAt = 0;
            // One random value is drawn and discarded before the level 6 picks.
            random.nextInt();
            missingAbove = new Vector();
            missingBelow = new Vector();
            // six distinct objects, kept sorted by index
            for (int n = 0; n < 6; n++) {
                // objectCount - n equals pool.size(), since one entry leaves the pool per draw.
                // Level 6 needs at least 6 objects.
                int pick = Math.abs(random.nextInt()) % (objectCount - n);
                int value = ((Integer) pool.elementAt(pick)).intValue();
                // Insertion keeps missingAbove ascending; inserting 7 into [3, 9] gives [3, 7, 9].
                for (; insertAt < missingAbove.size() && value > ((Integer) missingAbove.elementAt(insertAt)).intValue(); insertAt++) {}
                missingAbove.insertElementAt(new Integer(value), insertAt);
                pool.removeElementAt(pick);
                insertAt = 0;
            }
        }
    }

    private void startLevel(int level) {
        hiddenIds = new Vector();
        // objects is emptied before loadLevel so that objectCount, read afterwards, reflects only
        // this scene.
        objects = new Vector();
        // Counters reset before the file is read.
        hiddenCount = 0;
        foundCount = 0;
        levelComplete = false;
        // The id from the file's first line selects the background set.
        int scene = loadLevel(level);
        objectCount = objects.size();
        System.out.println("objdu fond size : " + objectCount);
        switch (level) {
            case 5:
                hiddenCount = 19;
                break;
            case 6:
                hiddenCount = 6;
                break;
            default:
                hiddenCount = 12;
                break;
        }
        // hiddenCount must be set before this call, because the picker reads it. buildObjectNames
        // below reads the candidates the picker produces.
        pickHiddenObjects();
        // Slots 0 to 3 come first, then one slot per object, so object i uses poolImages[4 + i].
        poolImageNames = new String[1][4 + objectCount];
        // All names are filled in first, background slots and then object sheets, so that
        // loadPoolImages can read the whole row.
        setBackgroundNames(scene);
        setObjectImageNames();
        loadPoolImages(0);
        // Map size assumes four quarters the size of the first; a 200 by 160 quarter gives a 400
        // by 320 map.
        mapWidth = (short) (poolImages[0].getWidth() << 1);
        mapHeight = (short) (poolImages[0].getHeight() << 1);
        // -1 marks unused slots, since no object index is negative. isFound compares only the
        // first foundCount slots.
        foundIndices = new int[hiddenCount];
        for (int n = 0; n < hiddenCount; n++) {
            foundIndices[n] = -1;
        }
        buildObjectNames();
        // Story play shows the level's dialogue first. Level select goes straight to play: screen
        // 25 for level 6, otherwise 14.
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
        // An unknown language leaves stream null.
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
            // With no charset given, InputStreamReader decodes with the platform default encoding.
            InputStreamReader reader = new InputStreamReader(stream);
            // Reads exactly 159 lines, one per texts entry, dropping '\r' so both line-ending
            // styles work. After the stream ends, read returns -1, which casts to (char) -1 and
            // ends each remaining line as "".
            for (int line = 0; line < 159; line++) {
                String s = "";
                char ch = ' ';
                while (ch != '\n' && ch != (char) -1) {
                    if ((ch = (char) reader.read()) != '\r' && ch != '\n' && ch != (char) -1) {
                        s = s + ch;
                    }
                }
                texts[line] = s;
            }
            reader.close();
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
            // Same line format as loadTexts, but exactly 200 lines are read into objectNames.
            InputStreamReader reader = new InputStreamReader(stream);
            // Lines past the end of the stream become "", as in loadTexts.
            for (int line = 0; line < 200; line++) {
                String s = "";
                char ch = ' ';
                while (ch != '\n' && ch != (char) -1) {
                    if ((ch = (char) reader.read()) != '\r' && ch != '\n' && ch != (char) -1) {
                        s = s + ch;
                    }
                }
                objectNames[line] = s;
            }
            reader.close();
        } catch (IOException e) {
            System.out.println("Erreur d'entr\u00e9e/Sortie: " + e.getMessage());
        }
    }

    /**
     * Writes at slot foundCount without advancing foundCount.
     */
    private static void recordFound(int index) { foundIndices[foundCount] = index; }
    private static boolean isFound(int index) {
        // Indices at or past objectCount count as found, so pickMissingAt never matches them.
        if (index >= objectCount) return true;
        for (int i = 0; i < foundCount; i++)
            if (foundIndices[i] == index) return true;
        return false;
    }
    /**
     * All four edges are inclusive: a rectangle at x 10 with width 5 accepts x from 10 to 15.
     */
    private static boolean containsPoint(int x, int y, int[] r) {
        return (r[0] <= x && x <= r[0] + r[2] && y <= r[1] + r[3] && y >= r[1]);
    }

    /**
     * Returns the id of a hidden candidate under (x, y), or -1. On a hit, the object is removed
     * from objects, hiddenIds and the frame arrays. Object fields are [4], [5] position,
     * [2], [3] size and [6] id. Only the first objectCount - foundCount objects are scanned, since
     * each hit shrinks objects. An overlapping rectangle that is not a candidate lets the scan
     * continue.
     */
    private int pickObjectAt(int x, int y) {
        boolean found = false;
        int id = 0;
        // Fixed at entry. The method returns as soon as it removes an object, so the shrinking
        // list never affects this loop.
        int limit = objectCount - foundCount;
        for (int i = 0; i < limit; i++) {
            int objId = ((int[]) objects.elementAt(i))[6];
            if (containsPoint(x, y, new int[]{
                    ((int[]) objects.elementAt(i))[4],
                    ((int[]) objects.elementAt(i))[5],
                    ((int[]) objects.elementAt(i))[2],
                    ((int[]) objects.elementAt(i))[3]
            })) {
                System.out.println("number: " + objId);
                System.out.println("objetsCaches.size(): " + hiddenIds.size());
                int j = 0;
                // Stops at the first matching hidden entry; j then points one past it.
                while (j < hiddenCount - foundCount && j < hiddenIds.size() && !found) {
                    System.out.println("objetsCaches.elementAt(" + j + "): " + hiddenIds.elementAt(j));
                    System.out.println("((Integer) objetsCaches.elementAt(" + j + ")).intValue(): " + ((Integer) hiddenIds.elementAt(j)).intValue());
                    if (((Integer) hiddenIds.elementAt(j)).intValue() == objId) found = true;
                    j++;
                }
                if (found) {
                    // Record and sheet are saved for drawFoundObject before both lists shift.
                    foundObject = (int[]) objects.elementAt(i);
                    id = objId;
                    objects.removeElementAt(i);
                    foundImage = poolImages[4 + i];
                    // Only one hidden entry is removed, so another object with the same id stays
                    // listed.
                    hiddenIds.removeElementAt(j - 1);
                    // Moves the frame names and images down one slot from the removed object, so
                    // poolImages[4 + i] still matches objects entry i after the removal above.
                    for (int k = 4 + i; k < 4 + objectCount - foundCount - 1; k++) {
                        poolImageNames[0][k] = poolImageNames[0][k + 1];
                        poolImages[k] = poolImages[k + 1];
                    }
                    return id;
                }
                found = false;
            }
        }
        return -1;
    }

    /**
     * Ids in missingAbove and missingBelow are indices into objects. A hit drops the id from its list
     * but leaves the object in objects. Returns the index, or -1.
     */
    private int pickMissingAt(int x, int y) {
        int id = 0;
        // Sizes are read before the loops; each loop returns as soon as it removes an entry.
        int s1 = missingAbove.size();
        int s2 = missingBelow.size();
        for (int i = 0; i < s1; i++) {
            id = ((Integer) missingAbove.elementAt(i)).intValue();
            if (!isFound(id) && containsPoint(x, y, new int[]{
                    ((int[]) objects.elementAt(id))[4],
                    ((int[]) objects.elementAt(id))[5],
                    ((int[]) objects.elementAt(id))[2],
                    ((int[]) objects.elementAt(id))[3]
            })) {
                foundObject = (int[]) objects.elementAt(id);
                foundImage = poolImages[4 + id];
                missingAbove.removeElementAt(i);
                // A hit in the upper list centres the find effects on the object's rectangle.
                findX = (short) (foundObject[4] + foundObject[2] / 2);
                findY = (short) (foundObject[5] + foundObject[3] / 2);
                return id;
            }
        }
        for (int i = 0; i < s2; i++) {
            id = ((Integer) missingBelow.elementAt(i)).intValue();
            if (!isFound(id) && containsPoint(x, y, new int[]{
                    ((int[]) objects.elementAt(id))[4],
                    ((int[]) objects.elementAt(id))[5],
                    ((int[]) objects.elementAt(id))[2],
                    ((int[]) objects.elementAt(id))[3]
            })) {
                foundObject = (int[]) objects.elementAt(id);
                foundImage = poolImages[4 + id];
                missingBelow.removeElementAt(i);
                findX = (short) (foundObject[4] + foundObject[2] / 2);
                findY = (short) (foundObject[5] + (screenHeight - topBarHeight - bottomBarHeight) / 2 + foundObject[3] / 2);
                return id;
            }
        }
        return -1;
    }

    private void nextStep() {
        System.out.println("Dans next Step!! : " + screenState);
        // Splash 1 jumps to 3; splash 2 reaches 3 through the default step below.
        if (screenState == 1) { setStep(3); return; }
        if (screenState == 3) {
            // Screen 0 shows the loading bar while texts and images load on this thread;
            // loadImages ends with setStep(4).
            setStep(0);
            loadObjectNames(SharedState.language);
            loadTexts(SharedState.language);
            loadImages();
            return;
        }
        if (screenState == 13) {
            setStep(0);
            nextStepPending = false;
            SharedState.level = 1;
            // newStoryChoices[0] being non-zero turns the option on for both the session and the saved
            // preferences.
            SharedState.timedMode = newStoryChoices[0] != 0;
            SharedState.playMode = 0;
            game.pref.level = 1;
            game.pref.timedMode = newStoryChoices[0] != 0;
            game.pref.inProgress = true;
            // Three intro pictures go to poolImages 0 to 2, one per intro text, for paint state
            // 17.
            poolImageNames = new String[1][3];
            textIndex = 0;
            for (int i = 0; i < 3; i++) {
                poolImageNames[0][i] = new StringBuffer().append("intro/open").append(i + 1).append(".png").toString();
            }
            loadPoolImages(0);
            setStep(17);
            return;
        }
        // Screens 18, 14, 24 and 25 all lead to starting or restarting a level.
        if (screenState != 18 && screenState != 14 && screenState != 24 && screenState != 25) {
            if (screenState == 20) {
                // Going past level lastLevel ends the game: progress is cleared, the ending image
                // is loaded and step 21 follows. Otherwise step 18 follows.
                if (game.pref.level > lastLevel) {
                    // Set directly, without setStep, so the loading screen shows while the ending
                    // picture loads.
                    screenState = 0;
                    game.pref.unlockedLevels = lastLevel;
                    game.pref.inProgress = false;
                    game.pref.hasContinue = false;
                    game.pref.save();
                    // The ending uses a single picture in poolImages[0].
                    poolImageNames = new String[1][1];
                    for (int i = 0; i < 1; i++) {
                        poolImageNames[0][i] = new StringBuffer().append("fin/fin").append(i + 1).append(".png").toString();
                    }
                    loadPoolImages(0);
                    setStep(21);
                } else {
                    setStep(18);
                }
                nextStepPending = false;
                return;
            }
            if (screenState == 23) {
                setStep(0);
                nextStepPending = false;
                SharedState.playMode = 1;
                // levelSelectChoices[0] is zero-based, so 0 starts level 1.
                SharedState.level = levelSelectChoices[0] + 1;
                // Any non-zero timed choice turns timed mode on.
                SharedState.timedMode = levelSelectChoices[1] != 0;
                startLevel(SharedState.level);
                return;
            }
            // Default: the next screen number, such as 2 to 3 or 8 to 9.
            setStep(screenState + 1);
        } else {
            setStep(0);
            nextStepPending = false;
            // Centred on the current map size; setStep recentres on the new map after startLevel
            // loads it.
            mapCursor[0] = mapWidth / 2;
            mapCursor[1] = mapHeight / 2;
            // Story mode restarts the saved level; level select restarts the chosen one.
            if (menuMode == 0) {
                startLevel(game.pref.level);
            } else {
                startLevel(SharedState.level);
            }
        }
    }

    /**
     * Switches to the given step. It resets selectedIndex, runs that step's setup, then
     * refreshes targets and soft-key sizes. Char labels are just numbers: '\006' and '\007' are 6
     * and 7, '\b' and '\t' are 8 and 9, '\n' is 10 and '\f' is 12.
     */
    private void setStep(int step) {
        System.out.println("ChangeStep : " + step);
        // Every screen change starts with the first row highlighted.
        this.selectedIndex = 0;
        this.screenState = step;
        switch (this.screenState) {
            case 1:
            case 2:
            case 3:
                splashTimeLeft = splashDuration;
                break;

            case 4:
                // computeLayout runs before languageMenuY is read, so the highlight uses the
                // current layout.
                menuIds = languageIds;
                computeLayout();
                listY = languageMenuY;
                // Until the menu has been visited, entering step 4 moves straight on to step 5
                // unless firstRun is set. The flag is cleared here either way, so it holds
                // back only one such entry. The nested call leaves screenState at 5 and runs
                // updateSoftKeys and computeSoftKeyAreas itself, and then this call runs them again.
                if (!menuVisited) {
                    if (!game.pref.firstRun) {
                        setStep(this.screenState + 1);
                    }
                    game.pref.firstRun = false;
                }
                break;

            case 5:
                // The music question uses the two-entry confirm list.
                menuIds = noYesIds;
                listY = confirmMenuY;
                break;

            case 6:
                menuIds = mainMenuIds;
                // From here on, the language and music screens return to options.
                menuVisited = true;
                paused = false;
                listY = mainMenuY;
                break;

            case 7:
            case 33:
                menuIds = noYesIds;
                listY = confirmMenuY;
                break;

            case 8:
                // Paging height is the canvas height minus images[2]'s height, two text lines and
                // bottomMargin. Example: 320 - (40 + 2 * 14 + 0) = 252.
                initTextScroll(getHeight() - (images[2].getHeight() + (lineHeight << 1) + bottomMargin), 25);
                break;

            case 9:
                initTextScroll(getHeight() - (images[2].getHeight() + (lineHeight << 1) + bottomMargin), 67);
                break;

            case 10:
                menuIds = optionsMenuIds;
                listY = optionsMenuY;
                break;

            case 12:
                menuIds = storyMenuIds;
                listY = storyMenuY;
                break;

            case 13:
                listY = newStoryMenuY;
                menuIds = newStoryMenuIds;
                optionCounts = newStoryCounts;
                // optionCounts is the same array drawOptionMenu is given for this screen, so left
                // and right cycle what is drawn.
                break;

            case 14:
                listY = bottomBarY;
                // Menu music stops when play starts.
                if (game.pref.musicOn) {
                    stopMusic();
                }
                menuIds = pauseMenuIds;
                // pauseCounts drives left and right in handlePauseKey and the pause menu layout.
                optionCounts = pauseCounts;
                paused = false;
                hintShown = false;
                hintBurst = false;
                // Dialogue counters reset, so the pager starts fresh the next time a text screen
                // opens.
                textLines = 0;
                textIndex = 0;
                for (int i = 0; i < 4; i++) {
                    keyStates[i] = false;
                }
                // Example: screenWidth 240 and mapWidth 100 give mapCursor[0] = 50 and offsetX = 70,
                // which centres the grid across the screen. offsetY centres it in the height left
                // between the top and bottom bars. The short casts truncate values outside the
                // short range.
                mapCursor[0] = mapWidth / 2;
                mapCursor[1] = mapHeight / 2;
                offsetX = (short) (screenWidth / 2 - mapCursor[0]);
                offsetY = (short) ((screenHeight - topBarHeight - bottomBarHeight) / 2 - mapCursor[1]);
                // A negative image size places the cursor sprite wholly above and left of the origin.
                cursorX = -1 * images[20].getWidth();
                cursorY = -1 * images[20].getHeight();
                hintButtonOffset = images[4].getHeight() / 3;
                // 5 means no found object is drawn until a find sets it to 0.
                foundFrame = 5;
                hintCount = 0;
                blinkPhase = 0;
                // At 20 the find animation stays idle until a find resets the counter.
                tickCount = 20;
                particles = new short[16][5];
                // Measured on the same clock as playTime: ms since startTime.
                levelStart = System.currentTimeMillis() - startTime;
                break;

            case 15:
                initTextScroll(getHeight() - (images[2].getHeight() + (lineHeight << 1) + bottomMargin), 68);
                break;

            case 16:
                menuIds = noYesIds;
                listY = confirmMenuY;
                break;

            case 17:
                System.out.println("dans init step intro");
                // The intro starts at texts[3]; keyPressed moves on to texts[4] and texts[5].
                currentText = texts[3];
                break;

            case 19: {
                // textIndex must be zero before the texts lookups below, which add it to the
                // level's first line in dialogueStarts. SharedState.level is read as 1-based.
                textIndex = 0;
                // On this screen tickCount drives the blinking page arrow.
                tickCount = 0;
                speakers = new Vector();
                portraits = new Vector();
                // entry format: comma-separated numbers, '|', comma-separated numbers
                String line = texts[dialogueStarts[SharedState.level - 1] + textIndex];
                String part;
                int start = 0;
                int comma = line.indexOf(",");
                int bar = line.indexOf("|");
                // Example: "12,30|4,7" gives speakers 12 and 30 and portraits 4 and 7. "12|"
                // gives speakers 12 and no portraits. The entry must contain '|' and
                // every field must parse as an int, or substring or parseInt throws. A first comma
                // at index 0, or a first comma only after '|', takes the single-value branch.
                if (comma > 0 && comma < bar) {
                    while (comma >= 0 && comma < bar) {
                        part = line.substring(start, comma);
                        speakers.addElement(new Integer(Integer.parseInt(part)));
                        start = comma + 1;
                        comma = line.indexOf(",", start);
                    }
                    part = line.substring(start, bar);
                    speakers.addElement(new Integer(Integer.parseInt(part)));
                } else {
                    String str = line.substring(0, bar);
                    System.out.println("chaine: " + str);
                    speakers.addElement(new Integer(Integer.parseInt(str)));
                }

                int begin = bar + 1;
                int currentIndex = line.indexOf(",", begin);
                int end = line.length();

                System.out.println("+++++++++++++++++++++++++++++++++fin>index : " + end + ">" + begin);
                if (currentIndex > 0) {
                    while (currentIndex >= 0) {
                        part = line.substring(begin, currentIndex);
                        portraits.addElement(new Integer(Integer.parseInt(part)));
                        begin = currentIndex + 1;
                        currentIndex = line.indexOf(",", begin);
                    }
                    part = line.substring(begin, end);
                    portraits.addElement(new Integer(Integer.parseInt(part)));
                } else if (end > begin) {
                    part = line.substring(begin);
                    portraits.addElement(new Integer(Integer.parseInt(part)));
                }

                // The text shown is the entry right after this level's numeric entry.
                currentText = texts[dialogueStarts[SharedState.level - 1] + textIndex + 1];
                break;
            }

            case 20:
                sparkTick = 0;
                tickCount = 0;
                // particles is replaced with a 225-by-2 array before initSparks is called.
                particles = new short[225][2];
                initSparks();
                break;

            case 21:
                // The picture shows first; the last page hides it.
                endingPicture = true;
                speakers = new Vector();
                textIndex = 0;
                tickCount = 0;
                // texts[endingStart] must hold an integer for parseInt. The entry after it is the
                // text.
                currentText = texts[endingStart + 1];
                speakers.addElement(new Integer(Integer.parseInt(texts[endingStart])));
                break;

            case 22:
                menuIds = playMenuIds;
                listY = playMenuY;
                break;

            case 23:
                listY = levelSelectMenuY;
                menuIds = levelSelectMenuIds;
                optionCounts = levelSelectCounts;
                break;

            case 24:
                menuIds = noYesIds;
                // The time-up list sits below two title bars.
                listY = timeUpMenuY;
                break;

            case 25:
                listY = bottomBarY;
                hintShown = false;
                hintBurst = false;
                // 32 particle rows, room for the two 16-particle hint bursts of this screen.
                particles = new short[32][5];
                mapCursor[0] = mapWidth / 2;
                mapCursor[1] = mapHeight / 2;
                offsetX = (short) (screenWidth / 2 - mapCursor[0]);
                // Unlike step 14, this divides by 4, so the grid centres on a point a quarter of
                // the way down. Example: (320 - 20 - 20) / 4 = 70, minus mapCursor[1].
                offsetY = (short) ((screenHeight - topBarHeight - bottomBarHeight) / 4 - mapCursor[1]);
                cursorX = -1 * images[20].getWidth();
                cursorY = -1 * images[20].getHeight();
                for (int i = 0; i < 4; i++) {
                    keyStates[i] = false;
                }
                hintButtonOffset = images[4].getHeight() / 3;
                foundFrame = 5;
                hintCount = 0;
                blinkPhase = 0;
                tickCount = 20;
                levelStart = System.currentTimeMillis() - startTime;
                break;

            default:
                break;
        }
        // Runs for every step, so the soft keys and their touch areas always follow screenState.
        updateSoftKeys();
        computeSoftKeyAreas();
    }

    protected final void sizeChanged(int w, int h) {
        // Only records the orientation; paint and keyPressed test the canvas size themselves.
        landscape = w > h;
        System.out.println("sizeChanged - w: " + w + " h: " + h + " isInLandScapeMode: " + landscape);
        try {
            // The two calls are guarded separately, so a failure in the layout does not skip the
            // soft key areas.
            computeLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            computeSoftKeyAreas();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // restore the highlighted row of the current step after the new layout
        switch (screenState) {
            // Each assignment here must match the playMenuY that setStep picks for the same
            // step, or a resize moves the highlight.
            case 4:
                listY = languageMenuY;
                break;
            case 5:
                listY = confirmMenuY;
                break;
            case 6:
                listY = mainMenuY;
                break;
            case 7:
            case 16:
            case 33:
                listY = confirmMenuY;
                break;
            case 10:
                listY = optionsMenuY;
                break;
            case 12:
                listY = storyMenuY;
                break;
            case 13:
                listY = newStoryMenuY;
                break;
            case 14:
            case 25:
                listY = bottomBarY;
                break;
            case 22:
                listY = playMenuY;
                break;
            case 23:
                listY = levelSelectMenuY;
                break;
            case 24:
                listY = timeUpMenuY;
                break;
            default:
                break;
        }
    }

	public final void paint(Graphics g) {
		try {
			// Landscape orientation is not supported
			if(getHeight() < getWidth()) {
				g.setColor(0x000000);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0xffffff);
				g.drawString(message, getWidth()/2, getHeight()/2, Graphics.TOP | Graphics.HCENTER);
				return;
			}

			// Every frame starts from a black screen.
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			int i2;
			switch(screenState) {
				case 0:
					g.setClip(0, 0, getWidth(), getHeight());
					g.setColor(0x000000);
					g.fillRect(0, 0, getWidth(), getHeight());
					g.setColor(0xffffff);
					// Loading text at the centre with the bar just below it.
					game.font[0].drawCentered(g, getWidth() / 2, getHeight() / 2, BitmapFont.strings[0]);
					g.setClip(sideMargin, getHeight() / 2 + BitmapFont.lineGap, getWidth() - sideMargin * 2 + 1, 7);
					g.setColor(loadingBarColor);
					g.drawRect(sideMargin, getHeight() / 2 + BitmapFont.lineGap, getWidth() - sideMargin * 2, 6);
					g.setColor(0x000000);
					g.fillRect(sideMargin + 1, getHeight() / 2 + BitmapFont.lineGap + 1, getWidth() - (sideMargin * 2 + 1), 5);
					g.setColor(loadingBarColor);
					// Worked: width 240, sideMargin 30 and loadProgress 14 of 28 give an inner bar
					// of 177 * 14 / 28 = 88 pixels.
					g.fillRect(sideMargin + 2, getHeight() / 2 + BitmapFont.lineGap + 2, (getWidth() - (sideMargin * 2 + 3)) * loadProgress / loadTotal, 3);
					break;
				case 9:
					g.setClip(0, 0, getWidth(), getHeight());
					drawBackground(g);
					drawBorder(g);
					// Help page 9 shows text 67 under title 16, the same text id initTextScroll
					// measured for this step.
					drawTextBox(g, scrollBoxHeight, 16, 67, scrollFirst, scrollLast, scrollVisible, scrollLines);
					break;

				case 15:
					g.setClip(0, 0, getWidth(), getHeight());
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTextBox(g, scrollBoxHeight, 27, 68, scrollFirst, scrollLast, scrollVisible, scrollLines);
					break;

				case 18:
					g.setClip(0, 0, getWidth(), getHeight());
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, getWidth(), getHeight());
					g.setColor(0xffffff);
					// Level title: string 39, the level number and a colon, with the level's line
					// wrapped below.
					game.font[0].drawCentered(g, screenWidth / 2, screenHeight / 2 - BitmapFont.lineGap / 2, (new StringBuffer()).append(BitmapFont.strings[39]).append(" ").append(SharedState.level).append(":").toString());
					// SharedState.level counts from 1, so level 1 reads texts[levelLinesStart]
					game.font[0].drawWrapped(g, screenWidth / 2, screenHeight / 2 + BitmapFont.lineGap / 2, screenWidth - 10, 0, game.font[0].lineCount(screenWidth - 10, texts[levelLinesStart + SharedState.level - 1]), texts[levelLinesStart + SharedState.level - 1], true);
					break;

				case 20:
					g.setClip(0, 0, getWidth(), getHeight());
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, getWidth(), getHeight());
					// The result screen centres the whole map, tiles the overlay image over it and
					// draws the sparks on top.
					offsetX = (short)((screenWidth - mapWidth) / 2);
					offsetY = (short)((screenHeight - mapHeight) / 2);
					g.drawImage(poolImages[0], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
					g.drawImage(poolImages[1], offsetX + poolImages[0].getWidth(), offsetY, Graphics.TOP | Graphics.LEFT);
					g.drawImage(poolImages[2], offsetX, offsetY + poolImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
					g.drawImage(poolImages[3], offsetX + poolImages[2].getWidth(), offsetY + poolImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
					drawTiledBackground(g);
					drawSparks(g);
					// Offset by 2, so level 2 reads texts[resultLinesStart]; lower levels would read
					// before resultLinesStart
					drawTitleBar(g, texts[resultLinesStart + SharedState.level - 2], screenHeight / 2 - 20);
					break;

				case 21:
					if(endingPicture) {
						int imageHeight = poolImages[0].getHeight();
						int imageWidth = poolImages[0].getWidth();
						int imageX = (screenWidth - imageWidth) / 2;
						int imageY = (screenHeight - imageHeight) / 2;
						// When screen and picture sizes differ in parity, halving loses a pixel,
						// so the picture moves one pixel right or down. Worked: screen 240 and
						// picture 101 give 69, then 70.
						if(screenWidth % 2 == 1 && imageWidth % 2 == 0)
							imageX++;
						else
						if(screenWidth % 2 == 0 && imageWidth % 2 == 1)
							imageX++;
						if(screenHeight % 2 == 1 && imageHeight % 2 == 0)
							imageY++;
						else
						if(screenHeight % 2 == 0 && imageHeight % 2 == 1)
							imageY++;
						// The bands above and below the picture are cleared to black, each imageY
						// tall.
						g.setClip(0, 0, screenWidth, imageY);
						g.setColor(0, 0, 0);
						g.fillRect(0, 0, screenWidth, imageY);
						g.setClip(0, screenHeight - imageY, screenWidth, imageY);
						g.fillRect(0, screenHeight - imageY, screenWidth, imageY);
						g.setClip(imageX, imageY, imageWidth, imageHeight);
						g.drawImage(poolImages[0], imageX, imageY, Graphics.TOP | Graphics.LEFT);
						drawEndingText(g);
					} else {
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0, 0, 0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						int textWidth = screenWidth - 10;
						int lines = game.font[0].lineCount(textWidth, currentText);
						g.setColor(0xffffff);
						game.font[0].drawWrapped(g, 10, screenHeight / 2 - 2 * BitmapFont.lineGap, textWidth, 1, lines, currentText, false);
						game.font[0].drawCentered(g, screenWidth / 2, screenHeight / 2 + 4 * BitmapFont.lineGap, BitmapFont.strings[46]);
					}
					break;

				case 16:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[eraseQuestionId], headerHeight);
					menuLines = game.font[0].lineCount(getWidth(), BitmapFont.strings[eraseQuestionId]);
					drawMenu(g, images[1], noYesIds, headerHeight + lineHeight * menuLines + 2 * padding, selectedIndex, highlightMode);
					break;

				case 1:
					drawImageScreen(g, splashColor, images[2]);
					break;

				case 2:
					drawImageScreen(g, splashColor, images[3]);
					break;

				case 3:
					drawImageScreen(g, 0, images[1]);
					break;

				case 4:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, languageQuestions[SharedState.language], headerHeight);
					drawMenu(g, images[1], languageIds, headerHeight + lineHeight + 2 * padding, selectedIndex, highlightMode);
					break;

				case 6:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					g.drawImage(images[2], getWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER);
					// The main menu list starts below the header image drawn at y 10.
					drawMenu(g, images[1], mainMenuIds, images[2].getHeight(), selectedIndex, highlightMode);
					break;
				case 22:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[playTitleId], headerHeight);
					drawMenu(g, images[1], menuIds, headerHeight + lineHeight + 2 * padding, selectedIndex, highlightMode);
					break;

				case 5:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[musicQuestionId], headerHeight);
					drawMenu(g, images[1], noYesIds, headerHeight + lineHeight + 2 * padding, selectedIndex, highlightMode);
					break;

				case 23:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[levelSelectTitleId], headerHeight);
					// Level select draws each row with its current value from levelSelectValues,
					// chosen by levelSelectChoices.
					drawOptionMenu(g, images[1], menuIds, headerHeight + lineHeight + (padding << 1), selectedIndex, levelSelectValues, optionCounts, levelSelectChoices, highlightMode);
					break;

				case 7:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[quitQuestionId], headerHeight);
					drawMenu(g, images[1], noYesIds, headerHeight + lineHeight + (padding << 1), selectedIndex, highlightMode);
					break;

				case 33:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[66], headerHeight);
					drawMenu(g, images[1], noYesIds, headerHeight + lineHeight + (padding << 1), selectedIndex, highlightMode);
					break;

				case 10:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[optionsTitleId], headerHeight);
					drawMenu(g, images[1], optionsMenuIds, headerHeight + lineHeight + (padding << 1), selectedIndex, highlightMode);
					break;

				case 8:
					g.setClip(0, 0, getWidth(), getHeight());
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTextBox(g, scrollBoxHeight, 17, 25, scrollFirst, scrollLast, scrollVisible, scrollLines);
					break;

				case 11:
					drawBackground(g);
					drawBorder(g);
					drawTitleBar(g, BitmapFont.strings[bestTimesTitleId], headerHeight);
					// The frame reaches 40 pixels past each side, so its side edges are off
					// screen.
					drawFrame(g, images[1], -40, headerHeight + lineHeight + (padding << 1), getWidth() + 80, 7);
					menuWidth = getMenuWidth(levelNameIds);
					// Three equal gaps around a name column and a time column as wide as "88:88".
					// Worked: screen 240, names 100 and time 40 give a gap of 33, names at x 33
					// and times at 166.
					i2 = (getWidth() - menuWidth - game.font[0].stringWidth("88:88")) / 3;
					System.out.println((new StringBuffer()).append("l_w: ").append(menuWidth).toString());
					for(int row = 0; row < levelNameIds.length; row++) {
						game.font[0].drawString(g, i2, headerHeight + lineHeight + (padding << 1) + lineHeight * row + (lineHeight - BitmapFont.lineGap) / 2 + spriteRects[4][3], BitmapFont.strings[levelNameIds[row]]);
						if(game.pref.bestTimeSet[row]) {
							long time = game.pref.bestTimes[row];
							String timeText;
							// Tens of minutes, minutes and zero-padded seconds
							if((time / 600000L) >= 1L) {
								// Worked: 754000 ms gives "1", then the remaining 154000 ms is 2
								// minutes and 34 seconds, so "12:34".
								timeText = String.valueOf(time / 600000L);
								time %= 600000L;
							} else {
								timeText = "0";
							}
							timeText = (new StringBuffer()).append(timeText).append(String.valueOf(time / 60000L)).append(":").toString();
							if((time / 1000L) % 60L < 10L)
								timeText = (new StringBuffer()).append(timeText).append("0").toString();
							timeText = (new StringBuffer()).append(timeText).append(String.valueOf((time / 1000L) % 60L)).toString();
							game.font[0].drawString(g, 2 * i2 + menuWidth, headerHeight + lineHeight + (padding << 1) + lineHeight * row + (lineHeight - BitmapFont.lineGap) / 2 + spriteRects[4][3], timeText);
						} else {
							// A level with no recorded time shows a placeholder.
							game.font[0].drawString(g, 2 * i2 + menuWidth, headerHeight + lineHeight + (padding << 1) + lineHeight * row + (lineHeight - BitmapFont.lineGap) / 2 + spriteRects[4][3], "??:??");
						}
					}

					break;

				case 19:
					g.setClip(0, 0, getWidth(), getHeight());
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, getWidth(), getHeight());
					offsetX = (short)((screenWidth - mapWidth) / 2);
					offsetY = (short)((screenHeight - mapHeight) / 2);
					g.drawImage(poolImages[0], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
					g.drawImage(poolImages[1], offsetX + poolImages[0].getWidth(), offsetY, Graphics.TOP | Graphics.LEFT);
					g.drawImage(poolImages[2], offsetX, offsetY + poolImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
					g.drawImage(poolImages[3], offsetX + poolImages[2].getWidth(), offsetY + poolImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
					// The dialogue box is four font line gaps tall at the bottom; a black band of
					// the same height covers the top.
					int bandHeight = BitmapFont.lineGap + 3 * BitmapFont.lineGap;
					g.setClip(0, 0, getWidth(), getHeight());
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, getWidth(), bandHeight);
					if(portraits.size() > 0) {
						int bottom = BitmapFont.lineGap + 3 * BitmapFont.lineGap;
						switch(portraits.size()) {
							case 1:
								// Portrait p uses images[8 + p]; a single portrait is centred and
								// rests on the box.
								int portraitX = (screenWidth - images[8 + ((Integer)portraits.elementAt(0)).intValue()].getWidth()) / 2;
								g.setClip(portraitX, (screenHeight - bottom) - images[8 + ((Integer)portraits.elementAt(0)).intValue()].getHeight(), images[8 + ((Integer)portraits.elementAt(0)).intValue()].getWidth(), images[8 + ((Integer)portraits.elementAt(0)).intValue()].getHeight());
								g.drawImage(images[8 + ((Integer)portraits.elementAt(0)).intValue()], portraitX, (screenHeight - bottom) - images[8 + ((Integer)portraits.elementAt(0)).intValue()].getHeight(), Graphics.TOP | Graphics.LEFT);
								break;
							case 2:
								// Two portraits: the first at x -20 and the second ending 10
								// pixels past the right edge, both resting on the box.
								g.setClip(-20, (screenHeight - bottom) - images[8 + ((Integer)portraits.elementAt(0)).intValue()].getHeight(), images[8 + ((Integer)portraits.elementAt(0)).intValue()].getWidth(), images[8 + ((Integer)portraits.elementAt(0)).intValue()].getHeight());
								g.drawImage(images[8 + ((Integer)portraits.elementAt(0)).intValue()], -20, (screenHeight - bottom) - images[8 + ((Integer)portraits.elementAt(0)).intValue()].getHeight(), Graphics.TOP | Graphics.LEFT);
								g.setClip((10 + screenWidth) - images[8 + ((Integer)portraits.elementAt(1)).intValue()].getWidth(), (screenHeight - bottom) - images[8 + ((Integer)portraits.elementAt(1)).intValue()].getHeight(), images[8 + ((Integer)portraits.elementAt(1)).intValue()].getWidth(), images[8 + ((Integer)portraits.elementAt(1)).intValue()].getHeight());
								g.drawImage(images[8 + ((Integer)portraits.elementAt(1)).intValue()], (10 + screenWidth) - images[8 + ((Integer)portraits.elementAt(1)).intValue()].getWidth(), (screenHeight - bottom) - images[8 + ((Integer)portraits.elementAt(1)).intValue()].getHeight(), Graphics.TOP | Graphics.LEFT);
								break;
						}
					}
					drawDialog(g);
					break;

				case 12:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[storyTitleId], headerHeight);
					drawMenu(g, images[1], storyMenuIds, headerHeight + lineHeight + (padding << 1), selectedIndex, highlightMode);
					break;

				case 14:
					drawLevel(g);
					break;

				case 17:
					// Returns the height of the text box; the picture is centred in the height
					// left over
					i2 = drawIntroText(g);
					// textIndex selects the intro picture, one per intro text.
					int imageHeight = poolImages[textIndex].getHeight();
					int imageWidth = poolImages[textIndex].getWidth();
					int imageX = (screenWidth - imageWidth) / 2;
					int imageY = (screenHeight - i2 - imageHeight) / 2;
					if(screenWidth % 2 == 1 && imageWidth % 2 == 0)
						imageX++;
					else
					if(screenWidth % 2 == 0 && imageWidth % 2 == 1)
						imageX++;
					if(screenHeight % 2 == 1 && imageHeight % 2 == 0)
						imageY++;
					else
					if(screenHeight % 2 == 0 && imageHeight % 2 == 1)
						imageY++;
					g.setClip(imageX, imageY, imageWidth, imageHeight);
					g.drawImage(poolImages[textIndex], imageX, imageY, Graphics.TOP | Graphics.LEFT);
					break;

				case 24:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[44], headerHeight);
					// A second title bar sits two lines below the first.
					drawTitleBar(g, BitmapFont.strings[35], (headerHeight + 2 * lineHeight));
					drawMenu(g, images[1], noYesIds, headerHeight + 2 * lineHeight + lineHeight + (padding << 1), selectedIndex, highlightMode);
					break;

				case 13:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					// The option list starts directly under the title bar just measured.
					boxHeight = drawTitleBar(g, BitmapFont.strings[newStoryTitleId], headerHeight);
					drawOptionMenu(g, images[1], newStoryMenuIds, headerHeight + boxHeight, selectedIndex, newStoryValues, newStoryCounts, newStoryChoices, highlightMode);
					break;

				case 25:
					drawTwoHalves(g);
					break;

				default:
					break;
			}
			// Soft keys are skipped until images[3] exists.
			if(images == null || images.length <= 3 || images[3] == null) {
				return;
			}
			// Soft key labels
			String leftLabel = null;
			String rightLabel = null;
			if(leftSoftKey != -1) {
				// Ids of 1000 or more become "" and so are not drawn.
				if(((Integer)labels.elementAt(leftSoftKey)).intValue() < 1000) {
					leftLabel = BitmapFont.strings[((Integer)labels.elementAt(leftSoftKey)).intValue()];
				} else {
					leftLabel = "";
				}
			}
			if(rightSoftKey != -1) {
				if(((Integer)labels.elementAt(rightSoftKey)).intValue() < 1000) {
					rightLabel = BitmapFont.strings[((Integer)labels.elementAt(rightSoftKey)).intValue()];
				} else {
					rightLabel = "";
				}
			}
			if(leftSoftKey != -1 && !leftLabel.equals("")) {
				// Framed soft keys only on screens 14 and 25 while the level runs and is not
				// paused; otherwise plain text at the bottom edge
				if((screenState == 14 || screenState == 25) && !restartAsked && !quitAsked && !paused) {
					drawFrame(g, 0, screenHeight - topBarHeight, leftKeyFrameWidth, topBarHeight);
					game.font[0].drawCentered(g, leftKeyFrameWidth / 2, screenHeight - topBarHeight / 2 - BitmapFont.lineGap / 2, leftLabel);
				} else {
					drawSoftKeyText(g, 0, screenHeight - images[3].getHeight(), leftLabel);
				}
			}
			if(rightSoftKey != -1 && !rightLabel.equals("")) {
				if((screenState == 14 || screenState == 25) && !restartAsked && !quitAsked && !paused) {
					drawFrame(g, screenWidth - rightKeyFrameWidth, screenHeight - topBarHeight, rightKeyFrameWidth, topBarHeight);
					game.font[0].drawCentered(g, screenWidth - rightKeyFrameWidth / 2, screenHeight - topBarHeight / 2 - BitmapFont.lineGap / 2, rightLabel);
				} else {
					// The right panel starts so that its caps and whole middle tiles end at the
					// right edge, which matches drawSoftKeyText's width when images[3]'s width
					// divides by 3.
					drawSoftKeyText(g, screenWidth - (images != null && images.length > 3 && images[3] != null ? images[3].getWidth() / 3 * 2 + game.font[0].stringWidth(rightLabel) / (images[3].getWidth() - images[3].getWidth() / 3 * 2) * (images[3].getWidth() - images[3].getWidth() / 3 * 2) : 0), screenHeight - images[3].getHeight(), rightLabel);
				}
			}
			// The clip is left on the whole canvas for the next frame.
			g.setClip(0, 0, getWidth(), getHeight());
		} catch(Exception e1) {
			e1.printStackTrace();
		}
	}

    public final void run() {

    	 while(running) {

    	    	try { 

    	    		// The size is refreshed every tick.
    	    		screenWidth = getWidth();
    	    		screenHeight = getHeight();
    	    		
    	    		// About 25 ticks per second, plus the time the work in each tick takes.
    	    		Thread.sleep(40L);
    	    		
    	    		if(!paused) {
	    	    		// Uses currentTime from the previous tick, so playTime lags one tick
	    	    		// behind now.
	    	    		playTime = Math.abs(currentTime - startTime);
	    				// currentTime catches up with now after the check, so a long gap only
	    				// moves startTime forward.
	    				now = System.currentTimeMillis();
	    				// a long pause or a clock jump does not count as play time
	    				if(now - currentTime > 5000L || now - currentTime < 0L) {
	    					// Worked: a 7000 ms gap moves startTime by 7000, so the play clock
	    					// gains nothing for it.
	    					startTime += now - currentTime;
	    				}
	    				currentTime = now;
						
    	    		} else {
						/*Stoper le chrono*/
	    				playTime = Math.abs(currentTime - startTime);
	    				now = System.currentTimeMillis();
	    				// Shifting startTime by the whole step keeps currentTime - startTime
	    				// constant, so the clock is frozen while paused is true.
	    				startTime += (now - currentTime);
	    				currentTime = now;
    	    		}
    			
					// Every 20th tick asks for garbage collection.
					if(gcCounter++ % 20 == 0)
						Runtime.getRuntime().gc();

    	    	  // intro screens: count down to the next screen
            	  if(screenState == 1 || screenState == 2 || screenState == 3) {
        			// Subtracts the 40 ms sleep, so splashTimeLeft counts down in milliseconds.
        			splashTimeLeft -= 40;
        			if(splashTimeLeft <= 0) {
        				/*Next screen*/
        				nextStep();
        			}	
            	}
            	
            	/*debut de la prise en compte des touhces*/
            	if((screenState == 8 || screenState == 9 || screenState == 15)) {
            		// Help-screen key repeat starts 1000 ms after the press. On screens 8 and 9
            		// holdScrollUp and holdScrollDown keep lastKeyTime, so repeats then come every
            		// tick; on 15 keyPressed resets lastKeyTime, so they come once a second.
            		if(upKeyHeld) {
            			if(now - lastKeyTime > 1000L) {
            				this.keyPressed(KEY_NUM2);
            			}	
            		} else if(downKeyHeld) {
            			if(now - lastKeyTime > 1000L) {
            				this.keyPressed(KEY_NUM8);
            			}	
            		} else {
            			// The first touch action runs on the next tick, because pointerPressed
            			// sets scrollRepeatTicks to 0.
            			if(scrollRepeatTicks == 0) {
            				// keep the visible part of the list in line with the scroll bar position
							if(scrollDownHeld) {
				                // Thumb geometry: top = images[2] height + headerHeight + padding +
				                // spriteRects[10][3] + track*((start-1)*100/count)/100, and height
				                // = max(1, track/count), where track = scrollBoxHeight -
				                // 2*spriteRects[10][3] - 2*padding and count =
				                // scrollLines-scrollVisible+1. With track 100, count 10 and scrollFirst 3, the
				                // thumb spans 20 to 30 below that origin. Dragging down stops once
				                // the pointer is above the thumb's bottom edge.
				                if (pointerY < images[2].getHeight() + headerHeight + padding + spriteRects[10][3] + ((scrollBoxHeight - 2*spriteRects[10][3] - 2*padding)*((scrollFirst-1)*100/(scrollLines-scrollVisible+1)) / 100) + Math.max(1, ((scrollBoxHeight-2*spriteRects[10][3] - 2*padding)/(scrollLines - scrollVisible+1)))) {
				                	scrollDownHeld = false;
				                } 
				                else {
				                	if(scrollLast+1 <= scrollLines){
				                		scrollFirst++;
				                		scrollLast++;
				                	}
				                }
				     
							} 
							else if(scrollUpHeld) {
				                if (pointerY > images[2].getHeight() + headerHeight + padding + spriteRects[10][3] + ((scrollBoxHeight - 2*spriteRects[10][3] - 2*padding)*((scrollFirst-1)*100/(scrollLines-scrollVisible+1)) / 100)) {
				                	scrollUpHeld = false;
				                }
				                else {
				                	if(scrollFirst-1 > 0){
				                		scrollFirst--;
				                		scrollLast--;
				                	}
				                }      
							}
							else if(trackHeld) {
				                // Jump mode moves the window one item per pass until the thumb
				                // covers pointerY, bounded by scrollFirst > 1 and scrollLast <= scrollLines.
				                while (pointerY < images[2].getHeight() + headerHeight + padding + spriteRects[10][3] + ((scrollBoxHeight - 2*spriteRects[10][3] - 2*padding)*((scrollFirst-1)*100/(scrollLines-scrollVisible+1)) / 100) && scrollFirst-1 > 0 ) {
				                	scrollFirst--;
				                	scrollLast--;
				                }
				                
				                while (pointerY > images[2].getHeight() + headerHeight + padding + spriteRects[10][3] + ((scrollBoxHeight - 2*spriteRects[10][3] - 2*padding)*((scrollFirst-1)*100/(scrollLines-scrollVisible+1)) / 100)+ Math.max(1, ((scrollBoxHeight-2*spriteRects[10][3] - 2*padding)/(scrollLines - scrollVisible+1))) && scrollLast+1 <= scrollLines ) {
				                	scrollFirst++;
				                	scrollLast++;
				                }            
			                }
							scrollRepeatTicks = 5;
            			} else {
            				scrollRepeatTicks--;
            			}
            		}
            	}
            	
            	// Deferred requests from the input handlers are served here, on the game thread.
            	if(nextStepPending) {
            		nextStep();
                }

				if(screenState == 14) {

					if(levelComplete == false){

						// The cursor animates even while it is not moving.
						cursorFrame = (cursorFrame+1)%cursorFrameCount;
						
						// Per tick, in order: particles, hint effect, then cursor movement.
						moveParticles();
						
						updateHint();
						
						moveCursor();

						if(SharedState.timedMode && !paused && !restartAsked && !quitAsked) {
							// Timed mode counts down from 300000 ms (five minutes) of play.
							shownTime = (300000L - (playTime - levelStart));	
							checkTimeout();
						}
						else {
							// Untimed play shows the elapsed time.
							shownTime = playTime - levelStart;
						}

						// tens of minutes, then minutes and seconds
						if((shownTime/600000L) >= 1L) {
							timerText = String.valueOf(shownTime/600000L);
							shownTime %= 600000L;
						} else {
							timerText = "0";
						}
						timerText = timerText + String.valueOf(shownTime/60000L)+ ":";

						// Seconds below 10 are zero-padded.
						if((shownTime/1000L)%60L < 10L)
							timerText = timerText + "0";
						timerText = timerText + String.valueOf((shownTime/1000L)%60L);
					}
					else {
						if(!paused) {
							updateLevelEnd();
						}
					}
				}
				
				// The two-halves screen runs the same tick logic with its own timer format.
				if(screenState == 25) {

					if(levelComplete == false){

						cursorFrame = (cursorFrame+1)%cursorFrameCount;
						
						moveParticles();
						
						updateHint();
						
						moveCursor();

						if(SharedState.timedMode && !paused && !restartAsked && !quitAsked) {

							// Worked: 180000 ms left builds "0" + "3" + ":" + "0" + "0", i.e.
							// "03:00".
							if(((300000L - (playTime - levelStart))/600000L) < 10L)
								timerText = "0";
							timerText = timerText + String.valueOf((300000L - (playTime - levelStart))/60000L)+ ":";
						
							if(((300000L - (playTime - levelStart))/1000L)%60L < 10L)
								timerText = timerText + "0";
							timerText = timerText + String.valueOf(((300000L - (playTime - levelStart))/1000L)%60L);
							
							checkTimeout();
						}
						else {
						    // Untimed, the status bar shows whole seconds only, such as "95".
						    timerText = String.valueOf((playTime - levelStart)/1000L);
						}

					}
					else {
						updateLevelEnd();
					}
				}
				
				if(screenState == 20) {
					
					// Sparks advance every other tick, about 12 times a second.
					if(sparkTick%2 == 0) {
						updateSparks();
					}
					
					// sparkTick alternates 0 and 1, so sparks update every second tick.
					sparkTick = ((short)((sparkTick+1)%2));
				}			
            	    	        
            	// A repaint is requested every tick, whatever the screen.
            	repaint();

            } catch(Exception e) {
            	e.printStackTrace();
            }
        }
    }
	
	private void recordBestTime() {
		System.out.println("--> endLevel mis \u00e0 true ||-> UpdateBestTimeForLevel");
		// Slots are SharedState.level-1, so levels start at 1. A time is stored only if it beats the
		// stored best or none is set, and in timed mode only if it is under 300000 ms.
		if((!SharedState.timedMode || playTime - levelStart < 300000L) && (game.pref.bestTimeSet[SharedState.level-1] == false || game.pref.bestTimes[SharedState.level-1] > playTime - levelStart)) {
			// Kept in the preferences object; updateLevelEnd saves the preferences when the
			// level-end sequence finishes.
			game.pref.bestTimes[SharedState.level-1] = (playTime - levelStart );
			game.pref.bestTimeSet[SharedState.level-1] = true;
		}
	}
	
	/*Générer les particules normales et ajouter les particules prévues une par une (pour éviter de voir des baisses de fps)*/
	
	private void moveParticles() {
		
		// Particles from a find keep moving even when no hint is active.
		if(activeParticles > 0) {
			updateParticles();
		}
	}
	
	private void updateHint() {
		// Runs every tick on the play screens.
		if(hintBurst) {
			// The effect lasts 30000 ms from hintTime. A fresh burst of 2*particleCount
			// particles is spawned each time the last one dies out.
			if(playTime - hintTime < 30000L) {
				
				if(activeParticles > 0) {
					updateParticles();
				}
				else {
					// When the burst has died out, a fresh one of 16 is spawned at the hint point,
					// plus one for the lower copy on level 6.
					for(int i = 0; i < 2*particleCount; i++){
						spawnParticle(hintX, hintY);
					}
					
					if(SharedState.level == 6) {
						for(int i = 0; i < 2*particleCount; i++){
							spawnParticle(hintX, (short) (hintY + ((screenHeight  - topBarHeight - bottomBarHeight)/2)));
						}
					}
				}
				// Keeps the right status slot on its two-thirds offset while the burst lasts.
				hintButtonOffset = 2*images[4].getHeight() / 3;
			}
			else {
				hintBurst = false;
			}
			
		} else if(hintShown) {
			
			// Particles are cleared once the burst is over and only the hint timer remains.
			activeParticles = 0;
			
			// After the effect, flames stay raised for 60000 ms more (90 s from start). Then they
			// drop to a third of images[4] height, or stay at two thirds from hintCount 12.
			if(playTime - (hintTime + 30000L) > 60000L) {
				hintShown = false;
				// Worked: a hint started at 10000 ms clears once playTime passes 100000.
				if(hintCount < 12) {
					hintButtonOffset = images[4].getHeight() / 3;
				}
				else {
					hintButtonOffset = 2*images[4].getHeight() / 3;
				}
			}
		}
	}

	/**
	 * Moves the search cursor while a direction key is held (keyStates: 0 up, 1 right, 2 down,
	 * 3 left), keeps it on the map and scrolls the map so that it stays on screen. On screen 25
	 * the cursor searches the lower half.
	 */
	private void moveCursor() {
		if (!keyStates[0] && !keyStates[1] && !keyStates[2] && !keyStates[3]) {
			return;
		}
		// Height of the area between the top and bottom bars.
		int playHeight = screenHeight - topBarHeight - bottomBarHeight;
		int lower = (screenState == 25) ? playHeight / 2 : 0;
		// 6 pixels per tick, clamped to the map. Worked: mapWidth 400 with the cursor at 398
		// moving right gives min(399, 404) = 399.
		int mapX = Math.max(0, Math.min(mapWidth - 1, mapCursor[0] + (keyStates[1] ? 6 : 0) - (keyStates[3] ? 6 : 0)));
		int mapY = Math.max(0, Math.min(mapHeight - 1, mapCursor[1] - lower + (keyStates[2] ? 6 : 0) - (keyStates[0] ? 6 : 0)));
		// When the cursor leaves the screen horizontally, the map re-centres on it, clamped so the
		// map still covers the screen. Worked: screen 240, map 400 and mapX 300 give 120 - 300 =
		// -180, clamped to -160.
		if (offsetX + mapX < 0 || offsetX + mapX >= screenWidth) {
			offsetX = Math.max(screenWidth - mapWidth, Math.min(0, screenWidth / 2 - mapX));
		}
		// Vertical map scrolling happens only on the two-halves screen.
		if (screenState == 25 && (offsetY + mapY < 0 || offsetY + mapY >= playHeight - lower)) {
			offsetY = Math.max(lower - mapHeight, Math.min(0, lower / 2 - mapY));
		}
		mapCursor[0] = mapX;
		// mapCursor[1] keeps the lower-half offset, which handleTwoHalvesKey subtracts again
		// before picking.
		mapCursor[1] = mapY + lower;
		// The sprite sits half a frame left of the point (an eighth of the four-frame strip) and
		// is centred on it vertically.
		cursorX = offsetX + mapX - images[20].getWidth() / 8;
		cursorY = offsetY + lower + mapY - images[20].getHeight() / 2;
	}

	private void checkTimeout() {
		// Five minutes of level time in timed mode; menu music restarts and the time-up question
		// opens.
		if(playTime - levelStart > 300000L) {
			if(game.pref.musicOn) {
				playMusic(0);
			}
			setStep(24);
		}    
	}
	
	/**
	 * endPhase drives the level-end sequence. At -2 it spawns a burst at findX/findY. At -1 it
	 * waits for that burst and for tickCount to be 20. At 0 and 19 it spawns a burst at the
	 * screen centre. Other values wait for particles to die, and above 25 the next screen is
	 * chosen.
	 */
	private void updateLevelEnd() {
		
		if(endPhase == -2) {
			for(int i = 0; i < particleCount; i++) {
				// Eight particles at the last find.
				spawnParticle(findX, findY);
			}
			endPhase++;
		}
		else if(endPhase < 0) {
			if(activeParticles > 0) {
				updateParticles();
			}
			else if (tickCount == 20) {
				endPhase++;
				// Setting tickCount to 10 lets drawLevel replay the find animation, its frames 11
				// to 19, once endPhase reaches 19.
				tickCount = 10;
			}
			
		}
		else if(endPhase > 25) {
			levelComplete = false;
			
			if(game.pref.musicOn) {
				playMusic(0);
			}						
			// In the story (playMode 0) the level advances and pref.unlockedLevels only grows. Otherwise step 6 is
			// chosen and the level stays the same.
			if(SharedState.playMode == 0) {
				// Worked: finishing level 3 with 3 unlocked makes level 4 current and unlocked.
				if(++SharedState.level > game.pref.unlockedLevels) {
					game.pref.unlockedLevels = SharedState.level;
				}
				
				game.pref.level = SharedState.level;
				
				// The result screen follows; its fire leads to nextStep, which moves to the ending
				// once the level passes lastLevel.
				setStep(20);
			} 
			else {
				setStep(6);
			} 
			// Saved after either branch, together with any best time recorded when the level
			// completed.
			game.pref.save();
		}
		else if(endPhase == 0 || endPhase == 19) {
			if(SharedState.level == 6) {
				mapCursor[0] = mapWidth/2;
				mapCursor[1] = mapHeight/2;
				// Centres the world on screen: mapWidth 400 on a 240 wide screen gives mapCursor[0]
				// 200 and offsetX -80.
				offsetX = (short)((screenWidth/2) - mapCursor[0]);
				offsetY = (short)((screenHeight  - topBarHeight - bottomBarHeight)/2 - mapCursor[1]);
				// images[20] holds cursorFrameCount frames side by side, so one frame is
				// width/cursorFrameCount wide.
				cursorX = (short)((screenWidth/2) - images[20].getWidth()/(2*cursorFrameCount));
				cursorY = (short)((screenHeight  - topBarHeight - bottomBarHeight)/2 - images[20].getHeight()/2);
			}
			// Screen centre in world coordinates: with offsetX -80 and width 240, findX is 200.
			findX = (short)((-offsetX) + screenWidth/2);
			findY = (short)((-offsetY) + (screenHeight  - topBarHeight - bottomBarHeight)/2);

			for(int i = 0; i < 2*particleCount; i++){
				// The burst starts at the screen centre in map coordinates, the same point stored
				// in findX and findY.
				spawnParticle((short)(screenWidth/2-offsetX), (short)((screenHeight  - topBarHeight - bottomBarHeight)/2 -offsetY));
			}
			// Phases 1 to 18 and 20 to 25 advance one per tick once no particles are left, so
			// phases 2 to 18 keep the picture up for about 17 ticks.
			endPhase++;
		}
		else {
			if(activeParticles > 0) {
				updateParticles();
			}
			else {
				endPhase++;
			}
		}
	}

  protected final void keyPressed(int keyCode)
  {
    // input is only taken in portrait orientation
    if (getHeight() < getWidth())
    {
      return;
    }
    // Key code -10 is ignored.
    if (keyCode == -10)
    {
      return;
    }
    try
    {
      if (audioPlayer != null)
      {
        audioPlayer.getState();
      }
    } catch (Exception e)
    {
    }
    try
    {
      // Each key is read as a game action once, and every handler tests it alongside the numeric
      // key code. If the lookup throws, the -10000 sentinel is kept.
      lastGameAction = getGameAction(keyCode);
    } catch (Exception e)
    {
      lastGameAction = -10000;
    }
    // soft keys
    if (keyCode == -6)
    {
      // The soft key handler receives the label index, not the key code.
      handleSoftKey(leftSoftKey);
      return;
    }
    if (keyCode == -7)
    {
      handleSoftKey(rightSoftKey);
      return;
    }
    switch (screenState)
    {
      case 0:
        break;

      case 1:
        // Splash screens 1 and 2 advance at once on fire.
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          nextStep();
        }
        break;

      case 2:
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          nextStep();
        }
        break;

      case 3:
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          // Splash 3 only ends its countdown; run's next tick calls nextStep, which loads the game
          // on the game thread.
          splashTimeLeft = -1;
        }
        break;

      case 4:// language
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          // Texts and names are reloaded only when the language changes, and the font switches
          // with them.
          if (SharedState.language != selectedIndex)
          {
            SharedState.language = selectedIndex;
            loadObjectNames(SharedState.language);
            loadTexts(SharedState.language);
            game.font[0].setLanguage(SharedState.language);
          }
          // Before the main menu has been visited this continues to the music question; afterwards
          // it returns to options.
          if (menuVisited)
          {
            setStep(10);
          } else
          {
            nextStep();
          }
        } else if (keyCode == KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          selectedIndex--;
          if (selectedIndex < 0)
          {
            // Wraps to the last of the five entries in languageIds, mirroring the modulo used for
            // DOWN.
            selectedIndex = (languageIds.length - 1);
          }
          // Labels and soft keys are rebuilt after each move.
          buildLabels();
        } else if (keyCode == KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % languageIds.length);
          buildLabels();
        }
        break;

      case 5:// sound on / off
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          // Index 1 turns music on; playback starts or stops at once.
          game.pref.musicOn = (selectedIndex == 1);
          if (game.pref.musicOn)
          {
            playMusic(0);
          } else
          {
            stopMusic();
          }
          if (menuVisited)
            setStep(10);
          else
            setStep(6);
        } else if (keyCode == KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          selectedIndex = ((selectedIndex + 1) % 2);
        } else if (keyCode == KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % 2);
        }
        break;

      case 6:// main menu
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          // without the link entry the later items move up by one
          int skip = 0;
          // Worked: without the link entry, index 5 is the exit entry, so 5 + 1 = 6 opens the exit
          // question; with it, 5 opens the URL and 6 asks to exit.
          if (selectedIndex >= 5)
          {
            skip = (!hasMoreGames) ? 1 : 0;
          }
          switch (selectedIndex + skip)
          {
            case 0:
              setStep(22);
              break;
            case 1:
              setStep(11);
              break;
            case 2:
              setStep(10);
              break;
            case 3:
              setStep(9);
              break;
            case 4:
              setStep(8);
              break;
            case 5:
              try
              {
                // A failed request is ignored and the menu stays.
                game.platformRequest(moreGamesUrl);
              } catch (ConnectionNotFoundException e)
              {
              }
              break;
            case 6:
              setStep(7);
              break;
          }
        } else if (keyCode == KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          selectedIndex--;
          if (selectedIndex < 0)
          {
            selectedIndex = (mainMenuIds.length - 1);
          }
        } else if (keyCode == KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % mainMenuIds.length);
        }
        break;

      case 7:// exit [yes no]
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          // Index 1 quits the application; anything else returns to the main menu.
          if (selectedIndex == 1)
          {
            McVenture.quitApp();
          } else
          {
            setStep(6);
          }
        } else if (keyCode == KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          selectedIndex--;
          if (selectedIndex < 0)
          {
            selectedIndex = (noYesIds.length - 1);
          }
        } else if (keyCode == KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % noYesIds.length);
        }
        break;

      case 8:
        if (keyCode == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          // scrollFirst and scrollLast move together, so the window keeps its size. scrollFirst never drops
          // below 1 and scrollLast never passes scrollLines.
          if (scrollFirst - 1 > 0)
          {
            scrollFirst--;
            scrollLast--;
          }
          holdScrollUp();
        } else if (keyCode == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          if (scrollLast + 1 <= scrollLines)
          {
            scrollFirst++;
            scrollLast++;
          }
          holdScrollDown();
        }
        break;

      case 9:
        if (keyCode == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          if (scrollFirst - 1 > 0)
          {
            scrollFirst--;
            scrollLast--;
          }
          holdScrollUp();
        } else if (keyCode == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          if (scrollLast + 1 <= scrollLines)
          {
            scrollFirst++;
            scrollLast++;
          }
          holdScrollDown();
        }
        break;

      case 10:
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          switch (selectedIndex)
          {
            case 0:
              setStep(5);
              break;
            case 1:
              setStep(4);
              break;
            case 2:
              setStep(16);
              break;
          }
        } else if (keyCode == KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          selectedIndex--;
          if (selectedIndex < 0)
          {
            selectedIndex = (optionsMenuIds.length - 1);
          }
        } else if (keyCode == KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % optionsMenuIds.length);
        }
        break;

      case 11:
        break;

      case 12:
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          if (selectedIndex == 0)
          {
            setStep(33);
          } else
          {
            // Continue restores the saved level and timed mode and shows the level title; fire
            // there starts that level.
            SharedState.level = game.pref.level;
            SharedState.timedMode = game.pref.timedMode;
            SharedState.playMode = 0;
            setStep(18);
          }
        } else if (keyCode == KEY_NUM2 || lastGameAction == Canvas.UP || keyCode == KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          // The story menu has two rows, so up and down both toggle.
          selectedIndex = ((selectedIndex + 1) % noYesIds.length);
        }
        break;

      case 13:
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          switch (selectedIndex)
          {
            default:
              break;

            case 0:
              // Fire on the option row moves the highlight to the start row.
              selectedIndex = 1;
              break;

            case 1:
              // Starting a new story clears the saved progress flag before nextStep sets it again.
              game.pref.inProgress = false;
              nextStepPending = true;
              break;
          }
        } else if (keyCode == KEY_NUM6 || lastGameAction == Canvas.RIGHT)
        {
          // newStoryCounts holds the number of values per row, and newStoryChoices cycles within 0 to count - 1.
          // Rows with a count of 0 are skipped, which also avoids a modulo by zero.
          if (newStoryCounts[selectedIndex] > 0)
          {
            newStoryChoices[selectedIndex] = ((newStoryChoices[selectedIndex] + 1) % newStoryCounts[selectedIndex]);
          }
        } else if (keyCode == KEY_NUM4 || lastGameAction == Canvas.LEFT)
        {
          if (newStoryCounts[selectedIndex] > 0)
          {
            newStoryChoices[selectedIndex]--;
            if (newStoryChoices[selectedIndex] < 0)
            {
              newStoryChoices[selectedIndex] = (newStoryCounts[selectedIndex] - 1);
            }
          }
        } else if (keyCode == KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          selectedIndex--;
          if (selectedIndex < 0)
          {
            selectedIndex = (newStoryCounts.length - 1);
          }
        } else if (keyCode == KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % newStoryCounts.length);
        }
        break;

      case 14:
        System.out.println("STEP_GAME RightSK == " + rightSoftKey);
        // The restart and quit questions take keys before the pause menu, and the pause menu
        // before play.
        if (restartAsked)
          handleRestartKey(keyCode);
        else if (quitAsked)
          handleQuitKey(keyCode);
        else if (paused)
          handlePauseKey(keyCode);
        else
          handleGameKey(keyCode);
        break;

      case 15:
        System.out.println("ScrollDown : " + downKeyHeld);
        if (keyCode == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          if (scrollFirst - 1 > 0)
          {
            scrollFirst--;
            scrollLast--;
          }
          // Unlike screens 8 and 9, each press resets lastKeyTime, so a held key repeats about
          // once a second.
          upKeyHeld = true;
          lastKeyTime = System.currentTimeMillis();
        } else if (keyCode == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          if (scrollLast + 1 <= scrollLines)
          {
            scrollFirst++;
            scrollLast++;
          }
          downKeyHeld = true;
          lastKeyTime = System.currentTimeMillis();
        }
        break;

      case 16:
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          if (selectedIndex == 1)
          {
            // Index 1 erases progress and saves; either way options return.
            game.pref.inProgress = false;
            game.pref.save();
          }
          setStep(10);
        } else if (keyCode == KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          selectedIndex--;
          if (selectedIndex < 0)
          {
            selectedIndex = (noYesIds.length - 1);
          }
        } else if (keyCode == KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % noYesIds.length);
        }
        break;

      case 17:
        // Key 8 also advances the intro.
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE || keyCode == KEY_NUM8)
        {
          // Text is paged three lines at a time before moving to the next section. With textLines =
          // 7, firstTextLine goes 0, 3, 6; then 6 + 3 >= 7, so textIndex advances. After the third
          // section it moves on to step 18.
          if (textIndex + 1 < 3 || firstTextLine + 3 < textLines)
          {
            if (firstTextLine + 3 >= textLines)
            {
              textIndex++;
              currentText = texts[3 + textIndex];
              firstTextLine = 0;
            } else
            {
              firstTextLine += 3;
            }
          } else
          {
            firstTextLine = 0;
            setStep(18);
          }
        }
        break;

      case 18:
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          // The level starts on the next tick, through nextStep.
          nextStepPending = true;
        }
        break;

      case 19:
        handleDialogueKey(keyCode);
        break;

      case 20:
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          nextStepPending = true;
        }
        break;

      case 21:
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          // Entries come in pairs from endingStart: a number followed by its text. textIndex
          // steps by 2 until endingStart + textIndex + 2 reaches lastPageLine (138 + 20 = 158).
          if (endingStart + textIndex + 2 < lastPageLine || firstTextLine + 3 < textLines)
          {
            if (firstTextLine + 3 >= textLines)
            {
              speakers = new Vector();
              portraits = new Vector();
              textIndex += 2;
              currentText = texts[endingStart + textIndex + 1];
              firstTextLine = 0;

              // The entry before each ending text holds the speaker index.
              String s = texts[endingStart + textIndex];
              speakers.addElement(new Integer(Integer.parseInt(s)));
            } else
            {
              firstTextLine += 3;
            }
          } else
          {
            // endingPicture allows one extra page, texts[lastPageLine], before the menu returns.
            if (endingPicture)
            {
              endingPicture = false;
              currentText = texts[lastPageLine];
              firstTextLine = 0;
            } else
            {
              setStep(6);
            }
          }
        }
        break;

      case 22:
        handlePlayMenuKey(keyCode);
        break;

      case 23:
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          switch (selectedIndex)
          {
            default:
              break;

            case 0:
            case 1:
              // Fire on an option row jumps to the start row.
              selectedIndex = 2;
              break;

            case 2:
              nextStepPending = true;
              break;
          }
        } else if (keyCode == KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          selectedIndex--;
          if (selectedIndex < 0)
          {
            selectedIndex = (levelSelectMenuIds.length - 1);
          }
        } else if (keyCode == KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % levelSelectMenuIds.length);
        } else if (keyCode == KEY_NUM6 || lastGameAction == Canvas.RIGHT)
        {
          // Same cycling as case 13, with optionCounts as the counts and levelSelectChoices as the values. A
          // count of 0 leaves the row fixed.
          if (optionCounts[selectedIndex] > 0)
          {
            levelSelectChoices[selectedIndex] = ((levelSelectChoices[selectedIndex] + 1) % optionCounts[selectedIndex]);
          }
        } else if (keyCode == KEY_NUM4 || lastGameAction == Canvas.LEFT)
        {
          if (optionCounts[selectedIndex] > 0)
          {
            levelSelectChoices[selectedIndex]--;
            if (levelSelectChoices[selectedIndex] < 0)
            {
              levelSelectChoices[selectedIndex] = (optionCounts[selectedIndex] - 1);
            }
          }
        }
        break;

      case 24:
        if (keyCode == KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          selectedIndex = ((selectedIndex + 1) % 2);
        } else if (keyCode == KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % 2);
        } else if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          if (selectedIndex == 1)
          {
            // startTime = currentTime brings the play clock back to zero on the next tick, before
            // nextStep restarts the level.
            startTime = currentTime;
            nextStepPending = true;
          } else
          {
            setStep(6);
            updateSoftKeys();
          }
        }
        break;

      case 25:
        handleTwoHalvesKey(keyCode);
        break;

      case 33:
        if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE)
        {
          if (selectedIndex == 1)
          {
            // Index 1 leads to the new-story screen; anything else goes back to the story menu.
            setStep(13);
          } else
          {
            setStep(12);
          }
        } else if (keyCode == KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          selectedIndex--;
          if (selectedIndex < 0)
          {
            selectedIndex = (noYesIds.length - 1);
          }
        } else if (keyCode == KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % noYesIds.length);
        }
        break;

      default:
        break;
    }
  }

  protected final void keyReleased(int keyCode)
  {
    // Any release ends the help-screen key repeat.
    if (screenState == 9 || screenState == 15 || screenState == 8)
    {
      upKeyHeld = false;
      downKeyHeld = false;
    }
    // Only the play screens track held directions.
    if (screenState != 14 && screenState != 25)
    {
      return;
    }
    // The released key's own game action is tested, not the last pressed one. keyStates uses 0
    // up, 1 right, 2 down and 3 left.
    try
    {
      lastGameAction = getGameAction(keyCode);
    } catch (Exception ex)
    {
      lastGameAction = -10000;
    }
    if (keyCode == KEY_NUM6 || lastGameAction == Canvas.RIGHT)
    {
      keyStates[1] = false;
    } else if (keyCode == KEY_NUM4 || lastGameAction == Canvas.LEFT)
    {
      keyStates[3] = false;
    } else if (keyCode == KEY_NUM2 || lastGameAction == Canvas.UP)
    {
      keyStates[0] = false;
    } else if (keyCode == KEY_NUM8 || lastGameAction == Canvas.DOWN)
    {
      keyStates[2] = false;
    }
  }

  protected final void pointerPressed(int x, int y)
  {
    pointerX = x;
    pointerY = y;
    // On menu screens a press only moves the highlight; pointerReleased activates the row.
    if (screenState == 7 || screenState == 6
            || screenState == 10 || screenState == 16
            || screenState == 12 || screenState == 4
            || screenState == 5 || screenState == 22
            || screenState == 13 || screenState == 24)
    {
      // Integer division truncates toward zero, so rows are counted down from listY in steps
      // of lineHeight.
      touchedRow = (pointerY - listY) / lineHeight;
      System.out.println("pointerPressed: " + touchedRow);
      // The row must be in range, the touch inside edgeMargin on both sides and not above the
      // list.
      if (touchedRow >= 0 && touchedRow < menuIds.length && pointerX > edgeMargin && pointerX < screenWidth - edgeMargin && pointerY >= listY)
      {
        selectedIndex = touchedRow;
        System.out.println("pointerPressed ItemSelected: " + selectedIndex);
        return;
      }
    } else if (screenState == 23)
    {
      // two rows per entry
      touchedRow = (pointerY - listY) / lineHeight;
      if (touchedRow >= 0 && touchedRow < 5 && pointerX > edgeMargin && pointerX < screenWidth - edgeMargin && pointerY >= listY)
      {
        selectedIndex = touchedRow / 2;
        return;
      }
    } else if (screenState == 8 || screenState == 9 || screenState == 15)
    {
      // scroll bar on the right edge: arrows, track above / below the thumb, thumb
      int barTop = images[2].getHeight() + headerHeight + padding;
      // Counts only inside the box height under the header and title, and in the scroll bar column
      // at the right edge.
      if (pointerY > images[2].getHeight() + headerHeight && pointerY < images[2].getHeight() + headerHeight + scrollBoxHeight
              && pointerX > getWidth() - spriteRects[10][2] - spriteRects[10][0] - 1)
      {
        if (pointerY > barTop && pointerY < barTop + spriteRects[10][3])
        {
          scrollUpHeld = true;
        } else if (pointerY > (barTop + scrollBoxHeight - spriteRects[11][3]) && pointerY < (barTop + scrollBoxHeight - spriteRects[11][3] + spriteRects[11][3]))
        {
          scrollDownHeld = true;
        } else if (pointerY < barTop + spriteRects[10][3] + ((scrollBoxHeight - 2 * spriteRects[10][3] - 2 * padding) * ((scrollFirst - 1) * 100 / (scrollLines - scrollVisible + 1))) / 100)
        {
          scrollUpHeld = true;
        } else if (pointerY > (barTop + spriteRects[10][3]
                + ((scrollBoxHeight - 2 * spriteRects[10][3] - 2 * padding) * ((scrollFirst - 1) * 100 / (scrollLines - scrollVisible + 1))) / 100
                + Math.max(1, (scrollBoxHeight - 2 * spriteRects[10][3] - 2 * padding) / (scrollLines - scrollVisible + 1))))
        {
          scrollDownHeld = true;
        } else
        {
          trackHeld = true;
        }
      }
      // Each press arms an immediate touch scroll on the next tick and anchors the drag.
      scrollRepeatTicks = 0;
      dragOriginY = lastDragY = pointerY;
      dragging = true;
      return;
    } else if (screenState == 14 || screenState == 25)
    {
      if (!restartAsked && !quitAsked)
      {
        if (paused)
        {
          // Menu rows start at pauseMenuY. Rows above 1 are shifted down by one, so rows 1 and 2
          // both select item 1 and row 4 selects item 3.
          touchedRow = (pointerY - pauseMenuY) / lineHeight;
          // Five lines, matching the pause menu layout.
          if (touchedRow >= 0 && touchedRow < 5 && pointerX > edgeMargin && pointerX < screenWidth - edgeMargin && pointerY >= pauseMenuY)
          {
            if (touchedRow > 1)
            {
              touchedRow--;
            }
            selectedIndex = touchedRow;
            return;
          }
        } else
        {
          if (screenState == 14)
          {
            // mapCursor is kept relative to the play area offset. The cursor sprite is placed an
            // eighth of images[20]'s width left of the touch and centred vertically on it.
            mapCursor[0] = pointerX - offsetX;
            mapCursor[1] = pointerY - offsetY;
            cursorX = pointerX - images[20].getWidth() / 8;
            cursorY = pointerY - images[20].getHeight() / 2;
            return;
          }
          // On the two-halves screen only touches in the lower half move the cursor.
          if (screenState == 25 && pointerY >= (screenHeight - (topBarHeight + bottomBarHeight)) / 2)
          {
            mapCursor[0] = pointerX - offsetX;
            mapCursor[1] = pointerY - offsetY;
            cursorX = pointerX - images[20].getWidth() / 8;
            cursorY = pointerY - images[20].getHeight() / 2;
          }
        }
      } else
      {
        // The questions use the confirm list position.
        touchedRow = (pointerY - confirmMenuY) / lineHeight;
        // The pointerY >= confirmMenuY test rejects touches up to lineHeight - 1 pixels above the list,
        // which truncation would otherwise count as row 0.
        if (touchedRow >= 0 && touchedRow < menuIds.length && pointerX > edgeMargin && pointerX < screenWidth - edgeMargin && pointerY >= confirmMenuY)
        {
          selectedIndex = touchedRow;
          return;
        }
      }
    }
  }

    protected final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        // Menus, level select and help screens are handled first; the play screens below.
        if (screenState != 14 && screenState != 25) {
            if (screenState != 7 && screenState != 33 && screenState != 6 && screenState != 10 && screenState != 16
                    && screenState != 12 && screenState != 4 && screenState != 5 && screenState != 22
                    && screenState != 13 && screenState != 24) {
                if (screenState == 23) {
                    touchedRow = (pointerY - listY) / lineHeight;
                    if (touchedRow >= 0 && touchedRow < 5 && pointerX > edgeMargin
                            && pointerX < screenWidth - edgeMargin && pointerY >= listY) {
                        selectedIndex = touchedRow / 2;
                        return;
                    }
                } else if ((screenState == 8 || screenState == 9 || screenState == 15) && dragging) {
                    if (pointerY > lastDragY) {
                        // Integer division means the finger must travel at least three Constants.gap
                        // units before one down step is sent. Resetting the anchor lets a long
                        // drag repeat the step.
                        if ((pointerY - dragOriginY) / Constants.gap > 2) {
                            // A downward drag sends the up key, moving the text window toward its
                            // start so the text follows the finger.
                            keyPressed(KEY_NUM2);
                            dragOriginY = pointerY;
                        }
                    } else if (pointerY < lastDragY && (dragOriginY - pointerY) / Constants.gap > 2) {
                        // An upward drag sends the down key.
                        keyPressed(KEY_NUM8);
                        dragOriginY = pointerY;
                    }
                    lastDragY = pointerY;
                }
            } else {
                // Dragging across menu rows moves the highlight.
                touchedRow = (pointerY - listY) / lineHeight;
                System.out.println("dragged: " + touchedRow);
                if (touchedRow >= 0 && touchedRow < menuIds.length && pointerX > edgeMargin
                        && pointerX < screenWidth - edgeMargin && pointerY >= listY) {
                    selectedIndex = touchedRow;
                    System.out.println("dragged ItemSelected: " + selectedIndex);
                    return;
                }
            }
        } else if (!restartAsked && !quitAsked) {
            // While not paused, touches move the map instead of the menu drawn over it.
            if (!paused) {
                // Scroll the map once the pointer has moved far enough from where it went down
                if (dragMoved || Math.abs(mapCursor[0] - (pointerX - offsetX)) >= 20
                        || Math.abs(mapCursor[1] - (pointerY - offsetY)) >= 20) {
                    if (screenState == 25) {
                        // On the two-halves screen vertical drags also move the map, clamped
                        // between 0 and half the play area minus mapHeight.
                        if ((offsetY -= mapCursor[1] - (pointerY - offsetY)) > 0) {
                            offsetY = 0;
                        } else {
                            if (screenState == 14 && offsetY < screenHeight - (mapHeight + topBarHeight + bottomBarHeight)) {
                                offsetY = screenHeight - (mapHeight + topBarHeight + bottomBarHeight);
                            }
                            if (screenState == 25
                                    && offsetY < (screenHeight - (topBarHeight + bottomBarHeight)) / 2 - mapHeight) {
                                offsetY = (screenHeight - (topBarHeight + bottomBarHeight)) / 2 - mapHeight;
                            }
                        }
                    }
                    // This leaves offsetX equal to pointerX - mapCursor[0], so the map point first
                    // grabbed stays under the finger. For example, grabbing map x 100 and moving
                    // the finger to screen x 40 gives offsetX -60, which is then clamped to the
                    // range screenWidth - mapWidth to 0.
                    if ((offsetX -= mapCursor[0] - (pointerX - offsetX)) > 0) {
                        offsetX = 0;
                    } else if (offsetX < screenWidth - mapWidth) {
                        offsetX = screenWidth - mapWidth;
                    }
                    // The grab point is taken again after clamping, so the next drag event
                    // continues from the finger.
                    mapCursor[0] = pointerX - offsetX;
                    if (screenState == 25) {
                        mapCursor[1] = pointerY - offsetY;
                    }
                    // Once set, later drag events scroll without the 20-pixel threshold until
                    // release.
                    dragMoved = true;
                }
                // Half of one frame when cursorFrameCount is 4, so the sprite is centred
                // horizontally on the finger.
                cursorX = pointerX - images[20].getWidth() / 8;
                return;
            }
            touchedRow = (pointerY - pauseMenuY) / lineHeight;
            if (touchedRow >= 0 && touchedRow < 5 && pointerX > edgeMargin && pointerX < screenWidth - edgeMargin
                    && pointerY >= pauseMenuY) {
                if (touchedRow > 1) {
                    touchedRow--;
                }
                // Same row mapping as in pointerPressed.
                selectedIndex = touchedRow;
                return;
            }
        } else {
            // The restart and quit questions use the confirm list position.
            touchedRow = (pointerY - confirmMenuY) / lineHeight;
            if (touchedRow >= 0 && touchedRow < noYesIds.length && pointerX > edgeMargin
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
            // On the text screens 17 to 21, a tap above the bottom margin acts as fire.
            if (screenState != 18 && screenState != 19 && screenState != 17 && screenState != 20 && screenState != 21) {
                if (screenState != 33 && screenState != 7 && screenState != 6 && screenState != 10 && screenState != 16
                        && screenState != 12 && screenState != 4 && screenState != 5 && screenState != 22
                        && screenState != 24) {
                    // Level select on release: the left half steps the choice back, the right half
                    // forward, and the start row fires.
                    if (screenState == 23) {
                        touchedRow = (pointerY - listY) / lineHeight;
                        if (touchedRow >= 0 && touchedRow < 5 && pointerX > edgeMargin
                                && pointerX < screenWidth - edgeMargin && pointerY >= listY) {
                            selectedIndex = touchedRow / 2;
                            if (selectedIndex != 2) {
                                if (pointerX > screenWidth / 2) {
                                    keyPressed(KEY_NUM6);
                                } else {
                                    keyPressed(KEY_NUM4);
                                }
                            } else {
                                keyPressed(KEY_NUM5);
                            }
                        }
                    } else if (screenState == 13) {
                        touchedRow = (pointerY - listY) / lineHeight;
                        if (touchedRow >= 0 && touchedRow < menuIds.length && pointerX > edgeMargin
                                && pointerX < screenWidth - edgeMargin && pointerY >= listY) {
                            selectedIndex = touchedRow;
                            if (selectedIndex != 1) {
                                if (pointerX > screenWidth / 2) {
                                    keyPressed(KEY_NUM6);
                                } else {
                                    keyPressed(KEY_NUM4);
                                }
                            } else {
                                keyPressed(KEY_NUM5);
                            }
                        }
                    } else if (screenState == 8 || screenState == 9 || screenState == 15) {
                        scrollUpHeld = false;
                        scrollDownHeld = false;
                        trackHeld = false;
                        dragging = false;
                        upKeyHeld = false;
                        downKeyHeld = false;
                    }
                } else {
                    // Menus activate the tapped row.
                    touchedRow = (pointerY - listY) / lineHeight;
                    if (touchedRow >= 0 && touchedRow < menuIds.length && pointerX > edgeMargin
                            && pointerX < screenWidth - edgeMargin && pointerY >= listY) {
                        selectedIndex = touchedRow;
                        keyPressed(KEY_NUM5);
                    }
                }
            } else if (pointerY < screenHeight - bottomMargin) {
                keyPressed(KEY_NUM5);
            }
        } else if (!restartAsked && !quitAsked) {
            if (paused) {
                touchedRow = (pointerY - pauseMenuY) / lineHeight;
                if (touchedRow >= 0 && touchedRow < 5 && pointerX > edgeMargin && pointerX < screenWidth - edgeMargin && pointerY >= pauseMenuY) {
                    if (touchedRow > 1) {
                        touchedRow--;
                    }
                    selectedIndex = touchedRow;
                    // Pause row 1 toggles music by halves; other rows fire.
                    if (selectedIndex == 1) {
                        if (pointerX > screenWidth / 2) {
                            keyPressed(KEY_NUM6);
                        } else {
                            keyPressed(KEY_NUM4);
                        }
                    } else {
                        keyPressed(KEY_NUM5);
                    }
                }
            } else {
                // A tap that did not scroll the map selects the tapped spot
                if (!dragMoved && (screenState == 14 && pointerY < screenHeight - topBarHeight - bottomBarHeight
                        || screenState == 25 && pointerY > (screenHeight - topBarHeight - bottomBarHeight) / 2)) {
                    mapCursor[0] = pointerX - offsetX;
                    mapCursor[1] = pointerY - offsetY;
                    keyPressed(KEY_NUM5);
                }
                // A release ends the drag and moves the cursor sprite above and left of the
                // screen.
                dragMoved = false;
                cursorX = -1 * images[20].getWidth() / 4;
                cursorY = -1 * images[20].getHeight();
            }
        } else {
            touchedRow = (pointerY - confirmMenuY) / lineHeight;
            if (touchedRow >= 0 && touchedRow < menuIds.length && pointerX > edgeMargin
                    && pointerX < screenWidth - edgeMargin && pointerY >= confirmMenuY) {
                selectedIndex = touchedRow;
                keyPressed(KEY_NUM5);
            }
        }
        System.out.println("A");
        // The corner checks run after the screen handling above, since none of those branches
        // return.
        if (rightSoftKey != -1) {
            if (rightKeyHeight == 0) {
                // 50 pixels is used when no height has been computed yet.
                rightKeyHeight = 50;
            }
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
        // On screen 14, a tap in the 30-pixel gap at the bottom centre, between the soft key
        // areas, sends key 0, which pages the name list.
        if (screenState == 14 && pointerY >= screenHeight - bottomMargin && pointerX > getWidth() / 2 - 15
                && pointerX < getWidth() / 2 + 15) {
            keyPressed(KEY_NUM0);
        }
    }

    // Menu rows are centred between the header and the bottom bar
    private void computeLayout() {
        // Canvas size refreshed before the positions are computed.
        screenHeight = getHeight();
        screenWidth = getWidth();
        // Main menu rows start below the header image, centred with the same arithmetic drawMenu
        // uses with that image's height as top, plus 2.
        mainMenuY = images[2].getHeight() + spriteRects[4][3] + (screenHeight - images[2].getHeight() - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * mainMenuIds.length) / 2 + 2;
        // Each position mirrors drawMenu's centring, so touch rows line up with drawn rows. Worked
        // with lineGap 14, height 640 and three option rows: 104 + (640 - 30 - 41 - 16 - 66 - 105)
        // / 2 = 104 + 191 = 295.
        optionsMenuY = headerHeight + lineHeight + (padding << 1) + spriteRects[4][3] + (screenHeight - headerHeight - (lineHeight + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * optionsMenuIds.length) / 2;
        storyMenuY = headerHeight + lineHeight + (padding << 1) + spriteRects[4][3] + (screenHeight - headerHeight - (lineHeight + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * storyMenuIds.length) / 2;
        // Five rows, the length of languageIds.
        languageMenuY = headerHeight + lineHeight + (padding << 1) + spriteRects[4][3] + (screenHeight - headerHeight - (lineHeight + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * 5) / 2;
        confirmMenuY = headerHeight + lineHeight + (padding << 1) + spriteRects[4][3] + (screenHeight - headerHeight - (lineHeight + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * noYesIds.length) / 2;
        playMenuY = headerHeight + lineHeight + (padding << 1) + spriteRects[4][3] + (screenHeight - headerHeight - (lineHeight + (padding << 1)) - bottomMargin - spriteRects[4][3] - spriteRects[6][3] - lineHeight * playMenuIds.length) / 2;
        // Five lines: the two option rows take two lines each, plus the start row.
        levelSelectMenuY = headerHeight + lineHeight + (padding << 1) + spriteRects[4][3] + (screenHeight - headerHeight - (lineHeight + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * 5) / 2;
        newStoryMenuY = headerHeight + lineHeight + (padding << 1) + spriteRects[4][3] + (screenHeight - headerHeight - (lineHeight + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * newStoryMenuIds.length) / 2;
        bottomBarY = screenHeight - topBarHeight - bottomBarHeight;
        pauseMenuY = headerHeight + lineHeight + (padding << 1) + spriteRects[4][3] + (screenHeight - headerHeight - (lineHeight + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * 5) / 2;
        // The time-up list sits under two title bars, so two more lines are subtracted before
        // centring.
        timeUpMenuY = headerHeight + 2 * lineHeight + lineHeight + (padding << 1) + spriteRects[4][3]
                + (screenHeight - headerHeight - 2 * lineHeight - (lineHeight + (padding << 1)) - bottomMargin - (spriteRects[4][3] << 1) - lineHeight * noYesIds.length - 1) / 2;
    }

    // Touch areas of the soft keys in the bottom corners
    private void computeSoftKeyAreas() {
        // Menus and help screens use the panel height; the play screens use the framed bar height.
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
        // Each area is half the width minus 15, leaving a 30-pixel gap at the centre. Worked:
        // width 240 gives 105 on each side.
        leftKeyWidth = rightKeyWidth = screenWidth / 2 - 15;
    }

    private void drawBackground(Graphics graphics) {
        // Background picture centred on the screen.
        int x = Math.abs(screenWidth - images[10].getWidth()) / 2;
        int y = Math.abs(screenHeight - images[10].getHeight()) / 2;
        graphics.setClip(x, y, images[10].getWidth(), images[10].getHeight());
        graphics.drawImage(images[10], x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Tiles the edge images around the screen, then draws the four corners
    private void drawBorder(Graphics graphics) {
        int width = images[13].getWidth();
        int height = images[13].getHeight();
        // One extra tile covers the remainder. Worked: a 240-pixel width with 36-pixel tiles draws
        // 7 tiles, 252 pixels.
        int count = 1 + screenWidth / width;
        for (int tile = 0; tile < count; tile++) {
            graphics.setClip(tile * width, 0, width, height);
            graphics.drawImage(images[13], tile * width, 0, Graphics.TOP | Graphics.LEFT);
        }
        int width1 = images[18].getWidth();
        int height1 = images[18].getHeight();
        int count1 = 1 + screenWidth / width1;
        for (int tile = 0; tile < count1; tile++) {
            graphics.setClip(tile * width1, screenHeight - height1, width1, height1);
            graphics.drawImage(images[18], tile * width1, screenHeight - height1, Graphics.TOP | Graphics.LEFT);
        }
        int width2 = images[15].getWidth();
        int height2 = images[15].getHeight();
        int count2 = 1 + screenHeight / height2;
        for (int tile = 0; tile < count2; tile++) {
            graphics.setClip(0, tile * height2, width2, height2);
            graphics.drawImage(images[15], 0, tile * height2, Graphics.TOP | Graphics.LEFT);
        }
        int width3 = images[16].getWidth();
        int height3 = images[16].getHeight();
        int count3 = 1 + screenHeight / height3;
        for (int tile = 0; tile < count3; tile++) {
            graphics.setClip(screenWidth - width3, tile * height3, width3, height3);
            graphics.drawImage(images[16], screenWidth - width3, tile * height3, Graphics.TOP | Graphics.LEFT);
        }
        // Corners are drawn last, over the ends of the edge tiles.
        graphics.setClip(0, 0, images[12].getWidth(), images[12].getHeight());
        graphics.drawImage(images[12], 0, 0, Graphics.TOP | Graphics.LEFT);
        int width4 = images[14].getWidth();
        int height4 = images[14].getHeight();
        graphics.setClip(screenWidth - width4, 0, width4, height4);
        graphics.drawImage(images[14], screenWidth - width4, 0, Graphics.TOP | Graphics.LEFT);
        int width5 = images[17].getWidth();
        int height5 = images[17].getHeight();
        graphics.setClip(0, screenHeight - height5, width5, height5);
        graphics.drawImage(images[17], 0, screenHeight - height5, Graphics.TOP | Graphics.LEFT);
        int width6 = images[19].getWidth();
        int height6 = images[19].getHeight();
        graphics.setClip(screenWidth - width6, screenHeight - height6, width6, height6);
        graphics.drawImage(images[19], screenWidth - width6, screenHeight - height6, Graphics.TOP | Graphics.LEFT);
        // The clip is reset for the caller.
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    // The map is made of four quarter images
    private void drawMap(Graphics graphics) {
        // No clip is set here; the caller's clip applies.
        graphics.drawImage(poolImages[0], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(poolImages[1], offsetX + poolImages[0].getWidth(), offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(poolImages[2], offsetX, offsetY + poolImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(poolImages[3], offsetX + poolImages[2].getWidth(), offsetY + poolImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    // Each entry holds source x, source y, width, height, map x and map y
    private void drawObjects(Graphics graphics) {
        // Skipped objects are left off the end, so only the first objectCount - foundCount
        // entries are drawn.
        for (int index = 0; index < objectCount - foundCount; index++) {
            int sourceX = ((int[]) objects.elementAt(index))[0];
            int sourceY = ((int[]) objects.elementAt(index))[1];
            // Map position plus offset gives the screen position.
            int drawX = ((int[]) objects.elementAt(index))[4] + offsetX;
            int drawY = ((int[]) objects.elementAt(index))[5] + offsetY;
            graphics.setClip(drawX, drawY, ((int[]) objects.elementAt(index))[2], ((int[]) objects.elementAt(index))[3]);
            // Object sprites start at poolImages[4], one per entry. Shifting by the source offset and
            // clipping shows only the wanted region.
            graphics.drawImage(poolImages[index + 4], drawX - sourceX, drawY - sourceY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawCursor(Graphics graphics) {
        // The clip is one frame of the strip wide.
        graphics.setClip(cursorX, cursorY, images[20].getWidth() / cursorFrameCount, images[20].getHeight());
        // Only one frame of the strip shows. With a 64 pixel strip and 4 frames, frame 2 is drawn
        // at cursorX - 32.
        graphics.drawImage(images[20], cursorX - cursorFrame * (images[20].getWidth() / cursorFrameCount), cursorY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawStatusBar(Graphics graphics) {
        // Left slot: top third of images[4] with the clock drawn over it in font 1.
        graphics.setClip(0, 0, images[4].getWidth(), images[4].getHeight() / 3);
        graphics.drawImage(images[4], 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        game.font[1].drawCentered(graphics, images[4].getWidth() / 2, 0, timerText);
        graphics.setClip(getWidth() - images[4].getWidth(), 0, images[4].getWidth(), images[4].getHeight() / 3);
        // hintButtonOffset selects which third shows on the right-hand copy.
        graphics.drawImage(images[4], getWidth() - images[4].getWidth(), 0 - hintButtonOffset, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
    }

    // Labels are separated by '|' and laid out two per row
    private void drawNameList(Graphics graphics) {
        // Clears a strip 2 pixels taller than the bar area, then frames the name list.
        graphics.setClip(0, screenHeight - topBarHeight - bottomBarHeight - 2, screenWidth, topBarHeight + bottomBarHeight + 2);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, screenHeight - topBarHeight - bottomBarHeight - 2, screenWidth, topBarHeight + bottomBarHeight + 2);
        drawFrame(graphics, 0, screenHeight - topBarHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        if (SharedState.level != 6) {
            // Only names between the two page offsets are shown; two pages apart that is up to 12
            // names.
            String s = namesText.toString().substring(pageOffsets[firstPage], pageOffsets[lastPage]);
            int start = 0;
            int end = s.indexOf("|", 0);
            int length = s.length();
            int column = -1;
            int row = -1;
            if (length > 0) {
                // Each label but the last ends at a '|'. Columns alternate and the row advances
                // every second label. Worked: "A|B|C|" puts A and B on row 0 and C on the left of
                // row 1.
                for (; end + 1 < length; end = s.indexOf("|", start)) {
                    if ((column = (column + 1) % 2) == 0) {
                        row++;
                    }
                    // Columns are centred at a quarter and three quarters of the width; rows are a
                    // sixth of the bar height apart.
                    int textX = (column * 2 + 1) * screenWidth / 4;
                    int textY = screenHeight - topBarHeight - (6 - row) * bottomBarHeight / 6;
                    game.font[0].drawCentered(graphics, textX, textY, s.substring(start, end));
                    start = end + 1;
                }
                int lastColumn;
                if ((lastColumn = (column + 1) % 2) == 0) {
                    row++;
                }
                int textX = (lastColumn * 2 + 1) * screenWidth / 4;
                int textY = screenHeight - topBarHeight - (6 - row) * bottomBarHeight / 6;
                game.font[0].drawCentered(graphics, textX, textY, s.substring(start, end));
                // More labels than fit: show the blinking scroll arrows
                if (hiddenCount - foundCount > 12) {
                    if (blinkPhase < 5) {
                        graphics.setClip(screenWidth / 2 - 4, screenHeight - topBarHeight - 2, 9, 5);
                        graphics.drawImage(images[24], screenWidth / 2 - 4, screenHeight - topBarHeight - 2 - 7, Graphics.TOP | Graphics.LEFT);
                    }
                    blinkPhase = (blinkPhase + 1) % 10;
                    graphics.setClip(screenWidth / 2 - 3, screenHeight - topBarHeight / 2 - 5, 7, 10);
                    graphics.drawImage(images[24], screenWidth / 2 - 3 - 10, screenHeight - topBarHeight / 2 - 5 - 1, Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }
        // On level 6 the whole text is shown without paging or arrows.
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
                game.font[0].drawCentered(graphics, textX, textY, s.substring(start, end));
                start = end + 1;
            }
            int lastColumn;
            if ((lastColumn = (column + 1) % 2) == 0) {
                row++;
            }
            int textX = (lastColumn * 2 + 1) * screenWidth / 4;
            int textY = screenHeight - topBarHeight - (6 - row) * bottomBarHeight / 6;
            game.font[0].drawCentered(graphics, textX, textY, s.substring(start, end));
            return;
        }
        // Reached on level 6 while nothing has been found: the text is empty, so string 65 is
        // shown wrapped instead.
        int textY = screenHeight - topBarHeight - 6 * bottomBarHeight / 6;
        graphics.setColor(16777215);
        game.font[0]
                .drawWrapped(graphics, screenWidth / 10, textY, (screenWidth << 3) / 10, 0,
                        game.font[0].lineCount((screenWidth << 3) / 10, BitmapFont.strings[65]), BitmapFont.strings[65],
                        false);
    }

    // Draws a tiled frame: corners, edges and a filled middle from the tiles in iconRects
    private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        // Whole edge tiles fit between the corners; lastColW and lastRowH are the leftovers.
        // Worked: width 100 gives (100 - 16) / 15 = 5 tiles and 9 pixels; height 50 gives (50 -
        // 16) / 12 = 2 rows and 10 pixels.
        int midCols =
                width < iconRects[4][2] + iconRects[5][2] ? 0
                : (width - iconRects[4][2] - iconRects[5][2]) / iconRects[2][2];
        int midRows =
                height < iconRects[4][3] + iconRects[6][3] ? 0
                : (height - iconRects[4][3] - iconRects[6][3]) / iconRects[0][3];
        int lastColW = (width - iconRects[4][2] - iconRects[5][2]) % iconRects[2][2];
        int lastRowH = (height - iconRects[4][3] - iconRects[6][3]) % iconRects[0][3];
        drawRegion(graphics, images[21], iconRects[4], x, y);
        int tileX = x + iconRects[4][2];
        // The border is walked clockwise: top edge left to right, right edge down, bottom edge
        // right to left, then left edge up. tileX and tileY carry position between the walks,
        // so the order of these steps matters.
        for (int col = 0; col < midCols; col++) {
            drawRegion(graphics, images[21], iconRects[2], tileX, y);
            tileX += iconRects[2][2];
        }
        drawRegion(graphics, images[21], new int[]{
                    iconRects[2][0], iconRects[2][1], lastColW, iconRects[2][3]
                }, tileX, y);
        drawRegion(graphics, images[21], iconRects[5], x + width - iconRects[5][2], y);
        int tileY = y + iconRects[5][3];
        for (int row = 0; row < midRows; row++) {
            drawRegion(graphics, images[21], iconRects[1], x + width - iconRects[1][2], tileY);
            tileY += iconRects[1][3];
        }
        drawRegion(graphics, images[21], new int[]{
                    iconRects[1][0], iconRects[1][1], iconRects[1][2], lastRowH
                }, x + width - iconRects[1][2], tileY);
        drawRegion(graphics, images[21], iconRects[7], x + width - iconRects[7][2], y + height - iconRects[7][3]);
        drawRegion(graphics, images[21], new int[]{
                    iconRects[3][0], iconRects[3][1], lastColW, iconRects[3][3]
                }, tileX, y + height - iconRects[3][3]);
        for (int col = 0; col < midCols; col++) {
            tileX -= iconRects[3][2];
            drawRegion(graphics, images[21], iconRects[3], tileX, y + height - iconRects[3][3]);
        }
        int leftX = tileX - iconRects[6][2];
        drawRegion(graphics, images[21], iconRects[6], leftX, y + height - iconRects[6][3]);
        drawRegion(graphics, images[21], new int[]{
                    iconRects[0][0], iconRects[0][1], iconRects[0][2], lastRowH
                }, leftX, tileY);
        for (int row = 0; row < midRows; row++) {
            tileY -= iconRects[0][3];
            drawRegion(graphics, images[21], iconRects[0], leftX, tileY);
        }
        // The fill starts inside the left edge and walks down the rows, each ending with a partial
        // tile.
        int innerX = leftX + iconRects[0][2];
        for (int row = 0; row < midRows; row++) {
            for (int col = 0; col < midCols; col++) {
                drawRegion(graphics, images[21], iconRects[14], innerX, tileY);
                innerX += iconRects[14][2];
            }
            drawRegion(graphics, images[21], new int[]{
                        iconRects[14][0], iconRects[14][1], lastColW, iconRects[14][3]
                    }, innerX, tileY);
            tileY += iconRects[14][3];
            innerX = x + iconRects[0][2];
        }
        // The final partial row of fill.
        for (int col = 0; col < midCols; col++) {
            drawRegion(graphics, images[21], new int[]{
                        iconRects[14][0], iconRects[14][1], iconRects[14][2], lastRowH
                    }, innerX, tileY);
            innerX += iconRects[14][2];
        }
        drawRegion(graphics, images[21], new int[]{
                    iconRects[14][0], iconRects[14][1], lastColW, lastRowH
                }, innerX, tileY);
    }

    // Adds a particle with a random velocity; too slow ones are discarded
    private static void spawnParticle(short x, short y) {
        GameCanvas.particles[GameCanvas.activeParticles][0] = x;
        GameCanvas.particles[GameCanvas.activeParticles][1] = y;
        // Java % keeps the sign, so dx and dy fall between -9 and 9. Worked: dx 3 and dy -1 sum to
        // 4, and the particle is dropped.
        GameCanvas.particles[GameCanvas.activeParticles][2] = (short) (random.nextInt() % 10);
        GameCanvas.particles[GameCanvas.activeParticles][3] = (short) (random.nextInt() % 10);
        GameCanvas.particles[GameCanvas.activeParticles][4] = 0;
        // A particle with |dx|+|dy| below 5 is dropped: the decrement cancels the increment below,
        // so its slot is written over by the next spawn. The caller must keep activeParticles
        // below the number of rows in particles.
        if (Math.abs(GameCanvas.particles[GameCanvas.activeParticles][2]) + Math.abs(GameCanvas.particles[GameCanvas.activeParticles][3]) < 5) {
            GameCanvas.activeParticles--;
        }
        GameCanvas.activeParticles++;
    }

    private static void updateParticles() {
        // Each particle lives 8 ticks; at age 8 it is removed by shifting the later rows down one.
        for (int index = 0; index < GameCanvas.activeParticles; index++) {
            GameCanvas.particles[index][4]++;
            if (GameCanvas.particles[index][4] >= 8) {
                GameCanvas.activeParticles--;
                for (int shift = index; shift < GameCanvas.activeParticles; shift++) {
                    for (int col = 0; col < GameCanvas.particles[shift].length; col++) {
                        GameCanvas.particles[shift][col] = GameCanvas.particles[shift + 1][col];
                    }
                }
                // The next particle now stands at this index.
                index--;
            } else {
                // Otherwise it moves by its velocity.
                GameCanvas.particles[index][0] = (short) (GameCanvas.particles[index][0] + GameCanvas.particles[index][2]);
                GameCanvas.particles[index][1] = (short) (GameCanvas.particles[index][1] + GameCanvas.particles[index][3]);
            }
        }
    }

    private void drawParticles(Graphics graphics) {
        for (int index = 0; index < GameCanvas.activeParticles; index++) {
            Image image = images[6];
            // Map coordinates to screen.
            int drawX = offsetX + GameCanvas.particles[index][0];
            int drawY = offsetY + GameCanvas.particles[index][1] - images[6].getHeight() / 8;
            // Ages 0 to 7 give sheet columns 0 to 3. The row is random each frame, so particles
            // flicker.
            int column = GameCanvas.particles[index][4] / 2;
            int row = Math.abs(random.nextInt()) % 4;
            // The clip is one cell wide and high. Shifting the whole image back by column and row
            // cells brings that cell under the clip.
            graphics.setClip(drawX, drawY, image.getWidth() / 4, image.getHeight() / 4);
            graphics.drawImage(image, drawX - column * image.getWidth() / 4, drawY - row * image.getHeight() / 4, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Called only while tickCount is between 11 and 19.
     */
    private void drawGetAnimation(Graphics graphics) {
        // images[22] is a strip of 10 frames. width/20 is half a frame, so the frame is centred
        // horizontally on findX and vertically on findY.
        graphics.setClip(GameCanvas.findX + offsetX - images[22].getWidth() / 20, GameCanvas.findY + offsetY - images[22].getHeight() / 2, images[22].getWidth() / 10, images[22].getHeight());
        // This is drawn only while tickCount is 11..19, so frames 1..9 of the strip are shown.
        graphics.drawImage(images[22], GameCanvas.findX + offsetX - images[22].getWidth() / 20 - (GameCanvas.tickCount - 10) * images[22].getWidth() / 10, GameCanvas.findY + offsetY - images[22].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawFoundObject(Graphics graphics) {
        // The clip and draw both place the whole sheet at the source-offset position, so the
        // object appears where it sat on the map.
        int srcX = GameCanvas.foundObject[0];
        int srcY = GameCanvas.foundObject[1];
        int drawX = GameCanvas.foundObject[4] + GameCanvas.offsetX;
        int drawY = GameCanvas.foundObject[5] + GameCanvas.offsetY;
        graphics.setClip(drawX - srcX, drawY - srcY, GameCanvas.foundImage.getWidth(), GameCanvas.foundImage.getHeight());
        graphics.drawImage(GameCanvas.foundImage, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
        // Each draw advances foundFrame. After a hit resets it to 0, the found object is shown for 5
        // frames.
        GameCanvas.foundFrame++;
    }

    private void drawLevel(Graphics graphics) {
        // The questions and the pause menu replace the map entirely, in this order of priority.
        if (restartAsked) {
            drawLevelQuestion(graphics, 35);
            return;
        }
        if (quitAsked) {
            drawLevelQuestion(graphics, 19);
            return;
        }
        if (paused) {
            drawPauseMenu(graphics);
            return;
        }
        // Layers back to front: map, objects, cursor, status bar, name list, then effects.
        drawMap(graphics);
        drawObjects(graphics);
        drawCursor(graphics);
        drawStatusBar(graphics);
        drawNameList(graphics);
        if (!GameCanvas.levelComplete) {
            if (GameCanvas.activeParticles > 0) {
                drawParticles(graphics);
            }
            if (GameCanvas.hintShown && !GameCanvas.hintBurst && GameCanvas.hintCount < 12) {
                int step = 0;
                // The hint timer starts 30 s after hintTime. A correct pick sets hintTime to
                // playTime - 30000, which makes elapsed 0 and hides the hint.
                long elapsed = playTime - (GameCanvas.hintTime + 30000L);
                // images[27] holds five strips. Step s draws at -(6 - s) fifths of its height, so
                // step 6 (more than 50 s) shows the top strip and step 1 puts the image wholly
                // above the clip.
                graphics.setClip(screenWidth - images[27].getWidth(), 0, images[27].getWidth(), images[27].getHeight() / 5);
                for (; elapsed > step * 10000; step++) {
                }
                if (step > 0) {
                    graphics.drawImage(images[27], screenWidth - images[27].getWidth(), 0 - (5 - step + 1) * images[27].getHeight() / 5, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(0);
            }
            // After a find tickCount counts up from 0, and frames 11 to 19 draw the animation.
            if (GameCanvas.tickCount < 20) {
                if (GameCanvas.tickCount > 10) {
                    drawGetAnimation(graphics);
                }
                GameCanvas.tickCount++;
            }
            if (GameCanvas.foundFrame < 5) {
                drawFoundObject(graphics);
                return;
            }
        } else {
            // While endPhase is negative, the effects of the final hit are finished. Phases 0..1 show
            // images[23] with particles, 2..18 show images[23] alone, and from 19 any remaining
            // effects play out.
            if (GameCanvas.endPhase < 0) {
                if (GameCanvas.activeParticles > 0) {
                    drawParticles(graphics);
                }
                if (GameCanvas.tickCount < 20) {
                    if (GameCanvas.tickCount > 10) {
                        drawGetAnimation(graphics);
                    }
                    GameCanvas.tickCount++;
                }
                if (GameCanvas.foundFrame < 5) {
                    drawFoundObject(graphics);
                    return;
                }
            } else {
                // Phases 0 and 1 show the level-complete picture with the centre burst.
                if (GameCanvas.endPhase < 2) {
                    graphics.setClip(screenWidth / 2 - images[23].getWidth() / 2, (screenHeight - topBarHeight - bottomBarHeight) / 2 - images[23].getHeight() / 2, images[23].getWidth(), images[23].getHeight());
                    graphics.drawImage(images[23], screenWidth / 2 - images[23].getWidth() / 2, (screenHeight - topBarHeight - bottomBarHeight) / 2 - images[23].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    drawParticles(graphics);
                    return;
                }
                if (GameCanvas.endPhase < 19) {
                    graphics.setClip(screenWidth / 2 - images[23].getWidth() / 2, (screenHeight - topBarHeight - bottomBarHeight) / 2 - images[23].getHeight() / 2, images[23].getWidth(), images[23].getHeight());
                    graphics.drawImage(images[23], screenWidth / 2 - images[23].getWidth() / 2, (screenHeight - topBarHeight - bottomBarHeight) / 2 - images[23].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (GameCanvas.foundFrame < 5 || GameCanvas.activeParticles > 0 || GameCanvas.tickCount < 20) {
                    if (GameCanvas.activeParticles > 0) {
                        drawParticles(graphics);
                    }
                    if (GameCanvas.tickCount < 20) {
                        if (GameCanvas.tickCount > 10) {
                            drawGetAnimation(graphics);
                        }
                        GameCanvas.tickCount++;
                    }
                    if (GameCanvas.foundFrame < 5) {
                        drawFoundObject(graphics);
                    }
                }
            }
        }
    }

    /**
     * The question string is drawn as a title over the confirm list.
     */
    private void drawLevelQuestion(Graphics graphics, int labelIndex) {
        drawBackground(graphics);
        drawBorder(graphics);
        graphics.setClip(0, 0, getWidth(), getHeight());
        drawTitleBar(graphics, BitmapFont.strings[labelIndex], headerHeight);
        drawMenu(graphics, images[1], noYesIds, headerHeight + lineHeight + (padding << 1), selectedIndex, highlightMode);
    }

    private void drawPauseMenu(Graphics graphics) {
        drawBackground(graphics);
        drawBorder(graphics);
        graphics.setClip(0, 0, getWidth(), getHeight());
        // Title string 37; the music row shows pauseValues chosen by pauseChoices.
        drawTitleBar(graphics, BitmapFont.strings[37], headerHeight);
        drawOptionMenu(graphics, images[1], pauseMenuIds, headerHeight + lineHeight + (padding << 1), selectedIndex, pauseValues, pauseCounts, pauseChoices, highlightMode);
    }

    private void handleRestartKey(int keyCode) {
        // Up and down both toggle the two entries.
        if (keyCode != KEY_NUM2 && lastGameAction != UP) {
            if (keyCode != KEY_NUM8 && lastGameAction != DOWN) {
                if (keyCode == KEY_NUM5 || lastGameAction == FIRE) {
                    // Index 1 restarts: the clock returns to zero and nextStep restarts the level
                    // on the next tick.
                    if (selectedIndex == 1) {
                        startTime = currentTime;
                        GameCanvas.nextStepPending = true;
                        paused = false;
                    }
                    // The question closes either way; with index 0, paused stays true and the
                    // pause menu returns.
                    restartAsked = false;
                    updateSoftKeys();
                }
                return;
            }
            selectedIndex = (selectedIndex + 1) % 2;
            return;
        }
        selectedIndex = (selectedIndex + 1) % 2;
    }

    private void handleQuitKey(int keyCode) {
        if (keyCode != KEY_NUM2 && lastGameAction != UP) {
            if (keyCode != KEY_NUM8 && lastGameAction != DOWN) {
                if (keyCode == KEY_NUM5 || lastGameAction == FIRE) {
                    if (selectedIndex == 1) {
                        // Index 1 leaves: exitedGame is saved and the main menu opens.
                        paused = true;
                        McVenture.instance.pref.exitedGame = true;
                        McVenture.instance.pref.save();
                        setStep(6);
                    }
                    quitAsked = false;
                    updateSoftKeys();
                }
                return;
            }
            selectedIndex = (selectedIndex + 1) % 2;
            return;
        }
        selectedIndex = (selectedIndex + 1) % 2;
    }

    private void handlePauseKey(int keyCode) {
        System.out.println("keyPressed_gameinmenu");
        if (FIRE != lastGameAction && keyCode != KEY_NUM5) {
            if (keyCode == KEY_NUM6 || lastGameAction == RIGHT) {
                if (pauseCounts[selectedIndex] > 0) {
                    // Left and right cycle the rows that have values; on row 1 they also flip the
                    // music preference.
                    pauseChoices[selectedIndex] = (pauseChoices[selectedIndex] + 1) % pauseCounts[selectedIndex];
                }
                switch (selectedIndex) {
                    case 1:
                        McVenture.instance.pref.musicOn = !McVenture.instance.pref.musicOn;
                        if (game.pref.musicOn) {
                            playMusic(0);
                            return;
                        }
                        stopMusic();
                        break;
                    default:
                        break;
                }
                return;
            }
            if (keyCode == KEY_NUM4 || lastGameAction == LEFT) {
                if (pauseCounts[selectedIndex] > 0) {
                    pauseChoices[selectedIndex]--;
                    if (pauseChoices[selectedIndex] < 0) {
                        pauseChoices[selectedIndex] = pauseCounts[selectedIndex] - 1;
                    }
                }
                switch (selectedIndex) {
                    case 1:
                        McVenture.instance.pref.musicOn = !McVenture.instance.pref.musicOn;
                        if (game.pref.musicOn) {
                            playMusic(0);
                            return;
                        }
                        stopMusic();
                        break;
                    default:
                        break;
                }
                return;
            }
            if (keyCode != KEY_NUM2 && lastGameAction != UP) {
                if (keyCode == KEY_NUM8 || lastGameAction == DOWN) {
                    selectedIndex = (selectedIndex + 1) % pauseMenuIds.length;
                }
                return;
            }
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = pauseMenuIds.length - 1;
            }
        } else {
            // Fire: row 0 resumes, rows 2 and 3 open the restart and quit questions with the first
            // entry highlighted, and row 1 only refreshes the soft keys.
            switch (selectedIndex) {
                case 0:
                    if (game.pref.musicOn) {
                        stopMusic();
                    }
                    paused = false;
                    break;
                case 2:
                    System.out.println("selection de recommencer!");
                    restartAsked = true;
                    selectedIndex = 0;
                    break;
                case 3:
                    System.out.println("selection de exit!");
                    quitAsked = true;
                    selectedIndex = 0;
                    break;
            }
            updateSoftKeys();
        }
    }

    private void handleGameKey(int keyCode) {
        System.out.println("keyPressed_gameingame: keycode: " + keyCode);
        // Tested in order: fire, right, left, up, down, then keys 0 and pound. Each direction sets
        // exactly one keyState.
        if (keyCode != KEY_NUM5 && lastGameAction != FIRE) {
            if (keyCode != KEY_NUM6 && lastGameAction != RIGHT) {
                if (keyCode != KEY_NUM4 && lastGameAction != LEFT) {
                    if (keyCode != KEY_NUM2 && lastGameAction != UP) {
                        if (keyCode != KEY_NUM8 && lastGameAction != DOWN) {
                            if (keyCode == KEY_NUM0) {
                                if (GameCanvas.nameCount > 12) {
                                    // Pages cycle through pageCount - 2 values with lastPage two
                                    // above firstPage. For example, pageCount 5 gives lastPage 2,
                                    // 3, 4. This branch needs pageCount above 2, since 2 would
                                    // divide by zero.
                                    GameCanvas.firstPage = (GameCanvas.firstPage + 1) % (GameCanvas.pageCount - 2);
                                    GameCanvas.lastPage = GameCanvas.firstPage + 2;
                                } else if (GameCanvas.nameCount >= 6) {
                                    GameCanvas.firstPage = 0;
                                    GameCanvas.lastPage = GameCanvas.pageCount - 1;
                                } else if (GameCanvas.pageCount > 1) {
                                    GameCanvas.firstPage = 0;
                                    GameCanvas.lastPage = 1;
                                } else {
                                    GameCanvas.firstPage = 0;
                                    GameCanvas.lastPage = 0;
                                }
                            } else if (keyCode == KEY_POUND) {
                                // Pound acts as the right soft key.
                                handleSoftKey(rightSoftKey);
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
        keyStates[0] = false;
        keyStates[1] = false;
        keyStates[2] = false;
        keyStates[3] = false;
        // Fire stops movement and picks at the cursor.
        int pick = pickObjectAt(mapCursor[0], mapCursor[1]);
        if (pick >= 0) {
            recordFound(pick);
            // Track 1 plays once, when music is on.
            playMusic(1);
            GameCanvas.findX = (short) (GameCanvas.foundObject[4] + GameCanvas.foundObject[2] / 2);
            GameCanvas.findY = (short) (GameCanvas.foundObject[5] + GameCanvas.foundObject[3] / 2);
            // Live effects restart for this find.
            GameCanvas.activeParticles = 0;
            GameCanvas.tickCount = 0;
            if (pick == GameCanvas.hintTarget) {
                GameCanvas.hintBurst = false;
                GameCanvas.hintTime = playTime - 30000L;
            }
            GameCanvas.foundFrame = 0;
            for (int particle = 0; particle < GameCanvas.particleCount; particle++) {
                spawnParticle(GameCanvas.findX, GameCanvas.findY);
            }
            // foundCount advances after recordFound wrote slot foundCount.
            GameCanvas.foundCount++;
            buildObjectNames();
            // The level ends once the number of found items reaches hiddenCount. Effects are reset
            // and endPhase starts at -2, which drawLevel reads as "finish the last hit's effects
            // first".
            if (GameCanvas.hiddenCount == GameCanvas.foundCount) {
                GameCanvas.levelComplete = true;
                recordBestTime();
                GameCanvas.activeParticles = 0;
                GameCanvas.tickCount = 0;
                GameCanvas.foundFrame = 0;
                GameCanvas.endPhase = -2;
            }
        }
    }

    private int drawIntroText(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // Box height: four font line gaps at the bottom.
        int bottom = BitmapFont.lineGap + 3 * BitmapFont.lineGap;
        graphics.setColor(255);
        // Header label texts[0] and a colon, in font 2.
        game.font[2].drawWrapped(graphics, 0, screenHeight - bottom, screenWidth, 1, 1, texts[0] + ":", false);
        // The wrap width leaves room for the arrow image.
        textLines = game.font[0].lineCount(screenWidth - images[7].getWidth(), currentText);
        // When the text runs past the window, the three lines after firstTextLine are shown. Otherwise
        // only the textLines lines that exist are drawn.
        if (textLines >= firstTextLine + 3) {
            for (int line = 0; line < 3; line++) {
                graphics.setColor(0xffffff);
                game.font[0].drawWrapped(graphics, 0, screenHeight - bottom + (line + 1) * BitmapFont.lineGap, screenWidth - images[7].getWidth(), firstTextLine + (line + 1), firstTextLine + (line + 1), currentText, false);
            }
            // The arrow blinks, visible for 5 of every 10 frames. tickCount is shared with the
            // find animation and wraps at 10 here.
            if (GameCanvas.tickCount % 10 < 5) {
                graphics.setClip(screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), images[7].getWidth(), images[7].getHeight());
                graphics.drawImage(images[7], screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            GameCanvas.tickCount = (GameCanvas.tickCount + 1) % 10;
        } else {
            for (int line = 0; line < textLines; line++) {
                graphics.setColor(0xffffff);
                game.font[0].drawWrapped(graphics, 0, screenHeight - bottom + (line + 1) * BitmapFont.lineGap, screenWidth - images[7].getWidth(), firstTextLine + (line + 1), firstTextLine + (line + 1), currentText, false);
            }
            if (GameCanvas.tickCount % 10 < 5) {
                graphics.setClip(screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), images[7].getWidth(), images[7].getHeight());
                graphics.drawImage(images[7], screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            GameCanvas.tickCount = (GameCanvas.tickCount + 1) % 10;
        }
        // Returned so paint can centre the picture in the space above the box.
        return bottom;
    }

    private void drawDialog(Graphics graphics) {
        int bottom = BitmapFont.lineGap + 3 * BitmapFont.lineGap;
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(0, 0, 0);
        // Clears the box area at the bottom.
        graphics.fillRect(0, getHeight() - bottom, getWidth(), getHeight());
        StringBuffer buffer = new StringBuffer();
        // The label names one or two texts entries taken from speakers, joined by " et ". Any
        // other size leaves the label empty.
        if (speakers.size() == 1) {
            // Each speaker number indexes texts directly.
            buffer.append(texts[((Integer) speakers.elementAt(0)).intValue()] + ":");
        } else if (speakers.size() == 2) {
            buffer.append(texts[((Integer) speakers.elementAt(0)).intValue()] + " et " + texts[((Integer) speakers.elementAt(1)).intValue()] + ":");
        }
        graphics.setColor(255);
        game.font[2].drawWrapped(graphics, 0, screenHeight - bottom, screenWidth, 1, 1, buffer.toString(), false);
        textLines = game.font[0].lineCount(screenWidth - images[7].getWidth(), currentText);
        if (textLines >= firstTextLine + 3) {
            for (int line = 0; line < 3; line++) {
                graphics.setColor(0xffffff);
                game.font[0].drawWrapped(graphics, 0, screenHeight - bottom + (line + 1) * BitmapFont.lineGap, screenWidth - images[7].getWidth(), firstTextLine + (line + 1), firstTextLine + (line + 1), currentText, false);
            }
            if (GameCanvas.tickCount % 10 < 5) {
                graphics.setClip(screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), images[7].getWidth(), images[7].getHeight());
                graphics.drawImage(images[7], screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            GameCanvas.tickCount = (GameCanvas.tickCount + 1) % 10;
            return;
        }
        for (int line = 0; line < textLines; line++) {
            graphics.setColor(0xffffff);
            game.font[0].drawWrapped(graphics, 0, screenHeight - bottom + (line + 1) * BitmapFont.lineGap, screenWidth - images[7].getWidth(), firstTextLine + (line + 1), firstTextLine + (line + 1), currentText, false);
        }
        if (GameCanvas.tickCount % 10 < 5) {
            graphics.setClip(screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), images[7].getWidth(), images[7].getHeight());
            graphics.drawImage(images[7], screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        GameCanvas.tickCount = (GameCanvas.tickCount + 1) % 10;
    }

    private void handleDialogueKey(int keyCode) {
        if (keyCode == KEY_NUM5 || lastGameAction == FIRE || keyCode == KEY_NUM8) {
            // Ends the dialogue once the next pair would reach the next level's start and the last
            // page of this text is shown. Worked: level 1 starts at 6 and level 2 at 24; at
            // textIndex 16, 6 + 16 + 2 = 24 ends it.
            if (dialogueStarts[SharedState.level - 1] + textIndex + 2 >= dialogueStarts[SharedState.level]
                    && firstTextLine + 3 >= textLines) {
                firstTextLine = 0;
                if (SharedState.level != 6) {
                    setStep(14);
                    return;
                }
                setStep(25);
            } else {
                // textLines is the line count from the last drawEndingText call, so paging follows what
                // was drawn most recently.
                if (firstTextLine + 3 < textLines) {
                    firstTextLine += 3;
                    return;
                }
                speakers = new Vector();
                portraits = new Vector();
                // Next pair: the entry at textIndex holds speakers and portraits, and the one
                // after it the text.
                textIndex += 2;
                currentText = texts[dialogueStarts[SharedState.level - 1] + textIndex + 1];
                firstTextLine = 0;

                // Entry format: comma-separated indices, '|', then comma-separated indices.
                String line = texts[dialogueStarts[SharedState.level - 1] + textIndex];
                int start = -1;
                int comma = line.indexOf(",");
                int bar = line.indexOf("|");
                System.out.println(line);
                if (comma > 0 && comma < bar) {
                    // Here start holds the last comma itself, so each part begins at start + 1.
                    for (; comma >= 0 && comma < bar; comma = line.indexOf(",", start + 1)) {
                        String part = line.substring(start + 1, comma);
                        speakers.addElement(new Integer(Integer.parseInt(part)));
                        start = comma;
                    }
                    String part = line.substring(start + 1, bar);
                    speakers.addElement(new Integer(Integer.parseInt(part)));
                } else {
                    // The entry must contain '|', otherwise substring(0, -1) throws. For example,
                    // "3|7" gives speakers [3] and portraits [7].
                    String part = line.substring(0, bar);
                    speakers.addElement(new Integer(Integer.parseInt(part)));
                }

                int index = bar + 1;
                int comma2 = line.indexOf(",", index);
                System.out.println("index de , dans " + line + " \u00e0 partir de " + index + " : " + comma2);
                int end = line.length();
                System.out.println("fin,index,index2 " + end + "," + index + "," + comma2);
                // With nothing after '|', as in "4|", portraits stays empty.
                if (comma2 <= 0) {
                    if (end > index) {
                        String part = line.substring(index);
                        portraits.addElement(new Integer(Integer.parseInt(part)));
                    }
                    return;
                }
                for (; comma2 >= 0; comma2 = line.indexOf(",", index)) {
                    String part = line.substring(index, comma2);
                    portraits.addElement(new Integer(Integer.parseInt(part)));
                    index = comma2 + 1;
                }
                String part = line.substring(index, end);
                portraits.addElement(new Integer(Integer.parseInt(part)));
            }
        }
    }

    private void drawTiledBackground(Graphics g) {
        int width = images[5].getWidth();
        int height = images[5].getHeight();
        int y = 0;
        // Tile the image row by row over the whole screen.
        for (int x = 0; x < screenWidth; x += width) {
            g.drawImage(images[5], x, y, Graphics.TOP | Graphics.LEFT);
            if (x + width >= screenWidth && y <= screenHeight) {
                x = 0 - width;
                y += height;
            }
        }
    }

    private void drawSparks(Graphics g) {
        int i = 0;
        while (i < 12) {
            short frame;
            // Negative frames are delays and draw nothing; frames 0 to 4 select a fifth of
            // images[25].
            if ((frame = sparks[i][1]) >= 0) {
                short position = sparks[i][0];
                // Spark positions come from the grid that initSparks stores in particles.
                g.setClip(particles[position][0], particles[position][1], images[25].getWidth() / 5, images[25].getHeight());
                g.drawImage(images[25], particles[position][0] - frame * images[25].getWidth() / 5, particles[position][1], Graphics.TOP | Graphics.LEFT);
            }
            i++;
        }
    }

    private void initSparks() {
        // The sheet holds five frames side by side.
        int frameWidth = images[25].getWidth() / 5, frameHeight = images[25].getHeight();
        Vector<Integer> vector = new Vector<>();

        // Spawn positions on a 15x15 grid
        int column = 0;
        while (column < 15) {
            int row = 0;
            while (row < 15) {
                // Each of the 15 columns and rows is centred at (2k + 1)/30 of the screen, then
                // moved back by half a frame to centre the sprite. For example, with a width of
                // 240, column 0 lies at 8 - frameWidth/2. particles needs at least 225 rows.
                particles[column * 15 + row][0] = (short) ((column * 2 + 1) * screenWidth / 30 - frameWidth / 2);
                particles[column * 15 + row][1] = (short) ((row * 2 + 1) * screenHeight / 30 - frameHeight / 2);
                row++;
            }
            column++;
        }

        // Unique frame offsets (negative = delay before spawn)
        int delay = 0;
        // Delays 0 to -24.
        while (delay < 25) {
            vector.addElement(new Integer(-delay));
            delay++;
        }

        int spark = 0;
        while (spark < 12) {
            // Each spark takes a different delay, drawn without replacement, and a random one of
            // the 225 cells.
            short pick = (short) Math.abs(random.nextInt() % (25 - spark));
            sparks[spark][0] = (short) Math.abs(random.nextInt() % 225);
            sparks[spark][1] = (short) ((Integer) vector.elementAt(pick)).intValue();
            vector.removeElementAt(pick);
            spark++;
        }
    }

    private void updateSparks() {
        int i = 0;
        while (i < 12) {
            int j = i;
            // Java % keeps the sign, so a delay of -3 becomes -2 and counts up to 0. Frames 0 to 4
            // show, and at 5 the spark moves to a new cell with a new delay between 0 and -24.
            sparks[j][1] = (short) ((sparks[j][1] + 1) % 25);

            // When an active sprite finishes its 5-frame sheet, respawn it
            if (sparks[i][1] >= 5) {
                int k = i;
                sparks[k][0] = (short) Math.abs(random.nextInt() % 225);
                sparks[k][1] = (short) (-Math.abs(random.nextInt() % 25));
            }
            i++;
        }
    }

    private void drawEndingText(Graphics g) {
        // The same bottom box as the dialogue: four font line gaps.
        int height = BitmapFont.lineGap + 3 * BitmapFont.lineGap;

        StringBuffer text = new StringBuffer();
        // speakers holds one or two indices into texts. Any other size leaves the header empty.
        if (speakers.size() == 1) {
            int index = ((Integer) speakers.elementAt(0)).intValue();
            text.append(texts[index] + ":");
        } else if (speakers.size() == 2) {
            int index1 = ((Integer) speakers.elementAt(0)).intValue();
            int index2 = ((Integer) speakers.elementAt(1)).intValue();
            text.append(texts[index1] + " et " + texts[index2] + ":");
        }

        // Blue in RGB for the speaker header.
        g.setColor(0x000000FF);
        game.font[2].drawWrapped(g, 0, screenHeight - height, screenWidth, 1, 1, text.toString(), false);

        // The width leaves room for the indicator image, images[7]. The result is used as the
        // number of lines handleDialogueKey pages through.
        textLines = game.font[0].lineCount(screenWidth - images[7].getWidth(), currentText);

        if (textLines >= firstTextLine + 3) {
            for (int i = 0; i < 3; i++) {
                g.setColor(0x00ffffff);
                game.font[0].drawWrapped(g, 0, screenHeight - height + (i + 1) * BitmapFont.lineGap, screenWidth - images[7].getWidth(),
                        firstTextLine + (i + 1), firstTextLine + (i + 1), currentText, false);
            }

            // tickCount runs 0 to 9, so the indicator is shown on 5 frames out of every 10.
            if ((tickCount % 10) < 5) {
                g.setClip(screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), images[7].getWidth(),
                        this.images[7].getHeight());
                g.drawImage(images[7], screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            tickCount = ((tickCount + 1) % 10);

        } else {

            // draw lines of text
            for (int i = 0; i < textLines; i++) {
                g.setColor(0x00ffffff);
                game.font[0].drawWrapped(g, 0, screenHeight - height + (i + 1) * BitmapFont.lineGap, screenWidth - images[7].getWidth(),
                        firstTextLine + (i + 1), firstTextLine + (i + 1), currentText, false);
            }

            if ((tickCount % 10) < 5) {
                g.setClip(screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), images[7].getWidth(),
                        this.images[7].getHeight());
                g.drawImage(images[7], screenWidth - images[7].getWidth(), screenHeight - images[7].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            tickCount = ((tickCount + 1) % 10);
        }
        return;
    }

    private void handlePlayMenuKey(int keyCode) {
        if (keyCode != KEY_NUM5 && lastGameAction != FIRE) {
            if (keyCode == KEY_NUM2 || lastGameAction == UP) {
                // Up wraps to the last row.
                --selectedIndex;
                if (selectedIndex < 0) {
                    selectedIndex = playMenuIds.length - 1;
                    return;
                }
            } else if (keyCode == KEY_NUM8 || lastGameAction == DOWN) {
                int length = playMenuIds.length;
                selectedIndex = (selectedIndex + 1) % length;
            }
        } else {
            switch (selectedIndex) {
                case 0:
                    // Story: a saved game in progress opens the story menu, otherwise the
                    // new-story screen.
                    this.menuMode = 0;
                    if (game.pref.inProgress) {
                        setStep(STEP_STORY);
                    } else {
                        setStep(13);
                    }
                    break;
                case 1:
                    this.menuMode = 1;

                    // The names of the unlocked levels (label 49 and upward), then No and Yes for timed mode.
                    levelSelectValues = new int[game.pref.unlockedLevels + 2];

                    for (int j = 0; j < game.pref.unlockedLevels; j++) {
                        levelSelectValues[j] = 49 + j;
                    }
                    // Worked: 3 unlocked levels give values [49, 50, 51, 4, 3] and counts [3, 2,
                    // 0], so row 0 cycles the levels and row 1 the two timed-mode values.
                    levelSelectValues[game.pref.unlockedLevels] = 4;
                    levelSelectValues[game.pref.unlockedLevels + 1] = 3;

                    levelSelectCounts = new int[3];

                    levelSelectCounts[0] = game.pref.unlockedLevels;
                    levelSelectCounts[1] = 2;
                    levelSelectCounts[2] = 0;

                    // setStep copies levelSelectCounts into optionCounts, so the rebuild above
                    // must come first.
                    setStep(23);
                    break;
                case 2:
                    setStep(STEP_MAIN_MENU);
                    break;
                default:
                    break;
            }
        }
        return;
    }

    private void drawTwoHalves(Graphics g) {
        // Screens are checked in order of precedence: restart question, quit question, pause menu, then play.
        if (restartAsked) {
            drawLevelQuestion(g, RESTART_QUESTION_ID);
            return;
        }

        if (quitAsked) {
            drawLevelQuestion(g, 19);
            return;
        }

        // While paused, only the pause menu is drawn.
        if (paused) {
            drawPauseMenu(g);
            return;
        }

        // While playing, the map shows in two copies and the upper and lower object sets are drawn
        // separately.
        if (!levelComplete) {
            drawTwoHalvesMap(g);
            drawTwoHalvesObjects(g);
            drawTwoHalvesCursor(g);
            drawStatusBar(g);
            drawNameList(g);

            if (activeParticles > 0)
                drawParticles(g);

            if (hintShown && !hintBurst && hintCount < 12) {
                // This is the time past a 30 s wait after hintTime. The loop counts started
                // 10-second steps; for example, 25000 ms gives j = 3, and 0 or less gives j = 0,
                // so nothing is drawn.
                long i = playTime - (hintTime + 30000L);

                int j = 0;
                g.setClip(screenWidth - images[27].getWidth(), 0, images[27].getWidth(), images[27].getHeight() / 5);

                while (i > j * 10000) {
                    j++;
                }

                if (j > 0)
                    g.drawImage(images[27], screenWidth - images[27].getWidth(), 0 - (5 - j + 1) * images[27].getHeight() / 5, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                return;
            }
        } else if (endPhase < 0) {
            drawTwoHalvesMap(g);
            drawTwoHalvesObjects(g);
            drawTwoHalvesCursor(g);
            drawStatusBar(g);
            drawNameList(g);

            if (activeParticles > 0)
                drawParticles(g);

            drawTwoHalvesEnd(g);
        } else {
            // From phase 0 the single full map is drawn with all objects under the level-end
            // picture.
            drawMap(g);
            drawObjects(g);
            drawCursor(g);
            drawStatusBar(g);
            drawNameList(g);
            drawTwoHalvesEnd(g);
        }
    }

    private void drawTwoHalvesMap(Graphics g) {
        // Upper copy: clip to the top half of the play area and draw the four quarters.
        g.setClip(0, 0, screenWidth, (screenHeight - topBarHeight - bottomBarHeight) / 2);
        g.drawImage(poolImages[0], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(poolImages[1], offsetX + poolImages[0].getWidth(), offsetY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(poolImages[2], offsetX, offsetY + poolImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(poolImages[3], offsetX + poolImages[2].getWidth(), offsetY + poolImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);

        // Lower copy: the same quarters, shifted down by half the play area and clipped to it.
        g.setClip(0, (screenHeight - topBarHeight - bottomBarHeight) / 2, screenWidth, (screenHeight - topBarHeight - bottomBarHeight) / 2);
        g.drawImage(poolImages[0], offsetX, offsetY + (screenHeight - (topBarHeight + bottomBarHeight)) / 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(poolImages[1], offsetX + poolImages[0].getWidth(), offsetY + (screenHeight - (topBarHeight + bottomBarHeight)) / 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(poolImages[2], offsetX, offsetY + (screenHeight - (topBarHeight + bottomBarHeight)) / 2 + poolImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(poolImages[3], offsetX + poolImages[2].getWidth(), offsetY + (screenHeight - (topBarHeight + bottomBarHeight)) / 2 + poolImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    private void drawTwoHalvesObjects(Graphics g) {
        int aboveCount = missingAbove.size();
        int belowCount = missingBelow.size();

        // Objects of the upper half, clipped at the middle line
        for (int k = 0; k <= aboveCount; k++) {
            // Indices in missingAbove are objects left out of the upper half. The objects between
            // consecutive breaks are drawn, so the breaks must be ascending and below objectCount.
            int from = k != 0 ? ((Integer) missingAbove.elementAt(k - 1)).intValue() : -1;
            int to = k != aboveCount ? ((Integer) missingAbove.elementAt(k)).intValue() : objectCount;

            for (int index = from + 1; index < to; index++) {
                int srcX = ((int[]) objects.elementAt(index))[0];
                int srcY = ((int[]) objects.elementAt(index))[1];
                int drawX = ((int[]) objects.elementAt(index))[4] + offsetX;
                int drawY = ((int[]) objects.elementAt(index))[5] + offsetY;

                // Fully above the middle line: drawn whole. Crossing it: clipped at the line.
                // Wholly below: not drawn in the upper copy.
                if (drawY + ((int[]) objects.elementAt(index))[3] <= (screenHeight - topBarHeight - bottomBarHeight) / 2) {
                    g.setClip(drawX, drawY, ((int[]) objects.elementAt(index))[2], ((int[]) objects.elementAt(index))[3]);
                    g.drawImage(poolImages[index + 4], drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
                } else if (drawY < (screenHeight - topBarHeight - bottomBarHeight) / 2) {
                    int visibleHeight = (screenHeight - topBarHeight - bottomBarHeight) / 2 - drawY;
                    g.setClip(drawX, drawY, ((int[]) objects.elementAt(index))[2], visibleHeight);
                    g.drawImage(poolImages[index + 4], drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Objects of the lower half, clipped at the middle line
        for (int k = 0; k <= belowCount; k++) {
            // missingBelow lists the objects left out of the lower half, by the same rule as
            // missingAbove.
            int from = k != 0 ? ((Integer) missingBelow.elementAt(k - 1)).intValue() : -1;
            int to = k != belowCount ? ((Integer) missingBelow.elementAt(k)).intValue() : objectCount;

            for (int index = from + 1; index < to; index++) {
                int srcX = ((int[]) objects.elementAt(index))[0];
                int srcY = ((int[]) objects.elementAt(index))[1];
                int drawX = ((int[]) objects.elementAt(index))[4] + offsetX;
                int drawY = ((int[]) objects.elementAt(index))[5] + offsetY + (screenHeight - topBarHeight - bottomBarHeight) / 2;

                // Lower copy: objects starting below the middle are drawn whole, and those
                // crossing it show only the part below the line.
                if (drawY >= (screenHeight - topBarHeight - bottomBarHeight) / 2) {
                    g.setClip(drawX, drawY, ((int[]) objects.elementAt(index))[2], ((int[]) objects.elementAt(index))[3]);
                    g.drawImage(poolImages[index + 4], drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
                } else if (drawY + ((int[]) objects.elementAt(index))[3] > (screenHeight - topBarHeight - bottomBarHeight) / 2) {
                    int visibleHeight = drawY + ((int[]) objects.elementAt(index))[3] - (screenHeight - topBarHeight - bottomBarHeight) / 2;
                    int middleY = (screenHeight - topBarHeight - bottomBarHeight) / 2;
                    int hiddenHeight = ((int[]) objects.elementAt(index))[3] - visibleHeight;
                    g.setClip(drawX, middleY, ((int[]) objects.elementAt(index))[2], visibleHeight);
                    g.drawImage(poolImages[index + 4], drawX - srcX, middleY - hiddenHeight - srcY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private void drawTwoHalvesCursor(Graphics g) {
        // images[20] holds cursorFrameCount frames side by side. The same frame is drawn a second
        // time half a play area higher.
        g.setClip(cursorX, cursorY, images[20].getWidth() / cursorFrameCount, images[20].getHeight());
        // cursorY lies in the lower copy, so the second draw repeats the cursor in the upper copy.
        g.drawImage(images[20], cursorX - cursorFrame * (images[20].getWidth() / cursorFrameCount), cursorY, Graphics.TOP | Graphics.LEFT);

        g.setClip(cursorX, cursorY - (screenHeight - (topBarHeight + bottomBarHeight)) / 2, images[20].getWidth() / cursorFrameCount, images[20].getHeight());
        g.drawImage(images[20], cursorX - cursorFrame * (images[20].getWidth() / cursorFrameCount), cursorY - (screenHeight - (topBarHeight + bottomBarHeight)) / 2, Graphics.TOP | Graphics.LEFT);
    }

    private void drawTwoHalvesEnd(Graphics g) {
        // Follows drawLevel's phases: before phase 0 the find's effects finish, phases 0 and 1
        // show the level-complete picture with particles, 2 to 18 the picture alone, and later
        // phases play the remaining effects.
        if (endPhase < 0) {
            if (activeParticles > 0)
                drawParticles(g);

            // tickCount counts up to 20 and then stops, so the sequence ends. It is reset to 0
            // when the level ends.
            if (tickCount < 20)
                tickCount++;
            else
                return;
        } else if (endPhase < 2) {
            g.setClip(screenWidth / 2 - images[23].getWidth() / 2, (screenHeight - topBarHeight - bottomBarHeight) / 2 - images[23].getHeight() / 2,
                    images[23].getWidth(), images[23].getHeight());
            g.drawImage(images[23], screenWidth / 2 - images[23].getWidth() / 2, (screenHeight - topBarHeight - bottomBarHeight) / 2 - images[23].getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);

            drawParticles(g);
        } else if (endPhase < 19) {
            g.setClip(screenWidth / 2 - images[23].getWidth() / 2, (screenHeight - topBarHeight - bottomBarHeight) / 2 - images[23].getHeight() / 2,
                    images[23].getWidth(), images[23].getHeight());
            g.drawImage(images[23], screenWidth / 2 - images[23].getWidth() / 2, (screenHeight - topBarHeight - bottomBarHeight) / 2 - images[23].getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);
        } else if (foundFrame >= 5 && activeParticles <= 0 && tickCount >= 20) {
            return;
        } else {

            if (activeParticles > 0)
                drawParticles(g);
            if (tickCount < 20) {
                // The find animation appears only during frames 11 to 19 of that count.
                if (tickCount > 10) {
                    drawGetAnimation(g);
                }

                tickCount++;
            } else
                return;
        }
    }

    private void handleTwoHalvesKey(int keyCode) {
        System.out.println("STEP_GAME RightSK == " + rightSoftKey);

        if (restartAsked) {
            handleRestartKey(keyCode);
        } else if (quitAsked) {
            handleQuitKey(keyCode);
        } else if (paused) {
            handlePauseKey(keyCode);
        } else {
            if (keyCode == KEY_NUM6 || lastGameAction == RIGHT) { // 5 = right
                this.keyStates[0] = false;
                this.keyStates[1] = true;
                this.keyStates[2] = false;
                this.keyStates[3] = false;
            } else if (keyCode == KEY_NUM4 || lastGameAction == LEFT) { // 2 = left
                this.keyStates[0] = false;
                this.keyStates[1] = false;
                this.keyStates[2] = false;
                this.keyStates[3] = true;
            } else if (keyCode == KEY_NUM2 || lastGameAction == UP) { // 1 = up
                this.keyStates[0] = true;
                this.keyStates[1] = false;
                this.keyStates[2] = false;
                this.keyStates[3] = false;
            } else if (keyCode == KEY_NUM8 || lastGameAction == DOWN) { // 6 = down
                this.keyStates[0] = false;
                this.keyStates[1] = false;
                this.keyStates[2] = true;
                this.keyStates[3] = false;
            } else if (keyCode == KEY_NUM5 || lastGameAction == FIRE) { // 8 = press
                int pick, particle;

                this.keyStates[0] = false;
                this.keyStates[1] = false;
                this.keyStates[2] = false;
                this.keyStates[3] = false;

                // mapCursor[1] includes half the play area, so it is subtracted to get a map y for
                // the object rectangles. pickMissingAt sets findX and findY itself.
                if ((pick = pickMissingAt(this.mapCursor[0], this.mapCursor[1] - (screenHeight - topBarHeight - bottomBarHeight) / 2)) >= 0) {

                    recordFound(pick);
                    playMusic(1);

                    if (pick == hintTarget) {
                        hintBurst = false;
                        // Backdating hintTime by 30000 ms makes the hint timer in drawTwoHalves
                        // start counting from zero at once, instead of after a 30 s wait.
                        hintTime = playTime - 30000L;
                    }

                    activeParticles = 0;
                    for (particle = 0; particle < particleCount; particle++) {
                        spawnParticle(findX, findY);
                    }

                    foundCount++;

                    buildObjectNames();

                    // The level ends once every object has been found. Phase -2 starts the ending
                    // sequence, and tickCount is reset because drawTwoHalvesEnd counts it up to 20.
                    if (hiddenCount == foundCount) {
                        levelComplete = true;
                        recordBestTime();

                        activeParticles = 0;
                        tickCount = 0;
                        foundFrame = 0;
                        endPhase = -2;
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
            stopMusic();
        } // end try
        catch (Exception e) {
            e.printStackTrace();
        }


        // Open the midi stream for the selected track.
        if (musicId == 0) {
            // Track 0 is sound1.mid; any other id plays sound2.mid.
            tuneStream = getClass().getResourceAsStream("/midi/sound1.mid");
        } else {
            tuneStream = getClass().getResourceAsStream("/midi/sound2.mid");
        }

        // Create the player.
        try {
            audioPlayer = Manager.createPlayer(tuneStream, "audio/midi");
            // The listener receives this canvas.
            audioPlayer.addPlayerListener(new PlayerEventListener(this));
            // realize prepares the player before looping is set and playback starts.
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

    public final void stopMusic() {
        try {
            if (audioPlayer != null) {
                // Stops playback, then closes the player and its resource stream.
                audioPlayer.stop();
                try {
                    // close has its own catch, so audioPlayer is still set to null when only
                    // close fails.
                    audioPlayer.close();
                    tuneStream.close();
                } // end try
                catch (Exception e) {
                    e.printStackTrace();
                }
                // With audioPlayer set to null, later calls to stopMusic do nothing until playMusic
                // creates a new player.
                audioPlayer = null;
            }
        } // end try
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void restart() {
        // reset ends and joins the old loop before a new thread starts.
        this.running = true;
        reset();
        start();
    }

    // Ends the loop that runs, if any, and prepares a fresh one, so that only one loop ever runs
    private void reset() {
        // The old thread is joined unless the caller is that thread, since a thread joining itself
        // never returns.
        Thread old = gameThread;
        // Clearing running lets the old run loop, and any loadLevel loop, exit.
        this.running = false;
        try {
            if (old != Thread.currentThread()) {
                old.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.running = true;
        // A new Thread object is needed because a finished thread cannot be started again.
        gameThread = new Thread(this);
    }

    private void start() {
        gameThread.start();
    }

    // Fills the whole screen with one colour and centres the image on it
    private void drawImageScreen(Graphics g, int color, Image image) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(color);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Centred on both axes by the anchor flags.
        g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    // Draws the region {x, y, w, h} of the image at the given position
    private static final void drawRegion(Graphics g, Image img, int[] rect, int x, int y) {
        g.setClip(x, y, rect[2], rect[3]);
        // Clipping to the destination rectangle and shifting the whole image by the source offset
        // draws only the region. The clip stays narrowed afterwards, so callers reset it.
        g.drawImage(img, x - rect[0], y - rect[1], Graphics.TOP | Graphics.LEFT);
    }

    private int getMenuWidth(int ids[])
    {
        int max = 0;
        for (int i = 0; i < ids.length; i++) {
            // Widest label among ids.
            max = Math.max(max, game.font[0].stringWidth(BitmapFont.strings[ids[i]]));
        }
        return max;
    }

    private int getMenuTotalWidth(int ids[])
    {
        int width = getMenuWidth(ids);
        // The width is capped so the menu keeps sideMargin on each side of the screen.
        width = Math.min(getWidth() - sideMargin * 2, width + edgeMargin * 2);
        int height = 0;
        if (spriteRects[2][2] != 0) {
            // round up to whole tiles
            height = width / spriteRects[2][2] + ((width % spriteRects[2][2] != 0) ? 1 : 0);
        }
        // Worked: text 100 with edgeMargin 5 gives 110, rounded up to five 24-pixel tiles (120),
        // plus two 36-pixel corners: 192.
        return height * spriteRects[2][2] + spriteRects[4][2] + spriteRects[5][2];
    }

    private int getMenuSubWidth(int labelIds[], int values[], int counts[])
    {
        int width = 0;
        int count = 0;
        int count2;
        // Without labelIds, a row is the value plus both arrows and two spacings. With labelIds,
        // the label, colon, gap and a third spacing share the row, and items without values count
        // only their label.
        for (count2 = 0; count2 < counts.length; count2++) {
            if (counts[count2] <= 0) {
                if (labelIds != null) {
                    width = Math.max(width, game.font[0].stringWidth(BitmapFont.strings[labelIds[count2]]));
                }
                continue;
            }
            for (int j = 0; j < counts[count2]; j++) {
                if (labelIds == null) {
                    width = Math.max(width,
                            game.font[0].stringWidth(BitmapFont.strings[values[j + count]]) +
                            spriteRects[12][2] + spriteRects[13][2] + (Constants.screenMargin << 1));
                } else {
                    width = Math.max(width,
                            game.font[0].stringWidth(BitmapFont.strings[labelIds[count2]]) +
                            game.font[0].stringWidth(BitmapFont.strings[values[j + count]]) +
                            spriteRects[12][2] + spriteRects[13][2] +
                            Constants.screenMargin * 3 + Constants.gap + game.font[0].charWidth(':'));
                }
            }
            // count walks the flat values array to the start of the next row's block.
            count += counts[count2];
        }
        // Same cap and tile rounding as getMenuTotalWidth.
        width = Math.min(screenWidth - (sideMargin << 1), width + (edgeMargin << 1));
        count2 = 0;
        if (spriteRects[2][2] != 0) {
            count2 = width / spriteRects[2][2] + ((width % spriteRects[2][2] != 0) ? 1 : 0);
        }
        return count2 * spriteRects[2][2] + spriteRects[4][2] + spriteRects[5][2];
    }

    private static int countOptionRows(int counts[])
    {
        // Counts rows with a non-zero count, the rows that take two lines in drawOptionMenu's
        // normal layout.
        int content = 0;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] != 0) {
                content++;
            }
        }
        return content;
    }

    private void drawOptionMenu(Graphics g, Image image, int ids[], int top, int selected, int values[], int counts[], int choices[], int mode)
    {
        menuLines = 0;
        menuWidth = 0;
        // Worked: pauseCounts {0, 2, 0, 0} gives 1 * 2 + 3 = 5 lines.
        menuLines = (countOptionRows(counts) << 1) + (ids.length - countOptionRows(counts));
        // Wide enough for both the labels and the widest value row.
        menuWidth = Math.max(getMenuTotalWidth(ids),
                getMenuSubWidth(null, values, counts));
        // Same total height formula as drawMenu.
        boxHeight = top + bottomMargin + lineHeight * menuLines +
                spriteRects[4][3] + spriteRects[5][3];
        // values get their own line below the label while the menu fits on screen
        boolean valuesBelow;
        int startY;
        if (boxHeight > screenHeight) {
            if (boxHeight - top <= screenHeight) {
                valuesBelow = true;
                // Shift binds looser than minus, so this is (screenHeight - (boxHeight - top)) / 2.
                startY = screenHeight - (boxHeight - top) >> 1;
            } else {
                // When the box does not fit even without top, values go beside their labels and
                // each item takes one line.
                valuesBelow = false;
                menuLines = ids.length;
                menuWidth = getMenuSubWidth(ids, values, counts);
                startY = top + (screenHeight - boxHeight >> 1);
            }
        } else {
            valuesBelow = true;
            startY = top + (screenHeight - boxHeight >> 1);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        drawFrame(g, image, screenWidth - menuWidth >> 1, startY,
                menuWidth, menuLines);
        int valueIndex = 0;
        int textY = startY + (lineHeight - BitmapFont.lineGap >> 1) + spriteRects[4][3];
        // This starts one line above the first row because the loop adds lineHeight before each
        // use. In the two-line layout an item with values adds a second line, so its highlight
        // lands on the value line.
        int rowY = startY + spriteRects[4][3] - lineHeight;
        for (int j = 0; j < ids.length; j++) {
            rowY += lineHeight;
            if (counts[j] > 0 && valuesBelow) {
                rowY += lineHeight;
            }
            // A single-item list gets no highlight.
            if (j == selected
                    && ids.length != 1) {
                if (mode == 0) {
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(0x0);
                    g.fillRect((screenWidth - menuWidth >> 1) + spriteRects[4][2], rowY, menuWidth - spriteRects[4][2] - spriteRects[5][2], lineHeight);
                }
                else if (mode == 1) {
                    drawRegion(g, images[1], spriteRects[15], (getWidth() - menuWidth) / 2, rowY);
                    int fillX = 0;
                    int tiles = (menuWidth - spriteRects[15][2] - spriteRects[16][2]) / spriteRects[2][2];
                    for (int tile = 0; tile < tiles; tile++) {
                        drawRegion(g, images[1], spriteRects[17], (getWidth() - menuWidth) / 2 + spriteRects[4][2] + fillX, rowY);
                        fillX += spriteRects[14][2];
                    }
                    drawRegion(g, images[1], spriteRects[16], fillX + (getWidth() - menuWidth) / 2 + spriteRects[4][2], rowY);
                }
            }
            if (counts != null && counts[j] > 0) {
                if (!valuesBelow) {
                    // The values array is flat: each item with values owns a block of counts[j]
                    // entries, and choices[j] picks one inside it. With counts {0, 3, 2}
                    // and choices[2] = 1 this reads values[3 + 1]. Items with no values own no
                    // entries, so valueIndex only advances for items that have values.
                    int x = screenWidth - (game.font[0].stringWidth(BitmapFont.strings[ids[j]] + BitmapFont.strings[values[valueIndex + choices[j]]])
                            + Constants.gap + game.font[0].charWidth(':') +
                            spriteRects[12][2] + spriteRects[13][2] + Constants.screenMargin * 3) >> 1;
                    game.font[0].drawString(g, x, textY, BitmapFont.strings[ids[j]] + ":");
                    x += game.font[0].stringWidth(BitmapFont.strings[ids[j]]) + Constants.gap + game.font[0].charWidth(':') + Constants.screenMargin;
                    drawRegion(g, image, spriteRects[12], x, textY + (BitmapFont.lineGap >> 1) - (spriteRects[12][3] >> 1));
                    x += spriteRects[12][2] + Constants.screenMargin;
                    game.font[0].drawString(g, x, textY, BitmapFont.strings[values[valueIndex + choices[j]]]);
                    x += game.font[0].stringWidth(BitmapFont.strings[values[valueIndex + choices[j]]]) + Constants.screenMargin;
                    drawRegion(g, image, spriteRects[13], x, textY + (BitmapFont.lineGap >> 1) - (spriteRects[12][3] >> 1));
                    valueIndex += counts[j];
                    textY += lineHeight;
                } else {
                    // Two-line layout: the label centred, then arrows and value on the next line,
                    // with each arrow pushed 10 pixels outward.
                    int x = screenWidth - (game.font[0].stringWidth(BitmapFont.strings[values[valueIndex + choices[j]]])
                            + spriteRects[12][2] + spriteRects[13][2] + (Constants.screenMargin << 1)) >> 1;
                    game.font[0].drawCentered(g, screenWidth >> 1, textY, BitmapFont.strings[ids[j]] + ":");
                    textY += lineHeight;
                    drawRegion(g, image, spriteRects[12], x - 10, textY + (BitmapFont.lineGap >> 1) - (spriteRects[12][3] >> 1));
                    x += spriteRects[12][2] + Constants.screenMargin;
                    game.font[0].drawString(g, x, textY, BitmapFont.strings[values[valueIndex + choices[j]]]);
                    x += game.font[0].stringWidth(BitmapFont.strings[values[valueIndex + choices[j]]]) + Constants.screenMargin;
                    drawRegion(g, image, spriteRects[13], x + 10, textY + (BitmapFont.lineGap >> 1) - (spriteRects[12][3] >> 1));
                    valueIndex += counts[j];
                    textY += lineHeight;
                }
            } else {
                // Rows without values show only their label.
                game.font[0].drawCentered(g, screenWidth >> 1, textY, BitmapFont.strings[ids[j]]);
                textY += lineHeight;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }
        
    // Draws a tiled frame of the given width and number of lines
    private void drawFrame(Graphics g, Image image, int x, int y, int width, int height)
    {
        // The height here is a line count, not pixels; pixelHeight is the full pixel height including the
        // top and bottom corners. Four lines of 16 with 8-pixel corners give 80.
        int pixelHeight = height * lineHeight + spriteRects[4][3] + spriteRects[6][3];
        // Whole top-edge tiles between the corners; the flush tile below covers what is left.
        int tiles = (width - spriteRects[4][2] - spriteRects[5][2]) / spriteRects[2][2];
        for (int i = 0; i < height; i++) {
            for (int tile = 0; tile < tiles; tile++) {
                drawRegion(g, image, spriteRects[14], x + spriteRects[4][2] + tile * spriteRects[14][2], y + spriteRects[4][3] + i * spriteRects[14][3]);
            }
            // One more fill tile is placed flush with the right edge to cover what the whole-tile
            // count in tiles leaves over.
            drawRegion(g, image, spriteRects[14], x + width - spriteRects[1][2] - spriteRects[14][2], y + spriteRects[4][3] + i * spriteRects[14][3]);
        }
        // Side edges, one tile per line.
        for (int i = 0; i < height; i++) {
            drawRegion(g, image, spriteRects[0], x, y + spriteRects[4][3] + i * spriteRects[0][3]);
            drawRegion(g, image, spriteRects[1], x + width - spriteRects[1][2], y + spriteRects[5][3] + i * spriteRects[1][3]);
        }
        // Top and bottom edges, one tile per column.
        for (int i = 0; i < tiles; i++) {
            drawRegion(g, image, spriteRects[2], x + spriteRects[4][2] + i * spriteRects[2][2], y);
            drawRegion(g, image, spriteRects[3], x + spriteRects[4][2] + i * spriteRects[3][2], y + pixelHeight - spriteRects[3][3]);
        }
        // One more top and bottom tile, flush with the right corner, covers the remainder.
        drawRegion(g, image, spriteRects[2], x + width - spriteRects[1][2] - spriteRects[3][2], y);
        drawRegion(g, image, spriteRects[3], x + width - spriteRects[1][2] - spriteRects[3][2], y + pixelHeight - spriteRects[3][3]);
        // Corners go last, over the edge ends.
        drawRegion(g, image, spriteRects[4], x, y);
        drawRegion(g, image, spriteRects[5], x + width - spriteRects[5][2], y);
        drawRegion(g, image, spriteRects[6], x, y + pixelHeight - spriteRects[6][3]);
        drawRegion(g, image, spriteRects[7], x + width - spriteRects[7][2], y + pixelHeight - spriteRects[7][3]);
    }

    private void drawMenu(Graphics g, Image image, int ids[], int top, int selected, int mode)
    {
        // menuWidth stays in the field after drawing.
        menuWidth = getMenuTotalWidth(ids);
        // Centres the box in the height between top and bottomMargin; computeLayout uses the same
        // arithmetic, so touch rows match.
        int boxY = top + (getHeight() - (top + bottomMargin + lineHeight * ids.length + spriteRects[4][3] + spriteRects[5][3])) / 2;
        g.setClip(0, 0, getWidth(), getHeight());
        drawFrame(g, image, (getWidth() - menuWidth) / 2, boxY, menuWidth, ids.length);
        for (int row = 0; row < ids.length; row++) {
            if (row == selected) {
                // Mode 0: a black row with frameColor lines at its top and bottom.
                if (mode == 0) {
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(0x0);
                    g.fillRect((getWidth() - menuWidth) / 2 + spriteRects[4][2], boxY + lineHeight * row + spriteRects[4][3], menuWidth - spriteRects[4][2] - spriteRects[5][2], lineHeight);
                    g.setColor(frameColor);
                    g.drawLine((getWidth() - menuWidth) / 2 + spriteRects[4][2], boxY + lineHeight * row + spriteRects[4][3], (getWidth() - menuWidth) / 2 + spriteRects[4][2] + menuWidth - (spriteRects[4][2] + spriteRects[5][2]) - 1, boxY + lineHeight * row + spriteRects[4][3]);
                    g.drawLine((getWidth() - menuWidth) / 2 + spriteRects[4][2], boxY + lineHeight * row + spriteRects[4][3] + lineHeight, (getWidth() - menuWidth) / 2 + spriteRects[4][2] + menuWidth - (spriteRects[4][2] + spriteRects[5][2]) - 1, boxY + lineHeight * row + spriteRects[4][3] + lineHeight);
                } else if (mode == 1) {
                    // Mode 1: left piece, then middle pieces stepping by the fill tile width, then
                    // the right piece.
                    drawRegion(g, images[1], spriteRects[15], (getWidth() - menuWidth) / 2, boxY + lineHeight * row + spriteRects[4][3]);
                    int fillX = 0;
                    int tiles = (menuWidth - spriteRects[15][2] - spriteRects[16][2]) / spriteRects[2][2];
                    for (int tile = 0; tile < tiles; tile++) {
                        drawRegion(g, images[1], spriteRects[17], (getWidth() - menuWidth) / 2 + spriteRects[4][2] + fillX, boxY + lineHeight * row + spriteRects[4][3]);
                        fillX += spriteRects[14][2];
                    }
                    drawRegion(g, images[1], spriteRects[16], fillX + (getWidth() - menuWidth) / 2 + spriteRects[4][2], boxY + lineHeight * row + spriteRects[4][3]);
                }
            }
            // The label is centred horizontally and vertically in its row.
            game.font[0].drawCentered(g, getWidth() / 2, boxY + lineHeight * row + (lineHeight - BitmapFont.lineGap) / 2 + spriteRects[4][3], BitmapFont.strings[ids[row]]);
        }
    }

    // Draws a full-width title bar with the wrapped message and returns its height
    private int drawTitleBar(Graphics g, String message, int y)
    {
        int lines = game.font[0].lineCount(screenWidth, message);
        // Worked: two lines with lineGap 14 and padding 3 give a 34-pixel bar.
        int barHeight = BitmapFont.lineGap * lines + (padding << 1);
        g.setClip(0, y, screenWidth, screenHeight);
        Image image = this.images[1];
        int srcX = spriteRects[17][0];
        int srcY = spriteRects[17][1];
        int srcW = spriteRects[17][2];
        int srcH = spriteRects[17][3];
        int rowY = y;
        int rowHeight = srcH;
        // Rows of the spriteRects[17] tile fill the bar, and the last row is cut. Worked: a
        // 34-pixel bar with 35-pixel tiles is one row cut to 34.
        for (int filled = 0; filled < barHeight; filled += rowHeight) {
            if (rowHeight <= barHeight - filled) {
                drawTiledRow(g, image, srcX, srcY, srcW, srcH, 0, rowY, screenWidth);
            } else {
                rowHeight = srcH = barHeight - filled;
                drawTiledRow(g, image, srcX, srcY, srcW, srcH, 0, rowY, screenWidth);
            }
            rowY += rowHeight;
        }
        // This offset always equals padding, because barHeight is the text height plus twice padding.
        int posY = y + (barHeight - lines * BitmapFont.lineGap >> 1);
        // Text is centred and wrapped at the full width.
        game.font[0].drawWrapped(g, screenWidth >> 1, posY, screenWidth, 1, lines, message, true);
        g.setClip(0, 0, screenWidth, screenHeight);
        // This is the same colour as frameColor (0x005F02).
        g.setColor(0, 95, 2);
        g.drawLine(0, y, screenWidth, y);
        // The bottom line sits at y + barHeight, one pixel below the bar's height. This is why
        // drawTextBox adds 1 to the returned value.
        g.drawLine(0, y + barHeight, screenWidth, y + barHeight);
        return barHeight;
    }

    private static void drawClipped(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y)
    {
        // Clips to the destination and shifts by the source offset, as drawRegion does.
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    // Repeats the image region horizontally until totalWidth is covered
    private static void drawTiledRow(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int totalWidth)
    {
        // Worked: a 24-pixel tile over 100 pixels draws four whole tiles and one of 4 pixels.
        int len = width;
        for (int i = 0; i < totalWidth; i += len) {
            if (len <= totalWidth - i) {
                drawClipped(g, image, srcX, srcY, width, height, x, y);
            } else {
                len = width = totalWidth - i;
                drawClipped(g, image, srcX, srcY, width, height, x, y);
            }
            x += len;
        }
    }

    private void initTextScroll(int numItems, int titleIndex)
    {
        // Lines are counted at the same wrap width drawTextBox uses.
        this.scrollLines = game.font[0].lineCount(getWidth() - 2 * edgeInset - spriteRects[11][2], BitmapFont.strings[titleIndex]);
        this.scrollBoxHeight = numItems;
        this.scrollVisible = (this.scrollBoxHeight - 1) / BitmapFont.lineGap;
        this.scrollFirst = 1;
        this.scrollLast = this.scrollVisible;
    }

    private void drawTextBox(Graphics g, int height, int titleId, int textId, int firstLine, int lastLine, int visibleLines, int totalLines)
    {
        // Title height plus one, for the title's bottom line.
        titleHeight = drawTitleBar(g, BitmapFont.strings[titleId], headerHeight) + 1;
        boxHeight = height;
        int boxY = images[2].getHeight() + titleHeight;
        // The box extends padding past both sides, so its side borders are off screen.
        int boxX = -padding;
        int boxWidth = getWidth() + 2 * padding;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x0);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(frameColor);
        // Three nested outlines: frameColor, black, frameColor.
        g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
        g.setColor(0);
        g.drawRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
        g.setColor(frameColor);
        g.drawRect(boxX + 2, boxY + 2, boxWidth - 5, boxHeight - 5);
        g.setColor(0xffffff);
        // Draws lines firstLine to lastLine of the text, counted from 1.
        game.font[0].drawWrapped(g, edgeInset, images[2].getHeight() + titleHeight + padding,
                getWidth() - 2 * edgeInset - spriteRects[11][2], firstLine, lastLine, BitmapFont.strings[textId], false);
        // The scroll bar appears only when the text has more lines than fit.
        if (totalLines > visibleLines) {
            // scroll bar with its thumb and the up and down arrows
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(frameColor);
            g.drawLine(getWidth() - spriteRects[10][2] / 2 - 2, images[2].getHeight() + titleHeight + padding,
                    getWidth() - spriteRects[10][2] / 2 - 2, images[2].getHeight() + titleHeight - padding + boxHeight - 1);
            g.setColor(frameColor);
            // The thumb offset is a whole percentage of the track. On a 100-pixel track with firstLine 3
            // and visibleLines 1, totalLines 10, that is 20% or 20 pixels, and the thumb is 10 pixels tall, never
            // less than 1.
            g.fillRect(getWidth() - spriteRects[10][2] / 2 - 3,
                    images[2].getHeight() + titleHeight + padding + spriteRects[10][3] +
                    (boxHeight - 2 * spriteRects[10][3] - 2 * padding) * ((firstLine - 1) * 100 / (totalLines - visibleLines + 1)) / 100,
                    3,
                    (Math.max(1, (boxHeight - 2 * spriteRects[10][3] - 2 * padding) / (totalLines - visibleLines + 1))));
            // Up arrow at the top of the bar, down arrow at the bottom.
            g.setClip(getWidth() - spriteRects[10][2] - 1, images[2].getHeight() + titleHeight + padding, spriteRects[10][2], spriteRects[10][3]);
            g.drawImage(images[1], getWidth() - spriteRects[10][2] - spriteRects[10][0] - 1,
                    images[2].getHeight() + titleHeight + padding - spriteRects[10][1], Graphics.TOP | Graphics.LEFT);
            g.setClip(getWidth() - spriteRects[11][2] - 1, images[2].getHeight() + titleHeight - padding + boxHeight - spriteRects[11][3],
                    spriteRects[11][2], spriteRects[11][3]);
            g.drawImage(images[1], getWidth() - spriteRects[11][2] - spriteRects[11][0] - 1,
                    images[2].getHeight() + titleHeight - padding + boxHeight - spriteRects[11][3] - spriteRects[11][1], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    private void holdScrollUp()
    {
        // The time is stored only on the first call while not dragging; later calls keep it until
        // upKeyHeld is cleared.
        if (!this.dragging) {
            if (!this.upKeyHeld) {
                this.upKeyHeld = true;
                this.lastKeyTime = System.currentTimeMillis();
            }
        }
    }
    
    private void holdScrollDown()
    {
        if (!this.dragging) {
            // This shares lastKeyTime with holdScrollUp, so whichever flag is set later overwrites
            // the earlier time.
            if (!this.downKeyHeld) {
                this.downKeyHeld = true;
                this.lastKeyTime = System.currentTimeMillis();
            }
        }
    }
}
