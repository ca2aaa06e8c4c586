/*
 * Lets the web layer browse device storage, recognise tile sets laid out as numbered zoom folders,
 * and copy one into a per-project folder under the app's external files directory. The browsing
 * calls (racines, lister, examiner, chercherTuiles, etatTuiles) answer with JSON built from small
 * recursive counters over the file tree. importer validates its paths, then copies on a background
 * thread, sending "progresTuiles" events and resolving the call when done. annuler sets a volatile
 * flag that the copy polls. On Android 11 and later, lister, examiner and importer reject with
 * "PERMISSION_MANQUANTE" until all-files access is granted, which demanderAccesTousFichiers
 * requests by opening system settings.
 */
package com.selmetro.ifecollector;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Import des fonds de tuiles (jeux en arborescence {@code z/x/y}).
 *
 * <p>L'accès hors du dossier de l'application passe par l'accès
 * « Tous les fichiers ».
 */
@CapacitorPlugin(name = "IFETuiles")
public class TuilesPlugin extends Plugin {

    /** Nom de dossier de niveau de zoom : un ou deux chiffres. */
    private boolean estNiveau(String nom) {
        // The regex must match the whole name, so "0" to "99" pass, including "07", while "100",
        // "z3" and "" fail; null is refused before matching.
        return nom != null && nom.matches("\\d{1,2}");
    }

    /** Un jeu de tuiles a au moins un sous-dossier dont le nom ressemble à un niveau de zoom. */
    private boolean estJeuDeTuiles(File dossier) {
        if (dossier == null || !dossier.isDirectory()) return false;
        File[] enfants = dossier.listFiles();
        // listFiles returns null for an unreadable path or an I/O error, which counts here as not
        // a tile set rather than an exception.
        if (enfants == null) return false;
        for (File f : enfants) {
            // Only directories count, and the scan stops at the first zoom-like one.
            if (f.isDirectory() && estNiveau(f.getName())) return true;
        }
        return false;
    }

    /** Combien de niveaux de zoom (sous-dossiers z) ce dossier expose. */
    private int niveaux(File dossier) {
        // A null or unlistable folder gives 0, which callers read as "not a tile set".
        File[] enfants = dossier == null ? null : dossier.listFiles();
        if (enfants == null) return 0;
        int n = 0;
        for (File f : enfants) {
            // Immediate children only: children 0, 1, 12, readme.txt and .cache give 3.
            if (f.isDirectory() && estNiveau(f.getName())) n++;
        }
        return n;
    }

    /** Le zoom le plus grand du jeu (-1 si aucun). */
    private int zoomMax(File dossier) {
        File[] enfants = dossier == null ? null : dossier.listFiles();
        if (enfants == null) return -1;
        int max = -1;
        for (File f : enfants) {
            if (f.isDirectory() && estNiveau(f.getName())) {
                // parseInt cannot fail here because estNiveau guarantees one or two digits;
                // children 3, 07 and 12 give 12, and no zoom folder leaves -1.
                max = Math.max(max, Integer.parseInt(f.getName()));
            }
        }
        return max;
    }

    /** Nombre total de fichiers sous le dossier (parcours récursif). */
    private int compter(File dossier) {
        File[] enfants = dossier == null ? null : dossier.listFiles();
        if (enfants == null) return 0;
        int n = 0;
        for (File f : enfants) {
            // Directories are not counted themselves, only the files below them at any depth:
            // 0/0/0.png, 1/0/0.png and 1/1/0.png give 3.
            n += f.isDirectory() ? compter(f) : 1;
        }
        return n;
    }

    // ---------------------------------------------------------------------
    //  Accès à l'arborescence
    // ---------------------------------------------------------------------

