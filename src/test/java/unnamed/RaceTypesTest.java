/*
 * Plays each race type to its result with a scripted car and checks the outcome, the result title
 * and what the race writes into the career: money, completion, best times and scores, and the next
 * level. play runs the frame loop: it presses FIRE on the panels that wait for a key, calls drive
 * on each racing frame and returns the state once it reaches 8 or above. results and backOnTheMap
 * then carry the screen through the results table to the map. Frames are ticked on the canvas
 * directly, painting only one in ten, so long races run quickly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The race types' rules, the finish, results and retry, and what a race writes back. Races are
 * started from a new career's map. The test drives the player's car: it keeps it on a lane clear
 * of the opponents' lines, ends its crashes and holds its speed once it is over the start line, so
 * the rules play out whatever the computer drivers do.
 */
public class RaceTypesTest {
  /**
   * FAST (20.0 in 16.16) wins the races here; SLOW (6.0) loses them.
   */
  static final int FAST = 20 << 16;
  static final int SLOW = 6 << 16;
  /** Lanes: right of the opponents' lines, left of them, and off the road (no obstacle there). */
  static final int RIGHT = 58982;
  static final int LEFT = -58982;
  static final int OFF_ROAD = 85197;

  static int field(Object owner, String name) throws Exception {
    return GameDriver.getInt(owner, name);
  }

  /**
   * Counts frames across every call and every test, so the painting cadence carries on from one to
   * the next.
   */
  static int frame;

  /** Runs the game, painting one frame in ten (painting takes most of a frame's time). */
  static void frames(int ms) {
    // ms is run in 40 ms ticks, rounding up: frames(50) ticks twice.
    for (int t = 0; t < ms; t += 40) {
      GameDriver.canvas.tick(40);
      if (++frame % 10 == 0) {
        GameDriver.canvas.paint(GameDriver.display.getGraphics());
      }
    }
  }

  /** A new career's race, up to its ready panel; the races given are won already. */
  static GameScreen2 race(int level, int race, int... won) throws Exception {
    // mainMenu comes first so careerMap starts alike whatever the last test left; won holds
    // (level, race) pairs, so race(1, 0, 0, 3) marks level 0's race 3 won, then starts level 1's
    // race 0.
    GameDriver.mainMenu();
    GameDriver.careerMap();
    for (int n = 0; n < won.length; n += 2) {
      GameCanvas.completeRace(won[n], won[n + 1]);
    }
    return GameDriver.startCareerRace(level, race);
  }

  /** Time from the result to the state that shows it (circuit and sprint race on meanwhile). */
  static int afterResult;

  /** Starts the race and plays it up to its result; returns the state then (8 won, 9/10 lost). */
  static int play(GameScreen2 race, int lane, int speed) throws Exception {
    afterResult = 0;
    for (int t = 0; t < 300000; t += 40) {
      int state = field(race, "state");
      if (state >= 8) {
        return state;
      }
      // Frames with nextStage set are counted as time after the result.
      if (field(race, "nextStage") != 0) {
        afterResult += 40;
      }
      // The ready panel (2) and the briefing (4) wait for a key; FIRE is sent only when no state
      // change is pending, one press per panel.
      if ((state == 2 || state == 4) && field(race, "pendingState") == -1) {
        GameDriver.press(GameDriver.FIRE, 0);
      } else {
        if (state == 6) {
          drive(race, lane, speed);
        }
        frames(40);
      }
    }
    throw new AssertionError("the race never ended: state " + field(race, "state") + " pending " + field(race, "pendingState") + " fading " + GameDriver.canvas.isFading() + " screen " + GameDriver.screen() + " " + race);
  }

  static void drive(GameScreen2 race, int lane, int speed) throws Exception {
    Actor car = race.getCar();
    boolean clear = true;
    for (Actor a : (Actor[]) GameDriver.get(race, "blocks")) {
      // The lane is taken only when no opponent is within 1.0 ahead or behind, so the car never
      // jumps sideways onto one.
      clear &= !a.isActive() || a.getKind() != 3 || Math.abs(a.getDistanceAhead()) > 65536;
    }
    if (clear) {
      car.setPosX(lane);
    }
    // Any crash is ended every frame; the speed is set only once a lap has started.
    car.setCrashTurn(0, 0);
    if (car.getLapsStarted() > 0) {
      car.setSpeed(speed);
    }
  }

