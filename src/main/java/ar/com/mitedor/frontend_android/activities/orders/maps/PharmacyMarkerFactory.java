/*
 * Builds map-marker bitmaps for a pharmacy in two ways, each choosing the icon from the pharmacy's
 * preferred flag and the size from whether the marker is selected. inflateMarker renders an
 * inflated layout through measure, layout and draw. bitmapDescriptorFromVector draws the drawable
 * straight into a bitmap. Neither method keeps state, so each call builds a fresh bitmap.
 */
package ar.com.mitedor.frontend_android.activities.orders.maps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.services.retrofit.dto.PharmacyResponseDto;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class PharmacyMarkerFactory {
    /**
     * Renders custom_marker_layout off screen into a bitmap for a map marker. The context must be
     * an Activity because it is cast to read the display metrics. Preferred pharmacies get the
     * ic_mitedor_pharmacy icon, and all others get ic_pharmacy.
     */
    public static BitmapDescriptor inflateMarker(Context context, PharmacyResponseDto pharmacy, Boolean isSelected) {
        LayoutInflater layoutInflaterAndroid = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the view is never attached to a window and has to be
        // measured and laid out by hand below.
        View customMarkerView = layoutInflaterAndroid.inflate(R.layout.custom_marker_layout, null);
        ImageView markerImageView = customMarkerView.findViewById(R.id.marker_image);
        if (pharmacy.getPreferedPharmacy()) {
            markerImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mitedor_pharmacy));
        } else {
            markerImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_pharmacy));
        }
        // The display metrics are used only as the bounds passed to measure and layout, not as the
        // marker size.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (isSelected) {
            // Sizes are raw pixels: a selected marker is 104 px wide, twice the 52 px of an
            // unselected one. The height is WRAP_CONTENT, so it follows the image.
            markerImageView.setLayoutParams(new RelativeLayout.LayoutParams(104, RelativeLayout.LayoutParams.WRAP_CONTENT));
        } else {
            markerImageView.setLayoutParams(new RelativeLayout.LayoutParams(52, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        // Measure must run before layout and draw, because the measured width and height read
        // below set the bitmap size, so the bitmap matches the measured view rather than the full
        // screen.
        customMarkerView.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        customMarkerView.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        customMarkerView.buildDrawingCache();
        // ARGB_8888 keeps an alpha channel, so the area around the icon stays transparent on the
        // map.
        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        customMarkerView.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(returnedBitmap);
    }

    /**
     * Draws the same icon choice directly from its drawable, with no layout. A selected marker
     * uses the drawable's intrinsic size and an unselected one uses two thirds of it.
     */
    public static BitmapDescriptor bitmapDescriptorFromVector(Context context, PharmacyResponseDto pharmacy, Boolean isSelected) {
        Drawable vectorDrawable;
        if (pharmacy.getPreferedPharmacy()) {
            vectorDrawable = ContextCompat.getDrawable(context, R.drawable.ic_mitedor_pharmacy);
        } else {
            vectorDrawable = ContextCompat.getDrawable(context, R.drawable.ic_pharmacy);
        }
        // Intrinsic sizes are in pixels and fix the bitmap size for both cases.
        int h = vectorDrawable.getIntrinsicHeight();
        int w = vectorDrawable.getIntrinsicWidth();
        Bitmap bm;
        if (isSelected) {
            bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            vectorDrawable.setBounds(0, 0, w, h);
        } else {
            // Integer division truncates: an intrinsic 50 x 50 icon gives 100 / 3 = 33, so the
            // bitmap is 33 x 33. A 48 x 48 icon gives 32 x 32.
            bm = Bitmap.createBitmap(w * 2 / 3, h * 2 / 3, Bitmap.Config.ARGB_8888);
            // The bounds equal the bitmap size, so the drawable is scaled down to fill the smaller
            // bitmap rather than cropped.
            vectorDrawable.setBounds(0, 0, 2 * w / 3, 2 * h / 3);
        }

        Canvas canvas = new Canvas(bm);
        vectorDrawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bm);
    }
}
