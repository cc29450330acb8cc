/*
 * Collects rows in insertion order and renders them inside one bordered table element by
 * concatenating each row's toString output in that order.
 */
package jp.ac.solsano.megabank.tools.bed2html;

import java.util.ArrayList;

public class BedHTMLTable{
	ArrayList<BedHTMLTableRecord> records;

	public BedHTMLTable(){
		records=new ArrayList<BedHTMLTableRecord>();
	}

	public void addHTMLTableRecord(BedHTMLTableRecord record){
		records.add(record);
	}

	public String toString(){
		String str="<table border=\"1\" bordercolor=\"#333333\" width=\"500\">\n";
		for(BedHTMLTableRecord record:records){
			str+=record.toString();
		}
		str+="</table>\n";

		return str;
	}
}
