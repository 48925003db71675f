/*
 * Checks that star, pressed in cheat mode set by a temporary JAD properties file, leaves screen
 * state 4 on level 2.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SkipTest {

   @Test
   public void starEndsTheLevelInCheatMode() throws Exception {
      File jad = File.createTempFile("cheat", ".jad");
      // The only property written is the cheat flag.
      Files.write(jad.toPath(), "Cheat-Mode: 1\n".getBytes());
      Phone.play("Game", "--propertiesjad", jad.getPath());
      Phone.tap(Phone.STAR);
      assertEquals(4, Game.screen.state);
      assertEquals(2, Game.level);
   }
}
