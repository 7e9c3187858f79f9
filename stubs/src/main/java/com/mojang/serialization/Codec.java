/* Stand-in for DataFixerUpper's com.mojang.serialization.Codec (the library can't be fetched here): only xmap, which this mod
   calls, and the decode/encode the stand-in saved-data storage uses (the value <-> its stored form, e.g. an NBT tag). */
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {
    A decode(Object input);

    Object encode(A value);

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public S decode(Object input) {
                return to.apply(base.decode(input));
            }

            @Override
            public Object encode(S value) {
                return base.encode(from.apply(value));
            }
        };
    }
}
