/*
 * Draws every screen of a side-scrolling game on a full-screen canvas and records key input for
 * the game loop. paint branches on screenState: splash and menu transitions, the gameplay scene
 * built from GameMap rows around the Player's scroll offset, loading wipes, and the fail, success
 * and trial-end screens. Gameplay drawing also changes shared state: it spawns bullets, clears hit
 * bombs, advances explosion bookkeeping, and loads or frees image sheets once per screen change,
 * guarded by imagesFreed. The key callbacks set held and pressed flags that other code reads;
 * resetKeys clears them, and it runs on every loading wipe.
 */
package Speeds;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the platform FullCanvas, so paint receives the whole screen; every drawing branch sets
 * its own clip before it draws.
 */
public class MainCanvas extends FullCanvas {

    // Game state
    protected Player gameState = null;
    /**
     * The constructor gives the Player to this GameMap, so both share one game state. paint reads
     * the player's offset, posX, state, lives, collected and energy, and reads the level's tile,
     * mark and flag arrays.
     */
    protected GameMap level = null;
    /**
     * Values outside those listed draw nothing except the demo image overlay at the end of paint.
     */
    protected int screenState = 0; // 0 splash, 1 main menu, 2 gameplay, 3 loading, 4 fail, 5 success, 100 trial end

    // Image resources
    private Image logoImage = null;
    /**
     * Holds backdrops and map terrain, addressed through spriteFrames. It is loaded on the first
     * gameplay frame and set to null on the fail, success and trial-end screens.
     */
    private Image spriteSheet = null;
    /**
     * Holds opponents, bombs, pillars, the player, bullets and explosions, addressed through
     * spriteFrames and sheetRects.
     */
    private Image characterSheet = null;
    private Image gameLogo = null;
    /**
     * buttonImage and highlightImage are solid translucent 50x15 ARGB images, made in the
     * constructor and used as fills for menu buttons.
     */
    private Image buttonImage = null;
    /**
     * One sheet that HUD and menu draws cut apart with clips: the lives icon at source x 0, a
     * second icon at source x 20, energy pips at source x 36 and the menu cursor at source x 47.
     */
    private Image statusIcon = null;
    private Image highlightImage = null;
    private Image backgroundImage = null;
    /**
     * Drawn at x 96 on odd frames of every screen, over everything else.
     */
    Image demoImage = null;

    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Pixel width of one map row column. The camera split, every column position and the
     * shooter-facing test all divide or multiply by it.
     */
    private int tileSize = 8;
    /**
     * One-shot guard for the asset swap of the current screen. Screen 1 and the wipe phase of
     * screens 4, 5 and 100 set it false; the first full draw after that loads or frees sheets and
     * sets it true.
     */
    private boolean imagesFreed = false;

    private Display display = null;

    // Rendering helpers
    protected short bgScrollX = 0;  // background 1 scroll value
    /**
     * bgScrollX and fgScrollX are pixel offsets subtracted from the repeated layer 1 and layer 2
     * backdrop copies; paint only reads them.
     */
    protected short fgScrollX = 0;  // background 2 scroll value
    protected short spareCounter = 0;

    // Explosion jitter offsets
    private int shakeX, shakeY;

    private short elapsedTicks = 0;
    private short spareLimit = 80;

    // Input state
    protected short cursorIndex = 0;
    /**
     * Holds the last Graphics passed to drawMenu or drawProgress.
     */
    protected Graphics currentGraphics = null;
    protected boolean upHeld = false;     // true while key is held
    protected boolean upPressed = false;  // set when the key is pressed
    protected boolean downHeld = false;
    protected boolean downPressed = false;
    protected boolean leftHeld = false;
    protected boolean leftPressed = false;
    protected boolean rightHeld = false;
    protected boolean rightPressed = false;
    protected boolean fireHeld = false;
    protected boolean firePressed = false;
    protected boolean releaseFlag = false; // set when left, right or fire is released
    protected boolean keyInputSeen = false; // set on any key press

    /**
     * Set by keyPressed for raw key code -7, and softKeyLeft for -6. keyReleased never clears
     * either one; only resetKeys does.
     */
    protected boolean softKeyRight = false;

    protected boolean softKeyLeft = false;

    // Camera helpers
    protected int cameraTile;
    /**
     * cameraTile and cameraSubX split the player's scroll offset into whole tileSize columns and a
     * pixel remainder. For example, offset 100 gives tile 12 and remainder 4, so map row 12+k
     * draws at x = k*8 - 4.
     */
    protected int cameraSubX;
    /**
     * Used only for explosion jitter. nextInt can be negative, so nextInt() % 4 lies in -3..3 and
     * nextInt() % 8 lies in -7..7.
     */
    private Random random;

