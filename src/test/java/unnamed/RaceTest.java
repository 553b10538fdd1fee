/*
 * Drives the race screen with GameDriver's simulated clock and keys, and reads its private fields
 * by reflection. It checks each stage a player passes: loading, the ready panel, the grid, intro,
 * briefing and countdown, driving, the HUD pointer, pause, the shop and the way back to the menus.
 * Game time moves only inside GameDriver.run and press, so each wait loops over 40 ms frames until
 * a state number changes. The race states run in order: 0 loading, 2 ready panel, 3 intro, 4
 * briefing, 5 countdown, 6 racing, 13 results.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The race screen as the player sees it: loading, the start, the race, the HUD, pause, the shop. */
public class RaceTest {
  static final int FIRE = GameDriver.FIRE;

  /** Holds a key down for the given time, then lets it go. */
  static void hold(int key, int ms) {
    // The 40 ms after the release gives the game a frame that sees the key up before the caller's
    // next step.
    GameDriver.canvas.keyPressed(key);
    GameDriver.run(ms);
    GameDriver.canvas.keyReleased(key);
    GameDriver.run(40);
  }

  static int state(GameScreen2 race) throws Exception {
    return GameDriver.getInt(race, "state");
  }

  static int progress(GameScreen2 race) throws Exception {
    // progress is declared on BaseScreen, and getDeclaredField only finds fields declared on the
    // class it is asked about, so the lookup goes through BaseScreen.class.
    java.lang.reflect.Field field = BaseScreen.class.getDeclaredField("progress");
    field.setAccessible(true);
    return field.getInt(race);
  }

  static String text(TextBuffer buffer) {
    // Copies the first length characters so two TextBuffers can be compared by what they say.
    StringBuffer out = new StringBuffer();
    for (int n = 0; n < buffer.length; n++) {
      out.append(buffer.charAt(n));
    }
    return out.toString();
  }

  /** Job 1: the race loads behind a bar that only fills, then shows the event's best records. */
  @Test
  public void aRaceLoadsBehindAFillingBarThenShowsTheRecords() throws Exception {
    GameDriver.careerMap();
    GameDriver.press(FIRE, 40);
    while (!(GameDriver.screen() instanceof GameScreen2)) {
      GameDriver.run(40);
    }
    GameScreen2 race = (GameScreen2) GameDriver.screen();
    int last = 0;
    int steps = 0;
    // The bar may never drop between frames, and steps counts the frames on which it rose, so a
    // bar that reached 100 in five jumps or fewer fails the check below.
    while (state(race) == 0) {
      int progress = progress(race);
      assertTrue(progress >= last);
      steps += progress > last ? 1 : 0;
      last = progress;
      GameDriver.run(40);
    }
    assertTrue(steps > 5);
    assertEquals(2, state(race));
    assertEquals(100, progress(race));
    // These arrays run in parallel: one icon id and one text per row of the records panel.
    short[] rows = (short[]) GameDriver.get(race, "iconIds");
    TextBuffer[] texts = (TextBuffer[]) GameDriver.get(race, "buttons");
    assertEquals(rows.length, texts.length);
    // A circuit shows best lap (73), best race and record; the best lap reads as it is stored.
    assertEquals(73, rows[0]);
    // The expected row is built as the panel builds it: a stored best time above 0 goes through
    // formatTime, otherwise the row shows text id 79.
    GameCanvas canvas = GameDriver.canvas;
    int best = GameCanvas.getBestTime(canvas.getEventIndex());
    TextBuffer want = GameCanvas.allocText();
    if (best > 0) {
      canvas.formatTime(best, 1, want);
    } else {
      canvas.setTextId(want, 79);
    }
    assertEquals(text(want), text(texts[0]));
    // The buffer is handed back, so the canvas's count of texts in use ends as it began.
    GameCanvas.freeText(want);
    // started, the panel gives its texts back (a race is never left from the panel)
    GameDriver.racing(race);
  }

  /** A race image that fails to load holds the bar until it loads. */
  @Test
  public void aFailedLoadIsTriedAgainOnALaterPass() throws Exception {
    GameDriver.careerMap();
    // Image 146 fails to load until it is shown again; the finally block shows it even when an
    // assert fails.
    GameDriver.hideImage(146, true);
    try {
      GameDriver.canvas.keyPressed(FIRE);
      GameDriver.canvas.keyReleased(FIRE);
      assertTrue(GameDriver.runs(3000));
      GameScreen2 race = (GameScreen2) GameDriver.screen();
      assertEquals(0, state(race));
      assertTrue(progress(race) < 80);
    } finally {
      GameDriver.hideImage(146, false);
    }
    // With the image back, a later loading pass takes it and the race reaches the ready panel.
    GameScreen2 race = (GameScreen2) GameDriver.screen();
    MenuTest.until(() -> state(race) != 0);
    assertEquals(2, state(race));
    GameDriver.racing(race);
  }

