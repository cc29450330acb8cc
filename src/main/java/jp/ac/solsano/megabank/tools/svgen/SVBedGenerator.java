/*
 * Turns a list of recipes into randomly placed variant records over a FASTA reference.
 * generateBedInfo sorts translocations first, loads the FASTA named by setFastaName, then for each
 * recipe draws lengths and positions from one seeded Mersenne Twister and fills type-specific end
 * and extra fields. Candidates that overrun a chromosome, overlap an accepted record or touch N
 * bases are rejected and counted in error_counter, which is shared by all recipes and only ever
 * incremented; once it reaches the configured retry limit the process exits. Accepted records are
 * returned in the order they were generated.
 */
package jp.ac.solsano.megabank.tools.svgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.math3.random.MersenneTwister;
import org.apache.log4j.Logger;

public class SVBedGenerator
{
	static Logger logger = Logger.getLogger("SVBedGenerator");

	Configuration config = Configuration.getInstance();
	
	/**
	 * One seeded generator drives every random choice here, so the same seed and inputs repeat the
	 * same output.
	 */
	MersenneTwister mersenneTwister =new MersenneTwister(config.getSeed());

	FastaData fasta_data;
	String fasta = null;

	int error_counter = 0;
	int retry_count = config.getRetry();
	
	public void setFastaName(String fasta){this.fasta = fasta;}

