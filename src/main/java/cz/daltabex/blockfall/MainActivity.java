/*
 * Builds the game screen in code, restores the saved game and settings from shared preferences,
 * and drives play with a frame loop. The loop runs on the main-looper handler from onResume until
 * onPause, so frames, touches and menu clicks all run on one thread. Each tick advances effect and
 * ice time, lets the piece fall, and calls refresh, which copies score, level, lines and effect
 * into the top bar and redraws both views. Opening the menu pauses play, and a tap on the stopped
 * board resumes it. onPause pauses the game and saves it together with the settings.
 */
package cz.daltabex.blockfall;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

/** The game screen: a top bar with the menu ☰, score, level, lines, effect and next piece above the board. */
public final class MainActivity extends Activity {
  /**
   * Menu labels matched by index to Game.BONUS_TYPES in showMenu. Both arrays must keep the same
   * length and order, or a bonus gets the wrong label or the loop indexes past this array.
   */
  static final String[] BONUS_NAMES = {"Řádek", "Sloupec", "Bomba", "Pac-Man", "Magic", "Led", "Blesk", "Duha", "Magnet", "Jedna kostka"};
  /**
   * The handler posts to the main looper, so tick never runs at the same time as a touch or menu
   * handler that changes the game.
   */
  final Game game = new Game(); private final Handler handler = new Handler(Looper.getMainLooper());
  GameView gameView; GameView.NextView nextView; GameAudio audio; TextView menuButton, score, level, lines, effect;
  /**
   * lastFrame is the uptime of the previous tick. fallen adds up milliseconds of live play toward
   * the next one-row fall.
   */
  private SharedPreferences prefs; boolean effects, music; private long lastFrame, fallen;
  /** Runs about every 16 ms while the activity is resumed. */
  private final Runnable frame = new Runnable() { @Override public void run() { tick(); handler.postDelayed(this, 16); } };

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Unreadable saved text makes restore return false, and the game then starts fresh instead.
    prefs = getSharedPreferences("blockfall", MODE_PRIVATE); String saved = prefs.getString("game", null);
    if (saved == null || !game.restore(saved)) game.newGame();
    effects = prefs.getBoolean("effects", true); music = prefs.getBoolean("music", true);
    // Audio is configured before anything can play, and every sound the game raises goes through
    // audio.play.
    audio = new GameAudio(this); audio.configure(effects, music); game.soundListener = audio::play;
    // A game not started yet takes the rows that fit the screen; a game in progress keeps its board.
    gameView = new GameView(this, game, this::refresh, rows -> { if (game.score == 0 && game.lines == 0 && rows != game.height) { game.resizeNewBoard(rows); refresh(); } });
    gameView.showGhost = prefs.getBoolean("ghost", true);
    // A single tap on a finished game both starts a new game and unpauses it.
    gameView.onStoppedTap = () -> { if (game.over) game.newGame(); game.paused = false; refresh(); };
    nextView = new GameView.NextView(this, game);
    LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(6), dp(4), dp(8), dp(4)); bar.setBackgroundColor(0xFF080E1B);
    menuButton = text("☰", GameView.WHITE, 26); menuButton.setPadding(dp(10), 0, dp(10), 0); menuButton.setContentDescription("Menu"); menuButton.setOnClickListener(this::showMenu); bar.addView(menuButton);
    score = stat(bar, "SKÓRE"); level = stat(bar, "LEVEL"); lines = stat(bar, "ŘÁDKY");
    // Zero width with weight 1 lets the effect label take whatever space the stats and the preview
    // leave.
    effect = text("", 0xFFFFD45A, 12); effect.setGravity(Gravity.CENTER); bar.addView(effect, new LinearLayout.LayoutParams(0, -2, 1));
    bar.addView(nextView, new LinearLayout.LayoutParams(dp(56), dp(44)));
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF080E1B);
    // The board gets zero height with weight 1, so it fills everything below the bar. The final
    // refresh fills the bar before the first frame.
    root.addView(bar); root.addView(gameView, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root); refresh();
  }
  /**
   * Setting lastFrame to now keeps the first tick's elapsed time from covering the whole time
   * spent away. Without it, a running effect would jump ahead by that time.
   */
  @Override protected void onResume() { super.onResume(); audio.setActive(true); lastFrame = SystemClock.uptimeMillis(); handler.post(frame); }
  @Override protected void onPause() {
    // The loop stops before saving, and the game is saved already paused, so a restored game waits
    // for a tap. apply writes in the background.
    super.onPause(); handler.removeCallbacks(frame); game.paused = true; audio.setActive(false);
    prefs.edit().putString("game", game.save()).putBoolean("ghost", gameView.showGhost).putBoolean("effects", effects).putBoolean("music", music).apply();
  }
  @Override protected void onDestroy() { super.onDestroy(); audio.close(); }

  /** The piece falls one row each further interval() ms of live play; effects and the ice clock run on frame time. */
  void tick() {
    // Uptime does not advance while the device sleeps, so sleep time never counts as play.
    long now = SystemClock.uptimeMillis(), elapsed = now - lastFrame; lastFrame = now;
    game.tickEffect(elapsed); game.tickClock(elapsed);
    // At interval 800 with 16 ms frames, fallen reaches 800 after 50 frames and drops one row. Any
    // overshoot is discarded: a 17 ms frame that lifts fallen from 790 to 807 still starts the
    // next count at 0. Pausing, game over or a busy effect also resets the count, so play resumes
    // with a full interval.
    if (game.paused || game.over || game.busy()) fallen = 0; else if ((fallen += elapsed) >= game.interval()) { fallen = 0; game.down(false); }
    refresh();
  }
  void refresh() {
    // Runs every frame. show skips unchanged text, so this costs no layout.
    show(score, String.valueOf(game.score)); show(level, String.valueOf(game.level())); show(lines, String.valueOf(game.lines));
    show(effect, game.effect == null ? "" : GameView.effectLabel(game.effect)); gameView.invalidate(); nextView.invalidate();
  }
  /** Sets a top bar text only when it changed, so that the frame loop does not lay the bar out every frame. */
  static void show(TextView view, String text) { if (!text.contentEquals(view.getText())) view.setText(text); }

  /** Opening the menu pauses a running game. Ids 10 and 20 are the board widths, 100 + type a one-time bonus. */
  void showMenu(View anchor) {
    // Pausing first stops the fall while the menu is open. Closing the menu does not unpause; the
    // player taps the board to resume.
    game.paused = true; refresh();
    PopupMenu popup = new PopupMenu(this, anchor); Menu menu = popup.getMenu();
    menu.add(0, 1, 0, "Nová hra");
    // The menu is rebuilt on each open, so the check marks always show the current width and
    // switches.
    menu.add(0, 10, 0, "Šířka 10 sloupců").setCheckable(true).setChecked(game.width == 10);
    menu.add(0, 20, 0, "Šířka 20 sloupců").setCheckable(true).setChecked(game.width == 20);
    menu.add(0, 2, 0, "Rozšířené kostky").setCheckable(true).setChecked(game.extended);
    menu.add(0, 3, 0, "Stín kostky").setCheckable(true).setChecked(gameView.showGhost);
    menu.add(0, 4, 0, "Zvukové efekty").setCheckable(true).setChecked(effects);
    menu.add(0, 5, 0, "Hudba").setCheckable(true).setChecked(music);
    // Bonus items sit in group 1 with id 100 plus their type, for example 100 + Game.BOMB. An item
    // is disabled when canUseMenuBonus refuses it.
    for (int i = 0; i < Game.BONUS_TYPES.length; i++) menu.add(1, 100 + Game.BONUS_TYPES[i], 0, "Bonus: " + BONUS_NAMES[i]).setEnabled(game.canUseMenuBonus(Game.BONUS_TYPES[i]));
    popup.setOnMenuItemClickListener(item -> {
      int id = item.getItemId();
      // A width change also takes the row count that fits that width in the view, and keeps the
      // extended setting.
      if (id == 1) game.newGame(); else if (id == 10 || id == 20) game.configure(id, gameView.rowsFor(id), game.extended);
      else if (id == 2) game.configure(game.width, game.height, !game.extended); else if (id == 3) gameView.showGhost = !gameView.showGhost;
      else if (id == 4 || id == 5) { if (id == 4) effects = !effects; else music = !music; audio.configure(effects, music); }
      else game.useMenuBonus(id - 100);
      // Returning true marks the click as handled.
      refresh(); return true;
    });
    popup.show();
  }

  /**
   * setTextSize(float) takes scaled pixels.
   */
  TextView text(String value, int color, float size) { TextView view = new TextView(this); view.setText(value); view.setTextColor(color); view.setTextSize(size); return view; }
  /** A label in MUTED over its value in WHITE; returns the value's view. */
  TextView stat(LinearLayout bar, String label) {
    // A vertical box holding the label above its value, padded 6 dp on each side.
    LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(6), 0, dp(6), 0);
    TextView value = text("0", GameView.WHITE, 17); box.addView(text(label, GameView.MUTED, 10)); box.addView(value); bar.addView(box); return value;
  }
  /**
   * Converts dp to pixels, rounded. At density 2.0, dp(6) gives 12.
   */
  int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
