package melvotra.util;

/**
 * The property set that element sets are built in.
 */
public class LWPropertySet extends PropertySet
{
    static final long serialVersionUID = 1L;
}
