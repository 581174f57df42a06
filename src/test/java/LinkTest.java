/*
 * Drives the game's Bluetooth link end to end on three emulated devices that share one in-process
 * emulator. Setup captures a stack for the host, the joiner and a third phone, and the test thread
 * acts as a device by installing that stack before each step. Helpers poll Brain status,
 * Brain.receive and the game's step with short sleeps, and each gives up after 500 tries, so a
 * hang ends in a failed assertion. Each test scripts one side with a bare Brain and lets a Game
 * play the other side, checking every two-byte message (a value, then the step it belongs to) and
 * the board cells the game fills from them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Two emulated Bluetooth devices in this JVM, on BlueCove's in-process emulator. The test thread
 * acts as one or the other by switching its thread-local stack.
 */
public class LinkTest
{
    /**
     * Stack ids captured once in devices(); passing one to as() makes every later Bluetooth call
     * on the test thread act as that device.
     */
    private static Object host;
    private static Object joiner;
    /**
     * Kept undiscoverable except inside one test, so that an inquiry normally finds the host
     * alone.
     */
    private static Object third;

    @BeforeClass
    public static void devices() throws Exception
    {
        // A one-second inquiry instead of eleven, read when the emulator starts
        File f = File.createTempFile("bluecove.emulator", ".properties");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n");
        w.close();
        System.setProperty("bluecove.emulator.properties", f.getPath());
        EmulatorTestsHelper.startInProcessServer();
        // Each call gives the current thread a new emulated device. Clearing the thread's id after
        // capturing it lets the next call create a second and third device instead of keeping this
        // one.
        EmulatorTestsHelper.useThreadLocalEmulator();
        host = BlueCoveImpl.getThreadBluetoothStackID();
        BlueCoveImpl.setThreadBluetoothStackID(null);
        EmulatorTestsHelper.useThreadLocalEmulator();
        joiner = BlueCoveImpl.getThreadBluetoothStackID();
        BlueCoveImpl.setThreadBluetoothStackID(null);
        EmulatorTestsHelper.useThreadLocalEmulator();
        third = BlueCoveImpl.getThreadBluetoothStackID();
        // Runs as the third device, which is still on the thread. Hiding it keeps the joiner's
        // inquiry down to the host, which join() checks with getCount() == 1.
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        // Brain's own threads carry no stack and fall back to this one. Of them, only the joiner's
        // dialling thread needs a stack; the others use objects bound to theirs.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(joiner);
    }

    @AfterClass
    public static void noBluetooth()
    {
        // Later tests in this JVM find no Bluetooth, as on a machine without the emulator
        BlueCoveImpl.setThreadBluetoothStackID(null);
        BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
    }

    // The test thread becomes that device
    private static void as(Object device)
    {
        BlueCoveImpl.setThreadBluetoothStackID(device);
    }

    // Waits until the link is idle or connected, as the game's ticks poll it
    private static int settle(Brain b) throws InterruptedException
    {
        // Status 0 is idle, and any value other than CONNECTED means work is still under way. The
        // loop gives up after 500 sleeps of 10 ms, about five seconds, and returns whatever status
        // it has then, so the caller's assertion reports a stuck link.
        for (int i = 0; i < 500 && b.status != 0 && b.status != Brain.CONNECTED; i++)
        {
            Thread.sleep(10);
        }
        return b.status;
    }

    // The joiner's steps 30 and 32: a fresh inquiry, then dialling the only device found
    private static Brain join() throws Exception
    {
        as(joiner);
        Brain j = new Brain();
        assertNotNull(j.localDevice);
        // Stopping first means start begins from a stopped link, so the count, name and address
        // checked below come from the inquiry that start runs.
        j.stop();
        j.start();
        assertTrue("busy at once, so that step 30 waits for the list", j.status != 0);
        assertEquals(0, settle(j));
        assertEquals(1, j.getCount());
        // LocalDevice answers for the thread's current stack, so the host's name and address are
        // read while acting as the host and then compared as the joiner.
        as(host);
        LocalDevice hostDevice = LocalDevice.getLocalDevice();
        as(joiner);
        assertEquals(hostDevice.getFriendlyName(), j.getName(0));
        assertEquals(hostDevice.getBluetoothAddress(), j.deviceAt(0).getBluetoothAddress());
        // connect returns true once the dial is under way, even when the dial later fails; the
        // outcome shows only later, in status and dialFailed().
        assertTrue(j.connect(false, j.deviceAt(0)));
        j.stopInquiry();
        j.release();
        return j;
    }

