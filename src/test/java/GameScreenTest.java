/*
 * Tests of GameScreen's collision map, nibble readers, soft key pause, end-of-level phases and
 * score counting, all on the one game started for the class. The tests share s, so those that
 * change s.state set it back to 0 at their end; frames drives runFrame directly, back-dating
 * lastFrameTime so that each call counts as a 100 ms frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreenTest {
   static GameScreen s;

   @BeforeClass
   public static void start() throws Exception {
      Phone.start("Game");
      s = Game.screen;
   }

   /**
    * Copies each column too, since clone on the outer array alone would share the inner arrays and
    * the snapshot would follow later changes.
    */
   static byte[][] copy(byte[][] map) {
      byte[][] out = new byte[map.length][];
      for (int i = 0; i < map.length; i++) {
         out[i] = map[i].clone();
      }
      return out;
   }

   /**
    * Plays frames of 100 ms each.
    */
   static void frames(int count) {
      Graphics g = Phone.image.getGraphics();
      for (int i = 0; i < count; i++) {
         s.lastFrameTime = System.currentTimeMillis() - 100;
         s.runFrame(g);
      }
   }

   @Test
   public void theCollisionMapReturnsToWhatTheOtherBricksLeft() throws Exception {
      Phone.run(() -> {
         Bouncer ball = s.balls[0];
         byte[][] before = copy(s.collisionMap);
         // Brick 5, 10 is drawn at 43, 66 and its mask starts at 41, 64.
         s.setCellTile(5, 10, (byte) 20);
         assertEquals(-1, s.collisionMap[41][64]);
         byte[][] upper = copy(s.collisionMap);
         s.setCellTile(5, 11, (byte) 21);
         s.setCellTile(6, 10, (byte) 22);
         // Where one brick pushes down and the next up, the nibbles cancel without a carry.
         assertEquals(0, s.collisionMap[46][72]);
         Phone.hit(ball, 5, 11);
         Phone.hit(ball, 6, 10);
         // With the two neighbours removed the map equals the snapshot holding only brick 5, 10,
         // so each removal takes back its own mask and no more.
         assertArrayEquals(upper, s.collisionMap);
         Phone.hit(ball, 5, 10);
         assertArrayEquals(before, s.collisionMap);
      });
   }

   @Test
   public void nibblesAreSigned() {
      // Each nibble reads as a 4-bit two's complement value, 0x7 as 7, 0xf as -1 and 0x8 as -8,
      // whatever the byte's other nibble holds, as 0x8f and 0xf8 show.
      assertEquals(7, GameScreen.highNibble((byte) 0x70));
      assertEquals(-1, GameScreen.highNibble((byte) 0xf0));
      assertEquals(-8, GameScreen.highNibble((byte) 0x8f));
      assertEquals(7, GameScreen.lowNibble((byte) 0x07));
      assertEquals(-1, GameScreen.lowNibble((byte) 0xff));
      assertEquals(-8, GameScreen.lowNibble((byte) 0xf8));
   }

   @Test
   public void pauseKeepsTheStateAndFrameDelayItInterrupted() throws Exception {
      Phone.run(() -> {
         s.state = 2;
         Config.setFrameDelay(5);
         // In play, state 2, the left soft key pauses into state 3.
         Game.canvas.keyPressed(Phone.SOFT_LEFT);
         assertEquals(3, s.state);
         // After a paint in pause the main loop's delay is 200 ms rather than the 5 set above.
         s.paint(Phone.image.getGraphics());
         assertEquals(200, Config.getFrameDelay());
         // A second pause keeps what the first one saved.
         s.pauseState(false);
         Game.canvas.keyPressed(Phone.SOFT_LEFT);
         // Resuming restores both play state 2 and the 5 ms delay the first pause saved.
         assertEquals(2, s.state);
         assertEquals(5, Config.getFrameDelay());
         // The level complete screens take no soft key, and the picture is never paused.
         s.state = 4;
         Game.canvas.keyPressed(Phone.SOFT_LEFT);
         Game.canvas.keyPressed(Phone.SOFT_RIGHT);
         assertEquals(4, s.state);
         s.state = 5;
         s.pauseState(true);
         assertEquals(5, s.state);
         // Without cheat mode '*' does nothing.
         s.state = 2;
         Game.canvas.keyPressed(Phone.STAR);
         assertEquals(2, s.state);
         s.state = 0;
      });
   }

   @Test
   public void phasesHoldTheLevelEndAndGameOverBackTwoFrames() throws Exception {
      Phone.run(() -> {
         Bouncer ball = s.balls[0];
         int level = Game.level;
         s.state = 2;
         s.phase = 0;
         s.filledCells = 0;
         ball.state = 2;
         ball.xFixed = 88 << 16;
         ball.yFixed = 100 << 16;
         ball.velY = -(100 << 16);
         // With filledCells 0 the level counts as cleared, yet the state stays 2 for two frames
         // while phase goes 1, 2 and the ball stays at y 100; the third frame moves to state 4 and
         // raises Game.level.
         for (int phase = 1; phase <= 2; phase++) {
            frames(1);
            assertEquals(phase, s.phase);
            assertEquals(2, s.state);
            // Nothing moves while a phase runs.
            assertEquals(100 << 16, ball.yFixed);
         }
         frames(1);
         assertEquals(4, s.state);
         assertEquals(level + 1, Game.level);
         // When the last brick and the last life go together, game over wins.
         s.state = 2;
         // With lives 0 as well, phase reaches 4 after two frames and the third frame goes to game
         // over, state 8, instead of 4.
         s.lives = 0;
         frames(2);
         assertEquals(4, s.phase);
         assertEquals(2, s.state);
         frames(1);
         assertEquals(8, s.state);
         s.state = 0;
      });
   }

   @Test
   public void numbersDrawDigitByDigitAndTheScoreCountsUp() throws Exception {
      Phone.run(() -> {
         Graphics g = Phone.image.getGraphics();
         // drawNumber returns the width drawn, 9 for one digit and 19 for three, 5 px for each
         // added digit; row 1 at x 4, 9 and 14 shows a different colour for each digit of 305.
         assertEquals(9, s.drawNumber(g, 0, 4));
         assertEquals(19, s.drawNumber(g, 305, 4));
         assertEquals(0x9090ff, Phone.pixel(4, 1));   // 3
         assertEquals(0x5a5aff, Phone.pixel(9, 1));   // 0
         assertEquals(0xb4b4ff, Phone.pixel(14, 1));  // 5
         s.state = 2;
         s.phase = 0;
         // A held ball and one filled cell keep the level running without movement or a level end,
         // so only the score count changes across frames.
         s.balls[0].state = 1;
         s.filledCells = 1;
         s.lives = 3;
         s.score = 100;
         // A count takes a second.
         frames(11);
         assertEquals(100, s.displayScore);
         s.addScore(10);
         frames(5);
         // Five 100 ms frames into the one-second count of 10 points the shown score has reached
         // 104.
         assertEquals(104, s.displayScore);
         // Points that come during a count count on from the number shown.
         s.addScore(10);
         frames(1);
         assertEquals(105, s.displayScore);
         // From 105, the count on to 120 ends within ten more frames.
         frames(10);
         assertEquals(120, s.displayScore);
         s.state = 0;
      });
   }
}
