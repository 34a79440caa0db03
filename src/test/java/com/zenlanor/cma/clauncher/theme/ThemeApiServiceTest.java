package com.zenlanor.cma.clauncher.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlanor.cma.clauncher.common.Const;
import com.zenlanor.cma.clauncher.common.MD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import themestore.ThemeStore;

@RunWith(RobolectricTestRunner.class)
public class ThemeApiServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ThemeStore mStore;
    private File mApk;
    private Intent mCallback;

    @Before
    public void setUp() throws Exception {
        mApk = folder.newFile("CLauncher.apk");
        Files.write(mApk.toPath(), new byte[] {1, 2, 3, 4, 5});
        mStore = Host.startStore(mApk, 0);
        IntentFilter filter = new IntentFilter(Const.ACTION_CHECK_VERSION_CALLBACK);
        filter.addAction(Const.ACTION_THEME_DETAIL_CALLBACK);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        mCallback = intent;
                    }
                }, filter);
    }

    @After
    public void tearDown() {
        mStore.stop();
    }

    private Intent call(String action, String key, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemeApiService.class)
                .setAction(action).putExtra(key, value);
        mCallback = null;
        Robolectric.buildService(ThemeApiService.class, intent).create().get()
                .onHandleIntent(intent);
        Host.idle();
        return mCallback;
    }

    @Test
    public void checkVersionAnswersWithTheStoresApk() throws Exception {
        // the store answers it over HTTPS only
        Intent ok = call(Const.ACTION_CHECK_VERSION, "type", Const.REQUEST_APK_TYPE);
        assertEquals(200, ok.getIntExtra("http_status_code", -1));
        assertEquals(100, ok.getIntExtra("server_code", -1));
        assertEquals(MD5.md5sum(mApk), ok.getStringExtra("md5"));
        assertEquals(5, ok.getIntExtra("size", 0));
        assertEquals("http://api.launcher.example/apk/CLauncher.apk", ok.getStringExtra("url"));

        Intent unknown = call(Const.ACTION_CHECK_VERSION, "type", "OtherApp");
        assertEquals(200, unknown.getIntExtra("http_status_code", -1));
        assertNotEquals(100, unknown.getIntExtra("server_code", 100));
        assertFalse(unknown.hasExtra("url"));

        mStore.stop();
        Intent unreachable = call(Const.ACTION_CHECK_VERSION, "type", Const.REQUEST_APK_TYPE);
        assertEquals(0, unreachable.getIntExtra("http_status_code", -1));
    }

    @Test
    public void getDetailGivesTheStoresModelForAKnownIdOnly() {
        Intent known = call(Const.ACTION_GET_DETAIL, "objectId", "5f2b8c1e9a7d4e3b2c1a0f9e");
        ThemeModel model = (ThemeModel) known.getSerializableExtra("model");
        assertEquals("Simple Blue HD", model.getTitle());
        assertEquals("Zenlanor Design Team", model.getAuthor());
        assertEquals("Simple", model.getCategory());
        assertEquals("2014-06-18", model.getDate());
        assertEquals(2048, model.getDownloads());

        Intent unknown = call(Const.ACTION_GET_DETAIL, "objectId", "000000000000000000000000");
        assertNull(unknown.getSerializableExtra("model"));
    }

    @Test
    public void getDetailWithoutDataOrDetailIsNoSuccess() throws Exception {
        final String[] answer = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        try {
            for (String json : new String[] {"{}", "{\"data\":{\"code\":100}}"}) {
                answer[0] = json;
                Intent callback = call(Const.ACTION_GET_DETAIL, "objectId", "5f2b8c1e9a7d4e3b2c1a0f9e");
                assertEquals(200, callback.getIntExtra("http_status_code", -1));
                assertEquals(0, callback.getIntExtra("server_code", -1));
                assertNull(callback.getSerializableExtra("model"));
            }
        } finally {
            server.stop(0);
        }
    }
}
