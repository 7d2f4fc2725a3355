/*
 * Runs the screen effects as fixed pools of timed entries (sparks, expanding bolts, looping rain
 * drops and drifting particles), plus a one-off flash that emits particles, a ring effect drawn
 * from bolt frames, and a banded gradient sky with scrolling parallax objects. All state is static
 * and shared: each effect is started by a spawn, init or update call, aged by an advance call
 * taking elapsed time, and painted by a draw call, with an age of 0 marking a free or idle entry.
 * loadSprites must reach the matching progress before the draw calls run, and buildObjects must
 * run before drawObjects or advanceObjects, since objects is null until then. drawSparks takes its
 * square colour from the glow that setGlow starts and advanceObjects fades, and drawObjects
 * records the top visible band that getDarkenedColor reads.
 */
import javax.microedition.lcdui.Graphics;

public final class WeatherEffects {

    /**
     * Pool sizes; the counts of drops, particles, sparks and bolt slots never exceed these.
     */
    private static final int RAIN_DROPS = 32;
    private static final int PARTICLES = 64;
    private static final int SPARKS = 16;
    private static final int BOLTS = 16;

    /**
     * Period of each rain drop's looping timer; updateRain recomputes it from the intensity.
     */
    private static int decorSpeed = 700;
    /**
     * Number of live rain drops, 0 until updateRain is given an intensity other than -1.
     */
    private static int decorCount = 0;

    private static int layerOffset;

    /**
     * Bolt slots in use, set by initBolts to between 5 and BOLTS; advanceBolts and drawBolts loop
     * over only this many.
     */
    private static int boltCount;

    /**
     * Per particle: [0] age (0 when free, otherwise 1 to 499), [1]/[2] origin, [3]/[4] velocity,
     * [5] type, where 11 selects particleSprite.
     */
    private static int[][] particles = new int[PARTICLES][6];
    private static Sprite particleSprite;
    private static Sprite particleSprite2;
    /**
     * The first updateRain call clears decorCount before anything else.
     */
    private static boolean firstRainUpdate = true;
    /**
     * Per drop: [0] time within the period, [1]/[2] position, [3] previous time, [4] variant 0..5
     * (index into rainSprites), [5] type (1 uses rainType1Sprite).
     */
    private static int[][] rainDrops = new int[RAIN_DROPS][6];

    /**
     * Per bolt: [0] age (0 when free), [1]/[2] centre, [3] current radius, [4] final radius, [5]
     * lifetime.
     */
    private static int[][] bolts = new int[BOLTS][6];

    /**
     * Per spark: [0] age (0 when free), [1]/[2] origin, [3]/[4] velocity, [5] square size, [6]
     * lifetime, [7] 0 for a square, any other value for a line streak.
     */
    private static int[][] sparks = new int[SPARKS][8];

    // Two colours (top, bottom) per sky band.
    public static final int[] sunsetColors = {
        89, 6261, 6261, 16286, 16286, 27847, 27847, 41939, 41939, 835504, 835504, 2411435,
        2411435, 11064685, 11064685, 13949274, 13949274, 16702795, 16702795, 16763465, 16763465, 16754491, 16754491,
        16745005, 16745005, 16734502, 16734502, 16335912, 16335912, 15869995, 11870243, 10359856, 6882847, 6882847,
        6882847, 6882847, 6882847, 6882847, 6882847, 6882847
    };

    /**
     * Six entries per band, read as slot + band * 6: three start colours for slots 0..2, followed
     * by the three colours each slot ping-pongs towards.
     */
    private static final int[] bandPalette = {
        10801636, 18051, 1601, 10801636, 18051, 1601, 10801636, 18051, 1601, 10801636,
        18051, 1601, 10801636, 18051, 1601, 10801636, 18051, 1601, 10801636, 18051, 1601, 10801636, 18051, 1601,
        16777215, 16052452, 9511424, 16777215, 16052452, 9511424, 16777215, 14540253, 131586, 16777215, 14540253,
        131586, 16777215, 14540253, 131586, 16777215, 14540253, 131586, 16777215, 14540253, 131586, 16777215,
        14540253, 131586, 16777215, 14540253, 131586, 16777215, 14540253, 131586, 16777215, 14540253, 131586,
        16777215, 14540253, 131586, 16777215, 14540253, 131586, 16777215, 14540253, 131586, 16777215, 14540253,
        131586, 16777215, 14540253, 131586, 16777215, 14540253, 131586, 16777215, 14540253, 131586, 16777215,
        14540253, 131586, 16777215, 14540253, 131586, 16777215, 14540253, 131586, 16777215, 14540253, 131586,
        16777215, 14540253, 131586, 16711680, 6176851, 16711680, 16777215, 14540253, 131586, 16711680, 6176851,
        16711680, 16777215, 14540253, 131586, 16711680, 6176851, 16711680, 16777215, 14540253, 131586, 16711680,
        6176851, 16711680, 16777215, 14540253, 131586, 16711680, 6176851, 16711680, 0, 0, 0, 16711680, 6176851,
        16711680
    };

    /**
     * Index of the first band drawObjects found on screen; getDarkenedColor takes its sky colour
     * from it.
     */
    private static int topBand;
    /**
     * Sum of all elapsed time passed to advanceObjects; it drives the palette ping-pong.
     */
    private static int gameTick;

