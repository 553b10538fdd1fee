/*
 * Runs the whole program from one canvas, on a logical 176x208 screen. startTimer() schedules an
 * update task every 15 ms. Each tick() turns queued key events into held-key bits, builds any
 * screen requested through switchScreen(), advances the fade, then passes keys and time to the
 * current screen. paint() draws that screen into a back buffer and copies it to the display at
 * twice the size. The constructor loads the data tables from numbered resources, then restores
 * settings and progress from two record stores; most progress lives in static fields the screens
 * reach through static getters. Around these sit shared helpers for pooled text buffers, number
 * and time formatting, wrapped and paged text, menus stored in short arrays, flag-driven sprite
 * loading and 16.16 matrices.
 */
package unnamed;

import com.ea.nfsmw2.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The constructor is private: create() builds the canvas and stores it in instance, which
 * getInstance(), getMenuWidth() and seedRandom() read. The implemented interfaces supply the
 * static id tables (textIds, carIds, upgradeTextIds, soundResources and others). The loaders below
 * index those tables with bytes read from resources.
 */
public final class GameCanvas extends Canvas implements Lifecycle, KeyHandler, ButtonSource, SaveHook, Updatable, Lookup, DataLookup, Reloadable, TableSource {
  private MonkeyApp app;
  /**
   * Set by startTimer() and cleared by stop() and shutdown(). paint() draws the screen only while
   * it is true.
   */
  private boolean running;
  private BaseScreen screen;
  /**
   * Set by suspend() and cleared by restore() and resume(). showNotify() restarts the timer only
   * when it is set.
   */
  private boolean paused;
  /**
   * Built when screen 0 is entered and set to null when screen 1 is entered. resizeScreen() and
   * the overlay branches of paint() and keyPressed() use it.
   */
  private Puzzle overlay = null;
  /**
   * When true, paint() draws only the overlay, straight onto the display. keyPressed() then sets
   * the overlay's inputBits instead of queueing keys. setOverlayActive() loads or unloads sprites
   * 90-92 along with it.
   */
  private boolean overlayActive = false;
  /**
   * Numbered resource cache shared by the sound player, Sprites and every table loader, so it must
   * exist before any of them.
   */
  private Cache resources = null;
  private Connection soundPlayer;
  private Random random;
  /**
   * Scratch array that Sprites.getAnchor() fills in drawLoadingAt(); only entries 0 and 1 are read
   * back.
   */
  private static int[] anchorBuffer = new int[16];
  /**
   * Set by requestGarbageCollection(false). tick() runs the collection once at its end and clears
   * the flag.
   */
  private boolean garbagePending;
  private static GameCanvas instance = null;
  private static Timer timer = null;
  /**
   * Cleared at the end of every paint() and set only through markFrameDone().
   */
  private static boolean frameDone = false;

  /**
   * The back buffer every frame is drawn into before paint() scales it up. It is rebuilt whenever
   * its size differs from getWidth() x getHeight().
   */
  private static Image frameImage = null;
  private static Graphics frameGraphics = null;
  /**
   * Holds the back buffer's pixels each frame, 176 x 208 = 36608 ints.
   */
  private static final int[] pixelBuffer = new int[36608];
  /**
   * Two output rows of 352 pixels each (704 ints), filled per source row and drawn as one 352x2
   * block.
   */
  private static final int[] scanlineBuffer = new int[704];

  /**
   * Bits of the keys held now, using the masks keyBit() returns. tick() updates it from keyQueue,
   * and screens clear bits through clearKeyBits() once they have acted on them.
   */
  private static int keyBits;
  /**
   * Soft key state passed to the screen together with keyBits. Pressing the key mapped to 524288
   * adds 4; the other two soft keys add the current rightSoftKey or leftSoftKey value.
   */
  private static int keyFlags;
  /**
   * Key events since the last tick: a positive mask for a press, the negated mask for a release.
   * It holds 8 events, and keyPressed() and keyReleased() drop events once it is full.
   */
  private static int[] keyQueue;
  private static int keyCount;

  /**
   * Values the screens set through setSoftKeys(). tick() copies them into keyFlags when the
   * matching soft key is pressed, and drawSoftKeys() picks their icons.
   */
  public static int rightSoftKey;
  public static int leftSoftKey;

  /**
   * Six fonts built in the constructor. Fonts 0 and 1 share one glyph table, as do 2 and 3, while
   * 4 and 5 each have their own. Every font argument in this class indexes this array.
   */
  private static Object[] fonts;
  /**
   * Temporary 2600-byte buffer for readResource(). It is allocated in the constructor and set to
   * null once the fonts and strings are loaded.
   */
  private static byte[] readBuffer;

  /**
   * getText() loads ordinary text ids into this one buffer, so each call overwrites the previous
   * result. Callers that keep the text copy it, as wrapText() does with duplicate().
   */
  private static final TextBuffer scratchText = new TextBuffer();
  /**
   * Fifteen 50-character buffers handed out by allocText() and returned with freeText(). textInUse
   * marks the slots taken.
   */
  private static final TextBuffer[] textPool = new TextBuffer[15];
  private static final boolean[] textInUse = new boolean[15];
  /**
   * Slot that allocText() hands out next, or -1 when all 15 slots are taken.
   */
  private static int freeSlot;
  /**
   * Scratch buffer that appendNumber() formats into before appending.
   */
  private static TextBuffer numberText;

  /**
   * Shared by wrapText(), openPagedText() and openList(), so opening one paged view replaces the
   * lines of any other.
   */
  private static short[] wrappedLines;
  private static TextBuffer wrappedText;
  /**
   * Four separate wrap results for wrapSlot() and drawSlot(), kept apart from wrappedLines. Each
   * holds 10 shorts.
   */
  private static short[][] slotLines;
  private static TextBuffer[] slotTexts;

  /**
   * Scroll state for titles too wide for their bar: text id, measured width, elapsed ms and pixel
   * offset per banner. drawPanel() sets banner 1, and updateBanners() advances the offsets.
   */
  private static int[] bannerTitles = new int[2];
  private static int[] bannerWidths = new int[2];
  private static long[] bannerTicks = new long[2];
  private static int[] bannerOffsets = new int[2];
  private static TextBuffer[] bannerBufs = new TextBuffer[2];

  /**
   * Reused rectangle for the fade bars, so paint() allocates nothing for them each frame.
   */
  private static Rect rectBox = new Rect();
  /**
   * fadeAlpha runs between 0 and 16777215, moved by fadeSpeed for each 8 ms of step. fadeDirection
   * is +1 or -1. fadeRunning means tick() is still moving the value, and fadeDone is set by
   * paint() once the value has reached its end.
   */
  private static boolean fadeRunning;
  private static int fadeAlpha;
  private static int fadeDirection;
  private static int fadeSpeed;
  private static boolean fadeDone;

  /**
   * Screen index requested by switchScreen(), or -1 for none. tick() builds that screen at its
   * start and then sets both fields to -1.
   */
  private static int pendingScreen;
  private static int pendingScreenArg;
  /**
   * Created on the first pushScreen() and reused after that.
   */
  MtxScene screenStack;

  /**
   * One flag per comboSequences row, set when that sequence is completed while the matching screen
   * is shown. resetProgress() clears all four.
   */
  private boolean[] cheatOn;
  /**
   * Element 0 of each row is a progress counter that keyPressed() rewrites. The raw key codes to
   * type, in order, follow it. The counters are static, so they persist across screens.
   */
  private static final int[][] comboSequences = {
    {0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35},
    {0, 42, 42, 54, 54, 54, 51, 57, 35, 35},
    {0, 42, 42, 57, 52, 54},
    {0, 42, 42, 53, 54, 55, 51}
  };

  /**
   * Number of key/value pairs in flagTable before the -1 terminator, counted in the constructor.
   */
  public final short entryCount;

  /**
   * Pairs of (id, value), ending where the next id would be -1. Ids may repeat, and getFlagValue()
   * returns the first match. loadFlaggedResources() loads the ids whose value has bit 1 set.
   * unloadFlaggedResources() unloads the ids whose value shares a bit with its mask.
   */
  public static final long[] flagTable = {87L, 2L, 88L, 2L, 158L, 2L, 157L, 2L, 150L, 1L, 137L, 2L, 148L, 1L, 149L, 1L,
    89L, 2L, 155L, 2L, 156L, 2L, 86L, 1L, 0L, 1L, 144L, 2L, 4L, 2L, 1L, 64L, 146L, 64L, 139L, 132L, 142L, 260L,
    140L, 516L, 141L, 1028L, 48L, 70368744177664L, 49L, 70368744243200L, 50L, 70368744308736L, 51L,
    70368744439808L, 52L, 70368744701952L, 53L, 70368745226240L, 54L, 70368746274816L, 55L, 70368748371968L,
    17L, 17592186044416L, 18L, 17592186109952L, 19L, 17592186175488L, 20L, 17592186306560L, 21L,
    17592186568704L, 22L, 17592187092992L, 23L, 17592188141568L, 24L, 17592190238720L, 6L, 51539607552L, 7L,
    34359803904L, 8L, 34359869440L, 9L, 34360000512L, 10L, 34360262656L, 11L, 34360786944L, 12L, 34361835520L,
    13L, 34363932672L, 56L, 206158430208L, 57L, 137439019008L, 58L, 137439084544L, 59L, 137439215616L, 60L,
    137439477760L, 61L, 137440002048L, 62L, 137441050624L, 63L, 137443147776L, 26L, 3298534883328L, 27L,
    2199023321088L, 28L, 2199023386624L, 29L, 2199023517696L, 30L, 2199023779840L, 31L, 2199024304128L, 32L,
    2199025352704L, 33L, 2199027449856L, 37L, 13194139533312L, 38L, 8796093087744L, 39L, 8796093153280L, 40L,
    8796093284352L, 41L, 8796093546496L, 42L, 8796094070784L, 43L, 8796095119360L, 44L, 8796097216512L, 48L,
    70368744177664L, 49L, 70368744243200L, 50L, 70368744308736L, 51L, 70368744439808L, 52L, 70368744701952L,
    53L, 70368745226240L, 54L, 70368746274816L, 55L, 70368748371968L, 17L, 17592186044416L, 18L,
    17592186109952L, 19L, 17592186175488L, 20L, 17592186306560L, 21L, 17592186568704L, 22L, 17592187092992L,
    23L, 17592188141568L, 24L, 17592190238720L, 112L, 8421376L, 113L, 8486912L, 114L, 8552448L, 115L, 8683520L,
    116L, 8945664L, 117L, 9469952L, 118L, 10518528L, 119L, 12615680L, 96L, 16809984L, 97L, 16875520L, 98L,
    16941056L, 99L, 17072128L, 100L, 17334272L, 101L, 17858560L, 102L, 18907136L, 103L, 21004288L, 104L,
    33587200L, 105L, 33652736L, 106L, 33718272L, 107L, 33849344L, 108L, 34111488L, 109L, 34635776L, 110L,
    35684352L, 111L, 37781504L, 120L, 67141632L, 121L, 67207168L, 122L, 67272704L, 123L, 67403776L, 124L,
    67665920L, 125L, 68190208L, 126L, 69238784L, 127L, 71335936L, 128L, 134250496L, 129L, 134316032L, 130L,
    134381568L, 131L, 134512640L, 132L, 134774784L, 133L, 135299072L, 134L, 136347648L, 135L, 138444800L, 14L,
    17179869184L, 15L, 17179869184L, 64L, 68719476736L, 65L, 68719476736L, 34L, 1099511627776L, 35L,
    1099511627776L, 45L, 4398046511104L, 46L, 4398046511104L, 94L, 64L, 154L, 2048L, 151L, 4096L, 152L, 8192L,
    153L, 16384L, 82L, 64L, 81L, 64L, 85L, 64L, 138L, 64L, 69L, 64L, 136L, 64L, 25L, 64L, 84L, 64L, 3L, 64L,
    159L, 64L, 68L, 17592186044416L, -1L};

  private static boolean storedFlag;
  /**
   * Settings field: resetSettings() turns it on, and the settings record stores it.
   */
  private static boolean vibrateEnabled;
  private static boolean hintsEnabled;
  /**
   * Progress field: cleared by resetProgress(), set by setCareerStarted() and saved in the
   * progress record.
   */
  private static boolean careerStarted;
  /**
   * Cars with flag 8 as picked by shuffleCars(); nextShuffledCar() walks this array in a cycle.
   */
  private static int[] shuffledCars;
  private int shuffleIndex = 0;
  /** Text ids of the best-record rows the results show, one array per race type. */
  public static final short[] SPRINT_RECORDS = {74, 75};
  public static final short[] CIRCUIT_RECORDS = {73, 74, 75};
  public static final short[] KNOCKOUT_RECORDS = {73, 74, 75};
  public static final short[] SCORE_RUN_RECORDS;
  public static final short[] CHECKPOINT_RECORDS;
  public static final short[] DUEL_RECORDS;
  public static final short[] BOSS_RACE_RECORDS;
  private static short[] upgradeNames;
  private static short[][] upgradeLevelNames;
  private static int[][] upgradeCosts;
  private static int[][] upgradeFactors;
  private static byte storedByte;
  private static boolean tutorialOffered;
  private static byte currentCar;
  private static int money;
  /**
   * raceCompleted[level][race], sized from raceCounts by resetProgress() and saved with the
   * progress.
   */
  private static boolean[][] raceCompleted;
  /**
   * Owned car numbers in purchase order, with -1 in unused slots; there is one slot per car.
   */
  private static byte[] ownedCars;
  /**
   * Number of owned cars. With the bonus car (MtxScene.isFlagG()), slot 0 holds car 3;
   * resetProgress() counts it, and loadProgress() takes the repeated count back out.
   */
  private static byte ownedCount;
  /**
   * Cars not yet owned. removeCar() keeps them packed at the front with -1 after them.
   */
  private static byte[] availableCars;
  /**
   * Upgrade level of each car for each of the 5 upgrades. 0 means none; level n uses entry n - 1
   * of upgradeCosts and upgradeFactors.
   */
  private static byte[][] carUpgrades;
  /**
   * Best records per event index, 0 meaning none yet. The record* methods update the entry for
   * eventIndex.
   */
  private static int[] bestTimes;
  private static int[] bestResults;
  private static int[] bestTops;
  /**
   * One flag per playable level (levelCount - 1). firstPendingLevel() returns the first level
   * still flagged.
   */
  private boolean[] levelPending;
  private byte lapCount;
  private int eventIndex;
  private byte eventCount;
  private byte[] eventTypes;
  private short[] eventNames;
  private byte[] eventLaps;
  private int[] eventLapLengths;
  /**
   * Mode passed to setupRace(): 3 is career, where upgrades apply, and 0 is a quick race.
   */
  private int raceMode;
  private byte levelIndex;
  private byte raceIndex;
  /**
   * Handling figures of the race prepared by setupRace(), scaled by the car's upgrades in career
   * mode.
   */
  private int acceleration;
  private int topSpeed;
  private int handling;
  private int braking;
  /**
   * Per-race copies of the car's ratio and torque tables, so the upgrade scaling in setupRace()
   * leaves the loaded tables as they are. gearShifts refers to the loaded table itself.
   */
  private int[] gearRatios;
  private int[] gearTorques;
  private int[] gearShifts;
  private int upgradeBonus;
  /**
   * Animated corner frame. It holds the current rectangle (left, top, right, bottom), the start
   * and end rectangles, and time and duration in ms. updateFrame() interpolates it, and paint()
   * draws it while frameVisible is set.
   */
  private static boolean frameVisible;
  private static int frameLeft;
  private static int frameTop;
  private static int frameRight;
  private static int frameBottom;
  private static int startLeft;
  private static int startTop;
  private static int startRight;
  private static int startBottom;
  private static int endLeft;
  private static int endTop;
  private static int endRight;
  private static int endBottom;
  private static int frameDuration;
  private static int frameTime;
  /**
   * State of the window opened by openPagedText(): title, page, page count, lines per page, the
   * window box and the text area inside it.
   */
  private int pageTitle;
  private int currentPage;
  private int pageCount;
  private int linesPerPage;
  private int boxX;
  private int boxY;
  private int boxWidth;
  private int boxHeight;
  private int textX;
  private int textY;
  private int textWidth;
  private int textHeight;
  private TextBuffer pageText = null;
  private TextBuffer pageCountText = null;
  /**
   * State of the panel list opened by openList().
   */
  private int listTitle;
  private int listPage;
  private int listPageCount;
  private int listLinesPerPage;
  private TextBuffer listPageText = null;
  private TextBuffer listPageCountText = null;
  /**
   * Panel sizes in 16.16 fixed point, set by setupPanel(); the getters shift them down by 16.
   */
  private int panelWidth;
  private int panelHeight;
  private int panelSpacing;
  private int panelFont;
  private int panelTargetWidth;
  private int panelTargetHeight;
  /**
   * For each section, four ints plus a list of points; each point is three ints and one byte, as
   * loadSections() reads them.
   */
  private int[][] sectionInfo;
  private int[][][] sectionPoints;
  private short[] carMakers;
  private short[] carModels;
  private short[] carDescriptions;
  private int[] carMinPositions;
  private int[] carMaxPositions;
  private short[] carClasses;
  private short[] carEngines;
  private short[] carDrives;
  private short[] carTires;
  private short[][] carSpecNames;
  private short[][] carSpecValues;
  private short[] carSprites;
  private short[] carImages;
  private int[] carPrices;
  private int[] carUpgradeFactors;
  private int[] carFlags;
  /**
   * Four bound values per car, each scaled on load. Car width is entry 2 minus entry 0, and height
   * is entry 3 minus entry 1.
   */
  private int[][] carBounds;
  private int[] carWidths;
  private int[] carHeights;
  private int[] carAccelerations;
  private int[] carTopSpeeds;
  private int[] carHandlings;
  private int[] carBrakings;
  private byte[] gearCounts;
  private int[][] gearRatioTable;
  private int[][] gearTorqueTable;
  private int[][] gearShiftTable;
  private short[] rivalNames;
  private short[] rivalCars;
  private short[] rivalLevels;
  private int[] rivalBounties;
  private int selectedCar;
  private byte levelCount;
  private short[] levelNames;
  private int[] levelValues;
  private byte[] raceCounts;
  private byte[][] raceTypes;
  private byte[][] raceEvents;
  private byte[][] raceLaps;
  private int[][] raceRewards;
  private short[][] raceTracks;
  private int[][] raceTimeLimits;
  private int[][] raceTargets;
  private int[][] raceBonuses;
  private byte[][] raceOpponents;
  private byte[][] raceTraffic;
  private int[][][] raceExtras;
  /**
   * raceSpawns[level][race][kind][entry] holds {portrait id, page text id}. Each race has five
   * kind slots, and slots for kinds the data does not list stay null.
   */
  private short[][][][][] raceSpawns;
  /**
   * Content area of the last panel drawn by drawPanel(), read by drawList() and the getters.
   */
  private int panelContentX = 0;
  private int panelContentY = 0;
  private int panelContentBottom = 0;

