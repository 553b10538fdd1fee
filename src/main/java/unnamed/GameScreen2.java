/*
 * Runs one race screen, from loading through racing to results. tick loads the track and its
 * sprites one loadStep per call, then drives a numbered state machine covering the intro, dialog
 * slides, countdown, racing, result, results table, retry question and exit. Every move between
 * states goes through setState, advanceResultStep or the fade-gated queueState. During racing,
 * update steers the player, spawns traffic, resolves contacts among the pooled actors in
 * activeUnits and calls updateBoard, which fills and frees each track segment's actors and
 * roadside props as the car's front and rear cross segment borders. paint draws the state's scene
 * through paintScene, which rasterizes road rows and projects cars and props onto them, then the
 * HUD pieces requested in dirtyFlags and any open menu overlay. handleKey gives input to an open
 * overlay first, then to the current state; several static buffers and layout values are shared by
 * every instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race screen that spawns lane content as the car advances and draws each screen state with its
 * modal overlays. Positions, distances and angles are 16.16 fixed point, where 65536 is 1.0.
 */
final class GameScreen2 extends BaseScreen {

    /**
     * Named screen states. setState, tick, paint and advanceResultStep also use the bare codes 0
     * to 15: 0 is loading, 1 race setup, 2 the record panel, 4, 7 and 11 dialog slides, 10 a
     * checkpoint loss, 12 a fade, 13 the results table, 14 the retry question and 15 the exit to
     * another screen.
     */
    private static final int STATE_INTRO = 3;
    private static final int STATE_COUNTDOWN = 5;
    private static final int STATE_RACING = 6;
    private static final int STATE_WON = 8;
    private static final int STATE_LOST = 9;

    /**
     * Size of the actor pool. The constructor builds this many actors into blocks and sizes
     * activeUnits to match, and paintScene's nearest-car scan walks a literal 20 entries of
     * activeUnits, so the two counts go together.
     */
    private static final int MAX_BLOCKS = 20;

    /**
     * Row indices into segmentCorners for the four corners of a segment's bounds.
     */
    private static final int SEG_TOP_LEFT = 0;
    private static final int SEG_BOTTOM_LEFT = 1;
    private static final int SEG_TOP_RIGHT = 2;
    private static final int SEG_BOTTOM_RIGHT = 3;

    /**
     * Shared scratch buffer for a marker's x and y. It is static, so values must be read out
     * before the next drawPlaceMarker call.
     */
    private static final int[] scratchPoint = new int[4];
    /**
     * Static transform reused for every segment while the track loads. It is reset to identity,
     * translated, optionally mirrored and then rotated before that segment's points and corners
     * are transformed through it.
     */
    private static RandomSource matrix = new RandomSource();
    /**
     * Pixel row the countdown sprite slides to. renderHUD moves it from minus the sprite's height
     * down to this row as countdownSlide goes from 0 to 1250.
     */
    private static int countdownY = 36;
    /**
     * Offset of the speedometer needle's pivot inside sprite 235, taken from the sprite's anchor 0
     * in layoutScreen; paintHud adds it to the gauge's drawn position.
     */
    private static int gaugeCenterX;
    private static int gaugeCenterY;
    /**
     * Offset inside sprite 235 where paintHud draws the speed number, taken from the sprite's
     * anchor 1.
     */
    private static int speedTextX;
    private static int speedTextY;
    /**
     * Bottom pixel row of the 3D view. The constructor sets it to viewHeight, and loading step 4
     * raises it to the top of sprite 235. paintScene clips to it and measures every row height up
     * from it.
     */
    private static int viewBottom;
    /**
     * Fixed pixel row of the bonus meter; layoutScreen sets meterBarX to the screen centre.
     */
    private static int meterBarY = 280;
    private static int meterBarX;
    /**
     * Vertical centre, in pixels, of the lap-finished box that paintHud draws while
     * lapMessageTimer is positive.
     */
    private static int messageCenterY = 50;
    /**
     * Top row of the lower HUD panel, equal to gaugeRect[1]. paintHud fills the panel from here
     * down, and placeMarkerBehind pins far-behind markers just above it.
     */
    private static int panelTop;
    /**
     * Row and x span of the race progress bar, all set by layoutScreen. The right end stops 5 px
     * before the gauge sprite's width from the screen edge.
     */
    private static int progressBarY;
    private static int progressBarLeft;
    private static int progressBarRight;
    // 20.0 in 16.16 fixed point
    private static int needleLength = 1310720;
    // needle angle at zero speed, in 16.16 fixed point radians
    private static int needleStartAngle = 212321;
    // needle sweep over the full speed range, in 16.16 fixed point radians
    private static int needleSweep = 154415;
    /**
     * Set by checkTimer when a bonus scores more than 100 and cleared when nitro fires or
     * car.isMoving() turns false. isInitialized returns it, and while it is true update does not
     * drain nitroEnergy.
     */
    private boolean boostActive;
    /**
     * Four 64-entry tables read from resource 186 by loadTileSets, indexed by road scanline.
     * drawRoadLine takes the width and x offset of the even road bands from lineWidths and
     * lineOffsets, and those of the odd stripe bands from the stripe tables.
     */
    private static short[] lineWidths;
    private static short[] lineOffsets;
    private static short[] stripeWidths;
    private static short[] stripeOffsets;
    /**
     * Constant step scale used by updateSegments to spread the car's lateral curve offset over the
     * 64 scanline slots.
     */
    private static final int fixedScale = FixedMath.div(65536, FixedMath.mul(131, 4194304));
    /**
     * 6.4 in 16.16, that is 64 scanlines over the 10.0-unit view window. paintScene turns each
     * stretch of track into a row width with it, so the full 10.0 units fill 64 rows.
     */
    private static final int widthScale = FixedMath.div(4194304, 655360);
    private static int propBase;
    private static int propSizeScale;

    // Sprite frame index sequences
    /**
     * This array is parallel to LIGHT_FRAMES entry for entry, and both must keep the same length.
     */
    private static final short[] WHEEL_FRAMES = {136, 135, 134, 133, 131, 137, 138, 139, 140};
    /**
     * Like every car frame array except LIGHT_BAR_FRAMES, this one is indexed by steerState 0 to
     * 8. The -1 entries at both extreme steer frames make paintScene switch lightSprite off.
     */
    private static final short[] LIGHT_FRAMES = {-1, 105, 104, 103, 102, 106, 107, 108, -1};
    /**
     * Frames for the nitro flame drawn over the player car, chosen by steerState.
     */
    private static final short[] NITRO_FRAMES = {116, 115, 114, 113, 121, 117, 118, 119, 120};
    /**
     * Exhaust and spark frames, also chosen by steerState. paintScene draws an entry only when it
     * is above -1.
     */
    private static final short[] EXHAUST_FRAMES = {96, 95, 94, 93, 101, 97, 98, 99, 100};
    private static final short[] SPARK_FRAMES = {125, 124, 123, 122, 130, 126, 127, 128, 129};
    /**
     * Eight light bar frames indexed by depthScaleIndex 0 to 7, drawn over style 4 racers.
     */
    private static final short[] LIGHT_BAR_FRAMES = {48, 47, 46, 45, 44, 43, 42, 41};
    // RGB colour ramps, six shades each
    private static final int[][] SKY_PALETTE = {{8998455, 8537657, 8077637, 7683149, 7157841, 6764373}, {9281975, 8690355, 8296370, 7574196, 7048626, 6391471}, {12508411, 11588083, 10733549, 9945065, 8893410, 7710426}, {3245269, 3047631, 2849995, 2652357, 2520256, 2256568}};

    /**
     * Intro length in ms. State 3 sets it to 3000 on every tick, and paintScene draws a single
     * flat road row while elapsed is below it.
     */
    private int introTicks;
    /**
     * Road texture, loaded by advanceLoad from entry 146. drawRoadLine copies one-pixel rows of
     * it, choosing the source row from the scanline index.
     */
    private Image tileImage;
    /**
     * Side-fill runs stored as (colour, start y, length) triples: 48 ints hold 16 runs.
     * drawRoadLine records them during the road pass, and the next paintScene fills them and
     * resets bandCount, runLength and colorRuns[1].
     */
    private int[] colorRuns;
    /**
     * Number of complete runs in colorRuns.
     */
    private int bandCount;
    /**
     * Rows since the last colour change. Each road line adds 2 because lines are drawn two pixels
     * tall.
     */
    private int runLength;
    /**
     * Side-fill colours for odd (stripe) and even (road) bands, set per event type in initFlags.
     */
    private int stripeColor;
    private int roadColor;
    /**
     * Colour of the previous road line. drawRoadLine compares it with the current one to detect
     * where a run ends.
     */
    private int lastColor;
    /**
     * Per-row track length and height above the camera, up to 16 rows, built by paintScene from
     * the segments inside the 10.0-unit view window.
     */
    private int[] segLengths;
    private int[] segSlopes;
    /**
     * Screen size of each row: width in scanline slots and cumulative pixel height above
     * viewBottom.
     */
    private int[] rowWidths;
    private int[] rowHeights;
    /**
     * Number of valid rows in the row arrays.
     */
    private int rowCount;
    /**
     * Track height under the car from currentSegmentHeight, in 16.16. paintScene lowers the
     * background strip by 32 px per unit above 1.0 and uses it as the base for row slopes.
     */
    private int cameraHeight;
    /**
     * 64 per-scanline x offsets from updateSegments. They are added to road line positions and to
     * the screen x of projected cars and props.
     */
    private int[] lineBuffer;
    /**
     * Length-weighted curvature of the next 10.0 units, from computeSteerSum. It scrolls the
     * background and bends lineBuffer.
     */
    private int curveAhead;
    /**
     * Height of each track segment, read from the track file.
     */
    private int[] segmentHeights;
    // Per-lane roadside prop flags
    private short[] lanePropFlags;
    /**
     * Texture id of each segment, after mapping through Lookup.indexMap.
     */
    private int[] trackTextures;
    // Number of live entries in frameTable
    private int frameTableCount;
    /**
     * Height per board entry, interpolated between segment heights during loading.
     */
    private int[] trackHeights;
    /**
     * Segment under the car's rear and front at the last updateBoard call. Both start at -1 so the
     * first call finds both lanes changed.
     */
    private int lastRearLane = -1;
    private int lastFrontLane = -1;
    /**
     * Horizon image, loaded by advanceLoad for the entry whose mask has bit 4, and tiled
     * horizontally by paintScene.
     */
    private Image backgroundImage;
    /**
     * Horizontal scroll of the background in 16.16 pixels, kept in [0, width) by
     * advanceBackground.
     */
    private int bgScrollX = 0;
    /**
     * Indices into activeUnits. paintScene sets both to the farthest visible car,
     * placeRoadsideObjects moves firstCar nearer as rows are drawn, and the draw loop walks back
     * from lastCar to firstCar.
     */
    private int lastCar = 0;
    private int firstCar = 0;
    /**
     * The same pair for frameTable rows, moved by projectSegments.
     */
    private int firstProp = 0;
    private int lastProp = 0;
    /**
     * 64 view distances from buildSineTable. Entry 0 is the far limit for anything drawn, and each
     * scanline slot spans the range between two neighbouring entries.
     */
    private int[] depthTable = null;
    /**
     * Draws the player car body, using the frame that bodyFrames gives for steerState, or a spin
     * animation.
     */
    private Actor2 playerSprite;
    /**
     * Per-car frame ids from the canvas, nine per array and indexed by steer frame; index 4 is
     * played as the straight pose at start.
     */
    private short[] bodyFrames;
    private short[] overlayFrames;
    /**
     * Current steer frame 0 to 8 from steerFrame; 4 is straight ahead.
     */
    private int steerState;
    /**
     * Milliseconds since the intro started, reset in setState(1).
     */
    private int elapsed;
    /**
     * Horizon lift during the intro, growing in 16.16 to 52.0 by the time introTicks runs out.
     */
    private int horizonOffset;
    /**
     * Steer bands for steerFrame, set in setState(1) from handling.
     */
    private int steerThreshold1;
    private int steerThreshold2;
    private int steerThreshold3;
    private int steerThreshold4;
    /**
     * Milliseconds since nextStage was set. For 2000 ms the steer frame follows it, and then the
     * result step advances.
     */
    private int resultTime;
    /**
     * Camera position along the track, 0.8 (52428) behind the car and wrapped into the board
     * length by updateCamera.
     */
    private int trackPos = 0;
    /**
     * Segment index of the car, copied by updateCamera for computeSteerSum.
     */
    private int carSegment = 0;
    /**
     * Collision smoke. smokeBehind makes paintScene draw its first three frames before the car
     * body instead of after it.
     */
    private boolean smokeBehind = false;
    private int smokeX = 0;
    private int smokeY = 0;
    private Actor2 smokeSprite;
    private Actor2 exhaustSprite;
    private Actor2 sparkSprite;
    private Actor2 wheelSprite;
    private Actor2 shadowSprite;
    private Actor2 lightSprite;
    private Actor2 dustSprite;
    private Actor2 overlaySprite;
    private Actor2 nitroSprite;
    /**
     * Spin animation ids for turning left and right, from getCarClass and getCarEngine of the
     * selected car.
     */
    private short turnLeftAnim;
    private short turnRightAnim;
    /**
     * View rectangle. The constructor sets it from the canvas, with 16 px at the bottom left for
     * the status bar.
     */
    private static int viewLeft;
    private static int viewTop;
    private static int screenWidth;
    private static int viewHeight;
    private static int viewCenterX;
    /**
     * Current screen state. setState is the only writer.
     */
    private int state;
    /**
     * State waiting for the fade-out to finish, or -1. queueState sets it and tick applies it.
     */
    private int pendingState;
    /**
     * Set by finishRace on a career win. State 15 reads them to choose the next screen.
     */
    private boolean newRaceCompleted = false;
    private boolean cupCompleted = false;
    // Active modal overlay, 0 = none
    private int menuState;
    /**
     * Step of the raceType 7 challenge, 0 before it starts and 1 to 6 during it. The HUD shows it
     * as step of 6.
     */
    public int challengeStep;
    /**
     * Set when nitro fires during challenge step 6, so that onChallengeEvent can complete that
     * step.
     */
    private boolean challengeActive;
    // Selected entry of the open menu overlay
    private int menuCursor;
    /**
     * Pause menu and options entries as text ids, created the first time the pause menu opens from
     * no overlay.
     */
    private short[] pauseItems;
    private short[] options;
    private int raceType;
    private byte segmentCount;
    /**
     * Bit 0 counts a lap when the position wraps around. Bit 1 makes the board non-looping, with
     * start and finish taken from spawn kinds 21 and 22 and racers mirrored.
     */
    private byte lapMode;
    /**
     * Start and finish positions along the board, and the segments that contain them.
     */
    private int startPosition;
    private int startLane;
    private int finishPosition;
    private int finishLane;
    /**
     * Heading of the player's lane, from atan2 of the lane vector in updateRacerSteer.
     */
    private int startPhase;
    /**
     * Car heading: startPhase plus cameraVelocityY plus the car's lean, normalized.
     */
    private int currentAngle;
    /**
     * Scratch boxes that fillRacerBounds fills for the two actors of a collision test.
     */
    private int[] boundsA = new int[4];
    private int[] boundsB = new int[4];
    /**
     * Camera jitter in pixels for three axes. Index 0 shifts both the background and the road
     * sideways.
     */
    private int[] cameraOffset2 = {0, 0, 0};
    private Actor car;
    /**
     * Pool of MAX_BLOCKS actors. findFreeRacer hands out the first inactive one.
     */
    private Actor[] blocks;
    /**
     * 100 prop rows of 10 ints: 0 image id (-1 when free), 1 draw type, 2 track position, 3
     * lateral offset, 4 scanline, 5 clip, 6 depth, 7 and 8 screen x and y, 9 the lane that queued
     * it.
     */
    private int[][] frameTable;
    /**
     * The same actors as blocks, first in reverse order and then sorted by track position on every
     * update.
     */
    private Actor[] activeUnits;
    /**
     * The player and the opponents, sorted by rank. It is created once, with room for the
     * opponents plus one.
     */
    private Actor[] standings;
    /**
     * Nearest flag 4 actors ahead and behind the player, set by updateRankings.
     */
    private Actor opponentAhead;
    private Actor opponentBehind;
    /**
     * Nearest racers ahead and behind the player, set by updateRankings and marked in paintScene
     * when hints are on.
     */
    private Actor racerAhead;
    private Actor racerBehind;
    /**
     * Boost energy in 16.16, from 0 to 100.0 (6553600). update refills it while car.isMoving() is
     * false and drains it otherwise. handleKey fires nitro only above 50.0, and paintHud shows it
     * as ten frames and a clipped bar.
     */
    private int nitroEnergy;
    /**
     * Set on the first racing tick with the car moving and nitro in stock, and cleared together
     * with cameraOffset2 once the car stops.
     */
    private boolean locked;
    /**
     * Player's best lap time, -1 until a lap after the first crossing is timed.
     */
    private int bestLapTime;
    private byte lapCount;
    /**
     * Highest bonus score so far, recorded by finishRace.
     */
    private int bestDrop;
    /**
     * Milliseconds left for the lap-finished box.
     */
    private int lapMessageTimer;
    private int lastLapTime;
    private Board board;
    /** Axis-aligned bounding box of each segment. */
    private Region[] regions;
    /**
     * Parallel arrays, one entry per spawn point in the track file: lateral offset, track
     * position, segment, kind, and whether a one-time kind has already spawned.
     */
    private int[] spawnOffsets;
    private int[] spawnPositions;
    private short[] spawnLanes;
    private byte[] spawnKinds;
    private boolean[] spawnDone;
    /**
     * Milliseconds left in raceType 3, counted down only while racing.
     */
    private int timeRemaining;
    /**
     * Steering accumulator in 16.16. Held input moves it at topSpeed per unit of scaled time,
     * release pulls it back at braking, and it stays within plus or minus effectiveMax.
     */
    private int cameraTargetY;
    /**
     * -(cameraTargetY / 8). getTimer returns it, and updateRacerSteer eases cameraVelocityY toward
     * it.
     */
    private int targetVelocityY;
    /**
     * Turn rate that chases targetVelocityY, at most 80 or 200 units per ms of change.
     */
    private int cameraVelocityY;
    /**
     * Only its reciprocal, inverseAcceleration, is used here: lean from a turn is multiplied by it
     * when the held side matches the turn.
     */
    private int acceleration;
    private int inverseAcceleration;
    /**
     * From canvas.getTopSpeed, then scaled by 0.7 in setState(1). update uses it as the rate at
     * which held steering moves cameraTargetY.
     */
    private int topSpeed;
    /**
     * Caps cameraTargetY through effectiveMax, divides it into the steering step, and sets the
     * steerFrame bands.
     */
    private int handling;
    /**
     * Rate at which cameraTargetY returns to 0 when neither side is held.
     */
    private int braking;
    /**
     * Grows by 1.0 per unit of scaled time while one side is held, restarting from 0 when the side
     * changes, and drops to 0 on release.
     */
    private int cameraAnchor;
    /**
     * Per gear, the speed at which the needle starts moving, and the reciprocal of that gear's
     * speed band, so the needle reaches 1.0 at the gear limit.
     */
    private int[] gearMinSpeed;
    private int[] gearSpeedScale;
    /**
     * Smoothed sideways drift from turning, eased toward the lean target each tick.
     */
    private int leanDrift;
    /**
     * Target of the lock-on. focusState 1 aims for 2000 ms and focusState 2 holds the lock for
     * 3000 ms. focusHold counts the time spent.
     */
    private Actor focusSprite;
    private int focusTimer;
    private int focusHold;
    private int focusState;
    /**
     * Bit 0 for left input and bit 1 for right, rebuilt on each key event outside bonus mode.
     */
    private int focusMask;
    private int[] spriteOffset = new int[2];
    /**
     * Record rows for the loading panel: text ids and their formatted values, built in
     * setState(0).
     */
    private short[] iconIds;
    private TextBuffer[] buttons;
    /**
     * Sum of bonus scores over 200, shown in the results.
     */
    private int points;
    private static int[][] segmentCorners = new int[4][4];
    /**
     * Number of filled slots in entities, at most 4.
     */
    private int activeEntityCount;
    private short checkpointsPassed;
    /**
     * Milliseconds of highlight after a smash. paintHud flashes the panel border while the low
     * byte is above 100.
     */
    private int warningState;
    /**
     * Sum of smash points shown in raceType 4; stageScore counts the smashes.
     */
    private short stageNumber;
    private TextBuffer targetText;
    private int stageScore;
    private static int loadingOffsetY;
    private Actor[] entities = new Actor[4];
    /**
     * Bitmask selecting which flagTable entries advanceLoad loads, built by initFlags.
     */
    private long featureFlags;
    /**
     * Loader pacing: ms before the next pass, next flagTable entry, and current tick-driven
     * loading step.
     */
    private int loadWait;
    private int loadIndex;
    private int loadStep;
    /**
     * Nitro stock. Outside career mode it is 1; the challenge's step 3 sets it to 2.
     */
    private int nitroCount;
    /**
     * -1 means no countdown is running. The values 0 to 2 are its phases.
     */
    private byte countdownPhase = -1;
    private Actor2 countdownSprite;  // countdown animation; racing starts once it has stopped
    /**
     * Milliseconds, 0 to 1250, that slide the countdown sprite in and back out.
     */
    private int countdownSlide;
    /**
     * fillRacerBounds reads these three tables as four bounds offsets each, one table per group of
     * actor kinds: kinds 10 and 15, kinds 13, 14 and 16 to 18, and any other kind.
     */
    private static final int[] wideBounds = {-29491, -9830, 29491, 9830};
    private static final int[] smallBounds = {-9830, -9830, 9830, 9830};
    private static final int[] defaultBounds = {-22937, -16384, 22937, 16384};
    /**
     * Shake time left in 16.16 scaled time, starting at 32768. While positive, cameraOffset2 is
     * jittered.
     */
    private int shakeTimer;
    /**
     * Set by updateStartSpeed to 0.05 times the clamped impact strength.
     */
    private int angleY;
    /**
     * Set when the car first leaves the road band while entities exist, so only one entity is
     * released until clearDirty.
     */
    private boolean dirty;
    /**
     * Lean multiplier by |direction| 0 to 3: 0, 1.0, 1.2 and 1.4.
     */
    private static final int[] scaleTable = {0, 65536, 78643, 91750};
    /**
     * Traffic density from canvas.getCurrentBonus. aimDistance is its reciprocal and scales both
     * spawn delays.
     */
    private int aimX;
    /**
     * Cap on traffic actors of exclusive kinds, checked against trafficCount in findFreeRacer.
     */
    private int trafficLimit;
    private int aimDistance;
    /**
     * Traffic gate. While bit 0 is set, update spawns no traffic; raceType 4, zero density and
     * checkpoint spawns set it.
     */
    private int aimAngle;
    /**
     * Time and distance countdowns to the next traffic spawn.
     */
    private int trafficTimer;
    private int trafficDistance;
    /**
     * Set by updateRankings when a flag 1 actor is about 10.0 ahead or 7.0 behind. aimLocked
     * blocks traffic spawns.
     */
    private boolean aimLocked;
    private boolean aimReady;
    /**
     * Number of checkpoint spawn points, counted while loading.
     */
    private int checkpointCount;
    private int trafficCount;
    /**
     * Changed by incrementRacersLeft and decrementRacersLeft. The knockout panel and popup read
     * it.
     */
    private int racersLeft;
    /**
     * HUD slide offset in 16.16 pixels, added to the x of the gauge and the energy bar, and
     * counted down to 0 by updateTimers.
     */
    private int hudSlide;
    /**
     * Sideways push in 16.16 after the player hits a flag 4 actor, decaying toward 0 in update.
     */
    private int bounceSpeed;
    /**
     * Negative delay in 16.16 before the race-type panels appear, counted up to 0 by updateTimers.
     */
    private int hudDelay;
    /**
     * Energy bar and gauge rectangles as x, y, width and height, set by layoutScreen.
     */
    private int[] energyRect = new int[4];
    private int[] gaugeRect = new int[4];
    /**
     * 4000 ms cycle. In raceType 0 its halves alternate the lap counter and race position panels.
     */
    private int dayTimer = 4000;
    /**
     * Position of the bottom-left label used by the lap counter, race position and challenge step
     * text.
     */
    private static int labelX;
    private static int labelY;
    /**
     * Distance from the right edge for the compact lap counter of raceType 2.
     */
    private static int labelRightOffset;
    /**
     * HUD pieces to draw in the next paintHud, one bit each. paint clears every bit at the end of
     * each frame.
     */
    private int dirtyFlags;
    /**
     * Sprite 234, shown over the energy bar for ambienceLeft ms after an energy milestone.
     */
    private Actor2 ambience;
    private int ambienceLeft;
    /**
     * Which of the lap counter (0x100) and race position (0x200) bits is the current panel, or 0.
     * updateTimers picks it per race type, and addFlags(-1) keeps only this one of the two.
     */
    public int bossLevel;
    /**
     * Text of the centred message box, shown for messageTimer ms after showPopup.
     */
    private TextBuffer messageText;
    private int messageTimer;
    /**
     * Phase of the floating popup: 0 none, 1 hold, 2 drift, 3 fall. chainIndex holds the ms left
     * in the phase.
     */
    private int bonusType;
    private int chainIndex;
    private int popupValue;
    /**
     * Popup y in 16.16 pixels. beginPhase starts it at 75.0.
     */
    private int popupY;
    /**
     * Fall speed of popup type 3, growing each frame.
     */
    private int chainMiss;
    /**
     * Popup style: 0 plain number, 1 text 240 with the value, 2 the number with a plus sign.
     */
    private int popupType;
    /**
     * True during bonus mode, which ends through checkTimer, resetHold or the end conditions in
     * update.
     */
    private boolean bonusActive;
    /**
     * Milliseconds since bonus mode ended, or -1. While it is non-negative the meter stays drawn;
     * update returns it to -1 after 1000 ms.
     */
    private int lastCheckpoint = -1;
    /**
     * 300 ms blink cycle. During bonusDelay the meter shows only in the half above 150.
     */
    private int meterBlink;
    /**
     * Grace time after bonus mode starts, during which bonusDir does not move and the held sides
     * are not read.
     */
    private int bonusDelay;
    /**
     * Meter needle from -1.0 to 1.0 in 16.16. Reaching 1.0 in either direction ends the bonus.
     */
    private int bonusDir;
    /**
     * Drift direction of the needle, +1 or -1, picked at random when bonus mode starts.
     */
    private int bonusSign;
    /**
     * Sides held during bonus mode, read by update to push the needle back.
     */
    private boolean steerLeftHeld;
    private boolean steerRightHeld;
    /**
     * True while |bonusDir| is at most 0.5. It doubles the score gain and picks fill sprite 143.
     */
    private boolean bonusStarted;
    /**
     * Bonus score accumulator; bonusPhase >> 12 is the shown value.
     */
    private int bonusPhase;
    /**
     * Result of the race: 0 still running, 1 won, 2 lost.
     */
    private int nextStage;
    /**
     * Dialog slide phase 0 to 4, driven by tick and by confirm presses in handleKey.
     */
    private int phaseIndex;
    /**
     * Dialog rows of portrait id and text id, with the current row and the row count.
     */
    private short[][] dialogPages;
    private int dialogPage;
    private int dialogPageCount;
    /**
     * Current screen within the row, the screen count, and the lines per screen.
     */
    private int dialogLine;
    private int dialogScreens;
    private int dialogLinesPerScreen;
    /**
     * Panel height in pixels: the tallest portrait on any row, or 48 when none has one.
     */
    private int dialogHeight;
    /**
     * Text panel x in 16.16, or its y in raceType 7, sliding in from off screen.
     */
    private int dialogX;
    /**
     * Portrait x in 16.16, sliding in from -dialogPortraitWidth. dialogPortrait is the portrait's
     * animation id.
     */
    private int dialogPortraitX;
    private int dialogPortraitWidth;
    /**
     * 151 means no portrait, 218 is the entry animation and 217 the exit animation.
     */
    private int dialogPortrait;
    private Actor2 dialog;
    private static final int CHALLENGE_ACTOR_TYPE = Reloadable.opponentCars[1];
    /**
     * Set by triggerChallenge once the current challenge step's goal is met. Each new step clears
     * it.
     */
    private boolean canAdvance;
    /**
     * Countdown before a completed challenge step advances; it keeps counting only while
     * non-negative.
     */
    private int challengeTimer;
    /**
     * Actor that step 5 spawns 5.0 behind the player, released by triggerChallenge.
     */
    private Actor challengeActor;
    /**
     * Text id in message slot 0, or -1 when none is shown.
     */
    private int shownMessage;
    /**
     * Y of the challenge message strip in 16.16. It is hidden at -35.0 (-2293760) and fully shown
     * at 0.
     */
    private int dialogY;
    /**
     * 0 sliding in, 1 shown, 2 sliding out.
     */
    private int messageState;
    /**
     * Message id waiting for the strip to hide, or -1.
     */
    private int pendingMessage;
    /**
     * Title text id and (label id, value) rows of the results table, filled by finishRace.
     */
    private int resultTitle;
    private int[][] resultStats;


    /**
     * Reads a count byte, then count tables of 64 shorts each. Tables 0 to 3 go to the four static
     * line tables in order, and any further table is read and dropped. The tables are static, so
     * every instance shares the last load.
     */
    private final void loadTileSets() {
        try {
            DataInputStream dataStream = new DataInputStream(this.canvas.getResources().open(186));
            byte count = dataStream.readByte();
            for (int n = 0; n < count; ++n) {
                final short[] array = new short[64];
                for (int i = 0; i < 64; ++i) {
                    array[i] = dataStream.readShort();
                }
                switch (n) {
                    case 0:
                        lineWidths = array;
                        break;

                    case 1:
                        lineOffsets = array;
                        break;

                    case 2:
                        stripeWidths = array;
                        break;

                    case 3:
                        stripeOffsets = array;
                        break;
                }
            }
            dataStream.close();
        } catch (IOException ex) {
        }
    }

    public final boolean isRacing() {
        return this.state == STATE_RACING;
    }

    public final int getRaceType() {
        return this.raceType;
    }

    public final byte getVariant() {
        return this.lapMode;
    }

    public final int getTimer() {
        return targetVelocityY;
    }

    /**
     * Starts aiming at focusSprite: state 1 for 2000 ms. update cancels it if the target moves out
     * of range and moves to the locked state 2 when the time runs out. dustSprite must already
     * exist, so this is only valid after loading step 9.
     */
    public final void setFocus(final Actor focusSprite) {
        this.focusSprite = focusSprite;
        this.focusState = 1;
        this.focusTimer = 2000;
        this.focusHold = 0;
        this.dustSprite.active = true;
    }

    /**
     * triggerChallenge must be checked before the fields are cleared, because its condition reads
     * focusState and focusHold.
     */
    public final void reset() {
        if (this.raceType == 7 && this.challengeStep == 5 && this.focusState == 2 && this.focusHold > 0) {
            this.triggerChallenge();
        }
        this.focusSprite = null;
        this.focusState = 0;
        this.focusTimer = 0;
        this.focusHold = 0;
        this.dustSprite.active = false;
        this.shadowSprite.active = false;
    }

    public final boolean isActive() {
        return this.focusState != 0;
    }

    public final boolean isLocked() {
        return this.focusState == 2;
    }

    public final boolean isInitialized() {
        return this.boostActive;
    }

    /**
     * True when input bit n is held and the opposite one is not; for n == 1 the opposite is 2, and
     * for any other n it is 1. Holding both sides therefore counts as neither.
     */
    private boolean hasFlag(final int n) {
        final int n2 = (n == 1) ? 2 : 1;
        return (this.focusMask & n) != 0 && (this.focusMask & n2) == 0;
    }

    /**
     * Puts the player car into animation 11. update calls it when bonus mode ends and on a fatal
     * hit.
     */
    private void updateHud() {
        this.car.setAnim(11);
    }

    /**
     * Stores the actor in the first empty of the four slots. At four entities the call is ignored.
     */
    public final void addEntity(final Actor actor) {
        if (this.activeEntityCount >= 4) {
            return;
        }
        for (int i = 0; i < 4; ++i) {
            if (this.entities[i] == null) {
                this.entities[i] = actor;
                break;
            }
        }
        ++this.activeEntityCount;
    }

    /**
     * Clears the slot that holds this actor and lowers the count.
     */
    public final void removeEntity(final Actor actor) {
        for (int i = 0; i < 4; ++i) {
            if (this.entities[i] == actor) {
                this.entities[i] = null;
                break;
            }
        }
        --this.activeEntityCount;
    }

    public final Actor[] getEntities() {
        return this.entities;
    }

    /**
     * pendingState starts at -1 so that it differs from every real state, including 0.
     */
    public GameScreen2(final GameCanvas gameCanvas) {
        super(gameCanvas);
        this.pendingState = -1;
        this.raceType = gameCanvas.getCurrentRaceType();
        this.lapCount = gameCanvas.getLapCount();
        this.lapMode = gameCanvas.getEventLaps(gameCanvas.getEventIndex());
        this.board = new Board();
        GameCanvas.setFrameVisible(false);
        // Builds the pool of MAX_BLOCKS actors, each told its index, and an equal-size activeUnits
        // array that setState(1) fills.
        if (this.blocks == null) {
            final Actor[] array = new Actor[MAX_BLOCKS];
            for (int i = 0; i < MAX_BLOCKS; ++i) {
                array[i] = new Actor(this);
                array[i].setIndex(i);
            }
            this.blocks = array;
            this.activeUnits = new Actor[MAX_BLOCKS];
        }

        viewLeft = 0;
        viewTop = 0;
        screenWidth = canvas.getWidth();
        // 16 px are kept below the view for the status bar that paintHud draws at viewHeight.
        viewHeight = canvas.getHeight() - 16;
        viewCenterX = 0 + (screenWidth >> 1);
        viewBottom = viewHeight;
        // layoutScreen reads screenWidth, so the view fields above must be set first.
        this.layoutScreen();
        // Twice the height of sprite 240. paint passes it to drawLoadingAt in state 0.
        loadingOffsetY = Sprites.getSpriteHeight(240, 0) << 1;
        GameCanvas.seedRandom(394758);
    }

