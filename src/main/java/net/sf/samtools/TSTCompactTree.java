package net.sf.samtools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.solsano.megabank.tools.tst.HugeList;
import jp.ac.solsano.megabank.tools.tst.HugeListImpl;
import jp.ac.solsano.megabank.tools.tst.HugeLongArrayList;

import net.sf.samtools.util.BlockCompressedInputStream;
import net.sf.samtools.util.BlockCompressedOutputStream;
import net.sf.samtools.util.CloseableIterator;

/**
 * Ternary search tree over read names, stored flat: slots 0-2 hold the header, then each node
 * takes NODE_SIZE longs (two packed longs, then the VFO index). Node indices are slot indices, so
 * 0 can mean "no child", because slot 0 is the header.
 */
public class TSTCompactTree {

	static final int START_POS = 3;

	static final long INDEX_FILE_MAGIC_NUMBER = 25092013;

	private HugeLongArrayList memory = new HugeLongArrayList();

	private static final int NODE_SIZE = 3; // how many long fields a node
											// takes in memory
	private static final int SIZEOF_LONG = 8;

	private HugeList<long[]> vfolistlist = new HugeListImpl<long[]>();
	private static final int VFO_DATA_SIZE = 2; // number of data fields used to store the VFO, i.e.
												// we store 1 set of VFOs as a long array
												// {vfoStart, vfoEnd}
	private static final long VFO_END_OF_ARRAY = -1L; // vfo code end of array
														// is 64-bit all ones

	private String indexFilename;
	private RandomAccessFile memoryFile = null;
	private String vfoIndexFilename;
	private BlockCompressedInputStream vfoIndexInputStream;

	public TSTCompactTree(String indexFilename) {
		// searchName and addString start at START_POS, so the three header slots must fill memory
		// before the first node is appended.
		this.setHeader(INDEX_FILE_MAGIC_NUMBER);
		this.indexFilename = indexFilename;
		this.vfoIndexFilename = indexFilename + ".vfz";
	}

	enum ChildType {
		LEFT, MID, RIGHT
	};

	public void addString(String qname, long[] vfo) {
		// An empty qname has no char at position 0, so insert throws
		// ArrayIndexOutOfBoundsException.
		this.insert(qname.toCharArray(), 0, START_POS, vfo);
	}

	/**
	 * Recursion depth grows with the name length plus every left or right step.
	 */
	protected void insert(char[] contents, int pos, long currentNodeIndex,
			long[] vfo) {

		TSTCompactNode node = this.getNodefromMemory(currentNodeIndex);
		// The next appended node lands at this index. The parent is linked to it first, and the
		// recursive call then appends the node there through the no-node branch, so nothing else
		// may be appended in between.
		long newNodeIndex = memory.size();
		if (node != null) {
			if (contents[pos] < node.getChar()) {
				// go left
				if (node.getLeft() == 0) { // empty left
					node.setLeft(newNodeIndex);
					this.setNodeInMemory(currentNodeIndex, node);
					currentNodeIndex = newNodeIndex;
				} else { // left has a node
					currentNodeIndex = node.getLeft();
				}
				this.insert(contents, pos, currentNodeIndex, vfo);
			} else if (contents[pos] > node.getChar()) {
				// go right
				if (node.getRight() == 0) { // empty right
					node.setRight(newNodeIndex);
					this.setNodeInMemory(currentNodeIndex, node);
					currentNodeIndex = newNodeIndex;
				} else { // right has a node
					currentNodeIndex = node.getRight();
				}
				this.insert(contents, pos, currentNodeIndex, vfo);
			} else if (contents[pos] == node.getChar()) {
				// Only a char match consumes a character; left and right moves retry the same pos.
				pos++;
				// The whole name has matched, so its VFO pair goes on this node, which may already
				// have children.
				if (pos == contents.length) {
					this.setLeafData(currentNodeIndex, vfo);
				} else {
					if (node.getEqual() == 0) { // empty equal
						node.setEqual(newNodeIndex);
						this.setNodeInMemory(currentNodeIndex, node);
						currentNodeIndex = newNodeIndex;
					} else { // equal has a node
						currentNodeIndex = node.getEqual();
					}
					insert(contents, pos, currentNodeIndex, vfo);
				}
			}
		} else { // no node at this position yet
			// create node
			long nodePos = newNodeIndex;
			// nodePos is the slot the node is appended to, which equals the index its parent was
			// linked to.
			node = new TSTCompactNode(contents[pos], 0, 0, 0);
			this.addNodeInMemory(node);
			// The rest of the name becomes a chain of equal children, each appended right after
			// its parent.
			if (pos < contents.length - 1) {
				// recursive insert
				newNodeIndex = memory.size();
				node.setEqual(newNodeIndex);
				this.setNodeInMemory(nodePos, node);
				insert(contents, pos + 1, newNodeIndex, vfo);
			} else { // set vfo if at the end of the word
				this.setLeafData(nodePos, vfo);
			}
		}
	}

