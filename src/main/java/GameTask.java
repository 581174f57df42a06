/*
 * Runs a football game on Java ME as a TimerTask. Each run() call handles one tick of whatever
 * step currentStep names, then repaints the GameView. runStep builds a step's screen and run
 * reacts to that step's keys, so a step is entered through runStep and then polled by run until it
 * hands on to another. During a match the host calls updatePhysics, which drives updatePlayers,
 * the per-player human and computer control, and the ball; in link play both devices trade one
 * packet per tick through a Brain. Match state lives mostly in the shared int array board, and
 * options, records, single matches and league seasons are kept in RMS record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.TimerTask;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameTask extends TimerTask
{
    /**
     * A league season has eight slots: board entries from 408, 458 and 474 and goalsConceded take
     * one value per slot, and board from 442 takes two per slot.
     */
    private static final int LEAGUE_TEAMS = 8;
    /**
     * Entities 0..10 are side 0 and 11..21 are side 1; slot 0 of each side is handled by
     * updateGoalkeeper in chooseAction.
     */
    private static final int PLAYER_COUNT = 22;
    /**
     * Indexed by volume 0..3 and passed to VolumeControl.setLevel, whose scale runs 0 to 100;
     * volume 0 also stops playTrack from playing anything.
     */
    private int[] volumeLevels = {0, 10, 40, 100};
    /**
     * At most one Player is kept; playTrack closes the previous one before it creates the next.
     */
    private Player soundPlayer;
    private boolean soundEnabled;
    /**
     * The joining device's kick power, received in readInputPacket. It replaces kickPower wherever
     * side 1 is human in link play.
     */
    private int peerKickPower;
    /**
     * Step 29 creates it. Steps 30 and 31 and several run() cases use it, and steps 33 and 46 stop
     * it only after checking that it is set.
     */
    private Brain link = null;
    /**
     * Set when step 30 starts a search; run() case 30 waits for link.status 0, then shows the
     * results in step 32 and clears this flag.
     */
    private boolean searching = false;
    /**
     * Set by step 32 from the device count. With no games found, the select key in run() case 32
     * searches again instead of connecting.
     */
    private boolean gamesFound;
    /**
     * True on the device that runs the simulation and sends match packets. It is false only after
     * step 30 or a successful join in run() case 32.
     */
    boolean isHost = true;
    /**
     * The joining device's key bits from readInputPacket, used for side 1 by updateHumanPlayer and
     * by the set-piece cases.
     */
    private int peerKeyBits;
    /**
     * True during link play. Steps 30 and 31 set it; it is cleared when a link step fails or ends,
     * and when steps 4 and 29 are entered.
     */
    public boolean linkMode = false;
    /**
     * Shared by writeInputPacket and writeMatchPacket, which reset it before writing. Each returns
     * toByteArray, a fresh array, so a packet already handed to the link is not disturbed when the
     * buffer is reused.
     */
    private ByteArrayOutputStream buffer = null;
    /**
     * Result of handleMenuKey in the team lists; run() case 34 resends it as this device's team
     * choice.
     */
    private int listChoice = 0;
    /**
     * 1 while the current pause came from the other device. Local pause keys are then ignored and
     * the pause is not echoed back in packets.
     */
    public int pausedByPeer = 0;
    /**
     * The other device's matchOver flag: from readInputPacket on the host, from readMatchPacket on
     * the joiner. run() case 44 leaves the host's final exchange once it is set.
     */
    private boolean peerMatchOver = false;
    /**
     * Per side, the ticks left before chooseDirection steers automatically again. A steering key
     * sets it to 8 and the set-piece cases set it to 4.
     */
    int[] idleTimers = {0, 0};
    /**
     * Indexed by side. At the end of every tick in which a set piece is in progress, run() clears
     * a goal aim for the local side.
     */
    public int[] aimKind = {0, 0};
    /**
     * Indexed by side: a heading in 128 steps per turn, with 0 up, 32 right, 64 down and 96 left,
     * masked to 0..127 in chooseDirection. While choosing an aim, updateHumanPlayer also stores
     * 0..7 directions here.
     */
    public int[] aimAngle = {0, 0};
    /**
     * 0 until a link attempt fails. run() case 31 sets 1, step 29 sets 3 and run() case 42 sets 4;
     * step 29 only creates a new Brain while this is 0 or 2.
     */
    private int linkFailure = 0;
    /**
     * Indexed by team number 0..33. resetGame subtracts the two teams' entries to tune the
     * computer side.
     */
    private int[] teamRanks = {0, 3, 0, 3, 1, 0, 1, 2, 3, 1, 3, 3, 3, 2, 0, 2, 2, 2, 2, 1, 1, 3, 3, 0, 1, 2, 0, 1, 2, 0, 0, 1, 1, 2};
    /**
     * Per side, updatePlayers calls during which the selected player is kept after a human pass
     * (7) or free kick (9). It counts down once per call.
     */
    private int[] cooldown = {0, 0};
    /**
     * Per side, the time until which updateHumanPlayer keeps its current aim.
     */
    private long[] aimUntil = {0L, 0L};
    /**
     * Time of the previous match tick. run() case 1 takes elapsedMillis as the difference, and
     * resetGame restarts it.
     */
    private long lasttime;
    private long elapsedMillis;
    /**
     * matchClock increment per elapsed millisecond, indexed by matchLength 0..2.
     */
    private int[] clockRates = {36, 16, 12};
    /**
     * Maps direction d to (d + 6) & 7, a quarter turn anticlockwise in the numbering 0 up, 2
     * right, 4 down, 6 left. chooseDirection applies it to eight-way key input when the controls
     * option is 0, so up (0) becomes 6.
     */
    private int[] rotatedDirections = {6, 7, 0, 1, 2, 3, 4, 5};
    /**
     * Per side, the entity that aim kind 2 targets in updateHumanPlayer.
     */
    private int[] aimMate = {0, 0};
    /**
     * One entry per player. While an entry is positive, chooseAction only stands that player still
     * and counts the entry down.
     */
    private int[] waitTicks = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Indexed by aiLevel 0..2. A computer player that decides to wait waits 3 ticks plus a random
     * 0 to waitRange - 1.
     */
    private int[] waitRange = {8, 6, 4};
    /**
     * Indexed by aiLevel: the percent chance that a computer player pauses after taking a loose
     * ball or winning a tackle, in open play only.
     */
    private int[] waitChance = {80, 60, 50};
    /**
     * One saved menuCursor per step 1..46, -1 meaning none. clearSelections creates it before the
     * first runStep.
     */
    private int[] savedSelections = null;
    private GameView view;
    /**
     * Result of the last loadOptions, loadLeague or loadSingle; run() case 21 reads it after the
     * loader worker ends.
     */
    boolean loadFailed;
    /**
     * Set when the banner lands with breakKind 2, or copied from the host's packet. Once set,
     * run() stops play and records the result on the same tick.
     */
    private boolean matchOver;
    private int previousStep;
    /**
     * 0-based place of the user's team in the sorted table. Steps 18 and 19 set it, and so does
     * run() case 18 after the final round.
     */
    private int leaguePosition;
    /**
     * 0 open play, 1 kickoff, 2 restart by the defending keeper, 3 throw-in, 4 corner, 6 free
     * kick, 7 free kick near goal. Each restart returns it to 0 when the ball is played or taken.
     */
    public int setPiece;
    /**
     * Grows only on the host, and only while bannerPhase and setPiece are 0. 2,700,000 marks the
     * swap of ends and 5,400,000 the end of the match.
     */
    public int matchClock;
    /**
     * -1 until one of steps 2, 3 and 9 reads the view metrics.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Highlighted row of the current menu, moved by handleMenuKey. Most steps count it from 1, so
     * the first added item is not selectable.
     */
    public int menuCursor;
    /**
     * menuCursor at the end of the previous run() tick. List steps set it to -1 so that their
     * first tick refreshes the selection.
     */
    private int lastCursor;
    public int highlight;
    public int animFrame;
    public int animCounter;
    /**
     * Side holding the ball, or -1 while it is loose after a kick.
     */
    public int ballOwner;
    public int cornerTeam;
    public int throwInTeam;
    public int freeKickTeam;
    public int freeKickTicks;
    /**
     * Starts at 0 and becomes 1 at the 2,700,000 check. A side whose number differs from
     * bottomTeam attacks the goal at y 10048.
     */
    public int bottomTeam;
    /**
     * 0 single match, 1 league match, 2 link match.
     */
    public int matchType;
    /**
     * 0 when no match is under way and 1 during one; 2 and 3 mark the steps of the worker chain
     * that resumes a saved match.
     */
    public int matchStage;
    /**
     * 1 when the side credited with the goal was not the side that last touched the ball.
     */
    public int ownGoal;
    /**
     * Ticks before the kickoff kick, counted down in updatePlayers case 1.
     */
    public int kickoffDelay;
    public int restartDelay;
    /**
     * Side 0's controls option 0..2; chooseDirection rotates eight-way input when it is 0.
     */
    public int controlsTeam0;
    /**
     * Side 1's controls option, received in readInputPacket.
     */
    private int controlsTeam1;
    /**
     * Banner type: 0 at the 5,400,000 limit, 1 at the 2,700,000 swap, 2 after a goal. Type 2 also
     * walks the players back to their kickoff spots.
     */
    public int bannerKind;
    /**
     * Option 0..1, toggled in the options screens and saved by saveOptions.
     */
    public int vibration;
    /**
     * 0..2; selects clockScale from clockRates and the minutes shown in step 5.
     */
    private int matchLength;
    /**
     * 0 in play. 1 while the banner falls, 2 when it lands, and 3 for one tick before play
     * resumes.
     */
    public int bannerPhase;
    /**
     * Sound asked of the last playTrack call. It is sent once in the next match packet and then
     * reset to -1.
     */
    private int lastSound;
    /**
     * Event set by setEvent. It is sent once in the next match packet and then reset to 0.
     */
    public int lastEvent;
    /**
     * Index passed to view.deselect by clearPictures, or -1 for none.
     */
    public int selected;
    /**
     * Step whose screen is shown and whose case run() polls; only runStep changes it.
     */
    public int currentStep;
    /**
     * Camera origin in whole pixels, clamped by updateCamera to 0..24 across and 0..32 down.
     */
    int originX;
    int originY;
    /**
     * Height of the ball. It bounces in updatePhysics, and while it is 160 or more no player can
     * take or tackle the ball.
     */
    public int ballHeight;
    /**
     * 482 ints. Entities 0..31 use columns of stride 32: +0 x, +32 y, +64 and +96 home x and y,
     * +128 and +160 reach from placeEntity, +192 speed, +224 direction, +256 base frame, +288
     * frame, +320 role, +352 run step. Entries from 384 hold per-side values, and entries from 408
     * the league tables.
     */
    public int[] board;
    /**
     * 921 little-endian ints read from the /0.d resource. Formations are read from entry 0, reach
     * from 99, step vectors from 138, frames from 154, AI settings from 158 and fixtures from 455.
     */
    public int[] dataTable;
    /**
     * Per league slot, goals conceded this season.
     */
    public int[] goalsConceded;
    /**
     * Formation 0..2 last chosen for single matches; step 10 loads it into board[388] before
     * opening step 12.
     */
    private int friendlyFormation;
    /**
     * Formation last chosen in league or link setup.
     */
    private int leagueAndLinkFormation;
    /**
     * League scoring level. simulateRound draws the other fixtures' goals below it and never lets
     * it fall under 3.
     */
    private int average;
    /**
     * Step that the quit prompt's confirm enters: 9 or 17, set before each match starts.
     */
    int quitStep;
    /**
     * Step that the back key of step 15 returns to.
     */
    private int returnState;
    /**
     * Round of the season: -1 before the first match and 6 after the last. simulateRound
     * increments it.
     */
    private int leagueRound;
    /**
     * Step entered once a formation is confirmed in step 12: 26 for local play, 35 for link play.
     */
    private int formationDoneStep;
    /**
     * Step that the back key of the team lists and the formation screen returns to.
     */
    private int cancelStep;
    /**
     * 0 to choose board[406], 1 to choose board[407] in the team lists.
     */
    private int pickSide;
    /**
     * Step that run() enters from steps 0, 9 and 21 once the worker has ended, and that the team
     * lists enter after a choice.
     */
    private int pendingStep;
    /**
     * Counts match ticks on the host; the joining device overwrites it from each match packet.
     */
    private int tickCount;
    /**
     * Ball position in 1/32 pixel units, the unit of every coordinate in board.
     */
    int ballX;
    int ballY;
    /**
     * Vertical speed of the ball; gravity takes 15 from it each tick.
     */
    int ballSpeedZ;
    int ballSpeedX;
    int ballSpeedY;
    /**
     * 0 while the ball is left of x 133 px, 1 otherwise.
     */
    int ballFlank;
    /**
     * Side defending the half that holds the ball, set by updatePhysics.
     */
    int defendingTeam;
    /**
     * 0 while the ball is above row 177 px, 1 below.
     */
    int ballEnd;
    /**
     * Kickoff sub-step, counted from 2 down to 0 in updatePlayers case 1.
     */
    int kickoffStep;
    /**
     * Side credited with the last goal; the other side kicks off next.
     */
    int scoringTeam;
    /**
     * Side that last kicked or held the ball; it decides throw-ins, corners and keeper restarts.
     */
    int lastTouchTeam;
    /**
     * Random side drawn in resetGame. It kicks off before matchClock reaches 2,700,000 and the
     * other side kicks off afterwards.
     */
    int firstKickoffTeam;
    /**
     * Banner position. updatePhysics steps it by bannerSpeed and copies it into board[58].
     */
    int bannerY;
    int bannerSpeed;
    /**
     * Why the banner runs: 0 goal, 1 the 2,700,000 swap, 2 the end of the match.
     */
    int breakKind;
    /**
     * Count of players that have settled during keeper restarts and near-goal free kicks.
     */
    int settledCount;
    /**
     * Input bits from readKeys: 1 left, 2 right, 0x20 up, 0x40 down, 8 and 16 for the select and
     * soft keys during a match, 4 for back.
     */
    int keyBits;
    /**
     * keyBits of the previous tick; comparing the two detects a release.
     */
    int prevKeyBits;
    /**
     * Strength of the kick played this tick, 0 for none. Human sides charge it with the fire key;
     * computer players roll it at random.
     */
    int kickPower;
    /**
     * steerChance, passAttemptChance, tackleChance and longShotChance are percentages from
     * resetGame. tackleRange bounds the tackle roll in updateCpuPlayer.
     */
    private int steerChance;
    private int tackleRange;
    private int passAttemptChance;
    private int tackleChance;
    private int longShotChance;
    /**
     * Ticks of play. Its low bit picks which side's off-ball players move, and frameCount % 11
     * picks the computer's pass candidate.
     */
    private int frameCount;
    /**
     * Milliseconds since the previous match tick.
     */
    private int tickMillis;
    /**
     * Selected-player slot built up during updatePlayers case 0; a computer pass also writes it.
     */
    private int savedSelection;
    /**
     * Set by chooseDirection to tell updateHumanPlayer whether the player runs at speed 3 or
     * stands.
     */
    private int steering;
    /**
     * Sum of elapsed milliseconds, cleared by every play tick.
     */
    int accumulator;
    /**
     * Kick charge built while the fire key stays down.
     */
    int chargeTime;
    /**
     * 0..2; chooses the AI table row, waitRange and waitChance.
     */
    int aiLevel;
    /**
     * Copied from clockRates when a match is set up, and saved with the match.
     */
    int clockScale;
    /**
     * 0..3, index into volumeLevels.
     */
    private int volume;
    /**
     * Side 0's turning option. 0 gives left and right rotation and a one-step turn per tick; other
     * values give eight-way keys and instant facing.
     */
    private int turningTeam0;
    /**
     * Side 1's turning option, received in readInputPacket.
     */
    private int turningTeam1;
    /**
     * Step that the back key of step 26 returns to outside link mode.
     */
    private int kickoffCancelStep;
    /**
     * 1 while a saved single match exists in the single store.
     */
    private int singleSave;
    /**
     * 1 while a saved league exists in the league store.
     */
    private int leagueSave;
    /**
     * recordRows rows of colCount ints (finish, points, goals for, goals against, team), then a
     * three-int summary of link results. saveOptions saves all of it.
     */
    private int[] recordTable;
    private int recordRows;
    private int colCount;
    /**
     * Row of the record just added by insertEntry; step 39 moves the cursor there and then sets
     * this to -1.
     */
    private int newRecordIndex;
    /**
     * Time at which the splash in step 2 ends.
     */
    private long deadline;
    private Random random;
    /**
     * Background Worker thread polled by run() in steps 0, 9 and 21; null when none is running.
     */
    private Thread workerThread;
    /**
     * True on the joining link side, where this device's team is board[407]. It swaps the order of
     * the two side labels and which score counts as this side's.
     */
    public boolean mirrored;
    /**
     * Argument array reused by each addFormatted call.
     */
    private String[] labels;


    // Plays the two-digit numbered wav resource and remembers it as the last sound
    private void playTrack(int sound)
    {
        // Nothing plays while sound is disabled, the view is muted or volume is 0, but lastSound
        // is still updated below.
        if (soundEnabled && !view.muted && volume > 0)
        {
            try
            {
                // The previous Player is released before a new one is made, so a new sound cuts
                // off the one still playing.
                if (soundPlayer != null)
                {
                    soundPlayer.close();
                }
                soundPlayer = null;
                // Builds the resource name from two decimal digits, so sound must be 0..99: sound
                // 3 gives /03.wav and sound 12 gives /12.wav.
                String s = new StringBuffer().append("/").append((char) (sound / 10 + 48)).append((char) (sound % 10 + 48))
                        .append(".wav").toString();
                soundPlayer = Manager.createPlayer(getClass().getResourceAsStream(s), "audio/x-wav");
                soundPlayer.realize();
                ((VolumeControl) soundPlayer.getControl("VolumeControl")).setLevel(volumeLevels[volume]);
                soundPlayer.start();
            } catch (Exception ex)
            {
                // Any failure, such as a missing resource, drops the Player; that sound is simply
                // not heard.
                if (soundPlayer != null)
                {
                    soundPlayer.close();
                }
                soundPlayer = null;
            }
        }
        // Recorded even when nothing played, so writeMatchPacket still forwards the sound to the
        // joining device.
        this.lastSound = sound;
    }


    /**
     * Stops and releases the current Player if there is one. Errors from stop are ignored so that
     * close always runs, and the field is nulled so playTrack does not close it again.
     */
    public final void stopSound()
    {
        if (soundPlayer != null)
        {
            try
            {
                soundPlayer.stop();
            } catch (Exception ex)
            {
            }
            soundPlayer.close();
            soundPlayer = null;
        }
    }


    /**
     * Sets up the tables, loads the static data and the stored options, notes which saves exist,
     * and enters step 9 so that the first timer tick moves to the splash. Any Throwable is
     * rethrown unchecked.
     */
    public GameTask(GameView gameView)
    {
        try
        {
            // The initial capacity covers the 330-byte packet that writeMatchPacket builds.
            buffer = new ByteArrayOutputStream(332);
            this.view = gameView;
            board = new int[482];
            dataTable = new int[921];
            goalsConceded = new int[LEAGUE_TEAMS];
            colCount = 5;
            recordRows = 5;
            // Five rows of five ints plus the three-int link summary: 28 ints.
            recordTable = new int[recordRows * colCount + 3];
            // Every default row has position 99, so any real finish from 1 to 8 sorts ahead of it
            // in insertEntry.
            setEntry(0, 99, 0, 0, 999, 0);
            setEntry(1, 99, 0, 0, 999, 0);
            setEntry(2, 99, 0, 0, 999, 0);
            setEntry(3, 99, 0, 0, 999, 0);
            setEntry(4, 99, 0, 0, 999, 0);
            setLinkResults(0, 0, 0);
            // Table data is stored as little-endian 32-bit integers
            InputStream resourceAsStream = getClass().getResourceAsStream("/0.d");
            // Reads 921 × 4 = 3684 bytes, so the resource must be at least that long.
            for (int i = 0; i < 921; i++)
            {
                dataTable[i] = resourceAsStream.read() + (resourceAsStream.read() << 8) + (resourceAsStream.read() << 16)
                        + (resourceAsStream.read() << 24);
            }
            resourceAsStream.close();
            // random must exist before resetGame, which draws the kickoff side from it.
            random = new Random();
            deadline = 0L;
            screenWidth = -1;
            screenHeight = -1;
            // Defaults for the options; loadOptions below overwrites them from the store when it
            // can.
            volume = 0;
            vibration = 1;
            aiLevel = 1;
            turningTeam0 = 0;
            controlsTeam0 = 1;
            matchLength = 1;
            // resetGame needs board, dataTable and random, all created above.
            resetGame();
            highlight = -1;
            selected = -1;
            soundEnabled = true;
            singleSave = 0;
            leagueSave = 0;
            leagueSave = 0;
            singleSave = 0;
            // Mark which saved games exist
            try
            {
                RecordStore store;
                RecordEnumeration enumeration;
                // Opening with create set makes an empty store when none exists, so the flag stays
                // 0; errors are ignored and also leave it 0.
                if ((enumeration = (store = RecordStore.openRecordStore("league", true))
                        .enumerateRecords(null, null, false)).numRecords() != 0)
                {
                    leagueSave = 1;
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
                    singleSave = 1;
                }
                enumeration.destroy();
                store.closeRecordStore();
            } catch (Exception ex)
            {
            }
            // Options, formations and the record table come from the options store if it can be
            // read.
            loadOptions();
            soundPlayer = null;
            animFrame = 0;
            animCounter = 0;
            // Step 9 leaves workerThread null, so the first run() tick enters pendingStep 2
            // directly.
            pendingStep = 2;
            // The first step saves its cursor, so the table must exist before it.
            clearSelections();
            runStep(9);
        } catch (Throwable undeclared)
        {
            // rethrow either throws an Error itself or hands back an unchecked exception, which is
            // thrown here.
            throw rethrow(undeclared);
        }
    }

    // The constructor declares nothing, so whatever it threw goes on unchecked
    private static RuntimeException rethrow(Throwable t)
    {
        // An Error is thrown unchanged.
        if (t instanceof Error)
        {
            throw (Error) t;
        }
        if (t instanceof RuntimeException)
        {
            return (RuntimeException) t;
        }
        // A checked exception, such as an IOException from the resource read, keeps only its
        // toString text.
        return new RuntimeException(t.toString());
    }

    // A match event (2 = foul): shown here, and sent to the peer by writeMatchPacket
    private void setEvent(int event)
    {
        // writeMatchPacket clears lastEvent once sent, so each event reaches the peer once.
        lastEvent = event;
        view.showEvent(event);
    }

	
	/**
	 * Makes next the current step and builds its screen through the view, restoring the cursor
	 * that the step had when last left. A case that hands on to another step at once sets next and
	 * continues the loop, so each hand-off also saves the leaving step's cursor; every other case
	 * returns. Steps 0 and 9 build no screen and only prepare run(), which waits for the worker
	 * and then enters pendingStep.
	 */
	private void runStep(int next) {
    while (true) {
      // The old step number is kept in previousStep and passed to saveSelection before currentStep takes
      // the new value. saveSelection therefore sees the step being left and the page selected there,
      // before any case resets menuCursor.
      this.previousStep = this.currentStep;
      this.saveSelection(this.previousStep, this.menuCursor); 
      this.currentStep = next;
      switch (this.currentStep) {
        case 9:     
          // A screenWidth of -1 means the view metrics have not been read yet. Steps 2, 3 and 9 read
          // them once and then keep the stored values.
          if (this.screenWidth == -1) {
            this.screenWidth = this.view.getMetric(1);
            this.screenHeight = this.view.getMetric(0);
            this.view.initMetrics();
            this.view.setLayout(0);
          }
          
          // With no worker, run() case 9 enters pendingStep on the next tick.
          this.workerThread = null;
          return;

        // Starts a Worker and returns; run() case 0 polls it and moves on when it ends.
        case 0:     
          // matchStage of 3 picks the worker argument -5; every other value uses -1.
          if (this.matchStage == 3) {
            this.workerThread = new Thread(new Worker(this, this.view, -5));
          }
          else {
            this.workerThread = new Thread(new Worker(this, this.view, -1));
          }

          this.workerThread.setPriority(Thread.NORM_PRIORITY);
          this.workerThread.start();
          return;

        // Message page. run() case 6 scrolls menuCursor over its hidden lines, and back returns to
        // the main menu.
        case 6:   
          this.view.startScreen(0);
          this.view.addItem((short) 9);
          this.view.setSoftKeys((short) -1, (short) 17);
          this.view.setMessage((short) 129);
          this.restoreSelection(0);
          return;

        // Single-match setup. run() case 10 reads rows 1 to 3; the team names and side labels are
        // added after them.
        case 10:    
          this.view.startScreen(0);
          this.view.setLayout(1);
          this.view.addItem((short) 154); 
          this.view.addItem((short) 15);
          this.view.addItem((short) 88);
          this.view.addItem((short) 95);
          // board[406] and board[407] hold the two team numbers 0..33.
          this.view.addItem(teamTextId(this.board[406]));
          this.view.addItem(teamTextId(this.board[407]));

          if (!this.mirrored) { 
            this.view.addItem((short) 89);
            this.view.addItem((short) 96);
          }
          else {
            this.view.addItem((short) 96);
            this.view.addItem((short) 89);
          }

          this.view.setSoftKeys((short) 3, (short) 17);
          this.restoreSelection(1);
          // clockRates has three entries, so matchLength must be 0 to 2. This gives a clockScale of 36, 16
          // or 12; step 8 uses the same lookup.
          this.clockScale = this.clockRates[this.matchLength];
          this.mirrored = false;
          this.matchType = 0;
          // Entering this screen deletes any saved single match and clears singleSave.
          clearSingleRecord();
          return;

        // Record table; showRecordPage draws the row under the cursor.
        case 39:   
          if (this.newRecordIndex != -1) {
            this.menuCursor = this.newRecordIndex + 1;
            this.newRecordIndex = -1;
          }
          
          this.showRecordPage();
          return;
          

        // League table after a round; step 19 reads a later window of the sorted slots than step
        // 18.
        case 18:    
        case 19: 
          this.view.startScreen(0);
          this.view.addItem((short) 111);

          this.labels = new String[3];

          for (int i = 0; i < LEAGUE_TEAMS; i++) {
            // Step 18 reads entries 474 to 481. Step 19 adds (1 << 3) / 2 = 4 to the index and
            // reads entries 478 to 485, so the two ranges share four entries. leaguePosition ends at 7
            // + 3 * i for the last matching i, and stays unchanged when nothing matches.
            int entry = this.board[474 + (i + (((this.currentStep - 18) << 3) / 2))];

            // board[474 + n] holds the slot at table position n, and board[slot + 408] the team in
            // that slot.
            if (this.board[entry + 408] == this.board[406]) {
              this.leaguePosition = 7 + i * 3;
            }
          }

          this.view.setSoftKeys((short) 15, (short) 84);
          this.restoreSelection(0);
          return;

        // League menu; run() case 13 reads rows 1 and 2.
        case 13:  
          this.view.startScreen(0);
          this.view.setLayout(1);
          this.view.addItem((short) 102);
          this.view.addItem((short) 74);
          this.view.addItem((short) 110);
          this.view.addItem(teamTextId(this.board[406]));
          this.view.setSoftKeys((short) 3, (short) 17);
          this.restoreSelection(1);
          return;

        case 14:    
          this.view.startScreen(0);
          this.view.setLayout(1);
          this.view.addItem((short) 121);
          this.view.addItem((short) 108);
          this.view.addItem((short) 102);
          this.view.addItem(teamTextId(this.board[406]));
          this.view.setSoftKeys((short) 3, (short) 17);
          this.restoreSelection(1);
          return;

        // Shown when a league save exists; in run() case 16 select deletes the save and starts a
        // new season.
        case 16:    
          this.view.startScreen(1);
          this.view.addItem((short) 121);
          this.view.setMessage((short) 112);
          this.view.setSoftKeys((short) 0, (short) 7);
          this.restoreSelection(0);
          return;

        // Fixtures of the round just played, with each slot's score from board[slot + 458], which
        // simulateRound fills.
        case 17:    
          this.view.setMenuMode(1, 0);

          this.labels = new String[1];
          this.labels[0] = (new StringBuffer()).append("").append(this.leagueRound + 1).toString();
          this.view.addFormatted((short) 138, this.labels);
          this.view.setSoftKeys((short) 15, (short) 84);      
          this.restoreSelection(1);
          this.labels = new String[4]; 

          // Four pairings per round, at entries 455 + 8 × (round % 7) + 2i and the next one; for
          // leagueRound 2 and i 1 these are 473 and 474.
          for (int i = 0; i < 4; i++) {
            int left;
            int right;

            // The two sides of each pairing are swapped when mirrored is set.
            if (!this.mirrored) {
              left = this.dataTable[455 + (((this.leagueRound % 7) << 3) + i + i)];
              right = this.dataTable[455 + (((this.leagueRound % 7) << 3) + i + i + 1)];
            }
            else {
              left = this.dataTable[455 + (((this.leagueRound % 7) << 3) + i + i + 1)];
              right = this.dataTable[455 + (((this.leagueRound % 7) << 3) + i + i)];                    
            }

            this.labels[1] = (new StringBuffer()).append("").append(this.board[left + 458]).toString();
            this.labels[2] = (new StringBuffer()).append("").append(this.board[right + 458]).toString();

            this.labels[0] = this.view.getText(teamTextId(this.board[left + 408]));
            this.labels[3] = this.view.getText(teamTextId(this.board[right + 408]));
            this.view.addFormatted((short) 86, this.labels);
          }

          return;

        // Season result. The message and placement follow leaguePosition, and every place from the
        // fourth on shares one message.
        case 20:    
          this.view.startScreen(1);
          this.view.setLayout(2);
          this.view.addItem((short) 114);

         
          switch (this.leaguePosition + 1) {
          case 1:
              this.view.setMessage((short) 118);
              this.view.setPlacement(0);
              break;

            case 2:
              this.view.setMessage((short) 117);
              this.view.setPlacement(1);
              break;

            case 3:
              this.view.setMessage((short) 116);
              this.view.setPlacement(2);
              break;

            default:
              this.view.setMessage((short) 115);
              this.view.setPlacement(3);
              break;
          }

          this.view.setSoftKeys((short) 15, (short) -1);
          this.restoreSelection(0);
          return;

        // Shown when loading the league failed; the league save is deleted first.
        case 22:  
          this.clearLeagueRecord();
          this.view.startScreen(1);
          this.view.addItem((short) 119);
          this.view.addItem((short) 120);
          this.view.setSoftKeys((short) 15, (short) -1);
          this.restoreSelection(-1);
          return;

        // Final score of a single, league or link match; board[390] and board[391] hold the goals
        // of sides 0 and 1.
        case 23: 
        case 37: {
          int left = this.board[406];
          int right = this.board[407];
          int leftValue = this.board[390];
          int rightValue = this.board[391];

          this.view.startScreen(0);
          this.view.addItem((short) 85);
          this.view.addItem(teamTextId(left));
          this.view.addItem(teamTextId(right));

          if (!this.mirrored) {
            this.view.addItem((short) 89);
            this.view.addItem((short) 96);
          }
          else {
            this.view.addItem((short) 96);
            this.view.addItem((short) 89);
          }

          this.labels = new String[2];

          this.labels[0] = (new StringBuffer()).append("").append(leftValue).toString();
          this.labels[1] = (new StringBuffer()).append("").append(rightValue).toString();

          this.view.addFormatted((short) 76, this.labels);

          // Only a league match gets the left soft key, which run() case 23 uses to go on to the
          // fixtures.
          if (this.matchType == 1) {
            this.view.setSoftKeys((short) 15, (short) 84);
          }
          else {
            this.view.setSoftKeys((short) -1, (short) 84);
          }

          // The cursor is set rather than restored. The break leaves the switch and reaches the
          // loop's final return, like the other cases.
          this.menuCursor = 1;
          break;
        }

          

        // Continue menu. Row 1 is the single save when it exists and the league save otherwise;
        // run() case 24 relies on this order.
        case 24:   
          this.view.startScreen(0);
          this.view.addItem((short) 145);

          if (this.singleSave == 1) {
            this.view.addItem((short) 154);
          }

          if (this.leagueSave == 1) {
            this.view.addItem((short) 121);
          }

          this.view.setSoftKeys((short) 3, (short) 17);
          this.restoreSelection(1);
          // The cursor kept from the last visit may be past a save deleted since.
          if (this.menuCursor > this.view.optionCount() - 1) {
            this.menuCursor = this.view.optionCount() - 1;
          }
          return;

        // Records menu: row 1 opens the record table, row 2 the link results.
        case 25: 
          this.view.startScreen(0);
          this.view.setLayout(0);
          this.view.addItem((short) 11);
          this.view.addItem((short) 121);
          this.view.addItem((short) 105);
          this.view.setSoftKeys((short) 3, (short) 17);
          this.restoreSelection(1);
          return;

        // Link results page, read from the summary row after the record rows.
        case 41: 
          this.view.startScreen(1);
          this.view.setLayout(1);
          this.view.addItem((short) 105);
          this.view.addItem((short) 73);
          this.view.addText(" ");
          this.labels = new String[1];
          // Offsets +0, +2 and +1 go to formats 70, 71 and 72 in that order. For example, recordRows 2
          // and colCount 3 read recordTable entries 6, 8 and 7. colCount must be at least 3.
          this.labels[0] = (new StringBuffer()).append("").append(this.recordTable[this.recordRows * this.colCount]).toString();
          this.view.addFormatted((short) 70, this.labels);
          this.labels[0] = (new StringBuffer()).append("").append(this.recordTable[this.recordRows * this.colCount + 2]).toString();
          this.view.addFormatted((short) 71, this.labels);
          this.labels[0] = (new StringBuffer()).append("").append(this.recordTable[this.recordRows * this.colCount + 1]).toString();
          this.view.addFormatted((short) 72, this.labels);
          this.view.setSoftKeys((short) -1, (short) 17);
          this.restoreSelection(0);
          return;

        // Kickoff confirmation. In link mode the right soft key differs, because its back then
        // leads to step 33.
        case 26: 
          this.view.startScreen(0);
          this.view.addItem((short) 134);
          this.view.addItem(teamTextId(this.board[406]));
          this.view.addItem(teamTextId(this.board[407]));

          if (!this.mirrored) {
            this.view.addItem((short) 89);
            this.view.addItem((short) 96);
          }
          else {
            this.view.addItem((short) 96);
            this.view.addItem((short) 89);
          }

          if (this.linkMode) {
            this.view.setSoftKeys((short) 90, (short) 84);
          }
          else {
            this.view.setSoftKeys((short) 90, (short) 17);     
          }

          this.restoreSelection(1);
          return;

        // Team list for single-match setup. menuCursor ends on the row of the current value.
        case 27: 
        case 28: {
          int count = 0;
          // lastCursor -1 differs from every cursor, so run() pushes the selection on the first
          // tick.
          this.lastCursor = -1;

          this.view.startScreen(0);
          this.view.setLayout(1);

          if (this.pickSide == 0) {
            this.view.addItem((short) 87);
          }
          else {
            this.view.addItem((short) 94);
          }

          for (int i = 0; i < 34; i++) {
            // pickSide must be 0 or 1. It selects which of board[406] and board[407] is being
            // chosen; the other one is left out of the list. The list therefore holds 33 entries,
            // and menuCursor becomes the 1-based position of the current value. For example, if 5
            // is left out and the current value is 8, the position is 8.
            if (this.board[406 + (1 - this.pickSide)] != i) {
              this.view.addItem(teamTextId(i));
              count++;

              if (this.board[406 + (0 + this.pickSide)] == i) {
                this.menuCursor = count;
              }
            }
          }

          this.view.setSoftKeys((short) 6, (short) 16);
          // advanceIndex turns the 0-based list row into a team number by stepping over the team
          // left out.
          this.view.setSelection(this.advanceIndex(this.menuCursor - 1));
          return;
        }

        // Link menu, with rows for hosting and searching. Entering it resets the link flags and,
        // when there is no Brain, tries to create one.
        case 29:  
          this.view.startScreen(0);
          this.view.addItem((short) 105);
          this.view.addItem((short) 143);
          this.view.addItem((short) 123);
          this.view.setSoftKeys((short) 3, (short) 17);
          this.restoreSelection(1);
          this.view.paused = false;

          // various parameters must be reinstated when the loop begins again.
          this.isHost = true;
          this.linkMode = false;
          this.mirrored = false;
          this.pausedByPeer = 0;
          this.matchStage = 0;

          // An existing link is kept as it is, and no new connection is attempted.
          if (this.link == null) { 
            if ((this.linkFailure == 0) || (this.linkFailure == 2)) {           
              this.link = new Brain();

              if (this.link.localDevice == null) {
                // This makes up to 30 more attempts, each replacing the previous instance. The
                // loop ends early as soon as one attempt finds the local device.
                for (int i = 30; (i > 0) && (this.link.localDevice == null); 
                		i--) {
                  this.link = null;
                  this.link = new Brain();
                }

                if (this.link.localDevice == null) {
                  // Step 46 runs before the link is cleared, so its stop() still reaches the
                  // failed Brain. Setting linkFailure to 3 makes later entries to step 29 skip the
                  // retries and go straight to step 46.
                  this.runStep(46);
                  this.link = null;
                  this.linkFailure = 3;
                }
              }
            }
            else {
              // When linkFailure is neither 0 nor 2 and there is no link, control passes to step
              // 46 in this same call. saveSelection then sees 29 as the previous step.
              next = 46;
              continue;
            }
          }

          return;

        case 30: 
          // This relies on step 29 having left a link in place; step 29 leaves it null when
          // no connection was made.
          this.link.stop();
          this.link.start();
          // searching makes run() case 30 wait for the search to end before it shows step 32.
          this.searching = true;
          this.linkMode = true;
          this.isHost = false;
          this.matchStage = 0;
          this.view.startScreen(1);
          this.view.addItem((short) 105);
          this.view.addItem((short) 18);
          this.view.setSoftKeys((short) -1, (short) 84);
          this.restoreSelection(-1);
          return;

        // Shown when a single save exists; run() case 45 continues to the setup in step 10 or goes
        // back.
        case 45: 
          this.view.startScreen(1);
          this.view.addItem((short) 75);
          this.view.setMessage((short) 77);
          this.view.setSoftKeys((short) 0, (short) 7);
          this.restoreSelection(0);
          return;

        // Shown after a new record; run() case 43 goes on to the record table.
        case 43: 
          this.view.startScreen(1);
          this.view.setLayout(0);
          this.view.addItem((short) 114);
          this.view.setSoftKeys((short) 15, (short) -1);
          this.view.setMessage((short) 103);
          this.restoreSelection(0);
          return;

        case 15: {
          // This reads the second entry of the next cycle, wrapping after the seventh. For
          // example, leagueRound 6 reads entry 455 + 0 + 1 = 456. The heading shows leagueRound + 2
          // of 7 for that cycle.
          int slot = this.dataTable[455 + ((((this.leagueRound + 1) % 7) << 3) + 1)];
          // board[407] becomes the opponent team for the coming match.
          this.board[407] = this.board[slot + 408];
          this.view.startScreen(0);

   
          this.labels = new String[2];
          // The label shows the round about to be played, counted from 1.
          this.labels[0] = (new StringBuffer()).append("").append(this.leagueRound + 2).toString();
          this.labels[1] = "7";

          this.view.addFormatted((short) 113, this.labels);

          this.view.addItem(teamTextId(this.board[406]));
          this.view.addItem(teamTextId(this.board[407]));

          if (!this.mirrored) {
            this.view.addItem((short) 89);
            this.view.addItem((short) 96);          
          }
          else {
            this.view.addItem((short) 96);
            this.view.addItem((short) 89);
            
          }

          this.view.setSoftKeys((short) 15, (short) 17);      
          this.restoreSelection(1);
          return;
        }

        case 32: {
          // restoreSelection below replaces this 1 when a cursor was saved on an earlier visit.
          this.menuCursor = 1;
          this.view.startScreen(0);
          this.view.addItem((short) 78); 
          this.view.setSoftKeys((short) 122, (short) 17);
          this.restoreSelection(this.menuCursor);

          int count;
          // A count of zero or below shows message 100 and clears gamesFound, with soft key 82 in place
          // of 122.
          if ((count = this.link.getCount()) > 0) {
            for (int i = 0; i < count; i++) {
              this.view.addText(this.link.getName(i));
            }

            this.view.setSoftKeys((short) 122, (short) 17);    
            gamesFound = true;
          }
          else {
            this.view.addItem((short) 100);
            this.view.setSoftKeys((short) 82, (short) 17);
            gamesFound = false;
          }

          // The cursor kept from the last visit may be past a shorter list from this search.
          if (this.menuCursor > this.view.optionCount() - 1) {
            this.menuCursor = this.view.optionCount() - 1;
          }
          return;
        }

        // Host wait screen. connect(true, null) is called once on entry, and run() case 31 then
        // polls link.status.
        case 31:   
          this.view.startScreen(1);
          this.view.addItem((short) 105);
          this.view.setSoftKeys((short) -1, (short) 17);
          this.view.setMessage((short) 19);
          this.restoreSelection(0);
          this.linkMode = true;
          this.isHost = true;
          this.matchStage = 0;

          // When the connect call returns false, control falls through to step 33 in this same
          // call, which resets linkMode and stops the link.
          if (!this.link.connect(true, null)) {
            next = 33;
            continue;
          }

          return;

        // Link failure screen; in run() case 33 back returns to the mode menu.
        case 33: 
          this.view.startScreen(1);
          this.view.addItem((short) 105);
          this.view.addItem((short) 146);
          this.view.setSoftKeys((short) -1, (short) 15);
          this.restoreSelection(-1);
          this.linkMode = false;

          // Step 29 can leave link null, so it is checked before stop() here and in step 46.
          if (this.link != null) {
            this.link.stop();
          }

          return;

        // Wait screen while run() case 34 exchanges the team choices.
        case 34: 
          this.view.startScreen(1);
          this.view.addItem((short) 105);
          this.view.setSoftKeys((short) -1, (short) 84);
          this.view.setMessage((short) 31);
          this.restoreSelection(0);
          return;

        // Team list for league and link setup. menuCursor ends on the row of the current value.
        case 11: {
          int count = 0;

          // A cursor of 0 or less is raised to 1 so that a row is highlighted even when no entry
          // matches.
          if (this.menuCursor <= 0) {
            this.menuCursor = 1;
          }

          this.lastCursor = -1;
          this.view.startScreen(0);
          this.view.setLayout(1);
          this.view.addItem((short) 30);

          // In linkMode all 34 entries are listed and nothing is excluded.
          if (this.linkMode) {  
            this.link.state = 5;
            
            for (int i = 0; i < 34; i++) {
              this.view.addItem(teamTextId(i));
              count++;

              if (this.board[406 + (0 + this.pickSide)] == i) {
                this.menuCursor = count;
              }
            }
          }
          else { 
            for (int i = 0; i < 34; i++) {
              if (this.board[406 + (1 - this.pickSide)] != i) {  
                this.view.addItem(teamTextId(i));
                count++;

                if (this.board[406 + (0 + this.pickSide)] == i) {  
                  menuCursor = count; 
                }
              }
            }
          }

          this.view.setSoftKeys((short) 6, (short) 16);
          this.view.setSelection(this.advanceIndex(this.menuCursor - 1));
          return;
        }

        // Options screen. run() case 5 toggles the option on rows 1 to 6 and re-enters this step
        // to redraw the values.
        case 5:     
          this.view.startScreen(0);
          this.view.addItem((short) 1);
          this.view.addItem(volumeTextId(this.volume));
          this.view.addItem(vibrationTextId(this.vibration)); 
          this.view.addItem(difficultyTextId(this.aiLevel)); 
          this.view.addItem(turningTextId(this.turningTeam0)); 
          this.view.addItem(controlsTextId(this.controlsTeam0)); 

          this.labels = new String[1];
          this.labels[0] = (new StringBuffer()).append("").append(matchMinutes(this.matchLength)).toString();  

          this.view.addFormatted((short) 135, this.labels);
          this.view.setSoftKeys((short) 3, (short) 17);

          this.restoreSelection(1);
          return;

        // Formation choice; run() case 12 copies the cursor row into board[388] on every tick.
        case 12:   
          this.view.startScreen(0);
          this.view.addItem((short) 66);
          this.view.addItem((short) 68);
          this.view.addItem((short) 69);
          this.view.addItem((short) 67);
          this.view.setSoftKeys((short) 14, (short) 17);
          this.restoreSelection(1);
          return;

        case 35: {  
          this.view.startScreen(1);
          this.view.addItem((short) 105);
          this.view.setSoftKeys((short) -1, (short) 84);
          this.view.setMessage((short) 29);
          this.restoreSelection(0);
          // Step 12 has just left this side's formation in board[388].
          this.requestResponse(35, (byte) this.board[388]);
          return;
        }

        // Prepares a single match without a screen: the clock scale, single type, no mirroring and
        // formation 0 for side 0.
        case 8:    
          this.clockScale = this.clockRates[this.matchLength];
          this.matchType = 0;    
          this.mirrored = false;
          this.board[388] = 0;  
          return;

        // Join wait screen; run() case 42 polls the connection.
        case 42:   
          this.view.startScreen(1);
          this.view.addItem((short) 105);
          this.view.setSoftKeys((short) -1, (short) 84);
          this.view.setMessage((short) 19);
          this.restoreSelection(0);
          return;

        // Link match confirmation after both team choices; run() case 36 goes on to the formation
        // screen.
        case 36:   
          this.view.startScreen(0);
          this.view.addItem((short) 104);

          // mirrored is turned on on the joining side, which plays side 1; it swaps the order of
          // items 89 and 96 below.
          if (!this.isHost) {
            this.mirrored = true;
          }

          this.view.addItem(teamTextId(this.board[406]));
          this.view.addItem(teamTextId(this.board[407]));

          if (!this.mirrored) { 
            this.view.addItem((short) 89);
            this.view.addItem((short) 96);
          }
          else { 
            this.view.addItem((short) 96);
            this.view.addItem((short) 89);
          }

          this.view.setSoftKeys((short) 14, (short) 84);
          this.restoreSelection(1);   
          System.out.println((new StringBuffer()).append("TEAM 0 ").append(this.board[406]).toString());
          System.out.println((new StringBuffer()).append("TEAM 1 ").append(this.board[407]).toString());
          return;

        // Shown when no link can be used; run() case 46 returns to the mode menu.
        case 46: 
          this.view.startScreen(1);
          this.view.addItem((short) 105);
         
          this.view.setMessage((short) 153); 
          this.view.setSoftKeys((short) -1, (short) 15);
          this.restoreSelection(0);
          this.linkMode = false;

          if (this.link != null) {
            this.link.stop();
          }

          return;

        // Splash. The slide offsets are reset for the view, and run() case 2 leaves after 3000 ms
        // or when the view reports a skip.
        case 2:    
          if (this.screenWidth == -1) {
            this.screenWidth = this.view.getMetric(1);
            this.screenHeight = this.view.getMetric(0);
            this.view.initMetrics();
            this.view.setLayout(0);
          }

          this.view.ballSlide = -48;
          this.view.titleSlide = 48;
          this.deadline = (System.currentTimeMillis() + 3000L);
          this.view.keyCode = 0;
          return;

        // Main menu. Row 0 is added only when a save exists, and run() case 3 shifts firstRow so
        // that the other rows keep their results.
        case 3:     
          if (this.screenWidth == -1) {
            this.screenWidth = this.view.getMetric(1);
            this.screenHeight = this.view.getMetric(0);
            this.view.initMetrics();
          }

          this.matchStage = 0;
          this.view.startScreen(0);
          this.view.setLayout(0);

          if ((this.singleSave | this.leagueSave) > 0) {
            this.view.addItem((short) 15);
          }

          this.view.addItem((short) 8);
          this.view.addItem((short) 2);
          this.view.addItem((short) 10);
          this.view.addItem((short) 12);
          this.view.setSoftKeys((short) 3, (short) 13);
          this.restoreSelection(0);
          return;

        // Mode menu for single, league or link play; entering it clears all link state.
        case 4:   
          this.view.startScreen(0);
          this.view.setLayout(0);
          this.view.addItem((short) 75);
          this.view.addItem((short) 154);     
          this.view.addItem((short) 121);  
          this.view.addItem((short) 105); 
          this.view.setSoftKeys((short) 3, (short) 17);
          this.isHost = true;
          this.linkMode = false;
          this.mirrored = false;
          this.matchStage = 0;
          this.pausedByPeer = 0;
          this.restoreSelection(1);
          return;

        case 1:   
          this.openPauseMenu();

          // matchStage of 0 means no game is under way, so the state is reset. Setting matchStage to 1
          // afterwards means the next entry to this step resumes the game instead.
          if (this.matchStage == 0) { 
            this.peerMatchOver = false;
            this.resetGame();
          }

          this.view.hideMenu();
          this.view.showGame();
          this.matchStage = 1;
          return;

        // Prompt before a link team choice; run() case 38 goes on to step 11 or back.
        case 38:  
          this.view.startScreen(1);
          this.view.addItem((short) 105);
          this.view.addItem((short) 81);
          this.view.setSoftKeys((short) 0, (short) 7);
          this.restoreSelection(0);
          return;

        default:
          return;
      }

      return;
    }  
  }

  
  
	/**
	 * Draws two different random teams, gives side 0 formation 0 and side 1 a random formation
	 * 0..2, and makes side 0 human and side 1 computer. board[400] and board[401] are 0 for a
	 * human side.
	 */
	private void prepareGame() {
		// Masking the sign bit keeps the remainder non-negative, so the team is 0..33.
		board[406] = (random.nextInt() & 0x7fffffff) % 34;
		board[400] = 0;

		board[388] = 0;

		// Picked from the 33 remaining values, so it never equals board[406].
		board[407] = (random.nextInt() & 0x7fffffff) % 33;
		board[401] = 1;
		board[389] = (random.nextInt() & 0x7fffffff) % 3;

		// A draw at or above board[406] moves up by one: with board[406] 5, a draw of 5 becomes 6
		// and a draw of 4 stays 4, so every other team is equally likely.
		if (board[407] >= board[406]) {
			board[407]++;
		}
	}


	/**
	 * Adjusts the cursor position according to the last key pressed.
	 * 
	 * @param firstRow
	 *            the lowest cursor value that can be reached by moving up.
	 * @param lastRow
	 *            the highest cursor value that can be reached by moving down.
	 * @param selectResult
	 *            value returned on a select key, or -1 to return the cursor
	 *            offset by {@code firstRow}.
	 * @param backResult
	 *            value returned on key code -7, or -1 for none.
	 * @return the selected value, or -1 if nothing was selected.
	 */
	private int handleMenuKey(int firstRow, int lastRow, int selectResult, int backResult) {
		// The result stays -1 when no key is pending, when the key is not recognized, and for
		// movement keys. A move changes menuCursor but reports nothing selected.
		int result = -1; 

		if (view.keyPending) { 
			// Consume the pending key.
			view.keyPending = false;

			switch (view.keyCode) {
			case -5: 
			case 53: 
				if (selectResult != -1) {
					result = selectResult; 
				} else {
					// This gives the offset of the cursor from firstRow; for example, page 5 with
					// firstRow 2 returns 3.
					result = menuCursor - firstRow;
				}

				break;

			// The -6 code selects exactly as the select codes do.
			case -6: 
				if (selectResult != -1) {
					result = selectResult; 
				} else {
					result = menuCursor - firstRow;
				}

				break;

			// With backResult -1 the back key does nothing.
			case -7:
				if (backResult != -1) {
					result = backResult;
			}

				break;

			case -1: 
			case 50: 
				// The cursor never goes below firstRow or below zero, and never goes above lastRow; no
				// wrap-around occurs.
				if (menuCursor > firstRow) { 
					if (menuCursor > 0) {
						menuCursor--;
					}
				}

				break;

			// Moving down stops at lastRow. With lastRow below firstRow, as in handleMenuKey(1, 0,
			// ...), a cursor on row 1 cannot move either way.
			case -2: 
			case 56: 
				if (menuCursor < lastRow) { 
					menuCursor++;
				}

				break;
			default:
				break;
			}
		}

		return result;
	}


    /**
     * Called once per timer tick. It handles the current step's keys or match tick, which may call
     * runStep to change step, then repaints the view and stores menuCursor as lastCursor. In the
     * match step it measures the elapsed time, reads the keys, advances the simulation on the host
     * and, in link play, trades one packet.
     */
    public final void run() {

        switch (currentStep) {
            case 9:
            case 0:
                // While a worker thread is alive, the tick does nothing but repaint. When it ends,
                // matchStage chains the next worker: 3 starts worker -1 and moves to 2, and 2 runs
                // resetGame, starts worker -6 and moves to 1. Only when matchStage is 1 or lower
                // does pendingStep run.
                if (workerThread != null) {
                    if (!workerThread.isAlive()) {
                        workerThread = null;
                        if (matchStage > 1) {
                            switch (matchStage) {
                                default:
                                    break;

                                case 2:
                                    resetGame();
                                    workerThread = new Thread(new Worker(this, view, -6));
                                    workerThread.setPriority(Thread.NORM_PRIORITY);
                                    workerThread.start();
                                    matchStage = 1;
                                    break;

                                case 3:
                                    workerThread = new Thread(new Worker(this, view, -1));
                                    workerThread.setPriority(Thread.NORM_PRIORITY);
                                    workerThread.start();
                                    matchStage = 2;
                                    break;
                            }
                            // Leaves case 0/9 altogether, so runStep(pendingStep) waits until the
                            // chained worker has also finished.
                            break;
                        }
                        runStep(pendingStep);
                    }
                } else {
                    // With no worker thread at all, pendingStep is entered at once.
                    runStep(pendingStep);
                }
                break;
            case 1:
                tickCount++;
                elapsedMillis = System.currentTimeMillis() - lasttime;
                lasttime = System.currentTimeMillis();
                if (!matchOver) {

                    tickMillis = (int) elapsedMillis;
                    accumulator += tickMillis;
                    prevKeyBits = keyBits;
                    keyBits = readKeys();

                    if (view.paused) {
                        // While view.delay is positive, pause input is ignored and the delay
                        // counts down by one per tick.
                        if (view.delay == 0) {
                            // A pause set by the other device takes no local keys until that
                            // device resumes.
                            if (pausedByPeer == 0) {
                                switch (view.pausePage) {
                                    default:
                                        break;
                                    case 0:
                                        // A release of bit 4 (back) opens the quit prompt in link
                                        // play. Otherwise it saves the match by its type and
                                        // returns to the main menu through step 9.
                                        if ((keyBits & 4) == 0 && (prevKeyBits & 4) != 0) {
                                            if (linkMode) {
                                                openQuitPrompt();
                                                view.pausePage = 4;
                                            } else {
                                                if (matchType == 0) {
                                                    saveSingle();
                                                } else if (matchType == 1) {
                                                    saveLeague();
                                                }
                                                view.paused = false;
                                                view.pausePage = 0;
                                                // runStep(9) leaves no worker, so run() case 9
                                                // enters pendingStep 3 on the next tick.
                                                pendingStep = 3;
                                                clearPictures();
                                                runStep(9);
                                            }
                                        } else if ((keyBits & 8) == 0 && (prevKeyBits & 8) != 0) {
                                            // Restarting the clock here makes elapsedMillis, tickMillis and
                                            // accumulator start near zero, so the time spent
                                            // waiting is not charged to play or to matchClock.
                                            lasttime = System
                                                    .currentTimeMillis();
                                            elapsedMillis = System
                                                    .currentTimeMillis()
                                                    - lasttime;
                                            accumulator = tickMillis = (int) elapsedMillis;
                                            view.paused = false;
                                            keyBits = 0;
                                            prevKeyBits = 0;
                                            chargeTime = 0;
                                            kickPower = 0;
                                            peerKickPower = 0;
                                            peerKeyBits = 0;
                                        } else if ((keyBits & 0x10) != 0) {
                                            openOptionsMenu();
                                            view.pausePage = 3;
                                        }
                                        break;
                                    // In-match options: up and down releases move between rows 1
                                    // and 4. A back release starts a Worker with -4 and returns to
                                    // the pause menu.
                                    case 3:
                                        if ((keyBits & 0x20) == 0 && (prevKeyBits & 0x20) != 0) {
                                            menuCursor--;
                                            if (menuCursor <= 0) {
                                                menuCursor = 1;
                                            }
                                        } else if ((keyBits & 0x40) == 0 && (prevKeyBits & 0x40) != 0) {
                                            menuCursor++;
                                            if (menuCursor > 4) {
                                                menuCursor = 4;
                                            }
                                        } else if ((keyBits & 4) == 0 && (prevKeyBits & 4) != 0) {
                                            Thread thread;
                                            (thread = new Thread(new Worker(this, view, -4))).setPriority(Thread.NORM_PRIORITY);
                                            thread.start();
                                            openPauseMenu();
                                            view.pausePage = 0;
                                        } else if ((keyBits & 8) == 0 && (prevKeyBits & 8) != 0) {
                                            // Pages are 1-based, so menuCursor - 1 picks the
                                            // option. Each toggle wraps with its own modulus:
                                            // volume 0..3, vibration and turningTeam0 0..1,
                                            // controlsTeam0 0..2.
                                            switch (menuCursor - 1) {
                                                case 0:
                                                    volume = (volume + 1) % 4;
                                                    openOptionsMenu();
                                                    menuCursor = 1;
                                                    break;

                                                case 1:
                                                    vibration = (vibration + 1) % 2;
                                                    openOptionsMenu();
                                                    menuCursor = 2;
                                                    break;

                                                case 2:
                                                    turningTeam0 = (turningTeam0 + 1) % 2;
                                                    openOptionsMenu();
                                                    menuCursor = 3;
                                                    break;

                                                case 3:
                                                    controlsTeam0 = (controlsTeam0 + 1) % 3;
                                                    openOptionsMenu();
                                                    menuCursor = 4;
                                                    break;
                                            }
                                        }
                                        break;
                                    // Quit prompt: holding bit 8 confirms at once, and a back
                                    // release returns to the pause menu.
                                    case 4:
                                        if ((keyBits & 8) != 0) {
                                            link.reset();
                                            view.paused = false;
                                            view.pausePage = 0;
                                            pendingStep = 3;
                                            clearPictures();
                                            // quitStep decides where the quit leads: 9 reaches the
                                            // main menu through pendingStep 3, and 17 shows the
                                            // league fixtures.
                                            runStep(quitStep);
                                        } else if ((keyBits & 4) == 0 && (prevKeyBits & 4) != 0) {
                                            openPauseMenu();
                                            view.pausePage = 0;
                                        }
                                        break;
                                }
                            }
                        } else {
                            view.delay--;
                        }
                    } else {
                        view.pausePage = 0;
                        // A release of bit 4 during play sets paused. The check below then skips
                        // play for the rest of this tick.
                        if ((keyBits & 4) == 0 && (prevKeyBits & 4) != 0) {
                            view.paused = true;
                        }

                        if (!view.paused) {
                            // Only the host advances the clock and the physics; the joining device
                            // receives the state in readMatchPacket below.
                            if (isHost) {
                                if (bannerPhase == 0 && setPiece == 0) {
                                    // Elapsed milliseconds are scaled by the clockRates[] entry
                                    // chosen by matchLength. With 36 it takes 75,000 ms of play to
                                    // reach 2,700,000, and with 12 it takes 225,000 ms.
                                    matchClock += tickMillis * clockScale;
                                }
                                // Charging applies only while side 0 is human (board[400] 0).
                                if (board[400] == 0) {
                                    if ((keyBits & 8) != 0) {
                                        // A charge starts on a fresh press or continues while one
                                        // is building. Holding for 8 ticks reaches 240, past 220,
                                        // which fires kickPower 220 and clears the charge. With
                                        // chargeTime back at 0 and the key still down, no new
                                        // charge starts until the key is released and pressed
                                        // again.
                                        if (chargeTime != 0 || (prevKeyBits & 8) == 0) {
                                            chargeTime += 0x1e;
                                            if (chargeTime > 0xdc) {
                                                kickPower = 0xdc;
                                                chargeTime = 0;
                                            }
                                        }
                                    } else {
                                        // Runs on every tick the key is up, so kickPower is
                                        // 0 unless a charge was built. A release after one tick of
                                        // charge (30) is raised to the floor of 70.
                                        kickPower = chargeTime;
                                        if (kickPower > 0
                                                && kickPower < 0x46) {
                                            kickPower = 0x46;
                                        }
                                        chargeTime = 0;
                                    }
                                }
                                // accumulator is cleared because this tick's time went to play.
                                frameCount++;
                                accumulator = 0;
                                updatePhysics();
                                updateCamera();
                                // matchClock only grows while bannerPhase is 0, and this block sets
                                // bannerPhase to 1 the first time, so the track change happens once.
                                // Later ticks only hold matchClock at the ceiling.
                                if (matchClock >= 5400000) {
                                    if (bannerPhase == 0) {
                                        playTrack(3);
                                        breakKind = 2;
                                        bannerPhase = 1;
                                        bannerY = -512;
                                        bannerSpeed = 32;
                                        bannerKind = 0;
                                    }
                                    matchClock = 5400000;
                                }

                                // This runs after the 5,400,000 check. If one tick carries
                                // matchClock past both limits while bottomTeam is 0, this block runs
                                // last and leaves matchClock at 2,700,000, breakKind 1 and
                                // bannerKind 1. bottomTeam becomes 1, so it fires only once.
                                if (bottomTeam == 0 && matchClock >= 2700000) {
                                    playTrack(3);
                                    breakKind = 1;
                                    bannerPhase = 1;
                                    bannerY = -512;
                                    bannerSpeed = 32;
                                    bannerKind = 1;
                                    bottomTeam = 1;
                                    matchClock = 2700000;
                                }
                            }
                        } else {
                            if (accumulator >= 100) {
                                frameCount++;
                                accumulator = 0;
                            }
                            updateCamera();
                        }

                    }
                    // Each tick during a linked game trades one packet with link. The
                    // host sends writeMatchPacket and applies readInputPacket, and the other
                    // sends writeInputPacket and applies readMatchPacket. A null reply or a clear CONNECTED status
                    // bit ends in step 33.
                    if (linkMode && !matchOver) {
                        if ((link.status & Brain.CONNECTED) != 0) {
                            if (isHost) {
                                byte[] rb;
                                // writeMatchPacket also clears lastSound and lastEvent once they
                                // are in the packet.
                                if ((rb = link.exchange(writeMatchPacket())) == null) {
                                    clearPictures();
                                    runStep(33);
                                } else {
                                    readInputPacket(rb);
                                }
                            } else {
                                // The joining device charges its own kick in larger steps: 70 a
                                // tick, firing 200 once the charge passes 200, and a release from
                                // 1 to 89 is raised to 90. One tick of charge sends 90 and two
                                // send 140.
                                if ((keyBits & 8) != 0) {
                                    if (chargeTime != 0 || (prevKeyBits & 8) == 0) {
                                        chargeTime += 70;
                                        if (chargeTime > 0xc8) {
                                            kickPower = 200;
                                            chargeTime = 0;
                                        }
                                    }
                                } else {
                                    kickPower = chargeTime;
                                    if (kickPower > 0
                                            && kickPower < 90) {
                                        kickPower = 90;
                                    }
                                    chargeTime = 0;
                                }
                                byte[] rb;
                                if ((rb = link.exchange(writeInputPacket())) == null) {
                                    clearPictures();
                                    runStep(33);
                                } else {
                                    readMatchPacket(rb);
                                }
                            }
                        } else {
                            runStep(33);
                            // Leaves run's switch early, skipping the matchOver check below.
                            break;
                        }
                    }
                }
                // matchOver may have been set during this tick
                if (matchOver) {
                    if (linkMode) {
                        // ownSide chooses which of board[390] and board[391] counts as this side.
                        // mirrored swaps them.
                        int ownSide = !mirrored ? 0 : 1;
                        // board[390] and board[391] are the goals of sides 0 and 1.
                        int ownGoals = board[390 + ownSide];
                        int otherGoals = board[390 + (1 - ownSide)];
                        // The addLinkResult triple gets its single 1 in the first slot when this
                        // side's value is higher, the third on a tie and the second otherwise.
                        if (ownGoals > otherGoals) {
                            addLinkResult(1, 0, 0);
                        } else if (ownGoals == otherGoals) {
                            addLinkResult(0, 0, 1);
                        } else {
                            addLinkResult(0, 1, 0);
                        }
                        // saveOptions stores the updated summary row along with the other options.
                        saveOptions();
                        pendingStep = 2;
                        clearPictures();
                        matchStage = 0;
                        // For a link match (matchType 2) simulateRound changes nothing; it is
                        // called here as on the other path.
                        simulateRound();
                        // The host still owes a final exchange, made in step 44,
                        // before step 37.
                        if (isHost) {
                            runStep(44);
                            break;
                        } else {
                            runStep(37);
                        }
                    } else {
                        pendingStep = 2;
                        clearPictures();
                        matchStage = 0;
                        simulateRound();
                        // Single and league results go to step 23, after simulateRound has
                        // recorded a league round.
                        runStep(23);
                    }
                }
                break;
            case 2:
                // Leaves this step when the deadline passes or the view raises splashSkipped; splashSkipped
                // is cleared first.
                if (System.currentTimeMillis() > deadline
                        || view.splashSkipped != 0) {
                    view.splashSkipped = 0;
                    runStep(3);
                }
                break;
            case 3:
                {
                    int result;
                    // With a save, rows run 0 to 4 and row 0 gives result 0. Without one firstRow
                    // is -1, so cursor 0 returns 0 - (-1) = 1, the same result as row 1 with a
                    // save.
                    if ((singleSave | leagueSave) > 0) {
                        result = handleMenuKey(0, 4, -1, 5);
                    } else {
                        result = handleMenuKey(-1, 3, -1, 5);
                    }
                    switch (result) {
                        case 1:
                            runStep(4);
                            break;

                        case 2:
                            runStep(5);
                            break;

                        case 3:
                            runStep(6);
                            break;

                        case 4:
                            runStep(25);
                            break;

                        case 0:
                            runStep(0x18);
                            break;

                        case 5:
                            // Result 5 can only come from the back key.
                            MainMidlet.instance.exit();
                            break;
                    }
                    break;
                }

            case 4:
                // Rows 1 to 3 give results 0 to 2 and back gives 3. Each mode draws fresh teams
                // with prepareGame first.
                switch (handleMenuKey(1, 3, -1, 3)) {
                    case 0:
                        prepareGame();
                        if (singleSave > 0) {
                            runStep(45);
                            break;
                        }
                        runStep(10);
                        break;

                    case 1:
                        prepareGame();
                        if (leagueSave > 0) {
                            runStep(16);
                            break;
                        }
                        runStep(13);
                        break;

                    case 2:
                        prepareGame();
                        runStep(29);
                        break;

                    case 3:
                        runStep(3);
                        break;
                }

                break;

            case 5:
                // Rows 1 to 6 toggle one option each. Back (result 6) starts a Worker with -4 and
                // returns to the main menu.
                switch (handleMenuKey(1, 6, -1, 6)) {
                    case 0:
                        // Each toggle wraps: volume 0..3, vibration and turning 0..1, aiLevel,
                        // controls and matchLength 0..2.
                        volume = (volume + 1) % 4;
                        // menuCursor is assigned after runStep(5), so the page set here is what
                        // the next tick sees, whatever runStep(5) leaves behind.
                        runStep(5);
                        menuCursor = 1;
                        break;

                    case 1:
                        vibration = (vibration + 1) % 2;
                        runStep(5);
                        menuCursor = 2;
                        break;

                    case 2:
                        aiLevel = (aiLevel + 1) % 3;
                        runStep(5);
                        menuCursor = 3;
                        break;

                    case 3:
                        turningTeam0 = (turningTeam0 + 1) % 2;
                        runStep(5);
                        menuCursor = 4;
                        break;

                    case 4:
                        controlsTeam0 = (controlsTeam0 + 1) % 3;
                        runStep(5);
                        menuCursor = 5;
                        break;

                    case 5:
                        matchLength = (matchLength + 1) % 3;
                        runStep(5);
                        menuCursor = 6;
                        break;

                    case 6:
                        {
                            Thread thread;
                            (thread = new Thread(new Worker(this, view, -4))).setPriority(Thread.NORM_PRIORITY);
                            thread.start();
                            runStep(3);
                            break;
                        }
                }
                break;

            case 6:
                if (view.confirmed) {
                    // The cursor scrolls from 0 to the number of hidden message lines; back (-3)
                    // returns to the main menu.
                    switch (handleMenuKey(0,
                            view.messageLineCount() - view.visibleMessageLines(), -2, -3)) {
                        case -3:
                            runStep(3);
                            break;

                        case -2:
                            if (view.allowConfirm) {
                                view.confirmed = true;
                            }
                            break;

                    }
                }
                break;

            // Starts a single match at once: step 0 runs the worker, then pendingStep 1 starts
            // play.
            case 8:
                quitStep = 9;
                pendingStep = 1;
                runStep(0);
                break;

            case 10:
                // Row 1 opens the formation screen, rows 2 and 3 the team lists for sides 0 and 1,
                // and back returns to the mode menu.
                switch (handleMenuKey(1, 3, -1, 3)) {
                    case 0:
                        quitStep = 9;
                        pendingStep = 1;
                        formationDoneStep = 26;
                        cancelStep = 10;
                        // The formation screen starts from the last single-match formation.
                        board[388] = friendlyFormation;
                        runStep(12);
                        break;

                    case 1:
                        // pickSide 0 with step 28 chooses board[406], and pickSide 1 with step 27
                        // chooses board[407]; both lists come back to step 10.
                        pickSide = 0;
                        cancelStep = 10;
                        pendingStep = 10;
                        runStep(28);
                        break;

                    case 2:
                        pickSide = 1;
                        cancelStep = 10;
                        pendingStep = 10;
                        runStep(27);
                        break;

                    case 3:
                        runStep(4);
                        break;

                }
                break;

            case 11:
                // In link mode a dropped connection leads to step 33; otherwise control continues
                // into the list handling shared with steps 27 and 28.
                if (linkMode && (link.status & Brain.CONNECTED) == 0) {
                    runStep(33);
                    break;
                }
            case 27:
            case 28:
                // Back returns -2, which leads to cancelStep; a select returns the 0-based row.
                listChoice = handleMenuKey(1, view.optionCount() - 1, -1, -2);
                // lastCursor holds last tick's page, so the selection is pushed to the view only when
                // the page has changed.
                if (menuCursor - 1 >= 0 && lastCursor != menuCursor) {
                    view.setSelection(advanceIndex(menuCursor - 1));
                }
                if (listChoice == -2) {
                    runStep(cancelStep);
                    break;
                }
                if (listChoice >= 0) {
                    // Outside link mode the stored value goes through advanceIndex into the slot
                    // picked by pickSide. In link mode the raw listChoice goes to 406 or 407, depending
                    // on which side this is.
                    if (!linkMode) {
                        board[406 + pickSide] = advanceIndex(listChoice);
                    }
                    runStep(pendingStep);
                    if (linkMode) {
                        if (isHost) {
                            board[406] = listChoice;
                        } else {
                            board[407] = listChoice;
                        }
                        // runStep(pendingStep) runs a second time after the choice is sent, and pending
                        // is then cleared.
                        requestResponse(34, (byte) listChoice);
                        runStep(pendingStep);
                        link.pending = 0;
                    }
                }
                break;

            case 12:
                {
                    boolean pageLeft = false;
                    if (linkMode && (link.status & Brain.CONNECTED) == 0) {
                        runStep(33);
                        break;
                    }
                    // Select returns -2 and back -3, so neither can be mistaken for a row.
                    int result = handleMenuKey(1, 3, -2, -3);

                    // Row 1 gives formation 0 and row 3 formation 2. It is written on every tick,
                    // so the value follows the cursor.
                    board[388] = (menuCursor - 1) % 3;
                    if (result == -3) {
                        pageLeft = true;
                        runStep(cancelStep);
                    } else if (result == -2) {
                        pageLeft = true;
                        // Records step 12 as the place step 26 returns to when cancelled outside
                        // link mode.
                        kickoffCancelStep = 12;
                        if (linkMode && !isHost) {
                            // The joiner's own side is 1; step 35 may put the host's formation
                            // in board[388].
                            board[389] = board[388];
                        }
                        runStep(formationDoneStep);
                    }
                    if (pageLeft) {
                        // cancelStep also chooses which saved selection takes the result:
                        // friendlyFormation when entered from step 10, leagueAndLinkFormation from every other entry.
                        if (cancelStep == 10) {
                            friendlyFormation = board[388];
                        } else {
                            leagueAndLinkFormation = board[388];
                        }
                        Thread thread;
                        (thread = new Thread(new Worker(this, view, -4))).setPriority(Thread.NORM_PRIORITY);
                        thread.start();
                    }
                    break;
                }

            case 13:
                // Row 1 starts a new season, row 2 opens the team list (which returns here), and
                // back returns to the mode menu.
                switch (handleMenuKey(1, 2, -1, 2)) {
                    case 0:
                        // Slots 1..33 are emptied and slot 0 takes the user's team, so the user's
                        // team is always league slot 0.
                        for (int i = 1; i < 34; i++) {
                            board[i + 408] = -1;
                        }
                        board[408] = board[406];

                        for (int i = 0; i < 34; i++) {
                            if (i < LEAGUE_TEAMS) {
                                // Only for i below 8: 16 board entries from 442 and 8 goalsConceded
                                // entries are cleared, and the table lists the slots in order.
                                board[442 + (i << 1)] = 0; // 442=0x1BA
                                board[442 + ((i << 1) + 1)] = 0;
                                goalsConceded[i] = 0;
                                board[474 + i] = i;
                            }
                            // Every other team goes to a random empty slot: the draw 1..33 probes
                            // forward, wrapping through 0, until it meets -1. Slot 0 is taken and
                            // exactly 33 slots are empty for the 33 other teams, so the probe
                            // always ends.
                            if (i != board[406]) {
                                int j = (random.nextInt() & 0x7fffffff)
                                        % 33 + 1;
                                while (board[j + 408] != -1) {
                                    j = (j + 1) % 34;
                                }
                                board[j + 408] = i;
                            }
                        }

                        // -1 marks the start of a season; step 15 then shows round 1 and quitStep
                        // becomes 9.
                        leagueRound = -1;
                        mirrored = false;
                        clockScale = clockRates[matchLength];
                        matchType = 1;
                        // board[409] is slot 1's team; step 15 overwrites board[407] with the
                        // fixture's opponent.
                        board[407] = board[409];
                        returnState = 13;
                        runStep(15);
                        workerThread = new Thread(new Worker(this, view, -2));
                        workerThread.setPriority(Thread.NORM_PRIORITY);
                        workerThread.start();
                        break;
                    case 1:
                        pickSide = 0;
                        pendingStep = 13;
                        cancelStep = 13;
                        // 34 is no team number, so the list in step 11 leaves no team out.
                        board[407] = 34;
                        runStep(11);
                        break;

                    case 2:
                        runStep(4);
                        break;
                }
                break;

            case 15:
                // handleMenuKey(1, 0, 0, 1) gives 0 on select and 1 on back and keeps the cursor
                // still; several confirmation steps use this form.
                switch (handleMenuKey(1, 0, 0, 1)) {
                    case 0:
                        // leagueRound -1 is set when a new run starts in step 13, and it chooses
                        // quitStep 9 over 17.
                        quitStep = leagueRound == -1 ? 9 : 17;
                        pendingStep = 1;
                        formationDoneStep = 26;
                        cancelStep = 15;
                        board[388] = leagueAndLinkFormation;
                        runStep(12);
                        break;

                    case 1:
                        runStep(returnState);
                        break;

                }
                break;

            case 16:
                // Here select gives 1 (delete the save and start a new season) and back gives 0
                // (main menu).
                switch (handleMenuKey(1, 0, 1, 0)) {
                    case 0:
                        runStep(3);
                        break;

                    case 1:
                        leagueSave = 0;
                        clearLeagueRecord();
                        runStep(13);
                        break;
                }
                break;

            case 17:
                // Select shows the table in step 18; back returns to the mode menu through step 9.
                switch (handleMenuKey(1, 0, 0, 1)) {
                    case 0:
                        runStep(18);
                        break;

                    case 1:
                        pendingStep = 4;
                        runStep(9);
                        break;

                }
                break;

            case 18:
            case 19:
                switch (handleMenuKey(0, 7, 0, 1)) {
                    case 0:
                        // After the seventh round the season ends: leaguePosition becomes the
                        // user's row in the sorted table, and a record is tried.
                        if (leagueRound == 6) {
                            leaguePosition = 0;
                            // The user's team is in slot 0, and slot 0 is one of the eight table
                            // rows, so the loop finds it.
                            while (board[408 + board[474 + leaguePosition]] != board[406]) {
                                leaguePosition++;
                            }
                            // board[442] and board[443] are slot 0's points and goals scored, and
                            // goalsConceded[0] its goals against; the position is stored counting
                            // from 1.
                            newRecordIndex = insertEntry(leaguePosition + 1, board[442],
                                    board[443], goalsConceded[0], board[406]);
                            saveOptions();
                            clearLeagueRecord();
                            runStep(20);
                        } else {
                            returnState = 18;
                            runStep(15);
                        }
                        break;

                    case 1:
                        runStep(3);
                        break;

                }
                break;

            case 20:
                if (view.confirmed) {
                    view.confirmed = false;
                    // newRecordIndex -1 means no record row changed, so the record table is
                    // skipped.
                    if (newRecordIndex != -1) {
                        Thread thread;
                        (thread = new Thread(new Worker(this, view, -4))).setPriority(Thread.NORM_PRIORITY);
                        thread.start();
                        runStep(43);
                    } else {
                        pendingStep = 2;
                        runStep(9);
                    }
                }
                break;

            case 21:
                // Polls the worker that loads a save; nothing happens until it has ended.
                if (!workerThread.isAlive()) {
                    workerThread = null;
                    // A failed load clears leagueSave and shows step 22, which deletes the league
                    // store's record.
                    if (loadFailed) {
                        leagueSave = 0;
                        runStep(22);
                    } else if (matchStage > 1) {
                        switch (matchStage) {
                            case 2:
                                resetGame();
                                workerThread = new Thread(new Worker(this, view, -3));
                                workerThread.setPriority(Thread.NORM_PRIORITY);
                                workerThread.start();
                                quitStep = leagueRound == -1 ? 9 : 17;
                                pendingStep = 1;
                                break;

                            case 3:
                                workerThread = new Thread(new Worker(this, view, -1));
                                workerThread.setPriority(Thread.NORM_PRIORITY);
                                workerThread.start();
                                matchStage = 2;
                                break;
                        }
                    } else {
                        // A league load with no match to resume marks the league save as present.
                        leagueSave = 1;
                        // A season saved after its seventh round goes back to its final table,
                        // where Continue ends it.
                        runStep(leagueRound == 6 ? 18 : pendingStep);
                    }
                }
                break;

            case 22:
                if (view.confirmed) {
                    view.confirmed = false;
                    pendingStep = 2;
                    runStep(9);
                }
                break;

            case 23:
            case 37:
                // Select goes on to the fixtures (step 17) after a league match and does nothing
                // otherwise. Back returns through step 9 to the main menu and ends any link.
                switch (handleMenuKey(1, 0, 0, 1)) {
                    case 0:
                        if (matchType == 1) {
                            runStep(17);
                        }
                        break;

                    case 1:
                        pendingStep = 3;
                        runStep(9);
                        if (linkMode) {
                            link.reset();
                            isHost = true;
                            linkMode = false;
                        }
                        break;

                }
                break;

            case 24:
                // The rows follow step 24's list, so row 1 (result 0) is the single save when
                // singleSave is 1 and the league save otherwise.
                switch (handleMenuKey(1, view.optionCount() - 1, -1, 2)) {
                    case 0:
                        if (singleSave == 0) {
                            // A Worker with -3 is started, and step 21 waits for it with
                            // pendingStep 15, the next fixture.
                            workerThread = new Thread(new Worker(this, view, -3));
                            workerThread.setPriority(Thread.NORM_PRIORITY);
                            workerThread.start();
                            pendingStep = 15;
                            returnState = 18;
                            runStep(21);
                        } else {
                            quitStep = 9;
                            pendingStep = 1;
                            // matchStage 3 makes case 0 chain workers -1 and then -6 before its
                            // pendingStep runs.
                            matchStage = 3;
                            runStep(0);
                        }
                        break;

                    case 1:
                        workerThread = new Thread(new Worker(this, view, -3));
                        workerThread.setPriority(Thread.NORM_PRIORITY);
                        workerThread.start();
                        pendingStep = 15;
                        returnState = 18;
                        runStep(21);
                        break;

                    case 2:
                        runStep(3);
                        break;

                }
                break;

            case 25:
                switch (handleMenuKey(1, 2, -1, 2)) {
                    case 0:
                        runStep(39);
                        break;

                    case 1:
                        runStep(41);
                        break;

                    case 2:
                        runStep(3);
                        break;
                }
                break;

            case 26:
                // A value of -1 sends nothing and only checks for the other device's answer. When
                // that answer is 1, this device sends 1 as well and starts the match.
                if (linkMode && requestResponse(26, (byte) -1)) {
                    requestResponse(26, (byte) 1);
                    quitStep = 9;
                    pendingStep = 1;
                    runStep(0);
                }
                switch (handleMenuKey(1, 0, 0, 1)) {
                    case 0:
                        // In link mode select only sends 1; the match starts when the other
                        // device's 1 arrives in the check above.
                        if (linkMode) {
                            requestResponse(26, (byte) 1);
                        } else {
                            quitStep = 9;
                            pendingStep = 1;
                            runStep(0);
                        }
                        break;

                    case 1:
                        if (linkMode) {
                            runStep(33);
                        } else {
                            runStep(kickoffCancelStep);
                        }
                        break;

                }
                break;

            case 29:
                // Row 1 hosts (step 31), row 2 searches (step 30), and back returns to the mode
                // menu.
                switch (handleMenuKey(1, 2, -1, 2)) {
                    case 0:
                        runStep(31);
                        break;

                    case 1:
                        runStep(30);
                        break;

                    case 2:
                        runStep(4);
                        break;
                }
                break;

            case 30:
                if (searching && link.status == 0) {
                    runStep(32);
                    searching = false;
                } else {
                    // handleMenuKey(0, 0, -2, 0) gives 0 on back, which cancels the search and
                    // drops the Brain; select gives -2 and is ignored.
                    switch (handleMenuKey(0, 0, -2, 0)) {
                        case 0:
                            link.reset();
                            searching = false;
                            linkMode = false;
                            link = null;
                            runStep(29);
                            break;
                    }
                }
                break;

            case 31:
                // Once connected, the host goes to the team list, and its choice leads to step 34.
                if ((link.status & Brain.CONNECTED) != 0) {
                    pendingStep = 34;
                    cancelStep = 33;
                    runStep(11);
                } else {
                    // Status 0 without a connection ends the attempt. linkFailure 1 makes step 29
                    // go straight to step 46 next time.
                    if (link.status == 0) {
                        runStep(46);
                        link = null;
                        linkFailure = 1;
                        break;
                    }
                    switch (handleMenuKey(0, 0, -2, 0)) {
                        case 0:
                            link.reset();
                            runStep(29);
                            linkMode = false;
                            break;
                    }
                }
                break;

            case 32:
                // Select (0) connects to the highlighted device, or searches again when none were
                // found; back (1) returns to the link menu.
                switch (handleMenuKey(1, view.optionCount() - 1, 0, 1)) {
                    case 0:
                        if (gamesFound) {
                            // menuCursor is 1-based, hence the -1. On success isHost becomes
                            // false, which puts this side on the writeInputPacket/readMatchPacket side of the
                            // exchange.
                            if (link.connect(false, link.deviceAt(menuCursor - 1))) {
                                runStep(42);
                                isHost = false;
                                link.stopInquiry();
                                link.release();
                            } else {
                                runStep(33);
                            }
                        } else {
                            runStep(30);
                        }
                        break;

                    case 1:
                        runStep(29);
                        break;

                }
                break;

            case 33:
                // Back (0) returns to the mode menu.
                switch (handleMenuKey(1, 2, -1, 0)) {
                    case 0:
                        runStep(4);
                        break;

                }
                break;

            case 34:
                // Waits for the other device's team choice; once it has arrived, this device sends
                // its own listChoice and moves to step 36.
                if (requestResponse(34, (byte) -1)) {
                    requestResponse(34, (byte) listChoice);
                    runStep(36);
                } else {
                    switch (handleMenuKey(0, 0, -2, 0)) {
                        case 0:
                            runStep(33);
                            break;

                    }
                }
                break;

            case 35:
                // Waits for the other device's formation, then sends this device's own: board[388]
                // on the host, board[389] on the joiner.
                if (requestResponse(35, (byte) -1)) {
                    requestResponse(35, (byte) board[isHost ? 388 : 389]);
                    // matchType 2 marks a link match, so simulateRound leaves league and single
                    // saves alone.
                    clockScale = clockRates[matchLength];
                    matchType = 2;
                    runStep(26);
                    pendingStep = 1;
                    kickoffCancelStep = 33;
                } else {
                    // Back (0) ends the link. Select (-2) sets up the kickoff and goes on to step
                    // 26 only outside link mode.
                    switch (handleMenuKey(0, 0, -2, 0)) {
                        case 0:
                            runStep(33);
                            break;

                        case -2:
                            pendingStep = 1;
                            kickoffCancelStep = 33;
                            if (!linkMode) {
                                runStep(26);
                            }
                            break;
                    }
                }
                break;

            case 36:
                // Equivalent to testing that the CONNECTED bit is clear.
                if ((link.status & Brain.CONNECTED) != Brain.CONNECTED) {
                    runStep(33);
                    break;
                }
                switch (handleMenuKey(1, 0, 0, 1)) {
                    case 0:
                        quitStep = leagueRound == -1 ? 9 : 17;
                        pendingStep = 1;
                        formationDoneStep = 35;
                        cancelStep = 36;
                        board[388] = leagueAndLinkFormation;
                        runStep(12);
                        break;

                    case 1:
                        runStep(33);
                        break;
                }
                break;

            case 38:
                // Select opens the team list for the link; back returns to the main menu.
                switch (handleMenuKey(1, 1, 0, 1)) {
                    case 0:
                        cancelStep = 33;
                        pendingStep = 34;
                        runStep(11);
                        break;

                    case 1:
                        runStep(3);
                        break;

                }
                break;

            case 39:
                // Rows 1 to recordRows are record rows, and the page is redrawn whenever the
                // cursor has moved; back gives 2, which returns to the records menu.
                listChoice = handleMenuKey(1, recordRows, -1, 2);
                if (menuCursor - 1 >= 0 && lastCursor != menuCursor) {
                    showRecordPage();
                }
                if (listChoice == 2) {
                    runStep(25);
                    break;
                }
                break;

            case 41:
                // Only back (2) leaves; select gives -2 and is ignored.
                switch (handleMenuKey(0, 0, -2, 2)) {
                    case 2:
                        runStep(25);
                        break;

                    default:
                        break;
                }
                break;

            case 42:
                // Connected: go to the team list, whose choice then leads to step 34.
                if ((link.status & Brain.CONNECTED) != 0) {
                    pendingStep = 34;
                    runStep(11);
                    cancelStep = 33;
                } else if (link.dialFailed()) {
                    runStep(33);
                } else {
                    // The attempt ended without a connection. With no devices known it leads to
                    // step 46 and linkFailure 4, otherwise to step 33; the Brain is dropped in
                    // both cases.
                    if (link.status == 0) {
                        if (link.deviceCount == 0) {
                            runStep(46);
                            linkFailure = 4;
                        } else {
                            runStep(33);
                        }
                        link = null;
                        break;
                    }
                }
                // Back (0) cancels the join and returns to the link menu.
                switch (handleMenuKey(1, 1, -2, 0)) {
                    case 0:
                        link.reset();
                        runStep(29);
                        break;

                }
                break;

            case 43:
                if (view.confirmed) {
                    view.confirmed = false;
                    pendingStep = 39;
                    runStep(9);
                }
                break;

            case 44:
                {
                    byte[] rb;
                    if ((rb = link.exchange(writeMatchPacket())) == null) {
                        runStep(37);
                    } else {
                        readInputPacket(rb);
                    }
                    // peerMatchOver is checked even after a successful exchange, so step 37 can be entered
                    // twice in one tick.
                    if (peerMatchOver) {
                        runStep(37);
                    }
                    break;
                }

            case 45:
                // Select goes on to the single setup in step 10, which deletes the save on entry;
                // back returns to the main menu.
                switch (handleMenuKey(1, 0, 0, 1)) {
                    case 0:
                        runStep(10);
                        break;

                    case 1:
                        runStep(3);
                        break;

                }
                break;

            case 46:
                // Back (0) returns to the mode menu.
                switch (handleMenuKey(1, 0, -1, 0)) {
                    case 0:
                        runStep(4);
                        break;

                }
                break;

        }
        // Repainting after the step's handling shows any screen that runStep has just built.
        view.repaint();
        view.serviceRepaints();
        // Only when setPiece is nonzero: a goal aim (aimKind 1) is cleared, in slot 1 on the
        // joining side and in slot 0 on the host.
        if (setPiece != 0) {
            // The local side is slot 1 on the joining device and slot 0 on the host.
            if (!isHost) {
                if (aimKind[1] == 1) {
                    aimKind[1] = 0;
                }
            } else if (aimKind[0] == 1) {
                aimKind[0] = 0;
            }
        }

        lastCursor = menuCursor;
        System.gc();
    }


	/**
	 * Deletes the league save: first the flag, then the first record of the league store.
	 * saveLeague deletes that record before it adds a new one, and every failure here is ignored.
	 */
	private void clearLeagueRecord() {
		leagueSave = 0;
		try {
			RecordStore store = RecordStore.openRecordStore("league", true);
			RecordEnumeration enum1 = store.enumerateRecords(null,
					null, false);
			if (enum1.numRecords() != 0) {
				store.deleteRecord(enum1.nextRecordId());
			}
			enum1.destroy();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}


	/**
	 * Replaces the options record: a boolean, eight ints, then every recordTable int in order,
	 * which loadOptions reads back the same way. With recordRows 5 and colCount 5 that is 1 + 8 ×
	 * 4 + 28 × 4 = 145 bytes.
	 */
	public final void saveOptions() {
		try {
			RecordStore store = RecordStore.openRecordStore("options",
					true);
			RecordEnumeration enum1 = store.enumerateRecords(null,
					null, false);
			if (enum1.numRecords() != 0) {
				store.deleteRecord(enum1.nextRecordId());
			}
			enum1.destroy();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(soundEnabled);
			dos.writeInt(volume);
			dos.writeInt(friendlyFormation);
			dos.writeInt(leagueAndLinkFormation);
			dos.writeInt(aiLevel);
			dos.writeInt(vibration);
			dos.writeInt(turningTeam0);
			dos.writeInt(controlsTeam0);
			dos.writeInt(matchLength);
			for (int i = 0; i < recordRows * colCount + 3; i++) {
				dos.writeInt(recordTable[i]);
			}
			byte bytes[] = baos.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			baos.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}


	/**
	 * Reads the first options record. Opening without create throws when the store is missing, and
	 * nextRecord throws on an empty store; both end in the catch.
	 */
	private void loadOptions() {
		try {
			RecordStore store = RecordStore.openRecordStore("options",
					false);
			RecordEnumeration enum1 = store.enumerateRecords(null,
					null, false);
			byte bytes[] = enum1.nextRecord();
			enum1.destroy();
			store.closeRecordStore();

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			soundEnabled = dis.readBoolean();
			volume = dis.readInt();
			friendlyFormation = dis.readInt();
			leagueAndLinkFormation = dis.readInt();
			aiLevel = dis.readInt();
			vibration = dis.readInt();
			turningTeam0 = dis.readInt();
			controlsTeam0 = dis.readInt();
			matchLength = dis.readInt();
			// Must read exactly as many ints as saveOptions wrote, so recordRows and colCount must
			// hold the same values at load as they did at save.
			for (int i = 0; i < recordRows * colCount + 3; i++) {
				recordTable[i] = dis.readInt();
			}
			bais.close();
			loadFailed = false;
		} catch (Exception e) {
			// Defaults cover only the scalar options, and recordTable keeps whatever it held before.
			soundEnabled = true;
			volume = 0;
			friendlyFormation = 0;
			leagueAndLinkFormation = 0;
			aiLevel = 1;
			vibration = 1;
			turningTeam0 = 0;
			controlsTeam0 = 1;
			matchLength = 1;
			// loadFailed ends true when no stored options were read and false after a full load.
			loadFailed = true;
		}
	}


	/**
	 * Replaces the league record with the season: 13 header ints and a boolean, six ints for each
	 * of the eight slots and, while a match is in progress, the 305-int match block that readMatch
	 * reads. leagueSave is set only when the record was added.
	 */
	public final void saveLeague() {
		try {
			RecordStore store = RecordStore.openRecordStore("league",
					true);
			RecordEnumeration enum1 = store.enumerateRecords(null,
					null, false);
			if (enum1.numRecords() != 0) {
				store.deleteRecord(enum1.nextRecordId());
			}
			enum1.destroy();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(firstKickoffTeam);
			// The match block further down is written only when matchStage > 0. loadLeague reads the
			// fields in this exact order, so any change here must be made there too.
			dos.writeInt(matchStage);
			dos.writeInt(clockScale);
			dos.writeInt(aiLevel);
			dos.writeBoolean(mirrored);
			dos.writeInt(leagueRound);
			dos.writeInt(average);
			dos.writeInt(leaguePosition);
			dos.writeInt(board[406]);
			dos.writeInt(board[407]);
			dos.writeInt(board[388]);
			dos.writeInt(board[389]);
			dos.writeInt(board[400]);
			dos.writeInt(board[401]);
			// Per slot: team, goals this round, table order, points, goals scored and goals
			// conceded.
			for (int i = 0; i < LEAGUE_TEAMS; i++) {
				dos.writeInt(board[408 + i]);
				dos.writeInt(board[458 + i]);
				dos.writeInt(board[474 + i]);
				dos.writeInt(board[442 + (i << 1)]);
				dos.writeInt(board[442 + (i << 1) + 1]);
				dos.writeInt(goalsConceded[i]);
			}
			if (matchStage > 0) {
				dos.writeInt(board[390]);
				dos.writeInt(board[391]);
				dos.writeInt(matchClock);
				dos.writeInt(setPiece);
				dos.writeInt(bottomTeam);
				dos.writeInt(bannerY);
				dos.writeInt(bannerSpeed);
				dos.writeInt(bannerPhase);
				dos.writeInt(breakKind);
				dos.writeInt(bannerKind);
				dos.writeInt(ballX);
				dos.writeInt(ballY);
				dos.writeInt(ballHeight);
				dos.writeInt(ballSpeedZ);
				dos.writeInt(ballSpeedX);
				dos.writeInt(ballSpeedY);
				dos.writeInt(ballEnd);
				dos.writeInt(defendingTeam);
				dos.writeInt(ballFlank);
				dos.writeInt(aimKind[0]);
				dos.writeInt(aimKind[1]);
				dos.writeInt(aimAngle[0]);
				dos.writeInt(aimAngle[1]);
				dos.writeInt(throwInTeam);
				dos.writeInt(cornerTeam);
				dos.writeInt(freeKickTeam);
				dos.writeInt(scoringTeam);
				dos.writeInt(freeKickTicks);
				dos.writeInt(ballOwner);
				dos.writeInt(lastTouchTeam);
				dos.writeInt(board[384]);
				dos.writeInt(board[385]);
				dos.writeInt(board[392]);
				dos.writeInt(board[393]);
				dos.writeInt(board[394]);
				dos.writeInt(board[395]);
				dos.writeInt(settledCount);
				dos.writeInt(kickoffStep);
				dos.writeInt(kickoffDelay);
				dos.writeInt(ownGoal);
				dos.writeInt(quitStep);
				// Twelve columns at stride 32, rows 0 to PLAYER_COUNT - 1 each, written row by row. The
				// reader must keep the same interleaving.
				for (int i = 0; i < PLAYER_COUNT; i++) {
					dos.writeInt(board[i]);
					dos.writeInt(board[32 + i]);
					dos.writeInt(board[64 + i]);
					dos.writeInt(board[96 + i]);
					dos.writeInt(board[128 + i]);
					dos.writeInt(board[160 + i]);
					dos.writeInt(board[192 + i]);
					dos.writeInt(board[224 + i]);
					dos.writeInt(board[256 + i]);
					dos.writeInt(board[288 + i]);
					dos.writeInt(board[320 + i]);
					dos.writeInt(board[352 + i]);
				}
			}
			byte bytes[] = baos.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			baos.close();
			store.closeRecordStore();
			leagueSave = 1;
		} catch (Exception e) {
		}
	}


	/**
	 * Reads back the fields saveLeague wrote, in the same order, then clears input and charge
	 * state so that no key or kick carries over into the loaded game.
	 */
	public final void loadLeague() {
		try {
			// A missing store or empty enumeration throws, which leaves loadFailed true.
			RecordStore store = RecordStore.openRecordStore("league",
					false);
			RecordEnumeration enum1 = store.enumerateRecords(null,
					null, false);
			byte bytes[] = enum1.nextRecord();
			enum1.destroy();
			store.closeRecordStore();

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			// Kept before the read so that the saved and current matchStage can be compared below.
			int prevMatchStage = matchStage;
			firstKickoffTeam = dis.readInt();
			matchStage = dis.readInt();
			clockScale = dis.readInt();
			aiLevel = dis.readInt();
			mirrored = dis.readBoolean();
			leagueRound = dis.readInt();
			average = dis.readInt();
			leaguePosition = dis.readInt();
			board[406] = dis.readInt();
			board[407] = dis.readInt();
			board[388] = dis.readInt();
			board[389] = dis.readInt();
			board[400] = dis.readInt();
			board[401] = dis.readInt();
			for (int i = 0; i < LEAGUE_TEAMS; i++) {
				board[408 + i] = dis.readInt();
				board[458 + i] = dis.readInt();
				board[474 + i] = dis.readInt();
				board[442 + (i << 1)] = dis.readInt();
				board[442 + (i << 1) + 1] = dis.readInt();
				goalsConceded[i] = dis.readInt();
			}
			// No match is in memory but the saved league has one, so matchStage becomes 3 and the saved match
			// block is left unread. When both are in progress, matchStage becomes 1 and the block is
			// read. A saved matchStage of 0 stays 0.
			if (prevMatchStage == 0 && matchStage > 0) {
				matchStage = 3;
			} else if (prevMatchStage > 0 && matchStage > 0) {
				matchStage = 1;
				readMatch(dis);
			}
			matchType = 1;
			accumulator = 0;
			chargeTime = 0;
			idleTimers[0] = 0;
			idleTimers[1] = 0;
			kickPower = 0;
			keyBits = 0;
			prevKeyBits = 0;
			bais.close();
			loadFailed = false;
		} catch (Exception e) {
			loadFailed = true;
		}
	}


	// The match block that saveLeague and saveSingle both write, in their order.
	private void readMatch(DataInputStream dis) throws IOException {
		// Reads 41 ints and then 22 rows of 12, 305 ints in all. A shorter record throws
		// EOFException into the caller's catch, which sets loadFailed.
		board[390] = dis.readInt();
		board[391] = dis.readInt();
		matchClock = dis.readInt();
		setPiece = dis.readInt();
		bottomTeam = dis.readInt();
		bannerY = dis.readInt();
		bannerSpeed = dis.readInt();
		bannerPhase = dis.readInt();
		breakKind = dis.readInt();
		bannerKind = dis.readInt();
		ballX = dis.readInt();
		ballY = dis.readInt();
		ballHeight = dis.readInt();
		ballSpeedZ = dis.readInt();
		ballSpeedX = dis.readInt();
		ballSpeedY = dis.readInt();
		ballEnd = dis.readInt();
		defendingTeam = dis.readInt();
		ballFlank = dis.readInt();
		aimKind[0] = dis.readInt();
		aimKind[1] = dis.readInt();
		aimAngle[0] = dis.readInt();
		aimAngle[1] = dis.readInt();
		throwInTeam = dis.readInt();
		cornerTeam = dis.readInt();
		freeKickTeam = dis.readInt();
		scoringTeam = dis.readInt();
		freeKickTicks = dis.readInt();
		ballOwner = dis.readInt();
		lastTouchTeam = dis.readInt();
		board[384] = dis.readInt();
		board[385] = dis.readInt();
		board[392] = dis.readInt();
		board[393] = dis.readInt();
		board[394] = dis.readInt();
		board[395] = dis.readInt();
		settledCount = dis.readInt();
		kickoffStep = dis.readInt();
		kickoffDelay = dis.readInt();
		ownGoal = dis.readInt();
		quitStep = dis.readInt();
		for (int i = 0; i < PLAYER_COUNT; i++) {
			board[i] = dis.readInt();
			board[32 + i] = dis.readInt();
			board[64 + i] = dis.readInt();
			board[96 + i] = dis.readInt();
			board[128 + i] = dis.readInt();
			board[160 + i] = dis.readInt();
			board[192 + i] = dis.readInt();
			board[224 + i] = dis.readInt();
			board[256 + i] = dis.readInt();
			board[288 + i] = dis.readInt();
			board[320 + i] = dis.readInt();
			board[352 + i] = dis.readInt();
		}
	}


	/**
	 * Deletes the single save the same way clearLeagueRecord deletes the league save.
	 */
	private void clearSingleRecord() {
		singleSave = 0;
		try {
			RecordStore store = RecordStore.openRecordStore("single",
					true);
			RecordEnumeration enum1 = store.enumerateRecords(null,
					null, false);
			if (enum1.numRecords() != 0) {
				store.deleteRecord(enum1.nextRecordId());
			}
			enum1.destroy();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}


	/**
	 * Replaces the single record with the teams, control flags, formations, aiLevel, clockScale,
	 * firstKickoffTeam and mirrored, followed by the match block in saveLeague's order, so
	 * loadSingle can finish with readMatch. singleSave is set only after the record has been
	 * added.
	 */
	public final void saveSingle() {
		try {
			RecordStore store = RecordStore.openRecordStore("single",
					true);
			RecordEnumeration enum1 = store.enumerateRecords(null,
					null, false);
			if (enum1.numRecords() != 0) {
				store.deleteRecord(enum1.nextRecordId());
			}
			enum1.destroy();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(board[406]);
			dos.writeInt(board[407]);
			dos.writeInt(board[400]);
			dos.writeInt(board[401]);
			dos.writeInt(board[388]);
			dos.writeInt(board[389]);
			dos.writeInt(aiLevel);
			dos.writeInt(clockScale);
			dos.writeInt(firstKickoffTeam);
			dos.writeBoolean(mirrored);
			dos.writeInt(board[390]);
			dos.writeInt(board[391]);
			dos.writeInt(matchClock);
			dos.writeInt(setPiece);
			dos.writeInt(bottomTeam);
			dos.writeInt(bannerY);
			dos.writeInt(bannerSpeed);
			dos.writeInt(bannerPhase);
			dos.writeInt(breakKind);
			dos.writeInt(bannerKind);
			dos.writeInt(ballX);
			dos.writeInt(ballY);
			dos.writeInt(ballHeight);
			dos.writeInt(ballSpeedZ);
			dos.writeInt(ballSpeedX);
			dos.writeInt(ballSpeedY);
			dos.writeInt(ballEnd);
			dos.writeInt(defendingTeam);
			dos.writeInt(ballFlank);
			dos.writeInt(aimKind[0]);
			dos.writeInt(aimKind[1]);
			dos.writeInt(aimAngle[0]);
			dos.writeInt(aimAngle[1]);
			dos.writeInt(throwInTeam);
			dos.writeInt(cornerTeam);
			dos.writeInt(freeKickTeam);
			dos.writeInt(scoringTeam);
			dos.writeInt(freeKickTicks);
			dos.writeInt(ballOwner);
			dos.writeInt(lastTouchTeam);
			dos.writeInt(board[384]);
			dos.writeInt(board[385]);
			dos.writeInt(board[392]);
			dos.writeInt(board[393]);
			dos.writeInt(board[394]);
			dos.writeInt(board[395]);
			dos.writeInt(settledCount);
			dos.writeInt(kickoffStep);
			dos.writeInt(kickoffDelay);
			dos.writeInt(ownGoal);
			dos.writeInt(quitStep);
			for (int i = 0; i < PLAYER_COUNT; i++) {
				dos.writeInt(board[i]);
				dos.writeInt(board[32 + i]);
				dos.writeInt(board[64 + i]);
				dos.writeInt(board[96 + i]);
				dos.writeInt(board[128 + i]);
				dos.writeInt(board[160 + i]);
				dos.writeInt(board[192 + i]);
				dos.writeInt(board[224 + i]);
				dos.writeInt(board[256 + i]);
				dos.writeInt(board[288 + i]);
				dos.writeInt(board[320 + i]);
				dos.writeInt(board[352 + i]);
			}
			byte bytes[] = baos.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			baos.close();
			store.closeRecordStore();
			singleSave = 1;
		} catch (Exception e) {
		}
	}


	// Reads back what saveSingle wrote, in the same order. matchStage is left to run(),
	// which steps it through the resume chain.
	public final void loadSingle() {
		try {
			RecordStore store = RecordStore.openRecordStore("single",
					false);
			RecordEnumeration enum1 = store.enumerateRecords(null,
					null, false);
			byte bytes[] = enum1.nextRecord();
			enum1.destroy();
			store.closeRecordStore();

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			board[406] = dis.readInt();
			board[407] = dis.readInt();
			board[400] = dis.readInt();
			board[401] = dis.readInt();
			board[388] = dis.readInt();
			board[389] = dis.readInt();
			aiLevel = dis.readInt();
			clockScale = dis.readInt();
			firstKickoffTeam = dis.readInt();
			mirrored = dis.readBoolean();
			// readMatch reads the rest; a short record throws and sets loadFailed.
			readMatch(dis);
			// A single match is never a league one.
			matchType = 0;
			accumulator = 0;
			chargeTime = 0;
			idleTimers[0] = 0;
			idleTimers[1] = 0;
			kickPower = 0;
			keyBits = 0;
			prevKeyBits = 0;
			bais.close();
			loadFailed = false;
		} catch (Exception e) {
			loadFailed = true;
		}
	}


	// Plays one league round: records the user's match, draws scores for the
	// other fixtures and sorts the table into board[474..481].
	private void simulateRound() {
		int userOpponent = 0, bestSlot = 0, idx = 0, bestGoalDiff = 0, candidate = 0, bestPoints = 0, homeSlot = 0, awaySlot = 0, homeGoals = 0, awayGoals = 0;
		if (matchType == 1) {
			// leagueRound goes from -1 to 0 for the first match, so it always names the round just
			// played.
			leagueRound += 1;
			// average moves a quarter of the way toward three times the winner's goals. From 3, a
			// 2-1 game gives (3 + 6) / 4 = 2, which is raised back to 3; a 5-0 game gives (3 + 15)
			// / 4 = 4.
			if (board[390] > board[391]) {
				average = (average + board[390] * 3) / 4;
			} else {
				average = (average + board[391] * 3) / 4;
			}
			if (average < 3) {
				average = 3;
			}
			// board[458 + slot] holds each slot's goals this round and board[443 + 2 × slot] its
			// goals for the season; slot 0 is the user's team.
			board[458] = board[390];
			board[443] += board[390];
			// opponent of team 0 in this round's fixture list
			userOpponent = dataTable[455 + ((leagueRound % 7 << 3) + 1)];
			board[userOpponent + 458] = board[391];
			board[442 + (userOpponent * 2 + 1)] += board[391];
			for (idx = 1; idx < LEAGUE_TEAMS; idx += 1) {
				if (idx != userOpponent) {
					// the other teams get a random score below the running average
					board[idx + 458] = (random.nextInt() & 0x7fffffff) % average;
					board[442 + (idx + idx + 1)] += board[idx + 458];
				}
			}
			for (idx = 0; idx < 4; idx += 1) {
				// four fixtures per round: a win gives 3 points, a draw 1
				homeSlot = dataTable[455 + ((leagueRound % 7 << 3) + idx + idx)];
				awaySlot = dataTable[455 + ((leagueRound % 7 << 3) + idx + idx + 1)];
				homeGoals = board[homeSlot + 458];
				awayGoals = board[awaySlot + 458];
				goalsConceded[homeSlot] += awayGoals;
				goalsConceded[awaySlot] += homeGoals;
				if (homeGoals > awayGoals) {
					board[442 + homeSlot + homeSlot] += 3;
					board[442 + awaySlot + awaySlot] += 0;
				} else if (homeGoals < awayGoals) {
					board[442 + homeSlot + homeSlot] += 0;
					board[442 + awaySlot + awaySlot] += 3;
				} else {
					board[442 + homeSlot + homeSlot] += 1;
					board[442 + awaySlot + awaySlot] += 1;
				}
			}
			// board[466..473] mark teams not yet ranked, and a placed team is set to -1.
			for (idx = 0; idx < LEAGUE_TEAMS; idx += 1) {
				board[idx + 466] = idx;
			}
			// sort by points, then by scored minus conceded
			for (idx = 0; idx < LEAGUE_TEAMS; idx += 1) {
				bestPoints = -1;
				bestGoalDiff = -999999;
				bestSlot = 0;
				for (candidate = 0; candidate < LEAGUE_TEAMS; candidate += 1) {
					if (board[candidate + 466] >= 0) {
						// Only a strictly better record replaces the best, so on equal points and
						// equal difference the lower slot is placed first.
						if (board[442 + (candidate + candidate)] > bestPoints) {
							bestPoints = board[442 + (candidate + candidate)];
							bestGoalDiff = board[442 + (candidate + candidate + 1)] - goalsConceded[candidate];
							bestSlot = candidate;
						} else if (board[442 + (candidate + candidate)] == bestPoints && board[442 + (candidate + candidate + 1)] - goalsConceded[candidate] > bestGoalDiff) {
							bestGoalDiff = board[442 + (candidate + candidate + 1)] - goalsConceded[candidate];
							bestSlot = candidate;
						}
					}
				}
				board[bestSlot + 466] = -1;
				// board[474 + n] becomes the slot at table position n.
				board[idx + 474] = bestSlot;
			}
			// A Worker with -2 is started after every league round, as at the start of a season.
			workerThread = new Thread(new Worker(this, view, -2));
			workerThread.setPriority(Thread.NORM_PRIORITY);
			workerThread.start();
		} else {
			// A finished single match deletes its save, so it cannot be resumed.
			if (matchType == 0 && singleSave == 1) {
				clearSingleRecord();
			}
		}
	}


	/**
	 * Drops the view's 192 cached pictures in each of its ten arrays and deselects the last
	 * selection; it is called before the match screen is left.
	 */
	private void clearPictures() {
		for (int ofs = 0; ofs < 192; ofs += 1) {
			view.sprites[ofs] = null;
			view.pieceB[ofs] = null;
			view.pieceC[ofs] = null;
			view.pieceD[ofs] = null;
			view.pieceE[ofs] = null;
			view.pieceF[ofs] = null;
			view.pieceG[ofs] = null;
			view.pieceH[ofs] = null;
			view.pieceI[ofs] = null;
			view.pieceJ[ofs] = null;
		}
		if (selected != -1) {
			view.deselect(selected);
			selected = -1;
		}
	}


	private int directionToBall(final int fromX, final int fromY) {
		// dx stays in 1/32 units while dy is shifted to whole pixels, the mix that directionOf
		// expects.
		return directionOf(ballX - fromX, ballY - fromY >> 5);
	}


	private int directionToPoint(final int fromEntity, final int toX,
			final int toY) {
		// Reads x from board[fromEntity] and y from board[fromEntity + 32], one column stride apart.
		return directionOf(toX - board[fromEntity],
				toY - board[fromEntity + 32] >> 5);
	}


  // 由位移求八个方向之一
  private static int directionOf(int dx, int dy)
  {
      // The numbering runs clockwise from 0 up: 2 right, 4 down, 6 left, odd values diagonal.
      if (dy == 0)
          return (dx >= 0) ? 2 : 6;
      // r becomes 2 × |dx| / |dy| in common units, since dx is in 1/32 units and dy in pixels.
      // Diagonals need 1 ≤ r < 4, roughly 0.5 ≤ |dx|/|dy| < 2: dx 3200 (100 px) with dy 100 gives
      // 32 >> 4 = 2, a diagonal.
      int r = (dx / dy);
      if (r<0) r=-r;
      r >>= 4;
      // With dx 0 and dy non-zero r is 0, so the result is straight up or straight down.
      if (dx > 0)
          return (r < 4) ? (dy < 0 ? (r>0 ? 1 : 0) : (r>0 ? 3 : 4))
                         : 2;
      return (r < 4) ? (dy < 0 ? (r>0 ? 7 : 0) : (r>0 ? 5 : 4))
                     : 6;
  }


 // 按阵型摆放双方22名球员并把球放到中点
 private void initEntities()
    {
        int kickoffSide=0;
        for (int i = 0; i < PLAYER_COUNT; i++)
        {
            // Entities 0..10 belong to side 0 and 11..21 to side 1.
            int team = i / 11;
            int id = i % 11;

            int formation = board[team + 388];
            // Clears each side's keeper dive sequence.
            board[team + 394] = 0;

            // With bannerPhase set outside a restart, the team other than scoringTeam kicks
            // off. Otherwise firstKickoffTeam does, flipped from matchClock 2700000.
            if (bannerPhase != 0 && breakKind == 0)
            {
                kickoffSide = scoringTeam ^ 1;
            }
            else
            {
                kickoffSide = firstKickoffTeam;
                if (matchClock >= 2700000)
                {
                    kickoffSide ^= 1;
                }
            }

            // Formation entries are triples at (formation × 11 + slot) × 3: x, y offset and role.
            // x is moved 24 px right.
            int cx = dataTable[(formation * 11 + id) * 3] + 24;
            int cy;
            int direction;
            // Team 0 before matchClock 2700000, or team 1 from then on, lines up below the centre
            // row (y from 177 px) facing up. The other team mirrors this above, facing down.
            if (team == 0 && matchClock < 2700000 || team != 0 && matchClock >= 2700000)
            {
                direction = 0;
                // The y offset is measured from row 177 px, downward for this half and upward (177
                // - offset) for the other, so the two teams mirror each other.
                cy = dataTable[(formation * 11 + id) * 3 + 1] + 40 + 137;
                if (team == kickoffSide)
                {
                    if (id == 9)
                    {
                        // Slots 9 and 10 of the kicking side stand beside the centre spot at 133,
                        // 177 px and face it.
                        cx=133;cy=179;direction=7;
                    }else if(id==10)
                    {
                        cx=113;cy=177;direction=1;
                    }
                }
            }
            else
            {
                direction = 4;
                cy = 137 - dataTable[(formation * 11 + id) * 3 + 1] + 40;
                if (team == kickoffSide)
                {
                    if (id == 9)
                    {
                        cx=133;cy=175;direction=3;
                    }else if(id==10)
                    {
                        cx=153;cy=177;direction=5;
                    }
                }
            }
            // Pixel positions are scaled to 1/32 units, and each home spot equals its start spot.
            cx = cx << 5;
            cy = cy << 5;
            board[i] = cx;
            board[i + 32] = cy;
            board[i + 64] = cx;
            board[i + 96] = cy;
            board[i + 224] = direction;
            board[i + 192] = 0;
        }
        // Both sides start with slot 9 selected.
        board[384] = 9;
        board[385] = 9;
        // A huge stored distance lets any player count as closer on the first check in
        // chooseAction.
        board[386] = 9999999;
        board[387] = 9999999;

        // 4256 and 5664 are 133 and 177 px, the centre spot.
        ballX = 4256;
        ballY = 5664;
        ballHeight = 0;
        ballSpeedZ = 0;
        ballSpeedX = 0;
        ballSpeedY = 0;

        // Entities 23 and 24 follow the ball. Entity 22 is parked off the pitch until
        // updatePlayers moves it onto side 0's selected player.
        board[23] = ballX;
        board[55] = ballY;
        board[24] = ballX;
        board[56] = ballY;

        board[22] = -100;
        board[54] = -100;

        lastTouchTeam = kickoffSide;
        ballOwner = kickoffSide;
        // setPiece 1 holds play for kickoffDelay ticks, after which kickoffStep 2 triggers the
        // kick in updatePlayers.
        setPiece = 1;
        kickoffStep = 2;
        kickoffDelay = 30;
    }


    // 对每个运动者的数据进行初始化
    private void placeEntity(int index, int x, int y, int baseFrame, int roleId)
    {
        // Positions are given in pixels and stored in 1/32 units; the start and home spots are the
        // same.
        x = x << 5;
        y = y << 5;
        board[index] = x;
        board[index + 32] = y;
        board[index + 64] = x;
        board[index + 96] = y;
        // Reach comes from dataTable[99 + 2 × roleId] and the entry after it: role 3 reads 105 and
        // 106, and role -1 reads 97 and 98.
        board[index + 128] = dataTable[99 + (roleId << 1)] << 5;
        board[index + 160] = dataTable[99 + (roleId << 1) + 1] << 5;

        board[index + 192] = 0;
        board[index + 224] = 0;

        board[index + 256] = baseFrame;
        board[index + 288] = 0;
        board[index + 320] = roleId;
        board[index + 352] = 0;
    }


    // 把球放到球员脚下，由该队控球
    private void giveBall(int index, int direction, int team)
   {
        // Step vectors are pairs at dataTable[138 + 2d]. The ball is placed four step vectors
        // ahead of the player (<< 7 >> 5 multiplies by 4).
        int stepIndex = direction + direction;
        ballX = board[index]
           + (dataTable[stepIndex + 138] << 7 >> 5);
        ballY = board[index + 32]
           + (dataTable[138 + (stepIndex + 1)] << 7 >> 5);

        ballSpeedZ = 0;
        ballSpeedX = 0;
        ballSpeedY = 0;
        ballHeight = 0;

        ballOwner = team;
        lastTouchTeam = team;

        // Any possession ends a kickoff.
        if (setPiece == 1)
        {
            setPiece = 0;
        }

        // Clearing both excluded players lets every player act again in open play.
        board[392] = -1;
        board[393] = -1;
    }


    // 按方向把球踢出
    private void pushAway(int force, int direction, int team)
    {
        // Half the force becomes upward speed and a quarter is added to the height: force 220
        // gives ballSpeedZ 110 and 55 more height.
        ballSpeedZ=force/2;
        ballHeight+=force/4;

        int stepIndex = direction + direction;

        // Horizontal speed is the step vector times force / 30 + 2: force 30 gives 3 and force 220
        // gives 9.
        int scale = (force / 30) + 2;
        ballSpeedX = dataTable[stepIndex + 138] * scale;
        ballSpeedY = dataTable[138 + (stepIndex + 1)] * scale;

        // The ball is moved ahead by two ticks of its new speed at once.
        ballX += (ballSpeedX << 1);
        ballY += (ballSpeedY << 1);

        lastTouchTeam = team;
        // -1 marks a loose ball.
        ballOwner = -1;

        // No kick sound during a kickoff or throw-in, which play track 2 when they begin.
        if (setPiece != 1 && setPiece != 3)
        {
            playTrack(1);
        }

        board[392] = -1;
        board[393] = -1;
    }


    // 按给定位移把球踢出
    private void pushBy(int force, int dx, int dy, int team)
    {
        // Works as pushAway does, but takes the direction as a vector; callers pass about 32 units
        // per step on the longer axis. The ball advances one tick of its speed at once.
        ballSpeedZ=force/2;
        ballHeight+=force/4;

        int scale = (force / 30) + 2;
        ballSpeedX = dx * scale;
        ballSpeedY = dy * scale;

        ballX += ballSpeedX;
        ballY += ballSpeedY;

        lastTouchTeam = team;
        ballOwner = -1;

        if (setPiece != 1 && setPiece != 3)
        {
            playTrack(1);
        }

        board[392] = -1;
        board[393] = -1;
    }


    // 向目标方向转一格
    private static int turnToward(int direction, int target)
    {
        // The difference is folded into -4..4 so the turn takes the shorter way; a difference of
        // exactly ±4 turns by its sign. From 7 toward 1 the difference -6 becomes 2, so 7 turns to
        // 0.
        int dirDelta = target-direction;
        if(dirDelta!=0){
         if(dirDelta>4)
         {
             dirDelta-=8;
         }
         if(dirDelta<-4)
         {
             dirDelta+=8;
         }
         direction=dirDelta<0?direction-1:direction+1;
         direction &= 7;
        }
        return direction;
    }


    /**
     * Both axes are converted to whole pixels first, so the result is in squared pixels: 50 px
     * away gives 2500.
     */
    private int distanceSqToBall(int x, int y)
    {
        int dx = ((x - ballX) >> 5);
        int dy = ((y - ballY) >> 5);

        return dx*dx+dy*dy;
    }


    /**
     * Squared pixel distance from an entity to a point given in 1/32 units.
     */
    private int distanceSq(int index, int x, int y)
    {
        int dx = ((x - board[index]) >> 5);
        int dy = ((y - board[index + 32]) >> 5);

        return dx*dx+dy*dy;
    }


    // 以一定的速度沿当前方向移动，并限制在场地内
    private void moveEntity(int entityIndex)
    {
        // Speed 0 leaves the entity where it is.
        int speed = board[entityIndex + 192];
        if (speed != 0)
        {
            int direction = board[entityIndex + 224];
            int stepIndex = direction + direction;

            int x = board[entityIndex];
            int y = board[entityIndex + 32];

            // The step vector for the direction, scaled by speed.
            x += dataTable[stepIndex + 138] * speed;
            y += dataTable[138 + (stepIndex + 1)] * speed;

            // Clamps to 24..242 px across and 40..314 px down, the touchlines and goal lines that
            // updatePhysics uses.
            x = Math.min(Math.max(x, 768), 7744);
            y = Math.min(Math.max(y, 1280), 10048);

            board[entityIndex] = x;
            board[entityIndex + 32] = y;
        }
    }


    // 移动并推进跑动动画帧
    private void stepEntity(int entityIndex)
    {
        // The run animation advances only while moving: frame = dataTable[154 + phase] + 3 ×
        // direction, with phase cycling 0..3.
        moveEntity(entityIndex);

        if (board[entityIndex + 192] != 0)
        {
            board[entityIndex + 288] = dataTable[154 + board[entityIndex + 352]] + board[entityIndex + 224] * 3;
            board[entityIndex + 352] = board[entityIndex + 352] + 1 & 3;
        }
    }


    // 朝目标走一步，返回所走的方向
    private int steerEntity(int entityIndex, int x, int y)
    {
        // Moves two step vectors toward the target, whatever the speed column holds, and without
        // moveEntity's clamp.
        int direction = directionToPoint(entityIndex, x, y);
        int stepIndex = direction << 1;

        board[entityIndex] += (dataTable[stepIndex + 138] << 1);
        board[entityIndex + 32] += (dataTable[138 + (stepIndex + 1)] << 1);

        // stepIndex + direction equals direction × 3, the same frame layout stepEntity uses.
        board[entityIndex + 288] = dataTable[154 + board[entityIndex + 352]] + stepIndex + direction;

        board[entityIndex + 352] = (board[entityIndex + 352]+1) & 3;

        return direction;
    }


    // 电脑控制的球员：追球、抢球或回到原位
    private void updateGoalkeeper(int index, int team)
    {
        // Speed 3 is the default; only the branch that snaps the keeper home sets it back to 0.
        board[index + 192] = 3;

        // This uses the home row, not the current position. Only players whose home y is within
        // 2016 (63 px) of the ball take part. Everyone else, and everyone in setPiece 6, heads home.
        int dy = Math.abs(board[index + 96] - ballY);

        if (dy < 2016 && setPiece != 6)
        {
            int x = board[index];
            int y = board[index + 32];
            int ballXLoc = ballX;
            int ballYLoc = ballY;
            int height = ballHeight;

            int dx = Math.abs(board[index + 64] - ballX);

            // Close to home and to the ball: 640 is 20 px vertically and 768 is 24 px
            // horizontally.
            if (dy < 640 && dx < 768)
            {
                int offsetY = y - ballY;
                int absDy = offsetY < 0 ? -offsetY : offsetY;
                int offsetX = ballX - x;
                int absDx = offsetX < 0 ? -offsetX : offsetX;
                // Within 7 px vertically and 10 px horizontally of the ball the keeper can dive or
                // catch.
                if (absDy < 224 && absDx < 320)
                {
                    int lift = ballHeight;
                    if (height < lift)
                    {
                        lift = height;
                    }

                    // board[team + 394] is the dive sequence index into dataTable, 0 for none; 394
                    // belongs to side 0 and 395 to side 1.
                    if (board[team + 394] != 0)
                    {
                        // A tackle sequence that has reached its -1 end, with the ball low and
                        // close, becomes setPiece 2. The aim then points down (64) or up (0) by
                        // ballEnd.
                        if (dataTable[board[team + 394]] == -1 && absDx < 224 && lift < 192)
                        {
                            setPiece = 2;
                            settledCount = 0;
                            lift = 0;

                            if (ballEnd == 0) aimAngle[team] = 64;
                            else aimAngle[team] = 0;
                        }
                    }
                    else if (absDx < 128)
                    {
                        // Low ball straight ahead: a board[team + 398] percent chance starts
                        // sequence 119. A higher ball starts 122, and a board[team + 396] percent
                        // chance treats a ball under 288 as catchable at 160.
                        if (lift < 160)
                        {
                            if (((random.nextInt() & 0x7FFFFFFF) % 100) < board[team + 398])
                            {
                                board[team + 394] = 119;
                            }
                        }
                        else
                        {
                            board[team + 394] = 122;

                            if (lift < 288 && ((random.nextInt() & 0x7FFFFFFF) % 100) < board[team + 396])
                            {
                                lift = 160;
                            }
                        }
                    }
                    else
                    {
                        // Ball to one side: sequence 132 or 126 by side, and within 9 px a
                        // board[team + 396] percent chance makes it catchable by zeroing absDx.
                        if (offsetX < 0) board[team + 394] = 132;
                        else board[team + 394] = 126;

                        if (absDx < 288 && ((random.nextInt() & 0x7FFFFFFF) % 100) < board[team + 396])
                        {
                            absDx = 0;
                        }
                    }

                    // A catch gives the keeper the ball facing away from his goal: down (4) in the
                    // top half, up (0) in the bottom half.
                    if (absDx < 224 && lift < 192) {
                        if(y<5664) giveBall(index, 4, team);
                        else giveBall(index, 0, team);
                    }
                }
                else
                {
                    // Otherwise a board[team + 396] percent chance turns him toward the midpoint
                    // of home and ball before he moves.
                    if (((random.nextInt() & 0x7FFFFFFF) % 100) < board[team + 396])
                    {
                        board[index + 224] = directionToPoint(index, (board[index + 64] + ballXLoc) / 2, (board[index + 96] + ballYLoc) / 2);
                    }
                    moveEntity(index);
                }
            }
            else
            {
                // Farther out, a board[team + 398] percent chance re-aims him. Near home (10 px by
                // 15 px) he heads for the home-ball midpoint; otherwise he moves along his home
                // row toward the ball's column, stopping at 123 or 143 px when the ball is more
                // than 15 px off centre.
                if (((random.nextInt() & 0x7FFFFFFF) % 100) < board[team + 398])
                {
                    if (dy < 320 && dx < 480)
                    {
                        board[index + 224] = directionToPoint(index, (board[index + 64] + ballXLoc) / 2, (board[index + 96] + ballYLoc) / 2);
                    }
                    else
                    {
                        int offset = (ballX >> 5) - 133;
                        int targetX;
                        if ((offset < 0 ? -offset : offset) < 15)
                        {
                            targetX = ballX;
                        }
                        else if (offset < 0)
                        {
                            targetX = 123 << 5;
                        }
                        else
                        {
                            targetX = 143 << 5;
                        }
                        board[index + 224] = directionToPoint(index, targetX, board[index + 96]);
                    }
                }
                moveEntity(index);
            }
        }
        else
        {
            // Away from play the keeper walks home and snaps into place once the squared distance
            // is under 3200 units (under 2 px), then faces the centre spot.
            int dx = board[index] - board[index + 64];
            dy = board[index + 32] - board[index + 96];
            if (dx * dx + dy * dy < 64 * 50) {
                board[team + 394] = 0;

                board[index + 224] = directionToPoint(index, 4256, 5664);
                board[index + 288] = 0;

                board[index + 192] = 0;

                board[index] = board[index + 64];
                board[index + 32] = board[index + 96];
            } else {
                board[index + 224] = directionToPoint(index, board[index + 64], board[index + 96]);
                moveEntity(index);
            }
        }

        // 播放抢球动作的帧序列，-1 表示结束
        if (board[team + 394] != 0)
        {
            // The frame bank is 24 when team equals bottomTeam and 30 otherwise.
            int frameBase = (team ^ bottomTeam) * 6 + 24;
            // The post-increment steps the sequence by one frame per tick.
            int frame = dataTable[board[team + 394]++];

            if (frame != -1)
            {
                board[index + 288] = frameBase + frame;
                return;
            }
            board[team + 394] = 0;
        }
        // With no sequence he shows the standing frame for his direction.
        board[index + 288] = board[index + 224] * 3;
    }


    // 由按键确定球员的方向；按键位：1 左，2 右，0x20 上，0x40 下
    private int chooseDirection(int entityIndex, int direction, int keyInput, int team)
    {
        int step = 0;
        int controlMode;
        int rotate;
        // Side 1 uses the options received from the other device.
        if (team == 1)
        {
            controlMode = turningTeam1;
            rotate = controlsTeam1;
        }
        else
        {
            controlMode = turningTeam0;
            rotate = controlsTeam0;
        }

        int result;
        // The taker of his side's own restart aims instead of moving. While he stands, left and
        // right change aimAngle by 2 per tick, and the clamps below keep the aim inside each
        // restart's arc.
        if (setPiece == 2 && ballOwner == team || setPiece == 3 && throwInTeam == team || setPiece == 4 && cornerTeam == team || setPiece == 6 && freeKickTeam == team
                || setPiece == 7 && freeKickTeam == team)
        {
            if (board[entityIndex + 192] == 0)
            {
                if ((keyInput & 1) != 0)
                    step = -1;
                else if ((keyInput & 2) != 0)
                    step = 1;

                aimAngle[team] += (step << 1);
                aimAngle[team] &= 0x7f;

                if (setPiece == 2 || setPiece == 4)
                {
                    if (ballEnd == 0)
                    {
                        // With ballEnd 0 the angle stays within 36-92, which rounds to directions
                        // 2 through 6.
                        if (aimAngle[team] < 36) aimAngle[team] = 36;
                        if (aimAngle[team] > 92) aimAngle[team] = 92;
                    }
                    else
                    {
                        if (aimAngle[team] < 64 && aimAngle[team] > 28) aimAngle[team] = 28;
                        if (aimAngle[team] > 63 && aimAngle[team] < 100) aimAngle[team] = 100;
                    }
                }

                if (setPiece == 3 || setPiece == 4)
                {
                    if (ballFlank == 0)
                    {
                        if (aimAngle[team] < 4 || aimAngle[team] > 95) aimAngle[team] = 4;
                        if (aimAngle[team] > 60 && aimAngle[team] < 96) aimAngle[team] = 60;
                    }
                    else
                    {
                        if (aimAngle[team] > 120 || aimAngle[team] < 32) aimAngle[team] = 120;
                        if (aimAngle[team] < 72 && aimAngle[team] > 32) aimAngle[team] = 72;
                    }
                }

                if (setPiece == 7)
                {
                    if (ballEnd == 0)
                    {
                        if (aimAngle[team] < 112 && aimAngle[team] >= 64) aimAngle[team] = 112;
                        if (aimAngle[team] > 16 && aimAngle[team] < 64) aimAngle[team] = 16;
                    }
                    else
                    {
                        if (aimAngle[team] < 48) aimAngle[team] = 48;
                        if (aimAngle[team] > 80) aimAngle[team] = 80;
                    }
                }
            }
            result = (aimAngle[team] + 8 & 0x7f) / 16;
        }
        else if (controlMode == 0)
        {
            if ((keyInput & 1) != 0)
                step = -1;
            else if ((keyInput & 2) != 0)
                step = 1;
            result = (direction + step) & 7;
            if (step != 0) idleTimers[team] = 8;
            if (idleTimers[team] == 0)
            {
                if (ballOwner == team)
                {
                    if (bottomTeam != team)
                    {
                        // With the ball and no recent key, the player heads for the middle of the
                        // bottom edge, or the top edge when bottomTeam equals team.
                        result = directionToPoint(entityIndex, 4256, 10048);
                    }
                    else
                    {
                        result = directionToPoint(entityIndex, 4256, 1280);
                    }
                }
                else
                {
                    result = directionToBall(board[entityIndex], board[entityIndex + 32]);
                }
            }
            else if (idleTimers[team] != 0)
            {
                idleTimers[team]--;
            }
            steering = 1;
        }
        else
        {
            steering = 1;
            if ((keyInput & 1) != 0)
            {
                if ((keyInput & 0x20) != 0) result = 7;
                else if ((keyInput & 0x40) != 0) result = 5;
                else  result = 6;
            }
            else if ((keyInput & 2) != 0)
            {
                if ((keyInput & 0x20) != 0) result = 1;
                else if ((keyInput & 0x40) != 0) result = 3;
                else  result = 2;
            }
            else if ((keyInput & 0x20) != 0)
            {
                result = 0;
            }
            else if ((keyInput & 0x40) != 0)
            {
                result = 4;
            }
            else
            {
                steering = 0;
                result = direction;
            }

            if (steering > 0) idleTimers[team] = 8;
            if (idleTimers[team] == 0)
            {
                if (ballOwner != team)
                {
                    result = directionToBall(board[entityIndex], board[entityIndex + 32]);
                }

                result = turnToward(direction, result);
            }
            else if (idleTimers[team] != 0)
            {
                idleTimers[team]--;
            }

            if (rotate == 0 && steering > 0)
            {
                result = rotatedDirections[result];
            }

            steering = 1;
        }

        if (setPiece == 1 && kickoffStep < 2)
        {
            steering = 1;
            result = turnToward(direction, directionToBall(board[entityIndex], board[entityIndex + 32]));
        }

        return result;
    }


    private void updateHumanPlayer(int entity, int keyInput, int power)
    {
        int dir = board[entity + 224];
        int side = (entity > 10) ? 1 : 0;
        int turnFlag = turningTeam0;

        /* The second side reads its own inputs */
        if (side == 1)
          {
            keyInput = peerKeyBits;
            power = peerKickPower;
            turnFlag = turningTeam1;
          }

        int wanted = chooseDirection(entity, dir, keyInput, side);
        int newDir;
        if (turnFlag == 0)
          newDir = turnToward(dir, wanted);
        else newDir = wanted;

        // Speed is 3 while steering is set and 0 otherwise, and later steps may override it.
        board[entity + 192] = steering != 0 ? 3 : 0;
        // Ball play needs this side's distance below 49 and ballHeight below 160. Otherwise only the
        // range check further down runs.
        if (board[side + 386] < 49 && ballHeight < 160)
          {
            if (ballOwner != (side ^ 1))
              {
                int targetX;
                int targetY;
                int target = -1;

                /* Keep the current aim while it is still valid */
                if (aimKind[side] > 0 && System.currentTimeMillis() < aimUntil[side])
                  {
                    if (aimKind[side] == 1)
                      {
                        targetX = 4256;
                        if (bottomTeam != side)
                          targetY = 10048;
                        else targetY = 1280;
                        aimAngle[side] = directionToPoint(entity, 4256, targetY);
                      }
                    else
                      {
                        target = aimMate[side];
                        targetX = board[target];
                        targetY = board[target + 32];
                        aimAngle[side] = directionToPoint(entity, targetX, targetY);
                      }
                  }
                else
                  {
                    aimKind[side] = 0;
                    // aimKind[side] holds the aim kind (0 none, 1 goal, 2 team mate), kept for 1200
                    // ms before it is chosen again.
                    aimUntil[side] = System.currentTimeMillis() + 1200L;

                    /* Standard aiming in the middle of the goal */
                    targetX = 4256;
                    if (bottomTeam != side)
                      targetY = 10048;
                    else targetY = 1280;
                    aimAngle[side] = directionToPoint(entity, 4256, targetY);

                    int diff;
                    if ((diff = Math.abs(aimAngle[side] - newDir)) > 5)
                      diff = 8 - diff;

                    if (diff < 3)
                      {
                        int ddx = (targetX = 4256 + ((random.nextInt() & 0x7fffffff) % 20 - 10 << 5)) - board[entity];
                        int ddy = targetY - board[entity + 32];
                        int adx = Math.abs(ddx);
                        int ady = Math.abs(ddy);
                        if (adx * adx + ady * ady < 5017600)
                          aimKind[side] = 1;
                      }

                    if (aimKind[side] == 0)
                      {
                        int bestDistance = Integer.MAX_VALUE;
                        int bestDiff = Integer.MAX_VALUE;
                        target = -1;

                        /* Look for a team mate in the current direction */
                        for (int k = 1; k < 11; k++)
                          {
                            int mate;
                            if ((mate = side * 11 + k) != entity)
                              {
                                targetX = board[mate];
                                targetY = board[mate + 32];
                                aimAngle[side] = directionToPoint(entity, targetX, targetY);
                                int mateDiff;
                                if ((mateDiff = Math.abs(aimAngle[side] - newDir)) > 5)
                                  mateDiff = 8 - mateDiff;

                                if (mateDiff < 2)
                                  {
                                    int ddx = targetX - board[entity];
                                    int ddy = targetY - board[entity + 32];
                                    int dst = ddx * ddx + ddy * ddy;
                                    if (mateDiff < bestDiff && dst <= bestDistance * 3 / 2
                                        || mateDiff > bestDiff && dst <= (bestDistance << 1) / 3
                                        || mateDiff == bestDiff && dst < bestDistance)
                                      {
                                        bestDiff = mateDiff;
                                        bestDistance = dst;
                                        target = mate;
                                      }
                                  }
                              }
                          }

                        if (target >= 0)
                          {
                            aimKind[side] = 2;        /* Aiming at a player */
                            aimMate[side] = target;
                            targetX = board[target];
                            targetY = board[target + 32];
                            aimAngle[side] = directionToPoint(entity, targetX, targetY);
                          }
                      }
                  }

                if (power != 0)   /* If the ball can be thrown */
                  {
                    if (aimKind[side] == 0)
                      {
                        pushAway(power, newDir, side);
                      }
                    else
                      {
                        int ddx;
                        int ddy;
                        int adx;
                        int ady;
                        if (aimKind[side] == 1)  /* Shot at the goal */
                          {
                            ddx = targetX + ((random.nextInt() & 0x7fffffff) % 20 - 10 << 5) - board[entity];
                            ddy = targetY - board[entity + 32];
                            adx = Math.abs(ddx);
                            ady = Math.abs(ddy);
                            if (power != 0) power = 180;
                          }
                        else
                          {
                            /* Lead the pass ahead of the moving team mate */
                            int leadX = targetX + dataTable[138 + (board[target + 224] << 1)] * board[target + 192] * 3;
                            // The lead adds the mate's step from dataTable times his speed times
                            // 3, so a standing mate (speed 0) gets the pass at his feet.
                            int leadY = targetY + dataTable[138 + ((board[target + 224] << 1) + 1)] * board[target + 192] * 3;
                            ddx = leadX - board[entity];
                            ddy = leadY - board[entity + 32];
                            adx = Math.abs(ddx);
                            ady = Math.abs(ddy);
                            if (adx < ady)
                              power = ady / 15;
                            else power = adx / 15;
                            if (power < 90) power = 90;
                            if (power > 220) power = 220;
                          }

                        int steps;
                        // steps counts 32-unit moves along the larger axis, so the divided offsets
                        // move the ball about 32 units per step on that axis; a target within 32
                        // units takes one step.
                        if (adx < ady) steps = ady >> 5;
                        else steps = adx >> 5;
                        if (steps == 0) steps = 1;
                        pushBy(power, ddx / steps, ddy / steps, side);

                        if (aimKind[side] == 2 && target >= 0)
                          {
                            board[side + 384] = target % 11;
                            cooldown[side] = 7;
                          }
                      }
                    aimKind[side] = 0;
                  }
                else if (Math.abs(ballSpeedX) <= 180 && Math.abs(ballSpeedY) <= 180)
                  {
                    giveBall(entity, newDir, side);
                    if (steering != 0)
                      {
                        board[entity + 192] = 2;
                        board[311] = (board[311] + 1) % 3;
                      }
                  }
              }
            else
              {
                if (aimKind[side] == 1)
                  aimKind[side] = 0;

                int roll;
                if (power != 0 && (roll = (random.nextInt() & 0x7fffffff) % 100) < power)
                  {
                    if (power > 100 && roll < (power - 100) / 2)
                      {
                        setEvent(GameView.EVENT_FOUL);
                        view.vibrate(500);
                        freeKickTeam = 1 - side;
                        int holder = board[384 + freeKickTeam] + freeKickTeam * 11;
                        ballSpeedX = 0;
                        ballSpeedY = 0;
                        ballHeight = 0;
                        ballSpeedZ = 0;

                        // If the other side's holder is within 1344 of goalY and 2240 of the
                        // goal's centre x, the ball goes 928 in front of the goal centre with setPiece 7.
                        // Otherwise it goes to the holder with setPiece 6.
                        int goalY;
                        if (bottomTeam == side)
                          goalY = 10048;
                        else goalY = 1280;

                        /* The player with the ball is near the goal he attacks */
                        if (Math.abs(board[holder + 32] - goalY) < 1344 && Math.abs(board[holder] - 4256) < 2240)
                          {
                            ballX = 4256;
                            if (bottomTeam == side)
                              {
                                ballY = goalY - 928;
                                aimAngle[freeKickTeam] = 64;
                              }
                            else
                              {
                                ballY = goalY + 928;
                                aimAngle[freeKickTeam] = 0;
                              }
                            setPiece = 7;
                          }
                        else
                          {
                            giveBall(holder, 0, freeKickTeam);
                            // Ahead of a player on the top goal line, the ball would lie behind it.
                            ballY = Math.max(ballY, 1280);
                            board[holder + 192] = 0;
                            setPiece = 6;
                            if (bottomTeam == side)
                              aimAngle[freeKickTeam] = 64;
                            else
                              aimAngle[freeKickTeam] = 0;
                          }
                        freeKickTicks = 0;
                      }
                    else if (power > 140 && (roll & 1) == 0)
                      pushAway(power >> 1, newDir, side);
                    else
                      giveBall(entity, newDir, side);
                  }
              }
          }
        else
          {
            if (aimKind[side] == 1)
              aimKind[side] = 0;

            int offX = (board[entity] >> 5) - (board[23] >> 5);
            int offY = (board[entity + 32] >> 5) - (board[55] >> 5);
            if (offX * offX + offY * offY > 2500)
              {
                newDir = directionToBall(board[entity], board[entity + 32]);
                board[entity + 192] = 5;
              }
          }
        board[entity + 224] = newDir;
        stepEntity(entity);
    }


    private void updateCpuPlayer(int entity, int side)
    {
    	int x   = board[entity];
    	int y   = board[entity+32];
       	int dir = board[entity + 224];

        if (board[side + 386] < 49 && ballHeight < 160)
          {
            if (ballOwner != side)
              {
                if (ballOwner == 1 - side)
                  {
                    // tackleChance is scaled by 0.8: 50 gives a 40 percent chance.
                    if ((random.nextInt() & 0x7fffffff) % 100 < (tackleChance << 3) / 10)
                      kickPower = (random.nextInt() & 0x7fffffff) % 170 + 80;
                  }
                else if ((random.nextInt() & 0x7fffffff) % 100 < waitChance[aiLevel] && setPiece == 0)
                  waitTicks[entity] = (random.nextInt() & 0x7fffffff) % waitRange[aiLevel] + 3;
              }
            else
              {
                int goalRow;

                /* Shoot when close to the goal and facing it */
                if ((side ^ bottomTeam) != 0)
                  {
                    goalRow = 264;
                    if (y >> 5 > 244 && dir > 2 && dir < 6 && dir == directionToPoint(entity, 4256, 10048))
                      kickPower = (random.nextInt() & 0x7fffffff) % 70 + 180;
                  }
                else
                  {
                    goalRow = 90;
                    if (y >> 5 < 110 && (dir == 7 || dir < 2) && dir == directionToPoint(entity, 4256, 1280))
                      kickPower = (random.nextInt() & 0x7fffffff) % 70 + 180;
                  }

                if (kickPower == 0)
                  {
                    /* Head for the goal, but step around the opponent */
                    if ((random.nextInt() & 0x7fffffff) % 100 < steerChance)
                      {
                        int delta;
                        if ((delta = (dir = directionToPoint(entity, 4256, goalRow << 5))
                                - (directionToPoint(board[384 + (1 - side)] + (1 - side) * 11, x, y) + 4 & 7)) == 0)
                          {
                            if ((frameCount & 4) == 0)
                              dir = dir + 1 & 7;
                            else dir = dir - 1 & 7;
                          }
                        else if (delta == 1 || delta == -7)
                          dir = dir + 1 & 7;
                        else if (delta == -1 || delta == 7)
                          dir = dir - 1 & 7;
                      }

                    int opponent = board[384 + (1 - side)] + (1 - side) * 11;
                    int dst = distanceSq(entity, board[opponent], board[opponent + 32]);
                    if ((random.nextInt() & 0x7fffffff) % 100 < passAttemptChance || dst < 2500)
                      {
                        int opponentDir = directionToPoint(entity, board[opponent], board[opponent + 32]);
                        int mate;
                        if ((mate = frameCount % 11) != 0 && mate != board[side + 384])
                          {
                            int mateEntity = side * 11 + mate;
                            int dstMate;
                            if ((dstMate = distanceSq(entity, board[mateEntity], board[mateEntity + 32])) < 6400 && dstMate > 400)
                              {
                                int mateDir = directionToPoint(entity, board[mateEntity], board[mateEntity + 32]);
                                if (Math.abs(dir - mateDir) < 2 && mateDir != opponentDir)
                                  {
                                    /* Pass to a free team mate */
                                    dir = mateDir;
                                    savedSelection = mate;
                                    board[side + 386] = 0;
                                    kickPower = (random.nextInt() & 0x7fffffff) % 80 + 120;
                                  }
                              }
                          }

                        if (kickPower == 0 && (random.nextInt() & 0x7fffffff) % 100 < longShotChance
                                && Math.abs(y - 5664) < 3200)
                          kickPower = (random.nextInt() & 0x7fffffff) % 30 + 90;
                      }
                  }
              }
          }
        else if ((random.nextInt() & 0x7fffffff) % 100 < steerChance || setPiece == 1)
          dir = directionToBall(x, y);

        /* Turn one step towards the wanted direction */
        int newDir = board[entity + 224];
        if (dir >= 0)
          {
            board[entity + 192] = 3;
            int turn;
            if ((turn = dir - newDir) > 4) turn -= 8;
            if (turn < -4) turn += 8;
            if (turn < 0) newDir = newDir - 1 & 7;
            else if (turn > 0) newDir = newDir + 1 & 7;
            else board[entity + 192] = 3;
          }
        else
          {
            board[entity + 192] = 0;
            board[entity + 288] = newDir * 3;
            board[entity + 352] = 0;
          }

        if (board[side + 386] < 49 && ballHeight < 160)
          {
            if (ballOwner != 1 - side)
              {
                if (kickPower != 0)
                  pushAway(kickPower, newDir, side);
                else if (ballOwner == side)
                  {
                    giveBall(entity, newDir, side);
                    if (dir >= 0)
                      {
                        board[entity + 192] = 2;
                        board[311] = (board[311] + 1) % 3;
                      }
                  }
                else if (Math.abs(ballSpeedX) <= 180 && Math.abs(ballSpeedY) <= 180)
                  {
                    giveBall(entity, newDir, side);
                    if (board[entity + 192] > 2)
                      board[entity + 192] = 2;
                  }
              }
            else
              {
                int roll;
                // roll is 0..tackleRange-1, so tackleRange must be above zero. kickPower works as the chance
                // of success out of tackleRange.
                if (kickPower > 0 && (roll = (random.nextInt() & 0x7fffffff) % tackleRange) < kickPower)
                  {
                    if (kickPower > 100 && roll < (kickPower - 100) / 2)
                      {
                        setEvent(GameView.EVENT_FOUL);
                        freeKickTeam = 1 - side;
                        int holder = board[384 + freeKickTeam] + freeKickTeam * 11;
                        board[holder + 192] = 0;
                        ballSpeedX = 0;
                        ballSpeedY = 0;
                        ballHeight = 0;
                        ballSpeedZ = 0;

                        int goalY;
                        if (bottomTeam == side)
                          goalY = 10048;
                        else goalY = 1280;

                        /* The player with the ball is near the goal he attacks */
                        if (Math.abs(board[holder + 32] - goalY) < 1344 && Math.abs(board[holder] - 4256) < 2240)
                          {
                            ballX = 4256;
                            if (bottomTeam == side)
                              {
                                ballY = goalY - 928;
                                aimAngle[freeKickTeam] = 64;
                              }
                            else
                              {
                                ballY = goalY + 928;
                                aimAngle[freeKickTeam] = 0;
                              }
                            setPiece = 7;
                          }
                        else
                          {
                            giveBall(holder, 0, freeKickTeam);
                            // Ahead of a player on the top goal line, the ball would lie behind it.
                            ballY = Math.max(ballY, 1280);
                            board[holder + 192] = 0;
                            setPiece = 6;
                            if (bottomTeam == side)
                              aimAngle[freeKickTeam] = 64;
                            else
                              aimAngle[freeKickTeam] = 0;
                          }
                        freeKickTicks = 0;
                      }
                    else
                      {
                        if ((random.nextInt() & 0x7fffffff) % 100 < waitChance[aiLevel] && setPiece == 0)
                          waitTicks[entity] = (random.nextInt() & 0x7fffffff) % waitRange[aiLevel] + 3;
                        // Only strong holds above 170 kick the ball away, at a quarter of
                        // kickPower, on even roll.
                        if (kickPower > 170 && (roll & 1) == 0)
                          pushAway(kickPower >> 2, newDir, side);
                        else
                          giveBall(entity, newDir, side);
                      }
                  }
              }
          }
        else
          {
            int offX = (board[entity] >> 5) - originX;
            int offY = (board[entity + 32] >> 5) - originY;
            if (offX < 8 || offX > 232 || offY < 10 || offY > 310)
              {
                newDir = directionToBall(x, y);
                board[entity + 192] = 5;
              }
          }
        board[entity + 224] = newDir;
        stepEntity(entity);
    }

    
    private void chooseAction(int entity, int index, int side) {
        /* The player waits a few ticks */
        if (waitTicks[entity] > 0)
        {
            // While waiting, the player stands with frame dir * 3 and waitTicks counts down one per
            // tick.
            board[entity + 192] = 0;
            board[entity + 288] = board[entity + 224] * 3;
            board[entity + 352] = 0;
            waitTicks[entity]--;
            return;
        }

        if (index != board[side + 384])
        {
            if (index == 0)
            {
                updateGoalkeeper(entity, side);
                return;
            }

            /* Each side moves its other players on alternate frames */
            if (side == (frameCount & 1))
            {
                int newSpeed = board[entity + 192];
                int maxSpeed = 3;

                int playerX = board[entity];
                int playerY = board[entity + 32];

                int playerRole = board[entity + 320];
                int destX = board[entity + 64];

                int homeY = board[entity + 96];
                int destY = homeY;

                if (defendingTeam != side
                    && (Math.abs(ballY - 5664) >= 960 || ballOwner != 1 - side))
                {
                    int holder = board[side + 384] + side * 11;
                    int holderDir = board[holder + 224];
                    switch (playerRole)
                    {
                        case 1:
                        case 2:
                        case 3:
                            destY = (destY + ballY + 5664) / 3;
                            break;
                        case 4:
                        case 6:
                            destY = board[holder + 32] + dataTable[138 + (holderDir + holderDir + 1)] * 5;
                            break;
                        case 5:
                            destY = (5664 + ballY) / 2;
                            break;
                        case 7:
                        case 8:
                        case 9:
                            destY = board[holder + 32] + dataTable[138 + (holderDir + holderDir + 1)] * 30;
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    int dxBall = ballX - destX;

                    /* The ball is close to a player */
                    if (Math.abs(ballY - destY) < board[entity + 160])
                    {
                        destY = (destY + ballY) / 2;
                        if (Math.abs(dxBall) < board[entity + 128]
                            && ballOwner != side)
                        {
                            // + binds before <<, so ballEnd 0 gives 1280 and ballEnd 1 gives 10048.
                            int laneY = 40 + ballEnd * 274 << 5;
                            destX = (destX + ballX) / 2;
                            destY = (laneY + homeY + ballY) / 3;
                        }
                    }
                }
                if (playerY - destY > 960) maxSpeed = 5;

                int step;
                // Within 256 on both axes the player brakes. Because maxSpeed is at most 5, a step of
                // 32 always jumps straight to 0 or to maxSpeed.
                if (Math.abs(playerX - destX) < 256 && Math.abs(playerY - destY) < 256)
                    step = -32;
                else step = 32;

                board[entity + 224] = directionToPoint(entity, destX, destY);

                newSpeed += step;
                if (newSpeed < 0) newSpeed = 0;
                if (newSpeed > maxSpeed) newSpeed = maxSpeed;
                board[entity + 192] = newSpeed;

                /* Check if this player is closer to the ball than the current one */
                int dst;
                // The margin of 24 stops control flipping between two players at about the same
                // distance. savedSelection records the new index.
                if ((dst = distanceSqToBall(playerX, playerY)) + 24 < board[side + 386])
                {
                    savedSelection = index;
                    board[side + 386] = dst;
                }

                if (newSpeed == 0)
                {
                    int dir = directionToBall(playerX, playerY);
                    board[entity + 224] = dir;
                    board[entity + 288] = dir * 3;
                }
            }
            stepEntity(entity);
            return;
        }

        board[side + 386] = distanceSqToBall(board[entity], board[entity + 32]);
        // For side 0 the human path takes keyBits and kickPower as keyInput and power. Side 1
        // replaces them with its own fields inside updateHumanPlayer.
        if (board[side + 400] == 0)
        {
            updateHumanPlayer(entity, keyBits, kickPower);
            return;
        }
        updateCpuPlayer(entity, side);
    }


	// Moves the players and their targets for the current match phase.
	private void updatePlayers() {

		int kickX = 0;
		int kickY = 0;
		if (setPiece == 2 || setPiece == 3 || setPiece == 4 || setPiece == 6 || setPiece == 7) {
			for (int side = 0; side < 2; side++) {
				if (setPiece != 6 && setPiece != 3) {
					for (int member = 1; member < 11; member++)
						board[side * 11 + member + 192] = 0;
				} else {

					int restartSide;
					restartSide = freeKickTeam;
					if (setPiece == 3)
						restartSide = throwInTeam;
					int limit;
					// The limits are squared distances: 400, 1600 and 3600 keep others beyond 20,
					// 40 and 60. The restart side's selected player is never pushed away.
					if (side != restartSide)
						limit = 1600;
					else
						limit = 400;
					if (setPiece == 3) {
						if (limit > 400)
							limit = 3600;
					}

					for (int member = 1; member < 11; member++) {
						int p = side * 11 + member;
						board[p + 192] = 0;
						if ((side != restartSide || side == restartSide && member != board[restartSide + 384])
								&& distanceSqToBall(board[p], board[p + 32]) < limit) {
							board[p + 224] = directionToBall(board[p], board[p + 32]) + 4 & 7;
							board[p + 192] = 3;
							stepEntity(p);
						}
					}
				}
			}
		}
		switch (setPiece) {
			case 0 :
				for (int side = 0; side < 2; side++) {
					savedSelection = board[side + 384];

					// Once a call has stopped play (a foul, a keeper's catch), the rest wait for the
					// next tick, so the fouled player cannot shoot before his free kick.
					for (int member = 0; member < 11 && setPiece == 0; member++) {
						if (board[side + 392] != member)
							chooseAction(side * 11 + member, member, side);
					}

					if (cooldown[side] == 0)
						board[side + 384] = savedSelection;
					kickPower = 0;
				}

				// setPiece is 0 on entry here, so this holds only when a call in the loop
				// switched it to 2.
				if (setPiece == 2)
					board[224] = board[32] < 5664 ? 4 : 0;
				break;
			case 1 :
				if (kickoffDelay > 0) {
					kickoffDelay--;
				} else {
					board[384 + lastTouchTeam] = 10;
					kickPower = 0;
					if (kickoffStep != 0) {

						if (kickoffStep == 2) {
							playTrack(2);
							pushAway(30, board[ballOwner * 11 + 11 - 2 + 224], ballOwner);
						}
						kickoffStep--;
					} else {
						chooseAction(lastTouchTeam * 11 + 11 - 1, 10, lastTouchTeam);
					}
				}
				break;

			case 2 : {
				int first = 0;
				board[394] = 0;
				board[395] = 0;

				for (int side = 0; side < 2; side++) {

					if (linkMode && side == 1) {
						keyBits = peerKeyBits;
						kickPower = peerKickPower;
					}

					for (int base = 0; base < 11; base++) {
						int p = first + base;
						if (base == 0 && side == defendingTeam) {
							int target;
							if (ballEnd == 0)
								target = board[p + 96] + 832;
							else
								target = board[p + 96] - 832;

							if (Math.abs(board[p + 32] - target) < 224) {

								board[p + 192] = 0;
								if (board[side + 400] == 0) {
									idleTimers[side] = 4;
									int dir = chooseDirection(p, board[p + 224], keyBits, side);
									board[p + 224] = turnToward(board[p + 224], dir);
									giveBall(p, board[p + 224], side);
									if (kickPower != 0) {
										// aimAngle[side] is a heading in 128 steps per turn (128 ×
										// 2.8125 = 360 degrees), so the kick vector has length 32.
										// For example, aimAngle 32 gives 90 degrees, so kx = 32 and
										// ky = 0.
										int kx = (int) (Math.sin(Math.toRadians(aimAngle[side] * 2.8125F)) * 32D);
										int ky = (int) (-Math.cos(Math.toRadians(aimAngle[side] * 2.8125F)) * 32D);
										pushBy(kickPower, kx, ky, side);
										setPiece = 0;
										board[side + 384] = base + 1;
									} else {
										board[side + 384] = base;
									}
								} else {
									board[p + 224] = ballEnd != 0 ? 0 : 4;
									if (settledCount >= 21) {
										random.nextInt();
										board[p + 224] = directionToPoint(p,
												4256 + ((random.nextInt() & 0x7fffffff) % 218 - 109 << 5), 5664);
										int angle = (board[p + 224] << 4) + random.nextInt() % 16;
										int kx = (int) (Math.sin(Math.toRadians(angle * 2.8125F)) * 32D);
										int ky = (int) (-Math.cos(Math.toRadians(angle * 2.8125F)) * 32D);
										pushBy((random.nextInt() & 0x7fffffff) % 150 + 100, kx, ky, side);
										setPiece = 0;
									}

								}
								board[p + 288] = board[p + 224] * 3;

							} else {
								giveBall(p, steerEntity(p, board[p + 64], target), side);

								board[p + 224] = ballEnd != 0 ? 0 : 4;
							}
							settledCount = 0;
						} else {
							int aim = board[p + 32];
							if (Math.abs(aim - 5664) > 78 * 32)
								aim = (aim + 5664) / 2;
							if (Math.abs(aim - board[p + 32]) < 320) {
								// settledCount is reset once per tick, at base 0 of defendingTeam, so
								// between resets each of the other 21 players adds at most one.
								// Reaching 21 therefore means every other player has settled.
								settledCount++;
								board[p + 224] = directionToBall(board[p], board[p + 32]);
								board[p + 288] = board[p + 224] * 3;
								board[p + 192] = 0;
							} else {
								board[p + 224] = directionToPoint(p, board[p + 64], aim);
								board[p + 192] = 3;
								stepEntity(p);
							}
						}
					}
					first += 11;
				}
				break;
			}
			case 3 : {
				// Slots 402 and 403 hold the two teammates after the selected one: selection 8 gives
				// 9 and 10, and selection 9 gives 1 and 2, as 9 + 1 = 10 exceeds 9 and wraps to 1.
				// Slots 404 and 405 are the same for the other side, and index 0 is never picked.
				int takerSlot = board[384 + throwInTeam];
				board[402] = board[384 + throwInTeam] + 1;
				if (board[402] > 9)
					board[402] = 1;
				board[403] = board[402] + 1;
				if (board[400 + (1 - throwInTeam)] != 0)
					board[404] = board[384 + (1 - throwInTeam)];
				else {
					board[404] = board[384 + (1 - throwInTeam)] + 1;
					if (board[404] > 10)
						board[404] = 1;
				}
				board[405] = board[404] + 1;
				if (board[405] > 10)
					board[405] = 1;

				if (linkMode && throwInTeam == 1) {
					keyBits = peerKeyBits;
					kickPower = peerKickPower;
				}
				int i = throwInTeam * 11 + takerSlot;
				int dir;
				// ballFlank picks the half of the compass the kick may take: 1..3 when zero, 5..7
				// otherwise.
				if (ballFlank == 0) {
					if ((board[i + 224] <= 0) || (board[i + 224] > 3))
						board[i + 224] = 2;
					dir = board[i + 224];
				} else {
					if ((board[i + 224] < 5) || (board[i + 224] > 7))
						board[i + 224] = 6;

					dir = board[i + 224];
				}
				if (distanceSqToBall(board[i], board[i + 32]) > 24) {
					board[i + 224] = directionToBall(board[i], board[i + 32]);
					board[i + 192] = 3;
					stepEntity(i);

				} else {
					if (ballFlank != 0)
						board[i] = 7840;
					else
						board[i] = 768;
					if (board[400 + throwInTeam] == 0) {
						idleTimers[throwInTeam] = 4;
						dir = chooseDirection(i, board[i + 224], keyBits, throwInTeam);
					} else {
						kickPower = 0;
						int p = throwInTeam * 11 + board[402];
						int passDir = directionToPoint(i, board[p], board[p + 32]);
						if (dir == passDir) {
							if (distanceSq(i, board[p], board[p + 32]) < 4900) {
								kickPower = (random.nextInt() & 0x7fffffff) % 50 + 100;
								board[384 + throwInTeam] = board[402];
							}
						} else
							dir = passDir;
						if (board[400 + (1 - throwInTeam)] == 0) {
							idleTimers[throwInTeam] = 4;

							updateHumanPlayer(board[384 + (1 - throwInTeam)] + (1 - throwInTeam) * 11, keyBits, kickPower);
						}
					}
					if (ballFlank == 0) {
						if (((dir <= 0) || (dir > 3)) && (board[400 + throwInTeam] != 0))
							dir = board[i + 224];
						board[i + 288] = 24;
					} else {
						if (((dir < 5) || (dir > 7)) && (board[400 + throwInTeam] != 0))
							dir = board[i + 224];
						board[i + 288] = 24;
					}
					ballX = board[i] + dataTable[138 + (dir << 1)] / 8;
					ballY = board[i + 32] + dataTable[138 + ((dir << 1) + 1)] / 8;
					ballSpeedZ = 0;

					board[i + 224] = dir;
					if (kickPower != 0) {
						board[i + 288] = dir * 3;
						if (board[400 + throwInTeam] == 0) {
							int kx = (int) (Math.sin(Math.toRadians(aimAngle[throwInTeam] * 2.8125F)) * 32D);
							int ky = (int) (-Math.cos(Math.toRadians(aimAngle[throwInTeam] * 2.8125F)) * 32D);
							if (ballFlank != 0)
								ballX = 7712;
							// This scales the power by 0.8, e.g. kickPower 100..149 gives 80..119.
							pushBy((kickPower << 3) / 10, kx, ky, throwInTeam);
						} else {
							pushAway((kickPower << 3) / 10, dir, throwInTeam);
						}
						// waitTicks holds 11 entries per side. Entries 1..10 of the side not on the
						// ball are set to 10.
						for (int j = 1; j < 11; j++)
							waitTicks[(1 - throwInTeam) * 11 + j] = 10;
						setPiece = 0;
						board[392 + throwInTeam] = takerSlot;
						board[386 + throwInTeam] = 99999;
					}
					restartDelay = 288;
				}
				for (int base = 0; base < 4; base++) {
					int first;
					if (base < 2)
						first = throwInTeam * 11;
					else
						first = (1 - throwInTeam) * 11;
					int p = first + board[base + 402];
					if ((random.nextInt() & 0x7fffffff) % 100 < 40) {
						int reach = 640;
						if (base > 1)
							reach = 1920;
						int tx = ballX + (int) (Math.sin(Math.toRadians(aimAngle[throwInTeam] * 2.8125F)) * reach)
								+ ((random.nextInt() & 0x7fffffff) % 40 - 20 << 5);
						int ty = ballY + (int) (-Math.cos(Math.toRadians(aimAngle[throwInTeam] * 2.8125F)) * reach)
								+ ((random.nextInt() & 0x7fffffff) % 40 - 20 << 5);
						board[p + 224] = directionToPoint(p, tx, ty);
					}
					board[p + 192] = 3;
					stepEntity(p);
				}
				break;
			}

			case 4 : {

				int takerSlot = board[384 + cornerTeam];
				board[402] = board[384 + cornerTeam] + 1;
				if (board[402] > 9)
					board[402] = 1;
				board[403] = board[402] + 1;
				if (board[400 + (1 - cornerTeam)] != 0)
					board[404] = board[384 + (1 - cornerTeam)];
				else {
					board[404] = board[384 + (1 - cornerTeam)] + 1;
					if (board[404] > 10)
						board[404] = 1;
				}
				board[405] = board[404] + 1;
				if (board[405] > 10)
					board[405] = 1;

				if (linkMode && cornerTeam == 1) {
					keyBits = peerKeyBits;
					kickPower = peerKickPower;

				}
				int i = cornerTeam * 11 + takerSlot;
				int dir = board[i + 224];
				if (distanceSqToBall(board[i], board[i + 32]) > 24) {
					board[i + 224] = directionToBall(board[i], board[i + 32]);
					board[i + 192] = 3;
					stepEntity(i);
				} else {
					if (board[i + 192] != 0)
						dir = directionToPoint(i, 4256, 5664);
					board[i + 192] = 0;
					// This parses as (24 + ballFlank × 218) << 5, giving 768 for ballFlank 0 and
					// 7744 for ballFlank 1.
					board[i] = 24 + ballFlank * 218 << 5;

					if (ballY < 5664)
						board[i + 32] = 1280;
					else
						board[i + 32] = 10048;
					if (board[400 + cornerTeam] == 0) {
						idleTimers[cornerTeam] = 4;
						int chosen = chooseDirection(i, dir, keyBits, cornerTeam);
						dir = turnToward(board[i + 224], chosen);
					} else {
						kickPower = 0;
						int p = cornerTeam * 11 + board[402];
						int passDir = directionToPoint(i, board[p], board[p + 32]);
						if (dir == passDir) {
							if (distanceSq(i, board[p], board[p + 32]) < 4900) {
								kickPower = (random.nextInt() & 0x7fffffff) % 80 + 120;
								board[384 + cornerTeam] = board[402];
							}
						} else
							dir = passDir;

						// ballEnd and then ballFlank narrow the allowed directions in turn, so the
						// second clamp has the final say.
						if (ballEnd != 0) {
							if (dir == 3)
								dir = 2;
							if ((dir < 6) && (dir > 3))
								dir = 6;
						} else {
							if (dir < 2)
								dir = 2;
							if (dir > 6)
								dir = 6;
						}

						if (ballFlank != 0) {
							if ((dir > 0) && (dir < 3))
								dir = 0;
							if (dir == 3)
								dir = 4;
						} else {
							if (dir > 5)
								dir = 0;
							if (dir == 5)
								dir = 4;
						}

						if (board[400 + (1 - cornerTeam)] == 0) {
							idleTimers[cornerTeam] = 4;
							p = board[384 + (1 - cornerTeam)] + (1 - cornerTeam) * 11;
							if (distanceSqToBall(board[p], board[p + 32]) > 900)
								updateHumanPlayer(p, keyBits, kickPower);
							else {
								board[p + 224] = directionToPoint(p, 4256, board[p + 32]);
								board[p + 192] = 3;
								stepEntity(p);
							}
						}
					}
					board[i + 288] = dir * 3;
					ballX = board[i] + (dataTable[138 + (dir << 1)] * 6 >> 2);
					ballY = board[i + 32] + (dataTable[138 + ((dir << 1) + 1)] * 6 >> 2);

					board[i + 224] = dir;
					if (kickPower != 0) {
						if (board[400 + cornerTeam] == 0) {
							int kx = (int) (Math.sin(Math.toRadians(aimAngle[cornerTeam] * 2.8125F)) * 32D);
							int ky = (int) (-Math.cos(Math.toRadians(aimAngle[cornerTeam] * 2.8125F)) * 32D);
							pushBy(kickPower + 30, kx, ky, cornerTeam);
						} else
							pushAway(kickPower + 30, dir, cornerTeam);
						setPiece = 0;
						board[392 + cornerTeam] = takerSlot;
						board[386 + cornerTeam] = 99999;
					}
				}
				for (int base = 0; base < 4; base++) {
					int first;
					if (base < 2)
						first = cornerTeam * 11;
					else
						first = (1 - cornerTeam) * 11;
					int p = first + board[base + 402];
					if ((random.nextInt() & 0x7fffffff) % 100 < 30) {
						int rx = (random.nextInt() & 0x7fffffff) % 40 - 20;
						int tx;
						if (ballFlank == 0)
							tx = 4256 - (rx + 40 << 5);
						else
							tx = 4256 + (rx + 40 << 5);

						int ry = (random.nextInt() & 0x7fffffff) % 40 - 20;
						int ty;
						if (ballY < 5664)
							ty = ry + 70 << 5;
						else
							ty = ry + 284 << 5;
						board[p + 224] = directionToPoint(p, tx, ty);
					}
					board[p + 192] = 2;
					stepEntity(p);
				}
				updateGoalkeeper(0, 0);
				updateGoalkeeper(11, 1);
				break;
			}

			case 6 : {

				int i = board[384 + freeKickTeam];
				i += freeKickTeam * 11;

				board[402] = board[384 + freeKickTeam] + 1;
				if (board[402] > 9)
					board[402] = 1;
				board[403] = board[402] + 1;
				if (board[400 + (1 - freeKickTeam)] != 0)
					board[404] = board[384 + (1 - freeKickTeam)];
				else {
					board[404] = board[384 + (1 - freeKickTeam)] + 1;
					if (board[404] > 10)
						board[404] = 1;
				}
				board[405] = board[404] + 1;
				if (board[405] > 10)
					board[405] = 1;

				if (linkMode && freeKickTeam == 1) {
					keyBits = peerKeyBits;
					kickPower = peerKickPower;
				}
				int receiver = -1;
				freeKickTicks++;
				int dir;
				if (board[400 + freeKickTeam] == 0) {
					idleTimers[freeKickTeam] = 4;
					dir = chooseDirection(i, 0, keyBits, freeKickTeam);
				} else {
					if (freeKickTicks < 30) {
						kickPower = 0;
						dir = board[i + 224];
					} else {
						dir = board[i + 224];
						kickPower = 0;

						for (int j = freeKickTeam * 11 + 1; j < freeKickTeam * 11 + 11; j++) {
							if (j == i)
								continue;
							int x = board[j];
							int y = board[j + 32];
							if (Math.abs(dir - directionToPoint(i, x, y)) < 2) {
								int vx = x - board[i];
								int vy = y - board[i + 32];
								int ax = Math.abs(vx);
								int ay = Math.abs(vy);
								// Power is the larger axis distance / 15, and steps is that
								// distance / 32, at least 1. For example, vx 1600 and vy 320
								// give kickPower 106, steps 50 and kick (32, 6).
								if (ax < ay)
									kickPower = ay / 15;
								else
									kickPower = ax / 15;
								int steps;
								if (ax < ay)
									steps = ay >> 5;
								else
									steps = ax >> 5;
								if (steps == 0)
									steps = 1;
								kickX = vx / steps;
								kickY = vy / steps;
								receiver = j;
								break;

							} else if ((freeKickTicks & 3) == 0)
								dir = dir + 1 & 7;
						}
					}
				}
				board[i + 224] = dir;
				if ((kickPower != 0) && (freeKickTicks >= 15)) {
					if (board[400 + freeKickTeam] == 0) {
						int bestDist = Integer.MAX_VALUE;
						int bestAngle = Integer.MAX_VALUE;
						for (int j = freeKickTeam * 11 + 1; j < freeKickTeam * 11 + 11; j++) {
							if (j == i)
								continue;
							int x = board[j];
							int y = board[j + 32];
							// A difference of 6 or 7 folds to 2 or 1, but only dirDiff == 0 passes. So
							// among teammates exactly along dir, the nearest wins.
							int dirDiff = Math.abs(directionToPoint(i, x, y) - dir);
							if (dirDiff > 5)
								dirDiff = 8 - dirDiff;
							if (dirDiff > 0)
								continue;
							int vx = x - board[i];
							int vy = y - board[i + 32];

							int distSq = vx * vx + vy * vy;
							if ((dirDiff <= bestAngle) && (distSq <= bestDist)) {
								bestAngle = dirDiff;
								bestDist = distSq;
								receiver = j;
							}
						}
						if (receiver >= 0) {
							int x = board[receiver];
							int y = board[receiver + 32];
							int vx = x - board[i];
							int vy = y - board[i + 32];
							int ax = Math.abs(vx);
							int ay = Math.abs(vy);
							if (ax < ay)
								kickPower = ay / 15;
							else
								kickPower = ax / 15;
							int steps;
							if (ax < ay)
								steps = ay >> 5;
							else
								steps = ax >> 5;
							if (steps == 0)
								steps = 1;
							kickX = vx / steps;
							kickY = vy / steps;
						} else {
							kickX = (int) (Math.sin(Math.toRadians(aimAngle[freeKickTeam] * 2.8125F)) * 32D);
							kickY = (int) (-Math.cos(Math.toRadians(aimAngle[freeKickTeam] * 2.8125F)) * 32D);
						}
					}
					if (kickPower < 100)
						kickPower = 100;
					if (kickPower > 220)
						kickPower = 220;
					pushBy(kickPower, kickX, kickY, freeKickTeam);
					if (receiver >= 0) {
						board[384 + freeKickTeam] = receiver % 11;
						if (board[400 + freeKickTeam] == 0)
							cooldown[freeKickTeam] = 9;
					}
					setPiece = 0;
				}
				board[i] = ballX - (int) (Math.sin(Math.toRadians(aimAngle[freeKickTeam] * 2.8125F)) * 128D);
				board[i + 32] = ballY + (int) (Math.cos(Math.toRadians(aimAngle[freeKickTeam] * 2.8125F)) * 128D);
				for (int base = 0; base < 4; base++) {
					int first;
					if (base < 2)
						first = freeKickTeam * 11;
					else
						first = (1 - freeKickTeam) * 11;
					int p = first + board[base + 402];
					if ((random.nextInt() & 0x7fffffff) % 100 < 30) {
						int tx = ballX + (int) (Math.sin(Math.toRadians(aimAngle[freeKickTeam] * 2.8125F)) * 1280D) + ((random.nextInt() & 0x7fffffff) % 40 - 20 << 5);
						int ty = ballY + (int) (-Math.cos(Math.toRadians(aimAngle[freeKickTeam] * 2.8125F)) * 1280D) + ((random.nextInt() & 0x7fffffff) % 40 - 20 << 5);
						board[p + 224] = directionToPoint(p, tx, ty);
					}
					board[p + 192] = 2;
					stepEntity(p);
				}
				updateGoalkeeper(0, 0);
				updateGoalkeeper(11, 1);
				break;
			}
			case 7 : {
				if (linkMode && freeKickTeam == 1) {
					keyBits = peerKeyBits;
					kickPower = peerKickPower;
				}
				int i = board[384 + freeKickTeam];
				i += freeKickTeam * 11;
				if (distanceSqToBall(board[i], board[i + 32]) > 32) {
					board[i + 224] = directionToBall(board[i], board[i + 32]);
					board[i + 192] = 3;
					stepEntity(i);
				} else {
					board[i + 192] = 0;
					int dir;
					if (board[400 + freeKickTeam] == 0) {
						idleTimers[freeKickTeam] = 4;
						dir = chooseDirection(i, 0, keyBits, freeKickTeam);
					} else {
						dir = board[i + 224];
						// The computer shoots at once along its aim, with the power of its shots
						// in play, instead of waiting for the human's fire key.
						kickPower = (random.nextInt() & 0x7fffffff) % 70 + 180;
						kickX = (int) (Math.sin(Math.toRadians(aimAngle[freeKickTeam] * 2.8125F)) * 32D);
						kickY = (int) (-Math.cos(Math.toRadians(aimAngle[freeKickTeam] * 2.8125F)) * 32D);
					}
					board[i + 224] = dir;
					if (kickPower != 0) {
						if (board[400 + freeKickTeam] == 0) {
							kickX = (int) (Math.sin(Math.toRadians(aimAngle[freeKickTeam] * 2.8125F)) * 32D);
							kickY = (int) (-Math.cos(Math.toRadians(aimAngle[freeKickTeam] * 2.8125F)) * 32D);
						}
						if (kickPower < 90)
							kickPower = 90;
						if (kickPower > 220)
							kickPower = 220;
						pushBy(kickPower, kickX, kickY, freeKickTeam);
						setPiece = 0;
					}
					board[i] = ballX - (int) (Math.sin(Math.toRadians(aimAngle[freeKickTeam] * 2.8125F)) * 96D);
					board[i + 32] = ballY + (int) (Math.cos(Math.toRadians(aimAngle[freeKickTeam] * 2.8125F)) * 96D);
				}
				int first = 0;
				for (int side = 0; side < 2; side++) {
					for (int base = 0; base < 11; base++) {
						int p = first + base;
						if (base == 0) {
							if (side == defendingTeam) {
								int distX = 0;
								int distY = 0;
								if ((board[p + 64] - board[p]) < 0)
									distX = -(board[p + 64] - board[p]);
								else
									distX = board[p + 64] - board[p];
								if ((board[p + 96] - board[p + 32]) < 0)
									distY = -(board[p + 96] - board[p + 32]);
								else
									distY = board[p + 96] - board[p + 32];

								if ((distX < 128) && (distY < 128)) {
									board[p] = board[p + 64];
									board[p + 32] = board[p + 96];
									board[p + 224] = directionToPoint(p, 4256, 5152);
									board[p + 192] = 0;
								} else {
									board[p + 224] = directionToPoint(p, board[p + 64], board[p + 96]);
									board[p + 192] = 3;
									moveEntity(p);
								}
							}
						} else {
							if ((side == freeKickTeam) && (base == i % 11))
								continue;
							int aim = board[p + 32];
							if (Math.abs(aim - 5664) > 78 * 32)
								aim = (aim + 5664) / 2;
							if (Math.abs(aim - board[p + 32]) < 320) {
								settledCount++;
								board[p + 224] = directionToBall(board[p], board[p + 32]);
								board[p + 288] = board[p + 224] * 3;
								board[p + 192] = 0;
							} else {
								board[p + 224] = directionToPoint(p, board[p + 64], aim);
								board[p + 192] = 3;
								stepEntity(p);
							}
						}
					}
					first += 11;
				}
				break;
			}
			default :
				break;
		}

		if (board[400] == 0) {
			board[22] = board[board[384]];
			board[54] = board[board[384] + 32];
		}
		if (cooldown[0] > 0)
			cooldown[0]--;
		if (cooldown[1] > 0)
			cooldown[1]--;
	}


    private void updatePhysics() {
        if (bannerPhase == 0) {
            updatePlayers();
            // Height ballHeight loses 15 per tick to gravity. When it drops to 8 or below it bounces
            // with 70% of its speed, so -100 becomes 70.
            ballSpeedZ -= 15;
            ballHeight += ballSpeedZ;
            if (ballHeight <= 8) {
                ballSpeedZ = -(ballSpeedZ * 7 / 10);
                ballHeight = 0;
            }
            // 坐标为 1/32 像素
            ballX += ballSpeedX;
            ballY += ballSpeedY;
            ballSpeedX -= ballSpeedX / 16;
            ballSpeedY -= ballSpeedY / 16;
            if (Math.abs(ballSpeedX) < 20)
                ballSpeedX = 0;
            if (Math.abs(ballSpeedY) < 20)
                ballSpeedY = 0;

            int goalLineOffset;
            if (ballY < 177 * 32) {
                defendingTeam = bottomTeam ^ 1;
                ballEnd = 0;
                goalLineOffset = 0;
            } else {
                defendingTeam = bottomTeam;
                ballEnd = 1;
                goalLineOffset = 274;
            }
            int sideLineOffset;
            if (ballX < 133 * 32) {
                ballFlank = 0;
                sideLineOffset = 0;
            } else {
                ballFlank = 1;
                sideLineOffset = 218;
            }
            if (setPiece == 0) {
                // 边线
                int sideLine = sideLineOffset + 24 << 5;
                if (ballX < sideLine && ballFlank == 0 || ballX > sideLine && ballFlank != 0) {
                    ballSpeedX = 0;
                    ballSpeedY = 0;
                    ballSpeedZ = 0;
                    ballHeight = 0;
                    ballX = sideLine;
                    setPiece = 3;
                    throwInTeam = 1 - lastTouchTeam;
                    playTrack(2);
                    if (ballFlank == 0) {
                        aimAngle[throwInTeam] = 32;
                    } else {
                        aimAngle[throwInTeam] = 96;
                    }
                }
                // 底线
                int goalLine = goalLineOffset + 40 << 5;
                if (ballY < goalLine && ballEnd == 0 || ballY > goalLine && ballEnd != 0) {
                    int column;
                    if ((column = ballX >> 5) > 122 && column < 144 && ballHeight < 540) {
                        scoringTeam = defendingTeam ^ 1;
                        board[390 + scoringTeam]++;
                        if (lastTouchTeam != scoringTeam) {
                            ownGoal = 1;
                        } else {
                            ownGoal = 0;
                        }
                        breakKind = 0;
                        bannerPhase = 1;
                        bannerY = -512;
                        bannerSpeed = 32;
                        bannerKind = 2;
                        // 所有球员回到开球位置
                        for (int player = 0; player < PLAYER_COUNT; player++) {
                            int team = player / 11;
                            int slot = player % 11;
                            int formation = board[team + 388];
                            board[team + 394] = 0;
                            int kickoffTeam;
                            // Inside this loop bannerPhase is 1 and breakKind is 0, so the team that
                            // conceded kicks off.
                            if (bannerPhase != 0 && breakKind == 0) {
                                kickoffTeam = scoringTeam ^ 1;
                            } else {
                                kickoffTeam = firstKickoffTeam;
                                // Once matchClock reaches 2700000 the teams have swapped ends, so
                                // the kickoff team and each team's half are both flipped.
                                if (matchClock >= 2700000) {
                                    kickoffTeam ^= 1;
                                }
                            }
                            int base = (formation * 11 + slot) * 3;
                            int x = dataTable[base] + 24;
                            int y;
                            if (team == 0 && matchClock < 2700000 || team != 0 && matchClock >= 2700000) {
                                y = dataTable[base + 1] + 40 + 137;
                                if (team == kickoffTeam) {
                                    if (slot == 9) {
                                        x = 133;
                                        y = 179;
                                    } else if (slot == 10) {
                                        x = 113;
                                        y = 177;
                                    }
                                }
                            } else {
                                y = 137 - dataTable[base + 1] + 40;
                                if (team == kickoffTeam) {
                                    if (slot == 9) {
                                        x = 133;
                                        y = 175;
                                    } else if (slot == 10) {
                                        x = 153;
                                        y = 177;
                                    }
                                }
                            }
                            board[player + 64] = x << 5;
                            board[player + 96] = y << 5;
                            waitTicks[player] = 0;
                        }
                        playTrack(0);
                        view.vibrate(1500);
                    } else if (lastTouchTeam == bottomTeam && goalLineOffset == 0 || lastTouchTeam != bottomTeam && goalLineOffset != 0) {
                        playTrack(2);
                        setPiece = 2;
                        settledCount = 0;
                        lastTouchTeam ^= 1;
                        if (goalLineOffset == 0) {
                            aimAngle[lastTouchTeam] = 64;
                        } else {
                            aimAngle[lastTouchTeam] = 0;
                        }
                    } else {
                        ballX = sideLineOffset + 24 << 5;
                        setPiece = 4;
                        cornerTeam = 1 - lastTouchTeam;
                        if (goalLineOffset == 0) {
                            if (sideLineOffset == 0) {
                                aimAngle[cornerTeam] = 36;
                            } else {
                                aimAngle[cornerTeam] = 92;
                            }
                        } else if (sideLineOffset == 0) {
                            aimAngle[cornerTeam] = 28;
                        } else {
                            aimAngle[cornerTeam] = 100;
                        }
                        playTrack(2);
                    }
                    ballY = goalLine;
                    ballSpeedX = 0;
                    ballSpeedY = 0;
                    ballSpeedZ = 0;
                    ballHeight = 0;
                }
            }
            if (Math.abs(ballSpeedX) + Math.abs(ballSpeedY) > 8) {
                board[311] = (board[311] + 1) % 3;
            }
            board[23] = ballX;
            board[55] = ballY;
            board[24] = ballX;
            board[56] = ballY;
            return;
        }
        // Captured before bannerY steps, so board[58] gets the previous value. The breakKind 0
        // and 1 path stores the reset value instead.
        int prevBannerY = bannerY;
        if (bannerKind == 2) {
            int offset = 0;
            int settled = 0;
            for (int team = 0; team < 2; team++) {
                for (int slot = 0; slot < 11; slot++) {
                    int player = offset + slot;
                    if (distanceSq(player, board[player + 64], board[player + 96]) > 16) {
                        board[player + 224] = directionToPoint(player, board[player + 64], board[player + 96]);
                        board[player + 192] = 2;
                        stepEntity(player);
                    } else {
                        board[player] = board[player + 64];
                        board[player + 32] = board[player + 96];
                        board[player + 192] = 0;
                        settled++;
                    }
                }
                offset += 11;
            }
            if (bannerY > 2560 || settled >= PLAYER_COUNT) {
                ballX = 133 * 32;
                ballY = 177 * 32;
                ballHeight = 0;
                ballSpeedZ = 0;
                ballSpeedX = 0;
                ballSpeedY = 0;
                board[23] = ballX;
                board[55] = ballY;
                board[24] = ballX;
                board[56] = ballY;
            }
            if (settled < PLAYER_COUNT) {
                bannerSpeed = 128;
            } else {
                // Forcing 10240 makes case 1 below switch to bannerPhase 2 in this same call once
                // every player is in place.
                bannerY = 10240;
            }
            if (board[400] == 0) {
                board[22] = board[board[384]];
                board[54] = board[board[384] + 32];
            }
        }
        switch (bannerPhase) {
            case 1:
                // The step grows by 18 each tick, so the banner accelerates: 32, then 82, then 150.
                bannerY += bannerSpeed;
                bannerSpeed += 18;
                if (bannerY >= 10240) {
                    bannerPhase = 2;
                    bannerSpeed = -(bannerSpeed << 2) / 10;
                    bannerY = 5120;
                }
                break;
            case 2:
                bannerPhase = 3;
                bannerSpeed = 28;
                switch (breakKind) {
                    case 0:
                    case 1:
                        initEntities();
                        originX = (ballX >> 5) - 120;
                        originY = (ballY >> 5) - 160;
                        prevBannerY = bannerY;
                        board[58] = prevBannerY;
                        return;
                    case 2:
                        matchOver = true;
                        bannerSpeed = 0;
                        bannerPhase = 2;
                        board[58] = prevBannerY;
                        return;
                    default:
                        board[58] = prevBannerY;
                        return;
                }
            case 3:
                bannerPhase = 0;
                break;
            default:
                break;
        }
        board[58] = prevBannerY;
    }


    private void updateCamera() {
        originX += (board[23] >> 5) - 120 - originX >> 1;
        originY += (board[55] >> 5) - 160 - originY >> 1;
        if (originX < 0) {
            originX = 0;
        }
        if (originY < 0) {
            originY = 0;
        }
        if (originX > 3 * 8) {
            originX = 3 * 8;
        }
        if (originY > 4 * 8) {
            originY = 4 * 8;
        }
    }


    private void resetGame() {
        cooldown[0] = 0;
        cooldown[1] = 0;
        lastSound = -1;
        lastEvent = 0;
        keyBits = 0;
        prevKeyBits = 0;
        bottomTeam = 0;
        matchOver = false;
        bannerPhase = 0;
        matchClock = 0;
        lasttime = System.currentTimeMillis();
        aimUntil[0] = aimUntil[1] = lasttime;
        int ownTeam;
        int otherTeam;
        if (mirrored) {
            ownTeam = board[407];
            otherTeam = board[406];
        } else {
            ownTeam = board[406];
            otherTeam = board[407];
        }
        // 两队等级差
        int gap = teamRanks[ownTeam] - teamRanks[otherTeam];
        if (board[400] == 0) {
            board[396] = dataTable[158 + aiLevel * 9] + (gap << 1);
            board[398] = dataTable[158 + aiLevel * 9 + 1] + (gap << 1);
            board[397] = dataTable[158 + aiLevel * 9 + 2] - gap * 3;
            board[399] = dataTable[158 + aiLevel * 9 + 3] - gap * 3;
            steerChance = dataTable[158 + aiLevel * 9 + 4] - gap * 3;
            if (steerChance < 2) {
                steerChance = 2;
            }
            tackleRange = dataTable[158 + aiLevel * 9 + 5] + gap * 50;
            passAttemptChance = dataTable[158 + aiLevel * 9 + 6] - gap * 3;
            tackleChance = dataTable[158 + aiLevel * 9 + 7] - gap * 3;
            // gap / 2 truncates toward zero, so a gap of -1 leaves this unchanged. The clamps keep
            // steerChance and longShotChance at 2 or more.
            longShotChance = dataTable[158 + aiLevel * 9 + 8] - gap / 2;
            if (longShotChance < 2) {
                longShotChance = 2;
            }
        } else {
            board[396] = dataTable[168];
            board[398] = dataTable[169];
            board[397] = dataTable[168];
            board[399] = dataTable[169];
            steerChance = dataTable[180];
            tackleRange = dataTable[181];
            passAttemptChance = dataTable[182];
            tackleChance = dataTable[183];
            longShotChance = dataTable[184];
        }
        firstKickoffTeam = random.nextInt() & 1;
        ballOwner = firstKickoffTeam;
        lastTouchTeam = firstKickoffTeam;
        board[392] = -1;
        board[393] = -1;
        board[400] = 0;
        if (linkMode) {
            board[401] = 0;
        } else {
            board[401] = 1;
        }
        originX = 0;
        originY = 0;
        placeEntity(22, 0, 0, 0, -1);
        placeEntity(24, 133, 177, 4, -1);
        placeEntity(23, 133, 177, 1, -1);
        board[215] = -1;
        board[119] = 0;
        for (int player = 0; player < PLAYER_COUNT; player++) {
            int base = (board[388 + player / 11] * 11 + player % 11) * 3;
            int role = dataTable[base + 2];
            int x = dataTable[base];
            int y = dataTable[base + 1];
            if (player < 11) {
                if (role == 0) {
                    placeEntity(player, x, y, 9, role);
                } else {
                    placeEntity(player, x, y, 45, role);
                }
            } else if (role == 0) {
                placeEntity(player, x, y, 75, role);
            } else {
                placeEntity(player, x, y, 111, role);
            }
            waitTicks[player] = 0;
        }
        placeEntity(25, 106, 301, 5, -1);
        placeEntity(26, 120, -100, 6, -1);
        initEntities();
        board[391] = 0;
        board[390] = 0;
        originX = (board[23] >> 5) - 120;
        originY = (board[55] >> 5) - 160;
        // bannerPhase was just reset to 0, so this runs the ball step once to fill in the ball and
        // camera slots.
        if (!mirrored) {
            updatePhysics();
        }
        pausedByPeer = 0;
    }


    // 按键转成方向与动作位
    private int readKeys() {
        int keys = 0;
        if (view.keyHeld || view.keyPending) {
            // Clearing keyPending makes a single press report once, while keyHeld keeps reporting
            // for as long as it stays set.
            view.keyPending = false;
            if (view.keyCode != -3 && view.keyCode != 52 && view.keyCode != 49 && view.keyCode != 55) {
                if (view.keyCode == -4 || view.keyCode == 54 || view.keyCode == 51 || view.keyCode == 57) {
                    keys = 2;
                }
            } else {
                keys = 1;
            }
            if (view.keyCode != -1 && view.keyCode != 50 && view.keyCode != 49 && view.keyCode != 51) {
                if (view.keyCode == -2 || view.keyCode == 56 || view.keyCode == 55 || view.keyCode == 57) {
                    keys |= 0x40;
                }
            } else {
                keys |= 0x20;
            }
            if (view.keyCode == -5 || view.keyCode == 53) {
                keys |= currentStep == 1 ? 8 : 4;
            }
            if (view.keyCode == -7 || view.keyCode == 35) {
                keys |= 4;
            }
            if (view.keyCode == -6 || view.keyCode == 42) {
                keys |= currentStep == 1 ? 16 : 4;
            }
        }
        return keys;
    }


    private void openPauseMenu() {
        view.setMenuMode(1, 1);
        view.addItem((short) 92);
        view.showMenu((short) 5, (short) 14, (short) 17);
        menuCursor = 0;
    }


    private void openOptionsMenu() {
        view.setMenuMode(0, 1);
        view.addItem((short) 1);
        view.addItem(volumeTextId(volume));
        view.addItem(vibrationTextId(vibration));
        view.addItem(turningTextId(turningTeam0));
        view.addItem(controlsTextId(controlsTeam0));
        view.showMenu((short) -1, (short) 3, (short) 17);
        menuCursor = 1;
    }


    private void openQuitPrompt() {
        view.setMenuMode(1, 1);
        view.addItem((short) 105);
        view.setMessage((short) 28);
        view.showMenu((short) -1, (short) 0, (short) 7);
        menuCursor = 0;
        restoreSelection(0);
    }


    public static short teamTextId(int team) {
        int id = -1;
        switch (team) {
            case 0:
                id = 65;
                break;
            case 1:
                id = 54;
                break;
            case 2:
                id = 43;
                break;
            case 3:
                id = 37;
                break;
            case 4:
                id = 39;
                break;
            case 5:
                id = 36;
                break;
            case 6:
                id = 35;
                break;
            case 7:
                id = 34;
                break;
            case 8:
                id = 33;
                break;
            case 9:
                id = 32;
                break;
            case 10:
                id = 64;
                break;
            case 11:
                id = 63;
                break;
            case 12:
                id = 62;
                break;
            case 13:
                id = 61;
                break;
            case 14:
                id = 60;
                break;
            case 15:
                id = 38;
                break;
            case 16:
                id = 59;
                break;
            case 17:
                id = 58;
                break;
            case 18:
                id = 57;
                break;
            case 19:
                id = 56;
                break;
            case 20:
                id = 55;
                break;
            case 21:
                id = 53;
                break;
            case 22:
                id = 52;
                break;
            case 23:
                id = 51;
                break;
            case 24:
                id = 50;
                break;
            case 25:
                id = 49;
                break;
            case 26:
                id = 48;
                break;
            case 27:
                id = 47;
                break;
            case 28:
                id = 46;
                break;
            case 29:
                id = 45;
                break;
            case 30:
                id = 44;
                break;
            case 31:
                id = 42;
                break;
            case 32:
                id = 41;
                break;
            case 33:
                id = 40;
                break;
            default:
                break;
        }
        return (short) id;
    }


    private static short volumeTextId(int option) {
        int id = -1;
        switch (option) {
            case 0:
                id = 20;
                break;
            case 1:
                id = 22;
                break;
            case 2:
                id = 21;
                break;
            case 3:
                id = 23;
                break;
            default:
                break;
        }
        return (short) id;
    }


    private static short vibrationTextId(int option) {
        int id = -1;
        switch (option) {
            case 0:
                id = 24;
                break;
            case 1:
                id = 25;
                break;
            default:
                break;
        }
        return (short) id;
    }


    private static short difficultyTextId(int option) {
        int id = -1;
        switch (option) {
            case 0:
                id = 140;
                break;
            case 1:
                id = 106;
                break;
            case 2:
                id = 130;
                break;
            default:
                break;
        }
        return (short) id;
    }


    private static short turningTextId(int option) {
        int id = -1;
        switch (option) {
            case 0:
                id = 79;
                break;
            case 1:
                id = 141;
                break;
            default:
                break;
        }
        return (short) id;
    }


    private static short controlsTextId(int option) {
        int id = -1;
        switch (option) {
            case 0:
                id = 151;
                break;
            case 1:
                id = 152;
                break;
            case 2:
                id = 150;
                break;
            default:
                break;
        }
        return (short) id;
    }


    private static short matchMinutes(int option) {
        int minutes = -1;
        switch (option) {
            case 0:
                minutes = 3;
                break;
            case 1:
                minutes = 5;
                break;
            case 2:
                minutes = 7;
                break;
            default:
                break;
        }
        return (short) minutes;
    }


    // 跳过对方已选的队伍
    public final int advanceIndex(int index) {
        if (index < view.pageEntries.size() - 1) {
            index = index >= board[406 + (1 - pickSide)] ? index + 1 : index;
        }
        return index;
    }


    private void clearSelections() {
        savedSelections = new int[47];
        for (int page = 0; page < 47; page++) {
            savedSelections[page] = -1;
        }
    }


    private void saveSelection(int page, int selection) {
        if (page > 0 && page < 47) {
            savedSelections[page] = selection;
        }
    }


    private void restoreSelection(int fallback) {
        int page = currentStep;
        int saved = -1;
        if (page > 0 && page < 47) {
            saved = savedSelections[page];
        }
        menuCursor = saved;
        if (menuCursor == -1) {
            menuCursor = fallback;
        }
    }


    /**
     * Clamps the 1-based menuCursor to an existing row: 0 or less shows row 0, and anything past
     * recordRows shows the last row.
     */
    private void showRecordPage() {
		// get the actual page number (correct for overflow)
		int realpage = menuCursor - 1;
		if (realpage >= recordRows)
			realpage = recordRows - 1;
		else if (realpage < 0)
			realpage = 0;

		// build the form
		view.setMenuMode(1, 1);
		view.setLayout(1);
		view.addItem((short) 121);
		labels = new String[1];
		labels[0] = "" + (realpage + 1); // page number
		view.addFormatted((short) 127, labels);

		labels[0] = "" + recordTable[realpage * colCount];
		view.addFormatted((short) 126, labels);

		labels = new String[1];
		labels[0] = "" + recordTable[realpage * colCount + 1];
		view.addFormatted((short) 98, labels);

		labels = new String[2];
		labels[0] = "" + recordTable[realpage * colCount + 2];
		labels[1] = "" + recordTable[realpage * colCount + 3];
		view.addFormatted((short) 99, labels);

		view.showMenu((short) -1, (short) -1, (short) 17);

		if (menuCursor <= 0) {
			menuCursor = 1;
		}
	}


    /**
     * Inserts a new entry at its sorted position.
     * 
     * @return the index of the new entry or -1 if it was not inserted
     */
    private int insertEntry(int finalPosition, int leaguePoints, int goalsFor, int goalsAgainst, int teamIndex) {
        int index = -1;
        int[] entry;

        // search the right position
        loop: {
            for (int i = 0; i < recordRows; i++) {
                entry = getEntry(i);
                // Rows are kept in ascending finalPosition order: a lower position goes first. On equal
                // position, more points go first. On equal points, the new entry goes first if its
                // goalsFor - goalsAgainst is at least the stored entry's [2] - [3].
                if (finalPosition < entry[0]) {
                    // if the new position is lower

                    // insert entry before this one
                    index = i;
                    insertAt(index, finalPosition, leaguePoints, goalsFor, goalsAgainst, teamIndex);
                    break loop;
                } else if (finalPosition == entry[0]) {
                    // if the positions are equal

                    // insert entry before
                    if (leaguePoints > entry[1]) {
                        index = i;
                        insertAt(index, finalPosition, leaguePoints, goalsFor, goalsAgainst, teamIndex);
                        break loop;
                    } else if (leaguePoints == entry[1]) {
                        // if the points are equal

                        // insert entry before
                        if (goalsFor - goalsAgainst >= entry[2] - entry[3]) {
                            index = i;
                            insertAt(index, finalPosition, leaguePoints, goalsFor, goalsAgainst, teamIndex);
                            break loop;
                        }
                    }
                }
            }
        }

        return index;
    }


    /**
     * Inserts the specified entry at the specified position in this structure.
     * Shifts the element currently at that position (if any) and any subsequent
     * elements to the right; the last entry is dropped.
     */
    private void insertAt(int index, int finalPosition, int leaguePoints, int goalsFor, int goalsAgainst, int teamIndex) {
        // check position
        if (index >= recordRows || index < 0) {
            return;
        }

        // move all upper tags from index one step further
        for (int i = recordRows - 2; i >= index; i--) {
            recordTable[(i + 1) * colCount] = recordTable[i * colCount];
            recordTable[(i + 1) * colCount + 1] = recordTable[i * colCount + 1];
            recordTable[(i + 1) * colCount + 2] = recordTable[i * colCount + 2];
            recordTable[(i + 1) * colCount + 3] = recordTable[i * colCount + 3];
            recordTable[(i + 1) * colCount + 4] = recordTable[i * colCount + 4];
        }

        // insert stats
        setEntry(index, finalPosition, leaguePoints, goalsFor, goalsAgainst, teamIndex);
    }


    /**
     * Adds the given values to the summary row that follows the last entry.
     */
    private void addLinkResult(int wins, int losses, int draws) {
        // The summary row sits at index recordRows, just past the last ranked row. recordTable therefore
        // needs room for recordRows + 1 rows. Only columns 0 to 2 are accumulated.
        recordTable[recordRows * colCount] += wins;
        recordTable[recordRows * colCount + 1] += losses;
        recordTable[recordRows * colCount + 2] += draws;
    }


    /**
     * Sets the summary row that follows the last entry: won, lost and drawn.
     */
    private void setLinkResults(int wins, int losses, int draws) {
        recordTable[recordRows * colCount] = wins;
        recordTable[recordRows * colCount + 1] = losses;
        recordTable[recordRows * colCount + 2] = draws;
    }


    /**
     * Returns a copy of the entry at the specified position in this
     * structure.
     * 
     * @return the stats at the specified position, or null if the index is out of range
     */
    public final int[] getEntry(int index) {
        // check position
        if (index < 0 || index >= recordRows) {
            return null;
        }

        // return copy of stats
        int[] stats = new int[colCount];
        stats[0] = recordTable[index * colCount];
        stats[1] = recordTable[index * colCount + 1];
        stats[2] = recordTable[index * colCount + 2];
        stats[3] = recordTable[index * colCount + 3];
        stats[4] = recordTable[index * colCount + 4];
        return stats;
    }


    /**
     * Sets the stats at the specified position in this structure.
     */
    private void setEntry(int index, int finalPosition, int leaguePoints, int goalsFor, int goalsAgainst,
                          int teamIndex) {
        // check position
        if (index < 0 || index >= recordRows) {
            return;
        }

        // insert entry
        recordTable[index * colCount] = finalPosition;
        recordTable[index * colCount + 1] = leaguePoints;
        recordTable[index * colCount + 2] = goalsFor;
        recordTable[index * colCount + 3] = goalsAgainst;
        recordTable[index * colCount + 4] = teamIndex;
    }


    /**
     * Writes this side's input (kick power, keys, control options, pause, matchOver) to a packet.
     * 
     * @return the packet
     */
    private byte[] writeInputPacket() {
        try {
            // reset buffer
            buffer.reset();

            // write data
            DataOutputStream dos = new DataOutputStream(buffer);
            // Four ints, then the pause flag, then matchOver. readInputPacket reads the same layout.
            dos.writeInt(kickPower);
            dos.writeInt(keyBits);
            dos.writeInt(turningTeam0);
            dos.writeInt(controlsTeam0);
            // A pause that pausedByPeer marks as coming from the other side is sent as false, so
            // it is not echoed back.
            if (pausedByPeer == 0) {
                dos.writeBoolean(view.paused);
            } else {
                dos.writeBoolean(false);
            }
            dos.writeBoolean(matchOver);

        } catch (Exception e) {}

        return buffer.toByteArray();
    }


    /**
     * Applies the joining side's input packet.
     * 
     * @param data the packet
     */
    private void readInputPacket(byte[] data) {
        try {
            // read data
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

            peerKickPower = dis.readInt();
            peerKeyBits = dis.readInt();
            turningTeam1 = dis.readInt();
            controlsTeam1 = dis.readInt();
            boolean remotePaused = dis.readBoolean();
            // A remote pause only takes effect when the view is not already paused, and then marks
            // it with pausedByPeer = 1. A remote unpause only lifts a pause carrying that mark, so
            // a local pause survives.
            if (remotePaused) {
                if (!view.paused) {
                    pausedByPeer = 1;
                    view.paused = remotePaused;
                }
            } else if (view.paused && pausedByPeer != 0) {
                pausedByPeer = 0;
                view.paused = remotePaused;
            }
            peerMatchOver = dis.readBoolean();
        } catch (Exception e) {}
    }


    /**
     * Writes the host's match state (clock, score, ball, players, sound, event) to a packet.
     * 
     * @return the packet
     */
    private byte[] writeMatchPacket() {
        try {
            // reset buffer
            buffer.reset();

            // write data
            DataOutputStream dos = new DataOutputStream(buffer);
            // Version tag. readMatchPacket ignores the whole payload unless it reads 1 here. The fields
            // after it must stay in the same order on both sides.
            dos.writeShort(1); //version
            dos.writeInt(tickCount);
            dos.writeShort(setPiece);
            if (pausedByPeer == 0) {
                dos.writeBoolean(view.paused);
            } else {
                dos.writeBoolean(false);
            }
            dos.writeShort(ballHeight);
            dos.writeShort(board[23]);
            dos.writeShort(board[55]);
            dos.writeShort(throwInTeam);
            dos.writeShort(cornerTeam);
            dos.writeShort(board[384]);
            dos.writeShort(board[385]);
            dos.writeShort(aimKind[1]);
            dos.writeShort(aimAngle[1]);
            dos.writeInt(matchClock);
            dos.writeShort(bannerPhase);
            dos.writeShort(bottomTeam);
            dos.writeShort(breakKind);
            dos.writeShort(bannerKind);
            dos.writeShort(freeKickTeam);
            dos.writeBoolean(matchOver);
            dos.writeShort(board[390]);
            dos.writeShort(board[391]);
            dos.writeInt(ownGoal);

            // PLAYER_COUNT rows in six blocks at offsets 0, 32, 192, 224, 256 and 288, which makes 132
            // shorts.
            for (int i = 0; i < PLAYER_COUNT; i++) {
                dos.writeShort(board[i]);
                dos.writeShort(board[i + 32]);
                dos.writeShort(board[i + 192]);
                dos.writeShort(board[i + 224]);
                dos.writeShort(board[i + 256]);
                dos.writeShort(board[i + 288]);
            }

            dos.writeInt(lastSound);
            dos.writeInt(lastEvent);
            dos.writeInt(ballOwner);
            dos.writeInt(lastTouchTeam);

            // clear the pending values once written
            lastSound = -1;
            lastEvent = 0;
        } catch (Exception e) {}

        return buffer.toByteArray();
    }


    /**
     * Applies the host's match packet.
     * 
     * @param data the packet
     */
    private void readMatchPacket(byte[] data) {
        try {
            // read data
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

            // check version
            if (1 == dis.readShort()) {
                tickCount = dis.readInt();
                setPiece = dis.readShort();
                boolean remotePaused = dis.readBoolean();
                if (remotePaused) {
                    if (!view.paused) {
                        pausedByPeer = 1;
                        view.paused = remotePaused;
                    }
                } else if (view.paused && pausedByPeer != 0) {
                    pausedByPeer = 0;
                    view.paused = remotePaused;
                }
                ballHeight = dis.readShort();
                board[23] = dis.readShort();
                board[55] = dis.readShort();
                throwInTeam = dis.readShort();
                cornerTeam = dis.readShort();
                board[384] = dis.readShort();
                board[385] = dis.readShort();
                aimKind[1] = dis.readShort();
                aimAngle[1] = dis.readShort();
                matchClock = dis.readInt();
                bannerPhase = dis.readShort();
                bottomTeam = dis.readShort();
                breakKind = dis.readShort();
                bannerKind = dis.readShort();
                freeKickTeam = dis.readShort();
                matchOver = dis.readBoolean();
                // Mirrors the received matchOver into peerMatchOver as well.
                peerMatchOver = matchOver;
                board[390] = dis.readShort();
                board[391] = dis.readShort();
                ownGoal = dis.readInt();

                for (int i = 0; i < PLAYER_COUNT; i++) {
                    board[i] = dis.readShort();
                    board[i + 32] = dis.readShort();
                    board[i + 192] = dis.readShort();
                    board[i + 224] = dis.readShort();
                    board[i + 256] = dis.readShort();
                    board[i + 288] = dis.readShort();
                }

                lastSound = dis.readInt();
                lastEvent = dis.readInt();
                ballOwner = dis.readInt();
                lastTouchTeam = dis.readInt();

                if (lastSound != -1) {
                    playTrack(lastSound);
                }

                // show the received event
                if (lastEvent > 0) {
                    view.showEvent(lastEvent);
                }

                // copy the values selected by board[385]
                int selected = board[385] + 11;
                if (selected >= 0 && selected + 32 < board.length) {
                    board[22] = board[selected];
                    board[54] = board[selected + 32];
                }
            }
        } catch (Exception e) {}
    }


    /**
     * Sends a request (unless requestValue is -1) and checks the response.
     * 
     * @return true if the response answers the request
     */
    private boolean requestResponse(int requestCode, byte requestValue) {
        byte[] msg;
        // send request
        if (requestValue != -1) {
            msg = new byte[2];
            msg[0] = requestValue;
            msg[1] = (byte) requestCode;
            link.send(msg, 2);
        }

        // When the CONNECTED bit of status is clear, no response is read, runStep(33) runs, and false is
        // returned.
        if ((link.status & Brain.CONNECTED) != 0) {
            if ((msg = link.receive()) == null) // get response
            {
                return false;
            } else {
                // A response carries its code in byte 1 and its value in byte 0. It counts only
                // when the code matches requestCode.
                switch (msg[1]) {
                case 0x1a:
                    if (requestCode == 0x1a && msg[0] == 1) return true;
                    break;
                case 0x22:
                    if (requestCode == 0x22) {
                        // isHost selects which slot receives the value: 407 or 389 while it is
                        // set, 406 or 388 otherwise.
                        if (isHost) {
                            board[407] = msg[0];
                        }
                        else {
                            board[406] = msg[0];
                        }
                        return true;
                    }
                    break;
                case 0x23:
                    if (requestCode == 0x23) {
                        if (isHost) {
                            board[389] = msg[0];
                        }
                        else {
                            board[388] = msg[0];
                        }
                        return true;
                    }
                    break;
                }
            }
            return false;
        }
        else {
            runStep(33);
            return false;
        }
    }
}
