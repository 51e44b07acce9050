// Stand-in for the libharu PDF wrapper's PdfDocument (org.libharu, a JNI wrapper with no served artifact):
// a small replacement that hands on to PDFBox (org.apache.pdfbox:pdfbox) and writes a real PDF.
package org.libharu;

import android.util.Log;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.IOException;

public class PdfDocument {
    private static final String TAG = "PdfDocument";
    private final PDDocument mDocument = new PDDocument();
    private boolean mCompress;

    private PdfDocument() {
    }

    public static PdfDocument createPdf() {
        return new PdfDocument();
    }

    /** libharu's HPDF_COMP_* flags; any of them compresses the page contents. */
    public void setCompressionMode(int mode) {
        mCompress = mode != 0;
    }

    /** A new A4 page, libharu's default size, after the pages added before. */
    public PdfPage addPage() {
        PDPage page = new PDPage(PDRectangle.A4);
        mDocument.addPage(page);
        return new PdfPage(mDocument, page, mCompress);
    }

    public boolean saveToFile(String path) {
        try {
            mDocument.save(path);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot save " + path, e);
            return false;
        }
    }

    public void close() {
        try {
            mDocument.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot close", e);
        }
    }
}