  static {
    short[] unusedPair = {76, 75};
    SCORE_RUN_RECORDS = new short[]{77, 75};
    CHECKPOINT_RECORDS = new short[]{78, 75};
    DUEL_RECORDS = new short[]{78, 75};
    BOSS_RACE_RECORDS = new short[]{78, 75};
  }

  public final Puzzle getOverlay() {
    return overlay;
  }

  /**
   * Sprites 90-92 stay loaded only while the overlay is active; turning it off unloads them.
   */
  public final void setOverlayActive(boolean active) {
    if (active) {
      Sprites.load(resources, 90);
      Sprites.load(resources, 92);
      Sprites.load(resources, 91);
    } else {
      Sprites.unload(90);
      Sprites.unload(91);
      Sprites.unload(92);
    }
    overlayActive = active;
  }

  public final Cache getResources() {
    return resources;
  }

  public final Connection getSoundPlayer() {
    return soundPlayer;
  }

  /**
   * Must run before getInstance() or any static helper that reads instance. All loading happens
   * inside the constructor this call runs.
   */
  public static void create(MonkeyApp app) {
    instance = new GameCanvas(app);
  }

  public static GameCanvas getInstance() {
    return instance;
  }

  /**
   * The order matters. The table loaders must run before resetProgress(), which sizes its arrays
   * from carModels, carPrices, eventCount, levelCount and raceCounts. loadSettings() must come
   * before resetProgress() because that reads MtxScene.isFlagG(). loadProgress() then
   * overwrites the arrays that resetProgress() just allocated.
   */
  private GameCanvas(MonkeyApp app) {
    // TextRenderer is set up first because the header, fonts and strings below all go through it.
    TextRenderer.init(app);
    this.app = app;
    running = false;
    frameVisible = false;
    keyQueue = new int[8];
    keyCount = 0;
    garbagePending = false;

    // The cache must exist before the sound player, Sprites and every table loader, which all read
    // from it.
    resources = new Cache();
    soundPlayer = new Connection(resources);
    random = new Random();

    // Key k sits at index 2k, so the loop stops at the first key that equals -1. count is then the
    // number of pairs.
    short count;
    for (count = 0; flagTable[count << 1] != -1L; count++) {
    }
    entryCount = count;

    Sprites.setup(resources);
    Sprites.prepare(resources);
    Sprites.attach(resources);

    // Each loader catches its own exceptions, so a table that cannot be read leaves its fields
    // unset instead of stopping construction.
    loadEvents();
    loadSections();
    loadCars();
    loadRivals();
    loadUpgrades();
    loadLevels();

    loadSettings();
    resetProgress();
    loadProgress();
    initLayout();

    // readResource() reads into this buffer, so it is allocated just before the header and font
    // reads and dropped right after them.
    readBuffer = new byte[2600];

    // Header value 0 is the language. It selects both the folder the fonts come from and the
    // strings loaded below.
    TextRenderer.loadHeader(readResource("/hdr"));
    byte language = (byte) TextRenderer.getHeaderValue(0);

    Object[] fontList = new Object[6];
    Image[] images = new Image[6];
    fonts = fontList;
    // Font files sit in a folder named after the language, under the resource root.
    String path = new StringBuffer().append("/").append(TextRenderer.getLanguagePath(language)).toString();
    // If an image fails to load, its slot stays null, the IOException is ignored and createFont()
    // receives null for it.
    try {
      images[0] = Image.createImage(new StringBuffer().append(path).append("font_small_orange.png").toString());
      images[1] = Image.createImage(new StringBuffer().append(path).append("font_small_white.png").toString());
      images[2] = Image.createImage(new StringBuffer().append(path).append("font_title_white.png").toString());
      images[3] = Image.createImage(new StringBuffer().append(path).append("font_title_orange.png").toString());
      images[4] = Image.createImage(new StringBuffer().append(path).append("font_numbers.png").toString());
      images[5] = Image.createImage(new StringBuffer().append(path).append("font_tacho.png").toString());
    } catch (IOException e) {
    }

    // Each glyph table is read once and shared by the two fonts that use it.
    byte[] smallData = readResource(new StringBuffer().append(path).append("font_small.rff").toString());
    fontList[0] = TextRenderer.createFont(images[0], smallData);
    fontList[1] = TextRenderer.createFont(images[1], smallData);
    byte[] titleData = readResource(new StringBuffer().append(path).append("font_title.rff").toString());
    fontList[2] = TextRenderer.createFont(images[2], titleData);
    fontList[3] = TextRenderer.createFont(images[3], titleData);
    byte[] numberData = readResource(new StringBuffer().append(path).append("font_numbers.rff").toString());
    fontList[4] = TextRenderer.createFont(images[4], numberData);
    byte[] tachoData = readResource(new StringBuffer().append(path).append("font_tacho.rff").toString());
    fontList[5] = TextRenderer.createFont(images[5], tachoData);

    TextRenderer.setLanguage(language);
    TextRenderer.loadStrings(1);
    TextRenderer.loadStrings(2);
    readBuffer = null;

    collectGarbage();
    initTextPool();
    // Loads every flagTable id whose value has bit 1 set, blocking until each one is in memory.
    loadFlaggedResources(1L);
  }

  /**
   * Requests screen 0 for the next tick instead of resuming the current screen, and clears paused.
   */
  public final synchronized void resume() {
    switchScreen(0, -1);
    paused = false;
  }

  /**
   * The overlay gets twice the canvas size because the display shows the canvas scaled by two:
   * 176x208 becomes 352x416. It lays out again only when it is active and the size changed. The
   * overlay must have been built.
   */
  public final void resizeScreen() {
    Level level = overlay;
    int width = getWidth() << 1;
    int height = getHeight() << 1;
    boolean changed = width != level.viewWidth || height != level.viewHeight;
    level.viewWidth = width;
    level.viewHeight = height;
    if (level.active && changed) level.relayout();
  }

  /**
   * Releases the screen and saves settings, then progress, then frees memory and shuts the sound
   * player down. The save results are not checked.
   */
  public final void shutdown() {
    running = false;
    if (screen != null) {
      screen.release();
    }

    saveSettings();
    saveProgress();

    requestGarbageCollection(true);
    soundPlayer.shutdown();
  }

  /**
   * Notifies the canvas that it has become visible.
   */
  public final void showNotify() {
    // Only a canvas paused through hideNotify() or suspend() is restored. startTimer() also sets
    // running again.
    if (paused) {
      restore();
      startTimer();
    }
  }

  /**
   * Notifies the canvas that it should no longer be visible.
   */
  public final void hideNotify() {
    suspend();
  }

  /**
   * Starts the global update timer.
   */
  public final void startTimer() {
    // Cancels any earlier timer before scheduling a new RepaintTask every 15 ms, starting at once.
    // running is set first so that paint() draws the screen.
    running = true;
    if (timer != null) {
      timer.cancel();
      timer = null;

      collectGarbage();
    }

    timer = new Timer();
    timer.schedule(new RepaintTask(this), 0L, 15L);
  }

  /**
   * Performs the update for the current frame.
   *
   * @param elapsed
   *            the number elapsed milliseconds since
   *            the previous update
   */
  public final synchronized void tick(int elapsed) {
    // Build change-vector and current state from key queue
    final int[] queue = keyQueue;
    // Releases are applied before presses. A key pressed and released in the same tick is
    // therefore still set for this tick. Releasing any of the three soft keys clears all soft key
    // flags.
    for (int n = keyCount - 1; n >= 0; n--) {
      if (queue[n] < 0) {
        keyBits &= ~-queue[n];

        if (-queue[n] == 131072 ||
            -queue[n] == 262144 ||
            -queue[n] == 524288)
          keyFlags = 0;
      }
    }
    for (int n = keyCount - 1; n >= 0; n--) {
      if (queue[n] > 0) {
        keyBits |= queue[n];

        // The key mapped to 524288 always flags 4. The other two soft keys flag whatever values
        // setSoftKeys() last stored.
        if (queue[n] == 524288)
          keyFlags |= 4;
        else if (queue[n] == 262144)
          keyFlags |= rightSoftKey;
        else if (queue[n] == 131072)
          keyFlags |= leftSoftKey;
      }
    }

    // Gathers the released masks to clear once the screen has seen them, and zeroes every queue
    // entry as it reads it. Example: a press of fire (4096) and its release in one tick leave 4096
    // in keyBits for handleKey(). Because released is also 4096, the bit is cleared after the
    // screen's tick.
    int released = 0;
    for (int bit = 1; bit <= 18; bit++) {
      for (int n = 0; n < keyCount; n++) {
        if (queue[n] < 0)
          released |= -queue[n];
        else if (released == (1 << bit) && queue[n] > 0)
          released &= ~queue[n];

        queue[n] = 0;
      }
    }
    keyCount = 0;

    // Caps the frame step at 130 ms, so a long stall does not make fades or screen updates jump.
    // soundPlayer.update() below still gets the uncapped time.
    int step = elapsed;
    if (step > 130) {
      step = 130;
    }

    // A screen switch requested through switchScreen() is applied here at the start of the next
    // tick. The current screen is exited before the new one is built.
    if (pendingScreen != -1) {
      int index = pendingScreen;
      int arg = pendingScreenArg;

      // The old screen is released and memory collected before the new screen is allocated, so the
      // old screen's data can be reclaimed first.
      if (screen != null) {
        screen.release();
        screen = null;
        requestGarbageCollection(true);
      }

      // A value of 16777215 with fadeRunning false means no fade is under way, and paint() draws
      // no bars until a start*Fade method is called.
      fadeAlpha = 16777215;
      fadeDirection = -1;
      fadeRunning = false;

      // Index 0 builds a GameScreen together with the puzzle overlay. Index 1 drops the overlay
      // and builds a GameScreen2.
      switch (index) {
        case 0: {
          screen = new GameScreen(this);

          Puzzle puzzle = new Puzzle(getWidth(), getHeight());

          // The puzzle's five fonts are all taken from the two title fonts, 3 and 2.
          Object[] puzzleFonts = new Object[5];
          puzzleFonts[0] = fonts[3];
          puzzleFonts[1] = fonts[2];
          puzzleFonts[2] = fonts[3];
          puzzleFonts[3] = fonts[3];
          puzzleFonts[4] = fonts[2];
          puzzle.fonts = puzzleFonts;

          // Layout of resource 93: one byte this code skips, a count, count length-prefixed
          // labels, then three back-to-back tables of count shorts (costs, values, extras), then
          // the grid shorts.
          byte[] data = resources.getBytes(93);

          int pos = 1;
          byte count = data[pos++];
          puzzle.labels = new String[count];
          puzzle.costs = new short[count];
          puzzle.values = new short[count];
          puzzle.extras = new short[count];

          for (int n = 0; n < count; n++) {
            byte length = data[pos++];
            puzzle.labels[n] = new String(data, pos, length);
            pos += length;
          }

          // The three short tables are 2 * count bytes apart. With count 3, costs start at pos,
          // values at pos + 6 and extras at pos + 12.
          int valuesOffset = count << 1;
          int extrasOffset = count << 2;

          for (int n = 0; n < count; n++) {
            puzzle.costs[n] = TextRenderer.readShort(data, pos);
            puzzle.values[n] = TextRenderer.readShort(data, pos + valuesOffset);
            puzzle.extras[n] = TextRenderer.readShort(data, pos + extrasOffset);
            pos += 2;
          }

          // After the loop, pos has moved past the costs (2 * count bytes), so adding 4 * count
          // skips the values and extras. With count 3, the grid starts 18 bytes after the first
          // cost.
          int gridPos = pos + extrasOffset;

          // The number of grid shorts read comes from the puzzle's own slots array, not from the
          // data.
          for (int n = 0; n < puzzle.slots.length; n++) {
            puzzle.grid[n] = TextRenderer.readShort(data, gridPos);
            gridPos += 2;
          }

          overlay = puzzle;

          collectGarbage();
          break;
        }
        case 1:
          overlay = null;

          collectGarbage();

          screen = new GameScreen2(this);
          break;
        default:
          break;
      }

      // onEnter() receives the argument that was passed to switchScreen().
      screen.onEnter(arg);

      // Keys held across the switch are dropped, so the new screen does not act on a press meant
      // for the old one.
      keyBits = 0;
      clearSoftKeyFlags();

      repaint();

      pendingScreen = -1;
      pendingScreenArg = -1;
    }

    // The fade moves by fadeSpeed for every 8 ms of the capped step. With speed 65536 and a 40 ms
    // step, fadeAlpha moves by 65536 * 5 = 327680. A step under 8 ms does not move it.
    if (screen != null) {
      if (fadeRunning) {
        fadeAlpha += fadeDirection * fadeSpeed * (step >> 3);

        if (fadeDirection > 0 && fadeAlpha >= 16777215) {
          fadeAlpha = 16777215;
          fadeRunning = false;
        } else if (fadeDirection < 0 && fadeAlpha <= 0) {
          fadeAlpha = 0;
          fadeRunning = false;
        }
      }

      if (screen != null) {
        screen.handleKey(keyBits, keyFlags);
        screen.tick(step);
      }
    }

    // Keys released this tick are cleared only after handleKey() and tick() have run, which
    // keeps a press-and-release within one tick visible for exactly one frame.
    clearKeyBits(released);

    // Set by requestGarbageCollection(false). The deferred garbage collection runs once here, at
    // the end of the tick.
    if (garbagePending) {
      collectGarbage();
      garbagePending = false;
    }
    // The sound player gets the uncapped elapsed time, with negative values raised to 0.
    if (soundPlayer != null) {
      soundPlayer.update(elapsed > 0 ? elapsed : 0);
    }
  }

  public final void stop() {
    soundPlayer.release();
    running = false;
  }

  /**
   * Drops held keys and soft key flags so nothing stays pressed while hidden, then pauses the
   * screen and the sound.
   */
  public final void suspend() {
    clearSoftKeyFlags();
    keyBits = 0;
    if (screen != null)
      screen.pause();
    if (soundPlayer != null)
      soundPlayer.pause();
    paused = true;
  }

  /**
   * Also empties the key queue, so presses made while hidden never reach the screen.
   */
  public final void restore() {
    if (soundPlayer != null)
      soundPlayer.resume();
    if (screen != null)
      screen.resume();

    clearSoftKeyFlags();
    keyBits = 0;

    keyCount = 0;

    paused = false;
  }

  public final boolean isPaused() {
    return paused;
  }

  /**
   * A fixed logical size that replaces the canvas's own size. paint() shows this picture scaled by
   * two.
   */
  public final int getWidth() {
    return 176;
  }

  public final int getHeight() {
    return 208;
  }

  /**
   * Renders the current frame to the display.
   */
  public final synchronized void paint(Graphics graphics) {

    // The overlay draws itself straight onto the display, bypassing the back buffer, the fade, the
    // frame and the scaling.
    if (overlayActive) {
      overlay.paint(graphics);

      frameDone = false;
      return;
    }

    // getWidth() and getHeight() are fixed, so in practice the back buffer is built once.
    if (frameImage == null
        || frameImage.getWidth() != getWidth()
        || frameImage.getHeight() != getHeight()) {
      frameImage = Image.createImage(getWidth(), getHeight());
      frameGraphics = frameImage.getGraphics();
    }

    Graphics target = frameGraphics;
    // From here on, TextRenderer draws into the back buffer.
    TextRenderer.setGraphics(target);

    // Until startTimer() sets running, the screen is not drawn; only the fade bars and frame are
    // added.
    if (screen != null && running) {
      screen.paint(target);
    }

    // Only the low 8 bits of fadeAlpha set the bar height: shrink = (alpha & 255) * 208 >> 9, and
    // each bar is 104 - shrink px. At alpha 0 the two 104 px bars cover the whole screen. With a
    // low byte of 128, shrink is 52 and each bar is 52 px.
    if (fadeAlpha < 16777215) {
      Rect box = rectBox;
      box.x = 0;
      box.y = 0;
      box.width = getWidth();
      box.height = getHeight();
      box.alpha = fadeAlpha;
      int shrink = (box.alpha & 0xff) * box.height >> 9;
      int bar = (box.height >> 1) - shrink;

      target.setColor(0);
      target.fillRect(box.x, box.y, box.width, bar);
      target.fillRect(box.x, box.y + box.height - bar, box.width, bar);
    }

    // fadeDone is set here, not in tick(). isFadeDone() therefore turns true only after a frame
    // has been painted at the end value.
    if (!fadeDone && (fadeDirection > 0 && fadeAlpha >= 16777215 || fadeDirection < 0 && fadeAlpha <= 0)) {
      fadeDone = true;
    }

    // The frame is drawn last, above both the screen and the fade bars.
    if (frameVisible) {
      drawFrame(target);
    }

    // Scale the 176x208 back buffer up by two, two output rows per source row
    int[] rows = scanlineBuffer;
    int[] pixels = pixelBuffer;
    frameImage.getRGB(pixels, 0, 176, 0, 0, 176, 208);

    // Rows are copied from bottom to top. Source row 207 starts at 207 * 176 = 36432 and lands at
    // y = 414, and each later row is 176 pixels earlier and 2 output rows higher.
    int outY = 414;
    int source = 36432;
    for (int row = 207; row >= 0; row--) {
      // out walks right to left from 351. It writes columns out and out - 1 of the first output
      // row and the same columns 352 further on for the second row.
      int out = 351;
      for (int column = 175; column >= 0; column--) {
        int color = pixels[source + column];
        rows[out] = color;
        rows[out - 1] = color;
        rows[out + 352] = color;
        rows[out + 352 - 1] = color;
        out -= 2;
      }
      graphics.drawRGB(rows, 0, 352, 0, outY, 352, 2, false);
      source -= 176;
      outY -= 2;
    }

    frameDone = false;
  }

