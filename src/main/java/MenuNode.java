import java.util.Vector;

/**
 * Tree node of a menu; each child links back to its parent, and children keep their insertion
 * order.
 */
public class MenuNode
{
    byte state;
	byte type;	   		// 0 = normal, 1 = section header, 2 = never drawn or selected
	byte priority;
	byte alignment;		// label: 0 = left, 1 = center, 2 = right
	byte altAlignment;	// altLabel: 0 = left, 1 = center, 2 = right
	int  index;
    int  key;      		// value returned when the node is chosen
    String label;
	String altLabel;
    String title;
    String leftSoftKey;
    String rightSoftKey;
    PopupMenu popup;
    MenuNode submenu;
    MenuNode fallback;
    MenuNode parent;
    Vector children = new Vector();
    
/**
 * The child copies this node's title and soft-key labels, so set those before adding children;
 * later changes here do not reach children already added.
 */
public MenuNode addChild(byte type, int keyCode, byte alignment, byte altAlignment, String label, String altLabel, byte priority)
    {
	MenuNode child = new MenuNode();
	child.priority = priority;
	child.type = type;
    child.key = keyCode;    
    child.alignment = alignment;    
    child.altAlignment = altAlignment;
    child.label = label;
	child.altLabel = altLabel;
    child.parent = this;
    child.title = title;
    child.leftSoftKey = leftSoftKey;
    child.rightSoftKey = rightSoftKey;
    child.index = 0;
    children.addElement(child);
    return child;
    }
}
