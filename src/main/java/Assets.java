import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

/**
 * Resources read through the running MIDlet's class, the sheet cache that SpriteSheet.fromCache
 * fills, and the game's one random source.
 */
public final class Assets {
   /**
    * Set by Game.startApp before anything reads through it; openStream and readBytes need it.
    */
   public static MIDlet midlet;
   // Parallel arrays: name, sheet and load flags of each cached sheet.
   public static String[] cacheNames = new String[0];
   public static SpriteSheet[] cache = new SpriteSheet[0];
   public static int[] cacheFlags = new int[0];
   public static Random random = new Random();

   /**
    * Null when the resource is missing.
    */
   public static final InputStream openStream(String path) {
      return midlet.getClass().getResourceAsStream(path);
   }

   public static final byte[] readBytes(String path) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         InputStream in = openStream(path);
         byte[] buf = new byte[256];
         int n;
         // read returns -1 at the end of the stream, which ends the loop.
         while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
         }
         // A missing resource makes in null, so the read throws and an empty array comes back; a
         // failing read returns the bytes read so far.
         in.close();
      } catch (Exception e) {
      }
      return out.toByteArray();
   }

   public static final SpriteSheet lookup(String name, int flags) {
      for (int i = 0; i < cacheNames.length; i++) {
         // Name and flags must both match, so one name loaded with other flags is a separate
         // entry.
         if (cacheFlags[i] == flags && name.equals(cacheNames[i])) {
            return cache[i];
         }
      }
      return null;
   }

   /**
    * Grows the three cache arrays so that index fits.
    */
   public static final void ensureCapacity(int index) {
      if (index < cacheNames.length) {
         return;
      }
      // Grows to exactly index + 1, so filling slots in order copies every time: length 2 and
      // index 2 give arrays of 3.
      String[] names = new String[index + 1];
      SpriteSheet[] sheets = new SpriteSheet[index + 1];
      int[] flags = new int[index + 1];
      System.arraycopy(cacheNames, 0, names, 0, cacheNames.length);
      System.arraycopy(cache, 0, sheets, 0, cache.length);
      System.arraycopy(cacheFlags, 0, flags, 0, cacheFlags.length);
      cacheNames = names;
      cache = sheets;
      cacheFlags = flags;
   }

   /**
    * 0 to n - 1.
    */
   public static final int randomInt(int n) {
      return random.nextInt(n);
   }
}
