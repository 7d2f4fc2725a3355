import java.util.Hashtable;
import java.util.Vector;

public class DCBolt extends DChocMIDlet {
    private static int startTime = (int) System.currentTimeMillis();
    private static Hashtable animationCache = new Hashtable();
    private static Hashtable imageCache = new Hashtable();
    private static Vector eventQueue2 = new Vector();
    public static int smKeysAndEvents;
    private static boolean assetsPrepared;
    private static boolean frameTimerActive;
    public static long accumulatedTime;
    public static byte[] ghostData;
    /**
     * Indexed here by state numbers such as 42, 61 and 72 to mark screens already shown.
     */
    private static boolean[] achievementFlags = new boolean[200];
    private static boolean[] eventFlags = new boolean[4];
    private static boolean bonusRound;
    /**
     * Rows match states 60 to 76 by smGameState - 60; this method reads only column 1, the state
     * that follows the text box.
     */
    private static final int[][] spawnTable = {{61, 30}, {137, 11}, {139, 31}, {140, 32}, {67, 32}, {-1, 40}, {-1, 113}, {71, 9}, {72, 9}, {74, 113}, {75, 30}, {141, 32}, {138, 9}, {134, 12}, {135, 12}, {136, 12}, {84, 12}};
    private static int[] achievementStats = new int[9];
    private static Sprite[] achievementSprites;
    private static Sprite currentIcon;
    private static int achievementIndex;
    /**
     * -2 marks no pending achievement return, matching smNextGameState's use of -2.
     */
    private static int pendingAchievementState = -2;
    private static int previousGameState = -2;
    private static int achievementIndex2;
    private static int[] achievementProgress;
    private static boolean endGameFlag;
    private static Sprite[] boltSprites;
    private static Sprite[] effects;
    private static Sprite[] gameSprites2;
    private static int animProgress;
    private static int animDuration;
    private static int[] animVars;
    private static boolean[] powerUpsActive;
    private static String currentLabel;
    private static int idleTimer;
    private static int pauseTimer;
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
    public static byte[] smMenuSelection;
    public static Sprite[] smTuningScreenBackground;
    public static int[] smVar;
    private static Font2 bodyText;
    private static MenuScreen menuScreen;
    private static DialogScreen dialogScreen;
    public static int[] smPlayerRobotData;
    private static int goalCount;
    private static int currentStage;
    private static int cursorIndex;
    private static int finalDistance;
    private static boolean keyHeld;
    private static int levelCounter;
    private static boolean audioReady;
    private static boolean hasExtra;

public final void logicUpdate(int delta) {
    if (smGameState < 8 || smGameState >= 100) skipTimer();
    try {Thread.sleep(0L);} catch (Exception ignored) {}
    accumulatedTime += (long)delta;
    // interrupt event: remember the current states and switch to state 115, except on the states listed below
    if ((smKeysAndEvents & 1024) != 0) {
        // A pending transition takes priority, so an interrupt during a change is judged by the
        // state being entered.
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
        // These two states save through DataStore before taking the interrupt like any other
        // state.
        case 23:
        case 24:
            DataStore.saveState();
            // falls through
        default:
            // The current state and the pending one are kept aside before the switch to 115.
            playerIndex = smGameState;
            requestedState = smNextGameState;
            changeGameState(115);
            break;
        }

        // -1025 is ~1024, so only the interrupt bit is cleared; -17, -33, -65 and -129 below clear
        // bits 16, 32, 64 and 128 the same way.
        smKeysAndEvents &= -1025;
    }

