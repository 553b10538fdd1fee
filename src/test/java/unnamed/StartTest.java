/*
 * Checks the start-up path from the canvas's resume through the sound question to the main menu,
 * and that a front-end image that fails to load keeps the loading screen up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  /** The MIDlet starts, asks about sound, shows its splash screens and reaches the main menu. */
  @Test
  public void startUpReachesTheMainMenuAndItsKeysMove() throws Exception {
    GameCanvas canvas = GameDriver.start();
    // The boot the MIDlet runs: the front end from its start-up, also after other tests.
    canvas.resume();
    GameDriver.run(3000);
    BaseScreen screen = GameDriver.screen();
    assertTrue(screen instanceof GameScreen);
    // The first question is whether to play with sound.
    assertEquals(1, GameDriver.getInt(screen, "popupState"));
    assertEquals(0, GameDriver.getInt(screen, "popupType"));
    GameDriver.press(GameDriver.SOFT_NO, 200);
    assertFalse(canvas.getSoundPlayer().isEnabled());

    GameScreen menu = GameDriver.mainMenu();
    short[] items = (short[]) GameDriver.get(menu, "itemList");
    // itemList[5] is the cursor and itemList[0] the item count, so DOWN from the last item wraps
    // to 0.
    int cursor = items[5];
    GameDriver.press(GameDriver.DOWN, 400);
    assertEquals((cursor + 1) % items[0], items[5]);
    GameDriver.press(GameDriver.UP, 400);
    assertEquals(cursor, items[5]);
  }

  /** A front-end image that fails to load holds the loading screen until it loads. */
  @Test
  public void aFailedLoadIsTriedAgainOnALaterFrame() throws Exception {
    GameDriver.mainMenu();
    GameDriver.hideImage(137, true);
    try {
      // A new front end at state 6 stays in loading (99) while image 137 is held back.
      GameCanvas.switchScreen(0, 6);
      assertTrue(GameDriver.runs(400));
      assertEquals(99, GameDriver.getInt(GameDriver.screen(), "state"));
    } finally {
      GameDriver.hideImage(137, false);
    }
    GameDriver.mainMenu();
  }
}
