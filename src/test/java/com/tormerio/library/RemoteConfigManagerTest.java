/*
 * Checks that RemoteConfigManager replaces a library's asset config with the server's copy, and
 * that LibraryVersionControl keeps the version of the first launch across app starts, which is
 * seen through preferences.
 */
package com.tormerio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranoria.search.AmazonSearchParser;
import com.tormerio.util.AppUtils;
import com.tormerio.util.PrefsUtils;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    @Test
    public void replacesTheAssetDefaultsWithTheServersLibraryConfig() throws Exception {
        StubServer.start();
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        AmazonSearchParser parser = new AmazonSearchParser();

        parser.load(); // asset AAKTitlePro.plist holds one key, the server's AAK.pa two

        Map config = null;
        // Polls up to 200 times at 100 ms, so for at most 20 s, because the asset copy with one
        // AAK entry can be returned before the server's two-entry copy has loaded.
        for (int i = 0; i < 200 && (config == null || ((List) config.get("AAK")).size() != 2); i++) {
            Thread.sleep(100);
            config = RemoteConfigManager.getInstance().getConfig(parser);
        }
        assertEquals(2, ((List) config.get("AAK")).size());
        // The credentials string holds one space-separated item per AAK entry.
        assertEquals(2, parser.getCredentials().split(" ").length);
    }

    /**
     * The fixed name "Sample" sets the preference key checked below,
     * Library_Sample_FirstLaunchVersion.
     */
    private static VersionedLibrary library(final int version) {
        return new VersionedLibrary() {
            public String getName() { return "Sample"; }
            public int getVersion() { return version; }
            public void onDataChanged() { }
            public void onTimeout() { }
        };
    }

    @Test
    public void anUpgradeKeepsTheVersionFirstLaunched() {
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        new LibraryVersionControl().recordLaunch(library(1));

        // A new instance carries no memory of the first one, so the upgrade can only be detected
        // from the stored preference.
        LibraryVersionControl next = new LibraryVersionControl(); // the next app start
        next.recordLaunch(library(2));

        assertTrue(next.isUpgraded(library(2)));
        assertEquals(1, PrefsUtils.getInt("Library_Sample_FirstLaunchVersion"));
    }
}
