/*
 * Plays short tone sequences through one shared Nokia Sound object held in static fields. playTune
 * stops any sound already playing, loads the given byte array as tone data, sets the gain from the
 * static volume and plays it once. The named helpers pass in fixed byte arrays. stopSound and
 * setVolume halt playback, and volume also decides whether playTune plays at all.
 */
package Speeds;

import com.nokia.mid.sound.Sound;

class SoundPlayer {
    /**
     * Every tune reuses this one instance, so starting a new tune cuts off the one before it.
     */
    static Sound player = new Sound(440, 1L);
    static int volume = 4;

    static byte[] tuneMusic = { 2, 74, 58, 97, -43, -71, -47, -91, -47, -79, -107, -112, 4, 0, -123, 14, -59, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -95, 122, 23, -96, 0, 0, };
    static byte[] tuneStart = { 2, 74, 58, 97, -43, -71, -47, -91, -47, -79, -107, -112, 4, 0, 9, 24, -59, 24, 72, 0, 0, };
    static byte[] tuneJump = { 2, 74, 58, 97, -43, -71, -47, -91, -47, -79, -107, -112, 4, 0, 9, 24, -59, 24, 72, 0, 0, };
    static byte[] tuneWarn = { 2, 74, 58, 97, -43, -71, -47, -91, -47, -79, -107, -112, 4, 0, 17, 14, -60, 18, -119, 40, -110, -119, 40, -110, -120, 0, 0,  };

    public static void playTune( byte[] tune ){
        if( volume > 0 ){
            try {
                if(player.getState()== Sound.SOUND_PLAYING){
                    player.stop(); // stop prev player
                }

                player.init(tune,Sound.FORMAT_TONE);
                // Gain scales with volume: the default volume of 4 gives a gain of 100.
                player.setGain(25*volume);
                player.play(1);
            } catch ( Exception e ) {
            }
        }
    }

    public static void stopSound() {
        try {
            if(player.getState()== Sound.SOUND_PLAYING){
                player.stop();
            }
        } catch ( Exception e ) {}
    }

    public static void playStartTune(){
        playTune(tuneStart);
    }

    public static void playJumpTune(){
        playTune(tuneJump);
    }

    public static void playWarning() {
        // Unlike playTune, a warning never interrupts a tune that is already playing; the call is
        // simply dropped.
        if(player.getState()== Sound.SOUND_PLAYING) {
            return;
        }
        playTune(tuneWarn);
    }

    public static void setVolume(int vol){
        // Playback is stopped first, so the new volume applies only from the next playTune call. A
        // value of 0 blocks all later tunes.
        stopSound();
        volume = vol;
    }

    public static int getVolume(){
        return volume;
    }

}
