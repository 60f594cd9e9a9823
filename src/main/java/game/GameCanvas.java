/*
 * Runs the game loop and draws every screen of the game on a full-screen MIDP canvas. A thread
 * started in the constructor repeatedly calls GameState.update, then repaint and serviceRepaints,
 * and sleeps out the rest of a 60 ms frame (150 ms in one end-of-stage case). paint stores the
 * Graphics and font in fields and then calls GameState.render; every draw method here draws
 * through that stored Graphics and reads, and in places advances, counters kept in GameState, so
 * each should run once per painted frame. Key events reach GameState as small action indices from
 * keyIndex. Images come from packed resource files decoded by loadImages into the sprites table,
 * and most drawing cuts frames out of element 0 of a sprite row using GameData.frameRects.
 */
package game;

import app.engine.Callback;
import app.engine.Effect;
import app.engine.GameData;
import app.engine.GameState;
import app.engine.ItemTable;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the Canvas MIDP paints, as the Runnable its own loop thread runs, and as the Callback
 * handed to GameState in the constructor. The draw methods assume paint has already stored a
 * Graphics in the graphics field.
 */
public class GameCanvas extends Canvas implements Callback, Runnable
{
  /**
   * Created once in the constructor with a fixed 240 by 320 size. Almost every draw method reads
   * it, and several (start hint, sparkles, lineup slide, logo steps, curtain timer, slot blink)
   * also advance counters in it, so drawing a screen twice in one frame also runs those animations
   * twice as fast.
   */
  GameState state;
  GameMIDlet midlet;
  /**
   * Milliseconds each loop pass should take. run overwrites it with 60 at the start of every pass,
   * so the 160 set in the constructor is replaced before the first sleep.
   */
  public int frameDelay;
  /**
   * Screen size and centre are copied from GameState once in the constructor and do not follow
   * later changes to the canvas size.
   */
  public int screenWidth;
  public int screenHeight;
  public int centerX;
  public int centerY;
  /**
   * Raw device key codes. keyIndex switches on the same values written as literals, so changing
   * one of these constants alone changes no behaviour.
   */
  final int keyLeft = -6;
  final int keyRight = -7;
  final int keyUp = -10;
  final int keyDown = -5;
  final int keyExtra = -3;
  final int keySoft = -4;
  final int keyFire = -2;
  final int keyNone = -1;
  /**
   * Set at the start of every paint and null until the first one, which is why drawSplash,
   * drawLoading, drawCredits and updateCurtain return early while it is null.
   */
  Graphics graphics;
  /**
   * Rebuilt on every paint; drawWrappedText takes its line height from this font, so it also needs
   * paint to have run.
   */
  Font font;
  /**
   * One row per sprite id, ids 0 to 44. drawFrame and drawRegionAt treat element 0 of a row as a
   * sheet and cut frames from it, while the tile code, drawCar and drawImageFrame use each element
   * as a whole image, so a row must be stored in the shape its callers expect. A null row means
   * the sprite is not loaded.
   */
  Image[][] sprites = null;
  final byte code0 = 0;
  final byte code1 = 1;
  final byte code2 = 2;
  final byte code3 = 3;
  final byte code4 = 4;
  final byte code5 = 5;
  final byte code6 = 6;
  final byte code7 = 7;
  final byte code8 = 8;
  final byte code9 = 9;
  final byte code10 = 10;
  final byte code11 = 11;
  final byte code12 = 12;
  final byte code13 = 13;
  final byte code14 = 14;
  final byte code15 = 15;
  final byte code16 = 16;
  final byte code17 = 17;
  final byte code18 = 18;
  final byte code19 = 19;
  final byte code20 = 20;
  final byte code21 = 21;
  final byte code22 = 22;
  final byte code23 = 23;
  final byte code24 = 24;
  final byte code25 = 25;
  final byte code26 = 26;
  final byte code27 = 27;
  final byte code28 = 28;
  final byte code29 = 29;
  final byte code30 = 30;
  final byte code31 = 31;
  final byte code32 = 32;
  final byte code33 = 33;
  final byte code34 = 34;
  final byte code35 = 35;
  final byte code36 = 36;
  final byte code37 = 37;
  final byte code38 = 38;
  final byte code39 = 39;
  final byte code40 = 40;
  final byte code41 = 41;
  final byte code42 = 42;
  final byte code43 = 43;
  final byte code44 = 44;
  final byte code45 = 45;
  /**
   * Its length is the divisor of the loading percentage in drawLoading, so adding or removing ids
   * changes the percentage shown for each tick.
   */
  public int[] preloadSpriteIds = new int[] { 10, 1, 2, 3, 4, 6, 7, 11, 12, 23, 25, 27, 29, 32, 34, 35, 36, 37, 38, 39, 41, 42, 21, 22 };

  /**
   * These values equal MIDP Graphics anchor sums: 20 is TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT, 40
   * BOTTOM|RIGHT, 33 BOTTOM|HCENTER, 17 TOP|HCENTER and 3 VCENTER|HCENTER.
   */
  private final int slotA = 20;
  private final int slotB = 24;
  private final int slotC = 36;
  private final int slotD = 40;
  private final int slotE = 33;
  private final int slotF = 17;
  private final int slotG = 3;
  /**
   * One row per facing. Element 0 is XORed into a part's Sprite transform, where 2 toggles the bit
   * worth 2 (TRANS_NONE 0 becomes TRANS_MIRROR 2, TRANS_ROT180 3 becomes TRANS_MIRROR_ROT180 1).
   * Element 2 is the factor applied to a part's x offset, and element 1 holds the TOP|LEFT or
   * TOP|RIGHT anchor value.
   */
  private short[][] flips = { { 0, 20, -1 }, { 2, 24, 1 } };

  /**
   * Identity table, so a part's slot number is used unchanged as its Sprite transform. drawGame
   * and drawCutscene take entry 2, TRANS_MIRROR, for tiles whose transform flag is set.
   */
  int[] partTransforms = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
  /**
   * Maps a part's slot to an anchor for each facing. Row 1 is row 0 with TOP|LEFT (20) and
   * TOP|RIGHT (24), and BOTTOM|LEFT (36) and BOTTOM|RIGHT (40), swapped, so a mirrored part hangs
   * off the opposite side of its point.
   */
  int[][] partAnchors = { { 20, 36, 24, 40, 20, 36, 24, 40 }, { 24, 40, 20, 36, 24, 40, 20, 36 } };
  /**
   * Polled by run at the top of each pass. Once true the loop ends, GameState is shut down and the
   * MIDlet exits.
   */
  public boolean stopped = false;
  private int backPromptColor = 16631808;
  /**
   * Four frame ids of sprite 35, drawn 10 px apart in place of an ammo count whenever ammo is
   * shown as unlimited.
   */
  private byte[] infiniteAmmoGlyphs = { 29, 28, 25, 24 };
  byte[] byteTable = { -2, 2, 0, 0 };
  /**
   * A single "|", so panels given it show no characters: drawWrappedText treats '|' as a line
   * break and draws nothing for it.
   */
  private String[] separator = { "|" };
  /**
   * Both arrays map a mission status 0 to 4 to a sprite 35 frame and differ only for statuses 0
   * and 3. drawMissionRow uses this one for every row, drawMenuList uses the one below for the
   * highlighted row.
   */
  private int[] missionStateIcons = { 68, 70, 50, 72, 65 };
  private int[] currentMissionStateIcons = { 69, 70, 50, 71, 65 };
  /**
   * Indexed by unit type in drawHud and by scriptArgs[5] for the kill goal. The first nine entries
   * are empty strings, so types 0 to 8 show no name; the same boundary of 9 decides which actors
   * stay visible while riding.
   */
  private String[] enemyNames = { "", "", "", "", "", "", "", "", "", "黑帮打手", "持枪打手", "持瓶打手", "尖刀打手", "钢管打手", "持斧打手", "女流氓", "持瓶女流氓", "佣兵", "女佣兵", "暗杀者", "特工", "小头目", "女教官", "武器专家", "太刀高手", "佣兵司令", "黑帮教父", "大首领", "拳王" };
  /**
   * Cached frame widths of tile sheets 13 to 20, row spriteId - 13, filled by loadSprite.
   * drawGame's culling reads them, so a scene's tile sheet must have been loaded through
   * loadSprite before drawGame runs.
   */
  private short[][] spriteWidths = null;
  /**
   * Indexed by arenaTier when drawArena step 30 has a prize due.
   */
  public String[] finalWinTexts = { "获得奖金50000,获得晋级资格.", "获得奖金150000,获得太刀一把,获得晋级资格.", "获得奖金500000,获得徒手攻击提升10倍奖励." };
  /**
   * All three strips are loaded once in the constructor; an image whose load fails stays null.
   */
  public Image curtainBottomImage = null;
  public Image curtainTopImage = null;
  public Image barTileImage = null;
  /**
   * Maps a reel symbol value 0 to 2 to its sprite 36 frame, for both the reels and nothing else.
   */
  public int[] slotSymbolIcons = { 13, 6, 16 };

  /**
   * Maps a weapon kind, either the player's unitType or altKind, to its sprite 37 icon frame;
   * drawInfo keeps an identical local copy.
   */
  private int[] weaponIcons = { 10, 16, 14, 15, 22, 23, 17, 21, 18 };
  /**
   * Held only for the white splash frames; drawSplash drops the reference at sceneTicks 50 so the
   * image can be collected.
   */
  Image splashImage = null;

  final byte code18b = 18;
  final byte code17b = 17;
  final byte code13b = 13;
  final byte code16b = 16;
  final byte code0b = 0;
  final byte code33b = 33;
  final byte code42b = 42;
  final byte code10b = 10;
  final byte code9b = 9;
  final byte code12b = 12;
  final byte code0c = 0;
  final byte code40b = 40;
  /**
   * One header per arenaStep 0 to 11. drawArena replaces step 11's header with a fixed text and
   * draws no header at step 30.
   */
  public String[] arenaHeaderTexts = { "欢迎来到地下世界！小宝贝要我带路吗？", "要参赛吗？先看看规则，会比较好！", "参赛模式", "地下拳规则", "奖励说明", "地下拳挑战赛", "地下拳挑战赛", "地下拳挑战赛", "赛程", "赛程", "赛程", "赛程" };
  public String[] ruleTexts = { "地下拳击介绍:|这里是英雄城的中立区，这的人都没有身份，只有胜者和失败者，想来尝试一下吗？如果活下来会有不错的报酬！小宝贝！" };
  public String[] menuTexts = { "参加比赛", "规则介绍", "奖励介绍" };
  public String[] rewardTexts = { "通过业余级赛之后，会获得业余级冠军奖杯，并成功晋级职业级赛，初级赛冠军将获得奖金50000", "通过职业级拳王争霸后，将获得职业拳王奖杯，并能够挑战英雄杯拳王争霸，同时获得奖金150000，获得太刀一把", "通过英雄级拳王争霸赛，能够获得英雄拳王金腰带、奖金500000及徒手攻击力增加10倍！" };
  public String[] resultTexts = { "通过业余级最终战,获得奖金50000", "通过职业级最终战,获得金钱150000以及太刀一把", "通过英雄级最终战,获得奖金500000及徒手攻击力增加10倍" };
  String[] classNames = { "业余", "职业", "英雄" };
  /**
   * classIcons are the sprite 35 frames of the three classes. infoTabIcons and
   * infoTabSelectedIcons are the plain and selected tab icons, the selected one drawn only while
   * nextScreen is 18.
   */
  int[] classIcons = { 55, 53, 52 };
  int[] infoTabIcons = { 38, 36, 34 };
  int[] infoTabSelectedIcons = { 39, 37, 35 };
  /**
   * Row r holds five (x, y) pairs for one title piece. drawLogoAnimation increments a step before
   * reading it, so a counter starting at 0 uses pairs 1 to 4. Rows 0 to 3 end exactly where
   * drawTitle places pieces 3, 4, 2 and 1; row 4 ends at (20, 15), two px left of piece 0's
   * resting point (22, 15).
   */
  public int[][] logoPathCoords = { { 57, 198, 88, 157, 119, 116, 150, 60, 182, 15 }, { 25, 21, 55, 41, 90, 64, 135, 80, 182, 101 }, { 25, 178, 45, 143, 66, 107, 90, 60, 121, 15 }, { 0, 0, 25, 35, 59, 71, 90, 106, 121, 143 }, { 144, 15, 114, 15, 82, 15, 50, 15, 20, 15 } };

  /**
   * Builds GameState, copies the screen geometry from it, points GameState at the preload list,
   * loads three strip images and starts the loop thread.
   */
  public GameCanvas(GameMIDlet midlet)
  {
    this.frameDelay = 160;
    // 45 rows give sprite ids 0 to 44; loadSprite, drawFrame and the release methods index this
    // array directly, so an id of 45 or more throws.
    this.sprites = new Image[45][];
    setFullScreenMode(true);
    this.midlet = midlet;
    // GameState receives a fixed 240 by 320 size instead of the canvas size, and the hard-coded
    // positions throughout this class assume that layout.
    this.state = new GameState(this, 240, 320, midlet);
    this.screenWidth = this.state.screenWidth;
    this.screenHeight = this.state.screenHeight;
    this.centerX = this.state.halfWidth;
    this.centerY = this.state.halfHeight;
    // GameState receives preloadSpriteIds as its list of sprite ids to load, in this order; drawLoading
    // derives its percentage from the length of this same array.
    this.state.scriptCounts = this.preloadSpriteIds;
    // If one image fails, it and the images after it stay null, and the exception is dropped.
    try
    {
      this.barTileImage = Image.createImage("/data/pic/b.png");
      this.curtainBottomImage = Image.createImage("/data/pic/x.png");
      this.curtainTopImage = Image.createImage("/data/pic/s.png");
    } catch (Exception localException) {
    }
    // From this call on, run executes on its own thread alongside the rest of this constructor.
    startThread();
    // One width row per tile sheet 13 to 20, each filled later by loadSprite.
    this.spriteWidths = new short[8][];
  }

  /**
   * Each pass updates GameState, forces a paint and then sleeps the rest of the frame budget,
   * until stopped is set or an exception escapes.
   */
  public void run()
  {
    try {
      long frameStart = 0L;
      while (!this.stopped) {
        this.frameDelay = 60;
        // Timing starts before update, so the budget covers both update and painting.
        frameStart = currentTimeMillis();
        // While screen 5 is active and stageEndTimer is above 64, each pass lasts at least 150 ms
        // instead of 60.
        if ((this.state.stageEndTimer > 64) && (this.state.nextScreen == 5)) {
          this.frameDelay = 150;
        }
        this.state.update();
        repaint();
        // serviceRepaints returns only after the pending paint has run, so the next update never
        // starts while this frame is still being rendered.
        serviceRepaints();
        // Sleeps only the rest of the budget: a pass that took 25 ms sleeps 35 ms at 60, and a
        // pass already over budget does not sleep.
        long elapsed = currentTimeMillis() - frameStart;
        if (elapsed < this.frameDelay)
          Thread.sleep(this.frameDelay - elapsed);
      }
    }
    catch (Exception e) {
      // Any exception, an interrupted sleep included, ends the loop the same way stop does.
      e.printStackTrace();
    }
    // Reached both after a normal stop and after an exception.
    this.state.shutdown();
    GameMIDlet.exit();
  }

  /**
   * Stores the Graphics for the draw methods, restores a full-screen clip because several draw
   * methods narrow it, selects the small system font and asks GameState to render.
   */
  public void paint(Graphics g) {
    this.graphics = g;
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.graphics.setFont(this.font);
    this.state.render();
  }

  /**
   * Presses and releases are forwarded as action indices from keyIndex; an unmapped key arrives as
   * -1.
   */
  public void keyPressed(int keyCode)
  {
    this.state.setPendingAction(keyIndex(keyCode));
  }

  public void keyReleased(int keyCode) {
    this.state.clearPendingAction(keyIndex(keyCode));
  }

  /**
   * Action indices 0 to 4 each accept one raw device code and one digit key (for example -5 and 5
   * both give 4). -6 gives 5, -7 gives 6, digits 1, 3, 7 and 9 give 10 to 13, 0 gives 14, * gives
   * 15 and # gives 16. No key produces 7, 8 or 9, and every other code gives -1.
   */
  private int keyIndex(int keyCode) {
    int key = -1;
    switch (keyCode) {
    case -7:
      key = 6;
      break;
    case -6:
      key = 5;
      break;
    case -5:
    case KEY_NUM5:
      key = 4;
      break;
    case -4:
    case KEY_NUM6:
      key = 3;
      break;
    case -3:
    case KEY_NUM4:
      key = 2;
      break;
    case -2:
    case KEY_NUM8:
      key = 1;
      break;
    case -1:
    case KEY_NUM2:
      key = 0;
      break;
    case KEY_POUND:
      key = 16;
      break;
    case KEY_STAR:
      key = 15;
      break;
    case KEY_NUM0:
      key = 14;
      break;
    case KEY_NUM1:
      key = 10;
      break;
    case KEY_NUM3:
      key = 11;
      break;
    case KEY_NUM7:
      key = 12;
      break;
    case KEY_NUM9:
      key = 13;
      break;
    default:
      break;
    }

    return key;
  }

  /**
   * Each call starts another thread running the loop, so it is called once, from the constructor.
   */
  public void startThread()
  {
    new Thread(this).start();
  }

  /**
   * Clock used by run for frame timing; overridable.
   */
  protected long currentTimeMillis()
  {
    return System.currentTimeMillis();
  }

  /**
   * When the canvas is hidden, the current screen is saved in interruptedScreen and the game
   * switches to screen 7. Screens 0, 1, 7 and 35 are left alone, and skipping 7 keeps a second hide
   * from overwriting the saved screen with 7 itself.
   */
  protected void hideNotify() {
    if ((this.state.nextScreen != 0) && (this.state.nextScreen != 1) && (this.state.nextScreen != 7) && (this.state.nextScreen != 35))
    {
      this.state.interruptedScreen = this.state.nextScreen;
      this.state.nextScreen = 7;
    }
  }

  /**
   * Left empty: nothing here switches back from screen 7 to the screen hideNotify saved.
   */
  protected void showNotify()
  {
  }

  /**
   * fillScreen and clearScreen go through fillRect, which leaves the fill colour set on the
   * Graphics.
   */
  public void fillScreen(int color)
  {
    fillRect(0, 0, this.screenWidth, this.screenHeight, color);
  }

  public void clearScreen()
  {
    fillRect(0, 0, this.screenWidth, this.screenHeight, 0);
  }

  /**
   * Requests garbage collection and yields; releaseSprite and releaseSprites call it after
   * dropping references.
   */
  public void freeMemory() {
    Runtime.getRuntime().gc();
    Thread.yield();
  }

