package rs.lib.mp.json;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlinx.serialization.json.JsonBuilder;

/**
 * Json builder configuration used by toJsonString. It enables two builder options. INSTANCE is
 * shared, so every call applies the same settings.
 */
final class LenientJsonConfig extends Lambda implements Function1 {
    public static final LenientJsonConfig INSTANCE = new LenientJsonConfig();

    LenientJsonConfig() {
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        invoke((JsonBuilder) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(JsonBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "$receiver");
        builder.setLenient(true);
        builder.setAllowSpecialFloatingPointValues(true);
    }
}
