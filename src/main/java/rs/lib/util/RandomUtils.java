/*
 * Makes random choices with Math.random: it picks an index or element, makes weighted picks,
 * places values inside a range and derives a seed from the time of day. The Between and Range
 * methods take an optional seed in [0, 1) that takes the place of Math.random; NaN means unseeded,
 * so a fixed seed, such as one from minuteIntervalSeed, repeats the same pick. The $default
 * methods read a bit mask, where a set bit replaces that argument with NaN; the NoSeed, FromRange
 * and randomIntBetween entry points rely on this. Integer results add 1 to the upper bound and
 * then floor, so both bounds can come out.
 */
package rs.lib.util;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import lib.core.AppLog;
import rs.lib.mp.FloatRange;
import rs.lib.mp.IntRange;

public final class RandomUtils {
    public static final RandomUtils INSTANCE = new RandomUtils();

    private RandomUtils() {
    }

    public static Object pickWeighted$default(List list, float sum, int mask, Object marker) {
        if ((mask & 2) != 0) {
            sum = Float.NaN;
        }
        return pickWeighted(list, sum);
    }

    /**
     * A NaN sum is replaced by the total of the probabilities. A random point in [0, sum) is then
     * reduced by each probability in turn, and the code of the entry that brings it to 0 or below
     * is run. Example: with probabilities 1 and 3, sum 4 and random 0.5, the point is 2; minus 1
     * leaves 1, minus 3 leaves -2, so the second code runs.
     */
    public static final Object pickWeighted(List<? extends ProbabilityCode> list, float sum) {
        Intrinsics.checkNotNullParameter(list, "a");
        if (Float.isNaN(sum)) {
            int size = list.size();
            sum = 0.0f;
            for (int i = 0; i < size; i++) {
                sum += list.get(i).probability;
            }
        }
        double random = Math.random();
        double total = (double) sum;
        float remaining = (float) (random * total);
        int size2 = list.size();
        String str = "";
        for (int i2 = 0; i2 < size2; i2++) {
            ProbabilityCode probabilityCode = list.get(i2);
            remaining -= probabilityCode.probability;
            str = str + i2 + ", probabilityCode=" + probabilityCode + ", r=" + remaining + "\n";
            if (remaining <= 0.0f) {
                Object run = probabilityCode.code.run();
                Intrinsics.checkNotNullExpressionValue(run, "probabilityCode.code.run()");
                return run;
            }
        }
        // Reached only when the point is still positive after the last entry, for example with an
        // empty list (the point is 0 and the loop never runs) or a passed sum larger than the
        // total; the per-entry log built in the loop goes into the message.
        throw new IllegalThreadStateException("sum=" + sum + ", r=" + remaining + ", a.size()=" + list.size() + ", log...\n" + str);
    }

    public static final Object pickWeightedNoSeed(List<? extends ProbabilityCode> list) {
        // Mask 2 makes sum NaN, so the total is computed from the list.
        return pickWeighted$default(list, 0.0F, 2, null);
    }

    /**
     * Takes the minutes since the last multiple of 86 400 000 ms, groups them into slots of
     * interval minutes and divides the slot number by 1440, so every time in one slot gives the
     * same seed. Example: 90 minutes with interval 15 is slot 6, giving 6/1440, about 0.0042. A
     * negative time leaves a negative remainder and so a negative seed, which is logged but still
     * returned.
     */
    public static final float minuteIntervalSeed(long time, float interval) {
        double minutes = (double) (time % 86400000L) / 60000L;
        double intervalMinutes = (double) interval;
        double floor = Math.floor(minutes / intervalMinutes);
        double minutesPerDay = 1440;
        float seed = (float) (floor / minutesPerDay);
        if (seed < 0.0f || seed > 1.0f) {
            AppLog.logError("getMinuteIntervalSeed(), unexpected seed value, seed = " + seed);
        }
        return seed;
    }

    public static final String randomString(String[] array) {
        Intrinsics.checkNotNullParameter(array, "a");
        return array[INSTANCE.randomStringIndex(array)];
    }

