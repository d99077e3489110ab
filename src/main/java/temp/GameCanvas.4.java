package temp;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	private boolean started = false;
	private String message = "SWITCH TO PORTRAIT";
	private int counter;
	private int lastKeyCode;
	private int repeatCount;
	private int originX;
	private int originY;
	private int firstVisible;
	private int visibleCount;
	private int timer;
	private int delay;
	private boolean needsRepaint;
	private McVenture game;
	private int screenState = 0;
	private Vector labels;
	private int leftIndex = -1;
	private int rightSoftKey = -1;
	private int bgColor = 16777215;
	private int HEADER_COL_BG = 16777215;
	private int MARGIN = 30;
	private int headerHeight = 30;
	private int padding = 3;
	private int lineHeight = spriteRects[0][3];
	private int cursor = 1;
	private int boxHeight;
	private int l_w;
	private int infoLines;
	private int bonusA = 0;
	private int bonusB = 0;
	private int bonusC = 0;
	private int bonusD = 0;
	private int bonusE = 0;
	private int selectedIndex = 0;
	private int[] currentFrames;
	private int[] altFrames;
	private int[] confirmOptions = {4, 3};
	private int confirmTitleId = 2;
	private int[] digitIds = {5, 6, 7, 8, 9};
	private static String[] languageQuestions = {"YOUR LANGUAGE ?", "VOTRE LANGUE ?", "IHRE SPRACHE ?", "\u00bf TU IDIOMA ?",
			"TUA LINGUA ?"};
	private int[] levelFrames = {13, 56, 15, 16, 17, 18};
	private int[] fillFrames = {32, 33};
	private int menuBaseId = 40;
	private static int[] pointerIds = {57, 58, 59, 60, 61, 62, 63};
	private static int hintIndex = 41;
	private int actionIndex = 43;
	private int[] levelKeys = {32, 3, 4};
	private int[] flagIds = {0, 1, 0};
	private int fireId = 32;
	private int[] hintFrames = {31, 13};
	/**
	 * Same array as confirmOptions, so a change to one shows in the other
	 */
	private int[] primaryIds = confirmOptions;
	private int[] altIds = {2, 0};
	private int[] dualIds = {1, 0};
	private int difficultyIndex = 19;
	private int[] bonusIds = {20, 21, 22};
	private int restartId = 15;
	private int hintId = 56;
	private int infoTextId = 29;
	private static String[] texts = new String[159];
	private static short cellHeight;
	private static short cellWidth;
	private Image[] images;
	private int loadProgress = 0;
	/**
	 * One more than the resource count, so it is at least 1 and the bar division never divides by
	 * zero
	 */
	private int loadTotal = resourceNames.length + 1;
	private Image[] frames;
	private static int offsetX = 0;
	private static int offsetY = 0;
	private static final int hintBase;
	private static final int resultBase;
	private static int frameIndex = 0;
	private static Vector completedList = new Vector<>();
	private static String currentText;
	private int topBarHeight;
	private static short labelWidthA;
	private static short labelWidthB;
	private static boolean exitRequested2;
	private boolean inputEnabled = true;
	private boolean gameOver = false;
	private boolean aboutScreen = false;
	private static int screenWidth;
	private static int screenHeight;

	/**
	 * Draws the screen chosen by screenState, then the soft key labels; any exception is printed
	 * and swallowed so a paint never throws
	 */
	public final void paint(Graphics g) {
		try {
			// Landscape orientation is not supported
			if(getHeight() < getWidth()) {
				// Black screen with a centred message instead of the game
				g.setColor(0x000000);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0xffffff);
				g.drawString(message, getWidth()/2, getHeight()/2, Graphics.TOP | Graphics.HCENTER);
				return;
			}

			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			int i2;
			switch(screenState) {
				case 0:
					g.setClip(0, 0, getWidth(), getHeight());
					g.setColor(0x000000);
					g.fillRect(0, 0, getWidth(), getHeight());
					game.font[0].drawCentered(g, getWidth() / 2, getHeight() / 2, BitmapFont.strings[0]);
					// Clip is one pixel wider and taller than the outline's width and height,
					// because drawRect covers width+1 by height+1 pixels
					g.setClip(MARGIN, getHeight() / 2 + BitmapFont.lineGap, getWidth() - MARGIN * 2 + 1, 7);
					g.setColor(bgColor);
					g.drawRect(MARGIN, getHeight() / 2 + BitmapFont.lineGap, getWidth() - MARGIN * 2, 6);
					g.setColor(0x000000);
					g.fillRect(MARGIN + 1, getHeight() / 2 + BitmapFont.lineGap + 1, getWidth() - (MARGIN * 2 + 1), 5);
					g.setColor(bgColor);
					// Multiply before dividing so integer division does not round the bar to zero
					// until the end; inner width 113 at half progress gives 56 pixels
					g.fillRect(MARGIN + 2, getHeight() / 2 + BitmapFont.lineGap + 2, (getWidth() - (MARGIN * 2 + 3)) * loadProgress / loadTotal, 3);
					break;
				case 9:
					g.setClip(0, 0, getWidth(), getHeight());
					drawBackground(g);
					drawBorder(g);
					drawScrollbar(g, bonusE, 16, 67, bonusC, bonusD, bonusB, bonusA);
					break;

				case 15:
					g.setClip(0, 0, getWidth(), getHeight());
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawScrollbar(g, bonusE, 27, 68, bonusC, bonusD, bonusB, bonusA);
					break;

				case 18:
					g.setClip(0, 0, getWidth(), getHeight());
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, getWidth(), getHeight());
					// Header reads strings[39], a space, the level number and a colon
					game.font[0].drawCentered(g, screenWidth / 2, screenHeight / 2 - BitmapFont.lineGap / 2, (new StringBuffer()).append(BitmapFont.strings[39]).append(" ").append(SharedState.currentLevel).append(":").toString());
					// currentLevel counts from 1, so level 1 reads texts[hintBase]
					game.font[0].drawWrapped(g, screenWidth / 2, screenHeight / 2 + BitmapFont.lineGap / 2, screenWidth - 10, 0, game.font[0].lineCount(screenWidth - 10, texts[hintBase + SharedState.currentLevel - 1]), texts[hintBase + SharedState.currentLevel - 1], true);
					break;

				case 20:
					g.setClip(0, 0, getWidth(), getHeight());
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, getWidth(), getHeight());
					// Frames 0 to 3 form a 2x2 grid centred on the screen: 1 right of 0, 2 below
					// 0, 3 right of 2
					offsetX = (short)((screenWidth - cellWidth) / 2);
					offsetY = (short)((screenHeight - cellHeight) / 2);
					g.drawImage(frames[0], offsetX, offsetY, 20);
					g.drawImage(frames[1], offsetX + frames[0].getWidth(), offsetY, 20);
					g.drawImage(frames[2], offsetX, offsetY + frames[0].getHeight(), 20);
					g.drawImage(frames[3], offsetX + frames[2].getWidth(), offsetY + frames[2].getHeight(), 20);
					drawBackground2(g);
					drawScores(g);
					// Offset by 2, so level 2 reads texts[resultBase]; lower levels would read
					// before resultBase
					drawTitleBar(g, texts[resultBase + SharedState.currentLevel - 2], screenHeight / 2 - 20);
					break;

				case 21:
					if(exitRequested2) {
						int k4 = frames[0].getHeight();
						int k5 = frames[0].getWidth();
						int i = (screenWidth - k5) / 2;
						int j5 = (screenHeight - k4) / 2;
						// When screen and image sizes differ in parity, shift by one pixel; screen
						// 175 and image 100 gives x 37, then 38
						if(screenWidth % 2 == 1 && k5 % 2 == 0)
							i++;
						else
						if(screenWidth % 2 == 0 && k5 % 2 == 1)
							i++;
						if(screenHeight % 2 == 1 && k4 % 2 == 0)
							j5++;
						else
						if(screenHeight % 2 == 0 && k4 % 2 == 1)
							j5++;
						// Black out the bands above and below the image; the bottom band mirrors
						// the top one at screenHeight - j5
						g.setClip(0, 0, screenWidth, j5);
						g.setColor(0, 0, 0);
						g.fillRect(0, 0, screenWidth, j5);
						g.setClip(0, screenHeight - j5, screenWidth, j5);
						g.fillRect(0, screenHeight - j5, screenWidth, j5);
						g.setClip(i, j5, k5, k4);
						g.drawImage(frames[0], i, j5, 20);
						drawResult(g);
					} else {
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0, 0, 0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						int i = screenWidth - 10;
						int l5 = game.font[0].lineCount(i, currentText);
						g.setColor(0xffffff);
						game.font[0].drawWrapped(g, 10, screenHeight / 2 - 2 * BitmapFont.lineGap, i, 1, l5, currentText, false);
						game.font[0].drawCentered(g, screenWidth / 2, screenHeight / 2 + 4 * BitmapFont.lineGap, BitmapFont.strings[46]);
					}
					break;

				case 16:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[infoTextId], headerHeight);
					// Recomputed each paint at full width so the list starts below every line of
					// the info text
					infoLines = game.font[0].lineCount(getWidth(), BitmapFont.strings[infoTextId]);
					drawList(g, images[1], confirmOptions, headerHeight + lineHeight * infoLines + 2 * padding, selectedIndex, cursor);
					break;

				case 1:
					drawImageScreen(g, HEADER_COL_BG, images[2]);
					break;

				case 2:
					drawImageScreen(g, HEADER_COL_BG, images[3]);
					break;

				case 3:
					drawImageScreen(g, 0, images[1]);
					break;

				case 4:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, languageQuestions[SharedState.languageIndex], headerHeight);
					drawList(g, images[1], digitIds, headerHeight + lineHeight + 2 * padding, selectedIndex, cursor);
					break;

				case 6:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					g.drawImage(images[2], getWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER);
					drawList(g, images[1], levelFrames, images[2].getHeight(), selectedIndex, cursor);
					break;
				case 22:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[hintIndex], headerHeight);
					drawList(g, images[1], currentFrames, headerHeight + lineHeight + 2 * padding, selectedIndex, cursor);
					break;

				case 5:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[confirmTitleId], headerHeight);
					drawList(g, images[1], confirmOptions, headerHeight + lineHeight + 2 * padding, selectedIndex, cursor);
					break;

				case 23:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[actionIndex], headerHeight);
					drawOptions(g, images[1], currentFrames, headerHeight + (padding << 1), selectedIndex, levelKeys, altFrames, flagIds, cursor);
					break;

				case 7:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[difficultyIndex], headerHeight);
					drawList(g, images[1], confirmOptions, headerHeight + lineHeight + (padding << 1), selectedIndex, cursor);
					break;

				case 33:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[66], headerHeight);
					drawList(g, images[1], confirmOptions, headerHeight + lineHeight + (padding << 1), selectedIndex, cursor);
					break;

				case 10:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[restartId], headerHeight);
					drawList(g, images[1], bonusIds, headerHeight + lineHeight + (padding << 1), selectedIndex, cursor);
					break;

				case 8:
					g.setClip(0, 0, getWidth(), getHeight());
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawScrollbar(g, bonusE, 17, 25, bonusC, bonusD, bonusB, bonusA);
					break;

				case 11:
					drawBackground(g);
					drawBorder(g);
					drawTitleBar(g, BitmapFont.strings[hintId], headerHeight);
					// Frame extends 40 pixels past both side edges
					drawFrame(g, images[1], -40, headerHeight + lineHeight + (padding << 1), getWidth() + 80, 7);
					l_w = maxLabelWidth(pointerIds);
					// Three equal gaps around the label column and a time column as wide as
					// "88:88"; width 176, labels 80 and time 40 give gaps of 18 and times at x 116
					i2 = (getWidth() - l_w - game.font[0].stringWidth("88:88")) / 3;
					System.out.println((new StringBuffer()).append("l_w: ").append(l_w).toString());
					for(int i4 = 0; i4 < pointerIds.length; i4++) {
						// Row y is the list top plus one lineHeight per row, with the text centred
						// vertically in its row
						game.font[0].drawString(g, i2, headerHeight + lineHeight + (padding << 1) + lineHeight * i4 + (lineHeight - BitmapFont.lineGap) / 2 + spriteRects[4][3], BitmapFont.strings[pointerIds[i4]]);
						// Entries without a recorded time show "??:??"
						if(game.pref.found[i4]) {
							long l3 = game.pref.times[i4];
							String s1;
							// Tens of minutes, minutes and zero-padded seconds
							if((l3 / 600000L) >= 1L) {
								s1 = String.valueOf(l3 / 600000L);
								l3 -= 600000L;
							} else {
								s1 = "0";
							}
							s1 = (new StringBuffer()).append(s1).append(String.valueOf(l3 / 60000L)).append(":").toString();
							if((l3 / 1000L) % 60L < 10L)
								s1 = (new StringBuffer()).append(s1).append("0").toString();
							s1 = (new StringBuffer()).append(s1).append(String.valueOf((l3 / 1000L) % 60L)).toString();
							game.font[0].drawString(g, 2 * i2 + l_w, headerHeight + lineHeight + (padding << 1) + lineHeight * i4 + (lineHeight - BitmapFont.lineGap) / 2 + spriteRects[4][3], s1);
						} else {
							game.font[0].drawString(g, 2 * i2 + l_w, headerHeight + lineHeight + (padding << 1) + lineHeight * i4 + (lineHeight - BitmapFont.lineGap) / 2 + spriteRects[4][3], "??:??");
						}
					}

					break;

				case 19:
					g.setClip(0, 0, getWidth(), getHeight());
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, getWidth(), getHeight());
					offsetX = (short)((screenWidth - cellWidth) / 2);
					offsetY = (short)((screenHeight - cellHeight) / 2);
					g.drawImage(frames[0], offsetX, offsetY, 20);
					g.drawImage(frames[1], offsetX + frames[0].getWidth(), offsetY, 20);
					g.drawImage(frames[2], offsetX, offsetY + frames[0].getHeight(), 20);
					g.drawImage(frames[3], offsetX + frames[2].getWidth(), offsetY + frames[2].getHeight(), 20);
					// Black band four line gaps high across the top; the same height lifts the
					// images off the bottom edge
					int k = BitmapFont.lineGap + 3 * BitmapFont.lineGap;
					g.setClip(0, 0, getWidth(), getHeight());
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, getWidth(), k);
					if(completedList.size() > 0) {
						int j3 = BitmapFont.lineGap + 3 * BitmapFont.lineGap;
						int j1;
						// Only one or two completed entries are drawn; any other count draws no
						// images
						switch(j1 = completedList.size()) {
							case 1:
								// Entries are offsets into images starting at index 8
								int k5 = (screenWidth - images[8 + ((Integer)completedList.elementAt(0)).intValue()].getWidth()) / 2;
								g.setClip(k5, (screenHeight - j3) - images[8 + ((Integer)completedList.elementAt(0)).intValue()].getHeight(), images[8 + ((Integer)completedList.elementAt(0)).intValue()].getWidth(), images[8].getHeight());
								g.drawImage(images[8 + ((Integer)completedList.elementAt(0)).intValue()], k5, (screenHeight - j3) - images[8 + ((Integer)completedList.elementAt(0)).intValue()].getHeight(), 20);
								break;
							case 2:
								// First image starts 20 pixels off the left edge and the second
								// ends 10 pixels past the right edge
								g.setClip(-20, (screenHeight - j3) - images[8 + ((Integer)completedList.elementAt(0)).intValue()].getHeight(), images[8 + ((Integer)completedList.elementAt(0)).intValue()].getWidth(), images[8 + ((Integer)completedList.elementAt(0)).intValue()].getHeight());
								g.drawImage(images[8 + ((Integer)completedList.elementAt(0)).intValue()], -20, (screenHeight - j3) - images[8 + ((Integer)completedList.elementAt(0)).intValue()].getHeight(), 20);
								images[8 + ((Integer)completedList.elementAt(0)).intValue()].getWidth();
								g.setClip((10 + screenWidth) - images[8 + ((Integer)completedList.elementAt(1)).intValue()].getWidth(), (screenHeight - j3) - images[8 + ((Integer)completedList.elementAt(1)).intValue()].getHeight(), images[8 + ((Integer)completedList.elementAt(1)).intValue()].getWidth(), images[8 + ((Integer)completedList.elementAt(1)).intValue()].getHeight());
								g.drawImage(images[8 + ((Integer)completedList.elementAt(1)).intValue()], (10 + screenWidth) - images[8 + ((Integer)completedList.elementAt(1)).intValue()].getWidth(), (screenHeight - j3) - images[8 + ((Integer)completedList.elementAt(1)).intValue()].getHeight(), 20);
								break;
						}
					}
					drawDialog(g);
					break;

				case 12:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[menuBaseId], headerHeight);
					drawList(g, images[1], fillFrames, headerHeight + (padding << 1), selectedIndex, cursor);
					break;

				case 14:
					drawSettings(g);
					break;

				case 17:
					// Returns the height taken by name input; the frame is centred in the height
					// left over
					i2 = drawNameInput(g);
					int k4 = frames[frameIndex].getHeight();
					int j4 = frames[frameIndex].getWidth();
					int l4 = (screenWidth - j4) / 2;
					int k5 = (screenHeight - i2 - k4) / 2;
					if(screenWidth % 2 == 1 && j4 % 2 == 0)
						l4++;
					else
					if(screenWidth % 2 == 0 && j4 % 2 == 1)
						l4++;
					if(screenHeight % 2 == 1 && k4 % 2 == 0)
						k5++;
					else
					if(screenHeight % 2 == 0 && k4 % 2 == 1)
						k5++;
					g.setClip(l4, k5, j4, k4);
					g.drawImage(frames[frameIndex], l4, k5, 20);
					break;

				case 24:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					drawTitleBar(g, BitmapFont.strings[44], headerHeight);
					drawTitleBar(g, BitmapFont.strings[35], (headerHeight + 2 * lineHeight));
					drawList(g, images[1], confirmOptions, headerHeight + 2 * lineHeight + lineHeight + (padding << 1), selectedIndex, cursor);
					break;

				case 13:
					drawBackground(g);
					drawBorder(g);
					g.setClip(0, 0, getWidth(), getHeight());
					// The list is placed right below however tall the title bar came out
					boxHeight = drawTitleBar(g, BitmapFont.strings[fireId], headerHeight);
					drawOptions(g, images[1], hintFrames, headerHeight + boxHeight, selectedIndex, primaryIds, altIds, dualIds, cursor);
					break;

				case 25:
					drawFinal(g);
					break;

				default:
					break;
			}
			// Soft key labels are placed using images[3], so nothing is drawn until it is loaded
			if(images == null || images.length <= 3 || images[3] == null) {
				return;
			}
			// Soft key labels
			String s = null;
			String s3 = null;
			if(leftIndex != -1) {
				// Label ids of 1000 or more give an empty label, which is then not drawn
				if(((Integer)labels.elementAt(leftIndex)).intValue() < 1000) {
					s = BitmapFont.strings[((Integer)labels.elementAt(leftIndex)).intValue()];
				} else {
					s = "";
				}
			}
			if(rightSoftKey != -1) {
				if(((Integer)labels.elementAt(rightSoftKey)).intValue() < 1000) {
					s3 = BitmapFont.strings[((Integer)labels.elementAt(rightSoftKey)).intValue()];
				} else {
					s3 = "";
				}
			}
			if(leftIndex != -1 && !s.equals("")) {
				// Framed soft keys only on screens 14 and 25 while play is live and input is
				// disabled; otherwise plain text at the bottom edge
				if((screenState == 14 || screenState == 25) && !gameOver && !aboutScreen && !inputEnabled) {
					drawSoftKeyFrame(g, 0, screenHeight - topBarHeight, labelWidthA, topBarHeight);
					game.font[0].drawCentered(g, labelWidthA / 2, screenHeight - topBarHeight / 2 - BitmapFont.lineGap / 2, s);
				} else {
					drawText(g, 0, screenHeight - images[3].getHeight(), s);
				}
			}
			if(rightSoftKey != -1 && !s3.equals("")) {
				if((screenState == 14 || screenState == 25) && !gameOver && !aboutScreen && !inputEnabled) {
					drawSoftKeyFrame(g, screenWidth - labelWidthB, screenHeight - topBarHeight, labelWidthB, topBarHeight);
					game.font[0].drawCentered(g, screenWidth - labelWidthB / 2, screenHeight - topBarHeight / 2 - BitmapFont.lineGap / 2, s3);
				} else {
					// Right label x is screenWidth minus two thirds of images[3]'s width plus the
					// text width rounded down to a multiple of the remaining third; with width 30
					// and text 47 wide that is 20 + 40 = 60
					drawText(g, screenWidth - (images != null && images.length > 3 && images[3] != null ? images[3].getWidth() / 3 * 2 + game.font[0].stringWidth(s3) / (images[3].getWidth() - images[3].getWidth() / 3 * 2) * (images[3].getWidth() - images[3].getWidth() / 3 * 2) : 0), screenHeight - images[3].getHeight(), s3);
				}
			}
			// Leave a full-screen clip after the per-screen clips
			g.setClip(0, 0, getWidth(), getHeight());
		} catch(Exception e1) {
			e1.printStackTrace();
		}
	}
}
