/*
 * Draws the falling-block board from a shared Game object on every frame and turns taps and swipes
 * into calls on that Game, running the update callback after each handled gesture. rowsFor works
 * out how many rows fit the current size, and onSizeChanged passes that count to the optional
 * BoardFit. onDraw reads the game's board, piece, landing counter and current effect. It keeps its
 * own animation state (particles, a smoothed piece position and last-seen serials) so that each
 * landing or cleared cell starts its particles only once. One Paint and one RectF are reused by
 * every helper, and NextView draws a preview of game.next.
 */
package cz.daltabex.blockfall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/** Resizable, touch-controlled neon renderer of the game board. */
public final class GameView extends View {
  /**
   * Receives the row count from rowsFor(game.width) each time the view gets a non-zero size.
   */
  public interface BoardFit { void fit(int rows); }

  static final int MUTED = 0xFF8DA7BD; static final int WHITE = 0xFFEDF6FF;
  /**
   * update is run after every touch-up that reaches a game action, and after any tap made while a
   * SINGLE piece is active. density is read once in the constructor and scales every dp() value.
   */
  private final Game game; private final Runnable update; private final BoardFit fit; private final float density;
  /**
   * Every drawing helper reuses this single Paint and RectF and changes their style, alpha, stroke
   * width and shader. Callers expect each helper to leave FILL style, alpha 255 and no shader
   * behind.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); private final RectF rect = new RectF();
  private final android.graphics.Path shape = new android.graphics.Path();
  private final ArrayList<Particle> particles = new ArrayList<>();
  /**
   * serial and landSerial hold the last pieceSerial and landingSerial seen, so a new piece resets
   * the smoothed position and a landing spawns its burst only once. The fixed seed makes the
   * particle scatter repeat the same sequence on every run.
   */
  private final Random random = new Random(8); private int serial = -1; private int landSerial = -1;
  /**
   * impactX, impactY and impactType copy the landing at the moment it is noticed, so the 420 ms
   * deposit animation keeps its place after the game moves on.
   */
  private float touchX, touchY, visualX, visualY; private long impactTime; private float impactX, impactY; private int impactType;
  public boolean showGhost = true; /** Pevný čas pro vykreslení; záporná hodnota znamená systémové hodiny. */
  long previewClock = -1;
  /**
   * A previewClock of zero or more freezes every time-based animation at that instant; otherwise
   * the uptime clock is used.
   */
  long now() { return previewClock < 0 ? android.os.SystemClock.uptimeMillis() : previewClock; }
  /**
   * seenEffect and emitted record how many removed cells of the current effect have already burst.
   * lastFrame is the time of the previous onDraw, used for dt.
   */
  public Runnable onStoppedTap; private Game.Effect seenEffect; private int emitted; private long lastFrame;
  /**
   * Passes a null BoardFit, so onSizeChanged reports nothing for views built this way.
   */
  public GameView(Context c, Game g, Runnable u) { this(c, g, u, null); }
  public GameView(Context c, Game g, Runnable u, BoardFit f) { super(c); game = g; update = u; fit = f; density = getResources().getDisplayMetrics().density; setFocusable(true); setContentDescription("Hrací plocha na celou šířku. Klepni pro otočení. Tahem posuň kostku, dlouhým tahem dolů ji polož."); }
  float dp(float value) { return value * density; }

