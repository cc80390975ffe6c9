/*
 * Times a player's digit-key presses against a target sequence and scores the run. start arms one
 * pattern; onDigit then checks each press in order, and a polled checkTimeout skips a slot when
 * the player waits too long. startMulti instead arms several patterns, and onMultiDigit with
 * checkMultiTimeout tells which of them the presses spell. Both modes share the digits, timings,
 * position and lastTime state, so a start call must come before the press and timeout handlers.
 * After a run, countMatches, getProgress, percent and getWeightedProgress score it from the digits
 * entered and the delay stored per slot.
 */
import javax.microedition.lcdui.Canvas;

public class KeyPatternMatcher
{
    /**
     * Set when a slot is skipped for lack of a press; cleared by start or by a later check inside
     * the window.
     */
    boolean timedOut = false;
	/**
	 * Set by a wrong digit; together with timedOut it makes getWeightedProgress report the full
	 * 100.
	 */
	boolean mismatched = false;    
    boolean gaveUp = false;
    boolean active = false;
    boolean multiMode = false;
    boolean waiting = true;
    /**
     * With the default of 1, the first wrong or missed digit ends the run.
     */
    byte maxErrors = 1;
    byte errors = 0;
    /**
     * Digit entered per slot; -1 marks a slot not yet entered or skipped by a timeout.
     */
    byte digits[];
    byte pattern[];
    byte patterns[][];
    /**
     * Stays -1 until a start call, then indexes the next slot to fill.
     */
    byte position = -1;
    /**
     * Delay per slot after the minInterval window, capped at maxDelay; slots start at maxDelay so
     * unanswered ones weigh as slowest.
     */
    int timings[];
    int minInterval;
    int maxDelay;
    int lastDelay;
    long startTime = -1;
    long lastTime = -1;
    ArenaCanvas owner;
    
    
public KeyPatternMatcher(ArenaCanvas owner)
    {
    this.owner = owner;
    }
    
public void reset()
    {
    digits = null;
	timings = null;
    pattern = null;
    patterns = null;
    startTime = -1;
    lastTime = -1;
    position = -1;
    errors = 0;
    active = false;
    multiMode = false;
    timedOut = false;
    gaveUp = false;
    }

public int getProgress()
    {
    // Share of slots whose entered digit equals the pattern, e.g. 3 of 4 right gives 300 / 4 = 75.
    return (countMatches() * 100) / pattern.length;    
    }

/**
 * Percent of the pattern entered right, or -1 when the run was given up.
 */
public int percent()
    {
    if (gaveUp) return -1;
    
    return getProgress();
    }

public int getWeightedProgress()
    {
    int sum = 0;
    
	if (timedOut) return 100;
	if (mismatched) return 100;
    
    for(int i = 0; i < pattern.length; i++)
        {
        sum += timings[i];
        }
    
    // Mean capped delay as a percent of maxDelay, so lower is quicker: timings 100 and 300 with
    // maxDelay 500 give 400 * 100 / 2 / 500 = 40.
    return ((sum * 100) / pattern.length) / maxDelay;
    }

public int getPatternProgress()
    {
    int sum = 0;
    
    // Averages as many timing slots as there are patterns, counted from the start of the array.
    for(int i = 0; i < patterns.length; i++)
        {
        sum += timings[i];
        }
    
    return ((sum * 100) / patterns.length) / maxDelay;
    }

public byte countMatches()
    {
    byte matches = 0;
    
	if (pattern == null) return 0;
    
    for(byte i = 0; i < pattern.length; i++)
        {
        if (pattern[i] == digits[i]) matches++;
        }
    
    return matches;    
    }

public byte onDigit(int code, long eventTime)
    {
    if (code < Canvas.KEY_NUM0) return 0;
    if (code > Canvas.KEY_NUM9) return 0;
    if (active == false) return 0;
    
	// key codes '0'..'9' become digit values
	code -= Canvas.KEY_NUM0;
          
	// A press after the last slot is filled just closes the run.
	if (position >= pattern.length)
    	{
    	active = false;
    	return 1;
    	}
    
    // Presses closer than minInterval to the last accepted one are dropped and lastTime is kept,
    // so key bounce isn't counted.
    if (eventTime - lastTime < minInterval)
        {
        return 0;
        }

    if (code != pattern[position])
        {
        mismatched = true;
        errors++;
        
        // A wrong digit still fills its slot and advances unless errors reaches maxErrors; that
        // jumps position to the end so later calls report completion.
        if (errors == maxErrors)
            {
            position = (byte)pattern.length;
            gaveUp = true;
            active = false;
            return 1;
            }
        }

        // Delay counts from the end of the minInterval window: lastTime 1000, a press at 1450,
        // minInterval 200 and maxDelay 500 give 250.
        lastDelay = (int)(eventTime - lastTime - minInterval);
        if (lastDelay > maxDelay) lastDelay = maxDelay;
        
        if (position >= 0 && position < pattern.length)
            {
            timings[position] = lastDelay;
            }

        digits[position] = (byte)code;

        // Returns 1 once the last slot is filled; lastTime is not moved then.
        if (++position == pattern.length)
            {
            active = false;
            return 1;
            }
  
        lastTime = eventTime;

    return 0;
    }

/**
 * Returns -2 while a press is ignored or the digits so far still lead into a pattern, the index of
 * the pattern they complete, or -1 when none starts with them; the last two end multi mode.
 */
public byte onMultiDigit(int code, long eventTime)
    {
    byte match;
    
    if (code < Canvas.KEY_NUM0) { mismatched = false; return -2; }
    if (code > Canvas.KEY_NUM9) { mismatched = false; return -2; }
    if (multiMode == false) { mismatched = false; return -2; }

	code -= Canvas.KEY_NUM0;
    
    if (eventTime - lastTime < minInterval)
        {
        mismatched = false;
        return -2;
        }

	// Up to ten digits fit, the fixed size startMulti gives digits.
	digits[position] = (byte)code;
    position++;

    // look for a pattern that starts with the digits entered so far
    for(byte p=0; p < patterns.length; p++)
        {
        // The first pattern in array order that fits wins, so with {1,2} before {1,2,3} the
        // presses 1, 2 return 0 and the longer one is never reached.
        match = 1;

        for(byte d=0; d < position; d++)
            {
            if (patterns[p][d] != digits[d]) { match = 0; break; }
            }        
        
        if (match == 1)
            {
       	    lastDelay = (int)(eventTime - lastTime - minInterval);
           	if (lastDelay > maxDelay) lastDelay = maxDelay;
        
	        if (position >= 0 && position <= timings.length)
    	        {
        	    timings[position - 1] = lastDelay;
            	}

	        digits[position - 1] = (byte)code;

    	    if (position == patterns[p].length)
        	    {
            	multiMode = false;
                mismatched = false;
			    return p;
			    }            
        
        	else 
            	{
            	lastTime = eventTime;
                mismatched = false;
            	return -2;
            	}
            }
        }
    
    multiMode = false;
	mismatched = true;
    return -1;
    }

public void start(long eventTime, byte pattern[], int maxDelay, int minInterval)
    {
    active = true;
	multiMode = false;
    gaveUp = false;
    timedOut = false;
    mismatched = false;
    startTime = eventTime;
    lastTime = eventTime;
    this.maxDelay = maxDelay;
    this.minInterval = minInterval;
    this.pattern = pattern;
    position = 0;
	errors = 0;
    
	// Fresh arrays per run: digits at -1 so only entered slots can match, timings at maxDelay so
	// untouched slots weigh as slowest.
	digits = new byte[pattern.length];
    for(byte b = 0; b < pattern.length; b++) digits[b] = -1;
    
	timings = new int[pattern.length];     
   	for(byte b = 0; b < timings.length; b++) timings[b] = maxDelay;
	}

public void startMulti(long eventTime, byte patterns[][], int maxDelay, int minInterval)
    {
    // active is cleared so onDigit and checkTimeout ignore keys while multi mode runs.
    active = false;
    multiMode = true;
    gaveUp = false;
    timedOut = false;
    startTime = eventTime;
    lastTime = eventTime;
    this.maxDelay = maxDelay;
    this.minInterval = minInterval;
    this.patterns = patterns;
    position = 0;

    digits = new byte[10];
    for(byte b = 0; b < 10; b++) digits[b] = -1;

	timings = new int[digits.length];     
   	for(byte b = 0; b < timings.length; b++) timings[b] = maxDelay;     
	}

/**
 * Called with the current time between presses; returns 1 when the single-pattern run ends, else
 * 0.
 */
public byte checkTimeout(long eventTime)
    {
    if (active == false) return 0;
    
    if (position >= pattern.length)
    	{
    	active = false;
    	return 1;
    	}
    
    // With maxDelay 500 and minInterval 200, a gap above 700 ms since the last accepted press or
    // timeout skips a slot.
    if (eventTime - lastTime > maxDelay + minInterval)
        {
    	timedOut = true;
        // Restarting lastTime here gives the next slot a full window of its own.
        lastTime = eventTime;

        digits[position] = -1;
        position++;

    	lastDelay = maxDelay;

        // The timing written belongs to the slot after the skipped one, which already starts at
        // maxDelay.
        if (position >= 0 && position < pattern.length)
            {
        	timings[position] = lastDelay;
            }

        errors++;

        if (errors == maxErrors)
            {
            position = (byte)pattern.length;
            gaveUp = true;
            active = false;
            return 1;
            }
        }

    else if (active == true)
        {
    	timedOut = false;        

        // waiting is set only here, when the last press or timeout was less than minInterval - 25
        // ago.
        if (eventTime - lastTime < minInterval - 25)
            {
            waiting = true;
            }
        }

    return 0;
    }

public byte checkMultiTimeout(long eventTime)
    {
    if (multiMode == false) return 0;
    
    // A gap beyond maxDelay + minInterval ends the whole multi run with 1; unlike checkTimeout,
    // nothing is counted as an error.
    if (eventTime - lastTime > maxDelay + minInterval)
        {
    	timedOut = true;
        lastTime = eventTime;

        digits[position] = -1;
        position = (byte)patterns.length;

        multiMode = false;
		return 1;
        }

    else if (multiMode == true)
        {
    	timedOut = false;

        if (eventTime - lastTime < minInterval - 25)
            {
            waiting = true;
            }
        }
    
    return 0;
    }
}
