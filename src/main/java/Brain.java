/*
 * Runs the Bluetooth link for a two-player match, and the game drives it only through polling of
 * status, deviceCount and dialFailed(). start() runs an inquiry whose callbacks fill parallel name
 * and device lists. connect() starts a named thread that either accepts one client or runs a
 * service search and dials the found URL. Either path ends in attach(), which installs the streams
 * and starts a reader that sorts incoming frames into two queues, drained by receive() and
 * exchange(). Every background thread carries the gen value it started under and changes nothing
 * once connect() or stop() has moved gen on; all shared fields are guarded by this object's
 * monitor with wait/notifyAll.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The two-player link over JSR-82. One side hosts an RFCOMM service, the other finds it by an
 * inquiry and dials it. Handshake messages (send/receive) and match packets (exchange) travel on
 * one stream, framed as kind, length and payload, and wait in separate queues.
 */
public final class Brain implements DiscoveryListener
{
    // status bits; 0 means nothing is running
    private static final int INQUIRY = 0x001;
    /**
     * Assigned outright by connect(), not ORed in, so connecting also drops a leftover INQUIRY
     * bit.
     */
    private static final int SEARCHING = 0x002;
    private static final int LISTENING = 0x100;
    /**
     * Package-visible so that other classes can test the connected bit; attach() is the only place
     * that sets it.
     */
    static final int CONNECTED = 0x200;
    // The game's service; both sides must use the same value
    private static final String SERVICE = "5d6e1a3c8f2b4e7aa9c0d1e2f3a4b5c6";
    // Frame kinds
    private static final int CONTROL = 1;
    /**
     * read() routes only this kind to the data queue; any other kind byte, not just CONTROL, lands
     * in the control queue.
     */
    private static final int DATA = 2;
    // The first packet waits for the slower side to load the match; later ones bound a dead peer
    private static final int FIRST_WAIT = 30000;
    /**
     * Also bounds how long stop() waits for a cancelled inquiry to report its end.
     */
    private static final int WAIT = 3000;

    /**
     * Typed as Object and null when the constructor could not reach the radio; connect() casts it
     * back to LocalDevice.
     */
    public Object localDevice;
    /**
     * A bit set of the constants above; the game reads it without taking the lock, hence volatile.
     */
    public volatile int status;
    /**
     * Only reset() touches state and pending in this class.
     */
    public volatile int state;
    public volatile int pending;
    /**
     * Set from names.size() only when an inquiry ends, so it reads 0 throughout an inquiry even
     * while names grows.
     */
    public volatile int deviceCount;

    private DiscoveryAgent agent;
    /**
     * devices and names are parallel: index i of one belongs to index i of the other.
     */
    private Vector devices = new Vector();
    private Vector names = new Vector();
    /**
     * FIFO queues of payload byte arrays, filled by the reader thread and emptied by receive() and
     * exchange().
     */
    private Vector control = new Vector();
    private Vector data = new Vector();
    private StreamConnectionNotifier notifier;
    private StreamConnection stream;
    private DataInputStream in;
    private OutputStream out;
    // Bumped by connect and stop, so that threads of an older attempt change nothing
    private int gen;
    /**
     * -1 means no service search is running; serviceSearchCompleted() and stop() reset it to wake
     * dial().
     */
    private int searchId = -1;
    /**
     * Written on the agent's callback thread by servicesDiscovered() and read by dial() after the
     * search ends.
     */
    private volatile String url;
    /**
     * Set only by a dial that ended without an error of the Bluetooth stack; cleared by connect()
     * and reset().
     */
    private boolean failed;
    /**
     * Set by attach() and cleared by the first exchange(), so only that call gets the long
     * FIRST_WAIT.
     */
    private boolean firstPacket;


    public Brain()
    {
        try
        {
            LocalDevice local = LocalDevice.getLocalDevice();
            agent = local.getDiscoveryAgent();
            // Assigned last, so a non-null localDevice means agent was obtained as well.
            localDevice = local;
        } catch (Throwable t)
        {
            // No Bluetooth; the emulator reports some failures as Errors. localDevice stays null.
        }
    }

