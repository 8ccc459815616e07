package app.scan;

import com.google.zxing.NotFoundException;
import com.google.zxing.oned.OneDReader;

/**
 * Base class for finder-pattern based readers. Holds the scratch counter and
 * score arrays and helpers to adjust and match module counts.
 */
public abstract class PatternFinder extends OneDReader {
  private final int[] counters = new int[4];
  private final int[] patternBuffer = new int[8];
  private final int[] startCounts = new int[patternBuffer.length / 2];
  private final int[] endCounts = new int[patternBuffer.length / 2];
  private final float[] startScores = new float[4];
  private final float[] endScores = new float[4];

  protected PatternFinder() {
  }

  /**
   * Decrements the counter whose score is the smallest.
   */
  protected static void decrementSmallest(int[] counters, float[] scores) {
    int smallestIndex = 0;
    float smallestScore = scores[0];
    for (int i = 1; i < counters.length; i++) {
      if (scores[i] < smallestScore) {
        smallestScore = scores[i];
        smallestIndex = i;
      }
    }
    counters[smallestIndex]--;
  }

  /**
   * Increments the counter whose score is the largest.
   */
  protected static void incrementLargest(int[] counters, float[] scores) {
    int largestIndex = 0;
    float largestScore = scores[0];
    for (int i = 1; i < counters.length; i++) {
      if (scores[i] > largestScore) {
        largestScore = scores[i];
        largestIndex = i;
      }
    }
    counters[largestIndex]++;
  }

  /**
   * Checks that the first two counters take the expected share of the first four
   * and that the largest counter is less than ten times the smallest.
   */
  protected static boolean isRatioValid(int[] pattern) {
    int firstTwoSum = pattern[0] + pattern[1];
    float ratio = (float) firstTwoSum / (float) (firstTwoSum + pattern[2] + pattern[3]);
    if (ratio < 0.7916667F || ratio > 0.89285713F)
      return false;

    int min = Integer.MAX_VALUE;
    int max = Integer.MIN_VALUE;
    for (int counter : pattern) {
      if (counter > max)
        max = counter;
      if (counter < min)
        min = counter;
    }
    return (max < 10 * min);
  }

  /**
   * Returns the index of the first template whose variance against {@code pattern}
   * is within the allowed limit.
   */
  protected static int findBestMatch(int[] pattern, int[][] templates) throws NotFoundException {
    for (int t = 0; t < templates.length; t++) {
      if (OneDReader.patternMatchVariance(pattern, templates[t], 0.45F) < 0.2F)
        return t;
    }
    throw NotFoundException.getNotFoundInstance();
  }

  protected final int[] getPatternBuffer() {
    return patternBuffer;
  }

  protected final int[] getCounters() {
    return counters;
  }

  protected final int[] getEndCounts() {
    return endCounts;
  }

  protected final float[] getEndScores() {
    return endScores;
  }

  protected final int[] getStartCounts() {
    return startCounts;
  }

  protected final float[] getStartScores() {
    return startScores;
  }
}
