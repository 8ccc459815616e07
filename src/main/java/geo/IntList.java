/*
 * Holds a growable int array that is appended to and extends by a fixed step when full, and offers
 * a static merge of several ascending int arrays into one ascending array with duplicates removed.
 */
package geo;

public class IntList {

    int[] data = null;
    int count = 0;
    int growthStep = 128;

    public IntList(int size, int growthStep) {
        data = new int[size];
        this.growthStep = growthStep;
    }

    /**
     * Each pass scans the current head of every source and takes the smallest, skipping it if it
     * equals the last value written. For {1,3} and {1,2} this yields 1, 2, 3, and the result is
     * trimmed from 4 to 3 slots. The output is sorted only if each input is ascending; no sources
     * give an empty array.
     */
    public static int[] mergeSorted(int[][] src) {
        // 先全部加到一个数组中
        int count = 0;
        for (int i = 0; i < src.length; i++) {
            count += src[i].length;
        }
        int[] merge = new int[count];
        // 循环找最小值
        int srcPos[] = new int[src.length];
        count = 0;

        while (true) {
            int min = Integer.MAX_VALUE;
            int minArrayIndex = -1;
            for (int i = 0; i < src.length; i++) {
                if (srcPos[i] < src[i].length) {
                    if (minArrayIndex == -1 || src[i][srcPos[i]] < min) {
                        min = src[i][srcPos[i]];
                        minArrayIndex = i;
                    }
                }
            }
            if (minArrayIndex == -1) {
                break;
            }
            if (count == 0 || min != merge[count - 1]) {
                merge[count] = min;
                count++;
            }
            srcPos[minArrayIndex]++;
        }
        if (count == merge.length) {
            return merge;
        }
        int[] dest = new int[count];
        System.arraycopy(merge, 0, dest, 0, count);
        return dest;
    }

    /**
     * Growth is linear: each time the array is full it is copied into one that is growthStep slots
     * longer.
     */
    public void add(int i) {
        if (count >= data.length) {
            int[] newData = new int[data.length + growthStep];
            System.arraycopy(data, 0, newData, 0, data.length);
            this.data = newData;
        }
        data[count++] = i;
    }


    public int[] toArray() {
        int[] result = new int[count];
        System.arraycopy(data, 0, result, 0, count);
        return result;
    }

    public int size() {
        return count;
    }



    /** The spatial index's name for mergeSorted. */
    public static int[] merge(int[][] src) {
        return mergeSorted(src);
    }
}
