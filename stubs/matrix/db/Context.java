package matrix.db;

/**
 * Stand-in for the platform's user context class, which the real platform server hands to its web
 * services. The project passes it on and calls none of its members, so it has none. Left out of the
 * war.
 */
public class Context {
}
