import java.util.Random;
import java.util.TimerTask;

/**
 * A TimerTask. Each run() call is one tick, and it dispatches on difficulty as the current step
 * number.
 */
public final class GameTask extends TimerTask {

    private int[] TIMES = {0, 0xa, 0x28, 0x64};

    private boolean started;

    private int timer;

    private Brain controller = null;

    private boolean paused = false;

    private boolean ready;

    private boolean firstRound = true;

    private int counter;

    public boolean demoMode = false;

    private int t2 = 0;

    public int fallbackMode = 0;

    private boolean dirty = false;

    public int[] scores = {0, 0};

    public int[] counts = {0, 0};

    private int phase2 = 0;

    private int[] cooldown = {0, 0};

    private long[] timestamps = {0L, 0L};

    private long lasttime;

    private long talkTime;

    /**
     * Multipliers for counter2 growth, indexed by difficulty2 (0..2).
     */
    private int[] division = {0x24, 0x10, 0xc};

    private int[] transformation = {6, 7, 0, 1, 2, 3, 4, 5};

    private int[] powers = {8, 6, 4};

    private int[] probabilities = {0x50, 0x3c, 0x32};

    private int[] pressed = null;

    private GameView view;

    boolean active;

    private boolean battleOver;

    private int cursor;

    public int mode2;

    public int counter2;

    public int currentPage;

    private int very;

    public int lastChoice;

    public int bonusB;

    public int bonusA;

    public int angle;

    public int attackSide;

    public int mode;

    public int loadStep;

    public int heightCode;

    public int colorIndex;

    public int colorIndex2;

    private int difficulty2;

    public int fillMode;

    public int difficulty;

    public int[] board;

    public int[] explodeAniId;

    private int attackTime;

    private int decayTime;

    int nextState;

    private int returnState;

    private int cycleIndex;

    private int pitch;

    private int failState;

    private int channelMask;

    private int state;

    private int tickCount;

    int animTimer;

    int animStep;

    int fallStyle;

    int directon;

    int lastDirection;

    int buttonPressCount;

    private int frameCount;

    private int ticks;

    int accumulator;

    int chargeTime;

    int divisionChoice;

    int oldContainer;

    private int fillMode1;

    private int hasItemA;

    private int cursorY;

    private int singleSave;

    private int leagueSave;

    private int count2;

    private int matchIndex;

    private long deadline;

    private Random random;

    private Thread workerThread;

    public boolean attractMode;

