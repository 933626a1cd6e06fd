package rs.lib.util;

/**
 * Code to run with a given weight when one of several is picked at random.
 */
public class ProbabilityCode {
    public interface Code {
        Object run();
    }

    /**
     * The weight this entry is picked with, as given; nothing here checks its range.
     */
    public final float probability;
    public final Code code;

    public ProbabilityCode(float probability, Code code) {
        this.probability = probability;
        this.code = code;
    }

    @Override
    public String toString() {
        return "ProbabilityCode[probability=" + probability + "]";
    }
}
