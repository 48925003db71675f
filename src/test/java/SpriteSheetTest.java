/*
 * Tests SpriteSheet on flips.hex: flip flags must move frame 0's pixels and offset, tints must
 * recolour it, and the cache must keep one sheet per name and flags, with a missing file giving no
 * frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * flips.hex is an 8 x 4 sheet with both flips stored: frame 0 is 3 x 2 at 1, 0, its rows red red
 * blue and blue blue blue, and frame 1 fills the sheet.
 */
public class SpriteSheetTest {

   @BeforeClass
   public static void start() throws Exception {
      Phone.start("Game");
   }

   /**
    * Encodes frame 0 with r for pure red, b for pure blue and ? for any other colour, top row
    * first, with a space between the rows.
    */
   static String rows(Image frame) {
      String out = "";
      for (int y = 0; y < 2; y++) {
         for (int x = 0; x < 3; x++) {
            int rgb = Phone.pixel(frame, x, y);
            out += rgb == 0xff0000 ? "r" : rgb == 0x0000ff ? "b" : "?";
         }
         out += y == 0 ? " " : "";
      }
      return out;
   }

   static void check(int flags, int x, int y, String pixels) {
      SpriteSheet sheet = new SpriteSheet(flags, "/flips.hex");
      assertEquals(x, sheet.frameOffsetX[0]);
      assertEquals(y, sheet.frameOffsetY[0]);
      assertEquals(3, sheet.getFrameWidth(0));
      assertEquals(2, sheet.getFrameHeight(0));
      assertEquals(pixels, rows(sheet.getFrame(0)));
      assertEquals(8, sheet.getFrameWidth(1));
      assertEquals(4, sheet.getFrameHeight(1));
   }

   @Test
   public void flipsMoveThePixelsAndTheOffsets() {
      check(0, 1, 0, "rrb bbb");
      // Flag 32 mirrors across: offset x becomes 8 - 1 - 3 = 4, and red red blue reads blue red
      // red.
      check(32, 4, 0, "brr bbb");
      // Flag 1024 mirrors down: offset y becomes 4 - 0 - 2 = 2, and the two rows swap.
      check(1024, 1, 2, "bbb rrb");
      check(32 | 1024, 4, 2, "bbb brr");
   }

   /**
    * Builds a new sheet instead of using the cache, so the tint fields set just before are used.
    */
   static int firstPixel(int flags) {
      return Phone.pixel(new SpriteSheet(flags, "/flips.hex").getFrame(0), 0, 0);
   }

   @Test
   public void tintsRecolourThePalette() throws Exception {
      Phone.run(() -> {
         SpriteSheet.tintAmount = 38;
         SpriteSheet.tintLevel = 0;
         assertEquals(0xffd9d9, firstPixel(4096 | 256));
         SpriteSheet.tintAmount = 24;
         SpriteSheet.tintLevel = 48;
         assertEquals(0xcfb7b7, firstPixel(4096));
         assertEquals(0x252525, firstPixel(256));
         // Settings bytes 22-27 blend half way to white.
         assertEquals(0xff7f7f, firstPixel(16 | 256));
      });
   }

   @Test
   public void theCacheKeepsOneSheetForEachNameAndFlags() {
      // The upper case name gives the same sheet as the lower case one, so names match without
      // case.
      SpriteSheet sheet = SpriteSheet.fromCache("/FLIPS.hex", 32);
      assertSame(sheet, SpriteSheet.fromCache("/flips.hex", 32));
      assertNotSame(sheet, SpriteSheet.fromCache("/flips.hex", 0));
      assertEquals(0, new SpriteSheet(0, "/missing.hex").getFrameCount());
   }
}
