package melvotra.util;

import java.util.Collection;
import java.util.Objects;

/**
 * Typed values stored by property. A property that was never set reads as its default.
 */
public interface IPropertySet
{
    <T> T get(Prop<T> prop);
    
    <T> void set(Prop<T> prop, T value);
    
    <T> void remove(Prop<T> prop);
    
    boolean isDefined(Prop<?> prop);
    
    /**
     * A value equal to the default clears the entry instead of storing it. Goes through set and
     * remove, so a set that ignores writes ignores this too.
     */
    default <T> void setIfNotDefault(Prop<T> prop, T value)
    {
        if(Objects.equals(value, prop.defVal)) remove(prop);
        else set(prop, value);
    }
    
    /**
     * Copies the given properties that are defined in from.
     */
    @SuppressWarnings("unchecked")
    default void merge(IPropertySet from, Collection<? extends Prop<?>> props)
    {
        for(Prop<?> prop : props)
        {
            if(from.isDefined(prop)) set((Prop<Object>)prop, from.get(prop));
        }
    }
    
    /**
     * Values are stored under key, so keys must be unique within one kind of set.
     */
    public static class Prop<T>
    {
        public final Object key;
        public final T defVal;
        
        public Prop(Object key, T defVal)
        {
            this.key = key;
            this.defVal = defVal;
        }
    }
}
