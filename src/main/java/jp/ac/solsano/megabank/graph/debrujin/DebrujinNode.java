/*
 * Represents one k-mer node of a de Bruijn-style graph, with the k-mer packed two bits per base in
 * nodeID and up to four in- and out-neighbours held in slots indexed by base code. setInNode and
 * setOutNode add edges and tally how often each was seen; init then marks a node SIMPLE when it
 * has exactly one in- and one out-neighbour. searchBestPath walks greedily along the heaviest
 * unused out-edge, while searchAllPath enumerates paths depth-first and records each dead end with
 * a score and a count. Both write base codes into a caller-supplied path array and use
 * outNodeUsedFlag to keep an edge from being reused on the current walk.
 */
package jp.ac.solsano.megabank.graph.debrujin;

import java.util.List;

public class DebrujinNode {
    enum NodeType {
        SIMPLE,COMPLEX
    };
    NodeType nodeType;

    long nodeID;
    DebrujinNode[] inNodes;
    DebrujinNode[] outNodes;

    /**
     * Per-slot tallies of how many times each edge was added; the neighbour arrays hold only the
     * latest node for each slot.
     */
    int[] inNodeCounts;
    int[] outNodeCounts;
    boolean[] outNodeUsedFlag;
    int startCount;

    static int MINPATHLENGTH = 50;

    /**
     * Sums edge tallies, so one neighbour added three times counts 3, whereas getInNodeCount
     * counts it once.
     */
    public int getTotalInNodeCount() {
        int total = 0;
        for (int i = 0; i < 4; i++) {
            total += inNodeCounts[i];
        }
        return total;
    }
    
    public int getTotalOutNodeCount() {
        int total = 0;
        for (int i = 0; i < 4; i++) {
            total += outNodeCounts[i];
        }
        return total;
    }
    
    
    public DebrujinNode(long nodeID) {
        this.nodeID = nodeID;
        inNodes = new DebrujinNode[4];
        outNodes = new DebrujinNode[4];
        inNodeCounts = new int[4];
        outNodeCounts = new int[4];
        outNodeUsedFlag = new boolean[4];
        //default
        for (int i = 0; i < 4; i++)
            outNodeUsedFlag[i] = false;
        
        // Stays COMPLEX until init is called after the edges are in place.
        nodeType = NodeType.COMPLEX;
    }

    public void incStartCount() {
        startCount++;
    }

    public int getStartCount() {
        return startCount;
    }

