package unnamed;

/** Index tables of the upgrade table and the track files. GameCanvas implements this interface. */
public interface Lookup {
  /**
   * Text id of each upgrade name and upgrade level name, by the signed byte resource 147 stores:
   * the byte is the text id itself.
   */
  short[] upgradeTextIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
    20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
    44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60};

  /**
   * Section (resource 143) of a track piece and kind of a spawn point, by the short the track file
   * stores: the short is the section or kind itself. Kinds run from 0 to 22.
   */
  short[] indexMap = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
    22};
}
