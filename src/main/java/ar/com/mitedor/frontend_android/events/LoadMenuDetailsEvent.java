/*
 * Marker event with no fields; receivers act on its type alone.
 */
package ar.com.mitedor.frontend_android.events;

public class LoadMenuDetailsEvent {
}
