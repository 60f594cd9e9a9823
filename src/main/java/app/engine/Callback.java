/*
 * Declares the hooks the engine calls back into: one draw method per screen or menu, plus curtain
 * update, idle, exit and memory reclaim calls, and sprite loading and release by integer sprite ID
 * with per-sprite and per-frame unload queries. It holds no state, so what each call draws or
 * frees is decided by the implementation.
 */
package app.engine;

public interface Callback {

    public void drawSplash();

    void drawLoading();

    void drawStartMenu();

    void drawHelp();

    void drawMissionBrief();

    void drawGame();

    void drawMainMenu();

    void drawBackPrompt();

    void drawEnding();

    void drawCredits();

    void drawRobbed();

    void drawSettlement();

    void drawSoundPrompt();

    void drawRestartPrompt();

    void drawMap();

    void drawTitle();

    void drawContact();

    void drawVolume();

    void drawInfo();

    void drawLoadingText();

    void drawMissions();

    void drawRestaurant();

    void drawCutscene();

    void drawGuide();

    void drawSlots();

    void drawWeaponShop();

    void drawClub();

    void drawUpgrade();


    void drawDialog();

    void drawArena();

    void drawPayment();

    void drawRevive();


    /**
     * type selects which return prompt to draw; its meaning lies with the implementation.
     */
    void drawReturnPrompt(int type);

    void drawMoneyOffer();

    void updateCurtain();

    void idle();

    void exitGame();

    void reclaimMemory();

    void loadSprite(int spriteID);

    void releaseSprite(int spriteID);

    void releaseSprites(int[] spriteIDs);

    void releaseFrames(int spriteId, int[] frames);

    boolean isSpriteUnloaded(int spriteID);

    /**
     * Lets a caller check a single frame, which matters after releaseFrames has freed only part of
     * a sprite.
     */
    boolean isFrameUnloaded(int spriteID, int frame);


    void collectGarbage();
}
