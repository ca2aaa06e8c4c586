package com.selmetro.ifecollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Drives the app as the web app does: MainActivity started, calls posted to Capacitor's "androidBridge". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TuilesPluginTest.RecordingWebView.class, TuilesPluginTest.DeviceServiceWorkers.class})
public class TuilesPluginTest {

    /** Keeps every script Capacitor evaluates in the WebView, not only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no WebView provider; the device's one hands out a ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class DeviceServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private Bridge bridge;
    private MessageHandler androidBridge;
    private File stockage;
    private int seq;

    @Before
    public void setUp() {
        RecordingWebView.scripts.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // One shared-storage volume (all-files access asks for it), the root that holds the app's files.
        ShadowEnvironment.addExternalDir("emulated-0");
        String appFiles = app.getExternalFilesDirs(null)[0].getAbsolutePath();
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(appFiles.substring(0, appFiles.indexOf("/Android/data"))));
        stockage = Environment.getExternalStorageDirectory();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        androidBridge = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    @Test
    public void startRegistersThePluginAndSurvivesTheSettingsRoundTrip() {
        assertTrue(bridge.getPlugin("IFETuiles").getInstance() instanceof TuilesPlugin);
        controller.pause().stop().saveInstanceState(new Bundle()).restart().resume().pause().stop().destroy();
    }

    // --- the JS side of Capacitor's bridge, as the web app drives it ---------------------------

    private String post(String method, JSObject options) {
        String callbackId = String.valueOf(++seq);
        JSObject msg = new JSObject();
        msg.put("type", "message");
        msg.put("callbackId", callbackId);
        msg.put("pluginId", "IFETuiles");
        msg.put("methodName", method);
        msg.put("options", options);
        androidBridge.postMessage(msg.toString());
        return callbackId;
    }

    private JSONObject call(String method, JSObject options) throws Exception {
        return await(post(method, options));
    }

    private JSONObject data(String method, JSObject options) throws Exception {
        JSONObject reply = call(method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    private String erreur(String method, JSObject options) throws Exception {
        JSONObject reply = call(method, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /** Waits for the reply (not an event) sent to the WebView for this callback id. */
    private JSONObject await(String callbackId) throws Exception {
        for (long fin = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < fin; Thread.sleep(20)) {
            CountDownLatch done = new CountDownLatch(1);
            bridge.execute(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject r : replies(callbackId)) {
                if (!r.optBoolean("save")) return r;
            }
        }
        throw new AssertionError("no reply for callback " + callbackId + " in " + RecordingWebView.scripts);
    }

    private static List<JSONObject> replies(String callbackId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String s : RecordingWebView.scripts) {
            if (!s.startsWith(FROM_NATIVE)) continue;
            JSONObject r = new JSONObject(s.substring(FROM_NATIVE.length(), s.length() - 1));
            if (callbackId.equals(r.getString("callbackId"))) out.add(r);
        }
        return out;
    }

    /** Checks each value that expected names against the same key in actual. */
    private static void valeurs(String expected, JSONObject actual) throws Exception {
        JSONObject e = new JSONObject(expected);
        for (Iterator<String> k = e.keys(); k.hasNext(); ) {
            String key = k.next();
            assertEquals(key + " in " + actual, e.get(key).toString(), actual.get(key).toString());
        }
    }

    private List<String> racines() throws Exception {
        JSONArray r = data("racines", new JSObject()).getJSONArray("racines");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < r.length(); i++) out.add(r.getJSONObject(i).getString("nom") + "=" + r.getJSONObject(i).getString("chemin"));
        return out;
    }

    private void refuserAcces() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
            app.getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    /** Writes each file under root with its own path as content. */
    private static File fichiers(File root, String... chemins) throws Exception {
        for (String f : chemins) {
            File file = new File(root, f);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(f.getBytes("UTF-8"));
            }
        }
        return root;
    }

    /** storage/arbre/{Jeu/{0/0/0.png, 1/0/0.png, 1/0/1.png, 123/0/0.png}, B/, autre/, .cache/, a.txt} */
    private File arbre() throws Exception {
        File root = fichiers(new File(stockage, "arbre"), "Jeu/0/0/0.png", "Jeu/1/0/0.png", "Jeu/1/0/1.png", "Jeu/123/0/0.png", "a.txt");
        new File(root, "B").mkdirs();
        new File(root, "autre").mkdirs();
        new File(root, ".cache").mkdirs();
        return root;
    }
}
