/*
 * Reads every .vcf file in a folder in parallel, line by line, after each file's #CHROM header.
 * For each data line of the first listed file, it gathers five INFO depth keys across every file
 * whose line at the same index has the same chromosome and position. Per key it computes the mean,
 * a standard deviation from the sum of squares, and five bucket counts, then writes one
 * tab-separated line per site. Rows are matched by line order, not by searching positions.
 */
package jp.ac.solsano.megabank.tools.vcf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class VCFDEPCouner {
	public static final String DEFAULT_OUTPUT_FILE = "stdout";
	public static final String APPNAME = "VCFHeteroIntervalCouter";
	static final boolean DEFAULT_DEBUG_FLAG = false;

	/**
	 * Order here fixes the order of the column groups in each output row; each key contributes
	 * seven columns.
	 */
	public static String[] deplist = { "DEP", "DEP5", "DEP10", "DEP15", "DEP20" };

	@Argument(index = 0, metaVar = "CMD", required = true, usage = "main command: index search")
	private String command = "ref.fa";

	@Option(name = "--input", usage = "input VCF folder: default stdin")
	private static String inputVCFFile = "stdin";

	@Option(name = "--output", usage = "save the output VCF file")
	private String outputVCFFile = "stdout";

	/**
	 * Accepts only names ending in lowercase ".vcf".
	 */
	static FilenameFilter filter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			if (name.endsWith(".vcf")) {
				return true;
			} else {
				return false;
			}
		}
	};

	public static void main(final String[] args) throws Exception {

		VCFDEPCouner app = new VCFDEPCouner();
		CmdLineParser args_parser = new CmdLineParser(app);

		try {
			args_parser.parseArgument(args);
		} catch (CmdLineException e) {
			System.err.println(e.getMessage());
			System.err.println("Example: java " + APPNAME
					+ " --input <VCF> --output <VCF>");
			args_parser.printUsage(System.out);
			return;
		}
		String line;
		File dir = new File(inputVCFFile);
		//入力ディレクトリからVCFファイルのリストを取得
		File[] files = dir.listFiles(filter);
		// listFiles returns null when the path is not a directory or cannot be read.
		if (files == null) {
			throw new FileNotFoundException(inputVCFFile + " is not a folder");
		}
		System.err.println("file count:" + files.length);
		BufferedReader[] bufferedReader = new BufferedReader[files.length];
		// Each reader is left just past its #CHROM line, so its next readLine returns the first
		// data line.
		for (int i = 0; i < files.length; i++) {
			System.err.println("file count:" + files[i]);
			bufferedReader[i] = new BufferedReader(new FileReader(files[i]));
			// #CHROMの行まで遷移
			while ((line = bufferedReader[i].readLine()) != null
					&& !line.matches("^#CHROM.*")) {
			}

		}

		File fileout = new File(app.outputVCFFile);
		BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(
				fileout));
		//VCFの行数取得
		int count = 0;
		// The first listed file drives the loop; every other file is read exactly one line per
		// iteration, keeping all readers on the same line index.
		while ((line = bufferedReader[0].readLine()) != null) {
			count++;
			List<VCFDEPCounerModel> vdcmodellist = new ArrayList<VCFDEPCounerModel>();

			//VCFのヘッダー部を分割
			VCFRecordHeader record = new VCFRecordHeader(line);
			//DEPとその閾値毎のループ
			for (String dep : deplist) {
				// The first file's value seeds count, total and sum of squares for this key at
				// this site.
				VCFDEPCounerModel vdcmodel = new VCFDEPCounerModel();
				//染色体のセット
				vdcmodel.setChromosomeNumber(record.getChromosomeNumber());
				//VCFのDEPの取得
				int depnum = record.getInfosplit(dep);
				//POSのセット
				vdcmodel.setPosition(record.getPosition());
				//カウントアップ
				vdcmodel.setCount(vdcmodel.getCount() + 1);
				//DEPの和算
				vdcmodel.setTotal(vdcmodel.getTotal() + depnum);
				//DEPの二乗和
				vdcmodel.setStandardDeviation_dep(
						depnum * depnum);
				//DEP情報のセット
				vdcmodel.setDep(dep);

				//個々のモデルに情報を設定
				if (depnum <= 5) {
					vdcmodel.setCount1_dep(vdcmodel.getCount1_dep() + 1);
				}

				if (depnum < 10) {
					vdcmodel.setCount2_dep(vdcmodel.getCount2_dep() + 1);
				}

				if (depnum >= 10 && depnum <= 50) {
					vdcmodel.setCount3_dep(vdcmodel.getCount3_dep() + 1);
				}

				if (depnum > 50) {
					vdcmodel.setCount4_dep(vdcmodel.getCount4_dep() + 1);
				}

				if (depnum >= 60) {
					vdcmodel.setCount5_dep(vdcmodel.getCount5_dep() + 1);
				}
				//親ListにDEP毎にmodelの情報を追加
				vdcmodellist.add(vdcmodel);
			}
			//VCFファイルの数に合わせてループ
			for (int j = 1; j < files.length; j++) {
				record = new VCFRecordHeader(bufferedReader[j].readLine());
				//DEPとその閾値毎のループ
				int i = 0;
				for (String dep : deplist) {
					// Models were added in deplist order, so index i pairs each model with its
					// key.
					VCFDEPCounerModel vdcmodel = vdcmodellist.get(i);
					//VCFから得られた染色体数と現在保持しているmodelの染色体数が一致している、かつPOSの位置が一致しているか
					if (vdcmodel.getChromosomeNumber()
							.equals(record.getChromosomeNumber())
							&& vdcmodel.getPosition() == record
									.getPosition()) {
						int depnum = record.getInfosplit(dep);
						vdcmodel.setCount(vdcmodel.getCount() + 1);
						vdcmodel.setTotal(vdcmodel.getTotal() + depnum);
						//depの値の二乗を加算し、標準偏差の計算に利用する二乗和を作る

						vdcmodel.setStandardDeviation_dep(
								vdcmodel.getStandardDeviation_dep()
										+ depnum * depnum);
						System.err.println("sd:"+vdcmodel.getStandardDeviation_dep());

						//個々のModelに個数情報を設定
						if (depnum <= 5) {
							vdcmodel.setCount1_dep(
									vdcmodel.getCount1_dep() + 1);
						}

						if (depnum < 10) {
							vdcmodel.setCount2_dep(
									vdcmodel.getCount2_dep() + 1);
						}

						if (depnum >= 10 && depnum <= 50) {
							vdcmodel.setCount3_dep(
									vdcmodel.getCount3_dep() + 1);
						}

						if (depnum > 50) {
							vdcmodel.setCount4_dep(
									vdcmodel.getCount4_dep() + 1);
						}

						if (depnum >= 60) {
							vdcmodel.setCount5_dep(
									vdcmodel.getCount5_dep() + 1);
						}

					}
					i++;
				}
			}
			String writest = "";
			for (int i = 0; i < vdcmodellist.size(); i++) {
				// All models of a row share one site, so chromosome and position are written once
				// from the first model.
				if (i == 0) {
					writest = vdcmodellist.get(i).getChromosomeNumber() + "\t"
							+ vdcmodellist.get(i).getPosition() + "\t";
				}
				// Variance is the mean of squares minus the squared mean: depths 4 and 6 give mean
				// 5, sum of squares 52, 52/2 - 25 = 1, so a deviation of 1.
				double avg = (double) vdcmodellist.get(i).getTotal()
						/ vdcmodellist.get(i).getCount();
				double sd2 = vdcmodellist.get(i).getStandardDeviation_dep()
						/ vdcmodellist.get(i).getCount()
						- avg * avg;
				writest += avg
						+ "\t" + Math.sqrt(sd2) + "\t"
						+ vdcmodellist.get(i).getCount1_dep()
						+ "\t" + vdcmodellist.get(i).getCount2_dep()
						+ "\t" + vdcmodellist.get(i).getCount3_dep()
						+ "\t" + vdcmodellist.get(i).getCount4_dep()
						+ "\t" + vdcmodellist.get(i).getCount5_dep()
						+ "\t";
			}

			// Each row ends with a trailing tab after the last key's columns.
			bufferedWriter.write(writest);
			bufferedWriter.newLine();
		}
		for (int i = 0; i < files.length; i++) {
			bufferedReader[i].close();
		}
		bufferedWriter.close();
	}
}
