package kotlinx.serialization.r;

public abstract class a implements kotlinx.serialization.l_2 {
    private final kotlinx.serialization.json.internal.c_2 b;
    public static final a_2 a = new a_2();

    public static final class a_2 extends a {
        private a_2() {
            // Uses 2047 with the trailing null, so every setting takes its default value.
            super(new kotlinx.serialization.json.internal.c_2(false, false, false, false, false, null, false, false, null, false, null, 2047, null));
        }
    }

    @Override
    public kotlinx.serialization.s.b_2 a() {
        return this.b.k;
    }

    @Override
    public final <T> T b(kotlinx.serialization.a<T> deserializer, String string) {
        kotlinx.serialization.json.internal.f_2 lexer = new kotlinx.serialization.json.internal.f_2(string);
        // The whole input must be consumed; trailing characters after a complete value make this
        // throw IllegalStateException.
        Object result = (new kotlinx.serialization.json.internal.n(this, kotlinx.serialization.json.internal.s.OBJ, lexer)).B(deserializer);
        // Checked after decoding so that a valid prefix followed by extra text is still rejected.
        if (!lexer.j()) {
            String message = "Reader has not consumed the whole input: " + lexer;
            throw new IllegalStateException(message.toString());
        } else {
            return (T) result;
        }
    }

    @Override
    public final <T> String c(kotlinx.serialization.h_2<? super T> serializer, T value) {
        StringBuilder sb = new StringBuilder();
        (new kotlinx.serialization.json.internal.o(sb, this, kotlinx.serialization.json.internal.s.OBJ, new j_2[kotlinx.serialization.json.internal.s.values().length])).e(serializer, value);
        String result = sb.toString();
        return result;
    }

    public final kotlinx.serialization.json.internal.c_2 d() {
        return this.b;
    }

    /**
     * Parses the string as a generic element tree through the h_2.b_4 deserializer.
     */
    public final f_2 e(String string) {
        return b(h_2.b_4, string);
    }

    private a(kotlinx.serialization.json.internal.c_2 configuration) {
        this.b = configuration;
    }
}
