/*
 * Builds a serializable address record from a Google Places Place by picking address components by
 * type, then exposes the resulting strings through getters. The constructor is the only writer,
 * findComponentByType is its lookup helper, and the Place must carry address components and a
 * LatLng.
 */
package ar.com.mitedor.frontend_android.services.retrofit.dto;

import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.Place;

import java.io.Serializable;
import java.util.List;

public class UserProfileAddressDto implements Serializable {

    private String street;
    private String number;
    private String province;
    private String department;
    private String zipCode;
    private String latitude;
    private String longitude;

    public UserProfileAddressDto(Place place) {
        // The administrative_area_level_1 component is read with no null check, so a place without
        // one fails here; its short name also drives the department rule below.
        this.province = findComponentByType(place, "administrative_area_level_1").getShortName();
        AddressComponent sublocality = findComponentByType(place, "sublocality");
        AddressComponent locality = findComponentByType(place, "locality");
        AddressComponent adminLevel2 = findComponentByType(place, "administrative_area_level_2");
        AddressComponent route = findComponentByType(place, "route");
        AddressComponent streetNumber = findComponentByType(place, "street_number");
        AddressComponent postalCode = findComponentByType(place, "postal_code");
        // For the province whose short name is CABA the sublocality names the department;
        // elsewhere the locality does, and administrative_area_level_2 is the fallback in both
        // cases.
        if (this.province.equals("CABA")) {
            if (sublocality != null) {
                this.department = sublocality.getName();
            } else {
                this.department = adminLevel2.getName();
            }
        } else {
            if (locality != null) {
                this.department = locality.getName();
            } else {
                this.department = adminLevel2.getName();
            }
        }
        this.street = route != null ? route.getShortName() : "";
        // A street number containing a dash, such as 1200-1300, becomes an empty string rather
        // than being kept as a range.
        this.number = streetNumber != null && !streetNumber.getName().contains("-") ? streetNumber.getName() : "";
        // Everything except digits and dots is stripped, so a postal code like C1425ABC becomes
        // 1425.
        this.zipCode = postalCode != null ? postalCode.getShortName().replaceAll("[^0-9.]", "") : "";
        this.latitude = String.valueOf (place.getLatLng().latitude);
        this.longitude = String.valueOf (place.getLatLng().longitude);
    }

    /**
     * Returns the first component, in the Place's own order, whose types include requiredType, or
     * null when none does.
     */
    private AddressComponent findComponentByType(Place place, String requiredType) {
        List<AddressComponent> components = place.getAddressComponents().asList();
        for (AddressComponent component: components) {
            if (component.getTypes().contains(requiredType)) {
                return component;
            }
        }
        return null;
    }

    public String getStreet() {
        return street;
    }

    public String getNumber() {
        return number;
    }

    public String getProvince() {
        return province;
    }

    public String getDepartment() {
        return department;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
