/*
 * Unit tests of Game's rules on boards written out as text. game() builds a live 10-column game
 * with a seeded Random, so draws repeat from run to run. HEAP is the shared board for the bonus
 * cases, and fire drops a bonus onto it and runs its effect to the end. The tests cover line
 * scoring, fall speed, the piece bag, each bonus effect, the single-cell piece, rotation kicks,
 * game over, save text checks, size limits and menu bonuses.
 */
package cz.daltabex.blockfall;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import org.junit.Test;

/** The rules that the jobs rest on, on boards built for each case. */
public class GameTest {
  /** A live 10-column game whose board is given row by row: '.' is empty, a hex digit a colour. */
  static Game game(String... rows) {
    // configure runs first because it sizes the board that the rows then fill. paused is cleared
    // so that moves and drops are accepted.
    Game g = new Game(new Random(7)); g.configure(10, rows.length, false); g.paused = false;
    // Hex parsing gives colours 1 to 15, with 'f' as 15.
    for (int y = 0; y < rows.length; y++) for (int x = 0; x < 10; x++) g.board[y][x] = rows[y].charAt(x) == '.' ? 0 : Character.digit(rows[y].charAt(x), 16);
    return g;
  }
  /**
   * Row 4 holds cells in the even columns. Row 5 is full except columns 4 and 9, and row 3 holds a
   * 5 in column 5.
   */
  static final String[] HEAP = {"..........", "..........", "..........", ".....5....", "1.2.3.4.5.", "3333.3333."};
  /** Drops a bonus at the spawn column (4) of HEAP, where it lands on row 3, and runs its effect to the end. */
  static Game.Effect fire(Game g, int type) { assertTrue(g.injectBonus(type)); g.drop(); Game.Effect e = g.effect; assertEquals(type, e.type); assertEquals(3, e.cy); g.tickEffect(e.duration); return e; }

  @Test public void lineClearsScoreByTableTimesLevelAndShiftRowsDown() {
    // Points indexed by the number of rows cleared at once.
    int[] table = {0, 100, 300, 500, 800, 1100};
    for (int n = 1; n <= 5; n++) {
      // lines = 10 makes the level 2. The 7 in row 0 marks where the top row ends up after the
      // shift.
      Game g = game("7.........", "..........", "..........", "..........", "..........", "..........", "..........", ".........."); g.lines = 10;
      for (int y = 8 - n; y < 8; y++) java.util.Arrays.fill(g.board[y], 2);
      // The clear runs as an effect, and no score is given until it ends: 180 ms in, the score is
      // still 0.
      g.clearOrSpawn(); assertEquals(n, g.effect.rows.size()); g.tickEffect(180); assertEquals(0, g.score);
      // With n = 2 the score becomes 300 × 2 = 600, lines becomes 12, and the 7 moves down to row
      // 2.
      g.tickEffect(181); assertNull(g.effect); assertEquals(table[n] * 2, g.score); assertEquals(10 + n, g.lines); assertEquals(7, g.board[n][0]); assertEquals(0, g.board[7][1]);
    }
  }

  @Test public void levelSpeedsTheFallToAFloorAndIceTriplesItWhileItsClockRuns() {
    // The asserted values fit 55 ms less per level: level 13, at 120 lines, gives 800 − 12 × 55 =
    // 140. From there the interval stays at the 100 ms floor.
    Game g = game(HEAP); assertEquals(1, g.level()); assertEquals(800, g.interval());
    g.lines = 19; assertEquals(2, g.level()); assertEquals(745, g.interval());
    g.lines = 120; assertEquals(140, g.interval()); g.lines = 130; assertEquals(100, g.interval()); g.lines = 500; assertEquals(100, g.interval());
    // Ice triples the interval, 3 × 800 = 2400.
    g.lines = 0; g.iceRemainingMs = 1000; assertEquals(2400, g.interval());
    // The ice clock stands still while the game is paused.
    g.paused = true; g.tickClock(400); assertEquals(1000, g.iceRemainingMs);
    // 600 minus 900 stops at 0 rather than going negative.
    g.paused = false; g.tickClock(400); assertEquals(600, g.iceRemainingMs); g.tickClock(900); assertEquals(0, g.iceRemainingMs); assertEquals(800, g.interval());
  }

