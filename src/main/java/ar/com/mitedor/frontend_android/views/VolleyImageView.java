package ar.com.mitedor.frontend_android.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * An ImageView that loads a URL through a Volley ImageLoader. It waits for layout to know its
 * size, cancels outdated requests and reports results to an optional observer.
 */
public class VolleyImageView extends AppCompatImageView {

        /**
         * The URL of the network image to load
         */
        private String mUrl;

        /**
         * Resource ID of the image to be used as a placeholder until the network image is loaded.
         */
        private int mDefaultImageId;

        /**
         * Resource ID of the image to be used if the network response fails.
         */
        private int mErrorImageId;

        /**
         * Local copy of the ImageLoader.
         */
        private ImageLoader mImageLoader;

        /**
         * Current ImageContainer. (either in-flight or finished)
         */
        private ImageLoader.ImageContainer mImageContainer;

        /**
         * Notifies event in image
         */
        private ResponseObserver mObserver;

        public void setResponseObserver(ResponseObserver observer) {
            this.mObserver = observer;
        }

        /**
         * Observer interface
         */
        public interface ResponseObserver {
            void onError();

            void onSuccess();
        }

        public VolleyImageView(Context context) {
            this(context, null);
        }

        public VolleyImageView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public VolleyImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Sets URL of the image that should be loaded into this view.
         *
         * @param imageLoader The image loader to use.
         */

        public void setImageUrl(String url, ImageLoader imageLoader) {
            // If this is called before layout, the load returns early and onLayout() retries it.
            mUrl = url;
            mImageLoader = imageLoader;
            // The URL has potentially changed. See if we need to load it.
            loadImageIfNecessary(false);
        }

        /**
         * Sets the default image resource ID to be used for this view until the attempt to load it
         * completes.
         */
        public void setDefaultImageResId(int defaultImage) {
            mDefaultImageId = defaultImage;
        }

        /**
         * Sets the error image resource ID to be used for this view in the event that the image
         * requested fails to load.
         */
        public void setErrorImageResId(int errorImage) {
            mErrorImageId = errorImage;
        }

        /**
         * Loads the image for the view if it isn't already loaded.
         *
         * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
         */
        private void loadImageIfNecessary(final boolean isInLayoutPass) {
            int width = getWidth();
            int height = getHeight();
            // A view that wraps content on both axes can stay 0x0 until it has an image, so it
            // must not wait for a size.
            boolean isFullyWrapContent = getLayoutParams() != null
                    && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                    && getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
            // if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
            // view, hold off on loading the image.
            if (width == 0 && height == 0 && !isFullyWrapContent) {
                return;
            }

            // if the URL to be loaded in this view is empty, cancel any old requests and clear the
            // currently loaded image.
            if (TextUtils.isEmpty(mUrl)) {
                if (mImageContainer != null) {
                    mImageContainer.cancelRequest();
                    mImageContainer = null;
                }
                setDefaultImageOrNull();
                return;
            }

            // if there was an old request in this view, check if it needs to be canceled.
            if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
                if (mImageContainer.getRequestUrl().equals(mUrl)) {
                    // if the request is from the same URL, return.
                    return;
                } else {
                    // if there is a pre-existing request, cancel it if it's fetching a different URL.
                    mImageContainer.cancelRequest();
                    setDefaultImageOrNull();
                }
            }

            // The pre-existing content of this view didn't match the current URL. Load the new image
            // from the network.
            mImageContainer = mImageLoader.get(mUrl,
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Without an error image the current drawable stays, which is the
                            // default or the earlier image.
                            if (mErrorImageId != 0) {
                                setImageResource(mErrorImageId);
                            }
                            if (mObserver != null) {
                                mObserver.onError();
                            }

                        }

                        @Override
                        public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                            // If this was an immediate response delivered inside of a layout pass,
                            // defer setting the image by posting back to the main thread.
                            if (isImmediate && isInLayoutPass) {
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onResponse(response, false);
                                    }
                                });
                                return;
                            }

                            // Volley can call this first with a null bitmap before the network
                            // finishes. onSuccess() may then fire once without a bitmap and again
                            // with one.
                            if (response.getBitmap() != null) {
                                setImageBitmap(response.getBitmap());
                            } else if (mDefaultImageId != 0) {
                                setImageResource(mDefaultImageId);
                            }
                            if (mObserver != null) {
                                mObserver.onSuccess();
                            }
                        }
                    });
        }

        /**
         * A resource id of 0 means no default was set.
         */
        private void setDefaultImageOrNull() {
            if (mDefaultImageId != 0) {
                setImageResource(mDefaultImageId);
            } else {
                setImageBitmap(null);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Every layout pass retries the load. The same-URL check makes repeat passes no-ops.
            loadImageIfNecessary(true);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Clearing the container lets the next layout after reattaching issue the request
            // again.
            if (mImageContainer != null) {
                // If the view was bound to an image request, cancel it and clear
                // out the image from the view.
                mImageContainer.cancelRequest();
                setImageBitmap(null);
                // also clear out the container so we can reload the image if necessary.
                mImageContainer = null;
            }
            super.onDetachedFromWindow();
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            // Redraws so that state-dependent drawables pick up the new state.
            invalidate();
        }
}
