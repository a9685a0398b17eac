/*
 * Checked exception with no fields, message or constructors of its own.
 */
package tw.cymevia.atlas.throwable;

public class UnauthorizedException extends Exception {

}