  @Test public void bagHoldsEachRegularTypeOnceAndBonusesComeAfterTheirGap() {
    Game g = game(HEAP);
    for (boolean extended : new boolean[]{false, true}) {
      // Emptying the bag first means the following draws all come from one fresh bag.
      g.configure(10, 6, extended); while (!bag(g).isEmpty()) g.drawRegular();
      Set<Integer> drawn = new HashSet<>(); for (int i = 0; i < g.regularSet().size(); i++) drawn.add(g.drawRegular());
      // 7 regular types, or 15 with extended pieces; LAST_EXTENDED shows up only in the extended
      // set.
      assertEquals(extended ? 15 : 7, drawn.size()); assertTrue(bag(g).isEmpty()); assertEquals(extended, drawn.contains(Game.LAST_EXTENDED));
    }
    for (int level : new int[]{1, 3}) {
      // lines (level − 1) × 10 sets the level: 20 lines give level 3.
      g.lines = (level - 1) * 10; int gap = 0, bonus = 0;
      // Bonuses come every 14 + level to 19 + level draws, so 15 to 20 draws at level 1 and 17 to
      // 22 at level 3.
      for (int draws = 1; draws <= 200; draws++) if (Game.isBonus(g.draw())) { if (bonus > 0) { gap = draws - bonus; assertTrue(gap >= 14 + level && gap <= 19 + level); } bonus = draws; }
      // A nonzero gap proves that at least two bonuses came in 200 draws.
      assertTrue(gap > 0);
    }
  }

  /**
   * The bag is field 14 of the save text. Limit −1 keeps trailing empty fields, so the index still
   * holds when they are blank.
   */
  static String bag(Game g) { return g.save().split(",", -1)[14]; }

  @Test public void bonusEffectsClearTheirCellsAndScorePerCell() {
    // The 6 is what each bonus drop here scores before its effect, as the MAGNET and ICE cases
    // show with nothing removed. The row clear adds 100 for one line plus 20 for the single other
    // cell in row 3.
    Game g = game(HEAP); Game.Effect e = fire(g, Game.ROW); assertEquals(1, e.removed.size()); assertEquals(1, g.lines); assertEquals(6 + 100 + 20, g.score);
    // The 3 from board[4][4] settles into the gap at board[5][4].
    g.settleEffect(); assertEquals(0, g.rowCount(3)); assertEquals(3, g.board[5][4]); assertEquals(0, g.board[4][4]);
    g = game(HEAP); e = fire(g, Game.COLUMN); assertEquals(1, e.removed.size()); assertEquals(26, g.score); assertEquals(0, g.board[4][4]);
    // A 3 × 3 square around column 4, row 3 takes the 5 at (5,3) and the 3 at (4,4): 6 + 2 × 20 =
    // 46. Column 2 lies outside it.
    g = game(HEAP); e = fire(g, Game.BOMB); assertEquals(2, e.removed.size()); assertEquals(46, g.score); assertEquals(0, g.board[3][5]); assertEquals(2, g.board[4][2]);
    // All nine 3s, eight in row 5 and one in row 4: 6 + 9 × 20 = 186.
    g = game(HEAP); e = fire(g, Game.MAGIC); assertEquals(3, e.targetColor); assertEquals(9, e.removed.size()); assertEquals(186, g.score);
    g.settleEffect(); for (int[] row : g.board) for (int value : row) assertNotEquals(3, value);
    g = game(HEAP); e = fire(g, Game.LIGHTNING); Set<Integer> columns = new HashSet<>(); for (Game.Point p : e.path) columns.add(p.x);
    assertEquals(Set.of(5, 0, 2), columns); assertEquals(6, e.removed.size()); assertEquals(126, g.score);
    // Three rows holding 8 + 5 + 1 = 14 cells score 20 each, with no per-line bonus.
    g = game(HEAP); e = fire(g, Game.RAINBOW); assertEquals(java.util.List.of(5, 4, 3), e.rows); assertEquals(3, g.lines); assertEquals(6 + 14 * 20, g.score);
    g.settleEffect(); for (int y = 0; y < 6; y++) assertEquals(0, g.rowCount(y));
    // Nothing is removed. Settling moves the 5 down from row 3 into the gap at row 4.
    g = game(HEAP); e = fire(g, Game.MAGNET); assertEquals(0, e.removed.size()); g.settleEffect(); assertEquals(5, g.board[4][5]); assertEquals(3, g.board[5][4]); assertEquals(6, g.score);
    // Ice only starts the 15 s clock and leaves no running effect.
    g = game(HEAP); e = fire(g, Game.ICE); assertEquals(15_000, g.iceRemainingMs); assertNull(g.effect); assertEquals(5, g.board[3][5]); assertEquals(6, g.score);
    // Stopping 1 ms before the end keeps the effect around for inspection.
    g = game(HEAP); assertTrue(g.injectBonus(Game.PACMAN)); g.drop(); e = g.effect; g.tickEffect(e.duration - 1);
    // Each cell eaten scores 25.
    assertEquals(5, e.path.get(e.path.size() - 1).y); assertFalse(e.removed.isEmpty()); assertEquals(6 + 25 * e.removed.size(), g.score);
    for (Game.Cell c : e.removed) { assertEquals(0, g.board[c.y][c.x]); assertTrue(e.path.stream().anyMatch(p -> p.x == c.x && p.y == c.y)); }
  }

