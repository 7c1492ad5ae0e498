package Speeds;

/**
 * Player walks along a grid of rows 8 pixels wide. state picks the animation frame, forward picks
 * the direction, and offset is how far the world has scrolled. It also holds energy and the number
 * of collectibles carried.
 */
public class Player {
    protected int energy;
    protected int startX, startY; // player start position
    protected int posX, posY; // draw position of player
    protected int offset = 0; // offset position / viewport
    protected int state; // state [0-3] = [walk-wheel,shoot up] [7-10] = [walk-wheel,shoot down] for frame cycling
    protected boolean forward = true; // true while facing forward, false while facing back
    private boolean hit = false; // when it hits the boundary
    /**
     * limit is the row count passed in. move() only scrolls while offset < 8 * limit, so offset
     * never goes past 8 * limit.
     */
    private int charCount = 1, limit;
    private boolean active = true;
    protected boolean capped = false; // stop walking (bg and fg clamp too)
    protected boolean atStart = true;
    protected boolean adjusted = false;
    protected boolean visible = true;

    protected int collected = 0;

    private MainCanvas world = null;

    protected short lives = 30;

    protected boolean muted = false;

    public Player(int rowLimit, MainCanvas mainCanvas) {
        // The player starts at x 56 with offset 0, so the first row index, (posX + offset) / 8, is
        // 7.
        startX = posX = 56;
        startY = posY = 78;
        offset = 0;
        state = 0;
        limit = rowLimit;
        world = mainCanvas;
        // 300 is also the cap that an energy icon refills to in interact().
        energy = 300;
    }

    /**
     * Turn between facing forward and facing back
     */
    public void togglePhase() {
        // Adding 7 maps forward frames 0-3 onto the matching backward frames 7-10, so the
        // animation keeps its place. States 4-6 and above 10 are left unchanged.
        if (forward && state <= 3) {
            state = state + 7;
            forward = false;
        } else if (!forward && state >= 7 && state <= 10) {
            forward = true;
            state = state - 7;
        }
    }

