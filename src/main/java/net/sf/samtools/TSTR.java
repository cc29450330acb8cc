/*
 * Builds and queries a ternary search trie of BAM read names, mapping each name to the BAM chunk
 * pointers of the records that carry it. The trie lives in one HugeLongArray where each node is
 * six longs: the byte, the left, mid and right child positions, and two data slots. Nodes are
 * appended at new_node_pointer, and a parallel HugeArrayList keeps each node's list of chunk
 * start/end pairs. The index command inserts every record name, writes those lists to a
 * block-compressed .vfz file, stores each node's run pointers in its data slots and saves the
 * array. The search command loads the array, resolves names with searchName, reads the runs back
 * from .vfz and writes the matching records.
 */
package net.sf.samtools;

import com.carrotsearch.hppc.LongArrayList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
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
import jp.ac.solsano.megabank.tools.tst.HugeLongArray;

import net.sf.samtools.util.BlockCompressedFilePointerUtil;
import net.sf.samtools.util.BlockCompressedInputStream;
import net.sf.samtools.util.BlockCompressedOutputStream;
import net.sf.samtools.util.CloseableIterator;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import vanilla.java.collections.HugeArrayBuilder;
import vanilla.java.collections.api.HugeArrayList;
import vanilla.java.collections.api.HugeIterator;

/**
 * TernarySearchTrie ram storage implementation with recursive method.
 * This program reads Sam/Bam to create searchTree using read name.
 */
public class TSTR {
    /**
     * Used as both the id and the name of the program record that saveSAM adds to the output
     * header, and in the start and end log lines.
     */
    static final String APPNAME="BamNameIndex";
    static final String APPVERSION="1.0";
    
    // index buffer size
    static final int DEFAULT_INDEX_BUFSIZE = 256*1024*1024;
    static final boolean DEFAULT_DIRECT_BUFFER_WRITE = false;
    static final boolean DEFAULT_USE_MEMORY_MAPPED = false;
    
    //test
    static final int DEFAULT_TEST_NAME_SIZE = 1000000;
    
    static final boolean DEFAULT_SAVEAS_SAM = true;
    static final String DEFAULT_OUTPUT_IDX = "c:\\tmp\\output.idx";
    static final String DEFAULT_OUTPUT_INDEX = "c:\\tmp\\output.idx";
    /**
     * The value stdout is a sentinel that saveSAM compares against, so output goes to System.out
     * instead of a file.
     */
    static final String DEFAULT_OUTPUT_SAM = "stdout";
    static final boolean DEFAULT_DEBUG_FLAG = false;
    
    static final int DEFAULT_MEMORY_SIZE = 64*1024*1024;
    /**
     * args4j fills this from the first positional argument; run acts only on the values index and
     * search, and any other value does nothing.
     */
    @Argument(index=0, metaVar="CMD", required=true, usage="main command: index search")
    private String command = "search";
    
    @Option(name="--inputSAMFile",usage="input SAM/BAM file")
    private String inputSamFile = "";
    /**
     * Interpreted by run: the literal stdin reads one name per line from standard input, a path to
     * an existing file reads one name per line from it, and any other value is looked up as a
     * single name.
     */
    @Option(name="--name",usage="search read name (if stdin is given then read from pipe. File with name list is also allowed.")
    private String searchName = "HWI-ST1174:117:C0J08ACXX:5:2303:20825:27823";
    /**
     * Chooses SAM over BAM only when writing to a named file; output to stdout is SAM either way.
     */
    @Option(name="--saveAsSAM",usage="save the output file as SAM (not BAM) file default:"+DEFAULT_INDEX_BUFSIZE)
    private boolean saveAsSAM = DEFAULT_SAVEAS_SAM;
    /**
     * Bytes per write chunk in saveIndex; dividing by DATA_UNITSIZE gives longs per chunk, so the
     * default of 256 MiB moves 33,554,432 longs per write.
     */
    @Option(name="--indexBufferSize",usage="specify the index buffer size default:"+DEFAULT_INDEX_BUFSIZE)
    private int indexBufferSize = DEFAULT_INDEX_BUFSIZE;
    @Option(name="--testNameSize",usage="total number of names for testing to generate index default:"+DEFAULT_TEST_NAME_SIZE)
    private int testNameSize = DEFAULT_TEST_NAME_SIZE;
    /**
     * When true, search only loads the index and prints how many names it holds; no lookup is made
     * and no records are written.
     */
    @Option(name="--useMemoryMapped",usage="use memory mapped default:"+DEFAULT_USE_MEMORY_MAPPED)
    private boolean useMemoryMapped = DEFAULT_USE_MEMORY_MAPPED;
    /**
     * search reads the trie from this path and the pointer runs from the same path with .vfz
     * appended.
     */
    @Option(name="--indexFile",usage="index file default:"+DEFAULT_OUTPUT_IDX)
    private String indexFile = DEFAULT_OUTPUT_IDX;
    @Option(name="--memorySize",usage="initial memory size to allocate (x 4byte) default:"+DEFAULT_MEMORY_SIZE)
    private int memorySize = DEFAULT_MEMORY_SIZE;
    @Option(name="--directBufferWrite", usage="use direct buffer for writing index. default:" + DEFAULT_DIRECT_BUFFER_WRITE)
    private boolean directBufferWrite = DEFAULT_DIRECT_BUFFER_WRITE;
    /**
     * index writes the trie here and the pointer runs to this path plus .vfz; the working array is
     * opened at this path plus .tmp.
     */
    @Option(name="--output",usage="ouput index file name default:"+DEFAULT_OUTPUT_INDEX)
    private String outputIndexFile = DEFAULT_OUTPUT_INDEX;
    @Option(name="--outputSAM",usage="ouput sam file default:"+DEFAULT_OUTPUT_SAM+" If stdout is given then the file is written to stdout.")
    private String outputSAM = DEFAULT_OUTPUT_SAM;
    /**
     * Prints each record's chunk details while indexing and dumps every indexed name afterwards.
     */
    @Option(name="--debug",usage="enable debug mode:"+DEFAULT_DEBUG_FLAG)
    private boolean debug = DEFAULT_DEBUG_FLAG;
    
