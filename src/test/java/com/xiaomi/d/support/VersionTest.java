/*
 * Drives MiuiVersion and ThreePartVersion through incremental build strings set with ShadowBuild.
 * A string that fits neither format leaves getCurrent null. With no current version,
 * isCurrentBefore is expected to answer with the flag passed in. A parsed version is cached, so
 * later build strings are ignored until the static cachedVersion field is cleared.
 */
package com.xiaomi.d.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    @Test
    public void theBuildVersionIsParsedAndOnlyAMatchIsCached() {
        ShadowBuild.setVersionIncremental("10.2");
        assertNull(MiuiVersion.getCurrent());
        assertNull(ThreePartVersion.getCurrent());
        assertTrue(ThreePartVersion.isCurrentBefore(new ThreePartVersion(1, 0, 0), true));

        ShadowBuild.setVersionIncremental("V8.2.1.1.LDIMIXM");
        assertEquals(new MiuiVersion(8, 2), MiuiVersion.getCurrent());
        assertTrue(MiuiVersion.isCurrentBefore(new MiuiVersion(8, 3), false));
        assertFalse(MiuiVersion.isCurrentBefore(new MiuiVersion(7, 9), true));

        ShadowBuild.setVersionIncremental("8.2.28");
        assertEquals(new ThreePartVersion(8, 2, 28), ThreePartVersion.getCurrent());
        // 8.10.0 is later than 8.2.28 because the parts compare as numbers, not as text.
        assertTrue(ThreePartVersion.isCurrentBefore(new ThreePartVersion(8, 10, 0), false));
        // Equal versions are not 'before', even with the flag true.
        assertFalse(ThreePartVersion.isCurrentBefore(new ThreePartVersion(8, 2, 28), true));

        ShadowBuild.setVersionIncremental("V9.0.0.0.ABCDEFG");
        // Still 8.2: the value parsed earlier is cached, and the new build string is not read.
        assertEquals(new MiuiVersion(8, 2), MiuiVersion.getCurrent());

        // Two-digit numbers, in a fresh process.
        ReflectionHelpers.setStaticField(MiuiVersion.class, "cachedVersion", null);
        ReflectionHelpers.setStaticField(ThreePartVersion.class, "cachedVersion", null);
        ShadowBuild.setVersionIncremental("V12.5.10.0.RKHCNXM");
        assertEquals(new MiuiVersion(12, 5), MiuiVersion.getCurrent());
        assertFalse(MiuiVersion.isCurrentBefore(new MiuiVersion(9, 9), true));
        ShadowBuild.setVersionIncremental("10.2.28");
        assertEquals(new ThreePartVersion(10, 2, 28), ThreePartVersion.getCurrent());
    }
}
