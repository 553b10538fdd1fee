/*
 * Holds the state of one pooled track object and advances it frame by frame for GameScreen2.
 * Between ticks the race sets per-frame links and limits with setAhead, setBlockedBy, setLeftWall
 * and setRightWall. tickActor uses them: it drives computer actors through drive(), moves every
 * actor along the Board and clamps the lateral offset between the walls. It then resets those
 * links and walls, so they hold for one tick only. integrate() sets the player's speed with the
 * frame length stored by the last tickActor. The owner's counts of traffic and racers rise in
 * placeAt and fall at most once through despawn or knockOut.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One racer or track object of a race: the player's car (kind 0), the tutorial's pace car (kind
 * 1), an opponent (kind 3), a checkpoint (kinds 4 and 5), traffic (kind 7 comes towards the
 * player, kind 9 drives along) or an obstacle (kinds 10 and 13 to 18). GameScreen2 keeps a pool of
 * twenty; findFreeRacer hands a free one a kind with acceptsKind and places it with placeAt.
 *
 * <p>All values are 16.16. A position is the distance along the Board's centre line (wrapped into
 * the track on a circuit), the lateral offset is the distance from the centre line (the road band
 * is -1.1 to 1.1, the barriers stand at 1.5), a speed is track units per 1024 ms (20.0 at most) and
 * the frame time is the race's ms << 6, as in GameScreen2.
 *
 * <p>Who moves what: GameScreen2 steers the player sideways (setPosX, setVelocity) and answers
 * contacts (setSpeed, setPosition, setBias, setAnim, setLeftWall, setRightWall). The player's
 * speed comes from integrate(), from the controls and the car that GameCanvas.setupRace prepared:
 * per gear a torque (the gear's top speed; the last one is the car's top speed), a shift (the speed
 * that shifts up into that gear) and a ratio (how hard the gear pulls, times the acceleration);
 * braking slows it, the top speed counts as full speed for getSpeedFraction, handling is how fast a
 * sideways push dies away, and the upgrade bonus scales nitro. tickActor() moves every actor along
 * the track and runs its clocks; opponents, the pace car and traffic drive themselves there,
 * keeping their own line and steering round or slowing behind the actors the race links to them
 * (setAhead, setBlockedBy).
 *
 * <p>Laps: getLapsStarted() counts the laps started (0 on the grid), advance() starts the next lap
 * once the race has handled a start-line crossing, and getLap() is the 0-based lap being driven.
 * The race writes the placing (0 leads) with setRank and reads it as getIndex or getPlacing.
 */
final class Actor {
  /** Half width of the road band, 1.1. */
  private static final int BAND = 72089;

  /** The barriers, 1.5 either side: no actor gets further out. */
  private static final int WALL = 98304;

  /** Forward speed cap, 20.0, and the fastest reverse, -4.0. */
  private static final int MAX_SPEED = 1310720;
  private static final int MIN_SPEED = -262144;

  /** Nitro raises the player's top speed by 3.0 times the upgrade bonus. */
  private static final int NITRO_SPEED = 196608;

  /** Slowing down per 1024 ms: rolling, stopping after the race, spinning, off the road. */
  private static final int COAST_DRAG = 98304;
  private static final int STOP_DRAG = 262144;
  private static final int SPIN_DRAG = 524288;
  private static final int OFFROAD_DRAG = 327680;

  /** Computer drivers: braking, traffic acceleration, sideways speed and the line they keep. */
  private static final int AI_BRAKE = 393216;
  private static final int TRAFFIC_ACCEL = 131072;
  private static final int AI_STEER = 78643;
  private static final int AI_LINE = 58982;
  private static final int PASS_OFFSET = 45875;

  /** A sideways push dies away at 4.0 per 1024 ms (the player's car uses its handling). */
  private static final int BIAS_DECAY = 262144;

  /** A hit obstacle slides to a stop at 6.0 per 1024 ms. */
  private static final int OBJECT_DRAG = 393216;

  /** The pace car keeps 2.0 ahead of the player; it asks for focus within 4.0 and 0.4 rad. */
  private static final int PACE_GAP = 131072;
  private static final int FOCUS_RANGE = 262144;
  private static final int FOCUS_ANGLE = 26214;

  /** Traffic further than 32.0 from the player is taken off the road. */
  private static final int FAR = 2097152;

  /**
   * Every actor starts with this much health; crashes take CRASH_DAMAGE from it and draw() scales
   * the bar by it.
   */
  private static final int MAX_HEALTH = 300;

  /**
   * Flags of each kind; -1 for a kind no actor takes. Bits: 1 a car (it drives), 2 traffic, 4 an
   * opponent, 8 the pace car, 16 an obstacle, 2097152 shows a health bar when damaged, 134217728
   * moves along the progress bar. The race adds 1024 once the race is over (no input, the car
   * stops) and keeps 2048 set while the player is off the road band.
   */
  private static final int[] KIND_FLAGS = {
    1 | 134217728, 1 | 8 | 134217728, -1, 1 | 4 | 2097152 | 134217728, 0, 0, -1, 1 | 2, -1, 1 | 2,
    16, -1, -1, 16, 16, 16, 16, 16, 16
  };