    /**
     * Bytes per long, used to convert between counts of longs and buffer sizes in bytes.
     */
    static long DATA_UNITSIZE =  Long.SIZE/Byte.SIZE;//byte(8 bytes)
    /**
     * During indexing the two slots hold a record's chunk start and end (or the flag value 1);
     * after createVFOIndex they hold the start and end virtual pointers of the node's run in the
     * .vfz file.
     */
    static long DATA_SIZE =  2l; // number of data slots per node
    
    // node layout: char, left, mid, right, data...
    static long START_POS =  4l + DATA_SIZE;
    /**
     * Each node takes 4 + 2 = 6 consecutive longs, and the first node sits at START_POS (also 6).
     * Slots 0..5 therefore hold no node, which lets a child pointer of 0 mean that there is no
     * child.
     */
    static long NODE_SIZE =  4l + DATA_SIZE;
    /**
     * Node store shared by insert, searchName, the count and dump walks, setVFP and both save
     * methods; index or readIndex must assign it before any of them runs.
     */
    HugeLongArray memory = null;
    /**
     * Next free slot; add_node advances it by NODE_SIZE per node, so it also counts the longs in
     * use. Node positions are therefore multiples of 6: 6, 12, 18 and so on.
     */
    long new_node_pointer = START_POS;
    long vfo = 0l;
	/**
	 * Offsets within a node: slot 0 holds the byte, followed by the left, mid and right child
	 * positions, and the data slots start at DATA_PAD.
	 */
	int LEFT_PAD = 1;
	int MID_PAD = 2;
	int RIGHT_PAD = 3;
	int DATA_PAD = 4;
	/**
	 * Size of the prefix buffer in the dump walks, which must fit a name plus one terminating
	 * zero.
	 */
	int MAX_STRING_LENGTH = 128;
	
    /**
     * The value {0,1} marks a node as the end of a name, because leaf_node treats any positive
     * data slot as a hit.
     */
    static final long[] DEFAULT_LEAF_DATA = new long[]{0l,1l};
    /**
     * Passed for inner nodes and recognised by identity (==) in add_node and set_end_flag, where
     * it means that no pair is added to the node's list.
     */
    static final long[] DEFAULT_NO_LEAF_DATA = new long[]{0l,0l};
    public static final int MAX_INT_ARRAY_SIZE = 2147483631;
    
    /**
     * Tells insert which child slot it is following: MID when the byte matched and the walk moves
     * to the next byte, LEFT or RIGHT when it stays on the same byte among siblings.
     */
    enum ChildType {
        LEFT,
        MID,
        RIGHT
    }
    /**
     * ListHuge interface to store long array.
     *
     */
    interface LongArrayListTypes {
        /**
         * Each element of vfplistlist holds one node's list of chunk start/end pairs through this
         * setter and getter.
         */
        void setLongArrayList(LongArrayList list);
        LongArrayList getLongArrayList();

        class ProxyLongArrayList{
            LongArrayList longArrayList;
            ProxyLongArrayList(LongArrayList val){
                this.longArrayList = val;
            }

            LongArrayList getProxyLongArrayList(){
                return this.longArrayList;
            }
        }
    }

	/**
	 * @param args
	 * @throws IOException 
	 */
    public static void main(String[]args) throws IOException{
        // args4j writes the parsed command and options straight into this instance's annotated
        // fields, so run sees them without further setup.
        TSTR tst = new TSTR();
        CmdLineParser args_parser = new CmdLineParser(tst);
        try {
            args_parser.parseArgument(args);
        } catch (CmdLineException e) {
            // if there's a problem in the command line,
            // you'll get this exception. this will report
            // an error message.
            System.err.println(e.getMessage());
            System.err.println("Example: java "+APPNAME+" <Input SAM>");

            // print the list of available options
            args_parser.printUsage(System.out);
            // On a bad command line nothing runs; the message goes to standard error and the usage
            // goes to standard output.
            return;

        }
        System.err.println(APPNAME+":start "+new Date());
        tst.run();
        System.err.println(APPNAME+":end   "+new Date());
	}

	/**
	 * @throws IOException 
	 * 
	 */
	public void run() throws IOException {
        // index builds the trie, and because the command is index it also writes the .vfz runs and
        // the trie file.
        if("index".equals(this.command)){
    		this.index(inputSamFile,outputIndexFile);
    	}
		
        if("search".equals(this.command)){
            // This branch opens the array through readIndexMemoryMapped and only counts the names
            // in it; it makes no lookup and writes no records.
            if (useMemoryMapped){
                System.err.println("Reading "+indexFile+" as memory mapped file.");
                HugeLongArray hugeLongArray = readIndexMemoryMapped(indexFile);
                System.err.println("total names:"+count_contents(hugeLongArray));
                hugeLongArray.close();
            }else {
                System.err.println("Reading "+indexFile+" as memory mapped file.");
                // readIndex replaces memory and resets new_node_pointer to the array length before
                // any lookup.
                this.readIndex(indexFile);
                List<long[]> datalist = new ArrayList<>();
                BufferedReader stdReader = null;
                if("stdin".equals(this.searchName)){
                    stdReader = new BufferedReader(new InputStreamReader(System.in));
                }else{
                    if(new File(this.searchName).exists()){
                        stdReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(this.searchName))));
                    }
                }
                if(null != stdReader){
                    try {
                        String line = null;
                        // In list mode every line adds its data array, hit or miss. A miss leaves
                        // {0,0}, and its run in getSamRecord reads nothing, because after seeking
                        // to 0 the pointer is 0, which is not below the end value 0.
                        while((line = stdReader.readLine()) != null){
                            long [] data = new long[(int) DATA_SIZE];
                            searchName(line ,data);
                            datalist.add(data);
                        }
                        stdReader.close();;
                    } catch (Exception e) {
                        e.getStackTrace();
                        return;
                    }
                    stdReader.close();
                }else{
                    // read 1 name
                    long [] data = new long[(int) DATA_SIZE];
                    // A single name adds its pair only on a hit, so a miss yields zero records.
                    if(searchName(this.searchName ,data)){
                        datalist.add(data);
                    }
                }

