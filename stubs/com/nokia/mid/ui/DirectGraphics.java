/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member the game
 * calls (Geometry.fillQuad). Written for this project; DirectUtils hands out the working version.
 */
package com.nokia.mid.ui;

/**
 * Only fillPolygon; Nokia's interface has more.
 */
public interface DirectGraphics
{
	/**
	 * Fills the polygon of nPoints corners, read from xPoints and yPoints at their offsets, with an
	 * ARGB colour whose top byte is the alpha.
	 */
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
