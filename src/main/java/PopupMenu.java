/*
 * A small pick list drawn as 19 px boxes stacked upward from a corner point, with the selected box
 * in inverted colors. setItems must run before paint or handleKey with visible set, since both
 * read the labels. handleKey opens the list on openKey, closes it on the next openKey, and moves
 * the selection while open.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PopupMenu
{
    boolean visible;
    boolean selecting;
    int itemWidth;
    /**
     * Index into labels; MenuView resets it to 0 when it closes the list.
     */
    byte selected;
    String[] labels;
    MenuNode[] nodes;
    byte openKey;
    Font font;
    ArenaCanvas owner;
    
public PopupMenu(Font font, byte openKey, ArenaCanvas owner)
    {
    this.owner = owner; 
    this.font = font;
    this.openKey = openKey;
    }

public void setItems(String[] labels, MenuNode[] nodes)
    {
    this.labels = labels;
    this.nodes = nodes;
    
    itemWidth = 0;
    
    for(byte l = 0; l < this.labels.length; l++)
        {
        // itemWidth is the widest label plus 4 px padding, so all boxes share one width.
        int w = font.substringWidth(this.labels[l], 0, this.labels[l].length()) + 4;
        if (w > itemWidth) itemWidth = w;
        }
    
    selected = 0;
    }
    
public void paint(Graphics g, int edgeX, int edgeY)
    {
    int above;
    int bgColor, txColor;
    
    if (visible == false) return;
    
    // only the first item is shown until the list is opened
    for(byte l = 0; l < labels.length; l++)
        {
        // While closed, only item 0 is drawn, whatever is selected.
        if (selecting == false && l > 0) return;
        
        if (l == selected)
            {
			bgColor = 0x6E501E;
			txColor = 0xFAFAD7;            
			}
			
		else
			{
			bgColor = 0xFAFAD7;
			txColor = 0x6E501E;
            }
        
        g.setColor(bgColor);
        above = (l + 1);
        // Item l sits l + 1 boxes above edgeY: with edgeY 220, item 0 fills 201..219 and item 1
        // fills 182..200.
        g.fillRect(edgeX, edgeY - above * 19, itemWidth, 19);

        g.setColor(txColor);
        g.drawString(labels[l], edgeX + (itemWidth >> 1), edgeY - above * 19 + 1, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
public void handleKey(int code)
    {
    if (visible == false) return;
    
    if (selecting == false)
        {
        if (code == openKey)
            {
            selecting = true;
            }
        }

    else
        {
        if (code == openKey) 
        	{
        	selecting = false;
            }

        // -1 moves to the next index, drawn one box higher, since items stack upward; both
        // directions wrap.
        if (code == -1)
            {
            selected++;
            selected %= labels.length;
            }

        if (code == -2)
            {
            selected--;
            if (selected < 0) selected = (byte)(labels.length - 1);
            }
        }
    }
}
