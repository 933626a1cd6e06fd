package kotlinx.serialization.r;

public interface e_2 extends kotlinx.serialization.p.e_2, kotlinx.serialization.p.c_2 {

    kotlinx.serialization.r.a d();

    f_2 i();

    final class a {

        /**
         * Each method only forwards to the default implementation in c_2.a, so e_2 decoders keep
         * c_2's behaviour.
         */
        public static int a(e_2 decoder, kotlinx.serialization.o.f_2 descriptor) {
            return kotlinx.serialization.p.c_2.a.a(decoder, descriptor);
        }

        public static <T> T b(e_2 decoder, kotlinx.serialization.o.f_2 descriptor, int index, kotlinx.serialization.a<T> deserializer) {
            return kotlinx.serialization.p.c_2.a.b(decoder, descriptor, index, deserializer);
        }

        public static boolean c(e_2 decoder) {
            return kotlinx.serialization.p.c_2.a.c(decoder);
        }

        public static <T> T d(e_2 decoder, kotlinx.serialization.o.f_2 descriptor, int index, kotlinx.serialization.a<T> deserializer) {
            return kotlinx.serialization.p.c_2.a.d(decoder, descriptor, index, deserializer);
        }
    }
}
