package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen2 extends BaseScreen {
    /**
     * Shared scratch buffer for a marker's x and y. It is static, so values must be read out
     * before the next drawItem call.
     */
    private static final int[] cellOverlay = new int[4];
    private static RandomSource randomSource = new RandomSource();
    private static int baseSpeed = 36;
    private static int frameCount;
    private static int combo;
    private static int groundY;
    private static int trackWidth = 280;
    private static int centerX;
    private static int lockDelay = 50;
    private static int cursorRow;
    private static int baseY;
    private static int bottomBound;
    private static int energyCap = 1310720;
    private static int accelFixed = 212321;
    private static int angleSweep = 154415;
    private boolean boostActive;
    private static short[] curveTable;
    private static short[] curveTableB;
    private static final int unitScale = FixedMath.div(65536, FixedMath.mul(131, 4194304));
    private static final short[] keyCodes2 = {116, 115, 114, 113, 121, 117, 118, 119, 120};
    private static final int[][] palette = {{8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
            {9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
            {12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
            {3245269, 3047631, 2849995, 2652357, 2520256, 2256568}};
    private Image tileImage;
    private int[] bandData;
    private int bandCount;
    private int bandIndex;
    private int boardWidth;
    private int[] colCounts;
    private int[] bufferA;
    private int[] bufferB;
    private int[] bufferC;
    private int[] markerCache;
    private int animFrame;
    private int[] animCache;
    private int gap;
    private Image backgroundImage;
    private short[] frameSetB;
    private int enemyCount;
    private int coinCount;
    private int bandStart;
    private int panelH;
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
    private static int screenWidth;
    private int state;
    private int pendingState;
    private boolean boostLocked = false;
    private int errorFlag;
    public int mode;
    private int screenState;
    private byte regionCount;
    private byte startFlags;
    private int spawnDelay;
    private int gemCount;
    private int finishSegment;
    private int enemyPower;
    private int startPhase;
    private int currentAngle;
    private Actor car;
    private Actor[] blocks;
    private int[][] frameTable;
    private Actor[] activeUnits;
    private Actor[] checkpoints;
    private Actor chaserRacer;
    private Actor exitSprite;
    private int energy2;
    private boolean locked;
    private int bestLapTime;
    private int bestDrop;
    private Board board;
    private Region[] regions;
    private boolean[] laneDone;
    private int boostTimer;
    private int cameraTargetY;
    private int cameraVelocityX;
    private int cameraVelocityY;
    private int cameraOffset;
    private int cameraZoom;
    private int cameraShake;
    private int cameraLimitX;
    private int cameraLimitY;
    private int[] baseValues;
    private int[] deltaValues;
    private int flashCount;
    private int[] offsetBuffer = new int[2];
    private short[] iconIds;
    private TextBuffer[] buttons;
    private int effectCount;
    private int activeEntityCount;
    private short lastRow;
    private short lastSlot;
    private TextBuffer backdrop;
    private int effectSlot;
    private int clearedRows;
    private int bonusRows;
    private int animStep;
    private byte gravityDir = -1;
    private Actor2 bridgeActor;
    private int idleTicks;
    private static final int[] angleSinTable = {-29491, -9830, 29491, 9830};
    private static final int[] angleCosTable = {-9830, -9830, 9830, 9830};
    private static final int[] angleStepTable = {-22937, -16384, 22937, 16384};
    private boolean dirty;
    private static final int[] easeTable = {0, 65536, 78643, 91750};
    private int aimX;
    private int aimY;
    private int aimDistance;
    private int aimAngle;
    private int aimSpeed;
    private int aimRange;
    private int burstSpeed;
    private int[] accumX = new int[4];
    private int[] accumY = new int[4];
    public int bossLevel;
    private TextBuffer background;
    private int bonus2;
    private int bonusType;
    private int chainIndex;
    private int bonusValue;
    private int bonusPos;
    private int chainMiss;
    private int bonusKind;
    private boolean bonusActive;
    private int lastCheckpoint = -1;
    private int bonusPhase;
    private int nextStage;
    private int hazardTimer;
    private int boostAmount;
    private int[][] gridCells;

    private final void drainBonus(int amount) {
        this.bonus2 -= amount;
        // Keeps bonus2 from going below zero, so draining more than is left just empties it.
        if (this.bonus2 < 0) this.bonus2 = 0;
    }

    private final void beginPhase(int value, int kind) {
        this.bonusValue = value;
        this.bonusKind = kind;
        this.bonusPos = 4915200;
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
        int offset = Display2.frameHeight(this.app.getSpriteId(model), this.computeSteerSum(body.getSteer())) + 3;
        pos[1] = body.screenY() - offset;
    }

    private final void drawItem(Graphics graphics, Actor body) {
        int[] slot = GameScreen2.cellOverlay;
        // Only the exit sprite goes through computeSlot, which may pin it to a fixed row. Every
        // other body is drawn right above its own sprite.
        if (body == this.exitSprite) this.computeSlot(slot, body); else this.fillPosition(slot, body);
        int slotX = slot[0];
        int slotY = slot[1];
        Display2.drawFrame(graphics, 145, 0, slotX, slotY);
        if (this.screenState != 7) {
            // Ranks are zero-based and shown one-based.
            int slotIndex = body.getRank() + 1;
            TextBuffer text = GameCanvas.allocText();
            this.app.formatPosition(slotIndex, false, text);
            GameCanvas.drawText(text, 1, slotX, slotY - 2, 33);
            GameCanvas.freeText(text);
        }
    }

    private void computeSlot(int[] pos, Actor body) {
        int offsetY = cursorRow - Display2.frameHeight(145, 0);
        int deltaY = body.getLateral() - this.car.getLateral();
        // Adding 32768 before the shift rounds to the nearest integer instead of truncating.
        // curveTable needs at least 64 entries.
        int scaled = FixedMath.mul(curveTable[63] << 15, deltaY) + 32768 >> 16;
        int slotX;
        // Clamped into 0 to screenWidth-1. For example, width 240 and scaled -150 gives 120-150 =
        // -30, which becomes 0.
        if ((slotX = (screenWidth >> 1) + scaled) < 0) slotX = 0; else if (slotX >= 0 + screenWidth) slotX = 0 + screenWidth - 1;
        // Near the player's car the marker follows the body; farther back it is pinned to a fixed row.
        if (this.car.getDistance() - body.getDistance() < 52428) this.fillPosition(pos, body); else {
            pos[0] = slotX;
            pos[1] = offsetY;
        }
    }

    // Returns the index of the first region containing the point, or -1.
    private byte findLayerAt(int x, int y, int z) {
        for (byte index = 0; index < this.regionCount; ++index) {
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
            if ((cx >= check.left && cx <= check.right && cy >= check.top && cy <= check.bottom ? 1 : 0) != 0) return index;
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
            this.effectCount += timeLeft;
            if (timeLeft > 100) {
                this.car.setBoosting(true);
                this.car.setBoostPower(FixedMath.mul(timeLeft << 16, 111));
                this.boostActive = true;
            }
            if (this.screenState == 7 && this.mode == 4) {
                this.queueMessage2();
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
        this.lastRow++;
        GameScreen2 self = this;
        TextBuffer text = GameCanvas.allocText();
        self.app.setString(text, 141);
        GameCanvas.appendLiteral(text, " ");
        self.app.appendString(text, 142);
        self.applyEntry(text);
        GameCanvas.freeText(text);
    }

    /**
     * state is assigned before the switch, so the nested setState calls (1 to 3, 11 to 14) leave
     * the inner state in place.
     */
    private void setState(int newState) {
        GameCanvas app = this.app;
        this.state = newState;
        switch (newState) {
            case 0:
                GameCanvas.setCommands(0, 0);
                GameScreen2 self = this;
                self.animStep = -1;
                self.ticks = 0;
                self.bonusRows = 0;
                self.clearedRows = 0;
                self.markerCache = null;
                self.colCounts = null;
                self.bufferA = null;
                self.bufferC = null;
                self.bufferB = null;
                if (self.background != null) {
                    GameCanvas.freeText(self.background);
                    self.background = null;
                }
                if (self.backdrop != null) {
                    GameCanvas.freeText(self.backdrop);
                    self.backdrop = null;
                }
                if (self.buttons != null) {
                    // Each slot is nulled after freeing, so a later reset does not free the same
                    // buffer twice.
                    for (int index = 0; index < self.buttons.length; ++index) {
                        if (self.buttons[index] != null) GameCanvas.freeText(self.buttons[index]);
                        self.buttons[index] = null;
                    }
                }
                // Paired with finishLoading at the end of this case.
                self.app.setBusy(true);
                GameScreen2 results = this;
                GameCanvas resultsApp = this.app;
                // Modes not listed leave iconIds as set by an earlier call.
                switch (results.app.getGameMode()) {
                    case 0:
                        results.iconIds = GameCanvas.singleRaceIcons;
                        break;
                    case 1:
                        results.iconIds = GameCanvas.cupIcons;
                        break;
                    case 2:
                        results.iconIds = GameCanvas.timeTrialIcons;
                        break;
                    case 3:
                        results.iconIds = GameCanvas.challengeIcons;
                        break;
                    case 4:
                        results.iconIds = GameCanvas.duelIcons;
                        break;
                    case 5:
                        results.iconIds = GameCanvas.survivalIcons;
                        break;
                    case 6:
                        results.iconIds = GameCanvas.tutorialIcons;
                }
                if (results.iconIds != null) {
                    TextBuffer[] texts = new TextBuffer[results.iconIds.length];
                    int flagValue = resultsApp.getResultFlags();
                    int laps = GameCanvas.extractLaps(flagValue);
                    int place = GameCanvas.extractPlace(flagValue);
                    int raceTime = GameCanvas.extractTime(flagValue);
                    for (int index = 0; index < texts.length; ++index) {
                        texts[index] = GameCanvas.allocText();
                        switch (results.iconIds[index]) {
                            case 73:
                                // A non-positive value shows string 79 instead of a number. The
                                // same rule holds for every row below.
                                if (laps > 0) resultsApp.formatNumber(laps, 1, texts[index]); else resultsApp.setString(texts[index], 79);
                                break;
                            case 74:
                            case 78:
                                if (place > 0) resultsApp.formatNumber(place, 1, texts[index]); else resultsApp.setString(texts[index], 79);
                                break;
                            case 75:
                                if (raceTime > 0) {
                                    resultsApp.setText(texts[index], "");
                                    resultsApp.appendTime(texts[index], raceTime);
                                } else resultsApp.setString(texts[index], 79);
                                break;
                            case 76:
                                if (place > 0) resultsApp.formatPosition(place, false, texts[index]); else resultsApp.setString(texts[index], 79);
                                break;
                            case 77:
                                if (place > 0) resultsApp.formatScore(place, texts[index]); else resultsApp.setString(texts[index], 79);
                        }
                    }
                    results.buttons = texts;
                }
                if (results.screenState == 7) {
                    resultsApp.allocFrames(true, 145, 0, 1);
                } else {
                    // One frame is reserved per result row, plus 3.
                    resultsApp.allocFrames(true, 145, 3 + results.iconIds.length, 1);
                }
                GameCanvas.finishLoading();
                break;
            case 1:
                GameScreen2 racing = this;
                GameCanvas.setCommands(0, 0);
                GameScreen2 grid = racing;
                GameCanvas gridApp = racing.app;
                Actor[] blockList = grid.blocks;
                // Assumes blocks holds at least 20 entries.
                for (int index = 0; index < 20; ++index) {
                    if (blockList[index].isActive()) blockList[index].deactivate();
                }
                int screen = grid.screenState;
                grid.aimX = gridApp.getAimX();
                grid.aimY = gridApp.getAimY();
                grid.aimAngle = gridApp.getAimAngle();
                switch (screen) {
                    case 4:
                        grid.aimAngle = 3;
                        break;
                    default:
                        break;
                }
                int[] opponents;
                int length = (opponents = gridApp.getOpponents()).length;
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
                if ((grid.startFlags & 2) != 0) grid.car.mirror();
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
                            int slot = gridApp.randomInt(0, length - 1);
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
                        if (racer != null) racer.setStartOffset(starts[index]);
                        if ((grid.startFlags & 2) != 0) racer.mirror();
                    }
                    // The array has room for the player plus every opponent. It is allocated only
                    // once and reused afterwards.
                    if (grid.checkpoints == null) grid.checkpoints = new Actor[length + 1];
                }
                Board board2 = grid.board;
                grid.gemCount = board2.segmentLength(board2.segmentAt(grid.spawnDelay));
                grid.enemyPower = board2.segmentLength(board2.segmentAt(grid.finishSegment));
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
                grid.lastRow = 0;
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
                if (racing.screenState == 3) racing.boostTimer = racing.app.getTimeLimit() * 1000;
                racing.updateBoard();
                racing.errorFlag = 0;
                racing.mode = 0;
                racing.hazardTimer = -1;
                racing.boostAmount = -2293760;
                racing.nextStage = 0;
                racing.gravityDir = -1;
                racing.energy2 = 6553600;
                racing.locked = false;
                racing.bestLapTime = -1;
                racing.bestDrop = 0;
                GameCanvas.fillFlags(racing.laneDone, false);
                racing.cameraTargetY = 0;
                racing.cameraVelocityX = 0;
                racing.cameraVelocityY = 0;
                racing.currentAngle = 0;
                racing.flashCount = 0;
                racing.effectCount = 0;
                racing.effectSlot = 0;
                racing.lastSlot = 0;
                racing.app.formatScore(0, racing.backdrop);
                racing.activeEntityCount = 0;
                Actor2 ball = racing.ballActor;
                boolean shown = false;
                Actor2 ballB = ball;
                ball.visible = shown;
                racing.buttonStart.play(racing.frameSetB[4], true, true);
                Actor2 menu = racing.buttonMenu;
                boolean menuShown = false;
                Actor2 menuB = menu;
                menu.visible = menuShown;
                Actor2 right = racing.buttonRight;
                boolean rightShown = false;
                Actor2 rightB = right;
                right.visible = rightShown;
                Actor2 down = racing.buttonDown;
                boolean downShown = false;
                Actor2 downB = down;
                down.visible = downShown;
                Actor2 actionB = racing.actionIconB;
                boolean actionShown = false;
                Actor2 actionC = actionB;
                actionB.visible = actionShown;
                racing.reset();
                racing.resetHold();
                GameScreen2 camera = racing;
                GameCanvas cameraApp = racing.app;
                Actor car2 = camera.car;
                camera.cameraOffset = cameraApp.getCameraOffset();
                // The reciprocal needs a non-zero cameraOffset.
                camera.cameraZoom = FixedMath.div(65536, camera.cameraOffset);
                camera.cameraShake = cameraApp.getCameraShake();
                camera.cameraLimitX = cameraApp.getCameraLimitX();
                camera.cameraLimitY = cameraApp.getCameraLimitY();
                // Scales the shake by 45875/65536, about 0.7.
                camera.cameraShake = FixedMath.mul(camera.cameraShake, 45875);
                // The band limits are cumulative multiples of lim = cameraLimitX / 32, giving lim,
                // 3·lim, 7·lim and 11·lim. For example, cameraLimitX 320 gives lim 10 and the
                // values 10, 30, 70, 110.
                int lim = camera.cameraLimitX >> 5;
                camera.enemyCount = lim;
                camera.coinCount = camera.enemyCount + (lim << 1);
                camera.bandStart = camera.coinCount + (lim << 2);
                camera.panelH = camera.bandStart + (lim << 2);
                int[] baseTable;
                (baseTable = new int[cameraApp.getGearCount()])[0] = 0;
                baseTable[1] = 0;
                for (int gear = 2; gear < baseTable.length; ++gear) baseTable[gear] = car2.getGearLimit(gear - 2);
                camera.baseValues = baseTable;
                int[] deltaTable = new int[cameraApp.getGearCount()];
                for (int gear = 0; gear < deltaTable.length; ++gear)
                    deltaTable[gear] = FixedMath.div(65536, car2.getGearLimit(gear) - camera.baseValues[gear]);
                camera.deltaValues = deltaTable;
                racing.updateRankings(0);
                GameScreen2 ordering = racing;
                int filled = 0;
                // activeUnits takes the blocks in reverse order. Opponents are copied into
                // checkpoints in that same order, before both lists are sorted.
                for (int unit = 0; unit < ordering.blocks.length; ++unit) {
                    Actor block = ordering.blocks[ordering.blocks.length - unit - 1];
                    ordering.activeUnits[unit] = block;
                    if (ordering.checkpoints != null && block.isOpponent()) ordering.checkpoints[filled++] = block;
                }
                racing.sortRacersByDistance();
                if (racing.checkpoints != null) racing.sortRacersByRank();
                racing.currentAngle = racing.startPhase;
                racing.dirty = false;
                racing.burstSpeed = 0;
                racing.bonus2 = 0;
                racing.layoutScreen();
                racing.bossLevel = 0;
                racing.addFlags(-1);
                racing.updateTimers(0);
                racing.resetState();
                racing.car.prepare();
                racing.updateCamera();
                racing.animFrame = racing.computeSteerSum2();
                racing.updateSegments();
                GameCanvas.finishLoading();
                // Setup ends by entering state 3 at once, so its commands and flags apply before
                // the status is set.
                racing.setState(3);
                racing.app.setStatus(racing.currentPosition());
                break;
            case 2:
                GameCanvas.setCommands(0, 8);
                break;
            case 3:
                GameCanvas.setCommands(1, 0);
                this.addFlags(262144);
                this.addFlags(131089);
                break;
            case 4:
                int row = 0;
                GameScreen2 scripted = this;
                short[][][] scripts;
                if ((scripts = this.app.getScripts()) != null && scripts[0] != null) scripted.setRows(scripts[0]);
                break;
            case 5:
                GameCanvas.setCommands(1, 0);
                this.gravityDir = 0;
                this.idleTicks = 0;
                this.bridgeActor.play(144, true, false);
                break;
            case 6:
                if (MtxScene.isUnlocked()) GameCanvas.setCommands(1, 2048); else GameCanvas.setCommands(1, 0);
                this.addFlags(131072);
                // Only screenState 7 in mode 0 switches to mode 1.
                if (this.screenState != 7 || this.mode != 0) break;
                this.changeMode(1);
                break;
            case 7:
                GameCanvas.setCommands(0, 8);
                break;
            case 8:
                GameCanvas.setCommands(0, 0);
                this.refreshDisplay(true);
                this.resetState();
                break;
            case 9:
            case 10:
                this.refreshDisplay(false);
                this.resetState();
                break;
            case 11:
                int fallback = 0;
                short[][] rows;
                // Tries row set 1 first, then 2 or 3 depending on nextStage, and otherwise 0.
                if ((rows = this.loadRows(1)) == null) {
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
                    rows = this.loadRows(fallback);
                }
                if (rows != null) this.setRows(rows); else {
                    if (this.nextStage == 2) {
                        // Returns after the nested call so state 15 is not also queued.
                        this.setState(14);
                        break;
                    }
                    // The prompt flag is set at most once, and only while locked after two or more
                    // races.
                    if (!MtxScene.isUnlocked() && MtxScene.getRaceCount() >= 2 && !MtxScene.wasPrompted())
                        MtxScene.setPrompted(true);
                    this.queueState(15);
                    break;
                }
                break;
            case 12:
                GameCanvas.requestTransition();
                break;
            case 13:
                GameScreen2 summary = this;
                int count = 2 + summary.gridCells.length;
                summary.app.allocFrames(true, 145, count, 1);
                GameCanvas.setCommands(0, 2);
                app.setStatus(5);
                break;
            case 14:
                // Without an unlock or trial this state is skipped and the app goes to screen 5.
                if (MtxScene.isUnlocked() || MtxScene.isTrialAllowed()) {
                    app.loadResource(86, 1, 145);
                    app.allocFrames(true, 145, GameCanvas.getMenuItemCount(), 1);
                    GameCanvas.setCommands(256, 128);
                    break;
                }
                app.changeScreen(5);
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
        GameCanvas.requestTransition();
    }
}
