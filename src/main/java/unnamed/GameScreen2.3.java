package unnamed;
import javax.microedition.lcdui.Image;

final class GameScreen2 extends BaseScreen
{
    private static final int[] cellOverlay = new int[4];
    private static RandomSource matrix = new RandomSource();
    private static int startMargin = 36;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int trackWidth = 280;
    private static int trackOffset;
    private static int collisionPad = 50;
    private static int scrollX;
    private static int scrollY;
    private static int scrollLimit;
    private static int bottomBound = 1310720;
    private static int ySkip = 212321;
    private static int bandCellWidth = 154415;
    private boolean boostActive;
    private static short[] tileIds;
    private static short[] tileXs;
    private static short[] tileYs;
    private static final int fixedScale = FixedMath.div(65536, FixedMath.mul(131, 4194304));
    /**
     * This array is parallel to keyCodes entry for entry, and both must keep the same length.
     */
    private static final short[] keyFrameA = { 136, 135, 134, 133, 131, 137, 138, 139, 140 };
    private static final short[] keyCodes  = { -1,  105, 104, 103, 102, 106, 107, 108, -1 };
    private static final int[][] mountainColors =
            {
                    { 8998455, 8537657, 8077637, 7683149, 7157841, 6764373 },
                    { 9281975, 8690355, 8296370, 7574196, 7048626, 6391471 },
                    { 12508411, 11588083, 10733549, 9945065, 8893410, 7710426 },
                    { 3245269, 3047631, 2849995, 2652357, 2520256, 2256568 }
            };
    private Image tileImage;
    private int[] laneHeights;
    private int   colorA;
    private int   segmentCount;
    private int   bandCount;
    private int[] bandData;
    private int[] colCounts;
    private int[] bufferB;
    private int[] bufferC;
    private int   cursorRow;
    private int   angleSweep;
    private int[] fogTable;
    private int   cameraZoom;
    private int[] colorB;
    private int[] shiftTable;
    private int   frameCounter = 0;
    private int   markerX      = 0;
    private Actor2 infoPanel;
    private int aimAngle;
    private int ammo;
    private boolean paused = false;
    private int levelTime  = 0;
    private int bestTime   = 0;
    private Actor2 ballActor;
    private Actor2 keyButtonShield;
    private Actor2 keyButtonFire;
    private Actor2 keyButton2;
    private Actor2 buttonDrop;
    private Actor2 wheelAnim;
    private Actor2 actionIconB;
    private Actor2 actionIcon;
    private Actor2 keyButtonMenu;
    private short markerCache;
    private short animCache;
    private int state;
    private boolean boostLocked = false;
    public int raceScore;
    private int raceMode;
    private byte animFrame;
    /**
     * These are reused as bounds buffers for every contact test instead of being allocated per
     * pair.
     */
    private int[] stackA = new int[4];
    private int[] stackB = new int[4];
    private int[] cameraOffset2 = { 0, 0, 0 };
    private Actor car;
    private Actor[] blocks;
    private Actor[] activeUnits;
    private Actor[] checkpoints;
    private int     energy2;
    private boolean locked;
    private Board board;
    private int[] boardOffsets;
    private int boostTimer;
    private int cameraTargetY;
    private int cameraVelocityX;
    private int swipeGain;
    private int cameraShake;
    private int cameraLimitX;
    private int cameraLimitY;
    private int cameraAnchor;
    private int flashCount;
    private Actor focusSprite;
    private int   focusTimer;
    private int   focusHold;
    private int   focusState;
    private int   activeEntityCount;
    private short progress;
    private Actor[] entities = new Actor[4];
    private int boostCharges;
    /**
     * -1 means no intro sequence is running. The values 0 to 2 are its phases.
     */
    private byte gravityDir = -1;
    private Actor2 bridgeActor;  // intro animation; racing starts once it has stopped
    private int idleTicks;
    private int shakeTimer;
    private boolean dirty;
    private static final int[] scaleTable = { 0, 65536, 78643, 91750 };
    private int angleX;
    private int aimSpeed;
    private int aimRange;
    private boolean aimLocked;
    private int requiredProgress;
    private int burstSpeed;
    private int ambienceLeft;
    private int bonus2;
    private boolean bonusActive;
    private int lastCheckpoint = -1;
    private int bonusTimer2;
    private int bonusDelay;
    private int bonusDir;
    private int bonusSign;
    private boolean canDoubleJump;
    private boolean isInvincible;
    private boolean bonusStarted;
    private int bonusPhase;
    private int raceResult;

