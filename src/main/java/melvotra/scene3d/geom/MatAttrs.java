package melvotra.scene3d.geom;

import java.util.Arrays;
import java.util.List;

import melvotra.util.PropertySet;

/**
 * A material. Materials with equal values are equal.
 */
public class MatAttrs extends PropertySet implements IMatAttrs
{
    /**
     * Properties and values alternate; a default value is not stored.
     */
    @SuppressWarnings("unchecked")
    public MatAttrs(List<?> propValueAlternating) {
        for (int i = 0; i < propValueAlternating.size(); i += 2) {
            setIfNotDefault((Prop<Object>)propValueAlternating.get(i), propValueAlternating.get(i + 1));
        }
    }
    
    public MatAttrs(Object[] propValueAlternating) {
        this(Arrays.asList(propValueAlternating));
    }
    
    static final long serialVersionUID = 1L;
}
