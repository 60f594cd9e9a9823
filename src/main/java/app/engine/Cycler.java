package app.engine;

/**
 * Looping frame animator whose repeat count is set in init().
 */
public class Cycler extends Entity {


    public boolean ended = false;
    public boolean flagB2 = false;
    public boolean flagC2 = false;
    public boolean flagD2 = false;
    public boolean flagE2 = false;

    public int timer = -1;
    public int index = -1;
    public int loops = 0;
    public int loopsLeft = 0;
    public int kind2 = 0;
    public int param = 0;

    public Cycler() {
        kind = 1;
    }


    public void init(int kind, int index, int x, int y, int loops, int param, int c) {
        this.x = x;
        this.y = y;

        ended = false;

        this.index = index;
        timer = GameData.propSeqs[kind][index][1];
        active = true;

        kind2 = kind;

        this.loops = loops;
        loopsLeft = loops;
        this.param = param;


        flagC2 = c==1;


        flagB2 = c==2;
        flagD2 = c==3;
        flagE2 = c==4;
    }

    public void advance() {
        // A loop count of 0 keeps the cycler frozen.
        if(loops==0)return;
        if (!active) return;
        if(ended) return;
        if (timer <= 0) {
            index++;

            if (index >= GameData.propSeqs[kind2].length) {
                // a positive loop count runs out, -1 repeats forever
                if (loops > 0) {
                    loopsLeft--;
                    if (loopsLeft == 0) {
                        ended = true;
                    }
                    index = 0;
                    timer = GameData.propSeqs[kind2][index][1];
                    return;
                }
                // Other negative counts stop at the end of the frames without resetting index, so
                // every later call reaches this point again.
                if (loops == -1) {
                    index = 0;
                    timer = GameData.propSeqs[kind2][index][1];
                }

                return;
            }

            timer = GameData.propSeqs[kind2][index][1];
        }

        timer--;
    }


}
