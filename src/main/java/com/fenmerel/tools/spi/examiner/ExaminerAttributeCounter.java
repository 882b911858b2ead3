/*
 * Holds a running count and total size for one key, with synchronized updates and a merge that
 * adds another counter's totals into this one.
 */
package com.fenmerel.tools.spi.examiner;

import java.io.Serializable;

public class ExaminerAttributeCounter<K> implements Serializable {
	private static final long serialVersionUID = -7227536792573799590L;

	private K 	 key;
	private long count;
	private long size;
	
	
	public ExaminerAttributeCounter(K key, long count, long size) {
		this.key   = key;
		this.count = count;
		this.size  = size;
	}

	public ExaminerAttributeCounter(K key) {
		this.key   = key;
		this.count = 0L;
		this.size  = 0L;
	}
	
	public K getKey() {
		return key;
	}
	public void setKey(K key) {
		this.key = key;
	}
	public long getCount() {
		return count;
	}
	public synchronized void setCount(long count) {
		this.count = count;
	}
	public Long getSize() {
		return size;
	}
	public synchronized void setSize(long size) {
		this.size = size;
	}
	
	public synchronized void addCount() {
		this.count++;
	}
	public synchronized void addSize(long size) {
		this.size += size;
	}
	
	/**
	 * Merging adds both totals; for example, count 3 and size 100 merged with count 2 and size 50
	 * gives count 5 and size 150.
	 */
	public synchronized void merge(ExaminerAttributeCounter<K> other) {
		this.count += other.getCount();
		this.size  += other.getSize();
	}
	
	@Override
	public String toString() {
		// The count is padded to 7 characters and the size to 12, so that rows line up.
		return String.format("%s - count: %7d, size: %12d", key, count, size);
	}
}
