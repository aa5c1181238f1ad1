import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The match engine. Every member is static. GameCanvas loads it one step per frame in state 6
 * (initTeams .. startMatch), then calls update and render once per frame in state 60 and render
 * alone in state 61 and in the menus drawn over a match. The 22 Racer objects are indices 0-10
 * for team 0 and 11-21 for team 1, slot 0 of each team being the keeper. Team 0 always attacks
 * +x in world units (256 per metre, goal lines at x = +-13440, touchlines at y = +-8704); the
 * ends only swap on screen, through mirrored.
 */
public final class Game {

    // --- ball ---
    public static int ballX;
    public static int ballY;
    public static int ballZ;
    public static int ballVelX;
    public static int ballVelY;
    public static int ballVelZ;
    /**
     * The player holding the ball in the hands. While it is set the ball is not integrated:
     * Racer moves it to the hand whenever the holder is drawn.
     */
    public static Racer ballHolder;
    public static Racer lastTouch;
    /**
     * The player who last struck the ball (kick or punch). Null from a restart
     * set-up until the taker has kicked.
     */
    public static Racer lastKicker;
    // outputs of predictBall
    public static int predX;
    public static int predY;
    public static int predZ;
    // outputs of projectBall
    public static int ballScreenX;
    public static int ballScreenY;

    // --- players and team analysis ---
    public static Racer[] players;
    // the card behind each Racer
    public static Card[] playerCards;
    /**
     * Per team, the player that chases the ball (not necessarily the goalkeeper). Null while a
     * team has nobody to send.
     */
    public static Racer[] ballChasers;
    /**
     * Per team: [0],[1] intercept point, [3] frames to the ball (max 15), [4] tie-break, [5] ball
     * control (1 at the chaser's feet, 2 in possession but travelling, 0 otherwise).
     */
    public static int[][] teamState;
    public static int possessionTeam;
    public static int humanTeam;
    public static Racer controlled;
    public static Racer passTarget;
    public static Racer supportPlayer;
    public static Racer[] targetMen;
    public static Racer focusPlayer;
    public static Racer[] overlapRunners;
    public static int[] overlapCells;
    public static Racer overlapCarrier;
    public static byte[][] teamOrder;
    public static int[] defenseLineX;
    public static int[][] guardPosts;
    public static int[] ballColumn;
    public static int[][] tactics;
    public static int[] runSpeeds;
    /**
     * One row of AI tactics per difficulty level; the AI team plays its level's row and the human
     * team the normal row (1). Columns are the tactics indices Racer reads: 1-3 marking gaps, 4
     * marking speed, 6 pressing speed, 7 stand-off, 8 press timer, 9 wait after a kick, 10
     * decision delay, 11 tackle cool-down, 14/15 keeper speeds, 17 hand radius, 18 dive scale.
     * Column 12 is the 1-in-N chance that a tackle from behind is a foul. The cool-down gates the
     * AI's slide tackles, most of which come from behind and are fouls: at 96 frames the easy
     * team commits two or three a half of 10 minutes, at 48 about five.
     */
    public static final int[][] difficulty = {
            {0, 256, 384, 512, 136, 0, 181, 384, 16, 6, 16, 96, 16, 0, 136, 181, 0, 128, 256},
            {0, 256, 384, 512, 136, 0, 181, 384, 16, 6, 8, 72, 12, 0, 136, 181, 0, 128, 256},
            {0, 256, 384, 512, 181, 0, 181, 384, 16, 6, 4, 60, 8, 0, 136, 181, 0, 128, 256},
            {0, 256, 384, 512, 181, 0, 181, 384, 16, 6, 2, 48, 6, 0, 136, 181, 0, 128, 256}
    };
    public static int difficultyLevel;

    // --- pitch grid: 32 columns of 896 by 16 rows of 1088, cell = row * 32 + column ---
    public static short[] cellValues;
    public static byte[] cellOccupancy;
    // (column, row) steps probed around the carrier; Racer mirrors them per team
    public static final byte[] cellOffsets = {2, 0, 2, 1, 1, 1, 3, 0, 3, 1, 1, 2, 2, 2, 0, 2, 3, 2, 4, 1};
    public static int cellX;
    public static int cellY;

    // --- input, copied from GameCanvas at the top of every update ---
    public static int keyState;
    public static int keyStateHeld;
    public static int keyPressed;
    public static int keyReleased;
    public static int keyTapped;
    public static int keyBoost;
    public static int keyHoldTime;
    public static int inputLock;
    public static boolean powerBarDirty;

    // --- match state ---
    public static boolean paused;
    /**
     * Holds the simulation while render alone runs (state 61). Only render clears it.
     */
    public static boolean frozen;
    public static boolean matchOver;
    public static int raceState;
    /**
     * Bit 0: team 0 did not win. Bit 1: drawn.
     */
    public static int matchFlags;
    /**
     * The period: 0/1 halves, 2/3 extra-time halves, 4 shoot-out, 5 sudden death.
     */
    public static int gameMode;
    public static int matchPhase;
    public static int prevMatchPhase;
    /**
     * Restart geometry bits; 4 << team marks a goal. Must be 0 in open play.
     */
    public static int setPieceFlags;
    public static int countdown;
    public static int pauseCounter;
    public static int frozenMode;
    public static boolean mirrored;
    public static int frameCount;
    public static boolean assistedControls;
    public static boolean fastMode;

    // --- results read back by the competition code ---
    /**
     * [0],[1] goals; [2],[3] shoot-out goals (low byte); [4],[5] sudden-death goals.
     */
    public static int[] scores;
    // scorer cards in goal order, null-terminated
    public static Card[] scorerCards;
    // per goal: minute (0x80 = added time), then the team credited
    public static byte[] goalDetails;
    public static int[] scorerCounts;
    // six rows of (home value, away value, label string id)
    public static int[] stats;

    // --- drawing ---
    public static Graphics graphics;
    public static int cameraX;
    public static int cameraY;
    public static Image[][] sprites;
    public static short[][] animInfo;
    public static byte[][] animFrames;
    public static byte[][] holdOffsets;
    public static Image markerImage;
    public static boolean showControlMarker;
    public static boolean showPassMarker;

    // --- assets, filled by GameCanvas during loading ---
    public static Image formationData;
    public static Image[] ballFrames;
    public static byte[] animData;
    public static Image[] markerImages;
    public static byte[] diveData;
    public static Image[] spriteSheets;
    public static byte[][] spriteRects;
    // 0xRRGGBB: [0],[1] home kit, [2],[3] away kit; written element by element at load step 14
    public static final int[] dotColors = new int[4];

    // frames of one half, and frames played in the current period
    private static int periodFrames;
    private static int clock;
    // frames since the last key press, for keyTapped
    private static int pressAge;
    // ball velocity carried by the integrator between steps
    private static int predVelX;
    private static int predVelY;
    private static int predVelZ;
    // the ball's next 16 frames, for the chasers
    private static final int[] trackX = new int[16];
    private static final int[] trackY = new int[16];
    private static final int[] trackZ = new int[16];
    // the frame control last moved to another player
    private static int switchFrame;
    // players sorted far to near for drawing
    private static Racer[] drawOrder;
    // set while the pitch map is unloaded (prepare, reset)
    private static boolean pitchUnloaded;

    /**
     * A drawn match needs a winner (cup knockout): extra time, then penalties. Set by
     * GameCanvas.initMatchData, with the short team names the HUD shows.
     */
    public static boolean needsWinner;
    public static String[] teamNames;
    // /v 0: the goal, net at x 0-15 and posts at x 16-31; the HUD panel (GameCanvas.bannerImage)
    private static Image goalImage;
    // direction rows of each animation layout: Racer maps the 8 directions onto them
    private static final byte[] LAYOUT_ROWS = {8, 6, 6, 1, 2, 4};
    private static Image hudPanel;

    // The restart the referee sets up when whistleTimer runs out: kind, taking team and spot.
    private static final int KICK_OFF = 0;
    private static final int THROW_IN = 1;
    private static final int CORNER = 2;
    private static final int GOAL_KICK = 3;
    private static final int FREE_KICK = 4;
    private static final int PENALTY = 5;
    private static int restartKind;
    private static int restartTeam;
    private static int restartX;
    private static int restartY;
    private static int whistleTimer;
    // the ball at the end of the previous frame, for the goal-line test
    private static int lastBallX;
    private static int lastBallY;
    private static int lastBallZ;
    // shoot-out kicks taken per team, and frames since the current penalty was struck
    private static int[] kicksTaken = new int[2];
    private static int kickAge;

    // String ids: the six statistics rows, the banner of each restart kind, the break screen's
    // header for the period to come, half time, full time, yellow and red card, a missed penalty.
    private static final int[] STAT_LABELS = {54, 55, 56, 57, 58, 59};
    private static final int[] RESTART_TEXTS = {2, 74, 70, 75, 71, 72};
    private static final int[] NEXT_PERIOD_TEXTS = {81, 62, 83, 63};
    private static final int TEXT_HALF_TIME = 60;
    private static final int TEXT_FULL_TIME = 61;
    private static final int TEXT_YELLOW_CARD = 68;
    private static final int TEXT_RED_CARD = 69;
    private static final int TEXT_MISSED = 77;
    // In-match sounds: the whistle, and the goal cheer.
    private static final int SOUND_WHISTLE = 4;
    private static final int SOUND_GOAL = 7;

    public static final byte[] readBytes(int offset, int length) {
        return GameCanvas.readChunk(offset, length);
    }

    /**
     * Leaves the PNG in GameCanvas.packedData, where sliceImage can recolour it next.
     */
    public static final Image loadImage(int offset, int length) {
        return GameCanvas.loadImage(offset, length);
    }