    /**
     * Math.random is below 1, so the result runs from 0 to length-1; an empty array gives 0, which
     * makes randomElement throw.
     */
    public static final <T> int randomIndex(T[] array) {
        Intrinsics.checkNotNullParameter(array, "a");
        double random = Math.random();
        double length = (double) array.length;
        return (int) Math.floor(random * length);
    }

    public static final <T> T randomElement(T[] array) {
        Intrinsics.checkNotNullParameter(array, "a");
        return array[randomIndex(array)];
    }

    // Marsaglia polar method; the normal value is scaled and shifted into [0, 1)
    public static final double nextGaussian() {
        double x = (2.0d * Math.random()) - 1.0d;
        double y = (2.0d * Math.random()) - 1.0d;
        double radiusSquared = (x * x) + (y * y);
        if (radiusSquared == 0.0d || radiusSquared > 1.0d) {
            return nextGaussian();
        }
        double sqrt = x * Math.sqrt((-2.0d * Math.log(radiusSquared)) / radiusSquared);
        // Dividing by 6 maps three standard deviations either side of the mean onto [0, 1). Draws
        // beyond that, and points outside the unit circle or at its center, are drawn again by
        // recursion.
        double result = (sqrt / 6.0d) + 0.5d;
        return (result < 0.0d || result >= 1.0d) ? nextGaussian() : result;
    }

    /**
     * Same index formula as randomIndex, for String arrays here and for int arrays below.
     */
    public final int randomStringIndex(String[] array) {
        Intrinsics.checkNotNullParameter(array, "a");
        double random = Math.random();
        double length = (double) array.length;
        return (int) Math.floor(random * length);
    }

    public final int randomIntIndex(int[] array) {
        Intrinsics.checkNotNullParameter(array, "a");
        double random = Math.random();
        double length = (double) array.length;
        return (int) Math.floor(random * length);
    }

    public static final int randomIntElement(int[] array) {
        Intrinsics.checkNotNullParameter(array, "a");
        return array[INSTANCE.randomIntIndex(array)];
    }

