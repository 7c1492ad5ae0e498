/*
 * Walks the main and in-game menus through Phone's key helpers and checks the canvas fields behind
 * them: selection wrapping, the five entries (new game, continue, help, volume, quit) and the
 * SaveStore record helpers. Tests that depend on stored data empty the "save" record store with
 * Phone.clearStore. They restart the MIDlet so the copy it opened is dropped, and they leave the
 * store empty for the tests that follow.
 */
package Speeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

    @Test
    public void upAndDownMoveThroughTheFiveEntriesAndWrapAtBothEnds() throws Exception {
        MainCanvas c = Phone.toMainMenu();
        // Up is pressed until entry 0, at most five times; one more up wraps to entry 4, and down
        // from 4 wraps back to 0.
        for (int i = 0; i < 5 && c.menuSelection != 0; i++) {
            Phone.press(Canvas.UP);
        }
        Phone.press(Canvas.UP);
        assertEquals(4, c.menuSelection);
        Phone.press(Canvas.DOWN);
        assertEquals(0, c.menuSelection);
        Phone.press(Canvas.DOWN);
        assertEquals(1, c.menuSelection);
        Phone.press(Canvas.UP);
        assertEquals(0, c.menuSelection);
    }

    @Test
    public void newGameWipesToChapterOneThenPlaysMapOneWithThreeLivesAndFullEnergy() throws Exception {
        MainCanvas c = Phone.toMainMenu();
        Phone.choose(0);
        // Entry 0 shows the loading wipe (screen 3, progress counting up), then play with the
        // chapter title over it; the player's state is checked once the title goes.
        Phone.await(() -> c.screenState == 3 && c.progress > 0, "the loading wipe");
        Phone.await(() -> c.screenState == 2 && c.showChapterTitle, "the chapter title");
        assertEquals(1, c.level.mapIndex);
        Phone.await(() -> !c.showChapterTitle, "play");
        assertEquals(3, c.gameState.lives);
        assertEquals(300, c.gameState.energy);
        assertEquals(10, c.gameState.posX);
        assertEquals(0, c.gameState.offset);
    }

    @Test
    public void continueResumesTheStoredMapOrMapOneWhenNothingIsStored() throws Exception {
        Phone.clearStore();
        // With the store emptied and the MIDlet restarted, continue falls back to map 1.
        MainCanvas c = Phone.restart();
        Phone.toMainMenu();
        Phone.choose(1);
        Phone.await(() -> c.screenState == 2, "play");
        assertEquals(1, c.level.mapIndex);

        // Only map 1 ships with the trial, so another stored map is only looked at on the way in.
        new SaveStore().addRecord(3, "gameLevel");
        MainCanvas again = Phone.restart();
        Phone.toMainMenu();
        Phone.choose(1);
        // Map 3 is checked during the wipe; the store is then emptied and the MIDlet restarted so
        // later tests don't start from it.
        Phone.await(() -> again.screenState == 3, "the loading wipe");
        assertEquals(3, again.level.mapIndex);
        Phone.clearStore();
        Phone.restart();
    }

    @Test
    public void quitStoresTheMapThenEndsAndTheStoredGameSurvivesARestart() throws Exception {
        Phone.clearStore();
        MainCanvas c = Phone.restart();
        Phone.toMainMenu();
        // The instance is kept so its end can be awaited; toMainMenu then starts a new MIDlet with
        // a new canvas, and quitting must have left exactly one record, holding map 1.
        Speeds_2 first = Speeds_2.getInstance();
        Phone.choose(4);
        Phone.await(() -> Phone.ended(first), "the MIDlet to end");

        MainCanvas again = Phone.toMainMenu();
        assertTrue(again != c);
        assertEquals(1, RecordStore.openRecordStore("save", false).getNumRecords());
        assertEquals(1, new SaveStore().getIntByName("gameLevel"));
        Phone.choose(1);
        Phone.await(() -> again.screenState == 2, "play");
        assertEquals(1, again.level.mapIndex);

        // quitting from the in-game menu overwrites the record
        Speeds_2 second = Speeds_2.getInstance();
        Phone.toMenu();
        Phone.choose(4);
        Phone.await(() -> Phone.ended(second), "the MIDlet to end");
        assertEquals(1, RecordStore.openRecordStore("save", false).getNumRecords());
        assertEquals(1, new SaveStore().getIntByName("gameLevel"));
    }

    @Test
    public void helpShowsItsTextInPagesAndF2GoesBackToTheEntries() throws Exception {
        MainCanvas c = Phone.toMainMenu();
        Phone.choose(2);
        // Help opens menu page 1; two downs take pageIndex to 2 and one up back to 1 while the
        // selection stays on help, and F2 returns to the entries.
        assertEquals(1, c.menuPage);
        Phone.await(() -> c.helpVisible, "the help text");
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        assertEquals(2, c.pageIndex);
        Phone.press(Canvas.UP);
        assertEquals(1, c.pageIndex);
        assertEquals(2, c.menuSelection);
        Phone.key(Phone.SOFT_KEY_F2);
        assertEquals(0, c.menuPage);
    }

    @Test
    public void volumeChangesWithinZeroToTenAndSoundPlayerTakesIt() throws Exception {
        MainCanvas c = Phone.toMainMenu();
        Phone.choose(3);
        assertEquals(1, c.menuPage);
        // Volume starts at 4 and each left lowers it by one, passed on to SoundPlayer; four lefts
        // from 3 stop at 0 and eleven rights stop at 10.
        assertEquals(4, c.volume);
        Phone.press(Canvas.LEFT);
        assertEquals(3, c.volume);
        assertEquals(3, SoundPlayer.getVolume());
        for (int i = 0; i < 4; i++) {
            Phone.press(Canvas.LEFT);
        }
        assertEquals(0, c.volume);
        for (int i = 0; i < 11; i++) {
            Phone.press(Canvas.RIGHT);
        }
        assertEquals(10, c.volume);
        assertEquals(10, SoundPlayer.getVolume());
        Phone.key(Phone.SOFT_KEY_F2);
        assertEquals(0, c.menuPage);
    }

    @Test
    public void f2DuringPlayOpensTheInGameMenuWhichHoldsPlayAndOffersTheSameEntries() throws Exception {
        MainCanvas c = Phone.newGame();
        Player p = c.gameState;
        Phone.key(Phone.SOFT_KEY_F2);
        // While the in-game menu is open, playing is false and a right press leaves posX at 10;
        // after F2 closes it, the same press walks to 14.
        assertTrue(c.menuOpen);
        assertFalse(c.playing);
        Phone.press(Canvas.RIGHT);
        assertEquals(10, p.posX);
        Phone.key(Phone.SOFT_KEY_F2);
        assertFalse(c.menuOpen);
        Phone.press(Canvas.RIGHT);
        assertEquals(14, p.posX);

        Phone.toMenu();
        Phone.choose(2);
        assertEquals(1, c.menuPage);
        Phone.key(Phone.SOFT_KEY_F2);
        assertEquals(0, c.menuPage);
        assertTrue(c.menuOpen);
        // Two ups from help (entry 2) reach entry 0, so Fire starts a new game, through the wipe
        // and back to posX 10.
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        Phone.await(() -> c.screenState == 3, "the loading wipe");
        Phone.await(() -> c.screenState == 2 && !c.showChapterTitle, "play");
        assertEquals(10, p.posX);
    }

    @Test
    public void saveStoreFindsAddsAndOverwritesRecordsByName() throws Exception {
        // Phone.running is called first so a MIDlet is up while the store is used.
        Phone.running();
        Phone.clearStore();
        SaveStore save = new SaveStore();
        // On an empty store both lookups give 0, so 0 marks a missing name; a real record's id is
        // above 0.
        assertFalse(save.hasRecords());
        assertEquals(0, save.getIntByName("gameLevel"));
        assertEquals(0, save.findRecordId("gameLevel"));

        assertTrue(save.addRecord(1, "gameLevel"));
        assertTrue(save.hasRecords());
        int id = save.findRecordId("gameLevel");
        assertTrue(id > 0);
        // saveRecord on an existing name rewrites that record: the value changes and the id stays.
        assertTrue(save.saveRecord(5, "gameLevel"));
        assertEquals(5, save.getIntByName("gameLevel"));
        assertEquals(id, save.findRecordId("gameLevel"));

        assertTrue(save.addRecord(7, "best"));
        assertEquals(7, save.getIntByName("best"));
        assertEquals(5, save.getIntByName("gameLevel"));
        assertEquals(0, save.findRecordId("missing"));
        // a name that no record has gets a record of its own
        assertTrue(save.saveRecord(2, "missing"));
        assertEquals(2, save.getIntByName("missing"));
        assertEquals(5, save.getIntByName("gameLevel"));
        assertEquals(7, save.getIntByName("best"));
        // Emptied again so later tests start without these records.
        Phone.clearStore();
    }
}
