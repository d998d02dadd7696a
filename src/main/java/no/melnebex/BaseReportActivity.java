/*
 * Shared parts for activities that build PDFs with iText. It provides fonts derived from one Times
 * Roman base, a helper that turns a drawable into PNG bytes, and the Watermark page event, which
 * reads and advances the activity's pageNumberForPDF each time a page ends.
 */
package no.melnebex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;

/**
 * Base of the screens that write a PDF report: its fonts, the page counter and the page event
 * that prints it.
 */
public class BaseReportActivity extends BaseHSEQActivity {

    /**
     * The fonts are static, so every report screen shares the same instances. Each variant below
     * copies its family, and sometimes its style, from baseFont or baseBoldFont and changes only
     * the weight or size.
     */
    protected static final Font baseFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12f, Font.NORMAL);
    protected static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);
    protected static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22, baseBoldFont.getStyle());
    protected static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
    protected static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
    protected static final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    protected static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
    protected static final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());

    /**
     * Starts at 1 and is incremented only by Watermark in this class. A second PDF built by the
     * same activity keeps counting unless a subclass resets this field.
     */
    protected int pageNumberForPDF = 1;

    /**
     * The drawable as PNG bytes, for iText's Image.getInstance.
     */
    protected static ByteArrayOutputStream getImageStream(Resources res, int drawableId) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Bitmap bitmap = BitmapFactory.decodeResource(res, drawableId);
        // PNG is lossless, so the encoder ignores the quality value of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos;
    }

    /**
     * Prints the page number at the foot of each finished page.
     */
    public class Watermark extends PdfPageEventHelper {
        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            // Drawn under the page content, centred across the page and 18 points above the bottom
            // edge; on a page 595 points wide, x is 297.5.
            ColumnText.showTextAligned(writer.getDirectContentUnder(), Element.ALIGN_CENTER,
                    new Phrase(pageNumberForPDF + "", boldFont12), document.getPageSize().getWidth() / 2, 18, 0);
            // Incremented after drawing, so the first page shows 1 and the counter then holds the
            // next page's number.
            pageNumberForPDF++;
        }
    }
}