  public int rowsFor(int columns) { return rowsFor(columns, 0); }
  /**
   * Cell size comes from the width: (width − 8dp) / columns. Rows are the remaining height divided
   * by that size, clamped to 6..48. A negative reservedBottom counts as 0, and 20 is returned
   * before layout. Example: width 1080, 8dp = 22, 10 columns gives a cell of 105.8. A height of
   * 1900 then gives 1878 / 105.8 = 17.7, so 17 rows.
   */
  public int rowsFor(int columns, int reservedBottom) {
    int width = getWidth(); int height = getHeight() - Math.max(0, reservedBottom); if (width <= 0 || height <= 0) return 20;
    float boardPadding = dp(8), cell = (width - boardPadding) / columns;
    return Math.max(6, Math.min(48, (int)((height - boardPadding) / cell)));
  }
  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    // No bottom space is reserved here.
    if (fit != null && width > 0 && height > 0) fit.fit(rowsFor(game.width));
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // dt is the milliseconds since the previous frame, clamped to 0..50, and 16 on the first
    // frame. A long gap therefore moves the smoothed piece at most one 50 ms step.
    long time = now(); float dt = lastFrame == 0 ? 16 : Math.min(50, Math.max(0, time - lastFrame)); lastFrame = time;
    // Columns always fill the width. Row height is the smaller of the column width and the
    // height-limited size, so cells may be wider than tall but never taller than wide. A zero or
    // negative size stops drawing before anything is painted.
    int columns = game.width; float boardPadding = dp(8); float cellWidth = (getWidth() - boardPadding) / columns; float cell = Math.min(cellWidth, (getHeight() - boardPadding) / game.height); if (cellWidth <= 0 || cell <= 0) return;
    // The board starts 4dp from the left, half of the 8dp padding, and is centred vertically.
    float left = dp(4); float top = (getHeight() - game.height * cell) / 2f; float right = left + columns * cellWidth; float bottom = top + game.height * cell;
    paint.setShader(new android.graphics.LinearGradient(0, 0, getWidth(), getHeight(), new int[]{0xFF101E32,0xFF080E1B,0xFF10203B}, null, android.graphics.Shader.TileMode.CLAMP)); canvas.drawRect(0, 0, getWidth(), getHeight(), paint); paint.setShader(null);
    paint.setColor(0xFF0B1424); canvas.drawRoundRect(left, top, right, bottom, dp(8), dp(8), paint);
    // A checkerboard of two shades, each cell inset 1px to leave a grid line.
    for (int y = 0; y < game.height; y++) for (int x = 0; x < columns; x++) { paint.setColor((x + y) % 2 == 0 ? 0xFF101D30 : 0xFF0E192B); canvas.drawRect(left + x * cellWidth + 1, top + y * cell + 1, left + (x + 1) * cellWidth - 1, top + (y + 1) * cell - 1, paint); }
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(.6f)); paint.setColor(0xFF22374D); canvas.drawRoundRect(left, top, right, bottom, dp(8), dp(8), paint); paint.setStyle(Paint.Style.FILL);
    // Thin gradient strips frame the left and right board edges.
    paint.setShader(new android.graphics.LinearGradient(0, top, 0, bottom, new int[]{0x6636D9F5,0x1036D9F5,0x55638DFF}, null, android.graphics.Shader.TileMode.CLAMP));
    canvas.drawRect(left, top, left + dp(1), bottom, paint); canvas.drawRect(right - dp(1), top, right, bottom, paint); paint.setShader(null);

    // Runs once per new landingSerial. It stores the impact for the deposit animation and bursts 5
    // particles per landed cell, placed 0.8 of a cell down so they rise from the lower part. Bonus
    // pieces burst in gold. With no landing cells only the serial is updated.
    if (game.landingSerial != landSerial) { landSerial = game.landingSerial; if (game.landingCells.length > 0) { impactTime = time; impactX = game.landingX; impactY = game.landingY; impactType = game.landingPiece; for (int[] c : game.landingCells) burst(game.landingX + c[0] + .5f, game.landingY + c[1] + .8f, Game.isBonus(impactType) ? 0xFFFFD66B : COLORS[Game.colorOf(impactType)], time, 5); } }
    Game.Effect effect = game.effect;
    if (effect != null) {
      // A new effect object resets the counter. The while loop then bursts only the cells added to
      // removed since the last frame, so cells appended over several frames each burst once. Cell
      // values are clamped into 1..COLORS.length−1 before the colour lookup.
      if (seenEffect != effect) { seenEffect = effect; emitted = 0; }
      while (emitted < effect.removed.size()) { Game.Cell c = effect.removed.get(emitted++); burst(c.x + .5f, c.y + .5f, COLORS[Math.max(1, Math.min(COLORS.length - 1, c.value))], time, 6); }
    }
    for (int y = 0; y < game.height; y++) for (int x = 0; x < columns; x++) {
      if (game.board[y][x] == 0) continue;
      boolean hidden = false;
      // During GRAVITY the board already holds a falling value at its destination. That cell is
      // hidden here and drawn at its moving position below.
      if (effect != null && effect.type == Game.GRAVITY) for (Game.Fall f : effect.falls) if (f.x == x && f.to == y) { hidden = true; break; }
      if (!hidden) tile(canvas, left + x * cellWidth, top + y * cell, cellWidth, cell, COLORS[game.board[y][x]], -1, false, time);
    }
    if (effect != null && effect.type == Game.GRAVITY) {
      // Smoothstep easing: t = 0.25 gives 0.156 and t = 0.5 gives 0.5, so falls start and end
      // slowly.
      float t = effect.progress(); float eased = t * t * (3 - 2 * t);
      for (Game.Fall f : effect.falls) tile(canvas, left + f.x * cellWidth, top + (f.from + (f.to - f.from) * eased) * cell, cellWidth, cell, COLORS[f.value], -1, false, time);
    }

    // The normal piece is drawn only while play is live and the piece is not SINGLE, which is
    // drawn separately below.
    if (!game.over && !game.busy() && game.piece != Game.SINGLE) {
      // A new piece snaps the smoothed position to its real cell instead of sliding in from the
      // previous piece.
      if (serial != game.pieceSerial) { serial = game.pieceSerial; visualX = game.x; visualY = game.y; }
      // Exponential smoothing with a 48 ms time constant. At dt = 16 the blend is 1 − e^(−1/3) ≈
      // 0.28, so each frame covers 28% of the remaining distance. The dt cap of 50 limits the
      // blend to about 0.65.
      float blend = 1f - (float)Math.exp(-dt / 48f); visualX += (game.x - visualX) * blend; visualY += (game.y - visualY) * blend;
      boolean bonus = Game.isBonus(game.piece); int color = bonus ? bonusColor(game.piece) : COLORS[Game.colorOf(game.piece)];
      if (showGhost) {
        // The ghost uses the integer game.x and ghostY, not the smoothed position, so it shows
        // exactly where the piece lands.
        int y = game.ghostY(); for (int[] c : game.cells(game.rotation)) tile(canvas, left + (game.x + c[0]) * cellWidth, top + (y + c[1]) * cell, cellWidth, cell, color, bonus ? game.piece : -1, true, time);
      }
      // Fractional visual coordinates make the piece slide between cells.
      for (int[] c : game.cells(game.rotation)) tile(canvas, left + (visualX + c[0]) * cellWidth, top + (visualY + c[1]) * cell, cellWidth, cell, color, bonus ? game.piece : -1, false, time);
    }
    // In SINGLE mode every cell where singleTarget holds gets a faint outline at alpha 75. The
    // piece tile is then drawn at game.x, game.y with a white frame on top.
    if (!game.over && !game.busy() && game.piece == Game.SINGLE) {
      int color = bonusColor(Game.SINGLE); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(.8f)); paint.setColor(color); paint.setAlpha(75);
      for (int y = 0; y < game.height; y++) for (int x = 0; x < columns; x++) if (game.singleTarget(x, y)) { float insetX = cellWidth * .12f, insetY = cell * .12f; canvas.drawRoundRect(left + x * cellWidth + insetX, top + y * cell + insetY, left + (x + 1) * cellWidth - insetX, top + (y + 1) * cell - insetY, cellWidth * .08f, cellWidth * .08f, paint); }
      paint.setAlpha(255); paint.setStyle(Paint.Style.FILL); tile(canvas, left + game.x * cellWidth, top + game.y * cell, cellWidth, cell, color, Game.SINGLE, false, time);
      paint.setStyle(Paint.Style.STROKE); paint.setColor(0xFFFFFFFF); paint.setAlpha(175); paint.setStrokeWidth(dp(1.2f));
      canvas.drawRoundRect(left + game.x * cellWidth + cellWidth * .1f, top + game.y * cell + cell * .1f, left + (game.x + 1) * cellWidth - cellWidth * .1f, top + (game.y + 1) * cell - cell * .1f, cellWidth * .1f, cellWidth * .1f, paint); paint.setAlpha(255); paint.setStyle(Paint.Style.FILL);
    }

    // deposit runs from 0 to 1 over 420 ms after the impact and is negative when previewClock is
    // earlier than it. Example: at 210 ms deposit is 0.5. The trail alpha is then 30 and the ring
    // half-width is 0.25 + 0.35 = 0.6 of a cell.
    float deposit = (time - impactTime) / 420f;
    if (deposit >= 0 && deposit < 1 && game.landingCells.length > 0) for (int[] c : game.landingCells) {
      float x = left + (impactX + c[0] + .5f) * cellWidth, y = top + (impactY + c[1] + .8f) * cell;
      // The fading alpha is shifted into the top byte and combined with the RGB; the gradient runs
      // from transparent three cells up to that colour at the impact.
      paint.setShader(new android.graphics.LinearGradient(0, y - cell * 3, 0, y, new int[]{0x0036D9F5, (int)(60 * (1 - deposit)) << 24 | 0x36D9F5}, null, android.graphics.Shader.TileMode.CLAMP));
      canvas.drawRect(x - cellWidth * .32f, Math.max(top, y - cell * 3), x + cellWidth * .32f, y, paint); paint.setShader(null);
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.3f)); paint.setColor((int)(150 * (1 - deposit)) << 24 | 0x8AEAFF); canvas.drawOval(x - cellWidth * (.25f + deposit * .7f), y - cell * .15f, x + cellWidth * (.25f + deposit * .7f), y + cell * .15f, paint); paint.setStyle(Paint.Style.FILL);
    }

    // Effect graphics go above the tiles and below the particles.
    if (effect != null) drawEffect(canvas, effect, left, top, cellWidth, cell, time);
    // The loop walks backwards so remove(i) does not skip the next particle. Each particle lives
    // 800 ms, moves by velocity × age plus 2·age² cells downward, and shrinks and fades linearly.
    for (int i = particles.size() - 1; i >= 0; i--) {
      Particle p = particles.get(i); float age = (time - p.born) / 800f;
      if (age >= 1) { particles.remove(i); continue; }
      float x = left + (p.x + p.vx * age) * cellWidth, y = top + (p.y + p.vy * age + 2 * age * age) * cell;
      paint.setColor(p.color); paint.setAlpha((int)(200 * (1 - age))); float s = p.size * (1 - age) * Math.min(cellWidth, cell); rect.set(x - s, y - s, x + s, y + s); canvas.drawRoundRect(rect, dp(1), dp(1), paint);
    }
    paint.setAlpha(255);
    // A thick pale frame is drawn while the ice timer is still running.
    if (game.iceRemainingMs > 0) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3)); paint.setColor(0xAA9DEAFF); canvas.drawRoundRect(left + dp(2), top + dp(2), right - dp(2), bottom - dp(2), dp(8), dp(8), paint); paint.setStyle(Paint.Style.FILL); }
    // Drawn last, so the pause or game-over card covers everything else.
    if (game.paused || game.over) overlay(canvas, left, top, right, bottom, time);
  }

  /**
   * New particles stop once 260 are alive, and the rest of the burst is dropped. vx lies in
   * [−1.25, 1.25) and vy in (−2.7, 0], so particles fly upward before the quadratic term pulls
   * them down. Size is 0.035–0.115 of a cell.
   */
  void burst(float x, float y, int color, long born, int count) { for (int i = 0; i < count && particles.size() < 260; i++) { Particle p = new Particle(); p.x = x; p.y = y; p.color = color; p.born = born; p.vx = (random.nextFloat() - .5f) * 2.5f; p.vy = -random.nextFloat() * 2.7f; p.size = .035f + random.nextFloat() * .08f; particles.add(p); } }

  /**
   * A ghost is an outline at alpha 90. A solid tile is three glow strokes, a radial fill, a
   * border, a highlight line along the top and a faint inner outline. Types of 7 or more also get
   * a symbol, and −1 draws none.
   */
  void tile(Canvas canvas, float x, float y, float w, float h, int color, int type, boolean ghost, long time) {
    float inset = Math.max(dp(1.2f), w * .047f), radius = w * .14f; rect.set(x + inset, y + inset, x + w - inset, y + h - inset);
    if (ghost) {
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.1f)); paint.setColor(color); paint.setAlpha(90); canvas.drawRoundRect(rect, radius, radius, paint); paint.setAlpha(255); paint.setStyle(Paint.Style.FILL);
      // saveLayerAlpha fades the whole symbol to 75, whatever colours symbol sets; restore must
      // follow to close the layer.
      if (type >= 7) { canvas.saveLayerAlpha(rect, 75); symbol(canvas, type, x + w / 2f, y + h / 2f, Math.min(w, h) * .24f, color, time); canvas.restore(); paint.setAlpha(255); }
      return;
    }
    paint.setStyle(Paint.Style.STROKE);
    // The widest stroke (i = 3) is drawn first at alpha 21, then 18 and 15, giving a soft halo
    // outside the border.
    for (int i = 3; i >= 1; i--) {
      float glow = Math.min(w * .045f, dp(1.4f)) * i;
      paint.setColor(color); paint.setAlpha(12 + i * 3); paint.setStrokeWidth(Math.max(dp(.6f), w * .025f) + glow * 1.5f); canvas.drawRoundRect(rect, radius, radius, paint);
    }
    paint.setStyle(Paint.Style.FILL); paint.setAlpha(255); paint.setShader(neonFill(x, y, w, h, color)); canvas.drawRoundRect(rect, radius, radius, paint); paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE); paint.setColor(color); paint.setStrokeWidth(Math.max(dp(.9f), w * .045f)); canvas.drawRoundRect(rect, radius, radius, paint);
    paint.setColor(light(color, .55f)); paint.setAlpha(220); paint.setStrokeWidth(Math.max(dp(.45f), w * .018f)); float lip = Math.max(dp(1.2f), w * .07f);
    canvas.drawLine(x + inset + radius, y + inset + lip * .2f, x + w - inset - radius, y + inset + lip * .2f, paint); paint.setColor(color); paint.setAlpha(55); rect.set(x + inset + lip, y + inset + lip, x + w - inset - lip, y + h - inset - lip); canvas.drawRoundRect(rect, Math.max(0, radius - lip * .3f), Math.max(0, radius - lip * .3f), paint);
    paint.setAlpha(255); paint.setStyle(Paint.Style.FILL);
    if (type >= 7) { paint.setColor(0x66071123); canvas.drawRoundRect(x + w * .2f, y + h * .24f, x + w * .8f, y + h * .82f, radius, radius, paint); symbol(canvas, type, x + w / 2f, y + h * .52f, Math.min(w, h) * .24f, WHITE, time); }
  }
  /**
   * Dark centre (48% darkened) to full colour at the edge. The radius is floored at 1 because
   * RadialGradient rejects a radius of zero or less.
   */
  static Shader neonFill(float x, float y, float w, float h, int color) { return new RadialGradient(x + w * .5f, y + h * .5f, Math.max(1, Math.min(w, h) * .66f), new int[]{dark(color, .48f), dark(color, .25f), color}, new float[]{0, .62f, 1}, Shader.TileMode.CLAMP); }
  /**
   * Moves each channel toward 255 by the given fraction; red 0 at 0.55 becomes 140. Color.rgb
   * makes the result opaque, so any alpha is dropped. dark scales each channel toward 0 the same
   * way.
   */
  static int light(int c, float amount) { return Color.rgb((int)(Color.red(c) + (255 - Color.red(c)) * amount), (int)(Color.green(c) + (255 - Color.green(c)) * amount), (int)(Color.blue(c) + (255 - Color.blue(c)) * amount)); }
  static int dark(int c, float amount) { return Color.rgb((int)(Color.red(c) * (1 - amount)), (int)(Color.green(c) * (1 - amount)), (int)(Color.blue(c) * (1 - amount))); }

  /**
   * Draws the icon for type centred at x, y. Some branches switch to STROKE and back, and some
   * leave a different colour on the Paint. Any type not listed falls to the last branch: an arc
   * whose opening varies from 8° to 36° on a sine with a period of about 408 ms.
   */
  void symbol(Canvas canvas, int type, float x, float y, float radius, int color, long time) {
    paint.setColor(color); paint.setStrokeWidth(Math.max(dp(1.6f), radius * .16f)); paint.setStrokeCap(Paint.Cap.ROUND);
    if (type == Game.ROW || type == Game.COLUMN) { canvas.save(); if (type == Game.COLUMN) canvas.rotate(90, x, y); canvas.drawLine(x - radius, y, x + radius, y, paint); canvas.drawLine(x - radius, y, x - radius * .45f, y - radius * .5f, paint); canvas.drawLine(x - radius, y, x - radius * .45f, y + radius * .5f, paint); canvas.drawLine(x + radius, y, x + radius * .45f, y - radius * .5f, paint); canvas.drawLine(x + radius, y, x + radius * .45f, y + radius * .5f, paint); canvas.restore(); }
    else if (type == Game.SINGLE) { float side = radius * .6f, corner = radius * .1f; canvas.drawRoundRect(x - side, y - side, x + side, y + side, corner, corner, paint); }
    else if (type == Game.ICE) { for (int spoke = 0; spoke < 6; spoke++) { double angle = Math.PI * spoke / 3; float dx = (float)Math.cos(angle), dy = (float)Math.sin(angle); canvas.drawLine(x, y, x + dx * radius, y + dy * radius, paint); for (int side : new int[]{-1, 1}) { double branch = angle + side * Math.PI / 3; float px = x + dx * radius * .6f, py = y + dy * radius * .6f; canvas.drawLine(px, py, px - (float)Math.cos(branch) * radius * .3f, py - (float)Math.sin(branch) * radius * .3f, paint); } } }
    else if (type == Game.LIGHTNING) { shape.reset(); shape.moveTo(x + radius * .2f, y - radius); shape.lineTo(x - radius * .7f, y + radius * .1f); shape.lineTo(x - radius * .05f, y + radius * .1f); shape.lineTo(x - radius * .3f, y + radius); shape.lineTo(x + radius * .75f, y - radius * .25f); shape.lineTo(x + radius * .05f, y - radius * .25f); shape.close(); canvas.drawPath(shape, paint); }
    else if (type == Game.RAINBOW) { paint.setStyle(Paint.Style.STROKE); for (int i = 0; i < 3; i++) { paint.setColor(new int[]{0xFFFF7AAA,0xFFFFD45A,0xFF79FFC1}[i]); float r = radius * (1 - i * .27f); rect.set(x - r, y - r * .7f, x + r, y + r * .7f); canvas.drawArc(rect, 180, 180, false, paint); } paint.setStyle(Paint.Style.FILL); }
    else if (type == Game.MAGNET) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(radius * .4f); rect.set(x - radius * .65f, y - radius * .7f, x + radius * .65f, y + radius * .65f); canvas.drawArc(rect, 0, 180, false, paint); canvas.drawLine(x - radius * .65f, y, x - radius * .65f, y - radius * .8f, paint); canvas.drawLine(x + radius * .65f, y, x + radius * .65f, y - radius * .8f, paint); paint.setStyle(Paint.Style.FILL); }
    else if (type == Game.BOMB) { canvas.drawCircle(x - radius * .12f, y + radius * .13f, radius * .68f, paint); paint.setStyle(Paint.Style.STROKE); rect.set(x, y - radius * .9f, x + radius * .55f, y); canvas.drawArc(rect, 170, 160, false, paint); paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFE893); canvas.drawCircle(x + radius * .55f, y - radius * .6f, radius * .17f * (.8f + .2f * (float)Math.sin(time / 70.0)), paint); paint.setColor(0x90FFFFFF); canvas.drawCircle(x - radius * .32f, y - radius * .05f, radius * .15f, paint); }
    else if (type == Game.MAGIC) { shape.reset(); for (int i = 0; i < 8; i++) { double angle = -Math.PI / 2 + Math.PI * i / 4; float outer = i % 2 == 0 ? radius : radius * .3f; float px = x + (float)Math.cos(angle) * outer, py = y + (float)Math.sin(angle) * outer; if (i == 0) shape.moveTo(px, py); else shape.lineTo(px, py); } shape.close(); canvas.drawPath(shape, paint); }
    else { float mouth = 22 + 14 * (float)Math.sin(time / 65.0); rect.set(x - radius, y - radius, x + radius, y + radius); canvas.drawArc(rect, mouth, 360 - mouth * 2, true, paint); paint.setColor(0xFF101B2C); canvas.drawCircle(x + radius * .12f, y - radius * .43f, radius * .12f, paint); }
    // Restores the default butt cap that the tile border and highlight strokes are drawn with.
    paint.setStrokeCap(Paint.Cap.BUTT);
  }

  /**
   * cell is the column width and cellY the row height. Negative effect types, plain line clears,
   * use a pale cyan. GRAVITY draws nothing here because its falling tiles are already drawn in
   * onDraw.
   */
  void drawEffect(Canvas canvas, Game.Effect effect, float left, float top, float cell, float cellY, long time) {
    float t = effect.progress(), laserWidth = Math.min(cell, cellY); int color = effect.type < 0 ? 0xFFDFFCFF : bonusColor(effect.type);
    if (effect.type == Game.GRAVITY) return;
    if (effect.type == Game.PACMAN) {
      // The head advances one path point every 65 ms. a and b are clamped to the last point, so it
      // stops at the end of the path. Example: elapsed 200 gives a = 3, b = 4 and f = 5/65 ≈ 0.08
      // of the way between them.
      int a = Math.min(effect.path.size()-1, (int)(effect.elapsed / 65L)), b = Math.min(effect.path.size()-1, a+1); float f = (effect.elapsed % 65L) / 65f;
      Game.Point p = effect.path.get(a), n = effect.path.get(b); float x=left+(p.x+(n.x-p.x)*f+.5f)*cell,y=top+(p.y+(n.y-p.y)*f+.5f)*cellY;
      // A trail of up to 8 earlier points, with alpha rising from 20 by 11 per dot toward the
      // head.
      for (int i=Math.max(0,a-8); i<a; i++) { Game.Point dot=effect.path.get(i); paint.setColor(0xFFFFD35E); paint.setAlpha(20+(i-Math.max(0,a-8))*11); canvas.drawCircle(left+(dot.x+.5f)*cell,top+(dot.y+.5f)*cellY,Math.min(cell,cellY)*.07f,paint); }
      paint.setAlpha(255); paint.setShader(new RadialGradient(x,y,cell*.8f,new int[]{0x66FFD355,0x00FFD355},null,Shader.TileMode.CLAMP)); canvas.drawCircle(x,y,cell*.8f,paint); paint.setShader(null);
      // Faces the step direction: down rotates 90°, up −90°, left 180°, and right or no move
      // leaves it unrotated.
      canvas.save(); canvas.rotate(n.y>p.y?90:n.y<p.y?-90:n.x<p.x?180:0,x,y); symbol(canvas,Game.PACMAN,x,y,Math.min(cell,cellY)*.48f,0xFFFFD45A,time); canvas.restore();
    } else if (effect.type == Game.ICE) { float cx=left+game.width*cell/2,cy=top+game.height*cellY/2; for(int s=0;s<6;s++){ double angle=Math.PI*s/3; laser(canvas,cx,cy,cx+(float)Math.cos(angle)*cell*game.width*t,cy+(float)Math.sin(angle)*cellY*game.height*t,laserWidth,t,color); } symbol(canvas,Game.ICE,cx,cy,cell*(1+t),color,time); }
    else if (effect.type == Game.LIGHTNING) { java.util.Set<Integer> columns=new java.util.HashSet<>(); for(Game.Point p:effect.path) columns.add(p.x); for(int column:columns){ float x=left+(column+.5f)*cell; int lowSegment=game.height-1; for(Game.Point p:effect.path) if(p.x==column) lowSegment=Math.min(lowSegment,p.y); float bottom=top+(lowSegment+.5f)*cellY; for(int s=0;s<6;s++){ float y1=top+(bottom-top)*s/6,y2=top+(bottom-top)*(s+1)/6; laser(canvas,x+((s%2==0)?-.22f:.22f)*cell,y1,x+((s%2==0)?.22f:-.22f)*cell,y2,cell,t,color); } } }
    else if (effect.type == Game.RAINBOW) { int i=0; for(int row:effect.rows){ int c=new int[]{0xFFFF7AAA,0xFFFFD45A,0xFF79FFC1}[i++%3]; float y=top+(row+.5f)*cellY; laser(canvas,left,y,left+game.width*cell,y,cellY,t,c); } }
    else if (effect.type == Game.MAGNET) { for(int i=0;i<4;i++){ float y=top+((i*.25f+t)%1f)*cellY*game.height; paint.setColor(color); paint.setAlpha((int)(100*Math.sin(t*Math.PI))); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); rect.set(left+cell*.4f,y-cellY,left+cell*(game.width-.4f),y+cellY); canvas.drawArc(rect,0,180,false,paint); } paint.setStyle(Paint.Style.FILL); paint.setAlpha(255); symbol(canvas,Game.MAGNET,left+cell*game.width/2,top+cellY*(game.height-2),cell*.8f,color,time); }
    else if (effect.type == Game.MAGIC) { int target = effect.targetColor > 0 ? COLORS[effect.targetColor] : color; paint.setColor(target); paint.setAlpha((int)(150*Math.sin(t*Math.PI))); for(int y=0;y<game.height;y++) for(int x=0;x<game.width;x++) if(effect.targetColor>0&&game.board[y][x]==effect.targetColor) canvas.drawRoundRect(left+x*cell,top+y*cellY,left+(x+1)*cell,top+(y+1)*cellY,dp(4),dp(4),paint); paint.setAlpha(255); symbol(canvas,Game.MAGIC,left+(effect.cx+.5f)*cell,top+(effect.cy+.5f)*cellY,cell*(.4f+t),target,time); }
    else if (effect.type == Game.BOMB) { float x=left+(effect.cx+.5f)*cell,y=top+(effect.cy+.5f)*cellY,glow=(float)Math.sin(t*Math.PI); paint.setColor(0xFFFF9C75); paint.setAlpha((int)(85*glow)); canvas.drawRoundRect(left+Math.max(0,effect.cx-1)*cell,top+Math.max(0,effect.cy-1)*cellY,left+Math.min(game.width,effect.cx+2)*cell,top+Math.min(game.height,effect.cy+2)*cellY,dp(5),dp(5),paint); paint.setAlpha(255); for(int i=0;i<3;i++){float r=Math.max(0,t-i*.1f)*cell*2; paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2.5f)*(1-t)+dp(.5f)); paint.setColor(i==0?0xFFFFE3A1:0xFFFF7C8B); paint.setAlpha((int)(230*(1-t))); canvas.drawCircle(x,y,r,paint);} paint.setAlpha(255); paint.setStyle(Paint.Style.FILL); }
    else if (effect.type == Game.COLUMN) laser(canvas,left+(effect.cx+.5f)*cell,top,left+(effect.cx+.5f)*cell,top+game.height*cellY,cell,t,color);
    else if (effect.type == Game.ROW) laser(canvas,left,top+(effect.cy+.5f)*cellY,left+game.width*cell,top+(effect.cy+.5f)*cellY,cellY,t,color);
    else for (int row : effect.rows) { float y = top + (row + .5f) * cellY; laser(canvas, left, y, left + game.width * cell, y, cellY, t, color); }
  }
  /**
   * Maps the effect type to its label. Any unmatched type is treated as a line clear, with a
   * special text when exactly four rows were removed and a count otherwise.
   */
  public static String effectLabel(Game.Effect effect) { return effect.type==Game.ICE?"LED · ZPOMALENÍ 15 s":effect.type==Game.LIGHTNING?"BLESK":effect.type==Game.RAINBOW?"DUHOVÁ VLNA":effect.type==Game.MAGNET?"MAGNET":effect.type==Game.MAGIC?"MAGIC BLOCK":effect.type==Game.GRAVITY?"KOSTKY PADAJÍ":effect.type==Game.ROW?"ŘÁDEK VYČIŠTĚN":effect.type==Game.COLUMN?"SLOUPEC VYČIŠTĚN":effect.type==Game.BOMB?"BOMBA 3 × 3":effect.type==Game.PACMAN?"CRAZY PAC\u2011MAN":effect.rows.size()==4?"ČTYŘI ŘÁDKY!":"+ "+effect.rows.size()+" ŘÁDKY"; }
  /**
   * pulse = sin(tπ) rises from 0 to 1 and back over the effect's progress. Three strokes follow: a
   * wide faint glow, a brighter core and a 1dp white centre line. At t = 0.5 the glow has alpha 60
   * and width 0.9 × thickness.
   */
  void laser(Canvas canvas, float x1, float y1, float x2, float y2, float thickness, float t, int color) { float pulse=(float)Math.sin(t*Math.PI); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(color); paint.setAlpha((int)(60*pulse)); paint.setStrokeWidth(thickness*(.2f+pulse*.7f)); canvas.drawLine(x1,y1,x2,y2,paint); paint.setAlpha((int)(230*pulse)); paint.setStrokeWidth(dp(2)+thickness*.07f); canvas.drawLine(x1,y1,x2,y2,paint); paint.setAlpha(255); paint.setColor(0xFFFFFFFF); paint.setStrokeWidth(dp(1)); canvas.drawLine(x1,y1,x2,y2,paint); paint.setStrokeCap(Paint.Cap.BUTT); }
  /**
   * Dims the board and draws a centred card 152dp tall and 86% of the board wide, with texts that
   * differ for game over and pause. Paused with score and lines both 0 shows the first-start hint.
   * Text alignment is reset to LEFT at the end.
   */
  void overlay(Canvas canvas, float left, float top, float right, float bottom, long time) { paint.setColor(0x9D080E1C); canvas.drawRoundRect(left, top, right, bottom, dp(8), dp(8), paint); float w=(right-left)*.86f,x=(left+right)/2,y=(top+bottom)/2; paint.setShader(new android.graphics.LinearGradient(0,y-dp(75),0,y+dp(75),0xFF1D304D,0xFF101C30,android.graphics.Shader.TileMode.CLAMP)); rect.set(x-w/2,y-dp(76),x+w/2,y+dp(76)); canvas.drawRoundRect(rect,dp(18),dp(18),paint); paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1)); paint.setColor(0xFF3D5778); canvas.drawRoundRect(rect,dp(18),dp(18),paint); paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.create("sans-serif",Typeface.BOLD)); paint.setTextSize(Math.min(dp(26),w*.1f)); paint.setColor(game.over?0xFFFFCD57:0xFF58EAD6); canvas.drawText(game.over?"SKVĚLÁ HRA!":"NEON DROP",x,y-dp(22),paint); paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL)); paint.setTextSize(dp(13)); paint.setColor(0xFFC2D2E5); canvas.drawText(game.over?"Tvoje skóre: "+game.score:"Neonové kostky. Bláznivé bonusy.",x,y+dp(7),paint); paint.setColor(0xFF8FA8C3); canvas.drawText(game.over?"Klepni na plochu pro novou hru":(game.score==0&&game.lines==0?"Klepni na plochu a hraj · menu ☰ nahoře":"Klepni na plochu pro pokračování"),x,y+dp(33),paint); paint.setTextAlign(Paint.Align.LEFT); }

  /**
   * Only down and up are acted on: down stores the start point and up classifies the whole
   * gesture. Every event returns true so the view keeps receiving the stream.
   */
  @Override public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction()==MotionEvent.ACTION_DOWN) { touchX=event.getX(); touchY=event.getY(); return true; }
    // While paused or over, only a short tap (under 20dp on both axes) runs onStoppedTap, and
    // swipes are ignored. While busy every gesture is ignored.
    if (event.getAction()==MotionEvent.ACTION_UP) { performClick(); float dx=event.getX()-touchX, dy=event.getY()-touchY; if (game.paused||game.over||game.busy()) { if ((game.paused||game.over)&&onStoppedTap!=null&&Math.abs(dx)<dp(20)&&Math.abs(dy)<dp(20)) onStoppedTap.run(); return true; }
      // Repeats onDraw's geometry to map the tap onto a cell. Only negative indices are filtered
      // here; the upper bound is left to placeSingle. update runs even when the touch moved too
      // far to count as a tap.
      if (game.piece == Game.SINGLE) { float cell=(getWidth()-dp(8))/game.width, size=Math.min(cell,(getHeight()-dp(8))/game.height), top=(getHeight()-game.height*size)/2, x=(event.getX()-dp(4))/cell, y=(event.getY()-top)/size; if (Math.abs(dx)<dp(20)&&Math.abs(dy)<dp(20)&&x>=0&&y>=0) game.placeSingle((int)x,(int)y); update.run(); return true; }
      // The order decides the action. A downward drag over 65dp that is mostly vertical drops. A
      // mostly horizontal drag over 20dp moves round(|dx| / 0.75 cell) steps, clamped to 1..width;
      // a 100px cell and dx = −160 gives 2 steps left. A shorter downward drag soft-drops, and
      // anything else, including upward swipes and taps, rotates.
      if (dy>dp(65)&&dy>Math.abs(dx)) game.drop(); else if (Math.abs(dx)>dp(20)&&Math.abs(dx)>Math.abs(dy)) { float cell=(getWidth()-dp(8))/game.width; int cells=Math.max(1,Math.min(game.width,Math.round(Math.abs(dx)/(cell*.75f)))); for(int i=0;i<cells;i++) game.move(dx<0?-1:1); } else if (dy>dp(20)) game.down(true); else game.rotate(); update.run(); }
    return true;
  }
  /**
   * super.performClick runs the click listener and accessibility event, so the touch handler's
   * call keeps taps visible to accessibility services.
   */
  @Override public boolean performClick() { super.performClick(); return true; }
  /**
   * Index 0 is the empty cell and is never drawn. Board values and Game.colorOf results index into
   * this table.
   */
  public static final int[] COLORS = {0, 0xFF00EAFF, 0xFFFFDB00, 0xFFB56BFF, 0xFF00FF9D, 0xFFFF3388, 0xFF4488FF, 0xFFFF8A00, 0xFFFF333B, 0xFFBAFF00, 0xFF00FFC8, 0xFFFF40ED, 0xFFFFEDB2, 0xFFFFB45C, 0xFF8659FF, 0xFF9FDDFF};
  /**
   * Any type not listed, such as PACMAN, gets the gold fallback.
   */
  static int bonusColor(int type) { return type==Game.SINGLE?0xFF67DDFF:type==Game.ICE?0xFF9DEAFF:type==Game.LIGHTNING?0xFFFFFF80:type==Game.RAINBOW?0xFFFF86DE:type==Game.MAGNET?0xFF79FFC1:type==Game.MAGIC?0xFFF0A6FF:type==Game.ROW?0xFF45E8E0:type==Game.COLUMN?0xFFB59BFF:type==Game.BOMB?0xFFFF7C8B:0xFFFFD45A; }
  /**
   * Position is in cell units and velocity in cells per 800 ms lifetime; born is the frame time
   * the particle was created.
   */
  static final class Particle { float x, y, vx, vy, size; int color; long born; }

  /**
   * Preview of game.next, sharing the Game object with the board view. It redraws only when
   * something invalidates it.
   */
  public static final class NextView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); private final Game game;
    public NextView(Context c, Game g) { super(c); game = g; setContentDescription("Další kostka"); }
    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Bonus pieces are shown as one neon square, 80% of the smaller side and 2px from the top,
      // with a glyph instead of cells.
      if (Game.isBonus(game.next)) {
        float size = Math.min(getWidth(), getHeight()) * .8f, left = (getWidth() - size) / 2f, right = (getWidth() + size) / 2f, bottom = size + 2;
        paint.setShader(neonFill(left, 2, size, size, bonusColor(game.next))); canvas.drawRoundRect(left, 2, right, bottom, 5, 5, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1, size * .06f)); paint.setColor(bonusColor(game.next)); canvas.drawRoundRect(left, 2, right, bottom, 5, 5, paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(bonusColor(game.next)); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(size * .7f); paint.setTextAlign(Paint.Align.CENTER);
        int n = game.next;
        canvas.drawText(n==Game.SINGLE?"\u25aa":n==Game.ICE?"\u2744":n==Game.LIGHTNING?"\u03df":n==Game.RAINBOW?"\u2312":n==Game.MAGNET?"\u222a":n==Game.ROW?"\u2194":n==Game.COLUMN?"\u2195":n==Game.BOMB?"\u25cf":n==Game.MAGIC?"\u2726":"\u25d5", getWidth() / 2f, size * .75f, paint);
        return;
      }
      // The bounding box of rotation 0 is found so the cells can be shifted to start at column and
      // row 0.
      int[][] cells = Game.cellsOf(game.next, 0); int minX = 9, minY = 9, maxX = 0, maxY = 0;
      for (int[] c : cells) { minX = Math.min(minX, c[0]); minY = Math.min(minY, c[1]); maxX = Math.max(maxX, c[0]); maxY = Math.max(maxY, c[1]); }
      int columns = maxX - minX + 1, rows = maxY - minY + 1;
      // Small pieces get a capped cell size so they don't fill the whole preview.
      float preferred = rows <= 2 ? Math.min(getWidth() / 4.5f, getHeight() / 2.5f) : getHeight() / (rows + .2f);
      // Example: 200×100 view and a 4×1 piece. preferred = min(44.4, 40) = 40 and the fit limit is
      // min(44.4, 83.3), so size = 40.
      float size = Math.min(preferred, Math.min(getWidth() / (.5f + columns), getHeight() / (.2f + rows)));
      int color = COLORS[Game.colorOf(game.next)];
      for (int[] c : cells) {
        // Centres the piece's bounding box in the view.
        float x = (getWidth() - columns * size) / 2f + (c[0] - minX) * size, y = (getHeight() - rows * size) / 2f + (c[1] - minY) * size;
        paint.setShader(neonFill(x, y, size, size, color)); canvas.drawRoundRect(x + 1, y + 1, x + size - 1, y + size - 1, 3, 3, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1, size * .06f)); paint.setColor(color); canvas.drawRoundRect(x + 1, y + 1, x + size - 1, y + size - 1, 3, 3, paint); paint.setStyle(Paint.Style.FILL);
      }
    }
  }
}
