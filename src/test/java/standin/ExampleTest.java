/*
 * Runs Example.main with System.out captured, then checks the printed lines in order: the added
 * vCenter's URL and GUID, that GUID shown connected, the instance name, the version, a failed
 * login's fault, and an empty list after removal.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ExampleTest {

   @Test
   void examplePrintsEachStepOfTheAlienVcLifecycle() throws Exception {
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // UTF-8 on both sides and autoflush, so every print reaches the buffer and decodes
      // unchanged.
      System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
      try {
         Example.main(new String[0]);
      } finally {
         // Restoring in finally keeps a throwing main from leaving later output captured.
         System.setOut(out);
      }
      // \R matches any line break, so \n and \r\n both split.
      String[] lines = printed.toString(StandardCharsets.UTF_8).split("\\R");

      assertTrue(lines[0].matches("Added vCenter: http://127\\.0\\.0\\.1:\\d+/sdk, GUID [-0-9a-f]{36}"),
            lines[0]);
      // The GUID is the last 36 characters, the length the pattern above requires.
      String guid = lines[0].substring(lines[0].length() - 36);
      assertTrue(lines[1].contains("guid=" + guid + ", connected=true"), lines[1]);
      assertEquals("Instance name: vc-standin-01", lines[2]);
      assertEquals("Version read through getManagedObject: 8.0.2", lines[3]);
      assertEquals("Login with a wrong password: invalidCredentials", lines[4]);
      assertEquals("The user's vCenters after the removal: []", lines[5]);
   }
}
