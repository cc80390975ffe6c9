/*
 * Reads and writes a 900-byte buffer kept as record 1 of a named MIDP record store. openForRead
 * loads the record into the buffer and closes the store at once; openForWrite leaves the store
 * open until commit saves the whole buffer, adding the record if the store had none. The read and
 * write methods walk one shared position through the buffer, with ints little-endian and strings
 * one byte per character, so fields must be read back in the order and widths they were written.
 */
import javax.microedition.rms.RecordStore;

public class RecordStoreBuffer
{
    byte data[];
    byte mode;
    int position;
    int capacity;
    int recordCount;    
    String storeName = "";
    RecordStore store;
        
public RecordStoreBuffer(String name)
    {
    position = 0;
    mode = 0;
    capacity = 900; 
    storeName = name;
    
    data = new byte[capacity];
    }

public int openForRead()
    {
    mode = 1;
    position = 0;
    
    try 
        {
        store = RecordStore.openRecordStore(storeName, true);
        recordCount = store.getNumRecords();
        if (recordCount > 0) store.getRecord(1, data, 0);
        store.closeRecordStore();
        }
        
    catch(Exception e) 
        {
        try { store.closeRecordStore(); } catch(Exception closing) { }
        return -1;
        }
    
    return recordCount;
    }
    
/**
 * Writing starts over the buffer's current contents, so bytes not rewritten keep what a previous
 * read or write left.
 */
public int openForWrite()
    {
    mode = 2;
    position = 0;
    
    try 
        {
        store = RecordStore.openRecordStore(storeName, true);
        recordCount = store.getNumRecords();
        }
    
    catch(Exception e) 
        {
        return -1;
        }
    
    return recordCount;
    }

public boolean commit()
    {
    if (mode == 2)
        {
        try 
            {
            // All 900 bytes are stored, however many were written.
            if (recordCount == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
    
            store.closeRecordStore();
            }
           
        catch(Exception e) 
            {
            mode = 0;
            try { store.closeRecordStore(); } catch(Exception closing) { }
            return false;
            }
        }
    
    // Outside write mode commit does nothing and reports success.
    mode = 0;
    return true;
    }

public byte readByte()
    {
    // Reads at or past capacity give 0 rather than failing.
    if (position >= capacity) return 0;
    return data[position++];
    }

public int readInt()
    {
    if (position >= capacity) return 0;

    int value = 0;
    
    for(int i = 0; i < 4; i++)
        {
        // Little-endian: the bytes 78 56 34 12 (hex) read back as 0x12345678.
        value |= (data[position++] & 0xFF) << (i * 8);
        }
    
    return value;
    }

public String readString(int length)
    {
    if (position >= capacity) return "";

    String s = "";
    
    for(int i = 0; i < length; i++)
        {
        s += (char)data[position++];
        }
    
    return s;
    }

public void writeByte(byte value)
    {
    if (position >= capacity) return;
    data[position++] = value;
    }

public void writeInt(int value)
    {
    if (position >= capacity) return;
    
    for(int i = 0; i < 4; i++)
        {
        data[position++] = (byte)((value >> (i * 8)) & 0xff);
        }
    }

public void writeString(String value)
    {
    if (position >= capacity) return;
        
    for(int i = 0; i < value.length(); i++)
        {
        // Only the low 8 bits of each char are kept.
        data[position++] = (byte)value.charAt(i);
        }
    }

public void writePadded(String value, int length)
    {
    if (position >= capacity) return;
    
    // Pads with spaces or cuts to exactly length, e.g. ("Bob", 6) writes "Bob   ", so
    // readString(6) gets the field back.
    if (length > value.length())
        {
        int l = length - value.length();
        for(int i = 0; i < l; i++) value += ' ';
        }
    
    else if (value.length() > length)
        {
        value = value.substring(0, length);
        }
    
    writeString(value);
    }
}
