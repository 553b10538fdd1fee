package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen2 extends BaseScreen {
    private static final int[] tmpPos = new int[4];
    private static RenderCache renderCache = new RenderCache();
    private static int defaultAnchor = 36;
    private static int viewLeft;
    private static int viewTop;
    private static int screenHeight;
    private static int drawDistance = 280;
    private static int frameCounter;
    private static int cameraDistance = 1310720;
    private static int fieldOfView = 154415;
    private static short[] params;
    private static short[] rowLookup;
    private static short[] rowShades;
    private static final int depthScale = FixedMath.div(65536, FixedMath.mul(131, 4194304));
    private static final int widthScale = FixedMath.div(4194304, 655360);
    private static int propBase;
    private static int propSizeScale;
    private static final short[] KEY_FRAME8 = {136, 135, 134, 133, 131, 137, 138, 139, 140};
    private static final short[] KEY_FRAME9 = {-1, 105, 104, 103, 102, 106, 107, 108, -1};
    private static final short[] KEY_FRAME6 = {116, 115, 114, 113, 121, 117, 118, 119, 120};
    private static final short[] KEY_FRAME5 = {96, 95, 94, 93, 101, 97, 98, 99, 100};
    private static final short[] KEY_FRAME7 = {125, 124, 123, 122, 130, 126, 127, 128, 129};
    private static final short[] KEY_FRAME4 = {48, 47, 46, 45, 44, 43, 42, 41};
    private static final int[][] SKY_PALETTE = {{8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
            {9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
            {12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
            {3245269, 3047631, 2849995, 2652357, 2520256, 2256568}};
    private int introTicks;
    private Image roadImage;
    private int[] bandPool;
    private int bandCount;
    private int bandIndex;
    private int[] segLengths;
    private int[] segSlopes;
    private int[] rowWidths;
    private int[] rowHeights;
    private int rowCount;
    private int cameraY;
    private int[] lineBuffer;
    private int[] columnBuffer;
    private int[] trackHeights;
    private Image bgImage;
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
    private int tick;
    private int horizonOffset;
    private int trackPos = 0;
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
    private static int screenWidth;
    private static int horizonShift;
    private int phase;
    private boolean paused = false;
    private int steerTarget;
    private int steerCurrent;
    private int[] cameraOffset = {0, 0, 0};
    private Actor player;
    private int[][] props;
    private Actor[] cars;
    private Actor leftMarker;
    private Actor rightMarker;
    private Actor firstHint;
    private Actor secondHint;
    private Board track;
    private int[] spriteOffset = new int[2];

    /**
     * Draws one game frame in back-to-front order: sky, background strip, colour bands, road rows,
     * then cars and props merged by depth, and finally hints and damage markers. depthTable must
     * already be filled, because its first entry is read as the far visibility limit.
     */
    private void paintScene(Graphics g) {
        GameCanvas canvas = this.app;
        g.setClip(0, 0, screenWidth, screenHeight);
        // The camera is updated before anything reads cameraY or cameraOffset, so every layer in
        // this frame uses the same view.
        this.updateCamera();
        Image bg = this.bgImage;
        int bgW = bg.getWidth();
        int bgH = bg.getHeight();
        // Values are 16.16 fixed point, and adding 32768 before >> 16 rounds to nearest. The strip
        // moves down 32 px per unit of camera height above 1.0. For example, cameraY = 1.5 gives
        // round(0.5 * 32) = 16, so bandY = screenHeight - 48.
        int bandY = 0 + screenHeight - 64 + (FixedMath.mul(this.cameraY - 65536, 2097152) + 32768 >> 16);
        int peak = 0;
        int[] heights = this.rowHeights;
        for (int k = 0; k < this.rowCount; k++) {
            if (heights[k] > peak) {
                peak = heights[k];
            }
        }
        // The strip's bottom edge is never placed above the highest road row, so no gap opens
        // between the background and the road.
        if (bandY < screenHeight - peak) {
            bandY = screenHeight - peak;
        }
        // sky gradient above the background image, bands doubling in height upwards
        int skyBottom;
        // Sky bands above the strip are 3, 6, 12, 24, 48 and 96 px high, each sitting directly
        // above the previous one. A final 192 px band repeats the last colour, so 381 px in all
        // are filled above skyBottom. getVariant() must return 0..3 to index SKY_PALETTE.
        if ((skyBottom = bandY - bgH) > 0) {
            byte variant = canvas.getVariant();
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
        int bgX = (this.bgScrollX >> 16) - this.cameraOffset[0];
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
        if (this.tick < this.introTicks) {
            // During the intro a single flat row of 64 depth steps is used, with no track lookup.
            this.rowWidths[0] = 64;
            this.rowHeights[0] = 12 + (this.horizonOffset + 32768 >> 16);
            this.rowCount = 1;
        } else {
            // split the visible stretch of track into segments of constant slope
            Board board = this.track;
            int length = board.getLength();
            int segCount = board.getSegmentCount();
            int pos = this.trackPos;
            int seg = board.segmentAt(this.player.getTrack());
            // spread is 10.0 track units of look-ahead. Each loop step takes the distance to the
            // next segment start. The last segment runs to the track end. A negative distance
            // means the next start lies past the wrap, so the track length is added back. Whatever
            // is left of spread becomes the final entry, so segLengths and segSlopes need room for
            // every segment boundary within 10 units, plus one.
            int spread = 655360;
            int slope = 65536;
            int baseY = this.cameraY - 65536;
            int avail = 0;
            int next;
            int span;
            if ((next = seg + 1) == segCount) {
                span = length - pos;
            } else if ((span = board.segmentStart(next) - pos) < 0) {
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
                } else if ((span = board.segmentStart(next) - pos) < 0) {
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
        int[] bandData = this.bandPool;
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
                bandH = screenHeight - top;
            }
            g.setColor(bandClr);
            g.fillRect(0, top, screenWidth, bandH);
        }
        this.bandCount = 0;
        this.bandIndex = 0;
        bandData[1] = -1;
        // nearest car and prop that are still within the visible depth
        int carPos = this.trackPos;
        Actor[] pool = this.cars;
        int best = -1;
        int bestCar = -1;
        int limit = this.depthTable[0];
        // This picks the largest wrapped distance that does not exceed depthTable[0]. On equal
        // distances the higher index wins. The result stays -1 when nothing is in range. Exactly
        // 20 cars and 100 props are scanned, so both arrays must hold at least that many.
        for (int k = 0; k < 20; k++) {
            int dist;
            if ((dist = this.wrapDistance(carPos, pool[k].getTrack())) <= limit && dist >= best) {
                best = dist;
                bestCar = k;
            }
        }
        this.lastCar = bestCar;
        this.firstCar = this.lastCar;
        int propPos = this.trackPos;
        int[][] roster = this.props;
        int bestDist = -1;
        int bestProp = -1;
        int localMax = this.depthTable[0];
        for (int k = 0; k < 100; k++) {
            int dist;
            if ((dist = this.wrapDistance(propPos, roster[k][2])) <= localMax && dist >= bestDist) {
                bestDist = dist;
                bestProp = k;
            }
        }
        this.lastProp = bestProp;
        this.firstProp = this.lastProp;
        // params[32] << 15 is half of params[32], and 52428 is 0.8. For example, speed 10.0 with
        // params[32] = 4 gives 20.0, then 20.5 after the rounding half, then 16.4 after scaling.
        // So the view shifts left by 16 px.
        int speedShift = FixedMath.mul(FixedMath.mul(this.player.getSpeed(), params[32] << 15) + 32768, 52428) >> 16;
        int shiftX = this.cameraOffset[0] - speedShift + horizonShift;
        int drawn = 0;
        int cursor = 0;
        int[] depths = this.depthTable;
        int[] rowH = this.rowHeights;
        int[] rowW = this.rowWidths;
        int trackLength = this.track.getLength();
        Image road = this.roadImage;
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
                int y = 0 + screenHeight - top;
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
                                    this.drawCarsOnRow(cursor, y, shiftX, tile, tone, cover, position, poly);
                                }
                                if (this.firstProp >= 0) {
                                    this.drawPropsOnRow(cursor, y, shiftX, tile, tone, cover, position, poly);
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
                            // cursor is clamped to the last rowLookup entry only in this branch,
                            // where it can advance faster than y.
                            if (cursor >= rowLookup.length) {
                                cursor = rowLookup.length - 1;
                            }
                            if ((err += rise2) > width2) {
                                if ((y - row & 1) == 0) {
                                    this.drawRoadLine(g, road, cursor, y, tile, shiftX, trackLength, carScale, poly);
                                }
                                y++;
                                err -= width2;
                            }
                            if (this.firstCar >= 0) {
                                this.drawCarsOnRow(cursor, y, shiftX, tile, tone, cover, position, poly);
                            }
                            if (this.firstProp >= 0) {
                                this.drawPropsOnRow(cursor, y, shiftX, tile, tone, cover, position, poly);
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
                                    this.drawCarsOnRow(cursor, y, shiftX, tile, tone, cover, position, poly);
                                }
                                if (this.firstProp >= 0) {
                                    this.drawPropsOnRow(cursor, y, shiftX, tile, tone, cover, position, poly);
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
                                    this.drawCarsOnRow(cursor, y, shiftX, tile, tone, cover, position, poly);
                                }
                                if (this.firstProp >= 0) {
                                    this.drawPropsOnRow(cursor, y, shiftX, tile, tone, cover, position, poly);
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
                        this.drawCarsOnRow(cursor, y, shiftX, tile, tone, cover, position, poly);
                    }
                    if (this.firstProp >= 0) {
                        this.drawPropsOnRow(cursor, y, shiftX, tile, tone, cover, position, poly);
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
        Actor[] pushPool = this.cars;
        g.setClip(0, 0, screenWidth, screenHeight);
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
                int zone = this.props[propIndex][6];
                if (pushPool[carIndex].getScale() <= zone) {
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
                    g.setClip(0, 0, screenWidth, screenHeight - clipTop);
                }
                if (carFirst != 0 && car.isAnimated() && car.isVisible()) {
                    // Kind 0 is drawn through playerSprite. While on the track, codes 50 and 51
                    // are the settled poses. Any other code starts a turn animation, chosen by the
                    // sign of the wrapped steering difference. When that animation stops, the pose
                    // settles to 50 after a left turn and 51 after a right turn.
                    if (car.getKind() == 0) {
                        int x = car.getX();
                        int y = car.getY();
                        if (this.player.isOnTrack()) {
                            int code;
                            if ((code = this.playerSprite.code) != 50 && code != 51) {
                                if (code != this.turnLeftAnim && code != this.turnRightAnim) {
                                    short anim;
                                    if (FixedMath.wrap(this.steerTarget - this.steerCurrent) < 0) {
                                        anim = this.turnLeftAnim;
                                    } else {
                                        anim = this.turnRightAnim;
                                    }
                                    this.playerSprite.setAnimation(anim, true, false);
                                } else if (!this.playerSprite.active) {
                                    int settled;
                                    if (code == this.turnLeftAnim) {
                                        settled = 50;
                                    } else {
                                        settled = 51;
                                    }
                                    this.playerSprite.setAnimation(settled, true, false);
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
                        this.playerSprite.setAnimation(this.bodyFrames[steer], false, true);
                        this.playerSprite.draw(g, x, y);
                        if (steer != 0 && steer != 8) {
                            this.overlaySprite.setAnimation(this.overlayFrames[steer], false, true);
                            if (this.player.isIdleState()) {
                                this.overlaySprite.draw(g, x, y);
                            }
                        }
                        short frame;
                        // Entries of -1 at both steering extremes switch the light layer off.
                        if ((frame = KEY_FRAME9[steer]) == -1) {
                            this.lightSprite.active = false;
                        } else {
                            this.lightSprite.setAnimation(frame, false, true);
                            this.lightSprite.draw(g, x, y);
                        }
                        if (this.wheelSprite.active) {
                            if ((frame = KEY_FRAME8[steer]) == -1) {
                                this.wheelSprite.active = false;
                            } else {
                                this.wheelSprite.setAnimation(frame, false, true);
                                this.wheelSprite.draw(g, x, y);
                            }
                        }
                        if (this.shadowSprite.active) {
                            this.shadowSprite.draw(g, x, y);
                        }
                        if (this.dustSprite.active) {
                            frame = KEY_FRAME8[steer];
                            this.dustSprite.setAnimation(frame, false, true);
                            this.dustSprite.draw(g, x, y);
                        }
                        if (this.nitroSprite != null && this.nitroSprite.active) {
                            this.nitroSprite.setAnimation(KEY_FRAME6[steer], false, true);
                            this.nitroSprite.draw(g, x, y);
                        }
                        if (this.exhaustSprite.active && (frame = KEY_FRAME5[steer]) > -1) {
                            this.exhaustSprite.setAnimation(frame, false, true);
                            this.exhaustSprite.draw(g, x, y);
                        }
                        if (this.sparkSprite.active && (frame = KEY_FRAME7[steer]) > -1) {
                            this.sparkSprite.setAnimation(frame, false, true);
                            this.sparkSprite.draw(g, x, y);
                        }
                        if (this.smokeSprite.active && !this.smokeBehind || this.smokeSprite.stage >= 3 && this.smokeSprite.active) {
                            this.smokeSprite.draw(g, this.smokeX, this.smokeY);
                        }
                        continue;
                    }
                    if (car.hasFlag(1)) {
                        int style = car.getStyle();
                        // frameForScale must return 0..7, because KEY_FRAME4 has 8 entries. Kinds
                        // 7 and 9 take their image from truckImage, and all other flagged kinds
                        // from carImage.
                        int frame = this.frameForScale(car.getScale());
                        short image;
                        if (car.getKind() != 7 && car.getKind() != 9) {
                            image = canvas.carImage(style);
                        } else {
                            image = canvas.truckImage(style);
                        }
                        Display2.drawFrame(g, image, frame, car.getX(), car.getY());
                        Actor2 flag;
                        if ((flag = car.getSprite()) != null) {
                            if (style == 4) {
                                flag.setAnimation(KEY_FRAME4[frame], false, true);
                                Display2.getFrameOffset(this.spriteOffset, image, frame, 0);
                                flag.draw(g, car.getX() + this.spriteOffset[0], car.getY() + this.spriteOffset[1]);
                            }
                        }
                        continue;
                    }
                    boolean flipped = car.isFlipped();
                    Display2.drawFrame(g, GameCanvas.imageForKind(car.getKind(), flipped), this.frameForScale(car.getScale()), car.getX(), car.getY());
                }
                continue;
            }
            if (prop != -1) {
                // Prop rows hold image in [0], type in [1], track position in [2], mirror in [3],
                // size in [4], scale in [6] and screen x and y in [7] and [8]. A negative image is
                // skipped.
                int[] data = this.props[prop];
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
                        Display2.drawScaled(g, image, 0, px, py, w, w, mirror > 0);
                        continue;
                    }
                    // Frame 0 is the largest. The thresholds are about 8.2, 7, 6, 5, 4, 3 and 1 in
                    // 16.16, and anything at 1.0 or below uses frame 7.
                    Display2.drawFrame(g, image,
                            propScale > 537591 ? 0
                            : propScale > 458752 ? 1
                            : propScale > 393216 ? 2
                            : propScale > 327680 ? 3 : propScale > 262144 ? 4 : propScale > 196608 ? 5 : propScale > 65536 ? 6 : 7, px, py);
                }
            }
        }
        // Hints and markers are drawn only in phase 6. 602932 is 9.2 and 301466 is 4.6. Markers
        // appear only when they carry flag 2097152 and are below full health.
        if (this.phase == 6) {
            if (GameCanvas.isHintEnabled()) {
                if (this.firstHint != null && Math.abs(this.firstHint.getLateral()) < 602932) {
                    this.drawHint(g, this.firstHint);
                }
                if (this.secondHint != null && Math.abs(this.secondHint.getLateral()) < 301466) {
                    this.drawHint(g, this.secondHint);
                }
            }
            if (this.leftMarker != null && Math.abs(this.leftMarker.getLateral()) < 602932 && this.leftMarker.hasFlag(2097152) && this.leftMarker.getHealth() < this.leftMarker.getMaxHealth()) {
                // tmpPos is shared static scratch, filled just before each draw.
                this.placeLeft(tmpPos, this.leftMarker);
                this.leftMarker.draw(g, tmpPos[0], tmpPos[1]);
            }
            if (this.rightMarker != null && Math.abs(this.rightMarker.getLateral()) < 602932 && this.rightMarker.hasFlag(2097152) && this.rightMarker.getHealth() < this.rightMarker.getMaxHealth()) {
                this.placeRight(tmpPos, this.rightMarker);
                this.rightMarker.draw(g, tmpPos[0], tmpPos[1]);
            }
        }
        // The full canvas clip is restored so that anything painted afterwards is not cut to the
        // game area or to a car's clip.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }
}