  @Test public void singleTargetsGapsInPartlyFilledRowsAndIsPlacedThere() {
    // Row 4 is full except column 8, and row 3 holds a single cell, so both rows are partly
    // filled.
    Game g = game("..........", "..........", "..........", "1.........", "11111111.1", "..........");
    assertTrue(g.injectBonus(Game.SINGLE)); assertEquals(8, g.x); assertEquals(4, g.y);
    // Only empty cells in partly filled rows are targets: (0,3) is occupied, and row 5 is empty.
    assertFalse(g.singleTarget(0, 3)); assertFalse(g.singleTarget(5, 5)); assertTrue(g.singleTarget(1, 3));
    // Moving steps from target to target rather than column by column.
    assertTrue(g.move(1)); assertEquals(1, g.x); assertEquals(3, g.y); assertTrue(g.move(-1)); assertEquals(8, g.x);
    assertFalse(g.down(false)); assertTrue(g.down(true)); assertEquals(3, g.y); assertEquals(8, g.x);
    // Off-target placement is refused. A placed single leaves an effect of type −1.
    assertFalse(g.placeSingle(5, 5)); assertTrue(g.placeSingle(8, 4)); assertEquals(1, g.board[4][8]); assertEquals(-1, g.effect.type);
    // With no partly filled row, a queued SINGLE spawns as a regular piece and injection is
    // refused.
    g = game(HEAP); g.board[3][5] = 0; g.board[4] = new int[10]; java.util.Arrays.fill(g.board[5], 1); g.next = Game.SINGLE; g.spawn();
    assertFalse(Game.isBonus(g.piece)); assertFalse(g.injectBonus(Game.SINGLE));
  }

  @Test public void rotationKicksSidewaysThenUpwardAndFailsWhenNothingFits() {
    Game g = game("..........", "..........", "..........", "..........", "..........", "..........");
    // Rotating near the right wall kicks the piece one column left.
    g.piece = 0; g.rotation = 1; g.x = 7; g.y = 0; assertTrue(g.rotate()); assertEquals(2, g.rotation); assertEquals(6, g.x);
    g = game("..........", "..........", "..........", "..........", "11111.1111", "..........");
    // A blocked rotation kicks the piece up one row.
    g.piece = 0; g.rotation = 1; g.x = 3; g.y = 2; assertTrue(g.rotate()); assertEquals(3, g.x); assertEquals(1, g.y);
    g = game("..........", "11111.1111", "11111.1111", "11111.1111", "11111.1111", "..........");
    // A failed rotation keeps the old rotation.
    g.piece = 0; g.rotation = 1; g.x = 3; g.y = 1; assertFalse(g.rotate()); assertEquals(1, g.rotation);
  }

