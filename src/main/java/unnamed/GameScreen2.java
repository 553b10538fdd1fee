package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race screen that spawns lane content as the car advances and draws each screen state with its
 * modal overlays. Positions, distances and angles are 16.16 fixed point, where 65536 is 1.0.
 */
final class GameScreen2 extends BaseScreen {

    private static final int STATE_SCORING = 3;
    private static final int STATE_EXIT = 5;
    private static final int STATE_DONE = 6;
    private static final int STATE_PAUSED = 8;
    private static final int STATE_INSTRUCTIONS = 9;

    private static final int MAX_BLOCKS = 20;

    /**
     * Row indices into matrixCache for the four corners of a segment's bounds.
     */
    private static final int SEG_TOP_LEFT = 0;
    private static final int SEG_BOTTOM_LEFT = 1;
    private static final int SEG_TOP_RIGHT = 2;
    private static final int SEG_BOTTOM_RIGHT = 3;

    /**
     * Shared scratch buffer for a marker's x and y. It is static, so values must be read out
     * before the next drawItem call.
     */
    private static final int[] cellOverlay = new int[4];
    private static RandomSource matrix = new RandomSource();
    private static int baseSpeed = 36;
    private static int gaugeCenterX;
    private static int gaugeCenterY;
    private static int speedTextX;
    private static int speedTextY;
    private static int viewBottom;
    private static int meterBarY = 280;
    private static int meterBarX;
    private static int messageCenterY = 50;
    private static int panelTop;
    private static int progressBarY;
    private static int progressBarLeft;
    private static int progressBarRight;
    // 20.0 in 16.16 fixed point
    private static int needleLength = 1310720;
    // needle angle at zero speed, in 16.16 fixed point radians
    private static int needleStartAngle = 212321;
    // needle sweep over the full speed range, in 16.16 fixed point radians
    private static int needleSweep = 154415;
    private boolean boostActive;
    private static short[] lineWidths;
    private static short[] lineOffsets;
    private static short[] stripeWidths;
    private static short[] stripeOffsets;
    /**
     * 4194304 is 64.0 in 16.16.
     */
    private static final int fixedScale = FixedMath.div(65536, FixedMath.mul(131, 4194304));
    private static final int widthScale = FixedMath.div(4194304, 655360);
    private static int propBase;
    private static int propSizeScale;

    // Sprite frame index sequences
    /**
     * This array is parallel to KEY_FRAME9 entry for entry, and both must keep the same length.
     */
    private static final short[] KEY_FRAME8 = {136, 135, 134, 133, 131, 137, 138, 139, 140};
    private static final short[] KEY_FRAME9 = {-1, 105, 104, 103, 102, 106, 107, 108, -1};
    private static final short[] KEY_FRAME6 = {116, 115, 114, 113, 121, 117, 118, 119, 120};
    private static final short[] KEY_FRAME5 = {96, 95, 94, 93, 101, 97, 98, 99, 100};
    private static final short[] KEY_FRAME7 = {125, 124, 123, 122, 130, 126, 127, 128, 129};
    private static final short[] KEY_FRAME4 = {48, 47, 46, 45, 44, 43, 42, 41};
    // RGB colour ramps, six shades each
    private static final int[][] SKY_PALETTE = {{8998455, 8537657, 8077637, 7683149, 7157841, 6764373}, {9281975, 8690355, 8296370, 7574196, 7048626, 6391471}, {12508411, 11588083, 10733549, 9945065, 8893410, 7710426}, {3245269, 3047631, 2849995, 2652357, 2520256, 2256568}};

    private int introTicks;
    private Image tileImage;
    private int[] colorRuns;
    private int bandCount;
    private int runLength;
    private int stripeColor;
    private int roadColor;
    private int lastColor;
    private int[] segLengths;
    private int[] segSlopes;
    private int[] rowWidths;
    private int[] rowHeights;
    private int rowCount;
    private int cameraHeight;
    private int[] lineBuffer;
    private int animFrame;
    private int[] animCache;
    // Per-lane spawn flags
    private short[] animData;
    private int[] trackTextures;
    // Number of live entries in frameTable
    private int gap;
    private int[] trackHeights;
    /**
     * -1 means no lane is known yet, so the first updateBoard call treats the rear as having left
     * a lane.
     */
    private int hoverIndex = -1;
    /**
     * Starts at -1 so the first updateBoard call always spawns the front lane's content.
     */
    private int lastTileRow = -1;
    private Image backgroundImage;
    private int bgScrollX = 0;
    private int lastCar = 0;
    private int firstCar = 0;
    private int firstProp = 0;
    private int lastProp = 0;
    private int[] depthTable = null;
    private Actor2 playerSprite;
    private short[] bodyFrames;
    private short[] overlayFrames;
    private int steerState;
    private int elapsed;
    private int horizonOffset;
    private int steerThreshold1;
    private int steerThreshold2;
    private int steerThreshold3;
    private int steerThreshold4;
    private int ammo;
    private int trackPos = 0;
    private int missCount = 0;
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
    private short turnLeftAnim;
    private short turnRightAnim;
    private static int viewLeft;
    private static int viewTop;
    private static int screenWidth;
    private static int viewHeight;
    private static int viewCenterX;
    private int state;
    private int pendingState;
    private boolean newRaceCompleted = false;
    private boolean cupCompleted = false;
    // Active modal overlay, 0 = none
    private int menuState;
    public int mode;
    private boolean challengeActive;
    // Selected entry of the open menu overlay
    private int menuCursor;
    private short[] pauseItems;
    private short[] options;
    private int screenState;
    private byte segmentCount;
    private byte lapMode;
    private int spawnDelay;
    private int gemCount;
    private int finishSegment;
    private int enemyPower;
    private int startPhase;
    private int currentAngle;
    /**
     * These are reused as bounds buffers for every contact test instead of being allocated per
     * pair.
     */
    private int[] stackA = new int[4];
    private int[] stackB = new int[4];
    private int[] cameraOffset2 = {0, 0, 0};
    private Actor car;
    private Actor[] blocks;
    /**
     * Must hold at least 100 rows of at least 10 ints, because updateBoard walks exactly 100.
     * Entry 0 set to -1 marks a free row, entry 2 is the position and entry 9 is the lane.
     */
    private int[][] frameTable;
    private Actor[] activeUnits;
    private Actor[] checkpoints;
    private Actor enemyA;
    private Actor chaserRacer;
    private Actor firstHint;
    private Actor secondHint;
    private int energy2;
    private boolean locked;
    private int bestLapTime;
    private byte lapCount;
    private int bestDrop;
    private int lapMessageTimer;
    private int lastLapTime;
    private Board board;
    /** Hộp bao (AABB) của từng đoạn đường. */
    private Region[] regions;
    private int[] laneStartX;
    private int[] laneHeights;
    private short[] laneWidths;
    private byte[] laneKinds;
    private boolean[] laneDone;
    private int boostTimer;
    private int cameraTargetY;
    private int targetVelocityY;
    private int cameraVelocityY;
    private int cameraOffset;
    private int cameraZoom;
    private int cameraShake;
    private int cameraLimitX;
    private int cameraLimitY;
    private int cameraAnchor;
    private int[] gearMinSpeed;
    private int[] gearSpeedScale;
    private int flashCount;
    private Actor focusSprite;
    private int focusTimer;
    private int focusHold;
    private int focusState;
    private int focusMask;
    private int[] spriteOffset = new int[2];
    private short[] iconIds;
    private TextBuffer[] buttons;
    private int points;
    private static int[][] matrixCache = new int[4][4];
    private int activeEntityCount;
    private short eliminated;
    private int warningState;
    private short stageNumber;
    private TextBuffer targetText;
    private int stageScore;
    private static int globalTick;
    private Actor[] entities = new Actor[4];
    private long featureFlags;
    private int bonusRows;
    private int clearedRows;
    private int animStep;
    private int nitroCount;
    /**
     * -1 means no intro sequence is running. The values 0 to 2 are its phases.
     */
    private byte gravityDir = -1;
    private Actor2 bridgeActor;  // intro animation; racing starts once it has stopped
    private int idleTicks;
    /**
     * fillRacerBounds reads these three tables as four bounds offsets each, one table per group of
     * actor kinds.
     */
    private static final int[] angleSinTable = {-29491, -9830, 29491, 9830};
    private static final int[] angleCosTable = {-9830, -9830, 9830, 9830};
    private static final int[] angleStepTable = {-22937, -16384, 22937, 16384};
    private int shakeTimer;
    private int angleY;
    private boolean dirty;
    private static final int[] scaleTable = {0, 65536, 78643, 91750};
    private int aimX;
    private int aimY;
    private int aimDistance;
    private int aimAngle;
    private int aimSpeed;
    private int aimRange;
    private boolean aimLocked;
    private boolean aimReady;
    private int burstCount;
    private int burstDelay;
    private int burstIndex;
    private int hudSlide;
    private int burstSpeed;
    private int hudDelay;
    private int[] energyRect = new int[4];
    private int[] gaugeRect = new int[4];
    private int dayTimer = 4000;
    private static int labelX;
    private static int labelY;
    private static int labelRightOffset;
    private int dirtyFlags;
    private Actor2 ambience;
    private int ambienceLeft;
    public int bossLevel;
    private TextBuffer messageText;
    private int messageTimer;
    private int bonusType;
    private int chainIndex;
    private int popupValue;
    private int popupY;
    private int chainMiss;
    private int popupType;
    private boolean bonusActive;
    private int lastCheckpoint = -1;
    private int meterBlink;
    private int bonusDelay;
    private int bonusDir;
    private int bonusSign;
    private boolean canDoubleJump;
    private boolean isInvincible;
    private boolean bonusStarted;
    private int bonusPhase;
    private int nextStage;
    private int phaseIndex;
    private short[][] dialogPages;
    private int dialogPage;
    private int dialogPageCount;
    private int dialogLine;
    private int dialogScreens;
    private int dialogLinesPerScreen;
    private int dialogHeight;
    private int dialogX;
    private int dialogPortraitX;
    private int dialogPortraitWidth;
    private int dialogPortrait;
    private Actor2 dialog;
    private static final int CHALLENGE_ACTOR_TYPE = Reloadable.extraIds[1];
    private boolean canAdvance;
    private int challengeTimer;
    private Actor challengeActor;
    private int shownMessage;
    private int dialogY;
    private int messageState;
    private int pendingMessage;
    private int resultTitle;
    private int[][] resultStats;


