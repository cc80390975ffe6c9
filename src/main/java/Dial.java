/*
 * Draws a memory-pattern dial with MIDP Graphics: an optional heading label, a "#" circle at the
 * left, and then a grid of numbered circles, four per row. The digits come from one of two
 * parallel tables, chosen by useTraits, with index as the row. The shared view's patternMatcher
 * position, start time and minimum interval decide how many circles appear and which one blinks
 * larger. When mode is 2 and the matcher is inactive, a percentage or a fallback text is printed
 * below the grid.
 */
import javax.microedition.lcdui.Graphics;

public class Dial
{
	ArenaCanvas view;

	public Dial(ArenaCanvas view) {
		this.view = view;
		// These arrays are static but are refilled by each constructor, so every Dial shows the
		// texts of the most recently built view.
		labels = new String[] // labels taken from the text table
		{
			this.view.getText(130),
			this.view.getText(131),
			this.view.getText(132),
			this.view.getText(133),
			this.view.getText(134),
			this.view.getText(135)
		};

		altLabels = new String[] // labels taken from the text table
		{
			this.view.getText(140),
			this.view.getText(141),
			this.view.getText(142),
			this.view.getText(143),
			this.view.getText(144),
			this.view.getText(145)
		};

	}

	long lastTick;
	boolean pinned;
	byte index;
	byte mode;
	boolean useTraits;
	boolean masked;

	static String[] labels;
	/**
	 * Each row is a level, and row lengths grow from 3 to 7, so index must stay within 0..5.
	 */
	static final byte digitSets[][] = { // digit sequences per level
		{5, 3, 7},
		{1, 8, 3},
		{4, 8, 1, 6},
		{9, 3, 0, 5, 1},
		{2, 4, 9, 3, 7, 0},
		{3, 0, 2, 9, 1, 6, 8}
	};


	static String[] altLabels;
	static final byte altDigitSets[][] = { // alternative digit sequences per level
		{1, 5, 9},
		{4, 3, 1},
		{9, 1, 6, 2},
		{0, 3, 7, 2, 6},
		{6, 3, 8, 5, 0, 2},
		{8, 1, 7, 6, 3, 4, 0}
	};

	static final int prices[] = {
		80, 120, 160, 200, 240, 320
	};
	static final int altPrices[] = {
		80, 120, 160, 200, 280, 320
	};
	static final int energyCosts[] = {
		20, 30, 40, 50, 60, 80
	};

	static final int altEnergyCosts[] = {
		20, 30, 40, 50, 70, 80
	};

	public void drawDial( Graphics gr, boolean notKeyPad ) {
		try {

			int s = 25;
			int o = 35;
			int y0 = 48;
			int x = 4;
			int y = y0;
			int digits = 0;
			if( !notKeyPad ) {

				if( useTraits ) ArenaCanvas.drawShadowText( gr, labels[ index ], 88, 24, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF );
				else ArenaCanvas.drawShadowText( gr, altLabels[ index ], 88, 24, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF );
			}

			// With showAll set, only the digits up to the matcher position are drawn; position 2
			// gives 3 circles.
			digits = showAll ? view.patternMatcher.position + 1 : digitSets[ index ].length;
			gr.setColor( 0xFAFAD7 );
			gr.fillArc( x, y, s, s, 0, 360 );
			gr.setColor( 0 );
			gr.drawArc( x, y, s, s, 0, 360 );
			gr.drawString( "#", x + ( s >> 1 ), y + 5, Graphics.TOP | Graphics.HCENTER );

			for( int digit = 0; digit < digits; digit++ ) {
				// Column is digit % 4 and row is digit / 4, so digit 5 lands at x 74, y 83.
				x = 39 + digit % 4 * o;
				y = y0 + digit / 4 * o;

				byte n = 0;
				if( useTraits ) n = digitSets[ index ][ digit ];
				else n = altDigitSets[ index ][ digit ];
				if( masked ) gr.setColor( 0xFAFAD7 );
				else
					switch( n ) {
					case 0:
					case 7:
					case 8:
					case 9:
						gr.setColor( 0x80FF80 );
						break;
					case 1:
					case 2:
					case 3:
						gr.setColor( 0xFF8080 );
						break;
					case 4:
					case 5:
					case 6:
						gr.setColor( 0xFFFF99 );
						break;
					}

				long repeatTime = view.gameTime - view.patternMatcher.startTime;
				// The current digit stays hidden until minInterval has passed since startTime.
				if( repeatTime > view.patternMatcher.minInterval && digit == view.patternMatcher.position ||
						digit != view.patternMatcher.position )
				{
					// The flag toggles every 250 ms: elapsed 300 gives 600 % 1000, which is at
					// least 500, so the flag is false.
					blink = ( repeatTime * 2 ) % 1000 < 500;
					if( blink && digit == view.patternMatcher.position && view.gameTime - view.patternMatcher.startTime > view.patternMatcher.minInterval ) {
						// The blinking circle grows to size o, shifted by (o - s) / 2 = 5 so that
						// it stays centred.
						gr.fillArc( x - ( o - s ) / 2, y - ( o - s ) / 2, o, o, 0, 360 );
						gr.setColor( 0 );
						gr.drawArc( x - ( o - s ) / 2, y - ( o - s ) / 2, o, o, 0, 360 );
					}
					else {
						gr.fillArc( x, y, s, s, 0, 360 );
						gr.setColor( 0 );
						gr.drawArc( x, y, s, s, 0, 360 );
					}

					String str = masked ? "?" : "" + n;
					gr.drawString( str, x + ( s >> 1 ), y + 5, Graphics.TOP | Graphics.HCENTER );
				}
			}

			if( mode == 2 && !view.patternMatcher.active ) {
				// A result of -1 shows text 49 instead, and a real percentage is printed only
				// while masked.
				if( view.patternMatcher.percent() != -1 ) {
					if( masked )
						view.drawText( gr, view.getText( 72 ) + " " + view.patternMatcher.percent() + "%",
								88, 72 + o * 2, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF );
				}
				else view.drawText( gr, view.getText( 49 ), 88, 72 + o * 2, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF );
			}
		} catch( Exception ex ) {}
	}
	boolean blink;
	boolean showAll;
}
