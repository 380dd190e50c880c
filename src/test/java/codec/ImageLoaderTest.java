/*
 * Loads the generated c.img pack through ImageLoader twice, checking the tile count, widths and
 * one pixel first with the pack's palette and then with a 16-colour palette passed in that
 * replaces it.
 */
package codec;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import ui.Phone;

public class ImageLoaderTest {

	@BeforeClass
	public static void startThePhone() throws Exception {
		Phone.start(); // images need the emulator's device
	}

	/**
	 * Reads the pixel at (1, 1) as ARGB.
	 */
	static int pixel(Image image) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 1, 1, 1, 1);
		return rgb[0];
	}

	@Test
	public void tilesTakeThePacksPaletteOrTheOneGivenInstead() {
		Image[] tiles = new ImageLoader().loadImages(getClass().getResourceAsStream("/c.img"), null);
		assertEquals(16, tiles.length);
		assertEquals(11, tiles[2].getWidth());
		assertEquals(22, tiles[15].getWidth());
		assertEquals("the map cursor", 0xFFCC3333, pixel(tiles[2]));

		byte[] palette = new byte[16 * 3];
		for (int i = 0; i < palette.length; i++)
			palette[i] = (byte) (i * 5);
		tiles = new ImageLoader().loadImages(getClass().getResourceAsStream("/c.img"), palette);
		assertEquals(16, tiles.length);
		assertEquals("colour 1 of the given palette", 0xFF0F1419, pixel(tiles[2]));
		assertEquals(0xFF00050A, pixel(tiles[0]));
	}
}
