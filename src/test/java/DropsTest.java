/*
 * Checks that catching a drop brings balls 1 and 2 into play and that losing one of three balls in
 * play leaves all three lives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Random;

import org.junit.Test;

public class DropsTest {

   @Test
   public void aCaughtDropBringsTheOtherBallsIntoPlay() throws Exception {
      GameScreen s = Phone.play("Game");
      // Every broken brick lets a drop fall.
      Assets.random = new Random() {
         public int nextInt(int n) {
            return 0;
         }
      };
      Phone.run(() -> assertFalse(Phone.hit(s.balls[0], 2, 2)));
      Bouncer drop = s.drops[0];
      assertEquals(2, drop.state);
      assertEquals(10, drop.screenX);
      // Keeps the paddle's centre under the drop for up to 200 frames of 100 ms until the drop
      // leaves state 2.
      for (int i = 0; i < 200 && drop.state == 2; i++) {
         Phone.steer(drop.screenX + 3);
         Phone.frame(100);
      }
      assertEquals(0, drop.state);
      assertEquals(2, s.balls[1].state);
      assertEquals(2, s.balls[2].state);
      // Losing one of three balls in play costs no life.
      Phone.run(() -> s.balls[1].yFixed = GameScreen.screenHeight + 20 << 16);
      Phone.frame(10);
      assertEquals(0, s.balls[1].state);
      assertEquals(3, s.lives);
   }
}
