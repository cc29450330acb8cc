/*
 * Builds and applies a quality recalibration table keyed by read position, reported quality and
 * the three bases ending at each position. TableCoordinator counts every usable base into total,
 * and each base that bq_util.checkTruth rejects into data. pushData turns each cell's data/total
 * ratio into a Phred-style quality through calculate_Quality and writes the resulting RData table,
 * while dumpData and loadDump save and restore the raw counts. setData reads a written table back
 * into RData, and Recalibrator replaces each quality from it. The character 'y' marks a cell with
 * no usable estimate, and Recalibrator keeps the original quality there.
 */
package jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.aln3;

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

public class aln3 extends BQ_ReCalibrator{
        /**
         * Counts of bases that disagree with the reference, per position, quality index and
         * pattern.
         */
        DataStore data;
        /**
         * Counts of all bases considered, on the same axes as data; data/total per cell is the
         * error rate that pushData converts.
         */
        DataStore total;
        /**
         * Recalibrated quality characters, filled by pushData or setData and read by Recalibrator.
         */
        RecabData RData;

        /**
         * Builds empty data and total stores and an RData table, all sized by Const.ReadLength and
         * Const.QualityRange, for a counting pass.
         */
        public aln3(){
                data = new DataStore(Const.ReadLength ,Const.QualityRange);
                total = new DataStore(Const.ReadLength,Const.QualityRange);
                RData= new RecabData(Const.ReadLength,Const.QualityRange);
        }
        /**
         * Builds only RData and data, then loads the table written by pushData; total stays null,
         * so TableCoordinator, pushData and dumpData need the no-argument constructor.
         */
        public aln3(String filename){
                RData= new RecabData(Const.ReadLength,Const.QualityRange);
                data = new DataStore(Const.ReadLength ,Const.QualityRange);
                setData(filename);
        }
        @Override
        public void TableCoordinator(Fragment_p f){
                f.checkComplement();
                // Starts at 2 because each base's pattern is the two preceding bases plus itself,
                // e.g. at i = 2 it is Seq[0..2].
                for(int i=2;i<f.Seq.length();i++){
                        // Bases whose reference is '*' or whose getQual is 'N' are left out of
                        // both counts.
                        if(f.Ref.charAt(i) == '*' || f.getQual(i) == 'N') continue;

                        total.add(i,f.getQual(i),f.Seq.substring(i-2,i+1));
                        // Only a base that checkTruth rejects and that is not N or n counts as an
                        // error, so uncalled bases never raise the error rate.
                        if(!bq_util.checkTruth(f.Seq.charAt(i),f.Ref.charAt(i)) && !(f.Seq.charAt(i) == 'N'|| f.Seq.charAt(i) == 'n')){
                                data.add(i,f.getQual(i),f.Seq.substring(i-2,i+1));
                        }
                }
        }

        @Override
        public ArrayList<String> Recalibrator(__Fragment f){
                StringBuffer ret = new StringBuffer();
                for(int i=0;i<f.Seq.length();i++){
                        char tmp = 'y';
                        // The first two bases have no full three-base pattern, so their qualities
                        // are copied unchanged.
                        if(i < 2){
                                ret.append(f.Qual.charAt(i));
                        }else{
                                        // RData is indexed by numeric quality, so the character
                                        // has Const.QualOffset subtracted first, the same shift
                                        // DataStore.add applies.
                                        tmp = RData.get(i,f.Qual.charAt(i)-Const.QualOffset,f.Seq.substring(i-2,i+1));
                                        data.add(i,f.Qual.charAt(i),f.Seq.substring(i-2,i+1)); 
			 	        // 'y' means pushData found no usable estimate for this cell, so the
			 	        // original quality is kept.
			 	        if(tmp == 'y'){
					    tmp = f.Qual.charAt(i);
	                    }
                                ret.append(tmp);
                        }
                }
                // Returns a one-element list holding the new quality string, one character per
                // base of Seq.
                ArrayList<String> r = new ArrayList<String>();
                r.add(new String(ret));
                return r;
        }

        @Override
        public void setData(String filename){

		try{
			FileReader filereader = new FileReader(filename+".aln3");
			BufferedReader bufferedreader = new BufferedReader(filereader);

			int i = 0;
			int j = 0;
			String buf = "";
			// Each line is one (position, quality) pair in pushData's order: line j is position j
			// / Const.QualityRange and quality j % Const.QualityRange, and token index i is the
			// pattern slot.
			while( (buf=bufferedreader.readLine()) != null ){
				StringTokenizer tokenizer = new StringTokenizer(buf, "~");
				i=0;
				while(tokenizer.hasMoreTokens()){
					// Only the first character of each '~'-separated token is stored.
					RData.set(tokenizer.nextToken().charAt(0), j / Const.QualityRange, j % Const.QualityRange, i);
					i++;
				}
				j++;
			}
		}catch(IOException e){
			System.err.println(e + "ファイル読み込みに失敗しました。aln3.");
			// Without the table every quality would become a NUL character, so the run stops.
			throw new RuntimeException(e);
        }
    }
    