  /** Job 2: the ready panel waits for the player; its soft key starts the race. */
  @Test
  public void theReadyPanelWaitsUntilThePlayerStarts() throws Exception {
    GameScreen2 race = GameDriver.startCareerRace(0, 0);
    GameDriver.run(3000);
    assertEquals(2, state(race));
    // The loop waits up to 2 s for the panel to close; 1 s later the intro (3) shows.
    GameDriver.press(GameDriver.SOFT_YES, 40);
    for (int t = 0; t < 2000 && state(race) == 2; t += 40) {
      GameDriver.run(40);
    }
    GameDriver.run(1000);
    assertEquals(3, state(race));
  }

  /**
   * Job 3: the grid (the player one unit behind the start, the opponents beside and ahead), the
   * 3-second intro, the briefing that waits for a key, then the countdown; nobody moves before it
   * ends.
   */
  @Test
  public void theGridIntroBriefingAndCountdownComeBeforeTheRace() throws Exception {
    GameScreen2 race = GameDriver.startCareerRace(0, 0);
    GameDriver.press(FIRE, 40);
    while (state(race) != 3) {
      GameDriver.run(40);
    }
    Actor car = race.getCar();
    assertEquals(gridPosition(race), car.getPosition());
    int opponents = 0;
    // Active actors of kind 3 are the opponents; each stands within 2.0 (2 * 65536) ahead of or
    // behind the player.
    Actor[] pool = (Actor[]) GameDriver.get(race, "blocks");
    for (int n = 0; n < pool.length; n++) {
      if (pool[n].isActive() && pool[n].getKind() == 3) {
        opponents++;
        assertTrue(Math.abs(pool[n].getDistanceAhead()) < 2 * 65536);
      }
    }
    assertEquals(GameDriver.canvas.getCurrentExtras().length, opponents);
    // Every racer is in the standings, each once.
    Actor[] standings = (Actor[]) GameDriver.get(race, "standings");
    assertEquals(opponents + 1, standings.length);

    // The intro lasts 3 s from the frame on which state 3 was seen: it still shows at 2.6 s and
    // has given way to the briefing (4) by 3.2 s.
    GameDriver.run(2600);
    assertEquals(3, state(race));
    GameDriver.run(600);
    assertEquals(4, state(race));
    // The briefing has no time limit; only FIRE ends it.
    GameDriver.run(3000);
    assertEquals(4, state(race));
    GameDriver.press(FIRE, 40);
    while (state(race) == 4) {
      GameDriver.run(40);
    }
    // The countdown holds the car at speed 0 past 2.5 s and gives way to racing (6) within 4 s;
    // one more second without keys takes the car above 1.0.
    assertEquals(5, state(race));
    GameDriver.run(2500);
    assertEquals(5, state(race));
    assertEquals(0, car.getSpeed());
    GameDriver.run(1500);
    assertEquals(6, state(race));
    GameDriver.run(1000);
    assertTrue(car.getSpeed() > 65536);
  }

  /** The player's place on the grid: 1.0 behind the start, 1.2 further with two or more opponents. */
  static int gridPosition(GameScreen2 race) throws Exception {
    // back is 65536 + 78643 = 144179 (1.0 + 1.2) with two or more opponents, else 65536; wrap is
    // applied because startPosition minus back can fall below zero.
    int back = GameDriver.canvas.getCurrentExtras().length > 1 ? 65536 + 78643 : 65536;
    return race.getBoard().wrap(GameDriver.getInt(race, "startPosition") - back);
  }

  /** Job 4: the race plays the music of its tier, and the menus' music is back after it. */
  @Test
  public void theRaceMusicPlaysDuringTheRace() throws Exception {
    GameScreen2 race = GameDriver.racing(GameDriver.startCareerRace(0, 0));
    // Per-track playing flags; index 0 is the menus' music, so during a race it is off and exactly
    // one other track plays.
    boolean[] music = (boolean[]) GameDriver.get(GameDriver.canvas.getSoundPlayer(), "music");
    assertFalse(music[0]);
    int playing = 0;
    for (int id = 1; id < music.length; id++) {
      playing += music[id] ? 1 : 0;
    }
    assertEquals(1, playing);
    // quit from the pause menu: the race music stops, the menus' starts
    GameDriver.press(GameDriver.SOFT_NO, 200);
    // Five DOWN presses put the cursor on quit; FIRE chooses it and FIRE again confirms.
    for (int n = 0; n < 5; n++) {
      GameDriver.press(GameDriver.DOWN, 40);
    }
    GameDriver.press(FIRE, 200);
    GameDriver.press(FIRE, 200);
    for (int t = 0; t < 10000 && GameDriver.screen() == race; t += 200) {
      GameDriver.run(200);
    }
    GameDriver.run(2000);
    assertTrue(music[0]);
    for (int id = 1; id < music.length; id++) {
      assertFalse(music[id]);
    }
  }