  /** From the result to the results table (state 13), then FIRE, held as a player's press is. */
  static void results(GameScreen2 race) throws Exception {
    // The loop has no bound of its own; the assert ends it after 5 s.
    for (int t = 0; field(race, "state") != 13; t += 40) {
      assertTrue("no results", t < 5000);
      frames(40);
    }
    RaceTest.hold(GameDriver.FIRE, 320);
  }

  /** Runs until the career map takes keys again. */
  static GameScreen backOnTheMap() throws Exception {
    for (int t = 0; t < 10000; t += 40) {
      BaseScreen screen = GameDriver.screen();
      // The map takes keys in state 21 with subState 1; the wait lasts up to 10 s.
      if (screen instanceof GameScreen && field(screen, "state") == 21 && field(screen, "subState") == 1) {
        return (GameScreen) screen;
      }
      frames(40);
    }
    throw new AssertionError("the map never came back");
  }

  @Test
  public void circuitWonInFirstPlacePaysItsRewardAndKeepsRecords() throws Exception {
    GameCanvas canvas = GameDriver.start();
    GameScreen2 race = race(0, 0);
    int money = GameCanvas.getMoney();
    int event = canvas.getEventIndex();
    // 8 is a win, in first place (placing 0) after every lap.
    assertEquals(8, play(race, RIGHT, FAST));
    assertEquals(0, race.getCar().getPlacing());
    assertEquals(canvas.getLapCount(), race.getCar().getLap());
    assertEquals(177, field(race, "resultTitle"));
    // The last row holds 153 and the reward, 1500, which is added to the money.
    int[][] rows = (int[][]) GameDriver.get(race, "resultStats");
    assertEquals(153, rows[rows.length - 1][0]);
    assertEquals(1500, rows[rows.length - 1][1]);
    assertEquals(money + 1500, GameCanvas.getMoney());
    assertTrue(GameCanvas.isRaceCompleted(0, 0));
    int bestLap = GameCanvas.getBestTime(event);
    int raceTime = GameCanvas.getBestResult(event);
    // The race takes several laps, so its time is above the best lap.
    assertTrue(bestLap > 0 && raceTime > bestLap);
    results(race);
    backOnTheMap();

    // It was all saved: a reload from the record store brings it back.
    canvas.resetProgress();
    MenuTest.call("loadProgress");
    assertEquals(money + 1500, GameCanvas.getMoney());
    assertTrue(GameCanvas.isRaceCompleted(0, 0));
    assertEquals(bestLap, GameCanvas.getBestTime(event));
    assertEquals(raceTime, GameCanvas.getBestResult(event));
    // A race already won pays a quarter of its reward.
    assertEquals(375, canvas.getRaceReward(0, 0));
  }

  @Test
  public void lostCircuitOffersARetryThatRunsTheRaceAnew() throws Exception {
    GameDriver.start();
    GameScreen2 race = race(0, 0);
    int money = GameCanvas.getMoney();
    // State 9, with a placing after first and title 178.
    assertEquals(9, play(race, RIGHT, SLOW));
    assertTrue(race.getCar().getPlacing() > 0);
    assertEquals(178, field(race, "resultTitle"));
    // After the result the race runs on 2 s before its results table.
    assertEquals(2000, afterResult);
    // The press held on the results leaves the retry question waiting for its own answer.
    results(race);
    // 14 is the retry question; so far nothing has been paid or completed.
    assertEquals(14, field(race, "state"));
    assertEquals(-1, field(race, "pendingState"));
    assertEquals(money, GameCanvas.getMoney());
    assertFalse(GameCanvas.isRaceCompleted(0, 0));

    // Yes: the same race from its grid, with its intro of 3 s and its 2 s after the result.
    GameDriver.press(GameDriver.FIRE, 40);
    // FIRE answers yes: within 3 s the race is back in its intro (3).
    for (int t = 0; field(race, "state") != 3; t += 40) {
      assertTrue("no restart", t < 3000);
      frames(40);
    }
    // nextStage is back to 0 and the lap to -1, so nothing of the first run carries over; at 2.8 s
    // the 3 s intro still shows.
    assertEquals(0, field(race, "nextStage"));
    assertEquals(-1, race.getCar().getLap());
    frames(2800);
    assertEquals(3, field(race, "state"));
    assertEquals(9, play(race, RIGHT, SLOW));
    assertEquals(2000, afterResult);
    results(race);
    // No: back to the map, nothing paid.
    GameDriver.press(GameDriver.SOFT_NO, 40);
    backOnTheMap();
    assertEquals(money, GameCanvas.getMoney());
  }

