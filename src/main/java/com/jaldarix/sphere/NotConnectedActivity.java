/*
 * Shown while the device is offline; its button re-checks connectivity and, once online,
 * relaunches MainActivity with the tab position it was given, or else shows a toast and stays.
 */
package com.jaldarix.sphere;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.jaldarix.tools.Helper;

public class NotConnectedActivity extends AppCompatActivity {

    Context ctx = this;

    Button bConnectedOk;
    Integer vpPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_connected);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.fc_color_topbar));
        }
        // Null extras make getInt throw, leaving vpPosition null so no position is forwarded;
        // extras without "vp_pos" yield 0.
        Bundle extras = getIntent().getExtras();
        try {
            vpPosition = extras.getInt("vp_pos");
        } catch (NullPointerException e1) {
            vpPosition = null;
        }
        bConnectedOk = (Button) findViewById(R.id.bConnectedOk);

        bConnectedOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Helper.isOnline(ctx)) {
                    Intent intentMain = new Intent(ctx, MainActivity.class);
                    if (vpPosition != null) {
                        intentMain.putExtra("vp_pos", vpPosition);
                    }
                    // CLEAR_TOP removes activities above an existing MainActivity in the task, and
                    // finishing here keeps back from returning to this screen.
                    intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentMain);
                    finish();
                } else {
                    Helper.messageToaster(ctx, ctx.getString(R.string.always_not_connected));
                }
            }
        });
    }
}
