/*
 * Receives the assign, finish and error events PubSubPnCallback dispatches.
 */
package ar.com.mitedor.frontend_android.pubsub;

public interface HandlerMessageCallBack {

    void onAssign(PubSubPojo pubSubPojo);
    void onFinish(PubSubPojo pubSubPojo);
    void onError(PubSubPojo pubSubPojo);
}
