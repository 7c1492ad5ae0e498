/*
 * Moves a shot 8 pixels per advance() call, toward higher x when forward and lower x otherwise,
 * until remaining is set to 0.
 */
package Speeds;

class Bullet {
    protected short owner = 0; // 0 for the player's shots, 1 for a shooter's
    protected short remaining = 0;
    protected int x = 0;
    protected int y = 0;
    protected boolean forward = true;

    public Bullet(int x, int y) {
        this.x = x+5;
        this.y = y;
    }

    public void advance() {

        if( forward ){
            // The range is checked before moving, so a shot at x=128 still steps to 136, and the
            // next call sets remaining to 0.
            if( x >= 0 && x <= 128 && remaining > 0)
                x += 8;
            else
                remaining = 0;
        } else {
            if( x >= 0 && x <= 128 && remaining > 0 )
                x -= 8;
            else
                remaining = 0;
        }
    }

}
