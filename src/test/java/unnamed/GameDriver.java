/*
 * Drives the game from tests in a windowless MicroEmulator. start() boots the MIDlet once, waits
 * for GameCanvas's static timer and cancels it, so game time advances only when run() calls
 * tick(40) and paint() on the shared display image. The static canvas and display are shared by
 * every test in the JVM, so each helper starts from whatever screen an earlier test left. press()
 * and run() are the building blocks. mainMenu(), careerMap() and the race starters read private
 * fields such as state, subState and popupState through get()/getInt() and press keys until the
 * wanted screen appears, failing with an AssertionError after a bounded amount of game time.
 */
package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator without a window, then drives the game by
 * hand: the canvas's timer is stopped, and the tests tick the canvas, press its keys and paint it
 * into an image of the 352x416 display.
 */
final class GameDriver {
  /**
   * Tests send these codes straight to keyPressed and keyReleased on the canvas; nothing goes
   * through the emulator's own input.
   */
  static final int UP = Canvas.KEY_NUM2;
  static final int DOWN = Canvas.KEY_NUM8;
  static final int LEFT = Canvas.KEY_NUM4;
  static final int RIGHT = Canvas.KEY_NUM6;
  static final int FIRE = Canvas.KEY_NUM5;
  /** The soft keys: -6 answers yes and selects, -7 answers no and goes back. */
  static final int SOFT_YES = -6;
  static final int SOFT_NO = -7;

  /**
   * Set once by start() and shared by every test in the JVM; null means the MIDlet has not been
   * started yet.
   */
  static GameCanvas canvas;
  /**
   * Every paint in run() goes into this image, so it always holds the last frame painted;
   * RaceDriveTest reads its pixels.
   */
  static Image display;

  private GameDriver() {
  }

