package app.engine;

/**
 * Timed animation placed in the world, with a hit box derived from its type.
 */
public class Effect extends Entity {


    public boolean paused = false;
    public boolean flagA = false;
    public boolean flagB = false;
    public boolean flagC = false;
    public boolean flagD = false;
    public boolean running = true;
    public boolean finishedOnce = false;

    public byte repeats = 1;
    public int frameLeft = -1;
    public int frameIndex = -1;

    public int kind3 = 0;
    public int side = 0;

    public short startX = 0;
    public short startY = 0;
    public short endX = 0;
    public short endY = 0;

    public boolean phaseA = false;
    public boolean phaseB = false;
    public boolean phaseC = false;

    public byte group = 0;

    public Effect() {
        kind = 2;
    }


    /**
     * type indexes the effectFrames, effectBounds and effectGroups tables. Any type above 13 takes
     * its flags from row 0.
     */
    public void init(int type, int index, int x, int y, int side, int phase) {
        this.x = x;
        this.y = y;
        paused = false;

        this.frameIndex = index;
        frameLeft = GameData.effectSeqs[type][index][1];
        active = true;

        kind3 = type;
        repeats = 1;
        this.side = side;


        int action = type;
        if (action > 13) {
            action = 0;
        }

        flagA = GameData.effectFlags[action][0];
        flagB = GameData.effectFlags[action][1];
        flagC = GameData.effectFlags[action][2];
        flagD = GameData.effectFlags[action][3];

        running = true;
        finishedOnce = false;

        // the bounds are mirrored when the effect faces the other side
        if (side == 0) {
            startX = (short) (this.x + GameData.effectBounds[type][0]);
            endX = (short) (this.x + GameData.effectBounds[type][2]);
        } else {
            // Mirroring swaps the horizontal bounds. Bounds 5..20 at x=100 give 80..95.
            startX = (short) (this.x - GameData.effectBounds[type][2]);
            endX = (short) (this.x - GameData.effectBounds[type][0]);
        }

        startY = (short) (this.y + GameData.effectBounds[type][1]);
        endY = (short) (this.y + GameData.effectBounds[type][3]);

        phaseA = phase == 0;
        phaseB = phase == 1;
        phaseC = phase == 2;

        group = GameData.effectGroups[type];
    }

    public void advance() {
        // A freshly initialised effect has running set to true, so it does not animate until
        // something clears running.
        if (running) return;
        if (!active) return;
        if (paused && repeats == 0) return;
        if (frameLeft <= 0) {
            frameIndex++;

            if (frameIndex >= GameData.effectSeqs[kind3].length) {
                repeats--;
                // The first time the frames run out, the effect switches to type kind3+4. Type 13
                // instead loops in place.
                if (repeats == 0 && kind3 != 13) {
                    kind3 += 4;
                    running = true;
                    flagC = false;
                    finishedOnce = true;
                }
                frameIndex = 0;
                frameLeft = GameData.effectSeqs[kind3][frameIndex][1];
                return;
            }

            frameLeft = GameData.effectSeqs[kind3][frameIndex][1];
        }

        frameLeft--;
    }


}
