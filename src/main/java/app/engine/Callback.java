package app.engine;

/**
 * Event hooks. The int arguments are counts, modes or ids, as named.
 */
public interface Callback {

    public void onByte();

    void onR();

    void onInt();

    void onJ();

    void onB();

    void onFor();

    void onG();

    void onD();

    void onH();

    void onX();

    void onTry();

    void onIf();

    void onE();

    void onZ();

    void onDo();

    void onO();

    void onVoid();

    void onC();

    void onL();

    void onA();

    void onS();

    void onElse();

    void onGoto();

    void onY();

    void onK();

    void onU();

    void onT();

    void onQ();


    void onF();

    void onN();

    void onLong();

    void onI();


    void onIfInt(int count);

    void onCase();

    void onP();

    void onChar();

    void onW();

    void onM();

    void onForInt(int count);

    void setMode(int mode);

    void setValues(int[] values);

    void setPair(int key, int[] values);

    boolean hasItem(int item);

    boolean canMix(int packSlot, int resId);


    void onV();

    void onNew();
}