    /**
     * Parallel to objects by slot; an entry stays null where the type's id is -1 or the slot was
     * never built, and drawObjects skips it.
     */
    private static Sprite[] objectSprites;

    /**
     * Sprite data ids indexed by object type, 43 in all; -1 means the type gets no sprite.
     */
    private static final int[] objectSpriteIds = {
        262326, 262329, 262331, 262332, 327694, 327696, 262322, 262272, 327690, 262276,
        262320, 262333, 262341, 262294, 327698, 262377, 327711, 262313, 327683, 327707, 262337, 262378, -1, 262369,
        262374, 262375, 262358, 262302, 262312, 327712, 327714, 262349, 262280, 262282, 262352, 262284, 262356,
        262286, 262288, 327727, 327736, 327724, 327722
    };

    /**
     * Also supplies the frames of the ring effect in drawShake.
     */
    private static Sprite boltSprite;
    private static Sprite[] rainSprites;
    private static Sprite rainType1Sprite;

    /**
     * One list of object rows per band, matching bandHeights; buildObjects copies the rows into objects.
     */
    private static final byte[][][] bandObjects = {
        {
            {4, 50, 70, 0, 5}, {0, -3, -1, 0, 6}, {0, -3, -1, 0, 6}, {1, 30, 40, 0, 0}, {2, -3, -1, 0, 0}, {2, -3, -1, 0, 0},
            {3, -1, -1, 0, 0}, {3, -1, -1, 0, 0}, {3, -1, -1, 0, 0}, {3, -1, -1, 0, 0}, {3, -1, -1, 0, 0},
            {7, -1, -1, -5, 0}, {8, -1, -1, -10, 0}, {9, -1, -1, -15, 0}, {7, -1, -1, -5, 0}, {8, -1, -1, -10, 0},
            {7, -1, -1, -5, 0}, {8, -1, -1, -10, 0}, {9, -1, -1, -15, 0}
        },
        {
            {5, 80, 10, 0, 7}, {7, -1, 15, -5, 0}, {8, -1, 5, -10, 0}, {6, 40, 50, 0, 6}, {1, 90, 20, 0, 6},
            {2, -3, -1, 0, 6}, {2, -3, -1, 0, 6}, {3, -1, -1, 0, 6}, {3, -1, -1, 0, 6}, {3, -1, -1, 0, 6},
            {3, -1, -1, 0, 6}, {3, -1, -1, 0, 6}
        },
        {
            {13, 100, 0, -3, 2}, {12, 0, 60, 3, 2}, {2, -3, -1, 0, 6}, {2, -3, -1, 0, 6}, {2, -3, -1, 0, 6},
            {2, -3, -1, 0, 6}, {2, -3, -1, 0, 6}, {3, -1, -1, 0, 6}, {3, -1, -1, 0, 6}, {3, -1, -1, 0, 6},
            {3, -1, -1, 0, 6}, {3, -1, -1, 0, 6}, {3, -1, -1, 0, 6}
        },
        {
            {10, 69, 30, 0, 8}, {11, 55, 65, 0, 16}
        },
        {
            {14, 50, 95, 0, 2}, {15, -1, 95, -10, 6}, {16, -1, 95, 15, 6}, {15, -1, 85, 12, 6}, {16, -1, 100, -5, 6}
        },
        {
            {19, -1, 50, -10, 0}, {17, 75, 100, 0, 3}, {17, 35, 90, 0, 3}
        },
        {
            {18, 55, 100, 0, 4}, {21, -1, 99, -20, 0}, {20, -1, 1, 15, 0}
        },
        {
            {30, 50, 100, 0, 2}, {29, -1, 100, -20, 4}, {31, -1, 70, 15, 4}, {32, -1, 90, -7, 2}
        },
        {
            {33, -1, 60, 9, 2}, {34, -1, 75, -17, 4}
        },
        {
            {35, -1, 20, -10, 3}, {36, -1, 75, 10, 2}, {23, 0, -2, 0, 40},
            {24, -1, 100, 25, 40}, {25, -1, 100, -25, 40}, {26, 0, -2, 0, 60}
        },
        {
            {37, -1, 15, -6, 1}
        },
        {},
        {
            {27, 0, -2, 0, 80}, {28, -1, 100, -25, 40}
        },
        {
            {41, -1, -2, 0, 40}, {42, -1, 100, -10, 40}
        },
        {
            {38, -1, -2, 0, 20}
        },
        {
            {39, -1, -2, 0, 40}, {40, -1, 100, 10, 40}
        },
        {},
        {},
        {},
        {}
    };

    /**
     * Per object: [0] type (index into objectSpriteIds), [1] x as a 16-bit fraction, [2] y as a 16-bit
     * fraction or -1/-2, [3] speed, [4] parallax factor, [5] band top, [6] band height, [7] 1 if
     * drawn in the last frame.
     */
    private static int[][] objects;

    // Height of each sky band.
    public static final int[] bandHeights = {
        180, 200, 120, 160, 120, 140, 120, 120, 120, 120, 120,
        120, 100, 100, 120, 120, 120, 120, 120, 120
    };

    /**
     * Glow strength out of 1000: setGlow sets it to 1000 and advanceObjects lowers it by elapsed
     * time, so a glow fades over 1000 time units; at 0 or below there is no glow.
     */
    private static int lightAlpha;
    private static int lightColor;

