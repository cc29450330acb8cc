/*
 * Loads a whole bed or bedgraph file into memory, grouped by chromosome and keyed by each
 * interval's midpoint, and prints a per-chromosome count of the stored entries. Each entry holds
 * id, score and direction strings indexed by the ID, SCORE and DIRECTION constants.
 */
package jp.ac.solsano.megabank.tools.bed;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BedReader {

  /**
   * Chromosome to midpoint-sorted map; of two intervals with the same midpoint on one chromosome
   * only the later is kept, so bedSummary counts them once.
   */
  HashMap<String, TreeMap<Integer, String[]>> fBedFileContent = new HashMap<String, TreeMap<Integer, String[]>>();

  int fInterval;

  final static int ID = 0;
  final static int SCORE = 1;
  final static int DIRECTION = 2;

  public void setInterVal(int interval) {
    fInterval = interval;
  }

  public int getInterval() {
    return fInterval;
  }

  public static void main(String[] args) {
    BedReader reader = new BedReader();
    reader.loadData("sample/input.bed",FormatType.BED);

    // summary

    reader.bedSummary();

  }

  public void loadData(String bedFile,FormatType type) {
    loadData(new File(bedFile), type);
  }

  public void bedSummary() {
    int total = 0;
    List<String> chrList = new ArrayList(fBedFileContent.keySet());

    for (Map.Entry<String, TreeMap<Integer, String[]>> content : fBedFileContent.entrySet()) {
      int subtotal = content.getValue().size() ;
      System.out.println(content.getKey() + "\t" + subtotal);
      total += subtotal;
    }
    System.out.println("total\t" + total);

  }

  enum FormatType {
    BED,BEDGRAPH;
  }
  
  /**
   * BED lines take columns 4 to 6 as id, score and direction when present, and BEDGRAPH lines take
   * column 4 as score; missing columns stay empty strings.
   */
  public void loadData(File bedFile, FormatType type) {
    try {
      FileInputStream fstream = new FileInputStream(bedFile);
      DataInputStream in = new DataInputStream(fstream);
      BufferedReader br = new BufferedReader(new InputStreamReader(in));

      String strLine;
      while ((strLine = br.readLine()) != null) {
        String[] cells = strLine.split("\t");
        String chr = cells[0];
        int from = Integer.parseInt(cells[1]);
        int to = Integer.parseInt(cells[2]);

              String uniqID = "";
              String score  = "";
              String direction = "";

              switch(type){
                case BED:
                  if(cells.length>3) uniqID = cells[3];
                  if(cells.length>4) score = cells[4];
                  if(cells.length>5) direction = cells[5];
                  break;
                case BEDGRAPH:
                  if(cells.length>3) score = cells[3];
                  break;
                default:
              }
              // Integer midpoint: 100..201 gives 150.
              int pos = (from + to) / 2;
              String[] mapData = new String[3];
              mapData[0] = uniqID;
              mapData[1] = score;
              mapData[2] = direction;
              if (fBedFileContent.containsKey(chr)) {
                fBedFileContent.get(chr).put(pos, mapData);
              } else {
                TreeMap<Integer, String[]> data = new TreeMap<Integer, String[]>();
                data.put(pos, mapData);
                fBedFileContent.put(chr, data);
              }
      }
      in.close();
    } catch (Exception e) {
      System.err.println("Error: " + e.getMessage());
    }
  }

}
