/*
 * Command-line tool that turns a tab-separated BED file into an HTML page printed to standard
 * output. args4j fills the two positional arguments. convert then builds a head, a body with a
 * heading and two links, and a table with one record for each non-blank line. Lines starting with
 * '#' become header rows. When the last column looks like an annotation, it is split into start
 * and end annotations, which are attached to the second and third cells instead of being shown as
 * a cell.
 */
package jp.ac.solsano.megabank.tools.bed2html;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

public class Bed2Html{

	@Argument(index=0,metaVar="BED",required=true,usage="input BED file")
	private String bed_file_name;

	@Argument(index=1,metaVar="BAM",required=true,usage="input BAM file")
		private String bam_file_name;

	public static void main(String args[]){
		Bed2Html b2h=new Bed2Html();
		CmdLineParser args_parser=new CmdLineParser(b2h);
		try {
			// On a parse error, such as a missing BAM argument, the message goes to stderr, usage
			// to stdout, and nothing is converted.
			args_parser.parseArgument(args);
		} catch (CmdLineException e) {
			System.err.println(e.getMessage());

			args_parser.printUsage(System.out);

			return;
		}

		b2h.convert();
	}

	private void convert(){
		BedHTML html=new BedHTML();
		BedHTMLHead head=new BedHTMLHead();
		BedHTMLBody body=new BedHTMLBody();

		body.setBedFileName(bed_file_name);

		BedHTMLLink igv_servlet=new BedHTMLLink("Open IGV on my PC","http://igvserver.example:8080/IgvServlet/igv");
		body.setIGVServlet(igv_servlet);
		BedHTMLLink download_file=new BedHTMLLink("Download BAM file",bam_file_name);
		body.setDownloadFile(download_file);

		html.setHTMLHead(head);
		html.setHTMLBody(body);

		try{
			BedHTMLTable table=new BedHTMLTable();
			body.setHTMLTable(table);
			File file=new File(bed_file_name);
			BufferedReader reader=new BufferedReader(new FileReader(file));
			String line="";
			int row_number=1;
			// Each line becomes one row. Only non-'#' lines are numbered, starting at 1. A blank
			// line is skipped.
			while((line=reader.readLine())!=null){
				if(line.isEmpty()){
					continue;
				}
				BedHTMLTableRecord record=new BedHTMLTableRecord();

				if(line.charAt(0)=='#'){
					record.isHeader(true);
				}else{
					record.setRowNumber(row_number++);
				}

				table.addHTMLTableRecord(record);
				String[] columns=line.split("\t");
				// The last column decides whether the row carries annotation; it is tested for
				// Exon, Intron or N/A anywhere in its text.
				String last=columns[columns.length-1];

				BedHTMLAnnotation anno_start=null;
				BedHTMLAnnotation anno_end=null;
				String chromosome=null;
				if(BedHTMLAnnotation.isIncludeAnnotation(last)){
					record.isIncludeAnnotation(true);
					// At least four ';'-separated fields are needed: fields 0 and 2 form the start
					// annotation, fields 1 and 3 the end; fewer fields throw
					// ArrayIndexOutOfBoundsException.
					String[] annodata=last.split(";");
					anno_start=new BedHTMLAnnotation();
					// ex) NM_005257(2)%sorted.NM_005257.annotation;ANNOTATION
					anno_start.parse(annodata[0]+";"+annodata[2]);
					anno_end=new BedHTMLAnnotation();
					anno_end.parse(annodata[1]+";"+annodata[3]);
				}

				for(int i=0;i< columns.length;i++){
					// In an annotated row the last column is not shown as its own cell.
					if(record.isIncludeAnnotation() && i==columns.length-1){
						break;
					}
					String s=columns[i];
					BedHTMLTableData data=new BedHTMLTableData();
					data.setContent(s);

					if(i==0){
						chromosome=s;
					}
					// The second and third columns link to a position built from column 0's
					// chromosome and carry the matching annotation, which is null in rows without
					// one.
					if(i==1){
						data.setAnnotation(anno_start);
						data.setChromosome(chromosome);
						data.link2igv(true);
					}
					if(i==2){
						data.setAnnotation(anno_end);
						data.setChromosome(chromosome);
						data.link2igv(true);
					}
					record.addHTMLTableData(data);
				}
			}
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}

		System.out.println(html);
	}
}
