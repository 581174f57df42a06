/**
 * Runs one slow job of the GameTask on its own thread; the task polls isAlive() to know when
 * it has ended. Codes: -1 match pictures, -2 save league, -3 load league, -4 save options, -5
 * and -6 load the saved single match.
 */
public final class Worker implements Runnable
{
    private final GameTask task;
    private final GameView view;
    /**
     * Fixed at construction, so one Worker runs exactly one job; a further job needs a new Worker
     * and thread.
     */
    private final int code;

    public Worker(GameTask task, GameView view, int code)
    {
        this.task = task;
        this.view = view;
        this.code = code;
    }

    public void run()
    {
        // An unlisted code matches no case, so the thread ends at once and isAlive() turns false
        // on the next poll.
        switch (code)
        {
            case -1:
                view.loadPictures();
                break;
            case -2:
                task.saveLeague();
                break;
            case -3:
                task.loadLeague();
                break;
            case -4:
                task.saveOptions();
                break;
            // Both codes run the same load, so any difference between them lies with whatever
            // reads the result.
            case -5:
            case -6:
                task.loadSingle();
                break;
        }
    }
}
