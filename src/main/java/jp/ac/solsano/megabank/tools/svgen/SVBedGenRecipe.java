/*
 * Carries the parameters for one kind of structural variant to generate: type, mean length, how
 * many, length spread, and for duplications a mean repeat count with its spread. The generator
 * only reads these values; toString adds the repeat fields only when the type is DUP.
 */
package jp.ac.solsano.megabank.tools.svgen;

import org.apache.log4j.Logger;

public class SVBedGenRecipe
{
	static Logger logger = Logger.getLogger("SVBedGenRecipe");
	
	private SVType type;
	
	private int length;
	/**
	 * For SNP recipes the generator uses this as a spacing divisor of total sequence size rather
	 * than as a count.
	 */
	private int amount;
	private int deviation;
	private int repeat;
	private int repeat_deviation;
	
	public SVType getType(){ return type; }
	public void setType(SVType type)
	{
		this.type = type;
	}
			
	public int getLength() { return length; }
	public void setLength(int length)
	{
		this.length = length;
	}

	public int getAmount() { return amount; }
	public void setAmount(int amount)
	{
		this.amount = amount;
	}

	public int getDeviation() { return deviation; }
	
	public int getRepeat(){return repeat;}
	public void setRepeat(int repeat)
	{
		this.repeat = repeat;
	}
	
	public int getRepeatDeviation() { return repeat_deviation; }	
	
	public void setRepeatDeviation(int repeat_deviation)
	{
		this.repeat_deviation = repeat_deviation;
	}	
	
	public void setDeviation(int deviation){this.deviation = deviation;}
	
	public String toString()
	{
		String s = "SVBedGenRecipe (" + type + ",LENGTH:" + length + ",AMOUNT:" + amount
							+ ",DEVIATION:" + deviation;
		if(type == SVType.DUP)
			s += ",REPEAT:" + repeat + ",REPEATDEV:" + repeat_deviation;
		s += ")";
		
		return s;
	}
}
