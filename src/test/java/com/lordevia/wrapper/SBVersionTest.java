/*
 * "no" as the first argument passes even with a null third argument; with "yes" the exact list
 * text decides, and a space after the semicolon makes it fail.
 */
package com.lordevia.wrapper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SBVersionTest {
	@Test
	public void versionIsSupportedWithoutForcedUpdateOrWhenListed() {
		assertTrue(new SBVersion("no", "1", null).isVersionSupported());
		assertTrue(new SBVersion("yes", "1", "21600;21624").isVersionSupported());
		assertFalse(new SBVersion("yes", "1", "21600; 21624").isVersionSupported());
	}
}
