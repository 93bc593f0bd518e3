/*
 * Maps each key to a list of distinct values, creating the list on the first add for that key.
 */
package com.beldetia.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListMap<K, V>
{
    protected Map<K, List<V>> mMap      = new HashMap<K, List<V>>();
    protected List<V>         mEmptyList = new ArrayList<V>();

    public void add(K key, V value)
    {
        List<V> list = null;

        if ( mMap.containsKey(key) )
        {
            list = mMap.get(key);
        }
        else
        {
            list = new ArrayList<V>();
            mMap.put(key, list);
        }

        // Duplicates are detected with equals through indexOf, so adding an equal value twice
        // stores it once; the check scans the whole list.
        if ( list.indexOf(value) == -1 )
            list.add(value);
    }

    public void remove(K key, V value)
    {
        if ( ! mMap.containsKey(key) )
            return;

        List<V> list = mMap.get(key);
        int index = list.indexOf(value);

        // The list stays in the map even when its last value is removed, so containsKey still
        // reports true for an emptied key.
        if ( index != -1 )
            list.remove(index);
    }

    public boolean containsKey(K key)
    {
        return mMap.containsKey(key);
    }

    public List<V> get(K key)
    {
        return mMap.get(key);
    }

    public List<V> tryGet(K key)
    {
        if ( mMap.containsKey(key) )
        {
            return mMap.get(key);
        }
        else
        {
            // Every miss returns the same shared list, emptied first, so anything a caller adds to
            // it is lost on the next miss and the result must not be kept.
            mEmptyList.clear();
            return mEmptyList;
        }
    }
}