    /**
     * [0] flash time (0 when idle), [1]/[2] position, [3] number of emission directions held in
     * flashOffsets.
     */
    private static int[] flashState = new int[4];
    /**
     * Only four rows, so spawnFlashDecor's direction count of 1 + level can be at most 4.
     */
    private static int[][] flashOffsets = new int[4][2];
    private static Sprite flashSprite;

    /**
     * [0] time (0 when idle), [1]/[2] centre, [3] ring count, [4] radius before the << 8 scaling
     * in drawShake.
     */
    private static int[] shakeState = new int[5];

    /**
     * Sprites load in stages as progress passes 20, 40 and 60. Each stage is guarded by its own
     * last sprite, so repeated calls load it only once. drawParticles needs both particle sprites, so
     * it needs progress above 40.
     */
    public static final void loadSprites(int progress) {
        // The array is made on the first call so later stages can fill its slots one group at a
        // time.
        if (rainSprites == null) {
            rainSprites = new Sprite[6];
        }
        if (progress > 20 && particleSprite2 == null) {
            flashSprite = new Sprite(Sprite.loadData(0x200d8), true);
            boltSprite = new Sprite(Sprite.loadData(0x30015), true);
            particleSprite2 = new Sprite(Sprite.loadData(0x30025), true);
        }
        if (progress > 40 && particleSprite == null) {
            rainSprites[0] = new Sprite(Sprite.loadData(0x3003a), true);
            rainSprites[1] = new Sprite(Sprite.loadData(0x30011), true);
            rainSprites[2] = new Sprite(Sprite.loadData(0x3003f), true);
            particleSprite = new Sprite(Sprite.loadData(0x30007), true);
        }
        if (progress > 60 && rainType1Sprite == null) {
            rainSprites[3] = new Sprite(Sprite.loadData(0x30034), true);
            rainSprites[4] = new Sprite(Sprite.loadData(0x30043), true);
            rainSprites[5] = new Sprite(Sprite.loadData(0x30037), true);
            rainType1Sprite = new Sprite(Sprite.loadData(0x60092), true);
        }
        // Full progress also frees every particle and spark and stops the flash, so nothing
        // started earlier carries on.
        if (progress == 100) {
            for (int i = 0; i < PARTICLES; i++) {
                particles[i][0] = 0;
            }
            for (int i = 0; i < SPARKS; i++) {
                sparks[i][0] = 0;
            }
            flashState[0] = 0;
        }
    }

    /**
     * Ages each live spark and frees it once its age reaches the lifetime in [6]; for example age
     * 1400 with lifetime 1500 and elapsed 150 reaches 1550 and becomes 0.
     */
    public static final void advanceSparks(int elapsed) {
        for (int i = 0; i < SPARKS; i++) {
            int[] spark;
            if ((spark = sparks[i])[0] > 0) {
                spark[0] = ((spark[0] += elapsed) >= spark[6] ? 0 : spark[0]);
            }
        }
    }

    public static final void advanceBolts(int elapsed) {
        for (int i = 0; i < boltCount; i++) {
            int[] bolt;
            if ((bolt = bolts[i])[0] > 0) {
                // A bolt whose age reaches its lifetime is freed.
                bolt[0] = ((bolt[0] += elapsed) >= bolt[5] ? 0 : bolt[0]);
                // The radius grows linearly from 0 to the final radius over the lifetime: with
                // final radius 700 and lifetime 300, age 150 gives 350.
                bolt[3] = bolt[0] * bolt[4] / bolt[5];
            }
        }
    }

    /**
     * Fills the first free slots in order, up to count sparks; if fewer slots are free, the rest
     * are dropped. Because count is decremented before the zero test, a count of 0 or less never
     * reaches zero and fills every free slot.
     */
    public static final void spawnSparks(int x, int y, int count, int type) {
        for (int i = 0; i < SPARKS; i++) {
            int[] spark;
            if ((spark = sparks[i])[0] == 0) {
                spark[1] = x;
                spark[2] = y;
                spark[3] = DCBolt.random(400) - 200;
                spark[4] = DCBolt.random(30) + 20;
                spark[6] = DCBolt.random(1500) + 500;
                spark[7] = type;
                int maxSize = 4;
                // Type 1 gives bigger squares, up to 7, and is then stored as type 0, a square.
                if (type == 1) {
                    maxSize = 8;
                    spark[7] = 0;
                }
                // Math.max keeps every square at least 1 in size.
                spark[5] = Math.max(1, DCBolt.random(maxSize));
                // Setting the age last marks the slot live with age 1, only after all its fields
                // are filled.
                spark[0] = 1;
                if (--count == 0) {
                    return;
                }
            }
        }
    }

    public static final void initBolts(int x, int y, int strength) {
        // The input is shifted down by 1300, and the shifted value sets both the bolt count and
        // each bolt's final radius: 3300 becomes 2000, giving 10 bolts that grow to 2000. Any
        // input below 2300 yields the minimum of 5 bolts.
        strength -= 1300;
        boltCount = strength / 200;
        boltCount = Math.max(boltCount, 5);
        boltCount = Math.min(boltCount, BOLTS);
        for (int i = 0; i < boltCount; i++) {
            // Bolts are spaced evenly in angle steps of 1024 / boltCount, the same angle drawBolts
            // recomputes from the slot index.
            int angle = 1024 / boltCount * i;
            int[] bolt;
            (bolt = bolts[i])[3] = 0;
            // With [3] just zeroed these offsets are 0, so every bolt starts at (x, y).
            bolt[1] = x + Assets.cosine(angle) * bolt[3] * 4 / 1024;
            bolt[2] = y + Assets.sine(angle) * bolt[3] * 4 / 1024;
            bolt[4] = strength;
            // Every slot up to boltCount restarts, including bolts still running from an earlier
            // call.
            bolt[0] = 1;
            // Fixed lifetime that advanceBolts counts towards.
            bolt[5] = 300;
        }
    }

