/*
 * Creates a PrecomputedText.Params.Builder seeded with the given TextPaint through one static
 * method.
 */
package text;

import android.text.TextPaint;

public abstract class PrecomputedTextFactory {

    public static android.text.PrecomputedText.Params.Builder newParamsBuilder(TextPaint paint) {
        return new android.text.PrecomputedText.Params.Builder(paint);
    }
}