  /** Per crash animation 0 to 11: how long it lasts (ms), how far it turns the car, the damage. */
  private static final short[] CRASH_TIMES = {250, 400, 600, 400, 400, 500, 700, 900, 400, 400, 400, 2000};
  /**
   * Indexed like CRASH_TIMES; a lean is the turn at the start of the crash, and getLean shrinks it
   * to 0 as the timer runs out.
   */
  private static final int[] CRASH_LEANS = {6554, 13107, 22938, 13107, 13107, 16384, 26214, 39322, 13107, 13107, 13107, 98304};
  /**
   * Also the weight of a crash: setAnim lets a running crash be replaced only by one with more
   * damage, so anim 11 (40) overrides any other.
   */
  private static final byte[] CRASH_DAMAGE = {4, 8, 16, 8, 8, 12, 20, 28, 8, 8, 8, 40};

  /**
   * Gives access to the board, the player's car, the canvas's car data and random numbers, and
   * receives the count changes.
   */
  private final GameScreen2 owner;
  private boolean active;
  /**
   * Index into KIND_FLAGS; set by acceptsKind and kept until the actor takes another kind.
   */
  private int kind;
  /** 1 for traffic that comes towards the player, else 0. */
  private int type;
  /**
   * Starts as the kind's KIND_FLAGS entry; the race adds and clears bits such as 1024 and 2048
   * with setFlag and clearFlag.
   */
  private int flags;
  /**
   * Only mode 0 lets isMovable answer true.
   */
  private int mode;
  /**
   * Car table index; for the player it is the car selected on the canvas.
   */
  private int slot;
  /**
   * -1 until the race stores an index with setSpawnIndex; acceptsKind puts it back to -1.
   */
  private short spawnIndex = -1;

  private int position;
  private int lateral;
  /**
   * The lateral offset given at placeAt, negated by mirror; traffic steers back to it when nothing
   * else sets its goal.
   */
  private int line;
  private int speed;
  /**
   * The speed at placement; drive aims traffic at it, while racers and the pace car work out their
   * own target.
   */
  private int cruise;
  private int paceOffset;
  /**
   * Sideways speed; drive recomputes it for computer actors from the frame's lateral change, and
   * setAnim(int) reads its sign.
   */
  private int velocity;
  private int bias;
  private int minX;
  private int maxX;
  private int minY;
  private int maxY;
  /**
   * Per-frame limits for the lateral offset; tickActor clamps to them and then resets them to the
   * barriers.
   */
  private int leftWall = -WALL;
  private int rightWall = WALL;

  private boolean throttle;
  private boolean brake;
  private boolean nitro;
  private boolean boosting;
  private int boostTime;
  private int gear;
  /**
   * The ms of the last tickActor; it is 0 before the first tick, so an integrate() called then
   * moves no speed.
   */
  private int frameMs;
  private boolean grounded;
  private boolean contact;
  /**
   * Lets traffic that has dropped behind the player stay on the road while the race reports it
   * near; see drive.
   */
  private boolean near;

  private int crashAnim;
  /**
   * Ms left of the running crash; 0 means no crash, and the control and driving logic checks for
   * exactly 0.
   */
  private int crashTimer;
  /**
   * Full length of the crash, the divisor getLean uses to fade the lean.
   */
  private int crashTime;
  private int lean;
  /**
   * Set by release() and by a traffic crash: when crashTimer runs out, tickActor despawns the
   * actor.
   */
  private boolean leaving;
  private int health;

  /**
   * Laps started; it is 0 on the grid, so getLap is -1 there.
   */
  private int laps;
  private int lapTime;
  /**
   * Sum of completed lap times, added to by advance().
   */
  private int baseLap;
  private int raceTime;
  private int lineTime = -1;
  private int count = -1;
  /**
   * Shared by setIndex, setRank and setPlacing; getIndex and getPlacing both read it.
   */
  private int placing;
  /**
   * Stops the lap and race clocks; isDead, isRetired and isFinished all read it alike.
   */
  private boolean done;
  /**
   * True while this actor is in the owner's racer count, so despawn and knockOut lower that count
   * at most once.
   */
  private boolean countedRacer;
  /**
   * True while this actor is in the owner's traffic count; only despawn lowers it, and clears the
   * mark.
   */
  private boolean countedTraffic;

  /**
   * Per-frame links set by the race; drive reads them and tickActor clears them.
   */
  private Actor ahead;
  private Actor blockedBy;

  private int screenX;
  private int screenY;
  private int depth;
  private int clip;
  private boolean visible;
  /**
   * Created on the first getSprite() call for a style-4 car, then updated on every tick.
   */
  private Actor2 sprite;

  Actor(GameScreen2 owner) {
    this.owner = owner;
  }

  // Pool and spawning

  public void setIndex(int index) {
    placing = index;
  }

  public int getIndex() {
    return placing;
  }

  /** Traffic is limited: findFreeRacer refuses it once the race's cap is reached. */
  public static boolean isExclusive(int kind) {
    // Only kind 7 counts against the traffic cap; kind 9 traffic does not.
    return kind == 7;
  }