    // UI state
    protected boolean paused = false;
    protected boolean playing = false;
    /**
     * When set, the splash and the closed menu draw clipped-square transitions sized by
     * transitionStep instead of a static image.
     */
    protected boolean transitionActive = false;
    /**
     * paint expects 0 to 16. For the splash, 0 gives an empty clip at (64,64) and 16 gives the
     * full 128x128 square.
     */
    protected int transitionStep = 0;
    protected int missCount = 0;
    /**
     * Horizontal shift of the 32-pixel backdrop strips drawn while the menu is open.
     */
    protected int viewOffset = 32;
    /**
     * Selects the 32-pixel slice of the menu backdrop that every strip shows; slice n starts at
     * source x 32*n.
     */
    protected int backScroll = 0;
    /**
     * Chooses between two 10-pixel-high cursor frames in statusIcon, at source y 0 or 10.
     */
    protected boolean cursorBlink = false;
    /**
     * Each row is {id, sourceX, sourceY, width, height}. paint indexes rows directly, reads
     * columns 1 to 4 and never reads column 0, which equals the row index. The same table
     * addresses spriteSheet (backdrops, terrain) and characterSheet (opponents, bombs, pillars,
     * explosion), so an index only makes sense with the sheet it is drawn from. Row 28 is the
     * explosion used for bomb hits and blasts.
     */
    protected short[][] spriteFrames = {
       {0, 191, 30, 16, 16},
       {1, 191, 45, 16, 16},
       {2, 191, 14, 16, 16},
       {3, 191, -2, 16, 16},
       {4, 160, 3, 24, 32},
       {5, 2, 40, 24, 32},
       {6, 239, 66, 13, 13},
       {7, 207, 66, 13, 13},
       {8, 0, 0, 32, 90},
       {9, 32, 0, 32, 95},
       {10, 64, 0, 32, 90},
       {11, 96, 0, 32, 90},
       {12, 0, 90, 32, 39},
       {13, 32, 95, 32, 39},
       {14, 64, 90, 32, 39},
       {15, 96, 90, 32, 39},
       {16, 43, 133, 22, 18},
       {17, 128, 100, 48, 20},
       {18, 44, 152, 64, 32},
       {19, 128, 0, 50, 55},
       {20, 0, 161, 34, 23},
       {21, 108, 156, 34, 22},
       {22, 65, 133, 22, 18},
       {23, 0, 133, 44, 27},
       {24, 128, 55, 49, 45},
       {25, 145, 129, 40, 29},
       {26, 108, 129, 40, 29},
       {27, 191, 64, 8, 16},
       {28, 224, 61, 16, 16} //explosion
    };
    /**
     * Rows are {sourceX, sourceY, width, height} in characterSheet. Rows 0 to 13 are indexed by
     * the player's state and drawn with their bottom edge on level.threshold. Rows 14 and 15 are
     * the 4x2 bullet images for forward and backward bullets. Row 0's sourceX is also used as the
     * opponents' height offset.
     */
    protected short[][] sheetRects = {
       {41, 3, 16, 32},
       {25, 3, 16, 32},
       {57, 3, 17, 32},
       {1, 3, 23, 32},
       {74, 11, 22, 24},
       {98, 11, 30, 24},
       {128, 22, 32, 16},
       {129, 40, 16, 32},
       {145, 40, 16, 32},
       {112, 40, 17, 32},
       {161, 40, 23, 32},
       {90, 48, 22, 24},
       {58, 48, 32, 24},
       {26, 55, 32, 16},
       {184, 3, 4, 2},
       {184, 6, 4, 2}
    };
    // Menu
    protected String[] menuItems = {"新的冒险", "旧的回忆", "游戏帮助", "音量控制", "退出游戏"};
    /**
     * An open menu is drawn over the current screen; in gameplay the whole scene is still drawn
     * underneath first.
     */
    protected boolean menuOpen = false;
    /**
     * Index into menuItems. On a non-zero menuPage it also picks the page: 1 and 2 show the help
     * text, 3 shows the volume gauge, and any other value shows only the empty panel.
     */
    protected int menuSelection = 0;
    /**
     * 0 shows the item list; any other value shows the page panel for menuSelection.
     */
    protected int menuPage = 0;
    /**
     * Paged by drawMenu, which lays it out one character at a time; '\n' forces a new line and is
     * never drawn.
     */
    private String helpText = "      本版本为试玩版，完整体验请到百宝箱下载！\n注意：请打开手机声音，仔细分辨炸弹鸣音，以便拆除炸弹。\n操作控制：方向键行走，下键下蹲。5键开枪。手机右功能键开/关菜单。下蹲后再按下键，则根据不同状态，主角做出不同动作。炸弹分四类：A、B、X、T型。B、A型属可解除的节律弹，以某种节拍在危险（红色）和安全（绿色）间闪动，当处于安全状态（绿色）时，对它进行解除（下蹲时按下键），可使其失效。T型弹是定时炸弹，一旦启动就不可解除。在空地前蹲下，按下键即可安放它。再按下键即启动它。X型属不可拆除的集束炸弹，只能用其他炸弹引爆它。\n服务电话：\n000-0000000\n00000000000\n服务邮箱：\nservice@vendor.example";
    /**
     * drawMenu scales the gauge by the integer 80 / maxVolume, so with 10 each volume step is 8
     * pixels wide.
     */
    protected int maxVolume = 10;
    protected int volume = 0;
    protected boolean helpVisible = false;
    /**
     * Moves every help line down by 17 pixels per unit.
     */
    protected int helpScrollLine = 0;
    /**
     * Character index at which each help page starts. drawMenu fills entry pageIndex+1 when page
     * pageIndex runs past five lines, so a page's start is known only after the page before it has
     * been drawn once. Entry 0 stays 0.
     */
    private short[] pageStarts = new short[10];
    protected short pageIndex = 0;

    //Loading progress
    protected int progress = 0;
    //Bullet creation temps
    int bulletX = 0;

    /**
     * loopIndex, innerIndex, spriteId, tempY and bulletX are scratch values shared by paint,
     * drawMenu and drawProgress. drawMenu and drawProgress both reset loopIndex, so calling either
     * one from inside one of paint's loopIndex loops would break that loop.
     */
    int tempY = 0;
    int loopIndex;
    int innerIndex;
    int spriteId = 0;

    // Chapter display
    protected boolean showChapterTitle = false;
    /**
     * Indexed by level.mapIndex - 1, as are the subtitles, so mapIndex must be 1 to 7 while the
     * chapter title shows.
     */
    private String[] chapterTitles = {
       "第一章", "第二章", "第三章", "第四章", "第五章", "第六章", " 尾声"
    };
    private String[] chapterSubtitles = {
       "  亚马逊 ", "雨林烟起", "食人部落", "落基山的雪", "    栈道  ", "   大峡谷 ", "日落大道"
    };

    // Frame counter; the demo image is drawn on odd frames
    int frameCount = 0;

    /**
     * Reads the screen size once, then builds the Player (given 160 and this canvas) and the
     * GameMap that shares it, before any image is loaded.
     */
    public MainCanvas(Display display) {
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        this.display = display;
        // Player initialization
        gameState = new Player(160, this);
        level = new GameMap(this, gameState);
        random = new Random();

        // Load logos and sprites
        try {
            // All images load in one try block. If one resource fails, every image after it stays
            // null and the error is only printed.
            logoImage = Image.createImage("/icons/c_logo.png");
            // Translucent ARGB fills for normal (buttonImage) and selected (highlightImage) menu
            // buttons.
            buttonImage = DirectUtils.createImage(50, 15, 0xa95099ff);
            highlightImage = DirectUtils.createImage(50, 15, 0xa900ffaa);
            gameLogo = Image.createImage("/icons/g_logo.png");
            backgroundImage = Image.createImage("/icons/mback.png");
            statusIcon = Image.createImage("/icons/status.png");
            demoImage = Image.createImage("/demo.png");
        } catch (java.io.IOException error) {
            System.out.println("open image file error");
        }

        // Load saved volume
        try {
            // If SoundPlayer throws IllegalStateException, the volume falls back to 5.
            volume = SoundPlayer.getVolume();
        } catch (IllegalStateException volumeError) {
            volume = 5;
        }
    }

    public void showOnDisplay() {
        display.setCurrent(this);
    }

