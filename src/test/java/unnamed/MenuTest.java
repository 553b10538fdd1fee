/*
 * Tests each main-menu entry through GameDriver. Each test sets up its progress with GameCanvas's
 * own methods, reaches or rebuilds the main menu, selects items by their text ids, then waits for
 * the menu's state, a popup or a new screen. until() is the common wait: it advances game time 40
 * ms at a time until a Check holds and fails after 10 s. All tests share one running game, so each
 * starts from the main menu, and the tests that change saved settings or the loop's timer put them
 * back in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Timer;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The main menu's jobs: continue, quick race, tutorial, options, help and about, more games,
 * exit and the store.
 */
public class MenuTest {
  /**
   * The throws clause lets lambdas read fields by reflection while they wait.
   */
  interface Check {
    boolean holds() throws Exception;
  }

  /** Runs the game until the check holds, at most 10 s of game time. */
  static void until(Check check) throws Exception {
    // The check runs before the first frame, so a condition that already holds costs no game time.
    for (int t = 0; !check.holds(); t += 40) {
      assertTrue("timed out", t < 10000);
      GameDriver.run(40);
    }
  }

  static int field(Object owner, String name) throws Exception {
    return GameDriver.getInt(owner, name);
  }

  /** Waits until the menu shows the state and takes keys, with no popup up. */
  static void ready(GameScreen menu, int state) throws Exception {
    // Comparing the screen object also fails the wait when the canvas has moved on to another
    // screen.
    until(() -> GameDriver.screen() == menu && field(menu, "state") == state
        && field(menu, "subState") == 1 && field(menu, "popupState") == -1);
  }

  /** Waits until a popup of the type takes keys. */
  static void popup(GameScreen menu, int type) throws Exception {
    // The type is asserted only once the popup takes keys, so a wrong popup fails here instead of
    // timing out.
    until(() -> field(menu, "popupState") == 1);
    assertEquals(type, field(menu, "popupType"));
  }

  /** Moves down the menu list to the item with the text id and selects it. */
  static void choose(GameScreen menu, String list, int id) throws Exception {
    short[] items = (short[]) GameDriver.get(menu, list);
    // The same array is read on each round, so the selected index the game writes to slot 5 is
    // seen. At most items[0] presses are made, and an id that never comes up fails the assert
    // below.
    for (int n = 0; n < items[0] && items[8 + items[5]] != id; n++) {
      GameDriver.press(GameDriver.DOWN, 40);
    }
    assertEquals(id, items[8 + items[5]]);
    GameDriver.press(GameDriver.FIRE, 40);
  }

  /** A press held over four frames, as long as a player's. */
  static void hold(int key) {
    // 160 ms is four 40 ms frames with the key down, longer than press() holds it.
    GameDriver.canvas.keyPressed(key);
    GameDriver.run(160);
    GameDriver.canvas.keyReleased(key);
    GameDriver.run(40);
  }

  /** The front end built anew, so the main menu reflects the progress as it is now. */
  static GameScreen freshMenu() throws Exception {
    GameDriver.start();
    // Rebuilding the front end makes its lists come from the progress just set.
    GameCanvas.switchScreen(0, 6);
    GameDriver.run(40);
    return GameDriver.mainMenu();
  }

  /** Calls one of GameCanvas's private loaders, as its constructor does at start-up. */
  static void call(String name) throws Exception {
    // getDeclaredMethod with no parameter types finds only a method that takes no arguments.
    Method method = GameCanvas.class.getDeclaredMethod(name);
    method.setAccessible(true);
    method.invoke(GameDriver.canvas);
  }

  @Test
  public void continueOpensTheCareerWithTheSavedCar() throws Exception {
    GameCanvas canvas = GameDriver.start();
    // A started career owning car 1 is set up, with car 1 current but slot 0 selected, so the
    // later assert shows that item 20 brings in the saved car.
    canvas.resetProgress();
    GameCanvas.setCareerStarted(true);
    canvas.giveCar((byte) 1);
    GameCanvas.setCurrentCar((byte) 1);
    canvas.setSelectedCar(0);
    GameScreen menu = freshMenu();
    // Item 20 leads to state 7, and the selection must then have moved to car 1.
    choose(menu, "itemList", 20);
    ready(menu, 7);
    assertEquals(1, canvas.getSelectedCar());
    assertEquals(-1, field(menu, "dialogMode"));
  }