    /**
     * Copies nameData[src..src+len) over the palette at pngOfs of the PNG in packedData, fixes
     * the CRC ending at pngOfs+end and decodes it.
     */
    public static final Image sliceImage(int pngOfs, int src, int len, int end) {
        return GameCanvas.copyImage(pngOfs, src, len, end);
    }

    /**
     * Recolours the PNG in packedData like sliceImage and cuts it into 16x16 tiles, row by row.
     */
    public static final Image[] loadTileSet(int pngOfs, int src, int len, int end) {
        Image sheet = GameCanvas.copyImage(pngOfs, src, len, end);
        int columns = sheet.getWidth() >> 4;
        Image[] tiles = new Image[columns * (sheet.getHeight() >> 4)];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = Image.createImage(sheet, i % columns << 4, i / columns << 4, 16, 16, 0);
        }
        return tiles;
    }

    /**
     * Load step 3. GameCanvas.players holds the 32 squad cards, 0-15 team 0 and 16-31 team 1.
     */
    public static final void initTeams() {
        Card[] squad = GameCanvas.players;
        for (int i = squad.length - 1; i >= 0; i--) {
            squad[i].team = squad[i].index >> 4;
        }
        // substitutions made in this match
        GameCanvas.substitutionCount = 0;
        int[][] options = GameCanvas.dataTable;
        difficultyLevel = options[1][0] - 1;
        assistedControls = options[4][0] == 1;
        fastMode = options[5][0] == 1;
        // Row 0 holds the match lengths in minutes; 90 game minutes take minutes * 720 frames.
        periodFrames = options[0][options[0][0]] * 360;
        humanTeam = 0;
    }

    /**
     * Load step 4; the argument is the mirror flag. Left and right keys swap with the ends.
     */
    public static final void initPitch(boolean flip) {
        mirrored = flip;
        // The map itself is loaded by load step 18 (new HudRenderer).
        pitchUnloaded = false;
        Racer.leftMask = flip ? 8 : 4;
        Racer.rightMask = flip ? 4 : 8;
        cellValues = new short[512];
        cellOccupancy = new byte[512];
    }

    /**
     * Load step 5: one Racer per fielded card, the first 11 cards of each team.
     */
    public static final void initPlayers() {
        players = new Racer[22];
        playerCards = new Card[22];
        drawOrder = new Racer[22];
        for (int i = 0; i < 22; i++) {
            (players[i] = new Racer()).initialize(i);
            drawOrder[i] = players[i];
        }
        loadCards(true, false);
        // Card.formationSpots is the 44-byte table the squad loader allocates for the formation.
        Racer.formationSpots = Card.formationSpots != null ? Card.formationSpots : new byte[44];
        Racer.setupFormation(0, GameCanvas.buildTable(0));
        Racer.setupFormation(1, GameCanvas.buildTable(1));
    }

    public static final void initReferee() {
        matchPhase = 4;
        prevMatchPhase = 4;
        setPieceFlags = 0;
        countdown = 0;
        pauseCounter = 0;
    }

    public static final void initGoals() {
        scores = new int[6];
    }

    public static final void initBall() {
        ballX = 0;
        ballY = 0;
        ballZ = 0;
        ballVelX = 0;
        ballVelY = 0;
        ballVelZ = 0;
        ballHolder = null;
        lastTouch = null;
        lastKicker = null;
    }

    public static final void initCrowd() {
        // The crowd loop (sound 8) starts in startMatch; nothing is held here yet.
    }

    /**
     * The scorer list holds up to 32 goals; goalDetails has two bytes per goal.
     */
    public static final void initScoreboard() {
        scorerCards = new Card[32];
        goalDetails = new byte[64];
        scorerCounts = new int[2];
        stats = new int[18];
        for (int row = 0; row < 6; row++) {
            stats[row * 3 + 2] = STAT_LABELS[row];
        }
    }

    /**
     * Load step 11: the centre spot at the middle of the pitch view (screen y 14..133). The map
     * is not loaded yet, so the camera is not clamped here.
     */
    public static final void initCamera() {
        cameraX = 64;
        cameraY = 73;
    }

    /**
     * Load step 12, reading "/v" below offset 1622 only: step 13 continues on the same stream.
     * The goal image: the net in x 0-15, the posts in x 16-31.
     */
    public static final void loadPitchGraphics() {
        goalImage = loadImage(0, 1622);
    }

    /**
     * Load step 15. Must not read from the open resource: the HUD panel is the image GameCanvas
     * has just loaded.
     */
    public static final void loadBanner() {
        hudPanel = GameCanvas.bannerImage;
    }

    /**
     * Load step 17. Sprite set 0 (keepers) is cut from the keeper sheet, sets 1 and 2 from the two
     * recoloured outfield sheets, each by its rectangle table: a count, then (x, y, w, h) per
     * image. animData holds the animation kinds: their count, then per kind the frame count,
     * the direction layout and a hold flag, the (image, anchor x, anchor y) of every frame of
     * every direction row, and with the hold flag the (x, y) of the held ball per frame.
     */
    public static final void initSprites() {
        sprites = new Image[3][];
        for (int set = 0; set < 3; set++) {
            int sheet = set == 0 ? 2 : set - 1;
            byte[] rects = spriteRects[sheet];
            Image[] images = sprites[set] = new Image[rects[0] & 0xff];
            for (int i = 0, at = 1; i < images.length; i++, at += 4) {
                images[i] = Image.createImage(spriteSheets[sheet], rects[at] & 0xff, rects[at + 1] & 0xff,
                        rects[at + 2] & 0xff, rects[at + 3] & 0xff, 0);
            }
        }
        byte[] data = animData;
        int kinds = data[0];
        animInfo = new short[kinds][];
        animFrames = new byte[kinds][];
        holdOffsets = new byte[kinds][];
        for (int kind = 0, at = 1; kind < kinds; kind++) {
            int cells = data[at] * LAYOUT_ROWS[data[at + 1]];
            animInfo[kind] = new short[]{data[at], data[at + 1]};
            boolean hold = data[at + 2] != 0;
            at += 3;
            System.arraycopy(data, at, animFrames[kind] = new byte[cells * 3], 0, cells * 3);
            at += cells * 3;
            if (hold) {
                System.arraycopy(data, at, holdOffsets[kind] = new byte[cells * 2], 0, cells * 2);
                at += cells * 2;
            }
        }
        markerImage = markerImages[2];
        // Steps of the two kicking actions: lofted (struck at step 3) and ground (step 1).
        Racer.animTable = new short[][][]{
                {{0, 0}, {24, 0}, {32, 0}, {24, 0}, {0, 0}},
                {{0, 0}, {32, 0}, {0, 0}}
        };
        Racer.diveFrames = diveData != null && diveData.length >= 120 ? diveData : new byte[120];
    }

    /**
     * Load step 19. Racer.setMaxSpeed must be called: its default 0 keeps every player still.
     */
    public static final void initAi() {
        tactics = new int[2][19];
        System.arraycopy(difficulty[1], 0, tactics[humanTeam], 0, 19);
        System.arraycopy(difficulty[difficultyLevel], 0, tactics[1 - humanTeam], 0, 19);
        runSpeeds = new int[]{136};
        teamOrder = new byte[2][11];
        for (int i = 0; i < 11; i++) {
            // forwards first
            teamOrder[0][i] = (byte) (10 - i);
            teamOrder[1][i] = (byte) (21 - i);
        }
        ballChasers = new Racer[2];
        targetMen = new Racer[2];
        overlapRunners = new Racer[2];
        overlapCells = new int[2];
        teamState = new int[2][6];
        defenseLineX = new int[2];
        guardPosts = new int[2][3];
        ballColumn = new int[2];
        Racer.setMaxSpeed(256);
    }

    public static final void initTimers() {
        frameCount = 0;
        clock = 0;
    }

    public static final void initControls() {
        keyState = 0;
        keyStateHeld = 0;
        keyPressed = 0;
        keyReleased = 0;
        keyTapped = 0;
        keyBoost = 0;
        keyHoldTime = 0;
        inputLock = 0;
        controlled = null;
    }

    public static final void initHud() {
        showControlMarker = true;
        showPassMarker = true;
    }

    /**
     * Sets raceState and clears the result. State 3 is a forfeit (fewer than 7 players available):
     * the match is lost 0-3 without being loaded, so everything read back is allocated here.
     */
    public static final void setState(int s) {
        raceState = s;
        initGoals();
        initScoreboard();
        matchFlags = 0;
        if (s == 3) {
            scores[1] = 3;
            matchFlags = 1;
        }
    }

    public static final void startMatch() {
        // Penalty practice (35) starts in the shoot-out.
        gameMode = GameCanvas.selectedOption == 35 ? 4 : 0;
        // In training the human's team-mates stand still.
        frozenMode = GameCanvas.selectedOption == 34 ? 1 : 0;
        paused = false;
        frozen = false;
        matchOver = false;
        startPeriod();
        // the team badges banner, and the crowd loop
        GameCanvas.setMessage(null, 3);
        SoundMidlet.playSound(8, 0);
    }

    /**
     * Starts the next period, swapping ends on screen except for the shoot-out.
     */
    public static final void resume(boolean nextPeriod) {
        if (nextPeriod) {
            gameMode++;
            clock = 0;
            if (gameMode < 4) {
                mirrored = !mirrored;
                Racer.mirrorFormation();
                Racer.leftMask = mirrored ? 8 : 4;
                Racer.rightMask = mirrored ? 4 : 8;
            }
        }
        frozen = false;
        paused = false;
        startPeriod();
    }

    /**
     * The teams take turns: team 0 kicks off periods 0 and 2, team 1 periods 1 and 3. The
     * shoot-out starts with team 0's penalty.
     */
    private static void startPeriod() {
        clock = 0;
        whistleTimer = 0;
        if (gameMode > 3) {
            kicksTaken = new int[2];
            restartKind = PENALTY;
            restartTeam = 0;
            setUpRestart();
        } else {
            setUpKickOff(gameMode & 1);
        }
    }

    /**
     * Frees what the front-end screens need; release(true) restores it. The match survives.
     */
    public static final void prepare() {
        HudRenderer.unload(false);
        pitchUnloaded = true;
        System.gc();
        Thread.yield();
    }

    /**
     * Undoes prepare. It may be called without one, so it only reloads what is missing. Play
     * resumes here after the team menus: the substitutions paired there, and the formation chosen
     * there (the table is built only for them), come into effect.
     */
    public static final void release(boolean reload) {
        if (reload && pitchUnloaded && players != null) {
            new HudRenderer();
            pitchUnloaded = false;
        }
        if (players != null) {
            Card[] squad = GameCanvas.players;
            for (int i = 0; i < squad.length; i++) {
                Card out = squad[i];
                if (out.pairRole == 2) {
                    Card in = out.partner;
                    GameCanvas.swapPlayers(out.index, in.index);
                    out.locked = true;
                    in.locked = true;
                    out.partner = null;
                    in.partner = null;
                    out.pairRole = 0;
                    in.pairRole = 0;
                }
            }
            loadCards(true, false);
            if (GameCanvas.cachedTable != null) {
                Racer.setupFormation(0, GameCanvas.cachedTable);
            }
        }
    }

    /**
     * Ends the match and frees it. The result (scores, scorers) stays until the next setState;
     * formationData stays for the help screen.
     */
    public static final void reset() {
        HudRenderer.unload(true);
        pitchUnloaded = true;
        Racer.releaseStatics();
        Racer.diveFrames = null;
        players = null;
        playerCards = null;
        drawOrder = null;
        controlled = null;
        passTarget = null;
        supportPlayer = null;
        focusPlayer = null;
        overlapCarrier = null;
        ballHolder = null;
        lastTouch = null;
        lastKicker = null;
        ballChasers = null;
        targetMen = null;
        overlapRunners = null;
        sprites = null;
        goalImage = null;
        hudPanel = null;
        animInfo = null;
        animFrames = null;
        holdOffsets = null;
        markerImage = null;
        ballFrames = null;
        animData = null;
        markerImages = null;
        diveData = null;
        spriteSheets = null;
        spriteRects = null;
        // A paused flag left set would mute every sound in the menus.
        paused = false;
        frozen = false;
        matchOver = false;
    }

    /**
     * 0 is a normal match; 1 keeps the human team's other outfielders still (training).
     */
    public static final void setMode(int mode) {
        frozenMode = mode;
    }

    /**
     * relink: copy each card's skills and name into its Racer again. replace: start the training
     * drill again, with the settings as they are now.
     */
    public static final void loadCards(boolean relink, boolean replace) {
        if (relink) {
            Card[] squad = GameCanvas.players;
            for (int i = 0; i < 22; i++) {
                Card card = squad[i < 11 ? i : i + 5];
                playerCards[i] = card;
                System.arraycopy(card.skillValues, 0, players[i].stats, 0, 6);
                players[i].label = card.name;
            }
        }
        if (replace) {
            if (matchPhase != 4 || lastKicker != null || restartTeam != humanTeam) {
                setUpKickOff(humanTeam);
            } else {
                // Its kick-off is still to be taken: the taker and the receiver keep their
                // places, which queueing their states again would not give them.
                queueTeam(1 - humanTeam, 19);
            }
        }
    }

    /**
     * Sets up a kick-off for team at once (start of a period, the training drill): both teams
     * in their own half, the taker and the receiver at the centre spot.
     */
    public static final void setUpKickOff(int team) {
        whistleTimer = 0;
        restartKind = KICK_OFF;
        restartTeam = team;
        restartX = 0;
        restartY = 0;
        setUpRestart();
    }

    /**
     * The pause menu's "simulate": the rest of the match is decided at once. Every game minute
     * left gives each team one chance in 64 of a goal, by the outfielder nearest a random spot
     * of the goal line it attacks; a draw that needs a winner goes on into extra time, then into
     * a shoot-out whose kicks go in three times in four. The final whistle then ends the match
     * as usual: render thaws it, and update hands over. A demo stops at half time, as in play.
     */
    public static final boolean simulateRest(boolean confirm) {
        while (gameMode < 4) {
            for (; clock < (gameMode < 2 ? periodFrames : periodFrames / 3); clock += periodFrames / 45) {
                for (int team = 0; team < 2; team++) {
                    if (Racer.randomInt(64) == 0) {
                        lastTouch = nearest(team, team == 0 ? 13440 : -13440, Racer.randomInt(17408) - 8704, null);
                        stats[3 + team]++;
                        goal(team);
                    }
                }
            }
            if ((gameMode & 1) != 0 && (!needsWinner || scores[0] != scores[1]) || GameCanvas.demoMode) {
                break;
            }
            gameMode++;
            clock = 0;
            kicksTaken = new int[2];
        }
        while (gameMode > 3 && !shootOutDecided()) {
            int team = kicksTaken[0] > kicksTaken[1] ? 1 : 0;
            kicksTaken[team]++;
            if (Racer.randomInt(4) != 0) {
                scores[(gameMode == 5 ? 4 : 2) + team]++;
            }
        }
        endPeriod();
        matchOver = true;
        return true;
    }

    /**
     * One frame, state 60 only. A soft key pauses; GameCanvas shows the pause menu next.
     */
    public static final void update() {
        if ((GameCanvas.keyPressed & 0x300) != 0) {
            paused = true;
            return;
        }
        frameCount++;
        clock++;
        keyState = GameCanvas.keyState;
        keyPressed = GameCanvas.keyPressed;
        keyReleased = GameCanvas.prevKeyState;
        keyBoost = GameCanvas.repeatPressKeys;
        keyStateHeld = GameCanvas.lastKeyState;
        pressAge = keyPressed != 0 ? 0 : pressAge + 1;
        keyTapped = pressAge <= 4 ? keyReleased : 0;
        // Counts while the directions are held, restarts on a new press, keeps its value after
        // release.
        if ((keyPressed & 0x3c) != 0) {
            keyHoldTime = 1;
        } else if ((keyState & 0x3c) != 0 && keyHoldTime < 16) {
            keyHoldTime++;
        }
        if (inputLock > 0) {
            inputLock--;
            keyPressed = 0;
        }
        if (pauseCounter > 0) {
            pauseCounter--;
        }
        analyseTeams();
        Racer.resetIfStalled();
        Racer.updateSpacing();
        Racer.updateFormation(0);
        Racer.updateFormation(1);
        for (int i = 0; i < 22; i++) {
            players[i].tick();
        }
        switchControl();
        if (ballHolder == null) {
            predictBall(1);
            ballX = predX;
            ballY = predY;
            ballZ = predZ;
            ballVelX = predVelX;
            ballVelY = predVelY;
            ballVelZ = predVelZ;
        }
        referee();
    }

    /**
     * The referee, once per frame after the ball has moved: the clock, out of play, goals,
     * restarts and the hand-over to GameCanvas at the end of a period.
     */
    private static void referee() {
        if (matchPhase == 10) {
            // render has thawed the match after the period's whistle
            handOver();
            return;
        }
        if (countdown < 3 && (frameCount & 7) == 0) {
            countdown++;
        }
        if (whistleTimer > 0) {
            if (--whistleTimer == 0) {
                setUpRestart();
            }
        } else if (gameMode > 3) {
            refereePenalty();
        } else {
            if (matchPhase == 1 && lastTouch != null) {
                // possession, counted in frames
                stats[lastTouch.team]++;
            }
            if (raceState == 13 && matchPhase == 1
                    || matchPhase == 3 && lastKicker != null && (Racer.absValue(ballX) < 9216 || lastTouch != lastKicker)
                    || matchPhase == 4 && lastKicker != null && Racer.approxLength(ballX, ballY) > 2342) {
                // The restart has been taken: a goal kick once it has left the box or been
                // touched, a kick-off once the ball has left the centre circle.
                triggerEvent(1);
            }
            if (matchPhase == 3 && lastKicker == null && ++kickAge == 100) {
                // The computer's goal kick taker waits for the wall line to be clear: lift it
                // from wanderers who keep crossing it.
                Racer.setTeamForces(0x42, 1 - possessionTeam);
            }
            if ((matchPhase == 1 || matchPhase == 3 && lastKicker != null) && ballHolder == null) {
                checkBall();
            }
            if (GameCanvas.selectedOption != 34 && clock >= (gameMode < 2 ? periodFrames : periodFrames / 3)
                    && matchPhase != 2 && matchPhase != 8 && !kicking()) {
                endPeriod();
            }
            if ((frameCount & 15) == 0) {
                // energy drain of the players on the pitch
                for (int i = 21; i >= 0; i--) {
                    playerCards[i].energy = Racer.maxValue(0, playerCards[i].energy - 24 - (players[i].speed >> 2));
                }
            }
        }
        lastBallX = ballX;
        lastBallY = ballY;
        lastBallZ = ballZ;
    }

    /**
     * Out of play over a touchline or a goal line, or a goal.
     */
    private static void checkBall() {
        if (Racer.absValue(ballX) > 13440) {
            // team 0 attacks the +x goal
            int attackers = ballX > 0 ? 0 : 1;
            boolean attackersLast = lastTouch != null && lastTouch.team == attackers;
            if (attackersLast) {
                // shots
                stats[3 + attackers]++;
            }
            if (crossedInGoal()) {
                goal(attackers);
            } else if (attackersLast) {
                whistle(GOAL_KICK, 1 - attackers, ballX > 0 ? 12032 : -12032, ballY > 0 ? 1400 : -1400, 24);
            } else {
                // corners
                stats[9 + attackers]++;
                whistle(CORNER, attackers, ballX > 0 ? 13312 : -13312, ballY > 0 ? 8576 : -8576, 24);
            }
        } else if (Racer.absValue(ballY) > 8704 && (Racer.absValue(lastBallY) <= 8704 || ballY * ballVelY > 0)) {
            // A throw-in leaves the hands outside the line: only a ball crossing the line, or
            // moving away from the pitch, is out.
            int team = lastTouch != null ? 1 - lastTouch.team : 1 - possessionTeam;
            whistle(THROW_IN, team, Racer.maxValue(-13184, Racer.minValue(13184, ballX)), ballY > 0 ? 8704 : -8704, 24);
        }
    }

    /**
     * The ball, now behind a goal line, crossed it between the last frame and this one inside the
     * goal: the test uses where it crossed, as the net holds a ball that went in at the posts.
     */
    private static boolean crossedInGoal() {
        int lineX = ballX > 0 ? 13440 : -13440;
        int dx = ballX - lastBallX;
        int t = dx == 0 ? 256 : (lineX - lastBallX << 8) / dx;
        return Racer.absValue(lastBallX) <= 13440 && Racer.absValue(lastBallY + ((ballY - lastBallY) * t >> 8)) < 937
                && lastBallZ + ((ballZ - lastBallZ) * t >> 8) < 625;
    }

    /**
     * Stops play: the restart is set up after delay frames, during which nobody can reach the
     * ball.
     */
    private static void whistle(int kind, int team, int x, int y, int delay) {
        prevMatchPhase = matchPhase;
        matchPhase = 2;
        raceState = 13;
        restartKind = kind;
        restartTeam = team;
        restartX = x;
        restartY = y;
        // The fast game (option 12, fastMode) halves the stoppages.
        whistleTimer = fastMode ? delay >> 1 : delay;
        pauseCounter = whistleTimer;
        SoundMidlet.stopPlayback();
        // One sound plays at a time: the kick-off after a goal is announced by the goal sound.
        SoundMidlet.playSound(kind == KICK_OFF ? SOUND_GOAL : SOUND_WHISTLE, 1);
        GameCanvas.setMessage(GameCanvas.strings[RESTART_TEXTS[kind]], 2);
    }

    private static void goal(int team) {
        scores[team]++;
        // on target
        stats[6 + team]++;
        int n = scorerCounts[0] + scorerCounts[1];
        if (lastTouch != null && n < scorerCards.length) {
            // An own goal is credited to the scoring team under the defender's card.
            scorerCards[n] = playerCards[lastTouch.teamOffset + lastTouch.slot];
            // A goal in a period's added time shows the period's last minute and "+".
            int length = gameMode < 2 ? periodFrames : periodFrames / 3;
            goalDetails[n << 1] = (byte) (minute(Racer.minValue(clock, length)) | (clock > length ? 0x80 : 0));
            goalDetails[(n << 1) + 1] = (byte) team;
            scorerCounts[team]++;
        }
        whistle(KICK_OFF, 1 - team, 0, 0, 36);
        // The scorers celebrate: Racer plays the celebration for the team not in possession.
        raceState = 3;
        setPieceFlags = 4 << team;
        possessionTeam = 1 - team;
        queueTeam(0, 29);
        queueTeam(1, 29);
        GameCanvas.setMessage(null, 1);
    }

    /**
     * The game minute of a period's clock: 45 per half, 15 per extra-time half.
     */
    private static int minute(int frames) {
        return (gameMode < 2 ? 45 * gameMode : 60 + 15 * gameMode) + 45 * frames / periodFrames;
    }

    /**
     * True while a player's kick action runs: its steps follow the animation, which goes on
     * while the match is frozen, so the match must not freeze in the middle of one. A kick
     * started this frame has not entered state 30 yet, but it shows its animation at once: 6 for
     * a ground kick, 8 for a lofted one, which nothing else plays.
     */
    private static boolean kicking() {
        for (int i = 21; i >= 0; i--) {
            if (players[i].animKind == 6 || players[i].animKind == 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * The period's whistle: the match freezes behind the banner, and the next update hands over.
     */
    private static void endPeriod() {
        prevMatchPhase = matchPhase;
        matchPhase = 10;
        raceState = 10;
        frozen = true;
        SoundMidlet.stopPlayback();
        SoundMidlet.playSound(SOUND_WHISTLE, 1);
        GameCanvas.setMessage(GameCanvas.strings[(gameMode & 1) == 0 && gameMode < 4 ? TEXT_HALF_TIME : TEXT_FULL_TIME], 2);
    }

    /**
     * After a period: the break screen (44) at half time and before extra time or penalties,
     * else the result and the statistics (45), or the post-match menu (48) in penalty practice.
     */
    private static void handOver() {
        matchPhase = 2;
        if (gameMode < 4 && ((gameMode & 1) == 0 || needsWinner && scores[0] == scores[1])) {
            GameCanvas.nextPeriodTextId = NEXT_PERIOD_TEXTS[gameMode];
            GameCanvas.setNextScreen(44);
            return;
        }
        int home = scores[0];
        int away = scores[1];
        if (gameMode > 3) {
            home = shootOutGoals(0);
            away = shootOutGoals(1);
        }
        matchFlags = home > away ? 0 : home == away ? 3 : 1;
        matchOver = true;
        GameCanvas.setNextScreen(GameCanvas.selectedOption == 35 ? 48 : 45);
    }

    private static int shootOutGoals(int team) {
        return (scores[2 + team] & 0xff) + scores[4 + team];
    }

    /**
     * Shoot-out: once the penalty has been struck, a goal, a ball out of play, held by the keeper
     * or dead after 4 seconds ends the kick. Best of five, then sudden death.
     */
    private static void refereePenalty() {
        if (lastKicker == null || matchPhase == 2) {
            return;
        }
        boolean scored = false;
        if (Racer.absValue(ballX) > 13440) {
            scored = crossedInGoal();
        } else if (ballHolder == null && ++kickAge < 48) {
            return;
        }
        int team = restartTeam;
        kicksTaken[team]++;
        if (scored) {
            scores[(gameMode == 5 ? 4 : 2) + team]++;
        }
        boolean decided = shootOutDecided();
        whistle(PENALTY, 1 - team, 0, 0, 36);
        // The kicker's team celebrates a goal, the keeper's team a miss.
        raceState = 3;
        possessionTeam = scored ? team : 1 - team;
        setPieceFlags = 4 << possessionTeam;
        GameCanvas.setMessage(scored ? null : GameCanvas.strings[TEXT_MISSED], scored ? 1 : 2);
        if (decided) {
            whistleTimer = 0;
            endPeriod();
        }
    }

    /**
     * Best of five, then sudden death (gameMode 5) once both teams have taken five.
     */
    private static boolean shootOutDecided() {
        int home = shootOutGoals(0);
        int away = shootOutGoals(1);
        if (gameMode == 5) {
            return kicksTaken[0] == kicksTaken[1] && home != away;
        }
        if (home + 5 - kicksTaken[0] < away || away + 5 - kicksTaken[1] < home) {
            return true;
        }
        if (kicksTaken[1] == 5) {
            gameMode = 5;
        }
        return false;
    }

    /**
     * Queues a state for a team's outfielders; keepers go to their goal (25) except at a
     * kick-off (19). Parked players stay beside the pitch.
     */
    private static void queueTeam(int team, int state) {
        for (int i = team * 11 + 10; i >= team * 11; i--) {
            Racer player = players[i];
            if (parked(i)) {
                player.posX = -1024 + (i << 6);
                player.posY = -9400;
                player.queueState(29, true);
            } else {
                player.queueState((player.flags & 1) != 0 && state != 19 && state != 29 ? 25 : state, true);
            }
        }
    }

    /**
     * Sent off, suspended, or left out of the training drill (competition 34, the tutorial too):
     * there the computer team fields its first GameCanvas.trainingOpponents outfielders, defenders first, and
     * its keeper only with the keeper option (dataTable[14]) on.
     */
    private static boolean parked(int i) {
        return (playerCards[i].bookingFlags & 16) != 0 || playerCards[i].isSuspended || GameCanvas.selectedOption == 34 && i / 11 != humanTeam
                && (i % 11 == 0 ? GameCanvas.dataTable[14][0] != 1 : i % 11 > GameCanvas.trainingOpponents);
    }

    /**
     * The team's outfielder on the pitch nearest to (x, y), other than skip.
     */
    private static Racer nearest(int team, int x, int y, Racer skip) {
        Racer best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = team * 11 + 10; i > team * 11; i--) {
            Racer player = players[i];
            int distance = Racer.approxLength(player.posX - x, player.posY - y);
            if (player != skip && !parked(i) && distance < bestDistance) {
                best = player;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Sets up the restart the whistle announced: ball on the spot, every player
     * queued into the state Racer carries the restart out with, the constraints on the side not
     * taking it, and the human's player.
     */
    private static void setUpRestart() {
        // The training drill's computer team may be short of the players its restart needs (two
        // outfielders, or the keeper for a goal kick): the human team kicks off instead.
        if (GameCanvas.selectedOption == 34 && (nearest(restartTeam, 0, 0, nearest(restartTeam, 0, 0, null)) == null
                || restartKind == GOAL_KICK && parked(restartTeam * 11))) {
            restartKind = KICK_OFF;
            restartTeam = humanTeam;
            restartX = 0;
            restartY = 0;
        }
        int team = restartTeam;
        int other = 1 - team;
        boolean human = team == humanTeam;
        initBall();
        ballX = restartX;
        ballY = restartY;
        focusPlayer = null;
        possessionTeam = team;
        prevMatchPhase = matchPhase;
        setPieceFlags = 0;
        countdown = 0;
        pauseCounter = 12;
        raceState = 13;
        kickAge = 0;
        Racer.wallLineFlags = 0;
        Racer.distanceLimitFlags = 0;
        Racer.outOfPitchFlags = 0;
        Racer.setTeamForces(0x42, 0);
        Racer.setTeamForces(0x42, 1);
        Racer taker;
        switch (restartKind) {
            case KICK_OFF:
                matchPhase = 4;
                Racer.placeFormation(0, -11000, -600, -7000, 7000);
                Racer.placeFormation(1, 600, 11000, -7000, 7000);
                Racer.resetPositions();
                // each team in its own half, the other team out of the centre circle
                Racer.setWallLine(0, 0, 0, 256, 0);
                Racer.setWallLine(0, 0, 0, -256, 1);
                Racer.setDistanceLimit(2342, other);
                Racer.setTeamForces(0x52, team);
                Racer.setTeamForces(0x72, other);
                queueTeam(0, 19);
                queueTeam(1, 19);
                taker = nearest(team, 0, 0, null);
                taker.queueState(human ? 4 : 17, true);
                nearest(team, 0, 0, taker).queueState(18, true);
                controlled = human ? taker : nearest(humanTeam, 0, 0, null);
                return;
            case THROW_IN:
                matchPhase = 6;
                setPieceFlags = ballY < 0 ? 1 : 0;
                Racer.setDistanceLimit(512, other);
                Racer.setTeamForces(0x62, other);
                queueTeam(other, 12);
                queueTeam(team, 21);
                taker = nearest(team, ballX, ballY, null);
                taker.queueState(human ? 5 : 20, true);
                // The human throws to the player he controls; the AI sends one player looking
                // for space.
                Racer receiver = nearest(team, ballX, ballY, taker);
                receiver.queueState(human ? 6 : 22, true);
                controlled = human ? receiver : nearest(humanTeam, ballX, ballY, null);
                return;
            case CORNER:
                matchPhase = 11;
                setPieceFlags = (ballX > 0 ? 0x10 : 0) | (ballY > 0 ? 0x40 : 0);
                Racer.setDistanceLimit(2342, other);
                Racer.setTeamForces(0x62, other);
                queueTeam(other, 12);
                queueTeam(team, 24);
                taker = nearest(team, ballX, ballY, null);
                // centre-backs, centre midfielders and forwards go into the box
                for (int i = team * 11 + 10; i > team * 11; i--) {
                    if ((players[i].flags & 0x2a) != 0 && players[i] != taker && !parked(i)) {
                        players[i].placeAt(ballX > 0 ? -800 - Racer.randomInt(2400) : 800 + Racer.randomInt(2400), 5600 + Racer.randomInt(5000));
                    }
                }
                taker.queueState(human ? 3 : 15, true);
                break;
            case GOAL_KICK:
                matchPhase = 3;
                setPieceFlags = team == 0 ? 0x10 : 0;
                // the other team keeps out of the box
                int boxX = team == 0 ? -9216 : 9216;
                Racer.setWallLine(boxX, 0, boxX, team == 0 ? -256 : 256, other);
                Racer.setTeamForces(0x52, other);
                queueTeam(0, 24);
                queueTeam(1, 24);
                // a sent-off keeper's goal kicks are taken by the outfielder nearest the ball
                taker = parked(team * 11) ? nearest(team, ballX, ballY, null) : players[team * 11];
                taker.queueState(human ? 7 : 27, true);
                break;
            case FREE_KICK:
                matchPhase = 11;
                Racer.setDistanceLimit(2342, other);
                Racer.setTeamForces(0x62, other);
                queueTeam(other, 12);
                queueTeam(team, 24);
                taker = nearest(team, ballX, ballY, null);
                taker.placeAt(team == 0 ? -512 : 512, 0);
                taker.heading = team == 0 ? 0 : 128;
                taker.queueState(human ? 32 : 36, true);
                break;
            default:
                // the penalty: everybody else stands outside the box, or in the centre circle
                // during a shoot-out
                matchPhase = 8;
                ballX = team == 0 ? 10624 : -10624;
                ballY = 0;
                queueTeam(0, gameMode > 3 ? 29 : 16);
                queueTeam(1, gameMode > 3 ? 29 : 16);
                taker = null;
                for (int i = team * 11 + 10; i > team * 11; i--) {
                    Racer player = players[i];
                    if (gameMode > 3) {
                        player.posX = player.team == 0 ? -600 : 600;
                        player.posY = player.slot * 400 - 2200;
                        players[i + (team == 0 ? 11 : -11)].posX = -player.posX;
                        players[i + (team == 0 ? 11 : -11)].posY = player.posY;
                    } else {
                        // this slot of both teams
                        for (int j = i % 11; j < 22; j += 11) {
                            if (team == 0 ? players[j].posX > 9000 : players[j].posX < -9000) {
                                players[j].posX = team == 0 ? 8800 - Racer.randomInt(2000) : -8800 + Racer.randomInt(2000);
                            }
                        }
                    }
                    if (!parked(i) && (taker == null || (gameMode > 3
                            ? 10 - i % 11 == kicksTaken[team] % 10 : player.stats[0] > taker.stats[0]))) {
                        taker = player;
                    }
                }
                taker.placeAt(team == 0 ? -512 : 512, 0);
                taker.heading = team == 0 ? 0 : 128;
                taker.queueState(human ? 31 : 35, true);
                Racer keeper = players[other * 11];
                if (!parked(other * 11)) {
                    keeper.posX = team == 0 ? 13184 : -13184;
                    keeper.posY = 0;
                    keeper.heading = team == 0 ? 128 : 0;
                    keeper.queueState(human ? 37 : 33, true);
                }
                controlled = human ? taker : keeper;
                return;
        }
        controlled = human ? taker : nearest(humanTeam, ballX, ballY, null);
    }

    /**
     * One frame of ball physics on pred* and predVel*: gravity 21 and no drag in the air, a
     * bounce keeping 3/8 of the vertical speed, rolling friction 23 on the ground. A bounce costs
     * the friction once, plus 1 of planar speed for every 2 of falling speed over 128: a long
     * ball dropping from high bites into the grass, while Racer's low lobbed passes (falling at
     * about 80) keep the speed it plans them with.
     */
    private static void stepBall() {
        int fromX = predX;
        int fromY = predY;
        int fromZ = predZ;
        if (predZ > 0 || predVelZ > 0) {
            predX += predVelX;
            predY += predVelY;
            // -10 gives the exact parabola at whole frames
            predZ += predVelZ - 10;
            predVelZ -= 21;
            if (predZ <= 0) {
                predZ = 0;
                if (predVelZ < -42) {
                    slowBall(23 + Racer.maxValue(0, -predVelZ - 128 >> 1));
                    predVelZ = -predVelZ * 3 / 8;
                } else {
                    predVelZ = 0;
                }
            }
        } else {
            slowBall(23);
            predX += predVelX;
            predY += predVelY;
        }
        hitGoal(fromX, fromY, fromZ);
    }

    /**
     * The goal frames, for a ball that moved from (fromX, fromY, fromZ) to pred*. Posts stand at
     * y = +-937 on the goal lines and the bar at z = 625; 48 is a post's and the ball's radius
     * together. A ball meeting them on its way over the line rebounds at half speed; one that
     * went in between them stays inside the net, 512 deep, which soaks up most of its speed.
     */
    private static void hitGoal(int fromX, int fromY, int fromZ) {
        int depth = Racer.absValue(predX) - 13440;
        int before = 13440 - Racer.absValue(fromX);
        int line = fromX > 0 ? 13440 : -13440;
        if (before >= 0) {
            if (depth <= 0) {
                return;
            }
            // where it crossed the line this frame
            int y = Racer.absValue(fromY + (predY - fromY) * before / (before + depth));
            int z = fromZ + (predZ - fromZ) * before / (before + depth);
            if (y >= 937 + 48 || z >= 625 + 48) {
                return;
            }
            if (y > 937 - 48 || z > 625 - 48) {
                predX = line + line - predX;
                predVelX = -predVelX >> 1;
                return;
            }
        } else if (Racer.absValue(fromY) > 937 || fromZ > 625) {
            // behind the goal line, outside the goal
            return;
        }
        if (depth > 512 || depth <= 0) {
            // the back of the net, or back out through the mouth
            predX = line > 0 ? (depth > 0 ? 13952 : 13441) : (depth > 0 ? -13952 : -13441);
            predVelX = -predVelX >> 3;
        }
        if (Racer.absValue(predY) > 937) {
            predY = predY > 0 ? 937 : -937;
            predVelY = -predVelY >> 2;
        }
        if (predZ > 625) {
            predZ = 625;
            predVelZ = 0;
        }
    }

    private static void slowBall(int loss) {
        int speed = Racer.approxLength(predVelX, predVelY);
        if (speed <= loss) {
            predVelX = 0;
            predVelY = 0;
        } else {
            predVelX = predVelX * (speed - loss) / speed;
            predVelY = predVelY * (speed - loss) / speed;
        }
    }

    /**
     * Writes the ball position after the given number of frames to predX/Y/Z, with the same
     * physics as update. A held ball stays where it is.
     */
    public static final void predictBall(int frames) {
        predX = ballX;
        predY = ballY;
        predZ = ballZ;
        if (ballHolder != null) {
            return;
        }
        predVelX = ballVelX;
        predVelY = ballVelY;
        predVelZ = ballVelZ;
        while (frames-- > 0) {
            stepBall();
        }
    }

    /**
     * Applies the kicker's path as the ball velocity. A zero path stops the ball.
     */
    public static final void kickBall(Racer kicker) {
        // A throw (action 9) calls this on every frame of the action: only the release counts.
        // Until a restart is taken, the ball is the taking team's: the other team's touches do not count.
        if (ballHolder != kicker && (ballHolder != null || kicker.state == 30 && kicker.subState == 9)
                || matchPhase != 1 && lastKicker == null && kicker.team != possessionTeam) {
            return;
        }
        ballHolder = null;
        ballVelX = kicker.kickX;
        ballVelY = kicker.kickY;
        ballVelZ = kicker.kickZ;
        lastTouch = kicker;
        lastKicker = kicker;
        possessionTeam = kicker.team;
        if (kicker.kickZ > 150) {
            // A long lofted ball: the kicker's team-mate nearest to where it lands runs there.
            predictBall(0);
            predVelX = ballVelX;
            predVelY = ballVelY;
            predVelZ = ballVelZ;
            int frames = 48;
            do {
                stepBall();
            } while (predZ > 0 && --frames > 0);
            Racer.landingPoint[0] = predX;
            Racer.landingPoint[1] = predY;
            Racer.pursuitTarget = nearest(kicker.team, predX, predY, kicker);
        }
        // A restart kick puts the ball back in play; a goal kick stays in phase 3 until the ball
        // has left the box.
        if (matchPhase != 1 && matchPhase != 2 && matchPhase != 3 && matchPhase != 10) {
            prevMatchPhase = matchPhase;
            matchPhase = 1;
        }
    }

    /**
     * A keeper's punch: the ball flies away from the keeper's own goal at 349..448, rising at
     * 80..120.
     */
    public static final void punchBall(Racer keeper) {
        int dx = ballX - (keeper.team == 0 ? -13440 : 13440);
        int dy = ballY;
        int length = Racer.approxLength(dx, dy);
        if (length == 0) {
            dx = keeper.team == 0 ? 1 : -1;
            length = 1;
        }
        int speed = 349 + Racer.randomInt(100);
        ballVelX = dx * speed / length;
        ballVelY = dy * speed / length;
        ballVelZ = 80 + Racer.randomInt(41);
        ballHolder = null;
        lastTouch = keeper;
        lastKicker = keeper;
        possessionTeam = keeper.team;
    }

    /**
     * Projects a world point to the screen into ballScreenX/Y.
     */
    public static final void projectBall(int x, int y, int z, boolean flip) {
        ballScreenX = projectX(x, y, flip);
        ballScreenY = projectY(y, z);
    }

    /**
     * Screen x of a world point; cameraX/Y is the screen position of the centre spot.
     */
    private static int projectX(int x, int y, boolean flip) {
        int offset = (int) ((long) x * 272243 / (211 * y + 10156288));
        return flip ? cameraX - offset : cameraX + offset;
    }

    private static int projectY(int y, int z) {
        return cameraY - (int) ((long) y * 153137 / (211 * y + 10156288)) - (z * 2098 >> 16);
    }

    /**
     * The ball strip has four 6x6 spin frames and the shadow in cell 4; a moving ball spins.
     */
    public static final void drawBall(int x, int y) {
        int frame = (ballVelX | ballVelY) != 0 ? frameCount >> 1 & 3 : 0;
        graphics.drawRegion(ballFrames[0], frame * 6, 0, 6, 6, 0, x, y, 3);
    }

    /**
     * Draws cell number cell of a horizontal strip of w x h cells, if the strip has that cell.
     */
    public static final void drawSpriteCell(Image image, int cell, int w, int h, int x, int y, int anchor) {
        if (image != null && (cell + 1) * w <= image.getWidth() && h <= image.getHeight()) {
            graphics.drawRegion(image, cell * w, 0, w, h, 0, x, y, anchor);
        }
    }

    /**
     * Hand offset of a holding animation, stored (x, y) per frame like the sprite anchors.
     */
    public static final int holdOffsetX(int kind, int row, int frame) {
        return holdOffsets[kind][(row * animInfo[kind][0] + frame) << 1];
    }

    public static final int holdOffsetY(int kind, int row, int frame) {
        return holdOffsets[kind][((row * animInfo[kind][0] + frame) << 1) + 1];
    }

    /**
     * The radar's player icon with its top-left at (x, y). Also used by the help screen outside
     * a match, so the kit colour falls back to white before any match.
     */
    public static final void drawPlayerIcon(int x, int y) {
        Graphics g = GameCanvas.graphics;
        g.setColor(0);
        g.fillRect(x, y, 5, 5);
        g.setColor(dotColors[0] != 0 ? dotColors[0] : 0xffffff);
        g.fillRect(x + 1, y + 1, 3, 3);
    }

    /**
     * The radar's ball icon; odd frames blink it off.
     */
    public static final void drawBallIcon(int x, int y, int frame) {
        if ((frame & 1) == 0) {
            Graphics g = GameCanvas.graphics;
            g.setColor(0);
            g.fillRect(x, y, 3, 3);
            g.setColor(0xffffff);
            g.fillRect(x + 1, y + 1, 1, 1);
        }
    }

    public static final int cellAt(int x, int y) {
        int column = Racer.maxValue(0, Racer.minValue(31, (x + 14336) / 896));
        int row = Racer.maxValue(0, Racer.minValue(15, (8704 - y) / 1088));
        return (row << 5) + column;
    }

    /**
     * Writes the centre of a cell to cellX/Y. Racer adds offsets to cells without bounds checks,
     * so the column and row are clamped first.
     */
    public static final void cellCenter(int cell) {
        int column = Racer.maxValue(0, Racer.minValue(31, cell & 31));
        int row = Racer.maxValue(0, Racer.minValue(15, cell >> 5));
        cellX = column * 896 - 14336 + 448;
        cellY = 8704 - row * 1088 - 544;
    }

    /**
     * The team analysis Racer reads, before the players move. Every frame: the cell each player
     * stands in, the chasers and who controls the ball, the offside lines and the human's pass
     * target. Every 8 frames the support player and target men, every 16 the team plans. One row
     * of cellValues is rated per frame, so the whole map takes 16 frames.
     */
    private static void analyseTeams() {
        for (int i = 511; i >= 0; i--) {
            cellOccupancy[i] = 0;
        }
        for (int i = 21; i >= 0; i--) {
            Racer player = players[i];
            cellOccupancy[player.gridCell = cellAt(player.posX, player.posY)]++;
        }
        // Catches and parries change lastTouch without kickBall. After a whistle the referee owns
        // possessionTeam: after a goal it goes to the conceding team, so the scorers celebrate.
        if (lastTouch != null && matchPhase == 1) {
            possessionTeam = lastTouch.team;
        }
        findChasers();
        for (int team = 0; team < 2; team++) {
            // The opponents' second-last player, the halfway line or the ball, whichever is
            // furthest forward; x is measured in the team's attacking direction.
            int dir = 1 - (team << 1);
            int last = -13440;
            int second = -13440;
            for (int i = 21 - team * 11; i >= 11 - team * 11; i--) {
                int x = dir * players[i].posX;
                if (x > last) {
                    second = last;
                    last = x;
                } else if (x > second) {
                    second = x;
                }
            }
            defenseLineX[team] = dir * Racer.maxValue(Racer.maxValue(0, dir * ballX), second);
        }
        findPassTarget();
        if ((frameCount & 7) == 0) {
            findSupport();
        }
        if ((frameCount & 15) == 0) {
            planTeams();
        }
        rateCells(frameCount & 15);
    }

    /**
     * Per team, the player who can reach the ball first, running at 181 with 200 of reach, along
     * the ball's next 16 frames (ballChasers[t]); where and when (teamState[t][0], [1], [3]; [4] how
     * far short it still is then) and whether it has the ball at its feet ([5]). Keepers only
     * chase into their own penalty area, and nobody chases while a restart is being set up.
     */
    private static void findChasers() {
        predictBall(0);
        predVelX = ballVelX;
        predVelY = ballVelY;
        predVelZ = ballVelZ;
        for (int frame = 0; frame < 16; frame++) {
            trackX[frame] = predX;
            trackY[frame] = predY;
            trackZ[frame] = predZ;
            if (ballHolder == null) {
                stepBall();
            }
        }
        boolean live = matchPhase == 1 || matchPhase == 3 && lastKicker != null;
        for (int team = 0; team < 2; team++) {
            Racer best = null;
            int bestFrame = 15;
            int bestGap = 0x7fffff;
            for (int i = team * 11 + 10; live && i >= team * 11; i--) {
                Racer player = players[i];
                // fallen, or sent off (parked in 29)
                if (player.state == 13 || player.state == 29 || player.state == 30 && player.subState == 2) {
                    continue;
                }
                int frame = -1;
                int gap;
                do {
                    frame++;
                    gap = Racer.approxLength(trackX[frame] - player.posX, trackY[frame] - player.posY) - 181 * frame - 200;
                } while (frame < 15 && (gap > 0 || trackZ[frame] > 218));
                // The player with the ball keeps it on a tie.
                if (player == lastTouch) {
                    gap -= 256;
                }
                if ((player.flags & 1) != 0 && ((1 - (team << 1)) * trackX[frame] > -9216 || Racer.absValue(trackY[frame]) > 5161)) {
                    continue;
                }
                if (frame < bestFrame || frame == bestFrame && gap < bestGap) {
                    best = player;
                    bestFrame = frame;
                    bestGap = gap;
                }
            }
            ballChasers[team] = best;
            int[] state = teamState[team];
            state[0] = trackX[bestFrame];
            state[1] = trackY[bestFrame];
            state[3] = bestFrame;
            state[4] = bestGap;
            state[5] = lastTouch == null || lastTouch.team != team ? 0 : lastTouch == best && (best.ballFlags & 4) != 0 ? 1 : 2;
        }
    }

    /**
     * The team-mate a tap of fire passes to, first time or from the feet, while the human team
     * has the ball: within 45 degrees of the held direction (or of the heading), preferring near,
     * straight ahead and unmarked.
     */
    private static void findPassTarget() {
        Racer carrier = controlled;
        passTarget = null;
        if (carrier == null || possessionTeam != carrier.team || gameMode > 3) {
            return;
        }
        int dirX = Racer.cosine(carrier.heading);
        int dirY = Racer.sine(carrier.heading);
        if ((keyStateHeld & 0x3c) != 0) {
            dirX = (keyStateHeld & Racer.leftMask) != 0 ? -256 : (keyStateHeld & Racer.rightMask) != 0 ? 256 : 0;
            dirY = (keyStateHeld & 0x10) != 0 ? 256 : (keyStateHeld & 0x20) != 0 ? -256 : 0;
        }
        int length = Racer.approxLength(dirX, dirY);
        int bestScore = 0x7fffff;
        for (int i = carrier.team * 11 + 10; i > carrier.team * 11; i--) {
            Racer mate = players[i];
            int dx = mate.posX - carrier.posX;
            int dy = mate.posY - carrier.posY;
            int dist = Racer.approxLength(dx, dy);
            int along = (dx * dirX + dy * dirY) / length;
            // cos 45 degrees is 181/256
            if (mate != carrier && mate.state != 29 && along << 8 >= dist * 181) {
                int score = dist + (dist - along << 2) - space(mate);
                if (score < bestScore) {
                    bestScore = score;
                    passTarget = mate;
                }
            }
        }
    }

    /**
     * Distance from a player to the nearest opponent, at most 2048.
     */
    private static int space(Racer player) {
        int free = 2048;
        for (int i = 21 - player.team * 11; i >= 11 - player.team * 11; i--) {
            free = Racer.minValue(free, Racer.approxLength(players[i].posX - player.posX, players[i].posY - player.posY));
        }
        return free;
    }

    /**
     * The carrier's outlet (supportPlayer): a team-mate level or ahead, 1024..6144 away and
     * with space. Per team the target man for long balls: the most advanced forward that is
     * onside, well ahead of the ball and unmarked.
     */
    private static void findSupport() {
        Racer carrier = lastTouch;
        supportPlayer = null;
        int bestScore = 0;
        for (int i = 21; carrier != null && i >= 0; i--) {
            Racer mate = players[i];
            int ahead = (1 - (mate.team << 1)) * (mate.posX - carrier.posX);
            int dist = Racer.approxLength(mate.posX - carrier.posX, mate.posY - carrier.posY);
            int free = space(mate);
            int score = free + (ahead >> 1) - (dist >> 2);
            if (mate.team == carrier.team && (mate.flags & 1) == 0 && mate.state != 29 && ahead > -512 && dist > 1024 && dist < 6144 && free >= 768
                    && score > bestScore) {
                bestScore = score;
                supportPlayer = mate;
            }
        }
        for (int team = 0; team < 2; team++) {
            int dir = 1 - (team << 1);
            Racer best = null;
            for (int i = team * 11 + 10; i > team * 11; i--) {
                Racer forward = players[i];
                if ((forward.flags & 0x20) != 0 && forward.state != 29 && dir * forward.posX <= dir * defenseLineX[team] && dir * (forward.posX - ballX) > 1024
                        && (best == null || dir * forward.posX > dir * best.posX) && space(forward) >= 1024) {
                    best = forward;
                }
            }
            targetMen[team] = best;
        }
    }

    /**
     * Per team: the pass-search order (most advanced first), marking, the posts of the
     * full-backs and wide midfielders (two of each in Racer's 4-4-2) pushed 1024 forward, the
     * attacking column and, in play, the team's shape moved with the ball (pushed up 1500 when
     * it has the ball).
     */
    private static void planTeams() {
        for (int team = 0; team < 2; team++) {
            int dir = 1 - (team << 1);
            int first = team * 11;
            byte[] order = teamOrder[team];
            int backs = 0;
            int wide = 0;
            for (int i = 0; i < 11; i++) {
                Racer player = players[first + i];
                int j = i;
                while (j > 0 && dir * players[order[j - 1]].posX < dir * player.posX) {
                    order[j] = order[j - 1];
                    j--;
                }
                order[j] = (byte) (first + i);
                backs += (player.flags & 4) != 0 ? player.homeX : 0;
                wide += (player.flags & 0x10) != 0 ? player.homeX : 0;
            }
            guardPosts[team][1] = (backs >> 1) + dir * 1024;
            guardPosts[team][2] = (wide >> 1) + dir * 1024;
            ballColumn[team] = cellAt(ballX, ballY) & 31;
            mark(team);
            if (matchPhase == 1 || matchPhase == 3 || matchPhase == 5) {
                int from = Racer.maxValue(-11000, Racer.minValue(1500, dir * ballX - 9000 + (possessionTeam == team ? 1500 : 0)));
                int shift = Racer.maxValue(-1500, Racer.minValue(1500, ballY >> 2));
                Racer.placeFormation(team, team == 0 ? from : -from - 11000, team == 0 ? from + 11000 : -from, shift - 7000, shift + 7000);
            }
        }
        findRunners();
    }

    /**
     * Marking (markedPlayer) for when the team defends: the outfielder nearest the opponents' chaser
     * covers that chaser's intercept point, and each other outfielder, defenders first, takes
     * the nearest unmarked opponent in its zone around its home spot. The team's own chaser, and
     * anyone with nobody in its zone, marks nobody.
     */
    private static void mark(int team) {
        int first = team * 11;
        int other = 11 - first;
        Racer chaser = ballChasers[1 - team];
        Racer cover = null;
        // bits of the marked opponents, by slot
        int taken = 0;
        if (chaser != null) {
            int best = 0x7fffff;
            for (int i = first + 10; i > first; i--) {
                Racer player = players[i];
                int dist = Racer.approxLength(chaser.posX - player.posX, chaser.posY - player.posY);
                if (player != ballChasers[team] && player.state != 29 && dist < best) {
                    best = dist;
                    cover = player;
                }
            }
            taken = 1 << chaser.slot;
        }
        for (int i = first + 1; i <= first + 10; i++) {
            Racer player = players[i];
            player.markedPlayer = player == cover ? chaser : null;
            int best = 0x7fffff;
            for (int j = other + 10; player != cover && player != ballChasers[team] && player.state != 29 && j > other; j--) {
                Racer opponent = players[j];
                int dist = Racer.approxLength(opponent.posX - player.posX, opponent.posY - player.posY);
                if ((taken & 1 << opponent.slot) == 0 && opponent.state != 29 && Racer.absValue(opponent.posX - player.homeX) <= player.zoneDepth()
                        && Racer.absValue(opponent.posY - player.homeY) <= player.zoneWidth() && dist < best) {
                    best = dist;
                    player.markedPlayer = opponent;
                }
            }
            if (player.markedPlayer != null) {
                taken |= 1 << player.markedPlayer.slot;
            }
        }
    }

    /**
     * In open play, the wide midfielders of the team whose player has the ball at its feet
     * overlap it: each runs to the cell three columns ahead of the carrier in its own wing's row,
     * at the carrier's (overlapCarrier's) pace. Restarts set their own wall players.
     */
    private static void findRunners() {
        if (matchPhase != 1) {
            return;
        }
        Racer carrier = ballChasers[possessionTeam];
        overlapRunners[0] = null;
        overlapRunners[1] = null;
        overlapCarrier = null;
        if (carrier == null || teamState[possessionTeam][5] != 1 || (carrier.flags & 1) != 0) {
            return;
        }
        int column = Racer.maxValue(1, Racer.minValue(30, (carrier.gridCell & 31) + 3 - 6 * carrier.team));
        int n = 0;
        for (int i = carrier.team * 11 + 10; i > carrier.team * 11; i--) {
            Racer runner = players[i];
            if ((runner.flags & 0x10) != 0 && runner != carrier && runner.state != 29) {
                overlapRunners[n] = runner;
                overlapCells[n++] = (Racer.maxValue(1, Racer.minValue(14, cellAt(0, runner.homeY) >> 5)) << 5) + column;
                overlapCarrier = carrier;
            }
        }
    }

    /**
     * One row of cellValues: 1/32 of the cell's x (team 0 attacks +x), plus for every team-0
     * player and minus for every team-1 player within 2560 an influence of up to 160 that fades
     * with distance. Team 0 looks for large values, team 1 for small.
     */
    private static void rateCells(int row) {
        for (int cell = row << 5; cell < row + 1 << 5; cell++) {
            cellCenter(cell);
            int value = cellX >> 5;
            for (int i = 21; i >= 0; i--) {
                int influence = 160 - (Racer.approxLength(players[i].posX - cellX, players[i].posY - cellY) >> 4);
                if (influence > 0) {
                    value += i < 11 ? influence : -influence;
                }
            }
            cellValues[cell] = (short) value;
        }
    }

    /**
     * Moves the human team's control to another player: to a team-mate that gets the ball at its
     * feet; on '#' or '*' (Racer's switch mode 16, or the keys while chasing in state 1) to the
     * outfielder nearest the ball; and with assisted controls (assistedControls), at most once a second,
     * to the team's chaser while the controlled player is not on the ball. Restarts and the
     * shoot-out choose their own player.
     */
    private static void switchControl() {
        Racer current = controlled;
        if (current == null || matchPhase != 1 && matchPhase != 3 || gameMode > 3) {
            return;
        }
        Racer next = null;
        Racer owner = lastTouch;
        Racer chaser = ballChasers[humanTeam];
        boolean manual = Racer.inputMode == 16 || (keyPressed & 0xc0) != 0 && current.state == 1;
        if (manual) {
            Racer.resetDrive();
        }
        if (owner != null && owner.team == humanTeam && (owner.flags & 1) == 0 && (owner.ballFlags & 4) != 0) {
            next = owner;
        } else if (manual) {
            int best = 0x7fffff;
            for (int i = humanTeam * 11 + 10; i > humanTeam * 11; i--) {
                if (players[i] != current && players[i].state != 29 && players[i].distToBall < best) {
                    best = players[i].distToBall;
                    next = players[i];
                }
            }
        } else if (assistedControls && frameCount - switchFrame >= 12 && current.state != 30 && (owner != current || (current.ballFlags & 2) == 0)
                && chaser != null && (chaser.flags & 1) == 0) {
            next = chaser;
        }
        if (next != null && next != current) {
            controlled = next;
            switchFrame = frameCount;
        }
    }

    /**
     * A foul in open play: a free kick where it happened, or a penalty inside the offender's own
     * box. One foul in four is booked; a second booking, or one foul in 32, sends an outfielder
     * off.
     */
    public static final void commitFoul(Racer offender, int x, int y) {
        if (matchPhase != 1 || gameMode > 3) {
            return;
        }
        int team = offender.team;
        stats[12 + team]++;
        Card card = playerCards[offender.teamOffset + offender.slot];
        int bookings = stats[15 + team];
        if (Racer.randomInt(4) == 0) {
            stats[15 + team]++;
            if ((card.bookingFlags & 8) != 0 || Racer.randomInt(8) == 0 && (offender.flags & 1) == 0) {
                card.bookingFlags |= 16;
            }
            card.bookingFlags |= 8;
        }
        if ((team == 0 ? x < -9216 : x > 9216) && Racer.absValue(y) < 5161) {
            whistle(PENALTY, 1 - team, 0, 0, 24);
        } else {
            whistle(FREE_KICK, 1 - team, Racer.maxValue(-13184, Racer.minValue(13184, x)),
                    Racer.maxValue(-8448, Racer.minValue(8448, y)), 24);
        }
        if (stats[15 + team] != bookings) {
            GameCanvas.setMessage(GameCanvas.strings[(card.bookingFlags & 16) != 0 ? TEXT_RED_CARD : TEXT_YELLOW_CARD], 2);
        }
        if ((card.bookingFlags & 16) != 0) {
            // sent off: parked beside the pitch from the restart on, and not to be substituted
            offender.queueState(29, true);
            card.locked = true;
        }
    }

    /**
     * The keeper has gathered the ball; a kick by the other team counts as a shot on target.
     */
    public static final void keeperGathered(int team, boolean flag) {
        if (lastKicker != null && lastKicker.team != team) {
            stats[4 - team]++;
            stats[7 - team]++;
        }
        prevMatchPhase = matchPhase;
        matchPhase = 5;
        possessionTeam = team;
        setPieceFlags = 0;
    }

    /**
     * 1: the ball is back in play (kick-off received, keeper released it, a restart taken):
     * the restart's constraints are lifted. 5: keeper gathered.
     */
    public static final void triggerEvent(int id) {
        if (id == 1) {
            if (matchPhase != 1) {
                prevMatchPhase = matchPhase;
                matchPhase = 1;
            }
            raceState = 0;
            setPieceFlags = 0;
            Racer.setTeamForces(0x42, 0);
            Racer.setTeamForces(0x42, 1);
        }
    }

    /**
     * Random gate for a keeper's dive: n chances in 16.
     */
    public static final boolean rollChance(int n) {
        return Racer.randomInt(16) < n;
    }

    /**
     * Draws the whole 128x149 frame: pitch in rows 14..133, players far to near, ball, HUD and
     * banner. Also called behind menus while paused, so it must not advance the match.
     */
    public static final void render() {
        graphics = GameCanvas.graphics;
        // The camera moves a quarter of the way per frame toward putting the ball at (64, 73), the
        // middle of the pitch view. It holds still while paused so menus redraw the same view.
        if (!paused) {
            int targetX = 64 - (projectX(ballX, ballY, mirrored) - cameraX);
            int targetY = 73 - (projectY(ballY, 0) - cameraY);
            cameraX += targetX - cameraX >> 2;
            cameraY += targetY - cameraY >> 2;
        }
        graphics.setClip(0, 14, 128, 119);
        if (!pitchUnloaded) {
            HudRenderer.clampScroll();
            HudRenderer.render();
        } else {
            graphics.setColor(0x208020);
            graphics.fillRect(0, 14, 128, 119);
        }
        // Larger world y is further away. The order changes little between frames, so an
        // insertion sort is nearly linear.
        for (int i = 1; i < 22; i++) {
            Racer player = drawOrder[i];
            int j = i;
            while (j > 0 && drawOrder[j - 1].posY < player.posY) {
                drawOrder[j] = drawOrder[j - 1];
                j--;
            }
            drawOrder[j] = player;
        }
        drawGoals(0);
        boolean ballPending = true;
        for (int i = 0; i < 22; i++) {
            Racer player = drawOrder[i];
            if (ballPending && player.posY < ballY) {
                ballPending = false;
                drawFreeBall();
            }
            player.chooseFrame();
            int x = projectX(player.posX, player.posY, mirrored);
            int y = projectY(player.posY, 0);
            if (x > -16 && x < 144 && y > 14 && y < 165) {
                player.render(x, y);
            } else {
                player.advanceAnimation();
            }
        }
        if (ballPending) {
            drawFreeBall();
        }
        drawGoals(16);
        drawHud();
        GameCanvas.drawMessage(74);
        // A frozen match thaws once its banner has run out.
        if (frozen && GameCanvas.messageTicks == 0) {
            frozen = false;
        }
        if (matchOver) {
            paused = false;
        }
    }

    /**
     * Both goals from the goal image: the nets (cell x 0) before the players, the posts (cell x
     * 16) after them. The image's middle sits on the goal's centre, 312 high; the left goal is
     * mirrored.
     */
    private static void drawGoals(int cell) {
        for (int end = -13440; end <= 13440; end += 26880) {
            int x = projectX(end, 0, mirrored);
            graphics.drawRegion(goalImage, cell, 0, 16, 48, x < cameraX ? 2 : 0, x, projectY(0, 312),
                    x < cameraX ? 10 : 6);
        }
    }

    /**
     * Top band: the HUD panel, the short team names and the score. Bottom band: the controlled
     * player's name over the kick power bar, the clock (the shoot-out tally in a shoot-out) and
     * the radar.
     */
    private static void drawHud() {
        graphics.setClip(0, 0, 128, 149);
        // the menus' light row colour, under the dark font
        graphics.setColor(13948852);
        graphics.fillRect(0, 0, 128, 14);
        graphics.fillRect(0, 133, 128, 16);
        if (hudPanel != null) {
            graphics.drawImage(hudPanel, 0, 0, 20);
        }
        if (teamNames != null) {
            GameCanvas.drawText(teamNames[0], 2, 7, 6);
            GameCanvas.drawText(teamNames[1], 126, 7, 10);
        }
        GameCanvas.drawText(scores[0] + " - " + scores[1], 64, 7, 3);
        GameCanvas.drawText(gameMode < 4 ? minute(clock) + "'" : "(" + shootOutGoals(0) + " - " + shootOutGoals(1) + ")", 96, 140, 10);
        if (controlled != null && controlled.label != null) {
            GameCanvas.drawText(controlled.label, 2, 139, 6);
        }
        if (Racer.inputMode == 32 || Racer.inputMode == 64 || Racer.inputMode == 256 || Racer.inputMode == 512) {
            graphics.setColor(0xf0d020);
            graphics.fillRect(2, 145, Racer.kickPower * 48 >> 8, 2);
        }
        powerBarDirty = false;
        // The radar (option 237, on by default): the pitch at 1/1034 across and 1/1340 down,
        // centred on (113, 141), with the help page's icons for the controlled player and the ball.
        if (GameCanvas.dataTable[3][0] == 1) {
            graphics.setColor(0x206020);
            graphics.fillRect(99, 134, 28, 14);
            for (int i = 0; i < 22; i++) {
                graphics.setColor(dotColors[i < 11 ? 0 : 2]);
                graphics.fillRect(112 + (mirrored ? -players[i].posX : players[i].posX) / 1034, 140 - players[i].posY / 1340, 2, 2);
            }
            if (controlled != null) {
                drawPlayerIcon(111 + (mirrored ? -controlled.posX : controlled.posX) / 1034, 139 - controlled.posY / 1340);
            }
            drawBallIcon(112 + (mirrored ? -ballX : ballX) / 1034, 140 - ballY / 1340, frameCount >> 2);
        }
    }

    /**
     * The loose ball and its shadow. A holder may have let go during this pass, in which case
     * Racer has drawn the ball already.
     */
    private static void drawFreeBall() {
        if (ballHolder == null) {
            int x = projectX(ballX, ballY, mirrored);
            graphics.drawRegion(ballFrames[0], 24, 0, 6, 6, 0, x, projectY(ballY, 0), 3);
            drawBall(x, projectY(ballY, ballZ));
        }
    }
}
