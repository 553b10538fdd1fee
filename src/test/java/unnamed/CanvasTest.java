/*
 * JUnit tests that drive the running game in an emulator through GameDriver. They set GameCanvas
 * and MtxScene state, or press keys, then check the results through public getters and private
 * fields that GameDriver.get() or call() reach by reflection. Each test changes static game state,
 * and restore() runs after every one of them to put back the default settings and a new career, so
 * the next test starts from the same state. show() and stopTimer() cancel the game's own timer
 * after a pause or resume, so the tests alone decide when frames run.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** GameCanvas's wiring: saved settings and progress, sound effects, pause and resume, cheats. */
public class CanvasTest {
  /** Reads both record stores again, in the order the game does when it starts. */
  static void freshLoad() throws Exception {
    // Settings are read first. resetProgress() then wipes the in-memory career before
    // loadProgress(), so any career value asserted afterwards came from the record store.
    GameCanvas canvas = GameDriver.canvas;
    call(canvas, "loadSettings");
    canvas.resetProgress();
    call(canvas, "loadProgress");
  }

  static void call(GameCanvas canvas, String name) throws Exception {
    // getDeclaredMethod() finds only parameterless methods declared on GameCanvas itself, and
    // setAccessible() lets a private one be invoked.
    Method method = GameCanvas.class.getDeclaredMethod(name);
    method.setAccessible(true);
    method.invoke(canvas);
  }

  /** Back to the settings and the new career the game starts with, and a main menu for them. */
  @After
  public void restore() throws Exception {
    GameCanvas.setVibrateEnabled(true);
    GameCanvas.setHintsEnabled(true);
    MtxScene.setCounter(0);
    MtxScene.setFlagG(false);
    MtxScene.setFlagH(false);
    for (int n = 0; n < 3; n++) {
      MtxScene.won[n] = MtxScene.lastWon[n] = false;
    }
    MtxScene.setSlot(0, (byte) -1);
    MtxScene.setSlot(1, (byte) -1);
    MtxScene.setSceneLocked(false);
    MtxScene.hudEnabled = false;
    // freshCareer() comes after the flags are reset, so the new career starts with the default
    // settings.
    GameDriver.freshCareer();
  }

  @Test
  public void settingsAndProgressComeBackFromAFreshLoad() throws Exception {
    GameDriver.mainMenu();
    GameCanvas canvas = GameDriver.canvas;
    GameCanvas.setVibrateEnabled(false);
    GameCanvas.setHintsEnabled(false);
    MtxScene.setCounter(2);
    MtxScene.won[1] = MtxScene.lastWon[1] = true;
    MtxScene.setFlagH(true);
    MtxScene.setSlot(0, (byte) 4);
    MtxScene.setSlot(1, (byte) 2);
    MtxScene.setSceneLocked(true);
    MtxScene.hudEnabled = true;
    // A car bought in the shop, then the bonus car from the store.
    canvas.buyCar((byte) 0);
    canvas.giveCar((byte) 3);
    MtxScene.setFlagG(true);
    GameCanvas.setCareerStarted(true);
    GameCanvas.setCurrentCar((byte) 3);
    canvas.buyUpgrade(3, 2, (byte) 2);
    GameCanvas.completeRace(0, 1);
    // addMoney() adds a difference, so this sets the balance to exactly 123456, whatever it was
    // before.
    GameCanvas.addMoney(123456 - GameCanvas.getMoney());
    ((int[]) GameDriver.get(GameCanvas.class, "bestTimes"))[1] = 61234;
    // Both saves must succeed before memory is cleared, or the loads below could read older
    // records.
    assertTrue(canvas.saveSettings());
    assertTrue(canvas.saveProgress());

    // Forget it all, then load.
    restoreInMemoryOnly();
    freshLoad();

    assertFalse(GameCanvas.isVibrateEnabled());
    assertFalse(GameCanvas.isHintsEnabled());
    assertTrue(MtxScene.isFlagD());
    assertEquals(2, MtxScene.getCounter());
    assertTrue(MtxScene.isFlagG());
    assertArrayEquals(new boolean[] {false, true, false}, MtxScene.won);
    assertArrayEquals(new boolean[] {false, true, false}, MtxScene.lastWon);
    assertTrue(MtxScene.isFlagH());
    assertEquals(4, MtxScene.getSlot(0));
    assertEquals(2, MtxScene.getSlot(1));
    assertTrue(MtxScene.isSceneLocked());
    assertTrue(MtxScene.hudEnabled);

    assertTrue(GameCanvas.isCareerStarted());
    assertEquals(3, GameCanvas.getCurrentCar());
    // Two cars are owned: car 0 from the shop in slot 0, then car 3 in slot 1, in the order they
    // were added.
    assertEquals(2, GameCanvas.getOwnedCount());
    assertEquals(0, GameCanvas.getOwnedCar((byte) 0));
    assertEquals(3, GameCanvas.getOwnedCar((byte) 1));
    assertEquals(2, GameCanvas.getCarUpgrade(3, 2));
    assertTrue(GameCanvas.isRaceCompleted(0, 1));
    assertFalse(GameCanvas.isRaceCompleted(0, 0));
    assertEquals(123456, GameCanvas.getMoney());
    assertEquals(61234, GameCanvas.getBestTime(1));
  }

