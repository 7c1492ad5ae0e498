/*
 * Drives whole games on the emulated phone through Phone's helpers and checks the game's state
 * fields after each step: walking and scrolling, shots and shooters, rhythm, cluster and time
 * bombs, energy icons, lives, the level's end and sound. Each test starts from Phone.newGame,
 * which hands back the running canvas with shooters held off, so the tests share one MIDlet.
 * Anything a test changes on shared data is put back in a finally block. Timed behaviour is
 * checked with Phone.await, which fails after 15 seconds rather than hanging.
 */
package Speeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

/**
 * Map 1 holds: energy icons on rows 1 and 12, a falling bomb on row 26, rhythm bombs of type 0 on
 * row 34 and type 3 on row 50, the time bomb on row 66 and the cluster bomb on row 82.
 */
public class GameplayTest {

    @Test
    public void walkingMovesThePlayerThenScrollsAndTheOtherWayTurns() throws Exception {
        MainCanvas c = Phone.newGame();
        Player p = c.gameState;
        // A new game starts at posX 10, offset 0, and each press walks 4 pixels, so 20 presses
        // cover 80 pixels, split as posX 74 plus offset 16: 74 + 16 = 90 = 10 + 80.
        for (int i = 0; i < 20; i++) {
            Phone.press(Canvas.RIGHT);
        }
        assertEquals(74, p.posX);
        assertEquals(16, p.offset);
        // The first press the other way only turns the player: forward flips and posX stays put.
        Phone.press(Canvas.LEFT);
        assertFalse(p.forward);
        assertEquals(74, p.posX);
        // Ten presses back cover 40 pixels, 90 - 40 = 50, shared between posX (74 to 38) and
        // offset (16 to 12).
        for (int i = 0; i < 10; i++) {
            Phone.press(Canvas.LEFT);
        }
        assertEquals(38, p.posX);
        assertEquals(12, p.offset);
        Phone.press(Canvas.RIGHT);
        assertTrue(p.forward);
        assertEquals(38, p.posX);
    }

    @Test
    public void firingAddsAMovingBulletThatTakesDownAShooter() throws Exception {
        MainCanvas c = Phone.newGame();
        GameMap level = c.level;
        Phone.press(Canvas.FIRE);
        Bullet shot = null;
        // The player's shot is the live sprite (remaining above zero) with owner 0 among the 16
        // slots; the last match is kept.
        for (int i = 0; i < 16; i++) {
            if (level.sprites[i].remaining > 0 && level.sprites[i].owner == 0) {
                shot = level.sprites[i];
            }
        }
        final Bullet bullet = shot;
        final int x = bullet.x;
        Phone.await(() -> bullet.x > x, "the bullet to move");
        // a shooter rising into the first shot's path would be taken down before it lands
        Phone.await(() -> bullet.remaining == 0, "the first shot to be spent");

        // offset / 8 is the map row at the view's left edge; the scan then keeps the last row
        // whose mark slot 0 is no longer -1, the shooter just placed.
        level.placeMarker(c.gameState.offset / 8);
        int found = -1;
        for (int r = 0; r < level.rowCount; r++) {
            if (level.marks[r][0] != -1) {
                found = r;
            }
        }
        final int shooter = found;
        Phone.await(() -> level.marks[shooter][0] == 68, "the shooter to land");
        // Fire is pressed up to 20 times, 200 ms apart, while slot 2 of the mark is not 0; the
        // row's slot 0 must then return to -1.
        for (int i = 0; i < 20 && level.marks[shooter][2] != 0; i++) {
            Phone.press(Canvas.FIRE);
            Phone.sleep(200);
        }
        Phone.await(() -> level.marks[shooter][0] == -1, "the shooter to be gone");
    }

    @Test
    public void rhythmBombsAreDefusedWhileSafeAndGoOffWhenNot() throws Exception {
        MainCanvas c = Phone.newGame();
        GameMap level = c.level;
        Player p = c.gameState;
        // standAt(31) sets offset 31 * 8 - 72 = 176 with posX 74, so the row is (74 + 176) / 8 =
        // 31, three rows before bomb A.
        Phone.standAt(31);
        Phone.press(Canvas.DOWN);
        // Waiting for unsafe, then safe, catches the start of a safe beat, so the next down press
        // lands inside it: the flag becomes 100 and energy stays 300.
        Phone.await(() -> level.flags[34] == 0, "bomb A unsafe");
        Phone.await(() -> level.flags[34] == 1, "bomb A safe");
        Phone.press(Canvas.DOWN);
        assertEquals(100, level.flags[34]);
        assertEquals(300, p.energy);

        Phone.standAt(47);
        // Bomb B is caught just after its beat turns unsafe; pressing then costs 150 energy,
        // records row 50 as hit and runs a two-stage blast that empties the bomb's tile.
        Phone.await(() -> level.flags[50] == 1, "bomb B safe");
        Phone.await(() -> level.flags[50] == 0, "bomb B unsafe");
        Phone.crouchAndPressDown();
        assertEquals(300 - 150, p.energy);
        assertEquals(50, level.hitRow);
        Phone.await(() -> level.blastStage == 1, "the blast's second stage");
        Phone.await(() -> level.tiles[50][5] == -1 && !level.hitPending, "the blast to clear bomb B");
    }

