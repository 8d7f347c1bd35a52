/*
 * Tests how ChannelUtils finds the channel. It looks first at the app's asset, then at a META-INF
 * entry with the xy_ prefix inside the installed apk, and otherwise falls back to test. It also
 * checks that getXiaoYChannel returns the AES encryption of that channel. ChannelUtils keeps the
 * result in its static channel field, so every lookup is preceded by clearing that field through
 * reflection.
 */
package com.lordalia.ysdk.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChannelUtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears any channel a previous test left in the field.
        ReflectionHelpers.setStaticField(ChannelUtils.class, "channel", null);
    }

    /** An app without the asset whose apk holds the given entries. */
    private Context apkWith(String... entries) throws Exception {
        // Each entry is written empty; only its name matters to the lookup.
        final File apk = File.createTempFile("game", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.closeEntry();
            }
        }
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                // Throwing from getAssets makes the asset lookup fail, so the apk is searched
                // next.
                throw new IllegalStateException("no xyconfig.properties");
            }

            @Override
            public ApplicationInfo getApplicationInfo() {
                ApplicationInfo info = new ApplicationInfo();
                // sourceDir points at the temp zip, which is the file the lookup opens as the apk.
                info.sourceDir = apk.getPath();
                return info;
            }
        };
    }

    @Test
    public void channelComesFromTheAssetThenTheApkEntryElseTest() throws Exception {
        // The test app's assets provide ch_asset.
        assertEquals("ch_asset", ChannelUtils.getXiaoYSDKChannel(app));

        ReflectionHelpers.setStaticField(ChannelUtils.class, "channel", null);
        // The part of the entry name after the META-INF/xy_ prefix, abc_1, becomes the channel.
        assertEquals("abc_1", ChannelUtils.getXiaoYSDKChannel(apkWith("META-INF/MANIFEST.MF", "META-INF/xy_abc_1")));

        ReflectionHelpers.setStaticField(ChannelUtils.class, "channel", null);
        // xyz has no underscore after xy, so no entry matches and the default is used.
        assertEquals("test", ChannelUtils.getXiaoYSDKChannel(apkWith("META-INF/MANIFEST.MF", "META-INF/xyz")));
    }

    @Test
    public void encryptedChannelIsTheAesOfTheChannel() throws Exception {
        String encrypted = ChannelUtils.getXiaoYChannel(app);

        // Base64-decoding without line wraps, then decrypting with AES in ECB mode and PKCS5
        // padding under the UTF-8 bytes of the key string, must give back the plain channel.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_ENCRYPT_KEY".getBytes("UTF-8"), "AES"));
        assertEquals("ch_asset", new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8"));
    }
}