  @Test public void spawnOntoTheStackEndsTheGameAndStopsPlay() {
    // Rows 0 and 1 are full except column 9, so the spawn overlaps them.
    Game g = game("1.........", "1.........", "1.........", "1.........", "1.........", "1........."); g.board[1] = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0};
    g.board[0] = g.board[1].clone(); g.spawn(); assertTrue(g.over);
    assertFalse(g.move(1)); assertFalse(g.rotate()); assertFalse(g.down(true)); assertFalse(g.canUseMenuBonus(Game.BOMB));
    g.newGame(); assertFalse(g.over); assertEquals(0, g.rowCount(0));
  }

  @Test public void saveRestoresTheSameGameAndRejectsBadText() {
    Game g = game(HEAP); g.configure(20, 8, true); g.board[7][3] = 15; g.score = 42; g.lines = 3; g.useMenuBonus(Game.BOMB); g.iceRemainingMs = 900; g.drawRegular();
    // A round trip gives the same text, and a restored game is always paused.
    String text = g.save(); Game copy = new Game(new Random(1)); assertTrue(copy.restore(text)); assertEquals(text, copy.save()); assertTrue(copy.paused);
    assertEquals(20, copy.width); assertTrue(copy.extended); assertTrue(copy.menuBonusUsed(Game.BOMB)); assertEquals(15, copy.board[7][3]);
    // A shorter text with a 60-cell board and none of the later fields still restores.
    String old = "2,6,2,3,4,0,0,10,1,0,5," + "0".repeat(50) + "1234567000,64";
    assertTrue(copy.restore(old)); assertEquals(10, copy.width); assertEquals(6, copy.height); assertEquals(7, copy.board[5][6]); assertEquals(2, copy.piece); assertEquals(6, copy.drawRegular());
    String[] fields = text.split(",", -1); String saved = copy.save();
    // Each variant changes one field or the field count and must be refused, leaving the copy
    // exactly as it was.
    for (String bad : new String[]{text + ",0", set(fields, 13, "g" + fields[13].substring(1)), set(fields, 13, fields[13] + "0"), set(fields, 14, "1.1"),
        set(fields, 17, String.valueOf(15 + Integer.parseInt(fields[18]))), set(fields, 18, "6"), set(fields, 16, "15001"), set(fields, 8, "-1"), set(fields, 1, "15"), set(fields, 15, "2")})
      { assertFalse(bad, copy.restore(bad)); assertEquals(saved, copy.save()); }
  }
  /**
   * Copies the fields, so each variant changes only its own field.
   */
  static String set(String[] fields, int index, String value) { String[] copy = fields.clone(); copy[index] = value; return String.join(",", copy); }

  @Test public void configureAcceptsOnlyTenOrTwentyColumnsAndSixToFortyEightRows() {
    Game g = game(HEAP);
    // 15 columns, 5 rows and 49 rows are each refused.
    for (int[] bad : new int[][]{{15, 20}, {10, 5}, {20, 49}}) try { g.configure(bad[0], bad[1], false); fail(); } catch (IllegalArgumentException expected) {}
    // 48 rows is the upper bound that is still accepted.
    assertEquals(6, g.height); g.resizeNewBoard(48); assertEquals(48, g.board.length);
  }

  @Test public void menuBonusIsUsedOnceAGameAndNeedsRoom() {
    Game g = game(HEAP); int next = g.next;
    // A menu bonus replaces the current piece and leaves the next one unchanged.
    assertTrue(g.canUseMenuBonus(Game.SINGLE)); assertTrue(g.useMenuBonus(Game.COLUMN)); assertEquals(Game.COLUMN, g.piece); assertEquals(next, g.next);
    assertFalse(g.useMenuBonus(Game.COLUMN)); assertFalse(g.canUseMenuBonus(Game.COLUMN)); assertFalse(g.canUseMenuBonus(3));
    // An occupied cell at (4,0) blocks the ROW bonus.
    g.board[0][4] = 1; assertFalse(g.canUseMenuBonus(Game.ROW)); g.board[0][4] = 0; assertTrue(g.canUseMenuBonus(Game.ROW));
    g.drop(); assertFalse(g.canUseMenuBonus(Game.ROW));
    // A new game clears the used bonuses. SINGLE stays refused because the new board has no partly
    // filled row.
    g.newGame(); assertTrue(g.canUseMenuBonus(Game.COLUMN)); assertFalse(g.canUseMenuBonus(Game.SINGLE));
  }
}
