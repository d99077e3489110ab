package temp;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

/* Main canvas: game loop, level timer, level progress and particle effects */
public final class GameCanvas extends FullCanvas implements Runnable {

	private boolean wrongOrientation = false;
	private String orientationMessage = "SWITCH TO PORTRAIT";
	private int pointerY = 0;
	private int textX;
	private int textY;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private int houseTextX;
	private int houseTextY;
	private int menuX;
	private int menuY;
	private boolean paused;
	private boolean downHeld;
	private boolean hasSaved;
	private int delayCounter;
	private McVenture game;
	private int screenState = 0;
	private int listTop = 30;
	private int separationY = 3;
	private boolean scrollEnabled = false;
	private int lastItem = 0;
	private int firstItem = 0;
	private int start = 0;
	private int end = 0;
	private int listHeight = 0;
	private static boolean exitRequested = false;
	private static short world_height;
	private static short world_width;
	private int[] rect = {0, 0};
	private static short effectX;
	private static short effectY;
	private static short burstX;
	private static short burstY;
	private long elapsed;
	private static boolean levelComplete = false;
	private Image[] images;
	private static int worldx = 0;
	private static int worldy = 0;
	private static int imageEffectY = 0;
	private static int imageEffectX = 0;
	private static int flameCount;
	private int topBarHeight;
	private int bottomBarHeight;
	private static String Text = "";
	private static long elapsedTime;
	private static int animFrame = 0;
	private static int animFrameCount = 4;
	private static int imageXanger;
	private static short scoreTick;
	private static int hintX;
	private static int flameLevel;
	private static long effectStartTime;
	private static int particlePerEffect = 8;
	private static int particleRunning;
	private static boolean pendingEffect;
	private static boolean triggerEffect;
	private long startTime = System.currentTimeMillis();
	private long currentTime2 = startTime;
	private long elapsedTime2 = 0L;
	private long now = startTime;
	private boolean inputEnabled = true;
	private boolean gameOver = false;
	private boolean aboutScreen = false;
	private boolean running = true;
	private int gcCounter = 0;
	private int baseIndex = delay;
	private static int screenWidth;
	private static int screenHeight;
	private boolean leftHeld;
	private boolean fireHeld;
	private long lastKeyTime;

