package unnamed;

/** A remote command that ProbeChecks.parseCommand accepted: its name and its argument. */
public final class Command {
    public final String name;
    public final String arg;

    public Command(String name, String arg) {
        this.name = name;
        this.arg = arg;
    }
}
