/*
 * Base thread for preview workers: it renders each page of a PDF into an image at a given scale
 * with ICEpdf, writes such image arrays out as numbered PNG files, and prints progress text only
 * when the global debug flag is on.
 */
package pdfpreview;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.Page;
import org.icepdf.core.util.GraphicsRenderingHints;

public class AbstractWorker extends Thread {

    /**
     * Result codes that SyncWorker writes into the "code" field of each JSON reply.
     */
    public static final int CODE_OK = 1;
    public static final int CODE_ERR = 2;

    protected BufferedImage[] createPreview(File pdf, float scale) throws IOException, InterruptedException, PDFException, PDFSecurityException {
        Document document = new Document();
        document.setFile(pdf.getAbsolutePath());

        // One slot per page, where index i holds page i; a document with zero pages yields an
        // empty array.
        BufferedImage[] pages = new BufferedImage[document.getNumberOfPages()];
        for (int i = 0; i < document.getNumberOfPages(); i++) {
            // Pages are rendered from their crop box with no rotation, so a scale of 1.4 gives
            // images 1.4 times the page's crop-box size.
            BufferedImage image = (BufferedImage) document.getPageImage(i, GraphicsRenderingHints.PRINT, Page.BOUNDARY_CROPBOX, 0f, scale);
            pages[i] = image;
            image.flush();
        }
        document.dispose();

        return pages;
    }

    protected void savePreviews(BufferedImage[] previews, File targetDir) throws IOException {
        for (int i = 0; i < previews.length; i++) {
            // Names are 1-based page numbers, so index 0 becomes 1.png; targetDir is not created
            // here and must already exist.
            File file = new File(targetDir.getAbsolutePath() + "/" + (i + 1) + ".png");
            ImageIO.write(previews[i], "png", file);
        }
    }

    protected void print(String text){
        if(PdfPreview.debug){
            System.out.print(text);
        }
    }
    
    protected void println(String text){
       if(PdfPreview.debug){
           System.out.println(text);
       }
    }
}
