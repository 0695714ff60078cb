/*
 * Checks the login/register screen's buttons. Each of the two phone buttons starts AcquirePin with
 * an extra telling which path it came from, and the social login button, which fails under test,
 * shows the screen's failure message as a toast.
 */
package lt.velsanix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import lt.velsanix.android.R;
import lt.velsanix.android.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginRegisterTest extends StandInTest {

    @Test
    public void phoneButtonsOpenAcquirePin() {
        ActivityLoginRegister screen = Robolectric.buildActivity(ActivityLoginRegister.class).setup().get();

        // The login intent must carry EXTRA_CAME_FROM_LOGINREGISTER set to true; a missing extra
        // would read as the default false.
        screen.findViewById(R.id.tv_a_lr_login).performClick();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(AcquirePin.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("EXTRA_CAME_FROM_LOGINREGISTER", false));

        screen.findViewById(R.id.tv_a_lr_register).performClick();
        Intent register = shadowOf(screen).getNextStartedActivity();
        assertEquals(AcquirePin.class.getName(), register.getComponent().getClassName());
        assertTrue(register.getBooleanExtra("EXTRA_REGISTER", false));
    }

    @Test
    public void failedFacebookLoginShowsTheScreensMessage() throws Exception {
        ActivityLoginRegister screen = Robolectric.buildActivity(ActivityLoginRegister.class).setup().get();

        screen.findViewById(R.id.rl_a_lr_login_facebook).performClick();
        // 100 ms of looper time lets the failure reach the toast.
        idle(100);

        assertEquals(screen.getString(R.string.login_register_activity_facebook_login_failed), ShadowToast.getTextOfLatestToast());
    }
}
