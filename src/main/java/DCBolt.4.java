import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Keeps all game state in static fields and drives the numbered state machine. States are entered
 * through initState and menus are handled in updateMenuFrame. Progress persists under the record
 * names "g" and "s".
 */
public class DCBolt extends DChocMIDlet
{
    private static int       startTime          = (int) System.currentTimeMillis();
    private static Hashtable imageCache         = new Hashtable();
    private static Vector    eventQueue2        = new Vector();
    private static SpriteObject[] gameSprites;
    public static       int  smKeysAndEvents;
    private static boolean   assetsPrepared;
    public static       byte[] ghostData;
    /**
     * One flag per state id entered, set by initState and saved by saveSettings.
     */
    private static boolean[] achievementFlags   = new boolean[200];
    private static boolean[] eventFlags         = new boolean[4];
    private static boolean   bonusRound;
    // Textbox ids for the states from 60 on; the first entry is the header text id.
    private static final int[][] stateTextboxIds = { {61, 30}, {137, 11}, {139, 31}, {140, 32}, {67, 32}, {-1, 40}, {-1, 113},
            {71, 9}, {72, 9}, {74, 113}, {75, 30}, {141, 32}, {138, 9}, {134, 12}, {135, 12}, {136, 12}, {84, 12} };
    private static int[]     achievementStats   = new int[9];
    private static int       distanceTravelled;
    private static int       panelScoreBonus;
    private static int       energyUnits;
    private static SpriteObject[] animatedSprites;
    private static int       achievementIndex;
    private static int       pendingGameState   = -2;
    private static int       stateCounter;
    private static int[]     achievementProgress;
    private static SpriteObject[] stageSprites;
    private static int[][]   obstacleHeightData;
    private static int       animProgress;
    private static int       animDuration;
    private static int[]     animVars;
    private static int       menuOffset;
    private static int       idleTimer;
    private static int       menuOffsetTarget;
    private static int       labelOffset;
    public static       int  smNextGameState;
    public static       int  smGameState;
    private static int       previousGameState;
    private static int       returnGameState;
    public static       boolean smFreeTrialMode;
    public static       int  smRealDeltaTime;
    public static       int  smTimeStamp;
    private static int       postGameTimer;
    private static Menu[]    gameMenus;
    private static byte[]    parentStates;
    public static       byte[] smMenuSelection;
    public static       SpriteObject[] smTuningScreenBackground;
    private static Image[]   backgroundImages;
    private static Image     backgroundImage;
    public static       int[] smVar;
    public static       int[] smQuickGamePlayerScore;
    private static Font2     headerText;
    private static Font2     bodyText;
    private static Font2     font;
    private static Font2     fontRenderer;
    private static int       playerIndex2;
    private static MenuScreen menuScreen;
    private static DialogScreen dialogScreen;
    public static       int[][] smOpponentRobotData;
    public static       int[]  smPlayerRobotData;
    private static int       goalCount;
    private static int       currentStage;
    private static int       cursorIndex;
    public static       int  smTextboxTimer;
    private static int       victoryType;
    private static boolean   keyHeld;
    private static int       playerCount;
    /**
     * Besides its name, the menu flow uses this field to park the state id to resume after state
     * 123.
     */
    public static       int  frameRate;
    private static boolean   audioReady;
    private static boolean   hasExtra;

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

                case 0:
                case 21:
                    clearScreenCache();
                    smVar[0] = 0;
                    smVar[8] = 1;
                    break;

                case 5:
                    // When resource 5 is not available, state 5 falls through and opens the dialog
                    // like states 3 and 6.
                    if ( DataStore.isAvailable( 5 ) != null )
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

                case 9:
                    postGameTimer = 0;
                    audioReady = canRetreatStage();
                    hasExtra = canAdvanceStage();
                    break;

                case 22:
                case 32:
                    idleTimer    = 0;
                    labelOffset  = 0;
                    animProgress = 0;
                    animVars[4]  = 0;
                    break;

                case 23:
                    // States 23 and 24 start with progress equal to duration, 1000 and 500
                    // respectively.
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
                    StageLoader.reset();
                    break;

                case 31:
                    idleTimer   = 0;
                    labelOffset = 0;
                    // Coming from state 62, animVars[9] keeps its value; from any other state it
                    // is reset to -1.
                    if ( smGameState != 62 )
                    {
                        animVars[9] = -1;
                    }
                    animProgress = 0;
                    animDuration = 250;
                    animVars[4]  = 0;
                    break;

                case 33:
                    achievementProgress[achievementIndex] = 3;
                    showInfoBox( achievementIndex );
                    break;