    @Test
    public void aScriptOfNinePairsStartsOverAfterItsLastPair() throws Exception {
        MainCanvas c = Phone.newGame();
        GameMap level = c.level;
        // The original script is kept and restored in finally, so later tests see it even if a
        // wait times out.
        byte[] kept = level.patterns[0];
        // safe for one pair, unsafe for the other eight, with no end marker
        level.patterns[0] = new byte[] {1, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2};
        try {
            Phone.standAt(31);
            // Safe, unsafe, then safe again is only seen if reading wraps from the last pair back
            // to the first.
            Phone.await(() -> level.flags[34] == 1, "bomb A safe");
            Phone.await(() -> level.flags[34] == 0, "bomb A unsafe");
            Phone.await(() -> level.flags[34] == 1, "bomb A safe again");
        } finally {
            level.patterns[0] = kept;
        }
    }

    @Test
    public void clusterBombCannotBeDefused() throws Exception {
        MainCanvas c = Phone.newGame();
        GameMap level = c.level;
        // Pressed during its safe beat, the cluster bomb still costs 250 energy and blasts at row
        // 82.
        Phone.standAt(79);
        Phone.press(Canvas.DOWN);
        Phone.await(() -> level.flags[82] == 1, "the cluster bomb's safe beat");
        Phone.press(Canvas.DOWN);
        assertEquals(300 - 250, c.gameState.energy);
        assertEquals(82, level.hitRow);
        Phone.await(() -> level.tiles[82][5] == -1, "the blast to clear the cluster bomb");
    }

    @Test
    public void timeBombIsCarriedStartedAndBlastsAtItsOwnRowSettingOffTheClusterBomb() throws Exception {
        MainCanvas c = Phone.newGame();
        GameMap level = c.level;
        Player p = c.gameState;
        Phone.standAt(63);
        // Walking from row 63 onto the time bomb picks it up within eight presses: collected
        // becomes 1 and its tile empties.
        for (int i = 0; i < 8 && p.collected == 0; i++) {
            Phone.press(Canvas.RIGHT);
        }
        assertEquals(1, p.collected);
        assertEquals(-1, level.tiles[66][5]);
        // where the drop would land off the map, at its start going back or past its end going
        // forward, the bomb stays carried
        Phone.press(Canvas.LEFT);
        // Offset 0 with posX 2 puts the player on row 0, facing back.
        p.offset = 0;
        p.posX = 2;
        Phone.crouchAndPressDown();
        assertEquals(1, p.collected);
        Phone.press(Canvas.RIGHT);
        // Offset 1152 with posX 116 gives row (1152 + 116) / 8 = 158, facing forward.
        p.offset = 1152;
        p.posX = 116;
        Phone.crouchAndPressDown();
        assertEquals(1, p.collected);
        Phone.standAt(66);
        // Walking from row 66 to row 77 or beyond, then dropping, puts the bomb as tile 2 on row
        // 80.
        for (int i = 0; i < 40 && Phone.row() < 77; i++) {
            Phone.press(Canvas.RIGHT);
        }
        Phone.crouchAndPressDown();
        assertEquals(2, level.tiles[80][5]);
        assertEquals(0, p.collected);
        // A second crouching press starts the countdown at row 80; when it ends, row 80 empties
        // and the blast sets off the cluster bomb two rows on.
        Phone.crouchAndPressDown();
        assertTrue(level.countingDown);
        assertEquals(80, level.startRow);
        Phone.await(() -> level.countingDown && level.countdown < 9, "the countdown");
        Phone.await(() -> !level.countingDown, "the blast");
        assertEquals(-1, level.tiles[80][5]);
        Phone.await(() -> level.tiles[82][5] == -1, "the cluster bomb to go off");
    }

    @Test
    public void aGameStartedFromTheMenuDuringACountdownStartsWithoutIt() throws Exception {
        MainCanvas c = Phone.newGame();
        GameMap level = c.level;
        Phone.standAt(63);
        for (int i = 0; i < 8 && c.gameState.collected == 0; i++) {
            Phone.press(Canvas.RIGHT);
        }
        Phone.crouchAndPressDown();
        Phone.crouchAndPressDown();
        assertTrue(level.countingDown);
        // newGame goes through the in-game menu, and the countdown flag on the map object read
        // earlier must be cleared.
        Phone.newGame();
        assertFalse(level.countingDown);
    }

