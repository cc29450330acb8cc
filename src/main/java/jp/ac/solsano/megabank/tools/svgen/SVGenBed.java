package jp.ac.solsano.megabank.tools.svgen;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Class to generate SV list as BED format file. 
 */
public class SVGenBed {

	/** Logger instance for this module */
	static Logger logger = Logger.getLogger("SVGenBed");

	/** Singleton Object to keep configulation information */
	Configuration config = Configuration.getInstance();

	/**
	 * These fields are read when the object is constructed, so SVGenBed must be created after
	 * SVGen.checkParameters has filled Configuration.
	 */
	private String fasta = config.getFastaFileName();
	private String bedfilename = config.getBedFileName();

	private int invlen = config.getInvlen();
	private int invnum = config.getInvnum();
	private int invdev = config.getInvdev();
	private int inslen = config.getInslen();
	private int insnum = config.getInsnum();
	private int insdev = config.getInsdev();
	private int dellen = config.getDellen();
	private int delnum = config.getDelnum();
	private int deldev = config.getDeldev();
	private int duplen = config.getDuplen();
	private int dupnum = config.getDupnum();
	private int dupdev = config.getDupdev();
	private int duprep = config.getDuprep();
	private int duprdev = config.getDuprdev();
	private int tralen = config.getTralen();
	private int tranum = config.getTranum();
	private int tradev = config.getTradev();
	private int snprate = config.getSnprate();

	ArrayList<SVBedInfo> bed_list = new ArrayList<>();

	/**
	 * main process to create BED file
	 */
	public void mainProcess() {
		validateParameters();

		SVBedGenerator generator = new SVBedGenerator();
		generator.setFastaName(this.fasta);

		ArrayList<SVBedGenRecipe> recipes = new ArrayList<>();

		// recipe for INV
		SVBedGenRecipe inv_recipe = new SVBedGenRecipe();
		// Same settings as createRecipe would give.
		inv_recipe.setType(SVType.INV);
		inv_recipe.setLength(invlen);
		inv_recipe.setAmount(invnum);
		inv_recipe.setDeviation(invdev);
		recipes.add(inv_recipe);

		// recipe for INS
		SVBedGenRecipe ins_recipe = createRecipe(SVType.INS, inslen, insnum, insdev);
		recipes.add(ins_recipe);

		// recipe for DEL
		SVBedGenRecipe del_recipe = createRecipe(SVType.DEL, dellen, delnum, deldev);
		recipes.add(del_recipe);

		// recipe for DUP
		SVBedGenRecipe dup_recipe = createRecipe(SVType.DUP, duplen, dupnum, dupdev);
		dup_recipe.setRepeat(duprep);
		dup_recipe.setRepeatDeviation(duprdev);
		recipes.add(dup_recipe);

		// recipe for TRA
		SVBedGenRecipe tra_recipe = createRecipe(SVType.TRA, tralen, tranum, tradev);
		recipes.add(tra_recipe);

		// recipe for SNP
		SVBedGenRecipe snp_recipe = createRecipe(SVType.SNP, 1, snprate, 1);
		// For SNP the amount slot carries snprate, a reciprocal rate, not a count. Length and
		// deviation are fixed at 1.
		recipes.add(snp_recipe);

		for (SVBedGenRecipe dump_recipe : recipes) {
			SVGenBed.logger.debug(dump_recipe);
		}

		// Recipes are handed over in the order INV, INS, DEL, DUP, TRA, SNP.
		ArrayList<SVBedInfo> bed_list = generator.generateBedInfo(recipes);

		outputBedInfo(bed_list);
	}

	/**
	 * hook to validate command line arguments; currently does nothing
	 */
	private void validateParameters() {
	}

	/**
	 * outputBedInfo routine
	 * @param list arraylist of SVBedInfo instances to write into file
	 */
	private void outputBedInfo(ArrayList<SVBedInfo> list) {
		try {
			BufferedWriter bed = null;

			// With no BED name in Configuration, records go to stdout instead of a file.
			if (bedfilename != null) {
				bed = new BufferedWriter(new OutputStreamWriter(new DataOutputStream(new FileOutputStream(new File(bedfilename)))));
			}

			for (SVBedInfo bi : list) {
				String str = bi.toString();
				if (bed != null) {
					// The file always gets "\n" line endings, while the stdout path uses println
					// and so the platform separator.
					bed.write(str + "\n");
				} else {
					System.out.println(bi);
				}
			}

			if (bedfilename != null) {
				bed.close();
			}
		} catch (FileNotFoundException e) {
			// I/O failures are only printed, and mainProcess returns normally with whatever output
			// was written.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * create SV recipe instance for Generator
	 * 
	 * @param type SVTYPE instance for svtype
	 * @param len  SV length
	 * @param num  number of SV
	 * @param dev  deviation length of SV
	 * @return     newly created instance
	 */
	private SVBedGenRecipe createRecipe(
			SVType type,
			int len,
			int num,
			int dev) {
		SVBedGenRecipe recipe = new SVBedGenRecipe();

		recipe.setType(type);
		recipe.setLength(len);
		recipe.setAmount(num);
		recipe.setDeviation(dev);

		return recipe;
	}
}
