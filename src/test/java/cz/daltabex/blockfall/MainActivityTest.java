/*
 * Robolectric tests that run MainActivity as a player would. setup carries the activity through
 * create, start and resume, and idle advances the main looper clock so the 16 ms frame loop runs.
 * Tests act through touches on the GameView and clicks on the menu, then read the game and the top
 * bar. After each test the lifecycle is torn down, unless the test already did that and set
 * controller to null.
 */
package cz.daltabex.blockfall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the running app, each through MainActivity as a player drives it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  ActivityController<MainActivity> controller; MainActivity activity; Game game; GameView view;

  @Before public void start() { open(); }
  @After public void end() { if (controller != null) controller.pause().stop().destroy(); }
  /**
   * Fetched again after each open, because a recreated activity has a new game and view.
   */
  void open() { controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get(); game = activity.game; view = activity.gameView; }
  void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
  /**
   * Starts at the board's centre; a zero offset is a tap.
   */
  void swipe(float dx, float dy) { float x = view.getWidth() / 2f, y = view.getHeight() / 2f; touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x + dx, y + dy); }
  void touch(int action, float x, float y) { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)); }
  void play() { swipe(0, 0); assertFalse(game.paused); }
  String bar(android.widget.TextView text) { return text.getText().toString(); }
  /**
   * The click runs showMenu, which pauses the game as a side effect.
   */
  PopupMenu menu() { activity.menuButton.performClick(); return ShadowPopupMenu.getLatestPopupMenu(); }
  /**
   * Calls the listener directly with the item found by id, without showing the popup.
   */
  void click(int id) { PopupMenu popup = menu(); shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id)); }
  /** Fills every row but its last cell, so no row is full and nothing more fits at the top. */
  void fillAllButLastColumn() { for (int[] row : game.board) { Arrays.fill(row, 3); row[game.width - 1] = 0; } }

  @Test public void startShowsTopBarAboveBoardWithNewGameOverlay() {
    assertEquals("cz.daltabex.blockfall", activity.getPackageName());
    LinearLayout root = (LinearLayout) view.getParent(), top = (LinearLayout) root.getChildAt(0);
    assertSame(top, activity.menuButton.getParent()); assertSame(top, activity.nextView.getParent());
    assertEquals("☰", bar(activity.menuButton)); assertEquals("0", bar(activity.score)); assertEquals("1", bar(activity.level)); assertEquals("0", bar(activity.lines)); assertEquals("", bar(activity.effect));
    // The bar and the board share the full height between them.
    assertEquals(root.getHeight(), top.getHeight() + view.getHeight()); assertEquals(root.getWidth(), view.getWidth());
    // A new game waits for a tap before play starts.
    assertTrue(game.paused); assertFalse(game.over); assertEquals(0, game.score);
  }

  @Test public void newBoardTakesTheRowsThatFitAndAGameInProgressKeepsItsBoard() {
    // The height differs from Game.HEIGHT, which shows that the fit callback resized the fresh
    // board.
    assertEquals(view.rowsFor(10), game.height); assertNotEquals(Game.HEIGHT, game.height);
    int rows = game.height; play(); swipe(0, 40); assertEquals(1, game.score);
    // Once points are scored, a new view size leaves the board as it is.
    view.layout(0, 0, view.getWidth(), view.getHeight() * 2); assertEquals(rows, game.height); assertEquals(1, game.score);
  }

  @Test public void tapStartsAndContinuesPlayAndPieceFallsEachInterval() {
    play(); int y = game.y, piece = game.pieceSerial; assertEquals(800, game.interval());
    // At 800 ms a row: no fall after 770 ms, one row after 820 ms.
    idle(770); assertEquals(y, game.y); idle(50); assertEquals(y + 1, game.y);
    // The menu pauses play, so 2000 ms pass without a fall.
    menu(); assertTrue(game.paused); idle(2000); assertEquals(y + 1, game.y);
    play(); assertEquals(piece, game.pieceSerial); assertEquals(y + 1, game.y);
  }

  @Test public void iceClockRunsOnFrameTimeAndSlowsTheFall() {
    play(); game.iceRemainingMs = 15_000; int y = game.y;
    shadowOf(activity.nextView).clearWasInvalidated(); idle(2000);
    // The ice clock runs on frame time, so a 40 ms tolerance absorbs frame steps. At 2400 ms a row
    // nothing falls in 2000 ms, but a row does by 2500 ms. The preview redraws every frame.
    assertEquals(y, game.y); assertEquals(13_000, game.iceRemainingMs, 40); assertTrue(shadowOf(activity.nextView).wasInvalidated());
    idle(500); assertEquals(y + 1, game.y);
  }

  @Test public void gesturesRotateMoveStepAndDropAndTheTopBarFollows() {
    play(); int x = game.x, y = game.y;
    swipe(0, 0); assertEquals(1, game.rotation);
    swipe(-30, 0); assertEquals(x - 1, game.x);
    // A short downward swipe steps one row for 1 point.
    swipe(0, 40); assertEquals(y + 1, game.y); assertEquals(1, game.score); assertEquals("1", bar(activity.score));
    int rows = game.ghostY() - game.y, serial = game.landingSerial;
    // A hard drop scores 2 points for every row down to the ghost.
    swipe(0, 120); assertEquals(serial + 1, game.landingSerial); assertEquals(1 + rows * 2, game.score); assertEquals(String.valueOf(game.score), bar(activity.score));
  }

  @Test public void clearedLineShowsItsEffectThenScoreLinesAndLevel() {
    play(); game.piece = 0; game.x = 3; game.y = 0; game.rotation = 0; game.lines = 9;
    // The bottom row is full except columns 3 to 6, the gap that piece 0 at x 3 fills, as the
    // clear shows. lines = 9 makes the clear reach level 2.
    int bottom = game.height - 1; Arrays.fill(game.board[bottom], 2); for (int c = 3; c < 7; c++) game.board[bottom][c] = 0;
    // The piece falls from row 0 to row bottom − 1 at 2 points a row.
    swipe(0, 120); int dropped = (bottom - 1) * 2;
    assertEquals("+ 1 ŘÁDKY", bar(activity.effect)); idle(400);
    assertEquals("", bar(activity.effect)); assertEquals("10", bar(activity.lines)); assertEquals("2", bar(activity.level));
    // The line scores 100, level 1 × 100, so the level used is the one before the clear. The
    // cleared row then shifts down.
    assertEquals(String.valueOf(dropped + 100), bar(activity.score)); assertEquals(0, game.board[bottom][0]);
  }

  @Test public void bonusPieceRunsItsEffect() {
    // The bottom row is full except column 5.
    play(); int bottom = game.height - 1; for (int c = 0; c < game.width; c++) game.board[bottom][c] = c == 5 ? 0 : 4;
    assertTrue(game.injectBonus(Game.BOMB)); swipe(0, 120); int dropped = game.score;
    assertEquals("BOMBA 3 × 3", bar(activity.effect)); idle(1500);
    assertEquals(0, game.board[bottom][3]); assertEquals(0, game.board[bottom][5]); assertEquals(4, game.board[bottom][2]);
    // The bomb takes two cells at 20 each, then a regular piece follows.
    assertEquals(dropped + 2 * 20, game.score); assertNull(game.effect); assertFalse(Game.isBonus(game.piece));
  }

  @Test public void singleIsPlacedByTappingAHighlightedCell() {
    play(); int bottom = game.height - 1; game.board[bottom][0] = 5;
    assertTrue(game.injectBonus(Game.SINGLE)); assertEquals(Game.SINGLE, game.piece);
    float cell = (view.getWidth() - 8f) / game.width, size = Math.min(cell, (view.getHeight() - 8f) / game.height), top = (view.getHeight() - game.height * size) / 2;
    // Centre of column 6 in the bottom row, a target because that row is partly filled.
    float x = 4 + 6.5f * cell, y = top + (bottom + .5f) * size;
    touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y);
    assertEquals(1, game.board[bottom][6]); assertNotEquals(Game.SINGLE, game.piece);
  }

  @Test public void previewShowsTheNextPieceAfterEachLanding() {
    play(); int next = game.next; shadowOf(activity.nextView).clearWasInvalidated();
    // The preview piece becomes the current one, and the preview redraws.
    swipe(0, 120); assertEquals(next, game.piece); assertTrue(shadowOf(activity.nextView).wasInvalidated());
  }

  @Test public void gameOverShowsScoreAndTapStartsANewGame() {
    // No row can clear and nothing fits at the top, so the drop ends the game.
    play(); fillAllButLastColumn(); game.score = 120; swipe(0, 120);
    assertTrue(game.over); idle(2000); assertEquals("120", bar(activity.score));
    // The same tap starts a fresh game with an empty board and plays it.
    play(); assertFalse(game.over); assertEquals("0", bar(activity.score)); assertEquals(0, game.board[game.height - 1][0]);
  }

  @Test public void menuNewGame() {
    play(); swipe(0, 40); assertEquals(1, game.score);
    // A new game from the menu waits paused.
    click(1); assertTrue(game.paused); assertEquals(0, game.score); assertEquals("0", bar(activity.score));
  }

  @Test public void menuBoardWidth() {
    int rows = game.height; assertTrue(menu().getMenu().findItem(10).isChecked());
    // 20 columns fit more rows in the same view.
    click(20); assertEquals(20, game.width); assertEquals(view.rowsFor(20), game.height); assertTrue(game.height > rows);
    assertTrue(menu().getMenu().findItem(20).isChecked()); assertFalse(menu().getMenu().findItem(10).isChecked());
  }

  @Test public void menuExtendedPieces() {
    int rows = game.height; assertFalse(menu().getMenu().findItem(2).isChecked());
    // Switching extended pieces keeps the board size.
    click(2); assertTrue(game.extended); assertEquals(rows, game.height); assertTrue(menu().getMenu().findItem(2).isChecked());
    click(2); assertFalse(game.extended);
  }

  @Test public void menuGhostPiece() {
    assertTrue(menu().getMenu().findItem(3).isChecked()); click(3); assertFalse(view.showGhost); click(3); assertTrue(view.showGhost);
  }

  @Test public void menuSoundAndMusicHoldAudioFocusOnlyWhileEitherIsOn() {
    AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    assertNotNull(shadowOf(manager).getLastAudioFocusRequest());
    // Focus is kept while music still plays.
    click(4); assertFalse(activity.effects); assertNull(shadowOf(manager).getLastAbandonedAudioFocusRequest());
    // With both effects and music off, focus is given up.
    click(5); assertFalse(activity.music); assertNotNull(shadowOf(manager).getLastAbandonedAudioFocusRequest());
    assertFalse(menu().getMenu().findItem(4).isChecked());
  }

  @Test public void menuOneTimeBonuses() {
    // A new board has no partly filled row, so the single-cell bonus starts disabled.
    PopupMenu popup = menu(); assertFalse(popup.getMenu().findItem(100 + Game.SINGLE).isEnabled());
    for (int type : Game.BONUS_TYPES) if (type != Game.SINGLE) assertTrue(popup.getMenu().findItem(100 + type).isEnabled());
    // The bonus becomes the current piece, and the game stays paused by the menu.
    click(100 + Game.BOMB); assertEquals(Game.BOMB, game.piece); assertTrue(game.paused);
    assertFalse(menu().getMenu().findItem(100 + Game.BOMB).isEnabled());
    // It stays used after it lands and its effect ends.
    play(); swipe(0, 120); idle(1500); assertFalse(menu().getMenu().findItem(100 + Game.BOMB).isEnabled());
  }

  @Test public void gameEventsPlayTheirSynthesizedSoundsAndMusicLoops() throws Exception {
    File dir = new File(activity.getCacheDir(), "audio-v1"), loop = new File(dir, "neon-loop.wav");
    // Gives the loop file a length so the shadow player can prepare it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(loop.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(32_000, 0));
    MediaPlayer[] player = new MediaPlayer[1]; ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
    // Waits until the clips are written and loading, and the music player exists.
    SoundPool pool = GameAudioTest.loaded(activity.audio);
    String rotate = new File(dir, "rotate.wav").getAbsolutePath(); shadowOf(pool).notifyPathLoaded(rotate, true);
    assertTrue(player[0].isPlaying()); assertTrue(player[0].isLooping());
    // The first tap starts play, and the second rotates, which plays the rotate clip.
    play(); swipe(0, 0); assertTrue(shadowOf(pool).wasPathPlayed(rotate));
    controller.pause(); assertFalse(player[0].isPlaying());
    // Destroying the activity releases the player. controller is set to null so the teardown skips
    // it.
    controller.stop().destroy(); controller = null; assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
  }

  @Test public void leavingSavesAndComingBackRestoresGameAndSettings() {
    // One drop, then the ghost is switched off and the effects are switched off.
    play(); swipe(0, 120); click(3); click(4); int[][] board = game.board; int score = game.score, piece = game.piece;
    AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    // Pausing saves the game and gives up audio focus, although music stays on.
    controller.pause(); assertTrue(game.paused); assertNotNull(shadowOf(manager).getLastAbandonedAudioFocusRequest());
    controller.stop().destroy(); open();
    assertTrue(Arrays.deepEquals(board, game.board)); assertEquals(score, game.score); assertEquals(piece, game.piece); assertTrue(game.paused);
    // The new activity restores the board, score, piece, settings and bar.
    assertFalse(view.showGhost); assertFalse(activity.effects); assertTrue(activity.music); assertEquals(String.valueOf(score), bar(activity.score));
  }
}
