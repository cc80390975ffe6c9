import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    
    final protected void pauseApp()
    {
        // nothing happens
    }
    
    /**
     * Immediately stop everything, turn the lights out, and go home.
     * Called when the MIDlet is about to die.
     *
     * @param force Flag to determine if quitting is forced
     */
    final protected void destroyApp(boolean force)
    {
        if (canvas != null)
        {
            canvas = null;
            System.gc();
        }
    }
    
    public void quit()
    {
        running = false;
        destroyApp(false);
        notifyDestroyed();
    }
    
    final protected void startApp()
    {
        try
        {
            // Prevent the application from reloading everything after it was
            //  previously suspended.
            if (canvas == null)
            {
                canvas = new ArenaCanvas(this);
                
                Display.getDisplay(this).setCurrent(canvas);
                
                running = true;
                // The canvas runs on its own thread, started only after it is the current display
                // and running is true.
                new Thread(canvas).start();
            }
        }
        catch (Exception e)
        {
            destroyApp(false);
            notifyDestroyed();
        }
    }
    
    public static long magicValue = 0x12345678;
    
    boolean running = false;
     
    /**
     * A non-null canvas makes startApp skip setup on resume; destroyApp nulls it so it can be
     * collected.
     */
    static ArenaCanvas canvas = null;
}