  /**
   * Splash sequence driven by sceneTicks. Below 25 the counter jumps to 25 and the alert image is
   * loaded once. Frames 25 to 49 show that image on white, and frames 50 to 79 show sprite 0 frame
   * 2 on black. Returns at once if paint has not run yet.
   */
  public void drawSplash()
  {
    if (this.graphics == null) {
      return;
    }
    // Sprites 0 and 33 are loaded together the first time. The second splash phase uses frame 2 of
    // sprite 0, and drawLoading later draws its progress cells from sprite 33.
    if (this.sprites[0] == null) {
      loadSprite(0);
      loadSprite(33);
    }
    if (this.state.sceneTicks < 25) {
      this.state.sceneTicks = 25;
      // The alert image is loaded only once, even if the counter is pushed back below 25 later.
      if (this.splashImage == null)
        try {
          this.splashImage = Image.createImage("/data/pic/DL.png");
        } catch (IOException e) {
          e.printStackTrace();
        }
    }
    if (this.state.sceneTicks < 50) {
      fillScreen(16777215);
      this.graphics.drawImage(this.splashImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
    } else if ((this.state.sceneTicks < 80) && (this.state.sceneTicks >= 50)) {
      // From sceneTicks 80 on neither branch runs, so nothing is drawn.
      this.splashImage = null;
      clearScreen();
      this.graphics.drawImage(this.sprites[0][2], this.screenWidth >> 1, this.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
    }
  }

  /**
   * Loading screen. The percentage counts loaded entries of preloadSpriteIds, for example
   * sceneTicks 13 with 24 ids gives 12 * 100 / 24 = 50%. It stops drawing once sceneTicks - 1
   * exceeds the list length.
   */
  public void drawLoading()
  {
    int length = this.preloadSpriteIds.length;
    if (this.graphics == null) {
      return;
    }
    // The last frame drawn has sceneTicks - 1 equal to the length, which shows 100%; with 24 ids
    // that is sceneTicks 25.
    if (this.state.sceneTicks - 1 > length) {
      return;
    }
    clearScreen();

    this.graphics.setColor(16379313);

    this.graphics.drawString("数据载入中" + (this.state.sceneTicks - 1) * 100 / length + "%", this.centerX, this.screenHeight - 24, Graphics.BOTTOM | Graphics.HCENTER);
    int rem = 0;
    // A 14-cell progress strip with cells 17 px apart. Cells before (sceneTicks + 1) % 14 show the
    // filled frame, the cell at that index is raised by 1 px, and the rest show the empty frame,
    // so the strip cycles on its own.
    for (int i = 0; i < 14; i++) {
      // For sceneTicks 5, rem is 6: cells 0 to 5 are filled, cell 6 sits 1 px higher and cells 7
      // to 13 are empty. At sceneTicks 13 rem is 0 and the strip starts over.
      rem = (this.state.sceneTicks + 1) % 14;
      if (i < rem) {
        this.graphics.drawImage(this.sprites[33][0], 1 + i * 17, this.screenHeight - 17, Graphics.TOP | Graphics.LEFT);
      } else if (rem == i) {
        this.graphics.drawImage(this.sprites[33][0], 1 + i * 17, this.screenHeight - 18, Graphics.TOP | Graphics.LEFT);
      } else
        this.graphics.drawImage(this.sprites[33][1], 1 + i * 17, this.screenHeight - 17, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Draws the title, a box of sprite 35 icons for mainMenuIndex with side arrows, and an optional
   * hint banner.
   */
  public void drawStartMenu() {
    // Icon frames used for option 0 while caseFlag is false.
    byte[] noSaveStartIcons = { 82, 80, 81 };

    drawTitle();

    // Once caseFlag is set, or mainMenuIndex is above 1, the icons come from
    // GameData.startIcons. Otherwise option 0 uses the local fixed icon triple instead.
    if ((this.state.caseFlag) || (this.state.mainMenuIndex > 1)) {
      drawMessageBox(54, 277, 132, 40, -1, "");
      // Option 0's icons start at x 90 and the other options' at 105, 15 px per icon.
      if (this.state.mainMenuIndex == 0) {
        for (int i = 0; i < GameData.startIcons[this.state.mainMenuIndex].length; i++) {
          drawFrame(35, GameData.startIcons[this.state.mainMenuIndex][i], 90 + i * 15, 303, Graphics.BOTTOM | Graphics.LEFT);
        }
      }
      else {
        for (int i = 0; i < GameData.startIcons[this.state.mainMenuIndex].length; i++) {
          drawFrame(35, GameData.startIcons[this.state.mainMenuIndex][i], 105 + i * 15, 303, Graphics.BOTTOM | Graphics.LEFT);
        }
      }
    }
    else {
      drawMessageBox(54, 277, 132, 40, -1, "");
      if (this.state.mainMenuIndex == 0) {
        for (int i = 0; i < noSaveStartIcons.length; i++) {
          drawFrame(35, noSaveStartIcons[i], 90 + i * 15, 303, Graphics.BOTTOM | Graphics.LEFT);
        }
      }
      else {
        for (int i = 0; i < GameData.startIcons[this.state.mainMenuIndex].length; i++) {
          drawFrame(35, GameData.startIcons[this.state.mainMenuIndex][i], 105 + i * 15, 303, Graphics.BOTTOM | Graphics.LEFT);
        }
      }
    }

    // Both side arrows are always requested and bob 1 px every 4 ticks.
    drawScrollArrows(this.centerX - 33, this.centerX + 33, this.screenHeight - 31, 4, true, true);

    this.graphics.setColor(14194688);
    if (this.state.newGameHint) {
      // The hint counts down one step per frame and hides itself when newGameHintTicks reaches 0.
      // The timer is then reset to 15 for the next time the hint is shown.
      this.state.newGameHintTicks -= 1;
      if (this.state.newGameHintTicks <= 0) {
        this.state.newGameHintTicks = 15;
        this.state.newGameHint = false;
      }
      // The banner is frame 13 of sprite 34 drawn twice: once right-anchored at the screen's right
      // edge, once mirrored (transform 2) from the left. This right-half plus mirrored-left
      // pattern builds most bars and panels in this class.
      drawFrame(34, 13, this.screenWidth, 40, Graphics.TOP | Graphics.RIGHT);
      drawRegionAt(34, 13, 0, 40, Graphics.TOP | Graphics.LEFT, 2);
      this.graphics.setColor(0);
      this.graphics.drawString("请选择新的开始", this.centerX, 45, Graphics.TOP | Graphics.HCENTER);
    }
    drawButtons("ok", "cancel");
  }

  public void drawHelp()
  {
    drawBackdrop(0, 0, 0);
    // Page lookup: helpTopicPages[0][helpPage] gives a page id, helpPageLines of that page lists
    // indices into GameData.helpLines, and the lines are placed 22 px apart from y 55.
    for (int i = 0; i < this.state.helpPageLines[this.state.helpTopicPages[0][this.state.helpPage]].length; i++) {
      drawOutlinedText(GameData.helpLines[this.state.helpPageLines[this.state.helpTopicPages[0][this.state.helpPage]][i]], this.centerX, 55 + i * 22, 9691391, 0, Graphics.TOP | Graphics.HCENTER);
    }
    this.graphics.setColor(16379313);
    // 1-based counter: helpPage 0 with lastHelpPage 3 shows "1/4".
    this.graphics.drawString(this.state.helpPage + 1 + "/" + (this.state.lastHelpPage + 1), this.centerX, this.screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
    // arrowBob pushes both arrows outward by 1, 2, 3 and 2 px in turn, one step per tick.
    byte[] arrowBob = { 1, 2, 3, 2 };
    drawFrame(23, 35, this.centerX - 18 - arrowBob[(this.state.sceneTicks % arrowBob.length)], this.screenHeight - 17, Graphics.TOP | Graphics.LEFT);
    drawFrame(23, 37, this.centerX + 10 + arrowBob[(this.state.sceneTicks % arrowBob.length)], this.screenHeight - 17, Graphics.TOP | Graphics.LEFT);
    drawButtons("", "cancel");
  }

  /**
   * Shows the current mission's title, wrapped body and goal line on a panel.
   */
  public void drawMissionBrief() {
    drawBackdrop(0, 0, 0);
    drawPanel(0, 20, 7, this.separator[0], 0, 0, 0, 0);
    // GameData.missionTexts holds three strings per mission: the title at index * 3, the body at + 1
    // and the goal at + 2.
    drawWrappedText(this.graphics, GameData.missionTexts[(this.state.currentRoom * 3 + 1)], 11, 61, this.screenWidth - 20, this.screenHeight, 0);
    drawButtons("ok", "");
    // Title and goal are drawn after the body text and buttons, so they sit on top.
    drawOutlinedText(GameData.missionTexts[(this.state.currentRoom * 3)], this.centerX, 45, 11927318, 0, Graphics.BOTTOM | Graphics.HCENTER);
    drawOutlinedText(GameData.missionTexts[(this.state.currentRoom * 3 + 2)], this.centerX, this.screenHeight - 25, 16314560, 0, Graphics.BOTTOM | Graphics.HCENTER);
  }

  /**
   * Draws one gameplay frame in painter's order: map layers with the ride, props, exits, effects
   * and actors slotted in after layers 1 and 2, then the screen bars, mission text, HUD, top
   * props, enemy marks, banners, gold popups and an optional blackout.
   */
  public void drawGame()
  {
    clearScreen();

    // The title logo sheet is released on the first gameplay frame; drawTitle loads it again when
    // it needs it.
    if (this.sprites[11] != null) {
      releaseSprite(11);
    }
    int offsetX = this.state.cameraX;
    // The world is drawn 56 px above the camera position; drawCutscene and drawCar use the same 56
    // px shift.
    int offsetY = this.state.cameraY - 56;
    // Screen shake alternates with the parity of shakeTicks: x moves +1 and -1, and y moves +1 and
    // 0.
    if (this.state.shakeTicks > 0) {
      offsetX += (this.state.shakeTicks % 2 == 0 ? 1 : -1);
      offsetY += (this.state.shakeTicks % 2 == 0 ? 1 : 0);
    }
    int sceneId = this.state.stageIndex;
    // Every layer of a scene is drawn from a single tile sheet, whose id is stored in field 3 of
    // the scene's first tile. Tiles are records of the form {?, x, y, spriteId, frame,
    // transformFlag}.
    short tileSheetId = GameData.mapLayers[sceneId][0][0][3];

    // while the scene is not ready only the player is drawn
    if ((!this.state.hasControl) && (this.state.phase > 0)) {
      // During a scene transition only the player is drawn, and only once phase is above
      // 1. info mirrors the layout of a drawList row, so the same indices, 3 for kind, 7 for
      // facing and 4 and 5 for position, are used below.
      if ((this.state.player != null) && (this.state.phase > 1)) {
        int[] info = { this.state.player.category, this.state.player.state, this.state.player.frameIndex, this.state.player.unitType, this.state.player.x, this.state.player.y, 0, this.state.player.dirIndex, -1, this.state.player.prevX, this.state.player.prevY, this.state.player.stepIndex };
        // While riding, unit types below 9 are hidden; drawCar draws its own rider with unit type
        // 0.
        if ((!this.state.onRide) || (info[3] >= 9)) {
          drawNpcFrame(info[3], info[7], info[4] + offsetX, info[5] + offsetY, GameData.npcSequences[info[3]][info[1]][info[2]][0]);
        }
      }
      return;
    }

    // Layer order sets depth: tiles of layers 0 to 2 are drawn under every actor, and tiles of any
    // later layer cover them. Layers whose flag is 0 are skipped, but the inserts after layers 1
    // and 2 still run.
    for (int j = 0; j < GameData.layerFlags[sceneId].length; j++) {
      if (GameData.layerFlags[sceneId][j] != 0) {
        for (int k = 0; k < GameData.mapLayers[sceneId][j].length; k++) {
          int x = GameData.mapLayers[sceneId][j][k][1] + offsetX;
          // Horizontal culling: a tile is skipped when its right edge, taken from spriteWidths of
          // the tile sheet, is left of 0, or when its left edge is beyond the screen width. This
          // relies on loadSprite having filled spriteWidths[tileSheetId - 13], so the tile sheet
          // must be one of ids 13 to 20.
          if ((x + this.spriteWidths[tileSheetId - 13][GameData.mapLayers[sceneId][j][k][4]] >= 0) && (x <= this.screenWidth)) {
            // Transform flag 0 draws the frame image directly. Any other value draws it through
            // drawRegion with transform partTransforms[2].
            if (GameData.mapLayers[sceneId][j][k][5] == 0) {
              this.graphics.drawImage(this.sprites[tileSheetId][GameData.mapLayers[sceneId][j][k][4]], x, GameData.mapLayers[sceneId][j][k][2] + offsetY, Graphics.TOP | Graphics.LEFT);
            }
            else {
              drawImageFrame(tileSheetId, GameData.mapLayers[sceneId][j][k][4], x, GameData.mapLayers[sceneId][j][k][2] + offsetY, Graphics.TOP | Graphics.LEFT, this.partTransforms[2]);
            }
          }
        }
      }

      // After layer 1 come the ride vehicle and back props, so both sit above layer 0 and 1 tiles
      // but below actors.
      if (j == 1) {
        if (this.state.stageHasRide) {
          drawCar(this.state.rideDistance);
        }

        drawProps(offsetX, offsetY, 0);
      }

      if (j == 2) {
        // Exit markers need both exitsOpen and hasControl. Each exit record supplies the frame
        // offset (field 8, added to 3) and the position (fields 9 and 10).
        if ((this.state.exitsOpen) && (this.state.hasControl)) {
          for (int k = 0; k < GameData.mapExits[sceneId].length; k++) {
            drawFrame(23, 3 + GameData.mapExits[sceneId][k][8], offsetX + GameData.mapExits[sceneId][k][9], offsetY + GameData.mapExits[sceneId][k][10], Graphics.TOP | Graphics.LEFT);
          }
        }

        // Back effects first, then drawList in its stored order, then front effects, so drawList's
        // order decides which actor overlaps which.
        drawEffects(this.state.backEffectIds, offsetX, offsetY);

        if (this.state.drawList != null) {
          for (int k = 0; k < this.state.drawList.length; k++) {
            // A drawList row with a non-negative first field is an actor. A negative first field
            // marks an effect, whose index into state.actors is stored in field 1.
            if (this.state.drawList[k][0] >= 0) {
              if ((!this.state.onRide) || (this.state.drawList[k][3] >= 9)) {
                drawNpcFrame(this.state.drawList[k][3], this.state.drawList[k][7], this.state.drawList[k][4] + offsetX, this.state.drawList[k][5] + offsetY, GameData.npcSequences[this.state.drawList[k][3]][this.state.drawList[k][1]][this.state.drawList[k][2]][0]);
              }
            }
            else {
              drawEffect(this.state.drawList[k][1], offsetX, offsetY);
            }
          }

          // Front effects are drawn only when drawList exists.
          drawEffects(this.state.frontEffectIds, offsetX, offsetY);
        }

        // Middle-layer props are drawn even when drawList is null.
        drawProps(offsetX, offsetY, 1);
      }
    }

    // Four 63 px tiles cover x 0 to 252, wider than the 240 px screen, along the top and bottom
    // edges.
    for (int i = 0; i < 4; i++) {
      this.graphics.drawImage(this.barTileImage, i * 63, 1, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawImage(this.barTileImage, i * 63, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    if (this.state.inMission) {
      if (this.state.scriptConditions[1]) {
        // scriptValues[1] is divided by 16 to show whole seconds.
        drawOutlinedText("还有" + this.state.scriptValues[1] / 16 + "秒！", 2, 70, 16768373, 0, Graphics.TOP | Graphics.LEFT);
      }

      if (this.state.scriptConditions[5]) {
        // The clamp is written back into state, so a progress of 7 against a target of 5 becomes 5
        // and shows "5/5".
        if (this.state.goalProgress > this.state.scriptValues[5]) {
          this.state.goalProgress = this.state.scriptValues[5];
        }
        drawOutlinedText(this.enemyNames[this.state.scriptArgs[5]] + ":" + this.state.goalProgress + "/" + this.state.scriptValues[5], 2, 50, 16768373, 0, Graphics.TOP | Graphics.LEFT);
      }
      else if (this.state.scriptConditions[8]) {
        // scriptArgs[8] equal to 11 selects the dodge label; any other value selects the finisher
        // label.
        drawOutlinedText((this.state.scriptArgs[8] == 11 ? "闪避攻击:" : "终结技:") + this.state.goalProgress + "/" + this.state.scriptValues[8], 2, 50, 16768373, 0, Graphics.TOP | Graphics.LEFT);
      } else if (this.state.scriptConditions[14]) {
        drawOutlinedText("杀敌数:" + this.state.goalProgress + "/" + this.state.scriptValues[14], 2, 50, 16768373, 0, Graphics.TOP | Graphics.LEFT);
      }

      // scriptTimer counts up and stops at 31. The hint icon shows while it is below 30, so it
      // appears for the first 30 frames of a mission.
      if (this.state.scriptTimer != 31) {
        this.state.scriptTimer += 1;
      }
      if (this.state.scriptTimer < 30) {
        drawResultIcon(0);
      }
    }

    // The HUD goes over the map, actors and mission text.
    drawHud();

    this.graphics.setColor(this.state.enemiesAlerted ? 16711680 : 1048575);
    // Layer 2 props are drawn above the HUD, in screen coordinates.
    drawProps(offsetX, offsetY, 2);

    this.graphics.setColor(16777215);
    // One mark per stage unit; enemies[i] must line up with row i of GameData.stageUnits. Marks
    // follow the camera x but not the camera y.
    if (this.state.scriptConditions[16]) {
      for (int i = 0; i < GameData.stageUnits[this.state.stageIndex].length; i++) {
        // A unit whose mark is frame 63 also gets a blinking frame 3, visible while tickCounter %
        // 10 is 6 to 9.
        if ((GameData.enemyMarks[GameData.stageUnits[this.state.stageIndex][i][5]] == 63) && (this.state.tickCounter % 10 > 5)) {
          drawFrame(35, 3, this.state.enemies[i].x + offsetX + 40, this.state.enemies[i].y - 5, Graphics.BOTTOM | Graphics.HCENTER);
        }
        drawFrame(35, GameData.enemyMarks[GameData.stageUnits[this.state.stageIndex][i][5]], this.state.enemies[i].x + offsetX + 5, this.state.enemies[i].y - 5, Graphics.BOTTOM | Graphics.HCENTER);
      }
    }

    // Result banners appear only in the middle phases, strictly after phase 2 and strictly before
    // hudDuration - 3. Result types 3 and 4 use the large icons, and type 5 shows nothing.
    if ((this.state.hudMessage >= 0) && (this.state.hudMessageTimer >= 2) && (this.state.hudMessageTimer <= this.state.hudDuration - 3) && (this.state.hudMessageTimer != 2) && (this.state.hudMessageTimer != this.state.hudDuration - 3))
    {
      if (this.state.hudMessage == 3)
        drawResultIcon(1);
      else if (this.state.hudMessage == 4)
        drawResultIcon(2);
      else if ((this.state.hudMessage != 3) && (this.state.hudMessage != 4) && (this.state.hudMessage != 5))
      {
        drawFrame(34, 13, this.screenWidth, 40, Graphics.TOP | Graphics.RIGHT);
        drawRegionAt(34, 13, 1, 40, Graphics.TOP | Graphics.LEFT, 2);
        this.graphics.setColor(1447444);
        this.graphics.drawString(GameData.hudMessageLines[this.state.hudMessage], this.centerX, 45, Graphics.TOP | Graphics.HCENTER);
      }
    }
    // goldPopups holds pairs of {age, value}, and drawing stops at the first pair whose age is
    // not positive. Each number rises 3 px for every step of popupLifetime and falls 3 px for every
    // step of its own age, relative to 34 px above the player.
    if (this.state.goldPopups[0] >= 0) {
      for (int i = 0; (i < this.state.goldPopups.length) && (this.state.goldPopups[i] > 0); i += 2) {
        // Example: popupLifetime 10 and age 4 place the number 34 + 30 - 12 = 52 px above the
        // player's y.
        int yoffset = offsetY + this.state.player.y - 34 - this.state.popupLifetime * 3 + this.state.goldPopups[i] * 3;
        int xoffset = offsetX + this.state.player.x - 6;
        // Clamping: an x below 10 becomes 10, and an x beyond the screen width becomes screenWidth
        // - 18.
        if (xoffset < 10) xoffset = 10;
        if (xoffset > this.screenWidth) xoffset = this.screenWidth - 18;
        drawFrame(37, 75, xoffset, yoffset, Graphics.BOTTOM | Graphics.RIGHT);
        drawNumber(this.state.goldPopups[(i + 1)], xoffset + 2, yoffset, Graphics.BOTTOM | Graphics.LEFT, 0);
      }
    }
    // Drawn last, so it hides the whole frame.
    if (this.state.blackout) {
      System.out.println("count1=" + this.state.sceneTicks);
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }
  }

  /**
   * Draws the player portrait, active boost slots, HP bar, the last hit enemy's portrait, bar and
   * name, gold, both weapon icons and the gun ammo.
   */
  public void drawHud() {
    drawFrame(36, 17, 0, 1, Graphics.TOP | Graphics.LEFT);
    for (int i = 0; i < this.state.boostSlots.length; i++)
    {
      // Each non-negative boost slot shows frame 13 + i of sprite 32, slots 10 px apart from x 3.
      if (this.state.boostSlots[i] >= 0) {
        drawFrame(32, 13 + i, 3 + i * 10, 50, Graphics.TOP | Graphics.LEFT);
      }
    }

    drawFrame(37, 34, 183, 1, Graphics.TOP | Graphics.RIGHT);
    // The HP frame is a mirrored pair of sprite 37 frame 34: plain and right-anchored at 183,
    // mirrored from 66.
    drawRegionAt(37, 34, 66, 1, Graphics.TOP | Graphics.LEFT, 2);
    // The HP bar is 116 px at full health, for example hp 50 of maxHitPoints 200 gives 116 * 50 /
    // 200 = 29 px. maxHitPoints must not be zero.
    fillRect(67, 2, 116 * this.state.player.hitPoints / this.state.player.maxHitPoints, 20, 9817162);

    if (this.state.lastHitEnemy != -1) {
      drawFrame(36, GameData.portraits[GameData.portraitIndex[this.state.enemies[this.state.lastHitEnemy].unitType]], this.screenWidth - 2, 270, Graphics.TOP | Graphics.RIGHT);
      drawFrame(37, 34, 166, 290, Graphics.TOP | Graphics.RIGHT);
      drawRegionAt(37, 34, 49, 290, Graphics.TOP | Graphics.LEFT, 2);
      // The enemy bar shrinks toward the right: its right edge stays at 167 and its left edge is
      // 167 minus the width, so 30 of 60 HP gives 58 px from 109 to 167. maxHitPoints must not be
      // zero here either.
      fillRect(167 - 116 * this.state.enemies[this.state.lastHitEnemy].hitPoints / this.state.enemies[this.state.lastHitEnemy].maxHitPoints, 291, 116 * this.state.enemies[this.state.lastHitEnemy].hitPoints / this.state.enemies[this.state.lastHitEnemy].maxHitPoints, 20, 9817162);

      this.graphics.setColor(16711680);
      this.graphics.drawString(this.enemyNames[this.state.enemies[this.state.lastHitEnemy].unitType], this.screenWidth - 90, 289, Graphics.BOTTOM | Graphics.RIGHT);
    }

    drawFrame(37, 33, 66, 25, Graphics.TOP | Graphics.LEFT);

    drawFrame(37, 40, 69, 28, Graphics.TOP | Graphics.LEFT);
    // Gold is drawn with the digit glyphs of drawNumber style 0.
    drawNumber(this.state.gold, 88, 30, Graphics.TOP | Graphics.LEFT, 0);

    drawFrame(37, 8, this.screenWidth - 2, 5, Graphics.TOP | Graphics.RIGHT);

    // The alternate weapon's icon sits above, the main weapon's below at (screenWidth - 44, 36).
    drawFrame(37, this.weaponIcons[this.state.player.altKind], this.screenWidth - 2 - 24, 18, Graphics.VCENTER | Graphics.HCENTER);
    drawFrame(37, 9, this.screenWidth - 20, 23, Graphics.TOP | Graphics.RIGHT);
    drawFrame(37, this.weaponIcons[this.state.player.unitType], this.screenWidth - 44, 36, Graphics.VCENTER | Graphics.HCENTER);

    // Cycles frames 0 to 7 of sprite 37, one frame every 3 ticks.
    drawFrame(37, this.state.tickCounter / 3 % 8, this.screenWidth - 13, 25, Graphics.TOP | Graphics.HCENTER);

    // The sparkle over the weapon icons after a weapon swap (key 9) advances one frame every 3
    // calls through 5 frames and clears itself when it reaches the last one. It is driven by draw
    // calls, not by game updates.
    if (this.state.swapSparkle) {
      int[] sparkleFrames = { 89, 86, 8, 5, 2 };
      this.state.sparkleTicks += 1;
      drawFrame(4, sparkleFrames[(this.state.sparkleTicks / 3 % sparkleFrames.length)], 197, 40, Graphics.BOTTOM | Graphics.HCENTER);
      drawFrame(4, sparkleFrames[(this.state.sparkleTicks / 3 % sparkleFrames.length)], 188, 40, Graphics.BOTTOM | Graphics.HCENTER);
      drawFrame(4, sparkleFrames[(this.state.sparkleTicks / 3 % sparkleFrames.length)], 208, 40, Graphics.BOTTOM | Graphics.HCENTER);

      if (this.state.sparkleTicks / 3 % sparkleFrames.length == sparkleFrames.length - 1) {
        this.state.swapSparkle = false;
        this.state.sparkleTicks = 0;
      }
    }
    // Weapon kinds 1, 6 and 7 are the guns. Their ammo counts are shown only below map 61 and when
    // neither bestTimes[1] nor bestTimes[8] equals colorPalette. Otherwise, and during a mission with
    // goal 10, the four infiniteAmmoGlyphs glyphs are shown instead.
    if (this.state.player.unitType == 1) {
      if ((this.state.inMission) && (this.state.scriptConditions[10])) {
        for (int i = 0; i < this.infiniteAmmoGlyphs.length; i++)
          drawFrame(35, this.infiniteAmmoGlyphs[i], 118 + 10 * i, 38, Graphics.TOP | Graphics.LEFT);
      }
      else if ((this.state.stageIndex < 61) && (this.state.bestTimes[1] != this.state.colorPalette[1]) && (this.state.bestTimes[8] != this.state.colorPalette[8])) {
        drawNumber(this.state.ammoForm1, 190, 53, Graphics.TOP | Graphics.RIGHT, 0);
        drawFrame(37, 53, 194, 53, Graphics.TOP | Graphics.HCENTER);
        drawNumber(this.state.ammoMaxForm1, 198, 53, Graphics.TOP | Graphics.LEFT, 0);
      }
      else {
        for (int i = 0; i < this.infiniteAmmoGlyphs.length; i++)
          drawFrame(35, this.infiniteAmmoGlyphs[i], 118 + 10 * i, 38, Graphics.TOP | Graphics.LEFT);
      }
    } else if (this.state.player.unitType == 6) {
      if ((this.state.inMission) && (this.state.scriptConditions[10])) {
        for (int i = 0; i < this.infiniteAmmoGlyphs.length; i++)
          drawFrame(35, this.infiniteAmmoGlyphs[i], 118 + 10 * i, 38, Graphics.TOP | Graphics.LEFT);
      }
      else if ((this.state.stageIndex < 61) && (this.state.bestTimes[1] != this.state.colorPalette[1]) && (this.state.bestTimes[8] != this.state.colorPalette[8])) {
        drawNumber(this.state.ammoForm6, 190, 53, Graphics.TOP | Graphics.RIGHT, 0);
        drawFrame(37, 53, 194, 53, Graphics.TOP | Graphics.HCENTER);
        drawNumber(this.state.ammoMaxForm6, 198, 53, Graphics.TOP | Graphics.LEFT, 0);
      }
      else {
        for (int i = 0; i < this.infiniteAmmoGlyphs.length; i++)
          drawFrame(35, this.infiniteAmmoGlyphs[i], 118 + 10 * i, 38, Graphics.TOP | Graphics.LEFT);
      }
    }
    else if (this.state.player.unitType == 7) {
      if ((this.state.inMission) && (this.state.scriptConditions[10])) {
        for (int i = 0; i < this.infiniteAmmoGlyphs.length; i++)
          drawFrame(35, this.infiniteAmmoGlyphs[i], 118 + 10 * i, 38, Graphics.TOP | Graphics.LEFT);
      }
      else if ((this.state.stageIndex < 61) && (this.state.bestTimes[1] != this.state.colorPalette[1]) && (this.state.bestTimes[8] != this.state.colorPalette[8])) {
        drawNumber(this.state.ammoForm7, 190, 53, Graphics.TOP | Graphics.RIGHT, 0);
        drawFrame(37, 53, 194, 53, Graphics.TOP | Graphics.HCENTER);
        drawNumber(this.state.ammoMaxForm7, 198, 53, Graphics.TOP | Graphics.LEFT, 0);
      }
      else {
        for (int i = 0; i < this.infiniteAmmoGlyphs.length; i++)
          drawFrame(35, this.infiniteAmmoGlyphs[i], 118 + 10 * i, 38, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Four fixed rows 50 px apart from y 50, with the highlight on menuIndex and fixed icons centred
   * on each row.
   */
  public void drawMainMenu()
  {
    int[] iconIds = { 77, 76, 73, 75 };
    drawBackdrop(0, 0, 0);
    // last 0 with current 4 makes drawUpDownArrows show both arrows on every frame.
    drawUpDownArrows(5, this.screenHeight - 15, 0, 4);
    for (int i = 0; i < 4; i++) {
      drawFrame(34, 14, this.screenWidth, 50 + i * 50, Graphics.TOP | Graphics.RIGHT);
      drawRegionAt(34, 14, 1, 50 + i * 50, Graphics.TOP | Graphics.LEFT, 2);
    }
    drawFrame(34, 13, this.screenWidth, 50 + this.state.menuIndex * 50, Graphics.TOP | Graphics.RIGHT);
    drawRegionAt(34, 13, 1, 50 + this.state.menuIndex * 50, Graphics.TOP | Graphics.LEFT, 2);
    for (int i = 0; i < iconIds.length; i++) {
      drawFrame(35, iconIds[i], this.centerX, 60 + i * 50, Graphics.TOP | Graphics.HCENTER);
    }
    drawButtons("ok", "cancel");
  }

  /**
   * Black screen with a single prompt line in backPromptColor.
   */
  public void drawBackPrompt() {
    clearScreen();
    this.graphics.setColor(this.backPromptColor);
    this.graphics.drawString("按5键返回", this.centerX, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
  }

  public void drawInfoText() {
    drawBackdrop(0, 0, 0);
    this.graphics.setColor(15456704);
    for (int i = 0; i < this.state.helpPageLines[11].length; i++) {
      drawOutlinedText(GameData.helpLines[this.state.helpPageLines[11][i]], this.centerX, 40 + i * 22, 9691391, 0, Graphics.TOP | Graphics.HCENTER);
    }
    drawButtons("", "cancel");
  }

  public void drawCredits() {
    if (this.graphics == null) {
      return;
    }
    clearScreen();
    // Ticks 0 to 30 show the first line on black; later ticks show the second line on a white
    // background.
    if (this.state.sceneTicks <= 30) {
      drawOutlinedText("样例科技荣誉出品", this.centerX, this.centerY - 20, 9691391, 0, Graphics.TOP | Graphics.HCENTER);
    } else {
      fillScreen(16777215);
      drawOutlinedText("示范开发团队", this.centerX, this.centerY - 20, 9691391, 0, Graphics.TOP | Graphics.HCENTER);
    }
  }

  public void drawRobbed() {
    drawBackdrop(0, 0, 0);
    drawFrame(35, 13, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
    // The wording depends only on whether any gold is left.
    if (this.state.gold > 0) {
      drawOutlinedText("你损失了一些金钱！", this.centerX, this.screenHeight - 25, 16768373, 0, Graphics.BOTTOM | Graphics.HCENTER);
    }
    else {
      drawOutlinedText("……你这个穷鬼！", this.centerX, this.screenHeight - 25, 16768373, 0, Graphics.BOTTOM | Graphics.HCENTER);
    }

    drawButtons("", "cancel");
  }

  /**
   * Reads bonusStats by index: 0 the difficulty (0 to 2), 2 the mission reward, 4 the extra
   * reward, 5 the deposit refund, 6 the recommended-weapon bonus (only when hasBonus) and 7 the
   * total.
   */
  public void drawSettlement() {
    drawBackdrop(0, 0, 0);
    drawPanel(0, 44, 7, this.separator[0], 0, 0, 0, 0);

    drawOutlinedText("任务结算", this.centerX, 22, 11927318, 0, Graphics.TOP | Graphics.HCENTER);
    this.graphics.setColor(3942936);

    String[] difficultyNames = { "(简单)", "(普通)", "(困难)" };
    this.graphics.drawString(difficultyNames[this.state.bonusStats[0]], 48, 80, Graphics.TOP | Graphics.LEFT);
    this.graphics.drawString("难度：", 9, 80, Graphics.TOP | Graphics.LEFT);
    this.graphics.drawString("金钱", 154, 80, Graphics.TOP | Graphics.LEFT);
    this.graphics.drawString("任务奖励", 15, 99, Graphics.TOP | Graphics.LEFT);
    this.graphics.drawString("追加奖励", 15, 117, Graphics.TOP | Graphics.LEFT);
    this.graphics.drawString("退保证金", 15, 135, Graphics.TOP | Graphics.LEFT);

    this.graphics.drawString("合计", 27, 202, Graphics.TOP | Graphics.LEFT);
    this.graphics.drawString(this.state.bonusStats[2] + "", 154, 101, Graphics.TOP | Graphics.LEFT);
    this.graphics.drawString(this.state.bonusStats[4] + "", 154, 119, Graphics.TOP | Graphics.LEFT);
    this.graphics.drawString(this.state.bonusStats[5] + "", 154, 137, Graphics.TOP | Graphics.LEFT);

    this.graphics.drawString(this.state.bonusStats[7] + "", 154, 203, Graphics.TOP | Graphics.LEFT);
    if (this.state.hasBonus) {
      this.graphics.drawString("推荐武器加成", 15, 155, Graphics.TOP | Graphics.LEFT);

      this.graphics.drawString("" + this.state.bonusStats[6], 154, 155, Graphics.TOP | Graphics.LEFT);
    }

    drawOutlinedText("基地传送", this.centerX, this.screenHeight - 22, 11927318, 0, Graphics.BOTTOM | Graphics.HCENTER);
    drawButtons("ok", "");
  }

  public void drawSoundPrompt()
  {
    clearScreen();
    // Drops the three splash frames of sprite 0 once; later calls find frame 0 null and skip.
    // sprites[0] must already hold at least three elements.
    if (this.sprites[0][0] != null) {
      this.sprites[0][0] = null;
      this.sprites[0][1] = null;
      this.sprites[0][2] = null;
      freeMemory();
    }
    this.graphics.setColor(16379313);

    this.graphics.drawString("是否开启声音?", this.centerX, 90, Graphics.BOTTOM | Graphics.HCENTER);
    // The two answers sit in the left and right bottom corners, next to the soft keys.
    this.graphics.drawString("是", 0, this.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
    this.graphics.drawString("否", this.screenWidth, this.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
  }

  public void drawRestartPrompt() {
    int restartChoice = this.state.restartChoice;
    String str = "重新开始可是会清空所有存档的哦！";
    drawBackdrop(0, 0, 0);
    // Talk box, warning text and a yes/no choice driven by restartChoice.
    drawTalkBox(0, 20, 1, 0);
    drawMessageBox(110, 40, 120, 85, 0, str);
    drawFrame(34, 13, this.screenWidth, 196, Graphics.TOP | Graphics.RIGHT);
    drawRegionAt(34, 13, 1, 196, Graphics.TOP | Graphics.LEFT, 2);
    drawTwoChoice(201, restartChoice);
    drawButtons("ok", "cancel");
  }

  /**
   * Two views chosen by mapOverlay: 0 draws the city line map with nodes, names, legend and
   * mission markers; any other value draws the world grid of stage cells.
   */
  public void drawMap() {
    this.graphics.setColor(2494223);
    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    // Maps a node type to a drawIcon colour index 0 to 4; the same value is used as a sprite 1
    // frame for the blinking current node.
    int[] nodeIcons = { 4, 4, 0, 1, 3, 3, 3, 3, 3, 3, 4, 3, 3, 3 };
    if (this.state.mapOverlay == 0) {
      String[] placeNames = { "尖刀", "运输点", "监狱", "地铁", "停车场", "佣兵", "黑市拳", "工厂", "运输点", "黑帮" };

      // One (x, y) pair per place name, in the same order as placeNames.
      int[] placeNamePositions = { 3, 34, 71, 34, 35, 89, 109, 89, 156, 62, 211, 62, 12, 134, 77, 239, 146, 200, 206, 153 };

      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.graphics.setColor(7887938);
      // ItemTable.mapLines holds five ints per segment: x1, y1, x2, y2 and an orientation flag.
      // Flag 0 thickens the line downward to 3 px, and any other value thickens it rightward.
      for (int i = 0; i < ItemTable.mapLines.length / 5; i++) {
        if (ItemTable.mapLines[(4 + i * 5)] == 0) {
          this.graphics.drawLine(ItemTable.mapLines[(i * 5)], ItemTable.mapLines[(1 + i * 5)], ItemTable.mapLines[(2 + i * 5)], ItemTable.mapLines[(3 + i * 5)]);

          this.graphics.drawLine(ItemTable.mapLines[(i * 5)], ItemTable.mapLines[(1 + i * 5)] + 1, ItemTable.mapLines[(2 + i * 5)], ItemTable.mapLines[(3 + i * 5)] + 1);

          this.graphics.drawLine(ItemTable.mapLines[(i * 5)], ItemTable.mapLines[(1 + i * 5)] + 2, ItemTable.mapLines[(2 + i * 5)], ItemTable.mapLines[(3 + i * 5)] + 2);
        }
        else {
          this.graphics.drawLine(ItemTable.mapLines[(i * 5)], ItemTable.mapLines[(1 + i * 5)], ItemTable.mapLines[(2 + i * 5)], ItemTable.mapLines[(3 + i * 5)]);

          this.graphics.drawLine(ItemTable.mapLines[(i * 5)] + 1, ItemTable.mapLines[(1 + i * 5)], ItemTable.mapLines[(2 + i * 5)] + 1, ItemTable.mapLines[(3 + i * 5)]);

          this.graphics.drawLine(ItemTable.mapLines[(i * 5)] + 2, ItemTable.mapLines[(1 + i * 5)], ItemTable.mapLines[(2 + i * 5)] + 2, ItemTable.mapLines[(3 + i * 5)]);
        }

      }

      // GameData.mapNodes holds four ints per node: stage id, x, y and type. Icons are drawn 4 px
      // left and 3 px up of the point.
      for (int i = 0; i < GameData.mapNodes.length / 4; i++) {
        drawIcon(GameData.mapNodes[(1 + i * 4)] - 4, GameData.mapNodes[(2 + i * 4)] - 3, nodeIcons[GameData.mapNodes[(3 + i * 4)]]);
      }

      this.graphics.setColor(12758660);
      for (int i = 0; i < placeNames.length; i++) {
        this.graphics.drawString(placeNames[i], placeNamePositions[(i * 2)], placeNamePositions[(i * 2 + 1)], Graphics.TOP | Graphics.LEFT);
      }

      drawIcon(7, 270, 4);
      this.graphics.setColor(12758656);
      this.graphics.drawString("街道", 15, 263, Graphics.TOP | Graphics.LEFT);

      drawIcon(7, 290, 3);
      this.graphics.setColor(12758656);
      this.graphics.drawString("副本入口", 15, 283, Graphics.TOP | Graphics.LEFT);

      drawIcon(87, 270, 1);
      this.graphics.setColor(12758656);
      this.graphics.drawString("地铁", 102, 263, Graphics.TOP | Graphics.LEFT);

      drawIcon(87, 290, 0);
      this.graphics.setColor(12758656);
      this.graphics.drawString("运输点", 102, 283, Graphics.TOP | Graphics.LEFT);
      for (int i = 0; i < GameData.mapNodes.length / 4; i++) {
        // The node whose stage id equals stageIndex blinks, shown while tickCounter % 10 is 0 to
        // 4.
        if ((GameData.mapNodes[(i * 4)] == this.state.stageIndex) && (this.state.tickCounter % 10 < 5)) {
          drawFrame(1, nodeIcons[GameData.mapNodes[(3 + i * 4)]], GameData.mapNodes[(1 + i * 4)] - 4, GameData.mapNodes[(2 + i * 4)] - 4, Graphics.TOP | Graphics.LEFT);
        }
      }

      // Mission target markers: the mission's target id is the entry at currentRoom * 2 of
      // roomStages, and targetPoints holds four ints per point (id, x, y, ?).
      if (this.state.currentRoom != -1) {
        for (int i = 0; i < GameData.targetIds.length; i++) {
          if (this.state.roomStages[(this.state.currentRoom * 2)] == GameData.targetIds[i])
            for (int j = 0; j < GameData.targetPoints.length / 4; j++)
              if (GameData.targetPoints[(j * 4)] == GameData.targetIds[i])
                drawFrame(23, 30 + this.state.tickCounter / 3 % 4, GameData.targetPoints[(j * 4 + 1)], GameData.targetPoints[(j * 4 + 2)], Graphics.BOTTOM | Graphics.HCENTER);
        }
      }
    }
    else {
      // Grid view: each worldGrid row holds six cells of two ints, a stage id (negative for no
      // cell) and a link code. Cells are 29 px apart, rows start at y 16.
      drawBackdrop(0, 0, 0);
      this.graphics.setColor(1660594);
      // Links are outlined first, nodes are then drawn as black discs with outlined rings, and
      // fillGridLinks finally fills link interiors in black over the ring edges.
      drawGridLinks();
      this.graphics.setColor(0);
      for (int i = 0; i < GameData.worldGrid.length; i++)
        for (int j = 0; j < 6; j++)
          if (GameData.worldGrid[i][(j * 2)] >= 0) {
            this.graphics.fillArc(j * 29, 16 + i * 29, 15, 15, 0, 360);
          }
      this.graphics.setColor(1660594);
      for (int i = 0; i < GameData.worldGrid.length; i++) {
        for (int j = 0; j < 6; j++)
          if (GameData.worldGrid[i][(j * 2)] >= 0) {
            this.graphics.drawArc(j * 29, 16 + i * 29, 13, 13, 0, 360);
          }
      }

      this.graphics.setColor(0);
      fillGridLinks();
      this.graphics.setColor(9236778);
      for (int i = 0; i < GameData.worldGrid.length; i++) {
        for (int j = 0; j < 6; j++) {
          // Cells whose stage id appears in missionAreas[currentRoom] get a marker; a first entry
          // of -1 means the mission has no area.
          if ((this.state.currentRoom != -1) && (GameData.missionAreas[this.state.currentRoom][0] != -1)) {
            for (int k = 0; k < GameData.missionAreas[this.state.currentRoom].length; k++) if (GameData.worldGrid[i][(j * 2)] == GameData.missionAreas[this.state.currentRoom][k])
                drawFrame(1, 2, j * 29 + 7, 16 + i * 29 + 7, Graphics.VCENTER | Graphics.HCENTER);
          }
          if (GameData.worldGrid[i][(j * 2)] == this.state.stageIndex) {
            // Java's % keeps the sign, so (sceneTicks - 10) % 30 and (sceneTicks - 20) % 30 stay
            // negative until sceneTicks reaches 10 and 20, which also makes this condition true
            // for every tick below 20.
            if ((this.state.sceneTicks % 30 <= 5) || ((this.state.sceneTicks - 10) % 30 <= 5) || ((this.state.sceneTicks - 20) % 30 <= 5)) {
              this.graphics.fillRect(j * 29 + 6, 16 + i * 29 + 6, 3, 3);
            }
            this.graphics.setColor(8180773);
            // Three ripples a third of a cycle apart: each ring's size is its phase and its corner
            // moves up-left by half of that, so it stays centred on (j * 29 + 6, 16 + i * 29 + 6).
            // At sceneTicks 44 the rings are 14, 4 and 24 px wide.
            this.graphics.drawArc(j * 29 + 6 - this.state.sceneTicks % 30 / 2, 16 + i * 29 + 6 - this.state.sceneTicks % 30 / 2, this.state.sceneTicks % 30, this.state.sceneTicks % 30, 0, 360);

            this.graphics.setColor(10019153);
            this.graphics.drawArc(j * 29 + 6 - (this.state.sceneTicks - 10) % 30 / 2, 16 + i * 29 + 6 - (this.state.sceneTicks - 10) % 30 / 2, (this.state.sceneTicks - 10) % 30, (this.state.sceneTicks - 10) % 30, 0, 360);

            this.graphics.setColor(5482241);
            this.graphics.drawArc(j * 29 + 6 - (this.state.sceneTicks - 20) % 30 / 2, 16 + i * 29 + 6 - (this.state.sceneTicks - 20) % 30 / 2, (this.state.sceneTicks - 20) % 30, (this.state.sceneTicks - 20) % 30, 0, 360);
          }
        }
      }

      drawFrame(1, 2, 7, 24, Graphics.TOP | Graphics.LEFT);
      this.graphics.setColor(16777215);
      this.graphics.drawString("任务目标所在区域", 17, 21, Graphics.TOP | Graphics.LEFT);
      // From stage 61 on, an extra area marker is drawn at the fixed point (147, 77).
      if (this.state.stageIndex >= 61)
        drawFrame(1, 2, 147, 77, Graphics.TOP | Graphics.LEFT);
    }
    drawButtons("", "cancel");
  }

  /**
   * Link codes: 0 left, 1 up, 2 right, 3 down, 4 left and right, 5 up and down; other codes draw
   * nothing. Each bar spans one 29 px gap, 4 px thick, placed over the 5 px outlines that
   * drawGridLinks draws for the same codes.
   */
  public void fillGridLinks()
  {
    for (int i = 0; i < GameData.worldGrid.length; i++)
      for (int j = 0; j < 6; j++)
        switch (GameData.worldGrid[i][(j * 2 + 1)]) {
        case 0:
          this.graphics.fillRect(j * 29 - 29 + 6, 16 + i * 29 + 5 + 1, 29, 4);
          break;
        case 1:
          this.graphics.fillRect(j * 29 + 5 + 1, 16 + i * 29 - 29 + 6, 4, 29);
          break;
        case 2:
          this.graphics.fillRect(j * 29 + 10, 16 + i * 29 + 5 + 1, 29, 4);
          break;
        case 3:
          this.graphics.fillRect(j * 29 + 5 + 1, 16 + i * 29 + 10, 4, 29);
          break;
        case 4:
          this.graphics.fillRect(j * 29 - 29 + 5, 16 + i * 29 + 5 + 1, 29, 4);
          this.graphics.fillRect(j * 29 + 10, 16 + i * 29 + 5 + 1, 29, 4);
          break;
        case 5:
          this.graphics.fillRect(j * 29 + 5 + 1, 16 + i * 29 - 29 + 6, 4, 29);
          this.graphics.fillRect(j * 29 + 5 + 1, 16 + i * 29 + 10, 4, 29);
          break;
        default:
          break;
        }
  }

  /**
   * Outline pass using the same link codes as fillGridLinks. drawRect covers one pixel more than
   * its width and height, so a 5 px rectangle spans 6 px.
   */
  public void drawGridLinks()
  {
    for (int i = 0; i < GameData.worldGrid.length; i++)
      for (int j = 0; j < 6; j++)
        switch (GameData.worldGrid[i][(j * 2 + 1)]) {
        case 0:
          this.graphics.drawRect(j * 29 - 29 + 5, 16 + i * 29 + 5, 29, 5);
          break;
        case 1:
          this.graphics.drawRect(j * 29 + 5, 16 + i * 29 - 29 + 5, 5, 29);
          break;
        case 2:
          this.graphics.drawRect(j * 29 + 10, 16 + i * 29 + 5, 29, 5);
          break;
        case 3:
          this.graphics.drawRect(j * 29 + 5, 16 + i * 29 + 10, 5, 29);
          break;
        case 4:
          this.graphics.drawRect(j * 29 - 29 + 5, 16 + i * 29 + 5, 29, 5);
          this.graphics.drawRect(j * 29 + 10, 16 + i * 29 + 5, 29, 5);
          break;
        case 5:
          this.graphics.drawRect(j * 29 + 5, 16 + i * 29 - 29 + 5, 5, 29);
          this.graphics.drawRect(j * 29 + 5, 16 + i * 29 + 10, 5, 29);
          break;
        default:
          break;
        }
  }

  /**
   * Loads logo sheet 11 if drawGame released it, then draws either the finished logo with a
   * blinking prompt or one step of the logo animation.
   */
  public void drawTitle()
  {
    if (this.sprites[11] == null) {
      loadSprite(11);
    }
    clearScreen();

    this.graphics.setColor(16578796);
    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    if (!this.state.logoAnimating) {
      // Resting positions of the six logo pieces; drawLogoAnimation redraws finished pieces at
      // these same points.
      this.graphics.drawImage(this.sprites[11][0], 22, 15, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawImage(this.sprites[11][1], 121, 143, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawImage(this.sprites[11][2], 121, 15, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawImage(this.sprites[11][3], 182, 15, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawImage(this.sprites[11][4], 182, 101, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawImage(this.sprites[11][5], 28, 223, Graphics.TOP | Graphics.LEFT);

      // The prompt colour switches every 2 ticks between two values, one of them 0.
      this.graphics.setColor(this.state.sceneTicks / 2 % 2 == 0 ? 16775065 : 0);
      this.graphics.drawString("按5键进入", this.centerX, 127, Graphics.TOP | Graphics.HCENTER);
    }
    else drawLogoAnimation();
  }

  public void drawContact() {
    drawBackdrop(0, 0, 0);
    String[] contactLines = { "内容提供：", "样例科技", "客服电话：", "4000000000", "010-00000000" };
    drawPanel(0, 20, 9, " ", 0, 0, 0, 0);
    this.graphics.setColor(0);
    for (int i = 0; i < contactLines.length; i++) {
      drawOutlinedText(contactLines[i], 10, 50 + i * 25, 9691391, 0, Graphics.TOP | Graphics.LEFT);
    }
    drawButtons("", "cancel");
  }

  /**
   * Volume slider: each step is 20 px on a 160 px track from x 42, so volume 8 fills it. Volume 3
   * puts the marker at x 102 with 60 px filled.
   */
  public void drawVolume() {
    drawBackdrop(0, 0, 0);
    drawTalkBox(0, 20, 2, 0);
    drawMessageBox(110, 40, 120, 80, 0, "左右可以设置音量大小.|当前音量：" + this.state.volume);
    drawFrame(34, 22, 42 + this.state.volume * 20, 230, Graphics.BOTTOM | Graphics.HCENTER);
    drawFrame(34, 23, 42 + this.state.volume * 20, 236, Graphics.TOP | Graphics.HCENTER);
    this.graphics.setColor(14194688);
    this.graphics.fillRect(41, 229, 162, 6);
    this.graphics.setColor(0);
    this.graphics.fillRect(42, 230, 160, 4);
    this.graphics.setColor(14194688);
    this.graphics.drawLine(42 + this.state.volume * 20, 230, 42 + this.state.volume * 20, 236);
    this.graphics.setColor(14448422);
    this.graphics.fillRect(42, 230, this.state.volume * 20, 4);
    drawButtons("", "cancel");
  }

  /**
   * Text column of the status tab. It sets no colour, so drawInfo calls it several times with
   * shifted offsets and colours to outline the text. Ammo for guns 1, 6 and 7 follows the same
   * count-or-glyphs rule as the HUD.
   */
  public void drawStatusPanel(int xOffset, int yOffset)
  {
    // All rows sit 15 px below the given offset.
    yOffset += 15;

    int x0 = xOffset + 8;
    int y0 = yOffset;

    this.graphics.drawString("生命值:" + this.state.player.hitPoints + "/" + this.state.player.maxHitPoints, x0 + 8, y0 + 86, Graphics.BOTTOM | Graphics.LEFT);

    this.graphics.drawString("金钱:" + this.state.gold, x0 + 8, y0 + 120, Graphics.BOTTOM | Graphics.LEFT);

    this.graphics.drawString("主武器:", x0 + 8, y0 + 161, Graphics.BOTTOM | Graphics.LEFT);
    if (this.state.player.unitType == 1) {
      if ((this.state.stageIndex < 61) && (this.state.bestTimes[1] != this.state.colorPalette[1]) && (this.state.bestTimes[8] != this.state.colorPalette[8])) {
        this.graphics.drawString(this.state.ammoForm1 + "/" + this.state.ammoMaxForm1, x0 + 130, y0 + 161, Graphics.BOTTOM | Graphics.LEFT);
      }
      else {
        for (int i = 0; i < this.infiniteAmmoGlyphs.length; i++)
          drawFrame(35, this.infiniteAmmoGlyphs[i], x0 + 130 + 10 * i, y0 + 161, Graphics.BOTTOM | Graphics.LEFT);
      }
    }
    else if (this.state.player.unitType == 6) {
      if ((this.state.stageIndex < 61) && (this.state.bestTimes[1] != this.state.colorPalette[1]) && (this.state.bestTimes[8] != this.state.colorPalette[8])) {
        this.graphics.drawString(this.state.ammoForm6 + "/" + this.state.ammoMaxForm6, x0 + 130, y0 + 161, Graphics.BOTTOM | Graphics.LEFT);
      }
      else {
        for (int i = 0; i < this.infiniteAmmoGlyphs.length; i++)
          drawFrame(35, this.infiniteAmmoGlyphs[i], x0 + 130 + 10 * i, y0 + 161, Graphics.BOTTOM | Graphics.LEFT);
      }
    } else if (this.state.player.unitType == 7) {
      if ((this.state.stageIndex < 61) && (this.state.bestTimes[1] != this.state.colorPalette[1]) && (this.state.bestTimes[8] != this.state.colorPalette[8])) {
        this.graphics.drawString(this.state.ammoForm7 + "/" + this.state.ammoMaxForm7, x0 + 130, y0 + 161, Graphics.BOTTOM | Graphics.LEFT);
      }
      else {
        for (int i = 0; i < this.infiniteAmmoGlyphs.length; i++)
          drawFrame(35, this.infiniteAmmoGlyphs[i], x0 + 130 + 10 * i, y0 + 161, Graphics.BOTTOM | Graphics.LEFT);
      }
    }

    this.graphics.drawString("副武器:", x0 + 8, y0 + 191, Graphics.BOTTOM | Graphics.LEFT);
    // The alternate weapon row uses the same rule 30 px lower.
    if (this.state.player.altKind == 1) {
      if ((this.state.stageIndex < 61) && (this.state.bestTimes[1] != this.state.colorPalette[1]) && (this.state.bestTimes[8] != this.state.colorPalette[8])) {
        this.graphics.drawString(this.state.ammoForm1 + "/" + this.state.ammoMaxForm1, x0 + 130, y0 + 192, Graphics.BOTTOM | Graphics.LEFT);
      }
      else {
        for (int i = 0; i < this.infiniteAmmoGlyphs.length; i++)
          drawFrame(35, this.infiniteAmmoGlyphs[i], x0 + 130 + 10 * i, y0 + 192, Graphics.BOTTOM | Graphics.LEFT);
      }
    }
    else if (this.state.player.altKind == 6) {
      if ((this.state.stageIndex < 61) && (this.state.bestTimes[1] != this.state.colorPalette[1]) && (this.state.bestTimes[8] != this.state.colorPalette[8])) {
        this.graphics.drawString(this.state.ammoForm6 + "/" + this.state.ammoMaxForm6, x0 + 130, y0 + 192, Graphics.BOTTOM | Graphics.LEFT);
      }
      else {
        for (int i = 0; i < this.infiniteAmmoGlyphs.length; i++)
          drawFrame(35, this.infiniteAmmoGlyphs[i], x0 + 130 + 10 * i, y0 + 192, Graphics.BOTTOM | Graphics.LEFT);
      }
    }
    else if (this.state.player.altKind == 7) {
      if ((this.state.stageIndex < 61) && (this.state.bestTimes[1] != this.state.colorPalette[1]) && (this.state.bestTimes[8] != this.state.colorPalette[8])) {
        this.graphics.drawString(this.state.ammoForm7 + "/" + this.state.ammoMaxForm7, x0 + 130, y0 + 192, Graphics.BOTTOM | Graphics.LEFT);
      }
      else {
        for (int i = 0; i < this.infiniteAmmoGlyphs.length; i++)
          drawFrame(35, this.infiniteAmmoGlyphs[i], x0 + 130 + 10 * i, y0 + 192, Graphics.BOTTOM | Graphics.LEFT);
      }
    }
  }

  /**
   * Info screen: tab 0 shows status, tab 1 skill levels, tab 2 the current mission or an abandon
   * prompt during an arena fight. The tab strip is drawn over the content afterwards.
   */
  public void drawInfo()
  {
    drawBackdrop(0, 0, 0);
    drawPanel(0, 20, 9, this.separator[0], 0, 0, 0, 0);
    this.graphics.setColor(0);
    switch (this.state.infoTab) {
    case 0: {
      drawFrame(36, 17, 55, 70, Graphics.TOP | Graphics.LEFT);
      // Four black copies shifted 1 px each way, then the coloured copy at (42, 42), give the
      // status text an outline.
      drawStatusPanel(43, 42);
      drawStatusPanel(42, 43);
      drawStatusPanel(41, 42);
      drawStatusPanel(42, 41);
      this.graphics.setColor(11927318);
      drawStatusPanel(42, 42);

      int[] weaponIcons = { 10, 16, 14, 15, 22, 23, 17, 21, 18 };

      drawFrame(37, 9, 120, 192, Graphics.TOP | Graphics.LEFT);
      drawFrame(37, weaponIcons[this.state.player.unitType], 141, 205, Graphics.VCENTER | Graphics.HCENTER);
      drawFrame(37, 9, 120, 222, Graphics.TOP | Graphics.LEFT);
      drawFrame(37, weaponIcons[this.state.player.altKind], 141, 235, Graphics.VCENTER | Graphics.HCENTER);

      break;
    }
    case 1: {
      byte[] skillIcons = { 24, 10, 16, 14, 15, 22, 23, 19, 17, 21 };

      // Skills 3 and 6 are not listed.
      int[] skillRows = { 0, 1, 2, 4, 5, 7, 8 };
      // Rows scroll by columnScrollY inside this clip, which is reset at the end of the tab.
      this.graphics.setClip(9, 60, 222, 231);
      for (int i = 0; i < skillRows.length; i++) {
        drawFrame(37, 9, 20, 62 + i * 29 + this.state.columnScrollY, Graphics.TOP | Graphics.LEFT);
        drawFrame(37, skillIcons[skillRows[i]], 41, 75 + i * 29 + this.state.columnScrollY, Graphics.VCENTER | Graphics.HCENTER);
        drawFrame(37, 34, 187, 63 + i * 29 + this.state.columnScrollY, Graphics.TOP | Graphics.RIGHT);
        drawRegionAt(37, 34, 70, 63 + i * 29 + this.state.columnScrollY, Graphics.TOP | Graphics.LEFT, 2);
        // skillLevels holds two ints per skill, the level at 2n and the experience at 2n + 1;
        // GameData.skillExp holds 20 thresholds per skill.
        int curExp = this.state.skillLevels[(2 * skillRows[i] + 1)];
        int level = this.state.skillLevels[(2 * skillRows[i])];
        int levelExp;
        if (level < 19)
          levelExp = GameData.skillExp[(skillRows[i] * 20 + this.state.skillLevels[(2 * skillRows[i])] + 1)];
        else {
          // From level 19 the bar is forced full by using 1 of 1.
          levelExp = 1; curExp = 1;
        }
        // 118 * exp / need, capped at 116: 30 of 60 gives 59 px, and any experience at or above
        // the threshold fills the bar.
        int barLen = 118 * curExp / levelExp;

        fillRect(71, 64 + i * 29 + this.state.columnScrollY, barLen > 116 ? 116 : barLen, 20, 9817162);
        this.graphics.setColor(0);
        // Four black copies around (200, 64) and a coloured copy on top outline the 1-based level.
        this.graphics.drawString(this.state.skillLevels[(skillRows[i] * 2)] + 1 + "级", 201, 64 + i * 29 + this.state.columnScrollY, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString(this.state.skillLevels[(skillRows[i] * 2)] + 1 + "级", 200, 65 + i * 29 + this.state.columnScrollY, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString(this.state.skillLevels[(skillRows[i] * 2)] + 1 + "级", 200, 63 + i * 29 + this.state.columnScrollY, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString(this.state.skillLevels[(skillRows[i] * 2)] + 1 + "级", 199, 64 + i * 29 + this.state.columnScrollY, Graphics.TOP | Graphics.LEFT);
        this.graphics.setColor(11927318);
        this.graphics.drawString(this.state.skillLevels[(skillRows[i] * 2)] + 1 + "级", 200, 64 + i * 29 + this.state.columnScrollY, Graphics.TOP | Graphics.LEFT);

        this.graphics.setColor(16777215);
        if (level < 19) {
          // Experience above the threshold is shown as the threshold, so 75 of 60 reads "60/60".
          if (curExp > levelExp)
            this.graphics.drawString(levelExp + "/" + levelExp, 80, 64 + i * 29 + this.state.columnScrollY, Graphics.TOP | Graphics.LEFT);
          else {
            this.graphics.drawString(curExp + "/" + levelExp, 80, 64 + i * 29 + this.state.columnScrollY, Graphics.TOP | Graphics.LEFT);
          }
        }
        else drawFrame(35, 20, 65, 64 + i * 29 + this.state.columnScrollY, Graphics.TOP | Graphics.LEFT);
      }
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      break;
    }
    case 2:
      if (!this.state.inArenaFight) {
        if (this.state.currentRoom < 0) {
          drawOutlinedText("没有任务委托!", this.centerX, this.centerY, 11927318, 0, Graphics.BOTTOM | Graphics.HCENTER);
          break;
        }
        // offset is currentRoom * 3 for GameData.missionTexts. roomScripts and missionRewards are
        // indexed by offset / 3, with four reward values per mission.
        int offset = this.state.currentRoom * 3;
        String[] weaponNames = { "徒手", "手枪", "酒瓶", "匕首", "水管", "消防斧", "散弹枪", "冲锋枪" };
        // roomScripts[m][0] equal to 2 marks a recommended weapon, whose name index is
        // roomScripts[m][2].
        if (this.state.roomScripts[(offset / 3)][0] == 2) {
          this.graphics.setColor(16711680);

          this.graphics.drawString("推荐使用" + weaponNames[this.state.roomScripts[(offset / 3)][2]] + "消灭敌人！", 3, 125, Graphics.BOTTOM | Graphics.LEFT);
        }

        drawOutlinedText("任务目标:", 3, 85, 11927318, 0, Graphics.BOTTOM | Graphics.LEFT);
        drawOutlinedText(GameData.missionTexts[(offset + 2)], 3, 105, 11927318, 0, Graphics.BOTTOM | Graphics.LEFT);

        drawOutlinedText("任务奖励：", 3, 147, 11927318, 0, Graphics.BOTTOM | Graphics.LEFT);
        // Money shown is the base reward times difficultyRates[missionDifficulty] / 100; a base of
        // 2000 at a rate of 150 shows 3000.
        drawOutlinedText("金钱+" + GameData.missionRewards[(offset / 3 * 4 + 3)] * GameData.difficultyRates[this.state.missionDifficulty] / 100, 3, 169, 11927318, 0, Graphics.BOTTOM | Graphics.LEFT);
        break;
      }
      // During an arena fight tab 2 asks whether to abandon the fight instead of showing a
      // mission.
      drawOutlinedText("是否放弃当前战斗?", this.centerX, this.centerY, 11927318, 0, Graphics.BOTTOM | Graphics.HCENTER);
      drawFrame(35, 43, 4, this.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
      break;
    default:
      break;
    }

    // Restores the full clip that tab 1 narrowed.
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    // Tab strip with icons, highlighted on infoTab.
    drawOptionList(22, 20, 61, GameData.infoTabs.length, GameData.infoTabs, false, this.state.infoTab, this.infoTabIcons);

    if ((this.state.infoTab == 2) && (this.state.currentRoom >= 0)) {
      drawFrame(35, 43, 4, this.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
    }

    this.graphics.setColor(16777215);
    // Only tab 3 shows the ok button.
    if (this.state.infoTab != 3)
      drawButtons("", "cancel");
    else
      drawButtons("ok", "cancel");
  }

  /**
   * The upgrade cost here is indexed as gridCursor * 20 + level + 1, twenty entries per skill.
   * drawUpgrade indexes upgradeCosts with 20 per skill.
   */
  public void drawLevelInfo(int xOffset, int yOffset)
  {
    String str = "";
    int curExp = this.state.skillLevels[(this.state.gridCursor * 2 + 1)];
    int levelExp = GameData.skillExp[this.state.gridCursor * 20 + this.state.skillLevels[(this.state.gridCursor * 2)] + 1];
    // Experience is shown capped at the threshold, so 120 of 100 reads "100/100".
    if (curExp > levelExp)
      this.graphics.drawString(levelExp + "/" + levelExp, xOffset + 48, yOffset + 64, Graphics.TOP | Graphics.LEFT);
    else {
      this.graphics.drawString(curExp + "/" + levelExp, xOffset + 48, yOffset + 64, Graphics.TOP | Graphics.LEFT);
    }
    int level = this.state.skillLevels[(this.state.gridCursor * 2)];
    this.graphics.drawString("等级：", xOffset + 45, yOffset + 66, Graphics.BOTTOM | Graphics.RIGHT);
    this.graphics.drawString("熟练：", xOffset + 45, yOffset + 82, Graphics.BOTTOM | Graphics.RIGHT);
    // Only levels 0 to 3 show the next level and its cost. The next level is shown 1-based, as
    // level + 2.
    if (level < 4) {
      this.graphics.drawString("下一等级：" + (level + 2), xOffset + 10, yOffset + 90, Graphics.TOP | Graphics.LEFT);
      String[] strs = { "徒手", "手枪", "酒瓶", "匕首", "水管", "消防斧", "终结技" };
      str = "效果：增加" + strs[this.state.gridCursor] + "攻击力！";
      // Cursor 1 describes the gun's reload capacity instead of its attack.
      if (this.state.gridCursor == 1)
        str = "效果：增加" + strs[this.state.gridCursor] + "装填数！";
      this.graphics.drawString(str, xOffset + 10, yOffset + 110, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawString("花费：" + GameData.upgradeCosts[(this.state.gridCursor * 20 + level + 1)], xOffset + 10, yOffset + 130, Graphics.TOP | Graphics.LEFT);
    } else {
      this.graphics.drawString("可以进行专家强化！", xOffset + 10, yOffset + 90, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void drawLoadingText() {
    drawBackdrop(0, 0, 0);
    this.graphics.setColor(16777215);
    this.graphics.drawString("载入中...", this.centerX, this.centerY - 20, Graphics.TOP | Graphics.HCENTER);
  }

  public void noop(int paramInt1, int paramInt2)
  {
  }

  /**
   * Upgrade list of seven skills with a detail panel for the row under gridCursor and optional
   * warning boxes.
   */
  public void drawUpgrade() {
    drawBackdrop(0, 0, 0);

    String[] upgradeNames = { "生命升级", "徒手升级", "手枪升级", "酒瓶升级", "匕首升级", "铁管升级", "消防斧升级", "必杀升级", "散弹枪升级", "冲锋枪升级" };

    String[] upgradeEffects = { "提高生命上限", "提升拳头的攻击力", "提升手枪的攻击力和子弹数", "提升酒瓶的攻击力", "提升匕首的攻击力", "提升水管的攻击力", "提升消防斧的攻击力", "提高必杀的攻击力", "提升喷子的攻击力和子弹数", "提升冲锋枪的攻击力和装填数" };

    int[] skillRows = { 0, 1, 2, 4, 5, 7, 8 };

    // gridCursor is the list row; skillRows maps it to the skill index used by skillLevels,
    // upgradeCosts and the name and effect tables.
    drawMenuList(0, 22 - this.state.listScrollY, skillRows.length, this.state.gridCursor, upgradeNames, 22, 0, -1, 22, 0, 3);

    drawPanel(0, 201, 1, "|", 0, 0, 0, 0);

    // Levels 0 to 19 show details; 20 or more shows only the maximum-level line.
    if (this.state.skillLevels[(skillRows[this.state.gridCursor] * 2)] < 20) {
      this.graphics.setColor(3942936);
      this.graphics.drawString("当前等级:" + (this.state.skillLevels[(skillRows[this.state.gridCursor] * 2)] + 1), 3, 208, Graphics.TOP | Graphics.LEFT);

      this.graphics.drawString("持有金钱:", 110, 212, Graphics.TOP | Graphics.LEFT);
      drawNumber(this.state.gold, 183, 215, Graphics.TOP | Graphics.LEFT, 0);

      // The cost index is skill * 20 + level + 1, so skill 2 at level 0 reads entry 41.
      this.graphics.drawString("升级金钱:" + GameData.upgradeCosts[(this.state.skillLevels[(skillRows[this.state.gridCursor] * 2)] + skillRows[this.state.gridCursor] * 20 + 1)], 3, 230, Graphics.TOP | Graphics.LEFT);

      this.graphics.drawString("升级效果:", 3, 252, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawString(upgradeEffects[skillRows[this.state.gridCursor]], 3, 274, Graphics.TOP | Graphics.LEFT);
    }
    else {
      this.graphics.setColor(3942936);
      this.graphics.drawString("当前等级:已达到最高级", 3, 230, Graphics.TOP | Graphics.LEFT);
    }
    // noticeCode 1 shows the money warning, 2 the proficiency warning.
    if (this.state.noticeCode == 1) {
      drawTalkBox(0, 22, 2, 0);
      drawMessageBox(100, 40, 120, 77, 0, "金钱不足,你可以去做些任务");
      drawButtons("ok", "cancel");
    } else if (this.state.noticeCode == 2) {
      drawTalkBox(0, 22, 2, 0);
      drawMessageBox(100, 40, 120, 77, 0, "熟练度不够,要多努力啊!");
    }

    drawButtons("", "cancel");
  }

  public void drawMissions() {
    drawBackdrop(0, 0, 0);
    this.graphics.setColor(16711680);
    drawFrame(36, 15, 2, 2, Graphics.TOP | Graphics.LEFT);

    // missionBase is the GameData.missionTexts base index (a multiple of 3) of the selected mission,
    // so missionBase / 3 is the mission number used by missionStatus and roomScripts.
    short missionBase = GameData.missionTable[this.state.shownBoardPage][this.state.cursorCol];
    if (!this.state.missionDetailOpen) {
      // The list is drawn from boardPage, while missionBase is read from shownBoardPage.
      drawMenuList(0, 75 - this.state.columnScrollY, GameData.missionTable[this.state.boardPage].length, this.state.cursorCol, GameData.missionTexts, 75, 0, -1, 75, 1, 1);
      this.graphics.setColor(0);
      String str = "按5键查看详情。";

      // missionStatus: 0 not open, 1 available, 2 in progress, 3 done, 4 needs a condition.
      switch (this.state.missionStatus[(missionBase / 3)]) {
      case 0:
        str = "任务尚未开启。";
        break;
      case 1:
        str = "上下键切换任务！";
        break;
      case 2:
        str = "任务正在进行中。";
        break;
      case 3:
        str = "任务已完成。";
        break;
      case 4:
        str = "需要特定条件开启。";
        break;
      default:
        break;
      }

      drawNoteBox(67, 2, 172, 48, str);
      if (this.state.missionStatus[(missionBase / 3)] == 1) {
        this.graphics.drawString("左右键切换任务区域！", 72, 24, Graphics.TOP | Graphics.LEFT);
      }
      // The right arrow shows while boardPage is below 6 and the left while it is above 0, so
      // pages 0 to 6 can be browsed; the page number is drawn 1-based.
      drawScrollArrows(this.centerX - 70, this.centerX + 70, 57, 4, this.state.boardPage < 6, this.state.boardPage > 0);
      drawFrame(37, 29, 3, 57, Graphics.TOP | Graphics.LEFT);
      drawNumber(this.state.boardPage + 1, 20, 57, Graphics.TOP | Graphics.LEFT, 0);
    }

    String[] weaponNames = { "徒手", "手枪", "酒瓶", "匕首", "水管", "消防斧", "散弹枪", "冲锋枪" };
    if (this.state.missionDetailOpen) {
      this.graphics.setColor(0);
      drawPanel(0, 0, 5, "任务简介:" + GameData.missionTexts[(missionBase + 1)], 1, 0, 0, 0);
      if (this.state.roomScripts[(missionBase / 3)][0] == 2) {
        this.graphics.setColor(16711680);
        // roomScripts[m][3] equal to 10 adds the unlimited-ammo note to the recommendation;
        // roomScripts[m][0] equal to 10 alone shows only that note.
        if (this.state.roomScripts[(missionBase / 3)][3] == 10) {
          this.graphics.drawString("推荐使用" + weaponNames[this.state.roomScripts[(missionBase / 3)][2]] + "并弹药无限", 3, 140, Graphics.BOTTOM | Graphics.LEFT);
        } else
          this.graphics.drawString("推荐使用" + weaponNames[this.state.roomScripts[(missionBase / 3)][2]], 3, 140, Graphics.BOTTOM | Graphics.LEFT);
      }
      else if (this.state.roomScripts[(missionBase / 3)][0] == 10) {
        this.graphics.drawString("注意：弹药无限", 3, 140, Graphics.BOTTOM | Graphics.LEFT);
      }
      drawPanel(0, 147, 4, this.separator[0], 0, 0, 0, 8);
      this.graphics.drawString("目标:" + GameData.missionTexts[(missionBase + 2)], 3, 151, Graphics.TOP | Graphics.LEFT);

      this.graphics.drawString("任务奖励：", 3, 173, Graphics.TOP | Graphics.LEFT);
      // Both rewards scale by difficultyRates[chosenDifficulty] / 100.
      this.graphics.drawString("声望+" + GameData.missionRewards[(missionBase / 3 * 4 + 2)] * GameData.difficultyRates[this.state.chosenDifficulty] / 100, 3, 195, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawString("金钱+" + GameData.missionRewards[(missionBase / 3 * 4 + 3)] * GameData.difficultyRates[this.state.chosenDifficulty] / 100, this.centerX, 195, Graphics.TOP | Graphics.LEFT);

      // The deposit is 10% of the money reward in integer steps: 1000 gives 1100 - 1000 = 100, and
      // 1005 gives 1105 - 1005 = 100. It is multiplied by difficulty + 1, so difficulty 2 asks
      // 300; board page 0 asks nothing.
      int deposit = GameData.missionRewards[(missionBase / 3 * 4 + 3)] * 110 / 100 - GameData.missionRewards[(missionBase / 3 * 4 + 3)];
      this.graphics.setColor(16711680);
      if (this.state.shownBoardPage > 0)
        this.graphics.drawString("保证金：" + deposit * (this.state.chosenDifficulty + 1), 3, 217, Graphics.TOP | Graphics.LEFT);
      else
        this.graphics.drawString("保证金：0", 3, 217, Graphics.TOP | Graphics.LEFT);
      // Difficulty choice among the three classes, highlighted on chosenDifficulty.
      drawOptionList(22, 239, 61, 3, this.classNames, false, this.state.chosenDifficulty, this.classIcons);
      if (this.state.noticeCode == 1) {
        drawBackdrop(0, 0, 0);
        drawTalkBox(0, 20, 1, 0);
        drawMessageBox(100, 40, 120, 85, 0, "保证金不足,请选择一星任务");
      }
      drawButtons("ok", "cancel");
    }
    this.graphics.setColor(16379313);
    if (!this.state.missionDetailOpen) {
      this.graphics.drawString("按5键查看详情。", this.centerX, this.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
      if ((!this.state.drawn) && (!this.state.missionDetailOpen)) {
        drawButtons("", "cancel");
      }
    }
  }

  /**
   * Shop screen in three pages: 0 greets with two options, 1 lists items with a description and an
   * HP and gold panel, 2 reports too little money. The tip overlay can cover any page.
   */
  public void drawRestaurant()
  {
    drawBackdrop(0, 0, 0);
    if (this.state.shopPage == 0) {
      drawTalkBox(0, 20, 1, 0);
      drawMessageBox(100, 40, 120, 77, 0, "欢迎光临，有什么需要吗？");
      drawFrame(35, 42, 150, 160, Graphics.TOP | Graphics.LEFT);
      drawFrame(35, 61, 150, 180, Graphics.TOP | Graphics.LEFT);
      // The cursor arrow sits at 160 + choiceIndex * 20, beside the two option frames at y 160 and
      // 180.
      drawFrame(37, 32, 130, 160 + this.state.choiceIndex * 20, Graphics.TOP | Graphics.LEFT);
    } else if (this.state.shopPage == 1) {
      int[] indices = { 1, 3, 5, 7, 9 };
      String[] itemNames = { "咖啡", "葡萄酒", "牛肉汉堡", "牛排套餐", "海鲜套餐" };
      drawMenuList(0, 18 - this.state.listScrollY, 5, this.state.shopCursor, itemNames, 18, 0, 0, 18, 0, 0);

      // Descriptions sit at odd slots, so cursor 2 reads descriptions[0][5].
      drawPanel(0, 198, 1, ItemTable.descriptions[0][indices[this.state.shopCursor]], 0, 0, 0, 0);
      drawHpMoneyPanel(30, 270);
    }
    else if (this.state.shopPage == 2) {
      drawTalkBox(0, 20, 1, 0);
      drawMessageBox(100, 40, 120, 77, 0, "钱不够吗？你可以去杀几个人！");
      drawFrame(35, 41, 145, 170, Graphics.TOP | Graphics.LEFT);
      drawFrame(37, 32, 125, 170, Graphics.TOP | Graphics.LEFT);
    }
    // The tip appears only while choiceIndex is 1 and tipShown is set.
    if ((this.state.choiceIndex == 1) && (this.state.tipShown)) {
      drawTip();
    }
    drawButtons("ok", "cancel");
  }

  public void drawWeaponShop() {
    drawBackdrop(0, 0, 0);
    if (this.state.shopPage == 0) {
      drawTalkBox(0, 20, 1, 0);
      drawMessageBox(100, 40, 120, 77, 0, "欢迎光临这里是武器商店，有什么需要吗");
      drawFrame(35, 42, 150, 160, Graphics.TOP | Graphics.LEFT);
      drawFrame(35, 61, 150, 180, Graphics.TOP | Graphics.LEFT);
      drawFrame(37, 32, 130, 160 + this.state.choiceIndex * 20, Graphics.TOP | Graphics.LEFT);
    } else if (this.state.shopPage == 1) {
      int[] indices = { 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21 };
      // Two-step lookup: the list row picks an item number through indices2, which skips item 4,
      // and the item picks a description slot 2n + 1 through indices. Row 3 gives item 5 and slot
      // 11.
      int[] indices2 = { 1, 2, 3, 5, 6, 7, 8 };
      String[] itemNames = { "匕首", "铁制水管", "太刀", "手枪", "子弹", "散弹枪", "散弹" };

      drawMenuList(0, 18 - this.state.listScrollY, indices2.length, this.state.shopCursor, itemNames, 18, 0, 1, 18, 0, 0);
      drawPanel(0, 196, 0, ItemTable.descriptions[1][indices[indices2[this.state.shopCursor]]], 0, 0, 0, 0);
      drawHpMoneyPanel(30, 270);

      // The alternate weapon's ammo is shown only when it counts under the HUD's rule; otherwise
      // the four unlimited glyphs are shown.
      if ((this.state.stageIndex < 61) && (this.state.bestTimes[1] != this.state.colorPalette[1]) && (this.state.bestTimes[8] != this.state.colorPalette[8])) {
        if (this.state.player.altKind == 1) {
          this.graphics.drawString("当前子弹:" + this.state.ammoForm1 + "/" + this.state.ammoMaxForm1, this.centerX, 268, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (this.state.player.altKind == 6) {
          this.graphics.drawString("当前子弹:" + this.state.ammoForm6 + "/" + this.state.ammoMaxForm6, this.centerX, 268, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else if (this.state.player.altKind == 7) {
          this.graphics.drawString("当前子弹:" + this.state.ammoForm7 + "/" + this.state.ammoMaxForm7, this.centerX, 268, Graphics.BOTTOM | Graphics.HCENTER);
        }
      }
      else for (int i = 0; i < this.infiniteAmmoGlyphs.length; i++)
          drawFrame(35, this.infiniteAmmoGlyphs[i], this.centerX + 10 * i, 268, Graphics.BOTTOM | Graphics.HCENTER);
    }
    else if (this.state.shopPage == 2) {
      drawTalkBox(0, 20, 1, 0);
      drawMessageBox(100, 40, 120, 77, 0, "钱不够吗？你可以去杀几个人！");
      drawFrame(35, 41, 145, 170, Graphics.TOP | Graphics.LEFT);
      drawFrame(37, 32, 125, 170, Graphics.TOP | Graphics.LEFT);
    }
    if ((this.state.choiceIndex == 1) && (this.state.tipShown)) {
      drawTip();
    }
    drawButtons("ok", "cancel");
  }

  /**
   * Draws props in three passes. Layer 0 is behind actors, layer 1 is the middle layer, and layer 2
   * is on top. Layer 2 ignores the camera offset, so those props are placed in screen coordinates.
   */
  public void drawProps(int offsetX, int offsetY, int layer)
  {
    // Nothing is drawn until GameState has created its cyclers.
    if (this.state.cyclers == null) {
      return;
    }
    if (layer == 0) {
      for (int i = 0; i < this.state.cyclers.length; i++) {
        if ((!this.state.cyclers[i].ended) && (this.state.cyclers[i].backLayer)) {
          // propSeqs[type][frameIndex][0] picks the part group that drawPropFrame draws; ended
          // cyclers are skipped in every layer.
          drawPropFrame(GameData.propSeqs[this.state.cyclers[i].propType][this.state.cyclers[i].frameIndex][0], this.state.cyclers[i].x + offsetX, this.state.cyclers[i].y + offsetY, 0);
        }
      }
    }

    if (layer == 1) {
      for (int i = 0; i < this.state.cyclers.length; i++) {
        if ((!this.state.cyclers[i].ended) && (!this.state.cyclers[i].screenLayer) && (!this.state.cyclers[i].backLayer)) {
          drawPropFrame(GameData.propSeqs[this.state.cyclers[i].propType][this.state.cyclers[i].frameIndex][0], this.state.cyclers[i].x + offsetX, this.state.cyclers[i].y + offsetY, 0);
        }
      }
    }

    if (layer == 2) {
      for (int i = 0; i < this.state.cyclers.length; i++) {
        if ((!this.state.cyclers[i].ended) && (this.state.cyclers[i].screenLayer)) {
          drawPropFrame(GameData.propSeqs[this.state.cyclers[i].propType][this.state.cyclers[i].frameIndex][0], this.state.cyclers[i].x, this.state.cyclers[i].y, 0);
        }
      }
    }
  }

  public void drawClub()
  {
    drawBackdrop(0, 0, 0);

    if (this.state.shopPage == 0) {
      drawTalkBox(0, 20, 1, 0);
      drawMessageBox(100, 40, 120, 77, 0, "好久不见啊，请进吧");
      drawFrame(35, 42, 150, 160, Graphics.TOP | Graphics.LEFT);
      drawFrame(35, 61, 150, 180, Graphics.TOP | Graphics.LEFT);
      drawFrame(37, 32, 130, 160 + this.state.choiceIndex * 20, Graphics.TOP | Graphics.LEFT);
    } else if (this.state.shopPage == 1) {
      int[] indices = { 1, 3, 5 };
      String[] hostessNames = { "希娜", "安娜", "尼娜" };

      drawMenuList(0, 18 - this.state.listScrollY, 3, this.state.shopCursor, hostessNames, 18, 0, 2, 18, 0, 0);
      drawPanel(0, 158, 0, ItemTable.descriptions[2][indices[this.state.shopCursor]], 0, 0, 0, 0);
      drawHpMoneyPanel(30, 245);
    }
    else if (this.state.shopPage == 2) {
      drawTalkBox(0, 20, 1, 0);
      drawMessageBox(100, 40, 120, 77, 0, "钱不够吗？你可以去杀几个人！");
      drawFrame(35, 41, 145, 170, Graphics.TOP | Graphics.LEFT);
      drawFrame(37, 32, 125, 170, Graphics.TOP | Graphics.LEFT);
    }
    if ((this.state.choiceIndex == 1) && (this.state.tipShown)) {
      drawTip();
    }
    // After a purchase, boughtSlot selects the talk box face and the hint text from
    // GameData.hints; -1 means no hint.
    if (this.state.boughtSlot != -1) {
      drawTalkBox(0, 20, this.state.boughtSlot, 0);
      drawMessageBox(100, 40, 120, 77, 0, GameData.hints[this.state.boughtSlot]);
    }
    drawButtons("ok", "cancel");
  }

  public void drawGuide() {
    drawBackdrop(0, 0, 0);
    drawFrame(34, 13, this.screenWidth, 20, Graphics.TOP | Graphics.RIGHT);
    drawRegionAt(34, 13, 1, 20, Graphics.TOP | Graphics.LEFT, 2);

    drawWrappedText(this.graphics, GameData.helpLines[GameData.guidePages[this.state.guideIndex][0]], 30, 30, 130, 28, 0);
    this.graphics.setColor(0);
    // 1-based page counter out of GameData.guidePages.length.
    this.graphics.drawString(this.state.guideIndex + 1 + "/" + GameData.guidePages.length, 160, 48, Graphics.BOTTOM | Graphics.RIGHT);
    drawFrame(23, 35, 130, 32, Graphics.TOP | Graphics.LEFT);
    drawFrame(23, 37, 165, 32, Graphics.TOP | Graphics.LEFT);
    drawPanel(0, 60, 7, " ", 0, 0, 0, 0);

    this.graphics.setColor(0);
    // Entry 0 of each guide page is the heading line id; entries from 1 on are body lines, so the
    // first body line lands at y 98.
    for (int i = 1; i < GameData.guidePages[this.state.guideIndex].length; i++) {
      this.graphics.drawString(GameData.helpLines[GameData.guidePages[this.state.guideIndex][i]], this.centerX, 78 + i * 20, Graphics.TOP | Graphics.HCENTER);
    }
    drawButtons("", "cancel");
  }

  /**
   * Loads "/data/pic/<id>.png" as a packed set of images with a byte shift of 7. A file with at
   * most one image becomes a one-element row unless the id is 43 or 44, which always take the
   * array branch; tile sheets 13 to 20 also get their frame widths cached.
   */
  public void loadSprite(int spriteID) {
    // The row is cleared first, so if loading throws, the sprite reads as unloaded.
    this.sprites[spriteID] = null;

    Image[] images = loadImages("/data/pic/" + spriteID + ".png", 7);
    // If loadImages returns null because reading failed, images.length throws a
    // NullPointerException here.
    if ((images.length <= 1) && (spriteID != 44) && (spriteID != 43)) {
      this.sprites[spriteID] = new Image[1];
      this.sprites[spriteID][0] = images[0];
    }
    else {
      this.sprites[spriteID] = images;

      // Widths are cached only in this branch.
      if ((spriteID >= 13) && (spriteID <= 20)) {
        int mapID = spriteID - 13;
        this.spriteWidths[mapID] = new short[this.sprites[spriteID].length];
        for (int i = 0; i < this.spriteWidths[mapID].length; i++)
          this.spriteWidths[mapID][i] = (short)this.sprites[spriteID][i].getWidth();
      }
    }
  }

  /**
   * Builds a sprite row by cutting one image into the rectangles that GameData.frameRects lists
   * for that id.
   */
  void sliceSprites(int spriteID, Image image)
  {
    int length = GameData.frameRects[spriteID].length;
    this.sprites[spriteID] = new Image[length];
    for (int i = 0; i < length; i++) {
      // For sprite 21, frame 0's height in the shared GameData table is set to 9, which also
      // changes what drawFrame cuts for that frame afterwards.
      if (spriteID == 21) {
        GameData.frameRects[spriteID][0][3] = 9;
      }
      this.sprites[spriteID][i] = Image.createImage(image, GameData.frameRects[spriteID][i][0], GameData.frameRects[spriteID][i][1], GameData.frameRects[spriteID][i][2], GameData.frameRects[spriteID][i][3], 0);
    }
  }

  /**
   * Dropping the row lets its images be collected; isSpriteUnloaded then reports true until the
   * sprite is loaded again.
   */
  public void releaseSprite(int spriteID)
  {
    this.sprites[spriteID] = null;
    freeMemory();
  }

  public void releaseSprites(int[] spriteIDs) {
    for (int i = 0; i < spriteIDs.length; i++) {
      this.sprites[spriteIDs[i]] = null;
    }
    freeMemory();
  }

  /**
   * Clears single frames without calling freeMemory; the row itself must be loaded.
   */
  public void releaseFrames(int spriteID, int[] frames) {
    for (int i = 0; i < frames.length; i++)
      this.sprites[spriteID][frames[i]] = null;
  }

  public boolean isSpriteUnloaded(int spriteID)
  {
    return this.sprites[spriteID] == null;
  }

  /**
   * The row must be loaded, or reading a frame throws.
   */
  public boolean isFrameUnloaded(int spriteID, int frame) {
    return this.sprites[spriteID][frame] == null;
  }

  /**
   * Takes effect when run next checks the flag; the current pass finishes first.
   */
  public void stop() {
    this.stopped = true;
  }

  public void exitGame() { stop(); }

  public void reclaimMemory() { freeMemory(); }

  public void collectGarbage() { freeMemory(); }

  /**
   * Cuts a frameRects rectangle out of element 0 of the sprite row and draws it with a Sprite
   * transform; drawFrame does the same with transform 0.
   */
  protected void drawRegionAt(int spriteID, int frame, int x, int y, int anchor, int transform)
  {
    this.graphics.drawRegion(this.sprites[spriteID][0], GameData.frameRects[spriteID][frame][0], GameData.frameRects[spriteID][frame][1], GameData.frameRects[spriteID][frame][2], GameData.frameRects[spriteID][frame][3], transform, x, y, anchor);
  }

  /**
   * Draws a whole per-frame image with a transform, for rows that hold separate images instead of
   * a sheet.
   */
  protected void drawImageFrame(int spriteID, int frame, int x, int y, int anchor, int transform)
  {
    this.graphics.drawRegion(this.sprites[spriteID][frame], 0, 0, this.sprites[spriteID][frame].getWidth(), this.sprites[spriteID][frame].getHeight(), transform, x, y, anchor);
  }

  public void drawFrame(int spriteID, int frame, int x, int y, int anchor)
  {
    this.graphics.drawRegion(this.sprites[spriteID][0], GameData.frameRects[spriteID][frame][0], GameData.frameRects[spriteID][frame][1], GameData.frameRects[spriteID][frame][2], GameData.frameRects[spriteID][frame][3], 0, x, y, anchor);
  }

  /**
   * File layout: a big-endian count N, then N big-endian sizes, then the image bytes back to back.
   * Each data byte is decoded by subtracting byteShift. Any exception, a missing resource
   * included, returns null.
   */
  private Image[] loadImages(String path, int byteShift)
  {
    byte[] header = new byte[4];
    int[] sizes;
    byte[] data;
    try {
      InputStream stream = getClass().getResourceAsStream(path);
      for (int i = 0; i < 4; i++)
        header[i] = (byte)stream.read();
      // The count and sizes use bytesToInt, so they are read as unsigned big-endian bytes.
      int length = bytesToInt(header[0], header[1], header[2], header[3]);
      byte[] sizeBytes = new byte[length * 4];
      sizes = new int[length];
      int sizeLength = length * 4;
      for (int i = 0; i < sizeLength; i++)
        sizeBytes[i] = (byte)stream.read();
      int total = 0;
      for (int i = 0; i < sizes.length; i++) {
        sizes[i] = bytesToInt(sizeBytes[(i * 4)], sizeBytes[(i * 4 + 1)], sizeBytes[(i * 4 + 2)], sizeBytes[(i * 4 + 3)]);
        total += sizes[i];
      }
      data = new byte[total];
      // image bytes are stored shifted by byteShift
      for (int i = 0; i < total; i++) {
        // The subtraction wraps within a byte: a stored 7 becomes 0 and a stored 3 becomes -4.
        data[i] = (byte)(stream.read() - byteShift);
      }
      stream.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    Image[] images = new Image[sizes.length];
    int position = 0;
    try {
      for (int i = 0; i < sizes.length; i++) {
        // Each image starts where the previous one ended: sizes 100 and 250 give slices 0 to 99
        // and 100 to 349.
        images[i] = Image.createImage(data, position, sizes[i]);
        position += sizes[i];
      }
      return images;
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Combines four bytes big-endian, reading each as 0 to 255: (0, 0, 1, 44) gives 256 + 44 = 300,
   * and a byte of -1 counts as 255. A first byte of 128 or more gives a negative int.
   */
  public int bytesToInt(byte b1, byte b2, byte b3, byte b4)
  {
    int i = b1;
    if (i < 0)
      i += 256;
    int j = b2;
    if (j < 0)
      j += 256;
    int k = b3;
    if (k < 0)
      k += 256;
    int l = b4;
    if (l < 0)
      l += 256;
    return (i << 24) + (j << 16) + (k << 8) + l;
  }

  /**
   * Soft key frames of sprite 34 in the bottom corners. Labels are matched with ==, so callers
   * pass the literals themselves. The left corner shows frame 20 only for "ok"; the right corner
   * shows frame 21 for "cancel" and frame 20 for any other non-empty, non-null value.
   */
  public void drawButtons(String left, String right)
  {
    if ((left != "") && (left != null) && (left == "ok")) {
      drawFrame(34, left == "ok" ? 20 : 21, 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    if ((right != "") && (right != null)) {
      drawFrame(34, right == "cancel" ? 21 : 20, this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  /**
   * Four copies in edgeColor shifted 1 px left, up, right and down, then the text in color on top;
   * color stays set afterwards.
   */
  public void drawOutlinedText(String str, int x, int y, int color, int edgeColor, int anchor)
  {
    this.graphics.setColor(edgeColor);
    this.graphics.drawString(str, x - 1, y, anchor);
    this.graphics.drawString(str, x, y - 1, anchor);
    this.graphics.drawString(str, x + 1, y, anchor);
    this.graphics.drawString(str, x, y + 1, anchor);
    this.graphics.setColor(color);
    this.graphics.drawString(str, x, y, anchor);
  }

  /**
   * Every character advances a fixed 18 px whatever the font, and height is not read. margin
   * centres the columns: width 150 leaves 150 % 18 = 6, so margin 3. A line wraps once the next
   * position passes x + width - 18, and '|' forces a new line. The text must not be empty because
   * chars[0] is read.
   */
  void drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int color)
  {
    int charWidth = 18;
    int lineHeight = this.font.getHeight();
    int margin = width % charWidth / 2;
    int cx = x + margin;
    int cy = y;
    g.setColor(color);
    char[] chars = text.toCharArray();
    char first = chars[0];
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      if (c == '|') {
        cx = x + margin;
        cy += lineHeight;
      }
      else {
        g.drawChar(c, cx, cy, Graphics.TOP | Graphics.LEFT);
        cx += charWidth;
        if (cx > x + width - charWidth) {
          cx = x + margin;
          cy += lineHeight;
        }
      }
    }
  }

  /**
   * Same wrapping as drawWrappedText, but 12 px per character, a fixed 14 px line height and a 1
   * px outline around every character.
   */
  void drawWrappedOutlinedText(Graphics g, String text, int x, int y, int width, int height, int outlineColor, int color)
  {
    int charWidth = 12;
    int lineHeight = 14;
    int margin = width % charWidth / 2;
    int cx = x + margin;
    int cy = y;
    char[] chars = text.toCharArray();
    char first = chars[0];
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      if (c == '|') {
        cx = x + margin;
        cy += lineHeight;
      }
      else {
        g.setColor(outlineColor);

        g.drawChar(c, cx - 1, cy, Graphics.TOP | Graphics.LEFT);
        g.drawChar(c, cx, cy - 1, Graphics.TOP | Graphics.LEFT);
        g.drawChar(c, cx + 1, cy, Graphics.TOP | Graphics.LEFT);
        g.drawChar(c, cx, cy + 1, Graphics.TOP | Graphics.LEFT);

        g.setColor(color);
        g.drawChar(c, cx, cy, Graphics.TOP | Graphics.LEFT);
        cx += charWidth;
        if (cx > x + width - charWidth) {
          cx = x + margin;
          cy += lineHeight;
        }
      }
    }
  }

  /**
   * Each curtainEdges row gives, for one fadeTimer value, the y of the top curtain's lower edge
   * and of the bottom curtain's upper edge. Rows 0 to 3 leave the screen open, rows 5 to 12 meet
   * near y 112 and rows 13 to 16 open again; from fadeTimer 17 nothing is drawn.
   */
  public void drawCurtain()
  {
    int[][] curtainEdges = { { 0, this.screenHeight }, { 0, this.screenHeight }, { 0, this.screenHeight }, { 0, this.screenHeight }, { 54, 173 }, { 112, 112 }, { 114, 114 }, { 111, 111 }, { 114, 114 }, { 111, 111 }, { 112, 112 }, { 112, 112 }, { 112, 112 }, { 85, 123 }, { 63, 154 }, { 40, 185 }, { 10, 250 } };

    if (this.state.fadeTimer < curtainEdges.length) {
      this.graphics.setColor(2494223);
      // Solid bands behind the edge tiles: 200 px above the top edge and 300 px below the bottom
      // edge.
      this.graphics.fillRect(0, curtainEdges[this.state.fadeTimer][0] - 200, this.screenWidth, 200);

      this.graphics.fillRect(0, curtainEdges[this.state.fadeTimer][1], this.screenWidth, 300);
      // 32 px edge tiles; 240 / 32 + 1 = 8 tiles cover 256 px.
      for (int i = 0; i < this.screenWidth / 32 + 1; i++) {
        this.graphics.drawImage(this.curtainTopImage, i * 32, curtainEdges[this.state.fadeTimer][0], Graphics.BOTTOM | Graphics.LEFT);
        this.graphics.drawImage(this.curtainBottomImage, i * 32, curtainEdges[this.state.fadeTimer][1], Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Blacks out the screen while blackFrames is 5 or less, counting one per call, so starting from
   * 0 it covers six frames.
   */
  public void drawBlackFrames() {
    if (this.state.blackFrames <= 5) {
      this.state.blackFrames += 1;
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }
  }

  /**
   * Steps the curtain one frame per call. At frame 10 fadeStage becomes 2. After frame 30 the
   * curtain ends and fadeTimer is reset to -1, so the next run starts again at 0.
   */
  public void updateCurtain() {
    // Needs both a running fade and a Graphics from paint; otherwise the timer does not advance.
    if ((this.state.fadeStage > 0) && (this.graphics != null)) {
      this.state.fadeTimer += 1;
      if (this.state.fadeTimer == 10) this.state.fadeStage = 2;
      if (this.state.fadeTimer > 30) {
        this.state.fadeStage = 0;
        this.state.fadeTimer = -1;
      }
      else {
        drawCurtain();
      }
    }
  }

  /**
   * Slot machine screen. Reel symbols come from sprite 36 through slotSymbolIcons, at five fixed
   * rows when stopped or at reelPositions while spinning, clipped to y 56 to 210. Outcomes 1 to 3
   * are wins (double, triple, fivefold) and 4 and 5 losses; the bet row and action row share one
   * cursor frame.
   */
  public void drawSlots()
  {
    int[] leverFrames = { 2, 1, 1, 0, 0, 0, 1, 1, 2 };
    int[] betMarkerX = { 29, 79, 142 };

    drawBackdrop(0, 0, -48);
    drawPanel(0, 20, 7, " ", 0, 0, 0, 0);

    // Frame 3 of sprite 10 gives the top halves of three reel windows; drawn again with transform
    // 1 at y 134 it gives their flipped bottom halves.
    drawFrame(10, 3, 3, 24, Graphics.TOP | Graphics.LEFT);
    drawFrame(10, 3, 73, 24, Graphics.TOP | Graphics.LEFT);
    drawFrame(10, 3, 143, 24, Graphics.TOP | Graphics.LEFT);
    drawRegionAt(10, 3, 3, 134, Graphics.TOP | Graphics.LEFT, 1);
    drawRegionAt(10, 3, 73, 134, Graphics.TOP | Graphics.LEFT, 1);
    drawRegionAt(10, 3, 143, 134, Graphics.TOP | Graphics.LEFT, 1);

    // Results 1 to 3 are wins. winBlinkTicks counts down to 0 and the highlight shows on odd
    // values, so it blinks and then stops.
    if ((this.state.slotOutcome == 1) || (this.state.slotOutcome == 2) || (this.state.slotOutcome == 3)) {
      if (this.state.winBlinkTicks > 0) {
        this.state.winBlinkTicks -= 1;
      }
      if (this.state.winBlinkTicks % 2 == 1) {
        drawFrame(10, 7, 3, 24, Graphics.TOP | Graphics.LEFT);
        drawFrame(10, 7, 73, 24, Graphics.TOP | Graphics.LEFT);
        drawFrame(10, 7, 143, 24, Graphics.TOP | Graphics.LEFT);
        drawRegionAt(10, 7, 3, 134, Graphics.TOP | Graphics.LEFT, 1);
        drawRegionAt(10, 7, 73, 134, Graphics.TOP | Graphics.LEFT, 1);
        drawRegionAt(10, 7, 143, 134, Graphics.TOP | Graphics.LEFT, 1);
      }
    }

    // The lever animation runs through the 9-entry array once, indexed by sceneTicks % 9, and
    // releases itself on entry 8.
    if (this.state.leverPulled) {
      // leverFrames 2, 1, 1, 0, 0, 0, 1, 1, 2 pulls the lever down and lets it back up.
      drawFrame(10, leverFrames[this.state.sceneTicks % 9], 215, 210, Graphics.BOTTOM | Graphics.LEFT);
      if (this.state.sceneTicks % 9 == 8)
        this.state.leverPulled = false;
    }
    else {
      drawFrame(10, 2, 215, 210, Graphics.BOTTOM | Graphics.LEFT);
    }
    if (!this.state.slotSpinning) {
      this.graphics.setClip(0, 56, this.screenWidth, 154);
      for (int i = 0; i < 3; i++) {
        // Five symbols per reel at y -21, 32, 85, 138 and 191, 53 px apart; reels sit at x 37, 107
        // and 177.
        drawFrame(36, this.slotSymbolIcons[this.state.reelSymbols[0][i]], 37 + i * 70, -21, Graphics.VCENTER | Graphics.HCENTER);
        drawFrame(36, this.slotSymbolIcons[this.state.reelSymbols[1][i]], 37 + i * 70, 32, Graphics.VCENTER | Graphics.HCENTER);
        drawFrame(36, this.slotSymbolIcons[this.state.reelSymbols[2][i]], 37 + i * 70, 85, Graphics.VCENTER | Graphics.HCENTER);
        drawFrame(36, this.slotSymbolIcons[this.state.reelSymbols[3][i]], 37 + i * 70, 138, Graphics.VCENTER | Graphics.HCENTER);
        drawFrame(36, this.slotSymbolIcons[this.state.reelSymbols[4][i]], 37 + i * 70, 191, Graphics.VCENTER | Graphics.HCENTER);
      }

      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

      // The win line, three 1 px rows at y 132 to 134, blinks together with the highlight frames.
      if (((this.state.slotOutcome == 1) || (this.state.slotOutcome == 2) || (this.state.slotOutcome == 3)) && (this.state.winBlinkTicks != 0) && (this.state.winBlinkTicks % 2 == 1))
      {
        this.graphics.setColor(14362417);
        this.graphics.fillRect(3, 133, 210, 1);
        this.graphics.setColor(11404295);
        this.graphics.fillRect(3, 132, 210, 1);
        this.graphics.setColor(11404295);
        this.graphics.fillRect(3, 134, 210, 1);
      }

      if ((this.state.slotOutcome == 1) || (this.state.slotOutcome == 2) || (this.state.slotOutcome == 3) || (this.state.slotOutcome == 4) || (this.state.slotOutcome == 5))
      {
        this.graphics.setColor(6749952);
        switch (this.state.slotOutcome) {
        case 1:
          this.graphics.drawString("恭喜赢得双倍金钱!", 33, 33, Graphics.TOP | Graphics.LEFT);
          break;
        case 2:
          this.graphics.drawString("恭喜赢得三倍金钱!", 33, 33, Graphics.TOP | Graphics.LEFT);
          break;
        case 3:
          this.graphics.drawString("恭喜赢得五倍金钱!", 33, 33, Graphics.TOP | Graphics.LEFT);
          break;
        case 4:
          this.graphics.drawString("你失去了赌金!", 33, 33, Graphics.TOP | Graphics.LEFT);
          break;
        case 5:
          this.graphics.drawString("你失去了双倍赌金!", 33, 33, Graphics.TOP | Graphics.LEFT);
          break;
        default:
          break;
        }

      }

      byte[] selectorX = { 0, 50, 110 };

      // slotFocusRow 0 puts the cursor on the bets (x 0, 50 and 110 at y 255); any other value
      // puts it on the actions at y 280.
      if (this.state.slotFocusRow == 0)
        drawFrame(37, 32, selectorX[this.state.betIndex], 255, Graphics.TOP | Graphics.LEFT);
      else {
        drawFrame(37, 32, selectorX[this.state.slotActionRow], 280, Graphics.TOP | Graphics.LEFT);
      }
      drawFrame(37, 75, 29, 255, Graphics.TOP | Graphics.RIGHT);
      drawFrame(37, 75, 79, 255, Graphics.TOP | Graphics.RIGHT);
      drawFrame(37, 75, 142, 255, Graphics.TOP | Graphics.RIGHT);
      drawFrame(37, 40, betMarkerX[this.state.betIndex], 250, Graphics.TOP | Graphics.RIGHT);
      // Three fixed bets of 200, 1000 and 5000; betMarkerX places the marker over the chosen one.
      drawNumber(200, 30, 255, Graphics.TOP | Graphics.LEFT, 0);
      drawNumber(1000, 80, 255, Graphics.TOP | Graphics.LEFT, 0);
      drawNumber(5000, 143, 255, Graphics.TOP | Graphics.LEFT, 0);

      drawFrame(35, 81, 20, 280, Graphics.TOP | Graphics.LEFT);
      drawFrame(35, 75, 80, 280, Graphics.TOP | Graphics.LEFT);
      drawFrame(35, 73, 143, 280, Graphics.TOP | Graphics.LEFT);

      drawButtons("ok", "cancel");
    }
    else {
      this.graphics.setColor(16777215);
      this.graphics.setClip(0, 56, this.screenWidth, 154);
      for (int i = 0; i < 3; i++) {
        drawFrame(36, this.slotSymbolIcons[this.state.reelSymbols[0][i]], 37 + i * 70, this.state.reelPositions[0][i], Graphics.VCENTER | Graphics.HCENTER);
        drawFrame(36, this.slotSymbolIcons[this.state.reelSymbols[1][i]], 37 + i * 70, this.state.reelPositions[1][i], Graphics.VCENTER | Graphics.HCENTER);
        drawFrame(36, this.slotSymbolIcons[this.state.reelSymbols[2][i]], 37 + i * 70, this.state.reelPositions[2][i], Graphics.VCENTER | Graphics.HCENTER);
        drawFrame(36, this.slotSymbolIcons[this.state.reelSymbols[3][i]], 37 + i * 70, this.state.reelPositions[3][i], Graphics.VCENTER | Graphics.HCENTER);
        drawFrame(36, this.slotSymbolIcons[this.state.reelSymbols[4][i]], 37 + i * 70, this.state.reelPositions[4][i], Graphics.VCENTER | Graphics.HCENTER);
      }
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    drawFrame(37, 75, 124, 305, Graphics.TOP | Graphics.RIGHT);
    drawNumber(this.state.gold, 125, 305, Graphics.TOP | Graphics.LEFT, 0);
    // The rules overlay is drawn last, over everything; slotRulesScroll shifts the text and -35 is
    // passed as the last scroll value for the arrows.
    if (this.state.slotRulesShown) {
      drawBackdrop(0, 0, 0);
      drawUpDownArrows(5, this.screenHeight - 15, -35, this.state.slotRulesScroll);
      this.graphics.setColor(16114373);
      this.graphics.setClip(0, 22, this.screenWidth, 280);

      this.graphics.drawString("1:获得双倍金钱", 3, 20 + this.state.slotRulesScroll, Graphics.TOP | Graphics.LEFT);
      for (int i = 0; i < 2; i++) {
        drawFrame(36, 13, 3 + 50 * i, 42 + this.state.slotRulesScroll, Graphics.TOP | Graphics.LEFT);
      }
      this.graphics.drawString("2:获得三倍金钱", 3, 90 + this.state.slotRulesScroll, Graphics.TOP | Graphics.LEFT);
      for (int i = 0; i < 3; i++) {
        drawFrame(36, 13, 3 + 50 * i, 112 + this.state.slotRulesScroll, Graphics.TOP | Graphics.LEFT);
      }
      this.graphics.drawString("3:获得5倍金钱", 3, 160 + this.state.slotRulesScroll, Graphics.TOP | Graphics.LEFT);
      for (int i = 0; i < 3; i++) {
        drawFrame(36, 16, 3 + 50 * i, 182 + this.state.slotRulesScroll, Graphics.TOP | Graphics.LEFT);
      }
      this.graphics.drawString("4:损失双倍金钱", 3, 230 + this.state.slotRulesScroll, Graphics.TOP | Graphics.LEFT);
      for (int i = 0; i < 3; i++) {
        drawFrame(36, 6, 3 + 50 * i, 252 + this.state.slotRulesScroll, Graphics.TOP | Graphics.LEFT);
      }
      this.graphics.drawString("5:其他情况均会损失投注金钱!", 3, 300 + this.state.slotRulesScroll, Graphics.TOP | Graphics.LEFT);
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      drawButtons("ok", "cancel");
    }
  }

  /**
   * Digits are sprite frames numbered by character code plus an offset: in style 0 the digit '0'
   * (code 48) uses sprite 37 frame 76 and digits are 6 px apart; style 1 uses sprite 1, frame 22
   * for '0' and 9 px steps. Only the four TOP or BOTTOM with LEFT or RIGHT anchors draw anything.
   */
  private void drawNumber(int value, int x, int y, int anchor, int style)
  {
    int[][] digitStyles = { { 37, 28, 6 }, { 1, -26, 9 } };

    String str = Integer.toString(value);
    int endIndex = str.length() - 1;
    switch (anchor) {
    case Graphics.TOP | Graphics.LEFT:
    case Graphics.BOTTOM | Graphics.LEFT:
      for (int i = 0; i <= endIndex; i++) {
        // Digits shift 1 px left for each full group of three digits after them; in "1000" the
        // first digit moves 1 px and the others do not.
        drawFrame(digitStyles[style][0], str.charAt(i) + digitStyles[style][1], x + i * digitStyles[style][2] - (endIndex - i) / 3, y, anchor);
      }
      break;
    case Graphics.TOP | Graphics.RIGHT:
    case Graphics.BOTTOM | Graphics.RIGHT:
      // Right-anchored numbers are laid out from the last digit leftward, so x is where the last
      // digit goes.
      for (int i = endIndex; i >= 0; i--) {
        drawFrame(digitStyles[style][0], str.charAt(i) + digitStyles[style][1], x - (endIndex - i) * digitStyles[style][2] - (endIndex - i) / 3, y, anchor);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Right triangle drawn as 1 px rows, with the right angle in the corner the anchor names. With
   * size 3 and TOP|LEFT the rows from the top are 3, 2 and 1 px wide.
   */
  private void fillCornerTriangle(int x, int y, int size, int color, int anchor)
  {
    this.graphics.setColor(color);
    switch (anchor) {
    case Graphics.TOP | Graphics.LEFT:
      for (int i = size - 1; i >= 0; i--)
        this.graphics.fillRect(x, y + i, size - i, 1);
      break;
    case Graphics.TOP | Graphics.RIGHT:
      for (int i = size - 1; i >= 0; i--)
        this.graphics.fillRect(x + i, y + i, size - i, 1);
      break;
    case Graphics.BOTTOM | Graphics.LEFT:
      for (int i = size - 1; i >= 0; i--)
        this.graphics.fillRect(x, y + size - i - 1, size - i, 1);
      break;
    case Graphics.BOTTOM | Graphics.RIGHT:
      for (int i = size - 1; i >= 0; i--)
        this.graphics.fillRect(x + i, y + size - i - 1, size - i, 1);
      break;
    default:
      break;
    }
  }

  /**
   * Draws an actor frame made of parts. Each part is {frame, anchor/transform slot, dx, dy,
   * spriteId}. facing is 0 or 1: flips mirrors dx (×-1 for 0, ×+1 for 1) and XORs the transform
   * with 0 or 2. partAnchors swaps left and right anchors for facing 1.
   */
  private void drawNpcFrame(int npcType, int facing, int x, int y, int frame) {
    // Parts are drawn in list order, so later parts cover earlier ones.
    for (int i = 0; i < GameData.npcAnims[npcType][frame].length; i++)
      drawRegionAt(GameData.npcAnims[npcType][frame][i][4], GameData.npcAnims[npcType][frame][i][0], x - GameData.npcAnims[npcType][frame][i][2] * this.flips[facing][2], y + GameData.npcAnims[npcType][frame][i][3], this.partAnchors[facing][GameData.npcAnims[npcType][frame][i][1]], this.partTransforms[GameData.npcAnims[npcType][frame][i][1]] ^ this.flips[facing][0]);
  }

  /**
   * Same part layout and facing rules as drawNpcFrame, reading GameData.effectData.
   */
  private void drawEffectFrame(int facing, int x, int y, int anim)
  {
    for (int i = 0; i < GameData.effectData[anim].length; i++)
      drawRegionAt(GameData.effectData[anim][i][4], GameData.effectData[anim][i][0], x - GameData.effectData[anim][i][2] * this.flips[facing][2], y + GameData.effectData[anim][i][3], this.partAnchors[facing][GameData.effectData[anim][i][1]], this.partTransforms[GameData.effectData[anim][i][1]] ^ this.flips[facing][0]);
  }

  /**
   * Same part layout as drawNpcFrame, but dx is not mirrored. With facing 0 the anchor and
   * transform come straight from the tables.
   */
  private void drawPropFrame(int part, int x, int y, int facing) {
    for (int i = 0; i < GameData.propData[part].length; i++)
      drawRegionAt(GameData.propData[part][i][4], GameData.propData[part][i][0], x + GameData.propData[part][i][2], y + GameData.propData[part][i][3], this.partAnchors[facing][GameData.propData[part][i][1]], this.partTransforms[GameData.propData[part][i][1]] ^ this.flips[facing][0]);
  }

  /**
   * A null list draws nothing.
   */
  private void drawEffects(byte[] indices, int xOffset, int yOffset) {
    if (indices != null)
      for (int i = 0; i < indices.length; i++)
        drawEffect(indices[i], xOffset, yOffset);
  }

  /**
   * index points into state.actors. Invisible effects are skipped, but they keep their slot.
   */
  private void drawEffect(int index, int xOffset, int yOffset)
  {
    // The element at index must be an Effect, or the cast throws; its part group is
    // effectSeqs[effectType][frameIndex][0].
    Effect effect = (Effect)this.state.actors.elementAt(index);
    if (effect.active) {
      drawEffectFrame(effect.side, effect.x + xOffset, effect.y + yOffset, GameData.effectSeqs[effect.effectType][effect.frameIndex][0]);
    }
  }

  /**
   * Leaves the given colour set on the Graphics.
   */
  private void fillRect(int x, int y, int width, int height, int color) {
    this.graphics.setColor(color);
    this.graphics.fillRect(x, y, width, height);
  }

  public void idle()
  {
  }

  public void drawEnding() {
    drawBackdrop(0, 0, 0);
    String endingText = "尖刀被驱逐出了英雄城，小城又恢复了往日的平静，城市的居民感谢我，但是我不是这个城市的英雄，归根结底我是黑帮教父，维持秩序不是我的工作！长久以来的战斗使我无法适应平静的生活，我需要离开这里！带领英雄城和自由城的全部黑帮成员，目标只有一个……";
    // With width 150 at x 5 the characters land at x 8, 26 up to 134, eight per line.
    drawWrappedText(this.graphics, endingText, 5, 20, 150, 180, 16777215);
    drawButtons("", "cancel");
  }

  /**
   * Dialog overlay over either the cutscene or the gameplay frame. A dialog record uses field 3 as
   * the speaker's unit type for the portrait (0 or below shows none), field 4 equal to 0 to add
   * the HUD portrait frame, and entries from field 5 on as signed text ids.
   */
  public void drawDialog() {
    byte dialogId = this.state.dialogId;
    // Ids outside GameData.dialogs draw nothing, not even the scene behind.
    if ((dialogId >= 0) && (dialogId < GameData.dialogs.length)) {
      byte line = this.state.dialogLine;
      if (this.state.inSequence)
        drawCutscene();
      else {
        drawGame();
      }

      this.graphics.setColor(16777215);
      if (GameData.dialogs[dialogId][4] == 0) {
        drawFrame(36, 17, 0, 1, Graphics.TOP | Graphics.LEFT);
      }
      if (GameData.dialogs[dialogId][3] > 0) {
        drawFrame(36, GameData.portraits[GameData.portraitIndex[GameData.dialogs[dialogId][3]]], this.screenWidth, this.screenHeight - 11, Graphics.BOTTOM | Graphics.RIGHT);
      }

      // Five fixed dialog and text pairs are shown in a talk box with a message box instead of
      // note boxes.
      if (((this.state.dialogId == 34) && (GameData.dialogs[dialogId][line] == 237)) || ((this.state.dialogId == 83) && (GameData.dialogs[dialogId][line] == 233)) || ((this.state.dialogId == 84) && (GameData.dialogs[dialogId][line] == 234)) || ((this.state.dialogId == 85) && (GameData.dialogs[dialogId][line] == 235)) || ((this.state.dialogId == 82) && (GameData.dialogs[dialogId][line] == 232))) {
        drawTalkBox(0, 20, 2, 0);
        drawMessageBox(100, 40, 120, 77, 0, GameData.dialogTexts[GameData.dialogs[dialogId][line]]);
      }
      else {
        drawDialogLine(GameData.dialogs[dialogId][line]);
        // The previous line stays on screen when it sits in the other box, that is when the two
        // signed ids have opposite signs or one is 0, and only once line is above 5.
        if ((line - 5 > 0) && (GameData.dialogs[dialogId][(line - 1)] * GameData.dialogs[dialogId][line] <= 0)) {
          drawDialogLine(GameData.dialogs[dialogId][(line - 1)]);
        }
      }

      // The ok button disappears on every fourth tick, so it blinks.
      drawButtons((this.state.sceneTicks % 4 == 0) ? "" : "ok", "");
    }
  }

  /**
   * The sign of textId selects the box: positive is drawn at the top, otherwise at the bottom,
   * using the absolute value as the text id.
   */
  private void drawDialogLine(short textId) {
    if (textId > 0)
      drawNoteBox(66, 1, 172, 49, GameData.dialogTexts[textId]);
    else
      drawNoteBox(1, 260, 172, 49, GameData.dialogTexts[(-textId)]);
  }

  /**
   * Draws a cutscene frame of sceneMapId with the scene camera. Unlike drawGame it does no
   * horizontal culling and so needs no spriteWidths. sceneKind 0 shows text pages, 1 draws the map
   * with cutscene actors after layer 2, and any other value the map alone.
   */
  public void drawCutscene()
  {
    clearScreen();
    drawBackdrop(0, 0, 0);

    int offsetX = this.state.sceneCameraX;
    int offsetY = this.state.sceneCameraY - 56;

    short sceneId = this.state.sceneMapId;

    short tileSheetId = GameData.mapLayers[sceneId][0][0][3];

    if (this.state.sceneKind != 0) {
      for (int j = 0; j < GameData.layerFlags[sceneId].length; j++) {
        if (GameData.layerFlags[sceneId][j] != 0) {
          for (int k = 0; k < GameData.mapLayers[sceneId][j].length; k++) {
            if (GameData.mapLayers[sceneId][j][k][5] == 0) {
              this.graphics.drawImage(this.sprites[tileSheetId][GameData.mapLayers[sceneId][j][k][4]], GameData.mapLayers[sceneId][j][k][1] + offsetX, GameData.mapLayers[sceneId][j][k][2] + offsetY, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
              drawImageFrame(tileSheetId, GameData.mapLayers[sceneId][j][k][4], GameData.mapLayers[sceneId][j][k][1] + offsetX, GameData.mapLayers[sceneId][j][k][2] + offsetY, Graphics.TOP | Graphics.LEFT, this.partTransforms[2]);
            }
          }
        }
        if ((this.state.sceneKind == 1) && (j == 2)) {
          for (int k = 0; k < this.state.cutsceneActors.length; k++) {
            drawNpcFrame(this.state.cutsceneActors[k].unitType, this.state.cutsceneActors[k].facing, this.state.cutsceneActors[k].x + offsetX, this.state.cutsceneActors[k].y + offsetY, GameData.npcSequences[this.state.cutsceneActors[k].unitType][this.state.cutsceneActors[k].action][this.state.cutsceneActors[k].frameIndex][0]);
          }
        }
      }

      for (int i = 0; i < 4; i++) {
        this.graphics.drawImage(this.barTileImage, i * 63, 1, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.barTileImage, i * 63, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
      }
    }

    if (this.state.sceneKind == 0) {
      drawBackdrop(0, 0, 0);
      // Pages come from helpTopicPages[sceneTable], so each cutscene can use its own page list.
      for (int i = 0; i < this.state.helpPageLines[this.state.helpTopicPages[this.state.sceneTable][this.state.helpPage]].length; i++) {
        drawOutlinedText(GameData.helpLines[this.state.helpPageLines[this.state.helpTopicPages[this.state.sceneTable][this.state.helpPage]][i]], 10, 35 + i * 22, 9691391, 0, Graphics.TOP | Graphics.LEFT);
      }
      this.graphics.setColor(16306248);
      this.graphics.drawString(this.state.helpPage + 1 + "/" + (this.state.lastHelpPage + 1), this.centerX, this.screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
      byte[] arrowBob = { 1, 2, 3, 2 };
      drawFrame(23, 35, this.centerX - 18 - arrowBob[(this.state.sceneTicks % arrowBob.length)], this.screenHeight - 17, Graphics.TOP | Graphics.LEFT);
      drawFrame(23, 37, this.centerX + 10 + arrowBob[(this.state.sceneTicks % arrowBob.length)], this.screenHeight - 17, Graphics.TOP | Graphics.LEFT);
    }
    drawButtons("", "cancel");
  }

  public void reserved(int i, int j, int k)
  {
  }

  /**
   * platformRequest returns true when the MIDlet must exit before the request can be handled, so
   * the MIDlet is destroyed in that case; errors are ignored.
   */
  public void openWebPage() {
    try {
      if (GameMIDlet.instance.platformRequest("http://wap.example/game/w/page.php?page=116&from=PARTNER_ID"))
        GameMIDlet.instance.notifyDestroyed();
    }
    catch (Exception localException) {
    }
  }

  /**
   * Arena screens by arenaStep: 0 intro, 1 main menu, 2 class list, 3 rules, 4 rewards, 5 to 7
   * entry fee, 8 to 10 fight lists, 11 lineup, 30 round result. Every step except 30 also gets the
   * portrait and a header note box.
   */
  public void drawArena() {
    drawBackdrop(0, 30, 5);
    switch (this.state.arenaStep) {
    case 0:
      drawPanel(0, 51, 8, this.ruleTexts[this.state.arenaStep], 0, 0, 0, 0);
      drawHpMoneyPanel(30, 232);
      break;
    case 1:
      drawPanel(0, 218, 2, this.separator[0], 1, 0, 0, 0);
      drawMenuList(0, 75, this.state.listSize, this.state.cursor, this.menuTexts, 75, 0, -1, 75, 0, 0);
      drawHpMoneyPanel(30, 232);
      break;
    case 2: {
      drawPanel(0, 218, 2, this.resultTexts[this.state.cursor], 1, 0, 0, 0);

      String[] classTitles = { "业余级", "职业级", "英雄级" };
      drawMenuList(0, 75, this.state.listSize, this.state.cursor, classTitles, 75, 0, -1, 75, 0, 4);
      break;
    }
    case 3:
      drawPanel(0, 51, 8, "黑市拳规则：|1、这是一夜暴富的唯一选择2、完成一个等级将获得大笔奖金|3、通过同等级的全部比赛才能到达最终赛|4、通过最终决赛才可进入下一个级别|5、难度和奖金的数额成正比6、奖励不仅仅是金钱那么简单", 0, 0, 0, 0);
      break;
    case 4:
      drawOptionList(22, 50, 61, this.state.columnCount, this.classNames, true, this.state.arenaColumn, this.classIcons);
      drawPanel(0, 92, 6, this.rewardTexts[this.state.arenaColumn], 0, 0, 0, 0);
      break;
    case 5:
      drawPanel(0, 51, 1, "选择参加了业余级的什么比赛！|参赛费用", 0, 0, 0, 0);
      drawFrame(37, 75, 88, 104, Graphics.TOP | Graphics.LEFT);
      drawNumber(100, 98, 104, Graphics.TOP | Graphics.LEFT, 0);
      // The yes/no choice appears only when gold covers the fee: 100, 300 and 500 for steps 5, 6
      // and 7.
      if (this.state.gold >= 100) {
        drawPanel(0, 124, 0, "是否参加比赛", 1, 1, 0, 0);
        drawPanel(0, 160, 0, "", 1, 1, 0, 0);
        drawTwoChoice(165, this.state.cursor);
      }
      else {
        drawPanel(0, 124, 0, "你的钱可是不太够哦！！", 1, 1, 0, 0);
      }
      drawPanel(0, 196, 3, "", 1, 1, 0, 0);
      drawHpMoneyPanel(30, 220);
      break;
    case 6:
      drawPanel(0, 51, 1, "选择参加了职业级的什么比赛！|参赛费用", 0, 0, 0, 0);
      drawFrame(37, 75, 88, 104, Graphics.TOP | Graphics.LEFT);
      drawNumber(300, 98, 104, Graphics.TOP | Graphics.LEFT, 0);
      if (this.state.gold >= 300) {
        drawPanel(0, 124, 0, "是否参加比赛", 1, 1, 0, 0);
        drawPanel(0, 160, 0, "", 1, 1, 0, 0);
        drawTwoChoice(165, this.state.cursor);
      }
      else {
        drawPanel(0, 124, 0, "你的钱可是不太够哦！！", 1, 1, 0, 0);
      }
      drawPanel(0, 196, 3, "", 1, 1, 0, 0);
      drawHpMoneyPanel(30, 220);
      break;
    case 7:
      drawPanel(0, 51, 1, "选择参加了英雄级的什么比赛！|参赛费用", 0, 0, 0, 0);
      drawFrame(37, 75, 88, 104, Graphics.TOP | Graphics.LEFT);
      drawNumber(500, 98, 104, Graphics.TOP | Graphics.LEFT, 0);
      if (this.state.gold >= 500) {
        drawPanel(0, 124, 0, "是否参加比赛", 1, 1, 0, 0);
        drawPanel(0, 160, 0, "", 1, 1, 0, 0);
        drawTwoChoice(165, this.state.cursor);
      }
      else {
        drawPanel(0, 124, 0, "你的钱可是不太够哦！！", 1, 1, 0, 0);
      }
      drawPanel(0, 196, 3, "", 1, 1, 0, 0);
      drawHpMoneyPanel(30, 220);
      break;
    case 8: {
      String[] fightNames = { "业余初级1", "业余初级2", "业余次级1", "业余次级2", "业余中级1", "业余中级2", "业余高级1", "业余高级2", "业余组争霸战" };
      // Nine fights per class; contentType 4 marks rows beyond the class's progress as locked.
      drawMenuList(0, 75 - this.state.listScrollY, this.state.listSize, this.state.cursor, fightNames, 75, 0, -1, 75, 1, 4);
      break;
    }
    case 9: {
      String[] fightNames = { "职业初级1", "职业初级2", "职业次级1", "职业次级2", "职业中级1", "职业中级2", "职业高级1", "职业高级2", "职业组争霸战" };
      drawMenuList(0, 75 - this.state.listScrollY, this.state.listSize, this.state.cursor, fightNames, 75, 0, -1, 75, 1, 4);
      break;
    }
    case 10: {
      String[] fightNames = { "英雄初级1", "英雄初级2", "英雄次级1", "英雄次级2", "英雄中级1", "英雄中级2", "英雄高级1", "英雄高级2", "英雄组争霸战" };
      drawMenuList(0, 75 - this.state.listScrollY, this.state.listSize, this.state.cursor, fightNames, 75, 0, -1, 75, 1, 4);
      break;
    }
    case 11:
      drawPanel(0, 55, 5, "比赛", 0, 0, 0, 0);
      drawLineup(0);
      drawHpMoneyPanel(30, 250);
      break;
    case 30:
      drawBackdrop(0, 0, 0);
      drawTalkBox(0, 22, 0, 0);
      // arenaPrizeDue selects the tier's final prize text; otherwise the next-round message is
      // shown.
      if (this.state.arenaPrizeDue) {
        drawMessageBox(100, 40, 130, 77, 0, this.finalWinTexts[this.state.arenaTier]);
      } else {
        drawMessageBox(100, 40, 130, 77, 0, "恭喜你获得下一轮比赛资格");
      }
      drawHpMoneyPanel(30, 240);
      drawButtons("ok", null);
      break;
    default:
      break;
    }
    if (this.state.arenaStep != 30) {
      drawFrame(36, 15, 2, 2, Graphics.TOP | Graphics.LEFT);
      if (this.state.arenaStep != 11) {
        drawNoteBox(67, 2, 172, 48, this.arenaHeaderTexts[this.state.arenaStep]);
      }
      else
        drawNoteBox(67, 2, 172, 48, "参赛人物");
    }
  }

  /**
   * Portrait roll-in. GameData.arenaRounds[arena][arenaRoundStart] is the number of opponents, and
   * the ids follow it. Each portrait slides in 35 px per frame until it passes the centre, then
   * stacks on the right 5 px apart.
   */
  private void drawLineup(int nums) {
    int[] poseFrames = { 79, 80 };

    drawFrame(36, 17, 10, 90, Graphics.TOP | Graphics.LEFT);

    drawNpcFrame(0, 0, 26, 190, poseFrames[(this.state.sceneTicks / 7 % 2)]);
    if (!this.state.lineupDone) {
      if (this.state.lineupSlideX < this.centerX) {
        // The slide goes 0, 35, 70, 105, 140; at 140, no longer below centerX 120, the next call
        // resets it to 0 and counts one more portrait, so each portrait takes five calls.
        this.state.lineupSlideX += 35;
      }
      else {
        this.state.lineupSlideX = 0;
        if (this.state.lineupShown < GameData.arenaRounds[this.state.cursor][this.state.arenaRoundStart]) {
          this.state.lineupShown += 1;
        } else
          this.state.lineupDone = true;
      }
      if (this.state.lineupShown != GameData.arenaRounds[this.state.cursor][this.state.arenaRoundStart])
      {
        drawFrame(36, GameData.portraits[GameData.portraitIndex[GameData.arenaRounds[this.state.cursor][(this.state.arenaRoundStart + this.state.lineupShown + 1)]]], 0 + this.state.lineupSlideX, 90, Graphics.TOP | Graphics.RIGHT);
      }
    }
    // Shown portraits stack 5 px apart from the right edge, and their figures stand 15 px apart
    // facing 1, switching between frames 0 and 1 every 7 ticks.
    for (int i = 0; i < this.state.lineupShown; i++) {
      drawFrame(36, GameData.portraits[GameData.portraitIndex[GameData.arenaRounds[this.state.cursor][(i + this.state.arenaRoundStart + 1)]]], this.screenWidth - 10 - i * 5, 90, Graphics.TOP | Graphics.RIGHT);

      System.out.println("Info.back_boxing[logic.slt][i+logic.box_num+1]=" + GameData.arenaRounds[this.state.cursor][(i + this.state.arenaRoundStart + 1)]);

      drawNpcFrame(GameData.arenaRounds[this.state.cursor][(i + this.state.arenaRoundStart + 1)], 1, this.screenWidth - 20 - i * 15, 190, this.state.sceneTicks / 7 % 2);
    }
  }

  /**
   * Two buttons at centerX minus and plus centerX / 2, that is 60 and 180 on a 240 px screen.
   * index 0 or 1 moves the highlight by centerX, selects label frame 46 - index and places arrows
   * 30 px either side that bob every 5 ticks.
   */
  private void drawTwoChoice(int y, int index)
  {
    int leftX = this.centerX - (this.centerX >> 1);
    int rightX = this.centerX + (this.centerX >> 1);
    int[] choiceX = { leftX, rightX };

    drawFrame(34, 0, leftX, y, Graphics.TOP | Graphics.HCENTER);
    drawFrame(34, 0, rightX, y, Graphics.TOP | Graphics.HCENTER);
    drawFrame(35, 49, leftX, y + 6, Graphics.TOP | Graphics.HCENTER);
    drawFrame(35, 48, rightX, y + 6, Graphics.TOP | Graphics.HCENTER);
    drawFrame(34, 1, this.centerX - (this.centerX >> 1) + index * this.centerX, y, Graphics.TOP | Graphics.HCENTER);
    drawFrame(35, 46 - index, choiceX[index], y + 6, Graphics.TOP | Graphics.HCENTER);

    drawFrame(34, 25, choiceX[index] - 30 - this.state.sceneTicks / 5 % 2, y + 5, Graphics.TOP | Graphics.RIGHT);
    drawFrame(34, 24, choiceX[index] + 30 + this.state.sceneTicks / 5 % 2, y + 5, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Arrows bob 1 px, switching every interval ticks. isLeft controls the arrow at leftArrowX and
   * isRight the one at rightArrowX.
   */
  private void drawScrollArrows(int leftArrowX, int rightArrowX, int y, int interval, boolean isRight, boolean isLeft)
  {
    int bob = this.state.sceneTicks / interval % 2;
    if (isLeft) {
      drawFrame(34, 25, leftArrowX - 10 + bob, y, Graphics.TOP | Graphics.RIGHT);
    }
    if (isRight)
      drawFrame(34, 24, rightArrowX + 10 - bob, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Shows the up arrow unless current is 0 and the down arrow unless current equals last.
   */
  private void drawUpDownArrows(int topY, int bottomY, int last, int current) {
    if (current != 0) {
      drawFrame(34, 23, this.centerX, topY - this.state.sceneTicks / 5 % 2, Graphics.TOP | Graphics.HCENTER);
    }

    if (current != last)
      drawFrame(34, 22, this.centerX, bottomY + this.state.sceneTicks / 5 % 2, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Horizontal tab strip: frame 26 as a mirrored pair forms the bar, tabs are placed every 58 px,
   * labels or icons about 57 px apart, and side arrows step 59 px and bob every 3 ticks.
   */
  private void drawOptionList(int x, int y, int width, int length, String[] labels, boolean textLabels, int current, int[] icons)
  {
    this.graphics.setColor(0);
    drawFrame(34, 26, x, y, Graphics.TOP | Graphics.LEFT);
    drawRegionAt(34, 26, x + width, y, Graphics.TOP | Graphics.LEFT, 2);
    for (int i = 0; i < length; i++) {
      drawFrame(34, 0, x + 6 + i * 58, y + 7, Graphics.TOP | Graphics.LEFT);
    }
    drawFrame(34, 1, x + 6 + current * 58, y + 7, Graphics.TOP | Graphics.LEFT);
    if (textLabels) {
      for (int i = 0; i < length; i++)
        this.graphics.drawString("" + labels[i], x + 12 + 7 + i * 57, y + 6 + 4, Graphics.TOP | Graphics.LEFT);
    }
    else {
      for (int i = 0; i < length; i++) {
        drawFrame(35, icons[i], x + 7 + 10 + i * 57, y + 9 + 4, Graphics.TOP | Graphics.LEFT);
      }
      if (this.state.nextScreen == 18)
      {
        drawFrame(35, this.infoTabSelectedIcons[current], x + 8 + 10 + current * 57, y + 9 + 4, Graphics.TOP | Graphics.LEFT);
      }
    }
    // Left arrow unless on the first tab, right arrow unless on the last.
    if (current > 0) {
      drawFrame(34, 25, x + current * 59 - this.state.sceneTicks / 3 % 3, y + 7 + 5, Graphics.TOP | Graphics.RIGHT);
    }
    if (current < length - 1)
      drawFrame(34, 24, x + 59 + current * 59 + this.state.sceneTicks / 3 % 3, y + 7 + 5, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Vertical list with 40 px rows clipped to a 200 px window from clipTop. Only min(length, 4 +
   * extraRows) rows count towards the frame height. contentType selects the row content: 0 text, 1
   * missions, 2 row details, 3 skills, 4 arena with locks, 5 purchases. shopType other than -1 adds
   * price columns.
   */
  private void drawMenuList(int x, int y, int length, int current, String[] data, int frameTop, int highlightMode, int shopType, int clipTop, int extraRows, int contentType)
  {
    int highlightY = 0;
    int visibleRows;
    if (length > 4 + extraRows)
      visibleRows = 4 + extraRows;
    else {
      visibleRows = length;
    }
    // highlightMode == 0 makes the highlight follow the scrolled y. Otherwise it stays at the top
    // offset 0.
    if (highlightMode == 0) {
      // Otherwise highlightY stays 0, so the highlight ignores the scroll.
      highlightY = y;
    }
    this.graphics.setColor(0);

    // The top edge frame sits 20 px above frameTop.
    drawFrame(34, 18, x + this.screenWidth, frameTop - 20, Graphics.TOP | Graphics.RIGHT);
    drawRegionAt(34, 18, x + 1, frameTop - 20, Graphics.TOP | Graphics.LEFT, 2);
    // The clip is 200 px tall, room for five 40 px rows.
    this.graphics.setClip(0, clipTop, this.screenWidth, 200);
    for (int i = 0; i < length; i++) {
      drawFrame(34, 14, x + this.screenWidth, y + i * 40, Graphics.TOP | Graphics.RIGHT);
      drawRegionAt(34, 14, x + 1, y + i * 40, Graphics.TOP | Graphics.LEFT, 2);

      drawFrame(34, 9, x + 3, y + 5 + i * 40, Graphics.TOP | Graphics.LEFT);
    }

    drawFrame(34, 13, x + this.screenWidth, highlightY + current * 40, Graphics.TOP | Graphics.RIGHT);
    drawRegionAt(34, 13, x + 1, highlightY + current * 40, Graphics.TOP | Graphics.LEFT, 2);

    drawFrame(34, 7, x + 3, highlightY + 5 + current * 40, Graphics.TOP | Graphics.LEFT);

    switch (contentType) {
    case 0:
      this.graphics.setColor(3942936);
      for (int i = 0; i < length; i++) {
        this.graphics.drawString(data[i], x + 50, y + 10 + i * 40, Graphics.TOP | Graphics.LEFT);
      }
      this.graphics.setColor(0);
      this.graphics.drawString(data[current], x + 50, y + 10 + current * 40, Graphics.TOP | Graphics.LEFT);
      break;
    case 1: {
      short missionBase = GameData.missionTable[this.state.shownBoardPage][this.state.cursorCol];
      for (int i = 0; i < length; i++) {
        drawMissionRow(x, y + 10, length, i, 0);
        this.graphics.drawString(this.state.labels[i], 11, y + 10 + 40 * i, Graphics.TOP | Graphics.LEFT);
      }

      // A mission's stars are the sum of its three difficultyWins entries. A total of 0 shows the
      // "not yet scored" icon.
      if (this.state.missionStatus[(this.state.boardPage * length + this.state.cursorCol)] == 1) {
        // The star total is the sum of three consecutive difficultyWins entries starting at the
        // mission's base index, as in drawMissionRow; missionStatus is indexed as boardPage *
        // length + cursorCol.
        if (this.state.difficultyWins[GameData.missionTable[this.state.boardPage][this.state.cursorCol]] + this.state.difficultyWins[(GameData.missionTable[this.state.boardPage][this.state.cursorCol] + 1)] + this.state.difficultyWins[(GameData.missionTable[this.state.boardPage][this.state.cursorCol] + 2)] != 0)
        {
          this.graphics.drawString("" + (this.state.difficultyWins[missionBase] + this.state.difficultyWins[(missionBase + 1)] + this.state.difficultyWins[(missionBase + 2)]), 145 + x, highlightY + 10 + current * 40, Graphics.TOP | Graphics.RIGHT);

          drawFrame(35, 67, 180 + x, highlightY + 14 + current * 40, Graphics.TOP | Graphics.RIGHT);
        }
        else {
          drawFrame(35, 70, 180 + x, highlightY + 11 + current * 40, Graphics.TOP | Graphics.RIGHT);
        }
      }
      else {
        drawFrame(35, this.currentMissionStateIcons[this.state.missionStatus[(this.state.boardPage * length + this.state.cursorCol)]], 180 + x, highlightY + 11 + current * 40, Graphics.TOP | Graphics.RIGHT);
      }
      // Slide modes 3 and 4 draw the next page's rows at the per-row x offsets in slideInX and
      // slideOutX while the page changes.
      if (this.state.scrollAnim == 3) {
        for (int i = 0; i < this.state.slideInX.length; i++) {
          drawFrame(34, 14, this.state.slideInX[i] + this.screenWidth, y + i * 40, Graphics.TOP | Graphics.RIGHT);
          drawRegionAt(34, 14, this.state.slideInX[i] + 1, y + i * 40, Graphics.TOP | Graphics.LEFT, 2);

          drawFrame(34, 9, this.state.slideInX[i] + 3, y + 5 + i * 40, Graphics.TOP | Graphics.LEFT);
          drawMissionRow(this.state.slideInX[i], y + 10, length, i, 1);
          this.graphics.drawString(this.state.labels[i], this.state.slideInX[i] + 11, y + 10 + 40 * i, Graphics.TOP | Graphics.LEFT);
        }
        break;
      }
      if (this.state.scrollAnim == 4)
      {
        for (int i = 0; i < this.state.slideOutX.length; i++) {
          drawFrame(34, 14, this.state.slideOutX[i] + this.screenWidth, y + i * 40, Graphics.TOP | Graphics.RIGHT);
          drawRegionAt(34, 14, this.state.slideOutX[i] + 1, y + i * 40, Graphics.TOP | Graphics.LEFT, 2);

          drawFrame(34, 9, this.state.slideOutX[i] + 3, y + 5 + i * 40, Graphics.TOP | Graphics.LEFT);
          drawMissionRow(this.state.slideOutX[i], y + 10, length, i, 1);
          this.graphics.drawString(this.state.labels[i], this.state.slideOutX[i] + 11, y + 10 + 40 * i, Graphics.TOP | Graphics.LEFT);
        }
      }
      break;
    }
    case 2:
      for (int i = 0; i < length; i++) {
        drawRowDetail(x, y, length, i, 0);
      }
      if (this.state.scrollAnim == 3) {
        for (int i = 0; i < this.state.slideInX.length; i++) {
          drawFrame(34, 14, this.state.slideInX[i] + this.screenWidth, y + i * 40, Graphics.TOP | Graphics.RIGHT);
          drawRegionAt(34, 14, this.state.slideInX[i] + 1, y + i * 40, Graphics.TOP | Graphics.LEFT, 2);

          drawFrame(34, 9, this.state.slideInX[i] + 3, y + 5 + i * 40, Graphics.TOP | Graphics.LEFT);
          drawMissionRow(this.state.slideInX[i], y, length, i, 0);
        }
        break;
      }
      if (this.state.scrollAnim == 4) {
        for (int i = 0; i < this.state.slideOutX.length; i++) {
          drawFrame(34, 14, this.state.slideOutX[i] + this.screenWidth, y + i * 40, Graphics.TOP | Graphics.RIGHT);
          drawRegionAt(34, 14, this.state.slideInX[i] + 1, y + i * 40, Graphics.TOP | Graphics.LEFT, 2);
          drawFrame(34, 9, this.state.slideOutX[i] + 3, y + 5 + i * 40, Graphics.TOP | Graphics.LEFT);
          drawMissionRow(this.state.slideOutX[i], y, length, i, 0);
        }
      }
      break;
    case 3: {
      int[] skillIcons = { 24, 10, 16, 14, 15, 22, 23, 19, 17, 21 };

      int[] skillRows = { 0, 1, 2, 4, 5, 7, 8 };
      for (int i = 0; i < length; i++) {
        int currentLv = this.state.skillLevels[(skillRows[i] * 2)];
        drawFrame(37, skillIcons[skillRows[i]], x + 26, y + 18 + i * 40, Graphics.VCENTER | Graphics.HCENTER);
        this.graphics.drawString(data[skillRows[i]], x + 50, y + 3 + i * 40, Graphics.TOP | Graphics.LEFT);
        if (currentLv < 19) {
          int curExp = this.state.skillLevels[(skillRows[i] * 2 + 1)];
          int needExp = GameData.skillExp[(currentLv + skillRows[i] * 20 + 1)];
          if (curExp >= needExp) {
            // A row ready to upgrade blinks its ready icon while tickCounter % 10 is 6 to 9.
            if (this.state.tickCounter % 10 > 5)
              drawFrame(35, 21, this.screenWidth - 5, y + 7 + i * 40, Graphics.TOP | Graphics.RIGHT);
          }
          else if (i == 0) {
            // Row 0 compares gold, not experience, with the threshold and shows a gold icon.
            drawFrame(37, 75, this.screenWidth - 110, y + 6 + i * 40, Graphics.TOP | Graphics.RIGHT);

            this.graphics.drawString(this.state.gold + "/" + needExp, this.screenWidth - 5, y + 3 + i * 40, Graphics.TOP | Graphics.RIGHT);
          }
          else
          {
            this.graphics.drawString(curExp + "/" + needExp, this.screenWidth - 5, y + 3 + i * 40, Graphics.TOP | Graphics.RIGHT);
          }
        }
        else {
          drawFrame(35, 20, this.screenWidth - 5, y + 7 + i * 40, Graphics.TOP | Graphics.RIGHT);
        }
      }
      if (this.state.showSuccess) {
        int[] upgradeSparkleFrames = { 89, 86, 8, 5, 2 };
        this.state.sparkleTicks += 1;
        // Fifteen sparkle frames 20 px apart run along the row with the same five-frame cycle as
        // the HUD sparkle, and the success text is outlined in black.
        for (int i = 0; i < 15; i++) {
          drawFrame(4, upgradeSparkleFrames[(this.state.sparkleTicks / 3 % upgradeSparkleFrames.length)], x + 3 + i * 20, highlightY + 35 + current * 40, Graphics.BOTTOM | Graphics.LEFT);
        }
        this.graphics.setColor(0);
        this.graphics.drawString("升级成功!", this.centerX + 1, highlightY + 5 + current * 40, Graphics.TOP | Graphics.HCENTER);
        this.graphics.drawString("升级成功!", this.centerX - 1, highlightY + 5 + current * 40, Graphics.TOP | Graphics.HCENTER);
        this.graphics.drawString("升级成功!", this.centerX, highlightY + 5 + current * 40 + 1, Graphics.TOP | Graphics.HCENTER);
        this.graphics.drawString("升级成功!", this.centerX, highlightY + 5 + current * 40 - 1, Graphics.TOP | Graphics.HCENTER);
        this.graphics.setColor(10547440);
        this.graphics.drawString("升级成功!", this.centerX, highlightY + 5 + current * 40, Graphics.TOP | Graphics.HCENTER);
        if (this.state.sparkleTicks / 3 % upgradeSparkleFrames.length == upgradeSparkleFrames.length - 1) {
          this.state.showSuccess = false;
          this.state.sparkleTicks = 0;
        }
      }
      break;
    }
    case 4:
      this.graphics.setColor(3942936);
      for (int i = 0; i < length; i++) {
        this.graphics.drawString(data[i], x + 50, y + 10 + i * 40, Graphics.TOP | Graphics.LEFT);
        if (this.state.arenaStep == 2) {
          // At arenaStep 2 rows above arenaTiersOpen are locked; at other steps rows above
          // arenaProgress[arenaTier] are.
          if (i > this.state.arenaTiersOpen) {
            drawFrame(35, 68, this.screenWidth - 10, y + 10 + i * 40, Graphics.TOP | Graphics.RIGHT);
          }
        }
        else if (i > this.state.arenaProgress[this.state.arenaTier]) {
          drawFrame(35, 68, this.screenWidth - 10, y + 10 + i * 40, Graphics.TOP | Graphics.RIGHT);
        }
      }

      this.graphics.setColor(0);
      this.graphics.drawString(data[current], x + 50, y + 10 + current * 40, Graphics.TOP | Graphics.LEFT);
      if (this.state.arenaStep == 2) {
        if (current > this.state.arenaTiersOpen) {
          drawFrame(35, 69, this.screenWidth - 10, y + 10 + current * 40, Graphics.TOP | Graphics.RIGHT);
        }
        break;
      }
      if (current > this.state.arenaProgress[this.state.arenaTier]) {
        drawFrame(35, 69, this.screenWidth - 10, y + 10 + current * 40, Graphics.TOP | Graphics.RIGHT);
      }
      break;
    case 5:
      this.graphics.setColor(3942936);
      for (int i = 0; i < length; i++) {
        this.graphics.drawString(data[i], x + 50, y + 10 + i * 40, Graphics.TOP | Graphics.LEFT);
      }
      this.graphics.setColor(0);
      this.graphics.drawString(data[current], x + 50, y + 10 + current * 40, Graphics.TOP | Graphics.LEFT);
      this.graphics.setColor(16711680);
      // A purchase counts as complete when its done count in bestTimes equals its required count
      // in colorPalette; items 0, 1, 2 and 5 mark rows 0, 1, 2 and 5.
      if (this.state.bestTimes[0] == this.state.colorPalette[0])
        this.graphics.drawString("已购买", this.screenWidth - 5, y + 10 + 0, Graphics.TOP | Graphics.RIGHT);
      if (this.state.bestTimes[1] == this.state.colorPalette[1])
        this.graphics.drawString("已购买", this.screenWidth - 5, y + 10 + 40, Graphics.TOP | Graphics.RIGHT);
      if (this.state.bestTimes[2] == this.state.colorPalette[2])
        this.graphics.drawString("已购买", this.screenWidth - 5, y + 10 + 80, Graphics.TOP | Graphics.RIGHT);
      if (this.state.bestTimes[5] == this.state.colorPalette[5])
        this.graphics.drawString("已购买", this.screenWidth - 5, y + 10 + 200, Graphics.TOP | Graphics.RIGHT);
      break;
    default:
      break;
    }

    // Any shopType other than -1 adds an icon and a price column to every row.
    if (shopType != -1) {
      int[] priceSlots = { 1, 2, 3, 5, 6, 7, 8 };

      String[] tip = { "", "", "" };
      int[][] shopIcons = { { 28, 27, 26, 25, 20 }, { 15, 22, 23, 16, 13, 17, 11 }, { 0 } };

      this.graphics.setColor(16314560);
      for (int i = 0; i < length; i++) {
        if (this.state.nextScreen == 26) {
          // On screen 26 rows show entries of tip instead of icons; tip has three entries, so such
          // lists must not exceed three rows.
          this.graphics.drawString(tip[i], x + 5, y + 5 + i * 40, Graphics.TOP | Graphics.LEFT);
        }
        else {
          drawFrame(37, shopIcons[shopType][i], x + 5, y + 5 + i * 40, Graphics.TOP | Graphics.LEFT);
        }
        // List type 1 maps rows onto price slots through priceSlots, which skips slot 4.
        if (shopType == 1) {
          drawFrame(37, 40, this.screenWidth - 70, y + 5 + i * 40, Graphics.TOP | Graphics.RIGHT);
          this.graphics.drawString("" + GameData.prices[shopType][priceSlots[i]], this.screenWidth - 5, y + 5 + i * 40, Graphics.TOP | Graphics.RIGHT);
        }
        else {
          drawFrame(37, 40, this.screenWidth - 40, y + 5 + i * 40, Graphics.TOP | Graphics.RIGHT);
          this.graphics.drawString("" + GameData.prices[shopType][i], this.screenWidth - 5, y + 5 + i * 40, Graphics.TOP | Graphics.RIGHT);
        }
      }

      // On screen 25 the highlighted price is read through priceSlots, matching the type 1 row
      // mapping.
      if (this.state.nextScreen == 25) {
        this.graphics.setColor(0);
        this.graphics.drawString("" + GameData.prices[shopType][priceSlots[current]], this.screenWidth - 5, y + 5 + current * 40, Graphics.TOP | Graphics.RIGHT);
      }
      else
      {
        this.graphics.setColor(0);
        this.graphics.drawString("" + GameData.prices[shopType][current], this.screenWidth - 5, y + 5 + current * 40, Graphics.TOP | Graphics.RIGHT);
      }

      if (this.state.showSuccess) {
        int[] buySparkleFrames = { 89, 86, 8, 5, 2 };
        this.state.sparkleTicks += 1;
        for (int i = 0; i < 15; i++) {
          drawFrame(4, buySparkleFrames[(this.state.sparkleTicks / 3 % buySparkleFrames.length)], x + 3 + i * 20, highlightY + 35 + current * 40, Graphics.BOTTOM | Graphics.LEFT);
        }
        this.graphics.setColor(0);
        this.graphics.drawString("购买成功!", this.centerX + 1, highlightY + 5 + current * 40, Graphics.TOP | Graphics.HCENTER);
        this.graphics.drawString("购买成功!", this.centerX - 1, highlightY + 5 + current * 40, Graphics.TOP | Graphics.HCENTER);
        this.graphics.drawString("购买成功!", this.centerX, highlightY + 5 + current * 40 + 1, Graphics.TOP | Graphics.HCENTER);
        this.graphics.drawString("购买成功!", this.centerX, highlightY + 5 + current * 40 - 1, Graphics.TOP | Graphics.HCENTER);
        this.graphics.setColor(10547440);
        this.graphics.drawString("购买成功!", this.centerX, highlightY + 5 + current * 40, Graphics.TOP | Graphics.HCENTER);
        if (this.state.sparkleTicks / 3 % buySparkleFrames.length == buySparkleFrames.length - 1) {
          this.state.showSuccess = false;
          this.state.sparkleTicks = 0;
        }
      }
    }
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    // The bottom edge sits just below the counted rows at frameTop + visibleRows * 40 + 1, e.g. 18
    // + 4 * 40 + 1 = 179.
    drawFrame(34, 18, x + this.screenWidth, frameTop + visibleRows * 40 + 1, Graphics.TOP | Graphics.RIGHT);
    drawRegionAt(34, 18, x + 1, frameTop + visibleRows * 40 + 1, Graphics.TOP | Graphics.LEFT, 2);
    // The mission list bounds its cursor by columnListSize, and the arena and type-1 lists by
    // listSize - 1.
    if (contentType == 1)
      drawUpDownArrows(frameTop - 18, frameTop + visibleRows * 40 + 3, this.state.columnListSize, current);
    else if ((contentType == 4) || (shopType == 1)) {
      drawUpDownArrows(frameTop - 18, frameTop + visibleRows * 40 + 3, this.state.listSize - 1, current);
    }
    // Every other list uses listSize as the last index for its arrows.
    if ((contentType != 4) && (contentType != 1) && (shopType != 1))
      drawUpDownArrows(frameTop - 18, frameTop + visibleRows * 40 + 3, this.state.listSize, current);
  }

  /**
   * Compact HP and gold panel at the given offset; the HP bar uses the HUD's 116 px rule, so
   * maxHitPoints must not be zero.
   */
  private void drawHpMoneyPanel(int offsetX, int offsetY)
  {
    drawFrame(36, 17, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    drawFrame(37, 34, offsetX + 66 + 117, offsetY, Graphics.TOP | Graphics.RIGHT);
    drawRegionAt(37, 34, offsetX + 66, offsetY, Graphics.TOP | Graphics.LEFT, 2);
    fillRect(offsetX + 67, offsetY + 1, 116 * this.state.player.hitPoints / this.state.player.maxHitPoints, 20, 9817162);
    drawFrame(37, 33, offsetX + 66, offsetY + 23, Graphics.TOP | Graphics.LEFT);
    drawFrame(37, 75, offsetX + 68, offsetY + 27, Graphics.TOP | Graphics.LEFT);
    drawNumber(this.state.gold, offsetX + 85, offsetY + 27, Graphics.TOP | Graphics.LEFT, 0);
  }

  /**
   * 1 px black frame around a filled box with wrapped black text; it also draws the ok and cancel
   * buttons on every call.
   */
  private void drawNoteBox(int x, int y, int width, int height, String text)
  {
    this.graphics.setColor(0);
    this.graphics.fillRect(x, y, width, height);
    this.graphics.setColor(16310408);
    this.graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
    drawWrappedText(this.graphics, text, x + 3, y, width - 3, height - 3, 0);
    drawButtons("ok", "cancel");
  }

  /**
   * Panel built from sprite 34 frames, each drawn as a mirrored pair: frame 12 on top and rows of
   * frame 11 every 22 px. Style 0 closes with frame 10 raised by footerOffset and wraps text;
   * style 1 closes with frame 12 flipped by transforms 1 and 3 and raised by bottomOffset, then
   * wraps text or draws one centred line. Other styles draw no text.
   */
  private void drawPanel(int x, int y, int rows, String text, int style, int plainText, int bottomOffset, int footerOffset)
  {
    drawFrame(34, 12, x + this.screenWidth, y, Graphics.TOP | Graphics.RIGHT);
    drawRegionAt(34, 12, x + 1, y, Graphics.TOP | Graphics.LEFT, 2);
    for (int i = 0; i < rows; i++) {
      drawFrame(34, 11, x + this.screenWidth, y + 22 + i * 22, Graphics.TOP | Graphics.RIGHT);
      drawRegionAt(34, 11, x + 1, y + 22 + i * 22, Graphics.TOP | Graphics.LEFT, 2);
    }

    if (style == 0) {
      drawFrame(34, 10, x + this.screenWidth, y + 22 + rows * 22 - footerOffset, Graphics.TOP | Graphics.RIGHT);
      drawRegionAt(34, 10, x + 1, y + 22 + rows * 22 - footerOffset, Graphics.TOP | Graphics.LEFT, 2);

      drawWrappedText(this.graphics, text, x + 3, y + 3, this.screenWidth - 5, 56 + rows * 22, 0);
    }
    else if (style == 1) {
      drawRegionAt(34, 12, x + this.screenWidth, y + 16 + rows * 22 - bottomOffset, Graphics.TOP | Graphics.RIGHT, 1);

      drawRegionAt(34, 12, x + 1, y + 16 + rows * 22 - bottomOffset, Graphics.TOP | Graphics.LEFT, 3);
      if (plainText == 0)
        drawWrappedText(this.graphics, text, x + 3, y + 2, this.screenWidth - 5, 36 + rows * 22, 0);
      else {
        this.graphics.setColor(0);
        // The single line moves up by a quarter of bottomOffset.
        this.graphics.drawString(text, this.centerX, y + 5 - (bottomOffset >> 1 >> 1), Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  /**
   * Style 0 adds frame 18 bars at top and bottom; topOffset raises the top bar and bottomOffset
   * moves the bottom bar down, so drawSlots' -48 raises it.
   */
  public void drawBackdrop(int style, int topOffset, int bottomOffset)
  {
    fillBackground();
    if (style == 0) {
      drawFrame(34, 18, this.screenWidth, 0 - topOffset, Graphics.TOP | Graphics.RIGHT);
      drawRegionAt(34, 18, 1, 0 - topOffset, Graphics.TOP | Graphics.LEFT, 2);
      drawFrame(34, 18, this.screenWidth, this.screenHeight + bottomOffset, Graphics.BOTTOM | Graphics.RIGHT);
      drawRegionAt(34, 18, 1, this.screenHeight + bottomOffset, Graphics.BOTTOM | Graphics.LEFT, 2);
    }
  }

  /**
   * Nine-row panel plus frame 14 of sprite 12, at (x + 38, y + 60) for position 0 and at (x + 10,
   * y + 90) otherwise.
   */
  public void drawTalkBox(int x, int y, int face, int position)
  {
    drawPanel(x, y + 2, 9, " ", 0, 0, 0, 0);
    if (position == 0) {
      drawFrame(12, 14, x + 38, y + 60, Graphics.TOP | Graphics.LEFT);
    }
    else {
      drawFrame(12, 14, x + 10, y + 90, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Box with a 1 px border. Style 0 wraps the text and adds a speech tail below its left side; any
   * other style draws one centred line.
   */
  public void drawMessageBox(int x, int y, int width, int height, int style, String text)
  {
    this.graphics.setColor(14194688);
    this.graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
    this.graphics.setColor(16314560);
    this.graphics.fillRect(x, y, width, height);
    if (style == 0) {
      drawWrappedText(this.graphics, text, x + 3, y, width - 3, height, 0);
      // speech bubble tail
      this.graphics.setColor(16314560);
      // Each tail row is 2 px narrower, and its border pixels step 2 px left per row until the
      // tail closes at x + 10.
      this.graphics.drawLine(x + 11, y + height + 1 - 1, x + 24, y + height + 1 - 1);
      this.graphics.drawLine(x + 11, y + height + 2 - 1, x + 22, y + height + 2 - 1);
      this.graphics.drawLine(x + 11, y + height + 3 - 1, x + 20, y + height + 3 - 1);
      this.graphics.drawLine(x + 11, y + height + 4 - 1, x + 18, y + height + 4 - 1);
      this.graphics.drawLine(x + 11, y + height + 5 - 1, x + 16, y + height + 5 - 1);
      this.graphics.drawLine(x + 11, y + height + 6 - 1, x + 14, y + height + 6 - 1);
      this.graphics.setColor(14194688);
      this.graphics.drawLine(x + 10, y + height + 1 - 1, x + 10, y + height + 8 - 1);
      this.graphics.drawLine(x + 26, y + height + 1 - 1, x + 26 + 1, y + height + 1 - 1);
      this.graphics.drawLine(x + 24, y + height + 2 - 1, x + 24 + 1, y + height + 2 - 1);
      this.graphics.drawLine(x + 22, y + height + 3 - 1, x + 22 + 1, y + height + 3 - 1);
      this.graphics.drawLine(x + 20, y + height + 4 - 1, x + 20 + 1, y + height + 4 - 1);
      this.graphics.drawLine(x + 18, y + height + 5 - 1, x + 18 + 1, y + height + 5 - 1);
      this.graphics.drawLine(x + 16, y + height + 6 - 1, x + 16 + 1, y + height + 6 - 1);
      this.graphics.drawLine(x + 14, y + height + 7 - 1, x + 14 + 1, y + height + 7 - 1);
      this.graphics.drawLine(x + 11, y + height + 8 - 1, x + 13, y + height + 8 - 1);
    }
    else {
      this.graphics.setColor(0);
      this.graphics.drawString(text, this.centerX, y + 5, Graphics.TOP | Graphics.HCENTER);
    }
  }

  public void fillBackground()
  {
    this.graphics.setColor(8616554);
    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
  }

  /**
   * Draws one mission row. pageOffset 1 reads the next page for the slide animation. Stars are shown
   * for available missions, otherwise a status icon from missionStateIcons indexed by mission state.
   */
  public void drawMissionRow(int x, int y, int length, int row, int pageOffset)
  {
    this.graphics.drawString(GameData.missionTexts[GameData.missionTable[(this.state.boardPage + pageOffset)][row]], x + 50, y + 1 + row * 40, Graphics.TOP | Graphics.LEFT);
    // Status 1 shows the star total with a star frame, or frame 70 when the total is 0.
    if (this.state.missionStatus[((this.state.boardPage + pageOffset) * length + row)] == 1) {
      if (this.state.difficultyWins[GameData.missionTable[(this.state.boardPage + pageOffset)][row]] + this.state.difficultyWins[(GameData.missionTable[(this.state.boardPage + pageOffset)][row] + 1)] + this.state.difficultyWins[(GameData.missionTable[(this.state.boardPage + pageOffset)][row] + 2)] != 0)
      {
        this.graphics.drawString("" + (this.state.difficultyWins[GameData.missionTable[(this.state.boardPage + pageOffset)][row]] + this.state.difficultyWins[(GameData.missionTable[(this.state.boardPage + pageOffset)][row] + 1)] + this.state.difficultyWins[(GameData.missionTable[(this.state.boardPage + pageOffset)][row] + 2)]), 145 + x, y + row * 40, Graphics.TOP | Graphics.RIGHT);
        drawFrame(35, 67, 180 + x, y + 4 + row * 40, Graphics.TOP | Graphics.RIGHT);
      }
      else {
        drawFrame(35, 70, 180 + x, y + 1 + row * 40, Graphics.TOP | Graphics.RIGHT);
      }
    }
    else
      drawFrame(35, this.missionStateIcons[this.state.missionStatus[((this.state.boardPage + pageOffset) * length + row)]], 180 + x, y + 1 + row * 40, Graphics.TOP | Graphics.RIGHT);
  }

  public void drawRowDetail(int x, int y, int length, int row, int choice)
  {
  }

  /**
   * Types 0 to 3 map to sprite 35 frames 16, 14, 15 and 13, bottom-centred on the screen centre;
   * other types draw nothing.
   */
  public void drawResultIcon(int type)
  {
    switch (type)
    {
    case 0:
      drawFrame(35, 16, this.centerX, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
      break;
    case 1:
      drawFrame(35, 14, this.centerX, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
      break;
    case 2:
      drawFrame(35, 15, this.centerX, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
      break;
    case 3:
      drawFrame(35, 13, this.centerX, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
      break;
    default:
      break;
    }
  }

  /**
   * Ride vehicle built from sprite 18 images; carX 200 places the body at the camera x, and each
   * larger carX moves it right by the same amount.
   */
  public void drawCar(int carX)
  {
    int[] lastPartFrames = { 59, 60, 61, 62 };
    int offsetX = this.state.cameraX;
    int offsetY = this.state.cameraY - 56;
    int shake = 1;
    // With shake 1, tickCounter % shake is always 0; at ridePhase 4 the body bobs by 0 or 1 px.
    if (this.state.ridePhase == 4) {
      shake = 2;
    }
    if (this.state.onRide) {
      // The rider is placed at a fixed screen y of 176 plus shake, without the camera y.
      drawNpcFrame(0, 0, 60 + offsetX + carX - 200, 120 + this.state.tickCounter % shake + 56, 79);
    }

    this.graphics.drawImage(this.sprites[18][55], 0 + offsetX + carX - 200, 147 + offsetY + this.state.tickCounter % shake, Graphics.BOTTOM | Graphics.LEFT);

    if (this.state.ridePhase == 4) {
      this.graphics.drawImage(this.sprites[18][57], 16 + offsetX + carX - 200, 152 + offsetY, Graphics.BOTTOM | Graphics.LEFT);
      this.graphics.drawImage(this.sprites[18][57], 43 + offsetX + carX - 200, 152 + offsetY, Graphics.BOTTOM | Graphics.LEFT);
      this.graphics.drawImage(this.sprites[18][57], 107 + offsetX + carX - 200, 152 + offsetY, Graphics.BOTTOM | Graphics.LEFT);

      this.graphics.drawImage(this.sprites[18][56], 10 + offsetX + carX - 200, 132 + offsetY + this.state.tickCounter % shake, Graphics.BOTTOM | Graphics.LEFT);
    }
    else if (this.state.tickCounter % 4 <= 1) {
      // Wheels switch between images 57 and 58 every 2 ticks; at ridePhase 4 they stay on 57 and
      // image 56 is added.
      this.graphics.drawImage(this.sprites[18][57], 16 + offsetX + carX - 200, 152 + offsetY, Graphics.BOTTOM | Graphics.LEFT);
      this.graphics.drawImage(this.sprites[18][57], 43 + offsetX + carX - 200, 152 + offsetY, Graphics.BOTTOM | Graphics.LEFT);
      this.graphics.drawImage(this.sprites[18][57], 107 + offsetX + carX - 200, 152 + offsetY, Graphics.BOTTOM | Graphics.LEFT);
    }
    else {
      this.graphics.drawImage(this.sprites[18][58], 16 + offsetX + carX - 200, 152 + offsetY, Graphics.BOTTOM | Graphics.LEFT);
      this.graphics.drawImage(this.sprites[18][58], 43 + offsetX + carX - 200, 152 + offsetY, Graphics.BOTTOM | Graphics.LEFT);
      this.graphics.drawImage(this.sprites[18][58], 107 + offsetX + carX - 200, 152 + offsetY, Graphics.BOTTOM | Graphics.LEFT);
    }

    // The last part cycles images 59 to 62, one every 3 ticks, at the fixed screen y 150.
    this.graphics.drawImage(this.sprites[18][lastPartFrames[(this.state.tickCounter / 3 % 4)]], 124 + offsetX + carX - 200, 150, Graphics.BOTTOM | Graphics.LEFT);
  }

  /**
   * Types 0 to 2 choose the question; other types show the box without text. The yes/no choice
   * follows choiceIndex.
   */
  public void drawReturnPrompt(int type)
  {
    drawBackdrop(0, 0, 0);
    drawTalkBox(0, 20, 1, 0);
    if (type == 0) {
      drawMessageBox(110, 40, 120, 90, 0, "是否马上返回基地?如果是任务中则会放弃任务!");
    }
    else if (type == 1) {
      drawMessageBox(110, 40, 120, 90, 0, "是否立即到达任务区!需200元.");
    }
    else if (type == 2) {
      drawMessageBox(110, 40, 120, 90, 0, "金钱不足,做任务可以获得金钱.");
    }
    drawFrame(34, 13, this.screenWidth, 196, Graphics.TOP | Graphics.RIGHT);
    drawRegionAt(34, 13, 1, 196, Graphics.TOP | Graphics.LEFT, 2);
    drawTwoChoice(201, this.state.choiceIndex);
  }

  /**
   * Full-screen tip from GameData.tips at tipIndex, in a talk box with the face at its lower
   * position.
   */
  public void drawTip() {
    drawBackdrop(0, 0, 0);
    drawTalkBox(0, 20, 1, 1);
    drawMessageBox(100, 70, 120, 120, 0, GameData.tips[this.state.tipIndex]);
  }

  /**
   * Title fly-in. Pieces 3, 4, 2, 1 and 0 each move through five coordinate pairs in logoPathCoords,
   * one step per call, and the pieces already placed are redrawn. Then logoSteps[5] grows by 4 px
   * per call to wipe in the last piece through a moving clip, and logoAnimating is cleared at
   * screenWidth + 95.
   */
  public void drawLogoAnimation() {
    // Nothing moves during the first 11 ticks.
    if (this.state.sceneTicks > 10) {
      if (this.state.logoSteps[0] < 4) {
        this.state.logoSteps[0] += 1;
        this.graphics.drawImage(this.sprites[11][3], this.logoPathCoords[0][(0 + 2 * this.state.logoSteps[0])], this.logoPathCoords[0][(1 + 2 * this.state.logoSteps[0])], Graphics.TOP | Graphics.LEFT);
      }
      else if (this.state.logoSteps[1] < 4) {
        this.state.logoSteps[1] += 1;

        this.graphics.drawImage(this.sprites[11][4], this.logoPathCoords[1][(0 + 2 * this.state.logoSteps[1])], this.logoPathCoords[1][(1 + 2 * this.state.logoSteps[1])], Graphics.TOP | Graphics.LEFT);

        this.graphics.drawImage(this.sprites[11][3], 182, 15, Graphics.TOP | Graphics.LEFT);
      }
      else if (this.state.logoSteps[2] < 4) {
        this.state.logoSteps[2] += 1;
        this.graphics.drawImage(this.sprites[11][2], this.logoPathCoords[2][(0 + 2 * this.state.logoSteps[2])], this.logoPathCoords[2][(1 + 2 * this.state.logoSteps[2])], Graphics.TOP | Graphics.LEFT);

        this.graphics.drawImage(this.sprites[11][3], 182, 15, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.sprites[11][4], 182, 101, Graphics.TOP | Graphics.LEFT);
      }
      else if (this.state.logoSteps[3] < 4) {
        this.state.logoSteps[3] += 1;
        this.graphics.drawImage(this.sprites[11][1], this.logoPathCoords[3][(0 + 2 * this.state.logoSteps[3])], this.logoPathCoords[3][(1 + 2 * this.state.logoSteps[3])], Graphics.TOP | Graphics.LEFT);

        this.graphics.drawImage(this.sprites[11][3], 182, 15, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.sprites[11][4], 182, 101, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.sprites[11][2], 121, 15, Graphics.TOP | Graphics.LEFT);
      }
      else if (this.state.logoSteps[4] < 4) {
        this.state.logoSteps[4] += 1;

        this.graphics.drawImage(this.sprites[11][0], this.logoPathCoords[4][(0 + 2 * this.state.logoSteps[4])], this.logoPathCoords[4][(1 + 2 * this.state.logoSteps[4])], Graphics.TOP | Graphics.LEFT);

        this.graphics.drawImage(this.sprites[11][3], 182, 15, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.sprites[11][4], 182, 101, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.sprites[11][2], 121, 15, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.sprites[11][1], 121, 143, Graphics.TOP | Graphics.LEFT);
      }
      else if (this.state.logoSteps[5] < this.screenWidth + 95) {
        this.graphics.drawImage(this.sprites[11][3], 182, 15, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.sprites[11][4], 182, 101, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.sprites[11][2], 121, 15, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.sprites[11][1], 121, 143, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.sprites[11][0], 22, 15, Graphics.TOP | Graphics.LEFT);
        this.state.logoSteps[5] += 4;

        // Wipe clip: left edge screenWidth - 2 * step and width step, so at step 40 on a 240 px
        // screen it runs from 160 to 200. Once step passes centerX + 90 the width also grows by
        // three times logoSteps[6].
        if (this.state.logoSteps[5] < this.centerX + 90)
          this.graphics.setClip(this.screenWidth - this.state.logoSteps[5] * 2, 223, this.state.logoSteps[5], 60);
        else {
          this.state.logoSteps[6] += 4;
          this.graphics.setClip(this.screenWidth - this.state.logoSteps[5] * 2, 223, this.state.logoSteps[5] + this.state.logoSteps[6] * 3, 60);
        }
        this.graphics.drawImage(this.sprites[11][5], 28, 223, Graphics.TOP | Graphics.LEFT);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.state.logoSteps[5] < this.centerX + 90) {
          // A second 40 px strip moves left ahead of the main wipe until the step reaches centerX
          // + 90.
          this.graphics.setClip(this.screenWidth + 190 - this.state.logoSteps[5] * 2, 223, 40, 60);
          this.graphics.drawImage(this.sprites[11][5], 28, 223, Graphics.TOP | Graphics.LEFT);
          this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
      }
      else
        this.state.logoAnimating = false;
    }
  }

  /**
   * 7 by 7 cross of two nested colours from iconColors[index] with a 1 px centre dot; index must
   * be 0 to 4.
   */
  private void drawIcon(int x, int y, int index)
  {
    int[][] iconColors = { { 7114392, 7196662 }, { 5866791, 10138977 }, { 6242094, 7887938 }, { 8739884, 12094508 }, { 6242094, 7887938 } };

    this.graphics.setColor(iconColors[index][0]);
    this.graphics.fillRect(x, y, 7, 5);
    this.graphics.fillRect(x + 1, y - 1, 5, 7);
    this.graphics.setColor(iconColors[index][1]);
    this.graphics.fillRect(x + 1, y + 1, 5, 3);
    this.graphics.fillRect(x + 2, y, 3, 5);
    this.graphics.setColor(iconColors[index][0]);
    this.graphics.fillRect(x + 2, y + 1, 3, 3);
    this.graphics.setColor(iconColors[index][1]);
    this.graphics.fillRect(x + 3, y + 2, 1, 1);
  }

  /**
   * For item i, bestTimes[i] is the count already done and colorPalette[i] the count required, and
   * equal values mean complete. confirmState 1 shows the item's message text; confirmState 2 shows
   * the count for items other than 3, 4 and 8. drawPayStatus can overlay either.
   */
  public void drawPayment() {
    drawBackdrop(0, 0, 0);
    drawPanel(0, 20, 9, this.separator[0], 0, 0, 0, 0);
    if (this.state.confirmState == 1) {
      drawPanel(0, 20, 9, GameData.messageText[this.state.errorCode], 0, 0, 0, 0);
      drawButtons("ok", "cancel");
    }
    else if ((this.state.confirmState == 2) && (this.state.errorCode != 3) && (this.state.errorCode != 4) && (this.state.errorCode != 8))
    {
      if (this.state.bestTimes[this.state.errorCode] == 0) {
        this.graphics.drawString("是否发送短信,每条1元,", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);

        // For a required 3 with 1 done, the continue line shows 2 remaining.
        this.graphics.drawString("需发" + this.state.colorPalette[this.state.errorCode] + "条!", this.centerX, this.centerY + 22, Graphics.TOP | Graphics.HCENTER);
        drawButtons("ok", "cancel");
      } else if ((this.state.bestTimes[this.state.errorCode] > 0) && (this.state.bestTimes[this.state.errorCode] != this.state.colorPalette[this.state.errorCode])) {
        this.graphics.drawString("是否继续发送,还需" + (this.state.colorPalette[this.state.errorCode] - this.state.bestTimes[this.state.errorCode]) + "条", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);

        drawButtons("ok", "cancel");
      }
    }
    drawPayStatus(this.state.labelIndex);
  }

  /**
   * Offer of two gold amounts. While fade is 0 the player picks with triggerSide; after that, side
   * 0 shows item 3's message or remaining count, and side 1 shows item 4's text with a prefix
   * chosen by cheat.
   */
  public void drawMoneyOffer() {
    drawBackdrop(0, 0, 0);
    if (this.state.fade == 0) {
      drawUpDownArrows(this.centerY - 44 - 15, this.centerY + 18 + 40, 0, 4);

      drawFrame(34, 14, this.centerX, this.centerY - 44, Graphics.TOP | Graphics.HCENTER);
      drawFrame(34, 14, this.centerX, this.centerY + 18, Graphics.TOP | Graphics.HCENTER);
      if (this.state.triggerSide == 0)
        drawFrame(34, 13, this.centerX, this.centerY - 44, Graphics.TOP | Graphics.HCENTER);
      else {
        drawFrame(34, 13, this.centerX, this.centerY + 18, Graphics.TOP | Graphics.HCENTER);
      }
      this.graphics.setColor(0);

      this.graphics.drawString("金钱10万", this.centerX, this.centerY - 36, Graphics.TOP | Graphics.HCENTER);

      this.graphics.drawString("金钱1万", this.centerX, this.centerY + 28, Graphics.TOP | Graphics.HCENTER);
      drawPanel(0, 20, 0, "您的钱不够用了么？发短信您可以获得!", 0, 0, 0, 0);
      drawButtons("ok", "cancel");
    }
    else {
      this.graphics.setColor(16777215);
      if (this.state.triggerSide == 0) {
        if (this.state.bestTimes[3] == 0) {
          drawPanel(0, 20, 9, GameData.messageText[3], 0, 0, 0, 0);
          drawButtons("ok", "cancel");
        }
        if ((this.state.bestTimes[3] > 0) && (this.state.bestTimes[3] != this.state.colorPalette[3])) {
          this.graphics.drawString("是否继续发送,还需" + (this.state.colorPalette[3] - this.state.bestTimes[3]) + "条", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);

          drawButtons("ok", "cancel");
        }
      }
      else {
        if (this.state.cheat) {
          drawPanel(0, 10, 9, "点击“确定”，短信点播看游戏秘技，可" + GameData.messageText[4], 0, 0, 0, 0);
        }
        else {
          drawPanel(0, 10, 9, "点击“确定”，可" + GameData.messageText[4], 0, 0, 0, 0);
        }
        if (this.state.direction != 3) {
          drawButtons("ok", "cancel");
        }
      }
    }
    drawPayStatus(this.state.labelIndex);
  }

  /**
   * Revive offer: subMenuOption 1 uses item 7, where any positive count already shows success;
   * option 0 uses item 8 with a remaining count until it is complete.
   */
  public void drawRevive() {
    drawBackdrop(0, 0, 0);
    if (this.state.subMenuState == 0) {
      drawUpDownArrows(this.centerY - 44 - 15, this.centerY + 18 + 40, 0, 4);

      drawFrame(34, 14, this.centerX, this.centerY - 44, Graphics.TOP | Graphics.HCENTER);
      drawFrame(34, 14, this.centerX, this.centerY + 18, Graphics.TOP | Graphics.HCENTER);
      if (this.state.subMenuOption == 0)
        drawFrame(34, 13, this.centerX, this.centerY - 44, Graphics.TOP | Graphics.HCENTER);
      else {
        drawFrame(34, 13, this.centerX, this.centerY + 18, Graphics.TOP | Graphics.HCENTER);
      }
      this.graphics.setColor(0);

      this.graphics.drawString("两元复活", this.centerX, this.centerY - 44, Graphics.TOP | Graphics.HCENTER);

      this.graphics.drawString("一元复活", this.centerX, this.centerY + 22, Graphics.TOP | Graphics.HCENTER);
      drawPanel(0, 20, 0, "强敌面前岂能倒下，立即原地满血复活！", 0, 0, 0, 0);
      drawButtons("ok", "cancel");
    }
    else {
      this.graphics.setColor(16777215);
      if (this.state.subMenuOption == 1) {
        if (this.state.bestTimes[7] == 0) {
          drawPanel(0, 20, 9, GameData.messageText[7], 0, 0, 0, 0);
          if (this.state.direction != 3) {
            drawButtons("ok", "cancel");
          }
        }

        if (this.state.bestTimes[7] > 0) {
          this.graphics.drawString("购买成功!", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);

          drawButtons(null, "cancel");
        }
      }
      else {
        if (this.state.bestTimes[8] == 0) {
          drawPanel(0, 20, 9, GameData.messageText[8], 0, 0, 0, 0);
          if (this.state.direction != 3) {
            drawButtons("ok", "cancel");
          }
        }

        if ((this.state.bestTimes[8] > 0) && (this.state.bestTimes[8] != this.state.colorPalette[8])) {
          this.graphics.drawString("是否继续发送,还需" + (this.state.colorPalette[8] - this.state.bestTimes[8]) + "条", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);

          drawButtons("ok", "cancel");
        }
      }
    }

    drawPayStatus(this.state.labelIndex);
  }

  /**
   * direction 1 shows a purchase in progress, 3 a result for item, and 2 a failure; other values
   * add nothing.
   */
  public void drawPayStatus(int item)
  {
    if (this.state.direction == 1) {
      drawPanel(0, 20, 9, this.separator[0], 0, 0, 0, 0);
      this.graphics.setColor(0);
      this.graphics.drawString("购买中...", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);

      drawFrame(34, 18, 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }
    else if (this.state.direction == 3) {
      drawPanel(0, 20, 9, this.separator[0], 0, 0, 0, 0);
      this.graphics.setColor(0);
      // Item 4 always reports success here; other items report success only once their done count
      // equals the required count.
      if (item == 4) {
        this.graphics.drawString("购买成功!", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);

        drawButtons("", "cancel");
      }
      else if (this.state.bestTimes[item] == 0) {
        this.graphics.drawString("是否发送短信,每条1元,", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);

        this.graphics.drawString("需发" + this.state.colorPalette[item] + "条!", this.centerX, this.centerY + 22, Graphics.TOP | Graphics.HCENTER);
        drawButtons("ok", "cancel");
      } else if (this.state.bestTimes[item] == this.state.colorPalette[item]) {
        this.graphics.drawString("购买成功!", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);

        drawButtons("", "cancel");
      } else {
        this.graphics.drawString("是否继续发送,还需" + (this.state.colorPalette[item] - this.state.bestTimes[item]) + "条", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);

        drawButtons("ok", "cancel");
      }
    } else if (this.state.direction == 2) {
      drawPanel(0, 20, 9, this.separator[0], 0, 0, 0, 0);
      this.graphics.setColor(0);
      this.graphics.drawString("购买失败", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);

      drawButtons(null, "cancel");
    }
  }
}
