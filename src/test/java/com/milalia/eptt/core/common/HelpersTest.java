/*
 * Checks that the activation-code test accepts only letters, digits and dots, and that a space, a
 * hyphen or null make it fail.
 */
package com.milalia.eptt.core.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The activation code is checked before the service posts it to the provisioning server. */
public class HelpersTest {

    @Test
    public void activationCodeTakesLettersDigitsAndDotsOnly() {
        assertTrue(Helpers.isStringValidActivationCode("Ab12.x9"));
        assertFalse(Helpers.isStringValidActivationCode("Ab12 x9"));
        assertFalse(Helpers.isStringValidActivationCode("code-1"));
        // Null is refused rather than making the check throw.
        assertFalse(Helpers.isStringValidActivationCode(null));
    }
}
