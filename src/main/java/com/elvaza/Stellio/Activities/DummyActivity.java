/*
 * Finishes right after creation, so it shows nothing and returns control at once.
 */
package com.elvaza.Stellio.Activities;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
