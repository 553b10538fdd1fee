/*
 * Starts races through GameDriver and drives them by hand: drive() steers the player's Actor back
 * towards the middle of the road, and each test reads the race's private fields (the Actor pool,
 * nitro, bonus, depth and row tables) to check what the game did. Positions and speeds are 16.16
 * fixed point, so 65536 is 1.0 and the thresholds are written in those units. Each test starts its
 * own quick race, or race 0 of level 0 in the career, so no test depends on another's race.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Driving in a race: nitro, drifts, the road, the other racers, traffic and contacts. */
public class RaceDriveTest {
  /** Drives for the given time, steering the player's car towards the middle of the road. */
  static void drive(Actor car, int ms) {
    int held = 0;
    for (int t = 0; t < ms; t += 40) {
      // 16384 is 0.25, a quarter of 65536. Beyond ±0.25 the key towards the middle is held; inside
      // that band no key is held.
      int want = car.getPosX() > 16384 ? GameDriver.LEFT : car.getPosX() < -16384 ? GameDriver.RIGHT : 0;
      // Only changes are sent: the old key is released before the new one is pressed, so two keys
      // are never down together.
      if (want != held) {
        if (held != 0) {
          GameDriver.canvas.keyReleased(held);
        }
        if (want != 0) {
          GameDriver.canvas.keyPressed(want);
        }
        held = want;
      }
      GameDriver.run(40);
    }
    // A key still down at the end is released and given a frame, so the next press or test does
    // not start with it held.
    if (held != 0) {
      GameDriver.canvas.keyReleased(held);
      GameDriver.run(40);
    }
  }

  /** Job 5: UP lights the nitro: the tank drains and the car goes past its top speed. */
  @Test
  public void nitroDrainsTheTankAndPassesTheTopSpeed() throws Exception {
    GameScreen2 race = GameDriver.racing(GameDriver.startQuickRace());
    Actor car = race.getCar();
    // Two seconds without UP show that the nitro does not burn on its own.
    drive(car, 2000);
    assertFalse(car.isNitroBurning());
    GameDriver.press(GameDriver.UP, 40);
    assertTrue(car.isNitroBurning());
    int fastest = 0;
    // Overspeed is sampled every 200 ms for 5 s and its peak kept, since it may have dropped again
    // by the end.
    for (int t = 0; t < 5000; t += 200) {
      drive(car, 200);
      fastest = Math.max(fastest, car.getOverspeed());
    }
    assertTrue(fastest > 0);
    // 6553600 is 100.0, so the tank must have fallen below 50.0.
    assertTrue(GameDriver.getInt(race, "nitroEnergy") < 6553600 / 2);
  }

  /** Job 5: FIRE in a bend starts a drift that scores; FIRE again cashes it for a boost. */
  @Test
  public void aDriftInABendScoresAndBoosts() throws Exception {
    GameScreen2 race = GameDriver.racing(GameDriver.startQuickRace());
    Actor car = race.getCar();
    // Drives until getDirection turns non-zero, for up to 20 s.
    for (int t = 0; t < 20000 && car.getDirection() == 0; t += 40) {
      drive(car, 40);
    }
    // 163840 is 2.5, the least speed the drift is started from.
    assertTrue(car.getSpeed() > 163840);
    GameDriver.press(GameDriver.FIRE, 40);
    assertTrue(((Boolean) GameDriver.get(race, "bonusActive")).booleanValue());
    // After 1.3 s the bonus must still be running and have grown.
    GameDriver.run(1300);
    assertTrue(((Boolean) GameDriver.get(race, "bonusActive")).booleanValue());
    // Shifting right by 12 turns bonusPhase into points, so more than 200 points means more than
    // 819200 in the field.
    int points = GameDriver.getInt(race, "bonusPhase") >> 12;
    assertTrue(points > 200);
    GameDriver.press(GameDriver.FIRE, 40);
    assertFalse(((Boolean) GameDriver.get(race, "bonusActive")).booleanValue());
    // Cashing in moves exactly those points into the race's points and the popup, and the car
    // keeps moving.
    assertEquals(points, GameDriver.getInt(race, "points"));
    assertEquals(points, GameDriver.getInt(race, "popupValue"));
    assertTrue(car.isMoving());
  }

