/*
 * Checks that Status treats each success-type constant as success and not error, and each error
 * constant, plus an arbitrary -5000, as error and not success.
 */
package com.opera.pi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatusTest {
    @Test
    public void negativeCodesAreErrorsAndTheRestSuccesses() {
        for (int ok : new int[] {Status.OK, Status.USER_SUCCESS, Status.IS_TRUE, Status.IS_FALSE}) {
            assertTrue(Status.isSuccess(ok));
            assertFalse(Status.isError(ok));
        }
        for (int err : new int[] {Status.ERR, Status.ERR_NOT_AVAILABLE, Status.ERR_SOFT_NO_MEMORY, -5000}) {
            assertTrue(Status.isError(err));
            assertFalse(Status.isSuccess(err));
        }
    }
}