  /** Takes on a kind, as a fresh actor, if it is a kind any actor takes. */
  public boolean acceptsKind(int kind) {
    // Kinds outside the table and the -1 entries (2, 6, 8, 11, 12) are refused and leave the actor
    // as it was.
    if (kind < 0 || kind >= KIND_FLAGS.length || KIND_FLAGS[kind] == -1) {
      return false;
    }
    // Per-race state is reset here, but position, lateral offset and active stay as they are until
    // placeAt.
    this.kind = kind;
    flags = KIND_FLAGS[kind];
    type = kind == 7 ? 1 : 0;
    mode = 0;
    // The player's car uses the car picked on the canvas; every other kind starts at car 0 until
    // setSlotIndex.
    slot = kind == 0 ? owner.canvas.getSelectedCar() : 0;
    spawnIndex = -1;
    speed = 0;
    paceOffset = 0;
    velocity = 0;
    bias = 0;
    // the box of a middle-sized object, until the car's own bounds are set
    minX = -22937;
    maxX = 22937;
    minY = -16384;
    maxY = 16384;
    leftWall = -WALL;
    rightWall = WALL;
    throttle = false;
    brake = false;
    nitro = false;
    boosting = false;
    boostTime = 0;
    gear = 0;
    grounded = false;
    contact = false;
    near = false;
    crashTimer = 0;
    leaving = false;
    health = MAX_HEALTH;
    laps = 0;
    lapTime = 0;
    baseLap = 0;
    raceTime = 0;
    lineTime = -1;
    count = -1;
    done = false;
    ahead = null;
    blockedBy = null;
    visible = false;
    return true;
  }

  /** The car (index into the car table) whose bounds, image and performance this actor uses. */
  public void setSlotIndex(int slot) {
    this.slot = slot;
  }

  public void setMinX(int value) {
    minX = value;
  }

  public void setMaxX(int value) {
    maxX = value;
  }

  public void setMinY(int value) {
    minY = value;
  }

  public void setMaxY(int value) {
    maxY = value;
  }

  /** Puts the actor on the track at a position and lateral offset; it is active from now on. */
  public void placeAt(int position, int lateral) {
    this.position = getBoard().wrap(position);
    this.lateral = lateral;
    // The starting offset becomes the line that traffic steers back to.
    line = lateral;
    if (kind == 7) {
      // Oncoming traffic draws a cruise speed between 4.0 and 7.0, and traffic driving along draws
      // one between 5.0 and 9.0; other kinds keep their current speed, 0 after acceptsKind.
      speed = owner.canvas.randomRange(262144, 458752);
    } else if (kind == 9) {
      speed = owner.canvas.randomRange(327680, 589824);
    }
    cruise = speed;
    active = true;
    if (isExclusive(kind)) {
      countedTraffic = true;
      owner.incrementTrafficCount();
    }
    if (isRacer()) {
      countedRacer = true;
      owner.incrementRacersLeft();
    }
  }

  /** Mode 1: knocked over (a hit obstacle) or a gate that is driven through; it takes no contact. */
  public void setMode(int mode) {
    this.mode = mode;
  }

  /** Swaps the side of the road. */
  public void mirror() {
    // Both the current offset and the line flip, so the actor also steers on the new side.
    lateral = -lateral;
    line = -line;
  }

  /** An opponent's pace: added to its car's top speed (0 drives the car's own top speed). */
  public void setPaceOffset(int offset) {
    paceOffset = offset;
  }

  /** The player's car stands ready on the grid: still, in first gear, no throttle or boost. */
  public void prepare() {
    speed = 0;
    gear = 0;
    throttle = false;
    brake = false;
    nitro = false;
    boosting = false;
    boostTime = 0;
    crashTimer = 0;
  }

  /** The pace car sets off at the player's speed. */
  public void start() {
    // Copies the player's speed once at this moment; from then on drive() keeps matching it.
    speed = owner.getCar().speed;
  }

  public boolean isActive() {
    return active;
  }

  /** Takes the actor off the track at once. */
  public void despawn() {
    // A second call returns here, so the counts are not lowered twice.
    if (!active) {
      return;
    }
    active = false;
    // Boost and links are cleared so a reused pool actor starts without them.
    nitro = false;
    boosting = false;
    ahead = null;
    blockedBy = null;
    if (countedTraffic) {
      countedTraffic = false;
      owner.decrementTrafficCount();
    }
    if (countedRacer) {
      countedRacer = false;
      owner.decrementRacersLeft();
    }
  }

  /** Takes the actor out: it spins off and leaves the track when the spin ends. */
  public void release() {
    // Anim 11 is the heaviest crash, so it replaces any crash that is running; the side comes from
    // randomRange(0, 1).
    setAnim(11, owner.canvas.randomRange(0, 1));
    leaving = true;
  }

  // Kind and flags

  public int getKind() {
    return kind;
  }

  /** 1 for traffic that comes towards the player, 0 for everything driving along. */
  public int getType() {
    return type;
  }

  /** The kind, as it indexes the per-kind tables (speed lost and points for hitting it). */
  public int getLaneType() {
    return kind;
  }

  public boolean isPlayer() {
    return kind == 0;
  }

  public boolean isEdge() {
    return kind == 0;
  }

  /** A racer: the player or an opponent; they count laps and hold a place in the standings. */
  public boolean isRacer() {
    return kind == 0 || kind == 3;
  }

  public boolean isActiveRacer() {
    return active && (kind == 0 || kind == 3);
  }

  public int getModel() {
    return slot;
  }

  public int getStyle() {
    return slot;
  }

  public int getSpriteIndex() {
    return slot;
  }