    public final void run() {

    	 while(running) {

    	    	try { 

    	    		screenWidth = getWidth();
    	    		screenHeight = getHeight();
    	    		
    	    		Thread.sleep(40L);
    	    		
    	    		if(!inputEnabled) {
	    	    		// Uses currentTime2 from the previous tick, so elapsedTime2 lags one tick
	    	    		// behind now.
	    	    		elapsedTime2 = Math.abs(currentTime2 - startTime);
	    				now = System.currentTimeMillis();
	    				// a long pause or a clock jump does not count as play time
	    				if(now - currentTime2 > 5000L || now - currentTime2 < 0L) {
	    					startTime += now - currentTime2;
	    				}
	    				currentTime2 = now;
						
    	    		} else {
						/*Stoper le chrono*/
	    				elapsedTime2 = Math.abs(currentTime2 - startTime);
	    				now = System.currentTimeMillis();
	    				// Shifting startTime by the whole step keeps currentTime2 - startTime
	    				// constant, so the clock is frozen while inputEnabled is true.
	    				startTime += (now - currentTime2);
	    				currentTime2 = now;
    	    		}
    			
					// Collects garbage every 20 ticks, about every 800 ms.
					if(gcCounter++ % 20 == 0)
						Runtime.getRuntime().gc();

    	    	  // intro screens: count down to the next screen
            	  if(screenState == 1 || screenState == 2 || screenState == 3) {
        			// Subtracts the 40 ms sleep, so baseIndex counts down in milliseconds.
        			baseIndex -= 40;
        			if(baseIndex <= 0) {
        				/*Next screen*/
        				nextStep();
        			}	
            	}
            	
            	/*debut de la prise en compte des touhces*/
            	if((screenState == 8 || screenState == 9 || screenState == 15)) {
            		if(leftHeld) {
            			// After more than 1000 ms since lastKeyTime, a held key is replayed as a
            			// press on each tick.
            			if(now - lastKeyTime > 1000L) {
            				this.keyPressed(KEY_NUM2);
            			}	
            		} else if(fireHeld) {
            			if(now - lastKeyTime > 1000L) {
            				this.keyPressed(KEY_NUM8);
            			}	
            		} else {
            			if(delayCounter == 0) {
            				// keep the visible part of the list in line with the scroll bar position
							if(downHeld) {
				                // Thumb geometry: top = images[2] height + listTop + separationY +
				                // spriteRects[10][3] + track*((start-1)*100/count)/100, and height
				                // = max(1, track/count), where track = listHeight -
				                // 2*spriteRects[10][3] - 2*separationY and count =
				                // lastItem-firstItem+1. With track 100, count 10 and start 3, the
				                // thumb spans 20 to 30 below that origin. Dragging down stops once
				                // the pointer is above the thumb's bottom edge.
				                if (pointerY < images[2].getHeight() + listTop + separationY + spriteRects[10][3] + ((listHeight - 2*spriteRects[10][3] - 2*separationY)*((start-1)*100/(lastItem-firstItem+1)) / 100) + Math.max(1, ((listHeight-2*spriteRects[10][3] - 2*separationY)/(lastItem - firstItem+1)))) {
				                	downHeld = false;
				                } 
				                else {
				                	if(end+1 <= lastItem){
				                		start++;
				                		end++;
				                	}
				                }
				     
							} 
							else if(paused) {
				                // Dragging up stops once the pointer is below the thumb's top
				                // edge, and start never drops below 1.
				                if (pointerY > images[2].getHeight() + listTop + separationY + spriteRects[10][3] + ((listHeight - 2*spriteRects[10][3] - 2*separationY)*((start-1)*100/(lastItem-firstItem+1)) / 100)) {
				                	paused = false;
				                }
				                else {
				                	if(start-1 > 0){
				                		start--;
				                		end--;
				                	}
				                }      
							}
							else if(hasSaved) {
				                // Jump mode moves the window one item per pass until the thumb
				                // covers pointerY, bounded by start > 1 and end < lastItem.
				                while (pointerY < images[2].getHeight() + listTop + separationY + spriteRects[10][3] + ((listHeight - 2*spriteRects[10][3] - 2*separationY)*((start-1)*100/(lastItem-firstItem+1)) / 100) && start-1 > 0 ) {
				                	start--;
				                	end--;
				                }
				                
				                while (pointerY > images[2].getHeight() + listTop + separationY + spriteRects[10][3] + ((listHeight - 2*spriteRects[10][3] - 2*separationY)*((start-1)*100/(lastItem-firstItem+1)) / 100)+ Math.max(1, ((listHeight-2*spriteRects[10][3] - 2*separationY)/(lastItem - firstItem+1))) && end+1 <= lastItem ) {
				                	start++;
				                	end++;
				                }            
			                }
							// One scroll step per 6 ticks, about 240 ms.
							delayCounter = 5;
            			} else {
            				delayCounter--;
            			}
            		}
            	}
            	
            	if(exitRequested) {
            		nextStep();
                }

				if(screenState == 14) {

					if(levelComplete == false){

						animFrame = (animFrame+1)%animFrameCount;
						
						flushPending();
						
						updateEffects();

						if(GameState.bonusEnabled && !inputEnabled && !gameOver && !aboutScreen) {
							// Bonus mode counts down from 300000 ms (five minutes) of play.
							elapsedTime = (300000L - (elapsedTime2 - elapsed));	
							checkTimeout();
						}
						else {
							elapsedTime = elapsedTime2 - elapsed;
						}

						// tens of minutes, then minutes and seconds
						if((elapsedTime/600000L) >= 1L) {
							Text = String.valueOf(elapsedTime/600000L);
							elapsedTime %= 600000L;
						} else {
							Text = "0";
						}
						Text = Text + String.valueOf(elapsedTime/60000L)+ ":";

						if((elapsedTime/1000L)%60L < 10L)
							Text = Text + "0";
						Text = Text + String.valueOf((elapsedTime/1000L)%60L);
					}
					else {
						if(!inputEnabled) {
							updateIntro();
						}
					}
				}
				
				if(screenState == 25) {

					if(levelComplete == false){

						animFrame = (animFrame+1)%animFrameCount;
						
						flushPending();
						
						updateEffects();

						if(GameState.bonusEnabled && !inputEnabled && !gameOver && !aboutScreen) {

							// Remaining time is 300000 minus play time, so 125000 ms left shows as
							// "02:05".
							if(((300000L - (elapsedTime2 - elapsed))/600000L) < 10L)
								Text = "0";
							Text = Text + String.valueOf((300000L - (elapsedTime2 - elapsed))/60000L)+ ":";
						
							if(((300000L - (elapsedTime2 - elapsed))/1000L)%60L < 10L)
								Text = Text + "0";
							Text = Text + String.valueOf(((300000L - (elapsedTime2 - elapsed))/1000L)%60L);
							
							checkTimeout();
						}
						else {
						    Text = String.valueOf((elapsedTime2 - elapsed)/1000L);
						}

					}
					else {
						updateIntro();
					}
				}
				
				if(screenState == 20) {
					
					if(scoreTick%2 == 0) {
						updateSparks();
					}
					
					// scoreTick alternates 0 and 1, so sparks update every second tick.
					scoreTick = ((short)((scoreTick+1)%2));
				}			
            	    	        
            	repaint();

            } catch(Exception e) {
            	e.printStackTrace();
            }
        }
    }
	
