package melvotra.geometry.search;

/**
 * Receives each value a search finds, with how much of it lies in the searched region.
 */
public interface IResult<T>
{
    void mark(T value, Containment containment);
}
