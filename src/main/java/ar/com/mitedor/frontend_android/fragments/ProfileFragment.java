/*
 * Shows and edits a user's profile form. It fetches the phone-company list and the user's profile
 * data through ProfileService and NetworkCacheSingleton. Two flags, profileLoaded and
 * companiesLoaded, make sure the form is filled only after both replies have arrived. The profile
 * reply is kept in sapData, which setData and submit read. A map screen can fill the address
 * fields and coordinates, and the submit path sends the edited fields back. A profile waiting for
 * admin verification has every input disabled, and the arguments choose between the verified and
 * unverified layouts.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.main.ProfileMapActivity;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.adapters.GenderAdapter;
import ar.com.mitedor.frontend_android.adapters.PhoneCompaniesAdapter;
import ar.com.mitedor.frontend_android.entities.User;
import ar.com.mitedor.frontend_android.exceptions.NoConnectionException;
import ar.com.mitedor.frontend_android.services.PostServiceAction;
import ar.com.mitedor.frontend_android.services.ProfileService;
import ar.com.mitedor.frontend_android.services.ServiceCallback;
import ar.com.mitedor.frontend_android.services.retrofit.dto.HomeResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.UserProfileAddressDto;
import ar.com.mitedor.frontend_android.utils.Logger;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;
import ar.com.mitedor.frontend_android.utils.TextChangedListener;
import ar.com.mitedor.frontend_android.utils.TextInputUtils;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.appbar.AppBarLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DatePicker.OnDateChangedListener because setData registers this fragment on the
 * embedded date picker through init. Every date the user scrolls to then arrives in onDateChanged.
 */
public class ProfileFragment extends BaseFragment implements DatePicker.OnDateChangedListener {

    /**
     * The entries' positions match the gender spinner's positions. setData selects 1 for "F" and 2
     * for "M", and buildEditionBody compares the selected item with GENDERS[1]. The empty entry at
     * 0 means no gender has been chosen.
     */
    public static final String[] GENDERS = {"", "Femenino", "Masculino"};
    private TextView mUserDocument;
    private TextView mUserFullName;
    private LinearLayout mUserDataSection;
    private AppBarLayout mAppBarVerifiedProfile;
    private AppBarLayout mAppBarUnverifiedProfile;
    private DatePickerDialog datePickerDialog;

    /**
     * Chosen from the "mustEdit" argument in onCreateView. It is applied by setState, and
     * onBackPressed reads it to decide whether the user may leave.
     */
    private enum STATE {
        VERIFIED, NOT_VERIFIED
    }

    private AppCompatImageView mBackButton;
    private TextView mPersonalDataTitle;
    private CircleImageView mProfilePicture;

    private EditText mFirstNameView;
    private EditText mLastNameView;
    private EditText mAcronymView;
    private TextView mHealthInsuranceView;
    private TextView mDocumentNumberView;
    private TextView mBirthdateView;
    private EditText mPostalCodeView;
    private EditText mProvinceView;
    private EditText mLocalityView;
    private EditText mAddressView;
    private EditText mAddressNumberView;
    private EditText mFloorView;
    private EditText mDepartmentView;
    private EditText mPersonalPhoneView;
    private EditText mPersonalPhoneCodeView;
    private EditText mWorkPhoneView;
    private EditText mWorkPhoneCodeView;
    private EditText mCellPhoneView;
    private EditText mCellPhoneCodeView;
    private EditText mEmailView;
    private Spinner mCellCompanyView;
    private ConstraintLayout constraintLayout;
    private GenderAdapter genderAdapter;
    private PhoneCompaniesAdapter phoneCompaniesAdapter;
    private ProgressDialog mProgress;
    private User user;
    /**
     * Keeps one submit from being sent twice. submit sets it before sending. It is cleared again
     * when building or sending fails with a JSON or connection exception, or by the submit
     * request's post action.
     */
    private boolean requested = false;
    /**
     * True only after a map result has filled the address. The shared text watcher then drops
     * latitude and longitude on the next manual edit.
     */
    private boolean mapSetData = false;
    private Bundle extras;
    private STATE profileState;
    private TextView mUnverifiedProfileInfo;

