/*
 * Drives the game from one endless thread that reads and writes MainCanvas fields on each pass,
 * with canvas.screenState choosing what a pass does. Screen 0 plays an opening transition, 1 runs
 * the main menu, 2 runs play or the in-game menu, and 3 counts up to loading a level. Screens 100,
 * 4 and 5 hold for a while and then return to the menu. Input reaches the loop as flags on the
 * canvas, and each branch clears the flags it acts on, so one press acts once. Each branch sleeps
 * at its own pace and ends with a repaint. The current map is stored under "gameLevel" when the
 * player quits or runs out of lives, and the continue entry reads it back.
 */
package Speeds;

import java.util.Random;

import javax.microedition.lcdui.Display;

/**
 * As a Thread subclass, its work happens in run, which loops with no exit path other than a thrown
 * exception, so the thread lasts as long as the application runs.
 */
public class GameLoop extends Thread
{
    private MainCanvas canvas = null;
    private Display display = null;
    private int fireRequested = 0;
    /**
     * Divided by the level's header[3] to get the base number of frames between marker attempts. A
     * header[3] of 10 gives a base of 200 frames.
     */
    private int frameBudget = 2000;
    /**
     * Random shift added to that base. The constructor draws it from -199..199, and each finished
     * marker cycle redraws it from -149..149.
     */
    private int jitter = 0;
    /**
     * Counts frames toward the next marker attempt. It is reset to 0 when it reaches the limit.
     */
    private int frameCounter = 0;
    /**
     * Look-ahead index, three tile columns past the player's column. It is recomputed every play
     * frame and is also what clearFlags receives when there is no target.
     */
    private int row;
    /**
     * Copy of the flag value just written for the running script's step, used to pick that step's
     * sound.
     */
    private int flag;
    /**
     * Frames since level.active was last set. It wraps once it reaches level.spawnInterval.
     */
    private short spawnTimer = 0;
    /**
     * Shots fired in the current burst while fire is held, 0 to 3.
     */
    private short burstShots = 0;
    /**
     * Frames waited after a three-shot burst, 0 to 6, before the burst starts again.
     */
    private short burstPause = 0;
    /**
     * Play-frame counter that wraps within 0..9999. Its parity paces the countdown and blast
     * stages.
     */
    private short frameTick = 0;
    /**
     * Pattern bytes of the running script, taken from level.patterns when a target is first found.
     */
    private byte[] script = null;
    /**
     * Index of the current byte pair in script, kept in 0..8.
     */
    private short scriptIndex = 0;
    /**
     * Frames spent on the current script step. The step ends when this reaches frameDelay.
     */
    private short stepTimer = 0;
    private short blinkFrame = 0;
    /**
     * Delay byte of the current step, in frames. A step with delay d lasts d + 1 frames.
     */
    private short frameDelay = 0;
    /**
     * Pass counter for the in-game menu, wrapping within 0..999. It paces the cursor blink to
     * every third pass.
     */
    private short menuTick = 0;
    /**
     * True while a script is loaded. It stops the pattern from being reloaded on every frame that
     * still has a target.
     */
    private boolean scripting = false;
    /**
     * Source of the first jitter value and of backScroll when returning to the menu.
     */
    private Random random = null;
    /**
     * Separate generator used only to redraw jitter after each marker cycle.
     */
    private Random jitterRandom = null;
    /**
     * Frames spent blinking with no energy left. A life is taken when it passes 10.
     */
    private short deathTimer = 0;
    /**
     * Index whose flags entry the script writes. 0 means no target, so index 0 itself can never be
     * scripted.
     */
    private int targetRow = 0;
    private boolean paused = true;
    /**
     * Set when a script loads and when each step ends. The next flag write plays a sound and
     * clears it.
     */
    private boolean pendingSound = false;
    /**
     * Holds the "gameLevel" record written on quit or game over and read by the continue entry.
     */
    private SaveStore recordStore = null;
    
    /**
     * Keeps the display so it can be cleared on exit, and the canvas whose fields this thread
     * drives. The first jitter comes from random, so the first marker cycle can be up to 199
     * frames longer or shorter than the base.
     */
    public GameLoop(Display display, MainCanvas canvas)
    {
        this.display = display;
        this.canvas = canvas;
        this.random = new Random();
        this.jitterRandom = new Random();
        this.jitter = this.random.nextInt() % 200;
        this.recordStore = new SaveStore();
    }
    
    /**
     * Sleeps the loop thread for timeout milliseconds. Any exception, an interruption included, is
     * swallowed, so a pause may end early and the caller carries on as if it had completed.
     */
    protected void pause(long timeout)
    {
        try
        {
            Thread.sleep(timeout);
        }
        catch (Exception e) { }
    }
    
