import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. startApp shows one full-screen canvas that hands its paints and keys to the
 * GameScreen, and a thread repaints it every Config.getFrameDelay() ms until the player quits.
 * The level reached and the high score live in the record store "game".
 */
public final class Game extends MIDlet implements Runnable {
   public static int level = 1;
   public static int highScore;
   public static boolean pauseRequested;
   public static SpriteSheet logo;
   public static Screen canvas;
   public static GameScreen screen;
   // Line i of /texts.txt is text i.
   public static String[] texts;

   public static final class Screen extends Canvas {

      public final void paint(Graphics g) {
         screen.paint(g);
      }

      public final void keyPressed(int keyCode) {
         screen.keyPressed(keyCode, getGameAction(keyCode));
      }

      public final void keyReleased(int keyCode) {
         screen.keyReleased(keyCode, getGameAction(keyCode));
      }

      public final void hideNotify() {
         // Only raises the flag; the pause itself comes on the next frame the screen paints.
         pauseRequested = true;
      }
   }

   public final void startApp() {
      // Called again when the phone resumes this MIDlet: the game is already there, paused.
      if (Assets.midlet == this) {
         return;
      }
      // Set first: readProperty, load and SpriteSheet.fromCache read through it.
      Assets.midlet = this;
      BitmapFont.cheatMode = readProperty("Cheat-Mode", 0) != 0;
      load();
      canvas = new Screen();
      // Full-screen mode changes the canvas size, so it is set before GameScreen reads that size.
      canvas.setFullScreenMode(true);
      logo = SpriteSheet.fromCache("/k25.hex");
      // GameScreen's statics read the canvas size.
      screen = new GameScreen();
      Display.getDisplay(this).setCurrent(canvas);
      // Started last, once the screen exists and is current, because run calls screen at once.
      new Thread(this).start();
   }

   public final void pauseApp() {
      pauseRequested = true;
   }

   public final void destroyApp(boolean unconditional) {
   }

   public final void run() {
      // The loop ends only when getResult() returns 3; notifyDestroyed does not call destroyApp.
      while (screen.getResult() != 3) {
         canvas.repaint();
         canvas.serviceRepaints();
         try {
            // An interrupt only cuts this sleep short.
            Thread.sleep(Config.getFrameDelay());
         } catch (InterruptedException e) {
         }
      }
      notifyDestroyed();
   }

   public static final int getScreenWidth() {
      return canvas.getWidth();
   }

   public static final int getScreenHeight() {
      return canvas.getHeight();
   }

   /**
    * Reads the level and high score that save() wrote; nothing saved leaves level 1 and 0.
    */
   public static final void load() {
      try {
         // true creates the store when it is missing.
         RecordStore store = RecordStore.openRecordStore("game", true);
         if (store.getNumRecords() > 0) {
            // Two big-endian ints, level then high score, in the order save writes them.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // A short record throws after level is read and leaves highScore as it was.
            level = in.readInt();
            highScore = in.readInt();
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public static final void save() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(level);
         out.writeInt(highScore);
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("game", true);
         if (store.getNumRecords() > 0) {
            // The one record is always ID 1, the ID the first addRecord gets in an empty store.
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public static final String getText(int index) {
      if (texts == null) {
         // Bytes are decoded in the platform's default encoding, and a '\r' before each '\n' stays
         // in the text.
         String all = new String(Assets.readBytes("/texts.txt"));
         // One text more than there are '\n': "a\nb\n" gives "a", "b" and "". A missing file gives
         // one empty text.
         int count = 1;
         for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1)) {
            count++;
         }
         texts = new String[count];
         int start = 0;
         for (int i = 0; i < count; i++) {
            int end = all.indexOf('\n', start);
            texts[i] = all.substring(start, end < 0 ? all.length() : end);
            start = end + 1;
         }
      }
      return texts[index];
   }

   /**
    * Draws text in white with the device font, its top left at x, y, and returns its width. x
    * 10000 centres it on the screen; a null g only measures.
    */
   public static final int drawText(Graphics g, String text, int x, int y) {
      Font font = Font.getDefaultFont();
      int width = font.stringWidth(text);
      if (g != null) {
         if (x == 10000) {
            // Shift binds looser than minus: screen 176 and width 60 give x 58; text wider than
            // the screen starts left of 0.
            x = getScreenWidth() - width >> 1;
         }
         g.setFont(font);
         g.setColor(0xffffff);
         g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
      }
      return width;
   }

   /**
    * 0 to n - 1, from the same source as Assets.randomInt.
    */
   public static final int random(int n) {
      return Assets.randomInt(n);
   }

   /**
    * The MIDlet property as an int, or def when it is absent or not a number.
    */
   public static final int readProperty(String name, int def) {
      try {
         // An absent property makes trim throw, which returns def like a non-number does.
         return Integer.parseInt(Assets.midlet.getAppProperty(name).trim());
      } catch (Exception e) {
         return def;
      }
   }
}
