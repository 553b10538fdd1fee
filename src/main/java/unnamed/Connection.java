/*
 * Plays the game's sounds through MMAPI players, with at most one player per sound id. The
 * state-changing methods are synchronized because the player listener may be called on another
 * thread. start records music as wanted even while sound can't play, and refresh() turns those
 * records into players whenever sound is enabled or resumed; pause and disable close players
 * outright. prepare reads a sound's bytes only once and marks the sound silent when it has none,
 * so later starts cost nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The sound manager. Sound id N (0-9) plays the WAV resource ButtonSource.soundResources[N].
 * Each start makes a player from the sound's bytes; stop() or the end of the sound closes it. Music
 * (ids below MUSIC_IDS) loops until it is stopped, and music started while sound is off or the game
 * is paused begins when sound is back. A sound id the machine can't play (no audio output, no
 * resource) stays silent until release(id), and the game goes on without it.
 */
public final class Connection implements PlayerListener {
  /** Sound ids below this are music: 0 in the menus, 1-4 in a race by tier. */
  private static final int MUSIC_IDS = 5;

  private final Cache resources;

  /** The bytes of each sound id, read by prepare(); null before that and after release(id). */
  private final byte[][] sounds = new byte[ButtonSource.soundResources.length][];

  /** The player of each sound id while it plays, else null. */
  private final Player[] players = new Player[ButtonSource.soundResources.length];

  /** Music ids started and not stopped since. */
  private final boolean[] music = new boolean[MUSIC_IDS];

  /** Sound ids that can't be played here. */
  private final boolean[] silent = new boolean[ButtonSource.soundResources.length];

  /**
   * Sound on or off. It is not saved: the first popup asks at every start (GameScreen), and sound
   * stays off until then.
   */
  private boolean enabled;

  private boolean paused;

  public Connection(Cache resources) {
    this.resources = resources;
  }

  /** Reads the sound's resource ahead of its start. */
  public synchronized void prepare(int id) {
    // Runs once per id: after a read, either the bytes are held or the id is marked silent, so
    // later calls return at once until release(id) clears both.
    if (sounds[id] == null && !silent[id]) {
      int resource = ButtonSource.soundResources[id];
      if (resource >= 0) {
        sounds[id] = resources.getBytes(resource);
      }
      silent[id] = sounds[id] == null;
    }
  }

  /** Plays the sound; one that is still playing goes on. */
  public synchronized void start(int id) {
    if (id < MUSIC_IDS) {
      // Recorded before the enabled check, so music started while sound is off plays once
      // refresh() runs.
      music[id] = true;
    }
    if (enabled && !paused) {
      play(id);
    }
  }

  public synchronized void stop(int id) {
    if (id < MUSIC_IDS) {
      music[id] = false;
    }
    close(id);
  }

  public synchronized void stopAll() {
    for (int id = 0; id < players.length; id++) {
      // stop clears each music flag too, so nothing comes back on resume.
      stop(id);
    }
  }

  /** Nothing runs per tick: music loops in its player and the other sounds end by themselves. */
  public void update(int ms) {
  }

  public synchronized void pause() {
    paused = true;
    refresh();
  }

  /** Music that was playing starts again from its beginning. */
  public synchronized void resume() {
    paused = false;
    refresh();
  }

  public synchronized boolean isEnabled() {
    return enabled;
  }

  public synchronized void setEnabled(boolean enabled) {
    this.enabled = enabled;
    refresh();
  }

  /** Stops the sound and drops its bytes. */
  public synchronized void release(int id) {
    stop(id);
    sounds[id] = null;
    // Clearing silent lets the next prepare try the resource again.
    silent[id] = false;
  }

  public synchronized void release() {
    for (int id = 0; id < players.length; id++) {
      release(id);
    }
  }

  public void shutdown() {
    release();
  }

  /** A sound that has played to its end is closed. */
  public synchronized void playerUpdate(Player player, String event, Object data) {
    if (END_OF_MEDIA.equals(event)) {
      for (int id = 0; id < players.length; id++) {
        if (players[id] == player) {
          close(id);
        }
      }
    }
  }

  /** Closes every player while sound is off or paused, else plays the music started. */
  private void refresh() {
    for (int id = 0; id < players.length; id++) {
      if (!enabled || paused) {
        close(id);
      } else if (id < MUSIC_IDS && music[id]) {
        play(id);
      }
    }
  }

  private void play(int id) {
    // An id that is already playing keeps its player, so starting it again neither restarts nor
    // overlaps it.
    if (players[id] != null) {
      return;
    }
    prepare(id);
    if (silent[id]) {
      return;
    }
    try {
      Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
      players[id] = player;
      player.addPlayerListener(this);
      if (id < MUSIC_IDS) {
        // A loop count of -1 repeats the music without end.
        player.setLoopCount(-1);
      }
      player.start();
    } catch (Exception e) {
      // MediaException where there is no audio output. MicroEmulator throws the host's
      // IllegalArgumentException from createPlayer instead, and returns null for a type it lacks.
      silent[id] = true;
      // Any failure marks the id silent and drops the half-made player, so later starts skip it.
      close(id);
    }
  }

  private void close(int id) {
    Player player = players[id];
    // The slot is cleared before closing, so the id counts as stopped even when close throws.
    players[id] = null;
    if (player != null) {
      try {
        player.close();
      } catch (Exception e) {}
    }
  }
}