    public static final void drawBolts(Graphics graphics) {
        for (int i = 0; i < boltCount; i++) {
            int[] bolt;
            if ((bolt = bolts[i])[0] > 0) {
                // Must match the angle in initBolts so each bolt moves outward along its own
                // spoke.
                int angle = 1024 / boltCount * i;
                int x = bolt[1];
                int y = bolt[2];
                int offsetX = Assets.cosine(angle) * bolt[3] * 5 / 1024;
                int offsetY = Assets.sine(angle) * bolt[3] * 5 / 1024;
                int screenX = Assets.screenX(x + offsetX);
                int screenY = Assets.screenY(y + offsetY);
                // Frames play backwards over the lifetime: with 8 frames, age 1 shows frame 7 and
                // age 150 of 300 shows 8 - 4 - 1 = 3.
                int age = bolt[0];
                Sprite sprite;
                int maxFrame;
                (sprite = boltSprite).setFrame((maxFrame = sprite.getFrameCount()) - maxFrame * age / bolt[5] - 1);
                // Bolts outside the clip are skipped rather than drawn.
                if (isOnScreen(graphics, sprite, screenX, screenY)) {
                    sprite.draw(graphics, screenX, screenY);
                }
            }
        }
    }

    public static final void drawSparks(Graphics graphics) {
        // Squares take the slot-1 glow colour, which is 0 once the glow has faded.
        int glowColor = getGlowColor(1);
        for (int i = 0; i < SPARKS; i++) {
            int[] spark;
            int age;
            if ((age = (spark = sparks[i])[0]) > 0) {
                // Horizontal motion is linear at velocity / 8 per time unit. Vertical motion adds
                // a quadratic term, so with [4] = 30 at age 1000 the rise is 30000 - 45000 =
                // -15000.
                int x = spark[1] + (age * spark[3] >> 3);
                int rise = spark[4] * age + (-90 * (age * age / 1000) >> 1);
                int y = spark[2] + rise;
                int screenX = Assets.screenX(x);
                int screenY = Assets.screenY(y);
                // Only types other than 0 and 1 reach the streak branch, because spawnSparks
                // stores type 1 as 0.
                if (spark[7] == 0) {
                    graphics.setColor(glowColor);
                    int size = spark[5];
                    graphics.fillRect(screenX - (size >> 1), screenY - (size >> 1), size, size);
                } else {
                    graphics.setColor(0xffff00);
                    // Tail end of the streak, 100 time units behind the head.
                    int tailAge = Math.max(age - 100, 0);
                    // The tail repeats the head's motion formula at the earlier age, so the line
                    // follows the spark's curved path.
                    int tailX = spark[1] + (tailAge * spark[3] >> 3);
                    int tailRise = spark[4] * tailAge + (-90 * (tailAge * tailAge / 1000) >> 1);
                    int tailY = spark[2] + tailRise;
                    graphics.drawLine(screenX, screenY, Assets.screenX(tailX), Assets.screenY(tailY));
                }
            }
        }
    }

    /**
     * Adds elapsed to each timer and subtracts the period once on overflow, keeping the old value
     * in [3]. A timer smaller than its previous value is how updateRain detects a wrap. Only one
     * period is removed per call, so elapsed must stay below decorSpeed to keep timers within the
     * period.
     */
    public static final void advanceRain(int elapsed) {
        for (int i = 0; i < decorCount; i++) {
            final int[] drop = rainDrops[i];
            final int time = drop[0] + elapsed;
            final int wrapped = time - ((time >= decorSpeed) ? decorSpeed : 0);
            drop[3] = drop[0];
            drop[0] = wrapped;
        }
    }

    public static final void updateRain(final int x, final int y, final int intensity, final int type) {
        if (firstRainUpdate) {
            decorCount = 0;
            firstRainUpdate = false;
        }
        // An intensity of -1 keeps the current drops and only respawns wrapped ones. Otherwise
        // intensity 3000 gives 15 drops and a period of 800 - 200 = 600, and an intensity below
        // 200 gives no drops.
        if (intensity != -1) {
            decorCount = intensity / 200;
            decorSpeed = 800 - (intensity - 1000) / 10;
            decorCount = Math.min(decorCount, RAIN_DROPS);
            for (int i = 0; i < decorCount; i++) {
                final int[] drop = rainDrops[i];
                // Timers are staggered evenly across the period so drops do not wrap together;
                // with period 600 and 15 drops, drop 5 starts at 200.
                drop[0] = decorSpeed * i / decorCount;
                // Copying the timer into [3] stops the wrap test below from firing on this call,
                // so reconfigured drops keep their old positions until they first wrap.
                drop[3] = drop[0];
                drop[4] = i % 6;
                drop[5] = type;
            }
        }
        // A drop whose timer wrapped around is moved to a new random spot around the given position.
        for (int j = 0; j < decorCount; j++) {
            final int[] drop = rainDrops[j];
            if (drop[0] < drop[3]) {
                // Type 1 drops are placed within a narrower square around (x, y) than other types.
                if (drop[5] == 1) {
                    drop[1] = x - DCBolt.random(7000) + 3500;
                    drop[2] = y - DCBolt.random(7000) + 3500;
                } else {
                    drop[1] = x - DCBolt.random(12000) + 6000;
                    drop[2] = y - DCBolt.random(12000) + 6000;
                }
            }
        }
    }

