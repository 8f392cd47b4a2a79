/*
 * One headless MIDlet serves every test here. gameOver drives it to the end of a game with a
 * chosen score, and the tests check which screen follows and what the table holds. The tests share
 * the canvas and the stored table, so entries added by one test stay for the next. The last test
 * writes straight to the record store that later starts read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game over, the name form, the table and High scores on the 176 by 220 screen, then the table's
 * rules.
 */
public class HighScoresTest {
    static Bubbles midlet;
    static BubbleCanvas canvas;

    @BeforeClass
    public static void start() {
        midlet = Phone.start();
        canvas = midlet.canvas;
    }

    /**
     * A new game ended by launching its set onto taken cells, with the given score.
     */
    static void gameOver(int score) {
        Phone.newGame(midlet);
        canvas.score = score;
        // Fills row rowsVisible - 1 of every column with colour 0, so the launched set meets taken
        // cells and the game ends.
        for (int col = 0; col < BubbleCanvas.cols; col++) {
            canvas.grid[col][canvas.rowsVisible - 1] = 0;
        }
        Phone.launch(canvas);
        Phone.waitFor("the game over box to go", new Phone.Condition() {
            public boolean holds() {
                return midlet.display.getCurrent() != canvas;
            }
        });
    }

    @Test
    public void gameOverShowsTheNameFormOnlyWhenTheScoreQualifies() throws Exception {
        gameOver(0);
        // The pause gives a name form time to appear before the screen is checked. A score of 0
        // cannot beat a fifth entry that is 0 or more, so the menu must show, without Continue now
        // that no game is on.
        Thread.sleep(300);
        assertSame(midlet.menu, midlet.display.getCurrent());
        assertFalse(midlet.menu.getString(0).equals("Continue"));

        gameOver(40);
        Phone.waitFor("the name form", new Phone.Condition() {
            public boolean holds() {
                return midlet.display.getCurrent() == canvas.nameForm;
            }
        });
    }

    @Test
    public void okPutsTheNameInTheTableAndAnEmptyNameNothing() {
        gameOver(990);
        canvas.nameField.setString("Ann");
        // Calls commandAction directly as the OK command on the name form would. Bubbles answers
        // by showing the canvas and calling its showHighScores.
        midlet.commandAction(midlet.okCommand, canvas.nameForm);
        assertEquals("Ann", canvas.highScores.names[0]);
        assertEquals(990, canvas.highScores.scores[0]);
        assertSame(canvas, midlet.display.getCurrent());

        // 995 would take first place from 990, so an unchanged top entry shows that the empty name
        // added nothing.
        gameOver(995);
        canvas.nameField.setString("");
        midlet.commandAction(midlet.okCommand, canvas.nameForm);
        assertEquals("Ann", canvas.highScores.names[0]);
        assertEquals(990, canvas.highScores.scores[0]);
    }

    @Test
    public void highScoresFromTheMenuAddsNothing() {
        gameOver(60);
        canvas.nameField.setString("Bob");
        midlet.commandAction(midlet.okCommand, canvas.nameForm);
        // The array is copied first because add changes it in place, and that array is compared
        // afterwards.
        int[] scores = (int[]) canvas.highScores.scores.clone();
        // The left soft key brings up the menu from the canvas. Choosing High scores there clears
        // the name field before the table shows.
        canvas.keyPressed(BubbleCanvas.keySoftLeft);
        Phone.choose(midlet, "High scores");
        assertArrayEquals(scores, canvas.highScores.scores);
        assertSame(canvas, midlet.display.getCurrent());
    }

    @Test
    public void tableKeepsItsOrderDropsTheLastAndLastsToTheNextStart() {
        HighScores table = new HighScores();
        // A new HighScores holds whatever the store already has, so the arrays are replaced to
        // start from a known table.
        table.names = new String[] {"a", "b", "c", "d", "e"};
        table.scores = new int[] {50, 40, 30, 20, 10};
        assertFalse(table.qualifies(10));
        assertTrue(table.qualifies(11));
        // 35 goes in between 40 and 30 and pushes 10 out. 5 then fails qualifies against 20 and
        // changes nothing.
        table.add(35, "x");
        table.add(5, "y");
        assertArrayEquals(new String[] {"a", "b", "x", "c", "d"}, table.names);
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, table.scores);

        // A second instance reads the record that add saved, as the next start of the MIDlet
        // would.
        HighScores read = new HighScores();
        assertArrayEquals(table.names, read.names);
        assertArrayEquals(table.scores, read.scores);
    }
}
