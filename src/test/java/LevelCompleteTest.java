/*
 * Clears level 1 by hitting each brick whose tile is 1 to 5 or above 19, then follows the screens
 * to level 2: the completion text, level 1's picture in full colour after FIRE, Loading... after a
 * second FIRE, then level 2 in state 0 with score and lives kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelCompleteTest {

   @Test
   public void aClearedLevelLeadsThroughItsScreensToTheNext() throws Exception {
      GameScreen s = Phone.play("Game");
      Phone.run(() -> {
         for (int column = 0; column < 17; column++) {
            for (int row = 0; row < 24; row++) {
               int tile = s.tiles[column][row];
               if (tile > 0 && (tile < 6 || tile > 19)) {
                  Phone.hit(s.balls[0], column, row);
               }
            }
         }
      });
      // filledCells reaching 0 shows that only the tiles hit here count towards clearing the
      // level.
      assertEquals(0, s.filledCells);
      // Up to 10 short frames let the end-of-level phases run until state 4.
      for (int i = 0; i < 10 && s.state != 4; i++) {
         Phone.frame(10);
      }
      assertEquals(2, Game.level);
      assertTrue(Phone.frame(0).contains("Level complete"));
      Phone.tap(Phone.FIRE);
      Phone.frame(0);
      assertEquals(0xc83c3c, Phone.pixel(88, 100));   // level 1's picture in full colour
      Phone.tap(Phone.FIRE);
      assertTrue(Phone.frame(0).contains("Loading..."));
      Phone.frame(0);
      assertEquals(0, s.state);
      assertEquals(2, s.level);
      assertEquals(1, s.tiles[2][2]);   // level 2 starts with a brick of kind 1
      // The points from level 1's hits are carried into level 2.
      assertEquals(230, s.score);
      assertEquals(3, s.lives);
   }
}