    @Test
    public void energyIconGivesEnergyPickedUpGoingForwardAndGoingBack() throws Exception {
        MainCanvas c = Phone.newGame();
        Player p = c.gameState;
        // Energy is lowered so the gain shows: 100 becomes 190 going forward, 50 becomes 140 going
        // back, 90 each time.
        p.energy = 100;
        Phone.standAt(10);
        for (int i = 0; i < 4 && Phone.row() < 11; i++) {
            Phone.press(Canvas.RIGHT);
        }
        Phone.await(() -> c.level.tiles[12][7] == -1, "the icon ahead to be picked up");
        assertEquals(190, p.energy);

        Phone.newGame();
        p.energy = 50;
        // A new game starts on row (10 + 0) / 8 = 1, the other icon's row, so one press back
        // reaches it.
        Phone.press(Canvas.LEFT);
        Phone.await(() -> c.level.tiles[1][7] == -1, "the icon behind to be picked up");
        assertEquals(140, p.energy);
    }

    @Test
    public void noShooterIsPlacedWhereEveryRowIsTaken() throws Exception {
        GameMap level = Phone.newGame().level;
        for (int r = 100; r <= 116; r++) {
            level.tiles[r][7] = 0;
        }
        // The daemon thread joined for 5 seconds turns a search that never ends into a failure
        // instead of a hung run.
        Thread place = new Thread(() -> level.placeMarker(100));
        place.setDaemon(true);
        place.start();
        place.join(5000);
        assertFalse(place.isAlive());
        for (int r = 100; r < 116; r++) {
            assertEquals(-1, level.marks[r][0]);
        }
    }

    @Test
    public void fallingBombAndShootersBulletCostEnergy() throws Exception {
        MainCanvas c = Phone.newGame();
        Player p = c.gameState;
        // in a later game too, once the player has walked away from it
        for (int game = 0; game < 2; game++) {
            // Row 25 is one before the falling bomb, which costs 90 energy; leaving for row 60 and
            // waiting precedes the next game.
            Phone.standAt(25);
            Phone.await(() -> p.energy < 300, "the falling bomb to land on the player");
            assertEquals(300 - 90, p.energy);
            Phone.standAt(60);
            Phone.sleep(1000);
            Phone.newGame();
        }
        // The last newGame leaves full energy, and a shooter placed from the view's left row costs
        // the same 90.
        c.level.placeMarker(c.gameState.offset / 8);
        Phone.await(() -> p.energy < 300, "a shooter's bullet");
        assertEquals(300 - 90, p.energy);
    }

    @Test
    public void noEnergyCostsALifeAndTheLastOneEndsTheGameStoringTheMap() throws Exception {
        MainCanvas c = Phone.newGame();
        Player p = c.gameState;
        // The store is emptied so the value read after the game ends can only come from this game.
        Phone.clearStore();
        p.posX = 50;
        // Zero energy with lives to spare costs one life and respawns with 300 energy at posX 16
        // in state 0; on the last life the failed screen (4) stores map 1.
        p.energy = 0;
        Phone.await(() -> p.lives == 2, "a life to go");
        assertEquals(300, p.energy);
        assertEquals(16, p.posX);
        assertEquals(0, p.state);

        p.lives = 1;
        p.energy = 0;
        Phone.await(() -> c.screenState == 4, "the failed screen");
        assertEquals(1, new SaveStore().getIntByName("gameLevel"));
        Phone.await(() -> c.screenState == 1 && c.menuOpen, "the menu");
    }

    @Test
    public void walkingToTheLevelsEndShowsTheTrialScreenThenTheMenu() throws Exception {
        MainCanvas c = Phone.newGame();
        Phone.standAt(140);
        // Play (screen 2) ends within 60 presses from row 140, at offset 1160, on screen 100
        // before the menu.
        for (int i = 0; i < 60 && c.screenState == 2; i++) {
            Phone.press(Canvas.RIGHT);
        }
        assertEquals(100, c.screenState);
        assertEquals(1160, c.gameState.offset);
        Phone.await(() -> c.screenState == 1 && c.menuOpen, "the menu");
    }

    @Test
    public void bombBeatPlaysTheStartTuneAndVolumeZeroKeepsItSilent() throws Exception {
        MainCanvas c = Phone.newGame();
        GameMap level = c.level;
        // Stopping sound first means the playing state seen next can only come from bomb A's beat.
        SoundPlayer.stopSound();
        Phone.standAt(31);
        Phone.await(() -> SoundPlayer.player.getState() == Sound.SOUND_PLAYING, "the start tune");
        try {
            SoundPlayer.setVolume(0);
            Phone.await(() -> level.flags[34] == 1, "bomb A safe");
            Phone.await(() -> level.flags[34] == 0, "bomb A unsafe");
            assertFalse(SoundPlayer.player.getState() == Sound.SOUND_PLAYING);
        } finally {
            // Volume returns to 4, the default MenuTest reads, so later tests still see sound
            // played.
            SoundPlayer.setVolume(4);
        }
    }
}
