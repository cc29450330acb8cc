/*
 * Feeds Bed2Html a BED file with a header row, a nested GENE(ACC(n)%URL!ACC%URL)field;field;...
 * annotation, a plain row and a blank line. It checks fragments of the HTML that main prints on
 * standard output, with the second argument as the BAM link.
 */
package jp.ac.solsano.megabank.tools.bed2html;

import static org.junit.Assert.assertTrue;

import java.io.File;

import jp.ac.solsano.megabank.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Bed2HtmlTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tableWithAnAnnotationExpandedIntoRows() throws Exception {
		final File bed = TestFiles.write(tmp.newFile("b.bed"), "#chr\tstart\tend\tanno\n"
				+ "chr1\t100\t200\tGENE1(NM_001(2)%http://u/1!NM_002%http://u/2)Exon3;N/A;ACGT;TTGA\n"
				+ "chr2\t5\t10\tplain\n\n");
		String html = TestFiles.stdoutOf(new TestFiles.Run() {
			public void run() {
				Bed2Html.main(new String[] { bed.getPath(), "x.bam" });
			}
		});
		assertTrue(html, html.contains("<th>#chr</th><th>start</th><th>end</th><th>anno</th>"));
		// The annotated row spans five table rows. Its start links to IGV on localhost port 60151
		// with the locus chr:start.
		assertTrue(html, html.contains("<tr><td rowspan=\"5\">chr1</td>\n"
				+ "<td><a href=\"http://localhost:60151/goto?locus=chr1:100\" title=\"check with IGV\">100</a></td>"));
		// Each accession links to NCBI nuccore, and the URL written after % becomes the target of
		// a UCSC link.
		assertTrue(html, html.contains("<a href=\"http://www.ncbi.nlm.nih.gov/nuccore/NM_002\" title=\"check with NCBI\">"));
		assertTrue(html, html.contains("<a href=\"http://u/1\" title=\"check with UCSC\"/>"));
		// The semicolon fields after the closing parenthesis are expected two to a row: Exon3
		// beside N/A, and ACGT beside TTGA.
		assertTrue(html, html.contains("<tr><td>Exon3</td>\n<td>N/A</td>"));
		assertTrue(html, html.contains("<tr><td>ACGT</td>\n<td>TTGA</td>"));
		assertTrue(html, html.contains("<td>plain</td>"));
		assertTrue(html, html.contains("<a href=\"x.bam\">Download BAM file</a>"));
	}
}
