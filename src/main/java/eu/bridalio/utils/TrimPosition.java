/*
 * Defines two fixed trim positions, BEGIN and END, as constant instances that are equal only when
 * their name strings match.
 */
package eu.bridalio.utils;

/**
 * Position to trim, if the resource being trimmed is beyond
 * required length
 * 
 */
public class TrimPosition {

    public static final TrimPosition BEGIN = new TrimPosition("begin");

    public static final TrimPosition END = new TrimPosition("end");

    private final String name;

    /**
     * The constructor is private, so within this class only the two constants are ever created.
     */
    private TrimPosition(String name) {
        this.name = name;
    }

    /** {@inheritDoc} */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || !(o instanceof TrimPosition)) {
            return false;
        }

        TrimPosition other = (TrimPosition) o;
        // Equality goes by name, not identity, so hashCode must also be derived from the name.
        return name.equals(other.name);
    }

    /** {@inheritDoc} */
    public int hashCode() {
        // Equal names give equal hashes, because the multiplier is the same for every instance.
        return 12 * name.hashCode();
    }

    /** {@inheritDoc} */
    public String toString() {
        // Gives "begin" or "end" for the two constants.
        return name;
    }
}
