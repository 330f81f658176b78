/**
 * An empty type with only a no-argument constructor and no state.
 */
public final class Registry {
	public Registry() {
	}
}
