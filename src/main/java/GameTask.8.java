import java.util.Random;
import java.util.TimerTask;

/**
 * Match state runs on a timer. board holds entity positions at [i] and [i + 32], targets at [i +
 * 64] and [i + 96], and match data from 384 upward.
 */
public final class GameTask extends TimerTask {
    private int[] scoreSteps = {0, 10, 40, 100};
    private boolean paused;
    private boolean ready = false;
    private boolean running;
    public boolean playerStarts = false;
    public int tickCount = 0;
    /**
     * Two-entry arrays are indexed by team, 0 or 1.
     */
    int[] teamStats = {0, 0};
    public int[] counts = {0, 0};
    // 各队的等级 (0~3)
    private int[] teamRanks = {0, 3, 0, 3, 1, 0, 1, 2, 3, 1, 3, 3, 3, 2, 0, 2, 2, 2, 2, 1, 1, 3, 3, 0, 1, 2, 0, 1, 2, 0, 0, 1,
            1, 2};
    private int[] cooldown = {0, 0};
    private long[] lastTimes = {0L, 0L};
    private long startTime;
    private long lastTime;
    private int[] teamMarks = {0, 0};
    /**
     * One timer per player, for both teams of 11.
     */
    private int[] playerTimers = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private int[] speedSteps = {8, 6, 4};
    private int[] chanceSteps = {80, 60, 50};
    private int[] savedSelections = null;
    private GameView parentView;
    private boolean dirty2;
    public int mode2;
    public int matchTime;
    public int optionIndex;
    public int subOption;
    public int menuCursor;
    public int cursorX2;
    public int cursorY2;
    public int scrollX;
    public int scrollY;
    public int kickoffSide;
    public int goalKickSide;
    public int combo;
    public int attackSide;
    public int flip;
    public int lengthOption;
    public int colorIndex;
    public int soundOption;
    public int fillMode;
    private int lastKey;
    public int count;
    public int currentPage;
    private int originX;
    private int originY;
    public int bonus2;
    public int[] board;
    public int[] dataTable;
    private int localSide;
    int ballX;
    int ballY;
    int accelY;
    int ballOffsetX;
    int ballOffsetY;
    int eventIndex;
    int cursorSide;
    int cursorY3;
    int scoringTeam;
    int activePlayer;
    int serveSide;
    int animTimer;
    int animStep;
    int fallStyle;
    int defaultAction;
    int keyRepeat;
    int keysPrev;
    private int reactionDelay;
    private int aimRange;
    private int chaseChance;
    private int passChance;
    private int fireCooldown;
    int difficulty;
    private int levelOption;
    private int modeOption;
    private long deadline;
    private Random random;
    public boolean mirrored;

