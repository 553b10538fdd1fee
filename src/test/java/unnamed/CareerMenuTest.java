/*
 * Tests that walk the career menus of GameScreen with GameDriver key presses and the MenuTest
 * helpers choose, ready, popup, hold and until. They wait on private fields such as state,
 * subState, popupState and dialogMode, read through reflection, before acting on a screen.
 * newCareer() and hub() bring each test to the same start: a new career whose intro dialog is
 * over. Money is read and adjusted with GameCanvas.addMoney(), so each check compares exact
 * before-and-after balances.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The career's jobs: new career, the map's race start, garage, car shop and upgrades. */
public class CareerMenuTest {
  /**
   * Reads an int field through GameDriver.getInt(), which takes either an object or a class as the
   * owner.
   */
  static int field(Object owner, String name) throws Exception {
    return GameDriver.getInt(owner, name);
  }

  /** Starts a new career from the main menu, answering yes if it asks to overwrite a save. */
  static GameScreen newCareer() throws Exception {
    GameScreen menu = GameDriver.mainMenu();
    // Read before choosing the entry, because only a career that already existed brings up the
    // overwrite question that must be answered.
    boolean saved = GameCanvas.isCareerStarted();
    MenuTest.choose(menu, "itemList", 21);
    if (saved) {
      MenuTest.popup(menu, 1);
      GameDriver.press(GameDriver.SOFT_YES, 40);
    }
    // Waits for state 7 with subState 1 and a frame that has arrived, so that the next key lands
    // on a drawn screen.
    MenuTest.until(() -> field(menu, "state") == 7 && field(menu, "subState") == 1
        && GameCanvas.isFrameArrived());
    return menu;
  }

  /** A new career's hub with its intro read to the end. */
  static GameScreen hub() throws Exception {
    GameScreen menu = newCareer();
    // dialogMode stays 0 while intro pages are shown; after the presses, the wait for -1 marks the
    // dialog as closed.
    while (field(menu, "dialogMode") == 0) {
      GameDriver.press(GameDriver.SOFT_YES, 40);
    }
    MenuTest.until(() -> field(menu, "dialogMode") == -1);
    return menu;
  }

