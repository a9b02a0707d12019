package com.xiaomi.d.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    @Test
    public void theBuildVersionIsParsedAndOnlyAMatchIsCached() {
        ShadowBuild.setVersionIncremental("10.2.28");
        assertNull(MiuiVersion.getCurrent());
        assertNull(ThreePartVersion.getCurrent());
        assertTrue(ThreePartVersion.isCurrentBefore(new ThreePartVersion(1, 0, 0), true));

        ShadowBuild.setVersionIncremental("V8.2.1.1.LDIMIXM");
        assertEquals(new MiuiVersion(8, 2), MiuiVersion.getCurrent());
        assertTrue(MiuiVersion.isCurrentBefore(new MiuiVersion(8, 3), false));
        assertFalse(MiuiVersion.isCurrentBefore(new MiuiVersion(7, 9), true));

        ShadowBuild.setVersionIncremental("8.2.28");
        assertEquals(new ThreePartVersion(8, 2, 28), ThreePartVersion.getCurrent());
        assertTrue(ThreePartVersion.isCurrentBefore(new ThreePartVersion(8, 10, 0), false));
        assertFalse(ThreePartVersion.isCurrentBefore(new ThreePartVersion(8, 2, 28), true));

        ShadowBuild.setVersionIncremental("V9.0.0.0.ABCDEFG");
        assertEquals(new MiuiVersion(8, 2), MiuiVersion.getCurrent());
    }
}
