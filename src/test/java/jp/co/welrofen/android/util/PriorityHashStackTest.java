/*
 * Checks PriorityHashStack as a keyed stack: pop returns the newest value, pushing an existing key
 * returns its old value and moves the key to the top, and once the size limit is passed the oldest
 * entry is dropped.
 */
package jp.co.welrofen.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PriorityHashStackTest {

	@Test
	public void popsNewestAndRepushMovesToTop() {
		PriorityHashStack<Long, String> stack = new PriorityHashStack<Long, String>(10);
		assertNull(stack.push(1L, "a"));
		assertNull(stack.push(2L, "b"));
		assertNull(stack.push(3L, "c"));
		// Key 1 moves from the bottom to the top, so the pops come out as a2, c, b.
		assertEquals("a", stack.push(1L, "a2"));
		assertEquals("a2", stack.pop());
		assertEquals("c", stack.pop());
		assertEquals("b", stack.pop());
		assertNull(stack.pop());
	}

	@Test
	public void dropsOldestPastMax() {
		PriorityHashStack<String, String> stack = new PriorityHashStack<String, String>(2);
		stack.push("x", "1");
		stack.push("y", "2");
		// With room for only two, pushing z drops x, the oldest entry.
		stack.push("z", "3");
		assertEquals("3", stack.pop());
		assertEquals("2", stack.pop());
		assertNull(stack.pop());
	}
}
