import javax.microedition.lcdui.Font;

/**
 * The metrics of the device font that Game.drawText writes with, and the cheat switch that
 * Game.startApp sets from the Cheat-Mode property.
 */
public final class BitmapFont {
   /**
    * Read once, when the class loads, from the same default font that Game.drawText writes with.
    */
   public static final int lineHeight = Font.getDefaultFont().getHeight();
   // Space between two lines of a menu.
   public static final int lineGap = 4;
   public static boolean cheatMode;
}
