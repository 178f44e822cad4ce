/*
 * Builds a three-link PDF in memory with the com.lowagie library and passes it to
 * PriroVio.generateDocument. Only the benefits link may remain; the links into /PriroVio/ and
 * /Images/ must be dropped.
 */
package PriroVio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PriroVioTest {

    @Test
    void generateDocumentStripsTheLinksBackToTheApp(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream letter = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, letter);
        document.open();
        document.add(new Paragraph(new Chunk("Send").setAnchor("https://acme.example.com/PriroVio/PriroVio?JobApplication=101")));
        document.add(new Paragraph(new Chunk("Logo").setAnchor("https://acme.example.com/Images/Recruiting - Offer Letter.png")));
        document.add(new Paragraph(new Chunk("Benefits").setAnchor("https://acme.example.com/benefits")));
        // The PDF bytes are complete only after close writes the trailer, so toByteArray must come
        // after it.
        document.close();
        File file = dir.resolve("letter.pdf").toFile();

        new PriroVio().generateDocument(letter.toByteArray(), file);

        assertEquals(List.of("https://acme.example.com/benefits"), LocalRun.links(Files.readAllBytes(file.toPath())));
    }
}
