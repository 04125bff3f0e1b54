package cynelia.com.occasio.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's screens that hand their work on to others (the segue manager, the
 * sign-in callback manager)
 */
public abstract class DelegateActivity extends AppCompatActivity {
}
