/*
 * Builder block that JsonHelper.encodeObject hands to Json(Json.Default, ...) to turn on
 * encodeDefaults; it keeps no state, so one shared INSTANCE serves every call, and the untyped
 * invoke casts its argument and returns Unit.
 */
package rs.lib.mp.json;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlinx.serialization.json.JsonBuilder;

final class EncodeDefaultsConfig extends Lambda implements Function1 {
    public static final EncodeDefaultsConfig INSTANCE = new EncodeDefaultsConfig();

    EncodeDefaultsConfig() {
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        invoke((JsonBuilder) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(JsonBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "$receiver");
        builder.setEncodeDefaults(true);
    }
}
