/*
 * Draws and navigates the siblings of the selected MenuNode: the list shown is always the children
 * of selected.parent, so moving the selection into a child list or back to a parent is how levels
 * change. paint draws the parent's title, up to eleven rows with a scroll bar, the parent's popup
 * and its soft-key labels on a 176 by 220 screen. handleKey moves the selection up and down, hands
 * keys to the popup and follows the soft keys, returning the chosen node's key. Both swallow any
 * exception, so a failing frame is drawn only partly and a failing key returns 0.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class MenuView
{
	/**
	 * Only handleKey sets it here, to true; when false, paint skips the list.
	 */
	boolean showList = true;
	int textColor;
	MenuNode root;
	MenuNode nextNode;
	MenuNode selected;
	MenuNode returnNode;
	/**
	 * Node last chosen with the right soft key; the child entered from it is re-parented to it.
	 */
	MenuNode lastSubmenu;
	ArenaCanvas renderer;

public MenuView(ArenaCanvas renderer)
	{
	this.renderer = renderer;
	root = new MenuNode();
	selected = null;
	textColor = 0xFFFFFF;
	}

public void paint(Graphics g)
	{

try {

	int y = 24;
	
	MenuNode node = selected.parent;
	
	int yMax = 11;
	int width = 176;
	int numOffset = 0;
	
	// position of the selected node among the visible children
	for (byte i = 0; i < node.children.size(); i++)
		{
		// numOffset ends as the 1-based row of selected among the children that aren't hidden,
		// headers included.
		if (((MenuNode)node.children.elementAt(i)).type == 2) continue;
		numOffset++;
		if (node.children.elementAt(i) == selected) break;
		}
	
	int numChildren = 0;
	for (byte i = 0; i < node.children.size(); i++)
	  if (((MenuNode)node.children.elementAt(i)).type != 2) numChildren++;
 	
	// leave room for the scroll bar when the list does not fit
	if (numChildren * 16 + 24 + 19 > 220) width = 168;

	if (node.title != null)
		{
		ArenaCanvas.drawShadowText(g, node.title, width / 2, 1, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
		g.setColor(0x000000);
		g.drawLine(0, 20, 176, 20);
		}
	
	// Rows are 16 px apart from y 24 and eleven fit, so more than 11 visible children narrow width
	// to 168 (12 * 16 + 43 = 235 > 220); past row 11 the list shifts up, e.g. selected row 14
	// starts at 24 - 48 = -24.
	if (numOffset > yMax) y -= 16 * (numOffset - yMax);

	if (showList)
		{
		for (Enumeration e = node.children.elements(); e.hasMoreElements();)
			{
			MenuNode n = (MenuNode)e.nextElement();

			// Type 0 rows: selected in red, state 1 greyed, otherwise white; type 1 headers are
			// blue; type 2 takes no row at all.
			if (n.type == 0)
				{
				if (n == selected)
					textColor = 0xFF8080;
		
				else if (n.state != 1)
					textColor = 0xFFFFFF;

				else
					textColor = 0xBEBEBE;
				}

			if (n.type == 1)
				{
				textColor = 0x78A0F0;
				}

			if (n.type != 2)
				{
				// Rows outside y 24..185 aren't drawn; each of them instead repaints the scroll
				// bar in the strip freed by the narrower width.
				if (y < 24 || y > 220 - 35)
					{
					int x = 170;
					int yOff = 32;
					int height = 161;
					
					// The thumb covers 11 of numChildren rows: with 20 children ph = 161 * 11 / 20
					// = 88, selected row 14 gives py = 32 + 161 * 3 / 20 = 56, and the last row
					// pins it to the bottom at 105.
					int ph = height * yMax / numChildren;
					int py = yOff;
							
					g.setColor(255, 255, 255);
					g.fillRect(x, yOff, 4, height);
					
					if (numOffset <= yMax) py = yOff;
					if (numOffset > yMax) py = yOff + height * (numOffset - yMax) / numChildren;
					if (numOffset == numChildren) py = yOff + height - ph;
					
					g.setColor(0xFF8080);
					g.fillRect(x, py, 4, ph);
					
					g.setColor(0x000000);
					g.drawRect(x, yOff, 4, height);
					}

				else
					{
					if (n.label != null)
						{
						if (n.alignment == 0) ArenaCanvas.drawShadowText(g, n.label, 0, y, Graphics.TOP | Graphics.LEFT, textColor);
						if (n.alignment == 1) ArenaCanvas.drawShadowText(g, n.label, width / 2, y, Graphics.TOP | Graphics.HCENTER, textColor);
						if (n.alignment == 2) ArenaCanvas.drawShadowText(g, n.label, width, y, Graphics.TOP | Graphics.RIGHT, textColor);
						}

					if (n.altLabel != null)
						{
						if (n.altAlignment == 0) ArenaCanvas.drawShadowText(g, n.altLabel, 0, y, Graphics.TOP | Graphics.LEFT, textColor);
						if (n.altAlignment == 1) ArenaCanvas.drawShadowText(g, n.altLabel, width / 2, y, Graphics.TOP | Graphics.HCENTER, textColor);
						if (n.altAlignment == 2) ArenaCanvas.drawShadowText(g, n.altLabel, width, y, Graphics.TOP | Graphics.RIGHT, textColor);
						}
					}

				y += 16;
				}
			}
		}

	if (node.popup != null)
		{
		// The popup's items stack upward from the bottom-left corner.
		node.popup.paint(g, 0, 220);
		}

	// Both soft keys null or "%hide" skips the whole soft-key bar.
	if ((node.leftSoftKey == null || node.leftSoftKey.equals("%hide")) && (node.rightSoftKey == null || node.rightSoftKey.equals("%hide"))) return;

	// The popup occupies the bottom-left corner, so the left label is drawn only when there is
	// none.
	if (node.popup == null)
		{
		if (node.leftSoftKey != null)
			{
			String key = node.leftSoftKey;

			int w = renderer.font.substringWidth(key, 0, key.length()) + 4;

			g.setColor(0x6E501E);
			g.fillRect(0, 201, w, 19);

			g.setColor(0xFAFAD7);
			g.drawString(key, w / 2, 202, Graphics.TOP | Graphics.HCENTER);
			}
		}

	if (node.rightSoftKey != null)
		{
		String key = node.rightSoftKey;

		int w = renderer.font.substringWidth(key, 0, key.length()) + 4;

		g.setColor(0x6E501E);
		g.fillRect(176 - w, 201, w, 19);

		g.setColor(0xFAFAD7);
		g.drawString(key, 176 - w / 2, 202, Graphics.TOP | Graphics.HCENTER);
		}
	}

catch(Exception e) 	{ }	
	}

/**
 * Returns the chosen node's key on a right soft press that enters a node, else 0. -1 and -2 move
 * up and down; -6 and -7 act on the parent's left and right soft keys.
 */
public int handleKey(byte keyCode)
	{

try {

	if (selected == null) return 0;

	MenuNode parent = selected.parent;
	MenuNode last = selected;

	int i = parent.children.indexOf(selected);

	int key;

	if (parent.popup != null)
		{
		// -7 first closes the popup list and resets it to its first item, then goes on as an
		// ordinary right soft press.
		if (keyCode == -7)
			{
			parent.popup.selecting = false;
			parent.popup.selected = 0;
			showList = true;
			}

		// While the popup list is open it gets every key, and its -6 also closes it here.
		if (parent.popup.selecting)
			{
			parent.popup.handleKey(keyCode);
			if (keyCode == -6) parent.popup.selecting = false;
			return 0;
			}

		else if (keyCode == -6)
			{
			// -6 goes to the popup, which opens it when -6 is its openKey.
			parent.popup.handleKey(keyCode);
			return 0;
			}
		}

	// move up, skipping section headers and hidden nodes
	if (keyCode == -1)
		{
		// Wraps to the end; the loop then steps past type 1 and 2 nodes, and if it wraps a second
		// time without finding a normal node the old selection is kept.
		i--;
		if (i == -1) i = parent.children.size() - 1;
		selected = ((MenuNode)parent.children.elementAt(i));
		boolean wrapped = false;
		while (i < parent.children.size() && (selected.type == 1 || selected.type == 2))
			{
			i--;
			if (i == -1) 
				{
				if (wrapped) 
					{ 
					selected = last;
					break;
					}
				
				else
					{
					wrapped = true;
					i = parent.children.size() - 1;
					}
				}

			selected = ((MenuNode)parent.children.elementAt(i));
			if (parent.children.size() == 1) break;
			}
		}

	// move down, skipping section headers and hidden nodes
	if (keyCode == -2)
		{
		// Same as moving up, mirrored: wraps to index 0 and keeps the old selection after a second
		// wrap.
		i++;
		if (i == parent.children.size()) i = 0;
		selected = ((MenuNode)parent.children.elementAt(i));
		boolean wrapped = false;

		while (i < parent.children.size() && (selected.type == 1 || selected.type == 2))
			{
			i++;
			if (i == parent.children.size()) 
				{ 
				if (wrapped) 
					{
					selected = last;
					break;
					}
				else
					{
					wrapped = true;
					i = 0; 
					}
				}

			selected = ((MenuNode)parent.children.elementAt(i));
			if (parent.children.size() == 1) break;
			}			
		}

	if (parent.leftSoftKey != null && keyCode == -6) 
		{
		// With a fallback list, left soft jumps to its first child, whatever its type; otherwise
		// selecting the parent itself shows the level above. With a popup, nothing moves.
		if (selected.parent.popup == null && selected.parent.fallback != null)
			{
			if (selected.parent.fallback.children.size() == 0) return 0;
			selected = (MenuNode)selected.parent.fallback.children.elementAt(0);
			}

		else if (selected.parent.popup == null)
			{
			selected = parent;
			}

		return 0;
		}

	if (parent.rightSoftKey == null) return 0;

	if (keyCode == -7)
		{
		key = 0;

		// A parent with a submenu sends right soft to that submenu's first child and returns 0.
		if (parent.submenu != null)
		    {
			if (selected.parent.submenu.children.size() == 0) return 0;
			selected = (MenuNode)selected.parent.submenu.children.elementAt(0);
			}

		else
			{
			key = selected.key;
			lastSubmenu = selected;

			if (selected.children.size() > 0)
				{
				i = selected.children.indexOf(selected.children.firstElement());
				int ii = selected.children.indexOf(selected.children.lastElement());

				nextNode = (MenuNode)selected.children.elementAt(0);

				// first selectable child
				while(i < ii)			
					{
					// Walks forward past headers and hidden nodes to the first normal child; if
					// there is none it ends on the last child.
					nextNode = (MenuNode)selected.children.elementAt(i);
					if (nextNode.type == 1 || nextNode.type == 2)
						{
						if (i < ii) i++;
						nextNode = (MenuNode)selected.children.elementAt(i);

						if (nextNode.type == 0) break;
						}

					else break;
					}

				selected = nextNode;
				// The entered child's parent becomes the node just chosen, so its siblings are
				// listed next and left soft comes back here.
				selected.parent = lastSubmenu;
				}
			}

		return key;
		}

		return 0;
	}

catch(Exception e)
	{
	return 0;
	}

	}

}
