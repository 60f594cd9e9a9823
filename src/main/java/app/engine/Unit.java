/*
 * Drives a game character through animation states read from GameData.npcSequences, indexed by
 * unitType and state. init or reset places the unit in a state. act is then called once per tick
 * with a requested action, which is resolved against death, category and priorityTable before the
 * frame advances and movement is applied. Movement in state 1 comes from walkSpeeds along
 * moveFlag; in most other states it comes from a per-state move curve scaled by a direction sign.
 * When a state's frames run out, the unit falls back to baseState, and changeState can swap
 * unitType with altKind or equipKind around states 12 and 13.
 */
package app.engine;

/*
 *
 * 角色状态
 *
 */


public class Unit extends Entity {


    /**
     * These are the bit values for moveFlag. applyMovement compares moveFlag to each one in turn,
     * so a value with two bits set matches no case and does not move.
     */
    public static final byte FLAG_LEFT = 1;
    public static final byte FLAG_RIGHT = 2;
    public static final byte FLAG_UP = 4;
    public static final byte FLAG_DOWN = 8;

    /**
     * State numbers index npcSequences, moveCurveIds and priorityTable. Names that share a number
     * are the same state to the code.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_RUN = 2;
    public static final byte STATE_JUMP = 3;
    public static final byte STATE_ATTACK = 4;
    public static final byte STATE_GUARD = 5;
    public static final byte STATE_SHOOT = 6;
    public static final byte STATE_RELOAD = STATE_SHOOT;
    public static final byte STATE_HEAL = 8;
    public static final byte STATE_DODGE = 9;
    public static final byte STATE_SKILL = 10;
    public static final byte STATE_STUN = 11;
    public static final byte STATE_DIE = 12;
    public static final byte STATE_KNOCKBACK = 13;
    public static final byte STATE_FALL = STATE_KNOCKBACK;
    public static final byte STATE_FLINCH = STATE_KNOCKBACK;
    public static final byte STATE_CHARGE = 14;
    public static final byte STATE_BURST = STATE_CHARGE;
    public static final byte STATE_CRAFT = 15;
    public static final byte STATE_CLIMB = STATE_CRAFT;


    /**
     * Indexed by state or action number 0 to 15, act switches to the requested action only when
     * its entry is strictly greater than the current state's. For example, from state 1 (priority
     * 1), action 4 (priority 80) interrupts. From state 4, action 5 (also 80) does not pass this
     * check, so act handles 4 and 5 separately.
     */
    public byte[] priorityTable = new byte[]{10, 1, 86, 86, 80, 80, 89, 85, 70, 70, 70, 75, 30, 75, 81, 81};

    /**
     * reset sets both deathTimer and deathTimerMax to 50 for category 0 and to 16 otherwise. act
     * only acts while the two are equal.
     */
    public int deathTimer = 16;
    public int deathTimerMax;
    public int hitDamage = 0;
    public byte behaviour = 0;
    public byte behaviourTimer = 0;


    public int baseState;


    public int health = 0;
    public int mana = 0;
    public int bodyLeft;
    public int bodyRight;
    public int bodyTop;
    public int bodyBottom;


    public int attackLeft = 0;
    public int attackRight = 0;
    /**
     * Maps a direction index of 0 to +1 and 1 to -1. Unit and Walker both use it to turn curve
     * values into x movement.
     */
    public static byte[] signs = {1, -1};
    public int attackTop = 0;
    public int attackBottom = 0;

    /**
     * Holds the position from before the last applyMovement, which restorePosition writes back.
     */
    public int savedX = 0;
    public int savedY = 0;
    public int frameLeft = -1;
    public int state;
    public int prevState;

    public int frameIndex = -1;


    /**
     * Counts ticks within the current state and indexes the move curve. changeState and reset set
     * it back to 0.
     */
    public int stepIndex = 0;

    public int hitCount = 0;

    public int prevX;
    public int prevY;
    public byte prevDir = 0;

    public boolean grabbable = false;
    public boolean hasAttackBox = false;
    public boolean blocked = false;
    public boolean hurt = false;
    public boolean hasBodyBox = false;
    public boolean stunned = false;
    public boolean weakened = false;

    public byte equipKind = -1;
    public byte altKind = -1;


    public byte aiMode = 0;
    public byte groupId = 0;
    public byte doorId = 0;


    public boolean rolling = false;
    public byte comboIndex = -1;

    public byte tint = 0;

    public boolean hittable = true;
    public boolean animDone = false;
    public boolean enteredArea = false;
    public boolean visible = true;
    public boolean onScreen = false;


    public byte itemActorIndex = -1;
    public byte lastKind = -1;


    public byte curveId = -1;

    /**
     * changeState only ever assigns 1, 6 or 7 to defaultKind and uses it as one side of the
     * unitType/altKind swap.
     */
    public byte defaultKind = 6;


