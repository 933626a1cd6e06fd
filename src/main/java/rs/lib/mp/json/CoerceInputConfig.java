/*
 * Builder block that JsonHelper.parseElement hands to Json(Json.Default, ...) to turn on
 * coerceInputValues for parsing; it keeps no state, so one shared INSTANCE serves every call.
 */
package rs.lib.mp.json;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlinx.serialization.json.JsonBuilder;

final class CoerceInputConfig extends Lambda implements Function1 {
    public static final CoerceInputConfig INSTANCE = new CoerceInputConfig();

    CoerceInputConfig() {
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        invoke((JsonBuilder) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(JsonBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "$receiver");
        builder.setCoerceInputValues(true);
    }
}
