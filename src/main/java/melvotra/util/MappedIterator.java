/*
 * Applies a function to each item of a base iterator as next is called, so mapping is lazy and
 * runs once per call. hasNext and the end of iteration come straight from the base iterator, and
 * remove keeps the Iterator default, which throws.
 */
package melvotra.util;

import java.util.Iterator;
import java.util.function.Function;

/**
 * Yields each item of the base iterator mapped through a function.
 */
public class MappedIterator<A, B> implements Iterator<B>
{
    private final Iterator<A> d_base;
    private final Function<? super A, ? extends B> d_mapper;
    
    public MappedIterator(Iterator<A> base, Function<? super A, ? extends B> mapper)
    {
        d_base = base;
        d_mapper = mapper;
    }
    
    @Override
    public boolean hasNext()
    {
        return d_base.hasNext();
    }
    
    @Override
    public B next()
    {
        return d_mapper.apply(d_base.next());
    }
}