    /**
     * Starts at a random slot, steps forward with wraparound past null slots, and then sets the
     * returned slot to null so later calls skip it; the list keeps its size and must allow set.
     * Example: ["a", null, "c"] starting at 1 moves to 2, returns "c" and leaves ["a", null,
     * null]. Once every slot is null it returns null.
     */
    public final String takeRandomUnique(List<String> list) {
        Intrinsics.checkNotNullParameter(list, "a");
        int index = randomIndexList(list);
        String str = list.get(index);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (str == null) {
                index++;
                index %= list.size();
                str = list.get(index);
            }
        }
        list.set(index, null);
        return str;
    }

    public static final <T> int randomIndexList(List<? extends T> list) {
        Intrinsics.checkNotNullParameter(list, "a");
        double random = Math.random();
        double size = (double) list.size();
        return (int) Math.floor(random * size);
    }

    public static final <T> T randomListElement(List<? extends T> list) {
        Intrinsics.checkNotNullParameter(list, "a");
        return list.get(randomIndexList(list));
    }

    public final float randomFloatBetween(float from, float to) {
        return randomFloatBetweenSeeded(from, to, Float.NaN);
    }

    /**
     * Includes both bounds: from 2 to 4 draws a float in [2, 5) and floors it to 2, 3 or 4.
     */
    public final long randomLongBetween(long from, long to, float seed) {
        return (long) Math.floor((double) randomFloatBetweenSeeded((float) from, ((float) to) + 1.0f, seed));
    }

    public static int randomWeightedIndex$default(float[] weights, float sum, int mask, Object marker) {
        if ((mask & 2) != 0) {
            sum = Float.NaN;
        }
        return randomWeightedIndex(weights, sum);
    }

    /**
     * Same subtraction as pickWeighted, but it returns the index. If the point is still positive
     * past the end, it returns the last index instead of throwing, and an empty array gives -1.
     * Example: with weights 0.2 and 0.8 and random 0.1, the point is 0.1, and subtracting 0.2
     * takes it below 0, so the result is index 0.
     */
    public static final int randomWeightedIndex(float[] weights, float sum) {
        Intrinsics.checkNotNullParameter(weights, "a");
        float total = sum;
        if (Float.isNaN(total)) {
            total = 0.0f;
            for (float weight : weights) {
                total += weight;
            }
        }
        double random = Math.random();
        double totalDouble = (double) total;
        float remaining = (float) (random * totalDouble);
        int length = weights.length;
        for (int i = 0; i < length; i++) {
            remaining -= weights[i];
            if (remaining <= 0.0f) {
                return i;
            }
        }
        return weights.length - 1;
    }

    public static final int randomWeightedIndexNoSeed(float[] weights) {
        return randomWeightedIndex$default(weights, 0.0F, 2, null);
    }

    public static float randomFloatInRange$default(FloatRange floatRange, float seed, int mask, Object marker) {
        if ((mask & 2) != 0) {
            seed = Float.NaN;
        }
        return randomFloatInRange(floatRange, seed);
    }

    /**
     * The seed is the fraction of the way from start to end: seed 0.5 on 10..20 gives 15, and NaN
     * draws the fraction from Math.random. A seed outside [0, 1] lands outside the range.
     */
    public static final float randomFloatInRange(FloatRange floatRange, float seed) {
        Intrinsics.checkNotNullParameter(floatRange, "range");
        float factor = Float.isNaN(seed) ? (float) Math.random() : seed;
        return floatRange.getStart() + (factor * (floatRange.getEnd() - floatRange.getStart()));
    }

    public static final float randomFloatFromRange(FloatRange floatRange) {
        return randomFloatInRange$default(floatRange, 0.0F, 2, null);
    }

    public static float randomFloatBetweenSeeded$default(float from, float to, float seed, int mask, Object marker) {
        if ((mask & 4) != 0) {
            seed = Float.NaN;
        }
        return randomFloatBetweenSeeded(from, to, seed);
    }

    public static final float randomFloatBetweenNoSeed(float from, float to) {
        return randomFloatBetweenSeeded$default(from, to, 0.0F, 4, null);
    }

    /**
     * Also serves the int and long helpers, which pass to+1 and floor the result.
     */
    public static final float randomFloatBetweenSeeded(float from, float to, float seed) {
        float factor = Float.isNaN(seed) ? (float) Math.random() : seed;
        return from + (factor * (to - from));
    }

    public static final int randomIntBetween(int from, int to) {
        return randomIntBetweenSeeded$default(from, to, 0.0F, 4, null);
    }

    public static int randomIntBetweenSeeded$default(int from, int to, float seed, int mask, Object marker) {
        if ((mask & 4) != 0) {
            seed = Float.NaN;
        }
        return randomIntBetweenSeeded(from, to, seed);
    }

    public static final int randomIntBetweenSeeded(int from, int to, float seed) {
        return (int) Math.floor((double) randomFloatBetweenSeeded((float) from, ((float) to) + 1.0f, seed));
    }

    public static final int randomIntFromRange(IntRange intRange) {
        Intrinsics.checkNotNullParameter(intRange, "range");
        // Goes through the long helper with mask 4, so the seed is NaN and both ends of the range
        // can come out.
        return (int) randomLongBetween$default(INSTANCE, intRange.getStart(), intRange.getEnd(), 0.0f, 4, null);
    }

    public static long randomLongBetween$default(RandomUtils randomUtils, long from, long to, float seed, int mask, Object marker) {
        if ((mask & 4) != 0) {
            seed = Float.NaN;
        }
        return randomUtils.randomLongBetween(from, to, seed);
    }

    public static final long randomLongFromRange(FloatRange floatRange) {
        Intrinsics.checkNotNullParameter(floatRange, "range");
        // The float bounds are truncated to long first: 1.7..3.9 becomes 1..3, and each of 1, 2
        // and 3 can come out.
        return randomLongBetween$default(INSTANCE, (long) floatRange.getStart(), (long) floatRange.getEnd(), 0.0f, 4, null);
    }
}