  static boolean listed(GameScreen menu, int car) throws Exception {
    // items[0] is the number of listed cars, whose model ids start at index 8; each is compared
    // with the model of the given car.
    short[] items = (short[]) GameDriver.get(menu, "selectedItems");
    for (int n = 0; n < items[0]; n++) {
      if (items[8 + n] == GameDriver.canvas.getCarModel(car)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void newCareerStartsAfreshAndTurnsOneIntroPagePerPress() throws Exception {
    GameCanvas canvas = GameDriver.start();
    // Adding money before the new career shows that the balance is reset: the expected value is
    // car 0's price plus 2000, not the old balance.
    GameCanvas.addMoney(999);
    GameScreen menu = newCareer();
    assertEquals(canvas.getCarPrice(0) + 2000, GameCanvas.getMoney());
    assertEquals(0, GameCanvas.getOwnedCount());
    assertTrue(GameCanvas.isCareerStarted());
    assertEquals(0, field(menu, "dialogMode"));
    int pages = field(menu, "dialogPageCount");
    assertTrue(pages > 1);
    // Each held press turns exactly one page, so dialogPage equals the number of presses while the
    // mode stays 0. The press on the last page ends the dialog, and the menu returns to state 7.
    for (int page = 1; page < pages; page++) {
      MenuTest.hold(GameDriver.SOFT_YES);
      assertEquals(page, field(menu, "dialogPage"));
      assertEquals(0, field(menu, "dialogMode"));
    }
    MenuTest.hold(GameDriver.SOFT_YES);
    MenuTest.until(() -> field(menu, "dialogMode") == -1);
    assertEquals(7, field(menu, "state"));
  }

  @Test
  public void careerRaceStartsFromTheMap() throws Exception {
    GameCanvas canvas = GameDriver.start();
    GameScreen menu = hub();
    MenuTest.choose(menu, "detailItems", 29);
    MenuTest.ready(menu, 21);
    // A new career's map opens on the first race of the first district.
    assertEquals(0, field(GameScreen.class, "selectedRow"));
    assertEquals(0, field(GameScreen.class, "selectedCol"));
    GameDriver.press(GameDriver.FIRE, 40);
    MenuTest.until(() -> GameDriver.screen() instanceof GameScreen2);
    assertTrue(canvas.isCareerMode());
    assertEquals(0, canvas.getLevelIndex());
    assertEquals(0, canvas.getRaceIndex());
    assertEquals(canvas.getRaceEvent(0, 0), canvas.getEventIndex());
    assertEquals(canvas.getRaceLaps(0, 0), canvas.getLapCount());
  }

  @Test
  public void lockedMapCellStartsNoRace() throws Exception {
    GameScreen menu = hub();
    MenuTest.choose(menu, "detailItems", 29);
    MenuTest.ready(menu, 21);
    // Below the first district lies the second, closed until the first's last race is won.
    GameDriver.press(GameDriver.DOWN, 40);
    assertEquals(1, field(GameScreen.class, "selectedRow"));
    GameDriver.press(GameDriver.FIRE, 400);
    assertEquals(menu, GameDriver.screen());
    assertEquals(21, field(menu, "state"));
    assertEquals(1, field(menu, "subState"));
  }

  @Test
  public void garagePicksTheActiveCar() throws Exception {
    GameCanvas canvas = GameDriver.start();
    GameScreen menu = hub();
    // Giving cars 0 and 1 puts both in the garage. Picking car 1's model must make it both the
    // current and the selected car.
    canvas.giveCar((byte) 0);
    canvas.giveCar((byte) 1);
    MenuTest.choose(menu, "detailItems", 27);
    MenuTest.ready(menu, 19);
    MenuTest.choose(menu, "selectedItems", canvas.getCarModel(1));
    MenuTest.ready(menu, 7);
    assertEquals(1, GameCanvas.getCurrentCar());
    assertEquals(1, canvas.getSelectedCar());
  }

  @Test
  public void buyingACarPaysItsPriceAndMakesItTheActiveCar() throws Exception {
    GameCanvas canvas = GameDriver.start();
    GameScreen menu = hub();
    GameCanvas.addMoney(5000);
    // The balance is read after the top-up, so the difference checked later is exactly car 1's
    // price.
    int money = GameCanvas.getMoney();
    MenuTest.choose(menu, "detailItems", 102);
    MenuTest.ready(menu, 17);
    MenuTest.choose(menu, "selectedItems", canvas.getCarModel(1));
    MenuTest.popup(menu, 9);
    GameDriver.press(GameDriver.SOFT_YES, 40);
    MenuTest.ready(menu, 17);
    assertEquals(money - canvas.getCarPrice(1), GameCanvas.getMoney());
    assertTrue(GameCanvas.ownsCar((byte) 1));
    assertEquals(1, GameCanvas.getCurrentCar());
    assertEquals(1, canvas.getSelectedCar());
    // A bought car must no longer be listed in the shop.
    assertFalse(listed(menu, 1));
  }

  /** A balance below zero shows in the header with its minus sign and every digit. */
  @Test
  public void aNegativeBalanceShowsItsSignAndEveryDigit() throws Exception {
    GameScreen menu = GameDriver.mainMenu();
    TextBuffer shown = (TextBuffer) GameDriver.get(menu, "moneyText");
    int money = GameCanvas.getMoney();
    try {
      // This sets the balance to 1234567 and then subtracts twice that, giving -1234567; the shown
      // text must be the same digits with a leading "-". The finally block adds money + 1234567,
      // which brings the original balance back.
      GameCanvas.addMoney(1234567 - money);
      menu.refreshTitle();
      String positive = RaceTest.text(shown);
      GameCanvas.addMoney(-2 * 1234567);
      menu.refreshTitle();
      assertEquals("-" + positive, RaceTest.text(shown));
    } finally {
      GameCanvas.addMoney(money + 1234567);
      menu.refreshTitle();
    }
  }

  @Test
  public void tooLittleMoneyBuysNoCar() throws Exception {
    GameCanvas canvas = GameDriver.start();
    GameScreen menu = hub();
    int money = GameCanvas.getMoney();
    // This precondition makes sure the shop really faces a shortfall on car 1.
    assertTrue(money < canvas.getCarPrice(1));
    MenuTest.choose(menu, "detailItems", 102);
    MenuTest.ready(menu, 17);
    // The full game offers its store.
    MenuTest.choose(menu, "selectedItems", canvas.getCarModel(1));
    // In the full game, the shortfall opens the store scene; SOFT_NO leaves it and returns to the
    // shop in state 17.
    MenuTest.until(() -> GameDriver.screen() instanceof MtxScene && GameCanvas.isFrameArrived());
    GameDriver.press(GameDriver.SOFT_NO, 40);
    MenuTest.ready(menu, 17);
    // The trial tells the player, with a yes key only.
    MtxScene.setFlagD(false);
    try {
      GameDriver.press(GameDriver.FIRE, 40);
      MenuTest.popup(menu, 7);
      // SOFT_NO must not close this popup (popupState stays 1); only SOFT_YES dismisses it.
      GameDriver.press(GameDriver.SOFT_NO, 400);
      assertEquals(1, field(menu, "popupState"));
      GameDriver.press(GameDriver.SOFT_YES, 40);
      MenuTest.ready(menu, 17);
    } finally {
      MtxScene.setFlagD(true);
    }
    assertEquals(money, GameCanvas.getMoney());
    assertFalse(GameCanvas.ownsCar((byte) 1));
  }

  @Test
  public void carsAboveTheProgressCapCannotBeBought() throws Exception {
    GameCanvas canvas = GameDriver.start();
    GameScreen menu = hub();
    GameCanvas.addMoney(100000);
    int money = GameCanvas.getMoney();
    MenuTest.choose(menu, "detailItems", 102);
    MenuTest.ready(menu, 17);
    MenuTest.choose(menu, "selectedItems", canvas.getCarModel(2));
    // After 400 ms no popup is open (-1) and no money was taken, so car 2 was refused.
    GameDriver.run(400);
    assertEquals(-1, field(menu, "popupState"));
    assertEquals(money, GameCanvas.getMoney());
    // With both districts won the cap lets it be bought.
    canvas.clearPendingLevel(0);
    canvas.clearPendingLevel(1);
    GameDriver.press(GameDriver.UP, 40);
    MenuTest.choose(menu, "selectedItems", canvas.getCarModel(2));
    MenuTest.popup(menu, 9);
    GameDriver.press(GameDriver.SOFT_YES, 40);
    MenuTest.ready(menu, 17);
    assertTrue(GameCanvas.ownsCar((byte) 2));
  }

  @Test
  public void upgradePaysTheCostScaledForTheActiveCar() throws Exception {
    GameCanvas canvas = GameDriver.start();
    GameScreen menu = hub();
    canvas.giveCar((byte) 1);
    GameCanvas.setCurrentCar((byte) 1);
    canvas.setSelectedCar(1);
    GameCanvas.addMoney(10000);
    int money = GameCanvas.getMoney();
    MenuTest.choose(menu, "detailItems", 28);
    MenuTest.ready(menu, 20);
    GameDriver.press(GameDriver.FIRE, 40);
    MenuTest.popup(menu, 4);
    GameDriver.press(GameDriver.SOFT_YES, 40);
    MenuTest.ready(menu, 20);
    // The expected cost is the base cost of upgrade 0 at level 0, scaled by car 1's factor through
    // FixedMath.mul(). Only car 1's level rises; car 0's stays 0.
    int cost = FixedMath.mul(GameCanvas.getUpgradeCosts()[0][0], canvas.getCarUpgradeFactor(1));
    assertEquals(money - cost, GameCanvas.getMoney());
    assertEquals(1, GameCanvas.getCarUpgrade(1, 0));
    assertEquals(0, GameCanvas.getCarUpgrade(0, 0));
  }

  @Test
  public void upgradeIsRefusedAtTheTopLevelAndWithoutMoney() throws Exception {
    GameCanvas canvas = GameDriver.start();
    GameScreen menu = hub();
    // top is the number of level names for upgrade 0. Buying that level directly puts car 0 at the
    // top, so FIRE must open no popup and charge nothing.
    int top = GameCanvas.getUpgradeLevelNames()[0].length;
    canvas.buyUpgrade(0, 0, (byte) top);
    GameCanvas.addMoney(100000);
    int money = GameCanvas.getMoney();
    MenuTest.choose(menu, "detailItems", 28);
    MenuTest.ready(menu, 20);
    GameDriver.press(GameDriver.FIRE, 400);
    assertEquals(-1, field(menu, "popupState"));
    assertEquals(money, GameCanvas.getMoney());
    assertEquals(top, GameCanvas.getCarUpgrade(0, 0));
    // The next upgrade, without the money for it: the full game offers its store.
    GameDriver.press(GameDriver.RIGHT, 40);
    // After moving to the next upgrade, the balance is set to exactly 0; with no money, FIRE must
    // open the store scene.
    GameCanvas.addMoney(-money);
    GameDriver.press(GameDriver.FIRE, 40);
    MenuTest.until(() -> GameDriver.screen() instanceof MtxScene && GameCanvas.isFrameArrived());
    GameDriver.press(GameDriver.SOFT_NO, 40);
    MenuTest.ready(menu, 20);
    // Leaving the store must change nothing: the balance stays 0 and upgrade 1 stays at level 0.
    assertEquals(0, GameCanvas.getMoney());
    assertEquals(0, GameCanvas.getCarUpgrade(0, 1));
  }
}
