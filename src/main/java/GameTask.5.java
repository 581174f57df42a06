import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.TimerTask;

public final class GameTask extends TimerTask{
    private boolean running;
    private GameController controller = null;
    public boolean demoFlag = false;
    private ByteArrayOutputStream buffer = null;
    // 每队的按键保持计数
    int[] inputHold = {0, 0};
    public int[] teamCounters = {0, 0};
    // 每队的瞄准角度（0-127）
    public int[] aimAngle = {0, 0};
    private long lastTick;
    private int[] rotatedDirections = {6, 7, 0, 1, 2, 3, 4, 5};
    private int[] teamFlags = {0, 0};
    public int gameState;
    public int matchTime;
    public int ballOwner;
    public int cornerTeam;
    public int goalKickTeam;
    public int freeKickTeam;
    public int homeSide;
    public int kickoffDelay;
    public int rotateTeam0;
    private int rotateTeam1;
    public int kickoffOverride;
    public int ballHeight;
    /**
     * Per-entity planes of 32 slots each. For entity i: i is x, i+32 y, i+64 home x, i+96 home y,
     * i+192 speed, i+224 direction 0-7, i+288 sprite frame, i+352 run step. Positions are pixels
     * shifted left by 5, so 133 px is stored as 4256. Per-team values start at 388+team
     * (formation), 394+team (tackle sequence), and 396+team and 398+team (percentage chances).
     */
    public int[] entityData;
    public int[] tables;
    int ballX;
    int ballY;
    int ballLift;
    int ballOffsetX;
    int ballOffsetY;
    int cornerSide;
    int kickSide;
    int kickoffStep;
    int previousTeam;
    int lastTouch;
    int startTeam;
    int restartFlag;
    int setPieceTimer;
    private int steering;
    private int controlModeTeam0;
    private int controlModeTeam1;
    /*********************java.util***********************/
    private Random random;

  // 由位移求八个方向之一
  private static int directionOf(int dx, int dy)
  {
      if (dy == 0)
          return (dx >= 0) ? 2 : 6;
      // The quotient is an integer before >>4. So r > 0 once |dx| is at least 16 times |dy|, and r
      // >= 4 at 64 times, which gives a pure right (2) or left (6). Up is 0 for negative dy.
      // Example: dx 40, dy -1 gives r = 2 and direction 1.
      int r = (dx / dy);
      if (r<0) r=-r;
      r >>= 4;
      if (dx > 0)
          return (r < 4) ? (dy < 0 ? (r>0 ? 1 : 0) : (r>0 ? 3 : 4))
                         : 2;
      return (r < 4) ? (dy < 0 ? (r>0 ? 7 : 0) : (r>0 ? 5 : 4))
                     : 6;
  }