  /** The light bar that cars of style 4 carry; null for every other actor. */
  public Actor2 getSprite() {
    // The style is the slot, so only actors using car 4 carry the bar; it is created on the first
    // request and kept for reuse.
    if (getStyle() != 4) {
      return null;
    }
    if (sprite == null) {
      sprite = Sprites.createSprite();
    }
    return sprite;
  }

  public short getSpawnIndex() {
    return spawnIndex;
  }

  public void setSpawnIndex(short index) {
    spawnIndex = index;
  }

  /** True when the actor has any of the flag bits. */
  public boolean hasFlag(int flag) {
    // Any bit matches: hasFlag(12) is true for both opponents (4) and the pace car (8).
    return (flags & flag) != 0;
  }

  public void setFlag(int flag) {
    flags |= flag;
  }

  public void clearFlag(int flag) {
    flags &= ~flag;
  }

  // Position along the track, lateral offset, speed

  public Board getBoard() {
    return owner.getBoard();
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = getBoard().wrap(position);
  }

  public int getOffset() {
    return position;
  }

  /** The position, as the Board takes it for laneToX and getLaneVector. */
  public int getLane() {
    return position;
  }

  public int getSegmentIndex() {
    return getBoard().entryAt(position);
  }

  /** How the road bends under the actor, -3 to 3, positive to the right: the entry's curve / 2. */
  public int getDirection() {
    Board board = getBoard();
    // Integer halving truncates: a curve of 5 gives 2, and a curve of -9 gives -4, clamped to -3.
    return FixedMath.clamp(-3, 3, board.getSegmentCurve(board.entryAt(position)) / 2);
  }

  /** How far the actor is ahead of the player (negative behind), within half a lap on a circuit. */
  public int getDistanceAhead() {
    Actor player = owner.getCar();
    // The player's own distance is always 0.
    return this == player ? 0 : gap(position - player.position);
  }

  /** How far the actor is behind the player (negative ahead). */
  public int getDistanceBehind() {
    return -getDistanceAhead();
  }

  /** The race's progress: the distance driven since the start line (negative before it). */
  public int getProgress() {
    // On the grid getLap() is -1, so on a 100.0 track an actor at 95.0 reports -5.0; after the
    // first advance() the same spot reports 95.0, and a lap later 195.0.
    return getLap() * getBoard().getLength() + position;
  }

  public int getPosX() {
    return lateral;
  }

  public int getLateral() {
    return lateral;
  }

  public void setPosX(int lateral) {
    this.lateral = lateral;
  }

  /** Sideways speed. */
  public int getVelocity() {
    return velocity;
  }

  public void setVelocity(int velocity) {
    this.velocity = velocity;
  }

  public int getSteer() {
    return velocity;
  }

  /** A sideways push (per 1024 ms), from a contact; it dies away. */
  public int getBias() {
    return bias;
  }

  public void setBias(int bias) {
    this.bias = bias;
  }

  /** The walls of this frame: the barrier, or where a car beside this one stands. */
  public int getLeftWall() {
    return leftWall;
  }

  public int getRightWall() {
    return rightWall;
  }

  /** Sets the wall on the right. */
  public void setRightWall(int x) {
    rightWall = x;
  }

  /** Sets the wall on the left. */
  public void setLeftWall(int x) {
    leftWall = x;
  }

  public int getSpeed() {
    return speed;
  }

  public void setSpeed(int speed) {
    this.speed = speed;
  }

  /** Speed as a fraction of full speed, 0 to 1.0. */
  public int getSpeedFraction() {
    // The player is measured against the car's top speed from the canvas, and everything else
    // against 20.0.
    return FixedMath.ratio(0, kind == 0 ? owner.canvas.getTopSpeed() : MAX_SPEED, speed);
  }

  /** How far boost has taken the player past the car's top speed (0 to 3.0). */
  public int getOverspeed() {
    if (kind != 0) {
      return 0;
    }
    return Math.max(0, speed - topSpeed());
  }

  public int getGear() {
    return gear;
  }

  /** The top speed of a gear of the player's car. */
  public int getGearLimit(int gear) {
    return owner.canvas.getActiveGearTorques()[gear];
  }

  // Controls of the player's car

  public void setThrottle(boolean on) {
    throttle = on;
  }

  public void setBrake(boolean on) {
    brake = on;
  }

  public boolean isBraking() {
    return brake;
  }

  /** Brake lights: the player brakes. */
  public boolean isBrakeLightOn() {
    return brake;
  }

  /** Nitro on or off. */
  public void setNitro(boolean on) {
    nitro = on;
  }

  public void setNitroBurning(boolean on) {
    nitro = on;
  }

  /** True while nitro burns. */
  public boolean isNitroBurning() {
    return nitro;
  }

  /** A drift's reward: boost for power (in units of 1024 ms). */
  public void setBoosting(boolean on) {
    boosting = on;
  }

  public void setBoostPower(int power) {
    // Counted in the same dt units that integrate subtracts each frame; 65536 lasts 1024 ms.
    boostTime = power;
  }

  /** True while the car boosts, by nitro or a drift's reward. */
  public boolean isMoving() {
    return nitro || boosting;
  }

  public boolean isGrounded() {
    return grounded;
  }

  public void setGrounded(boolean grounded) {
    this.grounded = grounded;
  }