  /**
   * Job 6: the opponents race from the grid, traffic joins the road, and a car that leaves the
   * road (beyond 1.1) is marked off-road and slowed down.
   */
  @Test
  public void opponentsRaceTrafficComesAndOffRoadSlows() throws Exception {
    GameScreen2 race = GameDriver.racing(GameDriver.startCareerRace(0, 0));
    Actor car = race.getCar();
    // Each slot's progress at the start is kept, to measure how far every opponent has gone.
    Actor[] pool = (Actor[]) GameDriver.get(race, "blocks");
    int[] start = new int[pool.length];
    for (int n = 0; n < pool.length; n++) {
      start[n] = pool[n].getProgress();
    }
    boolean traffic = false;
    // Runs at least 8 s, then on until a traffic car (kind 7 or 9) is active, 30 s at most.
    for (int t = 0; t < 30000 && (t < 8000 || !traffic); t += 200) {
      drive(car, 200);
      for (int n = 0; n < pool.length; n++) {
        traffic |= pool[n].isActive() && (pool[n].getKind() == 7 || pool[n].getKind() == 9);
      }
    }
    assertTrue(traffic);
    for (int n = 0; n < pool.length; n++) {
      // Every active kind-3 racer must have gone more than 30.0 (1966080) from its start.
      if (pool[n].isActive() && pool[n].getKind() == 3) {
        assertTrue(pool[n].getProgress() - start[n] > 30 * 65536);
      }
    }
    // RIGHT held: the car leaves the road and stays off it, slowed down
    GameDriver.canvas.keyPressed(GameDriver.RIGHT);
    GameDriver.run(2500);
    // 72089 is 1.1 in 16.16 (65536 × 1.1, rounded down), the road edge the test names.
    assertTrue(car.getPosX() > 72089);
    // Flag 2048 is the off-road mark; it must still be set after 2 s more with RIGHT held.
    assertTrue(car.hasFlag(2048));
    GameDriver.run(2000);
    GameDriver.canvas.keyReleased(GameDriver.RIGHT);
    assertTrue(car.hasFlag(2048));
    // well under the top speed it reaches on the road
    assertTrue(car.getSpeedFraction() < 45875);
  }

  /**
   * Job 7: the road is seen from behind the player's car: the view reaches from just in front of
   * the camera (depth table end) to the horizon (its start), the player's car is projected on the
   * road, racers further ahead stand higher up, and the road narrows towards the horizon.
   */
  @Test
  public void theRoadIsSeenInPerspectiveWithThePlayersCarOnIt() throws Exception {
    GameScreen2 race = GameDriver.racing(GameDriver.startCareerRace(0, 0));
    // 400 ms of racing lets the tables fill before they are read.
    GameDriver.run(400);
    int[] depths = (int[]) GameDriver.get(race, "depthTable");
    // Depths fall strictly along the table: index 0 is the farthest row and index 63 the nearest,
    // so the table must hold at least 64 entries.
    for (int n = 1; n < depths.length; n++) {
      assertTrue(depths[n] < depths[n - 1]);
    }
    // the camera stands 0.8 behind the car; the view ends about 10 ahead
    assertTrue(depths[63] < 52428 && depths[0] > 9 * 65536);
    Actor car = race.getCar();
    assertTrue(car.isVisible());
    int bottom = GameDriver.getInt(GameScreen2.class, "viewBottom");
    int[] heights = (int[]) GameDriver.get(race, "rowHeights");
    // The horizon lies the last row's height above viewBottom; the car must be drawn between it
    // and the bottom.
    int horizon = bottom - heights[GameDriver.getInt(race, "rowCount") - 1];
    assertTrue(car.screenY() > horizon && car.screenY() <= bottom);
    Actor[] pool = (Actor[]) GameDriver.get(race, "blocks");
    for (int n = 0; n < pool.length; n++) {
      Actor other = pool[n];
      // Only racers more than 1.0 ahead are compared, leaving out those level with the car.
      if (other.isActive() && other.isVisible() && other.getDistanceAhead() > 65536) {
        assertTrue(other.screenY() < car.screenY());
      }
    }
    // Rows 3 pixels inside the horizon and the bottom stay clear of the edges; the far road must
    // be less than half as wide as the near road.
    assertTrue(roadWidth(horizon + 3) < roadWidth(bottom - 3) / 2);
  }

  /** The number of road pixels (the road texture's two greys) in a row of the logical screen. */
  static int roadWidth(int y) {
    int[] row = new int[352];
    // Row 2*y is read, so the logical screen is half the image's height; only the low 24 bits are
    // compared, which drops alpha.
    GameDriver.display.getRGB(row, 0, 352, 0, 2 * y, 352, 1);
    int count = 0;
    for (int x = 0; x < 352; x++) {
      int c = row[x] & 0xffffff;
      count += c == 0x505050 || c == 0x686868 ? 1 : 0;
    }
    return count;
  }

