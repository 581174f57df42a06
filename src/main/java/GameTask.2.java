import java.util.Random;
import java.util.TimerTask;

public final class GameTask extends TimerTask {
	private int[] thresholds = { 0x0, 0xa, 0x28, 0x64 };
	private boolean active2;
	private Brain controller = null;

	/* Commonly used variables */

	private boolean paused = false;
	private boolean ready;
	private boolean firstRound = true;
	public boolean demoMode = false;

	private int lastChoice = 0;
	public int fallbackMode = 0;

	private boolean dirty = false;

	int[] idleTimers = { 0, 0 };

	public int[] scores = { 0, 0 };

	private int phase2 = 0;

	private long[] timestamps = { 0, 0 };

	private int[] sizes = new int[] { 0x24, 0x10, 0xc };
	private int[] backup = null;

	/**
	 * The display instance, through which the screens of the game are built.
	 */
	private GameView view;
	private int levelIndex, cursor;
	public int mode2, cursorX2, cursorY2;
	public int currentPage;
	private int lastDirection;

	public int level, round, mode, cols, heightCode, colorIndex2;
	private int difficulty2;
	public int difficulty;
	public int[] board, layoutTable;
	private int cycleIndex, channelMask;
	int colorCode, divisor;
	private int firstSetting, hasItemA, flagA, flagB, count2, colCount, matchIndex;
	private int[] cells; 
	private long deadline;

	private Thread worker;
	private Random random;

	private String[] labels; /* Reusable container for temporary strings. */
	
	
	public boolean attractMode;
	
