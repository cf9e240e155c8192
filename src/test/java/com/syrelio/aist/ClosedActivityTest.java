/*
 * Launches ClosedActivity with no intent and checks it is already finishing once set-up returns.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertTrue;

import com.syrelio.aist.activities.ClosedActivity;

import org.junit.Test;

/** ClosedActivity finishes at once. */
public class ClosedActivityTest extends AppTest {
    @Test
    public void finishesAtOnce() {
        assertTrue(launch(ClosedActivity.class, null).isFinishing());
    }
}