  /**
   * Job 5: the car speeds up by itself through the gears, LEFT and RIGHT steer it, DOWN brakes.
   */
  @Test
  public void theCarAcceleratesByItselfSteersAndBrakes() throws Exception {
    GameScreen2 race = GameDriver.racing(GameDriver.startCareerRace(0, 0));
    Actor car = race.getCar();
    // Five seconds without keys: the car is over 8.0 in speed and in gear 2 or above.
    GameDriver.run(5000);
    assertTrue(car.getSpeed() > 8 * 65536);
    assertTrue(car.getGear() >= 2);
    int x = car.getPosX();
    // 400 ms of LEFT moves posX left by more than 19660 (about 0.3 of 65536); 800 ms of RIGHT must
    // then move it more than 39321 (about 0.6), twice the distance for twice the time.
    hold(GameDriver.LEFT, 400);
    assertTrue(car.getPosX() < x - 19660);
    x = car.getPosX();
    hold(GameDriver.RIGHT, 800);
    assertTrue(car.getPosX() > x + 39321);
    int speed = car.getSpeed();
    // Braking for 600 ms cuts the speed by more than 2.0; 1.5 s later, with no key held, it is
    // back within 1.0 of where it was.
    hold(GameDriver.DOWN, 600);
    assertTrue(car.getSpeed() < speed - 2 * 65536);
    GameDriver.run(1500);
    assertTrue(car.getSpeed() > speed - 65536);
  }

  /** Job 8: the progress bar's pointer follows the player round the track. */
  @Test
  public void theProgressBarFollowsThePlayer() throws Exception {
    GameScreen2 race = GameDriver.racing(GameDriver.startCareerRace(0, 0));
    GameDriver.run(3000);
    // Read from the painted display: on screen after 3 s, and more than 4 pixels further right 5 s
    // later.
    int early = pointerX();
    GameDriver.run(5000);
    int later = pointerX();
    assertTrue(early > 0);
    assertTrue(later > early + 4);
  }

  /** The column of the player's pointer (palette 106) on the progress bar, in display pixels. */
  static int pointerX() throws Exception {
    // The pointer's row lies 6 game pixels above progressBarY, doubled to display pixels; the
    // first pixel of the pointer's colour, with alpha masked off, gives the column, or -1 if there
    // is none.
    int y = 2 * (GameDriver.getInt(GameScreen2.class, "progressBarY") - 6);
    int[] row = new int[352];
    GameDriver.display.getRGB(row, 0, 352, 0, y, 352, 1);
    for (int x = 0; x < 352; x++) {
      if ((row[x] & 0xffffff) == 0x40ff40) {
        return x;
      }
    }
    return -1;
  }

  /**
   * Job 10: the right soft key pauses and freezes the race; options toggle the sound, help opens
   * and closes, restart puts the racers back on the grid, and the left key resumes.
   */
  @Test
  public void thePauseMenuFreezesTheRaceAndItsItemsWork() throws Exception {
    GameScreen2 race = GameDriver.racing(GameDriver.startCareerRace(0, 0));
    Actor car = race.getCar();
    GameDriver.run(2000);
    // Paused (menuState 1), the car's position holds for a full second.
    GameDriver.press(GameDriver.SOFT_NO, 40);
    assertEquals(1, GameDriver.getInt(race, "menuState"));
    int position = car.getPosition();
    GameDriver.run(1000);
    assertEquals(position, car.getPosition());

    // Options: the first item toggles the sound.
    GameDriver.press(GameDriver.DOWN, 40);
    GameDriver.press(FIRE, 40);
    assertEquals(4, GameDriver.getInt(race, "menuState"));
    Connection sound = GameDriver.canvas.getSoundPlayer();
    boolean on = sound.isEnabled();
    // A press held over four frames toggles once.
    GameDriver.canvas.keyPressed(FIRE);
    GameDriver.run(160);
    GameDriver.canvas.keyReleased(FIRE);
    GameDriver.run(40);
    assertEquals(!on, sound.isEnabled());
    // A second short press toggles the sound back, leaving it as it was found.
    GameDriver.press(FIRE, 40);
    assertEquals(on, sound.isEnabled());
    GameDriver.press(GameDriver.SOFT_NO, 40);
    assertEquals(1, GameDriver.getInt(race, "menuState"));

    // Help, then back.
    GameDriver.press(GameDriver.DOWN, 40);
    GameDriver.press(GameDriver.DOWN, 40);
    GameDriver.press(FIRE, 40);
    assertEquals(2, GameDriver.getInt(race, "menuState"));
    GameDriver.press(GameDriver.SOFT_NO, 40);
    assertEquals(1, GameDriver.getInt(race, "menuState"));

    // Resume: the race goes on.
    GameDriver.press(GameDriver.SOFT_NO, 40);
    assertEquals(0, GameDriver.getInt(race, "menuState"));
    GameDriver.run(1000);
    assertNotEquals(position, car.getPosition());

    // Restart, confirmed: back on the grid for the intro.
    GameDriver.press(GameDriver.SOFT_NO, 40);
    // Text ids of the pause items; DOWN is pressed until the cursor's item is 7, restart, so its
    // index does not matter.
    short[] items = (short[]) GameDriver.get(race, "pauseItems");
    while (items[GameDriver.getInt(race, "menuCursor")] != 7) {
      GameDriver.press(GameDriver.DOWN, 40);
    }
    GameDriver.press(FIRE, 40);
    // Restart asks first (menuState 6); once confirmed, the race is back at the intro within 3 s,
    // with the car stopped on its grid place.
    assertEquals(6, GameDriver.getInt(race, "menuState"));
    GameDriver.press(GameDriver.SOFT_YES, 40);
    for (int t = 0; t < 3000 && state(race) != 3; t += 40) {
      GameDriver.run(40);
    }
    assertEquals(3, state(race));
    assertEquals(0, car.getSpeed());
    assertEquals(gridPosition(race), race.getCar().getPosition());
  }

