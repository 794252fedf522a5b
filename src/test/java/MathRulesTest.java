import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The 16.16 fixed-point arithmetic of the physics. Plain static methods, so called directly. */
public class MathRulesTest {

	static final int ONE = 1 << 16;

	@Test
	public void multiplyKeepsSignAndTheFullProduct() {
		assertEquals(3 * ONE, GameCanvas.fixedMul(ONE * 3 / 2, 2 * ONE));
		assertEquals(-3 * ONE, GameCanvas.fixedMul(-ONE * 3 / 2, 2 * ONE));
		assertEquals("a product past 32 bits before the shift", 15000 * ONE, GameCanvas.fixedMul(30000 * ONE, ONE / 2));
	}

	@Test
	public void divideKeepsSignAndLargeDividends() {
		assertEquals(ONE / 3, GameCanvas.fixedDiv(ONE, 3 * ONE));
		assertEquals(-ONE * 3 / 2, GameCanvas.fixedDiv(-3 * ONE, 2 * ONE));
		assertEquals("a dividend past 32 bits once shifted", 5000 * ONE, GameCanvas.fixedDiv(20000 * ONE, 4 * ONE));
	}

	@Test
	public void lengthIsExactWithoutAGuess() {
		assertEquals(5 * ONE, GameCanvas.fixedLength(3 * ONE, -4 * ONE, 0));
		// squares past 32 bits: the length of (200, 200) is 282.84
		assertEquals(282.84, GameCanvas.fixedLength(200 * ONE, 200 * ONE, 0) / (double) ONE, 0.01);
		// the digit root keeps 8 fraction bits: the root of 2 is 1.4142 to within 1/256
		assertEquals(1.4142, GameCanvas.fixedSqrt(2L * ONE, 0) / (double) ONE, 1 / 256.0);
	}

	@Test
	public void lengthFromARestLengthSettlesNearIt() {
		assertEquals("the rest length itself stays", 5 * ONE, GameCanvas.fixedLength(3 * ONE, 4 * ONE, 5 * ONE));
		// Newton steps from 4.5 settle on the root
		assertEquals(5.0, GameCanvas.fixedLength(3 * ONE, 4 * ONE, ONE * 9 / 2) / (double) ONE, 0.5 / 16);
	}
}