	/**
	 * @param current_node_pointer
	 * @param data
	 */
	private void setLeafData(long current_node_pointer, long[] data) {

		TSTCompactNode node = this.getNodefromMemory(current_node_pointer);
		// A duplicate name appends another pair, e.g. "ball" twice gives {node index, 50, 60, 30,
		// 40}. Each append copies the whole array.
		if (node.hasVfoData()) { // use existing array to store values
			long vfoArrayIndex = node.getVfoArrayIndex();
			long[] vfoArray = vfolistlist.get(vfoArrayIndex);
			vfoArray = Arrays.copyOf(vfoArray, vfoArray.length + VFO_DATA_SIZE);
			// Only data[0] and data[1] are read, and they are copied, so callers may reuse data.
			vfoArray[vfoArray.length - 2] = data[0];
			vfoArray[vfoArray.length - 1] = data[1];
			vfolistlist.set(vfoArrayIndex, vfoArray);
		} else { // create new array to store data
			// vfoArrayIndex points to an entry in the vfolistlist
			long vfoArrayIndex = vfolistlist.size();
			node.setVfoArrayIndex(vfoArrayIndex);
			// Write the node back, since the tree reads the index from memory, not from this
			// decoded copy.
			this.setNodeInMemory(current_node_pointer, node);
			// first slot holds the node's memory index
			long[] vfoArray = new long[] { current_node_pointer,
					data[0], data[1] };
			vfolistlist.add(vfoArray);
		}
	}

	private void addNodeInMemory(TSTCompactNode node) {
		memory.add(node.getFirstLong());
		memory.add(node.getSecondLong());
		memory.add(node.getVfoArrayIndex());
	}

	private void setNodeInMemory(long pos, TSTCompactNode node) {
		memory.set(pos++, node.getFirstLong());
		memory.set(pos++, node.getSecondLong());
		memory.set(pos++, node.getVfoArrayIndex());
	}

	private void setNodeVFO(long pos, long vfoPos) {
		// Last slot of the node; saveVFOIndex puts a file pointer here.
		memory.set((pos+NODE_SIZE-1), vfoPos); // set the VFO info that is in the last slot
	}

	public TSTCompactNode getNode(long pos) throws IOException {
		TSTCompactNode node = null;
		// Positions below START_POS, including 0 ("no child"), give null.
		if (pos >= START_POS) {
			// Memory is used whenever it holds more than the header, e.g. after readIndex;
			// otherwise nodes are read from the index file.
			if (memory != null && memory.size() > START_POS) {
				node = this.getNodefromMemory(pos);
			} else {
				// retrieve from File
				node = this.getNodefromFile(pos);
			}
		}
		return node;
	}

	private RandomAccessFile getMemoryFile() throws FileNotFoundException {
		if (this.memoryFile == null) {
			this.memoryFile = new RandomAccessFile(indexFilename, "r");
		}
		return this.memoryFile;
	}

