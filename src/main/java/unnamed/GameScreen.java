/*
 * Runs the game's front-end menus as a state machine keyed by a byte: a resource-loading phase
 * (state 99), splash and text screens, the main menu, the garage menu, unit lists for quick race,
 * selection and the shop, the upgrade screen and a scrollable race map. Each state passes through
 * sub-phases: 0 while entering, 1 while interactive, 2 while leaving. tick advances the current
 * phase, paint draws the matching view and handleKey routes presses to menu moves, selectItem or
 * goBack. setState only records a pending state; enterState later builds that state's menus, stats
 * and portrait. A yes/no popup with its own phases takes over input and pauses state ticking while
 * it is open.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseScreen {

	/**
	 * Main menu built by buildMainMenu from text ids; states 6, 8, 10 and 11 draw it, and state 8
	 * draws it behind the options window.
	 */
	private short[] itemList = null;
	/**
	 * Options submenu created once by openOptions and then reused, so its toggle marks persist
	 * between visits.
	 */
	private short[] subMenu = null;
	/**
	 * Garage menu of state 7; enterState resets and refills this array on every entry once it
	 * exists, so its length stays the four slots created first.
	 */
	private short[] detailItems = null;
	/**
	 * Unit list of states 14, 17, 19 and the map states. Its selected entry drives computeStats,
	 * loadPortrait, the price text and purchases.
	 */
	private short[] selectedItems = null;
	/**
	 * Upgrade stat menu of state 20. Its cursor index picks the stat whose cost, level pips and
	 * preview bar are shown.
	 */
	private short[] optionItems = null;
	/**
	 * selectedRow and selectedCol address the map cell in use. The four row/column pairs hold the
	 * nearest cell in each direction; findNeighbours fills them and the arrow keys copy one pair
	 * into the selection.
	 */
	private static byte selectedRow, selectedCol, rowAbove, rowRight, rowBelow, rowLeft, colAbove,
			colRight, colBelow, colLeft;
	/**
	 * Set only when state 23 or 22 is entered; they restrict which cells of the selected row blink
	 * in the map view.
	 */
	private static boolean blinkLastCell, blinkInnerCells;
	/**
	 * Animation 248, drawn at the selected cell's anchor while no map dialog is up.
	 */
	private Actor2 cursorActor;
	/**
	 * -1 until the first state is entered, then 0 entering, 1 interactive and 2 leaving;
	 * isTransitioning counts 0 and 2 as busy and blocks keys then.
	 */
	private byte subState = -1;
	/**
	 * 99 while resources load; onEnter sets it, and tick leaves it once loading reaches 100.
	 */
	private byte state = -1;
	/**
	 * Target of the current leaving phase; enterState copies it into state.
	 */
	private byte pendingState = -1;
	/**
	 * The state enterState left. It chooses the main menu preselection, whether to fade in, and
	 * the header banner animation.
	 */
	private byte prevState = -1;
	/**
	 * Milliseconds since the last state or phase change. setState, enterState and finishTransition
	 * reset it, and tick adds deltaTime after running the state logic.
	 */
	private int stateTime;
	private int elapsed;
	/**
	 * popupType picks the popup's text and what an answer does. popupState is -1 when closed, 0
	 * while the frame opens, 1 while it shows and takes an answer, and 2 while the frame closes.
	 */
	private byte popupType = -1;
	private byte popupState = -1;
	private int holdTicks;
	/**
	 * Wrap width for popup text: screen width minus 20. showPopup adds a 6 px margin on each side
	 * to get popupW.
	 */
	private int popupTextWidth;
	private int popupX;
	private int popupY;
	private int popupW;
	private int popupH;
	/**
	 * Loading progress for state 99. scanPhase runs from 0 to 100 and drawLoading shows it;
	 * scanFound counts loaded entries out of scanTotal flagged ones, and scanIndex is the next
	 * table entry to try.
	 */
	private int scanIndex;
	private int scanFound;
	private int scanPhase;
	private int scanTotal;
	private int scanDelay = 0;
	/**
	 * The state onEnter asked for, entered when loading finishes. A value of -1 starts the boot
	 * sequence at state 1.
	 */
	private int nextState;
	/**
	 * Layout positions in pixels, all computed in the constructor from screen size, font heights
	 * and sprite sizes. They are static, so every instance shares the last computed layout.
	 */
	private static int leftEdge;
	private static int rightEdge;
	private static int innerLeft;
	private static int innerRight;
	private static int halfW;
	private static int halfWR;
	private static int topPad;
	private static int listTop;
	private static int listY;
	private static int bottomY;
	private static int dialogY;
	private static int panelTop;
	private static int footerY;
	private static int viewBottom;
	private static int detailY;
	private static int detailBase;
	private static int valueY;
	private static int footerY2;
	private static int optionY;
	private static int optionTop;
	private static int labelY;
	private static int lowerTop;
	private static int lowerY;
	private static int lowerBottom;
	private static int lowerY2;
	private static int hintY;
	private static int hintW;
	private static int boxX;
	private static int boxY;
	private static int boxRight;
	private static int boxBottom;
	private static int defaultX;
	private static int defaultY;
	/**
	 * Map view offset. It eases from origin to target whenever startScroll runs, and case 15/21 of
	 * tick advances scrollTime.
	 */
	private static int scrollX;
	private static int scrollY;
	private static int originX;
	private static int originY;
	private static int targetX;
	private static int targetY;
	private static int scrollDuration;
	private static int scrollTime;
	/**
	 * posX and posY are where the current menu is drawn. start, end and animLen describe a slide
	 * that stepMove interpolates from stateTime; animT records how far it has got.
	 */
	private static int posX;
	private static int posY;
	private static int startX;
	private static int startY;
	private static int endX;
	private static int endY;
	private static int animLen;
	private static int animT;
	/**
	 * Allocated in the constructor and freed in release; updateCellInfo, refreshTitle and
	 * updatePriceText reformat them in place before paint draws them.
	 */
	private TextBuffer rewardText = null;
	private TextBuffer targetText = null;
	private TextBuffer bestText = null;
	private TextBuffer lengthText = null;
	private TextBuffer priceText = null;
	private TextBuffer moneyText = null;
	private int pricePrefixLength;
	/**
	 * Speaker animation of the dialog box. onEnter creates it, and animations 218, 214 and 217 are
	 * played on it while a dialog opens, idles and closes.
	 */
	private Actor2 dialogActor;
	/**
	 * Current dialog page, the number of pages and the number of wrapped lines per page, all set
	 * when a dialog's text is wrapped in enterState.
	 */
	private int dialogPage;
	private int dialogPageCount;
	private int pageSize;
	/**
	 * Set by buildShopList when no unit is left to buy and cleared by newGame; while set, state 17
	 * ignores up and down and withholds the confirm key.
	 */
	private boolean emptyList = false;
	/**
	 * Recomputed by every updateSoftKeys call; states 15, 17, 20 and 21 accept the confirm key
	 * only while it is true.
	 */
	private boolean canConfirm;
	/**
	 * Sprite and unit index of the portrait loadPortrait holds; -1 until the first load, and
	 * release unloads the held image.
	 */
	private int portraitSprite = -1;
	private int portraitCar = -1;
	/**
	 * 14 by 14 grid of frame indices for sprite 250, drawn as 16 px tiles behind the race map with
	 * the view offset applied.
	 */
	private static final byte[][] layoutTiles = new byte[][] {
			new byte[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 },
			new byte[] { 5, 5, 5, 5, 5, 5, 0, 1, 1, 2, 5, 5, 5, 5 },
			new byte[] { 5, 5, 5, 5, 5, 5, 7, 4, 16, 7, 2, 5, 5, 5 },
			new byte[] { 5, 5, 1, 1, 11, 1, 3, 3, 10, 7, 7, 2, 5, 5 },
			new byte[] { 5, 0, 9, 7, 17, 8, 9, 10, 4, 3, 0, 7, 2, 5 },
			new byte[] { 0, 7, 11, 7, 7, 2, 7, 9, 14, 3, 4, 17, 8, 5 },
			new byte[] { 6, 10, 4, 3, 3, 7, 2, 1, 0, 11, 9, 17, 4, 8 },
			new byte[] { 12, 15, 16, 17, 17, 13, 16, 17, 3, 17, 3, 11, 4, 8 },
			new byte[] { 5, 6, 7, 17, 0, 3, 1, 1, 4, 7, 13, 4, 7, 5 },
			new byte[] { 5, 12, 13, 1, 9, 10, 11, 17, 2, 1, 1, 9, 8, 5 },
			new byte[] { 5, 5, 5, 6, 15, 16, 3, 7, 13, 11, 17, 9, 8, 5 },
			new byte[] { 5, 5, 5, 12, 13, 14, 6, 9, 1, 17, 3, 7, 14, 5 },
			new byte[] { 5, 5, 5, 5, 5, 5, 12, 13, 13, 3, 13, 14, 5, 5 },
			new byte[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 } };
	/**
	 * Set by onEnter only on a first boot; tick clears it when it routes state 4 to state 5.
	 */
	private boolean firstRun;
	/**
	 * Indexed by canvas.firstPendingLevel(), so it must stay within 0 to 4. For example, with
	 * level 2 pending units 0 to 2 are allowed.
	 */
	private static byte[] levelCaps = { 1, 1, 2, 2, 3 };
	/**
	 * Bar ranges for the three gauged stats. The constructor derives them over all units, and
	 * computeStats maps each stat into them as a fraction of a full bar.
	 */
	private static int speedBarMin;
	private static int speedBarMax;
	private static int gearBarMin;
	private static int gearBarMax;
	private static int powerBarMin;
	private static int powerBarMax;
	private static int nitroBarFull = 262144;
	/**
	 * -1 when no dialog is shown. 0 is the intro text of state 7, 1 to 3 are map hints chosen by
	 * row, and 4 marks that the last page has been passed.
	 */
	private byte dialogMode = -1;
	/**
	 * One row per stat holding the stock, upgraded and preview values as 16.16 fractions of a bar;
	 * computeStats writes it and drawHeaderAt reads it.
	 */
	private int[][] rowValues = new int[4][3];
	/**
	 * Shared scratch pair for Sprites.getAnchor results; each caller reads both values before the
	 * next anchor call overwrites them.
	 */
	private static final int[] tmpPoint = new int[2];

	/**
	 * Builds the fixed parts of the screen: measures unit names, allocates the text buffers,
	 * derives the stat bar ranges from all units and lays out every panel position. The highlight
	 * frame is set up just outside the screen and kept hidden until loading ends.
	 */
	public GameScreen(GameCanvas gameCanvas) {
		super(gameCanvas);
		popupTextWidth = (short) (gameCanvas.getWidth() - 20);
		posX = canvas.getWidth() >> 2;

		// measure every unit name once up front
		for (int i = 0; i < canvas.getCarCount(); i++) {
			canvas.measureText(canvas.getCarModel(i), 1);
		}

		priceText = GameCanvas.allocText();
		moneyText = GameCanvas.allocText();
		rewardText = GameCanvas.allocText();
		targetText = GameCanvas.allocText();
		bestText = GameCanvas.allocText();
		lengthText = GameCanvas.allocText();

		// Scans every unit for the lowest and highest value of each gauged stat. Upgrade names
		// beyond the first three fall into the default case and are not gauged.
		int carCount = canvas.getCarCount();
		short[][] upgradeNames = GameCanvas.getUpgradeLevelNames();
		int statCount = upgradeNames.length;
		int maxSpeed = 0;
		int maxGear = 0;
		int maxPower = 0;
		int minSpeed = Integer.MAX_VALUE;
		int minGear = Integer.MAX_VALUE;
		int minPower = Integer.MAX_VALUE;

		for (int car = 0; car < carCount; car++) {
			for (int stat = 0; stat < statCount; stat++) {
				switch (stat) {
				case 0: {
					// Speed is taken from the top gear's torque, gear from the first gear's ratio
					// and power from the acceleration; computeStats reads the same values so the
					// bars match these bounds.
					int speed = canvas.getGearTorque(car, (byte) (canvas.getGearCount(car) - 1));
					if (minSpeed > speed) {
						minSpeed = speed;
					}

					if (maxSpeed < speed) {
						maxSpeed = speed;
					}
					break;
				}
				case 1: {
					int gear = canvas.getFirstGearRatio(car, (byte) 0);
					if (minGear > gear) {
						minGear = gear;
					}

					if (maxGear < gear) {
						maxGear = gear;
					}
					break;
				}
				case 2: {
					int power = canvas.getCarAcceleration(car);
					if (minPower > power) {
						minPower = power;
					}

					if (maxPower < power) {
						maxPower = power;
					}
					break;
				}
				default:
					break;
				}
			}
		}

		// Each bar maximum is the strongest unit's stat scaled by upgradeFactor at that stat's
		// level count, the same factor family computeStats applies to upgraded and preview values.
		int levelScale = GameCanvas.upgradeFactor(0, upgradeNames[0].length);
		// The floor is three quarters of the weakest unit's stat, so even the weakest unit shows a
		// non-empty bar. For example, a lowest speed of 40 gives a floor of 30.
		speedBarMin = minSpeed - (minSpeed >> 2);
		speedBarMax = FixedMath.mul(maxSpeed, levelScale);
		levelScale = GameCanvas.upgradeFactor(1, upgradeNames[1].length);
		gearBarMin = minGear - (minGear >> 2);
		gearBarMax = FixedMath.mul(maxGear, levelScale);
		levelScale = GameCanvas.upgradeFactor(2, upgradeNames[2].length);
		powerBarMin = minPower - (minPower >> 2);
		powerBarMax = FixedMath.mul(maxPower, levelScale);
		// The price line starts with text ids 100 and 81 followed by a space; updatePriceText
		// appends each formatted price after it.
		priceText.setLength(0);
		canvas.appendTextId(priceText, 100);
		canvas.appendTextId(priceText, 81);
		GameCanvas.appendString(priceText, " ");
		// pricePrefixLength marks the end of the fixed prefix, which updatePriceText truncates back
		// to before adding each price.
		pricePrefixLength = priceText.length;
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		leftEdge = 8;
		rightEdge = width - 8;
		topPad = 8;
		// Because the chained assignment binds inner first, listTop becomes 8 + 2 lines of font 3
		// + 4, and listY sits 8 px below it.
		listY = (listTop = 8 + (GameCanvas.getFontHeight(3) << 1) + 4) + 8;
		// The shift binds after the subtraction, so halfW is (width - 8) / 2. For example, a 176
		// px screen gives halfW 84 and halfWR 92.
		halfWR = (halfW = width - 8 >> 1) + 8;
		innerLeft = leftEdge + 6;
		innerRight = rightEdge - 6;
		// Built from the bottom up: bottomY leaves 14 + 4 px at the foot, panelTop is 2 above it
		// and dialogY 44 above that. For example, a 208 px screen gives 190, 188 and 144.
		dialogY = (panelTop = (bottomY = height - 14 - 4) - 2) - 44;
		// labelY is 22 above panelTop; optionTop is a cell sprite height plus 10 above that;
		// optionY is one line of font 3 plus 4 above optionTop.
		optionY = (optionTop = (labelY = panelTop - 22) - Sprites.getSpriteHeight(209, 0) - 2 - 8)
				- GameCanvas.getFontHeight(3) - 4;
		// viewBottom equals bottomY, detailBase is 2 above it and detailY 33 above that; the stats
		// area starts 2 px higher and valueY sits a sprite 245 height plus 4 above it.
		int statsTop = (detailY = (detailBase = (viewBottom = bottomY) - 2) - 33) - 2;
		footerY = statsTop;
		footerY2 = statsTop;
		valueY = statsTop - Sprites.getSpriteHeight(245, 0) - 2 - 2;
		// The map box spans the inner margins horizontally, from 8 px below listY down to 8 px
		// above the value line.
		boxX = innerLeft;
		boxRight = innerRight;
		boxY = listY + 8;
		boxBottom = valueY - 8;
		lowerBottom = bottomY;
		// The lower panel spans 46 px above bottomY: lowerY2 is 2 above bottomY, lowerY 44 above
		// that and lowerTop 2 above lowerY.
		lowerTop = (lowerY = (lowerY2 = bottomY - 2) - 44) - 2;
		hintY = bottomY - 4 - Sprites.getSpriteHeight(214, 0);
		hintW = 6 + Sprites.getSpriteWidth(214, 0) + 6;
		int[] coords = tmpPoint;
		// The main menu's home position is anchor 0 of sprite 194, frame 0.
		Sprites.getAnchor(coords, 194, 0, 0);
		defaultX = coords[0];
		defaultY = coords[1];
		// The highlight frame stays hidden during loading; the loading phase shows it again.
		GameCanvas.setFrameVisible(false);
		// Both the start and end rectangles lie one pixel outside the screen, so the first visible
		// frame movement begins from the screen edge.
		GameCanvas.setFrameAnimation(-1, -1, gameCanvas.getWidth() + 1, gameCanvas.getHeight() + 1, -1,
				-1, gameCanvas.getWidth() + 1, gameCanvas.getHeight() + 1, 200);
		cursorActor = new Actor2();
	}

	/**
	 * Starts the loading phase. Whatever state is requested, this.state becomes 99 and nextState
	 * remembers the target, so tick enters it only after resources are loaded. Request 25 becomes
	 * the garage with the intro dialog.
	 */
	public final void onEnter(int state) {
		if (state == 25) {
			state = 7;
			dialogMode = 0;
		}

		// Only a first run, with neither the tutorial offered nor a career started, takes the extra
		// step to state 5 after the splash screens.
		if (state == -1 && !GameCanvas.isTutorialOffered()
				&& !GameCanvas.isCareerStarted()) {
			firstRun = true;
		}

		scanPhase = 0;
		nextState = state;
		dialogActor = Sprites.createSprite();
		this.state = 99;
	}

	public final void resume() {
	}

	public final void pause() {
	}

	/**
	 * Undoes what the screen acquired: the portrait image, every resource with flag 2 (the same
	 * flag the loading phase loads), the sound channels and the text buffers. The buffers are
	 * freed here, so no other method may run after release.
	 */
	public final void release() {
		if (portraitCar != -1) {
			Sprites.unload(canvas.getCarImage(portraitCar));
		}

		GameCanvas.unloadFlaggedResources(2L);
		Connection conn = canvas.getSoundPlayer();
		conn.stopAll();
		conn.release(0);
		conn.release(6);
		conn.release(7);
		canvas.requestGarbageCollection(false);
		GameCanvas.freeText(priceText);
		GameCanvas.freeText(moneyText);
		GameCanvas.freeText(rewardText);
		GameCanvas.freeText(targetText);
		GameCanvas.freeText(bestText);
		GameCanvas.freeText(lengthText);
	}

	/**
	 * Advances one frame. Cheats and popups are handled first; otherwise the current state's phase
	 * logic runs, and only then are the frame animation and timers advanced.
	 */
	public final void tick(int deltaTime) {
		// Cheat 1 grants money once and clears itself. While cheat 0 stays on, the soft keys are
		// refreshed every tick, since it unlocks cells and units.
		if (canvas.isCheatOn(1)
				|| canvas.isCheatOn(0)) {
			if (canvas.isCheatOn(1)) {
				GameCanvas.addMoney(1000000);
				refreshTitle();
				canvas.clearCheat(1);
			}

			updateSoftKeys();
		}

		// While a popup is open no state logic runs. Phase 0 becomes 1 when the frame reaches the
		// popup rectangle; phase 2 closes the popup when the frame arrives back and restores the
		// soft keys.
		if (isPopupOpen()) {
			if (popupState == 0) {
				if (GameCanvas.isFrameArrived()) {
					popupState = 1;
				}
			} else if (popupState != 1
					&& popupState == 2
					&& GameCanvas.isFrameArrived()) {
				popupState = -1;
				updateSoftKeys();
			}
		} else {
			switch (state) {
			// Boot entry. Once the frame has collapsed the sound popup opens; since popups pause
			// this switch, phase 1 resumes only after it is answered, then shrinks the frame to a
			// point and moves on to splash 2.
			case 1:
				if (subState == 0) {
					if (GameCanvas.isFrameFinished()) {
						finishTransition();
						showPopup((byte) 0);
					}
				} else if (subState == 1) {
					canvas.animateFrameTo(88, 104, 88, 104, 200);
					setState((byte) 2);
				} else if (subState == 2) {
					if (GameCanvas.isFrameArrived()) {
						enterState();
					}
				}
				break;
			// Splash screens 2 and 3 share one pattern: fade in, hold for 3000 ms, fade out,
			// unload the splash image, then enter the next state.
			case 2:
				if (subState == 0) {
					if (GameCanvas.isFadeDone()) {
						finishTransition();
					}
				} else if (subState == 1) {
					if (stateTime >= 3000) {
						setState((byte) 3);
						GameCanvas.startFadeOut();
					}
				} else if (subState == 2) {
					if (GameCanvas.isFadeDone()) {
						Sprites.unload(145);
						enterState();
					}
				}
				break;
			case 3:
				if (subState == 0) {
					if (GameCanvas.isFadeDone()) {
						finishTransition();
					}
				} else if (subState == 1) {
					if (stateTime >= 3000) {
						setState((byte) 4);
						GameCanvas.startFadeOut();
					}
				} else if (subState == 2) {
					if (GameCanvas.isFadeDone()) {
						Sprites.unload(71);
						enterState();
					}
				}
				break;
			// Text screen. On a first boot it records that the tutorial was offered and saves
			// before the detour to state 5, so the detour happens once.
			case 4:
				if (subState == 0) {
					if (GameCanvas.isFadeDone()) {
						finishTransition();
					}
				} else if (subState == 1) {
					if (stateTime >= 3000) {
						if (firstRun) {
							GameCanvas.setTutorialOffered(true);
							canvas.saveProgress();
							firstRun = false;
							setState((byte) 5);
						} else {
							setState((byte) 6);
						}

						GameCanvas.startFadeOut();
					}
				} else if (subState == 2) {
					if (GameCanvas.isFadeDone()) {
						enterState();
					}
				}
				break;
			// Shows tutorial popup 6 once the fade ends; phase 1 runs only after the popup is
			// answered and then heads for the main menu.
			case 5:
				if (subState == 0) {
					if (GameCanvas.isFadeDone()) {
						showPopup((byte) 6);
						finishTransition();
					}
				} else if (subState == 1) {
					canvas.animateFrameTo(88, 104, 88, 104, 200);
					setState((byte) 6);
				} else if (subState == 2) {
					if (GameCanvas.isFrameArrived()) {
						enterState();
					}
				}
				break;
			// The menu slides in until animT passes animLen, then the frame is aimed at the cursor
			// row. When leaving for 14 or 7, selectItem has started a fade, so the switch waits
			// for it to end.
			case 6:
				if (subState == 0) {
					if (animT > animLen) {
						focusMenu(itemList);
						finishTransition();
					} else {
						stepMove();
					}
				} else if (subState != 1) {
					if (subState == 2) {
						if (pendingState != 14
								&& pendingState != 7 || GameCanvas.isFadeDone()) {
							enterState();
						}
					}
				}
				break;
			// After 800 ms the frame goes either to the dialog box (while a dialog is pending) or
			// to the menu cursor. While interactive, animation 218 finishing starts the 214 loop,
			// and 217 finishing closes the dialog and hands focus back to the menu.
			case 7:
				if (subState == 0) {
					if (stateTime > 800) {
						if (dialogMode != -1) {
							canvas.animateFrameTo(leftEdge - 1, hintY - 1, rightEdge + 1,
									bottomY + 1, 400);
						} else {
							focusMenu(detailItems);
						}

						finishTransition();
					} else {
						stepMove();
					}
				} else if (subState == 1) {
					dialogActor.update(deltaTime);
					if (dialogActor.animation == 218
							&& !dialogActor.active) {
						dialogActor.play(214, true, true);
					} else if (dialogActor.animation == 217
							&& !dialogActor.active
							&& dialogMode != -1) {
						dialogMode = -1;
						focusMenu(detailItems);
						updateSoftKeys();
					}
				} else if (subState == 2) {
					// Returning to the main menu waits for both the fade and the frame; any other
					// target leaves after 400 ms while the menu keeps sliding out.
					if ((GameCanvas.isFadeDone() && pendingState == 6 && GameCanvas
							.isFrameFinished())
							|| (stateTime > 400 && pendingState != 6)) {
						enterState();
					} else {
						stepMove();
					}
				}
				break;
			// Menus 8, 10 and 11 become interactive when the frame arrives and leave at once when
			// asked.
			case 8:
				if (subState == 0) {
					if (GameCanvas.isFrameArrived()) {
						finishTransition();
					}
				} else if (subState != 1) {
					if (subState == 2) {
						enterState();
					}
				}
				break;
			case 10:
			case 11:
				if (subState == 0) {
					if (GameCanvas.isFrameArrived()) {
						finishTransition();
					}
				} else if (subState != 1) {
					if (subState == 2) {
						enterState();
					}
				}
				break;
			// The overlay ticks itself until it goes inactive; then the main menu is entered
			// directly, because setState skips the leaving phase when leaving 12.
			case 12: {
				Level overlay = canvas.getOverlay();
				if (overlay.active) {
					overlay.tick();
				} else {
					canvas.setOverlayActive(false);
					setState((byte) 6);
				}
				break;
			}
			// Exit path chosen by popup 8: once the fade started there ends, the canvas is
			// stopped.
			case 13:
				if (!canvas.isFading()) {
					canvas.stop();
				}
				break;
			// Unit lists 14 and 19: after 800 ms the frame opens over the lower panel; leaving
			// waits for the fade only when returning to the main menu.
			case 14:
			case 19:
				if (subState == 0) {
					if (stateTime > 800) {
						canvas.animateFrameTo(leftEdge - 1, lowerTop - 1, rightEdge + 1,
								lowerBottom + 1, 200);
						finishTransition();
					}
				} else if (subState != 1) {
					if (subState == 2) {
						if ((GameCanvas.isFadeDone() && pendingState == 6)
								|| (stateTime > 400 && pendingState != 6)) {
							enterState();
						}
					}
				}
				break;
			// Map states: after 800 ms the frame opens over the map area. While interactive the
			// cursor and dialog animations run, with the same 218/214/217 sequence as the garage
			// dialog.
			case 15:
			case 21: {
				if (subState == 0) {
					if (stateTime > 800) {
						canvas.animateFrameTo(leftEdge - 1, listY - 1,
								rightEdge + 1, bottomY + 1, 200);
						finishTransition();
					}
				} else if (subState == 1) {
					cursorActor.update(deltaTime);
					dialogActor.update(deltaTime);
					if (dialogActor.animation == 218
							&& !dialogActor.active) {
						dialogActor.play(214, true, true);
					} else if (dialogActor.animation == 217
							&& !dialogActor.active
							&& dialogMode != -1) {
						dialogMode = -1;
						updateSoftKeys();
					}
				} else if (subState == 2) {
					if (stateTime > 400 && GameCanvas.isFadeDone()) {
						enterState();
					}
				}

				// scroll the map towards the selected cell
				scrollTime += deltaTime;
				// The view eases from origin to target over scrollDuration (400 ms), which
				// startScroll resets on every move.
				int t = FixedMath.ratio(0, scrollDuration, scrollTime);
				scrollX = originX + FixedMath.mul(t, targetX - originX);
				scrollY = originY + FixedMath.mul(t, targetY - originY);
				// The cap keeps scrollTime from growing while the view rests on the target.
				if (scrollTime > scrollDuration) {
					scrollTime = scrollDuration;
				}
				break;
			}
			// Shop list: the same timing as the unit lists, but leaving waits only 400 ms.
			case 17:
				if (subState == 0) {
					if (stateTime > 800) {
						canvas.animateFrameTo(leftEdge - 1, lowerTop - 1, rightEdge + 1,
								lowerBottom + 1, 200);
						finishTransition();
					}
				} else if (subState != 1) {
					if (subState == 2) {
						if (stateTime > 400) {
							enterState();
						}
					}
				}
				break;
			// Upgrade screen: the frame opens over the option and label panels; leaving waits 400
			// ms.
			case 20:
				if (subState == 0) {
					if (stateTime > 800) {
						canvas.animateFrameTo(leftEdge - 1, optionY - 1, rightEdge + 1,
								bottomY + 1, 200);
						finishTransition();
					}
				} else if (subState != 1) {
					if (subState == 2) {
						if (stateTime > 400) {
							enterState();
						}
					}
				}
				break;
			// Race start state: the race begins once the fade started by startLevel has ended.
			case 26:
				if (!canvas.isFading()) {
					canvas.startRace(1);
				}
				break;
			// Phase 0 hands over to screen 0 once the frame arrives, recording that it was opened
			// from this menu.
			case 27:
				if (subState == 0) {
					if (GameCanvas.isFrameArrived()) {
						MtxScene.setOpenedFrom((byte) 0);
						canvas.pushScreen(0);
					}
				} else if (subState == 2) {
					if (GameCanvas.isFrameArrived()) {
						enterState();
					}
				}
				break;
			case 99: {
				// load the flagged resources a few per frame while showing progress
				Cache resources = canvas.getResources();
				if (scanPhase <= 0) {
					scanFound = 0;
					scanTotal = 0;
					scanIndex = 0;

					// flagTable holds pairs: entry i has its resource id at index 2i and its flags
					// at 2i + 1. Only entries with flag 2 are counted.
					for (int i = 0; i < canvas.entryCount; i++) {
						long flags = GameCanvas.flagTable[(i << 1) + 1];
						if ((flags & 2L) != 0L) {
							++scanTotal;
						}
					}

					scanPhase = 10;
				} else if (scanPhase < 30) {
					if (scanDelay > 0) {
						scanDelay -= deltaTime;
					} else {
						int loadedCount = 0;
						// At most one flagged resource loads per frame. A failed load leaves
						// scanIndex where it is and ends the frame, so the same entry is tried
						// again on the next one before any later one.
						while (loadedCount < 1 && scanIndex < canvas.entryCount) {
							int entry = scanIndex << 1;
							int resource = (int) GameCanvas.flagTable[entry];
							long flags = GameCanvas.flagTable[entry + 1];
							boolean failed = false;
							if ((flags & 2L) != 0L) {
								if (Sprites.load(resources, resource)) {
									++loadedCount;
									++scanFound;
								} else {
									failed = true;
								}
							}

							if (!failed) {
								++scanIndex;
								scanDelay = 0;
							} else {
								break;
							}
						}

						// Progress maps loaded entries into 10 to 30. For example, 3 of 6 loaded
						// gives 10 + 20 * 3 / 6 = 20, and all loaded gives 30, which moves loading
						// to the next phase.
						scanPhase = 10 + 20 * scanFound / scanTotal;
					}
				} else if (scanPhase < 97) {
					// Phases 30 to 96 are skipped in one frame; the next frame prepares sound 0
					// and finishes.
					scanPhase = 97;
				} else if (scanPhase < 100) {
					Connection conn = canvas.getSoundPlayer();
					conn.prepare(0);
					scanPhase = 100;
				}

				// Both branches leave state at -1, so setState calls enterState at once without a
				// leaving phase; a target of -1 means the boot sequence from state 1.
				if (scanPhase >= 100) {
					if (nextState == -1) {
						state = (byte) nextState;
						setState((byte) 1);
					} else {
						state = -1;
						setState((byte) nextState);
					}

					GameCanvas.setFrameVisible(true);
					GameCanvas.setFadeSpeed(394758);
					GameCanvas.startFadeIn();
					canvas.playSound(0);
				}
				break;
			}
			default:
				break;
			}
		}

		// The timers advance after the state logic, so a phase that just reset stateTime to 0
		// starts the next frame at deltaTime.
		GameCanvas.updateFrame(deltaTime);
		stateTime += deltaTime;
		elapsed += deltaTime;
		holdTicks += deltaTime;
	}

	private void clearScreen(Graphics g) {
		Sprites.setColor(g, 0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	/**
	 * Draws the menu backdrop with a strip that scrolls one pixel every 10 ms. For example, on a
	 * 176 px screen its x cycles from -176 up to 527, then restarts.
	 */
	public final void drawMenuBackground(Graphics g) {
		int w = canvas.getWidth();
		clearScreen(g);
		Sprites.drawSprite(g, 195, 0, 0, 0);
		if (state == 6 || state == 8 || state == 10 || state == 11) {
			Sprites.drawSprite(g, 193, 0, 0, 0);
		}

		Sprites.drawSprite(g, 246, 0, stateTime / 10 % (w << 2) - w, 0);
	}

	/**
	 * Draws the view of the current state, then the popup box on top, then the soft keys when no
	 * transition or popup animation is running. The loading phase draws only its progress.
	 */
	public final void paint(Graphics g) {
		if (state == 99) {
			clearScreen(g);
			canvas.drawLoading(g, scanPhase);
			return;
		}

		switch (state) {
		case 1:
			clearScreen(g);
			break;
		case 2:
			clearScreen(g);
			Sprites.drawSprite(g, 92, 0, 88, 104);
			break;
		case 3:
			clearScreen(g);
			Sprites.drawSprite(g, 204, 0, 0, 0);
			break;
		// Wraps text 143 to 20 px less than the screen width and centres it vertically; the shift
		// binds after the subtraction. For example, 5 lines of 11 px on a 208 px screen start at y
		// 76.
		case 4: {
			int w = canvas.getWidth() - 20;
			clearScreen(g);
			canvas.wrapText(143, 1, w);
			int contentH = GameCanvas.getLineCount()
					* GameCanvas.getFontHeight(1);
			GameCanvas.drawWrapped(1, 88,
					canvas.getHeight() - contentH >> 1, 17);
			break;
		}
		case 5:
			clearScreen(g);
			break;
		case 6:
			drawMenuBackground(g);
			// The cursor highlight is drawn only when the frame has arrived, the menu is
			// interactive and no popup is open.
			canvas.drawMenu(g, posX, posY, itemList,
					GameCanvas.isFrameArrived() && subState == 1 && !isPopupOpen());
			break;
		case 7:
			drawGameBackground(g);
			drawHeader(g, false, false, true);
			canvas.drawMenu(g, posX, posY, detailItems,
					GameCanvas.isFrameArrived() && subState == 1);
			drawDialog(g);
			break;
		case 8:
			drawMenuBackground(g);
			canvas.drawMenu(g, posX, posY, itemList, false);
			canvas.drawScanlines(g, true);
			if (subState == 1) {
				// The window size matches the frame rectangle openOptions animates to: the widest
				// item plus 12, and rows of font 3 plus 12 plus the title height.
				int subMenuW = GameCanvas.getMenuWidth(3, subMenu) + 12;
				int subMenuH = GameCanvas.getMenuSize(subMenu)
						* GameCanvas.getFontHeight(3) + 12
						+ canvas.getTitleHeight();
				int subMenuX = canvas.getWidth() - subMenuW >> 1;
				canvas.drawWindow(g, 22, subMenuX, posY - canvas.getTitleHeight() - 6,
						subMenuW, subMenuH);
				canvas.drawMenu(g, subMenuX + 6, posY, subMenu, true);
			}
			break;
		case 10:
		case 11:
			drawMenuBackground(g);
			canvas.drawMenu(g, posX, posY, itemList, false);
			canvas.drawScanlines(g, true);
			if (subState == 1) {
				canvas.drawPagedText(g);
			}
			break;
		case 14:
		case 19:
			drawGameBackground(g);
			drawItemList(g);
			break;
		case 15:
		// Draws the race map inside a clipped box, then the details of the selected cell beneath
		// it.
		case 21: {
			drawGameBackground(g);
			byte row = selectedRow;
			byte col = selectedCol;
			int boxW = boxRight - boxX;
			drawHeader(g, false, false, state != 15);
			if (GameCanvas.isFrameArrived() && subState == 1) {
				Sprites.setColor(g, 115);
				g.fillRect(leftEdge, listY, rightEdge - leftEdge,
						bottomY - listY);
				Sprites.setColor(g, 114);
				g.fillRect(leftEdge, listY, rightEdge - leftEdge, 1);
				g.fillRect(leftEdge, bottomY - 1, rightEdge - leftEdge, 1);
				g.setColor(-16312286);
				g.fillRect(boxX, boxY, boxW, boxBottom - boxY);
				int saveClipX = g.getClipX();
				int saveClipY = g.getClipY();
				int saveW = g.getClipWidth();
				int saveH = g.getClipHeight();
				g.setClip(boxX, boxY, boxW, boxBottom - boxY);
				int[] coords = tmpPoint;
				// The view offset is subtracted and the box centre added, so the scroll target
				// lands in the middle. For example, a 148 px wide box at x 14 with scrollX 100
				// gives baseX 14 - 100 + 74 = -12.
				int baseX = boxX - scrollX + (boxW >> 1);
				int baseY = boxY - scrollY + (boxBottom - boxY >> 1);

				for (int tileRow = 0; tileRow < layoutTiles.length; ++tileRow) {
					for (int tileCol = 0; tileCol < layoutTiles[0].length; ++tileCol) {
						Sprites.drawSprite(g, 250, layoutTiles[tileRow][tileCol],
								baseX + (tileCol << 4), baseY + (tileRow << 4));
					}
				}

				// locked rows first, then open rows, then the selected row on top
				for (byte r = 0; r < canvas.getPlayableLevelCount(); ++r) {
					if (isRowLocked(r) && r != selectedRow) {
						Sprites.drawSprite(g, 247,
								r + canvas.getPlayableLevelCount(), baseX, baseY);
					}
				}

				for (byte r = 0; r < canvas.getPlayableLevelCount(); ++r) {
					if (!isRowLocked(r) && r != selectedRow) {
						Sprites.drawSprite(g, 247, r, baseX, baseY);
					}
				}

				// The selected row is drawn last and, unless a dialog blinks it off, four more
				// times offset by one pixel, which outlines it.
				byte rowOffset = isRowLocked(selectedRow) ? canvas.getPlayableLevelCount() : (byte) 0;
				Sprites.drawSprite(g, 247, selectedRow + rowOffset, baseX, baseY);
				if (dialogMode == -1 || stateTime % 400 > 200) {
					Sprites.drawSprite(g, 247, selectedRow + rowOffset, baseX + 1, baseY);
					Sprites.drawSprite(g, 247, selectedRow + rowOffset, baseX - 1, baseY);
					Sprites.drawSprite(g, 247, selectedRow + rowOffset, baseX, baseY + 1);
					Sprites.drawSprite(g, 247, selectedRow + rowOffset, baseX, baseY - 1);
				}

				for (byte r = 0; r < canvas.getPlayableLevelCount(); ++r) {
					for (int c = 0; c < canvas.getRaceCount(r); ++c) {
						// Cell frame: 1 for an inner cell, 3 for the last cell of a row, one
						// higher once completed, and 0 when locked, which overrides the rest.
						int frame = 1;
						Sprites.getAnchor(coords, 247, r, c);
						if (c == canvas.getRaceCount(r) - 1) {
							frame = 3;
						}

						if (GameCanvas.isRaceCompleted(r, (byte) c)) {
							++frame;
						}

						if (isCellLocked(r, (byte) c)) {
							frame = 0;
						}

						// A cell blinks only if it is in the selected row and not locked, and a
						// dialog is up or blinkLastCell is set. With blinkLastCell only an
						// uncleared last cell (frame 3) blinks; with blinkInnerCells only an
						// uncleared inner cell (frame 1).
						if ((dialogMode == -1 && !blinkLastCell) || frame == 0
								|| r != selectedRow
								|| (blinkLastCell && frame != 3)
								|| (blinkInnerCells && frame != 1)
								|| stateTime % 400 > 200) {
							Sprites.drawSprite(g, 249, frame, baseX + coords[0],
									baseY + coords[1]);
						}
					}
				}

				Sprites.getAnchor(coords, 247, row, col);
				if (dialogMode == -1) {
					cursorActor.draw(g, baseX + coords[0], baseY + coords[1]);
				}

				// The clip saved before the map is restored before the border and the detail panel
				// are drawn outside the box.
				g.setClip(saveClipX, saveClipY, saveW, saveH);
				Sprites.setColor(g, 112);
				g.fillRect(boxX, boxY - 1, boxW, 1);
				g.fillRect(boxX, boxY + boxBottom - boxY, boxW, 1);
				g.fillRect(boxX - 1, boxY, 1, boxBottom - boxY);
				g.fillRect(boxX + boxW, boxY, 1, boxBottom - boxY);
				int dy = detailY + 2;
				Sprites.setColor(g, 114);
				g.fillRect(leftEdge, footerY, rightEdge - leftEdge, 1);
				GameCanvas.drawStripes(g, leftEdge, detailY, rightEdge - leftEdge,
						11, 3, 117, 115);
				// The detail panel shows icon, level name, race type and reward, then rows chosen
				// by race type: length for types 0, 1, 2 and 6, a target for 3 and 4, laps for 0
				// and 2, and the best result last.
				byte raceType = canvas.getRaceType(row, col);
				short typeName = GameCanvas.getRaceTypeName(raceType);
				int leftX = innerLeft;
				int rightX = innerRight;
				int kmW = canvas.measureText(18, 1);
				int iconW = Sprites.getSpriteWidth(245, 1);
				Sprites.drawSprite(g, 245, 1, leftX, valueY);
				Sprites.drawSprite(g, 245, raceType + 2, leftX, valueY);
				canvas.drawTextId(g, canvas.getLevelName(row), 3, leftX
						+ iconW + 2, valueY, 20);
				canvas.drawTextId(g, typeName, 1, leftX + iconW
						+ 2, valueY + GameCanvas.getFontHeight(3), 20);
				if (isCellLocked(selectedRow, selectedCol)) {
					Sprites.drawSprite(g, 251, 0, rightX - Sprites.getSpriteWidth(251, 0),
							valueY + 11);
				}

				// Each drawn row advances dy by 11 px, so the rows stack without gaps whatever
				// combination the type selects.
				if (raceType == 0 || raceType == 2 || raceType == 1
						|| raceType == 6) {
					canvas.drawTextId(g, 17, 1, leftX, dy, 20);
					GameCanvas.drawText(lengthText, 1, rightX - kmW, dy, 24);
					canvas.drawTextId(g, 18, 1, rightX, dy, 24);
					dy += 11;
				}

				if (raceType == 4) {
					canvas.drawTextId(g, 242, 1, leftX, dy, 20);
					dy += 11;
					GameCanvas.drawText(targetText, 1, rightX, dy, 24);
					dy += 11;
				}

				if (raceType == 3) {
					canvas.drawTextId(g, 244, 1, leftX, dy, 20);
					GameCanvas.drawText(targetText, 1, rightX, dy, 24);
					dy += 11;
				}

				if (raceType == 0 || raceType == 2) {
					canvas.drawTextId(g, 34, 1, leftX, dy, 20);
					GameCanvas.drawText(targetText, 1, rightX, dy, 24);
					dy += 11;
				}

				if (raceType == 4) {
					canvas.drawTextId(g, 77, 1, leftX, dy, 20);
					GameCanvas.drawText(bestText, 1, rightX, dy, 24);
				} else {
					canvas.drawTextId(g, 78, 1, leftX, dy, 20);
					GameCanvas.drawText(bestText, 1, rightX, dy, 24);
				}

				GameCanvas.drawText(rewardText, 1, rightX, valueY, 24);
			}

			drawDialog(g);
			break;
		}
		case 17:
			drawGameBackground(g);
			drawItemList(g);
			break;
		// Upgrade screen: a row of stat cells with level pips, the selected stat's name, and the
		// cost or a status line. Exceptions thrown while drawing are printed and the frame's
		// remaining drawing continues.
		case 20:
			drawGameBackground(g);
			try {
				short selectedStat = GameCanvas.getMenuCursor(optionItems);
				int cellW = Sprites.getSpriteWidth(205, 0);
				int cellH = Sprites.getSpriteHeight(205, 0);
				// Five stat cells with flag D, otherwise four.
				int rows = 5;
				if (!MtxScene.isFlagD()) {
					--rows;
				}

				byte car = GameCanvas.getCurrentCar();
				drawHeader(g, true, false, true);
				if (GameCanvas.isFrameArrived() && subState == 1 || popupState != -1) {
					Sprites.setColor(g, 115);
					g.fillRect(leftEdge, optionY, rightEdge - leftEdge, optionTop
							- optionY);
					g.fillRect(leftEdge, panelTop, rightEdge - leftEdge,
							bottomY - panelTop);
					Sprites.setColor(g, 114);
					g.fillRect(leftEdge, optionY, rightEdge - leftEdge, 1);
					g.fillRect(leftEdge, bottomY - 1, rightEdge - leftEdge, 1);
					Sprites.setColor(g, 110);
					g.fillRect(leftEdge, optionTop, rightEdge - leftEdge,
							labelY - optionTop);
					GameCanvas.drawStripes(g, leftEdge, labelY, rightEdge - leftEdge,
							11, 2, 117, 115);
					canvas.drawTextId(g, GameCanvas.getMenuSelected(optionItems),
							3, innerLeft, optionY + 2, 20);
					Sprites.drawSprite(g, 254, 0, leftEdge, optionTop + (cellH >> 1));
					Sprites.drawSprite(g, 255, 0, innerLeft + 1 + (cellW + 1) * rows,
							optionTop + (cellH >> 1));

					for (int i = 0; i < rows; ++i) {
						int x = innerLeft + i * (cellW + 1);
						Sprites.drawSprite(g, 205, i == selectedStat ? 1 : 0, x, optionTop + 2);
						if (MtxScene.isFlagD()) {
							// With flag D the last cell shows the first image among the 138 whose
							// type is 4, in place of a sprite frame.
							if (i == rows - 1) {
								Image img = null;
								for (int t = 0; t < 138; ++t) {
									if (Sprites.imageTypes[t] == 4) {
										img = Sprites.image(t);
										break;
									}
								}

								g.drawImage(img, x + 1, optionTop + 2 + 1, 0);
							} else {
								Sprites.drawSprite(g, 205, i + 2, x, optionTop + 2);
							}
						}

						int itemCount = GameCanvas.getUpgradeLevelNames()[i].length;
						byte chosenLevel = GameCanvas.getCarUpgrade(
								GameCanvas.getCurrentCar(), i);
						// Unused slots hold itemCount + 1. With flag D, the last cell collects the
						// first indices whose won flag is set, up to three.
						int[] isChosen = { itemCount + 1, itemCount + 1, itemCount + 1 };
						if (MtxScene.isFlagD() && i == rows - 1) {
							for (int j = 0; j < itemCount; ++j) {
								if (MtxScene.won[j]) {
									for (int k = 0; k < isChosen.length; ++k) {
										if (isChosen[k] > itemCount) {
											isChosen[k] = j;
											break;
										}
									}
								}
							}
						}

						// Pips sit 5 px apart, 3 px square. For the ordinary stats pip j is lit
						// when j is below the bought level; for example, level 2 lights pips 0 and
						// 1.
						for (int j = 0; j < itemCount; ++j) {
							if (MtxScene.isFlagD()) {
								if (i != rows - 1) {
									if (j <= (chosenLevel - 1)) {
										Sprites.setColor(g, 100);
									} else {
										Sprites.setColor(g, 112);
									}
								} else if (isChosen[j] < itemCount) {
									Sprites.setColor(g, 100);
								} else {
									Sprites.setColor(g, 112);
								}
							} else if (j <= (chosenLevel - 1)) {
								Sprites.setColor(g, 100);
							} else {
								Sprites.setColor(g, 112);
							}

							g.fillRect(x + 2 + j * 5, optionTop + 2 + cellH
									+ 1, 3, 3);
						}
					}

					// When a level is left, the cost of the next one is the table cost scaled by
					// the unit's upgrade factor; the breaks leave the switch so the maxed text 246
					// is drawn only when nothing remains.
					if (remainingUpgrades() > 0) {
						short current = GameCanvas.getMenuCursor(optionItems);
						if (MtxScene.isFlagD() && current == 4) {
							canvas.drawTextId(g, 255, 1, innerLeft, labelY + 1, 20);
							break;
						}

						int[][] costs = GameCanvas.getUpgradeCosts();
						byte upgradeLevel = GameCanvas.getCarUpgrade(car, selectedStat);
						int carFactor = canvas.getCarUpgradeFactor(car);
						int cost = FixedMath.mul(costs[selectedStat][upgradeLevel], carFactor);
						canvas.drawTextId(g, 245, 1, innerLeft, labelY + 1, 20);
						canvas.drawTextId(g, GameCanvas.getUpgradeLevelNames()[selectedStat][upgradeLevel], 1,
								innerLeft, labelY + 11 + 1, 20);
						TextBuffer texts = GameCanvas.allocText();
						canvas.formatSigned(cost, texts);
						GameCanvas.drawText(texts, 1, innerRight,
								labelY + 11 + 1, 12);
						GameCanvas.freeText(texts);
						break;
					}

					canvas.drawTextId(g, 246, 1, innerLeft, labelY + 1, 20);
				}
			} catch (Exception e) {
				System.out.println(e);
			}
			break;
		case 27:
			clearScreen(g);
			break;
		default:
			break;
		}

		// The popup box is drawn inside the current frame rectangle, one pixel in, with a
		// one-pixel border, and its text is centred in slot 1.
		if (isPopupOpen() && popupState == 1) {
			int width = canvas.getWidth();
			int gap = GameCanvas.getBaseline(0);
			int rowH = GameCanvas.getFontHeight(0);
			int textH = GameCanvas.getSlotLineCount(1) * rowH - gap + 12;
			int textTop = canvas.getHeight() - textH >> 1;
			canvas.drawScanlines(g, true);
			int x = GameCanvas.getFrameX() + 1;
			int y = GameCanvas.getFrameY() + 1;
			int w = GameCanvas.getFrameWidth() - 2;
			int h = GameCanvas.getFrameHeight() - 2;
			Sprites.setColor(g, 112);
			g.fillRect(x, y, w, h);
			Sprites.setColor(g, 110);
			g.fillRect(x + 1, y + 1, w - 2, h - 2);
			if (popupState == 1) {
				GameCanvas.drawSlot(1, 0, width >> 1, textTop + 6, 17);
			}
		}

		if (!isTransitioning() && popupState != 0 && popupState != 2) {
			canvas.drawSoftKeys(g);
		}
	}

	/**
	 * Draws the dialog window with its speaker and the text page. The box top is hintY in the
	 * garage and valueY on the map, with the same height in both.
	 */
	private void drawDialog(Graphics g) {
		int boxX = leftEdge;
		int boxY = state == 7 ? hintY : valueY;
		int boxW = rightEdge - leftEdge;
		int boxH = bottomY - hintY;
		int textOffset = 2
				+ Sprites.getSpriteWidth(214, 0) + 2;
		// Only the current page is drawn: pageSize lines starting at line dialogPage * pageSize.
		if (dialogMode != -1 && subState == 1 && GameCanvas.isFrameArrived()) {
			canvas.drawWindow(g, -1, boxX, boxY, boxW, boxH);
			Sprites.drawActor(g, dialogActor, boxX + 2, boxY + 2);
			GameCanvas.drawWrappedRange(
					1, boxX + textOffset, boxY + 2, 20, dialogPage * pageSize, pageSize);
		}

	}

	/**
	 * Tells whether the unit selected in a list may be used. Unit 3 and items that match no unit
	 * pass; others must not exceed the cap for the first pending level unless cheat 0 is on. For
	 * example, pending level 0 has cap 1, so unit 2 is refused.
	 */
	private boolean canUse(short[] items) {
		if (items != null) {
			byte car = canvas.findCar(GameCanvas.getMenuSelected(items));
			int pendingLevel = canvas.firstPendingLevel();
			if (car == 3) {
				return true;
			}

			if (car != -1 && car > levelCaps[pendingLevel]
					&& !canvas.isCheatOn(0)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Draws the lower list panel of states 14, 17 and 19, with a scrollbar when the list has more
	 * items than fit, and in the shop a price line above the list.
	 */
	private void drawItemList(Graphics g) {
		int w = canvas.getWidth();
		if (state == 14) {
			drawHeader(g, true, false, false);
		} else {
			drawHeader(g, true, false, true);
		}

		if (GameCanvas.isFrameArrived() && subState == 1
				|| popupState != -1) {
			int priceLineH = state == 17 ? 11 : 0;
			int scrollbarW = Sprites.getSpriteWidth(256, 0);
			Sprites.setColor(g, 115);
			g.fillRect(leftEdge, lowerTop, rightEdge - leftEdge, lowerBottom
					- lowerTop);
			GameCanvas.drawStripes(g, leftEdge, lowerY, rightEdge
					- leftEdge, 11, 4, 115, 117);
			Sprites.setColor(g, 114);
			g.fillRect(leftEdge, lowerTop, rightEdge - leftEdge, 1);
			g.fillRect(leftEdge, lowerBottom - 1, rightEdge - leftEdge, 1);
			if (GameCanvas.getMenuSize(selectedItems) > GameCanvas
					.getMenuVisible(selectedItems)) {
				int scrollbarX = w - 8 - scrollbarW;
				Sprites.drawSprite(g, 256, 0, scrollbarX, lowerY + priceLineH);
				Sprites.drawSprite(g, 253, 0, scrollbarX, lowerY2);
			}

			canvas.drawCarList(g, innerLeft, lowerY + priceLineH, lowerBottom
					- lowerTop - priceLineH, selectedItems, w - innerLeft
					- 8 - scrollbarW);
			if (state == 17) {
				GameCanvas.drawText(priceText,
						1, innerRight, lowerY, 24);
				Sprites.setColor(g, 114);
				g.fillRect(leftEdge, lowerTop + priceLineH, rightEdge - leftEdge, 1);
			}
		}

		// The sprite over the portrait marks a unit that canUse refuses; the quick race list of
		// state 14 never shows it.
		if (!canUse(selectedItems) && state != 14) {
			Sprites.drawSprite(g, 148, 0, 64, canvas.getHeight() - 106);
		}
	}

	// finds the nearest cell in each of the four diagonal-split directions
	private void findNeighbours() {
		// Chooses, for each direction, the closest cell by squared distance within that
		// direction's cone, for the arrow keys to use.
		byte gridRows = canvas.getPlayableLevelCount();
		int[] coords = tmpPoint;
		Sprites.getAnchor(coords, 247, selectedRow, selectedCol);
		int cx = coords[0];
		int cy = coords[1];
		rowAbove = selectedRow;
		rowRight = selectedRow;
		rowBelow = selectedRow;
		rowLeft = selectedRow;
		colAbove = selectedCol;
		colRight = selectedCol;
		colBelow = selectedCol;
		colLeft = selectedCol;
		// When a cone holds no cell, its pair keeps the selected cell, so that key leaves the
		// selection in place. The s > 0 test skips any cell sharing the selected cell's anchor.
		int nearestBelow = Integer.MAX_VALUE;
		int nearestRight = Integer.MAX_VALUE;
		int nearestLeft = Integer.MAX_VALUE;
		int nearestAbove = Integer.MAX_VALUE;

		for (byte i = 0; i < gridRows; ++i) {
			byte cols = canvas.getRaceCount(i);

			for (byte j = 0; j < cols; ++j) {
				Sprites.getAnchor(coords, 247, i, j);
				int cx2 = coords[0] - cx;
				int cy2 = coords[1] - cy;
				int s = cx2 * cx2 + cy2 * cy2;
				// With (cx2, cy2) as the offset from the selected cell and y growing downward, the
				// cones are: h0/h1 keep cy2 > |cx2| (below) in rowBelow/colBelow. h2/h3 keep cx2 >
				// |cy2| (right) in rowRight/colRight. h4/h5 keep cx2 < -|cy2| (left) in
				// rowLeft/colLeft. h6/h7 keep cy2 < -|cx2| (above) in rowAbove/colAbove.
				int h0 = cx2 + cy2;
				int h1 = -cx2 + cy2;
				int h2 = cx2 - cy2;
				int h3 = cx2 + cy2;
				int h4 = -cx2 - cy2;
				int h5 = -cx2 + cy2;
				int h6 = cx2 - cy2;
				int h7 = -cx2 - cy2;
				// The tests are strict, so a cell exactly on a diagonal, such as offset (4, 4),
				// falls in no cone. An offset of (3, 5) gives h0 = 8 and h1 = 2, so it counts as
				// below.
				if (h0 > 0 && h1 > 0 && s < nearestBelow && s > 0) {
					nearestBelow = s;
					rowBelow = i;
					colBelow = j;
				}

				if (h2 > 0 && h3 > 0 && s < nearestRight && s > 0) {
					nearestRight = s;
					rowRight = i;
					colRight = j;
				}

				if (h4 > 0 && h5 > 0 && s < nearestLeft && s > 0) {
					nearestLeft = s;
					rowLeft = i;
					colLeft = j;
				}

				if (h6 > 0 && h7 > 0 && s < nearestAbove && s > 0) {
					nearestAbove = s;
					rowAbove = i;
					colAbove = j;
				}
			}
		}

	}

	/**
	 * A row opens once the last race of the row before it is completed; row 0 has no previous row
	 * and is always open. For example, row 2 stays locked until the last race of row 1 is
	 * completed.
	 */
	private boolean isRowLocked(byte row) {
		int prevRow = row - 1;
		return prevRow < 0 ? false : !GameCanvas.isRaceCompleted((byte) prevRow,
				(byte) (canvas.getRaceCount((byte) prevRow) - 1));
	}

	/**
	 * The result depends on the current state. In state 15 only completed cells and the first cell
	 * are open; elsewhere a row with a pending boss locks all its cells, and a type 6 cell stays
	 * locked until its level is complete. Cheat 0 unlocks everything.
	 */
	private boolean isCellLocked(byte row, byte col) {
		boolean locked = false;
		if (state == 15) {
			locked = row == 0 && col == 0 ? false : !GameCanvas
					.isRaceCompleted(row, col);
		} else if (canvas.isBossPending(row) || canvas.getRaceType(row, col) == 6
				&& !canvas.isLevelComplete(row)) {
			locked = true;
		}

		if (canvas.isCheatOn(0)) {
			locked = false;
		}

		return locked;
	}

	/**
	 * Formats the current money into moneyText, which drawHeaderAt appends after its label.
	 */
	public final void refreshTitle() {
		canvas.formatSigned(GameCanvas.getMoney(), moneyText);
	}

	/**
	 * Uses subState as the animation phase, so the header slides in while entering and out while
	 * leaving.
	 */
	private void drawHeader(Graphics g, boolean drawStats, boolean drawCarName,
			boolean drawMoney) {
		drawHeaderAt(g, drawStats, false, drawMoney, subState);
	}

	/**
	 * Draws the header banner with title and money, and optionally the stat bars. In phase 0 or 2
	 * every element is scaled or slid by anim, so the header animates in step with the state
	 * transition.
	 */
	public final void drawHeaderAt(Graphics g, boolean drawStats, boolean drawCarName,
			boolean drawMoney, byte phase) {
		int w = canvas.getWidth();
		int h = listTop - topPad;
		int midY = topPad + (h >> 1);
		int anim = 65536;
		int bannerH = h;
		int dividerX = halfW;
		int moneyX = rightEdge;
		if (phase == 0) {
			// anim is a 16.16 fraction. In phase 0 it grows from 0 to 1 between 400 and 800 ms;
			// in phase 2 it falls from 1 to 0 over the first 400 ms.
			anim = FixedMath.ratio(400, 800, stateTime);
		} else if (phase == 2) {
			anim = 65536 - FixedMath.ratio(0, 400, stateTime);
		}

		// The banner height and divider grow or shrink only when coming from or going to the main
		// menu; between the other screens the banner stays full while title and stats slide.
		if (pendingState == 6 && phase == 2
				|| (phase == 0 && prevState == 6)) {
			bannerH = FixedMath.mul(h, anim);
			dividerX = FixedMath.mul(halfW, anim);
			moneyX = rightEdge + (halfWR - FixedMath.mul(halfWR, anim));
		}

		// Stats slide in from halfWR beyond rightEdge and the title slides from -halfW to
		// leftEdge. For example, with anim 0.5, halfW 84 and leftEdge 8, titleX is -84 + 46 = -38.
		int statsX = rightEdge + (halfWR - FixedMath.mul(halfWR, anim));
		int titleX = -halfW + FixedMath.mul(leftEdge + halfW, anim);
		if (bannerH > 0) {
			int half = bannerH >> 1;
			Sprites.setColor(g, 110);
			g.fillRect(0, midY - half, w, bannerH);
			Sprites.setColor(g, 100);
			g.fillRect(dividerX, midY - half, 2, bannerH);
			Sprites.setColor(g, 112);
			g.fillRect(0, midY - half, w, 1);
			g.fillRect(0, midY + half, w, 1);
		}

		GameCanvas.drawSlot(0, 3, titleX, topPad + 2, 20);
		if (drawMoney) {
			TextBuffer text = GameCanvas.allocText();
			canvas.appendTextId(text, 94);
			canvas.appendTextId(text, 81);
			GameCanvas.appendString(text, " ");
			GameCanvas.appendTextBuf(text, moneyText);
			GameCanvas.drawText(text, 1, moneyX, topPad + 2 + 1, 24);
			GameCanvas.freeText(text);
		}

		if (drawStats) {
			int labelX = statsX - 60;
			// The bar count depends on state and flag D. With N upgrade names, flag D gives N in
			// the garage and map, N - 1 on the other lists and N - 2 in the shop; without flag D
			// it is N - 2 in states 17 and 27 and N - 1 elsewhere.
			int rows = (byte) GameCanvas.getUpgradeNames().length - 1;
			if (MtxScene.isFlagD()) {
				if (state != 17 && state != 27 && state != 19 && state != 20 && state != 14) {
					rows++;
				}

				if (state == 17) {
					rows--;
				}
			} else {
				rows--;
				if (state != 17 && state != 27) {
					rows++;
				}
			}

			// one bar per stat: stock value, value after upgrades and the preview of the next
			// upgrade
			for (byte row = 0; row < rows; row++) {
				int rowY = listY + GameCanvas.getFontHeight(1) * row;
				int labelId = 0;
				switch (row) {
				case 0:
					labelId = 223;
					break;
				case 1:
					labelId = 224;
					break;
				case 2:
					labelId = 226;
					break;
				case 3:
					labelId = 225;
					break;
				default:
					break;
				}

				int stock = rowValues[row][0];
				int upgraded = rowValues[row][1];
				int preview = rowValues[row][2];
				// Every bar starts after the width of label 224 plus 4 px, so all rows line up
				// whatever their own label width.
				int barX = labelX + canvas.measureText(224, 1) + 4;
				int barW = 35 << 16;
				canvas.drawTextId(g, labelId, 1, labelX, rowY, 20);
				rowY++;
				Sprites.setColor(g, 110);
				g.fillRect(barX, rowY, 35, 4);
				Sprites.setColor(g, 102);
				// Values are 16.16 fractions of a full bar of 35 px. For example, 32768 (0.5) gives
				// 1146880 >> 16 = 17 px.
				int upgradedW = FixedMath.mul(upgraded, barW) >> 16;
				int previewW = FixedMath.mul(preview, barW) >> 16;
				// A preview above the upgraded value always shows at least one extra pixel, even
				// when the difference rounds to nothing.
				if (preview > upgraded && previewW - upgradedW < 1) {
					previewW = upgradedW + 1;
				}

				// Drawn widest first: preview, then upgraded over it, then stock on top, so each
				// shorter bar stays visible.
				g.fillRect(barX, rowY, previewW, 4);
				Sprites.setColor(g, 84);
				g.fillRect(barX, rowY, upgradedW, 4);
				Sprites.setColor(g, 89);
				g.fillRect(barX, rowY, FixedMath.mul(stock, barW) >> 16, 4);
				Sprites.setColor(g, 0);
				// A black outline one pixel out from the 35 by 4 bar, then a lighter frame one
				// pixel further out on each side.
				g.drawRect(barX - 1, rowY - 1, 36, 5);
				Sprites.setColor(g, 112);
				g.fillRect(barX - 1, rowY - 2, 37, 1);
				g.fillRect(barX - 2, rowY - 1, 1, 6);
				g.fillRect(barX + 35 + 1, rowY - 1, 1, 6);
				g.fillRect(barX - 1, rowY + 4 + 1, 37, 1);
			}
		}

		// Draws the maker and model of the current unit under the title.
		if (drawCarName) {
			short descId = canvas.getCarMaker(GameCanvas.getCurrentCar());
			short nameId = canvas.getCarModel(GameCanvas.getCurrentCar());
			canvas.drawTextId(g, descId, 1, titleX, listY, 20);
			canvas.drawTextId(g, nameId, 1, titleX,
					listY + GameCanvas.getFontHeight(1), 20);
		}

	}

	/**
	 * Draws the garage backdrop and the held portrait at (64, height - 106), the same spot the
	 * lock sprite in drawItemList covers.
	 */
	public final void drawGameBackground(Graphics g) {
		clearScreen(g);
		Sprites.drawSprite(g, 194, 0, 0, 0);
		Sprites.drawSprite(g, portraitSprite, 0, 64, canvas.getHeight() - 106);
	}

	/**
	 * A dialog counts only in the garage and map states where drawDialog is used; it then takes
	 * over all keys.
	 */
	private boolean isDialogShowing() {
		return dialogMode != -1 && state == 7
				|| (dialogMode != -1 && state == 21);
	}

	/**
	 * Handles one key. An open popup takes an answer only once fully shown; during a transition
	 * keys are ignored; a dialog only pages; otherwise the current state handles navigation,
	 * confirm and back.
	 */
	public final void handleKey(int x, int y) {
		// GameCanvas keeps a held key set from tick to tick; the menus take each press once.
		GameCanvas.resetKeys();
		canvas.clearSoftKeyFlags();
		if (isPopupOpen()) {
			if (popupState == 1) {
				boolean confirmPressed = false;
				boolean answered = false;
				// The first mask pair accepts the answer, the second declines it; any other key
				// leaves the popup open.
				if (keyMatches(x, y, 4128, 128)) {
					confirmPressed = true;
					answered = true;
				} else if (keyMatches(x, y, 0, 260)) {
					confirmPressed = false;
					answered = true;
				}

				if (answered) {
					switch (popupType) {
					// Popup 0 turns sound on or off by the answer.
					case 0:
						canvas.getSoundPlayer().setEnabled(
								confirmPressed);
						break;
					case 1:
						if (confirmPressed) {
							newGame();
						}
						break;
					// Popup 2 resets and saves progress on confirm, and either answer reopens the
					// options window frame.
					case 2:
						if (confirmPressed) {
							canvas.resetProgress();
							canvas.saveProgress();
						}

						openOptions();
						break;
					// Popup 3 retries the saved race on confirm; a decline returns to the garage
					// in career mode or to the main menu otherwise.
					case 3:
						if (confirmPressed) {
							if (canvas.isCareerMode()) {
								startLevel(3, true);
							} else {
								startLevel(2, true);
							}
						} else if (canvas.isCareerMode()) {
							setState((byte) 7);
						} else {
							setState((byte) 6);
						}
						break;
					// Popup 4 buys the next level of the selected stat, saves, refreshes the bars
					// and money, and sends the frame back to the upgrade panel.
					case 4:
						if (confirmPressed) {
							byte car = GameCanvas.getCurrentCar();
							short stat = GameCanvas.getMenuCursor(optionItems);
							canvas.buyUpgrade(car, stat, (byte) (GameCanvas
									.getCarUpgrade(car, stat) + 1));
							canvas.saveProgress();
							computeStats(GameCanvas.getCurrentCar());
							refreshTitle();
						}

						canvas.animateFrameTo(leftEdge - 1, optionY - 1,
								rightEdge + 1, bottomY + 1, 200);
						break;
					case 5:
						if (confirmPressed) {
							System.out.println("confirm tutorial");
							canvas.animateFrameTo(-1, -1, canvas.getWidth() + 1,
									canvas.getHeight() + 1, 200);
							startLevel(0, false);
						} else {
							openOptions();
						}
						break;
					case 6:
						if (confirmPressed) {
							canvas.animateFrameTo(-1, -1, canvas.getWidth() + 1,
									canvas.getHeight() + 1, 200);
							startLevel(0, false);
						}
						break;
					case 7:
						switch (state) {
						case 17:
							canvas.animateFrameTo(leftEdge - 1, lowerTop - 1,
									rightEdge + 1, lowerBottom + 1, 200);
							break;
						case 20:
							canvas.animateFrameTo(leftEdge - 1, optionY - 1,
									rightEdge + 1, bottomY + 1, 200);
							break;
						default:
							break;
						}
						break;
					// Popup 8 leaves the game: it fades out and enters state 13, which stops the
					// canvas once the fade ends.
					case 8:
						if (confirmPressed) {
							focusMenu(itemList);
							GameCanvas.startFadeOut();
							setState((byte) 13);
							canvas.animateFrameTo(0, 0, canvas.getWidth(),
									canvas.getHeight(), 200);
						}
						break;
					// Popup 9 buys the selected unit, makes it current and saves, then rebuilds
					// the shop list, keeping the cursor in range now that one item is gone.
					case 9:
						if (confirmPressed) {
							byte car = canvas.findCar(GameCanvas
									.getMenuSelected(selectedItems));
							canvas.buyCar(car);
							GameCanvas.setCurrentCar(car);
							canvas.setSelectedCar(car);
							canvas.saveProgress();
							short cursor = GameCanvas.getMenuCursor(selectedItems);
							refreshTitle();
							buildShopList();
							if (GameCanvas.getMenuSize(selectedItems) - 1 >= cursor) {
								GameCanvas.setMenuCursor(selectedItems, cursor);
							} else {
								GameCanvas.setMenuCursor(selectedItems,
										(short) (GameCanvas.getMenuSize(selectedItems) - 1));
							}

							fitPage(selectedItems);
							byte newCar = canvas.findCar(GameCanvas
									.getMenuSelected(selectedItems));
							loadPortrait(newCar);
							buildShopList();
						}

						// When every unit is owned the shop closes to the garage; the frame is
						// then sent back over the lower panel.
						if (GameCanvas.getOwnedCount() >= canvas.getCarCount()) {
							setState((byte) 7);
						} else {
							canvas.animateFrameTo(leftEdge - 1, optionY - 1,
									rightEdge + 1, bottomY + 1, 200);
						}

						canvas.animateFrameTo(leftEdge - 1, lowerTop - 1, rightEdge + 1,
								lowerBottom + 1, 200);
						break;
					default:
						break;
					}

					// The popup starts closing. A decline refocuses the main menu except for
					// popups 2, 5, 4 and 9, which set the frame themselves.
					holdTicks = 0;
					popupState = 2;
					if (!confirmPressed && popupType != 2
							&& popupType != 5 && popupType != 4
							&& popupType != 9) {
						focusMenu(itemList);
					}
				}
			}
			return;
		}

		if (isTransitioning()) {
			return;
		}

		if (isDialogShowing()) {
			if (keyMatches(x, y, 4128, 8)) {
				// Each press shows the next page. Past the last page, dialogPage stays on it,
				// animation 217 plays, and dialogMode 4 stops this from repeating.
				++dialogPage;
				if (dialogPage >= dialogPageCount && dialogMode != 4) {
					dialogPage = dialogPageCount - 1;
					dialogActor.play(217, true,
							false);
					dialogMode = 4;
				}
			}
			return;
		}

		switch (state) {
		case 6:
		case 7:
		case 8: {
			// Picks the menu the keys act on: the main menu, the garage menu or the options
			// submenu.
			short[] targetItems = itemList;
			if (state == 6) {
				targetItems = itemList;
			} else if (state == 7) {
				targetItems = detailItems;
			} else if (state == 8) {
				targetItems = subMenu;
			}

			if (keyMatches(x, y, 8196, 0)) {
				GameCanvas.menuPrevious(targetItems);
				// The options window keeps a fixed frame, so moving its cursor does not animate
				// the highlight.
				if (state != 8) {
					focusMenu(
							targetItems);
				}
			} else if (keyMatches(x, y, 16640, 0)) {
				GameCanvas.menuNext(targetItems);
				if (state != 8) {
					focusMenu(
							targetItems);
				}
			} else if (keyMatches(x, y, 4128, 16)) {
				selectItem();
			} else if (keyMatches(x, y, 0, 68)) {
				goBack();
				// goBack only schedules the change, so state is still 7 here and the highlight
				// collapses on the garage menu while it slides out.
				if (state == 7) {
					focusMenuAt(targetItems, leftEdge,
							dialogY);
				}
			}
			break;
		}
		// Paged text screens pass the key to the pager, and the back mask returns to the main
		// menu.
		case 10:
		case 11:
			canvas.handlePageKeys(x);
			if (keyMatches(x, y, 0, 4)) {
				setState((byte) 6);
			}
			break;
		case 14:
		case 19: {
			boolean changed = false;
			if (keyMatches(x, y, 8196, 0)) {
				GameCanvas.menuPrevious(
						selectedItems);
				changed = true;
			} else if (keyMatches(x, y, 16640, 0)) {
				GameCanvas.menuNext(
						selectedItems);
				changed = true;
			} else if (keyMatches(x, y, 4128, 16)) {
				selectItem();
				canvas.animateFrameTo(88, lowerBottom + lowerTop >> 1, 88, lowerBottom
						+ lowerTop >> 1, 200);
			} else if (keyMatches(x, y, 0, 68)) {
				goBack();
				canvas.animateFrameTo(88, lowerBottom + lowerTop >> 1, 88, lowerBottom
						+ lowerTop >> 1, 200);
			}

			// A new list selection changes the bars and portrait shown, so both are rebuilt for
			// the newly selected unit.
			if (changed) {
				updateSoftKeys();
				byte car = canvas.findCar(GameCanvas
						.getMenuSelected(selectedItems));
				computeStats(car);
				loadPortrait(car);
			}
			break;
		}
		case 15:
		case 21: {
			boolean moved = false;
			if (keyMatches(x, y, 8196, 0)) {
				// Up, down, left and right take the nearest cell in that direction, following the
				// cones built in findNeighbours.
				selectedRow = rowAbove;
				selectedCol = colAbove;
				moved = true;
			} else if (keyMatches(x, y, 16640, 0)) {
				selectedRow = rowBelow;
				selectedCol = colBelow;
				moved = true;
			} else if (keyMatches(x, y, 32784, 0)) {
				selectedRow = rowLeft;
				selectedCol = colLeft;
				moved = true;
			} else if (keyMatches(x, y, 65600, 0)) {
				selectedRow = rowRight;
				selectedCol = colRight;
				moved = true;
			} else if (keyMatches(x, y, 4128, 16) && canConfirm) {
				selectItem();
				canvas.animateFrameTo(88, bottomY + listY >> 1, 88,
						bottomY + listY >> 1, 200);
			} else if (keyMatches(x, y, 0, 68)) {
				goBack();
				canvas.animateFrameTo(88, bottomY + listY >> 1, 88,
						bottomY + listY >> 1, 200);
			}

			// findNeighbours reads the new selection, so it must run after the move, and
			// startScroll eases the view from wherever it is toward the new cell.
			if (moved) {
				updateCellInfo(selectedRow, selectedCol);
				findNeighbours();
				startScroll();
				updateSoftKeys();
			}
			break;
		}
		case 17: {
			boolean moved = false;
			if (keyMatches(x, y, 8196, 0)) {
				if (!emptyList) {
					GameCanvas.menuPrevious(
							selectedItems);
					moved = true;
				}
			} else if (keyMatches(x, y, 16640, 0)) {
				if (!emptyList) {
					GameCanvas.menuNext(
							selectedItems);
					moved = true;
				}
			} else if (keyMatches(x, y, 4128, 16) && canConfirm) {
				selectItem();
			} else if (keyMatches(x, y, 0, 68)) {
				goBack();
				canvas.animateFrameTo(88, lowerBottom + lowerTop >> 1, 88, lowerBottom
						+ lowerTop >> 1, 200);
			}

			// Moving in the shop refreshes the soft keys, since canUse may change, then the price,
			// bars and portrait of the newly selected unit.
			if (moved) {
				byte car = canvas.findCar(GameCanvas
						.getMenuSelected(selectedItems));
				updateSoftKeys();
				updatePriceText(car);
				computeStats(car);
				loadPortrait(car);
			}
			break;
		}
		// The upgrade screen moves its cursor with left and right. Confirm on index 4 with flag D
		// opens screen 4 in place of a purchase.
		case 20: {
			boolean moved = false;
			if (keyMatches(x, y, 32784, 0)) {
				moved = true;
				GameCanvas.menuPrevious(
						optionItems);
			} else if (keyMatches(x, y, 65600, 0)) {
				moved = true;
				GameCanvas.menuNext(
						optionItems);
			} else if (keyMatches(x, y, 4128, 16) && canConfirm) {
				short index = GameCanvas.getMenuCursor(optionItems);
				if (MtxScene.isFlagD() && index == 4) {
					MtxScene.setOpenedFrom((byte) 1);
					canvas.pushScreen(4);
				} else {
					selectItem();
				}
			} else if (keyMatches(x, y, 0, 68)) {
				// Without flag D, the first back press from a screen not reached from the garage
				// turns the HUD setting on, saves and opens screen 1; afterwards back leaves
				// normally.
				if (!MtxScene.isFlagD() && prevState != 7 && !MtxScene.hudEnabled) {
					MtxScene.hudEnabled = true;
					MtxScene.refreshPending = true;
					canvas.saveSettings();
					canvas.pushScreen(1);
				} else {
					goBack();
					canvas.animateFrameTo(88, optionY + bottomY >> 1, 88,
							optionY + bottomY >> 1, 200);
				}
			}

			if (moved) {
				computeStats(GameCanvas.getCurrentCar());
				updateSoftKeys();
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Acts on the confirmed entry of the current state. Menu entries are matched by their text
	 * ids, and list states act on the unit or cell in use.
	 */
	private void selectItem() {
		switch (state) {
		case 6: {
			short choice = GameCanvas.getMenuSelected(itemList);
			switch (choice) {
			// Main menu: each entry opens its screen; new game asks first when a career exists,
			// and the exit entry asks through popup 8.
			case 14:
				showPopup((byte) 8);
				break;
			case 19:
				canvas.collapseFrame(200);
				GameCanvas.startFadeOut();
				setState((byte) 14);
				break;
			case 20:
				canvas.collapseFrame(200);
				GameCanvas.startFadeOut();
				canvas.setSelectedCar(GameCanvas.getCurrentCar());
				setState((byte) 7);
				break;
			case 21:
				if (GameCanvas.isCareerStarted()) {
					showPopup((byte) 1);
				} else {
					newGame();
				}
				break;
			case 22:
				setState((byte) 8);
				break;
			case 24:
				setState((byte) 11);
				break;
			case 25:
				setState((byte) 10);
				break;
			case 26:
				setState((byte) 12);
				break;
			case 255:
				canvas.collapseFrame(200);
				setState((byte) 27);
				break;
			default:
				break;
			}
			break;
		}
		case 7: {
			short choice = GameCanvas.getMenuSelected(detailItems);
			switch (choice) {
			// Garage: each entry leads to its list or screen, and the menu slides out to the left
			// while the highlight collapses on it.
			case 27:
				setState((byte) 19);
				break;
			case 28:
				setState((byte) 20);
				break;
			case 29:
				setState((byte) 21);
				break;
			case 102:
				setState((byte) 17);
				break;
			default:
				break;
			}

			moveTo(innerLeft - canvas.getWidth(), dialogY, 400);
			focusMenuAt(detailItems, innerLeft, dialogY);
			break;
		}
		case 8: {
			short choice = GameCanvas.getMenuSelected(subMenu);
			short index = GameCanvas.getMenuCursor(subMenu);
			switch (choice) {
			// Options: each toggle flips its setting, marks the item to match, and saves. Entries
			// 64 and 144 ask through popups 5 and 2.
			case 61: {
				Connection conn = canvas.getSoundPlayer();
				conn.setEnabled(!GameCanvas.isMenuToggled(subMenu, index));
				GameCanvas.setMenuToggle(subMenu, index, conn.isEnabled());
				canvas.saveSettings();
				break;
			}
			case 62:
				GameCanvas.setVibrateEnabled(!GameCanvas.isMenuToggled(subMenu, index));
				canvas.vibrate(
						400);
				GameCanvas.setMenuToggle(subMenu, index, GameCanvas.isVibrateEnabled());
				canvas.saveSettings();
				break;
			case 63:
				GameCanvas.setHintsEnabled(!GameCanvas.isMenuToggled(subMenu, index));
				GameCanvas.setMenuToggle(subMenu, index, GameCanvas.isHintsEnabled());
				canvas.saveSettings();
				break;
			case 64:
				showPopup((byte) 5);
				break;
			case 144:
				showPopup((byte) 2);
				break;
			default:
				break;
			}
			canvas.saveSettings();
			break;
		}
		// Quick race with the selected unit. Without flag D it sets flag E, which makes the main
		// menu open screen 1 on return.
		case 14:
			if (!MtxScene.isFlagD()) {
				MtxScene.setFlagE(true);
			}

			canvas.setSelectedCar(canvas.findCar(GameCanvas
					.getMenuSelected(selectedItems)));
			startLevel(2, false);
			break;
		case 15:
			startLevel(2, false);
			break;
		// Shop: popup 9 confirms the purchase when the list is missing or the unit is affordable;
		// otherwise flag D opens screen 3 and the alternative is popup 7.
		case 17: {
			boolean flag;
			if (selectedItems == null) {
				flag = true;
			} else {
				int money = GameCanvas.getMoney();
				byte car = canvas.findCar(GameCanvas
						.getMenuSelected(selectedItems));
				if (car != -1 && money < canvas.getCarPrice(car)) {
					flag = false;
				} else {
					flag = true;
				}
			}

			if (flag) {
				showPopup((byte) 9);
			} else if (MtxScene.isFlagD()) {
				MtxScene.setOpenedFrom((byte) 2);
				canvas.pushScreen(3);
			} else {
				showPopup((byte) 7);
			}
			break;
		}
		case 19: {
			byte car = canvas.findCar(GameCanvas
					.getMenuSelected(selectedItems));
			canvas.setSelectedCar(car);
			GameCanvas.setCurrentCar(car);
			canvas.saveProgress();
			setState((byte) 7);
			break;
		}
		// The next level's cost is the table cost scaled by the unit's upgrade factor. Stats 0 and
		// 1 without flag D open screen 1 whether affordable or not; the rest confirm through popup
		// 4 or report through popup 7.
		case 20: {
			short mainScore = GameCanvas.getMenuCursor(optionItems);
			byte unit = GameCanvas.getCurrentCar();
			byte index = GameCanvas.getCarUpgrade(unit, mainScore);
			int num = FixedMath.mul(GameCanvas.getUpgradeCosts()[mainScore][index],
					canvas.getCarUpgradeFactor(unit));
			if (GameCanvas.getMoney() < num) {
				if (MtxScene.isFlagD()) {
					MtxScene.setOpenedFrom((byte) 1);
					canvas.pushScreen(3);
				} else if (mainScore != 0 && mainScore != 1) {
					showPopup((byte) 7);
				} else {
					MtxScene.refreshPending = true;
					canvas.pushScreen(1);
				}
			} else if (MtxScene.isFlagD()) {
				showPopup((byte) 4);
			} else if (mainScore != 0 && mainScore != 1) {
				showPopup((byte) 4);
			} else {
				MtxScene.refreshPending = true;
				canvas.pushScreen(1);
			}
			break;
		}
		// Without flag D, the first two starts record the chosen column through addSlot and bump
		// the counter; later only a recorded column starts, and any other opens screen 1.
		case 21:
			if (MtxScene.isFlagD()) {
				startLevel(3, false);
			} else if (MtxScene.getCounter() < 2) {
				MtxScene.incrementCounter();
				MtxScene.addSlot(selectedCol);
				canvas.saveSettings();
				startLevel(3, false);
			} else if (MtxScene.hasSlot(selectedCol)) {
				startLevel(3, false);
			} else {
				canvas.pushScreen(1);
				MtxScene.markIntroDone(true);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Plays sound 7 and returns one level up. On the main menu back asks through the exit popup in
	 * place of leaving.
	 */
	private void goBack() {
		canvas.getSoundPlayer().start(7);
		switch (state) {
		case 6:
			showPopup((byte) 8);
			break;
		case 7:
		case 14:
			GameCanvas.startFadeOut();
			moveTo(innerLeft - canvas.getWidth(), dialogY, 400);
			setState((byte) 6);
			break;
		case 8:
			canvas.saveSettings();
			setState((byte) 6);
			break;
		case 15:
			setState((byte) 14);
			break;
		case 17:
		case 19:
			setState((byte) 7);
			break;
		case 20:
			setState((byte) 7);
			break;
		case 21:
			setState((byte) 7);
			break;
		default:
			break;
		}

	}

	/**
	 * Fills rowValues for the given unit: the stock stat as a bar fraction, the stat with its
	 * current upgrades and, on the upgrade screen, a preview of the stat under the cursor at its
	 * next level.
	 */
	public final void computeStats(int car) {
		int rowCount = rowValues.length;
		// States 14 and 27 show only the stock value, leaving the upgraded bar at zero.
		boolean includeUpgrades = state != 14;
		if (state == 27) {
			includeUpgrades = false;
		}

		boolean includePreview = false;
		int level = 0;
		// level is the bought level of the stat under the upgrade cursor; only that row uses it.
		if (optionItems != null) {
			short index = GameCanvas.getMenuCursor(optionItems);
			// The level is clamped to the last upgrade index before the factor for level + 1 is
			// taken, so a maxed stat previews its top level.
			if ((level = GameCanvas.getCarUpgrade(car, index)) > GameCanvas
					.getUpgradeLevelNames()[index].length - 1) {
				level = GameCanvas.getUpgradeLevelNames()[index].length
						- 1;
			}
		}

		for (int i = 0; i < rowCount; ++i) {
			int stock = 0;
			int upgraded = 0;
			int preview = 0;
			// multiplier is the factor for the stat's current upgrades. bonus is the next level's
			// factor and is set only for the cursor row in state 20, so only that row gets a
			// preview.
			int multiplier = canvas.upgradeFactorFor(i, car);
			int bonus = 0;
			if (state == 20
					&& GameCanvas.getMenuCursor(optionItems) == i) {
				includePreview = true;
				bonus = GameCanvas.upgradeFactor(i, level + 1);
			}

			switch (i) {
			case 0: {
				int stat = canvas.getGearTorque(car, (byte) (canvas.getGearCount(car) - 1));
				stock = FixedMath.ratio(speedBarMin, speedBarMax, stat);
				if (includeUpgrades) {
					upgraded = FixedMath.ratio(speedBarMin, speedBarMax,
							FixedMath.mul(stat, multiplier));
				}

				if (includePreview) {
					preview = FixedMath.ratio(speedBarMin, speedBarMax, FixedMath.mul(stat, bonus));
				}
				break;
			}
			case 1: {
				int stat = canvas.getFirstGearRatio(car, (byte) 0);
				stock = FixedMath.ratio(gearBarMin, gearBarMax, stat);
				if (includeUpgrades) {
					upgraded = FixedMath.ratio(gearBarMin, gearBarMax,
							FixedMath.mul(stat, multiplier));
				}

				if (includePreview) {
					preview = FixedMath.ratio(gearBarMin, gearBarMax, FixedMath.mul(stat, bonus));
				}
				break;
			}
			case 2: {
				int stat = canvas.getCarAcceleration(car);
				stock = FixedMath.ratio(powerBarMin, powerBarMax, stat);
				if (includeUpgrades) {
					upgraded = FixedMath.ratio(powerBarMin, powerBarMax,
							FixedMath.mul(stat, multiplier));
				}

				if (includePreview) {
					preview = FixedMath.ratio(powerBarMin, powerBarMax, FixedMath.mul(stat, bonus));
				}
				break;
			}
			case 3: {
				stock = 0;
				int value = state == 14 ? 65536 : GameCanvas
						.getCarUpgrade(car, 3) << 16;
				if (state == 27) {
					value = 0;
				}

				// nitroBarFull is 4.0 in 16.16, so this bar shows the level as a quarter share. For
				// example, level 2 gives 131072 / 4.0 = 0.5, half the bar; state 14 fixes it at
				// 0.25.
				upgraded = FixedMath.div(value, nitroBarFull);
				if (includePreview) {
					preview = FixedMath.div(level + 1 << 16, nitroBarFull);
				}
				break;
			}
			default:
				break;
			}

			// Cleared after each row so the preview cannot carry into the next row.
			if (includePreview) {
				includePreview = false;
			}

			rowValues[i][0] = stock;
			rowValues[i][1] = upgraded;
			rowValues[i][2] = preview;
		}
	}

	/**
	 * Rebuilds the main menu from text ids and preselects the entry matching the screen just left.
	 * Continue needs a started career with at least one owned unit; new game shows when continue
	 * does not, and always with flag D.
	 */
	public final void buildMainMenu() {
		short[] menu = GameCanvas.createMenu(10);
		boolean canContinue = false;
		if (GameCanvas.isCareerStarted() && GameCanvas.getOwnedCount() > 0) {
			canContinue = true;
		}

		if (canContinue) {
			GameCanvas.addMenuItem(menu,
					20);
		}

		if (MtxScene.isFlagD() || !canContinue) {
			GameCanvas.addMenuItem(menu,
					21);
		}

		GameCanvas.addMenuItem(menu, 19);
		if (MtxScene.isFlagD()) {
			GameCanvas.addMenuItem(menu,
					255);
		}

		GameCanvas.addMenuItem(menu, 22);
		GameCanvas.addMenuItem(menu, 25);
		GameCanvas.addMenuItem(menu, 24);
		System.out.println("more games are : " + canvas.getOverlay().hasMoreGames());
		// The extra entry appears only when the overlay reports more games.
		if (canvas.getOverlay().hasMoreGames()) {
			GameCanvas.addMenuItem(menu,
					26);
		}

		GameCanvas.addMenuItem(menu, 14);
		itemList = menu;
		short preselected = 0;
		// For example, coming back from the shop preselects 102 and from the map 29, the ids of
		// the garage entries that led there.
		if (state != 14 && state != 17 && state != 19 && state != 18) {
			// preselect the entry that leads back to the screen we came from
			switch (prevState) {
			case 7:
				if (GameCanvas.getOwnedCount() < 1) {
					preselected = 19;
				} else if (GameCanvas.getOwnedCount() > 0) {
					preselected = 20;
				}
				break;
			case 8:
				preselected = 22;
				break;
			case 10:
				preselected = 25;
				break;
			case 11:
				preselected = 24;
				break;
			case 12:
				preselected = 26;
				break;
			case 14:
				preselected = 19;
				break;
			case 17:
				preselected = 102;
				break;
			case 19:
				preselected = 27;
				break;
			case 20:
				preselected = 28;
				break;
			case 21:
				preselected = 29;
				break;
			default:
				break;
			}

			if (pendingState == 15 || pendingState == 21) {
				preselected = canvas.getLevelName(GameCanvas.getMenuCursor(itemList));
			}

			GameCanvas.selectMenuItem(itemList, preselected);
		}
	}

	/**
	 * Wraps the title into slot 0, which drawHeaderAt draws at the title position.
	 */
	public final void setTitle(int textId) {
		int width = canvas.measureText(textId, 3);
		// The title is capped at the left half of the header, and one pixel narrower when it
		// contains a space.
		int maxWidth = halfW - leftEdge;
		if (width > maxWidth) {
			width = maxWidth;
		}

		if (canvas.containsSpace(textId)) {
			--width;
		}

		canvas.wrapSlot(0, textId, 3,
				width);
	}

	/**
	 * Lists the owned units with the cursor on the selected one, paged to fit the panel. With none
	 * owned, the list holds unit 0 only; the bars and portrait are then set for the selected
	 * entry.
	 */
	private void buildOwnedList() {
		byte count;
		short index = 0;
		short[] list;
		if ((count = GameCanvas.getOwnedCount()) > 0) {
			list = GameCanvas.createMenu(count);

			for (byte i = 0; i != count; ++i) {
				byte owned = GameCanvas.getOwnedCar(i);
				GameCanvas.addMenuItem(list, canvas.getCarModel(owned));
				if (owned == canvas.getSelectedCar()) {
					index = i;
				}
			}
		} else {
			list = GameCanvas.createMenu(1);
			GameCanvas.addMenuItem(list, canvas.getCarModel(0));
		}

		GameCanvas.setMenuCursor(list, index);
		fitPage(list);
		byte car = canvas.findCar(GameCanvas
				.getMenuSelected(list));
		selectedItems = list;
		computeStats(car);
		loadPortrait(car);
	}

	/**
	 * Animates the highlight frame around the cursor row, whose rows are 11 px apart. For example,
	 * posY 100 with cursor 2 gives a frame from y 120 to 132, with 6 px of margin beside the text.
	 */
	public final void focusMenu(short[] options) {
		elapsed = 0;
		if (options != null) {
			int w = GameCanvas.getMenuWidth(3, options);
			int cy = posY + GameCanvas.getMenuCursor(options) * 11;
			canvas.animateFrameTo(posX - 6 + 1, cy - 2, posX + w + 6, cy + 10, 200);
		} else {
			canvas.animateFrameTo(88, 104, 88, 104, 200);
		}

	}

	/**
	 * Collapses the frame to a point at the centre of the cursor row over 400 ms, the starting
	 * point for a later focusMenu or a closing transition.
	 */
	private void focusMenuAt(short[] options, int x, int y) {
		elapsed = 0;
		if (options != null) {
			int w = GameCanvas.getMenuWidth(3, options);
			int cy = y + GameCanvas.getMenuCursor(options) * 11;
			int midX = x + (w >> 1);
			canvas.animateFrameTo(midX, cy + 5, midX, cy + 5, 400);
		} else {
			canvas.animateFrameTo(88, 104, 88, 104, 400);
		}

	}

	/**
	 * Starts a 400 ms scroll from the current view offset to the selected cell's anchor; starting
	 * from the current offset keeps a move made mid-scroll continuous.
	 */
	private static void startScroll() {
		int[] coords = tmpPoint;
		Sprites.getAnchor(coords, 247, selectedRow, selectedCol);
		originX = scrollX;
		originY = scrollY;
		targetX = coords[0];
		targetY = coords[1];
		scrollDuration = 400;
		scrollTime = 0;
	}

	/**
	 * Sets up a slide from (sx, sy) to (ex, ey) and places the menu at the start. stepMove
	 * measures progress by stateTime, so a slide has to begin when stateTime is reset.
	 */
	private static void startMove(int sx, int sy, int ex, int ey, int time) {
		startX = sx;
		startY = sy;
		posX = startX;
		posY = startY;
		endX = ex;
		endY = ey;
		animLen = time;
		animT = 0;
	}

	private static void moveTo(int ex, int ey, int time) {
		startX = posX;
		startY = posY;
		endX = ex;
		endY = ey;
		animLen = 400;
		animT = 0;
	}

	/**
	 * Interpolates the menu position with the 16.16 fraction of stateTime over animLen. For
	 * example, 200 ms into a 400 ms slide from x 14 to x -162 gives x -74.
	 */
	private void stepMove() {
		int t = FixedMath.ratio(0, animLen, stateTime);
		posX = startX + FixedMath.mul(t, endX - startX);
		posY = startY + FixedMath.mul(t, endY - startY);
		animT = stateTime;
	}

	/**
	 * Places the menu at once with no slide.
	 */
	public static void placeAt(int x, int y) {
		startX = x;
		startY = y;
		endX = x;
		endY = y;
		posX = x;
		posY = y;
	}

	/**
	 * Lists every unit that is not owned, leaving out unit 3. With an empty list only emptyList is
	 * set; otherwise the price, portrait and bars follow the first entry.
	 */
	private void buildShopList() {
		int count;
		short[] list = GameCanvas
				.createMenu(count = canvas.getCarCount());

		for (byte i = 0; i != count; ++i) {
			if (!GameCanvas.ownsCar(i) && i != 3) {
				GameCanvas.addMenuItem(list,
						canvas.getCarModel(i));
			}
		}

		selectedItems = list;
		fitPage(selectedItems);
		if (GameCanvas.getMenuSize(list) == 0) {
			emptyList = true;
		} else {
			byte car = canvas.findCar(GameCanvas
					.getMenuSelected(list));
			updatePriceText(car);
			loadPortrait(car);
			computeStats(car);
		}

		updateSoftKeys();
	}

	private void updatePriceText(byte car) {
		TextBuffer price = GameCanvas.allocText();
		canvas.formatSigned(canvas.getCarPrice(car), price);
		// Truncating to the prefix lets priceText be reused for every price without rebuilding its
		// start.
		priceText.setLength(pricePrefixLength);
		priceText.append(price);
		GameCanvas.freeText(price);
	}

	/**
	 * Formats the reward, length, target and best result of a cell into the text buffers the map
	 * panel draws.
	 */
	private void updateCellInfo(byte row, byte col) {
		byte event = canvas.getRaceEvent(row, col);
		canvas.formatSigned(canvas.getRaceReward(row, col), rewardText);
		byte raceType;
		if ((raceType = canvas.getRaceType(row, col)) == 0 || raceType == 2 || raceType == 1
				|| raceType == 6) {
			// The lap length is scaled by 296 as a 16.16 product, then by the lap count.
			int lapLength = canvas.getEventLapLength(event);
			int length = FixedMath.mul(lapLength, 296);
			byte laps;
			// A lap count of 0 or less leaves the length unscaled.
			if ((laps = canvas.getRaceLaps(row, col)) > 0) {
				length *= laps;
			}

			// whole part, then one decimal of the 16.16 fraction
			canvas.formatNumber(length >> 16, false, lengthText);
			canvas.appendTextId(lengthText, 82);
			// The fraction divided by 6554 gives one digit from 0 to 9. For example, 1.625
			// (106496) prints 1, text 82, then 40960 / 6554 = 6.
			canvas.appendNumber(lengthText, (length & 0xFFFF) / 6554);
			GameCanvas.appendString(lengthText, " ");
		}

		if (raceType == 4) {
			// Type 4 targets are plain numbers, while type 3 targets are seconds turned into
			// milliseconds for formatTime.
			canvas.formatSigned(canvas.cellTarget(row, col), targetText);
		}

		if (raceType == 3) {
			canvas.formatTime(canvas.cellTarget(row, col) * 1000, 1, targetText);
		}

		// Types 0 and 2 show the lap count, or text 79 when there are no laps.
		if (raceType == 0 || raceType == 2) {
			byte laps;
			if ((laps = canvas.getRaceLaps(row, col)) > 0) {
				canvas.formatNumber(laps, false, targetText);
			} else {
				targetText.setLength(0);
				canvas.appendTextId(targetText, 79);
			}
		}

		int best;
		// A best result of zero or less shows text 79 in place of a number.
		if ((best = GameCanvas.getBestResult(event)) <= 0) {
			canvas.setTextId(bestText, 79);
			return;
		}

		if (raceType == 4) {
			canvas.formatSigned(GameCanvas.getBestResult(event),
					bestText);
			return;
		}

		canvas.formatTime(best, 1, bestText);
	}

	/**
	 * Rebuilds the upgrade menu from the upgrade names, leaving out the last name unless flag D is
	 * set, then refreshes the bars for the selected unit, the soft keys and the title, and
	 * collapses the frame on the option panel.
	 */
	public final void buildUpgradeMenu() {
		if (optionItems != null) {
			for (int i = 0; i < optionItems.length; ++i) {
				optionItems[i] = 0;
			}
		}

		optionItems = null;
		if (optionItems == null) {
			short[] ids = GameCanvas.getUpgradeNames();
			int length = ids.length;
			if (!MtxScene.isFlagD()) {
				--length;
			}

			short[] menu = GameCanvas.createMenu(length);

			for (int i = 0; i != length; ++i) {
				GameCanvas.addMenuItem(menu,
						ids[i]);
			}

			optionItems = menu;
		}

		computeStats((byte) canvas.getSelectedCar());
		updateSoftKeys();
		setTitle(95);
		canvas.animateFrameTo(88, optionY + bottomY >> 1, 88, optionY + bottomY >> 1, 200);
	}

	/**
	 * Sets how many rows fit in the lower panel and scrolls so the cursor is visible. For example,
	 * a 44 px panel with 11 px rows fits 4 rows (3 in the shop), and cursor 5 with 4 rows sets the
	 * top to 2.
	 */
	private void fitPage(short[] list) {
		int itemH = GameCanvas.getFontHeight(1);
		GameCanvas.setMenuVisible(list,
				(lowerY2 - lowerY - (state == 17 ? 11 : 0)) / itemH);
		if (GameCanvas.getMenuCursor(list) >= GameCanvas
				.getMenuVisible(list)) {
			GameCanvas.setMenuTop(list,
					(short) (GameCanvas.getMenuCursor(list)
							- (GameCanvas.getMenuVisible(list) - 1)));
		}

	}

	/**
	 * Requests a state change and ignores a request for the current state. From -1 or the overlay
	 * the new state is entered at once; otherwise phase 2 begins and tick calls enterState when
	 * the state's leaving condition holds.
	 */
	public final void setState(byte newState) {
		if (state != newState) {
			stateTime = 0;
			pendingState = newState;
			if (state != -1 && state != 12) {
				subState = 2;
			} else {
				enterState();
			}

		}
	}

	/**
	 * Phases 0 and 2 count as moving between states; only phase 1 takes input.
	 */
	private boolean isTransitioning() {
		return subState == 0 ? true : subState == 2;
	}

	/**
	 * Creates the options submenu once, with toggles for sound, vibration and hints, then animates
	 * the frame to the centred window paint draws in state 8.
	 */
	private void openOptions() {
		if (subMenu == null) {
			short[] menuItems;
			GameCanvas.addMenuEntry(
					menuItems = GameCanvas.createMenu(5),
					61,
					true,
					canvas.getSoundPlayer().isEnabled());
			GameCanvas.addMenuEntry(menuItems, 62, true, GameCanvas.isVibrateEnabled());
			GameCanvas.addMenuEntry(menuItems, 63, true, GameCanvas.isHintsEnabled());
			GameCanvas.addMenuItem(menuItems, 64);
			GameCanvas.addMenuItem(menuItems, 144);
			subMenu = menuItems;
		}

		int mw = GameCanvas.getMenuWidth(3, subMenu) + 12;
		int mh = GameCanvas.getMenuSize(subMenu)
				* GameCanvas.getFontHeight(3) + 12
				+ canvas.getTitleHeight();
		int mx = canvas.getWidth() - mw >> 1;
		int my = posY - canvas.getTitleHeight() - 6;
		canvas.animateFrameTo(mx - 1, my - 1, mx + mw + 1, my + mh + 1, 200);
	}

	/**
	 * Makes pendingState current, resets the phase and timers, and runs the new state's setup. The
	 * soft keys are updated last so they reflect the new state.
	 */
	private void enterState() {
		prevState = state;
		state = pendingState;
		subState = 0;
		stateTime = 0;
		elapsed = 0;
		switch (state) {
		case 1:
			GameCanvas.setFrameAnimation(0, 0, canvas.getWidth(), canvas.getHeight(), 88,
					104, 88, 104, 400);
			break;
		case 2:
			GameCanvas.startFadeIn();
			Sprites.load(canvas.getResources(), 145);
			canvas.animateFrameTo(0, 0, canvas.getWidth(), canvas.getHeight(), 400);
			break;
		case 3:
			Sprites.load(canvas.getResources(), 71);
			GameCanvas.startFadeIn();
			break;
		case 4:
			GameCanvas.startFadeIn();
			break;
		case 5:
			GameCanvas.startFadeIn();
			break;
		case 6: {
			int sx = defaultX;
			int sy = defaultY;
			buildMainMenu();
			// Coming from a splash, the text screen, the unit list or the garage, the menu fades
			// in and slides up from below the screen over 1000 ms; otherwise it appears in place.
			if (prevState != 4 && prevState != 2 && prevState != 3
					&& prevState != 14 && prevState != 7) {
				placeAt(sx, sy);
			} else {
				GameCanvas.startFadeIn();
				startMove(sx, canvas.getHeight(), sx, sy, 1000);
			}

			focusMenuAt(itemList, sx, sy);
			// Flag E set by a quick race without flag D opens screen 1 once on return to the main
			// menu.
			if (!MtxScene.isFlagD()
					&& MtxScene.isFlagE()) {
				MtxScene.setFlagE(false);
				canvas.pushScreen(1);
			}
			break;
		}
		case 7: {
			canvas.setSelectedCar(GameCanvas.getCurrentCar());
			short[] menu;
			if (detailItems == null) {
				menu = GameCanvas.createMenu(4);
			} else {
				GameCanvas.resetMenu(menu = detailItems, -1);
			}

			GameCanvas.addMenuItem(menu,
					29);
			GameCanvas.addMenuItem(menu,
					27);
			// The shop entry is added only while some unit is not owned.
			if (GameCanvas.getOwnedCount() != canvas.getCarCount()) {
				GameCanvas.addMenuItem(menu,
						102);
			}

			GameCanvas.addMenuItem(menu,
					28);
			detailItems = menu;

			byte index = (byte) canvas.getSelectedCar();
			refreshTitle();
			loadPortrait(index);
			dialogActor.play(218, true, false);
			startMove(innerLeft - canvas.getWidth(), dialogY, innerLeft, dialogY, 400);
			if (prevState == 6) {
				GameCanvas.startFadeIn();
			}

			focusMenuAt(detailItems, innerLeft, dialogY);
			setTitle(96);
			int wrapWidth = innerRight - hintW;
			switch (dialogMode) {
			case 0:
				canvas.wrapText(229, 1, wrapWidth);
				break;
			default:
				break;
			}

			dialogPage = 0;
			// Lines per page fit the dialog box height. For example, 40 px of box with an 11 px
			// font gives 3 lines per page, and 7 lines then make 3 pages.
			pageSize = (bottomY - hintY - 2) / GameCanvas.getFontHeight(1);
			dialogPageCount = GameCanvas.getLineCount() / pageSize;
			if (GameCanvas.getLineCount() % pageSize != 0) {
				++dialogPageCount;
			}
			break;
		}
		case 8:
			openOptions();
			break;
		case 10:
			canvas.openPagedText(25, 31, 5, 5, canvas.getWidth() - 10,
					canvas.getHeight() - 14 - 10);
			canvas.animateFrameTo(4, 4, canvas.getWidth() - 5 + 1, canvas.getHeight() - 14
					- 5 + 1, 400);
			break;
		case 11:
			canvas.openPagedText(24, 30, 5, 5, canvas.getWidth() - 10,
					canvas.getHeight() - 14 - 10);
			canvas.animateFrameTo(4, 4, canvas.getWidth() - 5 + 1, canvas.getHeight() - 14
					- 5 + 1, 400);
			break;
		// Prepares the overlay: loads its data once, its texts every time, resets its timer and
		// page, and wraps its title and body text before becoming interactive at once.
		case 12: {
			canvas.setOverlayActive(true);
			canvas.stopAllSounds();
			Level overlay = canvas.getOverlay();
			if (overlay.data == null) {
				overlay.loadData();
			}

			for (int i = 0; i < overlay.texts.length; ++i) {
				overlay.texts[i] = TextRenderer.loadText(overlay.textIds[i], null);
			}

			overlay.timer = 0;
			overlay.active = true;
			canvas.resizeScreen();
			overlay.page = 0;
			overlay.showPage(0);
			TextRenderer.setFont(overlay.fonts[0]);
			overlay.titleLines = TextRenderer
					.wrapText(overlay.texts[0], null, overlay.width - 10, (short) 124);
			overlay.bodyLines = TextRenderer.wrapText(overlay.texts[4], null, overlay.width - 10,
					(short) 124);
			finishTransition();
			break;
		}
		case 14:
		case 19:
			// Quick race list: only unit 0 without flag D; with flag D, unit 3 needs flag G and
			// the others are limited by the cap for the first pending level.
			if (state == 14) {
				int count;
				short[] list = GameCanvas.createMenu(count = canvas.getCarCount());
				if (!MtxScene.isFlagD()) {
					GameCanvas.addMenuItem(list,
							canvas.getCarModel(0));
				} else {
					for (byte i = 0; i != count; ++i) {
						if (i == 3 ? MtxScene.isFlagG()
								: i <= levelCaps[canvas.firstPendingLevel()]) {
							GameCanvas.addMenuItem(list,
									canvas.getCarModel(i));
						}
					}
				}

				selectedItems = list;
				fitPage(selectedItems);
				byte car = canvas.findCar(GameCanvas
						.getMenuSelected(list));
				updatePriceText(car);
				loadPortrait(car);
				computeStats(car);
			} else {
				buildOwnedList();
			}

			if (prevState == 6) {
				GameCanvas.startFadeIn();
			}

			canvas.animateFrameTo(88, lowerTop + lowerBottom >> 1, 88, lowerTop + lowerBottom >> 1,
					400);
			setTitle(99);
			break;
		case 15:
		case 21:
		case 22:
		case 23: {
			buildOwnedList();
			byte car = (byte) canvas.getSelectedCar();
			computeStats(car);
			refreshTitle();
			loadPortrait(car);
			canvas.animateFrameTo(88, listY + bottomY >> 1, 88, listY + bottomY >> 1, 400);
			byte gridRows = canvas.getPlayableLevelCount();
			// The break leaves only the inner loop, so the cell kept is the first unlocked,
			// uncompleted cell of the last row that has one; if no cell qualifies, the previous
			// selection stays.
			for (byte r = 0; r < gridRows; r++) {
				byte cols = canvas.getRaceCount(r);
				for (byte c = 0; c < cols; c++) {
					if (!isCellLocked(r, c) && !GameCanvas.isRaceCompleted(r, c)) {
						selectedRow = r;
						selectedCol = c;
						break;
					}
				}
			}

			// State 15 always starts on the first cell.
			if (state == 15) {
				selectedRow = 0;
				selectedCol = 0;
			}

			updateCellInfo(selectedRow, selectedCol);
			findNeighbours();
			startScroll();
			setTitle(97);
			cursorActor.play(248, true, true);
			blinkLastCell = false;
			blinkInnerCells = false;
			// 22 and 23 are entered as aliases of 21. 23 sets blinkLastCell, and 22 sets
			// blinkInnerCells plus a dialog chosen by the selected row.
			if (state == 23) {
				state = 21;
				blinkLastCell = true;
			}

			if (state == 22) {
				blinkInnerCells = true;
				dialogActor.play(218, true, false);
				state = 21;
				int wrapWidth = innerRight - hintW;
				switch (selectedRow) {
				case 1:
					dialogMode = 1;
					canvas.wrapText(220, 1, wrapWidth);
					break;
				case 2:
					dialogMode = 2;
					canvas.wrapText(221, 1, wrapWidth);
					break;
				case 3:
					if (canvas.isLevelCleared(3)) {
						dialogMode = 1;
						canvas.wrapText(219, 1, wrapWidth);
						break;
					}
					dialogMode = 3;
					canvas.wrapText(222, 1, wrapWidth);
					break;
				default:
					break;
				}

				dialogPage = 0;
				pageSize = (bottomY - hintY - 2) / GameCanvas.getFontHeight(1);
				// Pages are the wrapped lines rounded up to whole pages. For example, 6 lines at 3 per
				// page give 2.
				dialogPageCount = (GameCanvas.getLineCount() + pageSize - 1) / pageSize;
			}
			break;
		}
		case 17:
			buildShopList();
			canvas.animateFrameTo(88, lowerTop + lowerBottom >> 1, 88, lowerTop + lowerBottom >> 1,
					400);
			setTitle(101);
			break;
		// Upgrade screen: portrait and money for the selected unit, then the stat menu.
		case 20: {
			byte car = (byte) canvas.getSelectedCar();
			loadPortrait(car);
			refreshTitle();
			buildUpgradeMenu();
			break;
		}
		default:
			break;
		}

		updateSoftKeys();
	}

	/**
	 * Marks the state interactive and restarts its timers, so delays measured in phase 1 count
	 * from here.
	 */
	private void finishTransition() {
		subState = 1;
		stateTime = 0;
		elapsed = 0;
	}

	private boolean isPopupOpen() {
		return popupState != -1;
	}

	/**
	 * Opens a popup: wraps its text into slot 1 and animates the frame to a box centred on screen,
	 * sized to the text plus 6 px margins. Types 4 and 9 share text 179.
	 */
	private void showPopup(byte type) {
		int textId = 0;
		switch (type) {
		case 0:
			textId = 36;
			break;
		case 1:
			textId = 38;
			break;
		case 2:
			textId = 145;
			break;
		case 3:
			textId = 86;
			break;
		case 4:
			textId = 179;
			break;
		case 5:
			textId = 65;
			break;
		case 6:
			textId = 249;
			break;
		case 7:
			textId = 250;
			break;
		case 8:
			textId = 37;
			break;
		case 9:
			textId = 179;
			break;
		default:
			break;
		}

		canvas.wrapSlot(1, textId, 0, popupTextWidth);
		popupType = type;
		int width = canvas.getWidth();
		int gap = GameCanvas.getBaseline(0);
		int rowH = GameCanvas.getFontHeight(0);
		popupW = popupTextWidth + 12;
		popupX = width - popupW >> 1;
		// The height is the wrapped lines times the row height, less the baseline gap, plus 12.
		// For example, 3 lines of 12 px with a gap of 2 give 46.
		popupH = GameCanvas.getSlotLineCount(1) * rowH - gap
				+ 12;
		popupY = canvas.getHeight() - popupH >> 1;
		canvas.animateFrameTo(popupX, popupY, popupX + popupW, popupY + popupH, 200);
		holdTicks = 0;
		popupState = 0;
		updateSoftKeys();
	}

	private void updateSoftKeys() {
		int buttonMask = 0;
		int actionMask = 0;
		// canConfirm gates the confirm key in states 15, 17, 20 and 21, so it must be recomputed
		// after anything that changes what is selected.
		canConfirm = false;
		if (isPopupOpen()) {
			buttonMask = 128;
			actionMask = 256;
			// Popup 7 only informs, so it offers no decline key.
			if (popupType == 7) {
				actionMask = 0;
			}
		} else if (isDialogShowing()) {
			buttonMask = 8;
		} else {
			switch (state) {
			case 6:
				buttonMask = 16;
				actionMask = 64;
				break;
			case 7:
			case 8:
			case 12:
			case 14:
			case 19:
				buttonMask = 16;
				actionMask = 4;
				canConfirm = true;
				break;
			case 10:
			case 11:
				actionMask = 4;
				break;
			case 15:
			case 21:
				buttonMask = 16;
				actionMask = 4;
				canConfirm = true;
				if (isCellLocked(selectedRow, selectedCol)) {
					buttonMask = 0;
					canConfirm = false;
				}
				break;
			case 17:
				actionMask = 4;
				if (canUse(selectedItems) && !emptyList) {
					buttonMask = 16;
					canConfirm = true;
				}
				break;
			case 20:
				if (remainingUpgrades() > 0) {
					buttonMask = 16;
					actionMask = 4;
					canConfirm = true;
				} else {
					actionMask = 4;
					canConfirm = false;
				}
				break;
			default:
				break;
			}
		}

		// actionMask and buttonMask choose which soft keys show; the same values appear as the
		// second argument of the keyMatches checks for those keys.
		GameCanvas.setSoftKeys(actionMask, buttonMask);
	}

	/**
	 * Loads the portrait of a unit, or with -1 the unit whose model matches the selected list
	 * entry, falling back to unit 0. The previous image is unloaded first, and nothing reloads
	 * when the unit is unchanged.
	 */
	public final void loadPortrait(int car) {
		int carIndex = 0;
		if (car == -1) {
			for (int i = 0; i < canvas.getCarCount(); ++i) {
				if (canvas.getCarModel(i) == GameCanvas
						.getMenuSelected(selectedItems)) {
					carIndex = i;
					break;
				}
			}
		} else {
			carIndex = car;
		}

		if (carIndex != portraitCar) {
			if (portraitCar != -1) {
				Sprites.unload(canvas.getCarImage(portraitCar));
			}

			// retry the load a few times before giving up
			for (int i = 0; i < 8 && !Sprites.load(
					canvas.getResources(),
					canvas.getCarImage(carIndex)); ++i) {
			}

			// The portrait fields are updated even when every load attempt failed.
			portraitSprite = canvas.getCarSprite(carIndex);
			portraitCar = carIndex;
		}

	}

	/**
	 * Sets up a race and schedules state 26, which starts it after the fade. Mode 0 uses the first
	 * race of the last level with unit 0, mode 2 a race picked at the selected unit's rival level,
	 * and mode 3 the selected map cell.
	 */
	private void startLevel(int mode, boolean retry) {
		int level = 0;
		int race = 0;
		byte event = -1;

		// A retry uses the saved row and column; otherwise the mode picks the row and column.
		if (retry) {
			level = canvas.getLevelIndex();
			race = canvas.getRaceIndex();
			event = canvas.getRaceEvent(level, race);
		} else {
			switch (mode) {
			case 0:
				level = canvas.getLevelCount() - 1;
				race = 0;
				event = canvas.getRaceEvent(level, 0);
				canvas.setSelectedCar(0);
				break;
			case 2:
				level = canvas.getRivalLevel(canvas.getSelectedCar());
				race = canvas.pickRace(level);
				event = canvas.getRaceEvent(level, race);
				break;
			case 3:
				level = selectedRow;
				race = selectedCol;
				event = canvas.getRaceEvent(level, race);
				break;
			default:
				break;
			}
		}

		byte laps = canvas.getRaceLaps(level, race);
		canvas.setupRace(mode, level, race);
		canvas.setLapCount(laps);
		canvas.setEventIndex(event);
		// Entering state 26 again is skipped, so a race is not set up twice. From -1 it is entered
		// directly; otherwise a partial fade starts and phase 2 waits for it.
		if (state != 26) {
			pendingState = 26;
			if (state != -1) {
				GameCanvas.startPartialFade();
				subState = 2;
			} else {
				enterState();
			}
		}

	}

	/**
	 * Starts a new career with unit 0 and saves, then goes to the garage with the intro dialog.
	 * dialogMode is set after setState; from the main menu setState only schedules the change, so
	 * enterState later finds dialogMode 0 and wraps the intro text.
	 */
	private void newGame() {
		canvas.resetProgress();
		GameCanvas.setCareerStarted(true);
		canvas.setDifficulty((byte) 0);
		GameCanvas.setCurrentCar((byte) 0);
		canvas.setSelectedCar(0);
		canvas.saveProgress();
		emptyList = false;
		GameCanvas.startFadeOut();
		setState((byte) 7);
		dialogMode = 0;
	}

	/**
	 * Levels of the cursor stat not yet bought for the current unit; 0 means the stat is maxed.
	 * For example, 4 level names with level 3 bought leave 1.
	 */
	private int remainingUpgrades() {
		byte car = GameCanvas.getCurrentCar();
		short stat = GameCanvas.getMenuCursor(optionItems);
		byte level = GameCanvas.getCarUpgrade(car, stat);
		short[] names = GameCanvas.getUpgradeLevelNames()[stat];
		return names.length - level;
	}
}
