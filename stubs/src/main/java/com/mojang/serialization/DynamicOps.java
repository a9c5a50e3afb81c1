// Stand-in for DataFixerUpper in this project: a serialized format (every ops in this project is NBT-backed).
package com.mojang.serialization;

public interface DynamicOps<T> {
    T empty();

    /** Converts a value of this format into the other format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