    /**
     * reset and resetTo copy maxHitPoints into hitPoints. With maxHitPoints still at its default
     * 0, act treats the unit as out of hitPoints.
     */
    public int hitPoints;

    public int maxHitPoints;
    public int category;
    public int team = -1;
    public byte unitType = -1;
    /**
     * moveFlag holds one FLAG_ bit for walking, while dirIndex picks the sign for curve movement.
     */
    public int moveFlag;

    public byte dirIndex;


    public Unit() {
        kind = 0;
    }

    /**
     * type indexes unitCategories. dir 0 gives moveFlag 2 and otherwise 1. Unit always begins in
     * state 0.
     */
    public void init(int type, int padding, int dir, int aiMode, int groupId, int x, int y) {

        this.x = x;
        this.y = y;

        int startState = 0;
        // Two lookups are chained: type gives category, and category gives team.
        category = GameData.unitCategories[type];
        this.unitType = (byte) type;

        team = GameData.categoryTeams[category];

        moveFlag = dir == 0 ? 2 : 1;
        dirIndex = (byte) dir;
        // reset reads unitType and category, so both must be set before it runs, as the lines
        // above do. aiMode and groupId are not touched by reset.
        reset(startState, x, y);
        this.aiMode = (byte) aiMode;
        this.groupId = (byte) groupId;

    }

    /**
     * Puts the unit into newState at frame 0 with that state's first frame duration and curve. It
     * refills the death counter and hitPoints, clears every combat and animation flag, and
     * refreshes altKind from altUnitTypes.
     */
    public void reset(int newState, int x, int y) {
        state = newState;
        baseState = newState;

        frameIndex = 0;
        // Element [1] of a frame entry is its duration in ticks.
        frameLeft = GameData.npcSequences[unitType][state][0][1];
        stepIndex = 0;
        curveId = GameData.moveCurveIds[unitType][state];
        deathTimer = deathTimerMax = category == 0 ? 50 : 16;
        active = true;
        altKind = GameData.altUnitTypes[unitType];
        hitPoints = maxHitPoints;

        this.x = x;
        this.y = y;
        grabbable = false;
        hasAttackBox = false;
        blocked = false;
        hurt = false;
        hasBodyBox = false;
        hittable = true;
        stunned = false;
        weakened = false;
        comboIndex = -1;
        animDone = false;
        enteredArea = false;
        visible = true;
        itemActorIndex = -1;
        lastKind = -1;
    }


    /**
     * Does the same as reset but leaves altKind unchanged, so a unit whose type was swapped keeps
     * its current pairing.
     */
    public void resetTo(int newState, int x, int y) {
        state = newState;
        baseState = newState;
        frameIndex = 0;
        frameLeft = GameData.npcSequences[unitType][state][0][1];
        stepIndex = 0;
        curveId = GameData.moveCurveIds[unitType][state];
        deathTimer = deathTimerMax = category == 0 ? 50 : 16;
        active = true;
        hitPoints = maxHitPoints;

        this.x = x;
        this.y = y;
        grabbable = false;
        hasAttackBox = false;
        blocked = false;
        hurt = false;
        hasBodyBox = false;
        hittable = true;
        stunned = false;
        weakened = false;
        comboIndex = -1;
        animDone = false;
        enteredArea = false;
        visible = true;
        itemActorIndex = -1;
        lastKind = -1;
    }


    /**
     * act is called once per tick with the requested action as a state number. Some requests are
     * applied before the frame advances: the death override, walking from idle for category 0, and
     * switching between 4 and 5. The priority check runs after advanceFrame, so it compares
     * against baseState if the sequence just ended.
     */
    public void act(int action) {
        // Once hitPoints is used up, a full counter forces state 6 and spends one count, so this
        // happens once until the count is refilled.
        if (hitPoints <= 0) {
            if (deathTimer == deathTimerMax) {
                if (unitType < 9) {
                    if (state != 6) {
                        action = 6;
                    }
                } else {
                    if (state != 6) {
                        action = 6;
                    }
                }
                deathTimer--;
            }
        }

        // priorityTable gives 1 to walk and 10 to idle, so without this branch action 1 could
        // never replace state 0. Only category 0 units get this direct switch.
        if (category == 0) {
            if (action == 1 && state == 0) {
                changeState(action);
            }
        }

        // A repeated 4 while already in state 4 also goes through changeState, restarting the
        // state at frame 0 on every call.
        if ((action == 4 || action == 5) && (state == 4 || state == 5)) {
            changeState(action);
        }
        advanceFrame();


        // a higher priority action interrupts the current one
        if (priorityTable[action] > priorityTable[state]) {
            changeState(action);
        }
    }

