/**
 * One cell of the match-3 board (tiles[row][col]): what it holds and the fall, swap and
 * dying animations that move it on screen. The board reads and sets the fields directly.
 */
public final class Tile {

    // Board origin and cell size shared by all tiles (see setGrid).
    private static int gridX;
    private static int gridY;
    private static int cellW;
    private static int cellH;

    // Falls move 3 px per 10 ms (a full 168 px board in 560 ms), the swap slide takes 150 ms
    // and dying shows frames 0..5 for 50 ms each.
    private static final int slideMillis = 150;
    private static final int dieFrameMillis = 50;

    byte type;
    byte bonus;             // 15, 30, 45 or 60: a shield per 15 points
    byte artefactIndex;     // artefact piece number, 0 if none
    int column;
    int row;                // logical row; may be above or below the board while falling
    short delay;            // ms to wait before a fall starts
    boolean falling;
    boolean swapping;       // set by moveTo, cleared by the board after the swap
    boolean dying;
    int frame;              // dying animation frame
    boolean typeChanged;    // type changed by the tile itself; the board copies it
    boolean collectable;    // item or artefact piece, taken when the board marks it
    boolean shielded;       // a shield is up; the board clears this when it hits it
    int shieldLevel;        // 0 = the last shield
    int screenX;
    int screenY;

    private int startX;     // screen position where the current fall or slide began
    private int startY;
    private int moveTime;   // ms since the current fall or slide began
    private int dieTime;    // ms since dying began
    private boolean sliding;
    private byte armedBonus; // bonus value at which the current shield was put up

    /** Sets the board origin and the cell size in pixels. */
    static void setGrid(int x, int y, int w, int h) {
        gridX = x;
        gridY = y;
        cellW = w;
        cellH = h;
    }

    /** Places a tile of the given type and bonus at a cell, with no animation running. */
    void init(byte type, int column, int row, byte bonus) {
        this.type = type;
        this.column = column;
        this.row = row;
        this.bonus = bonus;
        // Columns and rows start at 1. For example, with gridX 4 and cellW 17, column 3 sits at x
        // 38.
        screenX = gridX + (column - 1) * cellW;
        screenY = gridY + (row - 1) * cellH;
        delay = 0;
        falling = false;
        swapping = false;
        sliding = false;
        dying = false;
        typeChanged = false;
        frame = 0;
        dieTime = 0;
        artefactIndex = 0;
        // Types 2 to 7 and type 9 are collectable.
        collectable = (type >= 2 && type <= 7) || type == 9;
        shielded = false;
        shieldLevel = 0;
        armedBonus = 0;
        updateShield();
    }

    /** Starts a fall of the given number of rows, after delay ms. */
    void fall(int rows) {
        // Delay is set by the board before the call. Fall keeps it.
        row += rows;
        startY = screenY;
        moveTime = 0;
        falling = true;
    }

    /** Starts the swap slide to a neighbour cell. */
    void moveTo(int column, int row) {
        this.column = column;
        this.row = row;
        startX = screenX;
        startY = screenY;
        moveTime = 0;
        sliding = true;
        swapping = true;
    }

    /**
     * Advances the animations by elapsed ms.
     *
     * @return true while the tile waits to fall, falls, slides or dies
     */
    boolean update(long elapsed) {
        // The shield is brought in step with the bonus before the animations run.
        updateShield();
        int ms = (int) elapsed;
        boolean busy = false;

        if (falling) {
            if (delay > ms) {
                delay = (short) (delay - ms);
                return true;
            }
            // What is left of this step after the delay already moves the tile.
            moveTime += ms - delay;
            delay = 0;
            int targetY = gridY + (row - 1) * cellH;
            // At 3 px per 10 ms, 100 ms moves the tile 30 px.
            screenY = startY + moveTime * 3 / 10;
            // A fall must go down. A fall of 0 rows or fewer lands on its first step.
            if (screenY >= targetY) {
                // Landed: the board copies the type into this cell on its next pass, before it
                // drops tiles again, so this step still counts as busy.
                screenY = targetY;
                falling = false;
                typeChanged = true;
            }
            busy = true;
        }

        if (sliding) {
            moveTime += ms;
            // T is capped at 150 ms, so the tile reaches its cell exactly. At 75 ms it is halfway.
            int t = moveTime < slideMillis ? moveTime : slideMillis;
            screenX = startX + (gridX + (column - 1) * cellW - startX) * t / slideMillis;
            screenY = startY + (gridY + (row - 1) * cellH - startY) * t / slideMillis;
            // Swapping stays set after the slide ends until the board clears it.
            sliding = t < slideMillis;
            busy = busy || sliding;
        }

        if (dying) {
            dieTime += ms;
            // Frames 0 to 5 show for 50 ms each. At 300 ms the frame reaches 6 and the tile is
            // gone.
            frame = dieTime / dieFrameMillis;
            if (frame > 5) {
                // The cell is now empty. This step still counts as busy, so the board copies the
                // new type on its next pass before it looks for matches.
                type = 1;
                bonus = 0;
                dying = false;
                typeChanged = true;
                frame = 0;
                dieTime = 0;
            }
            busy = true;
        }
        return busy;
    }

    /**
     * Keeps the shield in step with the bonus. A shield the board has knocked down
     * (shielded cleared at the bonus it was put up with) costs 15 points, and the next one goes
     * up if any are left. A bonus set directly (restored board) just puts its shield up.
     */
    private void updateShield() {
        // The shield put up at this bonus is still standing, so nothing changes.
        if (shielded && bonus == armedBonus) {
            return;
        }
        if (!shielded && bonus == armedBonus && bonus >= 15) {
            // A knocked-down shield costs 15 points only when the bonus is still the one it was
            // put up at. A bonus set directly skips this charge. For example, 45 goes to 30 and
            // level 2 goes to level 1.
            bonus -= 15;
        }
        // A bonus under 15 or above 60 carries no shield.
        shielded = bonus >= 15 && bonus <= 60;
        armedBonus = shielded ? bonus : 0;
        if (shielded) {
            // For example, a bonus of 60 gives shield level 3, and 15 gives level 0, the last
            // shield.
            shieldLevel = bonus / 15 - 1;
        }
    }
}