  /**
   * Job 11: the left soft key opens the shop over the race when the game offers it (the trial
   * check decides), and the race goes on after it.
   */
  @Test
  public void theShopOpensOverTheRaceWhenOffered() throws Exception {
    GameScreen2 race = GameDriver.racing(GameDriver.startCareerRace(0, 0));
    GameDriver.run(500);
    // 2048 on the left soft key means the shop is offered, which must agree with
    // MtxScene.isFlagD().
    boolean offered = GameDriver.getInt(GameCanvas.class, "leftSoftKey") == 2048;
    assertEquals(MtxScene.isFlagD(), offered);
    GameDriver.press(GameDriver.SOFT_YES, 200);
    if (!offered) {
      assertTrue(GameDriver.screen() == race);
      return;
    }
    assertTrue(GameDriver.screen() instanceof MtxScene);
    int position = race.getCar().getPosition();
    GameDriver.run(1000);
    // back, as often as the shop's pages need
    for (int n = 0; n < 3 && GameDriver.screen() != race; n++) {
      GameDriver.press(GameDriver.SOFT_NO, 600);
    }
    assertTrue(GameDriver.screen() == race);
    assertEquals(6, state(race));
    GameDriver.run(1000);
    assertNotEquals(position, race.getCar().getPosition());
  }

  /**
   * Job 16 (and a whole race): a quick race driven to its finish, its results, then back to the
   * main menu; quitting a career race goes back to the career's map.
   */
  @Test
  public void aRaceEndsBackOnTheMenuPageItCameFrom() throws Exception {
    GameScreen2 race = GameDriver.racing(GameDriver.startQuickRace());
    Actor car = race.getCar();
    // At most 60 s of race time, driven 200 ms per step.
    for (int t = 0; t < 60000 && state(race) == 6; t += 200) {
      RaceDriveTest.drive(car, 200);
    }
    assertTrue(car.isFinished());
    for (int t = 0; t < 5000 && state(race) != 13; t += 200) {
      GameDriver.run(200);
    }
    assertEquals(13, state(race));
    // FIRE held 360 ms in every 400 ms pages through the results until the race screen is left,
    // for up to 20 s; a quick race ends on the main menu, the front end's state 6.
    for (int t = 0; t < 20000 && GameDriver.screen() == race; t += 400) {
      GameDriver.press(FIRE, 360);
    }
    GameDriver.run(1000);
    assertEquals(6, GameDriver.getInt(GameDriver.screen(), "state"));

    // A career race quit from the pause menu leads back to the map.
    race = GameDriver.racing(GameDriver.startCareerRace(0, 0));
    GameDriver.press(GameDriver.SOFT_NO, 40);
    short[] items = (short[]) GameDriver.get(race, "pauseItems");
    // The same search, this time for the quit item (10); a career race ends on the career map, the
    // front end's state 21.
    while (items[GameDriver.getInt(race, "menuCursor")] != 10) {
      GameDriver.press(GameDriver.DOWN, 40);
    }
    GameDriver.press(FIRE, 40);
    GameDriver.press(GameDriver.SOFT_YES, 40);
    for (int t = 0; t < 10000 && GameDriver.screen() == race; t += 200) {
      GameDriver.run(200);
    }
    GameDriver.run(1000);
    assertEquals(21, GameDriver.getInt(GameDriver.screen(), "state"));
  }
}
