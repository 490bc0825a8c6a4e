package melvotra.util;

/**
 * Typed values stored by name.
 */
public class TeciProps extends PropertySet
{
    /**
     * A property whose key is its name, so values are stored and read back by name.
     */
    public static class Prop<T> extends IPropertySet.Prop<T>
    {
        public Prop(String name, T defVal)
        {
            super(name, defVal);
        }
        
        /**
         * The type only names T; the default is null.
         */
        public Prop(String name, Class<T> type)
        {
            this(name, (T)null);
        }
    }
    
    static final long serialVersionUID = 1L;
}
