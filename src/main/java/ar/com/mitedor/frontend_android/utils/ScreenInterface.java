/*
 * Two-hook contract for screens: createControls builds views, setListeners attaches handlers.
 */
package ar.com.mitedor.frontend_android.utils;

public interface ScreenInterface {
     void createControls();
     void setListeners();
}
