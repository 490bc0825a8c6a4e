/*
 * How much of a value lies in a searched region: all, none or part.
 */
package melvotra.geometry.search;

public enum Containment
{
    INSIDE,
    OUTSIDE,
    PARTLY
}
