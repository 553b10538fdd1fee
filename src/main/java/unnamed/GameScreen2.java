package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

final class GameScreen2 extends BaseScreen {

    private static final int STATE_SCORING = 3;
    private static final int STATE_EXIT = 5;
    private static final int STATE_DONE = 6;
    private static final int STATE_PAUSED = 8;
    private static final int STATE_INSTRUCTIONS = 9;

    private static final int MAX_BLOCKS = 20;

    private static final int[] scratch4 = new int[4];
    private static TempData tempData = new TempData();
    private static int maxSpeed = 36;
    private static int sharedX;
    private static int sharedY;
    private static int sharedWidth;
    private static int sharedHeight;
    private static int viewBottom;
    private static int rangeLimit = 280;
    private static int rangePos;
    private static int rangeStep = 50;
    private static int frameCounter;
    private static int lapCounter;
    private static int stageCounter;
    private static int eventCounter;
    private static int distanceLimit = 1310720;
    private static int angleLimit = 212321;
    private static int phaseAngle = 154415;
    private boolean boostActive;
    private static short[] curveTable;
    private static short[] curveTableB;
    private static short[] regionHeights;
    private static short[] curveTable2;
    private static final int ZOOM_SCALE = FixedMath.div(65536, FixedMath.mul(131, 4194304));
    private static final int ZOOM_RATIO = FixedMath.div(4194304, 655360);
    private static int stepX;
    private static int stepY;

    private static final short[] ENEMY_TYPE = {136, 135, 134, 133, 131, 137, 138, 139, 140};
    private static final short[] POWERUP_TYPE = {-1, 105, 104, 103, 102, 106, 107, 108, -1};
    private static final short[] POWERUP_TYPE2 = {116, 115, 114, 113, 121, 117, 118, 119, 120};
    private static final short[] ENEMY_FRAME = {96, 95, 94, 93, 101, 97, 98, 99, 100};
    private static final short[] ENEMY_FRAME2 = {125, 124, 123, 122, 130, 126, 127, 128, 129};
    private static final short[] TILE_FRAMES = {48, 47, 46, 45, 44, 43, 42, 41};
    private static final int[][] cellPalette = {{8998455, 8537657, 8077637, 7683149, 7157841, 6764373}, {9281975, 8690355, 8296370, 7574196, 7048626, 6391471}, {12508411, 11588083, 10733549, 9945065, 8893410, 7710426}, {3245269, 3047631, 2849995, 2652357, 2520256, 2256568}};