    // -2 means no change is pending. While a change is loading, no state logic runs, and
    // updateLoading returning true keeps it waiting.
    if (smNextGameState != -2) {
        if (updateLoading()) {
            return;
        }

        enterNextGameState();
    } else {
        smCurrentTime = System.currentTimeMillis();
        int elapsed = (int)(smCurrentTime - smPrevTime);
        // Logic runs only once 25 ms have passed, so at most about 40 updates a second; shorter
        // gaps wait and keep building against smPrevTime.
        if (elapsed >= 25) {
            smRealDeltaTime = elapsed;
            // Steps are capped at 200 ms so a long stall cannot jump the game ahead; a 900 ms gap
            // advances only 200 ms, while smRealDeltaTime keeps the full 900.
            int frameDelta = Math.min(smRealDeltaTime, 200);
            smPrevTime = smCurrentTime;
            // Truncating to int keeps only the low 32 bits; the difference still gives the elapsed
            // milliseconds across that wrap as long as smTimeStamp was taken from the same
            // truncated clock.
            int stateTime = (int)smPrevTime - smTimeStamp;
            boolean confirmPressed = (smKeysAndEvents & 256) != 0 || (smKeysAndEvents & 2048) != 0;
            switch(smGameState) {
            case 0:
                loadStateResources();
                break;
            case 1:
                if (stateTime < 3000 && (smKeysAndEvents & 256) == 0) {
                    break;
                }

                changeGameState(90);
                break;
            case 2:
            case 3:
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
                // State 5 waits while record 5 exists; once it is missing, it runs state 6's
                // dialog.
                if (DataStore.loadRecord(5) != null) {
                    break;
                }
                // falls through when record 5 is missing
            case 6: {
                int dialogResult;
                if ((dialogResult = dialogScreen.update(frameDelta)) != 0) {
                    smFreeTrialMode = dialogResult == 4;
                    // Result 3 returns to 113 only while smVar[7] is set; any other result goes to
                    // smVar[6]. smVar[7] is cleared either way.
                    changeGameState(dialogResult == 3 && smVar[7] != 0 ? 113 : smVar[6]);
                    smVar[7] = 0;
                }
                break;
            }
            case 7:
                // Clears the stored records and resets flags, stats and progress to fresh arrays
                // of the same sizes as the field initialisers.
                DataStore.storeRecord("g", null, 0);
                ghostData = null;
                DataStore.storeRecord("ghost", null, 1);
                achievementFlags = new boolean[200];
                eventFlags = new boolean[4];
                achievementStats = new int[9];
                achievementProgress = new int[achievementData.length];
                reloadRobotData();
                changeGameState(113);
                break;
            case 8:
                WeatherEffects.advanceObjects(frameDelta);
                spriteObjectArrayUpdate(boltSprites, frameDelta);
                spriteObjectArrayUpdate(effects, frameDelta);
                if (stateTime >= 2000 || confirmPressed) {
                    changeGameState(9);
                }
                break;
            case 9: {
                boolean stageChanged = false;
                WeatherEffects.advanceObjects(frameDelta);
                spriteObjectArrayUpdate(boltSprites, frameDelta);
                spriteObjectArrayUpdate(effects, frameDelta);
                frameCounter2 += frameDelta;
                frameCounter2 = 0;
                if ((smKeysAndEvents & 16) != 0) {
                    smKeysAndEvents &= -17;
                    // cursorIndex keeps the stage before the move, so a blocked move leaves
                    // stageChanged false.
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
                    audioReady = canRetreatStage();
                    hasExtra = canAdvanceStage();
                }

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
                if (stateTime >= 3000 || confirmPressed) {
                    // Priority order: state 72 once, then 67 at goalCount 19, 68 at 9, the ending
                    // at 0 (69 in the bonus round, else 70), otherwise back to 9.
                    changeGameState(!achievementFlags[72] ? 72 : (goalCount == 19 && !achievementFlags[67] ? 67 : (goalCount == 9 && !achievementFlags[68] ? 68 : (goalCount == 0 ? (bonusRound ? 69 : 70) : 9))));
                }
                break;
            case 11:
                initTournamentGame();
                changeGameState(76);
                break;
            case 12:
            case 40: {
                int engineResult;
                // Result 8 only sets endGameFlag; -1 marks the end of a round, and round status 0
                // is counted in achievementStats[8].
                if ((engineResult = Assets.updateGame(frameDelta, smKeysAndEvents)) == 8) {
                    endGameFlag = true;
                }
                accumulateRoundStats();
                if (engineResult == -1) {
                    if (Assets.getRoundStatus() == 0) {
                        ++achievementStats[8];
                    }

                    if (smGameState == 12) {
                        processRoundEnd();
                    }

                    if (smGameState == 40) {
                        finalDistance = translateKey(getFinalDistance());
                        checkAchievementsPerType(-1);
                        int nextState;
                        // pendingAchievementState is where state 33 returns once no unawarded
                        // achievement is left.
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

                // Result 3 sets eventFlags[1] the first time and eventFlags[2] the second, only in
                // state 12.
                if (engineResult == 3 && !eventFlags[2] && smGameState == 12) {
                    if (!eventFlags[1]) {
                        eventFlags[1] = true;
                    } else if (!eventFlags[2]) {
                        eventFlags[2] = true;
                    }
                }

                updateProgress(frameDelta, engineResult);
                break;
            }
            case 21:
                changeGameState(24);
                break;
            case 22:
                spriteObjectArrayUpdate(smTuningScreenBackground, frameDelta);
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
                if (confirmPressed || advanceSequence(frameDelta)) {
                    checkAchievementsPerType(3);
                    changeGameState(22);
                }
                break;
            case 24:
                spriteObjectArrayUpdate(smTuningScreenBackground, frameDelta);
                if (confirmPressed || advanceSequence(frameDelta)) {
                    for(int powerUp = 0; powerUp < powerUpsActive.length; ++powerUp) {
                        powerUpsActive[powerUp] = false;
                    }

                    // State 42 is shown before tuning until its flag is set; 42 sets it and moves
                    // on to 31.
                    changeGameState(achievementFlags[42] ? (bonusRound ? 22 : 31) : 42);
                }
                break;
            case 29:
                if (DialogBox.updateOutro(frameDelta) || (smKeysAndEvents & 2048) != 0 || (smKeysAndEvents & 256) != 0) {
                    changeGameState(bonusRound ? 69 : 70);
                }
                break;
            case 30:
                WeatherEffects.advanceObjects(frameDelta);
                spriteObjectArrayUpdate(boltSprites, frameDelta);
                spriteObjectArrayUpdate(effects, frameDelta);
                // The timeout grows with goalCount in integer ms: 10000 * 3 / 30 = 1000 when
                // goalCount is 2, and 333 when it is 0.
                if (stateTime >= 10000 * (1 + goalCount) / 30 || confirmPressed || (smKeysAndEvents & 2048) != 0) {
                    changeGameState(!achievementFlags[61] ? 61 : 9);
                }
                break;
            case 31:
                spriteObjectArrayUpdate(smTuningScreenBackground, frameDelta);
                // A negative animVars[9] means a 2000 ms hold before tuning input is read; state
                // 62 is then shown once.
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

                if (confirmPressed) {
                    boolean allMaxed = true;

                    // allMaxed holds only if each of the four stats plus its pending units reaches
                    // 100.
                    for(int stat = 0; stat < 4; ++stat) {
                        if (smPlayerRobotData[stat] + animVars[stat] < 100) {
                            allMaxed = false;
                        }
                    }

                    // points left to spend: stay on the tuning screen
                    if (!allMaxed && animVars[6] != 0) {
                        break;
                    }

                    // Maxing every stat starts the bonus round; otherwise the pending points move
                    // to state 32.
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

                animProgress += frameDelta;
                // Input is accepted only after animDuration has passed since the last action,
                // which throttles held keys.
                if (animProgress <= animDuration) {
                    break;
                }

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

                if ((smKeysAndEvents & 1) != 0) {
                    if (animVars[animVars[4]] > 0) {
                        animProgress = 0;
                        // Removing 3 units refunds one spare point into animVars[6]; animVars[11]
                        // toggles between 0 and -1 on each step.
                        animVars[animVars[4]] -= 3;
                        ++animVars[6];
                        animVars[11] = animVars[11] == 0 ? -1 : 0;
                        updateStateTransitions();
                        break;
                    }

                    animVars[11] = 0;
                    break;
                }

                if ((smKeysAndEvents & 2) != 0) {
                    if (animVars[6] > 0 && smPlayerRobotData[animVars[4]] + animVars[animVars[4]] < 100) {
                        animProgress = 0;
                        // One spare point buys 3 stat units. The check runs before the add, so a
                        // stat at 99 can reach 102.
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
                // Entered from 31 with animVars[9] = -1: hold for 2000 ms before the transfer
                // starts.
                if (animVars[9] < 0) {
                    animProgress += frameDelta;
                    if (animProgress > 2000) {
                        animProgress = 0;
                        animVars[9] = 0;
                    }
                    break;
                }

                // After confirm sets animVars[9] to 1, wait 2000 ms, then go to 23 on an upgrade.
                // Otherwise save and go to 29 when goalCount is 0, to 30 when the played stage is
                // still current, or to 10.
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
                // The graphics set is read before and after the transfer; any rise sets
                // animVars[10] so that state 23 follows.
                int previousGraphicsSet = getPlayerRobotGraphicsSet();

                // move the spent points into the robot's stats, one per frame
                for(int stat = 0; stat < 4; ++stat) {
                    if (animVars[stat] > 0) {
                        transferDone = false;
                        ++smPlayerRobotData[stat];
                        --animVars[stat];
                    }
                }

                if (getPlayerRobotGraphicsSet() > previousGraphicsSet) {
                    animVars[10] = 1;
                }

                // State 63 is shown once, before confirm can finish the screen.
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
                startRescueBattle();
                changeGameState(65);
                break;
            case 41:
                if (updateTextbox(frameDelta) && confirmPressed) {
                    saveRobotData();
                    int roundsTotal;
                    int nextState;
                    // A levelCounter of 1 ends at 120. Otherwise smVar[12] is raised before the
                    // compare: with 3 rounds, the third win makes it 3 and leads to 66, and
                    // earlier wins go back to 39.
                    if ((roundsTotal = levelCounter) == 1) {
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
                if (updateEngineTutorial(frameDelta) == -1) {
                    changeGameState(113);
                }
                break;
            case 44:
                startBonusBattle();
                changeGameState(43);
                break;
            case 60:
                updateTextbox(frameDelta);
                if ((smKeysAndEvents & 8192) != 0 || (smKeysAndEvents & 256) != 0) {
                    changeGameState(11);
                } else if ((smKeysAndEvents & 16384) != 0) {
                    // keyHeld sends one pass to 125 and is then reset, so later passes go to 30.
                    if (keyHeld) {
                        changeGameState(125);
                        keyHeld = false;
                    } else {
                        changeGameState(30);
                    }
                }
                break;
            case 69:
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
                if (stateTime > 4000) {
                    changeGameState(91);
                }

                // 2304 is 2048 | 256, so either key skips the logo sequence to state 2.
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
                if (updateTextbox(frameDelta)) {
                    if (confirmPressed) {
                        changeGameState(113);
                    }
                }
                break;
            default:
                // gameMenus is indexed by state number, so it must be long enough for every state
                // that reaches this branch.
                if (gameMenus[smGameState] != null) {
                    if (smGameState == 124) {
                        // Bits 64 and 128 step achievementIndex2 with wraparound at both ends, and
                        // re-enter 124 so the screen shows the new entry.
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

                    smMenuSelection[smGameState] = (byte)gameMenus[smGameState].selectedIndex;
                    // A selected index of -1 is stored as 0.
                    if (smMenuSelection[smGameState] == -1) {
                        smMenuSelection[smGameState] = 0;
                    }

                    updateMenuFrame(frameDelta);
                } else if (smGameState >= 60) {
                    switch(smGameState) {
                    // These four states also animate the tuning background, then fall through to
                    // the shared text-box handling below.
                    case 62:
                    case 63:
                    case 64:
                    case 71:
                        spriteObjectArrayUpdate(smTuningScreenBackground, frameDelta);
                    default:
                        if (updateTextbox(frameDelta) && confirmPressed) {
                            // The next state comes from spawnTable row smGameState - 60: state 62
                            // uses row 2 {139, 31} and goes to 31, while states 63 and 64 go to
                            // 32.
                            changeGameState(spawnTable[smGameState - 60][1]);
                        }
                    }
                }
            }

            // Runs once per processed step, not on skipped updates or while a change is pending.
            smVar[5]--;
        }
    }
}

    /**
     * Results 1 and 3 call setParameter(10) without a state change. Results 11, 14, 16, 18 and 20
     * open states 80, 81, 83, 84 and 85, and every other result is returned unchanged.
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

}
