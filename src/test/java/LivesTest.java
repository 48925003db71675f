/*
 * Loses the ball three times by moving it below the screen, checking lives go 2, 1, 0 and the
 * spare life icons, then that game over shows the score, stores 10 as the high score, and FIRE
 * starts again with score 0 and three lives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LivesTest {

   @Test
   public void losingTheLastBallCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
      GameScreen s = Phone.play("Game");
      Bouncer ball = s.balls[0];
      // One brick hit gives the 10 points later expected as score and high score.
      Phone.run(() -> Phone.hit(ball, 2, 2));
      for (int lives = 2; lives >= 0; lives--) {
         // FIRE launches the held ball before each loss.
         Phone.tap(Phone.FIRE);
         Phone.frame(10);
         Phone.run(() -> ball.yFixed = GameScreen.screenHeight + 20 << 16);
         Phone.frame(10);
         assertEquals(lives, s.lives);
         if (lives == 2) {
            // One spare life icon is left.
            Phone.frame(0);
            assertEquals(0xffffff, Phone.pixel(169, 3));
            assertEquals(0xf6e2e2, Phone.pixel(163, 3));
         }
      }
      for (int i = 0; i < 10 && s.state != 8; i++) {
         Phone.frame(10);
      }
      assertTrue(Phone.frame(0).contains("Game over"));
      assertTrue(Phone.texts.contains("Score 10"));
      assertEquals(10, Game.highScore);
      Phone.tap(Phone.FIRE);
      Phone.frame(0);
      assertEquals(0, s.state);
      assertEquals(0, s.score);
      assertEquals(3, s.lives);
   }
}
