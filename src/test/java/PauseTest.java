/*
 * Pauses with the right soft key and checks that the ball holds still while the Resume and Quit
 * labels come and go together, resumes with the left soft key, then pauses through hideNotify and
 * quits with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class PauseTest {

   @Test
   public void softKeysPauseResumeAndQuit() throws Exception {
      GameScreen s = Phone.play("Game");
      Bouncer ball = s.balls[0];
      Phone.tap(Phone.FIRE);
      Phone.frame(10);
      Phone.tap(Phone.SOFT_RIGHT);
      int y = ball.yFixed;
      int labels = 0;
      for (int i = 0; i < 4; i++) {
         Vector<String> texts = Phone.frame(100);
         assertEquals(texts.contains("Resume"), texts.contains("Quit"));
         labels += texts.contains("Resume") ? 1 : 0;
      }
      // The labels show in some but not all of four 100 ms frames, so they blink.
      assertTrue(labels > 0 && labels < 4);
      assertEquals(y, ball.yFixed);
      Phone.tap(Phone.SOFT_LEFT);
      assertEquals(2, s.state);
      assertEquals(5, Config.getFrameDelay());
      Phone.frame(100);
      assertNotEquals(y, ball.yFixed);
      // Hidden by the phone, the game pauses; in pause the right soft key quits.
      Phone.run(() -> Game.canvas.hideNotify());
      Phone.frame(10);
      assertEquals(3, s.state);
      Phone.tap(Phone.SOFT_RIGHT);
      // Phone.ended waits up to two seconds for the host to end the MIDlet.
      assertTrue(Phone.ended());
   }
}
