/*
 * Shared AppCompat base for the app's activities, adding no behavior.
 */
package ir.ac.zaldato.bookreader;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity{
}