  private void restoreInMemoryOnly() throws Exception {
    GameCanvas.setVibrateEnabled(true);
    GameCanvas.setHintsEnabled(true);
    MtxScene.setCounter(0);
    MtxScene.setFlagG(false);
    MtxScene.setFlagH(false);
    // Only index 1 was set by the test, so only that entry is cleared.
    MtxScene.won[1] = MtxScene.lastWon[1] = false;
    MtxScene.setSlot(0, (byte) -1);
    MtxScene.setSlot(1, (byte) -1);
    MtxScene.setSceneLocked(false);
    MtxScene.hudEnabled = false;
    GameDriver.canvas.resetProgress();
  }

  /** Effects go through Connection only while the sound is on: back in a menu plays effect 7. */
  @Test
  public void effectsPlayOnlyWithTheSoundOn() throws Exception {
    GameScreen menu = GameDriver.mainMenu();
    Connection hud = GameDriver.canvas.getSoundPlayer();
    boolean sound = hud.isEnabled();
    try {
      hud.setEnabled(false);
      hud.release(7);
      // Back on the main menu: the exit question, with the effect.
      GameDriver.press(GameDriver.SOFT_NO, 400);
      assertEquals(1, GameDriver.getInt(menu, "popupState"));
      assertFalse(tried(hud, 7));
      // This press closes the question. The sound is then turned on, so the next back press opens
      // the question again and must try effect 7.
      GameDriver.press(GameDriver.SOFT_NO, 400);
      hud.setEnabled(true);
      GameDriver.press(GameDriver.SOFT_NO, 400);
      assertEquals(1, GameDriver.getInt(menu, "popupState"));
      assertTrue(tried(hud, 7));
      GameDriver.press(GameDriver.SOFT_NO, 400);
    } finally {
      // The sound flag read at the start is put back even when an assertion fails.
      hud.setEnabled(sound);
    }
  }

  /** True when the sound plays, or was tried and found unplayable on this machine. */
  static boolean tried(Connection hud, int id) throws Exception {
    // Either a player object or a silent flag counts as an attempt, so the test passes on a
    // machine that cannot play the sound.
    return ((Object[]) GameDriver.get(hud, "players"))[id] != null
        || ((boolean[]) GameDriver.get(hud, "silent"))[id];
  }

