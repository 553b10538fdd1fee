package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen2 extends BaseScreen {

    private static final int[] cellOverlay = new int[4];
    private static int cellHeight = 36;
    private static int bonus3;
    private static int frameCount;
    private static int combo;
    private static int extentY;
    private static int holdTimer;
    private static int crashTimer = 280;
    private static int centerX;
    private static int cursorRow;
    private static int baseY;
    private static int frameCounter;
    private static int bottomBound;
    private static int MAX_FORWARD_SPEED = 0x00140000;
    private static int turnLimit = 212321;
    private static int turnRate = 154415;

    private boolean boostActive;

    private static short[] curveTableB;
    private static short[] curveTable2;
    private static final short[] keyFrameA = {
        136, 135, 134, 133, 131, 137, 138, 139, 140
    };

    private static final short[] keyCodes2 = {
        116, 115, 114, 113, 121, 117, 118, 119, 120
    };

    private static final short[] frameIndexes = {
        96, 95, 94, 93, 101, 97, 98, 99, 100
    };

    private static final short[] keyFrameE = {
        125, 124, 123, 122, 130, 126, 127, 128, 129
    };

    private static final short[] colorIndexes = {
        48, 47, 46, 45, 44, 43, 42, 41
    };

    private Image tileImage;
    private int[] laneStartX;
    private int lastX;
    private int lastY;
    private int boardWidth;
    private int boardOffsetX;
    private int efX;
    private int efY;
    private int bgFrame = 0;
    private Actor2 ballActor;
    private boolean paused = false;
    private Actor2 infoPanel;
    private Actor2 buttonRight;
    private short titleId;
    private static int screenWidth;
    private int state;
    private boolean waitingForInput = false;
    private int errorFlag;
    public int mode;
    private boolean fadeDone;
    private int focusIndex;
    private short[] firstShorts;
    private short[] secondShorts;
    private int screenState;
    private Actor car;
    private int energy2;
    private int[] slotValues;
    private int cameraTargetY;
    private int focusMask;
    private short[] iconIds;
    private TextBuffer[] buttons;
    private int energy;
    private short lastSlot;
    private TextBuffer backdrop;
    private int effectSlot;
    private int animStep;
    private int bonus;
    private byte gravityDir = -1;
    private boolean aimReady;
    private int burstRange;
    private int burstPhase;
    private int[] accumX = new int[4];
    private int[] accumY = new int[4];
    private int dayTimer = 4000;
    private static int bonusA;
    private static int bonusB;
    private static int bonusC;
    private int bossHealth;
    private Actor2 ambience;
    private int ambienceLeft;
    public int bossLevel;
    private int bonusType;
    private int chainIndex;
    private int bonusValue;
    private int bonusPos;
    private int chainMiss;
    private int bonusKind;
    private boolean bonusActive;
    private int lastCheckpoint = -1;
    private int bonusWindow;
    private int bonusTimer2;
    private int bonusDir;
    private int bonusSign;
    private boolean canDoubleJump;
    private boolean isInvincible;
    private boolean bonusStarted;
    private int bonusPhase;
    private int phaseIndex;
    private int frameIdx;
    private int frameSpeed;
    private int frameLoops;
    private int frameDelay;
    private int frameSkip;
    private Actor2 dialog;
    private boolean canAdvance;

    private void drawTitle(Graphics g, int yCenter) {
        app.drawTextBlock(g, yCenter, 88, 104, 3);
        GameCanvas.drawBox(1, 88, app.getBaseline(), Graphics.HCENTER | Graphics.TOP);
    }

    private final void drawMenuList(Graphics g) {

        if (screenState == 7) {
            Graphics g2 = g;
            GameScreen2 r = this;
            GameCanvas r2 = this.app;
            int lineH = GameCanvas.getFontHeight(3) + 8;
            // The box is centered on y 104, shifted up by scaledY(240).
            int y = 104 - (r2.getPanelHeight() >> 1) - Display2.scaledY(240, 0);
            int w = 145;
            // From animStep 12 on, the screen is blacked out before the box is drawn.
            if (r.animStep >= 12) {
                Display2.setDrawColor(g2, 0);
                g2.fillRect(0, 0, r2.getWidth(), r2.getHeight());
            }
            Display2.setDrawColor(g2, 0x73);
            g2.fillRect(0 + 16, y, w, lineH);
            Display2.setDrawColor(g2, 0x72);
            g2.fillRect(0 + 16, y, w, 1);
            // One-pixel lines on the top and bottom edges of the box. The bottom line is one pixel
            // shorter.
            g2.fillRect(0 + 16, y + lineH - 1, w - 1, 1);
            GameCanvas.drawRect(g2, 0 + 15, y - 1, 15 + w + 2, y + lineH + 1);
            int cx = 88;
            int middle = y + 4;
            int tx = cx;
            int ty = middle;
            int align = 17;
            r2.drawGlyph(g2, 35, 3, tx, ty, align);

            return;
        }

        Graphics g2 = g;
        GameScreen2 r = this;
        GameCanvas r2 = this.app;
        int rowCount = r2.getRowCount();
        int lineHeight = GameCanvas.getFontHeight(rowCount);
        int top = 104 - (r2.getPanelHeight() >> 1) - Display2.scaledY(240, 0);
        if (r.animStep >= 12) {
            Display2.setDrawColor(g2, 0);
            g2.fillRect(0, 0, r2.getWidth(), r2.getHeight());
        }
        r2.drawPanel(g2, 72, 16, top, 3);
        int padding = 5;
        // Icons are left-aligned and labels right-aligned, each inset by padding from the row's
        // edges.
        int ty3 = r2.getLeftEdge() + padding;  // left
        int ty4 = r2.getBaseline();
        int ty6 = r2.getLeftEdge() + r2.getRowWidth() - padding;  // right
        int baseline2 = ty4 - 2;
        r2.drawGlyph(g2, r2.glyphFor(r2.currentIndex()), 2, 88, baseline2, Graphics.HCENTER | Graphics.TOP);

        r2.drawGlyph(g2, GameCanvas.toLabel(r.screenState), 2, 88, baseline2 + GameCanvas.getFontHeight(2), Graphics.HCENTER | Graphics.TOP);

        int ty7 = ty4 + lineHeight;
        // the rows start two lines below the heading
        int ty2 = ty7 + (lineHeight << 1);

        for (int i = 0; i < r.iconIds.length; i++) {
            int tx = ty3; // start
            int ty = ty2;

            int align = Graphics.LEFT | Graphics.TOP;
            r2.drawGlyph(g2, r.iconIds[i], rowCount, tx, ty, align);

            tx = ty6;            // right
            align = Graphics.RIGHT | Graphics.TOP;
            TextBuffer label = r.buttons[i];
            GameCanvas.drawText(label, rowCount, tx, ty, align);
            ty2 += lineHeight;
        }

    }


    public final void processKeys(int keyBits, int action) {
        if (this.app.isFading()) {
            return;
        }

        // While errorFlag is non-zero this menu consumes every key and the game states below never
        // see input.
        if (errorFlag != 0) {
            GameCanvas r2 = this.app;
            GameScreen2 r = this;

            int keys = keyBits;
            int act = action;

            switch (r.errorFlag) {
                case 1:
                    if (r.checkButtons(keys, act, 8192 | 4, 0)) {
                        // Adding length - 1 keeps the index non-negative: with length 5, index 0
                        // moves to 4. Both modulo steps require firstShorts to be non-empty.
                        r.focusIndex = (r.focusIndex + r.firstShorts.length - 1) % r.firstShorts.length;
                        return;
                    }
                    if (r.checkButtons(keys, act, 16384 | 256, 0)) {
                        GameCanvas.clearKeyBits(16384 | 256);
                        r.focusIndex = (r.focusIndex + 1) % r.firstShorts.length;
                        return;
                    }
                    if (r.checkButtons(keys, act, 0, 4)) {
                        r.setState2(0);
                        return;
                    }
                    if (r.checkButtons(keys, act, 4096 | 32, 16)) {

                        switch (r.firstShorts[r.focusIndex]) {
                            case 25:
                                r.setState2(2);
                                return;
                            case 22:
                                r.setState2(4);
                                break;
                            case 10:
                                r.setState2(5);
                                break;
                            case 7:
                                r.setState2(6);
                                break;
                            case 24:
                                r.setState2(3);
                                return;
                            case 6:
                                r.setState2(0);

                                break;
                        }
                    }

                    break;

                case 2:
                case 3:

                    r2.handleInput(keys);

                    if (r.checkButtons(keys, act, 0, 4)) {
                        GameCanvas.clearKeys();
                        r.setState2(1);
                        return;
                    }

                    break;
                case 4:

                    if (r.checkButtons(keys, act, 8192 | 4, 0)) {
                        // Same wrap as the first menu, over secondShorts, which must also be
                        // non-empty.
                        r.focusIndex = (r.focusIndex + r.secondShorts.length - 1) % r.secondShorts.length;
                        return;
                    }
                    if (r.checkButtons(keys, act, 16384 | 256, 0)) {
                        r.focusIndex = (r.focusIndex + 1) % r.secondShorts.length;
                        return;
                    }
                    if (r.checkButtons(keys, act, 0, 4)) {
                        r.focusIndex = 0;
                        r.setState2(1);
                        return;
                    }

                    short ef = r.secondShorts[r.focusIndex];

                    switch (ef) {

                        case 5:
                            if (r.checkButtons(keys, act, 4096 | 32, 16)) {
                                r.focusIndex = 0;
                                r.setState2(1);
                            }
                            break;
                        case 61:
                        case 62:
                        case 63:
                            // 102512 is 0x19070. That is the confirm bits 4096 | 32 plus 0x8010
                            // and 0x10040, the same bits tested for focusMask below.
                            if (r.checkButtons(keys, act, 102512, 16)) {
                                Connection uril = r2.getHud();

                                if (ef == 61) {
                                    if (!uril.isConnected()) {
                                        uril.setOnline(true);
                                    } else {
                                        uril.setOnline(false);
                                    }

                                } else if (ef == 62) {
                                    GameCanvas.setVibrateEnabled(!GameCanvas.isVibrateEnabled());
                                    // A 400 pulse runs right after toggling, whatever the new
                                    // setting is.
                                    r2.vibrate2(400);
                                } else if (ef == 63) {

                                    GameCanvas.setSoundOn(!GameCanvas.isSoundOn());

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

                    if (r.checkButtons(keys, act, 4096 | 32, 128)) {
                        r.setState2(0);
                        GameCanvas.setSoftKeys(0, 0);
                        r.queueState(15);
                        return;
                    }
                    if (r.checkButtons(keys, act, 0, 4 | 256)) {
                        r.setState2(1);
                    }

                    break;
                case 6:

                    if (r.checkButtons(keys, act, 4096 | 32, 128)) {
                        r.setState2(0);
                        r.queueState(1);
                        return;
                    } else if (r.checkButtons(keys, act, 0, 4 | 256)) {
                        r.setState2(1);
                    }

                    break;
            }

            return;
        }

        // 512 << 10 is 0x80000. It returns to state 1 only from states 3, 5 and 6.
        if (checkButtons(keyBits, action, 512 << 10, 1) && (state == 6 || state == 3 || state == 5)) {
            setState2(1);
            return;

        }

        if (checkButtons(keyBits, action, 0, 2048)) {
            System.out.println("inside processkeys()...ability pressed..." + state);
            if (mode == 0) {
                app.pushScreen(0);
            }
        }

        switch (state) {
            case 0:
            case 1:
                return;
            case 2:

                if (checkButtons(keyBits, action, 4096 | 32, 8)) {
                    updatePhase();
                    return;
                }
                return;
            // State 11 falls through and is handled exactly like states 4 and 7.
            case 11:

            case 4:
            case 7:

                if (checkButtons(keyBits, action, 4096 | 32, 2 | 8)) {

                    // In phases 3 and 4 the dialog is already closing, so confirm presses are
                    // ignored.
                    if (phaseIndex == 3 || phaseIndex == 4) {
                        return;
                    }

                    if (phaseIndex == 1) {
                        phaseIndex = 3;
                        // Frame 151 hides the dialog at once. Any other frame switches to the
                        // closing frame 217 instead.
                        if (frameSkip == 151) {
                            dialog.active = false;
                        } else {
                            frameSkip = 217;
                            dialog.setFrame(frameSkip, true, false);
                        }
                    } else {
                        // Each row (frameIdx) plays frameDelay loops. The last loop of the last
                        // row ends the dialog with phaseIndex 3. The soft key shows 8 on a row's
                        // final loop and 2 otherwise.
                        if (frameLoops == frameDelay - 1) {
                            if (frameIdx == frameSpeed - 1) {
                                phaseIndex = 3;
                                if (frameSkip == 151) {
                                    dialog.active = false;
                                } else {
                                    frameSkip = 217;
                                    dialog.setFrame(frameSkip, true, false);
                                }
                                GameCanvas.setSoftKeys(0, 0);
                                return;
                            } else {
                                frameIdx++;
                                layoutRow();
                                if (frameLoops == frameDelay - 1) {
                                    GameCanvas.setSoftKeys(0, 8);
                                } else {
                                    GameCanvas.setSoftKeys(0, 2);
                                }
                            }
                        } else {
                            frameLoops++;
                            if (frameLoops == frameDelay - 1) {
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
                    setState2(1);
                } else {
                    if (bonusActive) {

                        if (checkButtons(keyBits, action, 4096 | 32, 0)) {
                            checkTimer();

                        } else {

                            if (bonusTimer2 <= 0) {
                                // These are sampled only after bonusTimer2 has run out. 0x8010 and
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

                        if (!car.isOnGround()) {

                            car.setBoost(true);
                            car.setBrake(false);
                            focusMask = 0;
                            if (hasFlag(32784, keyBits)) {
                                focusMask |= 0x01;
                            }

                            if (hasFlag(65600, keyBits)) {
                                focusMask |= 0x02;
                            }

                            // jump
                            if (checkButtons(keyBits, action, 8192 | 4, 0) && energy2 > 3276800 && bonus > 0 && state == 6
                                    && !car.canJump()) {

                                car.setJumping(true);

                                boostActive = false;
                                if (screenState == 7) {
                                    switch (mode) {
                                        case 6:
                                            fadeDone = true;
                                            break;

                                    }
                                }
                            }

                            if (hasFlag(16640, keyBits)) {
                                car.setBrake(true);
                            }

                            if (checkButtons(keyBits, action, 4096 | 32, 0)) { // bonus

                                if (!bonusActive) {
                                    int speed = car.getY();
                                    // The bonus needs a non-zero gear and car.getY() of at least
                                    // 163840, which is 2.5 << 16.
                                    if (car.getGear() != 0 && speed >= 163840) {

                                        bonusActive = true;
                                        // randomPercent below 50 picks -1, so each direction has
                                        // an even chance if the value is uniform over 0..99.
                                        bonusSign = app.randomPercent() < 50 ? -1 : +1; // direction

                                        bonusDir = 0;
                                        canDoubleJump = false;
                                        isInvincible = false;
                                        bonusTimer2 = 800;
                                        bonusWindow = 300;
                                        bonusStarted = true;
                                        bonusPhase = 0;
                                        lastCheckpoint = 0;
                                        car.setJumping(false); // disable jumping during bonus
                                        car.setBoost(false);
                                        focusMask = 0;
                                        cameraTargetY = 0;
                                        app.pressButton(9);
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
                                finishLevel();
                            }
                            break;

                    }

                    return;
                }

                break;

            case 13:

                if (checkButtons(keyBits, action, 4096 | 32, 2)) {
                    updatePhase();
                    return;
                }
                return;
            case 14:

                if (checkButtons(keyBits, action, 4096 | 32, 128)) {
                    queueState(1);
                    return;
                } else if (checkButtons(keyBits, action, 512 << 10, 256)) {
                    queueState(15);
                }
                return;
        }
    }


    /**
     * True for screenStates 0, 1, 2, 5 and 6. Only these use the slow idle decay of burstRange and
     * burstPhase.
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
            a.setLeft(swapLimit);
            b.setTop(jointX);
        } else {
            a.setTop(swapLimit);
            b.setLeft(jointX);
        }
        b.setX(jointX);
    }


    private static void pushApart(Actor a, Actor b) {
        int ax = a.getX();
        int bx = b.getX();
        int dx = b.getY();
        if (!Actor.isSameSide(a, b)) {
            dx -= a.getY();
        }
        // Only the upper end is clamped, so dx never exceeds 614400 and ratio never exceeds the
        // value of 614400 / 614400. A negative dx gives a negative ratio and reverses the push.
        int clamped = Math.min(dx, 614400);
        int ratio = FixedMath.div(clamped, 614400);
        int push = FixedMath.mul(229376, ratio);
        // The push always goes from a toward b's side along x. When ax == bx, no force is applied.
        if (ax > bx) {
            a.applyForce(-push);
        } else if (ax < bx) {
            a.applyForce(push);
        }
        FixedMath.wrapAngle(a.getAngle());
        a.moveTo(0, 0);
    }

    public final void advanceScroll(int direction) {
        int step = app.getScrollStep(direction);
        effectSlot++;
        lastSlot += step;
        int t = 1;
        int total;

        // t is always 1, so bonusValue is added to the step only when bonusKind is 1.
        if (t != bonusKind) {
            total = step;
            beginPhase(total, t);
        } else {
            total = step + bonusValue;
            beginPhase(total, t);
        }

        app.applyBackdrop(lastSlot, this.backdrop);
        energy = 1530;
    }

    private final void layoutScreen() {
        GameCanvas r = this.app;
        int pw = r.getWidth();
        int ph = r.getHeight();
        int h;
        accumY[2] = Display2.scaledX(235, 0);
        accumY[3] = Display2.scaledY(235, 0);
        accumY[0] = pw;
        // The top strip ends scaledY(235) above the bottom edge. accumX copies the same origin and
        // only the cell size differs.
        accumY[1] = ph - accumY[3];

        accumX[2] = Display2.scaledX(233, 0);
        accumX[3] = Display2.scaledY(233, 0);
        accumX[0] = accumY[0];
        accumX[1] = accumY[1];
        // burstRange and burstPhase are left unchanged when screenState is 7.
        if (screenState != 7) {
            // Shift binds looser than addition, so this is (accumY[2] + accumX[2]) << 16, not
            // accumX[2] shifted alone.
            burstRange = accumY[2] + accumX[2] << 16;
            // -45 << 16. It counts back up toward 0 in updateTimers, by 30 per unit while idle
            // with gravityDir -1, or by 120 in state 6.
            burstPhase = (-45) * 65536;
        }

        Display2.fetchCell(cellOverlay, 235, 0, 0);
        bonus3 = cellOverlay[0];
        frameCount = cellOverlay[1];
        Display2.fetchCell(cellOverlay, 235, 0, 1);
        combo = cellOverlay[0];
        extentY = cellOverlay[1];
        centerX = screenWidth >> 1;
        bonusA = 6;
        h = ph - GameCanvas.getFontHeight(1);
        bonusB = h - 2;
        h = Display2.scaledX(231, 0) + Display2.scaledX(220, 0) + 2;
        bonusC = h;
        ambience = Display2.createSprite();
        ambience.setFrame(234, true, true);
        Display2.fetchCell(cellOverlay, 235, 0, 0);
        cursorRow = accumY[1];
        // baseY is the middle of the band from accumY[1] to 16 above the bottom. With ph 208 and
        // accumY[1] 160: h is 32 and baseY is 176.
        h = ph - accumY[1] - 16;
        baseY = accumY[1] + (h >> 1);
        frameCounter = 5;
        bottomBound = screenWidth - accumY[2] - 5;

    }



    public final void addFlags(int f) {
        if (f == -1) {
            // The mask 0xFFDFFCFF has every bit set except 0x100, 0x200 and 0x200000. ORing in
            // bossLevel restores whichever of 0x100 or 0x200 is current, so -1 sets all flags but
            // the inactive one of that pair and 0x200000.
            f = 0xFFDFFCFF | bossLevel;
        }
        bossHealth |= f;
    }

    private final void clearFlags(int f) {
        bossHealth &= ~f;

    }

    private final boolean testFlags(int f) {

        return (bossHealth & f) != 0;

    }

    private final void updateTimers(int delta2) {

        // States 0, 2, 3, 4, 8, 12 and 15 reset bossHealth and return early, skipping all timers
        // below. State 5 adds its flag and continues.
        switch (state) {
            case 0:
            case 2:
                bossHealth = 0;
                addFlags(0x00040000);

                return;

            case 3:
            case 4:
                bossHealth = 0;
                addFlags(0x00060000);
                return;
            case 5:
                addFlags(0x00020000);

                break;
            case 8:
            case 12:
                bossHealth = 0;
                addFlags(0x00020000);

                return;
            case 15:
                bossHealth = 0;
                return;
        }

        if (state == 13 || state == 14) {
            addFlags(0x00020000);

        }

        if (errorFlag == 0) {
            if (this.isIdleState()) {

                if (gravityDir == 0 || gravityDir == 1) {
                    if (burstRange > 0) {

                        // The delta is scaled by 64 before the multiply. Both counters stop at
                        // zero: burstRange never drops below 0 and burstPhase never rises above 0.
                        burstRange -= FixedMath.mul(70 * 65536, delta2 << 6);
                        if (burstRange < 0) {
                            burstRange = 0;
                        }
                    }

                }
                if (gravityDir == -1) {
                    if (burstPhase < 0) {

                        burstPhase += FixedMath.mul(30 * 65536, delta2 << 6);
                        if (burstPhase > 0) {
                            burstPhase = 0;
                        }
                    }
                }

            } else if (state == 6) {

                if (burstRange > 0) {
                    burstRange -= FixedMath.mul(230 * 65536, delta2 << 6);
                    if (burstRange < 0) {
                        burstRange = 0;
                    }
                    addFlags(0x00020000);
                }

                if (burstPhase < 0) {

                    burstPhase += FixedMath.mul(120 * 65536, delta2 << 6);
                    if (burstPhase > 0) {
                        burstPhase = 0;
                    }
                }

            }
        }

        addFlags(0x00000010);
        addFlags(0x00000001);

        if (errorFlag == 0) {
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
                if (energy > 0) {
                    energy -= delta2;

                }

                break;

        }

        // Bit 0x2 is cleared every frame and set again only while the ambience sprite still has
        // time left.
        clearFlags(0x00000002);
        if (bonus > 0 && ambienceLeft > 0) {
            addFlags(0x00000002);
            this.ambience.advance(delta2);
            ambienceLeft -= delta2;
            if (ambienceLeft <= 0) {
                clearFlags(0x00000002);
            }

        }

        if (state != 6 || errorFlag != 0) {
            // 525056 is 0x80300, which is 0x80000 (the same value as 512 << 10) together with both
            // bossLevel bits 0x100 and 0x200.
            clearFlags(525056);

        }

        if (car != null) {
            addFlags(0x00000004);
        }

        if (bonusType != 0) {

            chainIndex -= delta2;

            // Type 2 drifts bonusPos down at a fixed rate. Type 3 grows chainMiss each frame and
            // adds it to bonusPos, so the movement accelerates.
            switch (bonusType) {
                case 2:
                    bonusPos -= FixedMath.mul(40 * 65536, delta2 << 6);

                    break;
                case 3:
                    chainMiss += FixedMath.mul(400 * 65536, delta2 << 6);
                    bonusPos += FixedMath.mul(chainMiss, delta2 << 6);

                    break;
            }


            if (chainIndex <= 0) {

                // Type 1 lasts until chainIndex runs out, then becomes type 2 for 1500 more. Types
                // 2 and 3 end the chain and drop bonusValue.
                switch (bonusType) {
                    case 1:
                        bonusType = 2;
                        chainIndex = 1500;

                        break;
                    case 2:
                    case 3:
                        bonusType = 0;
                        chainIndex = 0;
                        bonusValue = 0;
                        break;
                }
            }

        }

    }



}