	/**
	 * Each call runs one step of the menu and game flow, chosen by next. Most steps build one
	 * screen through view and return. A step can move straight on to another step by setting next
	 * and continuing the loop, so both steps run within one call.
	 */
	private void runStep(int next) {
    while (true) {
      // The old step number is kept in levelIndex and passed to checkState before difficulty takes
      // the new value. checkState therefore sees the step being left and the page selected there,
      // before any case resets currentPage.
      this.levelIndex = this.difficulty;
      this.checkState(this.levelIndex, this.currentPage); 
      this.difficulty = next;
      switch (this.difficulty) {
        case 9:     
          // A cursorX2 of -1 means the view metrics have not been read yet. Steps 2, 3 and 9 read
          // them once and then keep the stored values.
          if (this.cursorX2 == -1) {
            this.cursorX2 = this.view.getMetric(1);
            this.cursorY2 = this.view.getMetric(0);
            this.view.initMetrics();
            this.view.setLayout(0);
          }/* End of if. */
          
          this.worker = null;
          return;

        case 0:     
          // cols of 3 picks the worker argument -5; every other value uses -1.
          if (this.cols == 3) {
            this.worker = new Thread(new Worker(this, this.view, -5));
          }/* End of if. */
          else {
            this.worker = new Thread(new Worker(this, this.view, -1));
          }/* End of else. */

          this.worker.setPriority(Thread.NORM_PRIORITY);
          this.worker.start();
          return;

        case 6:   
          this.view.startScreen(0);
          this.view.addItem((short) 9);
          this.view.setSoftKeys((short) -1, (short) 17);
          this.view.setMessage((short) 129);
          this.resolveSlot(0);
          return;

        case 10:    
          this.view.startScreen(0);
          this.view.setLayout(1);
          this.view.addItem((short) 154); 
          this.view.addItem((short) 15);
          this.view.addItem((short) 88);
          this.view.addItem((short) 95);
          this.view.addItem(mapIndexToCode(this.board[406]));
          this.view.addItem(mapIndexToCode(this.board[407]));

          if (!this.attractMode) { 
            this.view.addItem((short) 89);
            this.view.addItem((short) 96);
          }/* End of if. */
          else {
            this.view.addItem((short) 96);
            this.view.addItem((short) 89);
          }/* End of else. */

          this.view.setSoftKeys((short) 3, (short) 17);
          this.resolveSlot(1);
          // sizes has three entries, so difficulty2 must be 0 to 2. This gives a divisor of 36, 16
          // or 12; step 8 uses the same lookup.
          this.divisor = this.sizes[this.difficulty2];
          this.attractMode = false;
          this.mode = 0;
          clearSingleRecord();
          return;

        case 39:   
          if (this.matchIndex != -1) {
            this.currentPage = this.matchIndex + 1;
            this.matchIndex = -1;
          }/* End of if. */
          
          this.sendPageInfo();
          return;
          

        case 18:    
        case 19: 
          this.view.startScreen(0);
          this.view.addItem((short) 111);

          this.labels = new String[3];

          for (int i = 0; i < 8; i++) {
            // Step 18 reads entries 474 to 481. Step 19 adds (1 << 3) / 2 = 4 to the index and
            // reads entries 478 to 485, so the two ranges share four entries. The cursor ends at 7
            // + 3 * i for the last matching i, and stays unchanged when nothing matches.
            int entry = this.board[474 + (i + (((this.difficulty - 18) << 3) / 2))];

            if (this.board[entry + 408] == this.board[406]) {
              this.cursor = 7 + i * 3;
            }/* End of if. */
          }/* End of for. */

          this.view.setSoftKeys((short) 15, (short) 84);
          this.resolveSlot(0);
          return;

        case 13:  
          this.view.startScreen(0);
          this.view.setLayout(1);
          this.view.addItem((short) 102);
          this.view.addItem((short) 74);
          this.view.addItem((short) 110);
          this.view.addItem(mapIndexToCode(this.board[406]));
          this.view.setSoftKeys((short) 3, (short) 17);
          this.resolveSlot(1);
          return;

        case 14:    
          this.view.startScreen(0);
          this.view.setLayout(1);
          this.view.addItem((short) 121);
          this.view.addItem((short) 108);
          this.view.addItem((short) 102);
          this.view.addItem(mapIndexToCode(this.board[406]));
          this.view.setSoftKeys((short) 3, (short) 17);
          this.resolveSlot(1);
          return;

        case 16:    
          this.view.startScreen(1);
          this.view.addItem((short) 121);
          this.view.setMessage((short) 112);
          this.view.setSoftKeys((short) 0, (short) 7);
          this.resolveSlot(0);
          return;

        case 17:    
          this.view.startTable(1, 0);

          this.labels = new String[1];
          this.labels[0] = (new StringBuffer()).append("").append(this.cycleIndex + 1).toString();
          this.view.addFormatted((short) 138, this.labels);
          this.view.setSoftKeys((short) 15, (short) 84);      
          this.resolveSlot(1);
          this.labels = new String[4]; 

          for (int i = 0; i < 4; i++) {
            int left;
            int right;

            // The two sides of each pairing are swapped when attractMode is set.
            if (!this.attractMode) {
              left = this.layoutTable[455 + (((this.cycleIndex % 7) << 3) + i + i)];
              right = this.layoutTable[455 + (((this.cycleIndex % 7) << 3) + i + i + 1)];
            }/* End of if. */
            else {
              left = this.layoutTable[455 + (((this.cycleIndex % 7) << 3) + i + i + 1)];
              right = this.layoutTable[455 + (((this.cycleIndex % 7) << 3) + i + i)];                    
            }/* End of else. */

            // Values come from board at offset 458 and codes from board at offset 408, both
            // indexed by the same table entry. The labels are ordered name, value, value, name for
            // format 86.
            this.labels[1] = (new StringBuffer()).append("").append(this.board[left + 458]).toString();
            this.labels[2] = (new StringBuffer()).append("").append(this.board[right + 458]).toString();

            this.labels[0] = this.view.getText(mapIndexToCode(this.board[left + 408]));
            this.labels[3] = this.view.getText(mapIndexToCode(this.board[right + 408]));
            this.view.addFormatted((short) 86, this.labels);
          }/* End of for. */

          return;

        case 20:    
          this.view.startScreen(1);
          this.view.setLayout(2);
          this.view.addItem((short) 114);

         
          switch (this.cursor + 1) {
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
          }/* End of switch. */

          this.view.setSoftKeys((short) 15, (short) -1);
          this.resolveSlot(0);
          return;

        case 22:  
          this.clearLeagueRecord();
          this.view.startScreen(1);
          this.view.addItem((short) 119);
          this.view.addItem((short) 120);
          this.view.setSoftKeys((short) 15, (short) -1);
          this.resolveSlot(-1);
          return;

        case 23: 
        case 37: {
          int left = this.board[406];
          int right = this.board[407];
          int leftValue = this.board[390];
          int rightValue = this.board[391];

          this.view.startScreen(0);
          this.view.addItem((short) 85);
          this.view.addItem(mapIndexToCode(left));
          this.view.addItem(mapIndexToCode(right));

          if (!this.attractMode) {
            this.view.addItem((short) 89);
            this.view.addItem((short) 96);
          }/* End of if. */
          else {
            this.view.addItem((short) 96);
            this.view.addItem((short) 89);
          }/* End of else. */

          this.labels = new String[2];

          this.labels[0] = (new StringBuffer()).append("").append(leftValue).toString();
          this.labels[1] = (new StringBuffer()).append("").append(rightValue).toString();

          this.view.addFormatted((short) 76, this.labels);

          if (this.mode == 1) {
            this.view.setSoftKeys((short) 15, (short) 84);
          }/* End of if. */
          else {
            this.view.setSoftKeys((short) -1, (short) 84);
          }/* End of else. */

          this.currentPage = 1;
          break;
        }/* End of case. */

          

        case 24:   
          this.view.startScreen(0);
          this.view.addItem((short) 145);

          // Items 154 and 121 appear only when their flag equals 1, so item positions shift with
          // the flags.
          if (this.flagA == 1) {
            this.view.addItem((short) 154);
          }/* End of if. */

          if (this.flagB == 1) {
            this.view.addItem((short) 121);
          }/* End of if. */

          this.view.setSoftKeys((short) 3, (short) 17);
          this.resolveSlot(1);
          return;

        case 25: 
          this.view.startScreen(0);
          this.view.setLayout(0);
          this.view.addItem((short) 11);
          this.view.addItem((short) 121);
          this.view.addItem((short) 105);
          this.view.setSoftKeys((short) 3, (short) 17);
          this.resolveSlot(1);
          return;

        case 41: 
          this.view.startScreen(1);
          this.view.setLayout(1);
          this.view.addItem((short) 105);
          this.view.addItem((short) 73);
          this.view.addText(" ");
          this.labels = new String[1];
          // Offsets +0, +2 and +1 go to formats 70, 71 and 72 in that order. For example, count2 2
          // and colCount 3 read cells 6, 8 and 7. colCount must be at least 3.
          this.labels[0] = (new StringBuffer()).append("").append(this.cells[this.count2 * this.colCount]).toString();
          this.view.addFormatted((short) 70, this.labels);
          this.labels[0] = (new StringBuffer()).append("").append(this.cells[this.count2 * this.colCount + 2]).toString();
          this.view.addFormatted((short) 71, this.labels);
          this.labels[0] = (new StringBuffer()).append("").append(this.cells[this.count2 * this.colCount + 1]).toString();
          this.view.addFormatted((short) 72, this.labels);
          this.view.setSoftKeys((short) -1, (short) 17);
          this.resolveSlot(0);
          return;

        case 26: 
          this.view.startScreen(0);
          this.view.addItem((short) 134);
          this.view.addItem(mapIndexToCode(this.board[406]));
          this.view.addItem(mapIndexToCode(this.board[407]));

          if (!this.attractMode) {
            this.view.addItem((short) 89);
            this.view.addItem((short) 96);
          }/* End of if. */
          else {
            this.view.addItem((short) 96);
            this.view.addItem((short) 89);
          }/* End of else. */

          if (this.demoMode) {
            this.view.setSoftKeys((short) 90, (short) 84);
          }/* End of if. */
          else {
            this.view.setSoftKeys((short) 90, (short) 17);     
          }/* End of else. */

          this.resolveSlot(1);
          return;

        case 27: 
        case 28: {
          int count = 0;
          this.lastDirection = -1;

          this.view.startScreen(0);
          this.view.setLayout(1);

          if (this.channelMask == 0) {
            this.view.addItem((short) 87);
          }/* End of if. */
          else {
            this.view.addItem((short) 94);
          }/* End of else. */

          for (int i = 0; i < 34; i++) {
            // channelMask must be 0 or 1. It selects which of board[406] and board[407] is being
            // chosen; the other one is left out of the list. The list therefore holds 33 entries,
            // and currentPage becomes the 1-based position of the current value. For example, if 5
            // is left out and the current value is 8, the position is 8.
            if (this.board[406 + (1 - this.channelMask)] != i) {
              this.view.addItem(mapIndexToCode(i));
              count++;

              if (this.board[406 + (0 + this.channelMask)] == i) {
                this.currentPage = count;
              }/* End of if. */
            }/* End of if. */
          }/* End of for. */

          this.view.setSoftKeys((short) 6, (short) 16);
          this.view.setSelection(this.advanceIndex(this.currentPage - 1));
          return;
        }/* End of case. */

        case 29:  
          this.view.startScreen(0);
          this.view.addItem((short) 105);
          this.view.addItem((short) 143);
          this.view.addItem((short) 123);
          this.view.setSoftKeys((short) 3, (short) 17);
          this.resolveSlot(1);
          // Step 29 returns the flags to their starting values so that the next round begins from
          // a known state.
          this.view.active = false;

          // various parameters must be reinstated when the loop begins again.
          this.firstRound = true;
          this.demoMode = false;
          this.attractMode = false;
          this.fallbackMode = 0;
          this.cols = 0;

          // An existing controller is kept as it is, and no new connection is attempted.
          if (this.controller == null) { 
            if ((this.phase2 == 0) || (this.phase2 == 2)) {           
              this.controller = new Brain();

              if (this.controller.connection == null) {
                // This makes up to 30 more attempts, each replacing the previous instance. The
                // loop ends early as soon as one attempt has a connection.
                for (int i = 30; (i > 0) && (this.controller.connection == null); 
                		i--) {
                  this.controller = null;
                  this.controller = new Brain();
                }/* End of for. */

                if (this.controller.connection == null) {
                  // Step 46 runs before the controller is cleared, so its stop() still reaches the
                  // failed Brain. Setting phase2 to 3 makes later entries to step 29 skip the
                  // retries and go straight to step 46.
                  this.runStep(46);
                  this.controller = null;
                  this.phase2 = 3;
                }/* End of if. */
              }/* End of if. */
            }/* End of if. */
            else {
              // When phase2 is neither 0 nor 2 and there is no controller, control passes to step
              // 46 in this same call. checkState then sees 29 as the previous step.
              next = 46;
              continue;
            }/* End of else. */
          }/* End of if. */

          return;

        case 30: 
          // This relies on step 29 having left a controller in place; step 29 leaves it null when
          // no connection was made.
          this.controller.stop();
          this.controller.start();
          this.paused = true;
          this.demoMode = true;
          this.firstRound = false;
          this.cols = 0;
          this.view.startScreen(1);
          this.view.addItem((short) 105);
          this.view.addItem((short) 18);
          this.view.setSoftKeys((short) -1, (short) 84);
          this.resolveSlot(-1);
          return;

        case 45: 
          this.view.startScreen(1);
          this.view.addItem((short) 75);
          this.view.setMessage((short) 77);
          this.view.setSoftKeys((short) 0, (short) 7);
          this.resolveSlot(0);
          return;

        case 43: 
          this.view.startScreen(1);
          this.view.setLayout(0);
          this.view.addItem((short) 114);
          this.view.setSoftKeys((short) 15, (short) -1);
          this.view.setMessage((short) 103);
          this.resolveSlot(0);
          return;

        case 15: {
          // This reads the second entry of the next cycle, wrapping after the seventh. For
          // example, cycleIndex 6 reads entry 455 + 0 + 1 = 456. The heading shows cycleIndex + 2
          // of 7 for that cycle.
          int slot = this.layoutTable[455 + ((((this.cycleIndex + 1) % 7) << 3) + 1)];
          this.board[407] = this.board[slot + 408];
          this.view.startScreen(0);

   
          this.labels = new String[2];
          this.labels[0] = (new StringBuffer()).append("").append(this.cycleIndex + 2).toString();
          this.labels[1] = "7";

          this.view.addFormatted((short) 113, this.labels);

          this.view.addItem(mapIndexToCode(this.board[406]));
          this.view.addItem(mapIndexToCode(this.board[407]));

          if (!this.attractMode) {
            this.view.addItem((short) 89);
            this.view.addItem((short) 96);          
          }/* End of if. */
          else {
            this.view.addItem((short) 96);
            this.view.addItem((short) 89);
            
          }/* End of else. */

          this.view.setSoftKeys((short) 15, (short) 17);      
          this.resolveSlot(1);
          return;
        }/* End of case. */

        case 32: {
          this.currentPage = 1;
          this.view.startScreen(0);
          this.view.addItem((short) 78); 
          this.view.setSoftKeys((short) 122, (short) 17);
          this.resolveSlot(this.currentPage);

          int count;
          // A count of zero or below shows message 100 and clears ready, with soft key 82 in place
          // of 122.
          if ((count = this.controller.getCount()) > 0) {
            for (int i = 0; i < count; i++) {
              this.view.addText(this.controller.getName(i));
            }/* End of for. */

            this.view.setSoftKeys((short) 122, (short) 17);    
            ready = true;
          }/* End of if. */
          else {
            this.view.addItem((short) 100);
            this.view.setSoftKeys((short) 82, (short) 17);
            ready = false;
          }/* End of else. */

          return;
        }/* End of case. */

        case 31:   
          this.view.startScreen(1);
          this.view.addItem((short) 105);
          this.view.setSoftKeys((short) -1, (short) 17);
          this.view.setMessage((short) 19);
          this.resolveSlot(0);
          this.demoMode = true;
          this.firstRound = true;
          this.cols = 0;

          // When the search call returns false, control falls through to step 33 in this same
          // call, which resets demoMode and stops the controller.
          if (!this.controller.search(true, null)) {
            next = 33;
            continue;
          }/* End of if. */

          return;

        case 33: 
          this.view.startScreen(1);
          this.view.addItem((short) 105);
          this.view.addItem((short) 146);
          this.view.setSoftKeys((short) -1, (short) 15);
          this.resolveSlot(-1);
          this.demoMode = false;

          // Step 29 can leave controller null, so it is checked before stop() here and in step 46.
          if (this.controller != null) {
            this.controller.stop();
          }/* End of if. */

          return;

        case 34: 
          this.view.startScreen(1);
          this.view.addItem((short) 105);
          this.view.setSoftKeys((short) -1, (short) 84);
          this.view.setMessage((short) 31);
          this.resolveSlot(0);
          return;

        case 11: {
          int count = 0;

          // The clamp keeps the selection index passed to advanceIndex at 0 or above.
          if (this.currentPage <= 0) {
            this.currentPage = 1;
          }/* End of if. */

          this.lastDirection = -1;
          this.view.startScreen(0);
          this.view.setLayout(1);
          this.view.addItem((short) 30);

          // In demoMode all 34 entries are listed and nothing is excluded.
          if (this.demoMode) {  
            this.controller.state = 5;
            
            for (int i = 0; i < 34; i++) {
              this.view.addItem(mapIndexToCode(i));
              count++;

              if (this.board[406 + (0 + this.channelMask)] == this.lastChoice) {
                this.currentPage = count;
              }/* End of if. */
            }/* End of for. */
          }/* End of if. */
          else { 
            for (int i = 0; i < 34; i++) {
              if (this.board[406 + (1 - this.channelMask)] != i) {  
                this.view.addItem(mapIndexToCode(i));
                count++;

                if (this.board[406 + (0 + this.channelMask)] == i) {  
                  currentPage = count; 
                }/* End of if. */
              }/* End of if. */
            }/* End of for. */
          }/* End of else. */

          this.view.setSoftKeys((short) 6, (short) 16);
          this.view.setSelection(this.advanceIndex(this.currentPage - 1));
          return;
        }/* End of case. */

        case 5:     
          this.view.startScreen(0);
          this.view.addItem((short) 1);
          this.view.addItem(mapSlotCode(this.firstSetting));
          this.view.addItem(mapToggleCode(this.colorIndex2)); 
          this.view.addItem(mapChoiceCode(this.colorCode)); 
          this.view.addItem(mapSideCode(this.hasItemA)); 
          this.view.addItem(mapModeCode(this.heightCode)); 

          this.labels = new String[1];
          this.labels[0] = (new StringBuffer()).append("").append(mapLevelCode(this.difficulty2)).toString();  

          this.view.addFormatted((short) 135, this.labels);
          this.view.setSoftKeys((short) 3, (short) 17);

          this.resolveSlot(1);
          return;

        case 12:   
          this.view.startScreen(0);
          this.view.addItem((short) 66);
          this.view.addItem((short) 68);
          this.view.addItem((short) 69);
          this.view.addItem((short) 67);
          this.view.setSoftKeys((short) 14, (short) 17);
          this.resolveSlot(1);
          return;

        case 35: {  
          this.view.startScreen(1);
          this.view.addItem((short) 105);
          this.view.setSoftKeys((short) -1, (short) 84);
          this.view.setMessage((short) 29);
          this.resolveSlot(0);
          // The page is reduced to 0 to 2 before it is passed as a byte.
          this.requestResponse(35, (byte) (this.currentPage % 3));
          return;
        }/* End of case. */

        case 8:    
          this.divisor = this.sizes[this.difficulty2];
          this.mode = 0;    
          this.attractMode = false;
          this.board[388] = 0;  
          return;

        case 42:   
          this.view.startScreen(1);
          this.view.addItem((short) 105);
          this.view.setSoftKeys((short) -1, (short) 84);
          this.view.setMessage((short) 19);
          this.resolveSlot(0);
          return;

        case 36:   
          this.view.startScreen(0);
          this.view.addItem((short) 104);

          // attractMode is turned on for every round after the first, which swaps the order of
          // items 89 and 96 below.
          if (!this.firstRound) {
            this.attractMode = true;
          }/* End of if. */

          this.view.addItem(mapIndexToCode(this.board[406]));
          this.view.addItem(mapIndexToCode(this.board[407]));

          if (!this.attractMode) { 
            this.view.addItem((short) 89);
            this.view.addItem((short) 96);
          }/* End of if. */
          else { 
            this.view.addItem((short) 96);
            this.view.addItem((short) 89);
          }/* End of else. */

          this.view.setSoftKeys((short) 14, (short) 84);
          this.resolveSlot(1);   
          System.out.println((new StringBuffer()).append("TEAM 0 ").append(this.board[406]).toString());
          System.out.println((new StringBuffer()).append("TEAM 1 ").append(this.board[407]).toString());
          return;

        case 46: 
          this.view.startScreen(1);
          this.view.addItem((short) 105);
         
          this.view.setMessage((short) 153); 
          this.view.setSoftKeys((short) -1, (short) 15);
          this.resolveSlot(0);
          this.demoMode = false;

          if (this.controller != null) {
            this.controller.stop();
          }/* End of if. */

          return;

        case 2:    
          if (this.cursorX2 == -1) {
            this.cursorX2 = this.view.getMetric(1);
            this.cursorY2 = this.view.getMetric(0);
            this.view.initMetrics();
            this.view.setLayout(0);
          }/* End of if. */

          this.view.slideStart = -48;
          this.view.slideEnd = 48;
          // The deadline is set 3000 ms from now.
          this.deadline = (System.currentTimeMillis() + 3000L);
          this.view.lastKey = 0;
          return;

        case 3:     
          if (this.cursorX2 == -1) {
            this.cursorX2 = this.view.getMetric(1);
            this.cursorY2 = this.view.getMetric(0);
            this.view.initMetrics();
          }/* End of if. */

          this.cols = 0;
          this.view.startScreen(0);
          this.view.setLayout(0);

          // Item 15 is added only when the OR of the two flags is positive, so the number of items
          // on this screen varies.
          if ((this.flagA | this.flagB) > 0) {
            this.view.addItem((short) 15);
          }/* End of if. */

          this.view.addItem((short) 8);
          this.view.addItem((short) 2);
          this.view.addItem((short) 10);
          this.view.addItem((short) 12);
          this.view.setSoftKeys((short) 3, (short) 13);
          this.resolveSlot(0);
          return;

        case 4:   
          this.view.startScreen(0);
          this.view.setLayout(0);
          this.view.addItem((short) 75);
          this.view.addItem((short) 154);     
          this.view.addItem((short) 121);  
          this.view.addItem((short) 105); 
          this.view.setSoftKeys((short) 3, (short) 17);
          this.firstRound = true;
          this.demoMode = false;
          this.attractMode = false;
          this.cols = 0;
          this.fallbackMode = 0;
          this.resolveSlot(1);
          return;

        case 1:   
          this.initRound();

          // cols of 0 means no game is under way, so the state is reset. Setting cols to 1
          // afterwards means the next entry to this step resumes the game instead.
          if (this.cols == 0) { 
            this.dirty = false;
            this.resetGame();
          }/* End of if. */

          this.view.hideMenu();
          this.view.showGame();
          this.cols = 1;
          return;

        case 38:  
          this.view.startScreen(1);
          this.view.addItem((short) 105);
          this.view.addItem((short) 81);
          this.view.setSoftKeys((short) 0, (short) 7);
          this.resolveSlot(0);
          return;

        default:
          return;
      }/* End of switch. */

      // Only steps 23 and 37 reach this line, because they break out of the switch instead of
      // returning.
      return;
    }/* End of while. */  
  }/* End of method runStep. */
  
  
	private void randomizeLayout() {
		// Masking off the sign bit keeps the remainder in 0 to 33. Without it, a negative
		// nextInt() would give a negative index.
		board[406] = (random.nextInt() & 0x7fffffff) % 34;
		board[400] = 0;

		board[388] = 0;

		// Picked from the 33 remaining values, so it never equals board[406].
		board[407] = (random.nextInt() & 0x7fffffff) % 33;
		board[401] = 1;
		// board[389] is always 0, 1 or 2.
		board[389] = (random.nextInt() & 0x7fffffff) % 3;

		// Drawn values at or above board[406] shift up by one, which covers 0 to 33 without
		// board[406]. For example, with board[406] at 10, a draw of 10 becomes 11, a draw of 32
		// becomes 33, and a draw of 9 stays 9.
		if (board[407] >= board[406]) {
			board[407]++;
		}
	}