	public ArrayList<SVBedInfo> generateBedInfo(ArrayList<SVBedGenRecipe> recipes)
	{
		//!placing TRA before all other types.
		Collections.sort(
			recipes,
			new Comparator<SVBedGenRecipe>()
			{
				@Override
				public int compare(SVBedGenRecipe e1, SVBedGenRecipe e2)
				{
					logger.debug("compare " + e1.getType() + " " + e2.getType());
					// Sorts the caller's list in place; Collections.sort is stable and this
					// returns 0 for any two non-TRA or two TRA recipes, so those keep their input
					// order.
					int rc = 0;
					SVType type1 = e1.getType();
					SVType type2 = e2.getType();

					if(type1 == SVType.TRA && type2 != SVType.TRA)
					{
						return -1;
					}
					else if(type1 != SVType.TRA && type2 == SVType.TRA)
					{
						return 1;
					}
					return rc;
				}
			});
					
		ArrayList<SVBedInfo> bed_list = new ArrayList<SVBedInfo>();
		
		fasta_data = new FastaData(fasta);
		
		long total_seq_size = fasta_data.getTotalSeqSize();
		
		for(SVBedGenRecipe recipe : recipes)
		{
			SVType type = recipe.getType();
			int length = recipe.getLength();
			int amount = recipe.getAmount();
			
			int deviation = recipe.getDeviation();
			
			// For SNP the amount becomes a count from spacing, e.g. 3,000,000 total bases with
			// amount 1000 gives 3000 SNPs; an amount of 0 stays 0 and skips the loop.
			if(type == SVType.SNP && amount != 0)
			{
				amount = (int)(total_seq_size / amount);
			}
			
			// Rejected candidates leave through continue without decrementing amount, so the loop
			// retries until amount records are accepted; a recipe length of 0 skips the recipe,
			// SNPs included.
			while(amount > 0 && length > 0)
			{
				if(type == SVType.SNP)
				{
					length = 1;
					//!no deviation involved.
				}
				else
				{
					length = getDeviatedLength(recipe.getLength(), deviation);
				}
				
				// Checked before each attempt against rejections accumulated over every recipe
				// handled so far.
				if(error_counter >= retry_count)
				{
					logger.error("Can not create bed file. Too many or too big sv.");
					System.exit(-1);
				}
				
				// The drawn global address lies between 1 and size - 1, and is mapped to its
				// chromosome and a local offset below.
				long address = getAddressRandomly(total_seq_size);
				logger.debug("generate random address :" + address);
				
				String chromosome = fasta_data.getChromosomeName(address);
				logger.debug("target chromosome:"+chromosome);

				long chromosome_start = fasta_data.getGlobalStartAddress(chromosome);
				long chromosome_end = fasta_data.getGlobalEndAddress(chromosome);
				
				SVBedInfo bedInfo = new SVBedInfo();
				bedInfo.setRname(chromosome);
				bedInfo.setStart(address - chromosome_start);
				bedInfo.setLength(length);
				bedInfo.setType(type);

				switch(type)
				{
					case INV:
						// Inversion covers start to start + length.
						bedInfo.setEnd(address - chromosome_start + length);
						bedInfo.setExtra("*");
						break;
						
					case INS:
						//!ins has only location
						//!later bed to fq will be applied to this old one base location.
						bedInfo.setEnd(address - chromosome_start);
						bedInfo.setExtra(getRandomSequence(length));
						break;
					
					case DEL:
						// Bounds are checked on global addresses against the chromosome's global
						// end.
						if(address + length > chromosome_end)// -->NO SWAP
						{
							//!too big deletion size.
							error_counter++;
							continue;
						}
						
						bedInfo.setEnd(address - chromosome_start + length);
						
						byte[] del_bytes; 
						del_bytes = fasta_data.getBase(
												chromosome,
												(int)(address - chromosome_start),
												(int)(address - chromosome_start + length));
							// The reference bases of the deleted span are kept as text in extra.
							String del_extra = new String(del_bytes);
						bedInfo.setExtra(del_extra);
						break;
						
					case DUP:
						if(address + length > chromosome_end)// -->NO SWAP
						{
							//!duplication exceeds chromosome edge
							error_counter++;
							continue;
						}
						
						bedInfo.setEnd(address - chromosome_start + length);

							int repeat_times = recipe.getRepeat();
							int repeat_dev = recipe.getRepeatDeviation();

							// The repeat count gets its own normal draw; a mean repeat of 0 yields
							// 0.
							int repeat = getDeviatedLength(repeat_times,repeat_dev);

						bedInfo.setExtra(String.valueOf(repeat));
						
						break;
						
					case TRA:
						//!trans location is always at the end of chromosome
						address = chromosome_end - length;				
						bedInfo.setStart(address - chromosome_start + 1);//SWAP!,1origin
						bedInfo.setEnd(chromosome_end - chromosome_start + 1);

						String tra_extra = getTranslocateAnother(chromosome, length);
						// With no other chromosome there is nothing to swap with, so it is a retry.
						if(tra_extra.equals("N/A"))
						{
							error_counter++;
							continue;
						}
						bedInfo.setExtra(tra_extra);

						break;
					case SNP:
						// Zero-width record; exactly one reference base is read at start.
						bedInfo.setEnd(address - chromosome_start);//address to address

						Base origBase = new Base();
						byte[] data_byte;

						data_byte = fasta_data.getBase(chromosome,
												(int)(address - chromosome_start),
												(int)(address - chromosome_start));
						origBase.setBase(data_byte[0]);
							Base newBase = snpTransform(origBase);
						// Extra becomes "original:replacement", e.g. "A:G".
						String snp_extra = "" + (char)origBase.getBase() + ":" + (char)newBase.getBase();
						
						bedInfo.setExtra(snp_extra);
						
						break;
					default:
						//!must not happen
						logger.error("invalid SVType in recipe : " + type);
						break;
				}
				// Shared bound check for all types after the switch.
				if(bedInfo.getEnd() > chromosome_end - chromosome_start + 1)//!swap since end will not be 0origin
				{
					logger.debug("SV exceed end address of chromosome");
					error_counter++;
			
					continue;
				}		
				
				// Any overlap with an already accepted record, including translocation partners,
				// rejects this one.
				if(isDuplicate(bedInfo,bed_list))
				{
					logger.debug("SV duplicate address");
					error_counter++;
			
					continue;
				}		
				
				if(!isNonN(bedInfo))
				{
					logger.debug("SV includes NONN area");
					error_counter++;
					continue;
				}

				logger.debug(bedInfo);
				bed_list.add(bedInfo);
				amount--;
			}	
		}
		
		return bed_list;
	}

	/**
	 * A draw of 0 is repeated, so the result is never 0.
	 */
	private long getAddressRandomly(long size)
	{
		long address = 0;
		
		while(address==0)
		{
			address = Math.abs(mersenneTwister.nextLong()) % size;
		}
		
		return address; 
	}	

