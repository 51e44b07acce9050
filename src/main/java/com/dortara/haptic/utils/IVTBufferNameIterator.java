/*
 * Iterates the buffer's effect names in index order, from zero up to the count read once at
 * construction.
 */
package com.dortara.haptic.utils;

import com.dortara.IVTBuffer;

import java.util.Iterator;

public class IVTBufferNameIterator implements Iterator<String> {

	private IVTBuffer ivtBuffer;
	private int count, index;
	
	public IVTBufferNameIterator(IVTBuffer ivtBuffer) {
		this.ivtBuffer = ivtBuffer;
		count = ivtBuffer.getEffectCount();
		index = 0;
	}
	
	@Override
	public boolean hasNext() {
		return index < count;
	}

	@Override
	public String next() {
		return ivtBuffer.getEffectName(index++);
	}

	/**
	 * Does nothing, so the names stay in the buffer.
	 */
	@Override
	public void remove() {
	}

}
