/*
 * Runs a multi-screen menu on a fixed 176x220 canvas as a state machine keyed by screenState,
 * where each screen's selectable items live in menuItems and the text for each item's current
 * option in itemTextKeys. tick advances per-screen work such as loading, menu music and credit
 * scrolling, and paint draws the screen's background and then every item of that screen. handleKey
 * and handlePointer move the selection or step an option, and activateItem acts on the chosen item
 * by changing screenState and writing shared settings and progress fields on GameCanvas and
 * ResourceLoader. Soft-key presses only preselect an item; paint fires it through handleKey once
 * 500 ms have passed. State 16 reloads the menu images on the next tick and then opens the main
 * menu (state 3).
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

   /**
    * When true, screen 6 shows text key 95 and its buttons take the in-game restart branch of
    * activateItem; both answers clear it again.
    */
   static boolean confirmRestart = false;
   /**
    * Read at the "yes" answer of the restart dialog: when true, progress is zeroed and the level
    * is recomputed before play resumes. This class only reads it and sets it back to false.
    */
   static boolean restartRequested = false;
   /**
    * Strip of 12 equal cells that paint uses for the borders, corners and dividers of the
    * screen-10 table.
    */
   Image tableImage = null;
   byte cellWidth;
   byte cellHeight;
   /**
    * savedSoundMode, savedLanguageIndex and savedSoundOn are captured when the settings screen
    * opens, so the cancel button can undo the changes adjustOption applies at once.
    */
   byte savedSoundMode;
   byte savedLanguageIndex;
   boolean savedSoundOn;
   /**
    * Keeps playMusic(12) from being called on every tick; it is set once the music has started.
    */
   boolean soundPlayed = false;
   /**
    * Index into menuItems[screenState]; selectNext and selectPrevious wrap it within that screen's
    * item count.
    */
   byte selectedIndex = 0;
   /**
    * keyHeld and actionPending mark a soft-key press waiting to fire. While either is set,
    * handleKey ignores all input.
    */
   boolean keyHeld = false;
   boolean actionPending = false;
   /**
    * Milliseconds since the last soft-key press. tick adds to it and handleKey resets it to 0, and
    * paint compares it with 500.
    */
   int elapsedTime = 0;
   // Per screen, per item: {type, current option, option count, x, y, width, height}
   short[][][] menuItems = {
      {  // 0
         {0, 0, 0, 0, 0, 176, 220}
      }, 
      {  // 1
         {1, 0, (short)GameCanvas.languageCodes.length, 7, 96, 162, 25},
         {0, 0, 0, 7, 191, 80, 25}
      }, 
      {  // 2
         {0, 0, 0, 7, 191, 80, 25},
         {0, 0, 0, 88, 191, 80, 25}
      }, 
      {  // 3
         {1, 0, 5, 7, 189, 162, 25}
      }, 
      {  // 4
         {2, 0, (short)GameCanvas.volumeLevels.length, 7, 30, 162, 25},
         {2, 0, (short)GameCanvas.languageCodes.length, 7, 85, 162, 25},
         {2, 0, 2, 7, 140, 162, 25},
         {0, 0, 0, 7, 191, 80, 25},
         {0, 0, 0, 88, 191, 80, 25}
      }, 
      {  // 5
         {3, 0, 6, 14, 32, 147, 25},
         {0, 0, 0, 88, 191, 80, 25}
      }, 
      {  // 6
         {0, 0, 0, 7, 191, 80, 25},
         {0, 0, 0, 88, 191, 80, 25}
      }, 
      {  // 7
         {0, 0, 2, 18, 66, 139, 25},
         {0, 0, 2, 18, 98, 139, 25},
         {0, 0, 0, 88, 191, 80, 25}
      }, 
      {  // 8
         {0, 0, 0, 7, 191, 80, 25},
         {0, 0, 0, 88, 191, 80, 25}
      }, 
      {  // 9
         {0, 0, 0, 18, 33, 139, 25},
         {0, 0, 0, 18, 66, 139, 25},
         {0, 0, 0, 18, 98, 139, 25},
         {0, 0, 0, 18, 129, 139, 25},
         {0, 0, 0, 18, 162, 139, 25}
      }, 
      {  // 10
         {0, 0, 0, 7, 191, 80, 25}
      }, 
      {  // 11
         {0, 0, 0, 88, 191, 80, 25}
      }, 
      {  // 12
         {0, 0, 0, 7, 191, 80, 25},
         {0, 0, 0, 88, 191, 80, 25}
      }, 
      {  // 13
         {0, 0, 0, 18, 129, 139, 25},
         {0, 0, 0, 18, 162, 139, 25}
      }, 
      {  // 14
         {0, 0, 0, 18, 149, 139, 25},
         {0, 0, 0, 18, 182, 139, 25}
      }
   };
   /**
    * Indexed as [screen][item][current option]: plain buttons have one key, and option items have
    * one key per option, so their length matches the option count in menuItems.
    */
   int[][][] itemTextKeys = {
      {  // 0
         {}  // 0
      }, 
      {  // 1
         {0, 1},  // 0
         {41}     // 1
      }, 
      {  // 2
         {38},    // 0
         {39}     // 1
      }, 
      {  // 3
         {42, 45, 97, 122, 46}  // 0
      }, 
      {  // 4
         {59, 56, 57},  // 0
         {0, 1},  // 1
         {59, 58},  // 2
         {41},     // 3
         {40}     // 4
      }, 
      {  // 5
         {98, 98, 99, 99, 99, 98},  // 0
         {40}     // 1
      }, 
      {  // 6
         {38},    // 0
         {39}     // 1
      }, 
      {  // 7
         {48},    // 0
         {47},    // 1
         {40}     // 2
      }, 
      {  // 8
         {41},    // 0
         {40}     // 1
      }, 
      {  // 9
         {43},    // 0
         {44},    // 1
         {97},    // 2
         {45},    // 3
         {33}     // 4
      }, 
      {  // 10
         {109}     // 0
      }, 
      {  // 11
         {40}     // 0
      }, 
      {  // 12
         {38},    // 0
         {39}     // 1
      }, 
      {  // 13
         {44},    // 0
         {46}     // 1
      }, 
      {  // 14
         {23},    // 0
         {24}     // 1
      }
   };
   /**
    * paint draws nothing while this is false. It is cleared for loading and for screen changes
    * that hand control back to the game.
    */
   boolean active = false;
   /**
    * Values 0 to 14 index menuItems and itemTextKeys. 15 and 16 are transition states, and -1
    * leads to destroyApp in activateItem.
    */
   byte screenState = 0;
   /**
    * False until the first tick in state 0, which starts a cutscene instead of loading.
    */
   boolean initialized = false;
   Image backgroundImage = null;
   Image languageImage = null;
   /**
    * When set, the next tick calls handlePlatformRequest once and then clears the flag.
    */
   boolean buyRequested = false;
   String versionText = "";
   int versionPos = 0;
   /**
    * Scroll offset of the screen-11 text in 16.16 fixed point. 5767168 is 88 << 16, so the text
    * starts 88 px below its base y of 63.
    */
   int animOffset = 5767168;
   /**
    * Pixel height of the wrapped screen-11 text; -1 means it has not been measured yet.
    */
   short versionTextHeight = -1;
   /**
    * The language that versionTextHeight was measured for, so a language change triggers a new
    * measurement.
    */
   int lastLanguageIndex = -1;


   /**
    * Loads the menu's images and text, then syncs the settings screen's options with the current
    * settings. Failures in either try block are swallowed, so the menu may start with some images
    * still null. stepLoading() runs between the steps.
    */
   private void loadImages() {
      // Each stepLoading call advances the loading display, so the number of calls on every path
      // sets how far the progress gets.
      GameCanvas.stepLoading();

      try {
         GameCanvas.midlet.loadAppProperties();
         GameCanvas.stepLoading();
         // The text table is loaded only when absent. The file name is "CoA_MTF_" plus the code of
         // the current language.
         if(GameCanvas.textTable == null) {
            GameCanvas.textTable = Strings.loadText("CoA_MTF_" + GameCanvas.languageCodes[GameCanvas.languageIndex], "UTF-8");
         }

         GameCanvas.stepLoading();
         if(GameCanvas.arrowImage == null) {
            GameCanvas.arrowImage = Image.createImage("/arrows.png");
            // The arrow image holds a left and a right arrow side by side, with normal and
            // selected rows stacked; drawMenuItem picks quarters of it using these half sizes.
            GameCanvas.arrowHalfWidth = (short)(GameCanvas.arrowImage.getWidth() >> 1);
            GameCanvas.arrowHalfHeight = (short)(GameCanvas.arrowImage.getHeight() >> 1);
         }

         GameCanvas.stepLoading();
         if(GameCanvas.headerImage == null) {
            GameCanvas.headerImage = Image.createImage("/header.png");
            // The header image is three equal segments (left cap, fill, right cap), which
            // drawFramedText reads at offsets 0, one and two segment widths.
            GameCanvas.headerSegmentWidth = (short)(GameCanvas.headerImage.getWidth() / 3);
            GameCanvas.headerHeight = (short)GameCanvas.headerImage.getHeight();
         }

         GameCanvas.stepLoading();
         if(tableImage == null) {
            tableImage = Image.createImage("/table.png");
            // cellWidth is a twelfth of the strip width; it is stored as a byte, so cells wider
            // than 127 px would wrap to negative values.
            cellWidth = (byte)(tableImage.getWidth() / 12);
            cellHeight = (byte)tableImage.getHeight();
         }

         GameCanvas.stepLoading();
         GameCanvas.stepLoading();
         GameCanvas.stepLoading();
         // These two images are loaded on every call, because resetState sets them to null before
         // state 16 reloads.
         backgroundImage = Image.createImage("/menu_background.png");
         GameCanvas.stepLoading();
         // Language index 0 selects the English top image; any other index selects the Russian
         // one.
         languageImage = Image.createImage(GameCanvas.languageIndex == 0?"/eng_up.png":"/rus_up.png");
         GameCanvas.stepLoading();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Puts the current sound mode into the settings screen's first option item, so that screen
      // opens showing the live value.
      menuItems[4][0][1] = GameCanvas.soundMode;
      GameCanvas.stepLoading();

      try {
         // The font glyphs and sound items are built only on the first load. Later loads go
         // through the other branch, which calls stepLoading() the same number of times.
         if(!SimpleMidlet.initialized) {
            Strings.beginSection("font");

            // Fonts are glyphs packed in a single image
            for(int i = 1; i < GameCanvas.fontCount; ++i) {
               // Font index 0 is skipped. Each other index i takes its glyph image from
               // fontData[2i] and its text from fontData[2i+1].
               FontSet.create(GameCanvas.fontCount).setFont(i, Strings.readImage(GameCanvas.fontData[2 * i]), Strings.getText(GameCanvas.fontData[2 * i + 1]), GameCanvas.fontOffsetX[1], GameCanvas.fontOffsetY[1]);
            }

            GameCanvas.stepLoading();
            Strings.beginSection("sound");
            // Calls stepLoading() about every soundCount/3 items. For example, soundCount 9 gives
            // batchSize 4, so a flush comes after every sixth item.
            byte batchSize = (byte)(1 + SimpleMidlet.soundCount / 3);
            byte batchCount = 0;

            for(int i = 0; i < SimpleMidlet.soundCount; ++i) {
               // Each sound index gets an item whose text comes from Strings.getText.
               DisplayHelper.createItem(null, 0, 0).addItem(Strings.getText(SimpleMidlet.soundIndices[i]), 1);
               if(batchCount > batchSize || i == SimpleMidlet.soundCount) {
                  batchCount = 0;
                  GameCanvas.stepLoading();
               } else {
                  ++batchCount;
               }
            }

            SimpleMidlet.initialized = true;
            GameCanvas.stepLoading();
         } else {
            GameCanvas.stepLoading();
            GameCanvas.stepLoading();
            GameCanvas.stepLoading();
            GameCanvas.stepLoading();
         }
      } catch (Exception e) {
         ;
      }

      // The on/off item uses option 0 for on and option 1 for off.
      menuItems[4][2][1] = GameCanvas.soundOn?(short)0:(short)1;
      // Cleared so the menu music starts again on the next tick after a reload.
      soundPlayed = false;
   }

   /**
    * Fills the whole 176x220 screen in columns. Style 1 uses tile 3 throughout; style 0 uses tile
    * 1 with tile 0 as a top cap and tile 2 as a bottom cap.
    */
   static void drawTiled(Graphics graphics, byte style) {
      int tileIndex = style == 1?3:1;
      int y = 0;

      // Columns step by the fill tile's width, so the last column may hang past the right edge.
      for(int x = 0; x < 176; x += GameCanvas.tileImages[tileIndex].getWidth()) {
         y = 0;
         if(style == 0) {
            graphics.drawImage(GameCanvas.tileImages[0], x, 0, 0);
            // The first fill row starts one fill-tile height down, not one height of tile 0.
            y = 0 + GameCanvas.tileImages[tileIndex].getHeight();
         }

         while(y < 220) {
            graphics.drawImage(GameCanvas.tileImages[tileIndex], x, y, 0);
            y += GameCanvas.tileImages[tileIndex].getHeight();
            // For a fill tile 40 px tall: the top cap is at 0, fills at 40, 80, 120 and 160, then
            // y is 200, 220 - 200 = 20 ≤ 40, so the bottom cap goes at 200 and y becomes 240,
            // which ends the column.
            if(style == 0 && 220 - y <= GameCanvas.tileImages[tileIndex].getHeight()) {
               graphics.drawImage(GameCanvas.tileImages[2], x, y, 0);
               y += GameCanvas.tileImages[tileIndex].getHeight();
            }
         }
      }
   }

   /**
    * Does nothing while ResourceLoader.checkWord16Mismatch() is true. Otherwise it drops the menu images
    * and switches to state 16, which reloads them on the next tick.
    */
   private void resetState() {
      // When checkWord16Mismatch() returns true, nothing changes and the caller stays in its
      // current screenState.
      if(ResourceLoader.checkWord16Mismatch()) {
         return;
      } else {
         active = false;
         soundPlayed = false;
         backgroundImage = null;
         languageImage = null;
         screenState = 16;

         try {
            // Frees the dropped images, then blocks the calling thread for 500 ms; both exceptions
            // are ignored.
            System.gc();
            Thread.sleep(500L);
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * Called with the milliseconds since the last call; only states 0, 3 to 7, 9, 10, 11 and 16 do
    * per-frame work.
    */
   final void tick(long delta) {
      // The long delta is added as an int; paint uses this total for the 500 ms soft-key delay.
      elapsedTime = (int)(elapsedTime + delta);
      switch(screenState) {
      case 0:
         // The first call only starts the opening cutscene and leaves active false; the next call
         // in state 0 does the load.
         if(!initialized) {
            active = false;
            GameCanvas.startCutscene((byte)0, (byte)-1, (byte)0);
            initialized = true;
         } else {
            GameCanvas.showLoading((byte)15);
            // The load finishes on screen 2, the sound prompt.
            screenState = 2;
            String locale;
            // Chosen only when no language is stored yet: a locale such as "ru_RU" gives 1, while
            // "en-US" or a null property gives 0.
            if(GameCanvas.languageIndex == -1) {
               if((locale = System.getProperty("microedition.locale")) != null && locale.substring(0, 2).equals("ru")) {
                  GameCanvas.languageIndex = 1;
               } else {
                  GameCanvas.languageIndex = 0;
               }
            }

            // Keeps the settings screen's language item in step with the chosen language.
            menuItems[4][1][1] = GameCanvas.languageIndex;

            loadImages();
            GameCanvas.stepLoading();
            active = true;
         }
         break;
      case 1:
      case 2:
      case 8:
      case 12:
      case 13:
      case 14:
      default:
         break;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 10:
         // With sound mode 0, any playing sound is stopped on every tick of these screens.
         if(GameCanvas.soundMode == 0) {
            GameCanvas.stopSound();
         }

         // soundPlayed makes playMusic(12) happen only once per visit. resetState and loadImages
         // clear it.
         if(!soundPlayed && !GameCanvas.inGame && GameCanvas.soundMode == 1) {
            GameCanvas.playMusic(12);
            soundPlayed = true;
         }
         break;
      case 9:
         GameCanvas.stopSound();
         break;
      case 11:
         if(GameCanvas.soundMode == 0) {
            GameCanvas.stopSound();
         }

         if(!soundPlayed && !GameCanvas.inGame && GameCanvas.soundMode == 1) {
            GameCanvas.playMusic(12);
            soundPlayed = true;
         }

         // Once the text's top has scrolled more than its own height above the base line, it
         // restarts at 146 << 16 (9568256), which is 146 px below the base.
         if(animOffset >> 16 < -versionTextHeight) {
            animOffset = 9568256;
         }

         // The offset falls 4000 units per millisecond, so a 50 ms tick moves the text 200000 /
         // 65536, about 3 px, up.
         animOffset = (int)(animOffset - delta * 4000L);
         break;
      case 16:
         // Reloads the menu images after resetState or a return from the game, then opens the main
         // menu with drawing enabled.
         GameCanvas.showLoading((byte)15);
         loadImages();
         GameCanvas.stepLoading();
         screenState = 3;
         active = true;
      }

      // Checked after every state, so a request is handled on the next tick wherever the menu is.
      if(buyRequested) {
         GameCanvas.midlet.handlePlatformRequest();
         buyRequested = false;
      }

   }

   /**
    * Draws the current screen's background and text, then all of its items, then fires a deferred
    * soft-key action when one is due.
    */
   final void paint(Graphics graphics) {
      if(!active) {
         return;
      }

      // The helpers below change the clip, so it is reset to the full screen first.
      graphics.setClip(0, 0, 176, 220);

      switch(screenState) {
      case 1:
         drawTiled(graphics, (byte)0);
         break;
      case 2:
         drawTiled(graphics, (byte)0);
         drawTextBlockByKey(graphics, 88, 40, 37, 0, 0, true, 140, FontSet.renderer.lineHeight(1) >> 1);
         break;
      case 3:
         // The language-specific top image goes at y 0, and the background is drawn right below
         // it, at that image's height.
         int headerBottom = languageImage.getHeight();
         graphics.drawImage(backgroundImage, 0, headerBottom, 0);
         graphics.drawImage(languageImage, 0, 0, 0);
         break;
      case 4:
         drawTiled(graphics, (byte)1);
         drawTextBlockByKey(graphics, 35, 23, 55, 1, 1, true, 140, FontSet.renderer.lineHeight(1) >> 1);
         drawTextBlockByKey(graphics, 35, 78, 54, 1, 1, true, 140, FontSet.renderer.lineHeight(1) >> 1);
         drawTextBlockByKey(graphics, 35, 133, 53, 1, 1, true, 140, FontSet.renderer.lineHeight(1) >> 1);
         break;
      case 5:
         drawTiled(graphics, (byte)1);
         // The help text comes from the page item's current option (0 to 5), and the counter shows
         // that option plus one; pages 1 and 6 start at y 65, the others at 75.
         int page = 1;
         switch(menuItems[screenState][0][1]) {
         case 0:
            drawTextBlockByKey(graphics, 88, 65, 74, 0, 0, true, 166, FontSet.renderer.lineHeight(0) / 3);
            break;
         case 1:
            drawTextBlockByKey(graphics, 88, 75, 75, 0, 0, true, 166, FontSet.renderer.lineHeight(0) / 3);
            page = 2;
            break;
         case 2:
            drawTextBlockByKey(graphics, 88, 75, 76, 0, 0, true, 166, FontSet.renderer.lineHeight(0) / 3);
            page = 3;
            break;
         case 3:
            drawTextBlockByKey(graphics, 88, 75, 77, 0, 0, true, 166, FontSet.renderer.lineHeight(0) / 3);
            page = 4;
            break;
         case 4:
            drawTextBlockByKey(graphics, 88, 75, 78, 0, 0, true, 166, FontSet.renderer.lineHeight(0) / 3);
            page = 5;
            break;
         case 5:
            drawTextBlockByKey(graphics, 88, 65, 79, 0, 0, true, 166, FontSet.renderer.lineHeight(0) / 3);
            page = 6;
         }

         try {
            graphics.setClip(0, 0, 176, 220);
            // The page item is type 3, which drawMenuItem draws as arrows only, so the page title
            // is drawn in its own frame here at y 7.
            FontSet.renderer.drawString(graphics, 0, page + "/6", 88, 51, 0);
            drawFramedText(graphics, 14, 7, 146, 25, false, GameCanvas.frameImage, GameCanvas.frameEdgeWidth, GameCanvas.frameEdgeHeight, false, Strings.getText(itemTextKeys[screenState][0][menuItems[screenState][0][1]], GameCanvas.textTable), true);
         } catch (Exception e) {
            ;
         }
         break;
      case 6:
         drawTiled(graphics, (byte)1);
         if(confirmRestart) {
            drawTextBlockByKey(graphics, 88, 40, 95, 0, 0, true, 140, FontSet.renderer.lineHeight(1) >> 1);
         } else {
            drawTextBlockByKey(graphics, 88, 40, GameCanvas.inGame?100:32, 0, 0, true, 140, FontSet.renderer.lineHeight(1) >> 1);
         }
         break;
      case 7:
         drawTiled(graphics, (byte)1);
         drawTextBlockByKey(graphics, 88, 40, 107, 0, 0, true, 140, FontSet.renderer.lineHeight(1) >> 1);
         break;
      case 8:
         drawTiled(graphics, (byte)1);
         drawTextBlockByKey(graphics, 88, 40, 36, 0, 0, true, 140, FontSet.renderer.lineHeight(1) >> 1);
         break;
      case 9:
         drawTiled(graphics, (byte)1);
         break;
      case 10:
         drawTiled(graphics, (byte)1);
         // The table box covers x 8 to 168 and y 50 to 160. The interior leaves one cell for each
         // border, so a cell 10 px wide gives an interior width of 160 - 20 = 140.
         short innerWidth = (short)(160 - (cellWidth << 1));
         short innerHeight = (short)(110 - (cellHeight << 1));
         int col = 0;
         int row = 0;
         // The clip cuts the last partial cell at the right of the interior when cellWidth does
         // not divide its width.
         graphics.setClip(8 + cellWidth, 50, innerWidth, 110);

         // Top and bottom borders with the filled interior
         for(; col < innerWidth; col += cellWidth) {
            // Cell 1 is the top edge, anchored TOP|LEFT (20) at y 50. Cell 7 is the bottom edge,
            // anchored BOTTOM|LEFT (36) at y 160.
            graphics.drawRegion(tableImage, cellWidth, 0, cellWidth, cellHeight, 0, 8 + cellWidth + col, 50, 20);
            graphics.drawRegion(tableImage, 7 * cellWidth, 0, cellWidth, cellHeight, 0, 8 + cellWidth + col, 160, 36);

            for(row = 0; row < innerHeight; row += cellHeight) {
               // Cell 4 fills the interior below the top edge, one row per cellHeight.
               graphics.drawRegion(tableImage, 4 * cellWidth, 0, cellWidth, cellHeight, 0, 8 + cellWidth + col, 50 + cellHeight + row, 20);
            }
         }

         row = 0;
         // Cell 9 is the divider's junction with the top edge, at x 115.
         graphics.drawRegion(tableImage, 9 * cellWidth, 0, cellWidth, cellHeight, 0, 115, 50, 20);
         // The clip now covers the interior rows, so the side pieces stop short of the corners.
         graphics.setClip(8, 50 + cellHeight, 160, innerHeight);

         // Side borders and the column divider
         for(; row < innerHeight; row += cellHeight) {
            // Cell 3 is the left border at x 8. Cell 5 is the right border, anchored TOP|RIGHT
            // (24) at x 168. Cell 10 is the column divider at x 115.
            graphics.drawRegion(tableImage, 3 * cellWidth, 0, cellWidth, cellHeight, 0, 8, 50 + cellHeight + row, 20);
            graphics.drawRegion(tableImage, 5 * cellWidth, 0, cellWidth, cellHeight, 0, 168, 50 + cellHeight + row, 24);
            graphics.drawRegion(tableImage, 10 * cellWidth, 0, cellWidth, cellHeight, 0, 115, 50 + cellHeight + row, 20);
         }

         // Corners and the divider's bottom junction are drawn with the full clip, outside the
         // interior clip used above.
         graphics.setClip(0, 0, 176, 220);
         graphics.drawRegion(tableImage, 11 * cellWidth, 0, cellWidth, cellHeight, 0, 115, 160, 36);
         graphics.drawRegion(tableImage, 0 * cellWidth, 0, cellWidth, cellHeight, 0, 8, 50, 20);
         graphics.drawRegion(tableImage, 2 * cellWidth, 0, cellWidth, cellHeight, 0, 168, 50, 24);
         graphics.drawRegion(tableImage, 6 * cellWidth, 0, cellWidth, cellHeight, 0, 8, 160, 36);
         graphics.drawRegion(tableImage, 8 * cellWidth, 0, cellWidth, cellHeight, 0, 168, 160, 40);

         try {
            drawFramedText(graphics, 14, 10, 146, 25, false, GameCanvas.frameImage, GameCanvas.frameEdgeWidth, GameCanvas.frameEdgeHeight, false, Strings.getText(30, GameCanvas.textTable), true);
         } catch (Exception e) {
            ;
         }

         // Labels go in the left column, wrapped to end before the divider at x 115.
         drawTextBlockByKey(graphics, 16 + (cellWidth >> 1), 67, 91, 0, 1, true, 115 - (8 + (cellWidth >> 1)), FontSet.renderer.lineHeight(1) >> 1);
         drawTextBlockByKey(graphics, 16 + (cellWidth >> 1), 99, 123, 0, 1, true, 115 - (8 + (cellWidth >> 1)), FontSet.renderer.lineHeight(1) >> 1);
         drawTextBlockByKey(graphics, 16 + (cellWidth >> 1), 108, 92, 0, 1, true, 115 - (8 + (cellWidth >> 1)), FontSet.renderer.lineHeight(1) >> 1);
         drawTextBlockByKey(graphics, 16 + (cellWidth >> 1), 118, 93, 0, 1, true, 115 - (8 + (cellWidth >> 1)), FontSet.renderer.lineHeight(1) >> 1);
         drawTextBlockByKey(graphics, 16 + (cellWidth >> 1), 151, 94, 0, 1, true, 115 - (8 + (cellWidth >> 1)), FontSet.renderer.lineHeight(1) >> 1);

         int seconds;
         // Java's % keeps the sign, so a negative timeUsed such as -5 gives -5, which is shown as
         // 0.
         if((seconds = ResourceLoader.timeUsed % 60) < 0) {
            seconds = 0;
         }

         // Minutes and zero-padded seconds: timeUsed 125 shows "2:05".
         drawTextBlock(graphics, 141, 67, "" + ResourceLoader.timeUsed / 60 + ":" + (seconds > 9 ? "" + seconds : "0" + seconds), 0, 0, true, 140, FontSet.renderer.lineHeight(1) >> 1);
         drawTextBlock(graphics, 141, 108, "" + ResourceLoader.timeBonus, 0, 0, true, 140, FontSet.renderer.lineHeight(1) >> 1);
         drawTextBlock(graphics, 141, 118, "" + ResourceLoader.levelScore, 0, 0, true, 140, FontSet.renderer.lineHeight(1) >> 1);
         drawTextBlock(graphics, 141, 151, "" + GameCanvas.savedScore, 0, 0, true, 140, FontSet.renderer.lineHeight(1) >> 1);
         break;
      case 11:
         drawTiled(graphics, (byte)1);
         try {
            // The 9-character "%version%" marker is replaced by appVersion. If the marker is
            // missing, indexOf returns -1, substring throws, and the text falls back to " ".
            versionText = Strings.getText(120, GameCanvas.textTable);
            versionPos = versionText.indexOf("%version%");
            versionText = versionText.substring(0, versionPos) + SimpleMidlet.appVersion + versionText.substring(versionPos + 9);
            // Each line counts 1.5 line heights: 4 lines of a 12 px font give 4 × (12 + 6) = 72.
            if(versionTextHeight == -1 || lastLanguageIndex != GameCanvas.languageIndex) {
               lastLanguageIndex = GameCanvas.languageIndex;
               versionTextHeight = (short)(FontSet.renderer.wrap(0, versionText, 166).size() * (FontSet.renderer.lineHeight(0) + (FontSet.renderer.lineHeight(0) >> 1)));
            }
         } catch (Exception e) {
            versionText = " ";
         }

         // The scrolling text is visible only between y 32 and y 178.
         graphics.setClip(0, 32, 176, 146);
         // Only the integer part of the fixed-point offset moves the text.
         drawTextBlock(graphics, 88, 63 + (animOffset >> 16), versionText, 0, 0, true, 166, FontSet.renderer.lineHeight(0) / 3);
         try {
            drawFramedText(graphics, 29, 7, 117, 25, false, GameCanvas.frameImage, GameCanvas.frameEdgeWidth, GameCanvas.frameEdgeHeight, false, Strings.getText(121, GameCanvas.textTable), true);
         } catch (Exception e) {
            ;
         }
         break;
      case 13:
         drawTiled(graphics, (byte)1);
         drawTextBlockByKey(graphics, 88, 40, 111, 1, 0, true, 140, FontSet.renderer.lineHeight(1) >> 1);
         break;
      case 14:
         drawTiled(graphics, (byte)1);
         drawTextBlockByKey(graphics, 88, 36, 22, 0, 0, true, 140, FontSet.renderer.lineHeight(0) / 3);
      }

      // One try covers the whole loop, so an exception stops all remaining items for this frame.
      int itemCount = menuItems[screenState].length;

      try {
         for(int i = 0; i < itemCount; ++i) {
            if(menuItems[screenState][i][0] == 0) {
               // Type 0 rows are framed buttons, with the selected one drawn from the highlighted
               // frame row.
               drawFramedText(graphics, menuItems[screenState][i][3], menuItems[screenState][i][4], menuItems[screenState][i][5], menuItems[screenState][i][6], selectedIndex == i, GameCanvas.frameImage, GameCanvas.frameEdgeWidth, GameCanvas.frameEdgeHeight, true, Strings.getText(itemTextKeys[screenState][i][menuItems[screenState][i][1]], GameCanvas.textTable), false);
            } else {
               // Type 1, 2 and 3 rows get arrows; the frame is skipped for type 3.
               drawMenuItem(graphics, menuItems[screenState][i][3], menuItems[screenState][i][4], menuItems[screenState][i][5], menuItems[screenState][i][6], selectedIndex == i, true, Strings.getText(itemTextKeys[screenState][i][menuItems[screenState][i][1]], GameCanvas.textTable), menuItems[screenState][i][0]);
            }
         }
      } catch (Exception e) {
         ;
      }

      // Fire the deferred soft-key action once 500 ms have passed
      if(actionPending && keyHeld && elapsedTime > 500) {
         keyHeld = false;
         actionPending = false;
         handleKey(0, Canvas.FIRE);
      }

   }

   /**
    * Draws each line one font line height plus lineSpacing below the previous one. If wrapping
    * throws, the Vector stays empty and nothing is drawn.
    */
   private static void drawTextBlock(Graphics graphics, int x, int y, String text, int font, int anchor, boolean wrap, int maxWidth, int lineSpacing) {
      Vector lines = new Vector<>();

      try {
         if(wrap) {
            lines = FontSet.renderer.wrap(font, text, maxWidth);
         } else {
            lines.addElement(text);
         }
      } catch (Exception e) {
         ;
      }

      int offset = 0;

      for(int i = 0; i < lines.size(); ++i) {
         FontSet.renderer.drawString(graphics, font, (String)lines.elementAt(i), x, y + offset, anchor);
         offset += FontSet.renderer.lineHeight(font) + lineSpacing;
      }

   }

   /**
    * Same as drawTextBlock, but the text is looked up by key in the current text table. A failed
    * lookup leaves nothing to draw.
    */
   static void drawTextBlockByKey(Graphics graphics, int x, int y, int textKey, int font, int anchor, boolean wrap, int maxWidth, int lineSpacing) {
      Vector lines = new Vector<>();

      try {
         if(wrap) {
            lines = FontSet.renderer.wrap(font, Strings.getText(textKey, GameCanvas.textTable), maxWidth);
         } else {
            lines.addElement(Strings.getText(textKey, GameCanvas.textTable));
         }
      } catch (Exception e) {
         ;
      }

      int offset = 0;

      for(int i = 0; i < lines.size(); ++i) {
         FontSet.renderer.drawString(graphics, font, (String)lines.elementAt(i), x, y + offset, anchor);
         offset += FontSet.renderer.lineHeight(font) + lineSpacing;
      }

   }

   /**
    * The frame image has three columns of edgeWidth (left cap, fill, right cap) and rows of
    * edgeHeight: row 0 is normal, and the second row is used only when both selected and highlight
    * are true.
    */
   static void drawFramedText(Graphics graphics, int x, int y, int width, int height, boolean selected, Image frame, int edgeWidth, int edgeHeight, boolean highlight, String text, boolean boldFont) {
      // Enough fill pieces to cover the interior, plus one: width 80 with edges of 8 gives 1 + 64
      // / 8 = 9 pieces, 72 px, clipped to 64.
      int segments = 1 + (width - (edgeWidth << 1)) / edgeWidth;
      graphics.setClip(x + edgeWidth, y, width - (edgeWidth << 1), height);
      int frameRow = selected && highlight?edgeHeight:0;

      for(int i = 0; i < segments; ++i) {
         // Anchor 6 is VCENTER|LEFT, so every piece is centred on the item's vertical middle.
         graphics.drawRegion(frame, edgeWidth, frameRow, edgeWidth, edgeHeight, 0, x + (i + 1) * edgeWidth, y + (height >> 1), 6);
      }

      // The clip is widened again before the caps, which sit outside the interior clip.
      graphics.setClip(0, 0, 176, 220);
      graphics.drawRegion(frame, 0, frameRow, edgeWidth, edgeHeight, 0, x, y + (height >> 1), 6);
      graphics.drawRegion(frame, edgeWidth << 1, frameRow, edgeWidth, edgeHeight, 0, x + width - edgeWidth, y + (height >> 1), 6);

      // boldFont selects font 1, otherwise font 0. The text is placed at the horizontal centre,
      // half a font-0 line below the vertical middle.
      FontSet.renderer.drawString(graphics, boldFont ? 1 : 0, text, x + width / 2, y + height / 2 + (FontSet.renderer.lineHeight(0) >> 1), 0);
   }

   /**
    * The frame is inset by one half-arrow width on each side, leaving room for the arrows at both
    * ends. When useFrame is false, the header image is drawn without highlight; paint always
    * passes true.
    */
   private void drawMenuItem(Graphics graphics, int x, int y, int width, int height, boolean selected, boolean useFrame, String text, short type) {
      if(type != 3) {
         if(useFrame) {
            drawFramedText(graphics, x + GameCanvas.arrowHalfWidth, y, width - (GameCanvas.arrowHalfWidth << 1), height, selected, GameCanvas.frameImage, GameCanvas.frameEdgeWidth, GameCanvas.frameEdgeHeight, true, text, false);
         } else {
            drawFramedText(graphics, x + GameCanvas.arrowHalfWidth, y, width - (GameCanvas.arrowHalfWidth << 1), height, selected, GameCanvas.headerImage, GameCanvas.headerSegmentWidth, GameCanvas.headerHeight, false, text, false);
         }
      }

      // The selected state takes the lower row of the arrow image.
      short arrowRow = selected?GameCanvas.arrowHalfHeight:0;
      graphics.drawRegion(GameCanvas.arrowImage, 0, arrowRow, GameCanvas.arrowHalfWidth, GameCanvas.arrowHalfHeight, 0, x, y + (height >> 1), 6);
      graphics.drawRegion(GameCanvas.arrowImage, GameCanvas.arrowHalfWidth, arrowRow, GameCanvas.arrowHalfWidth, GameCanvas.arrowHalfHeight, 0, x + width - GameCanvas.arrowHalfWidth, y + (height >> 1), 6);
   }

   private void selectNext() {
      int count = menuItems[screenState].length;
      // Wraps forward: with 5 items, index 4 goes to 0.
      selectedIndex = selectedIndex + 1 < count?(byte)(selectedIndex + 1):0;
   }

   private void selectPrevious() {
      int count = menuItems[screenState].length;
      // Wraps back: with 5 items, index 0 goes to 4.
      selectedIndex = selectedIndex - 1 >= 0?(byte)(selectedIndex - 1):(byte)(count - 1);
   }

   /**
    * Steps the selected item's current option within [0, option count), wrapping: with 6 options,
    * 5 forward gives 0 and 0 backward gives 5.
    */
   private void adjustOption(boolean backwards) {
      if(backwards) {
         menuItems[screenState][selectedIndex][1] = (menuItems[screenState][selectedIndex][1] - 1 >= 0?(short)(menuItems[screenState][selectedIndex][1] - 1):(short)(menuItems[screenState][selectedIndex][2] - 1));
      } else {
         menuItems[screenState][selectedIndex][1] = (menuItems[screenState][selectedIndex][1] + 1 < menuItems[screenState][selectedIndex][2]?(short)(menuItems[screenState][selectedIndex][1] + 1):0);
      }

      // Apply a changed sound mode right away
      if(GameCanvas.soundMode != menuItems[4][0][1]) {
         // stopSound runs before the new mode is stored, so it still works with the old mode.
         GameCanvas.stopSound();
         GameCanvas.soundMode = (byte)menuItems[4][0][1];
         GameCanvas.soundChanged = true;
         if(!GameCanvas.inGame && GameCanvas.soundMode == 1) {
            GameCanvas.playMusic(12);
         }
      }

      // Recomputed from screen 4's on/off item on every adjustment; option 1 means off.
      GameCanvas.soundOn = menuItems[4][2][1] != 1;
   }

   /**
    * Acts on selectedIndex in the current screenState. Most branches set the next screenState and
    * selection; some hand back to the game through state 16 or resetState.
    */
   private void activateItem() {
      switch(screenState) {
      case 1:
         if(selectedIndex == 1) {
            // Only the confirm button (index 1) applies the language; firing on the language item
            // itself does nothing.
            GameCanvas.languageIndex = (byte)menuItems[this.screenState][0][1];
            menuItems[4][1][1] = GameCanvas.languageIndex;

            try {
               // The old table is dropped and collected before the new one loads, then the choice
               // is saved.
               GameCanvas.textTable = null;
               System.gc();
               GameCanvas.textTable = Strings.loadText("CoA_MTF_" + GameCanvas.languageCodes[GameCanvas.languageIndex], "UTF-8");
               GameCanvas.saveGame();
            } catch (Exception e) {
               e.printStackTrace();
            }

            this.screenState = 2;
            this.selectedIndex = 1;
            return;
         }
         break;
      case 2:
         if(selectedIndex == 0) {
            // "Yes" keeps an existing non-zero sound mode or turns mode 0 into 1; "no" sets mode
            // 0.
            GameCanvas.soundChanged = true;
            GameCanvas.soundMode = (byte)(GameCanvas.soundMode > 0?GameCanvas.soundMode:1);
         }

         if(selectedIndex == 1) {
            GameCanvas.soundChanged = false;
            GameCanvas.soundMode = 0;
         }

         // Mirrors the answer into the settings screen before opening the main menu.
         this.menuItems[4][0][1] = GameCanvas.soundMode;
         this.screenState = 3;
         this.selectedIndex = 0;
         return;
      case 3:
         // The main menu has one carousel item, so the action depends on its option value, not on
         // selectedIndex.
         switch(this.menuItems[screenState][selectedIndex][1]) {
         case 0:
            // If a game is under way (newGame is false), the continue/new game dialog (screen 7)
            // is shown instead.
            if(!GameCanvas.newGame) {
               screenState = 7;
               menuItems[screenState][0][1] = 0;
               selectedIndex = 0;
               break;
            }

            // Starts over with every saved counter, the level, the world and all 20 tip flags at
            // zero.
            GameCanvas.newGame = true;
            GameCanvas.savedScore = 0;
            GameCanvas.savedBlastCount = 0;
            GameCanvas.savedPotionCount = 0;
            GameCanvas.savedRowClearCount = 0;
            GameCanvas.savedTimeBonusCount = 0;
            GameCanvas.savedTargetCount = 0;
            GameCanvas.savedCollectedCount = 0;
            GameCanvas.storyPending = 0;
            GameCanvas.levelNumber = 0;
            GameCanvas.replayCount = 0;
            GameCanvas.worldIndex = 0;
            GameCanvas.checkpointBlastCount = 0;
            GameCanvas.checkpointPotionCount = 0;
            GameCanvas.checkpointTimeBonusCount = 0;
            GameCanvas.checkpointRowClearCount = 0;

            for(int i = 0; i < 20; ++i) {
               GameCanvas.tipFlags[i] = false;
            }

            // storyPending was set to 0 just above, so this sets mode 1.
            GameCanvas.mode = (byte)(GameCanvas.storyPending == 0?1:2);
            resetState();
            break;
         case 1:
            // Takes the snapshot that the settings cancel button restores, and selects the cancel
            // button.
            screenState = 4;
            savedLanguageIndex = GameCanvas.languageIndex;
            savedSoundMode = GameCanvas.soundMode;
            savedSoundOn = GameCanvas.soundOn;
            selectedIndex = 4;
            break;
         case 2:
            screenState = 5;
            selectedIndex = 1;
            // Help always opens on page 1, with the back button selected.
            menuItems[screenState][0][1] = 0;
            break;
         case 3:
            screenState = 11;
            selectedIndex = 0;
            // Restarts the scroll at 88 << 16, as in the field's initial value.
            animOffset = 5767168;
            break;
         case 4:
            screenState = 6;
            selectedIndex = 1;
         }
         break;
      case 4: 
         // Index 3 saves the settings, then returns to the pause menu (if a game is running) or to
         // the main menu.
         if(selectedIndex == 3) {
            if(GameCanvas.inGame) {
               screenState = 9;
               // Index 3 on the pause menu is the item that opened settings, so the selection
               // returns to it.
               selectedIndex = 3;
            } else {
               screenState = 3;
               selectedIndex = 0;
            }

            // Text and top image are reloaded only if the language item differs from the active
            // language.
            if(GameCanvas.languageIndex != (byte)menuItems[4][1][1]) {
               GameCanvas.languageIndex = (byte)menuItems[4][1][1];

               try {
                  GameCanvas.textTable = Strings.loadText("CoA_MTF_" + GameCanvas.languageCodes[GameCanvas.languageIndex], "UTF-8");
                  this.languageImage = Image.createImage(GameCanvas.languageIndex == 0?"/eng_up.png":"/rus_up.png");
                  System.gc();
               } catch (Exception e) {
               }
            }

            GameCanvas.soundMode = (byte)menuItems[4][0][1];
            // Option 0 of the on/off item means on.
            GameCanvas.soundOn = menuItems[4][2][1] == 0;
            // Settings are saved after the app properties are reloaded.
            GameCanvas.midlet.loadAppProperties();
            GameCanvas.saveGame();
         }

         // Cancel undoes the sound changes adjustOption already applied and puts the three
         // settings items back in step.
         if(selectedIndex == 4) {
            GameCanvas.languageIndex = savedLanguageIndex;
            GameCanvas.soundOn = savedSoundOn;
            menuItems[4][1][1] = GameCanvas.languageIndex;
            // Sound is stopped only when the mode changed; soundPlayed is cleared so tick restarts
            // the menu music in the restored mode.
            if(GameCanvas.soundMode != savedSoundMode) {
               GameCanvas.stopSound();
               soundPlayed = false;
               GameCanvas.soundMode = savedSoundMode;
            }

            menuItems[4][0][1] = GameCanvas.soundMode;
            menuItems[4][2][1] = GameCanvas.soundOn?(short)0:(short)1;
            menuItems[4][1][1] = GameCanvas.languageIndex;
            if(GameCanvas.inGame) {
               screenState = 9;
               selectedIndex = 3;
            } else {
               screenState = 3;
               selectedIndex = 0;
            }
         }
         break;

      case 5:
         if(selectedIndex == 1) {
            if(GameCanvas.inGame) {
               screenState = 9;
               selectedIndex = 2;
            } else {
               screenState = 3;
               selectedIndex = 0;
            }
         }
         break;
      // Screen 6 is a confirm dialog. What it confirms depends on confirmRestart, inGame and
      // ResourceLoader.levelRetried.
      case 6:
         // In game, confirmRestart picks between the restart prompt and the leave-game prompt. Out
         // of game, levelRetried picks between a retry prompt and the exit prompt.
         if(GameCanvas.inGame) {
            if(confirmRestart) {
               if(selectedIndex == 0) {
                  if(restartRequested) {
                     GameCanvas.newGame = true;
                     GameCanvas.savedScore = 0;
                     GameCanvas.savedBlastCount = 0;
                     GameCanvas.savedPotionCount = 0;
                     GameCanvas.savedRowClearCount = 0;
                     GameCanvas.savedTimeBonusCount = 0;
                     GameCanvas.savedTargetCount = 0;
                     GameCanvas.savedCollectedCount = 0;
                     GameCanvas.storyPending = 0;
                     // The new stage starts from worldStartLevels for the current index. Beyond index 0
                     // it moves one further, and past 53 it wraps to 0.
                     GameCanvas.levelNumber = GameCanvas.worldStartLevels[GameCanvas.worldIndex];
                     if(GameCanvas.worldIndex > 0) {
                        ++GameCanvas.levelNumber;
                        if(GameCanvas.levelNumber > 53) {
                           GameCanvas.levelNumber = 0;
                           GameCanvas.worldIndex = 0;
                        }
                     }
                  }

                  // In mode 1, the counters are restored from the checkpoint before the level
                  // restarts.
                  if(GameCanvas.previousMode == 1) {
                     GameCanvas.savedBlastCount = GameCanvas.checkpointBlastCount;
                     GameCanvas.savedTimeBonusCount = GameCanvas.checkpointTimeBonusCount;
                     GameCanvas.savedRowClearCount = GameCanvas.checkpointRowClearCount;
                     GameCanvas.savedPotionCount = GameCanvas.checkpointPotionCount;
                     GameCanvas.app.matchScreen.startLevel();
                  }

                  // Play resumes through state 16 with drawing off, and the menu reloads its
                  // images the next time it is opened.
                  GameCanvas.mode = GameCanvas.previousMode;
                  screenState = 16;
                  active = false;
                  GameCanvas.inGame = false;
                  GameCanvas.stopSound();
                  GameCanvas.playSound(16);
                  GameCanvas.playMusic(8);
                  selectedIndex = 0;
                  restartRequested = false;
               } else {
                  // "No" returns to the pause menu's restart item.
                  screenState = 9;
                  selectedIndex = 1;
               }

               confirmRestart = false;
            } else {
               // "No" (index 1) returns to the pause menu on item 4. "Yes" clears the current
               // mode's level data, leaves the game and reloads the menu.
               screenState = selectedIndex == 1?(byte)9:(byte)16;
               if(16 == screenState) {
                  if(GameCanvas.previousMode == 1) {
                     GameCanvas.app.matchScreen.cleanupLevelData();
                  } else if(GameCanvas.previousMode == 2) {
                     GameCanvas.app.minigame.resetState();
                  }

                  GameCanvas.inGame = false;
                  selectedIndex = 0;
               } else {
                  selectedIndex = 4;
               }
            }
         } else if(ResourceLoader.levelRetried) {
            // "No" opens screen 13 with its second item selected. "Yes" clears the retry flag and
            // the current mode's data, then reloads the menu.
            screenState = selectedIndex == 1?(byte)13:(byte)16;
            selectedIndex = 0;
            if(16 == screenState) {
               ResourceLoader.levelRetried = false;
               if(GameCanvas.previousMode == 1) {
                  GameCanvas.app.matchScreen.cleanupLevelData();
               } else {
                  GameCanvas.app.minigame.resetState();
               }
            } else {
               this.selectedIndex = 1;
            }
         } else {
            // "No" returns to the main menu; "yes" sets -1, which ends the app below.
            screenState = selectedIndex == 1?(byte)3:(byte)-1;
            selectedIndex = 0;
         }

         // Drawing is turned off before destroyApp, and any exception from it is ignored.
         if(screenState == -1) {
            active = false;
            try {
               GameCanvas.midlet.destroyApp(false);
            } catch (Exception e) {
               ;
            }

            return;
         }
         break;
      case 7:
         // Index 1 opens the new-game confirmation with its second button selected, and index 2
         // goes back to the main menu.
         if(selectedIndex == 1) {
            screenState = 8;
            selectedIndex = 1;
            return;
         }

         if(selectedIndex == 0) {
            // Continuing resumes the mode recorded by storyPending: 0 gives 1, and any other value
            // gives 2; a value of 1 also sets MinigameScreen.restoredFromSave.
            GameCanvas.mode = (byte)(GameCanvas.storyPending == 0?1:2);
            if(GameCanvas.storyPending == 1) {
               MinigameScreen.restoredFromSave = true;
            }

            resetState();
            selectedIndex = 1;
            return;
         }

         if(selectedIndex == 2) {
            screenState = 3;
            selectedIndex = 0;
            return;
         }
         break;
      case 8:
         if(selectedIndex == 0) {
            GameCanvas.newGame = true;
            GameCanvas.savedScore = 0;
            GameCanvas.savedBlastCount = 0;
            GameCanvas.savedPotionCount = 0;
            GameCanvas.savedRowClearCount = 0;
            GameCanvas.savedTimeBonusCount = 0;
            GameCanvas.savedTargetCount = 0;
            GameCanvas.savedCollectedCount = 0;
            GameCanvas.storyPending = 0;
            GameCanvas.levelNumber = 0;
            GameCanvas.replayCount = 0;
            GameCanvas.worldIndex = 0;
            GameCanvas.checkpointBlastCount = 0;
            GameCanvas.checkpointPotionCount = 0;
            GameCanvas.checkpointTimeBonusCount = 0;
            GameCanvas.checkpointRowClearCount = 0;

            for(int i = 0; i < 20; ++i) {
               GameCanvas.tipFlags[i] = false;
            }

            // Same full reset as the main menu's new game, then mode 1.
            GameCanvas.mode = 1;
            // resetState may replace state 15 with 16 or leave it as is.
            screenState = 15;
            resetState();
         }

         if(selectedIndex == 1) {
            screenState = 7;
            selectedIndex = 0;
            return;
         }
         break;
      case 9:
         // Restart in mode 1 asks for confirmation on screen 6, with the selection left on index
         // 1. In mode 2, the minigame level reloads and play resumes at once.
         if(selectedIndex == 1) {
            if(GameCanvas.previousMode == 1) {
               confirmRestart = true;
               restartRequested = false;
               screenState = 6;
            }

            if(GameCanvas.previousMode == 2) {
               GameCanvas.app.minigame.reloadLevel(GameCanvas.worldIndex);
               GameCanvas.mode = GameCanvas.previousMode;
               screenState = 16;
               active = false;
               GameCanvas.inGame = false;
               GameCanvas.playMusic(8);
               selectedIndex = 0;
               return;
            }
            break;
         }

         if(selectedIndex == 3) {
            screenState = 4;
            savedLanguageIndex = GameCanvas.languageIndex;
            savedSoundMode = GameCanvas.soundMode;
            savedSoundOn = GameCanvas.soundOn;
            selectedIndex = 4;
            return;
         }

         if(selectedIndex == 2) {
            screenState = 5;
            selectedIndex = 1;
            menuItems[screenState][0][1] = 0;
            return;
         }

         if(selectedIndex == 0) {
            // Resumes the previous mode, with lastFrameTime set to frameTime just before.
            GameCanvas.mode = GameCanvas.previousMode;
            screenState = 16;
            active = false;
            GameCanvas.inGame = false;
            GameCanvas.playMusic(8);
            GameCanvas.lastFrameTime = GameCanvas.frameTime;
            selectedIndex = 0;
            return;
         }

         if(selectedIndex == 4) {
            screenState = 6;
            selectedIndex = 1;
            return;
         }
         break;
      case 10:
         // Any activation returns to the previous mode through state 16 with drawing off.
         GameCanvas.mode = GameCanvas.previousMode;
         screenState = 16;
         selectedIndex = 0;
         active = false;
         return;
      case 11:
         if(selectedIndex == 0) {
            screenState = 3;
            selectedIndex = 0;
            return;
         }
         break;
      case 13:
         if(selectedIndex == 0) {
            // Swaps previousMode and mode.
            byte previousMode = GameCanvas.previousMode;
            GameCanvas.previousMode = GameCanvas.mode;
            GameCanvas.mode = previousMode;
            screenState = 16;
            ResourceLoader.levelRetried = false;
            active = false;
            return;
         }

         // Any other item goes back to the screen-6 dialog with its second button selected.
         screenState = 6;
         selectedIndex = 1;
         return;
      case 14:
         if(selectedIndex == 0) {
            // Index 0 plays cutscene variant 3 and reloads through state 16 with drawing still on.
            // Otherwise variant 4 plays and mode 1 starts through resetState.
            GameCanvas.startCutscene((byte)3, (byte)3, (byte)0);
            screenState = 16;
            selectedIndex = 0;
            active = true;
            return;
         }

         GameCanvas.startCutscene((byte)3, (byte)4, (byte)0);
         GameCanvas.mode = 1;
         screenState = 15;
         resetState();
      }

   }

   /**
    * Handles one key press. paint also calls it with keyCode 0 and FIRE to fire a deferred
    * soft-key action.
    */
   final void handleKey(int keyCode, int gameAction) {
      if(!keyHeld && !actionPending) {
         if(keyCode == GameCanvas.leftSoftKey) {
            // gameAction is zeroed so the soft key is not also read as a direction or fire below,
            // and elapsedTime restarts the 500 ms wait.
            gameAction = 0;
            elapsedTime = 0;
            keyHeld = true;
            switch(screenState) {
            case 1:
               selectedIndex = 1;
               actionPending = true;
               break;
            case 2:
               selectedIndex = 0;
               actionPending = true;
               break;
            case 3:
               selectedIndex = 0;
               actionPending = true;
               break;
            case 4:
               selectedIndex = 3;
               actionPending = true;
               break;
            case 5:
            case 11:
               // On screens where this soft key does nothing, keyHeld is cleared again so input is
               // not blocked.
               keyHeld = false;
               break;
            case 6:
               selectedIndex = 0;
               actionPending = true;
               break;
            case 7:
               actionPending = true;
               break;
            case 8:
               selectedIndex = 0;
               actionPending = true;
               break;
            case 9:
               actionPending = true;
               break;
            case 10:
               selectedIndex = 0;
               actionPending = true;
               break;
            case 13:
               keyHeld = false;
               break;
            case 14:
               keyHeld = false;
            }
         }

         if(keyCode == GameCanvas.rightSoftKey) {
            gameAction = 0;
            elapsedTime = 0;
            keyHeld = true;
            switch(screenState) {
            case 0:
            case 1:
            case 12:
            default:
               keyHeld = false;
               break;
            case 2:
               selectedIndex = 1;
               actionPending = true;
               break;
            case 3:
               selectedIndex = 0;
               // Forces the carousel to its last option (option count 5 gives 4), so the deferred
               // FIRE opens the screen-6 exit dialog.
               menuItems[3][selectedIndex][1] = (short)(menuItems[3][selectedIndex][2] - 1);
               actionPending = true;
               break;
            case 4:
               selectedIndex = 4;
               actionPending = true;
               break;
            case 5:
               selectedIndex = 1;
               actionPending = true;
               break;
            case 6:
            case 8:
               selectedIndex = 1;
               actionPending = true;
               break;
            case 7:
               selectedIndex = 2;
               actionPending = true;
               break;
            case 9:
               selectedIndex = 0;
               actionPending = true;
               break;
            case 10:
               keyHeld = false;
               break;
            case 11:
               selectedIndex = 0;
               actionPending = true;
               break;
            case 13:
               keyHeld = false;
            }
         }

         if(Canvas.DOWN == gameAction || Canvas.KEY_NUM8 == keyCode) {
            selectNext();
         }

         if(Canvas.LEFT == gameAction || Canvas.KEY_NUM4 == keyCode) {
            // On option items (type above 0), left and right step the option; on buttons they move
            // the selection.
            if(menuItems[screenState][selectedIndex][0] > 0) {
               adjustOption(true);
            } else {
               selectPrevious();
            }
         }

         if(Canvas.RIGHT == gameAction || Canvas.KEY_NUM6 == keyCode) {
            if(menuItems[this.screenState][this.selectedIndex][0] > 0) {
               adjustOption(false);
            } else {
               selectNext();
            }
         }

         if(Canvas.UP == gameAction || Canvas.KEY_NUM2 == keyCode) {
            selectPrevious();
         }

         // FIRE acts only on types 0 and 1; type 2 and 3 items change only through left and right.
         if((Canvas.FIRE == gameAction || Canvas.KEY_NUM5 == keyCode) && (menuItems[screenState][selectedIndex][0] == 0 || menuItems[screenState][selectedIndex][0] == 1)) {
            activateItem();
         }

      }
   }

   /**
    * Acts on the first item whose rectangle contains the point, with edges included.
    */
   final void handlePointer(int x, int y) {
      int count = menuItems[this.screenState].length;

      for(int i = 0; i < count; ++i) {
         if(x >= menuItems[screenState][i][3] && y >= menuItems[screenState][i][4] && x <= menuItems[screenState][i][3] + menuItems[screenState][i][5] && y <= menuItems[screenState][i][4] + menuItems[screenState][i][6]) {
            selectedIndex = (byte)i;
            if(menuItems[screenState][selectedIndex][0] == 0) {
               activateItem();
            } else if(menuItems[screenState][selectedIndex][0] == 1) {
               int offset;
               // Type 1 items split into quarters: at width 162, 162 >> 2 = 40, so offsets below
               // 40 step back, offsets 40 to 120 activate, and offsets above 120 step forward.
               if((offset = x - menuItems[screenState][i][3]) < menuItems[screenState][i][5] >> 2) {
                  adjustOption(true);
               } else if(offset <= 3 * (menuItems[screenState][i][5] >> 2)) {
                  activateItem();
               } else {
                  adjustOption(false);
               }
            } else {
               // Type 2 and 3 items step back or forward from the outer quarters; a tap in the
               // middle half only selects the item.
               int offset;
               if((offset = x - menuItems[screenState][i][3]) < menuItems[screenState][i][5] >> 2) {
                  adjustOption(true);
                  break;
               }

               if(offset > 3 * (menuItems[screenState][i][5] >> 2)) {
                  adjustOption(false);
               }
            }
            // Stops after the first hit, so overlapping items behind it are never reached.
            break;
         }
      }

   }

}
