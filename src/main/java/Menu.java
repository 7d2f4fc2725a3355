import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list menu: title, items (text, images, sprite, range), focus, scrolling and soft keys.
 * <p>
 * Items sit in numbered slots; an empty slot is left out. An item with an action other than -1
 * can take the focus; up and down move it (wrapping), or scroll the text when no item can.
 * The left soft key, FIRE or '5' activates the focused item; left and right change a focused
 * range item, which then reports its action. A held direction repeats after 400 ms, every
 * 120 ms, timed by keyTimer (0 = no key held), so the framework's repeat events are not used.
 * <p>
 * setup(style, maxItems, flags): style 0 centres each item, style 1 puts items on the left (the
 * items' own style argument always equals the menu's at the callers, so it is not kept).
 * Flags bit 1 centres every item; bit 2 makes the menu take the whole layout height with its
 * items centred in it. Otherwise the menu is as high as its content (at most the layout height).
 * height is the whole menu, itemHeight the part below the title.
 * <p>
 * Item sprites loop their animation 0; a range item's sprite shows animation 3 at its minimum
 * (DCBolt gives the sound item a fourth animation for that). The cursor sprite is drawn at the
 * left of the focused item; the controls sprite's animations 0 and 1 at the two ends of a focused
 * range item's bar.
 */
public class Menu {
    public static int keyTimer;
    public static int scrollOffset;
    public int selectedIndex;
    public int height;
    public int itemHeight;

    private static final int GAP = 4;
    private static final int ROW_GAP = 2;
    private static final int SEGMENT = 6;
    private static final int FOCUS_COLOUR = 0x3858a8;
    private static final int REPEAT_DELAY = 400;
    private static final int REPEAT_STEP = 120;

    private static Font2 defaultItemFont;
    private static Font2 defaultFocusFont;
    private static Font2 defaultTitleFont;
    private static Font2 currentItemFont;
    private static Font2 currentFocusFont;
    private static Font2 currentTitleFont;
    private static Sprite controls;
    private static Sprite cursor;
    /** The held direction key character, repeated while keyTimer is above 0. */
    private static int heldKey;
    /** The menu that last reported an action, and the next slot nextValue hands out. */
    private static Menu lastMenu;
    private static int valueIndex;

    private int style;
    private int flags;
    private Item[] items;
    private String title;
    private String[] titleLines = new String[0];
    private int titleHeight;
    private int contentHeight;
    private int leftKey = -1;
    private int rightKey = -1;
    private int width;
    private int sizeHeight;
    private Font2 itemFont;
    private Font2 focusFont;
    private Font2 titleFont;
    /** What update returns next: {1, action}, {0, command} or null. */
    private int[] result;

    /** One menu entry. */
    private static class Item {
        String text;
        Image[] images;
        Sprite sprite;
        boolean range;
        int min;
        int max;
        int value;
        int action;
        /** Laid out: the wrapped lines, their widest width, icon size, top and height. */
        String[] lines;
        int textWidth;
        int iconWidth;
        int iconHeight;
        int top;
        int height;
        /** The sprite animation this menu last set for a range item, -1 for none yet. */
        int shownAnimation = -1;
    }

    /**
     * Sets the item, focused-item and title fonts. The first call also makes them the defaults
     * that setup() returns to; layout() copies the current ones into the menu.
     */
    public static void setFonts(Font2 item, Font2 focus, Font2 title) {
        if (defaultItemFont == null) {
            defaultItemFont = item;
            defaultFocusFont = focus;
            defaultTitleFont = title;
        }
        currentItemFont = item;
        currentFocusFont = focus;
        currentTitleFont = title;
    }

    public static void setSprites(Sprite controls, Sprite cursor) {
        Menu.controls = controls;
        Menu.cursor = cursor;
    }

