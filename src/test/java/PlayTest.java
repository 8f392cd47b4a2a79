/*
 * One headless MIDlet is started with a game already on. Each play test begins a fresh level 1
 * through emptyBoard, which clears every cell, including the extra column and row, and sets the
 * two shooter colours. The first tests launch sets and wait for the game thread, checking where
 * balls stick, what a match scores and how levels follow. The later ones first hide the canvas
 * behind the menu with idle, then call the canvas's board, movement and rotation methods directly
 * on hand-made boards. The last two check the hex and padding helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing a set and ending a level on the 176 by 220 screen, then the rules they rest on.
 */
public class PlayTest {
    static Bubbles midlet;
    static BubbleCanvas canvas;

    @BeforeClass
    public static void start() {
        midlet = Phone.start();
        canvas = Phone.newGame(midlet);
    }

    /**
     * A new game of level 1 on an empty board; returns the column of the set's first ball.
     */
    static int emptyBoard(int color0, int color1) {
        Phone.newGame(midlet);
        // <= covers column cols and row rows, which the grid holds beyond the board.
        for (int col = 0; col <= BubbleCanvas.cols; col++) {
            for (int row = 0; row <= BubbleCanvas.rows; row++) {
                canvas.grid[col][row] = BubbleCanvas.emptyCell;
            }
        }
        canvas.shooters[0].color = color0;
        canvas.shooters[1].color = color1;
        // the set takes the columns its balls round to
        return (canvas.shooters[0].x + BubbleCanvas.cellW / 2) / BubbleCanvas.cellW;
    }

    static void launchAndWaitForNextSet() {
        Phone.launch(canvas);
        Phone.waitFor("the next set", new Phone.Condition() {
            public boolean holds() {
                return canvas.state == BubbleCanvas.stateRunning && canvas.movingBalls == null;
            }
        });
    }

    @Test
    public void launchedSetRisesAndSticksUnderBalls() {
        int col = emptyBoard(1, 2);
        // The blockers sit four rows above the bottom of the visible board, and the set sticks in
        // the row just under them.
        int below = canvas.rowsVisible - 4;
        canvas.grid[col][below] = 0;
        canvas.grid[col + 1][below] = 0;
        launchAndWaitForNextSet();
        assertEquals(1, canvas.grid[col][below + 1]);
        assertEquals(2, canvas.grid[col + 1][below + 1]);
        // Colours 1 and 2 differ from the blockers' 0 and from each other, so nothing matches and
        // the score stays 0.
        assertEquals(0, canvas.score);
    }

    @Test
    public void matchOfThreeExplodesScoresAndClosesGaps() {
        int col = emptyBoard(1, 2);
        int below = canvas.rowsVisible - 4;
        // Two balls of colour 1 are stacked above where ball 0 sticks, so the three make a match.
        // Column col + 1 is filled with 0 down to below, so ball 1 sticks under it and survives.
        // The 3 at row 4 is left hanging once the 1s go.
        canvas.grid[col][below - 1] = 1;
        canvas.grid[col][below] = 1;
        canvas.grid[col][4] = 3;
        for (int row = 0; row <= below; row++) {
            canvas.grid[col + 1][row] = 0;
        }
        launchAndWaitForNextSet();
        // Each exploded ball is worth 5 points: three balls give 15.
        assertEquals(3 * 5, canvas.score);
        // the three of colour 1 are gone and the ball that hung alone has closed up to the top
        assertEquals(3, canvas.grid[col][0]);
        assertEquals(BubbleCanvas.emptyCell, canvas.grid[col][1]);
        assertEquals(BubbleCanvas.emptyCell, canvas.grid[col][below]);
        assertEquals(2, canvas.grid[col + 1][below + 1]);
    }