    /**
     * Enters newState. It records prevState and the position and direction the state started from,
     * clears the box and block flags, and reloads frame, step, curve and duration. For unitType
     * below 9 with newState outside 2 to 6, it may first change unitType, which changes which
     * sequence tables are read.
     */
    private void changeState(int newState) {
        if (hitPoints <= 0) {
            hittable = false;
        }

        if (unitType < 9 && (newState < 2 || newState > 6)) {
            if (unitType == equipKind) {
                lastKind = unitType;
            }

            // When leaving state 12 with unitType different from equipKind, unitType becomes
            // equipKind and altKind becomes defaultKind. For types 1, 6 and 7, defaultKind is
            // first set to that type.
            if (state == 12 && unitType != equipKind) {

                if (unitType == 1 || unitType == 6 || unitType == 7) {

                    lastKind = unitType;
                    if (unitType == 1 || unitType == 6 || unitType == 7) {
                        defaultKind = unitType;
                    }
                    if (unitType == defaultKind) {
                        unitType = altKind;
                        altKind = defaultKind;
                    } else {
                        altKind = unitType;
                        unitType = defaultKind;
                    }
                    // These two assignments overwrite the swap just above, so unitType always ends
                    // up as equipKind here.
                    unitType = equipKind;
                    altKind = defaultKind;
                } else {
                    lastKind = unitType;
                    unitType = equipKind;
                    altKind = defaultKind;
                }
            }

            // When leaving state 13, unitType and altKind swap around defaultKind. For example,
            // unitType 6 with altKind 2 sets defaultKind to 6 and ends with unitType 2 and altKind
            // 6.
            if (state == 13) {
                lastKind = unitType;
                if (unitType == 1 || unitType == 6 || unitType == 7) {
                    defaultKind = unitType;
                }
                if (unitType == defaultKind) {
                    unitType = altKind;
                    altKind = defaultKind;
                } else {
                    altKind = unitType;
                    unitType = defaultKind;
                }
            }

        }

        // prevX, prevY and prevDir record where and in which direction the new state began.
        prevState = state;
        state = (byte) newState;
        frameIndex = 0;
        stepIndex = 0;
        prevX = x;
        prevY = y;
        prevDir = dirIndex;
        hasBodyBox = false;
        blocked = false;
        hasAttackBox = false;
        grabbable = false;

        // Leaving state 13 while hitPoints is still positive marks the unit as hurt.
        if (prevState == 13 && hitPoints > 0) {
            hurt = true;
        }

        // States 8, 9 and 10 map to comboIndex 0, 1 and 2. All other states map to -1.
        comboIndex = state >= 8 && state <= 10 ? (byte) (state - 8) : (byte) -1;
        // The curve and first duration are read after any type change above, so they match the new
        // unitType.
        curveId = GameData.moveCurveIds[unitType][state];

        frameLeft = GameData.npcSequences[unitType][state][0][1];
    }

    /**
     * When the sequence ends, changeState to baseState sets stepIndex to 0. The move on that tick
     * then uses curve step 0 of the new state, and stepIndex becomes 1. On that path, neither
     * frameLeft nor behaviourTimer is decremented.
     */
    private void advanceFrame() {
        if (animDone) return;
        if (frameLeft <= 0) {

            frameIndex++;

            if (frameIndex >= GameData.npcSequences[unitType][state].length) {
                changeState(baseState);
                applyMovement();
                stepIndex++;
                return;
            }

            frameLeft = GameData.npcSequences[unitType][state][frameIndex][1];
        }
        frameLeft--;
        // behaviourTimer is a byte, so decrementing past -128 wraps to 127.
        behaviourTimer--;
        applyMovement();
        stepIndex++;
    }


    /**
     * Stores the pre-move position for restorePosition, then moves. State 1 walks by walkSpeeds,
     * and states 2 and 3 do not move here. Every other state with a curve adds the curve value at
     * stepIndex times the direction sign.
     */
    private void applyMovement() {
        savedX = x;
        savedY = y;
        switch (state) {
            case Unit.STATE_WALK:
                switch (moveFlag) {
                    // moveFlag is compared against the direction flags. Vertical moves are one
                    // unit slower than horizontal ones.
                    case FLAG_LEFT: x -= GameData.walkSpeeds[unitType]; break;
                    case FLAG_RIGHT: x += GameData.walkSpeeds[unitType]; break;
                    case FLAG_UP: y -= (GameData.walkSpeeds[unitType] - 1); break;
                    case FLAG_DOWN: y += (GameData.walkSpeeds[unitType] - 1); break;
                }
                return;
            case Unit.STATE_RUN: case Unit.STATE_JUMP:
                return;
            default:
                // curveId -1 means the state has no move curve.
                if (curveId == -1) return;
                int length = GameData.moveCurves[curveId].length;
                int sign = signs[dirIndex];
                // With curve {3, 2} and dirIndex 1, steps 0 and 1 move x by -3 and -2, and every
                // later step moves it by 0.
                int value = stepIndex >= length ? 0 : GameData.moveCurves[curveId][stepIndex];
                x += sign * value;
        }
    }

    /**
     * Only applyMovement changes savedX and savedY, so calling this more than once between moves
     * has the same effect as calling it once.
     */
    public void restorePosition() {
        x = savedX;
        y = savedY;
    }
}