    // Receives as requestResponse does, one poll per tick
    private static byte[] poll(Brain b) throws InterruptedException
    {
        byte[] m = null;
        // The loop stops at the first non-null message. After 500 polls of 10 ms it returns null,
        // and assertArrayEquals then fails.
        for (int i = 0; i < 500 && (m = b.receive()) == null; i++)
        {
            Thread.sleep(10);
        }
        return m;
    }

    @Test
    public void dialingADeviceThatDoesNotHostIsAnOrdinaryFailure() throws Exception
    {
        // Nothing has called connect(true, ...) as the host, so nobody accepts the dial: it fails
        // and the link falls back to idle.
        Brain j = join();
        assertEquals(0, settle(j));
        // Case 42 checks dialFailed() first, then deviceCount: step 33, not the fatal step 46
        assertTrue(j.dialFailed());
        assertEquals(1, j.deviceCount);
        // reset clears the failure flag, so a later attempt does not start out already marked as
        // failed.
        j.reset();
        assertFalse(j.dialFailed());
    }

    // Ticks the game until it is at the step, letting the link's threads run between ticks
    private static int until(Game game, int step) throws InterruptedException
    {
        // Sleeps before each tick so the link's threads can run between ticks. After 500 tries it
        // returns the step it reached, for the caller to assert.
        for (int i = 0; i < 500 && game.task.currentStep != step; i++)
        {
            Thread.sleep(10);
            game.tick();
        }
        return game.task.currentStep;
    }

    @Test
    public void aHostedGameWhoseLinkDropsGoesToStep33() throws Exception
    {
        // The game's own Brain is made and hosts on the test thread, as the host device
        as(host);
        Game game = Game.start();
        game.toMainMenu();
        game.choose(8);
        game.choose(105);
        game.choose(143);
        assertEquals(31, game.task.currentStep);
        // join() dials as the joiner while the game's Brain, made under the host's stack, waits at
        // step 31 to accept. The thread then switches back to the host before ticking that game.
        Brain j = join();
        as(host);
        // Connected: the team list of a linked game
        assertEquals(11, until(game, 11));
        assertTrue(game.task.linkMode);

        // The test joiner plays the other side as requestResponse does: it sends its own choice,
        // takes the host's, then answers the host's echo with its own. The host takes team 5.
        while (game.task.menuCursor != 6)
        {
            // Moves one row at a time toward row 6 from either side of it. The team on row 6
            // becomes the host's pick, 5, held in board[406].
            game.press(game.task.menuCursor < 6 ? -2 : -1);
        }
        game.press(-5);
        assertEquals(34, game.task.currentStep);
        assertEquals(5, game.task.board[406]);
        // 34 tags the message as the team choice, the step the host game reached when it picked.
        j.send(new byte[] {9, 34}, 2);
        assertArrayEquals(new byte[] {5, 34}, poll(j));
        // The joiner's 9 lands in board[407]. On both phones the host's team and formation go in
        // 406 and 388, and the joiner's in 407 and 389.
        assertEquals(36, until(game, 36));
        assertEquals(9, game.task.board[407]);
        assertArrayEquals("the host's echo", new byte[] {5, 34}, poll(j));
        j.send(new byte[] {9, 34}, 2);

        // Formations: the host moves off the default to the third (2), the joiner takes 1
        game.press(-5);
        assertEquals(12, game.task.currentStep);
        game.press(-2);
        game.press(-2);
        assertEquals(2, game.task.board[388]);
        game.press(-5);
        assertEquals(35, game.task.currentStep);
        j.send(new byte[] {1, 35}, 2);
        assertArrayEquals(new byte[] {2, 35}, poll(j));
        assertEquals(26, until(game, 26));
        assertEquals(1, game.task.board[389]);
        assertArrayEquals("the host's echo", new byte[] {2, 35}, poll(j));
        j.send(new byte[] {1, 35}, 2);

        // Kick-off: the joiner is ready, the host answers and loads the match
        j.send(new byte[] {1, 26}, 2);
        // The joiner's ready message takes the host to step 0, where the match loads. The host's
        // answer is the last message, so receive then returns null.
        assertEquals(0, until(game, 0));
        assertArrayEquals(new byte[] {1, 26}, poll(j));
        assertNull(j.receive());

        // reset drops the joiner's end of the link. The host game notices on its own ticks, goes
        // to step 33 and leaves link mode.
        j.reset();
        assertEquals(33, until(game, 33));
        assertFalse(game.task.linkMode);
    }

