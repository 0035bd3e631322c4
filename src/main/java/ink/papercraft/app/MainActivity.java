/*
 * Bridges a GameActivity that runs a native library to Android services: picking, opening and
 * saving documents, clipboard, printing, display refresh rate, window insets, stylus input and the
 * on-screen keyboard. Native code calls the public methods, and results go back through the native
 * callbacks, which are sent only once rustReady is set, apart from the back press. Several fields
 * pass work between steps: pendingOpenUri holds an intent Uri until onRustBridgeReady,
 * allowedExtensions holds the picker's filter until openFileAsync takes it, and
 * pendingDocumentBytes holds save data until writeBytesToUri consumes it. Content is read on the
 * single ioExecutor thread, with a size cap and, for files marked untrusted, a header check.
 * Picker and dialog launches are posted to the UI thread. onDestroy sets destroyed, so late
 * background work and callbacks are dropped.
 */
package ink.papercraft.app;

import util.ResourceUtils;

import task.ActivityArgTask;

import app.compat.ActivityTask;
import app.compat.BackCallbackHolder;
import app.compat.BackCompat;
import app.compat.DispatchTask;
import app.compat.ImeStateUpdater;
import app.compat.InputDeviceWatcher;
import app.compat.InsetsCompat;
import app.compat.MainActivityListener;
import app.compat.PdfPrintAdapter;
import app.compat.UnsupportedFileException;
import app.compat.UriActionTask;

import collections.CollectionUtils;
import collections.SetUtils;

import text.StringUtils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly;

