package unnamed;

/** The sound table. GameCanvas implements this interface for its constant. */
public interface ButtonSource {
  /**
   * For each sound id 0-9, the resource id of its sound (a WAV file read through Cache), or -1 for
   * a sound id that has none and is never played. Ids 0-4 are music: 0 in the menus, 1-4 in a
   * race by tier. Ids 5-9 are effects.
   */
  short[] soundResources = {300, 301, 302, 303, 304, 305, 306, 307, 308, 309};
}