    public final void run() {

        switch (difficulty) {
            case 9: // '\t'
            case 0: // '\0'
                // While a worker thread is alive, the tick does nothing but repaint. When it ends,
                // loadStep chains the next worker: 3 starts worker -1 and moves to 2, and 2 runs
                // gameRelated, starts worker -6 and moves to 1. Only when loadStep is 1 or lower
                // does the saved state run.
                if (workerThread != null) {
                    if (!workerThread.isAlive()) {
                        workerThread = null;
                        if (loadStep > 1) {
                            switch (loadStep) {
                                default:
                                    break;

                                case 2: // '\002'
                                    gameRelated();
                                    workerThread = new Thread(new Worker(this, view, -6));
                                    // 5 is Thread.NORM_PRIORITY.
                                    workerThread.setPriority(5);
                                    workerThread.start();
                                    loadStep = 1;
                                    break;

                                case 3: // '\003'
                                    workerThread = new Thread(new Worker(this, view, -1));
                                    workerThread.setPriority(5);
                                    workerThread.start();
                                    loadStep = 2;
                                    break;
                            }
                            // Leaves case 0/9 altogether, so runStep(state) waits until the
                            // chained worker has also finished.
                            break;
                        }
                        runStep(state);
                    }
                } else {
                    runStep(state);
                }
                break;
            case 1: // '\001'
                tickCount++;
                // Elapsed milliseconds since the previous tick. lasttime is reset straight after,
                // so each tick measures only its own interval.
                talkTime = System.currentTimeMillis() - lasttime;
                lasttime = System.currentTimeMillis();
                if (!battleOver) {

                    ticks = (int) talkTime;
                    accumulator += ticks;
                    lastDirection = directon;
                    directon = readKeys();

                    if (view.waiting) {
                        // While delay is above zero, input is ignored and delay drops by one per
                        // tick.
                        if (view.delay == 0) {
                            if (fallbackMode == 0) {
                                switch (view.subState) {
                                    default:
                                        break;
                                    case 0:// '\0'
                                        // Bits 4, 8, 0x20 and 0x40 act on release: set on the
                                        // previous tick and clear now. Bit 0x10 acts on every tick
                                        // it is held.
                                        if ((directon & 4) == 0 && (lastDirection & 4) != 0) {
                                            if (demoMode) {
                                                stop();
                                                view.subState = 4;
                                            } else {
                                                if (mode == 0) {
                                                    saveSingle();
                                                } else if (mode == 1) {
                                                    saveTournament();
                                                }
                                                view.waiting = false;
                                                view.subState = 0;
                                                state = 3;
                                                clearBoard();
                                                runStep(9);
                                            }
                                        } else if ((directon & 8) == 0 && (lastDirection & 8) != 0) {
                                            // Restarting the clock here makes talkTime, ticks and
                                            // accumulator start near zero, so the time spent
                                            // waiting is not charged to play or to counter2.
                                            lasttime = System
                                                    .currentTimeMillis();
                                            talkTime = System
                                                    .currentTimeMillis()
                                                    - lasttime;
                                            accumulator = ticks = (int) talkTime;
                                            view.waiting = false;
                                            directon = 0;
                                            lastDirection = 0;
                                            chargeTime = 0;
                                            buttonPressCount = 0;
                                            timer = 0;
                                            counter = 0;
                                        } else if ((directon & 0x10) != 0) {
                                            applyOptions();
                                            view.subState = 3;
                                        }
                                        break;
                                    case 3: // '\003'
                                        if ((directon & 0x20) == 0 && (lastDirection & 0x20) != 0) {
                                            currentPage--;
                                            // Keeps the page within 1..4.
                                            if (currentPage <= 0) {
                                                currentPage = 1;
                                            }
                                        } else if ((directon & 0x40) == 0 && (lastDirection & 0x40) != 0) {
                                            currentPage++;
                                            if (currentPage > 4) {
                                                currentPage = 4;
                                            }
                                        } else if ((directon & 4) == 0 && (lastDirection & 4) != 0) {
                                            Thread thread;
                                            (thread = new Thread(new Worker(this, view, -4))).setPriority(5);
                                            thread.start();
                                            closeMenu();
                                            view.subState = 0;
                                        } else if ((directon & 8) == 0 && (lastDirection & 8) != 0) {
                                            // Pages are 1-based, so currentPage - 1 picks the
                                            // option. Each toggle wraps with its own modulus:
                                            // fillMode1 0..3, colorIndex2 and hasItemA 0..1,
                                            // heightCode 0..2.
                                            switch (currentPage - 1) {
                                                case 0:
                                                    fillMode1 = (fillMode1 + 1) % 4;
                                                    applyOptions();
                                                    currentPage = 1;
                                                    break;

                                                case 1: // '\001'
                                                    colorIndex2 = (colorIndex2 + 1) % 2;
                                                    applyOptions();
                                                    currentPage = 2;
                                                    break;

                                                case 2: // '\002'
                                                    hasItemA = (hasItemA + 1) % 2;
                                                    applyOptions();
                                                    currentPage = 3;
                                                    break;

                                                case 3: // '\003'
                                                    heightCode = (heightCode + 1) % 3;
                                                    applyOptions();
                                                    currentPage = 4;
                                                    break;
                                            }
                                        }
                                        break;
                                    case 4: // '\004'
                                        if ((directon & 8) != 0) {
                                            controller.reset();
                                            view.waiting = false;
                                            view.subState = 0;
                                            state = 3;
                                            clearBoard();
                                            runStep(nextState);
                                        } else if ((directon & 4) == 0 && (lastDirection & 4) != 0) {
                                            closeMenu();
                                            view.subState = 0;
                                        }
                                        break;
                                }
                            }
                        } else {
                            view.delay--;
                        }
                    } else {
                        view.subState = 0;
                        // A release of bit 4 during play sets waiting. The check below then skips
                        // play for the rest of this tick.
                        if ((directon & 4) == 0 && (lastDirection & 4) != 0) {
                            view.waiting = true;
                        }

                        if (!view.waiting) {
                            if (firstRound) {
                                if (fillMode == 0 && mode2 == 0) {
                                    // Elapsed milliseconds are scaled by the division[] entry
                                    // chosen by difficulty2. With 36 it takes 75,000 ms of play to
                                    // reach 2,700,000, and with 12 it takes 225,000 ms.
                                    counter2 += ticks * oldContainer;
                                }
                                if (board[400] == 0) {
                                    if ((directon & 8) != 0) {
                                        // A new charge starts only on a fresh press: either a
                                        // charge is already running or bit 8 was up on the
                                        // previous tick. After an auto-fire resets chargeTime to 0
                                        // with the key still held, charging stays off until the
                                        // key is released and pressed again.
                                        if (chargeTime != 0 || (lastDirection & 8) == 0) {
                                            // 30 per tick: 30, 60 ... 240, so the eighth held tick
                                            // passes 220 and fires at the cap of 220 without
                                            // waiting for release.
                                            chargeTime += 0x1e;
                                            if (chargeTime > 0xdc) {
                                                buttonPressCount = 0xdc;
                                                chargeTime = 0;
                                            }
                                        }
                                    } else {
                                        // Runs on every tick the key is up, so buttonPressCount is
                                        // 0 unless a charge was built. A release after one tick of
                                        // charge (30) is raised to the floor of 70.
                                        buttonPressCount = chargeTime;
                                        if (buttonPressCount > 0
                                                && buttonPressCount < 0x46) {
                                            buttonPressCount = 0x46;
                                        }
                                        chargeTime = 0;
                                    }
                                }
                                frameCount++;
                                // In active play accumulator is reset on every tick. While waiting
                                // it must reach 100 ms before frameCount advances, which slows
                                // animation during the pause.
                                accumulator = 0;
                                updatePhysics();
                                updateCamera();
                                // counter2 only grows while fillMode is 0, and this block sets
                                // fillMode to 1 the first time, so the track change happens once.
                                // Later ticks only hold counter2 at the ceiling.
                                if (counter2 >= 5400000) {
                                    if (fillMode == 0) {
                                        playTrack(3);
                                        fallStyle = 2;
                                        fillMode = 1;
                                        animTimer = -512;
                                        animStep = 32;
                                        colorIndex = 0;
                                    }
                                    counter2 = 5400000;
                                }

                                // This runs after the 5,400,000 check. If one tick carries
                                // counter2 past both limits while attackSide is 0, this block runs
                                // last and leaves counter2 at 2,700,000, fallStyle 1 and
                                // colorIndex 1. attackSide becomes 1, so it fires only once.
                                if (attackSide == 0 && counter2 >= 2700000) {
                                    playTrack(3);
                                    fallStyle = 1;
                                    fillMode = 1;
                                    animTimer = -512;
                                    animStep = 32;
                                    colorIndex = 1;
                                    attackSide = 1;
                                    counter2 = 2700000;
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
                    // Each tick during a linked game trades one packet with controller. The
                    // first-round side sends writeConfig and applies readState, and the other
                    // sends toBytes and applies readConfig. A null reply or a clear 0x200 status
                    // bit ends in step 33.
                    if (demoMode && !battleOver) {
                        if ((controller.status & 0x200) != 0) {
                            if (firstRound) {
                                byte[] wb = writeConfig();
                                byte[] rb;
                                if ((rb = controller.exchange(wb)) == null) {
                                    clearBoard();
                                    runStep(33);
                                } else {
                                    readState(rb);
                                }
                            } else {
                                if ((directon & 8) != 0) {
                                    if (chargeTime != 0 || (lastDirection & 8) == 0) {
                                        // This side charges faster, with a lower cap: 70, 140,
                                        // 210, so the third held tick passes 200 and fires at 200.
                                        // A shorter release is raised to the floor of 90.
                                        chargeTime += 70;
                                        if (chargeTime > 0xc8) {
                                            buttonPressCount = 200;
                                            chargeTime = 0;
                                        }
                                    }
                                } else {
                                    buttonPressCount = chargeTime;
                                    if (buttonPressCount > 0
                                            && buttonPressCount < 90) {
                                        buttonPressCount = 90;
                                    }
                                    chargeTime = 0;
                                }
                                byte[] wb = toBytes();
                                byte[] rb;
                                if ((rb = controller.exchange(wb)) == null) {
                                    clearBoard();
                                    runStep(33);
                                } else {
                                    readConfig(rb);
                                }
                            }
                        } else {
                            runStep(33);
                            // Leaves run's switch early, skipping the battleOver check below.
                            break;
                        }
                    }
                }
                // battleOver may have been set during this tick
                if (battleOver) {
                    if (demoMode) {
                        // id chooses which of board[390] and board[391] counts as this side.
                        // attractMode swaps them.
                        int id = !attractMode ? 0 : 1;
                        int hp1 = board[390 + id];
                        int hp2 = board[390 + (1 - id)];
                        // The addToTail triple gets its single 1 in the first slot when this
                        // side's value is higher, the third on a tie and the second otherwise.
                        if (hp1 > hp2) {
                            addToTail(1, 0, 0);
                        } else if (hp1 == hp2) {
                            addToTail(0, 0, 1);
                        } else {
                            addToTail(0, 1, 0);
                        }
                        saveOptions();
                        state = 2;
                        clearBoard();
                        loadStep = 0;
                        simulateRound();
                        // The first-round side still owes a final exchange, made in step 44,
                        // before step 37.
                        if (firstRound) {
                            runStep(44);
                            break;
                        } else {
                            runStep(37);
                        }
                    } else {
                        state = 2;
                        clearBoard();
                        loadStep = 0;
                        simulateRound();
                        runStep(23);
                    }
                }
                break;
            case 2: // '\002'
                // Leaves this step when the deadline passes or the view raises waitFlag; waitFlag
                // is cleared first.
                if (System.currentTimeMillis() > deadline
                        || view.waitFlag != 0) {
                    view.waitFlag = 0;
                    runStep(3);
                }
                break;
            case 3: // '\003'
                {
                    int result;
                    // The OR is positive when either save value is positive and neither is
                    // negative. That case offers one more choice, result 4.
                    if ((singleSave | leagueSave) > 0) {
                        result = move(0, 4, -1, 5);
                    } else {
                        result = move(-1, 3, -1, 5);
                    }
                    switch (result) {
                        case 1: // '\001'
                            runStep(4);
                            break;

                        case 2: // '\002'
                            runStep(5);
                            break;

                        case 3: // '\003'
                            runStep(6);
                            break;

                        case 4: // '\004'
                            runStep(25);
                            break;

                        case 0: // '\0'
                            runStep(0x18);
                            break;

                        case 5: // '\005'
                            MainMidlet.instance.exit();
                            break;
                    }
                    break;
                }

            case 4: // '\004'
                switch (move(1, 3, -1, 3)) {
                    case 0: // '\0'
                        prepareGame();
                        if (singleSave > 0) {
                            runStep(45);
                            break;
                        }
                        runStep(10);
                        break;

                    case 1: // '\001'
                        prepareGame();
                        if (leagueSave > 0) {
                            runStep(16);
                            break;
                        }
                        runStep(13);
                        break;

                    case 2: // '\002'
                        prepareGame();
                        runStep(29);
                        break;

                    case 3: // '\003'
                        runStep(3);
                        break;
                }

                break;

            case 5: // '\005'
                switch (move(1, 6, -1, 6)) {
                    case 0: // '\0'
                        fillMode1 = (fillMode1 + 1) % 4;
                        // currentPage is assigned after runStep(5), so the page set here is what
                        // the next tick sees, whatever runStep(5) leaves behind.
                        runStep(5);
                        currentPage = 1;
                        break;

                    case 1: // '\001'
                        colorIndex2 = (colorIndex2 + 1) % 2;
                        runStep(5);
                        currentPage = 2;
                        break;

                    case 2: // '\002'
                        divisionChoice = (divisionChoice + 1) % 3;
                        runStep(5);
                        currentPage = 3;
                        break;

                    case 3: // '\003'
                        hasItemA = (hasItemA + 1) % 2;
                        runStep(5);
                        currentPage = 4;
                        break;

                    case 4: // '\004'
                        heightCode = (heightCode + 1) % 3;
                        runStep(5);
                        currentPage = 5;
                        break;

                    case 5: // '\005'
                        difficulty2 = (difficulty2 + 1) % 3;
                        runStep(5);
                        currentPage = 6;
                        break;

                    case 6: // '\006'
                        {
                            Thread thread;
                            (thread = new Thread(new Worker(this, view, -4))).setPriority(5);
                            thread.start();
                            runStep(3);
                            break;
                        }
                }
                break;

            case 6: // '\006'
                if (view.confirmed) {
                    switch (move(0,
                            view.itemCount() - view.selectedIndex(), -2, -3)) {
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

            case 8: // '\b'
                nextState = 9;
                state = 1;
                runStep(0);
                break;

            case 10: // '\n'
                switch (move(1, 3, -1, 3)) {
                    case 0: // '\0'
                        nextState = 9;
                        state = 1;
                        pitch = 26;
                        failState = 10;
                        board[388] = attackTime;
                        runStep(12);
                        break;

                    case 1: // '\001'
                        channelMask = 0;
                        failState = 10;
                        state = 10;
                        runStep(28);
                        break;

                    case 2: // '\002'
                        channelMask = 1;
                        failState = 10;
                        state = 10;
                        runStep(27);
                        break;

                    case 3: // '\003'
                        runStep(4);
                        break;

                }
                break;

            case 11: // '\013'
                if (demoMode && (controller.status & 0x200) == 0) {
                    runStep(33);
                    break;
                }
            // Case 11 falls through to here when its status check passes, so the link check
            // applies only when entered as step 11.
            case 27: // '\033'
            case 28: // '\034'
                t2 = move(1, view.optionCount() - 1, -1, -2);
                // very holds last tick's page, so the selection is pushed to the view only when
                // the page has changed.
                if (currentPage - 1 >= 0 && very != currentPage) {
                    view.setSelection(advanceIndex0(currentPage - 1));
                }
                if (t2 == -2) {
                    runStep(failState);
                    break;
                }
                if (t2 >= 0) {
                    // Outside demo mode the stored value goes through advanceIndex0 into the slot
                    // picked by channelMask. In demo mode the raw t2 goes to 406 or 407, depending
                    // on which side this is.
                    if (!demoMode) {
                        board[406 + channelMask] = advanceIndex0(t2);
                    }
                    runStep(state);
                    if (demoMode) {
                        if (firstRound) {
                            board[406] = t2;
                        } else {
                            board[407] = t2;
                        }
                        // runStep(state) runs a second time after the choice is sent, and pending
                        // is then cleared.
                        requestResponse(34, (byte) t2);
                        runStep(state);
                        controller.pending = 0;
                    }
                }
                break;

            case 12: // '\f'
                {
                    boolean isJump = false;
                    if (demoMode && (controller.status & 0x200) == 0) {
                        runStep(33);
                        break;
                    }
                    int result = move(1, 3, -2, -3);

                    // Recomputed every tick from the 1-based page: page 1 gives 0 and page 4 wraps
                    // to 0 again.
                    board[388] = (currentPage - 1) % 3;
                    if (result == -3) {
                        isJump = true;
                        runStep(failState);
                    } else if (result == -2) {
                        isJump = true;
                        // Records step 12 as the place step 26 returns to when cancelled outside
                        // demo mode.
                        cursorY = 12;
                        runStep(pitch);
                        if (demoMode && !firstRound) {
                            // This uses currentPage % 3, one ahead of board[388]: page 1 gives 1
                            // here and 0 there.
                            board[389] = currentPage % 3;
                        }
                    }
                    if (isJump) {
                        // failState also chooses which saved selection takes the result:
                        // attackTime when entered from step 10, decayTime from every other entry.
                        if (failState == 10) {
                            attackTime = board[388];
                        } else {
                            decayTime = board[388];
                        }
                        Thread thread;
                        (thread = new Thread(new Worker(this, view, -4))).setPriority(5);
                        thread.start();
                    }
                    break;
                }

            case 13: // '\r'
                switch (move(1, 2, -1, 2)) {
                    case 0: // '\0'
                        for (int i = 1; i < 34; i++) {
                            board[i + 408] = -1;
                        }
                        // Slot 408 always holds board[406]; the other 33 slots get a random order
                        // of the remaining indices.
                        board[408] = board[406];

                        for (int i = 0; i < 34; i++) {
                            if (i < 8) {
                                // Only for i below 8: 16 board entries from 442 and 8 explodeAniId
                                // entries are cleared.
                                board[442 + (i << 1)] = 0; // 442=0x1BA
                                board[442 + ((i << 1) + 1)] = 0;
                                explodeAniId[i] = 0;
                            }
                            if (i != board[406]) {
                                // Masking with 0x7fffffff makes nextInt() non-negative before the
                                // modulo, so j starts in 1..33 and never lands on the fixed slot
                                // 408.
                                int j = (random.nextInt() & 0x7fffffff)
                                        % 33 + 1;
                                while (board[j + 408] != -1) {
                                    j = (j + 1) % 34;
                                }
                                board[j + 408] = i;
                            }
                        }

                        cycleIndex = -1;
                        attractMode = false;
                        oldContainer = division[difficulty2];
                        mode = 1;
                        // The entry in the first shuffled slot is copied to 407.
                        board[407] = board[409];
                        // Cancelling step 15 returns here.
                        returnState = 13;
                        runStep(15);
                        workerThread = new Thread(new Worker(this, view, -2));
                        workerThread.setPriority(5);
                        workerThread.start();
                        break;
                    case 1:
                        channelMask = 0;
                        state = 13;
                        failState = 13;
                        // 34 lies outside the 0..33 indices placed in the shuffle.
                        board[407] = 34;
                        runStep(11);
                        break;

                    case 2:
                        runStep(4);
                        break;
                }
                break;

            case 15: // '\017'
                switch (move(1, 0, 0, 1)) {
                    case 0: // '\0'
                        // cycleIndex -1 is set when a new run starts in step 13, and it chooses
                        // nextState 9 over 17.
                        nextState = cycleIndex == -1 ? 9 : 17;
                        state = 1;
                        pitch = 26;
                        failState = 15;
                        board[388] = decayTime;
                        runStep(12);
                        break;

                    case 1: // '\001'
                        runStep(returnState);
                        break;

                }
                break;

            case 16: // '\020'
                switch (move(1, 0, 1, 0)) {
                    case 0: // '\0'
                        runStep(3);
                        break;

                    case 1: // '\001'
                        leagueSave = 0;
                        resetProgress();
                        runStep(13);
                        break;
                }
                break;

            case 17: // '\021'
                switch (move(1, 0, 0, 1)) {
                    case 0: // '\0'
                        runStep(18);
                        break;

                    case 1: // '\001'
                        state = 4;
                        runStep(9);
                        break;

                }
                break;

            case 18: // '\022'
            case 19: // '\023'
                switch (move(0, 7, 0, 1)) {
                    case 0: // '\0'
                        if (cycleIndex == 6) {
                            cursor = 0;
                            // The loop has no bound. It relies on board[406] appearing among the
                            // entries indexed from board[474] onward.
                            while (board[408 + board[474 + cursor]] != board[406]) {
                                cursor++;
                            }
                            matchIndex = insertEntry(cursor + 1, board[442],
                                    board[443], explodeAniId[0], board[406]);
                            saveOptions();
                            resetProgress();
                            runStep(20);
                        } else {
                            returnState = 18;
                            runStep(15);
                        }
                        break;

                    case 1: // '\001'
                        runStep(3);
                        break;

                }
                break;

            case 20: // '\024'
                if (view.confirmed) {
                    view.confirmed = false;
                    if (matchIndex != -1) {
                        Thread thread;
                        (thread = new Thread(new Worker(this, view, -4))).setPriority(5);
                        thread.start();
                        runStep(43);
                    } else {
                        state = 2;
                        runStep(9);
                    }
                }
                break;

            case 21: // '\025'
                // Dereferences workerThread without a null check, so it must only be entered after
                // a worker has been stored, as step 24 does.
                if (!workerThread.isAlive()) {
                    workerThread = null;
                    if (active) {
                        leagueSave = 0;
                        runStep(22);
                    } else if (loadStep > 1) {
                        switch (loadStep) {
                            case 2: // '\002'
                                gameRelated();
                                workerThread = new Thread(new Worker(this, view, -3));
                                workerThread.setPriority(5);
                                workerThread.start();
                                nextState = cycleIndex == -1 ? 9 : 17;
                                state = 1;
                                break;

                            case 3: // '\003'
                                workerThread = new Thread(new Worker(this, view, -1));
                                workerThread.setPriority(5);
                                workerThread.start();
                                loadStep = 2;
                                break;
                        }
                    } else {
                        leagueSave = 1;
                        runStep(state);
                    }
                }
                break;

            case 22: // '\026'
                if (view.confirmed) {
                    view.confirmed = false;
                    state = 2;
                    runStep(9);
                }
                break;

            case 23: // '\027'
            case 37: // '%'
                switch (move(1, 0, 0, 1)) {
                    case 0: // '\0'
                        if (mode == 1) {
                            runStep(17);
                        }
                        break;

                    case 1: // '\001'
                        state = 3;
                        runStep(9);
                        if (demoMode) {
                            controller.reset();
                        }
                        break;

                }
                break;

            case 24: // '\030'
                switch (move(1, view.optionCount() - 1, -1, 2)) {
                    case 0: // '\0'
                        if (singleSave == 0) {
                            workerThread = new Thread(new Worker(this, view, -3));
                            workerThread.setPriority(5);
                            workerThread.start();
                            state = 15;
                            returnState = 18;
                            runStep(21);
                        } else {
                            nextState = 9;
                            state = 1;
                            // loadStep 3 makes case 0 chain workers -1 and then -6 before its
                            // saved state runs.
                            loadStep = 3;
                            runStep(0);
                        }
                        break;

                    case 1: // '\001'
                        workerThread = new Thread(new Worker(this, view, -3));
                        workerThread.setPriority(5);
                        workerThread.start();
                        state = 15;
                        returnState = 18;
                        runStep(21);
                        break;

                    case 2: // '\002'
                        runStep(3);
                        break;

                }
                break;

            case 25: // '\031'
                switch (move(1, 2, -1, 2)) {
                    case 0: // '\0'
                        runStep(39);
                        break;

                    case 1: // '\001'
                        runStep(41);
                        break;

                    case 2: // '\002'
                        runStep(3);
                        break;
                }
                break;

            case 26: // '\032'
                if (demoMode && requestResponse(26, (byte) -1)) {
                    requestResponse(26, (byte) 1);
                    nextState = 9;
                    state = 1;
                    runStep(0);
                }
                switch (move(1, 0, 0, 1)) {
                    case 0: // '\0'
                        if (demoMode) {
                            requestResponse(26, (byte) 1);
                        } else {
                            nextState = 9;
                            state = 1;
                            runStep(0);
                        }
                        break;

                    case 1: // '\001'
                        if (demoMode) {
                            runStep(33);
                        } else {
                            runStep(cursorY);
                        }
                        break;

                }
                break;

            case 29: // '\035'
                switch (move(1, 2, -1, 2)) {
                    case 0: // '\0'
                        runStep(31);
                        break;

                    case 1: // '\001'
                        runStep(30);
                        break;

                    case 2: // '\002'
                        runStep(4);
                        break;
                }
                break;

            case 30: // '\036'
                if (paused && controller.status == 0) {
                    runStep(32);
                    paused = false;
                } else {
                    switch (move(0, 0, -2, 0)) {
                        case 0: // '\0'
                            controller.reset();
                            paused = false;
                            demoMode = false;
                            controller = null;
                            runStep(29);
                            break;
                    }
                }
                break;

            case 31: // '\037'
                if ((controller.status & 0x200) != 0) {
                    state = 34;
                    failState = 33;
                    runStep(11);
                } else {
                    if (controller.status == 0) {
                        runStep(46);
                        controller = null;
                        phase2 = 1;
                        break;
                    }
                    switch (move(0, 0, -2, 0)) {
                        case 0: // '\0'
                            controller.reset();
                            runStep(29);
                            demoMode = false;
                            break;
                    }
                }
                break;

            case 32: // ' '
                switch (move(1, view.optionCount() - 1, 0, 1)) {
                    case 0: // '\0'
                        if (ready) {
                            // currentPage is 1-based, hence the -1. On success firstRound becomes
                            // false, which puts this side on the toBytes/readConfig side of the
                            // exchange.
                            if (controller.tryApply(false, controller.itemAt(currentPage - 1))) {
                                runStep(42);
                                firstRound = false;
                                controller.commit();
                                controller.release();
                            } else {
                                runStep(33);
                            }
                        } else {
                            runStep(30);
                        }
                        break;

                    case 1: // '\001'
                        runStep(29);
                        break;

                }
                break;

            case 33: // '!'
                switch (move(1, 2, -1, 0)) {
                    case 0: // '\0'
                        runStep(4);
                        break;

                }
                break;

            case 34: // '"'
                // requestResponse with -1 is used as a readiness test. The real value follows only
                // when it returns true.
                if (requestResponse(34, (byte) -1)) {
                    requestResponse(34, (byte) t2);
                    runStep(36);
                } else {
                    switch (move(0, 0, -2, 0)) {
                        case 0: // '\0'
                            runStep(33);
                            break;

                    }
                }
                break;

            case 35: // '#'
                if (requestResponse(35, (byte) -1)) {
                    requestResponse(35, (byte) (currentPage % 3));
                    oldContainer = division[difficulty2];
                    mode = 2;
                    runStep(26);
                    state = 1;
                    cursorY = 33;
                } else {
                    switch (move(0, 0, -2, 0)) {
                        case 0: // '\0'
                            runStep(33);
                            break;

                        case -2:
                            state = 1;
                            cursorY = 33;
                            if (!demoMode) {
                                runStep(26);
                            }
                            break;
                    }
                }
                break;

            case 36: // '$'
                // Equivalent to testing that bit 0x200 is clear.
                if ((controller.status & 0x200) != 512) {
                    runStep(33);
                    break;
                }
                switch (move(1, 0, 0, 1)) {
                    case 0: // '\0'
                        nextState = cycleIndex == -1 ? 9 : 17;
                        state = 1;
                        pitch = 35;
                        failState = 36;
                        board[388] = decayTime;
                        runStep(12);
                        break;

                    case 1: // '\001'
                        runStep(33);
                        break;
                }
                break;

            case 38: // '&'
                switch (move(1, 1, 0, 1)) {
                    case 0: // '\0'
                        failState = 33;
                        state = 34;
                        runStep(11);
                        break;

                    case 1: // '\001'
                        runStep(3);
                        break;

                }
                break;

            case 39: // '\''
                t2 = move(1, count2, -1, 2);
                if (currentPage - 1 >= 0 && very != currentPage) {
                    advanceIndex0Step();
                }
                if (t2 == 2) {
                    runStep(25);
                    break;
                }
                break;

            case 41: // ')'
                switch (move(0, 0, -2, 2)) {
                    case 2: // '\002'
                        runStep(25);
                        break;

                    default:
                        break;
                }
                break;

            case 42: // '*'
                if ((controller.status & 0x200) != 0) {
                    state = 34;
                    runStep(11);
                    failState = 33;
                } else if (controller.isLocked()) {
                    runStep(33);
                } else {
                    if (controller.status == 0) {
                        if (controller.count == 0) {
                            runStep(46);
                            phase2 = 4;
                        } else {
                            runStep(33);
                        }
                        controller = null;
                    }
                }
                switch (move(1, 1, -2, 0)) {
                    case 0: // '\0'
                        controller.reset();
                        runStep(29);
                        break;

                }
                break;

            case 43: // '+'
                if (view.confirmed) {
                    view.confirmed = false;
                    state = 39;
                    runStep(9);
                }
                break;

            case 44: // ','
                {
                    byte[] wb = writeConfig();
                    byte[] rb;
                    if ((rb = controller.exchange(wb)) == null) {
                        runStep(37);
                    } else {
                        readState(rb);
                    }
                    // dirty is checked even after a successful exchange, so step 37 can be entered
                    // twice in one tick.
                    if (dirty) {
                        runStep(37);
                    }
                    break;
                }

            case 45: // '-'
                switch (move(1, 0, 0, 1)) {
                    case 0: // '\0'
                        runStep(10);
                        break;

                    case 1: // '\001'
                        runStep(3);
                        break;

                }
                break;

            case 46: // '.'
                switch (move(1, 0, -1, 0)) {
                    case 0: // '\0'
                        runStep(4);
                        break;

                }
                break;

        }
        // Runs after every branch, including those that leave a case early with break.
        view.repaint();
        view.serviceRepaints();
        // Only when mode2 is nonzero: a score of exactly 1 is cleared, in slot 1 once firstRound
        // is false and in slot 0 before that.
        if (mode2 != 0) {
            if (!firstRound) {
                if (scores[1] == 1) {
                    scores[1] = 0;
                }
            } else if (scores[0] == 1) {
                scores[0] = 0;
            }
        }

        // Saved for the page-change tests in steps 11, 27, 28 and 39 on the next tick.
        very = currentPage;
        System.gc();
    }

}
