/*
 * Hosts the order screens in one container: the order list, an order's detail, a coordination, its
 * summary and its rejection step. It starts on the detail when the intent carries "orderId" and on
 * the list otherwise. Back navigation is chosen by the type of actualFragment, with each branch
 * leading to another fragment or out of the activity. Other classes leave the summary and
 * confirmation DTOs here through the accessors at the end. A successful result for either request
 * code restarts the activity on the returned order.
 */
package ar.com.mitedor.frontend_android.activities.orders;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.BaseActivity;
import ar.com.mitedor.frontend_android.entities.User;
import ar.com.mitedor.frontend_android.fragments.CoordinationFragment;
import ar.com.mitedor.frontend_android.fragments.CoordinationRejectFragment;
import ar.com.mitedor.frontend_android.fragments.OrderDetailFragment;
import ar.com.mitedor.frontend_android.fragments.OrderFragment;
import ar.com.mitedor.frontend_android.fragments.SummaryFragment;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationConfirmationRequestDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.SummaryDto;
import ar.com.mitedor.frontend_android.utils.ScreenInterface;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;
import ar.com.mitedor.frontend_android.views.ProgressWheel;

public class OrdersActivity extends BaseActivity implements ScreenInterface {
  private Toolbar mToolbar;
  private ImageView mOrderPicture;
  private ImageView mBackButton;
  private TextView mToolbarTitle;
  private TextView mOrderNumberOrText;
  private ProgressWheel mLoadingWheel;
  private FrameLayout mContainer;
  private View mTransparentWhite;

  /**
   *  Last order whose details were requested.
   **/
  private Integer lastRequestedOrder;

  /**
   * Read by onBackPressed for its order id when leaving a SummaryFragment, so it has to be set
   * through setmSummaryDto before a summary is shown.
   */
  private SummaryDto mSummaryDto;
  private CoordinationConfirmationRequestDto mConfirmationDto;


  /**
   * Both codes are checked in onActivityResult. PharmacyChangeActivity also compares
   * PHARMACY_CHANGE_REQUEST_CODE so it can pass its summary's result on.
   */
  public static final int SUMMARY_REQUEST_CODE = 8000;
  public static final int PHARMACY_CHANGE_REQUEST_CODE = 9000;

