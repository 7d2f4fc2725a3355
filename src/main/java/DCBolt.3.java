import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class DCBolt extends DChocMIDlet {
    private static int startTime = (int)System.currentTimeMillis();
    private static Vector eventQueue = new Vector();
    private static Hashtable imageCache = new Hashtable();
    private static Vector ridsToLoad = new Vector();
    public static int smKeysAndEvents;
    private static String menuText;
    private static boolean assetsPrepared;
    private static boolean frameTimerActive;
    public static byte[] ghostData;
    private static int[] achievementStats = new int[9];
    private static boolean achievementFlag;
    private static int achievementCounter;
    private static int bonusPoints;
    private static int energyUnits;
    private static Sprite[] achievementFrameSprites;
    private static Sprite lockedIcon;
    private static Sprite currentIcon;
    private static int achievementIndex;
    private static int pendingAchievementState = -2;
    private static int previousGameState = -2;
    private static int selectedAchievement;
    private static int maxAchievementPoints;
    private static int[] achievementProgress;
    private static boolean endGameFlag;
    private static Sprite[] boltSprites;
    private static Sprite[] effects;
    private static Sprite[] gameSprites2;
    private static Sprite[] backgroundSprites;
    private static Sprite[] altSprites;
    private static int[] animVars;
    private static boolean[] powerUpsActive;
    private static Sprite[] hudElements;
    private static int idleTimer;
    private static int[][] counters;
    private static String[] messageLines;
    private static int[][] goalThresholds;
    private static int pauseTimer;
    public static int smNextGameState;
    public static int smGameState;
    private static int playerIndex;
    public static boolean smFreeTrialMode;
    private static Menu[] gameMenus;
    private static byte[] menuStates;
    public static byte[] smMenuSelection;
    private static Image[] backgroundImages;
    private static Image backgroundImage;
    public static int[] smVar;
    private static Font2 font;
    private static Font2 fontRenderer;
    private static MenuScreen menuScreen;
    private static DialogScreen dialogScreen;
    public static int[][] smOpponentRobotData;
    public static int[] smPlayerRobotData;
    private static int goalCount;
    private static int currentStage;
    public static int smLoadingProgress;

    public static void buildMenuSprites(int state, int progress) {
        int[] gameElements;
        if (state == 1) {
            gameElements = new int[]{262259, 262252, 262270, 262266, 262254, 327746,
                327757, 327760, 327769, 327769, 327769, 327776, 327776, 327776, 327763, 327766, 327755, 262228};
        } else {
            gameElements = new int[]{262259, 262252, 262270, 262266, 262268, 262256, 327798, 327787, 327782};
        }

        if (hudElements == null || hudElements.length != gameElements.length) {
            hudElements = new Sprite[gameElements.length];
        }
        // Only the first length*progress/100 entries are loaded, so repeated calls with rising
        // progress spread the loading over several frames. With 18 entries at progress 50, 9 are
        // loaded. Slots that are already filled are kept.
        for (int i = 0; i < gameElements.length * progress / 100; i++) {
            if (hudElements[i] == null) {
                hudElements[i] = new Sprite(Sprite.loadFrames(gameElements[i]), true);
            }
        }

        if (progress == 100) {
            hudElements[0].setAnimation(0, -1, true);
            hudElements[1].setAnimation(0, 1, true);
            hudElements[2].setAnimation(0, 1, true);

            if (state == 3) {
                goalThresholds = new int[][]{{150, 700, 1400, 2000, 3000, 4000, 5500, 7000, 9000},
                    {94, 95, 96, 97, 98, 99, 100, 101, 102}};
                idleTimer = 1500;
                // This must be positive, since it is the divisor below.
                int availableWidth = DataStore.getScreenWidth() - hudElements[4].getX() - hudElements[4].getWidth();
                // Each threshold at or above the running value replaces it, scaled by screen width
                // over available width. With a screen of 240 and an available width of 200, 150,
                // 700 and 1400 are skipped. 2000 gives 2400, 3000 gives 3600, 4000 gives 4800,
                // 5500 gives 6600, 7000 gives 8400 and 9000 gives 10800.
                for (int i = 0; i < goalThresholds[0].length; i++) {
                    int roundedValue = goalThresholds[0][i];
                    if (roundedValue < idleTimer) {
                        continue;
                    }
                    idleTimer = roundedValue * DataStore.getScreenWidth() / availableWidth;
                }
            }

            if (state == 1) {
                updateGoalSprites();
            }
        }

    }

    /**
     * This needs the 18-entry set built for state 1. Slots 10, 8 and 9 show goals 4, 2 and 1:
     * frame 5 once the goal is met, frame 0 otherwise.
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

    private static final void applyStateChange(int progress) {

        // A new state's first pass, at progress 0, stops the frame timer. Later passes only feed
        // progress to the loaders.
        if (progress == 0) {
            skipTimer();
            frameTimerActive = false;
        }
        WeatherEffects.buildObjects(progress);
        WeatherEffects.loadSprites(progress);
        Assets.loadResources(progress);
    }

    private static void startBonusBattle() {
        int scoreMin = smOpponentRobotData[28][7];
        int scoreMax = smOpponentRobotData[28][8];
        int energyMax = smOpponentRobotData[28][9];
        int bombs = smOpponentRobotData[28][15];
        // Bonus battles read opponent row 28 and pass 2, where tournaments pass 1 and rescues pass
        // 3. Game values are not reset first.
        Assets.startGame(smPlayerRobotData[2], smPlayerRobotData[0], smPlayerRobotData[1], smPlayerRobotData[3], -1, scoreMin, scoreMax, energyMax, -1, 0, bombs, 2, getPlayerRobotGraphicsSet());
    }

    private static void startRescueBattle() {
        freeResources();
        resetGameValues();
        // Rescue battles read opponent row 24.
        int gameIndex = 24;

        // The ghost is loaded before startGame.
        Assets.loadGhost(ghostData);

        Assets.startGame(
            smPlayerRobotData[2], smPlayerRobotData[0], smPlayerRobotData[1], smPlayerRobotData[3],
            -1, smOpponentRobotData[gameIndex][7], smOpponentRobotData[gameIndex][8], smOpponentRobotData[gameIndex][9],
            -1, 0, smOpponentRobotData[gameIndex][15], 3, getPlayerRobotGraphicsSet());
    }

    public static void initTournamentGame() {
        // Old resources are freed and per-game values reset before startGame builds the new game.
        freeResources();
        endGameFlag = false;
        resetGameValues();

        Assets.startGame(
            smPlayerRobotData[2], smPlayerRobotData[0], smPlayerRobotData[1], smPlayerRobotData[3],
            smOpponentRobotData[currentStage][6], smOpponentRobotData[currentStage][7], smOpponentRobotData[currentStage][8], smOpponentRobotData[currentStage][9],
            smOpponentRobotData[currentStage][13], smOpponentRobotData[currentStage][14], smOpponentRobotData[currentStage][15], 1,
            getPlayerRobotGraphicsSet());
        // The length test tells the 18-entry set from the 9-entry one. updateGoalSprites touches
        // slots up to 13.
        if (Assets.isReady() && hudElements.length > 9) {
            updateGoalSprites();
        }

    }

    private static void processRoundEnd() {
        int pauseDuration;

        if (endGameFlag || frameTimerActive) {
            int rewardBonus = 0;
            // One point is given for a stage below goalCount, plus one for each goal met for the
            // first time. A goal whose status is already set is never rewarded again.
            if (currentStage < goalCount) {
                rewardBonus++;
            }

            // Thresholds sit in columns 12, 10 and 11 of the opponent row, for goals 4, 1 and 2.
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

            // With goalCount 5 and stage 3, this gives goalCount 4 and stage 3. With goalCount 2
            // and stage 1, it gives goalCount 1 and stage 0, which is raised to 1.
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
                if (getAllGoalsStatus(currentStage)) {
                    clampStageBack();
                }
            }

            int i;

            // The first 12 animation values are cleared before the bonus goes into slots 5 and 6,
            // so animVars must hold at least 12.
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

        // This value is the state to enter next, 21 or 60.
        int stateAfterPause = pauseDuration;
        checkAchievementsPerType(-1);
        int nextGameState = stateAfterPause;
        // A pending achievement detours through state 33. The target state and the current state
        // are stored so play can resume afterwards.
        if (getNextUnawardedAchievement(0) > -1) {
            achievementIndex = getNextUnawardedAchievement(0);
            pendingAchievementState = stateAfterPause;
            previousGameState = smGameState;
            nextGameState = 33;
        }
        changeGameState(nextGameState);
    }

    private static void accumulateRoundStats() {

        int boltCount = Assets.getBoltCount();
        int bananasLeft = Assets.getBananasLeft();
        // These locals shadow the static fields. The static totals are reached through DCBolt.
        int bonusPoints = Assets.getBonusPoints();
        int energyUnits = Assets.getEnergyUnits();
        int bombsLeft = Assets.getBombsLeft();
        // A round with bananas left sets the flag. Otherwise the bombs left are added to the
        // counter.
        if (bananasLeft > 0) {
            achievementFlag = true;
        } else {
            achievementCounter += bombsLeft;
        }

        achievementStats[5] += boltCount;
        achievementStats[3] += bananasLeft;
        achievementStats[4] += Assets.getRemainingEnergy();
        achievementStats[0] += bonusPoints;
        achievementStats[1] += energyUnits;
        // Only state 40 adds to the per-session totals, which resetGameValues sets back to zero.
        if (smGameState == 40) {

            achievementStats[6] += boltCount;
            DCBolt.bonusPoints += bonusPoints;
            DCBolt.energyUnits += energyUnits;
        }

        checkAchievementsPerType(-1);
    }

    /**
     * -2 in the two state fields means no achievement detour is pending. The other
     * achievementStats slots are kept across games. counters must be allocated as at least 5 by 4.
     */
    public static void resetGameValues() {
        pendingAchievementState = -2;
        previousGameState = -2;
        achievementFlag = false;
        achievementCounter = 0;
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

    private static final void loadSpriteBatch() {
        int[] effectSprites = new int[]{131172, 131177, 131181, 131183, 131187,
            131189, 131191, 131193, 131196, 131198, 131201, 131205, 131202, 131203, 131204, 131209, 131211, 131210, 131212, 131207, 131161,
            131213};
        int[] planeSprites = new int[]{131285, 131287, 131287, 131269, 131271,
            131241, 131247, 131259, 131259, 393336, 131256, 131243, 131274, 131278, 131276, 131286};

        // The loops fill from slot 0 upward, so a non-null last slot means every slot is loaded.
        boolean allSpritesLoaded = effects != null
            && effects[effectSprites.length - 1] != null
            && boltSprites != null
            && boltSprites[planeSprites.length - 1] != null;
        if (allSpritesLoaded) {
            if (assetsPrepared == false) {
                reloadRobotData();
            }
            // 101 marks loading as finished, so later calls do nothing but the check above.
            smLoadingProgress = 101;
        } else {
            // Robot data is reloaded on the final pass if it is not yet prepared.
            if (smLoadingProgress == 100 && assetsPrepared == false) {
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
                    effects[i] = new Sprite(Sprite.loadFrames(effectSprites[i]), true);
                }
            }

            WeatherEffects.buildObjects(smLoadingProgress);
        }

    }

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
        // The second set is the next one up, capped at 4: set 2 uses 3, and set 4 uses 4.
        // getPlayerRobotGraphicsSet must return 0 to 4 to index these tables.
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
                gameSprites2[i] = new Sprite(Sprite.loadFrames(monkeyParts[i]), true);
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
            // A power-up flag is cleared for each alt slot covered so far, so powerUpsActive needs
            // at least 7 entries.
            powerUpsActive[i] = false;
        }
    }

    public static final void changeGameState(int nextState) {
        // Progress restarts at 0 so the loaders of the next state begin from their first entry.
        // Keys and events are cleared so input is not carried into the new state.
        smLoadingProgress = 0;
        smNextGameState = nextState;
        DataStore.resetKeys();
        smVar[5] = 2;
        smKeysAndEvents = 0;
        resetTextbox();
    }

    private static final void clearScreenCache() {
        // gameMenus needs at least 200 slots. Menus cleared here are rebuilt on their next entry.
        for (int i = 100; i < 200; i++) {
            gameMenus[i] = null;
        }
        removeCachedImage(131124);
        removeCachedImage(131122);
    }

    public static final void addRidToLoad(int rid) {
        // -1 entries are skipped, so id tables can carry -1 for none. Duplicates are queued again.
        if (rid != -1) {
            ridsToLoad.addElement(new Integer(rid));
        }
    }

    public static final void addRidsToLoad(int[] rids) {
        for (int i = 0; i < rids.length; i++) {
            addRidToLoad(rids[i]);
        }
    }

    private static final void prepareMenu() {
        clearScreenCache();
        // This compares the low byte of the state. Entering 102 from 113 or 115 forgets the stored
        // origin, so it is recorded again.
        if (smNextGameState == 102 && ((byte) smGameState == 113 || (byte) smGameState == 115)) {
            menuStates[smNextGameState] = 0;
        }
        // 0 means no origin has been recorded. The first state that enters a menu is kept.
        if (menuStates[smNextGameState] == 0) {
            menuStates[smNextGameState] = (byte) smGameState;
        }
        int height = getPlayHeight();
        int menuIndex;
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
            // The achievement menu is set up once, but its items are refreshed on every entry,
            // since the selected achievement may change.
            if (gameMenus[menuIndex] == null) {
                gameMenus[menuIndex] = new Menu();
                gameMenus[menuIndex].setup(1, 8, 3);
            }
            if (lockedIcon == null) {
                lockedIcon = loadSpriteObject(393266);
            }
            if (achievementFrameSprites == null || achievementFrameSprites[0] == null || achievementFrameSprites[1] == null) {
                achievementFrameSprites = new Sprite[2];
                achievementFrameSprites[0] = loadSpriteObject(393268);
                achievementFrameSprites[1] = loadSpriteObject(393270);
                achievementFrameSprites[0].setAnimation(0, 1, true);
                achievementFrameSprites[1].setAnimation(0, 1, true);
                achievementFrameSprites[0].setFrame(1);
                achievementFrameSprites[1].setFrame(1);
            }
            // The layout width loses two frame widths.
            int margin = achievementFrameSprites[0].getWidth() << 1;
            String goalText = new StringBuffer().append(DataStore.getText(achievementData[selectedAchievement][3])).append(" (")
                    .append(achievementData[selectedAchievement][6]).append(DataStore.getText(146)).append(")").toString();
            String title = DataStore.formatText(DataStore.getText(achievementData[selectedAchievement][2]),
                    new String[]{Integer.toString(selectedAchievement + 1)});
            int target = achievementData[selectedAchievement][1];
            // Type 11 targets are shown divided by 1000, so 5000 shows as 5.
            if (achievementData[selectedAchievement][0] == 11) {
                target /= 1000;
            }
            String description = DataStore.formatText(goalText, new String[]{Integer.toString(target)});
            String scoreText = new StringBuffer().append(DataStore.getText(142)).append(" ")
                    .append(getAchievementScore(selectedAchievement) >= 0
                            ? Integer.toString(getAchievementScore(selectedAchievement)) : DataStore.getText(143))
                    .toString();
            String pointsText = new StringBuffer().append("( ").append(currentAchievementPoints()).append(" / ")
                    .append(maxAchievementPoints).append(" ").append(DataStore.getText(146)).append(" )").toString();
            if (achievementProgress[selectedAchievement] != 3) {
                description = new StringBuffer().append(description).append(" ").append(scoreText).toString();
            }
            gameMenus[menuIndex].setTitle(title, (Image) null, 1);
            gameMenus[menuIndex].setItem(0, 1, pointsText, (Image[]) null, -1);
            gameMenus[menuIndex].setItem(1, 1, " ", (Image[]) null, -1);
            // unlocked achievements show their own icon
            currentIcon = achievementProgress[selectedAchievement] == 3
                    ? new Sprite(Sprite.loadFrameSet(new int[]{achievementData[selectedAchievement][4]}), true)
                    : lockedIcon;
            gameMenus[menuIndex].setSpriteItem(2, 1, null, currentIcon, -1);
            gameMenus[menuIndex].setItem(3, 1, description, (Image[]) null, -1);
            gameMenus[menuIndex].setSoftKey(5, 1);
            gameMenus[menuIndex].layout(DataStore.getScreenWidth() - margin, height);
        } else if (gameMenus[menuIndex] == null || menuIndex == 115 || menuIndex == 113
                || menuIndex == 114) {
            // Menus 113, 114 and 115 are rebuilt on every entry. The others are built once and
            // kept until clearScreenCache.
            buildMenuScreen();
        }
        // This restores the last selection saved for this menu.
        gameMenus[menuIndex].select(smMenuSelection[menuIndex]);
        smMenuSelection[120] = 0;
        if (smNextGameState == 113) {
            backgroundImages = null;
        }
        Menu.scrollOffset = 0;
    }

    private static void buildMenuScreen() {

        menuText = DataStore.getText(50);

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
                {0, -1, 0, 6, assetsPrepared ? 43 : -1, 131091, 125, -1, 131078, 1003, 12, 131140, 1005, 4, 131091, 1008, 3,
                393384, 1006, 5, 458756, 1010, 33, 131104, 124, 11, 131089, 103, 8, 131100, 114, 13, 131098, 102, 36,
                131080, 116, -1, 131078, -1}, {0, 8, 0, 5, 107, 131132, 1002, 9, 131096, -1, 41, 131136, 101},
                {0, 38, 0, 13, 39, 131140, 1005, 40, 131082, 1007, 107, 131132, 1002, 13, 131098, 102},
                {65536, 36, -1, 5, 52, -1}, {65539, -1, 2, 7, -1, 131122, 108, -1}, {3, -1, 0, -1}, {3, 9, 0, 5},
                {0, 4, 0, 5, 56, 131102, 1011, 57, 131138, 1011, 58, 131138, 1011, 59, 131138, 1011},
                {65539, 68, 2, 7, 69, -1}, {65539, 68, 2, 7, 70, -1}, {65539, 5, 2, 7, 7, -1}};

        Menu menu = new Menu();
        // Only states 100 to 123 are valid here, matching the rows of menuDefs.
        int[] def = menuDefs[index - 100];

        // For example, 65539 splits into style 1 and 3 buttons.
        int TEXT_STYLE = def[0] >> 16;
        int NUM_BUTTONS = def[0] & 0xffff;

        menu.setup(TEXT_STYLE, 15, NUM_BUTTONS);
        menu.setTitle(DataStore.getText(def[1]), (Image) null, 1);
        menu.setSoftKey(def[2], 0);
        menu.setSoftKey(def[3], 1);

        int firstButtonIndex = 4;
        int buttonIndex = 0;

        // Style 1 entries are pairs of text and icon. Other styles use triples of text, icon and
        // action.
        while (firstButtonIndex < def.length) {
            if (TEXT_STYLE == TEXT_STYLE_LEFT) {
                int nameID = def[firstButtonIndex++];
                int iconID = def[firstButtonIndex++];

                // In free-trial mode, entry 52 of menu 116 shows text 51 instead.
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

                    // In menu 113, action 1003 takes its text from the dialog screen. Action 103
                    // takes the menu screen's text and runs as action 4. Text 12 is hidden.
                    if (index == 113) {
                        if (menuMod == 1003) {
                            name = dialogScreen.getLabel();
                        } else if (nameID != 12) {
                            if (menuMod == 103) {
                                name = menuScreen.getLabel();
                                menuMod = 4;
                            } else if (DataStore.getRecord(5) != null && menuMod == 5) {
                            }
                        } else {
                            name = null;
                        }
                    } else if (index == 114 || index == 115) {
                        String[] state = {DataStore.getText(106), DataStore.getText(105)};

                        if (menuMod == 1002) {
                            final int disPos = DataStore.getCurrentValue();
                            // Action 1002 becomes a range item from 0 to 5 holding the current
                            // value. Its name is cleared so it is not added a second time below.
                            menu.setRangeItem(buttonIndex, name, loadCachedSprite(iconID), 0, 5, menuMod);
                            menu.setItemValue(buttonIndex, disPos);
                            name = null;
                        } else if (menuMod == 1007 && !isOverlayState(playerIndex)) {
                            name = null;
                        }
                    }
                }

                if (name != null && name != "") {
                    menu.setSpriteItem(buttonIndex, 0, name, loadCachedSprite(iconID), menuMod);
                }
            }

            buttonIndex++;
        }
        if (index == 113) {
            // Menu 113 leaves room for the background image plus 8 pixels, so backgroundImage must
            // be loaded first.
            height -= backgroundImage.getHeight() + 8;
        } else if (index == 115) {
            // Menu 115 always opens on its first entry.
            smMenuSelection[115] = 0;
        } else if (index == 117) {
            menu.setFonts(font, fontRenderer, fontRenderer);
        }
        menu.layout(DataStore.getScreenWidth(), height);
        gameMenus[index] = menu;
    }

}
