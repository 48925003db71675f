/*
 * Tests of Bouncer's level sequences, launch velocities, wall and paddle bounces and frame
 * splitting, all against the one game that start launches in the headless host. Each test runs its
 * body on the event thread through Phone.run, and the tests that change the shared
 * Bouncer.speedStep set it back to 0 at their end so that later tests launch at the base speed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class BouncerTest {
   /**
    * Game.screen of the started game, shared by every test in the class.
    */
   static GameScreen s;

   @BeforeClass
   public static void start() throws Exception {
      Phone.start("Game");
      s = Game.screen;
   }

   /**
    * Places the ball at screen x and returns the velocity computeVelocity gives it as velX, velY;
    * the expected values below depend on s.paddleX and Bouncer.speedStep, which each caller sets
    * first.
    */
   static int[] launch(Bouncer ball, int x) {
      ball.screenX = x;
      ball.computeVelocity();
      return new int[] {ball.velX, ball.velY};
   }

   @Test
   public void levelsComeInGroupsAndEachGroupIsFaster() throws Exception {
      Phone.run(() -> {
         byte[] first = Bouncer.loadSequence(1);
         assertEquals(0, Bouncer.speedStep);
         assertEquals(39, first.length);
         // Level 8 repeats level 1's bytes one speed step up, and level 15 is a step higher again,
         // so a group is seven levels.
         assertEquals(29, Bouncer.loadSequence(7)[0]);
         assertEquals(0, Bouncer.speedStep);
         assertArrayEquals(first, Bouncer.loadSequence(8));
         assertEquals(1, Bouncer.speedStep);
         Bouncer.loadSequence(15);
         assertEquals(2, Bouncer.speedStep);
         assertNull(Bouncer.loadSequence(0));
         Bouncer.speedStep = 0;
      });
   }

   @Test
   public void theBallLeavesThePaddleSteeperTowardsItsCentre() throws Exception {
      Phone.run(() -> {
         Bouncer ball = s.balls[0];
         // 31 px wide from x 72, so its centre is at 87.
         s.paddleX = 72 << 16;
         Bouncer.speedStep = 0;
         // Velocities are 16.16 fixed point, so 188 << 15 is 94.0; from x 70, left of the centre
         // at 87, the ball goes up and left, from 87 almost straight up, and from 105 up and
         // right.
         assertArrayEquals(new int[] {-(188 << 15), -(151 << 15)}, launch(ball, 70));
         assertArrayEquals(new int[] {4 << 15, -(239 << 15)}, launch(ball, 87));
         assertArrayEquals(new int[] {195 << 15, -(142 << 15)}, launch(ball, 105));
         Bouncer.speedStep = 1;
         // Speed step 1 scales both components by 72089 / 65536, about 1.1; the product is taken
         // in long because -(188 << 15) * 72089 is far past the int range before the >> 16.
         assertArrayEquals(new int[] {(int) (-(188L << 15) * 72089 >> 16),
               (int) (-(151L << 15) * 72089 >> 16)}, launch(ball, 70));
         Bouncer.speedStep = 0;
      });
   }

   @Test
   public void wallsReflectAndThePaddleRelaunches() throws Exception {
      Phone.run(() -> {
         Bouncer ball = s.balls[0];
         Bouncer.speedStep = 0;
         // No bricks in the way.
         for (int x = 0; x < s.collisionMap.length; x++) {
            Arrays.fill(s.collisionMap[x], (byte) 0);
         }
         ball.xFixed = 4 << 16;
         ball.yFixed = 11 << 16;
         ball.velX = -(120 << 16);
         ball.velY = -(120 << 16);
         // 655 is about 0.01 s in 16.16 seconds, about 1.2 px at 120 px/s up and left from 4, 11,
         // into the top left corner; false is expected here, where the ball stays on the screen.
         assertFalse(ball.step(null, 655));
         assertTrue(ball.velX > 0 && ball.xFixed > 3 << 16);
         assertTrue(ball.velY > 0 && ball.yFixed > 10 << 16);
         // Falling onto the paddle's middle sends the ball straight up and dips the paddle.
         s.paddleX = 72 << 16;
         s.paddleY = GameScreen.paddleBaseY;
         ball.xFixed = 87 << 16;
         // Minus binds tighter than <<, so this is (paddleBaseY - 1) << 16.
         ball.yFixed = GameScreen.paddleBaseY - 1 << 16;
         ball.velX = 0;
         ball.velY = 60 << 16;
         assertFalse(ball.step(null, 655));
         // A relaunch from the paddle's centre gives the same velY as launch(ball, 87) above.
         assertEquals(-(239 << 15), ball.velY);
         assertEquals(GameScreen.paddleBaseY + 2, s.paddleY);
      });
   }

   @Test
   public void aLongFrameIsSplitSoTheBallCannotPassABrickOrTheBottom() throws Exception {
      Phone.run(() -> {
         Bouncer ball = s.balls[0];
         // Drawn at 43, 66, so its lower edge is at y 72 and 73.
         s.setCellTile(5, 10, (byte) 20);
         ball.xFixed = 49 << 16;
         ball.yFixed = 80 << 16;
         ball.velX = 0;
         ball.velY = -(120 << 16);
         // 0.1 s moves the ball 12 px, past the edge in one step.
         assertFalse(ball.advance(null, 6553));
         assertEquals(0, s.tiles[5][10]);
         assertTrue(ball.velY > 0);
         ball.yFixed = GameScreen.screenHeight + 9 << 16;
         // From 9 px below the screen the ball is reported lost, and yFixed shows it stopped
         // within 2 px rather than moving the full 12.
         assertTrue(ball.advance(null, 6553));
         assertTrue(ball.yFixed < GameScreen.screenHeight + 11 << 16);
      });
   }
}