    /**
     * The argument is ignored. Both state machines restart at 0, setMenuState first.
     */
    public final void onEnter(final int n) {
        // Closing the overlay first sets the racing soft keys; setState(0) then replaces them with
        // the loading ones.
        this.setMenuState(0);
        this.setState(0);
    }

    /**
     * Maps level index 1, 2 and 3 to 2, 3 and 4, and any other index to 1. The result is used as
     * the race music's sound id.
     */
    final private int getDifficultyLevel() {
        int level = 1;

        switch (canvas.getLevelIndex()) {
            case 1:
                level = 2;
                break;
            case 2:
                level = 3;
                break;
            case 3:
                level = 4;
                break;
        }

        return level;
    }

    private void initFlags() {
        // Bit 64 is always requested. The bits below add the event's scenery, the cars in the race
        // and the race type's extras.
        this.featureFlags = 64L;

        byte vkind = canvas.getEventType();

        this.colorRuns = new int[48];
        // Each variant kind 0 to 3 adds one bit and sets both colors. Any other kind adds no bit
        // and leaves stripeColor and roadColor as they were.
        if (vkind == 1) {
            featureFlags |= 0x100L;
            this.stripeColor = 7108156;
            this.roadColor = 9213001;
        } else if (vkind == 0) {
            featureFlags |= 0x80L;
            this.stripeColor = 7757903;
            this.roadColor = 9861735;
        } else if (vkind == 2) {
            featureFlags |= 0x200L;
            this.stripeColor = 6118749;
            this.roadColor = 7895160;
        } else if (vkind == 3) {
            featureFlags |= 0x400L;
            this.stripeColor = 7049024;
            this.roadColor = 10006664;
        }

        // Adds the selected car's mask bits so its sprites are loaded.
        this.featureFlags |= canvas.getCarMinPosition(canvas.getSelectedCar());
        // This bit is added only when checkpointCount is already positive when initFlags runs.
        if (this.checkpointCount > 0) {
            featureFlags |= canvas.getCarMaxPosition(4);
        }

        // Shuffled before getShuffledCars is read below, so the masks match the cars that appear.
        canvas.shuffleCars();

        final int[] extraIds = canvas.getCurrentExtras();
        final int[] bonusIds = GameCanvas.getShuffledCars();
        for (int n = 0; n < extraIds.length; ++n) {
            featureFlags |= canvas.getCarMaxPosition(extraIds[n]);
        }
        for (int n2 = 0; n2 < bonusIds.length; ++n2) {
            featureFlags |= canvas.getCarMaxPosition(bonusIds[n2]);
        }
        // raceType 4 returns here, so it never gets the raceType 6 or 7 bits.
        if (this.raceType == 4) {
            this.featureFlags |= 0x8000L;
            return;
        }
        if (this.raceType == 6) {
            switch (vkind) {
                case 0:
                    this.featureFlags |= 0x800L;
                    break;
                case 1:
                    this.featureFlags |= 0x1000L;
                    break;
                case 2:
                    this.featureFlags |= 0x2000L;
                    break;
                case 3:
                    this.featureFlags |= 0x4000L;
                    break;
            }
            return;
        } else if (this.raceType == 7) {
            // raceType 7 also loads the challenge actor's sprites.
            this.featureFlags |= canvas.getCarMaxPosition(CHALLENGE_ACTOR_TYPE);
        }
    }

    /**
     * Loads one resource per pass. After a pass, loadWait is set to 64 and counts down by
     * elapsed, so the next pass waits until that much time has gone by. Returns true once progress
     * reaches 80.
     */
    private boolean advanceLoad(final int elapsed) {
        final Cache res = canvas.getResources();

        if (loadWait <= 0) {
            int loadedCountPerTick = 0;
            // loads at most one resource this tick
            while (loadedCountPerTick < 1 && loadIndex < canvas.entryCount) {

                // flagTable holds one (id, mask) pair per entry, so entry k sits at 2k and 2k + 1.
                int k = loadIndex << 1;
                int flagId = (int) GameCanvas.flagTable[k];
                long flagFlags = GameCanvas.flagTable[k + 1];
                boolean failed = false;

                // An entry whose mask shares no bit with featureFlags loads nothing but still
                // counts as done and advances loadIndex.
                if ((flagFlags & this.featureFlags) != 0L) {
                    // Entry 146 is the road texture; any other entry with mask bit 4 becomes the
                    // background image.
                    if (flagId == 146) {
                        this.tileImage = Cache.loadImage(flagId);
                        if (tileImage != null) {
                            ++loadedCountPerTick;
                        } else {
                            failed = true;
                        }
                    } else if ((flagFlags & 4L) != 0L) {
                        this.backgroundImage = Cache.loadImage(flagId);
                        if (backgroundImage != null) {
                            ++loadedCountPerTick;
                        } else {
                            failed = true;
                        }
                    } else {
                        if (Sprites.load(res, flagId)) {
                            ++loadedCountPerTick;
                        } else {
                            failed = true;
                        }
                    }
                }
                // A failed entry does not advance loadIndex and ends the pass, so the same entry
                // is tried again on the next pass.
                if (!failed) {
                    ++loadIndex;
                } else {
                    break;
                }
                // Maps the entries done to progress 15..80. For example, 20 of 40 entries gives 15
                // + 65 * 20 / 40 = 47.
                progress = 15 + 65 * loadIndex / canvas.entryCount;

            }
            loadWait = 64;
        } else {
            loadWait -= elapsed;
        }
        return progress == 80;
    }

    // 64-entry table of sin/cos ratios (view distances), stored from the largest angle down: entry 0
    // is the farthest, about 10.4 (the horizon line), and entry 63 the nearest, about 0.27
    private void buildSineTable() {
        // The end angle is atan2(13.0, 1.0) less the start angle, and i / 64 never reaches 1, so
        // the last entry stops one step short of it.
        final int endStep = FixedMath.atan2(851968, 65536) - 17157;
        final int[] depths = new int[64];
        for (int i = 0; i < 64; ++i) {
            final int angle = 17157 + i * endStep / 64;
            // Tangent of the angle, written from the back of the array.
            depths[63 - i] = FixedMath.div(FixedMath.sin(angle), FixedMath.cos(angle));
        }
        this.depthTable = depths;
    }

    private void resetState() {
        // Resets camera motion and the player's effect sprites between phases. It is called in
        // race setup, on a win or loss, and when a retired player finishes.
        this.bonusActive = false;
        this.lastCheckpoint = -1;
        GameCanvas.clearInts(this.cameraOffset2, 0);
        this.shakeTimer = 0;
        this.ambienceLeft = 0;
        this.targetVelocityY = 0;
        this.cameraVelocityY = 0;
        // updateRacerSteer(0) recomputes startPhase from the lane and sets currentAngle again.
        // With delta 0 its step is 0, so cameraVelocityY stays at 0.
        this.currentAngle = this.startPhase;
        this.focusMask = 0;
        this.updateRacerSteer(0);
        this.car.setVisible(false);

        this.nitroSprite.active = false;

        this.exhaustSprite.active = false;

        this.sparkSprite.active = false;

        this.dustSprite.active = false;

        this.wheelSprite.active = false;

        this.shadowSprite.active = false;
    }

    public final void pause() {
        // The pause menu opens only while no overlay is open and the screen is in one of the five
        // race states.
        if (this.menuState == 0 && (this.state == STATE_RACING || this.state == STATE_INTRO || this.state == STATE_COUNTDOWN || this.state == STATE_WON || this.state == STATE_LOST)) {
            this.setMenuState(1);
        }
    }

    public final void resume() {
        // -1 requests every HUD piece except the lower panel fill and the unselected one of the
        // lap counter and race position. 2490368 (0x260000) then adds the panel fill, soft keys
        // and status bar.
        this.addFlags(-1);
        this.addFlags(2490368);
        // Elapsed 0 rebuilds the state's flags without moving any timer.
        this.updateTimers(0);
        // State 0 is entered again only when the screen is already in state 0 and loadStep is not
        // 12.
        if (this.state == 0 && this.loadStep != 12) {
            this.setState(0);
        }
    }

    public final void release() {
        // Passes a mask with every bit set except the lowest two.
        GameCanvas.unloadFlaggedResources(-4L);
        // Frees the race music, sound 1 to 4 by the level (getDifficultyLevel).
        this.canvas.getSoundPlayer().release(this.getDifficultyLevel());

        // Both texts were allocated in loading step 0.
        GameCanvas.freeText(this.messageText);

        GameCanvas.freeText(this.targetText);
        canvas.requestGarbageCollection(false);
    }

    @Override
    public final void tick(int elapsedMs)
    {
        // While a queued state waits, nothing else runs. Once the fade-out is done the state is
        // applied and a fade-in starts. pendingState is cleared first, so setState may queue
        // another.
        if (pendingState != -1)
        {
            if (GameCanvas.isFadeDone())
            {
                int target = pendingState;
                pendingState = -1;
                GameCanvas.startFadeIn();
                setState(target);
            }
            return;
        }

        // Cheats 2 and 3 act only in state 6, and cheat 2 wins when both are on. Cheat 2 is cleared
        // only in the raceType 7 branch.
        if ((canvas.isCheatOn(2) || canvas.isCheatOn(3)) && state == 6)
        {
            if (canvas.isCheatOn(2))
            {
                // raceType 7 finishes at once through finishRace, without a state change.
                if (raceType == 7)
                {
                    canvas.clearCheat(2);
                    finishRace(true);
                }
                else
                {
                    // nextStage 1 makes advanceResultStep move state 6 to the win state 8. After
                    // that state is no longer 6, so this branch stops running.
                    nextStage = 1;
                    advanceResultStep();
                }
            }
            else if (canvas.isCheatOn(3))
            {
                canvas.clearCheat(3);
                nextStage = 2;
                advanceResultStep();
            }
        }

        // While a menu overlay is open, only timers run; the state machine is skipped.
        if (menuState != 0)
        {
            updateTimers(elapsedMs);
            return;
        }

        switch (state)
        {
            case 0:
            case 2:
                // The loader advances one loadStep per tick, and only while no fade is running.
                // Setting progress to 100 in case 12 ends loading, because this check then fails.
                if (progress < 100 && !canvas.isFading())
                {
                    switch (loadStep)
                    {
                        case 0:
                            // These two buffers are freed by release and by setState(0).
                            messageText = GameCanvas.allocText();
                            targetText = GameCanvas.allocText();
                            progress = 3;
                            // Steps 0, 1, 3 and 5 to 11 each take one tick and only move progress
                            // along the bar.
                            loadStep++;
                            break;
                        case 1:
                            progress = 5;
                            loadStep++;
                            break;
                        case 2:
                        {
                            // Reads the track data from its resource.
                            try
                            {
                                short trackId = canvas.getCurrentTrack();
                                Cache assets = canvas.getResources();
                                // Clears spans from an earlier load, so a reload does not append
                                // to them.
                                board.clear();
                                DataInputStream mapIn = new DataInputStream(assets.open(trackId));
                                // scratchPoint and segmentCorners are static scratch buffers shared
                                // by every instance. Loading must not overlap between screens.
                                final int[] tmp = scratchPoint;
                                final int[][] mat = segmentCorners;

                                segmentCount = mapIn.readByte();
                                segmentHeights = new int[segmentCount];
                                lanePropFlags = new short[segmentCount];
                                trackTextures = new int[segmentCount];
                                regions = new Region[segmentCount];

                                for (int seg = 0; seg < segmentCount; seg++)
                                {
                                    // Segment record layout: int x, int z, short angle, byte
                                    // flags, short raw id, then int height and short prop flags.
                                    // That is 19 bytes per segment, read in exactly this order.
                                    int translateX = mapIn.readInt();
                                    int translateZ = mapIn.readInt();
                                    short angle = mapIn.readShort();
                                    byte flags = mapIn.readByte();
                                    boolean mirror = (flags & 1) != 0;
                                    short rawId = mapIn.readShort();
                                    // The raw id from the file is mapped to a texture id before
                                    // use.
                                    short textureId = Lookup.indexMap[rawId];
                                    trackTextures[seg] = textureId;

                                    // The calls run in this order for each segment. angle is in
                                    // whole units and is shifted into 16.16 before the rotation
                                    // about the y axis.
                                    matrix.setIdentity();
                                    GameCanvas.translateMatrix(matrix, translateX, 0, translateZ);
                                    if (mirror)
                                    {
                                        GameCanvas.scaleMatrix(matrix, -65536, 65536, 65536);
                                    }
                                    GameCanvas.rotateMatrix(matrix, -(angle << 16), 0, 65536, 0);

                                    segmentHeights[seg] = mapIn.readInt();
                                    lanePropFlags[seg] = mapIn.readShort();

                                    // Each section point is x, y, z plus an overlap in [3]. The
                                    // point is moved into world space and added to the board as a
                                    // span tagged with this segment.
                                    int[][] overlapPoints = canvas.getSectionPoints(textureId);
                                    for (int i = 0; i < overlapPoints.length; i++)
                                    {
                                        System.arraycopy(overlapPoints[i], 0, tmp, 0, 3);
                                        // w = 1.0, so the matrix's translation is applied to the
                                        // point.
                                        tmp[3] = 65536;
                                        GameCanvas.transformMatrix(matrix, tmp);
                                        int overlap = overlapPoints[i][3];
                                        if (mirror)
                                        {
                                            // A mirrored segment flips the overlap's sign along
                                            // with its x.
                                            overlap = -overlap;
                                        }
                                        board.addSpan(tmp[0], tmp[1], tmp[2], overlap, flags, seg);
                                    }

                                    int[] extents = canvas.getSectionInfo(textureId);
                                    // extents is read as [minX, minZ, maxX, maxZ] in local space.
                                    // All four corners are transformed because after rotation any
                                    // corner can be the extreme one. The min and max then give an
                                    // axis-aligned box in world space. The corners lie in the
                                    // y = 0 plane, so the region ignores height.
                                    mat[SEG_TOP_LEFT][0] = extents[0];
                                    mat[SEG_TOP_LEFT][1] = 0;
                                    mat[SEG_TOP_LEFT][2] = extents[1];
                                    mat[SEG_TOP_LEFT][3] = 65536;
                                    mat[SEG_BOTTOM_LEFT][0] = extents[0];
                                    mat[SEG_BOTTOM_LEFT][1] = 0;
                                    mat[SEG_BOTTOM_LEFT][2] = extents[3];
                                    mat[SEG_BOTTOM_LEFT][3] = 65536;
                                    mat[SEG_TOP_RIGHT][0] = extents[2];
                                    mat[SEG_TOP_RIGHT][1] = 0;
                                    mat[SEG_TOP_RIGHT][2] = extents[1];
                                    mat[SEG_TOP_RIGHT][3] = 65536;
                                    mat[SEG_BOTTOM_RIGHT][0] = extents[2];
                                    mat[SEG_BOTTOM_RIGHT][1] = 0;
                                    mat[SEG_BOTTOM_RIGHT][2] = extents[3];
                                    mat[SEG_BOTTOM_RIGHT][3] = 65536;
                                    GameCanvas.transformMatrix(matrix, mat[SEG_TOP_LEFT]);
                                    GameCanvas.transformMatrix(matrix, mat[SEG_BOTTOM_LEFT]);
                                    GameCanvas.transformMatrix(matrix, mat[SEG_TOP_RIGHT]);
                                    GameCanvas.transformMatrix(matrix, mat[SEG_BOTTOM_RIGHT]);
                                    Region region = new Region();
                                    regions[seg] = region;
                                    region.minX = Math.min(
                                            Math.min(mat[SEG_TOP_LEFT][0], mat[SEG_BOTTOM_LEFT][0]),
                                            Math.min(mat[SEG_TOP_RIGHT][0], mat[SEG_BOTTOM_RIGHT][0]));
                                    region.minZ = Math.min(
                                            Math.min(mat[SEG_TOP_LEFT][2], mat[SEG_BOTTOM_LEFT][2]),
                                            Math.min(mat[SEG_TOP_RIGHT][2], mat[SEG_BOTTOM_RIGHT][2]));
                                    region.maxX = Math.max(
                                            Math.max(mat[SEG_TOP_LEFT][0], mat[SEG_BOTTOM_LEFT][0]),
                                            Math.max(mat[SEG_TOP_RIGHT][0], mat[SEG_BOTTOM_RIGHT][0]));
                                    region.maxZ = Math.max(
                                            Math.max(mat[SEG_TOP_LEFT][2], mat[SEG_BOTTOM_LEFT][2]),
                                            Math.max(mat[SEG_TOP_RIGHT][2], mat[SEG_BOTTOM_RIGHT][2]));
                                }

                                // The board loops unless lapMode bit 1 asks for a point-to-point
                                // track.
                                board.setLooping((lapMode & 2) == 0);
                                int entryCount = board.getSegmentCount();
                                trackHeights = new int[entryCount];
                                int curSeg = -1;
                                int nextSeg = -1;
                                int count = 0;
                                int idx = 0;
                                // Each entry interpolates between its segment's height and the
                                // next segment's.
                                for (int e = 0; e < entryCount; e++)
                                {
                                    // When the entry's segment changes, the run of entries in the
                                    // new segment is counted so its height can be spread over
                                    // them.
                                    if (curSeg != board.mapSegmentOf(e))
                                    {
                                        curSeg = board.mapSegmentOf(e);
                                        // The last segment blends toward segment 0.
                                        nextSeg = (curSeg + 1) % segmentCount;
                                        idx = 0;
                                        count = 0;
                                        int probe = e;
                                        while (curSeg == board.mapSegmentOf(probe))
                                        {
                                            probe++;
                                            count++;
                                        }
                                    }
                                    // Height step per entry. For example, heights 0 and 4.0 over 4
                                    // entries give 0, 1.0, 2.0 and 3.0.
                                    int delta = FixedMath.div(
                                            segmentHeights[nextSeg] - segmentHeights[curSeg], count << 16);
                                    trackHeights[e] = segmentHeights[curSeg] + delta * idx;
                                    idx++;
                                }

                                // tmp is reused as the output of project here. This is only safe
                                // because the segment loop that used it has finished.
                                short spawnCount = mapIn.readShort();
                                int[] offsets = new int[spawnCount];
                                int[] positions = new int[spawnCount];
                                byte[] kinds = new byte[spawnCount];
                                short[] lanes = new short[spawnCount];
                                boolean[] done = new boolean[spawnCount];
                                for (int s = 0; s < spawnCount; s++)
                                {
                                    int sx = mapIn.readInt();
                                    int sz = mapIn.readInt();
                                    kinds[s] = (byte) Lookup.indexMap[mapIn.readShort()];
                                    // First segment whose bounding box holds the point, or -1 when
                                    // none does.
                                    byte lane = findLayerAt(sx, sz, -1);
                                    lanes[s] = lane;
                                    // project writes the spawn's lateral offset to tmp[0] and its
                                    // track position to tmp[1].
                                    board.project(tmp, sx, sz, lane);
                                    offsets[s] = tmp[0];
                                    positions[s] = tmp[1];
                                    done[s] = false;
                                }
                                spawnOffsets = offsets;
                                spawnPositions = positions;
                                spawnLanes = lanes;
                                spawnKinds = kinds;
                                spawnDone = done;

                                int start = 0;
                                int finish = board.getLength();
                                // When bit 1 of lapMode is set, the board does not loop. Start and
                                // finish are then the positions of the kind 21 and kind 22 spawn
                                // points instead of 0 and the full board length.
                                if ((lapMode & 2) != 0)
                                {
                                    // A point-to-point track must contain spawn kinds 21 and 22;
                                    // their positions become the start and the finish.
                                    int startIndex = GameCanvas.indexOf(21, spawnKinds);
                                    start = spawnPositions[startIndex];
                                    int finishIndex = GameCanvas.indexOf(22, spawnKinds);
                                    finish = spawnPositions[finishIndex];
                                    // A point-to-point race always has one lap.
                                    lapCount = 1;
                                }
                                startPosition = start;
                                finishPosition = finish;
                                checkpointCount = 0;
                                // checkpointCount counts the spawn points of kind 4 or 5, the
                                // checkpoints.
                                for (int k = 0; k < spawnKinds.length; k++)
                                {
                                    if (spawnKinds[k] == 4 || spawnKinds[k] == 5)
                                    {
                                        checkpointCount++;
                                    }
                                }

                            }
                            catch (IOException ignored)
                            {
                            }
                            // These calls run even after an IOException, so every later step sees
                            // the tile tables and buffers.
                            loadTileSets();
                            // propBase is the first curve entry divided by the 64th, in 16.16.
                            // propSizeScale spreads the remainder up to 1.0 over 63 steps, because
                            // 4128768 is 63 << 16. For example, entries 32 and 64 give A = 32768
                            // (0.5) and B = 32768 / 63, about 520. lineWidths must already hold at
                            // least 64 entries.
                            propBase = FixedMath.div(lineWidths[0] << 16, lineWidths[63] << 16);
                            propSizeScale = FixedMath.div(65536 - propBase, 4128768);
                            // Render buffers: 64 scanline offsets and up to 16 rows. setState(0)
                            // drops them and this step rebuilds them.
                            lineBuffer = new int[64];
                            segLengths = new int[16];
                            segSlopes = new int[16];
                            rowHeights = new int[16];
                            rowWidths = new int[16];
                            // initFlags runs after the spawn count, because it tests
                            // checkpointCount, and before step 4, because advanceLoad reads
                            // featureFlags.
                            buildSineTable();
                            initFlags();
                            progress = 10;
                            loadStep++;
                        }
                        break;
                        case 3:
                            progress = 15;
                            loadStep++;
                            break;
                        case 4:
                            // Stays in this step until advanceLoad reports done. loadWait gets
                            // Integer.MAX_VALUE as a starting value.
                            if (advanceLoad(elapsedMs))
                            {
                                loadWait = Integer.MAX_VALUE;
                                // The view now ends at the top of the gauge sprite loaded in step
                                // 4.
                                viewBottom = canvas.getHeight() - Sprites.getSpriteHeight(235, 0);
                                loadStep++;
                            }
                            break;
                        case 5:
                            // Outside career mode the nitro count is fixed at 1.
                            nitroCount = canvas.isCareerMode() ? canvas.getNitroUpgrade() : 1;
                            progress = 82;
                            loadStep++;
                            break;
                        case 6:
                            progress = 84;
                            loadStep++;
                            break;
                        case 7:
                            progress = 86;
                            loadStep++;
                            break;
                        case 8:
                            progress = 88;
                            loadStep++;
                            break;
                        case 9:
                        {
                            int selectedCar = canvas.getSelectedCar();
                            // Body and overlay frame tables and spin animations of the chosen car.
                            // index 4 of each table is played as the starting pose.
                            bodyFrames = canvas.getCarSpecNames(selectedCar);
                            overlayFrames = canvas.getCarSpecValues(selectedCar);
                            turnLeftAnim = canvas.getCarClass(selectedCar);
                            turnRightAnim = canvas.getCarEngine(selectedCar);

                            // Each effect sprite is created here once and starts inactive; update
                            // and paintScene turn them on as needed.
                            smokeSprite = Sprites.createSprite();
                            smokeSprite.play(112, true, false);
                            smokeSprite.active = false;

                            playerSprite = Sprites.createSprite();
                            playerSprite.play(bodyFrames[4], true, true);

                            overlaySprite = Sprites.createSprite();
                            overlaySprite.play(overlayFrames[4], true, true);

                            // nitroSprite is always created so it is never null; it plays only when
                            // a bonus level exists.
                            if (canvas.getNitroUpgrade() > 0)
                            {
                                nitroSprite = Sprites.createSprite();
                                nitroSprite.play(121, true, true);
                                nitroSprite.active = false;
                            } else
                                nitroSprite = Sprites.createSprite();

                            exhaustSprite = Sprites.createSprite();
                            exhaustSprite.play(101, false, true);
                            exhaustSprite.active = false;

                            sparkSprite = Sprites.createSprite();
                            sparkSprite.play(130, false, true);
                            sparkSprite.active = false;

                            dustSprite = Sprites.createSprite();
                            dustSprite.play(131, false, true);
                            dustSprite.active = false;

                            // wheelSprite, lightSprite and countdownSprite only get animations
                            // later, in paintScene and setState(5).
                            wheelSprite = Sprites.createSprite();

                            shadowSprite = Sprites.createSprite();
                            shadowSprite.play(132, false, true);
                            shadowSprite.active = false;

                            lightSprite = Sprites.createSprite();

                            countdownSprite = Sprites.createSprite();

                            progress = 90;
                            loadStep++;
                            break;
                        }
                        case 10:
                        {
                            // Prepares the race music by its level id and keeps it stopped;
                            // setState(1) plays it.
                            canvas.getSoundPlayer().prepare(getDifficultyLevel());
                            canvas.stopSound(getDifficultyLevel());
                            progress = 93;
                            loadStep++;
                        }
                        break;
                        case 11:
                            loadStep++;
                            break;
                        case 12:
                            // advanceResultStep moves state 0 to the record panel (state 2). For
                            // raceType 7 it fades straight into race setup.
                            progress = 100;
                            advanceResultStep();
                            break;
                        // setState(0) sets loadStep to -1, so the loader's first tick lands here
                        // and starts at step 0 with progress 0.
                        default:
                            loadStep = 0;
                            progress = 0;
                            break;
                    }
                }
                // Banners scroll every loading tick, even while fading.
                GameCanvas.updateBanners(elapsedMs);
                break;

            case 3:
                // introTicks is reused here as a 3000 ms duration. horizonOffset grows from 0 to
                // 52.0 (3407872) as the fraction of that time gone by, for example 26.0 at 1500 ms,
                // and the state moves to 4 once the time is reached.
                introTicks = 3000;
                // cameraHeight and the lanes around the car follow the car during the intro too.
                cameraHeight = currentSegmentHeight();
                elapsed += elapsedMs;
                if (elapsed < introTicks)
                {
                    horizonOffset = FixedMath.mul(FixedMath.ratio(0, introTicks, elapsed), 3407872);
                }
                else
                {
                    setState(4);
                }
                updateBoard();
                break;

            case 4:
            case 7:
            case 11:
            {
                // sc is elapsed time in 16.16 with 1024 ms counting as 1.0, so speeds below are
                // units per 1024 ms. For example, 16 ms gives sc = 1024 (1/64), and dialogPortraitX
                // moves 240 / 64 = 3.75 units.
                int sc = elapsedMs << 6;
                // Replays dialogPortrait when the dialog has finished playing frame 218, or when it
                // shows any frame other than 218 or dialogPortrait.
                boolean dialogVisible =
                        (dialog.animation == 218 && !dialog.active) ||
                                (dialog.animation != 218 && dialog.animation != dialogPortrait);
                if (dialogVisible)
                {
                    // Looping the portrait once its entry animation is done makes the portrait the
                    // steady picture.
                    dialog.play(dialogPortrait, true, true);
                }

                dialog.update(elapsedMs);

                // Phases: 0 slides dialogPortraitX up to 0, 1 slides dialogX up to 0, 2 waits for
                // another caller, 3 slides dialogX out to its minimum. Phase 4 waits for the
                // dialog to go inactive, then slides dialogPortraitX to -dialogPortraitWidth and moves to the
                // next phase.
                switch (phaseIndex)
                {
                    case 0:
                        dialogPortraitX += FixedMath.mul(240 << 16, sc);
                        if (dialogPortraitX >= 0)
                        {
                            dialogPortraitX = 0;
                            // Phase 1 starts only after the portrait has arrived.
                            phaseIndex = 1;
                        }
                        break;

                    case 1:
                    {
                        int speed = (raceType == 7) ? 96 << 16 : 500 << 16;
                        dialogX += FixedMath.mul(speed, sc);
                        if (dialogX >= 0)
                        {
                            dialogX = 0;
                            phaseIndex = 2;
                        }
                        break;
                    }

                    case 3:
                    {
                        // With raceType 7 the panel only retracts to -48 at 96 units per 1024
                        // ms; otherwise it leaves the full screen width at 500.
                        int minPos = (raceType == 7)
                                ? -(48 << 16)
                                : -(canvas.getWidth() << 16);
                        int speed = (raceType == 7) ? 96 << 16 : 500 << 16;
                        dialogX -= FixedMath.mul(speed, sc);
                        if (dialogX < minPos)
                        {
                            dialogX = minPos;
                            phaseIndex = 4;
                        }
                        break;
                    }

                    case 4:
                        if (!dialog.active)
                        {
                            dialogPortraitX -= FixedMath.mul(240 << 16, sc);
                            if (dialogPortraitX < -dialogPortraitWidth)
                            {
                                dialogPortraitX = -dialogPortraitWidth;
                                // advanceResultStep leaves state 4 for the countdown or racing,
                                // state 7 for racing with the step's message, and state 11 for the
                                // exit flow.
                                advanceResultStep();
                            }
                        }
                        break;

                }
            }
            break;

            case 5:
                update(elapsedMs);
                break;

            case 6:
                // raceType 7 is the step-by-step challenge. Each case checks the current step's
                // goal, and startChallenge moves to the next step and queues its message.
                if (raceType == 7)
                {
                    // challengeTimer counts down only while non-negative, so a negative value means
                    // the delay has expired.
                    if (challengeTimer >= 0)
                        challengeTimer -= elapsedMs;

                    switch (challengeStep)
                    {
                        case 1:
                            // Step 1 ends once the car is grounded and its lateral value is under
                            // 3.75 (245760).
                            if (car.isGrounded() && car.getLateral() < 245760)
                                startChallenge(2);
                            break;
                        case 2:
                            // Steps 2, 4 and 6 wait for triggerChallenge to set canAdvance and
                            // then for its 5000 ms timer.
                            if (canAdvance && challengeTimer < 0)
                                startChallenge(3);
                            break;
                        case 3:
                            if (challengeTimer < 0)
                            {
                                // The step ends only once trafficCount is 0; until then an even
                                // aimAngle is forced to 3.
                                if (trafficCount == 0)
                                    startChallenge(4);
                                else if ((aimAngle & 1) == 0)
                                    aimAngle = 3;
                            }
                            break;
                        case 4:
                            if (canAdvance && challengeTimer < 0)
                                startChallenge(5);
                            break;
                        case 5:
                            // Step 5 ends when the actor released by triggerChallenge stops
                            // driving.
                            if (canAdvance && !challengeActor.isDriving())
                                startChallenge(6);
                            break;
                        case 6:
                            if (canAdvance && challengeTimer < 0)
                            {
                                nextStage = 1;
                                advanceResultStep();
                            }
                            break;
                    }

                    int sc = elapsedMs << 6;
                    // State 0 raises dialogY to 0 at 70 units per 1024 ms. State 2 lowers it
                    // to a floor of -35.0. Other states leave it unchanged.
                    switch (messageState)
                    {
                        case 0:
                            dialogY += FixedMath.mul(70 << 16, sc);
                            if (dialogY > 0)
                            {
                                dialogY = 0;
                                messageState = 1;
                            }
                            break;

                        case 2:
                            dialogY -= FixedMath.mul(70 << 16, sc);
                            if ((dialogY >> 16) <= -35)
                            {
                                dialogY = -(35 << 16);
                                // The next message is shown only once the strip is fully hidden,
                                // and only while racing.
                                if (pendingMessage != -1 && state == 6)
                                {
                                    showQueuedMessage();
                                }
                            }
                            break;
                    }
                }
                // update runs after the challenge checks in every race type.
                update(elapsedMs);
                break;

            case 8:
            case 9:
            case 10:
                update(elapsedMs);
                // In state 10 the message timer drains over several ticks, then the phase advances.
                if (state == 10)
                {
                    // A checkpoint loss shows the remaining message time before moving on.
                    if (messageTimer > 0)
                        drainMessageTimer(elapsedMs);
                    else
                        advanceResultStep();
                }
                break;

            case 12:
                // Waits for the fade-out begun by setState(12).
                if (!canvas.isFading())
                {
                    if (raceType == 7)
                        setState(15);
                    else
                        setState(13);
                }
                break;

            case 14:
                GameCanvas.updateBanners(elapsedMs);
                break;

            case 15:
                // Sounds are stopped before any screen switch.
                canvas.stopAllSounds();
                if (canvas.isQuickMode())
					GameCanvas.switchScreen(0, 6);
                else if (canvas.isCareerMode())
                {
                    // In career mode, a first boss win goes to screen 22, a newly completed cup to
                    // 23, and otherwise screen 21 or 20, depending on the MtxScene flags.
                    if (raceType == 6 && newRaceCompleted)
                        GameCanvas.switchScreen(0, 22);
                    else if (cupCompleted)
                        GameCanvas.switchScreen(0, 23);
                    else if (MtxScene.isFlagD())
						GameCanvas.switchScreen(0, 21);
                    else if (!MtxScene.isHintShown())
						GameCanvas.switchScreen(0, 21);
                    else
                    {
                        // Clears the hint flag, locks the scene and saves the settings before
                        // switching to screen 20.
                        MtxScene.setHintShown(false);
                        MtxScene.setSceneLocked(true);
                        canvas.saveSettings();
						GameCanvas.switchScreen(0, 20);
                    }
                }
                else
					GameCanvas.switchScreen(0, 6);
                break;
        }

        // lapMessageTimer can go below 0 by up to one frame's time.
        if (lapMessageTimer > 0)
            lapMessageTimer -= elapsedMs;
        // Timers run every tick unless a queued fade or open overlay returned earlier.
        updateTimers(elapsedMs);
    }

