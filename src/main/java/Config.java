/**
 * The game's settings: how many level pictures ship, the main loop's frame delay and the settings
 * bytes, read once from /settings.bin.
 */
public final class Config {
   // /k01.hex to /k04.hex
   public static final int levelImageCount = 4;
   /**
    * Milliseconds Game.run sleeps after each repaint.
    */
   public static int frameDelay = 5;
   public static byte[] settings;

   public static final void setFrameDelay(int delay) {
      frameDelay = delay;
   }

   public static final int getFrameDelay() {
      return frameDelay;
   }

   public static final byte readByte(int index) {
      // The file is read on the first call only.
      if (settings == null) {
         // A missing file gives an empty array, so every index then throws.
         settings = Assets.readBytes("/settings.bin");
      }
      return settings[index];
   }
}