    /**
     * Each pass bumps frameCount and then runs exactly one branch chosen by screenState. A branch
     * that changes screenState takes effect on the next pass, because the branches form one
     * else-if chain.
     */
    public void run()
    {
        while (true)
        {
            this.canvas.frameCount++;
            
            // frameCount runs 1 to 999 and then 0. Reaching 1000 folds back to 0 in the same pass,
            // so no other code on this thread ever sees 1000.
            if (this.canvas.frameCount == 1000)
            {
                this.canvas.frameCount = 0;
            }
            
            // Screen 0 waits for a key, plays a 16-step transition at 40 ms a pass, and then hands
            // over to screen 1. Only the first pass waits long: up to 20 polls of 100 ms, two
            // seconds in all, and a key ends the wait early.
            if (this.canvas.screenState == 0)
            {
                pause(40L);
                
                for (int i = 0; i < 20; i++)
                {
                    if (this.canvas.keyInputSeen)
                    {
                        this.canvas.resetKeys();
                        break;
                    }
                    
                    pause(100L);
                }
                
                // Within this thread the flag stays true from here until the transition completes.
                // Each later pass therefore finds it set at the first poll and skips the
                // two-second wait.
                this.canvas.keyInputSeen = true;
                // The transition takes 18 passes: one to arm it at step 16, sixteen to count 16
                // down to 0, and one to switch to screen 1 and clear the transition and key flags.
                if (!this.canvas.transitionActive)
                {
                    this.canvas.transitionStep = 16;
                    this.canvas.transitionActive = true;
                }
                else if (this.canvas.transitionStep > 0)
                {
                    this.canvas.transitionStep--;
                }
                else
                {
                    this.canvas.screenState = 1;
                    this.canvas.transitionActive = false;
                    this.canvas.keyInputSeen = false;
                    // The first menu after screen 0 starts with backScroll 0. Menus reached from
                    // screens 100, 4 and 5 draw it from 0..2 instead.
                    this.canvas.backScroll = 0;
                }
                
                this.canvas.repaint();
            }
            else if (this.canvas.screenState == 1)
            {
                // Screen 1 paces at 50 ms. Until menuOpen is set, it replays screen 0's transition
                // with a longer wait of 30 polls, three seconds. screenState stays 1, so the
                // following pass runs the menu.
                pause(50L);
                if (!this.canvas.menuOpen)
                {
                    for (int i = 0; i < 30; i++)
                    {
                        if (this.canvas.keyInputSeen)
                        {
                            this.canvas.resetKeys();
                            break;
                        }
                        
                        pause(100L);
                    }
                    
                    this.canvas.keyInputSeen = true;
                    if (!this.canvas.transitionActive)
                    {
                        this.canvas.transitionStep = 16;
                        this.canvas.transitionActive = true;
                    }
                    else if (this.canvas.transitionStep > 0)
                    {
                        this.canvas.transitionStep--;
                    }
                    else
                    {
                        this.canvas.screenState = 1;
                        this.canvas.transitionActive = false;
                        this.canvas.keyInputSeen = false;
                        this.canvas.menuOpen = true;
                        // A garbage collection is requested once, when the menu opens. Later
                        // passes take the menu branch and never reach this.
                        System.gc();
                    }
                }
                else
                {
                    // viewOffset runs from 32 down to 0 and then jumps back to 32, a 33-pass
                    // cycle. cursorBlink flips on every pass.
                    if (this.canvas.viewOffset > 0)
                    {
                        this.canvas.viewOffset--;
                    }
                    else
                    {
                        this.canvas.viewOffset = 32;
                    }
                    
                    if (this.canvas.cursorBlink)
                    {
                        this.canvas.cursorBlink = false;
                    }
                    else
                    {
                        this.canvas.cursorBlink = true;
                    }
                    
                    // Only one key acts per pass, in this order: up, down, fire or left soft key,
                    // left, right, then right soft key. Each handled flag is cleared so a press
                    // acts once. Any other pressed key waits for a later pass.
                    if (this.canvas.upPressed)
                    {
                        // On page 0, up and down wrap the selection over five entries, 0 to 4: up
                        // from 0 gives 4, and down from 4 gives 0. On page 1 with help showing,
                        // they move pageIndex within 0..8 without wrapping.
                        if (this.canvas.menuPage == 0)
                        {
                            if (this.canvas.menuSelection > 0)
                            {
                                this.canvas.menuSelection--;
                            }
                            else
                            {
                                this.canvas.menuSelection = 4;
                            }
                        }
                        else
                        {
                            if (this.canvas.menuPage == 1 && this.canvas.helpVisible)
                            {
                                if (this.canvas.pageIndex > 0)
                                {
                                    this.canvas.pageIndex--;
                                }
                            }
                        }
                        this.canvas.upPressed = false;
                    }
                    else
                    {
                        if (this.canvas.downPressed)
                        {
                            if (this.canvas.menuPage == 0)
                            {
                                if (this.canvas.menuSelection < 4)
                                {
                                    this.canvas.menuSelection++;
                                }
                                else
                                {
                                    this.canvas.menuSelection = 0;
                                }
                            }
                            else
                            {
                                if (this.canvas.menuPage == 1 && this.canvas.helpVisible)
                                {
                                    if (this.canvas.pageIndex < 8)
                                    {
                                        this.canvas.pageIndex++;
                                    }
                                }
                            }
                            this.canvas.downPressed = false;
                        }
                        else
                        {
                            if (this.canvas.firePressed || this.canvas.softKeyLeft)
                            {
                                switch (this.canvas.menuSelection)
                                {
                                    // Selection 0 starts a new game from map 1. Screen 3 then
                                    // counts up and loads it.
                                    case 0:
                                        this.canvas.resetKeys();
                                        this.canvas.level.mapIndex = 1;
                                        this.canvas.screenState = 3;
                                        break;
                                    case 1:
                                        // Selection 1 resumes at the map stored as "gameLevel"
                                        // when the store has any record, and otherwise falls back
                                        // to map 1.
                                        if (this.recordStore.hasRecords())
                                        {
                                            this.canvas.level.mapIndex = this.recordStore.getIntByName("gameLevel");
                                        }
                                        else
                                        {
                                            this.canvas.level.mapIndex = 1;
                                        }
                                        
                                        this.canvas.resetKeys();
                                        this.canvas.screenState = 3;
                                        break;
                                    // Selections 2 and 3 both open page 1 at its first page, but
                                    // only from page 0.
                                    case 2:
                                    case 3:
                                        if (this.canvas.menuPage == 0)
                                        {
                                            this.canvas.pageIndex = 0;
                                            this.canvas.menuPage = 1;
                                        }
                                        break;
                                    // Selection 4 stores the current map before leaving. It
                                    // updates the record when the store has one and adds one
                                    // otherwise. Maps above 7 are not stored, matching screen 3,
                                    // which sends those to screen 5 instead of loading them.
                                    case 4:
                                        if (this.canvas.level.mapIndex < 8)
                                        {
                                            if (this.recordStore.hasRecords())
                                            {    
                                                this.recordStore.saveRecord(this.canvas.level.mapIndex, "gameLevel");
                                            }
                                            else
                                            {
                                                this.recordStore.addRecord(this.canvas.level.mapIndex, "gameLevel");
                                            }
                                        }
                                        
                                        // After the save, destroyApp(true) is called on the
                                        // Speeds_2 instance and the current displayable is set to
                                        // null.
                                        Speeds_2.getInstance().destroyApp(true);
                                        this.display.setCurrent(null);
                                        break;
                                }
                                
                                // Both flags are cleared because either one starts the action.
                                this.canvas.firePressed = false;
                                this.canvas.softKeyLeft = false;
                            }
                            else
                            {
                                if (this.canvas.leftPressed)
                                {
                                    // Volume changes only on page 1 with selection 3, and stays
                                    // within 0..maxVolume. setVolume is called on every left or
                                    // right press, whether or not the value changed.
                                    if (this.canvas.menuPage == 1)
                                    {
                                        if (this.canvas.menuSelection == 3)
                                        {
                                            if (this.canvas.volume > 0)
                                            {
                                                this.canvas.volume--;
                                            }
                                        }
                                    }
                                    SoundPlayer.setVolume(this.canvas.volume);
                                    this.canvas.leftPressed = false;
                                }
                                else
                                {
                                    if (this.canvas.rightPressed)
                                    {
                                        if (this.canvas.menuPage == 1)
                                        {
                                            if (this.canvas.menuSelection == 3)
                                            {
                                                if (this.canvas.volume < this.canvas.maxVolume)
                                                {
                                                    this.canvas.volume++;
                                                }
                                            }
                                        }
                                        SoundPlayer.setVolume(this.canvas.volume);
                                        this.canvas.rightPressed = false;
                                    }
                                    else
                                    {
                                        // The right soft key leaves page 1 for page 0 and is
                                        // ignored on page 0.
                                        if (this.canvas.softKeyRight)
                                        {
                                            if (this.canvas.menuPage == 1)
                                            {
                                                this.canvas.menuPage = 0;
                                            }
                                            this.canvas.softKeyRight = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                this.canvas.repaint();
            }
            else
            {
                if (this.canvas.screenState == 2)
                {
                    // Screen 2 paces at 20 ms a pass. A pending chapter title is shown first for
                    // up to 20 frames of 50 ms, one second, with a repaint each frame, and a key
                    // cuts it short.
                    pause(20L);
                    if (this.canvas.showChapterTitle)
                    {
                        // Cleared first so that only a key seen while the title is up ends it
                        // early.
                        this.canvas.keyInputSeen = false;
                        for (int i = 0; i < 20; i++)
                        {
                            pause(50L);
                            
                            this.canvas.repaint();
                            
                            if (this.canvas.keyInputSeen)
                            {
                                this.canvas.showChapterTitle = false;
                                this.canvas.resetKeys();
                                break;
                            }
                        }
                        
                        this.canvas.showChapterTitle = false;
                        this.canvas.keyInputSeen = false;
                    }
                    
                    // While playing, one frame runs these steps in a fixed order: markers and
                    // timers, input, interaction, spawn timer, sprites, the look-ahead script,
                    // countdown and blast stages, energy, then frameTick and the menu key.
                    if (this.canvas.playing)
                    {
                        // The limit is frameBudget / header[3] + jitter, so header[3] must not be
                        // 0, or the integer division throws. With header[3] of 10 and jitter of 50
                        // the limit is 250: frameCounter climbs 0 to 250 and the 251st frame
                        // resets it. A limit of 0 or less resets on every frame.
                        if (this.frameCounter < this.frameBudget / this.canvas.level.header[3] + this.jitter)
                        {
                            this.frameCounter++;
                        }
                        else
                        {
                            this.frameCounter = 0;
                            
                            // The new jitter both sets the next cycle's length and decides this
                            // cycle's marker. A value within 9 of zero, 19 of its 299 possible
                            // values, skips placing the marker.
                            this.jitter = this.jitterRandom.nextInt() % 150;
                            
                            if (Math.abs(this.jitter) >= 10)
                            {
                                this.canvas.level.placeMarker(this.canvas.cameraTile);
                            }
                        }
                        
                        this.canvas.level.advanceMarks(this.canvas.cameraTile);

                        // (offset + posX) / 8 turns the player's pixel position into an 8-pixel
                        // tile column. For example, offset 40 and posX 16 give column 7.
                        this.canvas.level.updateEdges((this.canvas.gameState.offset + this.canvas.gameState.posX) / 8);
                        
                        // After a jump, cooldown counts down once per frame. When it hits 0,
                        // jumped is cleared and falling bombs may start again.
                        if (this.canvas.level.jumped)
                        {
                            if (this.canvas.level.cooldown > 0)
                            {
                                this.canvas.level.cooldown--;
                            }
                            else
                            {
                                this.canvas.level.jumped = false;
                            }
                        }
                        
                        // The adjusted blink toggles visible for six frames, true on odd blinkFrame
                        // and false on even. It ends on the seventh frame with visible set.
                        if (this.canvas.gameState.adjusted)
                        {
                            if (this.blinkFrame < 6)
                            {
                                this.blinkFrame++;
                                if (this.blinkFrame % 2 == 0)
                                {
                                    this.canvas.gameState.visible = false;
                                }
                                else
                                {
                                    this.canvas.gameState.visible = true;
                                }
                            }
                            else
                            {
                                this.blinkFrame = 0;
                                this.canvas.gameState.adjusted = false;
                                this.canvas.gameState.visible = true;
                            }
                        }
                        
                        // blinkCount cycles through 0 to 6, one step per frame.
                        if (this.canvas.level.blinkCount < 6)
                        {
                            this.canvas.level.blinkCount++;
                        }
                        else
                        {
                            this.canvas.level.blinkCount = 0;
                        }
                        
                        // Input is ignored in states 6 and 13, the states set below once energy
                        // runs out. A player with no energy can neither move nor fire.
                        if (this.canvas.gameState.state != 6 && this.canvas.gameState.state != 13)
                        {
                            // Left is checked before right, so when both are active only left
                            // acts. Only the pressed flag is cleared, so a held direction passes
                            // the test again and acts on every frame.
                            if (!this.canvas.leftHeld && !this.canvas.leftPressed)
                            {
                                if (!this.canvas.rightHeld && !this.canvas.rightPressed)
                                {
                                    if (this.canvas.downPressed)
                                    {
                                        // Down toggles between 4 and 5 on the forward side, and
                                        // between 11 and 12 on the other. It enters the pair from
                                        // 0..3, or from 7..10 on the other side. handleTarget runs
                                        // only on the step into 5 or 12. For example, from state
                                        // 2, one press gives 4, a second gives 5 and calls
                                        // handleTarget, and a third returns to 4.
                                        switch (this.canvas.gameState.state)
                                        {
                                            case 0:
                                            case 1:
                                            case 2:
                                            case 3:
                                                this.canvas.gameState.state = 4;
                                                break;
                                            case 4:
                                                this.canvas.gameState.state = 5;
                                                this.canvas.gameState.handleTarget();
                                                break;
                                            case 5:
                                                this.canvas.gameState.state = 4;
                                                break;
                                            case 6:
                                            case 7:
                                            case 8:
                                            case 9:
                                            case 10:
                                                this.canvas.gameState.state = 11;
                                                break;
                                            case 11:
                                                this.canvas.gameState.state = 12;
                                                this.canvas.gameState.handleTarget();
                                                break;
                                            case 12:
                                                this.canvas.gameState.state = 11;
                                                break;
                                        }
                                        
                                        this.canvas.downPressed = false;
                                    }
                                    else
                                    {
                                        // Up is reached only when no direction and no down press
                                        // is active. Fire is reached only when up is neither held
                                        // nor pressed.
                                        if (!this.canvas.upHeld && !this.canvas.upPressed)
                                        {
                                            // With fire held and the press flag set, fire works in
                                            // bursts. Three frames each fire once, then burstPause
                                            // counts 1..6, and the seventh frame clears both
                                            // counters without firing, so the pattern repeats
                                            // every ten frames. firePressed is not cleared here,
                                            // and the counters persist, so a later hold resumes
                                            // mid-pattern.
                                            if (this.canvas.fireHeld && this.canvas.firePressed)
                                            {
                                                if (this.burstShots < 3)
                                                {
                                                    this.canvas.gameState.fire();
                                                    this.burstShots++;
                                                }
                                                else
                                                {
                                                    if (this.burstPause < 6)
                                                    {
                                                        this.burstPause++;
                                                    }
                                                    else
                                                    {
                                                        this.burstPause = 0;
                                                        this.burstShots = 0;
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // A plain press, or the left soft key, fires exactly
                                                // once and clears both flags.
                                                if (this.canvas.firePressed || this.canvas.softKeyLeft)
                                                {
                                                    this.canvas.gameState.fire();
                                                    this.canvas.firePressed = false;
                                                    this.canvas.softKeyLeft = false;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // Up returns to the standing state of the current
                                            // side: 0 facing forward, 7 otherwise.
                                            if (this.canvas.gameState.forward)
                                            {
                                                this.canvas.gameState.state = 0;
                                            }
                                            else
                                            {
                                                this.canvas.gameState.state = 7;
                                            }
                                            this.canvas.upPressed = false;
                                        }
                                    }
                                }
                                else
                                {
                                    // A sideways press takes states 4-5 and 11-12 out of their
                                    // mode: right gives state 1 with forward set, left gives state
                                    // 8 with forward cleared. Throughout this loop, states 0 to 6
                                    // go with forward true and 7 to 13 with forward false.
                                    if (this.canvas.gameState.state >= 4 && this.canvas.gameState.state < 6 || this.canvas.gameState.state >= 11 && this.canvas.gameState.state < 13)
                                    {
                                        this.canvas.gameState.state = 1;
                                        this.canvas.gameState.forward = true;
                                    }
                                    
                                    // A press toward the side the player faces calls move().
                                    // The opposite side calls togglePhase(); the left branch
                                    // mirrors this.
                                    if (this.canvas.gameState.forward)
                                    {
                                        this.canvas.gameState.move();
                                    }
                                    else
                                    {
                                        this.canvas.gameState.togglePhase();
                                    }
                                    this.canvas.rightPressed = false;
                                }
                            }
                            else
                            {
                                if (this.canvas.gameState.state >= 4 && this.canvas.gameState.state < 6 || this.canvas.gameState.state >= 11 && this.canvas.gameState.state < 13)
                                {
                                    this.canvas.gameState.state = 8;
                                    this.canvas.gameState.forward = false;
                                }
                                
                                if (this.canvas.gameState.forward)
                                {
                                    this.canvas.gameState.togglePhase();
                                }
                                else
                                {
                                    this.canvas.gameState.move();
                                }
                                this.canvas.leftPressed = false;
                            }
                            
                            // A set releaseFlag returns walking states 1 and 2 to standing 0 on
                            // the forward side, and 8 and 9 to 7 on the other. Any other state, 3
                            // or 10 for example, is left unchanged. The flag is cleared either
                            // way.
                            if (this.canvas.releaseFlag)
                            {
                                if (this.canvas.gameState.forward && (this.canvas.gameState.state == 1 || this.canvas.gameState.state == 2))
                                {
                                    this.canvas.gameState.state = 0;
                                }
                                else
                                {
                                    if (!this.canvas.gameState.forward && (this.canvas.gameState.state == 8 || this.canvas.gameState.state == 9))
                                    {
                                        this.canvas.gameState.state = 7;
                                    }
                                }
                                this.canvas.releaseFlag = false;
                            }
                        }
                        
                        // interact runs on every play frame, including states 6 and 13, where
                        // input was skipped.
                        this.canvas.gameState.interact();
                        
                        // level.active is set every spawnInterval + 1 frames. With spawnInterval
                        // 50, the timer climbs 0..50 and the 51st frame sets active and restarts
                        // the count. This loop sets active but never clears it.
                        if (this.spawnTimer < this.canvas.level.spawnInterval)
                        {
                            this.spawnTimer++;
                        }
                        else
                        {
                            this.canvas.level.active = true;
                            this.spawnTimer = 0;
                        }
                        
                        // All 16 sprite slots are hit-tested each frame, so sprites must hold at
                        // least 16 entries. advance() runs only while remaining is positive, and
                        // remaining never goes below 0.
                        for (int i = 0; i < 16; i++)
                        {
                            this.canvas.level.checkSpriteHit(i);
                            
                            if (this.canvas.level.sprites[i].remaining > 0)
                            {
                                this.canvas.level.sprites[i].advance();
                                this.canvas.level.sprites[i].remaining--;
                            }
                            else
                            {
                                this.canvas.level.sprites[i].remaining = 0;
                            }
                        }
                        
                        // When offset + posX is not negative, row is at least 3, which keeps the
                        // reads at row - 3 at index 0 or above.
                        this.row = (this.canvas.gameState.offset + this.canvas.gameState.posX) / 8 + 3;
                        // Only columns inside the level (rowCount of them) are examined. Past
                        // that bound targetRow keeps whatever the previous frame left in it.
                        if (this.row < this.canvas.level.rowCount)
                        {
                            // Entry 5 of tiles at indices row down to row - 3 is scanned. A 2 in
                            // any of them blocks a target outright. Otherwise the first index from
                            // row downward whose entry is not -1 and whose flags value is not 100
                            // becomes targetRow. Example: row 10, tiles[10][5] = -1, tiles[9][5] =
                            // 4, flags[9] = 0, and no 2 at 8 or 7, gives targetRow 9.
                            if (this.canvas.level.tiles[this.row][5] == 2)
                            {
                                this.targetRow = 0;
                            }
                            else if (this.canvas.level.tiles[this.row - 1][5] == 2)
                            {
                                this.targetRow = 0;
                            }
                            else if (this.canvas.level.tiles[this.row - 2][5] == 2)
                            {
                                this.targetRow = 0;
                            }
                            else if (this.canvas.level.tiles[this.row - 3][5] == 2)
                            {
                                this.targetRow = 0;
                            }
                            else if (this.canvas.level.tiles[this.row][5] != -1 && this.canvas.level.tiles[this.row][5] != 2 && this.canvas.level.flags[this.row] != 100)
                            {
                                this.targetRow = this.row;
                            }
                            else if (this.canvas.level.tiles[this.row - 1][5] != -1 && this.canvas.level.tiles[this.row][5] != 2 && this.canvas.level.flags[this.row - 1] != 100)
                            {
                                this.targetRow = this.row - 1;
                            }
                            else if (this.canvas.level.tiles[this.row - 2][5] != -1 && this.canvas.level.tiles[this.row][5] != 2 && this.canvas.level.flags[this.row - 2] != 100)
                            {
                                this.targetRow = this.row - 2;
                            }
                            else if (this.canvas.level.tiles[this.row - 3][5] != -1 && this.canvas.level.tiles[this.row][5] != 2 && this.canvas.level.flags[this.row - 3] != 100)
                            {
                                this.targetRow = this.row - 3;
                            }
                            else
                            {
                                this.targetRow = 0;
                            }
                        }
                        
                        // The first frame with a target loads the pattern chosen by
                        // tiles[targetRow][6] and marks a sound as due. While scripting stays
                        // true, later frames keep that script even if targetRow moves to another
                        // index.
                        if (this.targetRow != 0)
                        {
                            if (!this.scripting)
                            {
                                this.script = this.canvas.level.patterns[this.canvas.level.tiles[this.targetRow][6]];
                                this.pendingSound = true;
                                this.scripting = true;
                            }
                            
                            // A script is read as byte pairs: a flag value, then a delay in
                            // frames. There are at most 9 pairs, so 18 bytes unless it ends
                            // sooner. A delay of -1 marks the end and sends the index back to the
                            // first pair, as does stepping on from the ninth pair.
                            if (this.scriptIndex < 9)
                            {
                                // Every frame of a step rewrites flags[targetRow] from the current
                                // pair and rereads its delay, not only the step's first frame.
                                if (this.script[this.scriptIndex * 2 + 1] != -1)
                                {
                                    this.canvas.level.flags[this.targetRow] = this.script[this.scriptIndex * 2];
                                    
                                    this.flag = this.canvas.level.flags[this.targetRow];
                                    
                                    // Sound plays once per step, on the first flag write after
                                    // pendingSound is set. Flag 0 or 1 starts the tune, 3 stops
                                    // sound, and any other value stays silent.
                                    if (this.pendingSound)
                                    {
                                        this.pendingSound = false;
                                        if (this.flag == 0)
                                        {
                                            SoundPlayer.playStartTune();
                                        }
                                        else
                                        {
                                            if (this.flag == 1)
                                            {
                                                SoundPlayer.playStartTune();
                                            }
                                            else
                                            {
                                                if (this.flag == 3)
                                                {
                                                    SoundPlayer.stopSound();
                                                }
                                            }
                                        }
                                    }
                                    
                                    this.frameDelay = this.script[this.scriptIndex * 2 + 1];
                                }
                                else
                                {
                                    this.scriptIndex = 0;
                                }
                            }                            
                            
                            // A delay of d holds a step for d + 1 frames. With d = 5, stepTimer
                            // climbs 0 to 5 over five frames and the sixth frame advances. Ending
                            // a step also zeroes targetRow. Inside the level the look-ahead
                            // overwrites it on the next frame, but past rowCount nothing restores
                            // it, so the script stops there.
                            if (this.stepTimer < this.frameDelay)
                            {
                                this.stepTimer++;
                            }
                            else
                            {
                                this.stepTimer = 0;
                                this.pendingSound = true;
                                this.scriptIndex = (short)((this.scriptIndex + 1) % 9);
                                this.targetRow = 0;
                            }
                        }
                        else
                        {
                            // With no target, the script is dropped so the next target loads a
                            // fresh pattern, and clearFlags receives the current look-ahead index.
                            this.scripting = false;
                            this.canvas.level.clearFlags(this.row);
                        }
                        
                        // While countingDown, countdownRise gains 2 per frame. On even frames
                        // countdown counts down to 0, zeroing countdownRise at each step. After
                        // that, timeBombStage counts up to 2, and then countdown is reloaded with
                        // 9. timeBombStage is not reset here.
                        if (this.canvas.level.countingDown)
                        {
                            this.canvas.level.countdownRise += 2;
                            // Only even frameTick values count, so each countdown step spans two
                            // frames. A full count from 9 down to 0 lasts about 18 frames.
                            if (this.frameTick % 2 == 0)
                            {
                                if (this.canvas.level.countdown > 0)
                                {
                                    this.canvas.level.countdown--;
                                    this.canvas.level.countdownRise = 0;
                                }
                                else
                                {
                                    if (this.canvas.level.timeBombStage < 2)
                                    {
                                        this.canvas.level.timeBombStage++;
                                    }
                                    else
                                    {
                                        this.canvas.level.countdown = 9;
                                    }
                                }
                            }
                        }
                        
                        // While a hit is pending, blastStage grows on even frames and stops at 2.
                        if (this.canvas.level.hitPending)
                        {
                            if (this.frameTick % 2 == 0)
                            {
                                if (this.canvas.level.blastStage < 2)
                                {
                                    this.canvas.level.blastStage++;
                                }
                            }
                        }
                        
                        // With no energy left, the player is put in state 6 or 13 and blinks via
                        // adjusted for 10 frames before a life is taken.
                        if (this.canvas.gameState.energy <= 0)
                        {
                            if (this.canvas.gameState.forward)
                            {
                                this.canvas.gameState.state = 6;
                            }
                            else
                            {
                                this.canvas.gameState.state = 13;
                            }
                            
                            if (this.deathTimer < 10)
                            {
                                this.canvas.gameState.adjusted = true;
                                this.deathTimer++;
                            }
                            else
                            {
                                this.deathTimer = 0;
                                this.canvas.gameState.adjusted = false;
                                this.canvas.gameState.lives--;
                                // When lives reach 0, the canvas is paused and the current
                                // map is stored as "gameLevel". The game-over screen, state 4,
                                // then starts from progress 0, and playing false ends this
                                // gameplay block.
                                if (this.canvas.gameState.lives <= 0)
                                {
                                    this.canvas.paused = true;
                                    
                                    if (this.recordStore.hasRecords())
                                    {    
                                        this.recordStore.saveRecord(this.canvas.level.mapIndex, "gameLevel");
                                    }
                                    else
                                    {
                                        this.recordStore.addRecord(this.canvas.level.mapIndex, "gameLevel");
                                    }
                                    
                                    this.canvas.screenState = 4;
                                    this.canvas.progress = 0;
                                    this.canvas.playing = false;
                                }
                                else
                                {
                                    // A respawn refills energy to 300 and puts the player at x 16
                                    // in standing state 0 with forward set.
                                    this.canvas.gameState.energy = 300;
                                    this.canvas.gameState.state = 0;
                                    this.canvas.gameState.posX = 16;
                                    this.canvas.gameState.forward = true;
                                    this.canvas.gameState.visible = true;
                                }
                            }
                        }
                        
                        // Wrapping after 9999 keeps frameTick inside a short. Because 9999 is odd
                        // and is followed by 0, the even/odd alternation used by the countdown and
                        // blast counters continues unbroken.
                        if (this.frameTick <= 9998)
                        {
                            this.frameTick++;
                        }
                        else
                        {
                            this.frameTick = 0;
                        }
                        
                        // The right soft key during play opens the in-game menu. playing false
                        // stops this block, and the else branch below runs the menu instead.
                        if (this.canvas.softKeyRight)
                        {
                           this.canvas.menuOpen = true;
                           this.canvas.playing = false;
                           this.canvas.softKeyRight = false;
                        }
                    }
                    else
                    {
                        // With playing false, screen 2 shows the in-game menu. The cursor flips on
                        // every third pass, and keyInputSeen is cleared every pass. The right soft
                        // key is checked before any other key.
                        if (this.menuTick % 3 == 0)
                        {
                            if (this.canvas.cursorBlink)
                            {
                                this.canvas.cursorBlink = false;
                            }
                            else
                            {
                                this.canvas.cursorBlink = true;
                            }
                        }
                        
                        this.canvas.keyInputSeen = false;
                        
                        // In the in-game menu, the right soft key resumes play from page 0 and goes
                        // back to page 0 from page 1.
                        if (this.canvas.softKeyRight)
                        {
                            if (this.canvas.menuPage != 1)
                            {
                                this.canvas.menuOpen = false;
                                this.canvas.playing = true;
                                this.canvas.softKeyRight = false;
                            }
                            else
                            {
                                this.canvas.menuPage = 0;
                                this.canvas.softKeyRight = false;
                            }
                        }
                        else
                        {
                            // Up and down follow the main menu's rules: five wrapping entries on
                            // page 0, and pageIndex within 0..8 on page 1 with help showing.
                            if (this.canvas.upPressed)
                            {
                                if (this.canvas.menuPage == 0)
                                {
                                    if (this.canvas.menuSelection > 0)
                                    {
                                        this.canvas.menuSelection--;
                                    }
                                    else
                                    {
                                        this.canvas.menuSelection = 4;
                                    }
                                }
                                else
                                {
                                    if (this.canvas.menuPage == 1 && this.canvas.helpVisible)
                                    {
                                        if (this.canvas.pageIndex > 0)
                                        {
                                            this.canvas.pageIndex--;
                                        }
                                    }
                                }
                                this.canvas.upPressed = false;
                            }
                            else
                            {
                                if (this.canvas.downPressed)
                                {
                                    if (this.canvas.menuPage == 0)
                                    {
                                        if (this.canvas.menuSelection < 4)
                                        {
                                            this.canvas.menuSelection++;
                                        }
                                        else
                                        {
                                            this.canvas.menuSelection = 0;
                                        }
                                    }
                                    else
                                    {
                                        if (this.canvas.menuPage == 1 && this.canvas.helpVisible)
                                        {
                                            if (this.canvas.pageIndex < 8)
                                            {
                                                this.canvas.pageIndex++;
                                            }
                                        }
                                    }
                                    this.canvas.downPressed = false;
                                }
                                else
                                {
                                    if (this.canvas.firePressed || this.canvas.softKeyLeft)
                                    {
                                        // Selections 0 and 1 leave through screen 3 as in the main
                                        // menu, and also clear menuOpen. Selections 2 and 3 open
                                        // page 1 at its first page from either page.
                                        switch (this.canvas.menuSelection)
                                        {
                                            case 0:
                                                this.canvas.level.mapIndex = 1;
                                                this.canvas.resetKeys();
                                                this.canvas.screenState = 3;
                                                this.canvas.menuOpen = false;
                                                break;
                                            case 1:
                                                if (this.recordStore.hasRecords())
                                                {
                                                    this.canvas.level.mapIndex = this.recordStore.getIntByName("gameLevel");
                                                }
                                                else
                                                {
                                                    this.canvas.level.mapIndex = 1;
                                                }
                                                
                                                this.canvas.resetKeys();
                                                this.canvas.screenState = 3;
                                                this.canvas.menuOpen = false;
                                                break;
                                            case 2:
                                            case 3:
                                                this.canvas.menuPage = 1;
                                                this.canvas.pageIndex = 0;
                                                break;
                                            // Quitting stores the map exactly as the main menu
                                            // does, skipping maps above 7, before destroying the
                                            // application.
                                            case 4:
                                                if (this.canvas.level.mapIndex < 8)
                                                {
                                                    if (this.recordStore.hasRecords())
                                                    {    
                                                        this.recordStore.saveRecord(this.canvas.level.mapIndex, "gameLevel");
                                                    }
                                                    else
                                                    {
                                                        this.recordStore.addRecord(this.canvas.level.mapIndex, "gameLevel");
                                                    }
                                                }
                                                Speeds_2.getInstance().destroyApp(true);
                                                this.display.setCurrent(null);
                                                break;
                                        }
                                        
                                        this.canvas.firePressed = false;
                                        this.canvas.softKeyLeft = false;
                                    }
                                    else
                                    {
                                        // Volume follows the main menu's rules: it changes only on
                                        // page 1 with selection 3, stays within 0..maxVolume, and
                                        // setVolume is called on every press.
                                        if (this.canvas.leftPressed)
                                        {
                                            if (this.canvas.menuPage == 1)
                                            {
                                                if (this.canvas.menuSelection == 3)
                                                {
                                                    if (this.canvas.volume > 0)
                                                    {
                                                        this.canvas.volume--;
                                                    }
                                                }
                                            }
                                            SoundPlayer.setVolume(this.canvas.volume);
                                            this.canvas.leftPressed = false;
                                        }
                                        else
                                        {
                                            if (this.canvas.rightPressed)
                                            {
                                                if (this.canvas.menuPage == 1)
                                                {
                                                    if (this.canvas.menuSelection == 3)
                                                    {
                                                        if (this.canvas.volume < this.canvas.maxVolume)
                                                        {
                                                            this.canvas.volume++;
                                                        }
                                                    }
                                                }
                                                SoundPlayer.setVolume(this.canvas.volume);
                                                this.canvas.rightPressed = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        
                        // menuTick wraps after 999, staying within a short's range.
                        if (this.menuTick < 999)
                        {
                            this.menuTick++;
                        }
                        else
                        {
                            this.menuTick = 0;
                        }
                    }
                    this.canvas.repaint();
                }
                else
                {
                    // Screen 3 paces level loading at 100 ms a pass. A mapIndex above 7 goes to
                    // screen 5 with progress 0. Otherwise progress climbs to 4, and the next pass
                    // resets the level and starts play. From progress 0 that is four counting
                    // passes and a fifth that loads.
                    if (this.canvas.screenState == 3)
                    {
                        pause(100L);
                        
                        if (this.canvas.level.mapIndex > 7)
                        {
                            this.canvas.screenState = 5;
                            this.canvas.progress = 0;
                        }
                        else
                        {
                            if (this.canvas.progress < 4)
                            {
                                this.canvas.progress++;
                            }
                            else
                            {
                                // The level is reset before playing is set, so the first play
                                // frame on screen 2 works on the fresh level.
                                this.canvas.level.reset();
                                this.canvas.screenState = 2;
                                this.canvas.playing = true;
                                this.canvas.menuOpen = false;
                            }
                        }
                        this.canvas.repaint();
                    }
                    else
                    {
                        // Screens 100, 4 and 5 share one pattern. progress climbs while it is 4 or
                        // less, so from 0 five passes count it to 5. The sixth pass waits for a
                        // key and then returns to the open main menu. Screen 100 polls 30 times at
                        // 100 ms, three seconds.
                        if (this.canvas.screenState == 100)
                        {
                            pause(100L);
                            if (this.canvas.progress > 4)
                            {
                                // Cleared so that only a key pressed during this wait ends it
                                // early.
                                this.canvas.keyInputSeen = false;
                                
                                for (int i = 0; i < 30; i++)
                                {
                                    pause(100L);
                                    
                                    if (this.canvas.keyInputSeen)
                                    {
                                        this.canvas.resetKeys();
                                        break;
                                    }
                                }
                                
                                this.canvas.keyInputSeen = false;
                                // With menuOpen already true, screen 1 skips its opening
                                // transition and goes straight to the menu.
                                this.canvas.menuOpen = true;
                                this.canvas.screenState = 1;
                                // nextInt() % 3 lies in -2..2, so its absolute value gives
                                // backScroll 0, 1 or 2.
                                this.canvas.backScroll = Math.abs(this.random.nextInt() % 3);
                            }
                            else
                            {
                                this.canvas.progress++;
                            }
                            
                            this.canvas.repaint();
                        }
                        else
                        {
                            // Game-over screen, entered with progress 0 when lives run out. It
                            // holds like screen 100 but polls 30 times at 50 ms, a wait of 1.5
                            // seconds.
                            if (this.canvas.screenState == 4)
                            {
                                pause(100L);
                                
                                if (this.canvas.progress > 4)
                                {
                                    this.canvas.keyInputSeen = false;
                                    
                                    for (int i = 0; i < 30; i++)
                                    {
                                        pause(50L);
                                        
                                        if (this.canvas.keyInputSeen)
                                        {
                                            this.canvas.resetKeys();
                                            break;
                                        }
                                    }
                                    
                                    this.canvas.keyInputSeen = false;
                                    this.canvas.menuOpen = true;
                                    this.canvas.screenState = 1;
                                    this.canvas.backScroll = Math.abs(this.random.nextInt() % 3);
                                }
                                else
                                {
                                    this.canvas.progress++;
                                }
                                
                                this.canvas.repaint();
                            }
                            else
                            {
                                // Reached from screen 3 with progress 0 once mapIndex passes 7. It
                                // holds and waits at 50 ms a poll, like screen 4.
                                if (this.canvas.screenState == 5)
                                {
                                    pause(100L);
                                    
                                    if (this.canvas.progress > 4)
                                    {
                                        this.canvas.keyInputSeen = false;
                                        
                                        for (int i = 0; i < 30; i++)
                                        {
                                            pause(50L);
                                            
                                            if (this.canvas.keyInputSeen)
                                            {
                                                this.canvas.resetKeys();
                                                break;
                                            }
                                        }
                                        
                                        this.canvas.keyInputSeen = false;
                                        this.canvas.menuOpen = true;
                                        this.canvas.screenState = 1;
                                        this.canvas.backScroll = Math.abs(this.random.nextInt() % 3);
                                    }
                                    else
                                    {
                                        this.canvas.progress++;
                                    }
                                    
                                    this.canvas.repaint();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