    private void update(int ticks)
    {
        // This is a copy of raceMode taken before anything else in this tick runs. The mode checks
        // below use this copy, not a fresh read of raceMode.
        int previousState = this.raceMode;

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
                        bridgeActor.tick(ticks);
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

        if (bonus2 > 0) drainBonus(ticks);

        if (previousState == 3) {
            if (state == 6) {
                boostTimer -= ticks;
                if (boostTimer <= 0) {
                    boostTimer = 0;
                    if (progress < requiredProgress) {
                        raceResult = 2;
                        updatePhase();
                    }
                }
            }
        } else if (previousState == 5) {
            int sz = FixedMath.mul(blocks[1].getSize(), 71670);
            if (sz > (50 << 16)) {
                raceResult = 1;
                updatePhase();
            } else if (sz < -(50 << 16)) {
                raceResult = 2;
                updatePhase();
            }
        }

        if (raceResult != 0) {
            ammo += ticks;
            if (ammo < 2000) {
                aimAngle = classifyDelta(ammo << 6);
                car.setFlag(1024);
            } else {
                updatePhase();
            }
        }

        if (state != 6) return;

        // Spawning of other racers along the track
        int      scaledTicks  = ticks << 6;
        MtxScene canvas       = drawer;
        boolean  playerIsLeft = (angleX & 1) != 0;
        int      playerDir    = car.getHeading();
        int      playerSpeed  = car.getSpeed();

        // scaledTicks is ticks << 6, which is time as a 16.16 fraction. 16 ticks give 1024, that
        // is 1/64. Every rate below is multiplied by it, so movement does not depend on frame
        // length.
        int playerMoved     = FixedMath.mul(playerSpeed, scaledTicks);
        Board track         = car.getBoard();
        // Looks up the track segment at heading plus 10.0 (10 << 16).
        int playerCellRaw   = track.segmentAt(playerDir + 10 * 65536);
        int playerCellIdx   = track.segmentIndex(playerCellRaw);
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
                findFreeRacer(7, -1, playerCellRaw, -72089 + canvas.randomInt(0, 52428));
                aimSpeed = randomDelayA(1500, 10000);
                aimRange = randomDelayB(786432, 5324800);
            }
        }

        // Camera steering
        int dir              = car.getTilt();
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
        int leftWall  = car.getLeft();
        int rightWall = car.getRight();
        boolean atRightWall = camTarget > 0 && worldX >= rightWall;
        boolean atLeftWall  = camTarget < 0 && worldX <= leftWall;
        if (atRightWall || atLeftWall) {
            // Pushing further into a wall shrinks the target to 0.7 of itself each frame. 65536
            // becomes 45875.
            camTarget = FixedMath.mul(camTarget, 45875);
        }

        this.cameraTargetY = camTarget;

        this.cameraVelocityX = -(camTarget >> 3);
        car.integrate();

        // Lateral movement of the player's car
        int steerMove;
        if (this.bonusActive) {
            // In bonus mode the lateral step follows bonusDir alone. Camera steering and lean are
            // ignored.
            steerMove = FixedMath.mul(1966, this.bonusDir);
        } else {
            int camSteer    = FixedMath.div(this.cameraTargetY, this.cameraLimitX);
            int playerTilt  = car.getTilt();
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
        // When the input flag agrees with the turn direction, the lean is scaled by swipeGain ×
        // 0.8.
        if (moveDir < 0 && this.hasFlag(1) || moveDir > 0 && this.hasFlag(2)) {
            swipeFactor = FixedMath.mul(FixedMath.mul(swipeFactor, this.swipeGain), 52428);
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
                int slotToAdd   = canvas.randomInt(0, activeEntityCount - 1);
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
                            actionIconB.active = true;
                            buttonDrop.play(132, true, false);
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
                            actionIconB.tick(ticks);
                            break;
                        }
                        case 2: {
                            actionIconB.tick(ticks);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        // Boost energy
        if (car.isMoving() && !locked && boostCharges > 0) {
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
            if (Settings.toggles[1]) {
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
                car.setFrozen(false);
            }
        }

        int steerAmount = car.getTilt();
        boolean boostAvailable = car.isMoving() && !boostActive;
        // Boost lights up above 0.6 tilt (39321).
        boolean boostLitUp     = (boostAvailable && steerAmount > (65536 * 6 / 10)) || boostActive;
        // Buttons are switched on without a tick on that frame. They are ticked on later frames
        // while they stay shown.
        if (boostAvailable && !keyButtonMenu.active) {
            keyButtonMenu.active = true;
        } else if (!boostAvailable && keyButtonMenu.active) {
            keyButtonMenu.active = false;
        } else if (boostAvailable) {
            keyButtonMenu.tick(ticks);
        }

        if (boostLitUp && !keyButton2.active) {
            keyButton2.active = true;
        } else if (!boostLitUp && keyButton2.active) {
            keyButton2.active = false;
        } else if (boostLitUp) {
            keyButton2.tick(ticks);
        }

        if (boostAvailable) {
            // Jitter grows with the tile index, capped at 192.0. An input of 65536 shifted up by 6
            // gives ±512 after the >> 13, and the cap gives ±1536.
            int energyFraction = FixedMath.clamp(0, 12582912, car.getTileIndex() << 6);
            for (int cb = 0; cb < 3; cb++) {
                cameraOffset2[cb] = canvas.randomInt(-(energyFraction >> 13), (energyFraction >> 13));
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
                if (car.isOnGround() && !car.isLocked() && car.getTilt() < 13107) {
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

        if (offTrack && !keyButtonFire.active) {
            keyButtonFire.active = true;
        }
        if (tipping && !offTrack && !keyButtonShield.active) {
            keyButtonShield.active = true;
        }

        if (!offTrack && keyButtonFire.active) {
            keyButtonFire.active = false;
        }
        // Off-track takes priority, so the shield indicator is hidden whenever fire is shown.
        if ((!tipping || offTrack) && keyButtonShield.active) {
            keyButtonShield.active = false;
        }

        keyButtonShield.tick(ticks);
        keyButtonFire.tick(ticks);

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
            drawer.pressButton(9);
        }

        updateRankings(ticks);

        // The collision pass below only compares a racer with its next array neighbours. That only
        // finds nearby racers because this sort runs first, every frame, before that pass.
        sortRacersByDistance();

        if (checkpoints != null) {
            sortRacersByRank();
        }

        // Collisions between racers: each racer is tested against the next three active ones
        MtxScene natCanvas = drawer;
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
                    if (a.getSize() <= DEFER_MAX && b.getSize() <= DEFER_MAX) {
                        int dx = a.crossX(b);
                        // Only pairs with crossX in 0..0.9 and a lateral gap of at most 0.9 go on
                        // to the full bounds test.
                        if (dx <= 58982 && dx >= 0) {
                            int dy = Math.abs(a.relativeY(b));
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
                    left.setSolid(true);
                    right.setSolid(true);
                    int height         = drawer.getLaneGap(right.getLane());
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
                    if (left == player && raceMode == 4) {
                        advanceScroll(right.getLane());
                    }
                } else {
                    int leftWidth   = left.getLaneHeaderA();
                    int leftLength  = left.getLaneHeight1();
                    int rightWidth  = right.getLaneHeaderA();
                    int rightLength = right.getLaneHeight1();
                    int spacing     = board.getSpacing();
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

                    left.setSolid(true);
                    right.setSolid(true);

                    if ((left.isEdge() || right.isEdge()) && !ballActor.active) {
                        // Precedence makes this the average of the two Y values: (left.getY() +
                        // right.getY()) >> 1.
                        levelTime = left.getY() + right.getY() >> 1;
                        if (left.isEdge()) {
                            this.paused = true;
                            this.bestTime = right.getX() - 12;
                        } else if (right.isEdge()) {
                            this.paused = false;
                            this.bestTime = right.getX() - 12;
                        }
                        ballActor.play(112, true, false);
                        ballActor.active = true;
                    }

                    // The shifts apply to the sums, because + binds tighter than >>. The test
                    // reads as |lateral gap| < (leftWidth + rightWidth) / 2 and |track gap| >
                    // (leftLength + rightLength) / 2.
                    if (Math.abs(right.getPosY() - left.getPosY()) < leftWidth + rightWidth >> 1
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
                            if (drawer.randomPercent() < 40) {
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
                                if (!Settings.toggles[2]) {
                                    // && binds tighter than ||, so the last clause is bonusActive
                                    // || (type 1 && player speed > 7.5). The lane 8/9 and kind 6/7
                                    // exclusions always apply.
                                    boolean fatal = right.getLane() != 8 && right.getLane() != 9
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
                                    right.setHeading(left.getHeading() + (left.getExtent() + 6553));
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
                                right.setHeading(left.getHeading() + (left.getExtent() + 6553));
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
                            right.setHeading(left.getHeading() + (left.getExtent() + 6553));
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
                        if (flanker != null && drawer.randomPercent() < 40 && flanker.getSpeed() > 327680 && impact < 2) {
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
                a.endFrame();
                b.endFrame();
            }

            // Link the racer to the ones it is following
            int bOffset = 0;
            int openGap = 0;
            if (a.hasFlag(1) && a.getSize() < 196608 && (a.getBlockedBy() == null || a.getAhead() == null) && a.hasFlag(14)) {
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
                            int dx = a.crossX(ahead);
                            int dy = Math.abs(ahead.relativeY(a));
                            // The follow window is -0.9 to 6.4 along crossX and under 0.8
                            // sideways. The first match or a closer one replaces the current link.
                            if (dx > -58982 && dx < 419430 && dy < 52428) {
                                if (a.hasFlag(12)) {
                                    if (!ahead.hasFlag(12) && !ahead.isEdge()) {
                                        if (ahead.hasFlag(2)) {
                                            int dey = Math.abs(a.relativeY(ahead));
                                            if (a.getAhead() == null) {
                                                a.attachLeft(ahead);
                                                openGap = dey;
                                            } else if (dey < openGap) {
                                                a.attachLeft(ahead);
                                                openGap = dey;
                                            }
                                        }
                                    } else if (a.getBlockedBy() == null) {
                                        a.attachRight(ahead);
                                        bOffset = dy;
                                    } else if (dy < bOffset) {
                                        a.attachRight(ahead);
                                        bOffset = dy;
                                    }
                                } else if (a.hasFlag(2)) {
                                    a.attachRight(ahead);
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
                    int dx = behind.crossX(a);
                    int dy = Math.abs(behind.relativeY(a));
                    if (dx > 0 && dx < 419430 && dy < 52428) {
                        a.attachRight(behind);
                        break;
                    }
                }
            }
        }

        if (bonusActive) {
            bonusTimer2 -= ticks;
            if (bonusTimer2 <= 0) {
                bonusTimer2 = 300;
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
                if (!Settings.toggles[0]) {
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
                if (Math.abs(by) >= (1 << 16) || cara.getSpeed() < 163840 || cara.isInBounds()) {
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
        // This uses the cameraZoom from the previous frame. The value is only recomputed after the
        // background has been advanced.
        if (this.cameraZoom != 0 && this.car.getSpeed() > 0) {
            int angleWindow = FixedMath.mul(this.cameraZoom << 12, this.car.getTilt());
            this.advanceBackground(FixedMath.mul(angleWindow, scaledTicks4));
        }

        this.cameraZoom = this.computeZoom();
        this.sortRacersByRank2();
        this.angleSweep = this.computeSweep();
        if (!this.car.isIdle() || this.car.getSpeed() != 0) {
            this.infoPanel.tick(ticks);
            this.actionIcon.tick(ticks);
        }

        if (this.wheelAnim.active && this.car.getSpeed() > 0) {
            // The wheel advances by tilt × ticks / 32768, so full tilt over 16 ticks gives 32.
            int tiltNorm = FixedMath.mul(this.car.getTilt(), ticks << 16) >> 15;
            this.wheelAnim.tick(tiltNorm);
        }

        if (this.ballActor.active) {
            this.ballActor.tick(ticks);
        }
        if (this.buttonDrop.active) {
            this.buttonDrop.tick(ticks);
        }

        // The shake power is capped at 0.5, which limits the offsets to ±4.
        if (this.shakeTimer > 0) {
            this.shakeTimer -= scaledTicks;
            this.shakeTimer = Math.max(0, this.shakeTimer);
            int shakePower = FixedMath.clamp(0, 32768, this.shakeTimer);
            for (int cs = 0; cs < 3; cs++) {
                // The unary minus is applied before the arithmetic shift, so the lower bound
                // rounds toward minus infinity. shakePower 100 gives a range of -1..0. While
                // shaking, this overwrites any boost jitter written into cameraOffset2 earlier in
                // this frame.
                this.cameraOffset2[cs] = drawer.randomInt(-shakePower >> 13, shakePower >> 13);
            }
        }

        updateBoard();
    }
}
