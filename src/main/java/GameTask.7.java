import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.TimerTask;

public final class GameTask extends TimerTask {

	private boolean ok;
	private int idleTicks;
	private Brain controller = null;
	private int counter;
	public boolean demoMode = false;
	private ByteArrayOutputStream buffer = null;
	int idleTimers[] = {0, 0};
	public int scores[] = {0, 0};
	public int counts[] = {0, 0};
	private int cooldown[] = {0, 0};
	private long lastTime;
	private int fifo[] = {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0
	};
	public int matchPhase;
	public int stepRestricted;
	public int cursorX3;
	public int cursorY3;
	public int onBall;
	public int chosenPlayer;
	public int bonus2;
	public int lapScore;
	public int restartDelay;
	public int board[];
	public int layoutTable[];
	int ballX;
	int ballY;
	int accelY;
	int eventIndex;
	int cursorSide;
	int lane;
	int extraA;
	int activePlayer;
	int chorus;
	int defaultAction;
	int dropHold;
	private int savedSelection;
	private Random random;

	// Moves the players and their targets for the current match phase.
	private void tick() {

		int kickX = 0;
		int kickY = 0;
		if (matchPhase == 2 || matchPhase == 3 || matchPhase == 4 || matchPhase == 6 || matchPhase == 7) {
			for (int side = 0; side < 2; side++) {
				if (matchPhase != 6 && matchPhase != 3) {
					for (int goal = 1; goal < 11; goal++)
						board[side * 11 + goal + 192] = 0;
				} else {

					int skip;
					skip = chosenPlayer;
					if (matchPhase == 3)
						skip = onBall;
					int limit;
					// The limits are squared distances: 400, 1600 and 3600 keep others beyond 20,
					// 40 and 60. The skipped side's selected player is never pushed away.
					if (side != skip)
						limit = 1600;
					else
						limit = 400;
					if (matchPhase == 3) {
						if (limit > 400)
							limit = 3600;
					}

					for (int goal = 1; goal < 11; goal++) {
						int p = side * 11 + goal;
						board[p + 192] = 0;
						if ((side != skip || side == skip && goal != board[skip + 384])
								&& distanceSqToPlayer(board[p], board[p + 32]) < limit) {
							// This parses as (direction + 4) & 7, which reverses one of 8
							// directions, e.g. 6 becomes 2, so the player steps away from the
							// ball.
							board[p + 224] = cellFromOffset(board[p], board[p + 32]) + 4 & 7;
							board[p + 192] = 3;
							stepEntity(p);
						}
					}
				}
			}
		}
		switch (matchPhase) {
			case 0 :
				for (int side = 0; side < 2; side++) {
					savedSelection = board[side + 384];

					for (int goal = 0; goal < 11; goal++) {
						if (board[side + 392] != goal)
							chooseAction(side * 11 + goal, goal, side);
					}

					// While cooldown is running, any selection chooseAction wrote stands.
					// Otherwise the selection from before the loop is restored.
					if (cooldown[side] == 0)
						board[side + 384] = savedSelection;
					dropHold = 0;
				}

				// matchPhase is 0 on entry here, so this holds only when a call in the loop
				// switched it to 2.
				if (matchPhase == 2)
					board[224] = board[32] < 5664 ? 4 : 0;
				break;
			case 1 :
				if (lapScore > 0) {
					lapScore--;
				} else {
					board[384 + activePlayer] = 10;
					dropHold = 0;
					if (extraA != 0) {

						if (extraA == 2) {
							playTrack(2);
							pushAway(30, board[cursorX3 * 11 + 11 - 2 + 224], cursorX3);
						}
						extraA--;
					} else {
						int sx = activePlayer * 11 + 11 - 1;
						chooseAction(sx, 10, activePlayer);
					}
				}
				break;

			case 2 : {
				int first = 0;
				board[394] = 0;
				board[395] = 0;

				for (int side = 0; side < 2; side++) {

					if (demoMode && side == 1) {
						defaultAction = counter;
						dropHold = idleTicks;
					}

					for (int base = 0; base < 11; base++) {
						int p = first + base;
						if (base == 0 && side == cursorSide) {
							int target;
							if (lane == 0)
								target = board[p + 96] + 832;
							else
								target = board[p + 96] - 832;

							if (Math.abs(board[p + 32] - target) < 224) {

								board[p + 192] = 0;
								if (board[side + 400] == 0) {
									idleTimers[side] = 4;
									int dir = chooseDirection(p, board[p + 224], defaultAction, side);
									board[p + 224] = turnToward(board[p + 224], dir);
									placeAt(p, board[p + 224], side);
									if (dropHold != 0) {
										// counts[side] is a heading in 128 steps per turn (128 ×
										// 2.8125 = 360 degrees), so the kick vector has length 32.
										// For example, counts 32 gives 90 degrees, so kx = 32 and
										// ky = 0.
										int kx = (int) (Math.sin(Math.toRadians((float) counts[side] * 2.8125F)) * 32D);
										int ky = (int) (-Math.cos(Math.toRadians((float) counts[side] * 2.8125F)) * 32D);
										pushBy(dropHold, kx, ky, side);
										matchPhase = 0;
										board[side + 384] = base + 1;
									} else {
										board[side + 384] = base;
									}
								} else {
									board[p + 224] = lane != 0 ? 0 : 4;
									if (chorus >= 21) {
										random.nextInt();
										board[p + 224] = cellAtOffset(p,
												4256 + ((random.nextInt() & 0x7fffffff) % 218 - 109 << 5), 5664);
										int angle = (board[p + 224] << 4) + random.nextInt() % 16;
										int kx = (int) (Math.sin(Math.toRadians((float) angle * 2.8125F)) * 32D);
										int ky = (int) (-Math.cos(Math.toRadians((float) angle * 2.8125F)) * 32D);
										pushBy((random.nextInt() & 0x7fffffff) % 150 + 100, kx, ky, side);
										matchPhase = 0;
									}

								}
								board[p + 288] = board[p + 224] * 3;

							} else {
								placeAt(p, steerEntity(p, board[p + 64], target), side);

								board[p + 224] = lane != 0 ? 0 : 4;
							}
							chorus = 0;
						} else {
							int aim = board[p + 32];
							// aim equals the player's own y unless it is more than 2496 (78 × 32)
							// from 5664. So the settled branch runs exactly when |y - 5664| <=
							// 2496. Otherwise aim is pulled halfway, e.g. y 9000 gives aim 7332,
							// and the player keeps walking.
							if (Math.abs(aim - 5664) > 78 * 32)
								aim = (aim + 5664) / 2;
							if (Math.abs(aim - board[p + 32]) < 320) {
								// chorus is reset once per tick, at base 0 of cursorSide, so
								// between resets each of the other 21 players adds at most one.
								// Reaching 21 therefore means every other player has settled.
								chorus++;
								board[p + 224] = cellFromOffset(board[p], board[p + 32]);
								board[p + 288] = board[p + 224] * 3;
								board[p + 192] = 0;
							} else {
								board[p + 224] = cellAtOffset(p, board[p + 64], aim);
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
				// Slots 402 and 403 hold the two teammates after the selected one, wrapping within
				// 1..10, e.g. selection 9 gives 10 and 1? No: 9 + 1 = 10 exceeds 9 and wraps to 1,
				// giving 1 and 2, while selection 8 gives 9 and 10. Slots 404 and 405 are the same
				// for the other side, and index 0 is never picked.
				int sh = board[384 + onBall];
				board[402] = board[384 + onBall] + 1;
				if (board[402] > 9)
					board[402] = 1;
				board[403] = board[402] + 1;
				if (board[400 + (1 - onBall)] != 0)
					board[404] = board[384 + (1 - onBall)];
				else {
					board[404] = board[384 + (1 - onBall)] + 1;
					if (board[404] > 10)
						board[404] = 1;
				}
				board[405] = board[404] + 1;
				if (board[405] > 10)
					board[405] = 1;

				if (demoMode && onBall == 1) {
					defaultAction = counter;
					dropHold = idleTicks;
				}
				int i = onBall * 11 + sh;
				int dir;
				// eventIndex picks the half of the compass the kick may take: 1..3 when zero, 5..7
				// otherwise.
				if (eventIndex == 0) {
					if ((board[i + 224] <= 0) || (board[i + 224] > 3))
						board[i + 224] = 2;
					dir = board[i + 224];
				} else {
					if ((board[i + 224] < 5) || (board[i + 224] > 7))
						board[i + 224] = 6;

					dir = board[i + 224];
				}
				if (distanceSqToPlayer(board[i], board[i + 32]) > 24) {
					board[i + 224] = cellFromOffset(board[i], board[i + 32]);
					board[i + 192] = 3;
					stepEntity(i);

				} else {
					if (eventIndex != 0)
						board[i] = 7840;
					else
						board[i] = 768;
					if (board[400 + onBall] == 0) {
						idleTimers[onBall] = 4;
						dir = chooseDirection(i, board[i + 224], defaultAction, onBall);
					} else {
						dropHold = 0;
						int p = onBall * 11 + board[402];
						int s = cellAtOffset(i, board[p], board[p + 32]);
						if (dir == s) {
							if (distanceSq(i, board[p], board[p + 32]) < 4900) {
								dropHold = (random.nextInt() & 0x7fffffff) % 50 + 100;
								board[384 + onBall] = board[402];
							}
						} else
							dir = s;
						if (board[400 + (1 - onBall)] == 0) {
							idleTimers[onBall] = 4;

							updateAttacker(board[384 + onBall] + onBall * 11, defaultAction, dropHold);
						}
					}
					if (eventIndex == 0) {
						if (((dir <= 0) || (dir > 3)) && (board[400 + onBall] != 0))
							dir = board[i + 224];
						board[i + 288] = 24;
					} else {
						if (((dir < 5) || (dir > 7)) && (board[400 + onBall] != 0))
							dir = board[i + 224];
						board[i + 288] = 24;
					}
					ballX = board[i] + layoutTable[138 + (dir << 1)] / 8;
					ballY = board[i + 32] + layoutTable[138 + ((dir << 1) + 1)] / 8;
					accelY = 0;

					board[i + 224] = dir;
					if (dropHold != 0) {
						board[i + 288] = dir * 3;
						if (board[400 + onBall] == 0) {
							int kx = (int) (Math.sin(Math.toRadians((float) counts[onBall] * 2.8125F)) * 32D);
							int ky = (int) (-Math.cos(Math.toRadians((float) counts[onBall] * 2.8125F)) * 32D);
							if (eventIndex != 0)
								ballX = 7712;
							// This scales the power by 0.8, e.g. dropHold 100..149 gives 80..119.
							pushBy((dropHold << 3) / 10, kx, ky, onBall);
						} else {
							pushAway((dropHold << 3) / 10, dir, onBall);
						}
						// fifo holds 11 entries per side. Entries 1..10 of the side not on the
						// ball are set to 10.
						for (int j = 1; j < 11; j++)
							fifo[(1 - onBall) * 11 + j] = 10;
						matchPhase = 0;
						board[392 + onBall] = sh;
						board[386 + onBall] = 99999;
					}
					restartDelay = 288;
				}
				for (int base = 0; base < 4; base++) {
					int first;
					if (base < 2)
						first = onBall * 11;
					else
						first = (1 - onBall) * 11;
					int p = first + board[base + 402];
					if ((random.nextInt() & 0x7fffffff) % 100 < 40) {
						int reach = 640;
						if (base > 1)
							reach = 1920;
						int tx = ballX + (int) (Math.sin(Math.toRadians((float) counts[onBall] * 2.8125F)) * (double) reach)
								+ ((random.nextInt() & 0x7fffffff) % 40 - 20 << 5);
						int ty = ballY + (int) (-Math.cos(Math.toRadians((float) counts[onBall] * 2.8125F)) * (double) reach)
								+ ((random.nextInt() & 0x7fffffff) % 40 - 20 << 5);
						board[p + 224] = cellAtOffset(p, tx, ty);
					}
					board[p + 192] = 3;
					stepEntity(p);
				}
				break;
			}

			case 4 : {

				int sh = board[384 + cursorY3];
				board[402] = board[384 + cursorY3] + 1;
				if (board[402] > 9)
					board[402] = 1;
				board[403] = board[402] + 1;
				if (board[400 + (1 - cursorY3)] != 0)
					board[404] = board[384 + (1 - cursorY3)];
				else {
					board[404] = board[384 + (1 - cursorY3)] + 1;
					if (board[404] > 10)
						board[404] = 1;
				}
				board[405] = board[404] + 1;
				if (board[405] > 10)
					board[405] = 1;

				if (demoMode && cursorY3 == 1) {
					defaultAction = counter;
					dropHold = idleTicks;

				}
				int i = cursorY3 * 11 + sh;
				int dir = board[i + 224];
				if (distanceSqToPlayer(board[i], board[i + 32]) > 24) {
					board[i + 224] = cellFromOffset(board[i], board[i + 32]);
					board[i + 192] = 3;
					stepEntity(i);
				} else {
					if (board[i + 192] != 0)
						dir = cellAtOffset(i, 4256, 5664);
					board[i + 192] = 0;
					// This parses as (24 + eventIndex × 218) << 5, giving 768 for eventIndex 0 and
					// 7744 for eventIndex 1.
					board[i] = 24 + eventIndex * 218 << 5;

					if (ballY < 5664)
						board[i + 32] = 1280;
					else
						board[i + 32] = 10048;
					if (board[400 + cursorY3] == 0) {
						idleTimers[cursorY3] = 4;
						int chosen = chooseDirection(i, dir, defaultAction, cursorY3);
						dir = turnToward(board[i + 224], chosen);
					} else {
						dropHold = 0;
						int p = cursorY3 * 11 + board[402];
						int s = cellAtOffset(i, board[p], board[p + 32]);
						if (dir == s) {
							if (distanceSq(i, board[p], board[p + 32]) < 4900) {
								dropHold = (random.nextInt() & 0x7fffffff) % 80 + 120;
								board[384 + cursorY3] = board[402];
							}
						} else
							dir = s;

						// lane and then eventIndex narrow the allowed directions in turn, so the
						// second clamp has the final say.
						if (lane != 0) {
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

						if (eventIndex != 0) {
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

						if (board[400 + (1 - cursorY3)] == 0) {
							idleTimers[cursorY3] = 4;
							p = board[384 + (1 - cursorY3)] + (1 - cursorY3) * 11;
							if (distanceSqToPlayer(board[p], board[p + 32]) > 900)
								updateAttacker(p, defaultAction, dropHold);
							else {
								board[p + 224] = cellAtOffset(p, 4256, board[p + 32]);
								board[p + 192] = 3;
								stepEntity(p);
							}
						}
					}
					board[i + 288] = dir * 3;
					// This scales the offset by 1.5 (× 6 >> 2), against 1/8 in phase 3.
					ballX = board[i] + (layoutTable[138 + (dir << 1)] * 6 >> 2);
					ballY = board[i + 32] + (layoutTable[138 + ((dir << 1) + 1)] * 6 >> 2);

					board[i + 224] = dir;
					if (dropHold != 0) {
						if (board[400 + cursorY3] == 0) {
							int kx = (int) (Math.sin(Math.toRadians((float) counts[cursorY3] * 2.8125F)) * 32D);
							int ky = (int) (-Math.cos(Math.toRadians((float) counts[cursorY3] * 2.8125F)) * 32D);
							pushBy(dropHold + 30, kx, ky, cursorY3);
						} else
							pushAway(dropHold + 30, dir, cursorY3);
						matchPhase = 0;
						board[392 + cursorY3] = sh;
						board[386 + cursorY3] = 99999;
					}
				}
				for (int base = 0; base < 4; base++) {
					int first;
					if (base < 2)
						first = cursorY3 * 11;
					else
						first = (1 - cursorY3) * 11;
					int p = first + board[base + 402];
					if ((random.nextInt() & 0x7fffffff) % 100 < 30) {
						// The target spread is ±20 units of 32 per axis. For y it lands in 50..89
						// or 264..303 before << 5, chosen by the ball's half.
						int rx = (random.nextInt() & 0x7fffffff) % 40 - 20;
						int tx;
						if (eventIndex == 0)
							tx = 4256 - (rx + 40 << 5);
						else
							tx = 4256 + (rx + 40 << 5);

						int ry = (random.nextInt() & 0x7fffffff) % 40 - 20;
						int ty;
						if (ballY < 5664)
							ty = ry + 70 << 5;
						else
							ty = ry + 284 << 5;
						board[p + 224] = cellAtOffset(p, tx, ty);
					}
					board[p + 192] = 2;
					stepEntity(p);
				}
				updateAi(0, 0);
				updateAi(11, 1);
				break;
			}

			case 6 : {

				int i = board[384 + chosenPlayer];
				i += chosenPlayer * 11;

				board[402] = board[384 + chosenPlayer] + 1;
				if (board[402] > 9)
					board[402] = 1;
				board[403] = board[402] + 1;
				if (board[400 + (1 - chosenPlayer)] != 0)
					board[404] = board[384 + (1 - chosenPlayer)];
				else {
					board[404] = board[384 + (1 - chosenPlayer)] + 1;
					if (board[404] > 10)
						board[404] = 1;
				}
				board[405] = board[404] + 1;
				if (board[405] > 10)
					board[405] = 1;

				if (demoMode && chosenPlayer == 1) {
					defaultAction = counter;
					dropHold = idleTicks;
				}
				int receiver = -1;
				bonus2++;
				int dir;
				if (board[400 + chosenPlayer] == 0) {
					idleTimers[chosenPlayer] = 4;
					dir = chooseDirection(i, 0, defaultAction, chosenPlayer);
				} else {
					// Within the first 30 ticks of this phase, the computer-side kicker only holds
					// its direction.
					if (bonus2 < 30) {
						dropHold = 0;
						dir = board[i + 224];
					} else {
						dir = board[i + 224];
						dropHold = 0;

						for (int j = chosenPlayer * 11 + 1; j < chosenPlayer * 11 + 11; j++) {
							if (j == i)
								continue;
							int x = board[j];
							int y = board[j + 32];
							// Each teammate within one direction step of dir is taken as the
							// receiver. Every fourth tick, a non-matching teammate turns dir one
							// step.
							if (Math.abs(dir - cellAtOffset(i, x, y)) < 2) {
								int vx = x - board[i];
								int vy = y - board[i + 32];
								int ax = Math.abs(vx);
								int ay = Math.abs(vy);
								// Power is the larger axis distance / 15, and steps is that
								// distance / 32. For example, vx 1600 and vy 320 give dropHold
								// 106, steps 50 and kick (32, 6).
								if (ax < ay)
									dropHold = ay / 15;
								else
									dropHold = ax / 15;
								int steps;
								if (ax < ay)
									steps = ay >> 5;
								else
									steps = ax >> 5;
								kickX = vx / steps;
								kickY = vy / steps;
								receiver = j;
								break;

							} else if ((bonus2 & 3) == 0)
								dir = dir + 1 & 7;
						}
					}
				}
				board[i + 224] = dir;
				if ((dropHold != 0) && (bonus2 >= 15)) {
					if (board[400 + chosenPlayer] == 0) {
						int bestDist = Integer.MAX_VALUE;
						int bestAngle = Integer.MAX_VALUE;
						for (int j = chosenPlayer * 11 + 1; j < chosenPlayer * 11 + 11; j++) {
							if (j == i)
								continue;
							int x = board[j];
							int y = board[j + 32];
							// A difference of 6 or 7 folds to 2 or 1, but only v == 0 passes. So
							// among teammates exactly along dir, the nearest wins.
							int v = Math.abs(cellAtOffset(i, x, y) - dir);
							if (v > 5)
								v = 8 - v;
							if (v > 0)
								continue;
							int vx = x - board[i];
							int vy = y - board[i + 32];

							int vd = vx * vx + vy * vy;
							if ((v <= bestAngle) && (vd <= bestDist)) {
								bestAngle = v;
								bestDist = vd;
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
								dropHold = ay / 15;
							else
								dropHold = ax / 15;
							int steps;
							if (ax < ay)
								steps = ay >> 5;
							else
								steps = ax >> 5;
							kickX = vx / steps;
							kickY = vy / steps;
						} else {
							kickX = (int) (Math.sin(Math.toRadians((float) counts[chosenPlayer] * 2.8125F)) * 32D);
							kickY = (int) (-Math.cos(Math.toRadians((float) counts[chosenPlayer] * 2.8125F)) * 32D);
						}
					}
					// The power is kept within 100..220, whether computed or taken from input.
					if (dropHold < 100)
						dropHold = 100;
					if (dropHold > 220)
						dropHold = 220;
					pushBy(dropHold, kickX, kickY, chosenPlayer);
					if (receiver >= 0) {
						// receiver % 11 turns the board index back into a per-side selection. On
						// the input side, cooldown keeps it for 9 ticks against the restore in
						// phase 0.
						board[384 + chosenPlayer] = receiver % 11;
						if (board[400 + chosenPlayer] == 0)
							cooldown[chosenPlayer] = 9;
					}
					matchPhase = 0;
				}
				// This keeps the player 128 units behind the ball, against the kick heading: minus
				// four times the (sin, -cos) × 32 kick vector.
				board[i] = ballX - (int) (Math.sin(Math.toRadians((float) counts[chosenPlayer] * 2.8125F)) * 128D);
				board[i + 32] = ballY + (int) (Math.cos(Math.toRadians((float) counts[chosenPlayer] * 2.8125F)) * 128D);
				for (int base = 0; base < 4; base++) {
					int first;
					if (base < 2)
						first = chosenPlayer * 11;
					else
						first = (1 - chosenPlayer) * 11;
					int p = first + board[base + 402];
					if ((random.nextInt() & 0x7fffffff) % 100 < 30) {
						int tx = ballX + (int) (Math.sin(Math.toRadians((float) counts[chosenPlayer] * 2.8125F)) * 1280D) + ((random.nextInt() & 0x7fffffff) % 40 - 20 << 5);
						int ty = ballY + (int) (-Math.cos(Math.toRadians((float) counts[chosenPlayer] * 2.8125F)) * 1280D) + ((random.nextInt() & 0x7fffffff) % 40 - 20 << 5);
						board[p + 224] = cellAtOffset(p, tx, ty);
					}
					board[p + 192] = 2;
					stepEntity(p);
				}
				updateAi(0, 0);
				updateAi(11, 1);
				break;
			}
			case 7 : {
				if (demoMode && chosenPlayer == 1) {
					defaultAction = counter;
					dropHold = idleTicks;
				}
				int i = board[384 + chosenPlayer];
				i += chosenPlayer * 11;
				if (distanceSqToPlayer(board[i], board[i + 32]) > 32) {
					board[i + 224] = cellFromOffset(board[i], board[i + 32]);
					board[i + 192] = 3;
					stepEntity(i);
				} else {
					board[i + 192] = 0;
					int dir;
					if (board[400 + chosenPlayer] == 0) {
						idleTimers[chosenPlayer] = 4;
						dir = chooseDirection(i, 0, defaultAction, chosenPlayer);
					} else {
						dir = board[i + 224];
					}
					board[i + 224] = dir;
					if (dropHold != 0) {
						if (board[400 + chosenPlayer] == 0) {
							kickX = (int) (Math.sin(Math.toRadians((float) counts[chosenPlayer] * 2.8125F)) * 32D);
							kickY = (int) (-Math.cos(Math.toRadians((float) counts[chosenPlayer] * 2.8125F)) * 32D);
						}
						// Here the power is kept within 90..220.
						if (dropHold < 90)
							dropHold = 90;
						if (dropHold > 220)
							dropHold = 220;
						pushBy(dropHold, kickX, kickY, chosenPlayer);
						matchPhase = 0;
					}
					board[i] = ballX - (int) (Math.sin(Math.toRadians((float) counts[chosenPlayer] * 2.8125F)) * 96D);
					board[i + 32] = ballY + (int) (Math.cos(Math.toRadians((float) counts[chosenPlayer] * 2.8125F)) * 96D);
				}
				int first = 0;
				for (int side = 0; side < 2; side++) {
					for (int base = 0; base < 11; base++) {
						int p = first + base;
						if (base == 0) {
							if (side == cursorSide) {
								int xh = 0;
								int yh = 0;
								if ((board[p + 64] - board[p]) < 0)
									xh = -(board[p + 64] - board[p]);
								else
									xh = board[p + 64] - board[p];
								if ((board[p + 96] - board[p + 32]) < 0)
									yh = -(board[p + 96] - board[p + 32]);
								else
									yh = board[p + 96] - board[p + 32];

								// Within 128 on both axes, the player snaps onto its target and
								// faces (4256, 5152). Otherwise it keeps walking.
								if ((xh < 128) && (yh < 128)) {
									board[p] = board[p + 64];
									board[p + 32] = board[p + 96];
									board[p + 224] = cellAtOffset(p, 4256, 5152);
									board[p + 192] = 0;
								} else {
									board[p + 224] = cellAtOffset(p, board[p + 64], board[p + 96]);
									board[p + 192] = 3;
									clampPosition(p);
								}
							}
						} else {
							if ((side == chosenPlayer) && (base == i % 11))
								continue;
							int aim = board[p + 32];
							if (Math.abs(aim - 5664) > 78 * 32)
								aim = (aim + 5664) / 2;
							if (Math.abs(aim - board[p + 32]) < 320) {
								chorus++;
								board[p + 224] = cellFromOffset(board[p], board[p + 32]);
								board[p + 288] = board[p + 224] * 3;
								board[p + 192] = 0;
							} else {
								board[p + 224] = cellAtOffset(p, board[p + 64], aim);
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

		// Slots 22 and 54 (22 + 32) lie past both sides' 22 players. They copy side 0's selected
		// player position whenever board[400] is zero.
		if (board[400] == 0) {
			board[22] = board[board[384]];
			board[54] = board[board[384] + 32];
		}
		// Cooldowns drop by one per tick and stop at zero.
		if (cooldown[0] > 0)
			cooldown[0]--;
		if (cooldown[1] > 0)
			cooldown[1]--;
	}

}
