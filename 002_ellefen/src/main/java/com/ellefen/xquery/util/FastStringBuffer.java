/*
 * A growable char buffer that implements CharSequence without synchronisation. Each append
 * reserves room through expandCapacity, copies its characters in after count and advances count.
 * clear only resets count and keeps the array. subSequence returns views over the same array
 * rather than copies, so the views see later writes to those positions.
 */
package com.ellefen.xquery.util;

import com.ellefen.xquery.saxon.tinytree.CharSlice;

public class FastStringBuffer implements CharSequence
{
	/**
	 * Characters live in value[0..count); the rest of the array is spare capacity.
	 */
	protected char value[];

	protected int count;
	
	public FastStringBuffer() {
		this(16);
	}
	
	public FastStringBuffer(final int size) {
		value = new char[size];
		count = 0;
	}
	
	public FastStringBuffer(final String init) {
		// Reserves 16 spare characters beyond the initial text.
		this(init.length() + 16);
		append(init);
	}

	public void clear() {
		count = 0;
	}

	/**
	 * @see java.lang.CharSequence#length()
	 */
	public int length() {
		return count;
	}

	private void expandCapacity(int minimumCapacity) {
		// Capacity doubles plus two, or jumps to the requested minimum if that is larger. Example:
		// with capacity 16 and count 10, appending 40 characters needs 50; doubling gives 34, so
		// 50 is used. If doubling overflows to a negative value, Integer.MAX_VALUE is used.
		int newCapacity = (value.length + 1) * 2;
		if (newCapacity < 0) {
			newCapacity = Integer.MAX_VALUE;
		} else if (minimumCapacity > newCapacity) {
			newCapacity = minimumCapacity;
		}

		char newValue[] = new char[newCapacity];
		// Only the used prefix is copied into the new array.
		System.arraycopy(value, 0, newValue, 0, count);
		value = newValue;
	}

	/**
	 * @see java.lang.CharSequence#charAt(int)
	 */
	public char charAt(final int index) {
		if ((index < 0) || (index >= count))
			throw new StringIndexOutOfBoundsException(index);
		return value[index];
	}

	public CharSequence subSequence(int start, int end) {

		if (start < 0) {
			throw new StringIndexOutOfBoundsException(start);
		}
		if (end > count) {
			throw new StringIndexOutOfBoundsException(end);
		}
		final int len = end - start;
		// Checks run in order: start, then end against count, then the range order; a reversed
		// range reports its negative length.
		if (start > end) {
			throw new StringIndexOutOfBoundsException(len);
		}
		// A full-range request returns this buffer itself rather than a view.
		return ((start == 0) && (end == count)) ? this : new SubSequence(start, len);

	}

	public FastStringBuffer append(Object obj) {
		return append(String.valueOf(obj));
	}
	
	public FastStringBuffer append(CharSlice s) {
		int len = s.length();
		int newcount = count + len;
		if (newcount > value.length)
			expandCapacity(newcount);
	    s.copyTo(value, count);
		count = newcount;
		return this;
	}
	
	public FastStringBuffer append(StringBuffer s) {
		int len = s.length();
		int newcount = count + len;
		if (newcount > value.length)
			expandCapacity(newcount);
		s.getChars(0, len, value, count);
		count = newcount;
		return this;
	}

	public FastStringBuffer append(String s) {
		// A null string appends the text null, as String.valueOf renders it.
		if (s == null)
			s = String.valueOf(s);
		int len = s.length();
		int newcount = count + len;
		if (newcount > value.length)
			expandCapacity(newcount);
		s.getChars(0, len, value, count);
		count = newcount;
		return this;
	}

	public FastStringBuffer append(char str[]) {
		int len = str.length;
		int newcount = count + len;
		if (newcount > value.length)
			expandCapacity(newcount);
		System.arraycopy(str, 0, value, count, len);
		count = newcount;
		return this;
	}

	public FastStringBuffer append(char str[], int offset, int len) {
		int newcount = count + len;
		if (newcount > value.length)
			expandCapacity(newcount);
		// The source slice is bounded only by System.arraycopy, which throws
		// IndexOutOfBoundsException for an out-of-range offset or len.
		System.arraycopy(str, offset, value, count, len);
		count = newcount;
		return this;
	}

	public FastStringBuffer append(char c) {
		int newcount = count + 1;
		if (newcount > value.length)
			expandCapacity(newcount);
		value[count++] = c;
		return this;
	}

	/**
	 * A window of offset and count over the outer buffer; it reads value at each access, so after
	 * clear and new appends it shows the overwritten characters.
	 */
	private final class SubSequence implements CharSequence {
		private final int offset;
		private final int count;

		public SubSequence(int offset, int count) {
			this.offset = offset;
			this.count = count;
		}

		public char charAt(int index) {
			if ((index < 0) || (index >= count))
				throw new StringIndexOutOfBoundsException(index);
			return value[offset + index];
		}

		public int length() {
			return count;
		}

		public CharSequence subSequence(int start, int end) {

			if (start < 0) {
				throw new StringIndexOutOfBoundsException(start);
			}
			if (end > count) {
				throw new StringIndexOutOfBoundsException(end);
			}
			final int len = end - start;
			if (start > end) {
				throw new StringIndexOutOfBoundsException(len);
			}
			// Nested subsequences add their start to this view's offset, so every view indexes the
			// outer array directly.
			return ((start == 0) && (end == count)) ? this : new SubSequence(offset + start, len);

		}

		public String toString() {
			return new String(value, offset, count);
		}
	}

	public String toString() {
		return new String(value, 0, count);
	}

}
