package unnamed;

/** Index tables of the level table (resource 70). GameCanvas implements this interface. */
public interface Reloadable {
  /**
   * By the signed byte the level table stores: the text id of a level name, and the event index of
   * a race (0 to the event count - 1). The byte is the id or index itself.
   */
  short[] textIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

  /** Portrait sprite id of each dialog page of a race script: 151 is none. */
  short[] portraitIds = {151};

  /**
   * Text id of each dialog page of a race script. Every race has one page before it (slot 0):
   * the briefing of its race type, stored as the type 0 to 7.
   */
  short[] pageTextIds = {117, 118, 119, 120, 121, 122, 123, 124};

  /**
   * Car index of each opponent of a race, by the signed byte the level table stores: the byte is
   * the car index itself. Entry 1 is also the car of the tutorial's challenge actor.
   */
  short[] opponentCars = {0, 1, 2, 3, 4};
}
