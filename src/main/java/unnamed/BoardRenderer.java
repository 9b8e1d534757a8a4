/*
 * Turns board cells into pictures for the game screen. The constructor first works out one square
 * cell size from the game's screen size and grid. It then loads one sprite per cell code and
 * rescales it to that size. drawCell paints the sprite for a code at a grid position. The cell
 * size has to be set before any sprite loads, because scaling reads it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoardRenderer {
	public BoardRenderer(final SnakeGame snakegame) {
		cellWidth = snakegame.getScreenWidth() / snakegame.getColumns();
		cellHeight = snakegame.getScreenHeight() / snakegame.getRows();
		// Both sides take the smaller fit so cells stay square, e.g. a 240x400 screen over 20
		// columns and 26 rows gives 12 and 15, so both become 12.
		if (cellHeight > cellWidth)
			cellHeight = cellWidth;
		else
			cellWidth = cellHeight;
		// Slots match the board cell codes 0 to 4; codes 1 and 4 share the same picture.
		sprites = new Image[5];
		loadSprite("/black.png", 0);
		loadSprite("/bluestar.png", 1);
		loadSprite("/bluestar.png", 4);
		loadSprite("/redstar.png", 2);
		loadSprite("/greenstar.png", 3);
	}

	// Loads an image and scales it to a square cell using 16.16 fixed-point steps,
	// first horizontally, then vertically.
	private void loadSprite(final String path, final int index) {
		try {
			final InputStream stream = BoardRenderer.class.getResourceAsStream(path);
			final Image source = Image.createImage(stream);
			stream.close();
			final int targetWidth = cellWidth;
			final int targetHeight = cellWidth;
			final int sourceWidth = source.getWidth();
			final int sourceHeight = source.getHeight();
			final Image widened = Image.createImage(targetWidth, sourceHeight);
			final Graphics widenedGraphics = widened.getGraphics();
			widenedGraphics.setColor(0);
			widenedGraphics.fillRect(0, 0, targetWidth,
					sourceHeight);
			// The step is source pixels per target pixel in 16.16 form, and the walk starts at
			// half a step, e.g. 16 source pixels to 8 targets gives a step of 2.0, so columns show
			// source pixels 1, 3, 5 and so on.
			final int stepX = (sourceWidth << 16) / targetWidth;
			int offsetX = stepX / 2;
			for (int x = 0; x < targetWidth; x++) {
				// Clipping to one column and shifting the whole image left by the offset's integer
				// part leaves exactly one source column visible there.
				widenedGraphics.setClip(x, 0, 1,
						sourceHeight);
				widenedGraphics.drawImage(source, x - (offsetX >> 16), 0,
						Graphics.TOP | Graphics.LEFT);
				offsetX += stepX;
			}

			final Image scaled = Image.createImage(targetWidth, targetHeight);
			final Graphics scaledGraphics = scaled.getGraphics();
			scaledGraphics.setColor(0);
			scaledGraphics.fillRect(0, 0, targetWidth, targetHeight);
			// The same sampling is repeated on rows of the widened image, one clipped row per
			// target row.
			final int stepY = (sourceHeight << 16) / targetHeight;
			int offsetY = stepY / 2;
			for (int y = 0; y < targetHeight; y++) {
				scaledGraphics.setClip(0, y, targetWidth, 1);
				scaledGraphics.drawImage(widened, 0, y - (offsetY >> 16), Graphics.TOP | Graphics.LEFT);
				offsetY += stepY;
			}

			sprites[index] = scaled;
		} catch (final IOException ioexception) {
			ioexception.printStackTrace();
			// A sprite that fails to load aborts construction with an unchecked exception.
			throw new RuntimeException(ioexception.getMessage());
		}
	}

	/**
	 * x and y are grid indices; the pixel position is each index times the cell size, measured
	 * from the top left.
	 */
	public final void drawCell(final int x, final int y, final int cellCode,
			final Graphics graphics) {
		// The board cell code is used directly as the sprite index.
		graphics.drawImage(sprites[cellCode], x * cellWidth, y * cellHeight, Graphics.TOP | Graphics.LEFT);
	}

	private int cellWidth;
	private int cellHeight;
	private Image sprites[];
}
