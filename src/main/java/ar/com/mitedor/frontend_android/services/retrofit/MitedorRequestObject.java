/*
 * Wraps a Retrofit call whose response is a MitedorResponse envelope and turns it into callbacks.
 * execute enqueues the call asynchronously. A header code of 0 then delivers the body to
 * onSuccess, 1 passes the header error to onError, and 2 passes it to onBindingError. A failed
 * call or a response without a body reaches onError with one fixed connection message. Subclasses
 * implement onSuccess and onError, and any other header code triggers no callback.
 */
package ar.com.mitedor.frontend_android.services.retrofit;

import ar.com.mitedor.frontend_android.services.retrofit.dto.MitedorResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public abstract class MitedorRequestObject<T> {

        private Call<MitedorResponse<T>> call;

        protected MitedorRequestObject(final Call<MitedorResponse<T>> call) {
            this.call = call;
        }

        protected abstract void onSuccess(T body);
        /**
         * Does nothing by default, so a code 2 is dropped unless a subclass overrides this.
         */
        protected void onBindingError(String error) {}
        protected abstract void onError(String error);

        public void execute() {

            call.enqueue(new Callback<MitedorResponse<T>>() {

                @Override
                public void onResponse(Call<MitedorResponse<T>> call, Response<MitedorResponse<T>> response) {
                    // A status other than 2xx leaves no body: it is handled as a network failure.
                    if (response.body() == null) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    if (response.body().getHeader().getCode() == 0) {
                        MitedorRequestObject.this.onSuccess(response.body().getBody());
                    }
                    if (response.body().getHeader().getCode() == 1) {
                        MitedorRequestObject.this.onError(response.body().getHeader().getError());
                    }
                    if (response.body().getHeader().getCode() == 2) {
                        MitedorRequestObject.this.onBindingError(response.body().getHeader().getError());
                    }
                }

                @Override
                public void onFailure(Call<MitedorResponse<T>> call, Throwable t) {
                    // The Throwable is not inspected, so every transport failure and every
                    // bodiless response gives the same message.
                    MitedorRequestObject.this.onError("Hubo un error de conexión. Por favor intente nuevamente.");
                }
            });
        }
    }