import com.google.androidgamesdk.GameActivity;
import com.google.androidgamesdk.gametextinput.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MainActivity extends GameActivity {
    static {
        // Runs when the class is first initialized, so the library is loaded before any native
        // method below can be called; if loading fails, the class cannot be initialized at all.
        System.loadLibrary("papercraft_android");
    }

    /**
     * A single thread runs intent opens and picked-file reads one at a time, in the order they
     * were submitted. onDestroy shuts it down, and after that execute rejects new tasks;
     * openUriAsync and openFileAsync catch that rejection.
     */
    @NonNull public final java.util.concurrent.ExecutorService ioExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Sent as the first argument of every text-state and editor-action callback. It is volatile
     * because it is read on the UI thread and may be written from another thread.
     */
    public volatile long textSessionId;
    /**
     * While true, stateChanged and onEditorAction still call their GameActivity super methods but
     * send nothing to native code.
     */
    public boolean textInputSuppressed;
    /**
     * Set only by onRustBridgeReady and never cleared here. Nearly every native call checks it
     * first, and it is volatile because ioExecutor reads it too.
     */
    public volatile boolean rustReady;
    public boolean editorInfoCached = false;
    public int cachedImeOptions = 0;
    /**
     * Staged by saveDocumentBytes. writeBytesToUri takes it and clears it, and it is also cleared
     * when the launch fails and in onDestroy. A second save made before the first result arrives
     * replaces the staged bytes.
     */
    @Nullable public volatile byte[] pendingDocumentBytes;
    @Nullable public ActivityResultLauncher openDocLauncher;
    @Nullable public ActivityResultLauncher createDocLauncher;
    /**
     * Lowercase extensions without a leading dot; an empty set means no filter at all.
     * openDocumentPicker sets it, openImagePicker resets it, and openFileAsync takes it and resets
     * it.
     */
    public Set<String> allowedExtensions = java.util.Collections.emptySet();
    @Nullable public ActivityResultLauncher imagePickerLauncher;
    /**
     * Set in onDestroy. Background reads check it before starting and again before each native
     * callback, so no results are delivered after teardown.
     */
    public volatile boolean destroyed;
    public int cachedInputType = 0;
    /**
     * Holds at most one Uri received before the bridge was ready. A second intent arriving in that
     * window replaces the first, and onRustBridgeReady takes whichever is left.
     */
    @Nullable public volatile Uri pendingOpenUri;
    /**
     * Registered with the InputManager in onCreate and unregistered in onDestroy.
     */
    public final InputDeviceWatcher inputDeviceListener = new InputDeviceWatcher(this);
    /**
     * Becomes true once insets have been sent to native code. Until then, applyWindowInsets treats
     * every pass as a change.
     */
    public boolean insetsInitialized;
    /**
     * The last computed insets in dp, in the order top, bottom, left, right, IME bottom. They are
     * stored even before the bridge is ready, so onBridgeReadyOnUiThread can send them.
     */
    public float[] lastInsets = INITIAL_INSETS.clone();
    /**
     * Declared after lastInsets but still ready in time: static fields are initialized when the
     * class is, before any instance initializer runs clone().
     */
    private static final float[] INITIAL_INSETS = {0f, 0f, 0f, 0f, 0f};
    /**
     * A value of 0 means not yet computed; getSmallestScreenWidthDp recomputes in that case. It is
     * volatile because native callers may read it off the UI thread.
     */
    public volatile int cachedSmallestWidthDp;
    public int cachedImeAction = 0;

    public static final int NO_FLAGS = 0;

    // --- JNI Callbacks to Rust ---
    private native void nativeOnExternalFileOpened(String fileName, byte[] data);
    private native void nativeOnBackPressed();
    private native void nativeOnLifecycleFlush();
    /**
     * cancelled=true with an empty message means the user dismissed a picker or dialog. Otherwise
     * the message starts with "Saved " or "Error: ".
     */
    private native void nativeOnFileResult(boolean cancelled, String message);
    /**
     * Coordinates are relative to the content view. The action is the masked MotionEvent action,
     * or -2 for a historical sample.
     */
    private native void nativeOnStylusSample(float x, float y, float pressure,
                                             float tiltX, float tiltY, float orientation,
                                             int pointerId, int action, int toolType,
                                             int buttons, int flags, int pointerCount,
                                             long timeMs);
    /**
     * All five values are in dp, computed by applyWindowInsets.
     */
    private native void nativeOnInsetsChanged(float top, float bottom,
                                              float left, float right, float imeBottom);
    private native void nativeOnFileOpened(String fileName, byte[] data);
    private native void nativeOnInputReset();
    private native void nativeOnTextInputState(long sessionId, String text, int selectionStart,
                                               int selectionEnd, boolean composing);
    private native void nativeOnDisplayMetricsChanged(int smallestWidthDp);
    /**
     * Despite the parameter name, the payload is newline-terminated lines of the form
     * name|integrated or name|external, built by reportStylusDevices.
     */
    private native void nativeOnStylusDevicesChanged(String devicesCsv);
    private native void nativeOnEditorAction(long sessionId, int actionCode);

    @Override
    public final void onCreate(@Nullable android.os.Bundle savedInstanceState) {
        ResourceUtils.enableEdgeToEdge(getWindow());

        // registerForActivityResult must run before the activity reaches STARTED, which is why the
        // three launchers are created ahead of super.onCreate. The integer given to
        // MainActivityListener is the only thing that tells these instances apart from the insets
        // listener below.
        openDocLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new MainActivityListener(this, 1));
        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new MainActivityListener(this, 2));
        createDocLauncher = registerForActivityResult(new ActivityResultContracts.CreateDocument("application/octet-stream"), new MainActivityListener(this, 3));

        android.content.res.Configuration initConfig = getResources().getConfiguration();
        // Cached from the initial configuration, so a value is already present even if native code
        // asks before onConfigurationChanged or onRustBridgeReady runs.
        cachedSmallestWidthDp = computeSmallestScreenWidthDp(initConfig);

        super.onCreate(savedInstanceState);

        // The decor view receives every insets dispatch for the window; the listener instance is
        // built with code 0.
        ViewCompat.setOnApplyWindowInsetsListener(
                getWindow().getDecorView(),
                new MainActivityListener(this, 0));

        // Passing this as the lifecycle owner ties the callback to the activity, so it is removed
        // automatically when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(
                this,
                new BackCallbackHolder(this));

        Object inputServiceObj = getSystemService(Context.INPUT_SERVICE);
        // The instanceof check yields null instead of throwing if the service is missing or of an
        // unexpected type.
        InputManager inputManager = (inputServiceObj instanceof InputManager) ? (InputManager) inputServiceObj : null;
        if (null != inputManager) {
            // A null Handler delivers device add, remove and change events on the calling thread's
            // looper, which is the main thread here.
            inputManager.registerInputDeviceListener(inputDeviceListener, null);
        }

        applyHighestRefreshRate();
        applyLayoutModes();

        // Handle the intent that started this activity on a fresh start
        if (null == savedInstanceState) {
            // On recreation, for example after rotation, getIntent still returns the launch
            // intent. Skipping it when savedInstanceState is present keeps the same document from
            // being opened a second time.
            handleIncomingIntent(getIntent());
        }
    }

    @Override
    public final void onNewIntent(@NonNull android.content.Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so a later getIntent returns this one instead of the launch
        // intent.
        setIntent(intent);
        handleIncomingIntent(intent);
    }

    public final void handleIncomingIntent(@Nullable android.content.Intent intent) {
        // When the app is relaunched from the recents list, Android redelivers the original intent
        // with FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY. Ignoring it stops a stale document from
        // reopening.
        if (intent == null || (intent.getFlags() & android.content.Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        
        Uri uri = null;
        String action = intent.getAction();
        if (action != null) {
            // Only ACTION_VIEW and ACTION_SEND are handled; any other action leaves uri null, and
            // the method returns below.
            switch (action) {
                case android.content.Intent.ACTION_VIEW:
                    // For VIEW, the Uri comes from getData first, then from the first ClipData
                    // item.
                    uri = intent.getData();
                    if (uri == null) {
                        android.content.ClipData clipData = intent.getClipData();
                        if (clipData != null) {
                            // An empty ClipData becomes null, so getItemAt(0) is never called on
                            // it, since that would throw.
                            android.content.ClipData filtered = (clipData.getItemCount() > 0) ? clipData : null;
                            android.content.ClipData.Item item = (filtered != null) ? filtered.getItemAt(0) : null;
                            uri = (item != null) ? item.getUri() : null;
                        }
                    }
                    break;
                case android.content.Intent.ACTION_SEND:
                    // On API 33 and above the stream extra is read through
                    // BackCompat.getStreamExtra; earlier releases use the untyped
                    // getParcelableExtra.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        uri = (Uri) BackCompat.getStreamExtra(intent);
                    } else {
                        uri = intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
                    }
                    // For SEND, the fallback order is EXTRA_STREAM, then getData, then the first
                    // ClipData item.
                    if (uri == null) {
                        uri = intent.getData();
                        if (uri == null) {
                            android.content.ClipData clipData = intent.getClipData();
                            android.content.ClipData filtered = (clipData != null && clipData.getItemCount() > 0) ? clipData : null;
                            android.content.ClipData.Item item = (filtered != null) ? filtered.getItemAt(0) : null;
                            uri = (item != null) ? item.getUri() : null;
                        }
                    }
                    break;
            }
        }

        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme == null || (!"content".equals(scheme.toLowerCase(java.util.Locale.ROOT)) &&
                    !"file".equals(scheme.toLowerCase(java.util.Locale.ROOT)))) {
                uri = null;
            }
        }
        if (uri == null) return;

        // Before the bridge is ready, the Uri is buffered, and onRustBridgeReady later passes it
        // to openUriAsync. The check and the store share onRustBridgeReady's lock, so the bridge
        // cannot take the pending slot between them.
        synchronized (this) {
            if (rustReady) {
                openUriAsync(uri);
            } else {
                pendingOpenUri = uri;
            }
        }
    }

    // Hands a URI received by intent to the background executor.
    public final void openUriAsync(@NonNull Uri uri) {
        // After onDestroy the executor is shut down and no callback would be delivered, so the Uri
        // is dropped.
        if (destroyed) return;
        try {
            // Task code 2 carries the intent Uri onto ioExecutor.
            ioExecutor.execute(new ActivityArgTask(this, 2, uri));
        } catch (Throwable e) {
            // execute can throw, for example when the executor is already shut down. The error is
            // reported only while the activity is alive and the bridge is ready; a null exception
            // message becomes "executor error".
            if (!destroyed && rustReady) {
                try {
                    nativeOnFileResult(false, "Error: Could not open file (" + (null != e.getMessage() ? e.getMessage() : "executor error") + ")");
                } catch (UnsatisfiedLinkError ignored) {}
            }
        }
    }

    // Called when the system configuration changes; recache width and refresh refresh-rate hint.
    @Override
    public final void onConfigurationChanged(@NonNull android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The cache is always refreshed, but native code is told only after the bridge is ready.
        // Before that, onBridgeReadyOnUiThread sends the cached value.
        cachedSmallestWidthDp = computeSmallestScreenWidthDp(newConfig);
        if (rustReady) {
            try {
                nativeOnDisplayMetricsChanged(cachedSmallestWidthDp);
            } catch (UnsatisfiedLinkError ignored) {
            }
        }
        // Display modes are chosen again after every configuration change.
        applyHighestRefreshRate();
    }

    public final int computeSmallestScreenWidthDp(@NonNull android.content.res.Configuration config) {
        // Uses the configuration's value when it is positive. Otherwise it falls back to the
        // shorter pixel side divided by density. Example: 1080x2400 px at density 2.625 gives 1080
        // / 2.625 = 411 dp.
        int dp = config.smallestScreenWidthDp;
        if (dp > 0 && dp != android.content.res.Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED) {
            return dp;
        }
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Density is clamped to at least 1, so the division cannot be by zero, and a density below
        // 1 reports pixels as dp. For example, 600 px at 0.75 yields 600, not 800.
        float density = Math.max(metrics.density, 1.0f);
        int shortestPx = Math.min(metrics.widthPixels, metrics.heightPixels);
        return (int) (shortestPx / density);
    }

    // SmallestScreenWidthDp: reads the cached value; computes and caches it when not yet set.
    public final int getSmallestScreenWidthDp() {
        int value = cachedSmallestWidthDp;
        // Any positive cached value is trusted. The fallback recomputes from the current
        // configuration and stores the result.
        if (value > 0) return value;
        android.content.res.Configuration config = getResources().getConfiguration();
        int computed = computeSmallestScreenWidthDp(config);
        cachedSmallestWidthDp = computed;
        return computed;
    }

    // Called by Rust once the native bridge is ready.
    public final void onRustBridgeReady() {
        // Set first, so the openUriAsync call below and every native callback gated on rustReady
        // go ahead from now on.
        rustReady = true;

        // Recompute the cached width, then pick up any document URI buffered
        // while startup was in flight.
        android.content.res.Configuration config = getResources().getConfiguration();
        // Recomputed because the configuration may have changed since onCreate while native code
        // was starting.
        cachedSmallestWidthDp = computeSmallestScreenWidthDp(config);

        // Take-and-clear under the lock handleIncomingIntent stores under, so the buffered Uri is
        // opened at most once and none is stored after the take.
        Uri uri;
        synchronized (this) {
            uri = pendingOpenUri;
            pendingOpenUri = null;
        }
        if (uri != null) {
            openUriAsync(uri);
        }

        // The remaining startup touches views and window insets, so ActivityTask code 0 posts it
        // to the UI thread.
        runOnUiThread(new ActivityTask(this, 0));
    }

    // Runs on the UI thread once the bridge is ready: sends the current insets,
    // display metrics and stylus devices, then asks for a fresh insets pass.
    public static void onBridgeReadyOnUiThread(@NonNull MainActivity activity) {
        float[] insets = activity.lastInsets;
        // Marked as sent before the call, so the next applyWindowInsets pass forwards only real
        // changes relative to these values.
        activity.insetsInitialized = true;
        try {
            activity.nativeOnInsetsChanged(insets[0], insets[1], insets[2], insets[3], insets[4]);
            activity.nativeOnDisplayMetricsChanged(activity.cachedSmallestWidthDp);
        } catch (UnsatisfiedLinkError ignored) {
        }
        // reportStylusDevices checks rustReady itself and sends the current stylus list.
        activity.reportStylusDevices();
        // Forces a fresh insets pass; if anything changed since the cached values were taken,
        // applyWindowInsets sends it.
        ViewCompat.requestApplyInsets(activity.getWindow().getDecorView());
    }

    // JNI Implementation for UI Actions
    // ═══════════════════════════════════════════════════════════════════════
    // File Dialogs & IO (Content URIs)
    // ═══════════════════════════════════════════════════════════════════════

    // Opens the system document picker for the given MIME types and stages the
    // extension filter; the result is delivered to onOpenDocumentResult.
    public final void openDocumentPicker(@NonNull String mimeTypesCsv, @NonNull String extensionsCsv) {
        // Example: "application/pdf, ,application/json" becomes ["application/pdf",
        // "application/json"]. Each piece is trimmed, and empty pieces are dropped.
        List<String> mimeList = StringUtils.splitBy(mimeTypesCsv, ',');
        List<String> trimmedMimes = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(mimeList));
        for (String item : mimeList) {
            trimmedMimes.add(StringUtils.trim(item).toString());
        }
        ArrayList<String> filteredMimes = new ArrayList<>();
        for (String element : trimmedMimes) {
            if (element.length() > 0) {
                filteredMimes.add(element);
            }
        }
        String[] mimes = filteredMimes.toArray(new String[0]);
        String[] mimeArray = mimes.length == 0 ? new String[]{"*/*"} : mimes;

        List<String> extList = StringUtils.splitBy(extensionsCsv, ',');
        List<String> processedExts = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(extList));
        for (String item : extList) {
            String trimmed = StringUtils.trim(item).toString();
            // Example: " .PDF" becomes "pdf". Extensions are trimmed, lowercased with Locale.ROOT,
            // and stripped of one leading dot, to match the form readAndSendFile compares against.
            String lowercaseStr = trimmed.toLowerCase(Locale.ROOT);
            if (lowercaseStr.startsWith(".")) {
                lowercaseStr = lowercaseStr.substring(1);
            }
            processedExts.add(lowercaseStr);
        }
        List<String> nonEmptyExts = new ArrayList<>();
        for (String element : processedExts) {
            if (element.length() > 0) {
                nonEmptyExts.add(element);
            }
        }
        Set<String> extSet = java.util.Collections.emptySet();
        // Zero entries keep the empty set, meaning no filter. One entry uses a singleton. More
        // entries go into a LinkedHashSet, which keeps their order and drops duplicates; for
        // example, "pdf,PDF,json" becomes {pdf, json}.
        switch (nonEmptyExts.size()) {
            case 0:
                break;
            case 1:
                extSet = java.util.Collections.singleton(nonEmptyExts.get(0));
                break;
            default:
                extSet = new java.util.LinkedHashSet<>(SetUtils.mapCapacity(nonEmptyExts.size()));
                for (String item : nonEmptyExts) {
                    extSet.add(item);
                }
                break;
        }
        allowedExtensions = extSet;

        // Task code 1 launches the picker on the UI thread with the MIME array.
        runOnUiThread(new ActivityArgTask(this, 1, mimeArray));
    }

    // Launches the document picker on the UI thread.
    public static void launchOpenDocument(@NonNull MainActivity activity, @NonNull String[] mimeTypes) {
        try {
            ActivityResultLauncher launcher = activity.openDocLauncher;
            // Any failure here, including a launcher that is still null, is caught below and
            // reported as an error rather than crashing.
            launcher.launch(mimeTypes);
        } catch (Throwable e) {
            if (activity.rustReady) {
                try {
                    String msg = e.getMessage();
                    activity.nativeOnFileResult(false, "Error: Failed to open file picker (" + (null != msg ? msg : "unknown") + ")");
                } catch (UnsatisfiedLinkError ignored) {
                }
            }
        }
    }

    // Result of the document picker; a null Uri means the user cancelled.
    public static void onOpenDocumentResult(@NonNull MainActivity activity, @Nullable Uri uri) {
        // A null Uri is reported as cancelled with an empty message, and no file is read.
        if (uri == null) {
            if (activity.rustReady) {
                try {
                    activity.nativeOnFileResult(true, "");
                } catch (UnsatisfiedLinkError ignored) {
                }
            }
            return;
        }
        // openFileAsync takes the filter staged by openDocumentPicker along with the Uri.
        activity.openFileAsync(uri);
    }

    // Launches the system image picker.
    // Result delivered via imagePickerLauncher → onPickImageResult.
    public final void openImagePicker() {
        // Clears any document filter left from an earlier picker, so a picked image is not
        // rejected by extension.
        allowedExtensions = java.util.Collections.emptySet();
        runOnUiThread(new ActivityTask(this, 1));
    }

    // Launches the image picker on the UI thread, limited to images.
    public static void launchImagePicker(@NonNull MainActivity activity) {
        try {
            ActivityResultLauncher launcher = activity.imagePickerLauncher;
            // The request restricts the picker to images through ImageOnly.INSTANCE.
            PickVisualMediaRequest request = new PickVisualMediaRequest.Builder().setMediaType(ImageOnly.INSTANCE).build();
            launcher.launch(request);
        } catch (Throwable e) {
            if (activity.rustReady) {
                try {
                    String msg = e.getMessage();
                    activity.nativeOnFileResult(false, "Error: Failed to open image picker (" + (null != msg ? msg : "unknown") + ")");
                } catch (UnsatisfiedLinkError ignored) {
                }
            }
        }
    }

    // Result of the image picker; a null Uri means the user cancelled.
    public static void onPickImageResult(@NonNull MainActivity activity, @Nullable Uri uri) {
        if (uri == null) {
            if (activity.rustReady) {
                try {
                    activity.nativeOnFileResult(true, "");
                } catch (UnsatisfiedLinkError ignored) {
                }
            }
            return;
        }
        activity.openFileAsync(uri);
    }

    // Stages the bytes and launches the system "Save As" dialog.
    // Result delivered via createDocLauncher → writeBytesToUri.
    public final void saveDocumentBytes(@NonNull String _mimeType, @NonNull String suggestedName, @NonNull byte[] bytes) {
        // The bytes wait in a volatile field until the dialog's result, which may arrive on
        // another thread.
        pendingDocumentBytes = bytes;
        // _mimeType is not used here.
        runOnUiThread(new UriActionTask(this, suggestedName, 1));
    }

    // Launches the create-document dialog on the UI thread; a blank name falls
    // back to a default. On failure the staged bytes are dropped.
    public static void launchCreateDocument(@NonNull MainActivity activity, @NonNull String suggestedName) {
        try {
            ActivityResultLauncher launcher = activity.createDocLauncher;
            boolean blank = true;
            for (int i = 0; i < suggestedName.length(); i++) {
                char c = suggestedName.charAt(i);
                if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                    blank = false;
                    break;
                }
            }
            launcher.launch(blank ? "Quick_Notes" : suggestedName);
        } catch (Throwable e) {
            // Cleared so a later dialog result cannot write stale bytes.
            activity.pendingDocumentBytes = null;
            if (activity.rustReady) {
                try {
                    String msg = e.getMessage();
                    activity.nativeOnFileResult(false, "Error: Failed to start export (" + (null != msg ? msg : "unknown") + ")");
                } catch (UnsatisfiedLinkError ignored) {
                }
            }
        }
    }

    // Result of the "Save As" dialog: writes the staged bytes to the chosen Uri,
    // or reports cancellation. The staged bytes are cleared in both cases.
    public static void writeBytesToUri(@NonNull MainActivity self, @Nullable Uri uri) {
        // Taken and cleared before any branch, so the bytes are never kept after a result. Missing
        // bytes, for example after onDestroy, are reported as a cancellation as well.
        byte[] bytes = self.pendingDocumentBytes;
        self.pendingDocumentBytes = null;
        if (uri == null || bytes == null) {
            if (self.rustReady) {
                try {
                    self.nativeOnFileResult(true, "");
                } catch (UnsatisfiedLinkError ignored) {
                }
            }
            return;
        }
        try {
            // try-with-resources closes the stream on every path. A null stream throws, and the
            // exception is reported by the catch below.
            try (java.io.OutputStream os = self.getContentResolver().openOutputStream(uri)) {
                if (os == null) throw new IllegalStateException("Output stream unavailable");
                os.write(bytes);
                os.flush();
            }
            String name = self.queryDisplayName(uri);
            // If the provider gives no display name, the message reads "Saved file."; otherwise it
            // reads, for example, "Saved notes.pdf."
            if (name == null) name = "file";
            if (self.rustReady) {
                try {
                    self.nativeOnFileResult(false, "Saved " + name + ".");
                } catch (UnsatisfiedLinkError ignored) {
                }
            }
        } catch (Throwable e) {
            if (self.rustReady) {
                try {
                    String msg = e.getMessage();
                    self.nativeOnFileResult(false, "Error: Could not write file (" + (null != msg ? msg : "I/O error") + ")");
                } catch (UnsatisfiedLinkError ignored) {
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Shared file IO runner (background executor)
    // ═══════════════════════════════════════════════════════════════════════

    // Takes and clears the staged extension filter, then hands the picked Uri
    // to the background executor.
    public final void openFileAsync(@NonNull Uri uri) {
        // The filter is swapped out before the destroyed check, so it is consumed even when the
        // open is dropped.
        Set<String> allowed = allowedExtensions;
        allowedExtensions = java.util.Collections.emptySet();

        if (destroyed) return;
        try {
            // Task code 0 runs on ioExecutor with this snapshot of the filter, which is no longer
            // affected by later picker calls.
            ioExecutor.execute(new DispatchTask(this, uri, allowed, 0));
        } catch (Throwable dispatchErr) {
            if (!destroyed && rustReady) {
                try {
                    nativeOnFileResult(false, "Error: Could not open file (" + (null != dispatchErr.getMessage() ? dispatchErr.getMessage() : "executor error") + ")");
                } catch (UnsatisfiedLinkError ignored) {
                }
            }
        }
    }

    // Resolves the display name, applies the extension filter and forwards the
    // file contents to Rust. Runs on ioExecutor.
    public final void readAndSendFile(@NonNull Uri uri, @NonNull Set<String> allowed, boolean strictUntrusted) {
        if (destroyed) return;

        String name = queryDisplayName(uri);
        if (name != null) {
            String trimmed = StringUtils.trim(name).toString();
            // A display name that is blank after trimming is treated as missing.
            name = (trimmed != null && trimmed.length() > 0) ? trimmed : null;
        }
        if (name == null) {
            name = uri.getLastPathSegment();
            if (null != name) {
                // Falls back to the Uri's last path segment, cut at '/' by substringByLast and
                // trimmed. If nothing is left, the name becomes "document".
                String raw = StringUtils.substringByLast(name, '/', name);
                String terminalSegment = StringUtils.trim(raw).toString();
                name = (null != terminalSegment && terminalSegment.length() > 0) ? terminalSegment : null;
            }
            name = (null != name) ? name : "document";
        }

        // An empty filter accepts every name. A name without an extension also passes, because an
        // empty ext skips the check. Example with filter {pdf}: "A.PDF" passes, while "a.txt"
        // fails with "Error: Unsupported file extension .txt."
        if (!allowed.isEmpty()) {
            String ext = StringUtils.substringByLast(name, '.', "");
            ext = ext.toLowerCase(Locale.ROOT);
            if (ext.length() > 0 && !allowed.contains(ext)) {
                if (!destroyed && rustReady) {
                    try {
                        nativeOnFileResult(false, "Error: Unsupported file extension ." + ext + '.');
                    } catch (UnsatisfiedLinkError ignored) {}
                }
                return;
            }
        }

        try {
            // strictUntrusted decides both whether the header is validated and which native entry
            // point receives the bytes.
            byte[] bytes = readFileBytes(uri, strictUntrusted, name);

            if (!destroyed && rustReady) {
                try {
                    if (strictUntrusted) {
                        nativeOnExternalFileOpened(name, bytes);
                    } else {
                        nativeOnFileOpened(name, bytes);
                    }
                } catch (UnsatisfiedLinkError ignored) {}
            }
        } catch (UnsupportedFileException unsupported) {
            if (!destroyed && rustReady) {
                try {
                    nativeOnFileResult(false, "Error: " + unsupported.getMessage());
                } catch (UnsatisfiedLinkError ignored) {}
            }
        } catch (Throwable e) {
            if (!destroyed && rustReady) {
                try {
                    String msg = e.getMessage();
                    nativeOnFileResult(false, "Error: Could not read file (" + (null != msg ? msg : "I/O error") + ")");
                } catch (UnsatisfiedLinkError ignored) {}
            }
        }
    }

    // ─── File-size hard limit ──────────────────────────────────────────────
    // 128 MiB cap enforced per file while reading.
    private static final int FILE_SIZE_LIMIT_MIB   = 128;
    /**
     * 128 * 1024 * 1024 = 134,217,728 bytes, which fits well inside an int.
     */
    private static final int FILE_SIZE_LIMIT_BYTES = FILE_SIZE_LIMIT_MIB * 1024 * 1024;

    // Reads the Uri's contents; untrusted files must pass the header check.
    // Must be called only from ioExecutor.
    @NonNull
    public final byte[] readFileBytes(@NonNull Uri uri, boolean strictUntrusted, @NonNull String fileName) throws java.io.IOException, IllegalAccessException, java.lang.reflect.InvocationTargetException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Reads in 16 KiB chunks. totalRead can exceed the limit by at most one chunk before the
        // throw, so the int cannot overflow.
        byte[] chunk = new byte[16384];
        try (java.io.InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream == null) throw new IllegalStateException("Input stream unavailable");
            int read;
            int totalRead = 0;
            // When this starts true, no header check runs at all.
            boolean headerChecked = !strictUntrusted; // Internal app documents are not validated
            while ((read = inputStream.read(chunk)) > 0) {
                totalRead += read;
                // Checked before the chunk is written, so the buffer never holds more than the
                // limit.
                if (totalRead > FILE_SIZE_LIMIT_BYTES) {
                    throw new IllegalStateException("File exceeds " + FILE_SIZE_LIMIT_MIB + " MiB limit");
                }
                bytes.write(chunk, 0, read);
                
                // Validate as soon as 1 KiB has been read, to fail fast on large files
                if (!headerChecked && totalRead >= 1024) {
                    byte[] current = bytes.toByteArray();
                    if (!isValidDocumentHeader(current, current.length)) {
                        throw new UnsupportedFileException(fileName);
                    }
                    headerChecked = true;
                }
            }
            
            // A strict file under 1 KiB is checked once the stream ends. An empty file has length
            // 0, fails, and raises UnsupportedFileException.
            if (!headerChecked) {
                // File was smaller than 1KB, still validate it
                byte[] current = bytes.toByteArray();
                if (!isValidDocumentHeader(current, current.length)) {
                    throw new UnsupportedFileException(fileName);
                }
            }
        }
        // Returns a copy of everything read; the stream has already been closed by
        // try-with-resources.
        return bytes.toByteArray();
    }


    // ═══════════════════════════════════════════════════════════════════════
    // Display & Hardware Bridges
    // ═══════════════════════════════════════════════════════════════════════

    public final void writeClipboardText(@NonNull String text) {
        // Clipboard writes are posted to the UI thread with UriActionTask code 0.
        runOnUiThread(new UriActionTask(this, text, 0));
    }

    public final void openExternalUrl(@NonNull String url) {
        // The two-argument UriActionTask carries the URL to the UI thread.
        runOnUiThread(new UriActionTask(this, url));
    }

    @Nullable
    public final String readClipboardText() {
        // Runs on the caller's thread. A missing service, no clip, an empty clip or any exception
        // all yield null.
        try {
            Object service = getSystemService(Context.CLIPBOARD_SERVICE);
            ClipboardManager manager = (service instanceof ClipboardManager) ? (ClipboardManager) service : null;
            if (null == manager) return null;

            ClipData clip = manager.getPrimaryClip();
            if (null == clip) return null;

            ClipData filteredClip = (clip.getItemCount() > 0) ? clip : null;
            if (null == filteredClip) return null;

            // coerceToText turns a non-text first item, such as a Uri or an Intent, into text
            // instead of returning null.
            CharSequence item = filteredClip.getItemAt(0).coerceToText(this);
            return (null != item) ? item.toString() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public final void printPdfBytes(@NonNull String jobName, @NonNull byte[] pdfBytes, int pageCount, boolean landscape) {
        // A blank job name falls back to the default title
        String safeJobName = jobName;
        // Uses the same blank test as launchCreateDocument; a blank name becomes "PaperCraft
        // Notebook".
        boolean blank = true;
        for (int i = 0; i < safeJobName.length(); i++) {
            char c = safeJobName.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                blank = false;
                break;
            }
        }
        if (blank) {
            safeJobName = "PaperCraft Notebook";
        }
        final String finalSafeJobName = safeJobName;
        // A page count of zero or less becomes 1.
        int safePageCount = (pageCount > 0) ? pageCount : 1;
        // The lambda captures only final values, and PrintManager.print runs on the UI thread.
        runOnUiThread(() -> startPrintJob(this, landscape, finalSafeJobName, pdfBytes, safePageCount));
    }

    // Starts an Android print job for the PDF bytes; runs on the UI thread.
    public static void startPrintJob(@NonNull MainActivity activity, boolean landscape, @NonNull String jobName, @NonNull byte[] pdfBytes, int pageCount) {
        try {
            Object printServiceObj = activity.getSystemService(Context.PRINT_SERVICE);
            android.print.PrintManager printManager = (printServiceObj instanceof android.print.PrintManager) ? (android.print.PrintManager) printServiceObj : null;
            
            // Without a PrintManager, the failure is reported to native code instead of printing.
            if (printManager == null) {
                if (activity.rustReady) {
                    try { activity.nativeOnFileResult(false, "Error: Android Print Service is unavailable on this device."); } catch (UnsatisfiedLinkError ignored) {}
                }
                return;
            }

            // Only the orientation is set; the media size is left unknown
            android.print.PrintAttributes attributes = new android.print.PrintAttributes.Builder()
                .setMediaSize(landscape ? android.print.PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE : android.print.PrintAttributes.MediaSize.UNKNOWN_PORTRAIT)
                .build();
                
            // The adapter receives the job name, the PDF bytes and the page count.
            android.print.PrintDocumentAdapter adapter = new PdfPrintAdapter(jobName, pdfBytes, pageCount);
            
            // Only starts the job; if it throws, the catch below reports it as a print error.
            printManager.print(jobName, adapter, attributes);
            
        } catch (Throwable e) {
            if (activity.rustReady) {
                try { 
                    String msg = e.getMessage();
                    activity.nativeOnFileResult(false, "Error: Failed to start print (" + (null != msg ? msg : "unknown") + ")");
                } catch (UnsatisfiedLinkError ignored) {}
            }
        }
    }

    public final void applyHighestRefreshRate() {
        try {
            Display display;
            // On API 30 and above, Activity.getDisplay is used; older releases use the deprecated
            // default display.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display = getDisplay();
            } else {
                @SuppressWarnings("deprecation")
                Display d = getWindowManager().getDefaultDisplay();
                display = d;
            }
            if (null == display) return;

            Display.Mode currentMode = display.getMode();
            if (null == currentMode) return;

            Display.Mode[] modes = display.getSupportedModes();
            // Example: with modes 1080x2400@60, 1080x2400@120 and 1440x3200@144, and a current
            // mode of 1080x2400@60, the pick is 1080x2400@120. Other resolutions are skipped, and
            // on equal rates the earlier mode is kept.
            Display.Mode targetMode = currentMode;

            for (Display.Mode mode : modes) {
                if (mode.getPhysicalWidth() != currentMode.getPhysicalWidth()
                        || mode.getPhysicalHeight() != currentMode.getPhysicalHeight()) {
                    continue;
                }
                if (mode.getRefreshRate() > targetMode.getRefreshRate()) {
                    targetMode = mode;
                }
            }

            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            // If the window already prefers this mode, setAttributes is not called, which avoids a
            // window update on every resume and focus change.
            if (lp.preferredDisplayModeId == targetMode.getModeId()
                    && lp.preferredRefreshRate == targetMode.getRefreshRate()) {
                return;
            }

            lp.preferredDisplayModeId = targetMode.getModeId();
            lp.preferredRefreshRate = targetMode.getRefreshRate();
            getWindow().setAttributes(lp);
        } catch (Throwable ignored) {
        }
    }

    public final void reportStylusDevices() {
        // Nothing is gathered until the bridge is ready; onBridgeReadyOnUiThread calls this again
        // once it is.
        if (!rustReady) return;
        Object inputServiceObj = getSystemService(Context.INPUT_SERVICE);
        android.hardware.input.InputManager inputManager = (inputServiceObj instanceof android.hardware.input.InputManager) ? (android.hardware.input.InputManager) inputServiceObj : null;
        if (null == inputManager) return;

        StringBuilder devices = new StringBuilder();
        int[] deviceIds = inputManager.getInputDeviceIds();
        
        for (int deviceId : deviceIds) {
            android.view.InputDevice device = inputManager.getInputDevice(deviceId);
            if (null != device) {
                // Requires every SOURCE_STYLUS bit, not just any overlap with it.
                boolean hasStylus = (device.getSources() & android.view.InputDevice.SOURCE_STYLUS)
                        == android.view.InputDevice.SOURCE_STYLUS;

                if (!hasStylus) continue;

                String connection = "integrated";
                // isExternal exists only from API 29, so older devices always report integrated.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && device.isExternal()) {
                    connection = "external";
                }

                String deviceName = device.getName();
                // Newlines and '|' delimit the payload's lines and fields, so replaceChar is
                // applied to both in the device name.
                deviceName = StringUtils.replaceChar(deviceName, '\n');
                deviceName = StringUtils.replaceChar(deviceName, '|');
                deviceName = StringUtils.trim(deviceName).toString();

                // Devices whose names are empty after cleanup are left out. The payload is sent
                // even when it is empty, so native code also hears when no stylus is present.
                if (deviceName.length() > 0) {
                    devices.append(deviceName).append('|').append(connection).append('\n');
                }
            }
        }
        try {
            nativeOnStylusDevicesChanged(devices.toString());
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // IME / Text Input Bridge
    // ═══════════════════════════════════════════════════════════════════════

    @Override
    public final void stateChanged(@Nullable State newState, boolean dismissed) {
        // The GameActivity super method is called only with a non-null state. A null state is
        // passed to neither super nor native code.
        if (null != newState) {
            super.stateChanged(newState, dismissed);
        }
        if (textInputSuppressed || !rustReady || null == newState) return;
        
        try {
            String selectionText = newState.text;
            // A null text is sent as an empty string. The dismissed flag is passed as the final
            // argument.
            nativeOnTextInputState(textSessionId, (selectionText != null) ? selectionText : "",
                newState.selectionStart, newState.selectionEnd, dismissed);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    @Override
    public final void onEditorAction(int actionCode) {
        // super always runs; the native call follows only when text input is not suppressed and
        // the bridge is ready.
        super.onEditorAction(actionCode);
        if (textInputSuppressed || !rustReady) return;
        
        try {
            nativeOnEditorAction(textSessionId, actionCode);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    // Applies a text input session from Rust on the UI thread; bit 0 and bit 1
    // of flags are passed on as two separate switches.
    public final void syncTextInputSession(long sessionId, @NonNull String text, int selectionStart, int selectionEnd, int flags) {
        // Example: flags 3 sets both booleans; flags 2 gives false, true. Higher bits are ignored.
        // The update runs on the UI thread.
        runOnUiThread(new ImeStateUpdater(this, sessionId, (flags & 1) != 0, (flags & 2) != 0, text, selectionStart, selectionEnd));
    }

    // ═══════════════════════════════════════════════════════════════════════
    // View Preferences & Window Metrics
    // ═══════════════════════════════════════════════════════════════════════

    // Requests unbuffered input on the decor and content views (API 30+).
    public final void applyLayoutModes() {
        // Applied only on API 30 and above, to the decor view and, if present, the content view.
        // Any exception is swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                InsetsCompat.requestUnbufferedInput(getWindow().getDecorView());
                View contentView = findViewById(android.R.id.content);
                if (null != contentView) {
                    InsetsCompat.requestUnbufferedInput(contentView);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reused for every event, so getLocationInWindow does not allocate on the input path.
     */
    public final int[] windowLocation = new int[2];

    // Converts system bar, cutout and IME insets to dp and forwards them when they change.
    // The bottom inset is the larger of the system bar and IME insets.
    public static void applyWindowInsets(
            @NonNull MainActivity activity, View view, @NonNull androidx.core.view.WindowInsetsCompat windowInsets) {
        // Example at density 2.75, with a 132 px navigation bar and an 880 px keyboard: bottom is
        // max(132, 880) / 2.75 = 320 dp and imeBot is 320. With the keyboard hidden, bottom is 48
        // and imeBot is 0.
        androidx.core.graphics.Insets insets = windowInsets.getInsets(
                androidx.core.view.WindowInsetsCompat.Type.systemBars()
                        | androidx.core.view.WindowInsetsCompat.Type.displayCutout());
        androidx.core.graphics.Insets imeInsets =
                windowInsets.getInsets(androidx.core.view.WindowInsetsCompat.Type.ime());

        float density = Math.max(activity.getResources().getDisplayMetrics().density, 1f);
        float top    = insets.top       / density;
        float bottom = Math.max(insets.bottom, imeInsets.bottom) / density;
        float left   = insets.left      / density;
        float right  = insets.right     / density;
        float imeBot = imeInsets.bottom / density;

        float[] lastInsets = activity.lastInsets;
        // Changes smaller than 0.01 dp on all five values count as unchanged. Before the first
        // send, every pass counts as changed.
        boolean changed = !activity.insetsInitialized
                || Math.abs(top    - lastInsets[0]) > 0.01f
                || Math.abs(bottom - lastInsets[1]) > 0.01f
                || Math.abs(left   - lastInsets[2]) > 0.01f
                || Math.abs(right  - lastInsets[3]) > 0.01f
                || Math.abs(imeBot - lastInsets[4]) > 0.01f;

        // Always stored, even when nothing is sent, so the bridge-ready path and later comparisons
        // use the newest values.
        activity.lastInsets = new float[]{top, bottom, left, right, imeBot};

        // insetsInitialized is set only when something is actually sent, so passes made before the
        // bridge was ready do not suppress the first send.
        if (activity.rustReady && changed) {
            activity.insetsInitialized = true;
            try {
                activity.nativeOnInsetsChanged(top, bottom, left, right, imeBot);
            } catch (UnsatisfiedLinkError ignored) {
            }
        }
    }

    public final void forwardStylusEvent(@NonNull MotionEvent event) {
        int actionMasked = event.getActionMasked();
        float windowOffsetX = 0.0f;
        float windowOffsetY = 0.0f;
        View contentView = findViewById(android.R.id.content);
        if (null != contentView) {
            // Subtracting the content view's offset in the window makes samples relative to the
            // content view, not the window.
            contentView.getLocationInWindow(windowLocation);
            windowOffsetX = windowLocation[0];
            windowOffsetY = windowLocation[1];
        }

        if (actionMasked == MotionEvent.ACTION_CANCEL) {
            // Forward the cancellation for every pointer in the event.
            int pointerCount = event.getPointerCount();
            for (int pi = 0; pi < pointerCount; pi++) {
                // A cancel ends every pointer, so each gets a sample carrying ACTION_CANCEL.
                sendStylusSample(event, pi, actionMasked, windowOffsetX, windowOffsetY);
            }
            return;
        }

        // Down/up actions name their pointer via getActionIndex(). For all other
        // actions forward the first stylus or eraser pointer, falling back to pointer 0.
        int forwardIndex;
        if (actionMasked == MotionEvent.ACTION_DOWN
                || actionMasked == MotionEvent.ACTION_UP
                || actionMasked == MotionEvent.ACTION_POINTER_DOWN
                || actionMasked == MotionEvent.ACTION_POINTER_UP) {
            // For these actions, getActionIndex names the pointer that went down or up.
            forwardIndex = event.getActionIndex();
        } else {
            int pointerCount = event.getPointerCount();
            forwardIndex = 0;
            // Moves and hover events pick the first stylus or eraser pointer. If there is none,
            // pointer 0 is used, so finger touches are forwarded too, with their tool type.
            for (int pi = 0; pi < pointerCount; pi++) {
                int tt = event.getToolType(pi);
                if (tt == MotionEvent.TOOL_TYPE_STYLUS
                        || tt == MotionEvent.TOOL_TYPE_ERASER) {
                    forwardIndex = pi;
                    break;
                }
            }
        }

        sendStylusSample(event, forwardIndex, actionMasked, windowOffsetX, windowOffsetY);
    }

    public final void sendStylusSample(@NonNull MotionEvent event, int index, int actionMasked,
                                       float windowOffsetX, float windowOffsetY) {
        // Guards against an index outside the event's pointers.
        if (index < 0 || index >= event.getPointerCount()) return;
        
        int toolType = event.getToolType(index);
        int pointerId = event.getPointerId(index);
        int buttonState = event.getButtonState();
        int flags = event.getFlags();
        int pointerCount = event.getPointerCount();
        boolean isStylus = (toolType == MotionEvent.TOOL_TYPE_STYLUS
                || toolType == MotionEvent.TOOL_TYPE_ERASER);

        // Only stylus or eraser moves send their batched history. It goes oldest first, before the
        // current sample, so native code receives positions in time order.
        if (isStylus && actionMasked == MotionEvent.ACTION_MOVE) {
            int historicalCount = event.getHistorySize();
            for (int historyIndex = 0; historyIndex < historicalCount; historyIndex++) {
                try {
                    // Historical samples reuse the event's button state, flags and pointer count,
                    // because MotionEvent keeps those only for the current sample.
                    nativeOnStylusSample(
                            event.getHistoricalX(index, historyIndex) - windowOffsetX,
                            event.getHistoricalY(index, historyIndex) - windowOffsetY,
                            event.getHistoricalPressure(index, historyIndex),
                            event.getHistoricalAxisValue(MotionEvent.AXIS_TILT, index, historyIndex),
                            event.getHistoricalAxisValue(MotionEvent.AXIS_ORIENTATION, index, historyIndex),
                            event.getHistoricalAxisValue(MotionEvent.AXIS_DISTANCE, index, historyIndex),
                            pointerId,
                            // Historical samples carry -2 in place of an action
                            -2,
                            toolType,
                            buttonState,
                            flags,
                            pointerCount,
                            event.getHistoricalEventTime(historyIndex));
                } catch (UnsatisfiedLinkError ignored) {
                }
            }
        }
        try {
            // The current sample carries the real masked action and the event time.
            nativeOnStylusSample(
                    event.getX(index) - windowOffsetX,
                    event.getY(index) - windowOffsetY,
                    event.getPressure(index),
                    event.getAxisValue(MotionEvent.AXIS_TILT, index),
                    event.getAxisValue(MotionEvent.AXIS_ORIENTATION, index),
                    event.getAxisValue(MotionEvent.AXIS_DISTANCE, index),
                    pointerId, actionMasked, toolType, buttonState, flags, pointerCount,
                    event.getEventTime());
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    public final void requestStylusUnbufferedDispatch(@NonNull MotionEvent event) {
        int actionMasked = event.getActionMasked();
        // Only the start of a gesture is considered: down, pointer down or hover enter.
        // requestUnbufferedDispatch applies for the rest of that gesture.
        if (actionMasked != MotionEvent.ACTION_DOWN
                && actionMasked != MotionEvent.ACTION_POINTER_DOWN
                && actionMasked != MotionEvent.ACTION_HOVER_ENTER) {
            return;
        }

        // For a pointer down, the new pointer is the one at getActionIndex. Other starts use the
        // first stylus or eraser pointer, falling back to pointer 0.
        int pointerIndex = actionMasked == MotionEvent.ACTION_POINTER_DOWN
                ? event.getActionIndex()
                : 0;
        if (actionMasked != MotionEvent.ACTION_POINTER_DOWN) {
            pointerIndex = 0;
            for (int pi = 0; pi < event.getPointerCount(); pi++) {
                int tt = event.getToolType(pi);
                if (tt == MotionEvent.TOOL_TYPE_STYLUS
                        || tt == MotionEvent.TOOL_TYPE_ERASER) {
                    pointerIndex = pi;
                    break;
                }
            }
        }

        boolean indexValid = pointerIndex >= 0 && pointerIndex < event.getPointerCount();
        // Matches when the event's source includes SOURCE_STYLUS, or when the chosen pointer's
        // tool type is a stylus or eraser.
        boolean sourceMatches = event.isFromSource(InputDevice.SOURCE_STYLUS);
        if (!sourceMatches && indexValid) {
            int toolType = event.getToolType(pointerIndex);
            sourceMatches = toolType == MotionEvent.TOOL_TYPE_STYLUS
                    || toolType == MotionEvent.TOOL_TYPE_ERASER;
        }
        if (!sourceMatches) return;

        try {
            // Any exception is swallowed, so the request can never interrupt touch dispatch.
            getWindow().getDecorView().requestUnbufferedDispatch(event);
        } catch (Throwable ignored) {
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Lifecycle
    // ═══════════════════════════════════════════════════════════════════════

    @Override
    public final void onResume() {
        super.onResume();
        // Refresh rate and unbuffered input are applied again on every resume.
        applyHighestRefreshRate();
        applyLayoutModes();
    }

    @Override
    public final boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // The unbuffered request comes first, so it covers this event. Samples go to native code
        // only after the bridge is ready. super still runs, so GameActivity receives every event,
        // and its result is returned.
        requestStylusUnbufferedDispatch(ev);
        if (rustReady) {
            forwardStylusEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final boolean dispatchGenericMotionEvent(@NonNull MotionEvent ev) {
        // Generic motion, such as hover, takes the same path as touch.
        requestStylusUnbufferedDispatch(ev);
        if (rustReady) {
            forwardStylusEvent(ev);
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    @Nullable
    public final String queryDisplayName(@NonNull Uri uri) {
        // OpenableColumns.DISPLAY_NAME is read from the first row. A null or empty cursor, a
        // missing column or any exception gives null, and try-with-resources closes the cursor.
        try (Cursor c = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c == null) {
                return null;
            }
            String found = null;
            if (c.moveToFirst()) {
                int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    found = c.getString(idx);
                }
            }
            return found;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public final void onPause() {
        // Input state is reset and native data flushed before super.onPause, while the activity is
        // still fully set up.
        if (rustReady) {
            try {
                nativeOnInputReset();
                nativeOnLifecycleFlush();
            } catch (UnsatisfiedLinkError ignored) {
            }
        }
        super.onPause();
    }

    @Override
    public final void onStop() {
        if (rustReady) {
            try {
                // Flushes again on stop, which may follow a pause after more native work has
                // happened.
                nativeOnLifecycleFlush();
            } catch (UnsatisfiedLinkError ignored) {
            }
        }
        super.onStop();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus re-applies the refresh rate. Losing it resets native input state, so no
        // stroke or key stays half-finished.
        if (hasFocus) {
            // Re-pin the surface to the highest supported refresh rate once the
            // window has focus again.
            applyHighestRefreshRate();
        } else if (rustReady) {
            // Reset native input state when focus is lost
            try {
                nativeOnInputReset();
            } catch (UnsatisfiedLinkError ignored) {
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Set first, so background tasks and callbacks checking destroyed stop as early as
        // possible.
        destroyed = true;
        pendingOpenUri = null;   // drop any buffered URI — Activity is gone
        // shutdownNow interrupts a running read, and after it any later execute is rejected.
        ioExecutor.shutdownNow(); // interrupt any running read
        Object inputServiceObj = getSystemService(Context.INPUT_SERVICE);
        InputManager inputManager = (inputServiceObj instanceof InputManager) ? (InputManager) inputServiceObj : null;
        if (null != inputManager) {
            inputManager.unregisterInputDeviceListener(inputDeviceListener);
        }
        // Drop any staged document bytes.
        pendingDocumentBytes = null;
        // super.onDestroy runs last, after shutdown, deregistration and clearing staged data.
        super.onDestroy();
    }

    // Forwards a back press to Rust.
    public static void dispatchBackPressed(@NonNull MainActivity activity) {
        activity.nativeOnBackPressed();
    }

    // Checks whether the leading bytes look like a supported document.
    public static boolean isValidDocumentHeader(byte[] bytes, int length) {
        // length is the number of leading bytes examined. There are three accept rules, tried in
        // order; a length of zero or less is rejected.
        if (length <= 0) return false;
        
        // 1. Four-byte magic: 'P' or 'N', then 'C', then "FT" or "PK"
        if (length >= 4) {
            // & 0xFF turns signed bytes into 0–255, so the comparisons against hex values hold for
            // bytes above 0x7F.
            int c0 = bytes[0] & 0xFF;
            int c1 = bytes[1] & 0xFF;
            int c2 = bytes[2] & 0xFF;
            int c3 = bytes[3] & 0xFF;
            
            if ((c0 == 0x50 || c0 == 0x4E) && c1 == 0x43 && (c2 == 0x46 && c3 == 0x54 || c2 == 0x50 && c3 == 0x4B)) {
                return true;
            }
        }
        
        // 2. PDF Signature (look for %PDF- within the first 1024 bytes)
        int pdfScanLimit = Math.min(length, 1024);
        // The bound pdfScanLimit - 5 keeps i+4 inside the array; lengths under 5 skip the loop.
        // The marker may appear after leading junk, for example "junk\n%PDF-1.7".
        for (int i = 0; i <= pdfScanLimit - 5; i++) {
            if (bytes[i] == '%' && bytes[i+1] == 'P' && bytes[i+2] == 'D' && bytes[i+3] == 'F' && bytes[i+4] == '-') {
                return true;
            }
        }

        // 3. JSON Signature (optional BOM, then whitespace, then '{')
        int offset = 0;
        // A leading UTF-8 byte order mark is skipped before looking for the object start.
        if (length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            offset = 3;
        }
        
        // Only spaces, newlines, carriage returns and tabs may come before '{'. Example: "
        // {\"a\":1}" passes, "[1,2]" fails, and input that is all whitespace falls through to
        // false.
        for (int i = offset; i < length; i++) {
            int b = bytes[i] & 0xFF;
            if (b == ' ' || b == '\n' || b == '\r' || b == '\t') continue;
            if (b == '{') return true; // JSON object start
            break; // Found non-whitespace that isn't '{'
        }
        
        return false;
    }
}