    /**
     * Runs independent screenState checks, then resets the clip and overlays demoImage. Each
     * sprite is drawn by clipping to its on-screen rectangle and drawing the whole sheet shifted
     * so the sprite's source corner lands there. For example, frame 28 {224,61,16,16} at screen
     * (40,90) draws the sheet at (-184,29) inside a 16x16 clip.
     */
    public void paint(Graphics g){
        // Trial end is drawn in two phases. While progress is below 5 the wipe is drawn and
        // imagesFreed is rearmed. After that the message shows, and the gameplay sheets and level
        // arrays are released once and the menu backdrop is reloaded.
        if (screenState == 100) { // Trial end / cleanup
            if (progress < 5) {
                drawProgress(g);
                imagesFreed = false;
            }else {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString("本版本为试玩版，完", 17, 38, Graphics.LEFT | Graphics.TOP);
                g.drawString("整体验请到百宝箱下载！", 3, 65, Graphics.LEFT | Graphics.TOP);
                if (!imagesFreed) {
                    spriteSheet = null;
                    characterSheet = null;
                    // Gameplay drawing dereferences tiles, marks and flags, so they must be
                    // rebuilt before screenState returns to 2.
                    level.tiles = null;
                    level.marks = null;
                    level.flags = null;
                    try {
                        backgroundImage = Image.createImage("/icons/mback.png");
                    } catch (java.io.IOException ex2) {
                        System.out.println("open image file error");
                    }
                    imagesFreed = true;
                }
            }
        }

        // Splash
        if (screenState == 0) {
            if (transitionActive) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(gameLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
                // The splash logo grows from the centre over gameLogo. Step 4 clips to a 32x32
                // square at (48,48), and step 16 clips to the full 128x128.
                g.setClip((16 - transitionStep) * 4, (16 - transitionStep) * 4, transitionStep * 8, transitionStep * 8);
                g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Main menu
        if (screenState == 1) {
            // Rearms the asset swap, so the next gameplay frame reloads big.png and mans.png.
            imagesFreed = false;
            if (!menuOpen) {
                if (transitionActive) {
                    g.drawImage(gameLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Works the opposite way to the splash. The backdrop and menu shrink toward
                    // the centre as transitionStep rises and uncover gameLogo: step 4 keeps a
                    // 96x96 square at (16,16), and step 16 hides them completely.
                    g.setClip(transitionStep * 4, transitionStep * 4, (16 - transitionStep) * 8, (16 - transitionStep) * 8);
                    for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                        g.drawImage(backgroundImage, loopIndex * 32 - backScroll * 32, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    drawMenu(g);
                } else {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(gameLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Seven clipped 32-pixel strips start at x = viewOffset - 32. Every strip shows
                // the same backdrop slice chosen by backScroll, so changing viewOffset slides the
                // pattern sideways.
                for (loopIndex = -1; loopIndex < 6; loopIndex++) {
                    g.setClip(loopIndex * 32 + viewOffset, 0, 32, screenHeight);
                    g.drawImage(backgroundImage, loopIndex * 32 + viewOffset - backScroll * 32, 0, Graphics.TOP | Graphics.LEFT);
                }

                drawMenu(g);
            }
        }

        // Gameplay
        if (screenState == 2) {
            // Chapter card: a black screen with the title and subtitle of the current map, and
            // none of the scene.
            if (showChapterTitle) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString(chapterTitles[level.mapIndex - 1], 45, 30, Graphics.TOP | Graphics.LEFT);
                g.drawString(chapterSubtitles[level.mapIndex - 1], 38, 50, Graphics.TOP | Graphics.LEFT);
            }else {
                // Release assets that are no longer needed
                if (!imagesFreed) {
                    logoImage = null;
                    gameLogo = null;
                    backgroundImage = null;
                    try {
                        spriteSheet = Image.createImage("/icons/big.png");
                        characterSheet = Image.createImage("/icons/mans.png");
                    } catch (java.io.IOException ex2) {
                        System.out.println("open image file error");
                    }
                    imagesFreed = true;
                }

                //----------------Draw background-------------------------
                //--------------------Layer 1----------------
                short layerOne = level.header[1];
                // Layer 1 repeats frame header[1] along the top, from one copy left of the screen
                // to screenWidth / width. For example, a 32-wide frame on a 128-pixel screen draws
                // copies -1 to 4, each moved left by bgScrollX.
                for (loopIndex = -1; loopIndex <= screenWidth / spriteFrames[layerOne][3]; loopIndex++) {
                    g.setClip(0 + loopIndex * spriteFrames[layerOne][3] - bgScrollX, 0, spriteFrames[layerOne][3], spriteFrames[layerOne][4]);
                    g.drawImage(spriteSheet, 0 - spriteFrames[layerOne][1] + loopIndex * spriteFrames[layerOne][3] - bgScrollX, 0 - spriteFrames[layerOne][2], Graphics.TOP | Graphics.LEFT);
                }
                //----------------Draw tiles from map----------------------
                cameraTile = gameState.offset / tileSize;
                cameraSubX = gameState.offset % tileSize;
                // Scans columns -20 to 15. Sixteen columns fill 128 pixels of 8-pixel tiles, and
                // the 20 to the left let wide sprites anchored off-screen still reach into view.
                // Rows outside 0..rowCount-1 are skipped.
                for (loopIndex = -20; loopIndex < 16; loopIndex++) {
                    if ((cameraTile + loopIndex >= 0) && (cameraTile + loopIndex < level.rowCount)) {
                        // Column 0 of a row is its terrain frame (-1 for none) and column 1 is its
                        // y in tiles. A column 2 of 0 draws it here, behind the characters; a
                        // non-zero value leaves it for the foreground pass near the end.
                        if ((level.tiles[cameraTile + loopIndex][0] != -1) && (level.tiles[cameraTile + loopIndex][2] == 0)) {
                            spriteId = level.tiles[cameraTile + loopIndex][0];
                            tempY = level.tiles[cameraTile + loopIndex][1] * tileSize;
                            g.setClip(loopIndex * tileSize - cameraSubX, tempY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                            g.drawImage(spriteSheet, loopIndex * tileSize - spriteFrames[spriteId][1] - cameraSubX, tempY - spriteFrames[spriteId][2], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                //----------------Draw background grass--------------------
                //----------------------Layer 2----------------
                short layerTwo = level.header[2];
                // Layer 2 repeats frame header[2] with its bottom edge on the screen bottom, moved
                // left by fgScrollX.
                for (loopIndex = -1; loopIndex <= screenWidth / spriteFrames[layerTwo][3]; loopIndex++) {
                    g.setClip(0 + loopIndex * spriteFrames[layerTwo][3] - fgScrollX, screenHeight - spriteFrames[layerTwo][4], spriteFrames[layerTwo][3], spriteFrames[layerTwo][4]);
                    g.drawImage(spriteSheet, 0 - spriteFrames[layerTwo][1] + loopIndex * spriteFrames[layerTwo][3] - fgScrollX, 0 - spriteFrames[layerTwo][2] + screenHeight - spriteFrames[layerTwo][4], Graphics.TOP | Graphics.LEFT);
                }
                //----------------Draw level-------------------------------
                for (loopIndex = -20; loopIndex < 16; loopIndex++) {
                    if ((cameraTile + loopIndex >= 0) && (cameraTile + loopIndex < level.rowCount)) {

                        //----------- Draw spirits of opponent------------
                        if ((level.tiles[cameraTile + loopIndex][7] != -1)) {
                            // Column 7 holds an opponent frame from characterSheet.
                            spriteId = level.tiles[cameraTile + loopIndex][7];
                            // The top edge is threshold - sheetRects[0][0] + 5, which is threshold
                            // - 36, because the table value 41 is used here as a height.
                            tempY = level.threshold - sheetRects[0][0] + 5;
                            g.setClip(loopIndex * tileSize - cameraSubX, tempY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                            g.drawImage(characterSheet, loopIndex * tileSize - spriteFrames[spriteId][1] - cameraSubX, tempY - spriteFrames[spriteId][2], Graphics.TOP | Graphics.LEFT);
                        }
                        //--------------Draw bombs------------------------
                        if ((level.tiles[cameraTile + loopIndex][3] != -1) && (level.tiles[cameraTile + loopIndex][4] != -1)) {
                            // Columns 3 and 4 hold a bomb's frame and its y; the bomb draws only
                            // when both are set.
                            tempY = level.tiles[cameraTile + loopIndex][4];
                            // When checkHit reports a hit, explosion frame 28 is drawn in the
                            // bomb's place for this one frame. Column 4 is then cleared, so the
                            // bomb is not drawn again.
                            boolean hit = level.checkHit(cameraTile + loopIndex, tempY);
                            if (hit) {
                                spriteId = 28;
                            } else {
                                spriteId = level.tiles[cameraTile + loopIndex][3];
                            }
                            // level.counter receives the bomb's y and is read back as the draw
                            // position.
                            level.counter = tempY;
                            g.setClip(loopIndex * tileSize - cameraSubX, level.counter, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                            g.drawImage(characterSheet, loopIndex * tileSize - spriteFrames[spriteId][1] - cameraSubX, level.counter - spriteFrames[spriteId][2], Graphics.TOP | Graphics.LEFT);
                            if (hit) {
                                level.tiles[cameraTile + loopIndex][4] = -1;
                            }
                        }
                    }
                }
                //-----------Draw shooters and spawn bullets------------------------
                for (loopIndex = -20; loopIndex < 16; loopIndex++) {
                    // In marks, column 0 is the shooter's y (-1 for none), column 1 its facing (0
                    // or 1, added to frame 4), and column 2 non-zero for steady or 0 for blinking.
                    if ((cameraTile + loopIndex >= 0) && (cameraTile + loopIndex < level.rowCount) && (level.marks[cameraTile + loopIndex][0] != -1)) {
                        spriteId = 4 + level.marks[cameraTile + loopIndex][1];
                        tempY = level.marks[cameraTile + loopIndex][0];
                        // Shooters with marks[2] == 0 are drawn only on odd blinkCount, which
                        // makes them blink. Once blinkCount reaches 6, all three columns are set
                        // to -1 and the shooter is gone.
                        if ((level.marks[cameraTile + loopIndex][2] != 0) || (level.blinkCount % 2) != 0) {
                            g.setClip(loopIndex * tileSize - cameraSubX, tempY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                            g.drawImage(characterSheet, loopIndex * tileSize - spriteFrames[spriteId][1] - cameraSubX, tempY - spriteFrames[spriteId][2], Graphics.TOP | Graphics.LEFT);
                            // A drawn shooter fires when level.active is set and its y is at least
                            // 30, or when maxReached is set. The first shooter to fire clears
                            // maxReached, so maxReached alone lets only one shooter fire this
                            // frame.
                            if (((level.active) && (tempY >= 30)) || (level.maxReached)) {
                                level.maxReached = false;
                                // The bullet x is a screen pixel taken from the shooter's column,
                                // not a map position.
                                bulletX = loopIndex * tileSize - cameraSubX;
                                Bullet bullet = null;
                                // The shooter's facing is updated after its sprite id was taken,
                                // so the new facing shows next frame. This bullet still follows
                                // the frame just drawn: frame 4 fires at +12 with forward true,
                                // and frame 5 fires at -4 with forward false.
                                if (((gameState.posX + gameState.offset) / tileSize) > (cameraTile + loopIndex)) {
                                    level.marks[cameraTile + loopIndex][1] = 0;
                                } else {
                                    level.marks[cameraTile + loopIndex][1] = 1;
                                }
                                if (spriteId == 4) {
                                    bullet = new Bullet(bulletX + 12, tempY + 3);
                                    bullet.forward = true;
                                }
                                else {
                                    bullet = new Bullet(bulletX - 4, tempY + 3);
                                    bullet.forward = false;
                                }
                                // The bullet draw loop only shows slots whose remaining is above
                                // 0. owner 1 marks a bullet as coming from a shooter.
                                bullet.remaining = 16;
                                bullet.owner = 1;
                                level.addSprite(bullet);
                            }
                        } else {
                            if ((level.blinkCount) == 6) {
                                level.marks[cameraTile + loopIndex][0] = -1;
                                level.marks[cameraTile + loopIndex][1] = -1;
                                level.marks[cameraTile + loopIndex][2] = -1;
                            }
                        }
                    }
                }
                // Cleared after every shooter pass, so a set level.active causes firing on this
                // one frame only.
                level.active = false;
                //-----------Draw Bullets------------------------
                for (loopIndex = 0; loopIndex < 16; loopIndex++) {
                    if (level.sprites[loopIndex].remaining > 0) {
                        if (level.sprites[loopIndex].forward) {
                            g.setClip(level.sprites[loopIndex].x, level.sprites[loopIndex].y, 4, 2);
                            g.drawImage(characterSheet, level.sprites[loopIndex].x - sheetRects[14][0], level.sprites[loopIndex].y - sheetRects[14][1], Graphics.TOP | Graphics.LEFT);
                        }
                        else {
                            g.setClip(level.sprites[loopIndex].x, level.sprites[loopIndex].y, 4, 2);
                            g.drawImage(characterSheet, level.sprites[loopIndex].x - sheetRects[15][0], level.sprites[loopIndex].y - sheetRects[15][1], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                //--------------Draw character--------------------------
                spriteId = gameState.state;
                // The player's state picks a sheetRects row, drawn at posX with its bottom on
                // level.threshold. State 12 is moved 6 pixels left, states 6 and 13 sit 5 pixels
                // lower, and state 10 is moved tileSize to the left.
                if (gameState.visible) {
                    if (spriteId == 12) {
                        g.setClip(gameState.posX - 6, level.threshold - sheetRects[spriteId][3], sheetRects[spriteId][2], sheetRects[spriteId][3]);
                        g.drawImage(characterSheet, gameState.posX - sheetRects[spriteId][0] - 6, level.threshold - sheetRects[spriteId][3] - sheetRects[spriteId][1], Graphics.TOP | Graphics.LEFT);
                    } else {
                        if ((spriteId == 6) || (spriteId == 13)) {
                            g.setClip(gameState.posX, level.threshold - sheetRects[spriteId][3] + 5, sheetRects[spriteId][2], sheetRects[spriteId][3]);
                            g.drawImage(characterSheet, gameState.posX - sheetRects[spriteId][0], level.threshold - sheetRects[spriteId][3] - sheetRects[spriteId][1] + 5, Graphics.TOP | Graphics.LEFT);
                        } else {
                            if (spriteId == 10) {
                                g.setClip(gameState.posX - tileSize, level.threshold - sheetRects[spriteId][3], sheetRects[spriteId][2], sheetRects[spriteId][3]);
                                g.drawImage(characterSheet, gameState.posX - sheetRects[spriteId][0] - tileSize, level.threshold - sheetRects[spriteId][3] - sheetRects[spriteId][1], Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.setClip(gameState.posX, level.threshold - sheetRects[spriteId][3], sheetRects[spriteId][2], sheetRects[spriteId][3]);
                                g.drawImage(characterSheet, gameState.posX - sheetRects[spriteId][0], level.threshold - sheetRects[spriteId][3] - sheetRects[spriteId][1], Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                // Poses 5 and 12 last one frame and drop back to 4 and 11 after drawing. This
                // happens even when gameState.visible is false, because spriteId is set first.
                if (spriteId == 5) {
                    gameState.state = 4;
                }
                if (spriteId == 12) {
                    gameState.state = 11;
                }

                //----------------Explosion----------------------------------                    
                for (loopIndex = -20; loopIndex < 16; loopIndex++) {
                    // Explosion stages are keyed by blastStage. Stage 0 draws five columns. Stage 1
                    // draws three columns around this one plus two raised puffs, and calls onHit
                    // for hitRow-1 to hitRow+1. Stage 2 draws one column, clears the pillar,
                    // resets hitPending and blastStage to 0, and calls onHit on the next three
                    // rows. A row also explodes when flags is 101.
                    if ((cameraTile + loopIndex >= 0) && (cameraTile + loopIndex < level.rowCount) && (level.tiles[cameraTile + loopIndex][5] != -1)) {
                        if (((level.hitPending) && (cameraTile + loopIndex == level.hitRow)) || level.flags[cameraTile + loopIndex] == 101) {
                            spriteId = 28;
                            // Explosion frames sit with their bottom one pixel below threshold:
                            // threshold - 16 + 1.
                            tempY = level.threshold - spriteFrames[spriteId][4] + 1;
                            switch (level.blastStage) {
                                case 0:
                                    for (innerIndex = -2; innerIndex < 3; innerIndex++) {
                                        g.setClip((loopIndex + innerIndex) * tileSize - cameraSubX, tempY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                                        g.drawImage(characterSheet, (loopIndex + innerIndex) * tileSize - spriteFrames[spriteId][1] - cameraSubX, tempY - spriteFrames[spriteId][2], Graphics.TOP | Graphics.LEFT);
                                        // Each column also gets a second puff, moved -3..3 in x
                                        // and 4 pixels up plus -7..7 in y.
                                        shakeX = random.nextInt() % 4;
                                        shakeY = random.nextInt() % 8;
                                        g.setClip((loopIndex + innerIndex) * tileSize - cameraSubX + shakeX, tempY - 4 + shakeY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                                        g.drawImage(characterSheet, (loopIndex + innerIndex) * tileSize - spriteFrames[spriteId][1] - cameraSubX + shakeX, tempY - 4 - spriteFrames[spriteId][2] + shakeY, Graphics.TOP | Graphics.LEFT);
                                    }
                                    break;
                                case 1:
                                    for (innerIndex = -1; innerIndex < 2; innerIndex++) {
                                        g.setClip((loopIndex + innerIndex) * tileSize - cameraSubX, tempY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                                        g.drawImage(characterSheet, (loopIndex + innerIndex) * tileSize - spriteFrames[spriteId][1] - cameraSubX, tempY - spriteFrames[spriteId][2], Graphics.TOP | Graphics.LEFT);
                                        shakeX = random.nextInt() % 4;
                                        shakeY = random.nextInt() % 8;
                                        g.setClip((loopIndex + innerIndex) * tileSize - cameraSubX + shakeX, tempY - 4 + shakeY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                                        g.drawImage(characterSheet, (loopIndex + innerIndex) * tileSize - spriteFrames[spriteId][1] - cameraSubX + shakeX, tempY - 4 - spriteFrames[spriteId][2] + shakeY, Graphics.TOP | Graphics.LEFT);
                                        // While blastStage stays 1, each frame calls onHit for
                                        // hitRow - 1, hitRow and hitRow + 1.
                                        level.onHit(level.hitRow + innerIndex);
                                    }
                                    // Two extra puffs sit 12 pixels up, 4 pixels left and right of
                                    // the centre column, each moved by -7..7.
                                    shakeX = random.nextInt() % 8;
                                    shakeY = random.nextInt() % 8;
                                    g.setClip(loopIndex * tileSize - cameraSubX + shakeX - 4, tempY - 12 + shakeY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                                    g.drawImage(characterSheet, loopIndex * tileSize - spriteFrames[spriteId][1] - cameraSubX + shakeX - 4, tempY - 12 - spriteFrames[spriteId][2] + shakeY, Graphics.TOP | Graphics.LEFT);
                                    g.setClip(loopIndex * tileSize - cameraSubX, tempY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                                    g.drawImage(characterSheet, loopIndex * tileSize - spriteFrames[spriteId][1] - cameraSubX, tempY - spriteFrames[spriteId][2], Graphics.TOP | Graphics.LEFT);
                                    shakeX = random.nextInt() % 8;
                                    shakeY = random.nextInt() % 8;
                                    g.setClip(loopIndex * tileSize - cameraSubX + shakeX + 4, tempY - 12 + shakeY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                                    g.drawImage(characterSheet, loopIndex * tileSize - spriteFrames[spriteId][1] - cameraSubX + shakeX + 4, tempY - 12 - spriteFrames[spriteId][2] + shakeY, Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 2:
                                    g.setClip(loopIndex * tileSize - cameraSubX, tempY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                                    g.drawImage(characterSheet, loopIndex * tileSize - spriteFrames[spriteId][1] - cameraSubX, tempY - spriteFrames[spriteId][2], Graphics.TOP | Graphics.LEFT);
                                    shakeX = random.nextInt() % 8;
                                    shakeY = random.nextInt() % 8;
                                    g.setClip(loopIndex * tileSize - cameraSubX + shakeX, tempY + shakeY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                                    g.drawImage(characterSheet, loopIndex * tileSize - spriteFrames[spriteId][1] - cameraSubX + shakeX, tempY - spriteFrames[spriteId][2] + shakeY, Graphics.TOP | Graphics.LEFT);
                                    level.tiles[cameraTile + loopIndex][5] = -1;
                                    level.tiles[cameraTile + loopIndex][6] = -1;
                                    level.hitPending = false;
                                    level.blastStage = 0;
                                    for (innerIndex = 1; innerIndex < 4; innerIndex++) {
                                        // The test uses > 0, so the follow-up onHit never reaches
                                        // row 0.
                                        if ((cameraTile + loopIndex + innerIndex > 0) && (cameraTile + loopIndex + innerIndex < level.rowCount)) {
                                            level.onHit(cameraTile + loopIndex + innerIndex);
                                        }
                                    }
                                    break;
                                default:
                            }
                        } else {
                            spriteId = level.tiles[cameraTile + loopIndex][5];
                            // A pillar with no blast is drawn with its bottom one pixel below
                            // threshold.
                            tempY = level.threshold - spriteFrames[spriteId][4] + 1;
                            // flags picks a 16-pixel horizontal step in the sheet, and 100 shows
                            // the same step as 3. For example, flags 2 shows the source 32 pixels
                            // right of the frame's sourceX.
                            innerIndex = level.flags[cameraTile + loopIndex];
                            if (innerIndex == 100) {
                                innerIndex = 3;
                            }
                            //------------- Tilted pillars ----------------------
                            if (((cameraTile + loopIndex + 1) < (level.rowCount - 1)) && (level.tiles[cameraTile + loopIndex][5] == 2) && (level.tiles[cameraTile + loopIndex + 1][5] != -1)) {
                                g.setClip(loopIndex * tileSize - cameraSubX, tempY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                                g.drawImage(characterSheet, loopIndex * tileSize - spriteFrames[spriteId][1] - cameraSubX - innerIndex * 16, tempY - spriteFrames[spriteId][2], Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.setClip(loopIndex * tileSize - cameraSubX, tempY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                                g.drawImage(characterSheet, loopIndex * tileSize - spriteFrames[spriteId][1] - cameraSubX - innerIndex * 16, tempY - spriteFrames[spriteId][2], Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                //---------Draw foreground grass---------------------------
                for (loopIndex = -20; loopIndex < 16; loopIndex++) {
                    // Foreground pass: terrain with a non-zero column 2 is drawn last among the
                    // scene layers, so it covers the characters, bullets and blasts drawn before
                    // it.
                    if (((cameraTile + loopIndex) >= 0) && ((cameraTile + loopIndex) < level.rowCount) && (level.tiles[cameraTile + loopIndex][0] != -1)) {
                        if ((level.tiles[cameraTile + loopIndex][2] != 0)) {
                            spriteId = level.tiles[cameraTile + loopIndex][0];
                            tempY = level.tiles[cameraTile + loopIndex][1] * tileSize;
                            g.setClip(loopIndex * tileSize - cameraSubX, tempY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                            g.drawImage(spriteSheet, loopIndex * tileSize - spriteFrames[spriteId][1] - cameraSubX, tempY - spriteFrames[spriteId][2], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                //----------Draw status info---------------------
                g.setClip(1, 2, 20, 20);
                g.drawImage(statusIcon, 1, 2, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setClip(20, 5, 20, 20);
                g.drawString("x " + gameState.lives, 20, 5, Graphics.TOP | Graphics.LEFT);
                g.setClip(96, 4, 16, 16);
                g.drawImage(statusIcon, 76, 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(113, 5, 20, 20);
                g.drawString("x " + gameState.collected, 113, 5, Graphics.TOP | Graphics.LEFT);
                // Pip count is energy / 30 when energy is at least 30, one pip for 1 to 29, and
                // none at 0 or below. For example, 95 gives 3 pips and 10 gives 1.
                if (gameState.energy >= 30) {
                    loopIndex = gameState.energy / 30;
                } else {
                    if ((gameState.energy <= 0) || (gameState.energy >= 30)) {
                        loopIndex = 0;
                    } else {
                        loopIndex = 1;
                    }
                }
                for (innerIndex = 0; innerIndex < loopIndex; innerIndex++) {
                    g.setClip(41 + innerIndex * 5, 6, 6, 7);
                    g.drawImage(statusIcon, 41 + innerIndex * 5 - 36, 6, Graphics.TOP | Graphics.LEFT);
                }
                //---------Draw countdown------------
                if (level.countingDown) {
                    g.setColor(0xff0000);
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    // Countdown digit. It is placed at startRow's screen column and raised by
                    // level.countdownRise pixels. When countdown hits 0, timeBombStage drives the
                    // blast. Stage 0 covers startRow-1 to startRow+2, and stage 1 covers startRow
                    // and startRow+1. Each column calls onLanding only for rows strictly between 0
                    // and rowCount. Stage 2 resets countingDown, hitPending and timeBombStage.
                    loopIndex = level.startRow - (gameState.offset / tileSize);
                    tempY = level.threshold - spriteFrames[spriteId][4] + 2 - 15 - level.countdownRise;
                    g.setClip(loopIndex * tileSize + 4, tempY, 25, 25);
                    g.drawString("" + level.countdown, loopIndex * tileSize + 4, tempY, Graphics.TOP | Graphics.LEFT);
                    if (level.countdown == 0) {
                        spriteId = 28;
                        tempY = level.threshold - spriteFrames[spriteId][4] + 2;
                        loopIndex = level.startRow - (gameState.offset / tileSize);
                        switch (level.timeBombStage) {
                            case 0:
                                for (innerIndex = -1; innerIndex < 3; innerIndex++) {
                                    g.setClip((loopIndex + innerIndex) * tileSize - cameraSubX, tempY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                                    g.drawImage(characterSheet, (loopIndex + innerIndex) * tileSize - spriteFrames[spriteId][1] - cameraSubX, tempY - spriteFrames[spriteId][2], Graphics.TOP | Graphics.LEFT);
                                    shakeX = random.nextInt() % 4;
                                    shakeY = random.nextInt() % 8;
                                    g.setClip((loopIndex + innerIndex) * tileSize - cameraSubX + shakeX, tempY - 4 + shakeY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                                    g.drawImage(characterSheet, (loopIndex + innerIndex) * tileSize - spriteFrames[spriteId][1] - cameraSubX + shakeX, tempY - 4 - spriteFrames[spriteId][2] + shakeY, Graphics.TOP | Graphics.LEFT);
                                    if ((level.startRow + innerIndex > 0) && (level.startRow + innerIndex < level.rowCount)) {
                                        level.onLanding(level.startRow + innerIndex);
                                    }
                                    // Clears the time bomb's columns 5 and 6 at startRow, so the
                                    // pillar branch above draws nothing there on later frames.
                                    level.tiles[level.startRow][5] = -1;
                                    level.tiles[level.startRow][6] = -1;
                                }
                                break;
                            case 1:
                                for (innerIndex = 0; innerIndex < 2; innerIndex++) {
                                    g.setClip((loopIndex + innerIndex) * tileSize - cameraSubX, tempY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                                    g.drawImage(characterSheet, (loopIndex + innerIndex) * tileSize - spriteFrames[spriteId][1] - cameraSubX, tempY - spriteFrames[spriteId][2], Graphics.TOP | Graphics.LEFT);
                                    shakeX = random.nextInt() % 4;
                                    shakeY = random.nextInt() % 8;
                                    g.setClip((loopIndex + innerIndex) * tileSize - cameraSubX + shakeX, tempY - 4 + shakeY, spriteFrames[spriteId][3], spriteFrames[spriteId][4]);
                                    g.drawImage(characterSheet, (loopIndex + innerIndex) * tileSize - spriteFrames[spriteId][1] - cameraSubX + shakeX, tempY - 4 - spriteFrames[spriteId][2] + shakeY, Graphics.TOP | Graphics.LEFT);
                                    if ((level.startRow + innerIndex > 0) && (level.startRow + innerIndex < level.rowCount)) {
                                        level.onLanding(level.startRow + innerIndex);
                                    }
                                    level.tiles[level.startRow][5] = -1;
                                    level.tiles[level.startRow][6] = -1;
                                }
                                break;
                            case 2:
                                level.countingDown = false;
                                level.hitPending = false;
                                level.tiles[level.startRow][5] = -1;
                                level.tiles[level.startRow][6] = -1;
                                level.timeBombStage = 0;
                                break;
                            default:
                        }

                    }
                }

                // The gameplay menu adds a second button labelled 返回 at (96,108), next to the
                // confirm button that drawMenu draws.
                if (menuOpen) {
                    drawMenu(g);
                    if (menuPage == 0) {
                        g.setColor(0xdddddd);
                        g.setClip(96, 108, 29, 16);
                        g.drawImage(buttonImage, 96, 108, Graphics.TOP | Graphics.LEFT);
                        g.drawRect(96, 108, 28, 15);
                        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.setColor(0);
                        g.drawString("返回", 98, 109, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        // Loading shows only the wipe, and the wipe also drops key input.
        if (screenState == 3) {
            drawProgress(g);
        }

        //Task fail
        if (screenState == 4) {
            // Same two-phase pattern as screenState 100: the wipe while progress is below 5, then
            // the message and a one-time release of gameplay assets.
            if (progress < 5) {
                drawProgress(g);
                imagesFreed = false;
            }else {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString("任务失败", 38, 50, Graphics.TOP | Graphics.LEFT);
                if (!imagesFreed) {
                    spriteSheet = null;
                    characterSheet = null;
                    level.tiles = null;
                    level.marks = null;
                    level.flags = null;
                    try {
                        backgroundImage = Image.createImage("/icons/mback.png");
                    } catch (java.io.IOException ex2) {
                        System.out.println("open image file error");
                    }
                    imagesFreed = true;
                }
            }
        }
        //Task Success
        if (screenState == 5) {
            // Same two-phase pattern as the fail screen, with the success message.
            if (progress < 5) {
                drawProgress(g);
                imagesFreed = false;
            } else {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString("任务完成，厉害", 20, 40, Graphics.TOP | Graphics.LEFT);
                if (!imagesFreed) {
                    spriteSheet = null;
                    characterSheet = null;
                    level.tiles = null;
                    level.marks = null;
                    level.flags = null;
                    try {
                        backgroundImage = Image.createImage("/icons/mback.png");
                    } catch (java.io.IOException ex2) {
                        System.out.println("open image file error");
                    }
                    imagesFreed = true;
                }
            }
        }

        // Resets the clip so the overlay is not cut by the clip the screen branch left behind.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (frameCount % 2 == 1) {
            g.drawImage(demoImage, 96, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /* Draw menu */
    public void drawMenu(Graphics g) {
        // Draws nothing unless menuOpen is set. For the help text, hIndex is the pixel x within a
        // line, cIndex is the line number and spare is the 17-pixel line height.
        int hIndex=0;
        int vIndex=0;
        int cIndex=0;
        int spare=0;
        currentGraphics = g;
        if (menuOpen) {
            if (menuPage == 0) {
                // Items are 20 pixels apart from y 15. The selected item gets the highlight fill,
                // a red label and the blinking cursor at x 21.
                for (loopIndex = 0; loopIndex < menuItems.length; loopIndex++) {
                    if (menuSelection == loopIndex) {
                        g.setClip(39, 15 + 20 * loopIndex, 62, 17);
                        g.drawImage(highlightImage, 39, 15 + 20 * loopIndex, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0xdddddd);
                        g.drawRect(39, 15 + 20 * loopIndex, 50, 15);
                        g.setColor(0);
                        g.setClip(21, 17 + 20 * loopIndex, 14, 10);
                        if (cursorBlink) {
                            g.drawImage(statusIcon, -26, 17 + 20 * loopIndex, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(statusIcon, -26, 17 + 20 * loopIndex - 10, Graphics.TOP | Graphics.LEFT);
                        }

                        g.setColor(0xff2222);
                    } else {
                        g.setClip(39, 15 + 20 * loopIndex, 62, 17);
                        g.drawImage(buttonImage, 39, 15 + 20 * loopIndex, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0xdddddd);
                        g.drawRect(39, 15 + 20 * loopIndex, 50, 15);
                        g.setColor(0);
                    }
                    g.setClip(40, 16 + 20 * loopIndex, 60, 15);
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.drawString(menuItems[loopIndex], 40, 16 + loopIndex * 20, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0xdddddd);
                // Confirm button at the bottom left; the fill is drawn at x 5, inside a clip and
                // frame that start at x 3.
                g.setClip(3, 108, 29, 16);
                g.drawImage(buttonImage, 5, 108, Graphics.TOP | Graphics.LEFT);
                g.drawRect(3, 108, 28, 15);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0);
                g.drawString("确定", 5, 109, Graphics.TOP | Graphics.LEFT);
            } else {
                //----------Page render--------------
                g.setClip(6, 6, 117, 117);
                g.setColor(0x5099ff);
                g.fillRect(9, 9, 110, 110);
                g.setColor(0xffffff);
                g.drawRect(9, 9, 110, 110);
                g.drawRect(7, 7, 114, 114);
                switch (menuSelection) {
                    case 1:
                    // Characters are laid out one at a time from pageStarts[pageIndex]. A line
                    // ends at a newline or once x reaches 80 pixels. After five lines, the index
                    // where a sixth would begin is stored in pageStarts[pageIndex + 1].
                    case 2: {
                        helpVisible = true;
                        hIndex = 0;
                        vIndex = 0;
                        int charsInLine = 80;
                        int maxLines = 5;
                        cIndex = 0;
                        spare = 17;
                        Font fontM = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        g.setColor(0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                        for (loopIndex = pageStarts[pageIndex]; loopIndex < helpText.length(); loopIndex++) {                          
                            // A wrap does not skip the current character: the code falls through
                            // and draws it at the start of the new line, at x 12.
                            if (hIndex >= charsInLine) {
                                hIndex = 0;
                                cIndex++;
                                if (cIndex >= maxLines) {
                                    pageStarts[pageIndex + 1] = (short)loopIndex;
                                    break;
                                }
                            } else {
                                if (helpText.charAt(loopIndex) == '\n') {
                                    hIndex = 0;
                                    cIndex++;
                                    if (cIndex >= maxLines) {
                                        pageStarts[pageIndex + 1] = (short)loopIndex;
                                        break;
                                    }
                                    // line breaks are not drawn
                                    continue;
                                } else {
                                    // Each character's x grows by the previous character's width
                                    // plus one pixel; only the very first character of the text
                                    // uses its own width.
                                    if (loopIndex > 0) {
                                        hIndex += fontM.charWidth(helpText.charAt(loopIndex - 1)) + 1;
                                    } else {
                                        hIndex = fontM.charWidth(helpText.charAt(loopIndex));
                                    }
                                }
                            }

                            // y is 14, plus 17 per line, plus 17 per helpScrollLine.
                            g.drawString("" + (helpText.charAt(loopIndex)), 12 + hIndex, 14 + cIndex * spare + helpScrollLine * spare, Graphics.TOP | Graphics.LEFT);
                            g.setColor(0xcccccc);
                            g.drawString("返回", 90, 103, Graphics.TOP | Graphics.LEFT);
                            g.setColor(0);
                        }
                        break;
                    }
                    case 3: {
                        g.setColor(0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.drawString("音量控制", 40, 15, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0xffffff);
                        g.drawRect(25, 45, 80, 10);
                        // With maxVolume 10 each step is 8 pixels, so volume 5 fills 39 pixels
                        // inside the 80-pixel frame. At volume 0 the width is -1 and fillRect
                        // draws nothing.
                        int gauge = 80 / maxVolume * volume;
                        g.setColor(0xcdcddd);
                        g.fillRect(26, 46, gauge - 1, 9);
                        g.setColor(0xffffff);
                        g.setColor(0);
                        g.drawString("" + volume + "/" + maxVolume, 50, 85, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0xcccccc);
                        g.drawString("返回", 90, 103, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0);
                        break;
                    }
                    default:
                }
            }
        }
    }
    /* End menu */

    /* Progress bar */
    public void drawProgress(Graphics g) {
        // Draws 32 black stripes 4 pixels apart, each progress pixels wide and 128 high. Progress
        // 2 blackens half of a 128-pixel width and progress 4 all of it. Keys are reset on every
        // wipe frame, so input made during loading is dropped.
        currentGraphics = g;
        g.setColor(0);
        for (loopIndex = 0; loopIndex < 32; loopIndex++) {
            g.fillRect(loopIndex * 4, 0, progress, 128);
        }
        resetKeys();
    }
    /* Key reset */
    public void resetKeys() {
        // Clears every held and pressed flag, both soft-key flags and releaseFlag; keyInputSeen is
        // left unchanged.
        upHeld = false;
        upPressed = false;
        downHeld = false;
        downPressed = false;
        leftHeld = false;
        leftPressed = false;
        rightHeld = false;
        rightPressed = false;
        fireHeld = false;
        firePressed = false;
        softKeyRight = false;
        softKeyLeft = false;
        releaseFlag = false;
    }

    // Key pressed
    public void keyPressed(int keyCode) {
        // record that raw key input seen
        keyInputSeen = true;
        int keyAction = getGameAction(keyCode);
        // Raw codes -7 and -6 are tested after getGameAction but before the switch, and they
        // return without setting any direction or fire flag.
        if (keyCode == -7) {
            softKeyRight = true;
            return;
        }
        if (keyCode == -6) {
            softKeyLeft = true;
            return;
        }
        // 方向键与开火
        switch (keyAction) {
            // Each action sets both its held flag and its pressed flag. keyReleased leaves the
            // pressed flags set; resetKeys clears them.
            case Canvas.UP:
                upHeld = true;
                upPressed = true;
                break;
            case Canvas.FIRE:
                fireHeld = true;
                firePressed = true;
                break;
            case Canvas.DOWN:
                downHeld = true;
                downPressed = true;
                break;
            case Canvas.LEFT:
                leftHeld = true;
                leftPressed = true;
                break;
            case Canvas.RIGHT:
                rightHeld = true;
                rightPressed = true;
                break;
            default:
        }
    }

    // Key released
    public void keyReleased(int keyCode) {
        // Clears only the held flags. Releasing fire, left or right also sets releaseFlag, but up
        // and down do not; soft keys have no release handling.
        int keyAction = getGameAction(keyCode);
        switch (keyAction) {
            case Canvas.UP:
                upHeld = false;
                break;
            case Canvas.FIRE:
                fireHeld = false;
                releaseFlag = true;
                break;
            case Canvas.DOWN:
                downHeld = false;
                break;
            case Canvas.LEFT:
                leftHeld = false;
                releaseFlag = true;
                break;
            case Canvas.RIGHT:
                rightHeld = false;
                releaseFlag = true;
                break;
            default:
        }
    }

    // Key repeated
    public void keyRepeated(int keyCode) {
        // Auto-repeat goes through keyPressed, so a held key sets its pressed flag and
        // keyInputSeen again on every repeat.
        keyPressed(keyCode);
    }
}
