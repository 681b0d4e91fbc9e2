/*
 * Callbacks through which the coordination options confirm each selection step.
 */
package ar.com.mitedor.frontend_android.fragments;

public interface CoordinationInterface {
    void onConfirmAddress();
    void onConfirmDate();
    void onConfirmPaymentMethod();
}