    private void update(int ticks)
    {
        // Countdown. Phase 0 waits 1250 ticks, phase 1 runs countdownSprite until it stops, and
        // phase 2 counts countdownSlide back to 0 before returning to -1. Only phase 2 lets the
        // rest of the update run.
        if (this.countdownPhase != -1) {
            switch (this.countdownPhase) {
                case 0: {
                    countdownSlide += ticks;
                    if (countdownSlide > 5 * 250) {
                        countdownSlide = 5 * 250;
                        countdownPhase = 1;
                    }
                    break;
                }
                case 1: {
                    if (countdownSprite.active) {
                        countdownSprite.update(ticks);
                    } else {
                        // On the frame countdownSprite stops, the race state is set and the code falls
                        // through into the full update.
                        countdownPhase = 2;
                        setState(6);
                    }
                    break;
                }
                case 2: {
                    countdownSlide -= ticks;
                    if (countdownSlide < 0) {
                        countdownSlide = 0;
                        countdownPhase = -1;
                    }
                    break;
                }
                default:
                    break;
            }
            // A phase that changed to 2 during this call also lets the update run.
            if (countdownPhase != 2) return;
        }

        // The message box times out here as well as in state 10.
        if (messageTimer > 0) drainMessageTimer(ticks);

        if (raceType == 3) {
            if (state == 6) {
                // raceType 3 counts down only while racing, and running out before all checkpoints
                // are passed is a loss.
                timeRemaining -= ticks;
                if (timeRemaining <= 0) {
                    timeRemaining = 0;
                    if (checkpointsPassed < checkpointCount) {
                        nextStage = 2;
                        advanceResultStep();
                    }
                }
            }
        } else if (raceType == 5) {
            // The gap to blocks[1] is scaled the same way paintHud shows it. Beyond 50.0 either
            // way it decides the duel.
            int sz = FixedMath.mul(blocks[1].getDistanceBehind(), 71670);
            if (sz > (50 << 16)) {
                nextStage = 1;
                advanceResultStep();
            } else if (sz < -(50 << 16)) {
                nextStage = 2;
                advanceResultStep();
            }
        }

        if (nextStage != 0) {
            resultTime += ticks;
            if (resultTime < 2000) {
                // For 2000 ms after the result, the steer frame sweeps as resultTime grows, and
                // flag 1024 stays set on the car.
                steerState = steerFrame(resultTime << 6);
                car.setFlag(1024);
            } else {
                advanceResultStep();
            }
        }

        // Everything below runs only while racing.
        if (state != 6) return;

        // Spawning of traffic along the track
        int scaledTicks = ticks << 6;
        boolean noTraffic = (aimAngle & 1) != 0;
        int playerPosition = car.getPosition();
        int playerSpeed = car.getSpeed();

        int playerMoved = FixedMath.mul(playerSpeed, scaledTicks);
        Board track = car.getBoard();
        // Looks up the track 10.0 (10 << 16) ahead of the player.
        int aheadPosition = track.wrap(playerPosition + 10 * 65536);
        int aheadEntry = track.entryAt(aheadPosition);
        int aheadFlags = track.segmentFlags(aheadEntry);
        // Traffic is held back while a flag 1 actor is near the look-ahead point or when the
        // segment there has flag bit 2.
        boolean spawnAllowed = !aimLocked && (aheadFlags & 2) == 0;

        if (!noTraffic && spawnAllowed) {
            // Below 2.5 (163840) the spawn countdown runs on time. At or above it, the countdown
            // runs on distance driven. Whichever reaches zero first spawns a traffic car and
            // rerolls both.
            if (playerSpeed < 160 * 1024) {
                trafficTimer -= ticks;
            } else {
                trafficDistance -= playerMoved;
            }
            if (trafficTimer <= 0 || trafficDistance <= 0) {
                // Spawns kind 7 traffic at the look-ahead point, at a lateral offset between -1.1
                // and -0.3.
                findFreeRacer(7, -1, aheadPosition, -72089 + canvas.randomRange(0, 52428));
                trafficTimer = randomDelayA(1500, 10000);
                trafficDistance = randomDelayB(786432, 5324800);
            }
        }

        // Camera steering
        int tilt = car.getSpeedFraction();
        int maxSwing = this.handling << 3;

        // The swing limit is handling / tilt, capped at 8 × handling. With a tilt below
        // 1/8 the cap applies. With limit 1.0 and tilt 0.5 the limit is 2.0.
        int effectiveMax;
        if (tilt == 0) {
            effectiveMax = maxSwing;
        } else {
            int swingAtTilt = FixedMath.div(this.handling, tilt);
            effectiveMax = Math.min(swingAtTilt, maxSwing);
        }

        int camTarget = this.cameraTargetY;

        // Flag 1024 with no speed freezes steering input.
        boolean stuck = car.hasFlag(1024) && car.getSpeed() <= 0;
        if (!stuck) {
            // Holding one side moves the target at topSpeed per unit of scaled time; release pulls
            // it back at braking without crossing 0.
            if (this.hasFlag(1)) {
                camTarget -= FixedMath.mul(this.topSpeed, scaledTicks);
                if (camTarget < -effectiveMax) camTarget = -effectiveMax;
            } else if (this.hasFlag(2)) {
                camTarget += FixedMath.mul(this.topSpeed, scaledTicks);
                if (camTarget > effectiveMax) camTarget = effectiveMax;
            } else if (camTarget != 0) {
                if (camTarget > 0) {
                    camTarget -= FixedMath.mul(this.braking, scaledTicks);
                    if (camTarget < 0) camTarget = 0;
                } else {
                    camTarget += FixedMath.mul(this.braking, scaledTicks);
                    if (camTarget > 0) camTarget = 0;
                }
            }
        }

        int worldX    = car.getPosX();
        int leftWall  = car.getLeftWall();
        int rightWall = car.getRightWall();
        // Pushing into a wall keeps only 0.7 of the target, so steering into a wall loses force
        // each tick.
        boolean atRightWall = camTarget > 0 && worldX >= rightWall;
        boolean atLeftWall  = camTarget < 0 && worldX <= leftWall;
        if (atRightWall || atLeftWall) {
            camTarget = FixedMath.mul(camTarget, 45875);
        }

        this.cameraTargetY = camTarget;

        // targetVelocityY is set before car.integrate, so the car steps with this tick's target.
        this.targetVelocityY = -(camTarget >> 3);
        car.integrate();

        // Lateral movement of the player's car
        int steerMove;
        if (this.bonusActive) {
            // In bonus mode the lateral step is 0.03 times bonusDir, with no time scaling.
            steerMove = FixedMath.mul(1966, this.bonusDir);
        } else {
            // Steering is the target over handling, times the speed fraction, times 2.0, times the
            // scaled time.
            int camSteer    = FixedMath.div(this.cameraTargetY, this.handling);
            int playerTilt  = car.getSpeedFraction();
            int steerResult = FixedMath.mul(FixedMath.mul(camSteer, playerTilt), 131072);
            steerMove = FixedMath.mul(steerResult, scaledTicks);
        }

        int swipeFactor = 0;

        int moveDir = car.getDirection();
        if (this.bonusActive) {
            // A bonus that stops turning ends through checkTimer.
            if (moveDir == 0) {
                checkTimer();
            }
        } else {
            int lean;
            if (moveDir == 0) {
                lean = 0;
            } else {
                // The lean grows with speed at 0.148 of it, times the scaleTable factor for
                // |direction|, and points against the turn.
                int ease  = FixedMath.mul(car.getSpeed(), 9709);
                int partB = FixedMath.mul(scaleTable[Math.abs(moveDir)], ease);
                lean = moveDir > 0 ? -partB : partB;
            }
            swipeFactor = FixedMath.mul(lean, scaledTicks);
        }
        // When the input flag agrees with the turn direction, the lean is scaled by
        // inverseAcceleration × 0.8.
        if (moveDir < 0 && this.hasFlag(1) || moveDir > 0 && this.hasFlag(2)) {
            swipeFactor = FixedMath.mul(FixedMath.mul(swipeFactor, this.inverseAcceleration), 52428);
        }
        int smoothFactor;
        if (moveDir == 0) {
            smoothFactor = 14745;
        } else {
            smoothFactor = 49152;
        }
        // A lean target on the other side starts the drift again from 0 instead of easing back
        // across.
        if ((swipeFactor < 0 && this.leanDrift > 0) || (swipeFactor > 0 && this.leanDrift < 0)) {
            this.leanDrift = 0;
        }
        // Ease leanDrift toward swipeFactor without overshooting. The rate is 0.225 with no
        // direction and 0.75 while turning.
        if (this.leanDrift < swipeFactor) {
            this.leanDrift += FixedMath.mul(smoothFactor, scaledTicks);
            if (this.leanDrift > swipeFactor) {
                this.leanDrift = swipeFactor;
            }
        } else if (this.leanDrift > swipeFactor) {
            this.leanDrift -= FixedMath.mul(smoothFactor, scaledTicks);
            if (this.leanDrift < swipeFactor) {
                this.leanDrift = swipeFactor;
            }
        }

        int playerPos = car.getPosX();

        int totalLaneOffset;
        // An airborne car gets half the steering step.
        if (car.isAirborne()) {
            totalLaneOffset = playerPos + (steerMove >> 1);
        } else {
            totalLaneOffset = playerPos + steerMove;
        }

        totalLaneOffset += this.leanDrift + FixedMath.mul(car.getBias(), scaledTicks);

        if (this.bounceSpeed != 0) {
            totalLaneOffset += FixedMath.mul(this.bounceSpeed, scaledTicks);
            if (this.bounceSpeed > 0) {
                // bounceSpeed decays toward zero at 0.6 per unit of scaled time and never crosses
                // zero.
                this.bounceSpeed -= FixedMath.mul(39321, scaledTicks);
                if (this.bounceSpeed < 0) this.bounceSpeed = 0;
            } else {
                this.bounceSpeed += FixedMath.mul(39321, scaledTicks);
                if (this.bounceSpeed > 0) this.bounceSpeed = 0;
            }
        }
        // Lateral velocity is the displacement over the scaled time. The background scrolls by it
        // before the new x is stored.
        car.setVelocity(FixedMath.div(totalLaneOffset - playerPos, scaledTicks));
        this.advanceBackground(car.getVelocity());
        car.setPosX(totalLaneOffset);

        // Outside plus or minus 1.1 the car has flag 2048 set.
        if (totalLaneOffset >= -72089 && totalLaneOffset <= 72089) {
            car.clearFlag(2048);
        } else {
            car.setFlag(2048);
            // activeEntityCount above 0 is taken to mean that some slot is filled, which the probe
            // loop below relies on to stop.
            if (activeEntityCount > 0 && !dirty) {
                dirty = true;
                int slotToAdd   = canvas.randomRange(0, activeEntityCount - 1);
                Actor newEntity = entities[slotToAdd];
                while (newEntity == null) {
                    slotToAdd = (slotToAdd + 1) % entities.length;
                    newEntity = entities[slotToAdd];
                }
                newEntity.release();
            }
        }

        focusUpdate: {
            if (focusTimer > 0) {
                // While aiming, a target that falls behind, gets farther than 4.0 or is more than
                // 0.4 off angle cancels the lock.
                focusHold += ticks;
                focusTimer -= ticks;
                if (focusState == 1) {
                    int dist  = focusSprite.getFocusDist();
                    int angle = Math.abs(focusSprite.getFocusAngle());
                    if (dist < 0 || dist > 256 * 1024 || angle > 26214) {
                        reset();
                        break focusUpdate;
                    }
                }
                if (focusTimer <= 0) {
                    switch (focusState) {
                        case 1: {
                            // Aiming done: the lock holds for 3000 ms with the dust and shadow
                            // sprites showing.
                            focusState = 2;
                            focusTimer = 3000;
                            dustSprite.active = true;
                            shadowSprite.play(132, true, false);
                            break;
                        }
                        case 2: {
                            reset();
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    switch (focusState) {
                        case 1: {
                            dustSprite.update(ticks);
                            break;
                        }
                        case 2: {
                            dustSprite.update(ticks);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        // Boost energy
        if (car.isMoving() && !locked && nitroCount > 0) {
            locked = true;
        } else if (!car.isMoving()) {
            boostActive = false;
            if (locked) {
                locked = false;
                for (int nb = 0; nb < 3; nb++) cameraOffset2[nb] = 0;
            }
            int newEnergy = nitroEnergy;
            // The refill rate is 5.0 per unit of scaled time when MtxScene.lastWon[1] is set, and
            // 0.55 otherwise.
            if (MtxScene.lastWon[1]) {
                newEnergy += FixedMath.mul(327680, scaledTicks);
            } else {
                newEnergy += FixedMath.mul(36044, scaledTicks);
            }
            if (newEnergy >= 6553600) newEnergy = 6553600;

            // milestone3 is 16.66 times 3.0. Crossing 50.0 or this value, or reaching 100.0, shows
            // the ambience sprite for 3000 ms.
            int milestone3 = FixedMath.mul(1091829, 196608);
            if ((nitroEnergy < 3276800 && newEnergy > 3276800)
                    || (nitroEnergy < milestone3 && newEnergy > milestone3)
                    || (nitroEnergy < 6553600 && newEnergy == 6553600)) {
                ambienceLeft = 3000;
            }
            nitroEnergy = newEnergy;
        } else if (!boostActive) {
            // Drains 16.66 per unit of scaled time, so a full 100.0 lasts about 6 s. At 0 the car
            // stops burning nitro.
            nitroEnergy -= FixedMath.mul(1091829, scaledTicks);
            if (nitroEnergy < 0) {
                nitroEnergy = 0;
                car.setNitroBurning(false);
            }
        }

        int speedFraction = car.getSpeedFraction();
        boolean boostAvailable = car.isMoving() && !boostActive;
        // Boost lights up above 0.6 of full speed (39321).
        boolean boostLitUp     = (boostAvailable && speedFraction > (65536 * 6 / 10)) || boostActive;
        // The nitro flame shows while car.isMoving() is true and no bonus boost is active, and
        // animates only once it is already on.
        if (boostAvailable && !nitroSprite.active) {
            nitroSprite.active = true;
        } else if (!boostAvailable && nitroSprite.active) {
            nitroSprite.active = false;
        } else if (boostAvailable) {
            nitroSprite.update(ticks);
        }

        // The wheel sprite follows the same pattern, lit above 0.6 speed or during a bonus boost.
        if (boostLitUp && !wheelSprite.active) {
            wheelSprite.active = true;
        } else if (!boostLitUp && wheelSprite.active) {
            wheelSprite.active = false;
        } else if (boostLitUp) {
            wheelSprite.update(ticks);
        }

        if (boostAvailable) {
            // Jitter grows with the tile index, taken as a fraction of 192.0. An input of 65536
            // shifted up by 6 is a third of it and gives ±2 after the >> 13; 192.0 or more gives ±8.
            int energyFraction = FixedMath.ratio(0, 12582912, car.getOverspeed() << 6);
            for (int cb = 0; cb < 3; cb++) {
                cameraOffset2[cb] = canvas.randomRange(-(energyFraction >> 13), (energyFraction >> 13));
            }
        }

        // Off-track and tilt indicators
        int steerDir = car.getDirection();
        int carX     = car.getPosX();
        boolean liveLeft  = false;
        boolean liveRight = false;
        boolean tipLeft   = false;
        boolean tipRight  = false;

        // A dead car shows no indicators.
        if (!car.isDead()) {
            final int EDGE_MARGIN = 19660;
            // Inside the band, the indicators depend on the car being out of control, bonus mode or hard
            // steering (|direction| of 2 or more above 5.625). Off the band above 1.875, the
            // overhang side lights, and both sides light past 0.3 of overhang.
            if (carX >= -72089 && carX <= 72089) {
                // An out-of-control car that is not locked and is below 0.2 of full speed lights
                // both sides.
                if (car.isOutOfControl() && !car.isLocked() && car.getSpeedFraction() < 13107) {
                    tipRight = true;
                    tipLeft  = true;
                } else if (this.bonusActive) {
                    tipRight = true;
                    tipLeft  = true;
                } else if (steerDir != 0 && car.getSpeed() > 368640) {
                    if (steerDir < -1 && this.hasFlag(1)) {
                        tipLeft = true;
                    } else if (steerDir > 1 && this.hasFlag(2)) {
                        tipRight = true;
                    }
                } else {
                    tipRight = false;
                    tipLeft  = false;
                }
            } else if (car.getSpeed() > 122880) {
                if (carX < -72089) {
                    int overhang = -72089 - carX;
                    liveLeft = true;
                    if (overhang > EDGE_MARGIN) {
                        liveRight = true;
                    }
                } else {
                    int overhang = carX - 72089;
                    liveRight = true;
                    if (overhang > EDGE_MARGIN) {
                        liveLeft = true;
                    }
                }
            }
        }

        boolean offTrack = liveLeft || liveRight;
        boolean tipping  = tipRight || tipLeft;

        // Sparks show while off the band, and exhaust only while tipping on it; the two never show
        // together.
        if (offTrack && !sparkSprite.active) {
            sparkSprite.active = true;
        }
        if (tipping && !offTrack && !exhaustSprite.active) {
            exhaustSprite.active = true;
        }

        if (!offTrack && sparkSprite.active) {
            sparkSprite.active = false;
        }
        if ((!tipping || offTrack) && exhaustSprite.active) {
            exhaustSprite.active = false;
        }

        // Both sprites advance every tick even when inactive.
        exhaustSprite.update(ticks);
        sparkSprite.update(ticks);

        int anchor = this.cameraAnchor;

        int newAnchor;
        if (this.hasFlag(1)) {
            if (anchor > 0) anchor = 0;
            newAnchor = anchor - FixedMath.mul(1 << 16, scaledTicks);
        } else if (this.hasFlag(2)) {
            if (anchor < 0) anchor = 0;
            newAnchor = anchor + FixedMath.mul(1 << 16, scaledTicks);
        } else {
            newAnchor = 0;
        }

        this.cameraAnchor = newAnchor;

        // Sound 9 plays every tick the car is stopped in the race without flag 1024.
        if (state == 6 && car.getSpeed() == 0 && !car.hasFlag(1024)) {
            canvas.playSound(9);
        }

        // Ticks every actor, counts laps and finds the neighbours. The sorts then run on the
        // updated positions.
        updateRankings(ticks);

        sortRacersByDistance();

        if (standings != null) {
            sortRacersByRank();
        }

        // Collisions between racers: each racer is tested against the next three active ones
        Actor[]  units     = activeUnits;
        int      len       = units.length;
        unitLoop:
        for (int ai = 0; ai < len; ai++) {
            Actor a = units[ai];
            // Obstacles (flag 16) are only ever the second actor of a pair.
            if (!a.isActive() || a.hasFlag(16)) continue;
            // Scans forward in the sorted ring, skipping inactive actors, until three active
            // partners are tested or the scan wraps back to a.
            for (int bi = 0, checked = 0; checked < 3; bi++) {
                int bl = ai + bi + 1;
                if (bl >= len) {
                    bl -= len;
                }
                if (bl == ai) {
                    break;
                }
                Actor b = units[bl];
                if (!b.isActive()) continue;

                checked++;

                boolean touching;
                if (a.isMovable() && b.isMovable()) {
                    // 196608 is 3.0. A pair with an actor further behind the player skips contact.
                    final int DEFER_MAX = 3 * 256 * 1024 / 4;
                    if (a.getDistanceBehind() <= DEFER_MAX && b.getDistanceBehind() <= DEFER_MAX) {
                        int dx = a.distanceTo(b);
                        // Only pairs with distanceTo in 0..0.9 and a lateral gap of at most 0.9 go on
                        // to the full bounds test.
                        if (dx <= 58982 && dx >= 0) {
                            int dy = Math.abs(a.lateralTo(b));
                            if (dy <= 58982) {
                                fillRacerBounds(a, boundsA);
                                fillRacerBounds(b, boundsB);
                                // Box test on fillRacerBounds output: indices 1 and 3 come from
                                // board.laneToX of the actor's lane, and 0 and 2 from its getPosX.
                                // Contact needs overlap on both axes.
                                touching = boundsA[1] <= boundsB[3] && boundsB[1] <= boundsA[3]
                                        && boundsA[0] <= boundsB[2] && boundsB[0] <= boundsA[2];
                            } else {
                                touching = false;
                            }
                        } else {
                            touching = false;
                        }
                    } else {
                        touching = false;
                    }
                } else {
                    touching = false;
                }

                if (!touching) continue;

                // Sound 8 and a 250 ms vibration when either actor is an edge.
                if (a.isEdge() || b.isEdge()) {
                    canvas.playSound(8);
                    canvas.vibrate(250);
                }

                // left is always a and right is always b, the later actor in the ring.
                Actor left  = a;
                Actor right = b;

                // A flag 16 racer is hit as an obstacle. The hitter keeps (1 - crash speed loss) of
                // its speed, floored at 0, and the obstacle gets 1.1 times that. At speed 10.0 with
                // a loss of 0.25, that is 7.5 and 8.25.
                if (b.hasFlag(16)) {
                    left.setTouching(true);
                    right.setTouching(true);
                    int speedLoss      = canvas.getCrashSpeedLoss(right.getLaneType());
                    int speedReduction = 65536 - speedLoss;
                    Actor player = car;
                    if (left == player) {
                        // Only a player hitter turns the obstacle's speed loss into a camera
                        // shake, through updateStartSpeed.
                        updateStartSpeed(speedLoss);
                    }
                    int leftJumpSpeed  = Math.max(0, FixedMath.mul(left.getSpeed(), speedReduction));
                    int rightJumpSpeed = Math.max(0, FixedMath.mul(leftJumpSpeed, 72089));
                    left.setSpeed(leftJumpSpeed);
                    right.setSpeed(rightJumpSpeed);
                    // A loss above 0.5 also puts the hitter into animation 6. The obstacle is then
                    // switched to mode 1.
                    if (speedLoss > 32768) {
                        left.setAnim(6, 1);
                    }
                    right.setMode(1);
                    // In raceType 4, each obstacle the player hits scores smash points.
                    if (left == player && raceType == 4) {
                        addSmashPoints(right.getLaneType());
                    }
                } else {
                    int leftWidth   = left.getWidth();
                    int leftLength  = left.getHalfLength();
                    int rightWidth  = right.getWidth();
                    int rightLength = right.getHalfLength();
                    int spacing     = board.getLength();
                    int offsetDifference = right.getOffset() - left.getOffset();
                    // wrap the distance along a looping track
                    if (Math.abs(offsetDifference) > spacing >> 1) {
                        if (offsetDifference > 0) {
                            offsetDifference -= spacing;
                        } else {
                            offsetDifference += spacing;
                        }
                    }

                    left.setTouching(true);
                    right.setTouching(true);

                    // Smoke starts at a contact involving an edge actor, 12 px above right's
                    // screen y, unless smoke is already playing.
                    if ((left.isEdge() || right.isEdge()) && !smokeSprite.active) {
                        // Precedence makes this the average of the two x values: (left.screenX() +
                        // right.screenX()) >> 1.
                        smokeX = left.screenX() + right.screenX() >> 1;
                        if (left.isEdge()) {
                            this.smokeBehind = true;
                            this.smokeY = right.screenY() - 12;
                        } else if (right.isEdge()) {
                            this.smokeBehind = false;
                            this.smokeY = right.screenY() - 12;
                        }
                        smokeSprite.play(112, true, false);
                        smokeSprite.active = true;
                    }

                    // Overlap sideways and a gap along the track means the actors met front to
                    // back; otherwise they met side by side.
                    if (Math.abs(right.getLateral() - left.getLateral()) < leftWidth + rightWidth >> 1
                            && Math.abs(offsetDifference) > leftLength + rightLength >> 1) {
                        // Contact front to back
                        int aX = left.getPosX();
                        int bX = right.getPosX();
                        int aAnim;
                        int bAnim;
                        boolean aLeft;
                        boolean bLeft;
                        // Head-on: left plays 6, and right plays 5 (40% of the time) or 6, both
                        // turning to the same side.
                        if (Actor.isFacing(left, right)) {
                            aAnim = 6;
                            if (canvas.randomPercent() < 40) {
                                bAnim = 5;
                            } else {
                                bAnim = 6;
                            }
                            aLeft = bX > aX;
                            bLeft = aLeft;
                            if (left.hasFlag(4)) {
                                aAnim = 11;
                            }
                        } else {
                            aAnim = 6;
                            bAnim = 7;
                            aLeft = bX < aX;
                            bLeft = !aLeft;
                        }

                        // Actors with flag 8388608 are pushed apart instead of playing a hit
                        // animation.
                        if (left.hasFlag(8388608) || right.hasFlag(8388608)) {
                            if (left.hasFlag(8388608)) {
                                pushApart(left, right);
                                aAnim = -1;
                            }
                            if (right.hasFlag(8388608)) {
                                pushApart(right, left);
                                bAnim = -1;
                            }
                        }
                        if (aAnim != -1) {
                            left.setAnim(aAnim, aLeft ? 1 : 0);
                        }
                        if (bAnim != -1) {
                            right.setAnim(bAnim, bLeft ? 1 : 0);
                        }

                        int aSpeed = left.getSpeed();
                        int bSpeed = right.getSpeed();
                        Actor player = car;
                        speedCheck: {
                            if (left == player) {
                                // Unless MtxScene.lastWon[2] is set, hitting most actors in bonus
                                // mode, or a type 1 actor above 7.5, is fatal and skips the shake.
                                if (!MtxScene.lastWon[2]) {
                                    boolean fatal = right.getLaneType() != 8 && right.getLaneType() != 9
                                            && right.getKind() != 6 && right.getKind() != 7
                                            && (bonusActive || right.getType() == 1 && car.getSpeed() > 491520);
                                    if (fatal) {
                                        updateHud();
                                        break speedCheck;
                                    }
                                }
                                int relativeSpeed;
                                if (Actor.isFacing(left, right)) {
                                    relativeSpeed = aSpeed + bSpeed;
                                } else {
                                    relativeSpeed = aSpeed - bSpeed;
                                }
                                // Shake strength is the closing speed times 0.133, capped at 1.0,
                                // so closing at 7.5 or more gives the full 1.0.
                                updateStartSpeed(Math.min(65536, FixedMath.mul(relativeSpeed, 8738)));
                            }
                        }

                        int leftNewSpeed;
                        int rightNewSpeed;
                        if (!left.hasFlag(8388608) && !right.hasFlag(8388608)) {
                            if (Actor.isFacing(left, right)) {
                                // Head-on with another actor: left keeps 0.3 of its speed and
                                // right is thrown back at left's speed.
                                if (right != car) {
                                    leftNewSpeed  = FixedMath.mul(aSpeed, 19660);
                                    rightNewSpeed = -FixedMath.mul(aSpeed, 65536);
                                    left.setSpeed(leftNewSpeed);
                                    right.setSpeed(rightNewSpeed);
                                    // right is moved just past left's front, left's length plus
                                    // 0.1 ahead of it.
                                    right.setPosition(left.getPosition() + (left.getLength() + 6553));
                                }
                            } else {
                                if (left == player) {
                                    updateStartSpeed(Math.min(65536, FixedMath.mul(aSpeed - bSpeed, 8738)));
                                }
                                // Rear-end: left drops to 0.9 of right's speed, and right gains
                                // 0.05 of left's speed.
                                leftNewSpeed  = Math.max(0, FixedMath.mul(bSpeed, 58982));
                                rightNewSpeed = bSpeed + Math.max(0, FixedMath.mul(aSpeed, 3276));
                                if (right != player) {
                                    int leftX  = left.getPosX();
                                    int rightX = right.getPosX();
                                    // A non-player right actor is pushed sideways: the lateral gap
                                    // over 0.3, capped at 1.0, times 3.3, away from left.
                                    int shove  = Math.min(FixedMath.div(Math.abs(leftX - rightX), 19660), 65536);
                                    if (leftX > rightX) {
                                        right.setBias(-FixedMath.mul(216268, shove));
                                    } else {
                                        right.setBias(FixedMath.mul(216268, shove));
                                    }
                                }
                                left.setSpeed(leftNewSpeed);
                                right.setSpeed(rightNewSpeed);
                                right.setPosition(left.getPosition() + (left.getLength() + 6553));
                            }
                        } else {
                            Actor bumper;
                            Actor other;
                            int otherSpeed;
                            if (left.hasFlag(8388608)) {
                                bumper     = left;
                                other      = right;
                                otherSpeed = bSpeed;
                            } else {
                                bumper     = right;
                                other      = left;
                                otherSpeed = aSpeed;
                            }
                            // With a bumper, the bumper moves at 0.8 of the other's speed
                            // (backwards if facing it), and the other keeps 0.55.
                            int bounce = FixedMath.mul(otherSpeed, 52428);
                            int carry  = FixedMath.mul(otherSpeed, 36044);
                            int bumperSpeed;
                            if (Actor.isFacing(bumper, other)) {
                                bumperSpeed = -bounce;
                            } else {
                                bumperSpeed = bounce + FixedMath.mul(carry, 19660);
                            }
                            int bumperX = bumper.getPosX();
                            int otherX  = other.getPosX();
                            // The bumper also gets a sideways push of 2.2 times 0.16 of the
                            // other's speed, away from it.
                            int sideKick = FixedMath.mul(144179, FixedMath.mul(otherSpeed, 10485));
                            if (bumperX > otherX) {
                                bumper.setBias(sideKick);
                            } else {
                                bumper.setBias(-sideKick);
                            }
                            if (left == bumper) {
                                leftNewSpeed  = bumperSpeed;
                                rightNewSpeed = carry;
                            } else {
                                leftNewSpeed  = carry;
                                rightNewSpeed = bumperSpeed;
                            }
                            left.setSpeed(leftNewSpeed);
                            right.setSpeed(rightNewSpeed);
                            right.setPosition(left.getPosition() + (left.getLength() + 6553));
                        }
                    } else {
                        // Contact side by side
                        int dirA = left.getDirection();
                        int aX = left.getPosX();
                        int bX = right.getPosX();
                        // Lateral velocities, not track speeds, set the impact size: under 1.0
                        // gives 0, under 2.0 gives 1, and more gives 2.
                        int absASpeed = Math.abs(left.getVelocity());
                        int absBSpeed = Math.abs(right.getVelocity());
                        int speedSum  = absASpeed + absBSpeed;
                        Actor leftMost;
                        Actor rightMost;
                        if (aX > bX) {
                            leftMost  = right;
                            rightMost = left;
                        } else {
                            leftMost  = left;
                            rightMost = right;
                        }
                        // The actor on the outside of left's turn is the flanker, or none when
                        // left is going straight.
                        Actor flanker = null;
                        if (dirA > 0) {
                            flanker = leftMost;
                        } else if (dirA < 0) {
                            flanker = rightMost;
                        }
                        int impact;
                        if (speedSum < 65536) {
                            impact = 0;
                        } else if (speedSum < 131072) {
                            impact = 1;
                        } else {
                            impact = 2;
                        }
                        int aScore = impact;
                        int bScore = impact;
                        // The faster actor gets one step less of animation, which can reach -1,
                        // meaning no animation.
                        if (absASpeed > absBSpeed) {
                            aScore--;
                        } else if (absBSpeed > absASpeed) {
                            bScore--;
                        }
                        // 40% of the time a flanker above 5.0 plays animation 2 on a light or
                        // medium impact.
                        if (flanker != null && canvas.randomPercent() < 40 && flanker.getSpeed() > 327680 && impact < 2) {
                            if (left == flanker) {
                                aScore = 2;
                            } else {
                                bScore = 2;
                            }
                        }
                        if (left.hasFlag(8388608)) {
                            pushApart(left, right);
                        } else if (right.hasFlag(8388608)) {
                            pushApart(right, left);
                        } else {
                            int aSide;
                            int bSide;
                            if (left == leftMost) {
                                aSide = 1;
                                bSide = 0;
                            } else {
                                aSide = 0;
                                bSide = 1;
                            }
                            if (aScore != -1) {
                                left.setAnim(aScore, aSide);
                            }
                            if (bScore != -1) {
                                right.setAnim(bScore, bSide);
                            }
                        }

                        int leftX  = left.getPosX();
                        int rightX = right.getPosX();
                        Actor player = car;
                        if ((left == player || right == player) && (left.hasFlag(4) || right.hasFlag(4))) {
                            Actor other = left == player ? right : left;
                            int playerSpeedNow = player.getSpeed();
                            // The player bounces away from a flag 4 actor at 1.5, or 1.8 when that
                            // actor also has flag 16777216, but only above 1.875 speed.
                            int boost = 98304;
                            if (other.hasFlag(4) && other.hasFlag(16777216)) {
                                boost = 117964;
                            }
                            int playerX = left == player ? leftX : rightX;
                            int otherX  = left == player ? rightX : leftX;
                            if (playerSpeedNow > 122880) {
                                if (playerX > otherX) {
                                    bounceSpeed = boost;
                                } else {
                                    bounceSpeed = -boost;
                                }
                            }
                        }
                        // The player's body stays put and the other is moved beside it. Without
                        // the player, the actor nearer to the player stays put.
                        int halfLeft  = leftWidth >> 1;
                        int halfRight = rightWidth >> 1;
                        if (leftX < rightX) {
                            if (left == player) {
                                placeBodies(left, leftX, halfLeft, right, halfRight, true);
                            } else if (right == player) {
                                placeBodies(right, rightX, halfRight, left, halfLeft, false);
                            } else {
                                int px = player.getPosX();
                                if (Math.abs(px - leftX) < Math.abs(px - rightX)) {
                                    placeBodies(left, leftX, halfLeft, right, halfRight, true);
                                } else {
                                    placeBodies(right, rightX, halfRight, left, halfLeft, false);
                                }
                            }
                        } else if (left == player) {
                            placeBodies(left, leftX, halfLeft, right, halfRight, false);
                        } else {
                            int px;
                            if (right != player && Math.abs((px = player.getPosX()) - leftX) < Math.abs(px - rightX)) {
                                placeBodies(left, leftX, halfLeft, right, halfRight, false);
                            } else {
                                placeBodies(right, rightX, halfRight, left, halfLeft, true);
                            }
                        }
                        // Sideways velocity is cancelled on both after a side contact.
                        left.setVelocity(0);
                        right.setVelocity(0);
                    }
                }
                // Speeds set above are clamped to each actor's limits.
                a.clampSpeed();
                b.clampSpeed();
            }

            // Link the racer to the ones it is following
            int rightGap = 0;
            int leftGap = 0;
            // Only flag 1 actors within 3.0 behind the player, with a missing link and flag bits
            // 14, look for actors to follow.
            if (a.hasFlag(1) && a.getDistanceBehind() < 196608 && (a.getBlockedBy() == null || a.getAhead() == null) && a.hasFlag(14)) {
                // Type 0 actors always leave through continue unitLoop, so only other types reach
                // the backward scan below.
                if (a.getType() == 0) {
                    int offset = 0;
                    while (true) {
                        if (a.hasFlag(2) && a.getBlockedBy() != null) {
                            continue unitLoop;
                        }
                        int blockerOffset = ai + offset + 1;
                        if (blockerOffset >= len) {
                            blockerOffset -= len;
                        }
                        if (blockerOffset == ai) {
                            continue unitLoop;
                        }
                        Actor ahead = units[blockerOffset];
                        if (ahead.hasFlag(1)) {
                            int dx = a.distanceTo(ahead);
                            int dy = Math.abs(ahead.lateralTo(a));
                            // The follow window is -0.9 to 6.4 along distanceTo and under 0.8
                            // sideways. The first match or a closer one replaces the current link.
                            if (dx > -58982 && dx < 419430 && dy < 52428) {
                                // Flag 12 actors keep the closest-sideways plain flag 2 actor as
                                // getAhead, and the closest other actor as blocker.
                                if (a.hasFlag(12)) {
                                    if (!ahead.hasFlag(12) && !ahead.isEdge()) {
                                        if (ahead.hasFlag(2)) {
                                            int dey = Math.abs(a.lateralTo(ahead));
                                            if (a.getAhead() == null) {
                                                a.setAhead(ahead);
                                                leftGap = dey;
                                            } else if (dey < leftGap) {
                                                a.setAhead(ahead);
                                                leftGap = dey;
                                            }
                                        }
                                    } else if (a.getBlockedBy() == null) {
                                        a.setBlockedBy(ahead);
                                        rightGap = dy;
                                    } else if (dy < rightGap) {
                                        a.setBlockedBy(ahead);
                                        rightGap = dy;
                                    }
                                } else if (a.hasFlag(2)) {
                                    a.setBlockedBy(ahead);
                                }
                            }
                        }
                        offset++;
                    }
                }
                // The backward scan looks at up to three flag 1 actors and takes the first within
                // the window as blocker.
                for (int offset = 0, found = 0; found < 3; offset++) {
                    int blockerOffset = ai - (offset + 1);
                    if (blockerOffset < 0) {
                        blockerOffset += len;
                    }
                    if (blockerOffset == ai) {
                        break;
                    }
                    Actor behind = units[blockerOffset];
                    if (!behind.hasFlag(1)) continue;
                    found++;
                    int dx = behind.distanceTo(a);
                    int dy = Math.abs(behind.lateralTo(a));
                    if (dx > 0 && dx < 419430 && dy < 52428) {
                        a.setBlockedBy(behind);
                        break;
                    }
                }
            }
        }

        // Bonus mode runs the meter; otherwise the 1000 ms post-bonus display counts up.
        if (bonusActive) {
            meterBlink -= ticks;
            if (meterBlink <= 0) {
                meterBlink = 300;
            }
            if (bonusDelay > 0) {
                bonusDelay -= ticks;
            } else {
                int   by    = this.bonusDir;
                int   bMode = this.bonusSign;

                // The drift sign follows the needle's side, so the needle always accelerates away
                // from centre.
                if (by < 0 && bMode == 1) {
                    bMode = -1;
                } else if (by > 0 && bMode == -1) {
                    bMode = 1;
                }

                if (!MtxScene.lastWon[0]) {
                    by += bMode * FixedMath.mul(32768 + FixedMath.mul(29491, Math.abs(by)), scaledTicks);
                    if (this.steerLeftHeld) {
                        by -= FixedMath.mul(114688, scaledTicks);
                    } else if (this.steerRightHeld) {
                        by += FixedMath.mul(114688, scaledTicks);
                    }
                }

                this.bonusStarted = Math.abs(by) <= 32768;

                int spd = FixedMath.mul(car.getSpeed(), scaledTicks);
                if (this.bonusStarted) {
                    // Score grows with distance driven, twice as fast while the needle is within
                    // 0.5 of centre.
                    this.bonusPhase += FixedMath.mul(1 << 17, spd);
                } else {
                    this.bonusPhase += spd;
                }
                // The popup shows the running score in style 2.
                beginPhase(this.bonusPhase >> 12, 2);

                // The bonus ends at |bonusDir| of 1.0 or more, below 2.5 speed, or once the car is
                // touching.
                if (Math.abs(by) >= (1 << 16) || car.getSpeed() < 163840 || car.isTouching()) {
                    resetHold();
                    resetPhase();
                    updateHud();
                }

                this.bonusDir  = by;
                this.bonusSign = bMode;
            }
        } else if (lastCheckpoint >= 0) {
            lastCheckpoint += ticks;
            if (lastCheckpoint >= 1000) {
                lastCheckpoint = -1;
            }
        }

        // Elapsed seconds in 16.16: ticks times 65, about ticks / 1000.
        int scaledTicks4 = FixedMath.mul(ticks << 16, 65);
        // This uses the curveAhead from the previous frame. The value is only recomputed after the
        // background has been advanced.
        if (this.curveAhead != 0 && this.car.getSpeed() > 0) {
            int angleWindow = FixedMath.mul(this.curveAhead << 12, this.car.getSpeedFraction());
            this.advanceBackground(FixedMath.mul(angleWindow, scaledTicks4));
        }

        // Order matters: updateSegments reads the curveAhead just computed, and the camera height
        // uses the new position.
        this.curveAhead = this.computeSteerSum();
        this.updateSegments();
        this.cameraHeight = this.currentSegmentHeight();
        // The body animates unless the car is driving at zero speed.
        if (!this.car.isDriving() || this.car.getSpeed() != 0) {
            this.playerSprite.update(ticks);
            this.overlaySprite.update(ticks);
        }

        if (this.lightSprite.active && this.car.getSpeed() > 0) {
            // The light sprite animates faster the higher the speed fraction.
            int tiltNorm = FixedMath.mul(this.car.getSpeedFraction(), ticks << 16) >> 15;
            this.lightSprite.update(tiltNorm);
        }

        if (this.smokeSprite.active) {
            this.smokeSprite.update(ticks);
        }
        if (this.shadowSprite.active) {
            this.shadowSprite.update(ticks);
        }

        // The shake power is the shake time left as a fraction of 32768, which limits the offsets to
        // ±8.
        if (this.shakeTimer > 0) {
            this.shakeTimer -= scaledTicks;
            this.shakeTimer = Math.max(0, this.shakeTimer);
            int shakePower = FixedMath.ratio(0, 32768, this.shakeTimer);
            for (int cs = 0; cs < 3; cs++) {
                this.cameraOffset2[cs] = canvas.randomRange(-shakePower >> 13, shakePower >> 13);
            }
        }

        // The lanes are updated last, from the car's final position this tick.
        updateBoard();
    }

	private void updateBoard() {
		// Lanes under the rear and the front of the car
		int carPos = car.getPosition();
		// The rear point is 0.8 behind the car, and the front point 10.0 ahead of it.
		int rearPos = board.wrap(carPos - 52428);
		int frontPos = board.wrap(carPos - 52428 + 0xA0000);
		int rearEntry = board.entryAt(rearPos);
		int frontEntry = board.entryAt(frontPos);
		int rearLane = board.mapSegmentOf(rearEntry);
		int frontLane = board.mapSegmentOf(frontEntry);

		boolean anyNewLane = false;
		// Rear has left a lane: despawn actors and segments of the old lane
		if (rearLane != lastRearLane) {
			int oldLane = lastRearLane;
			for (int i = 0; i < blocks.length; i++) {
				Actor o = blocks[i];
				short spawnIndex = o.getSpawnIndex();
				// Only obstacles (flag 16) that came from the old lane's spawn points are
				// despawned.
				if (o.isActive() && o.hasFlag(16)
						&& spawnIndex >= 0 && spawnLanes[spawnIndex] == oldLane) {
					o.despawn();
				}
			}
			if (oldLane >= 0) {
				int count = frameTableCount;
				for (int i = 0; i < 100; i++) {
					int[] row = frameTable[i];
					if (row[9] == oldLane) {
						// A freed row has position 0, so the sort below moves it ahead of rows
						// with positive positions. frameTableCount is reduced once per freed row so it
						// stays the live count.
						row[0] = -1;
						row[2] = 0;
						row[9] = -1;
						count--;
					}
				}
				frameTableCount = count;
			}
			anyNewLane = true;
		}
		// Stored after the check, so each lane change is handled once.
		lastRearLane = rearLane;

		// Front has entered a new lane: spawn that lane's actors and segments.
		if (frontLane != lastFrontLane) {
			{
				// Actors placed in this lane; kinds 4 and 5 are spawned only once.
				int laneCount = spawnOffsets.length;
				// Spawns the actors whose spawn point lies in the entered segment.
				for (int i = 0; i < laneCount; i++) {
					if (spawnLanes[i] != frontLane) {
						continue;
					}
					// Kinds with flag 0x10 are never spawned from the map.
					if ((canvas.getKindFlags(spawnKinds[i]) & 0x10) != 0) {
						continue;
					}
					// spawnDone is set only when findFreeRacer returns an actor. When none is free,
					// a kind 4 or 5 actor is tried again the next time this lane is entered.
					if ((spawnKinds[i] == 4 || spawnKinds[i] == 5) && spawnDone[i]) {
						continue;
					}
					{
						Actor a = findFreeRacer(spawnKinds[i], -1, spawnPositions[i], spawnOffsets[i]);
						if (a != null) {
							a.setSpawnIndex((short) i);
							spawnDone[i] = true;
						}
					}
				}
			}

			// Lateral offsets of the pieces, about 1.47 and 2.1 units to either side.
			final int innerOffset = FixedMath.mul(91749, 68812);
			final int outerOffset = FixedMath.mul(91749, 98304);

			// Segment length, wrapping at the board end for the last segment.
			int laneStart = board.mapSegmentStart(frontLane);
			int nextStart = board.mapSegmentStart((frontLane + 1) % segmentCount);
			int loopLen = nextStart - laneStart;
			if (loopLen < 0) {
				loopLen = board.getLength() - laneStart;
			}
			// Quarter points of the lane. Example: loopLen 0x40000 (4.0) puts quarterX at
			// start+1.0, centerX at start+2.0 and threeQuarterX at start+3.0.
			int centerX = laneStart + (loopLen >> 1);
			int quarterX = laneStart + (loopLen >> 2);
			int threeQuarterX = centerX + (loopLen >> 2);
			// Each bit of the segment's prop flags queues a group of props. Odd segments often
			// swap sides so that neighbouring segments alternate.
			short flags = lanePropFlags[frontLane];
			if ((flags & 0x01) != 0 && (frontLane & 1) == 0) {
				queueSegment(0xB0, true, quarterX, -innerOffset, frontLane);
				queueSegment(0xB0, true, threeQuarterX, innerOffset, frontLane);
			} else if ((flags & 0x01) != 0 && (frontLane & 1) != 0) {
				queueSegment(0xB0, true, quarterX, innerOffset, frontLane);
				queueSegment(0xB0, true, threeQuarterX, -innerOffset, frontLane);
			}
			// Four 0xB5 props on both outer edges at the segment start and centre.
			if ((flags & 0x1000) != 0) {
				queueSegment(0xB5, true, laneStart, outerOffset, frontLane);
				queueSegment(0xB5, true, laneStart, -outerOffset, frontLane);
				queueSegment(0xB5, true, centerX, outerOffset, frontLane);
				queueSegment(0xB5, true, centerX, -outerOffset, frontLane);
			}
			// Event types 0 and 1 queue 0x9E and 0x9F props; odd segments swap the second pair.
			// Event type 2 uses 0xA8 and 0xA9, and event type 3 queues none.
			if ((flags & 0x02) != 0) {
				switch (canvas.getEventType()) {
					case 0:
					case 1: {
						int eL = 0x9E, eR = 0x9F;
						queueSegment(eL, true, laneStart, outerOffset, frontLane);
						queueSegment(eR, true, quarterX, -outerOffset, frontLane);
						if ((frontLane & 1) != 0) {
							eL = 0x9F;
							eR = 0x9E;
						}
						queueSegment(eL, true, centerX, outerOffset, frontLane);
						queueSegment(eR, true, threeQuarterX, -outerOffset, frontLane);
						break;
					}
					case 2:
						queueSegment(0xA8, true, laneStart, outerOffset, frontLane);
						queueSegment(0xA9, true, quarterX, -outerOffset, frontLane);
						queueSegment(0xA9, true, centerX, outerOffset, frontLane);
						queueSegment(0xA8, true, threeQuarterX, -outerOffset, frontLane);
						break;
				}
			}
			// Bits 0x04 and 0x10 both queue 0xA6 props on the inner offsets at the quarter points;
			// 0x10 picks sides by segment parity.
			if ((flags & 0x04) != 0) {
				queueSegment(0xA6, true, quarterX, -innerOffset, frontLane);
				queueSegment(0xA6, true, threeQuarterX, innerOffset, frontLane);
			}
			if ((flags & 0x10) != 0) {
				if ((frontLane & 1) != 0) {
					queueSegment(0xA6, true, quarterX, -innerOffset, frontLane);
					queueSegment(0xA6, true, threeQuarterX, innerOffset, frontLane);
				} else {
					queueSegment(0xA6, true, quarterX, innerOffset, frontLane);
					queueSegment(0xA6, true, threeQuarterX, -innerOffset, frontLane);
				}
			}
			if ((flags & 0x20) != 0) {
				if ((frontLane & 1) == 0) {
					queueSegment(0xB2, true, quarterX, -outerOffset, frontLane);
					queueSegment(0xB3, true, threeQuarterX, outerOffset, frontLane);
				} else {
					queueSegment(0xB2, true, quarterX, outerOffset, frontLane);
					queueSegment(0xB3, true, threeQuarterX, -outerOffset, frontLane);
				}
			}
			if ((flags & 0x40) != 0) {
				queueSegment(0xBC, true, centerX, -innerOffset, frontLane);
				queueSegment(0xBC, true, centerX, innerOffset, frontLane);
			}
			// Props placed 1.2 before each quarter point, with the kind chosen by event type.
			// Event type 3 instead places 0xB1 at four points on one side.
			if ((flags & 0x80) != 0) {
				switch (canvas.getEventType()) {
					case 0:
					case 2:
						queueSegmentPair(0xAF, true, 0xAF, true, quarterX - 78643, threeQuarterX - 78643, -innerOffset, innerOffset, frontLane); break;
					case 1:
						queueSegmentPair(0xBB, true, 0xBB, true, quarterX - 78643, threeQuarterX - 78643, -innerOffset, innerOffset, frontLane); break;
					case 3: {
						int y = -innerOffset;
						if ((frontLane & 1) == 0) {
							y = innerOffset;
						}
						queueSegment(0xB1, true, laneStart, y, frontLane);
						queueSegment(0xB1, true, centerX, y, frontLane);
						queueSegment(0xB1, true, quarterX, y, frontLane);
						queueSegment(0xB1, true, threeQuarterX, y, frontLane);
						break;
					}
				}
			}
			// Event type 3 gets two rows of 0xB4 at the start and 1.0 after it. Other types get
			// six rows from start+1.0 to start+6.0 with alternating kinds.
			if ((flags & 0x100) != 0) {
				if (canvas.getEventType() == 3) {
					queueSegment(0xB4, true, laneStart, -innerOffset, frontLane);
					queueSegment(0xB4, true, laneStart, innerOffset, frontLane);
					queueSegment(0xB4, true, laneStart + 0x10000, -innerOffset, frontLane);
					queueSegment(0xB4, true, laneStart + 0x10000, innerOffset, frontLane);
				} else {
					int rowX = laneStart;
					int evenKind = 0xA3;
					int oddKind = 0xA4;
					if (canvas.getEventType() == 2) {
						evenKind = 0xAC;
						oddKind = 0xAD;
					}
					for (int i = 0; i < 6; i++) {
						rowX += 0x10000;
						if ((i & 1) == 0) {
							queueSegment(evenKind, true, rowX, -innerOffset, frontLane);
							queueSegment(evenKind, true, rowX, innerOffset, frontLane);
						} else {
							queueSegment(oddKind, true, rowX, -innerOffset, frontLane);
							queueSegment(oddKind, true, rowX, innerOffset, frontLane);
						}
					}
				}
			}
			if ((flags & 0x2000) != 0) {
				if ((frontLane & 1) == 0) {
					queueSegment(0xAA, true, quarterX, -outerOffset, frontLane);
				} else {
					queueSegment(0xAA, true, quarterX, outerOffset, frontLane);
				}
			}
			if ((flags & 0x4000) != 0) {
				if ((frontLane & 1) == 0) {
					queueSegment(0xA8, true, quarterX, -outerOffset, frontLane);
					queueSegment(0xAE, true, quarterX, outerOffset, frontLane);
					queueSegment(0xAE, true, threeQuarterX, -outerOffset, frontLane);
					queueSegment(0xA9, true, threeQuarterX, outerOffset, frontLane);
				} else {
					queueSegment(0xA9, true, quarterX, outerOffset, frontLane);
					queueSegment(0xAE, true, quarterX, -outerOffset, frontLane);
					queueSegment(0xAE, true, threeQuarterX, outerOffset, frontLane);
					queueSegment(0xA8, true, threeQuarterX, -outerOffset, frontLane);
				}
			}

			if ((flags & 0x200) != 0) {
				if ((frontLane & 1) == 0) {
					queueSegment(0xAB, true, quarterX, -outerOffset, frontLane);
					queueSegment(0xAB, true, threeQuarterX, outerOffset, frontLane);
				} else {
					queueSegment(0xAB, true, quarterX, outerOffset, frontLane);
					queueSegment(0xAB, true, threeQuarterX, -outerOffset, frontLane);
				}
			}
			if ((flags & 0x400) != 0) {
				switch (canvas.getEventType()) {
					case 0:
					case 1:
					case 3:
						queueSegment(0xA1, true, laneStart, -innerOffset, frontLane);
						queueSegment(0xA2, true, laneStart, innerOffset, frontLane);
						queueSegment(0xA1, true, centerX, -outerOffset, frontLane);
						queueSegment(0xA2, true, centerX, outerOffset, frontLane);
						break;
					default: break;
				}
			}
			if ((flags & 0x800) != 0) {
				if ((frontLane & 1) == 0) {
					queueSegment(0xC0, true, quarterX, -innerOffset, frontLane);
					queueSegment(0xC0, true, threeQuarterX, innerOffset, frontLane);
				} else {
					queueSegment(0xC0, true, quarterX, innerOffset, frontLane);
					queueSegment(0xC0, true, threeQuarterX, -innerOffset, frontLane);
				}
			}

			int markerX = -1;
			// Only one 0x9B marker per lane. The start marker takes priority and applies only in
			// race types 0 or 2 with non-negative progress. Otherwise the finish marker is used,
			// unless finishPosition equals the board length.
			if (startLane == frontLane && (raceType == 0 || raceType == 2) && car.getProgress() >= 0) {
				markerX = startPosition;
			} else if (finishLane == frontLane && finishPosition != board.getLength()) {
				markerX = finishPosition;
			}
			// The marker is centred on the road at lateral 0.
			if (markerX != -1) {
				queueSegment(0x9B, true, markerX, 0, frontLane);
			}
			anyNewLane = true;
		}
		lastFrontLane = frontLane;

		// Keep the segment table sorted by position (bubble sort on entry[2])
		if (anyNewLane) {
			// Sorting ascending by position lets projectSegments walk the ring in track order.
			int[][] table = frameTable;
			boolean done = false;
			while (!done) {
				done = true;
				for (int k = 0; k < 99; k++) {
					int[] current = table[k];
					int[] next = table[k + 1];
					if (current[2] > next[2]) {
						int[] swap = current;
						table[k] = next;
						table[k + 1] = swap;
						done = false;
					}
				}
			}
		}
	}

	public final void paint(Graphics g) {
		switch (state) {
			case 0:
				// The loading bar and the record panel are drawn together while loading.
				canvas.drawLoadingAt(g, progress, loadingOffsetY);
				drawMenuList(g);
				break;

			case 2:
				drawMenuList(g);
				break;

			case 3:
				paintScene(g);
				// 2097152 asks paintHud to fill the lower panel black during the intro.
				addFlags(2097152);
				break;

			case 4:
			case 7:
			case 11:
				paintScene(g);
				if (menuState == 0) {
					// Offsets are 16.16 fixed point, so >>16 gives pixels, e.g. 0x28000 >> 16 = 2.
					// Race type 7 slides the panel vertically with x at 0.
					int srcX = raceType == 7 ? 0 : dialogPortraitX >> 16;
					int srcY = raceType == 7 ? dialogX >> 16 : 0;
					int textW = dialogPortraitWidth >> 16;
					int boxX = raceType == 7 ? 0 : dialogX >> 16;
					int boxY = raceType == 7 ? dialogX >> 16 : 0;
					int boxH = dialogHeight;
					Sprites.setColor(g, 0);
					// The panel strip is blacked out across the full width before the dialog
					// sprite is drawn at the portrait position.
					g.fillRect(boxX, boxY, screenWidth, boxH);
					dialog.draw(g, srcX, srcY);
					if (phaseIndex == 2) {
						// With dialogPortrait 151 the gauge is centred in the panel; otherwise it sits
						// 3 pixels right of the text.
						GameCanvas.drawWrappedRange(1, dialogPortrait == 151 ? boxX + (screenWidth >> 1) : boxX + textW + 3,
								boxY + (boxH >> 1), dialogPortrait == 151 ? 3 : 6,
								dialogLinesPerScreen * dialogLine, dialogLinesPerScreen);
					}
				}
				addFlags(2097152);
				break;

			case 5:
				paintScene(g);
				renderHUD(g);
				break;
			case 6:
				paintScene(g);
				// The countdown sprite stays drawn until its slide-out ends.
				if (countdownPhase != -1) {
					renderHUD(g);
				}
				if (raceType == 7 && shownMessage != -1
						&& menuState == 0) {
					// The strip is at least 35 px high, matching the -35.0 hide position of
					// dialogY.
					int lines = GameCanvas.getSlotLineCount(0) * GameCanvas.getFontHeight(1) + 8;
					int h = lines > 35 ? lines : 35;
					Sprites.setColor(g, 0);
					g.fillRect(0, dialogY >> 16, canvas.getWidth(), h);
					GameCanvas.drawSlot(0, 1, 88, (dialogY >> 16) + (h >> 1), 3);
				}
				break;

			case 8:
			case 9:
			case 10:
			case 12:
				paintScene(g);
				break;
			case 13:
			{
				// Two-column table: label on the left, value right-aligned
				int[][] cells = resultStats;
				int font = canvas.getPanelFont();
				int fontHeight = GameCanvas.getFontHeight(font);
				// The table panel is centred on row 104.
				int panelY = 104 - (canvas.getPanelHeight() >> 1);

				paintScene(g);
				paintHud(g);
				canvas.drawScanlines(g, true);
				canvas.drawSoftKeys(g);

				// The scene, HUD and soft keys are drawn first, so the panel sits over them.
				canvas.drawPanelAt(g, 130, 16, panelY, 3);
				int valueX = canvas.getPanelContentX() + canvas.getPanelWidth() - 5;
				int textX = canvas.getPanelContentX() + 5;

				int top = canvas.getPanelContentY();
				int rowY = top - 2;
				canvas.drawTextId(g, resultTitle, 2, 88, rowY, Graphics.TOP | Graphics.HCENTER);
				// Rows start two lines below the content top, under the title.
				rowY = top + (fontHeight << 1);
				int rows = cells.length;

				TextBuffer buf = GameCanvas.allocText();
				for (int i = 0; i < rows; i++) {
					canvas.drawTextId(g, cells[i][0], font, textX, rowY, Graphics.TOP | Graphics.LEFT);
					switch (cells[i][0]) {
						case 73:
						case 155:
							// Time rows with -1 show text 79 instead of a time.
							if (cells[i][1] == -1) {
								canvas.setTextId(buf, 79);
							} else {
								canvas.formatTime(cells[i][1], 1, buf);
							}
							break;
						case 153:
							canvas.formatSigned(cells[i][1], buf);
							break;
						case 158:
							canvas.formatSigned(cells[i][1], buf);
							break;
						case 160:
						case 161:
						case 162:
						case 163:
						case 164:
						case 165:
						case 166:
						// These labels get a space and unit text 92 after the number.
						case 251:
							canvas.formatNumber(cells[i][1], false, buf);
							GameCanvas.appendString(buf, " ");
							canvas.appendTextId(buf, 92);
							break;
						default:
							canvas.formatNumber(cells[i][1], false, buf);
							break;
					}
					GameCanvas.drawText(buf, font, valueX, rowY, Graphics.TOP | Graphics.RIGHT);
					rowY += fontHeight;
				}
				GameCanvas.freeText(buf);
				break;
			}
			case 14:
			{
				paintScene(g);
				paintHud(g);
				canvas.drawScanlines(g, true);
				canvas.drawSoftKeys(g);
				drawTitle(g, 7);
				break;
			}

			default:
				break;
		}
		// Standard HUD for every state except the intro and the two menu screens
		if (state != 0 && state != 13 && state != 14) {
			paintHud(g);
		}

		// Modal overlays, drawn on top of any state
		if (menuState != 0) {
			// Every overlay dims the scene and shows its soft keys first.
			canvas.drawScanlines(g, true);
			canvas.drawSoftKeys(g);
			switch (menuState) {
				case 1: {
					short[] items = pauseItems;
					canvas.drawPanel(g, 23, 88, 104, 3);

					int font = canvas.getPanelFont();
					int textX = canvas.getPanelContentX() + 4;
					int rowY = canvas.getPanelContentY();
					int barX = canvas.getPanelContentX();
					int barY = rowY - 2;
					int barW = canvas.getPanelWidth() - 2;

					// selection highlight bar
					canvas.drawHighlight(g, barX, barY + menuCursor * GameCanvas.getFontHeight(font), barW);

					for (int i = 0; i < items.length; i++) {
						short item = items[i];
						// The selected row uses colour 3 and is raised by 1 px.
						int color = font;
						int yOff = 0;
						if (i == menuCursor) {
							color = 3;
							yOff = -1;
						}
						canvas.drawTextId(g, item, color, textX, rowY + yOff, Graphics.TOP | Graphics.LEFT);
						rowY += GameCanvas.getFontHeight(font);
					}
					break;
				}

				// Both list overlays draw the list opened by setMenuState.
				case 2:
					canvas.drawList(g);
					break;

				case 3:
					canvas.drawList(g);
					break;

				case 4:
				{
					short[] actions = options;
					canvas.drawPanelAt(g, 22, 88 - (canvas.getPanelWidth() >> 1), 104 - (canvas.getPanelHeight() >> 1), 3);

					int font = canvas.getPanelFont();
					int textX = canvas.getPanelContentX() + 4;
					// Toggle values are right-aligned 8 px before the panel's current width.
					int valueX = textX + canvas.getPanelCurrentWidth() - 8;
					int rowY = canvas.getPanelContentY();

					// selection highlight bar
					canvas.drawHighlight(g, canvas.getPanelContentX(), rowY - 2 + menuCursor * GameCanvas.getFontHeight(font), canvas.getPanelWidth() - 2);

					for (int i = 0; i < actions.length; i++) {
						short action = actions[i];
						int color = font;
						int yOff = 0;
						if (i == menuCursor) {
							color = 3;
							yOff = -1;
						}
						canvas.drawTextId(g, action, color, textX, rowY + yOff, Graphics.TOP | Graphics.LEFT);

						// On/off label for the toggle entries
						int toggleText = -1;
						if (actions[i] == 61) {
							toggleText = canvas.getSoundPlayer().isEnabled() ? 66 : 67;
						} else if (actions[i] == 62) {
							toggleText = GameCanvas.isVibrateEnabled() ? 66 : 67;
						} else if (actions[i] == 63) {
							toggleText = GameCanvas.isHintsEnabled() ? 66 : 67;
						}
						if (toggleText != -1) {
							canvas.drawTextId(g, toggleText, 1, valueX, rowY, Graphics.TOP | Graphics.RIGHT);
						}
						rowY += GameCanvas.getFontHeight(font);
					}
					break;
				}

				// The quit and restart confirmations draw text wrapped by setMenuState.
				case 5:
					drawTitle(g, 14);
					break;

				case 6:
					drawTitle(g, 8);
					break;

				default:
					break;
			}
		}

		// All request bits are cleared, so each frame asks for its HUD pieces again.
		clearFlags(-1);
	}

    private void paintScene(Graphics g) {
        g.setClip(0, 0, screenWidth, viewBottom);
        // The camera is updated before anything reads cameraHeight or cameraOffset2, so every layer in
        // this frame uses the same view.
        this.updateCamera();
        Image bg = this.backgroundImage;
        int bgW = bg.getWidth();
        int bgH = bg.getHeight();
        // Values are 16.16 fixed point, and adding 32768 before >> 16 rounds to nearest. The strip
        // moves down 32 px per unit of camera height above 1.0. For example, cameraHeight = 1.5 gives
        // round(0.5 * 32) = 16, so bandY = viewBottom - 48.
        int bandY = viewBottom - 64 + (FixedMath.mul(this.cameraHeight - 65536, 2097152) + 32768 >> 16);
        int peak = 0;
        int[] heights = this.rowHeights;
        for (int k = 0; k < this.rowCount; k++) {
            if (heights[k] > peak) {
                peak = heights[k];
            }
        }
        // The background strip never sits below the highest road row, so the road is not drawn
        // over by the strip.
        if (bandY < viewBottom - peak) {
            bandY = viewBottom - peak;
        }
        // sky gradient above the background image, bands doubling in height upwards
        int skyBottom;
        // Sky bands above the strip are 3, 6, 12, 24, 48 and 96 px high, each sitting directly
        // above the previous one. A final 192 px band repeats the last colour, so 381 px in all
        // are filled above skyBottom. getEventType() must return 0..3 to index SKY_PALETTE.
        if ((skyBottom = bandY - bgH) > 0) {
            byte variant = canvas.getEventType();
            int[] rows = SKY_PALETTE[variant];
            int tone = 3;
            int y0 = skyBottom - 3;
            for (int k = 0; k < rows.length; k++) {
                g.setColor(rows[k] >> 16 & 0xff, rows[k] >> 8 & 0xff, rows[k] & 0xff);
                g.fillRect(0, y0, screenWidth, tone);
                tone <<= 1;
                y0 -= tone;
            }
            // The final band reuses the last shade set in the loop.
            g.fillRect(0, y0, screenWidth, tone);
        }
        // Camera jitter shifts the strip, which is wrapped back into [0, width).
        int bgX = (this.bgScrollX >> 16) - this.cameraOffset2[0];
        while (bgX < 0) {
            bgX += bgW;
        }
        while (bgX >= bgW) {
            bgX -= bgW;
        }
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so bandY is the strip's bottom edge. A
        // second copy fills the bgX pixels that the shift leaves at the right.
        g.drawRegion(bg, bgX, 0, bgW - bgX, bgH, 0, 0, bandY, 36);
        if (bgX > 0) {
            g.drawRegion(bg, 0, 0, bgX, bgH, 0, bgW - bgX, bandY, 36);
        }
        // During the intro the road is one flat row 64 slots wide, raised 12 px plus the horizon
        // lift.
        if (this.elapsed < this.introTicks) {
            this.rowWidths[0] = 64;
            this.rowHeights[0] = 12 + (this.horizonOffset + 32768 >> 16);
            this.rowCount = 1;
        } else {
            // split the visible stretch of track into segments of constant slope
            int length = board.getLength();
            int segCount = board.getSegmentCount();
            int pos = this.trackPos;
            int seg = board.entryAt(this.car.getPosition());
            // Window of 10.0 units ahead. The first row is always at slope 1.0.
            int spread = 655360;
            int slope = 65536;
            int baseY = this.cameraHeight - 65536;
            int avail = 0;
            int next;
            int span;
            // Distance from pos to the next segment start, wrapping for the last segment.
            if ((next = seg + 1) == segCount) {
                span = length - pos;
            } else if ((span = board.getSegmentStart(next) - pos) < 0) {
                span += length;
            }
            int[] lengths = this.segLengths;
            int[] slopes = this.segSlopes;
            int[] trackY = this.trackHeights;
            // Each whole segment inside the window becomes one row, and the rest of the window
            // becomes the last row.
            while (span <= spread) {
                lengths[avail] = span;
                slopes[avail] = slope;
                avail++;
                spread -= span;
                pos += span;
                // Passing the last segment moves pos back by one board length, so span stays
                // positive.
                if (++seg >= segCount) {
                    seg -= segCount;
                    pos -= length;
                }
                if ((next = seg + 1) == segCount) {
                    span = length - pos;
                } else if ((span = board.getSegmentStart(next) - pos) < 0) {
                    span += length;
                }
                // Each later row's slope is its segment's height relative to the camera.
                slope = trackY[seg] - baseY;
            }
            lengths[avail] = spread;
            slopes[avail] = slope;
            avail++;
            this.rowCount = avail;
            int sum = 0;
            int[] widths = this.rowWidths;
            // Width is length times 6.4, rounded, and heights add width times slope. For example,
            // 5.0 at slope 1.0 gives width 32 and height 32.
            for (int k = 0; k < avail; k++) {
                int rowSlope = slopes[k];
                int w = FixedMath.mul(lengths[k], widthScale);
                widths[k] = w + 32768 >> 16;
                sum += FixedMath.mul(w, rowSlope);
                heights[k] = sum + 32768 >> 16;
            }
        }
        // These runs were recorded by drawRoadLine during the previous frame's road pass. They are
        // filled first and then reset, so this frame's pass records anew.
        int bands = this.bandCount;
        int[] bandData = this.colorRuns;
        for (int k = 0; k < bands; k++) {
            int idx = k * 3;
            int bandClr = bandData[idx];
            int top = bandData[idx + 1];
            int bandH;
            // The second-to-last run stretches down to viewBottom.
            if (k != bands - 2) {
                bandH = bandData[idx + 2];
            } else {
                bandH = viewBottom - top;
            }
            g.setColor(bandClr);
            g.fillRect(0, top, screenWidth, bandH);
        }
        this.bandCount = 0;
        this.runLength = 0;
        bandData[1] = -1;
        // nearest car and prop that are still within the visible depth
        int carPos = this.trackPos;
        Actor[] pool = this.activeUnits;
        int best = -1;
        int bestCar = -1;
        // Picks the car with the largest distance ahead within the far limit; -1 when none is in
        // range.
        int limit = this.depthTable[0];
        for (int k = 0; k < 20; k++) {
            int dist;
            if ((dist = this.distanceAhead(carPos, pool[k].getPosition())) <= limit && dist >= best) {
                best = dist;
                bestCar = k;
            }
        }
        // firstCar starts at the farthest car and moves nearer during the row pass.
        this.lastCar = bestCar;
        this.firstCar = this.lastCar;
        int propPos = this.trackPos;
        int[][] props = this.frameTable;
        int bestDist = -1;
        int bestProp = -1;
        int propLimit = this.depthTable[0];
        // Same search over all 100 prop rows, using their position in column 2.
        for (int k = 0; k < 100; k++) {
            int dist;
            if ((dist = this.distanceAhead(propPos, props[k][2])) <= propLimit && dist >= bestDist) {
                bestDist = dist;
                bestProp = k;
            }
        }
        this.lastProp = bestProp;
        this.firstProp = this.lastProp;
        // lineWidths[32] << 15 is half of lineWidths[32], and 52428 is 0.8. For example, a lateral
        // position of 10.0 with lineWidths[32] = 4 gives 20.0, then 20.5 after the rounding half,
        // then 16.4 after scaling. So the view shifts left by 16 px.
        int lateralShift = FixedMath.mul(FixedMath.mul(this.car.getPosX(), lineWidths[32] << 15) + 32768, 52428) >> 16;
        // Camera jitter and the car's lateral shift move the road's centre away from the view
        // centre.
        int shiftX = this.cameraOffset2[0] - lateralShift + viewCenterX;
        int drawn = 0;
        int cursor = 0;
        int[] depths = this.depthTable;
        int[] rowH = this.rowHeights;
        int[] rowW = this.rowWidths;
        int trackLength = this.board.getLength();
        Image road = this.tileImage;
        int position = this.trackPos;
        // Band phase along the track: position times 1.2. drawRoadLine adds each line's depth to
        // it to pick road or stripe.
        int bandStart = FixedMath.mul(position, 78643);
        int[] poly = this.lineBuffer;
        // road rows from the horizon down, stepping through depths like a line rasterizer
        for (int r = this.rowCount - 1; r >= 0; r--) {
            int rowWidth;
            // Rows with no width add nothing and keep cursor where it is.
            if ((rowWidth = rowW[r]) > 0) {
                // tone and tile are the far and near depths of the current scanline slot.
                int tone = depths[cursor];
                int tile = 0;
                if (cursor < 63) {
                    tile = depths[cursor + 1];
                }
                int top = rowH[r];
                int cover = 0;
                // cover ends as the height of the nearest lower-indexed row above this one. It
                // becomes each object's clip so that hills hide what is behind them.
                if (r > 0) {
                    for (int k = r - 1; k >= 0; k--) {
                        if (rowH[k] > rowH[r]) {
                            cover = rowH[k];
                        }
                    }
                }
                // Each row starts at the slot after all rows drawn so far.
                cursor = drawn;
                int below = 0;
                if (r > 0) {
                    below = rowH[r - 1];
                }
                // Positive rise climbs up the screen, negative falls, and zero is a flat step.
                int rise = top - below;
                int err = rowWidth;
                int doubleWidth = rowWidth << 1;
                int doubleRise = rise << 1;
                int y = viewBottom - top;
                int end = y + rise;
                int row = y;
                if (rise > 0) {
                    // When a row rises more than it is wide, y advances every step and the slot
                    // advances by error steps.
                    if (rowWidth < rise) {
                        for (; y < end; y++) {
                            // Road lines are drawn on every other y, because each is two pixels
                            // tall.
                            if ((y - row & 1) == 0) {
                                this.drawRoadLine(g, road, cursor, y, tile, shiftX, trackLength, bandStart, poly);
                            }
                            if ((err += doubleWidth) >= doubleRise) {
                                if (this.firstCar >= 0) {
                                    this.placeRoadsideObjects(cursor, y, shiftX, tile, tone, cover, position, poly);
                                }
                                if (this.firstProp >= 0) {
                                    this.projectSegments(cursor, y, shiftX, tile, tone, cover, position, poly);
                                }
                                err -= doubleRise;
                                cursor++;
                                tone = tile;
                                if (cursor < 63) {
                                    tile = depths[cursor + 1];
                                } else {
                                    tile = 0;
                                }
                            }
                        }
                    } else {
                        // When a row is wider than it rises, the slot advances every step and y
                        // advances by error steps.
                        while (y < end) {
                            // cursor is clamped to the last lineOffsets entry only in this branch,
                            // where it can advance faster than y.
                            if (cursor >= lineOffsets.length) {
                                cursor = lineOffsets.length - 1;
                            }
                            if ((err += doubleRise) > doubleWidth) {
                                if ((y - row & 1) == 0) {
                                    this.drawRoadLine(g, road, cursor, y, tile, shiftX, trackLength, bandStart, poly);
                                }
                                y++;
                                err -= doubleWidth;
                            }
                            if (this.firstCar >= 0) {
                                this.placeRoadsideObjects(cursor, y, shiftX, tile, tone, cover, position, poly);
                            }
                            if (this.firstProp >= 0) {
                                this.projectSegments(cursor, y, shiftX, tile, tone, cover, position, poly);
                            }
                            cursor++;
                            tone = tile;
                            if (cursor < 63) {
                                tile = depths[cursor + 1];
                                continue;
                            }
                            tile = 0;
                        }
                    }
                } else if (rise < 0) {
                    int fall = -rise;
                    int doubleFall = fall << 1;
                    if (rowWidth < fall) {
                        for (; y > end; y--) {
                            if ((err += doubleWidth) >= doubleFall) {
                                if (this.firstCar >= 0) {
                                    this.placeRoadsideObjects(cursor, y, shiftX, tile, tone, cover, position, poly);
                                }
                                if (this.firstProp >= 0) {
                                    this.projectSegments(cursor, y, shiftX, tile, tone, cover, position, poly);
                                }
                                err -= doubleFall;
                                cursor++;
                                tone = tile;
                                if (cursor < 63) {
                                    tile = depths[cursor + 1];
                                } else {
                                    tile = 0;
                                }
                            }
                        }
                    } else {
                        while (y > end) {
                            if ((err += doubleFall) > doubleWidth) {
                                if (this.firstCar >= 0) {
                                    this.placeRoadsideObjects(cursor, y, shiftX, tile, tone, cover, position, poly);
                                }
                                if (this.firstProp >= 0) {
                                    this.projectSegments(cursor, y, shiftX, tile, tone, cover, position, poly);
                                }
                                y--;
                                err -= doubleWidth;
                            }
                            cursor++;
                            tone = tile;
                            if (cursor < 63) {
                                tile = depths[cursor + 1];
                                continue;
                            }
                            tile = 0;
                        }
                    }
                } else if (rise == 0) {
                    // A flat row only moves the slot forward, then places objects once at its end.
                    int stop = cursor + rowWidth;
                    for (; cursor < stop; cursor++) {
                        tile = 0;
                        if (cursor < 63) {
                            tile = depths[cursor + 1];
                        }
                    }
                    if (this.firstCar >= 0) {
                        this.placeRoadsideObjects(cursor, y, shiftX, tile, tone, cover, position, poly);
                    }
                    if (this.firstProp >= 0) {
                        this.projectSegments(cursor, y, shiftX, tile, tone, cover, position, poly);
                    }
                }
                drawn += rowWidth;
            }
        }
        // cars and props back to front, the farther of the two first
        int carsLeft = 0;
        int carIndex = this.lastCar;
        int propsLeft = 0;
        int propIndex = this.lastProp;
        int clipTop = 0;
        g.setClip(0, 0, screenWidth, viewBottom);
        // Counts cars from lastCar back to firstCar, wrapping around the ring.
        if (this.lastCar >= 0 && (carsLeft = this.lastCar - this.firstCar) <= 0) {
            carsLeft += pool.length;
        }
        if (this.lastProp >= 0 && (propsLeft = this.lastProp - this.firstProp) <= 0) {
            propsLeft += 100;
        }
        while (carsLeft > 0 || propsLeft > 0) {
            Actor car = null;
            int prop = -1;
            boolean carFirst = true;
            // When both lists have items left, the farther one draws first; a car at or below the
            // prop's depth waits.
            if (carsLeft > 0 && propsLeft > 0) {
                int propScale = this.frameTable[propIndex][6];
                if (pool[carIndex].getDepth() <= propScale) {
                    carFirst = false;
                }
            } else if (propsLeft > 0) {
                carFirst = false;
            }
            if (carFirst) {
                car = pool[carIndex];
                carsLeft--;
                if (--carIndex < 0) {
                    carIndex += pool.length;
                }
            } else {
                prop = propIndex;
                propsLeft--;
                if (--propIndex < 0) {
                    propIndex += 100;
                }
            }
            if (car != null) {
                // The clip changes only when the car's clip row differs from the last one set.
                if (clipTop != car.getClipY()) {
                    clipTop = car.getClipY();
                    g.setClip(0, 0, screenWidth, viewBottom - clipTop);
                }
                if (carFirst && car.isDrawn() && car.isVisible()) {
                    // Kind 0 is drawn through playerSprite. While spinning, codes 50 and 51
                    // are the settled poses. Any other code starts a turn animation, chosen by the
                    // sign of the wrapped steering difference. When that animation stops, the pose
                    // settles to 50 after a left turn and 51 after a right turn.
                    if (car.getKind() == 0) {
                        int x = car.screenX();
                        int y = car.screenY();
                        if (this.car.isSpinning()) {
                            int code;
                            if ((code = this.playerSprite.animation) != 50 && code != 51) {
                                if (code != this.turnLeftAnim && code != this.turnRightAnim) {
                                    short anim;
                                    if (FixedMath.normalizeAngle(this.startPhase - this.currentAngle) < 0) {
                                        anim = this.turnLeftAnim;
                                    } else {
                                        anim = this.turnRightAnim;
                                    }
                                    this.playerSprite.play(anim, true, false);
                                } else if (!this.playerSprite.active) {
                                    int settled;
                                    if (code == this.turnLeftAnim) {
                                        settled = 50;
                                    } else {
                                        settled = 51;
                                    }
                                    this.playerSprite.play(settled, true, false);
                                }
                            }
                            this.playerSprite.draw(g, x, y);
                            continue;
                        }
                        int steer = this.steerState;
                        // Smoke behind the car draws under the body for its first three frames.
                        if (this.smokeSprite.active && this.smokeBehind && this.smokeSprite.frame < 3) {
                            this.smokeSprite.draw(g, this.smokeX, this.smokeY);
                        }
                        this.playerSprite.play(this.bodyFrames[steer], false, true);
                        this.playerSprite.draw(g, x, y);
                        // The overlay shows only at non-extreme steer frames and while the brake
                        // light is on.
                        if (steer != 0 && steer != 8) {
                            this.overlaySprite.play(this.overlayFrames[steer], false, true);
                            if (this.car.isBrakeLightOn()) {
                                this.overlaySprite.draw(g, x, y);
                            }
                        }
                        short frame;
                        if ((frame = LIGHT_FRAMES[steer]) == -1) {
                            this.lightSprite.active = false;
                        } else {
                            this.lightSprite.play(frame, false, true);
                            this.lightSprite.draw(g, x, y);
                        }
                        if (this.wheelSprite.active) {
                            if ((frame = WHEEL_FRAMES[steer]) == -1) {
                                this.wheelSprite.active = false;
                            } else {
                                this.wheelSprite.play(frame, false, true);
                                this.wheelSprite.draw(g, x, y);
                            }
                        }
                        if (this.shadowSprite.active) {
                            this.shadowSprite.draw(g, x, y);
                        }
                        // Dust reuses the wheel frames for its pose.
                        if (this.dustSprite.active) {
                            frame = WHEEL_FRAMES[steer];
                            this.dustSprite.play(frame, false, true);
                            this.dustSprite.draw(g, x, y);
                        }
                        if (this.nitroSprite != null && this.nitroSprite.active) {
                            this.nitroSprite.play(NITRO_FRAMES[steer], false, true);
                            this.nitroSprite.draw(g, x, y);
                        }
                        if (this.exhaustSprite.active && (frame = EXHAUST_FRAMES[steer]) > -1) {
                            this.exhaustSprite.play(frame, false, true);
                            this.exhaustSprite.draw(g, x, y);
                        }
                        if (this.sparkSprite.active && (frame = SPARK_FRAMES[steer]) > -1) {
                            this.sparkSprite.play(frame, false, true);
                            this.sparkSprite.draw(g, x, y);
                        }
                        // Smoke in front of the car, or past frame 3 on either side, draws over
                        // the body.
                        if (this.smokeSprite.active && !this.smokeBehind || this.smokeSprite.frame >= 3 && this.smokeSprite.active) {
                            this.smokeSprite.draw(g, this.smokeX, this.smokeY);
                        }
                        continue;
                    }
                    if (car.hasFlag(1)) {
                        int style = car.getStyle();
                        // depthScaleIndex must return 0..7, because LIGHT_BAR_FRAMES has 8 entries. Kinds
                        // 7 and 9 take their image from getCarTire, and all other flagged kinds
                        // from getCarDrive.
                        int frame = this.depthScaleIndex(car.getDepth());
                        short image;
                        if (car.getKind() != 7 && car.getKind() != 9) {
                            image = canvas.getCarDrive(style);
                        } else {
                            image = canvas.getCarTire(style);
                        }
                        Sprites.drawSprite(g, image, frame, car.screenX(), car.screenY());
                        Actor2 flag;
                        // Only style 4 racers draw the light bar, anchored to the body sprite's
                        // anchor 0.
                        if ((flag = car.getSprite()) != null) {
                            if (style == 4) {
                                flag.play(LIGHT_BAR_FRAMES[frame], false, true);
                                Sprites.getAnchor(this.spriteOffset, image, frame, 0);
                                flag.draw(g, car.screenX() + this.spriteOffset[0], car.screenY() + this.spriteOffset[1]);
                            }
                        }
                        continue;
                    }
                    // Other actors use the kind's sprite, flipped or not, at the depth frame.
                    boolean flipped = car.isFlipped();
                    Sprites.drawSprite(g, GameCanvas.getKindSprite(car.getKind(), flipped), this.depthScaleIndex(car.getDepth()), car.screenX(), car.screenY());
                }
                continue;
            }
            if (prop != -1) {
                int[] data = this.frameTable[prop];
                int image = data[0];
                int type = data[1];
                int propScale = data[6];
                int size = data[4];
                int px = data[7];
                int py = data[8];
                int mirror = data[3];
                if (image >= 0) {
                    if (type == 1) {
                        int w = propBase + FixedMath.mul(size << 16, propSizeScale);
                        Sprites.drawScaled(g, image, 0, px, py, w, w, mirror > 0);
                        continue;
                    }
                    // Other props pick one of eight frames by depth, with frame 0 for the largest
                    // depths.
                    Sprites.drawSprite(g, image,
                            propScale > 537591 ? 0
                            : propScale > 458752 ? 1
                            : propScale > 393216 ? 2
                            : propScale > 327680 ? 3 : propScale > 262144 ? 4 : propScale > 196608 ? 5 : propScale > 65536 ? 6 : 7, px, py);
                }
            }
        }
        if (this.state == 6) {
            if (GameCanvas.isHintsEnabled()) {
                // Markers show the racer ahead within 9.2 and the racer behind within 4.6, only
                // with hints on.
                if (this.racerAhead != null && Math.abs(this.racerAhead.getDistanceAhead()) < 602932) {
                    this.drawPlaceMarker(g, this.racerAhead);
                }
                if (this.racerBehind != null && Math.abs(this.racerBehind.getDistanceAhead()) < 301466) {
                    this.drawPlaceMarker(g, this.racerBehind);
                }
            }
            // Flag 2097152 opponents within 9.2 that have lost health get a marker.
            if (this.opponentAhead != null && Math.abs(this.opponentAhead.getDistanceAhead()) < 602932 && this.opponentAhead.hasFlag(2097152) && this.opponentAhead.getHealth() < this.opponentAhead.getMaxHealth()) {
                // scratchPoint is shared static scratch, filled just before each draw.
                this.placeMarkerAbove(scratchPoint, this.opponentAhead);
                this.opponentAhead.draw(g, scratchPoint[0], scratchPoint[1]);
            }
            if (this.opponentBehind != null && Math.abs(this.opponentBehind.getDistanceAhead()) < 602932 && this.opponentBehind.hasFlag(2097152) && this.opponentBehind.getHealth() < this.opponentBehind.getMaxHealth()) {
                this.placeMarkerBehind(scratchPoint, this.opponentBehind);
                this.opponentBehind.draw(g, scratchPoint[0], scratchPoint[1]);
            }
        }
        // The full-screen clip is restored for the HUD.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    private void drawTitle(Graphics g, int yCenter) {
        // Draws the panel, then the text wrapped by the last wrapText call, centred on x 88 at the
        // panel's content top.
        canvas.drawPanel(g, yCenter, 88, 104, 3);
        GameCanvas.drawWrapped(1, 88, canvas.getPanelContentY(), Graphics.HCENTER | Graphics.TOP);
    }

    private final void drawMenuList(Graphics g) {

        if (raceType == 7) {
            int lineH = GameCanvas.getFontHeight(3) + 8;
            // The box is centered on y 104, shifted up by the height of sprite 240.
            int y = 104 - (canvas.getPanelHeight() >> 1) - Sprites.getSpriteHeight(240, 0);
            int w = 145;
            // From loadStep 12 on, the screen is blacked out before the box is drawn.
            if (loadStep >= 12) {
                Sprites.setColor(g, 0);
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            }
            // raceType 7 draws its own small title box with text 35 instead of the record table.
            Sprites.setColor(g, 0x73);
            g.fillRect(16, y, w, lineH);
            Sprites.setColor(g, 0x72);
            g.fillRect(16, y, w, 1);
            g.fillRect(16, y + lineH - 1, w - 1, 1);
            GameCanvas.drawCorners(g, 15, y - 1, 15 + w + 2, y + lineH + 1);
            canvas.drawTextId(g, 35, 3, 88, y + 4, Graphics.HCENTER | Graphics.TOP);

            return;
        }

        int font = canvas.getPanelFont();
        int lineHeight = GameCanvas.getFontHeight(font);
        int top = 104 - (canvas.getPanelHeight() >> 1) - Sprites.getSpriteHeight(240, 0);
        if (loadStep >= 12) {
            Sprites.setColor(g, 0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        canvas.drawPanelAt(g, 72, 16, top, 3);
        int padding = 5;
        int leftX = canvas.getPanelContentX() + padding;
        int contentY = canvas.getPanelContentY();
        int rightX = canvas.getPanelContentX() + canvas.getPanelWidth() - padding;
        int titleY = contentY - 2;
        // Two heading lines: the level name, then the race type name.
        canvas.drawTextId(g, canvas.getLevelName(canvas.getLevelIndex()), 2, 88, titleY, Graphics.HCENTER | Graphics.TOP);

        canvas.drawTextId(g, GameCanvas.getRaceTypeName(raceType), 2, 88, titleY + GameCanvas.getFontHeight(2), Graphics.HCENTER | Graphics.TOP);

        // the rows start three lines below the content top, under the two heading lines
        int rowY = contentY + lineHeight + (lineHeight << 1);

        // iconIds and buttons are parallel arrays built in setState(0).
        for (int i = 0; i < iconIds.length; i++) {
            canvas.drawTextId(g, iconIds[i], font, leftX, rowY, Graphics.LEFT | Graphics.TOP);
            GameCanvas.drawText(buttons[i], font, rightX, rowY, Graphics.RIGHT | Graphics.TOP);
            rowY += lineHeight;
        }

    }


    public final void handleKey(int keyBits, int action) {
        // Keys are ignored during any fade.
        if (this.canvas.isFading()) {
            return;
        }

        // While menuState is non-zero this menu consumes every key and the game states below never
        // see input.
        if (menuState != 0) {
            // GameCanvas keeps a held key set from tick to tick; the pause menus take each press
            // once.
            GameCanvas.resetKeys();
            canvas.clearSoftKeyFlags();

            switch (menuState) {
                case 1:
                    if (keyMatches(keyBits, action, 8192 | 4, 0)) {
                        // Adding length - 1 keeps the index non-negative: with length 5, index 0
                        // moves to 4. Both modulo steps require pauseItems to be non-empty.
                        menuCursor = (menuCursor + pauseItems.length - 1) % pauseItems.length;
                        return;
                    }
                    if (keyMatches(keyBits, action, 16384 | 256, 0)) {
                        GameCanvas.clearKeyBits(16384 | 256);
                        menuCursor = (menuCursor + 1) % pauseItems.length;
                        return;
                    }
                    if (keyMatches(keyBits, action, 0, 4)) {
                        setMenuState(0);
                        return;
                    }
                    if (keyMatches(keyBits, action, 4096 | 32, 16)) {

                        // Items 25 and 24 open the two lists, 22 the options, 10 and 7 the two
                        // confirmations, and 6 closes the menu.
                        switch (pauseItems[menuCursor]) {
                            case 25:
                                setMenuState(2);
                                return;
                            case 22:
                                setMenuState(4);
                                break;
                            case 10:
                                setMenuState(5);
                                break;
                            case 7:
                                setMenuState(6);
                                break;
                            case 24:
                                setMenuState(3);
                                return;
                            case 6:
                                setMenuState(0);

                                break;
                        }
                    }

                    break;

                case 2:
                case 3:

                    // The list handles its own keys, and back returns to the pause menu.
                    canvas.handleListKeys(keyBits);

                    if (keyMatches(keyBits, action, 0, 4)) {
                        GameCanvas.resetKeys();
                        setMenuState(1);
                        return;
                    }

                    break;
                case 4:

                    if (keyMatches(keyBits, action, 8192 | 4, 0)) {
                        // Same wrap as the first menu, over options, which must also be
                        // non-empty.
                        menuCursor = (menuCursor + options.length - 1) % options.length;
                        return;
                    }
                    if (keyMatches(keyBits, action, 16384 | 256, 0)) {
                        menuCursor = (menuCursor + 1) % options.length;
                        return;
                    }
                    if (keyMatches(keyBits, action, 0, 4)) {
                        menuCursor = 0;
                        setMenuState(1);
                        return;
                    }

                    // Keys other than the cursor and back keys act on the selected option.
                    short option = options[menuCursor];

                    switch (option) {

                        case 5:
                            if (keyMatches(keyBits, action, 4096 | 32, 16)) {
                                menuCursor = 0;
                                setMenuState(1);
                            }
                            break;
                        case 61:
                        case 62:
                        case 63:
                            if (keyMatches(keyBits, action, 102512, 16)) {
                                Connection sound = canvas.getSoundPlayer();

                                // Each toggle flips its setting, and the change is saved right
                                // away.
                                if (option == 61) {
                                    if (!sound.isEnabled()) {
                                        sound.setEnabled(true);
                                    } else {
                                        sound.setEnabled(false);
                                    }

                                } else if (option == 62) {
                                    GameCanvas.setVibrateEnabled(!GameCanvas.isVibrateEnabled());
                                    canvas.vibrate(400);
                                } else if (option == 63) {

                                    GameCanvas.setHintsEnabled(!GameCanvas.isHintsEnabled());

                                }
                                canvas.saveSettings();

                            }
                            break;
                        // Other options take no key.
                        default:
                            return;

                    }
                    break;
                case 5:

                    // Quitting closes the overlay, clears the soft keys and fades to state 15.
                    if (keyMatches(keyBits, action, 4096 | 32, 128)) {
                        setMenuState(0);
                        GameCanvas.setSoftKeys(0, 0);
                        queueState(15);
                        return;
                    }
                    if (keyMatches(keyBits, action, 0, 4 | 256)) {
                        setMenuState(1);
                    }

                    break;
                case 6:

                    // Restarting fades back into race setup, state 1.
                    if (keyMatches(keyBits, action, 4096 | 32, 128)) {
                        setMenuState(0);
                        queueState(1);
                        return;
                    } else if (keyMatches(keyBits, action, 0, 4 | 256)) {
                        setMenuState(1);
                    }

                    break;
            }

            return;
        }

        // The pause key opens the menu only in the intro, countdown and racing states.
        if (keyMatches(keyBits, action, 512 << 10, 1) && (state == 6 || state == 3 || state == 5)) {
            setMenuState(1);
            return;

        }

        if (keyMatches(keyBits, action, 0, 2048)) {
            System.out.println("inside processkeys()...ability pressed..." + state);
            // Outside the challenge the ability key pushes screen 0.
            if (challengeStep == 0) {
                canvas.pushScreen(0);
            }
        }

        switch (state) {
            case 0:
            case 1:
                return;
            case 2:

                // On the record panel, confirm leaves loading for race setup.
                if (keyMatches(keyBits, action, 4096 | 32, 8)) {
                    advanceResultStep();
                    return;
                }
                return;
            case 11:

            case 4:
            case 7:

                if (keyMatches(keyBits, action, 4096 | 32, 2 | 8)) {

                    // Presses are ignored while the panel slides out.
                    if (phaseIndex == 3 || phaseIndex == 4) {
                        return;
                    }

                    // A press while the text panel is still sliding in skips straight to closing.
                    if (phaseIndex == 1) {
                        phaseIndex = 3;
                        // A page without a portrait just stops the dialog sprite; otherwise the
                        // portrait plays its exit animation 217.
                        if (dialogPortrait == 151) {
                            dialog.active = false;
                        } else {
                            dialogPortrait = 217;
                            dialog.play(dialogPortrait, true, false);
                        }
                    } else {
                        // Each row (dialogPage) plays dialogScreens loops. The last loop of the last
                        // row ends the dialog with phaseIndex 3. The soft key shows 8 on a row's
                        // final loop and 2 otherwise.
                        if (dialogLine == dialogScreens - 1) {
                            if (dialogPage == dialogPageCount - 1) {
                                phaseIndex = 3;
                                if (dialogPortrait == 151) {
                                    dialog.active = false;
                                } else {
                                    dialogPortrait = 217;
                                    dialog.play(dialogPortrait, true, false);
                                }
                                GameCanvas.setSoftKeys(0, 0);
                                return;
                            } else {
                                dialogPage++;
                                layoutDialogPage();
                                if (dialogLine == dialogScreens - 1) {
                                    GameCanvas.setSoftKeys(0, 8);
                                } else {
                                    GameCanvas.setSoftKeys(0, 2);
                                }
                            }
                        } else {
                            dialogLine++;
                            if (dialogLine == dialogScreens - 1) {
                                GameCanvas.setSoftKeys(0, 8);
                            } else {
                                GameCanvas.setSoftKeys(0, 2);
                            }
                        }
                    }
                }
                return;
            case 5:
            case 6:

                // Action 1 opens the pause menu in both countdown and racing.
                if (action == 1) {
                    setMenuState(1);
                } else {
                    if (bonusActive) {

                        if (keyMatches(keyBits, action, 4096 | 32, 0)) {
                            checkTimer();

                        } else {

                            if (bonusDelay <= 0) {
                                // These are sampled only after bonusDelay has run out. 0x8010 and
                                // 0x10040 equal the 32784 and 65600 masks used for focusMask.
                                steerLeftHeld = (keyBits & 0x8010) != 0;
                                steerRightHeld = (keyBits & 0x10040) != 0;
                            }
                            // Release the brake
                            if ((keyBits & 0x4100) == 0 && car.isBraking()) {
                                car.setBrake(false);
                            }

                        }

                    } else {

                        if (!car.isOutOfControl()) {

                            // Every key event outside bonus mode holds the throttle and rebuilds
                            // focusMask from the keys.
                            car.setThrottle(true);
                            car.setBrake(false);
                            focusMask = 0;
                            // This calls the static two-argument hasFlag, testing the constant
                            // mask against keyBits.
                            if (hasFlag(32784, keyBits)) {
                                focusMask |= 0x01;
                            }

                            if (hasFlag(65600, keyBits)) {
                                focusMask |= 0x02;
                            }

                            // nitro
                            if (keyMatches(keyBits, action, 8192 | 4, 0) && nitroEnergy > 3276800 && nitroCount > 0 && state == 6
                                    && !car.isNitroBurning()) {

                                car.setNitro(true);

                                // Firing nitro cancels a bonus boost. In challenge step 6 it also
                                // sets challengeActive for onChallengeEvent.
                                boostActive = false;
                                if (raceType == 7) {
                                    switch (challengeStep) {
                                        case 6:
                                            challengeActive = true;
                                            break;

                                    }
                                }
                            }

                            // Brake while either brake key is held.
                            if (hasFlag(16640, keyBits)) {
                                car.setBrake(true);
                            }

                            if (keyMatches(keyBits, action, 4096 | 32, 0)) { // bonus

                                if (!bonusActive) {
                                    int speed = car.getSpeed();
                                    // The bonus needs a non-zero gear and car.getSpeed() of at least
                                    // 163840, which is 2.5 << 16.
                                    if (car.getGear() != 0 && speed >= 163840) {

                                        // Starting a bonus resets the needle and held sides,
                                        // starts the 800 ms grace and the blink, turns off nitro
                                        // and throttle and centres the steering.
                                        bonusActive = true;
                                        bonusSign = canvas.randomPercent() < 50 ? -1 : +1; // direction

                                        bonusDir = 0;
                                        steerLeftHeld = false;
                                        steerRightHeld = false;
                                        bonusDelay = 800;
                                        meterBlink = 300;
                                        bonusStarted = true;
                                        bonusPhase = 0;
                                        lastCheckpoint = 0;
                                        car.setNitro(false); // no nitro during the bonus
                                        car.setThrottle(false);
                                        focusMask = 0;
                                        cameraTargetY = 0;
                                        canvas.playSound(9);
                                        // In challenge step 4, starting a bonus before the step is
                                        // done repeats message 189.
                                        if (raceType == 7) {
                                            switch (challengeStep) {
                                                case 4:
                                                    if (!canAdvance) {
                                                        queueMessage(189);
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                } else if (bonusActive) {
                                    checkTimer();
                                }
                                addFlags(0);
                            }
                        }
                    }
                }

                if (raceType == 7) {

                    switch (challengeStep) {
                        case 2:
                            // In challenge step 2, holding any of the 98640 keys completes the
                            // step.
                            if (hasFlag(98640, keyBits)) {
                                triggerChallenge();
                            }
                            break;

                    }

                    return;
                }

                break;

            // GameCanvas keeps a held key set from tick to tick; the results and the retry question
            // take each press once.
            case 13:

                GameCanvas.resetKeys();
                canvas.clearSoftKeyFlags();
                // In the results table, confirm moves on in the result flow.
                if (keyMatches(keyBits, action, 4096 | 32, 2)) {
                    advanceResultStep();
                    return;
                }
                return;
            case 14:

                GameCanvas.resetKeys();
                canvas.clearSoftKeyFlags();
                // In the retry question, confirm restarts through state 1, and the other key
                // leaves through state 15.
                if (keyMatches(keyBits, action, 4096 | 32, 128)) {
                    queueState(1);
                    return;
                } else if (keyMatches(keyBits, action, 512 << 10, 256)) {
                    queueState(15);
                }
                return;
        }
    }


    /**
     * True for raceTypes 0, 1, 2, 5 and 6. Only these use the slow idle decay of hudSlide and
     * hudDelay.
     */
    private final boolean isIdleState() {
        switch (raceType) {
            case 5:
            case 6:
            case 2:
            case 0:
            case 1:
                return true;
        }
        return false;
    }

    private static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    private static void placeBodies(Actor a
            , int aX, int aHalf, Actor b, int bHalf,
            boolean aOnLeft) {
        int bX;
        // With a on the left, b goes aHalf + bHalf to the right of aX, otherwise as far to the
        // left. With 10, 4 and 2 that gives 16 or 4. The same value also becomes b's x.
        if (aOnLeft) {
            bX = aX + aHalf + bHalf;
        } else {
            bX = aX - aHalf - bHalf;
        }
        if (aOnLeft) {
            a.setRightWall(aX);
            b.setLeftWall(bX);
        } else {
            a.setLeftWall(aX);
            b.setRightWall(bX);
        }
        b.setPosX(bX);
    }


    /**
     * Pushes a sideways away from b, harder the faster b closes in.
     */
    private static void pushApart(Actor a, Actor b) {
        int ax = a.getPosX();
        int bx = b.getPosX();
        // b's speed, less a's when they are not on the same side, capped at 9.375 and scaled to a
        // push of up to 3.5.
        int dx = b.getSpeed();
        if (!Actor.isSameSide(a, b)) {
            dx -= a.getSpeed();
        }
        int clamped = Math.min(dx, 614400);
        int ratio = FixedMath.div(clamped, 614400);
        int push = FixedMath.mul(229376, ratio);
        if (ax > bx) {
            a.setBias(-push);
        } else if (ax < bx) {
            a.setBias(push);
        }
        FixedMath.normalizeAngle(a.getAngle());
        // Clears a's crash turn so it does not spin after the push.
        a.setCrashTurn(0, 0);
    }

    public final void addSmashPoints(int kind) {
        int step = canvas.getSmashPoints(kind);
        // stageScore counts smashes, and stageNumber sums their points.
        stageScore++;
        stageNumber += step;

        // The new popup is type 1. popupValue is added to the step only when popupType is
        // already 1.
        if (popupType != 1) {
            beginPhase(step, 1);
        } else {
            beginPhase(step + popupValue, 1);
        }

        // targetText shows the new total in raceType 4's HUD panel.
        canvas.formatSigned(stageNumber, this.targetText);
        warningState = 1530;
    }

    private final void layoutScreen() {
        int pw = canvas.getWidth();
        int ph = canvas.getHeight();
        gaugeRect[2] = Sprites.getSpriteWidth(235, 0);
        gaugeRect[3] = Sprites.getSpriteHeight(235, 0);
        // The gauge and energy bar share their origin: the screen's right edge, and sprite 235's
        // height above the bottom.
        gaugeRect[0] = pw;
        // The top strip ends sprite 235's height above the bottom edge. energyRect copies the same
        // origin and only the cell size differs.
        gaugeRect[1] = ph - gaugeRect[3];

        energyRect[2] = Sprites.getSpriteWidth(233, 0);
        energyRect[3] = Sprites.getSpriteHeight(233, 0);
        energyRect[0] = gaugeRect[0];
        energyRect[1] = gaugeRect[1];
        // hudSlide and hudDelay are left unchanged when raceType is 7.
        if (raceType != 7) {
            // Shift binds looser than addition, so this is (gaugeRect[2] + energyRect[2]) << 16, not
            // energyRect[2] shifted alone.
            hudSlide = gaugeRect[2] + energyRect[2] << 16;
            // -45 << 16. It counts back up toward 0 in updateTimers, by 30 per unit while idle
            // with countdownPhase -1, or by 120 in state 6.
            hudDelay = (-45) * 65536;
        }

        // The needle pivot and speed text positions come from the gauge sprite's anchors.
        Sprites.getAnchor(scratchPoint, 235, 0, 0);
        gaugeCenterX = scratchPoint[0];
        gaugeCenterY = scratchPoint[1];
        Sprites.getAnchor(scratchPoint, 235, 0, 1);
        speedTextX = scratchPoint[0];
        speedTextY = scratchPoint[1];
        meterBarX = screenWidth >> 1;
        labelX = 6;
        labelY = ph - GameCanvas.getFontHeight(1) - 2;
        // Width of the standings icon and mark plus 2 px.
        labelRightOffset = Sprites.getSpriteWidth(231, 0) + Sprites.getSpriteWidth(220, 0) + 2;
        // A new ambience sprite is created on every layout.
        ambience = Sprites.createSprite();
        ambience.play(234, true, true);
        Sprites.getAnchor(scratchPoint, 235, 0, 0);
        panelTop = gaugeRect[1];
        // progressBarY is the middle of the band from gaugeRect[1] to 16 above the bottom. With ph 208 and
        // gaugeRect[1] 160: h is 32 and progressBarY is 176.
        int h = ph - gaugeRect[1] - 16;
        progressBarY = gaugeRect[1] + (h >> 1);
        progressBarLeft = 5;
        progressBarRight = screenWidth - gaugeRect[2] - 5;

    }



    public final void addFlags(int f) {
        if (f == -1) {
            // -1 stands for every bit except the lower panel fill (0x200000) and the lap counter
            // and race position bits (0x300), of which only the current bossLevel is added back.
            f = 0xFFDFFCFF | bossLevel;
        }
        dirtyFlags |= f;
    }

    private final void clearFlags(int f) {
        dirtyFlags &= ~f;

    }

    private final boolean testFlags(int f) {

        return (dirtyFlags & f) != 0;

    }

    /**
     * Rebuilds the HUD request bits each tick, slides the HUD in and runs the day cycle and the
     * popup timers.
     */
    private final void updateTimers(int elapsedMs) {

        // States 0, 2, 3, 4, 8, 12 and 15 reset dirtyFlags and return early, skipping all timers
        // below. State 5 adds its flag and continues.
        switch (state) {
            case 0:
            case 2:
                dirtyFlags = 0;
                addFlags(0x00040000);

                return;

            case 3:
            case 4:
                dirtyFlags = 0;
                addFlags(0x00060000);
                return;
            case 5:
                addFlags(0x00020000);

                break;
            case 8:
            case 12:
                dirtyFlags = 0;
                addFlags(0x00020000);

                return;
            case 15:
                dirtyFlags = 0;
                return;
        }

        // The results and retry states also ask for the status bar.
        if (state == 13 || state == 14) {
            addFlags(0x00020000);

        }

        if (menuState == 0) {
            if (this.isIdleState()) {

                // Idle race types slide the HUD in during the countdown's first two phases, and
                // the panels appear once the countdown has ended.
                if (countdownPhase == 0 || countdownPhase == 1) {
                    if (hudSlide > 0) {

                        // The delta is scaled by 64 before the multiply. Both counters stop at
                        // zero: hudSlide never drops below 0 and hudDelay never rises above 0.
                        hudSlide -= FixedMath.mul(70 * 65536, elapsedMs << 6);
                        if (hudSlide < 0) {
                            hudSlide = 0;
                        }
                    }

                }
                if (countdownPhase == -1) {
                    if (hudDelay < 0) {

                        hudDelay += FixedMath.mul(30 * 65536, elapsedMs << 6);
                        if (hudDelay > 0) {
                            hudDelay = 0;
                        }
                    }
                }

            } else if (state == 6) {

                // In other race types, racing slides the HUD in at 230 and the panels at 120 per
                // unit of scaled time.
                if (hudSlide > 0) {
                    hudSlide -= FixedMath.mul(230 * 65536, elapsedMs << 6);
                    if (hudSlide < 0) {
                        hudSlide = 0;
                    }
                    addFlags(0x00020000);
                }

                if (hudDelay < 0) {

                    hudDelay += FixedMath.mul(120 * 65536, elapsedMs << 6);
                    if (hudDelay > 0) {
                        hudDelay = 0;
                    }
                }

            }
        }

        // Speedometer and progress bar are requested every tick that reaches here.
        addFlags(0x00000010);
        addFlags(0x00000001);

        if (menuState == 0) {
            // dayTimer runs only with no overlay open, wrapping within 0 to 4000.
            dayTimer -= elapsedMs;
            if (dayTimer < 0) {
                dayTimer += 4000;
            }
        }


        switch (raceType) {

            case 0:

                // raceType 0 shows the lap counter for the first half of each 4000 ms cycle and
                // the race position for the other half.
                if (dayTimer < 2000) {
                    if (bossLevel != 0x00000100) {
                        bossLevel = 0x00000100;
                        addFlags(bossLevel);
                        clearFlags(0x00000200);
                    }
                } else if (bossLevel != 0x00000200) {
                    bossLevel = 0x00000200;
                    addFlags(bossLevel);
                    clearFlags(0x00000100);
                }
                break;
            case 1:
            case 6:

                // raceTypes 1 and 6 always show the race position.
                bossLevel = 0x00000200;
                clearFlags(0x00000100);
                break;
            case 3:
                // Falls through into the 4/7 handling. Because the clear below runs only for
                // raceType 7, 0x100000 stays set for raceType 3.
                addFlags(0x00100000);

            case 4:
            case 7:
                // Time, smash and challenge races show neither panel. A challenge in progress
                // shows its step label instead.
                bossLevel = 0x00000000;

                if (challengeStep > 0) {
                    addFlags(0x00080000);

                } else {
                    clearFlags(0x00080000);

                }

                if (raceType == 7) {
                    clearFlags(0x00100000);
                }
                // Counts down the 1530 set in addSmashPoints, only while raceType is 3, 4 or 7.
                if (warningState > 0) {
                    warningState -= elapsedMs;

                }

                break;

        }

        clearFlags(0x00000002);
        // Ambience shows only with nitro in stock, and stops when its time runs out.
        if (nitroCount > 0 && ambienceLeft > 0) {
            addFlags(0x00000002);
            this.ambience.update(elapsedMs);
            ambienceLeft -= elapsedMs;
            if (ambienceLeft <= 0) {
                clearFlags(0x00000002);
            }

        }

        // Outside racing, or with an overlay open, the challenge label, lap counter and race
        // position are hidden.
        if (state != 6 || menuState != 0) {
            clearFlags(525056);

        }

        if (car != null) {
            addFlags(0x00000004);
        }

        // Moves the popup and times its phases while one is active.
        if (bonusType != 0) {

            chainIndex -= elapsedMs;

            // Type 2 drifts popupY down at a fixed rate. Type 3 grows chainMiss each frame and
            // adds it to popupY, so the movement accelerates.
            switch (bonusType) {
                case 2:
                    popupY -= FixedMath.mul(40 * 65536, elapsedMs << 6);

                    break;
                case 3:
                    chainMiss += FixedMath.mul(400 * 65536, elapsedMs << 6);
                    popupY += FixedMath.mul(chainMiss, elapsedMs << 6);

                    break;
            }


            if (chainIndex <= 0) {

                // Type 1 lasts until chainIndex runs out, then becomes type 2 for 1500 more. Types
                // 2 and 3 end the chain and drop popupValue.
                switch (bonusType) {
                    case 1:
                        bonusType = 2;
                        chainIndex = 1500;

                        break;
                    case 2:
                    case 3:
                        bonusType = 0;
                        chainIndex = 0;
                        popupValue = 0;
                        break;
                }
            }

        }

    }

    /**
     * Race screen HUD. Each frame, paintHud gathers request bits and then draws the requested
     * pieces in a fixed order, so later pieces land over earlier ones.
     */
    private final void paintHud(Graphics g) {
        // The speedometer brings in the soft keys (0x40000), the needle (0x20) and the speed text
        // (0x80). With nitro in stock it also brings in the energy frames and the energy bar.
        if (testFlags(16)) {
            addFlags(262304);
            if (nitroCount > 0) {
                addFlags(1024);
                addFlags(8);
            }
        }
        // The needle also brings in the cover sprite 236.
        if (testFlags(32)) {
            addFlags(64);
        }
        if (menuState != 0) {
            addFlags(262144);
        }
        // The status bar is redrawn along with the bossLevel panel, the track label (524288) or an
        // open menu.
        if (testFlags(bossLevel) || testFlags(0) || testFlags(524288) || menuState != 0) {
            addFlags(131072);
        }
        // A status bar repaint outside states 3 and 4, with no menu open, also repaints the panel
        // named by bossLevel.
        if (testFlags(131072) && state != 3 && state != 4 && menuState == 0) {
            addFlags(bossLevel);
            addFlags(0);
        }
        // Clears the message box, meter and 0x2000 requests, which are added back below only when
        // their conditions hold.
        clearFlags(43008);
        if (lastCheckpoint >= 0) {
            addFlags(2048);
        }
        // The message box waits while the lap box is showing.
        if (messageTimer > 0 && lapMessageTimer <= 0) {
            addFlags(32768);
        }
        // race progress bar with a marker per car
        if (testFlags(1)) {
            byte laps = lapCount;
            int barWidth = progressBarRight - progressBarLeft;
            Sprites.setColor(g, 0);
            g.fillRect(0, panelTop, canvas.getWidth() - gaugeCenterX, canvas.getHeight() - panelTop - 16);
            Sprites.setColor(g, 4);
            g.drawLine(0, panelTop, screenWidth, panelTop);
            Sprites.setColor(g, 81);
            g.drawLine(progressBarLeft, progressBarY, progressBarLeft + barWidth, progressBarY);
            g.drawLine(progressBarLeft, progressBarY - 2, progressBarLeft, progressBarY + 2);
            g.drawLine(progressBarLeft + barWidth, progressBarY - 2, progressBarLeft + barWidth, progressBarY + 2);
            // A single-lap race measures against finishPosition. Otherwise the total is the track
            // length times the number of laps.
            int lapLength = laps == 1 ? finishPosition : board.getLength();
            int totalLength = lapLength;
            if (laps > 0) {
                // Tick marks split the bar into one part per lap.
                int step = (barWidth + 1) / laps;
                int tickX = progressBarLeft + step;
                for (int lap = 0; lap < laps - 1; lap++) {
                    g.fillRect(tickX, progressBarY, 1, 2);
                    tickX += step;
                }
                totalLength *= laps;
            }
            int playerX = 0;
            int count = activeUnits.length;
            for (int idx = 0; idx < count; idx++) {
                Actor car = activeUnits[idx];
                // Only active, unfinished flag 8 or flag 4 racers and the player get markers.
                if (car.isActive() && !car.isFinished() && (car.hasFlag(8) || car.hasFlag(4) || car.isPlayer())) {
                    int distance = car.getPosition();
                    if (laps > 0) {
                        // Laps already done are added as whole lap lengths.
                        distance += FixedMath.mul(car.getLap() << 16, lapLength);
                    }
                    int ratio = FixedMath.div(distance, totalLength);
                    // Actors without flag 134217728 stay at the bar's left end.
                    int markX = progressBarLeft + (car.hasFlag(134217728) ? FixedMath.mul(barWidth << 16, ratio) >> 16 : 0);
                    if (car.isPlayer()) {
                        playerX = markX;
                    } else {
                        if (car.hasFlag(4)) {
                            // Flag 4 racers are red under health 150, and other racers use palette
                            // colour 90.
                            if (car.getHealth() < 150) {
                                g.setColor(16711680);
                            } else {
                                g.setColor(437970);
                            }
                        } else {
                            Sprites.setColor(g, 90);
                        }
                        g.fillRect(markX, progressBarY - 2, 2, 2);
                    }
                }
            }
            // The player's marker is a vertical line topped by a four-row triangle.
            Sprites.setColor(g, 106);
            g.drawLine(playerX, progressBarY - 5 - 1, playerX, progressBarY - 1);
            for (int row = 0; row < 4; row++) {
                g.drawLine(playerX - row, progressBarY - 5 - 1 - row, playerX + row, progressBarY - 5 - 1 - row);
            }
        }
        // The status bar: black 16 px under the view with a lighter top line and two grey lines.
        if (testFlags(131072)) {
            Sprites.setColor(g, 0);
            g.fillRect(0, viewHeight, canvas.getWidth(), 16);
            Sprites.setColor(g, 103);
            g.drawLine(0, viewHeight, canvas.getWidth(), viewHeight);
            Sprites.setColor(g, 88);
            g.drawLine(0, viewHeight + 1, canvas.getWidth(), viewHeight + 1);
            g.drawLine(0, viewHeight + 2, canvas.getWidth(), viewHeight + 2);
        }
        if (testFlags(2097152)) {
            int top = panelTop;
            int height = canvas.getHeight() - top - 16;
            Sprites.setColor(g, 0);
            g.fillRect(0, top, canvas.getWidth(), height);
        }
        // speedometer
        if (testFlags(16)) {
            int gaugeX = gaugeRect[0] + (hudSlide >> 16);
            int gaugeY = gaugeRect[1];
            Sprites.drawSprite(g, 235, 0, gaugeX, gaugeY);
            if (testFlags(32)) {
                int fraction = 0;
                int speed = car.getSpeed();
                // The needle fraction is speed above the gear's minimum times the gear's scale,
                // capped at 1.1, so it reaches 1.0 at the gear limit.
                if (speed > gearMinSpeed[car.getGear()]) {
                    fraction = FixedMath.mul(speed - gearMinSpeed[car.getGear()], gearSpeedScale[car.getGear()]);
                }
                if (fraction > 72089) {
                    fraction = 72089;
                }
                int angle = needleStartAngle + FixedMath.mul(needleSweep, fraction);
                int cos = FixedMath.cos(angle);
                int sin = FixedMath.sin(angle);
                int dx = FixedMath.mul(cos, needleLength) + 32768 >> 16;
                int dy = FixedMath.mul(sin, needleLength) + 32768 >> 16;
                Sprites.setColor(g, 81);
                int centerX = gaugeX + gaugeCenterX;
                int centerY = gaugeY + gaugeCenterY;
                g.drawLine(centerX, centerY, centerX + dx, centerY + dy);
            }
            if (testFlags(64)) {
                Sprites.drawSprite(g, 236, 0, gaugeX, gaugeY);
            }
            if (testFlags(128)) {
                TextBuffer text = GameCanvas.allocText();
                // Speed >> 12 shows the 16.16 speed times 16.
                canvas.appendNumber(text, car.getSpeed() >> 12);
                GameCanvas.drawText(text, 5, gaugeX + speedTextX, gaugeY + speedTextY, 24);
                GameCanvas.freeText(text);
            }
            int frame;
            // Energy frame is 10 times the energy fraction, less 1. Below 10.0 no frame is drawn,
            // and at 100.0 frame 9 is.
            if (testFlags(1024) && (frame = (FixedMath.mul(655360, FixedMath.div(nitroEnergy, 6553600)) >> 16) - 1) >= 0) {
                Sprites.drawSprite(g, 219, frame, gaugeX, gaugeY);
            }
        }
        // energy bar, clipped to the filled part
        if (testFlags(8)) {
            int barX = energyRect[0] + (hudSlide >> 16);
            int barHeight = energyRect[3];
            int filled = FixedMath.mul(barHeight << 16, FixedMath.div(nitroEnergy, 6553600)) >> 16;
            // The clip grows from the bar's bottom as energy rises.
            g.setClip(0, energyRect[1] + 6 + barHeight - filled + 1, canvas.getWidth(), filled);
            Sprites.drawSprite(g, 233, 0, barX, energyRect[1]);
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        if (testFlags(2)) {
            ambience.draw(g, energyRect[0], energyRect[1]);
        }
        // Race-type panels appear while racing once hudDelay has counted up to 0.
        if (state == 6 && hudDelay >= 0) {
            switch (raceType) {
                case 2:
                    {
                        int iconWidth = Sprites.getSpriteWidth(231, 0);
                        int markWidth = Sprites.getSpriteWidth(220, 0);
                        int fontHeight = GameCanvas.getFontHeight(0);
                        int panelWidth = iconWidth + markWidth + 1;
                        int panelX = screenWidth - panelWidth - 1;
                        int headerHeight = fontHeight + 3;
                        int rowHeight = fontHeight + 2;
                        int markX;
                        int iconX = (markX = screenWidth - 1) - markWidth - 1;
                        int rowsTop = headerHeight + 2;
                        Sprites.setColor(g, 120);
                        g.fillRect(panelX, 1, panelWidth, headerHeight);
                        int count = standings.length;
                        for (int row = 0; row < count; row++) {
                            int rowY = rowsTop + row * (rowHeight + 1);
                            int icon;
                            int mark;
                            // Rows from racersLeft on use the 231 and 223 sprites instead of a
                            // place icon.
                            if (row >= racersLeft) {
                                icon = 231;
                                mark = 223;
                            } else {
                                switch (row) {
                                    case 1:
                                        icon = 225;
                                        break;
                                    case 2:
                                        icon = 226;
                                        break;
                                    case 3:
                                        icon = 227;
                                        break;
                                    case 4:
                                        icon = 228;
                                        break;
                                    default:
                                        icon = 224;
                                        break;
                                }
                                // Row 0 is the leader, which is the last element of standings; the
                                // player's row gets mark 221 and a frame.
                                if (standings[count - 1 - row] == car) {
                                    mark = 221;
                                } else {
                                    mark = 220;
                                }
                            }
                            Sprites.drawSprite(g, icon, 0, iconX, rowY);
                            Sprites.drawSprite(g, mark, 0, markX, rowY);
                            if (mark == 221) {
                                Sprites.drawSprite(g, 232, 0, panelX - 2, rowY + (rowHeight >> 1) + 1);
                                Sprites.setColor(g, 118);
                                g.drawRect(iconX - iconWidth, rowY, iconWidth - 1, rowHeight - 1);
                            }
                            Sprites.setColor(g, 122);
                            g.fillRect(panelX, rowY + rowHeight, panelWidth, 1);
                        }
                        g.fillRect(panelX - 1, rowsTop, 1, count * (rowHeight + 1));
                        g.fillRect(iconX, rowsTop, 1, count * (rowHeight + 1));
                        g.fillRect(markX, rowsTop, 1, count * (rowHeight + 1));
                        g.drawRect(panelX - 1, 0, panelWidth + 1, headerHeight + 1);
                        // Requests the lap counter from inside this panel. This works only because
                        // the lap counter block runs later in this same call, and raceType 2 then
                        // places it at the compact top-right position.
                        addFlags(256);
                        break;
                    }
                case 3:
                    {
                        int iconWidth = Sprites.getSpriteWidth(231, 0);
                        int markWidth = Sprites.getSpriteWidth(220, 0);
                        int fontHeight = GameCanvas.getFontHeight(0);
                        int panelWidth = iconWidth + markWidth + 1;
                        int panelX = screenWidth - panelWidth - 1;
                        int headerHeight = fontHeight + 3;
                        int rowHeight = fontHeight + 2;
                        int markX;
                        int iconX = (markX = screenWidth - 1) - markWidth - 1;
                        int rowsTop = headerHeight + 2;
                        int timeX = screenWidth - 5;
                        Sprites.setColor(g, 120);
                        g.fillRect(panelX, 1, panelWidth, headerHeight);
                        int count = checkpointCount;
                        for (int row = 0; row < count; row++) {
                            int rowY = rowsTop + row * (rowHeight + 1);
                            int icon;
                            int mark;
                            // The bottom checkpointsPassed rows use the 231 and 223 sprites, and the rest
                            // get place icons by row.
                            if (row >= count - checkpointsPassed) {
                                icon = 231;
                                mark = 223;
                            } else {
                                switch (row) {
                                    case 1:
                                        icon = 225;
                                        break;
                                    case 2:
                                        icon = 226;
                                        break;
                                    case 3:
                                        icon = 227;
                                        break;
                                    case 4:
                                        icon = 228;
                                        break;
                                    default:
                                        icon = 224;
                                        break;
                                }
                                mark = 222;
                            }
                            Sprites.drawSprite(g, icon, 0, iconX, rowY);
                            Sprites.drawSprite(g, mark, 0, markX, rowY);
                            Sprites.setColor(g, 122);
                            g.fillRect(panelX, rowY + rowHeight, panelWidth, 1);
                        }
                        g.fillRect(panelX - 1, rowsTop, 1, count * (rowHeight + 1));
                        g.fillRect(iconX, rowsTop, 1, count * (rowHeight + 1));
                        g.fillRect(markX, rowsTop, 1, count * (rowHeight + 1));
                        g.drawRect(panelX - 1, 0, panelWidth + 1, headerHeight + 1);
                        TextBuffer text = GameCanvas.allocText();
                        // The time left is shown at the top right above the checkpoint list.
                        canvas.formatTime(timeRemaining, 1, text);
                        GameCanvas.drawText(text, 1, timeX, 2, 24);
                        GameCanvas.freeText(text);
                        break;
                    }
                case 4:
                    {
                        int fontHeight = GameCanvas.getFontHeight(0);
                        int panelX = screenWidth - 123 - 1;
                        int headerHeight = fontHeight + 3;
                        int rowHeight = fontHeight + 2;
                        int rowTop = headerHeight + 2;
                        int fieldX = panelX + Sprites.getSpriteWidth(230, 0) + 1;
                        int fieldWidth = (fieldX << 1) - 1;
                        int captionX = fieldX + 61 - 3;
                        int valueX = screenWidth - 3;
                        int valueY = rowTop + 1;
                        Sprites.setColor(g, 120);
                        g.fillRect(panelX, 1, 123, headerHeight);
                        Sprites.drawSprite(g, 230, 0, fieldX - 1, rowTop);
                        // The border flashes while the smash warning's low byte is above 100.
                        if (warningState > 0 && (warningState & 0xff) > 100) {
                            Sprites.setColor(g, 81);
                        } else {
                            Sprites.setColor(g, 122);
                        }
                        g.drawRect(panelX - 1, 0, 124, rowTop + rowHeight);
                        g.fillRect(panelX - 1, rowTop - 1, 124, 1);
                        g.fillRect(fieldX - 1, rowTop, 1, rowHeight);
                        Sprites.setColor(g, 0);
                        g.fillRect(fieldX, rowTop, fieldWidth, rowHeight);
                        TextBuffer text = GameCanvas.allocText();
                        canvas.drawTextId(g, 89, 1, captionX, 2, 24);
                        // The target score is drawn on the first line and the current total below
                        // it.
                        canvas.formatSigned(canvas.getCurrentTarget(), text);
                        GameCanvas.drawText(text, 1, valueX, 2, 24);
                        canvas.drawTextId(g, 90, 0, captionX, valueY, 24);
                        GameCanvas.drawText(targetText, 0, valueX, valueY, 24);
                        GameCanvas.freeText(text);
                        break;
                    }
                case 5:
                    {
                        int fieldWidth = Sprites.getSpriteWidth(230, 0);
                        int markWidth = Sprites.getSpriteWidth(220, 0);
                        int fontHeight = GameCanvas.getFontHeight(0);
                        int panelX = screenWidth - 163 - 1;
                        int headerHeight = fontHeight + 3;
                        int rowHeight = fontHeight + 2;
                        int rowTop = headerHeight + 2;
                        int leftMarkX = panelX + markWidth;
                        int rightMarkX = screenWidth - 1;
                        int leftFieldX = leftMarkX + 1 + fieldWidth;
                        int rightFieldX = rightMarkX - 1 - markWidth;
                        int gapWidth = rightFieldX - leftFieldX - fieldWidth - 2;
                        int captionX = panelX + 3;
                        int valueX = rightFieldX - (fieldWidth << 1);
                        int valueY = rowTop + 1;
                        // A positive gap from blocks[1] puts mark 221 in the left slot and 220
                        // in the right. Otherwise the two swap.
                        int gap = blocks[1].getDistanceAhead();
                        boolean ahead = gap > 0;
                        Sprites.setColor(g, 122);
                        g.drawRect(leftFieldX - fieldWidth - 1, rowTop - 1, fieldWidth + 1, rowHeight + 1);
                        g.drawRect(rightFieldX - fieldWidth - 1, rowTop - 1, fieldWidth + 1, rowHeight + 1);
                        g.drawRect(panelX - 1, 0, 164, rowTop + rowHeight);
                        g.fillRect(panelX, rowTop - 1, 163, 1);
                        Sprites.setColor(g, 120);
                        g.fillRect(panelX, 1, 163, headerHeight);
                        Sprites.setColor(g, 0);
                        g.fillRect(leftFieldX + 1, rowTop, gapWidth, rowHeight);
                        Sprites.drawSprite(g, 221, 0, ahead ? leftMarkX : rightMarkX, rowTop);
                        Sprites.drawSprite(g, 220, 0, ahead ? rightMarkX : leftMarkX, rowTop);
                        Sprites.drawSprite(g, 230, 0, leftFieldX, rowTop);
                        Sprites.drawSprite(g, 229, 0, rightFieldX, rowTop);
                        TextBuffer text = GameCanvas.allocText();
                        canvas.drawTextId(g, 89, 1, captionX, 2, 20);
                        // The duel limit of 50 is shown above the current gap.
                        canvas.formatNumber(50, false, text);
                        GameCanvas.appendString(text, " ");
                        canvas.appendTextId(text, 248);
                        GameCanvas.drawText(text, 1, valueX, 2, 24);
                        canvas.formatNumber(FixedMath.mul(gap, 71670) >> 16, false, text);
                        GameCanvas.appendString(text, " ");
                        canvas.appendTextId(text, 248);
                        GameCanvas.drawText(text, 0, valueX, valueY, 24);
                        GameCanvas.freeText(text);
                        break;
                    }
                default:
                    break;
            }
        }
        // lap counter
        if (testFlags(256)) {
            // A lap of -1 shows 1, and any other lap shows lap + 1, unless that would pass
            // lapCount.
            int lap = car.getLap();
            if (lap + 1 == 0) {
                lap = 1;
            } else if (lap + 1 <= lapCount) {
                lap++;
            }
            TextBuffer text = GameCanvas.allocText();
            GameCanvas.appendString(text, " ");
            canvas.appendNumber(text, lap);
            GameCanvas.appendString(text, "/");
            canvas.appendNumber(text, lapCount);
            int captionWidth = canvas.measureText(87, 1);
            // raceType 2 draws the counter in the top-right corner beside the standings panel.
            // Other modes use the shared label position.
            boolean compact = raceType == 2;
            int x = compact ? screenWidth - labelRightOffset : labelX;
            int y = compact ? 2 : labelY;
            canvas.drawTextId(g, 87, 1, x, y, 20);
            GameCanvas.drawText(text, 1, x + captionWidth, y, 20);
            GameCanvas.freeText(text);
        }
        // race position
        if (testFlags(512)) {
            // getPlacing is 0-based, so the leader shows 1 out of the standings length.
            int rank = car.getPlacing() + 1;
            int count = standings.length;
            TextBuffer text = GameCanvas.allocText();
            GameCanvas.appendString(text, " ");
            canvas.appendNumber(text, rank);
            GameCanvas.appendString(text, "/");
            canvas.appendNumber(text, count);
            int captionWidth = canvas.measureText(87, 1);
            canvas.drawTextId(g, 88, 1, labelX, labelY, 20);
            GameCanvas.drawText(text, 1, labelX + captionWidth, labelY, 20);
            GameCanvas.freeText(text);
        }
        // The challenge label shows the step out of 6.
        if (testFlags(524288)) {
            TextBuffer text = GameCanvas.allocText();
            canvas.appendTextId(text, 35);
            GameCanvas.appendString(text, " ");
            canvas.appendNumber(text, challengeStep);
            GameCanvas.appendString(text, "/");
            canvas.appendNumber(text, 6);
            GameCanvas.drawText(text, 1, labelX, labelY, 20);
            GameCanvas.freeText(text);
        }
        if (testFlags(2048)) {
            // The meter blinks during the grace time and stays on once it ends.
            if (bonusActive && (bonusDelay <= 0 || meterBlink > 150)) {
                int fillSprite = bonusStarted ? 143 : 142;
                int barWidth = Sprites.getSpriteWidth(141, 0);
                Sprites.drawSprite(g, 141, 0, meterBarX, meterBarY);
                // barWidth << 15 is half the bar width in 16.16. So bonusDir 1.0 on a 40-pixel
                // bar shifts the fill sprite 20 pixels.
                Sprites.drawSprite(g, fillSprite, 0, meterBarX + (FixedMath.mul(barWidth << 15, bonusDir) >> 16), meterBarY);
            }
        }
        // centred message box
        if (testFlags(32768)) {
            TextBuffer message = messageText;
            int fontHeight = GameCanvas.getFontHeight(1);
            int textWidth = GameCanvas.textWidth(message, 1);
            int paddedWidth = textWidth + 12;
            int boxWidth = 90 > paddedWidth ? 90 : paddedWidth;
            int boxHeight = fontHeight + 2;
            int boxX = canvas.getWidth() - boxWidth >> 1;
            int boxY = 65 - (boxHeight >> 1);
            Sprites.setColor(g, 108);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            Sprites.setColor(g, 0);
            g.fillRect(boxX, boxY - 1, boxWidth, 1);
            g.fillRect(boxX, boxY + boxHeight, boxWidth, 1);
            GameCanvas.drawText(message, 1, boxX + (boxWidth - textWidth >> 1), boxY + 1, 20);
        }
        // floating value popup
        if (bonusType != 0 && state == 6) {
            TextBuffer text = GameCanvas.allocText();
            TextBuffer shown = null;
            switch (popupType) {
                case 0:
                    canvas.appendNumber(text, popupValue);
                    shown = text;
                    break;
                case 1:
                    {
                        canvas.appendTextId(text, 240);
                        int value = popupValue;
                        // Text 240 is formatted with the value as its only argument.
                        shown = text.format(new TextBuffer[]{new TextBuffer(new StringBuffer().append("").append(value).toString())});
                        break;
                    }
                case 2:
                    GameCanvas.appendString(text, "+");
                    canvas.appendNumber(text, popupValue);
                    shown = text;
                    break;
                default:
                    break;
            }
            GameCanvas.drawText(shown, 4, canvas.getWidth() >> 1, popupY >> 16, 17);
            GameCanvas.freeText(text);
        }
        // lap finished box with the lap time
        if (lapMessageTimer > 0) {
            Actor player = car;
            TextBuffer title = GameCanvas.allocText();
            TextBuffer caption = GameCanvas.allocText();
            TextBuffer timeText = GameCanvas.allocText();
            canvas.formatTime(lastLapTime, 1, timeText);
            // Lap equal to lapCount shows text 71. Otherwise text 87 with the lap number, or text
            // 85 past the last lap.
            int lap = player.getLap() + 1;
            if (lap == lapCount) {
                canvas.appendTextId(title, 71);
            } else {
                canvas.appendTextId(title, 87);
                GameCanvas.appendString(title, " ");
                if (lap < lapCount) {
                    canvas.appendNumber(title, lap);
                } else {
                    canvas.appendTextId(title, 85);
                }
            }
            canvas.appendTextId(caption, 69);
            GameCanvas.appendTextBuf(caption, timeText);
            int centerY = messageCenterY;
            int fontHeight = GameCanvas.getFontHeight(1);
            int titleWidth = GameCanvas.textWidth(title, 1);
            int captionWidth = GameCanvas.textWidth(caption, 1);
            int contentWidth = (titleWidth > captionWidth ? titleWidth : captionWidth) + 12;
            int lineHeight = fontHeight + 2;
            int boxWidth = 80 > contentWidth ? 80 : contentWidth;
            int boxHeight = lineHeight + 1 + lineHeight;
            int boxX = canvas.getWidth() - boxWidth >> 1;
            int boxY = centerY - (boxHeight >> 1);
            Sprites.setColor(g, 88);
            g.fillRect(boxX, boxY, boxWidth, lineHeight);
            Sprites.setColor(g, 108);
            g.fillRect(boxX, boxY + lineHeight + 1, boxWidth, lineHeight);
            Sprites.setColor(g, 0);
            g.fillRect(boxX, boxY - 1, boxWidth, 1);
            g.fillRect(boxX, boxY + lineHeight, boxWidth, 1);
            g.fillRect(boxX, boxY + boxHeight, boxWidth, 1);
            GameCanvas.drawText(title, 1, boxX + (boxWidth - titleWidth >> 1), boxY + 1, 20);
            GameCanvas.drawText(caption, 1, boxX + (boxWidth - captionWidth >> 1), boxY + boxHeight - 1, 68);
            GameCanvas.freeText(title);
            GameCanvas.freeText(caption);
            GameCanvas.freeText(timeText);
        }
        if (testFlags(262144)) {
            this.canvas.drawSoftKeys(g);
        }
        dirtyFlags = 0;
    }

    private final void drainMessageTimer(int amount) {
        this.messageTimer -= amount;
        // Keeps messageTimer from going below zero, so draining more than is left just empties it.
        if (this.messageTimer < 0) this.messageTimer = 0;
    }

    /**
     * Starts a popup at y 75.0 that holds for 300 ms, then drifts for 1500 ms in updateTimers.
     */
    private final void beginPhase(int value, int kind) {
        this.popupValue = value;
        this.popupType = kind;
        this.popupY = 4915200;
        this.bonusType = 1;
        this.chainIndex = 300;
    }

    /**
     * Turns a showing popup into a 400 ms fall starting at zero speed; with no popup it does
     * nothing.
     */
    private final void resetPhase() {
        if (this.bonusType != 0) {
            this.bonusType = 3;
            this.chainIndex = 400;
            this.chainMiss = 0;
        }
    }

    /**
     * Puts the marker at the body's screen x, 3 px above its sprite's height at its steer frame,
     * using the player's steer bands.
     */
    private final void placeMarkerAbove(int[] pos, Actor body) {
        pos[0] = body.screenX();
        int model = body.getModel();
        int offset = Sprites.getSpriteHeight(this.canvas.getCarDrive(model), this.steerFrame(body.getSteer())) + 3;
        pos[1] = body.screenY() - offset;
    }

    private final void drawPlaceMarker(Graphics graphics, Actor body) {
        int[] slot = scratchPoint;
        // Only the racer behind goes through placeMarkerBehind, which may pin it to a fixed row.
        // The racer ahead is marked right above its own sprite.
        if (body == this.racerBehind) this.placeMarkerBehind(slot, body); else this.placeMarkerAbove(slot, body);
        int slotX = slot[0];
        int slotY = slot[1];
        Sprites.drawSprite(graphics, 145, 0, slotX, slotY);
        if (this.raceType != 7) {
            // The challenge race shows the marker without a place number.
            int place = body.getPlacing() + 1;
            TextBuffer text = GameCanvas.allocText();
            this.canvas.formatNumber(place, false, text);
            GameCanvas.drawText(text, 1, slotX, slotY - 2, 33);
            GameCanvas.freeText(text);
        }
    }

    private void placeMarkerBehind(int[] pos, Actor body) {
        int offsetY = panelTop - Sprites.getSpriteHeight(145, 0);
        int deltaX = body.getPosX() - this.car.getPosX();
        // Adding 32768 before the shift rounds to the nearest integer instead of truncating.
        // lineWidths needs at least 64 entries.
        int scaled = FixedMath.mul(lineWidths[63] << 15, deltaX) + 32768 >> 16;
        int slotX = (screenWidth >> 1) + scaled;
        if (slotX < 0) slotX = 0; else if (slotX >= screenWidth) slotX = screenWidth - 1;
        // Near the player's car the marker follows the body; farther back it is pinned to a fixed row.
        if (this.car.getDistanceAhead() - body.getDistanceAhead() < 52428) this.placeMarkerAbove(pos, body); else {
            pos[0] = slotX;
            pos[1] = offsetY;
        }
    }

    // Returns the index of the first region containing the point, or -1.
    private byte findLayerAt(int x, int y, int z) {
        for (byte index = 0; index < this.segmentCount; ++index) {
            Region region = this.regions[index];
            // The second argument is compared against the region's z range.
            if (x >= region.minX && x <= region.maxX && y >= region.minZ && y <= region.maxZ) return index;
        }
        return -1;
    }

    /**
     * Ends bonus mode, grounds the car and starts the 1000 ms post-bonus meter display.
     */
    private void resetHold() {
        this.bonusActive = false;
        this.car.setGrounded(true);
        this.lastCheckpoint = 0;
    }

    /**
     * Ends a bonus and scores it. Over 200 it shows the score, keeps the best, adds to points and
     * boosts the car with power of the score times 111. In challenge step 4 it completes the step.
     */
    private void checkTimer() {
        this.resetHold();
        int timeLeft = this.bonusPhase >> 12;
        if (timeLeft > 200) {
            this.beginPhase(timeLeft, 2);
            if (timeLeft > this.bestDrop) this.bestDrop = timeLeft;
            this.points += timeLeft;
            if (timeLeft > 100) {
                this.car.setBoosting(true);
                this.car.setBoostPower(FixedMath.mul(timeLeft << 16, 111));
                this.boostActive = true;
            }
            if (this.raceType == 7 && this.challengeStep == 4) {
                this.triggerChallenge();
                return;
            }
        } else this.resetPhase();
    }

    public final Actor getCar() {
        return this.car;
    }

    public final Board getBoard() {
        return this.board;
    }

    /**
     * Counts a passed checkpoint and shows texts 141 and 142 in the message box.
     */
    public final void passCheckpoint() {
        this.checkpointsPassed++;
        TextBuffer text = GameCanvas.allocText();
        this.canvas.setTextId(text, 141);
        GameCanvas.appendString(text, " ");
        this.canvas.appendTextId(text, 142);
        this.showPopup(text);
        GameCanvas.freeText(text);
    }

    private void setState(int newState) {
        GameCanvas app = this.canvas;
        this.state = newState;
        switch (newState) {
            case 0:
                GameCanvas.setSoftKeys(0, 0);
                // loadStep -1 makes the loader's first tick restart at step 0 with progress 0.
                this.loadStep = -1;
                this.progress = 0;
                this.loadIndex = 0;
                this.loadWait = 0;
                // Render buffers are dropped here and rebuilt by loading step 2.
                this.lineBuffer = null;
                this.segLengths = null;
                this.segSlopes = null;
                this.rowHeights = null;
                this.rowWidths = null;
                if (this.messageText != null) {
                    GameCanvas.freeText(this.messageText);
                    this.messageText = null;
                }
                if (this.targetText != null) {
                    GameCanvas.freeText(this.targetText);
                    this.targetText = null;
                }
                if (this.buttons != null) {
                    for (int index = 0; index < this.buttons.length; ++index) {
                        if (this.buttons[index] != null) GameCanvas.freeText(this.buttons[index]);
                        this.buttons[index] = null;
                    }
                }
                // Paired with collectGarbage at the end of this case.
                this.canvas.requestGarbageCollection(true);
                // Picks the record rows by race type; raceType 7 keeps whatever iconIds held
                // before.
                switch (this.canvas.getCurrentRaceType()) {
                    case 0:
                        this.iconIds = GameCanvas.CIRCUIT_RECORDS;
                        break;
                    case 1:
                        this.iconIds = GameCanvas.SPRINT_RECORDS;
                        break;
                    case 2:
                        this.iconIds = GameCanvas.KNOCKOUT_RECORDS;
                        break;
                    case 3:
                        this.iconIds = GameCanvas.CHECKPOINT_RECORDS;
                        break;
                    case 4:
                        this.iconIds = GameCanvas.SCORE_RUN_RECORDS;
                        break;
                    case 5:
                        this.iconIds = GameCanvas.DUEL_RECORDS;
                        break;
                    case 6:
                        this.iconIds = GameCanvas.BOSS_RACE_RECORDS;
                }
                if (this.iconIds != null) {
                    TextBuffer[] texts = new TextBuffer[this.iconIds.length];
                    int eventIndex = app.getEventIndex();
                    int bestTime = GameCanvas.getBestTime(eventIndex);
                    int bestResult = GameCanvas.getBestResult(eventIndex);
                    int bestTop = GameCanvas.getBestTop(eventIndex);
                    for (int index = 0; index < texts.length; ++index) {
                        texts[index] = GameCanvas.allocText();
                        switch (this.iconIds[index]) {
                            case 73:
                                // Each record with no value yet shows text 79.
                                if (bestTime > 0) app.formatTime(bestTime, 1, texts[index]); else app.setTextId(texts[index], 79);
                                break;
                            case 74:
                            case 78:
                                if (bestResult > 0) app.formatTime(bestResult, 1, texts[index]); else app.setTextId(texts[index], 79);
                                break;
                            case 75:
                                if (bestTop > 0) {
                                    app.setText(texts[index], "");
                                    app.appendNumber(texts[index], bestTop);
                                } else app.setTextId(texts[index], 79);
                                break;
                            case 76:
                                if (bestResult > 0) app.formatNumber(bestResult, false, texts[index]); else app.setTextId(texts[index], 79);
                                break;
                            case 77:
                                if (bestResult > 0) app.formatSigned(bestResult, texts[index]); else app.setTextId(texts[index], 79);
                        }
                    }
                    this.buttons = texts;
                }
                if (this.raceType == 7) {
                    app.setupPanel(true, 145, 0, 1);
                } else {
                    // Other race types need iconIds: the panel has one row per record plus 3.
                    app.setupPanel(true, 145, 3 + this.iconIds.length, 1);
                }
                GameCanvas.collectGarbage();
                break;
            case 1:
                GameCanvas.setSoftKeys(0, 0);
                // Race setup despawns every actor first, so a restart starts from an empty pool.
                for (int index = 0; index < MAX_BLOCKS; ++index) {
                    if (this.blocks[index].isActive()) this.blocks[index].despawn();
                }
                this.aimX = app.getCurrentBonus();
                this.trafficLimit = app.getCurrentOpponents();
                this.aimAngle = app.getCurrentTraffic();
                switch (this.raceType) {
                    // raceType 4 has no traffic.
                    case 4:
                        this.aimAngle = 3;
                        break;
                    default:
                        break;
                }
                int[] opponents = app.getCurrentExtras();
                int length = opponents.length;
                // The player is placed one unit behind startPosition. With one opponent the player
                // sits at -26214 lateral and the opponent at +26214, side by side. With more, this
                // row moves back another 78643 and the player takes +26214.
                int baseX = this.startPosition - 65536;
                int baseY = -26214;
                if (length != 1) {
                    if (length > 1) baseX -= 78643;
                    baseY = 26214;
                }
                this.car = this.findFreeRacer(0, -1, baseX, baseY);
                // A point-to-point race mirrors the player and the racers.
                if ((this.lapMode & 2) != 0) this.car.mirror();
                if (length > 0) {
                    int[] starts = new int[length];
                    int[] opponentIds = new int[length];
                    if (length > 1) {
                        // With several opponents, starting paces are spread evenly from
                        // getMinStart to getMaxStart. For example, 0 to 2.0 with three opponents
                        // gives 0, 1.0 and 2.0.
                        for (int index = 0; index < length; ++index) starts[index] = -1;
                        int minStart = app.getMinStart();
                        int maxStart = app.getMaxStart();
                        int spacing = FixedMath.div(maxStart - minStart, length - 1 << 16);
                        int pos = minStart;
                        for (int next = 0; next < length; ++next) {
                            // Place each opponent in a random free grid slot.
                            int slot = app.randomRange(0, length - 1);
                            while (starts[slot] != -1) if (++slot == length) slot = 0;
                            starts[slot] = pos;
                            opponentIds[slot] = opponents[next];
                            pos += spacing;
                        }
                    } else {
                        starts[0] = app.getMaxStart();
                        opponentIds[0] = opponents[0];
                    }
                    Actor racer = null;
                    for (int index = 0; index < length; ++index) {
                        // At most three opponents get actors: the first beside the player, then a
                        // row 1.2 ahead with two more.
                        switch (index) {
                            case 0:
                                racer = this.findFreeRacer(3, opponentIds[index], baseX, length > 1 ? -26214 : 26214);
                                break;
                            case 1:
                                baseX += 78643;
                                racer = this.findFreeRacer(3, opponentIds[index], baseX, 26214);
                                break;
                            case 2:
                                racer = this.findFreeRacer(3, opponentIds[index], baseX, -26214);
                        }
                        if (racer != null) racer.setPaceOffset(starts[index]);
                        if ((this.lapMode & 2) != 0) racer.mirror();
                    }
                    // standings is created once, sized for the first race's opponents plus the
                    // player.
                    if (this.standings == null) this.standings = new Actor[length + 1];
                }
                Board board = this.board;
                this.startLane = board.mapSegmentAt(board.wrap(this.startPosition));
                this.finishLane = board.mapSegmentAt(board.wrap(this.finishPosition));
                // With traffic, both countdowns are rolled.
                if (this.aimX > 0) {
                    this.aimDistance = FixedMath.div(65536, this.aimX);
                    this.trafficTimer = this.randomDelayA(1500, 10000);
                    this.trafficDistance = this.randomDelayB(786432, 5324800);
                    this.randomDelayA(1500, 10000);
                    this.randomDelayB(786432, 5324800);
                } else {
                    this.aimAngle = 3;
                }
                this.checkpointsPassed = 0;
                // All prop rows are freed for the new race.
                int[][] table = this.frameTable;
                if (table == null) {
                    table = new int[100][10];
                    this.frameTable = table;
                }
                for (int index = 0; index < 100; ++index) {
                    table[index][0] = -1;
                    table[index][9] = -1;
                }
                this.frameTableCount = 0;
                // Only raceType 3 gets a timer, set to time limit times 1000. For example, 90
                // gives 90000.
                if (this.raceType == 3) this.timeRemaining = this.canvas.getCurrentTimeLimit() * 1000;
                // Spawns the segments around the start before the intro shows them.
                this.updateBoard();
                this.menuState = 0;
                this.challengeStep = 0;
                this.shownMessage = -1;
                this.dialogY = -2293760;
                this.nextStage = 0;
                // A restart plays the intro and the 2 s after the result anew.
                this.elapsed = 0;
                this.resultTime = 0;
                this.countdownPhase = -1;
                this.nitroEnergy = 6553600;
                this.locked = false;
                this.bestLapTime = -1;
                this.bestDrop = 0;
                GameCanvas.clearBooleans(this.spawnDone, false);
                this.cameraTargetY = 0;
                this.targetVelocityY = 0;
                this.cameraVelocityY = 0;
                this.currentAngle = 0;
                this.leanDrift = 0;
                this.points = 0;
                this.stageScore = 0;
                this.stageNumber = 0;
                this.canvas.formatSigned(0, this.targetText);
                this.activeEntityCount = 0;
                this.smokeSprite.active = false;
                this.overlaySprite.play(this.overlayFrames[4], true, true);
                this.nitroSprite.active = false;
                this.exhaustSprite.active = false;
                this.sparkSprite.active = false;
                this.dustSprite.active = false;
                // reset needs the dust and shadow sprites from loading step 9.
                this.reset();
                this.resetHold();
                this.acceleration = app.getAcceleration();
                // The reciprocal needs a non-zero acceleration.
                this.inverseAcceleration = FixedMath.div(65536, this.acceleration);
                this.topSpeed = app.getTopSpeed();
                this.handling = app.getHandling();
                this.braking = app.getBraking();
                // Scales topSpeed by 45875/65536, about 0.7.
                this.topSpeed = FixedMath.mul(this.topSpeed, 45875);
                // The band limits are cumulative multiples of lim = handling / 32, giving lim,
                // 3·lim, 7·lim and 11·lim. For example, handling 320 gives lim 10 and the
                // values 10, 30, 70, 110.
                int lim = this.handling >> 5;
                this.steerThreshold1 = lim;
                this.steerThreshold2 = this.steerThreshold1 + (lim << 1);
                this.steerThreshold3 = this.steerThreshold2 + (lim << 2);
                this.steerThreshold4 = this.steerThreshold3 + (lim << 2);
                // The first two gear minimums are 0, and each later one is the limit of the gear
                // two below.
                int[] minSpeeds = new int[app.getSelectedGearCount()];
                minSpeeds[0] = 0;
                minSpeeds[1] = 0;
                for (int gear = 2; gear < minSpeeds.length; ++gear) minSpeeds[gear] = this.car.getGearLimit(gear - 2);
                this.gearMinSpeed = minSpeeds;
                int[] speedScales = new int[app.getSelectedGearCount()];
                // Needle scale per gear: 1 / (limit - minimum).
                for (int gear = 0; gear < speedScales.length; ++gear)
                    speedScales[gear] = FixedMath.div(65536, this.car.getGearLimit(gear) - this.gearMinSpeed[gear]);
                this.gearSpeedScale = speedScales;
                // A tick of 0 ms updates rankings and neighbours without moving anything.
                this.updateRankings(0);
                int filled = 0;
                // activeUnits takes the blocks in reverse order. Opponents are copied into
                // standings in that same order, before both lists are sorted.
                for (int unit = 0; unit < this.blocks.length; ++unit) {
                    Actor block = this.blocks[this.blocks.length - unit - 1];
                    this.activeUnits[unit] = block;
                    if (this.standings != null && block.isActiveRacer()) this.standings[filled++] = block;
                }
                this.sortRacersByDistance();
                if (this.standings != null) this.sortRacersByRank();
                this.currentAngle = this.startPhase;
                this.dirty = false;
                this.bounceSpeed = 0;
                this.messageTimer = 0;
                this.layoutScreen();
                this.bossLevel = 0;
                // The whole HUD is requested so the new race draws completely.
                this.addFlags(-1);
                this.updateTimers(0);
                this.resetState();
                // The car, camera and road offsets are prepared so the intro's first frame is
                // correct.
                this.car.prepare();
                this.updateCamera();
                this.curveAhead = this.computeSteerSum();
                this.updateSegments();
                GameCanvas.collectGarbage();
                // Setup moves straight on to the intro and starts the race music.
                this.setState(3);
                this.canvas.playSound(this.getDifficultyLevel());
                break;
            case 2:
                GameCanvas.setSoftKeys(0, 8);
                break;
            case 3:
                GameCanvas.setSoftKeys(1, 0);
                this.addFlags(262144);
                this.addFlags(131089);
                break;
            case 4:
                short[][][] scripts;
                // The intro dialog plays only when the track has spawn script 0.
                if ((scripts = this.canvas.getCurrentSpawns()) != null && scripts[0] != null) this.startDialog(scripts[0]);
                break;
            case 5:
                GameCanvas.setSoftKeys(1, 0);
                // The countdown starts its slide-in, and countdownSprite plays animation 144.
                this.countdownPhase = 0;
                this.countdownSlide = 0;
                this.countdownSprite.play(144, true, false);
                break;
            case 6:
                // The extra soft key appears when MtxScene.isFlagD() is set.
                if (MtxScene.isFlagD()) GameCanvas.setSoftKeys(1, 2048); else GameCanvas.setSoftKeys(1, 0);
                this.addFlags(131072);
                // Only raceType 7 at challenge step 0 starts step 1.
                if (this.raceType != 7 || this.challengeStep != 0) break;
                this.startChallenge(1);
                break;
            case 7:
                GameCanvas.setSoftKeys(0, 8);
                break;
            case 8:
                GameCanvas.setSoftKeys(0, 0);
                this.finishRace(true);
                this.resetState();
                break;
            case 9:
            case 10:
                this.finishRace(false);
                this.resetState();
                break;
            case 11:
                // Outro dialog: script 1, or else script 2 after a win or script 3 after a loss.
                int fallback = 0;
                short[][] rows;
                if ((rows = this.getDialogScript(1)) == null) {
                    switch (this.nextStage) {
                        case 1:
                            fallback = 2;
                            break;
                        case 2:
                            fallback = 3;
                            break;
                        default:
                            break;
                    }
                    rows = this.getDialogScript(fallback);
                }
                if (rows != null) this.startDialog(rows); else {
                    // A loss with no dialog goes to the retry question; a win queues the exit.
                    if (this.nextStage == 2) {
                        this.setState(14);
                        break;
                    }
                    if (!MtxScene.isFlagD() && MtxScene.getCounter() >= 2 && !MtxScene.isSceneLocked())
                        MtxScene.setHintShown(true);
                    this.queueState(15);
                    break;
                }
                break;
            case 12:
                GameCanvas.startFadeOut();
                break;
            case 13:
                // The table panel holds the title, a blank line and one row per stat.
                int count = 2 + this.resultStats.length;
                this.canvas.setupPanel(true, 145, count, 1);
                GameCanvas.setSoftKeys(0, 2);
                app.playSound(5);
                break;
            case 14:
                // The retry question shows only with MtxScene flag D or H; otherwise screen 5 is
                // pushed.
                if (MtxScene.isFlagD() || MtxScene.isFlagH()) {
                    app.wrapText(86, 1, 145);
                    app.setupPanel(true, 145, GameCanvas.getLineCount(), 1);
                    GameCanvas.setSoftKeys(256, 128);
                    break;
                }
                app.pushScreen(5);
                break;
            default:
                break;
        }
    }

    /**
     * The state is applied by tick once the fade-out completes.
     */
    private void queueState(int state) {
        this.pendingState = state;
        GameCanvas.startFadeOut();
    }

	/**
	 * Moves to the state that follows the current one in the race flow; it does nothing for states
	 * without a next step.
	 */
	private final void advanceResultStep()
	{
		outer: switch( state )
		{
		case 0:
			if( raceType == 7 )
			{
				queueState( 1 );
				return;
			}
			setState( 2 );
			return;

		case 2:
			for( int i = 0; i < buttons.length; i++ )
			{
				GameCanvas.freeText( buttons[i] );
			}
			queueState( 1 );
			return;

		case 3:
			// The intro dialog plays only in career or quick mode with spawn script 0.
			if( getDialogScript( 0 ) != null && ( canvas.isCareerMode() || canvas.isQuickMode() ) )
			{
				setState( 4 );
				return;
			}
			// Time and challenge races skip the countdown.
			if( raceType != 7 && raceType != 3 )
			{
				setState( 5 );
				return;
			}
			setState( 6 );
			return;

		case 4:
			if( hasRecordPrompt() )
			{
				setState( 5 );
				return;
			}
			setState( 6 );
			return;

		case 5:
			setState( 6 );
			return;

		case 6:
			// Any other nextStage leaves the step unchanged.
			switch( nextStage )
			{
			case 1:
				setState( 8 );
				break;

			case 2:
				if( raceType == 3 )
				{
					setState( 10 );
					break;
				}
				setState( 9 );
				break;

			default:
				break;
			}
			return;

		case 7:
			// In the challenge, closing a dialog returns to racing and queues the current step's
			// message again.
			setState( 6 );
			if( raceType == 7 )
			{
				switch( challengeStep )
				{
				case 1:
					queueMessage( 184 );
					break outer;

				case 2:
					queueMessage( 185 );
					break outer;

				case 3:
					queueMessage( 186 );
					break outer;

				case 4:
					queueMessage( 188 );
					break outer;

				case 5:
					queueMessage( 190 );
					break outer;

				case 6:
					queueMessage( 191 );
					break;

				default:
					break;
				}
				return;
			}
			break;

		case 8:
		case 9:
		case 10:
			if( raceType == 7 )
			{
				setState( 11 );
				return;
			}
			setState( 13 );
			return;

		case 11:
			if( raceType == 7 )
			{
				setState( 12 );
				return;
			}
			if( nextStage == 2 )
			{
				setState( 14 );
				return;
			}
			queueState( 15 );
			return;

		// Outside career and quick mode the results lead straight to the exit; otherwise they lead
		// to the outro dialog.
		case 13:
			if( !canvas.isCareerMode() && !canvas.isQuickMode() )
			{
				queueState( 15 );
				break;
			}
			setState( 11 );
			return;

		default:
			break;
		}
	}

	/**
	 * Script 0 is the intro, 1 the outro, 2 the win and 3 the loss dialog; null when the track has
	 * none.
	 */
	private final short[][] getDialogScript( int index )
	{
		short scripts[][][];
		if( ( scripts = canvas.getCurrentSpawns() ) != null && scripts[index] != null )
		{
			return scripts[index];
		}
		return null;
	}

	/**
	 * After the intro dialog the record panel (step 5) comes in the same modes as without one, in
	 * all but the time limit mode 3 and challenge mode.
	 */
	private boolean hasRecordPrompt()
	{
		return raceType != 7 && raceType != 3;
	}

	/**
	 * Opens or closes an overlay and sets its soft keys and panel.
	 */
	private void setMenuState( int menuState )
	{
		GameCanvas canvas = this.canvas;
		int previousState = this.menuState;
		this.menuState = menuState;
		switch( menuState )
		{
		case 0:
			if( MtxScene.isFlagD() )
			{
				GameCanvas.setSoftKeys( 1, 2048 );
			} else
			{
				GameCanvas.setSoftKeys( 1, 0 );
			}
			// Closing asks for the soft keys, status bar and current panel so the scene's HUD is
			// redrawn.
			addFlags( 0x60000 | bossLevel );
			return;

		case 1:
			GameCanvas.setSoftKeys( 4, 16 );
			// The item lists are built only when the pause menu opens from no overlay.
			if( previousState == 0 )
			{
				pauseItems = new short[] {
					6, 22, 25, 24, 7, 10
				};
				options = new short[] {
					61, 62, 63, 5
				};
			}
			canvas.setupPanel( true, 122, pauseItems.length, 1 );
			return;

		case 2:
			GameCanvas.setSoftKeys( 4, 0 );
			canvas.openList( 25, 31 );
			return;

		case 3:
			GameCanvas.setSoftKeys( 4, 0 );
			canvas.openList( 24, 30 );
			break;

		case 4:
			canvas.setupPanel( true, 122, options.length, 1 );
			GameCanvas.setSoftKeys( 4, 16 );
			// Options always opens with its cursor on the first row.
			menuCursor = 0;
			return;

		case 5:
			canvas.wrapText( 11, 1, 145 );
			GameCanvas.setSoftKeys( 256, 128 );
			canvas.setupPanel( true, 145, GameCanvas.getLineCount(), 1 );
			return;

		case 6:
			canvas.wrapText( 9, 1, 145 );
			GameCanvas.setSoftKeys( 256, 128 );
			canvas.setupPanel( true, 145, GameCanvas.getLineCount(), 1 );
			return;

		default:
			break;
		}
	}

	/**
	 * Copies the text into messageText and shows it for 1500 ms.
	 */
	private void showPopup( TextBuffer widget )
	{
		canvas.copyText( messageText, widget );
		messageTimer = 1500;
	}

	// Each page holds a portrait id (151 = no portrait) and a text id
	private final void startDialog( short pages[][] )
	{
		if( dialog == null )
		{
			dialog = Sprites.createSprite();
		}
		this.dialogPages = pages;
		dialogPage = 0;
		dialogPageCount = pages.length;
		int maxHeight = 0;
		for( int i = 0; i < dialogPageCount; i++ )
		{
			short portrait;
			int height;
			// Portrait 151 means no portrait and does not count toward the height.
			if( ( portrait = pages[i][0] ) != 151 && ( height = Sprites.getSpriteHeight( portrait, 0 ) ) > maxHeight )
			{
				maxHeight = height;
			}
		}
		dialogHeight = maxHeight == 0 ? 48 : maxHeight;
		layoutDialogPage();
		// The portrait starts off-screen to the left. The panel starts a full screen width to the
		// left, or at -48.0 in the challenge.
		dialogPortraitX = -dialogPortraitWidth;
		dialogX = raceType == 7 ? -3145728 : -( canvas.getWidth() << 16 );
		phaseIndex = 0;
		dialogY = -2293760;
		// A portrait page first plays entry animation 218 once. tick then switches to the portrait
		// itself.
		if( dialogPortrait != 151 )
		{
			dialog.play( 218, true, false );
			return;
		}
		dialog.play( 151, true, true );
	}

	private final void layoutDialogPage()
	{
		GameCanvas canvas = this.canvas;
		short pages[][] = this.dialogPages;
		int page = this.dialogPage;
		short portrait = pages[page][0];
		int portraitWidth = Sprites.getSpriteWidth( portrait, 0 );
		// Text wraps in the width left beside the portrait.
		int textWidth = canvas.getWidth() - portraitWidth - 6;
		canvas.wrapText( pages[page][1], 1, textWidth );
		int lineHeight = GameCanvas.getFontHeight( 1 );
		int linesPerScreen = dialogHeight / lineHeight;
		dialogPortrait = portrait;
		dialogLine = 0;
		dialogLinesPerScreen = linesPerScreen;
		// Screens are the line count over lines per screen, rounded up. For example, 7 lines at 3
		// per screen gives 3, and 6 lines gives 2.
		dialogScreens = 1 + GameCanvas.getLineCount() / dialogLinesPerScreen;
		if( GameCanvas.getLineCount() % dialogLinesPerScreen == 0 )
		{
			dialogScreens--;
		}
		dialogPortraitWidth = portraitWidth << 16;
		if( dialogScreens > 1 )
		{
			GameCanvas.setSoftKeys( 0, 2 );
			return;
		}
		GameCanvas.setSoftKeys( 0, 8 );
	}

	/**
	 * Called when nitro fires in challenge step 6 with challengeActive set, completing that step.
	 */
	public final void onChallengeEvent()
	{
		if( raceType == 7 && challengeStep == 6 && challengeActive )
		{
			triggerChallenge();
		}
	}

	/**
	 * Marks the current challenge step as done. A step already done is ignored.
	 */
	private final void triggerChallenge()
	{
		if( canAdvance )
		{
			return;
		}
		switch( challengeStep )
		{
		case 2:
			challengeTimer = 5000;
			break;

		case 4:
			challengeTimer = 5000;
			break;

		case 5:
			// Step 5 releases its actor, and tick then waits for it to stop driving.
			challengeActor.release();
			break;

		case 6:
			challengeTimer = 5000;
			break;

		default:
			break;
		}
		canAdvance = true;
	}

	private final void startChallenge( int challengeType )
	{
		Actor player = this.car;
		int textId = -1;
		switch( challengeType )
		{
		case 1:
			queueMessage( 184 );
			nitroEnergy = 6553600;
			break;

		case 2:
			canAdvance = false;
			queueMessage( 185 );
			break;

		case 3:
			nitroCount = 2;
			challengeTimer = 10000;
			queueMessage( 186 );
			break;

		case 4:
			canAdvance = false;
			queueMessage( 188 );
			break;

		case 5:
			canAdvance = false;
			// The challenge actor spawns 5.0 behind the player at the player's x and starts
			// driving.
			challengeActor = findFreeRacer( 1, CHALLENGE_ACTOR_TYPE, player.getPosition() - 327680, player.getPosX() );
			challengeActor.start();
			queueMessage( 190 );
			break;

		case 6:
			canAdvance = false;
			challengeActive = false;
			// Step 6 also shows dialog text 182 and enters state 7.
			textId = 182;
			queueMessage( 191 );
			nitroEnergy = 6553600;
			break;

		default:
			break;
		}
		if( textId != -1 )
		{
			short pages[][] = new short[1][2];
			pages[0][0] = 151;
			pages[0][1] = (short) textId;
			startDialog( pages );
			setState( 7 );
		}
		// The step is stored last, after the dialog switched the state.
		this.challengeStep = challengeType;
	}

	// Shows the message now if none is on screen, otherwise waits for the current one
	private final void queueMessage( int pendingMessage )
	{
		this.pendingMessage = pendingMessage;
		if( shownMessage == -1 )
		{
			showQueuedMessage();
			return;
		}
		messageState = 2;
	}

	private final void showQueuedMessage()
	{
		// Wraps the message into slot 0, 8 px narrower than the screen, and starts sliding the
		// strip in.
		int width = canvas.getWidth() - 8;
		canvas.wrapSlot( 0, pendingMessage, 1, width );
		shownMessage = pendingMessage;
		pendingMessage = -1;
		messageState = 0;
	}

	/**
	 * Sets the results title and stats, pays and records a career win, and saves progress.
	 */
	private void finishRace( boolean won )
	{
		GameCanvas canvas = this.canvas;
		int title = 0;
		switch( raceType )
		{
		case 0:
		case 1:
		case 2:
		case 6:
			// Without cheats the title depends on placing; a cheat forces first or last place and
			// is cleared.
			if( !canvas.isCheatOn( 2 ) && !canvas.isCheatOn( 3 ) )
			{
				if( this.car.getPlacing() == 0 )
				{
					title = 177;
					break;
				}
				title = 178;
				break;
			}
			if( canvas.isCheatOn( 2 ) )
			{
				title = 177;
				this.car.setPlacing( 0 );
				canvas.clearCheat( 2 );
				break;
			}
			title = 178;
			this.car.setPlacing( standings.length - 1 );
			canvas.clearCheat( 3 );
			break;

		case 3:
			title = won ? 139 : 140;
			break;

		case 4:
		case 5:
			title = won ? 177 : 178;
			break;

		// The challenge records its times and completion, then returns without a results table.
		case 7:
			canvas.recordTime( this.bestLapTime );
			canvas.recordLowResult( this.car.getLineTime() );
			canvas.recordTop( bestDrop );
			GameCanvas.completeRace( canvas.getLevelIndex(), canvas.getRaceIndex() );
			return;

		default:
			break;
		}

		Actor player = this.car;
		boolean career = canvas.isCareerMode();
		int time;
		// Time shown: line time for most races, race time for time and duel races, and in knockout
		// a mix that depends on bonuses and whether the player finished.
		if( raceType != 3 && raceType != 5 )
		{
			// In race type 2, a player with bonuses who has not finished gets the line time plus the
			// current race time.
			if( raceType == 2 )
			{
				if( player.getBonusCount() == 0 )
				{
					time = player.getRaceTime();
				} else if( !player.isFinished() )
				{
					time = player.getLineTime() + player.getRaceTime();
				} else
				{
					time = player.getLineTime();
				}
			} else
			{
				time = player.getLineTime();
			}
		} else
		{
			time = player.getRaceTime();
		}
		// A bonus count of -1 shows as 0.
		int bonusCount = player.getBonusCount() == -1 ? 0 : player.getBonusCount();
		int reward = 0;
		if( won )
		{
			reward = canvas.getRaceReward( canvas.getLevelIndex(), canvas.getRaceIndex() );
		}
		int stats[][];
		// Each race type has its own stats rows, and career mode adds the reward row 153.
		switch( raceType )
		{
		case 0:
		case 2:
			if( career )
			{
				stats = new int[][] {
					{ 154, player.getPlacing() + 1 }, { 155, time }, { 73, bestLapTime }, { 156, bonusCount }, { 167, points }, { 153, reward }
				};
				break;
			}
			stats = new int[][] {
				{ 154, player.getPlacing() + 1 }, { 155, time }, { 73, bestLapTime }, { 156, bonusCount }, { 167, points }
			};
			break;

		case 1:
			if( career )
			{
				stats = new int[][] {
					{ 154, player.getPlacing() + 1 }, { 155, time }, { 167, points }, { 153, reward }
				};
				break;
			}
			stats = new int[][] {
				{ 154, player.getPlacing() + 1 }, { 155, time }, { 167, points }
			};
			break;

		case 3:
			if( career )
			{
				stats = new int[][] {
					{ 155, time }, { 151, checkpointsPassed }, { 167, points }, { 153, reward }
				};
				break;
			}
			stats = new int[][] {
				{ 155, time }, { 151, checkpointsPassed }, { 167, points }
			};
			break;

		case 4:
			if( career )
			{
				stats = new int[][] {
					{ 158, stageNumber }, { 155, time }, { 159, stageScore }, { 167, points }, { 153, reward }
				};
				break;
			}
			stats = new int[][] {
				{ 158, stageNumber }, { 155, time }, { 159, stageScore }, { 167, points }
			};
			break;

		case 5:
		case 6:
			if( career )
			{
				stats = new int[][] {
					{ 155, time }, { 167, points }, { 153, reward }
				};
				break;
			}
			stats = new int[][] {
				{ 155, time }, { 167, points }
			};
			break;

		default:
			stats = new int[0][];
			break;
		}
		resultTitle = title;
		resultStats = stats;

		if( won && canvas.isCareerMode() )
		{
			byte cup = canvas.getLevelIndex();
			byte race = canvas.getRaceIndex();
			GameCanvas.addMoney( canvas.getRaceReward( cup, race ) );
			if( raceType == 6 )
			{
				// Checked before completeRace, so the flag is set only on the first
				// completion.
				if( !GameCanvas.isRaceCompleted( cup, race ) )
				{
					newRaceCompleted = true;
				}
				canvas.clearPendingLevel( cup );
			}
			// Cup completion is compared before and after completeRace, so cupCompleted is set
			// only by the race that completes the cup.
			boolean wasCupCompleted = canvas.isLevelComplete( cup );
			GameCanvas.completeRace( cup, race );
			if( canvas.isLevelComplete( cup ) && !wasCupCompleted )
			{
				cupCompleted = true;
			}
			if( this.raceType == 3 || this.raceType == 5 )
			{
				canvas.recordLowResult( this.car.getRaceTime() );
			}
		}
		// The best bonus is always recorded, as are the smash total or the lap and line times.
		canvas.recordTop( bestDrop );
		if( this.raceType == 4 )
		{
			canvas.recordHighResult( stageNumber );
		} else if( lapCount > -1 )
		{
			canvas.recordTime( this.bestLapTime );
			canvas.recordLowResult( this.car.getLineTime() );
		}
		canvas.saveProgress();
		canvas.clearSoftKeyFlags();
	}

	// Draws one road scanline and records colour runs for the side fill
	private void drawRoadLine( Graphics graphics, Image image, int line, int y, int bandOffset, int centerX, int bandLength, int bandStart, int offsets[] )
	{
		int band;
		// Wraps the band phase within the board length.
		if( ( band = bandStart + bandOffset ) > bandLength )
		{
			band -= bandLength;
		}
		int lineX = centerX + offsets[line];
		short srcX = 0;
		// Two pixels per line, so runLength counts pixel rows.
		runLength += 2;
		int previousColor = lastColor;
		int color;
		int x;
		short width;
		// The integer part's parity picks road or stripe. Stripe lines read their source from the
		// mirrored scanline.
		if( ( band >> 16 & 1 ) == 0 )
		{
			color = roadColor;
			x = lineX - lineOffsets[line];
			width = lineWidths[line];
		} else
		{
			int mirrored = 63 - line;
			color = stripeColor;
			x = lineX - stripeOffsets[line];
			srcX = lineWidths[mirrored];
			width = stripeWidths[line];
			line = mirrored;
		}
		int srcY = line >> 1;
		if( width > 0 )
		{
			// Anchor 20 is Graphics.TOP | Graphics.LEFT. The row is drawn twice to fill both pixel
			// rows.
			graphics.drawRegion( image, srcX, srcY, width, 1, 0, x, y, 20 );
			graphics.drawRegion( image, srcX, srcY, width, 1, 0, x, y + 1, 20 );
		}
		int runs[] = this.colorRuns;
		// The first line of a pass sets the start of the first run.
		if( runs[1] == -1 )
		{
			runs[1] = y;
		} else if( color != previousColor )
		{
			// each run is stored as colour, start y, length
			int base = bandCount * 3;
			runs[base] = previousColor;
			runs[base + 2] = runLength;
			// Writes the start y of the next run, three slots on, so colorRuns must hold room for
			// one run beyond bandCount.
			runs[base + 1 + 3] = y;
			runLength = 0;
			bandCount++;
		}
		lastColor = color;
	}

	/**
	 * Places the cars whose distance lies in this slot's depth range on the scanline, walking back
	 * from firstCar until one falls outside or the ring wraps.
	 */
	private void placeRoadsideObjects( int line, int screenY, int centerX, int nearLimit, int farLimit, int scale, int cameraPosition, int offsets[] )
	{
		int firstIndex;
		int index = firstIndex = firstCar;
		Actor objects[] = this.activeUnits;
		int lineScale = lineWidths[line] << 15;
		int lineOffset = offsets[line];
		int distance;
		if( ( distance = distanceAhead( cameraPosition, objects[index].getPosition() ) ) < depthTable[0] )
		{
			for( ; distance > nearLimit && distance <= farLimit; distance = distanceAhead( cameraPosition, objects[index].getPosition() ) )
			{
				Actor object = objects[index];
				if( object.isActive() )
				{
					// Screen x is posX times half the line width times 0.8, plus the road centre
					// and the slot offset.
					int scaledX = FixedMath.mul( object.getPosX(), lineScale );
					object.setScreenX( centerX + ( FixedMath.mul( scaledX, 52428 ) >> 16 ) + lineOffset );
					object.setScreenY( screenY );
					object.setDepth( distance );
					// The object's clip row is the cover height from paintScene.
					object.setClipY( scale );
				}
				if( --index < 0 )
				{
					index += objects.length;
				}
				if( firstIndex == index )
				{
					break;
				}
			}
		}
		firstCar = index;
	}

	/**
	 * Nine steer frames, symmetric around 4. With bands 10, 30, 70 and 110, steer 50 gives 6, -5
	 * gives 4 and -120 gives 0.
	 */
	private int steerFrame( int steer )
	{
		if( steer < -steerThreshold4 )
		{
			return 0;
		}
		if( steer < -steerThreshold3 )
		{
			return 1;
		}
		if( steer < -steerThreshold2 )
		{
			return 2;
		}
		if( steer < -steerThreshold1 )
		{
			return 3;
		}
		if( steer <= steerThreshold1 )
		{
			return 4;
		}
		if( steer <= steerThreshold2 )
		{
			return 5;
		}
		if( steer <= steerThreshold3 )
		{
			return 6;
		}
		if( steer <= steerThreshold4 )
		{
			return 7;
		}
		return 8;
	}

	/**
	 * Maps depth to frame 0 to 7: above 394723 gives 0, and 61800 or less gives 7.
	 */
	private int depthScaleIndex( int value )
	{
		if( value > 394723 )
		{
			return 0;
		}
		if( value > 274006 )
		{
			return 1;
		}
		if( value > 202309 )
		{
			return 2;
		}
		if( value > 153288 )
		{
			return 3;
		}
		if( value > 116523 )
		{
			return 4;
		}
		if( value > 86966 )
		{
			return 5;
		}
		if( value > 61800 )
		{
			return 6;
		}
		return 7;
	}

	// Blends toward the next segment's value over the last 5 units of the current one
	private int currentSegmentHeight()
	{
		Board track = this.board;
		int position = car.getPosition();
		int segment = track.entryAt( position );
		int heights[] = this.trackHeights;
		int nextSegment;
		int nextStart;
		if( ( nextSegment = segment + 1 ) == track.getSegmentCount() )
		{
			nextStart = track.getLength();
		} else
		{
			nextStart = track.getSegmentStart( nextSegment );
		}
		int remaining;
		// Within 5.0 of the next segment the height blends toward it. For example, 2.5 left gives
		// half the difference.
		if( ( remaining = nextStart - position ) <= 327680 )
		{
			int delta;
			// The last segment blends toward the first.
			if( segment == track.getSegmentCount() - 1 )
			{
				delta = heights[0] - heights[segment];
			} else
			{
				delta = heights[segment + 1] - heights[segment];
			}
			int blend = FixedMath.mul( delta, FixedMath.div( 327680 - remaining, 327680 ) );
			return heights[segment] + blend;
		}
		return heights[segment];
	}

	// Distance along the looping track from one position to another
	private int distanceAhead( int from, int to )
	{
		int distance;
		if( ( distance = to - from ) < 0 )
		{
			distance += board.getLength();
		}
		return distance;
	}

    /**
     * Puts the camera 0.8 behind the car, wrapped into the board, and records the car's segment.
     */
    private void updateCamera()
    {
        Board track = this.board;
        this.trackPos = this.car.getPosition() - 52428;
        if (this.trackPos < 0)
        {
            this.trackPos += track.getLength();
        }
        this.carSegment = this.car.getSegmentIndex();
    }

    /**
     * Scrolls the background and wraps it into one image width.
     */
    private void advanceBackground(int deltaX)
    {
        this.bgScrollX += deltaX;
        int w = this.backgroundImage.getWidth() << 16;
        while (this.bgScrollX < 0)
        {
            this.bgScrollX += w;
        }
        while (this.bgScrollX >= w)
        {
            this.bgScrollX -= w;
        }
    }

    private void updateSegments()
    {
        int steerSum = this.curveAhead;
        // Same lateral scale as paintScene: posX times half of lineWidths[32] times 0.8, rounded.
        int sum = FixedMath.mul(this.car.getPosX(), lineWidths[32] << 15) + 32768;
        int curve = FixedMath.mul(sum, 52428) >> 16;
        int acc = viewCenterX * curve;
        for (int s = 0; s < 64; ++s)
        {
            int off = 0;
            if (curve != 0)
            {
                int remaining = 64 - s;
                off = FixedMath.mul(remaining * acc, fixedScale) >> 16;
            }
            // Each slot gets a sixteenth of the remaining curve plus its share of the lateral
            // offset.
            this.lineBuffer[s] = (steerSum >> 4) + off;
            // steerSum shrinks to about 7/8 per slot, truncating. For example 1024 becomes 896, then
            // 448 + 224 + 112 = 784.
            steerSum = (steerSum >> 1) + (steerSum >> 2) + (steerSum >> 3);
        }
    }

    // Sums segment curvature weighted by length over the next 10.0 units of track.
    private int computeSteerSum()
    {
        Board track = this.board;
        int sum = 0;
        int window = 655360;
        int pos = this.trackPos;
        int idx = this.carSegment;
        int lastSeg = track.getSegmentCount();
        // Length to the end of the car's segment; it wraps past the board end.
        int len = track.getSegmentStart(idx + 1) - pos;
        if (len < 0)
        {
            len += track.getLength();
        }
        while (len < window)
        {
            int nextLen = track.getSegmentStart(idx + 1) - pos;
            if (nextLen < 0)
            {
                nextLen += track.getLength();
            }
            int curve = track.getSegmentCurve(idx);
            window -= nextLen;
            // Curvature times length in units of 1/32, so a 1.0 stretch weighs 32.
            sum += curve * (nextLen >> 11);
            pos += nextLen;
            ++idx;
            // idx wraps past the segment count, and pos moves back by one board length.
            if (idx > lastSeg)
            {
                idx -= lastSeg;
                pos -= track.getLength();
            }
            len = track.getSegmentStart(idx + 1) - pos;
            if (len < 0)
            {
                len += track.getLength();
            }
        }
        int curve = track.getSegmentCurve(idx);
        // The remaining window takes the curvature of the segment it ends in.
        sum += curve * (window >> 11);
        return sum;
    }

    private void renderHUD(Graphics g)
    {
        int height = Sprites.getSpriteHeight(144, 0);
        int cur = -(height << 16);
        int tgt = countdownY << 16;
        int t = FixedMath.ratio(0, 1250, this.countdownSlide);
        int d = FixedMath.mul(t, tgt - cur);
        // The shift applies to the whole sum, because + binds tighter than >>, so this is (cur +
        // d) >> 16. d moves the result from -height towards countdownY by the fraction t.
        int by = cur + d >> 16;
        this.countdownSprite.draw(g, viewCenterX, by);
    }

    private void fillRacerBounds(Actor racer, int[] out)
    {
        // One box axis comes from the lane's x and the other from the actor's posX.
        int cx = this.board.laneToX(racer.getLane());
        int cy = racer.getPosX();
        int[] bounds = null;
        if (racer.hasFlag(1))
        {
            bounds = this.canvas.getCarBounds(racer.getSpriteIndex());
        }
        else{
            switch (racer.getKind())
            {
                case 10:
                case 15:
                    bounds = wideBounds;
                    break;
                case 16:
                case 17:
                case 18:
                case 13:
                case 14:
                    bounds = smallBounds;
                    break;
                default:
                    bounds = defaultBounds;
            }
        }
        out[1] = cx + bounds[1];
        out[3] = cx + bounds[3];
        out[2] = cy + bounds[2];
        out[0] = cy + bounds[0];
    }

    private void updateStartSpeed(int v)
    {
        if (this.shakeTimer > 0)
        {
            return;
        }
        // This runs only while shakeTimer is not positive. The input is clamped to [0, 1.0] before
        // being scaled by 3276 (about 0.05).
        v = Math.min(65536, Math.max(0, v));
        this.shakeTimer = 32768;
        this.angleY = FixedMath.mul(3276, v);
    }

    private void updateRacerSteer(int delta)
    {
        Actor player = this.car;
        int[] laneVector = this.board.getLaneVector(player.getLane());
        this.startPhase = FixedMath.normalizeAngle(FixedMath.atan2(laneVector[0], laneVector[2]));
        int tv = this.targetVelocityY;
        if (this.bonusActive)
        {
            // In bonus mode the target turn is 0.785, negated when the car turns right.
            tv = 51472;
            int dir = player.getDirection();
            if (dir > 0)
            {
                tv = -tv;
            }

        }
        tv = tv - this.cameraVelocityY;
        // The turn rate is 80 per ms of delta while already turning and 200 otherwise, never
        // passing the target.
        int rate = this.cameraVelocityY != 0 && !this.bonusActive ? 80 : 200;
        if (tv < 0)
        {
            rate = -rate;
        }
        int step = FixedMath.mul(rate, delta << 16);
        if ((rate > 0 && step > tv) || (rate < 0 && step < tv))
        {
            step = tv;
        }
        this.cameraVelocityY += step;
        int corner = player.getLean();
        this.currentAngle = this.cameraVelocityY + corner;
        this.currentAngle = FixedMath.normalizeAngle(this.startPhase + this.currentAngle);
        // steerState is refreshed only while nextStage is 0.
        if (this.nextStage == 0)
        {
            // Steer frame from the angle between lane and car.
            this.steerState = this.steerFrame(FixedMath.normalizeAngle(this.startPhase - this.currentAngle));
        }
    }

    public final void clearDirty()
    {
        this.dirty = false;
    }

    /**
     * Takes the first inactive pooled actor and places it at track position viewX and lateral
     * viewY. It returns null when none is free, the actor refuses the kind, or the traffic cap is
     * reached.
     */
    private Actor findFreeRacer(int kind, int slot, int viewX, int viewY)
    {
        int idx = -1;
        int i = 0; final int count = this.blocks.length;
        while (i < count)
        {
            if (!this.blocks[i].isActive())
            {
                idx = i;
                break;
            }
            ++i;
        }
        Actor racer = null;
        // Exclusive kinds are refused once trafficCount reaches trafficLimit, even when a free actor exists.
        if (Actor.isExclusive(kind))
        {
            if (this.trafficCount >= this.trafficLimit)
            {
                return null;
            }
        }
        if (idx != -1)
        {
            if (this.blocks[idx].acceptsKind(kind))
            {
                racer = this.blocks[idx];
                if (slot != -1)
                {
                    racer.setSlotIndex(slot);
                }
                // Player and flag 1 actors get their car's bounds.
                if (racer.isPlayer())
                {
                    racer.setMinX(this.canvas.getCarBounds(this.canvas.getSelectedCar())[0]);
                    racer.setMaxX(this.canvas.getCarBounds(this.canvas.getSelectedCar())[2]);
                    racer.setMinY(this.canvas.getCarBounds(this.canvas.getSelectedCar())[1]);
                    racer.setMaxY(this.canvas.getCarBounds(this.canvas.getSelectedCar())[3]);
                }
                else if (racer.hasFlag(1))
                {
                    int sprite = racer.getSpriteIndex();
                    racer.setMinX(this.canvas.getCarBounds(sprite)[0]);
                    racer.setMaxX(this.canvas.getCarBounds(sprite)[2]);
                    racer.setMinY(this.canvas.getCarBounds(sprite)[1]);
                    racer.setMaxY(this.canvas.getCarBounds(sprite)[3]);
                }
                racer.placeAt(viewX, viewY);
                switch (kind)
                {
                    case 4:
                    case 5:
                        if (kind == 5)
                        {
                            racer.setMode((short)1);
                        }
                        // In race type 3, spawning kind 4 or 5 sets the two low bits of
                        // aimAngle.
                        if (this.raceType == 3)
                        {
                            this.aimAngle |= 2 | 1;
                        }
                        break;
                    default:
                        break;
                }

            }

        }
        return racer;
    }

    /**
     * Returns a random base value scaled by aimDistance.
     */
    private final int randomDelayA(int minK, int maxK)
    {
        int v = this.canvas.randomRange(1500, 10000);
        return FixedMath.mul(v, this.aimDistance);
    }

    /**
     * Random value in [minK, maxK] scaled by aimDistance. For example, aimX 2.0 gives aimDistance
     * 0.5, which halves it.
     */
    private final int randomDelayB(int minK, int maxK)
    {
        int v = this.canvas.randomRange(minK, maxK);
        return FixedMath.mul(v, this.aimDistance);
    }

    /**
     * Ticks every active actor, counts laps and finishes, and finds the player's neighbours. It
     * also sets the look-ahead flags for traffic.
     */
    private final void updateRankings(int delta)
    {
        Actor nearTop = null;
        Actor nearBottom = null;
        Actor farTop = null;
        Actor farBottom = null;
        int minNear = 2147483647;
        int maxNear = -2147483648;
        int minFar = 2147483647;
        int maxFar = -2147483648;
        this.aimLocked = false;
        this.aimReady = false;
        int i = 0; int len = this.blocks.length;
        while (i < len)
        {
            Actor actor = this.blocks[i];
            if (actor.isActive())
            {
                int prevPos = actor.getPosition();
                // Once the player has retired, actors more than 0.8 behind stop ticking.
                if (!this.car.isRetired() || actor == this.car || actor.getDistanceAhead() >= -52428)
                {
                    actor.tickActor(delta);
                    if (actor.isActive())
                    {
                        int newPos = actor.getPosition();
                        // A lap counts when lapMode bit 1 is set and the position wrapped (prev >
                        // new), or when bit 2 is set and finishPosition is reached. This applies
                        // only with lapCount > 0 and only to racers that are not
                        // retired.
                        if (this.lapCount > 0 && actor.isRacer() && !actor.isRetired() && ((this.lapMode & 1) != 0 && prevPos > newPos || (this.lapMode & 2) != 0 && newPos >= this.finishPosition))
                        {
                            actor.clearPath();
                            int crossings = actor.getLapsStarted();
                            boolean isPlayer = actor == this.car;
                            if (this.raceType == 2 && crossings > 0)
                            {
                                int remaining = this.standings.length - crossings;
                                if (actor.getIndex() == remaining - 1)
                                {
                                    if (remaining < this.standings.length)
                                    {
                                        // crossings is above 0 here, so crossings - 1 indexes from 0.
                                        Actor lastPlace = this.standings[crossings - 1];
                                        if (lastPlace.isPlayer())
                                        {
                                            this.nextStage = 2;
                                            this.advanceResultStep();
                                        }
                                        else {
                                            lastPlace.knockOut();
                                            if (this.racersLeft > 1)
                                            {
                                                TextBuffer buf = GameCanvas.allocText();
                                                this.canvas.appendNumber(buf, this.racersLeft);
                                                GameCanvas.appendString(buf, " ");
                                                this.canvas.appendTextId(buf, 239);
                                                this.showPopup(buf);
                                                GameCanvas.freeText(buf);
                                            }

                                        }

                                    }

                                }

                            }
                            // lap is crossings + 1 clamped to [1, lapCount]. A count of -1 also
                            // gives 1.
                            int lap = crossings + 1;
                            if (lap == 0)
                            {
                                lap = 1;
                            }
                            else if (lap > this.lapCount)
                            {
                                lap = this.lapCount;
                            }

                            // Line time is set on every lap crossing, except the first crossing in
                            // raceTypes 0 and 2.
                            if (this.raceType != 0 && this.raceType != 2 || crossings > 0)
                            {
                                actor.setLineTime(actor.getBaseLap() + actor.getLapTime());
                            }

                            // Crossing lapCount times marks the actor done.
                            if (crossings >= this.lapCount)
                            {
                                actor.setDone(true);
                            }

                            if (isPlayer && crossings != 0)
                            {
                                    if (this.bestLapTime == -1 || actor.getLapTime() < this.bestLapTime)
                                    {
                                        this.bestLapTime = actor.getLapTime();
                                    }
                                    if (this.raceType == 0 || this.raceType == 2)
                                    {
                                        // The timer is 1000 when lap equals lapCount, and
                                        // 1500 otherwise.
                                        this.lapMessageTimer = lap == this.lapCount ? 1000 : 1500;
                                        this.lastLapTime = actor.getLapTime();
                                    }

                                    // A retired player sets the result by race type; raceTypes 4
                                    // and 6 also advance the step at once.
                                    if (actor.isRetired())
                                    {
                                        this.bonusType = 0;
                                        this.resetState();
                                        switch (this.raceType)
                                        {
                                            case 0:
                                            case 1:
                                                if (this.car.getIndex() != 0)
                                                {
                                                    this.nextStage = 2;
                                                }
                                                else {
                                                    this.nextStage = 1;
                                                }
                                                break;
                                            case 2:
                                                this.nextStage = 1;
                                                break;
                                            case 4:
                                                if (this.stageNumber < this.canvas.getCurrentTarget())
                                                {
                                                    this.nextStage = 2;
                                                    this.advanceResultStep();
                                                }
                                                else{
                                                    this.nextStage = 1;
                                                    this.advanceResultStep();
                                                }

                                                break;
                                            case 6:
                                                if (this.car.getIndex() == 0)
                                                {
                                                    this.nextStage = 1;
                                                    this.advanceResultStep();
                                                }
                                                else {
                                                    this.nextStage = 2;
                                                    this.advanceResultStep();
                                                }
                                                break;
                                        }

                                    }

                            }

                            if (crossings > 0)
                            {
                                actor.setCount(0);
                            }

                        }

                        // Wrapping or a point-to-point race advances the actor's lap path.
                        if (prevPos > newPos || (this.lapMode & 2) != 0)
                        {
                            actor.advance();
                        }

                        if (!actor.isPlayer())
                        {
                            int dist = actor.getDistanceAhead();
                            // Actors within 10.0 are marked near.
                            actor.setNear(Math.abs(dist) < 655360);
                            if (actor.hasFlag(4))
                            {
                                // Keeps the nearest flag 4 actor ahead and behind.
                                if (dist >= 0 && (dist < minNear || nearTop == null))
                                {
                                    nearTop = actor;
                                    minNear = dist;
                                }
                                else if (dist < 0 && (dist > maxNear || nearBottom == null))
                                {
                                    nearBottom = actor;
                                    maxNear = dist;
                                }
                            }
                            if (actor.isRacer())
                            {
                                if (dist >= 0 && (dist < minFar || farTop == null))
                                {
                                    farTop = actor;
                                    minFar = dist;
                                }
                                else if (dist < 0 && (dist > maxFar || farBottom == null))
                                {
                                    farBottom = actor;
                                    maxFar = dist;
                                }
                            }
                            if (actor.hasFlag(1))
                            {
                                if (dist > 0)
                                {
                                    // aimLocked when a flag 1 actor is within 2.0 of 10.0 ahead,
                                    // aimReady when one is within 2.0 of 7.0 behind.
                                    if (Math.abs(dist - 655360) < 131072)
                                    {
                                        this.aimLocked = true;
                                    }
                                }
                                else if (Math.abs(dist + 458752) < 131072)
                                {
                                    this.aimReady = true;
                                }
                            }
                        }

                        // The player's turning updates after its tick. In raceType 3, passing
                        // every checkpoint with no message showing wins.
                        if (actor.isPlayer())
                        {
                            this.updateRacerSteer(delta);
                            if (this.raceType == 3 && this.checkpointsPassed == this.checkpointCount && this.messageTimer == 0)
                            {
                                this.nextStage = 1;
                            }
                        }

                        // Contact flags are cleared for the collision pass that follows.
                        actor.setContact(false);
                    }

                }

            }
            ++i;
        }
        this.opponentAhead = nearTop;
        this.opponentBehind = nearBottom;
        this.racerAhead = farTop;
        this.racerBehind = farBottom;
    }

    /**
     * Called as traffic actors appear and go, so findFreeRacer can enforce trafficLimit.
     */
    public final void incrementTrafficCount()
    {
        ++this.trafficCount;
    }

    public final void decrementTrafficCount()
    {
        --this.trafficCount;
    }

    /**
     * Called as racers enter and leave the knockout.
     */
    public final void incrementRacersLeft()
    {
        ++this.racersLeft;
    }

    public final void decrementRacersLeft()
    {
        --this.racersLeft;
    }

    private void queueSegmentPair(int kindA, boolean drawA, int kindB, boolean drawB, int position1, int position2, int lateral1, int lateral2, int drawFlag)
    {
        // Each kind is placed at two corners: kindA at (position1, lateral1) and (position2,
        // lateral2), kindB at (position1, lateral2) and (position2, lateral1). All four entries are
        // queued as drawn.
        this.queueSegment(kindA, true, position1, lateral1, drawFlag);
        this.queueSegment(kindB, true, position1, lateral2, drawFlag);
        this.queueSegment(kindB, true, position2, lateral1, drawFlag);
        this.queueSegment(kindA, true, position2, lateral2, drawFlag);
    }

    // Entries are filled from the end of the 100-slot table towards its start.
    private void queueSegment(int idx, boolean draw, int baseX, int lateral, int drawFlag)
    {
        // A full table drops the new prop.
        if (this.frameTableCount >= 100)
        {
            return;
        }
        int slot = 99 - this.frameTableCount;
        int[] e = this.frameTable[slot];
        e[0] = idx;
        e[1] = draw ? 1 : 0;
        e[2] = baseX;
        e[3] = lateral;
        e[4] = 0;
        e[5] = 0;
        e[6] = 0;
        e[7] = 0;
        e[8] = 0;
        e[9] = drawFlag;
        ++this.frameTableCount;
    }

    // Walks the ring of queued entries backwards, projecting those whose distance lies in (minZ, maxZ].
    private void projectSegments(int line, int screenY, int cx, int minZ, int maxZ, int scaleY, int baseZ, int[] hmap)
    {
        // Fills screen data for the props in this slot's depth range, walking back from firstProp.
        int cursor = this.firstProp;
        int start = cursor;
        int[] e = this.frameTable[cursor];
        int sx = lineWidths[line] << 15;
        int dx = hmap[line];
        int tz = this.distanceAhead(baseZ, e[2]);
        // The walk stops at once if the entry at the cursor is already at or beyond depthTable[0],
        // and the cursor is kept for the next call.
        if (tz >= this.depthTable[0])
        {
            this.firstProp = cursor;
            return;
        }
        while (tz > minZ && tz <= maxZ)
        {
            int px = e[3];
            px = FixedMath.mul(px, sx);
            px = FixedMath.mul(px, 52428) >> 16;
            // Screen x is the lateral offset times half the line width times 0.8, plus the road
            // centre and the slot offset.
            int sy = px + cx + dx;
            e[7] = sy;
            e[8] = screenY;
            e[6] = tz;
            e[5] = scaleY;
            e[4] = line;
            --cursor;
            if (cursor < 0)
            {
                cursor += 100;
            }
            if (start == cursor)
            {
                break;
            }
            e = this.frameTable[cursor];
            tz = this.distanceAhead(baseZ, e[2]);
        }
        this.firstProp = cursor;
    }

    private void sortRacersByDistance()
    {
        Actor[] t = this.activeUnits;
        int n = t.length - 1;
        boolean sorted = false;
        // sorted stays true only through a pass that makes no swap, so sorting ends after the first
        // such pass. Each pass moves the largest position to the end, so n shrinks by one. An empty
        // or one-element array ends after a single pass.
        while (!sorted)
        {
            sorted = true;
            int i = 0;
            while (i < n)
            {
                int a = t[i].getPosition();
                int b = t[i + 1].getPosition();
                if (b < a)
                {
                    Actor tmp = t[i];
                    t[i] = t[i + 1];
                    t[i + 1] = tmp;
                    sorted = false;
                }
                ++i;
            }
            --n;
        }
    }

    private void sortRacersByRank()
    {
        Actor[] t = this.standings;
        int n = t.length - 1;
        boolean sorted = false;
        while (!sorted)
        {
            sorted = true;
            int j = 0;
            while (j < n)
            {
                int a = t[j].getPosition();
                int b = t[j + 1].getPosition();
                int lapsA = t[j].getLapsStarted();
                int lapsB = t[j + 1].getLapsStarted();
                // With lapMode bit 1 set, actors are ordered by start-line crossings
                // (getLapsStarted) and ties are broken by position. Otherwise they are ordered by
                // position alone, ascending in both cases.
                boolean swap = (this.lapMode & 1) != 0 ? (lapsB < lapsA || (lapsA == lapsB && b < a)) : b < a;
                if (swap)
                {
                    Actor tmp = t[j];
                    t[j] = t[j + 1];
                    t[j + 1] = tmp;
                    sorted = false;
                }
                ++j;
            }
            --n;
        }
        int oldIndex = this.car.getIndex();
        int total = t.length;
        int k = 0;
        while (k < total)
        {
            // Placings are written from the sort order: the last element gets 0 and the first gets
            // length - 1.
            t[k].setRank(total - k - 1);
            ++k;
        }
        int newIndex = this.car.getIndex();
        // oldIndex was read before the placings were rewritten. Flags for bossLevel are added only
        // if the car's index differs afterwards.
        if (oldIndex != newIndex)
        {
            this.addFlags(this.bossLevel);
        }
    }
}
