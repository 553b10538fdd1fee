package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race screen state. Positions, distances and angles are 16.16 fixed point, where 65536 is 1.0.
 */
final class RaceScreen extends BaseScreen
{
    private static final int[] scratchSlots = new int[4];
    private static int baseSpeed = 36;
    private static int selectIndex;
    private static int scrollOffset;
    private static int viewLeft;
    private static int viewTop;
    private static int viewWidth = 280;
    private static int viewHeight;
    private static int horizonY = 50;
    private static int cursorX;
    private static int cursorY;
    private static int blinkTimer;
    private static int fadeLevel;
    private static int maxSpeed = 1310720;
    private static int accelRate = 212321;
    private static int brakeRate = 154415;
    private boolean started;
    private static short[] curveTable;
    private Image overlayImage;
    private int[] rowOffsets;
    private int offsetY;
    private int offsetZ;
    private int cameraHeight;
    private int[] markerCache;
    private int animFrame;
    private int gap;
    private int[] animCache;
    private Image backgroundImage;
    private int bgScrollX = 0;
    private int bgScrollY = 0;
    private int gridCursorPrev = 0;
    private static final int fixedScale = FixedMath.div(65536, FixedMath.mul(131, 4194304));
    private int[] heightMap = null;
    private int targetSteer;
    private int killStreak = 0;
    private int missCount = 0;
    private boolean paused = false;
    private static final short[] keyCodes = new short[]{-1, 105, 104, 103, 102, 106, 107, 108, -1};
    private static final short[] keyCodes2 = new short[]{116, 115, 114, 113, 121, 117, 118, 119, 120};
    private static final int[][] palette = new int[][]{{8998455, 8537657, 8077637, 7683149, 7157841, 6764373}, {9281975, 8690355, 8296370, 7574196, 7048626, 6391471}, {12508411, 11588083, 10733549, 9945065, 8893410, 7710426}, {3245269, 3047631, 2849995, 2652357, 2520256, 2256568}};
    private Sprite buttonRight;
    private static int activeRacers;
    private boolean boostLocked = false;
    private int screenState;
    private byte lapMode;
    private int finishSegment;
    private int startPhase;
    private int currentAngle;
    private Actor car;
    private Actor[] blocks;
    private int[][] frameTable;
    private Actor[] activeUnits;
    private Actor[] checkpoints;
    private Actor enemyA;
    private Actor chaserRacer;
    private Actor coinSprite;
    private Actor exitSprite;
    private int bestLapTime;
    private byte difficultyKind;
    private int bonusTimer;
    private int lastLapTime;
    private Board board;
    private int targetVelocityY;
    private int cameraVelocityY;
    private short lastRow;
    private short lastSlot;
    private byte gravityDir = (byte)-1;
    private Sprite bridgeActor;
    private int idleTicks;
    /**
     * fillRacerBounds reads these three tables as four bounds offsets each, one table per group of
     * actor kinds.
     */
    private static final int[] angleSinTable = new int[]{-29491, -9830, 29491, 9830};
    private static final int[] angleCosTable = new int[]{-9830, -9830, 9830, 9830};
    private static final int[] angleStepTable = new int[]{-22937, -16384, 22937, 16384};
    private int angleX;
    private int angleY;
    private boolean dirty;
    private int aimY;
    private int aimDistance;
    private int aimAngle;
    private boolean aimLocked;
    private boolean aimReady;
    private int burstCount;
    private int burstDelay;
    private int burstIndex;
    public int bossLevel;
    private int bonus2;
    private int bonusType;
    private boolean bonusActive;
    private int nextStage;

