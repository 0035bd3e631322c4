/*
 * Starts MainActivity under Robolectric as the launcher does, on the stand-in core, and records the
 * lines the core prints. Documents are files in a temporary folder, served as content://docs/<name>.
 * Print jobs are recorded, as the test machine has no print service.
 */
package ink.papercraft.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.PrintRecorder.class)
public abstract class AppHarness {
    /**
     * Static because Robolectric creates DocsProvider itself and gives it no reference to the
     * test. A fresh temporary directory replaces it before each test.
     */
    static File docs;
    /**
     * Collects everything written to System.out during one test, so a test asserts on printed
     * lines rather than on return values.
     */
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    /**
     * Holds the real System.out so that restore can put it back.
     */
    private PrintStream console;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void listen() throws IOException {
        console = System.out;
        // Autoflush is on, so each println reaches the buffer at once and heard never misses a
        // line that is still sitting in a stream buffer.
        System.setOut(new PrintStream(heard, true));
        docs = Files.createTempDirectory("docs").toFile();
        // Registers DocsProvider under the authority "docs". Uris built by doc then resolve to
        // files in the docs directory, with no real document provider needed.
        Robolectric.setupContentProvider(DocsProvider.class, "docs");
    }

    @After
    public void restore() {
        // Without this, output from later test classes would keep going into a buffer that no test
        // reads.
        System.setOut(console);
    }

    MainActivity start(Intent intent) {
        // setup runs create, start and resume. The controller is kept so tests can later drive
        // pause, stop, destroy or configuration changes.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity = controller.get();
    }

    MainActivity start() {
        // The same intent a home-screen launch sends, with no document attached.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    // What the core has heard once background reads and posted work are done.
    List<String> heard() throws Exception {
        // Waits for an empty task submitted after any pending reads. Once the activity is
        // destroyed the executor is shut down and would reject a submit, so the barrier is skipped
        // then.
        if (!activity.ioExecutor.isShutdown()) {
            activity.ioExecutor.submit(() -> { }).get();
        }
        // Runs the work that background reads posted back to the main thread, because the lines
        // are printed from there.
        shadowOf(getMainLooper()).idle();
        // An empty buffer gives an empty list, which lets tests assert that nothing was sent.
        return heard.toString(StandardCharsets.UTF_8).lines().toList();
    }

    void forget() throws Exception {
        // Drains pending work before clearing, so late lines from earlier steps such as startup
        // are not counted by the next heard.
        heard();
        heard.reset();
    }

    static Uri doc(String name, String content) throws IOException {
        // Overwrites any file of the same name. For example, doc("notes.pdf", "") makes an empty
        // target that a save can then fill.
        Files.writeString(new File(docs, name).toPath(), content);
        return Uri.parse("content://docs/" + name);
    }

    static String read(String name) throws IOException {
        return Files.readString(new File(docs, name).toPath());
    }

    // The request the activity started for a result; it is answered with the given Uri.
    Intent answer(int resultCode, Uri uri) {
        // Idles first, so a picker launch that was posted to the main looper has already been made
        // before the request is looked up.
        shadowOf(getMainLooper()).idle();
        // Returns null when nothing was started for a result, and the next line then fails with a
        // NullPointerException.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A null uri sends no result data at all, which is what a cancelled picker delivers.
        shadowOf(activity).receiveResult(request.intent, resultCode, uri == null ? null : new Intent().setData(uri));
        return request.intent;
    }

    @Implements(PrintManager.class)
    public static class PrintRecorder {
        /**
         * Static and never cleared, so jobs pile up across tests. Tests therefore read only the
         * last entry.
         */
        static final List<Object[]> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // The order name, adapter, attributes is what tests rely on when they read job[0],
            // job[1] and job[2].
            jobs.add(new Object[]{name, adapter, attributes});
            return null;
        }
    }

    public static class DocsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // parseMode turns strings such as "r" or "w" into open flags. Reading a name with no
            // file in docs throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(docs, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * The remaining provider operations are not backed by anything: they return null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