  /**
   * Job 7: ahead of a bend the far end of the road is shifted sideways; on the hill the road's far
   * end rises above the flat road's horizon.
   */
  @Test
  public void theRoadBendsAndClimbs() throws Exception {
    GameScreen2 race = GameDriver.racing(GameDriver.startCareerRace(0, 0));
    Actor car = race.getCar();
    // The arrays are read once; sampling them every 200 ms sees the values the race writes into
    // them.
    int[] offsets = (int[]) GameDriver.get(race, "lineBuffer");
    int[] heights = (int[]) GameDriver.get(race, "rowHeights");
    int highest = 0;
    boolean bent = false;
    for (int t = 0; t < 12000; t += 200) {
      drive(car, 200);
      // A non-zero first offset counts as a bend. highest keeps the tallest last row over 12 s,
      // which must pass 64.
      bent |= offsets[0] != 0;
      highest = Math.max(highest, heights[GameDriver.getInt(race, "rowCount") - 1]);
    }
    assertTrue(bent);
    assertTrue(highest > 64);
  }

  /**
   * Contacts: a car rubbing sides with the player's takes a knock but neither is stopped by it
   * (before, each frame's contact started the crash again and both stood still for good).
   */
  @Test
  public void carsRubbingSidesDriveOn() throws Exception {
    GameScreen2 race = GameDriver.racing(GameDriver.startCareerRace(0, 0));
    Actor car = race.getCar();
    Actor beside = opponentBeside(race);
    // The player's car is put half the opponent's width beside it, so the two overlap on the next
    // frame.
    car.setPosX(beside.getPosX() + (beside.getWidth() >> 1));
    GameDriver.run(40);
    // A running crash timer shows the contact was registered.
    assertTrue(GameDriver.getInt(car, "crashTimer") > 0);
    GameDriver.run(2000);
    // After 2 s both cars must be faster than 2.0 (131072).
    assertTrue(car.getSpeed() > 2 * 65536);
    assertTrue(beside.getSpeed() > 2 * 65536);
  }

  /**
   * The opponent on the grid beside the player pulls out to pass the car ahead of it without
   * driving into the player's car while they are side by side.
   */
  @Test
  public void theOpponentBesideThePlayerKeepsClearAtTheStart() throws Exception {
    GameScreen2 race = GameDriver.racing(GameDriver.startCareerRace(0, 0));
    Actor car = race.getCar();
    Actor beside = opponentBeside(race);
    // For 3 s, each frame in which the opponent is within its own length of the player along the
    // road, its side gap must exceed its width.
    for (int t = 0; t < 3000; t += 40) {
      GameDriver.run(40);
      if (Math.abs(beside.getDistanceAhead()) < beside.getLength()) {
        assertTrue(Math.abs(beside.getPosX() - car.getPosX()) > beside.getWidth());
      }
    }
  }

  /**
   * Contacts: oncoming traffic hit head-on spins off and leaves the road, so the player drives on
   * (before, it came back at the player after each crash and both stood still).
   */
  @Test
  public void trafficHitHeadOnLeavesTheRoad() throws Exception {
    GameScreen2 race = GameDriver.racing(GameDriver.startCareerRace(0, 0));
    Actor car = race.getCar();
    drive(car, 4000);
    // Kind 7 is a traffic kind, as in the traffic test above; the car is placed 3.0 ahead of the
    // player at the player's side position, straight in its path.
    Method spawn = GameScreen2.class.getDeclaredMethod("findFreeRacer", int.class, int.class, int.class, int.class);
    spawn.setAccessible(true);
    Actor traffic = (Actor) spawn.invoke(race, 7, -1, car.getPosition() + 3 * 65536, car.getPosX());
    int position = car.getProgress();
    drive(car, 1500);
    // Within 1.5 s either a crash is under way or the traffic has gone.
    assertTrue(GameDriver.getInt(car, "crashTimer") > 0 || !traffic.isActive());
    drive(car, 3000);
    // After 3 s more, no active type-1 car may still sit within 2.0 of the player.
    assertFalse(traffic.isActive() && traffic.getType() == 1 && Math.abs(traffic.getDistanceAhead()) < 2 * 65536);
    // Progress of more than 15.0 over those 4.5 s shows the player drove on.
    assertTrue(car.getProgress() - position > 15 * 65536);
  }

  /** The opponent on the grid within 0.1 of the player's position. */
  private static Actor opponentBeside(GameScreen2 race) throws Exception {
    Actor[] pool = (Actor[]) GameDriver.get(race, "blocks");
    Actor beside = null;
    for (int n = 0; n < pool.length; n++) {
      // 6553 is 65536 / 10, rounded down. When several racers match, the last in the pool is kept;
      // when none matches, null is returned.
      if (pool[n].isActive() && pool[n].getKind() == 3 && Math.abs(pool[n].getDistanceAhead()) < 6553) {
        beside = pool[n];
      }
    }
    return beside;
  }
}