  /**
   * Maps a key code to one bit. Codes -6, -7 and -8 give the soft key masks 131072, 262144 and
   * 524288, the pound key gives 1024, the star key 2048 and digit d gives 1 << d. Other keys fall
   * back to their game action, giving the direction and fire bits. Unmapped keys give 0, which
   * callers ignore.
   */
  private int keyBit(int keyCode) {
    switch (keyCode) {
      case -8:
        return 524288;
      case -7:
        return 262144;
      case -6:
        return 131072;
      case Canvas.KEY_POUND:
        return 1024;
      case Canvas.KEY_STAR:
        return 2048;
      case Canvas.KEY_NUM0:
        return 1;
      case Canvas.KEY_NUM1:
        return 2;
      case Canvas.KEY_NUM2:
        return 4;
      case Canvas.KEY_NUM3:
        return 8;
      case Canvas.KEY_NUM4:
        return 16;
      case Canvas.KEY_NUM5:
        return 32;
      case Canvas.KEY_NUM6:
        return 64;
      case Canvas.KEY_NUM7:
        return 128;
      case Canvas.KEY_NUM8:
        return 256;
      case Canvas.KEY_NUM9:
        return 512;
      default:
        switch (getGameAction(keyCode)) {
          case Canvas.UP:
            return 8192;
          case Canvas.LEFT:
            return 32768;
          case Canvas.RIGHT:
            return 65536;
          case Canvas.DOWN:
            return 16384;
          case Canvas.FIRE:
            return 4096;
          default:
            return 0;
        }
    }
  }

  public final synchronized void keyPressed(int keyCode) {
    // While the overlay is active, keys add bits to its inputBits instead of being queued. Codes
    // -1 to -4 and digits 2, 8, 4, 6 give 8, 16, 32 and 64. Code -5 and digit 5 give 4, and -6 and
    // -7 give 1 and 2. Nothing in this class clears these bits.
    if (overlayActive) {
      Level level = overlay;
      if (level.active) {
        byte bits = level.inputBits;
        int mask;
        if (keyCode == -1) mask = 8;
        else if (keyCode == -2) mask = 16;
        else if (keyCode == -3) mask = 32;
        else if (keyCode == -4) mask = 64;
        else if (keyCode == -5) mask = 4;
        else if (keyCode == -6) mask = 1;
        else if (keyCode == -7) mask = 2;
        else {
          byte digit = keyCode >= 48 && keyCode <= 57 ? (byte) (keyCode - 48) : -1;
          if (digit != -1) {
            if (digit == 5) mask = 4;
            else if (digit == 2) mask = 8;
            else if (digit == 8) mask = 16;
            else if (digit == 4) mask = 32;
            else if (digit == 6) mask = 64;
            else mask = 0;
          } else mask = 0;
        }
        level.inputBits = (byte) (bits | mask);
      }
      return;
    }

    if (keyCode == -12) {
      suspend();
    }

    int mask = keyBit(keyCode);
    // Keys keyBit() does not map are dropped, as are events beyond the 8-entry queue.
    if (mask != 0 && keyCount < keyQueue.length) {
      keyQueue[keyCount++] = mask;

      // A key counts towards a sequence only if it was queued. combo[0] is the number of codes
      // matched so far, and the key must equal combo[combo[0] + 1]. Any other key resets that
      // count to 0, without being tried as the sequence's first code.
      for (byte sequence = 0; sequence < comboSequences.length; sequence++) {
        int[] combo = comboSequences[sequence];
        int last = combo.length - 1;
        int progress = combo[0];
        if (combo[progress + 1] == keyCode) {
          // The sequence is complete once the count reaches the last index; a row of 6 entries
          // needs its 5 codes in a row. The counter goes back to 0 whether or not the current
          // screen accepts the sequence.
          if (++progress == last) {
            boolean unlocked = false;
            combo[0] = 0;

            switch (sequence) {
              case 0:
              case 1:
                // Sequences 0 and 1 count only while the screen is a GameScreen, and 2 and 3 only
                // while it is a GameScreen2. A completed sequence sets cheatOn[sequence] and
                // vibrates for 250 ms.
                if (screen instanceof GameScreen) {
                  if (sequence == 0) {
                    unlocked = true;
                    break;
                  }
                  if (sequence == 1) unlocked = true;
                }
                break;

              case 2:
              case 3:
                if (screen instanceof GameScreen2) {
                  if (sequence == 2) {
                    unlocked = true;
                    break;
                  }
                  if (sequence == 3) unlocked = true;
                }
                break;

              default:
                break;
            }

            if (unlocked) {
              cheatOn[sequence] = true;
              vibrate(250);
            }
          } else {
            combo[0] = progress;
          }
        } else {
          combo[0] = 0;
        }
      }
    }
  }

  /**
   * Queues the negated mask so that the next tick() clears the held bit.
   */
  public final synchronized void keyReleased(int keyCode) {
    int mask = keyBit(keyCode);
    if (mask != 0 && keyCount < keyQueue.length) {
      keyQueue[keyCount++] = -mask;
    }
  }

  /**
   * Clears bits in the key-code.
   */
  public static void clearKeyBits(final int bits) {
    keyBits &= ~bits;
  }

  public static void resetKeys() {
    keyBits = 0;
  }

  /**
   * Also clears the held bit of the 524288 soft key, whose flag value is always 4.
   */
  public final void clearSoftKeyFlags() {
    keyFlags = 0;

    clearKeyBits(524288);
  }

  /**
   * Only stores the values; keyFlags picks them up on the next soft key press.
   */
  public static void setSoftKeys(int right, int left) {
    if (right != rightSoftKey)
      rightSoftKey = right;
    if (left != leftSoftKey)
      leftSoftKey = left;
  }

  /**
   * Returns the frame of sprite 201 shown for a soft key value, or -1 to draw no button. Values
   * not listed here, such as 2048, also give -1.
   */
  private static int softKeyIcon(int key) {
    switch (key) {
      case 0:
        return -1;
      case 1:
        return 4;
      case 2:
        return 2;
      case 4:
        return 3;
      case 8:
        return 0;
      case 16:
        return 0;
      case 64:
        return 3;
      case 128:
        return 0;
      case 256:
        return 1;
      case 512:
        return 0;
      case 1024:
        return 3;
      default:
        return -1;
    }
  }

  /**
   * Reads a class-path resource through readBuffer and returns an array of the exact size read. At
   * most 2600 bytes are read. Returns null when the resource is missing or an IOException occurs.
   * It relies on readBuffer, which exists only during the constructor.
   */
  private byte[] readResource(String name) {
    byte[] array = null;
    try {
      InputStream in = getClass().getResourceAsStream(name);
      if (in != null) {
        int read = in.read(readBuffer);
        int total = 0;
        int remaining = 2600;
        // Each read continues at offset total with the room left. The loop ends when a read
        // returns 0 because the buffer is full, or -1 at the end of the stream.
        for (; read > 0; read = in.read(readBuffer, total, remaining)) {
          total += read;
          remaining -= read;
        }
        array = new byte[total];
        System.arraycopy(readBuffer, 0, array, 0, total);
        in.close();
      }
    } catch (IOException e) {
    }
    return array;
  }

  /**
   * Negative text ids draw nothing, so -1 can stand for no text.
   */
  public final void drawTextId(Graphics graphics, int textId, int font, int x, int y, int anchor) {
    if (textId >= 0) {
      TextBuffer text = getText(textId);
      TextRenderer.setFont(fonts[font]);
      drawText(text, font, x, y, anchor);
    }
  }

  /**
   * Anchor bit 2 asks for vertical centring. y moves up by half the character height minus the
   * baseline, and the bit is cleared before TextRenderer draws: with height 10 and baseline 2, y
   * moves up 3.
   */
  public static void drawText(TextBuffer text, int font, int x, int y, int anchor) {
    if (text != null) {
      TextRenderer.setFont(fonts[font]);
      if ((anchor & 2) != 0) {
        y -= (TextRenderer.getCharHeight() >> 1) - TextRenderer.getBaseline();
        anchor &= ~2;
      }
      TextRenderer.drawText(text, x, y, anchor);
    }
  }

  /**
   * This and the next two getters select the font in TextRenderer as a side effect, so later
   * drawing without setFont() uses that font.
   */
  public static int getFontHeight(int font) {
    TextRenderer.setFont(fonts[font]);
    return TextRenderer.getLineHeight();
  }

  public static int getCharHeight(int font) {
    TextRenderer.setFont(fonts[font]);
    return TextRenderer.getCharHeight();
  }

  public static int getBaseline(int font) {
    TextRenderer.setFont(fonts[font]);
    return TextRenderer.getBaseline();
  }

  /**
   * Three id ranges: ids up to 1 (negatives included) come from the current bank, and ids from
   * 4096 up name text pool slots (4096 + slot). All others are loaded into scratchText.
   */
  public static TextBuffer getText(int textId) {
    if (textId <= 1) {
      return TextRenderer.loadBankText(TextRenderer.currentBank(), textId, scratchText);
    }
    if (textId >= 4096) {
      return textPool[textId - 4096];
    }
    return TextRenderer.loadText(textId, scratchText);
  }

  public final int measureText(int textId, int font) {
    TextRenderer.setFont(fonts[font]);
    return TextRenderer.textWidth(getText(textId));
  }

  /**
   * Reads the shared scratch text straight away, before another getText() call can overwrite it.
   */
  public final boolean containsSpace(int textId) {
    TextBuffer text = getText(textId);
    for (int n = 0; n < text.length; n++)
      if (text.charAt(n) == ' ')
        return true;
    return false;
  }

  public static int textWidth(TextBuffer text, int font) {
    TextRenderer.setFont(fonts[1]);
    return TextRenderer.textWidth(text);
  }

