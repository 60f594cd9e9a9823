/*
 * Replays a scripted route. start takes a byte path of (action, moveFlags) pairs, and each advance
 * call runs one tick of the current action's frame sequence from GameData.npcSequences, moving by
 * walkSpeeds or a move curve. When a sequence ends, the next pair is read. A negative action byte
 * instead pauses for that many ticks, and running out of pairs sets finished, which stops the
 * walker.
 */
package app.engine;

public class Walker extends Entity {

    /**
     * pathAction and moveFlags hold the pair last read from path. facing becomes 1 after FLAG_LEFT
     * and 0 after FLAG_RIGHT, and it picks the curve sign.
     */
    public int pathAction;
    public int action;
    public int prevAction;
    public int spare;

    public byte unitType = -1;
    public int moveFlags;
    public int facing;

    public int duration = -1;
    public int frameIndex = -1;
    public int tick = 0;

    public boolean finished = false;

    public byte curveIndex = -1;

    public byte[] path = null;
    public short pathIndex = 0;
    public byte defaultKind = 0;

    /**
     * step skips ticks while delay is positive.
     */
    public int delay = -1;

    public Walker() {
        kind = 3;
    }

    /**
     * The path must hold at least two bytes, since path[0] and path[1] are read here. unitType indexes
     * the first dimension of GameData.npcSequences.
     */
    public void start(int unitType, int x, int y, byte[] path) {
        this.x = x;
        this.y = y;
        this.unitType = (byte) unitType;
        this.active = true;
        this.x = x;
        this.y = y;
        this.finished = false;
        this.path = path;
        // pathIndex counts pairs, so pair k sits at path[2k] and path[2k+1]. Pair 0 is consumed
        // here.
        this.pathIndex = 1;

        pathAction = path[0];
        moveFlags = path[1];

        facing = moveFlags == Unit.FLAG_LEFT ? 1 : 0;
        action = pathAction;
        frameIndex = 0;

        duration = GameData.npcSequences[unitType][action][0][1];
        curveIndex = GameData.moveCurveIds[unitType][action];
        tick = 0;
        delay = -1;
    }

    public void advance(int i) {
        step();
    }

    /**
     * Starts newAction at frame 0 with its first duration and curve. For unitType below 6 coming
     * out of action 13, unitType reverts to defaultKind before the tables are read.
     */
    private void setAction(int newAction) {
        prevAction = action;
        action = (byte) newAction;
        frameIndex = 0;
        tick = 0;
        if (unitType < 6 && prevAction == 13) {
            unitType = defaultKind;
        }
        duration = GameData.npcSequences[unitType][action][0][1];
        curveIndex = GameData.moveCurveIds[unitType][action];
        delay = -1;
    }


    private void step() {
        // delay is decremented on every call, so a pause of n read from the path holds the walker
        // for exactly n calls.
        if (delay-- > 0) {
            return;
        }


        if (finished) {
            return;
        }

        if (duration > 0) {
            duration--;
            applyMove();
            tick++;
            return;
        }

        frameIndex++;

        // The new frame's duration is loaded and one tick is spent at once, so a frame of duration
        // 3 gets 3 ticks counting this one.
        if (frameIndex < GameData.npcSequences[unitType][action].length) {


            duration = GameData.npcSequences[unitType][action][frameIndex][1];
            duration--;
            applyMove();
            tick++;
            return;
        }
        // current action finished: read the next (action, flags) pair from the path
        if (pathIndex * 2 + 1 < path.length) {

            // For example, path {1,2,-5,0,4,1} walks right, then waits 5 ticks, then plays action
            // 4 facing left.
            if (path[pathIndex * 2] >= 0) {
                pathAction = path[pathIndex * 2];
                moveFlags = path[pathIndex * 2 + 1];
                delay = -1;
                if (moveFlags == Unit.FLAG_LEFT) {
                    facing = 1;
                }
                if (moveFlags == Unit.FLAG_RIGHT) {
                    facing = 0;
                }
                setAction(pathAction);
            } else {
                // a negative entry is a wait time
                delay = -path[pathIndex * 2];
                // Parking on the last frame means the first tick after the pause goes straight to
                // reading the next pair.
                frameIndex = GameData.npcSequences[unitType][action].length - 1;
            }

        } else {

            // The walker stays on the last frame of its final action.
            finished = true;
            frameIndex = GameData.npcSequences[unitType][action].length - 1;

        }
        pathIndex++;

        // The tick that reads a pair also moves, using the new action and flags, or the old ones
        // when the entry was a pause.
        applyMove();
        tick++;


    }

    /**
     * Unlike Unit, vertical walking here uses the full walkSpeeds value. Actions 2 and 3 do not
     * move, and any other action adds the curve value at tick times the facing sign, which is 0
     * past the curve's end.
     */
    private void applyMove() {
        //移动
        switch (action) {
            case 1:
                switch (moveFlags) {
                    case Unit.FLAG_LEFT:

                        x -= GameData.walkSpeeds[unitType];
                        break;
                    case Unit.FLAG_RIGHT:

                        x += GameData.walkSpeeds[unitType];
                        break;
                    case Unit.FLAG_UP:

                        y -= GameData.walkSpeeds[unitType];
                        break;
                    case Unit.FLAG_DOWN:

                        y += GameData.walkSpeeds[unitType];
                        break;
                    default:

                }
                break;
            case 2:
            case 3:

                break;
            default:
                if (curveIndex == -1) {
                    return; // 直接退出
                }

                int sign = Unit.signs[facing];
                x += sign * (tick >= GameData.moveCurves[curveIndex].length ? 0 : GameData.moveCurves[curveIndex][tick]);
                break;
        }
    }
}
