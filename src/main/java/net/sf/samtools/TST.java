/*
 * Builds and searches a read-name index for a BAM file, held as a ternary search tree packed into
 * one int array of 8-int nodes. Indexing inserts each record's name with its chunk's start and end
 * BGZF virtual file pointers. createVFOIndex then writes each node's pointer pairs to a companion
 * ".vfz" BGZF file and replaces the node's data with that .vfz range, and the array is saved as
 * little-endian ints. Searching loads the array, looks names up, reads the pairs back from ".vfz",
 * fetches the records through MyBAMFileReader and writes SAM or BAM. vfplistlist parallels nodes
 * in creation order, so createVFOIndex must follow every insert and precede saving.
 */
package net.sf.samtools;

import com.carrotsearch.hppc.LongArrayList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import jp.ac.solsano.megabank.tools.tst.HugeIntArray;

import net.sf.samtools.util.BlockCompressedFilePointerUtil;
import net.sf.samtools.util.BlockCompressedInputStream;
import net.sf.samtools.util.BlockCompressedOutputStream;
import net.sf.samtools.util.CloseableIterator;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * <pre>
 * BAM bgzip based index and read experimental implementation. 
 * </pre>
 */
public class TST {
	
	/**
	 * Program name shown in the start and end messages and in usage, and written with APPVERSION
	 * into the program record of saved SAM/BAM headers.
	 */
	static final String APPNAME="BamNameIndex";
	static final String APPVERSION="1.0";
	
	/** default index buffer size **/
	static final int DEFAULT_INDEX_BUFSIZE = 64*1024*1024;
	
	/** use direct buffer for writing index ***/
	static final boolean DEFAULT_DIRECT_BUFFER_WRITE = false;
	
	/** use memory mapped **/
	static final boolean DEFAULT_USE_MEMORY_MAPPED = false;
	
	/** test name size **/
	static final int DEFAULT_TEST_NAME_SIZE = 1000*1000;
	
	/** use sam as default output **/
	static final boolean DEFAULT_SAVEAS_SAM = true;
	
	/** default output filename**/
	static final String DEFAULT_OUTPUT_IDX = "c:\\tmp\\output.idx";

	
	/** default index filename for path from vfo and vfp**/
	static final String DEFAULT_OUTPUT_INDEX = "c:\\tmp\\output.idx";
	
	/** default output sam filename**/
	static final String DEFAULT_OUTPUT_SAM = "stdout";

	/** default debug flag**/
	static final boolean DEFAULT_DEBUG_FLAG = false;
	
	/** default memory size for allocation(x 4byte) **/
	static final int DEFAULT_MEMORY_SIZE = 64 * 1024 * 1024;
	
	
	/**
	 * First positional argument; run acts only on "index" or "search", so any other value does
	 * nothing.
	 */
	@Argument(index=0, metaVar="CMD", required=true, usage="main command: index search")
	private String command = "search";
	
	@Option(name="--inputSAMFile",usage="input SAM/BAM file")
	private String inputSamFile = "";
	
	/**
	 * "stdin" reads one name per line from standard input, a path to an existing file reads one
	 * name per line from that file, and any other value is looked up as a single read name.
	 */
	@Option(name="--name",usage="search read name (if stdin is given then read from pipe. File with name list is also allowed.")
	private String searchName = "HWI-ST1174:117:C0J08ACXX:5:2303:20825:27823";
	
	@Option(name="--saveAsSAM",usage="save the output file as SAM (not BAM) file default:"+DEFAULT_INDEX_BUFSIZE)
	private boolean saveAsSAM = DEFAULT_SAVEAS_SAM;
	
	/**
	 * Chunk size in bytes for both readIndex and saveIndex; saveIndex moves indexBufferSize/4 ints
	 * per write, so the 64 MiB default moves 16,777,216 ints per pass.
	 */
	@Option(name="--indexBufferSize",usage="specify the index buffer size default:"+DEFAULT_INDEX_BUFSIZE)
	private int indexBufferSize = DEFAULT_INDEX_BUFSIZE;
	
	@Option(name="--testNameSize",usage="total number of names for testing to generate index default:"+DEFAULT_TEST_NAME_SIZE)
	private int testNameSize = DEFAULT_TEST_NAME_SIZE;
	
	@Option(name="--useMemoryMapped",usage="use memory mapped default:" + DEFAULT_USE_MEMORY_MAPPED)
	private boolean useMemoryMapped = DEFAULT_USE_MEMORY_MAPPED;
	
	/**
	 * Tree file loaded by search; the pointer data is read from this path plus ".vfz", so it must
	 * match the output given when indexing.
	 */
	@Option(name="--indexFile",usage="index file default:"+DEFAULT_OUTPUT_IDX)
	private String indexFile = DEFAULT_OUTPUT_IDX;
	
	/**
	 * Initial length of memory in ints for index; add_node doubles it when it fills.
	 */
	@Option(name="--memorySize",usage="initial memory size to allocate (x 4byte) default:"+DEFAULT_MEMORY_SIZE)
	private int memorySize = DEFAULT_MEMORY_SIZE;
	
	@Option(name="--directBufferWrite",usage="use direct buffer for writing index. default:"+DEFAULT_DIRECT_BUFFER_WRITE)
	private boolean directBufferWrite = DEFAULT_DIRECT_BUFFER_WRITE;
	
	/**
	 * Where index saves the tree; createVFOIndex writes the pointer lists to this name plus
	 * ".vfz".
	 */
	@Option(name="--output",usage="ouput index file name default:"+DEFAULT_OUTPUT_INDEX)
	private String output = DEFAULT_OUTPUT_INDEX;
	
	/**
	 * The literal value "stdout" sends SAM text to standard output whatever saveAsSAM holds.
	 */
	@Option(name="--outputSAM",usage="ouput sam file default:"+DEFAULT_OUTPUT_SAM+ " If "+ DEFAULT_OUTPUT_SAM +" is given then the file is written to stdout.")
	private String outputSAM = DEFAULT_OUTPUT_SAM;

	@Option(name="--debug",usage="enable debug mode:"+DEFAULT_DEBUG_FLAG)
	private boolean debug = DEFAULT_DEBUG_FLAG;

	/**
	 * A node ends a stored name when any of its four data ints is non-zero; after createVFOIndex
	 * they hold the high and low halves of a .vfz start and end pointer.
	 */
	static int DATA_SIZE = 4;	
	/**
	 * START_POS equals NODE_SIZE, so the first 8 ints form an unused all-zero block and the root
	 * sits at index 8; a child pointer of 0 therefore never names a node, and node position p maps
	 * to vfplistlist index p/NODE_SIZE - 1.
	 */
	static int START_POS = 4 + DATA_SIZE;
	
