package brirora.lib.showcase;

/** Settings shared by the items of a {@link MaterialShowcaseSequence}. */
public class ShowcaseConfig {

    public static final long DELAY_PREDETERMINADO = 500L;

    private long delay = DELAY_PREDETERMINADO;

    /** Wait before each item appears, in ms. */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    long getDelay() {
        return delay;
    }
}
