package app.engine;

/**
 * Timed animation placed in the world, with a hit box derived from its type.
 */
public class Effect extends Entity {


    public boolean paused = false;
    public boolean flagA = false;
    public boolean solid = false;
    public boolean breakable = false;
    public boolean pickUp = false;
    public boolean idle = true;
    public boolean finishedOnce = false;

    public byte repeats = 1;
    public int frameLeft = -1;
    public int frameIndex = -1;

    public int effectType = 0;
    public int side = 0;

    public short startX = 0;
    public short startY = 0;
    public short endX = 0;
    public short endY = 0;

    public boolean drawBehind = false;
    public boolean drawSorted = false;
    public boolean drawInFront = false;

    public byte group = 0;

    public Effect() {
        kind = 2;
    }


    /**
     * type indexes the effectSeqs, effectBounds and effectGroups tables. Any type above 13 takes
     * its flags from row 0.
     */
    public void init(int type, int index, int x, int y, int side, int layer) {
        this.x = x;
        this.y = y;
        paused = false;

        this.frameIndex = index;
        frameLeft = GameData.effectSeqs[type][index][1];
        active = true;

        effectType = type;
        repeats = 1;
        this.side = side;


        int flagRow = type;
        if (flagRow > 13) {
            flagRow = 0;
        }

        flagA = GameData.effectFlags[flagRow][0];
        solid = GameData.effectFlags[flagRow][1];
        breakable = GameData.effectFlags[flagRow][2];
        pickUp = GameData.effectFlags[flagRow][3];

        idle = true;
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

        drawBehind = layer == 0;
        drawSorted = layer == 1;
        drawInFront = layer == 2;

        group = GameData.effectGroups[type];
    }

    public void advance() {
        // A freshly initialised effect has idle set to true, so it does not animate until
        // something clears idle.
        if (idle) return;
        if (!active) return;
        if (paused && repeats == 0) return;
        if (frameLeft <= 0) {
            frameIndex++;

            if (frameIndex >= GameData.effectSeqs[effectType].length) {
                repeats--;
                // The first time the frames run out, the effect switches to type effectType+4. Type 13
                // instead loops in place.
                if (repeats == 0 && effectType != 13) {
                    effectType += 4;
                    idle = true;
                    breakable = false;
                    finishedOnce = true;
                }
                frameIndex = 0;
                frameLeft = GameData.effectSeqs[effectType][frameIndex][1];
                return;
            }

            frameLeft = GameData.effectSeqs[effectType][frameIndex][1];
        }

        frameLeft--;
    }


}
