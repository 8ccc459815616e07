package signin;

/**
 * The last SignInOptions constructor argument; SignInOptions keeps none of it.
 */
public interface ColourListener {
}