	/**
	 * Reads the node at the given position from the index file.
	 * 
	 * @throws IOException
	 */
	private TSTCompactNode getNodefromFile(long pos) throws IOException {
		
		RandomAccessFile memoryFile = getMemoryFile();
		// The file is read as a flat array of 8-byte longs, so slot n starts at byte n*8; readLong
		// reads big-endian.
		long from = (pos * SIZEOF_LONG); // inner index of the file (multiply by size of long)
		
		memoryFile.seek(from);
		long[] fields = new long[NODE_SIZE];
		for (int i=0; i< fields.length; i++) {
			fields[i] = memoryFile.readLong();
		}
		TSTCompactNode node = TSTCompactNode.decode(fields[0], fields[1], fields[2]);
		return node;
	}

	protected TSTCompactNode getNodefromMemory(long pos) {
		TSTCompactNode node = null;
		// A zero first long is taken as an empty slot; a node with a nonzero char or the VFO flag
		// set never has one.
		long firstLong = memory.get(pos);
		if (firstLong != 0) { //as long as the first array is not "0" we are quite sure that there is something other than "0" in the next 2 slots
			node = TSTCompactNode.decode(memory.get(pos), memory.get(pos+1), memory.get(pos+2));
		}
		return node;
	}

	/**
	 * @return returns the size of the memory array
	 */
	public long getMemoryArraySize() {
		return memory.size();
	}

	public long getVfoListListTotalSize() {
		long result = 0;
		for (long[] list : vfolistlist) {
			result += list.length;
		}
		return result;
	}

	public long getVfoListListAllocatedTotalSize() {
		long result = 0;
		for (long[] list : vfolistlist) {
			result += list.length;
		}
		return result;
	}

	public void setHeader(long n) {
		// Magic number plus two zeros, so nodes start at START_POS and child index 0 never names a
		// node.
		memory.set(0, n);
		memory.set(1, 0L);
		memory.set(2, 0L);
	}

	/**
	 * Returns the VFO list of the node ending the name, or null if the name is empty, absent, or
	 * stored only as a prefix of longer names.
	 */
	public long[] searchName(String string) throws IOException {
		long[] result = null;
		char[] contents = string.toCharArray();
		long current_node_pos = START_POS;
		int i = 0;
		while (i < contents.length) {
			char content = contents[i];
			TSTCompactNode node = getNode(current_node_pos);
			if (node == null) {
				break;
			}
			char target = node.getChar();
			if (content == target) {
				if (i == contents.length - 1) {
					if (node.hasVfoData()) {
						long vfoIndex = node.getVfoArrayIndex();
						result = this.getVFO(vfoIndex);
					}
					break;
				}
				i++;
				current_node_pos = node.getEqual();
			} else if (content > target) {
				current_node_pos = node.getRight();
			} else {
				current_node_pos = node.getLeft();
			}
			// 0 means "no child", so the walk ends without a match.
			if (current_node_pos == 0) {
				break;
			}
		}
		return result;
	}

