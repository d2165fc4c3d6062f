/*
 * Shows the guide layout; its start button finishes the activity, so control returns to the screen
 * that launched it.
 */
package com.alnoVo.View;

import android.os.Bundle;
import android.view.View;

import com.alnoVo.View.Base.BaseActivity;
import com.xmodgamesmax.R;

/** The first-start guide; leaving it returns to the splash, which moves on to the home screen. */
public class GuideActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() only closes the guide; moving on to the next screen is left to the
                // activity below it.
                finish();
            }
        });
    }
}
