import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the Game MIDlet in MicroEmulator's headless host, in the test's own JVM, and drives it
 * as the phone does: keys and paints go to the game's canvas on the host's event thread, where
 * the game's own repaints run too.
 */
public final class Phone {
   /**
    * Negative codes for the arrows, fire and soft keys, as keyPressed gets them.
    */
   public static final int LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   /**
    * The character code of '*'.
    */
   public static final int STAR = 42;
   // What the last frame painted, and the texts it wrote.
   public static Image image;
   public static final Vector<String> texts = new Vector<String>();

   /**
    * Host arguments, the MIDlet class "Game" among them; the host keeps the record store in memory
    * unless they say otherwise.
    */
   public static void start(String... args) throws Exception {
      // Kept so the wait below sees the new MIDlet, not one an earlier test in this JVM started.
      MIDlet before = Assets.midlet;
      String[] all = new String[args.length + 1];
      // The host then loads Game with the test's class loader, so Game.screen and the other
      // statics here are the game's own.
      all[0] = "--usesystemclassloader";
      System.arraycopy(args, 0, all, 1, args.length);
      Headless.main(all);
      // Up to 500 polls of 20 ms, 10 s, for startApp to make the canvas current.
      for (int i = 0; i < 500; i++) {
         if (Assets.midlet != before
               && Display.getDisplay(Assets.midlet).getCurrent() == Game.canvas) {
            // Frames paint into this 176 by 220 image, which pixel reads.
            image = Image.createImage(176, 220);
            return;
         }
         Thread.sleep(20);
      }
      throw new AssertionError("the game did not start");
   }

   /**
    * Starts the game and takes it from the start screen into play with FIRE, the ball held.
    */
   public static GameScreen play(String... args) throws Exception {
      start(args);
      tap(FIRE);
      frame(0);
      return Game.screen;
   }

   /**
    * The ball meets the brick at column, row, as its step does: true when it bounces off.
    */
   public static boolean hit(Bouncer ball, int column, int row) {
      // The brick at column, row is drawn at -22 + 13 column, -4 + 7 row: 5, 10 gives 43, 66.
      return Game.screen.hitTile(ball, column, row, -22 + column * 13, -4 + row * 7);
   }

   /**
    * Whether the host has ended the game's MIDlet, within two seconds.
    */
   public static boolean ended() throws Exception {
      // The host drops the MIDlet's context once it has ended; 100 polls of 20 ms make the two
      // seconds.
      for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(Assets.midlet) != null; i++) {
         Thread.sleep(20);
      }
      return MIDletBridge.getMIDletContext(Assets.midlet) == null;
   }

   /**
    * Runs r on the event thread and rethrows what it threw.
    */
   public static void run(final Runnable r) throws Exception {
      // The array and latch carry the outcome out of the lambda to the test thread.
      final Throwable[] thrown = new Throwable[1];
      final CountDownLatch done = new CountDownLatch(1);
      // callSerially keeps test code off the game's repaint thread, running it where paints and
      // keys run.
      Display.getDisplay(Assets.midlet).callSerially(() -> {
         try {
            r.run();
         } catch (Throwable t) {
            thrown[0] = t;
         }
         done.countDown();
      });
      assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
      if (thrown[0] != null) {
         // Errors and checked exceptions from r surface in the test thread.
         throw new AssertionError(thrown[0]);
      }
   }

   public static void tap(int key) throws Exception {
      run(() -> {
         Game.canvas.keyPressed(key);
         Game.canvas.keyReleased(key);
      });
   }

   public static void press(int key) throws Exception {
      run(() -> Game.canvas.keyPressed(key));
   }

   public static void release(int key) throws Exception {
      run(() -> Game.canvas.keyReleased(key));
   }

   /**
    * Holds LEFT or RIGHT, or neither, to bring the paddle's centre to x.
    */
   public static void steer(int x) throws Exception {
      // paddleX is 16.16: at 72 << 16 with width 31 the centre is 87, so x 95 gives dx 8 and
      // RIGHT.
      int dx = x - (Game.screen.paddleX >> 16) - Game.screen.paddleWidth / 2;
      // Both keys go up first, so at most one is held.
      release(LEFT);
      release(RIGHT);
      // Within 3 px neither is held, so the paddle stops instead of jittering.
      if (dx < -3) {
         press(LEFT);
      } else if (dx > 3) {
         press(RIGHT);
      }
   }

   /**
    * Paints one frame of the canvas into image, as if the frame before it was ms ago.
    */
   public static Vector<String> frame(int ms) throws Exception {
      // The same vector comes back each time; the next frame clears it.
      texts.clear();
      run(() -> {
         // With ms 0 only the real time since the last frame passes.
         if (ms > 0) {
            Game.screen.lastFrameTime = System.currentTimeMillis() - ms;
         }
         Game.canvas.paint(new Recorder(image.getGraphics()));
      });
      return texts;
   }

   public static int pixel(Image from, int x, int y) {
      int[] rgb = new int[1];
      from.getRGB(rgb, 0, 1, x, y, 1, 1);
      // The mask drops alpha, so colours compare as 0xrrggbb.
      return rgb[0] & 0xffffff;
   }

   public static int pixel(int x, int y) {
      return pixel(image, x, y);
   }

   /**
    * Draws through to g and keeps the texts.
    */
   static final class Recorder extends Graphics {
      /**
       * Only the four calls overridden here are passed on to g.
       */
      final Graphics g;

      Recorder(Graphics g) {
         this.g = g;
      }

      public void drawImage(Image img, int x, int y, int anchor) {
         g.drawImage(img, x, y, anchor);
      }

      public void drawString(String text, int x, int y, int anchor) {
         texts.add(text);
         g.drawString(text, x, y, anchor);
      }

      public void setColor(int rgb) {
         g.setColor(rgb);
      }

      public void setFont(Font font) {
         g.setFont(font);
      }
   }
}