	/**
	 * Adjusts the cursor position according to the last key pressed.
	 * 
	 * @param upper
	 *            the lowest cursor value that can be reached by moving up.
	 * @param lower
	 *            the highest cursor value that can be reached by moving down.
	 * @param upValue
	 *            value returned on a select key, or -1 to return the cursor
	 *            offset by {@code upper}.
	 * @param downValue
	 *            value returned on key code -7, or -1 for none.
	 * @return the selected value, or -1 if nothing was selected.
	 */
	private int adjustPosition(int upper, int lower, int upValue, int downValue) {
		// The result stays -1 when no key is pending, when the key is not recognized, and for
		// movement keys. A move changes currentPage but reports nothing selected.
		int result = -1; 

		// The flag is cleared before the key is examined, so each press is handled once even when
		// its code is ignored.
		if (view.keyPending) { 
			// Consume the pending key.
			view.keyPending = false;

			switch (view.lastKey) {
			case -5: 
			case 53: 
				if (upValue != -1) {
					result = upValue; 
				} else {
					// This gives the offset of the cursor from upper; for example, page 5 with
					// upper 2 returns 3.
					result = currentPage - upper;
				}

				break;

			// Key -6 behaves the same as -5 and 53.
			case -6: 
				if (upValue != -1) {
					result = upValue; 
				} else {
					result = currentPage - upper;
				}

				break;

			case -7:
				if (downValue != -1) {
					result = downValue;
			}

				break;

			case -1: 
			case 50: 
				// The cursor never goes below upper or below zero, and never goes above lower; no
				// wrap-around occurs.
				if (currentPage > upper) { 
					if (currentPage > 0) {
						currentPage--;
					}
				}

				break;

			case -2: 
			case 56: 
				if (currentPage < lower) { 
					currentPage++;
				}

				break;
			default:
				break;
			}
		}

		return result;
	}
}
