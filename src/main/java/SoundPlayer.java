/*
 * Plays MIDI sounds through one static MMAPI Player shared by every instance. Loading a sound from
 * a resource or from bytes first releases the previous player, then creates and realizes a new one
 * unless soundEnabled is false. play starts that shared player and stopAll stops it. soundEnabled
 * belongs to each instance, while the player is static.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{
    /**
     * Holds at most one player at a time; each load replaces it.
     */
    private static Player player = null;
    
    public boolean soundEnabled = true;
    
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        System.out.println("playerUpdate " + event);
    }
    
    /**
     * Walks the player down its lifecycle: stop it if started, deallocate it if realized or
     * prefetched, then close it; errors are printed.
     */
    private static void releasePlayer()
    {
        try {
            if (player != null)
            {
                if (player.getState() == Player.STARTED) player.stop();

                if (player.getState() == Player.REALIZED || player.getState() == Player.PREFETCHED) player.deallocate();
                if (player.getState() != Player.CLOSED) player.close();

                player=null;
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }
    
    public final Object loadSound(String file)
    {
        try {
            boolean midis = false;
            
            System.out.println("Sound.load " + file + " " + midis + " " + getClass().getResourceAsStream("/snd/" + file + ".mp3"));

            releasePlayer();

            // The old player is released even when sound is off, so turning sound off silences the
            // next load.
            if (!soundEnabled) return null;

            player = Manager.createPlayer(getClass().getResourceAsStream("/mid/" + file + ".mid"), "audio/midi");
            player.addPlayerListener(this);
            player.realize();
            
            return player;
        } catch (Throwable th) {
            // passes player creation errors on without declaring them
            throw sneakyThrow(th);
        }
    }

    /**
     * Failures are printed, and the return is whatever the shared player holds at that point,
     * possibly null.
     */
    public final Object loadSoundBytes(byte[] data)
    {
        try {
            releasePlayer();

            if (!soundEnabled) return null;

            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            
            player = Manager.createPlayer(stream, "audio/midi");
            
            player.realize();
            
            stream.close();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        
        }    
        return player;
    }
    
    public final void release()
    {
        releasePlayer();
    }

    /**
     * The argument only decides whether to play; the shared player is what starts. A true loop
     * sets the loop count to -1, which repeats until stopped.
     */
    public static void play(Object file, boolean loop)
    {
        if (file == null) return;

        System.out.println("Play: " + file);
        try {
            if (loop) player.setLoopCount(-1);
            if (player != null) player.start();
        } catch (Exception ex)
        {
            System.out.println("SPlayer: " + ex);
        }
    }

    /**
     * Stops without releasing, so the player can be started again.
     */
    public static void stopAll()
    {
        System.out.println("StopAll");

        if (player != null) {
            try {
                player.stop();
            } catch (Exception ex) {
                System.out.println("Exception: " + ex.getMessage());
            }
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
