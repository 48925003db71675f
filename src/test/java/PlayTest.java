/*
 * Starts a level, checks the first frame's pixels, moves the paddle with held keys, then plays 20
 * ms frames with the paddle following the ball until it has bounced off a side wall and the paddle
 * and scored at least 20, or 5000 frames have run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

   @Test
   public void fireStartsTheLevelAndTheBallBouncesAndBreaksBricks() throws Exception {
      GameScreen s = Phone.play("Game");
      Bouncer ball = s.balls[0];
      Phone.frame(100);
      assertEquals(2, s.state);
      assertEquals(0xf08c28, Phone.pixel(10, 13));   // the brick at column 2, row 2
      assertEquals(0xf6e2e2, Phone.pixel(88, 120));  // the pale level picture
      assertEquals(0x5a5aff, Phone.pixel(5, 3));     // score 0
      assertEquals(0xffffff, Phone.pixel(169, 3));   // two spare lives
      assertEquals(0xffffff, Phone.pixel(163, 3));
      // The ball waits above the paddle, which follows LEFT and RIGHT while they are held.
      assertEquals(1, ball.state);
      assertEquals(s.paddleY - 3, ball.screenY);
      int x = s.paddleX;
      Phone.press(Phone.LEFT);
      Phone.frame(100);
      assertTrue(s.paddleX < x);
      Phone.release(Phone.LEFT);
      Phone.press(Phone.RIGHT);
      Phone.frame(100);
      Phone.frame(100);
      assertTrue(s.paddleX > x);
      Phone.release(Phone.RIGHT);
      x = s.paddleX;
      Phone.frame(100);
      assertEquals(x, s.paddleX);

      Phone.tap(Phone.FIRE);
      boolean wall = false, paddle = false;
      for (int i = 0; i < 5000 && !(wall && paddle && s.score >= 20); i++) {
         int vx = ball.velX, vy = ball.velY;
         Phone.steer(ball.screenX);
         Phone.frame(20);
         // A wall bounce is a sign change of velX, found by a negative product of old and new
         // taken in long so it cannot overflow, within 8 px of either side.
         wall |= (long) vx * ball.velX < 0 && (ball.screenX < 8 || ball.screenX > 168);
         // A paddle bounce is velY turning from down to up with the ball within 8 px above the
         // paddle.
         paddle |= vy > 0 && ball.velY < 0 && ball.screenY > s.paddleY - 8;
         // When the ball is held again in state 1, FIRE relaunches it so the run goes on.
         if (ball.state == 1) {
            Phone.tap(Phone.FIRE);
         }
      }
      assertTrue(wall && paddle);
      assertTrue(s.score >= 20);
      // Each brick hit here scores in tens.
      assertEquals(0, s.score % 10);
   }
}