    /**
     * Les points d'entrée de l'appareil : Documents, téléchargements,
     * mémoire interne, et la carte SD si une est montée.
     */
    @PluginMethod
    public void racines(PluginCall call) throws Exception {
        // Primary shared storage; the candidate folders below are resolved against it.
        File stockage = Environment.getExternalStorageDirectory();
        JSArray racines = new JSArray();

        // Each pair is {folder relative to storage, label shown}; an empty folder means the
        // storage root itself. Entries appear in this order, each only if it exists as a
        // directory.
        String[][] candidates = {
            { "Documents", "Documents" },
            { "Download", "T\u00e9l\u00e9chargements" },
            { "", "M\u00e9moire interne" }
        };
        for (String[] c : candidates) {
            File f = c[0].isEmpty() ? stockage : new File(stockage, c[0]);
            if (f.isDirectory()) {
                JSObject o = new JSObject();
                o.put("nom", c[1]);
                o.put("chemin", f.getAbsolutePath());
                racines.put(o);
            }
        }

        // Les stockages externes autres que le stockage principal : la carte SD.
        File[] externes = getContext().getExternalFilesDirs(null);
        // getExternalFilesDirs gives one app-specific folder per volume, and entries can be null.
        // Cutting each path at "/Android/data" yields the volume root; the equals test drops the
        // primary storage already listed.
        if (externes != null) {
            for (File f : externes) {
                if (f == null) continue;
                String p = f.getAbsolutePath();
                int i = p.indexOf("/Android/data");
                // i <= 0 skips paths without the marker and paths starting with it, which would
                // give an empty root.
                if (i <= 0) continue;
                File sd = new File(p.substring(0, i));
                if (sd.isDirectory() && !sd.equals(stockage)) {
                    JSObject o = new JSObject();
                    o.put("nom", "Carte SD");
                    o.put("chemin", sd.getAbsolutePath());
                    racines.put(o);
                }
            }
        }

        JSObject res = new JSObject();
        res.put("racines", racines);
        call.resolve(res);
    }

