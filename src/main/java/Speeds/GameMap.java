package Speeds;

import java.io.InputStream;
import java.util.Random;

/**
 * Holds one loaded map as rows of 9 tile bytes, plus per-row marker state and flags, and a fixed
 * pool of 16 sprites.
 */
public class GameMap {
	Player player = null;
	private MainCanvas game = null;
	private Random random = null;
	
	protected int mapIndex = 1;
	protected boolean stopped = false;
	protected boolean finished = false;
	protected short speed = 0;
	protected int rowCount = 0;
	
	protected byte[] header = new byte[8];
	protected byte[][] tiles;
	protected byte[][] marks;
	protected int counter = 0;
	private int tileSize = 8;
	protected int threshold = 100;
	protected Bullet[] sprites = new Bullet[16];
	protected boolean countingDown = false;
	protected short countdown = 3;
	
	protected short stepCount = 0;
	protected short timeBombStage = 0;
	protected int countdownRise = 0;
	protected short[] flags = null;
	protected boolean hitPending = false;
	protected int hitRow = 0;
	protected int blastStage = 0;
	protected short blinkCount = 0;
	protected short startRow = 0;
	protected boolean rowsDone = false;
	protected short queued = 0;
	protected short pending = 0;
	protected boolean maxReached = false;
	protected boolean active = false;
	protected short cooldown = 0;
	protected short spawnInterval = 30;	// frames between shooter volleys
	protected boolean jumped = false;

