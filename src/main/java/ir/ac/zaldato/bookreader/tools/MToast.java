package ir.ac.zaldato.bookreader.tools;

import android.app.Service;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;

import ir.ac.zaldato.bookreader.R;
import ir.misalia.tools.utils.ScreenUtils;
import ir.misalia.tools.widget.MTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MToast {

    public static final int LENGTH_Short = Toast.LENGTH_SHORT;
    public static final int LENGTH_Long = Toast.LENGTH_LONG;

    @IntDef({LENGTH_Short, LENGTH_Long})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ToastLENGTH {
    }


    public static final int Top = Gravity.TOP;
    public static final int Center = Gravity.CENTER;
    public static final int Bottom = Gravity.BOTTOM;
    public static final int Right = Gravity.RIGHT;
    public static final int Left = Gravity.LEFT;

    @IntDef({Top, Center, Bottom, Right, Left})
    @Retention(RetentionPolicy.SOURCE)
    public @interface GravityType {
    }


    /**
     * Display on bottom a toast which has background...
     *
     * @param context use anyContext
     * @param text    messages to usr
     * @param length  time of showing
     */
    public static void show(Context context, String text, @ToastLENGTH int length) {
        int pad = ScreenUtils.dpToPxInt(6);
        MTextView toastView = new MTextView(context);
        toastView.setText(text);
        toastView.setPadding(pad * 2, pad, pad * 2, pad);
        toastView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        toastView.setTextColor(0xFFF8F8F8);
        toastView.setTypeface(toastView.getTypeface(), Typeface.BOLD);
        toastView.setBackgroundResource(R.drawable.toast_background);
        Toast toast = new Toast(context);
        toast.setView(toastView);
        toast.setDuration(length);
        toast.show();
    }

    public static void showError(Context context, String text, @ToastLENGTH int length) {
        int pad = ScreenUtils.dpToPxInt(6);
        MTextView toastView = new MTextView(context);
        toastView.setText(text);
        toastView.setPadding(pad * 2, pad, pad * 2, pad);
        toastView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        toastView.setTextColor(0xFFF8F8F8);
        toastView.setTypeface(toastView.getTypeface(), Typeface.BOLD);
        toastView.setBackgroundResource(R.drawable.toast_background_error);
        Toast toast = new Toast(context);
        toast.setView(toastView);
        toast.setDuration(length);
        toast.show();
    }

    /**
     * Display a Default Toast...
     *
     * @param context      use anyContext
     * @param text         messages to usr
     * @param toastLength time of showing
     */
    public static void DefaultToast(Context context, String text, int toastLength) {
        show(context, text, toastLength);
    }


    /**
     * Display By user decide which graivity...
     *
     * @param context         use anyContext
     * @param text            messages to usr
     * @param gravity_type    Gravity Type (Gravity.BOTTOM , Gravity.TOP,Gravity.CENTER and ...)
     * @param xOffSetPosition integer (number of position...)!
     * @param yOffsetPosition integer (number of position...)!
     * @param toastLength     time of showing
     */
    public static void GravityToast(Context context, String text, @GravityType int gravity_type
            , int xOffSetPosition, int yOffsetPosition, int toastLength) {

        Toast toast = Toast.makeText(context, text, toastLength);
        toast.setGravity(gravity_type, xOffSetPosition, yOffsetPosition);
        toast.show();
    }


    /**
     * @param context         use anyContext
     * @param text            massages
     * @param gravity_type    Gravity Type (Gravity.BOTTOM , Gravity.TOP,Gravity.CENTER and ...)
     * @param xOffSetPosition integer (number of position...)!
     * @param yOffsetPosition integer (number of position...)!
     * @param logoResource    you can use Drawable.ic or ...
     * @param toastLength     time of showing
     */
    public static void ImageToast(Context context, String text, @GravityType int gravity_type
            , int xOffSetPosition, int yOffsetPosition, int logoResource, int toastLength) {
        Toast toast = new Toast(context);
        toast.setDuration(toastLength);
        toast.setGravity(gravity_type, xOffSetPosition, yOffsetPosition);
        //add Image and text to Toast by the custom toast's LinearLayout (a text toast has no view of its own)
        LinearLayout toastContentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.actv_custom_toast, null);
        ((TextView) toastContentView.findViewById(R.id.customToastText)).setText(text);
        ImageView imageView = toastContentView.findViewById(R.id.customToastImage);
        imageView.setImageResource(logoResource);
        toast.setView(toastContentView);
        toast.show();

    }


    /**
     * @param context         use anyContext
     * @param customText      a string
     * @param toastLength     time of showing
     */
    public static void CustomToast(Context context, String customText, int toastLength) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.actv_custom_toast, null);
        Toast toast = new Toast(context);
        TextView text = (TextView) layout.findViewById(R.id.customToastText);
        text.setText(customText);
        toast.setView(layout);
        toast.setDuration(toastLength);
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.show();
    }


    /**
     * @param context     use anyContext
     * @param text        messages to usr
     * @param logo        you can use Drawable.ic or ...
     * @param toastLength time of showing
     */
    public static void CustomToast(Context context, String text, int logo, int toastLength) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.actv_custom_toast, null);
        Toast toast = new Toast(context);
        MTextView textView = layout.findViewById(R.id.customToastText);
        textView.setText(text);
        ImageView image = (ImageView) layout.findViewById(R.id.customToastImage);
        image.setImageResource(logo);
        toast.setView(layout);
        toast.setDuration(toastLength);
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.show();
    }

}