    private void updateCamera()
    {
        Board _b = this.board;
        // The reference point is 0.8 units (52428) behind the car, wrapped by one track length
        // when it falls below zero.
        this.killStreak = this.car.getPosition() - 52428;
        if (this.killStreak < 0)
        {
            this.killStreak += _b.getTrackLength();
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
        int sum = FixedMath.mul(this.car.getOffset(), curveTable[32] << 15) + 32768;
        int curve = FixedMath.mul(sum, 52428) >> 16;
        int acc = activeRacers * curve;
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
            this.markerCache[s] = (sa >> 4) + off;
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
        int pos = this.killStreak;
        int idx = this.missCount;
        int lastSeg = _b.getSegmentCount();
        int len = _b.getSegmentStart(idx + 1) - pos;
        if (len < 0)
        {
            len += _b.getTrackLength();
        }
        // While the current segment ends inside the remaining window, its whole remaining length
        // is added and the walk steps to the next segment. The last segment adds only what is left
        // of the window.
        while (len < segH)
        {
            int nextLen = _b.getSegmentStart(idx + 1) - pos;
            if (nextLen < 0)
            {
                nextLen += _b.getTrackLength();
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
                pos -= _b.getTrackLength();
            }
            len = _b.getSegmentStart(idx + 1) - pos;
            if (len < 0)
            {
                len += _b.getTrackLength();
            }
        }
        int curve = _b.getSegmentCurve(idx);
        n += curve * (segH >> 11);
        return n;
    }

    private void drawHud(Graphics g)
    {
        int ppy = ScreenMetrics.scale(144, 0);
        int cur = -(ppy << 16);
        int tgt = baseSpeed << 16;
        int t = FixedMath.ramp(0, 1250, this.idleTicks);
        int d = FixedMath.mul(t, tgt - cur);
        // The shift applies to the whole sum, because + binds tighter than >>, so this is (cur +
        // d) >> 16. d moves the result from -ppy towards baseSpeed by the fraction t.
        int by = cur + d >> 16;
        this.bridgeActor.drawAt(g, activeRacers, by);
    }

    private void fillRacerBounds(Actor so, int[] out)
    {
        int cx = this.board.laneToX(so.getLane());
        int cy = so.getOffset();
        int[] b = null;
        if (so.testFlag(1))
        {
            b = this.app.getBounds(so.getSpriteIndex());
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
        if (this.angleX > 0)
        {
            return;
        }
        // This runs only while angleX is not positive. The input is clamped to [0, 1.0] before
        // being scaled by 3276 (about 0.05).
        v = Math.min(65536, Math.max(0, v));
        this.angleX = 32768;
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
        // targetSteer is refreshed only while nextStage is 0.
        if (this.nextStage == 0)
        {
            this.targetSteer = this.classifyDelta(FixedMath.normalizeAngle(this.startPhase - this.currentAngle));
        }
    }

    @Override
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
            if (!this.blocks[i].isAlive())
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
                if (p.isPlayerType())
                {
                    p.setMinX(this.app.getMinSpeed());
                    p.setMaxX(this.app.getMaxSpeed());
                    p.setMinY(this.app.getStartAngle());
                    p.setMaxY(this.app.getEndAngle());
                }
                else if (p.testFlag(1))
                {
                    int sp = p.getSpriteIndex();
                    p.setMinX(this.app.getLeftBound(sp));
                    p.setMaxX(this.app.getRightBound(sp));
                    p.setMinY(this.app.getTopBound(sp));
                    p.setMaxY(this.app.getBottomBound(sp));
                }
                p.setTarget(viewX, viewY);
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
        int v = this.app.randomInt(1500, 10000);
        return FixedMath.mul(v, this.aimDistance);
    }

    private final int randomDelayB(int minK, int maxK)
    {
        int v = this.app.randomInt(minK, maxK);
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
            if (so.isAlive())
            {
                int prevPos = so.getPosition();
                // Once the car is retired, only the car itself and actors no more than 0.8 units
                // behind it keep ticking.
                if (!this.car.isRetired() || so == this.car || so.getDistance() >= -52428)
                {
                    so.tickActor(delta);
                    // tickActor may end the actor, so it is checked again before its new position
                    // is used.
                    if (so.isAlive())
                    {
                        int newPos = so.getPosition();
                        // A lap counts when lapMode bit 1 is set and the position wrapped (prev >
                        // new), or when bit 2 is set and finishSegment is reached. This applies
                        // only with difficultyKind > 0 and only to outer actors that are not
                        // retired.
                        if (this.difficultyKind > 0 && so.isOuter() && !so.isRetired() && ((this.lapMode & 1) != 0 && prevPos > newPos || (this.lapMode & 2) != 0 && newPos >= this.finishSegment))
                        {
                            so.clearPath();
                            int cur = so.getRank();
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
                                        if (cp.isPlayerType())
                                        {
                                            this.nextStage = 2;
                                            this.updatePhase();
                                        }
                                        else {
                                            cp.resetCooldown();
                                            if (this.burstIndex > 1)
                                            {
                                                TextBuffer buf = GameCanvas.allocText();
                                                this.app.appendNumber(buf, this.burstIndex);
                                                GameCanvas.appendText(buf, " ");
                                                this.app.appendChar(buf, 239);
                                                this.applyEntry(buf);
                                                GameCanvas.freeText(buf);
                                            }

                                        }

                                    }

                                }

                            }
                            // off is the place clamped to [1, difficultyKind]. A rank of -1 also
                            // gives 1.
                            int off = cur + 1;
                            if (off == 0)
                            {
                                off = 1;
                            }
                            else if (off > this.difficultyKind)
                            {
                                off = this.difficultyKind;
                            }

                            if (this.screenState != 0 && this.screenState != 2 || cur > 0)
                            {
                                so.setScore(so.getBaseLap() + so.getLapTime());
                            }

                            if (cur >= this.difficultyKind)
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
                                        // The timer is 1000 when off equals difficultyKind, and
                                        // 1500 otherwise.
                                        this.bonusTimer = off == this.difficultyKind ? 1000 : 1500;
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
                                                if (this.lastSlot < this.app.getLastSlotLimit())
                                                {
                                                    this.nextStage = 2;
                                                    this.updatePhase();
                                                }
                                                else{
                                                    this.nextStage = 1;
                                                    this.updatePhase();
                                                }

                                                break;
                                            case 6:
                                                if (this.car.getIndex() == 0)
                                                {
                                                    this.nextStage = 1;
                                                    this.updatePhase();
                                                }
                                                else {
                                                    this.nextStage = 2;
                                                    this.updatePhase();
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

                        if (!so.isPlayerType())
                        {
                            int dist = so.getDistance();
                            // An actor counts as near when it is within 10.0 units either way.
                            so.setNear(Math.abs(dist) < 655360);
                            if (so.testFlag(4))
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
                            if (so.isOuter())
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
                            if (so.testFlag(1))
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

                        if (so.isPlayerType())
                        {
                            this.updateRacerSteer(delta);
                            if (this.screenState == 3 && this.lastRow == this.burstCount && this.bonus2 == 0)
                            {
                                this.nextStage = 1;
                            }
                        }

                        so.setActive(false);
                    }

                }

            }
            ++i;
        }
        // Each of these stays null when no actor qualified on that side.
        this.enemyA = nearTop;
        this.chaserRacer = nearBottom;
        this.coinSprite = farTop;
        this.exitSprite = farBottom;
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
        int cursor = this.gridCursorPrev;
        int start = cursor;
        int[] e = this.frameTable[cursor];
        int sx = curveTable[idxA] << 15;
        int dx = hmap[idxA];
        int tz = this.wrapDistance(baseZ, e[2]);
        // The walk stops at once if the entry at the cursor is already at or beyond heightMap[0],
        // and the cursor is kept for the next call.
        if (tz >= this.heightMap[0])
        {
            this.gridCursorPrev = cursor;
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
            tz = this.wrapDistance(baseZ, e[2]);
        }
        // This is saved so the next call resumes where this walk stopped.
        this.gridCursorPrev = cursor;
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
                int cu = t[j].getRank();
                int cd = t[j + 1].getRank();
                // With lapMode bit 1 set, actors are ordered by rank and ties are broken by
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
