/*
 * Moves balls in 16.16 fixed point: a ball either rides above the paddle or flies, reflecting off
 * the left, top and right walls, steering off tiles through the world's collision map and hitTile,
 * and being re-aimed by computeVelocity when it comes down onto the paddle. Each instance moves
 * between states 0 (off), 1 (held) and 2 (moving), and the static activeCount follows activate and
 * deactivate. A separate static pool links spare instances from freePool and live ones from
 * activeHead through nextInPool; spawn moves one across and updateLifetime returns expired ones.
 * loadSequence reads a record and sets speedStep, which every later computeVelocity uses to raise
 * the speed.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Bouncer {
   /**
    * Read as unsigned bytes (& 255); its 64 entries are indexed by computeVelocity with 0..63 from
    * both ends at once.
    */
   public static final byte[] sineTable = new byte[]{-56, -57, -57, -57, -57, -58, -59, -59, -60, -61, -62, -64, -65, -67, -68, -70, -72, -74, -76, -78, -80, -82, -85, -88, -90, -93, -96, -99, -102, -105, -108, -112, -115, -119, -122, -126, 126, 123, 119, 115, 111, 106, 102, 98, 94, 89, 85, 81, 76, 71, 67, 62, 58, 53, 48, 43, 39, 34, 29, 24, 19, 14, 9, 4};
   /**
    * Right wall in 16.16, set in the static block.
    */
   public static final int maxX;
   public int kind;
   /**
    * Velocity in 16.16: each step adds velX*elapsed/65536 to xFixed.
    */
   public int velX;
   public int velY;
   /**
    * Remaining lifetime in elapsed units; spawn sets it to 10<<16 and updateLifetime counts it
    * down.
    */
   public int life;
   /**
    * The high 16 bits are the pixel, copied into screenX and screenY after each move.
    */
   public int xFixed;
   public int yFixed;
   public int frameIndex;
   /**
    * Link shared by both static lists: the chain from freePool and the chain from activeHead.
    */
   public Bouncer nextInPool;
   public GameScreen world;
   /**
    * 0 is off, 1 held above the paddle, 2 moving; isActive treats 1 and 2 alike.
    */
   public int state;
   public int screenX;
   public int screenY;
   public static Bouncer activeHead;
   public static int activeCount;
   /**
    * Set by loadSequence; each step multiplies launch speed by about 1.1 in computeVelocity.
    */
   public static int speedStep;
   public static Bouncer freePool;
   /**
    * Alternates the tile nudge in step between the x axis and the y axis.
    */
   public static boolean bounceFlip;

   /**
    * Starts off (state 0) with screenX at -100; activate or start switch it on.
    */
   public Bouncer(GameScreen world) {
      this.world = world;
      this.kind = 0;
      this.frameIndex = 0;
      this.screenX = -100;
      this.state = 0;
   }

   /**
    * Only spawn calls this, when freePool is empty; the new instance pushes itself onto freePool
    * with default fields, so its state is 0.
    */
   private Bouncer() {
      this.nextInPool = freePool;
      freePool = this;
   }

   /**
    * activeCount rises on every call whatever the current state; deactivate lowers it the same
    * way.
    */
   public final void activate() {
      this.state = 1;
      ++activeCount;
   }

   public final boolean isActive() {
      return this.state != 0;
   }

   public final void deactivate() {
      this.state = 0;
      --activeCount;
   }

   public final void updateBounds() {
      // Holds the ball 3 pixels above paddleY, between 2 pixels left of paddleX and paddleWidth
      // pixels right of it.
      this.yFixed = (this.world.paddleY << 16) - 196608;
      // paddleX is already 16.16 while paddleY and paddleWidth are pixels, hence the shift and the
      // *65536 on those alone.
      if (this.world.paddleX - 131072 > this.xFixed) {
         this.xFixed = this.world.paddleX - 131072;
      }

      if (this.world.paddleX + this.world.paddleWidth * 65536 < this.xFixed) {
         this.xFixed = this.world.paddleX + this.world.paddleWidth * 65536;
      }

      this.screenX = this.xFixed >> 16;
      this.screenY = this.yFixed >> 16;
   }

   /**
    * Returns true only when the last active ball falls out, which puts it back on the paddle in
    * state 1; a lost ball that is not the last is switched off and returns false. In state 1,
    * launching sends it off from its held spot, otherwise it follows the paddle.
    */
   public final boolean tick(Graphics graphics, long elapsed, boolean launching) {
      switch(this.state) {
         case 0:
            return false;
         case 1:
            if (launching) {
               this.state = 2;
               this.computeVelocity();
            } else {
               this.updateBounds();
            }
            break;
         case 2:
            if (this.advance(graphics, elapsed)) {
               if (activeCount > 1) {
                  this.deactivate();
               } else {
                  this.state = 1;
                  return true;
               }
            }
      }

      return false;
   }

   /**
    * Zeroes the count without touching any ball's state.
    */
   public static final void resetCount() {
      activeCount = 0;
   }

   /**
    * Takes the head of freePool, making one if the pool is empty, appends it at the tail of the
    * active list and sets its position and a life of 10<<16. Its state is left as it was, so fall
    * ignores it until something sets state 2.
    */
   public static final void spawn(GameScreen world, int startX, int startY) {
      if (freePool == null) {
         new Bouncer();
      }

      if (activeHead != null) {
         Bouncer last;
         // Empty body: only walks to the current tail.
         for(last = activeHead; last.nextInPool != null; last = last.nextInPool) {
         }

         last.nextInPool = freePool;
      } else {
         activeHead = freePool;
      }

      freePool.world = world;
      freePool.screenX = startX;
      freePool.screenY = startY;
      freePool.life = 655360;
      Bouncer spawned = freePool;
      // freePool advances to the next spare before the spawned one is cut off as the new tail.
      freePool = freePool.nextInPool;
      spawned.nextInPool = null;
   }

   public final void launch(int x, int y) {
      this.state = 2;
      this.screenX = x + Assets.randomInt(3);
      // Shift binds looser than +, so the random offset is added to y before the <<16.
      this.yFixed = y + Assets.randomInt(3) << 16;
   }

   /**
    * Splits elapsed into slices of at most 655 so no single step jumps too far, stopping at the
    * first slice where step reports the ball below the screen. With elapsed 1500 it runs steps of
    * 655, 655 and 190.
    */
   public final boolean advance(Graphics graphics, long elapsed) {
      while(elapsed > 655L) {
         if (this.step(graphics, 655L)) {
            return true;
         }

         elapsed -= 655L;
      }

      if (elapsed > 0L && this.step(graphics, elapsed)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns true once the ball is at least 10 pixels below the screen height; otherwise it
    * handles either tile contact or the paddle, never both in one slice.
    */
   public final boolean step(Graphics graphics, long elapsed) {
      this.xFixed += (int)((long)this.velX * elapsed >> 16);
      this.yFixed += (int)((long)this.velY * elapsed >> 16);
      if (this.xFixed < 196608) {
         // Mirrors the overshoot: at xFixed 1<<16, two pixels past the wall, the ball lands at
         // 5<<16.
         this.xFixed = 196608 + (196608 - this.xFixed);
         this.velX = 0 - this.velX;
      }

      if (this.yFixed < 655360) {
         this.yFixed = 655360 + (655360 - this.yFixed);
         this.velY = 0 - this.velY;
      }

      if (this.xFixed > maxX) {
         this.xFixed = maxX - (this.xFixed - maxX);
         this.velX = 0 - this.velX;
      }

      this.screenX = this.xFixed >> 16;
      this.screenY = this.yFixed >> 16;
      // Parsed as (screenHeight + 10) << 16, since + binds tighter than <<.
      if (this.yFixed >= GameScreen.screenHeight + 10 << 16) {
         return true;
      } else {
         // 9961472 is 152<<16, so contacts are only tested above that row, and a zero collisionMap
         // cell means nothing to hit.
         if (this.yFixed < 9961472 && this.world.collisionMap[this.screenX][this.screenY] != 0) {
            byte cell = this.world.collisionMap[this.screenX][this.screenY];
            // The cell's two nibbles give the sign of the x and y push-out; 0 leaves that axis
            // untouched below.
            int dirX = GameScreen.highNibble(cell);
            int dirY = GameScreen.lowNibble(cell);
            // Tiles are 13x7 pixels in a grid shifted by 22 and 4; the -1 starts a 3x3 search one
            // tile up and left. screenX 40 gives tileX 3, whose test box starts at x 15.
            int tileX = (this.screenX + 22) / 13 - 1;
            int tileY = (this.screenY + 4) / 7 - 1;

            for(int dx = 0; dx < 3; ++dx) {
               for(int dy = 0; dy < 3; ++dy) {
                  int rectX = -22 + tileX * 13 + dx * 13 - 2;
                  int rectY = -4 + tileY * 7 + dy * 7 - 2;
                  // A tile counts only if positive, the ball lies in the 16x10 box starting 2
                  // pixels up and left of it, and hitTile accepts it; hitTile is evaluated before
                  // the random draw, so it runs for every touched tile.
                  if (this.world.tiles[tileX + dx][tileY + dy] > 0 && this.screenX >= rectX && this.screenX <= rectX + 13 + 2 && this.screenY >= rectY && this.screenY <= rectY + 7 + 2 && this.world.hitTile(this, tileX + dx, tileY + dy, rectX + 2, rectY + 2) && Assets.randomInt(3) == 0) {
                     // One in three bounces off a tile that stays nudges the ball 2 pixels,
                     // alternating x and y.
                     if (bounceFlip) {
                        if (dirX > 0) {
                           this.screenX += 2;
                           this.xFixed += 131072;
                        } else {
                           this.screenX -= 2;
                           this.xFixed -= 131072;
                        }
                     } else if (dirY > 0) {
                        this.screenY += 2;
                        this.yFixed += 131072;
                     } else {
                        this.screenY -= 2;
                        this.yFixed -= 131072;
                     }

                     bounceFlip = !bounceFlip;
                  }
               }
            }

            // Signs are forced from the cell rather than negated, so a ball that stays in the cell
            // for several slices keeps one direction instead of flipping back and forth.
            if (dirX > 0) {
               this.velX = Math.abs(this.velX);
            }

            if (dirX < 0) {
               this.velX = 0 - Math.abs(this.velX);
            }

            if (dirY > 0) {
               this.velY = Math.abs(this.velY);
            }

            if (dirY < 0) {
               this.velY = 0 - Math.abs(this.velY);
            }

            return false;
         } else {
            // Falling to within 2 pixels of the paddle's top, across the paddle's width, relaunches
            // the ball and resets the paddle timer.
            int left = (this.world.paddleX >> 16) - 2;
            int right = left + this.world.paddleWidth + 2;
            if (this.velY > 0 && this.screenX >= left && this.screenX <= right && this.screenY >= this.world.paddleY - 2 && this.screenY < this.world.paddleY + 2) {
               this.computeVelocity();
               this.world.resetTimer();
            }

            return false;
         }
      }
   }

   /**
    * Places the ball a quarter of the paddle across when fromLeft, otherwise three quarters;
    * paddleWidth<<14 is paddleWidth/4 in 16.16. The 1-pixel left shift comes after the velocity is
    * computed.
    */
   public final void start(boolean fromLeft) {
      this.activate();
      if (fromLeft) {
         this.xFixed = this.world.paddleX + (this.world.paddleWidth << 14);
      } else {
         this.xFixed = this.world.paddleX + (this.world.paddleWidth * 3 << 14);
      }

      this.updateBounds();
      // In state 1 with launching set, tick moves to state 2 and aims from the spot just placed;
      // graphics is not used on that path.
      this.tick(null, 0L, true);
      if (fromLeft) {
         this.xFixed -= 65536;
      }

   }

   /**
    * Drawn with its anchor 2 pixels up and left of the ball's position.
    */
   public final void draw(Graphics graphics) {
      if (this.state != 0) {
         this.world.tileSprite.drawFrame(graphics, this.frameIndex, this.screenX - 2, this.screenY - 2);
      }

   }

   /**
    * Walks the list from this ball through nextInPool recursively, subtracting elapsed from each
    * life; next is saved first because an expired ball is relinked onto freePool. An expiring ball
    * writes cell tile 7 at its position and the list head moves on one place.
    */
   public final void updateLifetime(long elapsed) {
      Bouncer next = this.nextInPool;
      this.life = (int)(this.life - elapsed);
      if (this.life < 0) {
         this.world.setCellTile(this.screenX, this.screenY, (byte)7);
         activeHead = activeHead.nextInPool;
         this.nextInPool = freePool;
         freePool = this;
      }

      if (next != null) {
         next.updateLifetime(elapsed);
      }

   }

   public final void fall(Graphics graphics, long elapsed) {
      if (this.state == 2) {
         // Falls 30 fixed-point units per elapsed unit. Meeting the paddle rectangle or leaving the
         // screen switches it off.
         this.yFixed = (int)(this.yFixed + elapsed * 30L);
         this.screenY = this.yFixed >> 16;
         this.world.dropSprite.drawFrame(graphics, 0, this.screenX, this.screenY);
         int left = this.world.paddleX >> 16;
         int right = left + this.world.paddleWidth;
         int top = this.world.paddleY;
         int bottom = top + this.world.paddleHeight;
         // Overlap of the 7x7 drop box with the paddle rectangle; edges that only touch do not
         // count.
         if (right > this.screenX && left < this.screenX + 7 && top < this.screenY + 7 && bottom > this.screenY) {
            this.state = 0;
            this.world.updateActors();
         }

         if (this.yFixed >> 16 > GameScreen.screenHeight) {
            this.state = 0;
         }
      }

   }

   /**
    * /k30.hex starts with a group size. Each full group above it bumps speedStep. Then records,
    * each with a 16-bit little-endian length, are read and the last one is returned. With size 10
    * and index 23: speedStep is 2 and the third record comes back. An index of 0 or less gives
    * null.
    */
   public static final byte[] loadSequence(int index) {
      byte[] sequence = null;
      InputStream resourceAsStream = null;

      try {
         resourceAsStream = Assets.openStream("/k30.hex");
         int first = resourceAsStream.read() & 255;
         speedStep = 0;

         // speedStep is reset on each call, so it reflects only this index.
         while(index > first) {
            index -= first;
            ++speedStep;
         }

         while(index > 0) {
            // Length is little-endian: low byte first, then the high byte shifted by 8.
            sequence = new byte[resourceAsStream.read() & 255 | resourceAsStream.read() << 8];
            SpriteSheet.readFully(resourceAsStream, sequence);
            --index;
         }
      } catch (Exception e) {
      } finally {
         try {
            resourceAsStream.close();
         } catch (Exception e) {
         }
      }

      return sequence;
   }

   /**
    * Drops both lists without touching activeCount; resetCount zeroes that separately.
    */
   public static final void clearAll() {
      activeHead = null;
      freePool = null;
   }

   /**
    * Aims from the horizontal distance to the paddle centre. absDist = |dist|*32/(paddleWidth/2)
    * must stay within 0..63 to index the table. At the centre, direct comes from entry 0 and
    * mirror from entry 63.
    */
   public final void computeVelocity() {
      // Positive dist means the ball is left of the paddle centre. With paddleX 100<<16,
      // paddleWidth 32 and screenX 108: centre 116, dist 8, absDist 8*32/16 = 16, and velX comes
      // out negative.
      int dist = (this.world.paddleX >> 16) + (this.world.paddleWidth >> 1) - this.screenX;
      int absDist = Math.abs(dist * 32 / (this.world.paddleWidth >> 1));
      int mirror = sineTable[sineTable.length - 1 - absDist] & 255;
      int direct = sineTable[absDist] & 255;
      int steps = speedStep;
      // 78643/65536 is about 1.2; the <<15 then scales the result into the 16.16 velocity step
      // uses.
      int vx = mirror * 78643 >> 16;
      int vy = direct * 78643 >> 16;
      if (dist > 0) {
         this.velX = 0 - (vx << 15);
      } else {
         this.velX = vx << 15;
      }

      // Always upward. Each speedStep then multiplies both axes by 72089/65536, about 1.1.
      this.velY = 0 - (vy << 15);

      while(steps > 0) {
         --steps;
         this.velX = (int)((long)this.velX * 72089L >> 16);
         this.velY = (int)((long)this.velY * 72089L >> 16);
      }

   }

   static {
      // Mirrors the left wall at 3<<16: 3 pixels in from the right edge.
      maxX = (GameScreen.screenWidth << 16) - 196608;
   }
}
