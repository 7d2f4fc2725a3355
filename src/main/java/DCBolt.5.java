import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCBolt extends DChocMIDlet
{
    private static int startTime = (int)System.currentTimeMillis();
    private static Vector eventQueue = new Vector();
    private static Hashtable imageCache = new Hashtable();
    private static Vector eventQueue2 = new Vector();
    public static int smKeysAndEvents;
    private static int cheatCode;
    private static boolean assetsPrepared;
    // when set, the next background song update is skipped
    private static boolean needsRedraw = false;
    private static boolean[] achievementFlags = new boolean[200];
    private static boolean[] eventFlags = new boolean[4];
    private static int[] achievementStats = new int[9];
    private static Sprite[] achievementSprites;
    private static Sprite previewSprite;
    private static int previousGameState = -2;
    private static int selectedRobot;
    private static int[] achievementProgress;
    private static Sprite[] gameSprites2;
    private static int animProgress;
    private static int[] animVars;
    private static String currentLabel;
    private static int labelOffset;
    public static int smGameState;
    private static int stateTimer;
    private static int stateStep;
    private static Menu[] gameMenus;
    public static Sprite[] smTuningScreenBackground;
    private static Image[] backgroundImages;
    private static Image backgroundImage;
    public static int[] smVar;
    private static Font2 bodyText;
    private static Font2 font;
    private static int playerIndex2;
    private static MenuScreen menuScreen;
    private static DialogScreen dialogScreen;
    public static int smCurrentSong;
    public static int[] smPlayerRobotData;
    public static Menu smTextboxMenu;
    public static int[] smTextboxVar;
    public static int smLoadingProgress;
    private int splashTimer = 0;
    private int splashIndex = 0;
    private Image[] splashImages = new Image[3];
    public static Hashtable globalSettings;

    // picks the background song for the current game state
    private static final void updateBackgroundSong() {
        // The flag is cleared as it is read, so one set skips exactly one song update and the
        // following call picks the song again.
        if (needsRedraw)
        {
            needsRedraw = false;
            return;
        }
        try {
            int song = -1;
            // A song of -1 stops the music. States 11, 39 and 44 keep whatever is already playing,
            // because song then equals smCurrentSong and nothing changes. Any state not listed
            // gets the default song.
            switch (smGameState) {
                case -3:
                case -2:
                case 0:
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 99:
                case 101:
                case 102:
                case 104:
                case 106:
                case 107:
                case 108:
                case 109:
                case 110:
                case 114:
                case 115:
                case 116:
                case 117:
                case 118:
                case 119:
                case 121:
                case 122:
                    break;
                case 11:
                case 39:
                case 44:
                    song = smCurrentSong;
                    break;
                case 12:
                case 40:
                case 43:
                case 65:
                case 73:
                case 74:
                case 75:
                case 76:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                    song = 131072;
                    break;
                default:
                    song = 131074;
                    break;
            }
            // The song is reloaded only when the choice changes. smCurrentSong is updated even
            // with sound off, so turning sound on later does not start a song until the state
            // picks a different one.
            if (song != smCurrentSong) {
                if (Engine.getSoundMode() != 0)
                {
                    playSoundEffect(-1);
                    if (song == -1) {
                        Engine.stopSong();
                    } else {
                        Engine.loadSong(song, -1);
                        Engine.playSong();
                    }
                }
                // If loading or playing throws, this line is skipped, so the next update tries the
                // same song again.
                smCurrentSong = song;
            }
        } catch (Exception ex)
        {
        }
    }

    public final static void playSoundEffect(int soundId)
    {
    }

    private static final void loadSaveData()
    {
        // The defaults are set first, so a missing record leaves sound mode 3, playerIndex2 1 and
        // all event flags false.
        byte[] data = Engine.loadRecord("s");
        Engine.setSoundMode(3);
        playerIndex2 = 1;
        eventFlags = new boolean[4];
        if (data != null) {
            try {
                // The record layout, in order, is: one byte of sound mode, one int, 200
                // achievement booleans, 4 event booleans, one byte per achievementProgress entry
                // and one int per achievementStats entry. The loop over achievementProgress uses
                // its current length, so that array must be allocated before this runs and must
                // keep the same length as the saved data.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                // On an empty record, read returns -1, which is set as the sound mode before
                // readInt throws.
                int soundMode = dis.read();
                Engine.setSoundMode(soundMode);
                playerIndex2 = dis.readInt();
                for (int i = 0; i < 200; i++)
                {
                    achievementFlags[i] = dis.readBoolean();
                }
                for (int i = 0; i < 4; i++)
                {
                    eventFlags[i] = dis.readBoolean();
                }
                for (int i = 0; i < achievementProgress.length; i++)
                {
                    achievementProgress[i] = dis.read();
                }
                for (int i = 0; i < achievementStats.length; i++)
                {
                    achievementStats[i] = dis.readInt();
                }
            } catch (Exception e1) {
            }
        }
    }

    public static final void drawMenuBackground(Graphics g, boolean drawLogo) {
        int height = Engine.getScreenHeight();
        int width = Engine.getScreenWidth();
        drawTuningBackground(g);
        if (drawLogo) {
            // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the screen.
            g.drawImage(backgroundImage, width >> 1, height >> 1, 3);
        }
    }

    // shows each splash image for 50 frames, then moves on to state 0
    private void drawSplash(Graphics g) {
        int width = Engine.getScreenWidth();
        int height = Engine.getScreenHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        if (splashImages[splashIndex] != null) {
            int imageWidth = splashImages[splashIndex].getWidth();
            int imageHeight = splashImages[splashIndex].getHeight();
            // Subtraction binds before the shift, so this centres the image. For example, a 240 px
            // screen and a 200 px image give x 20. Anchor 0 is top-left.
            g.drawImage(splashImages[splashIndex], width - imageWidth >> 1, height - imageHeight >> 1, 0);
        }
        splashTimer++;
        if (splashTimer == 50) {
            splashTimer = 0;
            splashIndex++;
        }
        // After three images of 50 frames each, 150 frames in all, the state leaves -1. That
        // matters because splashImages[3] would be out of range on another call.
        if (splashIndex == 3) {
            changeGameState(0);
            for (int i = 0; i < splashImages.length; i++) {
                // Dropping the references lets the following gc reclaim the splash images.
                if (splashImages[i] != null) {
                    splashImages[i] = null;
                }
            }
            System.gc();
        }
    }

    public static Image CreatImage(String name) {
        Image image = null;
        try {
            // The name gets a leading slash and ".png", so "logo" loads "/logo.png". On
            // IOException the method returns null, and callers must handle that.
            image = Image.createImage("/" + name + ".png");
        } catch (IOException e1) {
            e1.printStackTrace();
            System.out.println("creat image is err");
        }
        return image;
    }

    public final void doDraw(Graphics g) {
        int width = Engine.getScreenWidth();
        int height = Engine.getScreenHeight();
        // While smLoadingProgress is 0 to 100, only the load bar is drawn, and nothing is drawn at
        // 0. This early return also skips the clearing of smVar[8] at the end.
        if (smLoadingProgress < 101) {
            if (smLoadingProgress > 0) {
                drawMenuBackground(g, true);
                drawLoadBar(g, smLoadingProgress, false);
            }
            return;
        }
        switch (smGameState) {
            case -1:
                drawSplash(g);
                break;
            case 0:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, width, height);
                drawLoadBar(g, smVar[0], true);
                break;
            case 1:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, width, height);
                g.drawImage(backgroundImages[0], width >> 1, height >> 1, 3);
                break;
            case 2:
            case 3:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, width, height);
                g.drawImage(backgroundImages[1], width >> 1, height >> 1, 3);
                break;
            case 4:
                drawMenuBackground(g, false);
                menuScreen.draw(g);
                break;
            case 5:
                if (Engine.getLoadingResource(5) != null) {
                    break;
                }
                drawMenuBackground(g, false);
                dialogScreen.draw(g);
                break;
            case 6:
                drawMenuBackground(g, false);
                dialogScreen.draw(g);
                break;
            case 8:
            case 9:
            case 10:
            case 30:
                drawBattleScene(g);
                break;
            case 12:
            {
                int raceResult = RaceRenderer.draw(g);
                drawRaceHud(g);
                if (raceResult == 9) {
                    drawWrappedText(g, 124, font, width / 2, height / 2);
                } else if (raceResult == 8) {
                    drawWrappedText(g, 125, font, width / 2, height / 2);
                }
                break;
            }
            case 22:
            case 23:
            case 24:
                drawRobotScene(g);
                break;
            case 29:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                HelpPages.drawIntroPage(g, width >> 1, height >> 1);
                break;
            case 31:
            case 32:
                drawRobotScene(g);
                drawRobotPanel(g);
                break;
            case 33:
                // The scene behind the popup is redrawn only on frames where smVar[8] is set.
                // previousGameState picks which scene that is, and any other state falls back to
                // the race view.
                if (smVar[8] != 0) {
                    switch (previousGameState) {
                        case 22:
                        case 23:
                        case 24:
                            drawRobotScene(g);
                            break;
                        case 31:
                        case 32:
                            drawRobotScene(g);
                            drawRobotPanel(g);
                            break;
                        default:
                            RaceRenderer.draw(g);
                            drawRaceHud(g);
                            break;
                    }
                }
                drawPopup(g);
                break;
            case 40:
            {
                int raceResult = RaceRenderer.draw(g);
                drawRaceHud(g);
                if (raceResult == 7) {
                    drawWrappedText(g, 126, font, width / 2, height / 2);
                }
                break;
            }
            case 41:
            case 60:
            case 65:
            case 66:
            case 73:
            case 74:
            case 75:
            case 76:
                // As above, the race and HUD behind the popup are drawn only on frames with
                // smVar[8] set.
                if (smVar[8] != 0) {
                    RaceRenderer.draw(g);
                    drawRaceHud(g);
                }
                drawPopup(g);
                break;
            case 42:
                if (smVar[8] != 0) {
                    drawRobotScene(g);
                }
                drawPopup(g);
                break;
            case 43:
            {
                int raceResult = RaceRenderer.draw(g);
                if (raceResult == 7) {
                    drawWrappedText(g, 126, font, width / 2, height / 2);
                }
                break;
            }
            case 61:
            case 67:
            case 68:
            case 72:
                if (smVar[8] != 0) {
                    drawBattleScene(g);
                }
                drawPopup(g);
                break;
            case 62:
            case 63:
            case 64:
            case 71:
                drawRobotScene(g);
                drawRobotPanel(g);
                drawPopup(g);
                break;
            case 69:
            case 70:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                drawPopup(g);
                break;
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
                if (smVar[8] != 0) {
                    RaceRenderer.draw(g);
                }
                drawPopup(g);
                break;
            case 90:
            case 92:
            case 94:
            case 96:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                // smTextboxVar holds the box width and height. The box is centred and shifted by
                // getJitter on each axis.
                smTextboxMenu.draw(g, (width - smTextboxVar[0] >> 1) + getJitter(),
                        (height - smTextboxVar[1] >> 1) + getJitter());
                break;
            case 91:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                HelpPages.drawFirstPage(g, width >> 1, height >> 1);
                break;
            case 93:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                HelpPages.drawSecondPage(g, width >> 1, height >> 1);
                break;
            case 95:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                HelpPages.drawThirdPage(g, width >> 1, height >> 1);
                break;
            case 99:
                drawPopup(g);
                break;
            default:
            {
                // The menu comes straight from gameMenus by state, so the state must be inside the
                // array. A null entry draws nothing. The menu sits on the bottom edge, raised by
                // the bottom margin.
                Menu menu = gameMenus[smGameState];
                if (menu != null) {
                    int menuX = 0;
                    int menuHeight = menu.height + Engine.getBottomMargin();
                    if (smGameState == 117) {
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, width, height);
                    } else {
                        drawMenuBackground(g, false);
                        if (smGameState == 113) {
                            // This centres the logo in the space above the menu. For example,
                            // height 320 and menuHeight 120 give y 100.
                            g.drawImage(backgroundImage, width >> 1, height - menuHeight >> 1, 3);
                        }
                        if (smGameState == 124) {
                            menuX = achievementSprites[0].getWidth();
                            achievementSprites[0].draw(g, achievementSprites[0].getWidth(), height >> 1);
                            achievementSprites[1].draw(g, width - achievementSprites[1].getWidth(), height >> 1);
                            // The preview frame is changed only when the robot's frame index
                            // exists in the sprite.
                            if (robotDefinitions[selectedRobot][5] < previewSprite.getFrameCount()) {
                                previewSprite.setFrame(robotDefinitions[selectedRobot][5]);
                            }
                        }
                    }
                    menu.draw(g, menuX, height - menuHeight);
                }
                break;
            }
        }
        // smVar[8] asks for a single full redraw and is cleared after every drawn frame.
        smVar[8] = 0;
    }

    // caches the texts for the first percent of the given string ids
    public static void cacheStringIds(int[] ids, int percent)
    {
        // A negative percent makes length zero or less, so nothing is cached.
        if (percent > 100)
        {
            percent = 100;
        }
        if (globalSettings == null)
        {
            globalSettings = new Hashtable();
        }
        // The count rounds down. For example, 50 percent of 5 ids caches the first 2.
        final int length = percent * ids.length / 100;
        for (int i = 0; i < length; i++)
        {
            // Ids already cached are not fetched again, so raising the percent on later calls adds
            // only the new ones.
            if (globalSettings.containsKey(new Integer(ids[i])) == false)
            {
                if (ids[i] == -1)
                {
                    continue;
                }
                // A one-element array marks text that is not yet wrapped. getWrappedLines replaces
                // it with the wrapped lines.
                globalSettings.put(new Integer(ids[i]), new String[]{ Engine.getString(ids[i]) });
            }
        }
    }

    // draws a cached text word wrapped and centered around x, y
    public static void drawWrappedText(Graphics g, int globalSetting,
            Font2 font, int x, int y)
    {
        if (globalSetting == -1)
        {
            return;
        }
        // Wrapping and drawing use the class font. The font argument only sets the line spacing.
        String[] wrappedText = getWrappedLines(globalSetting, DCBolt.font, Engine.getScreenWidth());
        if (wrappedText == null)
        {
            return;
        }
        // The block is centred vertically on y. For example, 3 lines of 12 px at y 160 start at
        // 142.
        int ypos = y - ((wrappedText.length * font.getLineHeight()) / 2);
        for (int i = 0; i < wrappedText.length; i++)
        {
            DCBolt.font.drawString(g, wrappedText[i], x, ypos, Graphics.HCENTER | Graphics.TOP);
            ypos += font.getLineHeight();
        }
    }

    // returns the cached lines of a text, wrapping and caching them on first use
    public static String[] getWrappedLines(int globalSetting, Font2 font, int width)
    {
        if (globalSetting == -1)
        {
            return null;
        }
        Integer key = new Integer(globalSetting);

        // globalSettings must already exist, created by cacheStringIds. Ids that were never cached
        // return null.
        String[] ourString = ((String[])globalSettings.get(key));
        if (ourString == null)
        {
            return null;
        }
        // Wrapping happens once. Later calls return the stored lines whatever font and width they
        // pass. Text that wraps to a single line keeps length 1 and is wrapped again on each call.
        if (ourString.length == 1)
        {
            ourString = Menu.wrapText(ourString[0], font, width);
            globalSettings.put(key, ourString);
        }
        return ourString;
    }

    private final static void drawRobotPanel(Graphics g) {
        int ypos = 0;
        int y = Engine.getScreenHeight() - ypos;

        int startx, enx, starty, eny;
        startx = 0;
        starty = 0;
        enx = Engine.getScreenWidth();
        eny = Engine.getScreenHeight();

        int nx = enx >> 1;
        int ny = (y >> 1);
        if (smGameState == 31 && animVars[9] < 0) {
            // slide the panel in from the right
            nx = enx + (gameSprites2[0].getWidth() >> 1) - ((enx + gameSprites2[0].getWidth() >> 1) * animProgress / 2000);
        } else if (animVars[9] > 0) {
            // slide the panel out to the right
            nx = (enx >> 1) + ((enx + gameSprites2[0].getWidth() >> 1) * animProgress / 2000);
        }

        final boolean statsVisible = smGameState == 32 || smGameState == 63 || smGameState == 71;

        if (statsVisible) {
            if (animVars[9] < 0) {
                // While sliding in, the stats box drops from one sprite height above its rest
                // position.
                ny -= gameSprites2[14].getHeight() - ((gameSprites2[14].getHeight() * animProgress) / 2000);
            }
            gameSprites2[14].draw(g, nx, ny);

            int[] bccoords = getCollisionBox(gameSprites2[14], 0);

            int barx = nx + bccoords[0];
            int bary = ny + bccoords[1];
            int barwidth = bccoords[2];
            int xfill = 0;
            int barheight = bccoords[3];
            // The four stats, each up to 100, are shown on a bar scaled to 400. For example, a
            // total of 200 on a 160 px bar fills 80 px.
            int sxpos = ((smPlayerRobotData[0] + smPlayerRobotData[1] + smPlayerRobotData[2] + smPlayerRobotData[3]) * bccoords[2] / 400);
            g.setColor(0x324376);
            g.fillRect(barx, bary, sxpos, barheight);
            // level marks on the total bar
            for (int i = 0; i < 4; i++) {
                switch (i) {
                    case 0:
                        xfill = 80 * barwidth / 400;
                        break;
                    case 1:
                        xfill = 150 * barwidth / 400;
                        break;
                    case 2:
                        xfill = 240 * barwidth / 400;
                        break;
                    case 3:
                        xfill = 350 * barwidth / 400;
                        break;
                }
                // A mark is drawn filled for each level below the current graphics set.
                if (getPlayerRobotGraphicsSet() > i) {
                    gameSprites2[15].draw(g, nx + bccoords[0] + xfill, ny);
                } else {
                    gameSprites2[16].draw(g, nx + bccoords[0] + xfill, ny);
                }
            }
        }

        int sny = (y >> 1);
        gameSprites2[0].draw(g, nx, sny);
        currentLabel = Engine.getString(66);
        if (smGameState != 32)
        {
            switch (animVars[4])
            {
                case 0:
                    currentLabel = Engine.getString(62);
                    break;
                case 1:
                    currentLabel = Engine.getString(63);
                    break;
                case 2:
                    currentLabel = Engine.getString(64);
                    break;
                case 3:
                    currentLabel = Engine.getString(65);
                    break;
            }
        }

        // the label scrolls when it does not fit into its box
        int[] coordinates = getCollisionBox(gameSprites2[0], 0);
        g.setClip(nx + coordinates[0], sny + coordinates[1] + ypos, coordinates[2], coordinates[3]);
        int textx = nx + coordinates[0];
        // A label narrower than its box is centred. A wider one is shifted by labelOffset and cut
        // by the clip.
        int positionX = (bodyText.stringWidth(currentLabel) < coordinates[2])
                ? (textx + (coordinates[2] - bodyText.stringWidth(currentLabel) >> 1))
                : textx - labelOffset;
        bodyText.drawString(g, currentLabel, positionX, sny + coordinates[1] + ypos,
                Graphics.TOP | Graphics.LEFT);
        // The full-screen clip is restored so that the later sprites are not cut off.
        g.setClip(startx, starty, enx, eny);

        coordinates = getCollisionBox(gameSprites2[0], 1);
        // The icon box is split into four slots. The first animVars[6] of the animVars[5] icons
        // use sprite 3.
        int iconSlotWidth = coordinates[2] >> 2;
        int lowerY = sny + coordinates[1] + (coordinates[3] >> 1) + ypos;
        int iconX = nx + coordinates[0] + (iconSlotWidth >> 1);
        for (int i = 0; i < animVars[5]; i++) {
            if (i < animVars[6]) {
                gameSprites2[3].draw(g, iconX, lowerY);
            } else {
                gameSprites2[4].draw(g, iconX, lowerY);
            }
            iconX += iconSlotWidth;
        }

        coordinates = getCollisionBox(gameSprites2[0], 2);
        // Each of the four stat rows takes a quarter of the box height.
        int rowHeight = coordinates[3] >> 2;
        int rowY = sny + coordinates[1] + ypos;
        for (int i = 0; i <= 3; i++) {
            int rowX = nx - (gameSprites2[10].getWidth() >> 1);
            int arrowY = rowY + (gameSprites2[10].getHeight() >> 1);
            boolean selected = smGameState == 31 && animVars[4] == i;
            // The left arrow shows only on the selected row when it has pending points. It uses
            // frame 1 while key bit 1 is set.
            if (selected && animVars[i] > 0) {
                if ((smKeysAndEvents & 1) != 0) {
                    gameSprites2[1].setFrame(1);
                } else {
                    gameSprites2[1].setFrame(0);
                }
                gameSprites2[1].draw(g, rowX, arrowY);
            }
            if (animVars[4] == i) {
                gameSprites2[9].draw(g, rowX, rowY);
            } else {
                gameSprites2[10].draw(g, rowX, rowY);
            }
            gameSprites2[5 + i].draw(g, rowX, rowY);

            int[] barCoords = getCollisionBox(gameSprites2[10], 0);
            int barOffset = rowX + barCoords[0];
            int barTop = rowY + barCoords[1];
            int barHeight = barCoords[3];
            g.setColor(0x324376);
            int barWidth = smPlayerRobotData[i] * barCoords[2] / 100;
            g.fillRect(barOffset, barTop, barWidth, barHeight);
            int extraX = barOffset + barWidth;
            if (animVars[i] > 0) {
                g.setColor(0xBFE6F1);
                if (selected && animVars[11] != 0) {
                    g.setColor(0x324376);
                }
                // Math.max keeps a small pending amount visible as at least 1 px.
                g.fillRect(extraX, barTop, Math.max(1, animVars[i] * barCoords[2] / 100), barHeight);
            }

            Sprite numberFont = gameSprites2[11];
            if (selected && animVars[11] < 0) {
                numberFont = gameSprites2[13];
            } else if (selected && animVars[11] > 0) {
                numberFont = gameSprites2[12];
            }
            int[] numberCoords = getCollisionBox(gameSprites2[10], 1);
            // This call, with null Graphics, is used only to measure the number's width, so the
            // second call can centre it.
            int numberWidth = drawGraphicalNumbers(null, smPlayerRobotData[i] + animVars[i],
                    -1, 0, 0, numberFont, false);
            int xpos = rowX + numberCoords[0] + (numberCoords[2] >> 1) - (numberWidth >> 1);
            int ypos3 = rowY + numberCoords[1];
            drawGraphicalNumbers(g, smPlayerRobotData[i] + animVars[i],
                    -1, xpos, ypos3, numberFont, false);

            // The right arrow shows only while points remain and the stat is still below 100.
            if (selected && animVars[6] > 0 && smPlayerRobotData[i] + animVars[i] < 100) {
                if ((smKeysAndEvents & 2) != 0) {
                    gameSprites2[2].setFrame(1);
                } else {
                    gameSprites2[2].setFrame(0);
                }
                gameSprites2[2].draw(g, rowX + gameSprites2[10].getWidth(), arrowY);
            }
            rowY += rowHeight;
        }
    }

    private final static void drawTuningBackground(Graphics g) {
        int ux = Engine.getScreenWidth() >> 1;
        int uy = Engine.getScreenHeight() >> 1;
        g.setColor(0x3D6176);
        g.fillRect(0, 0, Engine.getScreenWidth(), Engine.getScreenHeight());
        // Every layer is drawn centred over the fill, so smTuningScreenBackground must be loaded
        // before any menu background is drawn.
        for (int i = 0; i < smTuningScreenBackground.length; i++) {
            smTuningScreenBackground[i].draw(g, ux, uy);
        }
    }
}