    /**
     * Pan background and foreground along with player movement
     */
    public void move() {
        if (forward) { // if facing forward
            // w1,j2 -> j3
            // j3,middle -> w1
            if (state == 0 || state == 3) {
                // Frames 0 and 3 (idle or just fired) restart the walk at 1. The walk then
                // alternates between 1 and 2.
                state = 1;
            } else if (state == 1) {
                state = 2;
            } else if (state == 2) {
                state = 1;
            }

            // The sprite walks right until x 72 and then the world scrolls instead. While capped,
            // it walks on to x 116 before scrolling resumes.
            if (posX >= 72 && (capped == false || posX >= 116)) {
                // offset moves in steps of 4, so it stays a multiple of 4 and never exceeds 8 *
                // limit.
                if (offset < 8 * limit) { // track current scroll position

                    offset += 4;
                    // bg vertical scrolling +
                    if (world.bgScrollX < world.spriteFrames[world.level.header[1]][3]) {
                        if (world.level.header[5] == 0) {
                            world.bgScrollX += 1;
                        } else {
                            world.bgScrollX += 4; // increase for paralax
                        }
                    } else {
                        world.bgScrollX = 1;
                    }

                    // fg vertical scrolling
                    if (world.fgScrollX < world.spriteFrames[world.level.header[2]][3]) {
                        world.fgScrollX += 4;
                    } else {
                        world.fgScrollX = 4;
                    }

                    // cap forward movement
                    if (offset >= ((world.level.speed * 128) - 128)) { // cap scrolling
                        capped = true;
                    }

                    // left the map's start
                    if (offset >= 4) {
                        atStart = false;
                    }

                    // reset border check
                    if (posX == 72 && hit) {
                        hit = false;
                    }
                }
            } else {
                posX += 4; // walk forward
                hit = true;
            }

            // end of level
            if (offset >= 1160) {
                // move to new level or winning screen after last level
                if (world.level.mapIndex < 7) {
                    // Reaching offset 1160 ends the level. mapIndex below 7 leads to screen state
                    // 100, otherwise 5, and progress resets either way. This is set again on every
                    // forward step while offset stays at 1160 or more.
                    world.screenState = 100;
                    world.progress = 0;
                } else {
                    world.screenState = 5;
                    world.progress = 0;
                }
            }

        } else { // if facing back
            // Backward frames mirror the forward ones: 7 and 10 restart at 8, then 8 and 9
            // alternate.
            if (state == 7 || state == 10) {
                state = 8;
            } else if (state == 8) {
                state = 9;
            } else if (state == 9) {
                state = 8;
            }

            // The sprite walks back to x 40 and only then scrolls. While atStart is set, it walks
            // on to x 0 instead.
            if (posX <= 40 && (atStart == false || posX <= 0)) {
                // offset only drops by 4 from a positive multiple of 4, so it never goes below 0.
                if (offset > 0) { // keep positive

                    offset -= 4;

                    // reset border check
                    if (posX == 72 && hit) {
                        hit = false;
                    }

                    // bg vertical scrolling +
                    if (world.bgScrollX > 0) {
                        if (world.level.header[5] == 0) {
                            world.bgScrollX -= 1;
                        } else {
                            world.bgScrollX -= 4; // increase for paralax
                        }
                    } else {
                        // Going back wraps to the frame width minus 1 (minus 4 for the
                        // foreground), mirroring the forward wrap.
                        world.bgScrollX = (short) (world.spriteFrames[world.level.header[1]][3] - 1);
                    }

                    // fg vertical scrolling
                    if (world.fgScrollX > 0) {
                        world.fgScrollX -= 4;
                    } else {
                        world.fgScrollX = (short) (world.spriteFrames[world.level.header[2]][3] - 4);
                    }

                    // un-cap forward movement
                    if (posX <= 40) {
                        capped = false;
                    }

                    // back at the map's start
                    if (offset <= 0) {
                        atStart = true;
                    }

                }
            } else {
                posX -= 4; // walk back
                hit = true;
            }

        }

    } // end of move()

    /**
     * Shoot
     */
    public void fire() {
        Bullet b = null;
        // This is the row under the player: world x / 8. For example, posX 56 and offset 16 give
        // row 9.
        int offsetAdjustment = (posX + offset) / 8;

        // A forward shot needs at least three rows before the grid end, and a backward shot needs
        // a row above 2. State 3 or 10 is the firing frame, which move() replaces on the next
        // step.
        if (forward && offsetAdjustment >= 0 && offsetAdjustment < world.level.rowCount - 3) {
            state = 3;
            // Forward bullets start 10 pixels ahead and backward bullets 6 behind, plus the 5 the
            // Bullet constructor adds. Each bullet gets 16 steps of life.
            b = new Bullet(posX + 10, posY - 2);
            b.remaining = 16;
            b.forward = true;
            b.owner = 0;
            world.level.addSprite(b);
        } else if (!forward && offsetAdjustment > 2 && offsetAdjustment < world.level.rowCount - 1) {
            state = 10;
            b = new Bullet(posX - 6, posY - 2);
            b.remaining = 16;
            b.forward = false;
            b.owner = 0;
            world.level.addSprite(b);
        }
    } // end of fire()

