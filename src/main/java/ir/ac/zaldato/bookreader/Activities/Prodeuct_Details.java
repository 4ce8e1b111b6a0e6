/*
 * Activity whose onCreate only inflates the fragment_product_details layout as its content view,
 * with no data bound to it here.
 */
package ir.ac.zaldato.bookreader.Activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import ir.ac.zaldato.bookreader.R;

public class Prodeuct_Details extends AppCompatActivity{

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_product_details);
    }
}
