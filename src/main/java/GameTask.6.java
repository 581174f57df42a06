import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.TimerTask;

public final class GameTask extends TimerTask
  {
    private boolean stopped;
    private int idleTicks;
    public int[] scores = {0,0};
    private int dribbleBoost;
    public int[] board;
    public int[] layoutTable;
    
    private int cursor2[] = {0,0};
    
    private int[] buffer2 = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    private int counter;
        
    public int[] counts = {0,0};
    
    boolean active;
    private boolean finished;
    /* Game status information */
    public int phase;
    public int bonus2;
    public int mode2;
    public int counter2;
    public int cursorX3;
    private int[] depths = {8,6,4};
    private int[] kickChance = {80,60,50};
    public int otherSide;
    int colorCode;
    int lane;
    private long[] timestamps = {0L,0L};
    public int attackSide;
    private long lastTime;
    private int[] cooldown = {0,0};
    public boolean demoMode = false;
    
    int ballX;
    int ballY;
    int accelY;
    int ballOffsetX;
    int ballOffsetY;
    int cursorSide;
    int defaultAction;
    private int originX;
    int dropHold;
    private int originY;

    private int passChance;
    private int aimRange;
    private int lastKeyTime;
    private int chaseChance;
    private int fireCooldown;
    private int frameCount;
    private int ammo;
    private int hasItemA;
    private int cursorX;
    
    private ByteArrayOutputStream buffer = null;
    
    /* Class objects */
    private GameView view;
    private Random random;

    private Brain   controller = null;

    private void updateAttacker(int entity, int steer, int power)
    {
        int dir = board[entity + 224];
        int side = (entity > 10) ? 1 : 0;
        int turnFlag = hasItemA;

        /* The second side reads its own inputs */
        if (side == 1)
          {
            steer = counter;
            power = idleTicks;
            turnFlag = cursorX;
          }

        int wanted = chooseDirection(entity, dir, steer, side);
        int newDir;
        if (turnFlag == 0)
          newDir = turnToward(dir, wanted);
        else newDir = wanted;

        // Speed is 3 while dribbleBoost is set and 0 otherwise, and later steps may override it.
        board[entity + 192] = dribbleBoost != 0 ? 3 : 0;
        // Ball play needs this side's distance below 49 and bonus2 below 160. Otherwise only the
        // range check further down runs.
        if (board[side + 386] < 49 && bonus2 < 160)
          {
            if (cursorX3 != (side ^ 1))
              {
                int targetX;
                int targetY;
                int target = -1;

                /* Keep the current aim while it is still valid */
                if (scores[side] > 0 && System.currentTimeMillis() < timestamps[side])
                  {
                    if (scores[side] == 1)
                      {
                        targetX = 4256;
                        if (attackSide != side)
                          targetY = 10048;
                        else targetY = 1280;
                        counts[side] = cellAtOffset(entity, 4256, targetY);
                      }
                    else
                      {
                        target = cursor2[side];
                        targetX = board[target];
                        targetY = board[target + 32];
                        counts[side] = cellAtOffset(entity, targetX, targetY);
                      }
                  }
                else
                  {
                    scores[side] = 0;
                    // scores[side] holds the aim kind (0 none, 1 goal, 2 team mate), kept for 1200
                    // ms before it is chosen again.
                    timestamps[side] = System.currentTimeMillis() + 1200L;

                    /* Standard aiming in the middle of the goal */
                    targetX = 4256;
                    if (attackSide != side)
                      targetY = 10048;
                    else targetY = 1280;
                    counts[side] = cellAtOffset(entity, 4256, targetY);

                    int diff;
                    // Directions form a ring of eight, so a gap above 5 is measured the other way
                    // round: count 7 against direction 0 gives 7, folded to 1.
                    if ((diff = Math.abs(counts[side] - newDir)) > 5)
                      diff = 8 - diff;

                    if (diff < 3)
                      {
                        // The assignment moves targetX by -10..9 cells of 32, so 3936..4544, and
                        // the moved value is also the aim for the shot further down.
                        int ddx = (targetX = 4256 + ((random.nextInt() & 0x7fffffff) % 20 - 10 << 5)) - board[entity];
                        int ddy = targetY - board[entity + 32];
                        int adx = Math.abs(ddx);
                        int ady = Math.abs(ddy);
                        // 5017600 is 2240 squared, so a goal aim is only taken within 2240 units
                        // (70 cells) of the shifted point.
                        if (adx * adx + ady * ady < 5017600)
                          scores[side] = 1;
                      }

                    if (scores[side] == 0)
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
                                counts[side] = cellAtOffset(entity, targetX, targetY);
                                int mateDiff;
                                if ((mateDiff = Math.abs(counts[side] - newDir)) > 5)
                                  mateDiff = 8 - mateDiff;

                                if (mateDiff < 2)
                                  {
                                    int ddx = targetX - board[entity];
                                    int ddy = targetY - board[entity + 32];
                                    int dst = ddx * ddx + ddy * ddy;
                                    // A smaller angle gap wins unless the mate is more than 1.5
                                    // times as far. A larger gap wins only within two thirds of
                                    // the best distance. An equal gap wins when strictly closer.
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
                            scores[side] = 2;        /* Aiming at a player */
                            cursor2[side] = target;
                            targetX = board[target];
                            targetY = board[target + 32];
                            counts[side] = cellAtOffset(entity, targetX, targetY);
                          }
                      }
                  }

                if (power != 0)   /* If the ball can be thrown */
                  {
                    if (scores[side] == 0)
                      {
                        pushAway(power, newDir, side);
                      }
                    else
                      {
                        int ddx;
                        int ddy;
                        int adx;
                        int ady;
                        if (scores[side] == 1)  /* Shot at the goal */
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
                            int leadX = targetX + layoutTable[138 + board[target + 224]] * board[target + 192] * 3;
                            // The lead adds the mate's step from layoutTable times his speed times
                            // 3, so a standing mate (speed 0) gets the pass at his feet.
                            int leadY = targetY + layoutTable[138 + (board[target + 224] + 1)] * board[target + 192] * 3;
                            ddx = leadX - board[entity];
                            ddy = leadY - board[entity + 32];
                            adx = Math.abs(ddx);
                            ady = Math.abs(ddy);
                            // Pass power follows the larger axis: 2400 units gives 160, and the
                            // result is clamped to 90..220.
                            if (adx < ady)
                              power = ady / 15;
                            else power = adx / 15;
                            if (power < 90) power = 90;
                            if (power > 220) power = 220;
                          }

                        int steps;
                        // steps counts 32-unit moves along the larger axis, so the divided offsets
                        // move the ball about 32 units per step on that axis.
                        if (adx < ady) steps = ady >> 5;
                        else steps = adx >> 5;
                        pushBy(power, ddx / steps, ddy / steps, side);

                        if (scores[side] == 2 && target >= 0)
                          {
                            // The receiver becomes this side's controlled player (index 0..10),
                            // and cooldown starts at 7.
                            board[side + 384] = target % 11;
                            cooldown[side] = 7;
                          }
                      }
                    // Every kick or pass clears the aim, so the next one starts a fresh search.
                    scores[side] = 0;
                  }
                else if (Math.abs(ballOffsetX) <= 180 && Math.abs(ballOffsetY) <= 180)
                  {
                    placeAt(entity, newDir, side);
                    if (dribbleBoost != 0)
                      {
                        board[entity + 192] = 2;
                        board[311] = (board[311] + 1) % 3;
                      }
                  }
              }
            else
              {
                if (scores[side] == 1)
                  scores[side] = 0;

                int roll;
                // roll is 0..99, so power works as a percentage of success.
                if (power != 0 && (roll = (random.nextInt() & 0x7fffffff) % 100) < power)
                  {
                    // Only power above 100 reaches this branch: power 160 takes it on rolls 0..29.
                    if (power > 100 && roll < (power - 100) / 2)
                      {
                        setEvent(2);
                        view.delay(500);
                        otherSide = 1 - side;
                        // board[384 + side] stores an index within the team, so side * 11 turns it
                        // into an entity number.
                        int holder = board[384 + otherSide] + otherSide * 11;
                        ballOffsetX = 0;
                        ballOffsetY = 0;
                        bonus2 = 0;
                        accelY = 0;

                        // If the other side's holder is within 1344 of goalY and 2240 of the
                        // centre line, the ball goes 928 in front of the goal centre with mode2 7.
                        // Otherwise it goes to the holder with mode2 6.
                        int goalY;
                        if (attackSide == side)
                          goalY = 10048;
                        else goalY = 1280;

                        /* The player with the ball is near his own goal */
                        if (Math.abs(board[holder + 32] - goalY) < 1344 && Math.abs(board[holder] - 4256) < 2240)
                          {
                            ballX = 4256;
                            if (attackSide == side)
                              {
                                ballY = goalY - 928;
                                counts[otherSide] = 64;
                              }
                            else
                              {
                                ballY = goalY + 928;
                                counts[otherSide] = 0;
                              }
                            mode2 = 7;
                          }
                        else
                          {
                            placeAt(holder, 0, otherSide);
                            board[holder + 192] = 0;
                            mode2 = 6;
                            if (attackSide == side)
                              counts[otherSide] = 64;
                            else
                              counts[otherSide] = 0;
                          }
                        phase = 0;
                      }
                    else if (power > 140 && (roll & 1) == 0)
                      pushAway(power >> 1, newDir, side);
                    else
                      placeAt(entity, newDir, side);
                  }
              }
          }
        else
          {
            if (scores[side] == 1)
              scores[side] = 0;

            // Offsets are in 32-unit cells from entity 23 (x at 23, y at 55). Beyond 50 cells the
            // player is turned back at speed 5.
            int offX = (board[entity] >> 5) - (board[23] >> 5);
            int offY = (board[entity + 32] >> 5) - (board[55] >> 5);
            if (offX * offX + offY * offY > 2500)
              {
                newDir = cellFromOffset(board[entity], board[entity + 32]);
                board[entity + 192] = 5;
              }
          }
        // The direction is stored before stepEntity so the step uses it.
        board[entity + 224] = newDir;
        stepEntity(entity);
    }

    private void updateDefender(int entity, int side)
    {
    	int x   = board[entity];
    	int y   = board[entity+32];
       	int dir = board[entity + 224];

        if (board[side + 386] < 49 && bonus2 < 160)
          {
            if (cursorX3 != side)
              {
                if (cursorX3 == 1 - side)
                  {
                    // passChance is scaled by 0.8: 50 gives a 40 percent chance.
                    if ((random.nextInt() & 0x7fffffff) % 100 < (passChance << 3) / 10)
                      dropHold = (random.nextInt() & 0x7fffffff) % 170 + 80;
                  }
                else if (random.nextInt() % 100 < kickChance[colorCode] && mode2 == 0)
                  buffer2[entity] = random.nextInt() % depths[colorCode] + 3;
              }
            else
              {
                int goalRow;

                /* Shoot when close to the goal and facing it */
                if ((side ^ attackSide) != 0)
                  {
                    goalRow = 264;
                    // Shooting needs the player past row 244 (y >> 5) and facing a direction in
                    // 3..5 that also points at the goal centre. Power is then 180..249.
                    if (y >> 5 > 244 && dir > 2 && dir < 6 && dir == cellAtOffset(entity, 4256, 10048))
                      dropHold = (random.nextInt() & 0x7fffffff) % 70 + 180;
                  }
                else
                  {
                    goalRow = 90;
                    if (y >> 5 < 110 && (dir == 7 || dir < 2) && dir == cellAtOffset(entity, 4256, 1280))
                      dropHold = (random.nextInt() & 0x7fffffff) % 70 + 180;
                  }

                if (dropHold == 0)
                  {
                    /* Head for the goal, but step around the opponent */
                    if ((random.nextInt() & 0x7fffffff) % 100 < lastKeyTime)
                      {
                        // If the goal direction equals the direction from the opponent reversed
                        // (+4 & 7), the player sidesteps. The side flips every 4 frames through
                        // bit 2 of frameCount.
                        int delta;
                        // A delta of 1 or -7 (and -1 or 7) is the same neighbour across the 0/7
                        // wrap.
                        if ((delta = (dir = cellAtOffset(entity, 4256, goalRow << 5))
                                - (cellAtOffset(board[384 + (1 - side)], x, y) + 4 & 7)) == 0)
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

                    int opponent = board[384 + (1 - side)];
                    int dst = distanceSq(entity, board[opponent], board[opponent + 32]);
                    if ((random.nextInt() & 0x7fffffff) % 100 < chaseChance || dst < 2500)
                      {
                        int opponentDir = cellAtOffset(entity, board[opponent], board[opponent + 32]);
                        int mate;
                        if ((mate = frameCount % 11) != 0 && mate != board[side + 384])
                          {
                            int num2 = side * 11 + mate;
                            int dstMate;
                            if ((dstMate = distanceSq(entity, board[num2], board[num2 + 32])) < 6400 && dstMate > 400)
                              {
                                int mateDir = cellAtOffset(entity, board[num2], board[num2 + 32]);
                                if (Math.abs(dir - mateDir) < 2 && mateDir != opponentDir)
                                  {
                                    /* Pass to a free team mate */
                                    dir = mateDir;
                                    ammo = mate;
                                    board[side + 386] = 0;
                                    // A pass gets power 120..199, and resetting the distance to 0
                                    // keeps this side in ball play.
                                    dropHold = (random.nextInt() & 0x7fffffff) % 80 + 120;
                                  }
                              }
                          }

                        // Long shots are only tried within 3200 of y 5664.
                        if (dropHold == 0 && (random.nextInt() & 0x7fffffff) % 100 < fireCooldown
                                && Math.abs(y - 5664) < 3200)
                          dropHold = (random.nextInt() & 0x7fffffff) % 30 + 90;
                      }
                  }
              }
          }
        else if ((random.nextInt() & 0x7fffffff) % 100 < lastKeyTime || mode2 == 1)
          dir = cellFromOffset(x, y);

        /* Turn one step towards the wanted direction */
        int newDir = board[entity + 224];
        // A negative dir means no wanted direction, so the player stops and faces the way he
        // already looks.
        if (dir >= 0)
          {
            board[entity + 192] = 3;
            int turn;
            // The turn takes the short way round the ring: wanted 1 from 7 gives -6, corrected to
            // +2, so one step to 0.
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

        if (board[side + 386] < 49 && bonus2 < 160)
          {
            if (cursorX3 != 1 - side)
              {
                if (dropHold != 0)
                  pushAway(dropHold, newDir, side);
                else if (cursorX3 == side)
                  {
                    placeAt(entity, newDir, side);
                    if (dir >= 0)
                      {
                        board[entity + 192] = 2;
                        board[311] = (board[311] + 1) % 3;
                      }
                  }
                else if (Math.abs(ballOffsetX) <= 180 && Math.abs(ballOffsetY) <= 180)
                  {
                    placeAt(entity, newDir, side);
                    if (board[entity + 192] > 2)
                      board[entity + 192] = 2;
                  }
              }
            else
              {
                int k;
                // k is 0..aimRange-1, so aimRange must be above zero. dropHold works as the chance
                // of success out of aimRange.
                if (dropHold > 0 && (k = (random.nextInt() & 0x7fffffff) % aimRange) < dropHold)
                  {
                    if (dropHold > 100 && k < (dropHold - 100) / 2)
                      {
                        setEvent(2);
                        otherSide = 1 - side;
                        int id = board[384 + otherSide] + otherSide * 11;
                        board[id + 192] = 0;
                        ballOffsetX = 0;
                        ballOffsetY = 0;
                        bonus2 = 0;
                        accelY = 0;

                        int goalY;
                        if (attackSide == side)
                          goalY = 10048;
                        else goalY = 1280;

                        /* The player with the ball is near his own goal */
                        if (Math.abs(board[id + 32] - goalY) < 1344 && Math.abs(board[id] - 4256) < 2240)
                          {
                            ballX = 4256;
                            if (attackSide == side)
                              {
                                ballY = goalY - 928;
                                counts[otherSide] = 64;
                              }
                            else
                              {
                                ballY = goalY + 928;
                                counts[otherSide] = 0;
                              }
                            mode2 = 7;
                          }
                        else
                          {
                            placeAt(id, 0, otherSide);
                            board[id + 192] = 0;
                            mode2 = 6;
                            if (attackSide == side)
                              counts[otherSide] = 64;
                            else
                              counts[otherSide] = 0;
                          }
                        phase = 0;
                      }
                    else
                      {
                        if (random.nextInt() % 100 < kickChance[colorCode] && mode2 == 0)
                          buffer2[entity] = random.nextInt() % depths[colorCode] + 3;
                        // Only strong holds above 170 kick the ball away, at a quarter of
                        // dropHold, on even k.
                        if (dropHold > 170 && (k & 1) == 0)
                          pushAway(dropHold >> 2, newDir, side);
                        else
                          placeAt(entity, newDir, side);
                      }
                  }
              }
          }
        else
          {
            int offX = (board[entity] >> 5) - originX;
            int offY = (board[entity + 32] >> 5) - originY;
            // The player is kept inside cells 8..232 by 10..310 from originX and originY, and
            // turned back at speed 5 when outside.
            if (offX < 8 || offX > 232 || offY < 10 || offY > 310)
              {
                newDir = cellFromOffset(x, y);
                board[entity + 192] = 5;
              }
          }
        board[entity + 224] = newDir;
        stepEntity(entity);
    }
    
    private void chooseAction(int entity, int index, int side) {
        /* The player waits a few ticks */
        if (buffer2[entity] > 0)
        {
            // While waiting, the player stands with frame dir * 3 and buffer2 counts down one per
            // tick.
            board[entity + 192] = 0;
            board[entity + 288] = board[entity + 224] * 3;
            board[entity + 352] = 0;
            buffer2[entity]--;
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
                int k = board[entity + 192];
                int box = 3;

                int pl = board[entity];
                int pt = board[entity + 32];

                int tl = board[entity + 320];
                int dx = board[entity + 64];

                int dt = board[entity + 96];
                int dt2 = dt;

                if (cursorSide != side
                    && (Math.abs(ballY - 5664) >= 960 || cursorX3 != 1 - side))
                {
                    int holder = board[side + 384] + side * 11;
                    int holderDir = board[holder + 224];
                    switch (tl)
                    {
                        case 1:
                        case 2:
                        case 3:
                            // The target row is the average of the home row, the ball row and row
                            // 5664.
                            dt2 = (dt2 + ballY + 5664) / 3;
                            break;
                        case 4:
                        case 6:
                            dt2 = board[holder + 32] + layoutTable[138 + (holderDir + holderDir + 1)] * 5;
                            break;
                        case 5:
                            dt2 = (5664 + ballY) / 2;
                            break;
                        case 7:
                        case 8:
                        case 9:
                            dt2 = board[holder + 32] + layoutTable[138 + (holderDir + holderDir + 1)] * 30;
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    int dxBall = ballX - dx;

                    /* The ball is close to a player */
                    if (Math.abs(ballY - dt2) < board[entity + 160])
                    {
                        dt2 = (dt2 + ballY) / 2;
                        if (Math.abs(dxBall) < board[entity + 128]
                            && cursorX3 != side)
                        {
                            // + binds before <<, so lane 0 gives 1280 and lane 1 gives 10048.
                            int laneY = 40 + lane * 274 << 5;
                            dx = (dx + ballX) / 2;
                            dt2 = (laneY + dt + ballY) / 3;
                        }
                    }
                }
                // Speed is capped at 3, or 5 when the target is more than 960 behind.
                if (pt - dt2 > 960) box = 5;

                int step;
                // Within 256 on both axes the player brakes. Because box is at most 5, a step of
                // 32 always jumps straight to 0 or to box.
                if (Math.abs(pl - dx) < 256 && Math.abs(pt - dt2) < 256)
                    step = -32;
                else step = 32;

                board[entity + 224] = cellAtOffset(entity, dx, dt2);

                k += step;
                if (k < 0) k = 0;
                if (k > box) k = box;
                board[entity + 192] = k;

                /* Check if this player is closer to the ball than the current one */
                int dst;
                // The margin of 24 stops control flipping between two players at about the same
                // distance. ammo records the new index.
                if ((dst = distanceSqToPlayer(pl, pt)) + 24 < board[side + 386])
                {
                    ammo = index;
                    board[side + 386] = dst;
                }

                if (k == 0)
                {
                    int dir = cellFromOffset(pl, pt);
                    board[entity + 224] = dir;
                    board[entity + 288] = dir * 3;
                }
            }
            stepEntity(entity);
            return;
        }

        // The controlled player refreshes the distance every tick, and the other players compare
        // against it.
        board[side + 386] = distanceSqToPlayer(board[entity], board[entity + 32]);
        // For side 0 the attacker path takes defaultAction and dropHold as steer and power. Side 1
        // replaces them with its own fields inside updateAttacker.
        if (board[side + 400] == 0)
        {
            updateAttacker(entity, defaultAction, dropHold);
            return;
        }
        updateDefender(entity, side);
    }
}