  /** The player's speed for this frame, from the controls; the frame is the last tickActor's. */
  public void integrate() {
    GameCanvas canvas = owner.canvas;
    // Shifting left by 6 turns ms into 16.16 units of 1024 ms: a 16 ms frame gives 1024, one
    // sixty-fourth.
    int dt = frameMs << 6;
    int top = topSpeed();
    // The drift boost runs down first, so a boost that ends this frame no longer raises the cap
    // below.
    if (boosting) {
      boostTime -= dt;
      if (boostTime <= 0) {
        boostTime = 0;
        boosting = false;
      }
    }
    int cap = top;
    // While nitro burns or a boost runs, the cap rises by 3.0 times the upgrade bonus, never past
    // 20.0; with a bonus of 0.5 and a top speed of 15.0 the cap is 16.5.
    if (isMoving()) {
      cap = Math.min(MAX_SPEED, top + FixedMath.mul(NITRO_SPEED, canvas.getUpgradeBonus()));
    }
    // The cases are exclusive and checked in order: spin, finished race, brake, throttle, then
    // rolling. Throttle counts only when no crash runs, so a crashing car without brake rolls
    // down.
    if (crashTimer > 0 && crashAnim == 11) {
      slowDown(SPIN_DRAG, dt);
    } else if (hasFlag(1024)) {
      slowDown(STOP_DRAG, dt);
    } else if (brake) {
      slowDown(canvas.getBraking(), dt);
    } else if (throttle && crashTimer == 0) {
      if (speed < cap) {
        // The pull is the acceleration scaled by the gear's ratio, plus the acceleration times the
        // upgrade bonus while boosting; the new speed stops at the cap.
        int pull = FixedMath.mul(canvas.getAcceleration(), canvas.getActiveGearRatios()[gear]);
        if (isMoving()) {
          pull += FixedMath.mul(canvas.getAcceleration(), canvas.getUpgradeBonus());
        }
        speed = Math.min(cap, speed + FixedMath.mul(pull, dt));
      } else {
        // Above the cap, for example after a boost ends, the speed sinks back to the cap at the
        // rolling rate instead of dropping at once.
        speed = Math.max(cap, speed - FixedMath.mul(COAST_DRAG, dt));
      }
    } else {
      slowDown(COAST_DRAG, dt);
    }
    // Off the road band the car loses a further 5.0 per 1024 ms, but only above half its top
    // speed, so it can still crawl off-road.
    if ((lateral > BAND || lateral < -BAND) && speed > top >> 1) {
      slowDown(OFFROAD_DRAG, dt);
    }
    // Up-shifts go as far as the speed allows in one frame. A down-shift waits until the speed is
    // an eighth below the gear's shift speed, so a car at a shift speed does not swap gears each
    // frame: with shifts[2] at 8.0 it drops to gear 1 only below 7.0.
    int[] shifts = canvas.getActiveGearShifts();
    while (gear < shifts.length - 1 && speed >= shifts[gear + 1]) {
      gear++;
    }
    while (gear > 0 && speed < shifts[gear] - (shifts[gear] >> 3)) {
      gear--;
    }
    if (nitro) {
      // Reported on every frame that nitro is on.
      owner.onChallengeEvent();
    }
  }

  /** One frame for this actor: its clocks, its crash, its own driving, and its move. */
  public void tickActor(int ms) {
    // Stored for integrate(), which the race calls separately for the player.
    frameMs = ms;
    int dt = ms << 6;
    // Cleared on each tick, so only actors projected after this tick count as visible.
    visible = false;
    if (!done) {
      lapTime += ms;
      raceTime += ms;
    }
    // A crash that ends with the leaving mark takes the actor off the track before it moves again.
    if (crashTimer > 0) {
      crashTimer -= ms;
      if (crashTimer <= 0) {
        crashTimer = 0;
        if (leaving) {
          despawn();
          return;
        }
      }
    }
    if (sprite != null) {
      sprite.update(ms);
    }
    // Every kind but the player's car runs drive; drive may despawn the actor, and then the move
    // is skipped.
    if (kind != 0) {
      drive(dt);
      if (!active) {
        return;
      }
    }
    // Example: a speed of 10.0 over a 32 ms frame (dt 2048) moves 0.3125.
    int move = FixedMath.mul(speed, dt);
    Board board = getBoard();
    // Oncoming traffic (type 1) moves towards lower positions.
    int next = type == 0 ? position + move : position - move;
    // On a circuit the position wraps; in a sprint (variant bit 2) the road has two ends.
    if (isLooping()) {
      position = board.wrap(next);
    } else if (next < 0 || next > board.getLength()) {
      // a sprint's road ends: racers stop there, anything else leaves it
      if (!isRacer()) {
        despawn();
        return;
      }
      position = FixedMath.clamp(0, board.getLength(), next);
      speed = 0;
    } else {
      position = next;
    }
    // The push decays towards 0 without crossing it; the player's car uses its handling as the
    // rate.
    if (bias != 0) {
      int decay = FixedMath.mul(kind == 0 ? owner.canvas.getHandling() : BIAS_DECAY, dt);
      bias = bias > 0 ? Math.max(0, bias - decay) : Math.min(0, bias + decay);
    }
    // The offset is held by this frame's walls; the walls then return to the barriers and the
    // links are dropped.
    lateral = FixedMath.clamp(leftWall, rightWall, lateral);
    leftWall = -WALL;
    rightWall = WALL;
    ahead = null;
    blockedBy = null;
  }

