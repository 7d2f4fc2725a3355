import javax.microedition.lcdui.Graphics;

/**
 * The story scenes: the intro's three parts (states 91, 93, 95) and the outro (state 29).
 * Each part is a pair of sprites played once on black at the screen centre; a part is over
 * when its sprites have finished and its duration has passed.
 */
public class DialogBox {
    /** Resource ids, two per part: intro parts 0, 1, 2, then the outro (part 3). */
    private static final int[] IDS = {0x60D00, 0x60D01, 0x60D02, 0x60D03, 0x60D04, 0x60D05, 0x60D06, 0x60D07};
    private static final int SPRITES_PER_PART = 2;
    private static final int OUTRO = 3;
    /** Shortest time each part is shown, in ms. */
    private static final int[] DURATIONS = {3000, 3000, 3000, 5000};

    private static short[][][] data = new short[IDS.length][][];
    private static boolean done;
    private static Sprite[] sprites;
    private static int part = -1;
    private static int clock;

    /** True once the scene asked for by the last loadScene/loadSequence run is loaded. */
    public static boolean isDone() {
        return done;
    }

    /** Loads the outro's share for this step (progress 0..100 in steps of 5). */
    public static void loadScene(int progress) {
        load(OUTRO * SPRITES_PER_PART, SPRITES_PER_PART, progress);
    }

    /** Loads the intro's share for this step (progress 0..100 in steps of 5). */
    public static void loadSequence(int progress) {
        load(0, OUTRO * SPRITES_PER_PART, progress);
    }

    /**
     * Spreads the ids first..first+count-1 over the 21 steps. Step 0 drops what an earlier load
     * left; the last step marks the scene loaded.
     */
    private static void load(int first, int count, int progress) {
        int step = progress / 5;
        if (step == 0) {
            reset();
            data = new short[IDS.length][][];
        }
        for (int i = 0; i < count; i++) {
            if (i * 21 / count == step) {
                data[first + i] = Sprite.loadData(IDS[first + i]);
            }
        }
        if (progress >= 100) {
            done = true;
        }
    }

    /**
     * Makes isDone false and releases the part being played. The loaded data stays until the
     * next load or finishLogos, since state 29 calls this after loading and then plays the outro.
     */
    public static void reset() {
        done = false;
        releasePart();
    }

    private static void releasePart() {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].release();
            }
        }
        sprites = null;
        part = -1;
        clock = 0;
    }

    public static void loadFirstPart() {
        startPart(0);
    }

    public static void loadSecondPart() {
        startPart(1);
    }

    public static void loadThirdPart() {
        startPart(2);
    }

    /** Releases the playing part and builds the sprites of part p from the loaded data. */
    private static void startPart(int p) {
        releasePart();
        sprites = new Sprite[SPRITES_PER_PART];
        for (int i = 0; i < SPRITES_PER_PART; i++) {
            sprites[i] = new Sprite(data[p * SPRITES_PER_PART + i], true);
            sprites[i].setAnimation(0, 1, true);
        }
        part = p;
    }

    public static boolean updateFirstLogo(int delta) {
        return advance(delta);
    }

    public static boolean updateSecondLogo(int delta) {
        return advance(delta);
    }

    public static boolean updateThirdLogo(int delta) {
        return advance(delta);
    }

    /** Advances the outro, starting it on the first call after the state 29 reset. */
    public static boolean updateOutro(int delta) {
        startOutro();
        return advance(delta);
    }

    private static void startOutro() {
        if (part != OUTRO) {
            startPart(OUTRO);
        }
    }

    /** Advances the playing part; true once its sprites are complete and its duration is over. */
    private static boolean advance(int delta) {
        clock += delta;
        boolean over = clock >= DURATIONS[part];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].advance(delta);
            over &= sprites[i].isComplete();
        }
        return over;
    }

    /** The intro is over: releases its part and its data. */
    public static void finishLogos() {
        reset();
        data = new short[IDS.length][][];
    }

    /** Draws the outro (state 29). */
    public static void drawIntroPage(Graphics g, int x, int y) {
        startOutro();
        drawPart(g, x, y);
    }

    public static void drawFirstPage(Graphics g, int x, int y) {
        drawPart(g, x, y);
    }

    public static void drawSecondPage(Graphics g, int x, int y) {
        drawPart(g, x, y);
    }

    public static void drawThirdPage(Graphics g, int x, int y) {
        drawPart(g, x, y);
    }

    private static void drawPart(Graphics g, int x, int y) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].draw(g, x, y);
        }
    }
}
