package rs.lib.mp.astro;

/**
 * The moon's phase as the share of its cycle: 0 new moon, 0.25 first quarter, 0.5 full moon,
 * 0.75 last quarter. The moon grows from new to full.
 */
public final class MoonPhase {
    public double phase;
    /**
     * True while phase is below 0.5.
     */
    public boolean growing;

    @Override
    public String toString() {
        return "phase=" + phase + ", growing=" + growing;
    }
}