  @Test
  public void quickRaceStartsWithThePickedCar() throws Exception {
    GameCanvas canvas = GameDriver.start();
    // After resetProgress the list starts with the cars of a new career.
    canvas.resetProgress();
    GameScreen menu = freshMenu();
    choose(menu, "itemList", 19);
    ready(menu, 14);
    // At the start of a career the list offers the cars up to the first cap: 0 and 1.
    short[] cars = (short[]) GameDriver.get(menu, "selectedItems");
    // Slot 0 of selectedItems holds the list's length.
    assertEquals(2, cars[0]);
    // The list holds model ids, not car indices, so the model of car 1 is looked up to select it.
    choose(menu, "selectedItems", canvas.getCarModel(1));
    until(() -> GameDriver.screen() instanceof GameScreen2);
    assertEquals(1, canvas.getSelectedCar());
    // The race level must follow the rival level of the chosen car, and the race must not be
    // career mode.
    assertEquals(canvas.getRivalLevel(1), canvas.getLevelIndex());
    assertFalse(canvas.isCareerMode());
  }

  @Test
  public void tutorialStartsFromTheOptions() throws Exception {
    GameCanvas canvas = GameDriver.start();
    GameScreen menu = GameDriver.mainMenu();
    // 22 opens the options (state 8). In their list, 64 asks a question of popup type 5, and YES
    // starts the race.
    choose(menu, "itemList", 22);
    ready(menu, 8);
    choose(menu, "subMenu", 64);
    popup(menu, 5);
    GameDriver.press(GameDriver.SOFT_YES, 40);
    until(() -> GameDriver.screen() instanceof GameScreen2);
    // The tutorial runs on the last level, race 0, with car 0, in quick mode.
    assertEquals(canvas.getLevelCount() - 1, canvas.getLevelIndex());
    assertEquals(0, canvas.getRaceIndex());
    assertEquals(0, canvas.getSelectedCar());
    assertTrue(canvas.isQuickMode());
  }

  @Test
  public void optionTogglesFlipOncePerPressAndAreSaved() throws Exception {
    GameCanvas canvas = GameDriver.start();
    // The three values are kept first so that the finally block can restore and save them, leaving
    // the settings record as it was found.
    boolean sound = canvas.getSoundPlayer().isEnabled();
    boolean vibration = GameCanvas.isVibrateEnabled();
    boolean hints = GameCanvas.isHintsEnabled();
    try {
      GameScreen menu = GameDriver.mainMenu();
      choose(menu, "itemList", 22);
      ready(menu, 8);
      // A press held over several frames toggles once.
      hold(GameDriver.FIRE);
      assertEquals(!sound, canvas.getSoundPlayer().isEnabled());
      // DOWN moves to the next toggle: sound, then vibration, then hints.
      GameDriver.press(GameDriver.DOWN, 40);
      hold(GameDriver.FIRE);
      assertEquals(!vibration, GameCanvas.isVibrateEnabled());
      GameDriver.press(GameDriver.DOWN, 40);
      hold(GameDriver.FIRE);
      assertEquals(!hints, GameCanvas.isHintsEnabled());
      short[] options = (short[]) GameDriver.get(menu, "subMenu");
      // The row mark in the options list must follow the hints flag, not just the flag itself.
      assertEquals(!hints, GameCanvas.isMenuToggled(options, 2));
      // The settings record gives the new values back.
      GameCanvas.setVibrateEnabled(vibration);
      GameCanvas.setHintsEnabled(hints);
      // The flags were set back in memory, so only values saved by the toggles can make loading
      // flip them to the new values again.
      call("loadSettings");
      assertEquals(!vibration, GameCanvas.isVibrateEnabled());
      assertEquals(!hints, GameCanvas.isHintsEnabled());
      // NO leaves the options for the main menu, state 6.
      GameDriver.press(GameDriver.SOFT_NO, 40);
      ready(menu, 6);
    } finally {
      canvas.getSoundPlayer().setEnabled(sound);
      GameCanvas.setVibrateEnabled(vibration);
      GameCanvas.setHintsEnabled(hints);
      canvas.saveSettings();
    }
  }

  @Test
  public void resetProgressClearsTheCareerAndSavesIt() throws Exception {
    GameCanvas canvas = GameDriver.start();
    // A reset career starts with the price of car 0 plus 2000.
    int startMoney = canvas.getCarPrice(0) + 2000;
    canvas.resetProgress();
    // A started career with extra money and an owned car is saved, so the reset has to change both
    // memory and the record.
    GameCanvas.setCareerStarted(true);
    GameCanvas.addMoney(1000);
    canvas.giveCar((byte) 0);
    canvas.saveProgress();
    GameScreen menu = GameDriver.mainMenu();
    choose(menu, "itemList", 22);
    ready(menu, 8);
    // 144 in the options list asks a question of popup type 2; YES resets, and the options stay
    // open in state 8.
    choose(menu, "subMenu", 144);
    popup(menu, 2);
    GameDriver.press(GameDriver.SOFT_YES, 40);
    ready(menu, 8);
    assertEquals(startMoney, GameCanvas.getMoney());
    assertEquals(0, GameCanvas.getOwnedCount());
    assertFalse(GameCanvas.isCareerStarted());
    // Loaded as at start-up, the record holds the reset career.
    GameCanvas.addMoney(5);
    canvas.resetProgress();
    call("loadProgress");
    assertEquals(startMoney, GameCanvas.getMoney());
    assertFalse(GameCanvas.isCareerStarted());
  }

