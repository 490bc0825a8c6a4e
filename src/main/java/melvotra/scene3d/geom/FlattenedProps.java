package melvotra.scene3d.geom;

import java.util.Arrays;

/**
 * One props source a primitive: primitive i is primitive 0 of source i. None gives no properties.
 */
public class FlattenedProps implements IPropsSrc
{
    private final IPropsSrc[] d_props;
    
    public FlattenedProps(IPropsSrc... props) {
        d_props = props;
    }
    
    @Override
    public IPropsSrc subset(int primStart, int primCount) {
        return new FlattenedProps(Arrays.copyOfRange(d_props, primStart, primStart + primCount));
    }
    
    static final long serialVersionUID = 1L;
}
