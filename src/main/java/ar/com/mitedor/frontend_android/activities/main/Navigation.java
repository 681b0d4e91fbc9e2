/*
 * Base activity that swaps the fragment shown in a given container view and remembers the newest
 * one in actualFragment.
 */
package ar.com.mitedor.frontend_android.activities.main;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class Navigation extends AppCompatActivity {
    protected Fragment actualFragment;

    /**
     * backstack is unboxed, so it must not be null. commit only schedules the transaction, so
     * actualFragment changes before the new fragment is attached.
     */
    public void changeFragment(Fragment fragment, Integer container, Boolean backstack) {
        FragmentTransaction trans = getSupportFragmentManager()
                .beginTransaction()
                .replace(container, fragment);

        if (backstack) {
            trans.addToBackStack(null);
        }

        trans.commit();

        actualFragment = fragment;
    }
}