    /**
     * Clears the lists and raises INQUIRY under the lock before the inquiry starts, so callbacks
     * only ever add to a fresh list.
     */
    public void start()
    {
        synchronized (this)
        {
            devices.removeAllElements();
            names.removeAllElements();
            deviceCount = 0;
            // Set before the call returns: the game reads 0 as "the list is ready"
            status |= INQUIRY;
        }
        try
        {
            // GIAC is the general inquiry; devices arrive through deviceDiscovered() and the end
            // through inquiryCompleted() on the agent's thread.
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (Exception e)
        {
            synchronized (this)
            {
                status &= ~INQUIRY;
                // Wakes a stop() that is waiting for the INQUIRY bit to clear.
                notifyAll();
            }
        }
    }

    /**
     * The name is looked up outside the lock, because asking the remote device can block.
     */
    public void deviceDiscovered(RemoteDevice dev, DeviceClass type)
    {
        String name = null;
        try
        {
            // Cached here so that the list screen never waits for the radio
            name = dev.getFriendlyName(false);
        } catch (Exception e)
        {
        }
        // A null, empty or failed name lookup falls back to the device's Bluetooth address, so
        // every entry has some label.
        if (name == null || name.length() == 0)
        {
            name = dev.getBluetoothAddress();
        }
        synchronized (this)
        {
            // Both adds happen under one lock, keeping the two lists the same length.
            devices.addElement(dev);
            names.addElement(name);
        }
    }

    /**
     * Runs whether the inquiry finished, was cancelled or failed; type is not examined.
     */
    public synchronized void inquiryCompleted(int type)
    {
        // deviceCount first: the game reads it once the bit is clear
        deviceCount = names.size();
        status &= ~INQUIRY;
        notifyAll();
    }

    /**
     * Returns the published count, not names.size(), so a list screen shows nothing until
     * inquiryCompleted() has run.
     */
    public int getCount()
    {
        return deviceCount;
    }

    /**
     * Throws if i is outside the list; names survive release(), so the list screen keeps working
     * after it.
     */
    public String getName(int i)
    {
        return (String) names.elementAt(i);
    }

    /**
     * release() empties devices but not names, so after it an index valid for getName() throws
     * here.
     */
    public RemoteDevice deviceAt(int i)
    {
        return (RemoteDevice) devices.elementAt(i);
    }

    /**
     * Hosts (server) or dials dev. Returns false when the attempt cannot start; the outcome comes
     * later through status and dialFailed().
     */
    public synchronized boolean connect(boolean server, RemoteDevice dev)
    {
        // Every thread started below keeps this value and compares it with gen under the lock; a
        // later connect() or stop() makes it stale.
        final int attempt = ++gen;
        failed = false;
        if (server)
        {
            final StreamConnectionNotifier n;
            // With no Bluetooth localDevice is null, the call below throws NullPointerException,
            // and connect() returns false through the catch.
            try
            {
                ((LocalDevice) localDevice).setDiscoverable(DiscoveryAgent.GIAC);
                // A btspp URL on localhost opens an RFCOMM server notifier registered under the
                // SERVICE UUID.
                n = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE);
            } catch (Exception e)
            {
                return false;
            }
            notifier = n;
            status = LISTENING;
            // The link's threads are named, so that they are told apart from the game's Workers
            new Thread("link accept")
            {
                public void run()
                {
                    accept(attempt, n);
                }
            }.start();
            return true;
        }
        // By now gen is already bumped and failed cleared, so even this refusal cancels any
        // earlier attempt.
        if (dev == null)
        {
            return false;
        }
        final RemoteDevice d = dev;
        status = SEARCHING;
        new Thread("link dial")
        {
            public void run()
            {
                dial(attempt, d);
            }
        }.start();
        return true;
    }

    /**
     * acceptAndOpen() blocks until a client arrives or the notifier is closed; a close from stop()
     * ends it with an IOException that the gen check then ignores.
     */
    private void accept(int attempt, StreamConnectionNotifier n)
    {
        try
        {
            StreamConnection s = n.acceptAndOpen();
            // One opponent: a third device dialling now is refused
            close(null, null, null, n);
            attach(attempt, s);
        } catch (IOException e)
        {
            synchronized (this)
            {
                if (attempt == gen)
                {
                    // The game takes a dead server as fatal
                    status = 0;
                }
            }
        }
    }

    /**
     * The lock is held while the search starts and while waiting, but wait() releases it so the
     * search callbacks can run.
     */
    private void dial(int attempt, RemoteDevice dev)
    {
        String u;
        try
        {
            synchronized (this)
            {
                url = null;
                // Null attribute ids ask for the default attributes; the search matches one UUID
                // on this one device only.
                searchId = agent.searchServices(null, new UUID[] {new UUID(SERVICE, false)}, dev, this);
                // Ends when serviceSearchCompleted() or stop() sets searchId to -1, or when a
                // newer attempt moves gen on.
                while (searchId != -1 && attempt == gen)
                {
                    wait();
                }
                if (attempt != gen)
                {
                    return;
                }
                u = url;
                if (u == null)
                {
                    // The device does not host the game
                    failed = true;
                    status = 0;
                    return;
                }
            }
            // Opened outside the lock, since opening the client connection blocks until the link
            // is up or fails.
            attach(attempt, (StreamConnection) Connector.open(u));
        } catch (BluetoothStateException e)
        {
            // A BluetoothStateException means the radio itself failed, which lose() reports as
            // fatal.
            lose(attempt, true);
        } catch (Exception e)
        {
            // Any other failure, including an interrupted wait, counts as a dial to a device that
            // could not be reached.
            lose(attempt, false);
        }
    }