  @Test
  public void sprintIsWonAtItsFinishLine() throws Exception {
    GameScreen2 race = race(0, 1);
    assertEquals(8, play(race, RIGHT, FAST));
    // One way from the start to the finish line, which the car has passed.
    assertEquals(1, race.getCar().getLapsStarted());
    assertTrue(race.getCar().getPosition() >= field(race, "finishPosition"));
    assertEquals(0, race.getCar().getPlacing());
    assertEquals(177, field(race, "resultTitle"));
  }

  @Test
  public void knockOutPutsTheLastCarOutEachLap() throws Exception {
    GameScreen2 race = race(1, 0, 0, 3);
    assertEquals(8, play(race, RIGHT, FAST));
    // Counts the opponents that are out: three by the time the player wins, one per lap.
    int out = 0;
    for (Actor a : (Actor[]) GameDriver.get(race, "blocks")) {
      out += a.isActive() && a.getKind() == 3 && a.isRetired() ? 1 : 0;
    }
    assertEquals(3, out);
    assertEquals(177, field(race, "resultTitle"));

    // Last over the line after the first lap: out, and lost at once.
    race = race(1, 0, 0, 3);
    assertEquals(9, play(race, RIGHT, SLOW));
    assertEquals(1, race.getCar().getLapsStarted());
    assertFalse(race.getCar().isFinished());
  }

  @Test
  public void timeAttackIsWonThroughEveryCheckpointAndLostWhenTimeRunsOut() throws Exception {
    GameCanvas canvas = GameDriver.start();
    GameScreen2 race = race(0, 2);
    assertEquals(8, play(race, RIGHT, FAST));
    // All three checkpoints are passed; the win title is 139 here, not 177.
    assertEquals(3, field(race, "checkpointsPassed"));
    assertEquals(139, field(race, "resultTitle"));
    // Its record is the race time, kept below the time limit.
    int time = race.getCar().getRaceTime();
    assertEquals(time, GameCanvas.getBestResult(canvas.getEventIndex()));
    // The limit is multiplied by 1000 to compare it with the race time.
    assertTrue(time > 0 && time < canvas.getCurrentTimeLimit() * 1000);

    race = race(0, 2);
    // At 4.0 the time runs out: state 10, title 140, nothing left on timeRemaining.
    assertEquals(10, play(race, RIGHT, 4 << 16));
    assertTrue(field(race, "checkpointsPassed") < 3);
    assertEquals(140, field(race, "resultTitle"));
    assertEquals(0, field(race, "timeRemaining"));
  }

  @Test
  public void scoreRunNeedsItsTargetScoreAtTheFinish() throws Exception {
    GameCanvas canvas = GameDriver.start();
    GameScreen2 race = race(1, 1, 0, 3);
    assertEquals(8, play(race, LEFT, FAST));
    // The score is kept in stageNumber; a score at or over the target wins and becomes the best
    // result.
    int score = field(race, "stageNumber");
    assertTrue(score >= canvas.getCurrentTarget());
    assertEquals(score, GameCanvas.getBestResult(canvas.getEventIndex()));

    race = race(1, 1, 0, 3);
    // Off the road nothing is scored: the car finishes with 0 and loses.
    assertEquals(9, play(race, OFF_ROAD, FAST));
    assertEquals(0, field(race, "stageNumber"));
    assertTrue(race.getCar().isFinished());
  }

  @Test
  public void duelIsDecidedFiftyMetresApart() throws Exception {
    GameScreen2 race = race(1, 2, 0, 3);
    assertEquals(8, play(race, RIGHT, FAST));
    // blocks[1] is the rival; its distanceBehind times 71670 through FixedMath.mul is compared
    // with 50.0 (50 << 16): it must be above that for a win and below -50.0 for a loss.
    Actor rival = ((Actor[]) GameDriver.get(race, "blocks"))[1];
    assertTrue(FixedMath.mul(rival.getDistanceBehind(), 71670) > 50 << 16);
    assertEquals(177, field(race, "resultTitle"));

    race = race(1, 2, 0, 3);
    assertEquals(9, play(race, RIGHT, SLOW));
    rival = ((Actor[]) GameDriver.get(race, "blocks"))[1];
    assertTrue(FixedMath.mul(rival.getDistanceBehind(), 71670) < -50 << 16);
    assertEquals(178, field(race, "resultTitle"));
  }