  /** How computer-driven actors and objects change speed and line. */
  private void drive(int dt) {
    // Kinds without bit 1 do not drive: obstacles only slide to a stop after a hit, and the rest
    // (checkpoints, with flags 0) wait until the player passes them.
    if (!hasFlag(1)) {
      if (hasFlag(16)) {
        slowDown(OBJECT_DRAG, dt);
      } else if (getDistanceAhead() < 0) {
        // a checkpoint the player has passed
        owner.passCheckpoint();
        despawn();
      }
      return;
    }
    int distance = getDistanceAhead();
    if (kind == 7 || kind == 9) {
      // Traffic is removed when it is behind the player and not near, or when it is more than 32.0
      // away in either direction.
      if (!near && distance < 0 || distance > FAR || distance < -FAR) {
        despawn();
        return;
      }
    }
    GameCanvas canvas = owner.canvas;
    // These defaults serve traffic: its cruise speed, its acceleration and its starting line.
    int target = cruise;
    int accel = TRAFFIC_ACCEL;
    int goal = line;
    if (kind == 1 || kind == 3) {
      // Opponents and the pace car aim at their car's last-gear top speed plus the pace offset,
      // kept between 0 and 20.0, and accelerate as their car does.
      int[] tops = canvas.getGearTorques(slot);
      accel = canvas.getCarAcceleration(slot);
      target = FixedMath.clamp(0, MAX_SPEED, tops[tops.length - 1] + paceOffset);
      if (kind == 1) {
        // The pace car aims at the player's speed plus 2.0 minus its lead, with that term kept
        // within -2.0 and 3.0. At a lead of 5.0 it runs 2.0 slower, and at a lead of 0 it runs 2.0
        // faster.
        target = FixedMath.clamp(0, MAX_SPEED,
            owner.getCar().speed + FixedMath.clamp(-PACE_GAP, 3 * 65536, PACE_GAP - distance));
        // Focus is requested only while owner.isActive() is false and the pace car is not leaving.
        // It must also be 0 to 4.0 ahead and within 0.4 rad of the player's nose.
        if (!leaving && !owner.isActive() && distance >= 0 && distance <= FOCUS_RANGE
            && Math.abs(getFocusAngle()) <= FOCUS_ANGLE) {
          owner.setFocus(this);
        }
      } else if (done) {
        // knocked out: pulls over and stops; finished: cruises on
        if (!countedRacer) {
          target = 0;
          // An offset of exactly 0 pulls over to +1.0.
          goal = lateral < 0 ? -65536 : 65536;
        } else {
          // A finished racer cruises at 0.7 of its pace target.
          target = FixedMath.mul(target, 45875);
        }
      }
    }
    Actor block = blockedBy;
    if (block != null) {
      // The gap is measured in the actor's own driving direction, so for oncoming traffic a
      // blocker at a lower position is in front.
      int gap = type == 0 ? distanceTo(block) : -distanceTo(block);
      if (gap > 0) {
        // Opponents and the pace car steer round a blocker in front. Any driver that is faster
        // than the blocker and closer than its own length plus 1.0 also slows to the blocker's
        // speed.
        if (hasFlag(12)) {
          goal = passingLine(block);
        }
        if (gap < getLength() + 65536 && speed > block.speed) {
          target = Math.min(target, block.speed);
        }
      }
    }
    // A passing target overrides the blocker's line, but only once it is in front.
    if (ahead != null && hasFlag(12) && distanceTo(ahead) > 0) {
      goal = passingLine(ahead);
    }
    Actor player = owner.getCar();
    // This comes after the passing lines so it wins over them. The side is taken from where the
    // actor already is, so the goal never lies past the player.
    if (hasFlag(12) && Math.abs(distance) < getLength()) {
      // alongside the player: keeps a car's width and a little from the player's car
      int room = getWidth() + 6553;
      goal = player.lateral > lateral ? Math.min(goal, player.lateral - room) : Math.max(goal, player.lateral + room);
    }
    // While crashing it brakes, harder in a spin, and ignores its target.
    if (crashTimer > 0) {
      slowDown(crashAnim == 11 ? SPIN_DRAG : AI_BRAKE, dt);
    } else if (speed < target) {
      speed = Math.min(target, speed + FixedMath.mul(accel, dt));
    } else {
      speed = Math.max(target, speed - FixedMath.mul(AI_BRAKE, dt));
    }
    // Computer drivers lose speed off the band only above 5.0, a quarter of the 20.0 cap.
    if ((lateral > BAND || lateral < -BAND) && speed > MAX_SPEED >> 2) {
      slowDown(OFFROAD_DRAG, dt);
    }
    int old = lateral;
    // Steering waits while a crash runs; each frame it moves at most 1.2 per 1024 ms towards the
    // goal, without overshooting.
    if (crashTimer == 0) {
      int step = FixedMath.mul(AI_STEER, dt);
      lateral = goal > lateral ? Math.min(goal, lateral + step) : Math.max(goal, lateral - step);
    }
    // The push from a contact moves the actor even during a crash.
    lateral += FixedMath.mul(bias, dt);
    // A 0 ms frame would divide by zero, so velocity then keeps its previous value.
    if (dt > 0) {
      velocity = FixedMath.div(lateral - old, dt);
    }
  }