    /** Un niveau de l'arborescence : sous-dossiers + ce qui distingue un jeu de tuiles. */
    @PluginMethod
    public void lister(PluginCall call) throws Exception {
        String chemin = call.getString("chemin", "");
        // An absent or empty path is refused before any file system access.
        if (chemin == null || chemin.isEmpty()) {
            call.reject("chemin manquant");
            return;
        }

        File dossier = new File(chemin);
        if (!dossier.isDirectory()) {
            call.reject("Dossier introuvable : " + chemin);
            return;
        }

        // Sans l'accès « Tous les fichiers », pas de listage.
        if (!estGestionnaireDeStockage()) {
            // A fixed token, the same one examiner and importer use, so the caller can test for
            // it.
            call.reject("PERMISSION_MANQUANTE");
            return;
        }

        File[] contenu = dossier.listFiles();
        JSArray dossiers = new JSArray();
        if (contenu != null) {
            // Case-insensitive order: "b", "A", "C" come out as A, b, C.
            Arrays.sort(contenu, new Comparator<File>() {
                public int compare(File a, File b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File f : contenu) {
                // Only visible subdirectories are returned; plain files and names starting with a
                // dot are dropped.
                if (!f.isDirectory() || f.getName().startsWith(".")) continue;
                JSObject o = new JSObject();
                o.put("nom", f.getName());
                o.put("chemin", f.getAbsolutePath());
                // niveaux lists each subfolder once more, so a listing costs one extra directory
                // read per subfolder.
                int nv = niveaux(f);
                o.put("niveauxTuiles", nv);
                o.put("estJeuDeTuiles", nv > 0);
                dossiers.put(o);
            }
        }

        File parent = dossier.getParentFile();
        JSObject res = new JSObject();
        res.put("chemin", dossier.getAbsolutePath());
        res.put("nom", dossier.getName());
        // null means there is no parent to move up to: at the root, or when the parent cannot be
        // read.
        res.put("parent", (parent != null && parent.canRead())
            ? parent.getAbsolutePath() : null);
        res.put("dossiers", dossiers);
        // Both values come from niveaux, each call listing the folder again.
        res.put("estJeuDeTuiles", niveaux(dossier) > 0);
        res.put("niveauxTuiles", niveaux(dossier));
        res.put("zmax", zoomMax(dossier));
        call.resolve(res);
    }

    /** État d'un jeu de tuiles : aperçu affiché avant de lancer la copie. */
    @PluginMethod
    public void examiner(PluginCall call) throws Exception {
        String chemin = call.getString("chemin", "");
        File dossier = new File(chemin == null ? "" : chemin);

        if (!estGestionnaireDeStockage()) {
            call.reject("PERMISSION_MANQUANTE");
            return;
        }
        if (!dossier.isDirectory()) {
            call.reject("Dossier introuvable : " + chemin);
            return;
        }

        JSObject res = new JSObject();
        res.put("chemin", dossier.getAbsolutePath());
        // estJeuDeTuiles stops at the first zoom folder, while compter walks the whole tree, so
        // its cost grows with the number of tiles.
        res.put("estJeuDeTuiles", estJeuDeTuiles(dossier));
        res.put("niveaux", niveaux(dossier));
        res.put("zmax", zoomMax(dossier));
        res.put("fichiers", compter(dossier));
        call.resolve(res);
    }

    /** L'accès « Tous les fichiers » est-il accordé à cette application ? */
    private boolean estGestionnaireDeStockage() {
        // The all-files permission exists only from API 30 (R); earlier versions report it as
        // granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? Environment.isExternalStorageManager()
            : true;  // avant Android 11, pas d'accès spécial à vérifier
    }

    /**
     * Reports the grant and whether it applies: before Android 11, accorde is true and necessaire
     * false.
     */
    @PluginMethod
    public void aAccesTousFichiers(PluginCall call) {
        JSObject res = new JSObject();
        res.put("accorde", estGestionnaireDeStockage());
        res.put("necessaire", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
        call.resolve(res);
    }

    /**
     * Ouvre l'écran des réglages système où cette permission s'accorde,
     * ou à défaut l'écran de détails de l'application.
     */
    @PluginMethod
    public void demanderAccesTousFichiers(PluginCall call) {
        // Already granted: resolve at once without opening any screen.
        if (estGestionnaireDeStockage()) {
            JSObject res = new JSObject();
            res.put("accorde", true);
            call.resolve(res);
            return;
        }

        // ouvrirReglages returns false when starting the activity throws, for example when nothing
        // handles the action; the app details screen is then tried.
        boolean ouvert = ouvrirReglages(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        // À défaut, l'écran de détails de l'application.
        if (!ouvert) {
            ouvert = ouvrirReglages(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        }
        if (!ouvert) {
            call.reject("Impossible d'ouvrir les r\u00e9glages de l'application.");
            return;
        }

        // Resolving here only means a settings screen was shown; the grant is unknown, so the
        // caller must query aAccesTousFichiers again afterwards.
        JSObject res = new JSObject();
        res.put("accorde", false);
        res.put("ecranOuvert", true);
        call.resolve(res);
    }

    private boolean ouvrirReglages(String action) {
        try {
            // The "package:" URI points the settings screen at this app's own entry.
            Intent i = new Intent(action,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            return true;
        } catch (Exception e) {
            // Any exception from building or starting the intent becomes false.
            return false;
        }
    }

    /** Cherche un jeu de tuiles aux emplacements habituels de l'appareil. */
    @PluginMethod
    public void chercherTuiles(PluginCall call) throws Exception {
        // Candidates join four parts (parent, app folder, project then none, subfolder), skipping
        // empty ones so no double slash appears.
        String projet = call.getString("projet", "");
        File stockage = Environment.getExternalStorageDirectory();

        // Emplacements testés, dans l'ordre ; le premier jeu trouvé l'emporte.
        String[] parents = { "Documents", "Download", "Downloads", "" };
        String[] dossiersApp = { "Ifecollector", "ifecollector", "IFECollector", "" };
        String[] sousDossiers = { "tile", "tiles", "Tile", "Tiles", "" };

        // Parent varies slowest and subfolder fastest: Documents/Ifecollector/<projet>/tile is
        // tried first, then …/tiles. With an empty projet both project values give the same path.
        for (String parent : parents) {
            for (String app : dossiersApp) {
                for (String projetEssai : new String[] { projet, "" }) {
                    for (String sousDossier : sousDossiers) {
                        StringBuilder rel = new StringBuilder();
                        for (String part : new String[] { parent, app, projetEssai, sousDossier }) {
                            if (part == null || part.isEmpty()) continue;
                            if (rel.length() > 0) rel.append('/');
                            rel.append(part);
                        }
                        // All four parts empty would mean the storage root itself, which is not
                        // tested.
                        if (rel.length() == 0) continue;
                        File candidat = new File(stockage, rel.toString());
                        if (estJeuDeTuiles(candidat)) {
                            JSObject res = new JSObject();
                            res.put("trouve", true);
                            res.put("chemin", candidat.getAbsolutePath());
                            res.put("niveaux", niveaux(candidat));
                            res.put("zmax", zoomMax(candidat));
                            // Without all-files access the file count is reported as 0, not
                            // counted.
                            res.put("fichiers", estGestionnaireDeStockage() ? compter(candidat) : 0);
                            call.resolve(res);
                            return;
                        }
                    }
                }
            }
        }

        // Nothing found still resolves, with trouve false, rather than rejecting.
        JSObject res = new JSObject();
        res.put("trouve", false);
        call.resolve(res);
    }

    // ---------------------------------------------------------------------
    //  Copie progressive vers le projet
    // ---------------------------------------------------------------------

    @PluginMethod
    public void annuler(PluginCall call) {
        // Only sets the flag; the running copy sees it between files, so the file in progress is
        // finished and importer resolves with annule true.
        annule = true;
        call.resolve();
    }

    /** Copie le jeu de tuiles dans le dossier du projet, en tâche de fond. */
    @PluginMethod
    public void importer(PluginCall call) {
        String source = call.getString("source", "");
        String projet = call.getString("projet", "");
        // Both parameters are required; projet is later joined into a path, so it is validated
        // below.
        if (source == null || source.isEmpty() || projet == null || projet.isEmpty()) {
            call.reject("source et projet sont obligatoires");
            return;
        }

        if (!estGestionnaireDeStockage()) {
            call.reject("PERMISSION_MANQUANTE");
            return;
        }

        File src = new File(source);
        if (!src.isDirectory()) {
            call.reject("Dossier introuvable : " + source);
            return;
        }

        // Reset before starting, so a cancel from an earlier import does not stop this one; an
        // annuler arriving before this line has no effect.
        annule = false;

        // Fixed layout <app external files>/ifecollector/<projet>/tile built from raw input.
        File dest = new File(getContext().getExternalFilesDir(null),
            "ifecollector/" + projet + "/tile");

        // La source ne doit être ni le dossier de destination, ni un dossier
        // qui le contient (copie circulaire).
        try {
            // Canonical resolution catches "..": projet "../x" ends at …/files/x/tile, outside
            // ifecollector, and is rejected, while "a/../b" ends in ifecollector/b/tile and
            // passes.
            if (!dansDossierApp(dest)) {
                call.reject("Nom de projet invalide : " + projet);
                return;
            }
            String s = src.getCanonicalPath();
            String d = dest.getCanonicalPath();
            if (s.equals(d)) {
                call.reject("Ce dossier est d\u00e9j\u00e0 celui de l'application : il n'y a rien \u00e0 copier.");
                return;
            }
            // The appended separator keeps /a/tiles from matching /a/tiles2. Choosing the app's
            // files folder itself is rejected because the copy would recurse into its own output.
            if (d.startsWith(s + File.separator)) {
                call.reject("Ce dossier contient le dossier de destination : la copie tournerait en rond. Choisissez directement le dossier des tuiles.");
                return;
            }
        } catch (IOException e) {
            call.reject("Chemin illisible : " + e.getMessage());
            return;
        }

        // The copy runs off the plugin's thread; the call is resolved or rejected from this thread
        // at the end.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // exists is tested first because mkdirs returns false for a folder that is
                    // already there.
                    if (!dest.exists() && !dest.mkdirs()) {
                        call.reject("Impossible de cr\u00e9er " + dest.getAbsolutePath());
                        return;
                    }

                    // On annonce la phase de comptage avant de parcourir la source.
                    JSObject phase = new JSObject();
                    phase.put("phase", "comptage");
                    notifyListeners("progresTuiles", phase);
                    // The source is counted before copying so progress events can report faits out
                    // of total.
                    int total = compter(src);

                    JSObject go = new JSObject();
                    go.put("phase", "copie");
                    go.put("faits", 0);
                    go.put("total", total);
                    go.put("octets", 0);
                    notifyListeners("progresTuiles", go);

                    // copiés, octets, instant du dernier signalement
                    long[] compteurs = new long[] { 0, 0, System.currentTimeMillis() };
                    copier(src, dest, compteurs, total);

                    JSObject res = new JSObject();
                    // With annule true the copy is partial; fichiers recounts the destination,
                    // including files present before this import.
                    res.put("annule", annule);
                    res.put("copies", compteurs[0]);
                    res.put("octets", compteurs[1]);
                    res.put("total", total);
                    res.put("fichiers", compter(dest));
                    res.put("niveaux", niveaux(dest));
                    res.put("zmax", zoomMax(dest));
                    res.put("source", src.getAbsolutePath());
                    res.put("destination", dest.getAbsolutePath());
                    call.resolve(res);
                } catch (Exception e) {
                    // Failures thrown by copier, such as a folder that cannot be created, end
                    // here.
                    call.reject("\u00c9chec de la copie : " + e.getMessage());
                }
            }
        }, "import-tuiles").start();
    }

    /** Le dossier de tuiles d'un projet reste sous le dossier « ifecollector » de l'application. */
    private boolean dansDossierApp(File dest) throws IOException {
        String base = new File(getContext().getExternalFilesDir(null), "ifecollector").getCanonicalPath();
        // The trailing separator requires dest strictly inside ifecollector, so a sibling such as
        // ifecollector2/… fails.
        return dest.getCanonicalPath().startsWith(base + File.separator);
    }

    /** Un fichier copié : on ne pousse au plus qu'une dizaine de messages par seconde. */
    private void signaler(long[] compteurs, int total, String nom) {
        long maintenant = System.currentTimeMillis();
        // Skips events less than 100 ms apart unless the done count has reached total, so the last
        // file is always reported: with total 500, file 500 is sent even 20 ms after the previous
        // event.
        if (maintenant - compteurs[2] < 100 && compteurs[0] < total) return;
        compteurs[2] = maintenant;

        JSObject ev = new JSObject();
        ev.put("faits", compteurs[0]);
        ev.put("total", total);
        ev.put("octets", compteurs[1]);
        ev.put("fichier", nom);
        notifyListeners("progresTuiles", ev);
    }

    /**
     * Written by annuler on the plugin thread and read by the copy thread, hence volatile.
     */
    private volatile boolean annule;

    private void copier(File source, File cible, long[] compteurs, int total) throws IOException {
        // Tested on entry and before each child, so cancelling stops within one file.
        if (annule) return;

        if (source.isDirectory()) {
            if (!cible.exists() && !cible.mkdirs()) {
                throw new IOException("mkdir " + cible.getAbsolutePath());
            }
            File[] contenu = source.listFiles();
            if (contenu != null) {
                for (File f : contenu) {
                    if (annule) return;
                    copier(f, new File(cible, f.getName()), compteurs, total);
                }
            }
            return;
        }

        // Déjà là avec la même taille : on ne recopie pas.
        if (cible.exists() && cible.length() == source.length()) {
            compteurs[0]++;
            signaler(compteurs, total, cible.getName());
            return;
        }

        InputStream entree = null;
        OutputStream sortie = null;
        try {
            entree = new FileInputStream(source);
            // FileOutputStream truncates an existing target before writing.
            sortie = new FileOutputStream(cible);
            byte[] tampon = new byte[65536];
            int lu;
            // read returns -1 at end of stream, ending the loop.
            while ((lu = entree.read(tampon)) > 0) {
                sortie.write(tampon, 0, lu);
                compteurs[1] += lu;
            }
            // Counted only after a full write; an exception leaves the count unchanged and reaches
            // importer.
            compteurs[0]++;
            signaler(compteurs, total, cible.getName());
        } finally {
            // Each close has its own try, so a failure closing the input still lets the output
            // close.
            if (entree != null) try { entree.close(); } catch (IOException ignore) {}
            if (sortie != null) try { sortie.close(); } catch (IOException ignore) {}
        }
    }

    /** Où va la copie, et ce qui s'y trouve déjà (pour ne pas tout recommencer). */
    @PluginMethod
    public void etatTuiles(PluginCall call) {
        // No permission check: the destination lies in the app's own external files folder.
        String projet = call.getString("projet", "");
        File dest = new File(getContext().getExternalFilesDir(null),
            "ifecollector/" + projet + "/tile");

        try {
            // Same containment rule as importer, so a ".." project name is refused here too.
            if (!dansDossierApp(dest)) {
                call.reject("Nom de projet invalide : " + projet);
                return;
            }
        } catch (IOException e) {
            call.reject("Chemin illisible : " + e.getMessage());
            return;
        }

        JSObject res = new JSObject();
        res.put("chemin", dest.getAbsolutePath());
        res.put("existe", dest.isDirectory());
        res.put("fichiers", dest.isDirectory() ? compter(dest) : 0);
        res.put("niveaux", dest.isDirectory() ? niveaux(dest) : 0);
        // -1 matches zoomMax's value for a folder without zoom levels.
        res.put("zmax", dest.isDirectory() ? zoomMax(dest) : -1);
        call.resolve(res);
    }
}