  /** The game, started on the first call and shown up to the first question. */
  static GameCanvas start() throws Exception {
    // Start-up happens once per JVM; later calls just return the running canvas, whatever screen
    // it is on.
    if (canvas == null) {
      // The property is set before the emulator starts so that AWT opens no window.
      System.setProperty("java.awt.headless", "true");
      // The JAD gives the MIDlet its properties (MIDlet-Version, shown on the About page).
      Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "352", "416",
          "--propertiesjad", "racer.jad", "com.ea.nfsmw2.MonkeyApp"});
      // Polls the static timer field every 50 ms, 200 times at most (10 s); if it is still null
      // after that, the cast and cancel below throw a NullPointerException.
      for (int n = 0; n < 200 && get(GameCanvas.class, "timer") == null; n++) {
        Thread.sleep(50);
      }
      ((Timer) get(GameCanvas.class, "timer")).cancel();
      // Timer.cancel does not stop a task that is already running, so this pause lets such a frame
      // finish before the tests tick the canvas themselves.
      Thread.sleep(100);
      canvas = GameCanvas.getInstance();
      // 352x416 matches the --resizableDevice size passed to the emulator.
      display = Image.createImage(352, 416);
    }
    return canvas;
  }

  /** Runs the game for the given time in 40 ms frames, painting each one. */
  static void run(int ms) {
    Graphics g = display.getGraphics();
    // Counts whole 40 ms frames while t < ms, so a time that is not a multiple of 40 is rounded
    // up: run(50) ticks twice, and run(0) not at all.
    for (int t = 0; t < ms; t += 40) {
      canvas.tick(40);
      canvas.paint(g);
    }
  }

  /** Runs the game for the given time on another thread: false when it is not back within 10 s. */
  static boolean runs(int ms) throws InterruptedException {
    // As a daemon, a game loop that never returns cannot keep the JVM alive after the tests; such
    // a thread is simply left behind.
    Thread thread = new Thread(() -> run(ms));
    thread.setDaemon(true);
    thread.start();
    // Waits at most 10000 ms of real time, not game time.
    thread.join(10000);
    return !thread.isAlive();
  }

  /** Moves image resource id out of the game's reach, so that it fails to load, or back. */
  static void hideImage(int id, boolean hidden) throws Exception {
    // File(URI) accepts only file: URIs, so this needs the res folder on disk, not inside a jar.
    File folder = new File(Cache.class.getResource("/res").toURI());
    File image = new File(folder, id + ".png");
    File away = new File(folder, id + ".png.away");
    // renameTo reports failure by returning false (for example when the image is already hidden),
    // and that becomes an AssertionError so that no test runs with the wrong resources.
    if (!(hidden ? image.renameTo(away) : away.renameTo(image))) {
      throw new AssertionError("image " + id + " not moved");
    }
  }

  /** A short press and release of a key, then the given time. */
  static void press(int key, int ms) {
    // The key stays down for one 40 ms frame, so the game sees it pressed in at least one tick
    // before the release.
    canvas.keyPressed(key);
    run(40);
    canvas.keyReleased(key);
    run(ms);
  }

  /**
   * Runs the front end until its main menu takes keys, answering "no" to every question on the
   * way (sound, tutorial). A game already past the start-up is sent back to the front end first.
   */
  static GameScreen mainMenu() throws Exception {
    start();
    // A screen that is not a GameScreen in state 6 is sent back to the front end with
    // switchScreen(0, 6), except one in state 99, which is left to run on; a null screen is only
    // polled.
    if (screen() != null && (!(screen() instanceof GameScreen) || getInt(screen(), "state") != 6)) {
      if (getInt(screen(), "state") != 99) {
        canvas.switchScreen(0, 6);
      }
    }
    // Up to 150 rounds of 200 ms game time. A popup that takes keys (popupState 1) is refused with
    // NO; anything else runs until state 6 with subState 1.
    for (int t = 0; t < 30000; t += 200) {
      BaseScreen screen = screen();
      if (screen instanceof GameScreen && getInt(screen, "popupState") == 1) {
        press(SOFT_NO, 200);
      } else if (screen instanceof GameScreen && getInt(screen, "state") == 6
          && getInt(screen, "subState") == 1) {
        return (GameScreen) screen;
      } else {
        run(200);
      }
    }
    throw new AssertionError("the main menu never came");
  }

  /**
   * The career's map of races: the one on screen, else a new career's (yes to replacing a saved
   * one, its welcome pages read, then "Races").
   */
  static GameScreen careerMap() throws Exception {
    start();
    BaseScreen screen = screen();
    // States 21 to 23 with subState 1 count as the map being on screen and taking keys, so nothing
    // is pressed.
    if (screen instanceof GameScreen && getInt(screen, "state") >= 21 && getInt(screen, "state") <= 23
        && getInt(screen, "subState") == 1) {
      return (GameScreen) screen;
    }
    GameScreen menu = mainMenu();
    // The list keeps the selected index at slot 5 and the item ids from slot 8, so items[8 +
    // items[5]] is the selected id; DOWN is pressed until that id is 21.
    short[] items = (short[]) get(menu, "itemList");
    while (items[8 + items[5]] != 21) {
      press(DOWN, 40);
    }
    press(FIRE, 400);
    // Only a popup is answered, so without a saved career the flow goes straight on to the welcome
    // pages.
    if (getInt(menu, "popupState") == 1) {
      press(SOFT_YES, 400);
    }
    // FIRE turns the welcome pages, then picks "Races", the hub's first item.
    for (int t = 0; t < 30000 && getInt(menu, "state") != 21; t += 400) {
      press(FIRE, 360);
    }
    // A second of frames lets the map settle before callers read or move its cursor.
    run(1000);
    return menu;
  }

  /**
   * Starts a race of the career from its map up to the "ready" panel: the cursor is put on the
   * cell as the arrow keys put it (the map's own steps after a key), then FIRE.
   */
  static GameScreen2 startCareerRace(int level, int race) throws Exception {
    GameScreen map = careerMap();
    // setByte with a null owner shows both fields are static: the row takes the level and the
    // column takes the race.
    String[] cell = {"selectedRow", "selectedCol"};
    for (int n = 0; n < 2; n++) {
      Field field = GameScreen.class.getDeclaredField(cell[n]);
      field.setAccessible(true);
      field.setByte(null, (byte) (n == 0 ? level : race));
    }
    // Runs, in this order, the steps the map takes after an arrow key: updateCellInfo with the new
    // row and column, then the three that take no arguments. Without them the cursor would move,
    // but the map's info, neighbours, scroll and soft keys would still be those of the old cell.
    String[] steps = {"updateCellInfo", "findNeighbours", "startScroll", "updateSoftKeys"};
    for (int n = 0; n < steps.length; n++) {
      Method step = n == 0 ? GameScreen.class.getDeclaredMethod(steps[n], byte.class, byte.class)
          : GameScreen.class.getDeclaredMethod(steps[n]);
      step.setAccessible(true);
      step.invoke(map, n == 0 ? new Object[] {(byte) level, (byte) race} : new Object[0]);
    }
    press(FIRE, 40);
    // Waits for a GameScreen2 in state 2, the ready panel, for up to 20 s of game time in 200 ms
    // steps.
    for (int t = 0; t < 20000; t += 200) {
      if (screen() instanceof GameScreen2 && getInt(screen(), "state") == 2) {
        return (GameScreen2) screen();
      }
      run(200);
    }
    throw new AssertionError("no race of level " + level + ", race " + race + " started");
  }

  /** Starts a quick race from the main menu (its first track and car) up to the "ready" panel. */
  static GameScreen2 startQuickRace() throws Exception {
    GameScreen menu = mainMenu();
    short[] items = (short[]) get(menu, "itemList");
    // Same list layout as in careerMap; here the loop stops on id 19.
    while (items[8 + items[5]] != 19) {
      press(DOWN, 40);
    }
    // FIRE is pressed every 400 ms (40 + 360) until a GameScreen2 appears, which takes the
    // defaults. The inner loop shares t, so both waits together stay within 20 s.
    for (int t = 0; t < 20000; t += 400) {
      if (screen() instanceof GameScreen2) {
        for (; t < 20000 && getInt(screen(), "state") != 2; t += 200) {
          run(200);
        }
        return (GameScreen2) screen();
      }
      press(FIRE, 360);
    }
    throw new AssertionError("no quick race started");
  }

  /**
   * From the "ready" panel to the race under way: start, the intro, the briefing closed with FIRE,
   * the countdown.
   */
  static GameScreen2 racing(GameScreen2 race) throws Exception {
    // FIRE on the ready panel starts the race. Each time state 4 comes up it is answered with
    // FIRE; any other state is run through until state 6.
    press(FIRE, 40);
    for (int t = 0; t < 20000 && getInt(race, "state") != 6; t += 200) {
      if (getInt(race, "state") == 4) {
        press(FIRE, 160);
      } else {
        run(200);
      }
    }
    // The loop also ends on its 20 s limit, so state 6 is checked once more here.
    if (getInt(race, "state") != 6) {
      throw new AssertionError("the race never got under way");
    }
    return race;
  }

  /** A new career, saved with the settings, and the main menu rebuilt for it. */
  static void freshCareer() throws Exception {
    // The reset career is written to both records before the front end is rebuilt, so the main
    // menu reads the new progress.
    canvas.resetProgress();
    canvas.saveSettings();
    canvas.saveProgress();
    GameCanvas.switchScreen(0, 6);
    run(40);
    mainMenu();
  }

  /**
   * Read anew on each call, because switchScreen puts a different object in this field.
   */
  static BaseScreen screen() throws Exception {
    return (BaseScreen) get(canvas, "screen");
  }

  /** A field of the object, or of the class when the object is a Class, whatever its access. */
  static Object get(Object owner, String name) throws Exception {
    // A Class owner reads a static field of that class. getDeclaredField sees only fields declared
    // in the class itself, not inherited ones.
    Class type = owner instanceof Class ? (Class) owner : owner.getClass();
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner instanceof Class ? null : owner);
  }

  static int getInt(Object owner, String name) throws Exception {
    // Works for any numeric field (byte, short or int) because Field.get boxes the value; a
    // non-numeric field throws ClassCastException.
    return ((Number) get(owner, name)).intValue();
  }
}