    /**
     * Day, zero-based month and year of the stored birthdate, all set by setData. They are still
     * at their default 0 when createControls builds the dialog. onDateChanged never updates them.
     */
    private int dd;
    private int mm;
    private int yy;
    private Button submitButton;
    private AppCompatImageView mDatepickerButton;
    private DatePicker datepicker;
    /**
     * The "body" object of the profile reply. It stays null until that reply arrives, and submit
     * does nothing while it is null.
     */
    private JSONObject sapData;
    private Spinner mGenderview;
    private Typeface font;
    private Calendar calendar;
    private Date birthdate;
    /**
     * Each request callback sets its own flag, and whichever reply lands second calls setData. For
     * example, if the profile arrives first, its callback sees companiesLoaded false and skips.
     * The companies callback then sets companiesLoaded, and its post action finds both flags true
     * and fills the form.
     */
    private Boolean profileLoaded = false;
    private Boolean companiesLoaded = false;
    /**
     * Backing list for the cell-company spinner, exposed through getPhoneCompanies. Position 0
     * holds a blank entry with an empty code, added when the companies reply arrives.
     */
    private JSONArray phoneCompanies;
    /**
     * Request code sent with the map launch in pickLocation. onActivityResult checks it before
     * reading the picked address.
     */
    private static final int PICK_ADDRESS_CODE = 133;
    /**
     * Stops pickLocation from launching the map twice. It is cleared on an OK map result and in
     * onResume.
     */
    private boolean mapOpened;
    private ImageView mGeolocateButton;
    /**
     * Coordinates from the map pick, sent with the edition body. They are null until a map result
     * arrives, and again after a manual edit of the address.
     */
    private String latitude;
    private String longitude;
    /**
     * Set from the profile reply. The companies post action reads it only after profileLoaded is
     * true, so by then it has been assigned.
     */
    private Boolean isPendingVerifyAdmin;

    public JSONArray getPhoneCompanies() {
        return phoneCompanies;
    }

