package unnamed;

/** A check that writes its own row; ProbeChecks.runGuarded turns what it throws into the row. */
public interface ValueProvider {
    void run();
}