    public static final void drawRain(Graphics graphics) {
        for (int i = 0; i < decorCount; i++) {
            final int[] drop = rainDrops[i];
            final int x = drop[1];
            final int y = drop[2];
            final int screenX = Assets.screenX(x);
            final int screenY = Assets.screenY(y);
            final int time = drop[0];
            // Types other than 1 use the variant sprite, so variants 3 to 5 need loadSprites past
            // 60 and variants 0 to 2 past 40.
            Sprite sprite = (drop[5] == 1) ? rainType1Sprite : rainSprites[drop[4]];
            int maxFrame = sprite.getFrameCount();
            // The frame follows the timer's share of the period: 6 frames at time 300 of 600 gives
            // frame 3.
            int frame = maxFrame * time / decorSpeed;
            // Type 1 is clamped to its last frame.
            if (drop[5] == 1) {
                frame = Math.min(frame, maxFrame - 1);
            }
            sprite.setFrame(frame);
            if (isOnScreen(graphics, sprite, screenX, screenY)) {
                sprite.draw(graphics, screenX, screenY);
            }
        }
    }

    /**
     * Every particle lives a fixed 500 time units, after which its slot is freed.
     */
    public static final void advanceParticles(int elapsed) {
        for (int i = 0; i < PARTICLES; i++) {
            final int[] particle;
            final int age;
            if ((age = (particle = particles[i])[0]) > 0) {
                final int newAge = age + elapsed;
                particle[0] = (newAge >= 500) ? 0 : newAge;
            }
        }
    }

    /**
     * Uses the first free slot only; when all 64 slots are live, the new particle is dropped.
     */
    public static final void spawnParticle(final int x, final int y, final int type) {
        for (int i = 0; i < PARTICLES; i++) {
            final int[] particle;
            if ((particle = particles[i])[0] == 0) {
                particle[1] = x;
                particle[2] = y;
                particle[3] = DCBolt.random(200) - 100;
                particle[4] = DCBolt.random(100);
                particle[5] = type;
                particle[0] = 1;
                break;
            }
        }
    }

    public static final void drawParticles(final Graphics graphics) {
        // Both particle sprites are read up front, so this needs loadSprites past 40 even when no
        // particle is live.
        final int maxFrame = particleSprite2.getFrameCount();
        final int maxFrame2 = particleSprite.getFrameCount();
        for (int i = 0; i < PARTICLES; i++) {
            final int[] particle;
            final int age;
            if ((age = (particle = particles[i])[0]) > 0) {
                int frames = maxFrame;
                Sprite sprite = particleSprite2;
                if (particle[5] == 11) {
                    frames = maxFrame2;
                    sprite = particleSprite;
                }
                // Motion is linear from the origin at velocity / 8 per time unit.
                final int x = particle[1] + (age * particle[3] >> 3);
                final int y = particle[2] + (age * particle[4] >> 3);
                // The animation spans the 500-unit life: 10 frames at age 250 shows frame 5.
                sprite.setFrame(frames * age / 500);
                final int screenX = Assets.screenX(x);
                final int screenY = Assets.screenY(y);
                if (isOnScreen(graphics, sprite, screenX, screenY)) {
                    sprite.draw(graphics, screenX, screenY);
                }
            }
        }
    }

    public static final void spawnFlashDecor(final int x, final int y, final int dirX, final int dirY, final int level) {
        // level sets both the number of directions, 1 + level, and their spread, 30 + 20 * (level
        // - 1). Level 0 divides by zero in the angle step, and levels above 3 exceed the four rows
        // of flashOffsets, so level must be 1 to 3.
        final int count = 1 + level;
        final int half = count >> 1;
        for (int i = 0; i < count; i++) {
            // Angles spread symmetrically around the middle index; level 2 gives three directions
            // at -128, 0 and 128.
            final int angle = (i - half) * 256 / (half * 2);
            // Each offset is (dirX, dirY) rotated by the angle, reduced by >> 10 and multiplied by
            // the spread; level 2 multiplies by 50.
            flashOffsets[i][0] = (dirX * Assets.sine(angle) - dirY * Assets.cosine(angle) >> 10) * (30 + 20 * (level - 1));
            flashOffsets[i][1] = (dirY * Assets.sine(angle) + dirX * Assets.cosine(angle) >> 10) * (30 + 20 * (level - 1));
        }
        flashSprite.setAnimation(0, 1, false);
        flashState[3] = count;
        flashState[1] = x;
        flashState[2] = y;
        // Setting the time last arms updateFlash only after the position and count are stored.
        flashState[0] = 1;
        // Also bursts 16 large square sparks and starts the glow that colours them.
        spawnSparks(x, y, 16, 1);
        setGlow(0xfffac0);
    }