    @Test
    public void aJoinedGameFindsTheHostAndTradesTeamsAndFormations() throws Exception
    {
        as(host);
        Brain h = new Brain();
        // connect(true, null) makes the bare host Brain listen for a joiner instead of dialling.
        assertTrue(h.connect(true, null));
        String hostName = LocalDevice.getLocalDevice().getFriendlyName();
        // The game's own Brain is made, searches and dials on the test thread, as the joiner
        as(joiner);
        Game game = Game.start();
        game.toMainMenu();
        game.choose(8);
        game.choose(105);
        // Choosing 123 rather than 143 searches (step 30) instead of hosting. Step 32 then lists
        // what the inquiry found.
        game.choose(123);
        assertEquals(30, game.task.currentStep);
        assertEquals(32, until(game, 32));
        // The list holds the row for text 78, followed by the only device found, the host.
        assertEquals(Arrays.asList(game.view.getText((short) 78), hostName), Arrays.asList(game.entries()));
        // Select dials the host. The game reaches the team list (11), and the listening Brain
        // becomes CONNECTED.
        game.press(-5);
        assertEquals(11, until(game, 11));
        assertEquals(Brain.CONNECTED, settle(h));
        assertTrue(game.task.linkMode);
        assertFalse(game.task.isHost);

        // The test host plays the other side as requestResponse does, its messages sent early
        // enough to wait for the joiner: the host's team 5 arrives before the joiner picks 9
        h.send(new byte[] {5, 34}, 2);
        // Row 10 gives the joiner team 9. The sleep gives the host's 5 time to arrive, so both
        // cells are already set when the pick moves the game to step 34.
        Thread.sleep(200);
        while (game.task.menuCursor != 10)
        {
            game.press(game.task.menuCursor < 10 ? -2 : -1);
        }
        game.press(-5);
        assertEquals(34, game.task.currentStep);
        assertEquals(5, game.task.board[406]);
        assertEquals(9, game.task.board[407]);
        // The host side reads the joiner's pick and then sends its own choice again, which moves
        // the joiner on to step 36.
        assertArrayEquals(new byte[] {9, 34}, poll(h));
        h.send(new byte[] {5, 34}, 2);
        assertEquals(36, until(game, 36));
        assertArrayEquals("the joiner's echo", new byte[] {9, 34}, poll(h));

        // Formations: the host's 2 arrives before the joiner picks 1, which stays the joiner's
        game.press(-5);
        assertEquals(12, game.task.currentStep);
        h.send(new byte[] {2, 35}, 2);
        Thread.sleep(200);
        // One row down from the default formation gives the joiner 1 in board[389], while
        // board[388] keeps the host's 2 that arrived first.
        game.press(-2);
        game.press(-5);
        assertEquals(35, game.task.currentStep);
        assertEquals(2, game.task.board[388]);
        assertEquals(1, game.task.board[389]);
        assertArrayEquals(new byte[] {1, 35}, poll(h));
        h.send(new byte[] {2, 35}, 2);
        assertEquals(26, until(game, 26));
        assertArrayEquals("the joiner's echo", new byte[] {1, 35}, poll(h));
        // Quit ends the link on both sides
        game.press(-7);
        assertEquals(33, game.task.currentStep);
        // Stops the host side as well, so that it can listen again for the next round.
        h.stop();

        // Joining again, the host leaves just after the link is made, and the joiner's Back comes
        // in the tick that sees the link gone
        as(host);
        assertTrue(h.connect(true, null));
        as(joiner);
        // From step 33, Back and the same two choices start a second search.
        game.press(-7);
        game.choose(105);
        game.choose(123);
        assertEquals(32, until(game, 32));
        game.press(-5);
        assertEquals(Brain.CONNECTED, settle(h));
        h.stop();
        // The game's Brain sits in GameTask's private link field. Reflection reads it so that the
        // loop can wait, without ticking, until the host's stop shows there as status 0.
        Field f = GameTask.class.getDeclaredField("link");
        f.setAccessible(true);
        Brain b = (Brain) f.get(game.task);
        for (int i = 0; i < 500 && b.status != 0; i++)
        {
            Thread.sleep(10);
        }
        assertEquals(0, b.status);
        game.press(-7);
        assertEquals(33, game.task.currentStep);

        // A third phone is seen by one search only: Back on it keeps the cursor on the second
        // row, past the end of the next search's list
        as(host);
        assertTrue(h.connect(true, null));
        as(third);
        // Making the third phone discoverable before the search adds it as a third entry.
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        as(joiner);
        // The Back still pending goes on to the Play menu
        game.tick();
        assertEquals(4, game.task.currentStep);
        game.choose(105);
        game.choose(123);
        assertEquals(32, until(game, 32));
        assertEquals(3, game.entries().length);
        game.press(-2);
        game.press(-7);
        as(third);
        // Hidden again, so the next search lists only the host's row and two entries in all.
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        as(joiner);
        game.choose(123);
        assertEquals(32, until(game, 32));
        assertEquals(2, game.entries().length);
        // Select with the cursor beyond the list's rows still links to the host and reaches the
        // team list.
        game.press(-5);
        assertEquals(11, until(game, 11));
        game.press(-7);
        assertEquals(33, game.task.currentStep);
        h.stop();
    }

