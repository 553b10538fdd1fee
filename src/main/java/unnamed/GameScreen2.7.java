package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Race screen HUD. Each frame, drawHud gathers request bits and then draws the requested pieces in
 * a fixed order, so later pieces land over earlier ones.
 */
final class GameScreen2 extends BaseScreen {
    private static final int[] tmpRect = new int[4];
    private static int hudHeight = 36;
    private static int gaugeCenterX;
    private static int gaugeCenterY;
    private static int speedTextX;
    private static int speedTextY;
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
    private static short[] soundData;
    private static final short[] paletteIndices = {-1, 105, 104, 103, 102, 106, 107, 108, -1};
    private int[] results;
    private int tick;
    private int selection;
    private int cursor;
    private int[] lapTimes;
    private int pendingState = -1;
    private int stateTimer = 0;
    private boolean paused = false;
    private short raceTime;
    private static int hudRight;
    private static int statusBarY;
    private int state;
    private boolean started = false;
    private int menuState;
    public int trackIndex;
    private int raceMode;
    private int raceLength;
    private Car player;
    private Car[] duelCars;
    private Car[] cars;
    private Car[] standings;
    private int energy;
    private byte lapCount;
    private int lapMessageTimer;
    private int lapTime;
    private Track track;
    private int elapsedTime;
    private int[] gearMinSpeed;
    private int[] gearSpeedScale;
    private short eliminated;
    private int warningState;
    private Text targetText;
    private int nitroCount;
    private int racerCount;
    private int activeCount;
    private int hudSlide;
    private int hudDelay;
    private int[] energyRect = new int[4];
    private int[] gaugeRect = new int[4];
    private static int labelX;
    private static int labelY;
    private static int labelRightOffset;
    private int dirtyFlags;
    private Overlay overlay;
    public int panelFlag;
    private Text messageText;
    private int messageTimer;
    private int popupTimer;
    private int popupValue;
    private int popupY;
    private int popupType;
    private boolean meterEnabled;
    private int meterIndex = -1;
    private int meterBlink;
    private int meterCooldown;
    private int meterLevel;
    private boolean meterActive;

