/*
 * Tests the sign-in screen with Robolectric, using the sign-in, token and idle helpers it
 * inherits. A right password stores the access token, the user and the user's role rows. A refused
 * password shows the server's text in an error dialog, stores nothing and starts no screen. An
 * empty field is flagged on the field itself before any request is made.
 */
package lk.appslanka.kanidistribution.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;
import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Pivot;
import lk.appslanka.kanidistribution.entity.User;

public class LoginActivityTest extends JobTestBase {

    /**
     * Builds a fresh activity through its whole lifecycle, fills both fields and taps login. It
     * returns at once without waiting for any request, so callers wait themselves or read field
     * errors straight away.
     */
    private LoginActivity type(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void rightPasswordSavesTheTokenAndUserAndOpensSync() {
        signIn("manager", "manager123");

        assertNotNull(tokenManager().getToken().getAccessToken());
        assertEquals("Malith Manager", tokenManager().getUser().getName());
        // The user's roles are stored where the role checks read them.
        assertEquals(1, SugarRecord.count(Pivot.class));
        // The role is read back from the stored pivot rows, so this checks the rows the role
        // checks use and not only the saved user object.
        User user = User.getRoleOfUser(app);
        assertTrue(user.isManager() && !user.isAdmin());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndSavesNothing() {
        type("rep", "wrong");
        // The request answers asynchronously, so the main looper is idled until the latest dialog
        // has turned from progress to the error type.
        idleUntil(() -> ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() == SweetAlertDialog.ERROR_TYPE);

        assertEquals("The username or password is incorrect.",
                ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        // All three checks must hold on a refusal: no access token, an empty user table and no
        // activity started.
        assertNull(tokenManager().getToken().getAccessToken());
        assertEquals(0, SugarRecord.count(User.class));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyCall() {
        LoginActivity login = type("", "rep123");
        assertEquals(login.getString(R.string.required_field), ((EditText) login.findViewById(R.id.etUsername)).getError());
        // A new activity is built for the second case, so the username error from the first case
        // cannot carry over.
        login = type("rep", "");
        assertEquals(login.getString(R.string.required_field), ((EditText) login.findViewById(R.id.etPassword)).getError());
        // No call was started: no progress dialog came up.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