                case 41:
                {
                    int finalDistance = getFinalDistance();
                    // Stores the result in the current player's slot, smVar[12], which the ranking
                    // in state 66 reads.
                    smQuickGamePlayerScore[smVar[12]] = finalDistance;

                    int headerId = -1;
                    if ( victoryType == 1 )
                    {
                        headerId = 79;
                    }

                    // distanceTravelled is shown in thousands and energyUnits in 1024ths, both
                    // truncated: 2500 shows "2" and 3072 shows "3".
                    String[] stringBuffer =
                            {
                            DChocMIDlet.getInstance().getFormattedScore( 0, 0, finalDistance ),
                            Integer.toString( distanceTravelled / 1000 ),
                            Integer.toString( panelScoreBonus ),
                            Integer.toString( energyUnits / 1024 ),
                            Integer.toString( GameStats.getPlayCount() )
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

                    if ( playerCount > 1 )
                    {
                        // smVar[12] is a zero-based player index, shown here as 1-based.
                        textboxStrings = new String[] { Integer.toString( smVar[12] + 1 ) };
                        headerId = 76;
                    }
                    else
                    {
                        headerId = 77;
                    }
                    // The footer appears only when ghost data was found in storage.
                    int footerId = ghostData != null ? 78 : -1;
                    showTextboxIds( null, headerId, footerId, textboxStrings );
                    break;
                }

                case 66:
                {
                    int count = playerCount;
                    // Text page 81 serves two players and any count other than 3 or 4; 82 serves
                    // three and 83 serves four.
                    int pointScreenTextPages = 81;

                    if ( count == 3 )
                    {
                        pointScreenTextPages = 82;
                    }
                    else if ( count == 4 )
                    {
                        pointScreenTextPages = 83;
                    }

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

                    // Exchange sort over every pair. Swapping when values[j] < values[i] leaves
                    // the scores in descending order, and sort carries the matching player
                    // indices. Equal scores are never swapped.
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
                    // Each player adds a 1-based player number and a formatted score; scores {5,
                    // 9, 7} give "2", 9, "3", 7, "1", 5.
                    for ( int i = 0; i < count; i++ )
                    {
                        textboxStrings[paramIndex++] = Integer.toString( sort[i] + 1 );
                        textboxStrings[paramIndex++] = DChocMIDlet.getInstance().getFormattedScore( 0, 0, values[i] );
                    }

                    showTextboxIds( null, -1, pointScreenTextPages, textboxStrings );
                    break;
                }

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

                case 90:
                    showTextboxIds( null, 206, -1, null );
                    break;

                case 91:
                    StageLoader.loadFirstPart();
                    break;

                case 92:
                    showTextboxIds( null, 207, -1, null );
                    break;

                case 93:
                    StageLoader.loadSecondPart();
                    break;

                case 94:
                    showTextboxIds( null, 208, -1, null );
                    break;

                case 95:
                    StageLoader.loadThirdPart();
                    break;

                case 96:
                    showTextboxIds( null, 209, -1, null );
                    break;

                case 99:
                    showTextboxIds( null, -1, 54, null );
                    break;

                case 120:
                    // State 120 presets smVar[10] to 2 and the player index smVar[12] to 0, then
                    // builds its screen in the default branch because its id is at least 100.
                    smVar[10] = 2;
                    smVar[12] = 0;
                    // falls through
                default:
                {
                    if ( smNextGameState >= 100 )
                    {
                        buildScreen();
                        break;
                    }
                    if ( smNextGameState < 60 )
                    {
                        break;
                    }
                    // stateTextboxIds starts at state 60, so state 60 uses row 0 and state 76 uses
                    // row 16. States from 100 up build a screen instead, and those below 60 show
                    // nothing.
                    int[] textboxIds = stateTextboxIds[smNextGameState - 60];
                    showTextboxIds( null, textboxIds[0], -1, null );
                    break;
                }
            }

            smGameState = smNextGameState;
            // State ids double as indices into achievementFlags, which has 200 entries, all
            // written out by saveSettings.
            achievementFlags[smGameState] = true;
            // Must run after smGameState is updated and before smNextGameState is cleared, since
            // the transition lookup reads both.
            updateStateTransitions();

            updateBackgroundSong();

