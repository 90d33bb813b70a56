/*
 * Tests of Claimer's static claim and release by id, whose claims outlive a single test, so every
 * claim is released before the test ends. The setup creates the folder c:/temp, which is a
 * relative path off Windows, before any test runs.
 */
package com.wn.retail.io.jna.win.claimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wn.retail.io.jna.exception.JnaException;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClaimerTest {

    @BeforeClass
    public static void makeTheClaimFolder() {
        // off Windows the folder is relative: surefire runs the tests in the build output
        new File("c:" + File.separatorChar + "temp").mkdirs();
    }

    @Test
    public void claimedIdCanBeClaimedAgainOnlyAfterRelease() throws JnaException {
        // While "first" holds COM1:, a claim by any other owner must fail with a message starting
        // "device is already claimed".
        Claimer.claim("COM1:", "first");
        try {
            Claimer.claim("COM1:", "second");
            fail("a claimed id must not be claimed twice");
        } catch (final JnaException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("device is already claimed"));
        } finally {
            // Released in finally so the id is free for the next claim and for other tests even
            // when an assert fails.
            Claimer.release("COM1:");
        }
        Claimer.claim("COM1:", "second");
        Claimer.release("COM1:");
    }

    @Test
    public void nullIdIsRefused() {
        try {
            // A null id is expected to be refused with a JnaException carrying exactly "invalid
            // claim id".
            Claimer.claim(null, "owner");
            fail("a null id must be refused");
        } catch (final JnaException e) {
            assertEquals("invalid claim id", e.getMessage());
        }
    }
}