  /** The line beside another actor, on the side this one is already on, kept on the road. */
  private int passingLine(Actor other) {
    // Example: with another actor at -0.5 and this one at -0.9, the first choice is -1.2, outside
    // ±0.9, so the other side, 0.2, is taken; the result is clamped to ±0.9 either way.
    int side = other.lateral > lateral ? -PASS_OFFSET : PASS_OFFSET;
    int want = other.lateral + side;
    if (want > AI_LINE || want < -AI_LINE) {
      want = other.lateral - side;
    }
    return FixedMath.clamp(-AI_LINE, AI_LINE, want);
  }

  /** Takes rate (per 1024 ms) off the speed, towards 0. */
  private void slowDown(int rate, int dt) {
    int loss = FixedMath.mul(rate, dt);
    // Works for reverse speeds too, and stops exactly at 0 instead of overshooting.
    speed = speed > 0 ? Math.max(0, speed - loss) : Math.min(0, speed + loss);
  }

  /** The player's top speed without boost: the last gear's, at most 20.0. */
  private int topSpeed() {
    int[] tops = owner.canvas.getActiveGearTorques();
    return Math.min(MAX_SPEED, tops[tops.length - 1]);
  }

  private boolean isLooping() {
    // Bit 2 of the race variant marks a sprint; without it the track is a circuit.
    return (owner.getVariant() & 2) == 0;
  }

  /** A difference of positions, brought within half a lap on a circuit. */
  private int gap(int d) {
    // Example on a 100.0 lap: a raw difference of 70.0 becomes -30.0, and -60.0 becomes 40.0; a
    // sprint keeps the raw value.
    if (isLooping()) {
      int length = getBoard().getLength();
      if (d > length >> 1) {
        d -= length;
      } else if (d < -(length >> 1)) {
        d += length;
      }
    }
    return d;
  }

  /** After a contact: the speed back within -4.0 and 20.0. */
  public void clampSpeed() {
    speed = FixedMath.clamp(MIN_SPEED, MAX_SPEED, speed);
  }

  // Contact

  public boolean isMovable() {
    // Only drivers and obstacles in mode 0 can be pushed; checkpoints (flags 0) and mode-1 objects
    // never are.
    return mode == 0 && (flags & (1 | 16)) != 0;
  }

  /** Along-track distance from this actor to another (positive when the other is ahead). */
  public int distanceTo(Actor other) {
    return gap(other.position - position);
  }

  /** Lateral offset of another actor from this one. */
  public int lateralTo(Actor other) {
    return other.lateral - lateral;
  }

  /** Width of the actor's box. */
  public int getWidth() {
    return maxX - minX;
  }

  /** Half the length of the actor's box. */
  public int getHalfLength() {
    // Subtraction binds before the shift, so this is (maxY - minY) / 2.
    return maxY - minY >> 1;
  }

  /** Length of the actor's box. */
  public int getLength() {
    return maxY - minY;
  }

  /** Touching another actor this frame. */
  public void setTouching(boolean touching) {
    contact = touching;
  }

  public void setContact(boolean touching) {
    contact = touching;
  }

  public boolean isTouching() {
    return contact;
  }

  /** Driving in opposite directions. */
  public static boolean isFacing(Actor a, Actor b) {
    return a.type != b.type;
  }

  /** On the same side of the centre line. */
  public static boolean isSameSide(Actor a, Actor b) {
    // An offset of exactly 0 counts with the positive side.
    return a.lateral < 0 == b.lateral < 0;
  }

  /** Another actor this one wants to pass. */
  public void setAhead(Actor other) {
    ahead = other;
  }

  /** The actor that stands in this one's way. */
  public void setBlockedBy(Actor other) {
    blockedBy = other;
  }

  public Actor getAhead() {
    return ahead;
  }

  public Actor getBlockedBy() {
    return blockedBy;
  }

  public void clearPath() {
    ahead = null;
    blockedBy = null;
  }

  /**
   * A crash: anim 0 to 2 a knock from the side, 5 to 7 from the front or back, 11 a spin. For its
   * time the car is turned by getLean, takes no input, and loses some health. A crash that runs is
   * not started again by one that is no heavier (cars rubbing sides touch each frame). side 1 turns
   * right.
   */
  public void setAnim(int anim, int side) {
    // Example: during anim 5 (damage 12), a side knock with anim 1 (damage 8) is ignored, while
    // anim 7 (28) replaces it; with no crash running, any anim starts.
    if (crashTimer > 0 && CRASH_DAMAGE[anim] <= CRASH_DAMAGE[crashAnim]) {
      return;
    }
    if (kind == 7 || kind == 9) {
      // traffic that crashes pulls off and leaves the road when the crash ends
      leaving = true;
    }
    crashAnim = anim;
    crashTime = CRASH_TIMES[anim];
    crashTimer = crashTime;
    // Side 0 gives a negative lean.
    lean = side != 0 ? CRASH_LEANS[anim] : -CRASH_LEANS[anim];
    // Health stops at 0.
    health = Math.max(0, health - CRASH_DAMAGE[anim]);
  }

  /** A crash that turns the car the way it is moving sideways. */
  public void setAnim(int anim) {
    // A velocity of 0 counts as moving right.
    setAnim(anim, velocity >= 0 ? 1 : 0);
  }

  /** How far a crash turns the car from the road's direction. */
  public int getLean() {
    if (crashTimer <= 0) {
      return 0;
    }
    // The turn fades linearly: a lean of 0.2 with 200 of 400 ms left gives 0.1.
    return FixedMath.mul(lean, FixedMath.div(crashTimer, crashTime));
  }

