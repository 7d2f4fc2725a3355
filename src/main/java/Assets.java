import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The race engine: a side-view race of robots along a track with hurdles, mines and gears.
 * World coordinates are in 1/256 pixel: x along the track, y up from the ground. One pixel is
 * one distance unit (0.1 m), so the score in metres is getDistance() / 10. Speeds are in
 * pixels per second.
 * <p>
 * Keys (DCBolt.smKeysAndEvents): on the ground hold 2 (right) to run at full speed, which uses
 * energy (without it the robot walks), hold 1 (left) to brake, press 4 (up) to jump; in the air
 * hold 4 or 8 (up/down) to spin backward or forward and land on the feet (on the back is a fall,
 * on the head a longer one); press 256 (fire) to self-destruct: the head flies on. A press is a
 * held bit that was clear in the last update, or a first pressed bit (16) for the jump.
 */
public class Assets {
    /** Width of the race view; DCBolt wraps the quick game's banner texts to it. */
    public static int overlayWidth;

    private static final int TOURNAMENT = 1;
    private static final int TUTORIAL = 2;
    private static final int QUICK = 3;

    private static final int READY = 0;
    private static final int RACE = 1;
    private static final int END = 2;
    private static final int DONE = 3;

    private static final int HURDLE = 0;
    private static final int MINE = 1;
    private static final int GEAR = 2;

    private static final int PARTS = 6;
    private static final int GRAVITY = 900;
    private static final int HURDLE_HEIGHT = 14;
    private static final int TUTORIAL_END = 3000;
    private static final int GHOST_STEP = 250;
    private static final int[] TUTORIAL_CODES = {11, 14, 16, 18, 20};

    /** Robot looks by graphics level (player and ghost), rivals by speed tier, the flying head. */
    private static final int[] ROBOT_IDS = {196786, 196701, 196719, 196750, 196789};
    private static final int[] RIVAL_IDS = {196685, 196710, 196740, 196706, 196782};
    private static final int[] HEAD_IDS = {196744, 196725, 196703, 196732, 196739};
    private static final int[] COLOURS = {0x2060ff, 0xe02020, 0x20a020, 0xe0a000, 0xa020c0};

    private static final int[] SINE = new int[1024];

    static {
        for (int i = 0; i < 1024; i++) {
            SINE[i] = (int) Math.floor(Math.sin(i * Math.PI / 512) * 1024 + 0.5);
        }
    }

    // Race set-up.
    private static int mode;
    private static int length;
    private static int energyMax;
    private static int weather;
    private static int mines;
    private static int level;
    private static int topSpeed;
    private static int accel;
    private static int jumpSpeed;
    private static int spinRate;
    private static int drain;
    private static int balance;
    private static int power;

    // Race clock and outcome.
    private static int phase;
    private static int phaseTime;
    private static int clock;
    private static int animClock;
    private static int prevKeys;
    private static boolean won;
    private static int status;

    // The player's robot (after a self-destruct: its head).
    private static int x;
    private static int y;
    private static int vx;
    private static int vy;
    private static int angle;
    private static int airSpin;
    private static int energy;
    private static int parts;
    private static int downTime;
    private static int charge;
    private static boolean air;
    private static boolean onHead;
    private static boolean destroyed;
    private static boolean landed;

    // Amounts of the last update, read by DCBolt.accumulateRoundStats.
    private static int gained;
    private static int destructs;
    private static int liveTime;
    private static int partsLost;
    private static int bounces;
    private static int spun;

    // Goal counters: gears, landed flips, ms in the lead.
    private static int gears;
    private static int flips;
    private static int leadTime;

    private static int[] rivalX = new int[0];
    private static int[] rivalSpeed = new int[0];
    private static int[] rivalBase = new int[0];
    private static int[] rivalTarget = new int[0];
    private static int[] distances = new int[0];
    private static int rivalTimer;

    /** Track items: {type, x in pixels, y in pixels, 1 once used}. */
    private static Vector items = new Vector();
    private static int nextObstacle;
    private static int nextGear;
    private static int seed;

    private static int step;
    private static int shakeTime;
    private static int stormTimer;
    private static int fxTimer;
    private static int playCount;

    private static int viewX;
    private static int viewY;
    private static int viewW = 240;
    private static int viewH = 320;
    private static int camX;
    private static int camY;

    private static int[] ghost;
    private static int[] record = new int[0];
    private static int recordCount;

