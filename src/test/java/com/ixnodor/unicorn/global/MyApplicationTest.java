/*
 * Starts the app under Robolectric, then checks what start-up left behind: the application
 * singleton, Bugly's context with automatic upgrade checks turned off, a success message logged
 * under the Baichuan tag, and a non-null result from GlideWith.with.
 */
package com.ixnodor.unicorn.global;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** J1: the app starts with its SDKs initialised. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startInitialisesBuglyAndBaichuan() {
        // Robolectric creates the application before the test runs, so getInstance must already
        // hold that same object.
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getInstance());
        assertFalse(Beta.autoCheckUpgrade);
        assertNotNull(Bugly.applicationContext);
        assertTrue(ShadowLog.getLogsForTag("阿里百川").stream().anyMatch(l -> l.msg.contains("初始化成功")));
        assertNotNull(GlideWith.with(MyApplication.getInstance()));
    }
}
