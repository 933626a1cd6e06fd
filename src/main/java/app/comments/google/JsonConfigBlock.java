/*
 * Sets up the Json instance that GoogleWebClient hands to its converter, so extra fields in a
 * token reply are skipped and non-strict JSON is accepted.
 */
package app.comments.google;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import kotlinx.serialization.json.JsonBuilder;

// Settings for the Json instance used by the token converter.
final class JsonConfigBlock extends Lambda implements Function1 {
    public static final JsonConfigBlock INSTANCE = new JsonConfigBlock();

    @Override
    public Object invoke(Object o) {
        invoke((JsonBuilder) o);
        return Unit.INSTANCE;
    }

    public final void invoke(JsonBuilder builder) {
        builder.setIgnoreUnknownKeys(true);
        builder.setLenient(true);
    }

    JsonConfigBlock() {
        // Declares an arity of one argument for the Lambda base.
        super(1);
    }
}
