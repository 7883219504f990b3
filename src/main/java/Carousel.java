import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Carousel
{
	/**
	 * Track if the carousel is currently showing.
	 */
	public static boolean active;
	
	/**
	 * Center X position of the carousel.
	 */
	public static int centerX;
	
	/**
	 * Start Y position of the carousel.
	 */
	public static int startY;
	
	/**
	 * Indexes of each item being shown.
	 */
	public static int[] indexes;
	
	/**
	 * String indexes of the entries in each row.
	 */
	public static byte[][] entries;
	
	/**
	 * The selected entry index.
	 */
	public static byte selected;

	/**
	 * The previous index
	 */
	public static byte previous;
	
	/**
	 * Carousel has only one entry in it.
	 */
	public static boolean singleEntry;
	
	/**
	 * Carousel was moved.
	 */
	public static boolean moved;
	
	/**
	 * The caption of the carousel, usually the name of it.
	 */
	public static String caption;
	
	/**
	 * Number of entries in this carousel.
	 */
	public static int count;
	
	public static int[][] itemX;
	
	public static short[] itemY = new short[10];
	
	/**
	 * Interval between 2 items.
	 */
	public static final byte itemSpacing = (byte) ( GfxManager.glyphHead + 2 );
	
	/**
	 * Height of the rectangle for the current item.
	 */
	public static final byte rowHeight	 = (byte) ( GfxManager.glyphTail + 2 );
    
    /**
     * Target Y of the cursor.
     */
    public static int targetY;
    
    public static int currentY;
    
    public static byte slideFrames;
    
    public static byte slideOffset;
    
    /**
     * Horizontal offset to the carousel.
     */
    public static short offsetX;
    
    public static boolean horizontal;
    
	/**
	 * Init the carousel.
	 * 
	 * @param data Rows of string indexes.
	 * @param label Caption of the carousel.
	 * @param x Central position of carousel. 
	 * @param y Start position of carousel.
	 * @param selected Initially selected index.
	 * @param horz Whether only the selected row is shown.
	 */
	public static void init( byte[][] data, String label, int x, int y, int selected, boolean horz )
	{
		// start a new carousel
		active = true;
		
		horizontal = horz;
		entries = data;
		centerX = x;
		startY = y;
		count = data.length;
		Carousel.selected = (byte) selected;
		singleEntry = false;
		moved = false;
		// Rows start one screen width (176) off to the side and paint halves offsetX each frame,
		// so they slide in: 176, 88, 44, and so on down to 0.
		offsetX = 176;
		caption = label;
		
		slideFrames = 0;
		slideOffset = 0;
		
        if ( !horz )
		{
			int totalHeight = 0;
			// Rows are laid out itemSpacing + 4 apart and the last row adds only itemSpacing, so
			// with 3 rows of spacing s the block is 3s + 8 tall and startY moves up by half of
			// that.
			for ( int i = 0; i < data.length - 1; ++i )
				totalHeight += itemSpacing + 4;
			
			totalHeight += itemSpacing;
			
	        // center the rows vertically around the start position
	        startY -= totalHeight / 2;
		}
		
		indexes = new int[ data.length ];
		itemY[ 0 ] = (short) startY;
		itemX = new int[entries.length][];
        
        for ( int i = 0; i < data.length; ++i )
        {
            if ( entries[ i ] == null )
                continue;
            
            itemX[i] = new int[ entries[i].length ];
            indexes[ i ] = 0;
            
            for ( int j = 0; j < entries[ i ].length; ++j )
                itemX[ i ][ j ] = centerX - ( count - 1 ) / 2;

            // Row 0 was set before the loop; each later row sits one step below the row before it,
            // and null rows still take their slot.
            if ( i > 0 )
                itemY[ i ] = (short)( itemY[ i - 1 ] + itemSpacing + 4 );
        }
        
        // The cursor starts on the selected row with no slide; itemY is a fixed 10-slot array, so
        // init supports at most 10 rows and selected must name one of them.
        targetY = currentY = itemY[ selected ] - ( itemSpacing - 1 ) - ( rowHeight - itemSpacing >> 1 );
	}

	/**
	 * Update the carousel.
	 */
	public static void update()
	{
		if ( active )
		{
			moved = false;
			singleEntry = false;
			
			// poll usable keys
			{
				// handle fire button
				if ( GameCanvas.consumeAction( Canvas.FIRE, true ) || GameCanvas.consumeSoftKey( 0, true ) )
				{
					// A single-entry row sets singleEntry for this update only; it is cleared at
					// the top of the next update.
					if ( entries[ selected ].length == 1 ) // no need to update
						singleEntry = true;
					else
					{
						// cycle index
						indexes[ selected ] = ( entries[ selected ].length + indexes[ selected ] + 1 ) % entries[ selected ].length;
						
						// inform that selection changed
						moved = true;
						
						slideFrames = 5;
					}
				}
				else if ( GameCanvas.consumeAction( Canvas.UP, true ) || GameCanvas.consumeKey( Canvas.KEY_NUM2, true ) || ( horizontal && ( GameCanvas.consumeAction( Canvas.LEFT, true ) || GameCanvas.consumeKey( Canvas.KEY_NUM4, true ) ) ) )
				{
					if ( !singleEntry )
					{
						// find the first visible entry going up
						do
						{
							// switch to previous entry
							previous = selected;
							// Adding count keeps the modulo non-negative when selected is 0. The
							// loop skips null rows, so it never ends if every row is null.
							selected = (byte)( ( count + selected - 1 ) % count );
							
							// A positive slideOffset makes the horizontal paint slide the new text
							// in from the right while the previous row's text leaves to the left.
							slideOffset = 5;
						}
						while ( entries[ selected ] == null );
						
						slideFrames = 5;
					}
				}
				else if (  GameCanvas.consumeAction( Canvas.DOWN, true ) || GameCanvas.consumeKey( Canvas.KEY_NUM8, true ) || ( horizontal && ( GameCanvas.consumeAction( Canvas.RIGHT, true ) || GameCanvas.consumeKey( Canvas.KEY_NUM6, true ) ) ) )
				{
					if ( !singleEntry )
					{
						// find the first visible entry going down
						do
						{
							// switch to next entry
							previous = selected;
							selected = (byte)( ( count + selected + 1 ) % count );
							
							slideOffset = -5;
						}
						while ( entries[ selected ] == null );

						slideFrames = 5;
					}
				}
				else if ( ( GameCanvas.consumeAction( Canvas.LEFT, true ) || GameCanvas.consumeKey( Canvas.KEY_NUM4, true ) ) && !singleEntry && !horizontal )
				{
					// cycle the indexes backwards
					if ( indexes[ selected ] != ( indexes[ selected ] = ( entries[ selected ].length + indexes[ selected ] - 1 ) % entries[ selected ].length ) )
					{
						moved = true;
						slideFrames = 5;
					}
				}
				else if ( ( GameCanvas.consumeAction( Canvas.RIGHT, true ) || GameCanvas.consumeKey( Canvas.KEY_NUM6, true ) ) && !singleEntry && !horizontal )
				{					
					// cycle the indexes forwards
					if ( indexes[ selected ] != ( indexes[ selected ] = ( entries[ selected ].length + indexes[ selected ] + 1 ) % entries[ selected ].length ) )
					{
						moved = true;
						slideFrames = 5;
					}
				}
			}
			
			// move the cursor target to the selected row
			targetY = itemY[ selected ] - ( itemSpacing - 1 ) - ( rowHeight - itemSpacing >> 1 );
		}
	}
	
	/**
	 * Paint the carousel.
	 * 
	 * @param g Painter.
	 */
	public static void paint( Graphics g )
	{
		if ( !active ) // nothing to render
			return;
		
		// Nothing is drawn, not even the caption, when the selected text is null or is the same
		// String instance as the literal "" (compared with ==).
		if ( Main.strings[ entries[ selected ][ indexes[ selected ] ] ] == null )
			return;
		
		if ( Main.strings[ entries[ selected ][ indexes[ selected ] ] ] == "" )
			return;
		
        // draw the current cursor
        g.setColor( 0 );
        g.fillRect( 0, currentY, 176, rowHeight );
        g.setColor( 255, 105, 30 );
        g.fillRect( 0, currentY - 1, 176, 1 );
        g.fillRect( 0, currentY + rowHeight - 1, 176, 1 );
        g.setColor( 0 );
        g.fillRect( 0, currentY, 176, 1 );
        g.fillRect( 0, currentY + rowHeight, 176, 1 );
		
		if ( horizontal )
		{
			// Horizontal mode has one row, so the cursor is pinned to startY instead of easing
			// toward targetY.
			currentY = startY - ( itemSpacing - 1 ) - ( rowHeight - itemSpacing >> 1 );
			
			// draw the current entry
			if ( entries[ selected ] != null )
			{
				int x = centerX;
                int y = startY;
                
                // With a popup open, shiftX is added twice, once here and once inside the branch
                // below.
                x += PopupMenu.shiftX;
                
                if ( PopupMenu.extraCount > 0 ) // aligning to popup menu
                {
                    x += PopupMenu.shiftX;
                    y += PopupMenu.shiftY;
                }
                else if ( GameCanvas.leftIndex == 1 && slideOffset == 0 )
                {
                    int halfLength = GfxManager.textWidth( 0, Main.strings[ entries[ selected ][ indexes[ selected ] ] ], 0 ) / 2;
                    g.setColor( 0xff, 0x69, 0x1e );
                    
                    for ( int i = 0; i < GfxManager.glyphHead / 2; ++i )
                    {
                        // The two arrow wedges move outward by Main.ms_iFrame % 10, so they pulse
                        // over a 10-frame cycle.
                        g.fillRect( x - 2 - halfLength - i - Main.ms_iFrame % 10, y + i - GfxManager.glyphHead, 1, GfxManager.glyphHead - i - i );
                        g.fillRect( x + 1 + halfLength + i + Main.ms_iFrame % 10, y + i - GfxManager.glyphHead, 1, GfxManager.glyphHead - i - i );
                    }
                }
                
                // While a slide runs, each frame steps slideOffset one unit toward 0 and cancels
                // the shake.
                if ( slideOffset > 0 )
                {
                	slideFrames = 0;
                	--slideOffset;
                }
                else if ( slideOffset < 0 )
                {
                	slideFrames = 0;
                	++slideOffset;
                }
                
                if ( slideFrames > 0 )
                {
                	// The shake amplitude is below slideFrames. Java's % keeps the sign of
                	// nextInt(), so the jitter goes in both directions.
                	x += PopupMenu.random.nextInt() % ( slideFrames );
                    y += PopupMenu.random.nextInt() % ( slideFrames );
                    --slideFrames;
                }
                
				// Each slideOffset unit is a fifth of the 176-pixel screen width; offset 5 draws
				// the new text a full screen to the right.
				GfxManager.drawText( g, 0, Main.strings[ entries[ selected ][ indexes[ selected ] ] ], x + slideOffset * 176 / 5, y, 0, 265 );
				
				if ( slideOffset > 0 )
					GfxManager.drawText( g, 0, Main.strings[ entries[ previous ][ indexes[ previous ] ] ], x + slideOffset * 176 / 5 - 176, y, 0, 265 );
				else if ( slideOffset < 0 )
					GfxManager.drawText( g, 0, Main.strings[ entries[ previous ][ indexes[ previous ] ] ], x + slideOffset * 176 / 5 + 176, y, 0, 265 );
			}
		}
		else
		{
	        // snap to the target once within 1px
	        if ( Math.abs( targetY - currentY ) <= 1 )
	        	currentY = targetY;
	
	        // update the current Y
	        currentY = ( targetY + currentY ) >> 1;
	
			// draw each global entry
			for ( int i = 0; i < count; ++i )
			{
				if ( entries[ i ] == null )
					continue;
				
				int x = itemX[ i ][ indexes[ i ] ];
				int y = itemY[ i ];
				
				// Even rows come in from the left and odd rows from the right.
				x += ( i & 1 ) == 0 ? -offsetX : offsetX;
				
				if ( i == selected && slideFrames > 0 )
				{
					x += PopupMenu.random.nextInt() % ( slideFrames );
					y += PopupMenu.random.nextInt() % ( slideFrames );
				}
				
				if ( i == selected )
					GfxManager.drawText( g, 0, Main.strings[ entries[ i ][ indexes[ i ] ] ], x, y, 0, 265 );
				else
					GfxManager.drawText( g, 0, Main.strings[ entries[ i ][ indexes[ i ] ] ], x, y, 0, 9 );
			}
			
			if ( slideFrames > 0 )
				--slideFrames;
			
			// Integer halving reaches 0 after about 8 paints from 176 and stays there.
			offsetX /= 2;
		}
		
		// draw caption
		if ( caption != null )
		{
			GfxManager.drawText( g, 0, caption, 5, 5, 0, 4 );
		}
	}

	public static void setIndex( int entry, int index )
	{
		indexes[ entry ] = index;
	}
}