  /**
   * Writes value's decimal digits into out, from the billions place down, skipping leading zeros;
   * '-' goes just before the first digit, and 0 gives "0". With grouped set, text 241 follows the
   * digit in the billions, millions and thousands places. 1234567 becomes 1, separator, 234,
   * separator, 567.
   */
  public final void formatNumber(int value, boolean grouped, TextBuffer out) {
    TextBuffer separator = getText(241);
    boolean negative = value < 0;
    if (negative)
      value = -value;

    int length = 0;
    if (value == 0) {
      out.setChar(0, '0');
      length = 1;
    } else {
      boolean started = false;
      for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
        int digit = value / divisor;
        if (digit != 0 || started) {
          if (negative && !started) out.setChar(length++, '-');
          started = true;
          out.setChar(length, (char) (digit + 48));
          length++;
          if (grouped && (divisor == 1000000000 || divisor == 1000000 || divisor == 1000)) {
            // The length is set first so that append() writes after the digits already placed with
            // setChar().
            out.setLength(length);
            out.append(separator);
            length = out.length;
          }
        }
        value -= digit * divisor;
      }
    }
    out.setLength(length);
  }

  /**
   * Formats as [h:]mm:ss.t, with a leading zero on one-digit fields. 83450 ms gives minutes 1,
   * seconds 23 and tenths 4, so "01:23.4". Hours appear only from 3600000 ms on, and a negative
   * time gets a leading '-'. One pool buffer holds the parts and is returned to the pool at the
   * end.
   */
  public final void formatTime(int millis, int unused, TextBuffer out) {
    boolean negative = false;

    if (millis < 0) {
      millis = -millis;
      negative = true;
    }

    int seconds = millis / 1000;
    int minutes = seconds / 60;
    int hours = minutes / 60;
    int fraction = millis % 1000;
    int secs = seconds % 60;
    int mins = minutes % 60;
    int tenths = fraction / 100;

    TextBuffer part = allocText();

    out.setLength(0);

    if (negative) {
      out.setChar(0, '-');
      out.setLength(1);
    }

    if (hours > 0) {
      formatNumber(hours, false, part);

      if (part.length == 1) {
        out.setChar(out.length, '0');
        out.setLength(out.length + 1);
      }
      out.append(part);

      out.setChar(out.length, ':');
      out.setLength(out.length + 1);
    }

    formatNumber(mins, false, part);

    if (part.length == 1) {
      out.setChar(out.length, '0');
      out.setLength(out.length + 1);
    }

    out.append(part);

    out.setChar(out.length, ':');
    out.setLength(out.length + 1);

    formatNumber(secs, false, part);
    if (part.length == 1) {
      out.setChar(out.length, '0');
      out.setLength(out.length + 1);
    }
    out.append(part);

    formatNumber(tenths, false, part);

    out.setChar(out.length, '.');
    out.setLength(out.length + 1);

    short partLength = part.length;
    if (partLength < 1) {
      int pad;
      for (pad = 0; pad + partLength < 1; pad++) {
        out.setChar(out.length + pad, '0');
      }
      out.setLength(out.length + pad);
    }
    out.append(part);

    freeText(part);
  }

  /**
   * Formats with grouping, removes the minus sign and fills the digits into template text 240. The
   * sign is then put back in front of the whole result, outside the template text.
   */
  public final void formatSigned(int value, TextBuffer out) {
    formatNumber(value, true, out);

    boolean negative = value < 0;
    if (negative) {
      short length = out.length;

      for (int n = 0; n < length - 1; ++n) {
        out.setChar(n, out.charAt(n + 1));
      }
      out.setLength(length - 1);
    }

    TextBuffer template = getText(240);
    TextBuffer result = template.format(new TextBuffer[]{out});

    out.setLength(0);

    if (negative) {
      out.setChar(0, '-');
      out.setLength(1);
    }
    out.append(result);
  }

  /**
   * The pool text id getText() maps to the slot allocText() would hand out next.
   */
  public static int nextTextSlot() {
    return freeSlot + 4096;
  }

  /**
   * Takes a pool text id (4096 + slot) rather than a buffer, and frees that slot.
   */
  public static final void freeTextSlot(int slot) {
    boolean[] inUse = textInUse;
    slot -= 4096;
    if (slot < 15) {
      inUse[slot] = false;
      if (freeSlot == -1) {
        freeSlot = slot;
      }
    }
  }

  private static final void initTextPool() {
    TextBuffer[] pool = textPool;
    for (int n = 0; n < 15; n++) {
      pool[n] = new TextBuffer(50, 0);
    }
    numberText = new TextBuffer(12, 0);
    freeSlot = 0;
  }

  /**
   * Hands out freeSlot's buffer emptied and marks it used, then scans forward, wrapping at 15, for
   * the next free slot. When none is left, freeSlot becomes -1 and the next call returns null.
   * Every buffer taken must be returned through freeText().
   */
  public static final TextBuffer allocText() {
    TextBuffer[] pool = textPool;
    boolean[] inUse = textInUse;
    int slot = freeSlot;
    if (slot != -1) {
      TextBuffer text = pool[slot];
      text.setLength(0);
      inUse[slot] = true;

      boolean found = false;
      for (int n = 0; n < 15; n++) {
        slot = (slot + 1) % 15;
        if (!inUse[slot]) {
          found = true;
          break;
        }
      }
      if (!found) {
        slot = -1;
      }
      freeSlot = slot;
      return text;
    }
    return null;
  }

  /**
   * Finds the buffer by identity, so a buffer that is not from the pool is ignored. The freed slot
   * becomes freeSlot only when the pool was full; otherwise freeSlot keeps its value.
   */
  public static final void freeText(TextBuffer text) {
    boolean[] inUse = textInUse;
    TextBuffer[] pool = textPool;
    int slot;
    for (slot = 0; slot < 15 && text != pool[slot]; slot++) {
    }
    if (slot < 15) {
      inUse[slot] = false;
      if (freeSlot == -1) freeSlot = slot;
    }
  }

  public final void setTextId(TextBuffer text, int textId) {
    text.setLength(0);
    appendTextId(text, textId);
  }

  public final void copyText(TextBuffer target, TextBuffer source) {
    target.setLength(0);
    target.append(source);
  }

  public final void setText(TextBuffer text, String value) {
    text.setLength(0);
    appendString(text, value);
  }

  public final void appendTextId(TextBuffer text, int textId) {
    text.append(getText(textId));
  }

  public static void appendTextBuf(TextBuffer target, TextBuffer source) {
    target.append(source);
  }

  /**
   * Copies chars one by one with setChar() past the current length, then sets the new length once
   * at the end.
   */
  public static void appendString(TextBuffer text, String value) {
    int length = value.length();
    short start = text.length;
    for (int n = 0; n != length; ++n) {
      text.setChar(start + n, value.charAt(n));
    }
    text.setLength(start + length);
  }

  /**
   * Formats into the shared numberText, whose digits are copied into text before any later call
   * reuses it.
   */
  public final void appendNumber(TextBuffer text, int value) {
    formatNumber(value, false, numberText);

    text.append(numberText);
  }

  /**
   * wrappedLines[0] and slotLines[slot][0] hold the line count of the last wrap; the entries after
   * them describe the lines. There are 4 independent wrap slots.
   */
  private static void initLayout() {
    wrappedLines = new short[255];
    wrappedLines[0] = 0;

    slotLines = new short[4][10];
    for (int n = 0; n < 4; n++) {
      slotLines[n][0] = 0;
    }
    slotTexts = new TextBuffer[4];
  }

  /**
   * Wraps the text with font 1 into wrappedLines, replacing any earlier wrap, and returns the line
   * count. Ids of 0 or less return 0 and leave the old wrap in place.
   */
  public final int wrapText(int textId, int unused, int width) {
    if (textId <= 0)
      return 0;

    TextRenderer.setFont(fonts[1]);

    // duplicate() is needed because getText() returns the shared scratch buffer, which later calls
    // overwrite while the wrap is still being drawn.
    wrappedText = getText(textId).duplicate();
    // Text 30 is formatted with the app's MIDlet-Version property as its argument.
    if (textId == 30) {
      String version = ((MIDlet) app).getAppProperty("MIDlet-Version");
      wrappedText = wrappedText.format(new TextBuffer[]{new TextBuffer(version)});
    }

    TextRenderer.wrapText(wrappedText, wrappedLines, width, (short) 124);

    return wrappedLines[0];
  }

  public static int getLineCount() {
    return wrappedLines[0];
  }

  public static void drawWrapped(int font, int x, int y, int anchor) {
    TextRenderer.setFont(fonts[font]);
    TextRenderer.drawLines(wrappedText, wrappedLines, 1, wrappedLines[0], x, y, anchor);
  }

  /**
   * Draws count lines starting at line first, counted from 0 and described by entry first + 1,
   * limited to the lines that exist. Anchor bit 2 centres the block: y moves up by half its height
   * and the anchor gains 0x10, so 5 lines of 10 px move y up 25.
   */
  public static void drawWrappedRange(int font, int x, int y, int anchor, int first, int count) {
    TextRenderer.setFont(fonts[1]);

    int lines = Math.min(wrappedLines[0] - first, count);

    if ((anchor & 2) != 0) {
      y -= lines * TextRenderer.getLineHeight() >> 1;
      anchor = anchor ^ 2 | 0x10;
    }

    TextRenderer.drawLines(wrappedText, wrappedLines, first + 1, lines, x, y, anchor);
  }

  /**
   * Works like wrapText() but into one of four slots, so up to four wraps can be kept at once. The
   * font is set even when the id is not wrapped.
   */
  public final int wrapSlot(int slot, int textId, int font, int width) {
    TextRenderer.setFont(fonts[font]);

    if (textId <= 0)
      return 0;

    slotTexts[slot] = getText(textId).duplicate();

    TextRenderer.wrapText(slotTexts[slot], slotLines[slot], width, (short) 124);

    return slotLines[slot][0];
  }

  public static int getSlotLineCount(int slot) {
    return slotLines[slot][0];
  }

  public static void drawSlot(int slot, int font, int x, int y, int anchor) {
    TextRenderer.setFont(fonts[font]);
    TextRenderer.drawLines(slotTexts[slot], slotLines[slot], 1, slotLines[slot][0], x, y, anchor);
  }

  /**
   * Each active banner waits 1500 ms, then scrolls 20 px per 1024 ms. When the offset reaches the
   * title width plus 20, it drops back by that span and the clock is rewound by span * 1024 / 20
   * ms. For width 100, the span is 120 and the rewind is 6144 ms, which keeps the speed steady.
   */
  public static void updateBanners(long elapsed) {
    for (int n = 0; n < bannerTitles.length; n++) {
      if (bannerTitles[n] != -1 || bannerBufs[n] != null) {
        bannerTicks[n] += elapsed;

        if (bannerTicks[n] > 1500L) {
          long scrolled = bannerTicks[n] - 1500L;
          bannerOffsets[n] = (int) (scrolled * 20L >> 10);
          int span = bannerWidths[n] + 20;

          if (bannerOffsets[n] >= span) {
            bannerOffsets[n] -= span;
            bannerTicks[n] -= (long) ((span << 10) / 20);
          }
        }
      }
    }
  }

  /**
   * Starts from the value where no bars are drawn and runs down to 0, where the two bars cover the
   * screen.
   */
  public static void startFadeOut() {
    fadeAlpha = 16777215;
    fadeDirection = -1;
    fadeRunning = true;
    fadeDone = false;
  }

  /**
   * Like startFadeOut(), but starts at two thirds of the full value (11184810 of 16777215),
   * partway along the fade.
   */
  public static void startPartialFade() {
    fadeAlpha = 11184810;
    fadeDirection = -1;
    fadeRunning = true;
    fadeDone = false;
  }

  /**
   * Runs from 0, with the bars closed, up to 16777215, where paint() stops drawing them.
   */
  public static void startFadeIn() {
    fadeAlpha = 0;
    fadeDirection = 1;
    fadeRunning = true;
    fadeDone = false;
  }

  public static boolean isFadeDone() {
    return fadeDone;
  }

  /**
   * True while tick() is still moving the fade and paint() has not yet seen it reach its end.
   */
  public final boolean isFading() {
    return fadeRunning && !fadeDone;
  }

  public static void setFadeSpeed(int speed) {
    fadeSpeed = speed;
  }

  /**
   * Darkens every second row, starting at y = 0, with 1 px black lines across the canvas.
   */
  public final void drawScanlines(Graphics graphics, boolean unused) {
    int height = getHeight();
    graphics.setColor(0);
    int width = getWidth();
    for (int y = 0; y < height; y += 2) {
      graphics.fillRect(0, y, width, 1);
    }
  }

  /**
   * Requests a collection, then yields and sleeps 10 ms so the collector gets a chance to run.
   */
  public static final void collectGarbage() {
    System.gc();
    Thread.yield();
    try {
      Thread.sleep(10L);
    } catch (InterruptedException e) {}
  }

  /**
   * true collects now and cancels any pending request; false defers the collection to the end of
   * the next tick().
   */
  public final void requestGarbageCollection(boolean now) {
    if (now) {
      collectGarbage();
      garbagePending = false;
    } else {
      garbagePending = true;
    }
  }

  /**
   * Requests screen 1 for the next tick.
   */
  public final void startRace(int unused) {
    switchScreen(1, -1);
  }

  /**
   * Only records the request, and tick() applies it at its start. A second call before that tick
   * replaces the first.
   */
  public static void switchScreen(int index, int arg) {
    pendingScreen = index;
    pendingScreenArg = arg;
  }

  /**
   * Only one level deep: the single MtxScene remembers one previous screen. Pushing again
   * replaces it, and pushing while the menu is already showing records the menu itself.
   */
  public final void pushScreen(int mode) {
    if (screenStack == null) {
      screenStack = new MtxScene(this);
    }

    screenStack.setPreviousScreen(screen);
    screenStack.onEnter(mode);
    screen = screenStack;
  }

  /**
   * Needs an earlier pushScreen(), since screenStack is null before one.
   */
  public final void popScreen() {
    screen = screenStack.getPreviousScreen();
  }

  /**
   * Inclusive at both ends: randomRange(0, 99) returns 0 to 99. max must be at least min.
   */
  public final int randomRange(int min, int max) {
    return min + random.nextInt(max + 1 - min);
  }

  public final int randomPercent() {
    return randomRange(0, 99);
  }

  /**
   * Vibrates only when vibration is enabled in the settings, and ignores any failure of the
   * display call.
   */
  public final void vibrate(int duration) {
    if (vibrateEnabled) {
      try {
        Display.getDisplay(app).vibrate(duration);
      } catch (Exception e) {}
    }
  }

  public static boolean isVibrateEnabled() {
    return vibrateEnabled;
  }

  public static void setVibrateEnabled(boolean enabled) {
    vibrateEnabled = enabled;
  }

  public final boolean isCheatOn(int index) {
    return cheatOn[index];
  }

  public final void clearCheat(int index) {
    cheatOn[index] = false;
  }

  /**
   * The soft key bar is as tall as sprite 202; the layout code subtracts this height from the
   * canvas height.
   */
  public static int getSoftKeyBarHeight() {
    return Sprites.getSpriteHeight(202, 0);
  }

  /**
   * Ids whose soundResources entry is negative have no sound and are skipped.
   */
  public final void playSound(int id) {
    if (ButtonSource.soundResources[id] >= 0) soundPlayer.start(id);
  }

  public final void stopSound(int id) {
    if (ButtonSource.soundResources[id] >= 0) soundPlayer.stop(id);
  }

  public final void stopAllSounds() {
    soundPlayer.stopAll();
  }

  /**
   * Linear search over the keys. An unknown id gives 0, and a repeated id gives its first value.
   */
  public static final long getFlagValue(long key) {
    for (int n = 0; flagTable[n << 1] != -1L; n++) {
      if (flagTable[n << 1] == key) return flagTable[(n << 1) + 1];
    }
    return 0L;
  }

  /**
   * Maps the group bits of a flag value to one id; each returned id is also a key in flagTable. A
   * value whose group matches none of the listed ones gives -1.
   */
  public static final int flagToCode(long flags) {
    // Keep only the group bits of the flag value
    long group = flags & 0x1ffaaaaf800000L;
    if (group == 70368744177664L) {
      return 48;
    }
    if (group == 17592186044416L) {
      return 17;
    }
    if (group == 34359738368L) {
      return 6;
    }
    if (group == 137438953472L) {
      return 56;
    }
    if (group == 2199023255552L) {
      return 26;
    }
    if (group == 8796093022208L) {
      return 37;
    }
    if (group == 8388608L) {
      return 112;
    }
    if (group == 16777216L) {
      return 96;
    }
    if (group == 33554432L) {
      return 104;
    }
    if (group == 67108864L) {
      return 120;
    }
    if (group == 134217728L) {
      return 128;
    }
    return -1;
  }

  /**
   * Retries each failed Sprites.load() every 16 ms with a collection in between, so startup blocks
   * until every marked id is loaded.
   */
  private void loadFlaggedResources(long unused) {
    Cache cache = resources;
    for (int n = 0; flagTable[n << 1] != -1L; n++) {
      if ((flagTable[(n << 1) + 1] & 1L) != 0L) {
        int id = (int) flagTable[n << 1];
        for (boolean loaded = Sprites.load(cache, id); !loaded; loaded = Sprites.load(cache, id)) {
          try {
            Thread.sleep(16L);
            System.gc();
          } catch (InterruptedException e) {}
        }
      }
    }
    collectGarbage();
  }

  /**
   * Unloads every id whose value shares a bit with mask, then collects garbage.
   */
  public static void unloadFlaggedResources(long mask) {
    for (int n = 0; flagTable[n << 1] != -1L; n++) {
      if ((flagTable[(n << 1) + 1] & mask) != 0L) {
        Sprites.unload((int) flagTable[n << 1]);
      }
    }
    collectGarbage();
  }

  public static final void clearBooleans(boolean[] values, boolean unused) {
    for (int n = 0; n < values.length; n++) values[n] = false;
  }

  public static final void clearInts(int[] values, int unused) {
    for (int n = 0; n < values.length; n++) values[n] = 0;
  }

  public static final int indexOf(int value, byte[] values) {
    for (int n = 0; n < values.length; n++)
      if (values[n] == value) return n;
    return -1;
  }

  /**
   * Returns a new array with the same contents, or null for null.
   */
  private static int[] copyInts(int[] values) {
    if (values == null)
      return null;
    int[] copy = new int[values.length];
    System.arraycopy(values, 0, copy, 0, values.length);
    return copy;
  }

  public static void setCareerStarted(boolean unused) {
    careerStarted = true;
  }

  public static boolean isCareerStarted() {
    return careerStarted;
  }

  /**
   * Defaults used when no settings record exists: vibration and hints on.
   */
  private static void resetSettings() {
    storedFlag = false;
    vibrateEnabled = true;
    hintsEnabled = true;
    storedByte = 0;
  }

  /**
   * Starts a new career. It clears the cheats, best records, completed races and upgrades, and
   * sets money to the first car's price plus 2000, so 10000 becomes 12000. Every playable level is
   * marked pending. Arrays are allocated only on the first call and cleared in place after that,
   * so their sizes stay those of the first call.
   */
  public final void resetProgress() {
    int carCount = carModels.length;

    if (cheatOn == null) cheatOn = new boolean[4];
    for (byte n = 0; n < 4; n++) cheatOn[n] = false;

    tutorialOffered = false;
    currentCar = 0;
    money = carPrices[0] + 2000;
    if (bestTimes == null) bestTimes = new int[eventCount];
    clearInts(bestTimes, 0);
    if (bestResults == null) bestResults = new int[eventCount];
    clearInts(bestResults, 0);
    if (bestTops == null) bestTops = new int[eventCount];
    clearInts(bestTops, 0);
    // raceCompleted has one row for every level, the last one included. levelPending below covers
    // only levelCount - 1 levels.
    if (raceCompleted == null) raceCompleted = new boolean[levelCount][];
    for (byte level = 0; level < raceCompleted.length; level++) {
      if (raceCompleted[level] == null) raceCompleted[level] = new boolean[raceCounts[level]];
      clearBooleans(raceCompleted[level], false);
    }
    if (ownedCars == null) ownedCars = new byte[carCount];
    if (availableCars == null) availableCars = new byte[carCount];
    // With the bonus car, car 3 is kept in the first slot and ownedCount starts at 1; otherwise
    // every slot is emptied (-1).
    if (MtxScene.isFlagG()) {
      for (byte car = 0; car < carCount; car++) {
        ownedCars[car] = car == 0 ? (byte) 3 : (byte) -1;
        availableCars[car] = car;
      }
    } else {
      for (byte car = 0; car < carCount; car++) {
        ownedCars[car] = -1;
        availableCars[car] = car;
      }
    }
    if (MtxScene.isFlagG()) ownedCount = 1;
    else ownedCount = 0;
    // Five upgrade slots per car, matching the 5 bytes per car in the progress record.
    if (carUpgrades == null) carUpgrades = new byte[carCount][5];
    for (int car = 0; car < carCount; car++) {
      byte[] levels = carUpgrades[car];
      for (int n = 0; n < levels.length; n++) {
        levels[n] = 0;
      }
    }
    byte playable = (byte) (levelCount - 1);
    if (levelPending == null) levelPending = new boolean[playable];
    for (int n = 0; n < playable; n++) {
      levelPending[n] = true;
    }
    careerStarted = false;
  }

  /**
   * Reads record 1 of "nfsmw2set". The field order must match saveSettings() exactly.
   * MtxScene.lastWon is copied from won only here, on load.
   */
  private void loadSettings() {
    RecordStore recordStore = null;
    ByteArrayInputStream byteArrayInputStream = null;
    DataInputStream dataInputStream = null;

    try {
      // With false, openRecordStore() throws RecordStoreNotFoundException when the store does not
      // exist yet. That path loads the defaults without writing a record.
      byte[] record = (recordStore = RecordStore.openRecordStore("nfsmw2set", false)).getRecord(1);
      byteArrayInputStream = new ByteArrayInputStream(record);

      // A version other than 16 resets the settings and writes a fresh record. Any other exception
      // keeps whatever the fields held at that point.
      if ((dataInputStream = new DataInputStream(byteArrayInputStream)).readInt() == 16) {
        storedFlag = dataInputStream.readBoolean();
        vibrateEnabled = dataInputStream.readBoolean();
        hintsEnabled = dataInputStream.readBoolean();
        storedByte = dataInputStream.readByte();
        MtxScene.setFlagD(dataInputStream.readBoolean());
        MtxScene.setCounter(dataInputStream.readInt());
        MtxScene.setFlagG(dataInputStream.readBoolean());
        // won's length decides how many booleans are read, so it must match the count
        // saveSettings() wrote.
        for (int n = 0; n < MtxScene.won.length; n++) {
          MtxScene.won[n] = dataInputStream.readBoolean();
          MtxScene.lastWon[n] = MtxScene.won[n];
        }
        MtxScene.setFlagH(dataInputStream.readBoolean());

        for (int n = 0; n < MtxScene.getSlotCount(); n++) {
          MtxScene.setSlot(n, dataInputStream.readByte());
        }

        MtxScene.setSceneLocked(dataInputStream.readBoolean());

        MtxScene.hudEnabled = dataInputStream.readBoolean();
      } else {
        resetSettings();
        saveSettings();
      }
    } catch (RecordStoreNotFoundException e) {
      resetSettings();
    } catch (Exception e) {}

    // Each close is tried separately. A stream or store left null by an early failure throws into
    // its empty catch.
    try {
      dataInputStream.close();
    } catch (Exception e) {}

    try {
      byteArrayInputStream.close();
    } catch (Exception e) {}

    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (Exception e) {}
    }
  }

  /**
   * Reads record 1 of the progress store in the order saveProgress() writes it, into the arrays
   * resetProgress() has already sized. A wrong version resets and saves, and a missing store only
   * resets. Any other failure keeps what was read up to that point.
   */
  private void loadProgress() {
    RecordStore recordStore = null;
    ByteArrayInputStream byteArrayInputStream = null;
    DataInputStream dataInputStream = null;

    try {
      byte[] record = (recordStore = RecordStore.openRecordStore("nfsmw2dat", false)).getRecord(1);
      byteArrayInputStream = new ByteArrayInputStream(record);

      if ((dataInputStream = new DataInputStream(byteArrayInputStream)).readInt() == 16) {
        tutorialOffered = dataInputStream.readBoolean();
        careerStarted = dataInputStream.readBoolean();
        currentCar = dataInputStream.readByte();
        int carCount = carModels.length;

        // Each used slot adds to the count resetProgress() set and removes its car from the
        // available list.
        for (byte slot = 0; slot < carCount; slot++) {
          ownedCars[slot] = dataInputStream.readByte();
          if (ownedCars[slot] != -1) {
            ownedCount++;
            removeCar(availableCars, ownedCars[slot]);
          }
        }

        // With the bonus car, resetProgress() already counted car 3, which is saved in slot 0 as
        // well; this removes the repeat. Saved slots 3, 5, -1... give 1 + 2 - 1 = 2.
        if (MtxScene.isFlagG()) {
          ownedCount--;
        }
        money = dataInputStream.readInt();
        byte playable = (byte) (levelCount - 1);
        for (int n = 0; n < playable; n++) {
          levelPending[n] = dataInputStream.readBoolean();
        }
        for (int car = 0; car < carCount; car++) {
          for (int upgrade = 0; upgrade < 5; upgrade++) {
            carUpgrades[car][upgrade] = dataInputStream.readByte();
          }
        }
        for (byte level = 0; level < raceCompleted.length; level++) {
          for (byte race = 0; race < raceCounts[level]; race++) {
            raceCompleted[level][race] = dataInputStream.readBoolean();
          }
        }
        // Three ints per event: best time, best result and best top.
        for (int n = 0; n < eventCount; n++) {
          bestTimes[n] = dataInputStream.readInt();
          bestResults[n] = dataInputStream.readInt();
          bestTops[n] = dataInputStream.readInt();
        }
      } else {
        resetProgress();
        saveProgress();
      }
    } catch (RecordStoreNotFoundException e) {
      resetProgress();
    } catch (Exception e) {}

    try {
      dataInputStream.close();
    } catch (Exception e) {}

    try {
      byteArrayInputStream.close();
    } catch (Exception e) {}

    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (Exception e) {}
    }
  }

  /**
   * Settings layout, in order: version 16, three flags, a byte, then the MtxScene state. Returns
   * false if any step failed, including closing.
   */
  public final boolean saveSettings() {
    boolean err = false;
    RecordStore recordStore = null;
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

    try {
      dataOutputStream.writeInt(16);
      dataOutputStream.writeBoolean(storedFlag);
      dataOutputStream.writeBoolean(vibrateEnabled);
      dataOutputStream.writeBoolean(hintsEnabled);
      dataOutputStream.writeByte(storedByte);
      dataOutputStream.writeBoolean(MtxScene.isFlagD());
      dataOutputStream.writeInt(MtxScene.getCounter());
      dataOutputStream.writeBoolean(MtxScene.isFlagG());
      for (int n = 0; n < MtxScene.won.length; n++) {
        dataOutputStream.writeBoolean(MtxScene.won[n]);
      }
      dataOutputStream.writeBoolean(MtxScene.isFlagH());
      for (int n = 0; n < MtxScene.getSlotCount(); n++) {
        dataOutputStream.writeByte(MtxScene.getSlot(n));
      }
      dataOutputStream.writeBoolean(MtxScene.isSceneLocked());
      dataOutputStream.writeBoolean(MtxScene.hudEnabled);
      byte[] record = byteArrayOutputStream.toByteArray();

      // A new store gets record 1 through addRecord(); after that, record 1 is overwritten.
      if ((recordStore = RecordStore.openRecordStore("nfsmw2set", true)).getNumRecords() == 0) {
        recordStore.addRecord(record, 0, record.length);
      } else {
        recordStore.setRecord(1, record, 0, record.length);
      }
    } catch (Exception e) {
      err = true;
    }

    try {
      dataOutputStream.close();
    } catch (Exception e) {
      err = true;
    }

    try {
      byteArrayOutputStream.close();
    } catch (Exception e) {
      err = true;
    }

    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (Exception e) {
        err = true;
      }
    }

    return !err;
  }

  /**
   * Writes the progress in the order loadProgress() reads it: version 16, tutorial and career
   * flags, current car, one owned slot per car, and money. Then come the pending flags of the
   * playable levels, 5 upgrade bytes per car, the completed flags of every level's races and three
   * ints per event. The record's length follows the table sizes, and on load only the version is
   * checked.
   */
  public final boolean saveProgress() {
    boolean err = false;
    RecordStore recordStore = null;
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    try {
      int carCount = carModels.length;

      dataOutputStream.writeInt(16);
      dataOutputStream.writeBoolean(tutorialOffered);
      dataOutputStream.writeBoolean(careerStarted);
      dataOutputStream.writeByte(currentCar);
      for (int n = 0; n < carCount; n++) {
        dataOutputStream.writeByte(ownedCars[n]);
      }
      dataOutputStream.writeInt(money);
      byte playable = (byte) (levelCount - 1);
      for (int n = 0; n < playable; n++) {
        dataOutputStream.writeBoolean(levelPending[n]);
      }
      for (int car = 0; car < carCount; car++) {
        for (int upgrade = 0; upgrade < 5; upgrade++) {
          dataOutputStream.writeByte(carUpgrades[car][upgrade]);
        }
      }
      for (byte level = 0; level < raceCompleted.length; level++) {
        for (byte race = 0; race < raceCounts[level]; race++) {
          dataOutputStream.writeBoolean(raceCompleted[level][race]);
        }
      }
      for (int n = 0; n < eventCount; n++) {
        dataOutputStream.writeInt(bestTimes[n]);
        dataOutputStream.writeInt(bestResults[n]);
        dataOutputStream.writeInt(bestTops[n]);
      }
      byte[] record = byteArrayOutputStream.toByteArray();

      if ((recordStore = RecordStore.openRecordStore("nfsmw2dat", true)).getNumRecords() == 0) {
        recordStore.addRecord(record, 0, record.length);
      } else {
        recordStore.setRecord(1, record, 0, record.length);
      }
    } catch (Exception e) {
      err = true;
    }

    try {
      dataOutputStream.close();
    } catch (Exception e) {
      err = true;
    }

    try {
      byteArrayOutputStream.close();
    } catch (Exception e) {
      err = true;
    }

    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (Exception e) {
        err = true;
      }
    }

    return !err;
  }

  /**
   * Resource 147 is opened twice: first to read the count and size the arrays, then from the start
   * for the records. Each upgrade has three name bytes looked up in Lookup.upgradeTextIds and a
   * level count. Each level then has a name byte, a cost int and a factor int.
   */
  private void loadUpgrades() {
    try {
      DataInputStream counter = new DataInputStream(resources.open(147));
      byte count = counter.readByte();
      counter.close();

      System.gc();

      short[] names = new short[count];
      short[] secondNames = new short[count];
      short[] thirdNames = new short[count];
      short[][] levelNames = new short[count][];
      int[][] costs = new int[count][];
      int[][] factors = new int[count][];

      DataInputStream in = new DataInputStream(resources.open(147));
      byte total = in.readByte();
      for (int n = 0; n < total; n++) {
        names[n] = Lookup.upgradeTextIds[in.readByte()];
        secondNames[n] = Lookup.upgradeTextIds[in.readByte()];
        thirdNames[n] = Lookup.upgradeTextIds[in.readByte()];

        byte levels = in.readByte();
        levelNames[n] = new short[levels];
        costs[n] = new int[levels];
        factors[n] = new int[levels];

        for (int level = 0; level < levels; level++) {
          levelNames[n][level] = Lookup.upgradeTextIds[in.readByte()];
          costs[n][level] = in.readInt();
          factors[n][level] = in.readInt();
        }
      }

      // The fields are assigned only after everything has been read, so a failed read keeps the
      // previous tables.
      upgradeNames = names;
      upgradeLevelNames = levelNames;
      upgradeCosts = costs;
      upgradeFactors = factors;
    } catch (Exception e) {}
  }

  public static short[] getUpgradeNames() {
    return upgradeNames;
  }

  public static short[][] getUpgradeLevelNames() {
    return upgradeLevelNames;
  }

  public static int[][] getUpgradeCosts() {
    return upgradeCosts;
  }

  public static byte getCarUpgrade(int car, int upgrade) {
    return carUpgrades[car][upgrade];
  }

  /**
   * level is the new level, counted from 1. Its cost is upgradeCosts[upgrade][level - 1] scaled by
   * the car's upgrade factor. Money is not checked here, and progress is not saved.
   */
  public final void buyUpgrade(int car, int upgrade, byte level) {
    money -= FixedMath.mul(upgradeCosts[upgrade][level - 1], carUpgradeFactors[car]);
    carUpgrades[car][upgrade] = level;
  }

  public static boolean isHintsEnabled() {
    return hintsEnabled;
  }

  public static void setHintsEnabled(boolean value) {
    hintsEnabled = value;
  }

  public static boolean isTutorialOffered() {
    return tutorialOffered;
  }

  public static void setTutorialOffered(boolean unused) {
    tutorialOffered = true;
  }

  public static byte getCurrentCar() {
    return currentCar;
  }

  public static void setCurrentCar(byte car) {
    currentCar = car;
  }

  public static int getMoney() {
    return money;
  }

  public static int getBestTime(int event) {
    return bestTimes[event];
  }

  public static int getBestResult(int event) {
    return bestResults[event];
  }

  public static int getBestTop(int event) {
    return bestTops[event];
  }

  /**
   * Keeps the lowest time; a stored value of 0 or less counts as none.
   */
  public final void recordTime(int value) {
    int best = bestTimes[eventIndex];
    if (best <= 0 || value < best) {
      bestTimes[eventIndex] = value;
    }
  }

  /**
   * Keeps the lowest result, with 0 counting as none.
   */
  public final void recordLowResult(int value) {
    int best = bestResults[eventIndex];
    if (best == 0 || value < best) {
      bestResults[eventIndex] = value;
    }
  }

  /**
   * Keeps the highest result. It shares bestResults with recordLowResult(), so an event should use
   * only one of the two.
   */
  public final void recordHighResult(int value) {
    int best = bestResults[eventIndex];
    if (best == 0 || value > best) {
      bestResults[eventIndex] = value;
    }
  }

  public final void recordTop(int value) {
    int best = bestTops[eventIndex];
    if (best == 0 || value > best) {
      bestTops[eventIndex] = value;
    }
  }

  public final void buyCar(byte car) {
    purchaseCar(car);
  }

  /**
   * Takes the car's price from money and puts the car in the first empty (-1) owned slot. The car
   * is also removed from the available list. Money is not checked here.
   */
  public final void purchaseCar(byte car) {
    money -= carPrices[car];
    byte[] owned = ownedCars;
    int slot;
    for (slot = 0; owned[slot] != -1 && slot < owned.length; slot++) {
    }
    owned[slot] = car;
    removeCar(availableCars, car);
    ownedCount++;
  }

  /**
   * Gives a car that was paid for elsewhere: purchaseCar() takes the table price, so that price is
   * added first and money ends where it was.
   */
  public final void giveCar(byte car) {
    money += carPrices[car];
    purchaseCar(car);
  }

  public static boolean ownsCar(byte car) {
    for (int n = 0; n < ownedCars.length; n++) {
      if (ownedCars[n] == car) {
        return true;
      }
    }
    return false;
  }

  public static byte getOwnedCount() {
    return ownedCount;
  }

  public static byte getOwnedCar(byte slot) {
    return ownedCars[slot];
  }

  /**
   * Finds the last occurrence of car, shifts the entries after it left and writes -1 into the
   * final slot. A car that is not in the list leaves it unchanged.
   */
  private void removeCar(byte[] list, byte car) {
    int carCount = carModels.length;
    int found = -1;
    for (int n = 0; n < carCount; n++) {
      if (list[n] == car) {
        found = n;
      }
    }
    if (found >= 0) {
      for (int n = found; n < ownedCars.length - 1; n++) {
        list[n] = list[n + 1];
      }
      list[carCount - 1] = -1;
    }
  }

  public static boolean isRaceCompleted(int level, int race) {
    return raceCompleted[level][race];
  }

  public static void completeRace(int level, int race) {
    raceCompleted[level][race] = true;
  }

  public final void setLapCount(int value) {
    lapCount = (byte) value;
  }

  public final byte getLapCount() {
    return lapCount;
  }

  /**
   * Caps money at 99999999; there is no lower bound.
   */
  public static void addMoney(int amount) {
    if ((money += amount) > 99999999) {
      money = 99999999;
    }
  }

  /**
   * Resource 187 is read twice: the count first, then a record per event. Each record has a type
   * byte, a name index into TableSource.textIds, a lap byte and a lap length int. eventCount is
   * set from the first read even if the second one fails.
   */
  private void loadEvents() {
    try {
      DataInputStream counter = new DataInputStream(resources.open(187));
      eventCount = counter.readByte();
      counter.close();
      System.gc();
      byte count = eventCount;
      byte[] types = new byte[count];
      short[] names = new short[count];
      byte[] laps = new byte[count];
      int[] lapLengths = new int[count];
      DataInputStream in = new DataInputStream(resources.open(187));
      in.readByte();
      for (int n = 0; n < count; n++) {
        types[n] = in.readByte();
        names[n] = TableSource.textIds[in.readShort()];
        laps[n] = in.readByte();
        lapLengths[n] = in.readInt();
      }
      in.close();
      eventTypes = types;
      eventNames = names;
      eventLaps = laps;
      eventLapLengths = lapLengths;
    } catch (IOException e) {
    }
  }

  public final void setEventIndex(int index) {
    eventIndex = index;
  }

  public final int getEventIndex() {
    return eventIndex;
  }

  public final byte getEventType() {
    return eventTypes[eventIndex];
  }

  public final short getEventName() {
    return eventNames[eventIndex];
  }

  public final byte getEventLaps(int event) {
    return eventLaps[event];
  }

  public final int getEventLapLength(int event) {
    return eventLapLengths[event];
  }

  /**
   * Rows are 11 px apart, starting at y. An item with id 255 is drawn as sprite 264 instead of
   * text. When focused, the cursor row gets the highlight bar and font 3; the other rows use font
   * 1. Marked items are indented 8 px behind sprite 251. Toggleable items show text 66 or 67
   * right-aligned at the menu width.
   */
  public final void drawMenu(Graphics graphics, int x, int y, short[] menu, boolean focused) {
    short selectedId = getMenuSelected(menu);
    short cursor = menu[5];
    int width = getMenuWidth(3, menu) + 2;
    for (int n = 0; n < menu[0]; n++) {
      int rowY = y + n * 11;
      int highlightY = rowY - 1;
      int indent = 0;
      if (isMenuMarked(menu, n)) {
        indent = 8;
      }
      if (menu[n + 8] == 255) {
        graphics.setColor(6029296);
      }
      if (n == cursor && focused) {
        int textY = highlightY + 1;
        drawHighlight(graphics, x - 6 + 2, highlightY, width + 6 - 2);
        if (menu[n + 8] != 255) {
          drawTextId(graphics, selectedId, 3, indent + x + 2, textY - 1, 20);
        } else {
          Sprites.drawSprite(graphics, 264, 0, x + indent, rowY);
        }
      } else if (menu[n + 8] != 255) {
        drawTextId(graphics, menu[n + 8], 1, x + indent, rowY, 20);
      } else {
        Sprites.drawSprite(graphics, 264, 0, x + indent, rowY);
      }
      if (isMenuMarked(menu, n)) {
        Sprites.drawSprite(graphics, 251, 0, x, rowY - 1);
      }
      if (isMenuToggleable(menu, n)) {
        int toggleX = x + getMenuWidth(3, menu);
        drawTextId(graphics, isMenuToggled(menu, n) ? 66 : 67, 3, toggleX, rowY - 1, 24);
      }
    }
  }

  /**
   * Sets menu[7] to as many 11 px rows as fit in height, but no more than the item count. It then
   * draws that many rows from menu[6], each as the maker and model found through findCar(). The
   * item whose id equals the cursor's id is highlighted.
   */
  public final void drawCarList(Graphics graphics, int x, int y, int height, short[] menu, int highlightWidth) {
    short selectedId = getMenuSelected(menu);
    menu[7] = (short) (height / 11);
    if (menu[7] > menu[0]) {
      menu[7] = menu[0];
    }
    TextBuffer label = allocText();
    for (int n = 0; n < menu[7]; n++) {
      int item = n + menu[6];
      short car = findCar(menu[item + 8]);
      setTextId(label, carMakers[car]);
      appendString(label, " ");
      appendTextId(label, menu[item + 8]);
      int rowY = y + n * 11;
      int highlightY = rowY - 1;
      if (selectedId != menu[item + 8]) {
        drawText(label, 1, x, rowY, 20);
      } else {
        int textY = highlightY + 1;
        drawHighlight(graphics, x - 2 - 2, highlightY, highlightWidth);
        drawText(label, 3, x + 2, textY - 1, 20);
      }
      if (isMenuToggleable(menu, item)) {
        // The toggle text is right-aligned at 176/2 + 176/4 + 176/16 = 88 + 44 + 11 = 143.
        int toggleX = (getWidth() >> 1) + (getWidth() >> 2) + (getWidth() >> 4);
        drawTextId(graphics, isMenuToggled(menu, item) ? 66 : 67, 3, toggleX, rowY, 24);
      }
    }
    freeText(label);
  }

  /**
   * A 3 px block in colour 100 followed by a bar of the given width in colour 108, both 10 px
   * tall.
   */
  public final void drawHighlight(Graphics graphics, int x, int y, int width) {
    Sprites.setColor(graphics, 100);
    graphics.fillRect(x, y, 3, 10);
    Sprites.setColor(graphics, 108);
    graphics.fillRect(x + 3, y, width, 10);
  }

  /**
   * Restarts the frame animation at time 0; updateFrame() then moves the frame.
   */
  public static void setFrameAnimation(int fromLeft, int fromTop, int fromRight, int fromBottom, int toLeft, int toTop, int toRight, int toBottom, int duration) {
    startLeft = fromLeft;
    startTop = fromTop;
    startRight = fromRight;
    startBottom = fromBottom;
    endLeft = toLeft;
    endTop = toTop;
    endRight = toRight;
    endBottom = toBottom;
    frameDuration = duration;
    frameTime = 0;
  }

  /**
   * isFrameArrived() turns true at the duration, and isFrameFinished() 200 ms later, which is as
   * far as frameTime goes.
   */
  public static boolean isFrameArrived() {
    return frameTime >= frameDuration;
  }

  public static boolean isFrameFinished() {
    return frameTime >= frameDuration + 200;
  }

  public static int getFrameX() {
    return frameLeft;
  }

  public static int getFrameY() {
    return frameTop;
  }

  public static int getFrameWidth() {
    return frameRight - frameLeft;
  }

  public static int getFrameHeight() {
    return frameBottom - frameTop;
  }

  /**
   * Starts from wherever the frame is now.
   */
  public final void animateFrameTo(int left, int top, int right, int bottom, int duration) {
    setFrameAnimation(frameLeft, frameTop, frameRight, frameBottom, left, top, right, bottom, duration);
  }

  // Shrinks the frame towards its center
  public final void collapseFrame(int unused) {
    int x = frameLeft + frameRight >> 1;
    int y = frameTop + frameBottom >> 1;
    setFrameAnimation(frameLeft, frameTop, frameRight, frameBottom, x, y, x, y, 200);
  }

  /**
   * Each edge moves from its start to its end by the progress FixedMath.ratio() gives for
   * frameTime within 0 to the duration. frameTime stops at duration + 200.
   */
  public static void updateFrame(int step) {
    frameTime += step;
    int progress = FixedMath.ratio(0, frameDuration, frameTime);
    frameLeft = startLeft + FixedMath.mul(progress, endLeft - startLeft);
    frameTop = startTop + FixedMath.mul(progress, endTop - startTop);
    frameRight = startRight + FixedMath.mul(progress, endRight - startRight);
    frameBottom = startBottom + FixedMath.mul(progress, endBottom - startBottom);
    if (frameTime > frameDuration + 200) {
      frameTime = frameDuration + 200;
    }
  }

  public final void drawFrame(Graphics graphics) {
    drawCorners(graphics, frameLeft, frameTop, frameRight, frameBottom);
  }

  public static void setFrameVisible(boolean visible) {
    frameVisible = visible;
  }

  /**
   * Draws four L-shaped marks, 5 px along each edge, at the corners of the rectangle, starting 1
   * px outside its left and top.
   */
  public static void drawCorners(Graphics graphics, int left, int top, int right, int bottom) {
    Sprites.setColor(graphics, 81);
    graphics.fillRect(left - 1, top - 1, 5, 1);
    graphics.fillRect(left - 1, top, 1, 4);
    graphics.fillRect(right - 4, top - 1, 5, 1);
    graphics.fillRect(right, top, 1, 4);
    graphics.fillRect(left - 1, bottom, 5, 1);
    graphics.fillRect(left - 1, bottom - 4, 1, 4);
    graphics.fillRect(right - 4, bottom, 5, 1);
    graphics.fillRect(right, bottom - 4, 1, 4);
  }

  public final int getTitleHeight() {
    return getFontHeight(3) + 4;
  }

  /**
   * Places a window of the given size at (5, 5), with the text area 2 px below a title bar as tall
   * as the title font plus 4. The text is wrapped to that area's width and split into pages of
   * (area height / line height - 1) lines. At 8 lines per page, 23 lines give (23 + 7) / 8 = 3
   * pages.
   */
  public final void openPagedText(int title, int textId, int unused, int unused2, int width, int height) {
    pageTitle = title;
    boxX = 5;
    boxY = 5;
    boxWidth = width;
    boxHeight = height;
    textX = 7;
    textY = boxY + (getFontHeight(3) + 4) + 2;
    textWidth = width - 4;
    textHeight = height - (getFontHeight(3) + 4) - 4;
    wrapText(textId, 1, textWidth);
    linesPerPage = textHeight / getFontHeight(1) - 1;
    currentPage = 0;
    pageCount = (wrappedLines[0] + linesPerPage - 1) / linesPerPage;
    if (pageText == null || pageCountText == null) {
      pageText = new TextBuffer(2, 0);
      pageCountText = new TextBuffer(2, 0);
    }
    formatNumber(currentPage + 1, false, pageText);
    formatNumber(pageCount, false, pageCountText);
  }

  /**
   * 0x8010 is the left bit (32768) or digit 4 (16), and 0x10040 is the right bit (65536) or digit
   * 6 (64), as keyBit() maps them. Clearing the bits makes a held key turn only one page.
   */
  public final void handlePageKeys(int keys) {
    if ((keys & 0x8010) != 0 && currentPage > 0) {
      clearKeyBits(0x8010);
      currentPage--;
      formatNumber(currentPage + 1, false, pageText);
      return;
    }
    if ((keys & 0x10040) != 0 && currentPage < pageCount - 1) {
      clearKeyBits(0x10040);
      currentPage++;
      formatNumber(currentPage + 1, false, pageText);
    }
  }

  /**
   * Draws rows bands, each 11 px tall, alternating the two colours and starting with firstColor.
   */
  public static void drawStripes(Graphics graphics, int x, int y, int width, int unused, int rows, int firstColor, int secondColor) {
    boolean first = true;
    int rowY = y;
    for (int n = 0; n < rows; n++) {
      Sprites.setColor(graphics, first ? firstColor : secondColor);
      graphics.fillRect(x, rowY, width, 11);
      first = !first;
      rowY += 11;
    }
  }

  /**
   * Fills in colour 98 and outlines in colour 96. With a title (not -1), it also draws a divider
   * under a bar as tall as the title font plus 4 and centres the title in that bar.
   */
  public final void drawWindow(Graphics graphics, int title, int x, int y, int width, int height) {
    int centerX = x + (width >> 1);
    Sprites.setColor(graphics, 98);
    graphics.fillRect(x, y, width, height);
    Sprites.setColor(graphics, 96);
    graphics.drawRect(x, y, width - 1, height - 1);
    if (title != -1) {
      graphics.fillRect(x, y + (getFontHeight(3) + 4) - 1, width - 1, 1);
      drawTextId(graphics, title, 3, centerX, y + 2, 17);
    }
  }

  /**
   * The footer is laid out right to left from the text area's right edge: down arrow, page counter
   * (page, text 84, count), up arrow, label 83. The up arrow is hidden on the first page and the
   * down arrow on the last.
   */
  public final void drawPagedText(Graphics graphics) {
    int arrowHeight = Math.max(getFontHeight(2) - getBaseline(2), Sprites.getSpriteHeight(254, 0));
    int arrowWidth = Sprites.getSpriteWidth(254, 0);
    int downX = textX + textWidth - 2 - arrowWidth;
    int counterX = downX - 3 - 10;
    int upX = counterX - 12 - 3 - 2;
    int labelX = upX - arrowWidth - 3;
    int footerY = textY + textHeight - arrowHeight;
    int arrowY = footerY + 1;

    drawWindow(graphics, pageTitle, boxX, boxY, boxWidth, boxHeight);
    drawWrappedRange(1, textX, textY, 20, currentPage * linesPerPage, linesPerPage);
    drawTextId(graphics, 83, 2, labelX, footerY, 24);
    if (currentPage != 0) {
      Sprites.drawSprite(graphics, 254, 0, upX, arrowY);
    }

    TextBuffer counter = allocText();
    counter.append(pageText);
    appendTextId(counter, 84);
    counter.append(pageCountText);
    drawText(counter, 2, counterX, footerY, 17);
    freeText(counter);

    if (currentPage != pageCount - 1) {
      Sprites.drawSprite(graphics, 255, 0, downX, arrowY);
    }
  }

  /**
   * Wraps the text 20 px narrower than the canvas. It fits as many font 1 lines as the space above
   * the soft key bar allows, after the title, a 3/4-line gap, the arrows and one spare line. A
   * space that is not an exact multiple loses one more line: 95 px at 10 px per line gives 8.
   */
  public final void openList(int title, int textId) {
    listTitle = title;
    wrapText(textId, 1, getWidth() - 20);
    int arrowHeight = Math.max(getFontHeight(2) - getBaseline(2), Sprites.getSpriteHeight(254, 0));
    int lineHeight = getFontHeight(1);
    int available = getHeight() - Sprites.getSpriteHeight(202, 0);
    int smallHeight = getFontHeight(1);
    int space = available - (getFontHeight(3) + 2 + (smallHeight >> 1) + (smallHeight >> 2)) - arrowHeight - lineHeight;
    int lines = space / lineHeight;
    if (space % lineHeight != 0) {
      lines--;
    }
    listPage = 0;
    listPageCount = (wrappedLines[0] + lines - 1) / lines;
    listLinesPerPage = lines;
    if (listPageText == null || listPageCountText == null) {
      listPageText = new TextBuffer(2, 0);
      listPageCountText = new TextBuffer(2, 0);
    }
    formatNumber(listPage + 1, false, listPageText);
    formatNumber(listPageCount, false, listPageCountText);
    setupPanel(true, getWidth() - 10 + 2 + 1, listLinesPerPage + 1, 1);
  }

  /**
   * Uses the same keys as handlePageKeys() and returns the page after the change.
   */
  public final int handleListKeys(int keys) {
    if ((keys & 0x8010) != 0 && listPage > 0) {
      clearKeyBits(0x8010);
      listPage--;
    } else if ((keys & 0x10040) != 0 && listPage < listPageCount - 1) {
      clearKeyBits(0x10040);
      listPage++;
    }

    formatNumber(listPage + 1, false, listPageText);
    return listPage;
  }

  /**
   * Computes the panel height for lines rows: title char height + 4, borders and padding, and the
   * rows times the line height minus one gap. Rows are dropped until the panel fits above the soft
   * key bar. With title char height 12, line height 10, char height 8 and 5 rows, this gives 12 +
   * 9 + 48 + 5 = 74 px.
   */
  public final void setupPanel(boolean unused, int width, int lines, int unused2) {
    int charHeight = getCharHeight(1);
    int lineHeight = getFontHeight(1);
    int gap = lineHeight - charHeight;
    int height = getHeight();
    // height starts at the full canvas height, so the loop body runs at least once.
    while (height >= getHeight() - Sprites.getSpriteHeight(202, 0)) {
      height = getCharHeight(3) + 4 + 1 + 4 + (lines * lineHeight - gap) + 4 + 1;
      if (height >= getHeight() - Sprites.getSpriteHeight(202, 0)) {
        lines--;
      }
    }
    panelTargetWidth = width << 16;
    panelTargetHeight = height << 16;
    panelFont = 1;
    panelWidth = panelTargetWidth;
    panelHeight = panelTargetHeight;
    panelSpacing = getFontHeight(panelFont) << 16;
  }

  public final int getPanelHeight() {
    return panelTargetHeight >> 16;
  }

  public final int getPanelWidth() {
    return panelTargetWidth >> 16;
  }

  public final int getPanelFont() {
    return panelFont;
  }

  public final int getPanelCurrentWidth() {
    return panelWidth >> 16;
  }

  /**
   * Draws the panel centred on (centerX, centerY), 5 px wider than the panel width. It adds corner
   * brackets 2 px outside, the body, the title bar with its title, line-height stripes below it
   * spaced by panelSpacing, and a bottom line. The content area is recorded for drawList().
   */
  public final void drawPanel(Graphics graphics, int title, int centerX, int centerY, int titleFont) {
    int width = (panelWidth >> 16) + 5;
    int height = panelHeight >> 16;
    int halfWidth = width >> 1;
    int halfHeight = height >> 1;
    int left = centerX - halfWidth;
    int top = centerY - halfHeight;
    int outerLeft = left - 1 - 1;
    int outerTop = top - 1 - 1;
    int outerRight = left + width + 1 + 1;
    int outerBottom = top + height + 1 + 1;
    Sprites.setColor(graphics, 81);
    graphics.fillRect(outerLeft, outerTop, 6, 1);
    graphics.fillRect(outerLeft, outerTop, 1, 6);
    graphics.fillRect(outerRight - 6, outerTop, 6, 1);
    graphics.fillRect(outerRight - 1, outerTop, 1, 6);
    graphics.fillRect(outerLeft, outerBottom - 1, 6, 1);
    graphics.fillRect(outerLeft, outerBottom - 6, 1, 6);
    graphics.fillRect(outerRight - 6, outerBottom - 1, 6, 1);
    graphics.fillRect(outerRight - 1, outerBottom - 6, 1, 6);
    Sprites.setColor(graphics, 115);
    graphics.fillRect(left, top, width, height);
    int boxLeft = centerX - halfWidth;
    int boxTop = centerY - halfHeight;
    int titleHeight = 0;
    if (title != -1) {
      titleHeight = getCharHeight(titleFont) + 4;
    }
    int titleX = boxLeft + (width >> 1);
    int titleY = boxTop + titleHeight - 2;
    int lineHeight = getFontHeight(panelFont);
    int titleBottom = boxTop + titleHeight;
    if (title != -1) {
      Sprites.setColor(graphics, 114);
      graphics.fillRect(boxLeft, boxTop, width, titleHeight);
      int maxWidth = width - 6;
      if (1 < bannerTitles.length) {
        if (bannerTitles[1] != title) {
          // Restart the scrolling banner for the new title
          bannerTicks[1] = 0L;
          bannerTitles[1] = title;
          bannerBufs[1] = null;
          if (bannerTitles[1] != -1) {
            bannerWidths[1] = measureText(title, titleFont);
            bannerOffsets[1] = 0;
          }
        }
        // Titles that fit are centred. Wider ones are clipped to the bar and scroll, with the
        // offset supplied by updateBanners().
        if (bannerWidths[1] <= maxWidth) {
          drawTextId(graphics, title, titleFont, titleX, titleY, 65);
        } else {
          int clipX = graphics.getClipX();
          int clipY = graphics.getClipY();
          int clipWidth = graphics.getClipWidth();
          int clipHeight = graphics.getClipHeight();
          graphics.setClip(titleX - (maxWidth >> 1), clipY, maxWidth, clipHeight);
          drawTextId(graphics, bannerTitles[1], titleFont, titleX - bannerOffsets[1], titleY, 65);
          // A second copy follows one title width plus a 20 px gap later, so the wrap in
          // updateBanners() shows no jump.
          drawTextId(graphics, bannerTitles[1], titleFont, titleX - bannerOffsets[1] + bannerWidths[1] + 20, titleY, 65);
          graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
      }
    }
    Sprites.setColor(graphics, 113);
    graphics.fillRect(boxLeft, boxTop, width, 1);
    graphics.fillRect(boxLeft, titleBottom, width, 1);
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    // The stripes are clipped to the area below the title bar, and the previous clip is restored
    // afterwards.
    graphics.setClip(boxLeft, boxTop + titleHeight, width, height - titleHeight);
    int lineY = boxTop + titleHeight + 1 + 4 + getCharHeight(panelFont) - lineHeight + 1;
    Sprites.setColor(graphics, 117);
    for (; lineY < boxTop + height; lineY = lineY + lineHeight + (panelSpacing >> 16)) {
      graphics.fillRect(boxLeft, lineY, width, lineHeight);
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    Sprites.setColor(graphics, 0);
    graphics.fillRect(boxLeft, top + height - 1, width, 1);
    panelContentX = boxLeft;
    panelContentY = boxTop + titleHeight + 1 + 4;
    panelContentBottom = top + height - 4;
  }

  /**
   * Draws the list panel centred at (88, 98), then the current page of wrapped lines in its
   * content area. A footer like drawPagedText()'s runs along the panel's bottom.
   */
  public final void drawList(Graphics graphics) {
    drawPanel(graphics, listTitle, 88, 98, 3);
    int lines = listLinesPerPage;
    int x = panelContentX + 5;
    int y = panelContentY;
    int bottom = panelContentBottom;
    int width = panelWidth >> 16;
    int arrowWidth = Sprites.getSpriteWidth(254, 0);
    int footerY = bottom;
    int arrowY = bottom + 2 - getCharHeight(2);
    int downX = x + width - arrowWidth - 10;
    int counterX = downX - 10 - 2;
    int upX = counterX - arrowWidth - 10 - 2;
    int labelX = upX - arrowWidth - 2;
    drawWrappedRange(1, x, y, 20, listPage * lines, lines);
    drawTextId(graphics, 83, 2, labelX, footerY, 72);
    if (listPage != 0) {
      Sprites.drawSprite(graphics, 254, 0, upX, arrowY);
    }
    TextBuffer counter = allocText();
    counter.append(listPageText);
    appendTextId(counter, 84);
    counter.append(listPageCountText);
    drawText(counter, 2, counterX, footerY, 65);
    freeText(counter);
    if (listPage != listPageCount - 1) {
      Sprites.drawSprite(graphics, 255, 0, downX, arrowY);
    }
  }

  /**
   * Turns a top-left position into the centre drawPanel() expects, using half the panel width and
   * height.
   */
  public final void drawPanelAt(Graphics graphics, int title, int x, int y, int unused) {
    drawPanel(graphics, title, x + (panelWidth >> 16 >> 1), y + (panelHeight >> 16 >> 1), 3);
  }

  /**
   * leftSoftKey's icon is drawn at the bottom-left (sprite 202) and rightSoftKey's at the
   * bottom-right (sprite 203). Sprite 263 and text 290 are added only for the 2048 value on a
   * GameScreen2 at challenge step 0.
   */
  public final void drawSoftKeys(Graphics graphics) {
    int leftKeyIcon = softKeyIcon(leftSoftKey);
    int rightKeyIcon = softKeyIcon(rightSoftKey);
    int width = getWidth();
    int height = getHeight();
    int iconY = height;
    // The left icon sits at half of sprite 202's width minus 2, and the right one at the width
    // minus that half plus 2.
    int half = Sprites.getSpriteWidth(202, 0) >> 1;
    int rightX = width - half;
    if (leftKeyIcon != -1) {
      Sprites.drawSprite(graphics, 202, 0, 0, height);
      Sprites.drawSprite(graphics, 201, leftKeyIcon, half - 2, iconY);
    }
    if (leftSoftKey == 2048 && screen instanceof GameScreen2 && ((GameScreen2) screen).challengeStep == 0) {
      Sprites.drawSprite(graphics, 263, 0, 0, 0);
      drawTextId(graphics, 290, 3, 4, 5, 20);
    }
    if (rightKeyIcon != -1) {
      Sprites.drawSprite(graphics, 203, 0, width, height);
      Sprites.drawSprite(graphics, 201, rightKeyIcon, rightX + 2, iconY);
    }
  }

  public final void drawLoading(Graphics graphics, int percent) {
    drawLoadingAt(graphics, percent, 0);
  }

  /**
   * Clears the screen to black and draws sprite 241 at the centre, moved down by offsetY. Text 39
   * goes at the sprite's anchor 0, and the bar between anchors 1 and 2 is filled to percent: 40
   * percent of a 100 px bar is 40 px. The fill tiles sprite 242 every width - 2 px, starting one
   * step left of the bar, clipped to the bar.
   */
  public final void drawLoadingAt(Graphics graphics, int percent, int offsetY) {
    int width = getWidth();
    int height = getHeight();
    int centerX = width >> 1;
    int centerY = (height >> 1) + offsetY;
    int[] anchor = anchorBuffer;
    Sprites.setColor(graphics, 0);
    graphics.fillRect(0, 0, width, height);
    Sprites.drawSprite(graphics, 241, 0, centerX, centerY);
    Sprites.getAnchor(anchor, 241, 0, 0);
    drawTextId(graphics, 39, 0, centerX + anchor[0], centerY + anchor[1], 17);
    Sprites.getAnchor(anchor, 241, 0, 1);
    int barX = centerX + anchor[0];
    int barY = centerY + anchor[1];
    Sprites.getAnchor(anchor, 241, 0, 2);
    int barWidth = centerX + anchor[0] - barX;
    int barHeight = centerY + anchor[1] - barY;
    int filled = barWidth * percent / 100;
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    graphics.setClip(barX, barY, barWidth + 1, barHeight + 1);
    int step = Sprites.getSpriteWidth(242, 0) - 2;
    Sprites.drawSprite(graphics, 242, 0, barX - step, barY);
    for (int done = 0; done < filled; done += step) {
      Sprites.drawSprite(graphics, 242, 0, barX + done, barY);
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Reads resource 143: a count, then per section four ints and a point count, followed by points
   * of three ints and one byte each. The fields are set only after the whole read.
   */
  private void loadSections() {
    try {
      DataInputStream in = new DataInputStream(resources.open(143));
      byte count = in.readByte();
      int[][] info = new int[count][4];
      int[][][] points = new int[count][][];
      for (byte n = 0; n < count; n++) {
        info[n][0] = in.readInt();
        info[n][1] = in.readInt();
        info[n][2] = in.readInt();
        info[n][3] = in.readInt();
        byte pointCount = in.readByte();
        points[n] = new int[pointCount][4];
        for (byte point = 0; point < pointCount; point++) {
          points[n][point][0] = in.readInt();
          points[n][point][1] = in.readInt();
          points[n][point][2] = in.readInt();
          points[n][point][3] = in.readByte();
        }
      }
      in.close();
      sectionInfo = info;
      sectionPoints = points;
    } catch (IOException e) {
    }
  }

  public final int[] getSectionInfo(int section) {
    return sectionInfo[section];
  }

  public final int[][] getSectionPoints(int section) {
    return sectionPoints[section];
  }

  /**
   * Resource 5 is read twice, the first time only for its unsigned count. Each car record holds
   * byte indexes into DataLookup.carIds for its text and sprite ids. It also holds ints for
   * positions, price, upgrade factor, flags, four bounds and four handling figures, then a gear
   * count with a ratio and a torque int per gear. Nothing is assigned unless the whole table
   * reads.
   */
  private void loadCars() {
    try {
      final DataInputStream counter = new DataInputStream(resources.open(5));
      final int count = counter.readUnsignedByte();
      counter.close();
      System.gc();
      final short[] makers = new short[count];
      final short[] models = new short[count];
      final short[] descriptions = new short[count];
      final int[] minPositions = new int[count];
      final int[] maxPositions = new int[count];
      final short[] classes = new short[count];
      final short[] engines = new short[count];
      final short[] drives = new short[count];
      final short[] tires = new short[count];
      final short[][] specNames = new short[count][];
      final short[][] specValues = new short[count][];
      final short[] sprites = new short[count];
      final short[] images = new short[count];
      final int[] prices = new int[count];
      final int[] upgradeFactorList = new int[count];
      final int[] flags = new int[count];
      final int[][] bounds = new int[count][];
      final int[] heights = new int[count];
      final int[] widths = new int[count];
      final int[] accelerations = new int[count];
      final int[] topSpeeds = new int[count];
      final int[] handlings = new int[count];
      final int[] brakings = new int[count];
      final byte[] gears = new byte[count];
      final int[][] ratios = new int[count][];
      final int[][] shifts = new int[count][];
      final int[][] torques = new int[count][];
      final DataInputStream in = new DataInputStream(resources.open(5));
      final int total = in.readUnsignedByte();
      for (int car = 0; car < total; car++) {
        makers[car] = DataLookup.carIds[in.readUnsignedByte()];
        models[car] = DataLookup.carIds[in.readUnsignedByte()];
        descriptions[car] = DataLookup.carIds[in.readUnsignedByte()];
        minPositions[car] = in.readInt();
        maxPositions[car] = in.readInt();
        classes[car] = DataLookup.carIds[in.readUnsignedByte()];
        engines[car] = DataLookup.carIds[in.readUnsignedByte()];
        drives[car] = DataLookup.carIds[in.readUnsignedByte()];
        tires[car] = DataLookup.carIds[in.readUnsignedByte()];
        final short[] names = new short[9];
        for (int n = 0; n < 9; n++) {
          names[n] = DataLookup.carIds[in.readUnsignedByte()];
        }
        specNames[car] = names;
        final short[] values = new short[9];
        for (int n = 0; n < 9; n++) {
          values[n] = DataLookup.carIds[in.readUnsignedByte()];
        }
        specValues[car] = values;
        sprites[car] = DataLookup.carIds[in.readUnsignedByte()];
        images[car] = DataLookup.carIds[in.readUnsignedByte()];
        prices[car] = in.readInt();
        upgradeFactorList[car] = in.readInt();
        flags[car] = in.readInt();
        final int[] box = new int[4];
        for (int n = 0; n < 4; n++) {
          // Each bound is scaled by 78643 / 65536, about 1.2, where 65536 is one in FixedMath.
          box[n] = FixedMath.mul(in.readInt(), 78643);
        }
        bounds[car] = box;
        heights[car] = box[3] - box[1];
        widths[car] = box[2] - box[0];
        accelerations[car] = in.readInt();
        topSpeeds[car] = in.readInt();
        handlings[car] = in.readInt();
        brakings[car] = in.readInt();
        final byte gearCount = in.readByte();
        gears[car] = gearCount;
        ratios[car] = new int[gearCount];
        shifts[car] = new int[gearCount];
        torques[car] = new int[gearCount];
        for (int gear = 0; gear < gearCount; gear++) {
          ratios[car][gear] = in.readInt();
          torques[car][gear] = in.readInt();
          // Gear 0 shifts at 0. Each later gear shifts at the previous gear's torque times 54591 /
          // 65536, about 0.83.
          if (gear == 0) {
            shifts[car][gear] = 0;
          } else {
            shifts[car][gear] = FixedMath.mul(torques[car][gear - 1], 54591);
          }
        }
      }
      in.close();
      carMakers = makers;
      carModels = models;
      carDescriptions = descriptions;
      carMinPositions = minPositions;
      carMaxPositions = maxPositions;
      carClasses = classes;
      carEngines = engines;
      carDrives = drives;
      carTires = tires;
      carSpecNames = specNames;
      carSpecValues = specValues;
      carSprites = sprites;
      carImages = images;
      carPrices = prices;
      carUpgradeFactors = upgradeFactorList;
      carFlags = flags;
      carBounds = bounds;
      carHeights = heights;
      carWidths = widths;
      carAccelerations = accelerations;
      carTopSpeeds = topSpeeds;
      carHandlings = handlings;
      carBrakings = brakings;
      gearCounts = gears;
      gearRatioTable = ratios;
      gearShiftTable = shifts;
      gearTorqueTable = torques;
    } catch (Exception e) {}
  }

  public final int getCarCount() {
    return carModels.length;
  }

  public final short getCarModel(int car) {
    return carModels[car];
  }

  public final short getCarDescription(int car) {
    return carDescriptions[car];
  }

  /**
   * Picks a race of one of two types preferred for the level. Levels 0 and 2 want type 1 only,
   * level 1 types 2 or 4, level 3 types 1 or 2, and other levels type 0. A coin flip decides which
   * type is tried first. The first race of that type is returned, otherwise the first of the other
   * type, otherwise -1.
   */
  public final int pickRace(int level) {
    int firstType;
    int secondType;
    switch (level) {
      case 0:
      case 2:
        firstType = 1;
        secondType = 1;
        break;
      case 1:
        firstType = 2;
        secondType = 4;
        break;
      case 3:
        firstType = 1;
        secondType = 2;
        break;
      default:
        firstType = 0;
        secondType = 0;
        break;
    }
    boolean useFirst = randomRange(0, 99) < 50;
    byte[] types = raceTypes[level];
    for (int attempt = 2; attempt > 0; attempt--) {
      int wanted;
      if (useFirst) {
        wanted = firstType;
      } else {
        wanted = secondType;
      }
      for (int n = 0; n < types.length; n++) {
        if (types[n] == wanted) return n;
      }
      useFirst = !useFirst;
    }
    return -1;
  }

  /**
   * Returns the car whose model text id equals model, or -1.
   */
  public final byte findCar(short model) {
    int carCount = carModels.length;
    for (byte car = 0; car != carCount; car++) {
      if (carModels[car] == model) return car;
    }
    return -1;
  }

  public final short getCarMaker(short car) {
    return carMakers[car];
  }

  public final int getCarPrice(int car) {
    return carPrices[car];
  }

  public final int getCarUpgradeFactor(int car) {
    return carUpgradeFactors[car];
  }

  /**
   * Counts the cars with flag bit 1.
   */
  public final int countStarterCars() {
    int count = 0;
    for (int car = 0; car < carFlags.length; car++)
      if (hasCarFlag(car, 1))
        count++;
    return count;
  }

  private boolean hasCarFlag(int car, int flag) {
    return (carFlags[car] & flag) != 0;
  }

  /**
   * Cycles through shuffledCars, wrapping to the start. shuffleCars() must have run first.
   */
  public final int nextShuffledCar() {
    shuffleIndex %= shuffledCars.length;
    return shuffledCars[shuffleIndex++];
  }

  public static int[] getShuffledCars() {
    return shuffledCars;
  }

  /**
   * Collects the cars with flag bit 8 and mixes them with 128 random swaps. The first of them is
   * copied into shuffledCars, which holds one entry.
   */
  public final void shuffleCars() {
    shuffledCars = new int[1];
    int carCount = carModels.length;
    int matching = 0;
    for (int car = 0; car < carCount; car++) {
      if (hasCarFlag(car, 8)) {
        matching++;
      }
    }

    int[] candidates = new int[matching];
    int next = 0;
    for (int car = 0; car < carCount; car++) {
      if (hasCarFlag(car, 8)) {
        candidates[next] = car;
        next++;
      }
    }

    for (int n = 0; n < 128; n++) {
      int first = randomRange(0, candidates.length - 1);
      int second = randomRange(0, candidates.length - 1);
      if (first != second) {
        int swap = candidates[first];
        candidates[first] = candidates[second];
        candidates[second] = swap;
      }
    }

    for (int n = 0; n < shuffledCars.length; n++) {
      shuffledCars[n] = candidates[n];
    }
  }

  public final short getCarClass(int car) {
    return carClasses[car];
  }

  public final short getCarEngine(int car) {
    return carEngines[car];
  }

  /** The sprite of an actor of kind 10 or 11, one for each way it faces; -1 for other kinds. */
  public static short getKindSprite(int kind, boolean forward) {
    switch (kind) {
      case 8:
      case 9:
        return -1;
      case 10:
        if (forward) {
          return 152;
        }
        return 153;
      case 11:
        if (forward) {
          return 191;
        }
        return 190;
      default:
        return -1;
    }
  }

  public final short getCarDrive(int car) {
    return carDrives[car];
  }

  public final short getCarTire(int car) {
    return carTires[car];
  }

  public final short[] getCarSpecNames(int car) {
    return carSpecNames[car];
  }

  /**
   * The stored position shifted 28 bits left, as a long.
   */
  public final long getCarMinPosition(int car) {
    return (long) carMinPositions[car] << 28;
  }

  public final long getCarMaxPosition(int car) {
    return (long) carMaxPositions[car] << 28;
  }

  public final short[] getCarSpecValues(int car) {
    return carSpecValues[car];
  }

  public final short getCarSprite(int car) {
    return carSprites[car];
  }

  public final short getCarImage(int car) {
    return carImages[car];
  }

  public final int[] getCarBounds(int car) {
    return carBounds[car];
  }

  public final int getCarWidth(int car) {
    return carWidths[car];
  }

  public final int getCarHeight(int car) {
    return carHeights[car];
  }

  public final int getCarAcceleration(int car) {
    return carAccelerations[car];
  }

  public final byte getSelectedGearCount() {
    return gearCounts[selectedCar];
  }

  public final byte getGearCount(int car) {
    return gearCounts[car];
  }

  public final int getFirstGearRatio(int car, byte unused) {
    return gearRatioTable[car][0];
  }

  public final int[] getGearRatios(int car) {
    return gearRatioTable[car];
  }

  public final int[] getGearShifts(int car) {
    return gearShiftTable[car];
  }

  public final int[] getGearTorques(int car) {
    return gearTorqueTable[car];
  }

  public final int getGearTorque(int car, byte gear) {
    return gearTorqueTable[car][gear];
  }

  /**
   * Resource 95 is read twice. Each rival has a name index into KeyHandler.textIds, a car byte, a
   * level short and a bounty int. The arrays are replaced before reading, so a failed read leaves
   * the later entries 0.
   */
  private void loadRivals() {
    try {
      DataInputStream counter = new DataInputStream(resources.open(95));
      byte count = counter.readByte();
      counter.close();
      System.gc();
      rivalNames = new short[count];
      rivalCars = new short[count];
      rivalLevels = new short[count];
      rivalBounties = new int[count];
      DataInputStream in = new DataInputStream(resources.open(95));
      byte total = in.readByte();
      for (int n = 0; n < total; n++) {
        rivalNames[n] = KeyHandler.textIds[in.readShort()];
        rivalCars[n] = in.readByte();
        rivalLevels[n] = in.readShort();
        rivalBounties[n] = in.readInt();
      }
    } catch (Exception e) {}
  }

  public final int getRivalCar(int rival) {
    return rivalCars[rival];
  }

  public final int getRivalLevel(int rival) {
    return rivalLevels[rival];
  }

  public final int getRivalBounty(int rival) {
    return rivalBounties[rival];
  }

  public final int getSelectedCar() {
    return selectedCar;
  }

  public final void setSelectedCar(int car) {
    selectedCar = car;
  }

  /**
   * Resource 70 is read twice. Each level has a name byte into Reloadable.textIds, an int value
   * and a race count. Each race then has the fields below, a list of spawn groups and a list of
   * extra opponent cars.
   */
  private void loadLevels() {
    try {
      DataInputStream counter = new DataInputStream(resources.open(70));
      byte count = counter.readByte();
      levelCount = count;
      counter.close();
      System.gc();
      levelNames = new short[count];
      levelValues = new int[count];
      raceCounts = new byte[count];
      raceTypes = new byte[count][];
      raceEvents = new byte[count][];
      raceLaps = new byte[count][];
      raceRewards = new int[count][];
      raceTracks = new short[count][];
      raceTimeLimits = new int[count][];
      raceTargets = new int[count][];
      raceBonuses = new int[count][];
      raceOpponents = new byte[count][];
      raceTraffic = new byte[count][];
      raceExtras = new int[count][][];
      raceSpawns = new short[count][][][][];
      DataInputStream in = new DataInputStream(resources.open(70));
      in.readByte();
      for (int level = 0; level < count; level++) {
        levelNames[level] = Reloadable.textIds[in.readByte()];
        levelValues[level] = in.readInt();
        byte races = in.readByte();
        raceCounts[level] = races;
        raceTypes[level] = new byte[races];
        raceEvents[level] = new byte[races];
        raceLaps[level] = new byte[races];
        raceRewards[level] = new int[races];
        raceTracks[level] = new short[races];
        raceTimeLimits[level] = new int[races];
        raceTargets[level] = new int[races];
        raceBonuses[level] = new int[races];
        raceOpponents[level] = new byte[races];
        raceTraffic[level] = new byte[races];
        raceExtras[level] = new int[races][];
        raceSpawns[level] = new short[races][][][];
        for (int race = 0; race < races; race++) {
          raceTypes[level][race] = in.readByte();
          // The looked-up id is narrowed to a byte when stored.
          raceEvents[level][race] = (byte) Reloadable.textIds[in.readByte()];
          raceLaps[level][race] = in.readByte();
          raceRewards[level][race] = in.readInt();
          // skipped field
          in.readShort();
          raceTracks[level][race] = in.readShort();
          raceTimeLimits[level][race] = in.readInt();
          raceTargets[level][race] = in.readInt();
          raceBonuses[level][race] = in.readInt();
          raceOpponents[level][race] = in.readByte();
          raceTraffic[level][race] = in.readByte();
          raceSpawns[level][race] = new short[5][][];
          byte groups = in.readByte();
          for (int group = 0; group < groups; group++) {
            byte kind = in.readByte();
            byte entries = in.readByte();
            raceSpawns[level][race][kind] = new short[entries][];
            for (int entry = 0; entry < entries; entry++) {
              raceSpawns[level][race][kind][entry] = new short[2];
              raceSpawns[level][race][kind][entry][0] = Reloadable.portraitIds[in.readByte()];
              raceSpawns[level][race][kind][entry][1] = Reloadable.pageTextIds[in.readByte()];
            }
          }
          byte extras = in.readByte();
          raceExtras[level][race] = new int[extras];
          for (int n = 0; n < extras; n++) {
            raceExtras[level][race][n] = Reloadable.opponentCars[in.readByte()];
          }
        }
      }
      in.close();
    } catch (Exception e) {}
  }

  public final byte getLevelCount() {
    return levelCount;
  }

  public final byte getPlayableLevelCount() {
    return (byte) (levelCount - 1);
  }

  public final short getLevelName(int level) {
    return levelNames[level];
  }

  public final byte getRaceCount(int level) {
    return raceCounts[level];
  }

  public final byte getRaceType(int level, int race) {
    return raceTypes[level][race];
  }

  /**
   * Returns the text id naming race types 0-6; any other type gives text 2.
   */
  public static short getRaceTypeName(int type) {
    switch (type) {
      case 0:
        return 169;
      case 1:
        return 170;
      case 2:
        return 176;
      case 3:
        return 171;
      case 4:
        return 172;
      case 5:
        return 174;
      case 6:
        return 173;
      default:
        return 2;
    }
  }

  public final byte getRaceEvent(int level, int race) {
    return raceEvents[level][race];
  }

  public final byte getRaceLaps(int level, int race) {
    return raceLaps[level][race];
  }

  /**
   * The reward is half the table value for a race not yet completed. For a race already completed,
   * it is half of a quarter (16384 in FixedMath): a reward of 4000 pays 2000, then 500.
   */
  public final int getRaceReward(int level, int race) {
    int reward;
    if (raceCompleted[level][race]) {
      reward = FixedMath.mul(raceRewards[level][race], 16384);
    } else {
      reward = raceRewards[level][race];
    }
    return reward / 2;
  }

  public final short getRaceTrack(int level, int race) {
    return raceTracks[level][race];
  }

  public final byte getCurrentRaceType() {
    return getRaceType(levelIndex, raceIndex);
  }

  public final short getCurrentTrack() {
    return raceTracks[levelIndex][raceIndex];
  }

  public final int getCurrentTimeLimit() {
    return raceTimeLimits[levelIndex][raceIndex];
  }

  public final int getCurrentTarget() {
    return raceTargets[levelIndex][raceIndex];
  }

  public final int getCurrentBonus() {
    return raceBonuses[levelIndex][raceIndex];
  }

  public final int getCurrentOpponents() {
    return raceOpponents[levelIndex][raceIndex];
  }

  public final int getCurrentTraffic() {
    return raceTraffic[levelIndex][raceIndex];
  }

  public final int[] getCurrentExtras() {
    return raceExtras[levelIndex][raceIndex];
  }

  public final short[][][] getCurrentSpawns() {
    return raceSpawns[levelIndex][raceIndex];
  }

  /**
   * Copies the selected car's figures for the race. In career mode, upgrade 2 scales acceleration,
   * upgrade 1 the gear ratios and upgrade 0 the gear torques, and upgrade 3 sets upgradeBonus. In
   * other modes, upgradeBonus is the level 1 factor of upgrade 3 and the rest stay stock.
   * selectedCar must be set first.
   */
  public final void setupRace(int mode, int level, int race) {
    raceMode = mode;
    levelIndex = (byte) level;
    raceIndex = (byte) race;
    acceleration = carAccelerations[selectedCar];
    topSpeed = carTopSpeeds[selectedCar];
    handling = carHandlings[selectedCar];
    braking = carBrakings[selectedCar];
    gearRatios = copyInts(gearRatioTable[selectedCar]);
    gearShifts = gearShiftTable[selectedCar];
    gearTorques = copyInts(gearTorqueTable[selectedCar]);
    upgradeBonus = 65536;
    if (isCareerMode()) {
      acceleration = FixedMath.mul(acceleration, selectedUpgradeFactor(2));
      int ratioFactor = selectedUpgradeFactor(1);
      int torqueFactor = selectedUpgradeFactor(0);
      byte gears = getSelectedGearCount();
      for (int gear = 0; gear < gears; gear++) {
        gearRatios[gear] = FixedMath.mul(gearRatios[gear], ratioFactor);
        gearTorques[gear] = FixedMath.mul(gearTorques[gear], torqueFactor);
      }
      upgradeBonus = selectedUpgradeFactor(3);
      return;
    }
    upgradeBonus = upgradeFactor(3, 1);
  }

  public final int getAcceleration() {
    return acceleration;
  }

  public final int getTopSpeed() {
    return topSpeed;
  }

  public final int getHandling() {
    return handling;
  }

  public final int getBraking() {
    return braking;
  }

  public final int getNitroUpgrade() {
    return carUpgrades[selectedCar][3];
  }

  public final int getUpgradeBonus() {
    return upgradeBonus;
  }

  public final int[] getActiveGearRatios() {
    return gearRatios;
  }

  public final int[] getActiveGearShifts() {
    return gearShifts;
  }

  public final int[] getActiveGearTorques() {
    return gearTorques;
  }

  private int selectedUpgradeFactor(int upgrade) {
    return upgradeFactorFor(upgrade, selectedCar);
  }

  public final int upgradeFactorFor(int upgrade, int car) {
    return upgradeFactor(upgrade, carUpgrades[car][upgrade]);
  }

  /**
   * Level 0 gives 65536, one in FixedMath, so a value without an upgrade passes through
   * FixedMath.mul unchanged.
   */
  public static int upgradeFactor(int upgrade, int level) {
    if (level > 0) {
      return upgradeFactors[upgrade][level - 1];
    }
    return 65536;
  }

  public final boolean isCareerMode() {
    return raceMode == 3;
  }

  public final boolean isQuickMode() {
    return raceMode == 0;
  }

  public final byte getLevelIndex() {
    return levelIndex;
  }

  public final byte getRaceIndex() {
    return raceIndex;
  }

  /**
   * Menu layout: [0] item count, [1] reset to -1, [2] toggleable bits,
   * [3] toggled bits, [4] marked bits, [5] cursor, [6] first visible item,
   * [7] visible rows, [8..] item text ids.
   */
  public static short[] createMenu(int capacity) {
    return new short[capacity + 8];
  }

  /**
   * Empties the menu and clears the toggleable and marked bits. The toggled bits in menu[3] are
   * not cleared here.
   */
  public static void resetMenu(short[] menu, int unused) {
    menu[1] = -1;
    menu[0] = 0;
    menu[5] = 0;
    menu[6] = 0;
    menu[7] = 0;
    menu[2] = 0;
    menu[4] = 0;
  }

  public static void addMenuItem(short[] menu, int textId) {
    addMenuEntry(menu, textId, false, false);
  }

  /**
   * Appends the item at index menu[0]; the array needs room for it, as sized by
   * createMenu(capacity). The bit masks are shorts, so only the first 16 items can carry
   * toggleable, toggled or marked bits.
   */
  public static void addMenuEntry(short[] menu, int textId, boolean toggleable, boolean toggled) {
    short index = menu[0];
    menu[index + 8] = (short) textId;

    if (toggleable) {
      menu[2] |= 1 << index;
      setMenuToggle(menu, index, toggled);
    } else {
      menu[2] &= 0xffff ^ 1 << index;
    }

    menu[0]++;
  }

  public static short getMenuSize(short[] menu) {
    return menu[0];
  }

  public static short getMenuVisible(short[] menu) {
    return menu[7];
  }

  /**
   * Returns the width of the widest item in font 3. When any item is toggleable, it adds 5 px plus
   * the wider of texts 66 and 67. An item with id 255 sets the running width to 75 at its place in
   * the scan, which runs from the last item to the first.
   */
  public static int getMenuWidth(int unused, short[] menu) {
    GameCanvas canvas = instance;
    int font = 3;
    int onWidth = canvas.measureText(66, font);
    int offWidth = canvas.measureText(67, font);
    int toggleWidth;
    if (onWidth > offWidth) {
      toggleWidth = onWidth;
    } else {
      toggleWidth = offWidth;
    }
    int toggleSpace = toggleWidth + 5;
    int widest = 0;
    for (int n = menu[0] - 1; n >= 0; n--) {
      int itemWidth = canvas.measureText(menu[n + 8], 3);
      if (itemWidth > widest) {
        widest = itemWidth;
      }
      if (menu[n + 8] == 255) {
        widest = 75;
      }
    }
    if (menu[2] != 0) {
      widest += toggleSpace;
    }
    return widest;
  }

  public static short getMenuCursor(short[] menu) {
    return menu[5];
  }

  /**
   * Returns the text id under the cursor, not its index.
   */
  public static short getMenuSelected(short[] menu) {
    return menu[8 + menu[5]];
  }

  public static void setMenuCursor(short[] menu, short cursor) {
    menu[5] = cursor;
  }

  public static void setMenuVisible(short[] menu, int rows) {
    menu[7] = (short) rows;
  }

  public static void setMenuTop(short[] menu, short top) {
    menu[6] = top;
  }

  /**
   * Moves the cursor to the item with that text id, searching from the end, or to 0 when none
   * matches. The visible window is not adjusted.
   */
  public static void selectMenuItem(short[] menu, short textId) {
    for (int n = menu[0] - 1; n >= 0; n--) {
      if (menu[n + 8] == textId) {
        menu[5] = (short) n;
        return;
      }
    }
    menu[5] = 0;
  }

  /**
   * Moves the cursor one down, wrapping to 0, and moves menu[6] so the cursor stays among the
   * menu[7] visible rows. With 10 items, 4 visible and top 0, going from 3 to 4 sets top to 1, and
   * going from 9 to 0 sets top to 0. menu[0] must not be 0.
   */
  public static void menuNext(short[] menu) {
    menu[5] = (short) ((menu[5] + 1) % menu[0]);
    if (menu[5] >= menu[6] + menu[7]) {
      menu[6] = (short) (menu[5] - menu[7] + 1);
    }
    if (menu[5] < menu[6]) {
      menu[6] = menu[5];
    }
  }

  /**
   * Moves the cursor up, wrapping from 0 to the last item. Adding menu[0] before the modulo keeps
   * the result non-negative.
   */
  public static void menuPrevious(short[] menu) {
    menu[5] = (short) ((menu[5] + menu[0] - 1) % menu[0]);
    if (menu[5] < menu[6]) {
      menu[6] = menu[5];
    }
    if (menu[5] >= menu[6] + menu[7]) {
      menu[6] = (short) (menu[5] - menu[7] + 1);
    }
  }

  private static boolean isMenuToggleable(short[] menu, int index) {
    return (menu[2] & 1 << index) != 0;
  }

  /**
   * Flag a line as toggled within the scrollable commands list.
   *
   * @param index the line number
   */
  public static void setMenuToggle(short[] menu, int index, boolean on) {
    if (on) {
      menu[3] |= 1 << index;
      return;
    }
    // Clearing uses XOR, so it runs only when the bit is set.
    if (isMenuToggled(menu, index)) {
      menu[3] ^= 1 << index;
    }
  }

  private static boolean isMenuMarked(short[] menu, int index) {
    return (menu[4] & 1 << index) != 0;
  }

  public static boolean isMenuToggled(short[] menu, int index) {
    return (menu[3] & 1 << index) != 0;
  }

  public final int getPanelContentX() {
    return panelContentX;
  }

  public final int getPanelContentY() {
    return panelContentY;
  }

  /**
   * Returns levelPending.length when no level is pending.
   */
  public final int firstPendingLevel() {
    for (int n = 0; n < levelPending.length; n++) {
      if (levelPending[n]) {
        return n;
      }
    }
    return levelPending.length;
  }

  public final void clearPendingLevel(int level) {
    levelPending[level] = false;
  }

  /**
   * True once every race other than type 6 is completed; type 6 races do not count.
   * isLevelCleared() below makes the same test.
   */
  public final boolean isLevelComplete(int level) {
    for (int race = 0; race < raceCounts[level]; race++) {
      if (raceTypes[level][race] != 6 && !raceCompleted[level][race]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Looks at the previous level and is true while its first type 6 race is not completed; a level
   * without one checks race 0 instead. Level 0 gives false.
   */
  public final boolean isBossPending(int level) {
    if (level > 0) {
      level--;
      int bossRace = 0;
      for (int race = 0; race < raceCounts[level]; race++) {
        if (raceTypes[level][race] == 6) {
          bossRace = race;
          break;
        }
      }
      return !raceCompleted[level][bossRace];
    }
    return false;
  }

  public final boolean isLevelCleared(int level) {
    byte races = raceCounts[level];
    for (byte race = 0; race < races; race++) {
      if (getRaceType(level, race) != 6 && !raceCompleted[level][race]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Unlike purchaseCar() and buyUpgrade(), this method saves the progress at once.
   */
  public final void spendMoney(int amount) {
    money -= amount;
    saveProgress();
  }

  /**
   * The stored target of any race, not only the current one: the score to reach in a score run,
   * and the value the career map shows as the time limit (times 1000) for a timed race.
   */
  public final int cellTarget(int level, int race) {
    return raceTargets[level][race];
  }

  /** Set to 0 when a new career starts. */
  private byte difficulty;

  public final void setDifficulty(byte difficulty) {
    this.difficulty = difficulty;
  }

  /**
   * m = m x translation (x, y, z), 16.16. translateMatrix, scaleMatrix and rotateMatrix each
   * multiply m on the right, so transformMatrix applies the last one first: translate, scale,
   * rotate built in that order turn a point about the origin, scale it, then move it.
   */
  static void translateMatrix(RandomSource m, int x, int y, int z) {
    // Row r gains row[0]*x + row[1]*y + row[2]*z in column 3, which is m times a translation; the
    // 3x3 part stays the same.
    int[] v = m.values;
    for (int r = 0; r < 16; r += 4) {
      v[r + 3] += FixedMath.mul(v[r], x) + FixedMath.mul(v[r + 1], y) + FixedMath.mul(v[r + 2], z);
    }
  }

  /** m = m x scale (x, y, z), 16.16; -65536 flips an axis. */
  static void scaleMatrix(RandomSource m, int x, int y, int z) {
    // Scales columns 0, 1 and 2 of every row by x, y and z.
    int[] v = m.values;
    for (int r = 0; r < 16; r += 4) {
      v[r] = FixedMath.mul(v[r], x);
      v[r + 1] = FixedMath.mul(v[r + 1], y);
      v[r + 2] = FixedMath.mul(v[r + 2], z);
    }
  }

  /**
   * m = m x rotation by angle, in 16.16 degrees, about the unit axis (x, y, z). About (0, 1.0, 0)
   * a positive angle turns +z towards +x.
   */
  static void rotateMatrix(RandomSource m, int angle, int x, int y, int z) {
    // degrees to the 16.16 radians of FixedMath: 205887 is pi
    angle = (int) ((long) angle * 205887 / (180 << 16));
    // 90 degrees (5898240) becomes 5898240 * 205887 / 11796480 = 102943, half of pi. Each rotation
    // entry is t times two axis components, plus the cosine on the diagonal, or plus or minus the
    // sine times the third component off it, where t = 1 - cos.
    int c = FixedMath.cos(angle);
    int s = FixedMath.sin(angle);
    int t = 65536 - c;
    int[] rotation = {
      FixedMath.mul(FixedMath.mul(t, x), x) + c,
      FixedMath.mul(FixedMath.mul(t, x), y) - FixedMath.mul(s, z),
      FixedMath.mul(FixedMath.mul(t, x), z) + FixedMath.mul(s, y),
      FixedMath.mul(FixedMath.mul(t, x), y) + FixedMath.mul(s, z),
      FixedMath.mul(FixedMath.mul(t, y), y) + c,
      FixedMath.mul(FixedMath.mul(t, y), z) - FixedMath.mul(s, x),
      FixedMath.mul(FixedMath.mul(t, x), z) - FixedMath.mul(s, y),
      FixedMath.mul(FixedMath.mul(t, y), z) + FixedMath.mul(s, x),
      FixedMath.mul(FixedMath.mul(t, z), z) + c};
    int[] v = m.values;
    // The first three entries of each row become that row times the rotation; column 3, the
    // translation, stays as it is.
    for (int r = 0; r < 16; r += 4) {
      int a = v[r];
      int b = v[r + 1];
      int d = v[r + 2];
      for (int col = 0; col < 3; col++) {
        v[r + col] = FixedMath.mul(a, rotation[col]) + FixedMath.mul(b, rotation[3 + col])
            + FixedMath.mul(d, rotation[6 + col]);
      }
    }
  }

  /** point = m x point, in place; point is {x, y, z, w}, and w = 1.0 applies the translation. */
  static void transformMatrix(RandomSource m, int[] point) {
    // x, y, z and w are read out first, so writing into point in place does not disturb the rows
    // still to be computed.
    int[] v = m.values;
    int x = point[0];
    int y = point[1];
    int z = point[2];
    int w = point[3];
    for (int r = 0; r < 4; r++) {
      point[r] = FixedMath.mul(v[r << 2], x) + FixedMath.mul(v[(r << 2) + 1], y)
          + FixedMath.mul(v[(r << 2) + 2], z) + FixedMath.mul(v[(r << 2) + 3], w);
    }
  }

  /** Restarts the random sequence of randomRange() from the given seed. */
  public static void seedRandom(int seed) {
    // Needs create() to have run.
    instance.random.setSeed(seed);
  }

  /**
   * Spawn flags of the actor kinds 0-22 that track spawn points carry. 0x10 keeps a spawn point
   * from placing an actor when its piece of track comes into view: the race places the player
   * (0), the tutorial actor (1), the opponents (3) and the traffic (7) itself, and kinds 21 and 22
   * only mark the start and the finish of a point-to-point track.
   */
  private static final byte[] kindFlags = {16, 16, 0, 16, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 16, 16};

  /** For each lane type 0-22, the share of its speed (16.16) a car loses on hitting an obstacle. */
  private static final int[] crashSpeedLoss = {16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384,
    16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 16384,
    16384};

  /** For each lane type 0-22, the points a score race (type 4) gives for smashing an obstacle. */
  private static final short[] smashPoints = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
    100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};

  public final int getKindFlags(int kind) {
    return kindFlags[kind];
  }

  public final int getCrashSpeedLoss(int laneType) {
    return crashSpeedLoss[laneType];
  }

  public final int getSmashPoints(int laneType) {
    return smashPoints[laneType];
  }

  /**
   * The range the race spreads the opponents' start offsets over, first to last opponent. No race
   * data holds one, so every opponent starts with offset 0.
   */
  public final int getMinStart() {
    return 0;
  }

  public final int getMaxStart() {
    return 0;
  }

  static boolean isRunning(GameCanvas canvas) {
    return canvas.running;
  }

  static MonkeyApp getApp(GameCanvas canvas) {
    return canvas.app;
  }

  static boolean wasPaused(GameCanvas canvas) {
    return canvas.paused;
  }

  static boolean isFrameDone() {
    return frameDone;
  }

  /**
   * Sets frameDone and returns the value it was given; paint() clears the flag again.
   */
  static boolean markFrameDone(boolean done) {
    frameDone = done;
    return done;
  }
}