	protected long[] getVFO(long vfoIndex) throws IOException {
		List<Long> vfoList = new ArrayList<Long>();
		// Only the pairs come back: from memory the first slot, the node's memory index, is
		// skipped, and saveVFOIndex drops it from the file.
		if (vfolistlist != null && vfolistlist.size() > 0) {
			final long[] list = vfolistlist.get(vfoIndex);
			if (list != null) {
				for (int i = 1; i < list.length; i++) {
					vfoList.add(list[i]);
				}
			}
		} else {
			BlockCompressedInputStream inputStream = getVfoIndexInputStream();
			// Here vfoIndex is the BGZF virtual file pointer stored by saveVFOIndex, not an array
			// index.
			long from = vfoIndex;
			inputStream.seek(from);
			final int BUFFER_SIZE = 10; // could have any size, extend ByteBuffer if needed
			boolean endOfListReached = false;
			int nRead=0; //number of bytes read
			ReadableByteChannel inChannel = java.nio.channels.Channels.newChannel(inputStream);
			ByteBuffer buf = ByteBuffer.allocate(SIZEOF_LONG * BUFFER_SIZE); // create a bytebuffer with the required capacity (in number of longs!)
			// Reads up to 80 bytes at a time and stops at the first -1 long, the terminator
			// written after each record.
			while( ( nRead=inChannel.read(buf) ) != -1 && ! endOfListReached) {
				//now we should have read 'nRead' bytes
				long[] result = new long[ ( nRead / SIZEOF_LONG ) ];
				((ByteBuffer) buf.flip()).asLongBuffer().get(result);
				for(final long num: result) {
					if (num == VFO_END_OF_ARRAY) {
						endOfListReached = true;
						break; //exit the for loop
					} else {
						vfoList.add(num);
					}
				}
				buf.clear();
			}
		}
		long[] result = new long[vfoList.size()];
		for(int i=0; i < vfoList.size(); i++) {
			result[i]=vfoList.get(i);
		}
		return result;
	}

	protected BlockCompressedInputStream getVfoIndexInputStream()
			throws IOException {
		if (this.vfoIndexInputStream == null) {
			vfoIndexInputStream = new BlockCompressedInputStream(new File(
					vfoIndexFilename));
		}
		return vfoIndexInputStream;
	}

	public static void main(String[] args) throws IOException {
		TSTCompactTree tree = new TSTCompactTree("test.index");

		tree.addString("bacy", new long[] { 10, 20 });
		tree.addString("baca", new long[] { 1, 2 });
		tree.addString("bacat", new long[] { 3, 4 });
		tree.addString("bata", new long[] { 51, 61 });
		tree.addString("baba", new long[] { 52, 62 });
		tree.addString("buba", new long[] { 53, 63 });
		tree.addString("ball", new long[] { 50, 60 });
		tree.addString("ball", new long[] { 30, 40 });
		tree.addString("biba", new long[] { 54, 64 });

		long[] data = tree.searchName("ball");
		System.out.println(Arrays.toString(data));
		data = tree.searchName("baba");
		data = tree.searchName("biba");
		data = tree.searchName("baca");
		data = tree.searchName("bata");

	}

	public int createIndex(SAMRecordIterator itr, int maxRecordPerIndexFile,
			long startTime, int totalRecordsCount) {
		// Reused for every record; setLeafData copies the two values out.
		long[] data = new long[2]; // to store the VFO each element of the array contains 1 of the 2 VFO
		long endTime = startTime;
		int count = 0;
		while (itr.hasNext()) {
			SAMRecord record = itr.next();
			SAMFileSource source = record.getFileSource();
			if (source == null) {
				throw new SAMException(
						"No source (virtual file offsets); needed for indexing on BAM Record "
								+ record);
			}
			BAMFileSpan span = (BAMFileSpan) source.getFilePointer();
			Chunk chunk = span.getSingleChunk();
			// The chunk's start and end become the node's VFO pair.
			long chunkStart = chunk.getChunkStart();
			long chunkEnd = chunk.getChunkEnd();
			data[0] = chunkStart;
			data[1] = chunkEnd;
			this.addString(record.getReadName(), data);
			totalRecordsCount++;
			// totalRecordsCount is carried across calls, so progress prints every million records
			// overall, not per call.
			if (totalRecordsCount % 1000000 == 0) {
				// call the garbage collector
				System.gc();
				endTime = System.nanoTime();
				System.err.println("Execution time: "
						+ (endTime - startTime) * 1.0e-9 + " [sec]");
				System.err.println("Read records:\t" + totalRecordsCount
						+ "\tMemory Array Size:" + this.getMemoryArraySize()
						+ "\tVFOListList Total size:"
						+ this.getVfoListListTotalSize());
				printMemory();
			}
			// Stops after maxRecordPerIndexFile records from this call, leaving itr at the next
			// record for the next index file.
			if (++count >= maxRecordPerIndexFile) {
				break;
			}
		}
		return totalRecordsCount;
	}