    /**
     * Typeface taken from the first-name field in createControls.
     */
    public Typeface getFont() {
        return font;
    }

    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile, container, false);
        createControls(root);
        setListeners();
        extras = this.getArguments();
        // Bundle.getBoolean returns false for a missing key, so without "mustEdit" the verified
        // layout is used.
        Boolean mustEdit = extras.getBoolean("mustEdit");
        if(mustEdit) {
            setState(STATE.NOT_VERIFIED);
        } else {
            setState(STATE.VERIFIED);
        }
        mProgress = new ProgressDialog(getActivity());
        getData();
        ((MainMenuActivity)getActivity()).hideToolbar();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainMenuActivity)getActivity()).hideToolbar();
    }

    /**
     * Copies the profile JSON into the form, then sets the birthdate, gender, avatar and cell
     * company. Every string passes through TextInputUtils.nullToString. A key missing from sapData
     * makes getString throw JSONException, which ends the method at the outer catch. Every field
     * after that key is then left as it was.
     */
    private void setData() {
        try {
            mUserFullName.setText( TextInputUtils.nullToString(sapData.getString(User.NAME)) + " " + TextInputUtils.nullToString(sapData.getString(User.LASTNAME)));
            mUserDocument.setText("DNI: " + TextInputUtils.nullToString(sapData.getString(User.IDENTIFICATION)));
            mFirstNameView.setText(TextInputUtils.nullToString(sapData.getString(User.NAME)));
            mLastNameView.setText(TextInputUtils.nullToString(sapData.getString(User.LASTNAME)));
            mAcronymView.setText(TextInputUtils.nullToString(sapData.getString(User.ACRONYM)));
            mHealthInsuranceView.setText(TextInputUtils.nullToString(sapData.getString(User.HEALTH_INSURANCE)));
            mDocumentNumberView.setText(TextInputUtils.nullToString(sapData.getString(User.IDENTIFICATION)));
            mProvinceView.setText(TextInputUtils.nullToString(sapData.getString(User.PROVINCE)));
            mLocalityView.setText(TextInputUtils.nullToString(sapData.getString(User.LOCALITY)));
            mAddressView.setText(TextInputUtils.nullToString(sapData.getString(User.ADDRESS)));
            mAddressNumberView.setText(TextInputUtils.nullToString(sapData.getString(User.ADDRESS_NUMBER)));
            mFloorView.setText(TextInputUtils.nullToString(sapData.getString(User.FLOOR)));
            mDepartmentView.setText(TextInputUtils.nullToString(sapData.getString(User.DEPARTMENT)));
            mPostalCodeView.setText(TextInputUtils.nullToString(sapData.getString(User.POSTAL_CODE)));
            mPersonalPhoneView.setText(TextInputUtils.nullToString(sapData.getString(User.PERSONAL_PHONE)));
            mWorkPhoneView.setText(TextInputUtils.nullToString(sapData.getString(User.WORK_PHONE)));
            mCellPhoneView.setText(TextInputUtils.nullToString(sapData.getString(User.CELL_PHONE)));
            mPersonalPhoneCodeView.setText(TextInputUtils.nullToString(sapData.getString(User.PERSONAL_PHONE_CODE)));
            mWorkPhoneCodeView.setText(TextInputUtils.nullToString(sapData.getString(User.WORK_PHONE_CODE)));
            mCellPhoneCodeView.setText(TextInputUtils.nullToString(sapData.getString(User.CELL_PHONE_CODE)));
            mEmailView.setText(TextInputUtils.nullToString(sapData.getString(User.EMAIL)));

            // Same day/month/year layout that getDateString produces, so stored dates and picked
            // dates share one text format.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            try {
                String birthdate = TextInputUtils.nullToString(sapData.getString(User.BIRTHDATE));
                if(!birthdate.equals("")){
                    Date date = formatter.parse(birthdate);
                    calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    yy = calendar.get(Calendar.YEAR);
                    mm = calendar.get(Calendar.MONTH);
                    dd = calendar.get(Calendar.DAY_OF_MONTH);
                }
                // yy/mm/dd keep Calendar's zero-based month. For example, "05/03/1990" gives
                // yy=1990, mm=2, dd=5, which getDateString turns back into "05/03/1990". With no
                // stored birthdate the text stays empty until one is picked.
                mBirthdateView.setText(birthdate.equals("") ? "" : getDateString(yy, mm, dd));
                // Moves the embedded picker to the stored date and registers this fragment as its
                // listener. When no birthdate is stored, yy/mm/dd keep their earlier values.
                datepicker.init(yy, mm, dd, this);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Any gender code other than "F" or "M" leaves the spinner at position 0, the blank
            // entry selected in createControls.
            if(sapData.getString(User.GENDER).equals("F")) {
                mGenderview.setSelection(1);
            } else if (sapData.getString(User.GENDER).equals("M")) {
                mGenderview.setSelection(2);
            }

            setProfilePicture();

            // Scans every adapter position and compares its "code" with the stored company code.
            // If no code matches, the selection stays unchanged. If several match, the last one
            // wins.
            for(int i=0; i<mCellCompanyView.getAdapter().getCount(); i++) {
                JSONObject o= phoneCompaniesAdapter.getItem(i);
                if(sapData.getString(User.CELL_COMPANY).equals(o.getString("code"))) {
                    mCellCompanyView.setSelection(i);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A profile waiting for admin verification is never resent: the user gets a notice and is
     * taken to the main menu. Otherwise the form must pass isFormValid and no request may be in
     * flight. The request is queued and the main menu is started straight after queueing, without
     * waiting for the reply.
     */
    private void submit() {
        if(sapData != null){
            try {
                // getBoolean throws if the key is absent, which lands in the JSONException catch
                // below.
                if(!sapData.getBoolean("pendingVerifyAdmin")) {
                    if(isFormValid() && !requested) {
                        requested = true;
                        NetworkCacheSingleton.sendRequest(buildSubmitRequest(), getActivity());
                        startActivity(new Intent(getActivity(), MainMenuActivity.class));
                    }
                } else {
                    Toast.makeText(getActivity(), "Sus datos están siendo validados. Farmexa se comunicará con usted a la brevedad.", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), MainMenuActivity.class));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                requested = false;
            } catch (NoConnectionException e) {
                e.printStackTrace();
                requested = false;
            }
        }
    }

    /**
     * Disables and unfocuses every input, including both spinners and the date button, and hides
     * the submit button. Nothing in this class enables them again. The profile callback calls it
     * before setData.
     */
    public void blockProfile() {
        submitButton.setVisibility(View.GONE);
        mFirstNameView.setFocusable(false);
        mFirstNameView.setEnabled(false);
        mLastNameView.setFocusable(false);
        mLastNameView.setEnabled(false);
        mDocumentNumberView.setFocusable(false);
        mDocumentNumberView.setEnabled(false);
        mGenderview.setEnabled(false);
        mAcronymView.setFocusable(false);
        mAcronymView.setEnabled(false);
        mEmailView.setFocusable(false);
        mEmailView.setEnabled(false);
        mBirthdateView.setFocusable(false);
        mBirthdateView.setEnabled(false);
        mDatepickerButton.setFocusable(false);
        mDatepickerButton.setEnabled(false);
        mAddressView.setFocusable(false);
        mAddressView.setEnabled(false);
        mAddressNumberView.setFocusable(false);
        mAddressNumberView.setEnabled(false);
        mFloorView.setFocusable(false);
        mFloorView.setEnabled(false);
        mDepartmentView.setFocusable(false);
        mDepartmentView.setEnabled(false);
        mPostalCodeView.setFocusable(false);
        mPostalCodeView.setEnabled(false);
        mProvinceView.setFocusable(false);
        mProvinceView.setEnabled(false);
        mLocalityView.setFocusable(false);
        mLocalityView.setEnabled(false);
        mPersonalPhoneView.setFocusable(false);
        mPersonalPhoneView.setEnabled(false);
        mPersonalPhoneCodeView.setFocusable(false);
        mPersonalPhoneCodeView.setEnabled(false);
        mCellPhoneView.setFocusable(false);
        mCellPhoneView.setEnabled(false);
        mCellPhoneCodeView.setEnabled(false);
        mCellPhoneCodeView.setFocusable(false);
        mCellCompanyView.setEnabled(false);
        mWorkPhoneView.setFocusable(false);
        mWorkPhoneView.setEnabled(false);
        mWorkPhoneCodeView.setFocusable(false);
        mWorkPhoneCodeView.setEnabled(false);
    }

    /**
     * Shows a progress dialog that cannot be cancelled. It always queues the companies request.
     * The profile request is queued only when UserManagerSingleton knows the "sapId" argument. A
     * NoConnectionException closes the dialog; otherwise the request callbacks close it.
     */
    private void getData() {
        mProgress.setMessage(getResources().getString(R.string.get_profile));
        mProgress.setCancelable(false);
        mProgress.show();
        try {
            NetworkCacheSingleton.sendRequest(buildCellCompaniesRequest(), getActivity());
            if(extras !=  null) {
                // The user found here is stored in user, whose sap id buildGetUserDataRequest
                // passes to the service.
                if(UserManagerSingleton.getInstance().getUser(extras.getString("sapId"))  != null ) {
                    user = UserManagerSingleton.getInstance().getUser(extras.getString("sapId"));
                    NetworkCacheSingleton.sendRequest(buildGetUserDataRequest(), getActivity());
                }
            }

        } catch (NoConnectionException e ) {
            e.printStackTrace();
            mProgress.cancel();
        }
    }

    private com.android.volley.toolbox.JsonObjectRequest buildGetUserDataRequest() {
        // Resets the flag at build time, so a reply from an earlier fetch cannot count for this
        // one.
        profileLoaded = false;
        return ProfileService.getInstance().buildGetUserDataRequest(getActivity(), new ServiceCallback(
                getActivity(),
                response -> {
                    try {
                        profileLoaded = true;
                        sapData = response.getJSONObject("body");
                        isPendingVerifyAdmin = sapData.getBoolean("pendingVerifyAdmin");
                        // profileLoaded was set just above, so only companiesLoaded decides
                        // whether the form is filled here. If it is false, the companies post
                        // action fills the form later.
                        if(profileLoaded && companiesLoaded) {
                            // Inputs are disabled before the fields are filled, and setData runs
                            // in both branches.
                            if(isPendingVerifyAdmin) {
                                blockProfile();
                                setData();
                            } else {
                                setData();
                            }
                            mProgress.cancel();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        , (PostServiceAction) response -> {
                    // Post action handed to ServiceCallback: it closes the progress dialog.
                    mProgress.cancel();
        }), user.getSapId());
    }

    /**
     * The body is built once, when the request is built. On a reply whose body has
     * pendingVerifyAdmin true, the user is marked unverified and the server's message is shown.
     * Otherwise a no-changes notice is shown. The host activity is finished in both cases. The
     * post action clears requested so the form can be sent again.
     */
    private JsonObjectRequest buildSubmitRequest() {
        return ProfileService.getInstance().buildSubmitRequest(getActivity(), buildEditionBody(), new ServiceCallback(
                getActivity(), response -> {
            Logger.logResponse(response);
            try {
                JSONObject resp = response.getJSONObject("body");

                        if(resp.getBoolean("pendingVerifyAdmin")) {
                            UserManagerSingleton.getInstance().setUserVerified(false);
                            Toast.makeText(getActivity(), resp.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.no_changes_detected), Toast.LENGTH_SHORT).show();
                        }
                        getActivity().finish();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        },
        (PostServiceAction) response -> {
           requested = false;
        }));
    }

    /**
     * Gathers the text of every editable field plus the map coordinates, then adds the gender code
     * and the selected company's code. A blank gender shows a notice and leaves the gender key
     * out, but the body is still returned. Any JSONException makes the method return null.
     */
    private JSONObject buildEditionBody() {
        JSONObject data = null;
        try {
            data = new JSONObject()
                .put(User.NAME, mFirstNameView.getText())
                .put(User.LASTNAME, mLastNameView.getText())
                .put(User.ACRONYM, mAcronymView.getText())
                .put(User.BIRTHDATE, mBirthdateView.getText())
                .put(User.PROVINCE, mProvinceView.getText())
                .put(User.LOCALITY, mLocalityView.getText())
                .put(User.ADDRESS, mAddressView.getText())
                .put(User.ADDRESS_NUMBER, mAddressNumberView.getText())
                .put(User.FLOOR, mFloorView.getText())
                .put(User.DEPARTMENT, mDepartmentView.getText())
                .put(User.POSTAL_CODE, mPostalCodeView.getText())
                .put(User.PERSONAL_PHONE, mPersonalPhoneView.getText())
                .put(User.PERSONAL_PHONE_CODE, mPersonalPhoneCodeView.getText())
                .put(User.WORK_PHONE, mWorkPhoneView.getText())
                .put(User.WORK_PHONE_CODE, mWorkPhoneCodeView.getText())
                .put(User.CELL_PHONE, mCellPhoneView.getText())
                .put(User.CELL_PHONE_CODE, mCellPhoneCodeView.getText())
                .put(User.EMAIL, mEmailView.getText())
                .put(User.LATITUDE, latitude)
                .put(User.LONGITUDE, longitude);

            String selected = mGenderview.getSelectedItem().toString();
            // A selection other than blank or GENDERS[1] is sent as "M".
            if(selected.equals("")) {
                Toast.makeText(getActivity(), "El sexo es obligatorio", Toast.LENGTH_SHORT).show();
            } else if(selected.equals(GENDERS[1])) {
                data.put(User.GENDER, "F");
            } else {
                data.put(User.GENDER, "M");
            }

            // The company spinner's items are JSONObjects, so "code" can be read directly. With
            // the blank entry selected, the empty code is sent.
            JSONObject obj = (JSONObject) mCellCompanyView.getSelectedItem();
            data.put(User.CELL_COMPANY, obj.getString("code"));
        } catch (JSONException e) {
            e.printStackTrace();
            data = null;
        }

        return data;
    }

    /**
     * Resets companiesLoaded, then builds the request. On success it writes the blank entry at
     * index 0 and appends the server's companies after it. For example, 3 companies from the
     * server give an array of length 4 with the blank entry at position 0. The post action fills
     * the form if the profile is already loaded, then closes the progress dialog.
     */
    private com.android.volley.toolbox.JsonObjectRequest buildCellCompaniesRequest() {
        companiesLoaded = false;
        return ProfileService.getInstance().buildCellCompaniesRequest(getActivity(), new ServiceCallback(
                getActivity(),
                response -> {
                    try {
                        companiesLoaded = true;
                        JSONArray companies = response.getJSONArray("body");
                        // JSONArray.put with an index replaces any entry already there.
                        // isFormValid treats this blank code as "no company chosen".
                        phoneCompanies.put(0, new JSONObject().put("description", "").put("code", ""));
                        if(companies != null) {
                            for (int i = 0; i < companies.length(); i++) {
                                phoneCompanies.put(companies.getJSONObject(i));
                            }
                            phoneCompaniesAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                , (PostServiceAction) response -> {
            // Covers the case where the profile reply arrived first, so this post action is the
            // one that calls setData.
            if(companiesLoaded && profileLoaded) {
                if(isPendingVerifyAdmin) {
                    blockProfile();
                }
                setData();
            }
            mProgress.cancel();
        }));
    }

    /**
     * Looks up every view, builds the birthdate dialog around a separately inflated picker, and
     * attaches the gender and company adapters. The date dialog's cancel listener reads yy/mm/dd
     * when it fires, not when it is built.
     */
    public void createControls(View view) {
        mUserDocument = view.findViewById(R.id.affiliate_document);
        mUserFullName = view.findViewById(R.id.affiliate_full_name);
        mUserDataSection = view.findViewById(R.id.verified_affiliate_info);
        mAppBarVerifiedProfile = view.findViewById(R.id.appBarVerifiedProfile);
        mAppBarUnverifiedProfile = view.findViewById(R.id.appBarUnverifiedProfile);
        mProfilePicture = view.findViewById(R.id.profile_picture);
        mBackButton = view.findViewById(R.id.backButton);
        mFirstNameView = view.findViewById(R.id.name);
        mLastNameView = view.findViewById(R.id.lastname);
        mAcronymView = view.findViewById(R.id.acronym);
        mHealthInsuranceView = view.findViewById(R.id.healthInsurance);
        mDocumentNumberView = view.findViewById(R.id.documentNumber);
        mBirthdateView = view.findViewById(R.id.birthdate);
        mDatepickerButton = view.findViewById(R.id.datepicker_button);
        mGeolocateButton = view.findViewById(R.id.geolocate);
        mProvinceView = view.findViewById(R.id.province);
        mLocalityView = view.findViewById(R.id.locality);
        mAddressView = view.findViewById(R.id.address);
        mAddressNumberView = view.findViewById(R.id.addressNumber);
        mFloorView = view.findViewById(R.id.floor);
        mDepartmentView = view.findViewById(R.id.department);
        mPostalCodeView = view.findViewById(R.id.zipCode);
        mPersonalPhoneView = view.findViewById(R.id.personalPhone);
        mWorkPhoneView = view.findViewById(R.id.workPhone);
        mCellPhoneView = view.findViewById(R.id.cellPhone);
        mPersonalPhoneCodeView = view.findViewById(R.id.personalPhoneCode);
        mWorkPhoneCodeView = view.findViewById(R.id.workPhoneCode);
        mCellPhoneCodeView = view.findViewById(R.id.cellPhoneCode);
        mEmailView = view.findViewById(R.id.email);
        constraintLayout = view.findViewById(R.id.constraintLayout);
        mPersonalDataTitle = view.findViewById(R.id.personalData);
        submitButton = view.findViewById(R.id.submit);
        mUnverifiedProfileInfo = view.findViewById(R.id.unverified_profile_info);

        mGenderview = view.findViewById(R.id.gender);

        // Inflated with no parent, so setView below can place the picker inside the dialog.
        View dialogView = getLayoutInflater().inflate(R.layout.date_picker, null);
        datepicker = dialogView.findViewById(R.id.date_picker);
        // The date is taken from the embedded picker, so the dialog's own callback does nothing
        datePickerDialog =  new DatePickerDialog(getActivity(), R.style.DatePickerTheme, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

            }
        }, yy, mm, dd);
        // Cancelling rewrites the text from yy/mm/dd. onDateChanged does not change those fields,
        // so a cancelled pick shows the date last loaded by setData again.
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mBirthdateView.setText(getDateString(yy, mm, dd));
            }
        });
        datePickerDialog.setView(datepicker);

        // The typeface comes from the name field and is exposed through getFont.
        font = mFirstNameView.getTypeface();
        genderAdapter = new GenderAdapter(this);
        mGenderview.setAdapter(genderAdapter);
        // Position 0 is the blank gender, which isFormValid treats as missing and setData replaces
        // when a code is stored.
        mGenderview.setSelection(0);

        mCellCompanyView = view.findViewById(R.id.cellCompany);
        // The array is created before the company adapter, which is built with this fragment and
        // can reach the array through getPhoneCompanies.
        phoneCompanies = new JSONArray();
        phoneCompaniesAdapter = new PhoneCompaniesAdapter(this);
        mCellCompanyView.setAdapter(phoneCompaniesAdapter);

        // Clears focus from whatever view in the host activity holds it, if any.
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            v.clearFocus();
        }
    }

    /**
     * Wires the submit, date, map and back buttons, the focus colouring of the inputs, and the
     * address watcher. It needs createControls to have run first.
     */
    public void setListeners() {
        submitButton.setOnClickListener(v ->  {
            submit();
        });

        TextInputUtils.setBackgroundFocusColor(mFirstNameView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mLastNameView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mAcronymView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mProvinceView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mLocalityView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mAddressView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mAddressNumberView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mFloorView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mDepartmentView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mPostalCodeView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mPersonalPhoneView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mWorkPhoneView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mCellPhoneView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mEmailView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mGenderview, getActivity());
        TextInputUtils.setBackgroundFocusColor(mCellCompanyView, getActivity());

        mDatepickerButton.setOnClickListener(v -> {
            datePickerDialog.show();
        });

        mGeolocateButton.setOnClickListener(v -> {
            pickLocation();
        });

        mBackButton.setOnClickListener(v -> {
            getActivity().onBackPressed();
        });

        // Editing the address by hand discards the coordinates picked on the map
        TextChangedListener<EditText> watcher = new TextChangedListener<EditText>(mProvinceView) {
            @Override
            public void onTextChanged(EditText target, Editable s) {
                if(mapSetData) {
                    mapSetData = false;
                    latitude = null;
                    longitude = null;
                }
            }
        };

        // One watcher covers the five fields the map fills, but not floor or department, so
        // editing those keeps the coordinates. onActivityResult fills these fields before setting
        // mapSetData. Its own writes therefore reach the watcher while the flag is still false,
        // and the new coordinates survive.
        mProvinceView.addTextChangedListener(watcher);
        mLocalityView.addTextChangedListener(watcher);
        mAddressView.addTextChangedListener(watcher);
        mAddressNumberView.addTextChangedListener(watcher);
        mPostalCodeView.addTextChangedListener(watcher);
    }

    /**
     * Re-anchors the personal-data title below either the unverified notice or the verified info
     * section, with top margins of 100 or 60 pixels. It shows or hides the matching app bar, info
     * section and picture, and records the state for onBackPressed.
     */
    private void setState(STATE state) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        // The title's own layout params are changed in place, so the margin set below takes effect
        // on the view directly.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mPersonalDataTitle.getLayoutParams();
        switch (state) {
            case NOT_VERIFIED:
                constraintSet.connect(R.id.personalData,ConstraintSet.TOP,R.id.unverified_profile_info,ConstraintSet.BOTTOM, 0);
                constraintSet.applyTo(constraintLayout);
                layoutParams.setMargins(0,100,0,0);

                mUserDataSection.setVisibility(View.GONE);
                profileState = STATE.NOT_VERIFIED;
                mProfilePicture.setVisibility(View.GONE);
                mAppBarUnverifiedProfile.setVisibility(View.VISIBLE);
                mAppBarVerifiedProfile.setVisibility(View.GONE);
                mUnverifiedProfileInfo.setVisibility(View.VISIBLE);

                break;
            case VERIFIED:
                constraintSet.connect(R.id.personalData,ConstraintSet.TOP,R.id.verified_affiliate_info,ConstraintSet.BOTTOM, 0);
                constraintSet.applyTo(constraintLayout);
                layoutParams.setMargins(0,60,0,0);
                mPersonalDataTitle.requestLayout();
                profileState = STATE.VERIFIED;
                mUserDataSection.setVisibility(View.VISIBLE);
                mProfilePicture.setVisibility(View.VISIBLE);
                mAppBarUnverifiedProfile.setVisibility(View.GONE);
                mAppBarVerifiedProfile.setVisibility(View.VISIBLE);
                mUnverifiedProfileInfo.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Reads the avatar code of the user currently selected in UserManagerSingleton and shows the
     * matching drawable.
     */
    private void setProfilePicture() {
        User selectedUser = UserManagerSingleton.getInstance().getSelectedUser();
        // An avatar code other than these four, or none, leaves the picture unchanged.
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

    /**
     * mapOpened blocks repeat taps while the map is open. It is cleared by an OK result or by
     * onResume.
     */
    private void pickLocation() {
        if(!mapOpened) {
            mapOpened = true;
            startActivityForResult(new Intent(getActivity(), ProfileMapActivity.class), PICK_ADDRESS_CODE);
        }
    }

    /**
     * Only an OK result for PICK_ADDRESS_CODE is handled, and it reads a serialized
     * UserProfileAddressDto under "addressDto". The locality field takes the DTO's department
     * value, and the floor and department fields are emptied. mapSetData is set only after all the
     * texts are written.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_ADDRESS_CODE && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            UserProfileAddressDto address = (UserProfileAddressDto) bundle.getSerializable("addressDto");

            mProvinceView.setText(address.getProvince());
            mLocalityView.setText(address.getDepartment());
            mAddressView.setText(address.getStreet());
            mAddressNumberView.setText(address.getNumber());
            mPostalCodeView.setText(address.getZipCode());

            latitude = address.getLatitude();
            longitude = address.getLongitude();

            mDepartmentView.setText("");
            mFloorView.setText("");

            mapSetData = true;
            mapOpened = false;
        }
    }

    /**
     * Requires name, last name, gender, email, birthdate and the full address. Phone fields are
     * checked only after those pass. A cell number, its area code and its company must be all
     * filled or all empty. Each personal and work number must come with its area code. Each
     * failure shows its own notice and returns false.
     */
    private boolean isFormValid() {
        boolean result = false;

        if (!TextInputUtils.isEmpty(mFirstNameView) && !TextInputUtils.isEmpty(mLastNameView)
            && !mGenderview.getSelectedItem().equals("")
                && !TextInputUtils.isEmpty(mEmailView) && !TextInputUtils.isEmpty(mBirthdateView)
                && !TextInputUtils.isEmpty(mProvinceView) && !TextInputUtils.isEmpty(mLocalityView)
                && !TextInputUtils.isEmpty(mAddressView) && !TextInputUtils.isEmpty(mAddressNumberView)
                && !TextInputUtils.isEmpty(mPostalCodeView)) {

            // True when any one of the three cell parts is empty while another is filled. For
            // example, number "1234" with an empty area code and the blank company matches the
            // second clause and gives the area-code error.
            if((TextInputUtils.isEmpty(mCellPhoneView) && (!TextInputUtils.isEmpty(mCellPhoneCodeView)
                    || !((JSONObject) mCellCompanyView.getSelectedItem()).optString("code").isEmpty()))
                    || (TextInputUtils.isEmpty(mCellPhoneCodeView) && (!TextInputUtils.isEmpty(mCellPhoneView)
                    || !((JSONObject) mCellCompanyView.getSelectedItem()).optString("code").isEmpty()))
                    || (((JSONObject) mCellCompanyView.getSelectedItem()).optString("code").isEmpty()
                    && (!TextInputUtils.isEmpty(mCellPhoneView) || !TextInputUtils.isEmpty(mCellPhoneCodeView)))) {
                Toast.makeText(getActivity(), getString(R.string.area_cellphone_code_error), Toast.LENGTH_SHORT).show();
                return false;
            } else if(!TextInputUtils.isEmpty(mCellPhoneView) && mCellCompanyView.getSelectedItem().equals("")) {
                Toast.makeText(getActivity(), getString(R.string.phone_company_error), Toast.LENGTH_SHORT).show();
                return false;
            } else if ((TextInputUtils.isEmpty(mPersonalPhoneView) && !TextInputUtils.isEmpty(mPersonalPhoneCodeView))
                    || (!TextInputUtils.isEmpty(mPersonalPhoneView) && TextInputUtils.isEmpty(mPersonalPhoneCodeView))){
                Toast.makeText(getActivity(), getString(R.string.area_code_error), Toast.LENGTH_SHORT).show();
                return false;
            } else if ((TextInputUtils.isEmpty(mWorkPhoneView) && !TextInputUtils.isEmpty(mWorkPhoneCodeView))
                || (!TextInputUtils.isEmpty(mWorkPhoneView) && TextInputUtils.isEmpty(mWorkPhoneCodeView))) {
                Toast.makeText(getActivity(), getString(R.string.area_code_error), Toast.LENGTH_SHORT).show();
                return false;
            }
            result = true;

        } else {
            Toast.makeText(getActivity(), getString(R.string.complete_mandatory_inputs_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        return result;
    }

    /**
     * Zero-pads day and month to two digits and turns the zero-based month into a calendar month.
     * The year is written as given. For example, (1990, 0, 7) gives "07/01/1990".
     */
    private String getDateString(int year, int monthOfYear, int dayOfMonth) {
        StringBuilder stringBuilder = new StringBuilder()
                .append((dayOfMonth > 9) ? dayOfMonth : "0" + dayOfMonth).append('/')
                .append(((monthOfYear + 1) > 9) ? (monthOfYear + 1) : "0" + (monthOfYear + 1)).append('/')
                .append(year);
        return stringBuilder.toString();
    }

    /**
     * A valid date replaces the birthdate text at once. An invalid one only shows a notice and
     * leaves the text unchanged.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if(!validateDate(year, monthOfYear, dayOfMonth)) {
            Toast.makeText(getActivity(), "Fecha inválida", Toast.LENGTH_SHORT).show();
        } else {
            mBirthdateView.setText(getDateString(year, monthOfYear, dayOfMonth));
        }
    }

    /**
     * Builds a date string with a one-based month and parses it with a pattern that ends at
     * seconds, so the trailing ".000" is left unread. The result is stored in the birthdate field.
     * Any date up to now counts as valid. Today passes because its midnight is not after the
     * current time. For example, (2000, 11, 31) parses as "2000-12-31T00:00:00" and passes.
     */
    private boolean validateDate(int year, int monthValue, int dayOfMonth) {
        Calendar selectedDate = Calendar.getInstance();
        Calendar currentDate = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        monthValue = monthValue + 1;
        String time = year +"-"+ monthValue +"-"+ dayOfMonth + "T00:00:00.000";

        birthdate = null;

        try {
            birthdate = df.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        selectedDate.setTime(birthdate);

        return (currentDate.compareTo(selectedDate) >= 0);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Closes the progress dialog and cancels queued requests whose tag is this fragment, so no
     * reply handler runs after the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        mProgress.cancel();
        NetworkCacheSingleton.getQueue(getActivity()).cancelAll(this);
    }

    /**
     * Empty override: this screen ignores home details.
     */
    @Override
    public void loadHomeDetails(HomeResponseDto homeResponseDto) {
    }

    /**
     * Clears mapOpened so the map can be launched again, for example after the user backed out of
     * it without picking an address.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapOpened = false;
    }

    /**
     * Only the verified state hands back navigation to the activity. In the unverified state the
     * user stays here and sees a notice to validate the data first.
     */
    public void onBackPressed() {
        if(profileState == STATE.VERIFIED) {
            getActivity().onBackPressed();
        } else {
            Toast.makeText(getActivity(), "Debe validar sus datos para continuar.", Toast.LENGTH_SHORT).show();
        }
    }
}
