/*
 * Runs the whole game as a state machine over static fields. logicUpdate advances the current
 * state on every tick and doDraw renders it, while keyEventOccurred folds keys and platform events
 * into the smKeysAndEvents bit mask that both of them read. A state change is only requested
 * through changeGameState; logicUpdate then feeds updateLoading, which loads the next state's
 * resources in steps of 5 percent, and initState finally commits the state, builds its textbox or
 * menu and restarts the state clock. Robot stats, per-stage opponent rows, achievement progress,
 * counters and caches of animations, images, sprites and texts are all shared static state.
 * Progress is kept in the records "g", "ghost" and "s", and freeResources releases every sprite
 * registered through loadSpriteObject.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DCBolt extends DChocMIDlet {

    /**
     * Seed and running state of the generator in random(); System.currentTimeMillis() is truncated
     * to int, so only its low 32 bits seed it.
     */
    private static int startTime = (int) System.currentTimeMillis();
    /**
     * Animation data by id, with Integer keys and short[] values, filled on demand by
     * loadAnimation and emptied by freeResources, so sprites built after a release load their data
     * again.
     */
    private static Hashtable animationCache = new Hashtable();
    /**
     * Every complete Sprite built by loadSpriteObject(int[]) is appended here; freeResources calls
     * release on each one and then empties the vector.
     */
    private static Vector eventQueue = new Vector();
    /**
     * Images by resource id, created on first request by getCachedImage and dropped one at a time
     * through removeCachedImage.
     */
    private static Hashtable imageCache = new Hashtable();
    /**
     * Resource ids queued by addRidToLoad, which leaves out -1.
     */
    private static Vector ridsToLoad = new Vector();

    /**
     * Eight textbox frame sprites loaded at startup step 50: drawTextbox uses indices 0 to 7 as
     * edges and corners, and getTextboxPadding measures index 1.
     */
    private static Sprite[] gameSprites;
    /**
     * Bit mask of held keys, key-press edges and one-shot events. The held bits 1, 2, 4 and 8 are
     * cleared on key release, the edge bits 16, 32, 64 and 128 stay until a state consumes them,
     * 256 and 2048 count as confirm, and 1024 requests the pause screen. changeGameState zeroes
     * the whole mask.
     */
    public static int smKeysAndEvents;

    /**
     * Template from text 50, loaded whenever a menu screen is built and filled with the score by
     * getFormattedScore.
     */
    private static String scoreTemplate;
    /**
     * Shift register of recent keys, four bits per key, so it holds the last eight presses.
     */
    private static int cheatCode;
    /**
     * Set only by the cheat sequence; while set, scores are not submitted, robot progress is not
     * saved, the debug keys work and loadSpriteBatch skips reloading robot data.
     */
    private static boolean testMode;
    /**
     * Cleared whenever a race loading pass starts at progress 0; processRoundEnd treats it like
     * endGameFlag when deciding that a round was won.
     */
    private static boolean frameTimerActive;
    /**
     * When true, the next updateBackgroundSong call only clears it and leaves the music as it is.
     */
    private static boolean needsRedraw = false;
    /**
     * Running sum of every delta passed to logicUpdate.
     */
    public static long accumulatedTime;
    /**
     * Replay data taken from Assets after a successful score submission, stored in record "ghost"
     * and handed to Assets.loadGhost when a quick-game round starts.
     */
    public static byte[] ghostData;
    /**
     * Rotating counter used by getCollisionBox to pick one of the eight reusable box arrays.
     */
    private static int collisionIndex;
    /**
     * Shared result arrays for getCollisionBox, handed out round robin, so a returned box keeps
     * its values only until eight further lookups overwrite it.
     */
    private static int[][] collisionBoxes = new int[8][4];
    /**
     * Named ids for some of the integer game states; most of the code switches on the raw numbers
     * instead.
     */
    public static final int GS_SMS = -3;

    public static final int GS_TAF = 3;

    public static final int GS_GMG = 5;
    public static final int GS_TUTORIAL_CHIPS_SCREEN = 62;
    public static final int GS_MENU_EXIT = 100;
    public static final int GS_MENU_CONTROLLING_ROBOT = 106;
    public static final int GS_MENU_MAIN = 113;
    public static final int GS_MENU_ABOUT = 116;
    public static final int GS_MENU_WARNING_QUICK_MODE_RUNNING = 0x79;
    public static final int GS_MENU_WARNING_TOURNAMENT_RUNNING = 0x7a;
    /**
     * One flag per state id, set by initState whenever that state is entered, so screens such as
     * 42, 61, 62, 63, 67, 68, 71 and 72 are shown only once per profile. It is saved and restored
     * with the settings, and its size of 200 must cover every state id.
     */
    private static boolean[] achievementFlags = new boolean[200];
    /**
     * Four one-time flags saved with the settings: [0] the tutorial offer has been passed, [1] and
     * [2] count the first two times a tournament race reports engine result 3 (drawHud shows the
     * goal badges after the second), and [3] the goal message 75 has been shown.
     */
    private static boolean[] eventFlags = new boolean[4];
    /**
     * True once all four robot stats have reached 100; loadRobotData recomputes it from saved data
     * and the tuning screen sets it.
     */
    private static boolean bonusRound;
    /**
     * Rows for the text states from 60 upward, indexed by state minus 60: column 0 is the text id
     * shown by initState (-1 for none) and column 1 the state entered when the text is confirmed.
     */
    private static final int[][] textScreens = new int[][]{
        {61, 30}, {137, 11}, {139, 31}, {140, 32}, {67, 32}, {-1, 40}, {-1, 113},
        {71, 9}, {72, 9}, {74, 113}, {75, 30}, {141, 32}, {138, 9}, {134, 12}, {135, 12}, {136, 12}, {84, 12}};
    /**
     * Nine lifetime counters saved with the settings: 0 sum of getBonusPoints, 1 sum of
     * getEnergyUnits in 1024ths, 2 rounds won, 3 sum of getBananasLeft, 4 sum of
     * getRemainingEnergy, 5 sum of getBoltCount, 6 the same for the current quick game only, 7
     * chips earned, 8 rounds ending with round status 0.
     */
    private static int[] achievementStats = new int[9];
    /**
     * Set once a race tick reports bananas left above zero; together with timeBeforeSelfDestruct
     * it decides the type 11 achievements.
     */
    private static boolean selfDestructed;
    /**
     * Sum of getBombsLeft over race ticks whose bananas-left value is not above zero; compared
     * against type 11 targets and shown divided by 1000 on the results screen.
     */
    private static int timeBeforeSelfDestruct;
    /**
     * Per quick-game totals, cleared by resetGameValues, added in state 40 and shown on the
     * results screen 41.
     */
    private static int bonusPoints;
    private static int energyUnits;
    /**
     * Left and right arrow sprites of the achievement browser, state 124.
     */
    private static Sprite[] achievementSprites;
    /**
     * Icon shown on the browser for any achievement whose progress is not 3.
     */
    private static Sprite lockedAchievementIcon;
    /**
     * Icon of the achievement on screen; doDraw and drawTextbox set its frame from column 5 of
     * achievementData when that frame exists.
     */
    private static Sprite currentIcon;
    /**
     * Achievement shown by the popup state 33.
     */
    private static int achievementIndex;
    /**
     * State to enter when no achievement popups are left; -2 while nothing is pending.
     */
    private static int pendingAchievementState = -2;
    /**
     * State that opened the popup chain; doDraw uses it to choose the backdrop under the popup.
     */
    private static int previousGameState = -2;
    /**
     * Achievement shown by the browser state 124, wrapping at both ends of achievementData.
     */
    private static int achievementIndex2;
    /**
     * Achievement types, matching column 0 of achievementData and the cases of
     * checkSpecificAchievement.
     */
    public static final int ACHIEVEMENT_TYPE_ANY_TYPE = -1;
    public static final int ACHIEVEMENT_TYPE_WIN_RACES = 0;
    public static final int ACHIEVEMENT_TYPE_WIN_TOURNAMENT = 1;
    public static final int ACHIEVEMENT_TYPE_HIT_HEAD = 2;
    public static final int ACHIEVEMENT_TYPE_UPGRADE_ARMOR = 3;
    public static final int ACHIEVEMENT_TYPE_PLAY_QUICKGAME = 4;
    public static final int ACHIEVEMENT_TYPE_SPIN = 5;
    public static final int ACHIEVEMENT_TYPE_BOUNCE = 6;
    public static final int ACHIEVEMENT_TYPE_REACH_DISTANCE_IN_QUICKGAME = 7;
    public static final int ACHIEVEMENT_TYPE_REACH_DISTANCE = 8;
    public static final int ACHIEVEMENT_TYPE_LOSE_BODYPARTS = 9;
    public static final int ACHIEVEMENT_TYPE_SELF_DESTRUCT_TIMES = 10;
    public static final int ACHIEVEMENT_TYPE_SELF_DESTRUCT_IN_TIME = 11;
    public static final int ACHIEVEMENT_TYPE_COLLECT_CHIPS = 12;
    public static final int ACHIEVEMENT_TYPE_FILL_SKILL = 13;

    /**
     * Sum of column 6 over every achievementData row, computed once in the static initializer and
     * shown as the maximum on the browser.
     */
    private static int maxAchievementPoints;
    /**
     * Each row starts with an ACHIEVEMENT_TYPE_* value; the last column holds
     * the points awarded for the achievement.
     */
    private static final int[][] achievementData = new int[][]{
        {7, 1000, 147, 194, 393375, 0, 10},
        {7, 5000, 148, 194, 393375, 1, 30},
        {7, 9000, 149, 194, 393375, 2, 50},
        {0, 5, 150, 182, 393260, 0, 20},
        {0, 15, 151, 182, 393260, 1, 30},
        {1, -1, 152, 183, 393260, 2, 60},
        {12, 20, 153, 200, 393249, 0, 10},
        {12, 60, 154, 200, 393249, 1, 30},
        {12, 116, 155, 201, 393249, 2, 60},
        {13, 0, 156, 202, 393232, 0, 20},
        {13, 1, 157, 203, 393232, 1, 20},
        {13, 2, 158, 204, 393232, 2, 20},
        {13, 3, 159, 205, 393232, 3, 20},
        {3, 1, 160, 184, 393253, 0, 20},
        {3, 2, 161, 185, 393253, 1, 30},
        {3, 3, 162, 186, 393253, 2, 40},
        {3, 4, 163, 187, 393253, 3, 50},
        {2, 10, 164, 199, 393379, 0, 10},
        {2, 20, 165, 199, 393379, 1, 20},
        {2, 50, 166, 199, 393379, 2, 30},
        {10, 10, 167, 197, 393238, 0, 10},
        {10, 50, 168, 197, 393238, 1, 20},
        {10, 100, 169, 197, 393238, 2, 30},
        {11, 30000, 170, 198, 393238, 3, 10},
        {11, 20000, 171, 198, 393238, 4, 20},
        {11, 10000, 172, 198, 393238, 5, 30},
        {9, 100, 173, 196, 393225, 0, 10},
        {9, 300, 174, 196, 393225, 1, 20},
        {9, 500, 175, 196, 393225, 2, 30},
        {4, 1, 176, 189, 393220, 0, 10},
        {4, 2, 177, 190, 393220, 1, 20},
        {4, 3, 178, 191, 393220, 2, 30},
        {8, 1000000, 179, 195, 393245, 0, 60},
        {6, 5000, 180, 193, 393245, 1, 60},
        {5, 15000, 181, 192, 393245, 2, 60},};
    /**
     * Per achievement: 0 locked, 1 unlocked and waiting for the race banner, 2 waiting for its
     * popup, 3 popup shown. Each value is saved as one byte with the settings.
     */
    private static int[] achievementProgress;
    /**
     * Marks the current tournament race as won; set by engine result 8 or the debug key, read by
     * processRoundEnd and cleared by initTournamentGame.
     */
    private static boolean endGameFlag;
    /**
     * Sixteen stage-list sprites loaded by loadSpriteBatch: drawRobotRow uses groups starting at
     * 0, 3 and 6 (a row base and two marker styles), 9 for digits and 11 to 15 for the cursor, and
     * drawRaceProgress tiles 10 as the vertical track.
     */
    private static Sprite[] boltSprites;
    /**
     * Frame index into effects for each item of each of the 29 stage rows, four slots per row,
     * filled by loadRobotData.
     */
    private static int[][] frameIndexTable;
    /**
     * Twenty-two item sprites drawn on the stage rows; index 20 is the player's own icon and 21
     * replaces every item on rows whose goals are all done.
     */
    private static Sprite[] effects;
    /**
     * Seventeen tuning panel sprites: 0 the panel, 1 and 2 the minus and plus arrows, 3 and 4 chip
     * icons, 5 to 8 stat icons, 9 and 10 selected and plain rows, 11 to 13 digit fonts, 14 the
     * total bar and 15 and 16 its marks.
     */
    private static Sprite[] gameSprites2;
    /**
     * Player robot parts for the current graphics set, loaded by loadRobotSprites; drawPlayfield
     * always draws index 11 first.
     */
    private static Sprite[] backgroundSprites;
    /**
     * Robot parts of the next graphics set, capped at set 4, drawn for parts whose power-up is lit
     * and for every part in states 22 and 71.
     */
    private static Sprite[] altSprites;
    /**
     * Milliseconds spent in the current tuning or assembly step, compared against animDuration or
     * against 2000 for the panel slides.
     */
    private static int animProgress;
    /**
     * Length in milliseconds of one advanceSequence step, or the key repeat delay of the tuning
     * screen.
     */
    private static int animDuration;
    /**
     * Twelve tuning and assembly slots: 0 to 3 points pending per stat, 4 selected stat or
     * sequence step, 5 chips earned, 6 chips unspent, 7 part now moving, 8 part waiting, 9 slide
     * phase or move direction, 10 set when the graphics set rose, 11 arrow flash of -1, 0 or 1.
     */
    private static int[] animVars;
    /**
     * One flag per robot part, set as advanceSequence finishes that part's step; drawPlayfield
     * draws lit parts from altSprites.
     */
    private static boolean[] powerUpsActive;
    /**
     * Label above the tuning rows, set while drawing and measured by logicUpdate to scroll it.
     */
    private static String currentLabel;
    /**
     * HUD sprites built by buildMenuSprites: eighteen for tournament races and nine otherwise, so
     * a length above 9 tells the tournament set apart.
     */
    private static Sprite[] hudElements;
    /**
     * Distance mapped to the full screen width in drawHud; it divides every marker position, so it
     * must not be zero when the HUD draws.
     */
    private static int progressBarRange;
    /**
     * Five rows of four ints. Rows 0, 1 and 2 follow the goals whose targets are stage columns 11,
     * 12 and 10 ([0] reached, [2] -1 once its popup has played, [3] percent); row 4 drives the
     * message banner ([0] showing, [2] milliseconds elapsed, [3] last distance checked).
     */
    private static int[][] counters;
    /**
     * Wrapped lines of the banner now showing, or null.
     */
    private static String[] messageLines;
    /**
     * Row 0 holds the quick-game distance marks and row 1 the text id announced when each mark is
     * passed.
     */
    private static int[][] goalThresholds;
    /**
     * Milliseconds left before the label scrolls by another pixel.
     */
    private static int pauseTimer;
    /**
     * Scroll direction of the label: 1 makes the offset grow, 0 makes it shrink.
     */
    private static int fadeTimer;
    /**
     * Current label offset in pixels, bounced between -25 and the overflow plus 25.
     */
    private static int labelOffset;
    /**
     * State waiting to be entered; -2 when no change is pending.
     */
    public static int smNextGameState;
    public static int smGameState;
    /**
     * State that was running when the pause request arrived, restored by resume action 1005 and
     * used to choose the leave-confirm screen.
     */
    private static int interruptedState;
    /**
     * Pending state at the time of the pause request, or -2.
     */
    private static int interruptedNextState;
    /**
     * True when the dialog screen reports state 4 or returns result 4; it blocks score submission
     * and progress saving, and stops reloadRobotData.
     */
    public static boolean smFreeTrialMode;
    public static long smCurrentTime;
    public static long smPrevTime;
    public static int smRealDeltaTime;
    /**
     * Milliseconds, truncated to int, at which the current state was entered; logicUpdate derives
     * stateTime from it.
     */
    public static int smTimeStamp;
    private static int frameCounter2;
    /**
     * Menu per state id; entries 100 to 199 are dropped by clearScreenCache and rebuilt by
     * prepareMenu.
     */
    private static Menu[] gameMenus;
    /**
     * For each menu state, the state it was opened from; the back action returns there.
     */
    private static byte[] menuStates;
    /**
     * Last selected row per menu; entry 120 also gives the quick-game player count.
     */
    public static byte[] smMenuSelection;
    /**
     * Sprites by resource id for menu icons, created on first request by loadCachedSprite.
     */
    private static Hashtable loadedResources;
    /**
     * Six background layers drawn centred behind menus, loading screens and the tuning screens,
     * loaded at startup step 40.
     */
    public static Sprite[] smTuningScreenBackground;
    /**
     * Index 0 is shown in state 1 and index 1 in states 2 and 3; the array is dropped when the
     * main menu is prepared.
     */
    private static Image[] backgroundImages;
    /**
     * Title image drawn above the main menu and on loading screens.
     */
    private static Image backgroundImage;
    /**
     * Index into smVar of the game mode: 1 tournament, 2 quick game, and 0 after the main menu
     * loads.
     */
    public static final int VAR_CURRENT_GAME_MODE = 10;
    /**
     * Thirteen shared values: [0] startup loading step, [5] tick countdown set to 2 on each state
     * change, [6] state after the dialog screen, [7] a flag checked with dialog result 3, [8] set
     * when the next frame must redraw the backdrop, [10] game mode, [12] quick-game round.
     */
    public static int[] smVar;
    /**
     * Final distance of each quick-game player, stored at the round index smVar[12].
     */
    public static int[] smQuickGamePlayerScore;
    /**
     * The four fonts are built by loadFonts at startup step 10 and stay null until then.
     */
    private static Font2 headerText;
    private static Font2 bodyText;
    private static Font2 font;
    private static Font2 fontRenderer;
    /**
     * Saved int, 1 by default, raised by one whenever progress is reset from menu 101.
     */
    private static int playerIndex2;
    private static MenuScreen menuScreen;
    private static DialogScreen dialogScreen;
    /**
     * Resource id of the song now chosen, or -1 for silence.
     */
    public static int smCurrentSong;
    /**
     * Twenty-nine stage rows of seventeen ints: columns 0 to 15 come from resource 131076, column
     * 15 stored one lower, and column 16 holds goal bits 1, 2 and 4. Columns 6 to 9 and 13 to 15
     * are passed to Assets.startGame, 10 to 12 are goal targets, 8 picks the row frame and 14 is
     * the row's item count.
     */
    public static int[][] smOpponentRobotData;
    /**
     * Seventeen player values; 0 to 3 are the stats raised on the tuning screen up to 100, and
     * their sum picks the graphics set.
     */
    public static int[] smPlayerRobotData;
    /**
     * Number of stages not yet beaten, counting down from 29; stage indices at or above it are
     * beaten, and 0 means the tournament is won.
     */
    private static int goalCount;
    /**
     * Selected stage, 0 to 28, whose opponent row the race and the stage list use.
     */
    private static int currentStage;
    /**
     * Stage selected before the last navigation or race; it animates the scroll and tells a
     * repeated stage from a newly unlocked one.
     */
    private static int cursorIndex;
    /**
     * Textbox expansion clock: 0 none, 1 to 599 growing, 600 fully open.
     */
    public static int smTextboxTimer;
    public static int smTextboxClosedTime;
    /**
     * Menu holding the textbox content; null when no box is open.
     */
    public static Menu smTextboxMenu;
    public static String[] smTextboxParams;
    public static Sprite smTextboxGraphicalItem;
    public static final int TEXT_BOX_WIDTH = 0;
    public static final int TEXT_BOX_HEIGHT = 1;
    public static final int TEXT_BOX_TEXT1 = 2;
    public static final int TEXT_BOX_TEXT2 = 3;
    /**
     * Textbox width, height and its two text ids, indexed by the TEXT_BOX_* constants.
     */
    public static int[] smTextboxVar = new int[4];
    /**
     * Loading step of the pending state, 0 to 100 in steps of 5, with 101 or more meaning done. It
     * starts at 101 so nothing loads before the first changeGameState.
     */
    public static int smLoadingProgress = 101;
    /**
     * Value from submitScore for the last quick game; 1 adds header text 79 to the results.
     */
    private static int scoreSubmitResult;
    /**
     * Set when a stage is started from the debug stage menu; leaving the retry screen then returns
     * to that menu once.
     */
    private static boolean keyHeld;
    /**
     * Quick-game players, one more than the choice on menu 120.
     */
    private static int playerCount;
    /**
     * State to resume after the tutorial offer screen 123.
     */
    public static int stateAfterTutorialOffer;
    /**
     * Splash images "logo0" to "logo2", loaded when the app starts and dropped after the splash.
     */
    private Image[] logos = new Image[3];
    /**
     * Text by id as String[]: one element while raw, replaced by the wrapped lines once
     * getWrappedLines has wrapped it.
     */
    public static Hashtable textCache;
    /**
     * Cached results of canRetreatStage and canAdvanceStage, which decide the cursor arrows on the
     * stage list.
     */
    private static boolean canRetreat;
    private static boolean canAdvance;
    /**
     * Frames the current splash image has been shown, and which of the three images is showing.
     */
    private int splashTimer = 0;
    private int splashIndex = 0;

    static {
        // The points total is computed once, before any achievement can be unlocked.
        for (int idx = 0; idx < achievementData.length; idx++) {
            maxAchievementPoints += achievementData[idx][6];
        }
        achievementProgress = new int[achievementData.length];
        // Four item slots per stage; loadRobotData fills as many as column 14 of each stage row
        // asks for.
        frameIndexTable = new int[29][4];
        animVars = new int[12];
        powerUpsActive = new boolean[7];
        counters = new int[5][4];
        gameMenus = new Menu[200];
        menuStates = new byte[200];
        smMenuSelection = new byte[200];
        smVar = new int[13];
        smQuickGamePlayerScore = new int[4];
        smCurrentSong = -1;
        smPlayerRobotData = new int[17];
    }

    /**
     * Called with every key press before keyEventOccurred interprets it. Keys that are not digits
     * still shift a nibble in, so only an unbroken run of the right keys matches.
     */
    public static void handleCheatKey(int keyCode) {
        // each digit key is shifted into the code as one hex nibble
        cheatCode = keyCode - 48 & 0xf | cheatCode << 4;
        // A match with the fixed code turns testMode on and opens the test text screen 99.
        if (cheatCode == 641164343) {
            testMode = true;
            changeGameState(99);
        }
        // Nothing in this class clears testMode, so once set, these extra keys stay active
        // for the rest of the run.
        if (testMode) {
            int key;
            // Key '1' raises the pause request bit, except on the debug stage menu 125.
            if ((key = DataStore.toKeyChar(keyCode)) == 49 && smGameState != 125) {
                smKeysAndEvents |= 0x400;
            }
            // Key '3' works once: it marks the tutorial offer as passed and leaves a single stage
            // to beat.
            if (!eventFlags[0] && key == 51) {
                eventFlags[0] = true;
                goalCount = 1;
            }
            // Key '7' during a tournament race makes processRoundEnd count the race as won.
            if (smGameState == 12 && key == 55) {
                endGameFlag = true;
            }
            // Key '9' on the tuning screen adds four chips, both to spend and to the chip total.
            if (smGameState == 31 && key == 57) {
                achievementStats[7] += 4;
                animVars[5] = 4;
                animVars[6] = 4;
            }
        }
    }

    /**
     * Submits a distance unless in test or trial mode, where 20 is returned without submitting.
     * Only a result of 1 fetches and stores the ghost replay; the caller keeps the value in
     * scoreSubmitResult.
     */
    private static int submitScore(int score) {
        int result = 20;
        if (!testMode && !smFreeTrialMode) {
            result = menuScreen.submit(0, new int[]{score}, null);
        }
        if (result == 1) {
            ghostData = Assets.getGhostData();
            if (ghostData != null) {
                DataStore.saveData("ghost", ghostData, 1);
            }
        }
        return result;
    }

    /**
     * Advances the loading of the next game state by one step; returns true
     * while loading is still in progress.
     */
    private static boolean updateLoading() {
        // Each call runs one step for the target state's group at the current percentage, then
        // adds 5, so a full load takes 21 calls at 0, 5, ..., 100 and ends at 105. A loader that
        // sets 101 finishes early, and states with no loader finish on their first call.
        if (smLoadingProgress < 101) {
            switch (smNextGameState) {
                case 10:
                case 30:
                    loadSpriteBatch();
                    break;
                case 12:
                case 76:
                    loadResources(1);
                    break;
                case 21:
                    loadRobotSprites();
                    break;
                case 29:
                    // The outro loads its scene one step at a time until DialogBox reports it
                    // done.
                    if (DialogBox.isDone()) {
                        smLoadingProgress = 101;
                    } else {
                        DialogBox.loadScene(smLoadingProgress);
                    }
                    break;
                case 40:
                case 65:
                    loadResources(3);
                    break;
                case 43:
                    loadResources(2);
                    break;
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 96:
                    if (DialogBox.isDone()) {
                        smLoadingProgress = 101;
                    } else {
                        DialogBox.loadSequence(smLoadingProgress);
                    }
                    break;
                case 113:
                    // Entering the main menu resets the quick-game round and the game mode on the
                    // first step.
                    if (smLoadingProgress == 0) {
                        DialogBox.reset();
                        smVar[12] = 0;
                        smVar[VAR_CURRENT_GAME_MODE] = 0;
                    }
                    Assets.load(smLoadingProgress);
                    Assets.loadTrack(smLoadingProgress);
                    Assets.loadObjects(smLoadingProgress);
                    break;
                default:
                    smLoadingProgress = 101;
                    break;
            }
            // The first step stops the old song and plays sound 9, except when the state being
            // left is 1.
            if (smLoadingProgress == 0) {
                if (smCurrentSong != -1) {
                    DataStore.stopSound();
                    smCurrentSong = -1;
                }
                if (smGameState != 1) {
                    DataStore.playSound(9, 0);
                }
            }
            smLoadingProgress += 5;
        }
        return smLoadingProgress < 101;
    }

    /**
     * Loads one step of a race: mode 1 a tournament race, 2 the tutorial, 3 a quick game. Once
     * Assets reports its data loaded, the rest is skipped and loading ends at once; otherwise the
     * step loads shared objects, the HUD sprites and a share of the texts the overlays and banners
     * use.
     */
    public static void loadResources(int mode) {
        Assets.load(smLoadingProgress);
        if (!Assets.isLoaded()) {
            applyStateChange(smLoadingProgress);
            buildMenuSprites(mode, smLoadingProgress);
            cacheStringIds(new int[]{124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 145, 94, 95, 96, 97, 98, 99, 100, 101,
                    102}, smLoadingProgress);
            // On its last step the tutorial preloads the four animations that the pictures of
            // states 81, 82, 84 and 85 use.
            if (mode == 2 && smLoadingProgress == 100) {
                loadAnimation(327823);
                loadAnimation(327812);
                loadAnimation(327821);
                loadAnimation(327806);
            }
        } else {
            smLoadingProgress = 101;
        }
        // At the end, tournament races set the HUD range, and the view is reset for every mode.
        if (smLoadingProgress >= 100) {
            if (mode == 1) {
                int target = smOpponentRobotData[currentStage][6] / 10;
                int screenWidth = DataStore.getScreenWidth();
                int span = screenWidth - hudElements[4].getX() + (hudElements[4].getWidth() >> 1);
                // progressBarRange scales the opponent value by screen width over span. For example, with
                // width 240, a HUD element at x 200 that is 20 wide, and a target of 30: span =
                // 240 - 200 + 10 = 50, so progressBarRange = 30 * 240 / 50 = 144.
                progressBarRange = target * DataStore.getScreenWidth() / span;
            }
            Assets.setView(0, 0, 0, 0);
        }
    }

    public final void pointerEventOccurred(int type, int x, int y) {
    }

    /**
     * Types 0 and 1 set and clear bits for the keys '2', '4', '5', '6' and '8', type 3 maps event
     * codes to event bits, and type 2 is ignored. The key then goes to the current screen unless a
     * state change is pending.
     */
    public final void keyEventOccurred(int keyCode, int type) {
        int keyVal = 0;
        int key;
        if (type == 0) {
            DCBolt.handleCheatKey(keyCode);
        }
        if (type == 2) {
            return;
        }
        key = DataStore.toKeyChar(keyCode);
        // keys are the characters '2', '4', '5', '6' and '8'
        if (type == 0) {
            switch (key) {
                // A press sets a held bit and an edge bit, for example '2' sets 20 = 4 | 16; a
                // release clears only the held bit, so the edge stays until a state consumes it or
                // the state changes.
                case 50:
                    keyVal = 20;
                    break;
                case 52:
                    keyVal = 65;
                    break;
                case 53:
                    keyVal = 256;
                    break;
                case 54:
                    keyVal = 130;
                    break;
                case 56:
                    keyVal = 40;
                    break;
            }
            smKeysAndEvents |= keyVal;
        } else if (type == 1) {
            switch (key) {
                case 50:
                    keyVal = 4;
                    break;
                case 52:
                    keyVal = 1;
                    break;
                case 53:
                    keyVal = 256;
                    break;
                case 54:
                    keyVal = 2;
                    break;
                case 56:
                    keyVal = 8;
                    break;
            }
            smKeysAndEvents &= ~keyVal;
        } else if (type == 3) {
            // Event 1 is confirm and event 9 is the pause request, which also stops any sound; the
            // other codes set one-shot bits read by single states.
            switch (keyCode) {
                case 1:
                    keyVal = 256;
                    break;
                case 2:
                    keyVal = 8192;
                    break;
                case 5:
                    keyVal = 32768;
                    break;
                case 7:
                    keyVal = 16384;
                    break;
                case 9:
                    keyVal = 1024;
                    DataStore.stopSound();
                    break;
                case 11:
                    keyVal = 65536;
                    break;
                case 13:
                    keyVal = 4096;
                    break;
                case 14:
                    keyVal = 2048;
                    break;
            }
            smKeysAndEvents |= keyVal;
        }
        // Keys are not forwarded while a state change is pending, so they never reach the screen
        // being left.
        if (smNextGameState != -2) {
            return;
        }
        switch (smGameState) {
            case 4:
                menuScreen.keyEvent(keyCode, type);
                break;
            case 5:
                // State 5 passes keys to the dialog screen only when popup 5 is missing.
                if (DataStore.getPopup(5) != null) {
                    return;
                }
            case 6:
                dialogScreen.keyEvent(keyCode, type);
                break;
            default:
                Menu menu;
                // Other states send keys to their menu, or to the open textbox menu when the state
                // has none.
                if ((menu = gameMenus[smGameState]) != null) {
                    menu.keyEvent(keyCode, type);
                } else if (smTextboxMenu != null) {
                    smTextboxMenu.keyEvent(keyCode, type);
                }
                break;
        }
    }

    /**
     * Trial mode is decided from the dialog screen's state at startup step 60, before robot data
     * loads at step 70.
     */
    private static final void initControllers() {
        menuScreen = DataStore.getMenuScreen();
        dialogScreen = DataStore.getDialogScreen();
        smFreeTrialMode = (dialogScreen.getState() == 4);
    }

    /**
     * Event 2 starts the splash in state -1 and loads any missing logo; 0 raises the pause
     * request; 0 and 1 reset Menu.keyTimer; 5 opens the dialog screen, which returns to the main
     * menu.
     */
    public final void appEventOccurred(int event) {
        if (event == 2) {
            changeGameState(-1);

            for (int i = 0; i < logos.length; i++) {
                if (logos[i] == null) {
                    logos[i] = createImage("logo" + i);
                }
            }

        } else if (event == 0) {
            Menu.keyTimer = 0;
            smKeysAndEvents |= 0x400;
        } else if (event == 1) {
            Menu.keyTimer = 0;
        } else if (event == 5) {
            changeGameState(6);
            smVar[6] = 113;
        }
    }

    /**
     * Restarts the instance clock and the tick reference so time spent on a state change is not
     * fed into the next tick; any exception is ignored.
     */
    public static final void resetGameTimer() {
        try {
            getInstance().resetClock();
            smPrevTime = System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    public final String[][] getHighscoreTables() {
        return new String[][]{{DataStore.getText(11)}};
    }

    /**
     * Only the score goes into template text 50; the reason and flag arguments are not used.
     */
    public final String getFormattedScore(int scoreReason, int scoreCorrectFlag, int score) {
        return DataStore.formatText(scoreTemplate, new String[]{Integer.toString(score)});
    }

/**
 * Called every frame. It handles a pause request, then either advances a pending state change or
 * runs the current state's logic, at most once per 25 ms.
 */
public final void logicUpdate(int delta) {
    if (smGameState < 8 || smGameState >= 100) skipTimer();
    try {Thread.sleep(0L);} catch (Exception ignored) {}
    accumulatedTime += (long)delta;
    // interrupt event: remember the current states and switch to state 115, except on the states listed below
    if ((smKeysAndEvents & 1024) != 0) {
        // The pause request is judged against the pending state if there is one; the listed states
        // ignore it, and states 23 and 24 save state before pausing.
        int targetState = smNextGameState != -2 ? smNextGameState : smGameState;
        switch(targetState) {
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
        case 114:
        case 115:
        case 117:
        case 118:
        case 119:
        case 121:
        case 122:
            break;
        case 23:
        case 24:
            DataStore.saveState();
            // falls through
        default:
            // Both the running and the pending state are kept, so the resume action can return to
            // either.
            interruptedState = smGameState;
            interruptedNextState = smNextGameState;
            changeGameState(115);
            break;
        }

        // The request bit is cleared whether or not it was acted on, so it never waits for a later
        // state.
        smKeysAndEvents &= -1025;
    }

    // While a change is pending the state logic does not run; initState commits the state only
    // after updateLoading reports completion.
    if (smNextGameState != -2) {
        if (updateLoading()) {
            return;
        }

        initState();
    } else {
        smCurrentTime = System.currentTimeMillis();
        int elapsed = (int)(smCurrentTime - smPrevTime);
        // Ticks closer than 25 ms are skipped whole. frameDelta is capped at 200, so after a 1000
        // ms stall animations advance by 200 ms while smRealDeltaTime still reports 1000.
        if (elapsed >= 25) {
            smRealDeltaTime = elapsed;
            int frameDelta = Math.min(smRealDeltaTime, 200);
            smPrevTime = smCurrentTime;
            // Milliseconds since the current state was entered.
            int stateTime = (int)smPrevTime - smTimeStamp;
            boolean confirmPressed = (smKeysAndEvents & 256) != 0 || (smKeysAndEvents & 2048) != 0;
            switch(smGameState) {
            // Startup loading advances one step of 10 per tick.
            case 0:
                loadStateResources();
                break;
            case 1:
                // State 1 waits 3 seconds unless confirmed, then starts the splash sequence at 90.
                if (stateTime < 3000 && (smKeysAndEvents & 256) == 0) {
                    break;
                }

                changeGameState(90);
                break;
            case 2:
            case 3:
                // States 2 and 3 lead to the main menu after 4 seconds or on confirm.
                if (stateTime < 4000 && (smKeysAndEvents & 256) == 0) {
                    break;
                }

                changeGameState(113);
                break;
            case 4:
                if (menuScreen.update(frameDelta) == 1) {
                    changeGameState(113);
                }
                break;
            case 5:
                if (DataStore.getPopup(5) != null) {
                    break;
                }
                // falls through when record 5 is missing
            case 6: {
                int dialogResult;
                // A non-zero dialog result ends the screen: 4 enters trial mode, 3 with smVar[7]
                // set goes to the main menu, and anything else goes to the state stored in
                // smVar[6].
                if ((dialogResult = dialogScreen.update(frameDelta)) != 0) {
                    smFreeTrialMode = dialogResult == 4;
                    changeGameState(dialogResult == 3 && smVar[7] != 0 ? 113 : smVar[6]);
                    smVar[7] = 0;
                }
                break;
            }
            case 7:
                // Progress reset: records "g" and "ghost" are saved with null data, every
                // achievement array is replaced by an empty one, and reloadRobotData rebuilds the
                // robot data (outside trial mode) before the main menu returns.
                DataStore.saveData("g", null, 0);
                ghostData = null;
                DataStore.saveData("ghost", null, 1);
                achievementFlags = new boolean[200];
                eventFlags = new boolean[4];
                achievementStats = new int[9];
                achievementProgress = new int[achievementData.length];
                reloadRobotData();
                changeGameState(113);
                break;
            // State 8 shows the stage list scrolling for 2 seconds, or less when confirmed, then
            // opens stage selection.
            case 8:
                WeatherEffects.advanceObjects(frameDelta);
                spriteObjectArrayUpdate(boltSprites, frameDelta);
                spriteObjectArrayUpdate(effects, frameDelta);
                if (stateTime >= 2000 || confirmPressed) {
                    changeGameState(9);
                }
                break;
            case 9: {
                // Stage selection: the '2' edge bit moves back and the '8' edge bit moves forward;
                // a move that changes the stage replays the scroll in state 8 and refreshes the
                // arrow flags.
                boolean stageChanged = false;
                WeatherEffects.advanceObjects(frameDelta);
                spriteObjectArrayUpdate(boltSprites, frameDelta);
                spriteObjectArrayUpdate(effects, frameDelta);
                frameCounter2 += frameDelta;
                frameCounter2 = 0;
                if ((smKeysAndEvents & 16) != 0) {
                    smKeysAndEvents &= -17;
                    cursorIndex = currentStage;
                    clampStageBack();
                    if (currentStage != cursorIndex) {
                        stageChanged = true;
                    }
                } else if ((smKeysAndEvents & 32) != 0) {
                    smKeysAndEvents &= -33;
                    cursorIndex = currentStage;
                    advanceStageIndex();
                    if (currentStage != cursorIndex) {
                        stageChanged = true;
                    }
                }

                if (stageChanged) {
                    changeGameState(8);
                    canRetreat = canRetreatStage();
                    canAdvance = canAdvanceStage();
                }

                // Event bit 4096 returns to the main menu; confirm starts the selected stage
                // unless all its goals are done.
                if ((smKeysAndEvents & 4096) != 0) {
                    changeGameState(113);
                } else if (confirmPressed && !getAllGoalsStatus(currentStage)) {
                    cursorIndex = currentStage;
                    changeGameState(11);
                }
                break;
            }
            case 10:
                WeatherEffects.advanceObjects(frameDelta);
                spriteObjectArrayUpdate(boltSprites, frameDelta);
                spriteObjectArrayUpdate(effects, frameDelta);
                // After an unlock, the first time shows text state 72, reaching 19 or 9 stages
                // left shows 67 or 68 once, and beating the last stage leads to ending 69 or 70;
                // otherwise stage selection follows.
                if (stateTime >= 3000 || confirmPressed) {
                    changeGameState(!achievementFlags[72] ? 72 : (goalCount == 19 && !achievementFlags[67] ? 67 : (goalCount == 9 && !achievementFlags[68] ? 68 : (goalCount == 0 ? (bonusRound ? 69 : 70) : 9))));
                }
                break;
            case 11:
                // State 11 starts the race engine and then loads the race in state 76, whose text
                // leads to race state 12.
                initTournamentGame();
                changeGameState(76);
                break;
            case 12:
            case 40: {
                int engineResult;
                // Engine result 8 marks a win and -1 ends the round; stats are added on every tick
                // before the end is handled.
                if ((engineResult = Assets.updateGame(frameDelta, smKeysAndEvents)) == 8) {
                    endGameFlag = true;
                }
                accumulateRoundStats();
                if (engineResult == -1) {
                    if (Assets.getRoundStatus() == 0) {
                        ++achievementStats[8];
                    }

                    // A tournament round ends through processRoundEnd; a quick-game round submits
                    // its distance and shows any new achievements before the results screen 41.
                    if (smGameState == 12) {
                        processRoundEnd();
                    }

                    if (smGameState == 40) {
                        scoreSubmitResult = submitScore(getFinalDistance());
                        checkAchievementsPerType(-1);
                        int nextState;
                        if (getNextUnawardedAchievement(0) > -1) {
                            achievementIndex = getNextUnawardedAchievement(0);
                            pendingAchievementState = 41;
                            previousGameState = smGameState;
                            nextState = 33;
                        } else {
                            nextState = 41;
                        }
                        changeGameState(nextState);
                    }
                }

                // The first two results of 3 in a tournament race set eventFlags 1 and then 2;
                // drawHud draws the goal badges only after flag 2.
                if (engineResult == 3 && !eventFlags[2] && smGameState == 12) {
                    if (!eventFlags[1]) {
                        eventFlags[1] = true;
                    } else if (!eventFlags[2]) {
                        eventFlags[2] = true;
                    }
                }

                // The banner and the goal meters advance on every race tick.
                updateProgress(frameDelta, engineResult);
                break;
            }
            case 21:
                // State 21 only loads the robot sprites and then moves on to state 24.
                changeGameState(24);
                break;
            case 22:
                spriteObjectArrayUpdate(smTuningScreenBackground, frameDelta);
                // Leaving the robot view saves progress; with every stage beaten the outro 29
                // follows, otherwise the scroll 30 when the stage did not change, or 10 when a new
                // stage was unlocked.
                if (confirmPressed) {
                    saveRobotData();
                    if (goalCount == 0) {
                        saveRobotData();
                        changeGameState(29);
                    } else {
                        changeGameState(currentStage == cursorIndex ? 30 : 10);
                    }
                }
                break;
            case 23:
                spriteObjectArrayUpdate(smTuningScreenBackground, frameDelta);
                // The assembly animation ends when advanceSequence completes or on confirm,
                // checking type 3 achievements before state 22.
                if (confirmPressed || advanceSequence(frameDelta)) {
                    checkAchievementsPerType(3);
                    changeGameState(22);
                }
                break;
            case 24:
                spriteObjectArrayUpdate(smTuningScreenBackground, frameDelta);
                if (confirmPressed || advanceSequence(frameDelta)) {
                    // After state 24's sequence all parts are unlit; text state 42 is shown once,
                    // then the tuning screen, or state 22 directly when the bonus round is open.
                    for(int powerUp = 0; powerUp < powerUpsActive.length; ++powerUp) {
                        powerUpsActive[powerUp] = false;
                    }

                    changeGameState(achievementFlags[42] ? (bonusRound ? 22 : 31) : 42);
                }
                break;
            case 29:
                // The outro ends by itself or on either confirm bit, leading to ending text 69 or
                // 70.
                if (DialogBox.updateOutro(frameDelta) || (smKeysAndEvents & 2048) != 0 || (smKeysAndEvents & 256) != 0) {
                    changeGameState(bonusRound ? 69 : 70);
                }
                break;
            case 30:
                WeatherEffects.advanceObjects(frameDelta);
                spriteObjectArrayUpdate(boltSprites, frameDelta);
                spriteObjectArrayUpdate(effects, frameDelta);
                // The scroll lasts 10000 * (1 + goalCount) / 30 ms: 10000 ms with 29 stages left,
                // 1000 ms with 2.
                if (stateTime >= 10000 * (1 + goalCount) / 30 || confirmPressed || (smKeysAndEvents & 2048) != 0) {
                    changeGameState(!achievementFlags[61] ? 61 : 9);
                }
                break;
            case 31:
                spriteObjectArrayUpdate(smTuningScreenBackground, frameDelta);
                // While the panel slides in (animVars[9] below 0), input waits for 2 seconds;
                // afterwards the tuning help 62 is shown once.
                if (animVars[9] < 0) {
                    animProgress += frameDelta;
                    if (animProgress <= 2000) {
                        break;
                    }

                    animProgress = 0;
                    animVars[9] = 0;
                    if (!achievementFlags[62]) {
                        changeGameState(62);
                    }
                }

                if (currentLabel != null) {
                    updateHorizontalScrolling(frameDelta, bodyText.stringWidth(currentLabel), getCollisionBox(gameSprites2[0], 0)[2]);
                }

                // Confirm is refused while chips are unspent and some stat plus its pending points
                // is below 100. With all four stats maxed the bonus round starts at 64; otherwise
                // the points transfer in state 32.
                if (confirmPressed) {
                    boolean allMaxed = true;

                    for(int stat = 0; stat < 4; ++stat) {
                        if (smPlayerRobotData[stat] + animVars[stat] < 100) {
                            allMaxed = false;
                        }
                    }

                    // points left to spend: stay on the tuning screen
                    if (!allMaxed && animVars[6] != 0) {
                        break;
                    }

                    if (allMaxed) {
                        bonusRound = true;
                        changeGameState(64);
                    } else {
                        animProgress = 0;
                        animVars[9] = -1;
                        changeGameState(32);
                    }
                    break;
                }

                // Held keys repeat once per animDuration, which is 250 ms on this screen.
                animProgress += frameDelta;
                if (animProgress <= animDuration) {
                    break;
                }

                // Bit 4 (key '2' held) moves the selection up and bit 8 moves it down, both
                // wrapping within the four stats.
                if ((smKeysAndEvents & 4) != 0) {
                    pauseTimer = 0;
                    labelOffset = 0;
                    animProgress = 0;
                    --animVars[4];
                    if (animVars[4] < 0) {
                        animVars[4] = 3;
                    }

                    updateStateTransitions();
                    break;
                }

                if ((smKeysAndEvents & 8) != 0) {
                    pauseTimer = 0;
                    labelOffset = 0;
                    animProgress = 0;
                    ++animVars[4];
                    if (animVars[4] > 3) {
                        animVars[4] = 0;
                    }

                    updateStateTransitions();
                    break;
                }

                // Bit 1 (key '4' held) takes 3 pending points back from the selected stat and
                // returns a chip; animVars[11] toggles between -1 and 0 to flash the minus arrow
                // and digit font.
                if ((smKeysAndEvents & 1) != 0) {
                    if (animVars[animVars[4]] > 0) {
                        animProgress = 0;
                        animVars[animVars[4]] -= 3;
                        ++animVars[6];
                        animVars[11] = animVars[11] == 0 ? -1 : 0;
                        updateStateTransitions();
                        break;
                    }

                    animVars[11] = 0;
                    break;
                }

                // Bit 2 (key '6' held) spends a chip for 3 points when the stat plus its pending
                // points is below 100; the check is made before the points are added.
                if ((smKeysAndEvents & 2) != 0) {
                    if (animVars[6] > 0 && smPlayerRobotData[animVars[4]] + animVars[animVars[4]] < 100) {
                        animProgress = 0;
                        animVars[animVars[4]] += 3;
                        --animVars[6];
                        animVars[11] = animVars[11] == 0 ? 1 : 0;
                        updateStateTransitions();
                        break;
                    }

                    animVars[11] = 0;
                    break;
                }

                animVars[11] = 0;
                break;
            case 32: {
                spriteObjectArrayUpdate(smTuningScreenBackground, frameDelta);
                updateStateTransitions();
                // State 32 first waits out a 2 second slide phase.
                if (animVars[9] < 0) {
                    animProgress += frameDelta;
                    if (animProgress > 2000) {
                        animProgress = 0;
                        animVars[9] = 0;
                    }
                    break;
                }

                // After the slide-out, a rise in graphics set plays the assembly animation 23;
                // otherwise progress is saved and the game goes on as from state 22.
                if (animVars[9] > 0) {
                    animProgress += frameDelta;
                    if (animProgress <= 2000) {
                        break;
                    }

                    if (animVars[10] > 0) {
                        changeGameState(23);
                    } else {
                        saveRobotData();
                        if (goalCount == 0) {
                            changeGameState(29);
                            break;
                        }

                        changeGameState(currentStage == cursorIndex ? 30 : 10);
                    }
                }

                if (currentLabel != null) {
                    updateHorizontalScrolling(frameDelta, bodyText.stringWidth(currentLabel), getCollisionBox(gameSprites2[0], 0)[2]);
                }

                boolean transferDone = true;
                int previousGraphicsSet = getPlayerRobotGraphicsSet();

                // move the spent points into the robot's stats, one per frame
                for(int stat = 0; stat < 4; ++stat) {
                    if (animVars[stat] > 0) {
                        transferDone = false;
                        ++smPlayerRobotData[stat];
                        --animVars[stat];
                    }
                }

                // A rise in graphics set during the transfer is remembered for the assembly
                // animation.
                if (getPlayerRobotGraphicsSet() > previousGraphicsSet) {
                    animVars[10] = 1;
                }

                // When all points have moved, help text 63 is shown once; after that a confirm
                // checks type 13 achievements, shows text 71 once after a set rise, and starts the
                // slide-out.
                if (transferDone && !achievementFlags[63]) {
                    changeGameState(63);
                } else if (confirmPressed && transferDone) {
                    checkAchievementsPerType(13);
                    if (animVars[10] == 1 && !achievementFlags[71]) {
                        changeGameState(71);
                    }

                    animProgress = 0;
                    animVars[9] = 1;
                }
                break;
            }
            case 33:
                // Each confirm shows the next achievement still at progress 2; initState sets each
                // shown one to 3, so the chain ends when none are left.
                if (updateTextbox(frameDelta) && confirmPressed) {
                    currentIcon = null;
                    if (getNextUnawardedAchievement(0) > -1) {
                        achievementIndex = getNextUnawardedAchievement(0);
                        changeGameState(33);
                    } else {
                        changeGameState(pendingAchievementState);
                    }
                }
                break;
            case 39:
                // Each quick-game round resets per-game values and starts the engine, then loads
                // in state 65.
                startRescueBattle();
                changeGameState(65);
                break;
            case 41:
                if (updateTextbox(frameDelta) && confirmPressed) {
                    saveRobotData();
                    int roundsTotal;
                    int nextState;
                    // A playerCount of 1 ends at 120. Otherwise smVar[12] is raised before the
                    // compare: with 3 rounds, the third win makes it 3 and leads to 66, and
                    // earlier wins go back to 39.
                    if ((roundsTotal = playerCount) == 1) {
                        nextState = 120;
                    } else if (++smVar[12] == roundsTotal) {
                        checkAchievementsPerType(-1);
                        if (getNextUnawardedAchievement(0) > -1) {
                            achievementIndex = getNextUnawardedAchievement(0);
                            pendingAchievementState = 66;
                            previousGameState = smGameState;
                            nextState = 33;
                        } else {
                            nextState = 66;
                        }
                    } else {
                        nextState = 39;
                    }

                    changeGameState(nextState);
                }
                break;
            case 42:
                if (updateTextbox(frameDelta) && confirmPressed) {
                    achievementFlags[42] = true;
                    changeGameState(31);
                }
                break;
            case 43:
                // The tutorial returns to the main menu once the engine reports -1.
                if (updateEngineTutorial(frameDelta) == -1) {
                    changeGameState(113);
                }
                break;
            case 44:
                // The tutorial race uses stage row 28 and engine mode 2, then runs as state 43.
                startBonusBattle();
                changeGameState(43);
                break;
            case 60:
                updateTextbox(frameDelta);
                // Retry screen: 8192 or confirm restarts the race; 16384 leaves to the stage
                // scroll 30, or once to the debug stage menu after a debug start.
                if ((smKeysAndEvents & 8192) != 0 || (smKeysAndEvents & 256) != 0) {
                    changeGameState(11);
                } else if ((smKeysAndEvents & 16384) != 0) {
                    if (keyHeld) {
                        changeGameState(125);
                        keyHeld = false;
                    } else {
                        changeGameState(30);
                    }
                }
                break;
            case 69:
                // Ending text 69 only closes on confirm; 70 offers the main menu on 16384 or a
                // saved return to the stage list on 8192.
                if (updateTextbox(frameDelta) && (smKeysAndEvents & 256) != 0) {
                    changeGameState(113);
                }
                break;
            case 70:
                if (updateTextbox(frameDelta)) {
                    if ((smKeysAndEvents & 16384) != 0) {
                        changeGameState(113);
                    } else if ((smKeysAndEvents & 8192) != 0) {
                        saveRobotData();
                        changeGameState(30);
                    }
                }
                break;
            case 80:
            case 82:
            case 83:
            case 84:
            case 85:
                // Tutorial texts return to the tutorial race; 81 chains to 82 first.
                if (updateTextbox(frameDelta) && confirmPressed) {
                    changeGameState(43);
                }
                break;
            case 81:
                if (updateTextbox(frameDelta) && confirmPressed) {
                    changeGameState(82);
                }
                break;
            case 90:
                // The splash alternates 4-second text screens with logo animations; bits 2048 or
                // 256 skip straight to state 2.
                if (stateTime > 4000) {
                    changeGameState(91);
                }

                if ((smKeysAndEvents & 2304) != 0) {
                    changeGameState(2);
                }
                break;
            case 91:
                if (DialogBox.updateFirstLogo(frameDelta)) {
                    changeGameState(92);
                }

                if ((smKeysAndEvents & 2304) != 0) {
                    changeGameState(2);
                }
                break;
            case 92:
                if (stateTime > 4000) {
                    changeGameState(93);
                }

                if ((smKeysAndEvents & 2304) != 0) {
                    changeGameState(2);
                }
                break;
            case 93:
                if (DialogBox.updateSecondLogo(frameDelta)) {
                    changeGameState(94);
                }

                if ((smKeysAndEvents & 2304) != 0) {
                    changeGameState(2);
                }
                break;
            case 94:
                if (stateTime > 4000) {
                    changeGameState(95);
                }

                if ((smKeysAndEvents & 2304) != 0) {
                    changeGameState(2);
                }
                break;
            case 95:
                if (DialogBox.updateThirdLogo(frameDelta)) {
                    changeGameState(96);
                }

                if ((smKeysAndEvents & 2304) != 0) {
                    changeGameState(2);
                }
                break;
            case 96:
                if (stateTime > 4000) {
                    DialogBox.finishLogos();
                    changeGameState(2);
                }

                if ((smKeysAndEvents & 2304) != 0) {
                    changeGameState(2);
                }
                break;
            case 99:
                // The test screen returns to the main menu on confirm.
                if (updateTextbox(frameDelta)) {
                    if (confirmPressed) {
                        changeGameState(113);
                    }
                }
                break;
            default:
                // Every other state that has a menu is a menu screen.
                if (gameMenus[smGameState] != null) {
                    // On the achievement browser the '4' and '6' edge bits page backwards and
                    // forwards with wrap-around, rebuilding the page through a state change to
                    // 124.
                    if (smGameState == 124) {
                        if ((smKeysAndEvents & 64) != 0) {
                            smKeysAndEvents &= -65;
                            --achievementIndex2;
                            if (achievementIndex2 < 0) {
                                achievementIndex2 = achievementData.length - 1;
                            }

                            achievementSprites[0].setFrame(0);
                            changeGameState(124);
                        }

                        if ((smKeysAndEvents & 128) != 0) {
                            smKeysAndEvents &= -129;
                            ++achievementIndex2;
                            if (achievementIndex2 >= achievementData.length) {
                                achievementIndex2 = 0;
                            }

                            achievementSprites[1].setFrame(0);
                            changeGameState(124);
                        }
                    }

                    if (smGameState == 115) {
                        skipTimer();
                    }

                    // The menu's selection is remembered per state so reopening it restores the
                    // row; -1 becomes 0.
                    smMenuSelection[smGameState] = (byte)gameMenus[smGameState].selectedIndex;
                    if (smMenuSelection[smGameState] == -1) {
                        smMenuSelection[smGameState] = 0;
                    }

                    updateMenuFrame(frameDelta);
                } else if (smGameState >= 60) {
                    switch(smGameState) {
                    case 62:
                    case 63:
                    case 64:
                    case 71:
                        // These text screens lie over the tuning screen, so its background keeps
                        // moving before they fall into the shared text handling.
                        spriteObjectArrayUpdate(smTuningScreenBackground, frameDelta);
                    default:
                        if (updateTextbox(frameDelta) && confirmPressed) {
                            // The next state comes from textScreens row smGameState - 60: state 62
                            // uses row 2 {139, 31} and goes to 31, while states 63 and 64 go to
                            // 32.
                            changeGameState(textScreens[smGameState - 60][1]);
                        }
                    }
                }
            }

            // Counts ticks since the last state change, which set it to 2.
            smVar[5]--;
        }
    }
}

    /**
     * Runs one tutorial tick and maps engine results to help texts: 11 to 80, 14 to 81, 16 to 83,
     * 18 to 84 and 20 to 85. Results 1 and 3 set engine parameter 10. The raw result is returned,
     * so -1 can end the tutorial.
     */
    public static int updateEngineTutorial(int delta) {
        int nextState;
        int result;
        switch(result = Assets.updateGame(delta, smKeysAndEvents)) {
        case 1:
        case 3:
            Assets.setParameter(10);
            return result;
        case 11:
            nextState = 80;
            break;
        case 14:
            nextState = 81;
            break;
        case 16:
            nextState = 83;
            break;
        case 18:
            nextState = 84;
            break;
        case 20:
            nextState = 85;
            break;
        default:
            return result;
        }

        changeGameState(nextState);
        return result;
    }

    /**
     * Loads the first progress percent of a HUD sprite list, skipping entries already loaded: at
     * progress 50 the eighteen-entry list has entries 0 to 8. State 1 selects the tournament list;
     * any other value uses the nine-entry list.
     */
    public static void buildMenuSprites(int state, int progress) {
        int[] gameElements;
        if (state == 1) {
            gameElements = new int[]{262259, 262252, 262270, 262266, 262254, 327746,
                327757, 327760, 327769, 327769, 327769, 327776, 327776, 327776, 327763, 327766, 327755, 262228};
        } else {
            gameElements = new int[]{262259, 262252, 262270, 262266, 262268, 262256, 327798, 327787, 327782};
        }

        // The array is replaced when the list length changes, so sprites of the other mode are not
        // reused.
        if (hudElements == null || hudElements.length != gameElements.length) {
            hudElements = new Sprite[gameElements.length];
        }
        for (int i = 0; i < gameElements.length * progress / 100; i++) {
            if (hudElements[i] == null) {
                hudElements[i] = new Sprite(Sprite.loadData(gameElements[i]), true);
            }
        }

        // On the last step the three marker sprites start animating and the mode-specific setup
        // runs.
        if (progress == 100) {
            hudElements[0].setAnimation(0, -1, true);
            hudElements[1].setAnimation(0, 1, true);
            hudElements[2].setAnimation(0, 1, true);

            // Quick games: the range starts at 1500 and is raised for each mark at or above it.
            // With width 240 and 200 px of bar, mark 2000 gives 2400, then 3000 gives 3600, 4000
            // gives 4800, 5500 gives 6600, 7000 gives 8400 and 9000 gives 10800.
            if (state == 3) {
                goalThresholds = new int[][]{{150, 700, 1400, 2000, 3000, 4000, 5500, 7000, 9000},
                    {94, 95, 96, 97, 98, 99, 100, 101, 102}};
                progressBarRange = 1500;
                int availableWidth = DataStore.getScreenWidth() - hudElements[4].getX() - hudElements[4].getWidth();
                for (int i = 0; i < goalThresholds[0].length; i++) {
                    int roundedValue = goalThresholds[0][i];
                    if (roundedValue < progressBarRange) {
                        continue;
                    }
                    progressBarRange = roundedValue * DataStore.getScreenWidth() / availableWidth;
                }
            }

            if (state == 1) {
                updateGoalSprites();
            }
        }

    }

    /**
     * Goal icons 8, 9 and 10 and their popups 11, 12 and 13 restart; icons of goals already won
     * show frame 5. Goal bit 2 maps to icon 8, bit 1 to icon 9 and bit 4 to icon 10.
     */
    private static void updateGoalSprites() {
        hudElements[8].setAnimation(0, 1, true);
        hudElements[11].setAnimation(0, 1, true);
        hudElements[11].setFrame(0);
        hudElements[9].setAnimation(0, 1, true);
        hudElements[12].setAnimation(0, 1, true);
        hudElements[12].setFrame(0);
        hudElements[10].setAnimation(0, 1, true);
        hudElements[13].setAnimation(0, 1, true);
        hudElements[13].setFrame(0);
        hudElements[10].setFrame(getGoalStatus(4, currentStage) ? 5 : 0);
        hudElements[8].setFrame(getGoalStatus(2, currentStage) ? 5 : 0);
        hudElements[9].setFrame(getGoalStatus(1, currentStage) ? 5 : 0);
    }

    /**
     * One step of shared race loading; the first step also skips the timer and clears
     * frameTimerActive.
     */
    private static final void applyStateChange(int progress) {

        if (progress == 0) {
            skipTimer();
            frameTimerActive = false;
        }
        WeatherEffects.buildObjects(progress);
        WeatherEffects.loadSprites(progress);
        Assets.loadResources(progress);
    }

    /**
     * The tutorial race takes its opponent values from stage row 28 and uses engine mode 2.
     */
    private static void startBonusBattle() {
        int scoreMin = smOpponentRobotData[28][7];
        int scoreMax = smOpponentRobotData[28][8];
        int energyMax = smOpponentRobotData[28][9];
        int bombs = smOpponentRobotData[28][15];
        Assets.startGame(smPlayerRobotData[2], smPlayerRobotData[0], smPlayerRobotData[1], smPlayerRobotData[3], -1, scoreMin, scoreMax, energyMax, -1, 0, bombs, 2, getPlayerRobotGraphicsSet());
    }

    /**
     * A quick-game round frees the previous sprites, clears per-game totals, loads any ghost
     * replay and races on stage row 24 with engine mode 3.
     */
    private static void startRescueBattle() {
        freeResources();
        resetGameValues();
        int gameIndex = 24;

        Assets.loadGhost(ghostData);

        Assets.startGame(
            smPlayerRobotData[2], smPlayerRobotData[0], smPlayerRobotData[1], smPlayerRobotData[3],
            -1, smOpponentRobotData[gameIndex][7], smOpponentRobotData[gameIndex][8], smOpponentRobotData[gameIndex][9],
            -1, 0, smOpponentRobotData[gameIndex][15], 3, getPlayerRobotGraphicsSet());
    }

    /**
     * A tournament race frees old sprites, clears the win flag and passes the player's four stats
     * plus columns 6 to 9 and 13 to 15 of the current stage row with engine mode 1. Goal sprites
     * are reset only when Assets is ready and the tournament HUD list is loaded.
     */
    public static void initTournamentGame() {
        freeResources();
        endGameFlag = false;
        resetGameValues();

        Assets.startGame(
            smPlayerRobotData[2], smPlayerRobotData[0], smPlayerRobotData[1], smPlayerRobotData[3],
            smOpponentRobotData[currentStage][6], smOpponentRobotData[currentStage][7], smOpponentRobotData[currentStage][8], smOpponentRobotData[currentStage][9],
            smOpponentRobotData[currentStage][13], smOpponentRobotData[currentStage][14], smOpponentRobotData[currentStage][15], 1,
            getPlayerRobotGraphicsSet());
        if (Assets.isReady() && hudElements.length > 9) {
            updateGoalSprites();
        }

    }

    /**
     * Ends a tournament round. A win (endGameFlag or frameTimerActive) counts chips, unlocks the
     * next stage, records newly met goals and leads to state 21; a loss leads to the retry screen
     * 60. New achievements put their popups first.
     */
    private static void processRoundEnd() {
        int pauseDuration;

        if (endGameFlag || frameTimerActive) {
            int rewardBonus = 0;
            // One chip for beating a locked stage plus one per goal met for the first time:
            // winning stage 28 with two new goals gives 3.
            if (currentStage < goalCount) {
                rewardBonus++;
            }

            if (!getGoalStatus(4, currentStage)
                && Assets.getGoal4Progress() >= smOpponentRobotData[currentStage][12]) {
                rewardBonus++;
                setGoalStatus(4, currentStage);
            }

            if (!getGoalStatus(1, currentStage)
                && Assets.getGoal1Progress() >= smOpponentRobotData[currentStage][10]) {
                rewardBonus++;
                setGoalStatus(1, currentStage);
            }

            if (!getGoalStatus(2, currentStage)
                && Assets.getGoal2Progress() >= smOpponentRobotData[currentStage][11]) {
                rewardBonus++;
                setGoalStatus(2, currentStage);
            }

            // Beating the lowest locked stage unlocks the one below it: goalCount 29 becomes 28
            // and the selection moves to stage 27. currentStage is not taken below 1 here.
            if (currentStage < goalCount) {
                goalCount--;
                currentStage = goalCount - 1;
                if (goalCount < 0) {
                    goalCount = 0;
                }

                if (currentStage < 1) {
                    currentStage = 1;
                }
            } else {
                // Replaying a beaten stage whose goals are now all done moves the selection to the
                // next lower stage with goals left, or to the newest unlocked one.
                if (getAllGoalsStatus(currentStage)) {
                    clampStageBack();
                }
            }

            int i;

            // The tuning screen starts with no pending points and with the new chips counted as
            // both earned and unspent.
            for (i = 0; i < 12; i++) {
                animVars[i] = 0;
            }

            animVars[5] = rewardBonus;
            animVars[6] = animVars[5];
            achievementStats[7] += rewardBonus;
            achievementStats[2]++;
            pauseDuration = 21;
        } else {
            pauseDuration = 60;
        }

        int stateAfterPause = pauseDuration;
        checkAchievementsPerType(-1);
        int nextGameState = stateAfterPause;
        if (getNextUnawardedAchievement(0) > -1) {
            achievementIndex = getNextUnawardedAchievement(0);
            pendingAchievementState = stateAfterPause;
            previousGameState = smGameState;
            nextGameState = 33;
        }
        changeGameState(nextGameState);
    }

    /**
     * Adds the engine's current values to the lifetime counters on every race tick and checks all
     * achievements; quick-game ticks also add to the per-game totals shown on the results screen.
     */
    private static void accumulateRoundStats() {

        int boltCount = Assets.getBoltCount();
        int bananasLeft = Assets.getBananasLeft();
        int bonusPoints = Assets.getBonusPoints();
        int energyUnits = Assets.getEnergyUnits();
        int bombsLeft = Assets.getBombsLeft();
        // Bananas left above zero marks self-destruction; on other ticks getBombsLeft adds up in
        // timeBeforeSelfDestruct.
        if (bananasLeft > 0) {
            selfDestructed = true;
        } else {
            timeBeforeSelfDestruct += bombsLeft;
        }

        achievementStats[5] += boltCount;
        achievementStats[3] += bananasLeft;
        achievementStats[4] += Assets.getRemainingEnergy();
        achievementStats[0] += bonusPoints;
        achievementStats[1] += energyUnits;
        if (smGameState == 40) {

            achievementStats[6] += boltCount;
            DCBolt.bonusPoints += bonusPoints;
            DCBolt.energyUnits += energyUnits;
        }

        checkAchievementsPerType(-1);
    }

    /**
     * Clears per-game values before a race: popup targets, self-destruct tracking, quick-game
     * totals, the banner text and every goal and banner counter.
     */
    public static void resetGameValues() {
        pendingAchievementState = -2;
        previousGameState = -2;
        selfDestructed = false;
        timeBeforeSelfDestruct = 0;
        bonusPoints = 0;
        energyUnits = 0;

        achievementStats[6] = 0;
        messageLines = null;

        for (int roundIndex = 0; roundIndex < 5; roundIndex++) {
            for (int i = 0; i < 4; i++) {
                counters[roundIndex][i] = 0;
            }
        }

    }

    /**
     * Loads the stage-list sprites for the scroll states 10 and 30, a share per step. When the
     * last sprite of both lists exists, robot data is reloaded outside test mode and loading ends
     * at once.
     */
    private static final void loadSpriteBatch() {
        int[] effectSprites = new int[]{131172, 131177, 131181, 131183, 131187,
            131189, 131191, 131193, 131196, 131198, 131201, 131205, 131202, 131203, 131204, 131209, 131211, 131210, 131212, 131207, 131161,
            131213};
        int[] planeSprites = new int[]{131285, 131287, 131287, 131269, 131271,
            131241, 131247, 131259, 131259, 393336, 131256, 131243, 131274, 131278, 131276, 131286};

        boolean allSpritesLoaded = effects != null
            && effects[effectSprites.length - 1] != null
            && boltSprites != null
            && boltSprites[planeSprites.length - 1] != null;
        if (allSpritesLoaded) {
            if (testMode == false) {
                reloadRobotData();
            }
            smLoadingProgress = 101;
        } else {
            // Robot data is reloaded on the final pass unless test mode is on.
            if (smLoadingProgress == 100 && testMode == false) {
                reloadRobotData();
            }

            skipTimer();

            WeatherEffects.buildObjects(smLoadingProgress);

            if (boltSprites == null) {
                boltSprites = new Sprite[planeSprites.length];
            }
            for (int i = 0; i < (planeSprites.length * smLoadingProgress) / 100; i++) {
                boltSprites[i] = loadSpriteObject(planeSprites[i]);
            }

            if (effects == null) {
                effects = new Sprite[effectSprites.length];
            }
            for (int i = 0; i < (effectSprites.length * smLoadingProgress) / 100; i++) {
                if (effects[i] == null) {
                    effects[i] = new Sprite(Sprite.loadData(effectSprites[i]), true);
                }
            }

            WeatherEffects.buildObjects(smLoadingProgress);
        }

    }

    /**
     * Loads the tuning panel, the current robot parts and the next set's parts, a share per step,
     * skipping entries already loaded. Each part list takes one column of the per-set tables by
     * graphics set, so set 2 takes column 2 of robotParts.
     */
    private static final void loadRobotSprites() {

        skipTimer();

        int[][] robotParts = new int[][]{{196744, 196725, 196703, 196732, 196739},
            {196734, 196767, 196764, 196716, 196728}};
        int[][] robotParts2 = new int[][]{{196737, 196757, 196733, 196794, 196690},
            {196766, 196755, 196688, 196682, 196753}};

        int[] spriteBasesL = new int[]{196786, 196701, 196719, 196750, 196789};
        int[] spriteBasesR = new int[]{196685, 196710, 196740, 196706, 196782};

        int[] monkeyParts = new int[]{262160, 262173, 196807, 196812, 196797,
            196795, 196810, 196805, 196799, 196801, 196814, 262162, 196826, 262147, 196822, 196820, 196818};

        int playerGraphicsSet = getPlayerRobotGraphicsSet();
        // The alternate parts use the next set, capped at 4, so a fully upgraded robot uses set 4
        // for both.
        int backgroundGraphicsSet = Math.min(4, getPlayerRobotGraphicsSet() + 1);
        int[] robotPlayerData = new int[]{robotParts[0][playerGraphicsSet],
            robotParts[1][playerGraphicsSet], robotParts2[0][playerGraphicsSet],
            robotParts2[1][playerGraphicsSet], spriteBasesL[playerGraphicsSet],
            spriteBasesR[playerGraphicsSet], 196723, 196714, 196746, 196748, 196699, 196768, 196754, 196680, 196765,
            196758};
        int[] robotPlayerData2 = new int[]{robotParts[0][backgroundGraphicsSet],
            robotParts[1][backgroundGraphicsSet], robotParts2[0][backgroundGraphicsSet],
            robotParts2[1][backgroundGraphicsSet], spriteBasesL[backgroundGraphicsSet],
            spriteBasesR[backgroundGraphicsSet], 196723};

        if (gameSprites2 == null) {
            gameSprites2 = new Sprite[monkeyParts.length];
        }

        for (int i = 0; i < (monkeyParts.length * smLoadingProgress) / 100; i++) {
            if (gameSprites2[i] == null) {
                gameSprites2[i] = new Sprite(Sprite.loadData(monkeyParts[i]), true);
            }
        }

        if (backgroundSprites == null) {
            backgroundSprites = new Sprite[robotPlayerData.length];
        }

        for (int i = 0; i < (robotPlayerData.length * smLoadingProgress) / 100; i++) {
            if (backgroundSprites[i] == null) {
                backgroundSprites[i] = loadSpriteObject(robotPlayerData[i]);
            }
        }

        if (altSprites == null) {
            altSprites = new Sprite[robotPlayerData2.length];
        }

        for (int i = 0; i < (robotPlayerData2.length * smLoadingProgress) / 100; i++) {
            if (altSprites[i] == null) {
                altSprites[i] = loadSpriteObject(robotPlayerData2[i]);
            }
            // Power-ups are cleared for the entries stepped over; the seven alternate parts match
            // the seven flags.
            powerUpsActive[i] = false;
        }
    }

    /**
     * Only schedules a change: the state switches when loading finishes and initState runs, and a
     * second call before then replaces the target. Keys, the tick countdown and the textbox are
     * reset so nothing carries into the new state.
     */
    public static final void changeGameState(int nextState) {
        smLoadingProgress = 0;
        smNextGameState = nextState;
        DataStore.resetKeys();
        smVar[5] = 2;
        smKeysAndEvents = 0;
        resetTextbox();
    }

    /**
     * Drops every menu from state 100 up and two cached images, so menus rebuild with current
     * texts.
     */
    private static final void clearScreenCache() {
        for (int i = 100; i < 200; i++) {
            gameMenus[i] = null;
        }
        removeCachedImage(131124);
        removeCachedImage(131122);
    }

    public static final void addRidToLoad(int rid) {
        if (rid != -1) {
            ridsToLoad.addElement(new Integer(rid));
        }
    }

    public static final void addRidsToLoad(int[] rids) {
        for (int i = 0; i < rids.length; i++) {
            addRidToLoad(rids[i]);
        }
    }

    /**
     * Prepares the menu of the pending state, building or reusing it, then restores its last
     * selection.
     */
    private static final void prepareMenu() {
        clearScreenCache();
        // Entering 102 from the main or pause menu forgets its previous origin.
        if (smNextGameState == 102 && ((byte) smGameState == 113 || (byte) smGameState == 115)) {
            menuStates[smNextGameState] = 0;
        }
        // The origin is recorded only when unset, so a menu keeps the first state it was opened
        // from.
        if (menuStates[smNextGameState] == 0) {
            menuStates[smNextGameState] = (byte) smGameState;
        }
        int height = getPlayHeight();
        int menuIndex;
        // Menu 125 is built once, with one selectable item of action 1009.
        if ((menuIndex = smNextGameState) == 125) {
            if (gameMenus[menuIndex] == null) {
                gameMenus[menuIndex] = new Menu();
                gameMenus[menuIndex].setup(0, 6, 0);
                gameMenus[menuIndex].setTitle(DataStore.getText(43), (Image) null, 1);
                DataStore.getText(44);
                DataStore.getText(45);
                DataStore.getText(46);
                DataStore.getText(47);
                DataStore.getText(48);
                gameMenus[menuIndex].setItem(5, 0, DataStore.getText(49), (Image[]) null, 1009);
                gameMenus[menuIndex].setSoftKey(0, 0);
                gameMenus[menuIndex].setSoftKey(5, 1);
                gameMenus[menuIndex].layout(DataStore.getScreenWidth(), height);
            }
        } else if (menuIndex == 124) {
            // The achievement browser is rebuilt for achievementIndex2 on every entry: a numbered
            // title, the points total, an icon and a description with its target.
            if (gameMenus[menuIndex] == null) {
                gameMenus[menuIndex] = new Menu();
                gameMenus[menuIndex].setup(1, 8, 3);
            }
            if (lockedAchievementIcon == null) {
                lockedAchievementIcon = loadSpriteObject(393266);
            }
            if (achievementSprites == null || achievementSprites[0] == null || achievementSprites[1] == null) {
                achievementSprites = new Sprite[2];
                achievementSprites[0] = loadSpriteObject(393268);
                achievementSprites[1] = loadSpriteObject(393270);
                achievementSprites[0].setAnimation(0, 1, true);
                achievementSprites[1].setAnimation(0, 1, true);
                achievementSprites[0].setFrame(1);
                achievementSprites[1].setFrame(1);
            }
            // The arrows take one sprite width on each side. Column 2 of achievementData is the
            // title text, 3 the description, 4 the icon sprite and 5 its frame.
            int margin = achievementSprites[0].getWidth() << 1;
            String goalText = new StringBuffer().append(DataStore.getText(achievementData[achievementIndex2][3])).append(" (")
                    .append(achievementData[achievementIndex2][6]).append(DataStore.getText(146)).append(")").toString();
            String title = DataStore.formatText(DataStore.getText(achievementData[achievementIndex2][2]),
                    new String[]{Integer.toString(achievementIndex2 + 1)});
            int target = achievementData[achievementIndex2][1];
            // Type 11 targets are shown divided by 1000, so 30000 appears as 30.
            if (achievementData[achievementIndex2][0] == 11) {
                target /= 1000;
            }
            String description = DataStore.formatText(goalText, new String[]{Integer.toString(target)});
            String scoreText = new StringBuffer().append(DataStore.getText(142)).append(" ")
                    .append(getAchievementScore(achievementIndex2) >= 0
                            ? Integer.toString(getAchievementScore(achievementIndex2)) : DataStore.getText(143))
                    .toString();
            String pointsText = new StringBuffer().append("( ").append(currentAchievementPoints()).append(" / ")
                    .append(maxAchievementPoints).append(" ").append(DataStore.getText(146)).append(" )").toString();
            // The current count is added only until the popup has been shown.
            if (achievementProgress[achievementIndex2] != 3) {
                description = new StringBuffer().append(description).append(" ").append(scoreText).toString();
            }
            gameMenus[menuIndex].setTitle(title, (Image) null, 1);
            gameMenus[menuIndex].setItem(0, 1, pointsText, (Image[]) null, -1);
            gameMenus[menuIndex].setItem(1, 1, " ", (Image[]) null, -1);
            // unlocked achievements show their own icon
            currentIcon = achievementProgress[achievementIndex2] == 3
                    ? new Sprite(Sprite.loadData(new int[]{achievementData[achievementIndex2][4]}), true)
                    : lockedAchievementIcon;
            gameMenus[menuIndex].setSpriteItem(2, 1, null, currentIcon, -1);
            gameMenus[menuIndex].setItem(3, 1, description, (Image[]) null, -1);
            gameMenus[menuIndex].setSoftKey(5, 1);
            gameMenus[menuIndex].layout(DataStore.getScreenWidth() - margin, height);
        } else if (gameMenus[menuIndex] == null || menuIndex == 115 || menuIndex == 113
                || menuIndex == 114) {
            // Menus 113, 114 and 115 depend on live values and are always rebuilt; the others only
            // when missing.
            buildMenuScreen();
        }
        gameMenus[menuIndex].select(smMenuSelection[menuIndex]);
        // Every menu entry resets the player count choice to one player.
        smMenuSelection[120] = 0;
        if (smNextGameState == 113) {
            // Entering the main menu releases the splash images.
            backgroundImages = null;
        }
        Menu.scrollOffset = 0;
    }

    /**
     * Builds the menu of smNextGameState from its row in menuDefs, indexed by state minus 100.
     */
    private static void buildMenuScreen() {

        scoreTemplate = DataStore.getText(50);

        int height = getPlayHeight();
        int index = smNextGameState;

        final int TEXT_STYLE_LEFT = 1;

        // per menu: (style << 16 | columns), title text, two soft keys, then the entries
        final int[][] menuDefs = {{65539, 37, 2, 7, 10, -1}, {65539, 41, 2, 7, 42, -1},
                {0, 13, 0, 5, 14, 131098, 106, 16, 131098, 107, 23, 131098, 108, 29, 131098, 109, 31, 131098, 110},
                {0, 11, 0, 5, 4, 131089, 111, 3, 131089, 112}, {65539, -2, 1, -1, -2, -1}, {65536, 54, -1, 5, 54, -1},
                {65536, 14, -1, 5, 15, -1}, {65536, 16, -1, 5, 17, -1, 18, -1, 19, -1, 20, -1, 21, -1, 22, -1},
                {65536, 23, -1, 5, 24, -1, 26, -1, 27, -1, 28, -1}, {65536, 29, -1, 5, 30, -1},
                {65536, 31, -1, 5, 32, -1}, {65536, 11, -1, 5}, {65536, 3, -1, 5},
                {0, -1, 0, 6, testMode ? 43 : -1, 131091, 125, -1, 131078, 1003, 12, 131140, 1005, 4, 131091, 1008, 3,
                393384, 1006, 5, 458756, 1010, 33, 131104, 124, 11, 131089, 103, 8, 131100, 114, 13, 131098, 102, 36,
                131080, 116, -1, 131078, -1}, {0, 8, 0, 5, 107, 131132, 1002, 9, 131096, -1, 41, 131136, 101},
                {0, 38, 0, 13, 39, 131140, 1005, 40, 131082, 1007, 107, 131132, 1002, 13, 131098, 102},
                {65536, 36, -1, 5, 52, -1}, {65539, -1, 2, 7, -1, 131122, 108, -1}, {3, -1, 0, -1}, {3, 9, 0, 5},
                {0, 4, 0, 5, 56, 131102, 1011, 57, 131138, 1011, 58, 131138, 1011, 59, 131138, 1011},
                {65539, 68, 2, 7, 69, -1}, {65539, 68, 2, 7, 70, -1}, {65539, 5, 2, 7, 7, -1}};

        Menu menu = new Menu();
        // Row layout: [0] style << 16 | columns, [1] title text, [2] and [3] soft keys, then pairs
        // (text, icon) for style 1 or triples (text, icon, action) otherwise. Actions below 200
        // are target states, 1000 and above go to updateMenuFrame. Row 101 is {65539, 41, 2, 7,
        // 42, -1}: style 1, 3 columns, title 41 and text 42 without an icon.
        int[] def = menuDefs[index - 100];

        int TEXT_STYLE = def[0] >> 16;
        int NUM_BUTTONS = def[0] & 0xffff;

        menu.setup(TEXT_STYLE, 15, NUM_BUTTONS);
        menu.setTitle(DataStore.getText(def[1]), (Image) null, 1);
        menu.setSoftKey(def[2], 0);
        menu.setSoftKey(def[3], 1);

        int firstButtonIndex = 4;
        int buttonIndex = 0;

        while (firstButtonIndex < def.length) {
            if (TEXT_STYLE == TEXT_STYLE_LEFT) {
                int nameID = def[firstButtonIndex++];
                int iconID = def[firstButtonIndex++];

                // In trial mode the about screen shows text 51 instead of 52.
                if (index == 116 && nameID == 52 && smFreeTrialMode) {
                    nameID = 51;
                }

                Image icon = getCachedImage(iconID);
                menu.setItem(buttonIndex, 1, DataStore.getText(nameID),
                        icon != null ? new Image[]{icon, icon, icon} : null, -1);
            } else {
                int nameID = def[firstButtonIndex++];
                int iconID = def[firstButtonIndex++];
                int menuMod = def[firstButtonIndex++];

                String name = null;

                // -1 marks a hidden entry; it still takes up its index
                if (menuMod != -1) {
                    name = DataStore.getText(nameID);

                    // Main menu: action 1003 takes its label from the dialog screen, action 103
                    // takes the menu screen's label and opens state 4, and text 12 is hidden.
                    if (index == 113) {
                        if (menuMod == 1003) {
                            name = dialogScreen.getLabel();
                        } else if (nameID != 12) {
                            if (menuMod == 103) {
                                name = menuScreen.getLabel();
                                menuMod = 4;
                            } else if (DataStore.getPopup(5) != null && menuMod == 5) {
                            }
                        } else {
                            name = null;
                        }
                    } else if (index == 114 || index == 115) {
                        // In the settings and pause menus, action 1002 becomes a slider from 0 to
                        // 5 holding the sound mode, and 1007 appears only when the paused state is
                        // a race.
                        String[] state = {DataStore.getText(106), DataStore.getText(105)};

                        if (menuMod == 1002) {
                            final int disPos = DataStore.getSoundMode();
                            menu.setRangeItem(buttonIndex, name, loadCachedSprite(iconID), 0, 5, menuMod);
                            menu.setItemValue(buttonIndex, disPos);
                            name = null;
                        } else if (menuMod == 1007 && !isOverlayState(interruptedState)) {
                            name = null;
                        }
                    }
                }

                // Entries without a name stay empty but keep their index, so actions stay aligned
                // with the definition order.
                if (name != null && name.length() > 0) {
                    menu.setSpriteItem(buttonIndex, 0, name, loadCachedSprite(iconID), menuMod);
                }
            }

            buttonIndex++;
        }
        // The main menu leaves room for the title image plus 8 pixels.
        if (index == 113) {
            height -= backgroundImage.getHeight() + 8;
        } else if (index == 115) {
            smMenuSelection[115] = 0;
        } else if (index == 117) {
            menu.setFonts(font, fontRenderer, fontRenderer);
        }
        menu.layout(DataStore.getScreenWidth(), height);
        gameMenus[index] = menu;
    }

    /**
     * Commits smNextGameState after loading: runs its setup, makes it current, marks it visited,
     * updates commands and music, and restarts the state clock. An exception skips the commit, so
     * with loading already done the next tick tries again.
     */
    private static final void initState()
    {
        try
        {
            DChocMIDlet.skipTimer();

            switch ( smNextGameState )
            {
                case -3:
                case 2:
                    break;

                // States 0 and 21 restart the startup step counter.
                case 0:
                case 21:
                    clearScreenCache();
                    smVar[0] = 0;
                    smVar[8] = 1;
                    break;

                case 5:
                    if ( DataStore.getPopup( 5 ) != null )
                    {
                        break;
                    }
                    // falls through
                case 3:
                case 6:
                    dialogScreen.show();
                    break;

                case 4:
                {
                    menuScreen.setMode( 1 );
                    break;
                }

                // Stage selection caches whether the cursor can move either way.
                case 9:
                    frameCounter2 = 0;
                    canRetreat = canRetreatStage();
                    canAdvance = canAdvanceStage();
                    break;

                // The panel states start with the first stat selected and the label unscrolled.
                case 22:
                case 32:
                    pauseTimer    = 0;
                    labelOffset  = 0;
                    animProgress = 0;
                    animVars[4]  = 0;
                    break;

                // The assembly starts at step 0 with its timer already at the step length, so the
                // first step fires on the next tick; state 24 starts at step 2, runs backwards and
                // uses half the step time.
                case 23:
                    animProgress = 1000;
                    animDuration = 1000;
                    animVars[4]  = 0;
                    animVars[9]  = 0;
                    animVars[7]  = -1;
                    animVars[8]  = -1;
                    break;

                case 24:
                    animProgress = 500;
                    animDuration = 500;
                    animVars[4]  = 2;
                    animVars[7]  = -1;
                    animVars[8]  = -1;
                    break;

                case 29:
                    DialogBox.reset();
                    break;

                case 31:
                    pauseTimer   = 0;
                    labelOffset = 0;
                    // Returning from help text 62 keeps the panel in place; otherwise it slides
                    // in.
                    if ( smGameState != 62 )
                    {
                        animVars[9] = -1;
                    }
                    animProgress = 0;
                    animDuration = 250;
                    animVars[4]  = 0;
                    break;

                case 33:
                    // Entering a popup marks its achievement as shown.
                    achievementProgress[achievementIndex] = 3;
                    showInfoBox( achievementIndex );
                    break;

                case 41:
                {
                    int finalDistance = getFinalDistance();
                    smQuickGamePlayerScore[smVar[12]] = finalDistance;

                    int headerId = -1;
                    // Header 79 is added only when the score submission returned 1.
                    if ( scoreSubmitResult == 1 )
                    {
                        headerId = 79;
                    }

                    // timeBeforeSelfDestruct is shown in thousands and energyUnits in 1024ths, both
                    // truncated: 2500 shows "2" and 3072 shows "3".
                    String[] stringBuffer =
                            {
                            DChocMIDlet.getInstance().getFormattedScore( 0, 0, finalDistance ),
                            Integer.toString( timeBeforeSelfDestruct / 1000 ),
                            Integer.toString( bonusPoints ),
                            Integer.toString( energyUnits / 1024 ),
                            Integer.toString( Assets.getPlayCount() )
                            };

                    showTextboxIds( null, headerId, 80, stringBuffer );
                    break;
                }

                case 42:
                    showTextboxStrings( null, -1, 133, null );
                    break;

                case 65:
                {
                    String[] textboxStrings = null;
                    int      headerId;

                    // With several players the round number is shown; a single player gets header
                    // 77. Footer 78 appears only when a ghost replay exists.
                    if ( playerCount > 1 )
                    {
                        textboxStrings = new String[] { Integer.toString( smVar[12] + 1 ) };
                        headerId = 76;
                    }
                    else
                    {
                        headerId = 77;
                    }
                    int footerId = ghostData != null ? 78 : -1;
                    showTextboxIds( null, headerId, footerId, textboxStrings );
                    break;
                }

                case 66:
                {
                    // Results page 81 is used for one or two players, 82 for three and 83 for
                    // four.
                    int count = playerCount;
                    int pointScreenTextPages = 81;

                    if ( count == 3 )
                    {
                        pointScreenTextPages = 82;
                    }
                    else if ( count == 4 )
                    {
                        pointScreenTextPages = 83;
                    }

                    // Three slots per player are allocated; two are filled, with the player number
                    // and the formatted distance.
                    String[] textboxStrings = new String[count * 3];

                    /* Sort players by their points. */
                    int sort[] = new int[count];
                    for ( int i = 0; i < count; i++ )
                    {
                        sort[i] = i;
                    }

                    int values[] = new int[count];
                    for ( int i = 0; i < count; i++ )
                    {
                        values[i] = smQuickGamePlayerScore[i];
                    }

                    // Every pair is compared and swapped when the later value is smaller, leaving
                    // values in descending order with player numbers moved alongside: scores {300,
                    // 500} become {500, 300} for players 2 and 1.
                    for ( int i = 0; i < count; i++ )
                    {
                        for ( int j = 0; j < count; j++ )
                        {
                            if ( values[j] < values[i] )
                            {
                                int temp  = values[i];
                                values[i] = values[j];
                                values[j] = temp;

                                temp    = sort[i];
                                sort[i] = sort[j];
                                sort[j] = temp;
                            }
                        }
                    }

                    int paramIndex = 0;
                    for ( int i = 0; i < count; i++ )
                    {
                        textboxStrings[paramIndex++] = Integer.toString( sort[i] + 1 );
                        textboxStrings[paramIndex++] = DChocMIDlet.getInstance().getFormattedScore( 0, 0, values[i] );
                    }

                    showTextboxIds( null, -1, pointScreenTextPages, textboxStrings );
                    break;
                }

                // Tutorial texts, some with a picture preloaded by loadResources.
                case 80:
                    showTextboxStrings( null, 127, -1, null );
                    break;

                case 81:
                    showTextboxStrings( loadSpriteObject( 327812 ), 128, -1, null );
                    break;

                case 82:
                    showTextboxStrings( loadSpriteObject( 327823 ), 129, -1, null );
                    break;

                case 83:
                    showTextboxStrings( null, 130, -1, null );
                    break;

                case 84:
                    showTextboxStrings( loadSpriteObject( 327821 ), 131, -1, null );
                    break;

                case 85:
                    showTextboxStrings( loadSpriteObject( 327806 ), 132, -1, null );
                    break;

                // The splash alternates text screens with the three logo animations.
                case 90:
                    showTextboxIds( null, 206, -1, null );
                    break;

                case 91:
                    DialogBox.loadFirstPart();
                    break;

                case 92:
                    showTextboxIds( null, 207, -1, null );
                    break;

                case 93:
                    DialogBox.loadSecondPart();
                    break;

                case 94:
                    showTextboxIds( null, 208, -1, null );
                    break;

                case 95:
                    DialogBox.loadThirdPart();
                    break;

                case 96:
                    showTextboxIds( null, 209, -1, null );
                    break;

                case 99:
                    showTextboxIds( null, -1, 54, null );
                    break;

                case 120:
                    // Quick-game setup sets mode 2 and round 0 before its menu is prepared.
                    smVar[10] = 2;
                    smVar[12] = 0;
                    // falls through
                default:
                {
                    if ( smNextGameState >= 100 )
                    {
                        prepareMenu();
                        break;
                    }
                    if ( smNextGameState < 60 )
                    {
                        break;
                    }
                    // textScreens starts at state 60, so state 60 uses row 0 and state 76 uses
                    // row 16. States from 100 up build a screen instead, and those below 60 show
                    // nothing.
                    int[] textboxIds = textScreens[smNextGameState - 60];
                    showTextboxIds( null, textboxIds[0], -1, null );
                    break;
                }
            }

            // The state becomes current and visited, then the commands and music follow it.
            smGameState = smNextGameState;
            achievementFlags[smGameState] = true;
            updateStateTransitions();

            updateBackgroundSong();

            // Clearing the pending state lets logicUpdate run the new state's logic on the next
            // tick; smVar[8] requests a full backdrop draw.
            smNextGameState = -2;
            smVar[8]        = 1;
            resetGameTimer();
            smTimeStamp = (int) System.currentTimeMillis();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Updates the current menu and acts on its result: [0] == 1 is a selected item whose value [1]
     * is a state or an action code, and [0] == 0 is a soft-key action [1]. Unknown codes leave the
     * menu open.
     */
    private static final void updateMenuFrame( int deltaTime )
    {
        spriteObjectArrayUpdate( smTuningScreenBackground, deltaTime );

        Menu  menu             = gameMenus[smGameState];
        int[] menuControlArray = menu.update( smRealDeltaTime );

        if ( smGameState == 124 )
        {
            achievementSprites[0].advance( deltaTime );
            achievementSprites[1].advance( deltaTime );
        }

        if ( menuControlArray != null )
        {
            if ( menuControlArray[0] == 1 )
            {
                int type = menuControlArray[1];
                int nextGameState;

                // A state id resets that menu's remembered row, and state 4 focuses the menu
                // screen's first item.
                if ( type < 200 )
                {
                    smMenuSelection[type] = 0;
                    if ( type == 4 )
                    {
                        menuScreen.setFocus( 0 );
                    }
                    nextGameState = type;
                }
                else
                {
                    switch ( type )
                    {
                        // Debug start: reads four stats and a stage from Menu.nextValue;
                        // Integer.parseInt throws NumberFormatException on text that is not a
                        // number, and nothing here catches it.
                        case 1000:
                        case 1001:
                        case 1009:
                            eventFlags[0] = true;
                            keyHeld = true;
                            smPlayerRobotData[0] = Integer.parseInt( Menu.nextValue() );
                            smPlayerRobotData[1] = Integer.parseInt( Menu.nextValue() );
                            smPlayerRobotData[2] = Integer.parseInt( Menu.nextValue() );
                            smPlayerRobotData[3] = Integer.parseInt( Menu.nextValue() );

                            currentStage = Integer.parseInt( Menu.nextValue() );

                            smVar[10] = 1;
                            nextGameState = 11;
                            break;

                        // The slider stores the sound mode; a non-zero mode also calls
                        // DataStore.commitPurchase and opens page 131075. No state change follows.
                        case 1002:
                        {
                            DataStore.setSoundMode( menu.getValue( menu.selectedIndex ) );

                            boolean startGame = DataStore.getSoundMode() != 0;
                            if ( startGame )
                            {
                                DataStore.commitPurchase();
                            }
                            if ( startGame )
                            {
                                DataStore.openPage( 131075, 1 );
                                return;
                            }
                            return;
                        }

                        // Opens dialog page 4, which returns to the main menu when it closes.
                        case 1003:
                            smVar[6] = 113;
                            dialogScreen.showPage( 4 );
                            nextGameState = 6;
                            break;

                        case 1005:
                            saveSettings();
                            clearScreenCache();
                            // An interruptedNextState of -2 means no return target was recorded.
                            // Otherwise the current state is rewound to interruptedState before
                            // moving on.
                            if ( interruptedNextState != -2 )
                            {
                                smGameState   = interruptedState;
                                nextGameState = interruptedNextState;
                            }
                            else
                            {
                                nextGameState = interruptedState;
                            }
                            break;

                        // Tournament entry: the first time it detours through the tutorial offer
                        // 123.
                        case 1006:
                            if ( !eventFlags[0] )
                            {
                                // On the first pick only, the game detours through state 123 and
                                // parks the target state in stateAfterTutorialOffer; state 123 resumes it on
                                // action 7. eventFlags[0] is saved with the settings, so the
                                // detour happens once per saved profile.
                                eventFlags[0] = true;
                                stateAfterTutorialOffer     = gamePhase();
                                nextGameState = 123;
                                break;
                            }
                            changeGameState( gamePhase() );
                            stateAfterTutorialOffer = gamePhase();
                            return;

                        // Restart from pause: tournament mode restarts the stage, otherwise a
                        // quick-game round starts.
                        case 1007:
                            saveSettings();
                            nextGameState = smVar[10] == 1 ? 11 : 39;
                            break;

                        // Quick game: as with 1006, the first time goes through the offer 123
                        // before menu 120.
                        case 1008:
                            if ( !eventFlags[0] )
                            {
                                eventFlags[0] = true;
                                stateAfterTutorialOffer     = 120;
                                nextGameState = 123;
                                break;
                            }
                            changeGameState( 120 );
                            stateAfterTutorialOffer = 120;
                            return;

                        // Starts the tutorial and marks the offer as passed.
                        case 1010:
                            eventFlags[0] = true;
                            stateAfterTutorialOffer     = 44;
                            nextGameState = 44;
                            break;

                        // The chosen row plus one sets the player count, then the first round
                        // starts.
                        case 1011:
                            playerCount   = smMenuSelection[120] + 1;
                            nextGameState = 39;
                            break;

                        default:
                            return;
                    }
                }
                changeGameState( nextGameState );
                return;
            }

            if ( menuControlArray[0] == 0 )
            {
                int action = menuControlArray[1];
                int nextGameState;

                switch ( smGameState )
                {
                    // Exit confirm: action 2 saves settings and sets quitRequested; any other
                    // action returns.
                    case 100:
                    case 104:
                        if ( action == 2 )
                        {
                            saveSettings();
                            DChocMIDlet.getInstance().quitRequested = true;
                            return;
                        }
                        nextGameState = menuStates[smGameState];
                        break;

                    // Reset confirm: action 2 counts the reset and wipes progress in state 7.
                    case 101:
                        if ( action == 2 )
                        {
                            playerIndex2++;
                            nextGameState = 7;
                            break;
                        }
                        nextGameState = menuStates[smGameState];
                        break;

                    // The main menu's soft key opens the exit confirm.
                    case 113:
                        nextGameState = 100;
                        break;

                    case 114:
                        saveSettings();
                        nextGameState = 113;
                        break;

                    case 115:
                        // Reacts only when bit 0x1000 is set in smKeysAndEvents. The return target
                        // depends on the group interruptedState falls in, with 113 as the
                        // fallback.
                        if ( ( smKeysAndEvents & 0x1000 ) != 0 )
                        {
                            switch ( interruptedState )
                            {
                                case 2:
                                case 90:
                                case 91:
                                case 92:
                                case 93:
                                case 94:
                                case 95:
                                case 96:
                                    nextGameState = 113;
                                    break;
                                case 11:
                                case 12:
                                case 21:
                                case 73:
                                case 74:
                                case 75:
                                case 76:
                                    nextGameState = 122;
                                    break;
                                case 39:
                                case 40:
                                case 65:
                                    nextGameState = 121;
                                    break;
                                default:
                                    nextGameState = 113;
                                    break;
                            }
                            break;
                        }
                        return;

                    // Startup sound prompt: action 2 turns sound on (mode 3 when it was off,
                    // otherwise unchanged), anything else turns it off; then the splash starts.
                    case 117:
                    {
                        if ( action == 2 )
                        {
                            if ( DataStore.getSoundMode() == 0 )
                            {
                                DataStore.setSoundMode( 3 );
                            }
                        }
                        else
                        {
                            DataStore.setSoundMode( 0 );
                        }
                        saveSettings();
                        nextGameState = 90;
                        break;
                    }

                    // Quick-game setup only reacts to back, action 5.
                    case 120:
                        if ( action == 5 )
                        {
                            nextGameState = 113;
                            break;
                        }
                        return;

                    // Leave-race confirm: 2 goes to the main menu, 7 back to the pause menu.
                    case 121:
                    case 122:
                        if ( action == 2 )
                        {
                            nextGameState = 113;
                            break;
                        }
                        if ( action == 7 )
                        {
                            nextGameState = 115;
                            break;
                        }
                        return;

                    // Tutorial offer: 2 plays the tutorial, 7 goes on to the saved target.
                    case 123:
                        if ( action == 2 )
                        {
                            nextGameState = 44;
                            break;
                        }
                        if ( action == 7 )
                        {
                            // stateAfterTutorialOffer holds a state id here, set by the 1006 or 1008 selection.
                            nextGameState = stateAfterTutorialOffer;
                            break;
                        }
                        return;

                    // Other menus return to their origin on action 5.
                    default:
                        if ( action == 5 )
                        {
                            nextGameState = menuStates[smGameState];
                            break;
                        }
                        return;
                }

                changeGameState( nextGameState );
            }
        }
    }

    /**
     * Sets tournament mode and picks its entry state: the outro 29 when all stages are beaten and
     * the bonus round is open, otherwise the stage scroll 30.
     */
    private static final int gamePhase()
    {
        smVar[10] = 1;
        return goalCount == 0 && bonusRound ? 29 : 30;
    }

    /**
     * Builds the four fonts after loading their resources and hands three to Menu. An IOException
     * stops at the failing resource and leaves the later fonts as they were.
     */
    private static final void loadFonts()
    {
        Font baseFont  = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        Font boldFont  = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL );
        Font blackFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
        Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );

        try
        {
            DataStore.loadImage( 65543 );
            DataStore.loadStream( 65544 );
            headerText = new Font2( boldFont, 0xFFFFFF, 0 );
            DataStore.loadImage( 65545 );
            DataStore.loadStream( 65546 );
            bodyText = new Font2( baseFont, 0xFFFFFF, -1 );
            DataStore.loadImage( 65547 );
            DataStore.loadStream( 65548 );
            font = new Font2( blackFont, 0xFFFFFF, 0 );
            fontRenderer = new Font2( baseFont, 0, -1 );
        }
        catch ( IOException exception )
        {
        }
        Menu.setFonts( font, headerText, headerText );
    }

    /**
     * Startup loader, one step per tick: smVar[0] rises by 10 and each multiple of 10 loads one
     * part, so the loading screen shows smVar[0] as a percentage. Save data and commands come at
     * 10, the textbox frame at 50, the controllers and trial mode at 60 and robot data at 70; at
     * 100 the first real state is requested.
     */
    private static final void loadStateResources()
    {
        // Set up the stage by allocating resources for the upcoming loading step.
        switch ( smVar[0] )
        {
            case 10:
            {
                try
                {
                    Sprite.initLoader();
                }
                catch ( IOException exception )
                {
                }
                loadFonts();

                Sprite controls = new Sprite( Sprite.loadData( new int[] { 131118, 131120 } ), false );
                Sprite cursor   = new Sprite( Sprite.loadData( new int[] { 131114, 131116 } ), false );
                Menu.setSprites( controls, cursor );

                loadSaveData();
                initSpriteTable();
                break;
            }

            case 20:
                backgroundImages = new Image[] { DataStore.loadImage( 65538 ), createImage( "bg" ) };
                backgroundImage = createImage( "title" );
                break;

            case 30:
                break;

            case 40:
                smTuningScreenBackground = new Sprite[]
                        {
                        new Sprite( Sprite.loadData( 262145 ), true ),
                        new Sprite( Sprite.loadData( 196847 ), true ),
                        new Sprite( Sprite.loadData( 196859 ), true ),
                        new Sprite( Sprite.loadData( 262158 ), true ),
                        new Sprite( Sprite.loadData( 196838 ), true ),
                        new Sprite( Sprite.loadData( 327802 ), true )
                        };
                break;

            case 50:
                gameSprites = new Sprite[]
                        {
                        new Sprite( Sprite.loadData( 131144 ), true ),
                        new Sprite( Sprite.loadData( 131148 ), true ),
                        new Sprite( Sprite.loadData( 131153 ), true ),
                        new Sprite( Sprite.loadData( 131146 ), true ),
                        new Sprite( Sprite.loadData( 131155 ), true ),
                        new Sprite( Sprite.loadData( 131151 ), true ),
                        new Sprite( Sprite.loadData( 131154 ), true ),
                        new Sprite( Sprite.loadData( 131149 ), true )
                        };
                break;

            case 60:
                initControllers();
                break;

            case 70:
                loadRobotData( true );
                break;

            case 80:
                menuScreen.refresh();
                break;

            default:
                break;
        }
        if ( smVar[0] == 100 )
        {
            startGameOrPurchase();
        }
        smVar[0] += 10;
    }

    /**
     * Reloads robot data without forcing it, so in trial mode the in-memory progress is kept.
     */
    private static final void reloadRobotData()
    {
        loadRobotData( false );
    }

    /**
     * Builds the opponent rows from resource 131076, player defaults and saved progress, then each
     * stage's item layout, and selects the newest unlocked stage. In trial mode a reload only
     * reselects that stage.
     */
    private static final void loadRobotData( boolean initArrays )
    {
        if ( !smFreeTrialMode || initArrays )
        {
            smOpponentRobotData = new int[29][17];

            DataInputStream residentDataStream = DataStore.loadStream( 131076 );

            try
            {
                // Only sixteen columns come from the resource; column 16, the goal bits, starts at
                // 0.
                for ( int j = 0; j < 29; ++j )
                {
                    for ( int i = 0; i < 16; ++i )
                    {
                        smOpponentRobotData[j][i] = residentDataStream.readInt();
                        if ( i == 15 )
                        {
                            smOpponentRobotData[j][i]--;
                        }
                    }
                }
            }
            catch ( Exception exception )
            {
            }

            // Defaults: all 29 stages locked and every stat at 13.
            goalCount = 29;
            smPlayerRobotData[0] = 13;
            smPlayerRobotData[1] = 13;
            smPlayerRobotData[2] = 13;
            smPlayerRobotData[3] = 13;
            smPlayerRobotData[4] = 0;
            smPlayerRobotData[5] = 0;
            smPlayerRobotData[6] = 0;

            bonusRound = false;

            ghostData = DataStore.loadData( "ghost" );

            // Saved progress, when present, replaces the defaults above. Its layout must match
            // saveRobotData: 17 + 29 * 17 = 510 ints (2040 bytes), then one byte for goalCount,
            // 2041 bytes in all. A record of another length is not read, so the defaults stay.
            byte[] savedData = DataStore.loadData( "g" );
            if ( savedData != null && savedData.length == 2041 )
            {
                try
                {
                    DataInputStream dataStream = new DataInputStream( new ByteArrayInputStream( savedData ) );
                    for ( int i = 0; i < 17; ++i )
                    {
                        smPlayerRobotData[i] = dataStream.readInt();
                    }
                    for ( int j = 0; j < 29; ++j )
                    {
                        for ( int i = 0; i < 17; ++i )
                        {
                            smOpponentRobotData[j][i] = dataStream.readInt();
                        }
                    }

                    goalCount = dataStream.read();

                    // The bonus round is open when the saved stats are all at least 100.
                    boolean fullyUpgraded = true;
                    for ( int i = 0; i < 4; ++i )
                    {
                        if ( smPlayerRobotData[i] < 100 )
                        {
                            fullyUpgraded = false;
                        }
                    }
                    bonusRound = fullyUpgraded;
                }
                catch ( Exception exception )
                {
                }
            }

            // Obstacle heights per stage: a base height falling with the stage number plus a
            // deterministic pseudo-random variation.
            int accumulator = 0;
            for ( int i = 0; i < 29; ++i )
            {
                int headingVariation = 3;
                int heading = 19 - i * 19 / 29;
                if ( heading + 3 > 19 )
                {
                    headingVariation = 19 - heading;
                }

                // Column 14 of the stage's opponent row sets how many heights are filled, so
                // frameIndexTable[i] must hold at least that many entries.
                for ( int j = 0; j < smOpponentRobotData[i][14]; ++j )
                {
                    // A fixed recurrence seeded by stage and slot, with the same multiplier
                    // random() uses, so the layout is identical on every load.
                    accumulator = -1644122275 * j + i;
                    accumulator = accumulator * -1644122275 - 1644122275;
                    accumulator = accumulator * -1644122275 - 1644122275;
                    accumulator = accumulator * -1644122275 - 1644122275;

                    // Bits 10 to 17 give 0 to 255, scaled to 0 to headingVariation. Stage 0 always
                    // gets 19; stage 28 gets 1 plus 0 to 3, since 19 - 28 * 19 / 29 = 1.
                    int index     = accumulator >> 10 & 0xFF;
                    int variation = ( headingVariation + 1 ) * index >> 8;

                    frameIndexTable[i][j] = heading + variation;
                }
            }
        }

        // The newest unlocked stage is goalCount - 1, so 28 on a new game, and 0 once every stage
        // is beaten.
        currentStage = goalCount - 1;
        if ( currentStage < 0 )
        {
            currentStage = 0;
        }
        cursorIndex = currentStage;
    }

    /**
     * When dialog page 2 is shown, that dialog runs first and then the sound prompt 117; otherwise
     * the prompt follows directly.
     */
    private static final void startGameOrPurchase()
    {
        if ( dialogScreen.showPage( 2 ) )
        {
            changeGameState( 6 );
            smVar[6] = 117;
            return;
        }
        changeGameState( 117 );
    }

    /**
     * Writes 17 player ints, 29 rows of 17 opponent ints and goalCount as one byte, 2041 bytes,
     * the exact length loadRobotData accepts.
     */
    private static final void saveRobotData()
    {
        saveSettings();

        // Settings are always saved. Robot progress is saved only outside free trial mode and
        // while testMode is unset.
        if ( !testMode && !smFreeTrialMode )
        {
            ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();

            try
            {
                DataOutputStream dataStream = new DataOutputStream( arrayStream );
                for ( int i = 0; i < 17; ++i )
                {
                    dataStream.writeInt( smPlayerRobotData[i] );
                }
                for ( int x = 0; x < 29; ++x )
                {
                    for ( int i = 0; i < 17; ++i )
                    {
                        dataStream.writeInt( smOpponentRobotData[x][i] );
                    }
                }
                // Only the low byte of goalCount is written, which holds its range of 0 to 29.
                dataStream.write( goalCount );
                dataStream.close();
            }
            catch ( IOException exception )
            {
            }
            DataStore.saveData( "g", arrayStream.toByteArray(), 0 );
        }
    }

    /**
     * Writes sound mode, playerIndex2, 200 state flags, 4 event flags, one byte per achievement
     * and one int per stat: 1 + 4 + 200 + 4 + 35 + 36 = 280 bytes, the length loadSaveData
     * expects. Settings are saved even in trial or test mode.
     */
    public static final void saveSettings()
    {
        ByteArrayOutputStream stream     = new ByteArrayOutputStream();
        DataOutputStream      dataStream = new DataOutputStream( stream );

        try
        {
            dataStream.write( DataStore.getSoundMode() );
            dataStream.writeInt( playerIndex2 );
            for ( int i = 0; i < 200; ++i )
            {
                dataStream.writeBoolean( achievementFlags[i] );
            }
            for ( int i = 0; i < 4; ++i )
            {
                dataStream.writeBoolean( eventFlags[i] );
            }
            for ( int i = 0; i < achievementProgress.length; ++i )
            {
                dataStream.write( achievementProgress[i] );
            }
            for ( int i = 0; i < achievementStats.length; ++i )
            {
                dataStream.writeInt( achievementStats[i] );
            }
            dataStream.close();
        }
        catch ( IOException exception )
        {
        }

        DataStore.saveData( "s", stream.toByteArray(), 1 );
    }

    /**
     * Chooses which commands registered in initSpriteTable are active for the current state:
     * pending ones are cleared, then up to two ids go to DataStore.setDelay. Menu states reset
     * their menu, and text states get command 1 only once the box is fully open.
     */
    private static final void updateStateTransitions()
    {
        try
        {
            DataStore.clearPending();

            int index1 = -1;
            int index2 = -1;

            switch ( smGameState )
            {
                case 4:
                    index1 = 5;
                    break;

                case 8:
                case 10:
                case 23:
                case 24:
                case 29:
                case 30:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 96:
                    index1 = 14;
                    break;

                case 9:
                    index1 = 1;
                    index2 = 13;
                    break;

                case 12:
                case 21:
                case 40:
                case 43:
                    index2 = 9;
                    break;

                case 22:
                case 33:
                case 41:
                case 42:
                case 69:
                    index1 = 1;
                    break;

                // On the tuning screen command 1 is offered only when confirm would be accepted,
                // matching the check in logicUpdate.
                case 31:
                {
                    boolean fullHealth = true;
                    for ( int i = 0; i < 4; i++ )
                    {
                        if ( smPlayerRobotData[i] + animVars[i] < 100 )
                        {
                            fullHealth = false;
                        }
                    }
                    if ( animVars[6] != 0 && !fullHealth )
                    {
                        break;
                    }
                    index1 = 1;
                    break;
                }

                // While points transfer or the panel slides, no command is offered.
                case 32:
                {
                    boolean onDisplay = true;
                    for ( int i = 0; i < 4; i++ )
                    {
                        if ( animVars[i] > 0 )
                        {
                            onDisplay = false;
                        }
                    }
                    if ( onDisplay && animVars[9] == 0 )
                    {
                        index1 = 1;
                    }
                    break;
                }

                case 60:
                case 70:
                    index2 = 2;
                    index1 = 7;
                    break;

                default:
                    if ( gameMenus[smGameState] != null )
                    {
                        gameMenus[smNextGameState].reset();
                        break;
                    }
                    if ( smGameState >= 60 && smTextboxTimer == 600 )
                    {
                        index1 = 1;
                    }
                    break;
            }

            if ( index1 != -1 )
            {
                DataStore.setDelay( index1, 0 );
            }
            if ( index2 != -1 )
            {
                DataStore.setDelay( index2, 0 );
            }
        }
        catch ( Exception e )
        {
        }
    }

    // picks the background song for the current game state
    private static final void updateBackgroundSong() {
        // States in the first group are silent, 11, 39 and 44 keep the current song, race and
        // tutorial states play 131072 and all others 131074. smCurrentSong follows even when sound
        // is off, so turning sound on does not start music until the chosen song changes.
        if (needsRedraw)
        {
            needsRedraw = false;
            return;
        }
        try {
            int song = -1;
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
            if (song != smCurrentSong) {
                if (DataStore.getSoundMode() != 0)
                {
                    playSoundEffect(-1);
                    if (song == -1) {
                        DataStore.stopSong();
                    } else {
                        DataStore.loadSong(song, -1);
                        DataStore.playSong();
                    }
                }
                smCurrentSong = song;
            }
        } catch (Exception ex)
        {
        }
    }

    /**
     * Empty; updateBackgroundSong calls it with -1 before changing songs.
     */
    public final static void playSoundEffect(int soundId)
    {
    }

    /**
     * Sets defaults (sound mode 3, playerIndex2 1, cleared event flags) and replaces them from
     * record "s" when its length matches. achievementFlags, achievementProgress and
     * achievementStats keep their current arrays when the record is rejected.
     */
    private static final void loadSaveData()
    {
        byte[] data = DataStore.loadData("s");
        DataStore.setSoundMode(3);
        playerIndex2 = 1;
        eventFlags = new boolean[4];
        // The record layout, in order, is: one byte of sound mode, one int, 200 achievement
        // booleans, 4 event booleans, one byte per achievementProgress entry and one int per
        // achievementStats entry. A record of any other length (empty, cut short or of another
        // layout) is not read at all, so the defaults stay instead of half of its values.
        if (data != null && data.length == 209 + achievementProgress.length + 4 * achievementStats.length) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                int soundMode = dis.read();
                DataStore.setSoundMode(soundMode);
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

    /**
     * Draws the tuning backdrop and, when asked, the title image centred.
     */
    public static final void drawMenuBackground(Graphics g, boolean drawLogo) {
        int height = DataStore.getScreenHeight();
        int width = DataStore.getScreenWidth();
        drawTuningBackground(g);
        if (drawLogo) {
            g.drawImage(backgroundImage, width >> 1, height >> 1, 3);
        }
    }

    // shows each splash image for 50 frames, then moves on to state 0
    private void drawSplash(Graphics g) {
        int width = DataStore.getScreenWidth();
        int height = DataStore.getScreenHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        if (logos[splashIndex] != null) {
            int imageWidth = logos[splashIndex].getWidth();
            int imageHeight = logos[splashIndex].getHeight();
            g.drawImage(logos[splashIndex], width - imageWidth >> 1, height - imageHeight >> 1, 0);
        }
        splashTimer++;
        if (splashTimer == 50) {
            splashTimer = 0;
            splashIndex++;
        }
        // After three images of 50 frames each, 150 frames in all, the state leaves -1. That
        // matters because logos[3] would be out of range on another call.
        if (splashIndex == 3) {
            changeGameState(0);
            for (int i = 0; i < logos.length; i++) {
                if (logos[i] != null) {
                    logos[i] = null;
                }
            }
            System.gc();
        }
    }

    /**
     * Loads "/name.png" from the application resources; an IOException is printed and null
     * returned, so callers must accept a missing image.
     */
    public static Image createImage(String name) {
        Image image = null;
        try {
            image = Image.createImage("/" + name + ".png");
        } catch (IOException e1) {
            e1.printStackTrace();
            System.out.println("creat image is err");
        }
        return image;
    }

    /**
     * Draws the current state. While loading, progress 1 to 100 shows the backdrop with a bar near
     * the bottom and progress 0 draws nothing. smVar[8] is cleared at the end, so states that draw
     * their backdrop only while it is set redraw it on the first frame after a change and
     * afterwards only the textbox.
     */
    public final void doDraw(Graphics g) {
        int width = DataStore.getScreenWidth();
        int height = DataStore.getScreenHeight();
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
                if (DataStore.getPopup(5) != null) {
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
                drawRaceProgress(g);
                break;
            case 12:
            {
                // Race overlays: engine result 9 shows text 124 and 8 shows text 125.
                int raceResult = Assets.draw(g);
                drawHud(g);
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
                drawPlayfield(g);
                break;
            case 29:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                DialogBox.drawIntroPage(g, width >> 1, height >> 1);
                break;
            case 31:
            case 32:
                drawPlayfield(g);
                drawRobotPanel(g);
                break;
            case 33:
                // A popup redraws the screen it came from, chosen by previousGameState.
                if (smVar[8] != 0) {
                    switch (previousGameState) {
                        case 22:
                        case 23:
                        case 24:
                            drawPlayfield(g);
                            break;
                        case 31:
                        case 32:
                            drawPlayfield(g);
                            drawRobotPanel(g);
                            break;
                        default:
                            Assets.draw(g);
                            drawHud(g);
                            break;
                    }
                }
                drawTextbox(g);
                break;
            case 40:
            {
                int raceResult = Assets.draw(g);
                drawHud(g);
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
                if (smVar[8] != 0) {
                    Assets.draw(g);
                    drawHud(g);
                }
                drawTextbox(g);
                break;
            case 42:
                if (smVar[8] != 0) {
                    drawPlayfield(g);
                }
                drawTextbox(g);
                break;
            case 43:
            {
                int raceResult = Assets.draw(g);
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
                    drawRaceProgress(g);
                }
                drawTextbox(g);
                break;
            case 62:
            case 63:
            case 64:
            case 71:
                drawPlayfield(g);
                drawRobotPanel(g);
                drawTextbox(g);
                break;
            case 69:
            case 70:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                drawTextbox(g);
                break;
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
                if (smVar[8] != 0) {
                    Assets.draw(g);
                }
                drawTextbox(g);
                break;
            case 90:
            case 92:
            case 94:
            case 96:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                // Splash texts shake by up to one pixel in each direction.
                smTextboxMenu.draw(g, (width - smTextboxVar[0] >> 1) + getJitter(),
                        (height - smTextboxVar[1] >> 1) + getJitter());
                break;
            case 91:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                DialogBox.drawFirstPage(g, width >> 1, height >> 1);
                break;
            case 93:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                DialogBox.drawSecondPage(g, width >> 1, height >> 1);
                break;
            case 95:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                DialogBox.drawThirdPage(g, width >> 1, height >> 1);
                break;
            case 99:
                drawTextbox(g);
                break;
            default:
            {
                // Menu screens sit at the bottom; 117 gets a plain background, 113 the title image
                // above the menu, and 124 its arrows and the icon frame.
                Menu menu = gameMenus[smGameState];
                if (menu != null) {
                    int menuX = 0;
                    int menuHeight = menu.height + DataStore.getBorderHeight();
                    if (smGameState == 117) {
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, width, height);
                    } else {
                        drawMenuBackground(g, false);
                        if (smGameState == 113) {
                            g.drawImage(backgroundImage, width >> 1, height - menuHeight >> 1, 3);
                        }
                        if (smGameState == 124) {
                            menuX = achievementSprites[0].getWidth();
                            achievementSprites[0].draw(g, achievementSprites[0].getWidth(), height >> 1);
                            achievementSprites[1].draw(g, width - achievementSprites[1].getWidth(), height >> 1);
                            if (achievementData[achievementIndex2][5] < currentIcon.getFrameCount()) {
                                currentIcon.setFrame(achievementData[achievementIndex2][5]);
                            }
                        }
                    }
                    menu.draw(g, menuX, height - menuHeight);
                }
                break;
            }
        }
        smVar[8] = 0;
    }

    // caches the texts for the first percent of the given string ids
    public static void cacheStringIds(int[] ids, int percent)
    {
        // Caches the first percent share of ids as one-element arrays, skipping ids already cached
        // and -1. With 20 ids at 50 percent, the first 10 are cached; values over 100 count as
        // 100.
        if (percent > 100)
        {
            percent = 100;
        }
        if (textCache == null)
        {
            textCache = new Hashtable();
        }
        final int length = percent * ids.length / 100;
        for (int i = 0; i < length; i++)
        {
            if (textCache.containsKey(new Integer(ids[i])) == false)
            {
                if (ids[i] == -1)
                {
                    continue;
                }
                textCache.put(new Integer(ids[i]), new String[]{ DataStore.getText(ids[i]) });
            }
        }
    }

    // draws a cached text word wrapped and centered around x, y
    public static void drawWrappedText(Graphics g, int globalSetting,
            Font2 font, int x, int y)
    {
        // Lines are wrapped and drawn with the static font field, while the font argument only
        // sets line spacing and vertical centring.
        if (globalSetting == -1)
        {
            return;
        }
        String[] wrappedText = getWrappedLines(globalSetting, DCBolt.font, DataStore.getScreenWidth());
        if (wrappedText == null)
        {
            return;
        }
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

        // textCache must already exist, created by cacheStringIds. Ids that were never cached
        // return null.
        String[] ourString = ((String[])textCache.get(key));
        if (ourString == null)
        {
            return null;
        }
        // The cache key is the id alone, so the width of the first wrap stays for later calls with
        // another width.
        if (ourString.length == 1)
        {
            ourString = Menu.wrapText(ourString[0], font, width);
            textCache.put(key, ourString);
        }
        return ourString;
    }

    /**
     * Draws the tuning panel centred or sliding: the slide-in moves it from just past the right
     * edge to the centre over 2000 ms, and the slide-out moves it back. With width 240 and a panel
     * 100 wide it starts at 290 and stops at 120.
     */
    private final static void drawRobotPanel(Graphics g) {
        int ypos = 0;
        int y = DataStore.getScreenHeight() - ypos;

        int startx, enx, starty, eny;
        startx = 0;
        starty = 0;
        enx = DataStore.getScreenWidth();
        eny = DataStore.getScreenHeight();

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

        // The total bar appears in states 32, 63 and 71, dropping in from above during a slide.
        if (statsVisible) {
            if (animVars[9] < 0) {
                ny -= gameSprites2[14].getHeight() - ((gameSprites2[14].getHeight() * animProgress) / 2000);
            }
            gameSprites2[14].draw(g, nx, ny);

            int[] bccoords = getCollisionBox(gameSprites2[14], 0);

            int barx = nx + bccoords[0];
            int bary = ny + bccoords[1];
            int barwidth = bccoords[2];
            int xfill = 0;
            int barheight = bccoords[3];
            // The fill is the sum of the four stats over 400, so stats summing 200 fill half. The
            // marks at 80, 150, 240 and 350 are the graphics set thresholds and are drawn lit once
            // reached.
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
                if (getPlayerRobotGraphicsSet() > i) {
                    gameSprites2[15].draw(g, nx + bccoords[0] + xfill, ny);
                } else {
                    gameSprites2[16].draw(g, nx + bccoords[0] + xfill, ny);
                }
            }
        }

        int sny = (y >> 1);
        gameSprites2[0].draw(g, nx, sny);
        // State 32 shows text 66; the others name the selected stat with texts 62 to 65.
        currentLabel = DataStore.getText(66);
        if (smGameState != 32)
        {
            switch (animVars[4])
            {
                case 0:
                    currentLabel = DataStore.getText(62);
                    break;
                case 1:
                    currentLabel = DataStore.getText(63);
                    break;
                case 2:
                    currentLabel = DataStore.getText(64);
                    break;
                case 3:
                    currentLabel = DataStore.getText(65);
                    break;
            }
        }

        // the label scrolls when it does not fit into its box
        int[] coordinates = getCollisionBox(gameSprites2[0], 0);
        g.setClip(nx + coordinates[0], sny + coordinates[1] + ypos, coordinates[2], coordinates[3]);
        int textx = nx + coordinates[0];
        int positionX = (bodyText.stringWidth(currentLabel) < coordinates[2])
                ? (textx + (coordinates[2] - bodyText.stringWidth(currentLabel) >> 1))
                : textx - labelOffset;
        bodyText.drawString(g, currentLabel, positionX, sny + coordinates[1] + ypos,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(startx, starty, enx, eny);

        // Earned chips get a quarter of box 1 each, and the first animVars[6] of them are drawn as
        // unspent.
        coordinates = getCollisionBox(gameSprites2[0], 1);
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

        // One row per stat: the minus arrow while points are pending, the row highlight, the stat
        // icon, a bar of the saved value with a lighter bar of pending points, the total as digits
        // centred in box 1, and the plus arrow while a chip can be spent.
        coordinates = getCollisionBox(gameSprites2[0], 2);
        int rowHeight = coordinates[3] >> 2;
        int rowY = sny + coordinates[1] + ypos;
        for (int i = 0; i <= 3; i++) {
            int rowX = nx - (gameSprites2[10].getWidth() >> 1);
            int arrowY = rowY + (gameSprites2[10].getHeight() >> 1);
            boolean selected = smGameState == 31 && animVars[4] == i;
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
            // A stat of 50 fills half of box 0's width; pending points draw at least 1 pixel.
            int barWidth = smPlayerRobotData[i] * barCoords[2] / 100;
            g.fillRect(barOffset, barTop, barWidth, barHeight);
            int extraX = barOffset + barWidth;
            if (animVars[i] > 0) {
                g.setColor(0xBFE6F1);
                if (selected && animVars[11] != 0) {
                    g.setColor(0x324376);
                }
                g.fillRect(extraX, barTop, Math.max(1, animVars[i] * barCoords[2] / 100), barHeight);
            }

            Sprite numberFont = gameSprites2[11];
            if (selected && animVars[11] < 0) {
                numberFont = gameSprites2[13];
            } else if (selected && animVars[11] > 0) {
                numberFont = gameSprites2[12];
            }
            int[] numberCoords = getCollisionBox(gameSprites2[10], 1);
            int numberWidth = drawGraphicalNumbers(null, smPlayerRobotData[i] + animVars[i],
                    -1, 0, 0, numberFont, false);
            int xpos = rowX + numberCoords[0] + (numberCoords[2] >> 1) - (numberWidth >> 1);
            int ypos3 = rowY + numberCoords[1];
            drawGraphicalNumbers(g, smPlayerRobotData[i] + animVars[i],
                    -1, xpos, ypos3, numberFont, false);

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

    /**
     * Fills the screen and draws all six layers centred; smTuningScreenBackground must be loaded,
     * which happens at startup step 40.
     */
    private final static void drawTuningBackground(Graphics g) {
        int ux = DataStore.getScreenWidth() >> 1;
        int uy = DataStore.getScreenHeight() >> 1;
        g.setColor(0x3D6176);
        g.fillRect(0, 0, DataStore.getScreenWidth(), DataStore.getScreenHeight());
        for (int i = 0; i < smTuningScreenBackground.length; i++) {
            smTuningScreenBackground[i].draw(g, ux, uy);
        }
    }

  /**
   * Draws the robot from its parts on the tuning backdrop. States 22 and 71 draw every part from
   * the next set, state 24 draws only lit parts, and the others draw each part from the next set
   * once it is lit. States 23 and 24 add the part now moving.
   */
  private static final void drawPlayfield(Graphics g) {
    int graphWidth = DataStore.getScreenWidth();
    final int graphHeight = DataStore.getScreenHeight();
    final boolean downWalkMode = (smGameState == 22) || (smGameState == 71);
    drawTuningBackground(g);

    final int viewCenterX = graphWidth >> 1;
    final int viewCenterY = graphHeight;
    g.setColor(0);
    g.fillRect(0, graphHeight, graphWidth, 0);
    g.setClip(0, 0, graphWidth, graphHeight);
    backgroundSprites[11].draw(g, viewCenterX, viewCenterY);
    if (smGameState == 24) {
      for (int i = 0; i < 5; i++) {
        if (powerUpsActive[i]) {
          backgroundSprites[i].draw(g, viewCenterX, viewCenterY);
        }
      }
    } else {
      for (int i = 0; i < 5; i++) {
        (downWalkMode ? altSprites : (powerUpsActive[i] ? altSprites : backgroundSprites))[i].draw(
            g, viewCenterX, viewCenterY);
      }
    }
    (downWalkMode ? altSprites : (powerUpsActive[5] ? altSprites : backgroundSprites))[6].draw(
        g, viewCenterX, viewCenterY);
    if ((smGameState != 23) || (animVars[9] % 2 == 0)) {
      backgroundSprites[7].draw(g, viewCenterX, viewCenterY);
    }
    (downWalkMode ? altSprites : (powerUpsActive[5] ? altSprites : backgroundSprites))[5].draw(g,
        viewCenterX, viewCenterY);
    backgroundSprites[((smGameState == 23) && (animVars[9] % 2 == 0)) ? 9 : 10].draw(
        g, viewCenterX, viewCenterY);
    // The part in animVars[7] moves always in state 23, and in state 24 only inside its step.
    if (((smGameState == 23) || ((smGameState == 24) && (animProgress > 0) && (animProgress <= animDuration)))
        && (animVars[7] >= 0)) {
      int charCX = graphWidth >> 1;
      int charCY = graphHeight;
      int[] aabb = getCollisionBox(altSprites[animVars[7]], 0);
      int charW = altSprites[animVars[7]].getWidth();
      int charX = 0;
      // Slide the character between the screen centre and an edge, depending on direction
      switch (animVars[9]) {
      // Direction 0 runs from the centre to the left edge, 1 from the left edge to the centre, 2
      // from the centre to the right edge and 3 from the right edge to the centre.
      case 0:
        charX = charCX - charCX * animProgress / animDuration;
        break;
      case 1:
        charX = charCX * animProgress / animDuration;
        break;
      case 2: {
        int startX = graphWidth - charCX;
        charX = startX + (graphWidth - startX) * animProgress / animDuration;
        break;
      }
      case 3:
        charX = graphWidth - (graphWidth - charCX) * animProgress / animDuration;
        break;
      default:
        break;
      }
      int charX0 = charX + aabb[0] + (aabb[2] >> 1);
      int charY0 = charCY + aabb[1] + (aabb[3] >> 1);
      g.setClip(0, 0, graphWidth, graphHeight);
      if ((smGameState == 23) && (animVars[9] % 2 != 0)) {
        int[] aabbRoll = getCollisionBox(altSprites[5], 0);
        int rollX = charW;
        int rollY = viewCenterY;
        if (charX0 < (graphWidth >> 1)) {
          if ((rollX = (graphWidth >> 1) - (aabbRoll[2] >> 1)) < (graphWidth >> 1) + aabbRoll[0]) {
            rollX = (graphWidth >> 1) + aabbRoll[0];
          }
        } else if (charX0 > (graphWidth >> 1)
            && (rollX = (graphWidth >> 1) + (aabbRoll[2] >> 1)) > (graphWidth >> 1) + aabbRoll[0] + aabbRoll[3]) {
          rollX = (graphWidth >> 1) + aabbRoll[0] + aabbRoll[3];
        }
        if (animVars[7] != 5) {
          rollY += aabbRoll[3] >> 2;
        }
        backgroundSprites[7].draw(g, rollX, rollY);
        rollX = graphWidth >> 1;
        rollY = graphHeight;
        backgroundSprites[5].draw(g, rollX, rollY);
        backgroundSprites[8].draw(g, rollX, rollY);
      }
      // Only arriving parts, those with an odd direction, are drawn; in state 23 they come from
      // the next set.
      if (animVars[9] % 2 != 0) {
        (smGameState == 23 ? altSprites : backgroundSprites)[animVars[7]].draw(g, charX, charCY);
      }
      // State 23 tiles a strip from the part's centre to the left edge for directions 0 and 1, or
      // to the right edge for 2 and 3.
      if (smGameState == 23) {
        int greenR = backgroundSprites[12].getRadius();
        if (animVars[9] < 2) {
          g.setClip(0, charY0 - greenR, charX0, charY0 + greenR);
          drawTiledSpriteObject(g, backgroundSprites[12], 0, charY0, charX0, 1);
          g.setClip(0, 0, graphWidth, graphHeight);
          backgroundSprites[12].draw(g, charX0, charY0);
          backgroundSprites[14].draw(g, charX0, charY0);
        } else {
          g.setClip(charX0, charY0 - greenR, graphWidth, charY0 + greenR);
          drawTiledSpriteObject(g, backgroundSprites[13], charX0, charY0, graphWidth - charX0, 1);
          g.setClip(0, 0, graphWidth, graphHeight);
          backgroundSprites[13].draw(g, charX0, charY0);
          backgroundSprites[15].draw(g, charX0, charY0);
        }
      }
    }
  }

  /**
   * Draws the race HUD: the distance bar with its markers, the message banner, the quick-game
   * digit counter and, in tournaments once eventFlags[2] is set, the three goal badges.
   */
  private static void drawHud(Graphics g) {
    int graphWidth = DataStore.getScreenWidth();
    final int hudHeight = DataStore.getBorderHeight();
    final int graphHeight = DataStore.getScreenHeight() - hudHeight;
    final boolean tournamentMode = smVar[VAR_CURRENT_GAME_MODE] == 1;
    int finalDistance;
    if ((finalDistance = getFinalDistance()) < 0) {
      finalDistance = 0;
    }
    // A marker's x is distance scaled to screen width: distance 500, width 240, goal 1000 gives
    // 120. progressBarRange must not be zero.
    int progressX = finalDistance * graphWidth / progressBarRange;
    g.setClip(0, 0, graphWidth, graphHeight);
    int barY = graphHeight;
    // In quick games the bar is replaced by sprite 0 once the player's marker reaches the end of
    // the bar.
    if (!tournamentMode && (progressX >= graphWidth - hudElements[4].getWidth())) {
      hudElements[0].draw(g, graphWidth, barY);
    } else {
      int startX = hudElements[3].getHeight();
      int endX = graphWidth - hudElements[4].getWidth() + (hudElements[4].getHeight() >> 1);
      int[] aabb = getCollisionBox(hudElements[3], 0);
      g.setColor(0);
      g.fillRect(startX, barY + aabb[1], endX - startX, aabb[3]);
      aabb = getCollisionBox(hudElements[3], 1);
      g.setColor(16777215);
      g.drawLine(startX, barY + aabb[1], endX, barY + aabb[1]);
      hudElements[4].draw(g, graphWidth, barY);
      if (tournamentMode) {
        hudElements[3].draw(g, 0, graphHeight);
      }
      if (!tournamentMode) {
        // Quick-game distance marks, each drawn at threshold * width / progressBarRange.
        for (int i = 0; i < goalThresholds[0].length; i++) {
          int threshold;
          if ((threshold = goalThresholds[0][i]) > 0) {
            hudElements[5].draw(g, threshold * graphWidth / progressBarRange, barY);
          }
        }
      }
      // Each robot's distance is divided by 10 like getFinalDistance and its marker is kept from
      // going left of the start.
      int[] robotDistances = Assets.getRobotDistances();
      for (int i = 0; i < robotDistances.length; i++) {
        int distance;
        if ((distance = robotDistances[i] / 10) < 0) {
          distance = 0;
        }
        int pointX;
        if ((pointX = distance * graphWidth / progressBarRange) > (hudElements[3].getHeight() >> 1) - hudElements[3].getWidth()) {
          hudElements[2].draw(g, pointX, graphHeight);
        } else {
          hudElements[2].draw(g, (hudElements[3].getHeight() >> 1) - hudElements[3].getWidth(),
              graphHeight);
        }
      }
      if (tournamentMode) {
        hudElements[17].setFrame(Assets.getHudValue());
      }
      if (progressX > (hudElements[3].getHeight() >> 1) - hudElements[3].getWidth()) {
        hudElements[1].draw(g, progressX, barY);
        if (tournamentMode) {
          hudElements[17].draw(g, progressX, barY);
        }
      } else {
        hudElements[1].draw(g, (hudElements[3].getHeight() >> 1) - hudElements[3].getWidth(),
            barY);
        if (tournamentMode) {
          hudElements[17].draw(g,
              (hudElements[3].getHeight() >> 1) - hudElements[3].getWidth(), barY);
        }
      }
    }
    // Message banner: opens during the first 250 ms, shows its text until 2250 ms, closes by 2500 ms
    if (counters[4][0] > 0) {
      // Banner example: with line height 15 the open bar is 15 * 33 / 100 = 4 px high; at 125 ms
      // it is 2 px and has no outline, which needs more than 3.
      int msgY = graphHeight - graphHeight * 30 / 100;
      if (counters[4][2] < 250) {
        int y = msgY + (font.getLineHeight() >> 1);
        int h;
        if ((h = font.getLineHeight() * 33 / 100 * counters[4][2] / 250) > 3) {
          g.setColor(16768512);
          g.fillRect(0, y - (h >> 1) - 1, graphWidth, h + 2);
        }
        g.setColor(16777215);
        g.fillRect(0, y - (h >> 1), graphWidth, h);
      } else if (counters[4][2] < 2250) {
        int textX = graphWidth >> 1;
        int lineHeight = font.getLineHeight();
        int textY = msgY - ((messageLines.length - 1) * lineHeight >> 1);
        for (int i = 0; i < messageLines.length; i++) {
          font.drawString(g, messageLines[i], textX, textY + i * lineHeight, 17);
        }
      } else {
        int y = msgY + (font.getLineHeight() >> 1);
        int time = 2500 - counters[4][2];
        int h;
        if ((h = font.getLineHeight() * 33 / 100 * time / 250) > 3) {
          g.setColor(16768512);
          g.fillRect(0, y - (h >> 1) - 1, graphWidth, h + 2);
        }
        g.setColor(16777215);
        g.fillRect(0, y - (h >> 1), graphWidth, h);
      }
    }
    // Quick games show the distance as four digits up to 9999. Each digit becomes sprite 8 once
    // the elapsed time passes 60000, 30000, 9000 or 3000 and the distance reaches that digit's
    // size, the last one needing a non-zero digit; before that 1234 shows 1, 2, 3 and 4.
    if (!tournamentMode) {
      int counterX = graphWidth;
      hudElements[6].draw(g, counterX, 0);
      int elapsedTime = Assets.getElapsedTime();
      int number = Math.min(finalDistance, 9999);
      int[] digitBox = getCollisionBox(hudElements[6], 0);
      int digit = number / 1000;
      number -= digit * 1000;
      if (elapsedTime >= 60000 && finalDistance >= 1000) {
        hudElements[8].draw(g, counterX + digitBox[0], digitBox[1]);
      } else {
        hudElements[7].setFrame(digit);
        hudElements[7].draw(g, counterX + digitBox[0], digitBox[1]);
      }
      digitBox = getCollisionBox(hudElements[6], 1);
      digit = number / 100;
      number -= digit * 100;
      if (elapsedTime >= 30000 && finalDistance >= 100) {
        hudElements[8].draw(g, counterX + digitBox[0], digitBox[1]);
      } else {
        hudElements[7].setFrame(digit);
        hudElements[7].draw(g, counterX + digitBox[0], digitBox[1]);
      }
      digitBox = getCollisionBox(hudElements[6], 2);
      digit = number / 10;
      number -= digit * 10;
      if (elapsedTime >= 9000 && finalDistance >= 10) {
        hudElements[8].draw(g, counterX + digitBox[0], digitBox[1]);
      } else {
        hudElements[7].setFrame(digit);
        hudElements[7].draw(g, counterX + digitBox[0], digitBox[1]);
      }
      digitBox = getCollisionBox(hudElements[6], 3);
      digit = number;
      if (elapsedTime >= 3000 && digit != 0) {
        hudElements[8].draw(g, counterX + digitBox[0], digitBox[1]);
      } else {
        hudElements[7].setFrame(digit);
        hudElements[7].draw(g, counterX + digitBox[0], digitBox[1]);
      }
    }
    // The badge for goal bit 4 fills a pie from counters[1][3] percent: 50 gives 180 degrees,
    // drawn as a 90-degree arc and then the remaining 90.
    if (tournamentMode && eventFlags[2]) {
      int iconX = graphWidth;
      int iconY = 0;
      int[] badge = getCollisionBox(hudElements[5], 6);
      if (!getGoalStatus(4, currentStage) && counters[1][0] == 0) {
        g.setColor(7400703);
        g.fillRect(iconX + badge[0], iconY + badge[1], badge[2], badge[3]);
        int arcAngle = counters[1][3] * 360 / 100;
        int startAngle = 90;
        g.setColor(0);
        if (arcAngle > 90) {
          g.fillArc(iconX + badge[0] - 1, iconY + badge[1] - 1, badge[2] + 2, badge[3] + 2, 90, -90);
          startAngle = 0;
          arcAngle -= 90;
        }
        g.fillArc(iconX + badge[0] - 1, iconY + badge[1] - 1, badge[2] + 2, badge[3] + 2, startAngle,
            -arcAngle);
      }
      hudElements[5].draw(g, iconX, iconY);
      if (getGoalStatus(4, currentStage) || counters[1][0] > 0) {
        hudElements[16].draw(g, iconX + badge[0] - 1, iconY + badge[1] - 1);
      }
      // Goal bit 2 fills left to right and goal bit 1 bottom to top, by clipping the sprite to the
      // percent.
      badge = getCollisionBox(hudElements[5], 1);
      if (!getGoalStatus(2, currentStage) && counters[0][0] <= 0) {
        g.setClip(iconX + badge[0], iconY + badge[1],
            counters[0][3] * badge[2] / 100,
            badge[3]);
        hudElements[6].draw(g, iconX + badge[0], iconY + badge[1]);
      } else {
        hudElements[14].draw(g, iconX + badge[0] - 1, iconY + badge[1] - 1);
      }
      badge = getCollisionBox(hudElements[5], 2);
      if (!getGoalStatus(1, currentStage) && counters[2][0] <= 0) {
        int fillH = counters[2][3] * badge[3] / 100;
        g.setClip(iconX + badge[0], iconY + badge[1] + badge[3] - fillH, badge[2],
            fillH);
        hudElements[7].draw(g, iconX + badge[0], iconY + badge[1]);
      } else {
        g.setClip(0, 0, graphWidth, graphHeight);
        hudElements[15].draw(g, iconX + badge[0] - 1, iconY + badge[1] - 1);
      }
      g.setClip(0, 0, graphWidth, graphHeight);
      // Goal icons show once a goal is won or reached; popups of newly reached goals sit at the
      // centre and shift by one sprite height when several play.
      int popupX = 0;
      if (getGoalStatus(4, currentStage) || counters[1][0] > 0) {
        badge = getCollisionBox(hudElements[5], 4);
        hudElements[10].draw(g, iconX + badge[0] + (badge[2] >> 1),
            iconY + badge[1] + (badge[3] >> 1));
        if (!getGoalStatus(4, currentStage) && !hudElements[13].isComplete()) {
          popupX = graphWidth >> 1;
          hudElements[13].draw(g, popupX, graphHeight);
        }
      }
      if (getGoalStatus(2, currentStage) || counters[0][0] > 0) {
        badge = getCollisionBox(hudElements[5], 3);
        hudElements[8].draw(g, iconX + badge[0] + (badge[2] >> 1),
            iconY + badge[1] + (badge[3] >> 1));
        if (!getGoalStatus(2, currentStage) && !hudElements[11].isComplete()) {
          popupX = popupX != 0 ? (graphWidth >> 1) - hudElements[11].getHeight() : graphWidth >> 1;
          hudElements[11].draw(g, popupX, graphHeight);
        }
      }
      if (getGoalStatus(1, currentStage) || counters[2][0] > 0) {
        badge = getCollisionBox(hudElements[5], 5);
        hudElements[9].draw(g, iconX + badge[0] + (badge[2] >> 1),
            iconY + badge[1] + (badge[3] >> 1));
        if (!getGoalStatus(1, currentStage) && !hudElements[12].isComplete()) {
          int lastX = popupX != 0 ? popupX == graphWidth >> 1 ? (graphWidth >> 1) - hudElements[11].getHeight()
              : (graphWidth >> 1) + hudElements[11].getHeight()
              : graphWidth >> 1;
          hudElements[12].draw(g, lastX, graphHeight);
        }
      }
    }
    g.setClip(0, 0, graphWidth, graphHeight);
  }

  /**
   * Runs every race tick: ends the banner after 2500 ms, starts it for newly unlocked
   * achievements, and updates the quick-game marks or the tournament goal meters.
   */
  private static final void updateProgress(int deltaTime, int idx_group) {
    counters[4][2] += deltaTime;
    if ((counters[4][0] > 0) && (counters[4][2] > 2500)) {
      messageLines = null;
      counters[4][0] = 0;
    }
    boolean unlocked = false;
    if (counters[4][0] == 0) {
      // Achievements at progress 1 move to 2 and share one banner with text 145; their popups
      // follow at the end of the round.
      for (int i = 0; i < achievementProgress.length; i++) {
        if (achievementProgress[i] == 1) {
          achievementProgress[i] = 2;
          unlocked = true;
        }
      }
      if (unlocked) {
        counters[4][2] = 0;
        counters[4][0] = 1;
        messageLines = getWrappedLines(145, font, DataStore.getScreenWidth());
      }
    }
    if (smGameState == 40) {
      hudElements[0].advance(deltaTime);
      hudElements[8].advance(deltaTime);
      for (int p = 6; p < 9; p++) {
        hudElements[p].advance(deltaTime);
      }
      // A mark passed since the last tick starts its banner: going from 1390 to 1405 crosses 1400
      // and shows text 96.
      if (counters[4][0] == 0) {
        for (int m = 0; m < goalThresholds[0].length; m++) {
          if ((counters[4][3] < goalThresholds[0][m])
              && (getFinalDistance() >= goalThresholds[0][m])) {
            counters[4][2] = 0;
            counters[4][0] = 1;
            messageLines = getWrappedLines(goalThresholds[1][m], font,
                Assets.overlayWidth);
          }
        }
        counters[4][3] = getFinalDistance();
      }
    } else if ((smGameState == 12) && (idx_group == 3)) {
      // Tournament meters update only on ticks with engine result 3, dividing by stage columns 10,
      // 11 and 12, which must be non-zero. A reached goal plays its icon and popup, and when both
      // finish its row is marked -1.
      boolean completedAll = false;
      counters[2][3] = Assets.getGearCount() * 100
          / smOpponentRobotData[currentStage][10];
      if ((counters[2][2] == 0)
          && (Assets.getRingCount() >= smOpponentRobotData[currentStage][10])) {
        counters[2][0] = 1;
        hudElements[9].advance(deltaTime);
        hudElements[12].advance(deltaTime);
        if (hudElements[9].isComplete() && hudElements[12].isComplete()) {
          completedAll = true;
          counters[2][2] = -1;
        }
      }
      counters[0][3] = Assets.getElapsedTime() * 100
          / smOpponentRobotData[currentStage][11];
      if ((counters[0][2] == 0)
          && (Assets.getTimeScore() >= smOpponentRobotData[currentStage][11])) {
        counters[0][0] = 1;
        hudElements[8].advance(deltaTime);
        hudElements[11].advance(deltaTime);
        if (hudElements[8].isComplete() && hudElements[11].isComplete()) {
          completedAll = true;
          counters[0][2] = -1;
        }
      }
      counters[1][3] = Math.max(Assets.getCoinCount(), 0) * 100
          / smOpponentRobotData[currentStage][12];
      if ((counters[1][2] == 0)
          && (Assets.getStarCount() >= smOpponentRobotData[currentStage][12])) {
        counters[1][0] = 1;
        hudElements[10].advance(deltaTime);
        hudElements[13].advance(deltaTime);
        if (hudElements[10].isComplete() && hudElements[13].isComplete()) {
          completedAll = true;
          counters[1][2] = -1;
        }
      }
      // The first goal whose animation finishes opens text 75 once per profile, which returns to
      // the race.
      if (!eventFlags[3] && completedAll) {
        eventFlags[3] = true;
        changeGameState(75);
      }
    }
  }

  /**
   * Registers the soft-key commands. Only command 9 is given a preloaded image from the cache.
   */
  private static final void initSpriteTable() {
    DataStore.registerEntry(3, -2, null, 1);
    DataStore.registerEntry(4, 118, null, 1);
    DataStore.registerEntry(8, -2, null, 4);
    DataStore.registerEntry(10, 119, null, 2);
    DataStore.registerEntry(21, 121, null, 0);
    DataStore.registerEntry(13, 116, null, 2);
    DataStore.registerEntry(1, 109, null, 0);
    DataStore.registerEntry(0, 110, null, 0);
    DataStore.registerEntry(2, 111, null, 0);
    DataStore.registerEntry(5, 112, null, 2);
    DataStore.registerEntry(6, 113, null, 3);
    DataStore.registerEntry(7, 114, null, 2);
    DataStore.registerEntry(9, 115, getCachedImage(131126), 2);
    DataStore.registerEntry(11, 117, null, 2);
    DataStore.registerEntry(14, 120, null, 0);
    DataStore.registerEntry(26, 122, null, 0);
    DataStore.registerEntry(23, 123, null, 2);
    DataStore.registerEntry(12, -2, null, 0);
  }

  /**
   * True for the race states, where the pause menu offers a restart.
   */
  private static final boolean isOverlayState(int gsId) {
    switch (gsId) {
    case 12:
    case 40:
    case 73:
    case 74:
    case 75:
      return true;
    }
    return false;
  }

  /**
   * Screen height minus the border height.
   */
  private static int getPlayHeight() {
    int screenHeight;
    int height;
    return height = (screenHeight = DataStore.getScreenHeight())
        - DataStore.getBorderHeight();
  }

    /**
     * Creates the image through Sprite.createImage on the first request for an id; -1 gives null.
     */
    private static final Image getCachedImage(int id) {
        if (id != -1) {
            Integer key = new Integer(id);

            if (imageCache.get(key) == null) {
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
        // Tiles start at x, y and step by the image size until the right and bottom edges are
        // passed, so the last tiles may reach beyond the area unless the caller clips.
        int x2 = width + x;
        int tileWidth = image.getWidth();
        int y2 = height + y;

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
        // A width or height of 1 draws a single column or row: width 1 and height 100 with a
        // sprite 16 px tall draws seven copies.
        int x2 = width + x;
        int tileWidth = spriteObj.getWidth();
        int y2 = height + y;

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
        // The bar is 118/176 of the screen width and at least 3 px high: a 240 x 320 screen gets
        // 160 x 4.
        int percent = Math.min(progress, 100);
        int width = DataStore.getScreenWidth();
        int height = DataStore.getScreenHeight();
        int barWidth = 118 * width / 176;
        int barHeight = Math.max(3 * height / 208, 3);
        int outerHeight = barHeight + 2;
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
        // Lines are spaced by the font height and the block is centred vertically in the area.
        int lineHeight = font.getHeight();
        int top = y + (height - lineHeight * lines.length >> 1);
        int centerX = DataStore.getScreenWidth() >> 1;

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
        // Single-id form of the array loader; an id of -1 gives null.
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

        // Each id's data comes from the animation cache, so it is loaded only once while the cache
        // lives.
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
        // Entries stay until freeResources clears the cache.
        Integer key = new Integer(id);

        if (animationCache.get(key) == null) {
            animationCache.put(key, Sprite.loadAnimationData(id));
        }

        return (short[]) animationCache.get(key);
    }

    /**
     * Releases all memory associated with the current resources and sprites.
     */
    public static final void freeResources() {
        // Also restarts the startup counter once it has finished, drops the textbox and menus,
        // releases every registered sprite and forgets the animation data and the sprite arrays
        // built from it, so the next loading pass rebuilds them.
        if (smVar[0] >= 100) {
            smVar[0] = 0;
        }

        resetTextbox();

        clearScreenCache();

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
        lockedAchievementIcon = null;
        achievementSprites = null;
    }

    /**
     * Steps a linear congruential generator and scales its low 16 bits into 0 to range - 1: for
     * range 3 and low bits 40000, 3 * 40000 >>> 16 = 1. A range of 0 gives 0.
     */
    public static final int random(int range) {
        startTime = -1644122275 * startTime - 1644122275;

        return (range * (startTime & 65535)) >>> 16;
    }

    /**
     * Returns a one-pixel random shake: -1, 0 or 1.
     */
    private static final int getJitter() {
        return random(3) - 1;
    }

    /**
     * Shows the information box with the specified achievement index.
     * @param index The achievement index.
     */
    private static final void showInfoBox(int index) {
        // Builds the achievement popup: header text 144, a blank line, the icon when it loads, and
        // the description with its target. The box is 90 percent of the screen, so 240 x 320 with
        // a border of 20 gives 216 x 280.
        DCBolt.smTextboxMenu = new Menu();
        DCBolt.smTextboxMenu.setup(1, 4, 3);
        DCBolt.smTextboxMenu.setFonts(headerText, headerText, headerText);

        currentIcon = loadSpriteObject(achievementData[index][4]);

        String temp = DataStore.getText(achievementData[index][3]);
        int value = achievementData[index][1];

        if (achievementData[index][0] == 11) {
            value /= 1000;
        }

        temp = DataStore.formatText(temp, new String[] { Integer.toString(value) });

        int itemCount = 0;
        DCBolt.smTextboxMenu.setItem(itemCount, 1, DataStore.getText(144),
                                     (Image[]) null, -1);
        itemCount++;

        DCBolt.smTextboxMenu.setItem(itemCount, 1, " ", (Image[]) null, -1);
        itemCount++;

        smTextboxGraphicalItem = currentIcon;
        if (smTextboxGraphicalItem != null) {
            DCBolt.smTextboxMenu.setSpriteItem(itemCount, 1, "\\n", currentIcon, -1);
            itemCount++;
        }

        DCBolt.smTextboxMenu.setItem(itemCount, 1, temp, (Image[]) null, -1);

        int mw = DataStore.getScreenWidth();
        int mh = DataStore.getScreenHeight();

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
        // Texts are fetched for both ids as given, even -1; showTextboxFull uses only those whose
        // id is not -1.
        showTextboxFull(graphicalItem, string1, DataStore.getText(string1), string2, DataStore.getText(string2),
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

            // textCache is never created here, so it must be set before this is called.
            // Strings are stored as one-element arrays.
            if (textCache.containsKey(key)) {
                s1 = ((String[]) textCache.get(key))[0];
            } else {
                s1 = DataStore.getText(string1);
                textCache.put(key, new String[] { s1 });
            }
        }

        if (string2 != -1) {
            Integer key = new Integer(string2);

            if (textCache.containsKey(key)) {
                s2 = ((String[]) textCache.get(key))[0];
            } else {
                s2 = DataStore.getText(string2);
                textCache.put(key, new String[] { s2 });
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


        // Builds a new textbox menu: the optional picture, then each string whose id is not -1,
        // both formatted with params when given, with the ids kept in smTextboxVar. Math.max keeps
        // a box that is already open at its size, so replacing it does not replay the expansion.
        DCBolt.smTextboxMenu = new Menu();
        DCBolt.smTextboxMenu.setup(1, 3, 3);
        DCBolt.smTextboxMenu.setFonts(headerText, headerText, headerText);

        DCBolt.smTextboxParams = params;

        int itemCount = 0;

        DCBolt.smTextboxGraphicalItem = graphicalItem;
        if (DCBolt.smTextboxGraphicalItem != null) {
            DCBolt.smTextboxMenu.setSpriteItem(itemCount, 1, "\\n", graphicalItem, -1);
            itemCount++;
        }

        smTextboxVar[2] = id1;
        if (id1 != -1) {
            string1 = (params != null) ? DataStore.formatText(string1, params) : string1;
            DCBolt.smTextboxMenu.setItem(itemCount++, 1, string1, (Image[]) null, -1);
        }

        smTextboxVar[3] = id2;
        if (id2 != -1) {
            string2 = (params != null) ? DataStore.formatText(string2, params) : string2;
            DCBolt.smTextboxMenu.setItem(itemCount, 1, string2, (Image[]) null, -1);
        }

        // store all textbox positions
        int mw = DataStore.getScreenWidth();
        int mh = DataStore.getScreenHeight();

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
        // Half the larger side of frame sprite 1, less 2: a 12 x 10 corner gives 4.
        int pad = 0;
        pad = Math.max(gameSprites[1].getWidth() >> 1, gameSprites[1].getHeight() >> 1);
        pad -= Math.min(4, 2);

        return pad;
    }

    /**
     * Resets all values and removes the current textbox.
     */
    private static final void resetTextbox() {
        // Called on every state change; smVar[8] makes the next frame redraw the backdrop.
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
        // Nothing is drawn while a state change is pending, or while the timer is 0 or 1, so a new
        // box appears from its second tick.
        if (smNextGameState != -2) {
            return;
        }

        if (smTextboxTimer > 1) {
            // get the zoom factor relative to the active timer
            int mw = smTextboxVar[0] * smTextboxTimer / 600;
            // At timer 300 a 216 x 280 box is drawn at 108 x 140, centred.
            int mh = smTextboxVar[1] * smTextboxTimer / 600;

            int width = DataStore.getScreenWidth();
            int height = DataStore.getScreenHeight();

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
        // Plays the parts sequence of state 23 forward and state 24 backward. Each time
        // animDuration passes, the part just moved is lit and the next is chosen: step 0 picks one
        // of parts 2 and 3 at random and leaves the other waiting in animVars[8], step 1 does the
        // same for 0 and 1, and steps 2 and 3 move parts 4 and 5. In state 23 each part first
        // arrives and then leaves, taking two steps; state 24 runs 4, then 0 and 1, then 2 and 3.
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
                            // Step -1 is reached only going backwards; it sets the step time to
                            // 1000 and the sequence completes on the next step.
                            case -1:
                                animDuration = 1000;
                                animVars[7] = -1;
                                animVars[4] += sign;

                                break;

                            case 0:
                            case 1:

                                // one of two items is picked at random and the other is left pending
                                if ((smGameState == 24) || isRace) {
                                    int index = random(2);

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
                                    animProgress = animDuration >> 1;
                                    animVars[4] += sign;
                                }

                                break;

                            case 2:
                            case 3:

                                if ((smGameState == 24) || isRace) {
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
        // With 40 ms ticks a box opening from 1 is full on the fifteenth tick, and commands are
        // refreshed only on that tick.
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
        // Each channel is kept in bits 16 to 23 with 16 fractional bits below, so per-band steps
        // smaller than one colour level accumulate. From 0x000000 to 0x0000FF over 255 rows with
        // step 1, blue rises by exactly one per row.
        int r = colTop & 16711680;
        int rd = ((colBot & 16711680) - r) * step / height;
        int g1 = (colTop & 65280) << 8;
        int gd = (((colBot & 65280) << 8) - g1) * step / height;
        int b = (colTop & 255) << 16;
        int bd = (((colBot & 255) << 16) - b) * step / height;

        int y2 = y + height;

        for (; y < y2; y += step) {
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
        // Sprite data at getDataOffset holds a count followed by five shorts per box: id, x, y,
        // width and height. It returns null when the id is missing, and most callers index the
        // result directly, so the box must exist.
        short[] data = spriteObj.getData();
        int pos = spriteObj.getDataOffset();
        int count = data[pos++];

        while (--count >= 0) {
            if (data[pos] == id) {
                int[] b = collisionBoxes[collisionIndex++ & (collisionBoxes.length - 1)];
                b[0] = data[++pos];
                b[1] = data[++pos];
                b[2] = data[++pos];
                b[3] = data[++pos];
                return b;
            }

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
        // Null entries are skipped, but the array itself must not be null.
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
        // With divisor -1, 407 gets divisor 100 and draws 4, 0 and 7, and 0 draws a single 0; a
        // fixed divisor of 10 clamps 407 to 99. The width adds box 0's width once per digit, and a
        // null Graphics only measures.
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

            if (g != null) {
                spriteObj.draw(g, offsetX, positionY);
            }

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

        // Draws the stage list as rows offsetY apart (sprite height plus 10), scrolled so the
        // selected or animated stage sits mid-screen, over the weather background, the central
        // track and, in the moving states, the cursor.
        int width = DataStore.getScreenWidth();
        int height = DataStore.getScreenHeight();
        
        // base offset of each row
        Sprite spr = boltSprites[0];
        int offsetY = spr.getHeight() + 10;

        int delta = (int) System.currentTimeMillis() - smTimeStamp;
        // distance covered by the current move
        int v = 0;
        int total = currentStage;

        if (smGameState == 10) {
            total = goalCount;

            // ease-in movement over 3000
            int t = Math.min(delta, 3000);
            // After 1500 ms the eased time is 1500 * 1500 / 3000 = 750, a quarter of the 3000 ms
            // move, so v is a quarter row.
            delta = t * t / 3000;

            v = offsetY * delta / 3000;
        }

        // move proportional to the distance between the positions
        if (smGameState == 8) {
            total = cursorIndex;

            // The scroll spans every row between the two stages: three rows apart moves three row
            // heights within 2000 ms.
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
            offset = height - DataStore.getBorderHeight() - (spr.getHeight() - spr.getAnchorY());
            if (smGameState == 10) {
                offset -= ((offset - sep) * delta) / 3000;
            }
            

        }

        int proX = totalLevel - offset;

        // State 30 adds a cubic ease from def rows above back to the stage; with p0 equal to p1
        // the jump is 0 at the start and exactly def when vM reaches r.
        if (smGameState == 30) {
            // duration of the move
            int r = 10000 * (1 + goalCount) / 30;

            int vM = Math.min(delta, r);

            int def = offsetY * total;
            int p0 = def;
            int p1 = def;

            // cubic curve between the two positions
            int t2 = vM * vM / r;
            int t3 = t2 * vM / r;

            int jump = (p0 * vM + (4 * p0 - p1) * t2 + (-3 * p0 + p1) * t3 >> 1) / r;

            proX = (proX - def) + jump;
        }

        // total number of bands of the background
        int rangeCount = 0;

        for (int pos = 0; pos < 10; pos++) {
            rangeCount += WeatherEffects.bandHeights[pos];
        }

        // The background scrolls in proportion to proX over the total of the first ten band
        // heights.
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
            // Every row is passed and drawRobotRow skips those off-screen; the stage numbers shown
            // are index plus one.
            int posY = posX + 1;

            drawRobotRow(g, smOpponentRobotData[posX], posY, posY * offsetY - proX, posX);
        }
    }

    /**
     * Returns true if the two rectangles overlap.
     */
    public static final boolean rectangleCollision(int xR0, int yR0, int wR0, int hR0, int xR1, int yR1, int wR1, int hR1) {
        // Edges that only touch do not count: spans 0 to 10 and 10 to 20 give false.
        if ((yR0 + hR0) > yR1 && yR0 < (yR1 + hR1) && (xR0 + wR0) > xR1 && xR0 < (xR1 + wR1)) {
            return true;
        }
        return false;
    }

    // returns false when the row lies outside the visible screen area
    private static final boolean drawRobotRow(Graphics g, int[] rowData, int depth, int posY, int index) {
        // Draws one stage row: a base sprite by group (0 all goals done, 6 locked, 3 otherwise)
        // with its frame from column 8, the items centred, one marker per box (beaten, then goal
        // bits 2, 4 and 1), the stage number, and the cursor with arrows on the selected row.
        int borderR;
        int borderL;
        int itemWidth;
        int[] box;
        final int posX = DataStore.getScreenWidth() >> 1;
        int inside = 0;
        int groupIndx;
        Sprite base;

        if (index == currentStage && smGameState != 8 && smGameState != 10) {
            inside = 1;
        }
        groupIndx = 3;
        if (index < (goalCount - 1)) {
            groupIndx = 6;
        }
        if (getAllGoalsStatus(index)) {
            groupIndx = 0; // all goals reached
        }
        base = boltSprites[groupIndx + 0];

        if (!rectangleCollision(0, 0, 1, DataStore.getScreenHeight(), 0, (int) (posY - base.getAnchorY()), 1, base.getHeight())) {
            return false;
        }
        if (inside != 0) {
            boltSprites[12].draw(g, posX, posY);
        }
        // The frame is (column 8 - 100) / 100 clamped at 0, so 350 gives frame 2; frames past the
        // sprite's count leave the frame unchanged.
        borderR = (rowData[8] - 100) / 100;
        if (borderR < 0) {
            borderR = 0;
        }
        if (borderR < base.getFrameCount()) {
            base.setFrame(borderR);
        }
        base.draw(g, posX, posY);
        itemWidth = effects[0].getWidth();
        borderL = rowData[14];
        if (inside != 0) {
            borderL += 1;
        }
        // Items are centred on posX: three items 10 px wide sit at -10, 0 and +10. The selected
        // row inserts the player's icon at slot 1 and shifts the later items along.
        for (int i = 0; i < borderL; i++) {
            if (i == 1 && inside != 0) {
                effects[20].setFrame(getPlayerRobotGraphicsSet());
                borderR = 20;
            } else {
                if (inside != 0 && i > 1) {
                    borderR = frameIndexTable[index][i - 1];
                } else {
                    borderR = frameIndexTable[index][i];
                }
                if (groupIndx == 0) {
                    borderR = 21;
                }
            }
            effects[borderR].draw(g,
                // keep items centered
                    (posX + (i * itemWidth) - ((borderL - 1) * itemWidth >> 1)), posY);
        }

        if (goalCount <= index) {
            box = getCollisionBox(base, 0);
            boltSprites[groupIndx + 1].draw(g, posX + box[0], posY + box[1]);
        } else {
            box = getCollisionBox(base, 0);
            boltSprites[groupIndx + 2].draw(g, posX + box[0], posY + box[1]);
        }

        if (getGoalStatus(2, index)) {
            box = getCollisionBox(base, 1);
            boltSprites[groupIndx + 1].draw(g, posX + box[0], posY + box[1]);
        } else {
            box = getCollisionBox(base, 1);
            boltSprites[groupIndx + 2].draw(g, posX + box[0], posY + box[1]);
        }
        if (getGoalStatus(4, index)) {
            box = getCollisionBox(base, 2);
            boltSprites[groupIndx + 1].draw(g, posX + box[0], posY + box[1]);
        } else {
            box = getCollisionBox(base, 2);
            boltSprites[groupIndx + 2].draw(g, posX + box[0], posY + box[1]);
        }
        if (getGoalStatus(1, index)) {
            box = getCollisionBox(base, 3);
            boltSprites[groupIndx + 1].draw(g, posX + box[0], posY + box[1]);
        } else {
            box = getCollisionBox(base, 3);
            boltSprites[groupIndx + 2].draw(g, posX + box[0], posY + box[1]);
        }

        box = getCollisionBox(base, 4);
        base = boltSprites[9];
        // measure first (null graphics), then draw centered
        borderL = drawGraphicalNumbers(null, depth, -1, -1, -1, base, false);
        drawGraphicalNumbers(g, depth, -1, posX - (borderL >> 1), posY + box[1], base, false);

        if (inside != 0) {
            boltSprites[11].setFrame(2);
            boltSprites[11].draw(g, posX, posY);
            boltSprites[13].draw(g, posX, posY);

            for (int i = 0; i < 4; i++) {
                box = getCollisionBox(boltSprites[11], i);
                // Cursor boxes 0 and 2 show the back arrow and boxes 1 and 3 the forward arrow,
                // each only when that move is possible.
                if (i % 2 == 0 && canRetreat) {
                    boltSprites[14].draw(g, posX + box[0], posY + box[1]);
                } else if (i % 2 != 0 && canAdvance) {
                    boltSprites[15].draw(g, posX + box[0], posY + box[1]);
                }
            }
        }
        return true;
    }

    public static final void readDaVinciShapes(Sprite sprite) {
        // no-op
    }

    /*********************************
    Stats / Achievement
    *********************************/
    public static final int getFinalDistance() {
        // Engine distance divided by 10, the unit shown, submitted and compared with the marks.
        return Assets.getDistance() / 10;
    }

    /**
     * Chosen from the sum of the four stats: 80, 150, 240 and 350 start sets 1 to 4, so 20 + 30 +
     * 40 + 50 = 140 is set 1.
     */
    public static final int getPlayerRobotGraphicsSet() {
        int total;
        total = smPlayerRobotData[0] + smPlayerRobotData[1] + smPlayerRobotData[2] + smPlayerRobotData[3];
        if (total >= 350) {
            return 4;
        }
        if (total >= 240) {
            return 3;
        }
        if (total >= 150) {
            return 2;
        }
        if (total >= 80) {
            return 1;
        }

        return 0;
    }

    /**
     * Goal bits are ORed into column 16 of the stage row and saved with the robot data.
     */
    public final static void setGoalStatus(int goal, int index) {
        smOpponentRobotData[index][16] |= goal;
    }

    public final static boolean getGoalStatus(int goal, int index) {
        if ((smOpponentRobotData[index][16] & goal) != 0) {
            return true;
        }
        return false;
    }

    public final static boolean getAllGoalsStatus(int index) {
        if ((smOpponentRobotData[index][16] & 1) != 0 && (smOpponentRobotData[index][16] & 2) != 0
                && (smOpponentRobotData[index][16] & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * maxX is the text width and minX the box width. Text that fits is not scrolled; otherwise the
     * offset moves one pixel per 40 ms and bounces between -25 and the overflow plus 25, so a 150
     * px label in a 100 px box travels from -25 to 75.
     */
    public static void updateHorizontalScrolling(int pauseT, int maxX, int minX) {
        int range;
        range = maxX - minX;
        if (range <= 0) {
            labelOffset = 0;
            return;
        }
        range += 25;
        pauseTimer -= pauseT; // consume elapsed time
        while (pauseTimer < 0) { // allow more than once
            if (fadeTimer == 1) {
                labelOffset += 1;
            } else {
                labelOffset -= 1;
            }
            if (labelOffset > range) {
                labelOffset = range;
                fadeTimer = 0;
            } else if (labelOffset < -25) {
                labelOffset = -25;
                fadeTimer = 1;
            }
            pauseTimer += 40;
        }
    }

    /*********************************
    Stage navigation
    *********************************/
    private static void clampStageBack() {
        // Moves back only from a beaten stage: down past beaten stages whose goals are all done,
        // stopping at one with goals left or at goalCount - 1. With goalCount 25, from stage 27
        // where 26 is fully done and 25 is not, the stage becomes 25.
        int key;
        key = currentStage;
        if (currentStage >= goalCount && currentStage > 0) {
            key--;
            while (key >= goalCount && key > 0) {
                if (!getAllGoalsStatus(key)) {
                    break;
                }
                key--;
            }
        }
        currentStage = key;
    }

    private static boolean canRetreatStage() {
        int key;
        key = currentStage;
        if (currentStage >= goalCount && currentStage > 0) {
            key--;
            while (key >= goalCount && key > 0) {
                if (!getAllGoalsStatus(key)) {
                    break;
                }
                key--;
            }
        }
        if (currentStage != key) {
            return true;
        }
        return false;
    }

    private static void advanceStageIndex() {
        int maxVal;
        int key;
        key = currentStage;
        // iterate till max allowed or key
        maxVal = 29;
        if (currentStage < maxVal) {
            key++;
            while (key < maxVal) {
                if (!getAllGoalsStatus(key)) {
                    break;
                }
                key++;
            }
        }

        // assign new index if allowed
        if (key < maxVal && !getAllGoalsStatus(key)) {
            currentStage = key;
        }
    }

    private static boolean canAdvanceStage() {
        int maxVal;
        int key;
        key = currentStage;
        // iterate till max allowed or key
        maxVal = 29;
        if (currentStage < maxVal) {
            key++;
            while (key < maxVal) {
                if (!getAllGoalsStatus(key)) {
                    break;
                }
                key++;
            }
        }

        if (key < maxVal && !getAllGoalsStatus(key)) {
            return true;
        }
        return false;
    }

    /*********************************
    Achievement driver
    *********************************/
    public final static boolean checkSpecificAchievement(int counter) {
        boolean condition;
        int target;

        condition = false;

        // check if achievement already unlocked
        if (achievementProgress[counter] > 0) {
            return false;
        }
        target = achievementData[counter][1];

        switch (achievementData[counter][0]) {
            case 0:
                condition = achievementStats[2] >= target;
                break;
            case 1:
                condition = goalCount == 0;
                break;
            case 2:
                condition = achievementStats[8] >= target;
                break;
            case 3:
                condition = getPlayerRobotGraphicsSet() == target;
                break;
            case 4:
                // Needs state 41, and compares target against playerCount minus one.
                condition = (smGameState == 41) && (playerCount - 1 == target);
                break;
            case 5:
                // achievementStats[1] is counted in units of 1024. For example, 2048 gives 2.
                // getAchievementScore uses the same scale, and cases 7 and 8 divide by 10 in both
                // places.
                condition = (achievementStats[1] / 1024) >= target;
                break;
            case 6:
                condition = achievementStats[0] >= target;
                break;
            case 7:
                condition = achievementStats[6] / 10 >= target;
                break;
            case 8:
                condition = achievementStats[5] / 10 >= target;
                break;
            case 9:
                condition = achievementStats[4] >= target;
                break;
            case 10:
                condition = achievementStats[3] >= target;
                break;
            case 11:
                condition = selfDestructed && (timeBeforeSelfDestruct <= target);
                break;
            case 12:
                condition = achievementStats[7] >= target;
                break;
            case 13:
                condition = smPlayerRobotData[target] >= 100;
                break;
            default:
                break;
        }
        if (condition) {
            achievementProgress[counter] = 1;
            if (achievementData[counter][0] == 13 || achievementData[counter][0] == 3
                    || achievementData[counter][0] == 4
                    || achievementData[counter][0] == 2
                    || achievementData[counter][0] == 1
                    || achievementData[counter][0] == 0
                    || achievementData[counter][0] == 12
            ) {
                achievementProgress[counter] = 2;
            }
            return condition;
        }
        return false;
    }

    /** Checks the achievements of the given type (-1 for all); returns the last one unlocked, or -1. */
    public final static int checkAchievementsPerType(int achType) {
        int item;

        item = -1;
        for (int i = 0; i < achievementData.length; i++) {
            if ((achievementData[i][0] == achType || achType == -1) && checkSpecificAchievement(i)) {
                item = i;
            }
        }
        return item;
    }

    /** Returns the first achievement from the given index on whose progress is 2, or -1. */
    public final static int getNextUnawardedAchievement(int item) {

        for (int i = item; i < achievementData.length; i++) {
            if (achievementProgress[i] == 2) {
                return i;
            }
        }
        return -1;
    }

    public final static int currentAchievementPoints() {

        int points;
        points = 0;
        for (int i = 0; i < achievementData.length; i++) {
            if (achievementProgress[i] > 0) {
                points += achievementData[i][6];
            }
        }
        return points;
    }

    // -1 = no counter
    public final static int getAchievementScore(int value) {
        int out;

        out = -1;
        switch (achievementData[value][0]) {
            case 0:
                out = achievementStats[2];
                break;
            case 2:
                out = achievementStats[8];
                break;
            case 5:
                out = achievementStats[1] / 1024;
                break;
            case 6:
                out = achievementStats[0];
                break;
            case 7:
                out = achievementStats[6] / 10;
                break;
            case 8:
                out = achievementStats[5] / 10;
                break;
            case 9:
                out = achievementStats[4];
                break;
            case 10:
                out = achievementStats[3];
                break;
            case 12:
                if (achievementData[value][1] != 116) {
                    out = achievementStats[7];
                }
                break;
        }
        return out;
    }
}
