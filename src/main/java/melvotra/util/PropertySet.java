/*
 * Keeps values in an insertion-ordered map keyed by each property's key, so properties with equal
 * keys share one entry. Reading an unset key yields the property's default without storing it.
 * Equality and hash come from the map, so the order of setting does not matter, while a stored
 * value equal to the default still differs from no entry.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores values by property key. Two sets are equal when they store equal values.
 */
public class PropertySet implements IPropertySet, Serializable
{
    private final Map<Object, Object> d_values = new LinkedHashMap<>();
    
    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(Prop<T> prop)
    {
        // getOrDefault falls back only when the key is absent, so a key set to null reads as null,
        // not as the default.
        return (T)d_values.getOrDefault(prop.key, prop.defVal);
    }
    
    @Override
    public <T> void set(Prop<T> prop, T value)
    {
        d_values.put(prop.key, value);
    }
    
    @Override
    public <T> void remove(Prop<T> prop)
    {
        d_values.remove(prop.key);
    }
    
    @Override
    public boolean isDefined(Prop<?> prop)
    {
        return d_values.containsKey(prop.key);
    }
    
    public int size()
    {
        return d_values.size();
    }
    
    @Override
    public boolean equals(Object o)
    {
        // Any two PropertySet subclasses compare by entries alone, so a MatAttrs and a TeciProps
        // with the same entries are equal.
        return (o instanceof PropertySet) && d_values.equals(((PropertySet)o).d_values);
    }
    
    @Override
    public int hashCode()
    {
        return d_values.hashCode();
    }
    
    static final long serialVersionUID = 1L;
}
