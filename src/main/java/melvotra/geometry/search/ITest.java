package melvotra.geometry.search;

/**
 * Says how much of a value lies in a searched region.
 */
public interface ITest<T>
{
    Containment test(T value);
}
