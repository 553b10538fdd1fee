/*
 * Drives the store from the main menu and from a race with set amounts of career money, and checks
 * what each purchase changes: the money, MtxScene's static flags (flagG for the bonus car, won and
 * lastWon per power-up) and the owned cars. Its screens are told apart by the static subState (0
 * board, 2 bonus car, 3 power-ups, 4 confirmation) and by dialogOpen. Because those flags are
 * statics, restore clears them after every test and starts a fresh career.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The store (MtxScene), paid in career money, as the player reaches it from the menus. */
public class StoreTest {
  /** Puts the menu cursor on the item with the given text id and selects it. */
  static void select(GameScreen menu, int textId) throws Exception {
    for (int n = 0; n < 20; n++) {
      short[] items = (short[]) GameDriver.get(menu, "itemList");
      // Item text ids start at index 8 and itemList[5] is the cursor, so this is the highlighted
      // item's text; the array is read again after each DOWN.
      if (items[8 + items[5]] == textId) {
        GameDriver.press(GameDriver.SOFT_YES, 1000);
        return;
      }
      GameDriver.press(GameDriver.DOWN, 200);
    }
    throw new AssertionError("no menu item " + textId);
  }

  /** The store's board, opened from the main menu item "Extras". */
  static MtxScene openStore() throws Exception {
    select(GameDriver.mainMenu(), 255);
    MtxScene store = (MtxScene) GameDriver.screen();
    assertEquals(0, GameDriver.getInt(MtxScene.class, "subState"));
    return store;
  }

  static void setMoney(int money) throws Exception {
    // Adds the difference, which is negative when lowering: going from 150000 to 119999 adds
    // -30001.
    GameCanvas.addMoney(money - GameCanvas.getMoney());
  }

  static boolean dialogOpen(MtxScene store) throws Exception {
    return ((Boolean) GameDriver.get(store, "dialogOpen")).booleanValue();
  }

  static int subState() throws Exception {
    return GameDriver.getInt(MtxScene.class, "subState");
  }

  /**
   * Back to a new career without the store's goods, as the game starts with a fresh record, and
   * to a main menu built for it.
   */
  @After
  public void restore() throws Exception {
    MtxScene.setFlagG(false);
    for (int n = 0; n < 3; n++) {
      MtxScene.won[n] = MtxScene.lastWon[n] = false;
    }
    GameDriver.freshCareer();
  }

  /** The bonus car costs 120000: refused below that, then bought with the exact sum. */
  @Test
  public void bonusCarIsBoughtWithCareerMoneyOnly() throws Exception {
    setMoney(119999);
    MtxScene store = openStore();
    // One short of 120000: the first SOFT_YES opens the car page (2), and the second is refused
    // with a dialog, leaving the money and flagG unchanged.
    GameDriver.press(GameDriver.SOFT_YES, 1500);
    assertEquals(2, subState());
    GameDriver.press(GameDriver.SOFT_YES, 1500);
    assertTrue(dialogOpen(store));
    assertEquals(2, subState());
    assertEquals(119999, GameCanvas.getMoney());
    assertFalse(MtxScene.isFlagG());
    // "Not enough money" closes and leads back to the board.
    GameDriver.press(GameDriver.SOFT_NO, 1500);
    assertEquals(0, subState());

    setMoney(120000);
    // With exactly 120000, the buy goes through confirmation (4) and leaves 0, with car 3 owned
    // and counted.
    GameDriver.press(GameDriver.SOFT_YES, 1500);
    GameDriver.press(GameDriver.SOFT_YES, 1500);
    assertEquals(4, subState());
    GameDriver.press(GameDriver.SOFT_YES, 1500);
    assertEquals(0, GameCanvas.getMoney());
    assertTrue(MtxScene.isFlagG());
    assertTrue(GameCanvas.ownsCar((byte) 3));
    assertEquals(1, GameCanvas.getOwnedCount());
    // Offered again, the car is shown as already unlocked.
    assertEquals(2, subState());
    assertTrue(dialogOpen(store));
    GameDriver.press(GameDriver.SOFT_NO, 1500);
    assertEquals(0, subState());
  }

  /** A key held over several frames moves the board's cursor one row. */
  @Test
  public void aHeldKeyMovesTheBoardOneRow() throws Exception {
    short[] rows = (short[]) GameDriver.get(openStore(), "rows");
    // rows[5] is the board's cursor; moves counts the frames, out of ten with DOWN held, on which
    // it changed.
    int row = rows[5];
    int moves = 0;
    GameDriver.canvas.keyPressed(GameDriver.DOWN);
    for (int t = 0; t < 400; t += 40) {
      GameDriver.run(40);
      moves += rows[5] != row ? 1 : 0;
      row = rows[5];
    }
    GameDriver.canvas.keyReleased(GameDriver.DOWN);
    GameDriver.run(40);
    assertEquals(1, moves);
  }

