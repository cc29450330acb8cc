/*
 * Exercises HugeArrayList from vanilla.java collections with three element types, each list built
 * by HugeArrayBuilder. run sizes a MutableBoolean list to 64 billion elements. It then fills an
 * ObjectTypes list of LENGTH elements with A values and prints them. Last, it fills a
 * LongArrayListTypes list with one-element LongArrayLists, grows it one index at a time to
 * 2,000,000 elements and prints the stored value of each. Each list is sized with setSize before
 * its elements are read, and the elements returned by iteration or get are changed in place
 * through their setters.
 */
package jp.ac.solsano.megabank.tools.tst;

import com.carrotsearch.hppc.LongArrayList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import vanilla.java.collections.HugeArrayBuilder;
import vanilla.java.collections.api.HugeArrayList;
import vanilla.java.collections.api.HugeElement;
import vanilla.java.collections.api.HugeElementType;
import vanilla.java.collections.api.HugeIterator;

/**
 * Test object
 * 
 *
 */
public class Test {
    
    /**
     * Starting element count of the object list and the LongArrayList list; testRun2 grows its
     * list past it.
     */
    final static long LENGTH = 100000;
    
    /**
     * Hook method
     * 
     * @param args
     */
    public static void main(String[] args) throws java.io.IOException {
        Test test = new Test();
        test.run();
        
    }
    
    /**
     * a structure to create interface versions.
     */
    @SuppressWarnings("all")
    interface MutableBoolean {

        void setFlagX(boolean flagX);

        boolean getFlagX();

    }

    @SuppressWarnings("all")
    interface MutableList {

        void setLongArrayList(LongArrayList longArrayList);

        LongArrayList getLongArrayList();
    }

    /**
     * Element interface for the object list: each element stores a reference to an A.
     */
    interface ObjectTypes {
        void setA(A a);

        A getA();
    
        class A {
            long val;
            
            A(long val) {
                this.val = val;
            }
            
            long getLong() {
                return val;
            }
        }
    }






    interface LongArrayListTypes {
        
        void setLongArrayList(LongArrayList longArrayList);

        LongArrayList getLongArrayList();

        /**
         * Holder that wraps a LongArrayList reference.
         */
        class ProxyLongArrayList {
            LongArrayList longArrayList;

            ProxyLongArrayList(LongArrayList val) {
                longArrayList = val;
            }

            LongArrayList getProxyLongArrayList() {
                return longArrayList;
            }
        }
    }

    /**
     * Bean implementation of LongArrayListTypes; being a non-static inner class, each instance
     * needs an enclosing Test.
     */
    class LongArrayListTypesImpl implements LongArrayListTypes, HugeElement<LongArrayListTypes>, Externalizable {

        LongArrayList data;

        public LongArrayListTypesImpl() {
            
        }

        @Override
        public void setLongArrayList(LongArrayList a) {
            data = a;
        }

        @Override
        public LongArrayList getLongArrayList(){
            return data;
        }

        @Override
        public HugeElementType hugeElementType() {
            return HugeElementType.BeanImpl;
        }

        /**
         * Appends the other element's values to this element's list, so data must already be set
         * before copyOf is called.
         */
        @Override
        public void copyOf(LongArrayListTypes t) {
            LongArrayList list = t.getLongArrayList();
            data.addAll(list);
        }

        /**
         * Position is not tracked: index(long) throws and index() returns 0.
         */
        @Override
        public void index(long n) {
            throw new UnsupportedOperationException();
        }

        @Override
        public long index() {
            return 0;
        }

        /**
         * The hash is the LongArrayList's own hashCode, widened to long.
         */
        @Override
        public long longHashCode() {
            return data.hashCode();
        }

        
        /**
         * Externalization is not supported; both methods throw.
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            throw new UnsupportedOperationException();    
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            throw new UnsupportedOperationException();
        }
        
    }




    /**
     * Run the program
     */
    public void run() {
    
        // The empty braces create an anonymous subclass, so the MutableBoolean type argument is
        // kept in its generic superclass at run time.
        HugeArrayList<MutableBoolean> hugeList = new HugeArrayBuilder<MutableBoolean>() {}.create();
        List<MutableBoolean> list = hugeList;
        
        // 64 * 1000 * 1000 * 1000 = 64,000,000,000, which is beyond int range; the L suffixes make
        // the product long.
        long length = 64 * 1000L * 1000L * 1000L;
        hugeList.setSize(length);
        
        boolean b = false;
        long count = 0;
        
        HugeArrayBuilder<ObjectTypes> objectHugeListBuilder = new HugeArrayBuilder<ObjectTypes>() {
            {
                // The instance initializer of the anonymous builder sets its capacity and an
                // allocation size of 1,048,576 before create runs.
                capacity = 64 * 1000L * 1000L * 1000L;
                allocationSize = 1024 * 1024;
            }
        };
        HugeArrayList<ObjectTypes> objectHugeList = objectHugeListBuilder.create();
        List<ObjectTypes> objectList = objectHugeList;
        // setSize makes LENGTH elements exist, so the for-each loops in testRun visit each one.
        objectHugeList.setSize(LENGTH);
        testRun(objectList, LENGTH);
        
        HugeArrayBuilder<LongArrayListTypes> listHugeListBuilder = new HugeArrayBuilder<LongArrayListTypes>() {
            {
                capacity = 64 * 1000L * 1000L * 1000L;
                allocationSize = 1024 * 1024;
            }
        };
        HugeArrayList<LongArrayListTypes> listHugeList = listHugeListBuilder.create();
        listHugeList.setSize(LENGTH);
        testRun2(listHugeList, LENGTH);
        
        
    }
    
    /**
     * Stores count + 1 in element count for the existing elements, appends elements up to index
     * 1,999,999, prints each element's first value and reads element 100000.
     */
    public void testRun2(HugeArrayList<LongArrayListTypes> list, long length) {
        
        long start = System.currentTimeMillis();
        long count = 0;
        for (LongArrayListTypes data : list) {
            // count is incremented first, so element 0 holds 1, and after the loop count equals
            // the list size, LENGTH.
            count++;
            LongArrayList a = new LongArrayList();
            a.add(count);
            data.setLongArrayList(a);
        }
        
        // Continues from index LENGTH; storing count + 1 keeps the rule that element k holds k +
        // 1, and the list ends with 2,000,000 elements.
        for (; count < 2000000; count++) {
            list.ensureCapacity(count);
            // ensureCapacity leaves the size as it is, so the size grows to take index count.
            list.setSize(count + 1);
            LongArrayListTypes data = list.get(count);
            LongArrayList a = new LongArrayList();
            a.add(count + 1);
            data.setLongArrayList(a);
        }
        
        HugeIterator<LongArrayListTypes> itr = list.iterator();
        while(itr.hasNext()){
            System.out.println(itr.next().getLongArrayList().get(0));
        }
        
        // Element 100000 is the first one added by the second loop, so it holds 100001.
        list.get(100000).getLongArrayList().toString();
    }
        
    /**
     * Element i gets an A holding i + 1, so the second loop prints 1 through LENGTH in order.
     */
    public void testRun(List<ObjectTypes> list, long length) {
        
        long start = System.currentTimeMillis();
        long count = 0;
        for (ObjectTypes data : list) {
            count++;
            ObjectTypes.A a = new ObjectTypes.A(count);
            data.setA(a);
        }
        
        for (ObjectTypes data : list) {
            System.out.println(data.getA().getLong());
        }
    }

}