    /**
     * Interact w/ row in front of player
     */
    public void interact() {
        // target is the row at the player. Going forward checks row target + 1, going back checks
        // row target - 1.
        int target = (posX + offset) / 8;
        int markerTarget = 0;

        if (forward) {
            if (target >= 0 && (target + 1 < world.level.rowCount)) {

                // signifies any icon that gives the player energy
                if (world.level.tiles[target + 1][7] != -1) {
                    if (energy <= 210) {
                        energy += 90;
                    } else {
                        energy = 300;
                    }

                    world.level.tiles[target + 1][7] = -1;
                    world.level.tiles[target + 1][8] = -1;
                }

                // signifies any icon
                if ((world.level.tiles[target + 1][5] != -1) && world.level.flags[target + 1] != 100) {

                    // check to see if we are in a collectible
                    if (world.level.tiles[target + 1][5] == 2) {
                        if (world.level.flags[target + 1] == 1) {
                            collected += 1;
                            world.level.tiles[target + 1][5] = -1;
                            world.level.tiles[target + 1][6] = -1;
                        } else {
                            world.level.countdown = 0;
                        }

                        return;
                    }

                    // Any other type counts as a hit: flag 101, with hitRow telling the level
                    // which row. The penalty is 70 for type 0, 250 for type 1, 150 for type 3, and
                    // nothing for other types. muted skips the penalty and leaves adjusted unset.
                    // Energy is not clamped at 0.
                    world.level.hitPending = true;
                    world.level.hitRow = target + 1;
                    world.level.flags[target + 1] = 101; // collision with target

                    // check for type of target, some are easier or harder to hit
                    if (!muted) {
                        if (world.level.tiles[target + 1][5] == 0) {
                            energy -= 70; // easy
                        } else if (world.level.tiles[target + 1][5] == 1) {
                            energy -= 250; // hard
                        } else if (world.level.tiles[target + 1][5] == 3) {
                            energy -= 150; // medium
                        }
                        adjusted = true;
                    }

                }

                // check collidable props
                if ((target < world.level.rowCount) && (world.level.marks[target][0] != -1)
                        && (world.level.threshold + 15) <= world.level.marks[target][0] * 4 && world.level.marks[target][2] != 0) {
                    // Props are checked on row target, then target + 1, then target - 1. The first
                    // one that is still standing (marks[..][2] != 0) with marks[..][0] * 4 >=
                    // threshold + 15 wins. For example, marks 10 gives 40, which counts when
                    // threshold <= 25.
                    markerTarget = target;
                } else if ((target + 1 < world.level.rowCount) && (world.level.marks[target + 1][0] != -1)
                        && (world.level.threshold + 15) <= world.level.marks[target + 1][0] * 4 && world.level.marks[target + 1][2] != 0) {
                    markerTarget = target + 1;
                } else if ((target - 1 > 0) && (world.level.marks[target - 1][0] != -1)
                        && (world.level.threshold + 15) <= world.level.marks[target - 1][0] * 4 && world.level.marks[target - 1][2] != 0) {
                    markerTarget = target - 1;
                }

                // 0 means "no prop", so a prop on row 0 is never destroyed here.
                if (markerTarget != 0) {
                    world.level.marks[markerTarget][2] = 0; // target destroyed
                    if (!muted) {
                        energy -= 90;
                        adjusted = true;
                    }
                }
            }

        } else {
            if ((target - 1) >= 0 && (target - 1) < world.level.rowCount) {

                if (world.level.tiles[target][7] != -1) {
                    if (energy < 100) {
                        energy += world.level.tiles[target][8];
                    }

                    world.level.tiles[target][7] = -1;
                    world.level.tiles[target][8] = -1;
                }

                // Going back, row target is also checked for a collectible when row target - 1 is
                // not one. Both cases return early.
                if (world.level.tiles[target - 1][5] != -1 && world.level.flags[target - 1] != 100) {

                    if (world.level.tiles[target - 1][5] == 2) {
                        if (world.level.flags[target - 1] == 1) {
                            collected += 1;
                            world.level.tiles[target - 1][5] = -1;
                            world.level.tiles[target - 1][6] = -1;
                        } else {
                            world.level.countdown = 0;
                        }
                        return;
                    } else if (world.level.tiles[target][5] == 2) {
                        if (world.level.flags[target] == 1) {
                            collected += 1;
                            world.level.tiles[target][5] = -1;
                            world.level.tiles[target][6] = -1;
                        } else {
                            world.level.countdown = 0;
                        }
                        return;
                    }

                    world.level.hitPending = true;
                    world.level.hitRow = target - 1;
                    world.level.flags[target - 1] = 101; // collision with target
                    SoundPlayer.stopSound();

                    // check for type of target, some are easier or harder to hit
                    if (!muted) {
                        if (world.level.tiles[target - 1][5] == 0) {
                            energy -= 70; // easy
                        } else if (world.level.tiles[target - 1][5] == 1) {
                            energy -= 250; // hard
                        } else if (world.level.tiles[target - 1][5] == 3) {
                            energy -= 150; // medium
                        }
                        adjusted = true;
                    }
                }

                // Going back, props are checked on row target, then target - 1, then target - 2.
                if (world.level.marks[target][0] != -1 && (world.level.threshold + 15) <= world.level.marks[target][0] * 4 && world.level.marks[target][2] != 0) {// marks 4 adjusted for grid and current threshold
                    markerTarget = target;
                } else if ((target - 1) > 0 && world.level.marks[target - 1][0] != -1 && (world.level.threshold + 15) <= world.level.marks[target - 1][0] * 4 && world.level.marks[target - 1][2] != 0) {
                    markerTarget = target - 1;
                } else if ((target - 2) > 0 && world.level.marks[target - 2][0] != -1 && (world.level.threshold + 15) <= world.level.marks[target - 2][0] * 4 && world.level.marks[target - 2][2] != 0) {
                    markerTarget = target - 2;
                }

                if (markerTarget != 0) {
                    world.level.marks[markerTarget][2] = 0; // target destroyed
                    if (!muted) {
                        energy -= 90;
                        adjusted = true;
                    }
                }

            }
        }

    } // end of interact();

