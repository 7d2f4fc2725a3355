import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite over animation data: one short[] per animation.
 * <p>
 * Layout of one animation (all values are shorts):
 * <pre>
 * [0] frame width      [1] frame height
 * [2] anchor x         [3] anchor y       (from the frame's top-left corner)
 * [4] frame count n
 * [5] image id, high 16 bits   [6] image id, low 16 bits  (both -1: no image, nothing is drawn)
 * [7 .. 7+n-1] offset of each frame's record in this array
 * frame record at offset o:
 *   [o] duration in ms (above 0)   [o+1] source x   [o+2] source y  (of the frame in the image)
 *   [o+3] box count k, then k boxes of {id, x, y, w, h}, x and y relative to the anchor
 * </pre>
 * getDataOffset() is o+3, where DCBolt.getCollisionBox reads the box list.
 * A resource (DataStore.loadStream(id)) holds one animation: an unsigned short count, then that
 * many shorts. An id without a resource gives the blank placeholder: 16x16, anchor (0, 0),
 * 16 frames of 100 ms, boxes 0-7 each {0, 0, 16, 16}, no image.
 * <p>
 * loadData(int) builds a one-animation set; setAnimation clamps the animation index to the
 * animations there are (every caller asks for animation 0, except Menu, which asks for 3 only on
 * its four-animation item sprites), and setFrame clamps the frame.
 * <p>
 * Playing: a new sprite loops animation 0 forever. setAnimation(anim, 1, hold) plays once; at the
 * end isComplete() turns true and the sprite keeps the last frame when hold is true, or draws
 * nothing when hold is false.
 */
public class Sprite {
    /** The placeholder animation given for every id that has no resource. */
    private static final short[] BLANK = buildBlank();

    private short[][] animations;
    /** Images of each animation, loaded now or on first draw (see the constructor). */
    private Image[] images;
    private int anim;
    private short[] data;
    private int frame;
    private int time;
    private int loops;
    private boolean hold;
    private boolean complete;
    private final short[] bounds = new short[4];

    /**
     * @param animations One short[] per animation.
     * @param flag True to load the animations' images now (a loading step), false to load each
     *             on its first draw.
     */
    public Sprite(short[][] animations, boolean flag) {
        this.animations = animations;
        images = new Image[animations.length];
        if (flag) {
            for (int i = 0; i < animations.length; i++) {
                images[i] = loadAnimationImage(animations[i]);
            }
        }
        setAnimation(0, -1, false);
    }

    /** One animation from the resource with this id (see loadData(int[])). */
    public static short[][] loadData(int id) {
        return loadData(new int[] { id });
    }

    /** One animation per id, in order. */
    public static short[][] loadData(int[] ids) {
        short[][] result = new short[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            result[i] = loadAnimationData(ids[i]);
        }
        return result;
    }

    /**
     * Reads one animation; the placeholder when the resource is missing or unreadable.
     */
    public static short[] loadAnimationData(int id) {
        DataInputStream in = DataStore.loadStream(id);
        if (in == null) {
            return BLANK;
        }
        try {
            short[] result = new short[in.readUnsignedShort()];
            for (int i = 0; i < result.length; i++) {
                result[i] = in.readShort();
            }
            return result;
        } catch (IOException e) {
            return BLANK;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The image resource with this id (a blank placeholder when absent). The two other
     * arguments (0 and 1 at the only call) select nothing: the resource is one whole image.
     */
    public static Image createImage(int id, int a, int b) {
        return DataStore.loadImage(id);
    }

    /**
     * Nothing to open: each animation is read by its own id through DataStore.loadStream.
     */
    public static void initLoader() throws IOException {
    }

    /** Draws the current frame with its anchor at (x, y). */
    public void draw(Graphics g, int x, int y) {
        if (complete && !hold) {
            return;
        }
        if (images[anim] == null) {
            images[anim] = loadAnimationImage(data);
        }
        Image image = images[anim];
        if (image != null) {
            int o = data[7 + frame];
            g.drawRegion(image, data[o + 1], data[o + 2], data[0], data[1], 0,
                    x - data[2], y - data[3], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Moves the animation on by delta ms; each frame lasts its own duration. */
    public void advance(int delta) {
        if (complete) {
            return;
        }
        time += delta;
        int count = data[4];
        int duration;
        while (time >= (duration = data[data[7 + frame]])) {
            time -= duration;
            if (frame + 1 < count) {
                frame++;
            } else if (loops == -1 || loops > 1) {
                if (loops > 1) {
                    loops--;
                }
                frame = 0;
            } else {
                complete = true;
                time = 0;
                return;
            }
        }
    }

    /**
     * Starts an animation from its first frame.
     * @param anim The animation index, clamped to the last animation.
     * @param loops -1 to loop forever, otherwise the number of plays (1 = once).
     * @param hold True to keep the last frame once played, false to draw nothing then.
     */
    public void setAnimation(int anim, int loops, boolean hold) {
        this.anim = Math.max(0, Math.min(anim, animations.length - 1));
        data = animations[this.anim];
        this.loops = loops;
        this.hold = hold;
        frame = 0;
        time = 0;
        complete = false;
    }

    /** Jumps to a frame (clamped) of the current animation and plays on from there. */
    public void setFrame(int frame) {
        this.frame = Math.max(0, Math.min(frame, data[4] - 1));
        time = 0;
        complete = false;
    }

    public int getFrameCount() {
        return data[4];
    }

    /** True once an animation played a fixed number of times has ended. */
    public boolean isComplete() {
        return complete;
    }

    public int getWidth() {
        return data[0];
    }

    public int getHeight() {
        return data[1];
    }

    public int getHalfWidth() {
        return data[0] >> 1;
    }

    /** Half the larger side of the frame. */
    public int getRadius() {
        return Math.max(data[0], data[1]) >> 1;
    }

    /** {anchorX, anchorY, width, height}; the array is reused by later calls. */
    public short[] getBounds() {
        bounds[0] = data[2];
        bounds[1] = data[3];
        bounds[2] = data[0];
        bounds[3] = data[1];
        return bounds;
    }

    public int getAnchorY() {
        return data[3];
    }

    /** The anchor x, from the frame's left edge. */
    public int getX() {
        return data[2];
    }

    /** The current animation's data. */
    public short[] getData() {
        return data;
    }

    /** Where the current frame's box list starts in getData(). */
    public int getDataOffset() {
        return data[7 + frame] + 3;
    }

    /**
     * Drops the images; the data stays shared with the loader's cache. A later draw loads the
     * image again.
     */
    public void release() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    private static Image loadAnimationImage(short[] animation) {
        int id = animation[5] << 16 | (animation[6] & 0xFFFF);
        return id == -1 ? null : DataStore.loadImage(id);
    }

    private static short[] buildBlank() {
        final int frames = 16;
        final int boxes = 8;
        final int record = 4 + boxes * 5;
        short[] d = new short[7 + frames + frames * record];
        d[0] = 16;
        d[1] = 16;
        d[4] = frames;
        d[5] = -1;
        d[6] = -1;
        for (int f = 0; f < frames; f++) {
            int o = 7 + frames + f * record;
            d[7 + f] = (short) o;
            d[o] = 100;
            d[o + 3] = boxes;
            for (int b = 0; b < boxes; b++) {
                int p = o + 4 + b * 5;
                d[p] = (short) b;
                d[p + 3] = 16;
                d[p + 4] = 16;
            }
        }
        return d;
    }
}
