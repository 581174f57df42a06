/*
 * Drives the game from tests without its Timer. restart boots MicroEmulator's headless runtime
 * once per JVM and then builds a fresh MainMidlet; start also wipes the record stores before
 * building it. Each Game cancels its own timer, so ticks happen only through tick(). tick first
 * waits for Worker threads in settle, so a save or load begun in one tick has finished before the
 * next tick runs. press, tickUntil, toMainMenu and choose are built on top of tick.
 */
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the game started as MainMidlet starts it, in MicroEmulator's headless runtime
 * (memory record stores), with the Timer stopped so that the test runs each tick itself.
 */
final class Game
{
    private static boolean emulator;
    final MainMidlet midlet;
    final GameView view;
    final GameTask task;

    private Game()
    {
        midlet = new MainMidlet();
        midlet.startApp();
        midlet.timer.cancel();
        view = midlet.view;
        task = midlet.task;
    }

    /** A new MIDlet on the record stores the last one left. */
    static synchronized Game restart()
    {
        settle();
        if (!emulator)
        {
            emulator = true;
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "MainMidlet"});
            // Headless constructs its own MainMidlet with a live timer; cancelling it stops that
            // instance from ticking beside the tests' copy.
            MainMidlet.instance.timer.cancel();
        }
        return new Game();
    }

    /** A new MIDlet on empty record stores. */
    static synchronized Game start()
    {
        restart();
        // The Game from restart() is dropped; the one built after the wipe started on empty
        // stores.
        MIDletBridge.getRecordStoreManager().deleteStores();
        return new Game();
    }

    /** One tick, after the game's Worker threads have ended, so that every run sees their result. */
    void tick()
    {
        settle();
        task.run();
    }

    static void settle()
    {
        // Every live thread is examined, and a thread counts as a Worker if any frame of its stack
        // is in class Worker.
        Thread[] threads = Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
        for (int i = 0; i < threads.length; i++)
        {
            StackTraceElement[] stack = threads[i].getStackTrace();
            // A Worker just started may not show its run() yet
            boolean worker = stack.length == 0 && threads[i].getName().startsWith("Thread-");
            for (int j = 0; j < stack.length; j++)
            {
                worker |= stack[j].getClassName().equals("Worker");
            }
            if (worker)
            {
                try
                {
                    // Each wait is capped at 5000 ms, so a thread that never ends slows the test
                    // but does not hang it.
                    threads[i].join(5000);
                } catch (InterruptedException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Presses and releases a key, then runs one tick. */
    void press(int key)
    {
        view.keyPressed(key);
        view.keyReleased(key);
        tick();
    }

    /** Ticks until the game is at the step, at most n ticks. */
    boolean tickUntil(int step, int n)
    {
        for (int i = 0; i < n && task.currentStep != step; i++)
        {
            tick();
        }
        return task.currentStep == step;
    }

    /** Leaves the splash by a key, to the main menu. */
    void toMainMenu()
    {
        tick();
        view.keyPressed('5');
        view.keyReleased('5');
        // Waits at most 10 ticks for step 3; the result is not checked here.
        tickUntil(3, 10);
    }

    /** Moves the cursor to the entry with the text and selects it. */
    void choose(int textId)
    {
        // The index comes from matching the entry's text on the current page, and each press
        // ticks, so menuCursor is updated before the next comparison.
        int entry = java.util.Arrays.asList(entries()).indexOf(view.getText((short) textId));
        while (task.menuCursor < entry)
        {
            press(-2);
        }
        while (task.menuCursor > entry)
        {
            press(-1);
        }
        press(-5);
    }

    String[] entries()
    {
        Vector v = view.pageEntries;
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }
}
