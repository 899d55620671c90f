package files;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.bridge.TaskHandler;
import app.obvaro.android.web.MainActivity;

/**
 * The page's file chooser: ChromeClient stores the pending callback and the camera photo's URI and
 * starts the chooser with launcher; TaskHandler kind 1 answers the callback with the result.
 */
public final class FileChooserState {
    public final MainActivity activity;
    public final ActivityResultLauncher<Intent> launcher;
    public ValueCallback<Uri[]> callback;
    public Uri photoUri;

    /** Must run before the activity is started (registerForActivityResult). */
    public FileChooserState(MainActivity activity) {
        this.activity = activity;
        this.launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new TaskHandler(1, this));
    }
}
