/*
 * Activity that finishes as soon as it is created; started with task-clearing flags, it leaves
 * nothing on screen.
 */
package pr.adcda.bilbaora.policy_additions;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class QuitActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
    }
}
