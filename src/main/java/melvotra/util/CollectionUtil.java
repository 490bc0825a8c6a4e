/*
 * Small helpers for arrays and lists: turning a collection into an array of a run-time type,
 * checking whether every item equals the first, and counting the leading run of items equal to the
 * first.
 */
package melvotra.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

public class CollectionUtil
{
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<T> items, Class<T> type)
    {
        // The array is sized to the collection, so toArray fills it in place and returns it.
        return items.toArray((T[])Array.newInstance(type, items.size()));
    }
    
    /**
     * True when all items are equal.
     */
    public static <T> boolean isUniform(T[] items)
    {
        return isUniform(items, Objects::equals);
    }
    
    /**
     * True when every item matches the first.
     */
    public static <T> boolean isUniform(T[] items, BiPredicate<? super T, ? super T> eq)
    {
        return isUniform(Arrays.asList(items), eq);
    }
    
    public static <T> boolean isUniform(List<T> items, BiPredicate<? super T, ? super T> eq)
    {
        // Each item, the first included, is tested against item 0; an empty list gives true
        // without calling get(0), because allMatch on an empty stream is true.
        return items.stream().allMatch(item -> eq.test(items.get(0), item));
    }
    
    /**
     * The length of the leading run of equal items.
     */
    public static int getUniformCount(List<?> items)
    {
        int count = 0;
        while(count < items.size() && Objects.equals(items.get(0), items.get(count))) count++;
        // Counting stops at the first item unequal to item 0; [a, a, b, a] gives 2 and an empty
        // list gives 0.
        return count;
    }
}
