import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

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
    private static Object host;
    private static Object joiner;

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
        EmulatorTestsHelper.useThreadLocalEmulator();
        host = BlueCoveImpl.getThreadBluetoothStackID();
        BlueCoveImpl.setThreadBluetoothStackID(null);
        EmulatorTestsHelper.useThreadLocalEmulator();
        joiner = BlueCoveImpl.getThreadBluetoothStackID();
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
        assertNull(new Brain().connection);
    }

    // The test thread becomes that device
    private static void as(Object device)
    {
        BlueCoveImpl.setThreadBluetoothStackID(device);
    }

    // Waits until the link is idle or connected, as the game's ticks poll it
    private static int settle(Brain b) throws InterruptedException
    {
        for (int i = 0; i < 500 && b.status != 0 && b.status != 0x200; i++)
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
        assertNotNull(j.connection);
        j.stop();
        j.start();
        assertTrue("busy at once, so that step 30 waits for the list", j.status != 0);
        assertEquals(0, settle(j));
        assertEquals(1, j.getCount());
        as(host);
        LocalDevice hostDevice = LocalDevice.getLocalDevice();
        as(joiner);
        assertEquals(hostDevice.getFriendlyName(), j.getName(0));
        assertEquals(hostDevice.getBluetoothAddress(), j.itemAt(0).getBluetoothAddress());
        assertTrue(j.connect(false, j.itemAt(0)));
        j.commit();
        j.release();
        return j;
    }

    // Receives as requestResponse does, one poll per tick
    private static byte[] poll(Brain b) throws InterruptedException
    {
        byte[] m = null;
        for (int i = 0; i < 500 && (m = b.receive()) == null; i++)
        {
            Thread.sleep(10);
        }
        return m;
    }

    private static byte[] packet(int size, int tick)
    {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++)
        {
            b[i] = (byte) (tick + i);
        }
        return b;
    }

    @Test
    public void hostAndJoinerFindEachOtherHandshakeAndPlayUntilOneResets() throws Exception
    {
        as(host);
        Brain h = new Brain();
        assertTrue(h.connect(true, null));
        assertEquals("listening: busy, not connected", 0x100, h.status);
        final Brain j = join();
        assertEquals(0x200, settle(j));
        assertEquals(0x200, settle(h));
        assertFalse(j.isLocked());

        // The team handshake of cases 11 and 34: each side sends {team, 34}, polls, echoes
        assertNull(h.receive());
        h.send(new byte[] {7, 34}, 2);
        j.send(new byte[] {12, 34}, 2);
        assertArrayEquals(new byte[] {12, 34}, poll(h));
        assertArrayEquals(new byte[] {7, 34}, poll(j));
        h.send(new byte[] {7, 34}, 2);
        // The echo stays queued as a handshake message and is never taken for a match packet

        // Case 1: lock-step packets, 330 bytes from the host and 18 from the joiner
        for (int t = 0; t < 20; t++)
        {
            final byte[] mine = packet(18, t);
            final byte[][] got = new byte[1][];
            Thread other = new Thread()
            {
                public void run()
                {
                    got[0] = j.exchange(mine);
                }
            };
            other.start();
            assertArrayEquals(mine, h.exchange(packet(330, t)));
            other.join();
            assertArrayEquals(packet(330, t), got[0]);
        }
        assertArrayEquals(new byte[] {7, 34}, j.receive());
        assertNull(j.receive());

        // The joiner quits: the host's next exchange ends at the loss, not at its 3 s timeout
        j.reset();
        long begin = System.currentTimeMillis();
        assertNull(h.exchange(packet(330, 20)));
        assertTrue(System.currentTimeMillis() - begin < 2000);
        assertEquals(0, h.status);
        assertNull(j.exchange(packet(18, 20)));
        h.stop();
    }

    @Test
    public void dialingADeviceThatDoesNotHostIsAnOrdinaryFailure() throws Exception
    {
        Brain j = join();
        assertEquals(0, settle(j));
        // Case 42 checks isLocked() first, then count: step 33, not the fatal step 46
        assertTrue(j.isLocked());
        assertEquals(1, j.count);
        j.reset();
        assertFalse(j.isLocked());
    }

    // Ticks the game until it is at the step, letting the link's threads run between ticks
    private static int until(Game game, int step) throws InterruptedException
    {
        for (int i = 0; i < 500 && game.task.difficulty != step; i++)
        {
            Thread.sleep(10);
            game.tick();
        }
        return game.task.difficulty;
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
        assertEquals(31, game.task.difficulty);
        Brain j = join();
        as(host);
        // Connected: the team list of a linked game
        assertEquals(11, until(game, 11));
        assertTrue(game.task.demoMode);

        // The test joiner plays the other side as requestResponse does: it sends its own choice,
        // takes the host's, then answers the host's echo with its own. The host takes team 5.
        while (game.task.currentPage != 6)
        {
            game.press(game.task.currentPage < 6 ? -2 : -1);
        }
        game.press(-5);
        assertEquals(34, game.task.difficulty);
        assertEquals(5, game.task.board[406]);
        j.send(new byte[] {9, 34}, 2);
        assertArrayEquals(new byte[] {5, 34}, poll(j));
        assertEquals(36, until(game, 36));
        assertEquals(9, game.task.board[407]);
        assertArrayEquals("the host's echo", new byte[] {5, 34}, poll(j));
        j.send(new byte[] {9, 34}, 2);

        // Formations: the host moves off the default to the third (2), the joiner takes 1
        game.press(-5);
        assertEquals(12, game.task.difficulty);
        game.press(-2);
        game.press(-2);
        assertEquals(2, game.task.board[388]);
        game.press(-5);
        assertEquals(35, game.task.difficulty);
        j.send(new byte[] {1, 35}, 2);
        assertArrayEquals(new byte[] {2, 35}, poll(j));
        assertEquals(26, until(game, 26));
        assertEquals(1, game.task.board[389]);
        assertArrayEquals("the host's echo", new byte[] {2, 35}, poll(j));
        j.send(new byte[] {1, 35}, 2);

        // Kick-off: the joiner is ready, the host answers and loads the match
        j.send(new byte[] {1, 26}, 2);
        assertEquals(0, until(game, 0));
        assertArrayEquals(new byte[] {1, 26}, poll(j));
        assertNull(j.receive());

        j.reset();
        assertEquals(33, until(game, 33));
        assertFalse(game.task.demoMode);
    }
}
