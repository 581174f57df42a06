import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.TimerTask;

public final class GameTask extends TimerTask {
    private boolean ready;
    private int idleTicks;
    private Link controller = null;
    private boolean finished = false;
    private boolean firstRound = true;
    private int counter;
    private ByteArrayOutputStream buffer = null;
    public int fallbackMode = 0;
    private boolean dirty = false;
    public int[] scores = {0, 0};
    public int[] counts = {0, 0};
    private int[] levels = {0, 0};
    private long lastTime;
    private GameView view;
    private boolean dirty2;
    public int mode2;
    public int counter2;
    public int currentPage;
    public int stage;
    public int cursorX3;
    public int cursorY3;
    public int combo;
    public int spin;
    public int penalty;
    public int flip;
    public int heightCode;
    private int frames;
    public int colorIndex;
    public int fillMode;
    private int lastKey;
    public int count;
    public int bonus2;
    public int[] board;
    private int configId;
    int turn;
    int activePlayer;
    int fallStyle;
    int defaultAction;
    int dropHold;
    private int hasItemA;
    private int cursorX;
    private int[] cells;
    private int count2;
    private int colCount;
    private Random random;
    private String[] labels;

    /**
     * Clamps the 1-based currentPage to an existing row: 0 or less shows row 0, and anything past
     * count2 shows the last row.
     */
    private void sendPageInfo() {
		// get the actual page number (correct for overflow)
		int realpage = currentPage - 1;
		if (realpage >= count2)
			realpage = count2 - 1;
		else if (realpage < 0)
			realpage = 0;

		// build the form
		view.openForm(1, 1);
		view.setStyle(1);
		view.setTitle((short) 121);
		labels = new String[1];
		labels[0] = "" + (realpage + 1); // page number
		view.setField((short) 127, labels);

		labels[0] = "" + cells[realpage * colCount];
		view.setField((short) 126, labels);

		labels = new String[1];
		labels[0] = "" + cells[realpage * colCount + 1];
		view.setField((short) 98, labels);

		labels = new String[2];
		labels[0] = "" + cells[realpage * colCount + 2];
		labels[1] = "" + cells[realpage * colCount + 3];
		view.setField((short) 99, labels);

		view.closeForm((short) -1, (short) -1, (short) 17);

		// Runs after the form is built, so the next page request starts from page 1 instead of
		// staying at 0 or below.
		if (currentPage <= 0) {
			currentPage = 1;
		}
	}

