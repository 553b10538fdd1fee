package unnamed;

/** Index tables of the level table (resource 70). GameCanvas implements this interface. */
public interface Reloadable {
  /**
   * By the signed byte the level table stores: the text id of a level name, and the event index of
   * a race (0 to the event count - 1). The byte is the id or index itself.
   */
  short[] textIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

  /** Portrait sprite id of each dialog page of a race script; no race has a script. */
  short[] spawnKinds = {};

  /** Text id of each dialog page of a race script; no race has a script. */
  short[] spawnValues = {};

  /**
   * Car index of each opponent of a race, by the signed byte the level table stores: the byte is
   * the car index itself. Entry 1 is also the car of the tutorial's challenge actor.
   */
  short[] extraIds = {0, 1, 2, 3, 4};
}