    public static final void updateFlash(final int elapsed) {
        int time;
        if ((time = flashState[0]) != 0) {
            // Emit particles each time a 60-unit step is crossed.
            if (time / 60 != (time += elapsed) / 60) {
                // Distance eases out over 800 units: at time 400 the remainder is 400 and the
                // distance is 800 - 200 = 600, reaching 800 at the end.
                time = Math.min(time, 800);
                final int remaining = 800 - time;
                final int distance = 800 - remaining * remaining / 800;
                // One type-11 particle per direction, placed at distance * offset >> 10 from the
                // flash origin. A call whose time crosses several multiples of 60 still emits only
                // one batch.
                for (int i = 0; i < flashState[3]; ++i) {
                    spawnParticle(flashState[1] + (distance * flashOffsets[i][0] >> 10), flashState[2] + (distance * flashOffsets[i][1] >> 10), 11);
                }
            }
            flashSprite.advance(elapsed);
            // At 800 the flash ends, and time is stored as 0, which drawFlash reads as idle.
            if (time >= 800) {
                time = 0;
            }
        }
        flashState[0] = time;
    }

    public static final void drawFlash(final Graphics graphics) {
        if (flashState[0] != 0) {
            final int x = flashState[1];
            final int y = flashState[2];
            flashSprite.draw(graphics, Assets.screenX(x), Assets.screenY(y));
        }
    }

