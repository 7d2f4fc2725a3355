import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class DCBolt extends DChocMIDlet {

    /**
     * The cast keeps only the low 32 bits of the millisecond clock.
     */
    private static int startTime = (int) System.currentTimeMillis();
    private static Hashtable animationCache = new Hashtable();
    private static Vector eventQueue = new Vector();
    private static Hashtable imageCache = new Hashtable();
    private static Vector eventQueue2 = new Vector();

    private static Sprite[] gameSprites;
    public static int smKeysAndEvents;

    private static String scoreTemplate;
    private static int cheatCode;
    private static boolean assetsPrepared;
    private static boolean frameTimerActive;
    private static boolean needsRedraw = false;
    public static long accumulatedTime;
    public static byte[] ghostData;
    private static int collisionIndex;
    private static int[][] collisionBoxes = new int[8][4];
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
    private static boolean[] achievementFlags = new boolean[200];
    private static boolean[] eventFlags = new boolean[4];
    private static boolean bonusRound;
    private static final int[][] spawnTable = new int[][]{
        {61, 30}, {137, 11}, {139, 31}, {140, 32}, {67, 32}, {-1, 40}, {-1, 113},
        {71, 9}, {72, 9}, {74, 113}, {75, 30}, {141, 32}, {138, 9}, {134, 12}, {135, 12}, {136, 12}, {84, 12}};
    private static int[] achievementStats = new int[9];
    private static boolean achievementFlag;
    private static int achievementCounter;
    private static int bonusPoints;
    private static int energyUnits;
    private static Sprite[] achievementSprites;
    private static Sprite currentMenu;
    private static Sprite currentIcon;
    private static int achievementIndex;
    private static int pendingAchievementState = -2;
    private static int previousGameState = -2;
    private static int achievementIndex2;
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
    private static int[] achievementProgress;
    private static boolean endGameFlag;
    private static Sprite[] boltSprites;
    private static int[][] frameIndexTable;
    private static Sprite[] effects;
    private static Sprite[] gameSprites2;
    private static Sprite[] backgroundSprites;
    private static Sprite[] altSprites;
    private static int animProgress;
    private static int animDuration;
    private static int[] animVars;
    private static boolean[] powerUpsActive;
    private static String currentLabel;
    private static Sprite[] hudElements;
    private static int idleTimer;
    private static int[][] counters;
    private static String[] messageLines;
    private static int[][] goalThresholds;
    private static int pauseTimer;
    private static int fadeTimer;
    private static int labelOffset;
    public static int smNextGameState;
    public static int smGameState;
    private static int playerIndex;
    private static int requestedState;
    public static boolean smFreeTrialMode;
    public static long smCurrentTime;
    public static long smPrevTime;
    public static int smRealDeltaTime;
    public static int smTimeStamp;
    private static int frameCounter2;
    private static Menu[] gameMenus;
    private static byte[] menuStates;
    public static byte[] smMenuSelection;
    private static Hashtable loadedResources;
    public static Sprite[] smTuningScreenBackground;
    private static Image[] backgroundImages;
    private static Image backgroundImage;
    public static final int VAR_CURRENT_GAME_MODE = 10;
    public static int[] smVar;
    public static int[] smQuickGamePlayerScore;
    private static Font2 headerText;
    private static Font2 bodyText;
    private static Font2 font;
    private static Font2 fontRenderer;
    private static int playerIndex2;
    private static MenuScreen menuScreen;
    private static DialogScreen dialogScreen;
    public static int smCurrentSong;
    public static int[][] smOpponentRobotData;
    public static int[] smPlayerRobotData;
    private static int goalCount;
    private static int currentStage;
    private static int cursorIndex;
    public static int smTextboxTimer;
    public static int smTextboxClosedTime;
    public static Menu smTextboxMenu;
    public static String[] smTextboxParams;
    public static Sprite smTextboxGraphicalItem;
    public static final int TEXT_BOX_WIDTH = 0;
    public static final int TEXT_BOX_HEIGHT = 1;
    public static final int TEXT_BOX_TEXT1 = 2;
    public static final int TEXT_BOX_TEXT2 = 3;
    public static int[] smTextboxVar = new int[4];
    /**
     * Starting at 101 means no load is in progress at startup.
     */
    public static int smLoadingProgress = 101;
    private static int finalDistance;
    private static boolean keyHeld;
    private static int levelCounter;
    public static int sharedValue;
    private int introStep = 0;
    private int introTimer = 0;
    private Image[] logos = new Image[3];
    public static Hashtable sharedTable;
    private static boolean activeFlag;
    private static boolean readyFlag;

    static {
        // Sums the last column of achievementData. With the rows shown, the total is 1000.
        for (int idx = 0; idx < achievementData.length; idx++) {
            maxAchievementPoints += achievementData[idx][6];
        }
        // One progress slot per achievementData row, so adding a row sizes this automatically.
        achievementProgress = new int[achievementData.length];
        frameIndexTable = new int[29][4];
        animVars = new int[12];
        powerUpsActive = new boolean[7];
        counters = new int[5][4];
        // These arrays are indexed by game-state number, so every state used as an index must stay
        // below 200.
        gameMenus = new Menu[200];
        menuStates = new byte[200];
        smMenuSelection = new byte[200];
        smVar = new int[13];
        smQuickGamePlayerScore = new int[4];
        smCurrentSong = -1;
        smPlayerRobotData = new int[17];
    }

    public static void handleCheatKey(int keyCode) {
        // each digit key is shifted into the code as one hex nibble
        cheatCode = keyCode - 48 & 0xf | cheatCode << 4;
        // An int keeps only the last eight nibbles, so only the last eight digit presses take part
        // in the match.
        if (cheatCode == 641164343) {
            assetsPrepared = true;
            changeGameState(99);
        }
        // Nothing in this class clears assetsPrepared, so once set, these extra keys stay active
        // for the rest of the run.
        if (assetsPrepared) {
            int key;
            if ((key = Toolkit.toKeyChar(keyCode)) == 49 && smGameState != 125) {
                // This is the same 0x400 bit that app event 0 and type-3 code 9 set.
                smKeysAndEvents |= 0x400;
            }
            if (!eventFlags[0] && key == 51) {
                eventFlags[0] = true;
                goalCount = 1;
            }
            if (smGameState == 12 && key == 55) {
                endGameFlag = true;
            }
            if (smGameState == 31 && key == 57) {
                achievementStats[7] += 4;
                animVars[5] = 4;
                animVars[6] = 4;
            }
        }
    }

    private static int submitScore(int score) {
        int result = 20;
        // The default of 20 means "not submitted". Submission is skipped after the cheat or in
        // free trial, and only a result of 1 stores the ghost record.
        if (!assetsPrepared && !smFreeTrialMode) {
            result = menuScreen.submit(0, new int[]{score}, null);
        }
        if (result == 1) {
            ghostData = Race.getGhostData();
            if (ghostData != null) {
                Toolkit.saveRecord("ghost", ghostData, 1);
            }
        }
        return result;
    }

    /**
     * Advances the loading of the next game state by one step; returns true
     * while loading is still in progress.
     */
    private static boolean updateLoading() {
        // Progress runs 0, 5, ..., 100 in steps of 5, so a full load takes 21 calls. The value 101
        // means idle. Each loader is handed the current step and must do only that step's share of
        // the work.
        if (smLoadingProgress < 101) {
            switch (smNextGameState) {
                case 10:
                case 30:
                    loadSetupResources();
                    break;
                case 12:
                case 76:
                    loadResources(1);
                    break;
                case 21:
                    loadSummaryResources();
                    break;
                case 29:
                    if (SceneLoader.isDone()) {
                        smLoadingProgress = 101;
                    } else {
                        SceneLoader.loadScene(smLoadingProgress);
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
                    if (SceneLoader.isDone()) {
                        smLoadingProgress = 101;
                    } else {
                        SceneLoader.loadSequence(smLoadingProgress);
                    }
                    break;
                case 113:
                    // Scene state and the game-mode variables are reset only at the start of a
                    // main-menu load.
                    if (smLoadingProgress == 0) {
                        SceneLoader.reset();
                        smVar[12] = 0;
                        smVar[VAR_CURRENT_GAME_MODE] = 0;
                    }
                    Background.load(smLoadingProgress);
                    Race.loadTrack(smLoadingProgress);
                    Race.loadObjects(smLoadingProgress);
                    break;
                // States with nothing to load finish in a single call.
                default:
                    smLoadingProgress = 101;
                    break;
            }
            // Sound is stopped and the loading jingle started only once per load, on step 0. The
            // jingle is skipped in state 1.
            if (smLoadingProgress == 0) {
                if (smCurrentSong != -1) {
                    Toolkit.stopSound();
                    smCurrentSong = -1;
                }
                if (smGameState != 1) {
                    Toolkit.playSound(9, 0);
                }
            }
            // This also runs after a branch has set 101, giving 106. That still ends loading,
            // since only values below 101 count as in progress.
            smLoadingProgress += 5;
        }
        return smLoadingProgress < 101;
    }

    public static void loadResources(int mode) {
        Background.load(smLoadingProgress);
        if (!Race.isLoaded()) {
            loadCommonResources(smLoadingProgress);
            loadModeResources(mode, smLoadingProgress);
            loadImages(new int[]{124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 145, 94, 95, 96, 97, 98, 99, 100, 101,
                    102}, smLoadingProgress);
            // These animations load only on the final step, after the shared images above are in.
            if (mode == 2 && smLoadingProgress == 100) {
                loadAnimation(327823);
                loadAnimation(327812);
                loadAnimation(327821);
                loadAnimation(327806);
            }
        } else {
            smLoadingProgress = 101;
        }
        // This is reached on the last step (100), or at once with 101 when the race is already
        // loaded, so the view is always reset either way.
        if (smLoadingProgress >= 100) {
            if (mode == 1) {
                int target = smOpponentRobotData[currentStage][6] / 10;
                int screenWidth = Toolkit.getScreenWidth();
                int span = screenWidth - hudElements[4].getX() + (hudElements[4].getWidth() >> 1);
                // idleTimer scales the opponent value by screen width over span. For example, with
                // width 240, a HUD element at x 200 that is 20 wide, and a target of 30: span =
                // 240 - 200 + 10 = 50, so idleTimer = 30 * 240 / 50 = 144.
                idleTimer = target * Toolkit.getScreenWidth() / span;
            }
            Background.setView(0, 0, 0, 0);
        }
    }

    public final void pointerEventOccurred(int type, int x, int y) {
    }

    public final void keyEventOccurred(int keyCode, int type) {
        int keyVal = 0;
        int key;
        if (type == 0) {
            DCBolt.handleCheatKey(keyCode);
        }
        if (type == 2) {
            return;
        }
        key = Toolkit.toKeyChar(keyCode);
        // keys are the characters '2', '4', '5', '6' and '8'
        if (type == 0) {
            switch (key) {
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
            // A press sets two bits per key, for example '2' sets 20 (4 | 16) and '4' sets 65 (1 |
            // 64). Release clears only the lower bit (4, 1, 2 or 8), so the higher bit stays set
            // after the key is let go.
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
            // Type 3 events are matched on the raw keyCode, not on the key character.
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
                    Toolkit.stopSound();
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
        // While a state change is pending (anything other than -2), key events still update
        // smKeysAndEvents but are not routed to any screen.
        if (smNextGameState != -2) {
            return;
        }
        switch (smGameState) {
            case 4:
                menuScreen.keyEvent(keyCode, type);
                break;
            // State 5 falls through to the dialog screen unless popup 5 is open, in which case the
            // key is dropped.
            case 5:
                if (Toolkit.getPopup(5) != null) {
                    return;
                }
            case 6:
                dialogScreen.keyEvent(keyCode, type);
                break;
            default:
                Menu menu;
                // gameMenus is indexed by smGameState, so smGameState must be within 0..199 when
                // this branch runs.
                if ((menu = gameMenus[smGameState]) != null) {
                    menu.keyEvent(keyCode, type);
                } else if (smTextboxMenu != null) {
                    smTextboxMenu.keyEvent(keyCode, type);
                }
                break;
        }
    }

    private static final void initControllers() {
        menuScreen = Toolkit.getMenuScreen();
        dialogScreen = Toolkit.getDialogScreen();
        // Free trial is decided once, from the dialog screen state, when the controllers are set
        // up.
        smFreeTrialMode = (dialogScreen.getState() == 4);
    }

    public final void appEventOccurred(int event) {
        if (event == 2) {
            changeGameState(-1);

            // Only logos not yet loaded are created, so repeated event 2 calls do not reload
            // images.
            for (int i = 0; i < logos.length; i++) {
                if (logos[i] == null) {
                    logos[i] = CreatImage("logo" + i);
                }
            }

        } else if (event == 0) {
            Menu.keyTimer = 0;
            smKeysAndEvents |= 0x400;
        } else if (event == 1) {
            Menu.keyTimer = 0;
        } else if (event == 5) {
            changeGameState(6);
            // Stores 113, the GS_MENU_MAIN value, alongside the switch to state 6.
            smVar[6] = 113;
        }
    }

    public static final void resetGameTimer() {
        // Any exception is swallowed. If resetClock throws, smPrevTime keeps its old value.
        try {
            getInstance().resetClock();
            smPrevTime = System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    public final String[][] getHighscoreTables() {
        return new String[][]{{Toolkit.getString(11)}};
    }

    public final String getFormattedScore(int scoreReason, int scoreCorrectFlag, int score) {
        // The reason and flag arguments are ignored; only the score fills the template.
        return Toolkit.formatString(scoreTemplate, new String[]{Integer.toString(score)});
    }
}