 // 按阵型摆放双方22名球员并把球放到中点
 private void initEntities()
    {
        int flag=0;
        for (int i = 0; i < 22; i++)
        {
            int team = i / 11;
            int id = i % 11;

            int formation = entityData[team + 388];
            entityData[team + 394] = 0;

            // With kickoffOverride set outside a restart, the team other than previousTeam kicks
            // off. Otherwise startTeam does, flipped from matchTime 2700000.
            if (kickoffOverride != 0 && restartFlag == 0)
            {
                flag = previousTeam ^ 1;
            }
            else
            {
                flag = startTeam;
                if (matchTime >= 2700000)
                {
                    flag ^= 1;
                }
            }

            int cx = tables[(formation * 11 + id) * 3] + 24;
            int cy;
            int direction;
            // Team 0 before matchTime 2700000, or team 1 from then on, lines up below the centre
            // row (y from 177 px) facing up. The other team mirrors this above, facing down.
            if (team == 0 && matchTime < 2700000 || team != 0 && matchTime >= 2700000)
            {
                direction = 0;
                cy = tables[(formation * 11 + id) * 3 + 1] + 40 + 137;
                // The kicking team's players 9 and 10 stand beside the centre spot (133, 177)
                // instead of in formation.
                if (team == flag)
                {
                    if (id == 9)
                    {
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
                cy = 137 - tables[(formation * 11 + id) * 3 + 1] + 40;
                if (team == flag)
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
            cx = cx << 5;
            cy = cy << 5;
            entityData[i] = cx;
            entityData[i + 32] = cy;
            entityData[i + 64] = cx;
            entityData[i + 96] = cy;
            entityData[i + 224] = direction;
            entityData[i + 192] = 0;
        }
        entityData[384] = 9;
        entityData[385] = 9;
        entityData[386] = 9999999;
        entityData[387] = 9999999;

        // This is the centre spot: 133 and 177 px.
        ballX = 4256;
        ballY = 5664;
        ballHeight = 0;
        ballLift = 0;
        ballOffsetX = 0;
        ballOffsetY = 0;

        entityData[23] = ballX;
        entityData[55] = ballY;
        entityData[24] = ballX;
        entityData[56] = ballY;

        entityData[22] = -100;
        entityData[54] = -100;

        lastTouch = flag;
        ballOwner = flag;
        gameState = 1;
        kickoffStep = 2;
        kickoffDelay = 30;
    }

    // 对每个运动者的数据进行初始化
    private void setEntity(int index, int x, int y, int color, int id)
    {
        x = x << 5;
        y = y << 5;
        entityData[index] = x;
        entityData[index + 32] = y;
        entityData[index + 64] = x;
        entityData[index + 96] = y;
        entityData[index + 128] = tables[99 + (id << 1)] << 5;
        entityData[index + 160] = tables[99 + (id << 1) + 1] << 5;

        entityData[index + 192] = 0;
        entityData[index + 224] = 0;

        entityData[index + 256] = color;
        entityData[index + 288] = 0;
        entityData[index + 320] = id;
        entityData[index + 352] = 0;
    }

    // 把球放到球员脚下，由该队控球
    private void placeAt(int index, int direction, int team)
   {
        int dir2 = direction + direction;
        ballX = entityData[index]
           + (tables[dir2 + 138] << 7 >> 5);
        ballY = entityData[index + 32]
           + (tables[138 + (dir2 + 1)] << 7 >> 5);

        ballLift = 0;
        ballOffsetX = 0;
        ballOffsetY = 0;
        ballHeight = 0;

        ballOwner = team;
        lastTouch = team;

        // Taking the ball ends the kick-off state (1) and starts state 0.
        if (gameState == 1)
        {
            gameState = 0;
        }

        entityData[392] = -1;
        entityData[393] = -1;
    }

    // 按方向把球踢出
    private void pushAway(int force, int direction, int team)
    {
        ballLift=force/2;
        ballHeight+=force/4;

        int dir2 = direction + direction;

        // Example: force 60 gives lift 30, height +15 and a vector scale of 60/30 + 2 = 4.
        int force2 = (force / 30) + 2;
        ballOffsetX = tables[dir2 + 138] * force2;
        ballOffsetY = tables[138 + (dir2 + 1)] * force2;

        // The ball moves two steps of its new velocity at once; pushBy moves it only one.
        ballX += (ballOffsetX << 1);
        ballY += (ballOffsetY << 1);

        lastTouch = team;
        ballOwner = -1;

        if (gameState != 1 && gameState != 3)
        {
            playTrack(1);
        }

        entityData[392] = -1;
        entityData[393] = -1;
    }

    // 按给定位移把球踢出
    private void pushBy(int force, int dx, int dy, int team)
    {
        ballLift=force/2;
        ballHeight+=force/4;

        int force2 = (force / 30) + 2;
        ballOffsetX = dx * force2;
        ballOffsetY = dy * force2;

        ballX += ballOffsetX;
        ballY += ballOffsetY;

        lastTouch = team;
        ballOwner = -1;

        if (gameState != 1 && gameState != 3)
        {
            playTrack(1);
        }

        entityData[392] = -1;
        entityData[393] = -1;
    }

    // 向目标方向转一格
    private static int turnToward(int direction, int target)
    {
        // Folding the difference into -4..4 takes the shorter way round. From 7 toward 1 the
        // difference -6 becomes 2, so the result is 0. A difference of exactly 4 or -4 turns by
        // its own sign.
        int dir = target-direction;
        if(dir!=0){
         if(dir>4)
         {
             dir-=8;
         }
         if(dir<-4)
         {
             dir+=8;
         }
         direction=dir<0?direction-1:direction+1;
         direction &= 7;
        }
        return direction;
    }

    private int distanceSqToPlayer(int x, int y)
    {
        int dx = ((x - ballX) >> 5);
        int dy = ((y - ballY) >> 5);

        return dx*dx+dy*dy;
    }

    private int distanceSq(int index, int x, int y)
    {
        int dx = ((x - entityData[index]) >> 5);
        int dy = ((y - entityData[index + 32]) >> 5);

        return dx*dx+dy*dy;
    }

    // 以一定的速度沿当前方向移动，并限制在场地内
    private void clampPosition(int entityIndex)
    {
        int speed = entityData[entityIndex + 192];
        if (speed != 0)
        {
            int direction = entityData[entityIndex + 224];
            int dir2 = direction + direction;

            int x = entityData[entityIndex];
            int y = entityData[entityIndex + 32];

            x += tables[dir2 + 138] * speed;
            y += tables[138 + (dir2 + 1)] * speed;

            // Field limits are 24-242 px across and 40-314 px down.
            x = Math.min(Math.max(x, 768), 7744);
            y = Math.min(Math.max(y, 1280), 10048);

            entityData[entityIndex] = x;
            entityData[entityIndex + 32] = y;
        }
    }

    // 移动并推进跑动动画帧
    private void stepEntity(int entityIndex)
    {
        clampPosition(entityIndex);

        if (entityData[entityIndex + 192] != 0)
        {
            entityData[entityIndex + 288] = tables[154 + entityData[entityIndex + 352]] + entityData[entityIndex + 224] * 3;
            // + binds tighter than &, so this is (step + 1) & 3, cycling 0, 1, 2, 3, 0.
            entityData[entityIndex + 352] = entityData[entityIndex + 352] + 1 & 3;
        }
    }

    // 朝目标走一步，返回所走的方向
    private int steerEntity(int entityIndex, int x, int y)
    {
        int direction = cellAtOffset(entityIndex, x, y);
        int dir2 = direction << 1;

        // The entity moves two vector lengths regardless of speed and without the field clamp.
        entityData[entityIndex] += (tables[dir2 + 138] << 1);
        entityData[entityIndex + 32] += (tables[138 + (dir2 + 1)] << 1);

        // dir2 + direction equals direction × 3, the same frame layout stepEntity uses.
        entityData[entityIndex + 288] = tables[154 + entityData[entityIndex + 352]] + dir2 + direction;

        entityData[entityIndex + 352] = (entityData[entityIndex + 352]+1) & 3;

        return direction;
    }

    // 电脑控制的球员：追球、抢球或回到原位
    private void updateAi(int index, int team)
    {
        entityData[index + 192] = 3;

        // This uses the home row, not the current position. Only players whose home y is within
        // 2016 (63 px) of the ball take part. Everyone else, and everyone in state 6, heads home.
        int dy = Math.abs(entityData[index + 96] - ballY);

        if (dy < 2016 && gameState != 6)
        {
            int x = entityData[index];
            int y = entityData[index + 32];
            int ballXLoc = ballX;
            int ballYLoc = ballY;
            int height = ballHeight;

            int dx = Math.abs(entityData[index + 64] - ballX);

            // To contest the ball, the home spot must be within 20 px vertically and 24 px
            // horizontally of it. The contact box below is 7 by 10 px around the player.
            if (dy < 640 && dx < 768)
            {
                int offsetY = y - ballY;
                int absDy = offsetY < 0 ? -offsetY : offsetY;
                int offsetX = ballX - x;
                int absDx = offsetX < 0 ? -offsetX : offsetX;
                if (absDy < 224 && absDx < 320)
                {
                    int lift = ballHeight;
                    if (height < lift)
                    {
                        lift = height;
                    }

                    if (entityData[team + 394] != 0)
                    {
                        // A tackle sequence that has reached its -1 end, with the ball low and
                        // close, becomes state 2. The aim then points down (64) or up (0) by
                        // kickSide.
                        if (tables[entityData[team + 394]] == -1 && absDx < 224 && lift < 192)
                        {
                            gameState = 2;
                            setPieceTimer = 0;
                            lift = 0;

                            if (kickSide == 0) aimAngle[team] = 64;
                            else aimAngle[team] = 0;
                        }
                    }
                    else if (absDx < 128)
                    {
                        if (lift < 160)
                        {
                            // Masking the sign bit keeps the remainder within 0-99, so the roll
                            // passes with the percentage stored at 398+team (396+team elsewhere).
                            if (((random.nextInt() & 0x7FFFFFFF) % 100) < entityData[team + 398])
                            {
                                entityData[team + 394] = 119;
                            }
                        }
                        else
                        {
                            entityData[team + 394] = 122;

                            // On a successful roll, a ball up to 288 high is treated as 160, so
                            // the capture test below can pass.
                            if (lift < 288 && ((random.nextInt() & 0x7FFFFFFF) % 100) < entityData[team + 396])
                            {
                                lift = 160;
                            }
                        }
                    }
                    else
                    {
                        if (offsetX < 0) entityData[team + 394] = 132;
                        else entityData[team + 394] = 126;

                        if (absDx < 288 && ((random.nextInt() & 0x7FFFFFFF) % 100) < entityData[team + 396])
                        {
                            // On a successful roll, a side tackle from up to 9 px away counts as
                            // reaching the ball.
                            absDx = 0;
                        }
                    }

                    if (absDx < 224 && lift < 192) {
                        // Above the centre line (5664, which is 177 px) the player turns down with
                        // the ball, otherwise up.
                        if(y<5664) placeAt(index, 4, team);
                        else placeAt(index, 0, team);
                    }
                }
                else
                {
                    if (((random.nextInt() & 0x7FFFFFFF) % 100) < entityData[team + 396])
                    {
                        entityData[index + 224] = cellAtOffset(index, (entityData[index + 64] + ballXLoc) / 2, (entityData[index + 96] + ballYLoc) / 2);
                    }
                    clampPosition(index);
                }
            }
            else
            {
                if (((random.nextInt() & 0x7FFFFFFF) % 100) < entityData[team + 398])
                {
                    if (dy < 320 && dx < 480)
                    {
                        entityData[index + 224] = cellAtOffset(index, (entityData[index + 64] + ballXLoc) / 2, (entityData[index + 96] + ballYLoc) / 2);
                    }
                    else
                    {
                        // Far players drift sideways on their home row. They follow the ball while
                        // it is within 15 px of x 133, and otherwise stop at 123 or 143.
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
                        entityData[index + 224] = cellAtOffset(index, targetX, entityData[index + 96]);
                    }
                }
                clampPosition(index);
            }
        }
        else
        {
            int dx = entityData[index] - entityData[index + 64];
            dy = entityData[index + 32] - entityData[index + 96];
            // This is measured in raw stored units. Within about 56 units (under 2 px) of home the
            // player snaps there, stops and faces the centre spot.
            if (dx * dx + dy * dy < 64 * 50) {
                entityData[team + 394] = 0;

                entityData[index + 224] = cellAtOffset(index, 4256, 5664);
                entityData[index + 288] = 0;

                entityData[index + 192] = 0;

                entityData[index] = entityData[index + 64];
                entityData[index + 32] = entityData[index + 96];
            } else {
                entityData[index + 224] = cellAtOffset(index, entityData[index + 64], entityData[index + 96]);
                clampPosition(index);
            }
        }

        // 播放抢球动作的帧序列，-1 表示结束
        if (entityData[team + 394] != 0)
        {
            // The frame bank is 24 when team equals homeSide and 30 otherwise.
            int frameBase = (team ^ homeSide) * 6 + 24;
            // The post-increment advances one entry per call. At the -1 terminator the sequence
            // clears and the standing frame, direction × 3, is used.
            int frame = tables[entityData[team + 394]++];

            if (frame != -1)
            {
                entityData[index + 288] = frameBase + frame;
                return;
            }
            entityData[team + 394] = 0;
        }
        entityData[index + 288] = entityData[index + 224] * 3;
    }

    // 由按键确定球员的方向；按键位：1 左，2 右，0x20 上，0x40 下
    private int chooseDirection(int entityIndex, int direction, int keyInput, int team)
    {
        int step = 0;
        int controlMode;
        int rotate;
        if (team == 1)
        {
            controlMode = controlModeTeam1;
            rotate = rotateTeam1;
        }
        else
        {
            controlMode = controlModeTeam0;
            rotate = rotateTeam0;
        }

        int result;
        // The team taking a restart in states 2, 3, 4, 6 or 7 aims instead of running. The aim
        // changes only while the player stands still.
        if (gameState == 2 && ballOwner == team || gameState == 3 && goalKickTeam == team || gameState == 4 && cornerTeam == team || gameState == 6 && freeKickTeam == team
                || gameState == 7 && freeKickTeam == team)
        {
            if (entityData[entityIndex + 192] == 0)
            {
                if ((keyInput & 1) != 0)
                    step = -1;
                else if ((keyInput & 2) != 0)
                    step = 1;

                // Each press turns the aim by 2 of 128 units, wrapping round.
                aimAngle[team] += (step << 1);
                aimAngle[team] &= 0x7f;

                if (gameState == 2 || gameState == 4)
                {
                    if (kickSide == 0)
                    {
                        // With kickSide 0 the angle stays within 36-92, which rounds to directions
                        // 2 through 6.
                        if (aimAngle[team] < 36) aimAngle[team] = 36;
                        if (aimAngle[team] > 92) aimAngle[team] = 92;
                    }
                    else
                    {
                        // On the other side only 100-127 and 0-28 survive, which round to
                        // directions 6, 7, 0, 1 and 2. Angles below 64 go to 28, the rest to 100.
                        if (aimAngle[team] < 64 && aimAngle[team] > 28) aimAngle[team] = 28;
                        if (aimAngle[team] > 63 && aimAngle[team] < 100) aimAngle[team] = 100;
                    }
                }

                if (gameState == 3 || gameState == 4)
                {
                    if (cornerSide == 0)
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

                if (gameState == 7)
                {
                    if (kickSide == 0)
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
            // Adding 8 before dividing by 16 rounds the 0-127 angle to the nearest of eight
            // directions: 119 gives 127/16 = 7, 120 wraps to 0, and 64 gives 4.
            result = (aimAngle[team] + 8 & 0x7f) / 16;
        }
        else if (controlMode == 0)
        {
            if ((keyInput & 1) != 0)
                step = -1;
            else if ((keyInput & 2) != 0)
                step = 1;
            result = (direction + step) & 7;
            // A key press holds off automatic steering for 8 calls. The count already drops to 7
            // in this call, because the else branch below runs.
            if (step != 0) inputHold[team] = 8;
            if (inputHold[team] == 0)
            {
                if (ballOwner == team)
                {
                    if (homeSide != team)
                    {
                        // With the ball and no recent key, the player heads for the middle of the
                        // bottom edge, or the top edge when homeSide equals team.
                        result = cellAtOffset(entityIndex, 4256, 10048);
                    }
                    else
                    {
                        result = cellAtOffset(entityIndex, 4256, 1280);
                    }
                }
                else
                {
                    result = cellFromOffset(entityData[entityIndex], entityData[entityIndex + 32]);
                }
            }
            else if (inputHold[team] != 0)
            {
                inputHold[team]--;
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

            if (steering > 0) inputHold[team] = 8;
            if (inputHold[team] == 0)
            {
                if (ballOwner != team)
                {
                    result = cellFromOffset(entityData[entityIndex], entityData[entityIndex + 32]);
                }

                // The player turns at most one step per call toward the target, so it eases round
                // instead of snapping.
                result = turnToward(direction, result);
            }
            else if (inputHold[team] != 0)
            {
                inputHold[team]--;
            }

            if (rotate == 0 && steering > 0)
            {
                // This maps d to (d - 2) & 7, a quarter turn anticlockwise. It applies only when a
                // key was pressed and rotate is 0.
                result = rotatedDirections[result];
            }

            steering = 1;
        }

        if (gameState == 1 && kickoffStep < 2)
        {
            steering = 1;
            result = turnToward(direction, cellFromOffset(entityData[entityIndex], entityData[entityIndex + 32]));
        }

        return result;
    }
}