    @Test
    public void quitAfterALinkedMatchLetsContinueResumeTheSavedMatch() throws Exception
    {
        as(joiner);
        final Game joining = Game.start();
        joining.toMainMenu();
        // This phone first saves a friendly mid-match (kind 154). Continue must find it again
        // after the linked match.
        SaveTest.kickOff(joining, 154);
        SaveTest.saveAndQuit(joining);
        // The other phone hosts, this one joins; both take the first team and formation
        as(host);
        // A new start on the host stack gives the host phone its own game, driven by the same
        // thread.
        final Game hosting = Game.restart();
        hosting.toMainMenu();
        hosting.choose(8);
        hosting.choose(105);
        hosting.choose(143);
        as(joiner);
        joining.choose(8);
        joining.choose(105);
        joining.choose(123);
        assertEquals(32, until(joining, 32));
        joining.press(-5);
        // Steps 11, 36, 12 and 26 in turn. At each one, only the game not yet there ticks, so
        // neither runs ahead, and then both press select.
        int[] steps = {11, 36, 12, 26};
        for (int i = 0; i < steps.length; i++)
        {
            for (int t = 0; t < 500 && (joining.task.currentStep != steps[i] || hosting.task.currentStep != steps[i]); t++)
            {
                Thread.sleep(10);
                if (joining.task.currentStep != steps[i])
                {
                    joining.tick();
                }
                if (hosting.task.currentStep != steps[i])
                {
                    hosting.tick();
                }
            }
            assertEquals(steps[i], joining.task.currentStep);
            assertEquals(steps[i], hosting.task.currentStep);
            hosting.press(-5);
            joining.press(-5);
        }

        // Each phone ticks on its own, as its Timer would; the host's clock runs to full time
        Thread hostTicks = new Thread("host ticks")
        {
            public void run()
            {
                for (int i = 0; i < 5000 && hosting.task.currentStep != 44 && hosting.task.currentStep != 33; i++)
                {
                    // Writing the clock only in open play, with no banner showing, lets the next
                    // tick reach full time. The loop stops at 44 or 33, or after 5000 ticks.
                    if (hosting.task.currentStep == 1 && hosting.task.bannerPhase == 0)
                    {
                        hosting.task.matchClock = 5400000;
                    }
                    hosting.tick();
                }
                // Step 44 owes the joiner the last packet
                hosting.tick();
            }
        };
        hostTicks.start();
        // The joiner ticks on the test thread at the same time and stops at step 37, the step it
        // reaches after the host's full time.
        for (int i = 0; i < 5000 && joining.task.currentStep != 37; i++)
        {
            joining.tick();
        }
        hostTicks.join();
        assertEquals(37, joining.task.currentStep);

        // Quit, then Continue > Friendly match
        joining.press(-7);
        // Quit reaches the main menu (3) within ten ticks. Continue > Friendly match then loads
        // the save made before the link.
        assertTrue(joining.tickUntil(3, 10));
        joining.choose(15);
        joining.choose(154);
        SaveTest.assertResumed(joining);
        // Once the kick-off is taken the clock runs
        MatchTest.inPlay(joining);
        int clock = joining.task.matchClock;
        // Sleeping 100 ms before a single tick shows the clock advancing with the time that
        // passed.
        Thread.sleep(100);
        joining.tick();
        assertEquals(1, joining.task.currentStep);
        assertTrue("the clock runs", joining.task.matchClock > clock);
    }
}
