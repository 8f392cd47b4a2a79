/*
 * Runs a falling-ball colour-matching game on a full-screen canvas, drawing into an off-screen
 * buffer. A single game thread runs a loop that reads `state` on every pass. It releases sets of
 * two to four balls, attaches them to `grid`, and clears groups of three or more cells of one
 * colour. After a clear it closes the gaps and moves on to the next set or the next level. Key
 * callbacks on the UI thread only set held-key flags or a new `state`, and the loop acts on them.
 * Drawing goes through `g` into `buffer`, and `repaintAndWait` hands each frame to `paint()`. The
 * constructor must run first to fix the layout. `startGame` then loads images and starts the
 * thread, and `resetLevel` must allocate `grid` and `shooters` before any playing state runs.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

class BubbleCanvas extends FullCanvas implements Runnable {
    /**
     * Screen size as the canvas reports it at construction.
     */
    int width, height;

    /**
     * Off-screen frame that every game drawing call targets through `g`; `paint()` copies it to
     * the screen in one `drawImage`.
     */
    Image buffer;

    /**
     * Full-screen background that `fillArea` redraws under a clip to erase a rectangle. It stays
     * null if the load in the constructor fails.
     */
    Image backgroundImage;
    /**
     * Graphics of `buffer`, shared by the drawing methods. Many of them leave its clip narrowed,
     * so each resets the clip before drawing.
     */
    Graphics g;

    Font fnt;
    /**
     * Number of entries in `ROW_COUNTS`; levels index it modulo this value so any level number
     * stays in range.
     */
    private static final int levelTableSize = 24;
    private static final int frameDelay = 110;
    /**
     * Static and overwritten near the end of the constructor, so after construction both equal the
     * real screen size whatever branch the device check took.
     */
    static int gameWidth;
    static int gameHeight;
    int drawOffsetX, drawOffsetY;
    /**
     * Left margin that centres the `cols * cellW` board on the screen, computed in `startGame`.
     * `drawCell`, `drawExplosion` and `drawMovers` add it to their x.
     */
    static int boardX;
    int score;
    private static final int flashSteps = 5;
    private static final int flashLimit = 7;
    /**
     * Current game-state code, read once per pass by `run()`. `keyPressed`, `pauseGame`,
     * `resumeGame` and `showHighScores` write it from outside the game thread.
     */
    int state;
    public static final int stateIdle = 0;
    public static final int stateRunning = 1;
    private static final int stateShooting = 2;
    private static final int stateExploding = 3;
    private static final int stateFalling = 4;
    private static final int stateGameOver = 5;
    public static final int stateScoreEntry = 6;
    private static final int statePaused = 7;
    private static final int stateRestore = 8;
    private static final int stateLevelEnd = 9;
    private static final int stateNextLevel = 10;
    private static final int stateLevelStart = 11;
    public static final int stateNewGame = 12;
    private static final int stateRowDrop = 13;
    private static final int stateCheckFill = 14;
    public static final int stateResume = 16;
    public static final int stateBlocked = 17;
    public static final int stateHighScoreView = 18;
    /**
     * Set by `repaintAndWait` and cleared at the end of `paint()`. It is volatile so that the game
     * thread's spin loop sees the clear made on the painting thread.
     */
    volatile boolean painting;
    /**
     * Static switches. `playSound` returns at once unless `soundOn` is set, and `fastMode`
     * shortens the frame waits in the running and shooting states.
     */
    static boolean soundOn, vibrateOn, fastMode;
    /**
     * Held-key flags. `keyPressed` sets them and `keyReleased` clears them, and `moveShooters`
     * reads them once per frame.
     */
    boolean leftHeld, rightHeld, downHeld, finished, upHeld;
    boolean paused, fireHeld;
    TextRenderer textRenderer;
    InputStream inputStream = null;
    /**
     * Toggled by `KEY_NUM0`. While it is set, keys other than the left soft key still act in the
     * idle state.
     */
    boolean keyPaused;
    /**
     * State to return to after a pause; `stateRestore` copies it back into `state`.
     */
    int savedState;
    /**
     * Name-entry screen shown after game over when the score qualifies. The midlet is its command
     * listener.
     */
    Form nameForm;
    TextField nameField;
    HighScores highScores;
    /**
     * Current y of `highScoreImage` while it scrolls up. It starts at the screen height and the
     * high-score state lowers it by 3 per pass until it reaches 0.
     */
    int scrollOffset;
    /**
     * Rendered high-score table used by the scrolling view.
     */
    Image highScoreImage;
    boolean isPlaying = false;
    /**
     * Colour of the last cleared group. `drawExplosion` uses it to pick the colour row of
     * `explodeImage`.
     */
    int lastColor;
    private static final int maxLevel = 9;
    private static final int hintSteps = 5;
    private static final int tinySteps = 4;

    private static final int gridSpacing = 8;
    private static final int phaseCount = 2;

    // layout dimensions
    public static int cellW;
    /**
     * Pixel height of one grid cell; together with `cellW` it is set from `deviceType` in the
     * constructor.
     */
    public static int cellH;
    /**
     * Row pitch used by `distanceSquared` and for `topY`; on some device types it is smaller than
     * `cellH`.
     */
    public static int rowH;
    public static int cellWSpare;
    private static final int halfCellW = cellW / 2;
    public static final int speedSlow = 0;
    private static final int speedFast = 1;

    // game board grid representation
    public static final int emptyCell = -1;
    /**
     * Capacity of `cellPool`, the backing array given to `cellQueue`.
     */
    public static final int maxCells = 50;
    /**
     * Board indexed as `grid[col][row]`, with row 0 at the top. Each byte is a colour index or
     * `emptyCell`. `resetLevel` allocates it with one spare column and one spare row beyond `cols`
     * and `rows`.
     */
    byte[][] grid;
    /**
     * Flood-fill marks for `countConnected`: 1 means reached, -1 means not yet. `findMatches`
     * resets it before each fill.
     */
    byte[][] visited;
    /**
     * Colour the current flood fill follows, copied from the cell the last ball settled in.
     */
    int targetColor;
    /**
     * Number of columns that fit on the screen; `inBounds` treats columns 0 to `cols - 1` as the
     * board.
     */
    static int cols;
    /**
     * Number of board rows, one more than the number of fully visible rows.
     */
    static int rows;
    /**
     * Row-parity flag that `shiftRows` flips each time it inserts a row. `distanceSquared`,
     * `countConnected` and `shiftRows` use it to decide which rows are offset by half a cell.
     */
    boolean shifted;
    int dropTimer, dropCounter;
    boolean levelDone;
    /**
     * Waiting balls at the bottom of the board, laid out by `placeShooters`. The array holds four
     * entries, the largest `shooterCount`, and only the first `shooterCount` are used.
     */
    Shooter[] shooters;
    int shotDelay;
    long startTime;
    /**
     * Number of ball colours in play. Random colours are drawn from 0 up to one less than this.
     */
    static int colorCount;
    /**
     * `riseSpeed` is set per device type in `startLevel` and copied into `ballSpeed`, the speed
     * handed to each new `MovingBall`.
     */
    int ballSpeed, riseSpeed;
    static boolean hasPending;
    int maxSpeed, minSpeed, speedY;
    int centerX, bottomY, ballCount, animFrames;
    Thread gameThread;
    int frameCounter;
    long levelStart;
    /**
     * Balls of the current set while they are in flight. It is null between sets and
     * `spawnShooters` creates it. A colour of -1 marks a ball that has already attached or been
     * consumed.
     */
    MovingBall[] movingBalls;
    /**
     * Shared generator, created in `startGame`, so `randomRange` must not be called before
     * `startGame`.
     */
    private static Random random;
    /**
     * Current level number. `resetLevel` sets it to 0, and `stateNewGame` and `stateNextLevel`
     * raise it before calling `startLevel`.
     */
    int level;

    /**
     * Key codes the canvas receives for the two soft keys; only the left one is handled.
     */
    public static final int keySoftLeft = -6;
    public static final int keySoftRight = -7;
    /**
     * Rows of balls still to add. `startLevel` uses up the level's count when it fills the top
     * rows, and `shiftRows` inserts a row only while this is positive, lowering it by one each
     * time.
     */
    int remaining;

    /**
     * Rows of random balls each level starts with, cycling 2, 3, 4. `startLevel` reads entry
     * `level % levelTableSize`, so level 25 uses entry 1 and gets 3 rows.
     */
    static final int[] ROW_COUNTS = {2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4};
    private static final int maxShooters = 50;
    public static final int shotLimit = 6;
    /**
     * Backing storage handed to `cellQueue` at construction.
     */
    Cell[] cellPool = new Cell[maxCells];
    /**
     * Cells of the group being cleared. `countConnected` fills it, and the exploding and falling
     * states walk it with `rewind`/`next` until `next` returns null, then clear it.
     */
    CellQueue cellQueue = new CellQueue(cellPool);
    /**
     * Cursor used while walking `cellQueue`.
     */
    Cell currentCell;

    /**
     * `ballImage` stacks one strip per colour, each `cellH + 1` pixels apart, and drawing it under
     * a one-cell clip shows a single ball. `explodeImage` lays out frames horizontally `cellW + 1`
     * apart and colours vertically `cellH + 1` apart.
     */
    Image ballImage;
    Image arrowImage;
    Image bubbleImage;
    Image bgImage;

    int rowOffset, gridTop;
    private static final int maxStuck = 5;
    Image explodeImage;
    /**
     * Explosion frame index. It rises from 0 to 4, repeats 4 when the direction flips, falls back
     * to 0, and at -1 the animation is done, so frames 0,1,2,3,4,4,3,2,1,0 are drawn before a
     * final clear.
     */
    int animStep, animDir; //-1 or 1
    int cursorX;
    boolean noMove;
    /**
     * `topPx` is `topY` scaled by 256. `shiftRows` uses `topY` to find the row that ends the game.
     */
    int topY, topPx;
    /**
     * `targetCol`/`targetRow` are the cell where the last ball settled, and `findMatches` starts
     * its fill there. `resetLevel` sets them to a large negative value.
     */
    int aimX, targetCol, targetRow;
    int fallX, fallY;
    int moveCount, pendingColor2, sinceShot;
    int stepAmount;
    int frameNo;
    boolean aimMode;
    long lastTick;
    /**
     * Output of `computeGridPos`: the cell a pixel point falls in. Several methods call it and
     * read these fields right after.
     */
    int targetGridX, targetGridY, bottomRow, missCount;
    boolean wasAtBottom;
    Bubbles midlet;
    /**
     * Phase passed to `drawMovers`. The shooting state advances it every seventh pass and wraps it
     * at 4.
     */
    int paintPhase = 0;
    /**
     * Toggled by the star key.
     */
    boolean aimLock = false;
    /**
     * Number of whole cell rows that fit on the screen. Shooters sit in the last one, or in the
     * last two for four-ball sets.
     */
    int rowsVisible;

    /**
     * Layout of the current set: `kindEasy` uses two balls, `kindHard` three in a row, and
     * `kindExpert` four in a 2 by 2 block. `startLevel` picks it from `level % 3`.
     */
    static int levelKind;
    public static final int kindEasy = 0;
    public static final int kindHard = 1;
    public static final int kindExpert = 2;
    /**
     * With `statusAuto`, the running state launches each set without waiting for a key.
     */
    static int gameStatus;
    public static final int statusManual = 0;
    public static final int statusAuto = 1;
    public static final int msgNone = 0;
    public static final int msgHint = 1;
    public static final int msgWarn = 2;
    public static final int msgError = 3;
    /**
     * Screen class chosen in the constructor. It selects cell sizes, image paths, the text
     * renderer and the high-score layout.
     */
    static int deviceType;
    public static final int deviceLarge = 1;
    public static final int deviceMedium = 2;
    public static final int deviceWide = 3;
    public static final int deviceSmallColor = 4;
    public static final int deviceSmallMono = 5;
    /**
     * Path prefix for all image resources, set by the constructor from the screen size.
     */
    static String resourceDir = "";
    public static final int alignLeft = 0;
    public static final int alignCenter = 1;
    public static final int alignRight = 2;
    public static final int alignTop = 3;
    public static final int alignBottom = 4;
    /**
     * `idleTicks` is reset after each clear, and `stateCheckFill` inserts a new row once it
     * exceeds 3. `lastPlaced` is the index of the last moving ball that `attachMovers` settled.
     */
    int idleTicks, lastPlaced;
    /**
     * Top pixel of the bottom cell row, `gameHeight - cellH`.
     */
    int floorY;
    /**
     * True once the current set has been released into `movingBalls`. The exploding state clears
     * it when no ball of the set is still moving.
     */
    boolean launched;
    /**
     * `pendingMoves` starts equal to `shooterCount` for each set and drops as balls settle, so
     * `rotateAim` only turns a set none of whose balls has attached yet. `rotateStep` is the
     * rotation position of that set.
     */
    int shooterCount, pendingMoves, rotateStep;

    /*
     ***************************************************************************
     *                 startup and initialization                              *
     ***************************************************************************
    */
    public BubbleCanvas(Bubbles midlet) {
        // Picks a device type and resource directory from the exact screen size. Any size not
        // listed gets deviceMedium cell sizes.
        this.midlet = midlet;
        // Asks the VM to collect garbage before the large allocations below.
        System.gc();
        width = getWidth();
        height = getHeight();
        // Only exact width and height pairs match. A 176x208 screen, for example, takes the first
        // branch and gets 16-pixel cells further down.
        if (width == 176 && height == 144 || width == 176 && height == 208) {
            gameWidth = width;
            gameHeight = height;
            deviceType = deviceLarge;
            resourceDir = "/7650";
        } else if (width == 128 && height == 96 || width == 128 && height == 128) {
            gameWidth = 128;
            gameHeight = 128;
            deviceType = deviceMedium;
            resourceDir = "/7210";
        } else if (width == 96 && height == 65 || width == 96 && height == 54) {
            gameWidth = width;
            gameHeight = height;
            if (midlet.display.isColor()) {
                deviceType = deviceSmallColor;
                resourceDir = "/3510";
            } else {
                deviceType = deviceSmallMono;
                resourceDir = "/6310";
            }
        } else if (width == 101 && height == 80 || width == 101 && height == 64) {
            gameWidth = width;
            gameHeight = height;
            if (midlet.display.isColor()) {
                deviceType = deviceSmallColor;
                resourceDir = "/S55";
            } else {
                deviceType = deviceSmallMono;
                resourceDir = "/6310";
            }
        } else if (width == 160 && height == 120) {
            gameWidth = 160;
            gameHeight = 120;
            deviceType = deviceWide;
            resourceDir = "/7210";
        } else {
            gameWidth = width;
            gameHeight = height;
            deviceType = deviceMedium;
            resourceDir = "/T720";
        }
        // `cellWSpare` and `rowH` are set here alongside `cellW` and `cellH`. A device type
        // outside the four branches would leave all four at their static defaults of 0.
        if (deviceType == deviceSmallColor) {
            cellW = 8;
            cellH = 8;
            cellWSpare = 8;
            rowH = 8;
        } else if (deviceType == deviceSmallMono) {
            cellW = 7;
            cellH = 7;
            cellWSpare = 7;
            rowH = 6;
        } else if (deviceType == deviceMedium || deviceType == deviceWide) {
            cellW = 10;
            cellH = 10;
            cellWSpare = 9;
            rowH = 9;
        } else if (deviceType == deviceLarge) {
            cellW = 16;
            cellH = 16;
            cellWSpare = 16;
            rowH = 16;
        }
        // A failed load is swallowed, so `backgroundImage` keeps its null default.
        try {
            backgroundImage = Image.createImage(resourceDir + "/background.png");
        } catch (Exception e) {
        }
        // This overrides the fixed sizes some branches chose, so a 128x96 screen still gets a
        // 128x96 buffer even though its branch set 128x128.
        gameWidth = width;
        gameHeight = height;
        // Buffer and font are created once here and reused for the whole session.
        buffer = Image.createImage(gameWidth, gameHeight);
        g = buffer.getGraphics();
        g.setClip(0, 0, gameWidth, gameHeight);
        fnt = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(fnt);
        // Derived layout. With 16-pixel cells on a 176x208 screen, `cols = 11`, `rowsVisible = 13`
        // and `rows = 14`.
        floorY = gameHeight - cellH;
        cols = gameWidth / cellW;
        rowsVisible = gameHeight / cellH;
        rows = rowsVisible + 1;
        // `TextField` is limited to 3 characters, matching the name length that `showHighScores`
        // stores.
        nameForm = new Form("New High Score");
        nameField = new TextField("Your name (max. 3 char):", null, 3, TextField.ANY);
        nameForm.append(nameField);
        nameForm.setCommandListener(midlet);
    }

    public void startGame() {
        // Must run before any level fill, because `randomRange` uses this generator.
        random = new Random();
        textRenderer = new TextRenderer();
        loadImages();
        // Example: 128 pixels wide with 10-pixel cells gives 12 columns, and (128 - 120) / 2 = 4
        // pixels of margin.
        boardX = (gameWidth - (cols * cellW)) / 2;
        state = stateIdle;
        // The game thread is created only on the first call; later calls only reset the state and
        // frame count.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        frameNo = 0;
        // Tune 0 plays once at start if sound is on.
        playSound(0);
    }

    /**
     * Initializes or resets the game variables to their default values
     */
    public void resetLevel() {
        // Any exception inside the reset is swallowed, which leaves the fields set before it in
        // place.
        try {
            // Puts the top edge `rowH - 1` pixels above the screen, stored in both pixel and
            // scaled form.
            topY = -(rowH - 1);
            topPx = topY * 256;
            aimX = 10;
            ballSpeed = 3;
            stepAmount = 4;
            centerX = gameWidth / 2;
            bottomY = gameHeight - 9;
            leftHeld = false;
            rightHeld = false;
            downHeld = false;
            launched = false;
            paused = false;
            upHeld = false;
            aimLock = false;
            noMove = false;
            score = 0;
            minSpeed = 64;
            maxSpeed = 64;
            speedY = 8;
            frameCounter = 0;
            animFrames = 4;
            shotDelay = 30;
            lastPlaced = -1;
            idleTicks = 0;
            // Far-off sentinel cell meaning no ball has settled yet.
            targetCol = targetRow = -gameWidth * gameHeight;
            levelDone = false;
            keyPaused = false;
            shifted = false;
            // Both arrays get one spare column and one spare row beyond cols and rows.
            grid = new byte[cols + 1][rows + 1];
            // Both arrays are rebuilt on each reset, which drops the previous board entirely.
            visited = new byte[cols + 1][rows + 1];
            movingBalls = null;
            // Initialises the spare column and row too, because `dropFloating` copies from the
            // spare row into the board.
            for (int col = 0; col <= cols; col++) {
                for (int row = 0; row <= rows; row++) {
                    grid[col][row] = emptyCell;
                }
            }
            // Back to level 0, so the first `stateNewGame` pass raises it to 1.
            level = 0;
            launched = false;
            drawBackground(g);
            // Fresh holder array sized for the largest set. `placeShooters` fills it using the
            // `levelKind` and `shooterCount` left from earlier, before the lines below reset
            // `shooterCount`.
            shooters = new Shooter[4];
            placeShooters();
            drawShooters();
            drawHud();
            // `levelKind` is `kindEasy` (0) here, so this gives two balls.
            if (levelKind == kindEasy) {
                shooterCount = levelKind + 2;
                pendingMoves = shooterCount;
            } else if (levelKind == kindHard) {
                pendingMoves = 3;
                shooterCount = 3;
            } else if (levelKind == kindExpert) {
                pendingMoves = 4;
                shooterCount = 4;
            }
            rotateStep = 0;
            // Start time of the level, later moved forward in the shooting state.
            levelStart = System.currentTimeMillis();
        } catch (Exception ex) {
        }
    }

    public int distanceSquared(int ax, int ay, int bx, int by) {

        //find row
        int row, rowShift, cx, cy;
        boolean shiftRight;
        // Returns the squared pixel distance from the point to the centre of cell (`bx`, `by`).
        // When the point lies in a different row, the centre is moved half a cell left or right by
        // that row's parity. Example: `cellW` 10, `rowH` 9, point (25, 13) and cell (2, 1) share
        // row 1, the centre is (25, 13), and the result is 0.
        row = ay / rowH;
        // every other row is offset by half a cell in the opposite direction
        if (row % 2 == 0) {
            shiftRight = this.shifted;
        } else {
            shiftRight = !this.shifted;
        }
        if (row == by) {
            rowShift = 0;
        } else if (shiftRight) {
            rowShift = cellW / 2;
        } else {
            rowShift = -cellW / 2;
        }

        // Centre uses `cellW` horizontally but `rowH` vertically.
        cx = bx * cellW + cellW / 2 + rowShift;
        cy = by * rowH + rowH / 2;

        int dx = ax - cx;
        int dy = ay - cy;
        return dx * dx + dy * dy;
    }

    public void computeGridPos(int px, int py) {
        // Rows truncate, while columns round to the nearest cell edge. Example: `cellW` 10 and px
        // = 14 give (14 + 5) / 10 = 1. Java division truncates toward zero, so a py between
        // `-cellH + 1` and -1 also maps to row 0.
        targetGridY = (py / cellH);

        targetGridX = (px + cellW / 2) / cellW;
    }

    public boolean attachMovers(MovingBall[] mballs) {
        // Looks at each live ball of the set and attaches at most one per call. It returns true
        // after attaching, or when a ball's probe cell is off the board, and false when no ball
        // touched anything, so the shooting state keeps advancing them.
        for (int i = 0; i < shooterCount; i++) {
            if (movingBalls[i].color != -1) {
                int px = movingBalls[i].x;
                // Probes 3 pixels ahead of the ball's top edge, so contact is detected before the
                // ball overlaps the cell.
                int py = movingBalls[i].y - 3;
                computeGridPos(px, py);

                // Above the board: the ball goes into row 0 of its column, or row 1 when row 0 is
                // taken. Unlike the branch below, this path leaves `pendingMoves` unchanged.
                if (py < 0) {
                    // reached the top: stick to row 0, or row 1 if that cell is taken
                    if (grid[targetGridX][0] != emptyCell) {
                        targetCol = targetGridX;
                        targetRow = 1;
                    } else {
                        targetCol = targetGridX;
                        targetRow = 0;
                    }

                    // Colour -1 plus `settled` removes the ball from moving, drawing and later
                    // checks.
                    this.grid[targetCol][targetRow] = (byte) movingBalls[i].color;
                    lastPlaced = i;
                    movingBalls[i].color = -1;
                    movingBalls[i].settled = true;
                    return true;
                }
                // Returns true with nothing attached, so the caller goes on to the match step with
                // the previous target cell.
                if (!inBounds(targetGridX, targetGridY)) {
                    return true;
                }
                if (grid[targetGridX][targetGridY] != emptyCell) {
                    // cell taken: settle the ball in the nearest free row below it
                    int row;
                    // Uses the ball's own row rather than the probe row. Example: `cellH` 10 and y
                    // = 40 give probe row 3; if row 3 is taken, row 4 is used when free, otherwise
                    // row 5, otherwise row 6.
                    row = movingBalls[i].y / cellH;

                    if (grid[targetGridX][row] != emptyCell) {
                        if (inBounds(targetGridX, row + 1)) {
                            if (grid[targetGridX][row + 1] != emptyCell) {
                                targetCol = targetGridX;
                                targetRow = row + 2;
                            } else {
                                targetCol = targetGridX;
                                targetRow = row + 1;
                            }
                        } else {
                            targetCol = targetGridX;
                            targetRow = row + 1;
                        }
                    } else {
                        targetCol = targetGridX;
                        targetRow = row;
                    }
                    grid[targetCol][targetRow] = (byte) movingBalls[i].color;
                    movingBalls[i].color = -1;
                    movingBalls[i].settled = true;

                    lastPlaced = i;
                    // One fewer unsettled ball in this set, which also stops `rotateAim` for the
                    // rest of the set.
                    pendingMoves--;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the group around the cell just filled at targetCol/targetRow. Moving balls of the same
     * color are written into the grid first so they can join the group. Three or more connected
     * cells make a match, and those cells stay queued in cellQueue for the explosion animation.
     */
    public void findMatches() {
        // Drops any cells left from an earlier group before the fill adds new ones.
        cellQueue.clear();

        // visited marks the cells countConnected has reached: 1 means visited, -1 means not
        // yet.
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                visited[col][row] = -1;
            }
        }

        // Captured before the temporary writes below, so the fill follows the settled ball's
        // colour.
        targetColor = grid[targetCol][targetRow];

        // temporarily put the other balls of the same color into the grid
        for (int i = 0; i < shooterCount; i++) {
            // Each such ball goes into the cell `computeGridPos` gives for its current position,
            // overwriting whatever was there.
            if (movingBalls[i].color == grid[targetCol][targetRow]) {
                computeGridPos(movingBalls[i].x, movingBalls[i].y);
                grid[targetGridX][targetGridY] = (byte) movingBalls[i].color;
            }
        }
        // Count includes the settled ball plus any moving balls reached through same-colour
        // neighbours.
        int count = countConnected(targetCol, targetRow);
        // Fewer than three: the queue is emptied, so the exploding state sees no cells and goes
        // straight to checking the remaining balls.
        if (count < 3) {
            cellQueue.clear();

            // not enough for a match: take the temporary balls out again
            for (int i = 0; i < shooterCount; i++) {
                // A cell is cleared only for an unsettled ball that is not on the target cell, is
                // on the board, and still has the target colour in its cell.
                computeGridPos(movingBalls[i].x, movingBalls[i].y);

                if (!movingBalls[i].settled) {
                    if (!(targetGridX == targetCol && targetGridY == targetRow)) {
                        if (inBounds(targetGridX, targetGridY)) {
                            if (grid[targetGridX][targetGridY] == grid[targetCol][targetRow]) {
                                movingBalls[i].settled = false;
                                grid[targetGridX][targetGridY] = emptyCell;
                            }
                        }
                    }
                }
            }
        } else {
            // Remembered so each frame of the explosion uses this colour's row of `explodeImage`.
            lastColor = grid[targetCol][targetRow];

            // Unsettled same-colour balls that the fill reached are consumed with the group; the
            // others have their temporary cell emptied again.
            for (int i = 0; i < shooterCount; i++) {
                computeGridPos(movingBalls[i].x, movingBalls[i].y);

                if (!movingBalls[i].settled) {
                    if (movingBalls[i].color == grid[targetCol][targetRow]) {
                        if (inBounds(targetGridX, targetGridY)) {
                            // a moving ball that is part of the match explodes with it
                            boolean protect = false;
                            // Linear search of the queued group for this ball's cell.
                            cellQueue.rewind();
                            currentCell = cellQueue.next();
                            if (currentCell != null) {
                                do {
                                    if (inBounds(currentCell.col, currentCell.row)) {
                                        if (currentCell.col == targetGridX
                                                && currentCell.row == targetGridY) {
                                            protect = true;
                                        }
                                    }
                                    currentCell = cellQueue.next();
                                } while (currentCell != null);
                            }
                            if (protect) {
                                movingBalls[i].settled = true;
                                movingBalls[i].color = -1;
                            } else {
                                movingBalls[i].settled = false;
                                grid[targetGridX][targetGridY] = emptyCell;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Flood fill from (col, row) over cells of targetColor. Each reached cell is marked in
     * visited and queued in cellQueue, and the return value is the number of cells reached.
     * visited must be reset to -1 before the first call, as findMatches does, or earlier visits
     * block the fill. Only the four orthogonal neighbours are followed, on both row parities, and
     * the recursion depth grows with the size of the group.
     */
    public int countConnected(int col, int row) {
        // Off-board cells, including the spare column and row, stop the fill.
        if (!inBounds(col, row)) {
            return 0;
        }

        if (visited[col][row] == 1) {
            // already processed
            return 0;
        }
        if (grid[col][row] != this.targetColor) {
            return 0;
        }

        // Parity is worked out here, but both branches below follow the same four neighbours.
        boolean shiftRight;

        if (row % 2 == 0) {
            shiftRight = this.shifted;
        } else {
            shiftRight = !this.shifted;
        }

        // Marked before recursing so that two neighbours never count each other again and the
        // recursion ends.
        visited[col][row] = 1;
        // Allocates a new `Cell` for each reached cell.
        cellQueue.add(new Cell(col, row));
        // check the four neighbours
        if (shiftRight) {
            return 1 + countConnected(col - 1, row)
                    + countConnected(col + 1, row)
                    + countConnected(col, row - 1)
                    + countConnected(col, row + 1);
        } else {
            return 1 + countConnected(col - 1, row)
                    + countConnected(col + 1, row)
                    + countConnected(col, row - 1)
                    + countConnected(col, row + 1);
        }

    }

    public boolean inBounds(int col, int row) {
        // Valid cells are columns 0 to `cols - 1` and rows 0 to `rows - 1`; the spare column and
        // row are outside.
        if (col < 0 || col >= cols || row < 0 || row >= rows) {
            return false;
        }
        return true;
    }

    /**
     * Moves balls towards row 0 to close the gaps in each column. Full passes repeat until a pass
     * moves no ball, so afterwards no empty cell in a column has a ball further down. Reading
     * grid[col][r + 1] with r up to rows - 1 relies on the spare row that resetLevel allocates.
     */
    public void dropFloating() {
        // Scan order matters little because passes repeat until stable. Example: a column reading
        // A, empty, B from the top moves B into row 1 in the first pass, and the second pass finds
        // nothing to move and stops.
        int r;
        boolean hasBalls;

        cellQueue.clear();

        do {
            // assume finished until a ball has to be moved
            hasBalls = false;

            // Each pass rescans every column; rows are visited from the bottom up.
            for (int col = 0; col < cols; col++) {
                for (int row = rows - 1; row >= 0; row--) {
                    if (grid[col][row] == emptyCell) {
                        // close the gap by shifting the rest of the column towards row 0
                        r = row;
                        // Shifts the whole rest of the column one cell toward row 0, copying the
                        // spare row into the last board row.
                        while (r < rows) {
                            if (grid[col][r + 1] != emptyCell) {
                                // Only moving a non-empty cell asks for another pass; copying
                                // empties never does.
                                hasBalls = true;
                            }
                            grid[col][r] = grid[col][r + 1];
                            r++;
                        }
                    }

                }
            }
        } while (hasBalls);
    }

    /*
     ***************************************************************************
     *                          game thread                                    *
     ***************************************************************************
    */
    public void run() {
        // Collects garbage once before the loop starts.
        System.gc();
        // Start of the current frame, used by the spin waits that pace the running and shooting
        // states.
        long frameStart = System.currentTimeMillis();

        try {
            // Endless loop on the game thread; any exception leaves it and ends the thread through
            // the catch at the bottom.
            while (true) {
                // Pass counter; the shooting state repaints only when it is a multiple of 7.
                frameNo++;

                if (score > 1000) {
                    state = stateGameOver;
                }
                switch (state) {
                    case stateIdle:
                        // Idle sleeps half a second per pass until a key, the midlet or
                        // `showHighScores` sets a new state.
                        pauseFor(500);
                        break;
                    case stateGameOver:
                        g.setClip(0, 0, gameWidth, gameHeight);
                        // Dialog box three quarters of the screen wide and five text lines tall,
                        // centred on the screen.
                        int bw = (gameWidth * 3) / 4;
                        int bh = fnt.getHeight() * 5;
                        int bx = (gameWidth - bw) / 2;
                        int by = (gameHeight - bh) / 2;
                        // Drawn in the current colour one pixel down and right, so after the fill
                        // covers the box only its bottom and right edges show as a shadow.
                        g.drawRect(bx + 1, by + 1, bw, bh);

                        g.setColor(0xfcfcfc);
                        g.fillRect(bx, by, bw, bh);

                        g.setColor(0);
                        g.drawRect(bx, by, bw, bh);

                        g.setColor(0);
                        g.drawString("Game Over", (gameWidth - fnt.stringWidth("Game Over")) / 2, by + fnt.getHeight(), Graphics.TOP | Graphics.LEFT);
                        g.drawString("score:" + score, (gameWidth - fnt.stringWidth("score:" + score)) / 2, 3 + by + 3 * fnt.getHeight(), Graphics.TOP | Graphics.LEFT);
                        // Menu command removed so the finished game cannot be resumed from the
                        // menu.
                        removeCommand(midlet.menuCommand);
                        // Set to idle before the blocking waits, so `keyPressed` ignores game keys
                        // while the message shows.
                        state = stateIdle;
                        resetCounter(500);
                        // Shows the message for three seconds, then hands the display back to the
                        // midlet's menu.
                        repaintAndWait();
                        pauseFor(3000);
                        midlet.showMainMenu();

                        if (highScores == null) {
                            highScores = new HighScores();
                        }

                        // A qualifying score replaces the menu with the name form. The form's OK
                        // command is handled by the midlet, which is its listener.
                        if (highScores.qualifies(score)) {
                            removeCommand(midlet.menuCommand);
                            midlet.display.setCurrent(nameForm);
                            nameForm.addCommand(midlet.okCommand);
                        } else {
                            state = stateIdle;
                        }

                        break;
                    case stateRunning:
                        // `noMove` parks the game in `stateBlocked`, which has no case of its own,
                        // so the loop just spins through `default`.
                        if (!noMove) {
                            if (fastMode) {
                                // Spins until 60 ms (fast mode) or 80 ms have passed since the
                                // previous frame started, which fixes the frame rate without
                                // sleeping.
                                while ((System.currentTimeMillis() - frameStart) < 60) {
                                }
                            } else {
                                while ((System.currentTimeMillis() - frameStart) < 80) {
                                }
                            }
                            frameStart = System.currentTimeMillis();
                            // Applies the held keys: moving, launching, rotating or boosting the
                            // set.
                            moveShooters();

                            if (score > 500) {
                                state = stateGameOver;
                            }

                            // In auto mode the set is released at once, without waiting for a key.
                            if (gameStatus == statusAuto) {
                                if (!launched) {
                                    launched = true;
                                    this.spawnShooters();
                                }
                            }
                            repaintAndWait();
                        } else {
                            state = stateBlocked;
                        }
                        break;
                    case stateShooting:
                        // Keys are handled before the wait, so the player can still steer balls
                        // that are in flight.
                        moveShooters();

                        if (fastMode) {
                            // Shorter waits than the running state, 10 or 20 ms, for smoother ball
                            // motion.
                            while ((System.currentTimeMillis() - frameStart) < 10) {
                            }
                        } else {
                            while ((System.currentTimeMillis() - frameStart) < 20) {
                            }
                        }

                        frameStart = System.currentTimeMillis();

                        // Null until a set has been launched.
                        if (movingBalls != null) {
                            // Nothing attached this pass: all balls move on, and the screen is
                            // refreshed only on every seventh pass. `paintPhase` cycles 0, 1, 2,
                            // 3, 0 on those refreshes.
                            if (!attachMovers(movingBalls)) {
                                advanceMovers();
                                if (frameNo % 7 == 0) {
                                    if (++paintPhase >= 4) {
                                        paintPhase = 0;
                                    }
                                    repaintAndWait();
                                }
                                break;
                            }

                            // Clamps the attach row to the board before the game-over check.
                            if (targetRow < 0) {
                                targetRow = 0;
                            }
                            // Attaching past the last fully visible row ends the game.
                            if (targetRow > rowsVisible) {
                                state = stateGameOver;
                                break;
                            }
                            // Moves `levelStart` forward by the time since `stateCheckFill` last
                            // set `lastTick`.
                            levelStart += (System.currentTimeMillis() - lastTick);
                            // Draws the newly attached ball before the match search.
                            drawGrid();
                            repaintAndWait();
                            cellQueue.clear();
                            // Fills `cellQueue` with the group, or leaves it empty when there is
                            // no match.
                            findMatches();
                            animStep = 0;
                            animDir = 1;
                            // Entered even with an empty queue; the exploding state then sends
                            // play back to shooting, or on to the next set.
                            state = stateExploding;
                        }
                        break;
                    case stateExploding:
                        // While cells are queued, each pass draws one explosion frame on every
                        // queued cell.
                        if (cellQueue.size() > 0) {
                            if (animStep == 0) {
                                // Sound plays only on the first frame, not on every frame.
                                playSound(2);
                            }

                            cellQueue.rewind();
                            currentCell = cellQueue.next();
                            if (currentCell != null) {
                                do {
                                    // Emptying the cells on every frame is harmless because the
                                    // same cells are set to the same value.
                                    if (inBounds(currentCell.col, currentCell.row)) {
                                        grid[currentCell.col][currentCell.row] = emptyCell;
                                    }
                                    drawExplosion(currentCell.col, currentCell.row, animStep);
                                } while ((currentCell = cellQueue.next()) != null);
                            }
                            // Last frame (-1) has just cleared the cells. The queue size is scored
                            // before the queue is emptied.
                            if (animStep == -1) {
                                // explosion animation finished
                                score += (5 + level - 1) * cellQueue.size();
                                // A clear resets the counter that `stateCheckFill` uses to decide
                                // when to insert a row.
                                idleTicks = 0;
                                cellQueue.clear();
                                drawHud();
                                repaintAndWait();
                                // Gaps left by the clear are closed, then the board area is erased
                                // and redrawn so moved balls show in their new cells.
                                dropFloating();
                                fillArea(0, 0, cols * cellW + boardX, rows * cellH);
                                drawGrid();
                                repaintAndWait();
                            } else {
                                // Example: steps 0→1→2→3→4, then 5 flips the direction and the
                                // step lands back on 4, so frame 4 shows twice before counting
                                // down to -1.
                                animStep += animDir;

                                if (animStep >= 5) {
                                    animDir *= -1;
                                    animStep += animDir;
                                }
                                repaintAndWait();
                            }
                        } else {
                            // Queue empty: if any ball of the set is still live, play returns to
                            // shooting. Otherwise the set is finished.
                            boolean moving = false;
                            for (int i = 0; i < shooterCount; i++) {
                                if (movingBalls[i].color != -1) {
                                    moving = true;
                                }
                            }
                            if (moving) {
                                state = stateShooting;
                            } else {
                                // Clearing `launched` and nulling `movingBalls` lets the next key
                                // press spawn a fresh set.
                                this.launched = false;
                                // An empty board finishes the level, and otherwise
                                // `stateCheckFill` prepares the next set.
                                if (isBoardEmpty()) {
                                    state = stateLevelEnd;
                                } else {
                                    state = stateCheckFill;
                                }
                                this.movingBalls = null;
                            }
                            drawHud();
                        }
                        break;
                    case stateFalling:
                        if (cellQueue.size() != 0) {
                            cellQueue.rewind();
                            // Example: level 1 with 3 queued cells adds (7 + 1 - 1) * 3 = 21
                            // points.
                            score += (7 + level - 1) * cellQueue.size();

                            currentCell = cellQueue.next();
                            if (currentCell != null) {
                                do {
                                    if (inBounds(currentCell.col, currentCell.row)) {
                                        grid[currentCell.col][currentCell.row] = emptyCell;
                                    }
                                } while ((currentCell = cellQueue.next()) != null);
                            }
                            // Queue emptied here, so the next pass takes the else branch and picks
                            // the next state.
                            cellQueue.clear();
                            drawHud();
                            drawScore();

                            repaintAndWait();
                            dropFloating();
                        } else {
                            drawScore();
                            if (isBoardEmpty()) {
                                state = stateLevelEnd;
                            } else {
                                state = stateCheckFill;
                            }
                        }
                        break;
                    case stateRestore:
                        // Rebuilds the whole frame after a pause, then returns to the state saved
                        // by `pauseGame`.
                        drawBackground(g);
                        drawGrid();
                        drawHud();
                        repaintAndWait();
                        state = savedState;
                        break;
                    case statePaused:
                        g.setClip(0, 0, gameWidth, gameHeight);

                        // Loads the pause image each time it is shown, draws it centred, and then
                        // idles until `KEY_NUM0` calls `resumeGame`.
                        Image image = Image.createImage(resourceDir + "/paused.png");
                        g.drawImage(image, (gameWidth - image.getWidth()) / 2, (gameHeight - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        repaintAndWait();
                        state = stateIdle;
                        break;
                    case stateLevelEnd:
                        drawBackground(g);

                        int w2 = (gameWidth * 3) / 4;
                        int h2 = fnt.getHeight() * 7;
                        int x2 = (gameWidth - w2) / 2;
                        int y2 = (gameHeight - h2) / 2;

                        g.drawRect(x2 + 1, y2 + 1, w2, h2);
                        g.setColor(0xfcfcfc);
                        g.fillRect(x2, y2, w2, h2);
                        g.setColor(0);
                        g.drawRect(x2, y2, w2, h2);
                        g.setColor(0);
                        g.drawString("Level:" + level, (gameWidth - fnt.stringWidth("Level:" + level)) / 2, y2 + fnt.getHeight(), Graphics.TOP | Graphics.LEFT);
                        g.drawString("Completed", (gameWidth - fnt.stringWidth("Completed")) / 2, 3 + y2 + 3 * fnt.getHeight(), Graphics.TOP | Graphics.LEFT);
                        g.drawString("Score:" + score, (gameWidth - fnt.stringWidth("Score:" + score)) / 2, 3 + y2 + 5 * fnt.getHeight(), Graphics.TOP | Graphics.LEFT);
                        g.setColor(0xfcfcfc);

                        // Sound 4 plays, then the summary stays for three seconds before the
                        // screen is cleared.
                        playSound(4);
                        repaintAndWait();
                        pauseFor(3000);

                        drawBackground(g);
                        repaintAndWait();
                        state = stateNextLevel;
                        break;
                    case stateNextLevel:
                        // Raising `level` first means `startLevel` fills the board for the new
                        // level, since it reads `level` rather than its argument.
                        level++;
                        startLevel(level);

                        midlet.progress.advance();
                        // Puts the top edge back to its start position for the new level.
                        topY = -(rowH - 1);
                        topPx = topY * 256;

                        state = stateLevelStart;
                        break;
                    case stateLevelStart:
                        drawBackground(g);
                        g.setColor(0);
                        // Shows the level number and that level's starting row count from
                        // `ROW_COUNTS` for three seconds.
                        int w1 = (gameWidth * 3) / 4;
                        int h1 = fnt.getHeight() * 5;
                        int x1 = (gameWidth - w1) / 2;
                        int y1 = (gameHeight - h1) / 2;

                        g.drawRect(x1 + 1, y1 + 1, w1, h1);
                        g.setColor(0xfcfcfc);
                        g.fillRect(x1, y1, w1, h1);
                        g.setColor(0);
                        g.drawRect(x1, y1, w1, h1);
                        g.setColor(0);
                        g.drawString("Level:" + level, (gameWidth - fnt.stringWidth("Level:" + level)) / 2, y1 + fnt.getHeight(), Graphics.TOP | Graphics.LEFT);
                        g.drawString("rows: " + ROW_COUNTS[level % levelTableSize], (gameWidth - fnt.stringWidth("rows: " + ROW_COUNTS[level % levelTableSize])) / 2, y1 + 3 * fnt.getHeight(), Graphics.TOP | Graphics.LEFT);
                        g.setColor(0xfcfcfc);

                        repaintAndWait();
                        pauseFor(3000);

                        // Draws a full frame for the new level: background, HUD, new shooters and
                        // the filled grid.
                        drawBackground(g);
                        drawHud();
                        placeShooters();
                        drawShooters();
                        drawGrid();
                        repaintAndWait();

                        state = stateRunning;
                        break;
                    case stateNewGame:
                        // `resetLevel` leaves `level` at 0, so a new game starts at level 1.
                        level++;
                        startLevel(level);
                        drawBackground(g);

                        drawHud();
                        drawGrid();
                        placeShooters();
                        drawShooters();
                        repaintAndWait();

                        // The in-game menu command is offered only when moving is allowed.
                        if (!noMove) {
                            midlet.canvas.addCommand(midlet.menuCommand);
                        }
                        state = stateRunning;
                        break;
                    case stateCheckFill:
                        // New colours for the next set; `placeShooters` also resets
                        // `pendingMoves`.
                        placeShooters();
                        // After more than three `stateCheckFill` passes without a clear, a new row
                        // is pushed in from the top.
                        if (idleTicks > 3) {
                            idleTicks = 0;
                            shiftRows();
                            drawGrid();
                        }
                        drawShooters();

                        // Time stamp that the shooting state uses to adjust `levelStart`.
                        lastTick = System.currentTimeMillis();

                        if (this.aimLock && this.grid[this.targetCol][this.targetRow] == emptyCell) {
                        }
                        state = stateRunning;
                        repaintAndWait();
                        break;
                    case stateResume:
                        // `state` is still `stateResume` during this call, so `startLevel` keeps
                        // the current grid instead of refilling it.
                        startLevel(level);

                        drawBackground(g);

                        drawHud();

                        drawGrid();
                        placeShooters();
                        drawShooters();
                        repaintAndWait();
                        state = stateRunning;
                        break;
                    case stateHighScoreView:
                        // scroll the high score table up into view
                        if (scrollOffset > 0) {
                            // Draws the table image at its current offset over the buffer.
                            g.drawImage(highScoreImage, 0, scrollOffset, Graphics.LEFT | Graphics.TOP);
                            // The view finishes once scrollOffset reaches 0 or passes it.
                            scrollOffset -= 3;

                            // Example: with a 208-pixel screen the offset goes 208, 205, … , 1,
                            // -2, which takes 70 passes, each followed by a 30 ms sleep.
                            repaintAndWait();

                            if (scrollOffset <= 0) {
                                state = stateIdle;
                                midlet.showMainMenu();
                            }
                        }
                        // Sleeps on every pass, including after the scroll has finished.
                        pauseFor(30);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            // Prints the exception; the game thread then ends because the loop was left.
            ex.printStackTrace();
        }
    }

    public void drawHud() {
        // `clearAnim` has no body, so this draws the score and level only.
        drawScore();
        clearAnim();
        drawLevel();
    }

    public void startLevel(int newLevel) {
        // levelTableSize is ROW_COUNTS' length; from level 24 on, it is read again from the start.
        this.remaining = ROW_COUNTS[level % levelTableSize];

        // Default that one of the three checks below always replaces, since `level % 3` is 0, 1 or
        // 2.
        levelKind = kindHard;
        shooterCount = 3;

        // Example: level 1 gives two balls, level 2 three, and level 3 four.
        if (level % 3 == 1) {
            levelKind = kindEasy;
            shooterCount = 2;
            pendingMoves = 2;
        }
        if (level % 3 == 2) {
            levelKind = kindHard;
            shooterCount = 3;
            pendingMoves = 3;
        }
        if (level % 3 == 0) {
            levelKind = kindExpert;
            shooterCount = 4;
            pendingMoves = 4;
        }

        // Small screens start with one row fewer when the level has more than one. Example: level
        // 2 reads 4 and gets 3.
        if ((deviceType == deviceSmallColor || deviceType == deviceSmallMono) && (this.remaining > 1)) {
            this.remaining--;
        }

        rotateStep = 0;

        // Random colors come from 0 to colorCount - 1.
        if (!noMove) {
            // Two colours when moving is blocked, four otherwise.
            colorCount = 4;
        } else {
            colorCount = 2;
        }
        if (colorCount > 6) {
            colorCount = 6;
        }
        // This gives 32 on the smallest screens, 96 for deviceMedium and deviceWide, and 128 for
        // deviceLarge.
        riseSpeed = 32;
        // Example: `deviceMedium` gets 32 * 3 = 96.
        if (deviceType == deviceMedium || deviceType == deviceWide) {
            riseSpeed *= 3;
        }
        if (deviceType == deviceLarge) {
            riseSpeed *= 4;
        }
        ballSpeed = riseSpeed;
        // On resume the existing board is kept. Otherwise the top rows are filled with random
        // colours, and the cells below keep whatever they held.
        if (state != stateResume) {
            // fill the first rows with random balls
            int filledRows = this.remaining;

            // Each cell gets a colour from 0 to `colorCount - 1`.
            for (int y = 0; y < filledRows; y++) {
                for (int x = 0; x < cols; x++) {
                    grid[x][y] = (byte) randomRange(0, colorCount);
                }
            }
            // All the level's rows are used up here, so `remaining` is 0 after a fresh start.
            this.remaining -= filledRows;
        }

        // Example: level 5 gives 6 * (5 - 3) = 12. Levels above 11 keep the previous value.
        if (level > 0 && level <= 4) {
            aimX = (6 * level);
        } else if (level > 4 && level <= 7) {
            aimX = (6 * (level - 3));
        } else if (level > 7 && level <= 11) {
            aimX = (6 * (level - 7));
        }

        // No set is in flight at the start of a level.
        launched = false;

        movingBalls = null;
    }

    public boolean isBoardEmpty() {
        // Only cells inside the board are checked; the spare column and row are ignored.
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                if (grid[col][row] != emptyCell) {
                    return false;
                }
            }
        }
        return true;
    }

    public void paint(Graphics g1) {
        // Copies the finished frame first, so the overlays below draw on top of it.
        g1.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (state == stateRunning || state == stateShooting
                || state == stateFalling || state == stateExploding || state == stateBlocked) {
            // A dotted floor line is drawn only in playing states.
            g1.setStrokeStyle(Graphics.DOTTED);
            g1.setColor(0);
            g1.drawLine(0, gameHeight - 1, gameWidth, gameHeight - 1); // floor
        }

        // Balls in flight are drawn straight onto the screen graphics, not into `buffer`, so they
        // leave no trail in the off-screen frame.
        if (state == stateShooting || state == stateExploding) {
            drawMovers(g1, paintPhase);
        }

        // Releases the game thread that is spinning in `repaintAndWait`.
        painting = false;
    }

    public boolean isFree(int px, int py) {
        // compute the cell the point falls in
        computeGridPos(px, py);

        // A point off the board counts as not free, so moves that leave the board are rejected
        // too.
        if (inBounds(targetGridX, targetGridY) && grid[targetGridX][targetGridY] == emptyCell) {
            return true;
        }
        return false;
    }

    /**
     * launched is set once the current set has gone into movingBalls. The first left, right or
     * up press launches it, and the flag is cleared once every ball has attached. Down
     * and fire clear their own flags, so a held key acts once per press.
     */
    public void moveShooters() {
        // Left and right return early, so down and fire are not handled on a frame where either is
        // held.
        if (leftHeld) {
            if (!launched) {
                launched = true;
                this.spawnShooters();
            }

            // After a successful step, any live unsettled ball whose midpoint is blocked undoes
            // the step for all balls. Setting `i` to 0 ends the loop.
            moveMovers(-256);
            // Checks from the last ball down to index 1.
            for (int i = shooterCount - 1; i > 0; i--) {
                if (movingBalls[i].color != -1) {
                    if (!movingBalls[i].settled) {
                        if (!isFree(movingBalls[i].x + cellW / 2, movingBalls[i].y)) {
                            moveMovers(256);
                            i = 0;
                        }
                    }
                }
            }
            return;
        }
        if (rightHeld) {
            if (!launched) {
                launched = true;
                this.spawnShooters();
            }

            moveMovers(256);
            for (int i = shooterCount - 1; i > 0; i--) {
                if (movingBalls[i].color != -1) {
                    if (!isFree(movingBalls[i].x + cellW / 2, movingBalls[i].y)) {
                        moveMovers(-256);
                        i = 0;
                    }
                }
            }
            return;
        }
        // Up is not cleared here, so it keeps acting on each frame until the key is released.
        if (upHeld) {
            if (launched) {
                // Applied to every live ball each frame while up is held.
                for (int j = 0; j < shooterCount; j++) {
                    if (movingBalls[j].color != -1) {
                        // Once the set is launched, holding up sets boostSpeed on every live ball
                        // to five times riseSpeed.
                        movingBalls[j].boostSpeed = riseSpeed * 5;
                    }
                }
            } else {
                launched = true;
                this.spawnShooters();
            }
        }

        // Down and fire clear their flags after one use, so each press turns or swaps exactly
        // once.
        if (downHeld) {
            rotateAim();
            downHeld = false;
            return;
        }
        if (fireHeld) {
            rotateShooters();
            fireHeld = false;
            return;
        }
    }

    public void keyRepeated(int keyCode) {
    }

    public void keyPressed(int keyCode) {
        // No key acts during the game-over display.
        if (state == stateGameOver) {
            return;
        }

        // Keys are ignored while the high-score table is still scrolling.
        if (state == stateHighScoreView) {
            if (scrollOffset > 0) {
                return;
            }
        }

        // Left soft key opens the menu in every other state.
        if (keyCode == keySoftLeft) {
            midlet.openMenu();
        } else {

            // While idle, nothing but the left soft key acts until keyPaused is set. KEY_NUM0
            // flips keyPaused, alternating between pausing and restoring the saved state.
            if (state == stateIdle && !keyPaused || state == stateGameOver) {
                // Keys below act only while playing, or while idle and `keyPaused` is set.
                return;
            }
            switch (keyCode) {
                // `KEY_NUM1` jumps straight to the next level, while `KEY_NUM3` and `KEY_NUM7`
                // jump to the level-complete screen.
                case Canvas.KEY_NUM1:
                    drawGrid();
                    state = stateNextLevel;
                    break;
                case Canvas.KEY_NUM3:
                    state = stateLevelEnd;
                    this.shiftRows();
                    break;
                case Canvas.KEY_STAR:
                    aimLock = !aimLock;
                    break;
                case Canvas.KEY_POUND:
                case Canvas.KEY_NUM9:
                    break;
                case Canvas.KEY_NUM2:
                    upHeld = true;
                    break;
                case Canvas.KEY_NUM0:
                    // Each press alternates between pausing and resuming.
                    if (keyPaused) {
                        resumeGame();
                        keyPaused = false;
                    } else {
                        pauseGame();
                        keyPaused = true;
                    }
                    break;
                case Canvas.KEY_NUM7:
                    state = stateLevelEnd;
                    break;
                case Canvas.KEY_NUM6:
                    rightHeld = true;
                    break;
                case Canvas.KEY_NUM4:
                    leftHeld = true;
                    break;
                case Canvas.KEY_NUM5:
                    fireHeld = true;
                    break;
                // Besides turning the set, each press flips `aimX` between 0 and 10.
                case Canvas.KEY_NUM8:
                    downHeld = true;
                    if (aimX == 0) {
                        aimX = 10;
                    } else {
                        aimX = 0;
                    }
                    break;

                default:
                    // Game actions are checked only for keys not matched above, so the number keys
                    // keep their own meaning.
                    switch (this.getGameAction(keyCode)) {
                        case Canvas.LEFT:
                            leftHeld = true;
                            return;
                        case Canvas.UP:
                            upHeld = true;
                            return;
                        case Canvas.RIGHT:
                            rightHeld = true;
                            return;
                        case Canvas.DOWN:
                            downHeld = true;
                            return;
                        case Canvas.FIRE:
                            fireHeld = true;
                            return;
                    }
                    break;
            }
        }

    }

    public void keyReleased(int keyCode) {
        // Releasing a key clears the flag its press set. Down and fire may already have been
        // cleared by `moveShooters`.
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                upHeld = false;
                break;
            case Canvas.KEY_NUM8:
                downHeld = false;
                break;
            case Canvas.KEY_NUM5:
                fireHeld = false;
                break;
            case Canvas.KEY_NUM6:
                rightHeld = false;
                break;
            case Canvas.KEY_NUM4:
                leftHeld = false;
                break;
            case Canvas.KEY_NUM7:
                break;
            case Canvas.KEY_NUM9:
                break;

            default:
                switch (this.getGameAction(keyCode)) {
                    case Canvas.LEFT:
                        leftHeld = false;
                        return;
                    case Canvas.UP:
                        upHeld = false;
                        return;
                    case Canvas.RIGHT:
                        rightHeld = false;
                        return;
                    case Canvas.DOWN:
                        downHeld = false;
                        return;
                    case Canvas.FIRE:
                        fireHeld = false;
                        return;
                }
                break;
        }

    }

    public void spawnShooters() {
        // Does nothing while a set is already in flight, so repeated launch triggers create one
        // set.
        if (movingBalls == null) {
            // Only the first `shooterCount` entries are filled; the rest stay null and the loops
            // never reach them.
            movingBalls = new MovingBall[4];
            for (int i = 0; i < shooterCount; i++) {
                movingBalls[i] = new MovingBall(shooters[i].x, shooters[i].y, ballSpeed, shooters[i].color);
            }
            // Starts each set unrotated.
            playSound(1);
            rotateStep = 0;
            // the game is over when the spawn position is already occupied
            boolean blocked = false;
            // Spawn cells are found by truncating division of each ball's position.
            for (int i = 0; i < shooterCount; i++) {
                int col = movingBalls[i].x / cellW;
                int row = movingBalls[i].y / cellH;
                if (grid[col][row] != emptyCell) {
                    blocked = true;
                }
            }
            if (blocked) {
                state = stateGameOver;
                return;
            }
            // Waiting balls are erased from the buffer, since from now on `paint()` draws them as
            // moving balls.
            state = stateShooting;
            g.setClip(0, 0, gameWidth, gameHeight);
            for (int i = 0; i < shooterCount; i++) {
                fillArea(movingBalls[i].x, movingBalls[i].y, cellW, cellH);
            }
        }
    }

    public int randomRange(int min, int max) {
        if (min != max) {
            // The unsigned shift clears the sign bit, so the result falls between `min` and `max -
            // 1`. Example: `randomRange(0, 4)` gives 0 to 3. Equal bounds give 0.
            return (random.nextInt() >>> 1) % (max - min) + min;
        }
        return 0;
    }

    public void translateTo(Graphics graphics, int x, int y) {
        // Sets an absolute translation by undoing the current one.
        graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
    }

    public void shiftRows() {
        // The game ends when any ball sits in row ceiling, which is derived from floorY and topY.
        // With 16-pixel cells on a 208-pixel screen, floorY is 192 and topY is -15, so (192 + 15) /
        // 16 + 1 = 13. The check runs before the shift, so it fires even when no row is added.
        int ceiling = (floorY - topY) / cellH + 1;
        // Scans every column of that row and stops at the first ball.
        for (int x = 0; x < cols; x++) {
            if (grid[x][ceiling] != emptyCell) {
                state = stateGameOver;
                break;
            }
        }
        // Nothing is added once `remaining` is 0, but the board is still redrawn below.
        if (remaining > 0) {
            // Every row moves down by one, starting from the second-to-last, so the last board row
            // is overwritten and row 0 is freed for new balls.
            for (int y = rows - 2; y >= 0; y--) {
                for (int x = 0; x < cols; x++) {
                    grid[x][y + 1] = grid[x][y];
                }
            }

            // `gameWidth / cellW` equals `cols`. Example: 12 columns fill 11 cells when `shifted`
            // is false and 12 when it is true.
            int rowLength = gameWidth / cellW;
            if (!shifted) {
                rowLength--;
            }

            for (int x = 0; x < rowLength; x++) {
                // Draws a value from -1 to colorCount - 1, where -1 means empty. With 4 colors,
                // a gap comes up one time in five before the check below.
                int rand = randomRange(0, colorCount + 1) - 1;
                // a gap is only kept where the next row holds a ball
                if (rand == emptyCell) {
                    // Where the cell below is empty, the gap is replaced with a colour from 0 to
                    // `colorCount - 1`.
                    if (grid[x][1] == emptyCell) {
                        rand = randomRange(0, colorCount);
                    } else {
                        rand = emptyCell;
                    }
                }
                grid[x][0] = (byte) rand;
            }
            // One fewer row left to add, and the parity of the rows flips.
            this.remaining--;
            shifted = !shifted;
        }
        clearAnim();

        drawGrid();
    }

    public boolean hasBallsBelow() {
        // Scans from the row containing `floorY` down through the spare row.
        for (int y = floorY / cellH; y <= rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (grid[x][y] != emptyCell) {
                    return true;
                }
            }
        }
        return false;
    }

    public void drawGrid() {
        // Clip reset before and after, because `drawCell` narrows it to each cell in turn.
        g.setClip(0, 0, gameWidth, gameHeight);

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // Empty cells are skipped rather than erased.
                if (grid[x][y] != emptyCell) {
                    drawCell(x, y);
                }
            }
        }

        g.setClip(0, 0, gameWidth, gameHeight);
    }

    public void drawCell(int col, int row) {
        if (levelKind == kindEasy || levelKind == kindHard || levelKind == kindExpert) {
            // Erases the cell first so an earlier ball or explosion frame does not show through.
            fillArea(boardX + col * cellW, row * cellH, cellW, cellH);
            // Example: `cellH` 10 and colour 2 draw the strip 22 pixels higher, so only colour 2
            // shows inside the cell's clip.
            g.setClip(boardX + col * cellW, row * cellH, cellW, cellH);
            // the ball image holds one row per color
            g.drawImage(ballImage, boardX + col * cellW,
                    row * cellH - grid[col][row] * (cellH + 1), Graphics.LEFT | Graphics.TOP);
        }
    }

    public void drawBackground(Graphics g) {
        fillArea(0, 0, gameWidth, gameHeight);
    }

    public void loadImages() {
        // Load failures are swallowed and leave the previous images in place.
        try {
            System.gc();
            ballImage = Image.createImage(resourceDir + "/balls.png");
            explodeImage = Image.createImage(resourceDir + "/bexplode.png");
        } catch (Exception ex) {
        }
    }

    public void placeShooters() {
        // A fresh set has all its balls still to place, which lets `rotateAim` turn it.
        pendingMoves = shooterCount;
        if (levelKind == kindEasy) {
            // Example: 12 columns of 10 pixels put the pair at x = 60 and 70 on the last fully
            // visible row. The expert block also uses the row above.
            shooters[0] = new Shooter(cellW * cols / 2, (rowsVisible - 1) * cellH, pickColor());
            shooters[1] = new Shooter(cellW * cols / 2 + cellW, (rowsVisible - 1) * cellH, pickColor());
        } else if (levelKind == kindHard) {
            shooters[0] = new Shooter(cellW * cols / 2 - cellW, (rowsVisible - 1) * cellH, pickColor());
            shooters[1] = new Shooter(cellW * cols / 2, (rowsVisible - 1) * cellH, pickColor());
            shooters[2] = new Shooter(cellW * cols / 2 + cellW, (rowsVisible - 1) * cellH, pickColor());
        } else if (levelKind == kindExpert) {
            shooters[3] = new Shooter(cellW * cols / 2, (rowsVisible - 2) * cellH, pickColor());
            shooters[2] = new Shooter(cellW * cols / 2 + cellW, (rowsVisible - 2) * cellH, pickColor());
            shooters[1] = new Shooter(cellW * cols / 2 + cellW, (rowsVisible - 1) * cellH, pickColor());
            shooters[0] = new Shooter(cellW * cols / 2, (rowsVisible - 1) * cellH, pickColor());
        }
    }

    public int pickColor() {
        // does the first row contain only empty cells?
        boolean firstRowEmpty = true;
        // Scans row 0 and stops at the first ball.
        int i = 0;
        do {
            if (grid[i][0] != emptyCell) {
                firstRowEmpty = false;
            }
            i++;
        } while (i < cols && firstRowEmpty);

        if (firstRowEmpty) {
            // any color will do
            return randomRange(0, colorCount);
        }
        // find a color which already exists in the game
        boolean notNew;
        // Draws until the number matches a colour somewhere on the board, so new sets only bring
        // colours already in play.
        int num;
        do {
            num = randomRange(0, colorCount);
            notNew = false;
            for (int x = 0; x < cols; x++) {
                for (int y = 0; y < rows; y++) {
                    if (num == grid[x][y]) {
                        notNew = true;
                    }
                }
            }
        } while (!notNew);
        return num;
    }

    public void drawShooters() {
        g.setClip(0, 0, gameWidth, gameHeight);
        // Each waiting ball is erased and then drawn from `ballImage` under a one-cell clip.
        for (int i = 0; i < shooterCount; i++) {
            fillArea(shooters[i].x, shooters[i].y, cellW, cellH);
            g.setClip(shooters[i].x, shooters[i].y, cellW, cellH);

            g.drawImage(ballImage, shooters[i].x,
                    shooters[i].y - (cellH + 1) * shooters[i].color, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void advanceMovers() {
        // Every entry is advanced, including balls that have already attached.
        for (int i = 0; i < shooterCount; i++) {
            movingBalls[i].advance();
        }
    }

    public void drawMovers(Graphics g, int phase) {
        // Only live balls are drawn. Their drawn position is recorded in `prevX`/`prevY`.
        for (int i = 0; i < shooterCount; i++) {
            if (movingBalls[i].color != -1) {
                g.setClip(boardX + movingBalls[i].x, movingBalls[i].y, cellW, cellH);
                g.drawImage(ballImage, boardX + movingBalls[i].x,
                        movingBalls[i].y - movingBalls[i].color * (cellH + 1), Graphics.LEFT | Graphics.TOP);
                movingBalls[i].prevX = movingBalls[i].x;
                movingBalls[i].prevY = movingBalls[i].y;
            }
        }
    }

    public void moveMovers(int h) {
        // Moves all balls, then checks each live one: it must stay between 0 and `gameWidth -
        // cellW` and be free at both its left edge and its midpoint. If any check fails, every
        // ball is moved back, so the set moves only as a whole.
        for (int i = 0; i < shooterCount; i++) {
            movingBalls[i].move(h, 0);
        }
        boolean succ = true;

        for (int i = 0; i < shooterCount; i++) {
            if (movingBalls[i].color != -1) {
                if (movingBalls[i].x >= 0 && movingBalls[i].x <= (gameWidth - cellW)) {
                    if (!isFree(movingBalls[i].x, movingBalls[i].y)) {
                        succ = false;
                    }
                    if (!isFree(movingBalls[i].x + cellW / 2, movingBalls[i].y)) {
                        succ = false;
                    }
                } else {
                    succ = false;
                }
            }
        }

        // undo the move if any ball left the board or hit another ball
        if (!succ) {
            for (int j = 0; j < shooterCount; j++) {
                movingBalls[j].move(-h, 0);
            }
        }
    }

    public void rotateShooters() {
        // Before launch, the waiting colours shift one place toward index 0 and the first wraps to
        // the end. Example: red, green, blue become green, blue, red.
        if (!launched) {
            int firstColor = shooters[0].color;
            for (int i = 0; i < shooterCount - 1; i++) {
                shooters[i].color = shooters[i + 1].color;
            }

            shooters[shooterCount - 1].color = firstColor;
            this.drawShooters();
            return;
        }
        // After launch, colours rotate only while every ball is still live.
        if (shooterCount > 0) {
            boolean allSpawned = true;
            for (int i = 0; i < shooterCount; i++) {
                if (movingBalls[i].color == -1) {
                    allSpawned = false;
                    break;
                }
            }

            if (allSpawned) {
                int firstColor = movingBalls[0].color;
                for (int i = 0; i < shooterCount - 1; i++) {
                    movingBalls[i].color = movingBalls[i + 1].color;
                }
                movingBalls[shooterCount - 1].color = firstColor;
            }
        }
    }

    public void rotateAim() {
        int dx = 0, dy = 0, dx2 = 0, dy2 = 0;

        // no moving balls - abort
        if (movingBalls == null) {
            return;
        }

        // Turning is allowed only until the first ball of the set attaches.
        if (pendingMoves != shooterCount) {
            return;
        }

        if (levelKind == kindEasy) {
            if (movingBalls != null) {
                // rotate the first ball around the second one
                if (rotateStep == 0) {
                    // The four steps go up-right, down-right, down-left and up-left; they sum to
                    // zero, so four successful presses bring ball 0 back to where it started.
                    dx = (256 * cellW);
                    dy = (-256 * cellH);
                    rotateStep = 1;
                } else if (rotateStep == 1) {
                    dx = (256 * cellW);
                    dy = (256 * cellH);
                    rotateStep = 2;
                } else if (rotateStep == 2) {
                    dx = (-256 * cellW);
                    dy = (256 * cellH);
                    rotateStep = 3;
                } else if (rotateStep == 3) {
                    dx = (-256 * cellW);
                    dy = (-256 * cellH);
                    rotateStep = 0;
                }
                // If any ball lands on a taken or off-board cell, the step is undone and
                // `rotateStep` is stepped back so the next press retries the same move.
                movingBalls[0].move(dx, dy);
                for (int i = 0; i < shooterCount; i++) {
                    if (!isFree(movingBalls[i].x, movingBalls[i].y)) {
                        movingBalls[0].move(-dx, -dy);
                        i = shooterCount;
                        rotateStep = rotateStep - 1;
                        if (rotateStep < 0) {
                            rotateStep = 3;
                        }
                    }
                }
                return;
            }
        } else if (levelKind == kindHard && movingBalls != null) {
            // rotate the outer balls around the middle one
            if (rotateStep == 0) {
                // Balls 0 and 2 move in opposite diagonals, so the pair turns around ball 1.
                // `rotateStep` counts 0, 3, 2, 1.
                dx = (256 * cellW);
                dy = (-256 * cellH);
                dx2 = (-256 * cellW);
                dy2 = (256 * cellH);
                rotateStep = 3;
            } else if (rotateStep == 3) {
                dx = (256 * cellW);
                dy = (256 * cellH);
                dx2 = (-256 * cellW);
                dy2 = (-256 * cellH);
                rotateStep = 2;
            } else if (rotateStep == 2) {
                dx = (-256 * cellW);
                dy = (256 * cellH);
                dx2 = (256 * cellW);
                dy2 = (-256 * cellH);
                rotateStep = 1;
            } else if (rotateStep == 1) {
                dx = (-256 * cellW);
                dy = (-256 * cellH);
                dx2 = (256 * cellW);
                dy2 = (256 * cellH);
                rotateStep = 0;
            }
            movingBalls[0].move(dx, dy);

            movingBalls[2].move(dx2, dy2);

            for (int i = 0; i < shooterCount; i++) {
                if (!isFree(movingBalls[i].x, movingBalls[i].y)) {
                    // Undo moves both balls back, and the switch returns `rotateStep` to its value
                    // before this press.
                    movingBalls[0].move(-dx, -dy);
                    movingBalls[2].move(-dx2, -dy2);
                    i = shooterCount;
                    switch (rotateStep) {
                        case 0:
                            rotateStep = 1;
                            break;
                        case 1:
                            rotateStep = 2;
                            break;
                        case 2:
                            rotateStep = 3;
                            break;
                        case 3:
                            rotateStep = 0;
                            break;
                    }
                }
            }
            // `kindExpert` sets are not turned; the method returns without moving anything.
            return;
        }
    }

    /**
     * Restores the background inside the rectangle by clipping to it and redrawing the whole
     * background image at the origin. deviceSmallMono fills the rectangle with near-white instead.
     * The clip is left on the rectangle, so callers reset it before drawing elsewhere.
     */
    public void fillArea(int x, int y, int width, int height) {
        // Near-white is set as the fill colour for the mono branch and stays the current colour
        // afterwards.
        g.setColor(0xfcfcfc);
        g.setClip(x, y, width, height);

        if (deviceType == deviceSmallMono) {
            g.fillRect(x, y, width, height);
        } else {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawExplosion(int col, int row, int colorFrame) {
        // Frame `colorFrame` is picked by shifting the image left. Example: `cellW` 10 and frame 3
        // shift it 33 pixels. A negative frame only erases the cell.
        if (colorFrame >= 0) {
            fillArea(boardX + col * cellW, row * cellH, cellW, cellH);
            g.setClip(boardX + col * cellW, row * cellH, cellW, cellH);
            // Mono screens use a single row of frames; other screens also shift by `lastColor` to
            // pick the colour row.
            if (deviceType == deviceSmallMono) {
                g.drawImage(explodeImage, boardX + col * cellW - colorFrame * (cellW + 1), row * cellH, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(explodeImage, boardX + col * cellW - colorFrame * (cellW + 1), row * cellH - lastColor * (cellH + 1), Graphics.LEFT | Graphics.TOP);
            }
        } else {
            fillArea(boardX + col * cellW, row * cellH, cellW, cellH);
        }
    }

    public void drawLevel() {
        // Two digits, bottom right; the largest screens use the system font in blue, others the
        // text renderer.
        String lvl = padLeft(String.valueOf(this.level), 2);
        if (deviceType == deviceLarge) {
            g.setClip(0, 0, gameWidth, gameHeight);
            g.setColor(0xff);
            g.drawString(lvl, gameWidth - fnt.stringWidth(lvl), gameHeight - fnt.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else {
            textRenderer.drawText(g, lvl, gameWidth - lvl.length() * TextRenderer.charWidth, gameHeight - TextRenderer.lineHeight, 2);
        }
    }

    public void drawScore() {
        // Six digits, bottom left. Example: 42 becomes "000042".
        String scoreStr = padLeft(String.valueOf(score), 6);
        if (deviceType == deviceLarge) {
            g.setClip(0, 0, gameWidth, gameHeight);
            g.setColor(0xff0000);
            g.drawString(scoreStr, 5, gameHeight - fnt.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else {
            textRenderer.drawText(g, scoreStr, 5, gameHeight - TextRenderer.lineHeight, 5);
        }
        // Leaves the clip above the HUD strip.
        g.setClip(0, 0, gameWidth, bottomY);
    }

    public void clearAnim() {
    }

    /**
     * Hands a frame to paint() and blocks the game thread until paint() has cleared painting, or
     * the canvas is not shown (a hidden canvas gets no paint()). Only the game thread may call this.
     * If paint() stopped clearing the flag, or the call came from the thread that runs paint(), the
     * spin would never end.
     */
    public void repaintAndWait() {
        // Set before `repaint()` so that a `paint()` already running cannot clear it too early.
        painting = true;
        repaint();

        // busy-wait until paint() has drawn the buffer
        while (painting && isShown()) ;
    }

    public void pauseFor(long d) {
        try {
            // An interruption just ends the sleep early.
            Thread.sleep(d);
        } catch (InterruptedException ie) {
        }
    }

    public String padLeft(String s, int size) {
        // Example: `padLeft("7", 2)` gives "07"; strings already long enough come back unchanged.
        if (s.length() < size) {
            while (s.length() < size) {
                s = "0" + s;
            }
            return s;
        }

        return s;
    }

    public void drawMessage(Graphics g2, String msg) {
        // calculate dimension
        int lines, width, offset, count = msg.length();
        // Sizes a box from the longest line and the line count, then draws each line inside it
        // with the text renderer.
        lines = 1;
        offset = 0;
        width = 0;
        for (int i = count - 1; i > 0; i--) {
            if (msg.charAt(i) == '\n') {
                ++lines;
                if (i - offset > width) {
                    width = i - offset;
                }
                offset = i + 2;
            }
        }
        // Two spare characters of width, and 1.5 line heights per line plus one.
        width = TextRenderer.charWidth * (2 + Math.max(width, count - offset));
        int height = 3 * (lines + 1) * TextRenderer.lineHeight / 2;
        int x = (gameWidth - width) / 2;
        int y = (gameHeight - height) / 2;

        // draw the background
        g2.setColor(0);
        g2.drawRect(x + 1, y + 1, width, height);
        g2.setColor(0xfcfcfc);
        g2.fillRect(x, y, width, height);
        g2.setColor(0);
        g2.drawRect(x, y, width, height);
        // writing message in lines
        offset = 0;
        // Text starts one character in and one line down from the box corner.
        x = x + TextRenderer.charWidth;
        y = y + TextRenderer.lineHeight;
        for (int i = 0; i < count; i++) {
            if (msg.charAt(i) == '\n') {
                textRenderer.drawText(g2, msg.substring(offset, i), x, y, 0);
                // Text resumes two characters after each newline.
                offset = i + 2;
                y = y + (3 * TextRenderer.lineHeight) / 2;
            }
        }
        // Draws whatever follows the last newline, or the whole message when there is none.
        textRenderer.drawText(g2, msg.substring(offset, count), x, y, 0);
    }

    public int defaultCount() {
        return 0;
    }

    public static void playSound(int no) {

        // Sound is off: return before any tone is built.
        if (!soundOn) {
            return;
        }

        try {
            byte[] val;
            Sound sound;
            // Each case turns a fixed hex string into a tone sequence and plays it once. Any
            // failure is swallowed, so sound problems never stop the game.
            switch (no) {
                case 0:
                    val = hexToBytes("024A3A45D0040065204584585205606186D06904584585205606186D06904184604605584584D8836C490211611811820DB124588348490411811814611613620DB12418836836C4916000");
                    sound = new Sound(val, Sound.FORMAT_TONE);
                    sound.play(1);
                    break;
                case 1:
                    val = hexToBytes("024A3A45D004000728A23000");
                    sound = new Sound(val, Sound.FORMAT_TONE);
                    sound.play(1);
                    break;
                case 2:
                    val = hexToBytes("024A3A45D004001328A2302702B02D031035039000");
                    sound = new Sound(val, Sound.FORMAT_TONE);
                    sound.play(1);
                    break;
                case 3:
                    val = hexToBytes("024A3A45D0040005284E0000");
                    sound = new Sound(val, Sound.FORMAT_TONE);
                    sound.play(1);
                    break;
                case 4:
                    val = hexToBytes("024A3A45D0040013265504584584D045041055059000");
                    sound = new Sound(val, Sound.FORMAT_TONE);
                    sound.play(1);
                    break;
                default:
                    break;
            }

        } catch (Exception ex) {
        }

    }

    public static void resetCounter(int val) {
    }

    public static byte[] hexToBytes(String hex) {
        // Upper-casing first lets lower-case digits decode too. An odd trailing character is
        // ignored because only whole pairs are read.
        hex = hex.toUpperCase();
        int length = hex.length() / 2;
        int index = 0;
        byte bytes[] = new byte[length];
        int char1, char2;
        for (int count = length; count > 0; count--) {
            // Each pair gives high nibble * 16 + low nibble. Example: "4A" gives 4 * 16 + 10 = 74.
            // Characters outside 0-9 and A-F are not checked.
            char1 = hex.charAt(index) >= '0' && hex.charAt(index) <= '9' ? hex.charAt(index) - '0'
                    : hex.charAt(index) - 'A' + 10;
            char1 = char1 * 16;
            char2 = hex.charAt(index + 1) >= '0' && hex.charAt(index + 1) <= '9' ? hex.charAt(index + 1) - '0'
                    : hex.charAt(index + 1) - 'A' + 10;
            bytes[index / 2] = (byte) (char1 + char2); // fit byte into 8 bits
            index += 2;        // skip character pair
        }
        return bytes;
    }

    public void pauseGame() {
        // The state in force is saved for `stateRestore` to bring back.
        savedState = state;
        state = statePaused;
    }

    public void resumeGame() {
        // The run loop redraws the board and then returns to the saved state.
        state = stateRestore;
    }

    /**
     * The entered name is added, cut to three characters, only when a table already exists and the
     * name is not empty. On devices other than deviceMedium and deviceSmallColor, the table is
     * rendered into highScoreImage and scrolls in from scrollOffset = height. Those two draw it in
     * one go.
     */
    public void showHighScores() {
        // Any failure while building the table is swallowed, leaving the state as it was.
        try {
            System.gc();
            scrollOffset = 0;
            if (highScores != null) {
                // An empty name adds nothing; a name longer than three characters is cut to its
                // first three.
                if (!"".equals(nameField.getString())) {
                    if (nameField.getString().length() > 3) {
                        highScores.add(score, nameField.getString().substring(0, 3));
                    } else {
                        highScores.add(score, nameField.getString());
                    }
                }
            } else {
                highScores = new HighScores();
            }
            if (deviceType != deviceMedium && deviceType != deviceSmallColor) {
                // render the table into an image that scrolls in from the bottom
                translateTo(g, drawOffsetX, drawOffsetY);
                // Clears the buffer behind the scrolling image.
                g.setClip(0, 0, gameWidth, gameHeight);
                g.setColor(0xfcfcfc);
                g.fillRect(0, 0, gameWidth, gameHeight);
                // Table is rendered into its own image, with the title image centred at the top
                // and one row per entry below it.
                highScoreImage = Image.createImage(gameWidth, gameHeight);
                Image image = Image.createImage(resourceDir + "/highscore.png");
                Graphics graphics = highScoreImage.getGraphics();
                graphics.setFont(fnt);
                graphics.drawImage(image, (gameWidth - image.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0);
                // Rows are 6/5 of a font height apart. Example: a 10-pixel font gives 12 pixels
                // per row.
                for (int i = 0; i < highScores.names.length; i++) {
                    graphics.drawString((i + 1) + "." + highScores.names[i], 10,
                            6 * i * fnt.getHeight() / 5 + image.getHeight() + 10, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(String.valueOf(highScores.scores[i]), 70,
                            6 * i * fnt.getHeight() / 5 + image.getHeight() + 10, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0xfcfcfc);
                translateTo(g, drawOffsetX, drawOffsetY);
                g.setClip(0, 0, gameWidth, gameHeight);
                g.fillRect(0, 0, gameWidth, gameHeight);
                // Starting at the screen height puts the image just below the screen, and the
                // high-score state moves it up.
                scrollOffset = height;
                g.drawImage(highScoreImage, 0, scrollOffset, Graphics.TOP | Graphics.LEFT);
                state = stateHighScoreView;
                return;
            }
            int top = 0;
            try {
                g.setFont(fnt);
                g.setClip(0, 0, gameWidth, gameHeight);
                g.setColor(0xfcfcfc);
                g.fillRect(0, 0, gameWidth, gameHeight);
                Image image = null;
                try {
                    image = Image.createImage(resourceDir + "/highscore.png");
                } catch (Exception e) {
                }
                if (image != null) {
                    // Title height sets where the rows begin.
                    top = image.getHeight();
                }
                // If the title image failed to load, this call throws and the catch below draws a
                // text title instead.
                g.drawImage(image, (gameWidth - image.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
            } catch (Exception e) {
                // no title image: draw a text title instead
                top = fnt.getHeight();
                g.setColor(0xff);
                g.drawString("High Scores", (gameWidth - fnt.stringWidth("High Scores")) / 2, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (deviceType == deviceMedium) {
                for (int i = 0; i < highScores.names.length; i++) {
                    g.drawString((i + 1) + "." + highScores.names[i], 10,
                            6 * i * fnt.getHeight() / 5 + top + 10, Graphics.TOP | Graphics.LEFT);
                    g.drawString(String.valueOf(highScores.scores[i]), 70,
                            6 * i * fnt.getHeight() / 5 + top + 10, Graphics.TOP | Graphics.LEFT);
                }
            } else if (deviceType == deviceSmallColor) {
                // Small colour screens pack the rows one pixel apart, and scores start at x = 45
                // instead of 70.
                for (int i = 0; i < highScores.names.length; i++) {
                    g.drawString((i + 1) + "." + highScores.names[i], 10,
                            i * (fnt.getHeight() + 1) + top, Graphics.TOP | Graphics.LEFT);
                    g.drawString(String.valueOf(highScores.scores[i]), 45,
                            i * (fnt.getHeight() + 1) + top, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Repaints and services it at once from this thread, then idles with the table on
            // screen.
            repaint();
            serviceRepaints();
            state = stateIdle;
        } catch (Exception e) {
        }
    }
}
