package com.xiaomi.d.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HardwareInfoFetcherDefaultTest {

    @Test
    public void deviceInfoComesFromTheDevice() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        HardwareInfoFetcher fetcher = new HardwareInfoFetcherDefault(context);
        assertEquals("a1b2c3d4e5f60718", fetcher.getDeviceId());
        String identifier = fetcher.getDeviceIdentifier();
        assertEquals(40, identifier.length());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000001");
        assertNotEquals(identifier, fetcher.getDeviceIdentifier());
        assertNull(fetcher.getSystemInfo());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aNullContextIsRejected() {
        new HardwareInfoFetcherDefault(null);
    }
}
