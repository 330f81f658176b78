/**
 * An empty type with no members and no behaviour.
 */
public final class Session {
}
