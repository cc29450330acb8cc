/*
 * Builds average signal profiles of bedgraph tracks around the sites listed in a bed file.
 * parseCommand fills the option fields and must run before run(). For each bedgraph, run() walks
 * the bed sites and opens a window of fBRange before and fERange after each site's reference
 * position. It adds every same-strand overlapping signal into fInterval-wide bins, kept per
 * annotation code from the bed score plus one combined table under ALL. Each table goes to its own
 * .dist file, and its mean column also goes into a combined .dist file with one column per
 * bedgraph and annotation.
 */
package jp.ac.solsano.megabank.tools.bed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.StringArrayOptionHandler;

public class BedGraph2Dist {
  
  
  /**
   * run() replaces this with a fresh reader for each bedgraph, so every track rescans the sites
   * from the start; the last one also names the combined output file.
   */
  BedReader2 fTargetBed; 
  @Option(name="-j", aliases="--jobcount", 
    usage="set parallel job size. If not defined, run as one job. The parameter is useful with the combination of grid engine.")
  private Integer fJobCount = 1;
  
  @Option(name="-h", aliases="--help", 
    usage="print usage message and exit.")
  private boolean fUsageFlag;
  
  
  @Option(name="-i", aliases="--interval", 
    usage="bedgraph interval (default 50).")
  private Integer fInterval=50;
  
  @Option(name="-rf", aliases="--brange", 
      usage="start range (default 1000).")
  private Integer fBRange = 1000;
  
  @Option(name="-re", aliases="--erange", 
      usage="end range (default 1000).")
  private Integer fERange = 1000;
  
  @Option(name="-p", aliases="--prefix", 
      usage="prefix of output file name.")
  private String fOutputFileNamePrefix="";
  
  @Option(required=true, name="-b", aliases="--bed", 
      usage="input bed file.")
  private String fBedFile;
  
  @Option(required=false, name="-bedgraphhead", aliases="--bedgraphhead", 
      usage="header name of dist file (if not specified automatically set its header.")
  private String fBedGraphHeader;

  
  @Option(required=true, name="-o", aliases="--outputdir", 
      usage="specify output directory.")
  private String fOutputDir;
  
  
  @Option(required=false, name="-cs", aliases="--checkstype", 
      usage="which pos is the center to the given bed graph (start,center,end).")
  private BedData.CheckStyle fCheckStyle = BedData.CheckStyle.center;

  
  /**
   * Every remaining argument is taken as a bedgraph path, in the same order as the comma-separated
   * names in fBedGraphHeader.
   */
  @Argument(required=true, index=0, metaVar="bedgraph files", handler=StringArrayOptionHandler.class)
  private String[] fBedGraphs;

  
  //** for the case that user do not specify the bedgraphheaders
  //** just set the bed graph name as header.
  String[] NULL_STRING =new String[]{};
  /**
   * Names per bedgraph by position; an empty array when no header option is given, so the index
   * check in run() falls back to file names for every track.
   */
  String[] fBedGraphHeaders; 
  
  /**
   * Returns 1 when the command line fails to parse or help is requested, telling main to stop, and
   * 0 otherwise; it also derives fBedGraphHeaders, which both run() and status() read.
   */
  public int parseCommand(String[] args) {
    CmdLineParser parser = new CmdLineParser(this);

    try {
      // parse the arguments.
      parser.parseArgument(args);
    } catch(CmdLineException ex) {
      // if there's a problem in the command line,
      // you'll get this exception. this will report
      // an error message.
      ex.printStackTrace();
      return 1;
    }
    
    if (fUsageFlag) {
      parser.printUsage(System.out);
      return 1;
    }
    
    // For example "-bedgraphhead a,b" gives {a,b}; a third bedgraph would then get the empty
    // header and use its file name.
    if(fBedGraphHeader!=null&&!fBedGraphHeader.isEmpty())
      fBedGraphHeaders = fBedGraphHeader.split(",");
    else
      fBedGraphHeaders = NULL_STRING;
    
    return 0;
  }
  
  public static void main(String[] args) {
    BedGraph2Dist app = new BedGraph2Dist();

    if(app.parseCommand(args)==1)
      return;
    
    app.run();

  }

  /**
   * Per-bin accumulators of equal length: rangeSignals sums the scores and rangeSignalCounts
   * counts the overlapping signal records, both indexed by bin.
   */
  class ScoreTable{
    int size;
    double[]rangeSignals;
    int[]rangeSignalCounts;
    
    ScoreTable(int size){
      this.size = size;
      rangeSignals = new double[size];
      rangeSignalCounts = new int[size];
    }
  }
  
