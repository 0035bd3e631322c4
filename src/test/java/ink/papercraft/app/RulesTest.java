/*
 * The rules and error paths the jobs rest on: the document header check, the picker's lists and extension
 * filter, strict handling of sent documents, cancelled pickers, blank names and pages, and stylus samples.
 */
package ink.papercraft.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.view.MotionEvent;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/**
 * Tests the edge cases behind the jobs: which documents are accepted, how picker lists are
 * cleaned, which sent intents are ignored, and what the defaults are.
 */
public class RulesTest extends AppHarness {
    static boolean header(String text) {
        // Uses the full encoded length, so what decides each case is the content, not the length
        // passed in.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return MainActivity.isValidDocumentHeader(bytes, bytes.length);
    }

    @Test
    public void documentHeaderAcceptsMagicPdfAndJsonOnly() {
        // Both four-byte magic values are accepted at the very start, and any bytes may follow
        // them.
        assertTrue(header("PCFT"));
        assertTrue(header("NCPK rest"));
        // %PDF is still found after a leading line of junk.
        assertTrue(header("junk\n%PDF-1.7"));
        // A UTF-8 byte order mark and whitespace before "{" are skipped. A JSON array is rejected
        // in the case that follows.
        assertTrue(header("\uFEFF \r\n\t{\"a\":1}"));
        assertFalse(header("PCXX"));
        assertFalse(header("[1,2]"));
        // A header made only of whitespace is rejected.
        assertFalse(header(" \n\t"));
        // %PDF placed after 1020 bytes is not found, so only the start of the data is searched.
        assertFalse(header("x".repeat(1020) + "%PDF-1.7"));
        // A length of 0 rejects the input even though the array holds valid magic, so the length
        // argument bounds what is read.
        assertFalse(MainActivity.isValidDocumentHeader(new byte[]{'P', 'C', 'F', 'T'}, 0));
    }

    @Test
    public void pickerWithoutTypesOrExtensionsAcceptsAnyFile() throws Exception {
        start().openDocumentPicker(" , ", "");
        Intent request = answer(Activity.RESULT_OK, doc("a.txt", "text"));
        assertArrayEquals(new String[]{"*/*"}, request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(heard().contains("nativeOnFileOpened(\"a.txt\", 4 bytes)"));
    }

    @Test
    public void pickerListsAreTrimmedAndTheFilterRejectsOtherExtensions() throws Exception {
        // Blank MIME entries are dropped. Extensions are trimmed, lose a leading dot and are
        // lowercased, and duplicates merge: " .PDF,,pdf, json " becomes pdf and json, in
        // first-seen order.
        start().openDocumentPicker("application/pdf, ,text/plain", " .PDF,,pdf, json ");
        assertEquals(List.of("pdf", "json"), List.copyOf(activity.allowedExtensions));
        Intent request = answer(Activity.RESULT_OK, doc("b.txt", "text"));
        assertArrayEquals(new String[]{"application/pdf", "text/plain"},
                request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(heard().contains("nativeOnFileResult(false, \"Error: Unsupported file extension .txt.\")"));
        // The filter is cleared after a pick, even one that was rejected.
        assertTrue(activity.allowedExtensions.isEmpty());

        activity.openDocumentPicker("", "pdf");
        // A name with no extension passes a "pdf" filter. "no extension" is 12 bytes.
        answer(Activity.RESULT_OK, doc("README", "no extension"));
        assertTrue(heard().contains("nativeOnFileOpened(\"README\", 12 bytes)"));
    }

    @Test
    public void sentDocumentsAreHandledStrictly() throws Exception {
        start();
        forget();
        // Of four intents, only the two with an unreadable header are reported. The view launched
        // from history and the https link are dropped silently.
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, doc("bad.pcraft", "PCXX")));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, doc("old.pcraft", "PCFT"))
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://papercraft.ink/n.pcraft")));
        // The %PDF- marker sits after 1100 bytes, beyond the searched start, so the file is
        // rejected.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, doc("big.pdf", "x".repeat(1100) + "%PDF-" + "y".repeat(900))));
        List<String> heard = heard();
        assertEquals(2, heard.size());
        assertTrue(heard.get(0).startsWith("nativeOnFileResult(false, \"Error: Unsupported file \"bad.pcraft\""));
        assertTrue(heard.get(1).startsWith("nativeOnFileResult(false, \"Error: Unsupported file \"big.pdf\""));
    }

    @Test
    public void cancelledPickerAndSaveReportCancellation() throws Exception {
        start().openDocumentPicker("", "");
        // A cancelled picker reports true with an empty message.
        answer(Activity.RESULT_CANCELED, null);
        activity.saveDocumentBytes("application/pdf", "  ", new byte[]{1});
        // A blank name falls back to a default title. A cancelled save drops the held bytes.
        Intent request = answer(Activity.RESULT_CANCELED, null);
        assertEquals("Quick_Notes", request.getStringExtra(Intent.EXTRA_TITLE));
        assertNull(activity.pendingDocumentBytes);
        List<String> heard = heard();
        assertEquals(List.of("nativeOnFileResult(true, \"\")", "nativeOnFileResult(true, \"\")"),
                heard.subList(heard.size() - 2, heard.size()));
    }

    @Test
    public void printWithBlankNameAndNoPagesUsesDefaults() {
        // The blank name gets a default job name, true asks for landscape, and a page count of 0
        // is laid out as 1.
        start().printPdfBytes(" ", new byte[]{'%'}, 0, true);
        Object[] job = PrintRecorder.jobs.get(PrintRecorder.jobs.size() - 1);
        assertEquals("PaperCraft Notebook", job[0]);
        assertEquals(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE, ((PrintAttributes) job[2]).getMediaSize());
        assertEquals(1, JobsTest.layout((PrintDocumentAdapter) job[1]).getPageCount());
    }

    @Test
    public void fingerMoveSendsOnlyTheCurrentSampleAndCancelEndsEveryPointer() throws Exception {
        start();
        forget();
        // A finger move sends only its current sample at time 116, with no history.
        activity.dispatchTouchEvent(JobsTest.move(MotionEvent.TOOL_TYPE_FINGER));
        MotionEvent.PointerProperties pen = new MotionEvent.PointerProperties();
        pen.id = 0;
        pen.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
        finger.id = 1;
        finger.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        // A cancel is sent once per pointer, with ids 0 and 1, at the event time of 200.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_CANCEL, 2,
                new MotionEvent.PointerProperties[]{pen, finger}, new MotionEvent.PointerCoords[]{at, at},
                0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(List.of("nativeOnStylusSample(30.00, 40.00, 0.50, 0.00, 0.00, 0.00, 0, 2, 1, 0, 0, 1, 116)",
                "nativeOnStylusSample(0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0, 3, 2, 0, 32, 2, 200)",
                "nativeOnStylusSample(0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 1, 3, 1, 0, 32, 2, 200)"), heard());
    }
}
