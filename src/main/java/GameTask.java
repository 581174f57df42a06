import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.TimerTask;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Game state and logic driven by a Timer. The constructor reads table data from "/0.d", notes
 * which saved games exist and loads settings.
 */
public final class GameTask extends TimerTask
{
    // Player volume for each volume setting; index 0 is silent
    private int[] volumeLevels = {0, 10, 40, 100};
    private Player player;
    private boolean soundEnabled;
    private int frameCount;
    private Peer peer = null;
    private boolean paused = false;
    private boolean finished;
    private boolean firstRun = true;
    private int tickCount;
    public boolean saveRequested = false;
    private ByteArrayOutputStream recordBuffer = null;
    private int recordLength = 0;
    public int menuIndex = 0;
    private boolean changed = false;
    int[] playerFlags = {0, 0};
    public int[] playerScores = {0, 0};
    public int[] playerTotals = {0, 0};
    private int turnCount = 0;
    private int[] patternTable = {0, 3, 0, 3, 1, 0, 1, 2, 3, 1, 3, 3, 3, 2, 0, 2, 2, 2, 2, 1, 1, 3, 3, 0, 1, 2, 0, 1, 2, 0, 0, 1,
            1, 2};
    private int[] playerCounters = {0, 0};
    private long[] playerTimes = {0L, 0L};
    private long lastTick;
    private long elapsedTime;
    private int[] sizeTable = {36, 16, 12};
    private int[] orderTable = {6, 7, 0, 1, 2, 3, 4, 5};
    private int[] playerMarks = {0, 0};
    private int[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private int[] stepTable = {8, 6, 4};
    private int[] limitTable = {80, 60, 50};
    private int[] workTable = null;
    private GameApp app;
    boolean running;
    private boolean waiting;
    private int cursorX;
    private int cursorY;
    public int level;
    public int round;
    public int selection;
    public int secondSelection;
    public int score;
    private int bonus;
    public int highlight;
    public int offsetX;
    public int offsetY;
    public int columns;
    public int rows;
    public int mode;
    public int subMode;
    public int difficulty;
    public int speed;
    public int lives;
    public int timeLeft;
    public int turn;
    public int phase;
    public int stage;
    public int targetX;
    public int targetY;
    public int posX;
    public int posY;
    public int moveX;
    public int moveY;
    public int angle;
    public int power;
    public int spin;
    public int direction;
    public int animFrame;
    public int animTimer;
    public int message;
    public int players;
    private int menuCursor;
    public int menuOffset;
    public int rules;
    private int opponentLevel;
    public int winner;
    private int lastSound;
    public int team;
    public int previousState;
    public int nextState;
    private int blink;
    private int delay;
    public int result;
    public int[] boardData;
    public int[] tableData;
    public int[] slots;
    private int scrollX;
    private int scrollY;
    private int scrollSpeed;
    int drawMode;
    private int popupTimer;
    private int popupType;
    private int popupValue;
    private int keyState;
    private int keyRepeat;
    private int skill;
    private int hintTimer;
    int leftEdge;
    int rightEdge;
    int topEdge;
    int bottomEdge;
    int centerX;
    int centerY;
    int originX;
    int originY;
    int deltaX;
    int deltaY;
    int stepX;
    int stepY;
    int lineHeight;
    int textWidth;
    int textHeight;
    int itemHeight;
    int itemCount;
    int firstItem;
    int lastItem;
    private int lastKey;
    private int keyCode;
    private int pointerX;
    private int pointerY;
    private int dragX;
    private int dragY;
    private int pressTime;
    private int releaseTime;
    private int holdTime;
    int matchCount;
    int matchIndex;
    int matchRound;
    int matchTotal;
    private int volume;
    private int vibration;
    private int soundTimer;
    private int soundQueue;
    private int hasSingleSave;
    private int hasLeagueSave;
    private int[] gridCells;
    private int gridWidth;
    private int gridHeight;
    private int gridIndex;
    private long startTime;
    private Random random;
    private Thread worker;
    public boolean quitRequested;
    private String[] texts;

    // Plays the two-digit numbered wav resource and remembers it as the last sound
    private void playSound(int sound)
    {
        if (soundEnabled && !app.muted && volume > 0)
        {
            try
            {
                // Any previous player is closed before a new one is created, so at most one Player
                // is held at a time.
                if (player != null)
                {
                    player.close();
                }
                player = null;
                // The file name is two ASCII digits from the sound number, so 7 gives "/07.wav"
                // and 42 gives "/42.wav". Only 0 to 99 produce digit names.
                String s = new StringBuffer().append("/").append((char) (sound / 10 + 48)).append((char) (sound % 10 + 48))
                        .append(".wav").toString();
                player = Manager.createPlayer(getClass().getResourceAsStream(s), "audio/x-wav");
                player.realize();
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(volumeLevels[volume]);
                player.start();
            } catch (Exception ex)
            {
                // Any failure, including a missing resource, drops the player so the next call
                // starts fresh. Sound errors never reach the caller.
                if (player != null)
                {
                    player.close();
                }
                player = null;
            }
        }
        // Recorded even when sound is off or playback failed.
        this.lastSound = sound;
    }

    public final void stopSound()
    {
        if (player != null)
        {
            try
            {
                // Stop failures are ignored so that close still runs and the field is cleared.
                player.stop();
            } catch (Exception ex)
            {
            }
            player.close();
            player = null;
        }
    }

    public GameTask(GameApp app)
    {
        try
        {
            // Initial capacity only; the buffer grows if more is written.
            recordBuffer = new ByteArrayOutputStream(332);
            this.app = app;
            boardData = new int[482];
            tableData = new int[921];
            slots = new int[8];
            gridHeight = 5;
            gridWidth = 5;
            // The grid is 5 * 5 cells plus 3 extra entries, 28 in all.
            gridCells = new int[gridWidth * gridHeight + 3];
            setEntry(0, 99, 0, 0, 999, 0);
            setEntry(1, 99, 0, 0, 999, 0);
            setEntry(2, 99, 0, 0, 999, 0);
            setEntry(3, 99, 0, 0, 999, 0);
            setEntry(4, 99, 0, 0, 999, 0);
            setPosition(0, 0, 0);
            // Table data is stored as little-endian 32-bit integers
            InputStream resourceAsStream = getClass().getResourceAsStream("/0.d");
            for (int i = 0; i < 921; i++)
            {
                // Bytes 0x01, 0x02, 0x00, 0x00 combine to 1 + 2*256 = 513. The resource needs at
                // least 921 * 4 = 3684 bytes, since read() returns -1 past the end.
                tableData[i] = resourceAsStream.read() + (resourceAsStream.read() << 8) + (resourceAsStream.read() << 16)
                        + (resourceAsStream.read() << 24);
            }
            resourceAsStream.close();
            random = new Random();
            startTime = 0L;
            selection = -1;
            secondSelection = -1;
            volume = 0;
            rules = 1;
            matchRound = 1;
            vibration = 0;
            players = 1;
            opponentLevel = 1;
            resetGame();
            highlight = -1;
            previousState = -1;
            soundEnabled = true;
            hasSingleSave = 0;
            hasLeagueSave = 0;
            hasLeagueSave = 0;
            hasSingleSave = 0;
            // Mark which saved games exist
            try
            {
                RecordStore store;
                RecordEnumeration enumeration;
                // Opening with create set to true makes an empty store if none exists. The flag is
                // set only when the store already holds records. Any exception leaves the flag at
                // 0.
                if ((enumeration = (store = RecordStore.openRecordStore("league", true))
                        .enumerateRecords(null, null, false)).numRecords() != 0)
                {
                    hasLeagueSave = 1;
                }
                enumeration.destroy();
                store.closeRecordStore();
            } catch (Exception ex)
            {
            }
            try
            {
                RecordStore store;
                RecordEnumeration enumeration;
                if ((enumeration = (store = RecordStore.openRecordStore("single", true))
                        .enumerateRecords(null, null, false)).numRecords() != 0)
                {
                    hasSingleSave = 1;
                }
                enumeration.destroy();
                store.closeRecordStore();
            } catch (Exception ex)
            {
            }
            // This runs after the defaults above are assigned, so any value it sets replaces them.
            loadSettings();
            player = null;
            animFrame = 0;
            animTimer = 0;
            skill = 2;
            setState(9);
        } catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }
}
