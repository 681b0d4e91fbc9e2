/*
 * Runs the app's main screen: a side drawer with three panels (main menu, help submenu, user
 * list), a toolbar whose parts are shown or hidden per screen, and a container whose fragment is
 * swapped mostly through onReplaceFragments. onCreate finds the views, binds listeners, fills the
 * drawer header from the user selected in UserManagerSingleton, sends the push player id and
 * routes a launch that came from a notification. Home data comes from getHomeInfo under the
 * dataRequested flag, which the unlink dialog shares and which onReplaceFragments and onStop
 * reset. Some menu items start other activities instead, guarded by the opened flag that onResume
 * clears. Sticky EventBus events, received only between onStart and onStop, drive the fallback to
 * the menu, the unlink dialog and the verification screen.
 */
package ar.com.mitedor.frontend_android.activities.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.BaseActivity;
import ar.com.mitedor.frontend_android.activities.UserListCallback;
import ar.com.mitedor.frontend_android.activities.main.LoginActivity;
import ar.com.mitedor.frontend_android.activities.orders.OrdersActivity;
import ar.com.mitedor.frontend_android.activities.queries.OutboundActivity;
import ar.com.mitedor.frontend_android.activities.queries.QueriesActivity;
import ar.com.mitedor.frontend_android.activities.traces.TraceDetailsActivity;
import ar.com.mitedor.frontend_android.adapters.UserAdapter;
import ar.com.mitedor.frontend_android.entities.User;
import ar.com.mitedor.frontend_android.events.NoDocumentationPermissionEvent;
import ar.com.mitedor.frontend_android.events.UnrelateUserRequestEvent;
import ar.com.mitedor.frontend_android.events.UnverifiedProfileEvent;
import ar.com.mitedor.frontend_android.exceptions.NoConnectionException;
import ar.com.mitedor.frontend_android.fragments.AddRelatedUserFragment;
import ar.com.mitedor.frontend_android.fragments.BaseFragment;
import ar.com.mitedor.frontend_android.fragments.DocFragment;
import ar.com.mitedor.frontend_android.fragments.FAQFragment;
import ar.com.mitedor.frontend_android.fragments.MenuFragment;
import ar.com.mitedor.frontend_android.fragments.NotificationDetailFragment;
import ar.com.mitedor.frontend_android.fragments.NotificationFragment;
import ar.com.mitedor.frontend_android.fragments.OrderFragment;
import ar.com.mitedor.frontend_android.fragments.ProfileFragment;
import ar.com.mitedor.frontend_android.fragments.TermsAndConditionsFragment;
import ar.com.mitedor.frontend_android.fragments.TracesFragment;
import ar.com.mitedor.frontend_android.fragments.VerificationFragment;
import ar.com.mitedor.frontend_android.fragments.VersionFragment;
import ar.com.mitedor.frontend_android.services.PostServiceAction;
import ar.com.mitedor.frontend_android.services.ServiceCallback;
import ar.com.mitedor.frontend_android.services.TraceDetailsService;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.dto.HomeResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.LoginResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.OSPlayerIDDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.UnbindAffiliateDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.HomeService;
import ar.com.mitedor.frontend_android.services.retrofit.service.UserService;
import ar.com.mitedor.frontend_android.utils.ConnectionChangeReceiver;
import ar.com.mitedor.frontend_android.utils.Logger;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;
import ar.com.mitedor.frontend_android.utils.ScreenInterface;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;
import ar.com.mitedor.frontend_android.views.DividerItemDecoration;
import ar.com.mitedor.frontend_android.views.ProgressWheel;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuActivity extends BaseActivity implements ScreenInterface,
		MenuFragment.OnFragmentInteractionListener,
		DocFragment.OnFragmentInteractionListener, UserListCallback {

	private FrameLayout mFragmentContainer;
	private ProgressWheel mLoadingWheel;
	private RelativeLayout mRelativeNavTraces, mRelativeNavOrder, mRelativeNavDoc,
			mRelativeNavQuery, mRelativeNavHelp;
	private RelativeLayout mBackButton, mRelativeNavTermsAndConditions, mRelativeNavVersion,
			mRelativeNavFaqs, mRelativeNavNotif;
	/**
	 * Drawer panels; exactly one is visible at a time, switched by showMenu, showHelpMenu and
	 * showUserList.
	 */
	private LinearLayout mMenuLayout, mHelpMenuLayout, mUserListLayout;
	private TextView mNameUser, mDniUser, mMyProfile, mLogout, mCountNotif, mCountQuery;
	/**
	 * User whose data fills the header, decides the documents item and supplies the sapId put in
	 * fragment bundles; fillData reloads it from UserManagerSingleton and changeActiveUser sets it
	 * directly.
	 */
	private User selectedUser;
	private FragmentManager mManager;
	private DrawerLayout drawer;
	private Toolbar mToolbar, mSubToolbar;
	/**
	 * Single-request flag shared by getHomeInfo and the unlink confirm button: while true, neither
	 * sends. It is cleared in their callbacks, in onReplaceFragments and in onStop.
	 */
	private boolean dataRequested = false;
	/**
	 * Tracked by hand rather than read from the FragmentManager: onReplaceFragments,
	 * viewUserProfile, onUnverifiedProfile and back navigation assign it. Fragments opened through
	 * changeFragment elsewhere in this activity leave it unchanged. getHomeInfo's success callback
	 * calls into it, so it must be non-null by then.
	 */
	private BaseFragment activeFragment;
	private CircleImageView mProfilePicture;
	private ImageButton mProfiles;
	private RelativeLayout mUserListBackButton;
	private RecyclerView mUserList;
	private UserAdapter mUserAdapter;
	/**
	 * Last successful home response; updateMenuDetails dereferences it without a null check, so it
	 * expects at least one successful getHomeInfo first.
	 */
	private HomeResponseDto homeInfo;
	/**
	 * Stops a second child activity from being started by repeated taps: the three activity
	 * launchers set it, and onResume clears it when this screen returns.
	 */
	private boolean opened = false;
	private ConstraintLayout mNewUserLayout;
	/**
	 * Request code matched in onActivityResult; results under it are parsed as a barcode scan.
	 */
	private final int QR_SCAN_CODE = 49374;
	/**
	 * Request code whose result reloads the order list, but only when an OrderFragment is active
	 * and the returned intent carries orderStatusChanged set to true.
	 */
	private final int RELOAD_ORDER_LIST_CODE = 200;

	private NavigationView navigationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);
		// Static flag, so verbose Volley logging is switched on for the whole process, not just
		// this screen.
		VolleyLog.DEBUG = true;
		mToolbar = findViewById(R.id.toolbar_menu);
		mSubToolbar = findViewById(R.id.toolbar_title);
		// Hidden at start; only showToolbarInOtherFragments makes the title bar visible.
		mSubToolbar.setVisibility(View.GONE);

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		mFragmentContainer = findViewById(R.id.active_fragment);
		mLoadingWheel = findViewById(R.id.loadingWheel);
		drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, mToolbar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		// The toggle's own indicator is turned off in favour of a custom icon whose click also
		// resets the drawer to the main panel, so reopening never lands on the help or user list
		// panel.
		toggle.setDrawerIndicatorEnabled(false);
		mToolbar.setNavigationIcon(R.drawable.menu_icon);
		mToolbar.setNavigationOnClickListener((view) -> {
			drawer.openDrawer(Gravity.LEFT);
			showMenu();
		});

		toggle.syncState();

		navigationView = findViewById(R.id.nav_view);
		// Order matters: createControls must run before setListeners and fillData because both use
		// the views it finds, and it also commits the first MenuFragment. Note that
		// initMenuFragment sets selectedUser to the active user, and fillData then overwrites it
		// with the selected user.
		createControls();
		setListeners();
		fillData();
		updateOSPlayerID();
		// Runs last, so the menu fragment is already committed and a notification detail screen is
		// placed over it.
		checkNotification();
	}

	private void checkNotification(){
		String action, data;
		// Extras are read only when the launch intent carries the notificationOpened key; getInt
		// yields 0 when id is absent.
		if (getIntent().hasExtra("notificationOpened")) {
			action = getIntent().getExtras().getString("action");
			data = getIntent().getExtras().getString("data");
			Integer id = getIntent().getExtras().getInt("id");
			handleNotification(data, action, id);
		}
	}

	/**
	 * action must be non-null, since switching on a null String throws NullPointerException; any
	 * action other than the three cases does nothing. Orders and queries start their own activity
	 * with id as the extra, while a notification passes its raw data string to a detail fragment.
	 */
	public void handleNotification(String data, String action, Integer id) {
		Intent intent;
		NotificationDetailFragment notificationDetailFragment;
		Bundle bundle;
		switch (action) {
			case "order":
				intent = new Intent(MainMenuActivity.this,
						OrdersActivity.class);
				intent.putExtra("orderId", id);
				startActivity(intent);
				break;
			case "query":
				intent = new Intent(MainMenuActivity.this,
						OutboundActivity.class);
				intent.putExtra("queryId", id);
				startActivity(intent);
				break;
			case "notification":
				notificationDetailFragment = new NotificationDetailFragment();
				bundle = new Bundle();
				bundle.putString("notification", data);
				notificationDetailFragment.setArguments(bundle);
				changeFragment(notificationDetailFragment, R.id.active_fragment, true);
				break;
		}
	}

	@Override
	public void createControls() {
		mNameUser = navigationView.findViewById(R.id.name_user);
		mDniUser = navigationView.findViewById(R.id.dni);
		mMyProfile = navigationView.findViewById(R.id.my_profile);
		mLogout = navigationView.findViewById(R.id.logout);
		mCountNotif = navigationView.findViewById(R.id.count_notif);
		mProfiles = navigationView.findViewById(R.id.profiles);
		mProfilePicture = navigationView.findViewById(R.id.profile_picture);
		mMenuLayout = navigationView.findViewById(R.id.drawer_menu_layout);
		mHelpMenuLayout = navigationView.findViewById(R.id.help_menu_layout);
		mUserListLayout = navigationView.findViewById(R.id.user_list_layout);

		mRelativeNavOrder = mMenuLayout.findViewById(R.id.nav_order);
		mRelativeNavDoc = mMenuLayout.findViewById(R.id.nav_doc);
		mRelativeNavQuery = mMenuLayout.findViewById(R.id.nav_query);
		mRelativeNavHelp = mMenuLayout.findViewById(R.id.nav_help);
		mRelativeNavNotif = mMenuLayout.findViewById(R.id.nav_notif);
		mRelativeNavTraces = mMenuLayout.findViewById(R.id.nav_traces);

		mBackButton = mHelpMenuLayout.findViewById(R.id.back_button);
		mRelativeNavTermsAndConditions = mHelpMenuLayout.findViewById(R.id.terms_and_conditions);
		mRelativeNavVersion = mHelpMenuLayout.findViewById(R.id.version);
		mRelativeNavFaqs = mHelpMenuLayout.findViewById(R.id.faq);

		// The user list and new-user tile are looked up from the activity, not from navigationView
		// like the header views above.
		mUserList = findViewById(R.id.user_list);
		mNewUserLayout = findViewById(R.id.new_user_layout);
		mUserListBackButton = mUserListLayout.findViewById(R.id.user_list_back_button);

		mUserAdapter = new UserAdapter(this);
		mUserList.setLayoutManager(new LinearLayoutManager(this));
		RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(
				mUserList.getContext(),
				getResources().getDrawable(R.drawable.item_user_divider), null, true, false);
		mUserList.addItemDecoration(dividerItemDecoration);
		mUserList.setAdapter(mUserAdapter);

		mManager = getSupportFragmentManager();

		// Called last so the container has its first fragment as soon as the views are ready.
		initMenuFragment();
	}

	private void initMenuFragment() {
		selectedUser = UserManagerSingleton.getInstance().getActiveUser();
		onReplaceFragments(MenuFragment.newInstance(this));
	}

	/**
	 * Opens a chat link for the given phone through the view's own context, so it needs no
	 * activity instance.
	 */
	public static void setClickToChat(View view, String phone) {

		String url = "https://api.whatsapp.com/send?phone=" + phone;
		try {
			PackageManager pm = view.getContext().getPackageManager();
			// Serves only as an installed-package check; the returned info is discarded, and a
			// missing package throws NameNotFoundException. Either branch then opens the same URL
			// with ACTION_VIEW, leaving the choice of handler to the system.
			pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			view.getContext().startActivity(i);
		} catch (PackageManager.NameNotFoundException e) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			view.getContext().startActivity(i);
		}
	}

	@Override
	public void setListeners() {

		mProfiles.setOnClickListener(view -> showUserList());
		mUserListBackButton.setOnClickListener(view -> showMenu());

		// The new-user tile opens the add-user screen full screen and resets the drawer to the
		// main panel for its next opening.
		mNewUserLayout.setOnClickListener(view -> {
			hideToolbar();
			addRelatedUser();
			showMenu();
		});

		mMyProfile.setOnClickListener(view -> {
			drawer.closeDrawer(GravityCompat.START);
			hideToolbar();
			viewUserProfile();
		});

		mRelativeNavOrder.setOnClickListener(view -> {
			drawer.closeDrawer(GravityCompat.START);
			// Trims a stacked screen first. For example, with two back-stack entries the pop
			// leaves one, so the next onReplaceFragments may push its screen as the second entry
			// instead of leaving the stack unchanged.
			if (mManager.getBackStackEntryCount() > 1) {
				mManager.popBackStackImmediate();
			}
			goToOrderFragment();
		});

		// Visibility is decided here from the user in UserManagerSingleton; updateMenuDetails and
		// changeActiveUser redo it later, but their listeners skip the back-stack trim used here.
		if (UserManagerSingleton.getInstance().getSelectedUser().getCanUploadDocs()) {
			mRelativeNavDoc.setVisibility(View.VISIBLE);
			mRelativeNavDoc.setOnClickListener(view -> {
				drawer.closeDrawer(GravityCompat.START);
				if (mManager.getBackStackEntryCount() > 1) {
					mManager.popBackStackImmediate();
				}
				goToDocFragment();
			});
		} else {
			mRelativeNavDoc.setVisibility(View.GONE);
			mRelativeNavDoc.setOnClickListener(null);
		}

		mRelativeNavQuery.setOnClickListener(view -> {
			drawer.closeDrawer(GravityCompat.START);
			// Queries open OutboundActivity directly, with no back-stack trim.
			goToQueriesOutbound();
		});

		mRelativeNavTraces.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawer.closeDrawer(GravityCompat.START);
				if (mManager.getBackStackEntryCount() > 1) {
					mManager.popBackStackImmediate();
				}
				goToTracesFragment();
			}
		});
		mRelativeNavNotif.setOnClickListener(view -> {
			drawer.closeDrawer(GravityCompat.START);
			if (mManager.getBackStackEntryCount() > 1) {
				mManager.popBackStackImmediate();
			}
			goToNotifFragment();
		});

		mRelativeNavHelp.setOnClickListener(view -> {
			// Switches the drawer panel without closing the drawer.
			showHelpMenu();
		});

		mBackButton.setOnClickListener(view -> {
			showMenu();
		});

		mRelativeNavTermsAndConditions.setOnClickListener(view -> {
			drawer.closeDrawer(GravityCompat.START);
			if (mManager.getBackStackEntryCount() > 1) {
				mManager.popBackStackImmediate();
			}
			goToTermsAndConditionsFragment();
		});

		mRelativeNavFaqs.setOnClickListener(view -> {
			drawer.closeDrawer(GravityCompat.START);
			if (mManager.getBackStackEntryCount() > 1) {
				mManager.popBackStackImmediate();
			}
			goToFAQFragment();
		});
		mRelativeNavVersion.setOnClickListener(view -> {
			hideToolbar();
			drawer.closeDrawer(GravityCompat.START);
			// Uses changeFragment rather than onReplaceFragments, so activeFragment and
			// dataRequested are left unchanged.
			changeFragment(new VersionFragment(), R.id.active_fragment, true);
		});
		mLogout.setOnClickListener(view -> logOut());

	}

	@Override
	public void onUserSelected(User user) {
		// The singleton must be updated first, because changeActiveUser calls fillData, which
		// reloads selectedUser from the singleton; in the other order the header would show the
		// old user.
		UserManagerSingleton.getInstance().setSelectedUser(user);
		changeActiveUser(user);
		if (activeFragment instanceof MenuFragment) {
			((MenuFragment) activeFragment).showDocFrame();
		}
		getHomeInfo();
		// Clicking the back button programmatically runs its listener, which returns the drawer to
		// the main panel.
		mUserListBackButton.callOnClick();
	}

	public void hideToolbar() {
		mToolbar.setVisibility(View.GONE);
		mSubToolbar.setVisibility(View.GONE);
		findViewById(R.id.image_toolbar).setVisibility(View.GONE);
		// Locking closed blocks opening the drawer by swipe; both show methods set the lock mode
		// back to unlocked.
		drawer.setEnabled(false);
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/**
	 * Menu screen: logo bar shown, title bar hidden. showToolbarInOtherFragments does the reverse.
	 */
	public void showToolbarInMenuFragment() {
		mToolbar.setVisibility(View.VISIBLE);
		findViewById(R.id.image_toolbar).setVisibility(View.VISIBLE);
		mSubToolbar.setVisibility(View.GONE);
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public void showToolbarInOtherFragments() {
		mToolbar.setVisibility(View.VISIBLE);
		mSubToolbar.setVisibility(View.VISIBLE);
		findViewById(R.id.image_toolbar).setVisibility(View.GONE);
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public void hideToolbarInNotificationsFragment() {
		mToolbar.setVisibility(View.GONE);
		mSubToolbar.setVisibility(View.GONE);
		findViewById(R.id.image_toolbar).setVisibility(View.GONE);
		drawer.setEnabled(false);
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/**
	 * A new request object is built on every call, but it is only executed when no request is in
	 * flight. On success, the counts go to UserManagerSingleton, the response goes to whatever
	 * fragment is active when it arrives, and it is cached before the drawer badges are updated.
	 */
	public void getHomeInfo() {
		HomeService service = RetrofitClient.getRetrofitInstance(MainMenuActivity.this).buildService(HomeService.class);
		MitedorRequestObject<HomeResponseDto> homeRequest = new MitedorRequestObject<HomeResponseDto>(service.getHomeDetails()) {

			@Override
			protected void onSuccess(HomeResponseDto homeInfo) {
				dataRequested = false;
				UserManagerSingleton.getInstance().setPrescriptionsCount(homeInfo.getPrescriptionsUploaded());
				UserManagerSingleton.getInstance().setOtherStudiesCount(homeInfo.getOtherStudiesUploaded());
				activeFragment.loadHomeDetails(homeInfo);
				MainMenuActivity.this.homeInfo = homeInfo;
				updateMenuDetails();
			}

			@Override
			protected void onError(String message) {
				dataRequested = false;
				Toast.makeText(MainMenuActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		};
		if (!dataRequested) {
			dataRequested = true;
			homeRequest.execute();
		}
	}

	@Override
	public void onBackPressed() {
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else if (activeFragment instanceof VerificationFragment) {
			return;
		} else if (mLoadingWheel.getVisibility() == View.VISIBLE) {
			showProgress(false);
			super.onBackPressed();
		} else {
			switch (mManager.getBackStackEntryCount()) {
				case 1:
					mManager.popBackStackImmediate();
					onReplaceFragments(MenuFragment.newInstance(this));
					finish();
					break;
				case 2:
					mManager.popBackStackImmediate();
					// Assumes the manager's first fragment is a BaseFragment; the cast throws
					// otherwise.
					activeFragment = (BaseFragment) mManager.getFragments().get(0);
					break;
				case 3:
					if (activeFragment instanceof ProfileFragment || activeFragment instanceof AddRelatedUserFragment) {
						mManager.popBackStackImmediate();
						mManager.popBackStackImmediate();
					} else {
						mManager.popBackStackImmediate();
					}
					break;
			}
			getHomeInfo();
		}
	}


	/**
	 * The wheel and the fragment container are never shown together.
	 */
	public void showProgress(boolean operationActive) {
		if (operationActive) {
			mLoadingWheel.setVisibility(View.VISIBLE);
			mFragmentContainer.setVisibility(View.GONE);
			mLoadingWheel.startSpinning();
		} else {
			mLoadingWheel.setVisibility(View.GONE);
			mFragmentContainer.setVisibility(View.VISIBLE);
			mLoadingWheel.stopSpinning();
		}
	}

	/**
	 * Each of these three methods shows one drawer panel and hides the other two.
	 */
	private void showUserList() {
		mUserListLayout.setVisibility(View.VISIBLE);
		mMenuLayout.setVisibility(View.GONE);
		mHelpMenuLayout.setVisibility(View.GONE);
	}

	private void showMenu() {
		mMenuLayout.setVisibility(View.VISIBLE);
		mUserListLayout.setVisibility(View.GONE);
		mHelpMenuLayout.setVisibility(View.GONE);
	}

	private void showHelpMenu() {
		mUserListLayout.setVisibility(View.GONE);
		mMenuLayout.setVisibility(View.GONE);
		mHelpMenuLayout.setVisibility(View.VISIBLE);
	}

	private void addRelatedUser() {
		Fragment addRelatedUserFragment = new AddRelatedUserFragment();
		changeFragment(addRelatedUserFragment, R.id.active_fragment, true);
	}

	private void viewUserProfile() {
		// The profile opens only when a network is active; otherwise a toast is shown. Its bundle
		// uses the key sapId, unlike the mSapId key that createBundleUser uses.
		if (ConnectionChangeReceiver.getInstance().getActiveNetwork(this) != null) {
			activeFragment = new ProfileFragment();
			Bundle bundle = new Bundle();
			bundle.putString("sapId", selectedUser.getSapId());
			activeFragment.setArguments(bundle);
			changeFragment(activeFragment, R.id.active_fragment, true);
		} else {
			Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
		}
	}

	private void removeRelatedUser(User user) {
		// Nothing is sent here; the unlink request only goes out from the dialog's confirm button.
		openConfirmDialog(user);
	}

	/**
	 * Sticky events are delivered on the main thread even if they were posted before onStart
	 * registered this activity. Each handler removes its event so it is not delivered again at the
	 * next onStart.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onBadPermissions(NoDocumentationPermissionEvent event) {
		hideToolbar();
		// The whole toolbar is hidden except the logo bar, matching the menu screen it falls back
		// to.
		findViewById(R.id.image_toolbar).setVisibility(View.VISIBLE);
		onReplaceFragments(MenuFragment.newInstance(this));
		EventBus.getDefault().removeStickyEvent(event);
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onAffiliateDelete(final UnrelateUserRequestEvent event) {
		removeRelatedUser(event.getUser());
		EventBus.getDefault().removeStickyEvent(event);
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onUnverifiedProfile(final UnverifiedProfileEvent event) {
		// While this screen is active, onBackPressed ignores the back button.
		activeFragment = new VerificationFragment();
		changeFragment(activeFragment, R.id.active_fragment, true);
		EventBus.getDefault().removeStickyEvent(event);
	}

	/**
	 * Shows the raw count with no cap, unlike updateMenuDetails; zero or negative hides the badge.
	 */
	public void setNewNotificationCount(int count) {
		if (count > 0) {
			mCountNotif.setText("" + count);
			mCountNotif.setVisibility(View.VISIBLE);
		} else {
			mCountNotif.setVisibility(View.GONE);
		}
	}

	public void updateMenuDetails() {
		Log.d("HOME", "Upating menu details");
		if (homeInfo.getUnreadNotifications() > 0) {
			// For example, 150 or 100 unread shows "99+", 42 shows "42", and 0 hides the badge in
			// the branch below.
			String countText = (homeInfo.getUnreadNotifications() >= 100) ? "99+" : homeInfo.getUnreadNotifications().toString();
			mCountNotif.setText(countText);
			mCountNotif.setVisibility(View.VISIBLE);
		} else {
			mCountNotif.setVisibility(View.GONE);
		}

		if (selectedUser.getCanUploadDocs()) {
			mRelativeNavDoc.setVisibility(View.VISIBLE);
			// This listener opens the documents screen without the back-stack trim used in
			// setListeners.
			mRelativeNavDoc.setOnClickListener((view) -> {
				drawer.closeDrawer(GravityCompat.START);
				goToDocFragment();
			});
		} else {
			mRelativeNavDoc.setVisibility(View.GONE);
			mRelativeNavDoc.setOnClickListener(null);
		}
	}

	/**
	 * After an unlink, the list is rebuilt, the selection falls back to the account's active user,
	 * listeners are rebound for it and the header is refilled.
	 */
	public void refreshUserList() {
		mUserAdapter.refreshList();
		// The selection must be reset before fillData, which reads it back from the singleton.
		UserManagerSingleton.getInstance().setSelectedUser(UserManagerSingleton.getInstance().getActiveUser());
		setListeners();
		fillData();
	}


	private void changeActiveUser(User user) {
		selectedUser = user;
		// If the documents screen is open and the new user may not upload, it falls back to the
		// menu, with the same toolbar state as onBadPermissions.
		if (activeFragment instanceof DocFragment && !user.getCanUploadDocs()) {
			hideToolbar();
			findViewById(R.id.image_toolbar).setVisibility(View.VISIBLE);
			onReplaceFragments(MenuFragment.newInstance(this));
		}

		if (user.getCanUploadDocs()) {
			mRelativeNavDoc.setVisibility(View.VISIBLE);
			mRelativeNavDoc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					drawer.closeDrawer(GravityCompat.START);
					goToDocFragment();
				}
			});
		} else {
			mRelativeNavDoc.setVisibility(View.GONE);
			mRelativeNavDoc.setOnClickListener(null);
		}
		fillData();
	}

	/**
	 * Starts OrdersActivity at most once until onResume clears opened; later taps do nothing.
	 */
	public void goToOrderFragment() {
		Intent intent = new Intent(this, OrdersActivity.class);
		if (!opened) {
			opened = true;
			startActivity(intent);
		}
	}

	public void goToDocFragment() {
		((TextView) findViewById(R.id.title_toolbar_orders)).setText(getText(R.string.doc).toString().toUpperCase());
		DocFragment docFragment = DocFragment.newInstance(this);
		docFragment.setArguments(createBundleUser(selectedUser));
		onReplaceFragments(docFragment);
	}

	public void goToNotifFragment() {
		NotificationFragment notifFragment = NotificationFragment.newInstance(this);
		notifFragment.setArguments(createBundleUser(selectedUser));
		onReplaceFragments(notifFragment);
	}

	public void goToTracesFragment() {

		((TextView) findViewById(R.id.title_toolbar_orders)).setText(getText(R.string.traces).toString().toUpperCase());
		TracesFragment tracesFragment = TracesFragment.newInstance();
		tracesFragment.setArguments(createBundleUser(selectedUser));
		// Unlike the other fragments, this one is also handed the activity as its context.
		tracesFragment.setContext(this);
		onReplaceFragments(tracesFragment);
	}

	/**
	 * Same single-launch guard as goToOrderFragment, for QueriesActivity.
	 */
	public void goToQueriesActivity() {
		Intent intent = new Intent(this, QueriesActivity.class);
		if (!opened) {
			opened = true;
			startActivity(intent);
		}
	}

	/**
	 * Same single-launch guard, for OutboundActivity; the queries menu item uses this one.
	 */
	public void goToQueriesOutbound() {
		Intent intent = new Intent(this, OutboundActivity.class);
		if (!opened) {
			opened = true;
			startActivity(intent);
		}
	}

	public void goToTermsAndConditionsFragment() {
		((TextView) findViewById(R.id.title_toolbar_orders)).setText(getText(R.string.terms_and_conditions));
		onReplaceFragments(new TermsAndConditionsFragment());
	}

	public void goToFAQFragment() {
		((TextView) findViewById(R.id.title_toolbar_orders)).setText(getText(R.string.faq).toString().toUpperCase());
		FAQFragment faqFragment = FAQFragment.newInstance();
		faqFragment.setArguments(createBundleUser(selectedUser));
		onReplaceFragments(faqFragment);
	}

	private void fillData() {
		// Always reloads the selection from UserManagerSingleton, so any earlier direct assignment
		// to selectedUser is replaced. That selection must be non-null.
		selectedUser = UserManagerSingleton.getInstance().getSelectedUser();
		// Builds the views lazily if they are not found yet; note that createControls also commits
		// a MenuFragment.
		if (mNameUser == null) {
			createControls();
		}
		mNameUser.setText(selectedUser.getFullName());
		// The header shows the document number after a fixed "DNI " prefix.
		mDniUser.setText("DNI " + selectedUser.getDocumentNumber());
		setProfilePicture();
	}

	private void setProfilePicture() {
		// Avatar codes other than the four handled, or none, keep whatever image is already set.
		if (selectedUser.getAvatarCode() == null) {
			return;
		}
		switch (selectedUser.getAvatarCode()) {
			case BOY:
				mProfilePicture.setImageResource(R.drawable.ic_profile_boy);
				break;
			case GIRL:
				mProfilePicture.setImageResource(R.drawable.ic_profile_girl);
				break;
			case MAN:
				mProfilePicture.setImageResource(R.drawable.ic_profile_man);
				break;
			case WOMAN:
				mProfilePicture.setImageResource(R.drawable.ic_profile_woman);
				break;
		}
	}

	private void openConfirmDialog(User user) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popupView = inflater.inflate(R.layout.confirmation_dialog, null);
		TextView dialogText = popupView.findViewById(R.id.dialogText);
		// The @name@ placeholder in the resource text is replaced by the user's full name.
		String finalText = getString(R.string.remove_affiliate_text).replace("@name@", user.getFullName());
		dialogText.setText(finalText);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setView(popupView);
		final AlertDialog dialog = alertDialog.create();

		// Shares dataRequested with getHomeInfo, so taps while a home request is in flight are
		// ignored and the dialog stays open. Both outcomes clear the flag, dismiss the dialog and
		// refresh the user list; the error path also shows the server message.
		popupView.findViewById(R.id.confirm).setOnClickListener((view) -> {
			if (!dataRequested) {
				dataRequested = true;
				UserService removeService = RetrofitClient.getRetrofitInstance(this).buildService(UserService.class);
				UnbindAffiliateDto affiliateWrapper = new UnbindAffiliateDto();
				affiliateWrapper.setSapId(user.getSapId());
				MitedorRequestObject<LoginResponseDto> unrelateRequest = new MitedorRequestObject<LoginResponseDto>(removeService.unrelateUser(affiliateWrapper)) {
					@Override
					protected void onSuccess(LoginResponseDto successfulLogin) {
						// The returned login response is stored in UserManagerSingleton before
						// refreshUserList runs.
						UserManagerSingleton.getInstance().register(successfulLogin, false);
						Toast.makeText(MainMenuActivity.this, MainMenuActivity.this.getString(R.string.unrelate_user_successful), Toast.LENGTH_SHORT).show();
						refreshUserList();
						dialog.dismiss();
						dataRequested = false;
					}

					@Override
					protected void onError(String message) {
						dataRequested = false;
						dialog.dismiss();
						refreshUserList();
						Toast.makeText(MainMenuActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				};
				unrelateRequest.execute();
			}
		});
		popupView.findViewById(R.id.cancel).setOnClickListener((view) -> {
			dialog.dismiss();

		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Logger.logInfo("Request code: " + requestCode);
		switch (requestCode) {
			case QR_SCAN_CODE: {
				// A null result means the data was not a scan result. Null contents means nothing
				// was read, and only empty strings are logged.
				IntentResult scanIntentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
				if (scanIntentResult != null) {
					String scanContent = "";
					String scanFormat = "";
					if (scanIntentResult.getContents() != null) {
						scanContent = scanIntentResult.getContents();
						scanFormat = scanIntentResult.getFormatName();
						// Parameters are set on the shared service before its request is built and
						// sent; a NoConnectionException is only printed, so the user gets no
						// feedback.
						TraceDetailsService.getInstance().setParams(scanFormat, scanContent);
						try {
							NetworkCacheSingleton.sendRequest(buildTraceDetailsRequest(), this);
						} catch (NoConnectionException e) {
							e.printStackTrace();
						}
					}
					Logger.logInfo("content: " + scanContent + "  format: " + scanFormat);
				} else {
					Logger.logInfo("Nothing read");
				}
				break;
			}
			case RELOAD_ORDER_LIST_CODE: {
				if (activeFragment instanceof OrderFragment) {
					if (intent != null && intent.getBooleanExtra("orderStatusChanged", false)) {
						((OrderFragment) activeFragment).reloadList();
					}
				}
				break;
			}
		}
	}

	private void logOut() {
		// The local session is cleared, LoginActivity is opened and this activity is finished only
		// after the server confirms the logout; on error the user stays in and sees a connection
		// toast.
		UserService service = RetrofitClient.getRetrofitInstance(this).buildService(UserService.class);
		MitedorRequestObject<JSONObject> logoutRequest = new MitedorRequestObject<JSONObject>(service.logOut()) {
			@Override
			protected void onSuccess(JSONObject response) {
				hideToolbar();
				UserManagerSingleton.getInstance().logout();
				Intent intent = new Intent(MainMenuActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}

			@Override
			protected void onError(String message) {
				Toast.makeText(MainMenuActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
			}
		};
		logoutRequest.execute();
	}

	private void updateOSPlayerID() {
		UserService service = RetrofitClient.getRetrofitInstance(this).buildService(UserService.class);
		OSPlayerIDDto osPlayerIDDto = new OSPlayerIDDto();
		OSDeviceState deviceState = OneSignal.getDeviceState();
		// The device state is null if OneSignal has not produced one yet, and then a null player
		// id is sent. Either outcome is only logged.
		osPlayerIDDto.setPlayerId(deviceState != null ? deviceState.getUserId() : null);
		MitedorRequestObject<Void> updateOSPlayerIDRequest = new MitedorRequestObject<Void>(service.updateOSPlayerID(osPlayerIDDto)) {
			@Override
			protected void onSuccess(Void response) {
				Log.d("OSNot", "El ID ha sido actualizado");
			}

			@Override
			protected void onError(String message) {
				Log.e("OSNot", "El ID no ha sido actualizado");
			}
		};
		updateOSPlayerIDRequest.execute();
	}

	/**
	 * On success, the response's body object, serialized to a string, is passed under traceDetails
	 * to TraceDetailsActivity; a missing body throws JSONException, which is printed, and nothing
	 * opens. The second action shows a no-results toast whenever the header code is not 0.
	 */
	private JsonObjectRequest buildTraceDetailsRequest() {
		return TraceDetailsService.getInstance()
				.getRequest(this,
						new ServiceCallback(this,
								new Response.Listener<JSONObject>() {

									@Override
									public void onResponse(JSONObject response
									) {
										try {
											String traceDetailsDisplay = response.getJSONObject("body").toString();
											Intent orderIntent = new Intent(MainMenuActivity.this,
													TraceDetailsActivity.class);
											Bundle traceBundle = new Bundle();
											traceBundle.putString("traceDetails", traceDetailsDisplay);
											orderIntent.putExtras(traceBundle);
											startActivity(orderIntent);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								},
								(PostServiceAction) response -> {
									JSONObject header = response.optJSONObject("header");
									int code = header.optInt("code");
									if (code != 0) {
										Toast.makeText(this, "No se encontraron resultados.", Toast.LENGTH_SHORT).show();
									}
								})
				);
	}

	/**
	 * Fragments read the user under the key mSapId.
	 */
	private Bundle createBundleUser(User user) {
		Bundle bundle = new Bundle();
		bundle.putString("mSapId", user.getSapId());
		return bundle;
	}

	private void onReplaceFragments(BaseFragment fragmentSelected) {
		// Cancels queued Volley requests tagged with this activity, so their responses do not
		// reach the fragment being replaced.
		NetworkCacheSingleton.getQueue(this).cancelAll(this);

		FragmentTransaction transaction = mManager.beginTransaction();
		transaction.replace(R.id.active_fragment, fragmentSelected);
		// Cleared so the next getHomeInfo call is not blocked by a request started for the
		// previous screen.
		dataRequested = false;

		// The back stack never grows past two entries through this method. For example, at depth 0
		// any fragment is pushed. At depth 1 with entry 0 named MenuFragment, a DocFragment is
		// pushed (depth 2), while another MenuFragment replaces the view with no push. At depth 2
		// or more, the view is replaced and nothing is pushed.
		if (mManager.getBackStackEntryCount() < 2) {
			if (mManager.getBackStackEntryCount() == 0
					|| !mManager.getBackStackEntryAt(0).getName().equals(fragmentSelected.getClass().getSimpleName())) {
				transaction.replace(R.id.active_fragment, fragmentSelected);
				transaction.addToBackStack(fragmentSelected.getClass().getSimpleName());

			}
		} else {
			if (!mManager.getBackStackEntryAt(0).getName().equals(fragmentSelected.getClass().getSimpleName())) {
				transaction.replace(R.id.active_fragment, fragmentSelected);
			}
		}
		// Set before commit, which is asynchronous, so activeFragment can point to a fragment not
		// yet attached.
		activeFragment = fragmentSelected;
		transaction.commit();
	}

	@Override
	public void onFragmentInteraction(Uri uri) {

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration is paired with the unregister in onStop, so sticky events are handled only
		// while the screen is started.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
		// Cleared here so getHomeInfo can send again after the screen returns.
		dataRequested = false;
		NetworkCacheSingleton.getQueue(this).cancelAll(this);
		Logger.logInfo("onStop");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from a child activity re-enables the single-launch guard.
		opened = false;
		Logger.logInfo("onResume");
	}

	/**
	 * Returns the tracked field, which can differ from the fragment actually shown, for example
	 * after the version screen opened through changeFragment.
	 */
	public Fragment getActiveFragment() {
		return activeFragment;
	}
}
