/*
 * Plays one of the app's raw sounds (R.raw.*): the spoken prompts before amount and PIN entry,
 * the receipt announcement, and the beeps after a result. Each call starts its own MediaPlayer,
 * which releases itself when the sound ends, so calls do not wait and may overlap. The screens
 * call the same act under several names (play, playVoice, playTone, playBeep, playSound,
 * playSoundEffect); all of them play the given sound.
 */
package sound;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundPlayer {

    public static void play(Context context, int rawId) {
        // create returns null when the resource cannot be opened; then nothing is played.
        MediaPlayer player = MediaPlayer.create(context, rawId);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }

    public static void playVoice(Context context, int rawId) {
        play(context, rawId);
    }

    public static void playTone(Context context, int rawId) {
        play(context, rawId);
    }

    public static void playBeep(Context context, int rawId) {
        play(context, rawId);
    }

    public static void playSound(Context context, int rawId) {
        play(context, rawId);
    }

    public static void playSoundEffect(Context context, int rawId) {
        play(context, rawId);
    }
}
