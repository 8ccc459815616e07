/*
 * Implements Options without declaring any state or members of its own.
 */
package app.signin;

import app.options.Options;

public final class NoOpSettings implements Options {
}
