package ar.com.mitedor.frontend_android.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ar.com.mitedor.frontend_android.R;

/**
 * Shows the installed version of the app, from the drawer's help section.
 */
public class VersionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_version, container, false);
        TextView versionName = view.findViewById(R.id.version_name);

        try {
            String name = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionName.setText(getString(R.string.version_text, name));
        } catch (PackageManager.NameNotFoundException e) {
            // Cannot happen for the app's own package.
            e.printStackTrace();
        }

        return view;
    }
}
