package ir.ac.zaldato.bookreader.drawable;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import androidx.core.content.ContextCompat;

import ir.ac.zaldato.bookreader.R;

/** What a product's cover shows while Glide loads it: a plain block of the placeholder colour. */
public class ProductPlaceholder extends ColorDrawable {

    public ProductPlaceholder(Context context) {
        super(ContextCompat.getColor(context, R.color.product_placeholder));
    }
}
