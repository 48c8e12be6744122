/*
 * Runs a falling-block puzzle on a grid of color codes where 0 is empty. A current and a next
 * piece come from a shuffled bag, and bonus pieces are mixed in after a random number of draws.
 * Regular pieces are written into the board when they lock. A bonus piece instead starts an Effect
 * that tickEffect advances by elapsed time: it commits its board change partway through, then
 * chains into gravity, a line-clear effect and finally spawn. While an effect is set, busy() holds
 * off the input methods. save settles any running effect first, so the saved text never holds one.
 */
package cz.daltabex.blockfall;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Deterministická logika hry blokfall. Žádné jiné závislosti než JDK. */
public final class Game {
    /**
     * Only 10 or 20 columns are accepted by configure and restore; HEIGHT is just the row count
     * before configure is called.
     */
    public static final int DEFAULT_WIDTH = 10;
    public static final int HEIGHT = 20;
    /**
     * Inclusive bounds on board rows, checked by configure and restore.
     */
    public static final int MIN_ROWS = 6;
    public static final int MAX_ROWS = 48;
    public static final int BONUS_INTERVAL = 15;

    /**
     * Bonus codes are 7–10 and 19–24, regular shapes are 0–6 and extended shapes 11–18; GRAVITY
     * (-2) and -1 occur here only as Effect types, never as pieces.
     */
    public static final int PACMAN = 10, BOMB = 9, COLUMN = 8, ROW = 7;
    public static final int MAGIC = 19, ICE = 20, LIGHTNING = 21, RAINBOW = 22, MAGNET = 23, SINGLE = 24, GRAVITY = -2;
    public static final int FIRST_EXTENDED = 11, LAST_EXTENDED = 18;
    /**
     * Pool from which draw picks a bonus uniformly; restore also builds the allowed menu bitmask
     * from it.
     */
    public static final int[] BONUS_TYPES =
        new int[]{ROW, COLUMN, BOMB, PACMAN, MAGIC, ICE, LIGHTNING, RAINBOW, MAGNET, SINGLE};

    /**
     * Each entry is the box size followed by x,y cell pairs inside that box, indexed by piece
     * type; the null slots are the bonus codes 7–10, which cellsOf and boxOf handle before
     * indexing.
     */
    static final int[][] SHAPES = {
        {4, 0,1, 1,1, 2,1, 3,1}, // I
        {4, 1,0, 2,0, 1,1, 2,1}, // O
        {4, 1,0, 0,1, 1,1, 2,1}, // T
        {4, 1,0, 2,0, 0,1, 1,1}, // S
        {4, 0,0, 1,0, 1,1, 2,1}, // Z
        {4, 0,0, 0,1, 1,1, 2,1}, // J
        {4, 2,0, 0,1, 1,1, 2,1}, // L
        null, null, null, null,
        {3, 0,1, 1,1, 2,1}, // I3
        {2, 0,0, 0,1, 1,1}, // malé L
        {3, 1,0, 0,1, 1,1, 2,1, 1,2},    // plus
        {3, 0,0, 2,0, 0,1, 1,1, 2,1},    // U
        {3, 0,0, 0,1, 0,2, 1,2, 2,2},    // V
        {3, 0,0, 1,0, 2,0, 1,1, 1,2},    // T5
        {3, 0,0, 0,1, 1,1, 1,2, 2,2},    // W
        {3, 0,0, 1,0, 1,1, 1,2, 2,2},    // Z5
    };
    /**
     * The board is indexed board[row][column] with row 0 at the top, and each cell holds a color
     * from colorOf or 0 for empty.
     */
    public int width = DEFAULT_WIDTH, height = HEIGHT;
    public boolean extended;
    public int[][] board;
    /**
     * x and y place the top-left of the piece's box on the board and rotation counts quarter turns
     * 0–3; for SINGLE, x and y are the selected cell itself.
     */
    public int piece, next, x, y, rotation;
    /**
     * pieceSerial rises on every spawn, injection and restore, so a changed value marks a new
     * current piece.
     */
    public int score, lines, drawCount, pieceSerial;
    public boolean over, paused = true;
    public Effect effect;
    /**
     * Record of the last lock or single placement; landingSerial rises by one each time.
     */
    public int landingX, landingY, landingPiece, landingSerial;
    public int[][] landingCells = new int[0][];
    /**
     * While above zero, interval() triples the fall delay.
     */
    public long iceRemainingMs;
    /**
     * Regular piece types left from the current shuffle; bonuses are never put in it.
     */
    private final ArrayDeque<Integer> bag = new ArrayDeque<>();
    private final Random random;
    /**
     * drawsSinceBonus counts draws since the last bonus and bonusExtra (0–5) is the random extra
     * wait; menuBonusesUsed has bit 1<<type set for each menu bonus taken this game.
     */
    private int drawsSinceBonus, bonusExtra, menuBonusesUsed;
    /**
     * True only inside settleEffect, where it silences sound.
     */
    private boolean settling;
    public SoundListener soundListener;

