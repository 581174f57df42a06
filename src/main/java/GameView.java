import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Canvas: the pages the GameTask builds, and the match picture it draws from the task.
 */
public class GameView extends Canvas
{
    GameTask task;
    public boolean muted;
    public Vector teamList = new Vector();
    public int keyCode;
    public boolean keyPending;
    public boolean keyHeld;
    public boolean paused;
    public int delay;
    public int subState;
    public boolean confirmed;
    public boolean allowConfirm = true;
    public int waitFlag;
    public int slideStart;
    public int slideEnd;
    public Image[] pieceA = new Image[192];
    public Image[] pieceB = new Image[192];
    public Image[] pieceC = new Image[192];
    public Image[] pieceD = new Image[192];
    public Image[] pieceE = new Image[192];
    public Image[] pieceF = new Image[192];
    public Image[] pieceG = new Image[192];
    public Image[] pieceH = new Image[192];
    public Image[] pieceI = new Image[192];
    public Image[] pieceJ = new Image[192];

    public GameView()
    {
        setFullScreenMode(true);
    }

    public void startScreen(int type) { }
    public void setMenuMode(int type, int header) { }
    public void setLayout(int layout) { }
    public void addItem(short textId) { }
    public void addText(String s) { }
    public void addFormatted(short textId, String[] args) { }
    public void setMessage(short textId) { }
    public void setSoftKeys(short left, short right) { }
    public void showMenu(short centre, short left, short right) { }
    public void setPlacement(int place) { }
    public void setSelection(int team) { }
    public String getText(short textId) { return ""; }
    public void hideMenu() { }
    public void showGame() { }
    public int getMetric(int which) { return which == 1 ? getWidth() : getHeight(); }
    public void initMetrics() { }
    public int optionCount() { return teamList.size(); }
    public int itemCount() { return 0; }
    public int selectedIndex() { return 0; }
    public void vibrate(int ms) { }
    public void showCount(int event) { }
    public void deselect(int index) { }
    void loadPictures() { }

    protected void paint(Graphics g) { }
}
