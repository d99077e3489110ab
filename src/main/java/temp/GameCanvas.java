package temp;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Holds the screen state, soft key slots, level objects and loading progress. Many fields are
 * static, so their values are shared by every instance and outlive any one canvas.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    
	private String mgField = "";
	private boolean ready = false;
    
	private String message = "SWITCH TO PORTRAIT";
	private int menuMode;
	private int pointerX = 0;
	private int pointerY = 0;
	private int dragOriginY = 0;
	private int foundCount = 0;

	private int frameCount;
	private int gridHeight;
	private int cellSize;
	private int gridRow;
	private int columnCount;
	private int cursorY;
	private int bonus;
	private int cellHeight2;
	private int highlightRow;
	private int endStep;
	private int buttonX;
	private int bottomBarY;
	private int colCount;
	private int bonus2 = 0;
	private int hintX;
	private int level;
	private int foundCount2;
	private int lastKey;
	private boolean paused;
	private boolean downHeld;
	private boolean hasSaved;
	private boolean dragging;
	private int y;
	private McVenture venture;
	private int screenState = 0;
	private Vector labels;
	private int bottomMargin = 0;

	private int helpLabel;
	private int startLabel;
	private int backLabel;
	private int nextLabel;
	private int exitLabel;
	private int noopLabel;
	private int hintLabel;
	private int timerLabel;
	private int skipLabel;
	private int continueLabel;
	private int creditsLabel;

	private int leftIndex = -1;
	private int rightSoftKey = -1;
	
	private int clickCount = 0;
	private int bgColor = 0xffffff;
	
	private int textX = 0;
	private int marginX = 0;
	private int highlightColor = 0xffffff;
	private int menuIndex = 0;
	private int highlightColor2 = 0x5F02;
	private int edgeMargin = Constants.screenMargin;
	private int marginX2 = 30;
	
	private int headerHeight = 30;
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
	 * Parallel to spriteRects row for row: both hold 18 rows, and rows 8 and 9 are all zero in
	 * each.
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

	private int lineHeight = 3;
	/**
	 * Taken from the height column of the first sprite row, so it is 35.
	 */
	private int padding = spriteRects[0][3];
	private int edgeInset = 5;
	
	private boolean bonusEnabled = false;
	private int cursor = 1;

	private int clipX;
	private int boxHeight;

	private int clipW;
	private int clipH;

	private int bonusA = 0;
	private int bonusB = 0;
	private int bonusC = 0;
	private int bonusD = 0;
	private int bonusE = 0;

	private int selectedIndex = 0;
	private int[] currentFrames;
	private int[] altFrames;
	private int[] confirmOptions = { 4, 3 };
	private int languageIndex = 2;
	private int[] digitIds = { 5, 6, 7, 8, 9 };
    
	private static String[] languageQuestions = {
			"YOUR LANGUAGE ?", "VOTRE LANGUE ?", 
			"IHRE SPRACHE ?",
			"\u00bf TU IDIOMA ?", "TUA LINGUA ?" };

	private int[] levelFrames = { 13, 56, 15, 16, 17, 18 };

	private int[] menuIdsWithMg = { 13, 56, 15, 16, 17, 36, 18 };
	private int[] fillFrames = { 32, 33 };
	private int menuBaseId = 40;
	private static int[] pointerIds = { 57, 58, 59, 60, 61, 62, 63 };

	private static int[] bonusFrames = { 42, 43 };
	private static int pauseId = 41;
	private int actionIndex = 43;
	
	private int[] dpadIds = { 30, 31, 13 };

	private int[] levelKeys = { 32, 3, 4 };
	private int[] dirIds = { 1, 2, 0 };
	private int[] flagIds = { 0, 1, 0 };
	private int fireId = 32;
	private int[] hintFrames = { 31, 13 };
	
	/**
	 * Not a copy: primaryIds, activeRect and confirmOptions are one array, so a write through any
	 * of them is seen by all three.
	 */
	private int[] primaryIds = confirmOptions;
	
	private int[] altIds = { 2, 0 };
	private int[] dualIds = { 1, 0 };
	private int difficultyIndex = 19;
	private int[] cornerIds = { 33, 20, 34, 12 };
	private int[] activeRect = confirmOptions;
	private int[] menuAltFrames = { 0, 2, 0, 0 };
	private int[] optionIndices = { 0, 0, 0, 0 };
	private int frameIndex2 = 0;
	
	private int[] bonusIds = { 20, 21, 22 };
	private int restartId = 15;
	private int hintId = 56;
	
	private int exitId = 29;

	private static boolean exitRequested = false;
	
	private static String[] labelTexts = new String[200];
	
	private static String[] texts = new String[159];

	private static short cellHeight; 
	private static short cellWidth;
	private Vector objectData = new Vector(); // int[] per object
	private Vector candidateList = new Vector();
	
	private static int charTotal;
	private static int itemCount;
	
	private static int pickCount;
	
	private boolean[] keyStates = new boolean[4];
	private int[] center = { 0, 0 };
	private static int[] currentObject = new int[7];
	private static short spawnX;
	private static short spawnY;
	private static short targetId;

	private static short effectType;
	private static short effectLevel;

	private static int[] foundIndices;
	private static int baseCount = 0;

	private long elapsed;
	private static boolean levelComplete = false;
	private static Random random = new Random();
	public static int frameDelay = 7;
	
	private static StringBuffer namesText;

	private static short[] cellData;
	
	private Vector frontBreaks;
	private Vector backBreaks;

	private String[] fastImageNames = { 
			"signes.png",
			"title.png", 
			"exl.png",
			"panneau.png" };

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

	private Image[] images;
	private int loadProgress = 0;
	/**
	 * One more than the name count because loadMenuImages ticks once before its loop. With four
	 * names that gives 5 ticks.
	 */
	private int loadTotal = fastImageNames.length + 1;
	private String[][] frameNames;
	private Image[] frames;

	private static int offsetX = 0;
	private static int offsetY = 0;
	private static int effectY = 0;
	private static int effectX = 0;
	
	private static int levelCount;
	
	/**
	 * Worked values: sectionEndA = 124, sectionEndB = 131, introFrames = 138, sectionEndD = 158.
	 * The texts array holds 159 entries, one more than sectionEndD.
	 */
	private static final short bonusTable[] = { 6, 24, 48, 70, 86, 100, 114, 124 };
	private static final int sectionEndA = bonusTable[7];
	private static final int sectionEndB = sectionEndA + 7;
	private static final int introFrames = sectionEndB + 7;
	private static final int sectionEndD = introFrames + 20;

	private static int inputBase;
	
	private static int frameIndex = 0;
	private int counter;
	
	private static Vector pendingList;
	private static Vector completedList = new Vector();

	private static String currentText;
	private static int pageCount;
	private int topBarHeight;
	private int bottomBarHeight;
	private static short labelWidthA;
	private static short labelWidthB;

	private static int sectionIndex = 0;
	private static int gameMode = 1;
	private static String pendingText = "";
	
	private static long elapsedTime;
	private static int animFrame = 0;
	private static int animFrameCount = 4;
	
	private static int spawnCount;
	private static short lastPick;
	private static int bannerFrame;
	
	private static int phase;
	private static int effectCount;
	private static int blinkPhase;
	private static long effectTime;
	private static int particleCount = 8;
	private static short[][] cellPositions;
	private static int activeParticles;
	 
	private static Image banner;
	private static boolean effectPending;
	private static boolean effectActive;
	
	private static short[][] cellData2 = new short[12][2];
	
	private static boolean exitRequested2;

	// Timing
	private long startTime = System.currentTimeMillis();
	private long currentTime = startTime;
	private long elapsedTime2 = 0L;
	private long now = startTime;
	
	private boolean inputEnabled = true;
	private boolean gameOver = false;
	private boolean aboutScreen = false;
	
	public Thread gameThread;
	private boolean running = true;
	private int gcCounter = 0;
	
	private int delay = 2000;

	/**
	 * Copied once at construction, so it starts at 2000 and does not follow later changes to
	 * delay.
	 */
	private int baseIndex = delay;
	private int lastGameAction = -10000;

	private static int screenWidth;
	private static int screenHeight;
	
	String eventLog = "";
	private boolean leftHeld;
	private boolean fireHeld;
	private long lastKeyTime;
	private static boolean landscape = false;
	
	private static boolean dragMoved = false;

	// audio
	private InputStream levelStream;
	private Player audioPlayer;

	public GameCanvas(McVenture venture) {
		this.venture = venture;
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		labels = new Vector();
		bottomMargin = Constants.fontHeight + 2;
	
		buildLabels();
				
		String appProperty;
		// The property EXL_MG_FIELD names a second property whose value becomes mgField. Only a
		// non-empty value swaps levelFrames for the list that has the extra id 36.
		if (((appProperty = venture.getAppProperty("EXL_MG_FIELD")) != null) && (!appProperty.equals("")))
        {
            mgField = venture.getAppProperty(appProperty);
            if (mgField != null) {
	    			if (!mgField.equals("")) {
	    				ready = true;
	    				levelFrames = menuIdsWithMg;
	    			}
	    		}
        }		
		
		// Only created here. The thread is not started in the constructor.
		gameThread = new Thread(this);
		
		topBarHeight = Constants.fontHeight + 6;
		// With a font height of 12 this is 12 * 6 + 40 = 112.
		bottomBarHeight = Constants.fontHeight * 6 + 40;

		// Label widths keep 20 pixels of padding beyond the measured text.
		labelWidthA = (short) (venture.font[0].measure(Constants.texts[12]) + 20);
		this.venture.font[0].measure(Constants.texts[10]);

		labelWidthB = (short) (venture.font[0].measure(Constants.texts[48]) + 20);
	}

	protected final void hideNotify() {
		eventLog += "Hi";
		this.stopGame();
	}

	protected final void showNotify() {
		eventLog += "Sh";
		this.ensureValidState();
	}
	
	private int addLabel(int index, int offset) {
		// Packs the offset into the thousands, so addLabel(10, 10) stores 10010. The value
		// returned is the label's position in the vector, not the packed number.
		if(offset>0) index+=1000*offset;
		
		System.out.println("p_label : "+ index);
		
		labels.addElement(new Integer(index));
		
		return labels.size() - 1;
	}

	/**
	 * Slot 0 is the left soft key and slot 2 is the right one. Slot 1 and any other value are
	 * ignored.
	 */
	private void applyOffset(short index, int offset) {
		switch (index) {
		
		case (short) 0:
			leftIndex =  offset;
			break;
		
		case (short) 1:
			break;

		case (short) 2:
			rightSoftKey =  offset;
			break;
		default:
			break;
		}
	}
	
	private void clearTargets() {
		leftIndex = -1;
		rightSoftKey = -1;
	}

	private void buildLabels() {
		clearTargets();
		labels.setSize(0);

		helpLabel = addLabel(1, 0);
		startLabel = addLabel(10, 0);
		continueLabel = addLabel(48, 0);
		skipLabel = addLabel(10, 10);
		backLabel = addLabel(11, 0);
		
		nextLabel = addLabel(12, 0);
		exitLabel = addLabel(18, 0);
		noopLabel = addLabel(26, 0);
		hintLabel = addLabel(27, 0);
		timerLabel = addLabel(28, 0);
		creditsLabel = addLabel(64, 0);
		updateTargets();
	}

	// assigns the soft key labels for the current screen
	private void updateTargets() {
		// Every call starts from empty slots. Later matches below overwrite earlier ones for the
		// same slot, so state 6 ends up with startLabel on the right and exitLabel on the left.
		clearTargets();
		
		if ((screenState== 1 ||  screenState==2)|| screenState==3)
		{
			applyOffset((short) 2, helpLabel);
		}
		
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
			applyOffset((short) 2, startLabel);
		}
		
		if (screenState==6)
		{
			applyOffset((short) 0, exitLabel);
		}
		
		if (screenState==20)
		{
			applyOffset((short) 2, creditsLabel);
		}
		
		if (screenState==12  || screenState==33 )
		{
			applyOffset((short) 0, backLabel);
		}
		
		if (screenState==19  || screenState==17 || screenState==21 )
		{
			applyOffset((short) 2, skipLabel);
		}
		
		if (screenState== 18 )
		{
			applyOffset((short) 2, startLabel);
		}
		
		if (screenState==14  || screenState==25 ) 
		{
			// The pair shown depends on inputEnabled. Back on these screens clears it, and next
			// sets it again.
			if(inputEnabled && !gameOver && !aboutScreen)
			{
				applyOffset((short) 2, startLabel);
				applyOffset((short) 0, backLabel);
			}
			else
			{
				if(!gameOver && !aboutScreen )
				{
					applyOffset((short) 0, nextLabel);
					applyOffset((short) 2, continueLabel);
				}
				else
				{
				     applyOffset((short) 2, startLabel);
				}
			}
		}
	
		if (screenState==10 
				|| screenState==24||screenState==8||screenState==9||screenState==11||screenState==15)
		{
			   applyOffset((short) 0, nextLabel);
		}
		
		if (screenState==7 || screenState==13  || screenState==16 || screenState==22  || screenState==23 ) 
		{
		     applyOffset((short) 0, backLabel);
		}
		
		if ( ( screenState==4 || screenState==5 )      &  bonusEnabled )
		{
		   applyOffset((short) 0, backLabel);
		}
		
		if (screenState==9) 
		{
		     applyOffset((short) 2, hintLabel);
		}
		
		if (screenState==15) 
		{
		     applyOffset((short) 2, timerLabel);
		}
	}

	private void handleAction(int id) {
		if (id == helpLabel) {
			switch (screenState) {
				case 17:
					setStep(18);
					return;
				case 19:
					// Help on state 19 leads to 25 only when the shared menu state is 6; otherwise
					// it leads to 14.
					if (SharedState.menuState != 6) {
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
					if(McVenture.instance.pref.soundOn)
					  setStep(12);
					else
					  setStep(22);
					break;
					
				case 25:
				case 14:	
					// On states 14 and 25, back does not change the screen. It stops music and
					// disables input, which swaps the soft keys to the next and continue pair.
					if (venture.pref.musicOn) {
						stopMusic();
					}
					inputEnabled = false;
					updateTargets();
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
		
		else if (id == skipLabel) {
			// Skip, credits and start all reuse the path of the 5 key.
			keyPressed(Canvas.KEY_NUM5);
			return;
		}
		else if (id == creditsLabel) {
			keyPressed(Canvas.KEY_NUM5);
			return;
		}
		else if (id == continueLabel) {
			
			GameCanvas canvas = this;
			
			if (screenState == 14) {
			   // pick a random object still to be found and mark its centre
			   if (effectCount < 12  && !effectPending) {
				    effectCount++;
				    effectPending = true;
			        effectActive = true;
			        activeParticles = 0;
			        effectTime = canvas.now - canvas.startTime;
			        // Needs charTotal greater than baseCount, because the difference is the
			        // modulus.
			        int pickIndex = Math.abs(random.nextInt()) % (charTotal - baseCount);
			        targetId = (short)((Integer)canvas.candidateList.elementAt(pickIndex)).intValue();
			        short pickedId = targetId;
			        Vector matches = new Vector();
			        
			        // Collects every object whose id field (slot 6) matches the picked id. One of
			        // them is then chosen at random.
			        for (int i = 0; i < itemCount - baseCount; i++)
			        {
			            if (((int[]) canvas.objectData.elementAt(i))[6] == pickedId)
			            {
			                matches.addElement(new Integer(i));
			            }
			        }
			
			        int matchIndex = ((Integer) matches.elementAt(Math.abs(random.nextInt() % matches.size()))).intValue();
			        int[] rect;
			        // The effect is centred on the object's rectangle. With x 100 and width 30
			        // this gives 115.
			        spawnX = (short)((rect = (int[]) canvas.objectData.elementAt(matchIndex))[4] + rect[2] / 2);
			        spawnY = (short)(rect[5] + rect[3] / 2);
			        
			        for (int i = 0; i < 2 * particleCount; ++i) {
			        	applyOffset(spawnX, spawnY);
			        }
					return;
				}
			}
			
			else if(canvas.screenState == 25) {
				if (effectCount < 12  && !effectPending) {
					effectCount++;
				    effectPending = true;
				    effectActive = true;
				    activeParticles = 0;
				    effectTime = canvas.now - canvas.startTime;
				    int pickIndex = 0;
				    // Front entries are used first. Back entries are used only when no front entry
				    // is left, so backBreaks must then be non-empty.
				    if(canvas.frontBreaks.size()>0) {
						pickIndex = Math.abs(random.nextInt()) % canvas.frontBreaks.size();
						targetId = (short)((Integer) canvas.frontBreaks.elementAt(pickIndex)).intValue();
				    }
				    else
				    {
				    	pickIndex = Math.abs(random.nextInt()) % canvas.backBreaks.size();
						targetId = (short)((Integer) canvas.backBreaks.elementAt(pickIndex)).intValue();
				    }
				    int[] rect;
				  	spawnX = (short)((rect = (int[]) canvas.objectData.elementAt(targetId))[4] + rect[2] / 2);
				   	spawnY = (short)(rect[5] + rect[3] / 2);
				  	for (int i = 0; i < 2 * particleCount; ++i) {
				      	applyOffset(spawnX, spawnY);
				  	}
				  	
				    for (int i = 0; i < 2 * particleCount; ++i) {
				      	// A second burst at the same x, lowered by half the height left between
				      	// the top and bottom bars.
				      	applyOffset(spawnX, (short) (spawnY + (screenHeight - topBarHeight - bottomBarHeight) / 2));
				  	}
				}
			}
			return;
		}
		
		else if (id == startLabel) {
			keyPressed(Canvas.KEY_NUM5);
			return;
		}
		
		else if (id == nextLabel) {
			if (screenState != 14 &  screenState != 25) {
				setStep(6);
			} 
			else {
				// Clears the four held-key flags so that no key pressed before the pause stays
				// active.
				for (int i = 0; i < 4; i++) {
					keyStates[i] = false;
				}
				inputEnabled = true;
				if (venture.pref.musicOn) {
					playMusic(0);
				}
				
				// Slot 1 mirrors the music preference: 1 when music is on, 0 when it is off.
				optionIndices[1] = (venture.pref.musicOn == true) ? 1 : 0;
				updateTargets();
			}
		}
		
	     // Only the nextLabel branch falls through to here. Each id below is a different label, so
	     // it matches none of them.
	     System.out.println("av button exit");
		
		if (id == exitLabel) {
			System.out.println("button exit");
			setStep(7);
			return;
		}
		if (id == noopLabel) {
			return;
		}
		
		if (id == hintLabel) {
			setStep(15);
			return;
		}
		
		if (id == timerLabel) {
			setStep(9);
			return;
		}
	}
	
	private void refreshFrame() {
		loadProgress++;
	     
	    // Painting synchronously makes the progress display update while the loading thread is
	    // still busy. The short sleep leaves time for the screen to refresh.
	    repaint();
		serviceRepaints();
		try {
			Thread.sleep(10L);
		} catch (InterruptedException e1) {
			System.out.println("erreur RefreshLoad!!!!");
		}
	}
	
	private void loadSceneImages() {
		int i = 0;
		loadTotal = imageNames.length;
		loadProgress = 0;
		
		try {
			images = new Image[imageNames.length];
		
			// A failed image ends the whole loop. The remaining slots stay null, and the screen
			// still advances to step 4.
			for (i = 0; i < imageNames.length; i++) {
				if (imageNames[i] != "") {
					images[i] = Image.createImage("/images/5800/" + imageNames[i]);
				}
				refreshFrame();
			}
		} catch (Exception e) {
			System.out.println("Failure: /images/5800/" + imageNames[i]);
		}
		  setStep(4);
	}
	
	public final void loadMenuImages() {
			int i = 0;
			try {
				images = new Image[fastImageNames.length];
				// This extra tick is the "+1" counted in loadTotal.
				refreshFrame();
				for (i = 0; i < fastImageNames.length; i++) {
					if (fastImageNames[i] != "") {
						images[i] = Image.createImage("/images/5800/" + fastImageNames[i]);
					}
			    	refreshFrame();
				}
			} catch (Exception e) {
				System.out.println("Failure: /images/5800/" + fastImageNames[i]);
			}
		
			nextStep();
	 }
	
	// always loads the first pool of frame names
	private void loadPoolImages(int group) {
			loadTotal = frameNames[0].length;
			loadProgress = 0;
			int i = 0;
			try {
				frames = new Image[frameNames[0].length];
				for (i = 0; i < frameNames[0].length; i++) {
					if (frameNames[0][i] != "") {
						frames[i] = Image.createImage("/images/5800/" + frameNames[0][i]);
						// Progress ticks only for names that were loaded, so empty names leave the
						// count short of loadTotal.
						refreshFrame();
					} else {
						System.out.println("Not loaded PoolImageNames[" + 0 + "][" + i + "] : " + "/images/" + "5800" + "/" + frameNames[0][i]);
					}
				}
			} catch (Exception e) {
				System.out.println("Failure: /images/5800/" + frameNames[0][i]);
			}
	 }
	
	// draws a panel stretched to the text width, then the text
	private void drawText(Graphics graphics, int x, int y, String text) {
			int textWidth = venture.font[0].measure(text);
		    int startX = x;
		    
		    // The panel image is split into three columns: a left cap, a middle tile and the right
		    // remainder. A 91-pixel-wide image gives caps of 30 and a middle of 31.
		    int imgW = images[3].getWidth()/3; 
		    int imgMidW = images[3].getWidth() - imgW * 2;
		   
		    int imgH = images[3].getHeight();
		    
		      graphics.setClip(x, y, imgW, imgH);
		      graphics.drawImage(images[3], x, y, Graphics.LEFT|Graphics.TOP);
		     
		      startX = startX+imgW;
		     
		       // Middle tiles are whole tiles only. Text 100 wide with a 30-pixel tile gives 3
		       // tiles covering 90 pixels.
		       int labelCount = textWidth / imgMidW;
		       int j = 0;
		       
			  for (j = 0; j < labelCount; j++)
		       {
		    	  graphics.setClip(startX + j * imgMidW, y, imgMidW, imgH);
			      graphics.drawImage(images[3], startX + j * imgMidW -imgW, y, Graphics.LEFT|Graphics.TOP);
		       }
			  
		      graphics.setClip(startX + labelCount * imgMidW, y, imgMidW, imgH);
		     // Shifts the image left so that the clip window shows its right-hand part after the
		     // last middle tile.
		     graphics.drawImage(images[3], startX + labelCount * imgMidW -(images[3].getWidth()-imgW), y, Graphics.LEFT|Graphics.TOP);
		  
		     venture.font[0].drawString(graphics, startX + labelCount * imgMidW/2, screenHeight-imgH/2 - Constants.fontHeight/2, text);
	}
	
	// reads the level id, then one comma separated line of 7 values per object
	private int loadLevel(int level) {
		int levelId = -1;
		int[] values = new int[7];
		
		try {
			int index = 0;
			String filename = "/data/5800/HO_Level_" + level + ".lv";
			int chrs1 = 0;
			
			String temp1 = "";
			InputStream istream1 = this.getClass().getResourceAsStream(filename);

			InputStreamReader iread1 = new InputStreamReader(istream1);

			chrs1 = iread1.read();
			// The first line holds only the level id. Carriage returns are dropped, and the line
			// ends at a line feed.
			while (chrs1 != 10) {
				if (chrs1 != 0xd && chrs1 != 0xa)
					temp1 += (char) chrs1;
				chrs1 = iread1.read();
			}
			
			levelId = Integer.parseInt(temp1);
			
			String temp2 = "";
			
			chrs1 =  iread1.read();
			
			while(running)
			{
				// Every object line, including the last, has to end with a line feed. A comma
				// stores one field.
				while(chrs1 !=0xa)
				{
					if(chrs1==0x2c)
					{
						values[index] = Integer.parseInt(temp2);
						// Wrapping at 7 keeps index in range. A line with more than seven fields
						// overwrites from slot 0.
						index =  (index+1)%7;
						temp2 = "";
					}
					else if(chrs1 !=0xd && chrs1 != 0xa)
						temp2 += (char)chrs1;
					
					chrs1 =  iread1.read();
				}
				
				values[index] =  Integer.parseInt(temp2);
				// A new array is stored per object, so reusing values for the next line does not
				// change earlier objects.
				objectData.addElement(new int[]{values[0], values[1], values[2], values[3], values[4], values[5], values[6]});
				
				index =  (index+1)%7;
				temp2 = "";
				// The end of the stream is checked only right after a line feed.
				if((chrs1 =  iread1.read())==-1)
					return levelId;
				
				chrs1 = (char) chrs1;
			}
		} catch (IOException e1) {
			System.out.println("Erreur d'entrée/Sortie: " + e1.getMessage());
		}
		return levelId;
	}

	private void setBackgroundNames(int group) {
			for (int i = 0; i < 4; i++) {
				// Slots 0 to 3 hold the four backgrounds, so group 3 gives background/3_1.png up
				// to 3_4.png. Object images start at slot 4.
				frameNames[0][i] = "background/" + group + "_" + (i + 1) + ".png";
			}
	}

	private void setObjectImageNames() {
		String tempStr = "";
		
			for (int i = 0; i < itemCount; i++) {
				String numStr = new String(String.valueOf(((int[]) (int[]) objectData.elementAt(i))[6]) );
				// pad the object number to 3 digits
				for (int j = 0; j < 3 - numStr.length(); j++) {
					tempStr = tempStr + "0";
				}
				tempStr = tempStr + numStr;
				frameNames[0][i + 4] ="objets/objet_"+tempStr+".png";
				tempStr = "";
			}
	}
}
