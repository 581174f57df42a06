/*
 * Checks the match engine by setting GameTask fields directly and ticking. kickOff walks the menus
 * to a loaded match, inPlay and afterBanner tick until play or a kick-off resumes, and kick places
 * the ball out of every player's reach, so one tick decides a goal, throw-in, goal kick or corner.
 * Positions are in 1/32 px, so pixel values are shifted left by 5. In board, side 0's players take
 * indices 0 to 10 and side 1's take 11 to 21. A player's x is at his index, his y 32 further on
 * and his facing at +224, while 384 and 385 hold each side's player under control.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class MatchTest
{
    // Pitch lines in 1/32 px: touchlines x 24 and 242, goal lines y 40 and 314
    private static final int LEFT = 24 << 5;
    /**
     * Example: 24 << 5 = 768. The pitch centre x, 133 px, is (24 + 242) / 2, which is 4256 in
     * these units.
     */
    private static final int RIGHT = 242 << 5;
    private static final int TOP = 40 << 5;
    private static final int BOTTOM = 314 << 5;

    // From a new start: Play > Friendly match > Continue > formation 3-5-2 > Kick off
    private static Game kickOff() throws InterruptedException
    {
        Game game = Game.start();
        game.toMainMenu();
        int[] texts = {8, 154, 15, 67};
        int[] steps = {4, 10, 12, 26};
        for (int i = 0; i < texts.length; i++)
        {
            game.choose(texts[i]);
            assertEquals(steps[i], game.task.currentStep);
        }
        game.press(-5);
        assertEquals(0, game.task.currentStep);
        // The loading step only repaints until its Worker thread has ended
        for (int i = 0; i < 2000 && game.task.currentStep == 0; i++)
        {
            Thread.sleep(5);
            game.tick();
        }
        assertEquals(1, game.task.currentStep);
        assertEquals(1, game.task.setPiece);
        return game;
    }

    // Ticks until the kick-off pass has been taken: play runs (setPiece 0)
    static Game inPlay(Game game)
    {
        // At most 100 ticks. The assertion fails if the kick-off is still waiting after that.
        for (int i = 0; i < 100 && game.task.setPiece != 0; i++)
        {
            game.tick();
        }
        assertEquals(0, game.task.setPiece);
        return game;
    }

    // Ticks until a banner (goal, half time) has gone and play restarts with a kick-off
    private static void afterBanner(Game game)
    {
        for (int i = 0; i < 100 && game.task.bannerPhase != 0; i++)
        {
            game.tick();
        }
        assertEquals(0, game.task.bannerPhase);
        assertEquals(1, game.task.setPiece);
    }

    // The ball leaves side's foot at px (x, y) with speed dy (1/32 px a tick), far from every
    // player's reach, and one tick moves it
    private static void kick(Game game, int x, int y, int dy, int side)
    {
        GameTask task = game.task;
        // lastTouchTeam decides who restarts when the ball goes out. ballOwner -1 means no side
        // holds the ball, so it travels freely for the tick.
        task.ballX = x << 5;
        task.ballY = y << 5;
        task.ballSpeedY = dy;
        task.lastTouchTeam = side;
        task.ballOwner = -1;
        game.tick();
    }

    @Test
    public void friendlyMatchFromTheMenuToFullTimeShowsTheScore() throws InterruptedException
    {
        Game game = inPlay(kickOff());
        GameTask task = game.task;
        // Side 0 attacks the top goal in the first half: a low shot into the goal mouth
        kick(game, 133, 60, -672, 0);
        assertEquals(1, task.board[390]);
        assertEquals(0, task.board[391]);
        afterBanner(game);
        // 2700000 is half of the 5400000 used for full time, so one tick here brings the half-time
        // banner.
        task.matchClock = 2700000;
        game.tick();
        afterBanner(game);
        task.matchClock = 5400000;
        // Full time shows step 23 within 100 ticks, with the score among its entries.
        assertTrue(game.tickUntil(23, 100));
        assertTrue(Arrays.asList(game.entries()).contains("1 - 0"));
    }

    @Test
    public void halfTimeSwapsTheEndsAndTheKickOff() throws InterruptedException
    {
        Game game = kickOff();
        GameTask task = game.task;
        int[] before = task.board.clone();
        int firstKickOff = task.lastTouchTeam;
        assertEquals(0, task.bottomTeam);
        task.matchClock = 2700000;
        game.tick();
        assertEquals(1, task.bottomTeam);
        assertEquals(1, task.bannerKind);
        afterBanner(game);
        // Each side's home spots mirror about the halfway line (y 177); players 9 and 10 of the
        // kicking side stand at the centre spot instead
        for (int i = 0; i < 22; i++)
        {
            if (i % 11 < 9)
            {
                assertEquals("x of " + i, before[i + 64], task.board[i + 64]);
                assertEquals("y of " + i, (354 << 5) - before[i + 96], task.board[i + 96]);
                assertEquals("player " + i, task.board[i + 96], task.board[i + 32]);
            }
        }
        assertEquals(1 - firstKickOff, task.lastTouchTeam);
        // 4256 and 5664 are 133 and 177 px, the centre spot.
        assertEquals(4256, task.ballX);
        assertEquals(5664, task.ballY);
        // Now side 1 attacks the top goal
        inPlay(game);
        // The same shot as in the first half now scores for side 1, because the ends have swapped.
        kick(game, 133, 60, -672, 1);
        assertEquals(0, task.board[390]);
        assertEquals(1, task.board[391]);
    }

    @Test
    public void ballOverATouchlineIsThrownInByTheOtherSide() throws InterruptedException
    {
        Game game = inPlay(kickOff());
        GameTask task = game.task;
        // x 20 px lies left of the touchline at 24, and side 0 touched the ball last, so side 1
        // throws in from the line. Angles run 128 to a turn: 0 up, 32 right, 64 down, 96 left.
        kick(game, 20, 100, 0, 0);
        assertEquals(3, task.setPiece);
        assertEquals(1, task.throwInTeam);
        assertEquals(LEFT, task.ballX);
        // Aimed into the pitch: 32 of 128 is to the right
        assertEquals(32, task.aimAngle[1]);

        game = inPlay(kickOff());
        task = game.task;
        // x 246 lies right of 242, and side 1 touched last, so side 0 throws, aimed 96, to the
        // left.
        kick(game, 246, 250, 0, 1);
        assertEquals(3, task.setPiece);
        assertEquals(0, task.throwInTeam);
        assertEquals(RIGHT, task.ballX);
        assertEquals(96, task.aimAngle[0]);
    }

    @Test
    public void ballOverTheGoalLineGivesAGoalKickOrACorner() throws InterruptedException
    {
        // In the first half side 0 attacks the top goal and side 1 the bottom one
        Game game = inPlay(kickOff());
        GameTask task = game.task;
        // y 36 px is above the top goal line, and x 60 is wide of the goal, so there is no goal.
        // Side 0, attacking there, put the ball out, so side 1 takes a goal kick from the line,
        // aimed down (64).
        kick(game, 60, 36, 0, 0);
        assertEquals(2, task.setPiece);
        assertEquals(1, task.lastTouchTeam);
        assertEquals(TOP, task.ballY);
        assertEquals(64, task.aimAngle[1]);
        assertEquals(0, task.board[390] + task.board[391]);

        game = inPlay(kickOff());
        task = game.task;
        // Behind the bottom line, which side 0 defends, off a side 0 touch: side 1 takes a corner.
        // x 200 px lies right of the centre, so the ball goes to the bottom right corner.
        kick(game, 200, 318, 0, 0);
        assertEquals(4, task.setPiece);
        assertEquals(1, task.cornerTeam);
        assertEquals(RIGHT, task.ballX);
        assertEquals(BOTTOM, task.ballY);
        // From the bottom right corner, aimed up and left into the pitch
        assertEquals(100, task.aimAngle[1]);
        assertEquals(0, task.board[390] + task.board[391]);
    }

    @Test
    public void aPassLeadsTheMateWhereHeRuns() throws InterruptedException
    {
        Game game = inPlay(kickOff());
        GameTask task = game.task;
        int[] board = task.board;
        // Everyone else stands out of the way
        for (int i = 1; i < 22; i++)
        {
            // Side 0's others stand in a row at y 8500 with x from 1800 to 4500. Side 1's stand at
            // x 7000 with y from 2600 to 3600. All get 0 at i + 192, the value the second case
            // gives a player standing still.
            board[i] = i < 11 ? 1500 + i * 300 : 7000;
            board[i + 32] = i < 11 ? 8500 : 1500 + i * 100;
            board[i + 192] = 0;
        }
        // Player 5 has the ball at his feet and faces up; player 8, straight ahead, runs left
        board[384] = 5;
        board[5] = 4256;
        board[5 + 32] = 6500;
        board[5 + 224] = 0;
        board[8] = 4256;
        // Player 8 is 2000 units (62.5 px) straight up the pitch from player 5, so the pass must
        // lead him to the side he is running to.
        board[8 + 32] = 4500;
        board[8 + 224] = 6;
        board[8 + 192] = 5;
        task.ballX = 4256;
        // 128 units (4 px) above player 5, the spot these tests use for a ball at a player's feet.
        task.ballY = 6500 - 128;
        task.ballOwner = -1;
        // Fire released after a short hold: this tick passes
        task.chargeTime = 90;
        game.tick();
        // Control follows the ball, so the receiver becomes side 0's controlled player.
        assertEquals(8, board[384]);
        assertTrue("the ball goes up and ahead of him, to the left", task.ballSpeedX < 0 && task.ballSpeedY < 0);

        // Player 5 has the ball again; player 8 stands still just ahead, within 32 of him
        board[384] = 5;
        board[5] = 4256;
        board[5 + 32] = 6500;
        board[8] = 4256 + 30;
        board[8 + 32] = 6500 - 20;
        board[8 + 192] = 0;
        task.ballX = 4256;
        task.ballY = 6500 - 128;
        // The ball has landed since the last pass
        task.ballHeight = 0;
        task.ballOwner = -1;
        task.chargeTime = 90;
        game.tick();
        assertEquals(8, board[384]);
    }

    @Test
    public void aFreeKickReachesAMateRightBesideTheTaker() throws InterruptedException
    {
        // Runs once per side. side * 11 + n addresses that side's player n, and 384 + side
        // addresses its controlled player.
        for (int side = 0; side < 2; side++)
        {
            Game game = inPlay(kickOff());
            GameTask task = game.task;
            int[] board = task.board;
            // A foul by the other side near the bottom line: side's player 5 takes the kick
            // upwards from 128 below the ball, and player 1, pushed back from the ball onto the
            // line, stands just ahead of him
            task.setPiece = 6;
            task.freeKickTeam = side;
            task.freeKickTicks = 30;
            task.aimAngle[side] = 0;
            task.ballX = 1500;
            // 9936 is 112 above BOTTOM (10048). The taker stands at 10064, past the line, and
            // player 1 stands on the line at 10048, 16 ahead of him and between him and the ball.
            task.ballY = 9936;
            board[384 + side] = 5;
            board[side * 11 + 5] = 1500;
            board[side * 11 + 5 + 32] = 9936 + 128;
            board[side * 11 + 5 + 224] = 0;
            board[side * 11 + 1] = 1500;
            board[side * 11 + 1 + 32] = BOTTOM;
            // The human fires after a short hold; the computer kicks by itself
            task.chargeTime = 90;
            game.tick();
            assertEquals(0, task.setPiece);
            assertEquals(1, board[384 + side]);
        }
    }

    // Side's player 9 (side 0) or 5 (side 1) has the ball 128 ahead of him at (x, y), running
    // right (2) or down (4), and the other one stands (dx, dy) from him and tackles (the human
    // by firing), tick after tick until a foul stops play. A fixed seed makes the tackles go the
    // same way in every run.
    private static void tackleUntilFoul(Game game, int side, int x, int y, int dir, int dx, int dy)
            throws Exception
    {
        GameTask task = game.task;
        int[] board = task.board;
        // random is private. Replacing it with Random(0) before the loop fixes every draw the
        // tackles make.
        Field random = GameTask.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(task, new Random(0));
        // Side 1's player 5 is index 16 (11 + 5). 25 - holder picks the other player: 16 for 9,
        // and 9 for 16.
        int holder = side == 0 ? 9 : 16;
        for (int i = 0; i < 2000 && task.setPiece == 0; i++)
        {
            // Every pass restores control, positions, ball and owner, so each tackle starts from
            // the same state until one of them is a foul.
            board[384] = 9;
            board[385] = 5;
            board[holder] = x;
            board[holder + 32] = y;
            board[holder + 224] = dir;
            board[25 - holder] = x + dx;
            board[25 - holder + 32] = y + dy;
            task.ballX = dir == 2 ? x + 128 : x;
            task.ballY = dir == 4 ? y + 128 : y;
            task.ballSpeedX = 0;
            task.ballSpeedY = 0;
            task.ballOwner = side;
            task.lastTouchTeam = side;
            // 180 only when side 1 holds the ball. The tackler is then side 0's player, the human,
            // who tackles by firing.
            task.chargeTime = side == 1 ? 180 : 0;
            game.tick();
        }
        // Up to 2000 ticks. Set piece 6 is the free kick, and it goes to the side that was fouled.
        assertEquals(6, task.setPiece);
        assertEquals(side, task.freeKickTeam);
    }

    @Test
    public void aFoulStopsPlayWhereItIsCommitted() throws Exception
    {
        Game game = inPlay(kickOff());
        // The computer's player runs at the human's goal from the edge of the box: the free kick
        // is taken where the foul was, not after a shot in the same tick
        tackleUntilFoul(game, 1, 133 << 5, 250 << 5, 4, 64, -64);
        assertEquals(0, game.task.ballSpeedY);
        // The human's player runs along the top goal line, wide of the box: the ball for the
        // free kick lies on the pitch, not behind the line
        game = inPlay(kickOff());
        // TOP + 32 is one pixel inside the top line. The holder runs right from x 60 px, so the
        // foul falls near the line.
        tackleUntilFoul(game, 0, 60 << 5, TOP + 32, 2, 160, 64);
        assertTrue(game.task.ballY >= TOP);
    }

    @Test
    public void theComputerTakesItsPenaltyWithoutWaitingForAKey() throws InterruptedException
    {
        Game game = inPlay(kickOff());
        GameTask task = game.task;
        // Side 0 fouled near its own (bottom) goal: the ball is on the penalty spot, aimed down
        task.setPiece = 7;
        task.freeKickTeam = 1;
        task.aimAngle[1] = 64;
        task.ballX = 4256;
        // BOTTOM - 928 is 9120, 29 px above the bottom line, and 64 aims straight down at that
        // goal.
        task.ballY = BOTTOM - 928;
        task.ballSpeedX = 0;
        task.ballSpeedY = 0;
        // Up to 200 ticks with no key pressed. The loop ends as soon as the kick clears set piece
        // 7.
        for (int i = 0; i < 200 && task.setPiece == 7; i++)
        {
            game.tick();
        }
        assertEquals(0, task.setPiece);
        assertTrue("shot at the goal", task.ballSpeedY > 0);
    }

    @Test
    public void duringTheComputersThrowInTheKeysTurnTheHumansPlayer() throws InterruptedException
    {
        Game game = inPlay(kickOff());
        GameTask task = game.task;
        int[] board = task.board;
        kick(game, 20, 100, 0, 0);
        assertEquals(1, task.throwInTeam);
        // The computer's thrower is at the ball; the human's player stands 40 px to its right
        int thrower = 11 + board[385];
        board[thrower] = task.ballX;
        board[thrower + 32] = task.ballY;
        int player = board[384];
        board[player] = task.ballX + (40 << 5);
        board[player + 32] = task.ballY;
        // Right held: he steps away from the ball (right, 2) and the key turns him on to 3
        game.view.keyPressed('6');
        game.tick();
        assertEquals(3, board[player + 224]);
    }
}