	protected byte[][] patterns = {
		{0,7,1,10,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
		{0,5,1,6,0,6,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
		{0,5,1,3,3,2,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
		{0,4,1,3,3,2,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
		{0,4,1,2,3,2,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
		{0,1,1,1,0,1,3,2,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
		{0,2,1,1,0,1,3,1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
		{0,2,1,1,0,2,1,1,3,2,-1,-1,-1,-1,-1,-1,-1,-1},
		{0,2,1,1,0,1,1,2,3,2,-1,-1,-1,-1,-1,-1,-1,-1},
		{0,1,1,1,0,2,1,1,0,1,3,2,-1,-1,-1,-1,-1,-1},
		{1,1,0,1,1,1,0,2,1,1,3,2,-1,-1,-1,-1,-1,-1},
		{0,1,3,1,0,2,3,1,0,2,1,1,3,1,-1,-1,-1,-1},
		{0,2,1,1,0,1,1,2,0,1,1,2,3,1,-1,-1,-1,-1},
		{1,1,0,1,1,1,3,1,1,1,0,1,1,1,3,2,-1,-1},
		{0,2,1,1,0,2,1,2,0,1,1,1,0,1,3,1,-1,-1},
		{0,1,1,3,3,1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},

	};
	
	public GameMap (MainCanvas game, Player player) {
		this.game = game;
		this.player = player;
		
		// init sprites
		for (int i = 0; i < 16; i++) {
			// Every slot holds a Bullet from the start, so reset can clear remaining without null
			// checks.
			sprites[i] = new Bullet (0, 0);
		}
		
		random = new Random ();
		
		// map resources
		loadMap (new StringBuffer ().append ("/map/").append (mapIndex).append (".map").toString ());
	}
	
	/**
	 * Resource layout is an 8-byte header, then rowCount rows of 9 bytes. With speed 10, rowCount
	 * is 10 * 16 = 160, so 8 + 160 * 9 = 1448 bytes are read. Any exception, including a missing
	 * resource, is only logged.
	 */
	public void loadMap (String filename) {
		try {
			InputStream is = getClass ().getResourceAsStream (filename);
			// read in header
			is.read (header);
			// calculate number of rows in this map
			speed = 10;
			rowCount = speed * 16;
			tiles = new byte[rowCount][9];							// array to buffer tiles from resource
			marks = new byte[rowCount][3];
			flags = new short[rowCount];
			
			// marks[i]
			// [][0] marker height, -1 for no marker
			// [][1] 0 if the player was past the marker when it was placed, else 1
			// [][2] set to 0 once the marker is hit
			
			for (int i = 0; i < rowCount; i++) {
				
				marks[i][0] = -1;
				marks[i][1] = -1;
				marks[i][2] = -1;
				
				is.read (tiles[i]);
				
				// check if this is a trigger row
				if (tiles[i][5] == 2) {
					// Rows whose column 5 holds 2 start flagged 1, and clearFlags never resets
					// them.
					flags[i] = 1;
				} else {
					flags[i] = 0;
				}
					
			}
			// starting row
			startRow = header[4];
			
			is.close ();
			
		} catch (Exception err) {
			System.out.println ("Open map resource file error");
		}
	}
	
	public synchronized void reset () {        
        // Only maps below index 8 are reloaded. Reloading also restores tiles and marks changed
        // during play.
        if (mapIndex < 8) loadMap (new StringBuffer ().append ("/map/").append (mapIndex).append (".map").toString ());
        player.lives = 3;
        player.energy = 300;
        player.posX = 10;
        player.offset = 0;
        player.collected = 0;
        player.forward = true;
        player.state = 0;
        player.muted = false;
        player.visible = true;
        player.atStart = true;
        player.capped = false;
        finished = false;
        game.fgScrollX = 0;
        startRow = header[4];
        // a countdown or blast of the last game does not go on into this one
        countingDown = false;
        hitPending = false;
        blastStage = 0;
        timeBombStage = 0;
        game.playing = true;
        game.menuPage = 0;
        game.showChapterTitle = true;
        game.progress = 0;
        
        // clear sprites
        for (int i = 0; i < 16; i++) {
        		sprites[i].remaining = 0;
        }
        
	}
	
    /**
     * Places at most one marker in the 16 rows from row. It does so only when fewer than two are
     * already there and row + 16 is inside the map.
     */
    public void placeMarker (int row) {
    		int interval = 16;							// rows searched for a marker place
    		
    		// check block
    		boolean check = false;
    		int count = 0;
		if (row + interval < rowCount) {	// make sure the row is not greater than the total number
			for (int i = 0; i < interval; i++) {
				if (marks[row + i][0] != -1) count++;
			}
			if (count < 2) { 	// at most one marker already in these rows
				// generate marker
				int markerRow = 0;
				int start = Math.abs (random.nextInt ()) % interval;
				int tries = 0;
				do {
					// Each candidate offset, 0..15, is tried once, from a random one on. Offsets
					// below 2 are rejected, and rows offset-2 to offset+1 must have -1 in columns
					// 3, 5 and 7. When none is left, no marker is placed.
					markerRow = (start + tries++) % interval;
					for (int i = -2; i < 2; i++) {
						if (markerRow < 2
								|| tiles[row + markerRow + i][3] != -1
								|| tiles[row + markerRow + i][5] != -1
								|| tiles[row + markerRow + i][7] != -1
								|| marks[row + markerRow][0] == 0) {
							check = false;
							break;
						}
						check = true;
					}
				} while (!check && tries < interval);
				if (!check) return;
				// A new marker starts at height 0. Column 1 records whether the player's tile row,
				// (posX + offset) / 8, was past it; posX 10 and offset 0 give row 1.
				marks[row + markerRow][0] = 0;
				if ((player.posX + player.offset) / tileSize > row + markerRow) {
					marks[row + markerRow][1] = 0;
				} else {
					marks[row + markerRow][1] = 1;
				}
			}
		}

    }
    
    /**
     * Raises each marker in rows row-12 to row+19 by 4 per call, up to threshold - 32 = 68. From 0
     * that takes 17 calls, and maxReached is set on reaching it.
     */
    public void advanceMarks (int row) {
    		// seek 12 steps back
	    for (int i = -12; i < 20; i++) {
	    		if (row + i >= 0 && row + i < rowCount) {
				if (marks[row + i][0] == -1) {
					
				} else {
					// add 4, until max
					int height = marks[row + i][0];
					if (height < threshold - 32) {
						height += 4;
						if (height == threshold - 32) maxReached = true;
					}
					marks[row + i][0] = (byte)height;
				}
	    		}
		}
    }

    /**
     * Takes the first empty slot. When all 16 are busy, the sprite is dropped.
     */
    public void addSprite (Bullet sprite) {
    		for (int k = 0; k < 16; k++) {
    			if (sprites[k] == null || sprites[k].remaining == 0) {
    				sprites[k] = sprite;
    				break;
    			}
    		}
    }

    /**
     * Within row-8 to row+7, rows with a non-trigger column 5 go back to 0, except those at 100.
     * Trigger rows keep their flag.
     */
    public void clearFlags (int row) {
    		for (int i = -8; i < 8; i++) {
    			if (row + i >= 0 && row + i < rowCount) {
    				if (tiles[row + i][5] != -1) {
	    				if (tiles[row + i][5] == 2) {
	
	    				} else {
	    					if (flags[row + i] != 100) flags[row + i] = 0;
	    				}
    				}
    			}
    		}
    }
    
    /**
     * Grows column 4 by 4 per call in a 23-row window that shifts ahead while facing forward. A new
     * edge starts at 0 only while cooldown is 0.
     */
    public void updateEdges (int row) {
    		int start =0, end = 0;
    		int h = 0;
    		
    		if (player.forward) {
    			start = -12;
    			end = 10;
    		} else {
    			start = -8;
    			end = 14;
    		}

    		for (int i = start; i <= end; i++) {
				if (row + i >= 0 && row + i < rowCount) {
		    			if (tiles[row + i][3] == -1) {
		    				
		    			} else {
		    				if (tiles[row + i][4] == -1) {
		    					if (cooldown == 0) tiles[row + i][4] = 0;
		    				} else {
		    					h = tiles[row + i][4];
		    					h += 4;
		    					tiles[row + i][4] = (byte)h;
		    				} 
		    			}
	    			}
	    		}
    	
    }
    
    /**
     * Three zones. Column 3 equal to 2 with height at least 80 is consumed. Inside the player's
     * rows, (offset + posX) / 8 to (offset + posX - 4) / 8 + 2 (rows 1 to 2 for posX 10, offset
     * 0), the state's collision height applies and a hit costs 90 energy. Elsewhere, height 84 or
     * more counts.
     */
    public boolean checkHit (int row, int height) {
    		boolean isHit = false;
    		
		if (tiles[row][3] == 2 && height >= threshold - 20) {
			isHit = true;
			tiles[row][3] = -1;
		} else if (row >= (player.offset + player.posX) / tileSize
				&& row <= (player.offset + player.posX - 4) / tileSize + 2) {
			// compare with the collision height of the player's current state
			if (height >= threshold - game.sheetRects[player.state][3] - 10) {
				isHit = true;
				player.energy -= 90;
				player.adjusted = true;
			}
		} else if (height >= threshold - 16) {
			isHit = true;
		} else {
			isHit = false;
		}
		
		if (isHit) {
			// Any hit starts a cooldown: 15 on maps below 4, 10 otherwise. While it is nonzero,
			// updateEdges starts no new edges.
			if (mapIndex < 4) cooldown = 15;
			else cooldown = 10;
			jumped = true;
		}
		
		return isHit;
    }
    
    /**
     * Owner 1 sprites hurt the player, and owner 0 sprites hit markers. Rows outside 0..rowCount-3
     * are skipped.
     */
    public void checkSpriteHit (int index) {
		int  row = 0;
		
		if (sprites[index].remaining > 0) {
			row = (sprites[index].x + player.offset) / tileSize;
			if (!(row < 0 || row >= rowCount - 2)) {
				if (sprites[index].owner == 1) {
					// The player box is 16 px wide from posX and runs from threshold minus the
					// state's collision height down to threshold. Muted players lose no energy,
					// but the sprite is still used up.
					if (sprites[index].x >= player.posX
							&& sprites[index].x <= player.posX + 16
							&& sprites[index].y >= threshold - game.sheetRects[player.state][3]
							&& sprites[index].y <= threshold) {
						if (!player.muted) {
							player.energy -= 90;
							player.adjusted = true;
						}
						sprites[index].remaining = 0;
					}
				}

				// Backward sprites test rows row-2 then row-1, and forward ones row then row-1. A
				// marker box spans 32 px below its height, and column 2 set to 0 stops a second
				// hit.
				if (sprites[index].owner == 0) {
					// check if a marker was hit
					if (!sprites[index].forward && sprites[index].remaining > 0
							&& row - 2 > 0 && marks[row - 2][0] != -1
							&& marks[row - 2][2] != 0
							&& sprites[index].y >= marks[row - 2][0]
							&& sprites[index].y <= marks[row - 2][0] + 32) {
						marks[row - 2][2] = 0;
						sprites[index].remaining = 0;
						blinkCount = 0;
						
					} else if (!sprites[index].forward && sprites[index].remaining > 0
							&& row - 1 > 0 && marks[row - 1][0] != -1
							&& marks[row - 1][2] != 0
							&& sprites[index].y >= marks[row - 1][0]
							&& sprites[index].y <= marks[row - 1][0] + 32) {
						marks[row - 1][2] = 0;
						sprites[index].remaining = 0;
						blinkCount = 0;
					} else if (sprites[index].forward
							&& sprites[index].remaining > 0
							&& marks[row][0] != -1
							&& marks[row][2] != 0
							&& sprites[index].y >= marks[row][0]
							&& sprites[index].y <= marks[row][0] + 32) {
						marks[row][2] = 0;
						sprites[index].remaining = 0;
						blinkCount = 0;
					} else if (sprites[index].forward
							&& sprites[index].remaining > 0
							&& row - 1 > 0
							&& marks[row - 1][0] != -1
							&& marks[row - 1][2] != 0
							&& sprites[index].y >= marks[row - 1][0]
							&& sprites[index].y <= marks[row - 1][0] + 32) {
						marks[row - 1][2] = 0;
						sprites[index].remaining = 0;
						blinkCount = 0;
					}
					
				}
				
				// check if a tile edge was hit
				if (sprites[index].forward
						&& tiles[row][3] != -1
						&& sprites[index].y >= tiles[row][4] * 4
						&& sprites[index].y <= tiles[row][4] * 4 + 16) {
					// A tile edge sits at column 4 times 4 and is 16 px tall. Forward sprites test
					// this row, backward ones row-2.
					sprites[index].remaining = 0;
				} else if (!sprites[index].forward
						&& row - 2 > 0
						&& tiles[row - 2][3] != -1
						&& sprites[index].y >= tiles[row - 2][4] * 4
						&& sprites[index].y <= tiles[row - 2][4] * 4 + 16) {
					sprites[index].remaining = 0;
				}
				
			}
			
		}


    }
    

    /**
     * col is the landed row. A non-trigger flag there sets hitPending, and markers in col and
     * col-1 are cleared. Landing in the player's three rows costs 90 energy even when muted.
     */
    public void onLanding (int col) {
    		int row = (player.posX + player.offset) / tileSize;

		// check if the player lands on a flag
		if (tiles[col][5] != -1) {
			if (tiles[col][5] == 2) {

			} else {
				hitPending = true;
				hitRow = col;
			}
		}
		
		// check if the player hits the mark
		if (marks[col][0] != -1) {
			marks[col][2] = 0;
		}
		// check the mark in the previous row
		if (col - 1 > 0 && marks[col - 1][0] != -1) {
			marks[col - 1][2] = 0;
		}
		
		// landing within the player's columns drops energy
		if ( col == row
				|| col == row + 1
				|| col == row + 2) {
			player.adjusted = true;
			player.energy -= 90;
		}
    }
    
    /**
     * Only the first match applies. A flag sets flags to 101, else a marker is cleared, else the
     * player's own row costs 90 energy unless muted.
     */
    public void onHit (int col) {
    		// check if the player lands on a flag
		int row = (player.posX + player.offset) / tileSize;
		if (tiles[col][5] != -1) {
			hitPending = true;
			hitRow = col;
			flags[col] = 101;
		} else if (marks[col][0] != -1) {
			marks[col][2] = 0;
		} else if (col == row && !player.muted) {		// hit in the player's column, drop energy
			player.adjusted = true;
			player.energy -= 90;
		}
    }

}
