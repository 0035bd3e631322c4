/*
 * PrintDocumentAdapter that serves a PDF already held in memory to the print framework. Layout
 * reports only a document named after the job with the given page count. Write copies the whole
 * byte array to the destination descriptor in chunks, checks for cancellation before each chunk,
 * and reports all pages whatever range was requested.
 */
package app.compat;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;

public final class PdfPrintAdapter extends PrintDocumentAdapter {
    private static final int BUFFER_SIZE = 16 * 1024;
    public final byte[] pdfBytes;
    public final int pageCount;
    public final String jobName;

    public PdfPrintAdapter(String jobName, byte[] pdfBytes, int pageCount) {
        super();
        this.pdfBytes = pdfBytes;
        this.pageCount = pageCount;
        this.jobName = jobName;
    }

    @Override
    public final void onLayout(PrintAttributes oldAttributes,
                               PrintAttributes newAttributes,
                               CancellationSignal cancellationSignal,
                               LayoutResultCallback callback,
                               Bundle extras) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // Example: the job name "Notes" gives the document name "Notes.pdf".
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName + ".pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(pageCount)
            .build();

        // Passing true marks the layout as changed on every call.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public final void onWrite(PageRange[] pages,
                              ParcelFileDescriptor destination,
                              CancellationSignal cancellationSignal,
                              WriteResultCallback callback) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            return;
        }

        try {
            try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                int offset = 0;
                while (offset < pdfBytes.length) {
                    if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        // Returning here leaves the try-with-resources block, so the stream is
                        // still closed.
                        return;
                    }
                    // Example: 40000 bytes are written as 16384, 16384 and 7232; an empty array
                    // writes nothing and still finishes.
                    int len = Math.min(BUFFER_SIZE, pdfBytes.length - offset);
                    out.write(pdfBytes, offset, len);
                    offset += len;
                }
                out.flush();
            }
            // Success is reported only once the stream has been closed.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (Throwable t) {
            // Exceptions from opening, writing or closing the stream all end here, and a fixed
            // message is used when the exception has none.
            String msg = t.getMessage();
            callback.onWriteFailed(msg != null ? msg : "Failed writing print PDF stream");
        }
    }
}
