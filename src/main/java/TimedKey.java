/**
 * Plain holder of a battle effect: the stat it changes, by how much, and for how many rounds.
 */
public class TimedKey
{
    byte stat;
	byte rounds;
    int amount;
    
public TimedKey(byte stat, int amount, byte rounds)
    {
    this.stat = stat;
    this.amount = amount;
    this.rounds = rounds;
    }
}
