/*
 * Draws every screen on one full-screen Canvas and turns key events into public fields that the
 * game polls. Menu pages are built by the GameTask through startScreen() or setMenuMode() followed
 * by addItem, addText, addFormatted, setMessage and the soft-key setters; paint() then lays them
 * out with the cursor taken from task.menuCursor. During a match paint() reads positions, frames,
 * scores and timers straight from task.board and other task fields, converts 1/32-pixel
 * coordinates to screen pixels against the camera origin, and draws the pitch, depth-sorted
 * players and the HUD. initMetrics() must run before pages are painted, since it creates the fonts
 * and loads the text table, and loadPictures() prebuilds the player sprites.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Canvas: the pages the GameTask builds, and the match picture it draws from the task.
 */
public class GameView extends Canvas
{
    // Spare text ids that only the view uses
    private static final short TEXT_GOAL = 131;
    /**
     * These ids index the same text table as the game's own ids; getText() turns any id outside
     * the table into an empty string.
     */
    private static final short TEXT_HALF_TIME = 132;
    private static final short TEXT_FOUL = 133;
    private static final short TEXT_GOALS = 136;
    private static final short TEXT_POINTS = 137;
    private static final short TEXT_TITLE = 139;
    // The result page's heading doubles as the full-time banner
    private static final short TEXT_FULL_TIME = 85;
    // The only match event the game sends to showEvent
    static final int EVENT_FOUL = 2;
    /**
     * A foul notice stays on screen this many ms after showEvent().
     */
    private static final int NOTICE_MS = 1500;
    // A team's kit comes from its id, so that the team lists and the match agree
    private static final int[] SHIRTS = {0xd02020, 0x2050d0, 0xf0f0f0, 0xf0c000, 0x202020, 0x8030b0, 0xf07000,
            0x30b0e0};
    /**
     * Indexed by team / 8 % 3, while shirts use team % 8: team 10 wears SHIRTS[2] with SHORTS[1].
     */
    private static final int[] SHORTS = {0xffffff, 0x202020, 0x1838a0};
    // Keepers wear colours that no outfield kit uses
    private static final int[] KEEPERS = {0x50e0a0, 0xff80c0};
    /**
     * Fixed colours shared by every team's sprites.
     */
    private static final int SKIN = 0xf0c090;
    private static final int HAIR = 0x402010;
    private static final int BOOTS = 0x302018;
    private static final int LINE = 0xf0f0f0;
    /**
     * Indexed by layout, so layouts must stay within 0..2.
     */
    private static final int[] BACKGROUNDS = {0x0b4f1e, 0x102850, 0x301850};
    // Directions 0..7 run clockwise from up; these are their screen steps
    private static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1};
    // Sprite size and the feet's place in it
    private static final int SPRITE_W = 12;
    /**
     * Sprites are drawn with the feet at the bottom centre, (SPRITE_W / 2, SPRITE_H).
     */
    private static final int SPRITE_H = 19;
    // Sprite pixels of this colour become transparent
    private static final int TRANSPARENT = 0xff00ff;

    /**
     * May stay null for a while; paint() draws only a plain background until it is set.
     */
    GameTask task;
    public boolean muted;
    /**
     * When the page has a header, entry 0 is its title and the choices start at 1.
     */
    public Vector pageEntries = new Vector();
    public int keyCode;
    /**
     * Only set here; nothing in this class ever clears keyPending or splashSkipped.
     */
    public boolean keyPending;
    public boolean keyHeld;
    /**
     * While in a match, true draws the overlay page on top of the match picture.
     */
    public boolean paused;
    public int delay;
    public int pausePage;
    /**
     * Set by a key press only while allowConfirm is true, and cleared whenever a new page is
     * started.
     */
    public boolean confirmed;
    public boolean allowConfirm = true;
    public int splashSkipped;
    /**
     * Horizontal offsets in 3-pixel units; each splash paint moves them 3 toward 0, so -30 arrives
     * after 10 paints.
     */
    public int ballSlide;
    public int titleSlide;
    /**
     * loadPictures() fills indexes 0..95: four kinds of 24 frames each.
     */
    public Image[] sprites = new Image[192];
    public Image[] pieceB = new Image[192];
    public Image[] pieceC = new Image[192];
    public Image[] pieceD = new Image[192];
    public Image[] pieceE = new Image[192];
    public Image[] pieceF = new Image[192];
    public Image[] pieceG = new Image[192];
    public Image[] pieceH = new Image[192];
    public Image[] pieceI = new Image[192];
    public Image[] pieceJ = new Image[192];

    /**
     * Null until initMetrics(); an empty array if the resource could not be read.
     */
    private String[] texts;
    private Font font;
    private Font bold;
    private Font small;
    private Font big;
    /**
     * One list or message line; the soft-key bar is two pixels taller than a line.
     */
    private int lineHeight;
    private int barHeight;
    /**
     * Type 0 pages show the task's cursor on their entries; other types draw no highlight.
     */
    private int pageType;
    private boolean header;
    /**
     * -1 means none, both for the message and for each soft key.
     */
    private short message = -1;
    private short softLeft = -1;
    private short softCentre = -1;
    private short softRight = -1;
    /**
     * Picks the background colour, and layout 2 also reserves 110 px for the placement picture.
     */
    private int layout;
    /**
     * 0 champions, 1 second, 2 third, anything else a ball; -1 after each new page.
     */
    private int placement = -1;
    /**
     * A team id whose kit is drawn in the title band, or -1 for none.
     */
    private int selection = -1;
    /**
     * Set by showGame() and cleared only by startScreen(); setMenuMode() leaves the match picture
     * in place.
     */
    private boolean inGame;
    private boolean menuShown;
    // First entry shown on a list longer than the page
    private int scrollTop;
    /**
     * The last event and the time until which paintMatch() shows it.
     */
    private int notice;
    private long noticeEnd;
    // Players, ball and bottom goal, in drawing order
    private int[] order = new int[24];

    /**
     * Full-screen mode makes getHeight() include the soft-key area, which the view paints itself.
     */
    public GameView()
    {
        setFullScreenMode(true);
    }

    /**
     * Menu pages leave the match, unlike setMenuMode().
     */
    public void startScreen(int type)
    {
        clearPage(type);
        // Every page has a title line except the main menu, whose entries are all choices
        header = task.currentStep != 3;
        inGame = false;
    }

    public void setMenuMode(int type, int header)
    {
        // The in-match overlays are built with this, so the match picture stays
        clearPage(type);
        this.header = header == 1;
    }

    /**
     * Shared reset of every per-page field; layout and inGame are left to their own setters.
     */
    private void clearPage(int type)
    {
        pageType = type;
        pageEntries.removeAllElements();
        message = -1;
        softLeft = -1;
        softCentre = -1;
        softRight = -1;
        placement = -1;
        selection = -1;
        scrollTop = 0;
        confirmed = false;
        menuShown = true;
    }

    public void setLayout(int layout)
    {
        this.layout = layout;
    }

    public void addItem(short textId)
    {
        // An unknown id still takes a line, because the cursor counts entries
        pageEntries.addElement(getText(textId));
    }

    public void addText(String s)
    {
        pageEntries.addElement(s);
    }

    /**
     * Replaces %1 to %4 with args[0] to args[3]: "Round %1" with {"3"} becomes "Round 3". A %
     * followed by any other character, or by a digit with no matching arg, is kept as written.
     */
    public void addFormatted(short textId, String[] args)
    {
        String template = getText(textId);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < template.length(); i++)
        {
            char c = template.charAt(i);
            // Digits above '4', letters and the end of the template all fail the range test below.
            int arg = i + 1 < template.length() ? template.charAt(i + 1) - '1' : -1;
            if (c == '%' && arg >= 0 && arg < 4 && arg < args.length)
            {
                b.append(args[arg]);
                i++;
            } else
            {
                b.append(c);
            }
        }
        pageEntries.addElement(b.toString());
    }

    public void setMessage(short textId)
    {
        message = textId;
    }

    /**
     * Two-key pages never have a centre label.
     */
    public void setSoftKeys(short left, short right)
    {
        softLeft = left;
        softCentre = -1;
        softRight = right;
    }

    // The game passes the label of the left soft key first: on the pause overlay fire resumes
    // (14), the left soft key opens the options (5) and the right one leaves (17)
    public void showMenu(short left, short centre, short right)
    {
        softLeft = left;
        softCentre = centre;
        softRight = right;
        menuShown = true;
    }

    public void setPlacement(int place)
    {
        placement = place;
    }

    public void setSelection(int team)
    {
        selection = team;
    }

    /**
     * A missing table or an out-of-range id gives an empty string, so callers never get null.
     */
    public String getText(short textId)
    {
        if (texts == null || textId < 0 || textId >= texts.length)
        {
            return "";
        }
        return texts[textId];
    }

    public void hideMenu()
    {
        menuShown = false;
    }

    public void showGame()
    {
        inGame = true;
    }

    /**
     * 1 gives the width; every other value gives the height.
     */
    public int getMetric(int which)
    {
        return which == 1 ? getWidth() : getHeight();
    }

    /**
     * The fonts are refetched on each call, but the text table is read only once.
     */
    public void initMetrics()
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        big = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        lineHeight = font.getHeight() + 2;
        barHeight = font.getHeight() + 4;
        if (texts == null)
        {
            texts = loadTexts();
        }
    }

    // Line n of /texts.txt is text n
    private String[] loadTexts()
    {
        // A missing resource makes getResourceAsStream return null; the resulting exception is
        // caught and the table stays empty.
        Vector lines = new Vector();
        try
        {
            // Read a byte at a time and decoded as UTF-8 only once complete, so multi-byte
            // characters are never split.
            InputStream in = getClass().getResourceAsStream("/texts.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1)
            {
                out.write(b);
            }
            in.close();
            String all = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            // The <= lets a final newline produce one last empty line: "a\nb\n" gives "a", "b" and
            // "".
            while (start <= all.length())
            {
                int end = all.indexOf('\n', start);
                if (end < 0)
                {
                    end = all.length();
                }
                String line = all.substring(start, end);
                // Lines ending in CRLF lose the carriage return, so either line ending works.
                if (line.endsWith("\r"))
                {
                    line = line.substring(0, line.length() - 1);
                }
                lines.addElement(line);
                start = end + 1;
            }
        } catch (Exception e)
        {
            // Without the table every text reads as empty; the game still runs
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public int optionCount()
    {
        return pageEntries.size();
    }

    /**
     * Uses the same width, w - 16, as paintMessage() in paintPage(), so the count matches what is
     * drawn; no message gives 0 lines.
     */
    public int messageLineCount()
    {
        return wrap(getText(message), font, getWidth() - 16).size();
    }

    /**
     * The whole lines that fit between the message's top and the soft-key bar.
     */
    public int visibleMessageLines()
    {
        return (pageBottom() - messageTop()) / lineHeight;
    }

    public void vibrate(int ms)
    {
        // The on/off option
        if (task.vibration == 0)
        {
            return;
        }
        try
        {
            Display.getDisplay(MainMidlet.instance).vibrate(ms);
        } catch (Exception e)
        {
        }
    }

    /**
     * Only the event and a deadline are kept; paintMatch() draws the notice only for EVENT_FOUL
     * and only until noticeEnd.
     */
    public void showEvent(int event)
    {
        notice = event;
        noticeEnd = System.currentTimeMillis() + NOTICE_MS;
    }

    public void deselect(int index)
    {
        // The view keeps nothing per index: the match pictures go with clearPictures
    }

    // Worker -1, before each match: one picture per kit, direction and stride phase. The
    // throw-in and keeper poses stay drawn with primitives.
    void loadPictures()
    {
        // kind is side * 2 + keeper, matching the lookup in paintMatch(): side 1 outfield, frame 7
        // is sprites[2 * 24 + 7] = sprites[55].
        for (int kind = 0; kind < 4; kind++)
        {
            int side = kind >> 1;
            boolean keeper = (kind & 1) != 0;
            for (int frame = 0; frame < 24; frame++)
            {
                // A mutable image has no transparency, so it is first filled with the key colour
                // and that colour is cleared afterwards.
                Image image = Image.createImage(SPRITE_W, SPRITE_H);
                Graphics g = image.getGraphics();
                g.setColor(TRANSPARENT);
                g.fillRect(0, 0, SPRITE_W, SPRITE_H);
                // The kit comes from task.board's team ids when this runs, so the pictures fit
                // only the teams set at that moment.
                drawPlayer(g, SPRITE_W / 2, SPRITE_H, shirtOf(side, keeper), shortsOf(side), frame / 3, frame, keeper);
                int[] rgb = new int[SPRITE_W * SPRITE_H];
                image.getRGB(rgb, 0, SPRITE_W, 0, 0, SPRITE_W, SPRITE_H);
                for (int i = 0; i < rgb.length; i++)
                {
                    if ((rgb[i] & 0xffffff) == TRANSPARENT)
                    {
                        rgb[i] = 0;
                    }
                }
                // The true argument keeps the alpha channel, so the cleared pixels show the pitch
                // through.
                sprites[kind * 24 + frame] = Image.createRGBImage(rgb, SPRITE_W, SPRITE_H, true);
            }
        }
    }

    /**
     * Every press is recorded as the held key, even the one that skips the splash.
     */
    protected void keyPressed(int code)
    {
        keyCode = code;
        keyHeld = true;
        // The press that skips the splash must not also act on the main menu
        if (task != null && task.currentStep == 2)
        {
            splashSkipped = 1;
            return;
        }
        keyPending = true;
        if (allowConfirm)
        {
            confirmed = true;
        }
    }

    /**
     * Releasing a key other than the last one pressed leaves keyHeld set.
     */
    protected void keyReleased(int code)
    {
        if (code == keyCode)
        {
            keyHeld = false;
        }
    }

    /**
     * A match takes priority over the splash and the menus; the pause overlay is drawn only while
     * in a match.
     */
    protected void paint(Graphics g)
    {
        // The view is shown before the GameTask exists
        if (task == null)
        {
            g.setColor(BACKGROUNDS[0]);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        if (inGame)
        {
            paintMatch(g);
            if (paused)
            {
                paintOverlay(g);
            }
        } else if (task.currentStep == 2)
        {
            paintSplash(g);
        } else
        {
            paintBackground(g, layout);
            if (menuShown)
            {
                paintPage(g);
            }
        }
    }

    /**
     * Adding 0x081008 lifts each colour channel without a carry: 0x0b4f1e becomes 0x135f26.
     */
    private void paintBackground(Graphics g, int style)
    {
        int w = getWidth();
        int h = getHeight();
        int c = BACKGROUNDS[style];
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        // Broad stripes like mown grass, a shade lighter
        g.setColor(c + 0x081008);
        // 32-pixel light bands every 64 pixels, leaving the base colour in between.
        for (int y = 0; y < h; y += 64)
        {
            g.fillRect(0, y, w, 32);
        }
    }

    // The splash halves slide together from ballSlide and titleSlide to 0
    private void paintSplash(Graphics g)
    {
        // The last layout may be a season-end one; the splash always has the title's
        paintBackground(g, 0);
        int w = getWidth();
        int h = getHeight();
        g.setColor(0x4f9f5e);
        g.drawArc(w / 2 - 60, h / 2 - 60, 120, 120, 0, 360);
        g.drawLine(0, h / 2, w, h / 2);
        // Offsets of 0 put both the ball and the title at the centre; while they are non-zero the
        // halves are still sliding in.
        paintLogo(g, w / 2 + ballSlide * 3, w / 2 + titleSlide * 3, h / 2 - 40);
        // Values that are not multiples of 3 overshoot 0 by the last step and then stay put.
        if (ballSlide < 0)
        {
            ballSlide += 3;
        }
        if (titleSlide > 0)
        {
            titleSlide -= 3;
        }
    }

    // A big ball above the game's title
    private void paintLogo(Graphics g, int ballX, int titleX, int top)
    {
        drawBigBall(g, ballX, top + 26, 24);
        String title = getText(TEXT_TITLE);
        g.setFont(big);
        g.setColor(0x000000);
        // A black copy two pixels down and right gives the title its shadow.
        g.drawString(title, titleX + 2, top + 62, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffe040);
        g.drawString(title, titleX, top + 60, Graphics.TOP | Graphics.HCENTER);
    }

    // A ball of black pentagons: one in the middle, one toward each of its corners
    private void drawBigBall(Graphics g, int x, int y, int r)
    {
        g.setColor(0xffffff);
        g.fillArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
        g.setColor(0x202020);
        // The centre pentagon points up; at r = 24 its radius is 9 and the outer ones sit 18 px
        // out with radius 6.
        fillPentagon(g, x, y, r * 2 / 5, -90);
        for (int k = 0; k < 5; k++)
        {
            double a = Math.toRadians(-90 + 72 * k);
            int px = x + (int) (Math.cos(a) * r * 3 / 4);
            int py = y + (int) (Math.sin(a) * r * 3 / 4);
            g.drawLine(x + (int) (Math.cos(a) * r * 2 / 5), y + (int) (Math.sin(a) * r * 2 / 5), px, py);
            // Turning each outer pentagon 180 degrees from its direction puts one corner toward
            // the centre, where the spoke meets it.
            fillPentagon(g, px, py, r / 4, 90 + 72 * k);
        }
        g.drawArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
    }

    /**
     * A fan of five triangles from the centre; turn is the first corner's angle in degrees,
     * running clockwise because screen y points down.
     */
    private void fillPentagon(Graphics g, int x, int y, int r, int turn)
    {
        for (int k = 0; k < 5; k++)
        {
            double a = Math.toRadians(turn + 72 * k);
            double b = Math.toRadians(turn + 72 * k + 72);
            g.fillTriangle(x, y, x + (int) (Math.cos(a) * r), y + (int) (Math.sin(a) * r), x + (int) (Math.cos(b) * r),
                    y + (int) (Math.sin(b) * r));
        }
    }

    private int bandHeight()
    {
        return bold.getHeight() + 10;
    }

    /**
     * Keeps a 4-pixel gap above the soft-key bar.
     */
    private int pageBottom()
    {
        return getHeight() - barHeight - 4;
    }

    // Where the page's list starts: under the title band, or under the logo on the main menu
    private int entriesTop()
    {
        if (header)
        {
            return bandHeight() + 6;
        }
        // 120 leaves room for the logo drawn from y 20 on the main menu.
        return task.currentStep == 3 ? 120 : 10;
    }

    // The message follows all entries (and the placement picture)
    private int messageTop()
    {
        int first = header ? 1 : 0;
        // Only the choices count here, not the title; layout 2 adds the same 110 px that
        // paintPage() reserves for the placement picture.
        int y = entriesTop() + (pageEntries.size() - first) * lineHeight + 6;
        if (layout == 2)
        {
            y += 110;
        }
        return y;
    }

    private void paintPage(Graphics g)
    {
        int w = getWidth();
        int count = pageEntries.size();
        int first = 0;
        if (header)
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, w, bandHeight());
            g.setColor(0xffe040);
            g.fillRect(0, bandHeight() - 2, w, 2);
            g.setFont(bold);
            g.setColor(0xffffff);
            // The title is entry 0, cut to fit the band.
            g.drawString(fit((String) pageEntries.elementAt(0), bold, w - 8), w / 2, 5, Graphics.TOP | Graphics.HCENTER);
            first = 1;
            // The kit reads the team id the same way as shirtOf() and shortsOf(), minus the clash
            // rule.
            if (selection >= 0)
            {
                // The team under the cursor: its kit
                drawKit(g, w - 20, 5, SHIRTS[selection % 8], SHORTS[selection / 8 % 3]);
            }
        } else if (task.currentStep == 3)
        {
            paintLogo(g, w / 2, w / 2, 20);
        }
        int y = entriesTop();
        // The league table page draws its rows from task data instead of pageEntries.
        if (task.currentStep == 18)
        {
            paintTable(g, y);
        } else
        {
            if (layout == 2)
            {
                paintPlacement(g, w / 2, y + 50);
                y += 110;
            }
            // Lists are scrolled only on pages without a message
            int rows = message == -1 ? (pageBottom() - y) / lineHeight : count - first;
            // With a message every entry is drawn and none is highlighted; only cursor pages
            // without one scroll.
            int cursor = pageType == 0 && message == -1 ? task.menuCursor : -1;
            // scrollTop follows the cursor: with rows 5, first 1 and cursor 7 at scrollTop 0 it
            // becomes 7 - 1 - 5 + 1 = 2, showing entries 3 to 7. It persists between paints until
            // clearPage().
            if (cursor >= first)
            {
                if (cursor < first + scrollTop)
                {
                    scrollTop = cursor - first;
                }
                if (cursor >= first + scrollTop + rows)
                {
                    scrollTop = cursor - first - rows + 1;
                }
            }
            // Never past the last entry, so a short list simply ends early.
            int last = Math.min(count, first + scrollTop + rows);
            paintEntries(g, first + scrollTop, last, cursor, 8, y, w - 16);
            // The triangles mark that entries lie above or below the shown rows.
            if (scrollTop > 0)
            {
                g.setColor(0xffe040);
                g.fillTriangle(w - 10, y - 4, w - 14, y + 2, w - 6, y + 2);
            }
            if (last < count)
            {
                int by = y + rows * lineHeight;
                g.setColor(0xffe040);
                g.fillTriangle(w - 10, by + 2, w - 14, by - 4, w - 6, by - 4);
            }
        }
        if (message != -1)
        {
            // The help page scrolls its text by the cursor; dialogs keep theirs at the top
            int start = pageType == 0 ? task.menuCursor : 0;
            // The message starts at its own computed top, under all entries, not at the scrolled
            // list's end.
            paintMessage(g, start, 8, messageTop(), w - 16, pageBottom());
        }
        paintSoftKeys(g);
    }

    // Entries from..to-1, one line each from y, the cursor's entry highlighted
    private void paintEntries(Graphics g, int from, int to, int cursor, int x, int y, int width)
    {
        for (int i = from; i < to; i++)
        {
            String s = (String) pageEntries.elementAt(i);
            // Long lines, such as round results, fall back to the small font
            Font f = font.stringWidth(s) <= width ? font : small;
            // The highlighted row is a yellow rounded bar with black text; the others are white.
            if (i == cursor)
            {
                g.setColor(0xffe040);
                g.fillRoundRect(x, y, width, lineHeight, 8, 8);
                g.setColor(0x000000);
            } else
            {
                g.setColor(0xffffff);
            }
            g.setFont(f);
            // The text is centred in the row both across and down.
            g.drawString(fit(s, f, width - 4), x + width / 2, y + (lineHeight - f.getHeight()) / 2 + 1,
                    Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
    }

    private void paintMessage(Graphics g, int start, int x, int y, int width, int bottom)
    {
        Vector lines = wrap(getText(message), font, width);
        g.setFont(font);
        g.setColor(0xffffff);
        // Drawing stops at the first line that would cross bottom; lines before start are skipped.
        for (int i = start; i < lines.size() && y + lineHeight <= bottom; i++)
        {
            g.drawString((String) lines.elementAt(i), x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
    }

    private void paintSoftKeys(Graphics g)
    {
        int w = getWidth();
        int y = getHeight() - barHeight;
        g.setColor(0x000000);
        g.fillRect(0, y, w, barHeight);
        g.setFont(font);
        g.setColor(0xffffff);
        y += 2;
        if (softLeft != -1)
        {
            g.drawString(getText(softLeft), 4, y, Graphics.TOP | Graphics.LEFT);
        }
        if (softCentre != -1)
        {
            g.drawString(getText(softCentre), w / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (softRight != -1)
        {
            g.drawString(getText(softRight), w - 4, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // Step 18: GameTask adds only the title, so the rows come from the league data. Rank r holds
    // slot board[474 + r]; a slot's team is board[408 + slot], its points board[442 + 2 slot],
    // goals for board[443 + 2 slot] and goals against goalsConceded[slot].
    private void paintTable(Graphics g, int y)
    {
        // The goals column ends 52 px from the right edge and the points column 12 px from it,
        // matching the row values below.
        int w = getWidth();
        int[] board = task.board;
        g.setFont(small);
        g.setColor(0xc0c0c0);
        g.drawString(getText(TEXT_GOALS), w - 52, y, Graphics.TOP | Graphics.RIGHT);
        g.drawString(getText(TEXT_POINTS), w - 12, y, Graphics.TOP | Graphics.RIGHT);
        y += small.getHeight() + 2;
        g.setFont(font);
        for (int r = 0; r < 8; r++)
        {
            // Rows follow the rank order in board[474..481]; slot indexes the per-team stats and
            // team the name.
            int slot = board[474 + r];
            int team = board[408 + slot];
            // The cursor highlight takes precedence over the own-team colour.
            if (r == task.menuCursor)
            {
                g.setColor(0xffe040);
                g.fillRoundRect(4, y, w - 8, lineHeight, 8, 8);
                g.setColor(0x000000);
            } else if (team == board[406])
            {
                // The player's own team
                g.setColor(0xffe040);
            } else
            {
                g.setColor(0xffffff);
            }
            int ty = y + 1;
            g.drawString((r + 1) + ".", 24, ty, Graphics.TOP | Graphics.RIGHT);
            // w - 128 keeps the name clear of the two number columns.
            String name = fit(getText(GameTask.teamTextId(team)), font, w - 128);
            g.drawString(name, 30, ty, Graphics.TOP | Graphics.LEFT);
            // Goals are shown as for:against.
            g.drawString(board[443 + 2 * slot] + ":" + task.goalsConceded[slot], w - 52, ty, Graphics.TOP | Graphics.RIGHT);
            g.drawString(String.valueOf(board[442 + 2 * slot]), w - 12, ty, Graphics.TOP | Graphics.RIGHT);
            y += lineHeight;
        }
    }

    // Season end: a cup for the champions, a medal for second and third, a ball for the rest
    private void paintPlacement(Graphics g, int x, int y)
    {
        // The cup is a half-disc bowl on a rectangle with a stem, base and three-pixel-thick
        // handles, and a light stripe as its shine.
        if (placement == 0)
        {
            g.setColor(0xf0c020);
            g.fillArc(x - 26, y - 46, 52, 50, 180, 180);
            g.fillRect(x - 26, y - 40, 52, 19);
            g.fillRect(x - 4, y, 8, 18);
            g.fillRect(x - 18, y + 18, 36, 8);
            for (int k = 0; k < 3; k++)
            {
                g.drawArc(x - 38 + k, y - 36 + k, 20 - 2 * k, 20 - 2 * k, 90, 180);
                g.drawArc(x + 18 + k, y - 36 + k, 20 - 2 * k, 20 - 2 * k, 270, 180);
            }
            g.setColor(0xfff080);
            g.fillRect(x - 16, y - 34, 5, 22);
        } else if (placement == 1 || placement == 2)
        {
            g.setColor(0xc01818);
            g.fillTriangle(x - 20, y - 50, x - 6, y - 50, x + 6, y - 10);
            g.setColor(0x1838a0);
            g.fillTriangle(x + 20, y - 50, x + 6, y - 50, x - 6, y - 10);
            // Silver for second place, bronze for third; the number drawn on it is placement + 1.
            g.setColor(placement == 1 ? 0xc8c8d0 : 0xc07830);
            g.fillArc(x - 24, y - 18, 48, 48, 0, 360);
            g.setColor(0x000000);
            g.setFont(big);
            g.drawString(String.valueOf(placement + 1), x, y + 6 - big.getHeight() / 2,
                    Graphics.TOP | Graphics.HCENTER);
        } else
        {
            drawBigBall(g, x, y, 28);
        }
    }

    // A small shirt and shorts in a team's colours
    private void drawKit(Graphics g, int x, int y, int shirt, int shorts)
    {
        g.setColor(shirt);
        g.fillRect(x, y, 12, 9);
        g.fillRect(x - 3, y, 18, 4);
        g.setColor(shorts);
        g.fillRect(x + 1, y + 9, 10, 5);
    }

    // The in-match pause, options and quit pages, in a box over the match
    private void paintOverlay(Graphics g)
    {
        // The box is 40 px narrower than the screen and sized to its content, then centred in the
        // space above the soft-key bar.
        int w = getWidth();
        int count = pageEntries.size();
        int first = header ? 1 : 0;
        Vector lines = wrap(getText(message), font, w - 56);
        // 12 px padding, the title band if any, then one line per choice and per message line.
        int height = 12 + (first == 1 ? bandHeight() : 0) + (count - first + lines.size()) * lineHeight;
        int x = 20;
        int y = (getHeight() - barHeight - height) / 2;
        g.setColor(0x102850);
        g.fillRect(x, y, w - 40, height);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 41, height - 1);
        if (first == 1)
        {
            g.setFont(bold);
            g.drawString((String) pageEntries.elementAt(0), w / 2, y + 5, Graphics.TOP | Graphics.HCENTER);
            y += bandHeight();
            g.setColor(0xffe040);
            g.fillRect(x + 8, y - 4, w - 56, 1);
        }
        y += 6;
        // Overlay entries use the same highlight as menu pages, indented 8 px inside the box.
        paintEntries(g, first, count, pageType == 0 ? task.menuCursor : -1, x + 8, y, w - 56);
        y += (count - first) * lineHeight;
        g.setFont(font);
        g.setColor(0xffffff);
        for (int i = 0; i < lines.size(); i++)
        {
            g.drawString((String) lines.elementAt(i), x + 8, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        paintSoftKeys(g);
    }

    /**
     * Board coordinates are in 1/32 pixel, so >> 5 gives pixels, then the camera origin (originX,
     * originY) is subtracted.
     */
    private void paintMatch(Graphics g)
    {
        int[] board = task.board;
        int ox = task.originX;
        int oy = task.originY;
        // Entity i has its x at board[i] and its y at board[i + 32].
        paintPitch(g, ox, oy);
        // The ground layer: the ball's shadow and the ring under the controlled player
        int sx = (board[23] >> 5) - ox;
        int sy = (board[55] >> 5) - oy;
        g.setColor(0x185818);
        g.fillArc(sx - 3, sy - 2, 7, 4, 0, 360);
        // A negative board[22] draws no ring; entity 22's position is only used for this ring and
        // is left out of the sorted drawing.
        if (board[22] >= 0)
        {
            g.setColor(0xffe040);
            g.drawArc((board[22] >> 5) - ox - 7, (board[54] >> 5) - oy - 3, 14, 6, 0, 360);
        }
        // Players, ball and bottom goal from back to front
        int n = 0;
        // Insertion sort by ground y, so entities lower on the screen are drawn later and overlap
        // those behind; equal y keeps index order. Entities 22 and 24 are skipped, leaving 24 in
        // order.
        for (int i = 0; i < 26; i++)
        {
            if (i == 22 || i == 24)
            {
                continue;
            }
            int j = n++;
            while (j > 0 && board[order[j - 1] + 32] > board[i + 32])
            {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = i;
        }
        for (int k = 0; k < n; k++)
        {
            int i = order[k];
            int x = (board[i] >> 5) - ox;
            int y = (board[i + 32] >> 5) - oy;
            if (i == 23)
            {
                // The ball's frame comes from the same frame table as the players, board[23 +
                // 288], and ballHeight lifts it above its shadow.
                drawBall(g, x, y - (task.ballHeight >> 5), board[311]);
            } else if (i == 25)
            {
                // Entity 25 never moves: the bottom goal, its posts at x 123 and 143
                drawGoal(g, 123 - ox, 314 - oy, 12, 6);
            } else
            {
                // Entities 0..10 are side 0 and 11..21 side 1, each with its keeper first.
                int side = i / 11;
                boolean keeper = i % 11 == 0;
                int frame = board[i + 288];
                // Frames from 24 on, or sprites not yet built, fall back to drawing with
                // primitives.
                Image image = frame < 24 ? sprites[(side * 2 + (keeper ? 1 : 0)) * 24 + frame] : null;
                if (image != null)
                {
                    g.drawImage(image, x - SPRITE_W / 2, y - SPRITE_H, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    // For these frames the direction comes from board[i + 224].
                    drawPlayer(g, x, y, shirtOf(side, keeper), shortsOf(side), board[i + 224], frame, keeper);
                }
            }
        }
        paintBanner(g);
        paintHud(g);
        paintAim(g, ox, oy);
        // The notice is read every paint and simply stops being drawn once its time has passed.
        if (notice == EVENT_FOUL && System.currentTimeMillis() < noticeEnd)
        {
            paintBox(g, getText(TEXT_FOUL), getWidth() / 2, getHeight() - 70, 0x000000);
        }
    }

    private void paintPitch(Graphics g, int ox, int oy)
    {
        // Pitch markings are fixed pixel coordinates from the camera origin; the field spans x
        // 24..242 and y 40..314.
        int w = getWidth();
        int h = getHeight();
        // Stripes every 24 px of the pitch, so they move with the camera
        for (int y = -(oy % 48); y < h; y += 48)
        {
            g.setColor(0x2f8f2f);
            g.fillRect(0, y, w, 24);
            g.setColor(0x38a038);
            g.fillRect(0, y + 24, w, 24);
        }
        // The top goal's net reaches 18 px up, behind its line.
        drawGoal(g, 123 - ox, 40 - oy, 12, -18);
        g.setColor(LINE);
        g.drawRect(24 - ox, 40 - oy, 218, 274);
        // Halfway line at y 177; the centre circle below has radius 20 around (133, 177).
        g.drawLine(24 - ox, 177 - oy, 242 - ox, 177 - oy);
        g.drawArc(113 - ox, 157 - oy, 40, 40, 0, 360);
        g.fillRect(132 - ox, 176 - oy, 3, 3);
        g.drawRect(63 - ox, 40 - oy, 140, 42);
        g.drawRect(63 - ox, 272 - oy, 140, 42);
        g.drawRect(101 - ox, 40 - oy, 64, 14);
        g.drawRect(101 - ox, 300 - oy, 64, 14);
        g.fillRect(132 - ox, 68 - oy, 3, 3);
        g.fillRect(132 - ox, 284 - oy, 3, 3);
        // The arcs outside the penalty areas, 25 px round the spots
        g.drawArc(108 - ox, 44 - oy, 50, 50, 211, 118);
        g.drawArc(108 - ox, 260 - oy, 50, 50, 31, 118);
        // The four corner arcs have radius 4, each facing into the field.
        g.drawArc(20 - ox, 36 - oy, 8, 8, 270, 90);
        g.drawArc(238 - ox, 36 - oy, 8, 8, 180, 90);
        g.drawArc(20 - ox, 310 - oy, 8, 8, 0, 90);
        g.drawArc(238 - ox, 310 - oy, 8, 8, 90, 90);
    }

    // A goal on the line at (x, lineY), 20 px wide, posts standing up the screen by height. The
    // net reaches depth behind the line: up for the top goal, down for the bottom one.
    private void drawGoal(Graphics g, int x, int lineY, int height, int depth)
    {
        int top = Math.min(lineY - height, lineY + depth);
        int bottom = Math.max(lineY, lineY + depth);
        g.setColor(0xc8c8c8);
        // The net is a 3-pixel grid across the 20-pixel mouth.
        for (int nx = x; nx <= x + 20; nx += 3)
        {
            g.drawLine(nx, top, nx, bottom);
        }
        for (int ny = top; ny <= bottom; ny += 3)
        {
            g.drawLine(x, ny, x + 20, ny);
        }
        g.setColor(0xffffff);
        // Posts and crossbar are drawn over the net.
        g.fillRect(x - 1, lineY - height, 2, height + 1);
        g.fillRect(x + 20, lineY - height, 2, height + 1);
        g.fillRect(x - 1, lineY - height, 23, 2);
    }

    // The ball above the ground point; frame 0..2 turns its patch while it rolls
    private void drawBall(Graphics g, int x, int y, int frame)
    {
        g.setColor(0xffffff);
        g.fillArc(x - 3, y - 6, 6, 6, 0, 360);
        g.setColor(0x404040);
        g.drawArc(x - 3, y - 6, 6, 6, 0, 360);
        g.setColor(0x000000);
        // Frames shift the patch right by one pixel each and lift it on odd frames.
        g.fillRect(x - 2 + frame, y - 4 - (frame & 1), 2, 2);
    }

    // One player with his feet at (x, y). Frames 0..23 are 3 * direction + stride phase; from 24
    // on, frame 24 is the throw-in and a keeper's (frame - 24) % 6 is 0 crouch, 1 high catch,
    // 2-3 dive right, 4-5 dive left.
    private void drawPlayer(Graphics g, int x, int y, int shirt, int shorts, int dir, int frame, boolean keeper)
    {
        // Keeper poses apply only to keepers; any other player at 24 or above gets only the frame
        // 24 check below.
        int pose = keeper && frame >= 24 ? (frame - 24) % 6 : -1;
        if (pose >= 2)
        {
            drawDive(g, x, y, shirt, shorts, pose < 4 ? 1 : -1);
            return;
        }
        // Frames 0..23 set direction and stride themselves; later frames keep the dir argument,
        // which must be 0..7 for DX.
        int phase = 0;
        if (frame < 24)
        {
            dir = frame / 3;
            phase = frame % 3;
        }
        g.setColor(BOOTS);
        // The stride raises the left boot in phase 1 and the right boot in phase 2.
        g.fillRect(x - 3, y - 4 - (phase == 1 ? 1 : 0), 2, 4);
        g.fillRect(x + 1, y - 4 - (phase == 2 ? 1 : 0), 2, 4);
        g.setColor(shorts);
        g.fillRect(x - 4, y - 7, 8, 3);
        g.setColor(shirt);
        g.fillRect(x - 4, y - 12, 8, 5);
        // A keeper at frame 24 gets pose 0 and so crouches rather than raising his arms.
        if (pose == 0)
        {
            // Arms spread, ready for the shot
            g.fillRect(x - 8, y - 11, 16, 2);
        } else if (pose == 1 || frame == 24)
        {
            // Arms up: a high catch, or the ball held for a throw-in
            g.fillRect(x - 5, y - 17, 1, 6);
            g.fillRect(x + 4, y - 17, 1, 6);
        } else
        {
            g.fillRect(x - 5, y - 12, 1, 3);
            g.fillRect(x + 4, y - 12, 1, 3);
            g.setColor(SKIN);
            g.fillRect(x - 5, y - 9, 1, 2);
            g.fillRect(x + 4, y - 9, 1, 2);
        }
        // The head turns with the player: hair at the back, face in the direction he faces
        int hx = x - 3 + DX[dir];
        // The head sits one pixel toward the facing side, by DX.
        g.setColor(SKIN);
        g.fillArc(hx, y - 18, 6, 6, 0, 360);
        g.setColor(HAIR);
        // Facing up or diagonally up, the back of the head is seen, so it is all hair.
        if (dir == 7 || dir == 0 || dir == 1)
        {
            g.fillArc(hx, y - 18, 6, 6, 0, 360);
        } else
        {
            // Arc angles run anticlockwise from 3 o'clock; the face looks toward 90 - 45 * dir
            g.fillArc(hx, y - 18, 6, 6, 180 - 45 * dir, 180);
        }
    }

    // A keeper diving flat, head toward facing (1 right, -1 left)
    private void drawDive(Graphics g, int x, int y, int shirt, int shorts, int facing)
    {
        // The body is laid out along x, mirrored by facing: boots, shorts and shirt from the feet
        // toward the head.
        g.setColor(BOOTS);
        fillSpan(g, x - 10 * facing, x - 6 * facing, y - 5, 3);
        g.setColor(shorts);
        fillSpan(g, x - 6 * facing, x - 3 * facing, y - 6, 5);
        g.setColor(shirt);
        fillSpan(g, x - 3 * facing, x + 5 * facing, y - 6, 5);
        fillSpan(g, x + 5 * facing, x + 13 * facing, y - 7, 2);
        g.setColor(SKIN);
        // The head sits at the facing end, past the outstretched arm.
        g.fillArc(facing > 0 ? x + 5 : x - 11, y - 8, 6, 6, 0, 360);
    }

    // A rectangle between x0 and x1 in either order
    private void fillSpan(Graphics g, int x0, int x1, int y, int height)
    {
        // A width of 0 draws nothing.
        g.fillRect(Math.min(x0, x1), y, Math.abs(x1 - x0), height);
    }

    private int shirtOf(int side, boolean keeper)
    {
        if (keeper)
        {
            return KEEPERS[side];
        }
        // board[406 + side] holds each side's team id.
        int team = task.board[406 + side];
        // The second side changes shirts when both teams wear the same colour
        if (side == 1 && team % 8 == task.board[406] % 8)
        {
            // Team 11 against team 3 clashes (both % 8 = 3), so side 1 wears SHIRTS[(11 + 4) % 8]
            // = SHIRTS[7].
            return SHIRTS[(team + 4) % 8];
        }
        return SHIRTS[team % 8];
    }

    /**
     * Shorts have no clash rule.
     */
    private int shortsOf(int side)
    {
        return SHORTS[task.board[406 + side] / 8 % 3];
    }

    // The goal, half-time and full-time banner: it falls from the top, stops at the centre, and
    // is shown only while bannerPhase runs. board[58] is its screen y in 1/32 px.
    private void paintBanner(Graphics g)
    {
        if (task.bannerPhase == 0)
        {
            return;
        }
        // bannerKind 2 is a goal and 1 half time; any other kind shows the full-time text.
        short id = TEXT_FULL_TIME;
        int colour = 0x101010;
        if (task.bannerKind == 2)
        {
            id = TEXT_GOAL;
            colour = 0xc01818;
        } else if (task.bannerKind == 1)
        {
            id = TEXT_HALF_TIME;
            colour = 0x1838a0;
        }
        // A link client never gets board[58], so it is clamped onto the screen, under the score
        int half = big.getHeight() / 2 + 8;
        int top = 2 * (small.getHeight() + 2) + half;
        // Between the two HUD bars plus half a box at the top and half a box from the bottom; x is
        // board[26] in pixels, without the camera origin.
        int y = Math.max(top, Math.min(getHeight() - half, task.board[58] >> 5));
        paintBox(g, getText(id), task.board[26] >> 5, y, colour);
    }

    // A line of large text in a framed box centred at (x, y)
    private void paintBox(Graphics g, String s, int x, int y, int colour)
    {
        // The box is 28 px wider and 12 px taller than the text, with a double white frame.
        int bw = big.stringWidth(s) + 28;
        int bh = big.getHeight() + 12;
        g.setColor(colour);
        g.fillRect(x - bw / 2, y - bh / 2, bw, bh);
        g.setColor(0xffffff);
        g.drawRect(x - bw / 2, y - bh / 2, bw - 1, bh - 1);
        g.drawRect(x - bw / 2 + 2, y - bh / 2 + 2, bw - 5, bh - 5);
        g.setFont(big);
        g.setColor(0xffe040);
        g.drawString(s, x, y - big.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    // Names and score on top, the match clock under it, the kick's power at the bottom
    private void paintHud(Graphics g)
    {
        int w = getWidth();
        int[] board = task.board;
        int bar = small.getHeight() + 2;
        g.setColor(0x000000);
        g.fillRect(0, 0, w, bar);
        g.setFont(small);
        g.setColor(0xffffff);
        String score = board[390] + " - " + board[391];
        g.drawString(score, w / 2, 1, Graphics.TOP | Graphics.HCENTER);
        // Each team name gets half the width left by the score, minus 16 px for the colour patch
        // and margins.
        int room = (w - small.stringWidth(score)) / 2 - 16;
        g.setColor(shirtOf(0, false));
        g.fillRect(2, 3, 4, bar - 6);
        g.setColor(shirtOf(1, false));
        g.fillRect(w - 6, 3, 4, bar - 6);
        g.setColor(0xffffff);
        String name = fit(getText(GameTask.teamTextId(board[406])), small, room);
        g.drawString(name, 9, 1, Graphics.TOP | Graphics.LEFT);
        name = fit(getText(GameTask.teamTextId(board[407])), small, room);
        g.drawString(name, w - 9, 1, Graphics.TOP | Graphics.RIGHT);
        // matchClock is match time in ms: 5,400,000 at 90 minutes
        int seconds = task.matchClock / 1000;
        // Minutes and seconds, each padded to two digits: 2,725,000 ms is 2725 s, shown as 45:25.
        String clock = (seconds / 60 < 10 ? "0" : "") + seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "")
                + seconds % 60;
        int cw = small.stringWidth(clock) + 8;
        g.setColor(0x000000);
        g.fillRect((w - cw) / 2, bar, cw, bar);
        g.setColor(0xffe040);
        g.drawString(clock, w / 2, bar + 1, Graphics.TOP | Graphics.HCENTER);
        if (task.chargeTime > 0)
        {
            // A full charge is 220
            int y = getHeight() - 12;
            g.setColor(0x000000);
            g.fillRect(w / 2 - 32, y - 1, 64, 8);
            g.setColor(0xffe040);
            // The bar fills 60 px at a full charge of 220, so 110 fills 30.
            g.fillRect(w / 2 - 30, y + 1, task.chargeTime * 60 / 220, 4);
        }
    }

    // While a human side takes a restart it aims with left/right: aimAngle[side] in 128ths of a
    // turn, clockwise from up. The taker is the side chooseDirection lets aim.
    private void paintAim(Graphics g, int ox, int oy)
    {
        // Only these restarts are aimed; any other setPiece draws no arrow.
        int side;
        switch (task.setPiece)
        {
            case 2:
                side = task.lastTouchTeam;
                break;
            case 3:
                side = task.throwInTeam;
                break;
            case 4:
                side = task.cornerTeam;
                break;
            case 6:
            case 7:
                side = task.freeKickTeam;
                break;
            default:
                return;
        }
        // In a link match only the local side's aim is known here
        boolean local = task.linkMode ? side == (task.isHost ? 0 : 1) : task.board[400 + side] == 0;
        if (!local)
        {
            return;
        }
        // 2.8125 is 360 / 128 degrees: an angle of 32 is 90 degrees, an arrow pointing right.
        double a = Math.toRadians(task.aimAngle[side] * 2.8125);
        double sin = Math.sin(a);
        double cos = Math.cos(a);
        // The arrow starts 3 px above the ball's ground point.
        int x = (task.board[23] >> 5) - ox;
        int y = (task.board[55] >> 5) - oy - 3;
        // sin for x and minus cos for y make 0 point up and angles turn clockwise; the shaft is 24
        // px long and drawn two pixels thick.
        int tx = x + (int) (sin * 24);
        int ty = y - (int) (cos * 24);
        g.setColor(0xffe040);
        g.drawLine(x, y, tx, ty);
        g.drawLine(x + 1, y, tx + 1, ty);
        // The head: two barbs 150 degrees either side of the shaft
        for (int k = -1; k <= 1; k += 2)
        {
            // Each barb is 7 px long.
            double b = a + k * Math.toRadians(150);
            g.drawLine(tx, ty, tx + (int) (Math.sin(b) * 7), ty - (int) (Math.cos(b) * 7));
        }
    }

    // Cuts a string to the width, with ".." where it was cut
    private String fit(String s, Font f, int width)
    {
        if (f.stringWidth(s) <= width)
        {
            return s;
        }
        // Removes characters from the end until the rest plus ".." fits; if nothing fits, only
        // ".." remains.
        int n = s.length();
        while (n > 0 && f.substringWidth(s, 0, n) + f.stringWidth("..") > width)
        {
            n--;
        }
        return s.substring(0, n) + "..";
    }

    // Word-wraps s to lines no wider than width; a single long word keeps a line of its own
    private Vector wrap(String s, Font f, int width)
    {
        // end holds the last space seen; when the text up to the current space or the end no
        // longer fits, the line closes at end.
        Vector lines = new Vector();
        int n = s.length();
        int start = 0;
        int end = -1;
        for (int i = 0; i <= n; i++)
        {
            // Only spaces and the end of the string are break candidates.
            if (i < n && s.charAt(i) != ' ')
            {
                continue;
            }
            // For "aa bb cc" with room for five characters, the end check finds "aa bb cc" too
            // wide, emits "aa bb" and starts the next line at "cc". Before the first space end is
            // below start, so a long first word is never split.
            if (end >= start && f.substringWidth(s, start, i - start) > width)
            {
                lines.addElement(s.substring(start, end));
                start = end + 1;
            }
            end = i;
        }
        // An empty string yields no lines, which is why pages without a message add no height.
        if (start < n)
        {
            lines.addElement(s.substring(start));
        }
        return lines;
    }
}
