// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: here only a handle that a block's codec is
// typed with (no data is serialized through it).
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