  void run() {
    status();
    
    // With the defaults 1000, 1000 and 50 the window spans 2000 bases in 40 bins (a remainder of
    // the division is dropped); row labels run -1000, -950 up to 950.
    int range = fBRange+fERange;
    int rangeSize = range/fInterval;
    StringBuffer[] stringTable = new StringBuffer[rangeSize];
    StringBuffer stringTableHeader = new StringBuffer("pos");
    
    String outputDir = (fOutputDir==null) ? fTargetBed.getFile().getParentFile().toString():fOutputDir;
    
      
    //**** array initialization
    for(int i=0;i<rangeSize;i++){
      stringTable[i] = new StringBuffer(""+(i*fInterval-fBRange));
    }
    
    String givenheader ="";
    int counter = -1;
    
    System.out.println("size:"+fBedGraphHeaders.length);
    System.out.println("size:"+fBedGraphs.length);
    
    // Each bedgraph gets fresh readers and score tables, and its columns are appended to
    // stringTable and its names to stringTableHeader.
    for(String bedGraph :fBedGraphs){
      counter ++;
      givenheader = counter < fBedGraphHeaders.length ? fBedGraphHeaders[counter] : "";
      fTargetBed = new BedReader2(fBedFile,true);
      BedReader2 bedReader = new BedReader2(bedGraph,true);
      BedData tmpBedData = new BedData();

      HashMap<Integer,ScoreTable> scoreTableHash = new HashMap<Integer,ScoreTable>();
      ScoreTable allScoreTable = new ScoreTable(rangeSize);
      
      // The combined table sits in the same map under ALL, so the output loop below writes it like
      // any annotation table.
      scoreTableHash.put(ALL,allScoreTable);
      
      int count=0;
      bedReader.setSetCheckFormat(false);
      while(fTargetBed.hasNext()){
        BedData bed = fTargetBed.next();

        
        // The bed score is read as an integer annotation code that picks the ScoreTable for this
        // site; a code above 4 only prints a warning and is still used.
        int positionAnnotation = (int)bed.getScore();

      
        
        if(positionAnnotation>4){
          System.out.println(positionAnnotation);
          System.out.println("Invalid score is given to bed file (the annotation should be 0, 1 or 2.");
        }
        ScoreTable scoreTable;
        // ** for stat output 
        if(scoreTableHash.containsKey(positionAnnotation)){
          scoreTable = scoreTableHash.get(positionAnnotation);
        }
        else{
          scoreTable = new ScoreTable(rangeSize);
          scoreTableHash.put(positionAnnotation, scoreTable);
        }
        
        
        //*** STAT part****//  
        count++;
        if(count%1000 == 0){
          System.out.println(count + " lines processed:");
          bed.dump();
        }
        
        // On the minus strand the window is flipped so fBRange stays upstream: a site at 5000 with
        // fBRange 1000 and fERange 500 gives 4500..6000 instead of 4000..5500; the start is
        // clamped at 0.
        int center = bed.getPosition(fCheckStyle);
        int from,to;
          
        if(bed.direction.equals("-")){
          from = Math.max(0, center - fERange);
          to   = center + fBRange;
        } else {
          from = Math.max(0, center - fBRange);
          to   = center + fERange;
        } 
        // The window overwrites the site's own coordinates so that intersect queries the bedgraph
        // over the whole range.
        bed.from = from;
        bed.to = to;
        
        //** target: real intersection data list 
        List<BedData> targetBeds = bedReader.intersect(bed);
        
        for(BedData data:targetBeds){

  
          tmpBedData.copy(data);
          // mirror Position
          
          if(bed.direction.equals("-")){
            // Minus-strand hits pass through mirrorPos(center) before the shift below, to match
            // the flipped window.
            tmpBedData.mirrorPos(center);
          }
          // for unifying start point;.
          tmpBedData.from -= (center - fBRange);
          tmpBedData.to   -= (center - fBRange);
          
          // Plus strand with defaults: center 5000 and hit 4120..4230 shift to 120..230, so fromID
          // 2 and toID 4 fill bins 2 and 3 (labels -900 and -850); toID is capped at rangeSize and
          // a negative fromID is raised to 0 below.
          int fromID = tmpBedData.from/fInterval;
          int toID   = Math.min(rangeSize,tmpBedData.to/fInterval);
          
          // Only signals on the same strand as the site are counted, and each counted bin is added
          // both to the annotation's table and to the combined one.
          if(bed.sameDirection(data)){
            if(fromID<0)
              fromID =0;
              
            double score = data.getScore();
            for(int i=fromID;i<toID;i++){
              scoreTable.rangeSignalCounts[i]++;
              scoreTable.rangeSignals[i] +=score;
              
              //**** all region stat
              allScoreTable.rangeSignalCounts[i]++;
              allScoreTable.rangeSignals[i] +=score;
            }
          }
        }// end for data list
        
      }// while data (bed)
      
      // HashMap order decides the column order, but header and data columns are appended in this
      // same loop, so they stay aligned.
      for( Map.Entry<Integer, ScoreTable> entry : scoreTableHash.entrySet()) {
        File outputDistFile=null;
        int annotationID =entry.getKey();
          
        ScoreTable scoreTable = entry.getValue();
          
        try {
          String name = getAnnotationName(annotationID);
          // Name is prefix, bed name without .bed, bedgraph name without .bedgraph, an underscore,
          // the annotation name, then .dist.
          outputDistFile = new File(outputDir+File.separator +fOutputFileNamePrefix+fTargetBed.getFile().getCanonicalFile().getName().replace(".bed","") + new File(bedGraph).getCanonicalFile().getName().replace(".bedgraph","") + "_"+name+".dist");
          System.out.println("Now writing " + fTargetBed.getFile().getAbsolutePath()+" info to dist file " + outputDistFile.getAbsolutePath());
          //** just get the file name from the bedgraph file.
          String header = new File(bedGraph).getCanonicalFile().getName().replace(".bedgraph","").replace(".bed","") +"_"+name;
          // if a header is given from the command line, use it instead
          if(!givenheader.isEmpty())
            header = givenheader +"_"+name;
          stringTableHeader.append("\t"+header);
        } catch (IOException e1) {
          e1.printStackTrace();
        }
        
        // If the file cannot be opened, the rows are printed to standard output instead.
        PrintStream out =System.out;
        try {
          out = new PrintStream(outputDistFile);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        
        //** write data 
        for(int i=0;i<rangeSize;i++){
          int start = -fBRange+i*fInterval;
          // A bin with no hits gives 0.0/0, which is NaN and is written as NA.
          double meanScore = (scoreTable.rangeSignals[i])/(scoreTable.rangeSignalCounts[i]);
          
          String meanScoreString = Double.isNaN(meanScore) ? "NA" : ""+meanScore;
          
          // Per-track row: bin start, score sum, hit count, mean.
          out.println(start+"\t"+scoreTable.rangeSignals[i]+"\t"+scoreTable.rangeSignalCounts[i]+"\t"+meanScoreString);
          
          stringTable[i].append("\t"+meanScoreString);
        }
        
        // end this loop so close; standard output, the fallback, stays open.
        if(out!=System.out) out.close();
      }
      bedReader.close();
      fTargetBed.close();
    }
  
    
    //***** for output DIST file; 
    try {
      // The combined file holds the pos column followed by one mean column per bedgraph and
      // annotation, in the order appended above.
      String outputFile = outputDir + File.separator + fOutputFileNamePrefix+ fTargetBed.getFile().getCanonicalFile().getName().replace(".bed", "")+".dist";
      System.out.println("Now writing to " + outputFile);
      PrintStream out = new PrintStream(new File(outputFile) );
      
      out.println(stringTableHeader.toString());
      for(int i=0;i<rangeSize;i++){
        out.println(stringTable[i].toString());
      }
      out.close();
      
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    
  } //** for run process;
  
  final int OTHER = 0;
  final int CODING = 1;
  final int PROMOTER = 2;
  final int ALL = 99;


  /**
   * Codes other than the four constants are also named all.
   */
  public String getAnnotationName(int annotationID){
    switch(annotationID){
    case OTHER:
      return "other";
    case CODING:
      return "coding";
    case PROMOTER:
      return "promoter";
    case ALL:
      return "all";
    default:
      return "all";
    }  
  }
  
  /**
   * Each element is followed by the separator, the last included, so {a,b} with "," gives "a,b,".
   */
  public String joinString(String[] data,String separator){
    StringBuffer buf = new StringBuffer();
    for(String d:data){
      buf.append(d).append(separator);
    }
    return buf.toString();
  }
  
  /**
   * Reads fBedGraphHeaders, so parseCommand has to run first.
   */
  public void status(){
    System.out.println("jobCount:" + fJobCount);
    System.out.println("interval:" + fInterval);
    System.out.println("brange:" + fBRange);
    System.out.println("erange:" + fERange);
    System.out.println("bedFile:" + fBedFile);
    System.out.println("OutputDir:" + fOutputDir);
    System.out.println("CheckStyle:" + fCheckStyle);
    System.out.println("BedGraphHeader:"+joinString(fBedGraphHeaders,","));
    System.out.println("BedGraph Files (signal files):"+ joinString(fBedGraphs," "));
  }
  
}