    /**
     * Inserts a new entry at its sorted position.
     * 
     * @return the index of the new entry or -1 if it was not inserted
     */
    private int insertEntry(int nscore, int nlines, int nrows, int scorepercent, int linespercent) {
        // Stays -1 when the new entry ranks after every stored row, so nothing is inserted.
        int index = -1;
        int[] entry;

        // search the right position
        loop: {
            for (int i = 0; i < count2; i++) {
                entry = getEntry(i);
                // Rows are kept in ascending score order: a lower score goes first. On equal
                // score, more lines go first. On equal lines, the new entry goes first if its
                // nrows - scorepercent is at least the stored entry's [2] - [3].
                if (nscore < entry[0]) {
                    // if the new score is less

                    // insert entry before this one
                    index = i;
                    insertAt(index, nscore, nlines, nrows, scorepercent, linespercent);
                    break loop;
                } else if (nscore == entry[0]) {
                    // if the scores are equal

                    // insert entry before
                    if (nlines > entry[1]) {
                        index = i;
                        insertAt(index, nscore, nlines, nrows, scorepercent, linespercent);
                        break loop;
                    } else if (nlines == entry[1]) {
                        // if the lines are equal

                        // insert entry before
                        if (nrows - scorepercent >= entry[2] - entry[3]) {
                            index = i;
                            insertAt(index, nscore, nlines, nrows, scorepercent, linespercent);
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
    private void insertAt(int index, int nscore, int nlines, int nrows, int scorepercent, int linespercent) {
        // check position
        if (index >= count2 || index < 0) {
            return;
        }

        // move all upper tags from index one step further
        for (int i = count2 - 2; i >= index; i--) {
            // Rows are colCount apart and use columns 0 to 4, so colCount must be at least 5.
            cells[(i + 1) * colCount] = cells[i * colCount];
            cells[(i + 1) * colCount + 1] = cells[i * colCount + 1];
            cells[(i + 1) * colCount + 2] = cells[i * colCount + 2];
            cells[(i + 1) * colCount + 3] = cells[i * colCount + 3];
            cells[(i + 1) * colCount + 4] = cells[i * colCount + 4];
        }

        // insert stats
        setEntry(index, nscore, nlines, nrows, scorepercent, linespercent);
    }

    /**
     * Adds the given values to the summary row that follows the last entry.
     */
    private void addToTail(int nlines, int nrows, int scorepercent) {
        // The summary row sits at index count2, just past the last ranked row. cells therefore
        // needs room for count2 + 1 rows. Only columns 0 to 2 are accumulated.
        cells[count2 * colCount] += nlines;
        cells[count2 * colCount + 1] += nrows;
        cells[count2 * colCount + 2] += scorepercent;
    }

    /**
     * Returns a copy of the entry at the specified position in this
     * structure.
     * 
     * @return the stats at the specified position, or null if the index is out of range
     */
    public final int[] getEntry(int index) {
        // check position
        if (index < 0 || index >= count2) {
            return null;
        }

        // return copy of stats
        int[] stats = new int[colCount];
        stats[0] = cells[index * colCount];
        stats[1] = cells[index * colCount + 1];
        stats[2] = cells[index * colCount + 2];
        stats[3] = cells[index * colCount + 3];
        stats[4] = cells[index * colCount + 4];
        return stats;
    }

    /**
     * Sets the stats at the specified position in this structure.
     */
    private void setEntry(int index, int nscore, int nlines, int nrows, int scorepercent,
                          int linespercent) {
        // check position
        if (index < 0 || index >= count2) {
            return;
        }

        // insert entry
        cells[index * colCount] = nscore;
        cells[index * colCount + 1] = nlines;
        cells[index * colCount + 2] = nrows;
        cells[index * colCount + 3] = scorepercent;
        cells[index * colCount + 4] = linespercent;
    }

    /**
     * Writes the state to a byte array.
     * 
     * @return the byte array with the state
     */
    private byte[] toBytes() {
        try {
            // reset buffer
            buffer.reset();

            // write data
            DataOutputStream dos = new DataOutputStream(buffer);
            // Four ints, then the pause flag, then dirty2. readState reads the same layout.
            dos.writeInt(dropHold);
            dos.writeInt(defaultAction);
            dos.writeInt(hasItemA);
            dos.writeInt(heightCode);
            // A pause that fallbackMode marks as coming from the other side is sent as false, so
            // it is not echoed back.
            if (fallbackMode == 0) {
                dos.writeBoolean(view.paused);
            } else {
                dos.writeBoolean(false);
            }
            dos.writeBoolean(dirty2);

        } catch (Exception e) {}

        // If a write throws, the exception is swallowed and whatever was written so far is
        // returned.
        return buffer.toByteArray();
    }

    /**
     * Restores the state from a byte array.
     * 
     * @param data the byte array with the state
     */
    private void readState(byte[] data) {
        try {
            // read data
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            idleTicks = dis.readInt();
            counter = dis.readInt();
            cursorX = dis.readInt();
            frames = dis.readInt();
            boolean remotePaused = dis.readBoolean();
            // A remote pause only takes effect when the view is not already paused, and then marks
            // it with fallbackMode = 1. A remote unpause only lifts a pause carrying that mark, so
            // a local pause survives.
            if (remotePaused) {
                if (!view.paused) {
                    fallbackMode = 1;
                    view.paused = remotePaused;
                }
            } else if (view.paused && fallbackMode != 0) {
                fallbackMode = 0;
                view.paused = remotePaused;
            }
            dirty = dis.readBoolean();
        } catch (Exception e) {}
    }

    /**
     * Writes the game config to a byte array.
     * 
     * @return the byte array with the game config
     */
    private byte[] writeConfig() {
        try {
            // reset buffer
            buffer.reset();

            // write data
            DataOutputStream dos = new DataOutputStream(buffer);
            // Version tag. readConfig ignores the whole payload unless it reads 1 here. The fields
            // after it must stay in the same order on both sides.
            dos.writeShort(1); //version
            dos.writeInt(configId);
            dos.writeShort(mode2);
            if (fallbackMode == 0) {
                dos.writeBoolean(view.paused);
            } else {
                dos.writeBoolean(false);
            }
            // writeShort keeps only the low 16 bits, and the reader sign-extends them back to int.
            dos.writeShort(bonus2);
            dos.writeShort(board[23]);
            dos.writeShort(board[55]);
            dos.writeShort(combo);
            dos.writeShort(cursorY3);
            dos.writeShort(board[384]);
            dos.writeShort(board[385]);
            dos.writeShort(scores[1]);
            dos.writeShort(counts[1]);
            dos.writeInt(counter2);
            dos.writeShort(fillMode);
            dos.writeShort(penalty);
            dos.writeShort(fallStyle);
            dos.writeShort(colorIndex);
            dos.writeShort(spin);
            dos.writeBoolean(dirty2);
            dos.writeShort(board[390]);
            dos.writeShort(board[391]);
            dos.writeInt(flip);

            // 22 rows in six blocks at offsets 0, 32, 192, 224, 256 and 288, which makes 132
            // shorts.
            for (int i = 0; i < 22; i++) {
                dos.writeShort(board[i]);
                dos.writeShort(board[i + 32]);
                dos.writeShort(board[i + 192]);
                dos.writeShort(board[i + 224]);
                dos.writeShort(board[i + 256]);
                dos.writeShort(board[i + 288]);
            }

            dos.writeInt(lastKey);
            dos.writeInt(count);
            dos.writeInt(cursorX3);
            dos.writeInt(activePlayer);

            // clear the pending values once written
            lastKey = -1;
            count = 0;
        } catch (Exception e) {}

        return buffer.toByteArray();
    }

    /**
     * Restores the game config from a byte array.
     * 
     * @param data the byte array with the game config
     */
    private void readConfig(byte[] data) {
        try {
            // read data
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            // check version
            if (1 == dis.readShort()) {
                configId = dis.readInt();
                mode2 = dis.readShort();
                boolean remotePaused = dis.readBoolean();
                if (remotePaused) {
                    if (!view.paused) {
                        fallbackMode = 1;
                        view.paused = remotePaused;
                    }
                } else if (view.paused && fallbackMode != 0) {
                    fallbackMode = 0;
                    view.paused = remotePaused;
                }
                bonus2 = dis.readShort();
                board[23] = dis.readShort();
                board[55] = dis.readShort();
                combo = dis.readShort();
                cursorY3 = dis.readShort();
                board[384] = dis.readShort();
                board[385] = dis.readShort();
                scores[1] = dis.readShort();
                counts[1] = dis.readShort();
                counter2 = dis.readInt();
                fillMode = dis.readShort();
                penalty = dis.readShort();
                fallStyle = dis.readShort();
                colorIndex = dis.readShort();
                spin = dis.readShort();
                dirty2 = dis.readBoolean();
                // Mirrors the received dirty2 into dirty as well.
                dirty = dirty2;
                board[390] = dis.readShort();
                board[391] = dis.readShort();
                flip = dis.readInt();

                for (int i = 0; i < 22; i++) {
                    board[i] = dis.readShort();
                    board[i + 32] = dis.readShort();
                    board[i + 192] = dis.readShort();
                    board[i + 224] = dis.readShort();
                    board[i + 256] = dis.readShort();
                    board[i + 288] = dis.readShort();
                }

                lastKey = dis.readInt();
                count = dis.readInt();
                cursorX3 = dis.readInt();
                activePlayer = dis.readInt();

                // -1 means no track to play.
                if (lastKey != -1) {
                    playTrack(lastKey);
                }

                // restore current count
                if (count > 0) {
                    view.showCount(count);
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
     * Sends a request (unless h2 is -1) and checks the response.
     * 
     * @return true if the response answers the request
     */
    private boolean requestResponse(int h, byte h2) {
        byte[] msg;
        int ret;
        // send request
        if (h2 != -1) {
            msg = new byte[2];
            msg[0] = h2;
            msg[1] = (byte) h;
            controller.send(msg, 2);
        }

        // When bit 0x0200 of status is clear, no response is read, runStep(33) runs, and false is
        // returned.
        if ((controller.status & 0x0200) != 0) {
            if ((msg = controller.receive()) == null) // get response
            {
                return false;
            } else {
                // A response carries its code in byte 1 and its value in byte 0. It counts only
                // when the code matches the requested h.
                ret = msg[1];
                switch (ret) {
                case 0x1a:
                    // 0x1a succeeds only when the value byte is 1.
                    if (h == 0x1a && msg[0] == 1) return true;
                    break;
                case 0x22:
                    if (h == 0x22) {
                        // firstRound selects which slot receives the value: 407 or 389 while it is
                        // set, 406 or 388 otherwise.
                        if (firstRound) {
                            board[407] = msg[0];
                        }
                        else {
                            board[406] = msg[0];
                        }
                        return true;
                    }
                    break;
                case 0x23:
                    if (h == 0x23) {
                        if (firstRound) {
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
