/*
 * Runs MainActivity end to end under Robolectric against a local HTTPS process that serves
 * src/test/data, checking which toast each request produces and what lands in the cache folder.
 * The server starts once per class and must print its ready line before any test runs. launch sets
 * the install permission and then creates the activity, whose onCreate starts the update. download
 * also gives the app a signer, then waits for the worker thread and the main looper so that the
 * answer has been shown.
 */
package ec.occean.occean_tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.shadows.ShadowToast.shownToastCount;

import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ApkUpdater;
import unnamed.JsonArgs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

/** The start: update requests to MainActivity, served by stubs/UpdateServer.java from src/test/data. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Merging stderr into stdout makes a server that fails to start print its error as the
        // first line; the check below then fails with that text, or with null if the process exits
        // silently.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
                "src/test/data").redirectErrorStream(true).start();
        assertEquals("listo", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static MainActivity launch(String request, boolean mayInstall) {
        // Set before the activity is built, so onCreate already sees this permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("actualizacion", request))
                .setup().get();
    }

    @Test
    public void refusalsBeforeDownload() throws Exception {
        // Version 2 with a made-up hash; without install permission it is refused before any
        // download.
        String update = "{\"codigo\": 2, \"bytes\": 100, \"sha256\": \"" + "ab".repeat(32) + "\"}";
        launch(update, false);
        assertEquals("Android requiere autorizar la instalaci\u00f3n desde Vision TV.", getTextOfLatestToast());

        ApkUpdater updater = new ApkUpdater(0);
        updater.activity = launch(null, true);
        // With downloading already true, even an empty request is refused as in progress, so this
        // check comes before the request's fields are read.
        updater.downloading = true;
        updater.startUpdate(new JsonArgs(new JSONObject()), (MainActivity) updater.activity);
        assertEquals("La descarga ya est\u00e1 en curso.", getTextOfLatestToast());

        // Version 1 is the installed one.
        launch(update.replace('2', '1'), true);
        // replace turns only codigo into 1, because 100 and the ab hash contain no 2; a version
        // equal to the installed one is reported as invalid data.
        assertEquals("Los datos de la actualizaci\u00f3n no son v\u00e1lidos.", getTextOfLatestToast());
    }

    /** Gives the installed app the test key's signer, as a device would, and waits for the answer. */
    private static File download(int versionCode, byte[] apk, String sha256) throws Exception {
        Signature signer = new Signature(Files.readAllBytes(Path.of("src/test/data/clave-prueba.der")));
        // Giving the installed app the test key as its signer is what lets an APK signed by that
        // key pass the signer comparison.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("ec.occean.occean_tv").signingInfo =
                new SigningInfo(2, List.of(signer), null, List.of(signer));
        MainActivity activity = launch(new JSONObject().put("codigo", versionCode).put("bytes", apk.length)
                .put("sha256", sha256).toString(), true);
        // Each worker thread is found by name; one that has already ended is absent from the map,
        // and join otherwise blocks until the download ends.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("vision-tv-actualizacion")) {
                thread.join();
            }
        }
        // Runs the runOnUiThread answer that the worker posted, which shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        // Success or not, the cache holds exactly the actualizacion folder, so a download leaves
        // nothing else behind.
        assertEquals(List.of("actualizacion"), List.of(activity.getCacheDir().list()));
        // The path the success toast must show; after a failure, the folder exists but this file
        // does not.
        return new File(activity.getCacheDir(), "actualizacion/Vision-TV.apk");
    }

    private static byte[] served(int versionCode) throws Exception {
        // Reads the APK from the folder the server serves, so the test knows its exact bytes and
        // size.
        return Files.readAllBytes(Path.of("src/test/data/descargas/vision-tv-" + versionCode + "-movil.apk"));
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Lowercase hex from HexFormat.of(), 64 characters for a 32-byte digest.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @Test
    public void checkedUpdateIsSaved() throws Exception {
        byte[] apk = served(2);
        File saved = download(2, apk, sha256(apk));
        // success toasts String.valueOf of the result, which UpdateTask sets to the saved file's
        // path.
        assertEquals(saved.getPath(), getTextOfLatestToast());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void wrongHashOrSignerSavesNothing() throws Exception {
        // The digest of zero bytes cannot match the served APK, so nothing is saved.
        assertFalse(download(2, served(2), sha256(new byte[0])).exists());
        assertEquals("No se pudo descargar la actualizaci\u00f3n.", getTextOfLatestToast());
        byte[] otherSigner = served(3);
        // The hash is correct here, so this refusal comes from a check on the APK itself rather
        // than from the hash.
        assertFalse(download(3, otherSigner, sha256(otherSigner)).exists());
        // Exactly one error toast per failed download; any extra toast would break this count.
        assertEquals(2, shownToastCount());
    }
}
