/*
 * Exercises the IFETuiles Capacitor plugin under Robolectric by playing the web app's side of the
 * bridge against a fake shared-storage tree. setUp points the external storage root at the volume
 * holding the app's files, starts MainActivity and takes the androidBridge message handler. Each
 * test lays out files, posts plugin calls through post and reads the answers back from the scripts
 * RecordingWebView recorded. await flushes the bridge and main looper before scanning those
 * scripts, data and erreur assert success or failure and unwrap the payload or message, and
 * valeurs checks only the keys it is given.
 */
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
        /**
         * Static because Robolectric creates the shadow itself, so the test reaches it through the
         * class; copy-on-write so replies can iterate it while further scripts are appended.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Appended before the base shadow handles the script, so the list keeps evaluation
            // order, which replies relies on to return events in the order they were sent.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no WebView provider; the device's one hands out a ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class DeviceServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A new stub on each call that answers getServiceWorkerWebSettings with null and drops
            // any client passed to setServiceWorkerClient; these are the only two members it
            // overrides.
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

    // Prefix of the scripts that carry a reply or event back to JS; replies cuts it and the
    // closing parenthesis off to get the JSON argument.
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    // Used for storage paths, started-activity checks and the package manager and app-ops shadows.
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private Bridge bridge;
    // The object the web app posts JSON messages to; tests call postMessage on it directly instead
    // of from JavaScript.
    private MessageHandler androidBridge;
    // The storage root as Environment reports it after setUp; most tests build their folders under
    // it.
    private File stockage;
    /** Where importer copies project P1's tiles. */
    private File tuiles;
    // Last callback id handed out; JUnit builds a fresh instance per test, so ids restart at 1 in
    // each test.
    private int seq;

    @Before
    public void setUp() {
        // The list is static, so without this it would still hold the previous test's replies,
        // whose callback ids repeat because seq restarts.
        RecordingWebView.scripts.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // Registers an installed WebView package so code that asks for the current one finds it
        // under Robolectric.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // One shared-storage volume (all-files access asks for it), the root that holds the app's files.
        ShadowEnvironment.addExternalDir("emulated-0");
        // Cutting at "/Android/data" gives the root of the volume holding the app's files; the
        // path must contain that segment, or indexOf returns -1 and substring throws.
        String appFiles = app.getExternalFilesDir(null).getAbsolutePath();
        // Makes the storage root and the app's own files share one volume, which racines then
        // reports as internal memory.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(appFiles.substring(0, appFiles.indexOf("/Android/data"))));
        stockage = Environment.getExternalStorageDirectory();
        // Lies under the app's external files, so under the storage root; that is why importing
        // from the root itself is refused.
        tuiles = new File(appFiles, "ifecollector/P1/tile");

        // setup() takes the activity through create, start, resume and visible, so the bridge and
        // its plugins exist when getBridge is called.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        androidBridge = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    @Test
    public void startRegistersThePluginAndSurvivesTheSettingsRoundTrip() {
        // The plugin must be registered under "IFETuiles", the pluginId post puts in every
        // message.
        assertTrue(bridge.getPlugin("IFETuiles").getInstance() instanceof TuilesPlugin);
        // Leaves with saved state and comes back, as around a trip to a system settings screen,
        // then tears down; the test passes as long as no step throws.
        controller.pause().stop().saveInstanceState(new Bundle()).restart().resume().pause().stop().destroy();
    }

    @Test
    public void racinesListsExistingFoldersAndOtherVolumes() throws Exception {
        // Both folders are created so both entries appear, with the storage root listed last as
        // internal memory.
        new File(stockage, "Documents").mkdirs();
        new File(stockage, "Download").mkdirs();
        assertEquals(List.of("Documents=" + stockage + "/Documents", "T\u00e9l\u00e9chargements=" + stockage + "/Download",
            "M\u00e9moire interne=" + stockage), racines());
        // The app's files now lie on a volume other than the storage root: a card.
        File interne = ShadowEnvironment.addExternalDir("interne");
        // With the root moved to a fresh volume, the expected list is that volume as internal
        // memory and the former root, which still holds the app's files, as the SD card; Documents
        // and Download no longer appear since the new root lacks them.
        ShadowEnvironment.setExternalStorageDirectory(interne.toPath());
        assertEquals(List.of("M\u00e9moire interne=" + interne, "Carte SD=" + stockage), racines());
    }

    @Test
    public void listerGivesSortedVisibleSubfoldersAndTheirZoomLevels() throws Exception {
        File root = arbre();
        JSONObject data = data("lister", new JSObject().put("chemin", root.getAbsolutePath()));
        // arbre's own entry: not a tile set, no levels, and zmax -1 when there are none.
        valeurs("{nom: arbre, estJeuDeTuiles: false, niveauxTuiles: 0, zmax: -1}", data);
        assertEquals(root.getParent(), data.getString("parent"));
        JSONArray dossiers = data.getJSONArray("dossiers");
        // Three of arbre's five entries: a.txt is a file and .cache is hidden, so both are left
        // out.
        assertEquals(3, dossiers.length());
        // The order autre, B, Jeu shows case is ignored; a case-sensitive sort would put B first.
        valeurs("{nom: autre, estJeuDeTuiles: false}", dossiers.getJSONObject(0));
        valeurs("{nom: B}", dossiers.getJSONObject(1));
        // Jeu holds folders 0, 1 and 123, yet niveauxTuiles is 2: only 0 and 1 count as zoom
        // levels.
        valeurs("{nom: Jeu, estJeuDeTuiles: true, niveauxTuiles: 2}", dossiers.getJSONObject(2));
        String jeu = dossiers.getJSONObject(2).getString("chemin");
        // zmax is 1, the highest counted level, not 123.
        valeurs("{estJeuDeTuiles: true, zmax: 1}", data("lister", new JSObject().put("chemin", jeu)));
        // "/" has no parent, so the key comes back as JSON null.
        assertTrue(data("lister", new JSObject().put("chemin", "/")).isNull("parent"));
    }

    @Test
    public void listerAndExaminerRejectAMissingOrAbsentFolder() throws Exception {
        assertEquals("chemin manquant", erreur("lister", new JSObject()));
        String absent = new File(stockage, "absent").getAbsolutePath();
        assertEquals("Dossier introuvable : " + absent, erreur("lister", new JSObject().put("chemin", absent)));
        assertEquals("Dossier introuvable : " + absent, erreur("examiner", new JSObject().put("chemin", absent)));
    }

    @Test
    public void examinerCountsLevelsAndAllFilesBelow() throws Exception {
        String jeu = new File(arbre(), "Jeu").getAbsolutePath();
        // fichiers 4 includes Jeu/123/0/0.png while niveaux 2 and zmax 1 leave folder 123 out:
        // files are counted in every subfolder, levels only in accepted ones.
        valeurs("{estJeuDeTuiles: true, niveaux: 2, zmax: 1, fichiers: 4}", data("examiner", new JSObject().put("chemin", jeu)));
    }

    @Test
    public void withAllFilesAccessGranted() throws Exception {
        // The app op is left at Robolectric's default here, and the test expects access reported
        // as granted.
        valeurs("{accorde: true, necessaire: true}", data("aAccesTousFichiers", new JSObject()));
        valeurs("{accorde: true}", data("demanderAccesTousFichiers", new JSObject()));
        // Access already granted, so no settings screen is opened.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutAllFilesAccessTheSystemScreenIsOpenedAndFoldersAreRefused() throws Exception {
        // Sets the all-files app op to ignored, which the plugin must treat as refused.
        refuserAcces();
        valeurs("{accorde: false}", data("aAccesTousFichiers", new JSObject()));
        valeurs("{accorde: false, ecranOuvert: true}", data("demanderAccesTousFichiers", new JSObject()));
        Intent ecran = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ecran.getAction());
        assertEquals("package:com.selmetro.ifecollector", ecran.getDataString());

        String jeu = new File(arbre(), "Jeu").getAbsolutePath();
        // While access is refused, folder calls fail with PERMISSION_MANQUANTE as the message even
        // though the folder exists.
        assertEquals("PERMISSION_MANQUANTE", erreur("lister", new JSObject().put("chemin", jeu)));
        assertEquals("PERMISSION_MANQUANTE", erreur("examiner", new JSObject().put("chemin", jeu)));
        assertEquals("PERMISSION_MANQUANTE", erreur("importer", new JSObject().put("source", jeu).put("projet", "P1")));
    }

    @Test
    public void demanderFallsBackToTheAppDetailsScreen() throws Exception {
        refuserAcces();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents
        // nothing resolves; only the details intent gets a resolver, so opening the all-files
        // screen fails and the plugin must fall back.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.selmetro.ifecollector"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
        valeurs("{ecranOuvert: true}", data("demanderAccesTousFichiers", new JSObject()));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void chercherTuilesFindsTheFirstSetInTheUsualPlaces() throws Exception {
        valeurs("{trouve: false}", data("chercherTuiles", new JSObject().put("projet", "P1")));
        // Two candidates: a root Tiles folder with one level and the project's
        // Download/ifecollector/P1/tiles; the expected result is the latter, with its two files at
        // level 3.
        fichiers(stockage, "Tiles/4/0/0.png", "Download/ifecollector/P1/tiles/3/0/0.png", "Download/ifecollector/P1/tiles/3/0/1.png");
        JSONObject data = data("chercherTuiles", new JSObject().put("projet", "P1"));
        valeurs("{trouve: true, niveaux: 1, zmax: 3, fichiers: 2}", data);
        assertEquals(new File(stockage, "Download/ifecollector/P1/tiles").getAbsolutePath(), data.getString("chemin"));
    }

    @Test
    public void importerSendsProgressThenCopiesAndSkipsWhatIsAlreadyThere() throws Exception {
        // Each file holds its own relative path, 13 bytes like "Jeu/0/0/0.png", so the three make
        // 39 bytes.
        String jeu = new File(fichiers(stockage, "Jeu/0/0/0.png", "Jeu/1/0/0.png", "Jeu/1/0/1.png"), "Jeu").getAbsolutePath();
        JSObject options = new JSObject().put("source", jeu).put("projet", "P1");
        // Subscribes as the web app does; progress events then arrive as replies under this call's
        // callback id.
        String listener = post("addListener", new JSObject().put("eventName", "progresTuiles"));
        JSONObject data = data("importer", options);
        valeurs("{annule: false, copies: 3, octets: 39, total: 3, fichiers: 3, niveaux: 2, zmax: 1}", data);
        assertEquals(jeu, data.getString("source"));
        assertEquals(tuiles.getAbsolutePath(), data.getString("destination"));
        // 13 bytes, the content of the source Jeu/1/0/1.png copied over.
        assertEquals(13, new File(tuiles, "1/0/1.png").length());

        List<JSONObject> events = replies(listener);
        // The first event reports counting, the second starts copying at faits 0 of 3, and the
        // last reports all three done with the same byte total as the result.
        valeurs("{phase: comptage}", events.get(0).getJSONObject("data"));
        valeurs("{phase: copie, faits: 0, total: 3}", events.get(1).getJSONObject("data"));
        JSONObject dernier = events.get(events.size() - 1).getJSONObject("data");
        valeurs("{faits: 3, total: 3, octets: 39}", dernier);
        assertTrue(dernier.getString("fichier").endsWith(".png"));

        // A second import into the same destination still reports three files but writes 0 bytes,
        // since each is already there.
        valeurs("{copies: 3, octets: 0, fichiers: 3}", data("importer", options));
    }

    @Test
    public void importerAndEtatTuilesRefuseBadSourcesAndProjects() throws Exception {
        String jeu = new File(arbre(), "Jeu").getAbsolutePath();
        // Created so the destination exists when used as a source, giving "nothing to copy"
        // instead of a missing folder.
        tuiles.mkdirs();
        assertEquals("source et projet sont obligatoires", erreur("importer", new JSObject().put("source", jeu)));
        assertEquals("Dossier introuvable : /absent", erreur("importer", new JSObject().put("source", "/absent").put("projet", "P1")));
        assertEquals("Nom de projet invalide : ../x", erreur("importer", new JSObject().put("source", jeu).put("projet", "../x")));
        assertEquals("Nom de projet invalide : ../x", erreur("etatTuiles", new JSObject().put("projet", "../x")));
        assertTrue(erreur("importer", new JSObject().put("source", tuiles.getPath()).put("projet", "P1")).contains("rien \u00e0 copier"));
        // The storage root contains the destination, so copying it would copy into itself.
        assertTrue(erreur("importer", new JSObject().put("source", stockage.getPath()).put("projet", "P1")).contains("tournerait en rond"));
    }

    @Test
    public void annulerStopsARunningImportBetweenFiles() throws Exception {
        // Two named pipes as tiles, held open by the test: the import blocks reading the first one
        // it meets until the test closes them.
        File source = new File(stockage, "Lent/5/0");
        source.mkdirs();
        // Needs a mkfifo command on the host that exits 0; the pipes are made inside source
        // through directory().
        assertEquals(0, new ProcessBuilder("mkfifo", "0.png", "1.png").directory(source).start().waitFor());
        // On Linux, opening a FIFO read-write does not block and keeps a writer attached, so the
        // import's read waits for data instead of seeing end of file.
        RandomAccessFile a = new RandomAccessFile(new File(source, "0.png"), "rw");
        RandomAccessFile b = new RandomAccessFile(new File(source, "1.png"), "rw");
        // Posted without waiting so the import keeps running while the test cancels it; the source
        // is Lent, two levels above the pipes.
        String importer = post("importer", new JSObject().put("source", source.getParentFile().getParent()).put("projet", "P1"));
        File dest = new File(tuiles, "5/0");
        // Polls up to 10 s until the first output file exists in tuiles/5/0, meaning the import is
        // blocked reading a pipe.
        for (long fin = System.currentTimeMillis() + 10_000; !dest.isDirectory() || dest.list().length == 0; Thread.sleep(10)) {
            assertTrue("the import never reached a file", System.currentTimeMillis() < fin);
        }
        assertTrue(call("annuler", new JSObject()).getBoolean("success"));
        // Closing the test's ends gives the blocked read end of file, so the first copy completes
        // and the import can see the cancel before the second pipe.
        a.close();
        b.close();
        // annule with copies 1 of total 2: one file copied before the cancel took effect.
        valeurs("{annule: true, copies: 1, total: 2, fichiers: 1}", await(importer).getJSONObject("data"));
    }

    @Test
    public void etatTuilesDescribesTheProjectTileFolder() throws Exception {
        valeurs("{existe: false, fichiers: 0, niveaux: 0, zmax: -1}", data("etatTuiles", new JSObject().put("projet", "P1")));
        fichiers(tuiles, "2/0/0.png", "7/1/1.png");
        // Levels 2 and 7 give niveaux 2 and zmax 7.
        valeurs("{existe: true, fichiers: 2, niveaux: 2, zmax: 7}", data("etatTuiles", new JSObject().put("projet", "P1")));
    }

    // --- the JS side of Capacitor's bridge, as the web app drives it ---------------------------

    private String post(String method, JSObject options) {
        // Pre-increment makes the first id of each test "1".
        String callbackId = String.valueOf(++seq);
        JSObject msg = new JSObject();
        msg.put("type", "message");
        msg.put("callbackId", callbackId);
        msg.put("pluginId", "IFETuiles");
        msg.put("methodName", method);
        msg.put("options", options);
        // Returns at once; the reply arrives later as a recorded script, collected by await or
        // replies.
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
        // Each round queues a latch on the bridge behind calls already posted, so once it counts
        // down those have run; idling the main looper then runs the pending evaluateJavascript
        // posts. Retries every 20 ms up to 10 s for work that finishes on other threads, such as
        // an import.
        for (long fin = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < fin; Thread.sleep(20)) {
            CountDownLatch done = new CountDownLatch(1);
            bridge.execute(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject r : replies(callbackId)) {
                // Replies marked save belong to kept calls such as listeners; the first other one
                // is the call's answer.
                if (!r.optBoolean("save")) return r;
            }
        }
        throw new AssertionError("no reply for callback " + callbackId + " in " + RecordingWebView.scripts);
    }

    private static List<JSONObject> replies(String callbackId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String s : RecordingWebView.scripts) {
            if (!s.startsWith(FROM_NATIVE)) continue;
            // Assumes each such script is exactly the prefix, one JSON object and a closing
            // parenthesis.
            JSONObject r = new JSONObject(s.substring(FROM_NATIVE.length(), s.length() - 1));
            if (callbackId.equals(r.getString("callbackId"))) out.add(r);
        }
        return out;
    }

    /** Checks each value that expected names against the same key in actual. */
    private static void valeurs(String expected, JSONObject actual) throws Exception {
        // org.json accepts unquoted names and words, so "{phase: comptage}" parses with comptage
        // as a string.
        JSONObject e = new JSONObject(expected);
        for (Iterator<String> k = e.keys(); k.hasNext(); ) {
            String key = k.next();
            // Comparing string forms lets numbers of different types match; a key absent from
            // actual makes get throw and fails the test, and keys not named are not checked.
            assertEquals(key + " in " + actual, e.get(key).toString(), actual.get(key).toString());
        }
    }

    private List<String> racines() throws Exception {
        JSONArray r = data("racines", new JSObject()).getJSONArray("racines");
        List<String> out = new ArrayList<>();
        // Flattens each root to "nom=chemin" so a whole list compares in one assertEquals.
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
                // The content is the path itself in UTF-8, so a file's length equals its path's
                // length.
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
