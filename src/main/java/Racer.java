public final class Racer {

    // Fixed-point sine table over 256 steps per turn, amplitude 256.
    private static final short[] sineTable = new short[256];
    private static long randomSeed;
    static {
        // Each pass fills one entry in each quarter-turn by symmetry, so only indices 1..64 need
        // the polynomial.
        for (int index = 1; index != 65; ++index) {
            // Fixed-point polynomial for sin(index/256 turn) times 256, with Java truncating
            // toward zero. For index 64: (4096-34560)*4096/1080 = -115537,
            // (318727-115537)*64/50727 = 256, which gives the amplitude.
            int value = (318727 + (index * index - 34560) * index * index / 1080) * index / 50727;
            sineTable[index] = (short) value;
            sineTable[128 - index] = (short) value;
            sineTable[index + 128] = (short) (-value);
            sineTable[256 - index] = (short) (-value);
        }
        // Seeded from the clock, so every run draws a different random sequence.
        randomSeed = System.currentTimeMillis();
    }

    /**
     * integerSqrt(10752) = 103, since 103^2 = 10609 and 104^2 = 10816. Multiplied with a rise and
     * shifted down 8, it turns a height into a vertical launch speed.
     */
    public static final int radiusScale = integerSqrt(10752);
    /**
     * integerSqrt(1597830) = 1264, since 1264^2 = 1597696. It scales the summed rise and fall
     * roots into a flight time in 8-bit fixed point.
     */
    public static final int divScale = integerSqrt(1597830);
    private static final int sideAngleMin = cosine(80);
    private static final int sideAngleMax = cosine(64);
    private static final int sideAngleWide = cosine(96);
    /**
     * Interpolation slope, in 8-bit fixed point, between sideAngleMin and sideAngleMax across the
     * 163 units from distance 349 to 512 used in kickAngleAllowed.
     */
    private static final int sideAngleStep = (sideAngleMax - sideAngleMin << 8) / 163;
    private static final int turnAngle = cosine(32);
    private static final int driftAngle = sine(16);
    private static final int brakeAngle = cosine(36);
    /**
     * Each byte packs two player indices within a team, the low nibble as "from" and the high
     * nibble as "to". Negative bytes still decode, because the nibbles are masked.
     */
    private static final byte[] springPairs = new byte[]{18, 19, 21, 36, 38, 53, 55, 70, 72, 86, 87, 89, 104, 106, 121, -118, -102};
    public int team;
    public int teamOffset;
    public int slot;
    public byte[] stats;
    public String label;
    public static int leftMask;
    public static int rightMask;
    public int flags;
    public int posX;
    public int posY;
    public int leadX;
    public int leadY;
    public int velX;
    public int velY;
    public int speed;
    public int heading;
    public int gridCell;
    private static int sprintFrames;
    public int deltaX;
    public int deltaY;
    public int distToBall;
    private static int lastHitFrame;
    public Racer markedPlayer;
    public static byte[] formationSpots;
    private static final int[][] springLengths = new int[2][];
    public static final int[][] formationBounds = new int[2][4];
    public int homeX;
    public int homeY;
    private int diveAngle;
    private int diveScale;
    private static int penaltyDive;
    public static boolean penaltyTaken;
    public static boolean reversing;
    public int ballFlags;
    public static int stateStamp;
    public static int inputMode;
    public static int fireHeldFrames;
    public static int kickPower;
    public static int shotAimSide;
    private static int cacheFrame;
    private static Racer cachedRacer;
    private static boolean cachedReach;
    public static int aimX;
    public static int aimY;
    public static int aimZ;
    private static int aimSpeed;
    private static int aimDist;
    private static int aimCosine;
    public int kickX;
    public int kickY;
    public int kickZ;
    public static Racer pickupTarget;
    public static Racer pursuitTarget;
    public static final int[] landingPoint = new int[2];
    public int spriteDirection;
    private int prevState;
    public int state;
    private int nextState;
    private int queuedState;
    private int timer;
    private int waypointIndex;
    private static final int[] wanderOffsets = new int[]{1024, 0, -512, 512, 0, -1024, -512, 512};
    private static int pendingAction;
    private static int setPieceAngle;
    public int subState;
    public static short[][][] animTable;
    public static byte[] diveFrames;
    public int slideSpeed;
    public int forceBits;
    public int forceMask;
    public static final int[] teamForces = new int[2];
    private Racer facePlayer;
    private int faceX;
    private int faceY;
    private int faceMode;
    private int targetSpeed;
    private static int maxSpeed;
    private int targetX;
    private int targetY;
    private boolean targetAbsolute;
    private boolean brakeOnArrival;
    private int targetDist;
    private int stuckTimer;
    private int pushX;
    private int pushY;
    private int avoidX;
    private int avoidY;
    private int momX;
    private int momY;
    private static final int[][] lineSlopes = new int[2][4];
    public static int wallLineFlags;
    private static final int[] distLimits = new int[2];
    public static int distanceLimitFlags;
    public static int outOfPitchFlags;
    public int frameIndex;
    private int animMode;
    public int animKind;
    public int facingSide;
    private int animTick;
    private int animLimit;
    private int animStep;

    /**
     * Every state field starts at -1, so the first applyStateChange sees a change only once a real
     * state has been queued.
     */
    public Racer() {
        this.stats = new byte[6];
        this.spriteDirection = 2;
        this.prevState = -1;
        this.state = -1;
        this.nextState = -1;
        this.queuedState = -1;
    }

    public static final int absValue(int value) {
        if (value >= 0) {
            return value;
        }
        return -value;
    }

    public static final int maxValue(int first, int second) {
        if (first >= second) {
            return first;
        }
        return second;
    }

    public static final int minValue(int first, int second) {
        if (first < second) {
            return first;
        }
        return second;
    }

    // 48-bit linear congruential generator.
    public static final int randomInt(int bound) {
        randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
        // The cast applies before %, so the remainder is taken on the 31-bit int.
        return (int) (randomSeed >>> 17) % bound;
    }

    /**
     * Any int angle is accepted, because it is masked to one turn of 256 steps. The result lies in
     * -256..256.
     */
    public static final int sine(int angle) {
        return sineTable[angle & 0xff];
    }

    /**
     * Cosine is sine shifted by a quarter turn (64 steps).
     */
    public static final int cosine(int angle) {
        return sineTable[angle + 64 & 0xff];
    }

    // Binary search of the first quarter of the sine table.
    public static final int inverseSine(int value) {
        int low = 0;
        int mid = 32;
        int high = 64;
        boolean negative;
        if (value > 0) {
            negative = false;
        } else {
            value = -value;
            negative = true;
        }
        do {
            if (sineTable[mid] >= value) {
                high = mid;
            } else {
                low = mid;
            }
        } while ((mid = low + high >> 1) != low);
        if (negative) {
            return 256 - mid;
        }
        return mid;
    }

    /**
     * Returns 0 for a zero vector. Results are not reduced to 0..255: for x < 0 and y <= 0 the
     * value is negative, so callers must rely on sine and cosine masking it.
     */
    public static final int angleOfVector(int x, int y) {
        int length;
        if ((length = approxLength(x, y)) == 0) {
            return 0;
        }
        // The divisor is the larger component rather than the true length, so the ratio can exceed
        // 256 on diagonals. inverseSine then clamps at a quarter turn.
        int angle = inverseSine((y << 8) / length);
        if (x >= 0) {
            return angle;
        }
        return 128 - angle;
    }

    // Bitwise integer square root, unrolled.
    public static final int integerSqrt(int value) {
        int root;
        // Handles the top bit pair separately, so inputs up to Integer.MAX_VALUE work without
        // overflow in the first step.
        if (value >= 1073741824) {
            value -= 1073741824;
            root = 65536;
        } else {
            root = 0;
        }
        int step = (root | 0x4000) << 14;
        if (value >= step) {
            value -= step;
            root |= 0x8000;
        }
        step = (root | 0x2000) << 13;
        if (value >= step) {
            value -= step;
            root |= 0x4000;
        }
        step = (root | 0x1000) << 12;
        if (value >= step) {
            value -= step;
            root |= 0x2000;
        }
        step = (root | 0x800) << 11;
        if (value >= step) {
            value -= step;
            root |= 0x1000;
        }
        step = (root | 0x400) << 10;
        if (value >= step) {
            value -= step;
            root |= 0x800;
        }
        step = (root | 0x200) << 9;
        if (value >= step) {
            value -= step;
            root |= 0x400;
        }
        step = (root | 0x100) << 8;
        if (value >= step) {
            value -= step;
            root |= 0x200;
        }
        step = (root | 0x80) << 7;
        if (value >= step) {
            value -= step;
            root |= 0x100;
        }
        step = (root | 0x40) << 6;
        if (value >= step) {
            value -= step;
            root |= 0x80;
        }
        step = (root | 0x20) << 5;
        if (value >= step) {
            value -= step;
            root |= 0x40;
        }
        step = (root | 0x10) << 4;
        if (value >= step) {
            value -= step;
            root |= 0x20;
        }
        step = (root | 8) << 3;
        if (value >= step) {
            value -= step;
            root |= 0x10;
        }
        step = (root | 4) << 2;
        if (value >= step) {
            value -= step;
            root |= 8;
        }
        step = (root | 2) << 1;
        if (value >= step) {
            value -= step;
            root |= 4;
        }
        if (value >= (root | 1)) {
            root |= 2;
        }
        return root >> 1;
    }

    /**
     * Same digit-by-digit method as integerSqrt, but the number of rounds is sized from the input
     * magnitude by counting base-4 digits.
     */
    public static final long longSqrt(long value) {
        int shift = 0;
        long rest = value;
        while (rest > 3L) {
            rest >>= 2;
            shift++;
        }
        long root = 0L;
        for (; shift >= 0; shift--) {
            long step = (root | 1 << shift) << shift;
            if (value >= step) {
                value -= step;
                root |= 2 << shift;
            }
        }
        return root >> 1;
    }

    // Larger of the absolute components.
    public static final int approxLength(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (x > y) {
            return x;
        }
        return y;
    }

    /**
     * Octagonal length estimate, max*123/128 + min*51/128. For (3, 4): (4*123 + 3*51) >> 7 = 645
     * >> 7 = 5.
     */
    public static final int weightedLength(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (x > y) {
            return x * 123 + y * 51 >> 7;
        }
        return y * 123 + x * 51 >> 7;
    }

    /**
     * Applies weightedLength twice: first to x and y, then to that planar result together with z.
     */
    public static final int approxLength3(int x, int y, int z) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (z < 0) {
            z = -z;
        }
        int planar;
        if (x > y) {
            planar = x * 123 + y * 51 >> 7;
        } else {
            planar = y * 123 + x * 51 >> 7;
        }
        if (z > planar) {
            return z * 123 + planar * 51 >> 7;
        }
        return planar * 123 + z * 51 >> 7;
    }

    /**
     * Proper crossing test. Each segment's endpoints must lie strictly on opposite sides of the
     * other segment's line, so touching or collinear segments return false.
     */
    public static final boolean segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int normalX = y2 - y1;
        int normalY = x1 - x2;
        int offset = normalX * x1 + normalY * y1;
        // The XOR holds only when exactly one endpoint is beyond the line.
        if ((normalX * x3 + normalY * y3 > offset) ^ (normalX * x4 + normalY * y4 > offset)) {
            int otherNormalX = y4 - y3;
            int otherNormalY = x3 - x4;
            int otherOffset = otherNormalX * x3 + otherNormalY * y3;
            if ((otherNormalX * x1 + otherNormalY * y1 > otherOffset) ^ (otherNormalX * x2 + otherNormalY * y2 > otherOffset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Solves for the parameter t along segment (x1,y1)-(x2,y2) where the line through origin with
     * direction (dirX,dirY) meets it. The result is true when t lies in [0, 1) in the sense of
     * matching signs and |numerator| < |denominator|.
     */
    private static boolean rayCrossesSegment(int x1, int y1, int x2, int y2, int originX, int originY, int dirX, int dirY) {
        int numerator = dirX * (y1 - originY) - dirY * (x1 - originX);
        int denominator = dirY * (x2 - x1) - dirX * (y2 - y1);
        // Comparing sign bits avoids a division. A zero denominator (parallel) always fails the
        // magnitude test.
        if ((numerator & 0x80000000) == (denominator & 0x80000000) && absValue(numerator) < absValue(denominator)) {
            return true;
        }
        return false;
    }

    /**
     * True when P lies within limit of segment AB and its projection falls between A and B. A
     * zero-length segment degrades to a point distance check.
     */
    public static final boolean withinRange(int px, int py, int ax, int ay, int bx, int by, int limit) {
        int dx = bx - ax;
        int negDy = ay - by;
        int relX = px - ax;
        int relY = py - ay;
        if (dx == 0 && negDy == 0) {
            if (approxLength(relX, relY) < limit) {
                return true;
            }
            return false;
        }
        // Both dot-product tests keep P inside the slab perpendicular to AB at each end. Outside
        // it, the answer is false even when P is close to an endpoint.
        if (dx * relX >= negDy * relY && dx * (px - bx) <= negDy * (py - by)) {
            // Perpendicular distance times |AB|, compared with limit times approxLength(AB). Since
            // approxLength undercounts, the band is slightly narrower on diagonals.
            if (absValue(dx * relY + negDy * relX) < limit * approxLength(dx, negDy)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Tests whether B lies within radius of the infinite line through V and A, using
     * |first|^2|second|^2 - dot^2 = |first x second|^2. All terms are pre-shifted by 8 to limit
     * overflow.
     */
    private static boolean sphereOverlap(int vx, int vy, int vz, int ax, int ay, int az, int bx, int by, int bz, int radius) {
        int firstX = vx - ax;
        int firstY = vy - ay;
        int firstZ = vz - az;
        int secondX = ax - bx;
        int secondY = ay - by;
        int secondZ = az - bz;
        int firstSq = firstX * firstX + firstY * firstY + firstZ * firstZ >> 8;
        int secondSq = secondX * secondX + secondY * secondY + secondZ * secondZ >> 8;
        int dot = firstX * secondX + firstY * secondY + firstZ * secondZ >> 8;
        if (secondSq * firstSq - dot * dot < firstSq * (radius * radius >> 8)) {
            return true;
        }
        return false;
    }

    /**
     * Indices 0..10 form team 0 and 11..21 form team 1. slot is the index within the team, and
     * teamOffset is the team's base index.
     */
    public final void initialize(int index) {
        if (index < 11) {
            this.slot = index;
            this.team = 0;
            this.teamOffset = 0;
        } else {
            this.slot = index - 11;
            this.team = 1;
            this.teamOffset = 11;
        }
        // Every player starts on the same fixed spot. Formation placement is done separately by
        // placeFormation and resetPositions.
        this.posX = 14592;
        this.posY = 10200;
        this.gridCell = -1;
        this.velX = 0;
        this.velY = 0;
        this.faceBall();
    }

    public static final void releaseStatics() {
        pickupTarget = null;
        springLengths[0] = null;
        springLengths[1] = null;
        formationSpots = null;
        animTable = null;
    }

    /**
     * Order matters. Distances to the ball are refreshed first so the state handlers see this
     * frame's values. Forces are skipped while an action (state 30) runs or is about to start,
     * because actions move the player themselves.
     */
    public final void tick() {
        this.computeTargetVector();
        this.applyStateChange();
        if (this.state != 30 && this.nextState != 30) {
            this.applyForces();
        }
    }

    /**
     * Returns one zone bit (1, 2, 4, 8 or 16) for how far forward the player is, negated for team
     * 1 so both attack toward +X. It also returns one situation bit: 0x100 deep in own half, 0x20
     * when the other chaser is inactive, 0x40 when that chaser is ahead, 0x80 when behind.
     */
    private final int classifySituation() {
        int forwardX;
        if (this.team == 0) {
            forwardX = this.posX;
        } else {
            forwardX = -this.posX;
        }
        int zone;
        if (forwardX < -6720) {
            zone = 1;
        } else if (forwardX > 6400 && (this.posY < -5161 || this.posY > 5161)) {
            zone = 4;
        } else if (forwardX > 8320) {
            zone = 16;
        } else if (forwardX > 4480) {
            zone = 8;
        } else {
            zone = 2;
        }
        int otherTeam = 1 - this.team;
        Racer otherChaser;
        // The other team's chaser counts as active only when it is not spinning (state 13) and the
        // teamState[..][3] gap, scaled by 181, is at most 768.
        boolean chaserActive = (otherChaser = Game.ballChasers[otherTeam]) != null && otherChaser.state != 13
                && (Game.teamState[otherTeam][3] - Game.teamState[this.team][3]) * 181 <= 768;
        if (zone == 1 && (chaserActive || Game.ballZ >= 437)) {
            return zone | 0x100;
        }
        if (!chaserActive) {
            return zone | 0x20;
        }
        // A positive dot product means the chaser lies in front of this player's heading.
        if (cosine(this.heading) * (otherChaser.posX - this.posX) + sine(this.heading) * (otherChaser.posY - this.posY) > 0) {
            return zone | 0x40;
        }
        return zone | 0x80;
    }

    /**
     * Converts a diveFrames entry into a world point at (x, y). Each frame takes 6 bytes (back
     * xyz then front xyz), each lane 30 bytes, and the flip half starts 50 bytes later (offset 60
     * instead of 10).
     */
    private final int[] computeHandPoint(int frame, int x, int y, boolean flip) {
        int lane;
        // Folds spriteDirection 0..7 into 0 or 1: indices 0, 1, 2 and 7 give 0, and 3, 4, 5 and 6 give
        // 1.
        if (this.spriteDirection == 0) {
            lane = this.spriteDirection;
        } else if (this.spriteDirection == 1) {
            lane = this.spriteDirection - 1;
        } else if (this.spriteDirection == 2) {
            lane = this.spriteDirection - 1;
        } else if (this.spriteDirection == 3) {
            lane = this.spriteDirection - 2;
        } else if (this.spriteDirection == 4) {
            lane = this.spriteDirection - 3;
        } else if (this.spriteDirection == 5) {
            lane = this.spriteDirection - 4;
        } else if (this.spriteDirection == 6) {
            lane = this.spriteDirection - 5;
        } else {
            lane = this.spriteDirection - 7;
        }
        int base;
        if (flip) {
            base = 60 + lane * 30 + frame * 6;
        } else {
            base = 10 + lane * 30 + frame * 6;
        }
        int offset = base + 3;
        int frameX = diveFrames[offset];
        byte frameY = diveFrames[offset + 1];
        byte frameZ = diveFrames[offset + 2];
        if (this.team == 1) {
            frameX = -frameX;
        }
        int[] point;
        (point = new int[3])[2] = (frameZ << 16) / 2098;
        point[1] = y + (frameY * -39673 << 8) / (frameY * 211 + 39202992 >> 8);
        // The horizontal offset is scaled by a factor that depends on the depth just computed, so
        // point[1] must be set before point[0].
        point[0] = x + frameX * (point[1] * 211 - -10156288) / 272243;
        return point;
    }

    /**
     * True means the keeper should hold back and not be sent forward.
     */
    private final boolean shouldYield() {
        // Held key bits 0xc0 on the human team force a yield while that team's teamState[5] is 0.
        if ((Game.keyState & 0xc0) != 0 && this.team == Game.humanTeam && Game.teamState[this.team][5] == 0) {
            return true;
        }
        if (Game.ballChasers[this.team] == this) {
            int offsetX;
            if (this.team == 0) {
                offsetX = Game.ballChasers[this.team].posX - -13440;
            } else {
                offsetX = Game.ballChasers[this.team].posX - 13440;
            }
            int offsetY = Game.ballChasers[this.team].posY;
            int dist = approxLength(offsetX, offsetY);
            if (Game.ballChasers[1 - this.team] != null && Game.teamState[this.team][3] >= Game.teamState[1 - this.team][3]
                    && (Game.teamState[this.team][3] != 15 || Game.teamState[this.team][4] >= Game.teamState[1 - this.team][4])
                    && ((offsetX << 8 >= -dist * cosine(32) || this.team != 1) && (offsetX << 8 <= dist * cosine(32) || this.team != 0)
                    || offsetX * cosine(Game.ballChasers[1 - this.team].heading) + offsetY * sine(Game.ballChasers[1 - this.team].heading) >= 0)) {
                return false;
            }
            return true;
        }
        if (Game.ballChasers[1 - this.team] != null) {
            int offsetX;
            if (this.team == 0) {
                offsetX = -(Game.ballChasers[1 - this.team].posX - -13440);
            } else {
                offsetX = Game.ballChasers[1 - this.team].posX - 13440;
            }
            int dist = approxLength(offsetX, Game.ballChasers[1 - this.team].posY);
            if (Game.ballChasers[this.team] != this && Game.ballChasers[this.team] != null
                    && (this.team == 0 && Game.ballX < -7808 || this.team == 1 && Game.ballX > 7808)
                    && (Game.ballChasers[1 - this.team].ballFlags & 2) != 0
                    && (offsetX << 8 < -dist * cosine(32) && this.team == 1 || offsetX << 8 > dist * cosine(32) && this.team == 0)
                    && Game.ballX < Game.defenseLineX[1 - this.team] + 256 && Game.ballX > Game.defenseLineX[1 - this.team] - 256
                    && approxLength(Game.ballChasers[1 - this.team].posX - this.posX, Game.ballChasers[1 - this.team].posY - this.posY)
                    < approxLength(Game.ballChasers[this.team].posX - this.posX, Game.ballChasers[this.team].posY - this.posY)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Refreshes deltaX, deltaY and distToBall to the ball, leadX and leadY (position pushed
     * six frames ahead along the current target), and ballFlags. Other code reads these fields
     * right after calling it.
     */
    private final void computeTargetVector() {
        this.deltaX = Game.ballX - this.posX;
        this.deltaY = Game.ballY - this.posY;
        this.distToBall = approxLength(this.deltaX, this.deltaY);
        // ballFlags is rebuilt from scratch each frame. Bit 1 means the ball is ahead or very
        // close, bit 2 near, bit 4 within reach and free or already held by this player. Bit 8 is
        // only set later, by actions.
        this.ballFlags = 0;
        this.leadX = this.posX;
        this.leadY = this.posY;
        if (this.targetSpeed != 0) {
            int dx;
            int dy;
            if (this.targetAbsolute) {
                dx = this.targetX - this.posX;
                dy = this.targetY - this.posY;
            } else {
                dx = this.targetX;
                dy = this.targetY;
            }
            this.targetDist = approxLength(dx, dy);
            if (this.targetDist != 0) {
                // Projects six frames of movement at targetSpeed. For example, at speed 136 a
                // player leads by 816 units.
                int scale = (this.targetSpeed * 6 << 8) / this.targetDist;
                this.leadX += dx * scale >> 8;
                this.leadY += dy * scale >> 8;
            }
        }
        int facing;
        // Within 240 units the ball counts as "ahead" whatever the heading.
        if ((facing = this.deltaX * cosine(this.heading) + this.deltaY * sine(this.heading)) >= 0 || this.distToBall <= 240) {
            this.ballFlags |= 1;
        }
        if (this.distToBall <= 960 && (facing >= 0 || this.distToBall <= 480)) {
            this.ballFlags |= 2;
            // The reach test requires the ball at low height (<= 218) and within 240 units, or
            // within 120 when behind.
            if (Game.ballZ <= 218 && this.distToBall <= 240 && (facing >= 0 || this.distToBall <= 120)
                    && (Game.ballHolder == null || Game.ballHolder == this)) {
                this.ballFlags |= 4;
            }
        }
    }

    /**
     * Flag bits 6, 0x18 and 0x20 select the formation role; the first matching group wins.
     */
    public final int zoneDepth() {
        if ((this.flags & 6) != 0) {
            return 3840;
        }
        if ((this.flags & 0x18) != 0) {
            return 3840;
        }
        if ((this.flags & 0x20) != 0) {
            return 1280;
        }
        return 0;
    }

    public final int zoneWidth() {
        if ((this.flags & 6) != 0) {
            return 4352;
        }
        if ((this.flags & 0x18) != 0) {
            return 4352;
        }
        if ((this.flags & 0x20) != 0) {
            return 4352;
        }
        return 0;
    }

    /**
     * Gap used by updateMarkPlayer between the marked opponent and the own goal line. In set-piece
     * phases 3, 6 and 11 it is a fixed 768.
     */
    private final int markingGap() {
        if (Game.matchPhase != 3 && Game.matchPhase != 6 && Game.matchPhase != 11) {
            int base;
            if ((this.flags & 6) != 0) {
                base = Game.tactics[this.team][1];
            } else if ((this.flags & 0x18) != 0) {
                base = Game.tactics[this.team][2];
            } else {
                if ((this.flags & 0x20) == 0) {
                    return 0;
                }
                base = Game.tactics[this.team][3];
            }
            // Each stat point lowers the gap by 32: stats[2] = 15 subtracts 480 from 512, leaving
            // +32 on top of the tactic value.
            return base + (512 - (this.stats[2] << 5));
        }
        if ((this.flags & 6) != 0) {
            return 768;
        }
        if ((this.flags & 0x18) != 0) {
            return 768;
        }
        if ((this.flags & 0x20) != 0) {
            return 768;
        }
        return 0;
    }

    /**
     * Only the controlled player reads speed keys. Bits 0x3c are the four direction keys.
     */
    private final void updateAccel() {
        if (Game.controlled != this) {
            return;
        }
        // With no direction held, the player stops unless it is chasing a ball it has not yet
        // reached.
        if ((Game.keyStateHeld & 0x3c) == 0 && (inputMode == 1 || (this.ballFlags & 2) == 0 || (this.ballFlags & 4) != 0)) {
            this.targetSpeed = 0;
            return;
        }
        if ((Game.keyBoost & 0x3c) != 0) {
            sprintFrames = 0;
            this.targetSpeed = 181;
            return;
        }
        // A sprint lasts 11 further frames after the boost key is released, then drops to 136.
        if (this.targetSpeed >= 181 && sprintFrames < 11) {
            sprintFrames++;
            this.targetSpeed = 181;
            return;
        }
        this.targetSpeed = 136;
    }

    /**
     * Turns held direction keys into a relative target vector; vertical keys also take the
     * horizontal component.
     */
    private final void applySteering() {
        if (Game.controlled == this && inputMode == 1 && (Game.keyStateHeld & 0x3c) != 0) {
            int steerX;
            if ((Game.keyStateHeld & leftMask) != 0) {
                steerX = -256;
            } else if ((Game.keyStateHeld & rightMask) != 0) {
                steerX = 256;
            } else {
                steerX = 0;
            }
            if ((Game.keyStateHeld & 0x20) != 0) {
                this.setTarget(steerX, -256, false, false);
                return;
            }
            if ((Game.keyStateHeld & 0x10) != 0) {
                this.setTarget(steerX, 256, false, false);
                return;
            }
            if (steerX != 0) {
                this.setTarget(steerX, 0, false, false);
            }
        }
    }

    /**
     * Input state machine for the controlled player. Only modes whose bit is set in allowedModes
     * can start, and each transition stamps stateStamp so resetIfStalled can time it out.
     */
    private final void handleInput(int allowedModes) {
        if (Game.controlled != this && this.state != 5) {
            return;
        }
        if ((Game.keyPressed & 1) != 0) {
            // A press while already in one of the charged modes (32, 64, 256, 512) cancels back to
            // mode 1 instead of starting mode 2.
            if (inputMode != 256 && inputMode != 512 && inputMode != 32 && inputMode != 64) {
                inputMode = 2;
                kickPower = 0;
                Game.powerBarDirty = true;
                fireHeldFrames = 0;
            } else {
                inputMode = 1;
                kickPower = 0;
                Game.powerBarDirty = true;
                fireHeldFrames = 0;
            }
            stateStamp = Game.frameCount;
            return;
        }
        if ((Game.keyPressed & 2) != 0 && (allowedModes & 0x200) != 0) {
            inputMode = 256;
            kickPower = 0;
            Game.powerBarDirty = true;
            fireHeldFrames = 0;
            stateStamp = Game.frameCount;
            return;
        }
        if ((Game.keyPressed & 0xc0) != 0 && (allowedModes & 0x10) != 0) {
            inputMode = 16;
            kickPower = 0;
            Game.powerBarDirty = true;
            fireHeldFrames = 0;
            stateStamp = Game.frameCount;
            return;
        }
        if (inputMode == 2) {
            if ((Game.keyReleased & 1) != 0 && (allowedModes & 4) != 0) {
                inputMode = 4;
                stateStamp = Game.frameCount;
                return;
            }
            if ((Game.keyState & 1) != 0) {
                // The button must be held for three frames before a hold becomes a charged action.
                if (fireHeldFrames < 3) {
                    fireHeldFrames++;
                } else if (Game.targetMen[this.team] != null && (allowedModes & 0x80) != 0) {
                    inputMode = 128;
                } else if ((allowedModes & 0x40) != 0) {
                    inputMode = 32;
                    kickPower = 0;
                    Game.powerBarDirty = true;
                }
                stateStamp = Game.frameCount;
                return;
            }
        } else if (inputMode == 32) {
            if ((Game.keyReleased & 1) != 0 || kickPower >= 256) {
                inputMode = 64;
                stateStamp = Game.frameCount;
                return;
            }
            if ((Game.keyState & 1) != 0) {
                // Charging at 25 per frame reaches the cap of 256 in 11 frames.
                kickPower += 25;
                if (kickPower > 256) {
                    kickPower = 256;
                }
                Game.powerBarDirty = true;
                stateStamp = Game.frameCount;
                return;
            }
        } else if (inputMode == 256) {
            if ((Game.keyReleased & 2) == 0 && kickPower < 256) {
                if ((Game.keyState & 3) != 0) {
                    // This mode charges faster, at 51 per frame, so 256 is reached in 6 frames.
                    kickPower += 51;
                    if (kickPower > 256) {
                        kickPower = 256;
                    }
                    Game.powerBarDirty = true;
                    stateStamp = Game.frameCount;
                }
            } else {
                inputMode = 512;
                stateStamp = Game.frameCount;
            }
            if ((Game.keyState & 0x10) != 0) {
                shotAimSide = 1;
                return;
            }
            if ((Game.keyState & 0x20) != 0) {
                shotAimSide = -1;
            }
        }
    }

    /**
     * While aiming in mode 512, re-points the stored kick at the goal mouth, offset by 837
     * sideways per shotAimSide. It keeps the previous planar and 3D magnitudes.
     */
    private final void adjustPath() {
        if (this == Game.controlled && inputMode == 512) {
            if ((Game.keyState & 0x10) != 0) {
                shotAimSide = 1;
            } else if ((Game.keyState & 0x20) != 0) {
                shotAimSide = -1;
            }
            int goalX = 13440;
            if (this.team == 1) {
                goalX = -13440;
            }
            int goalY = 0;
            if (shotAimSide > 0) {
                goalY += 837;
            } else if (shotAimSide < 0) {
                goalY -= 837;
            }
            int length3 = approxLength3(this.kickX, this.kickY, this.kickZ);
            int length2 = approxLength(this.kickX, this.kickY);
            this.kickX = goalX - this.posX;
            this.kickY = goalY - this.posY;
            int newLength;
            if ((newLength = approxLength(this.kickX, this.kickY)) != 0) {
                // The planar part is rescaled first so that the following 3D rescale keeps the
                // original height ratio.
                int scale = (length2 << 8) / newLength;
                this.kickX = this.kickX * scale >> 8;
                this.kickY = this.kickY * scale >> 8;
                int newLength3;
                if ((newLength3 = approxLength3(this.kickX, this.kickY, this.kickZ)) != 0) {
                    int scale3 = (length3 << 8) / newLength3;
                    this.kickX = this.kickX * scale3 >> 8;
                    this.kickY = this.kickY * scale3 >> 8;
                    this.kickZ = this.kickZ * scale3 >> 8;
                }
            }
        }
    }

    /**
     * Returns true when a kick or tackle was started this frame for the current inputMode. As a
     * fallback, a moving player (or one in mode 1) may dribble-push via tryDribble.
     */
    private final boolean tryBehaviour(int afterState) {
        if (Game.controlled != this) {
            return false;
        }
        switch (inputMode) {
            case 4:
                if (this.tryPassTo(Game.passTarget, 0, 512, false, afterState)) {
                    return true;
                }
                break;
            case 64:
                // Charge 0..256 maps to a kick speed of 349..512.
                if (this.tryLoftedPass(950, 349 + (kickPower * 163 >> 8), afterState)) {
                    return true;
                }
                break;
            case 128:
                if (this.tryLongBall(afterState)) {
                    return true;
                }
                break;
            case 512:
                if (this.tryShootAtGoal(afterState)) {
                    return true;
                }
                break;
            default:
                break;
        }
        if (this.speed == 0 && inputMode != 1 || !this.tryDribble(afterState)) {
            return false;
        }
        return true;
    }

    /**
     * Drops back to mode 1 when no input transition has happened for 16 frames.
     */
    public static final void resetIfStalled() {
        if (stateStamp + 16 <= Game.frameCount) {
            resetDrive();
        }
    }

    public static final void resetDrive() {
        inputMode = 1;
        kickPower = 0;
        Game.powerBarDirty = true;
        fireHeldFrames = 0;
        shotAimSide = 0;
        stateStamp = Game.frameCount;
        Game.inputLock = 0;
    }

    // Plans a ball trajectory to (targetX, targetY, targetZ); 0 on success, other codes for fallbacks.
    public final int planKick(int targetX, int targetY, int targetZ, int apex, int maxDist, boolean checkReach) {
        aimX = targetX - this.posX;
        aimY = targetY - this.posY;
        aimDist = weightedLength(aimX, aimY);
        if (aimDist == 0) {
            aimZ = 0;
            aimSpeed = 0;
            return 4;
        }
        // aimCosine is the cosine (scaled by 256) between the heading and the target direction.
        // kickAngleAllowed compares it against angle thresholds.
        aimCosine = (aimX * cosine(this.heading) + aimY * sine(this.heading)) / aimDist;
        int ballHeight = Game.ballZ;
        // Ground ball to a ground target within 7204: a rolling pass sized by sqrt(46*d + 186^2).
        // Beyond 4946 the ball is lofted slightly instead (aimZ 69).
        if (aimDist <= 7204 && ballHeight <= 36 && targetZ <= 36) {
            if (aimDist > 4946) {
                // Example: at d = 7204, sqrt(331384 + 34596) = 604, minus 125 gives 479.
                int rolled = integerSqrt(46 * aimDist + 34596) - 125;
                int scale = (rolled << 8) / aimDist;
                aimX = aimX * scale >> 8;
                aimY = aimY * scale >> 8;
                aimZ = 69;
                aimSpeed = approxLength3(aimX, aimY, aimZ);
            } else {
                aimSpeed = integerSqrt(46 * aimDist + 34596);
                int scale = (aimSpeed << 8) / aimDist;
                aimX = aimX * scale >> 8;
                aimY = aimY * scale >> 8;
                aimZ = 0;
            }
        } else {
            // A ground target within range but with the ball already off the ground is planned as
            // a lob 64 above the ball.
            if (aimDist <= 7204 && targetZ <= 36) {
                apex = ballHeight + 64;
            } else {
                if (apex <= 36) {
                    if (ballHeight <= 36 && targetZ <= 36) {
                        if (checkReach && !kickAngleAllowed(maxDist)) {
                            return 1;
                        }
                        aimZ = 0;
                        aimSpeed = aimDist;
                        return 3;
                    }
                    return 2;
                }
                // The apex must sit above both the start and end heights, otherwise the square
                // roots below would take negative arguments.
                if (apex < ballHeight || apex < targetZ) {
                    return 2;
                }
            }
            int rise = integerSqrt(apex - ballHeight << 8);
            // Flight time is the rise root plus the fall root, scaled by divScale (1264). It
            // divides the horizontal offset, so it must not be zero.
            int flightTime = (rise + integerSqrt(apex - targetZ << 8)) * divScale >> 8;
            aimX = (aimX << 8) / flightTime;
            aimY = (aimY << 8) / flightTime;
            aimZ = rise * radiusScale >> 8;
            aimSpeed = approxLength3(aimX, aimY, aimZ);
            if (aimSpeed > maxDist) {
                if (checkReach && !kickAngleAllowed(maxDist)) {
                    return 1;
                }
                return 3;
            }
        }
        if (checkReach && !kickAngleAllowed(aimSpeed)) {
            return 1;
        }
        return 0;
    }

    // Cached per frame: whether this player can currently reach the ball.
    private final boolean isReachable() {
        if (cacheFrame != Game.frameCount) {
            cacheFrame = Game.frameCount;
        } else if (cachedRacer == this) {
            return cachedReach;
        }
        cachedRacer = this;
        if (Game.pauseCounter == 0) {
            if (Game.ballHolder != null) {
                cachedReach = Game.ballHolder == this;
            } else if (this.deltaX * Game.ballVelX + this.deltaY * Game.ballVelY > 0) {
                cachedReach = this.distToBall <= 646;
            } else {
                cachedReach = this.distToBall <= 646 + weightedLength(Game.ballVelX, Game.ballVelY) * 15;
            }
        } else {
            cachedReach = false;
        }
        return cachedReach;
    }

    /**
     * Estimates the first frame at which any opponent can reach the pass line and requires that
     * lead, in frames times 181, to be at least threshold. 32761 is 181^2, 57600 is 240^2 and
     * 43440 is 181*240: a speed of 181 and a reach radius of 240.
     */
    public final boolean hasClearance(int threshold) {
        int earliest = 8388607;
        int accel = aimSpeed * aimSpeed - 32761 >> 8;
        int index;
        // Loops over the other team only: 11 - teamOffset gives 11 for team 0 and 0 for team 1.
        int end = (index = 11 - this.teamOffset) + 11;
        for (; index != end; index++) {
            Racer other = Game.players[index];
            int dx = other.posX - this.posX;
            int dy = other.posY - this.posY;
            int along;
            if ((along = dx * aimX + dy * aimY + 43440 >> 8) >= 0 || accel <= 0) {
                int distSq = dx * dx + dy * dy - 57600 >> 8;
                int time;
                if (accel == 0) {
                    if (along == 0) {
                        continue;
                    }
                    // A zero quadratic term degrades to the linear solution.
                    time = distSq / (along << 1);
                } else {
                    int discriminant;
                    if ((discriminant = along * along - accel * distSq) < 0) {
                        continue;
                    }
                    time = (along - integerSqrt(discriminant)) / accel;
                }
                if (time < earliest) {
                    earliest = time;
                }
            }
        }
        // aimDist / aimSpeed is the pass's own travel time. It divides by aimSpeed, so callers
        // must have planned a non-zero route first.
        if ((earliest - aimDist / aimSpeed) * 181 >= threshold) {
            return true;
        }
        return false;
    }

    /**
     * Short passes under 279 are always allowed. Above 512 the heading must be within
     * sideAngleMax; between 349 and 512 the allowed cone narrows linearly from sideAngleMin.
     */
    private static boolean kickAngleAllowed(int distance) {
        if (distance < 279) {
            return true;
        }
        int limit;
        if (distance > 512) {
            limit = sideAngleMax;
        } else {
            limit = sideAngleMin;
            if (distance > 349) {
                limit += (distance - 349) * sideAngleStep >> 8;
            }
        }
        if (aimCosine >= limit) {
            return true;
        }
        return false;
    }

    /**
     * A block is possible only when the ball moves against dirX/dirY and is predicted at height
     * 499..561 next frame; the kick speed is then capped at reach.
     */
    private final boolean tryHeader(int dirX, int dirY) {
        if (!this.canUseFrame(12)) {
            return false;
        }
        if (dirX * Game.ballVelX + dirY * Game.ballVelY > 0) {
            return false;
        }
        int reach = approxLength3(Game.ballVelX, Game.ballVelY, Game.ballVelZ);
        // Blocking on the side the stored path points to gives a smaller extra reach (93) than the
        // other side (209).
        if (!((dirX >= 0) ^ (this.kickX < 0)) && absValue(dirY) < absValue(dirX << 1)) {
            reach += 93;
        } else {
            reach += 209;
        }
        Game.predictBall(1);
        if (Game.predZ >= 499 && Game.predZ <= 561) {
            if (aimSpeed > reach) {
                int scale = (reach << 8) / aimSpeed;
                aimX = aimX * scale >> 8;
                aimY = aimY * scale >> 8;
                aimZ = aimZ * scale >> 8;
                aimSpeed = reach;
            }
            return true;
        }
        return false;
    }

    /**
     * Commits to the stored aim. It may teleport the player up to 150 units onto the predicted
     * ball contact point, then starts action 30. When false is returned, nothing has been started.
     */
    private final boolean startKick(int afterState) {
        int action;
        if (this.state != 5 && this.state != 20) {
            int cos = cosine(this.heading);
            int sin = sine(this.heading);
            int steps;
            if (this.tryHeader(cos, sin)) {
                steps = 0;
                action = 2;
            } else {
                // Lofted kicks (aimZ > 69) use a three-step animation and must point roughly
                // forward; low kicks use one step.
                if (aimZ > 69) {
                    int forward = aimX * cos + aimY * sin;
                    int flat = approxLength(aimX, aimY);
                    if (inputMode == 128 && forward > flat * sideAngleWide) {
                        steps = 3;
                        action = 0;
                    } else if (forward > flat * sideAngleMax) {
                        steps = 3;
                        action = 0;
                    } else {
                        if (forward < -flat * sideAngleMax) {
                            return false;
                        }
                        if (aimSpeed >= 512 || absValue(sin) >= absValue(cos >> 1)) {
                            return false;
                        }
                        steps = 3;
                        action = 0;
                    }
                } else {
                    steps = 1;
                    action = 1;
                }
                Game.predictBall(steps);
                if (Game.predZ > 156) {
                    return false;
                }
            }
            int footX = this.posX;
            int footY = this.posY;
            if (action <= 1) {
                int sumX = 0;
                int sumY = 0;
                short[][] frames = animTable[action];
                for (int step = 0; step < steps; step++) {
                    sumX += frames[step][0];
                    sumY += frames[step][1];
                }
                // Rotates the summed animation offsets by the heading to find where the foot will
                // be.
                footX += cos * sumX - sin * sumY >> 8;
                footY += sin * sumX + cos * sumY >> 8;
            }
            int dx = Game.predX - footX;
            int dy = Game.predY - footY;
            int reach;
            if (dx * cos + dy * sin < 0) {
                reach = 120;
            } else {
                reach = 240;
            }
            int dist;
            // Within 20 of the reach radius no correction is applied; beyond reach + 150 the kick
            // is refused.
            if ((dist = approxLength(dx, dy)) > reach - 20) {
                if (dist > reach + 150) {
                    return false;
                }
                int scale = (dist - reach + 20 << 8) / dist;
                this.posX += dx * scale >> 8;
                this.posY += dy * scale >> 8;
                this.computeTargetVector();
            }
        } else {
            action = 9;
        }
        this.kickX = aimX;
        this.kickY = aimY;
        this.kickZ = aimZ;
        this.startAction(30, action, afterState);
        return true;
    }

    /**
     * Scans teammates in teamOrder and returns the first one reachable with clearance. Otherwise
     * it returns the best fallback, leaving its aim in the statics. In strict mode, players later
     * in teamOrder than this one are not considered.
     */
    public final Racer choosePassTarget(int apex, int maxDist, boolean strict, boolean checkReach) {
        Racer best = null;
        int bestDist = 8388607;
        boolean bestClear = false;
        int bestX = 0;
        int bestY = 0;
        int bestZ = 0;
        int bestSpeed = 0;
        byte[] order = Game.teamOrder[this.team];
        for (int index = 0; index < 11; index++) {
            Racer other;
            if ((other = Game.players[order[index]]) == this) {
                if (strict) {
                    break;
                }
            } else if ((!strict || (other.flags & 1) == 0) && other.leadX <= 13440 && other.leadX >= -13440
                    && other.leadY <= 8704 && other.leadY >= -8704) {
                int result;
                if ((result = this.planKick(other.leadX, other.leadY, 0, apex, maxDist, checkReach)) == 0) {
                    boolean clear;
                    if ((clear = this.hasClearance(1024)) && (strict || aimCosine > turnAngle)) {
                        return other;
                    }
                    if (!bestClear && (clear || !strict && aimDist < bestDist)) {
                        best = other;
                        bestDist = aimDist;
                        bestClear = clear;
                        bestX = aimX;
                        bestY = aimY;
                        bestZ = aimZ;
                        bestSpeed = aimSpeed;
                    }
                } else if (result == 3 && !bestClear && !strict && aimDist < bestDist) {
                    best = other;
                    bestDist = aimDist;
                    int scale = (maxDist << 8) / aimSpeed;
                    bestX = aimX * scale >> 8;
                    bestY = aimY * scale >> 8;
                    bestZ = aimZ * scale >> 8;
                    bestSpeed = maxDist;
                }
            }
        }
        if (best != null) {
            aimX = bestX;
            aimY = bestY;
            aimZ = bestZ;
            aimSpeed = bestSpeed;
        }
        return best;
    }

    private final boolean tryKickAlong(int x, int y, int z, int afterState) {
        if (!this.isReachable()) {
            return false;
        }
        aimX = x;
        aimY = y;
        aimZ = z;
        aimSpeed = approxLength3(x, y, z);
        return this.startKick(afterState);
    }

    /**
     * Kicks straight along the heading at kickSpeed. Any height gain is taken from the speed
     * budget: horizontal^2 + lift = kickSpeed^2.
     */
    private final boolean tryFixedSpeed(int apex, int kickSpeed, int afterState) {
        if (!this.isReachable()) {
            return false;
        }
        int horizontal;
        if (apex <= Game.ballZ) {
            horizontal = kickSpeed;
            aimZ = 0;
        } else {
            // Lift is 42 per unit of apex above the ball. If it exceeds kickSpeed^2, integerSqrt
            // receives a negative value and returns 0.
            int lift = (apex - Game.ballZ) * 21 << 1;
            horizontal = integerSqrt(kickSpeed * kickSpeed - lift);
            aimZ = integerSqrt(lift);
        }
        aimX = horizontal * cosine(this.heading) >> 8;
        aimY = horizontal * sine(this.heading) >> 8;
        aimSpeed = kickSpeed;
        return this.startKick(afterState);
    }

    /**
     * Clears toward the cell with the best cellValues for this team, within lofted range and
     * inside the forward cone. Team 0 looks for the largest value, team 1 for the smallest.
     */
    private final boolean tryClearBall(int afterState) {
        if (!this.isReachable()) {
            return false;
        }
        int apex;
        int kickSpeed;
        if ((this.flags & 1) != 0) {
            apex = 2000;
            kickSpeed = 698;
        } else if (Game.ballZ > 437) {
            apex = 950;
            kickSpeed = 349;
        } else {
            apex = 1100;
            kickSpeed = 512;
        }
        int rise = integerSqrt(apex - Game.ballZ << 8);
        int flightTime = (rise + integerSqrt(apex - 499 << 8)) * divScale >> 8;
        int liftSpeed = rise * radiusScale >> 8;
        int horizontal = integerSqrt(kickSpeed * kickSpeed - liftSpeed * liftSpeed);
        int range = flightTime * horizontal >> 8;
        short bestValue;
        if (this.team == 0) {
            bestValue = -32767;
        } else {
            bestValue = 32767;
        }
        int bestX = 0;
        int bestY = 0;
        int bestDist = 0;
        int cos = cosine(this.heading);
        int sin = sine(this.heading);
        // Skips the first and last grid rows and the edge columns 0 and 31 of each 32-wide row.
        for (int cell = 32; cell < 480; cell++) {
            int column;
            if ((column = cell & 0x1f) != 0 && column != 31) {
                short value = Game.cellValues[cell];
                if ((this.team == 0) ^ (value < bestValue)) {
                    Game.cellCenter(cell);
                    int dx = Game.cellX - this.posX;
                    int dy = Game.cellY - this.posY;
                    int dist;
                    if ((dist = approxLength(dx, dy)) < range && dx * cos + dy * sin > dist * sideAngleMin) {
                        bestValue = value;
                        bestX = dx;
                        bestY = dy;
                        bestDist = dist;
                    }
                }
            }
        }
        // A bestDist of 0 means no cell qualified.
        if (bestDist == 0) {
            return false;
        }
        // If the exact lob cannot be planned, a fixed-speed kick with the same horizontal and lift
        // is used instead.
        if (this.planKick(this.posX + bestX, this.posY + bestY, 499, apex, kickSpeed, false) != 0) {
            int scale = (horizontal << 8) / bestDist;
            aimX = bestX * scale >> 8;
            aimY = bestY * scale >> 8;
            aimZ = liftSpeed;
            aimSpeed = kickSpeed;
        }
        return this.startKick(afterState);
    }

    /**
     * A gentle touch when the ball is at the feet and moving slower than 349. The stored path is
     * zeroed, so kickBall receives no velocity.
     */
    private final boolean tryTrapBall(int afterState) {
        if ((this.ballFlags & 4) != 0 && approxLength(Game.ballVelX, Game.ballVelY) <= 349) {
            this.targetSpeed = 0;
            this.kickX = 0;
            this.kickY = 0;
            this.kickZ = 0;
            Game.kickBall(this);
            this.queueState(afterState, true);
            return true;
        }
        return false;
    }

    private final boolean tryPassTo(Racer target, int apex, int kickSpeed, boolean strict, int afterState) {
        if (!this.isReachable()) {
            return false;
        }
        if (target != null && target != this) {
            int result;
            if ((result = this.planKick(target.leadX, target.leadY, 0, apex, kickSpeed, true)) == 0) {
                if (strict && !this.hasClearance(1024) || !this.startKick(afterState)) {
                    return false;
                }
                return true;
            }
            if (strict) {
                return false;
            }
            if (result == 3) {
                int scale = (kickSpeed << 8) / aimSpeed;
                aimX = aimX * scale >> 8;
                aimY = aimY * scale >> 8;
                aimZ = aimZ * scale >> 8;
                aimSpeed = kickSpeed;
                return this.startKick(afterState);
            }
        } else if (strict) {
            return false;
        }
        // With no usable target, falls back to a short straight kick of speed 349.
        return this.tryFixedSpeed(0, 349, afterState);
    }

    private final boolean tryPassToMate(int apex, int kickSpeed, int mode, int afterState) {
        if (!this.isReachable()) {
            return false;
        }
        if (this.choosePassTarget(apex, kickSpeed, mode == 2, true) != null) {
            return this.startKick(afterState);
        }
        if (mode != 0) {
            return false;
        }
        return this.tryFixedSpeed(0, 349, afterState);
    }

    private final boolean tryLongBall(int afterState) {
        if (!this.isReachable()) {
            return false;
        }
        int result;
        if (Game.targetMen[this.team] != null && Game.targetMen[this.team] != this) {
            result = this.planKick(Game.targetMen[this.team].leadX, Game.targetMen[this.team].leadY, 499, 900, 581, false);
        } else {
            int spotX;
            if (this.team == 0) {
                spotX = 10624;
            } else {
                spotX = -10624;
            }
            result = this.planKick(spotX, 0, 499, 900, 581, false);
        }
        if (result != 0) {
            if (result != 3) {
                return false;
            }
            // 148736 is 581 << 8, so this rescales the over-range aim to a speed of exactly 581.
            int scale = 148736 / aimSpeed;
            aimX = aimX * scale >> 8;
            aimY = aimY * scale >> 8;
            aimZ = aimZ * scale >> 8;
            aimSpeed = 581;
        }
        return this.startKick(afterState);
    }

    private final boolean tryLoftedPass(int apex, int kickSpeed, int afterState) {
        if (!this.isReachable()) {
            return false;
        }
        int rise = integerSqrt(apex - Game.ballZ << 8);
        int flightTime = (rise + integerSqrt(apex - 499 << 8)) * divScale >> 8;
        aimZ = rise * radiusScale >> 8;
        aimSpeed = kickSpeed;
        int horizontal = integerSqrt(kickSpeed * kickSpeed - aimZ * aimZ);
        int range = flightTime * horizontal >> 8;
        int cos = cosine(this.heading);
        int sin = sine(this.heading);
        byte[] order = Game.teamOrder[this.team];
        for (int index = 0; index < 11; index++) {
            Racer mate;
            aimX = (mate = Game.players[order[index]]).posX - this.posX;
            aimY = mate.posY - this.posY;
            aimDist = weightedLength(aimX, aimY);
            // Accepts the first teammate whose distance is within 512 of the kick's natural range
            // and who lies within sideAngleMax of the heading.
            if (aimDist != 0 && absValue(aimDist - range) <= 512 && aimX * cos + aimY * sin >= aimDist * sideAngleMax) {
                int scale;
                aimX = (scale = (horizontal << 8) / aimDist) * aimX >> 8;
                aimY = scale * aimY >> 8;
                return this.startKick(afterState);
            }
        }
        aimX = horizontal * cos >> 8;
        aimY = horizontal * sin >> 8;
        return this.startKick(afterState);
    }

    /**
     * Only the player chosen as pursuitTarget runs toward landingPoint. It gives up (clearing
     * pursuitTarget) once within 1024 of that point or when the ball is.
     */
    private final boolean tryPursue() {
        if (pursuitTarget == this) {
            if (approxLength(landingPoint[0] - this.posX, landingPoint[1] - this.posY) >= 1024
                    && approxLength(landingPoint[0] - Game.ballX, landingPoint[1] - Game.ballY) >= 1024) {
                this.setTarget(landingPoint[0], landingPoint[1], true, false);
                this.targetSpeed = 181;
                this.forceBits = 1;
                return true;
            }
            pursuitTarget = null;
        }
        return false;
    }

    private final boolean tryThrowTo(Racer target, boolean strict, int afterState) {
        if (!this.isReachable()) {
            return false;
        }
        if (target != null) {
            if (this.planKick(target.posX, target.posY, 218, 528, 279, true) == 0) {
                if (strict && !this.hasClearance(1024) || !this.startKick(afterState)) {
                    return false;
                }
                return true;
            }
        } else {
            byte[] order = Game.teamOrder[this.team];
            for (int index = 0; index < 11; index++) {
                Racer mate;
                if ((mate = Game.players[order[index]]) != this && this.planKick(mate.posX, mate.posY, 218, 528, 279, true) == 0
                        && (!strict || this.hasClearance(1024))) {
                    return this.startKick(afterState);
                }
            }
        }
        if (strict) {
            return false;
        }
        return this.tryFixedSpeed(528, 279, afterState);
    }

    /**
     * Shot at the goal mouth, offset 837 per shotAimSide. Charge sets the speed (512..605) and
     * the lift; the vector is then renormalised to the kick speed.
     */
    private final boolean tryShootAtGoal(int afterState) {
        if (!this.isReachable()) {
            return false;
        }
        int goalX = 13440;
        if (this.team == 1) {
            goalX = -13440;
        }
        int goalY = 0;
        if (shotAimSide > 0) {
            goalY += 837;
        } else if (shotAimSide < 0) {
            goalY -= 837;
        }
        int kickSpeed;
        if (kickPower < 153) {
            // kickPower 153 gives 512 + 92 = 604, just below the 605 used above it.
            kickSpeed = 512 + (kickPower * 155 >> 8);
        } else {
            kickSpeed = 605;
        }
        aimX = goalX - this.posX;
        aimY = goalY - this.posY;
        aimDist = approxLength(aimX, aimY);
        if (aimDist == 0) {
            return false;
        }
        // Refuses shots aimed more than a quarter turn behind the heading unless the ball is
        // within targetSpeed.
        if (aimX * cosine(this.heading) + aimY * sine(this.heading) < -aimDist * sideAngleMax && this.distToBall > this.targetSpeed) {
            return false;
        }
        int lift;
        if (kickPower <= 153) {
            lift = 28 + (kickPower * 47 >> 8);
        } else {
            lift = 66 + ((kickPower - 153) * 69 >> 8);
        }
        if (Game.ballZ > 437) {
            lift -= 28;
        }
        int scale = (kickSpeed << 8) / aimDist;
        aimX = aimX * scale >> 8;
        aimY = aimY * scale >> 8;
        aimZ = lift * kickSpeed >> 8;
        int length;
        if ((length = approxLength3(aimX, aimY, aimZ)) == 0) {
            return false;
        }
        int rescale = (kickSpeed << 8) / length;
        aimX = aimX * rescale >> 8;
        aimY = aimY * rescale >> 8;
        aimZ = aimZ * rescale >> 8;
        aimSpeed = kickSpeed;
        return this.startKick(afterState);
    }

    /**
     * Random placed shot. rollStat(0) gates it, and it needs this player to be in the own half
     * relative to the attacking side. wide picks a spot 546..1091 off centre; otherwise it picks
     * within ±1093.
     */
    private final boolean tryPlacedShot(boolean wide, int threshold, int afterState) {
        if (!this.rollStat(0)) {
            return false;
        }
        if (!this.isReachable()) {
            return false;
        }
        int goalX;
        if (this.team == 0) {
            goalX = 13440;
        } else {
            goalX = -13440;
        }
        if ((goalX > this.posX) ^ (this.team == 0)) {
            return false;
        }
        int goalY;
        if (wide) {
            if (randomInt(2) == 0) {
                goalY = 546 + randomInt(546);
            } else {
                goalY = -546 - randomInt(546);
            }
        } else {
            goalY = randomInt(2186) - 1093;
        }
        aimX = goalX - this.posX;
        aimY = goalY - this.posY;
        aimDist = approxLength(aimX, aimY);
        int height;
        if (aimDist > 1408) {
            height = randomInt(468) + 156 + 36;
        } else {
            height = randomInt(156) + 36;
        }
        aimZ = height - Game.ballZ;
        int flat = aimDist * 21 >> 8;
        int rise = aimZ * 21 >> 7;
        int discriminant;
        // Solves the lob for a fixed speed of 605, where 366025 is 605^2. A negative discriminant
        // means the height and distance cannot both be met, and the shot is skipped.
        if ((discriminant = 1429 * (1429 - rise) - flat * flat) < 0) {
            return false;
        }
        int energy;
        int horizontal = integerSqrt(energy = 1429 - (rise >> 1) + integerSqrt(discriminant) << 7);
        aimX = aimX * horizontal / aimDist;
        aimY = aimY * horizontal / aimDist;
        aimZ = integerSqrt(366025 - energy);
        aimSpeed = 605;
        // A negative threshold skips the clearance check.
        if (threshold >= 0 && !this.hasClearance(threshold)) {
            return false;
        }
        return this.startKick(afterState);
    }

    /**
     * Dribble push toward the current target. Without direction keys the strength grows with how
     * long keys were held. Tackles are tried on nearby opponents before the ball is kicked.
     */
    private final boolean tryDribble(int afterState) {
        if (this.isReachable() && (this.ballFlags & 4) != 0) {
            int dx;
            int dy;
            if (this.targetAbsolute) {
                dx = this.targetX - this.posX;
                dy = this.targetY - this.posY;
            } else {
                dx = this.targetX;
                dy = this.targetY;
            }
            int dist;
            if ((dist = approxLength(dx, dy)) == 0) {
                return false;
            }
            int push;
            if ((Game.keyState & 0x3c) == 0) {
                // Example: speed 136 held for 4 frames gives sqrt(46*136*4) = 158.
                if ((push = integerSqrt(46 * this.speed * Game.keyHoldTime)) < 54) {
                    return false;
                }
            } else if (this.speed >= 158) {
                push = 222;
            } else if (this.speed > 54) {
                push = 162;
            } else if (this.speed > 38) {
                push = 81;
            } else {
                push = 0;
            }
            int scale = (push << 8) / dist;
            this.kickX = dx * scale >> 8;
            this.kickY = dy * scale >> 8;
            this.kickZ = 0;
            this.tryKnockDownAll(12);
            Game.kickBall(this);
            this.queueState(afterState, true);
            return true;
        }
        return false;
    }

    /**
     * Shields the ball. It pushes toward the attacking goal (41472 is 162 << 8) and away from
     * every opponent by 648 << 8 over the squared distance, then clamps so the ball cannot be
     * pushed over the pitch edges.
     */
    private final boolean tryShieldBall() {
        if (this.isReachable() && (this.ballFlags & 4) != 0) {
            int pushX = 0;
            int pushY = 0;
            int goalX;
            if (this.team == 0) {
                goalX = 13440;
            } else {
                goalX = -13440;
            }
            int toGoalX;
            int goalDist;
            if ((goalDist = weightedLength(toGoalX = goalX - Game.ballX, Game.ballY)) != 0) {
                int scale = 41472 / goalDist;
                pushX = 0 + (toGoalX * scale >> 8);
                pushY = 0 - (Game.ballY * scale >> 8);
            }
            int index;
            int end = (index = 11 - this.teamOffset) + 11;
            for (; index != end; index++) {
                Racer other;
                int dx = (other = Game.players[index]).posX - this.posX;
                int dy = other.posY - this.posY;
                int distSq;
                if ((distSq = dx * dx + dy * dy >> 8) != 0) {
                    int repel = 165888 / distSq;
                    pushX -= dx * repel >> 8;
                    pushY -= dy * repel >> 8;
                }
            }
            if (Game.ballX <= -12416) {
                pushX = maxValue(pushX, 0);
            } else if (Game.ballX >= 12416) {
                pushX = minValue(pushX, 0);
            }
            if (Game.ballY <= -7680) {
                pushY = maxValue(pushY, 0);
            } else if (Game.ballY >= 7680) {
                pushY = minValue(pushY, 0);
            }
            int length;
            // A weak resulting push under 54 means there is no clear direction, so nothing
            // happens.
            if ((length = weightedLength(pushX, pushY)) < 54) {
                return false;
            }
            int power;
            if (pushX * cosine(this.heading) + pushY * sine(this.heading) < 0) {
                power = 81;
            } else {
                power = 162;
            }
            int scale = (power << 8) / length;
            this.kickX = pushX * scale >> 8;
            this.kickY = pushY * scale >> 8;
            this.kickZ = 0;
            this.tryKnockDownAll(12);
            Game.kickBall(this);
            return true;
        }
        return false;
    }

    /**
     * Slide tackle on an opponent that touched last, when the ball is ahead and not in reach. If
     * the heading is already within a wide cone, it snaps straight at the ball.
     */
    private final boolean trySlideTackle(int afterState) {
        if (Game.lastTouch != null && Game.lastTouch.team != this.team && Game.teamState[this.team][5] != 1
                && (this.ballFlags & 4) == 0 && (this.flags & 1) == 0 && (this.ballFlags & 1) != 0) {
            if (cosine(this.heading) * this.deltaX + sine(this.heading) * this.deltaY > 32 * this.distToBall) {
                this.heading = angleOfVector(this.deltaX, this.deltaY);
                this.velX = cosine(this.heading) * this.speed >> 8;
                this.velY = sine(this.heading) * this.speed >> 8;
            }
            this.startAction(30, 3, afterState);
            return true;
        }
        return false;
    }

    private final boolean tryAiSlideTackle() {
        // AI-only. It needs the opposition in a non-zero teamState[5], the ball within 540 and
        // low, and the tactic cool-down since the last hit to have passed.
        if (this.team != Game.humanTeam && Game.teamState[1 - this.team][5] != 0 && this.distToBall <= 540 && Game.ballZ <= 72
                && lastHitFrame + Game.tactics[this.team][11] <= Game.frameCount
                && lastHitFrame + Game.tactics[this.team][11] <= Game.frameCount && this.rollStat(2)
                && cosine(this.heading) * this.deltaX + sine(this.heading) * this.deltaY >= 32 * this.distToBall) {
            return this.trySlideTackle(10);
        }
        return false;
    }

    private final boolean tryKnockDown(Racer other, int afterState) {
        if (other != null && other.team != this.team && (other.ballFlags & 4) != 0) {
            if ((other.flags & 1) == 0 && (other.state != 30 || other.subState != 2 && other.subState != 3)) {
                if (approxLength(other.posX - this.posX, other.posY - this.posY) > 480) {
                    return false;
                }
                // Compares stats[3] in quarters (0..3), so equal quarters favour this player.
                if (this.stats[3] >> 2 >= other.stats[3] >> 2) {
                    other.startAction(30, 2, afterState);
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    private final boolean tryKnockDownAll(int afterState) {
        boolean hit = false;
        int index;
        int end = (index = 11 - this.teamOffset) + 11;
        for (; index != end; index++) {
            if (this.tryKnockDown(Game.players[index], afterState)) {
                hit = true;
            }
        }
        return hit;
    }

    /**
     * Pokes the ball away along the heading, flipped so it always goes toward the attacking side.
     * A tackle from behind with same-facing headings can be called a foul at random.
     */
    private final boolean tryPokeTackle() {
        if (this.distToBall <= 276 && Game.ballZ <= 72 && this.rollStat(2)) {
            if (Game.lastTouch != null && Game.lastTouch != this
                    && approxLength(this.posX - Game.lastTouch.posX, this.posY - Game.lastTouch.posY) <= 640) {
                if (cosine(this.heading) * cosine(Game.lastTouch.heading) + sine(this.heading) * sine(Game.lastTouch.heading) > 0
                        && Game.difficulty[Game.difficultyLevel][12] > 0 && randomInt(Game.difficulty[Game.difficultyLevel][12]) == 0) {
                    Game.commitFoul(this, this.posX, this.posY);
                }
                Game.lastTouch.startAction(30, 2, 13);
            }
            this.kickX = cosine(this.heading) * 162 >> 8;
            this.kickY = sine(this.heading) * 162 >> 8;
            if (this.team == 0 && cosine(this.heading) < 0 || this.team == 1 && cosine(this.heading) > 0) {
                this.kickX = -this.kickX;
                this.kickY = -this.kickY;
            }
            this.kickZ = 0;
            Game.kickBall(this);
            lastHitFrame = Game.frameCount;
            return true;
        }
        return false;
    }

    private final boolean tryTackleCarrier() {
        if (Game.lastTouch != null && Game.lastTouch.team != this.team && (Game.lastTouch.ballFlags & 2) != 0
                && Game.ballZ <= 72 && (this.ballFlags & 1) != 0) {
            if (this.distToBall < 420 && cosine(this.heading) * this.deltaX + sine(this.heading) * this.deltaY > cosine(42) * this.distToBall) {
                this.heading = angleOfVector(this.deltaX, this.deltaY);
                this.velX = cosine(this.heading) * this.speed >> 8;
                this.velY = sine(this.heading) * this.speed >> 8;
                return this.tryPokeTackle();
            }
            return false;
        }
        return false;
    }

    private final boolean tryAssist() {
        if (this.rollStat(2) && ((this.ballFlags & 4) != 0 || Game.lastTouch == null || Game.lastTouch.speed <= 0)) {
            return this.tryTackleCarrier();
        }
        return false;
    }

    /**
     * Keeper reaction to a ball arriving within 240: a low ball three frames out gives a dive (8);
     * a mid-height ball next frame gives a catch (4); a high ball next frame gives a punch (5).
     */
    private final boolean tryKeeperSave() {
        if (Game.lastKicker != null && Game.lastKicker.team == this.team) {
            return false;
        }
        Game.predictBall(3);
        if (Game.predZ <= 156 && approxLength(this.posX - Game.predX, this.posY - Game.predY) < 240) {
            this.startAction(30, 8, 28);
            return true;
        }
        Game.predictBall(1);
        if (Game.predZ <= 437 && Game.predZ >= 156 && approxLength(this.posX - Game.predX, this.posY - Game.predY) < 240) {
            this.startAction(30, 4, 28);
            return true;
        }
        if (Game.predZ > 437 && Game.predZ <= 749 && approxLength(this.posX - Game.predX, this.posY - Game.predY) < 240) {
            this.startAction(30, 5, 28);
            return true;
        }
        return false;
    }

    /**
     * Keeper dive contact. It builds the segment between the back and front hand points of the
     * current frame and tests whether the ball lies between them and within the tactic radius.
     */
    private final void checkDiveContact(int dirX, int dirY) {
        int side;
        if (dirY >= 0) {
            side = 3;
        } else {
            side = 1;
        }
        int lane;
        if (side == 3) {
            lane = 1;
        } else {
            lane = 0;
        }
        int base;
        if (this.animKind == 1) {
            base = 60 + lane * 30 + this.frameIndex * 6;
        } else {
            base = 10 + lane * 30 + this.frameIndex * 6;
        }
        int frontOffset = base + 3;
        int frontX = diveFrames[frontOffset];
        byte frontY = diveFrames[frontOffset + 1];
        byte frontZ = diveFrames[frontOffset + 2];
        int backOffset = base + 0;
        int backX = diveFrames[backOffset];
        byte backY = diveFrames[backOffset + 1];
        byte backZ = diveFrames[backOffset + 2];
        if (this.team == 1) {
            frontX = -frontX;
            backX = -backX;
        }
        // The same depth-to-world projection as computeHandPoint; it must be kept identical.
        int frontWorldZ = (frontZ << 16) / 2098;
        int frontWorldY = this.posY + (frontY * -39673 << 8) / (frontY * 211 + 39202992 >> 8);
        int frontWorldX = this.posX + frontX * (frontWorldY * 211 - -10156288) / 272243;
        int backWorldZ = (backZ << 16) / 2098;
        int backWorldY = this.posY + (backY * -39673 << 8) / (backY * 211 + 39202992 >> 8);
        int backWorldX = this.posX + backX * (backWorldY * 211 - -10156288) / 272243;
        // The midpoint of the two hands is where a caught ball is placed.
        Game.predX = frontWorldX + backWorldX >> 1;
        Game.predY = frontWorldY + backWorldY >> 1;
        Game.predZ = frontWorldZ + backWorldZ >> 1;
        if ((Game.ballX - backWorldX) * (frontWorldX - backWorldX) + (Game.ballY - backWorldY) * (frontWorldY - backWorldY)
                + (Game.ballZ - backWorldZ) * (frontWorldZ - backWorldZ) > 0
                && (Game.ballX - frontWorldX) * (backWorldX - frontWorldX) + (Game.ballY - frontWorldY) * (backWorldY - frontWorldY)
                + (Game.ballZ - frontWorldZ) * (backWorldZ - frontWorldZ) > 0
                && sphereOverlap(backWorldX, backWorldY, backWorldZ, frontWorldX, frontWorldY, frontWorldZ,
                Game.ballX, Game.ballY, Game.ballZ, Game.tactics[this.team][17])) {
            // A fast ball (over 349) is deflected at half speed, angled 32 steps off the dive
            // direction; a slower one is caught.
            if (approxLength3(Game.ballVelX, Game.ballVelY, Game.ballVelZ) > 349) {
                int edgeX = frontWorldX - backWorldX;
                int edgeY = frontWorldY - backWorldY;
                int ballSpeed = weightedLength(Game.ballVelX, Game.ballVelY);
                int angle = angleOfVector(edgeX, edgeY);
                if ((this.animKind == 1) ^ (this.team == 1)) {
                    angle -= 32;
                } else {
                    angle += 32;
                }
                Game.ballVelX = cosine(angle) * (ballSpeed >> 1) >> 8;
                Game.ballVelY = sine(angle) * (ballSpeed >> 1) >> 8;
                Game.lastTouch = this;
                return;
            }
            Game.ballHolder = this;
            Game.ballVelX = 0;
            Game.ballVelY = 0;
            Game.ballVelZ = 0;
            Game.ballX = Game.predX;
            Game.ballY = Game.predY;
            Game.ballZ = Game.predZ;
        }
    }

    /**
     * Keeper dive decision. It walks the predicted ball path for up to 9 frames for a crossing of
     * the line through the keeper, then picks the dive frame whose hand height best matches the
     * crossing height.
     */
    private final boolean tryIntercept() {
        if (Game.rollChance(12) && (this.team != 0 || cosine(this.heading) >= 0) && (this.team != 1 || cosine(this.heading) <= 0)) {
            int dirX;
            int dirY;
            // Inside the goal-mouth box the keeper dives along the goal line (angle 64) rather
            // than sideways to its heading.
            if ((this.team == 0 && this.posX < -12032 && this.posX > -13440 || this.team == 1 && this.posX > 12032 && this.posX < 13440)
                    && this.posY < 2345 && this.posY > -2345) {
                dirX = cosine(64);
                dirY = sine(64);
            } else {
                dirX = cosine(this.heading + 64);
                dirY = sine(this.heading + 64);
            }
            int[] crossing = new int[3];
            int crossStep = -1;
            Game.predictBall(0);
            int prevX = Game.predX;
            int prevY = Game.predY;
            int prevZ = Game.predZ;
            int step = 0;
            while (step < 9) {
                Game.predictBall(step + 1);
                int nextX = Game.predX;
                int nextY = Game.predY;
                int nextZ = Game.predZ;
                if (!rayCrossesSegment(prevX, prevY, nextX, nextY, this.posX, this.posY, dirX, dirY)) {
                    prevX = nextX;
                    prevY = nextY;
                    prevZ = nextZ;
                    step++;
                    continue;
                }
                crossing[0] = prevX + nextX >> 1;
                crossing[1] = prevY + nextY >> 1;
                crossing[2] = prevZ + nextZ >> 1;
                crossStep = step;
                break;
            }
            if (crossStep == -1) {
                return false;
            }
            int dx = crossing[0] - this.posX;
            int dy = crossing[1] - this.posY;
            int dist = approxLength(dx, dy);
            int reachX = this.posX;
            int reachY = this.posY;
            if (dist != 0) {
                // The keeper can travel tactics[14] per frame for crossStep frames. The dive is
                // only used if the crossing is farther than that reach and at least 240 away.
                int scale = (Game.tactics[this.team][14] << 8) * crossStep / dist;
                reachX += dx * scale >> 8;
                reachY += dy * scale >> 8;
            }
            if (crossing[0] <= 13440 && crossing[0] >= -13440 && dist >= 240 && dist >= approxLength(this.posX - reachX, this.posY - reachY)) {
                int angle = angleOfVector(crossing[0] - this.posX, crossing[1] - this.posY);
                boolean leftSide = this.team == 0 ^ sine(angle - this.heading) < 0;
                int cos = cosine(angle);
                int sin = sine(angle);
                int stepX = this.posX;
                int stepY = this.posY;
                int bestDiff = 8388607;
                int bestFrame = -1;
                int bestReach = -1;
                int crossDist = -1;
                for (int frame = 0; frame < 10; frame++) {
                    int offset = 0 + frame;
                    stepX += diveFrames[offset] * cos >> 8;
                    stepY += diveFrames[offset] * sin >> 8;
                    int[] point = this.computeHandPoint(frame >> 1, stepX, stepY, leftSide);
                    if (approxLength(this.posX - point[0], this.posY - point[1]) > approxLength(this.posX - crossing[0], this.posY - crossing[1])
                            && absValue(point[2] - crossing[2]) < bestDiff) {
                        bestReach = approxLength(point[0] - this.posX, point[1] - this.posY);
                        crossDist = approxLength(crossing[0] - this.posX, crossing[1] - this.posY);
                        bestFrame = frame;
                        bestDiff = absValue(point[2] - crossing[2]);
                    }
                }
                // A dive is committed only when the ball arrives before the matching animation
                // frame; otherwise the keeper would be too late.
                if (crossStep < bestFrame) {
                    this.diveAngle = angle;
                    if (bestReach != -1) {
                        // diveScale scales the dive's push so the hands land at the crossing
                        // distance rather than the animation's natural reach.
                        this.diveScale = (crossDist << 8) / bestReach;
                    }
                    if (leftSide) {
                        this.startAction(30, 6, 30);
                        return true;
                    }
                    this.startAction(30, 7, 30);
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Keeper actions when the ball is in the keeper's half and no set piece is active, in priority
     * order: save, pass out, clear, shield.
     */
    private final boolean decideBehaviour() {
        if (Game.setPieceFlags == 0 && !((Game.ballX < 0) ^ (this.team == 0))) {
            if (this.posY < 3753 && this.posY > -3753 && (this.posX > 10624 || this.posX < -10624)
                    && (Game.lastKicker == null || Game.lastKicker.team != this.team)
                    && (this.tryKeeperSave() || this.tryIntercept()) || this.tryPassToMate(1100, 512, 2, 25)
                    || (Game.ballChasers[1 - this.team] != null && Game.ballChasers[this.team] != null
                    && Game.lastTouch != null && Game.lastTouch.team == this.team
                    && (Game.teamState[this.team][3] < Game.teamState[1 - this.team][3]
                    || Game.teamState[this.team][3] == 15 && Game.teamState[this.team][4] < Game.teamState[1 - this.team][4])
                    || this.team == 0 && this.posX > -11136 || this.team == 1 && this.posX < 11136 || this.posY > 4649 || this.posY < -4649)
                    && (this.team == 0 && cosine(this.heading) > 0 || this.team == 1 && cosine(this.heading) < 0) && this.tryClearBall(25)
                    || (this.team == 0 && this.posX < -10624 || this.team == 1 && this.posX > 10624) && this.posY < 5161 && this.posY > -5161
                    && this.tryShieldBall()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * stats values must be below 16, or randomInt receives 0. stats 15 always succeeds, and stats
     * 0..3 succeeds one time in four.
     */
    private final boolean rollStat(int statIndex) {
        if (randomInt(4 - (this.stats[statIndex] >> 2)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws the sprite, then the held ball, then advances the animation (unless paused), then the
     * control or pass marker above the head.
     */
    public final void render(int x, int y) {
        this.drawSprite(x, y);
        int[] offset;
        if ((offset = this.placeHeldBall(true)) != null) {
            Game.drawBall(x + offset[0], y + offset[1]);
        }
        if (!Game.paused) {
            this.advanceFrame();
        }
        int marker;
        if (Game.showControlMarker && this == Game.controlled) {
            marker = 0;
        } else {
            if (!Game.showPassMarker || this != Game.passTarget) {
                return;
            }
            marker = 4;
        }
        Game.drawSpriteCell(Game.markerImage, marker, 6, 8, x, y - 17 - 2, 33);
    }

    public final void advanceAnimation() {
        this.placeHeldBall(false);
        if (!Game.paused) {
            this.advanceFrame();
        }
    }

    /**
     * Moves a held ball to the hand offset of the current frame and returns that screen offset. An
     * animation without hold offsets drops the ball instead.
     */
    private final int[] placeHeldBall(boolean draw) {
        if (Game.ballHolder != this) {
            return null;
        }
        if (Game.holdOffsets[this.animKind] == null) {
            Game.ballHolder = null;
            if (draw) {
                Game.projectBall(Game.ballX, Game.ballY, Game.ballZ, Game.mirrored);
                Game.drawBall(Game.ballScreenX, Game.ballScreenY);
            }
            return null;
        }
        int frame = this.resolveFrameOffset();
        int offsetX = -Game.holdOffsetX(this.animKind, frame, this.frameIndex);
        int offsetY = -Game.holdOffsetY(this.animKind, frame, this.frameIndex);
        int[] offset;
        (offset = new int[2])[0] = offsetX;
        offset[1] = offsetY;
        int screenDepth;
        // Inverse of the track-point projection: screen offset plus ball height back to world
        // offsets.
        int worldY = (screenDepth = (Game.ballZ * 2098 >> 8) + (offsetY << 8)) * -39673 / (screenDepth * 211 + 39202992 >> 8);
        int worldX = offsetX * (worldY * 211 - -10156288) / 272243;
        if (Game.mirrored) {
            Game.ballX = this.posX - worldX;
        } else {
            Game.ballX = this.posX + worldX;
        }
        Game.ballY = this.posY + worldY;
        Game.lastTouch = this;
        return offset;
    }

    /**
     * Picks facingSide (0 or 2, flipped when mirrored) and a direction index 0..7 from the heading. The
     * kind bitmasks restrict which directions each animation has: 0x20 has no down, 0x2006 no
     * side, 0x819 side only, 6 no diagonal.
     */
    public final void chooseFrame() {
        int cos = cosine(this.heading);
        int sin = sine(this.heading);
        if (cos >= 0 ^ Game.mirrored) {
            this.facingSide = 0;
        } else {
            this.facingSide = 2;
        }
        if (this.animKind == 14) {
            this.spriteDirection = 0;
            return;
        }
        int kindBit = 1 << this.animKind;
        boolean noDown = (0x20 & kindBit) != 0;
        boolean noSide = (0x2006 & kindBit) != 0;
        boolean forceSide = (0x819 & kindBit) != 0;
        boolean noDiagonal = (6 & kindBit) != 0;
        int absCos = absValue(cos);
        if (sin >= 0) {
            if (sin < absCos >> 1 && !noSide || forceSide) {
                this.spriteDirection = 2;
            } else if (sin >= absCos << 1 && !noDown && !noDiagonal) {
                this.spriteDirection = 4;
            } else {
                this.spriteDirection = 3;
            }
        } else if (sin > -(absCos >> 1) && !noSide || forceSide) {
            this.spriteDirection = 2;
        } else if (sin <= -(absCos << 1) && !noDown && !noDiagonal) {
            this.spriteDirection = 0;
        } else {
            this.spriteDirection = 1;
        }
        // Facing left maps directions 3, 2 and 1 onto 5, 6 and 7.
        if (this.facingSide != 0) {
            if (this.spriteDirection == 3) {
                this.spriteDirection = 5;
                return;
            }
            if (this.spriteDirection == 2) {
                this.spriteDirection = 6;
                return;
            }
            if (this.spriteDirection == 1) {
                this.spriteDirection = 7;
            }
        }
    }

    private final void placeForCorner() {
        this.forceMask = 96;
        this.velX = 0;
        this.velY = 0;
        if ((Game.setPieceFlags & 0x10) != 0) {
            setPieceAngle = 80;
        } else {
            setPieceAngle = 48;
        }
        if ((Game.setPieceFlags & 0x40) != 0) {
            setPieceAngle = -setPieceAngle;
        }
        // Negating setPieceAngle can make it negative, so it is brought back into 0..255.
        setPieceAngle &= 0xff;
        // Stands 512 units behind the ball along setPieceAngle.
        this.posX = Game.ballX - (512 * cosine(setPieceAngle) >> 8);
        this.posY = Game.ballY - (512 * sine(setPieceAngle) >> 8);
        this.computeTargetVector();
    }

    private final void placeForGoalKick() {
        this.velX = 0;
        this.velY = 0;
        if ((Game.setPieceFlags & 0x10) != 0) {
            this.posX = Game.ballX - 960;
            setPieceAngle = 0;
        } else {
            this.posX = Game.ballX + 960;
            setPieceAngle = 128;
        }
        this.posY = Game.ballY;
        this.computeTargetVector();
    }

    private final void placeForKickoff() {
        this.forceMask = -1;
        this.velX = 0;
        this.velY = 0;
        if (this.team == 0) {
            this.posX = -128;
            this.posY = -64;
            this.heading = 0;
        } else {
            this.posX = 128;
            this.posY = 64;
            this.heading = 128;
        }
        this.computeTargetVector();
    }

    private final void placeNearHome() {
        this.posX = this.homeX + randomInt(128) - 64;
        this.posY = this.homeY + randomInt(128) - 64;
        this.velX = 0;
        this.velY = 0;
        // The mask mirrors the one built in applyForces; bit 0x20 means the distance limit is in
        // force, so a player spawning inside it is moved out.
        if (((this.forceBits | teamForces[this.team]) & ~this.forceMask & 0x20) != 0
                && approxLength(this.posX, this.posY) < distLimits[this.team]) {
            if (this.team == 0) {
                this.posX = -distLimits[this.team];
            } else {
                this.posX = distLimits[this.team];
            }
        }
        this.computeTargetVector();
        this.heading = angleOfVector(this.deltaX, this.deltaY);
    }

    /**
     * Takes the ball at head height (512) and turns up or down the pitch depending on set-piece
     * flag bit 1.
     */
    private final void placeForThrowIn() {
        this.forceMask = -1;
        this.velX = 0;
        this.velY = 0;
        this.posX = Game.ballX;
        this.posY = Game.ballY;
        this.computeTargetVector();
        Game.ballHolder = this;
        Game.ballZ = 512;
        if ((Game.setPieceFlags & 1) != 0) {
            this.heading = 64;
        } else {
            this.heading = -64;
        }
        if ((Game.setPieceFlags & 1) != 0) {
            this.facePoint(this.posX, this.posY + 256);
            return;
        }
        this.facePoint(this.posX, this.posY - 256);
    }

    /**
     * offsetY is applied toward the pitch centre: it is added when the ball is on the negative
     * side and subtracted otherwise.
     */
    public final void placeAt(int offsetX, int offsetY) {
        this.posX = Game.ballX + offsetX;
        this.posY = Game.ballY;
        if (this.posY < 0) {
            this.posY += offsetY;
        } else {
            this.posY -= offsetY;
        }
        this.computeTargetVector();
    }

    private final void enterHumanOnBall() {
        this.forceBits = 1;
    }

    /**
     * State 0: the controlled player in possession with the ball in reach. Non-controlled players
     * hand over to keeper (25), support (11) or cover (12).
     */
    private final void updateHumanOnBall() {
        if (Game.controlled != this) {
            if ((this.flags & 1) != 0) {
                this.queueState(25, true);
                return;
            }
            if (Game.possessionTeam == this.team) {
                this.queueState(11, true);
                return;
            }
            this.queueState(12, true);
            return;
        }
        if (Game.possessionTeam != this.team) {
            this.queueState(1, true);
            return;
        }
        if ((this.ballFlags & 2) == 0) {
            this.queueState(2, true);
            return;
        }
        this.handleInput(-1);
        this.applySteering();
        this.updateAccel();
        if (Game.matchPhase == 2) {
            inputMode = 1;
            return;
        }
        // While reversing, behaviour results are ignored so the turn-around can finish.
        if (this.tryBehaviour(this.state) && !reversing) {
            return;
        }
        int targetDy = this.deltaY;
        // Shooting in mode 512 while facing away stops the ball and steers around it 120 units to
        // the side, toward the goal.
        if (inputMode == 512 && aimX * cosine(this.heading) + aimY * sine(this.heading) < -(aimDist * sideAngleMax)) {
            Game.ballVelX = 0;
            Game.ballVelY = 0;
            if (aimY > 0) {
                targetDy -= 120;
            } else {
                targetDy += 120;
            }
            if (this.team == 0) {
                this.facePoint(13440, 0);
            } else {
                this.facePoint(-13440, 0);
            }
            this.ballFlags &= ~4;
            reversing = true;
        } else {
            reversing = false;
        }
        this.setTarget(this.deltaX, targetDy, false, false);
    }

    private final void exitHumanOnBall() {
        this.faceBall();
    }

    private final void enterHumanDefending() {
        this.forceBits = 1;
        this.targetSpeed = 0;
        resetDrive();
        if (pursuitTarget != null && pursuitTarget.team == this.team) {
            pursuitTarget = null;
        }
        if (pickupTarget != null && pickupTarget.team == this.team) {
            pickupTarget = null;
        }
    }

    /**
     * State 1: the controlled player without the ball. It chases the carrier with an intercept
     * solution when opponents have it.
     */
    private final void updateHumanDefending() {
        if (Game.controlled != this) {
            if ((this.flags & 1) != 0) {
                this.queueState(25, true);
                return;
            }
            if (Game.possessionTeam == this.team) {
                this.queueState(11, true);
                return;
            }
            this.queueState(12, true);
            return;
        }
        if (Game.ballZ >= 437) {
            this.queueState(2, true);
            return;
        }
        if ((Game.keyTapped & 2) != 0 && this.trySlideTackle(2)) {
            inputMode = 1;
            return;
        }
        if ((Game.keyState & 1) == 0) {
            if (this.tryTrapBall(0)) {
                return;
            }
            this.applySteering();
            this.updateAccel();
            return;
        }
        if (Game.lastTouch != null && Game.lastTouch.team != this.team && (Game.lastTouch.ballFlags & 2) != 0) {
            if ((Game.keyState & 2) != 0 && this.distToBall < 540 && this.trySlideTackle(2) || this.tryTackleCarrier()) {
                return;
            }
            Racer carrier = Game.lastTouch;
            int dx = carrier.posX - this.posX;
            int dy = carrier.posY - this.posY;
            // Solves |carrier + v*t - me|^2 = (181t)^2 for t, the earliest time to meet at speed
            // 181 (32761 is 181^2). A time <= 0 falls back to the ball direction.
            int quadA = carrier.velX * carrier.velX + carrier.velY * carrier.velY - 32761 >> 8;
            int quadB = carrier.velX * dx + carrier.velY * dy >> 8;
            int quadC = dx * dx + dy * dy >> 8;
            int time;
            if (quadA == 0) {
                if (quadB != 0) {
                    time = -quadC / quadB;
                } else {
                    time = -1;
                }
            } else {
                int discriminant;
                if ((discriminant = quadB * quadB - (quadA * quadC << 2)) < 0) {
                    time = -1;
                } else if (discriminant == 0) {
                    time = -quadB / (quadA << 1);
                } else {
                    int root = integerSqrt(discriminant);
                    if (quadA > 0) {
                        time = (-quadB + root) / (quadA << 1);
                    } else {
                        time = (-quadB - root) / (quadA << 1);
                    }
                }
            }
            int aimDx;
            int aimDy;
            if (time > 0) {
                aimDx = carrier.posX + carrier.velX * time - this.posX;
                aimDy = carrier.posY + carrier.velY * time - this.posY;
            } else {
                aimDx = this.deltaX;
                aimDy = this.deltaY;
            }
            int toCarrierX = carrier.posX - this.posX;
            int toCarrierY = carrier.posY - this.posY;
            if (carrier.deltaX * toCarrierX + carrier.deltaY * toCarrierY > 0 && carrier.distToBall != 0) {
                // Steps 200 units (51200 >> 8) to the side of the carrier's line to the ball, to
                // approach from the goal side.
                int sideStep = 51200 / carrier.distToBall;
                if (carrier.deltaX * toCarrierY < carrier.deltaY * toCarrierX) {
                    aimDx -= carrier.deltaY * sideStep >> 8;
                    aimDy += carrier.deltaX * sideStep >> 8;
                } else {
                    aimDx += carrier.deltaY * sideStep >> 8;
                    aimDy -= carrier.deltaX * sideStep >> 8;
                }
            }
            this.setTarget(aimDx, aimDy, false, false);
            if (approxLength(aimDx, aimDy) >= 1024) {
                this.targetSpeed = 181;
                return;
            }
            this.targetSpeed = Game.runSpeeds[0];
        } else {
            if (this.tryTrapBall(0)) {
                return;
            }
            if (Game.ballChasers[this.team] == this) {
                this.setTarget(Game.teamState[this.team][0], Game.teamState[this.team][1], true, false);
            } else {
                this.setTarget(this.deltaX, this.deltaY, false, false);
            }
            this.targetSpeed = 181;
        }
    }

    private final void enterHumanLooseBall() {
        this.forceBits = 1;
    }

    /**
     * State 2: the controlled player chasing a loose ball.
     */
    private final void updateHumanLooseBall() {
        if (Game.controlled != this) {
            if ((this.flags & 1) != 0) {
                this.queueState(25, true);
                return;
            }
            if (Game.possessionTeam == this.team) {
                this.queueState(11, true);
                return;
            }
            this.queueState(12, true);
            return;
        }
        if (Game.ballChasers[this.team] != null && (Game.ballChasers[this.team].flags & 1) != 0) {
            this.queueState(1, true);
            return;
        }
        if (Game.teamState[1 - this.team][5] == 1 && Game.ballZ < 437) {
            this.queueState(1, true);
            return;
        }
        this.handleInput(-1);
        if ((this.ballFlags & 1) != 0 && (inputMode == 256 || inputMode == 512)) {
            int goalX;
            if (this.team == 0) {
                goalX = 13440;
            } else {
                goalX = -13440;
            }
            int ballAngle = angleOfVector(Game.ballX - this.posX, Game.ballY - this.posY);
            int goalAngle = angleOfVector(goalX - this.posX, 0 - this.posY);
            // Unit vectors to ball and goal are summed, so only the direction of this goto point
            // matters.
            this.facePoint(this.posX + cosine(ballAngle) + cosine(goalAngle), this.posY + sine(ballAngle) + sine(goalAngle));
        } else {
            this.faceBall();
        }
        if (inputMode != 1 && inputMode != 2 && inputMode != 32 && inputMode != 256 || !this.tryTrapBall(0)) {
            if (this.tryBehaviour(0)) {
                return;
            }
            this.targetSpeed = 181;
            if (inputMode == 1 && (Game.keyState & 0x3c) != 0) {
                int steerX = 0;
                int steerY = 0;
                if ((Game.keyState & leftMask) != 0) {
                    steerX = -256;
                } else if ((Game.keyState & rightMask) != 0) {
                    steerX = 256;
                }
                if ((Game.keyState & 0x10) != 0) {
                    steerY = 256;
                } else if ((Game.keyState & 0x20) != 0) {
                    steerY = -256;
                }
                // Keys pointing away from the ball override the chase and aim straight at it.
                if ((this.deltaX > 0) ^ (steerX < 0) || (this.deltaY > 0) ^ (steerY < 0)) {
                    this.setTarget(Game.ballX, Game.ballY, true, true);
                    return;
                }
            }
            if (this.tryPursue()) {
                return;
            }
            if (Game.ballChasers[this.team] == this) {
                this.setTarget(Game.teamState[this.team][0], Game.teamState[this.team][1], true, true);
                return;
            }
            this.setTarget(Game.ballX, Game.ballY, true, true);
        }
    }

    private final void exitHumanLooseBall() {
        this.faceBall();
    }

    private final void enterHumanCorner() {
        this.placeForCorner();
        this.forceBits = 1;
        this.targetSpeed = 54;
        this.setTarget(this.posX, this.posY, true, true);
        this.timer = 0;
    }

    /**
     * Set-piece taker aiming with left and right. The angle is clamped to a range that depends on
     * which pitch quadrant the ball is in, and input waits 8 frames after the distance limit
     * clears.
     */
    private final void updateHumanCorner() {
        if (Game.countdown < 3) {
            return;
        }
        if (distanceLimitFlags == 0) {
            this.timer = 8;
        } else {
            if (this.timer == 0) {
                return;
            }
            this.timer--;
        }
        if ((Game.keyState & leftMask) != 0) {
            if (this.posY > 0) {
                if (this.posX < 0 && setPieceAngle < 192 || this.posX > 0 && setPieceAngle < 224) {
                    setPieceAngle += 4;
                }
            } else if (this.posX < 0 && setPieceAngle > 64 || this.posX > 0 && setPieceAngle > 32) {
                setPieceAngle -= 4;
            }
        } else if ((Game.keyState & rightMask) != 0) {
            if (this.posY > 0) {
                if (this.posX < 0 && setPieceAngle > 160 || this.posX > 0 && setPieceAngle > 192) {
                    setPieceAngle -= 4;
                }
            } else if (this.posX < 0 && setPieceAngle < 96 || this.posX > 0 && setPieceAngle < 64) {
                setPieceAngle += 4;
            }
        }
        // Holds position 512 behind the ball along the chosen angle.
        this.setTarget(Game.ballX - (512 * cosine(setPieceAngle) >> 8), Game.ballY - (512 * sine(setPieceAngle) >> 8), true, true);
        this.handleInput(68);
        if (inputMode == 4) {
            this.queueStateAfter(14, 0);
            return;
        }
        if (inputMode == 64) {
            this.queueStateAfter(14, 3);
        }
    }

    private final void exitHumanCorner() {
        this.forceMask = 0;
    }

    private final void enterHumanKickoff() {
        this.placeForKickoff();
        this.timer = 0;
    }

    /**
     * Kick-off taker. It waits 8 frames after all wall constraints are lifted.
     */
    private final void updateHumanKickoff() {
        if (0 != Game.pauseCounter) {
            return;
        }
        if (wallLineFlags == 0 && distanceLimitFlags == 0 && outOfPitchFlags == 0) {
            this.timer = 8;
        } else {
            if (this.timer == 0) {
                return;
            }
            this.timer--;
        }
        this.handleInput(4);
        if (inputMode == 4) {
            if (this.team == 0) {
                this.tryKickAlong(63, 154, 0, 19);
                return;
            }
            this.tryKickAlong(-63, -154, 0, 19);
        }
    }

    private final void exitHumanKickoff() {
        this.forceMask = 0;
    }

    private final void enterHumanThrowIn() {
        this.placeForThrowIn();
        this.timer = 0;
    }

    /**
     * Throw-in taker. It follows the controlled player and waits 8 frames after the distance limit
     * clears.
     */
    private final void updateHumanThrowIn() {
        this.faceTowards(Game.controlled);
        if (distanceLimitFlags == 0) {
            this.timer = 8;
        } else {
            if (this.timer == 0) {
                return;
            }
            this.timer--;
        }
        this.handleInput(68);
        if (inputMode == 4) {
            this.tryThrowTo(Game.controlled, false, 23);
            return;
        }
        if (inputMode == 64) {
            // Charge 0..256 maps to a throw speed of 186..442.
            this.tryFixedSpeed(712, 186 + (kickPower * 256 >> 8), 23);
        }
    }

    private final void exitHumanThrowIn() {
        resetDrive();
        this.faceBall();
        this.forceMask = 0;
    }

    private final void claimFocus() {
        this.forceBits = 1;
        Game.focusPlayer = this;
    }

    /**
     * Free movement for the controlled player. Left and right are blocked beyond 2560 of the ball.
     */
    private final void updateHumanFreeMove() {
        if (Game.matchPhase == 1) {
            this.queueState(0, true);
            return;
        }
        if ((Game.keyStateHeld & 0x3c) == 0) {
            this.targetSpeed = 0;
        } else if ((Game.keyBoost & 0x3c) != 0) {
            this.targetSpeed = 181;
        } else if (this.targetSpeed < 136) {
            this.targetSpeed = 136;
        }
        if ((Game.keyStateHeld & 0x3c) != 0) {
            int steerX;
            if ((Game.keyStateHeld & leftMask) != 0 && this.posX > Game.ballX - 2560) {
                steerX = -256;
            } else if ((Game.keyStateHeld & rightMask) != 0 && this.posX < Game.ballX + 2560) {
                steerX = 256;
            } else {
                steerX = 0;
            }
            int steerY;
            if ((Game.keyStateHeld & 0x20) != 0) {
                steerY = -256;
            } else if ((Game.keyStateHeld & 0x10) != 0) {
                steerY = 256;
            } else {
                steerY = 0;
            }
            this.setTarget(steerX, steerY, false, false);
        }
    }

    private static void clearFocus() {
        Game.focusPlayer = null;
    }

    private final void enterHumanPenalty() {
        this.forceMask = -1;
        this.velX = 0;
        this.velY = 0;
    }

    /**
     * Penalty taker. Mode 512 fires the shot and sets penaltyTaken so the defending players return.
     */
    private final void updateHumanPenalty() {
        if (0 != Game.pauseCounter) {
            return;
        }
        this.handleInput(512);
        if (inputMode == 512) {
            penaltyTaken = true;
            this.queueStateAfter(14, 5);
        }
    }

    private final void exitHumanPenalty() {
        this.forceMask = 0;
    }

    private final void enterHumanFreeKick() {
        this.forceMask = 96;
        this.velX = 0;
        this.velY = 0;
        this.forceBits = 1;
        this.targetSpeed = 54;
        this.setTarget(this.posX, this.posY, true, true);
        setPieceAngle = this.heading;
    }

    /**
     * Corner or free-kick taker aiming. Only angles that keep the kick within 32 steps of pointing
     * at the goal are accepted.
     */
    private final void updateHumanFreeKick() {
        if (0 != Game.pauseCounter) {
            return;
        }
        if (Game.countdown != 3) {
            return;
        }
        int goalDx;
        if (this.team == 0) {
            goalDx = Game.ballX - 13440;
        } else {
            goalDx = Game.ballX + 13440;
        }
        int angle = setPieceAngle;
        if (Game.ballY > 0 && absValue(goalDx) < Game.ballY) {
            if ((Game.keyState & leftMask) != 0) {
                angle += 8;
            } else if ((Game.keyState & rightMask) != 0) {
                angle -= 8;
            }
        } else if (Game.ballY < 0 && absValue(goalDx) < -Game.ballY) {
            if ((Game.keyState & leftMask) != 0) {
                angle -= 8;
            } else if ((Game.keyState & rightMask) != 0) {
                angle += 8;
            }
        } else if (this.team == 0) {
            if ((Game.keyState & 0x20) != 0) {
                angle += 8;
            } else if ((Game.keyState & 0x10) != 0) {
                angle -= 8;
            }
        } else if ((Game.keyState & 0x20) != 0) {
            angle -= 8;
        } else if ((Game.keyState & 0x10) != 0) {
            angle += 8;
        }
        int cos = cosine(angle);
        int sin = sine(angle);
        if (goalDx * cos + Game.ballY * sin < -cosine(32) * approxLength(goalDx, Game.ballY)) {
            this.setTarget(Game.ballX - (cos * 1024 >> 8), Game.ballY - (sin * 1024 >> 8), true, true);
            setPieceAngle = angle;
        }
        this.handleInput(580);
        if (inputMode == 4) {
            this.queueStateAfter(14, 8);
            return;
        }
        if (inputMode == 64) {
            this.queueStateAfter(14, 9);
            return;
        }
        if (inputMode == 512) {
            this.queueStateAfter(14, 7);
        }
    }

    private final void exitHumanFreeKick() {
        this.forceMask = 0;
    }

    private final void enterHumanGoalKick() {
        this.placeForGoalKick();
        this.forceMask = -2;
        this.forceBits = 1;
        this.targetSpeed = 54;
    }

    /**
     * Aiming limited to ±driftAngle by the sine check, with the key direction reversed for team 1.
     */
    private final void updateHumanGoalKick() {
        int sin = sine(setPieceAngle);
        if ((Game.keyState & 0x10) != 0 && sin > -driftAngle) {
            if (this.team != 0) {
                setPieceAngle += 4;
            } else {
                setPieceAngle -= 4;
            }
        } else if ((Game.keyState & 0x20) != 0 && sin < driftAngle) {
            if (this.team == 0) {
                setPieceAngle += 4;
            } else {
                setPieceAngle -= 4;
            }
        }
        // Stands 240*4 = 960 behind the ball (shifted by 6 instead of 8).
        this.setTarget(Game.ballX - (240 * cosine(setPieceAngle) >> 6), Game.ballY - (240 * sine(setPieceAngle) >> 6), true, true);
        this.handleInput(516);
        if (inputMode == 4) {
            this.queueStateAfter(14, 0);
            return;
        }
        if (inputMode == 512) {
            this.queueStateAfter(14, 1);
        }
    }

    private final void exitHumanGoalKick() {
        this.forceMask = 0;
    }

    private final void enterHumanPenaltyKeeper() {
        this.forceMask = -1;
        this.forceBits = 1;
        this.targetSpeed = 54;
        this.velX = 0;
        this.velY = 0;
        penaltyDive = 0;
        this.timer = 22;
        penaltyTaken = false;
    }

    /**
     * Penalty keeper controlled by the human. Up or down before the kick picks a dive side; 0
     * means stand.
     */
    private final void updateHumanPenaltyKeeper() {
        if (penaltyTaken) {
            this.forceMask = -2;
            if (this.team == 0) {
                this.setTarget(-13184, 0, true, true);
            } else {
                this.setTarget(13184, 0, true, true);
            }
        }
        if (Game.lastTouch == null) {
            if ((Game.keyPressed & 0x10) != 0) {
                penaltyDive = 1;
                return;
            }
            if ((Game.keyPressed & 0x20) != 0) {
                penaltyDive = 2;
            }
            return;
        }
        if (penaltyDive == 0) {
            if (this.timer != 0) {
                this.timer--;
                this.tryKeeperSave();
                return;
            }
            this.queueState(25, true);
            return;
        }
        // The dive direction is a quarter turn from the heading, swapped for team 0.
        if ((penaltyDive == 1) ^ (this.team == 0)) {
            this.diveAngle = this.heading - 64 & 0xff;
        } else {
            this.diveAngle = this.heading + 64 & 0xff;
        }
        this.diveScale = 256;
        if (penaltyDive == 1) {
            this.startAction(30, 6, 30);
            return;
        }
        this.startAction(30, 7, 30);
    }

    private final void exitHumanPenaltyKeeper() {
        this.forceMask = 0;
    }

    /**
     * Starts the timer negative, so the AI waits tactics[10] frames before making a pass decision.
     */
    private final void enterAiOnBall() {
        this.forceBits = 1;
        this.targetSpeed = 136;
        this.timer = -Game.tactics[this.team][10];
    }

    /**
     * State 8: AI carrier decision-making. timer >= 0 means the decision delay has passed. A timer
     * of 8388607 marks that the player has already decided to hold the ball.
     */
    private final void updateAiOnBall() {
        if (Game.controlled == this) {
            this.queueState(0, true);
            return;
        }
        if (Game.lastTouch != this) {
            if (Game.possessionTeam == this.team) {
                this.queueState(11, true);
                return;
            }
            this.queueState(12, true);
            return;
        }
        if (Game.matchPhase == 2) {
            this.targetSpeed = 0;
            return;
        }
        if (Game.matchPhase == 6) {
            return;
        }
        this.timer++;
        int situation = this.classifySituation();
        boolean hasSupport = Game.supportPlayer != null && Game.supportPlayer != this && Game.supportPlayer.team == this.team;
        if ((this.timer >= 0 || (situation & 0x100) != 0) && this.team != Game.humanTeam) {
            boolean fresh;
            int laneMode;
            // fresh is false only after the hold marker was set, which relaxes all the gating
            // below.
            if (fresh = this.timer < 8388607) {
                laneMode = 2;
            } else {
                laneMode = 1;
            }
            boolean canEvade = !(fresh && (situation & 0x100) == 0);
            boolean canWide = !(fresh && (situation & 0x20) != 0);
            boolean canAhead = !(fresh && (situation & 0x40) == 0);
            if ((situation & 1) != 0) {
                if (canEvade && this.tryClearBall(11)) {
                    return;
                }
                if (hasSupport && this.tryPassTo(Game.supportPlayer, 0, 581, fresh, 11)) {
                    return;
                }
                Racer nearest;
                if ((nearest = this.choosePassTarget(0, 581, true, true)) != null && this.tryPassTo(nearest, 0, 581, fresh, 11)) {
                    return;
                }
            } else if ((situation & 2) != 0) {
                if (hasSupport && this.tryPassTo(Game.supportPlayer, 0, 581, true, 11)) {
                    return;
                }
                this.choosePassTarget(0, 581, true, true);
                if (this.tryPassToMate(0, 581, 2, 11)) {
                    return;
                }
                if (canAhead && this.tryPassToMate(1100, 581, laneMode, 11)) {
                    return;
                }
                if (canWide && this.speed >= 90 && (this.team == 1) ^ (this.velX < 0) && this.tryPassToMate(1100, 581, 1, 11)) {
                    return;
                }
            } else if ((situation & 4) != 0) {
                if (Game.targetMen[this.team] != null && Game.targetMen[this.team] != this && this.tryLongBall(11)) {
                    return;
                }
                if (hasSupport && this.tryPassTo(Game.supportPlayer, 0, 581, true, 11)) {
                    return;
                }
                this.choosePassTarget(0, 581, true, true);
                if (this.tryPassToMate(0, 581, 2, 11)) {
                    return;
                }
                if (canAhead && this.tryPassToMate(1100, 581, laneMode, 11)) {
                    return;
                }
            } else if ((situation & 8) != 0) {
                if (hasSupport && this.tryPassTo(Game.supportPlayer, 0, 581, true, 11)) {
                    return;
                }
                this.choosePassTarget(0, 581, true, true);
                if (this.tryPassToMate(0, 581, 2, 11)) {
                    return;
                }
                if (canWide && this.tryPassToMate(1100, 581, laneMode, 11)) {
                    return;
                }
                if (canAhead && this.stats[3] >= 12 && this.tryPlacedShot(true, 1024, 11)) {
                    return;
                }
            } else if ((situation & 0x10) != 0) {
                if (this.tryPlacedShot(true, 0, 11)) {
                    return;
                }
                if (hasSupport && this.tryPassTo(Game.supportPlayer, 1100, 581, true, 11)) {
                    return;
                }
                if ((canWide || absValue(this.posX) > 10624 && absValue(this.posY) < 2345) && this.tryPlacedShot(true, -1, 11)) {
                    return;
                }
            }
        }
        // Slows to 136 if nine frames ahead would leave the pitch or an opposing keeper is ahead.
        if (absValue(this.posX + 9 * cosine(this.heading)) <= 13440 && absValue(this.posY + 9 * sine(this.heading)) <= 8704
                && (situation & 0x40) == 0) {
            this.targetSpeed = 181;
        } else {
            this.targetSpeed = 136;
        }
        if (this.tryShieldBall()) {
            return;
        }
        if ((this.ballFlags & 4) != 0) {
            this.targetSpeed = 0;
            if ((situation & 0x10) != 0) {
                if (this.team == 0) {
                    this.facePoint(13440, 0);
                } else {
                    this.facePoint(-13440, 0);
                }
            } else if (hasSupport) {
                this.faceTowards(Game.supportPlayer);
            } else {
                this.faceTowards(this.choosePassTarget(1100, 581, false, false));
            }
            this.timer = 8388607;
            return;
        }
        this.faceBall();
        if (Game.ballChasers[this.team] == this) {
            this.setTarget(Game.teamState[this.team][0] - this.posX, Game.teamState[this.team][1] - this.posY, false, false);
            return;
        }
        this.setTarget(this.deltaX, this.deltaY, false, false);
    }

    private final void exitAiOnBall() {
        this.faceBall();
    }

    /**
     * State 9: the team's chaser (Game.ballChasers) pressing an opposing carrier.
     */
    private final void enterPressCarrier() {
        this.forceBits = 1;
        this.faceBall();
        this.timer = Game.tactics[this.team][8];
        if (pursuitTarget != null && pursuitTarget.team == this.team) {
            pursuitTarget = null;
        }
        if (pickupTarget != null && pickupTarget.team == this.team) {
            pickupTarget = null;
        }
    }

    private final void updatePressCarrier() {
        if (Game.controlled == this) {
            this.queueState(0, true);
            return;
        }
        if (Game.lastTouch == this) {
            this.queueState(8, true);
            return;
        }
        if (Game.ballChasers[this.team] != this) {
            if (Game.possessionTeam == this.team) {
                this.queueState(11, true);
                return;
            }
            this.queueState(12, true);
            return;
        }
        if (Game.ballHolder != null && (Game.ballHolder.flags & 1) != 0) {
            this.timer = Game.tactics[this.team][8];
            return;
        }
        if (Game.lastKicker != null && Game.lastKicker.team != this.team && lastHitFrame + Game.tactics[this.team][9] > Game.frameCount) {
            return;
        }
        if ((this.ballFlags & 1) == 0) {
            this.targetSpeed = 0;
            this.faceBall();
            return;
        }
        if (Game.ballZ >= 437) {
            this.queueState(10, true);
            return;
        }
        if (this.timer != 0 && Game.teamState[1 - this.team][5] == 1 && Game.lastTouch != null && (Game.lastTouch.ballFlags & 2) != 0) {
            this.timer--;
            int goalX;
            if (this.team == 0) {
                goalX = -13440;
            } else {
                goalX = 13440;
            }
            Racer carrier = Game.lastTouch;
            int dx = carrier.posX - this.posX;
            int dy = carrier.posY - this.posY;
            // Acts only when the carrier is on the far side of the keeper from the goal.
            if ((carrier.posX - goalX) * dx + carrier.posY * dy > 0) {
                int approach;
                if ((approach = carrier.deltaX * dx + carrier.deltaY * dy) > 0) {
                    if (this.distToBall > 1024) {
                        this.setTarget(Game.teamState[this.team][0], Game.teamState[this.team][1], true, true);
                        this.targetSpeed = 136;
                        this.timer = Game.tactics[this.team][8];
                        return;
                    }
                    this.targetSpeed = 0;
                    return;
                }
                int scaled = approxLength(dx, dy) * carrier.distToBall >> 8;
                // A carrier moving away by more than 32 steps makes the keeper hold.
                if (approach < -cosine(32) * scaled) {
                    this.targetSpeed = 0;
                    return;
                }
                // Stands tactics[7] in front of the carrier along its heading.
                int offsetX = cosine(carrier.heading) * Game.tactics[this.team][7] >> 8;
                int offsetY = sine(carrier.heading) * Game.tactics[this.team][7] >> 8;
                this.setTarget(carrier.posX + offsetX, carrier.posY + offsetY, true, true);
                this.targetSpeed = 136;
                this.timer = Game.tactics[this.team][8];
                return;
            }
        }
        if (!this.tryAssist() && !this.tryAiSlideTackle() && !this.tryTrapBall(8)) {
            int aimDx = this.deltaX;
            int aimDy = this.deltaY;
            if (Game.teamState[1 - this.team][5] == 1 && Game.lastTouch != null && (Game.lastTouch.ballFlags & 2) != 0) {
                Racer carrier = Game.lastTouch;
                int dx = carrier.posX - this.posX;
                int dy = carrier.posY - this.posY;
                if (carrier.deltaX * dx + carrier.deltaY * dy > 0 && carrier.distToBall != 0) {
                    int sideStep = 51200 / carrier.distToBall;
                    if (carrier.deltaX * dy < carrier.deltaY * dx) {
                        aimDx -= carrier.deltaY * sideStep >> 8;
                        aimDy += carrier.deltaX * sideStep >> 8;
                    } else {
                        aimDx += carrier.deltaY * sideStep >> 8;
                        aimDy -= carrier.deltaX * sideStep >> 8;
                    }
                }
            }
            this.setTarget(aimDx, aimDy, false, false);
            this.targetSpeed = Game.tactics[this.team][6];
        }
    }

    private final void enterInterceptRun() {
        this.forceBits = 1;
    }

    /**
     * State 10: the team's chaser running to its intercept point in teamState[0..1], with AI
     * clearances when pressed.
     */
    private final void updateInterceptRun() {
        if ((this.flags & 1) != 0) {
            this.queueState(25, true);
            return;
        }
        if (Game.controlled == this) {
            this.queueState(2, true);
            return;
        }
        if (this.tryTrapBall(8)) {
            return;
        }
        if (Game.ballChasers[this.team] != this) {
            if (Game.possessionTeam == this.team) {
                this.queueState(11, true);
                return;
            }
            this.queueState(12, true);
            return;
        }
        if (this.tryPursue()) {
            return;
        }
        if (Game.lastKicker != null && Game.lastKicker.team != this.team && lastHitFrame + Game.tactics[this.team][9] > Game.frameCount) {
            return;
        }
        if (Game.teamState[1 - this.team][5] == 1 && Game.ballZ < 437) {
            this.queueState(9, true);
            return;
        }
        if (this.team != Game.humanTeam) {
            int situation;
            if (((situation = this.classifySituation()) & 0x10) != 0 || Game.ballZ >= 156 && (situation & 8) != 0) {
                int threshold;
                if ((situation & 0x10) != 0) {
                    threshold = -1;
                } else {
                    threshold = 0;
                }
                if (this.tryPlacedShot(true, threshold, 11)) {
                    return;
                }
            }
            if ((situation & 0x100) != 0 && this.tryClearBall(11)) {
                return;
            }
            if (Game.ballZ > 437 && this.tryPassToMate(Game.ballZ + 256, 349, 1, 11)) {
                return;
            }
        }
        this.setTarget(Game.teamState[this.team][0], Game.teamState[this.team][1], true, true);
        this.faceBall();
        this.targetSpeed = 181;
    }

    private final void enterHalt() {
        this.forceMask = -1;
        this.velX = 0;
        this.velY = 0;
    }

    private final void updateHalt() {
        if (Game.lastKicker != null) {
            if ((this.flags & 1) != 0) {
                this.queueState(25, true);
                return;
            }
            if (Game.possessionTeam == this.team) {
                this.queueState(11, true);
                return;
            }
            this.queueState(12, true);
        }
    }

    private final void exitHalt() {
        this.forceMask = 0;
    }

    /**
     * State 11: support runs into free grid cells. Wall players hold their wall cells instead.
     */
    private final void updateSupportRun() {
        if (Game.controlled == this) {
            this.queueState(2, true);
            return;
        }
        if (Game.ballChasers[this.team] == this) {
            this.queueState(10, true);
            return;
        }
        if (Game.possessionTeam != this.team) {
            this.queueState(12, true);
            return;
        }
        if (this.tryPursue()) {
            return;
        }
        int column = Game.ballColumn[this.team];
        // gridCell is a grid cell: low 5 bits are the column, the rest the row times 32.
        int laneCol = this.gridCell & 0x1f;
        int laneRow = this.gridCell & ~0x1f;
        int columnStep;
        if (this.teamOffset == 0) {
            columnStep = -1;
        } else {
            columnStep = 1;
        }
        if (Game.overlapRunners[0] != this && Game.overlapRunners[1] != this) {
            if ((this.flags & 0x20) != 0 && Game.lastTouch != null) {
                int cell = this.gridCell;
                boolean vertical = false;
                int direction;
                if (this.teamOffset == 0) {
                    direction = 1;
                } else {
                    direction = -1;
                }
                // Searches along the row for a cell that improves cellValues for this team and is
                // not occupied. It is bounded by limitX and stays within 4 columns of ballColumn.
                if (laneCol != column + columnStep) {
                    int endCell;
                    if (this.team == 0) {
                        endCell = laneRow + 32 - 1;
                    } else {
                        endCell = laneRow;
                    }
                    int limitX;
                    if (Game.targetMen[this.team] != null) {
                        limitX = 12032;
                    } else {
                        limitX = 10624;
                    }
                    for (int probe = this.gridCell; endCell != probe; probe += direction) {
                        // Column to world X: cells are 896 wide, with column 0 centred near
                        // -14336.
                        int trainingOpponents = (probe & 0x1f) * 896 - 14336;
                        if (probe != this.gridCell && Game.cellOccupancy[probe] <= 0 && (trainingOpponents <= limitX || this.team != 0)
                                && (trainingOpponents >= -limitX || this.team != 1)) {
                            short value;
                            short current;
                            int probeColumn;
                            int limitColumn;
                            if (this.team == 0) {
                                value = Game.cellValues[probe];
                                current = Game.cellValues[this.gridCell];
                                probeColumn = probe & 0x1f;
                                limitColumn = column - 4;
                            } else {
                                value = Game.cellValues[this.gridCell];
                                current = Game.cellValues[probe];
                                probeColumn = column + 4;
                                limitColumn = probe & 0x1f;
                            }
                            if (value > current && probeColumn > limitColumn) {
                                cell = probe;
                                vertical = false;
                                break;
                            }
                        }
                    }
                }
                int start;
                int end;
                // The sign of the slot's lane Y byte picks which half of the rows to search, 32
                // rows apart via +32 steps.
                if (formationSpots[(this.teamOffset + this.slot << 1) + 1] > 0) {
                    start = laneCol + 32;
                    end = laneCol + 256;
                } else {
                    start = laneCol + 256;
                    end = laneCol + 512 - 32;
                }
                for (int probe = start; end != probe; probe += 32) {
                    if (probe != this.gridCell && Game.cellOccupancy[probe] <= 0 && Game.cellValues[probe] != Game.cellValues[cell]
                            && (Game.cellValues[probe] > Game.cellValues[cell]) ^ (this.team != 0)) {
                        cell = probe;
                        vertical = true;
                        break;
                    }
                }
                if (cell != this.gridCell) {
                    this.setLaneTarget(cell, vertical);
                    this.forceBits = 1;
                } else {
                    this.forceBits = 4;
                }
                if (Game.targetMen[this.team] == null && (this.team != 0 || this.posX >= Game.defenseLineX[this.team] - 1280)
                        && (this.team != 1 || this.posX <= Game.defenseLineX[this.team] + 1280)) {
                    this.targetSpeed = 136;
                    return;
                }
                this.targetSpeed = 181;
                return;
            }
            int postX;
            if ((this.flags & 4) != 0) {
                postX = Game.guardPosts[this.team][1];
            } else if ((this.flags & 0x10) != 0) {
                postX = Game.guardPosts[this.team][2];
            } else {
                postX = this.homeX;
            }
            this.setTarget(postX, this.homeY, true, true);
            // Within 1280 of the home post it switches to a gentle drift (forceBits 9, speed 54).
            if (approxLength(postX - this.posX, this.homeY - this.posY) < 1280) {
                this.forceBits = 9;
                this.targetSpeed = 54;
                return;
            }
            this.forceBits = 1;
            this.targetSpeed = 136;
            return;
        }
        int wallCell;
        if (Game.overlapRunners[0] == this) {
            wallCell = Game.overlapCells[0];
        } else {
            wallCell = Game.overlapCells[1];
        }
        if (this.gridCell != wallCell) {
            this.setLaneTarget(wallCell, true);
            if (approxLength(Game.cellX - this.posX, Game.cellY - this.posY) < 1280 && Game.targetMen[this.team] == null
                    && Game.overlapCarrier.targetSpeed != 181) {
                this.targetSpeed = 136;
            } else {
                this.targetSpeed = 181;
            }
            this.forceBits = 1;
            return;
        }
        this.targetSpeed = 54;
        this.forceBits = 4;
    }

    private final void enterMarkPlayer() {
        this.forceBits = 1;
    }

    /**
     * State 12: marking. Retargets every fourth frame to a point between the marked opponent and
     * the own goal.
     */
    private final void updateMarkPlayer() {
        if (Game.controlled == this) {
            this.queueState(1, true);
            return;
        }
        if (Game.ballChasers[this.team] == this) {
            this.queueState(9, true);
            return;
        }
        if (Game.possessionTeam == this.team) {
            this.queueState(11, true);
            return;
        }
        if (this.markedPlayer != null) {
            if ((Game.frameCount & 3) == 0) {
                int markX;
                int markY;
                if (this.markedPlayer == Game.ballChasers[1 - this.team]) {
                    markX = Game.teamState[1 - this.team][0];
                    markY = Game.teamState[1 - this.team][1];
                    this.targetSpeed = Game.tactics[this.team][4];
                } else {
                    markX = this.markedPlayer.posX;
                    markY = this.markedPlayer.posY;
                    // Marking from the goal side, it matches the opponent's speed (at least 54)
                    // rather than sprinting.
                    if (Game.targetMen[1 - this.team] == null && !((this.team == 1) ^ (this.posX >= this.markedPlayer.posX))) {
                        this.targetSpeed = minValue(maxValue(this.markedPlayer.speed, 54), Game.tactics[this.team][4]);
                    } else {
                        this.targetSpeed = Game.tactics[this.team][4];
                    }
                }
                int goalX;
                if (this.team == 0) {
                    goalX = -13440;
                } else {
                    goalX = 13440;
                }
                int dx = goalX - markX;
                int dy = 0 - markY;
                int dist = approxLength(dx, dy);
                int gap = this.markingGap();
                // dist is zero only when the mark stands exactly on the goal line centre, in which
                // case this divides by zero.
                this.setTarget(markX + dx * gap / dist, markY + dy * gap / dist, true, true);
                this.forceBits = 1;
            }
        } else {
            if (Game.matchPhase == 3) {
                this.queueState(24, true);
                return;
            }
            this.setTarget(this.homeX, this.homeY, true, true);
            if (Game.targetMen[1 - this.team] == null && approxLength(this.homeX - this.posX, this.homeY - this.posY) <= 2560
                    && Game.ballX != Game.defenseLineX[1 - this.team]) {
                this.targetSpeed = 54;
                this.forceBits = 9;
            } else {
                this.targetSpeed = Game.tactics[this.team][4];
                this.forceBits = 1;
            }
        }
        // Targets are kept out of the final 1408 before the own goal line.
        int clampedX = this.targetX;
        if (this.team == 0 && clampedX < -12032) {
            clampedX = -12032;
            this.forceBits = 1;
        } else if (this.team == 1 && clampedX > 12032) {
            clampedX = 12032;
            this.forceBits = 1;
        }
        this.setTarget(clampedX, this.targetY, true, true);
    }

    /**
     * Recovery after a fall. Timer is 8 minus 8 >> (4 - stats[3]/4): stats[3] 12..15 gives 4
     * frames, 0..3 gives 8.
     */
    private final void enterFallen() {
        this.timer = 8;
        int shift = 4 - (this.stats[3] >> 2);
        this.timer -= 8 >> shift;
        this.targetSpeed = 0;
        this.forceBits = 1;
        this.facePoint(this.posX + cosine(this.heading), this.posY + sine(this.heading));
    }

    private final void updateFallen() {
        this.timer--;
        if (this.timer <= 0) {
            if ((this.flags & 1) != 0) {
                this.queueState(25, true);
                return;
            }
            if (Game.controlled == this) {
                this.queueState(1, true);
                return;
            }
            this.queueState(12, true);
        }
    }

    private final void exitFallen() {
        this.faceBall();
    }

    private final void enterAiCorner() {
        this.placeForCorner();
        this.forceBits = 0;
        this.timer = 27;
    }

    /**
     * Waits 27 frames, then the distance limit must clear before the kick runs.
     */
    private final void updateAiCorner() {
        if (this.timer != 0) {
            this.timer--;
            return;
        }
        if (distanceLimitFlags == 0) {
            this.queueStateAfter(14, 4);
        }
    }

    private final void exitAiCorner() {
        this.forceMask = 0;
    }

    private final void enterAiKickoff() {
        this.placeForKickoff();
        this.timer = 27;
    }

    private final void updateAiKickoff() {
        if (this.timer != 0) {
            this.timer--;
            return;
        }
        if (wallLineFlags == 0 && distanceLimitFlags == 0 && outOfPitchFlags == 0) {
            if (this.team == 0) {
                this.tryKickAlong(63, 154, 0, 19);
                return;
            }
            this.tryKickAlong(-63, -154, 0, 19);
        }
    }

    private final void exitAiKickoff() {
        this.forceMask = 0;
    }

    private final void enterKickoffWait() {
        this.forceBits = 0;
        this.forceMask = 16;
        this.posX = 0;
        if (this.team == 0) {
            this.posY = 960;
        } else {
            this.posY = -960;
        }
        this.computeTargetVector();
        this.velX = 0;
        this.velY = 0;
        this.timer = 0;
    }

    /**
     * Waits for the ball. Once lastKicker is set, it starts moving at 136 one time only.
     */
    private final void updateKickoffWait() {
        if ((this.ballFlags & 4) != 0) {
            this.queueState(8, true);
            Game.triggerEvent(1);
        } else if (this.timer == 0 && Game.lastKicker != null) {
            this.timer = 1;
            this.forceBits = 1;
            this.targetSpeed = 136;
        }
        this.setTarget(Game.ballX, Game.ballY, true, false);
    }

    private final void exitKickoffWait() {
        this.forceMask = 0;
    }

    private final void enterKickoffLineup() {
        this.forceMask = 0;
        this.forceBits = 0;
        if (Game.lastKicker != this) {
            this.placeNearHome();
        }
    }

    private final void updateKickoffLineup() {
        if (Game.matchPhase == 1) {
            if ((this.flags & 1) != 0) {
                this.queueState(25, true);
                return;
            }
            this.queueState(12, true);
        }
    }

    private final void enterAiThrowIn() {
        this.placeForThrowIn();
        this.timer = 27;
    }

    /**
     * Throw-in taker AI. During the last 10 of the 27 countdown frames it may throw early, but
     * only to a clear teammate.
     */
    private final void updateAiThrowIn() {
        if (this.timer != 0) {
            this.timer--;
            if (this.timer < 11 && distanceLimitFlags == 0 && this.tryThrowTo(null, true, 23)) {
                return;
            }
            this.faceTowards(this.choosePassTarget(528, 279, false, false));
            return;
        }
        if (distanceLimitFlags == 0) {
            this.tryThrowTo(null, false, 23);
        }
    }

    private final void exitAiThrowIn() {
        this.faceBall();
        this.forceMask = 0;
    }

    private final void enterAlign() {
        this.forceBits = 1;
        this.targetSpeed = 54;
        this.forceMask = 0;
        this.timer = 5;
        this.setTarget(0, 0, false, false);
    }

    /**
     * Human team only: after 5 frames, the action keys switch control to this player.
     */
    private final void updateAlign() {
        if (Game.matchPhase == 1) {
            this.queueState(11, true);
            return;
        }
        if (Game.focusPlayer == null) {
            this.setTarget(0, 0, false, false);
            return;
        }
        int goX = this.posX;
        int goY = this.posY;
        boolean moved = false;
        if ((Game.focusPlayer.posX > Game.ballX) ^ (this.posX < Game.ballX)) {
            if (this.posX < Game.ballX) {
                moved = true;
                goX = Game.ballX + 768;
            } else if (this.posX > Game.ballX) {
                moved = true;
                goX = Game.ballX - 768;
            }
        }
        if (Game.ballY > 0) {
            if ((Game.focusPlayer.posY > Game.ballY - 2560) ^ (this.posY < Game.ballY - 2560)) {
                if (this.posY > Game.ballY - 2560) {
                    moved = true;
                    goY = Game.ballY - 3840;
                } else if (this.posY < Game.ballY - 2560) {
                    moved = true;
                    goY = Game.ballY - 1280;
                }
            }
        } else if ((Game.focusPlayer.posY > Game.ballY + 2560) ^ (this.posY < Game.ballY + 2560)) {
            if (this.posY < Game.ballY + 2560) {
                moved = true;
                goY = Game.ballY + 3840;
            } else if (this.posY > Game.ballY + 2560) {
                moved = true;
                goY = Game.ballY + 1280;
            }
        }
        if (moved) {
            this.setTarget(goX, goY, true, true);
        }
        if (this.team == Game.humanTeam) {
            if (this.timer != 0) {
                this.timer--;
                return;
            }
            // The previously controlled player is demoted before control moves, so two players are
            // never controlled at once.
            if ((Game.keyPressed & 0xc0) != 0) {
                Game.controlled.queueState(21, false);
                Game.controlled = this;
                this.queueState(6, true);
            }
        }
    }

    private final void enterOverlap() {
        this.forceBits = 1;
        this.targetSpeed = 136;
        this.forceMask = 0;
        this.setTarget(0, 0, false, false);
        Game.focusPlayer = this;
    }

    /**
     * Looks for a free cell for a pass by trying cellOffsets around the carrier, mirrored toward
     * the attacking side and toward the pitch centre.
     */
    private final void updateOverlap() {
        if (Game.ballVelY != 0) {
            this.queueState(11, true);
            return;
        }
        if (Game.lastTouch != null) {
            Game.lastTouch.planKick(this.posX, this.posY, 0, 528, 279, false);
            if (Game.lastTouch.hasClearance(0)) {
                this.targetSpeed = 0;
                this.setTarget(0, 0, false, false);
                return;
            }
            int baseCell = Game.cellAt(Game.lastTouch.posX, Game.lastTouch.posY);
            int rowStep;
            if (Game.ballY > 0) {
                rowStep = 1;
            } else {
                rowStep = -1;
            }
            int columnStep;
            if (this.team == 0) {
                columnStep = 1;
            } else {
                columnStep = -1;
            }
            // cellOffsets holds column and row pairs.
            for (int index = 0; index < Game.cellOffsets.length; index += 2) {
                Game.cellCenter(baseCell + columnStep * Game.cellOffsets[index] + (rowStep * Game.cellOffsets[index + 1] << 5));
                if (absValue(Game.cellX) < 13440) {
                    Game.lastTouch.planKick(Game.cellX, Game.cellY, 0, 528, 279, false);
                    if (Game.lastTouch.hasClearance(0)) {
                        this.targetSpeed = 136;
                        this.setTarget(Game.cellX, Game.cellY, true, true);
                        return;
                    }
                }
            }
        }
    }

    private static void exitOverlap() {
        Game.focusPlayer = null;
    }

    private final void enterAiPenalty() {
        this.forceMask = -1;
        this.velX = 0;
        this.velY = 0;
        this.timer = 27;
    }

    private final void updateAiPenalty() {
        if (this.timer != 0) {
            this.timer--;
            return;
        }
        penaltyTaken = true;
        this.queueStateAfter(14, 6);
    }

    private final void exitAiPenalty() {
        this.forceMask = 0;
    }

    private final void enterRelease() {
        this.forceMask = -1;
        this.velX = 0;
        this.velY = 0;
        this.timer = 11;
    }

    /**
     * State 23: after a set piece. In phases 6 and 11 (or just after them) outfield players wait
     * up to 11 frames before resuming normal roles.
     */
    private final void updateRelease() {
        if ((this.flags & 1) == 0 && (Game.gameMode == 4 || Game.gameMode == 5)) {
            return;
        }
        if (Game.lastTouch == null) {
            return;
        }
        if (Game.matchPhase == 3 && (this.flags & 1) == 0 && Game.ballChasers[this.team] != this) {
            return;
        }
        if (this.timer != 0 && (Game.prevMatchPhase == 6 || Game.matchPhase == 6 || Game.prevMatchPhase == 11 || Game.matchPhase == 11)) {
            this.timer--;
            return;
        }
        if ((this.flags & 1) != 0) {
            this.queueState(25, true);
            return;
        }
        if (Game.possessionTeam == this.team) {
            this.queueState(11, true);
            return;
        }
        this.queueState(12, true);
    }

    private final void exitRelease() {
        this.forceMask = 0;
    }

    private final void enterWander() {
        this.forceBits = 1;
        this.forceMask = 8;
        this.targetSpeed = 136;
        // The start index is kept even, so it always points at an X entry.
        this.waypointIndex = randomInt(wanderOffsets.length) & ~1;
        this.timer = randomInt(11);
    }

    private final void updateWander() {
        boolean leave;
        if (Game.matchPhase == 11) {
            leave = Game.lastKicker != null;
        } else if (Game.matchPhase == 3) {
            leave = Game.ballX > -10624 && Game.ballX < 10624 || Game.ballChasers[this.team] == this;
        } else {
            leave = true;
        }
        if (leave) {
            this.queueState(11, false);
            return;
        }
        // Even index: set the next waypoint and become odd. Odd index: wait until within 256,
        // pause randomly, then advance.
        if ((this.waypointIndex & 1) == 0) {
            this.setTarget(this.posX + wanderOffsets[this.waypointIndex], this.posY + wanderOffsets[this.waypointIndex + 1], true, true);
            this.waypointIndex++;
            return;
        }
        if (this.targetDist < 256) {
            if (this.timer != 0) {
                this.timer--;
                return;
            }
            this.timer = randomInt(11);
            // Advances to the next even index, wrapping at the end of the table.
            this.waypointIndex = ++this.waypointIndex % wanderOffsets.length;
        }
    }

    private final void exitWander() {
        this.forceMask = 0;
    }

    private final void enterAiFreeKick() {
        this.forceMask = -1;
        this.timer = 27;
    }

    private final void updateAiFreeKick() {
        if (this.timer != 0) {
            this.timer--;
            return;
        }
        this.queueStateAfter(14, 10);
    }

    private final void exitAiFreeKick() {
        this.forceMask = 0;
    }

    private final void enterKeeperOut() {
        this.forceBits = 1;
        this.timer = 0;
    }

    /**
     * State 26: keeper behaviour while the ball is away.
     */
    private final void updateKeeperOut() {
        if (Game.matchPhase != 2 && Game.matchPhase != 10) {
            if (!this.shouldYield()) {
                this.queueState(25, true);
                return;
            }
            if (this.decideBehaviour()) {
                return;
            }
            if ((this.ballFlags & 4) != 0) {
                if (this.timer < 2) {
                    this.timer++;
                    return;
                }
                this.timer = 0;
                this.faceTowards(this.choosePassTarget(1100, 512, false, false));
                return;
            }
            int goX;
            int goY;
            if (Game.ballChasers[this.team] == this) {
                goX = Game.teamState[this.team][0];
                goY = Game.teamState[this.team][1];
                // Uses tactics[15] when facing the post within brakeAngle, otherwise tactics[14].
                if ((goX - this.posX) * cosine(this.heading) + (goY - this.posY) * sine(this.heading)
                        > approxLength(goX - this.posX, goY - this.posY) * brakeAngle) {
                    this.targetSpeed = Game.tactics[this.team][15];
                } else {
                    this.targetSpeed = Game.tactics[this.team][14];
                }
            } else {
                goX = Game.teamState[1 - this.team][0];
                goY = Game.teamState[1 - this.team][1];
                this.targetSpeed = Game.tactics[this.team][15];
            }
            this.setTarget(goX, goY, true, false);
            return;
        }
        this.targetSpeed = 0;
    }

    private final void exitKeeperOut() {
        this.faceBall();
    }

    private final void enterKeeperGuard() {
        this.forceBits = 1;
        this.forceMask = 64;
    }

    /**
     * State 25: keeper positioning on an ellipse around the goal, relative to the threat.
     */
    private final void updateKeeperGuard() {
        if (Game.matchPhase != 2 && Game.matchPhase != 10) {
            // Reaction delay after the last hit: (15 - stats[5]) / 4 frames.
            if (Game.frameCount >= lastHitFrame + (1 * (15 - this.stats[5]) >> 2)) {
                if (this.shouldYield()) {
                    this.queueState(26, true);
                    return;
                }
                if (this.decideBehaviour()) {
                    return;
                }
            }
            int dx;
            int dy;
            if (Game.ballChasers[this.team] != null && (Game.ballChasers[1 - this.team] == null
                    || Game.teamState[this.team][3] < Game.teamState[1 - this.team][3]
                    || Game.teamState[this.team][3] == 15 && Game.teamState[this.team][4] < Game.teamState[1 - this.team][4])) {
                dx = Game.ballChasers[this.team].posX;
                dy = Game.ballChasers[this.team].posY;
            } else if (Game.ballChasers[1 - this.team] != null) {
                dx = Game.ballChasers[1 - this.team].posX;
                dy = Game.ballChasers[1 - this.team].posY;
            } else {
                dx = Game.ballX;
                dy = Game.ballY;
            }
            // A ball past a goal line is reflected back into the pitch.
            if (Game.ballX > 13440) {
                dx = 26880 - dx;
                dy = -dy;
            } else if (Game.ballX < -13440) {
                dx -= 26880;
                dy = -dy;
            }
            if (this.team == 0) {
                dx += 13440;
            } else {
                dx -= 13440;
            }
            this.facePoint(this.posX + dx, this.posY + dy);
            int ownGoalX;
            if (this.team == 0) {
                ownGoalX = -13440;
            } else {
                ownGoalX = 13440;
            }
            if (this.velX * ownGoalX > 0) {
                this.targetSpeed = 136;
            } else {
                this.targetSpeed = Game.tactics[this.team][14];
            }
            if (absValue(dx) < 256 && absValue(dy) < 256) {
                this.setTarget(this.deltaX, this.deltaY, false, false);
                return;
            }
            int reducedX = dx >> 4;
            int reducedY = dy >> 4;
            // Stretches x by 4 and y by 3 before normalising, so the keeper's arc is wider than it
            // is deep.
            int stretchedX = reducedX * 1024 >> 8;
            int stretchedY = reducedY * 768 >> 8;
            int factor;
            // 786432 is 3072 << 8, the arc radius. The square root is zero when dx and dy are both
            // below 16, which this path reaches only if the early return above did not fire.
            int goX = (factor = 786432 / integerSqrt(stretchedX * stretchedX + stretchedY * stretchedY)) * reducedX >> 8;
            if (this.team == 0) {
                goX -= 13440;
            } else {
                goX += 13440;
            }
            int goY = factor * reducedY >> 8;
            // Keeps the keeper within 256 of the goal line.
            if (goX > 13696) {
                goX = 13440;
            } else if (goX < -13696) {
                goX = -13440;
            }
            this.setTarget(goX, goY, true, true);
            return;
        }
        this.targetSpeed = 0;
    }

    private final void exitKeeperGuard() {
        this.faceBall();
        this.forceMask = 0;
    }

    private final void enterAiGoalKick() {
        this.placeForGoalKick();
        this.forceBits = 0;
        this.timer = 27;
    }

    private final void updateAiGoalKick() {
        if (this.timer != 0) {
            this.timer--;
            return;
        }
        if (wallLineFlags == 0) {
            this.queueStateAfter(14, 2);
        }
    }

    private final void enterKeeperHold() {
        this.forceMask = -1;
        this.velX = 0;
        this.velY = 0;
        this.facePoint(0, this.posY);
        Game.ballHolder = this;
        Game.ballZ = 312;
        if (Game.matchPhase == 1 || Game.matchPhase == 3) {
            Game.keeperGathered(this.team, false);
            Game.triggerEvent(5);
        }
    }

    /**
     * Keeper holding the ball: after 33 frames facing forward in phase 5, it releases and kicks.
     */
    private final void updateKeeperHold() {
        this.timer++;
        int cos = cosine(this.heading);
        // Returns early while facing backward.
        if (this.team == 0 && cos <= cosine(32) || this.team == 1 && cos >= -cosine(32)) {
            return;
        }
        if (this.timer > 33) {
            if (Game.matchPhase != 5) {
                return;
            }
            Game.ballHolder = null;
            if (randomInt(4) != 0 || !this.tryPassToMate(Game.ballZ, 279, 2, 25)) {
                this.tryClearBall(25);
            }
        }
    }

    private final void exitKeeperHold() {
        if (this.nextState != 28) {
            this.faceBall();
            this.forceMask = 0;
            if (Game.matchPhase == 5) {
                Game.triggerEvent(1);
            }
        }
    }

    private final void enterAiPenaltyKeeper() {
        this.forceMask = -1;
        this.forceBits = 1;
        this.targetSpeed = 54;
        this.velX = 0;
        this.velY = 0;
        penaltyDive = randomInt(3);
        this.timer = 22;
        penaltyTaken = false;
    }

    private final void updateAiPenaltyKeeper() {
        if (penaltyTaken) {
            this.forceMask = -2;
            if (this.team == 0) {
                this.setTarget(-13184, 0, true, true);
            } else {
                this.setTarget(13184, 0, true, true);
            }
        }
        if (Game.lastTouch == null) {
            return;
        }
        if (penaltyDive == 0) {
            if (this.timer != 0) {
                this.timer--;
                this.tryKeeperSave();
                return;
            }
            this.queueState(25, true);
            return;
        }
        if ((penaltyDive == 1) ^ (this.team == 0)) {
            this.diveAngle = this.heading - 64 & 0xff;
        } else {
            this.diveAngle = this.heading + 64 & 0xff;
        }
        this.diveScale = 256;
        if (penaltyDive == 1) {
            this.startAction(30, 6, 30);
            return;
        }
        this.startAction(30, 7, 30);
    }

    private final void exitAiPenaltyKeeper() {
        this.forceMask = 0;
    }

    /**
     * States 30 (action) and 14 (set-piece shot) cannot be queued here; they come only from
     * startAction and queueStateAfter. During an action, a non-forced request is deferred into
     * queuedState.
     */
    public final void queueState(int newState, boolean force) {
        if (newState != 30 && newState != 14) {
            if (this.state != 30 || force) {
                this.nextState = newState;
                return;
            }
            this.queuedState = newState;
        }
    }

    // Runs the exit handler of the old state, the enter handler of the new one, then the update handler.
    private final void applyStateChange() {
        if (this.nextState != this.state) {
            this.prevState = this.state;
            switch (this.prevState) {
                case 0:
                    this.exitHumanOnBall();
                    break;
                case 2:
                    this.exitHumanLooseBall();
                    break;
                case 3:
                    this.exitHumanCorner();
                    break;
                case 4:
                    this.exitHumanKickoff();
                    break;
                case 5:
                    this.exitHumanThrowIn();
                    break;
                case 6:
                    clearFocus();
                    break;
                case 7:
                    this.exitHumanGoalKick();
                    break;
                case 8:
                    this.exitAiOnBall();
                    break;
                case 13:
                    this.exitFallen();
                    break;
                case 14:
                    this.exitShot();
                    break;
                case 15:
                    this.exitAiCorner();
                    break;
                case 16:
                    this.exitHalt();
                    break;
                case 17:
                    this.exitAiKickoff();
                    break;
                case 18:
                    this.exitKickoffWait();
                    break;
                case 20:
                    this.exitAiThrowIn();
                    break;
                case 22:
                    exitOverlap();
                    break;
                case 23:
                    this.exitRelease();
                    break;
                case 24:
                    this.exitWander();
                    break;
                case 25:
                    this.exitKeeperGuard();
                    break;
                case 26:
                    this.exitKeeperOut();
                    break;
                case 28:
                    this.exitKeeperHold();
                    break;
                case 29:
                    this.exitStandStill();
                    break;
                case 30:
                    this.endAction();
                    break;
                case 31:
                    this.exitHumanPenalty();
                    break;
                case 32:
                    this.exitHumanFreeKick();
                    break;
                case 33:
                    this.exitHumanPenaltyKeeper();
                    break;
                case 35:
                    this.exitAiPenalty();
                    break;
                case 36:
                    this.exitAiFreeKick();
                    break;
                case 37:
                    this.exitAiPenaltyKeeper();
                    break;
                default:
                    break;
            }
            this.state = this.nextState;
            switch (this.state) {
                case 0:
                    this.enterHumanOnBall();
                    break;
                case 1:
                    this.enterHumanDefending();
                    break;
                case 2:
                    this.enterHumanLooseBall();
                    break;
                case 3:
                    this.enterHumanCorner();
                    break;
                case 4:
                    this.enterHumanKickoff();
                    break;
                case 5:
                    this.enterHumanThrowIn();
                    break;
                case 6:
                    this.claimFocus();
                    break;
                case 7:
                    this.enterHumanGoalKick();
                    break;
                case 8:
                    this.enterAiOnBall();
                    break;
                case 9:
                    this.enterPressCarrier();
                    break;
                case 10:
                    this.enterInterceptRun();
                    break;
                case 12:
                    this.enterMarkPlayer();
                    break;
                case 13:
                    this.enterFallen();
                    break;
                case 14:
                    this.enterShot();
                    break;
                case 15:
                    this.enterAiCorner();
                    break;
                case 16:
                    this.enterHalt();
                    break;
                case 17:
                    this.enterAiKickoff();
                    break;
                case 18:
                    this.enterKickoffWait();
                    break;
                case 19:
                    this.enterKickoffLineup();
                    break;
                case 20:
                    this.enterAiThrowIn();
                    break;
                case 21:
                    this.enterAlign();
                    break;
                case 22:
                    this.enterOverlap();
                    break;
                case 23:
                    this.enterRelease();
                    break;
                case 24:
                    this.enterWander();
                    break;
                case 25:
                    this.enterKeeperGuard();
                    break;
                case 26:
                    this.enterKeeperOut();
                    break;
                case 27:
                    this.enterAiGoalKick();
                    break;
                case 28:
                    this.enterKeeperHold();
                    break;
                case 29:
                    this.enterStandStill();
                    break;
                case 31:
                    this.enterHumanPenalty();
                    break;
                case 32:
                    this.enterHumanFreeKick();
                    break;
                case 33:
                    this.enterHumanPenaltyKeeper();
                    break;
                case 35:
                    this.enterAiPenalty();
                    break;
                case 36:
                    this.enterAiFreeKick();
                    break;
                case 37:
                    this.enterAiPenaltyKeeper();
                    break;
                default:
                    break;
            }
        }
        switch (this.state) {
            case 0:
                this.updateHumanOnBall();
                return;
            case 1:
                this.updateHumanDefending();
                return;
            case 2:
                this.updateHumanLooseBall();
                return;
            case 3:
                this.updateHumanCorner();
                return;
            case 4:
                this.updateHumanKickoff();
                return;
            case 5:
                this.updateHumanThrowIn();
                return;
            case 6:
                this.updateHumanFreeMove();
                return;
            case 7:
                this.updateHumanGoalKick();
                return;
            case 8:
                this.updateAiOnBall();
                return;
            case 9:
                this.updatePressCarrier();
                return;
            case 10:
                this.updateInterceptRun();
                return;
            case 11:
                this.updateSupportRun();
                return;
            case 12:
                this.updateMarkPlayer();
                return;
            case 13:
                this.updateFallen();
                return;
            case 14:
                this.updateShot();
                return;
            case 15:
                this.updateAiCorner();
                return;
            case 16:
                this.updateHalt();
                return;
            case 17:
                this.updateAiKickoff();
                return;
            case 18:
                this.updateKickoffWait();
                return;
            case 19:
                this.updateKickoffLineup();
                return;
            case 20:
                this.updateAiThrowIn();
                return;
            case 21:
                this.updateAlign();
                return;
            case 22:
                this.updateOverlap();
                return;
            case 23:
                this.updateRelease();
                return;
            case 24:
                this.updateWander();
                return;
            case 25:
                this.updateKeeperGuard();
                return;
            case 26:
                this.updateKeeperOut();
                return;
            case 27:
                this.updateAiGoalKick();
                return;
            case 28:
                this.updateKeeperHold();
                return;
            case 29:
                return;
            case 30:
                this.updateAction();
                return;
            case 31:
                this.updateHumanPenalty();
                return;
            case 32:
                this.updateHumanFreeKick();
                return;
            case 33:
                this.updateHumanPenaltyKeeper();
                return;
            case 35:
                this.updateAiPenalty();
                return;
            case 36:
                this.updateAiFreeKick();
                return;
            case 37:
                this.updateAiPenaltyKeeper();
                break;
            default:
                break;
        }
    }

    private final void enterStandStill() {
        this.forceMask = -1;
        this.velX = 0;
        this.velY = 0;
    }

    private final void exitStandStill() {
        this.faceBall();
        this.forceMask = 0;
    }

    /**
     * Only state 14 is accepted; pendingAction picks the kind of shot updateShot will take.
     */
    private final void queueStateAfter(int newState, int action) {
        if (newState != 14) {
            return;
        }
        this.nextState = newState;
        pendingAction = action;
    }

    private final void enterShot() {
        this.forceBits = 1;
        this.forceMask = -1;
        this.setTarget(Game.ballX, Game.ballY, true, true);
        this.targetSpeed = 136;
    }

    /**
     * When forceMask has bit 1 set, it waits for the pause counter before acting, then switches to
     * -2.
     */
    private final void updateShot() {
        if ((this.forceMask & 1) != 0) {
            if (Game.pauseCounter != 0) {
                return;
            }
            this.forceMask = -2;
        }
        int afterState;
        if (Game.gameMode != 4 && Game.gameMode != 5) {
            if ((this.flags & 1) != 0) {
                afterState = 25;
            } else {
                afterState = 11;
            }
        } else {
            afterState = 23;
        }
        switch (pendingAction) {
            case 0:
                {
                    this.tryPassToMate(0, 512, 0, afterState);
                    return;
                }
            case 1:
                {
                    // The charge is at least 30, so the kick speed is at least 349 + 40.
                    if (kickPower < 30) {
                        kickPower = 30;
                    }
                    int kickSpeed;
                    int apex;
                    // Kicks faster than 512 use the high apex.
                    if ((kickSpeed = 349 + (kickPower * 349 >> 8)) > 512) {
                        apex = 2000;
                    } else {
                        apex = 1100;
                    }
                    this.tryLoftedPass(apex, kickSpeed, afterState);
                    return;
                }
            case 2:
                {
                    if (randomInt(4) == 0 && this.tryPassToMate(0, 512, 2, afterState)) {
                        break;
                    }
                    this.tryClearBall(afterState);
                    return;
                }
            case 3:
                {
                    int savedHeading = this.heading;
                    this.heading = setPieceAngle;
                    // Biases the kick 25 steps inward, toward the pitch centre, for the current
                    // quadrant; the heading is restored afterwards.
                    if ((this.posX < 0) ^ (this.posY > 0)) {
                        this.heading -= 25;
                    } else {
                        this.heading += 25;
                    }
                    this.tryFixedSpeed(1400, 349 + (kickPower * 349 >> 8), afterState);
                    this.heading = savedHeading;
                    return;
                }
            case 4:
                {
                    int savedHeading = this.heading;
                    if ((this.posX < 0) ^ (this.posY > 0)) {
                        this.heading -= 25;
                    } else {
                        this.heading += 25;
                    }
                    this.tryPassToMate(1400, 698, 0, afterState);
                    this.heading = savedHeading;
                    return;
                }
            case 5:
                {
                    this.tryShootAtGoal(afterState);
                    return;
                }
            case 6:
                {
                    this.tryPlacedShot(false, -1, afterState);
                    return;
                }
            case 7:
                {
                    this.tryShootAtGoal(afterState);
                    return;
                }
            case 8:
                {
                    this.tryPassToMate(0, 512, 0, afterState);
                    return;
                }
            case 9:
                {
                    this.tryLoftedPass(1100, 349 + (kickPower * 232 >> 8), afterState);
                    return;
                }
            case 10:
                if (this.team == 0 && this.posX < 4480 || this.team == 1 && this.posX > -4480 || !this.tryPlacedShot(true, 0, afterState)) {
                    this.tryPassToMate(1100, 512, 0, afterState);
                    return;
                }
                break;
            default:
                this.queueState(afterState, true);
                break;
        }
    }

    private final void exitShot() {
        pendingAction = -1;
        this.forceMask = 0;
    }

    /**
     * Per-frame driver for an action (state 30). subState selects the action, and animStep counts
     * frames since it started. done ends the action and moves to queuedState.
     */
    private final void updateAction() {
        boolean done = this.isAnimationDone();
        int step = this.animStep;
        boolean releaseControl = false;
        switch (this.subState) {
            case 0:
                if (step <= 3) {
                    this.adjustPath();
                    if (step == 3) {
                        if ((this.ballFlags & 4) != 0) {
                            Game.kickBall(this);
                            lastHitFrame = Game.frameCount;
                        }
                        releaseControl = true;
                    }
                }
                break;
            case 1:
                if (step <= 1 && step == 1) {
                    if ((this.ballFlags & 4) != 0) {
                        Game.kickBall(this);
                        lastHitFrame = Game.frameCount;
                    }
                    releaseControl = true;
                }
                break;
            case 2:
                if (step <= 1) {
                    this.adjustPath();
                    this.ballFlags |= 8;
                    if (step == 1) {
                        if (Game.ballZ > 437 && Game.ballZ <= 561 && this.distToBall <= 240) {
                            Game.kickBall(this);
                            lastHitFrame = Game.frameCount;
                        }
                        releaseControl = true;
                    }
                }
                break;
            case 3:
                {
                    // Slide tackle: moves by velocity. The foot point is 160 ahead.
                    this.posX += this.velX;
                    this.posY += this.velY;
                    int footX = this.posX + (cosine(this.heading) * 160 >> 8);
                    int footY = this.posY + (sine(this.heading) * 160 >> 8);
                    if (step <= 6) {
                        int ballDist = approxLength(footX - Game.ballX, footY - Game.ballY);
                        if (Game.ballHolder == null && ballDist <= 286 && Game.ballZ <= 72) {
                            this.kickX = 0;
                            this.kickY = 0;
                            if (this.speed > 0) {
                                int kick = 46 + (this.speed * 216 >> 8);
                                this.kickX = this.velX * kick / this.speed;
                                this.kickY = this.velY * kick / this.speed;
                            }
                            this.kickZ = 0;
                            Game.kickBall(this);
                        }
                        // Anyone within 200 of the foot falls (action 2). An opponent facing
                        // within 8 steps the same way concedes a foul.
                        for (int index = Game.players.length - 1; index >= 0; index--) {
                            Racer other;
                            if ((other = Game.players[index]) == this || (other.flags & 1) != 0 || other.state == 30 && other.subState == 2
                                    || approxLength(footX - other.posX, footY - other.posY) >= 200) {
                                continue;
                            }
                            if (other.team != this.team && cosine(this.heading) * cosine(other.heading) + sine(this.heading) * sine(other.heading) > cosine(8)) {
                                Game.commitFoul(this, footX, footY);
                            }
                            other.startAction(30, 2, 13);
                        }
                    }
                    if (this.speed > 0) {
                        int before = this.speed;
                        // The slide decelerates by slideSpeed/6 per frame, so it stops after about
                        // six frames.
                        this.speed -= this.slideSpeed / 6;
                        if (this.speed < 0) {
                            this.speed = 0;
                            this.velX = 0;
                            this.velY = 0;
                            break;
                        }
                        int scale = (this.speed << 8) / before;
                        this.velX = this.velX * scale >> 8;
                        this.velY = this.velY * scale >> 8;
                    }
                    break;
                }
            case 4:
                if (Game.ballHolder != this && step >= 1 && Game.ballZ > 28 && Game.ballZ < 565 && this.distToBall < 240) {
                    Game.ballHolder = this;
                    Game.ballVelX = 0;
                    Game.ballVelY = 0;
                    Game.ballVelZ = 0;
                }
                if (done) {
                    if (Game.ballHolder != this) {
                        this.queuedState = 25;
                        break;
                    }
                    this.queuedState = 28;
                }
                break;
            case 5:
                if (step == 0) {
                    if (Game.ballZ > 309 && Game.ballZ < 877 && this.distToBall < 350) {
                        Game.punchBall(this);
                    }
                    break;
                }
                if (done) {
                    if (Game.ballHolder != this) {
                        this.queuedState = 25;
                        break;
                    }
                    this.queuedState = 28;
                }
                break;
            case 6:
            case 7:
                if (step < 10) {
                    this.ballFlags |= 8;
                    int cos = cosine(this.diveAngle);
                    int sin = sine(this.diveAngle);
                    // Dive step: the animation push is scaled by diveScale and the keeper's
                    // tactic reach.
                    int push = (diveFrames[0 + step] * this.diveScale >> 8) * Game.tactics[this.team][18] >> 8;
                    this.posX += push * cos >> 8;
                    this.posY += push * sin >> 8;
                    if (cosine(this.heading) * Game.ballVelX + sine(this.heading) * Game.ballVelY < 0 && Game.lastKicker != this) {
                        this.checkDiveContact(cos, sin);
                    }
                }
                if (done) {
                    if (Game.ballHolder == this && Game.setPieceFlags == 0) {
                        this.queueState(28, true);
                        return;
                    }
                    this.queueState(26, true);
                    return;
                }
                break;
            case 8:
                if (Game.ballZ < 284 && this.distToBall < 240) {
                    Game.ballHolder = this;
                    Game.ballVelX = 0;
                    Game.ballVelY = 0;
                    Game.ballVelZ = 0;
                }
                if (done) {
                    if (Game.ballHolder != this) {
                        this.queuedState = 25;
                        break;
                    }
                    this.queuedState = 28;
                }
                break;
            case 9:
                this.ballFlags |= 8;
                Game.kickBall(this);
                break;
            default:
                break;
        }
        // Kick actions (0 and 1) move the player by rotated animation offsets and end on the last
        // table row. This overrides the done value from the animation clock.
        if (this.subState <= 1) {
            short moveX = animTable[this.subState][step][0];
            short moveY = animTable[this.subState][step][1];
            int cos = cosine(this.heading);
            int sin = sine(this.heading);
            this.posX += cos * moveX - sin * moveY >> 8;
            this.posY += sin * moveX + cos * moveY >> 8;
            done = step == animTable[this.subState].length - 1;
        }
        if (releaseControl && Game.controlled == this) {
            resetDrive();
        }
        if (done) {
            this.queueState(this.queuedState, true);
        }
    }

    private final void endAction() {
        if (this.subState == 2) {
            this.velX = 0;
            this.velY = 0;
            this.speed = 0;
        }
        if (this.subState == 4) {
            this.velX = 0;
            this.velY = 0;
            this.speed = 0;
        }
        this.subState = -1;
    }

    /**
     * Starts an action unless the same action is already running. queuedState keeps the state to
     * return to; passing 30 as afterState keeps the current one.
     */
    private void startAction(int newState, int action, int afterState) {
        if (newState == 30 && (this.state != 30 || action != this.subState)) {
            if (action == 0) {
                this.setAnimation(8, 0);
                this.setAnimSpeed(1, true);
            }
            if (action == 2) {
                this.setAnimation(12, 0);
                this.setAnimSpeed(1, true);
            }
            if (action == 1) {
                this.setAnimation(6, 0);
                this.setAnimSpeed(1, true);
            }
            if (action == 3) {
                this.setAnimation(10, 0);
                this.setAnimSpeed(1, true);
                // Slide speed is slideSpeed = 181 + speed*385/256. Capped at 136, that gives at
                // most 385.
                if (this.speed > 136) {
                    this.speed = 136;
                }
                this.slideSpeed = 181 + (this.speed * 385 >> 8);
                this.speed = this.slideSpeed;
                this.velX = cosine(this.heading) * this.speed >> 8;
                this.velY = sine(this.heading) * this.speed >> 8;
                lastHitFrame = Game.frameCount;
            }
            if (action == 2) {
                this.setAnimation(11, 0);
                this.setAnimSpeed(2, true);
            }
            if (action == 9) {
                this.setAnimation(9, 0);
                this.setAnimSpeed(1, true);
            }
            if (action == 4) {
                this.setAnimation(4, 0);
                this.setAnimSpeed(1, true);
            }
            if (action == 5) {
                this.setAnimation(5, 0);
                this.setAnimSpeed(1, true);
            }
            if (action == 6) {
                this.setAnimation(1, 0);
                this.setAnimSpeed(1, true);
            }
            if (action == 7) {
                this.setAnimation(2, 0);
                this.setAnimSpeed(1, true);
            }
            if (action == 8) {
                this.setAnimation(0, 0);
                this.setAnimSpeed(1, true);
            }
            // An action that was already running gets its exit cleanup before the new one replaces
            // it.
            if (this.state == 30) {
                this.endAction();
            }
            this.nextState = newState;
            this.subState = action;
            if (afterState != 30) {
                this.queuedState = afterState;
            } else if (this.state != 30) {
                this.queuedState = this.state;
            }
            // Runs the first frame immediately, so kicks timed on step 0 are not a frame late.
            this.updateAction();
        }
    }

    public static final void setTeamForces(int bias, int teamIndex) {
        teamForces[teamIndex] = bias;
    }

    private void faceBall() {
        this.faceMode = 2;
    }

    private final void faceTowards(Racer target) {
        if (target != null && target != this) {
            this.facePlayer = target;
            this.faceMode = 1;
        }
    }

    private final void facePoint(int x, int y) {
        this.faceX = x;
        this.faceY = y;
        this.faceMode = 4;
    }

    // Turns the heading one step toward (dx, dy) unless that would overshoot.
    private final void turnTowards(int dx, int dy) {
        // The sign of the cross product says which side the target lies on.
        int cross = cosine(this.heading) * dy - sine(this.heading) * dx;
        int newHeading = this.heading;
        if (cross > 0) {
            newHeading += 16;
        } else {
            newHeading -= 16;
        }
        int newCross = cosine(newHeading) * dy - sine(newHeading) * dx;
        // Turns 16 steps only if that does not swing past the target by more than the current
        // error. Otherwise the heading stays put.
        if (cross > 0 && (newCross > 0 || -newCross < cross) || cross <= 0 && (newCross < 0 || newCross < -cross)) {
            this.heading = newHeading;
        }
    }

    private final void turnToFace() {
        if (this.faceMode == 1) {
            this.turnTowards(this.facePlayer.posX - this.posX, this.facePlayer.posY - this.posY);
            return;
        }
        if (this.faceMode == 4) {
            this.turnTowards(this.faceX - this.posX, this.faceY - this.posY);
            return;
        }
        this.turnTowards(this.deltaX, this.deltaY);
    }

    public static final void setMaxSpeed(int limit) {
        maxSpeed = limit;
    }

    /**
     * absolute means x and y are world coordinates, otherwise an offset from the player.
     * slowOnArrival brakes on approach. The distance is reset to "far" until the next force
     * update.
     */
    private void setTarget(int x, int y, boolean absolute, boolean slowOnArrival) {
        this.targetX = x;
        this.targetY = y;
        this.targetAbsolute = absolute;
        this.brakeOnArrival = slowOnArrival;
        this.targetDist = 8388607;
    }

    private void setLaneTarget(int cell, boolean vertical) {
        Game.cellCenter(cell);
        this.targetX = Game.cellX;
        if (vertical) {
            this.targetY = Game.cellY;
        } else {
            this.targetY = this.homeY;
        }
        this.targetAbsolute = true;
        this.brakeOnArrival = true;
        this.targetDist = 8388607;
    }

    /**
     * Adds one frame of steering toward the target.
     */
    private final void applyTargetForce() {
        if (this.targetSpeed == 0) {
            return;
        }
        int dx;
        int dy;
        if (this.targetAbsolute) {
            dx = this.targetX - this.posX;
            dy = this.targetY - this.posY;
        } else {
            dx = this.targetX;
            dy = this.targetY;
        }
        this.targetDist = approxLength(dx, dy);
        int scale;
        if (!this.targetAbsolute) {
            if (this.targetDist == 0) {
                return;
            }
            scale = (this.targetSpeed << 8) / this.targetDist;
        } else if (!this.brakeOnArrival) {
            if (this.targetDist < this.targetSpeed) {
                return;
            }
            scale = (this.targetSpeed << 8) / this.targetDist;
        } else {
            if (this.targetDist < 54) {
                return;
            }
            int braking;
            // Braking profile: the speed is limited to sqrt(76*distance), so it is 87 at 100
            // units. Movement stops inside 54.
            if ((braking = this.targetDist * 76) > this.targetSpeed * this.targetSpeed) {
                scale = (this.targetSpeed << 8) / this.targetDist;
            } else {
                scale = (integerSqrt(braking) << 8) / this.targetDist;
            }
        }
        this.velX += scale * dx >> 8;
        this.velY += scale * dy >> 8;
    }

    // Every 16 frames: separation between all players, and pressure between opponents.
    public static final void updateSpacing() {
        if ((Game.frameCount & 0xf) != 0) {
            return;
        }
        for (int index = 21; index >= 0; index--) {
            Racer player;
            (player = Game.players[index]).pushX = 0;
            player.pushY = 0;
            player.avoidX = 0;
            player.avoidY = 0;
            if (player.stuckTimer < -15) {
                player.stuckTimer = 0;
                continue;
            }
            if (player.stuckTimer > 0) {
                player.stuckTimer -= 16;
                continue;
            }
            player.stuckTimer = 8;
        }
        boolean pressing = ((teamForces[0] | teamForces[1]) & 4) != 0;
        for (int index = 21; index >= 1; index--) {
            Racer player;
            boolean chasing = (player = Game.players[index]).state == 0 || player.state == 8;
            for (int otherIndex = 0; otherIndex < index; otherIndex++) {
                Racer other = Game.players[otherIndex];
                if (player.stuckTimer <= 0 || other.stuckTimer <= 0) {
                    int dx = other.posX - player.posX;
                    int dy = other.posY - player.posY;
                    int dist;
                    if ((dist = approxLength(dx, dy)) != 0) {
                        if (dist <= 1600) {
                            player.stuckTimer = -16;
                            other.stuckTimer = -16;
                            if (dist <= 400) {
                                // Contact push of about 45 units total (11584 >> 8) within 400,
                                // split evenly.
                                int scale = 11584 / dist;
                                int forceX = dx * scale >> 8;
                                int forceY = dy * scale >> 8;
                                player.pushX -= forceX;
                                player.pushY -= forceY;
                                other.pushX += forceX;
                                other.pushY += forceY;
                            }
                        }
                        if (player.team != other.team) {
                            if (pressing || ((player.forceBits | other.forceBits) & 4) != 0) {
                                int scale;
                                // Opponent pressure. At 1024 both branches give scale 34
                                // (34816/1024 and 139264/4096), so the falloff is continuous.
                                if (dist <= 1024) {
                                    scale = 34816 / dist;
                                } else {
                                    scale = 139264 / (dist * dist >> 8);
                                }
                                if (scale != 0) {
                                    int forceX = dx * scale >> 8;
                                    int forceY = dy * scale >> 8;
                                    player.avoidX -= forceX;
                                    player.avoidY -= forceY;
                                    other.avoidX += forceX;
                                    other.avoidY += forceY;
                                    player.stuckTimer = -16;
                                    other.stuckTimer = -16;
                                }
                            }
                        } else if (dist <= 2048 && ((player.flags | other.flags) & 1) == 0
                                && chasing ^ (other.state == 0 || other.state == 8)) {
                            int scale = 46336 / dist;
                            int forceX = dx * scale >> 8;
                            int forceY = dy * scale >> 8;
                            if (chasing) {
                                other.pushX += forceX;
                                other.pushY += forceY;
                            } else {
                                player.pushX -= forceX;
                                player.pushY -= forceY;
                            }
                            player.stuckTimer = -16;
                            other.stuckTimer = -16;
                        }
                    }
                }
            }
        }
    }

    private final void applyPush() {
        this.velX += this.pushX;
        this.velY += this.pushY;
    }

    private final void applyAvoid() {
        this.velX += this.avoidX;
        this.velY += this.avoidY;
    }

    /**
     * Builds the team's lane table from its formation, GameCanvas.buildTable's groups of three
     * per slot 0..10: lane X, lane Y in the formation screen's units, flags (the role bit). The
     * keeper is given lane (-47, 0); the screen's Y (-15..15) is stretched by 5/3 over the lanes'
     * -25..25. Spring rest lengths are taken from the springPairs entries. formationSpots must hold two bytes
     * per player.
     */
    public static final void setupFormation(int teamIndex, int[] spawnOffsets) {
        int first;
        if (teamIndex == 0) {
            first = 0;
            Game.players[0].homeX = -12032;
            Game.players[0].flags |= 1;
        } else {
            first = 11;
            Game.players[11].homeX = 12032;
            Game.players[11].flags |= 1;
        }
        int source = 3;
        int target = first << 1;
        formationSpots[target++] = -47;
        formationSpots[target++] = 0;
        for (int index = 1; index < 11; index++) {
            formationSpots[target++] = (byte) spawnOffsets[source++];
            int offsetY = spawnOffsets[source++] * 5 / 3;
            Game.players[index + first].flags = (byte) spawnOffsets[source++];
            // Team 1 and a mirrored pitch each flip Y, and together they cancel.
            if (teamIndex == 1 ^ Game.mirrored) {
                offsetY = -offsetY;
            }
            formationSpots[target++] = (byte) offsetY;
        }
        formationBounds[teamIndex][0] = 39;
        formationBounds[teamIndex][1] = -19;
        formationBounds[teamIndex][2] = 50;
        formationBounds[teamIndex][3] = -25;
        int length = springPairs.length;
        int[] restLengths = new int[length];
        for (int index = 0; index < length; index++) {
            byte pair = springPairs[index];
            int from = first + (pair & 0xf);
            int to = first + ((pair & 0xf0) >> 4);
            // Rest lengths are stored in 256 scale to match world units.
            int dx = formationSpots[to << 1] - formationSpots[from << 1] << 8;
            int dy = formationSpots[(to << 1) + 1] - formationSpots[(from << 1) + 1] << 8;
            restLengths[index] = approxLength(dx, dy);
        }
        springLengths[teamIndex] = restLengths;
    }

    /**
     * Flips every player's lane Y and the team Y origin; keeper home Y flips too.
     */
    public static final void mirrorFormation() {
        int index = 1;
        for (int player = Game.players.length - 1; player >= 0; player--) {
            formationSpots[index] = (byte) -formationSpots[index];
            Racer racer;
            if (((racer = Game.players[player]).flags & 1) != 0) {
                racer.homeY = -racer.homeY;
            }
            index += 2;
        }
        // Moves the Y origin so the scaled range stays the same after the flip.
        formationBounds[0][3] = -(formationBounds[0][2] + formationBounds[0][3]);
        formationBounds[1][3] = -(formationBounds[1][2] + formationBounds[1][3]);
    }

    /**
     * Maps lane bytes into the box fromX..toX and fromY..toY. Team 1's X is reversed. The params
     * entries are divisors and must not be zero.
     */
    public static final void placeFormation(int teamIndex, int fromX, int toX, int fromY, int toY) {
        int[] params = formationBounds[teamIndex];
        int scaleX;
        int originX;
        if (teamIndex == 0) {
            scaleX = (toX - fromX) / params[0];
            originX = fromX - scaleX * params[1];
        } else {
            scaleX = (fromX - toX) / params[0];
            originX = toX - scaleX * params[1];
        }
        int scaleY = (toY - fromY) / params[2];
        int originY = fromY - scaleY * params[3];
        int first;
        if (teamIndex == 0) {
            first = 0;
        } else {
            first = 11;
        }
        for (int index = first + 10; index >= first; index--) {
            Racer player;
            if (((player = Game.players[index]).flags & 1) == 0) {
                int offset = first + player.slot << 1;
                player.homeX = originX + formationSpots[offset] * scaleX;
                player.homeY = originY + formationSpots[offset + 1] * scaleY;
            }
        }
    }

    /**
     * Each player starts at home with up to ±64 jitter, facing the ball.
     */
    public static final void resetPositions() {
        for (int index = Game.players.length - 1; index >= 0; index--) {
            Racer player;
            (player = Game.players[index]).posX = player.homeX;
            player.posY = player.homeY;
            player.posX += randomInt(128) - 64;
            player.posY += randomInt(128) - 64;
            player.velX = 0;
            player.velY = 0;
            player.heading = angleOfVector(Game.ballX - player.posX, Game.ballY - player.posY);
        }
    }

    // Spring forces between formation neighbours, every 16 frames.
    public static final void updateFormation(int teamIndex) {
        if ((Game.frameCount & 0xf) != 0) {
            return;
        }
        int first;
        if (teamIndex == 0) {
            first = 0;
        } else {
            first = 11;
        }
        for (int index = first + 10; index >= first; index--) {
            Racer player;
            (player = Game.players[index]).momX = 0;
            player.momY = 0;
        }
        int[] restLengths = springLengths[teamIndex];
        for (int index = springPairs.length - 1; index >= 0; index--) {
            Racer from = Game.players[first + (springPairs[index] & 0xf)];
            Racer to;
            int dx = (to = Game.players[first + ((springPairs[index] & 0xf0) >> 4)]).posX - from.posX;
            int dy = to.posY - from.posY;
            int dist;
            if ((dist = approxLength(dx, dy)) == 0) {
                continue;
            }
            // Damping is 32 times the relative speed along the spring; tension adds 192 per unit
            // of stretch.
            int damping = 32 * (((to.velX - from.velX) * dx + (to.velY - from.velY) * dy) / dist);
            int tension = damping + 192 * (dist - restLengths[index]);
            int scale = tension / dist;
            int forceX = scale * dx;
            int forceY = scale * dy;
            from.momX += forceX;
            from.momY += forceY;
            to.momX -= forceX;
            to.momY -= forceY;
        }
    }

    /**
     * Limits the momentum kick to 136 per frame. 34816 is 136 << 8 and 8912896 is 136 << 16, so
     * both branches meet at the threshold.
     */
    private final void applyMomentum() {
        int length;
        if ((length = approxLength(this.momX, this.momY)) > 34816) {
            int scale = 8912896 / length;
            this.velX += this.momX * scale >> 16;
            this.velY += this.momY * scale >> 16;
            return;
        }
        this.velX += this.momX >> 8;
        this.velY += this.momY >> 8;
    }

    /**
     * Bits 0..10 and 11..21 of the wall flags stand for team 0 and team 1 players. The two points
     * must differ, or the division by length throws.
     */
    public static final void setWallLine(int x1, int y1, int x2, int y2, int teamIndex) {
        if (teamIndex == 0) {
            wallLineFlags |= 0x7ff;
        } else {
            wallLineFlags |= 0x3ff800;
        }
        lineSlopes[teamIndex][0] = x1;
        lineSlopes[teamIndex][1] = y1;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int length = approxLength(dx, dy);
        // Unit direction in 8-bit fixed point.
        lineSlopes[teamIndex][2] = (dx << 8) / length;
        lineSlopes[teamIndex][3] = (dy << 8) / length;
    }

    private final boolean applyWallLine() {
        int dx = this.posX - lineSlopes[this.team][0];
        int dy = this.posY - lineSlopes[this.team][1];
        int depth;
        // A positive cross product means the player stands on the forbidden side; depth scales
        // with the distance past the line.
        if ((depth = dx * lineSlopes[this.team][3] - dy * lineSlopes[this.team][2]) <= 0) {
            return false;
        }
        this.velX -= depth * lineSlopes[this.team][3] >> 8;
        this.velY += depth * lineSlopes[this.team][2] >> 8;
        // Flags the player as still blocked when more than one unit past, after scaling.
        if (depth > 256) {
            return true;
        }
        return false;
    }

    public static final void setDistanceLimit(int limit, int teamIndex) {
        if (teamIndex == 0) {
            distanceLimitFlags |= 0x7ff;
        } else {
            distanceLimitFlags |= 0x3ff800;
        }
        distLimits[teamIndex] = limit;
    }

    /**
     * Pushes the player out of the ring of radius distLimits around the ball. It reports blocked
     * while still more than 256 inside.
     */
    private final boolean applyDistanceLimit() {
        if (this.distToBall < distLimits[this.team] && this.distToBall != 0) {
            int scale = (distLimits[this.team] - this.distToBall << 8) / this.distToBall;
            this.velX -= scale * this.deltaX >> 8;
            this.velY -= scale * this.deltaY >> 8;
            if (this.distToBall < distLimits[this.team] - 256) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Clamps velocity so it cannot leave the pitch. It reports outside only when more than 256
     * past the line.
     */
    private final boolean applyPitchBounds() {
        boolean outside = false;
        if (this.posX < -13440) {
            this.velX = maxValue(-13440 - this.posX, this.velX);
            outside = this.posX < -13696;
        } else if (this.posX > 13440) {
            this.velX = minValue(13440 - this.posX, this.velX);
            outside = this.posX > 13696;
        }
        if (this.posY < -8704) {
            this.velY = maxValue(-8704 - this.posY, this.velY);
            outside |= this.posY < -8960;
        } else if (this.posY > 8704) {
            this.velY = minValue(8704 - this.posY, this.velY);
            outside |= this.posY > 8960;
        }
        return outside;
    }

    /**
     * Velocity is rebuilt each frame from the enabled forces. forceBits and teamForces enable
     * them; forceMask masks them.
     */
    private final void applyForces() {
        boolean holding = (this.ballFlags & 4) != 0;
        int oldVelX = this.velX;
        int oldVelY = this.velY;
        this.velX = 0;
        this.velY = 0;
        int forces;
        if (((forces = (this.forceBits | teamForces[this.team]) & ~this.forceMask) & 1) != 0) {
            this.applyTargetForce();
        }
        if ((forces & 2) != 0) {
            this.applyPush();
        }
        if ((forces & 4) != 0) {
            this.applyAvoid();
        }
        if ((forces & 8) != 0) {
            this.applyMomentum();
        }
        // Each wall flag bit tracks whether this player is still violating that constraint. State
        // handlers wait on these bits before letting set pieces start.
        if ((forces & 0x10) != 0 && this.applyWallLine()) {
            wallLineFlags |= 1 << this.slot + this.teamOffset;
        } else {
            wallLineFlags &= ~(1 << this.slot + this.teamOffset);
        }
        if ((forces & 0x20) != 0 && this.applyDistanceLimit()) {
            distanceLimitFlags |= 1 << this.slot + this.teamOffset;
        } else {
            distanceLimitFlags &= ~(1 << this.slot + this.teamOffset);
        }
        if ((forces & 0x40) != 0 && this.applyPitchBounds()) {
            outOfPitchFlags |= 1 << this.slot + this.teamOffset;
        } else {
            outOfPitchFlags &= ~(1 << this.slot + this.teamOffset);
        }
        // Acceleration is limited to 38 per frame. While dribbling, a quarter of the speed is shed
        // instead, so the ball is not outrun.
        if (!holding) {
            int changeX = this.velX - oldVelX;
            int changeY = this.velY - oldVelY;
            int change;
            if ((change = approxLength(changeX, changeY)) > 38) {
                int scale = (change - 38 << 8) / change;
                this.velX -= changeX * scale >> 8;
                this.velY -= changeY * scale >> 8;
            }
        } else {
            this.velX -= this.velX >> 2;
            this.velY -= this.velY >> 2;
        }
        this.speed = approxLength(this.velX, this.velY);
        if (this.speed != 0) {
            int limit;
            // Top speed from stats[4]: 0 gives 173 (227*49 >> 6) and 15 gives 227.
            if ((limit = 227 * (48 + (1 + this.stats[4])) >> 6) > this.speed) {
                limit = this.speed;
            }
            if (limit > maxSpeed) {
                limit = maxSpeed;
            }
            int scale = (limit << 8) / this.speed;
            this.velX = this.velX * scale >> 8;
            this.velY = this.velY * scale >> 8;
            this.speed = limit;
        }
        if (this.speed == 0) {
            if (this.state != 5 && this.state != 20) {
                if (this.state == 28) {
                    this.setAnimation(3, 0);
                    this.setAnimSpeed(0, true);
                } else if (this.state == 29) {
                    if (Game.gameMode > 3 && this.team == Game.possessionTeam && (Game.setPieceFlags & 0xc) != 0
                            || Game.gameMode != 4 && this.team != Game.possessionTeam) {
                        this.setAnimation(14, 1);
                    } else {
                        this.setAnimation(9, 0);
                    }
                } else {
                    this.setAnimation(9, 1);
                    this.setAnimSpeed(0, false);
                }
            } else {
                this.setAnimation(13, 0);
                this.setAnimSpeed(0, true);
            }
            this.turnToFace();
            return;
        }
        int animSpeed;
        int animation;
        // Moving within brakeAngle of the heading counts as running forward; otherwise the player
        // runs while turning to face the motion.
        if (cosine(this.heading) * this.velX + sine(this.heading) * this.velY >= brakeAngle * this.speed) {
            if (this.animKind != 7 && this.speed >= 42 || this.animKind == 7) {
                animSpeed = 1;
                animation = 7;
                this.turnToFace();
            } else {
                animSpeed = 0;
                animation = 9;
                this.turnToFace();
            }
        } else {
            animSpeed = 1;
            animation = 7;
            this.turnTowards(this.velX, this.velY);
        }
        // In frozen mode, human-team outfielders other than the controlled one do not move.
        if (Game.frozenMode != 1 || this == Game.controlled || this.team != Game.humanTeam || (this.flags & 1) != 0) {
            this.posX += this.velX;
            this.posY += this.velY;
        }
        if (animation != this.animKind) {
            if (this.setAnimation(animation, 1)) {
                this.setAnimSpeed(animSpeed, true);
                return;
            }
        } else if (animSpeed != this.animLimit) {
            this.setAnimSpeed(animSpeed, false);
        }
    }

    /**
     * restart, or a tick beyond the new limit, restarts the frame timer.
     */
    private void setAnimSpeed(int limit, boolean restart) {
        this.animLimit = limit;
        if (this.animTick > this.animLimit || restart) {
            this.animTick = 0;
        }
    }

    /**
     * Sets the animation and rewinds it; mode 1 loops, other modes stop on the last frame (mode
     * 2).
     */
    private boolean setAnimation(int animation, int mode) {
        if (animation > Game.animInfo.length) {
            return false;
        }
        this.animKind = animation;
        this.animMode = mode;
        this.frameIndex = 0;
        this.animStep = 0;
        return true;
    }

    /**
     * Keepers (slot 0) have animations up to 9; outfielders only from 6 up.
     */
    private boolean canUseFrame(int animation) {
        if (animation >= Game.animInfo.length) {
            return false;
        }
        if (this.slot == 0) {
            if (animation > 9) {
                return false;
            }
        } else if (animation < 6) {
            return false;
        }
        return true;
    }

    /**
     * animStep counts every call. frameIndex advances only every animLimit+1 calls.
     */
    private void advanceFrame() {
        if (this.animTick >= this.animLimit && this.animMode != 2) {
            this.animTick = 0;
            this.frameIndex++;
            if (this.animMode == 1) {
                if (this.frameIndex >= Game.animInfo[this.animKind][0]) {
                    this.frameIndex = 0;
                }
            } else if (this.frameIndex >= Game.animInfo[this.animKind][0] - 1) {
                this.frameIndex = Game.animInfo[this.animKind][0] - 1;
                this.animMode = 2;
            }
        } else {
            this.animTick++;
        }
        this.animStep++;
    }

    private boolean isAnimationDone() {
        if (this.animMode == 2 && this.animTick >= this.animLimit) {
            return true;
        }
        return false;
    }

    /**
     * Maps the eight direction indices onto the fewer sprite rows an animation has, according to
     * its direction layout in animInfo[kind][1].
     */
    private int resolveFrameOffset() {
        int direction = this.spriteDirection;
        switch (Game.animInfo[this.animKind][1]) {
            case 1:
                if (direction < 5) {
                    direction--;
                    break;
                }
                direction -= 2;
                break;
            case 2:
                if (direction == 7) {
                    direction -= 2;
                }
                if (direction > 2) {
                    direction--;
                }
                break;
            case 3:
                direction = 0;
                break;
            case 4:
                if (direction == 2) {
                    direction -= 2;
                    break;
                }
                if (direction == 6) {
                    direction -= 5;
                }
                break;
            case 5:
                if (direction == 1) {
                    direction--;
                    break;
                }
                if (direction == 3) {
                    direction -= 2;
                    break;
                }
                if (direction == 5) {
                    direction -= 3;
                    break;
                }
                if (direction == 7) {
                    direction -= 4;
                }
                break;
            default:
                break;
        }
        return direction;
    }

    private void drawSprite(int x, int y) {
        short frameCount = Game.animInfo[this.animKind][0];
        // animFrames holds 3 bytes per frame (image, anchor x, anchor y), grouped by direction
        // row.
        int offset = this.resolveFrameOffset() * frameCount * 3 + this.frameIndex * 3;
        int image = Game.animFrames[this.animKind][offset] & 0xff;
        byte anchorX = Game.animFrames[this.animKind][offset + 1];
        byte anchorY = Game.animFrames[this.animKind][offset + 2];
        // Keepers use sprite set 0; outfield players use the set for their team.
        if (this.slot == 0) {
            Game.graphics.drawImage(Game.sprites[0][image], x - anchorX, y - anchorY, 33);
            return;
        }
        Game.graphics.drawImage(Game.sprites[1 + this.team][image], x - anchorX, y - anchorY, 33);
    }
}
