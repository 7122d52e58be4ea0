/*
 * Checks and downloads an app update, and also serves as a small builder and a once-only key
 * callback. Which role applies depends on what the shared activity field holds: a
 * SparseBooleanArray for add and build, the MainActivity for startUpdate and downloadApk, or a
 * KeyEventTracker for onKeyEventHandled. The downloading flag is the state every path shares: it
 * blocks add after build, rejects a second update while one is pending, and catches a repeated key
 * callback. startUpdate validates the requested version, size and hash, sets the flag, then hands
 * the values to an UpdateTask on a new worker thread.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.SparseBooleanArray;

import ec.occean.occean_tv.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class ApkUpdater {
    public Object activity;
    public boolean downloading;

    /**
     * Returns the signer certificates as a set, so two packages can be compared without regard to
     * order. On API 28 and later it reads the APK content signers from signingInfo; on earlier
     * levels it reads the legacy signatures array. A null source or an empty array gives the
     * shared EmptySignatures instance, one signer gives a singleton, and more than one gives a
     * LinkedHashSet sized through mapCapacity.
     */
    public static Set signaturesOf(PackageInfo packageInfo) {
        Signature[] apkContentsSigners;
        Set signatures = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo != null) {
                apkContentsSigners = signingInfo.getApkContentsSigners();
            } else {
                apkContentsSigners = null;
            }
        } else {
            apkContentsSigners = packageInfo.signatures;
        }
        EmptySignatures emptySignatures = EmptySignatures.INSTANCE;
        if (apkContentsSigners != null) {
            int length = apkContentsSigners.length;
            if (length == 0) {
                signatures = emptySignatures;
            } else if (length == 1) {
                signatures = Collections.singleton(apkContentsSigners[0]);
            } else {
                LinkedHashSet linkedHashSet =
                        new LinkedHashSet(CollectionSizes.mapCapacity(apkContentsSigners.length));
                for (Signature signature : apkContentsSigners) {
                    linkedHashSet.add(signature);
                }
                signatures = linkedHashSet;
            }
        }
        return signatures == null ? emptySignatures : signatures;
    }

    /**
     * Fails the check once build has set downloading, so no key can be added after the set has
     * been produced.
     */
    public final void add(int key) {
        Preconditions.check(!this.downloading);
        ((SparseBooleanArray) this.activity).append(key, true);
    }

    /**
     * Marks the builder as used before wrapping the array, so a second build call fails the same
     * check.
     */
    public final IntSet build() {
        Preconditions.check(!this.downloading);
        this.downloading = true;
        return new IntSet((SparseBooleanArray) this.activity);
    }

    /**
     * Returns the verified APK in cache/actualizacion, or null if that directory can't be created;
     * every later failure throws. The temp file is deleted in finally, so a rejected download
     * never stays in the cache.
     */
    public final File downloadApk(long versionCode, long expectedSize, String expectedSha256, PackageInfo installedInfo)
            throws IOException, NoSuchAlgorithmException {
        Context context = (MainActivity) this.activity;
        File updateDir = new File(context.getCacheDir(), "actualizacion");
        if (!updateDir.isDirectory() && !updateDir.mkdirs()) {
            Logger.error("Check failed.");
            return null;
        }
        File apkFile = new File(updateDir, "Vision-TV.apk");
        File tempFile = File.createTempFile("vision-", ".apk", context.getCacheDir());
        // Package names ending in .tv select the television build; all others select the mobile
        // one.
        String variant = context.getPackageName().endsWith(".tv") ? "television" : "movil";
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://updates.example/descargas/vision-tv-"
                + versionCode + "-" + variant + ".apk").openConnection();
        try {
            // Redirects are not followed, so anything other than a direct 200 response aborts the
            // download.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("Check failed.");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0L;
            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[65536];
                for (int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)) {
                    total += read;
                    // Abort as soon as the download grows past the announced size
                    if (total > expectedSize) {
                        throw new IllegalStateException("Check failed.");
                    }
                    digest.update(buffer, 0, read);
                    outputStream.write(buffer, 0, read);
                }
            }
            // Catches a stream that ended short of the announced size; with the check inside the
            // loop, only exactly expectedSize bytes pass.
            if (total != expectedSize) {
                throw new IllegalStateException("Check failed.");
            }
            // Two lowercase hex digits per byte give 64 characters, the same form startUpdate
            // requires of expectedSha256.
            StringBuilder hex = new StringBuilder();
            for (byte value : digest.digest()) {
                hex.append(String.format("%02x", value));
            }
            if (!hex.toString().equals(expectedSha256)) {
                throw new IllegalStateException("Check failed.");
            }
            PackageManager packageManager = context.getPackageManager();
            int sdk = Build.VERSION.SDK_INT;
            // Uses the flag that matches the way signaturesOf reads signers on this API level.
            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(tempFile.getPath(),
                    sdk >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            if (archiveInfo == null) {
                throw new IllegalStateException("Required value was null.");
            }
            // The archive must be this same app at exactly the requested version code.
            if (!Preconditions.areEqual(archiveInfo.packageName, context.getPackageName())
                    || (sdk >= Build.VERSION_CODES.P ? archiveInfo.getLongVersionCode() : archiveInfo.versionCode) != versionCode) {
                throw new IllegalStateException("Check failed.");
            }
            // The downloaded APK must be signed by the same certificates as the installed app
            if (signaturesOf(archiveInfo).isEmpty() || !signaturesOf(archiveInfo).equals(signaturesOf(installedInfo))) {
                throw new IllegalStateException("Check failed.");
            }
            // The rename comes only after all checks, so an unverified download never reaches
            // apkFile.
            if (!tempFile.renameTo(apkFile)) {
                throw new IllegalStateException("Check failed.");
            }
        } finally {
            connection.disconnect();
            tempFile.delete();
        }
        return apkFile;
    }

    /**
     * Counts down the replies for the tracked key event. When the last reply arrives and no reply
     * reported true, the owner receives the event as unhandled. For example, with unrepliedCount
     * at 2 and two replies of false, the count falls to 1 and then to 0 with handledAny false,
     * which calls onUnhandled. The flag lets each instance reply only once.
     */
    public final void onKeyEventHandled(boolean handled) {
        if (!this.downloading) {
            this.downloading = true;
            KeyEventTracker keyEventTracker = (KeyEventTracker) this.activity;
            int remaining = keyEventTracker.unrepliedCount - 1;
            keyEventTracker.unrepliedCount = remaining;
            boolean handledAny = keyEventTracker.eventHandled | handled;
            keyEventTracker.eventHandled = handledAny;
            if (remaining == 0) {
                if (!handledAny) {
                    keyEventTracker.owner.onUnhandled(keyEventTracker.event);
                }
            }
        } else {
            Logger.error("The onKeyEventHandledCallback should be called exactly once.");
        }
    }

    /**
     * Reports rejections through resultCallback instead of throwing; only the lookup of its own
     * package can throw NameNotFoundException.
     */
    public final void startUpdate(JsonArgs jsonArgs, ResultCallback resultCallback)
            throws PackageManager.NameNotFoundException {
        Context context = (MainActivity) this.activity;
        if (this.downloading) {
            resultCallback.error("ocupado", "La descarga ya est\u00e1 en curso.", null);
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
            resultCallback.error("permiso", "Android requiere autorizar la instalaci\u00f3n desde Vision TV.", null);
            return;
        } else {
            Number code = (Number) jsonArgs.argument("codigo");
            // A missing argument defaults to 0 or an empty string, and the range and pattern
            // checks below reject those values.
            long versionCode = code != null ? code.longValue() : 0;
            Number bytes = (Number) jsonArgs.argument("bytes");
            long size = bytes != null ? bytes.longValue() : 0;
            String sha256 = (String) jsonArgs.argument("sha256");
            if (sha256 == null) {
                sha256 = "";
            }
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            long longVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            // Accepts only a strictly newer version below 2^31, a size from 1 to 268435456 bytes
            // (256 MiB), and a SHA-256 written as 64 lowercase hex characters. For example, with
            // 41 installed, codigo 42 passes and 41 fails.
            if (longVersionCode + 1 <= versionCode && versionCode < 2147483648L && 1 <= size && size < 268435457 && Pattern.compile("[0-9a-f]{64}").matcher(sha256).matches()) {
                // The flag is set before the thread starts, so a call that arrives meanwhile gets
                // the busy error.
                this.downloading = true;
                Thread thread = new WorkerThread(new UpdateTask(this, versionCode, size, sha256, packageInfo, resultCallback));
                thread.setName("vision-tv-actualizacion");
                thread.start();
                return;
            }
            resultCallback.error("version", "Los datos de la actualizaci\u00f3n no son v\u00e1lidos.", null);
        }
    }

    /**
     * Builder form: activity holds the SparseBooleanArray that add fills and build wraps.
     */
    public ApkUpdater() {
        this.activity = new SparseBooleanArray();
    }

    /**
     * Leaves activity null and the flag false, so activity must be assigned before any method that
     * casts it.
     */
    public ApkUpdater(int i) {
    }

    /**
     * Copies the flag; the source's activity must hold a Long here, or the cast throws
     * ClassCastException.
     */
    public ApkUpdater(ApkUpdater apkUpdater) {
        this.downloading = apkUpdater.downloading;
        this.activity = (Long) apkUpdater.activity;
    }
}