  /**
   * Hidden, paused by the platform or by key -12, the game stands still and the store closes;
   * shown or started again, it goes on.
   */
  @Test
  public void pauseAndResume() throws Exception {
    GameScreen menu = GameDriver.mainMenu();
    GameCanvas canvas = GameDriver.canvas;
    // Hidden while the store offers its bonus car: the store leaves itself.
    MtxScene store = StoreTest.openStore();
    GameDriver.press(GameDriver.SOFT_YES, 1500);
    assertTrue(StoreTest.dialogOpen(store));
    // The game is hidden while the store's dialog is open: it must pause, and the screen must be
    // the menu again.
    canvas.hideNotify();
    assertTrue(canvas.isPaused());
    assertSame(menu, GameDriver.screen());
    show(canvas);
    assertFalse(canvas.isPaused());
    // Opened again, the store shows its board, not the old message, and back leaves it.
    GameDriver.run(400);
    StoreTest.openStore();
    assertFalse(StoreTest.dialogOpen(store));
    GameDriver.press(GameDriver.SOFT_NO, 1000);
    assertSame(menu, GameDriver.screen());

    // Key -12 is pressed and released before the check, and must pause the game just as hiding
    // does.
    canvas.keyPressed(-12);
    canvas.keyReleased(-12);
    assertTrue(canvas.isPaused());
    show(canvas);
    assertFalse(canvas.isPaused());

    MIDletBridge.getMIDletAccess().pauseApp();
    assertTrue(canvas.isPaused());
    // As in show(), the frame is marked not yet painted before startApp(), so the timer that the
    // resume starts ticks nothing before stopTimer() cancels it.
    GameCanvas.markFrameDone(true);
    MIDletBridge.getMIDletAccess().startApp();
    stopTimer();
    assertFalse(canvas.isPaused());

    // The menu takes keys again.
    GameDriver.run(400);
    assertSame(menu, GameDriver.mainMenu());
    // The modulo check treats items[0] as the item count and items[5] as the cursor, so DOWN wraps
    // around: cursor 3 of 4 items becomes 0.
    short[] items = (short[]) GameDriver.get(menu, "itemList");
    int cursor = items[5];
    GameDriver.press(GameDriver.DOWN, 400);
    assertEquals((cursor + 1) % items[0], items[5]);
  }

  /**
   * Shows the canvas again. showNotify starts the game's timer: the last frame is marked as not
   * yet painted, so that timer ticks nothing before stopTimer stops it.
   */
  static void show(GameCanvas canvas) throws Exception {
    GameCanvas.markFrameDone(true);
    canvas.showNotify();
    stopTimer();
  }

  /** Lets the pending display events run, then stops the game's timer again. */
  static void stopTimer() throws Exception {
    // The lock is held from before callSerially() until wait(), so the Runnable's notify cannot
    // happen before the wait. The Runnable runs only after the display events already queued, and
    // the 2-second limit keeps the test from hanging.
    final Object done = new Object();
    synchronized (done) {
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
        public void run() {
          synchronized (done) {
            done.notify();
          }
        }
      });
      done.wait(2000);
    }
    ((Timer) GameDriver.get(GameCanvas.class, "timer")).cancel();
    Thread.sleep(50);
  }

  /** A repaint that the emulator's paint queue fails: the next run of the game loop ticks again. */
  @Test
  public void theGameLoopTicksAgainAfterAFailedRepaint() throws Exception {
    GameDriver.mainMenu();
    Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    // eventDispatcher is a private field of the emulator's Display. Setting it to null makes the
    // repaint inside task.run() fail.
    Field queue = Display.class.getDeclaredField("eventDispatcher");
    queue.setAccessible(true);
    Object events = queue.get(display);
    RepaintTask task = new RepaintTask(GameDriver.canvas);
    queue.set(display, null);
    try {
      task.run();
    } finally {
      // The field is put back in finally, so later tests get a working display even if run()
      // throws.
      queue.set(display, events);
    }
    // DOWN is pressed after the failed run. The next run must tick and consume the key, leaving
    // keyCount at 0.
    GameDriver.canvas.keyPressed(GameDriver.DOWN);
    task.run();
    assertEquals(0, GameDriver.getInt(GameCanvas.class, "keyCount"));
    // The key is released and the game runs briefly, so no key stays held for the next test.
    GameDriver.canvas.keyReleased(GameDriver.DOWN);
    GameDriver.run(40);
  }

  /** The money cheat, typed on the front end. */
  @Test
  public void moneyCheatOnTheFrontEnd() throws Exception {
    GameDriver.mainMenu();
    int money = GameCanvas.getMoney();
    // The keypad keys are given as their character codes, 40 ms per press; the sequence must add
    // exactly 1000000.
    int[] keys = {'*', '*', '6', '6', '6', '3', '9', '#', '#'};
    for (int n = 0; n < keys.length; n++) {
      GameDriver.press(keys[n], 40);
    }
    GameDriver.run(200);
    assertEquals(money + 1000000, GameCanvas.getMoney());
  }
}
