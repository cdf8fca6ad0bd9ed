/*
 * Stand-in for the host: Android's PdfRenderer is native and Robolectric has no shadow of it, so
 * this shadow hands PdfRenderer and PdfRenderer.Page on to PDFBox. Listed in robolectric.properties.
 */
package stub.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Backs PdfRenderer with a PDFBox document read from the descriptor; openPage builds a Page whose
 * shadow shares that document and its index, so page size and rendering come from the PDF's crop
 * box.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            document = Loader.loadPDF(new RandomAccessReadBuffer(in));
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    /**
     * Android throws when the index is out of range or another page is still open; this stub
     * checks neither.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = Shadow.newInstance(PdfRenderer.Page.class,
                new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{realRenderer, index});
        ShadowPage shadowPage = Shadow.extract(page);
        shadowPage.document = document;
        shadowPage.index = index;
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    @Implementation
    protected void finalize() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        PDDocument document;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        private PDRectangle box() {
            return document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        // Without a transform the page is scaled to fill destClip, or the whole bitmap.
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // The transform and renderMode arguments are ignored here, whereas Android applies the
            // matrix and the render mode.
            Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
            float scale = clip.width() / box().getWidth();
            BufferedImage image;
            try {
                image = new PDFRenderer(document).renderImage(index, scale);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            int width = Math.min(image.getWidth(), clip.width());
            int height = Math.min(image.getHeight(), clip.height());
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            destination.setPixels(pixels, 0, width, clip.left, clip.top, width, height);
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
