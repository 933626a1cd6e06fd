/*
 * Three booleans naming which data to refresh: all and forecast are public fields, and current is
 * written only through setCurrent. toString prints each as name=value on its own line.
 */
package yo.lib.mp.model.location.refresh;

public final class RefreshFlags {
    public boolean all;
    public boolean forecast;
    private boolean current;

    public final void setCurrent(boolean current) {
        this.current = current;
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder();
        result.append("all=");
        result.append(this.all);
        result.append("\n");
        result.append("current=");
        result.append(this.current);
        result.append("\n");
        result.append("forecast=");
        result.append(this.forecast);
        return result.toString();
    }
}
