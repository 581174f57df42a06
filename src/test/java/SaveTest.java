/*
 * Saves a match mid-play, quits, and checks that Continue brings it back. kickOff reaches a
 * running match of the given kind, saveAndQuit writes a known score (2 - 1) and clock and then
 * saves through the pause menu, and resume makes a new start and opens Continue. LinkTest reuses
 * these package-level helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest
{
    // From the main menu: Play, then the kind of game (its text id), to the match in play
    static void kickOff(Game game, int kind)
    {
        game.choose(8);
        game.choose(kind);
        // Friendly set-up or league start, next fixture, formation, kick-off
        while (game.task.currentStep != 26)
        {
            int step = game.task.currentStep;
            game.press(-5);
            // Each select must change the step. One that didn't would loop forever, so the
            // assertion stops the test instead.
            assertTrue("stuck at step " + step, game.task.currentStep != step);
        }
        game.press(-5);
        assertTrue(game.tickUntil(1, 50));
    }

    // Pauses the match at a score and clock, then saves and quits to the main menu
    static void saveAndQuit(Game game)
    {
        game.tick();
        game.task.board[390] = 2;
        game.task.board[391] = 1;
        game.task.matchClock = 1234567;
        // '#' opens the pause. '#' pressed again in the pause saves and quits, reaching the main
        // menu (3) within ten ticks.
        game.press('#');
        game.tick();
        assertTrue(game.view.paused);
        game.press('#');
        game.tick();
        assertTrue(game.tickUntil(3, 10));
    }

    // A new start, then Continue from the main menu on the saved game of the kind (its text id)
    static Game resume(int kind)
    {
        Game game = Game.restart();
        game.toMainMenu();
        game.choose(15);
        assertEquals(24, game.task.currentStep);
        game.choose(kind);
        return game;
    }

    static void assertResumed(Game game)
    {
        assertTrue(game.tickUntil(1, 50));
        assertEquals(2, game.task.board[390]);
        assertEquals(1, game.task.board[391]);
        // The clock runs a little after loading, so any value from the saved 1234567 up to just
        // below 1300000 passes.
        assertTrue(game.task.matchClock >= 1234567 && game.task.matchClock < 1300000);
    }

    @Test
    public void savedFriendlyContinuesAtItsScoreAndClock()
    {
        Game game = Game.start();
        game.toMainMenu();
        kickOff(game, 154);
        saveAndQuit(game);
        assertResumed(resume(154));
    }

    @Test
    public void savedLeagueMatchContinuesAtItsScoreAndClock()
    {
        Game game = Game.start();
        game.toMainMenu();
        kickOff(game, 121);
        assertEquals(1, game.task.matchType);
        saveAndQuit(game);
        Game resumed = resume(121);
        assertResumed(resumed);
        assertEquals(1, resumed.task.matchType);
    }

    @Test
    public void afterTheSavedLeagueIsDeletedContinueLoadsTheFriendly()
    {
        Game game = Game.start();
        game.toMainMenu();
        kickOff(game, 154);
        saveAndQuit(game);
        kickOff(game, 121);
        saveAndQuit(game);
        // Continue > League leaves the cursor on the second saved game
        game.choose(15);
        game.choose(121);
        assertTrue(game.tickUntil(1, 50));
        saveAndQuit(game);
        // A new league deletes the saved one; Back before it starts
        game.choose(8);
        game.choose(121);
        assertEquals(16, game.task.currentStep);
        game.press(-5);
        assertEquals(13, game.task.currentStep);
        game.press(-7);
        game.press(-7);
        game.choose(15);
        assertEquals(24, game.task.currentStep);
        // With the league save gone, select at step 24 resumes the friendly, with matchType 0.
        game.press(-5);
        assertResumed(game);
        assertEquals(0, game.task.matchType);
    }

    @Test
    public void damagedLeagueRecordLeadsToTheSorryPage() throws Exception
    {
        Game.start();
        RecordStore store = RecordStore.openRecordStore("league", true);
        // A four-byte record the game cannot read as a league. Written after Game.start, so that
        // start's own setup does not remove it.
        store.addRecord(new byte[] {0, 0, 0, 1}, 0, 4);
        store.closeRecordStore();
        Game game = resume(121);
        assertTrue(game.tickUntil(22, 20));
        // Any key goes on, through the splash, to a main menu with nothing to continue
        game.press(-5);
        game.toMainMenu();
        // Continue is gone from the main menu, so its first entry is Play (text 8).
        assertEquals(game.view.getText((short) 8), game.entries()[0]);
    }
}