    public int getOutNodeCount() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (outNodes[i] != null)
                count++;
        }
        return count;
    }

    public int getInNodeCount() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (inNodes[i] != null)
                count++;
        }
        return count;
    }

    public void init() {
        if (getInNodeCount() == 1 && getOutNodeCount() == 1)
            nodeType = NodeType.SIMPLE;
        else
            nodeType = NodeType.COMPLEX;
        
    }

    public void setOutNode(char atgc, DebrujinNode node) {
        int val = DebrujinFactory.getATGCVal(atgc);
        // A repeated call for the same base overwrites the neighbour in that slot and still
        // increments its tally.
        this.outNodes[val] = node;
        this.outNodeCounts[val]++;
    }

    public void setInNode(char atgc, DebrujinNode node) {
        int val = DebrujinFactory.getATGCVal(atgc);
        this.inNodes[val] = node;
        this.inNodeCounts[val]++;
    }

    
    public int[] toATGCIntList(int kmer) {
        int[] intList = new int[kmer];

        // Reads the same layout convertIDtoATGC decodes: the lowest two bits are the last base.
        long tmpNodeID = nodeID;
        long mask = 3L;
        for (int i = 0; i < kmer; i++) {
            long atgcID = tmpNodeID & mask;
            intList[kmer - i - 1] = (int) atgcID;
            tmpNodeID = tmpNodeID >> 2;
        }
        return intList;
    }

    public String toATGCString(int kmer) {
        char[] charList = new char[kmer];

        long tmpNodeID = nodeID;
        long mask = 3L;
        for (int i = 0; i < kmer; i++) {
            long atgcID = tmpNodeID & mask;
            charList[kmer - i - 1] = DebrujinFactory.atgcIDtoChar(atgcID);
            tmpNodeID = tmpNodeID >> 2;
        }
        return new String(charList);
    }

    public int searchPathInit(int[] path, int pos, int kmer) {
        int[] intList = toATGCIntList(kmer);
        // The k-mer always fills indices 0 to kmer-1 while the walk continues at pos + kmer, so
        // the two line up only when pos is 0.
        for (int i = 0; i < kmer; i++)
            path[i] = intList[i];

        return searchBestPath(path, pos + kmer);
    }

    public int searchAllPathInit(int[] path, double[] pathScore, int[] pathCount, int pos,int kmer, int searchNodeMinWeight, List<String> pathList, List<Double> pathScoreList, List<Integer> pathCountList) {
        int[] intList = toATGCIntList(kmer);
        // A score of 1.0 and a count of 0 for each k-mer position leave the product in
        // calcPathScore and the sum in calcPathCount unchanged.
        for (int i = 0; i < kmer; i++){
            path[i] = intList[i];
            pathScore[i] = 1.0;
            pathCount[i] = 0;
        }
        pathScore[kmer-1] = 1.0;
        return searchAllPath(path, pathScore, pathCount, pos + kmer, kmer, searchNodeMinWeight, pathList, pathScoreList, pathCountList);
    }

    public void nodeDump(int kmer) {
        System.out.println("node:" + toATGCString(kmer) + " " + startCount);
        StringBuffer buf = new StringBuffer();
        buf.append("{");
        for (int i = 0; i < 4; i++) {
            if (inNodes[i] != null) {
                buf.append(inNodes[i].toATGCString(kmer) + "(" + inNodeCounts[i] + "),");
            }
        }
        buf.append("}->");
        buf.append(toATGCString(kmer) + "(" + startCount + ")->{");
        for (int i = 0; i < 4; i++) {
            if (outNodes[i] != null) {
                buf.append(outNodes[i].toATGCString(kmer) + "(" + outNodeCounts[i] + "),");
            }
        }
        buf.append("}");
        System.out.println(buf.toString());
    }

    public int searchAllPath(int[] path, double[] pathScore, int[] pathCount, int pos,int kmer, int searchNodeMinWeight, List<String> searchResult, List<Double> pathScoreList, List<Integer> pathCountList) {
		
        int curMaxCount = 0;
        DebrujinNode nextNode = null;
        // For the first five steps past the starting k-mer (pos - kmer from 0 to 4), and at SIMPLE
        // nodes, edges are followed whatever their tally; elsewhere only edges tallied at least
        // searchNodeMinWeight times are taken.
        int START_WEIGHTFREE_LENGTH = 5;
        for (int i = 0; i < 4; i++) {
            int tmpCount = outNodeCounts[i];
            if (outNodes[i] != null) {
                if (( ((pos - kmer) < START_WEIGHTFREE_LENGTH) || nodeType == NodeType.SIMPLE || tmpCount >= searchNodeMinWeight) && !outNodeUsedFlag[i]) {
                    nextNode = outNodes[i];
                    path[pos] = i;
                    // The step score is this edge's share of the node's outgoing tallies; tallies
                    // of 3 and 1 give 0.75 for the first edge.
                    pathScore[pos] = (double)tmpCount / (double)getTotalOutNodeCount();
                    pathCount[pos] = tmpCount;
                    // The flag is set only while the branch below runs, so a cycle cannot re-enter
                    // this edge on the same path, and it is cleared before the next sibling edge
                    // is tried.
                    outNodeUsedFlag[i] = true;
                    nextNode.searchAllPath(path,pathScore, pathCount, pos + 1, kmer, searchNodeMinWeight, searchResult, pathScoreList, pathCountList);
                    outNodeUsedFlag[i] = false;
                }
            }
        }
        // Counts the slots this node cannot follow under the same rules as above; when all four
        // are blocked, the path ending here is recorded as a result.
        int visitCount = 0;
        for (int i = 0; i < 4; i++) {
            if (outNodes[i] == null || ( (((pos - kmer) >= START_WEIGHTFREE_LENGTH) && nodeType != NodeType.SIMPLE && outNodeCounts[i] < searchNodeMinWeight))  || outNodeUsedFlag[i] == true) {
                visitCount++;
            }
        }
        if (visitCount == 4) {
            searchResult.add(DebrujinFactory.path2ATGCString(path, pos));
            pathScoreList.add(calcPathScore(pathScore, pos));
            pathCountList.add(calcPathCount(pathCount,pos));
            // Clears every flag of this node after recording, including flags set by an earlier
            // visit of this same node that is still on the current path.
            for (int i = 0; i < 4; i++)
                outNodeUsedFlag[i] = false;
        }

        // Returns the depth reached at this node; the values returned by the recursive calls are
        // not used.
        return pos;
    }
	
	private Integer calcPathCount(int[] pathCount,int pos) {
		int ans = 0;
		for (int i = 0; i < pos; i++){
			ans += pathCount[i];
		}
		return ans;
	}

	private Double calcPathScore(double[] pathScore,int pos) {
		double ans = 1.0;
		for (int i = 0; i < pos; i++){
			ans = ans *pathScore[i];
		}
		return ans;
	}

	public int searchBestPath(int[] path, int pos) {
        int curMaxCount = 0;
        DebrujinNode nextNode = null;
        int curPos = -1;
        for (int i = 0; i < 4; i++) {
            int tmpCount = outNodeCounts[i];
            // The >= lets a later slot win ties, so tallies A=2, T=5, G=5 pick G in slot 2.
            if (outNodes[i] != null && tmpCount >= curMaxCount && !outNodeUsedFlag[i]) {
                curMaxCount = tmpCount;
                curPos = i;
            }
        }
        if (curPos >= 0) {
            nextNode = outNodes[curPos];
            path[pos] = curPos;
            // This walk never clears the flag, so each edge is taken at most once, which ends the
            // recursion on cycles, and a later search over the same nodes sees the edge as used.
            outNodeUsedFlag[curPos] = true;
            pos++;
            return nextNode.searchBestPath(path, pos);
        }
        // Returns the index after the last written base, which is the total path length.
        return pos;
    }    
}