    private void updatePhysics() {
        if (fillMode == 0) {
            tick();
            // Height bonus2 loses 15 per tick to gravity. When it drops to 8 or below it bounces
            // with 70% of its speed, so -100 becomes 70.
            accelY -= 15;
            bonus2 += accelY;
            if (bonus2 <= 8) {
                accelY = -(accelY * 7 / 10);
                bonus2 = 0;
            }
            // 坐标为 1/32 像素
            ballX += ballOffsetX;
            ballY += ballOffsetY;
            // Friction removes one sixteenth each tick, so 320 becomes 300. Integer division stops
            // shrinking anything below 16 in magnitude, which is why small speeds are zeroed just
            // below.
            ballOffsetX -= ballOffsetX / 16;
            ballOffsetY -= ballOffsetY / 16;
            // Snapping to zero below 20 stops the ball from creeping forever at speeds friction
            // can no longer reduce.
            if (Math.abs(ballOffsetX) < 20)
                ballOffsetX = 0;
            if (Math.abs(ballOffsetY) < 20)
                ballOffsetY = 0;

            int tend;
            if (ballY < 177 * 32) {
                cursorSide = attackSide ^ 1;
                cursorY3 = 0;
                tend = 0;
            } else {
                cursorSide = attackSide;
                cursorY3 = 1;
                tend = 274;
            }
            int court;
            if (ballX < 133 * 32) {
                eventIndex = 0;
                court = 0;
            } else {
                eventIndex = 1;
                court = 218;
            }
            if (mode2 == 0) {
                // 边线
                int sideLine = court + 24 << 5;
                if (ballX < sideLine && eventIndex == 0 || ballX > sideLine && eventIndex != 0) {
                    ballOffsetX = 0;
                    ballOffsetY = 0;
                    accelY = 0;
                    bonus2 = 0;
                    ballX = sideLine;
                    mode2 = 3;
                    combo = 1 - activePlayer;
                    playTrack(2);
                    if (eventIndex == 0) {
                        counts[combo] = 32;
                    } else {
                        counts[combo] = 96;
                    }
                }
                // 底线
                int goalLine = tend + 40 << 5;
                if (ballY < goalLine && cursorY3 == 0 || ballY > goalLine && cursorY3 != 0) {
                    int column;
                    // A goal only counts when the ball crosses between columns 123 and 143 and is
                    // lower than 540 in height.
                    if ((column = ballX >> 5) > 122 && column < 144 && bonus2 < 540) {
                        scoringTeam = cursorSide ^ 1;
                        board[390 + scoringTeam]++;
                        if (activePlayer != scoringTeam) {
                            flip = 1;
                        } else {
                            flip = 0;
                        }
                        fallStyle = 0;
                        fillMode = 1;
                        animTimer = -512;
                        animStep = 32;
                        colorIndex = 2;
                        // 所有球员回到开球位置
                        for (int player = 0; player < 22; player++) {
                            int team = player / 11;
                            int slot = player % 11;
                            int formation = board[team + 388];
                            board[team + 394] = 0;
                            int kickoffTeam;
                            // Inside this loop fillMode is 1 and fallStyle is 0, so the team that
                            // conceded kicks off.
                            if (fillMode != 0 && fallStyle == 0) {
                                kickoffTeam = scoringTeam ^ 1;
                            } else {
                                kickoffTeam = serveSide;
                                // Once matchTime reaches 2700000 the teams have swapped ends, so
                                // the kickoff team and each team's half are both flipped.
                                if (matchTime >= 2700000) {
                                    kickoffTeam ^= 1;
                                }
                            }
                            // dataTable holds 11 slots of three ints (x, y, role) per formation.
                            // Formation 1, slot 2 starts at index 39.
                            int base = (formation * 11 + slot) * 3;
                            int x = dataTable[base] + 24;
                            int y;
                            if (team == 0 && matchTime < 2700000 || team != 0 && matchTime >= 2700000) {
                                // Positions are mirrored about y = 177. An offset dy puts the
                                // player at 177 + dy on this side and at 177 - dy on the other,
                                // then 24 and 40 are added as the pitch margin.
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
                            // Targets are stored in 1/32-pixel units, like the ball.
                            board[player + 64] = x << 5;
                            board[player + 96] = y << 5;
                            playerTimers[player] = 0;
                        }
                        playTrack(0);
                        parentView.vibrate(1500);
                    } else if (activePlayer == attackSide && tend == 0 || activePlayer != attackSide && tend != 0) {
                        playTrack(2);
                        mode2 = 2;
                        defaultAction = 0;
                        activePlayer ^= 1;
                        if (tend == 0) {
                            counts[activePlayer] = 64;
                        } else {
                            counts[activePlayer] = 0;
                        }
                    } else {
                        ballX = court + 24 << 5;
                        mode2 = 4;
                        goalKickSide = 1 - activePlayer;
                        if (tend == 0) {
                            if (court == 0) {
                                counts[goalKickSide] = 36;
                            } else {
                                counts[goalKickSide] = 92;
                            }
                        } else if (court == 0) {
                            counts[goalKickSide] = 28;
                        } else {
                            counts[goalKickSide] = 100;
                        }
                        playTrack(2);
                    }
                    // The ball is pinned to the line with all motion cleared, so every restart
                    // begins at rest.
                    ballY = goalLine;
                    ballOffsetX = 0;
                    ballOffsetY = 0;
                    accelY = 0;
                    bonus2 = 0;
                }
            }
            // board[311] cycles 0, 1, 2, and only while the ball moves faster than 8 in combined
            // speed.
            if (Math.abs(ballOffsetX) + Math.abs(ballOffsetY) > 8) {
                board[311] = (board[311] + 1) % 3;
            }
            // The ball position is mirrored into both entity slots 23 and 24. updateCamera reads
            // slot 23.
            board[23] = ballX;
            board[55] = ballY;
            board[24] = ballX;
            board[56] = ballY;
            return;
        }
        // Captured before the timer steps, so board[58] gets the previous value. The fallStyle 0
        // and 1 path stores the reset value instead.
        int prevTimer = animTimer;
        if (colorIndex == 2) {
            int offset = 0;
            int settled = 0;
            for (int team = 0; team < 2; team++) {
                for (int slot = 0; slot < 11; slot++) {
                    int player = offset + slot;
                    // Players more than the distanceSq threshold of 16 away keep walking toward
                    // their kickoff spot. The rest snap to it and count as settled.
                    if (distanceSq(player, board[player + 64], board[player + 96]) > 16) {
                        board[player + 224] = cellAtOffset(player, board[player + 64], board[player + 96]);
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
            // The ball is recentred either when every player has reached their spot or when the
            // walk runs past 2560.
            if (animTimer > 2560 || settled >= 22) {
                ballX = 133 * 32;
                ballY = 177 * 32;
                bonus2 = 0;
                accelY = 0;
                ballOffsetX = 0;
                ballOffsetY = 0;
                board[23] = ballX;
                board[55] = ballY;
                board[24] = ballX;
                board[56] = ballY;
            }
            if (settled < 22) {
                animStep = 128;
            } else {
                // Forcing 10240 makes case 1 below switch to fillMode 2 in this same call once
                // every player is in place.
                animTimer = 10240;
            }
            if (board[400] == 0) {
                board[22] = board[board[384]];
                board[54] = board[board[384] + 32];
            }
        }
        switch (fillMode) {
            case 1:
                // The step grows by 18 each tick, so the timer accelerates: 32, then 82, then 150.
                animTimer += animStep;
                animStep += 18;
                if (animTimer >= 10240) {
                    fillMode = 2;
                    // Reverses and scales to 40%, so 500 becomes -200.
                    animStep = -(animStep << 2) / 10;
                    animTimer = 5120;
                }
                break;
            // Every inner branch returns, so control never falls through into case 3.
            case 2:
                fillMode = 3;
                animStep = 28;
                switch (fallStyle) {
                    case 0:
                    case 1:
                        initEntities();
                        // Centres the view origin 120 and 160 pixels before the ball.
                        originX = (ballX >> 5) - 120;
                        originY = (ballY >> 5) - 160;
                        prevTimer = animTimer;
                        board[58] = prevTimer;
                        return;
                    case 2:
                        dirty2 = true;
                        animStep = 0;
                        fillMode = 2;
                        board[58] = prevTimer;
                        return;
                    default:
                        board[58] = prevTimer;
                        return;
                }
            case 3:
                fillMode = 0;
                break;
            default:
                break;
        }
        board[58] = prevTimer;
    }

    private void updateCamera() {
        // This reads as originX += (target - originX) >> 1, so the camera closes half the gap each
        // call. From 0 toward 20 it goes 10, then 15, and so on. The arithmetic shift rounds
        // toward negative infinity, so a gap of -1 still moves.
        originX += (board[23] >> 5) - 120 - originX >> 1;
        originY += (board[55] >> 5) - 160 - originY >> 1;
        if (originX < 0) {
            originX = 0;
        }
        if (originY < 0) {
            originY = 0;
        }
        // The camera origin stays within 0..24 horizontally and 0..32 vertically.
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
        lastKey = -1;
        count = 0;
        keyRepeat = 0;
        keysPrev = 0;
        attackSide = 0;
        dirty2 = false;
        fillMode = 0;
        matchTime = 0;
        startTime = System.currentTimeMillis();
        lastTimes[0] = lastTimes[1] = startTime;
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
            // dataTable keeps nine ints per difficulty starting at 158. A rank gap of 2 adds 4 to
            // 396 and 398 and takes 6 from the others.
            board[396] = dataTable[158 + difficulty * 9] + (gap << 1);
            board[398] = dataTable[158 + difficulty * 9 + 1] + (gap << 1);
            board[397] = dataTable[158 + difficulty * 9 + 2] - gap * 3;
            board[399] = dataTable[158 + difficulty * 9 + 3] - gap * 3;
            reactionDelay = dataTable[158 + difficulty * 9 + 4] - gap * 3;
            if (reactionDelay < 2) {
                reactionDelay = 2;
            }
            aimRange = dataTable[158 + difficulty * 9 + 5] + gap * 50;
            chaseChance = dataTable[158 + difficulty * 9 + 6] - gap * 3;
            passChance = dataTable[158 + difficulty * 9 + 7] - gap * 3;
            // gap / 2 truncates toward zero, so a gap of -1 leaves this unchanged. The clamps keep
            // reactionDelay and fireCooldown at 2 or more.
            fireCooldown = dataTable[158 + difficulty * 9 + 8] - gap / 2;
            if (fireCooldown < 2) {
                fireCooldown = 2;
            }
        } else {
            // When board[400] is set, fixed entries are used whatever the difficulty. board[400]
            // is cleared further down, so this only applies to the reset that first sees it set.
            board[396] = dataTable[168];
            board[398] = dataTable[169];
            board[397] = dataTable[168];
            board[399] = dataTable[169];
            reactionDelay = dataTable[180];
            aimRange = dataTable[181];
            chaseChance = dataTable[182];
            passChance = dataTable[183];
            fireCooldown = dataTable[184];
        }
        // Masking the low bit picks side 0 or 1.
        serveSide = random.nextInt() & 1;
        kickoffSide = serveSide;
        activePlayer = serveSide;
        board[392] = -1;
        board[393] = -1;
        board[400] = 0;
        if (playerStarts) {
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
        for (int player = 0; player < 22; player++) {
            int base = (board[388 + player / 11] * 11 + player % 11) * 3;
            int role = dataTable[base + 2];
            int x = dataTable[base];
            int y = dataTable[base + 1];
            // Team 0 uses base frames 9 and 45, team 1 uses 75 and 111, and role 0 takes the first
            // of each pair.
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
            playerTimers[player] = 0;
        }
        placeEntity(25, 106, 301, 5, -1);
        placeEntity(26, 120, -100, 6, -1);
        initEntities();
        board[391] = 0;
        board[390] = 0;
        // This must come after initEntities so the camera starts on the ball's kickoff position.
        originX = (board[23] >> 5) - 120;
        originY = (board[55] >> 5) - 160;
        // fillMode was just reset to 0, so this runs the ball step once to fill in the ball and
        // camera slots.
        if (!mirrored) {
            updatePhysics();
        }
        tickCount = 0;
    }

    // 按键转成方向与动作位
    private int readKeys() {
        int keys = 0;
        if (parentView.keyHeld || parentView.keyPressed) {
            // Clearing keyPressed makes a single press report once, while keyHeld keeps reporting
            // for as long as it stays set.
            parentView.keyPressed = false;
            // Codes 49 to 57 are the '1' to '9' keys, so 1, 4 and 7 give left, and 3, 6 and 9 give
            // right (bit 2). Corner digits set a horizontal and a vertical bit together.
            if (parentView.keyCode != -3 && parentView.keyCode != 52 && parentView.keyCode != 49 && parentView.keyCode != 55) {
                if (parentView.keyCode == -4 || parentView.keyCode == 54 || parentView.keyCode == 51 || parentView.keyCode == 57) {
                    keys = 2;
                }
            } else {
                keys = 1;
            }
            if (parentView.keyCode != -1 && parentView.keyCode != 50 && parentView.keyCode != 49 && parentView.keyCode != 51) {
                if (parentView.keyCode == -2 || parentView.keyCode == 56 || parentView.keyCode == 55 || parentView.keyCode == 57) {
                    keys |= 0x40;
                }
            } else {
                keys |= 0x20;
            }
            if (parentView.keyCode == -5 || parentView.keyCode == 53) {
                // The centre key and the '*' key give 8 and 16 on page 1 and fall back to 4 on
                // every other page.
                keys |= currentPage == 1 ? 8 : 4;
            }
            if (parentView.keyCode == -7 || parentView.keyCode == 35) {
                keys |= 4;
            }
            if (parentView.keyCode == -6 || parentView.keyCode == 42) {
                keys |= currentPage == 1 ? 16 : 4;
            }
        }
        return keys;
    }

    private void openPauseMenu() {
        parentView.setMenuMode(1, 1);
        parentView.addMenuItem((short) 92);
        parentView.showMenu((short) 5, (short) 14, (short) 17);
        menuCursor = 0;
    }

    private void openOptionsMenu() {
        parentView.setMenuMode(0, 1);
        parentView.addMenuItem((short) 1);
        parentView.addMenuItem(levelTextId(levelOption));
        parentView.addMenuItem(soundTextId(soundOption));
        parentView.addMenuItem(modeTextId(modeOption));
        parentView.addMenuItem(lengthTextId(lengthOption));
        parentView.showMenu((short) -1, (short) 3, (short) 17);
        menuCursor = 1;
    }

    private void openResultMenu() {
        parentView.setMenuMode(1, 1);
        parentView.addMenuItem((short) 105);
        parentView.setMenuTitle((short) 28);
        parentView.showMenu((short) -1, (short) 0, (short) 7);
        menuCursor = 0;
        // This overrides the cursor set above with any saved choice, or 0 if there is none.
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

    /**
     * The text-id lookups return -1 for any option outside their listed cases.
     */
    private static short levelTextId(int option) {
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

    private static short soundTextId(int option) {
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

    private static short speedTextId(int option) {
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

    private static short modeTextId(int option) {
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

    private static short lengthTextId(int option) {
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

    /**
     * Returns -1 for unknown options.
     */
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
    public final int opponentIndex(int index) {
        if (index < parentView.teamList.size() - 1) {
            // Indices at or above the opponent's chosen team move up by one, which skips that
            // team. With the opponent on 3, index 3 maps to 4 and index 2 stays 2. The last index
            // is never shifted.
            index = index >= board[406 + (1 - localSide)] ? index + 1 : index;
        }
        return index;
    }

    private void clearSelections() {
        // One entry per page, where -1 means no saved cursor.
        savedSelections = new int[47];
        for (int page = 0; page < 47; page++) {
            savedSelections[page] = -1;
        }
    }

    private void saveSelection(int page, int selection) {
        // Page 0 and out-of-range pages are ignored.
        if (page > 0 && page < 47) {
            savedSelections[page] = selection;
        }
    }

    private void restoreSelection(int fallback) {
        int page = currentPage;
        int saved = -1;
        // Page 0 and pages outside 1..46 always use the fallback. For pages in range,
        // clearSelections must have run first.
        if (page > 0 && page < 47) {
            saved = savedSelections[page];
        }
        menuCursor = saved;
        if (menuCursor == -1) {
            menuCursor = fallback;
        }
    }
}