    // Tests whether the sprite drawn at the given position overlaps the clip rectangle.
    private static boolean isOnScreen(Graphics graphics, Sprite sprite, int x, int y) {
        // bounds [0]/[1] are subtracted from the draw point to get the sprite's left and top, and
        // [2]/[3] act as its width and height. The comparisons are strict, so a sprite that only
        // touches a clip edge counts as hidden.
        short[] bounds = sprite.getBounds();
        int top;
        if ((top = y - bounds[1]) > graphics.getClipY() - bounds[3] && top < graphics.getClipY() + graphics.getClipHeight()) {
            int left;
            if ((left = x - bounds[0]) > graphics.getClipX() - bounds[2] && left < graphics.getClipX() + graphics.getClipWidth()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Ignored while a ring effect is already running.
     */
    private static void startShake(final int x, final int y, final int radius) {
        if (shakeState[0] > 0) {
            return;
        }
        shakeState[1] = x;
        shakeState[2] = y;
        shakeState[3] = 0;
        shakeState[4] = radius;
        shakeState[0] = 1;
    }

    /**
     * While idle, a call only arms the effect at (0, 0) with radius 100 and returns, ignoring its
     * arguments. Later calls move the centre, set the ring count and add elapsed time, and a
     * negative ring count stops the effect.
     */
    public static final void updateShake(final int x, final int y, int rings, final int elapsed) {
        if (shakeState[0] == 0) {
            startShake(0, 0, 100);
            return;
        }
        if (rings < 0) {
            shakeState[0] = 0;
            return;
        }
        shakeState[1] = x;
        shakeState[2] = y;
        shakeState[3] = rings;
        shakeState[0] += elapsed;
    }

    public static final void drawShake(final Graphics graphics) {
        if (shakeState[0] == 0) {
            return;
        }
        graphics.setColor(65535);
        final int time = shakeState[0];
        final int ringCount = shakeState[3];
        // Radius 100 becomes 25600 here. Each ring's distance shrinks as time grows and wraps back
        // to the full radius, with rings spaced radius / ringCount apart.
        final int radius = shakeState[4] << 8;
        for (int i = 0; i < ringCount; i++) {
            final int distance;
            // A wrap term of 0 puts a ring exactly at the full radius, and that ring is skipped.
            if ((distance = radius - (radius / 1024 * time + i * (radius / ringCount)) % radius) >= radius) {
                continue;
            }
            // Only rings outside a front at radius - radius / 1024 * time are drawn, so nothing
            // shows at time 0. At time 400 with radius 25600 and 4 rings the front is at 15600,
            // and only ring 3, at distance 22000, passes.
            if (distance <= radius - radius / 1024 * time) {
                continue;
            }
            // Seven sprites per ring, spaced 146 angle units apart, turning with time and twisted
            // further the farther the ring has moved inward.
            for (int j = 0; j < 7; j++) {
                final int angle = (j * 146 + time / 10 + ((radius - distance) * (96 * 1024 / radius) >> 8)) & 1023;
                final int sin = Assets.sine(angle);
                final int cos = Assets.cosine(angle);
                final int x = shakeState[1] + (cos * distance >> 10);
                final int y = shakeState[2] + (sin * distance >> 10);
                // The frame rises inward from 0 near the edge to 3 near the centre: distance 22000
                // of 25600 gives 3 - 3 = 0.
                final int baseFrame = 3 - 4 * distance / radius;
                // The oscillation term can only lower the frame below baseFrame, never raise it; a
                // negative result skips that sprite.
                final int frame = Math.min(baseFrame - (2 - Assets.oscillate(1300000) / 1000), baseFrame);
                final int screenX = Assets.screenX(x);
                final int screenY = Assets.screenY(y);
                if (frame < 0) {
                    continue;
                }
                final Sprite sprite;
                (sprite = boltSprite).setFrame(frame);
                if (isOnScreen(graphics, sprite, screenX, screenY)) {
                    sprite.draw(graphics, screenX, screenY);
                }
            }
        }
    }

    public static final void drawObjects(final Graphics graphics, final int scrollX, final int scrollY, final int startBand) {
        final int screenWidth = DataStore.getScreenWidth();
        final int screenHeight = DataStore.getScreenHeight();
        int startOffset = 0;
        // Sums the heights of the bands above startBand; adding scrollY gives how far down the sky
        // the view starts, and top is never negative.
        for (int i = 0; i < startBand; i++) {
            startOffset += bandHeights[i];
        }
        final int top = Math.max(scrollY + startOffset, 0);
        int bandY = -top;
        int totalHeight = 0;
        // The 20 bands total 2560 in height. If the stack would end above the screen's bottom, it
        // is pinned so the last band ends exactly there; screen height 320 with top 2400 gives
        // bandY -2240. The objects below use -top for their own offset.
        for (int j = 0; j < 20; j++) {
            totalHeight += bandHeights[j];
        }
        if (bandY + totalHeight < screenHeight) {
            bandY = screenHeight - totalHeight;
        }
        final int firstY = bandY;
        int firstVisible = -1;
        for (int k = 0; k < 20; k++) {
            // A band is painted only if its span overlaps the screen height, as a gradient between
            // its two sunsetColors entries in max(height / 12, 1) steps, which is 15 steps for a
            // band 180 high.
            if (DCBolt.rectangleCollision(0, bandY, 1, bandHeights[k], 0, 0, 1, screenHeight)) {
                if (firstVisible == -1) {
                    firstVisible = k;
                    // topBand only moves forward here; buildObjects resets it to 0.
                    if (k >= topBand) {
                        topBand = firstVisible;
                        layerOffset = Math.max(firstY, -bandY);
                    }
                }
                DCBolt.drawGradientRect(graphics, 0, bandY, screenWidth, bandHeights[k], sunsetColors[k << 1], sunsetColors[k << 1 | 1], Math.max(bandHeights[k] / 12, 1));
            }
            bandY += bandHeights[k];
        }
        for (int index = 0; index < objects.length; ++index) {
            final int[] obj = objects[index];
            final int baseY = -top + obj[5];
            final Sprite sprite = objectSprites[index];
            if (sprite == null) {
                continue;
            }
            // Parallax moves x against the scroll by the factor in [4]; only the low 16 bits are
            // kept, so objects wrap around horizontally.
            final int position = obj[1] - scrollX * obj[4];
            final int fraction = position & 65535;
            // Cleared first and set only when drawn, so advanceObjects moves and animates only the
            // objects seen this frame.
            obj[7] = 0;
            if (obj[2] == -2) {
                // Horizontally tiled object at the bottom of its band.
                final int y = baseY + obj[6];
                if (!DCBolt.rectangleCollision(0, y - sprite.getAnchorY(), 1, sprite.getHeight(), 0, 0, 1, screenHeight)) {
                    continue;
                }
                // The tiled row shifts by at most half a sprite width: a half width of 32 with
                // fraction 32768 starts it at -16.
                final int x = -sprite.getHalfWidth() + (fraction * sprite.getHalfWidth() >> 16);
                DCBolt.drawTiledSpriteObject(graphics, sprite, x, y, screenWidth - x, 1);
                obj[7] = 1;
            } else {
                int heightShift = 0;
                if (obj[2] == -1) {
                    // For the y marker -1, the height comes from the tile number (position >> 16)
                    // plus the slot index, times a fixed multiplier, so the object lands at a
                    // different height each time it wraps.
                    heightShift = ((position >> 16) + index) * -1644122275;
                }
                // The low 16 bits are a fraction of the band height: 32767 in a band 120 high
                // lands 59 below the band top.
                final int y = ((obj[2] + heightShift & 65535) * obj[6] >> 16) + baseY;
                if (!DCBolt.rectangleCollision(0, y - sprite.getAnchorY(), 1, sprite.getHeight(), 0, 0, 1, screenHeight)) {
                    continue;
                }
                final int width = sprite.getWidth();
                // x runs from -width at fraction 0 to about screenWidth + width at the top of the
                // range, so objects enter and leave fully off screen. Screen width 240, sprite
                // width 40 and fraction 32768 give 120.
                sprite.draw(graphics, -width + (fraction * (screenWidth + (width << 1)) >> 16), y);
                obj[7] = 1;
            }
        }
    }

    private static final int getPaletteColor(final int slot, final int band) {
        // The slot, 0 to 2, picks the colour pair within the band's six entries.
        final int index = slot + band * 6;
        final int from = bandPalette[index];
        final int to = bandPalette[index + 3];
        if (from == to) {
            return from;
        }
        // Ping-pong between the two colours over a 2000-unit period.
        int phase;
        // The phase rises from 0 to 1000 and falls back over each 2000 units of gameTick, then
        // becomes a blend weight out of 256: phase 500 gives 128.
        if ((phase = Math.abs(gameTick) % 2000) >= 1000) {
            phase = 2000 - phase;
        }
        return blendColor(from, to, (phase << 8) / 1000);
    }

    public static final int getDarkenedColor(int level) {
        // Takes the top colour of the first visible band, with the index capped at 39.
        final int color = sunsetColors[Math.min(39, topBand << 1)];
        // Each channel is scaled by 255 / (255 + 50 * level): level 0 leaves it unchanged, and
        // level 1 turns 200 into 167. Levels of 0 and above keep every channel within 0..255.
        level = 255 + 50 * level;
        return (color >> 16 & 255) * 255 / level << 16 | (color >> 8 & 255) * 255 / level << 8 | (color & 255) * 255 / level;
    }

    public static final int getGlowColor(final int slot) {
        getPaletteColor(slot, topBand);
        getPaletteColor(slot, topBand + 1);
        int result = 0;
        // With no glow left, the result is 0.
        if (lightAlpha > 0) {
            // Slot 0 keeps the full glow colour, slot 1 half of it and any other slot a quarter,
            // before it fades by lightAlpha / 1000; lightAlpha 500 halves it again.
            int strength = 64;
            if (slot == 0) {
                strength = 256;
            } else if (slot == 1) {
                strength = 128;
            }
            result = blendColor(0, blendColor(0, lightColor, strength), (lightAlpha << 8) / 1000);
        }
        return result;
    }

    /**
     * Starts a glow at full strength; advanceObjects fades it out.
     */
    public static final void setGlow(final int lightColor) {
        WeatherEffects.lightAlpha = 1000;
        WeatherEffects.lightColor = lightColor;
    }

    // Blends two RGB colours; weight is 0..256 towards the second one.
    private static int blendColor(final int from, final int to, final int weight) {
        // Red and blue are blended in one multiply: each channel's sum of products is at most 255
        // * 256 = 65280, which fits in the 16 bits between them. The weight must stay within
        // 0..256 for this to hold.
        final int inverse = 256 - weight;
        final int redBlue = (from & 0xff00ff) * inverse + (to & 0xff00ff) * weight;
        return redBlue >> 8 & 0xff0000 | (from & 0xff00) * inverse + (to & 0xff00) * weight >> 8 & 0xff00 | redBlue >> 8 & 0xff;
    }

    public static final void buildObjects(int percent) {
        // One slot per row of bandObjects, 77 in all.
        int total = 0;
        for (int j = 0; j < bandHeights.length; ++j) {
            total += bandObjects[j].length;
        }
        topBand = 0;
        layerOffset = 0;
        lightAlpha = 0;
        // objects and objectSprites are allocated once and reused, so sprites already loaded into
        // a slot are kept across calls.
        if (objects == null) {
            objects = new int[total][8];
        }
        if (objectSprites == null) {
            objectSprites = new Sprite[total];
        }
        // Slots are filled in order of type, then band, then row. A lower percent therefore fills
        // a leading run of the same slots a higher one would, so cached sprites still match their
        // slot's type, and later types are drawn over earlier ones.
        int slot = 0;
        if (percent > 100) {
            percent = 100;
        }
        if (percent > 0) {
            // Only types below objectSpriteIds.length * percent / 100 are built; for example, 50 percent of
            // 43 types gives types 0 to 20. A percent of 0 or less builds nothing but still resets
            // the sky state.
            for (int type = 0; type < objectSpriteIds.length * percent / 100; ++type) {
                int bandTop = 0;
                for (int band = 0; band < bandHeights.length; ++band) {
                    final byte[][] defs = bandObjects[band];
                    for (int d = 0; d < defs.length; ++d) {
                        if (defs[d][0] == type) {
                            final int[] obj = objects[slot];
                            for (int k = 0; k < defs[d].length; ++k) {
                                obj[k] = defs[d][k];
                            }
                            obj[7] = 0;
                            // The band top and height come from the band the row was found in, so
                            // drawObjects can place the object within that band.
                            obj[5] = bandTop;
                            obj[6] = bandHeights[band];
                            // A negative x (-1 or -3) means a random start; otherwise a percent
                            // becomes a 16-bit fraction, with 50 giving 32767.
                            if (obj[1] < 0) {
                                obj[1] = DCBolt.random(65536);
                            } else {
                                obj[1] = obj[1] * 65535 / 100;
                            }
                            // y is converted the same way unless it is one of the markers -1 or -2
                            // that drawObjects handles.
                            if (obj[2] != -1 && obj[2] != -2) {
                                obj[2] = obj[2] * 65535 / 100;
                            }
                            final int imageId;
                            if ((imageId = objectSpriteIds[obj[0]]) != -1) {
                                if (objectSprites[slot] == null) {
                                    objectSprites[slot] = new Sprite(Sprite.loadData(imageId), true);
                                }
                                // Rows whose x is -3 have their animation reset with
                                // setAnimation(0, 1, false), the same call advanceObjects makes
                                // when an animation completes.
                                if (defs[d][1] == -3) {
                                    objectSprites[slot].setAnimation(0, 1, false);
                                }
                                // Each sprite is advanced by a random amount so copies start at
                                // different points in their animations.
                                objectSprites[slot].advance(DCBolt.random(1500));
                            }
                            ++slot;
                        }
                    }
                    bandTop += bandHeights[band];
                }
            }
        }
    }

    public static final void advanceObjects(final int elapsed) {
        final int length = objects.length;
        for (int i = 0; i < length; i++) {
            final int[] obj;
            // Only objects drawn last frame move or animate; speed [3] is added per time unit to
            // the 16-bit x fraction.
            if ((obj = objects[i])[7] != 0) {
                obj[1] += obj[3] * elapsed;
                if (objectSprites[i] != null) {
                    objectSprites[i].advance(elapsed);
                    // When an animation completes it restarts, and the object jumps to a random x
                    // and y fraction, which also replaces any -1 or -2 y marker.
                    if (objectSprites[i].isComplete()) {
                        objectSprites[i].setAnimation(0, 1, false);
                        obj[1] = DCBolt.random(65536);
                        obj[2] = DCBolt.random(65536);
                    }
                }
            }
        }
        // The glow fades and gameTick advances even when no object is visible.
        lightAlpha -= elapsed;
        gameTick += elapsed;
    }
}
