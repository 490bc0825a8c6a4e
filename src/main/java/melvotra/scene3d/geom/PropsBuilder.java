/*
 * Collects one single-primitive props source per primitive, in the order geometries are added, and
 * finishes by wrapping them in a FlattenedProps whose primitive i is the i-th collected source.
 */
package melvotra.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

/**
 * Appends the props of geometries one after another.
 */
public class PropsBuilder
{
    private final List<IPropsSrc> d_prims = new ArrayList<>();
    
    public void add(IPropsSrc props, int numPrims) {
        // A count of zero or below adds nothing.
        for (int i = 0; i < numPrims; i++) {
            d_prims.add(props.subset(i, 1));
        }
    }
    
    public IPropsSrc finalizeProps() {
        return new FlattenedProps(d_prims.toArray(new IPropsSrc[d_prims.size()]));
    }
}
