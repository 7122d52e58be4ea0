/*
 * Carries one update request from ApkUpdater onto a worker thread. run downloads and checks the
 * APK through updater.downloadApk, then posts exactly one answer to the callback on the main
 * thread. updater.activity must be a MainActivity; otherwise the cast fails on the worker thread
 * and no answer is sent.
 */
package unnamed;

import android.content.pm.PackageInfo;

import ec.occean.occean_tv.MainActivity;

import java.io.File;

/** Downloads on the worker thread, then answers on the main thread and frees the updater. */
public final class UpdateTask implements Runnable {
    private final ApkUpdater updater;
    private final long versionCode;
    private final long expectedSize;
    private final String expectedSha256;
    private final PackageInfo installedInfo;
    private final ResultCallback callback;

    public UpdateTask(ApkUpdater updater, long versionCode, long expectedSize, String expectedSha256,
                      PackageInfo installedInfo, ResultCallback callback) {
        this.updater = updater;
        this.versionCode = versionCode;
        this.expectedSize = expectedSize;
        this.expectedSha256 = expectedSha256;
        this.installedInfo = installedInfo;
        this.callback = callback;
    }

    @Override
    public void run() {
        File apkFile = null;
        String failure = null;
        try {
            // Any exception from the download or its checks becomes a null file plus the
            // exception's message, so a failed download still reaches the callback.
            apkFile = this.updater.downloadApk(this.versionCode, this.expectedSize, this.expectedSha256,
                    this.installedInfo);
        } catch (Exception e) {
            failure = e.getMessage();
        }
        // These are effectively final copies for the lambda, because apkFile and failure are
        // reassigned above.
        File result = apkFile;
        String details = failure;
        ((MainActivity) this.updater.activity).runOnUiThread(() -> {
            // The flag is cleared before the callback runs, so an update started from the callback
            // is not refused as already in progress.
            this.updater.downloading = false;
            if (result != null) {
                this.callback.success(result.getPath());
            } else {
                // A null file returned without an exception also lands here, with null details.
                this.callback.error("descarga", "No se pudo descargar la actualizaci\u00f3n.", details);
            }
        });
    }
}