    private static int loadedMode;
    private static Sprite[] sprites = new Sprite[7];

    /**
     * Starts a race. Stats run 0..100 (texts 62-65): s0 speed, s1 power (acceleration, jump,
     * spin), s2 balance (safe landing angle, parts lost, time down), s3 energy (energy use). length is the finish in distance units or
     * -1; c7/c8 the rivals' speed range; c9 the energy; c13 the weather (0 clear, 1 rain, 2
     * storm, -1 by mode); c15 the mines on the track.
     */
    public static void startGame(int s2, int s0, int s1, int s3, int length, int c7, int c8, int c9, int c13, int opponents, int c15, int mode, int level) {
        Assets.mode = mode;
        Assets.length = mode == TUTORIAL ? TUTORIAL_END : length;
        Assets.level = Math.max(0, Math.min(4, level));
        energyMax = Math.max(c9, 1);
        weather = Math.max(c13, 0);
        mines = Math.max(c15, 0);
        topSpeed = 110 + 3 * s0;
        accel = 80 + 4 * s1;
        jumpSpeed = 230 + 2 * s1;
        spinRate = 1300 + 16 * s1;
        drain = 60000 / (40 + s3);
        balance = s2;
        power = s1;
        phase = READY;
        phaseTime = clock = 0;
        prevKeys = 0;
        won = false;
        status = 1;
        x = y = vx = vy = angle = airSpin = downTime = charge = 0;
        energy = energyMax;
        parts = PARTS;
        air = onHead = destroyed = landed = false;
        gears = flips = leadTime = 0;
        step = 0;
        fxTimer = 0;
        stormTimer = 3000;
        int n = mode == TOURNAMENT ? Math.max(0, Math.min(4, opponents)) : 0;
        rivalX = new int[n];
        rivalSpeed = new int[n];
        rivalBase = new int[n];
        rivalTarget = new int[n];
        rivalTimer = 0;
        for (int i = 0; i < n; i++) {
            rivalBase[i] = n == 1 ? (c7 + c8) >> 1 : c7 + (c8 - c7) * i / (n - 1);
        }
        distances = new int[mode == QUICK && ghost != null ? 1 : n];
        buildTrack(c7, c8);
        record = new int[64];
        recordCount = 0;
        if (mode == QUICK) {
            playCount++;
        }
        WeatherEffects.updateRain(0, 0, rainIntensity(), 0);
        if (shakeTime > 0) {
            shakeTime = 0;
            WeatherEffects.updateShake(0, 0, -1, 0);
        }
        updateCamera();
        if (isReady()) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = makeSprite(i);
            }
        }
    }

    /**
     * Moves the race on by delta ms with DCBolt's key bits. Returns -1 once the round is over, 8
     * on the update the player wins a tournament race, 11/14/16/18/20 for the tutorial's steps, 1
     * when the robot falls or hits a mine, 3 on other tournament updates (the HUD's goal
     * counters), else 0.
     */
    public static int updateGame(int delta, int keys) {
        gained = destructs = liveTime = partsLost = bounces = spun = 0;
        animClock += delta;
        advanceEffects(delta);
        if (phase == DONE) {
            return -1;
        }
        phaseTime += delta;
        if (phase == READY) {
            prevKeys = keys;
            if (phaseTime >= (mode == TUTORIAL ? 1000 : 2000)) {
                phase = RACE;
                phaseTime = 0;
            }
            updateCamera();
            return 0;
        }
        if (phase == RACE) {
            clock += delta;
        }
        int before = x;
        boolean crashed = stepPlayer(delta, keys);
        gained = Math.max(0, (x >> 8) - (before >> 8));
        stepRivals(delta);
        if (mode != TUTORIAL) {
            extendTrack((x >> 8) + 2 * viewW);
        }
        updateCamera();
        int result = crashed ? 1 : (mode == TOURNAMENT ? 3 : 0);
        if (phase == RACE) {
            while (mode == QUICK && recordCount * GHOST_STEP <= clock) {
                addSample(x >> 8);
            }
            if (mode == TUTORIAL && step < 5 && tutorialStepReached()) {
                // Step 16 waits for a landing after the jump lesson.
                landed = false;
                return TUTORIAL_CODES[step++];
            }
            if (checkEnd()) {
                return 8;
            }
        } else if (phaseTime >= (won ? 3000 : 2500)) {
            phase = DONE;
            if (mode == QUICK) {
                addSample(x >> 8);
            }
            return -1;
        }
        return result;
    }

    /** Draws the race; returns 9 before the start, 8 after a win, 7 once a quick game or tutorial run is over, else 0. */
    public static int draw(Graphics g) {
        g.setClip(viewX, viewY, viewW, viewH);
        WeatherEffects.drawObjects(g, camX * 2, skyTop() - camY / 2, 0);
        int ground = screenY(0);
        g.setColor(0x6b4a2b);
        g.fillRect(viewX, ground, viewW, viewY + viewH - ground);
        g.setColor(0x3c9a3c);
        g.fillRect(viewX, ground, viewW, 3);
        g.setColor(0xffffff);
        for (int m = camX / 100 * 100; m < camX + viewW + 100; m += 100) {
            g.drawLine(screenX(m << 8), ground + 4, screenX(m << 8), ground + (m % 1000 == 0 ? 12 : 7));
        }
        if (length > 0) {
            int fx = screenX(length << 8);
            for (int i = 0; i < 8; i++) {
                g.setColor((i & 1) == 0 ? 0 : 0xffffff);
                g.fillRect(fx - 2, ground - 40 + i * 5, 4, 5);
            }
        }
        for (int i = 0; i < items.size(); i++) {
            drawItem(g, (int[]) items.elementAt(i), ground);
        }
        if (mode == QUICK && ghost != null) {
            int gx = screenX(ghostDistance(clock) << 8);
            g.setColor(0xc0c0c0);
            g.drawRect(gx - 5, ground - 24, 10, 24);
            sprites[5].draw(g, gx, ground);
        }
        for (int i = 0; i < rivalX.length; i++) {
            int rx = screenX(rivalX[i]);
            int ry = screenY(rivalHop(rivalX[i] >> 8) << 8);
            drawRobot(g, rx, ry, 0, COLOURS[1 + i]);
            sprites[1 + i].draw(g, rx, ry);
        }
        int px = screenX(x);
        int py = screenY(y);
        if (destroyed) {
            g.setColor(COLOURS[0]);
            g.fillArc(px - 5, py - 10, 10, 10, 0, 360);
            g.setColor(0xffffff);
            g.drawLine(px, py - 5, px + (sine(angle) * 5 >> 10), py - 5 - (cosine(angle) * 5 >> 10));
            sprites[6].draw(g, px, py);
        } else {
            drawRobot(g, px, py, angle, COLOURS[0]);
            sprites[0].draw(g, px, py);
        }
        WeatherEffects.drawRain(g);
        WeatherEffects.drawBolts(g);
        WeatherEffects.drawSparks(g);
        WeatherEffects.drawParticles(g);
        WeatherEffects.drawFlash(g);
        WeatherEffects.drawShake(g);
        g.setClip(0, 0, DataStore.getScreenWidth(), DataStore.getScreenHeight());
        if (phase == READY) {
            return 9;
        }
        if (won) {
            return 8;
        }
        return phase >= END && mode != TOURNAMENT ? 7 : 0;
    }

    /** The player's distance in units (0.1 m). */
    public static int getDistance() {
        return x >> 8;
    }

    /** The rivals' distances, or in a quick game the ghost's. */
    public static int[] getRobotDistances() {
        if (mode == QUICK) {
            if (distances.length > 0) {
                distances[0] = ghostDistance(clock);
            }
        } else {
            for (int i = 0; i < distances.length; i++) {
                distances[i] = rivalX[i] >> 8;
            }
        }
        return distances;
    }

    public static int getElapsedTime() {
        return clock;
    }

    /** Distance gained in the last update. */
    public static int getBoltCount() {
        return gained;
    }

    /** Self-destructs in the last update. */
    public static int getBananasLeft() {
        return destructs;
    }

    /** Race ms of the last update spent before the self-destruct. */
    public static int getBombsLeft() {
        return liveTime;
    }

    /** Body parts lost in the last update. */
    public static int getRemainingEnergy() {
        return partsLost;
    }

    /** Bounces (take-offs) in the last update. */
    public static int getBonusPoints() {
        return bounces;
    }

    /** Spin of the last update in 1/1024 turns. */
    public static int getEnergyUnits() {
        return spun;
    }

    public static int getGearCount() {
        return gears;
    }

    public static int getRingCount() {
        return gears;
    }

    public static int getGoal1Progress() {
        return gears;
    }

    /** Race ms spent ahead of every rival. */
    public static int getTimeScore() {
        return leadTime;
    }

    public static int getGoal2Progress() {
        return leadTime;
    }

    /** Landed flips plus the whole turns of the jump in progress. */
    public static int getCoinCount() {
        return flips + (air && !destroyed ? Math.abs(airSpin) / 1024 : 0);
    }

    public static int getStarCount() {
        return flips;
    }

    public static int getGoal4Progress() {
        return flips;
    }

    /** How the round ended: 0 on the head, 1 otherwise, 2 self-destructed, 3 broken down. */
    public static int getRoundStatus() {
        return status;
    }

    /** The player's pose for the HUD marker: 0 running, 1 in the air, 2 down, 3 head only. */
    public static int getHudValue() {
        return destroyed ? 3 : downTime > 0 ? 2 : air ? 1 : 0;
    }

    public static boolean isReady() {
        return isLoaded();
    }

    public static boolean isLoaded() {
        return loadedMode == mode;
    }

    /** Loads the robots' sprites of the race (player, rivals, ghost) step by step. */
    public static void load(int progress) {
        if (isLoaded()) {
            return;
        }
        if (progress == 0) {
            sprites = new Sprite[7];
        }
        for (int i = 0; i < 6 * progress / 100; i++) {
            if (sprites[i] == null) {
                sprites[i] = makeSprite(i);
            }
        }
    }

    /** Loads the head sprite; at 100 the race of the current mode counts as loaded. */
    public static void loadResources(int progress) {
        if (isLoaded()) {
            return;
        }
        if (progress >= 50 && sprites[6] == null) {
            sprites[6] = makeSprite(6);
        }
        if (progress == 100) {
            load(100);
            loadedMode = mode;
        }
    }

    /** Loads the sprites of the race effects (rain, bolts, particles, flash). */
    public static void loadTrack(int progress) {
        WeatherEffects.loadSprites(progress);
    }

    /** Builds the sky objects drawn behind the race. */
    public static void loadObjects(int progress) {
        WeatherEffects.buildObjects(progress);
    }

    /** Sets the race view; a width or height of 0 takes the screen (above the soft-key bar). */
    public static void setView(int a, int b, int c, int d) {
        viewX = a;
        viewY = b;
        viewW = c > 0 ? c : DataStore.getScreenWidth();
        viewH = d > 0 ? d : DataStore.getScreenHeight() - DataStore.getBorderHeight();
        overlayWidth = viewW;
        updateCamera();
    }

    /** Takes the best quick-game run (getGhostData's format) to replay as the ghost; null for none. */
    public static void loadGhost(byte[] data) {
        ghost = null;
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int[] samples = new int[in.readInt()];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = in.readInt();
            }
            ghost = samples.length > 0 ? samples : null;
        } catch (Exception e) {
            ghost = null;
        }
    }

    /**
     * The last quick-game run: an int count, then that many ints, the distance every 250 ms of
     * race time from the start, the last one the final distance (big-endian). Null without one.
     */
    public static byte[] getGhostData() {
        if (recordCount == 0) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(recordCount);
            for (int i = 0; i < recordCount; i++) {
                out.writeInt(record[i]);
            }
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Gives back value percent of the race's energy (the tutorial's help after a fall). */
    public static void setParameter(int value) {
        energy = Math.min(energyMax, energy + energyMax * value / 100);
    }

    /** Quick-game runs started since the game was launched. */
    public static int getPlayCount() {
        return playCount;
    }

    /** Sine of an angle in 1/1024 turns, times 1024. */
    public static int sine(int angle) {
        return SINE[angle & 1023];
    }

    public static int cosine(int angle) {
        return SINE[(angle + 256) & 1023];
    }

    /** World x (1/256 pixel) to screen x. */
    public static int screenX(int x) {
        return viewX + (x >> 8) - camX;
    }

    /** World y (1/256 pixel, up from the ground) to screen y. */
    public static int screenY(int y) {
        return viewY + viewH * 3 / 4 - (y >> 8) + camY;
    }

    /** A wave of 0..2000 over the race's animation clock; rate is in 1/1024 turns per 2^20 ms. */
    public static int oscillate(int t) {
        return 1000 + sine((int) ((long) animClock * t >> 20)) * 1000 / 1024;
    }

    /**
     * Moves the player's robot (or its head): run, jump, spin, land, crash, self-destruct.
     * Returns true when it fell or hit a mine in this update.
     */
    private static boolean stepPlayer(int ms, int keys) {
        int held = phase == RACE ? keys : 0;
        int pressed = held & ~prevKeys;
        prevKeys = keys;
        boolean crashed = false;
        int oldX = x;
        if (!destroyed) {
            if (phase == RACE) {
                liveTime = ms;
            }
            if (charge > 0) {
                charge -= ms;
                if (charge <= 0) {
                    explode();
                }
            } else if ((pressed & 256) != 0 && (mode != TUTORIAL || step >= 5)) {
                charge = 600;
                startShake(600);
            }
        }
        if (destroyed) {
            vy -= GRAVITY * ms / 1000;
            y += vy * ms * 256 / 1000;
            if (y <= 0) {
                y = 0;
                if (vy < -150) {
                    vy = -vy * 45 / 100;
                    bounces++;
                    dust();
                } else {
                    vy = 0;
                    vx = Math.max(0, vx - 250 * ms / 1000);
                }
            }
            int turn = vx * 8 * ms / 1000;
            angle += turn;
            spun += turn;
        } else if (downTime > 0) {
            vx = Math.max(0, vx - 400 * ms / 1000);
            if (phase == RACE && mode != QUICK) {
                downTime -= ms;
                if (downTime <= 0) {
                    downTime = 0;
                    onHead = false;
                    angle = 0;
                }
            }
        } else if (air) {
            int turn = 0;
            if ((held & 4) != 0) {
                turn -= spinRate * ms / 1000;
            }
            if ((held & 8) != 0) {
                turn += spinRate * ms / 1000;
            }
            angle += turn;
            airSpin += turn;
            spun += Math.abs(turn);
            vy -= GRAVITY * ms / 1000;
            y += vy * ms * 256 / 1000;
            if (y <= 0) {
                crashed = land();
            }
        } else {
            int top = topSpeed * (3 * PARTS + parts) / (4 * PARTS);
            int target = top * 35 / 100;
            if (energy <= 0) {
                target = mode == QUICK ? 0 : target;
            } else if ((held & 2) != 0) {
                target = top;
                energy -= drain * ms / 1000;
            }
            if ((held & 1) != 0 || phase != RACE && !won) {
                target = 0;
            }
            vx = vx < target ? Math.min(target, vx + accel * ms / 1000) : Math.max(target, vx - 2 * accel * ms / 1000);
            if ((pressed & (4 | 16)) != 0) {
                takeOff(jumpSpeed, true);
            }
        }
        x += vx * ms * 256 / 1000;
        if (!destroyed) {
            crashed |= collide(oldX >> 8, x >> 8);
        }
        return crashed;
    }

    /** Leaves the ground; a jump or a rebound counts as a bounce, a mine's blast does not. */
    private static void takeOff(int speed, boolean bounce) {
        vy = speed;
        y = Math.max(y, 1);
        air = true;
        airSpin = 0;
        if (bounce) {
            bounces++;
        }
    }

    /** Lands the robot: on its feet (flips count, maybe a rebound), on its back or on its head. */
    private static boolean land() {
        y = 0;
        air = false;
        int a = ((angle + 512) & 1023) - 512;
        if (Math.abs(a) <= 160 + balance) {
            flips += (Math.abs(airSpin) + 160 + balance) / 1024;
            angle = 0;
            landed = true;
            dust();
            if (vy < -460) {
                takeOff(-vy * 35 / 100, true);
            } else {
                vy = 0;
            }
            return false;
        }
        crash(Math.abs(a) >= 380);
        return true;
    }

    /** A fall: parts lost, time down (on the head longer), the effects of a crash. */
    private static void crash(boolean head) {
        vx /= 4;
        vy = 0;
        y = 0;
        air = false;
        onHead = head;
        angle = head ? 512 : 256;
        downTime = head ? 2000 : Math.max(500, 1500 - 7 * balance);
        loseParts(1 + (DCBolt.random(100) >= balance + 40 ? 1 : 0));
        WeatherEffects.spawnFlashDecor(x, y + (12 << 8), 256, 0, 1);
        startShake(400);
    }

    private static void loseParts(int n) {
        n = Math.min(n, parts - (mode == TUTORIAL ? 1 : 0));
        if (n > 0) {
            parts -= n;
            partsLost += n;
            WeatherEffects.spawnSparks(x, y + (12 << 8), 3 * n, 0);
        }
    }

    /** The self-destruct: every part goes, the head flies on. */
    private static void explode() {
        destroyed = true;
        destructs = 1;
        liveTime = 0;
        loseParts(parts);
        downTime = 0;
        onHead = false;
        air = true;
        vx = Math.max(vx, 60) + 120 + 2 * power;
        vy = 380 + 2 * power;
        y = Math.max(y, 20 << 8);
        WeatherEffects.spawnFlashDecor(x, y, 256, 0, 3);
        WeatherEffects.initBolts(x, y, 3300);
        WeatherEffects.setGlow(0xff8020);
    }

    /** Hurdles and mines crossed on the ground between two x (pixels), gears touched. */
    private static boolean collide(int from, int to) {
        boolean hit = false;
        for (int i = 0; i < items.size(); i++) {
            int[] item = (int[]) items.elementAt(i);
            if (item[3] != 0) {
                continue;
            }
            if (item[0] == GEAR) {
                if (Math.abs(item[1] - to) < 10 && Math.abs(item[2] - (y >> 8)) < 18) {
                    item[3] = 1;
                    gears++;
                    energy = Math.min(energyMax, energy + energyMax / 8);
                    WeatherEffects.spawnSparks(item[1] << 8, item[2] << 8, 6, 2);
                    WeatherEffects.setGlow(0xffe060);
                }
            } else if (from < item[1] && to >= item[1] && downTime == 0) {
                if (item[0] == HURDLE && y < HURDLE_HEIGHT << 8) {
                    item[3] = 1;
                    crash(false);
                    hit = true;
                } else if (item[0] == MINE && y == 0) {
                    item[3] = 1;
                    loseParts(1);
                    vx += 40;
                    takeOff(520, false);
                    WeatherEffects.spawnFlashDecor(x, 0, 256, 0, 2);
                    WeatherEffects.initBolts(x, 0, 2500);
                    startShake(500);
                    hit = true;
                }
            }
        }
        return hit;
    }

    /** Decides the end of the round; returns true when the player just won. */
    private static boolean checkEnd() {
        boolean stopped = destroyed ? y == 0 && vy == 0 && vx == 0 : mode == QUICK && (downTime > 0 || energy <= 0 && vx == 0 && !air);
        boolean broken = parts == 0 && !destroyed;
        if (length > 0 && x >> 8 >= length) {
            if (mode == TOURNAMENT) {
                won = true;
            }
            endRound();
            return won;
        }
        for (int i = 0; i < rivalX.length; i++) {
            if (rivalX[i] >> 8 >= length) {
                endRound();
                return false;
            }
        }
        if (stopped || broken) {
            endRound();
        }
        return false;
    }

    private static void endRound() {
        phase = END;
        phaseTime = 0;
        status = destroyed ? 2 : downTime > 0 && onHead ? 0 : parts == 0 ? 3 : 1;
        if (won) {
            WeatherEffects.spawnFlashDecor(x, 12 << 8, 256, 0, 3);
        }
    }

    /** Counts the time in the lead; rivals run at their stage speed, changing pace by up to 8% every 800 ms. */
    private static void stepRivals(int ms) {
        boolean ahead = rivalX.length > 0 && phase == RACE;
        for (int i = 0; i < rivalX.length; i++) {
            ahead &= x > rivalX[i];
        }
        if (ahead) {
            leadTime += ms;
        }
        rivalTimer -= ms;
        for (int i = 0; i < rivalX.length; i++) {
            if (rivalTimer <= 0) {
                rivalTarget[i] = rivalBase[i] * (92 + DCBolt.random(17)) / 100;
            }
            int change = 120 * ms / 1000;
            rivalSpeed[i] = rivalSpeed[i] < rivalTarget[i] ? Math.min(rivalTarget[i], rivalSpeed[i] + change)
                    : Math.max(rivalTarget[i], rivalSpeed[i] - change);
            rivalX[i] += rivalSpeed[i] * ms * 256 / 1000;
        }
        if (rivalTimer <= 0) {
            rivalTimer = 800;
        }
    }

    /** Height of a rival hopping over a nearby hurdle. */
    private static int rivalHop(int rx) {
        for (int i = 0; i < items.size(); i++) {
            int[] item = (int[]) items.elementAt(i);
            int d = item[1] - rx;
            if (item[0] == HURDLE && d > -40 && d < 40) {
                return (1600 - d * d) / 60;
            }
        }
        return 0;
    }

    /** Lays out the track: the tutorial's fixed one, or hurdles, mines and gears from a seed. */
    private static void buildTrack(int c7, int c8) {
        items.removeAllElements();
        if (mode == TUTORIAL) {
            int[][] fixed = {{HURDLE, 700, 0}, {GEAR, 1150, 34}, {MINE, 1400, 0}, {GEAR, 1700, 0},
                {GEAR, 1800, 0}, {HURDLE, 2000, 0}, {HURDLE, 2500, 0}};
            for (int i = 0; i < fixed.length; i++) {
                items.addElement(new int[]{fixed[i][0], fixed[i][1], fixed[i][2], 0});
            }
            return;
        }
        seed = mode == QUICK ? 12345 : length * 31 + c7 * 7 + c8;
        nextObstacle = 400;
        nextGear = 250;
        if (mode == TOURNAMENT) {
            for (int i = 0; i < mines; i++) {
                items.addElement(new int[]{MINE, 500 + trackRandom(Math.max(1, length - 700)), 0, 0});
            }
        }
        extendTrack(2 * viewW);
    }

    /** Adds hurdles (quick game: some mines) and gears up to x; the quick game drops old items. */
    private static void extendTrack(int until) {
        int end = length > 0 ? length - 100 : Integer.MAX_VALUE;
        while (nextObstacle < until && nextObstacle < end) {
            int type = mode == QUICK && trackRandom(100) < 10 + 5 * mines ? MINE : HURDLE;
            items.addElement(new int[]{type, nextObstacle, 0, 0});
            int gap = mode == QUICK ? Math.max(240, 600 - nextObstacle / 60) : Math.max(260, 700 - rivalTop());
            nextObstacle += gap + trackRandom(200);
        }
        while (nextGear < until && nextGear < end) {
            boolean high = trackRandom(3) == 0;
            for (int i = 0; i < items.size(); i++) {
                int[] item = (int[]) items.elementAt(i);
                high |= item[0] != GEAR && Math.abs(item[1] - nextGear) < 40;
            }
            items.addElement(new int[]{GEAR, nextGear, high ? 34 : 0, 0});
            nextGear += 200 + trackRandom(150);
        }
        while (mode == QUICK && items.size() > 0 && ((int[]) items.elementAt(0))[1] < (x >> 8) - 400) {
            items.removeElementAt(0);
        }
    }

    private static int rivalTop() {
        int top = 0;
        for (int i = 0; i < rivalBase.length; i++) {
            top = Math.max(top, rivalBase[i]);
        }
        return top;
    }

    private static int trackRandom(int range) {
        seed = seed * 1103515245 + 12345;
        return ((seed >>> 8) & 0xffff) * range >>> 16;
    }

    private static boolean tutorialStepReached() {
        int px = x >> 8;
        switch (step) {
            case 0:
                return true;
            case 1:
                return px >= 450;
            case 2:
                return landed || px >= 1000;
            case 3:
                return px >= 1250;
            default:
                return px >= 2200;
        }
    }

    private static void advanceEffects(int ms) {
        WeatherEffects.advanceObjects(ms);
        if (mode == QUICK && weather != Math.min(2, (x >> 8) / 10000)) {
            weather = Math.min(2, (x >> 8) / 10000);
            WeatherEffects.updateRain(0, 0, rainIntensity(), 0);
        }
        WeatherEffects.advanceRain(ms);
        if (weather > 0) {
            WeatherEffects.updateRain((camX + DCBolt.random(viewW)) << 8, (camY + DCBolt.random(viewH * 3 / 4)) << 8, -1, 0);
        }
        WeatherEffects.advanceBolts(ms);
        WeatherEffects.advanceSparks(ms);
        WeatherEffects.advanceParticles(ms);
        WeatherEffects.updateFlash(ms);
        if (shakeTime > 0) {
            shakeTime -= ms;
            WeatherEffects.updateShake(x, y + (12 << 8), shakeTime > 0 ? 4 : -1, ms);
        }
        stormTimer -= ms;
        if (weather >= 2 && stormTimer <= 0) {
            stormTimer = 2500 + DCBolt.random(3000);
            WeatherEffects.initBolts((camX + DCBolt.random(viewW)) << 8, (camY + viewH / 3 + DCBolt.random(viewH / 3)) << 8, 2500);
            WeatherEffects.setGlow(0xd0e0ff);
        }
        fxTimer -= ms;
        if (won && fxTimer <= 0) {
            fxTimer = 500;
            WeatherEffects.spawnSparks(x, 30 << 8, 8, 2);
            WeatherEffects.setGlow(0xffe080);
        }
        if (!air && vx > 0 && DCBolt.random(1000) < vx * ms / 20 && !destroyed && downTime == 0) {
            WeatherEffects.spawnParticle(x, 0, 0);
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].advance(ms);
            }
        }
    }

    private static void startShake(int ms) {
        if (shakeTime <= 0) {
            WeatherEffects.updateShake(x, y, 4, 0);
        }
        shakeTime = Math.max(shakeTime, ms);
    }

    private static void dust() {
        for (int i = 0; i < 3; i++) {
            WeatherEffects.spawnParticle(x, 0, 0);
        }
    }

    private static int rainIntensity() {
        return weather == 0 ? 0 : weather == 1 ? 3000 : 5000;
    }

    private static int skyTop() {
        if (mode == QUICK) {
            return Math.min(2200, 300 + (x >> 8) / 25);
        }
        return mode == TOURNAMENT ? 300 + 3 * rivalTop() : 300;
    }

    private static void updateCamera() {
        camX = (x >> 8) - viewW / 3;
        camY = Math.max(0, (y >> 8) - viewH / 3);
    }

    private static void addSample(int distance) {
        if (recordCount == record.length) {
            int[] bigger = new int[record.length * 2];
            System.arraycopy(record, 0, bigger, 0, recordCount);
            record = bigger;
        }
        record[recordCount++] = distance;
    }

    /** The ghost's distance at a race time, between the 250 ms samples. */
    private static int ghostDistance(int time) {
        if (ghost == null) {
            return 0;
        }
        int i = time / GHOST_STEP;
        if (i >= ghost.length - 1) {
            return ghost[ghost.length - 1];
        }
        return ghost[i] + (ghost[i + 1] - ghost[i]) * (time % GHOST_STEP) / GHOST_STEP;
    }

    /** Sprite of a slot: 0 player, 1..4 rivals (by speed tier), 5 ghost, 6 head. */
    private static Sprite makeSprite(int slot) {
        int id = slot == 6 ? HEAD_IDS[level] : slot == 0 || slot == 5 ? ROBOT_IDS[level]
                : RIVAL_IDS[Math.min(4, Math.max(0, (rivalTop() - 100) / 60))];
        return new Sprite(Sprite.loadData(id), true);
    }

    /** A robot as a thick body line turning about its middle, with a round head. */
    private static void drawRobot(Graphics g, int sx, int sy, int a, int colour) {
        int cx = sx;
        int cy = sy - 12;
        int dx = sine(a) * 12 >> 10;
        int dy = cosine(a) * 12 >> 10;
        g.setColor(colour);
        for (int w = -2; w <= 2; w++) {
            g.drawLine(cx - dx + w, cy + dy, cx + dx + w, cy - dy);
        }
        g.fillArc(cx + dx - 5, cy - dy - 5, 10, 10, 0, 360);
    }

    private static void drawItem(Graphics g, int[] item, int ground) {
        int sx = screenX(item[1] << 8);
        if (sx < viewX - 20 || sx > viewX + viewW + 20) {
            return;
        }
        if (item[0] == HURDLE) {
            g.setColor(0xffffff);
            if (item[3] == 0) {
                g.fillRect(sx - 4, ground - HURDLE_HEIGHT, 8, HURDLE_HEIGHT);
                g.setColor(0xd02020);
                g.fillRect(sx - 4, ground - HURDLE_HEIGHT, 8, 4);
            } else {
                g.fillRect(sx, ground - 4, HURDLE_HEIGHT, 4);
            }
        } else if (item[0] == MINE) {
            if (item[3] == 0) {
                g.setColor((animClock / 250 & 1) == 0 ? 0xff2020 : 0x600000);
                g.fillRect(sx - 5, ground - 4, 10, 4);
            }
        } else if (item[3] == 0) {
            g.setColor(0xffd020);
            g.fillArc(sx - 5, ground - item[2] - 10, 10, 10, 0, 360);
        }
    }
}
