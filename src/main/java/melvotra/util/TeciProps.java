package melvotra.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Typed values stored by name.
 */
public class TeciProps
{
    private final Map<String, Object> d_values = new LinkedHashMap<>();
    
    /**
     * The stored value, or the property's default when none is stored.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Prop<T> prop)
    {
        return (T)d_values.getOrDefault(prop.name, prop.defVal);
    }
    
    public <T> void set(Prop<T> prop, T value)
    {
        d_values.put(prop.name, value);
    }
    
    public static class Prop<T>
    {
        public final String name;
        public final T defVal;
        
        public Prop(String name, T defVal)
        {
            this.name = name;
            this.defVal = defVal;
        }
        
        /**
         * The type only names T; the default is null.
         */
        public Prop(String name, Class<T> type)
        {
            this(name, (T)null);
        }
    }
}