    private void sound(String type) {
        if (!settling && soundListener != null) soundListener.play(type);
    }

    public interface SoundListener {
        void play(String type);
    }

    /**
     * Draws needed before a bonus, before bonusExtra is added: 15 at level 1, 16 at level 2.
     */
    public int minimumBonusGap() {
        return 14 + level();
    }

    /**
     * Ice runs down only while play is live, and clamps at zero.
     */
    public void tickClock(long elapsedMs) {
        if (!paused && !over && elapsedMs > 0)
            iceRemainingMs = Math.max(0L, iceRemainingMs - elapsedMs);
    }

    /**
     * Side of the square box a piece rotates in; bonuses occupy one cell.
     */
    static int boxOf(int type) {
        return isBonus(type) ? 1 : SHAPES[type][0];
    }

    /**
     * Types 0–6, plus 11–18 when extended is set; built fresh for each refill.
     */
    List<Integer> regularSet() {
        List<Integer> set = new ArrayList<>();
        for (int i = 0; i < 7; i++) set.add(i);
        if (extended) for (int i = FIRST_EXTENDED; i <= LAST_EXTENDED; i++) set.add(i);
        return set;
    }
    /**
     * Refills with one shuffled copy of the regular set when empty, so each refill holds every
     * regular type exactly once.
     */
    int drawRegular() {
        if (bag.isEmpty()) {
            List<Integer> set = regularSet();
            Collections.shuffle(set, random);
            bag.addAll(set);
        }
        return bag.removeFirst();
    }
    /**
     * A default-size board is allocated first because newGame clears the existing array; passing a
     * seeded Random makes the draw order repeatable.
     */
    public Game(Random random) {
        board = new int[HEIGHT][DEFAULT_WIDTH];
        this.random = random;
        newGame();
    }
    public Game() {
        this(new Random());
    }

    /**
     * Every draw counts toward the gap; once the count reaches minimumBonusGap()+bonusExtra, the
     * counter resets, a new extra of 0–5 is rolled and a random bonus is returned instead of a bag
     * piece. At level 1 with extra 3, the 18th draw is a bonus.
     */
    int draw() {
        drawCount++;
        if (++drawsSinceBonus >= minimumBonusGap() + bonusExtra) {
            drawsSinceBonus = 0; bonusExtra = random.nextInt(6);
            return BONUS_TYPES[random.nextInt(BONUS_TYPES.length)];
        }
        return drawRegular();
    }

    /**
     * Replaces the board with a fresh array of the new size and starts a new game, so any game in
     * progress is lost.
     */
    public void configure(int columns, int rows, boolean extended) {
        if (columns != DEFAULT_WIDTH && columns != 20)
            throw new IllegalArgumentException("10 or 20 columns");
        if (rows < MIN_ROWS || rows > MAX_ROWS)
            throw new IllegalArgumentException("6–48 rows");
        width = columns;
        height = rows;
        this.extended = extended;
        board = new int[height][width];
        newGame();
    }

    public void resizeNewBoard(int rows) {
        configure(width, rows, extended);
    }

    /**
     * Resets score and bonus counters and leaves the game paused; next is drawn before spawn so
     * spawn can move it into piece and draw a new next. pieceSerial keeps counting.
     */
    public void newGame() {
        for (int[] row : board) Arrays.fill(row, 0);
        bag.clear(); effect = null; iceRemainingMs = 0;
        drawsSinceBonus = 0; bonusExtra = random.nextInt(6); menuBonusesUsed = 0; lines = 0; score = 0; drawCount = 0;
        over = false; paused = true; next = draw(); spawn(); landingCells = new int[0][];
    }

    int spawnX(int type) {
        return isBonus(type) ? width / 2 - 1 : (width - boxOf(type)) / 2;
    }
    /**
     * A SINGLE with no partly filled row to aim at is swapped for a bag piece; the game ends if
     * the new piece overlaps the stack at spawn.
     */
    void spawn() {
        piece = next; next = draw(); x = spawnX(piece); y = 0; rotation = 0; pieceSerial++;
        if (piece == SINGLE) {
            if (hasSingleTarget()) positionSingle(); else { piece = drawRegular(); x = spawnX(piece); }
        }
        if (!fits(x, y, rotation)) over = true;
    }
    public boolean busy() {
        return effect != null;
    }
    /**
     * Fall delay in milliseconds: 800 at level 1, 580 at level 5, never below 100 (from level 14
     * on), and tripled while ice remains.
     */
    public int interval() {
        return Math.max(100, 800 - (level() - 1) * 55) * (iceRemainingMs > 0 ? 3 : 1);
    }
    /**
     * Every 10 cleared lines raise the level by one.
     */
    public int level() {
        return lines / 10 + 1;
    }
    public int[][] cells(int rotation) {
        return cellsOf(piece, rotation);
    }

