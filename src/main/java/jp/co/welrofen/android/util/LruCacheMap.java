/*
 * A LinkedHashMap that drops its head entry once its size exceeds maxsize.
 */
package jp.co.welrofen.android.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCacheMap<K,V> extends LinkedHashMap<K,V> {

	private static final long serialVersionUID = 1L;
	private int maxsize;

	public LruCacheMap() {
		super();
		this.maxsize = Integer.MAX_VALUE;
	}

	public LruCacheMap(int size) {
		this(size,size,0.75f);
	}

	public LruCacheMap(int maxsize, int initialsize, float factor){
		// Access order is on, so reads move entries to the tail: with a cap of 2, put a, put b,
		// get a, put c evicts b.
		super(initialsize, factor, true);
		this.maxsize = maxsize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
		return (this.size() > maxsize);
	}

}
