/*
 * One short test per job of the app, each through MainActivity as the app joins it.
 */
package ink.papercraft.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.provider.MediaStore;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;

import app.compat.DispatchTask;

import com.google.androidgamesdk.gametextinput.State;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplayManager;

import support.EmojiConfig;
import support.ResourceUtils;

/**
 * Each test starts the activity, calls one public entry point or system callback, and checks
 * either the printed native calls or the intent that was sent.
 */
public class JobsTest extends AppHarness {
    @Test
    public void startSendsInsetsDisplayMetricsAndStylusDevices() throws Exception {
        start();
        // With no insets dispatched yet, all five inset values are zero. The display metric is the
        // default smallest width of 320, and no stylus devices gives an empty string.
        assertEquals(List.of("nativeOnInsetsChanged(0.00, 0.00, 0.00, 0.00, 0.00)",
                "nativeOnDisplayMetricsChanged(320)",
                "nativeOnStylusDevicesChanged(\"\")"), heard());
    }

    @Test
    public void sentDocumentOpensOnceTheBridgeIsReady() throws Exception {
        // The document arrives in the launch intent. "PCFT body" is 9 bytes, and the line only
        // shows up after heard has drained the background read.
        start(new Intent(Intent.ACTION_VIEW, doc("notes.pcraft", "PCFT body")));
        assertTrue(heard().contains("nativeOnExternalFileOpened(\"notes.pcraft\", 9 bytes)"));
    }

