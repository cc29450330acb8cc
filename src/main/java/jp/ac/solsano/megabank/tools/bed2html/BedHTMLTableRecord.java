/*
 * Renders one table row from its cells, passing its header and annotation flags to each cell as
 * the cell is added. An annotated row renders its cells five times in a row, relying on each
 * cell's call counter to give different content each time.
 */
package jp.ac.solsano.megabank.tools.bed2html;

import java.util.ArrayList;

public class BedHTMLTableRecord{
	ArrayList<BedHTMLTableData> datas= new ArrayList<BedHTMLTableData>();

	private boolean header=false;

	private boolean includeAnnotation=false;

	private int row_number=0;

	/**
	 * The flags are copied when the cell is added, so isHeader and isIncludeAnnotation must be set
	 * on the row before any cell is added, as Bed2Html does.
	 */
	public void addHTMLTableData(BedHTMLTableData data){
		if(header){
			data.isHeader(true);
		}

		if(includeAnnotation){
			data.isRowIncludeAnnotation(true);
		}

		datas.add(data);
	}

	public void isHeader(boolean b){
		header=b;
	}

	public boolean isHeader(){
		return header;
	}

	public void setRowNumber(int row_number){
		this.row_number=row_number;
	}

	public int getRowNumber(){
		return row_number;
	}

	public boolean isIncludeAnnotation(){
		return includeAnnotation;
	}

	public void isIncludeAnnotation(boolean b){
		includeAnnotation=b;
	}

	public String toString(){
		String str="";
		if(header){
			str+="<tr>\n";
				for(BedHTMLTableData data:datas){
					str+=data.toString();
				}
			str+="</tr>\n";
		}else{
			str+="<tr>";
			for(BedHTMLTableData data:datas){
				str+=data.toString();
			}
			str+="</tr>";

			if(includeAnnotation){
				// Four more lines after the first make five, matching the plain cells' rowspan of
				// 5 and the annotation cells' five outputs.
				for(int i=0;i< 4;i++){
					str+="<tr>";
					for(BedHTMLTableData data:datas){
						str+=data.toString();
					}
					str+="</tr>\n";
				}
			}
		}

		return str;
	}
}
