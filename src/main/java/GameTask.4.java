import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.TimerTask;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameTask extends TimerTask {
	private static final int ROUNDS = 8;
	private static final int PILE_H = 22;

	private int[] thresholds = { 0, 10, 40, 100 };
	private boolean active2;
	private boolean timerPaused = false;
	private boolean provisionMode = false;
	int[] idleTimers = { 0, 0 };
	public int[] scores = { 0, 0 };
	public int[] counts = { 0, 0 };
	private int[] cooldown = { 0, 0 };
	private int[] sizes = { 36, 16, 12 };
	private int[] sequence = { 6, 7, 0, 1, 2, 3, 4, 5 };
	private GameView view;
	boolean active;
	private int fillMode;
	public int mode2;
	public int counter2;
	public int cursorX3;
	public int cursorY3;
	public int chorus;
	public int gamesPlayed;
	public int bonus;
	public int attackSide;
	public int mode;
	public int cols;
	public int flip;
	public int lapScore;
	public int heightCode;
	public int cursorX;
	public int colorIndex2;
	private int difficulty2;
	public int cursorY;
	public int selected;
	public int bonus2;
	public int[] cells;
	public int[] order;
	public int[] envelope;
	private int attackTime;
	private int decayTime;
	// running average of the higher score of the user's last match
	private int average;
	int nextState;
	private int cycleIndex;
	int ballX;
	int ballY;
	int accelY;
	int ballOffsetX;
	int ballOffsetY;
	int eventIndex;
	int cursorSide;
	int lane;
	int extraA;
	int choice;
	int turn;
	int bendRange;
	int animTimer;
	int bonus2_3;
	int colorIndex;
	int bonus2_4;
	int defaultAction;
	int keysPrev;
	int dropHold;
	int energy;
	int holdSteps;
	int colorCode;
	int divisor;
	private int firstSetting;
	private int hasItemA;
	private int flagA;
	private int flagB;
	private int[] settings;
	private int count2;
	private int colCount;
	private Random random;
	private Thread worker;
	public boolean attractMode;

	private void clearLeagueRecord() {
		// The flag is cleared before the store is touched, so it reads 0 even if the delete fails.
		flagB = 0;
		try {
			RecordStore store = RecordStore.openRecordStore("league", true);
			RecordEnumeration enum1 = store.enumerateRecords(null,
					null, false);
			// Only the first record is removed. Each save removes the first record before adding
			// one, so the store holds a single record.
			if (enum1.numRecords() != 0) {
				int id = enum1.nextRecordId();
				store.deleteRecord(id);
			}
			enum1.destroy();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public final void saveOptions() {
		try {
			RecordStore store = RecordStore.openRecordStore("options",
					true);
			RecordEnumeration enum1 = store.enumerateRecords(null,
					null, false);
			if (enum1.numRecords() != 0) {
				int id = enum1.nextRecordId();
				store.deleteRecord(id);
			}
			enum1.destroy();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(active2);
			dos.writeInt(firstSetting);
			dos.writeInt(attackTime);
			dos.writeInt(decayTime);
			dos.writeInt(colorCode);
			dos.writeInt(colorIndex2);
			dos.writeInt(hasItemA);
			dos.writeInt(heightCode);
			dos.writeInt(difficulty2);
			for (int i = 0; i < count2 * colCount + 3; i++) {
				dos.writeInt(settings[i]);
			}
			byte bytes[] = baos.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			baos.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void loadOptions() {
		try {
			// Opening without create throws when the store does not exist, and the catch then
			// loads the defaults.
			RecordStore store = RecordStore.openRecordStore("options",
					false);
			RecordEnumeration enum1 = store.enumerateRecords(null,
					null, false);
			byte bytes[] = enum1.nextRecord();
			enum1.destroy();
			store.closeRecordStore();

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			active2 = dis.readBoolean();
			firstSetting = dis.readInt();
			attackTime = dis.readInt();
			decayTime = dis.readInt();
			colorCode = dis.readInt();
			colorIndex2 = dis.readInt();
			hasItemA = dis.readInt();
			heightCode = dis.readInt();
			difficulty2 = dis.readInt();
			// Must read exactly as many ints as saveOptions wrote, so count2 and colCount must
			// hold the same values at load as they did at save.
			for (int i = 0; i < count2 * colCount + 3; i++) {
				settings[i] = dis.readInt();
			}
			bais.close();
			active = false;
		} catch (Exception e) {
			// Defaults cover only the scalar options, and settings keeps whatever it held before.
			active2 = true;
			firstSetting = 0;
			attackTime = 0;
			decayTime = 0;
			colorCode = 1;
			colorIndex2 = 1;
			hasItemA = 0;
			heightCode = 1;
			difficulty2 = 1;
			// active ends true when no stored options were read and false after a full load.
			active = true;
		}
	}

	public final void saveLeague() {
		try {
			RecordStore store = RecordStore.openRecordStore("league",
					true);
			RecordEnumeration enum1 = store.enumerateRecords(null,
					null, false);
			if (enum1.numRecords() != 0) {
				int id = enum1.nextRecordId();
				store.deleteRecord(id);
			}
			enum1.destroy();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(bendRange);
			// The match block further down is written only when cols > 0. loadLeague reads the
			// fields in this exact order, so any change here must be made there too.
			dos.writeInt(cols);
			dos.writeInt(divisor);
			dos.writeInt(colorCode);
			dos.writeBoolean(attractMode);
			dos.writeInt(cycleIndex);
			dos.writeInt(average);
			dos.writeInt(fillMode);
			dos.writeInt(cells[406]);
			dos.writeInt(cells[407]);
			dos.writeInt(cells[388]);
			dos.writeInt(cells[389]);
			dos.writeInt(cells[400]);
			dos.writeInt(cells[401]);
			for (int i = 0; i < ROUNDS; i++) {
				dos.writeInt(cells[408 + i]);
				dos.writeInt(cells[458 + i]);
				dos.writeInt(cells[474 + i]);
				dos.writeInt(cells[442 + (i << 1)]);
				dos.writeInt(cells[442 + (i << 1) + 1]);
				dos.writeInt(envelope[i]);
			}
			if (cols > 0) {
				dos.writeInt(cells[390]);
				dos.writeInt(cells[391]);
				dos.writeInt(counter2);
				dos.writeInt(mode2);
				dos.writeInt(attackSide);
				dos.writeInt(animTimer);
				dos.writeInt(bonus2_3);
				dos.writeInt(cursorY);
				dos.writeInt(colorIndex);
				dos.writeInt(cursorX);
				dos.writeInt(ballX);
				dos.writeInt(ballY);
				dos.writeInt(bonus2);
				dos.writeInt(accelY);
				dos.writeInt(ballOffsetX);
				dos.writeInt(ballOffsetY);
				dos.writeInt(lane);
				dos.writeInt(cursorSide);
				dos.writeInt(eventIndex);
				dos.writeInt(scores[0]);
				dos.writeInt(scores[1]);
				dos.writeInt(counts[0]);
				dos.writeInt(counts[1]);
				dos.writeInt(chorus);
				dos.writeInt(cursorY3);
				dos.writeInt(gamesPlayed);
				dos.writeInt(choice);
				dos.writeInt(bonus);
				dos.writeInt(cursorX3);
				dos.writeInt(turn);
				dos.writeInt(cells[384]);
				dos.writeInt(cells[385]);
				dos.writeInt(cells[392]);
				dos.writeInt(cells[393]);
				dos.writeInt(cells[394]);
				dos.writeInt(cells[395]);
				dos.writeInt(bonus2_4);
				dos.writeInt(extraA);
				dos.writeInt(lapScore);
				dos.writeInt(flip);
				dos.writeInt(nextState);
				// Twelve columns at stride 32, rows 0 to PILE_H - 1 each, written row by row. The
				// reader must keep the same interleaving.
				for (int i = 0; i < PILE_H; i++) {
					dos.writeInt(cells[i]);
					dos.writeInt(cells[32 + i]);
					dos.writeInt(cells[64 + i]);
					dos.writeInt(cells[96 + i]);
					dos.writeInt(cells[128 + i]);
					dos.writeInt(cells[160 + i]);
					dos.writeInt(cells[192 + i]);
					dos.writeInt(cells[224 + i]);
					dos.writeInt(cells[256 + i]);
					dos.writeInt(cells[288 + i]);
					dos.writeInt(cells[320 + i]);
					dos.writeInt(cells[352 + i]);
				}
			}
			byte bytes[] = baos.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			baos.close();
			store.closeRecordStore();
			// Set only after the record has been added.
			flagB = 1;
		} catch (Exception e) {
		}
	}

	public final void loadLeague() {
		try {
			// A missing store or empty enumeration throws, which leaves active true.
			RecordStore store = RecordStore.openRecordStore("league",
					false);
			RecordEnumeration enum1 = store.enumerateRecords(null,
					null, false);
			byte bytes[] = enum1.nextRecord();
			enum1.destroy();
			store.closeRecordStore();

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			int oldCols = cols;
			bendRange = dis.readInt();
			cols = dis.readInt();
			divisor = dis.readInt();
			colorCode = dis.readInt();
			attractMode = dis.readBoolean();
			cycleIndex = dis.readInt();
			average = dis.readInt();
			fillMode = dis.readInt();
			cells[406] = dis.readInt();
			cells[407] = dis.readInt();
			cells[388] = dis.readInt();
			cells[389] = dis.readInt();
			cells[400] = dis.readInt();
			cells[401] = dis.readInt();
			for (int i = 0; i < ROUNDS; i++) {
				cells[408 + i] = dis.readInt();
				cells[458 + i] = dis.readInt();
				cells[474 + i] = dis.readInt();
				cells[442 + (i << 1)] = dis.readInt();
				cells[442 + (i << 1) + 1] = dis.readInt();
				envelope[i] = dis.readInt();
			}
			// A match is in memory but the saved one is not, so cols becomes 3 and the saved match
			// block is left unread. When both are in progress, cols becomes 1 and the block is
			// read. A saved cols of 0 stays 0.
			if (oldCols == 0 && cols > 0) {
				cols = 3;
			} else if (oldCols > 0 && cols > 0) {
				cols = 1;
				cells[390] = dis.readInt();
				cells[391] = dis.readInt();
				counter2 = dis.readInt();
				mode2 = dis.readInt();
				attackSide = dis.readInt();
				animTimer = dis.readInt();
				bonus2_3 = dis.readInt();
				cursorY = dis.readInt();
				colorIndex = dis.readInt();
				cursorX = dis.readInt();
				ballX = dis.readInt();
				ballY = dis.readInt();
				bonus2 = dis.readInt();
				accelY = dis.readInt();
				ballOffsetX = dis.readInt();
				ballOffsetY = dis.readInt();
				lane = dis.readInt();
				cursorSide = dis.readInt();
				eventIndex = dis.readInt();
				scores[0] = dis.readInt();
				scores[1] = dis.readInt();
				counts[0] = dis.readInt();
				counts[1] = dis.readInt();
				chorus = dis.readInt();
				cursorY3 = dis.readInt();
				gamesPlayed = dis.readInt();
				choice = dis.readInt();
				bonus = dis.readInt();
				cursorX3 = dis.readInt();
				turn = dis.readInt();
				cells[384] = dis.readInt();
				cells[385] = dis.readInt();
				cells[392] = dis.readInt();
				cells[393] = dis.readInt();
				cells[394] = dis.readInt();
				cells[395] = dis.readInt();
				bonus2_4 = dis.readInt();
				extraA = dis.readInt();
				lapScore = dis.readInt();
				flip = dis.readInt();
				nextState = dis.readInt();
				for (int i = 0; i < PILE_H; i++) {
					cells[i] = dis.readInt();
					cells[32 + i] = dis.readInt();
					cells[64 + i] = dis.readInt();
					cells[96 + i] = dis.readInt();
					cells[128 + i] = dis.readInt();
					cells[160 + i] = dis.readInt();
					cells[192 + i] = dis.readInt();
					cells[224 + i] = dis.readInt();
					cells[256 + i] = dis.readInt();
					cells[288 + i] = dis.readInt();
					cells[320 + i] = dis.readInt();
					cells[352 + i] = dis.readInt();
				}
			}
			// Loading always resumes in league mode with input and hold state reset.
			mode = 1;
			energy = 0;
			holdSteps = 0;
			idleTimers[0] = 0;
			idleTimers[1] = 0;
			dropHold = 0;
			defaultAction = 0;
			keysPrev = 0;
			bais.close();
			active = false;
		} catch (Exception e) {
			active = true;
		}
	}

	private void clearSingleRecord() {
		flagA = 0;
		try {
			RecordStore store = RecordStore.openRecordStore("single",
					true);
			RecordEnumeration enum1 = store.enumerateRecords(null,
					null, false);
			if (enum1.numRecords() != 0) {
				int id = enum1.nextRecordId();
				store.deleteRecord(id);
			}
			enum1.destroy();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public final void saveSingle() {
		try {
			RecordStore store = RecordStore.openRecordStore("single",
					true);
			RecordEnumeration enum1 = store.enumerateRecords(null,
					null, false);
			if (enum1.numRecords() != 0) {
				int id = enum1.nextRecordId();
				store.deleteRecord(id);
			}
			enum1.destroy();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// This order differs from saveLeague, with 400/401 before 388/389, so these records
			// cannot share one reader.
			dos.writeInt(cells[406]);
			dos.writeInt(cells[407]);
			dos.writeInt(cells[400]);
			dos.writeInt(cells[401]);
			dos.writeInt(cells[388]);
			dos.writeInt(cells[389]);
			dos.writeInt(colorCode);
			dos.writeInt(divisor);
			dos.writeInt(bendRange);
			dos.writeBoolean(attractMode);
			dos.writeInt(cells[390]);
			dos.writeInt(cells[391]);
			dos.writeInt(counter2);
			dos.writeInt(mode2);
			dos.writeInt(attackSide);
			dos.writeInt(animTimer);
			dos.writeInt(bonus2_3);
			dos.writeInt(cursorY);
			dos.writeInt(colorIndex);
			dos.writeInt(cursorX);
			dos.writeInt(ballX);
			dos.writeInt(ballY);
			dos.writeInt(bonus2);
			dos.writeInt(accelY);
			dos.writeInt(ballOffsetX);
			dos.writeInt(ballOffsetY);
			dos.writeInt(lane);
			dos.writeInt(cursorSide);
			dos.writeInt(eventIndex);
			dos.writeInt(scores[0]);
			dos.writeInt(scores[1]);
			dos.writeInt(counts[0]);
			dos.writeInt(counts[1]);
			dos.writeInt(chorus);
			dos.writeInt(cursorY3);
			dos.writeInt(gamesPlayed);
			dos.writeInt(choice);
			dos.writeInt(bonus);
			dos.writeInt(cursorX3);
			dos.writeInt(turn);
			dos.writeInt(cells[384]);
			dos.writeInt(cells[385]);
			dos.writeInt(cells[392]);
			dos.writeInt(cells[393]);
			dos.writeInt(cells[394]);
			dos.writeInt(cells[395]);
			dos.writeInt(bonus2_4);
			dos.writeInt(extraA);
			dos.writeInt(lapScore);
			dos.writeInt(flip);
			dos.writeInt(nextState);
			for (int i = 0; i < PILE_H; i++) {
				dos.writeInt(cells[i]);
				dos.writeInt(cells[32 + i]);
				dos.writeInt(cells[64 + i]);
				dos.writeInt(cells[96 + i]);
				dos.writeInt(cells[128 + i]);
				dos.writeInt(cells[160 + i]);
				dos.writeInt(cells[192 + i]);
				dos.writeInt(cells[224 + i]);
				dos.writeInt(cells[256 + i]);
				dos.writeInt(cells[288 + i]);
				dos.writeInt(cells[320 + i]);
				dos.writeInt(cells[352 + i]);
			}
			byte bytes[] = baos.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			baos.close();
			store.closeRecordStore();
			// Set only after the record has been added.
			flagA = 1;
		} catch (Exception e) {
		}
	}

	// Plays one league round: records the user's match, draws scores for the
	// other fixtures and sorts the table into cells[474..481].
	private void simulateRound() {
		int _round = 0, _bias = 0, _pick = 0, _q = 0, _r = 0, _p = 0, _lim = 0, _h = 0, _v = 0, _m = 0;
		if (mode == 1) {
			cycleIndex += 1;
			if (cells[390] > cells[391]) {
				// Weights the new score three times the old average, e.g. average 8 and score 12
				// gives (8 + 36) / 4 = 11.
				average = (average + cells[390] * 3) / 4;
			} else {
				average = (average + cells[391] * 3) / 4;
			}
			// The floor keeps the modulo divisor for random scores at 3 or more, so it is never
			// zero.
			if (average < 3) {
				average = 3;
			}
			cells[458] = cells[390];
			cells[443] += cells[390];
			// opponent of team 0 in this round's fixture list
			_round = order[455 + ((cycleIndex % 7 << 3) + 1)];
			cells[_round + 458] = cells[391];
			cells[442 + (_round * 2 + 1)] += cells[391];
			for (_pick = 1; _pick < ROUNDS; _pick += 1) {
				if (_pick != _round) {
					// the other teams get a random score below the running average
					cells[_pick + 458] = (random.nextInt() & 0x7fffffff) % average;
					cells[442 + (_pick + _pick + 1)] += cells[_pick + 458];
				}
			}
			for (_pick = 0; _pick < 4; _pick += 1) {
				// four fixtures per round: a win gives 3 points, a draw 1
				_lim = order[455 + ((cycleIndex % 7 << 3) + _pick + _pick)];
				_h = order[455 + ((cycleIndex % 7 << 3) + _pick + _pick + 1)];
				_v = cells[_lim + 458];
				_m = cells[_h + 458];
				envelope[_lim] += _m;
				envelope[_h] += _v;
				if (_v > _m) {
					cells[442 + _lim + _lim] += 3;
					cells[442 + _h + _h] += 0;
				} else if (_v < _m) {
					cells[442 + _lim + _lim] += 0;
					cells[442 + _h + _h] += 3;
				} else {
					cells[442 + _lim + _lim] += 1;
					cells[442 + _h + _h] += 1;
				}
			}
			// cells[466..473] mark teams not yet ranked, and a placed team is set to -1.
			for (_pick = 0; _pick < ROUNDS; _pick += 1) {
				cells[_pick + 466] = _pick;
			}
			// sort by points, then by scored minus conceded
			for (_pick = 0; _pick < ROUNDS; _pick += 1) {
				// Starting at -1 lets a team on 0 points still be picked. On a full tie the lower
				// index wins, because both tests are strict.
				_p = -1;
				_q = -999999;
				_bias = 0;
				for (_r = 0; _r < ROUNDS; _r += 1) {
					if (cells[_r + 466] >= 0) {
						if (cells[442 + (_r + _r)] > _p) {
							_p = cells[442 + (_r + _r)];
							_q = cells[442 + (_r + _r + 1)] - envelope[_r];
							_bias = _r;
						} else if (cells[442 + (_r + _r)] == _p && cells[442 + (_r + _r + 1)] - envelope[_r] > _q) {
							_q = cells[442 + (_r + _r + 1)] - envelope[_r];
							_bias = _r;
						}
					}
				}
				cells[_bias + 466] = -1;
				cells[_pick + 474] = _bias;
			}
			// The new thread is started only after the table is sorted.
			worker = new Thread(new Worker(this, view, -2));
			worker.setPriority(5);
			worker.start();
		} else {
			// Outside league mode, a finished single match discards its saved record.
			if (mode == 0 && flagA == 1) {
				clearSingleRecord();
			}
		}
	}

	private void clearBoard() {
		for (int ofs = 0; ofs < 192; ofs += 1) {
			view.pieceA[ofs] = null;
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
		// -1 means nothing is selected.
		if (selected != -1) {
			view.deselect(selected);
			selected = -1;
		}
	}

	private int cellFromOffset(final int offsetX, final int offsetY) {
		// Additive operators bind tighter than >>, so only the y difference is shifted. An
		// arithmetic shift rounds down, e.g. -1 >> 5 is -1.
		return directionOf(ballX - offsetX, ballY - offsetY >> 5);
	}

	private int cellAtOffset(final int corner, final int ox,
			final int oy) {
		// Reads x from cells[corner] and y from cells[corner + 32], one column stride apart.
		return directionOf(ox - cells[corner],
				oy - cells[corner + 32] >> 5);
	}
}
