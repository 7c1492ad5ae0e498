/*
 * Starts the MIDlet and checks its first screens: a 128x128 canvas in splash state 0 with its iris
 * transition running, then the main menu with five entries, entry 0 selected and the map's tiles
 * loaded.
 */
package Speeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashPlaysThenTheMainMenuOpensWithItsFiveEntries() throws Exception {
        MainCanvas c = Phone.running();
        assertEquals(128, c.getWidth());
        assertEquals(128, c.getHeight());
        assertEquals(0, c.screenState);
        Phone.await(() -> c.screenState == 0 && c.transitionActive && c.transitionStep < 16, "the splash's iris");
        Phone.await(() -> c.screenState == 1 && c.menuOpen, "the main menu");
        assertEquals(5, c.menuItems.length);
        assertEquals(0, c.menuSelection);
        assertTrue(c.level.tiles != null);
    }
}
