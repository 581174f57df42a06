import javax.bluetooth.RemoteDevice;

/**
 * The two-player link over JSR-82.
 */
public final class Brain
{
    public Object connection;
    public volatile int status;
    public volatile int state;
    public volatile int pending;
    public volatile int count;

    public void start() { }
    public void stop() { }
    public void reset() { }
    public int getCount() { return 0; }
    public String getName(int i) { return ""; }
    public RemoteDevice itemAt(int i) { return null; }
    public boolean connect(boolean server, RemoteDevice dev) { return false; }
    public void commit() { }
    public void release() { }
    public boolean isLocked() { return false; }
    public void send(byte[] b, int n) { }
    public byte[] receive() { return null; }
    public byte[] exchange(byte[] mine) { return null; }
}
