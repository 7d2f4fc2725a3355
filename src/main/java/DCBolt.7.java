import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCBolt extends DChocMIDlet {
    /** Seed of the pseudo-random number generator. */
    private static int startTime = (int) System.currentTimeMillis();
    /** Auxiliar store for animations data */
    private static Hashtable animationCache = new Hashtable();
    /** Resources registry for future release management */
    private static Vector eventQueue = new Vector();
    /** Cache of loaded images by resource id. */
    private static Hashtable imageCache = new Hashtable();
    /** Frame sprites of the textbox. */
    private static Sprite[] gameSprites;
    private static int pendingState;
    private static boolean active;
    private static boolean paused;
    private static boolean assetsPrepared = false;
    /** Next slot in the collision box ring buffer. */
    private static int collisionIndex;
    /** Ring buffer of the collision boxes returned by getCollisionBox. */
    private static int[][] collisionBoxes = new int[8][4];
    private static Sprite[] achievementSprites;
    private static Sprite currentMenu;
    /** Icon of the achievement shown in the textbox. */
    private static Sprite currentIcon;
    /** Current achiviement index.  */
    private static int achievementIndex;
    private static int previousState = -2;
    /** Sprites of the race progress screen. */
    private static Sprite[] boltSprites;
    private static Sprite[] backgroundSprites;
    private static Sprite[] altSprites;
    /** Time accumulated in the current step of the animation sequence. */
    private static int animProgress;
    /** Duration of a step of the animation sequence. */
    private static int animDuration;
    /** Data of the animation sequence. */
    private static int[] animVars;
    /** Flags set as the sequence lights each item. */
    private static boolean[] powerUpsActive;
    private static String currentLabel;
    public static int smNextGameState;
    /** Current game state. */
    public static int smGameState;
    private static int playerIndex;
    /** Time stamp at which the current state began. */
    public static int smTimeStamp;
    /** Cache of sprites built by loadCachedSprite. */
    private static Hashtable loadedResources;
    /** State machine variables. */
    public static int[] smVar;
    /** Font used by the textbox. */
    private static Font2 headerText;
    /** Data of the opponent robots. */
    public static int[][] smOpponentRobotData;
    private static int goalCount;
    /** Current position on the race progress. */
    private static int currentStage;
    /** Target position of the race progress animation.  */
    private static int cursorIndex;
    /** Time elapsed in the textbox expand animation. */
    public static int smTextboxTimer;
    /** Menu holding the textbox contents. */
    public static Menu smTextboxMenu;
    /** Parameters formatted into the textbox strings. */
    public static String[] smTextboxParams;
    /** Sprite shown at the top of the textbox. */
    public static Sprite smTextboxGraphicalItem;
    /** Store some variables of the textbox state in values already fully displayed.
     *<li>Textbox width
     *<li>Textbox intitial height
     *<li>Resource string identifier to the first menu item.
     *<li>Resource string identifier to the second menu item.  */
    public static int[] smTextboxVar;
    /** Cache of loaded strings by resource id. */
    public static Hashtable globalSettings;

    private static final Image getCachedImage(int id) {
        // -1 means no image. It returns null and adds no cache entry.
        if (id != -1) {
            Integer key = new Integer(id);

            if (imageCache.get(key) == null) {
                // Hashtable rejects null values, so createImage must return an image here.
                imageCache.put(key, Sprite.createImage(id, 0, 1));
            }

            return (Image) imageCache.get(key);
        }

        return null;
    }

    private static final void removeCachedImage(int id) {
        imageCache.remove(new Integer(id));
    }

    /**
     * Loads a sprite object using the specified index in a data object cache hashtable.
     * @param id The image identifier.
     * @return  The sprite to draw with the specified loaded data.
     */
    private static final Sprite loadCachedSprite(int id) {
        // -1 means no sprite and adds no cache entry.
        if (id != -1) {
            /* Create the sprite cache on first use. */
            if (loadedResources == null) {
                loadedResources = new Hashtable();
            }

            Integer key = new Integer(id);

            if (loadedResources.get(key) == null) {
                int alt = id;

                // resource 131132 takes its fourth animation from 131134
                if (id == 131132) {
                    alt = 131134;

                }

                // Builds a four-animation sprite with the same id for each slot unless an
                // alternate is set above.
                loadedResources.put(key, new Sprite(Sprite.loadData(new int[] { id, id, id, alt }), false));
            }

            return (Sprite) loadedResources.get(key);
        }

        return null;
    }

    /**
     * Does nothing.
     */
    public final void drawLetterBox(Graphics g, int x, int y, int width) {}

    /**
     * Fills the specified rectangle with copies of an image.
     * @param g The graphic context.
     * @param image The image to tile.
     * @param x Rectangle top-left x-coordinate.
     * @param y Rectangle top-left y-coordinate.
     * @param width Rectangle width.
     * @param height Rectangle height.
     */
    public static final void drawTiledImage(Graphics g, Image image, int x, int y, int width, int height) {
        int x2 = width + x;
        int tileWidth = image.getWidth();
        int y2 = height + y;

        // Image width and height must be above 0, or these loops never end. The last row and
        // column may extend past the rectangle.
        for (; y < y2; y += image.getHeight()) {
            for (int tx = x; tx < x2; tx += tileWidth) {
                g.drawImage(image, tx, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Fills the specified rectangle with copies of a sprite object.
     * @param g The graphic context.
     * @param spriteObj The sprite object to tile.
     * @param x Rectangle top-left x-coordinate.
     * @param y Rectangle top-left y-coordinate.
     * @param width Rectangle width.
     * @param height Rectangle height.
     */
    public static final void drawTiledSpriteObject(Graphics g, Sprite spriteObj, int x, int y, int width, int height) {
        int x2 = width + x;
        int tileWidth = spriteObj.getWidth();
        int y2 = height + y;

        // Sprite width and height must be above 0, or these loops never end. The last row and
        // column may extend past the rectangle.
        for (; y < y2; y += spriteObj.getHeight()) {
            for (int tx = x; tx < x2; tx += tileWidth) {
                spriteObj.draw(g, tx, y);
            }
        }
    }

    /**
     * Draws a loading bar.
     * @param g The graphic context.
     * @param progress The progress in percent.
     * @param centered True to draw an outlined bar in the middle of the screen, false to draw it near the bottom.
     */
    public static final void drawLoadBar(Graphics g, int progress, boolean centered) {
        int percent = Math.min(progress, 100);
        int width = DataStore.getWidth();
        int height = DataStore.getHeight();
        // Sizes scale from a 176x208 layout. For example, 240x320 gives a bar 160 wide and 4 high.
        int barWidth = 118 * width / 176;
        int barHeight = Math.max(3 * height / 208, 3);
        int outerHeight = barHeight + 2;
        // Shift binds more loosely than minus, so this is (width - barWidth) / 2.
        int x = width - barWidth >> 1;
        int bottomY = height - DataStore.getBorderHeight() - outerHeight;
        int y;

        if (centered) {
            y = height - outerHeight >> 1;
            g.setColor(0);
            g.drawRect(x - 2, y - 2, barWidth + 3, barHeight + 3);
        } else {
            y = bottomY - height / 100;
            g.setColor(9814231);
            g.fillRect(x - 1, y - 1, barWidth + 2, barHeight + 2);
            g.setColor(0);
            g.fillRect(x, y, barWidth, barHeight);
            g.setColor(14548998);
        }

        // At least one pixel is filled, even for 0 or negative progress.
        g.fillRect(x, y, Math.max(1, barWidth * percent / 100), barHeight);
    }

    /**
     * Draws lines of text centered on the screen width and within the given vertical area.
     * @param g The graphic context.
     * @param lines The lines to draw.
     * @param y Top of the area.
     * @param height Height of the area.
     * @param font The font to use.
     */
    public static final void drawCenteredText(Graphics g, String[] lines, int y, int height, Font2 font) {
        int lineHeight = font.getHeight();
        // When the lines are taller than the area, top falls above y.
        int top = y + (height - lineHeight * lines.length >> 1);
        int centerX = DataStore.getWidth() >> 1;

        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], centerX, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Loads a sprite object made of a single animation.
     * @param id The animation identifier.
     * @return The sprite object.
     */
    public static final Sprite loadSpriteObject(int id) {
        return loadSpriteObject(new int[] { id });
    }

    /**
     * Loads a sprite object that is stored as a combination of multiple separate animations.
     * @param ids The array of animation identifiers.
     * @return The sprite object, or null if any identifier is -1.
     */
    public static final Sprite loadSpriteObject(int[] ids) {
        // set when any of the animations is missing
        boolean cacheHit = false;

        short[][] data = new short[ids.length][];
        for (int i = 0; i < data.length; i++) {
            if (ids[i] != -1) {
                data[i] = loadAnimation(ids[i]);
            } else {
                cacheHit = true;
            }
        }

        // only a complete sprite is created and registered for release
        if (!cacheHit) {
            Sprite spriteObj = new Sprite(data, true);
            // Registered so that freeResources releases it.
            eventQueue.addElement(spriteObj);
            return spriteObj;
        } else {
            return null;
        }
    }

    /**
     * Loads the data of an animation, using the cache when possible.
     * @param id The animation identifier.
     * @return The animation data.
     */
    public static final short[] loadAnimation(int id) {
        Integer key = new Integer(id);

        if (animationCache.get(key) == null) {
            // Hashtable rejects null values, so loadAnimationData must return data here.
            animationCache.put(key, Sprite.loadAnimationData(id));
        }

        return (short[]) animationCache.get(key);
    }

    /**
     * Releases all memory associated with the current resources and sprites.
     */
    public static final void freeResources() {
        // smVar must already be allocated, since resetTextbox also writes smVar[8].
        if (smVar[0] >= 100) {
            smVar[0] = 0;
        }

        resetTextbox();

        clearScreenCache();

        // Each registered sprite is released before the list and animation cache are cleared, so
        // later loads read the data again.
        for (int i = 0; i < eventQueue.size(); i++) {
            if (eventQueue.elementAt(i) != null) {
                ((Sprite) eventQueue.elementAt(i)).release();
            }
        }

        animationCache.clear();
        DialogBox.reset();
        eventQueue.removeAllElements();

        boltSprites = null;
        backgroundSprites = null;
        altSprites = null;
        currentLabel = null;
        currentIcon = null;
        currentMenu = null;
        achievementSprites = null;
    }

    public static final int random(int range) {
        // Linear congruential step on the seed. The int multiply wraps, which keeps every result
        // in int range. The same constant serves as multiplier and increment.
        startTime = -1644122275 * startTime - 1644122275;

        // Scales the low 16 bits by range, giving 0 to range - 1. For example, range 2 gives 0
        // when those bits are below 32768 and 1 otherwise. The unsigned shift reads the product as
        // 32-bit unsigned, so the result stays exact for any range up to 65536.
        return (range * (startTime & 65535)) >>> 16;
    }

    /**
     * Shows the information box with the specified achievement index.
     * @param index The achievement index.
     */
    private static final void showInfoBox(int index) {
        DCBolt.smTextboxMenu = new Menu();
        DCBolt.smTextboxMenu.init(1, 4, 3);
        DCBolt.smTextboxMenu.setFonts(headerText, headerText, headerText);

        currentIcon = loadSpriteObject(achievementData[index][4]);

        String temp = DataStore.getString(achievementData[index][3]);
        int value = achievementData[index][1];

        // Type 11 values are shown divided by 1000, truncated. For example, 25999 shows as 25.
        if (achievementData[index][0] == 11) {
            value /= 1000;
        }

        temp = DataStore.formatString(temp, new String[] { Integer.toString(value) });

        // Up to four items are added: the title, a blank line, the icon if one loaded, and the
        // formatted text.
        int itemCount = 0;
        DCBolt.smTextboxMenu.addItem(itemCount, 1, DataStore.getString(144),
                                     (Image[]) null, -1);
        itemCount++;

        DCBolt.smTextboxMenu.addItem(itemCount, 1, " ", (Image[]) null, -1);
        itemCount++;

        smTextboxGraphicalItem = currentIcon;
        // loadSpriteObject returns null for id -1, and in that case the icon row is left out.
        if (smTextboxGraphicalItem != null) {
            DCBolt.smTextboxMenu.addItem(itemCount, 1, "\\n", currentIcon, -1);
            itemCount++;
        }

        DCBolt.smTextboxMenu.addItem(itemCount, 1, temp, (Image[]) null, -1);

        int mw = DataStore.getWidth();
        int mh = DataStore.getHeight();

        // the box takes 90% of the screen, but is never higher than the screen minus 2 times the border
        int maxW = mw * 90 / 100;
        int maxH = mh * 90 / 100;

        DCBolt.smTextboxVar[0] = maxW;
        DCBolt.smTextboxVar[1] = Math.min(maxH, mh - (DataStore.getBorderHeight() << 1));

        int border = getTextboxPadding() << 1;

        maxW = DCBolt.smTextboxVar[0] - border;
        maxH = DCBolt.smTextboxVar[1] - border;

        DCBolt.smTextboxMenu.setSize(maxW, maxH);

        // a timer above zero starts the expand animation
        DCBolt.smTextboxTimer = Math.max(1, DCBolt.smTextboxTimer);

        DCBolt.smTextboxMenu.layout();
        DataStore.commitLayout();
    }

    /**
     * Shows a textbox with two strings loaded by resource id.
     * @param graphicalItem The graphical item.
     * @param string1 First string resource id.
     * @param string2 Second string resource id.
     * @param params The array of parameters.
     */
    private static final void showTextboxIds(Sprite graphicalItem, int string1, int string2, String[] params) {
        showTextboxFull(graphicalItem, string1, DataStore.getString(string1), string2, DataStore.getString(string2),
                        params);
    }

    /**
     * Shows a textbox with two strings loaded by resource id, keeping the loaded strings in a cache.
     * @param graphicalItem The graphical item.
     * @param string1 First string resource id.
     * @param string2 Second string resource id.
     * @param params The array of parameters.
     */
    private static final void showTextboxStrings(Sprite graphicalItem, int string1, int string2, String[] params) {
        String s1 = null;
        String s2 = null;

        if (string1 != -1) {
            Integer key = new Integer(string1);

            // globalSettings is never created here, so it must be set before this is called.
            // Strings are stored as one-element arrays.
            if (globalSettings.containsKey(key)) {
                s1 = ((String[]) globalSettings.get(key))[0];
            } else {
                s1 = DataStore.getString(string1);
                globalSettings.put(key, new String[] { s1 });
            }
        }

        if (string2 != -1) {
            Integer key = new Integer(string2);

            if (globalSettings.containsKey(key)) {
                s2 = ((String[]) globalSettings.get(key))[0];
            } else {
                s2 = DataStore.getString(string2);
                globalSettings.put(key, new String[] { s2 });
            }
        }

        showTextboxFull(graphicalItem, string1, s1, string2, s2, params);
    }

    /**
     * Shows a textbox with an optional graphical item and up to two strings.
     * @param graphicalItem The graphical item, or null.
     * @param id1 The first string resource id, or -1 for none.
     * @param string1 The first string.
     * @param id2 The second string resource id, or -1 for none.
     * @param string2 The second string.
     * @param params The array of parameters, or null.
     */
    private static final void showTextboxFull(Sprite graphicalItem, int id1, String string1, int id2, String string2,
            String[] params) {


        DCBolt.smTextboxMenu = new Menu();
        DCBolt.smTextboxMenu.init(1, 3, 3);
        DCBolt.smTextboxMenu.setFonts(headerText, headerText, headerText);

        DCBolt.smTextboxParams = params;

        int itemCount = 0;

        DCBolt.smTextboxGraphicalItem = graphicalItem;
        if (DCBolt.smTextboxGraphicalItem != null) {
            DCBolt.smTextboxMenu.addItem(itemCount, 1, "\\n", graphicalItem, -1);
            itemCount++;
        }

        smTextboxVar[2] = id1;
        // An id of -1 leaves the item out even if a string is passed. Both ids are kept in
        // smTextboxVar, including -1.
        if (id1 != -1) {
            string1 = (params != null) ? DataStore.formatString(string1, params) : string1;
            DCBolt.smTextboxMenu.addItem(itemCount++, 1, string1, (Image[]) null, -1);
        }

        smTextboxVar[3] = id2;
        if (id2 != -1) {
            string2 = (params != null) ? DataStore.formatString(string2, params) : string2;
            DCBolt.smTextboxMenu.addItem(itemCount, 1, string2, (Image[]) null, -1);
        }

        // store all textbox positions
        int mw = DataStore.getWidth();
        int mh = DataStore.getHeight();

        // the box takes 90% of the screen, but is never higher than the screen minus 2 times the border
        int maxW = mw * 90 / 100;
        int maxH = mh * 90 / 100;

        DCBolt.smTextboxVar[0] = maxW;
        DCBolt.smTextboxVar[1] = Math.min(maxH, mh - (DataStore.getBorderHeight() << 1));

        int border = getTextboxPadding() << 1;

        maxW = DCBolt.smTextboxVar[0] - border;
        maxH = DCBolt.smTextboxVar[1] - border;

        DCBolt.smTextboxMenu.setSize(maxW, maxH);

        // a timer above zero starts the expand animation
        DCBolt.smTextboxTimer = Math.max(1, DCBolt.smTextboxTimer);

        DCBolt.smTextboxMenu.layout();
        DataStore.commitLayout();
    }

    /**
     * Returns the padding in pixels to be used around the textbox, taken from the sprites measurements.
     * @return The  padding value.
     */
    private static final int getTextboxPadding() {
        int pad = 0;
        // Half of the larger side of gameSprites[1], less 2. For example, a 16x12 sprite gives 8 -
        // 2 = 6.
        pad = Math.max(gameSprites[1].getWidth() >> 1, gameSprites[1].getHeight() >> 1);
        pad -= Math.min(4, 2);

        return pad;
    }

    /**
     * Resets all values and removes the current textbox.
     */
    private static final void resetTextbox() {
        smTextboxTimer = 0;
        smTextboxMenu = null;
        smTextboxParams = null;
        smTextboxGraphicalItem = null;

        smVar[8] = 1;
    }

    /**
     * Draws the textbox with an expanding animation on the screen.
     * @param g Graphic object where the textbox must be drawn.
     */
    private static final void drawTextbox(Graphics g) {
        // Nothing is drawn unless smNextGameState is -2.
        if (smNextGameState != -2) {
            return;
        }

        // A timer of 1 is the value set when the box is shown, so nothing is drawn before the
        // first update.
        if (smTextboxTimer > 1) {
            // get the zoom factor relative to the active timer
            int mw = smTextboxVar[0] * smTextboxTimer / 600;
            int mh = smTextboxVar[1] * smTextboxTimer / 600;

            int width = DataStore.getWidth();
            int height = DataStore.getHeight();

            // get the textbox draw position
            int x = (width - mw) >> 1;
            int y = (height - mh) >> 1;

            // clip to the current size of the box
            g.setClip(x, y, mw, mh);

            // background gradient
            drawGradientRect(g, x, y, mw, mh, 1673151, 1271706, 1);

            // frame side columns
            drawTiledSpriteObject(g, gameSprites[5], x, y, 1, mh);
            drawTiledSpriteObject(g, gameSprites[6], x + mw, y, 1, mh);

            // lines at top and bottom
            drawTiledSpriteObject(g, gameSprites[7], x, y, mw, 1);
            drawTiledSpriteObject(g, gameSprites[0], x, y + mh, mw, 1);

            // restore the full clip for the corner sprites
            g.setClip(0, 0, width, height);

            // corner of the top
            gameSprites[3].draw(g, x, y); // top-left corner
            gameSprites[4].draw(g, x + mw, y); // top-right corner

            // corners at the bottom
            gameSprites[1].draw(g, x, y + mh); // bottom-left corner
            gameSprites[2].draw(g, x + mw, y + mh); // bottom-right corner

            // draw the contents once the box is fully expanded
            if (smTextboxTimer == 600) {
                int border = getTextboxPadding();

                // set the correct state of the icon
                if ((smGameState == 33) && (achievementData[achievementIndex][5] < currentIcon.getFrameCount())) {
                    currentIcon.setFrame(achievementData[achievementIndex][5]);
                }

                // draw the menu inside the frame
                smTextboxMenu.draw(g, x + border, y + mh - border - smTextboxMenu.itemHeight);
            }
        }
    }

    /**
     * Advances the animation sequence.
     * @param delta Number of milliseconds elapsed from last update.
     * @return True when the sequence has passed its last step, false otherwise.
     */
    private static final boolean advanceSequence(int delta) {
        boolean completed = false;

        animProgress += delta;

        // when the step time is over, go on to the next step
        if (animProgress > animDuration) {
            // in state 24 the sequence runs backwards
            int sign = (smGameState == 24) ? -1 : 1;

            // reset the timer for the next step
            animProgress = 0;

            // mark the current item as lit
            if (animVars[7] >= 0) {
                powerUpsActive[animVars[7]] = true;
            }

            // in state 23 an odd counter only counts down
            if ((smGameState == 23) && (animVars[9] % 2 != 0)) {
                animVars[9]--;
            } else {
                // a pending item is shown first
                switch (animVars[8]) {
                    case 0:
                    case 2:
                        animVars[7] = animVars[8];
                        animVars[8] = -1;
                        animVars[9] = 1;
                        animVars[4] += sign;

                        break;

                    case 1:
                    case 3:
                        animVars[7] = animVars[8];
                        animVars[8] = -1;
                        animVars[9] = 3;
                        animVars[4] += sign;

                        break;

                    default:
                        boolean isRace = ((smGameState == 23) && (animVars[4] >= 0) && (animVars[4] <= 3));

                        switch (animVars[4]) {
                            case -1:
                                // From this step on, each step lasts 1000 ms.
                                animDuration = 1000;
                                animVars[7] = -1;
                                animVars[4] += sign;

                                break;

                            case 0:
                            case 1:

                                // one of two items is picked at random and the other is left pending
                                if ((smGameState == 24) || isRace) {
                                    int index = random(2);

                                    // Step 0 chooses between items 2 and 3, and step 1 between
                                    // items 0 and 1. The item not chosen becomes the pending one.
                                    if (animVars[4] == 0) {
                                        animVars[7] = (index == 0) ? 2 : 3;
                                        animVars[9] = (index == 0) ? 1 : 3;
                                        animVars[8] = (index == 0) ? 3 : 2;
                                    } else {
                                        animVars[7] = (index == 0) ? 0 : 1;
                                        animVars[9] = (index == 0) ? 1 : 3;
                                        animVars[8] = (index == 0) ? 1 : 0;
                                    }
                                } else {
                                    // otherwise the step is skipped after half the step time
                                    animVars[7] = -1;
                                    // Starting the next step at half the duration makes the
                                    // skipped step take half the usual time.
                                    animProgress = animDuration >> 1;
                                    animVars[4] += sign;
                                }

                                break;

                            case 2:
                            case 3:

                                if ((smGameState == 24) || isRace) {
                                    // Steps 2 and 3 light items 4 and 5 with no pending item.
                                    animVars[7] = ((animVars[4] == 2) ? 4 : 5);

                                    int index = random(2);
                                    animVars[9] = (index == 0) ? 1 : 3;
                                } else {
                                    // otherwise the step is skipped after half the step time
                                    animVars[7] = -1;
                                    animProgress = animDuration >> 1;
                                }

                                animVars[4] += sign;

                                break;

                            default:
                                completed = true;

                                break;
                        }

                        break;
                }
            }
        }

        return completed;
    }

    /**
     * Process all textbox logic.
     * @param delta Number of milliseconds elapsed from last update.
     * @return True once the textbox is fully expanded, false otherwise.
     */
    private static final boolean updateTextbox(int delta) {
        int timer = DCBolt.smTextboxTimer;

        // the expand animation stops at 600
        DCBolt.smTextboxTimer = Math.min(timer + delta, 600);

        spriteObjectArrayUpdate(gameSprites, delta);

        // once fully expanded the menu is updated
        if (DCBolt.smTextboxTimer == 600) {
            smTextboxMenu.update(delta);

            // the animation has just ended
            if (timer < 600) {
                updateStateTransitions();
            }

            return true;
        }

        return false;
    }

    /**
     * Draws a vertical gradient in the specified rectangle.
     * @param g The graphic context.
     * @param x Rectangle top-left x-coordinate.
     * @param y Rectangle top-left y-coordinate.
     * @param width Rectangle width.
     * @param height Rectangle height.
     * @param colTop The top RGB value.
     * @param colBot The bottom RGB value.
     * @param step The height in pixels of each band of the gradient.
     */
    public static final void drawGradientRect(Graphics g, final int x, int y, final int width, final int height,
            final int colTop, final int colBot, final int step) {
        // Each channel is kept with its 8 bits at bits 16 to 23, leaving 16 fraction bits so that
        // small per-band deltas still add up. For example, black to 0xFF0000 over height 255 with
        // step 1 gives rd = 0x10000, one red level per row.
        int r = colTop & 16711680;
        // height must not be 0, since it divides here.
        int rd = ((colBot & 16711680) - r) * step / height;
        int g1 = (colTop & 65280) << 8;
        int gd = (((colBot & 65280) << 8) - g1) * step / height;
        int b = (colTop & 255) << 16;
        int bd = (((colBot & 255) << 16) - b) * step / height;

        int y2 = y + height;

        // When height is not a multiple of step, the last band reaches up to step - 1 pixels past
        // the rectangle.
        for (; y < y2; y += step) {
            // The masks drop the fraction bits before the color is set.
            g.setColor((r & 16711680) | ((g1 >> 8) & 65280) | (b >> 16));
            g.fillRect(x, y, width, step);

            r += rd;
            g1 += gd;
            b += bd;
        }
    }

    /**
     * Return the specified collision box for this sprite object.
     * @param spriteObj The sprite object.
     * @param id The collision box identifier.
     * @return The data collision box, or null if there is none with this identifier.
     */
    public static final int[] getCollisionBox(Sprite spriteObj, int id) {
        short[] data = spriteObj.getData();
        int pos = spriteObj.getDataOffset();
        int count = data[pos++];

        // Data at the offset is a count followed by entries of five shorts: the id, then the four
        // box values copied into b[0] to b[3].
        while (--count >= 0) {
            if (data[pos] == id) {
                // The mask works only while collisionBoxes.length is a power of two. The returned
                // array is shared and is overwritten eight lookups later, so callers must copy the
                // values if they keep them.
                int[] b = collisionBoxes[collisionIndex++ & (collisionBoxes.length - 1)];
                b[0] = data[++pos];
                b[1] = data[++pos];
                b[2] = data[++pos];
                b[3] = data[++pos];
                return b;
            }

            // Skips the id and the four values of an entry that does not match.
            pos += 5;
        }

        return null;
    }

    /**
     * Updates the specified array of sprite objects. 
     * @param spriteObjs The array of Sprite objects to update.
     * @param timeElapsed Number of milliseconds elapsed from last update.
     */
    public static final void spriteObjectArrayUpdate(Sprite[] spriteObjs, int timeElapsed) {
        int len = spriteObjs.length;

        for (int i = 0; i < len; i++) {
            if (spriteObjs[i] != null) {
                spriteObjs[i].advance(timeElapsed);
            }
        }
    }

    /**
     * Draws the graphical number.
     * @param g Graphic object where the numbers must be drawn, or null to only measure them.
     * @param number The numeric value.
     * @param divisor The power of ten of the first digit, or -1 to use as many digits as needed.
     * @param offsetX X-coordinate to use for drawing.
     * @param positionY Y-coordinate to use for drawing.
     * @param spriteObj The spriteobject used like numbers.
     * @param isDecimal True to draw the frame 10 after the digits.
     * @return The width of the drawn number.
     */
    public static final int drawGraphicalNumbers(Graphics g, int number, int divisor, int offsetX, int positionY,
            Sprite spriteObj, boolean isDecimal) {
        int initialX = offsetX;

        // without a divisor, take the highest power of ten not above the number
        if (divisor == -1) {
            divisor = 1;

            while ((divisor * 10) <= number) {
                divisor *= 10;
            }
        } else {
            // clamp the number to the digits the divisor allows
            number = Math.min(number, divisor * 10 - 1);
        }

        // write the sequence of digits according to the divisor
        while (divisor != 0) {
            int value = number / divisor;
            number -= value * divisor;

            spriteObj.setFrame(value);

            // A null context still sets the frames and advances, which lets callers measure the
            // width before drawing.
            if (g != null) {
                spriteObj.draw(g, offsetX, positionY);
            }

            // Each digit advances by the third value of collision box 0, so every digit frame
            // needs a box with id 0.
            offsetX += getCollisionBox(spriteObj, 0)[2];
            divisor /= 10;
        }

        if (isDecimal) {
            spriteObj.setFrame(10);

            if (g != null) {
                spriteObj.draw(g, offsetX, positionY);
            }

            offsetX += getCollisionBox(spriteObj, 0)[2];
        }

        return (offsetX - initialX);
    }

    /**
     * Draws the race progress.
     * @param g The graphic context.
     */
    private static final void drawRaceProgress(Graphics g) {

        int width = DataStore.getWidth();
        int height = DataStore.getHeight();
        
        // base offset of each row
        Sprite spr = boltSprites[0];
        // Each robot row is spaced by the marker sprite height plus 10 pixels.
        int offsetY = spr.getHeight() + 10;

        int delta = (int) System.currentTimeMillis() - smTimeStamp;
        // distance covered by the current move
        int v = 0;
        int total = currentStage;

        if (smGameState == 10) {
            total = goalCount;

            // ease-in movement over 3000
            int t = Math.min(delta, 3000);
            delta = t * t / 3000;

            v = offsetY * delta / 3000;
        }

        // move proportional to the distance between the positions
        if (smGameState == 8) {
            total = cursorIndex;

            // The move over 2000 ms covers every row between the two positions, in the same
            // ease-in.
            int diffJmp = Math.abs(currentStage - cursorIndex);
            int t = Math.min(delta, 2000);
            delta = t * t / 2000;

            v = offsetY * diffJmp * delta / 2000;
        }

        int totalLevel = (offsetY * (total + 1));

        if (smGameState == 10) {
            totalLevel -= v;
        }

        if (smGameState == 8) {
            if (currentStage < cursorIndex) {
                totalLevel -= v;
            } else if (currentStage > cursorIndex) {
                totalLevel += v;
            }
        }

        int sep = height >> 1;
        int offset = height >> 1;

        // the last position sits near the bottom of the screen
        if (total == 29) {
            offset = height - DataStore.getBorderHeight() - (spr.getHeight() - spr.getOffset());
            if (smGameState == 10) {
                offset -= ((offset - sep) * delta) / 3000;
            }
            

        }

        int proX = totalLevel - offset;

        if (smGameState == 30) {
            // duration of the move
            int r = 10000 * (1 + goalCount) / 30;

            int vM = Math.min(delta, r);

            int def = offsetY * total;
            int p0 = def;
            int p1 = def;

            // cubic curve between the two positions
            int t2 = delta * delta / r;
            int t3 = t2 * vM / r;

            int jump = (p0 * vM + (4 * p0 - p1) * t2 + (-3 * p0 + p1) * t3 >> 1) / r;

            proX = (proX - def) + jump;
        }

        // total number of bands of the background
        int rangeCount = 0;

        // The background scroll is scaled from 30 rows of offsetY pixels to the sum of the ten
        // band heights.
        for (int pos = 0; pos < 10; pos++) {
            rangeCount += WeatherEffects.bandHeights[pos];
        }

        int stepCount = (((height + (proX)) * rangeCount)) / (30 * offsetY);

        // draw the background
        WeatherEffects.drawObjects(g, 0, stepCount, 1);

        // draw the vertical track in the middle of the screen
        int powerX = boltSprites[10].getWidth();
        int midX = (width >> 1);
        int midY = 0;

        g.setClip(midX - (powerX >> 1), 0, powerX, height);
        drawTiledSpriteObject(g, boltSprites[10], midX, midY, 1, height);

        g.setClip(0, 0, width, height);

        // the marker in the middle of the screen while moving
        if ((smGameState == 8) || (smGameState == 10)) {
            midX = (width >> 1);
            midY = (height >> 1);

            boltSprites[12].draw(g, midX, midY);
            boltSprites[11].setFrame(0);
            boltSprites[11].draw(g, midX, midY);
            
        }

        // draw all robot rows
        for (int posX = 0; posX < 29; posX++) {
            int posY = posX + 1;

            drawRobotRow(g, smOpponentRobotData[posX], posY, posY * offsetY - proX, posX);
        }
    }
    
}