  public int getAngle() {
    return getLean();
  }

  /** Sets the crash turn and its time in ms; (0, 0) ends a crash. */
  public void setCrashTurn(int lean, int time) {
    // Skips the damage check and health loss of setAnim, and leaves crashAnim as it was.
    this.lean = lean;
    crashTimer = time;
    crashTime = time;
  }

  /** Input is off: while a crash runs, and after the race (flag 1024). */
  public boolean isOutOfControl() {
    return crashTimer > 0 || hasFlag(1024);
  }

  /** Bounced by a hit from the front or back. */
  public boolean isAirborne() {
    return crashTimer > 0 && crashAnim >= 5 && crashAnim <= 7;
  }

  /** Spinning. */
  public boolean isLocked() {
    return crashTimer > 0 && crashAnim == 11;
  }

  public boolean isSpinning() {
    return crashTimer > 0 && crashAnim == 11;
  }

  /** On the track and driving, not crashing. */
  public boolean isDriving() {
    return active && crashTimer == 0;
  }

  public boolean isDead() {
    return done;
  }

  public int getHealth() {
    return health;
  }

  public int getMaxHealth() {
    return MAX_HEALTH;
  }

  /** Player's distance to this actor, for the focus lock. */
  public int getFocusDist() {
    return getDistanceAhead();
  }

  /** Angle from the player's nose to this actor. */
  public int getFocusAngle() {
    return FixedMath.atan2(lateral - owner.getCar().lateral, getDistanceAhead());
  }

  /** Near the player: within 10.0, as the race judges it after each tick. */
  public void setNear(boolean near) {
    this.near = near;
  }

  // Laps, times, places

  public int getLapsStarted() {
    return laps;
  }

  public int getLap() {
    return laps - 1;
  }

  /** Starts the next lap of a racer; a sprint has one lap, started at once. */
  public void advance() {
    // A non-racer never counts laps, and a sprint accepts only the first call; later calls return
    // here.
    if (!isRacer() || !isLooping() && laps > 0) {
      return;
    }
    // Example: at lap 1 with 62000 ms in the lap, 62000 is added to baseLap, the counter goes to 2
    // and the lap clock restarts; the first call from the grid adds nothing.
    if (laps > 0) {
      baseLap += lapTime;
    }
    laps++;
    lapTime = 0;
  }

  /** Time (ms) in the lap being driven. */
  public int getLapTime() {
    return lapTime;
  }

  /** Time (ms) of the laps completed since the start line. */
  public int getBaseLap() {
    return baseLap;
  }

  /** The race time at the last line crossing; getLineTime reads it back (-1 before any). */
  public void setLineTime(int time) {
    lineTime = time;
  }

  public int getLineTime() {
    return lineTime;
  }

  /** Time (ms) raced, until the actor is done. */
  public int getRaceTime() {
    return raceTime;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public int getBonusCount() {
    return count;
  }

  public void setDone(boolean done) {
    this.done = done;
  }

  public boolean isRetired() {
    return done;
  }

  public boolean isFinished() {
    return done;
  }

  /** Knocked out: done, out of the count of racers still in, and pulls over. */
  public void knockOut() {
    // The actor stays active; the cleared mark is what drive reads to tell a knocked-out racer
    // from a finished one.
    done = true;
    if (countedRacer) {
      countedRacer = false;
      owner.decrementRacersLeft();
    }
  }

  public void setRank(int placing) {
    this.placing = placing;
  }

  public int getPlacing() {
    return placing;
  }

  public void setPlacing(int placing) {
    this.placing = placing;
  }

  // Where the road renderer projected the actor

  public void setScreenX(int x) {
    // Only the x setter marks the actor as visible, so an actor counts as visible once its x is
    // set after this frame's tick.
    screenX = x;
    visible = true;
  }

  public void setScreenY(int y) {
    screenY = y;
  }

  /** Distance from the camera; getDepth reads it back to order and size the sprites. */
  public void setDepth(int depth) {
    this.depth = depth;
  }

  /** Pixels of the screen's bottom that a nearer hill hides; getClipY reads it back. */
  public void setClipY(int clip) {
    this.clip = clip;
  }

  public int screenX() {
    return screenX;
  }

  public int screenY() {
    return screenY;
  }

  public int getDepth() {
    return depth;
  }

  public int getClipY() {
    return clip;
  }

  /** Projected this frame (each tick clears it). */
  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /** Drawn on the road: every actor but a checkpoint (kinds 4 and 5), which has no image. */
  public boolean isDrawn() {
    return active && kind != 4 && kind != 5;
  }

  /** Traffic that comes towards the player is seen from the front. */
  public boolean isFlipped() {
    return type == 1;
  }

  /** The health bar over a damaged racer, centred on (x, y). */
  public void draw(Graphics g, int x, int y) {
    // A black 22 by 4 frame lies behind a bar up to 20 px wide: 120 health of 300 gives 8 px, and
    // below 150 the bar switches colour.
    g.setColor(0);
    g.fillRect(x - 11, y - 3, 22, 4);
    g.setColor(health < 150 ? 16711680 : 437970);
    g.fillRect(x - 10, y - 2, 20 * health / MAX_HEALTH, 2);
  }
}