	/**
	 * Returns "name:start:end" for the last length bases of a randomly chosen other sequence, e.g.
	 * end 8000 and length 500 give "chr2:7500:8000"; "N/A" when no other sequence is returned.
	 */
	private String getTranslocateAnother(String chromosome, int length)
	{
		SequenceRecord seqrecord = fasta_data.getAnotherChromosomeNameRandom(chromosome); 
		if(seqrecord != null)
		{
			String name  = seqrecord.getName();
			long end =  seqrecord.getLocalEnd();//0origin. "end" means "-length" position. 
			long start =  end - length;//-length --> -1bp from end, if start = end. 

			String s = name + ":" + start + ":" + end;  
			return s;
		}
		return "N/A";
	}

	/**
	 * True as soon as any accepted record clashes with the new one.
	 */
	private boolean isDuplicate(SVBedInfo anew, ArrayList<SVBedInfo> list)
	{
		for(SVBedInfo existing : list)
		{
			if(existing.isDuplicateAddress(anew))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * INS is widened one base to the left (unless it starts at base 0) and SNP one base to the
	 * right, so that zero-width ranges still cover a real base when checked for N.
	 */
	private boolean isNonN(SVBedInfo bed)
	{
		SVType type = bed.getType();
		if(type == SVType.TRA)//if type == TRA, then its bed info has only the pair of genomic location
			return true;
						
		// With no FASTA loaded the check passes.
		if(fasta_data != null)
		{
			int start = (int) bed.getStart();
			int end = (int) bed.getEnd();

			if(bed.getType() == SVType.INS && start > 0)
				start--;
			if(bed.getType() == SVType.SNP)
				end++;

			return fasta_data.isNonN(bed.getRname(), start, end);
		}
		return true;
	}
	
	/**
	 * Appends one random base per step; a length of 0 returns an empty string.
	 */
	private String getRandomSequence(int length)
	{
		String s="";
		for(;length > 0;length--)
		{
			s += genACGT();
		}
		return s;
	}
	
	private char genACGT()
	{
		// nextInt(4) yields 0 to 3, each mapped to one base below.
		int i = mersenneTwister.nextInt(4);
		switch(i)
		{
			case 0: return 'A';
			case 1: return 'C';
			case 2: return 'G';
			case 3: return 'T';
		}
		return 'N';
	}
	
	/**
	 * Draws a normal value with the given mean and standard deviation dev, rounds it, and redraws
	 * until it is at least 1; a mean of 0 returns 0 at once, and dev 0 returns the mean itself,
	 * e.g. 500.
	 */
	private int getDeviatedLength(int mean,int dev)
	{

logger.debug("getDeviatedLength:mean = " + mean);
logger.debug("getDeviatedLength:dev = " + dev);
		int result = 0;
		
		if(mean == 0)
		{
			return result;
		}
				
		// normally distributed value via Box-Muller transform
		while(result < 1)
		{
			double a = mersenneTwister.nextDouble();
			double b = mersenneTwister.nextDouble();
		
			double d = dev * Math.sqrt(-2 * Math.log(a)) * Math.sin(2 * Math.PI * b) + mean; 
			
			// Rounds half up, e.g. 499.5 gives 500 and 499.4 gives 499.
			result = (int) Math.floor(d + 0.5); 
		}
		
		logger.debug("getDeviatedLength return : " + result);

		return result;
	}
	
	/**
	 * The table repeats A, C and G after T so an index plus 1 to 3 always lands on one of the
	 * other three bases.
	 */
	private Base snpTransform(Base base)
	{
		Base new_base = new Base();
		new_base.setChromosome(base.getChromosome());
		new_base.setOriginalAddress(base.getOriginalAddress());
		
		final byte[] bases = {'A','C','G','T','A','C','G'};
		int index = 0;
		
		for(byte b : bases)
		{
			if(Character.toUpperCase((char)base.getBase()) == b)
				break;
			index++;
		}
		// E.g. G is index 2; adding 2 gives index 4, which is A. A base outside ACGT leaves index
		// at 7, so x is past the table and the base is left unset.
		int x = index + Math.abs(mersenneTwister.nextInt()) % 3 + 1;
			
		if( x < 0 || x >= bases.length)
			return new_base;
		
		new_base.setBase(bases[x]);
			
		return new_base;
	}
}
