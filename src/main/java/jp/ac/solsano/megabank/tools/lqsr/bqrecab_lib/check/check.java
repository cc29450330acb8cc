/*
 * Gathers mismatch statistics by read position, quality index and three-base pattern without
 * producing recalibrated qualities. TableCoordinator fills data and total in a counting pass, and
 * for bases whose isSNP character is '0' it also fills SNPdata and SNPtotal. pushData writes data
 * and then total as comma-separated counts to a .out file, while dumpData and loadDump save and
 * restore data and total in '~'-separated .data and .norm files. Recalibrator returns an empty
 * list, and setData and dumpfreq do nothing.
 */
package jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.check;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.BQ_ReCalibrator;
import jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.Const;
import jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.Fragment_p;
import jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.__Fragment;
import jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.bq_util;

public class check extends BQ_ReCalibrator{
    DataStore data;
    DataStore total;
    RecabData RData; // not use
    DataStore SNPdata;
    DataStore SNPtotal;
    boolean donotCountNRBases;
    public check(){
    	data = new DataStore(Const.ReadLength ,Const.QualityRange);
    	total = new DataStore(Const.ReadLength,Const.QualityRange);
    	SNPdata = new DataStore(Const.ReadLength ,Const.QualityRange);
    	SNPtotal = new DataStore(Const.ReadLength,Const.QualityRange);
    	RData= new RecabData(Const.ReadLength,Const.QualityRange);
        donotCountNRBases = false;
    }
    /**
     * Same as the no-argument constructor, but sets donotCountNRBases from the argument.
     */
    public check(boolean _NR){
        data = new DataStore(Const.ReadLength ,Const.QualityRange);
        total = new DataStore(Const.ReadLength,Const.QualityRange);
        SNPdata = new DataStore(Const.ReadLength ,Const.QualityRange);
        SNPtotal = new DataStore(Const.ReadLength,Const.QualityRange);
        RData= new RecabData(Const.ReadLength,Const.QualityRange);
        donotCountNRBases = _NR;
    }
    /**
     * Builds only RData; setData is empty here, so data, total and the SNP stores stay null for
     * this instance.
     */
    public check(String filename){
    	RData= new RecabData(Const.ReadLength,Const.QualityRange);
    	setData(filename);
    }
    @Override
    public void TableCoordinator(Fragment_p f){
    	f.checkComplement();
    	// Starts at 2 because each pattern is the two preceding bases plus the current one.
    	for(int i=2;i<f.Seq.length();i++){
    		// Skips bases with a '*' reference or a raw quality character at or above 'J'; this
    		// test reads f.Qual directly, not getQual.
    		if(f.Ref.charAt(i) == '*' || f.Qual.charAt(i)>='J') continue;
    		
    		total.add(i,f.getQual(i),f.Seq.substring(i-2,i+1));
    		// data counts a base whenever checkTruth rejects it against the reference.
    		if(!bq_util.checkTruth(f.Seq.charAt(i),f.Ref.charAt(i))) data.add(i,f.getQual(i),f.Seq.substring(i-2,i+1));

    		// The SNP stores repeat the same counting only for positions whose isSNP character is
    		// '0'.
    		if(f.isSNP.charAt(i) == '0'){
    			SNPtotal.add(i, f.getQual(i), f.Seq.substring(i-2,i+1));
    			if(!bq_util.checkTruth(f.Seq.charAt(i),f.Ref.charAt(i))) SNPdata.add(i,f.getQual(i),f.Seq.substring(i-2,i+1));
    		}
    	}
    }
    	
	@Override
	public ArrayList<String> Recalibrator(__Fragment f){
		ArrayList<String> r = new ArrayList<String>();
		return r;
	}

    @Override
    public void setData(String filename){}


    @Override
    public void pushData(String filename){
        try {
            FileWriter filewriter = new FileWriter(filename+".out");

            // data is written first, lines over position then pattern with tokens over quality,
            // then two blank lines, then total in the same layout.
            for(int x=0;x<data.size_x;x++){
                for(int z=0;z<data.size_z;z++){
                    for(int y=0;y<data.size_y;y++){
                        filewriter.write(Long.toString(data.get(x,y,z))+",");
                    }
                    filewriter.write("\n");
                }
            }
            filewriter.write("\n\n");
            for(int x=0;x<total.size_x;x++){
                for(int z=0;z<total.size_z;z++){
                    for(int y=0;y<total.size_y;y++){
                        filewriter.write(Long.toString(total.get(x,y,z))+",");
                    }
                    filewriter.write("\n");
                }
            }
            filewriter.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    	
    }

    @Override
    public void dumpData(String filename){
        try{
            FileWriter fw_data = new FileWriter(filename + ".data");
            FileWriter fw_norm = new FileWriter(filename + ".norm");

            // Lines run over position then quality, and tokens over pattern, the order loadDump
            // decodes.
            for(int x=0;x<total.size_x;x++){
                for(int y=0;y<total.size_y;y++){
                    for(int z=0;z<total.size_z;z++){
                        fw_data.write(Long.toString(data.get(x, y, z)) + "~");
                        fw_norm.write(Long.toString(total.get(x, y, z)) + "~");
                    }
                    fw_data.write("\n");
                    fw_norm.write("\n");
                }
            }
            fw_data.close();
            fw_norm.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void loadDump(String filename){
        try{
            FileReader fr_data = new FileReader(filename + ".data");
            FileReader fr_norm = new FileReader(filename + ".norm");

            BufferedReader br_data = new BufferedReader(fr_data);
            BufferedReader br_norm = new BufferedReader(fr_norm);

            int i = 0;
            int j = 0;
            String buf = "";
            while( (buf=br_data.readLine()) != null ){
                StringTokenizer tokenizer = new StringTokenizer(buf, "~");
                i=0;
                while(tokenizer.hasMoreTokens()){
                    // Line j is position j / Const.QualityRange and quality j %
                    // Const.QualityRange, and token i is the pattern, matching dumpData's layout.
                    data.add(Long.parseLong(tokenizer.nextToken()),j / Const.QualityRange,j % Const.QualityRange,i);
                    i++;
                }
                j++;
            }

            // j restarts so the norm lines map to the same cells as the data lines.
            j = 0;
            while( (buf=br_norm.readLine()) != null ){
                StringTokenizer tokenizer = new StringTokenizer(buf, "~");
                i=0;
                while(tokenizer.hasMoreTokens()){
                    total.add(Long.parseLong(tokenizer.nextToken()),j / Const.QualityRange,j % Const.QualityRange,i);
                    i++;
                }
                j++;
            }
        }catch(IOException e){
            System.err.println(e + "ファイル読み込みに失敗しました。lqs.");
        }


    }
    
    /**
     * Same base-4 coding as aln3.make_pattern: G = 0, C = 1, A = 2, T = 3, with the first
     * character as the lowest digit; e.g. "GGT" gives 0 + 0 + 3*16 = 48, and other characters add
     * nothing.
     */
    public static int make_pattern(String str){
        int ret = 0;
        for(int i=0;i<str.length();i++){
        	switch(str.charAt(i)){
        		case 'A':
        		case 'a':
        			// The compound += narrows the double product back to int.
        			ret += 2 * Math.pow(4,i);;
        			break;
        		case 'G':
        		case 'g':
        			ret += 0 * Math.pow(4,i);;
        			break;
        		case 'C':
        		case 'c':
        			ret += 1 * Math.pow(4,i);;
        			break;
        		case 'T':
        		case 't':
        			ret += 3 * Math.pow(4,i);;
        			break;
        	}
        }
        return ret;
    }
	
	@Override
	public void dumpfreq(String filename){}

}
