/*
 * Checks two manifest entries under Robolectric: that Glide takes up the app's GlideConfiguration,
 * seen through the decode format it sets, and that SoundboardIntentReceiver is declared as a
 * receiver.
 */
package com.Music.CNCO.Offline;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test public void glideTakesGlideConfigurationFromManifest() throws Exception {
        // Glide 3 decodes RGB_565 by default; GlideConfiguration, found through the manifest, asks for ARGB_8888.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test public void soundboardIntentReceiverIsRegistered() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = context.getPackageManager()
                .getReceiverInfo(new ComponentName(context, SoundboardIntentReceiver.class), 0).name;
        assertEquals(SoundboardIntentReceiver.class.getName(), name);
    }
}
