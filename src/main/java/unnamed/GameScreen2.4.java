package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race screen that spawns lane content as the car advances and draws each screen state with its
 * modal overlays.
 */
final class GameScreen2 extends BaseScreen
{
	private static final int[] scratch = new int[4];
	private static int baseSpeed = 36; // 0x24
	private static int combo;
	private static int groundY;
	private static int trackWidth = 280;
	private static int baseY;
	private static int angleSweep = 154415;

	// Sprite frame index sequences
	private static final short[] midFrames = {116, 115, 114, 113, 121, 117, 118, 119, 120};
	private static final short[] lowFrames = {96, 95, 94, 93, 101, 97, 98, 99, 100};
	private static final short[] highFrames = {125, 124, 123, 122, 130, 126, 127, 128, 129};
	private static final short[] descendingFrames = {48, 47, 46, 45, 44, 43, 42, 41};

	// RGB colour ramps, six shades each
	private static final int[][] palettes = {{8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
			{9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
			{12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
			{3245269, 3047631, 2849995, 2652357, 2520256, 2256568}};

	private Image image;
	private int[] bandData;
	private int animFrame;
	private int bandCount;
	private int boardOffsetX;
	private int[] startPositions;
	// Per-lane spawn flags
	private short[] animData;
	// Number of live entries in frameTable
	private int gap;
	/**
	 * -1 means no lane is known yet, so the first updateBoard call treats the rear as having left
	 * a lane.
	 */
	private int hoverIndex = -1;
	/**
	 * Starts at -1 so the first updateBoard call always spawns the front lane's content.
	 */
	private int lastTileRow = -1;
	private int bgScrollY = 0;
	private boolean drawPromptState = false;
	private static int screenWidth;
	private int state;
	private boolean cityAutoTimer = false;
	private boolean dialModeEdit = false;
	// Active modal overlay, 0 = none
	private int errorFlag;
	// Selected entry of the open menu overlay
	private int vScroll;
	private short[] rows;
	private short[] options;
	private int screenState;
	private byte segmentCount;
	private int spawnDelay;
	private int gemCount;
	private int finishSegment;
	private int enemyPower;
	private int[] cameraOffset2 = {0, 0, 0};
	private Actor car;
	private Actor[] blocks;
	/**
	 * Must hold at least 100 rows of at least 10 ints, because updateBoard walks exactly 100.
	 * Entry 0 set to -1 marks a free row, entry 2 is the position and entry 9 is the lane.
	 */
	private int[][] frameTable;
	private Board board;
	private int[] laneStartX;
	private int[] laneHeights;
	private short[] laneWidths;
	private byte[] laneKinds;
	private boolean[] laneDone;
	private static int globalTick;
	private byte gravityDir = -1;
	private int phaseIndex;
	private int frameLoops;
	private int frameMax;
	private int panelHeight;
	private int offsetY;
	private int offsetX;
	private int offsetZ;
	private int frameSkip;
	private Actor2 dialog;
	private int hazardTimer;
	private int boostAmount;
	private int hazardLimit;
	private int[][] gridCells;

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
		int generalA = ln.segmentAt(carK - 52428);
		int generalB = ln.segmentAt(carK - 52428 + 0xA0000);
		int genLnA = ln.sectionAt(generalA);
		int genLnB = ln.sectionAt(generalB);
		int genLaneA = ln.laneAt(genLnA);
		int genLaneB = ln.laneAt(genLnB);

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
				GameCanvas dr = drawer;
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
			final int semiH = FixedMath.a(91749, 68812);
			final int qH = FixedMath.a(91749, 98304);

			int laneStart = ln2.laneStart(curLane2);
			// The modulo wraps the last lane to lane 0. segmentCount must be non-zero or this
			// throws ArithmeticException.
			int nextStart = ln2.laneStart((curLane2 + 1) % (int) bCount);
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
				switch (drawer.getTheme()) {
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
				switch (drawer.getTheme()) {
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
				if (drawer.getTheme() == 3) {
					queueSegment(0xB4, true, laneStart, -semiH, curLane2);
					queueSegment(0xB4, true, laneStart, semiH, curLane2);
					queueSegment(0xB4, true, laneStart + 0x10000, -semiH, curLane2);
					queueSegment(0xB4, true, laneStart + 0x10000, semiH, curLane2);
				} else {
					int fX = laneStart;
					int evenKind = 0xA3;
					int oddKind = 0xA4;
					if (drawer.getTheme() == 2) {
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
				switch (drawer.getTheme()) {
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
	public final void renderFrame(Graphics g) {
		switch (state) {
			case 0:
				drawer.drawBackground(g, super.ticks, globalTick);
				paintIntro(g);
				break;

			case 2:
				paintIntro(g);
				break;

			case 3:
				paintScene(g);
				addFlags(2097152);
				break;

			case 4:
			case 7:
			case 11:
				paintScene(g);
				if (errorFlag == 0) {
					// Offsets are 16.16 fixed point, so >>16 gives pixels, e.g. 0x28000 >> 16 = 2.
					// Screen state 7 slides the panel vertically with x at 0.
					int srcX = screenState == 7 ? 0 : offsetX >> 16;
					int srcY = screenState == 7 ? offsetY >> 16 : 0;
					int textW = offsetZ >> 16;
					int boxX = screenState == 7 ? 0 : offsetY >> 16;
					int boxY = screenState == 7 ? offsetY >> 16 : 0;
					int boxH = panelHeight;
					Painter.setColor(g, 0);
					g.fillRect(boxX, boxY, screenWidth, boxH);
					dialog.draw(g, srcX, srcY);
					if (phaseIndex == 2) {
						// With frameSkip 151 the gauge is centred in the panel; otherwise it sits
						// 3 pixels right of the text.
						GameCanvas.drawGauge(1, frameSkip == 151 ? boxX + (screenWidth >> 1) : boxX + textW + 3,
								boxY + (boxH >> 1), frameSkip == 151 ? 3 : 6,
								frameMax * frameLoops, frameMax);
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
				if (screenState == 7 && hazardTimer != -1
						&& errorFlag == 0) {
					GameCanvas d = drawer;
					int lines = GameCanvas.getLineCount(0) * GameCanvas.getFontHeight(1) + 8;
					// The panel fits all message lines plus 8 pixels of padding, but is never
					// under 35 pixels. Example: 3 lines of height 10 give 38.
					int h = lines > 35 ? lines : 35;
					Painter.setColor(g, 0);
					g.fillRect(0, boostAmount >> 16, d.getWidth(), h);
					GameCanvas.drawMessage(0, 1, 88, (boostAmount >> 16) + (h >> 1), 3);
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
				GameCanvas d = drawer;
				int[][] cells = gridCells;
				int rh = d.getHudRowHeight();
				int fh = GameCanvas.getFontHeight(rh);
				int by = 104 - (d.getMenuBlockHeight() >> 1);

				paintScene(g);
				paintHud(g);
				d.drawScanlines(g, true);
				d.drawSoftKeys(g);

				d.drawWindow(g, 130, 16, by, 3);
				int rateX = d.getContentX() + d.getContentWidth() - 5;
				int colX = d.getContentX() + 5;

				int top = d.getContentY();
				int rowY = top - 2;
				d.drawText(g, hazardLimit, 2, 88, rowY, Graphics.TOP | Graphics.HCENTER);
				rowY = top + (fh << 1);
				int rows2 = cells.length;

				TextBuffer buf = GameCanvas.allocText();
				for (int i2 = 0; i2 < rows2; i2++) {
					d.drawText(g, cells[i2][0], rh, colX, rowY, Graphics.TOP | Graphics.LEFT);
					switch (cells[i2][0]) {
						case 73:
						case 155:
							// -1 shows text 79 instead of a number.
							if (cells[i2][1] == -1) {
								d.appendText(buf, 79);
							} else {
								d.appendDigits(cells[i2][1], 1, buf);
							}
							break;
						case 153:
							d.appendFormatted(cells[i2][1], buf);
							break;
						case 158:
							d.appendFormatted(cells[i2][1], buf);
							break;
						case 160:
						case 161:
						case 162:
						case 163:
						case 164:
						case 165:
						case 166:
						case 251:
							d.appendNumber(cells[i2][1], false, buf);
							GameCanvas.appendLiteral(buf, " ");
							d.appendString(buf, 92);
							break;
						default:
							d.appendNumber(cells[i2][1], false, buf);
							break;
					}
					GameCanvas.drawBuffer(buf, rh, rateX, rowY, Graphics.TOP | Graphics.RIGHT);
					rowY += fh;
				}
				GameCanvas.freeText(buf);
				break;
			}
			case 14:
			{
				GameCanvas d = drawer;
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
		if (errorFlag != 0) {
			drawer.drawScanlines(g, true);
			drawer.drawSoftKeys(g);
			switch (errorFlag) {
				case 1: {
					GameCanvas d = drawer;
					short[] items = rows;
					d.drawFrame(g, 23, 88, 104, 3);

					int rh = d.getHudRowHeight();
					int ox = d.getContentX() + 4;
					int ay = d.getContentY();
					int barX = d.getContentX();
					int barY = ay - 2;
					int barW = d.getContentWidth() - 2;

					// selection highlight bar
					d.drawHighlight(g, barX, barY + vScroll * GameCanvas.getFontHeight(rh), barW);

					for (int i = 0; i < items.length; i++) {
						short item = items[i];
						int color = rh;
						int yOff = 0;
						// The selected row uses colour 3 and is raised 1 pixel to sit inside the
						// highlight bar.
						if (i == vScroll) {
							color = 3;
							yOff = -1;
						}
						d.drawText(g, item, color, ox, ay + yOff, Graphics.TOP | Graphics.LEFT);
						ay += GameCanvas.getFontHeight(rh);
					}
					break;
				}

				case 2:
					drawer.drawDialog(g);
					break;

				case 3:
					drawer.drawDialog(g);
					break;

				case 4:
				{
					GameCanvas d = drawer;
					short[] actions = options;
					d.drawWindow(g, 22, 88 - (d.getContentWidth() >> 1), 104 - (d.getMenuBlockHeight() >> 1), 3);

					int rh = d.getHudRowHeight();
					int ox = d.getContentX() + 4;
					int valueX = ox + d.getInnerWidth() - 8;
					int ay = d.getContentY();

					// selection highlight bar
					d.drawHighlight(g, d.getContentX(), ay - 2 + vScroll * GameCanvas.getFontHeight(rh), d.getContentWidth() - 2);

					for (int i = 0; i < actions.length; i++) {
						short action = actions[i];
						int color = rh;
						int yOff = 0;
						if (i == vScroll) {
							color = 3;
							yOff = -1;
						}
						d.drawText(g, action, color, ox, ay + yOff, Graphics.TOP | Graphics.LEFT);

						// On/off label for the toggle entries
						int toggleText = -1;
						if (actions[i] == 61) {
							// Text 66 is shown when the setting is on and 67 when it is off.
							toggleText = d.getAudio().isEnabled() ? 66 : 67;
						} else if (actions[i] == 62) {
							toggleText = GameCanvas.isVibrationEnabled() ? 66 : 67;
						} else if (actions[i] == 63) {
							toggleText = GameCanvas.isBacklightEnabled() ? 66 : 67;
						}
						if (toggleText != -1) {
							d.drawText(g, toggleText, 1, valueX, ay, Graphics.TOP | Graphics.RIGHT);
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
}
