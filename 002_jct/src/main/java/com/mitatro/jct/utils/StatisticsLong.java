/*
 * Keeps the most recent long samples in a fixed-size ring buffer and computes min, max, mean and
 * median over its filled part. Writes wrap around and overwrite the oldest slot once the buffer is
 * full. Every read and write holds one shared lock, which toString re-enters through the other
 * getters.
 */
package com.mitatro.jct.utils;

import java.math.BigInteger;
import java.util.Arrays;

public class StatisticsLong {

	private long[] data;
	/**
	 * Highest index ever written: it grows to capacity-1 and then stays there, so the size is
	 * lastValidIndex+1 and -1 means empty.
	 */
	private int lastValidIndex;
	private int writeIndex;
	
	private Object lock = new Object();
	
	public StatisticsLong(int capacity) {
		this.writeIndex = 0;
		this.lastValidIndex = -1;
		data = new long[capacity];
	}
	
	public void addValue(long measure) {
		synchronized(lock) {
			data[writeIndex] = measure;
			// This only grows until the first wrap; after that every slot holds a valid sample.
			if(lastValidIndex < writeIndex) {
				lastValidIndex = writeIndex;
			}
			writeIndex++;
			if(writeIndex >= data.length) {
				writeIndex = 0;
			}
		}
	}
	
	public double getMedian(double defaultValue) {
		synchronized(lock) {
			if(lastValidIndex < 0) {
				return defaultValue;
			}
			if(lastValidIndex == 0) {
				return data[0];
			}
			long[] sorted = new long[lastValidIndex+1];
			System.arraycopy(data, 0, sorted, 0, lastValidIndex+1);
			Arrays.sort(sorted);
			// An even index means an odd count: 3 values give lastValidIndex 2 and return
			// sorted[1], while 4 values give i=1 and average sorted[1] and sorted[2].
			if(lastValidIndex%2 == 0) {
				return sorted[lastValidIndex/2];
			}
			else {
				int i = (lastValidIndex-1)/2;
				return (sorted[i] + sorted[i+1]) / 2.0;
			}
		}
	}

	public double getMean(double defaultValue) {
		// BigInteger keeps the sum of many large longs from overflowing before the division.
		BigInteger sum = BigInteger.valueOf(0);
		synchronized(lock) {
			if(lastValidIndex < 0) {
				return defaultValue;
			}
			for(int i = 0; i <= lastValidIndex; i++) {
				sum = sum.add(BigInteger.valueOf(data[i]));
			}
			return sum.doubleValue() / (lastValidIndex+1);
		}
	}
	
	public long getMin(long defaultValue) {
		synchronized(lock) {
			if(lastValidIndex < 0) {
				return defaultValue;
			}
			long min = data[0];
			for(int i = 1; i <= lastValidIndex; i++) {
				if(data[i] < min) {
					min = data[i];
				}
			}
			return min;
		}
	}

	public long getMax(long defaultValue) {
		synchronized(lock) {
			if(lastValidIndex < 0) {
				return defaultValue;
			}
			long max = data[0];
			for(int i = 1; i <= lastValidIndex; i++) {
				if(data[i] > max) {
					max = data[i];
				}
			}
			return max;
		}
	}
	
	public int getCurrentSize() {
		synchronized(lock) {
			return lastValidIndex + 1;
		}
	}
	
	public int getCapacity() {
		return data.length;
	}
	
	@Override
	public String toString() {
		synchronized(lock) {
			// The getters take the same lock again, which Java monitors allow, so all four figures
			// come from one snapshot.
			int size = getCurrentSize();
			if (size == 0) {
				return String.format("size=%d/%d min=N/A mean=N/A median=N/A max=N/A", size, getCapacity());
			}
			return String.format("size=%d/%d min=%d mean=%f median=%f max=%d",
					size,
					getCapacity(),
					getMin(0),
					getMean(0),
					getMedian(0),
					getMax(0));
		}
	}
}
