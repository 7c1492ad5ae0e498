package Speeds;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet in MicroEmulator's headless mode, as the README's start command runs it
 * (128x128 screen, record store kept in files under user.home), with keys pressed on its canvas
 * and bounded waits.
 */
class Phone {
    /** F2, the right soft key: opens and closes the in-game menu, goes back from a page. */
    static final int SOFT_KEY_F2 = -7;

    interface Until {
        boolean met();
    }

    static MainCanvas canvas = null;

    /** Starts the MIDlet, or starts it again once it has ended, and returns its canvas. */
    static MainCanvas running() throws Exception {
        if (canvas != null && MIDletBridge.getMIDletContext(Speeds_2.getInstance()) != null) {
            return canvas;
        }
        Speeds_2 before = Speeds_2.getInstance();
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128",
                "--rms", "file", "Speeds.Speeds_2"});
        await(() -> Speeds_2.getInstance() != before
                && Display.getDisplay(Speeds_2.getInstance()).getCurrent() != null, "the MIDlet's canvas");
        canvas = (MainCanvas) Display.getDisplay(Speeds_2.getInstance()).getCurrent();
        return canvas;
    }

    static boolean ended(Speeds_2 midlet) {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    static void await(Until until, String what) {
        long end = System.currentTimeMillis() + 15000;
        while (!until.met()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(2);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a raw key code, then waits until the game loop has taken the press. */
    static void key(int code) {
        MainCanvas c = canvas;
        c.keyPressed(code);
        c.keyReleased(code);
        await(() -> !(c.upPressed || c.downPressed || c.leftPressed || c.rightPressed || c.firePressed
                || c.softKeyRight || c.softKeyLeft), "the key to be taken");
    }

    /** Presses the key of a game action: Canvas.UP, DOWN, LEFT, RIGHT or FIRE. */
    static void press(int gameAction) {
        key(canvas.getKeyCode(gameAction));
    }

    /** Ends the MIDlet, as the phone does when it is closed, and starts it again. */
    static MainCanvas restart() throws Exception {
        if (!ended(Speeds_2.getInstance())) {
            Speeds_2.getInstance().destroyApp(true);
        }
        return running();
    }

    /** The menu with its entries shown: the in-game menu during play, else the main menu. */
    static MainCanvas toMenu() throws Exception {
        MainCanvas c = running();
        if (c.screenState == 2) {
            await(() -> !c.showChapterTitle, "the chapter title to go");
            if (!c.menuOpen) {
                key(SOFT_KEY_F2);
            }
        }
        long end = System.currentTimeMillis() + 15000;
        while (!(c.menuOpen && (c.screenState == 1 || c.screenState == 2))) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the menu");
            }
            // the splash and the closing screens wait for a key; F2 does nothing on the main menu
            c.keyPressed(SOFT_KEY_F2);
            sleep(50);
        }
        c.resetKeys();
        if (c.menuPage != 0) {
            key(SOFT_KEY_F2);
        }
        return c;
    }

    /** The main menu, reached by starting the MIDlet again when a game is on. */
    static MainCanvas toMainMenu() throws Exception {
        if (running().screenState == 2 || canvas.screenState == 3) {
            restart();
        }
        return toMenu();
    }

    /** Picks a menu entry (main or in-game menu) and confirms it with Fire. */
    static void choose(int entry) {
        for (int i = 0; i < 5 && canvas.menuSelection != entry; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    /** 新的冒险 from the menu: play on map 1 once the chapter title is gone. */
    static MainCanvas newGame() throws Exception {
        MainCanvas c = toMenu();
        choose(0);
        await(() -> c.screenState == 2 && c.showChapterTitle == false && c.playing, "play");
        holdShooters();
        return c;
    }

    /**
     * Shooters drop in at random (GameLoop's marker period). Tests that weigh energy hold them
     * off, and those that need one place it with GameMap.placeMarker as the loop does.
     */
    static void holdShooters() throws Exception {
        Field loop = Speeds_2.class.getDeclaredField("loop");
        loop.setAccessible(true);
        Field frameCounter = GameLoop.class.getDeclaredField("frameCounter");
        frameCounter.setAccessible(true);
        frameCounter.setInt(loop.get(Speeds_2.getInstance()), Integer.MIN_VALUE);
    }

    /** Puts the player, facing forward, at a map row with the world scrolled as walking would. */
    static void standAt(int row) {
        Player p = canvas.gameState;
        p.offset = row * 8 - 72;
        p.posX = 74;
        p.atStart = false;
    }

    static int row() {
        return (canvas.gameState.posX + canvas.gameState.offset) / 8;
    }

    /** Crouches if standing, then presses down once more: the crouching action (handleTarget). */
    static void crouchAndPressDown() {
        Player p = canvas.gameState;
        if (p.state < 4 || (p.state >= 7 && p.state <= 10)) {
            press(Canvas.DOWN);
        }
        await(() -> p.state == 4 || p.state == 11, "a crouch");
        press(Canvas.DOWN);
    }

    /**
     * Empties the record store "save" on disk. The running MIDlet keeps the copy it opened, and
     * writes the whole of it back when it stores a game.
     */
    static void clearStore() throws Exception {
        RecordStore store = RecordStore.openRecordStore("save", true);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            store.deleteRecord(records.nextRecordId());
        }
    }
}