  @Test
  public void aboutShowsTheVersionAndHelpReturns() throws Exception {
    GameCanvas canvas = GameDriver.start();
    GameScreen menu = GameDriver.mainMenu();
    // 24 opens state 11; its wrapped text is then read one char at a time from the static
    // TextBuffer.
    choose(menu, "itemList", 24);
    ready(menu, 11);
    TextBuffer text = (TextBuffer) GameDriver.get(GameCanvas.class, "wrappedText");
    // The version is read from the MIDlet, so the assert does not depend on a fixed string.
    String version = ((MIDlet) GameDriver.get(canvas, "app")).getAppProperty("MIDlet-Version");
    StringBuffer shown = new StringBuffer();
    for (int n = 0; n < text.length; n++) {
      shown.append(text.charAt(n));
    }
    // The whole text is the failure message, showing what was drawn instead.
    assertTrue(shown.toString(), shown.toString().indexOf("Version " + version) >= 0);
    GameDriver.press(GameDriver.SOFT_NO, 40);
    ready(menu, 6);
    // 25 opens state 10, and NO returns from it.
    choose(menu, "itemList", 25);
    ready(menu, 10);
    GameDriver.press(GameDriver.SOFT_NO, 40);
    ready(menu, 6);
  }

  @Test
  public void moreGamesTurnsPagesAndReturns() throws Exception {
    GameCanvas canvas = GameDriver.start();
    GameScreen menu = GameDriver.mainMenu();
    choose(menu, "itemList", 26);
    // The overlay is kept from before closing, so the final asserts look at the same object.
    Level page = canvas.getOverlay();
    assertEquals(12, field(menu, "state"));
    assertTrue(page.active);
    assertTrue(page.pageCount > 1);
    // RIGHT turns to page 1 and LEFT back to page 0, which is why more than one page is required.
    GameDriver.press(GameDriver.RIGHT, 40);
    assertEquals(1, page.page);
    GameDriver.press(GameDriver.LEFT, 40);
    assertEquals(0, page.page);
    GameDriver.press(GameDriver.SOFT_NO, 40);
    ready(menu, 6);
    assertFalse(page.active);
    // The canvas keeps a flag of its own for the overlay, and that flag must drop too.
    assertEquals(Boolean.FALSE, GameDriver.get(canvas, "overlayActive"));
  }

  @Test
  public void extrasOpensTheStoreAndComesBack() throws Exception {
    GameScreen menu = GameDriver.mainMenu();
    // The wait needs both an MtxScene and a frame marked as arrived before NO is pressed; start()
    // comes from mainMenu().
    choose(menu, "itemList", 255);
    until(() -> GameDriver.screen() instanceof MtxScene && GameCanvas.isFrameArrived());
    GameDriver.press(GameDriver.SOFT_NO, 40);
    ready(menu, 6);
  }

  @Test
  public void exitStopsTheGameLoop() throws Exception {
    GameCanvas canvas = GameDriver.start();
    GameScreen menu = GameDriver.mainMenu();
    try {
      // Back on the main menu asks whether to quit.
      GameDriver.press(GameDriver.SOFT_NO, 40);
      // NO on the main menu raises popup type 8; YES then stops the loop, and the menu ends in
      // state 13.
      popup(menu, 8);
      GameDriver.press(GameDriver.SOFT_YES, 40);
      until(() -> !GameCanvas.isRunning(canvas));
      assertEquals(13, field(menu, "state"));
    } finally {
      // The timer's RepaintTask would now end the MIDlet. The loop is started again the game's
      // way, with its timer stopped at once (the pending frame keeps it from ticking).
      GameCanvas.markFrameDone(true);
      canvas.startTimer();
      ((Timer) GameDriver.get(GameCanvas.class, "timer")).cancel();
      // The front end is rebuilt so that later tests find a main menu that takes keys.
      GameCanvas.switchScreen(0, 6);
      GameDriver.run(40);
    }
    // A different GameScreen object shows that the rebuilt front end replaced the one that exited.
    assertNotEquals(menu, GameDriver.mainMenu());
  }
}