    /**
     * Reads a count byte, then that many blocks of 64 big-endian shorts. The four tables are
     * static, so every instance shares what the last load stored.
     */
    private final void loadTileSets() {
        try {
            InputStream stream = this.canvas.getResources().open(186);
            DataInputStream dataStream;
            // The count is a signed byte, so a stored value of 128 or more comes out negative and
            // no block is read.
            byte count = (dataStream = new DataInputStream(stream)).readByte();
            for (int n = 0; n < count; ++n) {
                final short[] array = new short[64];
                for (int i = 0; i < 64; ++i) {
                    array[i] = dataStream.readShort();
                }
                // Blocks past the fourth are still read in full, which keeps the stream aligned,
                // but they are not kept.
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

    public final boolean isFinished() {
        if (this.state == GameScreen2.STATE_DONE) {
            return true;
        }
        return false;
    }

    public final int getLevelMode() {
        return this.screenState;
    }

    public final byte getVariant() {
        return this.lapMode;
    }

    public final int getTimer() {
        return targetVelocityY;
    }

    /**
     * focusState 1 is the state set here; isLocked reports only state 2 and isActive any nonzero
     * state.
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
        if (this.screenState == 7 && this.mode == 5 && this.focusState == 2 && this.focusHold > 0) {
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
        if (this.focusState != 0) {
            return true;
        }
        return false;
    }

    public final boolean isLocked() {
        if (this.focusState == 2) {
            return true;
        }
        return false;
    }

    public final boolean isInitialized() {
        return this.boostActive;
    }

    /**
     * True only when bit n is set and the other low bit is clear. The other bit is 2 when n is 1,
     * and 1 otherwise. With focusMask 3, both hasFlag(1) and hasFlag(2) return false.
     */
    private boolean hasFlag(final int n) {
        final int n2 = (n == 1) ? 2 : 1;
        if ((this.focusMask & n) != 0x0 && (this.focusMask & n2) == 0x0) {
            return true;
        }
        return false;
    }

    private void updateHud() {
        this.car.setAnim(11);
    }

    /**
     * The running count, not a scan of the slots, decides when the table is full. At most four
     * entities are held.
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
        this.screenState = gameCanvas.getCurrentRaceType();
        this.lapCount = gameCanvas.getSelection();
        this.lapMode = gameCanvas.getEventLaps(gameCanvas.getEventIndex());
        this.board = new Board();
        GameCanvas.setFrameVisible(false);
        // blocks has no initializer, so this always builds the pool of 20 sprites, each tagged
        // with its slot index.
        if (this.blocks == null) {
            final Actor[] array = new Actor[GameScreen2.MAX_BLOCKS];
            for (int i = 0; i < GameScreen2.MAX_BLOCKS; ++i) {
                array[i] = new Actor(this);
                array[i].setIndex(i);
            }
            this.blocks = array;
            this.activeUnits = new Actor[GameScreen2.MAX_BLOCKS];
        }

        final GameCanvas canvas = this.canvas;

        // The view fields are static and shared by all instances. Each construction overwrites
        // them with the current canvas size.
        viewLeft = 0;
        viewTop = 0;
        screenWidth = canvas.getWidth();
        // A 16-pixel strip is left below the view. A 240x320 canvas gives a 240x304 view with
        // viewCenterX 120.
        viewHeight = canvas.getHeight() - 16;
        viewCenterX = 0 + (screenWidth >> 1);
        viewBottom = viewHeight;
        this.layoutScreen();
        globalTick = Sprites.getSpriteHeight(240, 0) << 1;
        GameCanvas.seedRandom(394758);
    }

    /**
     * The argument is ignored. Both state machines restart at 0, setMenuState first.
     */
    public final void onEnter(final int n) {
        this.setMenuState(0);
        this.setState(0);
    }

    /**
     * Maps tiers 1, 2 and 3 to levels 2, 3 and 4. Any other tier, including 0, gives level 1.
     */
    final private int getDifficultyLevel() {
        int i = 1;

        switch (canvas.getLevelIndex()) {
            case 1:
                i = 2;
                break;
            case 2:
                i = 3;
                break;
            case 3:
                i = 4;
                break;
        }

        return i;
    }

    /**
     * Builds the mask that advanceLoad tests each resource entry against. Bit value 64 is always
     * present.
     */
    private void initFlags() {
        this.featureFlags = 64L;

        final GameCanvas canvas = this.canvas;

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

        int maskIndex = canvas.getSelectedCar();
        this.featureFlags |= canvas.getCarMinPosition(maskIndex);
        // This bit is added only when burstCount is already positive when initFlags runs.
        if (this.burstCount > 0) {
            featureFlags |= canvas.getCarMaxPosition(4);
        }

        canvas.shuffleCars();

        final int[] extraIds = canvas.getCurrentExtras();
        final int[] bonusIds = GameCanvas.getShuffledCars();
        for (int n = 0; n < extraIds.length; ++n) {
            featureFlags |= canvas.getCarMaxPosition(extraIds[n]);
        }
        for (int n2 = 0; n2 < bonusIds.length; ++n2) {
            featureFlags |= canvas.getCarMaxPosition(bonusIds[n2]);
        }
        // Mode 4 returns right after its own bit, so it never gets the mode 6 or mode 7 additions.
        if (this.screenState == 4) {
            this.featureFlags |= 0x8000L;
            return;
        }
        if (this.screenState == 6) {
            // In mode 6 the variant kind picks a second bit, 0x800 through 0x4000. Other kinds add
            // nothing.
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
        } else if (this.screenState == 7) {
            this.featureFlags |= canvas.getCarMaxPosition(GameScreen2.CHALLENGE_ACTOR_TYPE);
        }
    }

    /**
     * Loads one resource per pass. After a pass, bonusRows is set to 64 and counts down by
     * elapsed, so the next pass waits until that much time has gone by. Returns true once progress
     * reaches 80.
     */
    private boolean advanceLoad(final int elapsed) {
        final Cache res = canvas.getResources();

        if (bonusRows <= 0) {
            int loadedCountPerTick = 0;
            // loads at most one resource this tick
            while (loadedCountPerTick < 1 && clearedRows < canvas.entryCount) {

                // flagTable holds pairs, an id followed by its mask, so entry k starts at index
                // 2k.
                int k = clearedRows << 1;
                int flagId = (int) GameCanvas.flagTable[k];
                long flagFlags = GameCanvas.flagTable[k + 1];
                boolean failed = false;

                // An entry whose mask shares no bit with featureFlags is not loaded, but it still
                // counts as cleared.
                if ((flagFlags & this.featureFlags) != 0x0L) {
                    if (flagId == 146) {
                        this.tileImage = Cache.loadImage(flagId);
                        if (tileImage != null) {
                            ++loadedCountPerTick;
                        } else {
                            failed = true;
                        }
                    } else if ((flagFlags & 4L) != 0x0L) {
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
                // A failed entry does not advance clearedRows and ends the pass, so the same entry
                // is tried again on the next pass.
                if (!failed) {
                    ++clearedRows;
                } else {
                    break;
                }
                // Progress runs from 15 to 80. For example, 10 of 20 entries cleared gives 15 +
                // 650 / 20 = 47.
                super.progress = 15 + 65 * clearedRows / canvas.entryCount;

            }
            bonusRows = 64;
        } else {
            bonusRows -= elapsed;
        }
        if (super.progress == 80) {
            return true;
        }
        return false;
    }

    // 64-entry table of sin/cos ratios (view distances), stored from the largest angle down: entry 0
    // is the farthest, about 10.4 (the horizon line), and entry 63 the nearest, about 0.27
    private void buildSineTable() {
        // endStep is the span between the first angle, 17157, and the atan2 result.
        final int endStep = FixedMath.atan2(851968, 65536) - 17157;
        final int[] heightMap = new int[64];
        for (int i = 0; i < 64; ++i) {
            // Multiplying before dividing keeps the fraction of each step. The last angle, at i =
            // 63, stops one step short of the atan2 result.
            final int angle = 17157 + i * endStep / 64;
            heightMap[63 - i] = FixedMath.div(FixedMath.sin(angle), FixedMath.cos(angle));
        }
        this.depthTable = heightMap;
    }

    private void resetState() {
        this.bonusActive = false;
        this.lastCheckpoint = -1;
        GameCanvas.clearInts(this.cameraOffset2, 0);
        this.shakeTimer = 0;
        this.ambienceLeft = 0;
        this.targetVelocityY = 0;
        this.cameraVelocityY = 0;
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
        if (this.menuState == 0 && (this.state == GameScreen2.STATE_DONE || this.state == GameScreen2.STATE_SCORING || this.state == GameScreen2.STATE_EXIT || this.state == GameScreen2.STATE_PAUSED || this.state == GameScreen2.STATE_INSTRUCTIONS)) {
            this.setMenuState(1);
        }
    }

    public final void resume() {
        this.addFlags(-1);
        this.addFlags(2490368);
        this.updateTimers(0);
        // State 0 is entered again only when the screen is already in state 0 and animStep is not
        // 12.
        if (this.state == 0 && this.animStep != 12) {
            this.setState(0);
        }
    }

    public final void release() {
        GameCanvas canvas = this.canvas;

        GameCanvas.unloadFlaggedResources(-4L);
        // The HUD mode follows the same tier mapping as getDifficultyLevel, from 1 to 4.
        this.canvas.getHud().release(this.getDifficultyLevel());

        GameCanvas.freeText(this.messageText);

        GameCanvas.freeText(this.targetText);
        canvas.setRepaintBlocked(false);
    }

    @Override
    public final void tick(int elapsedMs)
    {
        // While a transition is pending, nothing else ticks, timers included, until the fade
        // completes. pendingState is cleared before setState so a new transition requested inside
        // setState is kept.
        if (pendingState != -1)
        {
            if (GameCanvas.isFadeDone())
            {
                int target = pendingState;
                pendingState = -1;
                GameCanvas.startFadeIn();
                GameScreen2.this.setState(target);
            }
            return;
        }

        // These buttons act only in state 6, and button 2 wins when both are down. Button 2 is
        // cleared only in the screenState 7 branch.
        if ((canvas.isButtonPressed(2) || canvas.isButtonPressed(3)) && state == 6)
        {
            if (canvas.isButtonPressed(2))
            {
                if (screenState == 7)
                {
                    canvas.clearButton(2);
                    GameScreen2.this.finishRace(true);
                }
                else
                {
                    nextStage = 1;
                    GameScreen2.this.advanceResultStep();
                }
            }
            else if (canvas.isButtonPressed(3))
            {
                canvas.clearButton(3);
                nextStage = 2;
                GameScreen2.this.advanceResultStep();
            }
        }

        // When the error flag is set, only timers run; the state machine is skipped.
        if (menuState != 0)
        {
            GameScreen2.this.updateTimers(elapsedMs);
            return;
        }

        switch (state)
        {
            case 0:
            case 2:
                // The loader advances one animStep per tick, and only while no fade is running.
                // super.step acts as load progress; setting it to 100 in case 12 ends loading,
                // because this check then fails.
                if (super.progress < 100 && !canvas.isFading())
                {
                    switch (animStep)
                    {
                        case 0:
                            messageText = GameCanvas.allocText();
                            targetText = GameCanvas.allocText();
                            super.progress = 3;
                            animStep++;
                            break;
                        case 1:
                            super.progress = 5;
                            animStep++;
                            break;
                        case 2:
                        {
                            // Đọc dữ liệu đường đua từ tài nguyên.
                            try
                            {
                                short trackId = canvas.getCurrentTrack();
                                Cache assets = canvas.getResources();
                                board.clear();
                                InputStream mapStream = assets.open(trackId);
                                DataInputStream mapIn = new DataInputStream(mapStream);
                                // cellOverlay and matrixCache are static scratch buffers shared by
                                // every instance. Loading must not overlap between screens.
                                final int[] tmp = cellOverlay;
                                final int[][] mat = matrixCache;

                                // The segment count is a signed byte, so at most 127 segments. All
                                // four per-segment arrays are sized from it and indexed by seg.
                                segmentCount = mapIn.readByte();
                                animCache = new int[segmentCount];
                                animData = new short[segmentCount];
                                trackTextures = new int[segmentCount];
                                regions = new Region[segmentCount];

                                RandomSource matrix = GameScreen2.matrix;
                                for (int seg = 0; seg < segmentCount; seg++)
                                {
                                    // Segment record layout: int x, int z, short angle, byte
                                    // flags, short raw id, then int anim value and short anim
                                    // data. That is 19 bytes per segment, read in exactly this
                                    // order.
                                    int translateX = mapIn.readInt();
                                    int translateZ = mapIn.readInt();
                                    short angle = mapIn.readShort();
                                    byte flags = mapIn.readByte();
                                    boolean mirror = (flags & 1) != 0;
                                    short rawId = mapIn.readShort();
                                    short textureId = Lookup.indexMap[rawId];
                                    trackTextures[seg] = textureId;

                                    // The matrix is reset for each segment, so nothing carries
                                    // over. It translates to the segment origin, flips X when
                                    // mirrored (-65536 is -1.0), then rotates about the Y axis by
                                    // the angle turned into 16.16.
                                    matrix.setIdentity();
                                    GameCanvas.translateMatrix(matrix, translateX, 0, translateZ);
                                    if (mirror)
                                    {
                                        GameCanvas.scaleMatrix(matrix, -65536, 65536, 65536);
                                    }
                                    GameCanvas.rotateMatrix(matrix, -(angle << 16), 0, 65536, 0);

                                    animCache[seg] = mapIn.readInt();
                                    animData[seg] = mapIn.readShort();

                                    // col stays 0, so all four corners lie in the y = 0 plane and
                                    // the region ignores height.
                                    int col = 0;
                                    int[][] overlapPoints = canvas.getSectionPoints(textureId);
                                    for (int i = 0; i < overlapPoints.length; i++)
                                    {
                                        System.arraycopy(overlapPoints[i], 0, tmp, 0, 3);
                                        // w = 1.0 makes the transform apply the translation, not
                                        // just the rotation. Only the first three values are
                                        // copied; the fourth is the overlap value handled below.
                                        tmp[3] = 65536;
                                        GameCanvas.transformMatrix(matrix, tmp);
                                        int overlap = overlapPoints[i][3];
                                        // The overlap is negated for mirrored segments to match
                                        // the flipped X axis.
                                        if (mirror)
                                        {
                                            overlap = -overlap;
                                        }
                                        board.addSpan(tmp[0], tmp[1], tmp[2], overlap, flags, seg);
                                    }

                                    int[] extents = canvas.getSectionInfo(textureId);
                                    // extents is read as [minX, minZ, maxX, maxZ] in local space.
                                    // All four corners are transformed because after rotation any
                                    // corner can be the extreme one. The min and max then give an
                                    // axis-aligned box in world space.
                                    mat[SEG_TOP_LEFT][0] = extents[0];
                                    mat[SEG_TOP_LEFT][1] = col;
                                    mat[SEG_TOP_LEFT][2] = extents[1];
                                    mat[SEG_TOP_LEFT][3] = 65536;
                                    mat[SEG_BOTTOM_LEFT][0] = extents[0];
                                    mat[SEG_BOTTOM_LEFT][1] = col;
                                    mat[SEG_BOTTOM_LEFT][2] = extents[3];
                                    mat[SEG_BOTTOM_LEFT][3] = 65536;
                                    mat[SEG_TOP_RIGHT][0] = extents[2];
                                    mat[SEG_TOP_RIGHT][1] = col;
                                    mat[SEG_TOP_RIGHT][2] = extents[1];
                                    mat[SEG_TOP_RIGHT][3] = 65536;
                                    mat[SEG_BOTTOM_RIGHT][0] = extents[2];
                                    mat[SEG_BOTTOM_RIGHT][1] = col;
                                    mat[SEG_BOTTOM_RIGHT][2] = extents[3];
                                    mat[SEG_BOTTOM_RIGHT][3] = 65536;
                                    GameCanvas.transformMatrix(matrix, mat[SEG_TOP_LEFT]);
                                    GameCanvas.transformMatrix(matrix, mat[SEG_BOTTOM_LEFT]);
                                    GameCanvas.transformMatrix(matrix, mat[SEG_TOP_RIGHT]);
                                    GameCanvas.transformMatrix(matrix, mat[SEG_BOTTOM_RIGHT]);
                                    regions[seg] = new Region();
                                    int minX = Math.min(
                                            Math.min(mat[SEG_TOP_LEFT][0], mat[SEG_BOTTOM_LEFT][0]),
                                            Math.min(mat[SEG_TOP_RIGHT][0], mat[SEG_BOTTOM_RIGHT][0]));
                                    int minZ = Math.min(
                                            Math.min(mat[SEG_TOP_LEFT][2], mat[SEG_BOTTOM_LEFT][2]),
                                            Math.min(mat[SEG_TOP_RIGHT][2], mat[SEG_BOTTOM_RIGHT][2]));
                                    int maxX = Math.max(
                                            Math.max(mat[SEG_TOP_LEFT][0], mat[SEG_BOTTOM_LEFT][0]),
                                            Math.max(mat[SEG_TOP_RIGHT][0], mat[SEG_BOTTOM_RIGHT][0]));
                                    int maxZ = Math.max(
                                            Math.max(mat[SEG_TOP_LEFT][2], mat[SEG_BOTTOM_LEFT][2]),
                                            Math.max(mat[SEG_TOP_RIGHT][2], mat[SEG_BOTTOM_RIGHT][2]));
                                    Region region = regions[seg];
                                    region.minX = minX;
                                    region.minZ = minZ;
                                    region.maxX = maxX;
                                    region.maxZ = maxZ;
                                }

                                board.setLooping((lapMode & 2) == 0);
                                int entryCount = board.getSegmentCount();
                                trackHeights = new int[entryCount];
                                int curSeg = -1;
                                int nextSeg = -1;
                                int count = 0;
                                int idx = 0;
                                // Nội suy giá trị giữa đoạn hiện tại và đoạn kế tiếp.
                                for (int e = 0; e < entryCount; e++)
                                {
                                    if (curSeg != board.mapSegmentOf(e))
                                    {
                                        curSeg = board.mapSegmentOf(e);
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
                                    int delta = FixedMath.div(
                                            animCache[nextSeg] - animCache[curSeg], count << 16);
                                    trackHeights[e] = animCache[curSeg] + delta * idx;
                                    idx++;
                                }

                                // tmp is reused as the output of project here. This is only safe
                                // because the segment loop that used it has finished.
                                short spawnCount = mapIn.readShort();
                                int[] coords = tmp;
                                int[] spawnX = new int[spawnCount];
                                int[] spawnZ = new int[spawnCount];
                                byte[] spawnType = new byte[spawnCount];
                                short[] spawnAngle = new short[spawnCount];
                                boolean[] spawnFlag = new boolean[spawnCount];
                                for (int s = 0; s < spawnCount; s++)
                                {
                                    int sx = mapIn.readInt();
                                    int sz = mapIn.readInt();
                                    spawnType[s] = (byte) Lookup.indexMap[mapIn.readShort()];
                                    byte angle = findLayerAt(sx, sz, -1);
                                    spawnAngle[s] = angle;
                                    board.project(coords, sx, sz, angle);
                                    spawnX[s] = coords[0];
                                    spawnZ[s] = coords[1];
                                    spawnFlag[s] = false;
                                }
                                laneStartX = spawnX;
                                laneHeights = spawnZ;
                                laneWidths = spawnAngle;
                                laneKinds = spawnType;
                                laneDone = spawnFlag;

                                int spawnMin = 0;
                                int spawnMax = board.getLength();
                                // When bit 1 of lapMode is set, the board does not loop. Start and
                                // finish are then taken from the lane heights of two chosen
                                // entries instead of 0 and the full board length.
                                if ((lapMode & 2) != 0)
                                {
                                    int aMin = GameCanvas.indexOf(21, laneKinds);
                                    spawnMin = laneHeights[aMin];
                                    int aMax = GameCanvas.indexOf(22, laneKinds);
                                    spawnMax = laneHeights[aMax];
                                    lapCount = 1;
                                }
                                spawnDelay = spawnMin;
                                finishSegment = spawnMax;
                                burstCount = 0;
                                // burstCount counts lanes of kind 4 or 5.
                                for (int k = 0; k < laneKinds.length; k++)
                                {
                                    if (laneKinds[k] == 4 || laneKinds[k] == 5)
                                    {
                                        burstCount++;
                                    }
                                }

                            }
                            catch (IOException ignored)
                            {
                            }
                            // This runs even after an IOException, so the tables below are built
                            // on whatever was read before the failure.
                            GameScreen2.this.loadTileSets();
                            // propBase is the first curve entry divided by the 64th, in 16.16.
                            // propSizeScale spreads the remainder up to 1.0 over 63 steps, because
                            // 4128768 is 63 << 16. For example, entries 32 and 64 give A = 32768
                            // (0.5) and B = 32768 / 63, about 520. lineWidths must already hold at
                            // least 64 entries.
                            propBase = FixedMath.div(lineWidths[0] << 16, lineWidths[63] << 16);
                            propSizeScale = FixedMath.div(65536 - propBase, 4128768);
                            lineBuffer = new int[64];
                            segLengths = new int[16];
                            segSlopes = new int[16];
                            rowHeights = new int[16];
                            rowWidths = new int[16];
                            GameScreen2.this.buildSineTable();
                            GameScreen2.this.initFlags();
                            super.progress = 10;
                            animStep++;
                        }
                        break;
                        case 3:
                            super.progress = 15;
                            animStep++;
                            break;
                        case 4:
                            // Stays in this step until advanceLoad reports done. bonusRows gets
                            // Integer.MAX_VALUE as a starting value.
                            if (advanceLoad(elapsedMs))
                            {
                                bonusRows = Integer.MAX_VALUE;
                                viewBottom = canvas.getHeight() - Sprites.getSpriteHeight(235, 0);
                                animStep++;
                            }
                            break;
                        case 5:
                            // The bonus is fixed at 1 outside racing.
                            nitroCount = canvas.isCareerMode() ? canvas.getNitroUpgrade() : 1;
                            super.progress = 82;
                            animStep++;
                            break;
                        case 6:
                            super.progress = 84;
                            animStep++;
                            break;
                        case 7:
                            super.progress = 86;
                            animStep++;
                            break;
                        case 8:
                            super.progress = 88;
                            animStep++;
                            break;
                        case 9:
                        {
                            int frameIndex = canvas.getSelectedCar();
                            bodyFrames = canvas.getCarSpecNames(frameIndex);
                            overlayFrames = canvas.getCarSpecValues(frameIndex);
                            turnLeftAnim = canvas.getCarClass(frameIndex);
                            turnRightAnim = canvas.getCarEngine(frameIndex);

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

                            wheelSprite = Sprites.createSprite();

                            shadowSprite = Sprites.createSprite();
                            shadowSprite.play(132, false, true);
                            shadowSprite.active = false;

                            lightSprite = Sprites.createSprite();

                            bridgeActor = Sprites.createSprite();

                            super.progress = 90;
                            animStep++;
                            break;
                        }
                        case 10:
                        {
                            Connection hintE = canvas.getHud();
                            hintE.prepare(GameScreen2.this.getDifficultyLevel());
                            canvas.releaseButton(GameScreen2.this.getDifficultyLevel());
                            super.progress = 93;
                            animStep++;
                        }
                        break;
                        case 11:
                            animStep++;
                            break;
                        case 12:
                            super.progress = 100;
                            GameScreen2.this.advanceResultStep();
                            break;
                        default:
                            animStep = 0;
                            super.progress = 0;
                            break;
                    }
                }
                // Flag timers run every loading tick, even while fading.
                GameCanvas.updateFlagTimers(elapsedMs);
                break;

            case 3:
                // introTicks is reused here as a 3000 ms duration. horizonOffset grows from 0 to
                // 52.0 (3407872) as the fraction of that time gone by, for example 26.0 at 1500 ms,
                // and the state moves to 4 once the time is reached.
                introTicks = 3000;
                cameraHeight = GameScreen2.this.currentSegmentHeight();
                elapsed += elapsedMs;
                if (elapsed < introTicks)
                {
                    horizonOffset = FixedMath.mul(FixedMath.ratio(0, introTicks, elapsed), 3407872);
                }
                else
                {
                    GameScreen2.this.setState(4);
                }
                GameScreen2.this.updateBoard();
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
                        dialogPortraitX += FixedMath.mul((short) 240 << 16, sc);
                        if (dialogPortraitX >= 0)
                        {
                            dialogPortraitX = 0;
                            phaseIndex = 1;
                        }
                        break;

                    case 1:
                    {
                        int speed = (screenState == 7) ? 96 << 16 : 500 << 16;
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
                        // With screenState 7 the panel only retracts to -48 at 96 units per 1024
                        // ms; otherwise it leaves the full screen width at 500.
                        int minPos = (screenState == 7)
                                ? -(48 << 16)
                                : -(canvas.getWidth() << 16);
                        int speed = (screenState == 7) ? 96 << 16 : 500 << 16;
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
                            dialogPortraitX -= FixedMath.mul((short) 240 << 16, sc);
                            if (dialogPortraitX < -dialogPortraitWidth)
                            {
                                dialogPortraitX = -dialogPortraitWidth;
                                GameScreen2.this.advanceResultStep();
                            }
                        }
                        break;

                }
            }
            break;

            case 5:
                GameScreen2.this.update(elapsedMs);
                break;

            case 6:
                if (screenState == 7)
                {
                    Actor car = this.car;

                    // challengeTimer counts down only while non-negative, so a negative value means
                    // the delay has expired.
                    if (challengeTimer >= 0)
                        challengeTimer -= elapsedMs;

                    switch (mode)
                    {
                        case 1:
                            // 245760 is 3.75 in 16.16.
                            if (car.isGrounded() && car.getLateral() < 245760)
                                startChallenge(2);
                            break;
                        case 2:
                            if (canAdvance && challengeTimer < 0)
                                startChallenge(3);
                            break;
                        case 3:
                            if (challengeTimer < 0)
                            {
                                // The step ends only once burstDelay is 0; until then an even
                                // aimAngle is forced to 3.
                                if (burstDelay == 0)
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
                                // This repeats every tick while the amount sits at the floor and a
                                // target is set.
                                if (pendingMessage != -1 && state == 6)
                                {
                                    showQueuedMessage();
                                }
                            }
                            break;
                    }
                }
                GameScreen2.this.update(elapsedMs);
                break;

            case 8:
            case 9:
            case 10:
                GameScreen2.this.update(elapsedMs);
                // In state 10 the bonus drains over several ticks before the phase advances.
                if (state == 10)
                {
                    if (messageTimer > 0)
                        drainBonus(elapsedMs);
                    else
                        GameScreen2.this.advanceResultStep();
                }
                break;

            // Waits for the fade to finish before the follow-up state is chosen.
            case 12:
                if (!canvas.isFading())
                {
                    if (screenState == 7)
                        GameScreen2.this.setState(15);
                    else
                        GameScreen2.this.setState(13);
                }
                break;

            case 14:
                GameCanvas.updateFlagTimers(elapsedMs);
                break;

            // Messages are checked in priority order, and only the last branch changes and saves
            // settings.
            case 15:
                canvas.clearHud();
                if (canvas.isQuickMode())
					GameCanvas.setSoftKeys2(0, 6);
                else if (canvas.isCareerMode())
                {
                    if (screenState == 6 && newRaceCompleted)
                        GameCanvas.setSoftKeys2(0, 22);
                    else if (cupCompleted)
                        GameCanvas.setSoftKeys2(0, 23);
                    else if (MtxScene.isFlagD())
						GameCanvas.setSoftKeys2(0, 21);
                    else if (!MtxScene.isHintShown())
						GameCanvas.setSoftKeys2(0, 21);
                    else
                    {
                        MtxScene.setHintShown(false);
                        MtxScene.setSceneLocked(true);
                        canvas.saveSettings();
						GameCanvas.setSoftKeys2(0, 20);
                    }
                }
                else
					GameCanvas.setSoftKeys2(0, 6);
                break;
        }

        // lapMessageTimer can go below 0 by up to one frame's time.
        if (lapMessageTimer > 0)
            lapMessageTimer -= elapsedMs;
        GameScreen2.this.updateTimers(elapsedMs);
    }

    private void update(int ticks)
    {
        // This is a copy of screenState taken before anything else in this tick runs. The mode checks
        // below use this copy, not a fresh read of screenState.
        int previousState = this.screenState;

        // Intro sequence. Phase 0 waits 1250 ticks, phase 1 runs bridgeActor until it stops, and
        // phase 2 counts idleTicks back to 0 before returning to -1. Only phase 2 lets the rest of
        // the update run.
        if (this.gravityDir != -1) {
            switch (this.gravityDir) {
                case 0: {
                    idleTicks += ticks;
                    if (idleTicks > 5 * 250) {
                        idleTicks  = 5 * 250;
                        gravityDir = 1;
                    }
                    break;
                }
                case 1: {
                    if (bridgeActor.active) {
                        bridgeActor.update(ticks);
                    } else {
                        // On the frame the bridge stops, the race state is set and the code falls
                        // through into the full update.
                        gravityDir = 2;
                        setState(6);
                    }
                    break;
                }
                case 2: {
                    idleTicks -= ticks;
                    if (idleTicks < 0) {
                        idleTicks  = 0;
                        gravityDir = -1;
                    }
                    break;
                }
                default:
                    break;
            }
            if (gravityDir != 2) return;
        }

        if (messageTimer > 0) drainBonus(ticks);

        if (previousState == 3) {
            if (state == 6) {
                boostTimer -= ticks;
                if (boostTimer <= 0) {
                    boostTimer = 0;
                    if (eliminated < burstCount) {
                        nextStage = 2;
                        advanceResultStep();
                    }
                }
            }
        } else if (previousState == 5) {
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
            ammo += ticks;
            if (ammo < 2000) {
                steerState = steerFrame(ammo << 6);
                car.setFlag(1024);
            } else {
                advanceResultStep();
            }
        }

        if (state != 6) return;

        // Spawning of other racers along the track
        int      scaledTicks  = ticks << 6;
        GameCanvas canvas       = this.canvas;
        boolean  playerIsLeft = (aimAngle & 1) != 0;
        int      playerDir    = car.getPosition();
        int      playerSpeed  = car.getSpeed();

        // scaledTicks is ticks << 6, which is time as a 16.16 fraction. 16 ticks give 1024, that
        // is 1/64. Every rate below is multiplied by it, so movement does not depend on frame
        // length.
        int playerMoved     = FixedMath.mul(playerSpeed, scaledTicks);
        Board track         = car.getBoard();
        // Looks up the track segment at heading plus 10.0 (10 << 16).
        int playerCellRaw   = track.wrap(playerDir + 10 * 65536);
        int playerCellIdx   = track.entryAt(playerCellRaw);
        int playerCellState = track.segmentFlags(playerCellIdx);
        boolean playerFreeForTrigger = !aimLocked && (playerCellState & 2) == 0;

        if (!playerIsLeft && playerFreeForTrigger) {
            // Below 2.5 (163840) the spawn countdown runs on time. At or above it, the countdown
            // runs on distance driven. Whichever reaches zero first spawns a racer and rerolls
            // both.
            if (playerSpeed < 160 * 1024) {
                aimSpeed -= ticks;
            } else {
                aimRange -= playerMoved;
            }
            if (aimSpeed <= 0 || aimRange <= 0) {
                // The lateral spawn offset is -1.1 plus 0..0.8, which lands between -1.1 and about
                // -0.3 inside the ±1.1 track band.
                findFreeRacer(7, -1, playerCellRaw, -72089 + canvas.randomRange(0, 52428));
                aimSpeed = randomDelayA(1500, 10000);
                aimRange = randomDelayB(786432, 5324800);
            }
        }

        // Camera steering
        int dir              = car.getSpeedFraction();
        int polarWindowAngle = this.cameraShake;
        int trackLimitY      = this.cameraLimitY;
        int maxCamHalf       = this.cameraLimitX << 3;

        // The swing limit is cameraLimitX / tilt, capped at 8 × cameraLimitX. With a tilt below
        // 1/8 the cap applies. With limit 1.0 and tilt 0.5 the limit is 2.0.
        int effectiveMax;
        if (dir == 0) {
            effectiveMax = maxCamHalf;
        } else {
            int maxCamAtTilt = FixedMath.div(this.cameraLimitX, dir);
            effectiveMax = Math.min(maxCamAtTilt, maxCamHalf);
        }

        int camTarget = this.cameraTargetY;

        // A stopped car carrying flag 1024 keeps its camera target frozen.
        boolean stuck = car.hasFlag(1024) && car.getSpeed() <= 0;
        if (!stuck) {
            if (this.hasFlag(1)) {
                camTarget -= FixedMath.mul(polarWindowAngle, scaledTicks);
                if (camTarget < -effectiveMax) camTarget = -effectiveMax;
            } else if (this.hasFlag(2)) {
                camTarget += FixedMath.mul(polarWindowAngle, scaledTicks);
                if (camTarget > effectiveMax) camTarget = effectiveMax;
            } else if (camTarget != 0) {
                if (camTarget > 0) {
                    camTarget -= FixedMath.mul(trackLimitY, scaledTicks);
                    if (camTarget < 0) camTarget = 0;
                } else {
                    camTarget += FixedMath.mul(trackLimitY, scaledTicks);
                    if (camTarget > 0) camTarget = 0;
                }
            }
        }

        int worldX    = car.getPosX();
        int leftWall  = car.getLeftWall();
        int rightWall = car.getRightWall();
        boolean atRightWall = camTarget > 0 && worldX >= rightWall;
        boolean atLeftWall  = camTarget < 0 && worldX <= leftWall;
        if (atRightWall || atLeftWall) {
            // Pushing further into a wall shrinks the target to 0.7 of itself each frame. 65536
            // becomes 45875.
            camTarget = FixedMath.mul(camTarget, 45875);
        }

        this.cameraTargetY = camTarget;

        this.targetVelocityY = -(camTarget >> 3);
        car.integrate();

        // Lateral movement of the player's car
        int steerMove;
        if (this.bonusActive) {
            // In bonus mode the lateral step follows bonusDir alone. Camera steering and lean are
            // ignored.
            steerMove = FixedMath.mul(1966, this.bonusDir);
        } else {
            int camSteer    = FixedMath.div(this.cameraTargetY, this.cameraLimitX);
            int playerTilt  = car.getSpeedFraction();
            int steerResult = FixedMath.mul(FixedMath.mul(camSteer, playerTilt), 131072);
            steerMove = FixedMath.mul(steerResult, scaledTicks);
        }

        int swipeFactor = 0;

        int moveDir = car.getDirection();
        if (this.bonusActive) {
            if (moveDir == 0) {
                checkTimer();
            }
        } else {
            int lean;
            if (moveDir == 0) {
                lean = 0;
            } else {
                int ease  = FixedMath.mul(car.getSpeed(), 9709);
                // scaleTable has four entries, so getDirection() must stay within -3..3. The
                // entries scale 1.0, 1.2 and 1.4 as the direction magnitude grows.
                int partB = FixedMath.mul(scaleTable[Math.abs(moveDir)], ease);
                lean = moveDir > 0 ? -partB : partB;
            }
            swipeFactor = FixedMath.mul(lean, scaledTicks);
        }
        // When the input flag agrees with the turn direction, the lean is scaled by cameraZoom ×
        // 0.8.
        if (moveDir < 0 && this.hasFlag(1) || moveDir > 0 && this.hasFlag(2)) {
            swipeFactor = FixedMath.mul(FixedMath.mul(swipeFactor, this.cameraZoom), 52428);
        }
        int smoothFactor;
        if (moveDir == 0) {
            smoothFactor = 14745;
        } else {
            smoothFactor = 49152;
        }
        // On a sign reversal the smoothed drift restarts from zero instead of easing back across
        // it.
        if ((swipeFactor < 0 && this.flashCount > 0) || (swipeFactor > 0 && this.flashCount < 0)) {
            this.flashCount = 0;
        }
        // Ease flashCount toward swipeFactor without overshooting. The rate is 0.225 with no
        // direction and 0.75 while turning.
        if (this.flashCount < swipeFactor) {
            this.flashCount += FixedMath.mul(smoothFactor, scaledTicks);
            if (this.flashCount > swipeFactor) {
                this.flashCount = swipeFactor;
            }
        } else if (this.flashCount > swipeFactor) {
            this.flashCount -= FixedMath.mul(smoothFactor, scaledTicks);
            if (this.flashCount < swipeFactor) {
                this.flashCount = swipeFactor;
            }
        }

        int playerPos = car.getPosX();

        int totalLaneOffset;
        if (car.isAirborne()) {
            // While airborne, only half of the steering is applied.
            totalLaneOffset = playerPos + (steerMove >> 1);
        } else {
            totalLaneOffset = playerPos + steerMove;
        }

        totalLaneOffset += this.flashCount + FixedMath.mul(car.getBias(), scaledTicks);

        if (this.burstSpeed != 0) {
            totalLaneOffset += FixedMath.mul(this.burstSpeed, scaledTicks);
            if (this.burstSpeed > 0) {
                // burstSpeed decays toward zero at 0.6 per unit of scaled time and never crosses
                // zero.
                this.burstSpeed -= FixedMath.mul(39321, scaledTicks);
                if (this.burstSpeed < 0) this.burstSpeed = 0;
            } else {
                this.burstSpeed += FixedMath.mul(39321, scaledTicks);
                if (this.burstSpeed > 0) this.burstSpeed = 0;
            }
        }
        // ticks must be positive, because scaledTicks is the divisor. The velocity is the lateral
        // distance moved this frame per unit of scaled time, taken before setPosX commits the
        // move.
        car.setVelocity(FixedMath.div(totalLaneOffset - playerPos, scaledTicks));
        this.advanceBackground(car.getVelocity());
        car.setPosX(totalLaneOffset);

        // ±72089 (±1.1) is the track band. Outside it, flag 2048 is set.
        if (totalLaneOffset >= -72089 && totalLaneOffset <= 72089) {
            car.clearFlag(2048);
        } else {
            car.setFlag(2048);
            // dirty latches, so at most one entity is released per off-track episode, until
            // something clears it.
            if (activeEntityCount > 0 && !dirty) {
                dirty = true;
                int slotToAdd   = canvas.randomRange(0, activeEntityCount - 1);
                Actor newEntity = entities[slotToAdd];
                // This scan ends only if some slot is non-null. While activeEntityCount is
                // positive, entities must hold at least one racer, or this loops forever.
                while (newEntity == null) {
                    slotToAdd = (slotToAdd + 1) % entities.length;
                    newEntity = entities[slotToAdd];
                }
                newEntity.release();
            }
        }

        focusUpdate: {
            if (focusTimer > 0) {
                focusHold += ticks;
                focusTimer -= ticks;
                if (focusState == 1) {
                    int dist  = focusSprite.getFocusDist();
                    int angle = Math.abs(focusSprite.getFocusAngle());
                    // Focus is lost once the distance is negative or above 4.0, or the angle
                    // exceeds 0.4. The labelled break then skips the timer handling for this
                    // frame.
                    if (dist < 0 || dist > 256 * 1024 || angle > 26214) {
                        reset();
                        break focusUpdate;
                    }
                }
                // Phase 1 expiring starts a 3000-tick phase 2. Phase 2 expiring resets.
                if (focusTimer <= 0) {
                    switch (focusState) {
                        case 1: {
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
            // This first branch only sets locked on the frame a charge is taken, and the energy is
            // not changed that frame.
            locked = true;
        } else if (!car.isMoving()) {
            boostActive = false;
            if (locked) {
                locked = false;
                for (int nb = 0; nb < 3; nb++) cameraOffset2[nb] = 0;
            }
            int newEnergy = energy2;
            if (MtxScene.lastWon[1]) {
                newEnergy += FixedMath.mul(327680, scaledTicks);
            } else {
                newEnergy += FixedMath.mul(36044, scaledTicks);
            }
            if (newEnergy >= 6553600) newEnergy = 6553600;

            // 1091829 × 3 = 3275487, just under the 50.0 mark (3276800). Either crossing, or
            // reaching the 100.0 cap, restarts the 3000-tick ambience.
            int milestone3 = FixedMath.mul(1091829, 196608);
            if ((energy2 < 3276800 && newEnergy > 3276800)
                    || (energy2 < milestone3 && newEnergy > milestone3)
                    || (energy2 < 6553600 && newEnergy == 6553600)) {
                ambienceLeft = 3000;
            }
            energy2 = newEnergy;
        } else if (!boostActive) {
            // The drain is about 16.66 per unit of scaled time. A full tank (100.0) empties in
            // about 6 units, roughly 6144 ticks.
            energy2 -= FixedMath.mul(1091829, scaledTicks);
            if (energy2 < 0) {
                energy2 = 0;
                car.setNitroBurning(false);
            }
        }

        int steerAmount = car.getSpeedFraction();
        boolean boostAvailable = car.isMoving() && !boostActive;
        // Boost lights up above 0.6 tilt (39321).
        boolean boostLitUp     = (boostAvailable && steerAmount > (65536 * 6 / 10)) || boostActive;
        // Buttons are switched on without a tick on that frame. They are ticked on later frames
        // while they stay shown.
        if (boostAvailable && !nitroSprite.active) {
            nitroSprite.active = true;
        } else if (!boostAvailable && nitroSprite.active) {
            nitroSprite.active = false;
        } else if (boostAvailable) {
            nitroSprite.update(ticks);
        }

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

        if (!car.isDead()) {
            final int EDGE_MARGIN = 19660;
            // Inside the band, the indicators depend on ground contact, bonus mode or hard
            // steering (|direction| of 2 or more above 5.625). Off the band above 1.875, the
            // overhang side lights, and both sides light past 0.3 of overhang.
            if (carX >= -72089 && carX <= 72089) {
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

        if (offTrack && !sparkSprite.active) {
            sparkSprite.active = true;
        }
        if (tipping && !offTrack && !exhaustSprite.active) {
            exhaustSprite.active = true;
        }

        if (!offTrack && sparkSprite.active) {
            sparkSprite.active = false;
        }
        // Off-track takes priority, so the shield indicator is hidden whenever fire is shown.
        if ((!tipping || offTrack) && exhaustSprite.active) {
            exhaustSprite.active = false;
        }

        exhaustSprite.update(ticks);
        sparkSprite.update(ticks);

        int deltaX = this.cameraAnchor;

        int newAnchor;
        // Holding a direction grows the anchor by 1.0 per unit of time from zero, dropping any
        // value on the opposite side first. Releasing both inputs resets it to 0.
        if (this.hasFlag(1)) {
            if (deltaX > 0) deltaX = 0;
            newAnchor = deltaX - FixedMath.mul(1 << 16, scaledTicks);
        } else if (this.hasFlag(2)) {
            if (deltaX < 0) deltaX = 0;
            newAnchor = deltaX + FixedMath.mul(1 << 16, scaledTicks);
        } else {
            newAnchor = 0;
        }

        this.cameraAnchor = newAnchor;

        if (state == 6 && car.getSpeed() == 0 && !car.hasFlag(1024)) {
            canvas.pressButton(9);
        }

        updateRankings(ticks);

        // The collision pass below only compares a racer with its next array neighbours. That only
        // finds nearby racers because this sort runs first, every frame, before that pass.
        sortRacersByDistance();

        if (checkpoints != null) {
            sortRacersByRank();
        }

        // Collisions between racers: each racer is tested against the next three active ones
        GameCanvas natCanvas = canvas;
        Actor[]  units     = activeUnits;
        int      len       = units.length;
        unitLoop:
        for (int ai = 0; ai < len; ai++) {
            Actor a = units[ai];
            if (!a.isActive() || a.hasFlag(16)) continue;
            // Inactive neighbours are skipped without counting toward the three. The index wraps
            // around the array, and the loop stops on reaching ai again, so fewer than four active
            // racers never double-test a pair.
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
                    // 196608 is 3.0. Racers larger than this skip contact entirely.
                    final int DEFER_MAX = 3 * 256 * 1024 / 4;
                    if (a.getDistanceBehind() <= DEFER_MAX && b.getDistanceBehind() <= DEFER_MAX) {
                        int dx = a.distanceTo(b);
                        // Only pairs with distanceTo in 0..0.9 and a lateral gap of at most 0.9 go on
                        // to the full bounds test.
                        if (dx <= 58982 && dx >= 0) {
                            int dy = Math.abs(a.lateralTo(b));
                            if (dy <= 58982) {
                                fillRacerBounds(a, stackA);
                                fillRacerBounds(b, stackB);
                                // Bounds are filled as two min/max pairs: index 0/2 on one axis
                                // and 1/3 on the other. Overlap is inclusive, so bodies that only
                                // share an edge count as touching.
                                touching = stackA[1] <= stackB[3] && stackB[1] <= stackA[3]
                                        && stackA[0] <= stackB[2] && stackB[0] <= stackA[2];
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

                if (a.isEdge() || b.isEdge()) {
                    natCanvas.pressButton(8);
                    natCanvas.vibrate2(250);
                }

                Actor left  = a;
                Actor right = b;

                // A flag 16 racer is hit as an obstacle. The hitter keeps (1 - lane gap) of its
                // speed, floored at 0, and the obstacle gets 1.1 times that. At speed 10.0 with
                // gap 0.25, that is 7.5 and 8.25.
                if (b.hasFlag(16)) {
                    left.setTouching(true);
                    right.setTouching(true);
                    int height         = canvas.getLaneGap(right.getLaneType());
                    int speedReduction = 65536 - height;
                    Actor player = car;
                    if (left == player) {
                        updateStartSpeed(height);
                    }
                    int leftJumpSpeed  = Math.max(0, FixedMath.mul(left.getSpeed(), speedReduction));
                    int rightJumpSpeed = Math.max(0, FixedMath.mul(leftJumpSpeed, 72089));
                    left.setSpeed(leftJumpSpeed);
                    right.setSpeed(rightJumpSpeed);
                    if (height > 32768) {
                        left.setAnim(6, 1);
                    }
                    right.setMode(1);
                    if (left == player && screenState == 4) {
                        advanceScroll(right.getLaneType());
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
                        // The gap is brought within half a lap. With spacing 100, a gap of 90
                        // becomes -10.
                        if (offsetDifference > 0) {
                            offsetDifference -= spacing;
                        } else {
                            offsetDifference += spacing;
                        }
                    }

                    left.setTouching(true);
                    right.setTouching(true);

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

                    // The shifts apply to the sums, because + binds tighter than >>. The test
                    // reads as |lateral gap| < (leftWidth + rightWidth) / 2 and |track gap| >
                    // (leftLength + rightLength) / 2.
                    if (Math.abs(right.getLateral() - left.getLateral()) < leftWidth + rightWidth >> 1
                            && Math.abs(offsetDifference) > leftLength + rightLength >> 1) {
                        // Contact front to back
                        int aX = left.getPosX();
                        int bX = right.getPosX();
                        int aAnim;
                        int bAnim;
                        boolean aLeft;
                        boolean bLeft;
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

                        // A flag 8388608 racer is pushed apart instead of animated. -1 marks that
                        // no animation is set.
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
                                if (!MtxScene.lastWon[2]) {
                                    // && binds tighter than ||, so the last clause is bonusActive
                                    // || (type 1 && player speed > 7.5). The lane 8/9 and kind 6/7
                                    // exclusions always apply.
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
                                // Relative speed is scaled by 2/15 (8738) and capped at 1.0, so
                                // 7.5 or more gives the maximum.
                                updateStartSpeed(Math.min(65536, FixedMath.mul(relativeSpeed, 8738)));
                            }
                        }

                        int leftNewSpeed;
                        int rightNewSpeed;
                        if (!left.hasFlag(8388608) && !right.hasFlag(8388608)) {
                            if (Actor.isFacing(left, right)) {
                                // When the player is the one hit head-on, both speeds stay as they
                                // are.
                                if (right != car) {
                                    leftNewSpeed  = FixedMath.mul(aSpeed, 19660);
                                    rightNewSpeed = -FixedMath.mul(aSpeed, 65536);
                                    left.setSpeed(leftNewSpeed);
                                    right.setSpeed(rightNewSpeed);
                                    right.setPosition(left.getPosition() + (left.getLength() + 6553));
                                }
                            } else {
                                if (left == player) {
                                    updateStartSpeed(Math.min(65536, FixedMath.mul(aSpeed - bSpeed, 8738)));
                                }
                                // From behind, the rear racer drops to 0.9 of the front one's
                                // speed. The front one gains 0.05 of the rear's speed.
                                leftNewSpeed  = Math.max(0, FixedMath.mul(bSpeed, 58982));
                                rightNewSpeed = bSpeed + Math.max(0, FixedMath.mul(aSpeed, 3276));
                                if (right != player) {
                                    int leftX  = left.getPosX();
                                    int rightX = right.getPosX();
                                    // The shove is the X gap divided by 0.3, capped at 1.0, times
                                    // 3.3, pushing away from left. A gap of 0.15 gives a bias of
                                    // 1.65.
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
                            // A bumper takes 0.8 of the other's speed, reversed if facing. The
                            // other keeps 0.55. The side kick is 2.2 × 0.16 × speed, so speed 10.0
                            // gives 3.52.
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
                        Actor flanker = null;
                        if (dirA > 0) {
                            flanker = leftMost;
                        } else if (dirA < 0) {
                            flanker = rightMost;
                        }
                        int impact;
                        // Impact tiers come from the summed lateral speed: below 1.0, below 2.0,
                        // or above. The faster racer scores one lower, so tier 0 can yield -1,
                        // which means no animation.
                        if (speedSum < 65536) {
                            impact = 0;
                        } else if (speedSum < 131072) {
                            impact = 1;
                        } else {
                            impact = 2;
                        }
                        int aScore = impact;
                        int bScore = impact;
                        if (absASpeed > absBSpeed) {
                            aScore--;
                        } else if (absBSpeed > absASpeed) {
                            bScore--;
                        }
                        // There is a 40% chance that a flanking racer above 5.0 takes the hardest
                        // animation, unless the impact is already at the top tier.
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

                        int nx  = left.getPosX();
                        int ny1 = right.getPosX();
                        Actor player = car;
                        if ((left == player || right == player) && (left.hasFlag(4) || right.hasFlag(4))) {
                            Actor other = left == player ? right : left;
                            int playerSpeedNow = player.getSpeed();
                            // The player is bounced sideways away from the other racer at 1.5, or
                            // 1.8 when the other racer has both flags. This only happens above
                            // 1.875 speed.
                            int boost = 98304;
                            if (other.hasFlag(4) && other.hasFlag(16777216)) {
                                boost = 117964;
                            }
                            int playerX = left == player ? nx : ny1;
                            int otherX  = left == player ? ny1 : nx;
                            if (playerSpeedNow > 122880) {
                                if (playerX > otherX) {
                                    burstSpeed = boost;
                                } else {
                                    burstSpeed = -boost;
                                }
                            }
                        }
                        int halfLeft  = leftWidth >> 1;
                        int halfRight = rightWidth >> 1;
                        // The final flag tells whether the first body passed has the smaller X.
                        // The player, when involved, is always passed first. Otherwise the racer
                        // nearer the player's X is passed first.
                        if (nx < ny1) {
                            if (left == player) {
                                placeBodies(left, nx, halfLeft, right, halfRight, true);
                            } else if (right == player) {
                                placeBodies(right, ny1, halfRight, left, halfLeft, false);
                            } else {
                                int px = player.getPosX();
                                if (Math.abs(px - nx) < Math.abs(px - ny1)) {
                                    placeBodies(left, nx, halfLeft, right, halfRight, true);
                                } else {
                                    placeBodies(right, ny1, halfRight, left, halfLeft, false);
                                }
                            }
                        } else if (left == player) {
                            placeBodies(left, nx, halfLeft, right, halfRight, false);
                        } else {
                            int px;
                            if (right != player && Math.abs((px = player.getPosX()) - nx) < Math.abs(px - ny1)) {
                                placeBodies(left, nx, halfLeft, right, halfRight, false);
                            } else {
                                placeBodies(right, ny1, halfRight, left, halfLeft, true);
                            }
                        }
                        // After separation the lateral velocities are cleared so the pair does not
                        // drift back together.
                        left.setVelocity(0);
                        right.setVelocity(0);
                    }
                }
                a.clampSpeed();
                b.clampSpeed();
            }

            // Link the racer to the ones it is following
            int bOffset = 0;
            int openGap = 0;
            if (a.hasFlag(1) && a.getDistanceBehind() < 196608 && (a.getBlockedBy() == null || a.getAhead() == null) && a.hasFlag(14)) {
                if (a.getType() == 0) {
                    int offset = 0;
                    // This scan never breaks out of the while loop: it leaves only through
                    // continue unitLoop. So a type 0 racer never reaches the backward search
                    // below, and its pass ends as soon as it has a blocker while holding flag 2,
                    // or when the index wraps back to itself.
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
                                if (a.hasFlag(12)) {
                                    if (!ahead.hasFlag(12) && !ahead.isEdge()) {
                                        if (ahead.hasFlag(2)) {
                                            int dey = Math.abs(a.lateralTo(ahead));
                                            if (a.getAhead() == null) {
                                                a.setAhead(ahead);
                                                openGap = dey;
                                            } else if (dey < openGap) {
                                                a.setAhead(ahead);
                                                openGap = dey;
                                            }
                                        }
                                    } else if (a.getBlockedBy() == null) {
                                        a.setBlockedBy(ahead);
                                        bOffset = dy;
                                    } else if (dy < bOffset) {
                                        a.setBlockedBy(ahead);
                                        bOffset = dy;
                                    }
                                } else if (a.hasFlag(2)) {
                                    a.setBlockedBy(ahead);
                                }
                            }
                        }
                        offset++;
                    }
                }
                // The backward search looks at up to three flag 1 racers and links the first one
                // inside the window.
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

        if (bonusActive) {
            meterBlink -= ticks;
            if (meterBlink <= 0) {
                meterBlink = 300;
            }
            if (bonusDelay > 0) {
                bonusDelay -= ticks;
            } else {
                Actor cara  = this.car;
                int   by    = this.bonusDir;
                int   bMode = this.bonusSign;

                // The drift sign is turned to match bonusDir's sign, so the push always moves it
                // away from zero.
                if (by < 0 && bMode == 1) {
                    bMode = -1;
                } else if (by > 0 && bMode == -1) {
                    bMode = 1;
                }

                // The drift grows as 0.5 + 0.45 × |bonusDir|. The 1.75 terms bias it one way or
                // the other.
                if (!MtxScene.lastWon[0]) {
                    by += bMode * FixedMath.mul(32768 + FixedMath.mul(29491, Math.abs(by)), scaledTicks);
                    if (this.canDoubleJump) {
                        by -= FixedMath.mul(114688, scaledTicks);
                    } else if (this.isInvincible) {
                        by += FixedMath.mul(114688, scaledTicks);
                    }
                }

                this.bonusStarted = Math.abs(by) <= 32768;

                int spd = FixedMath.mul(cara.getSpeed(), scaledTicks);
                if (this.bonusStarted) {
                    this.bonusPhase += FixedMath.mul(1 << 17, spd);
                } else {
                    this.bonusPhase += spd;
                }
                beginPhase(this.bonusPhase >> 12, 2);

                // The bonus ends at |bonusDir| of 1.0 or more, below 2.5 speed, or once the car is
                // in bounds.
                if (Math.abs(by) >= (1 << 16) || cara.getSpeed() < 163840 || cara.isTouching()) {
                    resetHold();
                    resetPhase();
                    updateHud();
                }

                this.bonusDir  = by;
                this.bonusSign = bMode;
            }
        } else if (lastCheckpoint >= 0) {
            // -1 means no checkpoint timer is running. Otherwise this counts up to 1000.
            lastCheckpoint += ticks;
            if (lastCheckpoint >= 1000) {
                lastCheckpoint = -1;
            }
        }

        // This is ticks * 65, close to scaledTicks (ticks * 64). With 16 ticks it gives 1040.
        int scaledTicks4 = FixedMath.mul(ticks << 16, 65);
        // This uses the animFrame from the previous frame. The value is only recomputed after the
        // background has been advanced.
        if (this.animFrame != 0 && this.car.getSpeed() > 0) {
            int angleWindow = FixedMath.mul(this.animFrame << 12, this.car.getSpeedFraction());
            this.advanceBackground(FixedMath.mul(angleWindow, scaledTicks4));
        }

        this.animFrame = this.computeSteerSum();
        this.updateSegments();
        this.cameraHeight = this.currentSegmentHeight();
        if (!this.car.isDriving() || this.car.getSpeed() != 0) {
            this.playerSprite.update(ticks);
            this.overlaySprite.update(ticks);
        }

        if (this.lightSprite.active && this.car.getSpeed() > 0) {
            // The wheel advances by tilt × ticks / 32768, so full tilt over 16 ticks gives 32.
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
                // The unary minus is applied before the arithmetic shift, so the lower bound
                // rounds toward minus infinity. shakePower 100 gives a range of -1..0. While
                // shaking, this overwrites any boost jitter written into cameraOffset2 earlier in
                // this frame.
                this.cameraOffset2[cs] = canvas.randomRange(-shakePower >> 13, shakePower >> 13);
            }
        }

        updateBoard();
    }

	/**
	 * Despawns content of the lane the rear leaves and spawns content of the lane the front
	 * enters, then re-sorts the segment table. Positions are 16.16 fixed point.
	 */
	private void updateBoard() {
		// Lanes under the rear and the front of the car
		Board ln = board;
		int carK = car.getPosition();
		// The rear probe is 52428/65536, about 0.8 units, behind the car. The front probe is
		// 0xA0000, exactly 10.0 units, ahead of the rear.
		int generalA = ln.wrap(carK - 52428);
		int generalB = ln.wrap(carK - 52428 + 0xA0000);
		int genLnA = ln.entryAt(generalA);
		int genLnB = ln.entryAt(generalB);
		int genLaneA = ln.mapSegmentOf(genLnA);
		int genLaneB = ln.mapSegmentOf(genLnB);

		boolean anyNewLane = false;
		// Rear has left a lane: despawn actors and segments of the old lane
		if (genLaneA != hoverIndex) {
			int oldLane = hoverIndex;
			Actor[] allAis = blocks;
			for (int i = 0; i < allAis.length; i++) {
				Actor o = allAis[i];
				short gainType2 = o.getSpawnIndex();
				if (o.isActive() && o.hasFlag(16)
						&& gainType2 >= 0 && laneWidths[gainType2] == oldLane) {
					o.despawn();
				}
			}
			// With no previous lane (-1) no table row can match, so the table clear is skipped.
			if (oldLane >= 0) {
				int destroyLane = oldLane;
				int[][] path2 = frameTable;
				int count = gap;
				for (int i2 = 0; i2 < 100; i2++) {
					int[] em = path2[i2];
					if (em[9] == destroyLane) {
						// A freed row has position 0, so the sort below moves it ahead of rows
						// with positive positions. Gap is reduced once per freed row so it stays
						// the live count.
						em[0] = -1;
						em[2] = 0;
						em[9] = -1;
						count--;
					}
				}
				gap = count;
			}
			anyNewLane = true;
		}
		// Updated only after the despawn loops, which still need the old lane.
		hoverIndex = genLaneA;

		// Front has entered a new lane: spawn that lane's actors and segments.
		if (genLaneB != lastTileRow) {
			int curLane = genLaneB;

			{
				// Actors placed in this lane; kinds 4 and 5 are spawned only once.
				GameCanvas dr = canvas;
				int laneCount = laneStartX.length;
				for (int i = 0; i < laneCount; i++) {
					if (laneWidths[i] != curLane) {
						continue;
					}
					if ((dr.getKindFlags(laneKinds[i]) & 0x10) != 0) {
						continue;
					}
					// laneDone is set only when findFreeRacer returns an actor. When none is free,
					// a kind 4 or 5 actor is tried again the next time this lane is entered.
					if ((laneKinds[i] == 4 || laneKinds[i] == 5) && laneDone[i]) {
						continue;
					}
					{
						Actor a = findFreeRacer(laneKinds[i], -1, laneHeights[i], laneStartX[i]);
						if (a != null) {
							a.setSpawnIndex((short) i);
							laneDone[i] = true;
						}
					}
				}
			}

			int curLane2 = curLane;
			Board ln2 = board;
			byte bCount = segmentCount;
			short[] spawnData = animData;
			final int semiH = FixedMath.mul(91749, 68812);
			final int qH = FixedMath.mul(91749, 98304);

			int laneStart = ln2.mapSegmentStart(curLane2);
			// The modulo wraps the last lane to lane 0. segmentCount must be non-zero or this
			// throws ArithmeticException.
			int nextStart = ln2.mapSegmentStart((curLane2 + 1) % (int) bCount);
			int loopLen = nextStart - laneStart;
			// A negative length means the next lane wrapped to the track start, so the lane runs
			// to the track end instead. Example: length 100, start 80, next start 0 gives -80,
			// which becomes 20.
			if (loopLen < 0) {
				loopLen = ln2.getLength() - laneStart;
			}
			// Quarter points of the lane. Example: loopLen 0x40000 (4.0) puts qX at start+1.0,
			// centerX at start+2.0 and q3X at start+3.0.
			int centerX = laneStart + (loopLen >> 1);
			int qX = laneStart + (loopLen >> 2);
			int q3X = centerX + (loopLen >> 2);
			short flags = spawnData[curLane2];
			// The lane's parity flips the sides of each pair, so consecutive lanes mirror each
			// other.
			if ((flags & 0x01) != 0 && (curLane2 & 1) == 0) {
				queueSegment(0xB0, true, qX, -semiH, curLane2);
				queueSegment(0xB0, true, q3X, semiH, curLane2);
			} else if ((flags & 0x01) != 0 && (curLane2 & 1) != 0) {
				queueSegment(0xB0, true, qX, semiH, curLane2);
				queueSegment(0xB0, true, q3X, -semiH, curLane2);
			}
			if ((flags & 0x1000) != 0) {
				queueSegment(0xB5, true, laneStart, qH, curLane2);
				queueSegment(0xB5, true, laneStart, -qH, curLane2);
				queueSegment(0xB5, true, centerX, qH, curLane2);
				queueSegment(0xB5, true, centerX, -qH, curLane2);
			}
			if ((flags & 0x02) != 0) {
				switch (canvas.getEventType()) {
					case 0:
					case 1: {
						int eL = 0x9E, eR = 0x9F;
						queueSegment(eL, true, laneStart, qH, curLane2);
						queueSegment(eR, true, qX, -qH, curLane2);
						// The first pair is always 0x9E then 0x9F. Only the second pair swaps on
						// odd lanes.
						if ((curLane2 & 1) != 0) {
							eL = 0x9F;
							eR = 0x9E;
						}
						queueSegment(eL, true, centerX, qH, curLane2);
						queueSegment(eR, true, q3X, -qH, curLane2);
						break;
					}
					case 2:
						queueSegment(0xA8, true, laneStart, qH, curLane2);
						queueSegment(0xA9, true, qX, -qH, curLane2);
						queueSegment(0xA9, true, centerX, qH, curLane2);
						queueSegment(0xA8, true, q3X, -qH, curLane2);
						break;
				}
			}
			if ((flags & 0x04) != 0) {
				queueSegment(0xA6, true, qX, -semiH, curLane2);
				queueSegment(0xA6, true, q3X, semiH, curLane2);
			}
			if ((flags & 0x10) != 0) {
				if ((curLane2 & 1) != 0) {
					queueSegment(0xA6, true, qX, -semiH, curLane2);
					queueSegment(0xA6, true, q3X, semiH, curLane2);
				} else {
					queueSegment(0xA6, true, qX, semiH, curLane2);
					queueSegment(0xA6, true, q3X, -semiH, curLane2);
				}
			}
			if ((flags & 0x20) != 0) {
				if ((curLane2 & 1) == 0) {
					queueSegment(0xB2, true, qX, -qH, curLane2);
					queueSegment(0xB3, true, q3X, qH, curLane2);
				} else {
					queueSegment(0xB2, true, qX, qH, curLane2);
					queueSegment(0xB3, true, q3X, -qH, curLane2);
				}
			}
			if ((flags & 0x40) != 0) {
				queueSegment(0xBC, true, centerX, -semiH, curLane2);
				queueSegment(0xBC, true, centerX, semiH, curLane2);
			}
			if ((flags & 0x80) != 0) {
				switch (canvas.getEventType()) {
					case 0:
					case 2:
						// 78643/65536 shifts both pieces about 1.2 units back from the quarter
						// points.
						queueSegmentPair(0xAF, true, 0xAF, true, qX - 78643, q3X - 78643, -semiH, semiH, curLane2); break;
					case 1:
						queueSegmentPair(0xBB, true, 0xBB, true, qX - 78643, q3X - 78643, -semiH, semiH, curLane2); break;
					case 3: {
						int y = -semiH;
						if ((curLane2 & 1) == 0) {
							y = semiH;
						}
						queueSegment(0xB1, true, laneStart, y, curLane2);
						queueSegment(0xB1, true, centerX, y, curLane2);
						queueSegment(0xB1, true, qX, y, curLane2);
						queueSegment(0xB1, true, q3X, y, curLane2);
						break;
					}
				}
			}
			if ((flags & 0x100) != 0) {
				if (canvas.getEventType() == 3) {
					queueSegment(0xB4, true, laneStart, -semiH, curLane2);
					queueSegment(0xB4, true, laneStart, semiH, curLane2);
					queueSegment(0xB4, true, laneStart + 0x10000, -semiH, curLane2);
					queueSegment(0xB4, true, laneStart + 0x10000, semiH, curLane2);
				} else {
					int fX = laneStart;
					int evenKind = 0xA3;
					int oddKind = 0xA4;
					if (canvas.getEventType() == 2) {
						evenKind = 0xAC;
						oddKind = 0xAD;
					}
					// Six rows at 1.0 to 6.0 units (0x10000 each) past the lane start, alternating
					// kinds, with one piece on each side.
					for (int i = 0; i < 6; i++) {
						fX += 0x10000;
						if ((i & 1) == 0) {
							queueSegment(evenKind, true, fX, -semiH, curLane2);
							queueSegment(evenKind, true, fX, semiH, curLane2);
						} else {
							queueSegment(oddKind, true, fX, -semiH, curLane2);
							queueSegment(oddKind, true, fX, semiH, curLane2);
						}
					}
				}
			}
			if ((flags & 0x2000) != 0) {
				if ((curLane2 & 1) == 0) {
					queueSegment(0xAA, true, qX, -qH, curLane2);
				} else {
					queueSegment(0xAA, true, qX, qH, curLane2);
				}
			}
			if ((flags & 0x4000) != 0) {
				if ((curLane2 & 1) == 0) {
					queueSegment(0xA8, true, qX, -qH, curLane2);
					queueSegment(0xAE, true, qX, qH, curLane2);
					queueSegment(0xAE, true, q3X, -qH, curLane2);
					queueSegment(0xA9, true, q3X, qH, curLane2);
				} else {
					queueSegment(0xA9, true, qX, qH, curLane2);
					queueSegment(0xAE, true, qX, -qH, curLane2);
					queueSegment(0xAE, true, q3X, qH, curLane2);
					queueSegment(0xA8, true, q3X, -qH, curLane2);
				}
			}

			if ((flags & 0x200) != 0) {
				if ((curLane2 & 1) == 0) {
					queueSegment(0xAB, true, qX, -qH, curLane2);
					queueSegment(0xAB, true, q3X, qH, curLane2);
				} else {
					queueSegment(0xAB, true, qX, qH, curLane2);
					queueSegment(0xAB, true, q3X, -qH, curLane2);
				}
			}
			if ((flags & 0x400) != 0) {
				switch (canvas.getEventType()) {
					case 0:
					case 1:
					case 3:
						queueSegment(0xA1, true, laneStart, -semiH, curLane2);
						queueSegment(0xA2, true, laneStart, semiH, curLane2);
						queueSegment(0xA1, true, centerX, -qH, curLane2);
						queueSegment(0xA2, true, centerX, qH, curLane2);
						break;
					// Theme 2 places nothing for this flag.
					default: break;
				}
			}
			if ((flags & 0x800) != 0) {
				if ((curLane2 & 1) == 0) {
					queueSegment(0xC0, true, qX, -semiH, curLane2);
					queueSegment(0xC0, true, q3X, semiH, curLane2);
				} else {
					queueSegment(0xC0, true, qX, semiH, curLane2);
					queueSegment(0xC0, true, q3X, -semiH, curLane2);
				}
			}

			int targetSx = -1;
			// Only one 0x9B marker per lane. The spawnDelay position takes priority and applies
			// only in screen states 0 or 2 with non-negative progress. Otherwise the finish marker
			// is used, unless finishSegment equals the board length.
			if (gemCount == curLane2 && (screenState == 0 || screenState == 2) && car.getProgress() >= 0) {
				targetSx = spawnDelay;
			} else if (enemyPower == curLane2 && finishSegment != board.getLength()) {
				targetSx = finishSegment;
			}
			if (targetSx != -1) {
				queueSegment(0x9B, true, targetSx, 0, curLane2);
			}
			anyNewLane = true;
		}
		lastTileRow = genLaneB;

		// Keep the segment table sorted by position (bubble sort on entry[2])
		if (anyNewLane) {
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

	/**
	 * Draws the current state, then the shared HUD, then any modal overlay on top.
	 */
	public final void paint(Graphics g) {
		switch (state) {
			case 0:
				canvas.drawLoadingAt(g, super.progress, globalTick);
				drawMenuList(g);
				break;

			case 2:
				drawMenuList(g);
				break;

			case 3:
				paintScene(g);
				addFlags(2097152);
				break;

			case 4:
			case 7:
			case 11:
				paintScene(g);
				if (menuState == 0) {
					// Offsets are 16.16 fixed point, so >>16 gives pixels, e.g. 0x28000 >> 16 = 2.
					// Screen state 7 slides the panel vertically with x at 0.
					int srcX = screenState == 7 ? 0 : dialogPortraitX >> 16;
					int srcY = screenState == 7 ? dialogX >> 16 : 0;
					int textW = dialogPortraitWidth >> 16;
					int boxX = screenState == 7 ? 0 : dialogX >> 16;
					int boxY = screenState == 7 ? dialogX >> 16 : 0;
					int boxH = dialogHeight;
					Sprites.setColor(g, 0);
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
				if (gravityDir != -1) {
					renderHUD(g);
				}
				if (screenState == 7 && shownMessage != -1
						&& menuState == 0) {
					GameCanvas d = canvas;
					int lines = GameCanvas.getSlotLineCount(0) * GameCanvas.getFontHeight(1) + 8;
					// The panel fits all message lines plus 8 pixels of padding, but is never
					// under 35 pixels. Example: 3 lines of height 10 give 38.
					int h = lines > 35 ? lines : 35;
					Sprites.setColor(g, 0);
					g.fillRect(0, dialogY >> 16, d.getWidth(), h);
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
				GameCanvas d = canvas;
				int[][] cells = resultStats;
				int rh = d.getPanelFont();
				int fh = GameCanvas.getFontHeight(rh);
				int by = 104 - (d.getPanelHeight() >> 1);

				paintScene(g);
				paintHud(g);
				d.drawScanlines(g, true);
				d.drawSoftKeys(g);

				d.drawPanelAt(g, 130, 16, by, 3);
				int rateX = d.getPanelContentX() + d.getPanelWidth() - 5;
				int colX = d.getPanelContentX() + 5;

				int top = d.getPanelContentY();
				int rowY = top - 2;
				d.drawTextId(g, resultTitle, 2, 88, rowY, Graphics.TOP | Graphics.HCENTER);
				rowY = top + (fh << 1);
				int rows2 = cells.length;

				TextBuffer buf = GameCanvas.allocText();
				for (int i2 = 0; i2 < rows2; i2++) {
					d.drawTextId(g, cells[i2][0], rh, colX, rowY, Graphics.TOP | Graphics.LEFT);
					switch (cells[i2][0]) {
						case 73:
						case 155:
							// -1 shows text 79 instead of a number.
							if (cells[i2][1] == -1) {
								d.setTextInt(buf, 79);
							} else {
								d.formatTime(cells[i2][1], 1, buf);
							}
							break;
						case 153:
							d.formatSigned(cells[i2][1], buf);
							break;
						case 158:
							d.formatSigned(cells[i2][1], buf);
							break;
						case 160:
						case 161:
						case 162:
						case 163:
						case 164:
						case 165:
						case 166:
						case 251:
							d.formatNumber(cells[i2][1], false, buf);
							GameCanvas.appendString(buf, " ");
							d.appendTextId(buf, 92);
							break;
						default:
							d.formatNumber(cells[i2][1], false, buf);
							break;
					}
					GameCanvas.drawText(buf, rh, rateX, rowY, Graphics.TOP | Graphics.RIGHT);
					rowY += fh;
				}
				GameCanvas.freeText(buf);
				break;
			}
			case 14:
			{
				GameCanvas d = canvas;
				paintScene(g);
				paintHud(g);
				d.drawScanlines(g, true);
				d.drawSoftKeys(g);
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
			canvas.drawScanlines(g, true);
			canvas.drawSoftKeys(g);
			switch (menuState) {
				case 1: {
					GameCanvas d = canvas;
					short[] items = pauseItems;
					d.drawPanel(g, 23, 88, 104, 3);

					int rh = d.getPanelFont();
					int ox = d.getPanelContentX() + 4;
					int ay = d.getPanelContentY();
					int barX = d.getPanelContentX();
					int barY = ay - 2;
					int barW = d.getPanelWidth() - 2;

					// selection highlight bar
					d.drawHighlight(g, barX, barY + menuCursor * GameCanvas.getFontHeight(rh), barW);

					for (int i = 0; i < items.length; i++) {
						short item = items[i];
						int color = rh;
						int yOff = 0;
						// The selected row uses colour 3 and is raised 1 pixel to sit inside the
						// highlight bar.
						if (i == menuCursor) {
							color = 3;
							yOff = -1;
						}
						d.drawTextId(g, item, color, ox, ay + yOff, Graphics.TOP | Graphics.LEFT);
						ay += GameCanvas.getFontHeight(rh);
					}
					break;
				}

				case 2:
					canvas.drawList(g);
					break;

				case 3:
					canvas.drawList(g);
					break;

				case 4:
				{
					GameCanvas d = canvas;
					short[] actions = options;
					d.drawPanelAt(g, 22, 88 - (d.getPanelWidth() >> 1), 104 - (d.getPanelHeight() >> 1), 3);

					int rh = d.getPanelFont();
					int ox = d.getPanelContentX() + 4;
					int valueX = ox + d.getPanelCurrentWidth() - 8;
					int ay = d.getPanelContentY();

					// selection highlight bar
					d.drawHighlight(g, d.getPanelContentX(), ay - 2 + menuCursor * GameCanvas.getFontHeight(rh), d.getPanelWidth() - 2);

					for (int i = 0; i < actions.length; i++) {
						short action = actions[i];
						int color = rh;
						int yOff = 0;
						if (i == menuCursor) {
							color = 3;
							yOff = -1;
						}
						d.drawTextId(g, action, color, ox, ay + yOff, Graphics.TOP | Graphics.LEFT);

						// On/off label for the toggle entries
						int toggleText = -1;
						if (actions[i] == 61) {
							// Text 66 is shown when the setting is on and 67 when it is off.
							toggleText = d.getHud().isEnabled() ? 66 : 67;
						} else if (actions[i] == 62) {
							toggleText = GameCanvas.isVibrateEnabled() ? 66 : 67;
						} else if (actions[i] == 63) {
							toggleText = GameCanvas.isOptionFlag() ? 66 : 67;
						}
						if (toggleText != -1) {
							d.drawTextId(g, toggleText, 1, valueX, ay, Graphics.TOP | Graphics.RIGHT);
						}
						ay += GameCanvas.getFontHeight(rh);
					}
					break;
				}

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

		clearFlags(-1);
	}

    /**
     * Draws one game frame in back-to-front order: sky, background strip, colour bands, road rows,
     * then cars and props merged by depth, and finally hints and damage markers. depthTable must
     * already be filled, because its first entry is read as the far visibility limit.
     */
    private void paintScene(Graphics g) {
        GameCanvas canvas = this.canvas;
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
        int bandY = 0 + viewBottom - 64 + (FixedMath.mul(this.cameraHeight - 65536, 2097152) + 32768 >> 16);
        int peak = 0;
        int[] heights = this.rowHeights;
        for (int k = 0; k < this.rowCount; k++) {
            if (heights[k] > peak) {
                peak = heights[k];
            }
        }
        // The strip's bottom edge is never placed above the highest road row, so no gap opens
        // between the background and the road.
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
            g.fillRect(0, y0, screenWidth, tone);
        }
        int bgX = (this.bgScrollX >> 16) - this.cameraOffset2[0];
        // Wraps the scroll offset into [0, bgW). The two drawRegion calls then join the right part
        // of the image with its left part. Anchor 36 is BOTTOM|LEFT, so both pieces hang from
        // bandY.
        while (bgX < 0) {
            bgX += bgW;
        }
        while (bgX >= bgW) {
            bgX -= bgW;
        }
        g.drawRegion(bg, bgX, 0, bgW - bgX, bgH, 0, 0, bandY, 36);
        if (bgX > 0) {
            g.drawRegion(bg, 0, 0, bgX, bgH, 0, bgW - bgX, bandY, 36);
        }
        if (this.elapsed < this.introTicks) {
            // During the intro a single flat row of 64 depth steps is used, with no track lookup.
            this.rowWidths[0] = 64;
            this.rowHeights[0] = 12 + (this.horizonOffset + 32768 >> 16);
            this.rowCount = 1;
        } else {
            // split the visible stretch of track into segments of constant slope
            Board board = this.board;
            int length = board.getLength();
            int segCount = board.getSegmentCount();
            int pos = this.trackPos;
            int seg = board.entryAt(this.car.getPosition());
            // spread is 10.0 track units of look-ahead. Each loop step takes the distance to the
            // next segment start. The last segment runs to the track end. A negative distance
            // means the next start lies past the wrap, so the track length is added back. Whatever
            // is left of spread becomes the final entry, so segLengths and segSlopes need room for
            // every segment boundary within 10 units, plus one.
            int spread = 655360;
            int slope = 65536;
            int baseY = this.cameraHeight - 65536;
            int avail = 0;
            int next;
            int span;
            if ((next = seg + 1) == segCount) {
                span = length - pos;
            } else if ((span = board.getSegmentStart(next) - pos) < 0) {
                span += length;
            }
            int[] lengths = this.segLengths;
            int[] slopes = this.segSlopes;
            int[] trackY = this.trackHeights;
            while (span <= spread) {
                lengths[avail] = span;
                slopes[avail] = slope;
                avail++;
                spread -= span;
                pos += span;
                if (++seg >= segCount) {
                    seg -= segCount;
                    // pos is kept in track coordinates when the segment index wraps past the last
                    // segment.
                    pos -= length;
                }
                if ((next = seg + 1) == segCount) {
                    span = length - pos;
                } else if ((span = board.getSegmentStart(next) - pos) < 0) {
                    span += length;
                }
                slope = trackY[seg] - baseY;
            }
            lengths[avail] = spread;
            slopes[avail] = slope;
            avail++;
            this.rowCount = avail;
            int sum = 0;
            int pitch = this.rowCount;
            int[] widths = this.rowWidths;
            for (int k = 0; k < pitch; k++) {
                int rowSlope = slopes[k];
                // widthScale is 64 / 10 = 6.4, so 10 track units map to 64 depth steps, which
                // matches the 64-entry depth table. rowHeights are cumulative: a single 10.0-unit
                // stretch with slope 1.0 gives width 64 and height 64.
                int w = FixedMath.mul(lengths[k], widthScale);
                widths[k] = w + 32768 >> 16;
                sum += FixedMath.mul(w, rowSlope);
                heights[k] = sum + 32768 >> 16;
            }
        }
        int bands = this.bandCount;
        int[] bandData = this.colorRuns;
        for (int k = 0; k < bands; k++) {
            int idx = k * 3;
            int bandClr = bandData[idx];
            int top = bandData[idx + 1];
            int bandH;
            // Bands are triples of colour, top and height. The second-to-last band always extends
            // to the bottom of the screen, whatever height it stored. The pool is emptied after
            // drawing, so bands must be queued again for each frame.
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
        int limit = this.depthTable[0];
        // This picks the largest wrapped distance that does not exceed depthTable[0]. On equal
        // distances the higher index wins. The result stays -1 when nothing is in range. Exactly
        // 20 cars and 100 props are scanned, so both arrays must hold at least that many.
        for (int k = 0; k < 20; k++) {
            int dist;
            if ((dist = this.distanceAhead(carPos, pool[k].getPosition())) <= limit && dist >= best) {
                best = dist;
                bestCar = k;
            }
        }
        this.lastCar = bestCar;
        this.firstCar = this.lastCar;
        int propPos = this.trackPos;
        int[][] roster = this.frameTable;
        int bestDist = -1;
        int bestProp = -1;
        int localMax = this.depthTable[0];
        for (int k = 0; k < 100; k++) {
            int dist;
            if ((dist = this.distanceAhead(propPos, roster[k][2])) <= localMax && dist >= bestDist) {
                bestDist = dist;
                bestProp = k;
            }
        }
        this.lastProp = bestProp;
        this.firstProp = this.lastProp;
        // lineWidths[32] << 15 is half of lineWidths[32], and 52428 is 0.8. For example, a lateral
        // position of 10.0 with lineWidths[32] = 4 gives 20.0, then 20.5 after the rounding half,
        // then 16.4 after scaling. So the view shifts left by 16 px.
        int speedShift = FixedMath.mul(FixedMath.mul(this.car.getPosX(), lineWidths[32] << 15) + 32768, 52428) >> 16;
        int shiftX = this.cameraOffset2[0] - speedShift + viewCenterX;
        int drawn = 0;
        int cursor = 0;
        int[] depths = this.depthTable;
        int[] rowH = this.rowHeights;
        int[] rowW = this.rowWidths;
        int trackLength = this.board.getLength();
        Image road = this.tileImage;
        int position = this.trackPos;
        // 78643 is about 1.2 in 16.16.
        int carScale = FixedMath.mul(position, 78643);
        int[] poly = this.lineBuffer;
        // road rows from the horizon down, stepping through depths like a line rasterizer
        for (int r = this.rowCount - 1; r >= 0; r--) {
            int rowWidth;
            if ((rowWidth = rowW[r]) > 0) {
                int tone = depths[cursor];
                int tile = 0;
                if (cursor < 63) {
                    tile = depths[cursor + 1];
                }
                int top = rowH[r];
                // cover ends up as the height of the lowest-indexed nearer row that rises above
                // this one. It is 0 when there is none.
                int cover = 0;
                if (r > 0) {
                    for (int k = r - 1; k >= 0; k--) {
                        if (rowH[k] > rowH[r]) {
                            cover = rowH[k];
                        }
                    }
                }
                // tone and tile were read before this reset, so they come from where the previous
                // row's stepping stopped, not from drawn.
                cursor = drawn;
                int below = 0;
                if (r > 0) {
                    below = rowH[r - 1];
                }
                int rise = top - below;
                int err = rowWidth;
                int width2 = rowWidth << 1;
                int rise2 = rise << 1;
                int y = 0 + viewBottom - top;
                int end = y + rise;
                int row = y;
                // A rising row is drawn as road on alternate scanlines, counted from its first
                // line. When the row has fewer depth steps than lines, y advances every pass and
                // cursor advances only on error overflow. Otherwise the roles swap.
                if (rise > 0) {
                    if (rowWidth < rise) {
                        for (; y < end; y++) {
                            if ((y - row & 1) == 0) {
                                this.drawRoadLine(g, road, cursor, y, tile, shiftX, trackLength, carScale, poly);
                            }
                            if ((err += width2) >= rise2) {
                                if (this.firstCar >= 0) {
                                    this.placeRoadsideObjects(cursor, y, shiftX, tile, tone, cover, position, poly);
                                }
                                if (this.firstProp >= 0) {
                                    this.projectSegments(cursor, y, shiftX, tile, tone, cover, position, poly);
                                }
                                err -= rise2;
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
                        while (y < end) {
                            // cursor is clamped to the last lineOffsets entry only in this branch,
                            // where it can advance faster than y.
                            if (cursor >= lineOffsets.length) {
                                cursor = lineOffsets.length - 1;
                            }
                            if ((err += rise2) > width2) {
                                if ((y - row & 1) == 0) {
                                    this.drawRoadLine(g, road, cursor, y, tile, shiftX, trackLength, carScale, poly);
                                }
                                y++;
                                err -= width2;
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
                    int bucket = fall << 1;
                    if (rowWidth < fall) {
                        for (; y > end; y--) {
                            if ((err += width2) >= bucket) {
                                if (this.firstCar >= 0) {
                                    this.placeRoadsideObjects(cursor, y, shiftX, tile, tone, cover, position, poly);
                                }
                                if (this.firstProp >= 0) {
                                    this.projectSegments(cursor, y, shiftX, tile, tone, cover, position, poly);
                                }
                                err -= bucket;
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
                            if ((err += bucket) > width2) {
                                if (this.firstCar >= 0) {
                                    this.placeRoadsideObjects(cursor, y, shiftX, tile, tone, cover, position, poly);
                                }
                                if (this.firstProp >= 0) {
                                    this.projectSegments(cursor, y, shiftX, tile, tone, cover, position, poly);
                                }
                                y--;
                                err -= width2;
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
                    // A flat row consumes all its depth steps on one scanline, and cars and props
                    // are placed once at that line.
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
                // The next row continues from the total number of depth steps already consumed.
                drawn += rowWidth;
            }
        }
        // cars and props back to front, the farther of the two first
        int carsLeft = 0;
        int carIndex = this.lastCar;
        int propsLeft = 0;
        int propIndex = this.lastProp;
        int clipTop = 0;
        Actor[] pushPool = this.activeUnits;
        g.setClip(0, 0, screenWidth, viewBottom);
        // When first equals last, the difference is 0 and becomes the full pool size: all 20 cars
        // or all 100 props are walked backwards from the last index, wrapping round.
        if (this.lastCar >= 0 && (carsLeft = this.lastCar - this.firstCar) <= 0) {
            carsLeft += pushPool.length;
        }
        if (this.lastProp >= 0 && (propsLeft = this.lastProp - this.firstProp) <= 0) {
            propsLeft += 100;
        }
        while (carsLeft > 0 || propsLeft > 0) {
            Actor car = null;
            int prop = -1;
            int carFirst = 1;
            // With both kinds pending, the car goes first only when its scale is strictly greater
            // than the prop's data[6]. On a tie the prop is drawn first.
            if (carsLeft > 0 && propsLeft > 0) {
                int zone = this.frameTable[propIndex][6];
                if (pushPool[carIndex].getDepth() <= zone) {
                    carFirst = 0;
                }
            } else if (propsLeft > 0) {
                carFirst = 0;
            }
            if (carFirst != 0) {
                car = pushPool[carIndex];
                carsLeft--;
                if (--carIndex < 0) {
                    carIndex += pushPool.length;
                }
            } else {
                prop = propIndex;
                propsLeft--;
                if (--propIndex < 0) {
                    propIndex += 100;
                }
            }
            if (car != null) {
                // The clip is changed only when a car's clip offset differs from the current one.
                // It trims that many pixels off the bottom of the screen.
                if (clipTop != car.getClipY()) {
                    clipTop = car.getClipY();
                    g.setClip(0, 0, screenWidth, viewBottom - clipTop);
                }
                if (carFirst != 0 && car.isDrawn() && car.isVisible()) {
                    // Kind 0 is drawn through playerSprite. While on the track, codes 50 and 51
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
                        // steerState indexes the 9-entry frame tables, so it must be 0..8. When
                        // smoke is active it is drawn exactly once, either before the body or
                        // after the other layers. The after-body conditions are the exact
                        // complement of the before-body ones.
                        int steer = this.steerState;
                        if (this.smokeSprite.active && this.smokeBehind && this.smokeSprite.stage < 3) {
                            this.smokeSprite.draw(g, this.smokeX, this.smokeY);
                        }
                        this.playerSprite.play(this.bodyFrames[steer], false, true);
                        this.playerSprite.draw(g, x, y);
                        if (steer != 0 && steer != 8) {
                            this.overlaySprite.play(this.overlayFrames[steer], false, true);
                            if (this.car.isBrakeLightOn()) {
                                this.overlaySprite.draw(g, x, y);
                            }
                        }
                        short frame;
                        // Entries of -1 at both steering extremes switch the light layer off.
                        if ((frame = KEY_FRAME9[steer]) == -1) {
                            this.lightSprite.active = false;
                        } else {
                            this.lightSprite.play(frame, false, true);
                            this.lightSprite.draw(g, x, y);
                        }
                        if (this.wheelSprite.active) {
                            if ((frame = KEY_FRAME8[steer]) == -1) {
                                this.wheelSprite.active = false;
                            } else {
                                this.wheelSprite.play(frame, false, true);
                                this.wheelSprite.draw(g, x, y);
                            }
                        }
                        if (this.shadowSprite.active) {
                            this.shadowSprite.draw(g, x, y);
                        }
                        if (this.dustSprite.active) {
                            frame = KEY_FRAME8[steer];
                            this.dustSprite.play(frame, false, true);
                            this.dustSprite.draw(g, x, y);
                        }
                        if (this.nitroSprite != null && this.nitroSprite.active) {
                            this.nitroSprite.play(KEY_FRAME6[steer], false, true);
                            this.nitroSprite.draw(g, x, y);
                        }
                        if (this.exhaustSprite.active && (frame = KEY_FRAME5[steer]) > -1) {
                            this.exhaustSprite.play(frame, false, true);
                            this.exhaustSprite.draw(g, x, y);
                        }
                        if (this.sparkSprite.active && (frame = KEY_FRAME7[steer]) > -1) {
                            this.sparkSprite.play(frame, false, true);
                            this.sparkSprite.draw(g, x, y);
                        }
                        if (this.smokeSprite.active && !this.smokeBehind || this.smokeSprite.stage >= 3 && this.smokeSprite.active) {
                            this.smokeSprite.draw(g, this.smokeX, this.smokeY);
                        }
                        continue;
                    }
                    if (car.hasFlag(1)) {
                        int style = car.getStyle();
                        // depthScaleIndex must return 0..7, because KEY_FRAME4 has 8 entries. Kinds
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
                        if ((flag = car.getSprite()) != null) {
                            if (style == 4) {
                                flag.play(KEY_FRAME4[frame], false, true);
                                Sprites.getAnchor(this.spriteOffset, image, frame, 0);
                                flag.draw(g, car.screenX() + this.spriteOffset[0], car.screenY() + this.spriteOffset[1]);
                            }
                        }
                        continue;
                    }
                    boolean flipped = car.isFlipped();
                    Sprites.drawSprite(g, GameCanvas.getTransitionId(car.getKind(), flipped), this.depthScaleIndex(car.getDepth()), car.screenX(), car.screenY());
                }
                continue;
            }
            if (prop != -1) {
                // Prop rows hold image in [0], type in [1], track position in [2], mirror in [3],
                // size in [4], scale in [6] and screen x and y in [7] and [8]. A negative image is
                // skipped.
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
                    // Frame 0 is the largest. The thresholds are about 8.2, 7, 6, 5, 4, 3 and 1 in
                    // 16.16, and anything at 1.0 or below uses frame 7.
                    Sprites.drawSprite(g, image,
                            propScale > 537591 ? 0
                            : propScale > 458752 ? 1
                            : propScale > 393216 ? 2
                            : propScale > 327680 ? 3 : propScale > 262144 ? 4 : propScale > 196608 ? 5 : propScale > 65536 ? 6 : 7, px, py);
                }
            }
        }
        // Hints and markers are drawn only in phase 6. 602932 is 9.2 and 301466 is 4.6. Markers
        // appear only when they carry flag 2097152 and are below full health.
        if (this.state == 6) {
            if (GameCanvas.isOptionFlag()) {
                if (this.firstHint != null && Math.abs(this.firstHint.getDistanceAhead()) < 602932) {
                    this.drawItem(g, this.firstHint);
                }
                if (this.secondHint != null && Math.abs(this.secondHint.getDistanceAhead()) < 301466) {
                    this.drawItem(g, this.secondHint);
                }
            }
            if (this.enemyA != null && Math.abs(this.enemyA.getDistanceAhead()) < 602932 && this.enemyA.hasFlag(2097152) && this.enemyA.getHealth() < this.enemyA.getMaxHealth()) {
                // cellOverlay is shared static scratch, filled just before each draw.
                this.fillPosition(cellOverlay, this.enemyA);
                this.enemyA.draw(g, cellOverlay[0], cellOverlay[1]);
            }
            if (this.chaserRacer != null && Math.abs(this.chaserRacer.getDistanceAhead()) < 602932 && this.chaserRacer.hasFlag(2097152) && this.chaserRacer.getHealth() < this.chaserRacer.getMaxHealth()) {
                this.computeSlot(cellOverlay, this.chaserRacer);
                this.chaserRacer.draw(g, cellOverlay[0], cellOverlay[1]);
            }
        }
        // The full canvas clip is restored so that anything painted afterwards is not cut to the
        // game area or to a car's clip.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    private void drawTitle(Graphics g, int yCenter) {
        canvas.drawPanel(g, yCenter, 88, 104, 3);
        GameCanvas.drawWrapped(1, 88, canvas.getPanelContentY(), Graphics.HCENTER | Graphics.TOP);
    }

    private final void drawMenuList(Graphics g) {

        if (screenState == 7) {
            Graphics g2 = g;
            GameScreen2 r = this;
            GameCanvas r2 = this.canvas;
            int lineH = GameCanvas.getFontHeight(3) + 8;
            // The box is centered on y 104, shifted up by scaledY(240).
            int y = 104 - (r2.getPanelHeight() >> 1) - Sprites.getSpriteHeight(240, 0);
            int w = 145;
            // From animStep 12 on, the screen is blacked out before the box is drawn.
            if (r.animStep >= 12) {
                Sprites.setColor(g2, 0);
                g2.fillRect(0, 0, r2.getWidth(), r2.getHeight());
            }
            Sprites.setColor(g2, 0x73);
            g2.fillRect(0 + 16, y, w, lineH);
            Sprites.setColor(g2, 0x72);
            g2.fillRect(0 + 16, y, w, 1);
            // One-pixel lines on the top and bottom edges of the box. The bottom line is one pixel
            // shorter.
            g2.fillRect(0 + 16, y + lineH - 1, w - 1, 1);
            GameCanvas.drawCorners(g2, 0 + 15, y - 1, 15 + w + 2, y + lineH + 1);
            int cx = 88;
            int middle = y + 4;
            int tx = cx;
            int ty = middle;
            int align = 17;
            r2.drawTextId(g2, 35, 3, tx, ty, align);

            return;
        }

        Graphics g2 = g;
        GameScreen2 r = this;
        GameCanvas r2 = this.canvas;
        int rowCount = r2.getPanelFont();
        int lineHeight = GameCanvas.getFontHeight(rowCount);
        int top = 104 - (r2.getPanelHeight() >> 1) - Sprites.getSpriteHeight(240, 0);
        if (r.animStep >= 12) {
            Sprites.setColor(g2, 0);
            g2.fillRect(0, 0, r2.getWidth(), r2.getHeight());
        }
        r2.drawPanelAt(g2, 72, 16, top, 3);
        int padding = 5;
        // Icons are left-aligned and labels right-aligned, each inset by padding from the row's
        // edges.
        int ty3 = r2.getPanelContentX() + padding;  // left
        int ty4 = r2.getPanelContentY();
        int ty6 = r2.getPanelContentX() + r2.getPanelWidth() - padding;  // right
        int baseline2 = ty4 - 2;
        r2.drawTextId(g2, r2.getLevelName(r2.getLevelIndex()), 2, 88, baseline2, Graphics.HCENTER | Graphics.TOP);

        r2.drawTextId(g2, GameCanvas.getRaceTypeName(r.screenState), 2, 88, baseline2 + GameCanvas.getFontHeight(2), Graphics.HCENTER | Graphics.TOP);

        int ty7 = ty4 + lineHeight;
        // the rows start two lines below the heading
        int ty2 = ty7 + (lineHeight << 1);

        for (int i = 0; i < r.iconIds.length; i++) {
            int tx = ty3; // start
            int ty = ty2;

            int align = Graphics.LEFT | Graphics.TOP;
            r2.drawTextId(g2, r.iconIds[i], rowCount, tx, ty, align);

            tx = ty6;            // right
            align = Graphics.RIGHT | Graphics.TOP;
            TextBuffer label = r.buttons[i];
            GameCanvas.drawText(label, rowCount, tx, ty, align);
            ty2 += lineHeight;
        }

    }


    public final void handleKey(int keyBits, int action) {
        if (this.canvas.isFading()) {
            return;
        }

        // While menuState is non-zero this menu consumes every key and the game states below never
        // see input.
        if (menuState != 0) {
            GameCanvas r2 = this.canvas;
            GameScreen2 r = this;

            int keys = keyBits;
            int act = action;
            // GameCanvas keeps a held key set from tick to tick; the pause menus take each press
            // once.
            GameCanvas.resetKeys();
            r2.clearRightSoftKey();

            switch (r.menuState) {
                case 1:
                    if (r.keyMatches(keys, act, 8192 | 4, 0)) {
                        // Adding length - 1 keeps the index non-negative: with length 5, index 0
                        // moves to 4. Both modulo steps require pauseItems to be non-empty.
                        r.menuCursor = (r.menuCursor + r.pauseItems.length - 1) % r.pauseItems.length;
                        return;
                    }
                    if (r.keyMatches(keys, act, 16384 | 256, 0)) {
                        GameCanvas.clearKeyBits(16384 | 256);
                        r.menuCursor = (r.menuCursor + 1) % r.pauseItems.length;
                        return;
                    }
                    if (r.keyMatches(keys, act, 0, 4)) {
                        r.setMenuState(0);
                        return;
                    }
                    if (r.keyMatches(keys, act, 4096 | 32, 16)) {

                        switch (r.pauseItems[r.menuCursor]) {
                            case 25:
                                r.setMenuState(2);
                                return;
                            case 22:
                                r.setMenuState(4);
                                break;
                            case 10:
                                r.setMenuState(5);
                                break;
                            case 7:
                                r.setMenuState(6);
                                break;
                            case 24:
                                r.setMenuState(3);
                                return;
                            case 6:
                                r.setMenuState(0);

                                break;
                        }
                    }

                    break;

                case 2:
                case 3:

                    r2.handleListKeys(keys);

                    if (r.keyMatches(keys, act, 0, 4)) {
                        GameCanvas.resetKeys();
                        r.setMenuState(1);
                        return;
                    }

                    break;
                case 4:

                    if (r.keyMatches(keys, act, 8192 | 4, 0)) {
                        // Same wrap as the first menu, over options, which must also be
                        // non-empty.
                        r.menuCursor = (r.menuCursor + r.options.length - 1) % r.options.length;
                        return;
                    }
                    if (r.keyMatches(keys, act, 16384 | 256, 0)) {
                        r.menuCursor = (r.menuCursor + 1) % r.options.length;
                        return;
                    }
                    if (r.keyMatches(keys, act, 0, 4)) {
                        r.menuCursor = 0;
                        r.setMenuState(1);
                        return;
                    }

                    short ef = r.options[r.menuCursor];

                    switch (ef) {

                        case 5:
                            if (r.keyMatches(keys, act, 4096 | 32, 16)) {
                                r.menuCursor = 0;
                                r.setMenuState(1);
                            }
                            break;
                        case 61:
                        case 62:
                        case 63:
                            // 102512 is 0x19070. That is the confirm bits 4096 | 32 plus 0x8010
                            // and 0x10040, the same bits tested for focusMask below.
                            if (r.keyMatches(keys, act, 102512, 16)) {
                                Connection uril = r2.getHud();

                                if (ef == 61) {
                                    if (!uril.isEnabled()) {
                                        uril.setEnabled(true);
                                    } else {
                                        uril.setEnabled(false);
                                    }

                                } else if (ef == 62) {
                                    GameCanvas.setVibrateEnabled(!GameCanvas.isVibrateEnabled());
                                    // A 400 pulse runs right after toggling, whatever the new
                                    // setting is.
                                    r2.vibrate2(400);
                                } else if (ef == 63) {

                                    GameCanvas.setOptionFlag(!GameCanvas.isOptionFlag());

                                }
                                // Saved after any of the three toggles.
                                r2.saveSettings();

                            }
                            break;
                        default:
                            // Other entries have no confirm action and consume nothing further.
                            return;

                    }
                    break;
                case 5:

                    if (r.keyMatches(keys, act, 4096 | 32, 128)) {
                        r.setMenuState(0);
                        GameCanvas.setSoftKeys(0, 0);
                        r.queueState(15);
                        return;
                    }
                    if (r.keyMatches(keys, act, 0, 4 | 256)) {
                        r.setMenuState(1);
                    }

                    break;
                case 6:

                    if (r.keyMatches(keys, act, 4096 | 32, 128)) {
                        r.setMenuState(0);
                        r.queueState(1);
                        return;
                    } else if (r.keyMatches(keys, act, 0, 4 | 256)) {
                        r.setMenuState(1);
                    }

                    break;
            }

            return;
        }

        // 512 << 10 is 0x80000. It returns to state 1 only from states 3, 5 and 6.
        if (keyMatches(keyBits, action, 512 << 10, 1) && (state == 6 || state == 3 || state == 5)) {
            setMenuState(1);
            return;

        }

        if (keyMatches(keyBits, action, 0, 2048)) {
            System.out.println("inside processkeys()...ability pressed..." + state);
            if (mode == 0) {
                canvas.pushScreen(0);
            }
        }

        switch (state) {
            case 0:
            case 1:
                return;
            case 2:

                if (keyMatches(keyBits, action, 4096 | 32, 8)) {
                    advanceResultStep();
                    return;
                }
                return;
            // State 11 falls through and is handled exactly like states 4 and 7.
            case 11:

            case 4:
            case 7:

                if (keyMatches(keyBits, action, 4096 | 32, 2 | 8)) {

                    // In phases 3 and 4 the dialog is already closing, so confirm presses are
                    // ignored.
                    if (phaseIndex == 3 || phaseIndex == 4) {
                        return;
                    }

                    if (phaseIndex == 1) {
                        phaseIndex = 3;
                        // Frame 151 hides the dialog at once. Any other frame switches to the
                        // closing frame 217 instead.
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

                // In states 5 and 6, action 1 always returns to state 1 before any bonus or car
                // input is read.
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
                                canDoubleJump = (keyBits & 0x8010) != 0;
                                isInvincible = (keyBits & 0x10040) != 0;
                            }
                            // Release the brake
                            if ((keyBits & 0x4100) == 0 && car.isBraking()) {
                                car.setBrake(false);
                            }

                        }

                    } else {

                        if (!car.isOutOfControl()) {

                            car.setThrottle(true);
                            car.setBrake(false);
                            focusMask = 0;
                            if (hasFlag(32784, keyBits)) {
                                focusMask |= 0x01;
                            }

                            if (hasFlag(65600, keyBits)) {
                                focusMask |= 0x02;
                            }

                            // jump
                            if (keyMatches(keyBits, action, 8192 | 4, 0) && energy2 > 3276800 && nitroCount > 0 && state == 6
                                    && !car.isNitroBurning()) {

                                car.setNitro(true);

                                boostActive = false;
                                if (screenState == 7) {
                                    switch (mode) {
                                        case 6:
                                            challengeActive = true;
                                            break;

                                    }
                                }
                            }

                            if (hasFlag(16640, keyBits)) {
                                car.setBrake(true);
                            }

                            if (keyMatches(keyBits, action, 4096 | 32, 0)) { // bonus

                                if (!bonusActive) {
                                    int speed = car.getSpeed();
                                    // The bonus needs a non-zero gear and car.getSpeed() of at least
                                    // 163840, which is 2.5 << 16.
                                    if (car.getGear() != 0 && speed >= 163840) {

                                        bonusActive = true;
                                        // randomPercent below 50 picks -1, so each direction has
                                        // an even chance if the value is uniform over 0..99.
                                        bonusSign = canvas.randomPercent() < 50 ? -1 : +1; // direction

                                        bonusDir = 0;
                                        canDoubleJump = false;
                                        isInvincible = false;
                                        bonusDelay = 800;
                                        meterBlink = 300;
                                        bonusStarted = true;
                                        bonusPhase = 0;
                                        lastCheckpoint = 0;
                                        car.setNitro(false); // disable jumping during bonus
                                        car.setThrottle(false);
                                        focusMask = 0;
                                        cameraTargetY = 0;
                                        canvas.pressButton(9);
                                        if (screenState == 7) {
                                            switch (mode) {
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

                if (screenState == 7) {

                    switch (mode) {
                        case 2:
                            // 98640 is 0x18150: the 32784 and 65600 masks plus bit 0x100.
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
                canvas.clearRightSoftKey();
                if (keyMatches(keyBits, action, 4096 | 32, 2)) {
                    advanceResultStep();
                    return;
                }
                return;
            case 14:

                GameCanvas.resetKeys();
                canvas.clearRightSoftKey();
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
     * True for screenStates 0, 1, 2, 5 and 6. Only these use the slow idle decay of hudSlide and
     * hudDelay.
     */
    private final boolean isIdleState() {
        switch (screenState) {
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
            , int swapLimit, int i4, Actor b, int finishThreshold,
            boolean vertical) {
        int jointX;
        // Vertical uses swapLimit + i4 + finishThreshold, horizontal subtracts them. With 10, 4
        // and 2 that gives 16 or 4. The same value also becomes b's x.
        if (vertical) {
            jointX = swapLimit + i4 + finishThreshold;
        } else {
            jointX = swapLimit - i4 - finishThreshold;
        }
        if (vertical) {
            a.setRightWall(swapLimit);
            b.setLeftWall(jointX);
        } else {
            a.setLeftWall(swapLimit);
            b.setRightWall(jointX);
        }
        b.setPosX(jointX);
    }


    private static void pushApart(Actor a, Actor b) {
        int ax = a.getPosX();
        int bx = b.getPosX();
        int dx = b.getSpeed();
        if (!Actor.isSameSide(a, b)) {
            dx -= a.getSpeed();
        }
        // Only the upper end is clamped, so dx never exceeds 614400 and ratio never exceeds the
        // value of 614400 / 614400. A negative dx gives a negative ratio and reverses the push.
        int clamped = Math.min(dx, 614400);
        int ratio = FixedMath.div(clamped, 614400);
        int push = FixedMath.mul(229376, ratio);
        // The push always goes from a toward b's side along x. When ax == bx, no force is applied.
        if (ax > bx) {
            a.setBias(-push);
        } else if (ax < bx) {
            a.setBias(push);
        }
        FixedMath.normalizeAngle(a.getAngle());
        a.setCrashTurn(0, 0);
    }

    public final void advanceScroll(int direction) {
        int step = canvas.getScrollStep(direction);
        stageScore++;
        stageNumber += step;
        int t = 1;
        int total;

        // t is always 1, so popupValue is added to the step only when popupType is 1.
        if (t != popupType) {
            total = step;
            beginPhase(total, t);
        } else {
            total = step + popupValue;
            beginPhase(total, t);
        }

        canvas.formatSigned(stageNumber, this.targetText);
        warningState = 1530;
    }

    private final void layoutScreen() {
        GameCanvas r = this.canvas;
        int pw = r.getWidth();
        int ph = r.getHeight();
        int h;
        gaugeRect[2] = Sprites.getSpriteWidth(235, 0);
        gaugeRect[3] = Sprites.getSpriteHeight(235, 0);
        gaugeRect[0] = pw;
        // The top strip ends scaledY(235) above the bottom edge. energyRect copies the same origin and
        // only the cell size differs.
        gaugeRect[1] = ph - gaugeRect[3];

        energyRect[2] = Sprites.getSpriteWidth(233, 0);
        energyRect[3] = Sprites.getSpriteHeight(233, 0);
        energyRect[0] = gaugeRect[0];
        energyRect[1] = gaugeRect[1];
        // hudSlide and hudDelay are left unchanged when screenState is 7.
        if (screenState != 7) {
            // Shift binds looser than addition, so this is (gaugeRect[2] + energyRect[2]) << 16, not
            // energyRect[2] shifted alone.
            hudSlide = gaugeRect[2] + energyRect[2] << 16;
            // -45 << 16. It counts back up toward 0 in updateTimers, by 30 per unit while idle
            // with gravityDir -1, or by 120 in state 6.
            hudDelay = (-45) * 65536;
        }

        Sprites.getAnchor(cellOverlay, 235, 0, 0);
        gaugeCenterX = cellOverlay[0];
        gaugeCenterY = cellOverlay[1];
        Sprites.getAnchor(cellOverlay, 235, 0, 1);
        speedTextX = cellOverlay[0];
        speedTextY = cellOverlay[1];
        meterBarX = screenWidth >> 1;
        labelX = 6;
        h = ph - GameCanvas.getFontHeight(1);
        labelY = h - 2;
        h = Sprites.getSpriteWidth(231, 0) + Sprites.getSpriteWidth(220, 0) + 2;
        labelRightOffset = h;
        ambience = Sprites.createSprite();
        ambience.play(234, true, true);
        Sprites.getAnchor(cellOverlay, 235, 0, 0);
        panelTop = gaugeRect[1];
        // progressBarY is the middle of the band from gaugeRect[1] to 16 above the bottom. With ph 208 and
        // gaugeRect[1] 160: h is 32 and progressBarY is 176.
        h = ph - gaugeRect[1] - 16;
        progressBarY = gaugeRect[1] + (h >> 1);
        progressBarLeft = 5;
        progressBarRight = screenWidth - gaugeRect[2] - 5;

    }



    public final void addFlags(int f) {
        if (f == -1) {
            // The mask 0xFFDFFCFF has every bit set except 0x100, 0x200 and 0x200000. ORing in
            // bossLevel restores whichever of 0x100 or 0x200 is current, so -1 sets all flags but
            // the inactive one of that pair and 0x200000.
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

    private final void updateTimers(int delta2) {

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

        if (state == 13 || state == 14) {
            addFlags(0x00020000);

        }

        if (menuState == 0) {
            if (this.isIdleState()) {

                if (gravityDir == 0 || gravityDir == 1) {
                    if (hudSlide > 0) {

                        // The delta is scaled by 64 before the multiply. Both counters stop at
                        // zero: hudSlide never drops below 0 and hudDelay never rises above 0.
                        hudSlide -= FixedMath.mul(70 * 65536, delta2 << 6);
                        if (hudSlide < 0) {
                            hudSlide = 0;
                        }
                    }

                }
                if (gravityDir == -1) {
                    if (hudDelay < 0) {

                        hudDelay += FixedMath.mul(30 * 65536, delta2 << 6);
                        if (hudDelay > 0) {
                            hudDelay = 0;
                        }
                    }
                }

            } else if (state == 6) {

                if (hudSlide > 0) {
                    hudSlide -= FixedMath.mul(230 * 65536, delta2 << 6);
                    if (hudSlide < 0) {
                        hudSlide = 0;
                    }
                    addFlags(0x00020000);
                }

                if (hudDelay < 0) {

                    hudDelay += FixedMath.mul(120 * 65536, delta2 << 6);
                    if (hudDelay > 0) {
                        hudDelay = 0;
                    }
                }

            }
        }

        addFlags(0x00000010);
        addFlags(0x00000001);

        if (menuState == 0) {
            // Only one 4000 period is added back, so a delta larger than the remaining time plus
            // 4000 leaves dayTimer negative until the next frame.
            dayTimer -= delta2;
            if (dayTimer < 0) {
                dayTimer += 4000;
            }
        }


        switch (screenState) {

            case 0:

                // dayTimer cycles through 4000. Below 2000 bossLevel is 0x100, otherwise it is
                // 0x200. The flags are swapped only when the level actually changes, so the other
                // bit is cleared once per transition.
                if (dayTimer < 2000) {
                    if (bossLevel != 0x00000100) {
                        bossLevel = 0x00000100;
                        addFlags(bossLevel);
                        clearFlags((0x00000200));
                    }
                } else if (bossLevel != 0x00000200) {
                    bossLevel = 0x00000200;
                    addFlags(bossLevel);
                    clearFlags(0x00000100);
                }
                break;
            case 1:
            case 6:

                bossLevel = 0x00000200;
                clearFlags(0x00000100);
                break;
            case 3:
                // Falls through into the 4/7 handling. Because the clear below runs only for
                // screenState 7, 0x100000 stays set for screenState 3.
                addFlags(0x00100000);

            case 4:
            case 7:
                bossLevel = 0x00000000;

                if (mode > 0) {
                    addFlags(0x00080000);

                } else {
                    clearFlags(0x00080000);

                }

                if (screenState == 7) {
                    clearFlags(0x00100000);
                }
                // Counts down the 1530 set in advanceScroll, only while screenState is 3, 4 or 7.
                if (warningState > 0) {
                    warningState -= delta2;

                }

                break;

        }

        // Bit 0x2 is cleared every frame and set again only while the ambience sprite still has
        // time left.
        clearFlags(0x00000002);
        if (nitroCount > 0 && ambienceLeft > 0) {
            addFlags(0x00000002);
            this.ambience.update(delta2);
            ambienceLeft -= delta2;
            if (ambienceLeft <= 0) {
                clearFlags(0x00000002);
            }

        }

        if (state != 6 || menuState != 0) {
            // 525056 is 0x80300, which is 0x80000 (the same value as 512 << 10) together with both
            // bossLevel bits 0x100 and 0x200.
            clearFlags(525056);

        }

        if (car != null) {
            addFlags(0x00000004);
        }

        if (bonusType != 0) {

            chainIndex -= delta2;

            // Type 2 drifts popupY down at a fixed rate. Type 3 grows chainMiss each frame and
            // adds it to popupY, so the movement accelerates.
            switch (bonusType) {
                case 2:
                    popupY -= FixedMath.mul(40 * 65536, delta2 << 6);

                    break;
                case 3:
                    chainMiss += FixedMath.mul(400 * 65536, delta2 << 6);
                    popupY += FixedMath.mul(chainMiss, delta2 << 6);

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
    // Works out which HUD elements are due and draws them.
    private final void paintHud(Graphics graphics) {
        GameScreen2 screen = this;
        if (testFlags(16)) {
            // The speedometer pulls in the soft keys, the needle and the speed text. With nitro
            // left it also pulls in the nitro sprite and the energy bar.
            screen.addFlags(262304);
            int hasNitro;
            if ((hasNitro = screen.nitroCount > 0 ? 1 : 0) != 0) {
                screen.addFlags(1024);
                screen.addFlags(8);
            }
        }
        if (screen.testFlags(32)) {
            // The needle always brings the gauge cover sprite, which is drawn after the needle so
            // it sits on top.
            screen.addFlags(64);
        }
        if (screen.menuState != 0) {
            screen.addFlags(262144);
        }
        // The status bar is redrawn along with the bossLevel panel, the track label (524288) or an
        // open menu.
        if (screen.testFlags(screen.bossLevel) || screen.testFlags(0) || screen.testFlags(524288) || screen.menuState != 0) {
            screen.addFlags(131072);
        }
        // A status bar repaint outside states 3 and 4, with no menu open, also repaints the panel
        // named by bossLevel.
        if (screen.testFlags(131072) && screen.state != 3 && screen.state != 4 && screen.menuState == 0) {
            screen.addFlags(screen.bossLevel);
            screen.addFlags(0);
        }
        // Clears the message box, meter and 8192 bits so they are rebuilt below from current state
        // instead of carrying over from earlier requests.
        screen.clearFlags(43008);
        if (screen.lastCheckpoint >= 0) {
            screen.addFlags(2048);
        }
        // The message box waits while the lap box is shown, since both are centred near the top of
        // the screen.
        if (screen.messageTimer > 0 && screen.lapMessageTimer <= 0) {
            screen.addFlags(32768);
        }
        // race progress bar with a marker per car
        if (testFlags(1)) {
            Graphics g = graphics;
            GameScreen2 self = this;
            GameCanvas canvas = this.canvas;
            byte laps = self.lapCount;
            int barWidth = progressBarRight - progressBarLeft;
            Sprites.setColor(g, 0);
            g.fillRect(0, panelTop, canvas.getWidth() - gaugeCenterX, canvas.getHeight() - panelTop - 16);
            Sprites.setColor(g, 4);
            g.drawLine(0, panelTop, screenWidth, panelTop);
            Sprites.setColor(g, 81);
            g.drawLine(progressBarLeft, progressBarY, progressBarLeft + barWidth, progressBarY);
            g.drawLine(progressBarLeft, progressBarY - 2, progressBarLeft, progressBarY + 2);
            g.drawLine(progressBarLeft + barWidth, progressBarY - 2, progressBarLeft + barWidth, progressBarY + 2);
            int origin = 0;
            int lapLength;
            // A single-lap race measures against finishSegment. Otherwise the total is the track
            // length times the number of laps.
            int totalLength = lapLength = laps == 1 ? self.finishSegment : self.board.getLength();
            if (laps > 0) {
                // Draws one tick between each pair of laps. With barWidth 100 and 3 laps, step is
                // 33 and the ticks fall at left+33 and left+66.
                int step = (barWidth + 1) / laps;
                int tickX = progressBarLeft + step;
                for (int lap = 0; lap < laps - 1; lap++) {
                    g.fillRect(tickX, progressBarY, 1, 2);
                    tickX += step;
                }
                totalLength *= laps;
            }
            int playerX = 0;
            int count = self.activeUnits.length;
            for (int idx = 0; idx < count; idx++) {
                Actor car;
                // Only active, unfinished cars get a marker, and only when flagged 8 or 4 or
                // driven by the player.
                if ((car = self.activeUnits[idx]).isActive() && !car.isFinished() && (car.hasFlag(8) || car.hasFlag(4) || car.isPlayer())) {
                    int distance = car.getPosition();
                    if (laps > 0) {
                        // Adds the completed laps so the marker keeps moving across lap
                        // boundaries. This multiply gives lap times lapLength.
                        distance += FixedMath.mul(car.getLap() << 16, lapLength);
                    }
                    int ratio = FixedMath.div(distance, totalLength);
                    // Cars without flag 134217728 stay pinned at the left end of the bar.
                    int markX = progressBarLeft + (car.hasFlag(134217728) ? FixedMath.mul(barWidth << 16, ratio) >> 16 : 0);
                    if (car.isPlayer()) {
                        playerX = markX;
                    } else {
                        if (car.hasFlag(4)) {
                            // Cars flagged 4 turn red once their health drops below 150.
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
            // The player pointer is drawn after the loop so it lies over the other markers. It is
            // a 6-pixel stem topped by a triangle up to 7 pixels wide.
            Sprites.setColor(g, 106);
            g.drawLine(playerX, progressBarY - 5 - 1, playerX, progressBarY - 1);
            for (int row = 0; row < 4; row++) {
                g.drawLine(playerX - row, progressBarY - 5 - 1 - row, playerX + row, progressBarY - 5 - 1 - row);
            }
        }
        if (testFlags(131072)) {
            Graphics g = graphics;
            BaseScreen base = this;
            Sprites.setColor(g, 0);
            g.fillRect(0, 0 + viewHeight, base.canvas.getWidth(), 16);
            Sprites.setColor(g, 103);
            g.drawLine(0, 0 + viewHeight, base.canvas.getWidth(), 0 + viewHeight);
            Sprites.setColor(g, 88);
            g.drawLine(0, 0 + viewHeight + 1, base.canvas.getWidth(), 0 + viewHeight + 1);
            g.drawLine(0, 0 + viewHeight + 2, base.canvas.getWidth(), 0 + viewHeight + 2);
        }
        if (testFlags(2097152)) {
            Graphics g = graphics;
            BaseScreen base = this;
            int top = panelTop;
            int height = base.canvas.getHeight() - top - 16;
            Sprites.setColor(g, 0);
            g.fillRect(0, top, base.canvas.getWidth(), height);
        }
        // speedometer
        if (testFlags(16)) {
            Graphics g = graphics;
            GameScreen2 self = this;
            int gaugeX = gaugeRect[0] + (self.hudSlide >> 16);
            int gaugeY = self.gaugeRect[1];
            Sprites.drawSprite(g, 235, 0, gaugeX, gaugeY);
            if (self.testFlags(32)) {
                int fraction = 0;
                int speed;
                if ((speed = self.car.getSpeed()) > self.gearMinSpeed[self.car.getGear()]) {
                    fraction = FixedMath.mul(speed - self.gearMinSpeed[self.car.getGear()], self.gearSpeedScale[self.car.getGear()]);
                }
                // Caps the fraction at 72089, about 1.1 in 16.16, so the needle can run a tenth
                // past the full sweep but no further. Speeds at or below the gear's minimum leave
                // it at 0, the start angle.
                if (fraction > 72089) {
                    fraction = 72089;
                }
                int angle;
                int cos = FixedMath.cos(angle = needleStartAngle + FixedMath.mul(needleSweep, fraction));
                int sin = FixedMath.sin(angle);
                // Adding 32768 before the shift rounds to the nearest pixel. With needleLength 20,
                // a cosine of -0.5 gives dx = -10.
                int dx = FixedMath.mul(cos, needleLength) + 32768 >> 16;
                int dy = FixedMath.mul(sin, needleLength) + 32768 >> 16;
                Sprites.setColor(g, 81);
                int centerX = gaugeX + gaugeCenterX;
                int centerY = gaugeY + gaugeCenterY;
                g.drawLine(centerX, centerY, centerX + dx, centerY + dy);
            }
            if (self.testFlags(64)) {
                Sprites.drawSprite(g, 236, 0, gaugeX, gaugeY);
            }
            if (self.testFlags(128)) {
                TextBuffer text = GameCanvas.allocText();
                // The shown speed is getSpeed divided by 4096, so 409600 shows as 100.
                self.canvas.appendNumber(text, self.car.getSpeed() >> 12);
                GameCanvas.drawText(text, 5, gaugeX + speedTextX, gaugeY + speedTextY, 24);
                GameCanvas.freeText(text);
            }
            int frame;
            // Energy runs from 0 to 100 in 16.16, and 655360 and 6553600 are 10.0 and 100.0. The
            // frame is therefore the number of whole tenths minus one: energy 55.0 gives 5.5, then
            // 5, then frame 4. Below 10.0 the frame is negative and nothing is drawn.
            if (self.testFlags(1024) && (frame = (FixedMath.mul(655360, FixedMath.div(self.energy2, 6553600)) >> 16) - 1) >= 0) {
                Sprites.drawSprite(g, 219, frame, gaugeX, gaugeY);
            }
        }
        // energy bar, clipped to the filled part
        if (testFlags(8)) {
            Graphics g = graphics;
            GameScreen2 self = this;
            int barX = energyRect[0] + (self.hudSlide >> 16);
            int barHeight = self.energyRect[3];
            // The clip exposes only the bottom filled pixels of the bar sprite, so the bar fills
            // upward. With barHeight 40 and energy 25.0, filled is 10.
            int filled = FixedMath.mul(barHeight << 16, FixedMath.div(self.energy2, 6553600)) >> 16;
            g.setClip(0, self.energyRect[1] + 6 + barHeight - filled + 1, self.canvas.getWidth(), filled);
            Sprites.drawSprite(g, 233, 0, barX, self.energyRect[1]);
            // Restores the full-screen clip, which every later element here relies on.
            g.setClip(0, 0, self.canvas.getWidth(), self.canvas.getHeight());
        }
        if (testFlags(2)) {
            ambience.draw(graphics, energyRect[0], energyRect[1]);
        }
        if (state == 6 && hudDelay >= 0) {
            switch (screenState) {
                case 2:
                    {
                        Graphics g = graphics;
                        GameScreen2 self = this;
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
                        Actor[] standings;
                        int count = (standings = self.checkpoints).length;
                        for (int row = 0; row < count; row++) {
                            int rowY = rowsTop + row * (rowHeight + 1);
                            int icon;
                            int mark;
                            // Rows from burstIndex on use the 231 and 223 sprites instead of a
                            // place icon.
                            if (row >= self.burstIndex) {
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
                                // Standings are read from the end of the array, so row 0 shows the
                                // last entry. The row holding the player gets mark 221 and a
                                // highlight.
                                if (standings[count - 1 - row] == self.car) {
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
                        // the lap counter block runs later in this same call, and screenState 2 then
                        // places it at the compact top-right position.
                        self.addFlags(256);
                        break;
                    }
                case 3:
                    {
                        Graphics g = graphics;
                        GameScreen2 self = this;
                        GameCanvas canvas = this.canvas;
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
                        int count = self.burstCount;
                        for (int row = 0; row < count; row++) {
                            int rowY = rowsTop + row * (rowHeight + 1);
                            int icon;
                            int mark;
                            // The bottom eliminated rows use the 231 and 223 sprites, and the rest
                            // get place icons by row.
                            if (row >= count - self.eliminated) {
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
                        canvas.formatTime(self.boostTimer, 1, text);
                        GameCanvas.drawText(text, 1, timeX, 2, 24);
                        GameCanvas.freeText(text);
                        break;
                    }
                case 4:
                    {
                        Graphics g = graphics;
                        GameScreen2 self = this;
                        GameCanvas canvas = this.canvas;
                        int fontHeight = GameCanvas.getFontHeight(0);
                        int panelX = screenWidth - 123 - 1;
                        int headerHeight = fontHeight + 3;
                        int rowHeight = fontHeight + 2;
                        int rowTop = headerHeight + 2;
                        int fieldX;
                        int fieldWidth = ((fieldX = panelX + Sprites.getSpriteWidth(230, 0) + 1) << 1) - 1;
                        int captionX = fieldX + 61 - 3;
                        int valueX = screenWidth - 3;
                        int valueY = rowTop + 1;
                        Sprites.setColor(g, 120);
                        g.fillRect(panelX, 1, 123, headerHeight);
                        Sprites.drawSprite(g, 230, 0, fieldX - 1, rowTop);
                        // The frame switches to colour 81 when warningState is positive and its
                        // low byte exceeds 100.
                        if (self.warningState > 0 && (self.warningState & 0xff) > 100) {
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
                        canvas.formatSigned(canvas.getCurrentTarget(), text);
                        GameCanvas.drawText(text, 1, valueX, 2, 24);
                        canvas.drawTextId(g, 90, 0, captionX, valueY, 24);
                        GameCanvas.drawText(self.targetText, 0, valueX, valueY, 24);
                        GameCanvas.freeText(text);
                        break;
                    }
                case 5:
                    {
                        Graphics g = graphics;
                        GameScreen2 self = this;
                        GameCanvas canvas = this.canvas;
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
                        int rightFieldX;
                        int gapWidth = (rightFieldX = rightMarkX - 1 - markWidth) - leftFieldX - fieldWidth - 2;
                        int captionX = panelX + 3;
                        int valueX = rightFieldX - (fieldWidth << 1);
                        int valueY = rowTop + 1;
                        int gap;
                        // A positive gap from blocks[1] puts mark 221 in the left slot and 220
                        // in the right. Otherwise the two swap.
                        int ahead = (gap = self.blocks[1].getDistanceAhead()) > 0 ? 1 : 0;
                        Sprites.setColor(g, 122);
                        g.drawRect(leftFieldX - fieldWidth - 1, rowTop - 1, fieldWidth + 1, rowHeight + 1);
                        g.drawRect(rightFieldX - fieldWidth - 1, rowTop - 1, fieldWidth + 1, rowHeight + 1);
                        g.drawRect(panelX - 1, 0, 164, rowTop + rowHeight);
                        g.fillRect(panelX, rowTop - 1, 163, 1);
                        Sprites.setColor(g, 120);
                        g.fillRect(panelX, 1, 163, headerHeight);
                        Sprites.setColor(g, 0);
                        g.fillRect(leftFieldX + 1, rowTop, gapWidth, rowHeight);
                        Sprites.drawSprite(g, 221, 0, ahead != 0 ? leftMarkX : rightMarkX, rowTop);
                        Sprites.drawSprite(g, 220, 0, ahead != 0 ? rightMarkX : leftMarkX, rowTop);
                        Sprites.drawSprite(g, 230, 0, leftFieldX, rowTop);
                        Sprites.drawSprite(g, 229, 0, rightFieldX, rowTop);
                        TextBuffer text = GameCanvas.allocText();
                        canvas.drawTextId(g, 89, 1, captionX, 2, 20);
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
            Graphics g = graphics;
            GameScreen2 self = this;
            GameCanvas canvas = this.canvas;
            int lap;
            // Turns the 0-based lap into the shown lap. A lap of -1 shows 1, and the value never
            // passes lapCount: with 3 laps, getLap 0 shows 1, 2 shows 3, and 3 still shows 3.
            if ((lap = self.car.getLap()) + 1 == 0) {
                lap = 1;
            } else if (lap + 1 <= self.lapCount) {
                lap++;
            }
            TextBuffer text;
            GameCanvas.appendString(text = GameCanvas.allocText(), " ");
            canvas.appendNumber(text, lap);
            GameCanvas.appendString(text, "/");
            canvas.appendNumber(text, self.lapCount);
            int captionWidth = canvas.measureText(87, 1);
            int compact;
            // screenState 2 draws the counter in the top-right corner beside the standings panel.
            // Other modes use the shared label position.
            int x = (compact = self.screenState == 2 ? 1 : 0) != 0 ? screenWidth - labelRightOffset : labelX;
            int y = compact != 0 ? 2 : labelY;
            canvas.drawTextId(g, 87, 1, x, y, 20);
            GameCanvas.drawText(text, 1, x + captionWidth, y, 20);
            GameCanvas.freeText(text);
        }
        // race position
        if (testFlags(512)) {
            Graphics g = graphics;
            GameScreen2 self = this;
            GameCanvas canvas = this.canvas;
            // getPlacing is 0-based, so the leader shows 1 out of the standings length.
            int rank = self.car.getPlacing() + 1;
            int count = self.checkpoints.length;
            TextBuffer text;
            GameCanvas.appendString(text = GameCanvas.allocText(), " ");
            canvas.appendNumber(text, rank);
            GameCanvas.appendString(text, "/");
            canvas.appendNumber(text, count);
            int captionWidth = canvas.measureText(87, 1);
            canvas.drawTextId(g, 88, 1, labelX, labelY, 20);
            GameCanvas.drawText(text, 1, labelX + captionWidth, labelY, 20);
            GameCanvas.freeText(text);
        }
        if (testFlags(524288)) {
            Graphics g = graphics;
            GameScreen2 self = this;
            GameCanvas canvas = this.canvas;
            TextBuffer text = GameCanvas.allocText();
            canvas.appendTextId(text, 35);
            GameCanvas.appendString(text, " ");
            canvas.appendNumber(text, self.mode);
            GameCanvas.appendString(text, "/");
            canvas.appendNumber(text, 6);
            GameCanvas.drawText(text, 1, labelX, labelY, 20);
            GameCanvas.freeText(text);
        }
        if (testFlags(2048)) {
            Graphics g = graphics;
            GameScreen2 self = this;
            // While a cooldown runs, the meter shows only when meterBlink exceeds 150, which makes
            // it flash.
            if (bonusActive && (self.bonusDelay <= 0 || self.meterBlink > 150)) {
                int fillSprite = self.bonusStarted ? 143 : 142;
                int barWidth = Sprites.getSpriteWidth(141, 0);
                Sprites.drawSprite(g, 141, 0, meterBarX, meterBarY);
                // barWidth << 15 is half the bar width in 16.16. So bonusDir 1.0 on a 40-pixel
                // bar shifts the fill sprite 20 pixels.
                Sprites.drawSprite(g, fillSprite, 0, meterBarX + (FixedMath.mul(barWidth << 15, self.bonusDir) >> 16), meterBarY);
            }
        }
        // centred message box
        if (testFlags(32768)) {
            Graphics g = graphics;
            GameScreen2 self = this;
            GameCanvas canvas = this.canvas;
            TextBuffer message = self.messageText;
            int fontHeight = GameCanvas.getFontHeight(1);
            int textWidth;
            int paddedWidth = (textWidth = GameCanvas.textWidth(message, 1)) + 12;
            // The box is at least 90 pixels wide, otherwise the text width plus 6 pixels on each
            // side. It is centred horizontally around y 65.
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
            Graphics g = graphics;
            GameScreen2 self = this;
            GameCanvas canvas = this.canvas;
            TextBuffer text = GameCanvas.allocText();
            TextBuffer shown = null;
            switch (self.popupType) {
                case 0:
                    canvas.appendNumber(text, self.popupValue);
                    shown = text;
                    break;
                case 1:
                    {
                        // Type 1 inserts the value into resource 240 through format, and type 2
                        // prefixes a plus sign.
                        canvas.appendTextId(text, 240);
                        int value = self.popupValue;
                        TextBuffer source = text;
                        shown = text.format(new TextBuffer[]{new TextBuffer(new StringBuffer().append("").append(value).toString())});
                        break;
                    }
                case 2:
                    GameCanvas.appendString(text, "+");
                    canvas.appendNumber(text, self.popupValue);
                    shown = text;
                    break;
                default:
                    break;
            }
            // popupY is 16.16, so only its integer part sets the row.
            GameCanvas.drawText(shown, 4, canvas.getWidth() >> 1, self.popupY >> 16, 17);
            GameCanvas.freeText(text);
        }
        // lap finished box with the lap time
        if (lapMessageTimer > 0) {
            Graphics g = graphics;
            GameScreen2 self = this;
            GameCanvas canvas = this.canvas;
            Actor player = self.car;
            TextBuffer title = GameCanvas.allocText();
            TextBuffer caption = GameCanvas.allocText();
            TextBuffer timeText = GameCanvas.allocText();
            canvas.formatTime(self.lastLapTime, 1, timeText);
            int lap;
            int finalLap;
            // Here lap is 1-based. When it equals lapCount the title uses resource 71, and past
            // lapCount the number is replaced by resource 85.
            if ((finalLap = (lap = player.getLap() + 1) == self.lapCount ? 1 : 0) != 0) {
                canvas.appendTextId(title, 71);
            } else {
                canvas.appendTextId(title, 87);
                GameCanvas.appendString(title, " ");
                if (lap < self.lapCount) {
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
            // The box is at least 80 pixels wide. Its two lines are split by a 1-pixel rule, so
            // its height is two line heights plus one.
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
            // Soft keys go last so they stay above every other HUD element.
            this.canvas.drawSoftKeys(graphics);
        }
        // Drops every request bit gathered above, so an element appears on the next frame only if
        // something flags it again.
        dirtyFlags = 0;
    }

    private final void drainBonus(int amount) {
        this.messageTimer -= amount;
        // Keeps messageTimer from going below zero, so draining more than is left just empties it.
        if (this.messageTimer < 0) this.messageTimer = 0;
    }

    private final void beginPhase(int value, int kind) {
        this.popupValue = value;
        this.popupType = kind;
        this.popupY = 4915200;
        this.bonusType = 1;
        this.chainIndex = 300;
    }

    private final void resetPhase() {
        // Only a phase that is running (type not 0) moves to type 3. An idle one stays idle.
        if (this.bonusType != 0) {
            this.bonusType = 3;
            this.chainIndex = 400;
            this.chainMiss = 0;
        }
    }

    private final void fillPosition(int[] pos, Actor body) {
        pos[0] = body.screenX();
        int model = body.getModel();
        // Places the marker 3 pixels above the top of the body's current sprite frame.
        int offset = Sprites.getSpriteHeight(this.canvas.getCarDrive(model), this.steerFrame(body.getSteer())) + 3;
        pos[1] = body.screenY() - offset;
    }

    private final void drawItem(Graphics graphics, Actor body) {
        int[] slot = GameScreen2.cellOverlay;
        // Only the exit sprite goes through computeSlot, which may pin it to a fixed row. Every
        // other body is drawn right above its own sprite.
        if (body == this.secondHint) this.computeSlot(slot, body); else this.fillPosition(slot, body);
        int slotX = slot[0];
        int slotY = slot[1];
        Sprites.drawSprite(graphics, 145, 0, slotX, slotY);
        if (this.screenState != 7) {
            // Ranks are zero-based and shown one-based.
            int slotIndex = body.getPlacing() + 1;
            TextBuffer text = GameCanvas.allocText();
            this.canvas.formatNumber(slotIndex, false, text);
            GameCanvas.drawText(text, 1, slotX, slotY - 2, 33);
            GameCanvas.freeText(text);
        }
    }

    private void computeSlot(int[] pos, Actor body) {
        int offsetY = panelTop - Sprites.getSpriteHeight(145, 0);
        int deltaY = body.getPosX() - this.car.getPosX();
        // Adding 32768 before the shift rounds to the nearest integer instead of truncating.
        // lineWidths needs at least 64 entries.
        int scaled = FixedMath.mul(lineWidths[63] << 15, deltaY) + 32768 >> 16;
        int slotX;
        // Clamped into 0 to screenWidth-1. For example, width 240 and scaled -150 gives 120-150 =
        // -30, which becomes 0.
        if ((slotX = (screenWidth >> 1) + scaled) < 0) slotX = 0; else if (slotX >= 0 + screenWidth) slotX = 0 + screenWidth - 1;
        // Near the player's car the marker follows the body; farther back it is pinned to a fixed row.
        if (this.car.getDistanceAhead() - body.getDistanceAhead() < 52428) this.fillPosition(pos, body); else {
            pos[0] = slotX;
            pos[1] = offsetY;
        }
    }

    // Returns the index of the first region containing the point, or -1.
    private byte findLayerAt(int x, int y, int z) {
        for (byte index = 0; index < this.segmentCount; ++index) {
            byte layer = index;
            GameScreen2 flags = this;
            Region region = this.regions[layer];
            int rowY = y;
            int rowX = x;
            Region other = region;
            int zero = 0;
            int cy = rowY;
            int cx = rowX;
            Region check = region;
            // Bounds are inclusive on all four edges. When regions overlap, the lower index wins.
            if ((cx >= check.minX && cx <= check.maxX && cy >= check.minZ && cy <= check.maxZ ? 1 : 0) != 0) return index;
        }
        return -1;
    }

    private void resetHold() {
        this.bonusActive = false;
        this.car.setGrounded(true);
        this.lastCheckpoint = 0;
    }

    private void checkTimer() {
        this.resetHold();
        int timeLeft;
        // timeLeft is bonusPhase / 4096. For example, 1228800 >> 12 = 300, which starts phase kind
        // 2 and a boost of mul(300 << 16, 111). Values of 200 or less only end the current phase.
        if ((timeLeft = this.bonusPhase >> 12) > 200) {
            this.beginPhase(timeLeft, 2);
            if (timeLeft > this.bestDrop) this.bestDrop = timeLeft;
            this.points += timeLeft;
            if (timeLeft > 100) {
                this.car.setBoosting(true);
                this.car.setBoostPower(FixedMath.mul(timeLeft << 16, 111));
                this.boostActive = true;
            }
            if (this.screenState == 7 && this.mode == 4) {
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

    public final void drawLabel() {
        this.eliminated++;
        GameScreen2 self = this;
        TextBuffer text = GameCanvas.allocText();
        self.canvas.setTextInt(text, 141);
        GameCanvas.appendString(text, " ");
        self.canvas.appendTextId(text, 142);
        self.showPopup(text);
        GameCanvas.freeText(text);
    }

    /**
     * state is assigned before the switch, so the nested setState calls (1 to 3, 11 to 14) leave
     * the inner state in place.
     */
    private void setState(int newState) {
        GameCanvas app = this.canvas;
        this.state = newState;
        switch (newState) {
            case 0:
                GameCanvas.setSoftKeys(0, 0);
                GameScreen2 self = this;
                self.animStep = -1;
                self.progress = 0;
                self.clearedRows = 0;
                self.bonusRows = 0;
                self.lineBuffer = null;
                self.segLengths = null;
                self.segSlopes = null;
                self.rowHeights = null;
                self.rowWidths = null;
                if (self.messageText != null) {
                    GameCanvas.freeText(self.messageText);
                    self.messageText = null;
                }
                if (self.targetText != null) {
                    GameCanvas.freeText(self.targetText);
                    self.targetText = null;
                }
                if (self.buttons != null) {
                    // Each slot is nulled after freeing, so a later reset does not free the same
                    // buffer twice.
                    for (int index = 0; index < self.buttons.length; ++index) {
                        if (self.buttons[index] != null) GameCanvas.freeText(self.buttons[index]);
                        self.buttons[index] = null;
                    }
                }
                // Paired with collectGarbage at the end of this case.
                self.canvas.setRepaintBlocked(true);
                GameScreen2 results = this;
                GameCanvas resultsApp = this.canvas;
                // Modes not listed leave iconIds as set by an earlier call.
                switch (results.canvas.getCurrentRaceType()) {
                    case 0:
                        results.iconIds = GameCanvas.OPTIONS_TRIPLE;
                        break;
                    case 1:
                        results.iconIds = GameCanvas.OPTIONS_PAIR;
                        break;
                    case 2:
                        results.iconIds = GameCanvas.OPTIONS_TRIPLE_ALT;
                        break;
                    case 3:
                        results.iconIds = GameCanvas.OPTIONS_CONTINUE;
                        break;
                    case 4:
                        results.iconIds = GameCanvas.OPTIONS_CONFIRM;
                        break;
                    case 5:
                        results.iconIds = GameCanvas.OPTIONS_CONTINUE_ALT;
                        break;
                    case 6:
                        results.iconIds = GameCanvas.OPTIONS_CONTINUE_END;
                }
                if (results.iconIds != null) {
                    TextBuffer[] texts = new TextBuffer[results.iconIds.length];
                    int flagValue = resultsApp.getEventIndex();
                    int laps = GameCanvas.getBestTime(flagValue);
                    int place = GameCanvas.getBestResult(flagValue);
                    int raceTime = GameCanvas.getBestTop(flagValue);
                    for (int index = 0; index < texts.length; ++index) {
                        texts[index] = GameCanvas.allocText();
                        switch (results.iconIds[index]) {
                            case 73:
                                // A non-positive value shows string 79 instead of a number. The
                                // same rule holds for every row below.
                                if (laps > 0) resultsApp.formatTime(laps, 1, texts[index]); else resultsApp.setTextInt(texts[index], 79);
                                break;
                            case 74:
                            case 78:
                                if (place > 0) resultsApp.formatTime(place, 1, texts[index]); else resultsApp.setTextInt(texts[index], 79);
                                break;
                            case 75:
                                if (raceTime > 0) {
                                    resultsApp.setText(texts[index], "");
                                    resultsApp.appendNumber(texts[index], raceTime);
                                } else resultsApp.setTextInt(texts[index], 79);
                                break;
                            case 76:
                                if (place > 0) resultsApp.formatNumber(place, false, texts[index]); else resultsApp.setTextInt(texts[index], 79);
                                break;
                            case 77:
                                if (place > 0) resultsApp.formatSigned(place, texts[index]); else resultsApp.setTextInt(texts[index], 79);
                        }
                    }
                    results.buttons = texts;
                }
                if (results.screenState == 7) {
                    resultsApp.setupPanel(true, 145, 0, 1);
                } else {
                    // One frame is reserved per result row, plus 3.
                    resultsApp.setupPanel(true, 145, 3 + results.iconIds.length, 1);
                }
                GameCanvas.collectGarbage();
                break;
            case 1:
                GameScreen2 racing = this;
                GameCanvas.setSoftKeys(0, 0);
                GameScreen2 grid = racing;
                GameCanvas gridApp = racing.canvas;
                Actor[] blockList = grid.blocks;
                // Assumes blocks holds at least 20 entries.
                for (int index = 0; index < 20; ++index) {
                    if (blockList[index].isActive()) blockList[index].despawn();
                }
                int screen = grid.screenState;
                grid.aimX = gridApp.getCurrentBonus();
                grid.aimY = gridApp.getCurrentOpponents();
                grid.aimAngle = gridApp.getCurrentTraffic();
                switch (screen) {
                    case 4:
                        grid.aimAngle = 3;
                        break;
                    default:
                        break;
                }
                int[] opponents;
                int length = (opponents = gridApp.getCurrentExtras()).length;
                // The player is placed one unit behind spawnDelay. With one opponent the player
                // sits at -26214 lateral and the opponent at +26214, side by side. With more, this
                // row moves back another 78643 and the player takes +26214.
                int baseX = grid.spawnDelay - 65536;
                int baseYv = -26214;
                if (length != 1) {
                    if (length > 1) baseX -= 78643;
                    baseYv = 26214;
                }
                grid.car = grid.findFreeRacer(0, -1, baseX, baseYv);
                if ((grid.lapMode & 2) != 0) grid.car.mirror();
                if (length > 0) {
                    int[] starts = new int[length];
                    int[] opponentIds = new int[length];
                    if (length > 1) {
                        for (int index = 0; index < length; ++index) starts[index] = -1;
                        int minStart = gridApp.getMinStart();
                        int maxStart;
                        // Starts are spread evenly from minStart to maxStart, so the last placed
                        // opponent lands on maxStart. For example, min 0, max 300 and 3 opponents
                        // give 0, 150, 300.
                        int spacing = FixedMath.div((maxStart = gridApp.getMaxStart()) - minStart, length - 1 << 16);
                        int pos = minStart;
                        for (int next = 0; next < length; ++next) {
                            // Place each opponent in a random free grid slot.
                            int slot = gridApp.randomRange(0, length - 1);
                            while (starts[slot] != -1) if (++slot == length) slot = 0;
                            starts[slot] = pos;
                            opponentIds[slot] = opponents[next];
                            pos += spacing;
                        }
                    } else {
                        starts[0] = gridApp.getMaxStart();
                        opponentIds[0] = opponents[0];
                    }
                    Actor racer = null;
                    for (int index = 0; index < length; ++index) {
                        switch (index) {
                            case 0:
                                // Opponent 0 shares the player's row on the opposite side.
                                // Opponents 1 and 2 share a row 78643 ahead, on +26214 and -26214.
                                // Only indices 0 to 2 create racers.
                                racer = grid.findFreeRacer(3, opponentIds[index], baseX, length > 1 ? -26214 : 26214);
                                break;
                            case 1:
                                baseX += 78643;
                                racer = grid.findFreeRacer(3, opponentIds[index], baseX, 26214);
                                break;
                            case 2:
                                racer = grid.findFreeRacer(3, opponentIds[index], baseX, -26214);
                        }
                        if (racer != null) racer.setPaceOffset(starts[index]);
                        if ((grid.lapMode & 2) != 0) racer.mirror();
                    }
                    // The array has room for the player plus every opponent. It is allocated only
                    // once and reused afterwards.
                    if (grid.checkpoints == null) grid.checkpoints = new Actor[length + 1];
                }
                Board board2 = grid.board;
                grid.gemCount = board2.mapSegmentAt(board2.wrap(grid.spawnDelay));
                grid.enemyPower = board2.mapSegmentAt(board2.wrap(grid.finishSegment));
                if (grid.aimX > 0) {
                    // The aimX > 0 guard keeps this reciprocal from dividing by zero. Otherwise
                    // aimAngle is forced to 3.
                    grid.aimDistance = FixedMath.div(65536, grid.aimX);
                    grid.aimSpeed = grid.randomDelayA(1500, 10000);
                    grid.aimRange = grid.randomDelayB(786432, 5324800);
                    grid.randomDelayA(1500, 10000);
                    grid.randomDelayB(786432, 5324800);
                } else {
                    grid.aimAngle = 3;
                }
                GameScreen2 done = grid;
                grid.eliminated = 0;
                GameScreen2 tables = racing;
                int[][] table;
                if ((table = racing.frameTable) == null) {
                    table = new int[100][10];
                    tables.frameTable = table;
                }
                // Only columns 0 and 9 are reset to -1. The table survives between races, so the
                // other columns keep old values.
                for (int index = 0; index < 100; ++index) {
                    table[index][0] = -1;
                    table[index][9] = -1;
                }
                tables.gap = 0;
                // Only screenState 3 gets a timer, set to time limit times 1000. For example, 90
                // gives 90000.
                if (racing.screenState == 3) racing.boostTimer = racing.canvas.getCurrentTimeLimit() * 1000;
                racing.updateBoard();
                racing.menuState = 0;
                racing.mode = 0;
                racing.shownMessage = -1;
                racing.dialogY = -2293760;
                racing.nextStage = 0;
                // A restart plays the intro and the 2 s after the result anew.
                racing.elapsed = 0;
                racing.ammo = 0;
                racing.gravityDir = -1;
                racing.energy2 = 6553600;
                racing.locked = false;
                racing.bestLapTime = -1;
                racing.bestDrop = 0;
                GameCanvas.clearBooleans(racing.laneDone, false);
                racing.cameraTargetY = 0;
                racing.targetVelocityY = 0;
                racing.cameraVelocityY = 0;
                racing.currentAngle = 0;
                racing.flashCount = 0;
                racing.points = 0;
                racing.stageScore = 0;
                racing.stageNumber = 0;
                racing.canvas.formatSigned(0, racing.targetText);
                racing.activeEntityCount = 0;
                Actor2 ball = racing.smokeSprite;
                boolean shown = false;
                Actor2 ballB = ball;
                ball.active = shown;
                racing.overlaySprite.play(racing.overlayFrames[4], true, true);
                Actor2 menu = racing.nitroSprite;
                boolean menuShown = false;
                Actor2 menuB = menu;
                menu.active = menuShown;
                Actor2 right = racing.exhaustSprite;
                boolean rightShown = false;
                Actor2 rightB = right;
                right.active = rightShown;
                Actor2 down = racing.sparkSprite;
                boolean downShown = false;
                Actor2 downB = down;
                down.active = downShown;
                Actor2 actionB = racing.dustSprite;
                boolean actionShown = false;
                Actor2 actionC = actionB;
                actionB.active = actionShown;
                racing.reset();
                racing.resetHold();
                GameScreen2 camera = racing;
                GameCanvas cameraApp = racing.canvas;
                Actor car2 = camera.car;
                camera.cameraOffset = cameraApp.getAcceleration();
                // The reciprocal needs a non-zero cameraOffset.
                camera.cameraZoom = FixedMath.div(65536, camera.cameraOffset);
                camera.cameraShake = cameraApp.getTopSpeed();
                camera.cameraLimitX = cameraApp.getHandling();
                camera.cameraLimitY = cameraApp.getBraking();
                // Scales the shake by 45875/65536, about 0.7.
                camera.cameraShake = FixedMath.mul(camera.cameraShake, 45875);
                // The band limits are cumulative multiples of lim = cameraLimitX / 32, giving lim,
                // 3·lim, 7·lim and 11·lim. For example, cameraLimitX 320 gives lim 10 and the
                // values 10, 30, 70, 110.
                int lim = camera.cameraLimitX >> 5;
                camera.steerThreshold1 = lim;
                camera.steerThreshold2 = camera.steerThreshold1 + (lim << 1);
                camera.steerThreshold3 = camera.steerThreshold2 + (lim << 2);
                camera.steerThreshold4 = camera.steerThreshold3 + (lim << 2);
                int[] baseTable;
                (baseTable = new int[cameraApp.getSelectedGearCount()])[0] = 0;
                baseTable[1] = 0;
                for (int gear = 2; gear < baseTable.length; ++gear) baseTable[gear] = car2.getGearLimit(gear - 2);
                camera.gearMinSpeed = baseTable;
                int[] deltaTable = new int[cameraApp.getSelectedGearCount()];
                for (int gear = 0; gear < deltaTable.length; ++gear)
                    deltaTable[gear] = FixedMath.div(65536, car2.getGearLimit(gear) - camera.gearMinSpeed[gear]);
                camera.gearSpeedScale = deltaTable;
                racing.updateRankings(0);
                GameScreen2 ordering = racing;
                int filled = 0;
                // activeUnits takes the blocks in reverse order. Opponents are copied into
                // checkpoints in that same order, before both lists are sorted.
                for (int unit = 0; unit < ordering.blocks.length; ++unit) {
                    Actor block = ordering.blocks[ordering.blocks.length - unit - 1];
                    ordering.activeUnits[unit] = block;
                    if (ordering.checkpoints != null && block.isActiveRacer()) ordering.checkpoints[filled++] = block;
                }
                racing.sortRacersByDistance();
                if (racing.checkpoints != null) racing.sortRacersByRank();
                racing.currentAngle = racing.startPhase;
                racing.dirty = false;
                racing.burstSpeed = 0;
                racing.messageTimer = 0;
                racing.layoutScreen();
                racing.bossLevel = 0;
                racing.addFlags(-1);
                racing.updateTimers(0);
                racing.resetState();
                racing.car.prepare();
                racing.updateCamera();
                racing.animFrame = racing.computeSteerSum();
                racing.updateSegments();
                GameCanvas.collectGarbage();
                // Setup ends by entering state 3 at once, so its commands and flags apply before
                // the status is set.
                racing.setState(3);
                racing.canvas.pressButton(racing.getDifficultyLevel());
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
                int row = 0;
                GameScreen2 scripted = this;
                short[][][] scripts;
                if ((scripts = this.canvas.getCurrentSpawns()) != null && scripts[0] != null) scripted.startDialog(scripts[0]);
                break;
            case 5:
                GameCanvas.setSoftKeys(1, 0);
                this.gravityDir = 0;
                this.idleTicks = 0;
                this.bridgeActor.play(144, true, false);
                break;
            case 6:
                if (MtxScene.isFlagD()) GameCanvas.setSoftKeys(1, 2048); else GameCanvas.setSoftKeys(1, 0);
                this.addFlags(131072);
                // Only screenState 7 in mode 0 switches to mode 1.
                if (this.screenState != 7 || this.mode != 0) break;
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
                int fallback = 0;
                short[][] rows;
                // Tries row set 1 first, then 2 or 3 depending on nextStage, and otherwise 0.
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
                    if (this.nextStage == 2) {
                        // Returns after the nested call so state 15 is not also queued.
                        this.setState(14);
                        break;
                    }
                    // The prompt flag is set at most once, and only while locked after two or more
                    // races.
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
                GameScreen2 summary = this;
                int count = 2 + summary.resultStats.length;
                summary.canvas.setupPanel(true, 145, count, 1);
                GameCanvas.setSoftKeys(0, 2);
                app.pressButton(5);
                break;
            case 14:
                // Without an unlock or trial this state is skipped and the app goes to screen 5.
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
     * Unlike setState, this only records the target and asks for a transition. The switch itself
     * happens later.
     */
    private void queueState(int state) {
        this.pendingState = state;
        GameCanvas.startFadeOut();
    }

	private final void advanceResultStep()
	{
		outer: switch( state )
		{
		case 0:
			// In challenge mode step 0 exits at once.
			if( screenState == 7 )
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
			if( getDialogScript( 0 ) != null && ( canvas.isCareerMode() || canvas.isQuickMode() ) )
			{
				setState( 4 );
				return;
			}
			if( screenState != 7 && screenState != 3 )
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
				if( screenState == 3 )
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

		// Falls back to step 6 and, in challenge mode, requeues the message for the current
		// challenge type.
		case 7:
			setState( 6 );
			if( screenState == 7 )
			{
				switch( mode )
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
			// Steps 8 to 10 lead to step 11 in challenge mode, otherwise to step 13.
			if( screenState == 7 )
			{
				setState( 11 );
				return;
			}
			setState( 13 );
			return;

		case 11:
			if( screenState == 7 )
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

		case 13:
			// Outside career and story mode step 13 exits; otherwise it goes on to step 11.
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

	private final short[][] getDialogScript( int index )
	{
		short scripts[][][];
		// Returns null when there are no scripts or no script at this index.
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
		return screenState != 7 && screenState != 3;
	}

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
			addFlags( 0x60000 | bossLevel );
			return;

		case 1:
			GameCanvas.setSoftKeys( 4, 16 );
			// The item lists are built only when coming from state 0, so returning from a submenu
			// keeps them.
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
			// The confirm list always opens on its first item.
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
			if( ( portrait = pages[i][0] ) != 151 && ( height = Sprites.getSpriteHeight( portrait, 0 ) ) > maxHeight )
			{
				maxHeight = height;
			}
		}
		// Falls back to 48 px when no page has a portrait.
		dialogHeight = maxHeight == 0 ? 48 : maxHeight;
		// Must run before dialogPortraitX is set, because it sets dialogPortraitWidth for the
		// first page.
		layoutDialogPage();
		dialogPortraitX = -dialogPortraitWidth;
		// Slides in from off screen in 16.16: 48 px to the left in challenge mode, otherwise a
		// full screen width.
		dialogX = screenState == 7 ? -3145728 : -( canvas.getWidth() << 16 );
		phaseIndex = 0;
		// -35 px in 16.16.
		dialogY = -2293760;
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
		int textWidth = canvas.getWidth() - portraitWidth - 6;
		canvas.wrapText( pages[page][1], 1, textWidth );
		int lineHeight = GameCanvas.getFontHeight( 1 );
		int linesPerScreen = dialogHeight / lineHeight;
		dialogPortrait = portrait;
		dialogLine = 0;
		dialogLinesPerScreen = linesPerScreen;
		// Ceiling of lines over linesPerScreen: 7 lines at 3 per screen give 3 screens, 6 lines
		// give 2.
		dialogScreens = 1 + GameCanvas.getLineCount() / dialogLinesPerScreen;
		if( GameCanvas.getLineCount() % dialogLinesPerScreen == 0 )
		{
			dialogScreens--;
		}
		dialogPortraitWidth = portraitWidth << 16;
		// Soft key 2 is shown while there is more text to page through, 8 on a single screen.
		if( dialogScreens > 1 )
		{
			GameCanvas.setSoftKeys( 0, 2 );
			return;
		}
		GameCanvas.setSoftKeys( 0, 8 );
	}

	public final void onChallengeEvent()
	{
		if( screenState == 7 && mode == 6 && challengeActive )
		{
			triggerChallenge();
		}
	}

	private final void triggerChallenge()
	{
		// Runs once per challenge; startChallenge clears the flag for types 2, 4, 5 and 6.
		if( canAdvance )
		{
			return;
		}
		switch( mode )
		{
		case 2:
			challengeTimer = 5000;
			break;

		case 4:
			challengeTimer = 5000;
			break;

		case 5:
			// Releases the actor spawned when challenge 5 started.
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
			// 100 units in 16.16.
			energy2 = 6553600;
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
			// Spawns 5 units behind the player, in 16.16, at the same lateral offset.
			challengeActor = findFreeRacer( 1, CHALLENGE_ACTOR_TYPE, player.getPosition() - 327680, player.getPosX() );
			challengeActor.start();
			queueMessage( 190 );
			break;

		case 6:
			canAdvance = false;
			// Left inactive, so onChallengeEvent does nothing until challengeActive is set again.
			challengeActive = false;
			textId = 182;
			queueMessage( 191 );
			energy2 = 6553600;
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
			// Step 7 leads back to step 6 and requeues the challenge message once the dialog ends.
			setState( 7 );
		}
		// Stored after the switch, so the cases above still see the previous challenge type.
		this.mode = challengeType;
	}

	// Shows the message now if none is on screen, otherwise waits for the current one
	private final void queueMessage( int pendingMessage )
	{
		this.pendingMessage = pendingMessage;
		// -1 means no message is on screen.
		if( shownMessage == -1 )
		{
			showQueuedMessage();
			return;
		}
		messageState = 2;
	}

	private final void showQueuedMessage()
	{
		int width = canvas.getWidth() - 8;
		canvas.wrapSlot( 0, pendingMessage, 1, width );
		shownMessage = pendingMessage;
		pendingMessage = -1;
		messageState = 0;
	}

	private void finishRace( boolean won )
	{
		GameCanvas canvas = this.canvas;
		int mode = this.screenState;
		int title = 0;
		switch( mode )
		{
		case 0:
		case 1:
		case 2:
		case 6:
			// A forced result overrides the real placing: 2 forces first place and 3 forces last,
			// and each flag is cleared once used.
			if( !canvas.isButtonPressed( 2 ) && !canvas.isButtonPressed( 3 ) )
			{
				if( this.car.getPlacing() == 0 )
				{
					title = 177;
					break;
				}
				title = 178;
				break;
			}
			if( canvas.isButtonPressed( 2 ) )
			{
				title = 177;
				this.car.setPlacing( 0 );
				canvas.clearButton( 2 );
				break;
			}
			title = 178;
			this.car.setPlacing( checkpoints.length - 1 );
			canvas.clearButton( 3 );
			break;

		case 3:
			title = won ? 139 : 140;
			break;

		case 4:
		case 5:
			title = won ? 177 : 178;
			break;

		case 7:
			canvas.recordTime( this.bestLapTime );
			canvas.recordLowResult( this.car.getLineTime() );
			canvas.recordTop( bestDrop );
			GameCanvas.completeRace( canvas.getLevelIndex(), canvas.getRaceIndex() );
			// Challenge mode stores its numbers and returns without building a result table or
			// saving progress.
			return;

		default:
			break;
		}

		Actor player = this.car;
		boolean career = canvas.isCareerMode();
		int time;
		if( mode != 3 && mode != 5 )
		{
			// In mode 2, a player with bonuses who has not finished gets the best time plus the
			// current race time.
			if( mode == 2 )
			{
				if( player.getBonusCount() == 0 )
				{
					time = player.getRaceTime();
				} else if( !player.isFinished() )
				{
					int bestTime = player.getLineTime();
					time = bestTime + player.getRaceTime();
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
		// A bonus count of -1 is shown as 0.
		int bonusCount = player.getBonusCount() == -1 ? 0 : player.getBonusCount();
		int reward = 0;
		if( won )
		{
			reward = canvas.getRaceReward( canvas.getLevelIndex(), canvas.getRaceIndex() );
		}
		int stats[][];
		switch( mode )
		{
		case 0:
		case 2:
			if( career )
			{
				// In career mode each table gets an extra reward row, which is 0 unless the race
				// was won.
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
					{ 155, time }, { 151, eliminated }, { 167, points }, { 153, reward }
				};
				break;
			}
			stats = new int[][] {
				{ 155, time }, { 151, eliminated }, { 167, points }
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
			if( mode == 6 )
			{
				// Checked before markRaceCompleted, so the flag is set only on the first
				// completion.
				if( !GameCanvas.isRaceCompleted( cup, race ) )
				{
					newRaceCompleted = true;
				}
				canvas.clearPendingLevel( cup );
			}
			// Read before marking the race, so cupCompleted is set only when this race completes
			// the cup.
			boolean wasCupCompleted = canvas.isLevelComplete( cup );
			GameCanvas.completeRace( cup, race );
			if( canvas.isLevelComplete( cup ) && !wasCupCompleted )
			{
				cupCompleted = true;
			}
			if( this.screenState == 3 || this.screenState == 5 )
			{
				canvas.recordLowResult( this.car.getRaceTime() );
			}
		}
		canvas.recordTop( bestDrop );
		if( this.screenState == 4 )
		{
			canvas.recordHighResult( stageNumber );
		} else if( lapCount > -1 )
		{
			canvas.recordTime( this.bestLapTime );
			canvas.recordLowResult( this.car.getLineTime() );
		}
		// Progress is saved before the results screen is told it is ready.
		canvas.saveProgress();
		canvas.clearRightSoftKey();
	}

	// Draws one road scanline and records colour runs for the side fill
	private void drawRoadLine( Graphics graphics, Image image, int line, int y, int bandOffset, int centerX, int bandLength, int bandStart, int offsets[] )
	{
		int band;
		// Wraps the band once, so bandStart + bandOffset must stay below twice bandLength.
		if( ( band = bandStart + bandOffset ) > bandLength )
		{
			band -= bandLength;
		}
		int lineX = centerX + offsets[line];
		short srcX = 0;
		runLength += 2;
		int previousColor = lastColor;
		int color;
		int x;
		short width;
		// Bit 16 is the lowest bit of the integer part of the 16.16 band, so road and stripe
		// colours alternate once per whole unit of band.
		if( ( band >> 16 & 1 ) == 0 )
		{
			color = roadColor;
			x = lineX - lineOffsets[line];
			width = lineWidths[line];
		} else
		{
			// Stripe rows are read from the mirrored line, so line must stay within 0..63.
			int mirrored = 63 - line;
			color = stripeColor;
			x = lineX - stripeOffsets[line];
			srcX = lineWidths[mirrored];
			width = stripeWidths[line];
			line = mirrored;
		}
		// Each road line covers two screen rows, drawn at y and y + 1, so runLength grows by 2 per
		// call.
		int srcY = line >> 1;
		if( width > 0 )
		{
			graphics.drawRegion( image, srcX, srcY, width, 1, 0, x, y, 20 );
			graphics.drawRegion( image, srcX, srcY, width, 1, 0, x, y + 1, 20 );
		}
		int runs[];
		// A -1 start y in the first run means nothing has been recorded yet; the first call stores
		// its y and opens the run.
		if( ( runs = this.colorRuns )[1] == -1 )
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

	private void placeRoadsideObjects( int line, int screenY, int centerX, int nearLimit, int farLimit, int scale, int cameraPosition, int offsets[] )
	{
		int firstIndex;
		int index = firstIndex = firstCar;
		Actor objects[] = this.activeUnits;
		// Half the line width in 16.16, used to scale each object's lateral offset to this
		// scanline.
		int lineScale = lineWidths[line] << 15;
		int lineOffset = offsets[line];
		int distance;
		if( ( distance = distanceAhead( cameraPosition, objects[index].getPosition() ) ) < depthTable[0] )
		{
			// Walks the ring of objects backwards from the saved cursor and stops once an object
			// leaves the (nearLimit, farLimit] range, or after one full lap.
			for( ; distance > nearLimit && distance <= farLimit; distance = distanceAhead( cameraPosition, objects[index].getPosition() ) )
			{
				Actor object;
				if( ( object = objects[index] ).isActive() )
				{
					int scaledX = FixedMath.mul( object.getPosX(), lineScale );
					// 52428 is about 0.8 in 16.16, so objects sit at 80% of the scaled offset.
					object.setScreenX( centerX + ( FixedMath.mul( scaledX, 52428 ) >> 16 ) + lineOffset );
					object.setScreenY( screenY );
					object.setDepth( distance );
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
		// The cursor is kept so the next scanline resumes where this one stopped.
		firstCar = index;
	}

	private int steerFrame( int steer )
	{
		// Returns 0..8. Thresholds 1..4 must ascend, and exactly ±steerThreshold1 maps to the
		// centre value 4.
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

	private int depthScaleIndex( int value )
	{
		// Larger values give smaller indices 0..7, so the thresholds must descend.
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
		if( ( remaining = nextStart - position ) <= 327680 )
		{
			int delta;
			// The track loops, so the last segment blends toward the first segment's height.
			if( segment == track.getSegmentCount() - 1 )
			{
				delta = heights[0] - heights[segment];
			} else
			{
				delta = heights[segment + 1] - heights[segment];
			}
			// 327680 is 5 units in 16.16. With 2.5 units left the factor is 0.5, so heights 10 and
			// 20 give 15.
			int blend = FixedMath.mul( delta, FixedMath.div( 327680 - remaining, 327680 ) );
			return heights[segment] + blend;
		}
		return heights[segment];
	}

	// Distance along the looping track from one position to another
	private int distanceAhead( int from, int to )
	{
		int distance;
		// Adds the track length once, so both positions must lie within 0..length. With length
		// 1000, from 990 to 10 gives 20.
		if( ( distance = to - from ) < 0 )
		{
			distance += board.getLength();
		}
		return distance;
	}

    private void updateCamera()
    {
        Board _b = this.board;
        // The reference point is 0.8 units (52428) behind the car, wrapped by one track length
        // when it falls below zero.
        this.trackPos = this.car.getPosition() - 52428;
        if (this.trackPos < 0)
        {
            this.trackPos += _b.getLength();
        }
        this.missCount = this.car.getSegmentIndex();
    }

    private void advanceBackground(int deltaX)
    {
        this.bgScrollX += deltaX;
        // The width is shifted into 16.16 to match bgScrollX. The loops keep the scroll within [0,
        // width) even when the delta exceeds one width.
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
        int sa = this.animFrame;
        int sum = FixedMath.mul(this.car.getPosX(), lineWidths[32] << 15) + 32768;
        int curve = FixedMath.mul(sum, 52428) >> 16;
        int acc = viewCenterX * curve;
        for (int s = 0; s < 64; ++s)
        {
            int off = 0;
            if (curve != 0)
            {
                int remaining = 64 - s;
                // The offset grows with the slots still ahead: slot 0 uses 64 × acc and slot 63
                // uses 1 × acc. When curve is 0, no offset is added.
                off = FixedMath.mul(remaining * acc, fixedScale) >> 16;
            }
            this.lineBuffer[s] = (sa >> 4) + off;
            // sa shrinks to about 7/8 per slot, truncating. For example 1024 becomes 896, then 448
            // + 224 + 112 = 784.
            sa = (sa >> 1) + (sa >> 2) + (sa >> 3);
        }
    }

    // Sums segment curvature weighted by length over the next 10.0 units of track.
    private int computeSteerSum()
    {
        Board _b = this.board;
        int n = 0;
        int segH = 655360;
        int pos = this.trackPos;
        int idx = this.missCount;
        int lastSeg = _b.getSegmentCount();
        int len = _b.getSegmentStart(idx + 1) - pos;
        if (len < 0)
        {
            len += _b.getLength();
        }
        // While the current segment ends inside the remaining window, its whole remaining length
        // is added and the walk steps to the next segment. The last segment adds only what is left
        // of the window.
        while (len < segH)
        {
            int nextLen = _b.getSegmentStart(idx + 1) - pos;
            if (nextLen < 0)
            {
                nextLen += _b.getLength();
            }
            int curve = _b.getSegmentCurve(idx);
            segH -= nextLen;
            // Lengths are 16.16. Shifting by 11 leaves them in units of 1/32, so a length of 1.0
            // (65536) adds 32 times the segment curve.
            n += curve * (nextLen >> 11);
            pos += nextLen;
            ++idx;
            // Past the last segment the index wraps, and pos drops by one track length so later
            // segment starts are measured from the same lap.
            if (idx > lastSeg)
            {
                idx -= lastSeg;
                pos -= _b.getLength();
            }
            len = _b.getSegmentStart(idx + 1) - pos;
            if (len < 0)
            {
                len += _b.getLength();
            }
        }
        int curve = _b.getSegmentCurve(idx);
        n += curve * (segH >> 11);
        return n;
    }

    private void renderHUD(Graphics g)
    {
        int ppy = Sprites.getSpriteHeight(144, 0);
        int cur = -(ppy << 16);
        int tgt = baseSpeed << 16;
        int t = FixedMath.ratio(0, 1250, this.idleTicks);
        int d = FixedMath.mul(t, tgt - cur);
        // The shift applies to the whole sum, because + binds tighter than >>, so this is (cur +
        // d) >> 16. d moves the result from -ppy towards baseSpeed by the fraction t.
        int by = cur + d >> 16;
        this.bridgeActor.draw(g, viewCenterX, by);
    }

    private void fillRacerBounds(Actor so, int[] out)
    {
        int cx = this.board.laneToX(so.getLane());
        int cy = so.getPosX();
        int[] b = null;
        if (so.hasFlag(1))
        {
            b = this.canvas.getCarBounds(so.getSpriteIndex());
        }
        else{
            switch (so.getKind())
            {
                case 10:
                case 15:
                    b = angleSinTable;
                    break;
                case 16:
                case 17:
                case 18:
                case 13:
                case 14:
                    b = angleCosTable;
                    break;
                default:
                    b = angleStepTable;
            }
        }
        // Indices 1 and 3 are x bounds around the lane, and 0 and 2 are bounds around the offset.
        // Any bounds array used here needs at least four entries.
        out[1] = cx + b[1];
        out[3] = cx + b[3];
        out[2] = cy + b[2];
        out[0] = cy + b[0];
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
        Actor so = this.car;
        int[] b = this.board.getLaneVector(so.getLane());
        // startPhase is the heading of the lane vector, taken from its first and third components.
        this.startPhase = FixedMath.normalizeAngle(FixedMath.atan2(b[0], b[2]));
        int tv = this.targetVelocityY;
        if (this.bonusActive)
        {
            // During a bonus the target is a fixed 51472 (about 0.785), negated when the car's
            // direction is positive.
            tv = 51472;
            int dir = so.getDirection();
            if (dir > 0)
            {
                tv = -tv;
            }

        }
        tv = tv - this.cameraVelocityY;
        // The rate is 80 while the camera already moves and no bonus is active, and 200 otherwise.
        // Its sign follows the sign of the remaining gap.
        int rate = this.cameraVelocityY != 0 && !this.bonusActive ? 80 : 200;
        if (tv < 0)
        {
            rate = -rate;
        }
        int step = FixedMath.mul(rate, delta << 16);
        // Clamping the step to the remaining gap makes cameraVelocityY land exactly on the target
        // and never overshoot it.
        if ((rate > 0 && step > tv) || (rate < 0 && step < tv))
        {
            step = tv;
        }
        this.cameraVelocityY += step;
        int corner = so.getLean();
        this.currentAngle = this.cameraVelocityY + corner;
        this.currentAngle = FixedMath.normalizeAngle(this.startPhase + this.currentAngle);
        // steerState is refreshed only while nextStage is 0.
        if (this.nextStage == 0)
        {
            this.steerState = this.steerFrame(FixedMath.normalizeAngle(this.startPhase - this.currentAngle));
        }
    }

    public final void clearDirty()
    {
        this.dirty = false;
    }

    private Actor findFreeRacer(int kind, int slot, int viewX, int viewY)
    {
        int idx = -1;
        int i = 0; final int count = this.blocks.length;
        while (i < count)
        {
            // This takes the first actor that is not alive. If every actor is alive, idx stays -1
            // and null is returned.
            if (!this.blocks[i].isActive())
            {
                idx = i;
                break;
            }
            ++i;
        }
        Actor p = null;
        // Exclusive kinds are refused once burstDelay reaches aimY, even when a free actor exists.
        if (Actor.isExclusive(kind))
        {
            if (this.burstDelay >= this.aimY)
            {
                return null;
            }
        }
        if (idx != -1)
        {
            // If the free actor does not accept this kind, the result is null and later free
            // actors are not tried.
            if (this.blocks[idx].acceptsKind(kind))
            {
                p = this.blocks[idx];
                // A slot of -1 keeps the actor's current slot index.
                if (slot != -1)
                {
                    p.setSlotIndex(slot);
                }
                if (p.isPlayer())
                {
                    p.setMinX(this.canvas.getCarBounds(this.canvas.getSelectedCar())[0]);
                    p.setMaxX(this.canvas.getCarBounds(this.canvas.getSelectedCar())[2]);
                    p.setMinY(this.canvas.getCarBounds(this.canvas.getSelectedCar())[1]);
                    p.setMaxY(this.canvas.getCarBounds(this.canvas.getSelectedCar())[3]);
                }
                else if (p.hasFlag(1))
                {
                    int sp = p.getSpriteIndex();
                    p.setMinX(this.canvas.getCarBounds(sp)[0]);
                    p.setMaxX(this.canvas.getCarBounds(sp)[2]);
                    p.setMinY(this.canvas.getCarBounds(sp)[1]);
                    p.setMaxY(this.canvas.getCarBounds(sp)[3]);
                }
                p.placeAt(viewX, viewY);
                switch (kind)
                {
                    case 4:
                    case 5:
                        if (kind == 5)
                        {
                            p.setMode((short)1);
                        }
                        // In screen state 3, spawning kind 4 or 5 sets the two low bits of
                        // aimAngle.
                        if (this.screenState == 3)
                        {
                            this.aimAngle |= 2 | 1;
                        }
                        break;
                    default:
                        break;
                }

            }

        }
        return p;
    }

    private final int randomDelayA(int minK, int maxK)
    {
        int v = this.canvas.randomRange(1500, 10000);
        return FixedMath.mul(v, this.aimDistance);
    }

    private final int randomDelayB(int minK, int maxK)
    {
        int v = this.canvas.randomRange(minK, maxK);
        return FixedMath.mul(v, this.aimDistance);
    }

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
        // Both aim flags are recomputed from scratch during this tick.
        this.aimLocked = false;
        this.aimReady = false;
        int i = 0; int len = this.blocks.length;
        while (i < len)
        {
            Actor so = this.blocks[i];
            if (so.isActive())
            {
                int prevPos = so.getPosition();
                // Once the car is retired, only the car itself and actors no more than 0.8 units
                // behind it keep ticking.
                if (!this.car.isRetired() || so == this.car || so.getDistanceAhead() >= -52428)
                {
                    so.tickActor(delta);
                    // tickActor may end the actor, so it is checked again before its new position
                    // is used.
                    if (so.isActive())
                    {
                        int newPos = so.getPosition();
                        // A lap counts when lapMode bit 1 is set and the position wrapped (prev >
                        // new), or when bit 2 is set and finishSegment is reached. This applies
                        // only with lapCount > 0 and only to racers that are not
                        // retired.
                        if (this.lapCount > 0 && so.isRacer() && !so.isRetired() && ((this.lapMode & 1) != 0 && prevPos > newPos || (this.lapMode & 2) != 0 && newPos >= this.finishSegment))
                        {
                            so.clearPath();
                            int cur = so.getLapsStarted();
                            boolean isPlayer = so == this.car;
                            if (this.screenState == 2 && cur > 0)
                            {
                                int _end = this.checkpoints.length - cur;
                                if (so.getIndex() == _end - 1)
                                {
                                    if (_end < this.checkpoints.length)
                                    {
                                        // cur is above 0 here, so cur - 1 indexes from 0.
                                        Actor cp = this.checkpoints[cur - 1];
                                        if (cp.isPlayer())
                                        {
                                            this.nextStage = 2;
                                            this.advanceResultStep();
                                        }
                                        else {
                                            cp.knockOut();
                                            if (this.burstIndex > 1)
                                            {
                                                TextBuffer buf = GameCanvas.allocText();
                                                this.canvas.appendNumber(buf, this.burstIndex);
                                                GameCanvas.appendString(buf, " ");
                                                this.canvas.appendTextId(buf, 239);
                                                this.showPopup(buf);
                                                GameCanvas.freeText(buf);
                                            }

                                        }

                                    }

                                }

                            }
                            // off is the place clamped to [1, lapCount]. A rank of -1 also
                            // gives 1.
                            int off = cur + 1;
                            if (off == 0)
                            {
                                off = 1;
                            }
                            else if (off > this.lapCount)
                            {
                                off = this.lapCount;
                            }

                            if (this.screenState != 0 && this.screenState != 2 || cur > 0)
                            {
                                so.setLineTime(so.getBaseLap() + so.getLapTime());
                            }

                            if (cur >= this.lapCount)
                            {
                                so.setDone(true);
                            }

                            if (isPlayer && cur != 0)
                            {
                                    // -1 means no best lap recorded yet.
                                    if (this.bestLapTime == -1 || so.getLapTime() < this.bestLapTime)
                                    {
                                        this.bestLapTime = so.getLapTime();
                                    }
                                    if (this.screenState == 0 || this.screenState == 2)
                                    {
                                        // The timer is 1000 when off equals lapCount, and
                                        // 1500 otherwise.
                                        this.lapMessageTimer = off == this.lapCount ? 1000 : 1500;
                                        this.lastLapTime = so.getLapTime();
                                    }

                                    if (so.isRetired())
                                    {
                                        this.bonusType = 0;
                                        this.resetState();
                                        switch (this.screenState)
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

                            if (cur > 0)
                            {
                                so.setCount(0);
                            }

                        }

                        // With lapMode bit 2 set, advance runs on every tick, not only when the
                        // position wraps.
                        if (prevPos > newPos || (this.lapMode & 2) != 0)
                        {
                            so.advance();
                        }

                        if (!so.isPlayer())
                        {
                            int dist = so.getDistanceAhead();
                            // An actor counts as near when it is within 10.0 units either way.
                            so.setNear(Math.abs(dist) < 655360);
                            if (so.hasFlag(4))
                            {
                                // Ahead (dist >= 0) keeps the smallest distance, and behind keeps
                                // the largest negative one. The null test lets the first candidate
                                // win even at the sentinel extreme.
                                if (dist >= 0 && (dist < minNear || nearTop == null))
                                {
                                    nearTop = so;
                                    minNear = dist;
                                }
                                else if (dist < 0 && (dist > maxNear || nearBottom == null))
                                {
                                    nearBottom = so;
                                    maxNear = dist;
                                }
                            }
                            if (so.isRacer())
                            {
                                if (dist >= 0 && (dist < minFar || farTop == null))
                                {
                                    farTop = so;
                                    minFar = dist;
                                }
                                else if (dist < 0 && (dist > maxFar || farBottom == null))
                                {
                                    farBottom = so;
                                    maxFar = dist;
                                }
                            }
                            if (so.hasFlag(1))
                            {
                                if (dist > 0)
                                {
                                    // aimLocked is set when an actor is within 2.0 of 10.0 ahead,
                                    // and aimReady when one is within 2.0 of 7.0 behind.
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

                        if (so.isPlayer())
                        {
                            this.updateRacerSteer(delta);
                            if (this.screenState == 3 && this.eliminated == this.burstCount && this.messageTimer == 0)
                            {
                                this.nextStage = 1;
                            }
                        }

                        so.setContact(false);
                    }

                }

            }
            ++i;
        }
        // Each of these stays null when no actor qualified on that side.
        this.enemyA = nearTop;
        this.chaserRacer = nearBottom;
        this.firstHint = farTop;
        this.secondHint = farBottom;
    }

    public final void incrementBurstDelay()
    {
        ++this.burstDelay;
    }

    public final void decrementBurstDelay()
    {
        --this.burstDelay;
    }

    public final void incrementBurstIndex()
    {
        ++this.burstIndex;
    }

    public final void decrementBurstIndex()
    {
        --this.burstIndex;
    }

    private void queueSegmentPair(int ra, boolean fa, int rb, boolean fb, int off1, int off2, int off3, int off4, int drawFlag)
    {
        // Each row index is paired with two corners: ra with (off1, off3) and (off2, off4), rb
        // with (off1, off4) and (off2, off3). All four entries are queued as drawn.
        this.queueSegment(ra, true, off1, off3, drawFlag);
        this.queueSegment(rb, true, off1, off4, drawFlag);
        this.queueSegment(rb, true, off2, off3, drawFlag);
        this.queueSegment(ra, true, off2, off4, drawFlag);
    }

    // Entries are filled from the end of the 100-slot table towards its start.
    private void queueSegment(int idx, boolean draw, int baseX, int sx, int drawFlag)
    {
        // Once 100 entries are queued, further entries are dropped without notice.
        if (this.gap >= 100)
        {
            return;
        }
        int ns = 99 - this.gap;
        int[] e = this.frameTable[ns];
        e[0] = idx;
        e[1] = draw ? 1 : 0;
        e[2] = baseX;
        e[3] = sx;
        // Fields 4 to 8 are cleared here and filled later by projectSegments.
        e[4] = 0;
        e[5] = 0;
        e[6] = 0;
        e[7] = 0;
        e[8] = 0;
        e[9] = drawFlag;
        ++this.gap;
    }

    // Walks the ring of queued entries backwards, projecting those whose distance lies in (minZ, maxZ].
    private void projectSegments(int idxA, int idxB, int cx, int minZ, int maxZ, int scaleY, int baseZ, int[] hmap)
    {
        int cursor = this.firstProp;
        int start = cursor;
        int[] e = this.frameTable[cursor];
        int sx = lineWidths[idxA] << 15;
        int dx = hmap[idxA];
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
            // The lateral offset is scaled by the curve value and then by 0.8 (52428).
            px = FixedMath.mul(px, 52428) >> 16;
            int sy = px + cx + dx;
            int info = idxA;
            int drawFlag = idxB;
            e[7] = sy;
            e[8] = drawFlag;
            e[6] = tz;
            e[5] = scaleY;
            e[4] = info;
            --cursor;
            // The cursor wraps from 0 to 99. Coming back to the start ends the walk, so no entry
            // is projected twice in one call.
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
        // This is saved so the next call resumes where this walk stopped.
        this.firstProp = cursor;
    }

    private void sortRacersByDistance()
    {
        Actor[] t = this.activeUnits;
        int n = t.length - 1;
        boolean changed = false;
        // changed is true while a pass makes no swap, so sorting ends after the first pass with no
        // swaps. Each pass moves the largest position to the end, so n shrinks by one. An empty or
        // one-element array ends after a single pass.
        while (!changed)
        {
            changed = true;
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
                    changed = false;
                }
                ++i;
            }
            --n;
        }
    }

    private void sortRacersByRank()
    {
        Actor[] t = this.checkpoints;
        int n = t.length - 1;
        boolean changed = false;
        while (!changed)
        {
            changed = true;
            int j = 0;
            while (j < n)
            {
                int a = t[j].getPosition();
                int b = t[j + 1].getPosition();
                int cu = t[j].getLapsStarted();
                int cd = t[j + 1].getLapsStarted();
                // With lapMode bit 1 set, actors are ordered by laps started and ties are broken by
                // position. Otherwise they are ordered by position alone, ascending in both cases.
                boolean sw = (this.lapMode & 1) != 0 ? (cd < cu || (cu == cd && b < a)) : b < a;
                if (sw)
                {
                    Actor tmp = t[j];
                    t[j] = t[j + 1];
                    t[j + 1] = tmp;
                    changed = false;
                }
                ++j;
            }
            --n;
        }
        int pi = this.car.getIndex();
        int total = t.length;
        int k = 0; final int end = total;
        while (k < end)
        {
            Actor s = t[k];
            // Ranks are rewritten from the sort order: the last element gets 0 and the first gets
            // length - 1.
            s.setRank(total - k - 1);
            ++k;
        }
        int ci = this.car.getIndex();
        // pi was read before the ranks were rewritten. Flags for bossLevel are added only if the
        // car's index differs afterwards.
        if (pi != ci)
        {
            this.addFlags(this.bossLevel);
        }
    }
}
