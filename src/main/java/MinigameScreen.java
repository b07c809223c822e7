import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MinigameScreen {
	boolean tip72Shown = false;
	boolean tip73Shown = false;
	
	byte phase = 0;
	boolean active = false;
	boolean hintVisible = false;
	Image hudImage;
	Image barImage;
	Image windowImage;
	int barHeight = 0;
	short originX = 0;
	short originY = 0;
	Image frameImage;
	Image backImage;
	Image outlineImage;
	short outlineWidth;
	short outlineHeight;
	int viewX;
	int viewY;
	int velocityX;
	int velocityY;
	int targetX;
	int targetY;
	boolean panning = false;
	boolean panStarted = false;
	byte frameHalfWidth;
	byte frameHalfHeight;
	byte frameInset = 0;
	byte insetStep = -1;
	short blinkTimer = 0;
	Image[] artefactImages = null;
	Image[] artefactThumbs = null;
	short artefactWidth = 0;
	short artefactHeight = 0;
	short[] artefactData = new short[8 * 3];
	boolean[] foundFlags = new boolean[8];
	short[][] placedSpots = new short[8][2];
	short foundCount = 0;
	byte hintStage = 0;
	short hintTimer = 0;
	short pulseTimer = 0;
	byte[][] levelMap = new byte[47][13];
	byte slotCount = 3;
	byte[] slotIds = new byte[8];
	int timeLeft = 60000;
	boolean touched = false;
	byte slotCursor = 0;
	short tileWidth;
	short stripHeight;
	byte[] slotSequence;
	byte slotIndex = 1;
	byte currentArtefact = 0;
	boolean animating = false;
	int cursorX;
	int cursorY;
	int offsetYFixed;
	int offsetXFixed;
	int velYFixed;
	int velXFixed;
	int accelY;
	int accelX;
	int limitY;
	int limitX;
	boolean dragging = false;
	int dragX;
	int dragY;
	int dragYFixed;
	int dragXFixed;
	int stepY;
	int stepX;
	int slideY;
	int slideX;
	int slideTargetY;
	int slideTargetX;
	boolean finished = false;
	int finishTimer = 0;
	int sizeScale = 40;
	int sizeTimer = 0;
	static boolean restoredFromSave = false;

    public MinigameScreen() {}

    final void resetState() {
        hudImage = null;
        barImage = null;
        windowImage = null;
        frameImage = null;
        outlineImage = null;
        artefactImages = null;
        artefactThumbs = null;
        phase = 0;
        finished = false;
        GameCanvas.setGameActive(false);
        // Found flags are cleared here so the next loadLevel starts with no artefacts marked as
        // found.
        for(int i = 0; i < 8; i++) {
            foundFlags[i] = false;
        }
        try {
            // The pause after the collection gives the runtime time to reclaim the images released
            // above before new ones are loaded.
            System.gc();
            Thread.sleep(500L);
        } catch(Exception e) {
        }
    }

    private void loadLevel(int level) {
        DataInputStream dis;
        int itemIndex;
        short width;
        short height;
        try {
            GameCanvas.stepLoading();
            dis = new DataInputStream(ResourceLoader.openResource(getClass(), "/levels_ispy.bin"));
            // Each level record takes 40 bytes: 8 artefacts of one id byte plus two shorts, that
            // is 8 * 5 = 40. Level 3 therefore starts at byte 120.
            dis.skip(40 * level);
            foundCount = 0;
            backImage = Image.createImage("/artefact_back.png");
            GameCanvas.stepLoading();
            tileWidth = 176 / 5;
            stripHeight = 62 / 2;
            sizeScale = 40;
            hudImage = Image.createImage("/minigame_hud.png");
            barImage = Image.createImage("/minigame_bar.png");
            windowImage = Image.createImage("/minigame_window.png");
            barHeight = barImage.getHeight();
            outlineImage = Image.createImage((new StringBuffer()).append("/ispy_outline_").append(level).append(".png").toString());
            outlineWidth = (short)outlineImage.getWidth();
            outlineHeight = (short)outlineImage.getHeight();
            // The outline is centred on the 176-pixel-wide screen; a 120-pixel outline gives
            // originX 28.
            originX = (byte)((176 - outlineImage.getWidth()) / 2);
            originY = (short)(hudImage.getHeight() + 11);
            artefactImages = new Image[8];
            artefactThumbs = new Image[8];
            itemIndex = 0;
            for(; itemIndex < 8; itemIndex++) {
                artefactData[3 * itemIndex] = dis.readByte();
                // Stored coordinates are relative to the outline, so the origin offsets turn them
                // into screen positions.
                artefactData[3 * itemIndex + 1] = (short)(dis.readShort() + originX);
                artefactData[3 * itemIndex + 2] = (short)(dis.readShort() + originY);
                // A negative id marks an artefact as already found in the level data.
                if(artefactData[3 * itemIndex] >= 0) {
                    foundFlags[itemIndex] = false;
                } else {
                    foundFlags[itemIndex] = true;
                }
                // After a restore the saved flags replace the ones from the level data, and found
                // artefacts are recorded in placedSpots in order.
                if(restoredFromSave) {
                    foundFlags[itemIndex] = GameCanvas.savedFoundFlags[itemIndex];
                    if(foundFlags[itemIndex]) {
                        placedSpots[foundCount][0] = artefactData[3 * itemIndex + 1];
                        placedSpots[foundCount][1] = artefactData[3 * itemIndex + 2];
                        artefactData[3 * itemIndex] = -1;
                        foundCount++;
                    }
                }
                slotIds[itemIndex] = (byte)artefactData[3 * itemIndex];
                artefactImages[itemIndex] = Image.createImage((new StringBuffer()).append("/artefact_").append(level).append("_").append(itemIndex).append(".png").toString());
                width = (short)artefactImages[itemIndex].getWidth();
                height = (short)artefactImages[itemIndex].getHeight();
                // downscale the artefact image into a thumbnail by sampling every step-th pixel
                int step;
                if(level == 2) {
                    step = 4;
                } else {
                    step = 3;
                }
                int rgbData[] = new int[width * height];
                artefactImages[itemIndex].getRGB(rgbData, 0, width, 0, 0, width, height);
                // The buffer is sized with one extra row and column; each row samples width/step
                // pixels, the thumbnail's stride. With width 50 and step 3, that is 16.
                int thumbData[] = new int[((width / step) + 1) * ((height / step) + 1)];
                int thumbRow = 0;
                for(int y = 0; y < height; y += step) {
                    int thumbColumn = 0;
                    int x = 0;
                    for(; thumbColumn < width / step; x += step) {
                        thumbData[thumbRow * (width / step) + thumbColumn] = rgbData[y * width + x];
                        thumbColumn++;
                    }

                    thumbRow++;
                }

                artefactThumbs[itemIndex] = Image.createRGBImage(thumbData, width / step, height / step, true);
            }
            // Three random swaps of entries i and i+2, with i from 0 to 3, shuffle only
            // slotIds[0..5]; entries 6 and 7 keep their level order.
            for(int c = 0; c < 3; c++) {
                byte chosenIndex = (byte)GameCanvas.random(4);
                byte swapped = slotIds[chosenIndex];
                slotIds[chosenIndex] = slotIds[chosenIndex + 2];
                slotIds[chosenIndex + 2] = swapped;
            }

            // This search assumes at least one slot id is not -1; if every slot is -1 the index
            // runs past the array.
            for(; slotIds[slotCursor] == -1; slotCursor++) {
                continue;
            }
            if(restoredFromSave) {
                timeLeft = GameCanvas.savedTimeLeft;
            } else {
                timeLeft = 60000;
            }
            dis.close();
            // The loop repeats until it picks an artefact that is not yet found, so at least one
            // must remain unfound or it never ends.
            do{
                currentArtefact = (byte)GameCanvas.random(8);
            }while(foundFlags[currentArtefact]);
            artefactWidth = (short)artefactImages[currentArtefact].getWidth();
            artefactHeight = (short)artefactImages[currentArtefact].getHeight();
            GameCanvas.stepLoading();
            dis = new DataInputStream(ResourceLoader.openResource(getClass(), "/levels_ispy_artefact.bin"));
            // The artefact map is a fixed 47 by 13 byte grid read row by row.
            for(int row = 0; row < 47; row++) {
                for(int col = 0; col < 13; col++) {
                    levelMap[row][col] = dis.readByte();
                }

            }

            dis.close();
            GameCanvas.stepLoading();
            slotSequence = new byte[slotCount];
            GameCanvas.stepLoading();
            GameCanvas.stepLoading();
            GameCanvas.stepLoading();
            frameImage = Image.createImage("/ispy_frame.png");
            GameCanvas.stepLoading();
            frameHalfWidth = (byte)(frameImage.getWidth() >> 1);
            frameHalfHeight = (byte)(frameImage.getHeight() >> 1);
            GameCanvas.stepLoading();
            Image.createImage("/cursor.png");
            GameCanvas.stepLoading();
            offsetYFixed = cursorY << 16;
            offsetXFixed = cursorX << 16;
            slotIndex = 1;
            arrangeSlots();
            GameCanvas.stepLoading();
            GameCanvas.stepLoading();
            GameCanvas.stepLoading();
            // The view targets are fixed point with 16 fractional bits; shifting by 15 gives half
            // the background size, so the view starts centred.
            targetX = backImage.getWidth() << 15;
            targetY = backImage.getHeight() << 15;
            viewX = targetX;
            viewY = targetY;
            offsetYFixed = cursorY << 16;
            offsetXFixed = cursorX << 16;
            dragging = false;
            // The restore flag is cleared so that a later load reads fresh level data.
            restoredFromSave = false;
            finishTimer = 0;
            tip72Shown = GameCanvas.tipFlags[18];
            tip73Shown = GameCanvas.tipFlags[19];
            touched = false;
        } catch(Exception e) {
            e.printStackTrace();
        }
        // The screen is marked active even if loading threw an exception part-way.
        active = true;
    }

    /**
     * Reloading re-reads positions and resets the timer but keeps the loaded images. It does not
     * apply saved flags and ignores any exception.
     */
    final void reloadLevel(int level) {
        DataInputStream dis;
        byte chosenIndex;
        byte swapped;
        try {
            dis = new DataInputStream(ResourceLoader.openResource(getClass(), "/levels_ispy.bin"));
            dis.skip(40 * level);
            foundCount = 0;
            for(int i = 0; i < 8; i++) {
                artefactData[3 * i] = dis.readByte();
                artefactData[3 * i + 1] = (short)(dis.readShort() + originX);
                artefactData[3 * i + 2] = (short)(dis.readShort() + originY);
                if(artefactData[3 * i] >= 0) {
                    foundFlags[i] = false;
                } else {
                    foundFlags[i] = true;
                }
                slotIds[i] = (byte)artefactData[3 * i];
            }

            for(int j = 0; j < 3; j++) {
                chosenIndex = (byte)GameCanvas.random(4);
                swapped = slotIds[chosenIndex];
                slotIds[chosenIndex] = slotIds[chosenIndex + 2];
                slotIds[chosenIndex + 2] = swapped;
            }

            for(; slotIds[slotCursor] == -1; slotCursor++) {
                continue;
            }
            timeLeft = 60000;
            dis.close();
            currentArtefact = (byte)GameCanvas.random(8);
            for(; foundFlags[currentArtefact]; currentArtefact = (byte)GameCanvas.random(8)) {
                continue;
            }
            artefactWidth = (short)artefactImages[currentArtefact].getWidth();
            artefactHeight = (short)artefactImages[currentArtefact].getHeight();
            arrangeSlots();
            targetX = backImage.getWidth() << 15;
            targetY = backImage.getHeight() << 15;
            viewX = targetX;
            viewY = targetY;
            offsetYFixed = cursorY << 16;
            offsetXFixed = cursorX << 16;
            dragging = false;
            restoredFromSave = false;
            finishTimer = 0;
            touched = false;
        } catch(Exception e) {
        }
    }

    // fills the three visible slots: previous, current and next remaining artefact
    private void arrangeSlots() {
        slotIndex = 1;
        slotSequence[0] = -1;
        slotSequence[2] = -1;
        slotSequence[1] = slotIds[slotCursor];
        byte startPos = slotCursor;
        int count = 0;
        for(; count < 8; count++) {
            if(startPos == 7) {
                startPos = 0;
            } else {
                startPos++;
            }
            // The next slot skips found entries and any entry with the same id as the current one.
            if(slotIds[startPos] == -1 || slotIds[startPos] == slotSequence[1]) {
                continue;
            }
            slotSequence[2] = slotIds[startPos];
            break;
        }

        byte prevPos = slotCursor;
        for(count = 0; count < 8;) {
            if(prevPos == 0) {
                prevPos = 7;
            } else {
                prevPos--;
            }
            if(slotIds[prevPos] == -1) {
                count++;
                continue;
            }
            // If the previous slot would be the same one already chosen as next, the left slot
            // stays empty (-1).
            if(prevPos == startPos) {
                break;
            }
            slotSequence[0] = slotIds[prevPos];
            break;
        }
    }

    private void checkSlotMatch() {
        // Three cases follow. A matching id while not dragging starts the fly-in animation. A
        // matching id while dragging means the animation has arrived and the find is committed. A
        // wrong id shows a hint popup.
        if(slotSequence[slotIndex] == artefactData[3 * currentArtefact] && !dragging) {
            dragX = 90;
            dragY = stripHeight >> 1;
            dragYFixed = dragY << 16;
            dragXFixed = dragX << 16;
            stepY = 0;
            stepX = 0;
            slideTargetY = (cursorY + artefactData[3 * currentArtefact + 2]) + (artefactHeight >> 1);
            slideTargetX = (cursorX + artefactData[3 * currentArtefact + 1]) + (artefactWidth >> 1);
            // The slide speed in fixed point covers the distance in about 1000 ms. For a distance
            // of 100 pixels: 100 * 65536 / 1000 = 6553 per ms.
            slideY = (slideTargetY - dragY) * 65536 / 1000;
            slideX = (slideTargetX - dragX) * 65536 / 1000;
            dragging = true;
            placedSpots[foundCount][0] = artefactData[3 * currentArtefact + 1];
            placedSpots[foundCount][1] = artefactData[3 * currentArtefact + 2];
            GameCanvas.playSound(0);
        } else if(slotSequence[slotIndex] == artefactData[3 * currentArtefact] && dragging) {
            dragging = false;
            artefactData[3 * currentArtefact] = -1;
            foundFlags[currentArtefact] = true;
            slotSequence[slotIndex] = 1;
            foundCount++;
            // The used slot is cleared before moving the cursor, so the loop below skips it along
            // with any other found slots.
            slotIds[slotCursor] = -1;
            if(foundCount != 8) {
                int count = 0;
                do{
                    if(slotCursor == 7) {
                        slotCursor = 0;
                    } else {
                        slotCursor++;
                    }
                    count++;
                }while(slotIds[slotCursor] == -1 && count < 8);
                // currentArtefact was just marked found, so this always rerolls until an unfound
                // artefact is chosen.
                for(; foundFlags[currentArtefact]; currentArtefact = (byte)GameCanvas.random(8)) {
                    continue;
                }
                artefactWidth = (short)artefactImages[currentArtefact].getWidth();
                artefactHeight = (short)artefactImages[currentArtefact].getHeight();
                arrangeSlots();
            } else {
                slotSequence[1] = -1;
                finished = true;
            }
        } else if(slotSequence[slotIndex] != artefactData[3 * currentArtefact] && !dragging) {
            if(GameCanvas.hintVisible == false) {
                GameCanvas.showHint((short)140, (short)73, (short)117, 10000, (byte)0);
                // The popup flag is reset straight after showing the popup, so a repeated wrong
                // guess can show it again.
                GameCanvas.hintVisible = false;
                hintVisible = true;
                GameCanvas.playSound(1);
            }
        }
    }

    final boolean update(long delta) {
        if(ResourceLoader.checkWord14Mismatch()) {
            return false;
        }
        // advance the popup animation
        if (hintVisible) {
			GameCanvas.popupTimer += delta * GameCanvas.popupSpeed;
		}
        //countdown
        if (!dragging && touched && !finished) {
            // The timer runs only after the first input and is paused while a find animates or
            // after the level is finished.
            timeLeft =(int)(timeLeft - delta);
        }
        // time ran out: switch to the game over menu and reload the level
        if (timeLeft <= 0 && foundCount != 8) {
            GameCanvas.stopSound();
            GameCanvas.inGame = false;
            GameCanvas.previousMode = GameCanvas.mode;
            GameCanvas.mode = 0;
            GameCanvas.app.menu.screenState = 13;
            GameCanvas.app.menu.active = true;
            GameCanvas.app.menu.selectedIndex = 0;
            reloadLevel(GameCanvas.worldIndex);
            ResourceLoader.levelRetried = true;
        }
        if(phase == 0) {
            GameCanvas.showLoading((byte)13);
            loadLevel(GameCanvas.worldIndex);
            GameCanvas.stepLoading();
            phase = 1;
        }
        if(phase == 1) {
            if(panning) {
                if(panStarted) {
                    viewY = (int)(viewY + velocityY * delta);
                    viewX = (int)(viewX + velocityX * delta);
                    if(velocityX < 0) {
                        viewX = viewX >= targetX ? viewX : targetX;
                    } else if(velocityX > 0) {
                        viewX = viewX <= targetX ? viewX : targetX;
                    }
                    if(velocityY < 0) {
                        viewY = viewY >= targetY ? viewY : targetY;
                    } else if(velocityY > 0) {
                        viewY = viewY <= targetY ? viewY : targetY;
                    }
                    if(targetX == viewX && targetY == viewY) {
                        panStarted = false;
                        panning = false;
                    }
                } else {
                    // The velocity is set so the pan covers the whole distance in about 100 ms;
                    // the clamps below stop it exactly on target.
                    velocityY = (targetY - viewY) / 100;
                    velocityX = (targetX - viewX) / 100;
                    panStarted = true;
                }
            }
            if(pulseTimer > 1000) {
                if(hintTimer > 100) {
                    hintTimer = 0;
                    if(hintStage + 1 > 8) {
                        hintStage = 0;
                        hintTimer = 0;
                        pulseTimer = 0;
                    } else {
                        hintStage++;
                    }
                } else {
                    hintTimer += delta;
                }
            } else {
                pulseTimer += delta;
            }
            if(blinkTimer > 100) {
                blinkTimer -= 100;
                // The frame inset swings between about -3 and 3, one step every 100 ms, to make
                // the frame pulse.
                if(insetStep < 0 && frameInset < -2) {
                    insetStep = 1;
                } else if(insetStep > 0 && frameInset > 2) {
                    insetStep = -1;
                }
                frameInset += insetStep;
            }
            blinkTimer += delta;
            if(dragging) {
                dragYFixed += stepY;
                dragXFixed += stepX;
                // The step is applied on the next frame, so each move uses the previous frame's
                // delta.
                stepY = (int)delta * slideY;
                stepX = (int)delta * slideX;
                dragX = dragXFixed >> 16;
                dragY = dragYFixed >> 16;
                if (slideX < 0) {
					dragX = dragX < slideTargetX ? slideTargetX : dragX;
				} else if(slideX > 0) {
					dragX = dragX > slideTargetX ? slideTargetX : dragX;
				}
                if (slideY < 0) {
					dragY = dragY < slideTargetY ? slideTargetY : dragY;
				} else if(slideY > 0) {
					dragY = dragY > slideTargetY ? slideTargetY : dragY;
				}
                if(dragY == slideTargetY && dragX == slideTargetX) {
                    checkSlotMatch();
                }
            }
            if(finished) {
                if(finishTimer > 2000) {// success!
                    active = false;
                    GameCanvas.levelNumber++;
                    GameCanvas.worldIndex++;
                    GameCanvas.replayCount = 0;
                    resetState();
                    GameCanvas.levelWon = true;
                    GameCanvas.mode = 1;
                    // The time bonus rounds seconds up to a multiple of 10 after scaling: 37 s
                    // gives (370 + 9) / 10 * 10 = 370.
                    ResourceLoader.timeUsed = 60 - timeLeft/1000;
                    ResourceLoader.timeBonus = (timeLeft/1000 * 10 + 9) / 10 * 10;
                    ResourceLoader.levelScore = ResourceLoader.timeBonus;
                    GameCanvas.savedScore += ResourceLoader.levelScore;
                    GameCanvas.app.completeLevel();
                } else {
                    sizeTimer += delta;
                    if(sizeTimer > 10) {
                        if(sizeScale > 0) {
                            sizeScale--;
                        }
                        sizeTimer = 0;
                    }
                    finishTimer += (int)delta;
                }
                return false;
            }
            if(animating) {
                // Because of operator precedence, a difference in X alone keeps the animation
                // running even when finished is set.
                if(!finished && cursorY != limitY || cursorX != limitX) {
                    offsetYFixed += velYFixed;
                    offsetXFixed += velXFixed;
                    velYFixed = (int)(velYFixed + accelY * delta);
                    velXFixed = (int)(velXFixed + accelX * delta);
                    if(velXFixed < 0) {
                        cursorX = cursorX < limitX ? limitX : cursorX;
                    } else if(velXFixed > 0) {
                        cursorX = cursorX > limitX ? limitX : cursorX;
                    }
                } else {
                    animating = false;
                }
            }
            
			// Each introduction popup is shown once, and the shown state is stored in tipFlags
			// 18 and 19 so it persists.
			if (GameCanvas.hintVisible == false && tip72Shown == false) {
				GameCanvas.showHint((short) 140, (short) 73, (short) 72,
						10000, (byte) 0);
				
				tip72Shown = true;
				GameCanvas.tipFlags[18] = tip72Shown;
			}
			if (GameCanvas.hintVisible == false && tip73Shown == false) {
				GameCanvas.showHint((short) 140, (short) 73, (short) 73,
						10000, (byte) 0);
				
				tip73Shown = true;
				GameCanvas.tipFlags[19] = tip73Shown;
			}
			if (GameCanvas.currentMusic != 8) {
				GameCanvas.playMusic(8);
			}
        }
        return animating;
    }

    private void drawFrame(Graphics g, short top, short height) {
        g.drawRegion(windowImage, 0, 0, 11, 11, 0, 0, top, 0);
        for(int x = 11; x < 176; x += 11) {
            g.drawRegion(windowImage, 11, 0, 11, 11, 0, x, top, 0);
        }

        g.drawRegion(windowImage, 22, 0, 11, 11, 0, 165, top, 0);
        for(int y = 11; y < height; y += 11) {
            g.drawRegion(windowImage, 33, 0, 11, 11, 0, 0, top + y, 0);
            for(int x = 11; x < 176; x += 11) {
                g.drawRegion(windowImage, 44, 0, 11, 11, 0, x, top + y, 0);
            }

            g.drawRegion(windowImage, 55, 0, 11, 11, 0, 165, top + y, 0);
        }

    }

    final void paint(Graphics g) {
        if(!active) {
            return;
        }
        if(finished) {
            // For the first 100 ms after finishing, a white flash covers the whole 176 by 220
            // screen.
            if(finishTimer < 100) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 220);
                return;
            }
            drawFrame(g, (short)0, (short)220);
            MenuScreen.drawTextBlockByKey(g, 88, 20, 118, 0, 0, true, 140, 0);
            // found artefacts converge towards the centre of the outline
            int xOrigin = originX + outlineWidth / 2 - 10;
            int yOrigin = originY + outlineHeight / 2;
            for(int id = 0; id < foundCount; id++) {
                // The offset shrinks as sizeScale counts down from 40 to 0, so the artefacts end
                // at their stored positions.
                int xAdjust = ((xOrigin - artefactData[3 * id + 1]) / 4) * sizeScale;
                int yAdjust = ((yOrigin -artefactData[3 * id + 2]) / 4) * sizeScale;
                g.drawImage(artefactImages[id], artefactData[3 * id + 1] - xAdjust, artefactData[3 * id + 2] - yAdjust, 0);
            }
        } else {
            g.setClip(0, 0, 176, 220);
            drawFrame(g, (short)hudImage.getHeight(), (short)(220 - hudImage.getHeight()));
            g.drawImage(hudImage, 0, 0, 0);
            g.drawImage(barImage, 0, 220 - barHeight, 0);
            g.drawImage(outlineImage, originX, originY, 0);
            for(int n = 0; n < 8; n++) {
                if(foundFlags[n]) {
                    g.drawImage(artefactImages[n], artefactData[3 * n + 1], artefactData[1 + 3 * n + 1], 0);
                }
            }

            if(!animating){
                g.drawRegion(frameImage, 0, 0, frameHalfWidth, frameHalfHeight, 0, cursorX + artefactData[3 * currentArtefact + 1] + frameInset, cursorY + artefactData[3 * currentArtefact + 2] + frameInset, 0);
                g.drawRegion(frameImage, frameHalfWidth, 0, frameHalfWidth, frameHalfHeight, 0, cursorX + artefactData[3 * currentArtefact + 1] + artefactWidth - frameInset, cursorY + artefactData[3 * currentArtefact + 2] + frameInset, 0);
                g.drawRegion(frameImage, 0, frameHalfHeight, frameHalfWidth, frameHalfHeight, 0, cursorX + artefactData[3 * currentArtefact + 1] + frameInset, (cursorY + artefactData[3 * currentArtefact + 2] - frameInset) + artefactHeight, 0);
                g.drawRegion(frameImage, frameHalfWidth, frameHalfHeight, frameHalfWidth, frameHalfHeight, 0, (cursorX + artefactData[3 * currentArtefact + 1] - frameInset) + artefactWidth, (cursorY + artefactData[3 * currentArtefact + 2] - frameInset) + artefactHeight, 0);
            }
            for(int slot = 0; slot < slotCount; slot++) {
                if(slotSequence[slot] > -1) {
                    int x = 42 + slot * 46;
                    int y = stripHeight >> 1;
                    if(dragging && slot == slotIndex) {
                        x = dragX;
                        y = dragY;
                    }
                    g.drawImage(artefactThumbs[slotSequence[slot] % 8], x, y, 3);
                }
            }

            // The time is shown as m:ss; 75000 ms gives "1:15".
            FontSet.renderer.drawString(g, 0, "" + (timeLeft/ 60000) + ":" + ((timeLeft/ 1000) % 60 / 10) + ((timeLeft/ 1000) % 60 % 10), 23, 214, 0);
            if(!animating) {
                g.drawRegion(frameImage, 0, 0, frameHalfWidth, frameHalfHeight, 0, tileWidth * 2 + frameInset, frameInset, 0);
                g.drawRegion(frameImage, frameHalfWidth, 0, frameHalfWidth, frameHalfHeight, 0, tileWidth * 2 + tileWidth - frameHalfWidth - frameInset, frameInset, 0);
                g.drawRegion(frameImage, 0, frameHalfHeight, frameHalfWidth, frameHalfHeight, 0, tileWidth * 2 + frameInset, stripHeight - frameHalfHeight - frameInset, 0);
                g.drawRegion(frameImage, frameHalfWidth, frameHalfHeight, frameHalfWidth, frameHalfHeight, 0, tileWidth * 2 + tileWidth - frameHalfWidth - frameInset, stripHeight - frameHalfHeight - frameInset, 0);
            }
			if (hintVisible) {
				GameCanvas.drawHint(g);
			}
        }
    }

    final void onPointerPressed(int x, int y) {
        if(phase == 1) {
            touched = true;
            if(dragging || finished || animating || timeLeft <= 0) {
                return;
            }
            if(hintVisible) {
                hintVisible = false;
            }
            // The top strip is split into five tiles of tileWidth: the outer tiles scroll the
            // slots and the middle tile selects.
            if(y < stripHeight) {
                if(x < tileWidth) {
                    onKeyInput(Canvas.KEY_NUM4, Canvas.LEFT);
                } else if(x > 4 * tileWidth) {
                    onKeyInput(Canvas.KEY_NUM6, Canvas.RIGHT);
                } else if(x > 2 * tileWidth && x < 3 * tileWidth) {
                    checkSlotMatch();
                }
            }
            if(y > 220 - barHeight) {
                if(x > 117) {
                    GameCanvas.app.pause();
                }
            }
        }
    }

    final void onKeyInput(int keyCode, int action) {
        if(phase == 1) {
            touched =true;
            if(dragging || finished || animating || timeLeft <= 0) {
                return;
            }
            if(Canvas.LEFT == action || Canvas.KEY_NUM4 == keyCode) {
                do {
                    if(slotCursor == 0) {
                        slotCursor = 7;
                    } else {
                        slotCursor--;
                    }
                } while(slotIds[slotCursor] == -1);
                arrangeSlots();
            }
            if(Canvas.RIGHT == action || Canvas.KEY_NUM6 == keyCode) {
                do {
                    if(slotCursor == 7) {
                        slotCursor = 0;
                    } else {
                        slotCursor++;
                    }
                } while(slotIds[slotCursor] == -1);
                arrangeSlots();
            }
            if(Canvas.FIRE == action || Canvas.KEY_NUM5 == keyCode) {
                if(hintVisible) {
                    hintVisible = false;
                } else {
                    checkSlotMatch();
                }
            }
            if (keyCode == GameCanvas.rightSoftKey) {
				GameCanvas.app.pause();
			}
            panStarted = false;
            panning = false;
            // The pan target follows the selected slot index, in 16.16 fixed point.
            targetX = ((slotIndex * backImage.getWidth() + backImage.getWidth() / 2) << 16);
            panning = true;
        }
    }
}
