/*
 * Tests RemoteConfig loading: download from StubServer, fallback to the asset copy, restriction
 * rules matched against the device, a saved plist reused without a download, a stream given on a
 * fresh install, and deciphering a stream that arrives in pieces. setUp sets the context, re-inits
 * AppStats and puts a new RemoteConfig in the holder, so no test sees data loaded by an earlier
 * one. load blocks until the listener reports the update result.
 */
package com.tormerio.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranoria.commons.util.ScannerUtils;
import com.tormerio.session.AppStats;
import com.tormerio.session.FreshProcess;
import com.tormerio.util.AppUtils;
import com.tormerio.util.CipherCodec;
import com.tormerio.util.FileUtils;
import com.tormerio.util.PrefsUtils;
import com.tormerio.util.PropertyList;

import android.content.pm.PackageInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private static final String PATH = "/barcode/android/client/HSRemoteConfig.pa";
    /**
     * offer drops results once the queue holds 4 instead of blocking the listener.
     */
    private final BlockingQueue<Boolean> updates = new ArrayBlockingQueue<>(4);

    @Before
    public void setUp() {
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        AppStats.init();
        RemoteConfigHolder.instance = new RemoteConfig();
    }

    private boolean load(String url) throws InterruptedException {
        return load(url, "HSRemoteConfig.pa", null);
    }

    private boolean load(String url, String name, InputStream stream) throws InterruptedException {
        RemoteConfig.getInstance().loadConfig(url, name, stream, 30, new RemoteConfigListener() {
            @Override public void onConfigUpdated(boolean isSuccess) { updates.offer(isSuccess); }
            @Override public void onConfigReady() { }
            @Override public void onConfigReset() { }
        });
        // poll gives null after 40 s; unboxing that null throws, so a missing callback fails the
        // test instead of hanging it.
        return updates.poll(40, TimeUnit.SECONDS);
    }

    private static Map application() {
        // Walks Data → Application; if the loaded config lacks either level, this throws.
        return (Map) ((Map) RemoteConfig.getInstance().getConfigData().get("Data")).get("Application");
    }

    @Test
    public void downloadsTheConfigFromTheServerAndCallersReadIt() throws Exception {
        StubServer server = StubServer.start();

        assertTrue(load("https://config.example" + PATH));

        // StubServer logs each request as "METHOD host path status".
        assertTrue(server.requests().contains("GET config.example" + PATH + " 200"));
        // The served config sets SessionEndTimeout to 600000.
        assertEquals(600000L, PrefsUtils.getLong("SessionEndTimeout"));
        assertFalse(RemoteConfig.getInstance().isRestricted());
        String hot = ScannerUtils.getDealsURL();
        // The URL is passed as the message, so a failure shows its actual value.
        assertTrue(hot, hot.startsWith("http://barcode.scanapp.example/Barcode/deals/hot?app_id=YOUR_APP_ID&"));
    }

    @Test
    public void fallsBackToTheAssetCopyWhenTheServerIsDown() throws Exception {
        // nothing listens on port 9 of the stand-in's address
        assertFalse(load("https://config.example:9" + PATH));

        assertEquals(600000L, PrefsUtils.getLong("SessionEndTimeout"));
        assertEquals("standin-20", application().get("AmazonTag"));
    }

    @Test
    public void aUserMatchingEveryConditionOfARuleIsRestricted() throws Exception {
        StubServer.start();
        // the served rule: TimeZone "8", RegionFormat "zh_CN", UrlScheme [com.example.restricted.market]
        PackageInfo market = new PackageInfo();
        market.packageName = "com.example.restricted.market";
        // Installs the package named in the rule's UrlScheme condition, so every condition of the
        // rule matches.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(market);
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        try {
            Locale.setDefault(Locale.CHINA);
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));

            assertTrue(load("https://config.example" + PATH));

            assertTrue(RemoteConfig.getInstance().isRestricted());
        } finally {
            // Locale and time zone are JVM-wide defaults, so they are restored here or later tests
            // would run in China's locale and GMT+8.
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aSavedCopyYoungerThanItsUpdateIntervalIsUsedWithoutDownloading() throws Exception {
        StubServer server = StubServer.start();
        Map saved = new HashMap();
        saved.put("MinimumUpdateInterval", 1);
        saved.put("Data", new HashMap());
        // Saved just before loading, so the copy is younger than its MinimumUpdateInterval.
        PropertyList.savePlist(saved, "HSAlert.plist");
        // The "?fresh-copy" marker lets the request log show whether this URL was fetched at all.
        String url = "https://config.example/barcode/android/client/HSAlert.plist?fresh-copy";
        BlockingQueue<Map> loaded = new ArrayBlockingQueue<>(1);

        // The constructor starts the load itself and reports through the listener.
        new PlistLoader("HSAlert.plist", url, new PlistLoadListener() {
            @Override public void onPlistLoaded(PlistLoader loader) { loaded.add(loader.getData()); }
            @Override public void onPlistLoadFailed(PlistLoader loader, Exception error) { }
        });

        // Map equality compares content, so this passes when the loader returned the saved map's
        // entries.
        assertEquals(saved, loaded.poll(20, TimeUnit.SECONDS));
        assertFalse(server.requests().toString().contains("?fresh-copy"));
    }

    @Test
    public void aConfigStreamGivenOnAFreshInstallIsReadAfterItIsSaved() throws Exception {
        // Resetting and re-initialising AppStats makes this run a fresh install, the case in which
        // the given stream is used.
        FreshProcess.reset();
        AppStats.init();
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>Data</key><dict>"
                + "<key>Application</key><dict><key>AmazonTag</key><string>from-stream</string></dict></dict></dict></plist>";
        // Port 9 fails the download, so the update reports false, while the stream's plist is
        // still saved and read.
        assertFalse(load("https://config.example:9/StreamConfig.plist", "StreamConfig.plist",
                new ByteArrayInputStream(plist.getBytes("UTF-8"))));

        assertEquals("from-stream", application().get("AmazonTag"));
    }

    @Test
    public void aCipheredStreamThatArrivesInPiecesIsReadWhole() throws Exception {
        byte[] asset = FileUtils.openAsset(AppUtils.appContext, "HSRemoteConfig.pa").readAllBytes();
        // Split at byte 100, so decryptAndInflate has to keep reading across the stream boundary;
        // the result must equal the asset parsed in one piece.
        InputStream pieces = new SequenceInputStream(new ByteArrayInputStream(asset, 0, 100),
                new ByteArrayInputStream(asset, 100, asset.length - 100));

        assertEquals(PropertyList.loadAssetConfig("HSRemoteConfig.pa"),
                PropertyList.parsePlist(CipherCodec.decryptAndInflate(pieces)));
    }
}
