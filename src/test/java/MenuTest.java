/*
 * Drives the menus with key presses and reads the visible entries. -1 and -2 move the cursor up
 * and down, -5 selects and -7 goes back, while currentStep shows which screen is open. The tests
 * cover options that cycle and survive a new start, a team list that leaves out the opponent,
 * record pages, and the top edge of a list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void optionsCycleAndAreKeptForTheNextStart()
    {
        Game game = Game.start();
        game.toMainMenu();
        game.press(-2);
        game.press(-5);
        assertEquals(5, game.task.currentStep);
        String[] before = game.entries();
        // Select on the volume, then on the match length (the last option)
        game.press(-5);
        for (int i = 0; i < 5; i++)
        {
            game.press(-2);
        }
        game.press(-5);
        String[] after = game.entries();
        assertNotEquals(before[1], after[1]);
        assertEquals(game.view.getText((short) 22), after[1]);
        assertNotEquals(before[6], after[6]);
        game.press(-7);
        assertEquals(3, game.task.currentStep);

        // A new start shows the options left by the last run, so they must have been stored and
        // read back.
        Game again = Game.restart();
        again.toMainMenu();
        again.press(-2);
        again.press(-5);
        assertEquals(Arrays.asList(after), Arrays.asList(again.entries()));
    }

    @Test
    public void teamListLeavesOutTheOpponentAndStoresThePick()
    {
        Game game = Game.start();
        game.toMainMenu();
        game.press(-5);
        game.press(-5);
        assertEquals(10, game.task.currentStep);
        // board[407] holds the opponent, and board[406] receives the team picked from the list.
        int opponent = game.task.board[407];
        game.press(-2);
        game.press(-5);
        assertEquals(28, game.task.currentStep);
        String[] teams = game.entries();
        assertEquals(34, teams.length);
        String opponentName = game.view.getText(GameTask.teamTextId(opponent));
        assertFalse(Arrays.asList(teams).contains(opponentName));
        // The list opens on the current pick; the next row is picked
        int row = game.task.menuCursor < 33 ? game.task.menuCursor + 1 : 32;
        game.press(row > game.task.menuCursor ? -2 : -1);
        game.press(-5);
        assertEquals(10, game.task.currentStep);
        assertEquals(teams[row], game.view.getText(GameTask.teamTextId(game.task.board[406])));
        assertEquals(opponent, game.task.board[407]);
    }

    @Test
    public void recordsPagesTurnWithUpAndDown()
    {
        Game game = Game.start();
        game.toMainMenu();
        for (int i = 0; i < 3; i++)
        {
            game.press(-2);
        }
        game.press(-5);
        assertEquals(25, game.task.currentStep);
        game.press(-5);
        assertEquals(39, game.task.currentStep);
        String first = game.entries()[1];
        // Down turns to the next page. Its row carries a 2, and Up returns to the first page.
        game.press(-2);
        String second = game.entries()[1];
        assertNotEquals(first, second);
        assertTrue(second.indexOf('2') >= 0);
        game.press(-1);
        assertEquals(first, game.entries()[1]);
    }

    @Test
    public void upOnTheFirstEntryStaysThere()
    {
        Game game = Game.start();
        game.toMainMenu();
        game.press(-5);
        assertEquals(4, game.task.currentStep);
        assertEquals(1, game.task.menuCursor);
        game.press(-1);
        assertEquals(1, game.task.menuCursor);
        game.press(-5);
        assertEquals(10, game.task.currentStep);
    }
}