	private void printMemory() {
		DecimalFormat f1 = new DecimalFormat("#,###MB");
		long MEGABYTE = 1024L * 1024L;
		long free = Runtime.getRuntime().freeMemory() / MEGABYTE;
		long total = Runtime.getRuntime().totalMemory() / MEGABYTE;
		long max = Runtime.getRuntime().maxMemory() / MEGABYTE;
		long used = total - free;
		String info = "total memory =" + f1.format(total) + "\tused memory ="
				+ f1.format(used) + "\tavailable memory =" + f1.format(max);
		System.err.println(info);
	}

	/**
	 * Run after saveVFOIndex when lookups read the VFO file, since saveVFOIndex rewrites each
	 * node's last slot with its record pointer.
	 */
	public void saveIndex() throws IOException {
		System.out.println("Dump size: " + memory.size());
		memory.dump(indexFilename);
	}

	public void saveVFOIndex() throws IOException {
		System.out.println("VFOListList Total size: "
				+ this.getVfoListListTotalSize());
		BlockCompressedOutputStream outputStream = new BlockCompressedOutputStream(vfoIndexFilename);
		WritableByteChannel channel = java.nio.channels.Channels.newChannel(outputStream);
		for (long[] longList : vfolistlist) {
			// getVFO seeks to this virtual file pointer.
			long svfp = outputStream.getFilePointer(); // start of this record in the compressed file
			long nodeMemoryIndex = longList[0]; // first slot holds the index of the node in memory
			// Same length as longList: slot 0 is dropped and the terminator added, e.g. {12, 50,
			// 60, 30, 40} becomes {50, 60, 30, 40, -1}.
			long[] dataset = new long[longList.length];
			for(int i=0; i < dataset.length-1; i++) {
				dataset[i] = longList[i+1];
			}
			dataset[dataset.length-1] = VFO_END_OF_ARRAY; //this indicates the end of the array instead
			ByteBuffer buf = ByteBuffer.allocate(dataset.length*SIZEOF_LONG);
			buf.asLongBuffer().put(dataset);
			//now write the lot
			channel.write(buf);
			//update the node's reference to the start position of that record in the file
			if (longList.length > 0) {
				setNodeVFO(nodeMemoryIndex, svfp);
			} else {
				setNodeVFO(nodeMemoryIndex, TSTCompactNode.NO_VFO_INDEX);
			}
		}
		//close the outputstream
		outputStream.close();
	}

	public void readIndex() throws IOException {
		memory.undump(indexFilename);
	}

	/**
	 * One lookup per VFO list; records are concatenated in list order.
	 */
	public List<SAMRecord> getAllSamRecords(MyBAMFileReader bamReader, List<long[]> vfplists) throws IOException {
		List<SAMRecord> list = new ArrayList<SAMRecord>();
		for (long[] vfplist : vfplists) {
			list.addAll(this.getSamRecords(bamReader, vfplist));
		}
		return list;
	}

	public List<SAMRecord> getSamRecords(MyBAMFileReader bamReader,
			long[] vfplist) throws IOException {
		List<SAMRecord> samRecords = new ArrayList<SAMRecord>();
		CloseableIterator<SAMRecord> itr = bamReader.getIterator(vfplist);
		while (itr.hasNext()) {
			SAMRecord record = itr.next();
			samRecords.add(record);
		}
		itr.close();
		return samRecords;
	}

	public void closeStreams() throws IOException {
		// close the index file and the VFO index stream.
		if (memoryFile != null) {
			memoryFile.close();
		}
		if (vfoIndexInputStream != null) {
			vfoIndexInputStream.close();
		}
	}

}