    /**
     * Perform action when hitting or passing a target
     */
    public void handleTarget() {
        // 0 means nothing found, so row 0 always falls through to the drop branch.
        int target = 0;

        if (forward) {
            // Going forward, the search covers rows 3 to 0 ahead of the player, taking the
            // farthest non-empty one. For example, player row 9 checks 12, 11, 10, then 9.
            int offsetAdjustment = ((posX + offset) / 8) + 3;

            if ((offsetAdjustment >= 0) && (offsetAdjustment < world.level.rowCount) && (world.level.tiles[offsetAdjustment][5] != -1)) {
                target = offsetAdjustment;
            } else if (((offsetAdjustment - 1) >= 0) && ((offsetAdjustment - 1) < world.level.rowCount) && (world.level.tiles[offsetAdjustment - 1][5] != -1)) {
                target = offsetAdjustment - 1;
            } else if (((offsetAdjustment - 2) >= 0) && ((offsetAdjustment - 2) < world.level.rowCount) && (world.level.tiles[offsetAdjustment - 2][5] != -1)) {
                target = offsetAdjustment - 2;
            } else if (((offsetAdjustment - 3) >= 0) && ((offsetAdjustment - 3) < world.level.rowCount) && (world.level.tiles[offsetAdjustment - 3][5] != -1)) {
                target = offsetAdjustment - 3;
            }

            if ((target > 0) && target < world.level.rowCount) {

                // if you didn't miss the icon
                if (world.level.tiles[target][5] != -1) {
                    // Returning here keeps an already resolved row from being hit again on every
                    // frame.
                    if (world.level.flags[target] == 100) { // avoid collision loop
                        return;
                    }

                    // collectible icon
                    if (world.level.tiles[target][5] == 2 && world.level.flags[target] == 1 && world.level.countingDown == false) {
                        world.level.tiles[target][6] = 0; // empty icon spot
                        world.level.flags[target] = 0;
                        world.level.countingDown = true;
                        world.level.countdown = 9;
                        world.level.startRow = (short) target;
                    } else if (world.level.tiles[target][5] == 2 && world.level.flags[target] == 1 && world.level.countingDown == true) {
                        // do nothing
                    } else if (world.level.tiles[target][5] == 2 && world.level.flags[target] == 0) {
                        world.level.countdown = 0;
                    } else if (world.level.tiles[target][5] == 0 && world.level.flags[target] == 1) {
                        // Types 0 and 3 with flag 1 are marked passed (100) with no penalty. Every
                        // other case is a hit.
                        world.level.flags[target] = 100;
                    } else if (world.level.tiles[target][5] == 3 && world.level.flags[target] == 1) {
                        world.level.flags[target] = 100;
                    } else {
                        world.level.hitPending = true;
                        SoundPlayer.stopSound();
                        world.level.hitRow = target;
                        world.level.flags[target] = 101; // collision with target

                        // check for type of target
                        if (!muted) {
                            if (world.level.tiles[target][5] == 0) {
                                energy -= 70; // easy
                            } else if (world.level.tiles[target][5] == 1) {
                                energy -= 250; // hard
                            } else if (world.level.tiles[target][5] == 3) {
                                energy -= 150; // medium
                            }
                            adjusted = true;
                        }
                    }

                }
            } else {
                // When nothing was found, one carried collectible is dropped back as type 2 with
                // flag 1. It goes on row offsetAdjustment - 1 if that row has a tile, otherwise on
                // row offsetAdjustment. Past the map's last row it stays carried.
                if (collected > 0 && offsetAdjustment < world.level.rowCount) {
                    if (((offsetAdjustment - 1) > 0) && world.level.tiles[offsetAdjustment - 1][5] != -1) {
                        world.level.tiles[offsetAdjustment - 1][5] = 2;
                        world.level.flags[offsetAdjustment - 1] = 1;
                    } else {
                        world.level.tiles[offsetAdjustment][5] = 2;
                        world.level.flags[offsetAdjustment] = 1;
                    }

                    collected -= 1;
                }
            }
        } else {
            // Going back, only the single row behind the player is examined.
            int offsetAdjustment = ((posX + offset) / 8) - 1;

            if ((offsetAdjustment >= 0) && (offsetAdjustment < world.level.rowCount) && (world.level.tiles[offsetAdjustment][5] != -1)) {
                target = offsetAdjustment;
            }

            if ((target > 0) && (target < world.level.rowCount)) {

                // if you didn't miss the icon
                if (world.level.tiles[target][5] != -1) {
                    if (world.level.flags[target] == 100) { // avoid collision loop
                        return;
                    }

                    // collectible icon
                    if (world.level.tiles[target][5] == 2 && world.level.flags[target] == 1 && world.level.countingDown == false) {
                        world.level.tiles[target][6] = 0; // empty icon spot
                        world.level.flags[target] = 0;
                        world.level.countingDown = true;
                        world.level.countdown = 9;
                        world.level.startRow = (short) target;
                    } else if (world.level.tiles[target][5] == 2 && world.level.flags[target] == 1 && world.level.countingDown == true) {
                        // do nothing
                    } else if (world.level.tiles[target][5] == 2 && world.level.flags[target] == 0) {
                        world.level.countdown = 0;
                    } else if (world.level.tiles[target][5] == 0 && world.level.flags[target] == 1) {
                        world.level.flags[target] = 100;
                    } else if (world.level.tiles[target][5] == 3 && world.level.flags[target] == 1) {
                        world.level.flags[target] = 100;
                    } else {
                        world.level.hitPending = true;
                        SoundPlayer.stopSound();
                        world.level.hitRow = target;
                        world.level.flags[target] = 101; // collision with target

                        // check for type of target
                        if (!muted) {
                            if (world.level.tiles[target][5] == 0) {
                                energy -= 70; // easy
                            } else if (world.level.tiles[target][5] == 1) {
                                energy -= 250; // hard
                            } else if (world.level.tiles[target][5] == 3) {
                                energy -= 150; // medium
                            }
                            adjusted = true;
                        }
                    }

                }
            } else {
                // Behind the map's first row, the collectible stays carried.
                if (collected > 0 && offsetAdjustment >= 0) {
                    world.level.tiles[offsetAdjustment][5] = 2;
                    collected -= 1;
                    world.level.flags[offsetAdjustment] = 1;
                }
            }
        }
    } // end of handleTarget



}