    private int cameraX;
    private Image tileImage;
    private int[] frameOffsets;
    private int focusIndex;
    private int hoverIndex;
    private int colorA;
    private int colorB;
    private int lastTileRow;
    private int[] colCounts;
    private int[] rowCounts;
    private int[] markerCache;
    private int[] animCache;
    private int combo;
    private int bombCount;
    private int[] laneOffsets;
    private int ammo;
    private int[] bandData;
    private short[] colMap;
    private int[] fogTable;
    private int killStreak;
    private int[] cameraOffsets;
    private int selectedRow = -1;
    private int selectedCol = -1;
    private Image backgroundImage;
    private int shakeX = 0;
    private int shakeY = 0;
    private int shakeTime = 0;
    private int flashTime = 0;
    private int flashColor = 0;
    private int[] heightMap = null;
    private Actor2 infoPanel;
    private short[] frameSetA;
    private short[] frameSetB;
    private int bandCount;
    private int enemyCount;
    private int coinCount;
    private int bandIndex;
    private int boardX;
    private int boardY;
    private int panelH;
    private int cameraHeight;
    private int scoreTarget = 0;
    private int scoreShown = 0;
    private boolean paused = false;
    private int levelTime = 0;
    private int bestTime = 0;
    private Actor2 ballActor;
    private Actor2 buttonRight;
    private Actor2 buttonDown;
    private Actor2 brakeButton;
    private Actor2 actionIcon;
    private Actor2 buttonDrop;
    private Actor2 actionIconB;
    private Actor2 buttonStart;
    private Actor2 bridgeActor;
    private short lastInputX;
    private short lastInputY;
    private static int viewLeft;
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewCenterX;
    private int state;
    private int previousState;
    private boolean stateChanged = false;
    private boolean stateLocked = false;
    private int pendingState;
    public int mode;
    private boolean fadeDone;
    private int fadeAlpha;
    private short[] iconIds;
    private short[] iconFrames;
    private int screenState;
    private byte byteA;
    private byte byteB;
    private int spawnDelay;
    private int gemCount;
    private int finishSegment;
    private int enemyPower;
    private int startPhase;
    private int currentAngle;
    private int[] bounds = new int[4];
    private int[] prevBounds = new int[4];
    private int[] counters = {0, 0, 0};
    private Sprite car;
    private Sprite[] blocks;
    private int[][] frameTable;
    private Sprite[] activeUnits;
    private Sprite[] checkpoints;
    private Sprite enemyA;
    private Sprite chaserRacer;
    private Sprite coinSprite;
    private Sprite exitSprite;
    private int spawnCount;
    private boolean locked;
    private int bestLapTime;
    private byte difficultyKind;
    private int bestDrop;
    private int lapTime;
    private int lastLapTime;
    private RandomSource matrix;
    private Region[] regions;
    private int[] laneStartX;
    private int[] laneHeights;
    private short[] laneWidths;
    private byte[] laneKinds;
    private boolean[] laneDone;
    private int boostTimer;
    private int cameraTargetY;
    private int bonusTimer;
    private int scoreDelta;
    private int cameraOffset;
    private int cameraZoom;
    private int cameraShake;
    private int cameraLimitX;
    private int cameraLimitY;
    private int cameraAnchor;
    private int[] baseValues;
    private int[] deltaValues;
    private int flashCount;
    private Sprite focusSprite;
    private int focusTimer;
    private int focusHold;
    private int focusState;
    private int focusMask;
    private int[] offsetBuffer = new int[2];
    private short[] spriteIds;
    private TextBuffer[] buttons;
    private int effectCount;
    private static int[][] matrixCache = new int[4][4];
    private int activeEntityCount;
    private short lastRow;
    private int energy;
    private short lastSlot;
    private TextBuffer backdrop;
    private int effectSlot;
    private static int globalTick;
    private Sprite[] entities = new Sprite[4];
    private long featureFlags;
    private int bonusRows;
    private int clearedRows;
    private int errorFlag;
    private int animStep;
    private byte gravityDir = -1;
    private Actor2 dialog;
    private int bonus;
    private static final int[] OFFSETS_WIDE = {-29491, -9830, 29491, 9830};
    private static final int[] OFFSETS_NARROW = {-9830, -9830, 9830, 9830};
    private static final int[] ANGLE_NUM = {-22937, -16384, 22937, 16384};
    private int hudY;
    private int hudX;
    private boolean hudVisible;
    private static final int[] SPEED_SCALES = {0, 65536, 78643, 91750};
    private int aimX;
    private int aimY;
    private int aimDistance;
    private int aimAngle;
    private int aimSpeed;
    private int aimRange;
    private boolean aimLocked;
    private boolean aimReady;
    private int bonusTimer2;
    private int burstCount;
    private int burstDelay;
    private int burstIndex;
    private int burstSpeed;
    private int burstRange;
    private int[] accumX = new int[4];
    private int[] accumY = new int[4];
    private int dayTimer = 4000;
    private static int bonusA;
    private static int bonusB;
    private static int bonusC;
    private int bossHealth;
    private Actor2 ambience;
    private int bonusCount;
    public int bossLevel;
    private TextBuffer background;
    private int phaseIndex;
    private int bonusPhase;
    private int nextStage;
    private int bonusDir;
    private int frameIdx;
    private int frameSpeed;
    private int frameLoops;
    private boolean doneFlag;
    private int lastCheckpoint = -1;
    private int frameDelay;
    private int frameMax;
    private int frameRemain;
    private int frameHold;
    private boolean canDoubleJump;
    private boolean started;
    private boolean isInvincible;
    private int frameShift;
    private int frameRepeat;
    private int frameSkip;
    private short[][] spriteRows;
    private int redrawDelay;
    private int hazardTimer;
    private int boostAmount;
    private int boostState;
    private int boostTarget;
    private int hazardLimit;
    private int ambienceLeft;
    private int tickCount;
    private int resetCount;
    private int idleTicks;
    private Actor2 banner;
    private static final int maxLives = GameConfig.livesTable[1];
    private boolean canAdvance;
    private int gap;
    private Sprite bonusSprite;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelTop;
    private int panelBottom;
    private int[][] gridCells;