    @Test
    public void clearingTheBoardLeadsToLevelTwoWithASetOfThree() {
        int col = emptyBoard(1, 1);
        // Both shooters carry colour 1 and the board holds a single 1, so the three connect and
        // leave the board empty, which ends level 1.
        canvas.grid[col][canvas.rowsVisible - 4] = 1;
        Phone.launch(canvas);
        Phone.waitFor("level 2", new Phone.Condition() {
            public boolean holds() {
                return canvas.state == BubbleCanvas.stateRunning && canvas.level == 2;
            }
        });
        assertEquals(3 * 5, canvas.score);
        // Level 2 brings a set of three shooters.
        assertEquals(3, canvas.shooterCount);
    }

    @Test
    public void keyThreeJumpsToTheLevelEndOnThisScreen() {
        emptyBoard(1, 2);
        canvas.keyPressed(Canvas.KEY_NUM3);
        canvas.keyReleased(Canvas.KEY_NUM3);
        Phone.waitFor("level 2", new Phone.Condition() {
            public boolean holds() {
                return canvas.state == BubbleCanvas.stateRunning && canvas.level == 2;
            }
        });
    }

    @Test
    public void levelTwentyFourFollowsLevelTwentyThree() {
        emptyBoard(1, 2);
        canvas.level = 23;
        // level is set to 23 by hand and key 1 pressed; the wait expects exactly 24 to follow.
        canvas.keyPressed(Canvas.KEY_NUM1);
        canvas.keyReleased(Canvas.KEY_NUM1);
        Phone.waitFor("level 24", new Phone.Condition() {
            public boolean holds() {
                return canvas.state == BubbleCanvas.stateRunning && canvas.level == 24;
            }
        });
        // two rows, as on level 3, and a set of four
        assertEquals(BubbleCanvas.emptyCell, canvas.grid[0][2]);
        assertEquals(4, canvas.shooterCount);
    }

    /**
     * The canvas with its game thread idle behind the menu, for the rules below.
     */
    static void idle() {
        emptyBoard(1, 2);
        midlet.openMenu();
    }

    @Test
    public void countConnectedFollowsFourNeighboursOfOneColour() {
        idle();
        canvas.grid[2][2] = 1;
        canvas.grid[3][2] = 1;
        canvas.grid[2][3] = 1;
        canvas.grid[4][3] = 1; // diagonal only
        canvas.grid[1][2] = 2;
        canvas.grid[0][2] = 1; // behind another colour
        // This sets up what countConnected reads: visited at -1 over the board, an empty cellQueue
        // and the target colour.
        for (int col = 0; col < BubbleCanvas.cols; col++) {
            for (int row = 0; row < BubbleCanvas.rows; row++) {
                canvas.visited[col][row] = -1;
            }
        }
        canvas.cellQueue.clear();
        canvas.targetColor = 1;
        // From (2, 2) the count reaches (3, 2) and (2, 3) only. (4, 3) touches just diagonally,
        // and (0, 2) lies behind the 2 at (1, 2), so 3 cells are counted, each queued once.
        assertEquals(3, canvas.countConnected(2, 2));
        assertEquals(3, canvas.cellQueue.size());
    }

    @Test
    public void dropFloatingClosesEveryGapInAColumn() {
        idle();
        canvas.grid[0][1] = 1;
        canvas.grid[0][4] = 2;
        canvas.grid[0][BubbleCanvas.rows - 1] = 3;
        // The balls at rows 1, 4 and rows - 1 of column 0 move up to rows 0, 1 and 2, in the same
        // order, leaving every row below empty.
        canvas.dropFloating();
        assertEquals(1, canvas.grid[0][0]);
        assertEquals(2, canvas.grid[0][1]);
        assertEquals(3, canvas.grid[0][2]);
        for (int row = 3; row < BubbleCanvas.rows; row++) {
            assertEquals(BubbleCanvas.emptyCell, canvas.grid[0][row]);
        }
    }

