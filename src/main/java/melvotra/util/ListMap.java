package melvotra.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps its entries in insertion order.
 */
public class ListMap<K, V> extends LinkedHashMap<K, V>
{
    public ListMap()
    {
    }
    
    public ListMap(Map<? extends K, ? extends V> map)
    {
        super(map);
    }
    
    static final long serialVersionUID = 1L;
}
