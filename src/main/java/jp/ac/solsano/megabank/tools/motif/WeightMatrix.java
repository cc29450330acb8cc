/*
 * Holds a letter-by-position weight matrix read from a tab-separated file and samples sequences
 * from it with random deletions and insertions. The constructor parses the file, normalizing each
 * position's weights to sum to one, and then stores the two probabilities. getSequence draws one
 * letter per position through getSelectedPos and applies delete and getInsertChr at each position.
 * It leaves the deletion and insertion counts in fields that callers read right afterwards.
 */
package jp.ac.solsano.megabank.tools.motif;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class WeightMatrix {

    public WeightMatrix(String inputMatrixFile, double delProb, double insProb) {
        this.parseWeightMatrix(inputMatrixFile);
        this.setDelProb(delProb);
        this.setInsProb(insProb);
    }

    /**
     * Letters in file line order; index j here matches element j of every weight array.
     */
    List<String> letter = new ArrayList<String>();

    void addLetter(String letter) {
        this.letter.add(letter);
    }

    String getLetter(int pos) {
        return letter.get(pos);
    }

    List<double[]> weightList = new ArrayList<double[]>();

    double[] getWeight(int pos) {
        return weightList.get(pos);
    }

    /**
     * Normalizes in place, so {1,1,2} becomes {0.25,0.25,0.5}. A row summing to zero is stored
     * unchanged.
     */
    void addWeight(double[] contents) {
        double sum = 0;
        for (double content : contents)
            sum += content;
        if (sum != 0)
            for (int i = 0; i < contents.length; i++)
                contents[i] /= sum;
        weightList.add(contents);
    }

    public int getWeightMatrixLength() {
        return weightList.size();
    }

    public int getLetterSize() {
        return letter.size();
    }

    public List<String> getLetters() {
        return letter;
    }

    /**
     * Deletions and insertions in the sequence built by the latest getSequence call.
     */
    int delCount = 0;
    int insCount = 0;

    public int getDelCount() {
        return delCount;
    }

    public int getInsCount() {
        return insCount;
    }

    public String getSequence() {
        List<String> letters = getLetters();
        StringBuffer buf = new StringBuffer();
        int length = getWeightMatrixLength();
        delCount = 0;
        insCount = 0;
        for (int i = 0; i < length; i++) {
            // The insertion draw comes first, and its letter is appended after this position's
            // letter even when that letter is deleted; letter C with inserted G yields "CG".
            String ins = getInsertChr();
            if (!"".equals(ins))
                insCount++;
            String s;
            if (delete()) {
                s= "";
                delCount++;
            } else {
                s = letters.get(getSelectedPos(i));
            }
            buf.append(s).append(ins);
        }
        return buf.toString();
    }

    String[] chrs = {"A", "C", "G", "T"};

    double delProb = 0d;
    double insProb = 0d;

    public void setDelProb(double delProb) {
        this.delProb = delProb;
    }

    public void setInsProb(double insProb) {
        this.insProb = insProb;
    }

    public boolean delete() {
        if (delProb == 0) return false;
        // Math.random() returns values in [0,1), so delProb 0.01 deletes about one position in a
        // hundred.
        return Math.random() <= delProb;
    }

    public String getInsertChr() {
        if (insProb == 0d) return "";

        // One draw both decides the insertion and picks its letter: with insProb 0.01, val 0.006
        // gives (int)(0.6*4) = 2, so "G".
        double val = Math.random();
        if (val <= insProb) {
            int pos = (int) ((val / insProb) * 4);
            return chrs[pos];
        } else
            return "";
    }

    /**
     * Draws a letter index by subtracting weights until the value drops below zero. Example:
     * {0.25,0.25,0.5} with val 0.6 goes 0.35, 0.1, -0.4 and returns 2. An all-zero position
     * draws any letter alike.
     */
    public int getSelectedPos(int w) {
        double[] props = getWeight(w);
        double val = Math.random();
        int i;
        for (i = 0; i < props.length; i++) {
            val -= props[i];
            if (val < 0)
                break;
        }
        if (i == props.length)
            i = (int) (Math.random() * props.length);
        return i;
    }

    public void dump() {
        for (String l : getLetters())
            System.out.print(l + " ");
        System.out.println("");
        int weightsize = getWeightMatrixLength();
        for (int w = 0; w < weightsize; w++) {
            double[] ws = getWeight(w);
            for (double x : ws)
                System.out.print(x + " ");
            System.out.println("");
        }
    }

    private void parseWeightMatrix(String inputMatrixFile) {
        BufferedReader bufferedReader;
        FileReader fileReader;
        // Fixed 100 by 100 buffer indexed [position][letter].
        double[][] matrix = new double[100][100];
        try {
            fileReader = new FileReader(inputMatrixFile);
            bufferedReader = new BufferedReader(fileReader);

            String line;
            int pos = 0;
            int matrixLength = 0;
            while ((line = bufferedReader.readLine()) != null) {
                // Each line is a letter followed by one weight per position, so storing at
                // [i-1][pos] turns the letter lines into per-position rows.
                String[] weight = line.split("\t");
                String code = weight[0];
                this.addLetter(code);
                // The position count comes from the last line read; an empty file leaves it at 0
                // and both lists empty.
                matrixLength = weight.length - 1;
                for (int i = 1; i < weight.length; i++)
                    matrix[i - 1][pos] = Double.parseDouble(weight[i]);
                pos++;
            }
            int lettersize = getLetterSize();
            for (int i = 0; i < matrixLength; i++) {
                double[] content = new double[lettersize];
                for (int j = 0; j < lettersize; j++)
                    content[j] = matrix[i][j];
                this.addWeight(content);
            }

            bufferedReader.close();
            fileReader.close();
        } catch (Exception e) {
            // Any read or parse error, including more than 100 letters or positions, prints the
            // trace and ends the JVM with a failure status.
            e.printStackTrace();
            System.exit(1);
        }

    }
}
