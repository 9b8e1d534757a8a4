/*
 * Checks that SnakeGame picks a 20 by 26 grid only for a taller-than-wide screen; landscape and
 * square screens both get 26 by 20.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoardRulesTest {

	@Test
	public void gridIsPortraitOnlyOnPortraitScreens() {
		final SnakeGame portrait = new SnakeGame(0, 0, 176, 220);
		assertEquals(20, portrait.getColumns());
		assertEquals(26, portrait.getRows());
		final SnakeGame landscape = new SnakeGame(0, 0, 220, 176);
		assertEquals(26, landscape.getColumns());
		assertEquals(20, landscape.getRows());
		// A square screen takes the landscape layout.
		final SnakeGame square = new SnakeGame(0, 0, 200, 200);
		assertEquals(26, square.getColumns());
		assertEquals(20, square.getRows());
	}
}
