/*
 * Keeps a list of MIDI resource names and plays one at a time through a single MMAPI Player.
 * addSound registers a name and returns its id; play stops whatever is running, then streams that
 * resource from the application's resources. When disabled, play still stops the current sound but
 * starts nothing.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class MidiPlayer
{
    /**
     * Given to setLoopCount, 1 plays the sound once.
     */
    public static final int LOOP_ONCE = 1;

    
    boolean enabled;
    Vector sounds;
    Player player;
    
public MidiPlayer(boolean newEnabledFlag)
    {
    enabled = newEnabledFlag;
    sounds = new Vector();
    }
    
public int addSound(String fileName, String mimeType)
    {
    int id = sounds.size();
    
    try
        {
        sounds.addElement(fileName);
        return id;
        }
    catch(Exception e)
        {
		return -1;
        }
    }
    
public void play(int id, int loops)
    {
    String fn;
    InputStream is = null;

    stopAll();
    if (enabled == false) return;
    
    if (id == -1) return;
    if (id >= sounds.size()) return;

    try
        {
        fn = (String)sounds.elementAt(id);
        is = getClass().getResourceAsStream(fn);
        if (is == null) return;
        player = Manager.createPlayer(is, "audio/midi");
        player.setLoopCount(loops);
        player.start();
        }
    catch(Exception e)
        {
        // A Player that could not be built or started does not keep its stream.
        try { if (is != null) is.close(); } catch(Exception closing) { }
        }
    }

public void stopAll()
    {
    int i;
    
    for(i = 0; i < sounds.size(); i++)
        {
        stopSound(i);
        }
    }
    
/**
 * Any valid id stops the one current player, since only one is kept; so stopAll does nothing when
 * no sounds are registered.
 */
public void stopSound(int id)
    {
    if (id == -1) return;
    if (id >= sounds.size()) return;
	if (player == null) return;

    try
        {
	    player.stop();
	    player.deallocate();
	    player.close();
	    player = null;
        }
    catch(Exception e) { }    
    }
}
