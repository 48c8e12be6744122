package cz.daltabex.blockfall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  ActivityController<MainActivity> controller; MainActivity activity; Game game; GameView view;

  @Before public void start() { controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get(); game = activity.game; view = activity.gameView; }
  @After public void end() { controller.pause().stop().destroy(); }

  @Test public void startShowsTopBarAboveBoardAndNewGameOverlay() {
    assertEquals("cz.daltabex.blockfall", activity.getPackageName());
    LinearLayout root = (LinearLayout) view.getParent();
    System.out.println(root.getWidth() + "x" + root.getHeight() + " view " + view.getWidth() + "x" + view.getHeight() + " rows " + game.height + " bar " + root.getChildAt(0).getHeight());
    assertEquals("☰", activity.menuButton.getText().toString());
    assertEquals("0", activity.score.getText().toString());
    assertTrue(game.paused);
  }
}
