/*
 * Hosts the query screens in one container: the query list, new-query creation and a single
 * query's details. It swaps them through changeFragment and tracks the shown one in
 * actualFragment. The toolbar switches between the list app bar and a chat-style app bar once
 * details load. Back from any other fragment returns to the list, and back from the list leaves
 * the activity. A loading wheel replaces the container while content loads, and in this class only
 * showProgress(true) is ever called.
 */
package ar.com.mitedor.frontend_android.activities.queries;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.BaseActivity;
import ar.com.mitedor.frontend_android.entities.QueryResponse;
import ar.com.mitedor.frontend_android.entities.User;
import ar.com.mitedor.frontend_android.fragments.NewQueryFragment;
import ar.com.mitedor.frontend_android.fragments.QueriesFragment;
import ar.com.mitedor.frontend_android.fragments.QueryDetailFragment;
import ar.com.mitedor.frontend_android.utils.ScreenInterface;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;
import ar.com.mitedor.frontend_android.views.ProgressWheel;

import com.google.android.material.appbar.AppBarLayout;

import de.hdodenhof.circleimageview.CircleImageView;

public class QueriesActivity extends BaseActivity implements ScreenInterface {
    private AppBarLayout mQueriesAppBar;
    private CircleImageView mQueriesPicture;
    private ImageView mBackButton;
    private ImageView mDeleteButton;
    private ImageView mBackButtonMain;
    private TextView mToolbarTitle;
    private TextView mToolbarSubtitle;
    private TextView mToolbarState;
    private TextView mTitleToolbarChatNumber;
    private FrameLayout mQueriesContainer;
    private FrameLayout mContainer;
    private Toolbar mToolbar;
    private ConstraintLayout mChatAppBar;
    private ConstraintLayout mConstraintLayout;
    private User mSelectedUser;
    private ProgressWheel mLoadingWheel;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queries);
        createControls();
        setListeners();
        mQueriesPicture.setImageResource(R.drawable.ic_queries);
        QueriesFragment queriesFragment = QueriesFragment.newInstance(this);
        // createControls must run first, because it sets mSelectedUser, whose id goes into the
        // list fragment's arguments.
        Bundle extras = createBundleUser(mSelectedUser);
        queriesFragment.setArguments(extras);
        // The first fragment is added directly rather than through changeFragment, so
        // actualFragment is assigned by hand on the next line. Delete and back decisions depend on
        // it.
        getSupportFragmentManager().beginTransaction().add(R.id.queriesContainer, queriesFragment, "fragmentQueries").commit();
        actualFragment = queriesFragment;
        showProgress(true);
        // When launched with a query id, the details fragment replaces the list at once. The
        // default 0 is never used because hasExtra is checked first.
        if (getIntent().hasExtra("queryId")) {
            initDetailsFragment(getIntent().getIntExtra("queryId", 0));
        }
        setSupportActionBar(mToolbar);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Restores the list app bar and titles, which setDetailsToolbar may have hidden, then shows a
     * new list fragment.
     */
    private void initListFragment() {
        mQueriesAppBar.setVisibility(View.VISIBLE);
        mChatAppBar.setVisibility(View.GONE);
        mToolbarTitle.setText(getString(R.string.query_list_title));
        mToolbarSubtitle.setText(getResources().getString(R.string.query_appbar_sub_text));
        QueriesFragment queriesFragment = QueriesFragment.newInstance(this);
        changeFragment(queriesFragment, R.id.queriesContainer, false);
    }

    /**
     * Changes only the titles. The app bar visibility stays as it was.
     */
    public void initCreationFragment() {
        NewQueryFragment newQueryFragment = new NewQueryFragment();
        mToolbarTitle.setText(getString(R.string.query_creation_title));
        mToolbarSubtitle.setText(getString(R.string.query_creation_subtitle));
        changeFragment(newQueryFragment, R.id.queriesContainer, false);
    }

    public void initDetailsFragment(Integer idQuery) {
        QueryDetailFragment queryDetailsFragment = new QueryDetailFragment();
        Bundle bundle = new Bundle();
        // The id reaches the details fragment through its arguments under the key "idQuery".
        bundle.putInt("idQuery", idQuery);
        queryDetailsFragment.setArguments(bundle);
        changeFragment(queryDetailsFragment, R.id.queriesContainer, false);
    }

    /**
     * Switches from the list app bar to the chat app bar for a loaded query. For example, ticket
     * 57 is shown as "#57".
     */
    public void setDetailsToolbar(QueryResponse mQueryResponse) {
        mQueriesAppBar.setVisibility(View.GONE);
        mChatAppBar.setVisibility(View.VISIBLE);
        mTitleToolbarChatNumber.setText("#"+mQueryResponse.getTicket());
        mToolbarState.setText(mQueryResponse.getToolbarDescription());
        ConstraintSet set = new ConstraintSet();
        // Cloning the current constraints keeps all existing ones, so applyTo changes only the
        // added top-to-top connection.
        set.clone(mConstraintLayout);
        set.connect(R.id.parent, ConstraintSet.TOP, R.id.queriesContainer, ConstraintSet.TOP, 0);
        set.applyTo(mConstraintLayout);
    }

    private Bundle createBundleUser(User mSelectedUser) {
        Bundle extras = new Bundle();
        extras.putString("mSapId", mSelectedUser.getSapId());
        return extras;
    }

    @Override
    public void createControls() {
        mConstraintLayout = findViewById(R.id.constraintLayout);
        mQueriesAppBar = findViewById(R.id.appBarQueries);
        mChatAppBar = findViewById(R.id.appbarChat);
        mToolbar = findViewById(R.id.toolbarQueries);
        mQueriesPicture = findViewById(R.id.queryPicture);
        mToolbarTitle= findViewById(R.id.titleToolbarQueries);
        mToolbarSubtitle = findViewById(R.id.toolbarText);
        mBackButtonMain = findViewById(R.id.backButtonMain);
        mBackButton = findViewById(R.id.backButton);
        mDeleteButton = findViewById(R.id.deleteIcon);
        mTitleToolbarChatNumber = findViewById(R.id.titleToolbarChatNumber);
        mToolbarState = findViewById(R.id.toolbarState);
        mSelectedUser = UserManagerSingleton.getInstance().getActiveUser();
        mContainer = findViewById(R.id.queriesContainer);
        mLoadingWheel = findViewById(R.id.loadingWheel);
    }

    @Override
    public void setListeners() {
        mBackButtonMain.setOnClickListener(view->onBackPressed());
        mBackButton.setOnClickListener(view->onBackPressed());
        // Deletion acts only while the list fragment is shown. In other fragments the button does
        // nothing.
        mDeleteButton.setOnClickListener(view -> {
            if (actualFragment instanceof QueriesFragment) {
                ((QueriesFragment)actualFragment).deleteQueries();
            }
        });
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button takes no toolbar space.
     */
    public void setDeleteButtonVisibility(Boolean visible) {
        if (visible) {
            mDeleteButton.setVisibility(View.VISIBLE);
        } else {
            mDeleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves the activity only from the list. From creation or details it shows the wheel and
        // rebuilds the list instead.
        if (actualFragment instanceof QueriesFragment) {
            super.onBackPressed();
        } else {
            showProgress(true);
            initListFragment();
        }
    }

    /**
     * The wheel and the container are kept mutually exclusive, so content is hidden while the
     * wheel spins.
     */
    public void showProgress(boolean status) {
        if (status) {
            mLoadingWheel.setVisibility(View.VISIBLE);
            mContainer.setVisibility(View.GONE);
            mLoadingWheel.startSpinning();
        } else {
            mLoadingWheel.setVisibility(View.GONE);
            mContainer.setVisibility(View.VISIBLE);
            mLoadingWheel.stopSpinning();
        }
    }

    public Boolean isFragmentQueries() {
        return actualFragment instanceof QueriesFragment;
    }

    /**
     * actualFragment must be a QueriesFragment, or the cast throws ClassCastException.
     * isFragmentQueries reports whether that holds.
     */
    public void reloadFragmentOnNewMessage() {
        ((QueriesFragment)actualFragment).onNewNotification();
    }
}
