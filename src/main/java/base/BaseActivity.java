package base;

import androidx.appcompat.app.AppCompatActivity;

/** The base of the skin camera screen. */
public class BaseActivity extends AppCompatActivity {
}
