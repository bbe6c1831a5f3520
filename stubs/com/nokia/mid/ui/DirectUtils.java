/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only getDirectGraphics, as
 * Geometry.fillQuad calls it. Written for this project; the polygon is filled row by row (even-odd
 * rule) into an ARGB image, which drawImage blends onto the Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only getDirectGraphics; Nokia's DirectUtils also offers createImage and getFont.
 */
public final class DirectUtils
{
	private DirectUtils() {}

	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
			{
				if (nPoints < 3) return;
				int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
				for (int i = 0; i < nPoints; i++)
				{
					minX = Math.min(minX, xPoints[xOffset + i]);
					maxX = Math.max(maxX, xPoints[xOffset + i]);
					minY = Math.min(minY, yPoints[yOffset + i]);
					maxY = Math.max(maxY, yPoints[yOffset + i]);
				}
				int w = maxX - minX, h = maxY - minY;
				if (w <= 0 || h <= 0) return;
				int[] rgb = new int[w * h];
				int[] cross = new int[nPoints];
				for (int row = 0; row < h; row++)
				{
					// Edges are sampled at the middle of the pixel row, in doubled units.
					int y2 = ((minY + row) << 1) + 1;
					int n = 0;
					for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
					{
						int x1 = xPoints[xOffset + j], y1 = yPoints[yOffset + j] << 1;
						int x2 = xPoints[xOffset + i], yb = yPoints[yOffset + i] << 1;
						if ((y1 <= y2) != (yb <= y2))
						{
							cross[n++] = x1 + (x2 - x1) * (y2 - y1) / (yb - y1);
						}
					}
					for (int i = 1; i < n; i++)
					{
						for (int k = i; k > 0 && cross[k - 1] > cross[k]; k--)
						{
							int t = cross[k]; cross[k] = cross[k - 1]; cross[k - 1] = t;
						}
					}
					for (int i = 0; i + 1 < n; i += 2)
					{
						for (int x = cross[i]; x < cross[i + 1]; x++) rgb[row * w + x - minX] = argbColor;
					}
				}
				g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
