/*
 * Models a user profile and serializes it to a JSON object under the key names held in the public
 * static constants. jsonFromUser reads each getter, including the grants list turned into a JSON
 * array and an upload flag derived from grants, so grants must be non-null before serializing.
 * getAvatarCode turns the avatar string into an enum value on first successful lookup and caches
 * it in a field.
 */
package ar.com.mitedor.frontend_android.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    /**
     * Key names for serialization; jsonFromUser writes eight of them, one per getter it reads.
     */
    public static String NAME = "firstName";
    public static String LASTNAME = "lastName";
    public static String IDENTIFICATION = "documentNumber";
    public static String AVATAR = "avatar";
    public static String SAP_ID = "sapId";
    public static String SAP_VERIFIED = "verifyProfile";
    public static String USERNAME = "userName";
    public static String PASSWORD = "password";
    public static String ACRONYM = "acronym";
    public static String PERMISSIONS ="grants";
    public static String RELATED_USER_POSITION = "relatedUserPosition";
    public static String GENDER = "gender";
    public static String BIRTHDATE = "birthdate";
    public static String EMAIL = "email";
    public static String CELL_PHONE_CODE = "cellPhoneCode";
    public static String CELL_PHONE = "cellPhone";
    public static String PERSONAL_PHONE_CODE = "personalPhoneCode";
    public static String PERSONAL_PHONE = "personalPhone";
    public static String WORK_PHONE_CODE = "workPhoneCode";
    public static String WORK_PHONE = "workPhone";
    public static String CELL_COMPANY = "cellCompanyCode";
    public static String PROVINCE = "province";
    public static String LOCALITY = "locality";
    public static String ADDRESS = "street";
    public static String ADDRESS_NUMBER = "streetNumber";
    public static String FLOOR = "floor";
    public static String DEPARTMENT = "department";
    public static String POSTAL_CODE = "postalCode";
    public static String LATITUDE = "latitude";
    public static String LONGITUDE = "longitude";
    public static String HEALTH_INSURANCE = "healthInsurance";
    public static String PHONE = "telephone";
    public static String UPLOAD_DOCUMENTATION = "";

    private String firstName;
    private String lastName;
    private String sapId;
    private String documentNumber;
    private Boolean verifyProfile;
    private Boolean canUploadDocs;
    /**
     * Cache filled by getAvatarCode from avatar; it is not written by jsonFromUser.
     */
    private AvatarCode avatarCode;
    private String avatar;
    /**
     * Permission codes. getPermissionsAsJSON iterates this list and getCanUploadDocs searches it,
     * so both calls, and jsonFromUser through them, need it non-null.
     */
    private ArrayList<String> grants;

    /**
     * Built by chained put calls; a JSONException from any put is printed and null is returned
     * instead of a partial object, so callers must handle null. With the org.json put, a null
     * value removes the key, so unset fields simply do not appear in the output.
     */
    public static JSONObject jsonFromUser(User user) {
        try {
            return new JSONObject()
                    .put(NAME, user.getFirstName())
                    .put(LASTNAME, user.getLastName())
                    .put(SAP_ID, user.getSapId())
                    .put(IDENTIFICATION, user.getDocumentNumber())
                    .put(SAP_VERIFIED, user.getVerifyProfile())
                    .put(AVATAR, user.getAvatar())
                    .put(PERMISSIONS, user.getPermissionsAsJSON())
                    .put(UPLOAD_DOCUMENTATION, user.getCanUploadDocs());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getSapId() {
        return sapId;
    }

    public void setSapId(String sapId) {
        this.sapId = sapId;
    }

    /**
     * Joins the two parts with one space; a null part prints as the text null, so first name X
     * with no last name gives "X null".
     */
    public String getFullName() {
        return getFirstName() + " " + getLastName();
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public Boolean getVerifyProfile() {
        return verifyProfile;
    }

    public void setVerifyProfile(Boolean verifyProfile) {
        this.verifyProfile = verifyProfile;
    }

    public String getAvatar() {
        return avatar;
    }

    public enum AvatarCode {
        WOMAN,
        MAN,
        BOY,
        GIRL
    }

    /**
     * Computed once from the avatar string and cached. A value outside the four names, or no avatar,
     * leaves the result null, so the lookup runs again on the next call.
     */
    public AvatarCode getAvatarCode() {
        // The avatar != null test is required because a switch on a null String throws
        // NullPointerException. Matching is case-sensitive, so "Woman" counts as unknown. Once an
        // enum value is cached, it is returned without reading avatar again.
        if (avatarCode == null && avatar != null) {
            switch (avatar) {
                case "WOMAN" :
                    avatarCode = AvatarCode.WOMAN;
                    break;
                case "MAN" :
                    avatarCode = AvatarCode.MAN;
                    break;
                case "BOY" :
                    avatarCode = AvatarCode.BOY;
                    break;
                case "GIRL" :
                    avatarCode = AvatarCode.GIRL;
                    break;
            }
        }

        return avatarCode;
    }

    /**
     * Copies each grant into a new array in list order, keeping duplicates; for example [A, A, B]
     * becomes ["A","A","B"].
     */
    private JSONArray getPermissionsAsJSON() {
        JSONArray array = new JSONArray();
        for (String value : grants) array.put(value);

        return array;
    }

    /**
     * Derived on each call, not stored: true only when grants holds the exact string "DOCAFI". Any
     * other letter case does not match.
     */
    public Boolean getCanUploadDocs() {
        return grants.contains("DOCAFI");
    }
}
