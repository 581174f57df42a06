/*
 * Plays leagues through GameTask and checks the arrays the task keeps. One test plays seven
 * rounds: every round's four fixtures must be new pairings, and the table's points and order must
 * follow from the scores. Other tests check the table shown before any match and the question
 * asked before a saved league is replaced. Matches are made to end by setting the clock, and menus
 * are driven by Game key presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LeagueTest
{
    // Moves the clock on to half time and then to full time
    static void playToFullTime(Game game)
    {
        // Loops while the step is 1, for at most 5000 ticks. Whenever bannerPhase is 0, matchClock
        // is set to 5400000, so every tick jumps ahead; afterwards the step must be 23.
        for (int i = 0; i < 5000 && game.task.currentStep == 1; i++)
        {
            if (game.task.bannerPhase == 0)
            {
                game.task.matchClock = 5400000;
            }
            game.tick();
        }
        assertEquals(23, game.task.currentStep);
    }

    @Test
    public void seasonOfSevenRoundsEndsInTheRecords()
    {
        Game game = Game.start();
        game.toMainMenu();
        SaveTest.kickOff(game, 121);
        int[] board = game.task.board;
        int[] fixtures = game.task.dataTable;
        int expectedPoints = 0;
        boolean[] met = new boolean[64];
        for (int round = 0; round < 7; round++)
        {
            // From round two on, -5 is pressed from step 15 until step 26. One more press must
            // start the next match within 50 ticks.
            if (round > 0)
            {
                assertEquals(15, game.task.currentStep);
                while (game.task.currentStep != 26)
                {
                    game.press(-5);
                }
                game.press(-5);
                assertTrue(game.tickUntil(1, 50));
            }
            playToFullTime(game);
            game.press(-5);
            assertEquals(17, game.task.currentStep);
            for (int pair = 0; pair < 4; pair++)
            {
                // Round r's fixtures start at dataTable[455 + r*8] as four home/away pairs; for
                // example, round 2, pair 1 reads indexes 473 and 474.
                int home = fixtures[455 + round * 8 + pair * 2];
                int away = fixtures[455 + round * 8 + pair * 2 + 1];
                assertTrue(pair > 0 || home == 0);
                // met is indexed home*8+away, and both orders are checked, so no two teams meet
                // twice in the seven rounds; the first home side must be slot 0.
                assertTrue(!met[home * 8 + away] && !met[away * 8 + home]);
                met[home * 8 + away] = true;
                // Equal values in board[458+slot] add 2 to the expected total, unequal ones add 3.
                // A round with one such equal pair and three unequal ones therefore adds 2+3*3 =
                // 11.
                expectedPoints += board[458 + home] == board[458 + away] ? 2 : 3;
            }
            game.press(-5);
            assertEquals(18, game.task.currentStep);
            int points = 0;
            for (int slot = 0; slot < 8; slot++)
            {
                // The per-slot points sit at even offsets from 442, and their sum must match the
                // expected total after every round.
                points += board[442 + slot * 2];
            }
            assertEquals(expectedPoints, points);
            for (int place = 0; place < 7; place++)
            {
                // board[474..481] lists slots in table order. Each neighbour pair must have more
                // points above, or equal points and a goal difference (board[443+slot*2] minus
                // goalsConceded) that is no smaller.
                int upper = board[474 + place];
                int lower = board[474 + place + 1];
                int difference = board[443 + upper * 2] - game.task.goalsConceded[upper]
                        - (board[443 + lower * 2] - game.task.goalsConceded[lower]);
                assertTrue(board[442 + upper * 2] > board[442 + lower * 2]
                        || board[442 + upper * 2] == board[442 + lower * 2] && difference >= 0);
            }
            if (round == 6)
            {
                // Quit on the final table: Continue > League comes back to it, not to an eighth match
                game.press(-7);
                assertEquals(3, game.task.currentStep);
                game.choose(15);
                game.choose(121);
                assertTrue(game.tickUntil(18, 50));
            }
            game.press(-5);
        }
        assertEquals(20, game.task.currentStep);
        int place = 0;
        // The scan finds where slot 0 stands in the final order. A record must then hold that
        // place plus one, board[442] and board[406] in fields 0, 1 and 4.
        while (board[474 + place] != 0)
        {
            place++;
        }
        boolean recorded = false;
        for (int i = 0; i < 5; i++)
        {
            int[] entry = game.task.getEntry(i);
            recorded |= entry[0] == place + 1 && entry[1] == board[442] && entry[4] == board[406];
        }
        assertTrue(recorded);
        game.press(-5);
        assertEquals(43, game.task.currentStep);
        game.press(-5);
        assertTrue(game.tickUntil(39, 10));
    }

    @Test
    public void tableBeforeTheFirstRoundListsTheEightTeams()
    {
        Game game = Game.start();
        game.toMainMenu();
        game.choose(8);
        game.choose(121);
        game.press(-5);
        assertEquals(15, game.task.currentStep);
        while (game.task.currentStep != 3)
        {
            game.press(-7);
        }
        game.choose(15);
        game.choose(121);
        assertTrue(game.tickUntil(15, 50));
        // Back from the next fixture of a resumed league shows the table
        game.press(-7);
        assertEquals(18, game.task.currentStep);
        boolean[] listed = new boolean[34];
        for (int place = 0; place < 8; place++)
        {
            // board[408+slot] gives the team id of a slot, and listed has room for ids up to 33,
            // so all eight places must name different teams.
            int team = game.task.board[408 + game.task.board[474 + place]];
            assertTrue(!listed[team]);
            listed[team] = true;
        }
    }

    @Test
    public void newLeagueAsksBeforeDeletingTheSavedOne()
    {
        Game game = Game.start();
        game.toMainMenu();
        SaveTest.kickOff(game, 121);
        SaveTest.saveAndQuit(game);
        game.choose(8);
        game.choose(121);
        assertEquals(16, game.task.currentStep);
        // No keeps it
        game.press(-7);
        assertEquals(3, game.task.currentStep);
        assertEquals(game.view.getText((short) 15), game.entries()[0]);
    }
}
