/*
 * Wraps one MMAPI Player per sound, with static shared state: current is the sound last passed to
 * play, muted blocks playback, and lockCount suspends it. create buffers the whole resource in
 * memory so a player can be rebuilt from the reset stream. play stops the previous current player,
 * closes it if it belongs to another sound, creates its own player lazily and starts from time 0.
 * lock keeps current remembered while its player is closed, so unlock and setMuted can resume a
 * looping sound.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements PlayerListener
{
    /**
     * Loop count requested by the last play; 0 means loop forever.
     */
    public int loops;
    public MediaCallback listener;
    public String mimeType;
    public volatile Player player;
    public String locator;
    public ByteArrayInputStream stream;
    /**
     * Kept even when play was muted or failed, so setMuted and unlock can still resume this sound.
     */
    public static SoundPlayer current;
    public static boolean muted;
    /**
     * Nesting depth of lock calls; playback resumes only when the depth returns to 0.
     */
    public static int lockCount;
    public static boolean enabled = true;
    public static boolean ready = false;
    /**
     * When set, unmuting a looping sound whose player was closed plays it again from the start.
     */
    public static boolean replayOnUnmute = false;
    private static boolean playing = false;

    public static SoundPlayer open(String locator) throws IOException
    {
        return create(locator, null);
    }

    /**
     * A null mimeType becomes audio/midi. A read failure is swallowed and leaves stream null, so a
     * later play produces no sound.
     */
    public static SoundPlayer create(String locator, String mimeType) throws IOException
    {
        SoundPlayer created = new SoundPlayer();
        created.mimeType = mimeType == null ? "audio/midi" : mimeType;
        try
        {
            created.locator = locator;
            created.stream = ResourceStore.readAllBytes(locator);
        }
        catch (Throwable e)
        {
        }
        return created;
    }

    public void play(int loops)
    {
        try
        {
            if (!muted)
            {
                // Only one player is kept at a time: the previous sound is stopped and, unless it
                // is this same sound, closed so its player is rebuilt on its next play.
                if (current != null && current.player != null)
                {
                    if (current.player.getState() == Player.STARTED)
                    {
                        current.player.stop();
                    }
                    if (current != this)
                    {
                        current.player.close();
                        current.player = null;
                    }
                }
                if (this.player == null)
                {
                    // For 3GPP the two MIME types are tried in turn when creation throws
                    // MediaException, and the player is realized before the listener is added.
                    if (this.mimeType.equals("video/3gpp") || this.mimeType.equals("audio/3gpp"))
                    {
                        this.stream.reset();
                        try
                        {
                            this.player = Manager.createPlayer(this.stream, this.mimeType);
                        }
                        catch (MediaException e)
                        {
                            if (this.mimeType.equals("video/3gpp"))
                            {
                                this.mimeType = "audio/3gpp";
                            }
                            else
                            {
                                this.mimeType = "video/3gpp";
                            }
                            this.player = Manager.createPlayer(this.stream, this.mimeType);
                        }
                        this.player.realize();
                        this.player.addPlayerListener(this);
                    }
                    else
                    {
                        this.stream.reset();
                        this.player = Manager.createPlayer(this.stream, this.mimeType);
                        this.player.addPlayerListener(this);
                    }
                }
                if (this.player != null)
                {
                    // Prefetch is needed only below PREFETCHED. setMediaTime(0) makes every play
                    // start from the beginning, and loops 0 maps to -1, the MMAPI value for
                    // endless looping.
                    if (this.player.getState() < Player.PREFETCHED)
                    {
                        this.player.prefetch();
                    }
                    this.player.setMediaTime(0);
                    this.player.setLoopCount(loops == 0 ? -1 : loops);
                    this.player.start();
                }
            }
        }
        catch (Throwable e)
        {
        }
        // Set after the try, so a muted or failed play still records this sound.
        current = this;
        this.loops = loops;
    }

    /**
     * Rewinds a started player only when not locked, then closes it; any failure still drops the
     * player. current is cleared, so nothing resumes afterwards unless lock puts it back.
     */
    public static void stop()
    {
        if (current != null)
        {
            try
            {
                if (current.player != null)
                {
                    if (current.player.getState() == Player.STARTED)
                    {
                        current.player.stop();
                        if (lockCount == 0)
                        {
                            current.player.setMediaTime(0);
                        }
                    }
                    current.player.close();
                    current.player = null;
                }
            }
            catch (Throwable e)
            {
                current.player = null;
            }
            current = null;
        }
    }

    /**
     * Acts only on a real change, and only while not locked. Muting closes the player. Unmuting
     * restarts an existing player, or replays a looping sound when replayOnUnmute is set.
     */
    public static void setMuted(boolean muted)
    {
        if (SoundPlayer.muted != muted)
        {
            SoundPlayer.muted = muted;
            if (lockCount == 0)
            {
                try
                {
                    if (current != null)
                    {
                        if (muted)
                        {
                            if (current.player.getState() == Player.STARTED)
                            {
                                current.player.stop();
                            }
                            current.player.close();
                            current.player = null;
                        }
                        else
                        {
                            if (current.player != null)
                            {
                                if (current.player.getState() < Player.PREFETCHED)
                                {
                                    current.player.prefetch();
                                }
                                current.player.setLoopCount(current.loops == 0 ? -1 : current.loops);
                                current.player.start();
                            }
                            else
                            {
                                if (current.loops == 0 && replayOnUnmute)
                                {
                                    current.play(current.loops);
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * stop clears current, so current is saved and put back: the sound stays current with its
     * player closed, which lets unlock restart it. Nested calls need the same number of unlock
     * calls.
     */
    public static void lock()
    {
        lockCount++;
        if (current != null)
        {
            SoundPlayer snd = current;
            stop();
            current = snd;
        }
    }

    /**
     * Acts only when the count reaches 0 and sound is not muted. Only looping sounds (loops 0)
     * restart, from the beginning; finite sounds stay silent.
     */
    public static void unlock()
    {
        if (--lockCount == 0 && !muted && current != null)
        {
            if (current.loops == 0)
            {
                current.play(0);
            }
        }
    }

    /**
     * Tracks playback in the static playing flag, and at end of media a looping sound counts as
     * still playing. The listener is told only about endOfMedia, with this sound's locator.
     */
    public void playerUpdate(Player src, String event, Object data)
    {
        if (event == "endOfMedia")
        {
            if (this.loops == 0)
            {
                setPlaying(true);
            }
            else
            {
                setPlaying(false);
            }
        }
        if (event == "started")
        {
            setPlaying(true);
        }
        if (event == "stopped")
        {
            setPlaying(false);
        }
        if (event == "endOfMedia" && this.listener != null)
        {
            this.listener.onEnded(this.locator);
        }
    }

    public static void resetLoops(int loops)
    {
    }

    private static void setPlaying(boolean value)
    {
        playing = value;
    }

    /**
     * Instances are made only through open and create.
     */
    private SoundPlayer()
    {
    }
}
