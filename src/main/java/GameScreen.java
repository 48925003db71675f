/*
 * Runs one tile-clearing game session on a MIDP canvas. resetLevel turns a level byte sequence
 * into a grid of tiles, draws them once into a static off-screen buffer, and adds each tile's mask
 * into a per-pixel collision map. The host calls paint each frame: it dispatches on state, and
 * during play runFrame copies the buffer, advances a short phase machine, moves the paddle by
 * elapsed time, ticks balls and drops, and counts the score up. Key handlers set held flags or
 * move between states. hitTile removes a struck tile, subtracts its mask, repaints the background
 * under it and may launch a drop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

   public static final int paddleBaseY;
   // Signed nibble deltas stamped into the collision map around a tile
   public static final byte[][] brickMask;
   /**
    * Right-hand limit for the paddle's right edge in Q16.16. The subtraction binds before the
    * shift, so a 176-pixel-wide screen gives 174 << 16.
    */
   public static final int paddleMaxX;
   public static final int backgroundCount;
   public static final int screenHeight;
   public static final int screenWidth = Game.getScreenWidth();

   /**
    * Indexed [column][row]. Each cell holds a tile value and 0 means empty; setCellTile writes
    * cells and hitTile clears them.
    */
   public byte[][] tiles;
   public SpriteSheet background;
   public Bouncer[] balls;
   public SpriteSheet paddle;
   public int paddleHeight;
   public int paddleWidth;
   public int paddleY;
   public SpriteSheet tileSprite;
   /**
    * Indexed [x][y], one byte per pixel. Each byte holds two signed nibbles that sum the masks of
    * every tile covering that pixel, so it reads zero where no tile is.
    */
   public byte[][] collisionMap;
   /**
    * Counted down in Q16.16 seconds by runFrame; when it falls below zero the paddle returns to
    * paddleBaseY.
    */
   public int paddleTimer;
   public int paddleX;          // Q16.16
   /**
    * Progress of the score count-up in Q16.16 seconds; 65536 means finished, so a count-up lasts
    * one second.
    */
   public int scoreAnim;
   /**
    * Sub-state inside runFrame that holds level-complete and game-over for two extra frames before
    * changing state.
    */
   public int phase;
   public SpriteSheet splash;
   public SpriteSheet grass;
   public boolean leftHeld;
   public int level = Game.level;
   public int lives;
   public boolean toggle;
   public SpriteSheet digits;
   /**
    * Screen state read by paint and keyPressed: 0 start menu, 1 start play, 2 play, 3 paused, 4
    * level complete, 5 splash, 7 loading text, 6 reload, 8 game over, 9 restart.
    */
   public int state;
   public SpriteSheet dropSprite;
   public Bouncer[] drops;
   public boolean blink;
   public boolean fireRequested;
   public int savedFrameDelay;   // frame delay at the moment the pause was entered
   /**
    * State to return to from pause; only written when entering pause from a state other than 3.
    */
   public int stateBeforePause;
   public long lastFrameTime;
   public boolean needsRedraw = true;
   public boolean rightHeld;
   public int score;
   public int displayScore;
   /**
    * Value displayScore counts up from; addScore sets it to what was on screen at that moment.
    */
   public int scoreBase;
   public String resumeLabel;
   public String gameOverText;
   public String highScoreLabel;
   public String levelLabel;
   public String loadingText;
   public String pressKeyText;
   public String quitLabel;
   public String scoreLabel;
   public String levelCompleteText;
   /**
    * Number of ordinary tiles left; runFrame ends the level when it reaches zero during play.
    */
   public int filledCells;
   /**
    * 0 while running, 3 after endGame; read through getResult.
    */
   public int resultCode = 0;

   /**
    * The buffers are static, so they are created by the first resetLevel and reused by every later
    * reset and instance.
    */
   public static Graphics screenGraphics;
   public static Image screenBuffer;
   public static Graphics hudGraphics;
   public static Image hudBuffer;

   static {
      screenHeight = Game.getScreenHeight();
      backgroundCount = Config.levelImageCount;
      paddleBaseY = screenHeight - 10;
      paddleMaxX = screenWidth - 2 << 16;
      // Ten rows by sixteen columns, indexed [row][col]. It is laid with its corner two pixels
      // left of and above a tile's drawn position, so it covers a 13x7 tile plus two pixels of
      // margin before it and one after (2+13+1, 2+7+1).
      brickMask = new byte[][] {
            {-1, -1, -1, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 31, 31, 31},
            {-1, -1, -1, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 31, 31, 31},
            {-1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 31, 31},
            {-16, -16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 16},
            {-16, -16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 16},
            {-16, -16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 16},
            {-16, -16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 16},
            {-15, -15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 17, 17},
            {-15, -15, -15, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 17, 17, 17},
            {-15, -15, -15, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 17, 17, 17}
      };
   }

   /**
    * The arrays must exist before resetLevel, which fills the bouncer slots and writes into both
    * grids.
    */
   public GameScreen() {

      tiles = new byte [17][24];
      collisionMap = new byte [screenWidth][152];
      balls = new Bouncer[3];
      drops = new Bouncer[3];
      
      showAd();
      resetLevel(true);
   }
   
   /**
    * Moves the paddle two pixels down. Because delta is in Q16.16 seconds, the 4 units are used up
    * by the first frame with a non-zero delta, so the offset lasts until then.
    */
   public final void resetTimer() {
      this.paddleTimer = 4;  
      this.paddleY = paddleBaseY + 2;
   }
   
   public static final Image createBuffer(int width, int height) {

      return Image.createImage(width, height);
   }
   
   /**
    * Only g, x, y and img are used.
    */
   public static final void drawImageAt(Graphics g, int skip, int x, int y, Image img, int anchor) {
      g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final void finishRound() {
      if ( score > Game.highScore ) {
         Game.highScore = score;
         Game.save();
      }
      state = 8;  // game over
   }

   /**
    * Gives bits 4 to 7 as a signed value from -8 to 7; for 0xE3, 0xE0 >> 4 is 14, which is above 7
    * and becomes -2.
    */
   public static final int highNibble(byte value) {

      int n;
      return ((n = (value & 0xf0) >> 4) > 7 ? n - 16 : n);
   }

      
   /**
    * Gives bits 0 to 3 as a signed value from -8 to 7; for 0xE3 this is 3, and for 0x0F it is 15 -
    * 16 = -1.
    */
   public static final int lowNibble(byte value) {

      int n;
      return ((n = value & 0xf) > 7 ? n - 16 : n);
   }

   /**
    * Undoes pauseState: restores the frame delay and state saved there and asks for a redraw.
    */
   public final void resumeState() {

      Config.setFrameDelay(this.savedFrameDelay);
      this.state = this.stateBeforePause;
      markDirty();
   }

   /**
    * Quits from pause. The frame delay is restored first, and resultCode 3 makes getResult clear
    * the bouncer list.
    */
   public final void endGame(){

      Config.setFrameDelay(this.savedFrameDelay);
      onResume();
      this.resultCode = 3;
   }
   
   /**
    * Rebuilds the level from Game's level data. With fullReset the score and lives are reset as
    * well; without it they carry over from the previous level.
    */
   public final void resetLevel(boolean fullReset) {

      this.state = 0;
      this.phase = 0;
      this.lastFrameTime = 0;
      this.blink = true;
      if (fullReset) {
         this.score = 0;
         this.lives = 3;
      }
      this.scoreAnim = 65536;
      this.splash = null;
      System.gc();

      // digits is the last of the five sheets assigned, so a non-null value means all of them were
      // already loaded.
      if (this.digits == null) {
         this.tileSprite = SpriteSheet.fromCache("/k20.hex");
         this.paddle = SpriteSheet.fromCache("/k21.hex");
         this.dropSprite = SpriteSheet.fromCache("/k22.hex");
         this.grass = SpriteSheet.fromCache("/k24.hex");
         this.digits = SpriteSheet.fromCache("/k23.hex");
      }
      Bouncer.resetCount();
      Bouncer.clearAll();
      
      // New bouncers are made on every reset, and only the first ball starts active with kind 0.
      // They must exist before the sequence loop below, because setCellTile can call setActorMode
      // on them.
      for (int i = 0; i < this.balls.length; i++) {
         this.balls[i] = new Bouncer(this);
      }
      for (int j = 0; j < this.drops.length; j++) {
         this.drops[j] = new Bouncer(this);
      }
      this.balls[0].activate();
      this.balls[0].kind = 0;
      
      this.paddleWidth = this.paddle.getWidth() - 1;
      this.paddleHeight = this.paddle.getHeight() - 1;
      
      // Centres the paddle: (screenWidth - paddleWidth) << 15 is half the gap in Q16.16. With
      // width 176 and paddleWidth 30 this gives 73 << 16, so x = 73.
      this.paddleX = screenWidth - this.paddleWidth << 15;
      
      this.paddleY = paddleBaseY;
      if (screenGraphics == null) {
         screenBuffer = createBuffer(screenWidth, screenHeight);
         screenGraphics = screenBuffer.getGraphics();
      }

      System.gc();
      if (hudGraphics == null) {
         hudBuffer = createBuffer(screenWidth, 20);
         hudGraphics = hudBuffer.getGraphics();
      }
      
      // tintAmount and tintLevel are static and are read when a SpriteSheet decodes, so they
      // must be set before each load.
      SpriteSheet.tintAmount = 24;
      SpriteSheet.tintLevel = 48;
      this.background = new SpriteSheet(5184, 1 + (level - 1) % backgroundCount);
      
      // draw the bottom strip of the level image into the hud buffer
      this.background.drawFrame(hudGraphics, 0, 0, -20 - (this.background.getHeight() - screenHeight));
      this.background = null;
      System.gc();
      
      SpriteSheet.tintAmount = 38;
      SpriteSheet.tintLevel = 0;
      
      // load bitmap of the level
      this.background = SpriteSheet.fromIndex(1 + (level - 1) % backgroundCount, 4160);
      // This second load stays in background for the rest of the level; drawLives and hitTile
      // redraw clipped parts of it to erase icons and removed tiles.
      this.background.drawFrame(screenGraphics, 0, 0, 0);
      // hud strip at screen bottom
      drawImageAt(screenGraphics, screenHeight, 0, screenHeight - 20, hudBuffer, Graphics.TOP | Graphics.LEFT);
       
      // Cleared first because setCellTile adds its mask into the map instead of setting it.
      for (int column = 0; column < screenWidth; column++) {
         for (int row = 0; row < 152; row++) {
            this.collisionMap[column][row] = 0;
         }
      }

      for (int i = 0; i < 17; i++) {
         for (int j = 0; j < 24; j++) {
            this.tiles[i][j] = 0;
         }
      }

      // Cells are filled row by row, 13 per row, starting at column 2, row 2. After column 14 the
      // index wraps to column 2 of the next row, so the 14th byte goes to cell (2, 3).
      byte[] arr = Bouncer.loadSequence(level);
      int columnIndex = 2;
      int rowIndex = 2;
      filledCells = 0;
      
      for (int i = 0; i < arr.length; i++) {
         // Draws into screenGraphics with tileSprite, so the buffers and sprites above must
         // already exist.
         setCellTile(columnIndex, rowIndex, arr[i]);
         columnIndex++;

         if (columnIndex == 15) {
            columnIndex = 2;
            rowIndex++;
         }
      }
      
      drawLives();
         
      // Both blocks test highScoreLabel and only the second block sets it. On the first call both
      // run; on later calls neither runs.
      if ( highScoreLabel == null ) {
         loadingText = Game.getText(10);
         resumeLabel = Game.getText(5);
         quitLabel = Game.getText(15);
         pressKeyText = Game.getText(7);
         scoreLabel = Game.getText(12);
      }
      if ( highScoreLabel == null ) {
         levelLabel = Game.getText(6);
         levelCompleteText = Game.getText(8);
         gameOverText = Game.getText(9);
         highScoreLabel = Game.getText(11);
      }
      
      Config.setFrameDelay(5);
   }
   
   /**
    * The soft keys are checked before game actions and return early. On the level-complete screens
    * (4 and 5) both are ignored; otherwise each pauses, and when already paused the left one
    * resumes and the right one quits.
    */
   public final void keyPressed(int keyCode, int gameAction) {

      if ( isLeftSoftKey( keyCode ) ) {
         if ( state == 4 || state == 5 ) {
            // ignored on the level complete screens
         } else if (state == 3) {   // paused -> resume
            resumeState();
         } else {
            pauseState(true);
         }
         return;
      }
      if ( isRightSoftKey( keyCode ) ) {
         if ( state == 4 || state == 5 ) {
            // ignored on the level complete screens
         } else if (state == 3) {  // paused -> quit
            endGame();
         } else {
            pauseState(false);
         }
         return;
      }
      switch (keyCode) {
      case Canvas.KEY_STAR:   // skips the level when enabled
         if (BitmapFont.cheatMode) {
            nextLevel();
         }
         break;
      default:
         switch (gameAction) {
         case Canvas.LEFT:
            leftHeld = true;
            break;
         case Canvas.RIGHT:
            rightHeld = true;
            break;
            
         // FIRE moves the menus forward: start menu to 1, completion to splash (5), splash to
         // loading (7), game over to restart (9). During play it only sets a flag that runFrame
         // passes to the balls.
         case Canvas.FIRE:
            switch (state) {
            case 0:
               state = 1;
               break;
            case 2:
               fireRequested = true; 
               break;
            case 4:
               splash = null;
               System.gc();
               // The level is already incremented by nextLevel, so level - 2 gives the image of
               // the level just finished. With 4 images, finishing level 3 gives 1 + 2 % 4 = 3,
               // the same index level 3 used.
               splash = SpriteSheet.fromIndex(1 + (level - 2) % backgroundCount, 64);
               state = 5;
               break;
            case 5:
               state = 7;
               break;
            case 8: // game over
               state = 9;
               break;
            }
            break;
         }
         break;
      }
   }
   
   public final boolean isLeftSoftKey(int keyCode) {
      return keyCode == -6;
   }

   public final boolean isRightSoftKey(int keyCode) {
      return keyCode == -7;
   }

   /**
    * Soft keys are skipped so they never clear the held flags.
    */
   public final void keyReleased(int keyCode, int gameAction) {
      if (isLeftSoftKey(keyCode) || isRightSoftKey(keyCode)) return;
      switch (gameAction) {
      case Canvas.LEFT:
         leftHeld = false;
         break;
      case Canvas.RIGHT:
         rightHeld = false;
         break;
      }
   }
   
   /**
    * Restarts every ball whose state is 0, flipping toggle after each one so successive starts
    * alternate the argument.
    */
   public final void updateActors() {
      for (int i = 0; i < balls.length; i++) {
         if (balls[i].state == 0) {
            balls[i].start(toggle);
            toggle = !toggle;
         }
      }
   }

   public final void paint(Graphics dest) {
      
      // The loading text is drawn over the splash for one frame, and state becomes 6. The next
      // paint then runs the slow resetLevel in case 6 while that frame stays on screen.
      if ( state == 7 ) {
         splash.drawFrame(dest, 0, 0, 0);
         Game.drawText(dest, loadingText, 10000, (screenHeight - Game.logo.getHeight() >> 1) - (BitmapFont.lineHeight >> 1));
         state = 6;
      } else {
         // States 6 and 7 draw no play field; state 5 draws only the splash.
         if ( state != 6 ) {
            if ( state == 5 )
               splash.drawFrame(dest, 0, 0, 0);
            else
               runFrame(dest);
         }
         switch (state) {
         case 0:   // start menu
            Config.setFrameDelay(200);
            drawGrass(dest);
            drawMenu(dest, levelLabel + " " + level, score > 0 ? scoreLabel + " " + score : highScoreLabel + " " + Game.highScore, false);
            blink = !blink;
            markDirty();
            break;
         
         case 1:   // start gameplay
            Config.setFrameDelay(5);
            Game.pauseRequested = false;
            state = 2;
            markDirty();
            break;

         case 2:   // gameplay
            // Pausing through Game.pauseRequested saves the same data as pauseState and releases
            // the held keys, so the paddle does not keep moving after resuming.
            if (Game.pauseRequested) {
               Game.pauseRequested = false;
               if (state != 3) {
                  stateBeforePause = state;
                  savedFrameDelay = Config.getFrameDelay();
               }
               state = 3;
               leftHeld = false;
               rightHeld = false;
            }
            break;

         case 3: // paused, flashing soft key labels
            Config.setFrameDelay(200);
            if (Game.pauseRequested) {
               Game.pauseRequested = false;
            }
            if (blink) {
               Game.drawText(dest, resumeLabel, 1, screenHeight - BitmapFont.lineHeight - 1);
               // The width comes from drawText called with a null Graphics, so the quit label is
               // right-aligned one pixel in from the edge.
               Game.drawText(dest, quitLabel, screenWidth - Game.drawText(null, quitLabel, 0, 0) - 1, screenHeight - BitmapFont.lineHeight - 1);
            }
            blink = !blink;
            markDirty();
            break;
            
         case 4:   // level complete
            Config.setFrameDelay(200);
            drawGrass(dest);
            drawMenu(dest, levelCompleteText, null, false);
            blink = !blink;
            markDirty();
            break;
            
         case 5:
            drawMenu(dest, "", null, true);
            blink = !blink;
            break;
            
         case 6:   // recreate level
            showAd();
            resetLevel(false);
            break;
            
         case 8:  // game over
            Config.setFrameDelay(200);
            drawGrass(dest);
            drawMenu(dest, gameOverText, scoreLabel + " " + score, false);
            blink = !blink;
            markDirty();
            break;
            
         case 9:  // restart
            drawGrass(dest);
            showAd();
            resetLevel(true);
            break;
         }
      }
   }
   
   /**
    * Draws the play field and advances it by the real time since the last frame. The clock is
    * reset outside state 2, so the first frame after a pause or menu has delta 0.
    */
   public final void runFrame(Graphics dest) {
      long ts = System.currentTimeMillis();
      long delta = 0;

      if ( state != 2 ) {
         lastFrameTime = 0;
      } else {
         // elapsed time in Q16.16 seconds, capped at 0.1s
         if ( lastFrameTime != 0 ) {
            // Example: 40 ms gives (40 << 16) / 1000 = 2621. The cap 6553 is about 0.1 s, so a
            // long stall cannot jump actors far.
            delta = Math.min( ( ts - lastFrameTime << 16 ) / 1000L, 6553L );
         }
         lastFrameTime = ts;
      }

      dest.drawImage( screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
      
      // Because the lives test runs after the filledCells test, losing the last life in the same
      // frame as clearing the board leads to game over.
      switch ( phase ) {
      case 0:
         if ( state == 2 ) {
            if ( filledCells == 0 ) {
               phase = 1;
            }
            if ( lives == 0 ) {
               phase = 3;
            }
         }
         break;
      case 1:
         phase = 2;
         break;
      case 2:
         phase = 0;
         nextLevel();
         break;
      case 3:
         phase = 4;
         break;
      case 4:
         phase = 0;
         finishRound();
         break;
      }
      // Motion is frozen while a transition is pending.
      if ( phase != 0 ) {
         delta = 0;
      }
      
      // Speed is 100 pixels per second: a delta of 2621 moves 262100, about 4 pixels in Q16.16.
      if (leftHeld) {
         paddleX = (int) (paddleX - delta * 100L);
      }
      if (rightHeld) {
         paddleX = (int) (paddleX + delta * 100L);
      }

      // 131072 is 2 << 16, so the paddle stays between x = 2 and paddleMaxX minus its width.
      if (paddleX < 131072) {
         paddleX = 131072;
      }
      if (paddleX + (paddleWidth << 16) > paddleMaxX) {
         paddleX = paddleMaxX - (paddleWidth << 16);
      }
      
      paddleTimer = (int) (paddleTimer - delta);
      
      if (paddleTimer < 0) {
         paddleTimer = 0;
         paddleY = paddleBaseY;
      }
      
      if ( Bouncer.activeHead != null )
         Bouncer.activeHead.updateLifetime(delta);
            
      for (int i = 0; i < balls.length; i++) {
         // Losing the last life deactivates that ball; drawLives updates the icons on every loss.
         if (balls[i].tick(dest, delta, fireRequested)) {   // true if the ball was lost
            lives--;
            if ( lives == 0 )
               balls[i].deactivate();
            drawLives();
         }
         balls[i].draw(dest);
      }
      fireRequested = false;
      if (state != 3)
         paddle.drawFrame(dest, 0, paddleX >> 16, paddleY);

      for (int i = 0; i < drops.length; i++) {
         drops[i].fall(dest, delta);
      }
       
      // Linear count-up: on screen 40, score 50, halfway (32768) shows 40 + 10 * 32768 / 65536 =
      // 45. At 65536 or more the values settle on score.
      scoreAnim += (int) delta;
      if ( scoreAnim < 65536 ) {
         displayScore = scoreBase + ( score - scoreBase ) * scoreAnim / 65536;
      } else {
         scoreAnim = 65536;
         displayScore = score;
         scoreBase = score;
      }
         
      drawNumber( dest, displayScore, 4 );
   }
   
   /**
    * Covers the whole screen with the grass frame, stepping by its width and height.
    */
   public final void drawGrass(Graphics g) {

      for (int y = 0; y < screenHeight; y += grass.getHeight()) {
         for (int x = 0; x < screenWidth; x += grass.getWidth()) {
            grass.drawFrame(g, 0, x, y);
         }
      }
   }

   /**
    * Erases the top-right strip (right half, nw + 2 tall) from the background, resets the clip,
    * then draws lives - 1 icons from right to left. With 3 lives, two icons are drawn.
    */
   public final void drawLives() {
      
      int nw = tileSprite.getFrameWidth(0);
      int x = screenWidth - nw - 4 + 1;
      clipRegion( screenGraphics, screenWidth >> 1, 0, screenWidth >> 1, nw + 2 );
      background.drawFrame( screenGraphics, 0, 0, 0 );
      clipRegion( screenGraphics, 0, 0, screenWidth, screenHeight );
      for ( int i = 1; i < lives; i++ ) {
         tileSprite.drawFrame(screenGraphics, 0, x, 2);
         x -= nw + 1;
      }
   }

   /**
    * Recurses on value / 10 first, so digits come out left to right; 305 draws 3, 0, 5, each
    * placed width - 1 after the last. It returns the x after the last digit.
    */
   public final int drawNumber( Graphics g, int value, int x ) {
      int r = value / 10;
      int m = value - r * 10;
      if ( r > 0 ) {
         x = drawNumber( g, r, x );
      }
      digits.drawFrame(g, m, x, 1);
      return x + digits.getWidth() - 1;
   }  
   
   /**
    * yc is (screenHeight - lineHeight) >> 1, because the subtraction binds first. The title sits
    * one line plus gap above it, or half that when there is no subtitle. The subtitle sits at yc,
    * and the blinking prompt sits below or at the bottom.
    */
   public final void drawMenu( Graphics g, String title, String subtitle, boolean atBottom ) {
 
      int yOfs = ( BitmapFont.lineHeight + BitmapFont.lineGap ) / ( subtitle == null ? 2 : 1 );
      int yc   = screenHeight - BitmapFont.lineHeight >> 1;
      Game.drawText( g, title, 10000, yc - yOfs );
      if ( subtitle != null ) {
         Game.drawText( g, subtitle, 10000, yc );
      }
      if ( blink ) {
         Game.drawText( g, pressKeyText, 10000, atBottom ? screenHeight - BitmapFont.lineHeight - 1 : yc + yOfs );
      }
   }
   
   /**
    * Restarts the count-up from the value currently shown, so a second hit during an animation
    * does not jump back.
    */
   public final void addScore(int value) {
      score += value;
      scoreBase = displayScore;
      scoreAnim = 0;
   }
   
   /**
    * Called with a cell index (ix, iy) and that tile's pixel position (x, y). It returns true when
    * the tile stays: blocks, mode tiles 8 to 19 (which change the actor's kind and frame), or a
    * locked actor's mismatch. It returns false after removing the tile.
    */
   public final boolean hitTile(Bouncer actor, int ix, int iy, int x, int y) {
      int oy, ox;
      byte t = this.tiles[ix][iy];
         
      switch (t) {
         
      case 6:   // solid block
         return true;
            
      case 7:   // removed and spawns an actor
         break;
            
      case 8:
      case 9:
         actor.kind = 1;
         actor.frameIndex = 25;
         return true;
            
      case 10:
      case 11:
         actor.kind = 2;
         actor.frameIndex = 26;
         return true;
            
      case 12:
      case 13:
         actor.kind = 3;
         actor.frameIndex = 27;
         return true;
 
      case 14:
      case 15:
         actor.kind = 4;
         actor.frameIndex = 28;
         return true;
         
      case 16:
      case 17:
         actor.kind = 5;
         actor.frameIndex = 29;
         return true;
            
      case 18:
      case 19:
         actor.kind = 0;
         actor.frameIndex = 0;
         return true;
            
      default:   // normal cell
         // kind 1..5 is the lock set by cases 8-17 or by setActorMode. A locked actor clears only
         // tiles whose value equals its kind; kind 0 clears any ordinary tile.
         if (actor.kind > 0 && actor.kind != t) {
            return true; // type-locked actor can't take a different type
         }
         // Only ordinary tiles score and count down filledCells; tile 7 is removed without either,
         // matching setCellTile, which never counted it.
         filledCells--;
         addScore( 10 );
         break;
      }
         
      this.tiles[ix][iy] = 0;
      ox = -22 + ix * 13 - 2;
      oy = -4 + iy * 7 - 2;
         
      // Subtracts with the same nibble split setCellTile adds with. Example: a cell at 0x2E minus
      // 0x1F gives high 0x20 - 0x10 = 0x10 and low (46 - 31) & 0xF = 0xF, so 0x1F.
      for (int iCol = 0; iCol < brickMask[0].length; ++iCol) {
         for (int iRow = 0; iRow < brickMask.length; ++iRow) {
            int col = ox + iCol;
            int row = oy + iRow;
            if ( (col >= 0) && (row >= 0) && ( col < screenWidth ) && (row < screenHeight) ) {
               byte b1 = this.collisionMap[col][row];
               byte shapeByte = brickMask[iRow][iCol];
               int newHigh = (b1 & 0xf0) - (shapeByte & 0xf0);
               int newLow = ((b1 - shapeByte) & 0xf);
               this.collisionMap[col][row] = (byte) (newHigh + newLow);
            }
         }
      }
         
      // restore the background under the removed tile
      clipRegion( screenGraphics, x, y, 13, 7 );
      background.drawFrame( screenGraphics, 0, 0, 0 );
      // The clip is reset, or the later drawing into screenGraphics would be limited to the tile's
      // area.
      clipRegion( screenGraphics, 0, 0, screenWidth, screenHeight );
         
      switch (t) {
      case 7:
         tileSprite.drawFrame(screenGraphics, 31, x, y);
         // The removed tile 7 is replaced by frame 31 drawn at its spot before a new actor is
         // spawned for the cell.
         Bouncer.spawn(this, ix, iy);
         return false;
               
      default:
         // When Game.random(8) returns 0, the first inactive drop is launched from x + 6, near the
         // middle of the 13-pixel tile. If every drop is active, nothing happens.
         if (Game.random( 8 ) == 0) {
            for (int i = 0; i < drops.length; i++) {
               if (!drops[i].isActive()) {
                  drops[i].launch(x + 6, y);
                  return false;
               }
            }
            return false;
         }
         return false;
      }
   }
   
   public final void markDirty() {
      needsRedraw = true;
   }
   
   public final void onResume() {
   }
      
   /**
    * Values 25 to 29 place no tile; they put every ball into lock mode 1 to 5 with the matching
    * frame. Any other non-zero value is drawn at (-22 + 13x, -4 + 7y) and stamped; for cell (2, 2)
    * that is pixel (4, 10).
    */
   public final void setCellTile(int x, int y, byte value) {
      int ox;
      int oy;
      switch (value) {
      
      case 0:   // empty
         return;
         
      case 25:
         setActorMode( 1, 25 );
         return;
      case 26:
         setActorMode( 2, 26 );
         return;
      case 27:
         setActorMode( 3, 27 );
         return;
      case 28:
         setActorMode( 4, 28 );
         return;
      case 29:
         setActorMode( 5, 29 );
         return;
      }
      
      ox = -22 + x * 13 - 2;
      oy = -4 + y * 7 - 2;
      this.tileSprite.drawFrame(screenGraphics, value, ox + 2, oy + 2);
      this.tiles[x][y] = value;
      
      for (int iCol = 0; iCol < brickMask[0].length; ++iCol) {
         for (int iRow = 0; iRow < brickMask.length; ++iRow) {
            int col = ox + iCol;
            int row = oy + iRow;
            if ( (col >= 0) && (row >= 0) && (col < screenWidth) && (row < screenHeight) ) {
               byte b1 = this.collisionMap[col][row];
               byte b2 = brickMask[iRow][iCol];

               // Adds the high and low nibbles separately, so overlapping tiles sum per nibble and
               // the low nibble never carries into the high one. A carry out of the high nibble is
               // lost in the byte cast. hitTile must subtract with the same split, or cells stop
               // returning to their earlier values.
               int newHigh = (b1 & 0xf0) + (b2 & 0xf0);
               // Example: 0x1F + 0x1F gives high 0x10 + 0x10 = 0x20 and low 62 & 0xF = 0xE, so
               // 0x2E: both signed nibbles are summed (1 + 1 and -1 + -1).
               int newLow = ((b1 + b2) & 0xf);
               this.collisionMap[col][row] = (byte) (newHigh + newLow);
            }
         }
      }
      
      // only ordinary tiles count towards level completion
      if (value != 6 && value != 7 && value != 8 && value != 9 && value != 10 && value != 11 && value != 12 && value != 13 && value != 14 
              && value != 15 && value != 16 && value != 17 && value != 18 && value != 19) {
         this.filledCells++;
      }
   }
   
   public static final void clipRegion( Graphics g, int x, int y, int w, int h ) {
      g.setClip( x, y, w, h );
   }
   
   /**
    * Re-entering pause keeps the first saved state and delay, so a second press does not save 3 as
    * the state to return to. Pausing from the splash (5) is ignored.
    */
   public final void pauseState(boolean showOptions) {

      if (state == 5) {
         return;
      }
      if (state != 3) {
         stateBeforePause = state;
         savedFrameDelay = Config.getFrameDelay();
      }
      state = 3;
   }
   
   /**
    * Writes every ball slot whether active or not, so the mode also applies to balls started
    * later.
    */
   public final void setActorMode(int kind, int frame) {
      for (int i = 0; i < balls.length; i++) {
         balls[i].kind = kind;
         balls[i].frameIndex = frame;
      }
   }
   
   public final void showAd() {
      Game.readProperty("Show-Ad", 0);
   }
   
   /**
    * On a quit result the shared bouncer list is cleared here, before the caller leaves the
    * screen.
    */
   public final int getResult() {
      if ( resultCode == 3 ) {
         Bouncer.clearAll();
      }
      return resultCode;
   }
   
   /**
    * Both counters are advanced and saved before the level-complete state; the next level is only
    * built later through states 5, 7 and 6.
    */
   public final void nextLevel() {

      Game.level++;
      level++;
      Game.save();
      state = 4;
   }
}
