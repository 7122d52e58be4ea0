/*
 * Starts an APK update from the JSON request passed with the launching intent, and reports the
 * outcome as toasts. onCreate hands the parsed request to ApkUpdater.startUpdate, with this
 * activity as the ResultCallback. The answer later arrives on the main thread through success or
 * error. With no request, the activity starts and does nothing further.
 */
package ec.occean.occean_tv;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApkUpdater;
import unnamed.JsonArgs;
import unnamed.ResultCallback;

/** Takes an update request as JSON in the "actualizacion" extra: {"codigo", "bytes", "sha256"}. */
public class MainActivity extends Activity implements ResultCallback {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String request = getIntent().getStringExtra("actualizacion");
        if (request == null) {
            return;
        }
        ApkUpdater updater = new ApkUpdater(0);
        // Must be set before startUpdate, because UpdateTask casts this field to MainActivity to
        // post its answer on the main thread.
        updater.activity = this;
        try {
            updater.startUpdate(new JsonArgs(new JSONObject(request)), this);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            // A request that is not valid JSON makes onCreate throw, so the activity fails to
            // start instead of showing a toast.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void success(Object result) {
        // After a download the result is the saved APK's path, so the toast shows that path.
        Toast.makeText(this, String.valueOf(result), Toast.LENGTH_LONG).show();
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        // Only the message is shown; the code and the details, such as a download exception's
        // message, are dropped.
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /** A key event that no responder handled goes to the activity's own key handling. */
    public void onUnhandled(KeyEvent event) {
        // Calling super bypasses any dispatchKeyEvent override in this class, so Activity's
        // default handling processes the event, ending in onKeyDown for a key down.
        super.dispatchKeyEvent(event);
    }
}
