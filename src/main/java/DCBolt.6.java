import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

public class DCBolt extends DChocMIDlet {
  private static int startTime = (int) System.currentTimeMillis();

  private static Hashtable imageCache = new Hashtable();

  private static int cheatCode;

  private static boolean[] eventFlags = new boolean[4];

  private static int[] achievementProgress;

  private static Sprite[] backgroundSprites;

  private static Sprite[] altSprites;

  private static int animProgress;

  private static int animDuration;

  private static int[] animVars;

  private static boolean[] powerUpsActive;

  private static Sprite[] hudElements;

  private static int robotGoal;

  private static int[][] counters;

  private static String[] messageLines;

  private static int[][] goalThresholds;

  public static int smGameState;

  public static int[] smVar;

  private static Font2 font;

  private static int playerIndex2;

  public static int[][] smOpponentRobotData;

  private static int currentStage;

  private static final void drawPlayfield(Graphics g) {
    int graphWidth = DataStore.getScreenWidth();
    final int graphHeight = DataStore.getScreenHeight();
    // States 22 and 71 draw every layer from altSprites regardless of active power-ups.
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
    // In state 23, sprite 7 is drawn here only for odd directions. For those directions it is
    // drawn later at an offset position.
    if ((smGameState != 23) || (animVars[9] % 2 == 0)) {
      backgroundSprites[7].draw(g, viewCenterX, viewCenterY);
    }
    (downWalkMode ? altSprites : (powerUpsActive[5] ? altSprites : backgroundSprites))[5].draw(g,
        viewCenterX, viewCenterY);
    backgroundSprites[((smGameState == 23) && (animVars[9] % 2 == 0)) ? 9 : 10].draw(
        g, viewCenterX, viewCenterY);
    // In state 24, the slide runs only while 0 < animProgress <= animDuration. animDuration must
    // be nonzero, since it divides below.
    if (((smGameState == 23) || ((smGameState == 24) && (animProgress > 0) && (animProgress <= animDuration)))
        && (animVars[7] >= 0)) {
      int charCX = graphWidth >> 1;
      int charCY = graphHeight;
      int[] aabb = getCollisionBox(altSprites[animVars[7]], 0);
      int charW = altSprites[animVars[7]].getWidth();
      int charX = 0;
      // Slide the character between the screen centre and an edge, depending on direction
      switch (animVars[9]) {
      case 0:
        // Slides from the centre to the left edge: width 240, halfway gives 60.
        charX = charCX - charCX * animProgress / animDuration;
        break;
      case 1:
        charX = charCX * animProgress / animDuration;
        break;
      case 2: {
        int startX = graphWidth - charCX;
        // startX equals the centre, so this slides from the centre to the right edge.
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
      if (animVars[9] % 2 != 0) {
        (smGameState == 23 ? altSprites : backgroundSprites)[animVars[7]].draw(g, charX, charCY);
      }
      if (smGameState == 23) {
        int greenR = backgroundSprites[12].getRadius();
        if (animVars[9] < 2) {
          // Directions 0 and 1 tile the trail from the left edge to the character. Directions 2
          // and 3 tile it from the character to the right edge.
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

  private static void drawHud(Graphics g) {
    int graphWidth = DataStore.getScreenWidth();
    final int hudHeight = DataStore.getStatusBarHeight();
    final int graphHeight = DataStore.getScreenHeight() - hudHeight;
    final boolean tutorialMode = smVar[10] == 1;
    int finalDistance;
    // A negative distance is clamped to 0 so the marker and counter never fall left of the bar's
    // start.
    if ((finalDistance = getFinalDistance()) < 0) {
      finalDistance = 0;
    }
    // A marker's x is distance scaled to screen width: distance 500, width 240, goal 1000 gives
    // 120. robotGoal must not be zero.
    int progressX = finalDistance * graphWidth / robotGoal;
    g.setClip(0, 0, graphWidth, graphHeight);
    int barY = graphHeight;
    // Once the marker reaches the end cap, only the single element 0 is drawn instead of the full
    // bar.
    if (!tutorialMode && (progressX >= graphWidth - hudElements[4].getWidth())) {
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
      if (tutorialMode) {
        hudElements[3].draw(g, 0, graphHeight);
      }
      if (!tutorialMode) {
        for (int i = 0; i < goalThresholds[0].length; i++) {
          int threshold;
          if ((threshold = goalThresholds[0][i]) > 0) {
            hudElements[5].draw(g, threshold * graphWidth / robotGoal, barY);
          }
        }
      }
      int[] robotDistances = Assets.getRobotDistances();
      for (int i = 0; i < robotDistances.length; i++) {
        int distance;
        // Robot distances are divided by 10 before scaling, so 2500 places a marker at distance
        // 250.
        if ((distance = robotDistances[i] / 10) < 0) {
          distance = 0;
        }
        int pointX;
        // Markers are not drawn left of a fixed minimum x; below it they sit at that minimum.
        if ((pointX = distance * graphWidth / robotGoal) > (hudElements[3].getHeight() >> 1) - hudElements[3].getWidth()) {
          hudElements[2].draw(g, pointX, graphHeight);
        } else {
          hudElements[2].draw(g, (hudElements[3].getHeight() >> 1) - hudElements[3].getWidth(),
              graphHeight);
        }
      }
      if (tutorialMode) {
        hudElements[17].setFrame(Assets.getHudValue());
      }
      if (progressX > (hudElements[3].getHeight() >> 1) - hudElements[3].getWidth()) {
        hudElements[1].draw(g, progressX, barY);
        if (tutorialMode) {
          hudElements[17].draw(g, progressX, barY);
        }
      } else {
        hudElements[1].draw(g, (hudElements[3].getHeight() >> 1) - hudElements[3].getWidth(),
            barY);
        if (tutorialMode) {
          hudElements[17].draw(g,
              (hudElements[3].getHeight() >> 1) - hudElements[3].getWidth(), barY);
        }
      }
    }
    // Message banner: opens during the first 250 ms, shows its text until 2250 ms, closes by 2500 ms
    if (counters[4][0] > 0) {
      // The banner is centred 30% of the play height above the bottom edge: height 300 gives msgY
      // 210.
      int msgY = graphHeight - graphHeight * 30 / 100;
      if (counters[4][2] < 250) {
        int y = msgY + (font.getLineHeight() >> 1);
        int h;
        // The bar grows linearly to a third of a line: line height 20 gives 6, so at 125 ms h is
        // 3. At 3 or less the coloured border is skipped.
        if ((h = font.getLineHeight() * 33 / 100 * counters[4][2] / 250) > 3) {
          g.setColor(16768512);
          g.fillRect(0, y - (h >> 1) - 1, graphWidth, h + 2);
        }
        g.setColor(16777215);
        g.fillRect(0, y - (h >> 1), graphWidth, h);
      } else if (counters[4][2] < 2250) {
        int textX = graphWidth >> 1;
        int lineHeight = font.getLineHeight();
        // Text lines are centred vertically on msgY: 3 lines of height 20 start 20 above it.
        int textY = msgY - ((messageLines.length - 1) * lineHeight >> 1);
        for (int i = 0; i < messageLines.length; i++) {
          font.drawString(g, messageLines[i], textX, textY + i * lineHeight, 17);
        }
      } else {
        int y = msgY + (font.getLineHeight() >> 1);
        // Counts down from 250 to 0 over the last 250 ms, so closing mirrors opening.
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
    if (!tutorialMode) {
      int counterX = graphWidth;
      hudElements[6].draw(g, counterX, 0);
      int elapsedTime = Assets.getElapsedTime();
      // Capped at 9999 because the counter has only four digit slots.
      int number = Math.min(finalDistance, 9999);
      int[] digitBox = getCollisionBox(hudElements[6], 0);
      // Digits are peeled from the top: 1234 gives 1, leaving 234 for the next slot.
      int digit = number / 1000;
      number -= digit * 1000;
      // After 60000 ms, a four-digit distance shows element 8 in this slot instead of the digit.
      // Lower slots use shorter times.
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
    if (tutorialMode && eventFlags[2]) {
      int iconX = graphWidth;
      int iconY = 0;
      int[] badge = getCollisionBox(hudElements[5], 6);
      if (!getGoalStatus(4, currentStage) && counters[1][0] == 0) {
        g.setColor(7400703);
        g.fillRect(iconX + badge[0], iconY + badge[1], badge[2], badge[3]);
        // Percent becomes degrees: 25 gives 90, 50 gives 180.
        int arcAngle = counters[1][3] * 360 / 100;
        int startAngle = 90;
        g.setColor(0);
        // Past a quarter, the arc is drawn as a fixed quarter clockwise from 90 to 0, then the
        // rest continues clockwise from 0.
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
      badge = getCollisionBox(hudElements[5], 1);
      if (!getGoalStatus(2, currentStage) && counters[0][0] <= 0) {
        // The clip width is proportional to progress, so a 20 px badge at 50% shows 10 px of the
        // icon.
        g.setClip(iconX + badge[0], iconY + badge[1],
            counters[0][3] * badge[2] / 100,
            badge[3]);
        hudElements[6].draw(g, iconX + badge[0], iconY + badge[1]);
      } else {
        hudElements[14].draw(g, iconX + badge[0] - 1, iconY + badge[1] - 1);
      }
      badge = getCollisionBox(hudElements[5], 2);
      if (!getGoalStatus(1, currentStage) && counters[2][0] <= 0) {
        // Fills from the bottom: the clip's top moves up as progress rises.
        int fillH = counters[2][3] * badge[3] / 100;
        g.setClip(iconX + badge[0], iconY + badge[1] + badge[3] - fillH, badge[2],
            fillH);
        hudElements[7].draw(g, iconX + badge[0], iconY + badge[1]);
      } else {
        g.setClip(0, 0, graphWidth, graphHeight);
        hudElements[15].draw(g, iconX + badge[0] - 1, iconY + badge[1] - 1);
      }
      g.setClip(0, 0, graphWidth, graphHeight);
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
          // The first popup shown is centred. If one is already shown, this one shifts left by
          // element 11's height.
          popupX = popupX != 0 ? (graphWidth >> 1) - hudElements[11].getHeight() : graphWidth >> 1;
          hudElements[11].draw(g, popupX, graphHeight);
        }
      }
      if (getGoalStatus(1, currentStage) || counters[2][0] > 0) {
        badge = getCollisionBox(hudElements[5], 5);
        hudElements[9].draw(g, iconX + badge[0] + (badge[2] >> 1),
            iconY + badge[1] + (badge[3] >> 1));
        if (!getGoalStatus(1, currentStage) && !hudElements[12].isComplete()) {
          // No earlier popup centres this one. One earlier popup (still centred) puts it left. Two
          // earlier popups (the last shifted left) put it right.
          int lastX = popupX != 0 ? popupX == graphWidth >> 1 ? (graphWidth >> 1) - hudElements[11].getHeight()
              : (graphWidth >> 1) + hudElements[11].getHeight()
              : graphWidth >> 1;
          hudElements[12].draw(g, lastX, graphHeight);
        }
      }
    }
    g.setClip(0, 0, graphWidth, graphHeight);
  }

  private static final void updateProgress(int deltaTime, int idx_group) {
    // The banner clock always advances, even with no banner, so it must be reset to 0 whenever a
    // banner opens.
    counters[4][2] += deltaTime;
    // A banner lives 2500 ms, matching the open/show/close phases drawn in drawHud.
    if ((counters[4][0] > 0) && (counters[4][2] > 2500)) {
      messageLines = null;
      counters[4][0] = 0;
    }
    boolean unlocked = false;
    // A new banner starts only when none is showing. Entries at 1 become 2 so each is announced
    // once, and several at once share one banner.
    if (counters[4][0] == 0) {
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
      hudElements[0].update(deltaTime);
      hudElements[8].update(deltaTime);
      for (int p = 6; p < 9; p++) {
        hudElements[p].update(deltaTime);
      }
      if (counters[4][0] == 0) {
        // Each threshold fires once, when the last stored distance was below it and the current
        // one is at or above it. If several are crossed in one frame, the last one's text wins.
        for (int m = 0; m < goalThresholds[0].length; m++) {
          if ((counters[4][3] < goalThresholds[0][m])
              && (getFinalDistance() >= goalThresholds[0][m])) {
            counters[4][2] = 0;
            counters[4][0] = 1;
            messageLines = getWrappedLines(goalThresholds[1][m], font,
                Assets.overlayWidth);
          }
        }
        // Stored only while no banner is up, so a threshold crossed during a banner is still
        // detected after it closes.
        counters[4][3] = getFinalDistance();
      }
    } else if ((smGameState == 12) && (idx_group == 3)) {
      boolean completedAll = false;
      // Progress percent for the badge fill. The stage value at index 10 must not be zero.
      counters[2][3] = Assets.getGearCount() * 100
          / smOpponentRobotData[currentStage][10];
      if ((counters[2][2] == 0)
          && (Assets.getRingCount() >= smOpponentRobotData[currentStage][10])) {
        counters[2][0] = 1;
        hudElements[9].update(deltaTime);
        hudElements[12].update(deltaTime);
        if (hudElements[9].isComplete() && hudElements[12].isComplete()) {
          completedAll = true;
          // Set to -1 once both animations finish, so this block stops running for the stage.
          counters[2][2] = -1;
        }
      }
      counters[0][3] = Assets.getElapsedTime() * 100
          / smOpponentRobotData[currentStage][11];
      if ((counters[0][2] == 0)
          && (Assets.getTimeScore() >= smOpponentRobotData[currentStage][11])) {
        counters[0][0] = 1;
        hudElements[8].update(deltaTime);
        hudElements[11].update(deltaTime);
        if (hudElements[8].isComplete() && hudElements[11].isComplete()) {
          completedAll = true;
          counters[0][2] = -1;
        }
      }
      // Negative counts are clamped to 0 before computing the percent.
      counters[1][3] = Math.max(Assets.getCoinCount(), 0) * 100
          / smOpponentRobotData[currentStage][12];
      if ((counters[1][2] == 0)
          && (Assets.getStarCount() >= smOpponentRobotData[currentStage][12])) {
        counters[1][0] = 1;
        hudElements[10].update(deltaTime);
        hudElements[13].update(deltaTime);
        if (hudElements[10].isComplete() && hudElements[13].isComplete()) {
          completedAll = true;
          counters[1][2] = -1;
        }
      }
      // eventFlags[3] ensures state 75 is entered at most once, even if several goals complete.
      if (!eventFlags[3] && completedAll) {
        eventFlags[3] = true;
        changeGameState(75);
      }
    }
  }

  /**
   * Registers sprite table entries. Only entry 9 is given a preloaded image from the cache.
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
   * True for the five states that share the overlay handling.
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
   * Play height is the screen height minus the status bar.
   */
  private static int getPlayHeight() {
    int screenHeight;
    int height;
    return height = (screenHeight = DataStore.getScreenHeight())
        - DataStore.getStatusBarHeight();
  }

}
