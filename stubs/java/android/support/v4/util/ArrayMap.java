// Stand-in for the Android support library: a Map kept in two arrays sorted by the keys' hash codes, iterated in that order.
package android.support.v4.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class ArrayMap<K, V> extends AbstractMap<K, V> {

    private final ArrayList<K> mKeys;
    private final ArrayList<V> mValues;

    /**
     * Only this sized constructor exists here; the support library also has a no-argument
     * constructor.
     */
    public ArrayMap(int capacity) {
        mKeys = new ArrayList<>(capacity);
        mValues = new ArrayList<>(capacity);
    }

    private static int hash(Object key) {
        return key == null ? 0 : key.hashCode();
    }

    /** The index of the key, or -(insertion point) - 1 when it is absent. */
    private int indexOf(Object key) {
        int hash = hash(key);
        int lo = 0, hi = mKeys.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (hash(mKeys.get(mid)) < hash) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        int i = lo;
        for (; i < mKeys.size() && hash(mKeys.get(i)) == hash; i++) {
            K k = mKeys.get(i);
            if (k == null ? key == null : k.equals(key)) {
                return i;
            }
        }
        return -i - 1;
    }

    @Override
    public int size() {
        return mKeys.size();
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    @Override
    public V get(Object key) {
        int i = indexOf(key);
        return i >= 0 ? mValues.get(i) : null;
    }

    @Override
    public V put(K key, V value) {
        int i = indexOf(key);
        if (i >= 0) {
            return mValues.set(i, value);
        }
        mKeys.add(-i - 1, key);
        mValues.add(-i - 1, value);
        return null;
    }

    @Override
    public V remove(Object key) {
        int i = indexOf(key);
        if (i < 0) {
            return null;
        }
        mKeys.remove(i);
        return mValues.remove(i);
    }

    @Override
    public void clear() {
        mKeys.clear();
        mValues.clear();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public int size() {
                return mKeys.size();
            }

            @Override
            public Iterator<Entry<K, V>> iterator() {
                return new Iterator<Entry<K, V>>() {
                    private int mNext;
                    private boolean mCanRemove;

                    @Override
                    public boolean hasNext() {
                        return mNext < mKeys.size();
                    }

                    @Override
                    public Entry<K, V> next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        final int i = mNext++;
                        mCanRemove = true;
                        // The entry keeps the key and value read at next(), while the support
                        // library's entry reads them from the map each time.
                        return new SimpleEntry<K, V>(mKeys.get(i), mValues.get(i)) {
                            @Override
                            public V setValue(V value) {
                                super.setValue(value);
                                return mValues.set(i, value);
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        if (!mCanRemove) {
                            throw new IllegalStateException();
                        }
                        mCanRemove = false;
                        mNext--;
                        mKeys.remove(mNext);
                        mValues.remove(mNext);
                    }
                };
            }
        };
    }
}