            // -2 marks that no transition is pending.
            smNextGameState = -2;
            smVar[8]        = 1;
            resetGameTimer();
            // Taken last so the new state's time excludes the work done above.
            smTimeStamp = (int) System.currentTimeMillis();
        }
        catch ( Exception e )
        {
        }
    }

    private static final void updateMenuFrame( int deltaTime )
    {
        spriteObjectArrayUpdate( smTuningScreenBackground, deltaTime );

        // gameMenus is indexed by state id, so this only works for states that own a menu.
        Menu  menu             = gameMenus[smGameState];
        int[] menuControlArray = menu.update( smRealDeltaTime );

        if ( smGameState == 124 )
        {
            animatedSprites[0].animate( deltaTime );
            animatedSprites[1].animate( deltaTime );
        }

        if ( menuControlArray != null )
        {
            if ( menuControlArray[0] == 1 )
            {
                int type = menuControlArray[1];
                int nextGameState;

                // Types below 200 are state ids, and the target menu's stored selection is reset
                // to 0.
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
                        case 1000:
                        case 1001:
                        case 1009:
                            eventFlags[0] = true;
                            keyHeld = true;
                            // The menu hands over five values in a fixed order: four robot stats,
                            // then the stage. Integer.parseInt throws NumberFormatException on a
                            // non-numeric value, and nothing here catches it.
                            smPlayerRobotData[0] = Integer.parseInt( Menu.nextValue() );
                            smPlayerRobotData[1] = Integer.parseInt( Menu.nextValue() );
                            smPlayerRobotData[2] = Integer.parseInt( Menu.nextValue() );
                            smPlayerRobotData[3] = Integer.parseInt( Menu.nextValue() );

                            currentStage = Integer.parseInt( Menu.nextValue() );

                            smVar[10] = 1;
                            nextGameState = 11;
                            break;

                        case 1002:
                        {
                            DataStore.setPurchaseState( menu.getValue( menu.selectedIndex ) );

                            // Both branches return without a state change; the page opens only
                            // when a non-zero purchase state was set.
                            boolean startGame = DataStore.getPurchaseState() != 0;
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

                        case 1003:
                            smVar[6] = 113;
                            dialogScreen.showPage( 4 );
                            nextGameState = 6;
                            break;

                        case 1005:
                            saveSettings();
                            clearScreenCache();
                            // A returnGameState of -2 means no return target was recorded.
                            // Otherwise the current state is rewound to previousGameState before
                            // moving on.
                            if ( returnGameState != -2 )
                            {
                                smGameState   = previousGameState;
                                nextGameState = returnGameState;
                            }
                            else
                            {
                                nextGameState = previousGameState;
                            }
                            break;

                        case 1006:
                            if ( !eventFlags[0] )
                            {
                                // On the first pick only, the game detours through state 123 and
                                // parks the target state in frameRate; state 123 resumes it on
                                // action 7. eventFlags[0] is saved with the settings, so the
                                // detour happens once per saved profile.
                                eventFlags[0] = true;
                                frameRate     = gamePhase();
                                nextGameState = 123;
                                break;
                            }
                            changeGameState( gamePhase() );
                            frameRate = gamePhase();
                            return;

                        case 1007:
                            saveSettings();
                            // smVar[10] is set to 1 by gamePhase and the robot-select options, and
                            // to 2 on entering state 120.
                            nextGameState = smVar[10] == 1 ? 11 : 39;
                            break;

                        case 1008:
                            if ( !eventFlags[0] )
                            {
                                eventFlags[0] = true;
                                frameRate     = 120;
                                nextGameState = 123;
                                break;
                            }
                            changeGameState( 120 );
                            frameRate = 120;
                            return;

                        case 1010:
                            eventFlags[0] = true;
                            frameRate     = 44;
                            nextGameState = 44;
                            break;

                        case 1011:
                            // The menu index is zero-based, so index 0 means one player.
                            playerCount   = smMenuSelection[120] + 1;
                            nextGameState = 39;
                            break;

                        default:
                            return;
                    }
                }
                // Every selection that breaks out of the switch ends here; unknown types have
                // already returned without a change.
                changeGameState( nextGameState );
                return;
            }

            if ( menuControlArray[0] == 0 )
            {
                int action = menuControlArray[1];
                int nextGameState;

                switch ( smGameState )
                {
                    case 100:
                    case 104:
                        if ( action == 2 )
                        {
                            saveSettings();
                            DChocMIDlet.getInstance().quitRequested = true;
                            return;
                        }
                        nextGameState = parentStates[smGameState];
                        break;

                    case 101:
                        if ( action == 2 )
                        {
                            playerIndex2++;
                            nextGameState = 7;
                            break;
                        }
                        nextGameState = parentStates[smGameState];
                        break;

                    case 113:
                        nextGameState = 100;
                        break;

                    case 114:
                        saveSettings();
                        nextGameState = 113;
                        break;

                    case 115:
                        // Reacts only when bit 0x1000 is set in smKeysAndEvents. The return target
                        // depends on the group previousGameState falls in, with 113 as the
                        // fallback.
                        if ( ( smKeysAndEvents & 0x1000 ) != 0 )
                        {
                            switch ( previousGameState )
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

                    case 117:
                    {
                        // Action 2 sets purchase state 3 only if none is set yet; any other action
                        // clears it. The result is saved before leaving for state 90.
                        if ( action == 2 )
                        {
                            if ( DataStore.getPurchaseState() == 0 )
                            {
                                DataStore.setPurchaseState( 3 );
                            }
                        }
                        else
                        {
                            DataStore.setPurchaseState( 0 );
                        }
                        saveSettings();
                        nextGameState = 90;
                        break;
                    }

                    case 120:
                        if ( action == 5 )
                        {
                            nextGameState = 113;
                            break;
                        }
                        return;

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

                    case 123:
                        if ( action == 2 )
                        {
                            nextGameState = 44;
                            break;
                        }
                        if ( action == 7 )
                        {
                            // frameRate holds a state id here, set by the 1006 or 1008 selection.
                            nextGameState = frameRate;
                            break;
                        }
                        return;

                    default:
                        if ( action == 5 )
                        {
                            nextGameState = parentStates[smGameState];
                            break;
                        }
                        return;
                }

                changeGameState( nextGameState );
            }
        }
    }

    private static final int gamePhase()
    {
        // Side effect: also sets smVar[10] to 1. Returns 29 only when goalCount is 0 and
        // bonusRound is set, otherwise 30.
        smVar[10] = 1;
        return goalCount == 0 && bonusRound ? 29 : 30;
    }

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

    private static final void loadStateResources()
    {
        // Set up the stage by allocating resources for the upcoming loading step.
        switch ( smVar[0] )
        {
            // Step 10 comes first because it prepares the sprite loader and fonts before any later
            // step creates SpriteObjects.
            case 10:
            {
                try
                {
                    SpriteObject.initLoader();
                }
                catch ( IOException exception )
                {
                }
                loadFonts();

                SpriteObject controls = new SpriteObject( SpriteObject.loadData( new int[] { 131118, 131120 } ), false );
                SpriteObject cursor   = new SpriteObject( SpriteObject.loadData( new int[] { 131114, 131116 } ), false );
                Menu.setSprites( controls, cursor );

                loadSaveData();
                initSpriteTable();
                break;
            }

            case 20:
                backgroundImages = new Image[] { DataStore.loadImage( 65538 ), CreatImage( "bg" ) };
                backgroundImage = CreatImage( "title" );
                break;

            case 30:
                break;

            case 40:
                smTuningScreenBackground = new SpriteObject[]
                        {
                        new SpriteObject( SpriteObject.loadData( 262145 ), true ),
                        new SpriteObject( SpriteObject.loadData( 196847 ), true ),
                        new SpriteObject( SpriteObject.loadData( 196859 ), true ),
                        new SpriteObject( SpriteObject.loadData( 262158 ), true ),
                        new SpriteObject( SpriteObject.loadData( 196838 ), true ),
                        new SpriteObject( SpriteObject.loadData( 327802 ), true )
                        };
                break;

            case 50:
                gameSprites = new SpriteObject[]
                        {
                        new SpriteObject( SpriteObject.loadData( 131144 ), true ),
                        new SpriteObject( SpriteObject.loadData( 131148 ), true ),
                        new SpriteObject( SpriteObject.loadData( 131153 ), true ),
                        new SpriteObject( SpriteObject.loadData( 131146 ), true ),
                        new SpriteObject( SpriteObject.loadData( 131155 ), true ),
                        new SpriteObject( SpriteObject.loadData( 131151 ), true ),
                        new SpriteObject( SpriteObject.loadData( 131154 ), true ),
                        new SpriteObject( SpriteObject.loadData( 131149 ), true )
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
        // Checked after the switch so step 100 starts the purchase flow exactly once; later calls
        // keep raising smVar[0] past 100 and do nothing.
        if ( smVar[0] == 100 )
        {
            startGameOrPurchase();
        }
        // One step per call, so loading is spread over successive calls. initState sets smVar[0]
        // to 0, so the first call only advances it to 10.
        smVar[0] += 10;
    }

    private static final void reloadRobotData()
    {
        loadRobotData( false );
    }

    private static final void loadRobotData( boolean initArrays )
    {
        // In free trial mode a reload without initArrays keeps the current data and only
        // recomputes the stage cursor.
        if ( !smFreeTrialMode || initArrays )
        {
            smOpponentRobotData = new int[29][17];

            DataInputStream residentDataStream = DataStore.loadStream( 131076 );

            try
            {
                for ( int j = 0; j < 29; ++j )
                {
                    // The resident table holds 16 ints per opponent. Column 16 stays 0, and column
                    // 15 is stored one lower than read.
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

            // Defaults used when no saved progress exists; player entries 7 to 16 keep their
            // previous values.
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
            // 2041 bytes in all. A short record stops at the failed read and keeps whatever was
            // read so far.
            byte[] savedData = DataStore.loadData( "g" );
            if ( savedData != null )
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

                    // bonusRound is set only when all four stats have reached 100.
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
                // Base height falls from 19 at stage 0 to 1 at stage 28; stage 10 gives 19 - 190 /
                // 29 = 19 - 6 = 13.
                int heading = 19 - i * 19 / 29;
                // Caps the spread so heading plus variation never exceeds 19: heading 19 gets no
                // variation, 18 gets up to 1, 17 up to 2.
                if ( heading + 3 > 19 )
                {
                    headingVariation = 19 - heading;
                }

                // Column 14 of the stage's opponent row sets how many heights are filled, so
                // obstacleHeightData[i] must hold at least that many entries.
                for ( int j = 0; j < smOpponentRobotData[i][14]; ++j )
                {
                    // The multiply-and-add chain is seeded only from the stage i and slot j, and
                    // it wraps in 32-bit int arithmetic, so every load yields the same heights.
                    // The value from the previous slot is always overwritten, never carried over.
                    accumulator = -1644122275 * j + i;
                    accumulator = accumulator * -1644122275 - 1644122275;
                    accumulator = accumulator * -1644122275 - 1644122275;
                    accumulator = accumulator * -1644122275 - 1644122275;

                    int index     = accumulator >> 10 & 0xFF;
                    // index is bits 10 to 17 of the accumulator, 0..255, so variation runs from 0
                    // to headingVariation. With headingVariation 3 and index 200, (4 * 200) >> 8
                    // gives 3.
                    int variation = ( headingVariation + 1 ) * index >> 8;

                    obstacleHeightData[i][j] = heading + variation;
                }
            }
        }

        // A goalCount of 0 clamps to stage 0, and the cursor starts on the same stage.
        currentStage = goalCount - 1;
        if ( currentStage < 0 )
        {
            currentStage = 0;
        }
        cursorIndex = currentStage;
    }

    private static final void startGameOrPurchase()
    {
        if ( dialogScreen.showPage( 2 ) )
        {
            changeGameState( 6 );
            // smVar[6] names the state to go to after the dialog in state 6, as the 1003 selection
            // does with 113.
            smVar[6] = 117;
            return;
        }
        changeGameState( 117 );
    }

    private static final void saveRobotData()
    {
        saveSettings();

        // Settings are always saved. Robot progress is saved only outside free trial mode and
        // while assetsPrepared is unset.
        if ( !assetsPrepared && !smFreeTrialMode )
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
                // Written as a single byte, so only the low 8 bits of goalCount survive;
                // loadRobotData reads it back with read().
                dataStream.write( goalCount );
                dataStream.close();
            }
            catch ( IOException exception )
            {
            }
            DataStore.saveData( "g", arrayStream.toByteArray(), 0 );
        }
    }

    public static final void saveSettings()
    {
        ByteArrayOutputStream stream     = new ByteArrayOutputStream();
        DataOutputStream      dataStream = new DataOutputStream( stream );

        try
        {
            // Record layout: 1 byte of purchase state, int playerIndex2, 200 + 4 booleans, one
            // byte per achievementProgress entry, then the achievementStats ints. A reader must
            // follow this order, and progress values above 255 lose their high bits.
            dataStream.write( DataStore.getPurchaseState() );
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

                case 31:
                {
                    // For state 31 the entry is skipped while animVars[6] is non-zero and any stat
                    // plus its animVars counterpart stays under 100.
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

                case 32:
                {
                    // The entry is set only once no animVars[0..3] entry is positive and
                    // animVars[9] is 0.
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
                    // States that own a menu get that menu reset and no entry.
                    if ( gameMenus[smGameState] != null )
                    {
                        // Still valid because initState clears smNextGameState only after this
                        // method returns; at this point it equals smGameState.
                        gameMenus[smNextGameState].reset();
                        break;
                    }
                    // Screens without a menu, from state 60 up, get the entry only when
                    // smTextboxTimer equals 600.
                    if ( smGameState >= 60 && smTextboxTimer == 600 )
                    {
                        index1 = 1;
                    }
                    break;
            }

            // -1 means no entry. Only the indices chosen for this state are set, after
            // clearPending has dropped the earlier ones.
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
}
