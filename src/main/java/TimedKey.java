/**
 * Plain holder of a key code, a delay and a mode.
 */
public class TimedKey
{
    byte code;
	byte mode;
    int delay;
    
public TimedKey(byte code, int delay, byte mode)
    {
    this.code = code;
    this.delay = delay;
    this.mode = mode;
    }
}
