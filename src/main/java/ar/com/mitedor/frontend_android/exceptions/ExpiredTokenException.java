/*
 * Throwable with no fields or message; only its type distinguishes it.
 */
package ar.com.mitedor.frontend_android.exceptions;

public class ExpiredTokenException extends Throwable {
}
