/*
 * Plays a prop animation from GameData.propSeqs at a fixed position. init chooses the sequence,
 * start frame, loop count and layer flag, and each advance call counts down the current frame's
 * duration, which is element [1] of the frame entry, then steps to the next frame.
 */
package app.engine;

public class Cycler extends Entity {


    public boolean ended = false;
    public boolean hitSpark = false;
    public boolean backLayer = false;
    public boolean screenLayer = false;
    public boolean guideMarker = false;

    public int timer = -1;
    public int frameIndex = -1;
    public int loops = 0;
    public int loopsLeft = 0;
    public int propType = 0;
    public int param = 0;

    public Cycler() {
        kind = 1;
    }


    public void init(int type, int index, int x, int y, int loops, int param, int layer) {
        this.x = x;
        this.y = y;

        ended = false;

        this.frameIndex = index;
        timer = GameData.propSeqs[type][index][1];
        active = true;

        propType = type;

        this.loops = loops;
        loopsLeft = loops;
        this.param = param;


        // layer 0 leaves all four layer flags false, and values 1 to 4 set exactly one of them.
        backLayer = layer==1;


        hitSpark = layer==2;
        screenLayer = layer==3;
        guideMarker = layer==4;
    }

    public void advance() {
        // loops 0 never animates. With loops 2, the sequence plays twice, and ended is set as it
        // wraps the second time, which holds the Cycler on frame 0.
        if(loops==0)return;
        if (!active) return;
        if(ended) return;
        if (timer <= 0) {
            frameIndex++;

            if (frameIndex >= GameData.propSeqs[propType].length) {
                // a positive loop count runs out, -1 repeats forever
                if (loops > 0) {
                    loopsLeft--;
                    if (loopsLeft == 0) {
                        ended = true;
                    }
                    frameIndex = 0;
                    timer = GameData.propSeqs[propType][frameIndex][1];
                    return;
                }
                if (loops == -1) {
                    frameIndex = 0;
                    timer = GameData.propSeqs[propType][frameIndex][1];
                }

                return;
            }

            // The reloaded duration is decremented in this same call, so a frame of duration 3
            // gives way on the fourth call after it was loaded.
            timer = GameData.propSeqs[propType][frameIndex][1];
        }

        timer--;
    }


}
