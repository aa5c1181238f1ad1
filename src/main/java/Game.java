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
     * The player who last struck the ball (kick or punch), despite the name. Null from a restart
     * set-up until the taker has kicked.
     */
    public static Racer tackler;
    // outputs of predictBall
    public static int predX;
    public static int predY;
    public static int predZ;
    // outputs of dropBall
    public static int ballScreenX;
    public static int ballScreenY;

    // --- players and team analysis ---
    public static Racer[] players;
    // the card behind each Racer
    public static Card[] cars;
    /**
     * Per team, the player that chases the ball (not necessarily the goalkeeper). Null while a
     * team has nobody to send.
     */
    public static Racer[] keepers;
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
    public static Racer[] wallPlayers;
    public static int[] wallCells;
    public static Racer wallLeader;
    public static byte[][] teamOrder;
    public static int[] defenseLineX;
    public static int[][] guardPosts;
    public static int[] laneColumn;
    public static int[][] tactics;
    public static int[] runSpeeds;
    /**
     * One row of AI tactics per difficulty level; the AI team plays its level's row and the human
     * team the normal row (1). Columns are the tactics indices Racer reads: 1-3 marking gaps, 4
     * marking speed, 6 pressing speed, 7 stand-off, 8 press timer, 9 wait after a kick, 10
     * decision delay, 11 tackle cool-down, 14/15 keeper speeds, 17 hand radius, 18 dive scale.
     * Column 12 is the 1-in-N chance that a tackle from behind is a foul.
     */
    public static final int[][] difficulty = {
            {0, 256, 384, 512, 136, 0, 181, 384, 16, 6, 16, 24, 16, 0, 136, 181, 0, 128, 256},
            {0, 256, 384, 512, 136, 0, 181, 384, 16, 6, 8, 24, 12, 0, 136, 181, 0, 128, 256},
            {0, 256, 384, 512, 181, 0, 181, 384, 16, 6, 4, 24, 8, 0, 136, 181, 0, 128, 256},
            {0, 256, 384, 512, 181, 0, 181, 384, 16, 6, 2, 24, 6, 0, 136, 181, 0, 128, 256}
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
    public static boolean raceOver;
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
    public static boolean cfgFlag;
    public static boolean fastMode;

    // --- results read back by the competition code ---
    /**
     * [0],[1] goals; [2],[3] shoot-out goals (low byte); [4],[5] sudden-death goals.
     */
    public static int[] scores;
    // scorer cards in goal order, null-terminated
    public static Card[] savedCars;
    // per goal: minute (0x80 = added time), then the team credited
    public static byte[] savedFlags;
    public static int[] laneCounts;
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
    public static Image[] carFrames;
    public static byte[] defaultLabels;
    public static Image[] skyFrames;
    public static byte[] skyData;
    public static Image[] roadFrames;
    public static byte[][] roadData;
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
    // players sorted far to near for drawing
    private static Racer[] drawOrder;
    // set while the pitch map is unloaded (prepare, reset)
    private static boolean pitchUnloaded;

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
        GameCanvas.replayAuto = 0;
        int[][] options = GameCanvas.dataTable;
        difficultyLevel = options[1][0] - 1;
        cfgFlag = options[4][0] == 1;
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
        cars = new Card[22];
        drawOrder = new Racer[22];
        for (int i = 0; i < 22; i++) {
            (players[i] = new Racer()).initialize(i);
            drawOrder[i] = players[i];
        }
        loadCars(true, false);
        // Card.mirrored is the 44-byte lane table the squad loader allocates for the formation.
        Racer.laneBytes = Card.mirrored != null ? Card.mirrored : new byte[44];
        Racer.setupFormation(0);
        Racer.setupFormation(1);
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
        tackler = null;
    }

    public static final void initCrowd() {
        // The crowd loop (sound 8) starts in startMatch; nothing is held here yet.
    }

    /**
     * The scorer list holds up to 32 goals; savedFlags has two bytes per goal.
     */
    public static final void initScoreboard() {
        savedCars = new Card[32];
        savedFlags = new byte[64];
        laneCounts = new int[2];
        stats = new int[18];
    }

    /**
     * Load step 11: the centre spot at the middle of the pitch view (screen y 14..133). The map
     * is not loaded yet, so the camera is not clamped here.
     */
    public static final void init() {
        cameraX = 64;
        cameraY = 73;
    }

    /**
     * Load step 12, reading "/v" below offset 1622 only: step 13 continues on the same stream.
     */
    public static final void loadPitchGraphics() {
        // The goal frames are not drawn yet.
    }

    /**
     * Load step 15. Must not read from the open resource.
     */
    public static final void loadBanner() {
        // The HUD panel (GameCanvas.bannerImage) is not drawn yet.
    }

    /**
     * Load step 17. Until the frames are cut from roadFrames/roadData, each sprite set is one
     * small kit-coloured figure, and every animation has one frame in one direction row.
     */
    public static final void initSprites() {
        sprites = new Image[3][];
        for (int set = 0; set < 3; set++) {
            Image figure = Image.createImage(5, 9);
            Graphics g = figure.getGraphics();
            // set 0 is both keepers, sets 1 and 2 the outfield kits
            g.setColor(set == 0 ? 0xffff00 : dotColors[set - 1 << 1]);
            g.fillRect(0, 0, 5, 9);
            g.setColor(set == 0 ? 0 : dotColors[(set - 1 << 1) + 1]);
            g.fillRect(0, 5, 5, 4);
            (sprites[set] = new Image[1])[0] = figure;
        }
        animInfo = new short[15][];
        animFrames = new byte[15][];
        holdOffsets = new byte[15][];
        for (int kind = 0; kind < 15; kind++) {
            animInfo[kind] = new short[]{1, 3};
            animFrames[kind] = new byte[3];
            // Saves, dives, holding, catching, throwing and the throw-in hold carry the ball in
            // the hands, 6 px above the feet. Without offsets Racer would drop the ball.
            if (kind <= 4 || kind == 9 || kind == 13) {
                holdOffsets[kind] = new byte[]{0, 6};
            }
        }
        markerImage = skyFrames[2];
        // Steps of the two kicking actions: lofted (struck at step 3) and ground (step 1).
        Racer.animTable = new short[][][]{
                {{0, 0}, {24, 0}, {32, 0}, {24, 0}, {0, 0}},
                {{0, 0}, {32, 0}, {0, 0}}
        };
        Racer.trackFrames = skyData != null && skyData.length >= 120 ? skyData : new byte[120];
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
        keepers = new Racer[2];
        targetMen = new Racer[2];
        wallPlayers = new Racer[2];
        wallCells = new int[2];
        teamState = new int[2][6];
        defenseLineX = new int[2];
        guardPosts = new int[2][3];
        laneColumn = new int[2];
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
        paused = false;
        frozen = false;
        raceOver = false;
        resetCars(0);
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
        // The teams take turns: team 0 kicks off periods 0 and 2, team 1 periods 1 and 3.
        resetCars(gameMode & 1);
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
     * Undoes prepare. It may be called without one, so it only reloads what is missing.
     */
    public static final void release(boolean reload) {
        if (reload && pitchUnloaded && players != null) {
            new HudRenderer();
            pitchUnloaded = false;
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
        Racer.trackFrames = null;
        players = null;
        cars = null;
        drawOrder = null;
        controlled = null;
        passTarget = null;
        supportPlayer = null;
        focusPlayer = null;
        wallLeader = null;
        ballHolder = null;
        lastTouch = null;
        tackler = null;
        keepers = null;
        targetMen = null;
        wallPlayers = null;
        sprites = null;
        animInfo = null;
        animFrames = null;
        holdOffsets = null;
        markerImage = null;
        carFrames = null;
        defaultLabels = null;
        skyFrames = null;
        skyData = null;
        roadFrames = null;
        roadData = null;
        // A paused flag left set would mute every sound in the menus.
        paused = false;
        frozen = false;
        raceOver = false;
    }

    /**
     * 0 is a normal match; 1 keeps the human team's other outfielders still (training).
     */
    public static final void setMode(int mode) {
        frozenMode = mode;
    }

    /**
     * relink: copy each card's skills and name into its Racer again. replace: put the players
     * back on their formation spots.
     */
    public static final void loadCars(boolean relink, boolean replace) {
        if (relink) {
            Card[] squad = GameCanvas.players;
            for (int i = 0; i < 22; i++) {
                Card card = squad[i < 11 ? i : i + 5];
                cars[i] = card;
                System.arraycopy(card.laneOrder, 0, players[i].stats, 0, 6);
                players[i].label = card.name;
            }
        }
        if (replace) {
            Racer.resetPositions();
        }
    }

    /**
     * Sets up a kick-off for team: both teams in their own half, everybody standing (state 19)
     * until play resumes.
     */
    public static final void resetCars(int team) {
        ballX = 0;
        ballY = 0;
        ballZ = 0;
        ballVelX = 0;
        ballVelY = 0;
        ballVelZ = 0;
        ballHolder = null;
        lastTouch = null;
        tackler = null;
        focusPlayer = null;
        possessionTeam = team;
        prevMatchPhase = matchPhase;
        matchPhase = 4;
        setPieceFlags = 0;
        countdown = 0;
        pauseCounter = 12;
        raceState = 13;
        Racer.placeFormation(0, -11000, -600, -7000, 7000);
        Racer.placeFormation(1, 600, 11000, -7000, 7000);
        Racer.resetPositions();
        Racer.setLateralBias(0x42, 0);
        Racer.setLateralBias(0x42, 1);
        controlled = players[humanTeam * 11 + 10];
        for (int i = 21; i >= 0; i--) {
            Racer player = players[i];
            player.queueState(19, true);
            // the human team's forward nearest the centre takes control
            if (player.team == humanTeam && (player.flags & 0x20) != 0 && Racer.absValue(player.posX) < Racer.absValue(controlled.posX)) {
                controlled = player;
            }
        }
    }

    public static final boolean canAdvance(boolean confirm) {
        return false;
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
        keyBoost = GameCanvas.phase;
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
        for (int i = 21; i >= 0; i--) {
            players[i].lanePos = cellAt(players[i].posX, players[i].posY);
        }
        Racer.resetIfStalled();
        Racer.updateSpacing();
        Racer.updateFormation(0);
        Racer.updateFormation(1);
        for (int i = 0; i < 22; i++) {
            players[i].tick();
        }
        if (ballHolder == null) {
            predX = ballX;
            predY = ballY;
            predZ = ballZ;
            predVelX = ballVelX;
            predVelY = ballVelY;
            predVelZ = ballVelZ;
            stepBall();
            // Until the referee handles the ball going out, it bounces off the pitch edges.
            if (Racer.absValue(predX) > 13952) {
                predX = predX > 0 ? 13952 : -13952;
                predVelX = -predVelX >> 1;
            }
            if (Racer.absValue(predY) > 8960) {
                predY = predY > 0 ? 8960 : -8960;
                predVelY = -predVelY >> 1;
            }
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
    }

    /**
     * One frame of ball physics on pred* and predVel*: gravity 21 and no drag in the air, a
     * bounce keeping 3/8 of the vertical speed, rolling friction 23 on the ground.
     */
    private static void stepBall() {
        if (predZ > 0 || predVelZ > 0) {
            predX += predVelX;
            predY += predVelY;
            // -10 gives the exact parabola at whole frames
            predZ += predVelZ - 10;
            predVelZ -= 21;
            if (predZ <= 0) {
                predZ = 0;
                if (predVelZ < -42) {
                    predVelZ = -predVelZ * 3 / 8;
                    slowBall();
                } else {
                    predVelZ = 0;
                }
            }
        } else {
            slowBall();
            predX += predVelX;
            predY += predVelY;
        }
    }

    private static void slowBall() {
        int speed = Racer.approxLength(predVelX, predVelY);
        if (speed <= 23) {
            predVelX = 0;
            predVelY = 0;
        } else {
            predVelX = predVelX * (speed - 23) / speed;
            predVelY = predVelY * (speed - 23) / speed;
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
        if (ballHolder != kicker && (ballHolder != null || kicker.state == 30 && kicker.subState == 9)) {
            return;
        }
        ballHolder = null;
        ballVelX = kicker.pathX;
        ballVelY = kicker.pathY;
        ballVelZ = kicker.pathZ;
        lastTouch = kicker;
        tackler = kicker;
        possessionTeam = kicker.team;
        // A restart kick puts the ball back in play; a goal kick stays in phase 3 until the ball
        // has left the box.
        if (matchPhase != 1 && matchPhase != 2 && matchPhase != 3 && matchPhase != 10) {
            prevMatchPhase = matchPhase;
            matchPhase = 1;
        }
    }

    /**
     * A keeper's punch: the ball flies away from the keeper's own goal.
     */
    public static final void headBall(Racer keeper) {
        int dx = ballX - (keeper.team == 0 ? -13440 : 13440);
        int dy = ballY;
        int length = Racer.approxLength(dx, dy);
        if (length == 0) {
            dx = keeper.team == 0 ? 1 : -1;
            length = 1;
        }
        ballVelX = dx * 384 / length;
        ballVelY = dy * 384 / length;
        ballVelZ = 100;
        ballHolder = null;
        lastTouch = keeper;
        tackler = keeper;
        possessionTeam = keeper.team;
    }

    /**
     * Projects a world point to the screen into ballScreenX/Y.
     */
    public static final void dropBall(int x, int y, int z, boolean flip) {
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

    public static final void drawBall(int x, int y) {
        graphics.setColor(0);
        graphics.fillArc(x - 2, y - 2, 5, 5, 0, 360);
        graphics.setColor(0xffffff);
        graphics.fillArc(x - 1, y - 1, 3, 3, 0, 360);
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
     * A foul whistled in open play. Play goes on until free kicks are refereed; the foul is
     * counted in stats row 4.
     */
    public static final void commitFoul(Racer offender, int x, int y) {
        if (matchPhase == 1) {
            stats[12 + offender.team]++;
        }
    }

    /**
     * The keeper has gathered the ball.
     */
    public static final void awardSetPiece(int team, boolean flag) {
        prevMatchPhase = matchPhase;
        matchPhase = 5;
        possessionTeam = team;
        setPieceFlags = 0;
    }

    /**
     * 1: the ball is back in play (kick-off received, keeper released it). 5: keeper gathered.
     */
    public static final void triggerEvent(int id) {
        if (id == 1) {
            prevMatchPhase = matchPhase;
            matchPhase = 1;
            raceState = 0;
            Racer.setLateralBias(0x42, 0);
            Racer.setLateralBias(0x42, 1);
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
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 14);
        graphics.fillRect(0, 133, 128, 16);
        GameCanvas.drawText(scores[0] + " - " + scores[1], 64, 7, 3);
        if (gameMode < 4) {
            int minute = (gameMode < 2 ? 45 * gameMode : 60 + 15 * gameMode) + 45 * clock / periodFrames;
            GameCanvas.drawText(minute + "'", 124, 7, 10);
        }
        if (controlled != null && controlled.label != null) {
            GameCanvas.drawText(controlled.label, 64, 141, 3);
        }
        GameCanvas.drawMessage(74);
        // A frozen match thaws once its banner has run out.
        if (frozen && GameCanvas.eventCounter == 0) {
            frozen = false;
        }
        if (raceOver) {
            paused = false;
        }
    }

    /**
     * The loose ball and its shadow. A holder may have let go during this pass, in which case
     * Racer has drawn the ball already.
     */
    private static void drawFreeBall() {
        if (ballHolder == null) {
            int x = projectX(ballX, ballY, mirrored);
            graphics.setColor(0x104010);
            graphics.fillArc(x - 2, projectY(ballY, 0) - 1, 5, 3, 0, 360);
            drawBall(x, projectY(ballY, ballZ));
        }
    }
}
