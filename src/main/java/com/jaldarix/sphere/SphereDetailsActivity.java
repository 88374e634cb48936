/*
 * Hosts SphereDetailsFragment for one sphere, passing on the sphere id and type read from the
 * launching intent. Before adding the fragment it may send a signed-in user with no gender on
 * record to FilterProposalActivity when the sphere type is event_club. Back presses go through
 * manageReturn, which either restarts MainActivity on a cleared stack or simply finishes,
 * depending on the force_reload_home extra.
 */
package com.jaldarix.sphere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.jaldarix.models.v2.User;
import com.jaldarix.sphere.fragments.SphereDetailsFragment;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;

public class SphereDetailsActivity extends AppCompatActivity {

    private Boolean comeBackFromRegister = false;
    private Boolean forceReloadHome = false;
    /**
     * Has no initial value and is set in onCreate before the gender check reads it.
     */
    private Boolean forceDontCheckGender;

    Context ctx = this;
    Activity thisActivity = this;

    Integer sphereId = null;
    String sphereType = null;

    SphereDetailsFragment sphereDetailsFragment;
    FragmentManager fragmentManager = getSupportFragmentManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sphere_details);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.fc_color_topbar));
        }

        // An intent without extras gives null here, so getInt throws the NullPointerException
        // caught below, and the screen shows an error toast and closes.
        Bundle b = getIntent().getExtras();

        try {
            // getInt answers 0 for a missing key, so a bundle without sphere_id goes on with
            // sphere id 0 rather than failing.
            this.sphereId = b.getInt("sphere_id");
            // getString answers null for a missing key, which never matches "event_club" in the
            // gender check.
            this.sphereType = b.getString("sphere_type");
        }catch (NullPointerException npe) {
            Helper.messageToaster(ctx, ctx.getResources().getString(R.string.generic_error));
            thisActivity.finish();
            return;
        }

        try {
            // getBoolean answers false for a missing key, so without this extra a back press just
            // finishes.
            this.forceReloadHome = b.getBoolean("force_reload_home");
        }catch (NullPointerException npe) {
            this.forceReloadHome = false;
        }

        try {
            this.forceDontCheckGender = b.getBoolean("force_gender_dont_check");
        }catch (NullPointerException npe) {
            this.forceDontCheckGender = false;
        }

        // A signed-in user whose gender is unknown chooses it before a club sphere.
        User user = AppDatasManager.getUserAppDatas(ctx);
        if ("event_club".equals(sphereType) && !forceDontCheckGender && Helper.checkIfAuth(ctx)
                && user != null && user.getUserInfos().getGender() == null) {
            Intent intentGender = new Intent(ctx, FilterProposalActivity.class);
            intentGender.putExtra("sphere_id", sphereId);
            // finish right after the start leaves this screen off the back stack, so backing out
            // of the gender screen does not show the sphere without the check.
            intentGender.putExtra("force_gender_api", true);
            startActivity(intentGender);
            finish();
            return;
        }

        try {
            this.comeBackFromRegister = b.getBoolean("come_back_from_register");
        }catch (NullPointerException npe) {
            this.comeBackFromRegister = false;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("must_hide_back_button", false);
        // The fragment receives the register flag, the sphere id and type, and a false
        // must_hide_back_button.
        bundle.putBoolean("come_back_from_register", this.comeBackFromRegister);

        bundle.putInt("sphere_id", sphereId);
        bundle.putString("sphere_type", sphereType);

        sphereDetailsFragment = new SphereDetailsFragment();
        sphereDetailsFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_sphere_details, sphereDetailsFragment)
                .commit();
    }


    /**
     * super is not called, so manageReturn alone decides how the screen closes.
     */
    @Override
    public void onBackPressed() {

        manageReturn();
    }

    private void manageReturn()
    {
        // With force_reload_home set, MainActivity is brought to the front with the activities
        // above it cleared, as in backAndReloadHomeSpheres.
        if (forceReloadHome)
        {
            Intent intentMain = new Intent(ctx, MainActivity.class);
            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentMain);
            finish();

        } else {

            finish();
        }
    }

}
