/*
 * Robolectric tests of GameView's gesture handling and of rowsFor, on a 320 × 400 view at density
 * 1. They count the update callbacks and the taps on a stopped board.
 */
package cz.daltabex.blockfall;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Gesture and fit rules that MainActivityTest's paths leave out; density is 1 here, so dp equal pixels. */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
  /**
   * The new game starts stopped, so the first gestures only count as stopped taps.
   */
  final Game game = new Game(new Random(5)); int updates, stoppedTaps;
  final GameView view = new GameView(RuntimeEnvironment.getApplication(), game, () -> updates++);
  { view.onStoppedTap = () -> stoppedTaps++; view.layout(0, 0, 320, 400); }
  /**
   * Only DOWN and UP are sent, with no MOVE events in between.
   */
  void swipe(float dx, float dy) { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0)); view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0)); }

  @Test public void stoppedBoardTakesOnlyShortTapsAndABusyBoardNothing() {
    // A tap may move at most 19 px on each axis; 25 sideways or 80 down is not a tap.
    swipe(25, 0); swipe(0, 80); assertEquals(0, stoppedTaps); swipe(19, -19); assertEquals(1, stoppedTaps); assertEquals(0, updates);
    // While an effect runs, swipes and taps change nothing and do not count.
    game.paused = false; game.effect = new Game.Effect(Game.BOMB, 0, 0, 650); int x = game.x; swipe(-60, 0); swipe(0, 0); assertEquals(x, game.x); assertEquals(0, game.rotation); assertEquals(1, stoppedTaps);
  }

  @Test public void swipesMoveAColumnPerThreeQuarterCellAndDropOnlyWhenMostlyDown() {
    // Cells are (320 − 8) / 10 = 31.2 px wide, and a three-quarter cell is 23.4 px. So 100 px
    // moves 4 columns, and a dy of 90 below a dx of 100 is not a drop.
    game.paused = false; game.piece = 2; game.x = 0; swipe(100, 90); assertEquals(4, game.x); assertEquals(0, game.y);
    // 80 px moves 3 columns back. A dy of 79 under a dx of 80 still does not drop.
    swipe(-80, 79); assertEquals(1, game.x); assertEquals(0, game.landingSerial);
    // 21 px down steps one row. 66 down against 40 across counts as a drop.
    swipe(0, 21); assertEquals(1, game.y); swipe(-40, 66); assertEquals(1, game.landingSerial); assertEquals(4, updates);
  }

  @Test public void singleTapOutsideTheBoardPlacesNothing() {
    game.paused = false; game.board[19][0] = 1; assertTrue(game.injectBonus(Game.SINGLE));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 395, 0)); view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 395, 0));
    assertEquals(Game.SINGLE, game.piece); assertEquals(1, updates);
  }

  @Test public void rowsForFitsCellsOfTheWidthWithinBounds() {
    assertEquals(20, new GameView(RuntimeEnvironment.getApplication(), game, null).rowsFor(10));
    // At 400 px high, (400 − 8) / 31.2 = 12.6 gives 12 rows. With 20 columns, 392 / 15.6 = 25.1
    // gives 25 rows.
    assertEquals(12, view.rowsFor(10)); assertEquals(25, view.rowsFor(20)); assertEquals(9, view.rowsFor(10, 100));
    // The result is held between 6 and 48 rows.
    view.layout(0, 0, 320, 2000); assertEquals(48, view.rowsFor(20)); view.layout(0, 0, 320, 100); assertEquals(6, view.rowsFor(10));
  }
}