    public static int[][] cellsOf(int type, int rotation) {
        if (isBonus(type)) return new int[][]{{0, 0}};
        int[] shape = SHAPES[type];
        int size = shape[0];
        int count = (shape.length - 1) / 2;
        int[][] result = new int[count][2];
        for (int i = 0; i < count; i++) {
            int px = shape[1 + i * 2], py = shape[2 + i * 2];
            if (type != 1) for (int r = 0; r < (rotation & 3); r++) {
                int old = px;
                px = size - 1 - py;
                py = old;
            }
            result[i][0] = px;
            result[i][1] = py;
        }
        return result;
    }
    /**
     * A position fits only when every cell is on the board and on an empty cell.
     */
    public boolean fits(int px, int py, int rotation) {
        for (int[] cell : cells(rotation)) {
            int cx = cell[0] + px, cy = cell[1] + py;
            if (cx < 0 || cx >= width || cy >= height || cy < 0) return false;
            if (board[cy][cx] != 0) return false;
        }
        return true;
    }
    /**
     * Gate for ordinary controls; a SINGLE is steered through its own methods instead.
     */
    boolean ready() {
        return !paused && !over && !busy() && piece != SINGLE;
    }
    /**
     * For a SINGLE, moving steps the selection to the next or previous target cell.
     */
    public boolean move(int dx) {
        if (piece == SINGLE) return selectSingle(dx);
        if (!ready()) return false;
        if (fits(x + dx, y, rotation)) {
            x += dx; sound("move"); return true;
        }
        return false;
    }
    /**
     * Tries the quarter turn at 15 offsets: in place, then one and two rows up, each time checking
     * horizontal shifts 0, -1, 1, -2, 2 in that order; the first fit is taken.
     */
    public boolean rotate() {
        if (piece == SINGLE) return selectSingle(1);
        if (!ready() || isBonus(piece)) return false;
        int target = (rotation + 1) % 4;
        for (int kick : new int[]{0, -1, -2}) {
            for (int horizontal : new int[]{0, -1, 1, -2, 2}) {
                if (fits(x + horizontal, y + kick, target)) {
                    x += horizontal;
                    y += kick;
                    rotation = target;
                    sound("rotate");
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * When the piece can't go lower it is locked and false is returned; a soft drop (awardPoint)
     * scores one per row. For a SINGLE, down(true) jumps to another target row and down(false)
     * returns false.
     */
    public boolean down(boolean awardPoint) {
        if (piece == SINGLE) return awardPoint && selectSingleRow();
        if (!ready()) return false;
        if (fits(x, y + 1, rotation)) {
            y++;
            if (awardPoint) { score++; sound("move"); }
            return true;
        }
        lock();
        return false;
    }
    /**
     * Lowest row the piece reaches by falling straight down from y.
     */
    public int ghostY() {
        int result = y;
        while (fits(x, result + 1, rotation)) result++;
        return result;
    }
    /**
     * Hard drop scores two per row fallen, then locks; for a SINGLE it places the cell at the
     * current selection.
     */
    public void drop() {
        if (piece == SINGLE) { placeSingle(x, y); return; }
        if (!ready()) return;
        int target = ghostY();
        score += (target - y) * 2;
        y = target;
        lock();
    }

    /** Vrátí, zda je řádek zaplněný. */
    boolean full(int row) {
        for (int value : board[row]) if (value == 0) return false; return true;
    }
    /**
     * Regular pieces are written into the board, then clearOrSpawn follows. Bonuses are not
     * written but become an Effect at the landing cell, prepared per type. Pacman gets 65 ms per
     * path step, so a 40-step path runs 2665 ms.
     */
    void lock() {
        sound("land");
        landingX = x; landingY = y; landingPiece = piece; landingCells = cells(rotation); landingSerial++;
        if (isBonus(piece)) {
            effect = new Effect(piece, x, y, piece == PACMAN ? 1 : 650);
            // Magic takes the color directly under it, or 0 on the bottom row, which later removes
            // nothing.
            if (piece == MAGIC) effect.targetColor = y + 1 < height ? board[y + 1][x] : 0;
            if (piece == LIGHTNING) makeLightning(effect);
            if (piece == RAINBOW) selectRainbow(effect);
            if (piece == PACMAN) {
                makePath(effect);
                effect.duration = (effect.path.size() + 1) * 65L;
            }
            return;
        }
        for (int[] cell : cells(rotation)) board[y + cell[1]][x + cell[0]] = colorOf(piece);
        clearOrSpawn();
    }
    /**
     * The sort puts the columns with the highest stacks first, and ties keep left-to-right order
     * because List.sort is stable. Up to four filled cells from the top of each of the first three
     * columns go into the path.
     */
    void makeLightning(Effect effect) {
        List<Integer> columns = new ArrayList<>();
        for (int i = 0; i < width; i++) columns.add(i);
        columns.sort((a, b) -> Integer.compare(topCell(a), topCell(b)));
        for (int i = 0; i < Math.min(3, columns.size()); i++) {
            int column = columns.get(i), hits = 0;
            for (int row = 0; row < height && hits < 4; row++) {
                if (board[row][column] != 0) {
                    effect.path.add(new Point(column, row));
                    hits++;
                }
            }
        }
    }

    int topCell(int column) {
        for (int row = 0; row < height; row++) if (board[row][column] != 0) return row;
        return height;
    }

    /**
     * Rows are gathered bottom-up and then ordered by filled count, highest first, so among equal
     * counts the lower row wins; the top three become the effect's rows.
     */
    void selectRainbow(Effect effect) {
        List<Integer> rows = new ArrayList<>();
        for (int row = height - 1; row >= 0; row--) if (rowCount(row) > 0) rows.add(row);
        rows.sort((a, b) -> Integer.compare(rowCount(b), rowCount(a)));
        effect.rows.addAll(rows.subList(0, Math.min(3, rows.size())));
    }

    int rowCount(int row) {
        int result = 0;
        for (int value : board[row]) if (value != 0) result++;
        return result;
    }

    /**
     * Builds a random walk from a random top cell down to the bottom row. Each row gets 1–5
     * sideways steps that bounce off the walls: at x 9 of width 10 heading right, the step goes to
     * 8. Then comes an occasional detour one row up and back, and a step down. Cells may repeat;
     * remove skips empty ones.
     */
    void makePath(Effect effect) {
        int px = random.nextInt(width), py = 0;
        effect.path.add(new Point(px, py));
        while (py < height) {
            int direction = random.nextBoolean() ? 1 : -1;
            for (int i = 0, n = random.nextInt(5) + 1; i < n; i++) {
                int next = px + direction;
                if (next < 0 || next >= width) direction = -direction;
                px += direction;
                effect.path.add(new Point(px, py));
            }
            if (py > 0 && random.nextInt(4) == 0) {
                effect.path.add(new Point(px, py - 1));
                // At a wall the detour steps inward; elsewhere it picks a side at random.
                px += px == 0 ? 1 : px == width - 1 ? -1 : random.nextBoolean() ? 1 : -1;
                effect.path.add(new Point(px, py - 1));
                effect.path.add(new Point(px, py));
            }
            py++;
            if (py < height) effect.path.add(new Point(px, py));
        }
    }
    /**
     * Out-of-range cells are ignored, so a bomb at the edge needs no clipping; each removal is
     * logged with the effect's elapsed time.
     */
    void remove(Effect effect, int cx, int cy) {
        if (cx < 0 || cx >= width || cy < 0 || cy >= height) return;
        int color = board[cy][cx];
        if (color != 0) {
            effect.removed.add(new Cell(cx, cy, color, effect.elapsed));
            board[cy][cx] = 0;
        }
    }

    /**
     * Applies an effect's board change once; the committed flag makes later calls return at once.
     */
    void commit(Effect effect) {
        if (effect.committed) return;
        effect.committed = true;
        sound(effect.type == BOMB ? "bomb" : effect.type == MAGIC ? "magic"
                : effect.type == ICE ? "ice" : effect.type == LIGHTNING ? "lightning"
                : effect.type == RAINBOW ? "rainbow" : effect.type == MAGNET ? "magnet" : "clear");
        // Cells removed before this point don't count toward the bonus score at the end.
        int before = effect.removed.size();
        if (effect.type == ICE) {
            // Ice changes no cells and scores nothing; it only starts 15 seconds of slower
            // falling.
            iceRemainingMs = 15_000L;
            return;
        } else if (effect.type == LIGHTNING) {
            for (Point point : effect.path) remove(effect, point.x, point.y);
        } else if (effect.type == ROW) {
            for (int cx = 0; cx < width; cx++) remove(effect, cx, effect.cy);
            // The row bonus shifts everything above the cleared row down by one and counts as a
            // line, on top of the per-cell bonus score.
            for (int row = effect.cy; row > 0; row--) System.arraycopy(board[row - 1], 0, board[row], 0, width);
            Arrays.fill(board[0], 0); lines++; score += 100 * level();
        } else if (effect.type == COLUMN) for (int row = 0; row < height; row++) remove(effect, effect.cx, row);
        else if (effect.type == MAGIC) {
            if (effect.targetColor != 0) {
                for (int r = 0; r < height; r++)
                    for (int cx = 0; cx < width; cx++)
                        if (board[r][cx] == effect.targetColor)
                            remove(effect, cx, r);
            }
        } else if (effect.type == BOMB) for (int r = effect.cy - 1; r <= effect.cy + 1; r++)
            for (int cx = effect.cx - 1; cx <= effect.cx + 1; cx++) remove(effect, cx, r);
        else if (effect.type == RAINBOW || effect.type == -1) {
            for (int removedRow : effect.rows)
                for (int cx = 0; cx < width; cx++) remove(effect, cx, removedRow);
            int target = height - 1;
            for (int source = height - 1; source >= 0; source--) if (!effect.rows.contains(source)) {
                System.arraycopy(board[source], 0, board[target], 0, width);
                target--;
            }
            while (target >= 0) Arrays.fill(board[target--], 0);
            int cleared = effect.rows.size();
            // Only a line clear uses this table, at the level before these lines are added. 1–4
            // rows give 100, 300, 500, 800, and each row beyond four adds 300, so 6 rows at level
            // 2 earn 2800.
            if (effect.type == -1) score += (cleared <= 4 ? new int[]{0, 100, 300, 500, 800}[cleared]
                    : 800 + (cleared - 4) * 300) * level();
            lines += cleared;
        }
        // Bonuses earn 20 per removed cell per level, so a bomb emptying 5 cells at level 1 earns
        // 100.
        if (isBonus(effect.type)) score += (effect.removed.size() - before) * 20 * level();
    }
    /**
     * Advances the effect by elapsed time, clamped to its duration. Pacman eats path cells as
     * their time comes, 25 points per level for each full one. Other effects except gravity commit
     * once 52% done. At the end any uncommitted effect commits; bonuses other than ice go on to
     * gravity, while ice, gravity and line clears go to clearOrSpawn.
     */
    public void tickEffect(long elapsedMs) {
        if (paused) return;
        Effect effect = this.effect;
        if (effect != null && elapsedMs > 0) {
            effect.elapsed = Math.min(effect.duration, effect.elapsed + elapsedMs);
            if (effect.type == PACMAN) {
                // Step i of the path is due at 65*i ms, so at 200 ms steps 0–3 are eaten.
                int reached = Math.min(effect.path.size(), (int) (effect.elapsed / 65) + 1);
                while (effect.cursor < reached) {
                    Point point = effect.path.get(effect.cursor++);
                    int before = effect.removed.size();
                    remove(effect, point.x, point.y);
                    if (effect.removed.size() > before) {
                        score += 25 * level(); sound("pacman");
                    }
                }
            } else if (effect.type != GRAVITY && effect.progress() >= .52f) {
                commit(effect);
            }
            if (effect.elapsed >= effect.duration) {
                if (effect.type != PACMAN && effect.type != GRAVITY) commit(effect);
                this.effect = null;
                // Uses the local reference, since this.effect was just cleared.
                if (isBonus(effect.type) && effect.type != ICE) gravityOrResolve();
                else clearOrSpawn();
            }
        }
    }
    /**
     * Drops every cell straight down in its column, closing all gaps on the board at once; the
     * GRAVITY effect only carries the falls for display, and if nothing moves the game goes
     * straight to clearOrSpawn. The duration grows 30 ms per row of the longest fall, from 260 up
     * to 700: a 5-row fall gives 410.
     */
    void gravityOrResolve() {
        Effect gravity = new Effect(GRAVITY, 0, 0, 400);
        int maximumDistance = 0;
        for (int columnIndex = 0; columnIndex < width; columnIndex++) {
            int targetRow = height - 1;
            for (int row = height - 1; row >= 0; row--) {
                int value = board[row][columnIndex];
                if (value == 0) continue;
                if (row != targetRow) {
                    gravity.falls.add(new Fall(columnIndex, row, targetRow, value));
                    maximumDistance = Math.max(maximumDistance, targetRow - row);
                }
                board[targetRow--][columnIndex] = value;
            }
            while (targetRow >= 0) board[targetRow--][columnIndex] = 0;
        }
        if (gravity.falls.isEmpty()) clearOrSpawn();
        else { gravity.duration = Math.min(700, 260 + maximumDistance * 30); effect = gravity; }
    }
    /**
     * Gathers every full row into a line-clear effect; when it ends, tickEffect calls this again,
     * so new full rows are handled before the next spawn.
     */
    void clearOrSpawn() {
        Effect removed = new Effect(-1, 0, 0, 360);
        for (int row = 0; row < height; row++) if (full(row)) removed.rows.add(row);
        if (removed.rows.isEmpty()) spawn(); else effect = removed;
    }

    /**
     * Runs the effect chain to completion at once, with sounds muted, by ticking past each
     * effect's duration. A chain may pass through several effects, so it allows height*3+10 ticks
     * before throwing. The previous paused and settling values are restored even then.
     */
    public void settleEffect() {
        boolean wasPaused = paused;
        boolean wasSettling = settling;
        paused = false;
        settling = true;
        try {
            int ticks = height * 3 + 10;
            while (effect != null && ticks-- > 0) tickEffect(effect.duration + 1L);
            if (effect != null) throw new IllegalStateException("Effect did not settle");
        } finally {
            paused = wasPaused;
            settling = wasSettling;
        }
    }

    /**
     * Types fit in an int bitmask because the largest code is 24.
     */
    public boolean menuBonusUsed(int type) {
        return isBonus(type) && (menuBonusesUsed & 1 << type) != 0;
    }

    /** Bonus z nabídky lze použít jen jednou za hru a jen tehdy, když je pro něj místo. */
    public boolean canUseMenuBonus(int type) {
        // The spawn cell in the top row must be empty, except for SINGLE, which needs a partly
        // filled row.
        return isBonus(type) && !menuBonusUsed(type) && !busy() && !over && (type == SINGLE
                ? hasSingleTarget() : board[0][spawnX(type)] == 0);
    }
    public boolean useMenuBonus(int type) {
        if (!canUseMenuBonus(type) || !injectBonus(type)) return false;
        // The bit is set only after the bonus was put in play.
        menuBonusesUsed |= 1 << type;
        return true;
    }
    /** Vloží bonus okamžitě. */
    public boolean injectBonus(int type) {
        // Replaces the current piece without touching next or the draw counters; it is refused
        // during an effect or after game over.
        if (!isBonus(type) || busy() || over || type == SINGLE && !hasSingleTarget()) return false;
        piece = type; x = spawnX(type); y = 0; rotation = 0; pieceSerial++;
        if (piece == SINGLE) {
            if (hasSingleTarget()) positionSingle();
            else { piece = drawRegular(); x = spawnX(piece); }
        }
        if (!fits(x, y, rotation)) over = true;
        return !over;
    }

    /**
     * A target row has at least one filled and one empty cell.
     */
    boolean hasSingleTarget() {
        for (int row = 0; row < height; row++) {
            int count = rowCount(row); if (count > 0 && count < width) return true;
        }
        return false;
    }

    /**
     * Chooses the leftmost empty cell in the lowest nonempty row; a full row yields no cell and
     * the search moves up.
     */
    void positionSingle() {
        for (int row = height - 1; row >= 0; row--) if (rowCount(row) > 0)
            for (int cx = 0; cx < width; cx++)
                if (board[row][cx] == 0) { x = cx; y = row; return; }
    }

    /**
     * A SINGLE may only go into an empty cell of a row that already holds something.
     */
    public boolean singleTarget(int px, int py) {
        return px >= 0 && px < width && py >= 0 && py < height && board[py][px] == 0
                && rowCount(py) > 0;
    }

    /**
     * Steps through cells in reading order, forward or backward by the sign of direction, wrapping
     * around the board. With width 10, going forward from (9,2) the first candidate is (0,3), and
     * going backward from (0,0) it is the last cell.
     */
    boolean selectSingle(int direction) {
        if (paused || over || busy() || piece != SINGLE || direction == 0) return false;
        int cellCount = width * height, current = y * width + x;
        for (int step = 1; step <= cellCount; step++) {
            int cell = Math.floorMod(current + Integer.signum(direction) * step, cellCount);
            int cx = cell % width, cy = cell / width;
            if (singleTarget(cx, cy)) {
                x = cx; y = cy; sound("move"); return true;
            }
        }
        return false;
    }

    /**
     * Moves to the next partly filled row below, wrapping to the top. It keeps the column if that
     * cell is free, and otherwise takes the leftmost free cell in that row.
     */
    boolean selectSingleRow() {
        if (paused || over || busy() || piece != SINGLE) return false;
        for (int step = 1; step <= height; step++) {
            int row = (y + step) % height;
            if (rowCount(row) == 0 || rowCount(row) >= width) continue;
            if (!singleTarget(x, row)) for (int cx = 0; cx < width; cx++) if (singleTarget(cx, row)) { x = cx; break; }
            y = row;
            sound("move"); return true;
        }
        return false;
    }

    /** Vloží jednobuňkový kousek na dané políčko. */
    public boolean placeSingle(int px, int py) {
        // The same target rules as singleTarget apply; color 1 is written, and clearOrSpawn
        // follows as after a lock.
        if (paused || over || busy() || piece != SINGLE
                || px < 0 || px >= width || py < 0 || py >= height
                || board[py][px] != 0 || rowCount(py) == 0) return false;
        board[py][px] = 1; landingX = px; landingY = py; landingPiece = SINGLE;
        landingCells = new int[][]{{0, 0}}; landingSerial++;
        sound("single"); clearOrSpawn();
        return true;
    }
    /**
     * Clears full rows bottom-up, shifting the rest down, and returns the count; row++ makes the
     * loop test the same index again, since a new row has just moved into it.
     */
    int clearLines() {
        int cleared = 0;
        for (int row = height - 1; row >= 0; row--) if (full(row)) {
            for (int above = row; above > 0; above--) System.arraycopy(board[above - 1], 0, board[above], 0, width);
            Arrays.fill(board[0], 0); row++; cleared++;
        }
        return cleared;
    }
    /**
     * Settles any running effect before writing, so saving can change the board and spawn a piece.
     * Format 7 has 19 comma-separated fields: header, width, height, piece, next, x, y, rotation,
     * score, lines, over, drawCount, extended, the board, the bag joined by dots, the menu
     * bitmask, ice time, drawsSinceBonus and bonusExtra.
     */
    public String save() {
        settleEffect();
        StringBuilder text = new StringBuilder("7,").append(width).append(',').append(height).append(',').append(piece)
            .append(',').append(next).append(',').append(x).append(',').append(y)
            .append(',').append(rotation).append(',').append(score).append(',')
            .append(lines).append(',').append(over ? 1 : 0).append(',').append(drawCount)
            .append(',').append(extended ? 1 : 0).append(',');
        // One hex character per cell, in row order, works because colors stay within 0–15.
        for (int[] row : board) for (int value : row) text.append(Character.forDigit(value, 16));
        text.append(',');
        boolean first = true;
        for (int type : bag) { if (!first) text.append('.'); text.append(type); first = false; }
        return text.append(',').append(menuBonusesUsed)
                .append(',').append(iceRemainingMs)
                .append(',').append(drawsSinceBonus)
                .append(',').append(bonusExtra).toString();
    }
    /**
     * Reads formats 2 through 7 into locals and checks them all before any field is set; a
     * malformed number or wrong field count returns false and leaves the game as it was. After the
     * fields are set, the result reports whether the game is over or the piece fits, and the
     * loaded game starts paused with no effect.
     */
    public boolean restore(String saved) {
        try {
            // The -1 limit keeps trailing empty fields, such as an empty bag.
            String[] parts = saved.split(",", -1);
            List<Integer> restoredBag = new ArrayList<>();
            int restoredDrawsSinceBonus = 0, restoredBonusExtra = 0,
                    boardVersion, restoredWidth, restoredHeight, restoredExtended,
                    restoredPiece, restoredNext, restoredX, restoredY, restoredRotation,
                    restoredScore, restoredLines, restoredOver, restoredDrawCount;
            String boardText;
            // Format 2 has a fixed 10-column board and no extended flag, and it stores the bag as
            // one digit per type with no separator.
            if (parts.length == 13 && parts[0].equals("2")) {
                restoredWidth = DEFAULT_WIDTH; restoredExtended = 0;
                restoredHeight = Integer.parseInt(parts[1]);
                restoredPiece = Integer.parseInt(parts[2]);
                restoredNext = Integer.parseInt(parts[3]);
                restoredX = Integer.parseInt(parts[4]);
                restoredY = Integer.parseInt(parts[5]);
                restoredRotation = Integer.parseInt(parts[6]);
                restoredScore = Integer.parseInt(parts[7]);
                restoredLines = Integer.parseInt(parts[8]);
                restoredOver = Integer.parseInt(parts[9]);
                restoredDrawCount = Integer.parseInt(parts[10]);
                boardText = parts[11];
                for (char value : parts[12].toCharArray()) restoredBag.add(value - '0');
                if (restoredPiece > 10 || restoredNext > 10) return false;
                boardVersion = 2;
            } else if (parts.length == 15 && (parts[0].equals("3") || parts[0].equals("4"))
                    || parts.length == 16 && parts[0].equals("5")
                    || parts.length == 17 && parts[0].equals("6")
                    || parts.length == 19 && parts[0].equals("7")) {
                // Formats 3 and 4 share this layout; 5, 6 and 7 append the menu bitmask, the ice
                // time and the two bonus counters in turn.
                boardVersion = Integer.parseInt(parts[0]);
                restoredWidth = Integer.parseInt(parts[1]);
                restoredHeight = Integer.parseInt(parts[2]);
                restoredPiece = Integer.parseInt(parts[3]);
                restoredNext = Integer.parseInt(parts[4]);
                restoredX = Integer.parseInt(parts[5]);
                restoredY = Integer.parseInt(parts[6]);
                restoredRotation = Integer.parseInt(parts[7]);
                restoredScore = Integer.parseInt(parts[8]);
                restoredLines = Integer.parseInt(parts[9]);
                restoredOver = Integer.parseInt(parts[10]);
                restoredDrawCount = Integer.parseInt(parts[11]);
                restoredExtended = Integer.parseInt(parts[12]);
                boardText = parts[13];
                if (!parts[14].isEmpty())
                    for (String value : parts[14].split("\\.", -1))
                        restoredBag.add(Integer.parseInt(value));
            } else return false;
            int menuBonuses = boardVersion == 5 || boardVersion == 6 || boardVersion == 7
                    ? Integer.parseInt(parts[15]) : 0;
            long restoredIceRemainingMs = boardVersion == 6 || boardVersion == 7 ? Long.parseLong(parts[16]) : 0;
            if (restoredIceRemainingMs < 0 || restoredIceRemainingMs > 15_000) return false;
            if (boardVersion == 7) {
                restoredDrawsSinceBonus = Integer.parseInt(parts[17]);
                restoredBonusExtra = Integer.parseInt(parts[18]);
                // The draw counter must stay below the gap at which draw would have reset it; 15 +
                // bonusExtra + lines/10 equals minimumBonusGap()+bonusExtra.
                if (restoredDrawsSinceBonus < 0 || restoredBonusExtra < 0 || restoredBonusExtra > 5
                        || restoredDrawsSinceBonus >= 15 + restoredBonusExtra + restoredLines / 10)
                    return false;
            }
            int knownBonuses = 0;
            for (int bonus : BONUS_TYPES) knownBonuses |= 1 << bonus;
            if (menuBonuses < 0 || (menuBonuses & ~knownBonuses) != 0
                    || restoredWidth != DEFAULT_WIDTH && restoredWidth != 20
                    || restoredHeight < MIN_ROWS || restoredHeight > MAX_ROWS) return false;
            // Extended shapes are rejected as piece or next when extended is off; bonus codes pass
            // either way.
            if (boardText.length() != restoredWidth * restoredHeight || !validPiece(restoredPiece)
                    || !validPiece(restoredNext) || restoredRotation < 0 || restoredRotation > 3 || restoredScore < 0
                    || restoredLines < 0 || restoredDrawCount < 0 || restoredX < -3 || restoredX >= restoredWidth
                    || restoredY < 0 || restoredY >= restoredHeight
                    || (restoredOver != 0 && restoredOver != 1) || (restoredExtended != 0 && restoredExtended != 1)
                    || restoredExtended == 0 && ((!isBonus(restoredPiece) && restoredPiece >= FIRST_EXTENDED)
                    || (!isBonus(restoredNext) && restoredNext >= FIRST_EXTENDED)))
                return false;
            // Since version 4 cells are stored as hexadecimal digits up to 15, before that as decimal digits up to 7.
            boolean hexBoard = boardVersion == 4 || boardVersion == 5 || boardVersion == 6 || boardVersion == 7;
            int[][] restoredBoard = new int[restoredHeight][restoredWidth];
            for (int i = 0; i < boardText.length(); i++) {
                int color = hexBoard ? Character.digit(boardText.charAt(i), 16)
                        : boardText.charAt(i) - '0';
                if (color < 0 || color > (hexBoard ? 15 : 7)) return false;
                restoredBoard[i / restoredWidth][i % restoredWidth] = color;
            }
            // The bag may only hold the regular types allowed by the extended flag, each at most
            // once, as a single shuffle produces.
            ArrayDeque<Integer> parsedBag = new ArrayDeque<>();
            for (int type : restoredBag) if (type < 0 || type >= 7
                    && (restoredExtended != 1 || type < FIRST_EXTENDED || type > LAST_EXTENDED)
                    || parsedBag.contains(type)) return false;
            else parsedBag.add(type);
            drawsSinceBonus = restoredDrawsSinceBonus; bonusExtra = restoredBonusExtra;
            iceRemainingMs = restoredIceRemainingMs; menuBonusesUsed = menuBonuses;
            width = restoredWidth; height = restoredHeight; extended = restoredExtended == 1;
            board = restoredBoard;
            piece = restoredPiece; next = restoredNext; x = restoredX; y = restoredY; rotation = restoredRotation;
            score = restoredScore; lines = restoredLines; over = restoredOver == 1; drawCount = restoredDrawCount;
            // Any effect is dropped and play is paused; the serial rises so the restored piece
            // counts as new.
            bag.clear(); bag.addAll(parsedBag); effect = null; paused = true; pieceSerial++;
            // A restored SINGLE is aimed at the lowest target again, or swapped for a bag piece at
            // the spawn position.
            if (piece == SINGLE) {
                if (hasSingleTarget()) positionSingle();
                else { piece = drawRegular(); x = spawnX(piece); y = 0; rotation = 0; }
            }
            return over || fits(x, y, rotation);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
    /**
     * Types 0–6 map to colors 1–7 and others to type-3, so extended types 11–18 get 8–15; the
     * plus, type 13, gets 10.
     */
    public static int colorOf(int type) {
        return type < 7 ? type + 1 : type - 3;
    }
    public static boolean isBonus(int type) {
        return type >= ROW && type <= PACMAN || type >= MAGIC && type <= SINGLE;
    }
    /**
     * Accepts every code from 0 to 24.
     */
    public static boolean validPiece(int type) {
        return type >= 0 && type <= SINGLE;
    }
    public static final class Point {
        public final int x, y;
        Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
    /**
     * A removed cell with the effect time at which it was removed.
     */
    public static final class Cell {
        public final int x, y, value;
        public final long time;
        Cell(int x, int y, int value, long time) {
            this.x = x;
            this.y = y;
            this.value = value;
            this.time = time;
        }
    }
    /**
     * A cell's move in column x from row from to row to during gravity.
     */
    public static final class Fall {
        public final int x, from, to, value;
        Fall(int x, int from, int to, int value) {
            this.x = x;
            this.from = from;
            this.to = to;
            this.value = value;
        }
    }
    /**
     * State of one running animation: removed cells, the Pacman or lightning path, the rainbow or
     * cleared rows and the gravity falls; cursor is the next Pacman path step.
     */
    public static final class Effect {
        public final int type, cx, cy;
        public long elapsed, duration;
        public final List<Point> path = new ArrayList<>();
        public final List<Cell> removed = new ArrayList<>();
        public final List<Integer> rows = new ArrayList<>();
        public final List<Fall> falls = new ArrayList<>();
        public int cursor, targetColor;
        public boolean committed;
        Effect(int type, int cx, int cy, long duration) {
            this.type = type;
            this.cx = cx;
            this.cy = cy;
            this.duration = duration;
        }
        /**
         * Fraction of the duration elapsed, capped at 1.
         */
        public float progress() {
            return Math.min(1, (float) elapsed / duration);
        }
    }
}
