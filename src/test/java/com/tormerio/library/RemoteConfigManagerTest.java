package com.tormerio.library;

import static org.junit.Assert.assertEquals;

import com.dranoria.search.AmazonSearchParser;
import com.tormerio.util.AppUtils;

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
        for (int i = 0; i < 200 && (config == null || ((List) config.get("AAK")).size() != 2); i++) {
            Thread.sleep(100);
            config = RemoteConfigManager.getInstance().getConfig(parser);
        }
        assertEquals(2, ((List) config.get("AAK")).size());
        assertEquals(2, parser.getCredentials().split(" ").length);
    }
}
