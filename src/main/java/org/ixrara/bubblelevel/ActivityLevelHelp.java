/*
 * Base help screen that shows the layout named by layoutId, with an up arrow that closes it and
 * exitAnim played on every finish. Subclasses change both fields in their constructors, which run
 * before onCreate reads layoutId and before finish reads exitAnim.
 */
package org.ixrara.bubblelevel;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class ActivityLevelHelp extends AppCompatActivity {

    // The calibration help and about screens show their own layout; calibration help closes
    // downwards.
    protected int layoutId = R.layout.activity_level_help;
    /**
     * Used by finish whenever a subclass leaves it unchanged.
     */
    protected int exitAnim = R.anim.right_in;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.show, exitAnim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