    // A dial that could not finish: deviceCount 0 tells the game that Bluetooth itself is gone
    private synchronized void lose(int attempt, boolean fatal)
    {
        if (attempt == gen)
        {
            if (fatal)
            {
                deviceCount = 0;
            } else
            {
                // Set before status, which the game checks after dialFailed()
                failed = true;
            }
            status = 0;
        }
    }

    /**
     * Not synchronized; it keeps the first record's URL and ignores later records, and false means
     * this side does not insist on being master.
     */
    public void servicesDiscovered(int id, ServiceRecord[] records)
    {
        if (url == null && records.length > 0)
        {
            url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
    }

    /**
     * The result code is ignored: whether the game was found is read from url. A completion for an
     * older, cancelled search does not match searchId.
     */
    public synchronized void serviceSearchCompleted(int id, int code)
    {
        if (id == searchId)
        {
            searchId = -1;
            notifyAll();
        }
    }

    /**
     * The streams are opened before the lock is taken, because opening them can block.
     */
    private void attach(final int attempt, StreamConnection s) throws IOException
    {
        final DataInputStream i = s.openDataInputStream();
        OutputStream o = s.openOutputStream();
        synchronized (this)
        {
            // A connect() or stop() that ran while the streams were opening owns the link now, so
            // this connection is closed and dropped.
            if (attempt != gen)
            {
                // Cancelled meanwhile
                close(i, o, s, null);
                return;
            }
            stream = s;
            in = i;
            out = o;
            // Emptied so that frames queued on an earlier link never reach this match.
            control.removeAllElements();
            data.removeAllElements();
            firstPacket = true;
            status = CONNECTED;
        }
        new Thread("link reader")
        {
            public void run()
            {
                read(attempt, i);
            }
        }.start();
    }

    // Sorts the peer's frames into the two queues until the stream ends
    private void read(int attempt, DataInputStream i)
    {
        try
        {
            while (true)
            {
                // Each frame is one kind byte, a big-endian unsigned 16-bit length and that many
                // payload bytes: kind 2 with length bytes 0x00 0x05 carries five data bytes.
                int kind = i.readUnsignedByte();
                // A length of 0 gives an empty array, which is still queued.
                byte[] b = new byte[i.readUnsignedShort()];
                i.readFully(b);
                synchronized (this)
                {
                    // A reader left over from a stopped link exits without queueing anything.
                    if (attempt != gen)
                    {
                        return;
                    }
                    (kind == DATA ? data : control).addElement(b);
                    // Wakes exchange() waiting for a data packet.
                    notifyAll();
                }
            }
        } catch (IOException e)
        {
            synchronized (this)
            {
                // After our own stop() the loss is not news
                if (attempt == gen)
                {
                    status = 0;
                    notifyAll();
                }
            }
        }
    }

    /**
     * Reads status without the lock; the agent's inquiryCompleted() callback is what clears the
     * bit afterwards.
     */
    public void stopInquiry()
    {
        if ((status & INQUIRY) != 0)
        {
            agent.cancelInquiry(this);
        }
    }

    public synchronized void release()
    {
        // The names and deviceCount stay for the list screen
        devices.removeAllElements();
    }

    public boolean dialFailed()
    {
        return failed;
    }

    /**
     * Works in two locked phases so that agent cancellations run unlocked, and closes the streams
     * only after all fields are cleared.
     */
    public void stop()
    {
        boolean inquiry;
        int id;
        synchronized (this)
        {
            // Invalidates every thread of the current attempt before anything is cancelled.
            gen++;
            inquiry = (status & INQUIRY) != 0;
            id = searchId;
            searchId = -1;
            // Wakes dial() from its search wait and exchange() from its packet wait; both then see
            // the changed gen or status.
            notifyAll();
        }
        // Unlocked, since the agent may call this listener back before it returns
        if (inquiry)
        {
            agent.cancelInquiry(this);
        }
        if (id != -1)
        {
            agent.cancelServiceSearch(id);
        }
        StreamConnectionNotifier n;
        StreamConnection s;
        DataInputStream i;
        OutputStream o;
        synchronized (this)
        {
            // start() may follow at once, and a second inquiry is refused until this one ends
            long end = System.currentTimeMillis() + WAIT;
            long left;
            // Waits for inquiryCompleted() to clear the bit, at most WAIT ms; after a timeout
            // status is forced to 0 regardless.
            while ((status & INQUIRY) != 0 && (left = end - System.currentTimeMillis()) > 0)
            {
                try
                {
                    wait(left);
                } catch (InterruptedException e)
                {
                    break;
                }
            }
            status = 0;
            n = notifier;
            s = stream;
            i = in;
            o = out;
            // With out null, write() returns false at once, and a write already under way sees o
            // != out and reports nothing.
            notifier = null;
            stream = null;
            in = null;
            out = null;
            notifyAll();
        }
        // Closing the stream is what tells the peer
        close(i, o, s, n);
    }

    /**
     * Streams first, then the connection, then the notifier; null arguments are skipped, so
     * callers pass only what they hold.
     */
    private static void close(DataInputStream i, OutputStream o, StreamConnection s, StreamConnectionNotifier n)
    {
        try
        {
            if (i != null)
            {
                i.close();
            }
            if (o != null)
            {
                o.close();
            }
            if (s != null)
            {
                s.close();
            }
            if (n != null)
            {
                n.close();
            }
        } catch (IOException e)
        {
        }
    }

    /**
     * stop() runs first so that no thread of the old attempt refills the lists or queues cleared
     * here.
     */
    public void reset()
    {
        stop();
        synchronized (this)
        {
            devices.removeAllElements();
            names.removeAllElements();
            deviceCount = 0;
            failed = false;
            control.removeAllElements();
            data.removeAllElements();
            state = 0;
            pending = 0;
        }
    }

    /**
     * Sends the first n bytes of b as a control frame; nothing is reported when the link is down.
     */
    public void send(byte[] b, int n)
    {
        write(CONTROL, b, n);
    }

    /**
     * Never waits: null means no control frame is queued; frames come out in the order they
     * arrived.
     */
    public synchronized byte[] receive()
    {
        if (control.isEmpty())
        {
            return null;
        }
        byte[] b = (byte[]) control.elementAt(0);
        control.removeElementAt(0);
        return b;
    }

    /** Sends this tick's packet and waits for the peer's; null when the link is lost or slow. */
    public byte[] exchange(byte[] mine)
    {
        // A failed write has already cleared status and woken waiters, so there is no reply to
        // wait for.
        if (!write(DATA, mine, mine.length))
        {
            return null;
        }
        synchronized (this)
        {
            // The deadline is fixed once, so spurious or unrelated wakeups only shorten the
            // remaining wait.
            long end = System.currentTimeMillis() + (firstPacket ? FIRST_WAIT : WAIT);
            long left;
            // Cleared even if this wait times out, so every later call gets only WAIT.
            firstPacket = false;
            while (data.isEmpty())
            {
                // Checked again on every wakeup: the reader, write() and stop() all clear status
                // and notify when the link ends.
                if ((status & CONNECTED) == 0 || (left = end - System.currentTimeMillis()) <= 0)
                {
                    return null;
                }
                try
                {
                    wait(left);
                } catch (InterruptedException e)
                {
                    return null;
                }
            }
            byte[] b = (byte[]) data.elementAt(0);
            data.removeElementAt(0);
            return b;
        }
    }

    /**
     * Unsynchronized; n must fit in 16 bits, because only its low 16 bits are sent as the length.
     */
    private boolean write(int kind, byte[] b, int n)
    {
        // A local copy, so that a concurrent stop() nulling out cannot change the stream in the
        // middle of this call.
        OutputStream o = out;
        if (o == null)
        {
            return false;
        }
        // Built whole so that the frame leaves in one write
        byte[] f = new byte[n + 3];
        // For n = 300 (0x012C) the header is kind, 0x01, 0x2C, followed by the 300 payload bytes.
        f[0] = (byte) kind;
        f[1] = (byte) (n >> 8);
        f[2] = (byte) n;
        System.arraycopy(b, 0, f, 3, n);
        try
        {
            o.write(f);
            o.flush();
            return true;
        } catch (IOException e)
        {
            // Only a failure on the current stream counts; the comparison with out ignores a
            // stream that stop() or a newer link has already replaced.
            synchronized (this)
            {
                // The peer is gone, as when the reader meets the end of the stream
                if (o == out)
                {
                    status = 0;
                    notifyAll();
                }
            }
            return false;
        }
    }
}
