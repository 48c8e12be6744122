/*
 * Robolectric tests for GameAudio covering synthesized clip lengths and loudness, the WAV file
 * layout, and the playback rate limit and effects switch for the move sound. loaded reaches the
 * private worker and pool fields by reflection. It waits for the background file work, then idles
 * the main looper so the loads handed to it run, and only then hands back the pool.
 */
package cz.daltabex.blockfall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameAudioTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** Waits for GameAudio's worker to write and hand on its files, lets the main looper load them, and returns its pool. */
  static SoundPool loaded(GameAudio audio) throws Exception {
    // The field names are looked up as strings, so renaming either field breaks these tests when
    // they run, not when they compile.
    Field worker = GameAudio.class.getDeclaredField("worker"), pool = GameAudio.class.getDeclaredField("pool"); worker.setAccessible(true); pool.setAccessible(true);
    ((ExecutorService) worker.get(audio)).submit(() -> {}).get(); shadowOf(Looper.getMainLooper()).idle(); return (SoundPool) pool.get(audio);
  }

  @Test public void synthesizedSoundsLastTheirDurationWithinRange() {
    // 22050 samples a second, the rate the WAV header below carries, so 32 seconds of music is
    // 705600 samples.
    assertEquals(32 * 22050, GameAudio.synthesize("music").length);
    // Lengths truncate: 22050 × .65 = 14332.5 gives 14332 samples, and 22050 × .07 = 1543.5 gives
    // 1543.
    assertEquals((int) (22050 * .65), GameAudio.synthesize("bomb").length); assertEquals((int) (22050 * .07), GameAudio.synthesize("rotate").length);
    // Each clip must be audible, with a peak above 1000, and keep headroom at no more than 90 % of
    // full scale, which is 29490.
    for (String name : new String[]{"music", "bomb", "lightning", "pacman", "clear"}) { int peak = 0; for (short s : GameAudio.synthesize(name)) peak = Math.max(peak, Math.abs(s)); assertTrue(name, peak > 1000 && peak <= (int) (.9 * 32767)); }
  }

  @Test public void wavHasItsHeaderAndLittleEndianSamples() throws Exception {
    // Three 16-bit samples make 6 data bytes.
    File file = new File(folder.getRoot(), "a.wav"); GameAudio.writeWav(file, new short[]{0x1234, -2, 0});
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    // A 44-byte header plus the data. No .tmp file may be left beside the result.
    assertEquals(44 + 6, b.limit()); assertFalse(new File(file.getPath() + ".tmp").exists());
    // The RIFF size counts everything after its first 8 bytes: 50 − 8 = 42.
    assertEquals("RIFF", new String(b.array(), 0, 4)); assertEquals(42, b.getInt(4)); assertEquals("WAVEfmt data", new String(b.array(), 8, 8) + new String(b.array(), 36, 4));
    // Standard PCM header: fmt size 16, format 1, one channel, 22050 Hz, 44100 bytes a second
    // (22050 × 2), block align 2, 16 bits, data size 6.
    assertEquals(16, b.getInt(16)); assertEquals(1, b.getShort(20)); assertEquals(1, b.getShort(22)); assertEquals(22050, b.getInt(24)); assertEquals(44100, b.getInt(28)); assertEquals(2, b.getShort(32)); assertEquals(16, b.getShort(34)); assertEquals(6, b.getInt(40));
    // Little-endian order: 0x1234 is stored as 0x34 then 0x12.
    assertEquals(0x34, b.get(44)); assertEquals(0x12, b.get(45)); assertEquals(-2, b.getShort(46));
  }

  @Test public void movePlaysAtMostEvery55MsAndNotWhileEffectsAreOff() throws Exception {
    GameAudio audio = new GameAudio(RuntimeEnvironment.getApplication()); File move = new File(RuntimeEnvironment.getApplication().getCacheDir(), "audio-v1/move.wav"); SoundPool pool = loaded(audio);
    // The pool only plays a sound once it is marked loaded, and audio must be active.
    shadowOf(pool).notifyPathLoaded(move.getAbsolutePath(), true); audio.setActive(true);
    // Two plays at the same instant count once.
    audio.play("move"); audio.play("move"); assertEquals(1, shadowOf(pool).getPathPlaybacks(move.getAbsolutePath()).size());
    // After 55 ms of looper time the next play goes through.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(55)); audio.play("move"); assertEquals(2, shadowOf(pool).getPathPlaybacks(move.getAbsolutePath()).size());
    // Effects off and music on: the move sound stays silent even after the wait.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(55)); audio.configure(false, true); audio.play("move"); assertEquals(2, shadowOf(pool).getPathPlaybacks(move.getAbsolutePath()).size());
    audio.close();
  }
}
