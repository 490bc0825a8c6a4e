/*
 * Marks face primitives and adds no members of its own.
 */
package melvotra.geometry.objs;

public interface IFace extends IPrimitive
{
}
