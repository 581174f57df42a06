/*
 * Starts the game once and keeps it across pauses. The first startApp builds the view and the
 * task, links each to the other, and schedules the task on a Timer. Later startApp calls only
 * unmute and reshow the same view. pauseApp mutes and stops sound, destroyApp stops sound and
 * cancels the timer, and exit runs destroyApp before notifyDestroyed.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the GameView and ticks the GameTask on a Timer.
 */
public class MainMidlet extends MIDlet
{
    // Time between two ticks of the game, in milliseconds
    static final int TICK_MS = 50;
    /**
     * Set by every constructor, so it holds the last MainMidlet built; the test helper reaches the
     * timer through it.
     */
    public static MainMidlet instance;
    GameView view;
    GameTask task;
    Timer timer;

    public MainMidlet()
    {
        instance = this;
    }

    protected void startApp()
    {
        // A null task marks the first start; a resume after pauseApp takes the else branch and
        // keeps the running game.
        if (task == null)
        {
            view = new GameView();
            // Shown first, so that the view has its real size when the task asks for it
            Display.getDisplay(this).setCurrent(view);
            task = new GameTask(view);
            // The view needs the task back, since keys and pictures go through it.
            view.task = task;
            timer = new Timer();
            // Fixed delay: a linked tick may wait for the peer's packet
            timer.schedule(task, TICK_MS, TICK_MS);
        } else
        {
            view.muted = false;
            Display.getDisplay(this).setCurrent(view);
        }
    }

    protected void pauseApp()
    {
        // A pause before the first start has no view or task to touch.
        if (task != null)
        {
            view.muted = true;
            task.stopSound();
        }
    }

    protected void destroyApp(boolean unconditional)
    {
        if (task != null)
        {
            task.stopSound();
        }
        if (timer != null)
        {
            timer.cancel();
        }
    }

    public void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