  @Test
  public void bossRaceWonOpensTheNextLevel() throws Exception {
    GameCanvas canvas = GameDriver.start();
    // Level 0's races 0, 1 and 2 are marked won, then its race 3 is started: the boss race that
    // holds level 1 back until it is won.
    GameScreen2 race = race(0, 3, 0, 0, 0, 1, 0, 2);
    assertTrue(canvas.isBossPending(1));
    assertEquals(0, canvas.firstPendingLevel());
    assertEquals(8, play(race, RIGHT, FAST));
    assertFalse(canvas.isBossPending(1));
    assertEquals(1, canvas.firstPendingLevel());
    results(race);
    // Back on the map a page tells of the next district, and its races start.
    GameScreen map = backOnTheMap();
    // dialogMode 1 is the page about the next district; SOFT_YES pages on until it reads -1.
    assertEquals(1, field(map, "dialogMode"));
    while (field(map, "dialogMode") != -1) {
      GameDriver.press(GameDriver.SOFT_YES, 200);
    }
    GameDriver.racing(GameDriver.startCareerRace(1, 0));
    assertEquals(1, canvas.getLevelIndex());
  }

  @Test
  public void tutorialPlaysItsSixStepsToTheEnd() throws Exception {
    GameCanvas canvas = GameDriver.start();
    GameScreen menu = GameDriver.mainMenu();
    // Item 22 of itemList, then 64 of subMenu and popup 5, confirmed with SOFT_YES, start the
    // tutorial.
    MenuTest.choose(menu, "itemList", 22);
    MenuTest.ready(menu, 8);
    MenuTest.choose(menu, "subMenu", 64);
    MenuTest.popup(menu, 5);
    GameDriver.press(GameDriver.SOFT_YES, 40);
    MenuTest.until(() -> GameDriver.screen() instanceof GameScreen2);
    GameScreen2 race = (GameScreen2) GameDriver.screen();
    int steps = 0;
    for (int t = 0; field(race, "state") < 8; t += 40) {
      assertTrue("the tutorial never ended: state " + field(race, "state") + " step " + field(race, "challengeStep"), t < 120000);
      int state = field(race, "state");
      int step = field(race, "challengeStep");
      // One bit per challengeStep seen.
      steps |= 1 << step;
      // States 4 and 7 wait for a key.
      if (state == 4 || state == 7) {
        GameDriver.press(GameDriver.FIRE, 0);
      } else if (state == 6 && t % 2400 == 0) {
        // Steer; drift (5) and cash it in (5 again); nitro (2).
        int[] keys = {0, 0, GameDriver.LEFT, 0, GameDriver.FIRE, 0, GameDriver.UP};
        // Every 2400 ms (60 frames) the key listed for the current step is pressed; steps whose
        // entry is 0 get no key.
        if (keys[step] != 0) {
          GameDriver.press(keys[step], 0);
        }
      } else if (state == 6 && step == 4 && t % 2400 == 1600) {
        // Step 4 also gets a second FIRE 1600 ms into each period.
        GameDriver.press(GameDriver.FIRE, 0);
      }
      if (state == 6) {
        // As in drive: the lane is held and any crash is ended.
        race.getCar().setPosX(RIGHT);
        race.getCar().setCrashTurn(0, 0);
      }
      frames(40);
    }
    // Step 1 ends on its first frame (the car is on the ground); steps 2 to 6 are each played.
    assertEquals(31, steps >> 2);
    assertEquals(8, field(race, "state"));
    // The tutorial counts as race 0 of the last level.
    assertTrue(GameCanvas.isRaceCompleted(canvas.getLevelCount() - 1, 0));
    // The tutorial ends in the main menu.
    MenuTest.until(() -> GameDriver.screen() instanceof GameScreen && field(GameDriver.screen(), "state") == 6);
  }
}
