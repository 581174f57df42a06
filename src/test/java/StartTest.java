/*
 * Starts the game, checks that one tick moves it from the splash step to step 2 and the main menu
 * to step 3 with the expected entries, then presses exit. It passes only once the MIDlet's Timer
 * refuses new tasks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsThroughTheSplashToTheMainMenuAndExits() throws InterruptedException
    {
        final Game game = Game.start();
        // The constructor ran step 9; the first tick shows the splash
        assertEquals(9, game.task.currentStep);
        game.tick();
        assertEquals(2, game.task.currentStep);
        game.toMainMenu();
        assertEquals(3, game.task.currentStep);
        GameView v = game.view;
        // The menu must list view texts 8, 2, 10 and 12 in exactly this order.
        assertArrayEquals(new String[] {v.getText((short) 8), v.getText((short) 2), v.getText((short) 10),
                v.getText((short) 12)}, game.entries());

        // Exit ends the MIDlet, and its end stops the Timer that ticks the game. The tick that
        // exits may never come back from its repaint, so it runs on its own thread.
        game.midlet.timer = new Timer();
        game.view.keyPressed(-7);
        game.view.keyReleased(-7);
        Thread tick = new Thread()
        {
            public void run()
            {
                game.tick();
            }
        };
        // As a daemon, a tick stuck in its repaint cannot keep the JVM alive.
        tick.setDaemon(true);
        tick.start();
        // Polls up to 500 times, 10 ms apart (about five seconds).
        for (int i = 0; i < 500; i++)
        {
            try
            {
                // The dummy task would not run for a minute; it only probes the Timer, since a
                // cancelled Timer throws IllegalStateException here.
                game.midlet.timer.schedule(new TimerTask()
                {
                    public void run()
                    {
                    }
                }, 60000);
                Thread.sleep(10);
            } catch (IllegalStateException ended)
            {
                return;
            }
        }
        fail("the MIDlet still ticks after Exit");
    }
}