    /**
     * Reads a count byte, then that many blocks of 64 big-endian shorts. The four tables are
     * static, so every instance shares what the last load stored.
     */
    private final void loadTileSets() {
        try {
            InputStream stream = this.canvas.getResources().openStream(186);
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
                        curveTable = array;
                        break;

                    case 1:
                        curveTableB = array;
                        break;

                    case 2:
                        regionHeights = array;
                        break;

                    case 3:
                        curveTable2 = array;
                        break;
                }
            }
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
        return this.byteB;
    }

    public final int getTimer() {
        return bonusTimer;
    }

    /**
     * focusState 1 is the state set here; isLocked reports only state 2 and isActive any nonzero
     * state.
     */
    public final void setFocus(final Sprite focusSprite) {
        this.focusSprite = focusSprite;
        this.focusState = 1;
        this.focusTimer = 2000;
        this.focusHold = 0;
        this.actionIconB.active = true;
    }

    /**
     * finishLevel must be checked before the fields are cleared, because its condition reads
     * focusState and focusHold.
     */
    public final void reset() {
        if (this.screenState == 7 && this.mode == 5 && this.focusState == 2 && this.focusHold > 0) {
            this.finishLevel();
        }
        this.focusSprite = null;
        this.focusState = 0;
        this.focusTimer = 0;
        this.focusHold = 0;
        this.actionIconB.active = false;
        this.actionIcon.active = false;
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
        this.car.setAnimation(11);
    }

    /**
     * The running count, not a scan of the slots, decides when the table is full. At most four
     * entities are held.
     */
    public final void addEntity(final Sprite actor) {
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

    public final void removeEntity(final Sprite actor) {
        for (int i = 0; i < 4; ++i) {
            if (this.entities[i] == actor) {
                this.entities[i] = null;
                break;
            }
        }
        --this.activeEntityCount;
    }

    public final Sprite[] getEntities() {
        return this.entities;
    }

    /**
     * previousState starts at -1 so that it differs from every real state, including 0.
     */
    public GameScreen2(final GameCanvas gameCanvas) {
        super(gameCanvas);
        this.previousState = -1;
        this.screenState = gameCanvas.getInitialMode();
        this.difficultyKind = gameCanvas.getDifficultyKind();
        this.byteB = gameCanvas.readByteAt(gameCanvas.getSlotIndex());
        this.matrix = new RandomSource();
        GameCanvas.setInputLocked(false);
        // blocks has no initializer, so this always builds the pool of 20 sprites, each tagged
        // with its slot index.
        if (this.blocks == null) {
            final Sprite[] array = new Sprite[GameScreen2.MAX_BLOCKS];
            for (int i = 0; i < GameScreen2.MAX_BLOCKS; ++i) {
                array[i] = new Sprite(this);
                array[i].setIndex(i);
            }
            this.blocks = array;
            this.activeUnits = new Sprite[GameScreen2.MAX_BLOCKS];
        }

        final GameCanvas canvas = this.canvas;

        // The view fields are static and shared by all instances. Each construction overwrites
        // them with the current canvas size.
        viewLeft = 0;
        viewTop = 0;
        viewWidth = canvas.getWidth();
        // A 16-pixel strip is left below the view. A 240x320 canvas gives a 240x304 view with
        // viewCenterX 120.
        viewHeight = canvas.getHeight() - 16;
        viewCenterX = 0 + (viewWidth >> 1);
        viewBottom = viewHeight;
        this.layoutScreen();
        globalTick = Display2.clampRange(240, 0) << 1;
        GameCanvas.seedRandom(394758);
    }

    /**
     * The argument is ignored. Both state machines restart at 0, setState2 first.
     */
    public final void onEnter(final int n) {
        this.setState2(0);
        this.setState(0);
    }

    /**
     * Maps tiers 1, 2 and 3 to levels 2, 3 and 4. Any other tier, including 0, gives level 1.
     */
    final private int getDifficultyLevel() {
        int i = 1;

        switch (canvas.getTierIndex()) {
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

        byte vkind = canvas.getVariantKind();

        this.frameOffsets = new int[48];
        // Each variant kind 0 to 3 adds one bit and sets both colors. Any other kind adds no bit
        // and leaves colorA and colorB as they were.
        if (vkind == 1) {
            featureFlags |= 0x100L;
            this.colorA = 7108156;
            this.colorB = 9213001;
        } else if (vkind == 0) {
            featureFlags |= 0x80L;
            this.colorA = 7757903;
            this.colorB = 9861735;
        } else if (vkind == 2) {
            featureFlags |= 0x200L;
            this.colorA = 6118749;
            this.colorB = 7895160;
        } else if (vkind == 3) {
            featureFlags |= 0x400L;
            this.colorA = 7049024;
            this.colorB = 10006664;
        }

        int maskIndex = canvas.getMaskIndex();
        this.featureFlags |= canvas.getFlagMask(maskIndex);
        // This bit is added only when bonusTimer2 is already positive when initFlags runs.
        if (this.bonusTimer2 > 0) {
            featureFlags |= canvas.getBitMask(4);
        }

        canvas.clearFlagBuffer();

        final int[] extraIds = canvas.getExtraIds();
        final int[] bonusIds = GameCanvas.getBonusIds();
        for (int n = 0; n < extraIds.length; ++n) {
            featureFlags |= canvas.getBitMask(extraIds[n]);
        }
        for (int n2 = 0; n2 < bonusIds.length; ++n2) {
            featureFlags |= canvas.getBitMask(bonusIds[n2]);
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
            this.featureFlags |= canvas.getBitMask(GameScreen2.maxLives);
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
            // keeps trying the current entry until one resource has loaded this tick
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
                        if (Display2.loadResource(res, flagId)) {
                            ++loadedCountPerTick;
                        } else {
                            failed = true;
                        }
                    }
                }
                // A failed entry does not advance clearedRows, so the same entry is tried again.
                if (!failed) {
                    ++clearedRows;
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

    // 64-entry table of cos/sin ratios, stored from the largest angle down
    private void buildSineTable() {
        // endStep is the span between the first angle, 17157, and the atan2 result.
        final int endStep = FixedMath.atan2(851968, 65536) - 17157;
        final int[] heightMap = new int[64];
        for (int i = 0; i < 64; ++i) {
            // Multiplying before dividing keeps the fraction of each step. The last angle, at i =
            // 63, stops one step short of the atan2 result.
            final int angle = 17157 + i * endStep / 64;
            heightMap[63 - i] = FixedMath.div(FixedMath.cos(angle), FixedMath.sin(angle));
        }
        this.heightMap = heightMap;
    }

    private void resetState() {
        this.doneFlag = false;
        this.lastCheckpoint = -1;
        GameCanvas.fillArray(this.counters, 0);
        this.hudY = 0;
        this.bonusCount = 0;
        this.bonusTimer = 0;
        this.scoreDelta = 0;
        this.currentAngle = this.startPhase;
        this.focusMask = 0;
        this.updateRacerSteer(0);
        this.car.setVisible(false);

        this.bridgeActor.active = false;

        this.buttonRight.active = false;

        this.buttonDown.active = false;

        this.actionIconB.active = false;

        this.brakeButton.active = false;

        this.actionIcon.active = false;
    }

    public final void onTouch() {
        // A touch is taken only while no state change is pending and the screen is in one of the
        // five waiting states.
        if (this.pendingState == 0 && (this.state == GameScreen2.STATE_DONE || this.state == GameScreen2.STATE_SCORING || this.state == GameScreen2.STATE_EXIT || this.state == GameScreen2.STATE_PAUSED || this.state == GameScreen2.STATE_INSTRUCTIONS)) {
            this.setState2(1);
        }
    }

    public final void onExit() {
        this.addFlags(-1);
        this.addFlags(2490368);
        this.updateTimers(0);
        // State 0 is entered again only when the screen is already in state 0 and errorFlag is not
        // 12.
        if (this.state == 0 && this.errorFlag != 12) {
            this.setState(0);
        }
    }

    public final void releaseResources() {
        GameCanvas canvas = this.canvas;

        GameCanvas.clearFlagBits(-4L);
        // The HUD mode follows the same tier mapping as getDifficultyLevel, from 1 to 4.
        this.canvas.getHud().setHudMode(this.getDifficultyLevel());

        GameCanvas.freeText(this.background);

        GameCanvas.freeText(this.backdrop);
        canvas.setRepaintBlocked(false);
    }
}