  private User mSelectedUser;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_orders);
      // createControls must run first, because setListeners attaches to the back button it finds
      // and initListFragment reads the user it stores.
      createControls();
      setListeners();

      // The wheel is shown and the container hidden from the start, and they stay that way until
      // some caller runs showProgress(false).
      showProgress(true);

      if(this.getIntent().hasExtra("orderId")){
          initDetailsFragment();
      } else {
          initListFragment();
      }

      setSupportActionBar(mToolbar);
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  private void initListFragment(){
      OrderFragment orderFragment = OrderFragment.newInstance();

      // The list fragment receives only the active user's getSapId value, under the key "mSapId".
      orderFragment.setArguments(createBundleUser(mSelectedUser));
      // Replaces what the container holds (a list that a pop brought back included), without a
      // back stack entry, so actualFragment is set here by hand.
      getSupportFragmentManager().beginTransaction().replace(R.id.orders_container, orderFragment).commit();
      actualFragment = orderFragment;
  }

  private void initDetailsFragment(){
      OrderDetailFragment initialFragment = new OrderDetailFragment();

      Bundle orderIdBundle = new Bundle();
      orderIdBundle.putInt("orderId", this.getIntent().getExtras().getInt("orderId") );
      initialFragment.setArguments(orderIdBundle); //Set the bundle data to the fragment

      changeFragment(initialFragment, R.id.orders_container, true);
  }

  public void getOrderDetails(Integer orderId){
      // This is the only place in this class that writes the field; it records the id before the
      // detail fragment is swapped in.
      this.lastRequestedOrder = orderId;

      OrderDetailFragment newFragment = new OrderDetailFragment();

      Bundle orderIdBundle = new Bundle();
      orderIdBundle.putInt("orderId", orderId );
      newFragment.setArguments(orderIdBundle); //Set the bundle data to the fragment

      changeFragment(newFragment, R.id.orders_container, true);
  }

  public void setmToolbarTitle(String title) {
      // The null check makes this a no-op when the title view was not found. setmOrderNumberOrText
      // has no such check and needs createControls to have found its view.
      if(mToolbarTitle != null) {
          this.mToolbarTitle.setText(title);
      }
  }

  public void setmOrderNumberOrText(String description) {
        mOrderNumberOrText.setText(description);
  }

  private Bundle createBundleUser(User selectedUser) {
        Bundle bundle = new Bundle();
        bundle.putString("mSapId", selectedUser.getSapId());
        return bundle;
    }

    @Override
    public void createControls() {
        mTransparentWhite = findViewById(R.id.trandparentWhite);

        mToolbar = findViewById(R.id.toolbar_orders);
        mOrderPicture = findViewById(R.id.orderPicture);
        mToolbarTitle = findViewById(R.id.title_toolbar_orders);
        mOrderNumberOrText = findViewById(R.id.order_number_or_text_toolbar);
        
        mBackButton = findViewById(R.id.back_button);

        mSelectedUser = UserManagerSingleton.getInstance().getActiveUser();

        //Loading
        mContainer = findViewById(R.id.orders_container);
        mLoadingWheel = findViewById(R.id.loadingWheel);

    }

    @Override
    public void setListeners() {
        mBackButton.setOnClickListener(view -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        // The branches test actualFragment's type in this order. Every branch, finish included,
        // reaches showProgress(false) at the end.
        if (actualFragment instanceof OrderFragment) { // Si estoy en la lista de pedidos salgo de la activity
            finish();
        }
        else if (actualFragment instanceof OrderDetailFragment) { // Si estoy en el detalle de pedido vuelvo a la lista de pedidos
            // With exactly one back stack entry, the pop empties the stack. initListFragment then
            // puts a fresh list into the container and points actualFragment at it, rather than
            // relying on whatever the pop restores.
            if(getSupportFragmentManager().getBackStackEntryCount() == 1){
                // If is the last Fragment on BackStack back to order list.
                getSupportFragmentManager().popBackStack();
                
                initListFragment();
            } else {
                super.onBackPressed();
            }
        }
        else if (actualFragment instanceof CoordinationFragment) { // Si estoy en una coordinación
            // If in first step back to order list.
            if(((CoordinationFragment)actualFragment).isFirstStep()) {
                //showProgress to send refresh info.
                showProgress(true);
                // From the first coordination step, back goes to the base class's handling. From
                // later steps, previousStep moves the coordination one step back instead.
                super.onBackPressed();
            } else {
                //Else back to last coordination step.
                ((CoordinationFragment)actualFragment).previousStep();

                showProgress(true); //send loading info
            }
        }
        else if (actualFragment instanceof SummaryFragment) { // Si estoy en el resumen de una coordinación, vuelvo a la coordinación
            // Leaving a summary or a rejection rebuilds the coordination for that order through
            // backToCoordinationFragment rather than popping back to it.
            backToCoordinationFragment(mSummaryDto.getOrderId());
        } else if (actualFragment instanceof CoordinationRejectFragment) { // Si estoy en la de rechazo de una coordinación, vuelvo a la coordinación
            backToCoordinationFragment(((CoordinationRejectFragment)actualFragment).getmOrderId());
        } else {
            // Elsewhere back to previous fragment.
            super.onBackPressed();
        }
        showProgress(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Example: the result carries orderId 42. This instance finishes, and the relaunched one
        // finds the extra in onCreate and opens the detail of order 42. A missing extra gives -1.
        if( requestCode == SUMMARY_REQUEST_CODE || requestCode == PHARMACY_CHANGE_REQUEST_CODE ){
            if (resultCode == RESULT_OK) {
                // Restart this activity showing the returned order.
                Integer orderId = data.getIntExtra("orderId", -1);
                this.finish();

                // The launching intent is reused, so its other extras travel to the new instance
                // along with the replaced orderId.
                Intent intent = getIntent();
                intent.putExtra("orderId", orderId);
                this.startActivity(intent);

            }
        }
    }

    public void backToCoordinationFragment(Integer orderId) {


        // popBackStack only enqueues a pop, so the entry count does not shrink during the loop and
        // one pop is queued per entry. With 3 entries, 3 pops are queued.
        for (int i = 0; i < this.getSupportFragmentManager().getBackStackEntryCount(); ++i) {
            getSupportFragmentManager().popBackStack();
        }

        CoordinationFragment newFragment = new CoordinationFragment();

        Bundle orderIdBundle = new Bundle();
        orderIdBundle.putInt("orderId", orderId );
        newFragment.setArguments(orderIdBundle); //Set the bundle data to the fragment

        changeFragment(newFragment, R.id.orders_container,  true);
    }

    /**
     * Swaps the whole container for the wheel, or back again. It does nothing if either view was
     * not found.
     */
    public void showProgress(boolean visibility){
        if(visibility){
            if (this.mLoadingWheel != null && mContainer != null) {
                this.mLoadingWheel.setVisibility(View.VISIBLE);
                this.mContainer.setVisibility(View.GONE);
                this.mLoadingWheel.startSpinning();
            }
        } else {
            if (this.mLoadingWheel != null && mContainer != null) {
                this.mLoadingWheel.setVisibility(View.GONE);
                this.mContainer.setVisibility(View.VISIBLE);
                this.mLoadingWheel.stopSpinning();
            }
        }
    }
    /**
     * Unlike showProgress, this keeps the container visible and lays the transparent view over it
     * with the wheel on top. It has no null checks, so createControls must already have run.
     */
    public void showProgressOnOrdersList(boolean visibility){
      if(visibility){
          this.mLoadingWheel.setVisibility(View.VISIBLE);
          this.mTransparentWhite.setVisibility(View.VISIBLE);
          this.mLoadingWheel.startSpinning();
      }
      else {
          this.mLoadingWheel.setVisibility(View.GONE);
          this.mTransparentWhite.setVisibility(View.GONE);
          this.mLoadingWheel.stopSpinning();
      }
    }

    /**
     * These accessors let other classes leave the DTOs on the activity and read them back, so the
     * DTOs outlive fragment replacement.
     */
    public SummaryDto getmSummaryDto() {
        return mSummaryDto;
    }

    public void setmSummaryDto(SummaryDto mSummaryDto) {
        this.mSummaryDto = mSummaryDto;

    }
    public void setmConfirmationDto(CoordinationConfirmationRequestDto mConfirmationDto) {
        this.mConfirmationDto = mConfirmationDto;
    }

    public CoordinationConfirmationRequestDto getmConfirmationDto() {
        return mConfirmationDto;
    }
}
