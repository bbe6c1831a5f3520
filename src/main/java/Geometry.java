/*
 * Static helpers for big-endian integer decoding, random rolls from one shared Random, image
 * loading, text and shape drawing, rectangle tests and fixed-point trigonometry. Angles use 256
 * units per turn, 64 per quarter. The trig tables are scaled so that 4096 stands for 1, which is
 * why products with them are shifted right by 12. Rectangles are short arrays {x1, y1, x2, y2},
 * and wrapped-text boxes are int arrays whose indices 1 to 4 hold x, y, width and height.
 * drawWrappedText relies on layoutRow to place each row, and several methods read Screen's font
 * and screen sizes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Geometry
{
    /**
     * Single generator behind chance and randomInt; being public, other code drawing from it
     * shares its sequence.
     */
    public static final Random random = new Random();
    
    private Geometry() {} // no construction needed
    
    /**
     * Reads the given number of bytes from start, most significant first.
     */
    public static final int readBigEndian( byte data[], int start, int bytes )
    {
        int var = 0;
        // Each byte is masked into its own 8-bit slot so a negative Java byte does not sign-extend
        // over the higher slots; e.g. {0xFF, 0x10} with bytes 2 builds 0xFF10.
        for ( int i = 0; i < bytes; i++ ) var |= ( ( data[start + i] << 8 * ( bytes - i - 1 ) ) & ( 0xFF << 8 * ( bytes - i - 1 ) ) );
        // Sign-extends 1- and 2-byte results: the 0xFF10 above becomes -240 through the short
        // cast. Any other count, such as 3, is left unsigned.
        switch ( bytes )
        {
            case 1: var = (byte)var; break;
            case 2: var = (short)var; break;
            case 4: /* var = (int)var has no effect */ break;
        } // switch
        return var;
    }
    
    /**
     * True with probability chance/out_of; e.g. chance(1, 4) succeeds about one time in four. Zero
     * or negative chance never succeeds, and chance at or above out_of always does, without
     * touching the generator.
     */
    public static final boolean chance( int chance, int out_of )
    {
        if ( chance <= 0 ) return false;
        if ( chance >= out_of ) return true;
        return Math.abs( random.nextInt() ) % out_of < chance;
    } // chance
    
    /**
     * Returns a value from 0 to maxValue - 1 for positive maxValue; zero returns 0 instead of
     * dividing by zero.
     */
    public static final int randomInt( int maxValue )
    {
        if ( maxValue == 0 ) return 0;
        return Math.abs( random.nextInt() ) % maxValue;
    } // randomInt( int )
    
    /**
     * Loads /bin/<filename>.png. Any failure is swallowed and yields null, so callers must check
     * the result.
     */
    public static final Image loadImage( String filename )
    {
        Image img = null;
        try { img = Image.createImage( "/bin/" + filename + ".png" ); } catch ( Exception ex ) { }
        return img;
    } // loadImage
    
    /**
     * Draws str in outSideColor at the four one-pixel neighbours, then in insideColor on top,
     * giving a one-pixel outline; the Graphics colour is restored afterwards.
     */
    public static final void drawOutlinedString( Graphics g, String str, int x, int y, int anchor, int insideColor, int outSideColor ) 
    {
        int color = g.getColor();
        // For BASELINE | HCENTER, y is moved down by Screen.textBaseline, the same shift layoutRow
        // applies for that anchor.
        if ( anchor == ( Graphics.BASELINE | Graphics.HCENTER ) ) y += Screen.textBaseline;
        
        g.setColor(outSideColor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x, y + 1, anchor);

        g.setColor(insideColor);
        g.drawString(str, x, y, anchor);
        
        g.setColor(color);
    } // drawOutlinedString
    
    /**
     * Fills the w by h rectangle as a four-point polygon through Nokia's DirectGraphics, whose
     * fill takes an ARGB colour, so the top byte of color sets alpha.
     */
    public static final void fillQuad(Graphics g, int x, int y, int w, int h, int color)
    {
        int[] xPoints = {x, x + w, x + w, x};
        int[] yPoints = {y, y, y + h, y + h};
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillPolygon(xPoints, 0, yPoints, 0, 4, color);
    } // fillQuad
    
    /**
     * Shifts both corners of a {x1, y1, x2, y2} rectangle; null is ignored. The compound
     * assignments narrow back to short, so results outside the short range wrap.
     */
    public static void moveRect( short rect[], int deltaX, int deltaY )
    {
        if ( rect == null ) return;
        rect[0] += deltaX; rect[1] += deltaY;
        rect[2] += deltaX; rect[3] += deltaY;
    } // moveRect
    
    /**
     * box_x2 and box_y2 are the second corner; corners may come in either order and edges count
     * as inside. E.g. (5, 5) is inside 10, 10, 0, 0.
     */
    public static final boolean isInside( int px, int py, int box_x, int box_y, int box_x2, int box_y2 )
    {
        if ( box_x > box_x2 )
        {
          if ( px > box_x || px < box_x2 ) return false;
        }
        else if ( px < box_x || px > box_x2 ) return false;
        if ( box_y > box_y2 )
        {
          if ( py > box_y || py < box_y2 ) return false;
        }
        else if ( py < box_y || py > box_y2 ) return false;
        return true;
    } // isInside
    
    /**
     * Overlap test for {x1, y1, x2, y2} rectangles with x1 <= x2 and y1 <= y2. Shared edges count,
     * e.g. {0,0,10,10} and {10,10,20,20} intersect. Null input gives false.
     */
    public static final boolean intersects( short rect1[], short rect2[] )
    {
        // Also false when both rectangles are zero-size points, even if the two points coincide.
        if ( rect1 == null || rect2 == null || ( rect1[0] == rect1[2] && rect2[0] == rect2[2]
        && rect1[1] == rect1[3] && rect2[1] == rect2[3] ) ) return false;
        return rect1[0] <= rect2[2] && rect2[0] <= rect1[2] && rect1[1] <= rect2[3] && rect2[1] <= rect1[3];
    } // intersects
    
    /**
     * Returns the direction of (x, y) as 0 to 256, counting 64 per quarter turn from the positive
     * x axis toward positive y; the origin returns 0.
     */
    public static final int angle(int x, int y)
    {
		if (x == 0 && y == 0) return 0;
		int a, ax = x >= 0 ? x : -x,
			  ay = y >= 0 ? y : -y;
		// The smaller of |x| and |y| is divided by the larger, so the fixed-point ratio stays
		// within 0 to 4096 and inside the table. E.g. (1, 1) gives 4096, looked up as 32, an
		// eighth of a turn. When |y| is larger the result is mirrored about 64.
		if (ax >= ay) {
			a = (ay << 12) / ax;
			a = atanLookup(a);
		} else {
			a = (ax << 12) / ay;
			a = 64 - atanLookup(a);
		} // if
		
		// Maps the first-quadrant value into the right quadrant: (-1, 1) gives 128 - 32 = 96 and
		// (1, -1) gives 256 - 32 = 224. A point on the negative y axis, e.g. (0, -5), gets a = 64
		// and returns 192.
		if (x >= 0) {
			if (y >= 0) return a;
			return 256 - a;
		} // if
		
		if (y >= 0) return 128 - a;
		return 128 + a;
	} // angle
	
	/**
	 * 33 entries, indexed 0 to 32 for angles up to an eighth of a turn, holding tangents scaled by
	 * 4096. atanLookup's search needs them in ascending order.
	 */
	private static final short[] atanTable = { 
			    0, /* Interpolated value = 0.00 */
			  100,
			  201,
			  302,
			  403,
			  505,
			  607,
			  710,
			  814,
			  919,
			 1025,
			 1133,
			 1242,
			 1353,
			 1465,
			 1580,
			 1696,
			 1815,
			 1937,
			 2061,
			 2189,
			 2320,
			 2455,
			 2593,
			 2736,
			 2884,
			 3037,
			 3196,
			 3361,
			 3533,
			 3712,
			 3899,
			 4095  /* Interpolated value = 32.00 */
		  };
	
	/**
	 * Binary search for the index whose tangent is nearest the given one. Five halvings from the
	 * middle (steps 8, 4, 2, 1, 0) leave low and high bracketing the value, and the nearer of the
	 * two wins. E.g. 4096 ends between 31 and 32 and returns 32, while 0 ends between 0 and 1 and
	 * returns 0.
	 */
	private static final int atanLookup( int tangent )
	{
		int index = 16;
		int range = 16;
		int step = 0;
		int low = 0;
		int high = 32;
		while (range > 0) {
			step = range >> 1;
			if (atanTable[index] > tangent) {
				high = index;
				index -= step;
			} else {
				low  = index;
				index += step;
			} // if
            range = step;
		} // while
		if (atanTable[high] - tangent < tangent - atanTable[low]) return high;
		return low;
	} // atanLookup

	/**
	 * Returns radius * cosTable[a] >> 12, with the angle folded into 0 to 64 and the result
	 * negated strictly between 64 and 192; expects angles of 0 to 256. E.g. angle 0 gives radius,
	 * 64 gives 0 and 128 gives -radius.
	 */
	public static final int sinScaled(int radius, int angle)
	{
		int a = angle;
        if ( a >= 128 ) a = 256 - a;
        if ( a > 64 ) a = 128 - a;
		int value = (radius * cosTable[a]) >> 12;
		if (angle > 64 && angle < 192) return -value;
		return value;
	} // sinScaled

	/**
	 * Returns radius * sinTable[a] >> 12 with the same folding, negated above 128. E.g. angle 64
	 * gives radius, 192 folds to 64 and gives -radius, and 0 or 128 gives 0.
	 */
	public static final int cosScaled(int radius, int angle)
	{
		int a = angle;
        if ( a >= 128 ) a = 256 - a;
        if ( a > 64 ) a = 128 - a;
		int value = (radius * sinTable[a]) >> 12;
		if (angle <= 128) return value;
		return -value;
	} // cosScaled
	
	/**
	 * 65 entries for 0 to 64 angle units, rising from 0 to 4096; cosTable holds the same values in
	 * reverse order.
	 */
	private static final short[] sinTable = {
			    0, /* Interpolated value = 0.00 */
			  100,
			  200,
			  301,
			  401,
			  501,
			  601,
			  700,
			  799,
			  897,
			  995,
			 1092,
			 1189,
			 1284,
			 1379,
			 1474,
			 1567,
			 1659,
			 1751,
			 1841,
			 1930,
			 2018,
			 2105,
			 2191,
			 2275,
			 2358,
			 2439,
			 2519,
			 2598,
			 2675,
			 2750,
			 2824,
			 2896,
			 2966,
			 3034,
			 3101,
			 3166,
			 3229,
			 3289,
			 3348,
			 3405,
			 3460,
			 3513,
			 3563,
			 3612,
			 3658,
			 3702,
			 3744,
			 3784,
			 3821,
			 3856,
			 3889,
			 3919,
			 3947,
			 3973,
			 3996,
			 4017,
			 4035,
			 4051,
			 4065,
			 4076,
			 4084,
			 4091,
			 4094,
			 4096  /* Interpolated value = 64.00 */
		  };
	private static final short[] cosTable = {
			 4096,/* Interpolated value = 64.00 */
			 4094,
			 4091,
			 4084,
			 4076,
			 4065,
			 4051,
			 4035,
			 4017,
			 3996,
			 3973,
			 3947,
			 3919,
			 3889,
			 3856,
			 3821,
			 3784,
			 3744,
			 3702,
			 3658,
			 3612,
			 3563,
			 3513,
			 3460,
			 3405,
			 3348,
			 3289,
			 3229,
			 3166,
			 3101,
			 3034,
			 2966,
			 2896,
			 2824,
			 2750,
			 2675,
			 2598,
			 2519,
			 2439,
			 2358,
			 2275,
			 2191,
			 2105,
			 2018,
			 1930,
			 1841,
			 1751,
			 1659,
			 1567,
			 1474,
			 1379,
			 1284,
			 1189,
			 1092,
			  995,
			  897,
			  799,
			  700,
			  601,
			  501,
			  401,
			  301,
			  200,
			  100,
			    0  /* Interpolated value = 0.00 */
		  };
	
    /**
     * Draws str inside box, wrapping at the box width box[3] and at each '#', which is consumed
     * and not drawn. Each row is clipped to the box, placed by layoutRow in a row fontHeight + 2
     * tall, then moved by anchorY. Returns the y just below the last row, or 0 if nothing was
     * drawn, as for an empty string.
     */
    public static final int drawWrappedText( Graphics g, String str, int anchorY, int[] box, int anchor )
    {
        String part = null;
        int temp = 0, 
            bx = box[1],
            by = box[2],
            bw = box[3],
            h = 0,
            st = 0;
        for ( int i = 0; i < str.length(); i++ )
        {
            // temp is the running width of the current row, including the character just measured.
            temp += g.getFont().charWidth( str.charAt( i ) );
            if ( str.charAt( i ) == '#' ) // line break
            {
                part = str.substring( st, i );
                st = i + 1;
                temp = 0;
            } // if
            else
            if ( temp > bw && i > st )
            {
                // Steps back one character so the one that overflowed starts the next row; a
                // character wider than the box has a row to itself.
                i--;
                part = str.substring( st, i + 1 );
                temp = 0;
                st = i + 1;
            } // if
            else if ( i == str.length() - 1 )
            {
                part = str.substring( st, i + 1 );
                temp = 0;
            } // else if
            if ( part != null )
            {
                // The clip to the box holds only for this row's draw; it is reset to the full
                // screen below.
                g.setClip( box[1], box[2], box[3], box[4] );
                
                int[] point = layoutRow( new int[] { -1, bx, by, box[3], Screen.fontHeight + 2 }, anchor );
                g.drawString( part, point[0], point[1] + anchorY, anchor );

                by += Screen.fontHeight + 2;
                part = null;
                // h is absolute like box[2], not a height relative to the box.
                h = by;

                g.setClip( 0, 0, Screen.screenWidth, Screen.screenHeight );
            } // if
        } // for
        
        return h;
    } // drawWrappedText

    /**
     * Returns the {x, y} point for anchor within a {unused, x, y, width, height} box. Anchors not
     * listed leave (0, 0).
     */
    private static final int[] layoutRow( int[] box, int anchor )
    {
        int[] p = new int[2];
        switch ( anchor )
        {
            case Graphics.VCENTER | Graphics.LEFT: p[0] = box[ 1 /* x1 */ ]; p[1] = box[ 2 /* y1 */ ] + ( box[ 4 /* height */ ] >> 1 ); break;
            case Graphics.HCENTER | Graphics.VCENTER: p[0] = box[ 1 /* x1 */ ] + ( box[ 3 ] >> 1 ); p[1] = box[ 2 /* y1 */ ] + ( box[ 4 /* height */ ] >> 1 ); break;
            case Graphics.VCENTER | Graphics.RIGHT: p[0] = box[ 1 /* x1 */ ] + box[ 3 /* width */ ]; p[1] = box[ 2 /* y1 */ ] + ( box[ 4 /* height */ ] >> 1 ); break;
            case Graphics.TOP | Graphics.LEFT: p[0] = box[ 1  /* x1 */ ]; p[1] = box[ 2 /* y1 */ ]; break;
            case Graphics.TOP | Graphics.HCENTER: p[0] = box[ 1  /* x1 */ ] + ( box[ 3 /* width */ ] >> 1 ); p[1] = box[ 2 /* y1 */ ]; break;
            case Graphics.TOP | Graphics.RIGHT: p[0] = box[ 1 /* x1 */ ] + box[ 3 /* width */ ]; p[1] = box[ 2 /* y1 */ ]; break;
            case Graphics.BOTTOM | Graphics.LEFT: p[0] = box[ 1 /* x1 */ ]; p[1] = box[ 2 /* y1 */ ] + box[ 4 ]; break;
            case Graphics.BOTTOM | Graphics.HCENTER: p[0] = box[ 1 /* x1 */ ] + ( box[ 3 /* width */ ] >> 1 ); p[1] = box[ 2 /* y1 */ ] + box[ 4 /* height */ ]; break;
            case Graphics.BOTTOM | Graphics.RIGHT: p[0] = box[ 1 /* x1 */ ] + box[ 3 /* width */ ]; p[1] = box[ 2 /* y1 */ ] + box[ 4 /* height */ ]; break;
            case Graphics.BASELINE | Graphics.HCENTER: p[0] = box[ 1 /* x1 */ ] + ( box[ 3 /* width */ ] >> 1 ); p[1] = box[ 2 /* y1 */ ] + ( box[ 4 /* height */ ] >> 1 ) + Screen.textBaseline; break;
        } // switch
        return p;
    }

} // Geometry