    @Override
    public void pushData(String filename){
    	
    	System.err.print("begin writing...aln3\n");
    	// Raw counts go to the .aln3.data and .aln3.norm files before the table is computed.
    	dumpData(filename);

        try {
            FileWriter filewriter = new FileWriter(filename+".aln3");
            System.err.printf("rev 2013.04.24\n");
            // Lines run over position then quality, and tokens over the 64 pattern slots, which is
            // the layout setData reads back.
            for(int x=0;x<total.size_x;x++){
                for(int y=0;y<total.size_y;y++){
                    for(int z=0;z<total.size_z;z++){
                        long total_t = 0;
                        long data_t = 0;
                        // A cell with no mismatches gets 'y', so Recalibrator keeps the original
                        // quality there; calculate_Quality is only reached with data_t at least 1.
                        if(data.get(x,y,z) < 1){
                            RData.set('y',x,y,z);
                        }else{
                            data_t = data.get(x,y,z);
                            total_t = total.get(x,y,z);

                            char Quality_t = calculate_Quality(data_t, total_t) ;
                            RData.set(Quality_t, x, y, z);
                        }
                        // Each cell is written as its table character followed by '~'.
                        filewriter.write(String.valueOf(RData.get(x, y, z))+"~");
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
            FileWriter fw_data = new FileWriter(filename + ".aln3.data");
            FileWriter fw_norm = new FileWriter(filename + ".aln3.norm");

            // Here lines run over position then pattern and tokens over quality, a different order
            // from pushData's table; loadDump decodes this order.
            for(int x=0;x<total.size_x;x++){
                for(int z=0;z<total.size_z;z++){
                    for(int y=0;y<total.size_y;y++){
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
            FileReader fr_data = new FileReader(filename + ".aln3.data");
            FileReader fr_norm = new FileReader(filename + ".aln3.norm");

            BufferedReader br_data = new BufferedReader(fr_data);
            BufferedReader br_norm = new BufferedReader(fr_norm);

            int i = 0;
            int j = 0;
            String buf = "";
            while( (buf=br_data.readLine()) != null ){
                StringTokenizer tokenizer = new StringTokenizer(buf, "~");
                i=0;
                // Line j holds position j/64 and pattern j%64, as dumpData writes them; the token
                // index is the quality.
                while(tokenizer.hasMoreTokens()){
                    data.add(Long.parseLong(tokenizer.nextToken()),j / data.size_z,i,j % data.size_z);
                    i++;
                }
                j++;
            }

            // j restarts so the norm file's lines map to the same cells as the data file's.
            j = 0;
            while( (buf=br_norm.readLine()) != null ){
                StringTokenizer tokenizer = new StringTokenizer(buf, "~");
                i=0;
                while(tokenizer.hasMoreTokens()){
                    total.add(Long.parseLong(tokenizer.nextToken()),j / total.size_z,i,j % total.size_z);
                    i++;
                }
                j++;
            }
        }catch(IOException e){
            System.err.println(e + "ファイル読み込みに失敗しました。lqs.");
        }


    }

    /**
     * Reads the string as a base-4 number with the first character as the lowest digit, G = 0, C =
     * 1, A = 2, T = 3; e.g. "ACT" gives 2 + 1*4 + 3*16 = 54. Three bases span 0 to 63, the 64
     * slots the stores reserve, and any other character, such as N, adds nothing and so codes like
     * G.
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

    /**
     * Turns a mismatch count and a total into a quality character, or 'y' when there is no
     * estimate to use.
     */
    private static char calculate_Quality(double data, double total){
        // A single observation that was itself a mismatch gives no estimate.
        if(total == 1 && data == 1){
            return 'y';
        }
        // Zero mismatches would give log10(0); counting one keeps the quality finite, e.g. 0 of
        // 1000 becomes 1/1000, quality 30.
        if(total > 0 && data == 0) data+=1; 

        // total = 0 is raised to 1 to avoid dividing by zero.
        if(total==0) total = 1;
        double tmp = data / total;
        tmp = -10 * Math.log10(tmp);

        // An infinite result, from a ratio of 0 when both counts were 0, is treated as quality 0.
        if(Double.isInfinite(tmp)){
            tmp = 0;
        }
        char ret = 0;

        // Qualities below 1, that is ratios above about 0.79, are clamped to 0.1, which floors to
        // tp = 0 and skips the observation check below.
        if(Math.floor(tmp) < 1){
            System.err.printf("illigal_Quality,%f,data:%f,total:%f\n",tmp,data,total);
            tmp = 0.1;
        }
        // Values at or above Const.QualityRange are capped to 41.
        if(Math.floor(tmp) >= Const.QualityRange){
            System.err.printf("very high Quality,%f,data:%f,total:%f\n",tmp,data,total);
		    tmp = 41;
		}
        // Worked case: 5 mismatches of 1000 give -10*log10(0.005) ≈ 23.0, so tp = 23; tp/10 is
        // integer division, 2, so at least 10^2 = 100 observations are needed, and 1000 passes,
        // returning the character for 23 + Const.QualOffset.
        int tp = (int) Math.floor( tmp );
        // too few observations to support this quality
        if(tp != 0 && total < Math.pow(10,tp/10)){
            return 'y';
        }else{
        	ret = bq_util.intToChar(tp+Const.QualOffset);
		}
        return ret;

    }

    @Override
    public void dumpfreq(String filename){

        try {
            FileWriter fw_data = new FileWriter(filename+".aln3.freq");

            // Writes only the mismatch counts, one line per (position, quality) with tokens over
            // the pattern slots.
            for(int x=0;x<data.size_x;x++){
                for(int y=0;y<data.size_y;y++){
                    for(int z=0;z<data.size_z;z++){
                        fw_data.write(Long.toString(data.get(x, y, z)) + "~");
                    }
                    fw_data.write("\n");
                }
            }
            fw_data.close();
        }catch (Exception e){
            e.printStackTrace();
        }    	
    }

}