    @Test
    public void documentPickerOpensThePickedFile() throws Exception {
        // The comma-separated MIME list becomes the EXTRA_MIME_TYPES array, and "pdf,pcraft"
        // limits which picked names are accepted. plan.pcraft passes, and "{}" is 2 bytes.
        start().openDocumentPicker("application/pdf,application/octet-stream", "pdf,pcraft");
        Intent request = answer(Activity.RESULT_OK, doc("plan.pcraft", "{}"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertArrayEquals(new String[]{"application/pdf", "application/octet-stream"},
                request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(heard().contains("nativeOnFileOpened(\"plan.pcraft\", 2 bytes)"));
    }

    @Test
    public void imagePickerOpensThePickedImage() throws Exception {
        start().openImagePicker();
        Intent request = answer(Activity.RESULT_OK, doc("photo.png", "png"));
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.getAction());
        assertEquals("image/*", request.getType());
        assertTrue(heard().contains("nativeOnFileOpened(\"photo.png\", 3 bytes)"));
    }

    @Test
    public void saveWritesTheStagedBytesToTheCreatedDocument() throws Exception {
        // The bytes are held until the create-document request is answered. Answering with the
        // empty notes.pdf makes the activity write them there, which read then confirms. The first
        // result argument is false here and true for the cancelled cases in RulesTest.
        start().saveDocumentBytes("application/pdf", "notes.pdf", "%PDF-1.7".getBytes());
        Intent request = answer(Activity.RESULT_OK, doc("notes.pdf", ""));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("notes.pdf", request.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("%PDF-1.7", read("notes.pdf"));
        assertTrue(heard().contains("nativeOnFileResult(false, \"Saved notes.pdf.\")"));
    }

    @Test
    public void clipboardTextIsWrittenAndRead() {
        start().writeClipboardText("hello");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // Checks the clip label as well as the text round trip through the system clipboard.
        assertEquals("PaperCraft", clipboard.getPrimaryClip().getDescription().getLabel());
        assertEquals("hello", activity.readClipboardText());
    }

    @Test
    public void externalUrlIsViewed() {
        // The URL leaves the app as an ACTION_VIEW intent carrying the URL as its data.
        start().openExternalUrl("https://papercraft.ink/help");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://papercraft.ink/help", view.getDataString());
    }

    @Test
    public void printLaysOutAndWritesThePdf() throws Exception {
        byte[] pdf = "%PDF-1.7 two pages".getBytes();
        start().printPdfBytes("Notes", pdf, 2, false);
        Object[] job = PrintRecorder.jobs.get(PrintRecorder.jobs.size() - 1);
        assertEquals("Notes", job[0]);
        // landscape is false, so portrait is requested with no fixed paper size.
        assertEquals(PrintAttributes.MediaSize.UNKNOWN_PORTRAIT, ((PrintAttributes) job[2]).getMediaSize());
        PrintDocumentInfo info = layout((PrintDocumentAdapter) job[1]);
        // Layout names the document after the job with ".pdf" added, and reports the page count
        // that was passed in, here 2.
        assertEquals("Notes.pdf", info.getName());
        assertEquals(2, info.getPageCount());

        File out = new File(docs, "printed.pdf");
        // Single-element arrays let the anonymous callback store a result that the test reads
        // afterwards.
        PageRange[][] written = new PageRange[1][];
        // Only page 0 is requested, yet the assertions below expect the adapter to report
        // ALL_PAGES and write the whole byte array unchanged. The checks run right after onWrite,
        // so the callback must already have fired by then.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            ((PrintDocumentAdapter) job[1]).onWrite(new PageRange[]{new PageRange(0, 0)}, fd, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            written[0] = pages;
                        }
                    });
        }
        assertArrayEquals(new PageRange[]{PageRange.ALL_PAGES}, written[0]);
        assertArrayEquals(pdf, Files.readAllBytes(out.toPath()));
    }

    /**
     * Passes null for the old and new attributes and for the extras. It returns null if the
     * adapter does not call onLayoutFinished before onLayout returns.
     */
    static PrintDocumentInfo layout(PrintDocumentAdapter adapter) {
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        adapter.onLayout(null, null, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo laidOut, boolean changed) {
                info[0] = laidOut;
            }
        }, null);
        return info[0];
    }

    @Test
    public void displayMetricsFollowTheConfigurationAndTheFastestModeIsPreferred() throws Exception {
        start();
        // Drops the startup lines so that only the configuration change is asserted.
        forget();
        assertEquals(320, activity.getSmallestScreenWidthDp());
        Display.Mode current = activity.getDisplay().getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();
        // Mode 91 has a higher refresh rate than 90 but a physical width 100 larger. The expected
        // preferred id is 90, so a mode of another size does not win just by being faster.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, current,
                new Display.Mode(90, width, height, 120f), new Display.Mode(91, width + 100, height, 144f));
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.smallestScreenWidthDp = 600;
        controller.configurationChange(config);
        // Changing smallestScreenWidthDp from 320 to 600 yields exactly one metrics line carrying
        // the new value.
        assertEquals(List.of("nativeOnDisplayMetricsChanged(600)"), heard());
        assertEquals(90, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void stylusDevicesAreReportedOnEachDeviceEvent() throws Exception {
        start();
        forget();
        // The expected report turns the name's "|" and newline into spaces and trims them, giving
        // "Pen One". The external flag is then added after "|", and the record ends with a newline
        // that is printed escaped as \n.
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(7).setName("Pen|One\n").setSources(InputDevice.SOURCE_STYLUS).setExternal(true).build());
        // The listener is called directly with the new device id. The assertion then shows that a
        // full device list is sent on that event.
        activity.inputDeviceListener.onInputDeviceAdded(7);
        assertTrue(heard().contains("nativeOnStylusDevicesChanged(\"Pen One|external\\n\")"));
    }

    @Test
    public void keyboardGetsTheSessionAndReportsBack() throws Exception {
        // The selection end of 9 is past the 5 characters of "hello", and the assertion expects it
        // clamped to 5.
        start().syncTextInputSession(7, "hello", 1, 9, 2);
        assertEquals(0x00024001, activity.editorInfo.inputType);
        assertEquals(0x52000000, activity.editorInfo.imeOptions);
        assertEquals(5, activity.textInputState.selectionEnd);
        forget();
        // The keyboard's new text and its action key are both sent under session id 7, in the
        // order they happened.
        activity.stateChanged(new State("hello!", 6, 6, -1, -1), false);
        activity.onEditorAction(6);
        assertEquals(List.of("nativeOnTextInputState(7, \"hello!\", 6, 6, false)", "nativeOnEditorAction(7, 6)"), heard());
    }

    @Test
    public void insetsAreSentInDpWhenTheyChange() throws Exception {
        start();
        forget();
        // Top bar 24, bottom bar 48 and keyboard 300. In the expected line, 300 appears where the
        // keyboard covers more than the 48 bottom bar, and 48 appears nowhere.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .build();
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(), insets);
        // The same insets are sent twice, but only one line is expected, so unchanged insets are
        // not sent again.
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(), insets);
        assertEquals(List.of("nativeOnInsetsChanged(24.00, 300.00, 0.00, 0.00, 300.00)"), heard());
    }

    static MotionEvent move(int toolType) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = toolType;
        pointer.id = 0;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 10;
        coords.y = 20;
        coords.pressure = 0.5f;
        // MotionEvent.obtain copies the coordinates, so the first sample stays at (10, 20) at time
        // 100 even though the same coords object is changed afterwards.
        MotionEvent event = MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{pointer}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
        coords.x = 30;
        coords.y = 40;
        // Adds a second sample at (30, 40) at time 116. The first sample becomes history, and this
        // one becomes the current position.
        event.addBatch(116, new MotionEvent.PointerCoords[]{coords}, 0);
        return event;
    }

    @Test
    public void stylusMoveSendsItsHistoryFirst() throws Exception {
        start();
        forget();
        activity.dispatchTouchEvent(move(MotionEvent.TOOL_TYPE_STYLUS));
        // The history sample at time 100 is sent before the current one at 116, so the stroke
        // keeps its order.
        assertEquals(List.of("nativeOnStylusSample(10.00, 20.00, 0.50, 0.00, 0.00, 0.00, 0, -2, 2, 0, 0, 1, 100)",
                "nativeOnStylusSample(30.00, 40.00, 0.50, 0.00, 0.00, 0.00, 0, 2, 2, 0, 0, 1, 116)"), heard());
    }

    @Test
    public void backPressReachesTheCore() throws Exception {
        start();
        forget();
        // The press goes through the dispatcher, the same path a system back gesture takes, and
        // reaches the native side once.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(List.of("nativeOnBackPressed()"), heard());
    }

    @Test
    public void lifecycleResetsFlushesAndShutsDown() throws Exception {
        start();
        forget();
        activity.onWindowFocusChanged(false);
        controller.pause().stop();
        // Focus loss, pause and stop together give two input resets followed by two flushes.
        assertEquals(List.of("nativeOnInputReset()", "nativeOnInputReset()", "nativeOnLifecycleFlush()",
                "nativeOnLifecycleFlush()"), heard());
        controller.destroy();
        // Destroy shuts the read executor down. From then on heard skips its barrier.
        assertTrue(activity.ioExecutor.isShutdown());
    }

    @Test
    public void emojiFontLoadWithoutProviderFails() {
        List<Throwable> failures = new ArrayList<>();
        // The executor belongs to the test, and the assertion below expects the task to shut it
        // down once the load has finished.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        EmojiCompat.MetadataRepoLoaderCallback callback = new EmojiCompat.MetadataRepoLoaderCallback() {
            @Override
            public void onLoaded(MetadataRepo metadataRepo) {
            }

            @Override
            public void onFailed(Throwable throwable) {
                failures.add(throwable);
            }
        };
        // run is called on the test thread. The failure is therefore recorded before the
        // assertions read the list.
        new DispatchTask(new EmojiConfig(start()), new ResourceUtils(callback), executor, 1).run();
        assertEquals("EmojiCompat font provider not available on this device.", failures.get(0).getMessage());
        assertTrue(executor.isShutdown());
    }
}