    /**
     * Hands out, one per call, the item values of the menu that last reported an action, in slot
     * order: "0" for a slot without a value or past the last one.
     */
    public static String nextValue() {
        int value = 0;
        if (lastMenu != null && valueIndex < lastMenu.items.length) {
            Item item = lastMenu.items[valueIndex++];
            if (item != null) {
                value = item.value;
            }
        }
        return Integer.toString(value);
    }

    /**
     * Breaks text into lines no wider than width. A line feed or the two characters backslash-n
     * (how texts.txt writes a break) start a new line. A word wider than width is cut.
     */
    public static String[] wrapText(String text, Font2 font, int width) {
        Vector lines = new Vector();
        if (text != null) {
            int start = 0;
            while (true) {
                int end = text.indexOf('\n', start);
                int escaped = text.indexOf("\\n", start);
                int next;
                if (escaped >= 0 && (end < 0 || escaped < end)) {
                    end = escaped;
                    next = end + 2;
                } else {
                    next = end + 1;
                }
                if (end < 0) {
                    wrapParagraph(text.substring(start), font, width, lines);
                    break;
                }
                wrapParagraph(text.substring(start, end), font, width, lines);
                start = next;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrapParagraph(String text, Font2 font, int width, Vector lines) {
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            start = end + 1;
            if (word.length() == 0) {
                continue;
            }
            String joined = line.length() == 0 ? word : line + " " + word;
            if (font.stringWidth(joined) <= width) {
                line = joined;
                continue;
            }
            if (line.length() > 0) {
                lines.addElement(line);
            }
            line = word;
            // Cuts a word that does not fit a line on its own, keeping at least one character.
            while (line.length() > 1 && font.stringWidth(line) > width) {
                int cut = line.length() - 1;
                while (cut > 1 && font.stringWidth(line.substring(0, cut)) > width) {
                    cut--;
                }
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut);
            }
        }
        lines.addElement(line);
    }

    /**
     * Empties the menu for up to maxItems slots and returns the fonts to the defaults.
     */
    public void setup(int style, int maxItems, int buttons) {
        this.style = style;
        flags = buttons;
        items = new Item[maxItems];
        title = null;
        leftKey = -1;
        rightKey = -1;
        selectedIndex = -1;
        currentItemFont = defaultItemFont;
        currentFocusFont = defaultFocusFont;
        currentTitleFont = defaultTitleFont;
        itemFont = defaultItemFont;
        focusFont = defaultFocusFont;
        titleFont = defaultTitleFont;
    }

    /**
     * Called when the menu's state is entered: shows its soft keys in the bar (the caller has
     * just cleared it) and forgets held keys and unread results.
     */
    public void reset() {
        if (leftKey != -1) {
            DataStore.setDelay(leftKey, 0);
        }
        if (rightKey != -1) {
            DataStore.setDelay(rightKey, 0);
        }
        keyTimer = 0;
        result = null;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                items[i].shownAnimation = -1;
            }
        }
    }

    /** The title (null or empty for none). The callers pass no icon and style 1: both unused. */
    public void setTitle(String title, Image icon, int style) {
        this.title = title;
    }

    /** Sets the command of soft key side (0 left, 1 right); -1 = none. */
    public void setSoftKey(int command, int side) {
        if (side == 0) {
            leftKey = command;
        } else {
            rightKey = command;
        }
    }

    /**
     * A text item with optional images (normal, focused, ...) before the text; action -1 makes
     * it a plain line that takes no focus.
     */
    public void setItem(int index, int style, String text, Image[] images, int action) {
        Item item = newItem(index, text, action);
        item.images = images;
    }

    /** A text item with a sprite before the text. */
    public void setSpriteItem(int index, int style, String text, Sprite sprite, int action) {
        Item item = newItem(index, text, action);
        item.sprite = sprite;
    }

    /** A sprite, text and a bar of values min..max, starting at min. */
    public void setRangeItem(int index, String text, Sprite sprite, int min, int max, int action) {
        Item item = newItem(index, text, action);
        item.sprite = sprite;
        item.range = true;
        item.min = min;
        item.max = max;
        item.value = min;
    }

    private Item newItem(int index, String text, int action) {
        Item item = new Item();
        item.text = text;
        item.action = action;
        items[index] = item;
        return item;
    }

    public void setItemValue(int index, int value) {
        items[index].value = value;
    }

    /** The value of the item in slot index, 0 for an empty slot. */
    public int getValue(int index) {
        return items[index] != null ? items[index].value : 0;
    }

    /**
     * Focuses slot index, or the next item after it that can take the focus (wrapping);
     * selectedIndex is -1 when no item can.
     */
    public void select(int index) {
        int count = items.length;
        index = Math.max(index, 0);
        selectedIndex = -1;
        for (int k = 0; k < count; k++) {
            if (canFocus((index + k) % count)) {
                selectedIndex = (index + k) % count;
                return;
            }
        }
    }

    /** The size layout() fits the menu into. */
    public void setSize(int width, int height) {
        this.width = width;
        sizeHeight = height;
    }

    public void layout(int width, int height) {
        setSize(width, height);
        layout();
    }

    /**
     * Takes the current fonts, wraps the title and items to the width and sets height and
     * itemHeight. The scroll returns to the top.
     */
    public void layout() {
        itemFont = currentItemFont;
        focusFont = currentFocusFont;
        titleFont = currentTitleFont;
        titleLines = title == null || title.length() == 0 ? new String[0] : wrapText(title, titleFont, width);
        titleHeight = titleLines.length == 0 ? 0 : titleLines.length * titleFont.getLineHeight() + GAP;
        int lineHeight = lineHeight();
        int y = 0;
        for (int i = 0; i < items.length; i++) {
            Item item = items[i];
            if (item == null) {
                continue;
            }
            item.iconWidth = 0;
            item.iconHeight = 0;
            if (item.images != null) {
                item.iconWidth = item.images[0].getWidth();
                item.iconHeight = item.images[0].getHeight();
            } else if (item.sprite != null) {
                item.iconWidth = item.sprite.getWidth();
                item.iconHeight = item.sprite.getHeight();
            }
            int textWidth = width - (sideMargin(item) << 1) - (item.iconWidth > 0 ? item.iconWidth + GAP : 0)
                    - (item.range ? rangeWidth(item) + GAP : 0);
            Font2 font = wrapFont(item);
            item.lines = wrapText(item.text, font, textWidth);
            item.textWidth = 0;
            for (int k = 0; k < item.lines.length; k++) {
                item.textWidth = Math.max(item.textWidth, font.stringWidth(item.lines[k]));
            }
            item.top = y;
            item.height = Math.max(item.iconHeight, Math.max(item.lines.length, item.range ? 1 : 0) * lineHeight) + ROW_GAP;
            y += item.height;
        }
        contentHeight = y;
        height = (flags & 2) != 0 ? sizeHeight : Math.min(sizeHeight, titleHeight + contentHeight);
        itemHeight = height - titleHeight;
        scrollOffset = 0;
    }

    /**
     * Runs the key repeat, animates the item sprites and keeps the focused item in view.
     * @return {1, action} for an activated or changed item, {0, command} for a soft key, else
     *         null.
     */
    public int[] update(int delta) {
        if (keyTimer > 0) {
            keyTimer += delta;
            if (keyTimer > REPEAT_DELAY) {
                keyTimer = REPEAT_DELAY - REPEAT_STEP;
                move(heldKey);
            }
        }
        if (cursor != null) {
            cursor.advance(delta);
        }
        for (int i = 0; i < items.length; i++) {
            Item item = items[i];
            if (item == null || item.sprite == null) {
                continue;
            }
            if (item.range) {
                int animation = item.value == item.min ? 3 : 0;
                if (item.shownAnimation != animation) {
                    item.sprite.setAnimation(animation, -1, false);
                    item.shownAnimation = animation;
                }
            }
            // A sprite shared by several items moves on once.
            boolean shared = false;
            for (int k = 0; k < i; k++) {
                if (items[k] != null && items[k].sprite == item.sprite) {
                    shared = true;
                }
            }
            if (!shared) {
                item.sprite.advance(delta);
            }
        }
        Item focused = focusedItem();
        if (focused != null) {
            if (focused.top + focused.height > scrollOffset + itemHeight) {
                scrollOffset = focused.top + focused.height - itemHeight;
            }
            if (focused.top < scrollOffset) {
                scrollOffset = focused.top;
            }
        }
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - itemHeight));
        int[] reported = result;
        result = null;
        return reported;
    }

    /**
     * @param keyCode The key code, or the soft-key command for type 3.
     * @param type 0 press, 1 release, 2 repeat (unused: update repeats), 3 soft key.
     */
    public void keyEvent(int keyCode, int type) {
        if (type == 3) {
            if (keyCode == leftKey) {
                if (!activate()) {
                    result = new int[] { 0, keyCode };
                }
            } else if (keyCode == rightKey) {
                result = new int[] { 0, keyCode };
            }
            return;
        }
        int key = DataStore.toKeyChar(keyCode);
        if (type == 1) {
            if (key == heldKey) {
                keyTimer = 0;
            }
        } else if (type == 0) {
            if (key == '5') {
                activate();
            } else if (key == '2' || key == '8' || key == '4' || key == '6') {
                move(key);
                heldKey = key;
                keyTimer = 1;
            }
        }
    }

    /** Draws the menu with its top-left corner at (x, y). */
    public void draw(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < titleLines.length; i++) {
            titleFont.drawString(g, titleLines[i], x + (width >> 1), y + i * titleFont.getLineHeight(),
                    Graphics.TOP | Graphics.HCENTER);
        }
        int top = y + titleHeight;
        g.clipRect(x, top, width, itemHeight);
        int rowsY = top - scrollOffset;
        if ((flags & 2) != 0 && contentHeight < itemHeight) {
            rowsY += itemHeight - contentHeight >> 1;
        }
        for (int i = 0; i < items.length; i++) {
            Item item = items[i];
            if (item == null) {
                continue;
            }
            int rowY = rowsY + item.top;
            int rowHeight = item.height - ROW_GAP;
            if (rowY < top + itemHeight && rowY + rowHeight > top) {
                drawItem(g, item, i == selectedIndex, x, rowY, rowHeight);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawItem(Graphics g, Item item, boolean focused, int x, int rowY, int rowHeight) {
        if (focused) {
            g.setColor(FOCUS_COLOUR);
            g.fillRect(x + 1, rowY, width - 2, rowHeight);
            if (cursor != null) {
                short[] b = cursor.getBounds();
                cursor.draw(g, x + 1 + b[0], rowY + (rowHeight - b[3] >> 1) + b[1]);
            }
        }
        int iconPart = item.iconWidth > 0 ? item.iconWidth + (item.textWidth > 0 ? GAP : 0) : 0;
        int blockWidth = iconPart + item.textWidth + (item.range ? GAP + rangeWidth(item) : 0);
        boolean centred = style == 0 || (flags & 1) != 0;
        int left = centred ? x + (width - blockWidth >> 1) : x + sideMargin(item);
        int iconY = rowY + (rowHeight - item.iconHeight >> 1);
        if (item.images != null) {
            g.drawImage(item.images[focused && item.images.length > 1 ? 1 : 0], left, iconY,
                    Graphics.TOP | Graphics.LEFT);
        } else if (item.sprite != null) {
            short[] b = item.sprite.getBounds();
            item.sprite.draw(g, left + b[0], iconY + b[1]);
        }
        Font2 font = focused ? focusFont : itemFont;
        int lineHeight = lineHeight();
        int textX = left + iconPart;
        int textY = rowY + (rowHeight - item.lines.length * lineHeight >> 1);
        for (int k = 0; k < item.lines.length; k++) {
            if (centred) {
                font.drawString(g, item.lines[k], textX + (item.textWidth >> 1), textY + k * lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                font.drawString(g, item.lines[k], textX, textY + k * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (item.range) {
            drawRange(g, item, focused, textX + item.textWidth + GAP, rowY, rowHeight);
        }
    }

    /** The bar: one segment per step above min, filled up to the value, arrows when focused. */
    private void drawRange(Graphics g, Item item, boolean focused, int x, int rowY, int rowHeight) {
        int barHeight = Math.max(4, lineHeight() >> 1);
        int barY = rowY + (rowHeight - barHeight >> 1);
        int controlsWidth = controls != null ? controls.getWidth() : 0;
        if (focused && controls != null) {
            drawControl(g, 0, x, barY + (barHeight >> 1));
        }
        int segmentX = x + controlsWidth;
        for (int s = 0; s < item.max - item.min; s++) {
            if (s < item.value - item.min) {
                g.setColor(0xffffff);
                g.fillRect(segmentX, barY, SEGMENT, barHeight);
            } else {
                g.setColor(0x808080);
                g.drawRect(segmentX, barY, SEGMENT - 1, barHeight - 1);
            }
            segmentX += SEGMENT + 1;
        }
        if (focused && controls != null) {
            drawControl(g, 1, segmentX, barY + (barHeight >> 1));
        }
    }

    /** Draws animation (0 left, 1 right) of the controls sprite, its left edge at x, centred on y. */
    private static void drawControl(Graphics g, int animation, int x, int y) {
        controls.setAnimation(animation, -1, false);
        short[] b = controls.getBounds();
        controls.draw(g, x + b[0], y - (b[3] >> 1) + b[1]);
    }

    private int rangeWidth(Item item) {
        return (controls != null ? controls.getWidth() << 1 : 0) + (item.max - item.min) * (SEGMENT + 1);
    }

    /** Room kept on each side: 2 pixels, and the cursor's width for an item that can take focus. */
    private static int sideMargin(Item item) {
        return (cursor != null && item.action != -1 ? cursor.getWidth() : 0) + 2;
    }

    private int lineHeight() {
        return Math.max(itemFont.getLineHeight(), focusFont.getLineHeight());
    }

    /** The font that gives the wider text: focused items are drawn with the focus font. */
    private Font2 wrapFont(Item item) {
        if (item.action != -1 && item.text != null
                && focusFont.stringWidth(item.text) > itemFont.stringWidth(item.text)) {
            return focusFont;
        }
        return itemFont;
    }

    private boolean canFocus(int index) {
        return items[index] != null && items[index].action != -1;
    }

    private Item focusedItem() {
        return selectedIndex >= 0 && selectedIndex < items.length && canFocus(selectedIndex)
                ? items[selectedIndex] : null;
    }

    /** Reports the focused item's action; false when no item with an action has the focus. */
    private boolean activate() {
        Item item = focusedItem();
        if (item == null) {
            return false;
        }
        report(item.action);
        return true;
    }

    private void report(int action) {
        result = new int[] { 1, action };
        lastMenu = this;
        valueIndex = 0;
    }

    /** Up/down move the focus, or scroll by a line; left/right step a focused range item. */
    private void move(int key) {
        if (key == '2' || key == '8') {
            int step = key == '2' ? -1 : 1;
            int count = items.length;
            boolean any = false;
            for (int k = 1; k <= count; k++) {
                int index = ((selectedIndex + step * k) % count + count) % count;
                if (canFocus(index)) {
                    selectedIndex = index;
                    any = true;
                    break;
                }
            }
            if (!any) {
                scrollOffset = Math.max(0, Math.min(scrollOffset + step * lineHeight(), contentHeight - itemHeight));
            }
            return;
        }
        Item item = focusedItem();
        if (item != null && item.range) {
            int value = Math.max(item.min, Math.min(item.max, item.value + (key == '4' ? -1 : 1)));
            if (value != item.value) {
                item.value = value;
                report(item.action);
            }
        }
    }
}