    // Works out which HUD elements are due and draws them.
    private final void drawHud(Graphics graphics) {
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
        // The status bar is redrawn along with the panelFlag panel, the track label (524288) or an
        // open menu.
        if (screen.testFlags(screen.panelFlag) || screen.testFlags(0) || screen.testFlags(524288) || screen.menuState != 0) {
            screen.addFlags(131072);
        }
        // A status bar repaint outside states 3 and 4, with no menu open, also repaints the panel
        // named by panelFlag.
        if (screen.testFlags(131072) && screen.state != 3 && screen.state != 4 && screen.menuState == 0) {
            screen.addFlags(screen.panelFlag);
            screen.addFlags(0);
        }
        // Clears the message box, meter and 8192 bits so they are rebuilt below from current state
        // instead of carrying over from earlier requests.
        screen.clearFlags(43008);
        if (screen.meterIndex >= 0) {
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
            Gfx.setPaletteColor(g, 0);
            g.fillRect(0, panelTop, canvas.getWidth() - gaugeCenterX, canvas.getHeight() - panelTop - 16);
            Gfx.setPaletteColor(g, 4);
            g.drawLine(0, panelTop, hudRight, panelTop);
            Gfx.setPaletteColor(g, 81);
            g.drawLine(progressBarLeft, progressBarY, progressBarLeft + barWidth, progressBarY);
            g.drawLine(progressBarLeft, progressBarY - 2, progressBarLeft, progressBarY + 2);
            g.drawLine(progressBarLeft + barWidth, progressBarY - 2, progressBarLeft + barWidth, progressBarY + 2);
            int origin = 0;
            int lapLength;
            // A single-lap race measures against raceLength. Otherwise the total is the track
            // length times the number of laps.
            int totalLength = lapLength = laps == 1 ? self.raceLength : self.track.getLength();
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
            int count = self.cars.length;
            for (int idx = 0; idx < count; idx++) {
                Car car;
                // Only active, unfinished cars get a marker, and only when flagged 8 or 4 or
                // driven by the player.
                if ((car = self.cars[idx]).isActive() && !car.isFinished() && (car.hasFlag(8) || car.hasFlag(4) || car.isPlayer())) {
                    int distance = car.getTrackPos();
                    if (laps > 0) {
                        // Adds the completed laps so the marker keeps moving across lap
                        // boundaries. This multiply gives lap times lapLength.
                        distance += FixedMath.multiply(car.getLap() << 16, lapLength);
                    }
                    int ratio = FixedMath.divide(distance, totalLength);
                    // Cars without flag 134217728 stay pinned at the left end of the bar.
                    int markX = progressBarLeft + (car.hasFlag(134217728) ? FixedMath.multiply(barWidth << 16, ratio) >> 16 : 0);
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
                            Gfx.setPaletteColor(g, 90);
                        }
                        g.fillRect(markX, progressBarY - 2, 2, 2);
                    }
                }
            }
            // The player pointer is drawn after the loop so it lies over the other markers. It is
            // a 6-pixel stem topped by a triangle up to 7 pixels wide.
            Gfx.setPaletteColor(g, 106);
            g.drawLine(playerX, progressBarY - 5 - 1, playerX, progressBarY - 1);
            for (int row = 0; row < 4; row++) {
                g.drawLine(playerX - row, progressBarY - 5 - 1 - row, playerX + row, progressBarY - 5 - 1 - row);
            }
        }
        if (testFlags(131072)) {
            Graphics g = graphics;
            BaseScreen base = this;
            Gfx.setPaletteColor(g, 0);
            g.fillRect(0, 0 + statusBarY, base.canvas.getWidth(), 16);
            Gfx.setPaletteColor(g, 103);
            g.drawLine(0, 0 + statusBarY, base.canvas.getWidth(), 0 + statusBarY);
            Gfx.setPaletteColor(g, 88);
            g.drawLine(0, 0 + statusBarY + 1, base.canvas.getWidth(), 0 + statusBarY + 1);
            g.drawLine(0, 0 + statusBarY + 2, base.canvas.getWidth(), 0 + statusBarY + 2);
        }
        if (testFlags(2097152)) {
            Graphics g = graphics;
            BaseScreen base = this;
            int top = panelTop;
            int height = base.canvas.getHeight() - top - 16;
            Gfx.setPaletteColor(g, 0);
            g.fillRect(0, top, base.canvas.getWidth(), height);
        }
        // speedometer
        if (testFlags(16)) {
            Graphics g = graphics;
            GameScreen2 self = this;
            int gaugeX = gaugeRect[0] + (self.hudSlide >> 16);
            int gaugeY = self.gaugeRect[1];
            Gfx.drawSprite(g, 235, 0, gaugeX, gaugeY);
            if (self.testFlags(32)) {
                int fraction = 0;
                int speed;
                if ((speed = self.player.getSpeed()) > self.gearMinSpeed[self.player.getGear()]) {
                    fraction = FixedMath.multiply(speed - self.gearMinSpeed[self.player.getGear()], self.gearSpeedScale[self.player.getGear()]);
                }
                // Caps the fraction at 72089, about 1.1 in 16.16, so the needle can run a tenth
                // past the full sweep but no further. Speeds at or below the gear's minimum leave
                // it at 0, the start angle.
                if (fraction > 72089) {
                    fraction = 72089;
                }
                int angle;
                int cos = FixedMath.cos(angle = needleStartAngle + FixedMath.multiply(needleSweep, fraction));
                int sin = FixedMath.sin(angle);
                // Adding 32768 before the shift rounds to the nearest pixel. With needleLength 20,
                // a cosine of -0.5 gives dx = -10.
                int dx = FixedMath.multiply(cos, needleLength) + 32768 >> 16;
                int dy = FixedMath.multiply(sin, needleLength) + 32768 >> 16;
                Gfx.setPaletteColor(g, 81);
                int centerX = gaugeX + gaugeCenterX;
                int centerY = gaugeY + gaugeCenterY;
                g.drawLine(centerX, centerY, centerX + dx, centerY + dy);
            }
            if (self.testFlags(64)) {
                Gfx.drawSprite(g, 236, 0, gaugeX, gaugeY);
            }
            if (self.testFlags(128)) {
                Text text = GameCanvas.obtainText();
                // The shown speed is getSpeed divided by 4096, so 409600 shows as 100.
                self.canvas.appendNumber(text, self.player.getSpeed() >> 12);
                GameCanvas.drawText(text, 5, gaugeX + speedTextX, gaugeY + speedTextY, 24);
                GameCanvas.releaseText(text);
            }
            int frame;
            // Energy runs from 0 to 100 in 16.16, and 655360 and 6553600 are 10.0 and 100.0. The
            // frame is therefore the number of whole tenths minus one: energy 55.0 gives 5.5, then
            // 5, then frame 4. Below 10.0 the frame is negative and nothing is drawn.
            if (self.testFlags(1024) && (frame = (FixedMath.multiply(655360, FixedMath.divide(self.energy, 6553600)) >> 16) - 1) >= 0) {
                Gfx.drawSprite(g, 219, frame, gaugeX, gaugeY);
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
            int filled = FixedMath.multiply(barHeight << 16, FixedMath.divide(self.energy, 6553600)) >> 16;
            g.setClip(0, self.energyRect[1] + 6 + barHeight - filled + 1, self.canvas.getWidth(), filled);
            Gfx.drawSprite(g, 233, 0, barX, self.energyRect[1]);
            // Restores the full-screen clip, which every later element here relies on.
            g.setClip(0, 0, self.canvas.getWidth(), self.canvas.getHeight());
        }
        if (testFlags(2)) {
            overlay.paint(graphics, energyRect[0], energyRect[1]);
        }
        if (state == 6 && hudDelay >= 0) {
            switch (raceMode) {
                case 2:
                    {
                        Graphics g = graphics;
                        GameScreen2 self = this;
                        int iconWidth = Gfx.spriteWidth(231, 0);
                        int markWidth = Gfx.spriteWidth(220, 0);
                        int fontHeight = GameCanvas.fontHeight(0);
                        int panelWidth = iconWidth + markWidth + 1;
                        int panelX = hudRight - panelWidth - 1;
                        int headerHeight = fontHeight + 3;
                        int rowHeight = fontHeight + 2;
                        int markX;
                        int iconX = (markX = hudRight - 1) - markWidth - 1;
                        int rowsTop = headerHeight + 2;
                        Gfx.setPaletteColor(g, 120);
                        g.fillRect(panelX, 1, panelWidth, headerHeight);
                        Car[] standings;
                        int count = (standings = self.standings).length;
                        for (int row = 0; row < count; row++) {
                            int rowY = rowsTop + row * (rowHeight + 1);
                            int icon;
                            int mark;
                            // Rows from activeCount on use the 231 and 223 sprites instead of a
                            // place icon.
                            if (row >= self.activeCount) {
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
                                if (standings[count - 1 - row] == self.player) {
                                    mark = 221;
                                } else {
                                    mark = 220;
                                }
                            }
                            Gfx.drawSprite(g, icon, 0, iconX, rowY);
                            Gfx.drawSprite(g, mark, 0, markX, rowY);
                            if (mark == 221) {
                                Gfx.drawSprite(g, 232, 0, panelX - 2, rowY + (rowHeight >> 1) + 1);
                                Gfx.setPaletteColor(g, 118);
                                g.drawRect(iconX - iconWidth, rowY, iconWidth - 1, rowHeight - 1);
                            }
                            Gfx.setPaletteColor(g, 122);
                            g.fillRect(panelX, rowY + rowHeight, panelWidth, 1);
                        }
                        g.fillRect(panelX - 1, rowsTop, 1, count * (rowHeight + 1));
                        g.fillRect(iconX, rowsTop, 1, count * (rowHeight + 1));
                        g.fillRect(markX, rowsTop, 1, count * (rowHeight + 1));
                        g.drawRect(panelX - 1, 0, panelWidth + 1, headerHeight + 1);
                        // Requests the lap counter from inside this panel. This works only because
                        // the lap counter block runs later in this same call, and raceMode 2 then
                        // places it at the compact top-right position.
                        self.addFlags(256);
                        break;
                    }
                case 3:
                    {
                        Graphics g = graphics;
                        GameScreen2 self = this;
                        GameCanvas canvas = this.canvas;
                        int iconWidth = Gfx.spriteWidth(231, 0);
                        int markWidth = Gfx.spriteWidth(220, 0);
                        int fontHeight = GameCanvas.fontHeight(0);
                        int panelWidth = iconWidth + markWidth + 1;
                        int panelX = hudRight - panelWidth - 1;
                        int headerHeight = fontHeight + 3;
                        int rowHeight = fontHeight + 2;
                        int markX;
                        int iconX = (markX = hudRight - 1) - markWidth - 1;
                        int rowsTop = headerHeight + 2;
                        int timeX = hudRight - 5;
                        Gfx.setPaletteColor(g, 120);
                        g.fillRect(panelX, 1, panelWidth, headerHeight);
                        int count = self.racerCount;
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
                            Gfx.drawSprite(g, icon, 0, iconX, rowY);
                            Gfx.drawSprite(g, mark, 0, markX, rowY);
                            Gfx.setPaletteColor(g, 122);
                            g.fillRect(panelX, rowY + rowHeight, panelWidth, 1);
                        }
                        g.fillRect(panelX - 1, rowsTop, 1, count * (rowHeight + 1));
                        g.fillRect(iconX, rowsTop, 1, count * (rowHeight + 1));
                        g.fillRect(markX, rowsTop, 1, count * (rowHeight + 1));
                        g.drawRect(panelX - 1, 0, panelWidth + 1, headerHeight + 1);
                        Text text = GameCanvas.obtainText();
                        canvas.appendTime(self.elapsedTime, 1, text);
                        GameCanvas.drawText(text, 1, timeX, 2, 24);
                        GameCanvas.releaseText(text);
                        break;
                    }
                case 4:
                    {
                        Graphics g = graphics;
                        GameScreen2 self = this;
                        GameCanvas canvas = this.canvas;
                        int fontHeight = GameCanvas.fontHeight(0);
                        int panelX = hudRight - 123 - 1;
                        int headerHeight = fontHeight + 3;
                        int rowHeight = fontHeight + 2;
                        int rowTop = headerHeight + 2;
                        int fieldX;
                        int fieldWidth = ((fieldX = panelX + Gfx.spriteWidth(230, 0) + 1) << 1) - 1;
                        int captionX = fieldX + 61 - 3;
                        int valueX = hudRight - 3;
                        int valueY = rowTop + 1;
                        Gfx.setPaletteColor(g, 120);
                        g.fillRect(panelX, 1, 123, headerHeight);
                        Gfx.drawSprite(g, 230, 0, fieldX - 1, rowTop);
                        // The frame switches to colour 81 when warningState is positive and its
                        // low byte exceeds 100.
                        if (self.warningState > 0 && (self.warningState & 0xff) > 100) {
                            Gfx.setPaletteColor(g, 81);
                        } else {
                            Gfx.setPaletteColor(g, 122);
                        }
                        g.drawRect(panelX - 1, 0, 124, rowTop + rowHeight);
                        g.fillRect(panelX - 1, rowTop - 1, 124, 1);
                        g.fillRect(fieldX - 1, rowTop, 1, rowHeight);
                        Gfx.setPaletteColor(g, 0);
                        g.fillRect(fieldX, rowTop, fieldWidth, rowHeight);
                        Text text = GameCanvas.obtainText();
                        canvas.drawString(g, 89, 1, captionX, 2, 24);
                        canvas.appendValue(canvas.currentValue(), text);
                        GameCanvas.drawText(text, 1, valueX, 2, 24);
                        canvas.drawString(g, 90, 0, captionX, valueY, 24);
                        GameCanvas.drawText(self.targetText, 0, valueX, valueY, 24);
                        GameCanvas.releaseText(text);
                        break;
                    }
                case 5:
                    {
                        Graphics g = graphics;
                        GameScreen2 self = this;
                        GameCanvas canvas = this.canvas;
                        int fieldWidth = Gfx.spriteWidth(230, 0);
                        int markWidth = Gfx.spriteWidth(220, 0);
                        int fontHeight = GameCanvas.fontHeight(0);
                        int panelX = hudRight - 163 - 1;
                        int headerHeight = fontHeight + 3;
                        int rowHeight = fontHeight + 2;
                        int rowTop = headerHeight + 2;
                        int leftMarkX = panelX + markWidth;
                        int rightMarkX = hudRight - 1;
                        int leftFieldX = leftMarkX + 1 + fieldWidth;
                        int rightFieldX;
                        int gapWidth = (rightFieldX = rightMarkX - 1 - markWidth) - leftFieldX - fieldWidth - 2;
                        int captionX = panelX + 3;
                        int valueX = rightFieldX - (fieldWidth << 1);
                        int valueY = rowTop + 1;
                        int gap;
                        // A positive gap from duelCars[1] puts mark 221 in the left slot and 220
                        // in the right. Otherwise the two swap.
                        int ahead = (gap = self.duelCars[1].getGap()) > 0 ? 1 : 0;
                        Gfx.setPaletteColor(g, 122);
                        g.drawRect(leftFieldX - fieldWidth - 1, rowTop - 1, fieldWidth + 1, rowHeight + 1);
                        g.drawRect(rightFieldX - fieldWidth - 1, rowTop - 1, fieldWidth + 1, rowHeight + 1);
                        g.drawRect(panelX - 1, 0, 164, rowTop + rowHeight);
                        g.fillRect(panelX, rowTop - 1, 163, 1);
                        Gfx.setPaletteColor(g, 120);
                        g.fillRect(panelX, 1, 163, headerHeight);
                        Gfx.setPaletteColor(g, 0);
                        g.fillRect(leftFieldX + 1, rowTop, gapWidth, rowHeight);
                        Gfx.drawSprite(g, 221, 0, ahead != 0 ? leftMarkX : rightMarkX, rowTop);
                        Gfx.drawSprite(g, 220, 0, ahead != 0 ? rightMarkX : leftMarkX, rowTop);
                        Gfx.drawSprite(g, 230, 0, leftFieldX, rowTop);
                        Gfx.drawSprite(g, 229, 0, rightFieldX, rowTop);
                        Text text = GameCanvas.obtainText();
                        canvas.drawString(g, 89, 1, captionX, 2, 20);
                        canvas.appendAmount(50, false, text);
                        GameCanvas.appendString(text, " ");
                        canvas.appendSymbol(text, 248);
                        GameCanvas.drawText(text, 1, valueX, 2, 24);
                        canvas.appendAmount(FixedMath.multiply(gap, 71670) >> 16, false, text);
                        GameCanvas.appendString(text, " ");
                        canvas.appendSymbol(text, 248);
                        GameCanvas.drawText(text, 0, valueX, valueY, 24);
                        GameCanvas.releaseText(text);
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
            if ((lap = self.player.getLap()) + 1 == 0) {
                lap = 1;
            } else if (lap + 1 <= self.lapCount) {
                lap++;
            }
            Text text;
            GameCanvas.appendString(text = GameCanvas.obtainText(), " ");
            canvas.appendNumber(text, lap);
            GameCanvas.appendString(text, "/");
            canvas.appendNumber(text, self.lapCount);
            int captionWidth = canvas.stringWidth(87, 1);
            int compact;
            // raceMode 2 draws the counter in the top-right corner beside the standings panel.
            // Other modes use the shared label position.
            int x = (compact = self.raceMode == 2 ? 1 : 0) != 0 ? hudRight - labelRightOffset : labelX;
            int y = compact != 0 ? 2 : labelY;
            canvas.drawString(g, 87, 1, x, y, 20);
            GameCanvas.drawText(text, 1, x + captionWidth, y, 20);
            GameCanvas.releaseText(text);
        }
        // race position
        if (testFlags(512)) {
            Graphics g = graphics;
            GameScreen2 self = this;
            GameCanvas canvas = this.canvas;
            // getRank is 0-based, so the leader shows 1 out of the standings length.
            int rank = self.player.getRank() + 1;
            int count = self.standings.length;
            Text text;
            GameCanvas.appendString(text = GameCanvas.obtainText(), " ");
            canvas.appendNumber(text, rank);
            GameCanvas.appendString(text, "/");
            canvas.appendNumber(text, count);
            int captionWidth = canvas.stringWidth(87, 1);
            canvas.drawString(g, 88, 1, labelX, labelY, 20);
            GameCanvas.drawText(text, 1, labelX + captionWidth, labelY, 20);
            GameCanvas.releaseText(text);
        }
        if (testFlags(524288)) {
            Graphics g = graphics;
            GameScreen2 self = this;
            GameCanvas canvas = this.canvas;
            Text text = GameCanvas.obtainText();
            canvas.appendResource(text, 35);
            text.append(" ");
            canvas.appendNumber(text, self.trackIndex);
            text.append("/");
            canvas.appendNumber(text, 6);
            GameCanvas.drawText(text, 1, labelX, labelY, 20);
            GameCanvas.releaseText(text);
        }
        if (testFlags(2048)) {
            Graphics g = graphics;
            GameScreen2 self = this;
            // While a cooldown runs, the meter shows only when meterBlink exceeds 150, which makes
            // it flash.
            if (meterEnabled && (self.meterCooldown <= 0 || self.meterBlink > 150)) {
                int fillSprite = self.meterActive ? 143 : 142;
                int barWidth = Gfx.spriteWidth(141, 0);
                Gfx.drawSprite(g, 141, 0, meterBarX, meterBarY);
                // barWidth << 15 is half the bar width in 16.16. So meterLevel 1.0 on a 40-pixel
                // bar shifts the fill sprite 20 pixels.
                Gfx.drawSprite(g, fillSprite, 0, meterBarX + (FixedMath.multiply(barWidth << 15, self.meterLevel) >> 16), meterBarY);
            }
        }
        // centred message box
        if (testFlags(32768)) {
            Graphics g = graphics;
            GameScreen2 self = this;
            GameCanvas canvas = this.canvas;
            Text message = self.messageText;
            int fontHeight = GameCanvas.fontHeight(1);
            int textWidth;
            int paddedWidth = (textWidth = GameCanvas.textWidth(message, 1)) + 12;
            // The box is at least 90 pixels wide, otherwise the text width plus 6 pixels on each
            // side. It is centred horizontally around y 65.
            int boxWidth = 90 > paddedWidth ? 90 : paddedWidth;
            int boxHeight = fontHeight + 2;
            int boxX = canvas.getWidth() - boxWidth >> 1;
            int boxY = 65 - (boxHeight >> 1);
            Gfx.setPaletteColor(g, 108);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            Gfx.setPaletteColor(g, 0);
            g.fillRect(boxX, boxY - 1, boxWidth, 1);
            g.fillRect(boxX, boxY + boxHeight, boxWidth, 1);
            GameCanvas.drawText(message, 1, boxX + (boxWidth - textWidth >> 1), boxY + 1, 20);
        }
        // floating value popup
        if (popupTimer != 0 && state == 6) {
            Graphics g = graphics;
            GameScreen2 self = this;
            GameCanvas canvas = this.canvas;
            Text text = GameCanvas.obtainText();
            Text shown = null;
            switch (self.popupType) {
                case 0:
                    canvas.appendNumber(text, self.popupValue);
                    shown = text;
                    break;
                case 1:
                    {
                        // Type 1 inserts the value into resource 240 through format, and type 2
                        // prefixes a plus sign.
                        canvas.appendResource(text, 240);
                        int value = self.popupValue;
                        Text source = text;
                        shown = text.format(new Text[]{new Text(new StringBuffer().append("").append(value).toString())});
                        break;
                    }
                case 2:
                    canvas.appendPlain(text, "+");
                    canvas.appendNumber(text, self.popupValue);
                    shown = text;
                    break;
                default:
                    break;
            }
            // popupY is 16.16, so only its integer part sets the row.
            GameCanvas.drawText(shown, 4, canvas.getWidth() >> 1, self.popupY >> 16, 17);
            GameCanvas.releaseText(text);
        }
        // lap finished box with the lap time
        if (lapMessageTimer > 0) {
            Graphics g = graphics;
            GameScreen2 self = this;
            GameCanvas canvas = this.canvas;
            Car player = self.player;
            Text title = GameCanvas.obtainText();
            Text caption = GameCanvas.obtainText();
            Text timeText = GameCanvas.obtainText();
            canvas.appendTime(self.lapTime, 1, timeText);
            int lap;
            int finalLap;
            // Here lap is 1-based. When it equals lapCount the title uses resource 71, and past
            // lapCount the number is replaced by resource 85.
            if ((finalLap = (lap = player.getLap() + 1) == self.lapCount ? 1 : 0) != 0) {
                canvas.appendResource(title, 71);
            } else {
                canvas.appendResource(title, 87);
                GameCanvas.appendString(title, " ");
                if (lap < self.lapCount) {
                    canvas.appendNumber(title, lap);
                } else {
                    canvas.appendResource(title, 85);
                }
            }
            canvas.appendResource(caption, 69);
            GameCanvas.appendText(caption, timeText);
            int centerY = messageCenterY;
            int fontHeight = GameCanvas.fontHeight(1);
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
            Gfx.setPaletteColor(g, 88);
            g.fillRect(boxX, boxY, boxWidth, lineHeight);
            Gfx.setPaletteColor(g, 108);
            g.fillRect(boxX, boxY + lineHeight + 1, boxWidth, lineHeight);
            Gfx.setPaletteColor(g, 0);
            g.fillRect(boxX, boxY - 1, boxWidth, 1);
            g.fillRect(boxX, boxY + lineHeight, boxWidth, 1);
            g.fillRect(boxX, boxY + boxHeight, boxWidth, 1);
            GameCanvas.drawText(title, 1, boxX + (boxWidth - titleWidth >> 1), boxY + 1, 20);
            GameCanvas.drawText(caption, 1, boxX + (boxWidth - captionWidth >> 1), boxY + boxHeight - 1, 68);
            GameCanvas.releaseText(title);
            GameCanvas.releaseText(caption);
            GameCanvas.releaseText(timeText);
        }
        if (testFlags(262144)) {
            // Soft keys go last so they stay above every other HUD element.
            this.canvas.drawSoftkeys(graphics);
        }
        // Drops every request bit gathered above, so an element appears on the next frame only if
        // something flags it again.
        dirtyFlags = 0;
    }
}
