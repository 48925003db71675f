import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BrickKindsTest {

   @Test
   public void solidRegrowingAndKindBricks() throws Exception {
      GameScreen s = Phone.play("Game");
      Bouncer ball = s.balls[0];
      Phone.run(() -> {
         // Level 1 has a solid brick at column 3, row 3 and a regrowing one at 5, 3.
         assertTrue(Phone.hit(ball, 3, 3));
         assertEquals(6, s.tiles[3][3]);
         // The regrowing brick lets the ball through and goes, with no points.
         assertFalse(Phone.hit(ball, 5, 3));
         assertEquals(0, s.tiles[5][3]);
         assertEquals(0, s.score);
         // A kind changer gives the ball kind 2 and its look, and stays.
         s.setCellTile(2, 10, (byte) 10);
         s.setCellTile(3, 10, (byte) 1);
         s.setCellTile(4, 10, (byte) 2);
         assertTrue(Phone.hit(ball, 2, 10));
         assertEquals(10, s.tiles[2][10]);
         assertEquals(2, ball.kind);
         assertEquals(26, ball.frameIndex);
         // A ball of kind 2 bounces off kind 1 and passes through kind 2 for 10 points.
         assertTrue(Phone.hit(ball, 3, 10));
         assertEquals(1, s.tiles[3][10]);
         assertFalse(Phone.hit(ball, 4, 10));
         assertEquals(10, s.score);
         // A level code gives every ball its kind.
         s.setCellTile(5, 12, (byte) 28);
         for (int i = 0; i < s.balls.length; i++) {
            assertEquals(4, s.balls[i].kind);
            assertEquals(28, s.balls[i].frameIndex);
         }
      });
      // 100 frames of 100 ms are 10 s; the regrowing brick is still gone then and back one frame
      // later as tile 7.
      for (int i = 0; i < 100; i++) {
         Phone.frame(100);
      }
      assertEquals(0, s.tiles[5][3]);
      Phone.frame(100);
      assertEquals(7, s.tiles[5][3]);
   }
}
