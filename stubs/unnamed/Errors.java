package unnamed;

/**
 * Stand-in for the outside error helper: fail throws IllegalArgumentException with the message.
 */
public class Errors {
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
