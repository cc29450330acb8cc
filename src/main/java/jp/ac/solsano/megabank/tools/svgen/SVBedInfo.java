/*
 * Holds one generated variant record: sequence name, start and end offsets, type, length and a
 * type-specific extra string, printed tab-separated by toString. For translocations extra encodes
 * the partner region as name:start:end, which getTransLocationPair parses into a mirrored record
 * whose extra points back to this one. isDuplicateAddress reports a clash when two records share a
 * name and their closed ranges meet, also comparing translocation partner regions.
 */
package jp.ac.solsano.megabank.tools.svgen;

import org.apache.log4j.Logger;

public class SVBedInfo
{
	Logger logger = Logger.getLogger("SVBedInfo");

	private String rname;//Name of chromosome or scaffold
	
	private long start;//!BED starts from 0 but currently 1begin. Last address +1
	private long end;//!BED excludes last address. Last address +1
	
	private SVType type;
	private long length;

	private String extra;
	
	public String getRname(){return rname;}
	public void setRname(String rname){this.rname = rname;}
		
	public long getStart(){return start;}
	public void setStart(long start){this.start = start;}
	
	public long getEnd(){return end;}
	public void setEnd(long end){this.end = end;}
	
	public SVType getType(){return type;}
	public void setType(SVType type){this.type = type;}
	
	public long getLength(){return length;}
	public void setLength(long length){this.length = length;}
	
	public String getExtra(){return extra;}
	public void setExtra(String extra){this.extra = extra;}
	
	/**
	 * Requires extra in name:start:end form; the pair's length is end minus start and it keeps
	 * this record's type.
	 */
	public SVBedInfo getTransLocationPair()
	{
		String[] extras = extra.split(":");

		String pair_rname = extras[0];
		long pair_start = Long.parseLong(extras[1]);
		long pair_end = Long.parseLong(extras[2]);
		
		SVBedInfo pair = new SVBedInfo();
		pair.setRname(pair_rname);
		pair.setStart(pair_start);
		pair.setEnd(pair_end);
		pair.setLength(pair_end-pair_start);
		pair.setType(type);
		
		pair.setExtra(rname+":"+start+":"+end);
		
		return pair;
	}
	
	private boolean isDuplicateAddress(SVBedInfo x, SVBedInfo y)
	{
		String x_name = x.getRname();
		String y_name = y.getRname();
		
		Long x_start = x.getStart();
		Long y_start = y.getStart();

		Long x_end = x.getEnd();
		Long y_end = y.getEnd();
		
		if(x_name.equals(y_name) && isOverlap(x_start,x_end,y_start,y_end))
		{
			return true;//!Duplicate
		}
		
		return false;
	}

	/**
	 * Compares partner regions when both are TRA, this partner against another, this against
	 * another's partner, and finally the two records directly; any overlap returns true.
	 */
	public boolean isDuplicateAddress(SVBedInfo another)
	{
		SVType another_type = another.getType();
		
		if(this.type == SVType.TRA)
		{
			if(another_type == SVType.TRA)
			{
				if(isDuplicateAddress(this.getTransLocationPair(), another.getTransLocationPair()))
				{
					return true;
				}				
			}

			if(isDuplicateAddress(this.getTransLocationPair(), another))
			{
				return true;
			}
		}
		
		if(another_type == SVType.TRA)
		{
			if(isDuplicateAddress(this, another.getTransLocationPair()))
			{
				return true;
			}
		}
	
		if(isDuplicateAddress(this, another))
		{
			return true;
		}
		return false;
	}

	private boolean isBetween(long test, long from, long to)
	{
		if((from <= test) && (test <= to))
		{
			logger.debug("isBetween:" + test + ":" + from + ":"  + to + ":true");
			return true;
		}
			
		return false;
	}
	
	/**
	 * Endpoints are inclusive, so 10-20 and 20-30 overlap; the four cases test each endpoint
	 * against the other range.
	 */
	private boolean isOverlap(long x_from, long x_to, long y_from, long y_to)
	{
		if(isBetween(x_from, y_from, y_to))//!case 1
			return true;
		
		if(isBetween(x_to, y_from, y_to))//!case 2
			return true;
		
		if(isBetween(y_from, x_from, x_to))//!case 3
			return true;
		
		if(isBetween(y_to, x_from, x_to))//!case 4
			return true;
		
		//!do not add "end-of-chromosome check" here--happen in command
		return false;
	}

	public String toString()
	{
		// Columns are name, start, end, type, length, then extra only when it is set.
		String s = rname + "\t" + start + "\t" + end + "\t" + type + "\t" + length;
		if(extra != null)
			s = s.concat("\t" + extra);
		
		return s;
	}
}
