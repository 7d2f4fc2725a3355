import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class DCBolt extends DChocMIDlet {
    private static int timeN = (int) System.currentTimeMillis();
    private static Vector eventQueue2 = new Vector<>();
    private static int[] statistics = new int[9];
    private static Sprite[] boltSprites;
    private static int[][] frameIndexTable;
    private static Sprite[] effects;
    private static int pauseTimer;
    private static int fadeTimer;
    private static int labelOffset;

    /*********************************
    Global parameters
    *********************************/
    public static int smGameState;
    public static int[][] smOpponentRobotData;
    public static int[] smPlayerRobotData;

    private static int goalCount;
    private static int currentStage;
    private static int cursorIndex;
    private static int levelCounter;

    private static boolean audioReady;
    private static boolean hasExtra;

    private static boolean achievementFlag;
    private static int achievementCounter;
    private static int[] achievementProgress;

    /**
     * Returns true if the two rectangles overlap.
     */
    public static final boolean rectangleCollision(int xR0, int yR0, int wR0, int hR0, int xR1, int yR1, int wR1, int hR1) {
        // Uses strict comparisons, so rectangles that only touch edges, or have zero width or
        // height, do not overlap.
        if ((yR0 + hR0) > yR1 && yR0 < (yR1 + hR1) && (xR0 + wR0) > xR1 && xR0 < (xR1 + wR1)) {
            return true;
        }
        return false;
    }

    // returns false when the row lies outside the visible screen area
    private static final boolean drawRobotRow(Graphics g, int[] rowData, int depth, int posY, int index) {
        int borderR;
        int borderL;
        int itemWidth;
        int[] box;
        final int posX = Screen.getWidth() >> 1;
        int inside = 0;
        int groupIndx;
        Sprite base;

        // The current stage gets the highlighted layout, except in game states 8 and 10.
        if (index == currentStage && smGameState != 8 && smGameState != 10) {
            inside = 1;
        }
        // Each group is three consecutive sprites: the base row, then the "reached" marker at +1
        // and the "not reached" marker at +2. A finished row (group 0) wins over the
        // position-based choice.
        groupIndx = 3;
        if (index < (goalCount - 1)) {
            groupIndx = 6;
        }
        if (getAllGoalsStatus(index)) {
            groupIndx = 0; // all goals reached
        }
        base = boltSprites[groupIndx + 0];

        // Only the vertical extent is tested; both rectangles are one pixel wide at x 0, so a row
        // is skipped only when its sprite lies wholly above or below the screen.
        if (!rectangleCollision(0, 0, 1, Screen.getHeight(), 0, (int) (posY - base.getPivotY()), 1, base.getHeight())) {
            return false;
        }
        if (inside != 0) {
            boltSprites[12].paint(g, posX, posY);
        }
        // Maps rowData[8] to a frame in steps of 100. For example, 350 gives frame 2, and anything
        // below 200 gives frame 0. A result past the last frame leaves the sprite on whatever
        // frame it last had.
        borderR = (rowData[8] - 100) / 100;
        if (borderR < 0) {
            borderR = 0;
        }
        if (borderR < base.getFrameCount()) {
            base.setFrame(borderR);
        }
        base.paint(g, posX, posY);
        itemWidth = effects[0].getWidth();
        borderL = rowData[14];
        // The highlighted row draws one extra item. Slot 1 holds the player's robot, and later
        // slots read the table one entry back, so stored items keep their order.
        if (inside != 0) {
            borderL += 1;
        }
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
            // Item i is drawn at posX + i*w - (n-1)*w/2. With n = 3 and w = 10 the offsets are
            // -10, 0 and 10.
            effects[borderR].paint(g,
                // keep items centered
                    (posX + (i * itemWidth) - ((borderL - 1) * itemWidth >> 1)), posY);
        }

        // Boxes 1 to 3 show goal bits 2, 4 and 1 in that order. Box 0 depends only on whether the
        // row is at or past goalCount.
        if (goalCount <= index) {
            box = getCollisionBox(base, 0);
            boltSprites[groupIndx + 1].paint(g, posX + box[0], posY + box[1]);
        } else {
            box = getCollisionBox(base, 0);
            boltSprites[groupIndx + 2].paint(g, posX + box[0], posY + box[1]);
        }

        if (getGoalStatus(2, index)) {
            box = getCollisionBox(base, 1);
            boltSprites[groupIndx + 1].paint(g, posX + box[0], posY + box[1]);
        } else {
            box = getCollisionBox(base, 1);
            boltSprites[groupIndx + 2].paint(g, posX + box[0], posY + box[1]);
        }
        if (getGoalStatus(4, index)) {
            box = getCollisionBox(base, 2);
            boltSprites[groupIndx + 1].paint(g, posX + box[0], posY + box[1]);
        } else {
            box = getCollisionBox(base, 2);
            boltSprites[groupIndx + 2].paint(g, posX + box[0], posY + box[1]);
        }
        if (getGoalStatus(1, index)) {
            box = getCollisionBox(base, 3);
            boltSprites[groupIndx + 1].paint(g, posX + box[0], posY + box[1]);
        } else {
            box = getCollisionBox(base, 3);
            boltSprites[groupIndx + 2].paint(g, posX + box[0], posY + box[1]);
        }

        box = getCollisionBox(base, 4);
        base = boltSprites[9];
        // measure first (null graphics), then draw centered
        borderL = drawGraphicalNumbers(null, depth, -1, -1, -1, base, false);
        drawGraphicalNumbers(g, depth, -1, posX - (borderL >> 1), posY + box[1], base, false);

        if (inside != 0) {
            boltSprites[11].setFrame(2);
            boltSprites[11].paint(g, posX, posY);
            boltSprites[13].paint(g, posX, posY);

            for (int i = 0; i < 4; i++) {
                box = getCollisionBox(boltSprites[11], i);
                if (i % 2 == 0 && audioReady) {
                    boltSprites[14].paint(g, posX + box[0], posY + box[1]);
                } else if (i % 2 != 0 && hasExtra) {
                    boltSprites[15].paint(g, posX + box[0], posY + box[1]);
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
        return Assets.getDistance() / 10;
    }

    /**
     * Sums the first four robot stats into a tier from 0 to 4. For example, 60+60+20+10 = 150
     * gives tier 2.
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

    public final static void setGoalStatus(int goal, int index) {
        // goal is a bit mask ORed into column 16. Bits already set are never cleared here.
        smOpponentRobotData[index][16] |= goal;
    }

    public final static boolean getGoalStatus(int goal, int index) {
        if ((smOpponentRobotData[index][16] & goal) != 0) {
            return true;
        }
        return false;
    }

    public final static boolean getAllGoalsStatus(int index) {
        // A stage counts as complete only when goal bits 1, 2 and 4 are all set.
        if ((smOpponentRobotData[index][16] & 1) != 0 && (smOpponentRobotData[index][16] & 2) != 0
                && (smOpponentRobotData[index][16] & 4) != 0) {
            return true;
        }
        return false;
    }

    public static void updateHorizontalScrolling(int pauseT, int maxX, int minX) {
        int range;
        range = maxX - minX;
        if (range <= 0) {
            labelOffset = 0;
            return;
        }
        range += 25;
        // Moves one pixel per 40 ms, bouncing between -25 and range, which is maxX - minX + 25. A
        // long frame catches up in several steps. For example, 100 ms from pauseTimer 0 gives
        // three steps and leaves pauseTimer at 20.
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

    /**
     * Walks forward past complete stages below 29. The index changes only if the walk ends on an
     * incomplete stage, otherwise currentStage stays put. canAdvanceStage must repeat this walk.
     */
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
                condition = statistics[2] >= target;
                break;
            case 1:
                condition = goalCount == 0;
                break;
            case 2:
                condition = statistics[8] >= target;
                break;
            case 3:
                condition = getPlayerRobotGraphicsSet() == target;
                break;
            case 4:
                // Needs state 41, and compares target against levelCounter minus one.
                condition = (smGameState == 41) && (levelCounter - 1 == target);
                break;
            case 5:
                // statistics[1] is counted in units of 1024. For example, 2048 gives 2.
                // getAchievementScore uses the same scale, and cases 7 and 8 divide by 10 in both
                // places.
                condition = (statistics[1] / 1024) >= target;
                break;
            case 6:
                condition = statistics[0] >= target;
                break;
            case 7:
                condition = statistics[6] / 10 >= target;
                break;
            case 8:
                condition = statistics[5] / 10 >= target;
                break;
            case 9:
                condition = statistics[4] >= target;
                break;
            case 10:
                condition = statistics[3] >= target;
                break;
            case 11:
                condition = achievementFlag && (achievementCounter <= target);
                break;
            case 12:
                condition = statistics[7] >= target;
                break;
            case 13:
                // For this type the target is an index into smPlayerRobotData, not a threshold.
                condition = smPlayerRobotData[target] >= 100;
                break;
            default:
                break;
        }
        if (condition) {
            // Progress 1 marks unlocked. The listed types are raised to 2, which
            // getNextUnawardedAchievement looks for.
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
        // Checks every match, so several may unlock in one call, but only the highest index is
        // returned.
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
                // Column 6 holds the points for an achievement, counted for any nonzero progress.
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
                out = statistics[2];
                break;
            case 2:
                out = statistics[8];
                break;
            case 5:
                out = statistics[1] / 1024;
                break;
            case 6:
                out = statistics[0];
                break;
            case 7:
                out = statistics[6] / 10;
                break;
            case 8:
                out = statistics[5] / 10;
                break;
            case 9:
                out = statistics[4];
                break;
            case 10:
                out = statistics[3];
                break;
            case 12:
                if (achievementData[value][1] != 116) {
                    out = statistics[7];
                }
                break;
        }
        return out;
    }
}
