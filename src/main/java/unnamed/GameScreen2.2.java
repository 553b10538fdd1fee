package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class GameScreen2 extends BaseScreen
{
    /**
     * Row indices into matrixCache for the four corners of a segment's bounds.
     */
    private static final int SEG_TOP_LEFT = 0;
    private static final int SEG_BOTTOM_LEFT = 1;
    private static final int SEG_TOP_RIGHT = 2;
    private static final int SEG_BOTTOM_RIGHT = 3;
    private static final short[] ANIM_IDS = {136, 135, 134, 133, 131, 137, 138, 139, 140};
    private static final int[] tempVec = new int[4];
    private static RandomSource matrix = new RandomSource();
    /**
     * 1179648 / 32768 is 36.
     */
    private static int baseSpeed = 1179648 / 32768;
    private static int combo;
    private static int extentY;
    private static int groundY;
    private static int trackWidth = 280;
    private static int centerX;
    private static int lockDelay = 50;
    private static int cursorRow;
    private static int baseY;
    private static int frameCounter;
    private static int bottomBound;
    private static int accelFixed = 212321;
    private static int angleSweep = 154415;
    private static short[] curveTable;
    private static short[] curveTableB;
    /**
     * 4194304 is 64.0 in 16.16.
     */
    private static final int scaleFactor = FixedMath.divide(65536, FixedMath.multiply(131, 4194304));
    private static int curveScaleA;
    private static int curveScaleB;
    private int cameraX;
    private int bandCount;
    private int bandIndex;
    private int cameraY;
    private int[] colCounts;
    private int[] bufferA;
    private int[] bufferB;
    private int[] bufferC;
    private int boardOffsetX;
    private int[] markerCache;
    private int[] animCache;
    private short[] animData;
    private int[] trackTextures;
    private int[] fogTable;
    private Actor2 infoPanel;
    private short[] frameSetA;
    private short[] frameSetB;
    private int elapsed;
    private int offsetY;
    private boolean paused = false;
    private Actor2 ballActor;
    private Actor2 buttonRight;
    private Actor2 buttonDown;
    private Actor2 brakeButton;
    private Actor2 buttonDrop;
    private Actor2 actionIcon;
    private Actor2 actionIconB;
    private Actor2 buttonStart;
    private Actor2 buttonMenu;
    private short lastInputX;
    private short lastInputY;
    private int state;
    private int pendingState;
    private boolean boostLocked = false;
    private boolean doneFlag = false;
    private int errorFlag;
    public int mode;
    private int screenState;
    private byte byteA;
    private byte byteB;
    private int spawnDelay;
    private int finishSegment;
    private Actor car;
    private byte difficultyKind;
    private int bonusTimer;
    private Board board;
    /** Hộp bao (AABB) của từng đoạn đường. */
    private Region[] regions;
    private int[] laneStartX;
    private int[] laneHeights;
    private short[] laneWidths;
    private byte[] laneKinds;
    private boolean[] laneDone;
    private int[] baseValues;
    private static int[][] matrixCache = new int[4][4];
    private TextBuffer backdrop;
    private int clearedRows;
    private int animStep;
    private int bonus;
    private Actor2 bridgeActor;
    private boolean dirty;
    private int aimAngle;
    private boolean aimLocked;
    private int burstCount;
    private int burstDelay;
    private Actor2 ambience;
    public int bossLevel;
    private TextBuffer background;
    private int bonus2;
    private int bonusPos;
    private boolean bonusStarted;
    private int nextStage;
    private int phaseIndex;
    private int frameHold;
    private int frameShift;
    private int frameRepeat;
    private int frameSkip;
    private Actor2 dialog;
    private boolean canAdvance;
    private int redrawDelay;
    private Actor hazardSprite;
    private int boostAmount;
    private int boostState;
    private int boostTarget;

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
                GameCanvas.setFadeOut();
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
                    GameScreen2.this.refreshDisplay(true);
                }
                else
                {
                    nextStage = 1;
                    GameScreen2.this.updatePhase();
                }
            }
            else if (canvas.isButtonPressed(3))
            {
                canvas.clearButton(3);
                nextStage = 2;
                GameScreen2.this.updatePhase();
            }
        }

        // When the error flag is set, only timers run; the state machine is skipped.
        if (errorFlag != 0)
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
                if (super.step < 100 && !canvas.isFading())
                {
                    switch (animStep)
                    {
                        case 0:
                            background = GameCanvas.allocText();
                            backdrop = GameCanvas.allocText();
                            super.step = 3;
                            animStep++;
                            break;
                        case 1:
                            super.step = 5;
                            animStep++;
                            break;
                        case 2:
                        {
                            // Đọc dữ liệu đường đua từ tài nguyên.
                            try
                            {
                                short trackId = canvas.nextFlagId();
                                Cache assets = canvas.getResources();
                                board.clear();
                                InputStream mapStream = assets.openResource(trackId);
                                DataInputStream mapIn = new DataInputStream(mapStream);
                                // tempVec and matrixCache are static scratch buffers shared by
                                // every instance. Loading must not overlap between screens.
                                final int[] tmp = tempVec;
                                final int[][] mat = matrixCache;

                                // The segment count is a signed byte, so at most 127 segments. All
                                // four per-segment arrays are sized from it and indexed by seg.
                                byteA = mapIn.readByte();
                                animCache = new int[byteA];
                                animData = new short[byteA];
                                trackTextures = new int[byteA];
                                regions = new Region[byteA];

                                RandomSource matrix = GameScreen2.matrix;
                                for (int seg = 0; seg < byteA; seg++)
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
                                    int[][] overlapPoints = canvas.getSegmentPoints(textureId);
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

                                    int[] extents = canvas.getSegmentBounds(textureId);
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

                                board.setLooping((byteB & 2) == 0);
                                int entryCount = board.countEntries();
                                fogTable = new int[entryCount];
                                int curSeg = -1;
                                int nextSeg = -1;
                                int count = 0;
                                int idx = 0;
                                // Nội suy giá trị giữa đoạn hiện tại và đoạn kế tiếp.
                                for (int e = 0; e < entryCount; e++)
                                {
                                    if (curSeg != board.getEntryGroup(e))
                                    {
                                        curSeg = board.getEntryGroup(e);
                                        nextSeg = (curSeg + 1) % byteA;
                                        idx = 0;
                                        count = 0;
                                        int probe = e;
                                        while (curSeg == board.getEntryGroup(probe))
                                        {
                                            probe++;
                                            count++;
                                        }
                                    }
                                    int delta = FixedMath.divide(
                                            animCache[nextSeg] - animCache[curSeg], count << 16);
                                    fogTable[e] = animCache[curSeg] + delta * idx;
                                    idx++;
                                }

                                // tmp is reused as the output of fillSlot here. This is only safe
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
                                    byte angle = moveBurst(sx, sz, -1);
                                    spawnAngle[s] = angle;
                                    board.fillSlot(coords, sx, sz, angle);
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
                                // When bit 1 of byteB is set, the board does not loop. Start and
                                // finish are then taken from the lane heights of two chosen
                                // entries instead of 0 and the full board length.
                                if ((byteB & 2) != 0)
                                {
                                    int aMin = GameCanvas.randomInt(21, laneKinds);
                                    spawnMin = laneHeights[aMin];
                                    int aMax = GameCanvas.randomInt(22, laneKinds);
                                    spawnMax = laneHeights[aMax];
                                    difficultyKind = 1;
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
                            // curveScaleA is the first curve entry divided by the 64th, in 16.16.
                            // curveScaleB spreads the remainder up to 1.0 over 63 steps, because
                            // 4128768 is 63 << 16. For example, entries 32 and 64 give A = 32768
                            // (0.5) and B = 32768 / 63, about 520. curveTable must already hold at
                            // least 64 entries.
                            curveScaleA = FixedMath.divide(curveTable[0] << 16, curveTable[63] << 16);
                            curveScaleB = FixedMath.divide(65536 - curveScaleA, 4128768);
                            markerCache = new int[64];
                            colCounts = new int[16];
                            bufferA = new int[16];
                            bufferC = new int[16];
                            bufferB = new int[16];
                            GameScreen2.this.buildSineTable();
                            GameScreen2.this.initFlags();
                            super.step = 10;
                            animStep++;
                        }
                        break;
                        case 3:
                            super.step = 15;
                            animStep++;
                            break;
                        case 4:
                            // Stays in this step until advanceLoad reports done. clearedRows gets
                            // Integer.MAX_VALUE as a starting value.
                            if (advanceLoad(elapsedMs))
                            {
                                clearedRows = Integer.MAX_VALUE;
                                groundY = canvas.getHeight() - Display2.getSpriteHeight(235, 0);
                                animStep++;
                            }
                            break;
                        case 5:
                            // The bonus is fixed at 1 outside racing.
                            bonus = canvas.isRacing() ? canvas.getBonusLevel() : 1;
                            super.step = 82;
                            animStep++;
                            break;
                        case 6:
                            super.step = 84;
                            animStep++;
                            break;
                        case 7:
                            super.step = 86;
                            animStep++;
                            break;
                        case 8:
                            super.step = 88;
                            animStep++;
                            break;
                        case 9:
                        {
                            int frameIndex = canvas.pickBaseIndex();
                            frameSetA = canvas.getFrameA(frameIndex);
                            frameSetB = canvas.getFrameB(frameIndex);
                            lastInputX = canvas.getLaneX(frameIndex);
                            lastInputY = canvas.getLaneY(frameIndex);

                            ballActor = Display2.createSprite();
                            ballActor.play(112, true, false);
                            ballActor.active = false;

                            infoPanel = Display2.createSprite();
                            infoPanel.play(frameSetA[4], true, true);

                            buttonStart = Display2.createSprite();
                            buttonStart.play(frameSetB[4], true, true);

                            // buttonMenu is always created so it is never null; it plays only when
                            // a bonus level exists.
                            if (canvas.getBonusLevel() > 0)
                            {
                                buttonMenu = Display2.createSprite();
                                buttonMenu.play(121, true, true);
                                buttonMenu.active = false;
                            } else
                                buttonMenu = Display2.createSprite();

                            buttonRight = Display2.createSprite();
                            buttonRight.play(101, false, true);
                            buttonRight.active = false;

                            buttonDown = Display2.createSprite();
                            buttonDown.play(130, false, true);
                            buttonDown.active = false;

                            actionIconB = Display2.createSprite();
                            actionIconB.play(131, false, true);
                            actionIconB.active = false;

                            brakeButton = Display2.createSprite();

                            buttonDrop = Display2.createSprite();
                            buttonDrop.play(132, false, true);
                            buttonDrop.active = false;

                            actionIcon = Display2.createSprite();

                            bridgeActor = Display2.createSprite();

                            super.step = 90;
                            animStep++;
                            break;
                        }
                        case 10:
                        {
                            Connection hintE = canvas.getHud();
                            hintE.setSlot(GameScreen2.this.getDifficultyLevel());
                            canvas.releaseButton(GameScreen2.this.getDifficultyLevel());
                            super.step = 93;
                            animStep++;
                        }
                        break;
                        case 11:
                            animStep++;
                            break;
                        case 12:
                            super.step = 100;
                            GameScreen2.this.updatePhase();
                            break;
                        default:
                            animStep = 0;
                            super.step = 0;
                            break;
                    }
                }
                // Flag timers run every loading tick, even while fading.
                GameCanvas.updateFlagTimers(elapsedMs);
                break;

            case 3:
                // cameraX is reused here as a 3000 ms duration. offsetY grows by 52 per ms
                // (3407872 is 52.0), for example 78000 at 1500 ms, and the state moves to 4 once
                // the time is reached.
                cameraX = 3000;
                boardOffsetX = GameScreen2.this.currentPosition();
                elapsed += elapsedMs;
                if (elapsed < cameraX)
                {
                    offsetY = FixedMath.multiply(FixedMath.clamp(0, cameraX, elapsed), 3407872);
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
                // units per 1024 ms. For example, 16 ms gives sc = 1024 (1/64), and frameShift
                // moves 240 / 64 = 3.75 units.
                int sc = elapsedMs << 6;
                // Replays frameSkip when the dialog has finished playing frame 218, or when it
                // shows any frame other than 218 or frameSkip.
                boolean dialogVisible =
                        (dialog.frame == 218 && !dialog.active) ||
                                (dialog.frame != 218 && dialog.frame != frameSkip);
                if (dialogVisible)
                {
                    dialog.play(frameSkip, true, true);
                }

                dialog.advance(elapsedMs);

                // Phases: 0 slides frameShift up to 0, 1 slides frameHold up to 0, 2 waits for
                // another caller, 3 slides frameHold out to its minimum. Phase 4 waits for the
                // dialog to go inactive, then slides frameShift to -frameRepeat and moves to the
                // next phase.
                switch (phaseIndex)
                {
                    case 0:
                        frameShift += FixedMath.multiply((short) 240 << 16, sc);
                        if (frameShift >= 0)
                        {
                            frameShift = 0;
                            phaseIndex = 1;
                        }
                        break;

                    case 1:
                    {
                        int speed = (screenState == 7) ? 96 << 16 : 500 << 16;
                        frameHold += FixedMath.multiply(speed, sc);
                        if (frameHold >= 0)
                        {
                            frameHold = 0;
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
                        frameHold -= FixedMath.multiply(speed, sc);
                        if (frameHold < minPos)
                        {
                            frameHold = minPos;
                            phaseIndex = 4;
                        }
                        break;
                    }

                    case 4:
                        if (!dialog.active)
                        {
                            frameShift -= FixedMath.multiply((short) 240 << 16, sc);
                            if (frameShift < -frameRepeat)
                            {
                                frameShift = -frameRepeat;
                                GameScreen2.this.updatePhase();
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

                    // redrawDelay counts down only while non-negative, so a negative value means
                    // the delay has expired.
                    if (redrawDelay >= 0)
                        redrawDelay -= elapsedMs;

                    switch (mode)
                    {
                        case 1:
                            // 245760 is 3.75 in 16.16.
                            if (car.isGrounded() && car.getPosY() < 245760)
                                changeMode(2);
                            break;
                        case 2:
                            if (canAdvance && redrawDelay < 0)
                                changeMode(3);
                            break;
                        case 3:
                            if (redrawDelay < 0)
                            {
                                // The step ends only once burstDelay is 0; until then an even
                                // aimAngle is forced to 3.
                                if (burstDelay == 0)
                                    changeMode(4);
                                else if ((aimAngle & 1) == 0)
                                    aimAngle = 3;
                            }
                            break;
                        case 4:
                            if (canAdvance && redrawDelay < 0)
                                changeMode(5);
                            break;
                        case 5:
                            if (canAdvance && !hazardSprite.isIdle())
                                changeMode(6);
                            break;
                        case 6:
                            if (canAdvance && redrawDelay < 0)
                            {
                                nextStage = 1;
                                updatePhase();
                            }
                            break;
                    }

                    int sc = elapsedMs << 6;
                    // State 0 raises boostAmount to 0 at 70 units per 1024 ms. State 2 lowers it
                    // to a floor of -35.0. Other states leave it unchanged.
                    switch (boostState)
                    {
                        case 0:
                            boostAmount += FixedMath.multiply(70 << 16, sc);
                            if (boostAmount > 0)
                            {
                                boostAmount = 0;
                                boostState = 1;
                            }
                            break;

                        case 2:
                            boostAmount -= FixedMath.multiply(70 << 16, sc);
                            if ((boostAmount >> 16) <= -35)
                            {
                                boostAmount = -(35 << 16);
                                // This repeats every tick while the amount sits at the floor and a
                                // target is set.
                                if (boostTarget != -1 && state == 6)
                                {
                                    flushMessage();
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
                    if (bonus2 > 0)
                        drainBonus(elapsedMs);
                    else
                        GameScreen2.this.updatePhase();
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
                canvas.pollInput();
                if (canvas.isGameOver())
					GameCanvas.showMessage(0, 6);
                else if (canvas.isRacing())
                {
                    if (screenState == 6 && boostLocked)
                        GameCanvas.showMessage(0, 22);
                    else if (doneFlag)
                        GameCanvas.showMessage(0, 23);
                    else if (scene.isFlagD())
						GameCanvas.showMessage(0, 21);
                    else if (!scene.isHintShown())
						GameCanvas.showMessage(0, 21);
                    else
                    {
                        scene.setHintShown(false);
                        scene.setSceneLocked(true);
                        canvas.saveSettings();
						GameCanvas.showMessage(0, 20);
                    }
                }
                else
					GameCanvas.showMessage(0, 6);
                break;
        }

        // bonusTimer can go below 0 by up to one frame's time.
        if (bonusTimer > 0)
            bonusTimer -= elapsedMs;
        GameScreen2.this.updateTimers(elapsedMs);
    }

}
