import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class SavedProgressTest {

   @Test
   public void levelAndHighScoreAreThereAgainAfterARestart() throws Exception {
      // The file record store lives under the host's home, here a fresh folder.
      System.setProperty("user.home", Files.createTempDirectory("home").toString());
      GameScreen s = Phone.play("--rms", "file", "Game");
      Phone.run(() -> {
         // These 10 points become the high score.
         Phone.hit(s.balls[0], 2, 2);
         // what a cleared level and then the game's end do
         s.nextLevel();
         s.finishRound();
      });
      // SOFT_LEFT pauses, then SOFT_RIGHT quits.
      Phone.tap(Phone.SOFT_LEFT);
      Phone.tap(Phone.SOFT_RIGHT);
      assertTrue(Phone.ended());
      // A new VM starts from the statics' first values.
      Game.level = 1;
      Game.highScore = 0;
      Phone.start("--rms", "file", "Game");
      // load restored both from the file store.
      assertEquals(2, Game.level);
      assertEquals(10, Game.highScore);
      assertTrue(Phone.frame(0).contains("Level 2"));
      assertTrue(Phone.texts.contains("High score 10"));
   }
}
