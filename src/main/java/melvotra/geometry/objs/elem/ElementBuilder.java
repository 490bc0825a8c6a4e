package melvotra.geometry.objs.elem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import melvotra.util.Pair;

/**
 * Appends the primitives of sources one run after another.
 */
public class ElementBuilder<T>
{
    private final IElemSource<T> d_default;
    private final List<Pair<IElemSource<T>, Integer>> d_runs = new ArrayList<>();
    private int d_numPrims = 0;
    
    public ElementBuilder(IElemSource<T> defVal)
    {
        d_default = defVal;
    }
    
    /**
     * Appends the first numPrims primitives of source.
     */
    public void add(IElemSource<T> source, int numPrims)
    {
        if(numPrims == 0) return;
        
        d_runs.add(new Pair<>(source, numPrims));
        d_numPrims += numPrims;
    }
    
    public int getNumPrims()
    {
        return d_numPrims;
    }
    
    /**
     * The default when nothing was added; the one source itself when a single run, or one uniform
     * source in every run, describes the whole; else one source a primitive.
     */
    public IElemSource<T> finish()
    {
        if(d_runs.isEmpty()) return d_default;
        
        IElemSource<T> first = d_runs.get(0).v1;
        if(d_runs.size() == 1 || (first instanceof ElementUniform && d_runs.stream().allMatch(run -> run.v1 == first)))
        {
            return first;
        }
        
        IElemSource<?>[] prims = new IElemSource<?>[d_numPrims];
        int i = 0;
        
        for(Pair<IElemSource<T>, Integer> run : d_runs)
        {
            Iterator<IElemSource<T>> it = run.v1.getPrimIterator(0);
            for(int j = 0; j < run.v2; j++) prims[i++] = it.next();
        }
        
        return new ElementFlattened<>(prims);
    }
}
