// Stand-in for the libharu PDF wrapper's PdfPage (org.libharu, a JNI wrapper with no served artifact): a page
// of a PdfDocument, handing on to PDFBox. Sizes and places are in PDF points, from the lower left corner.
package org.libharu;

import android.util.Log;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class PdfPage {
    private static final String TAG = "PdfPage";
    private final PDDocument mDocument;
    private final PDPage mPage;
    private final boolean mCompress;

    PdfPage(PDDocument document, PDPage page, boolean compress) {
        mDocument = document;
        mPage = page;
        mCompress = compress;
    }

    /**
     * There is no size check here, unlike libharu, which refuses a page width or height below 3 or
     * above 14400 points; setHeight below is the same.
     */
    public void setWidth(float width) {
        mPage.setMediaBox(new PDRectangle(width, mPage.getMediaBox().getHeight()));
    }

    public void setHeight(float height) {
        mPage.setMediaBox(new PDRectangle(mPage.getMediaBox().getWidth(), height));
    }

    public void drawJpegImageFromFile(String path, float x, float y, float width, float height) {
        try (InputStream in = new FileInputStream(path)) {
            drawImage(JPEGFactory.createFromStream(mDocument, in), x, y, width, height);
        } catch (IOException e) {
            Log.e(TAG, "Cannot draw JPEG " + path, e);
        }
    }

    public void drawPngImageFromFile(String path, float x, float y, float width, float height) {
        try {
            drawImage(LosslessFactory.createFromImage(mDocument, ImageIO.read(new File(path))), x, y, width, height);
        } catch (IOException e) {
            Log.e(TAG, "Cannot draw PNG " + path, e);
        }
    }

    private void drawImage(PDImageXObject image, float x, float y, float width, float height) throws IOException {
        try (PDPageContentStream content = new PDPageContentStream(mDocument, mPage,
                PDPageContentStream.AppendMode.APPEND, mCompress)) {
            content.drawImage(image, x, y, width, height);
        }
    }
}
