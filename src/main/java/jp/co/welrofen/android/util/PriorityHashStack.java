package jp.co.welrofen.android.util;

import java.util.Iterator;
import java.util.Map;

/**
 * A bounded stack of keyed entries, thread-safe. Pushing a key again replaces its value and
 * moves it to the top; pop takes the most recently pushed entry. Past max, the oldest entry
 * is dropped.
 */
public class PriorityHashStack<K, V> {

	/** Access-ordered, so a re-pushed key moves to the end; the eldest is dropped past max. */
	private final LruCacheMap<K, V> map;

	public PriorityHashStack(int max) {
		map = new LruCacheMap<K, V>(max);
	}

	/**
	 * @return the value the key had, or null when it was not queued yet
	 */
	public synchronized V push(K key, V value) {
		return map.put(key, value);
	}

	/**
	 * @return the newest value, or null when the stack is empty
	 */
	public synchronized V pop() {
		Map.Entry<K, V> last = null;
		for (Iterator<Map.Entry<K, V>> it = map.entrySet().iterator(); it.hasNext();) {
			last = it.next();
		}
		if (last == null) {
			return null;
		}
		map.remove(last.getKey());
		return last.getValue();
	}

	public synchronized void clear() {
		map.clear();
	}
}