                // Chunk pairs come from the .vfz runs; the input file is reopened only so its
                // header can be copied into the output.
                List<SAMRecord> samRecords = getSamRecord(datalist);
           		SAMFileReader inputSam = new SAMFileReader(new File(inputSamFile));
           		System.err.println("Matched "+samRecords.size()+" sam entries.");
                saveSAM(inputSam.getFileHeader(),samRecords,this.outputSAM,this.saveAsSAM);
           		inputSam.close();
            }
    	}
	}
	
	public void saveSAM(SAMFileHeader samHeader,List<SAMRecord> samRecords,String samFile,boolean samFlag){
	    // Mutates the given header: the sort order becomes unsorted and a program record is added,
	    // because records come out in lookup order rather than in the input's order.
	    final SAMFileWriterFactory factory = new SAMFileWriterFactory();
	    factory.setCreateIndex(false);
	    factory.setCreateMd5File(false);
	    samHeader.setSortOrder(SAMFileHeader.SortOrder.unsorted);
        SAMProgramRecord programRecord = new SAMProgramRecord(APPNAME);
        programRecord.setProgramName(APPNAME);
        programRecord.setProgramVersion(APPVERSION);
        samHeader.addProgramRecord(programRecord);
        
        SAMFileWriter writer = null;
        // stdout always gets SAM text whatever samFlag says; for a file, true gives SAM and false
        // gives BAM. The false argument declares the records as not presorted.
        if("stdout".equals(samFile)){
            writer = factory.makeSAMWriter(samHeader,false,System.out);            
        }else{
            writer = samFlag?factory.makeSAMWriter(samHeader,false,new File(samFile)) : factory.makeBAMWriter(samHeader,false,new File(samFile));        
        }
  		for(SAMRecord rec : samRecords){
  			writer.addAlignment(rec);
  		}
  		writer.close();
        
	}
	
	/**
	 * sort function for data(long[] second element) list.
	 * Currently, sort is not implemented at all. 
	 * @param dataset
	 */
	public void listSort(List<long[]> dataset){
		System.err.println("listSort TODO");
	}
	
	/**
	 * get long[] data list to SAMRecord list
	 * Each long[] holds the start and end virtual file pointers into the vfz index.
	 * @param dataset
	 * @return
	 */
	private List<SAMRecord> getSamRecord(List<long[]> dataset){
	    // listSort leaves the order unchanged, so records come back in the order the names were
	    // looked up.
	    listSort(dataset);
	    
	    // flatten the start/end pointer pairs into one list.
	    ByteBuffer buf = ByteBuffer.allocate(8);
	    // size sums the array lengths; with DATA_SIZE 2 it is twice the entry count, which matches
	    // the two longs copied per entry below.
	    int size = 0;
	    for(long[] d:dataset){
	        size += d.length;
	    }
	    long[] vfzplist = new long[size];
	    LongArrayList vfplist = new LongArrayList();
	    int count = 0;
	    for(long[] data:dataset){
            // The put, rewind and get round trip through buf returns the same long, so vfzplist
            // ends up as data[0], data[1] of each entry in turn, for example {s0,e0,s1,e1}.
            buf.putLong(data[0]);
            buf.rewind();
            vfzplist[count] = buf.getLong();
            count++;
            buf.clear();
            buf.putLong(data[1]);
            buf.rewind();
            vfzplist[count] = buf.getLong();
            count++;
            buf.clear();
	    }
        BlockCompressedInputStream inputStream = null;
        try {
            System.err.println("Reading vfz index file"+indexFile+".vfz");
            // The .vfz file next to the index holds the runs of chunk pointers that createVFOIndex
            // wrote for each node.
            inputStream = new BlockCompressedInputStream(new File(indexFile+".vfz"));
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        int i = 0;
        // Pairs are taken two at a time: from is where a name's run starts and to is where it
        // ends, both virtual pointers into .vfz.
        while(i < vfzplist.length){
            // read from VFO index file.
            long from = vfzplist[i++];
            long to = vfzplist[i++];
            try {
                inputStream.seek(from);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // Each run is a sequence of chunk start/end pairs written by createVFOIndex, one pair
            // per record carrying this name. A run may cross a compressed block, so longs are
            // read until the end pointer is reached.
            byte buffer[] = new byte[8];
            try {
                // Each long is decoded big-endian by ByteBuffer.wrap, the same order in which
                // createVFOIndex wrote it. For a name with two records the run holds four longs:
                // start1, end1, start2, end2.
                while(inputStream.getFilePointer() < to){
                    inputStream.read(buffer);
                    vfplist.add(ByteBuffer.wrap(buffer).getLong());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

		// The collected longs are BAM chunk start/end pairs, handed to the overload below.
		return getSamRecord(vfplist.toArray());
	}
	
	private List<SAMRecord> getSamRecord(long[] vfplist){
		// Opens the input as MyBAMFileReader with SILENT validation, passes all the chunk pairs to
		// getIterator and collects each record it yields; on an IOException it returns whatever it
		// had collected.
		List<SAMRecord> samRecords = new ArrayList<SAMRecord>();
		try {
			MyBAMFileReader bam = new MyBAMFileReader(new File(inputSamFile),null,false,SAMFileReader.ValidationStringency.SILENT,new DefaultSAMRecordFactory());
			CloseableIterator<SAMRecord> itr = bam.getIterator(vfplist);
 			while(itr.hasNext()){
 				SAMRecord record = itr.next();
 				samRecords.add(record);
 			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return samRecords;
	}
	
	/**
	 * @param string
	 * @return
	 */
	private boolean searchName(String string,long[] data){
		// insert narrows each char to its low byte, while this uses String.getBytes with the
		// platform charset; for ASCII read names both give the same bytes.
		byte[] contents = string.getBytes();
		// The walk starts at the root, which add_node always places at START_POS.
		long current_node_pos = START_POS;
		for(int i=0;i<contents.length;){
			byte content =  contents[i];
	        byte target = (byte) memory.get(current_node_pos);
	        if(target == content){
                if(i == contents.length -1){
                	// On the last byte the node must carry data. After createVFOIndex those slots
                	// hold the start and end pointers of the node's .vfz run, and they are copied
                	// into data for getSamRecord.
                	if(leaf_node(current_node_pos)){
                        for(int j=0;j<DATA_SIZE;j++){
                        	data[j] = memory.get(current_node_pos + DATA_PAD + j);
                        }
                		System.err.println("Hit");
                		return true;
                	}else{
                		System.err.println("No Hit");
            			return false;
                	}
                }
                i++;
            	// continue skips the zero check below, so a missing mid child sends the next pass
            	// to slot 0. This relies on slots 0..5, which hold no node, reading as zero: a
            	// positive byte then turns right to pointer 0 and ends as No Hit.
            	current_node_pos = memory.get(current_node_pos + MID_PAD);
            	continue;
            }else if (target > content){
                // A stored byte greater than the name's byte goes left, mirroring insert's
                // target_byte - contents[pos] > 0 test on the same signed bytes.
                current_node_pos = memory.get(current_node_pos + LEFT_PAD);
            }else{
                current_node_pos = memory.get(current_node_pos + RIGHT_PAD);
            }
            if(current_node_pos == 0){
                System.err.println("No Hit");
    			return false;
            }
		}
		// Reached only for an empty name, because every other path returns from inside the loop.
		System.err.println("No Hit");
		return false;
	}
	
	
	/**
	 * set the data to the leaf node.
	 * @param node_pos
	 */
	public void set_end_flag(long node_pos,long[] data){
		// Writes 1 into each data slot so that leaf_node sees an end of name; createVFOIndex later
		// replaces these with the real run pointers.
		for(int i=0;i<data.length;i++){
			memory.set(node_pos + DATA_PAD + i , 1l);
		}

        // The node at position p owns list index p/NODE_SIZE - 1: the root at 6 owns index 0 and
        // the node at 18 owns index 2, the same mapping add_node uses.
        LongArrayListTypes xLongArrayListTypes = vfplistlist.get(node_pos/NODE_SIZE-1);
        LongArrayList longArrayList = xLongArrayListTypes.getLongArrayList();
        // Each further record with the same name appends its own start/end pair, so duplicate
        // names keep all of their records.
        if(data == DEFAULT_NO_LEAF_DATA){
            
        }else{
            longArrayList.add(data[0]);
            longArrayList.add(data[1]);
        }
	}
	
	/**
	 * @param contents
	 * @param pos
	 * @param current_node_pointer
	 */
	public void insert(byte[] contents,int pos,int current_node_pointer){
		// Delegates with DEFAULT_LEAF_DATA {0,1}, which add_node and set_end_flag store like any
		// other pair.
		insert(contents,pos,current_node_pointer,DEFAULT_LEAF_DATA);
	}

	
	/**
	 * insert 1 string to the index.
	 * this insertion is based on tail recursion. 
     * @param contents content to be inserted. one of the chain of char
     * @param pos present position of the char array
     * @param current_node_pointer  pointer of the array
     * @param leaf_data default is {0l,1l}
     *       
     */
	public void insert(byte[] contents,int pos,long current_node_pointer,long[] leaf_data){
		// Each call handles the one byte contents[pos] at one node and recurses once per step, so
		// the stack depth grows with the name length plus the siblings passed.
		long current_node_pointer_to_child_pos = 0;
		long next_node_pointer = 0;
		// An empty trie gets its root here. Since contents[pos] has just been read,
		// contents.length == pos cannot be true, so the root starts as an inner node and the MID
		// case below handles it. Example: inserting "x" first puts root 'x' at 6 with no data,
		// then the MID case sees that pos 0 is the last byte and calls set_end_flag.
		if(new_node_pointer == START_POS){
			// leaf_flag is true;
			add_node(contents[pos],0l,0l,0l,contents.length == pos ? leaf_data : DEFAULT_NO_LEAF_DATA);
			if(contents.length == pos){
				return;
			}
		}
		byte target_byte = (byte) memory.get(current_node_pointer);
		// A node whose stored byte is zero is not descended, and the call returns without
		// inserting.
		if(target_byte != 0){
			ChildType childType;
			if(target_byte == contents[pos]){
				// same string
				childType = ChildType.MID;
				current_node_pointer_to_child_pos = current_node_pointer + MID_PAD;
			}else if(target_byte - contents[pos] > 0){
				childType = ChildType.LEFT;
				// left 	
				current_node_pointer_to_child_pos = current_node_pointer + LEFT_PAD;
			}else{
				childType = ChildType.RIGHT;
				// right
				current_node_pointer_to_child_pos = current_node_pointer + RIGHT_PAD;
			}
			
			next_node_pointer = memory.get(current_node_pointer_to_child_pos);
			if(childType == ChildType.MID){
				// The matched byte is the name's last, so this existing node becomes (or stays) an
				// end of name and gains the record's pair.
				if((contents.length - 1) == pos){
					set_end_flag(current_node_pointer,leaf_data);
				}else{
					// With no mid child, the next free slot is linked as the mid child and a node
					// is added for the next byte, carrying leaf_data if that byte is the last.
					// Inserting "ab" into an empty trie gives root 'a' at 6, its mid slot 8 set to
					// 12, and 'b' at 12 holding the data.
					if(next_node_pointer == 0){	
						memory.set(current_node_pointer_to_child_pos,new_node_pointer);
						pos += 1;
						add_node(contents[pos],0l, 0l, 0l, ((contents.length - 1) != pos) ? DEFAULT_NO_LEAF_DATA : leaf_data);
						if((contents.length - 1) != pos){
							// Continues from the node just created; its byte equals contents[pos],
							// so the next call takes the MID case.
							insert(contents,pos,memory.get(current_node_pointer_to_child_pos),leaf_data);
						}
					}else{
						pos += 1;
						insert(contents,pos,next_node_pointer,leaf_data);
					}	
				}
			}else{
				// A missing left or right child gets a new sibling node with the same byte
				// contents[pos]; pos does not advance because that byte is still unmatched.
				if(next_node_pointer == 0){
					memory.set(current_node_pointer_to_child_pos,new_node_pointer);
					add_node(contents[pos],0l, 0l, 0l,  ((contents.length - 1) != pos) ?  DEFAULT_NO_LEAF_DATA : leaf_data);				
					if((contents.length - 1) != pos){
						// The new sibling matches on the next call, which then moves on through
						// MID.
						insert(contents,pos,memory.get(current_node_pointer_to_child_pos),leaf_data);
					}
				}else{
					insert(contents,pos,next_node_pointer,leaf_data);
				}
			}
		}

	}
	
	/**
	 * @param s String
	 * @param data default is {0l,1l}
	 */
	public void add_string(String s,long[] data){
		// The char[] overload narrows each char to a byte, keeping only the low 8 bits.
		char[] _contents = s.toCharArray();
		add_string(_contents,data);
	}
	
	/**
	 * @param _contents byte array
	 * @param data default is {0l,1l}
	 */
	public void add_string(byte[] _contents,long[] data){
		// Every name is inserted starting from the root position.
		insert(_contents,0,START_POS,data);
	}
	
	/**
	 * @param _contents char array
	 * @param data default is {0l,1l}
	 */
	public void add_string(char[] _contents,long[] data){
		byte[] contents = new byte[_contents.length];
		for(int i = 0;i < contents.length;i++){
			contents[i] = (byte)_contents[i];
		}
		add_string(contents,data);
	}
	
	ByteBuffer int2longbuf = ByteBuffer.allocate(8);
	/**
	 * Holds one entry per node, indexed by node position / NODE_SIZE - 1; initializeVFOIndex must
	 * create it before add_node runs.
	 */
	HugeArrayList<LongArrayListTypes> vfplistlist ;
	
	/**
	 * @param b
	 * @param left
	 * @param mid
	 * @param right
	 * @param data
	 */
	public long add_node(byte b,long left,long mid,long right,long[] data){
		this.memory.length();
		// Writes the six slots in layout order at new_node_pointer, leaving it one node further
		// on; the returned value is that next free slot, not the new node's position.
		memory.set(new_node_pointer++,b);

		memory.set(new_node_pointer++,left);

		memory.set(new_node_pointer++,mid);

		memory.set(new_node_pointer++,right);
		
		for(int i =0;i < DATA_SIZE; i++){
		    memory.set(new_node_pointer++,data[i]);
		}

        // Each node gets a list, left empty for inner nodes, so the running count in
        // createVFOIndex stays in step with node positions.
        LongArrayList longArrayList = new LongArrayList(2);
		if(data == DEFAULT_NO_LEAF_DATA){

        }else{
            longArrayList.add(data[0]);
            longArrayList.add(data[1]);
        }

        // new_node_pointer is already past this node, hence the - 2: the root ends at 12, and 12/6
        // - 2 = 0 is the same index as set_end_flag's 6/6 - 1.
        long vfpNodePos = (new_node_pointer / NODE_SIZE) - 2;
        // When the index reaches the current size, the size doubles, for example from 1,048,576 to
        // 2,097,152 entries.
        if(vfpNodePos >= vfplistlist.size()){
            // auto extension size
            vfplistlist.setSize(vfplistlist.size() * 2);
        }
        vfplistlist.get(vfpNodePos).setLongArrayList(longArrayList);
        return new_node_pointer;
	}
	
	/**
	 * count all the contents in a tree.
	 * @return
	 */
	public int count_contents(HugeLongArray hugeLongArray){
		// Counts the nodes that carry data, that is the distinct names, in an array opened
		// separately from memory.
		return _count_contents(hugeLongArray,START_POS);
	}
	
	/**
	 * recursive count contents which has data
	 * @param current_node_pos
	 * @return
	 */
	public int _count_contents(HugeLongArray hugeLongArray,long current_node_pos){
		// Pre-order walk over all three children; each end-of-name node adds one, so a name that
		// is a prefix of another name still counts once.
		int count = 0;

		if(leaf_node(hugeLongArray, current_node_pos)){
			count++;
		}
		if(exist_child(hugeLongArray,current_node_pos + LEFT_PAD)){
			count += _count_contents(hugeLongArray,hugeLongArray.get(current_node_pos + LEFT_PAD));
		}
		if(exist_child(hugeLongArray,current_node_pos + MID_PAD)){
			count += _count_contents(hugeLongArray,hugeLongArray.get(current_node_pos + MID_PAD));
		}
		if(exist_child(hugeLongArray,current_node_pos + RIGHT_PAD)){
			count += _count_contents(hugeLongArray,hugeLongArray.get(current_node_pos + RIGHT_PAD));
		}
		return count;
	}
	
	/**
	 * dump all the contents in a tree.
	 */
	public void dump_contents(HugeLongArray hugeLongArray){
		// The buffer holds the prefix of the current path; names must be shorter than
		// MAX_STRING_LENGTH so the last byte and the terminating zero fit.
		byte[] buf = new byte[MAX_STRING_LENGTH];
		_dump_contents(hugeLongArray,buf,0,START_POS);
	}
	
	/**
	 * recursive dump contents which has data
	 * @param current_node_pos
	 */
	private void _dump_contents(HugeLongArray hugeLongArray,byte[] buf,int current_buf_pos,long current_node_pos){
		if(leaf_node(hugeLongArray, current_node_pos)){
			buf[current_buf_pos] = (byte) hugeLongArray.get(current_node_pos);
			buf[current_buf_pos + 1] = 0;
			System.err.println(new String(buf));
		}
		// Left and right siblings are alternatives for the same position, so they reuse
		// current_buf_pos; only the mid branch writes this node's byte and moves one position on.
		// For "ab": buf[0] = 'a' on the way down, then 'b' goes to buf[1] and a zero to buf[2]
		// before printing.
		if(exist_child(hugeLongArray,current_node_pos + LEFT_PAD)){
			_dump_contents(hugeLongArray,buf,current_buf_pos,hugeLongArray.get(current_node_pos + LEFT_PAD));
		}
		if(exist_child(hugeLongArray,current_node_pos + MID_PAD)){
			buf[current_buf_pos] = (byte) hugeLongArray.get(current_node_pos);
			_dump_contents(hugeLongArray,buf,current_buf_pos + 1,hugeLongArray.get(current_node_pos + MID_PAD));
		}
		if(exist_child(hugeLongArray,current_node_pos + RIGHT_PAD)){
			_dump_contents(hugeLongArray,buf,current_buf_pos,hugeLongArray.get(current_node_pos + RIGHT_PAD));
		}
	}
	
	/**
	 * count all the contents in a tree.
	 * @return
	 */
	public int count_contents(){
		// Same walk as the overload above, but over memory, the array currently being built or
		// loaded.
		return _count_contents(START_POS);
	}
	
	/**
	 * recursive count contents which has data
	 * @param current_node_pos
	 * @return
	 */
	private int _count_contents(long current_node_pos){
		int count = 0;

		if(leaf_node(current_node_pos)){
			count = 1;
		}
		if(exist_child(current_node_pos + LEFT_PAD)){
			count += _count_contents(memory.get(current_node_pos + LEFT_PAD));
		}
		if(exist_child(current_node_pos + MID_PAD)){
			count += _count_contents(memory.get(current_node_pos + MID_PAD));
		}
		if(exist_child(current_node_pos + RIGHT_PAD)){
			count += _count_contents(memory.get(current_node_pos + RIGHT_PAD));
		}
		return count;
	}
	
	/**
	 * dump all the contents in a tree.
	 */
	public void dump_contents(){
		byte[] buf = new byte[MAX_STRING_LENGTH];
		// Same prefix walk as the HugeLongArray overload, over memory.
		_dump_contents(buf,0,START_POS);
	}
	
	/**
	 * recursive dump contents which has data
	 * @param current_node_pos
	 */
	private void _dump_contents(byte[] buf,int current_buf_pos,long current_node_pos){
		if(leaf_node(current_node_pos)){
			buf[current_buf_pos] = (byte) memory.get(current_node_pos);
			buf[current_buf_pos + 1] = 0;
			System.err.println(new String(buf));
		}
		if(exist_child(current_node_pos + LEFT_PAD)){
			_dump_contents(buf,current_buf_pos,memory.get(current_node_pos + LEFT_PAD));
		}
		if(exist_child(current_node_pos + MID_PAD)){
			buf[current_buf_pos] = (byte) memory.get(current_node_pos);
			_dump_contents(buf,current_buf_pos + 1,memory.get(current_node_pos + MID_PAD));
		}
		if(exist_child(current_node_pos + RIGHT_PAD)){
			_dump_contents(buf,current_buf_pos,memory.get(current_node_pos + RIGHT_PAD));
		}
	}
	/**
	 * check if the specified pos has non zero int to indicate there exists child pos.
	 * @param memory_pos pos in the memory array
	 * @return
	 */
	public boolean exist_child(long memory_pos){
		// Position 0 never holds a node, so a zero child slot means that the child is absent.
		return (memory.get(memory_pos)!= 0);
	}
	
	/**
	 * check if the specified pos has non zero int to indicate there exists child pos.
	 * @param memory_pos pos in the memory array
	 * @return
	 */
	public boolean exist_child(HugeLongArray hugeLongArray,long memory_pos){
		return (hugeLongArray.get(memory_pos)!= 0);
	}
	
	/**
	 * return true if the node has data. false if the node does not have any data. 
	 * @param current_node_pos
	 * @return
	 */
	public boolean leaf_node(long current_node_pos){
		// A node counts as an end of name if any data slot is positive. After createVFOIndex, a
		// name whose run starts at .vfz pointer 0 still counts, because its end pointer is past at
		// least one written long.
		boolean flag = false;
		for(int i=0;i<DATA_SIZE;i++){
			if(memory.get(current_node_pos + DATA_PAD + i) > 0){
				flag = true;
				break;
			}
		}
		return flag;
	}
	/**
	 * return true if the node has data. false if the node does not have any data. 
	 * @param current_node_pos
	 * @return
	 */
	public boolean leaf_node(HugeLongArray hugeLongArray,long current_node_pos){
		boolean flag = false;
		for(int i=0;i<DATA_SIZE;i++){
			if(hugeLongArray.get(current_node_pos + DATA_PAD + i) > 0){
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	
	public void dump_nodes(){
		// Visits positions i * NODE_SIZE for i from 1 to new_node_pointer / NODE_SIZE - 1, which
		// skips the empty slots 0..5.
		long node_size = new_node_pointer/NODE_SIZE;
		for (long i = 1;i < node_size;i+=1){
			dump_node(i * NODE_SIZE);
		}
	}

	/**
	 * @param memory_pos
	 */
	public void dump_node(long memory_pos){
		String chr = new String(new byte[]{(byte)memory.get(memory_pos)});
		long left = memory.get(memory_pos + LEFT_PAD);
		long right = memory.get(memory_pos + RIGHT_PAD);
		long mid = memory.get(memory_pos + MID_PAD);
		
		System.out.println("node_pos:"+memory_pos/DATA_SIZE);
		System.out.println("pos:"+memory_pos);
		System.out.println("char:"+chr);
		System.out.println("left:" + left + ",mid" + mid + ",right" + right);
        for(int i =0 ; i < DATA_SIZE; i++){
        	System.out.println("data"+i+":" + memory.get(memory_pos + DATA_PAD + i));
        }
	}
	
	/**
	 * read index to this memory
	 * @param file
	 */
	public void readIndex(String file){
    	// The file size is read first to report it; if it cannot be read, the method returns and
    	// memory stays as it was.
    	Path path = Paths.get(file);
    	long fileSize = 0;
		try {
			fileSize = Files.size(path);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		try {
			this.memory = new HugeLongArray(file);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    	System.err.println("file size(byte):\t" + fileSize);
    	System.err.println("node size(count):\t" + memory.length());
    	System.err.println("new node pointer:\t" + new_node_pointer);
    	// new_node_pointer takes the array length so that it marks the end of the used slots
    	// again; the log line above still prints the earlier value.
    	this.new_node_pointer = memory.length();
	}
	
	/**
	 * save the index
	 */
	public void newSaveIndex(){
		System.out.println("memory long array length:\t"+memory.length());
		System.out.println("memory long array size(byte):\t"+memory.length()*DATA_UNITSIZE);
   		System.out.println("memory long array size(Mbyte):\t"+memory.length()*DATA_UNITSIZE/1024/1024);
   		System.out.println("index buffer size(byte):\t"+this.indexBufferSize);
   		System.out.println("index buffer size(Mbyte):\t"+this.indexBufferSize/1024/1024);

		long realSize = (new_node_pointer - 1l)*64l;
		try {
			// memory is closed here, so the array cannot be used after this call.
			memory.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			FileOutputStream out = new FileOutputStream(new File(outputIndexFile),false);
			out.getChannel().truncate(realSize);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * save the index
	 */
	public void saveIndex(){
   		System.out.println("memory long array length:\t"+memory.length());
   		System.out.println("memory long array size(byte):\t"+memory.length()*DATA_UNITSIZE);
   		System.out.println("memory long array size(Mbyte):\t"+memory.length()*DATA_UNITSIZE/1024/1024);
   		System.out.println("index buffer size(byte):\t"+this.indexBufferSize);
   		System.out.println("index buffer size(Mbyte):\t"+this.indexBufferSize/1024/1024);
   		
   		// create buffer to save to file.
		ByteBuffer buf = ByteBuffer.allocate(indexBufferSize);
		// Longs are written little-endian through a LongBuffer view of buf.
		buf.order(ByteOrder.LITTLE_ENDIAN);
		LongBuffer buf_l = buf.asLongBuffer();
		
		Set<OpenOption> options = new HashSet<OpenOption>();
		options.add(StandardOpenOption.WRITE);
		options.add(StandardOpenOption.CREATE);
		options.add(StandardOpenOption.SPARSE);
		options.add(StandardOpenOption.TRUNCATE_EXISTING);
		// Only the first new_node_pointer longs are written, slots 0..5 included, so node
		// positions in the file match those in memory.
		long realSize = new_node_pointer;
		long unit = realSize/indexBufferSize;
		int curunit = 0;
		long start = System.nanoTime();
		long end = start;
		try {
			WritableByteChannel out = Files.newByteChannel(Paths.get(outputIndexFile),options);
			
			// fill the buffer and write it out chunk by chunk
			long offset = 0;
			long length = 0;
			while(true){
				// Each pass copies at most indexBufferSize / 8 longs; with 100 longs left and the
				// default buffer, length is 100.
				length = Math.min((realSize - offset) , indexBufferSize/DATA_UNITSIZE);
				for(long i = 0;i < length;i+=1){
					buf_l.put(memory.get(offset + i));
				}
				// The LongBuffer view advances its own position, not buf's, so buf's position is
				// set by hand to the bytes filled before flip.
				buf.position((int) (length * DATA_UNITSIZE));
				buf.flip();
				out.write(buf);
				offset += length;
				
				buf.clear();
				buf_l.clear();
				// The loop ends once every used long has been written; the progress line prints
				// only after passes that leave more to write.
				if(offset == realSize){
					out.close();
					break;
				}
				curunit++;
				end = System.nanoTime();
				System.err.println("Execution time: " + ((end - start)*1e-9) + " [sec]");
				start = end;

				System.out.printf("Save index: %02d",(int)(100.0*curunit/unit));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		buf.clear();
		buf_l.clear();
	}
	
	/**
	 * read index as memory mapped file
	 * @param indexFile
	 */
	public HugeLongArray readIndexMemoryMapped(String indexFile){
		try{
			// Returns null when the array cannot be opened.
			HugeLongArray longArray = new HugeLongArray(indexFile,false);
			return longArray;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return null;
	}
	
	/**
	 * @param hugeIntArray
	 */
	public void dump_node(HugeIntArray hugeIntArray){
		// Steps through every NODE_SIZE-wide group from position 0, including the empty first
		// group.
		long length = hugeIntArray.length()/NODE_SIZE;
		for (long i = 0;i < length;i+=1){
			_dump_node(hugeIntArray,i * NODE_SIZE);
		}
	}
	
	/**
	 * @param hugeIntArray
	 * @param pos
	 */
	public void _dump_node(HugeIntArray hugeIntArray,long pos){
		String chr = new String(new byte[]{(byte) hugeIntArray.get(pos)});
		int left = hugeIntArray.get(pos + LEFT_PAD);
		int right = hugeIntArray.get(pos + RIGHT_PAD);
		int mid = hugeIntArray.get(pos + MID_PAD);
		
		System.out.println("node_pos:"+pos/NODE_SIZE);
		System.out.println("pos:" + pos);
		System.out.println("char:" + chr);
		System.out.println("left:" + left + ",mid" + mid + ",right" + right);
        for(int i =0 ; i < DATA_SIZE; i++){
        	System.out.println("data"+i+":" + hugeIntArray.get(pos + DATA_PAD + i));
        }
	}
	
	public void initializeVFOIndex(){
        // The double-brace subclass sets the builder's allocationSize in its initializer, before
        // create() is called.
        HugeArrayBuilder<LongArrayListTypes> listHugeListBuilder = new HugeArrayBuilder<LongArrayListTypes>(){{
            allocationSize = 1024*1024;
        }};
        vfplistlist = listHugeListBuilder.create();
        // Starts with 1,048,576 entries, and add_node doubles the size when a node index reaches
        // it. This must run before the first add_node.
        vfplistlist.setSize(1024*1024);
	}

	/**
	 * Index the name field in SAM and save the index as binary format into outputIndexFile. 
	 * @param inputSam
	 * @param outputIndexFile 
	 */
	public void index(String inputSam,String outputIndexFile){

	    // vfplistlist must exist before add_string reaches add_node.
	    initializeVFOIndex();

		SAMFileReader sam = new SAMFileReader(new File(inputSamFile));
		sam.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		sam.enableIndexCaching(true);
		// File sources attach a BAMFileSpan to each record; a record without one makes the loop
		// below throw SAMException.
		sam.enableFileSource(true);
		SAMRecordIterator itr = sam.iterator();
		// One array is reused for every record; add_node and set_end_flag copy its two values, so
		// overwriting it for the next record leaves earlier entries unchanged.
		long[] data = new long[(int) DATA_SIZE];
		long rstart = System.nanoTime();
		long start = System.nanoTime();
		long end = start;
	      try {
	          System.out.println("Create index file to "+outputIndexFile);
	          memory = new HugeLongArray(outputIndexFile+".tmp",4l*1024*1024*1024,true);
	        } catch (IOException e) {
	          e.printStackTrace();
	        }
		int count=0;
		while(itr.hasNext()){
			SAMRecord record = itr.next();
			SAMFileSource source = record.getFileSource();
			if (source == null)
                throw new SAMException("No source (virtual file offsets); needed for indexing on BAM Record " + record);

            // Each record's span is a single chunk, and its start and end virtual offsets become
            // the pair stored for the name.
            final Chunk newChunk = ((BAMFileSpan)source.getFilePointer()).getSingleChunk();
            final long chunkStart = newChunk.getChunkStart();
            final long chunkEnd = newChunk.getChunkEnd();
            final long blockAddress1 = BlockCompressedFilePointerUtil.getBlockAddress(chunkStart);            
            final long blockAddress2 = BlockCompressedFilePointerUtil.getBlockAddress(chunkEnd);
            final long blockOffset1 = BlockCompressedFilePointerUtil.getBlockOffset(chunkStart);
            final long blockOffset2 = BlockCompressedFilePointerUtil.getBlockOffset(chunkEnd);
            if(debug){
              System.out.println("name:\t"+record.getReadName());
              System.out.println("blockAddress1:\t"+blockAddress1+",blockOffset1:"+blockOffset1);
              System.out.println("blockAddress2:\t"+blockAddress2+",blockOffset2:"+blockOffset2);
              System.out.println("chunkStart:\t"+chunkStart+","+"chunkEnd:"+chunkEnd);
              // The block address is a byte offset in the compressed file; shifting right by 20
              // divides it by 1,048,576 to show it in MiB.
              long ans = blockAddress1>>>20;
              System.out.println("ans[Mbyte]:\t"+ans);
            }
			data[0] = chunkStart;
			data[1] = chunkEnd;
			add_string(record.getReadName(),data);
			count++;
            // Reports every 1,000,000 records: the time for the batch and new_node_pointer as the
            // number of longs in use.
            if(count % 1000000 == 0){
                end = System.nanoTime();
				System.err.println("Execution time: " + ((end - start)*1e-9) + " [sec]");
                start = end;
                System.err.println("Read records:\t" + count + "\tUsed memory:" + new_node_pointer);
            }
		}
		sam.close();
		System.err.println("Execution time: " + ((end - rstart)*1e-9) + " [sec]");
    	if(debug){
    		dump_contents();
    	}
        // createVFOIndex must run before saveIndex, because it replaces each node's data slots
        // with the node's .vfz run pointers and saveIndex writes memory as it then stands.
        if("index".equals(this.command)){
    		createVFOIndex(this.outputIndexFile);
            saveIndex();
        }
	}
	
	/**
	 * Create VFO index file from vfplistlist memory.
	 * @param outputIndexFile
	 */
	
	public void createVFOIndex(String outputIndexFile){
        // The .vfz file holds, node by node in order, each node's chunk start/end pairs written
        // back to back.
        BlockCompressedOutputStream outputStream = new BlockCompressedOutputStream(outputIndexFile + ".vfz");
        int count = 0;
        ByteBuffer buf = ByteBuffer.allocate(8);
        long[] dataset;
        HugeIterator<LongArrayListTypes> itr = vfplistlist.iterator();
        while(itr.hasNext()){
            LongArrayListTypes xLongArrayListTypes = itr.next();
            LongArrayList longList = xLongArrayListTypes.getLongArrayList();
            // Entries whose list is null are skipped without advancing count. Each node from
            // add_node has a non-null list, so count + 1 is the node's number and (count + 1) *
            // NODE_SIZE is its position.
            if(longList != null){
                // svfp and evfp are virtual pointers of the compressed stream that bracket this
                // node's run, so searchName can return them and getSamRecord can seek to svfp and
                // read until evfp.
                long svfp = outputStream.getFilePointer();
                // LongArrayList.buffer may be longer than the list, so only the first size()
                // values are written.
                dataset = longList.buffer;
                for(int i = 0;i < longList.size(); i++){
                    long data = dataset[i];
                    // put long to ByteBuffer and get byte array from long.
                    buf.putLong(data);
                    buf.rewind();
                    try {
                        // ByteBuffer's default order is big-endian, which getSamRecord reads back
                        // with ByteBuffer.wrap.
                        outputStream.write(buf.array());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    buf.clear();
                }

                long evfp = outputStream.getFilePointer();
                // Nodes with empty lists keep their data slots as they were, so inner nodes keep
                // zeros and stay non-leaf.
                if(longList.size() > 0){
                    setVFP((count + 1) * NODE_SIZE, svfp,evfp);
                }
                count++;
            }
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * set virtual file offset
	 * @param nodePos
	 * @param svfp
	 * @param evfp
	 */
	public void setVFP(long nodePos,long svfp,long evfp){
        // Overwrites the node's two data slots; with DATA_PAD 4, the node at 18 gets slots 22 and
        // 23.
        memory.set(nodePos + DATA_PAD    , svfp);
        memory.set(nodePos + DATA_PAD + 1, evfp);
	}
	
	/**
	 * Simple index test with executed by only the testNameSize value.
	 * @param inputSam
	 * @param output 
	 */
	public void indexTest(String inputSam,String output){
		String s1 = "testtest";
		String s2 = "testtes";
		String s3 = "nagasaki";
		String s4 = "testtes";
		String s5 = "x";

		// Names are 50 bytes drawn from the six values 65..70 (A to F) with seed 0, so every run
		// inserts the same sequence.
		byte[] data = {65,66,67,68,69,70};
		Random rand = new Random();
		rand.setSeed(0);
		int CHAR_SIZE = 50;
		byte[] buf = new byte[CHAR_SIZE];
		int count = 0;
		for(int i=0;i<testNameSize;i++){
			count++;
			if(count % 1000000 == 0){
				System.err.println("name count:"+count);
			}
	   	   for(int j=0;j<CHAR_SIZE;j++){
	   	      buf[j] = data[(int)(rand.nextDouble() * data.length)];
	   	   }
        if(debug)
          System.err.println("XXX:" + buf);
	   	   // buf is reused for each name, and insert copies its bytes into nodes; memory and
	   	   // vfplistlist must already exist, because this method creates neither.
	   	   this.add_string(buf,DEFAULT_LEAF_DATA);
		}
    	if(debug){
    		dump_contents();
    	}
        // Only the index command saves here, and no .vfz file is written.
        if("index".equals(this.command)){
            saveIndex();
        }
	}

}