  /** A new career keeps the bonus car, and the list of owned cars shows it. */
  @Test
  public void aNewCareerKeepsTheBonusCar() throws Exception {
    // One bought car plus a started career: the bonus car makes two owned.
    GameDriver.canvas.buyCar((byte) 0);
    GameCanvas.setCareerStarted(true);
    setMoney(120000);
    openStore();
    GameDriver.press(GameDriver.SOFT_YES, 1500);
    GameDriver.press(GameDriver.SOFT_YES, 1500);
    GameDriver.press(GameDriver.SOFT_YES, 1500);
    assertTrue(MtxScene.isFlagG());
    assertEquals(2, GameCanvas.getOwnedCount());

    // New career, confirmed, then "My cars".
    select(GameDriver.mainMenu(), 21);
    GameDriver.press(GameDriver.SOFT_YES, 1500);
    GameScreen menu = (GameScreen) GameDriver.screen();
    assertEquals(7, GameDriver.getInt(menu, "state"));
    assertEquals(1, GameCanvas.getOwnedCount());
    // The welcome text of a new career, page by page.
    for (int n = 0; n < 5 && GameDriver.getInt(menu, "dialogMode") != -1; n++) {
      GameDriver.press(GameDriver.SOFT_YES, 1000);
    }
    // The next item opens the owned cars (state 19): a count of one at index 0 and the bonus car's
    // model at index 8.
    GameDriver.press(GameDriver.DOWN, 300);
    GameDriver.press(GameDriver.SOFT_YES, 1500);
    assertEquals(19, GameDriver.getInt(menu, "state"));
    short[] cars = (short[]) GameDriver.get(menu, "selectedItems");
    assertEquals(1, cars[0]);
    assertEquals(GameDriver.canvas.getCarModel(3), cars[8]);
  }

  /** Power-ups cost 40000 each; a bought one is switched off and on, an unpaid one refused. */
  @Test
  public void powerUpsAreBoughtAndSwitched() throws Exception {
    // 40000 pays for exactly one power-up; DOWN and select open the power-ups page (3).
    setMoney(40000);
    MtxScene store = openStore();
    GameDriver.press(GameDriver.DOWN, 300);
    GameDriver.press(GameDriver.SOFT_YES, 1500);
    assertEquals(3, subState());

    // The first SOFT_YES opens the buy dialog and the second pays, setting both won[0] and
    // lastWon[0].
    GameDriver.press(GameDriver.SOFT_YES, 600);
    assertTrue(dialogOpen(store));
    GameDriver.press(GameDriver.SOFT_YES, 600);
    assertEquals(0, GameCanvas.getMoney());
    assertTrue(MtxScene.won[0]);
    assertTrue(MtxScene.lastWon[0]);

    // The race reads lastWon: select switches the bought power-up off, and on again.
    GameDriver.press(GameDriver.SOFT_YES, 600);
    assertFalse(MtxScene.lastWon[0]);
    // The next presses close the dialog and switch the power-up on again.
    GameDriver.press(GameDriver.SOFT_YES, 600);
    assertFalse(dialogOpen(store));
    GameDriver.press(GameDriver.SOFT_YES, 600);
    GameDriver.press(GameDriver.SOFT_YES, 600);
    assertTrue(MtxScene.lastWon[0]);

    // The next one is not paid for: "Not enough money", and nothing is bought.
    GameDriver.press(GameDriver.DOWN, 600);
    GameDriver.press(GameDriver.SOFT_YES, 600);
    assertTrue(dialogOpen(store));
    GameDriver.press(GameDriver.SOFT_NO, 600);
    assertFalse(dialogOpen(store));
    assertFalse(MtxScene.won[1]);
    assertEquals(0, GameCanvas.getMoney());

    // Back goes to the board, back again leaves the store.
    GameDriver.press(GameDriver.SOFT_NO, 1500);
    assertEquals(0, subState());
    GameDriver.press(GameDriver.SOFT_NO, 1500);
    assertTrue(GameDriver.screen() instanceof GameScreen);
  }

  /** The race's "Shop" key opens the power-ups over the race; one bought, the race goes on. */
  @Test
  public void aPowerUpIsBoughtDuringARace() throws Exception {
    GameScreen2 race = GameDriver.racing(GameDriver.startCareerRace(0, 0));
    GameDriver.run(500);
    // The race shows the shop key; its SOFT_YES opens the store straight on the power-ups (3), and
    // the second power-up is bought.
    assertEquals(2048, GameCanvas.leftSoftKey);
    setMoney(40000);
    GameDriver.press(GameDriver.SOFT_YES, 1500);
    MtxScene store = (MtxScene) GameDriver.screen();
    assertEquals(3, subState());
    GameDriver.press(GameDriver.DOWN, 600);
    GameDriver.press(GameDriver.SOFT_YES, 600);
    GameDriver.press(GameDriver.SOFT_YES, 600);
    assertFalse(dialogOpen(store));
    assertTrue(MtxScene.won[1]);
    assertTrue(MtxScene.lastWon[1]);
    assertEquals(0, GameCanvas.getMoney());
    // Back returns to the same race, still racing (6) and still offering the shop.
    GameDriver.press(GameDriver.SOFT_NO, 1500);
    assertSame(race, GameDriver.screen());
    assertEquals(6, GameDriver.getInt(race, "state"));
    assertEquals(2048, GameCanvas.leftSoftKey);
  }

  /** A switch of screens while the store is shown ends the screen under it too. */
  @Test
  public void aScreenSwitchFromTheStoreReleasesTheScreenUnderIt() throws Exception {
    GameDriver.mainMenu();
    // Counts the texts in use on the main menu before the store opens; after the switch and a new
    // main menu the count must be the same, so the menu under the store gave its texts back as
    // well.
    int inUse = textsInUse();
    openStore();
    // As the store's "trial over" notice does, straight to a new front end.
    GameCanvas.switchScreen(0, 6);
    GameDriver.mainMenu();
    assertEquals(inUse, textsInUse());
  }

  static int textsInUse() throws Exception {
    // One flag per text slot of the canvas; the method counts those that are set.
    boolean[] inUse = (boolean[]) GameDriver.get(GameCanvas.class, "textInUse");
    int count = 0;
    for (int n = 0; n < inUse.length; n++) {
      if (inUse[n]) {
        count++;
      }
    }
    return count;
  }
}