	static int NODE_SIZE = 4 + DATA_SIZE;   //char, node pointers (left,mid,right), then DATA_SIZE data ints
	
	/** node storage of the ternary search tree (int units) */
	int []memory = null;
	/**
	 * Next free int in memory, which is also the number of ints in use; it grows by NODE_SIZE per
	 * add_node, and readIndex sets it to the loaded array length.
	 */
	int new_node_pointer = START_POS;
	
	long vfo = 0;
	
	/**
	 * Offsets of a node's fields from its start; the node byte is at offset 0, and DATA_PAD equals
	 * DATA_SIZE, which is why searchName can use either.
	 */
	int LEFT_PAD =  1;
	int MID_PAD =   2;
	int RIGHT_PAD = 3;
	int DATA_PAD =  4;
	
	/**
	 * Dump buffer length, so dumped names must be at most 127 bytes to leave room for the 0
	 * written after the last byte.
	 */
	int MAX_STRING_LENGTH = 128;
	
	/**
	 * add_node and set_end_flag compare data with DEFAULT_NO_LEAF_DATA by reference, so this array
	 * still gets its two longs queued, here 0 and 1.
	 */
	static final int [] DEFAULT_LEAF_DATA= {0,0,0,1};  //reserved data[4],need more than zeros. (end flag)
	/**
	 * Passed for interior nodes; only this exact instance skips the pointer longs, and a separate
	 * all-zero array would still queue 0 and 0.
	 */
	static final int [] DEFAULT_NO_LEAF_DATA= {0,0,0,0};
	
	
	/**
	 * Child slot insert follows: MID on an equal byte, LEFT when the node's byte is greater, RIGHT
	 * when it is smaller.
	 */
	enum ChildType{LEFT,MID,RIGHT};
	
	/**
	 * main
	 * @param args
	 * @throws IOException
	 */
    public static void main(final String[] args) throws IOException {
    	
		TST tst = new TST();
		
        // args4j fills the annotated fields of this instance; on bad arguments the message and
        // usage are printed and nothing runs.
        final CmdLineParser args_parser = new CmdLineParser(tst );

        try {
            args_parser.parseArgument(args);
        } catch (final CmdLineException e) {
            System.err.println(e.getMessage());
            System.err.println("Example: java "+ APPNAME +" <Input SAM>");
            args_parser.printUsage(System.out);
            return;
        }
        
        System.err.println(APPNAME + ":start " + new Date());
        
        tst.run();    
        
        System.err.println(APPNAME + ":end   " + new Date());
        
    }
	
	/**
	 * run
	 * @throws IOException
	 */
	public void run() throws IOException {

		// Both commands are checked in turn; only one can match since command holds a single
		// string.
		if( "index".equals(command)) {
					
			index(inputSamFile,output);
		}
		
		if( "search".equals(command)) {
			
			// The memory-mapped path only loads the tree and prints how many names it holds; it
			// looks nothing up and writes no SAM output.
			if(useMemoryMapped) {

				final HugeIntArray hugeIntArray = readIndexMemoryMapped(indexFile);			
				System.err.println("total names:" + count_contents(hugeIntArray));
				hugeIntArray.close();
				
			} else {
				
				// readIndex replaces memory with the whole saved tree before any lookup.
				readIndex(indexFile);
				
				final List<int []> datalist = new ArrayList<int []>();
				
				BufferedReader stdReader = null;
				
				if("stdin".equals(searchName)) {
					
					stdReader = new BufferedReader(new InputStreamReader(System.in));
					
				} else if (new File(searchName).exists()) {
					
					stdReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(searchName))));
					
				} 
				
				if(stdReader!=null) {
				
					try {
	
						String line;
	
						while ((line = stdReader.readLine()) != null) {
							
							// A fresh array per name stays all zeros when searchName misses, which
							// later gives that name an empty .vfz range.
							final int [] data = new int[DATA_SIZE];
							
							searchName(line, data);
							
							datalist.add(data);
						}
					
						stdReader.close();
						
					} catch (Exception e) {
						e.getStackTrace();
						return;
					} 
					
					stdReader.close();
					
				}else {
					
					// With no reader, the option value itself is the one name looked up.
					final int [] data = new int[DATA_SIZE];
					
					searchName(searchName, data);

					datalist.add(data);

				}
				
				// getSamRecord turns the collected .vfz ranges into records; the input SAM/BAM is
				// opened again only for its header.
				final List<SAMRecord> samRecords = getSamRecord(datalist);
				final SAMFileReader inputSam = new SAMFileReader(new File(inputSamFile));
				System.err.println("Matched " + samRecords.size() + " sam entries.");
				
				// Records are written in the order their names were looked up.
				this.saveSAM(inputSam.getFileHeader(), samRecords, outputSAM, saveAsSAM);
								
