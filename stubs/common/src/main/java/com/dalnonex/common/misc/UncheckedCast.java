// Stand-in for the maker's common library: unchecked generic casts.
package com.dalnonex.common.misc;

import java.util.Collection;

public final class UncheckedCast
{
    private UncheckedCast() {}

    @SuppressWarnings("unchecked")
    public static <T> Collection<T> collection(Collection<?> collection)
    {
        return (Collection<T>) collection;
    }
}
