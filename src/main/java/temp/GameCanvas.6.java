package temp;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas that routes key and pointer input by screenState. Key input is ignored while
 * the screen is wider than it is tall.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
  private String platformUrl = "";
  private boolean ready = false;
  private String rotateMessage = "SWITCH TO PORTRAIT";
  private int screenMode;
  private int pointerX = 0;
  private int pointerY = 0;
  private int dragStartY = 0;
  private int dragY = 0;
  private int titleY;
  private int gridHeight;
  private int menuX;
  private int menuY;
  private int listTop;
  private int listBottom;
  private int textX;
  private int textY;
  private int boxWidth;
  private int boxHeight;
  private int colCount;
  private int touchRow = 0;
  private int animFrame;
  private boolean paused;
  private boolean downHeld;
  private boolean hasSaved;
  private boolean pointerDragged;
  private int hintIndex;
  private McVenture mcVentureCanvas;
  private int screenState = 0;
  private int leftIndex = -1;
  private int rightSoftKey = -1;
  private int edgeMargin = Layout.margin;
  private int headerHeight = 30;
  private int padding = 3;
  private int lineHeight = spriteRects[0][3];
  private boolean bonusEnabled = false;
  private int bonusA = 0;
  private int bonusB = 0;
  private int bonusC = 0;
  private int bonusD = 0;
  private int bonusE = 0;
  private int selectedIndex = 0;
  private int[] currentFrames;
  private int[] altFrames;
  private int[] confirmOptions = {4, 3};
  private int[] digitIds = {5, 6, 7, 8, 9};
  private int[] levelFrames = {13, 56, 15, 16, 17, 18};
  private int[] dpadIds = {30, 31, 13};
  private int[] flagIds = {0, 1, 0};
  private int[] altIds = {2, 0};
  private int[] dualIds = {1, 0};
  private int[] bonusIds = {20, 21, 22};
  private static boolean exitRequested = false;
  private static String[] texts = new String[159];
  private boolean[] keyStates = new boolean[4];
  private int[] center = {0, 0};
  private Image[] images;
  private static int offsetX = 0;
  private static int offsetY = 0;
  private static int effectY = 0;
  private static int effectX = 0;
  /**
   * The chained assignments give sectionEndA = 124 (last entry of bonusTable), hintBase = 131,
   * introFrames = 138 and sectionEndD = 158. Since texts has 159 slots, sectionEndD is its last
   * index.
   */
  private static final int introFrames;
  // text section boundaries, taken from the last entry of the section table
  private static final int sectionEndD = (introFrames = (hintBase = (sectionEndA = (bonusTable = new short[]{6, 24, 48, 70, 86, 100, 114, 124})[7]) + 7) + 7)
          + 20;
  private static int inputBase;
  private static int frameIndex = 0;
  private int counter;
  private static Vector bestTimes;
  private static Vector completedList = new Vector();
  private static String currentText;
  private int topBarHeight;
  private int bottomBarHeight;
  private static boolean exitRequested2;
  private long startTime = System.currentTimeMillis();
  private long currentTime = startTime;
  private boolean inputEnabled = true;
  private boolean gameOver = false;
  private boolean aboutScreen = false;
  private int continueCursor = defaultCursor;
  /**
   * Starts at -10000, which matches no Canvas game action, so no direction or FIRE test passes
   * before the first key press.
   */
  private int lastGameAction = -10000;
  private static int screenWidth;
  private static int screenHeight;
  private boolean leftHeld;
  private boolean fireHeld;
  private long lastKeyTime;
  private Player audioPlayer;

  protected final void keyPressed(int i)
  {
    // input is only taken in portrait orientation
    if (getHeight() < getWidth())
    {
      return;
    }
    if (i == -10)
    {
      return;
    }
    try
    {
      if (audioPlayer != null)
      {
        audioPlayer.getState();
      }
    } catch (Exception ex6)
    {
    }
    try
    {
      // getGameAction throws for key codes with no game action. The -10000 fallback then lets only
      // the raw key code tests match.
      lastGameAction = getGameAction(i);
    } catch (Exception ex7)
    {
      lastGameAction = -10000;
    }
    // soft keys
    if (i == -6)
    {
      handleAction(leftIndex);
      return;
    }
    if (i == -7)
    {
      handleAction(rightSoftKey);
      return;
    }
    switch (screenState)
    {
      case 0:
        break;

      case 1:
        if (i == 53 || lastGameAction == Canvas.FIRE)
        {
          nextStep();
        }
        break;

      case 2:
        if (i == 53 || lastGameAction == Canvas.FIRE)
        {
          nextStep();
        }
        break;

      case 3:
        if (i == 53 || lastGameAction == Canvas.FIRE)
        {
          continueCursor = -1;
        }
        break;

      case 4:// language
        if (i == 53 || lastGameAction == Canvas.FIRE)
        {
          // Names and texts are reloaded only when the language actually changes, so confirming
          // the current language costs nothing.
          if (GameState.language != selectedIndex)
          {
            GameState.language = selectedIndex;
            loadObjectNames(GameState.language);
            loadTexts(GameState.language);
            mcVentureCanvas.font[0].setLanguage(GameState.language);
          }
          if (bonusEnabled)
          {
            setStep(10);
          } else
          {
            nextStep();
          }
        } else if (i == 50 || lastGameAction == Canvas.UP)
        {
          selectedIndex--;
          if (selectedIndex < 0)
          {
            // Wraps to the last of the five entries in digitIds, mirroring the modulo used for
            // DOWN.
            selectedIndex = (digitIds.length - 1);
          }
          buildLabels();
        } else if (i == 56 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % digitIds.length);
          buildLabels();
        }
        break;

      case 5:// sound on / off
        if (i == 53 || lastGameAction == Canvas.FIRE)
        {
          // Option 1 means sound on. With two options, UP and DOWN both just toggle.
          mcVentureCanvas.pref.soundOn = (selectedIndex == 1);
          if (mcVentureCanvas.pref.soundOn)
          {
            playMusic(0);
          } else
          {
            stopGame();
          }
          if (bonusEnabled)
            setStep(10);
          else
            setStep(6);
        } else if (i == 50 || lastGameAction == Canvas.UP)
        {
          selectedIndex = ((selectedIndex + 1) % 2);
        } else if (i == 56 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % 2);
        }
        break;

      case 6:// main menu
        if (i == 53 || lastGameAction == Canvas.FIRE)
        {
          // without the link entry the later items move up by one
          int j = 0;
          if (selectedIndex >= 5)
          {
            j = (!ready) ? 1 : 0;
          }
          switch (selectedIndex + j)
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
                mcVentureCanvas.platformRequest(platformUrl);
              } catch (ConnectionNotFoundException connectionnotfoundexception)
              {
              }
              break;
            case 6:
              setStep(7);
              break;
          }
        } else if (i == 50 || lastGameAction == Canvas.UP)
        {
          selectedIndex--;
          if (selectedIndex < 0)
          {
            selectedIndex = (levelFrames.length - 1);
          }
        } else if (i == 56 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % levelFrames.length);
        }
        break;

      case 7:// exit [yes no]
        if (i == 53 || lastGameAction == Canvas.FIRE)
        {
          if (selectedIndex == 1)
          {
            McVenture.quitApp();
          } else
          {
            setStep(6);
          }
        } else if (i == 50 || lastGameAction == Canvas.UP)
        {
          selectedIndex--;
          if (selectedIndex < 0)
          {
            selectedIndex = (confirmOptions.length - 1);
          }
        } else if (i == 56 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % confirmOptions.length);
        }
        break;

      case 8:
        if (i == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          // bonusC and bonusD move together, so the window keeps its size. bonusC never drops
          // below 1 and bonusD never passes bonusA.
          if (bonusC - 1 > 0)
          {
            bonusC--;
            bonusD--;
          }
          scrollUp();
        } else if (i == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          if (bonusD + 1 <= bonusA)
          {
            bonusC++;
            bonusD++;
          }
          scrollDown();
        }
        break;

      case 9:
        if (i == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          if (bonusC - 1 > 0)
          {
            bonusC--;
            bonusD--;
          }
          scrollUp();
        } else if (i == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          if (bonusD + 1 <= bonusA)
          {
            bonusC++;
            bonusD++;
          }
          scrollDown();
        }
        break;

      case 10:
        if (i == 53 || lastGameAction == Canvas.FIRE)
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
        } else if (i == 50 || lastGameAction == Canvas.UP)
        {
          selectedIndex--;
          if (selectedIndex < 0)
          {
            selectedIndex = (bonusIds.length - 1);
          }
        } else if (i == 56 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % bonusIds.length);
        }
        break;

      case 11:
        break;

      case 12:
        if (i == 53 || lastGameAction == Canvas.FIRE)
        {
          if (selectedIndex == 0)
          {
            setStep(33);
          } else
          {
            GameState.level = mcVentureCanvas.pref.savedLevel;
            GameState.stage = 0;
            setStep(18);
          }
        } else if (i == 50 || lastGameAction == Canvas.UP || i == 56 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % confirmOptions.length);
        }
        break;

      case 13:
        if (i == 53 || lastGameAction == Canvas.FIRE)
        {
          switch (selectedIndex)
          {
            default:
              break;

            case 0:
              selectedIndex = 1;
              break;

            case 1:
              mcVentureCanvas.pref.hasSavedGame = false;
              exitRequested = true;
              break;
          }
        } else if (i == KEY_NUM6 || lastGameAction == Canvas.RIGHT)
        {
          // altIds holds the number of values per row, and dualIds cycles within 0 to count - 1.
          // Rows with a count of 0 are skipped, which also avoids a modulo by zero.
          if (altIds[selectedIndex] > 0)
          {
            dualIds[selectedIndex] = ((dualIds[selectedIndex] + 1) % altIds[selectedIndex]);
          }
        } else if (i == KEY_NUM4 || lastGameAction == Canvas.LEFT)
        {
          if (altIds[selectedIndex] > 0)
          {
            dualIds[selectedIndex]--;
            if (dualIds[selectedIndex] < 0)
            {
              dualIds[selectedIndex] = (altIds[selectedIndex] - 1);
            }
          }
        } else if (i == KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          selectedIndex--;
          if (selectedIndex < 0)
          {
            selectedIndex = (altIds.length - 1);
          }
        } else if (i == KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % altIds.length);
        }
        break;

      case 14:
        System.out.println("STEP_GAME RightSK == " + rightSoftKey);
        if (gameOver)
          handleResumeKey(i);
        else if (aboutScreen)
          handleExitKey(i);
        else if (inputEnabled)
          handleMenuKey(i);
        else
          handleGameKey(i);
        break;

      case 15:
        System.out.println("ScrollDown : " + fireHeld);
        if (i == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          if (bonusC - 1 > 0)
          {
            bonusC--;
            bonusD--;
          }
          // This screen does not scroll on press. It records the held direction and the time, and
          // keyReleased clears both flags.
          leftHeld = true;
          lastKeyTime = System.currentTimeMillis();
        } else if (i == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          if (bonusD + 1 <= bonusA)
          {
            bonusC++;
            bonusD++;
          }
          fireHeld = true;
          lastKeyTime = System.currentTimeMillis();
        }
        break;

      case 16:
        if (i == 53 || lastGameAction == Canvas.FIRE)
        {
          if (selectedIndex == 1)
          {
            mcVentureCanvas.pref.hasSavedGame = false;
            mcVentureCanvas.pref.save();
          }
          setStep(10);
        } else if (i == KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          selectedIndex--;
          if (selectedIndex < 0)
          {
            selectedIndex = (confirmOptions.length - 1);
          }
        } else if (i == KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % confirmOptions.length);
        }
        break;

      case 17:
        if (i == 53 || lastGameAction == Canvas.FIRE || i == KEY_NUM8)
        {
          // Text is paged three lines at a time before moving to the next section. With counter =
          // 7, inputBase goes 0, 3, 6; then 6 + 3 >= 7, so frameIndex advances. After the third
          // section it moves on to step 18.
          if (frameIndex + 1 < 3 || inputBase + 3 < counter)
          {
            if (inputBase + 3 >= counter)
            {
              frameIndex++;
              currentText = texts[3 + frameIndex];
              inputBase = 0;
            } else
            {
              inputBase += 3;
            }
          } else
          {
            inputBase = 0;
            setStep(18);
          }
        }
        break;

      case 18:
        if (i == 53 || lastGameAction == Canvas.FIRE)
        {
          exitRequested = true;
        }
        break;

      case 19:
        handleScoreKey(i);
        break;

      case 20:
        if (i == 53 || lastGameAction == Canvas.FIRE)
        {
          exitRequested = true;
        }
        break;

      case 21:
        if (i == 53 || lastGameAction == Canvas.FIRE)
        {
          // Entries come in pairs from introFrames: a number followed by its text. frameIndex
          // steps by 2 until introFrames + frameIndex + 2 reaches sectionEndD (138 + 20 = 158).
          if (introFrames + frameIndex + 2 < sectionEndD || inputBase + 3 < counter)
          {
            if (inputBase + 3 >= counter)
            {
              bestTimes = new Vector();
              completedList = new Vector();
              frameIndex += 2;
              currentText = texts[introFrames + frameIndex + 1];
              inputBase = 0;

              String s = texts[introFrames + frameIndex];
              // The entry must hold a decimal integer, or parseInt throws here.
              bestTimes.addElement(new Integer(Integer.parseInt(s)));
            } else
            {
              inputBase += 3;
            }
          } else
          {
            // exitRequested2 allows one extra page, texts[sectionEndD], before the menu returns.
            if (exitRequested2)
            {
              exitRequested2 = false;
              currentText = texts[sectionEndD];
              inputBase = 0;
            } else
            {
              setStep(6);
            }
          }
        }
        break;

      case 22:
        handleContinueKey(i);
        break;

      case 23:
        if (i == 53 || lastGameAction == Canvas.FIRE)
        {
          switch (selectedIndex)
          {
            default:
              break;

            case 0:
            case 1:
              // Entries 0 and 1 only move the cursor to entry 2, which confirms.
              selectedIndex = 2;
              break;

            case 2:
              exitRequested = true;
              break;
          }
        } else if (i == KEY_NUM2 || lastGameAction == Canvas.UP)
        {
          selectedIndex--;
          if (selectedIndex < 0)
          {
            selectedIndex = (dpadIds.length - 1);
          }
        } else if (i == KEY_NUM8 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % dpadIds.length);
        } else if (i == KEY_NUM6 || lastGameAction == Canvas.RIGHT)
        {
          // Same cycling as case 13, with altFrames as the counts and flagIds as the values. A
          // count of 0 leaves the row fixed.
          if (altFrames[selectedIndex] > 0)
          {
            flagIds[selectedIndex] = ((flagIds[selectedIndex] + 1) % altFrames[selectedIndex]);
          }
        } else if (i == KEY_NUM4 || lastGameAction == Canvas.LEFT)
        {
          if (altFrames[selectedIndex] > 0)
          {
            flagIds[selectedIndex]--;
            if (flagIds[selectedIndex] < 0)
            {
              flagIds[selectedIndex] = (altFrames[selectedIndex] - 1);
            }
          }
        }
        break;

      case 24:
        if (i == 50 || lastGameAction == Canvas.UP)
        {
          selectedIndex = ((selectedIndex + 1) % 2);
        } else if (i == 56 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % 2);
        } else if (i == 53 || lastGameAction == Canvas.FIRE)
        {
          if (selectedIndex == 1)
          {
            // Option 1 resets startTime to the last recorded time before exiting.
            startTime = currentTime;
            exitRequested = true;
          } else
          {
            setStep(6);
            updateTargets();
          }
        }
        break;

      case 25:
        handleMiniGameKey(i);
        break;

      case 33:
        if (i == 53 || lastGameAction == Canvas.FIRE)
        {
          if (selectedIndex == 1)
          {
            setStep(13);
          } else
          {
            setStep(12);
          }
        } else if (i == 50 || lastGameAction == Canvas.UP)
        {
          selectedIndex--;
          if (selectedIndex < 0)
          {
            selectedIndex = (confirmOptions.length - 1);
          }
        } else if (i == 56 || lastGameAction == Canvas.DOWN)
        {
          selectedIndex = ((selectedIndex + 1) % confirmOptions.length);
        }
        break;

      default:
        break;
    }
  }

  protected final void keyReleased(int i)
  {
    // On the scroll screens, releasing any key clears both held directions.
    if (screenState == 9 || screenState == 15 || screenState == 8)
    {
      leftHeld = false;
      fireHeld = false;
    }
    if (screenState != 14 && screenState != 25)
    {
      return;
    }
    // lastGameAction still comes from the last press, not from this release. keyStates uses 0 up,
    // 1 right, 2 down and 3 left.
    if (i == KEY_NUM6 || lastGameAction == Canvas.RIGHT)
    {
      keyStates[1] = false;
    } else if (i == KEY_NUM4 || lastGameAction == Canvas.LEFT)
    {
      keyStates[3] = false;
    } else if (i == KEY_NUM2 || lastGameAction == Canvas.UP)
    {
      keyStates[0] = false;
    } else if (i == KEY_NUM8 || lastGameAction == Canvas.DOWN)
    {
      keyStates[2] = false;
    }
  }

  protected final void pointerPressed(int i, int j)
  {
    pointerX = i;
    pointerY = j;
    if (screenState == 7 || screenState == 6
            || screenState == 10 || screenState == 16
            || screenState == 12 || screenState == 4
            || screenState == 5 || screenState == 22
            || screenState == 13 || screenState == 24)
    {
      // Integer division truncates toward zero, so rows are counted down from gridHeight in steps
      // of lineHeight.
      touchRow = (pointerY - gridHeight) / lineHeight;
      System.out.println("pointerPressed: " + touchRow);
      if (touchRow >= 0 && touchRow < currentFrames.length && pointerX > edgeMargin && pointerX < screenWidth - edgeMargin)
      {
        selectedIndex = touchRow;
        System.out.println("pointerPressed ItemSelected: " + selectedIndex);
        return;
      }
    } else if (screenState == 23)
    {
      // two rows per entry
      touchRow = (pointerY - gridHeight) / lineHeight;
      if (touchRow >= 0 && touchRow < 5 && pointerX > edgeMargin && pointerX < screenWidth - edgeMargin)
      {
        selectedIndex = touchRow / 2;
        return;
      }
    } else if (screenState == 8 || screenState == 9 || screenState == 15)
    {
      // scroll bar on the right edge: arrows, track above / below the thumb, thumb
      int l = images[2].getHeight() + headerHeight + padding;
      if (pointerY > images[2].getHeight() + headerHeight && pointerY < images[2].getHeight() + headerHeight + bonusE
              && pointerX > getWidth() - spriteRects[10][2] - spriteRects[10][0] - 1)
      {
        if (pointerY > l && pointerY < l + spriteRects[10][3])
        {
          paused = true;
        } else if (pointerY > (l + bonusE - spriteRects[11][3]) && pointerY < (l + bonusE - spriteRects[11][3] + spriteRects[11][3]))
        {
          downHeld = true;
        } else if (pointerY < l + spriteRects[10][3] + ((bonusE - 2 * spriteRects[10][3] - 2 * padding) * ((bonusC - 1) * 100 / (bonusA - bonusB + 1))) / 100)
        {
          paused = true;
        } else if (pointerY > (l + spriteRects[10][3]
                + ((bonusE - 2 * spriteRects[10][3] - 2 * padding) * ((bonusC - 1) * 100 / (bonusA - bonusB + 1))) / 100
                + Math.max(1, (bonusE - 2 * spriteRects[10][3] - 2 * padding) / (bonusA - bonusB + 1))))
        {
          downHeld = true;
        } else
        {
          hasSaved = true;
        }
      }
      // Every press on a scroll screen starts a new drag from this y, whether or not it hit the
      // bar.
      hintIndex = 0;
      dragStartY = dragY = pointerY;
      pointerDragged = true;
      return;
    } else if (screenState == 14 || screenState == 25)
    {
      if (!gameOver && !aboutScreen)
      {
        if (inputEnabled)
        {
          // Menu rows start at colCount. Rows above 1 are shifted down by one, so rows 1 and 2
          // both select item 1 and row 4 selects item 3.
          touchRow = (pointerY - colCount) / lineHeight;
          if (touchRow >= 0 && touchRow < 5 && pointerX > edgeMargin && pointerX < screenWidth - edgeMargin)
          {
            if (touchRow > 1)
            {
              touchRow--;
            }
            selectedIndex = touchRow;
            return;
          }
        } else
        {
          if (screenState == 14)
          {
            // center is kept relative to the play area offset. The effect sprite is placed an
            // eighth of images[20]'s width left of the touch and centred vertically on it.
            center[0] = pointerX - offsetX;
            center[1] = pointerY - offsetY;
            effectX = pointerX - images[20].getWidth() / 8;
            effectY = pointerY - images[20].getHeight() / 2;
            return;
          }
          // In screen 25 only touches in the lower part, at or below half of the height left after
          // the bars, move the target.
          if (screenState == 25 && pointerY >= (screenHeight - (topBarHeight + bottomBarHeight)) / 2)
          {
            center[0] = pointerX - offsetX;
            center[1] = pointerY - offsetY;
            effectX = pointerX - images[20].getWidth() / 8;
            effectY = pointerY - images[20].getHeight() / 2;
          }
        }
      } else
      {
        touchRow = (pointerY - listTop) / lineHeight;
        // The pointerY >= listTop test rejects touches up to lineHeight - 1 pixels above the list,
        // which truncation would otherwise count as row 0.
        if (touchRow >= 0 && touchRow < currentFrames.length && pointerX > edgeMargin && pointerX < screenWidth - edgeMargin && pointerY >= listTop)
        {
          selectedIndex = touchRow;
          return;
        }
      }
    }
  }

}