				inputSam.close();
			}			

		}
	}
	
	/**
	 * 
	 * @param samHeader
	 * @param samRecords
	 * @param samFile
	 * @param samFlag true:sam false:bam
	 */
	public void saveSAM(final SAMFileHeader samHeader,final List<SAMRecord> samRecords,final String samFile,final boolean samFlag) {

		// Index and MD5 side files are turned off, so only the SAM/BAM output is written.
		final SAMFileWriterFactory factory = new SAMFileWriterFactory();
		factory.setCreateIndex(false);
		factory.setCreateMd5File(false);

		// The header is changed in place: sort order becomes unsorted and a program record for
		// this tool is added, and with presorted false the writer keeps records in the order they
		// are added.
		samHeader.setSortOrder(SAMFileHeader.SortOrder.unsorted);
		SAMProgramRecord programRecord = new SAMProgramRecord(APPNAME);
		programRecord.setProgramName(APPNAME);
		programRecord.setProgramVersion(APPVERSION);
		samHeader.addProgramRecord(programRecord);

		SAMFileWriter writer = null;
	
		// For "stdout" a SAM text writer is used regardless of samFlag.
		if(DEFAULT_OUTPUT_SAM.equals(samFile)){
			
			writer = factory.makeSAMWriter(samHeader, false, System.out);
						
		} else {
			
			// samFlag true gives a SAM text file, false a BAM file.
			writer = (samFlag)?  factory.makeSAMWriter(samHeader, false, new File(samFile)) : factory.makeBAMWriter(samHeader, false, new File(samFile));
		}
		
		for(final SAMRecord rec : samRecords) {
			
			writer.addAlignment(rec);
		}
		
	    writer.close();

	}
	
	
	/**
	 * 
	 * sort with comparator
	 * @param dataset
	 */
	public void listSort(final List<int[]> dataset) {
		
		// TODO # sort dataset (int[] arrays)
		System.err.println("listSort TODO");
		
	}
	
	/**
	 * 
	 * @param dataset
	 * @return
	 */
	private List<SAMRecord> getSamRecord(final List<int[]> dataset) {
		
		listSort(dataset);
		
		// Scratch buffer in default big-endian order, so putInt(high) then putInt(low) and getLong
		// give (high << 32) | unsigned low; for example high 1 and low 16 give 4294967312.
		final ByteBuffer buf = ByteBuffer.allocate(8); 
		
		// Two longs per looked-up name, start then end .vfz pointer, so even indexes hold starts
		// and odd indexes ends.
		final long vfzplist[] = new long[dataset.size()*2];

		final LongArrayList vfplist = new LongArrayList(); 
		
		int count = 0;
		
		for(final int[] data : dataset) {
	
			//sequential read
			buf.putInt(data[0]);
			buf.putInt(data[1]);
			buf.rewind();
			vfzplist[count] = buf.getLong();
			
			count++;
			
		    // clear resets position to 0 so each half-pair is written from the buffer start again.
		    buf.clear();
			
			buf.putInt(data[2]);
			buf.putInt(data[3]);
			buf.rewind();
			vfzplist[count] = buf.getLong();

			count++;
			
			buf.clear();
			
		}
		

        BlockCompressedInputStream inputStream = null;
         
        try {        	
			// Reopens the companion file written by createVFOIndex, named from indexFile plus
			// ".vfz".
			inputStream = new BlockCompressedInputStream(new File(indexFile + ".vfz"));
		} catch (IOException e2) {
			e2.printStackTrace();
		}        
        
        // Steps two at a time, taking one name's start and end pointer per pass.
        for(int i=0;i<vfzplist.length;) {
        
        	final long from = vfzplist[i++];
        	final long to = vfzplist[i++];
        	
			try {
				inputStream.seek(from);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        	
        	// Read big-endian longs, matching the putLong order in createVFOIndex, until the end
        	// pointer. A run may cross a compressed block. A name that was not found has both
        	// pointers 0 and adds nothing.
        	final byte buffer[]=new byte[8];
        	
        	try {
        		while(inputStream.getFilePointer() < to) {
        			inputStream.read(buffer);
        			vfplist.add(ByteBuffer.wrap(buffer).getLong());
        		}
			} catch (IOException e) {
				e.printStackTrace();
			}
        	
        }    
        
        // The flat list alternates BAM chunk start and end pointers, as stored per name at index
        // time, and is handed on as a long array.
        return getSamRecord(vfplist.toArray());

	}
	
	
	/**
	 * get sam record
	 * @param vfplist
	 * @return SAMRecord
	 */
	private List<SAMRecord> getSamRecord(final long [] vfplist) {

		final List<SAMRecord> samRecords = new ArrayList<SAMRecord>();

		try {
			
			// Opens the input BAM with silent validation and collects every record the iterator
			// yields for the given pointers; an IOException leaves the list with whatever was read
			// before it.
			final MyBAMFileReader bam = new MyBAMFileReader(new File(this.inputSamFile),null,false,SAMFileReader.ValidationStringency.SILENT,new DefaultSAMRecordFactory());
			final CloseableIterator<SAMRecord>itr = bam.getIterator(vfplist);
			
			while(itr.hasNext()){
				
				final SAMRecord record = itr.next();
				samRecords.add(record);
			}
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		return samRecords;
	}
	
	
	/**
	 * @param string
	 * @param data
	 * @return boolean
	 */
	private boolean searchName(final String string,final int[] data ) {
		
		// getBytes uses the default charset while add_string casts each char to a byte, so with an
		// ASCII-compatible default charset ASCII names give the same bytes either way.
		byte [] contents = string.getBytes();

		// The walk starts at the root; i advances only on an equal byte, while left and right
		// moves compare the same byte again.
		int current_node_pos = START_POS;
		
		//contents pointer position
		for(int i=0;i<contents.length;) {

			byte content = contents[i];
			byte target = (byte)memory[current_node_pos];
			
			//traverse down the tree 
			if(target == content) {
				
				//search end
				if(i == contents.length-1) {
					// The whole name matched, but it counts only if this node carries an end mark;
					// otherwise it is just a prefix, such as "abc" when only "abcd" was indexed.
					if(leaf_node(current_node_pos)) {
						// Copies the four data ints, which after indexing are the high and low
						// halves of the .vfz start and end pointers.
						for(int j=0;j<DATA_SIZE;j++) {
							data[j] = memory[current_node_pos+DATA_SIZE+j];
						}

						System.err.println("Hit");
						return true;
					}						
					System.err.println("No Hit");
					return false;
				}			
				i++;
				// A zero mid pointer moves the walk to position 0, the all-zero block, whose zero
				// left and right pointers give No Hit on the next non-zero byte.
				current_node_pos = memory[current_node_pos+MID_PAD];
	
			} else {

				//traverse next node
				if (target > content) {
				     //left node next
					current_node_pos = memory[current_node_pos+LEFT_PAD];
				    
				} else {
				    //right node next				    
				    current_node_pos = memory[current_node_pos+RIGHT_PAD];
				}
				
				// Zero is the absent-child marker, never a node position.
				if(current_node_pos == 0) {
					System.err.println("No Hit");
					return false;
				}
			}		
		}
		
		// Reached only for an empty name, because for any other name the loop returns on its last
		// byte or on a missing child.
		System.err.println("No Hit");
		return false;
	}
	
	/**
	 * One list of packed pointer longs per node, appended by add_node in node-creation order; a
	 * name indexed more than once adds further pairs to the same list.
	 */
	List<LongArrayList> vfplistlist = new ArrayList<LongArrayList>();

	
	
	/**
	 * 
	 * @param node_pos
	 * @param data
	 */
	public void set_end_flag(final int node_pos,final  int [] data) {
		
		// Sets every data int to 1, so leaf_node sees an end even if the node was created as
		// interior; the real pointers go only to the node's list.
		for(int i=0;i<data.length;i++) {
			memory[node_pos+DATA_PAD+i] = 1;//write end flag
		}
		
		// For example the root at position 8 uses list 0 and the node at 16 uses list 1.
		final LongArrayList longArrayList = vfplistlist.get((node_pos/NODE_SIZE)-1);
		
		// Appends start then end, each built as (high << 32) | low in the shared int2longbuf; a
		// name indexed twice ends up with four longs.
		if(data != DEFAULT_NO_LEAF_DATA ) {
		
			int2longbuf.clear();	
			int2longbuf.putInt(data[0]);
			int2longbuf.putInt(data[1]);			
			int2longbuf.rewind();	
			longArrayList.add(int2longbuf.getLong());	
			
			
			int2longbuf.clear();			
			int2longbuf.putInt(data[2]);
			int2longbuf.putInt(data[3]);
			int2longbuf.rewind();	
			longArrayList.add(int2longbuf.getLong());

		}
		
	}
	
	/**
	 * @param contents
	 * @param pos
	 * @param current_node_pointer
	 */
	public void insert(final byte [] contents, int pos ,final  int current_node_pointer) {
		// Marks the name with DEFAULT_LEAF_DATA, which still queues the longs 0 and 1 for it.
		insert(contents,pos,current_node_pointer,DEFAULT_LEAF_DATA);
	}
	
	/**
	 * insert
	 * @param contents
	 * @param pos
	 * @param current_node_pointer
	 * @param leaf_data
	 */
	public void insert(final byte [] contents, int pos ,final  int current_node_pointer,final int [] leaf_data ) {
		
		int current_node_pointer_to_child_pos = 0;
    	int next_node_pointer = 0;
    	
    	//add the first node
    	if(new_node_pointer == START_POS) {
    		
    		// The first insert creates the root from contents[pos]; that read throws for an empty
    		// name, so contents.length == pos cannot hold here and the root always starts as
    		// interior, getting its end mark later from set_end_flag.
    		add_node(contents[pos],0,0,0,((contents.length == pos)? leaf_data:DEFAULT_NO_LEAF_DATA));
    		if(contents.length == pos) {
        		return;//finish
        	}
    	}
 
		// Byte of the node being visited.
		byte target_byte = (byte)memory[current_node_pointer];
		
		// A node byte of 0 ends the insert with nothing stored.
		if(target_byte == 0) { 
			return;
		}
		
		//determine the next node
    	ChildType childType;
    	
    	// Same three-way choice as searchName, comparing bytes as signed values.
    	if(target_byte == contents[pos] ) {
    		childType = ChildType.MID;
    		current_node_pointer_to_child_pos = current_node_pointer + MID_PAD;

    	} else if (target_byte - contents[pos]  > 0) {
    		childType = ChildType.LEFT;
    		current_node_pointer_to_child_pos = current_node_pointer + LEFT_PAD;
    	    
    	} else {
    		childType = ChildType.RIGHT;
    		current_node_pointer_to_child_pos = current_node_pointer + RIGHT_PAD;
    	}
    	
        // Current pointer in the chosen child slot; 0 means that child must be created.
        next_node_pointer = memory[current_node_pointer_to_child_pos];
    	
    	if(childType == ChildType.MID) {
    		// The last byte matched an existing node, so that node becomes the end of this name.
    		if(contents.length-1 == pos) {
    			set_end_flag(current_node_pointer,leaf_data);
    			return;
    		} 

    		// No mid child: link a new node for the next byte at new_node_pointer before add_node
    		// advances it, giving it leaf_data if that byte is last; inserting "ab" when only "a"
    		// exists creates the "b" node and returns.
    		if(next_node_pointer == 0) {
    		
    			memory[current_node_pointer_to_child_pos] = new_node_pointer; //update pointer
    			
    			pos++;
    			add_node(contents[pos],0,0,0,((contents.length-1 == pos)? leaf_data:DEFAULT_NO_LEAF_DATA));
    			
    			if(contents.length-1 == pos) {
    			
    				return;
    			}
    			
    			// More bytes remain, so continue at the new node, whose byte equals contents[pos]
    			// and leads down its mid slot.
    			insert(contents, pos, memory[current_node_pointer_to_child_pos],leaf_data);   //next mid node
    			
        	} else {
        		pos++;
        		// Existing mid child: move one byte forward and descend.
        		insert(contents, pos, next_node_pointer,leaf_data);   //with next position
        	}
    		
    	} else {

        	// Missing left or right sibling: create it for the same byte contents[pos], since a
        	// sibling step consumes no byte.
        	if(next_node_pointer == 0) {
        		
        		memory[current_node_pointer_to_child_pos] = new_node_pointer; //update pointer
        		add_node(contents[pos],0,0,0,((contents.length-1 == pos)? leaf_data:DEFAULT_NO_LEAF_DATA));
        		
    			if(contents.length-1 == pos) {
    				return;
    			}
        		
    			// Continue into the new sibling; it matches contents[pos], so the next step goes
    			// down its mid slot.
    			insert(contents, pos, memory[current_node_pointer_to_child_pos],leaf_data);
    			
        	} else {
        		
        		// Existing sibling: compare the same byte there.
        		insert(contents, pos, next_node_pointer,leaf_data);   //next sibling node
        	}	
    		
    	}
    	
	}
	
	/**
	 * public
	 * @param String s
	 */
	public void add_string(final String s,final int[] data) {
		
		// Each char passes through add_string(char[]), which keeps only its low 8 bits.
		final char [] _contents = s.toCharArray();
		add_string(_contents,data);
	}
	
	/**
	 * public
	 * @param byte[] _contents
	 */
	public void add_string(final byte []_contents,final int[] data) {
		// Every insert starts from the root at START_POS and byte 0 of the name.
		insert(_contents,0,START_POS,data);
	}
	
	/**
	 * public
	 * @param char[] _contents
	 */
	public void add_string(final char []_contents,final int[] data) {
		
		final byte []contents = new byte[_contents.length];
		for(int i=0;i<contents.length;i++) {
			contents[i] = (byte)_contents[i];
		}
		
		add_string(contents,data);
		
	}
	
	/**
	 * Largest array length resizeMemory allocates, 16 below Integer.MAX_VALUE; node positions are
	 * ints, so the tree cannot pass this size.
	 */
	public static final int MAX_INT_ARRAY_SIZE = Integer.MAX_VALUE - 16;
	
	/**
	 * re-allocate the memory size
	 * @param newSize
	 */
	public int resizeMemory(final int newSize) {
		
		// The first call allocates exactly newSize zeroed ints, so the reserved block and all
		// child pointers start at 0.
		if(memory == null) {
			memory = new int[newSize];
			return newSize;
		}
		
		// Already at the cap: nothing grows and the caller keeps the current array.
		if(memory.length == MAX_INT_ARRAY_SIZE) {
			System.err.println("The memory size is already reached to maxsize. The current "+APPNAME+" support 32bit based index.");
			return memory.length;
		}
		
		if(memory.length == newSize) {
			return newSize;
		}		
		
		int num = newSize;
		// Values past the cap or not positive become the cap; doubling 1,500,000,000 overflows to
		// a negative int, so add_node's doubling falls back to MAX_INT_ARRAY_SIZE.
		if(newSize > MAX_INT_ARRAY_SIZE || newSize <= 0 ) {
			num = MAX_INT_ARRAY_SIZE;
		}
				
		System.out.println("Resize memory from " + memory.length +" to " + num);
		
		final int [] newmemory = new int[num];
		
		// Copies the shorter of the two lengths, so shrinking, as saveIndex does, drops the tail
		// past num.
		System.arraycopy(memory, 0, newmemory, 0 ,memory.length>num? num:memory.length);

		memory = null;
		memory = newmemory;
		
		return memory.length;
	}
	
    /**
     * Big-endian scratch buffer shared by add_node and set_end_flag for packing two ints into one
     * long.
     */
    ByteBuffer int2longbuf = ByteBuffer.allocate(8);
    
   
	/**
	 * add node
	 * @param b
	 * @param left
	 * @param mid
	 * @param right
	 * @param data
	 * @return new pointer
	 */
	public int add_node(byte b,final int left,final int mid,final int right,final int[] data) {
		
		//check memory size
		if(memory.length <= new_node_pointer + NODE_SIZE) {		
			// Grows before writing; with length 64 and new_node_pointer 56 the test 64 <= 64
			// holds, so the array becomes 128 first.
			resizeMemory(memory.length * 2);
		}
		
		// Fields go in node order: byte, left, mid, right, then the four data ints.
		memory[new_node_pointer++] = b;    	
    	memory[new_node_pointer++] = left;
    	memory[new_node_pointer++] = mid;
    	memory[new_node_pointer++] = right;
    	
    	for(int i=0;i<DATA_SIZE;i++) {
    		memory[new_node_pointer++] = data[i];
    	}
    	    	
    	// Each new node gets its own list, empty for interior nodes, while a node created as an
    	// end starts with its start and end longs.
    	final LongArrayList longArrayList = new LongArrayList(4);
    	if(data != DEFAULT_NO_LEAF_DATA ) {
		
    	
			int2longbuf.clear();	
			int2longbuf.putInt(data[0]);
			int2longbuf.putInt(data[1]);			
			int2longbuf.rewind();	
			longArrayList.add(int2longbuf.getLong());
			
			
			int2longbuf.clear();			
			int2longbuf.putInt(data[2]);
			int2longbuf.putInt(data[3]);
			int2longbuf.rewind();	
			longArrayList.add(int2longbuf.getLong());

    	}
    	
		// Keeps vfplistlist aligned with node order.
		vfplistlist.add(longArrayList);
    	
    	
    	// Returns the position after this node, where the next node will go, not this node's own
    	// position.
    	return new_node_pointer;
    	
	}
	
	/**
	 * contents count (memory mapped)
	 * @param hugeIntArray
	 * @return
	 */
	public int count_contents(final HugeIntArray hugeIntArray) {		
		// Counts stored names in a memory-mapped tree by visiting every node from the root.
		return _count_contents(hugeIntArray,START_POS);
	}
	
	/**
	 * 
	 * @param hugeIntArray
	 * @param current_node_pos
	 * @return
	 */
	public int _count_contents(final HugeIntArray hugeIntArray,int current_node_pos) {
		
		int count = 0;
		
		// Each end-marked node is one stored name, then all three subtrees add theirs; storing
		// "ab" and "ac" gives 2, from the 'b' and 'c' nodes.
		if(leaf_node(hugeIntArray,current_node_pos)) {			
			count ++;
		}
		
		if(exist_child(hugeIntArray,current_node_pos + LEFT_PAD)) {
			count += _count_contents(hugeIntArray,hugeIntArray.get(current_node_pos + LEFT_PAD));
		}
		
		if(exist_child(hugeIntArray,current_node_pos + MID_PAD)) {	
			count += _count_contents(hugeIntArray,hugeIntArray.get(current_node_pos + MID_PAD));
		}
		
		if(exist_child(hugeIntArray,current_node_pos + RIGHT_PAD)) {	
			count += _count_contents(hugeIntArray,hugeIntArray.get(current_node_pos + RIGHT_PAD));
		}
		
		return count;
	}
	
	/**
	 * dump (memory mapped)
	 * @param hugeIntArray
	 */
	public void dump_contents(final HugeIntArray hugeIntArray) {
		// Names are rebuilt byte by byte in this buffer, one slot per tree level.
		final byte buf[] = new byte[MAX_STRING_LENGTH];  //max 128byte read name
		_dump_contents(hugeIntArray,buf,0,START_POS);
	}
	/**
	 * @param buf
	 * @param current_buf_pos
	 * @param current_node_pos
	 */
	private void _dump_contents(final HugeIntArray hugeIntArray,final byte buf[] ,int current_buf_pos,int current_node_pos) {
		
		if(leaf_node(hugeIntArray,current_node_pos)) {

			// At an end node its byte completes the name and a 0 is written after it before
			// printing.
			buf[current_buf_pos] = (byte)hugeIntArray.get(current_node_pos);
			buf[current_buf_pos+1] = 0;
			
			//here we can get names..
			System.err.println(new String(buf));

		}
		
		if(exist_child(hugeIntArray,current_node_pos + LEFT_PAD)) {			
			_dump_contents(hugeIntArray,buf,current_buf_pos,hugeIntArray.get(current_node_pos + LEFT_PAD));
		}
		
		if(exist_child(hugeIntArray,current_node_pos + MID_PAD)) {	
		
			// Only the mid step adds this node's byte to the prefix; left and right siblings reuse
			// the same buffer slot because they stand in for this byte.
			buf[current_buf_pos] = (byte)hugeIntArray.get(current_node_pos);			
			_dump_contents(hugeIntArray,buf,current_buf_pos + 1,hugeIntArray.get(current_node_pos + MID_PAD));
		}
		
		if(exist_child(hugeIntArray,current_node_pos + RIGHT_PAD)) {	
			_dump_contents(hugeIntArray,buf,current_buf_pos,hugeIntArray.get(current_node_pos + RIGHT_PAD));
		}
	}
	
	
	
	/**
	 * contents count
	 * @return
	 */
	public int count_contents() {		
		// Same count on the in-heap memory array.
		return _count_contents(START_POS);
	}
	
	/**
	 * 
	 * @param current_node_pos
	 * @return
	 */
	private int _count_contents(int current_node_pos) {
		
		int count = 0;
		
		if(leaf_node(current_node_pos)) {			
			count = 1;
		}
		
		if(exist_child(current_node_pos + LEFT_PAD)) {
			count += _count_contents(memory[current_node_pos + LEFT_PAD]);
		}
		
		if(exist_child(current_node_pos + MID_PAD)) {	
			count += _count_contents(memory[current_node_pos + MID_PAD]);
		}
		
		if(exist_child(current_node_pos + RIGHT_PAD)) {	
			count += _count_contents(memory[current_node_pos + RIGHT_PAD]);
		}
		return count;
	}
	
	/**
	 * dump
	 */
	public void dump_contents() {
		// Same dump over memory; a name longer than MAX_STRING_LENGTH-1 bytes runs past the buffer
		// and throws ArrayIndexOutOfBoundsException.
		final byte buf[] = new byte[MAX_STRING_LENGTH]; 
		_dump_contents(buf,0,START_POS);
	}
	
	
	/**
	 * 
	 * @param buf
	 * @param current_buf_pos
	 * @param current_node_pos
	 */
	private void _dump_contents(final byte buf[] ,int current_buf_pos,int current_node_pos) {
		
		if(leaf_node(current_node_pos)) {
	
			buf[current_buf_pos] = (byte)memory[current_node_pos];
			buf[current_buf_pos+1] = 0;
			
			//here we can get names..
			System.err.println(new String(buf));

		}
		
		if(exist_child(current_node_pos + LEFT_PAD)) {			
			_dump_contents(buf,current_buf_pos,memory[current_node_pos + LEFT_PAD]);
		}
		
		if(exist_child(current_node_pos + MID_PAD)) {	
		
			// Writes this byte at the prefix slot before descending, overwriting whatever an
			// earlier branch left there.
			buf[current_buf_pos] = (byte)memory[current_node_pos];			
			_dump_contents(buf,current_buf_pos + 1,memory[current_node_pos + MID_PAD]);
		}
		
		if(exist_child(current_node_pos + RIGHT_PAD)) {	
			_dump_contents(buf,current_buf_pos,memory[current_node_pos + RIGHT_PAD]);
		}
		
	}
	
	/**
	 * Does the child exists
	 * @param memory_pos
	 * @return
	 */
	public boolean exist_child(final int memory_pos) {		
		// A child slot holding 0 means no child.
		return memory[memory_pos] != 0;
	}
	
	/**
	 * Does the child exists (with memory mapped)
	 * @param memory_pos
	 * @return
	 */
	public boolean exist_child(final HugeIntArray hugeIntArray, final int memory_pos) {		
		return hugeIntArray.get(memory_pos) != 0;
	}
	
	/**
	 * Does the node leaf or not
	 * @param current_node_pos
	 * @return
	 */
	public boolean leaf_node(int current_node_pos) {

		for(int i=0;i<DATA_SIZE;i++) {

			// Any non-zero data int marks an end (stored .vfz pointers can be negative as ints).
			// DEFAULT_LEAF_DATA satisfies this through its last 1, and set_end_flag writes 1 to
			// all four slots.
			if(memory[current_node_pos + DATA_PAD + i] != 0 ) {

				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Does the node leaf or not (with memory mapped)
	 * @param hugeIntArray
	 * @param current_node_pos
	 * @return
	 */
	public boolean leaf_node(final HugeIntArray hugeIntArray,int current_node_pos) {

		for(int i=0;i<DATA_SIZE;i++) {

			if(hugeIntArray.get(current_node_pos + DATA_PAD + i) != 0 ) {

				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * dump nodes
	 */ 	  
	public void dump_nodes() {
		// node_size counts blocks in use including the reserved block 0, which the loop skips by
		// starting at 1.
		int node_size = new_node_pointer/NODE_SIZE;
		for(int i=1;i<node_size;i++) {
			dump_node(i*NODE_SIZE);
		}
	}
	
	/**
	 * dump node
	 */ 	   
	public void dump_node(final int memory_pos) {
		
		// Node byte shown as a one-byte string.
		String chr = new String(new byte[]{(byte)memory[(memory_pos)]});
		int left = memory[memory_pos + LEFT_PAD];
		int right = memory[ memory_pos + RIGHT_PAD];
		int mid = memory[memory_pos + MID_PAD];
		
		System.out.println("node_pos:" + memory_pos/NODE_SIZE);
		System.out.println("pos:" + memory_pos);
		System.out.println("char:" + chr);
		System.out.println("left:" + left + ",mid" + mid + ",right" + right);
		
		for(int i=0;i<DATA_SIZE;i++) {
			System.out.println("data" + i + ":" + memory[memory_pos + DATA_PAD + i]);
		}
		
	}
	
	
	/**
	 * read the indexfile
	 * @param file
	 */
	public void readIndex(final String file) {

		final Path path = Paths.get(file);

		long fileSize = 0;
		try {
			fileSize = Files.size(path);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		
		// One int per 4 bytes of file; saveIndex writes exactly new_node_pointer ints, so this
		// recovers that length.
		memory = new int[(int)(fileSize / 4)];

		System.err.println("file size(byte):\t" + fileSize);
		System.err.println("node size(count):\t" + memory.length);
		System.err.println("new node pointer:\t" + new_node_pointer);
		
		final Set<OpenOption> options = new HashSet<OpenOption>();
		options.add(StandardOpenOption.READ);

		final ByteBuffer buf = ByteBuffer.allocate(indexBufferSize);
		// Little-endian to match saveIndex.
		buf.order(ByteOrder.LITTLE_ENDIAN);

		int offset= 0;
		
		try {
			final ReadableByteChannel in = Files.newByteChannel(path, options);

			do {
		     
			    in.read(buf);
			    buf.flip();
			      
			    final int length = buf.remaining() / 4 ; 
			    // The int view shares the bytes but not the position, so each pass copies
			    // remaining()/4 ints into memory at offset, dropping any trailing partial int, and
			    // the loop goes on while the flipped buffer held bytes.
			    buf.asIntBuffer().get(memory,offset,length);
			    
			    offset += length;
			    
			    if(debug) {
			    	System.out.println("offset:\t"+offset);
			    }
			    
			} while (buf.hasRemaining());  
			         
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The loaded array counts as full, so a later add_node would grow it before writing.
		new_node_pointer = memory.length;
	}

	/**
	 * save index
	 */
	public void saveIndex() {
		
		// Trims memory to the ints in use, so the file holds new_node_pointer*4 bytes; 1,000 nodes
		// plus the reserved block give 8,008 ints, or 32,032 bytes.
		resizeMemory(new_node_pointer);//fixlength
		
		System.out.println("memory int array length:\t"+ memory.length);
		System.out.println("memory int array size(byte):\t"+ memory.length * 4);
		System.out.println("memory int array size(Mbyte):\t"+ (memory.length * 4)/1024/1024);
		System.out.println("index buffer size(byte):\t"+ indexBufferSize);
		System.out.println("index buffer size(Mbyte):\t"+ indexBufferSize/1024/1024);
		
		final ByteBuffer buf = ByteBuffer.allocate(indexBufferSize);
		
		// The order is set before asIntBuffer, so the int view writes little-endian.
		buf.order(ByteOrder.LITTLE_ENDIAN);
		final IntBuffer buf_i = buf.asIntBuffer();
		
	    final Set<OpenOption> options = new HashSet<OpenOption>();
	    options.add(StandardOpenOption.WRITE);
	    options.add(StandardOpenOption.CREATE);
	    options.add(StandardOpenOption.SPARSE);
	    options.add(StandardOpenOption.TRUNCATE_EXISTING);

		try {
			final WritableByteChannel out = Files.newByteChannel(Paths.get(output), options);
			int offset=0;
		
			do{
		
				 // At most indexBufferSize/4 ints per pass, the last pass taking what remains; an
				 // empty array still makes one pass that writes nothing.
				 final int length = Math.min(memory.length-offset , indexBufferSize/4); 
				 buf_i.put(memory,offset,length);//without new
			 
			     // Putting into the int view leaves the byte buffer at position 0, so it is moved
			     // past the bytes written before flip sets the limit.
			     buf.position(length*4);
			    
			     buf.flip();
			     out.write(buf);
			    
			     offset += length;
			
			     buf.clear();
			     buf_i.clear();
			
			} while(offset != memory.length);
		
			out.close();
		
	    } catch (IOException e) {
		
	    	e.printStackTrace();
	    }
		
	
	    buf.clear();
	    buf_i.clear();
	}
	
	/**
	 * save index through a single direct buffer
	 */	
	public void saveIndexAsDirect() {
		
		System.out.println(memory.length);
		System.out.println(new_node_pointer);
		
		// One direct buffer of memory.length*4 bytes, with the first new_node_pointer ints placed
		// through a little-endian int view.
		final ByteBuffer buf = ByteBuffer.allocateDirect(memory.length << 2);//x4byte
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		final IntBuffer buf_i = (IntBuffer)buf.asIntBuffer().put(memory,0,new_node_pointer).flip();
		
	    final Set<OpenOption> options = new HashSet<OpenOption>();
	    options.add(StandardOpenOption.WRITE);
	    options.add(StandardOpenOption.CREATE);
	    options.add(StandardOpenOption.SPARSE);
	    options.add(StandardOpenOption.TRUNCATE_EXISTING);

		try {
			final WritableByteChannel out = Files.newByteChannel(Paths.get(output), options);
	
			do{
				// Channel writes repeat until the byte buffer has no bytes left between its
				// position and limit.
				out.write(buf);		     
			} while(buf.hasRemaining());		
			
			out.close();
		
	    } catch (IOException e) {
		
	    	e.printStackTrace();
	    }
		
	    buf.clear();
	    buf_i.clear();
		
	}
	
	/**
	 * read index file but by memorymapped i/o
	 * @param indexFile
	 * @return index
	 */
	public HugeIntArray readIndexMemoryMapped(final String indexFile) {
		
		HugeIntArray intArray = null;
		try {
			
			// An IOException while opening is printed and null is returned.
			intArray = new HugeIntArray(indexFile,false);
			
		} catch (IOException e) {
		
			e.printStackTrace();
		}
		
		return intArray;
	}
	
	
	/**
	 * dump hugeIntArray
	 * @param hugeIntArray
	 */
	public void dump_node(final HugeIntArray hugeIntArray) {
		
		// Visits each NODE_SIZE block from position 0, including the reserved first block.
		final long length = hugeIntArray.length() / NODE_SIZE;

		for(long i=0;i<length;i++) {
			_dump_node(hugeIntArray,i*NODE_SIZE);
		}
	}
	
	/**
	 * dump hugeIntArray internal
	 * @param hugeIntArray
	 * @param memory_pos
	 */
	public void _dump_node(final HugeIntArray hugeIntArray,final long memory_pos) {
		
		String chr = new String(new byte[]{(byte)hugeIntArray.get((memory_pos))});
		int left = hugeIntArray.get(memory_pos + LEFT_PAD);
		int right = hugeIntArray.get(memory_pos + RIGHT_PAD);
		int mid = hugeIntArray.get(memory_pos + MID_PAD);
		
		System.out.println("node_pos:" + memory_pos/NODE_SIZE);
		System.out.println("pos:" + memory_pos);
		System.out.println("char:" + chr);
		System.out.println("left:" + left + ",mid" + mid + ",right" + right);
		
		for(int i=0;i<DATA_SIZE;i++) {
			System.out.println("data" + i + ":" + hugeIntArray.get(memory_pos + DATA_PAD + i));
		}
	}

	/**
	 * 
	 * @param inputSam
	 * @param output
	 */
	public void index(final String inputSam, final String output) {
		
		final SAMFileReader reader = new SAMFileReader(new File(inputSamFile));

	
		reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		reader.enableIndexCaching(true);
		// File sources make each record carry the virtual file pointers of its own chunk; a record
		// without one cannot be indexed and SAMException is thrown.
		reader.enableFileSource(true);
		
		final SAMRecordIterator itr = reader.iterator();
		
		final int []data= new int[DATA_SIZE];

		int count = 0;
	
		resizeMemory(memorySize);
	
		long rstart = System.nanoTime();
		long start = System.nanoTime();
		long end = start;
		
		while(itr.hasNext()){
	
			final SAMRecord record = itr.next();
			final SAMFileSource  source = record.getFileSource();
			
			if (source == null) {
	            throw new SAMException("No source (virtual file offsets); needed for indexing on BAM Record " + record);
	        }				
			
			// The record's span is read as one chunk whose start and end BGZF virtual pointers are
			// stored for its name.
			final Chunk newChunk = ((BAMFileSpan)source.getFilePointer()).getSingleChunk();
	        final long chunkStart = newChunk.getChunkStart();
	        final long chunkEnd = newChunk.getChunkEnd();
	        
	        //debug
	        final long blockAddress1 = BlockCompressedFilePointerUtil.getBlockAddress(chunkStart);
	        // A BGZF virtual pointer keeps the compressed block address in its upper 48 bits and
	        // the offset inside the uncompressed block in its lower 16, which these helpers split
	        // apart.
	        final long blockAddress2 = BlockCompressedFilePointerUtil.getBlockAddress(chunkEnd);
			//end
			

	        final long blockOffset1 = BlockCompressedFilePointerUtil.getBlockOffset(chunkStart);//up to 65,535
	        final long blockOffset2 = BlockCompressedFilePointerUtil.getBlockOffset(chunkEnd);
	
	        if(debug) {

				System.out.println("name:\t" + record.getReadName());
				System.out.println("blockAddress1:\t" + blockAddress1 + ",blockOffset1:" + blockOffset1);

				System.out.println("blockAddress2:\t" + blockAddress2 + ",blockOffset2:" + blockOffset2);
				System.out.println("chunkStart:\t" + chunkStart + "," + "chunkEnd:" + chunkEnd);
				
				//debug
				final long ans = blockAddress1>>>20;
				// Shifting the block address right by 20 gives the compressed file offset in MiB.
				System.out.println("ans[Mbyte]:\t" + ans);
	        }
	        
        	//split each virtual file pointer into high and low ints
        	data[1] =(int)(chunkStart& 0xFFFFFFFF);
        	// Splits each pointer into high and low 32-bit halves, the int cast keeping the low
        	// bits; chunkStart 4294967312 gives data[0] 1 and data[1] 16.
        	data[0] =(int)(chunkStart >>> 32);
            	
        	data[3] =(int)(chunkEnd& 0xFFFFFFFF);
        	data[2] =(int)(chunkEnd >>> 32);
			
	        //*** add the name to the index
			add_string(record.getReadName(),data);
	    	
			// The same data array is reused for every record; add_node and set_end_flag turn its
			// values into longs as soon as the name is added.
			count++;

			// Progress and timing are printed every million records.
			if( count % 1000000 == 0) {
	    		
	    		end =  System.nanoTime();
	    		System.err.println("Execution time: " + (end - start) * 1e-9 +" [sec]");
	    		start = end;
	    		
	    		System.err.println("Read records:\t" + count + "\tUsed memory:" + new_node_pointer);
	    		
			}
			
		}

		
		reader.close();
		
		System.err.println("Execution time: " + (end - rstart) * 1e-9 +" [sec]");
		
		if(debug) {
			dump_contents();
		}
		
		if("index".equals(command)) {
			
			// createVFOIndex must run before saving, because it rewrites the data slots of end
			// nodes with their .vfz ranges.
			createVFOIndex(this.output);//internal save
			
			if(directBufferWrite ) {
				saveIndexAsDirect();
			} else{
				saveIndex();
			}
	
		}

		
	}
	
	/**
	 * create vfo virtual file offset index
	 * @param String output
	 */
	public void createVFOIndex(final String output) {
		
        // BGZF file holding, node by node, the packed start and end pointer longs gathered while
        // indexing.
        BlockCompressedOutputStream outputStream = new BlockCompressedOutputStream(output+".vfz");
		
		int count = 0;

		final ByteBuffer buf = ByteBuffer.allocate(8);
		
		for(final LongArrayList longList : vfplistlist) {
			
			// Virtual pointer before this node's longs; with the one taken after them it bounds
			// exactly this node's run.
			long svfp = outputStream.getFilePointer();
			
			// The backing buffer can be longer than size(), so the loop stops at size().
			final long [] dataset = longList.buffer;
			
			for(int i=0;i<longList.size();i++) {
				
				long data = dataset[i];
				
				// Each long goes out as 8 big-endian bytes, which getSamRecord reads back with
				// ByteBuffer.wrap.
				buf.putLong(data);
				buf.rewind();
				
				try {
					outputStream.write(buf.array());			
				} catch (IOException e) {			
					e.printStackTrace();
				}
			    buf.clear();
				
			}
			
			long evfp = outputStream.getFilePointer();
			
			if(longList.size() > 0) {
				// Only nodes with pointers get a range; list index count maps back to node
				// position (count+1)*NODE_SIZE, so list 0 is the root at 8.
				setVFP((count+1) * NODE_SIZE,svfp,evfp);
			}
			
			count++;
		}
		
		try {
			outputStream.close();
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}

	
	/**
	 * 
	 * @param nodePos
	 * @param svfp
	 * @param evfp
	 */
	public void setVFP(final int nodePos,long svfp,long evfp) {
		
		// Stores high then low halves, the order getSamRecord rejoins them; a run starting at .vfz
		// pointer 0 with two longs ends at 16, giving data 0,0,0,16, and the non-zero last int
		// keeps the node an end.
		memory[nodePos+DATA_PAD] = (int)(svfp >>> 32);
		memory[nodePos+DATA_PAD+1] = (int)svfp;
		
		memory[nodePos+DATA_PAD+2] = (int)(evfp >>> 32);
		memory[nodePos+DATA_PAD+3] = (int)evfp;
		
	}
	

	/**
	 * indexing test case
	 * @param inputSam
	 * @param output
	 */
	public void indexTest(final String inputSam, final String output) {
		
		String s1 = "testtest";
		String s2 = "testtes";
		String s3 = "nagasaki";
		String s4 = "testtes";
		String s5 = "x";
		
		// Test names are built from these six letters only.
		byte data[] = {'A','B','C','D','E','F'};
		
		// Fixed seed, so each run generates the same names.
		Random rand = new Random(0);
		
		int CHAR_SIZE = 50;
		byte buf[] = new byte[CHAR_SIZE]; 
		
		int count = 0;
		
		//generate test case
		for(int i=0;i<testNameSize;i++) {
			count ++;
			
			if( count % 1000000 == 0) {
	    		System.err.println("name count:"+count);

			}
			
			for(int j=0;j<CHAR_SIZE;j++) {
				// nextDouble()*6 truncated to int picks an index from 0 to 5.
				buf[j] = data[(int)(rand.nextDouble()*data.length)];  

			}
			
			if(debug) {
				System.err.println("XXX:" +new String(buf));
			}
			
			// memory must already be allocated, since add_node reads memory.length; no
			// createVFOIndex runs here, so end nodes keep flag data rather than .vfz ranges.
			add_string(buf,DEFAULT_LEAF_DATA);
			
		}
		
		if(debug) {
			dump_contents();
		}
		
		if("index".equals(command)) {

			if(directBufferWrite ) {
				saveIndexAsDirect();
			} else {
				saveIndex();
			}
		} 
	}
}