	private void endLevel() {
		System.out.println("--> endLevel mis \u00e0 true ||-> UpdateBestTimeForLevel");
		// Slots are levelNumber-1, so levels start at 1. A time is stored only if it beats the
		// stored best or none is set, and in bonus mode only if it is under 300000 ms.
		if((!GameState.bonusEnabled || elapsedTime2 - elapsed < 300000L) && (game.pref.bestTimeSet[GameState.levelNumber-1] == false || game.pref.bestTimes[GameState.levelNumber-1] > elapsedTime2 - elapsed)) {
			game.pref.bestTimes[GameState.levelNumber-1] = (elapsedTime2 - elapsed );
			game.pref.bestTimeSet[GameState.levelNumber-1] = true;
		}
	}
	
	/*Générer les particules normales et ajouter les particules prévues une par une (pour éviter de voir des baisses de fps)*/
	
	private void flushPending() {
		
		if(particleRunning > 0) {
			updateParticles();
		}
	}
	
	private void updateEffects() {
		if(triggerEffect) {
			// The effect lasts 30000 ms from effectStartTime. A fresh burst of 2*particlePerEffect
			// particles is spawned each time the last one dies out.
			if(elapsedTime2 - effectStartTime < 30000L) {
				
				if(particleRunning > 0) {
					updateParticles();
				}
				else {
					for(int i = 0; i < 2*particlePerEffect; i++){
						spawnParticle(effectX, effectY);
					}
					
					// Level 6 gets a second burst half a playfield height lower.
					if(GameState.levelNumber == 6) {
						for(int i = 0; i < 2*particlePerEffect; i++){
							spawnParticle(effectX, (short) (effectY + ((screenHeight  - topBarHeight - bottomBarHeight)/2)));
						}
					}
				}
				flameCount = 2*images[4].getHeight() / 3;
			}
			else {
				triggerEffect = false;
			}
			
		} else if(pendingEffect) {
			
			particleRunning = 0;
			
			// After the effect, flames stay raised for 60000 ms more (90 s from start). Then they
			// drop to a third of images[4] height, or stay at two thirds from flameLevel 12.
			if(elapsedTime2 - (effectStartTime + 30000L) > 60000L) {
				pendingEffect = false;
				if(flameLevel < 12) {
					flameCount = images[4].getHeight() / 3;
				}
				else {
					flameCount = 2*images[4].getHeight() / 3;
				}
			}
		}
	}

	private void checkTimeout() {
		if(elapsedTime2 - elapsed > 300000L) {
			if(game.pref.soundOn) {
				playMusic(0);
			}
			setStep(24);
		}    
	}
	
	/**
	 * hintX drives the level-end sequence. At -2 it spawns a burst at burstX/burstY. At -1 it
	 * waits for that burst and for imageXanger to be 20. At 0 and 19 it spawns a burst at the
	 * screen centre. Other values wait for particles to die, and above 25 the next screen is
	 * chosen.
	 */
	private void updateIntro() {
		
		if(hintX == -2) {
			for(int i = 0; i < particlePerEffect; i++) {
				spawnParticle(burstX, burstY);
			}
			hintX++;
		}
		else if(hintX < 0) {
			if(particleRunning > 0) {
				updateParticles();
			}
			else if (imageXanger == 20) {
				hintX++;
				imageXanger = 10;
			}
			
		}
		else if(hintX > 25) {
			levelComplete = false;
			
			if(game.pref.soundOn) {
				playMusic(0);
			}						
			// With dragging at 0 the level advances and maxLevel only grows. Otherwise step 6 is
			// chosen and the level stays the same.
			if(GameState.dragging == 0) {
				if(++GameState.levelNumber > game.pref.maxLevel) {
					game.pref.maxLevel = GameState.levelNumber;
				}
				
				game.pref.currentLevel = GameState.levelNumber;
				
				setStep(20);
			} 
			else {
				setStep(6);
			} 
		}
		else if(hintX == 0 || hintX == 19) {
			if(GameState.levelNumber == 6) {
				rect[0] = world_width/2;
				rect[1] = world_height/2;
				// Centres the world on screen: world_width 400 on a 240 wide screen gives rect[0]
				// 200 and worldx -80.
				worldx = (short)((screenWidth/2) - rect[0]);
				worldy = (short)((screenHeight  - topBarHeight - bottomBarHeight)/2 - rect[1]);
				// images[20] holds animFrameCount frames side by side, so one frame is
				// width/animFrameCount wide.
				imageEffectX = (short)((screenWidth/2) - images[20].getWidth()/(2*animFrameCount));
				imageEffectY = (short)((screenHeight  - topBarHeight - bottomBarHeight)/2 - images[20].getHeight()/2);
			}
			// Screen centre in world coordinates: with worldx -80 and width 240, burstX is 200.
			burstX = (short)((-worldx) + screenWidth/2);
			burstY = (short)((-worldy) + (screenHeight  - topBarHeight - bottomBarHeight)/2);

			for(int i = 0; i < 2*particlePerEffect; i++){
				spawnParticle((short)(screenWidth/2-worldx), (short)((screenHeight  - topBarHeight - bottomBarHeight)/2 -worldy));
			}
			hintX++;
		}
		else {
			if(particleRunning > 0) {
				updateParticles();
			}
			else {
				hintX++;
			}
		}
	}
}
