/*
 * Abstract base for fragments that may own a background AsyncTask and tag queued requests with
 * themselves. onStop cancels and clears that task and cancels the tagged requests, so neither
 * outlives a stopped fragment. Subclasses must implement loadHomeDetails.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import ar.com.mitedor.frontend_android.services.retrofit.dto.HomeResponseDto;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;

import java.util.ArrayList;

import org.json.JSONArray;

public abstract class BaseFragment<T> extends Fragment {
    protected AsyncTask<JSONArray, ArrayList<T>, ArrayList<T>> task;

    @Override
    public void onStop() {
        super.onStop();

        if (task != null) {
            task.cancel(true);
            task = null;
        }

        NetworkCacheSingleton.getQueue(getActivity()).cancelAll(this);
    }

    public abstract void loadHomeDetails(HomeResponseDto response);

}
