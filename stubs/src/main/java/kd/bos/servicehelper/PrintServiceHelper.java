/* Stand-in for the host platform's print service: merges PDF documents with PDFBox. */
package kd.bos.servicehelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PrintServiceHelper {

    public static byte[] mergeMultiPdf(List<byte[]> pdfs) throws IOException {
        try (PDDocument merged = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDFMergerUtility merger = new PDFMergerUtility();
            for (byte[] pdf : pdfs) {
                try (PDDocument document = Loader.loadPDF(pdf)) {
                    merger.appendDocument(merged, document);
                }
            }
            merged.save(out);
            return out.toByteArray();
        }
    }
}