    static void set(int x0, int y0, int x1, int y1) {
        // Speed 0 keeps the balls still between calls. The array has four slots with only the
        // first two used, for a set of two.
        canvas.movingBalls = new MovingBall[] {new MovingBall(x0, y0, 0, 1), new MovingBall(x1, y1, 0, 2), null, null};
    }

    @Test
    public void moveMoversMovesTheWholeSetOrNothing() {
        idle();
        int w = BubbleCanvas.cellW;
        int y = 10 * BubbleCanvas.cellH;
        // the left wall
        set(0, y, w, y);
        // -256 is one pixel to the left in 1/256 pixel. Ball 0 is already at x 0, so neither ball
        // moves.
        canvas.moveMovers(-256);
        assertEquals(0, canvas.movingBalls[0].x);
        assertEquals(w, canvas.movingBalls[1].x);
        // a ball in the way of the second one stops the first one too
        set(w, y, 2 * w, y);
        // With cell (5, 10) taken, ball 1 stops at 4w - 1, its cell-wide body ending just before
        // column 5 at 5w. Ball 0 keeps its distance of w although its own path is clear, and the
        // last w + 1 steps change nothing.
        canvas.grid[5][10] = 0;
        for (int i = 0; i < 3 * w; i++) {
            canvas.moveMovers(256);
        }
        assertEquals(3 * w - 1, canvas.movingBalls[0].x);
        assertEquals(4 * w - 1, canvas.movingBalls[1].x);
    }

    @Test
    public void rotateAimTurnsTheSetAndUndoesABlockedTurn() {
        idle();
        int w = BubbleCanvas.cellW;
        int h = BubbleCanvas.cellH;
        set(3 * w, 10 * h, 4 * w, 10 * h);
        // From rotateStep 0 the first turn would bring ball 0 to (4w, 9h), above ball 1. Cell (4,
        // 9) is taken, so the turn is undone and the step stays 0; once the cell is freed, the
        // same call puts ball 0 there.
        canvas.rotateStep = 0;
        canvas.grid[4][9] = 0;
        canvas.rotateAim();
        assertEquals(3 * w, canvas.movingBalls[0].x);
        assertEquals(10 * h, canvas.movingBalls[0].y);
        assertEquals(0, canvas.rotateStep);
        canvas.grid[4][9] = BubbleCanvas.emptyCell;
        canvas.rotateAim();
        assertEquals(4 * w, canvas.movingBalls[0].x);
        assertEquals(9 * h, canvas.movingBalls[0].y);
    }

    @Test
    public void rotateShootersTurnsTheColoursUntilABallSticks() {
        idle();
        // Before the launch the shooters' colours are swapped. After it the moving balls' colours
        // are swapped, until one ball has stuck (colour -1), and from then on they stay as they
        // are.
        canvas.launched = false;
        canvas.rotateShooters();
        assertEquals(2, canvas.shooters[0].color);
        assertEquals(1, canvas.shooters[1].color);
        // launched
        canvas.launched = true;
        set(0, 0, 0, 0);
        canvas.rotateShooters();
        assertEquals(2, canvas.movingBalls[0].color);
        assertEquals(1, canvas.movingBalls[1].color);
        canvas.movingBalls[1].color = -1;
        canvas.rotateShooters();
        assertEquals(2, canvas.movingBalls[0].color);
    }

    @Test
    public void hexToBytesReadsPairsOfDigits() {
        // Each pair of hex digits gives one byte, in upper or lower case, with ff read as -1. A
        // lone trailing digit is dropped, so "4A0" gives just 74.
        assertArrayEquals(new byte[] {2, 74, -1}, BubbleCanvas.hexToBytes("024aFF"));
        assertArrayEquals(new byte[] {74}, BubbleCanvas.hexToBytes("4A0"));
    }

    @Test
    public void padLeftFillsWithZeros() {
        assertEquals("000042", canvas.padLeft("42", 6));
        // A string already longer than the width comes back unchanged, not cut.
        assertEquals("1234567", canvas.padLeft("1234567", 6));
    }
}
