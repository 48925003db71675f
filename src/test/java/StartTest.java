/*
 * Checks that the start screen shows level 1 and high score 0 in each of four frames, shows the
 * fire prompt in some frames but not all, and has colour 0x288c28 at the top left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StartTest {

   @Test
   public void startScreenShowsLevelAndHighScoreOverTheGrassWithABlinkingPrompt() throws Exception {
      Phone.start("Game");
      int prompts = 0;
      for (int i = 0; i < 4; i++) {
         Vector<String> texts = Phone.frame(0);
         assertTrue(texts.contains("Level 1"));
         assertTrue(texts.contains("High score 0"));
         prompts += texts.contains("Press fire") ? 1 : 0;
      }
      assertTrue(prompts > 0 && prompts < 4);
      assertEquals(0x288c28, Phone.pixel(0, 0));
   }
}
