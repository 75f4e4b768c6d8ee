/*
 * Tests the account change screens of AppUserHandler against a local backend whose account.json
 * holds an email and a password. start reads the handler from feed-style JSON with one setting of
 * the given type, navigates, and builds FragmentHostActivity from the intent that was started.
 * submit fills the form, taps the button and polls the main looper for the reply toast. The tests
 * cover an email change, password checks, a screen recreated by the system, and a request that
 * fails.
 */
package com.lanmetra.thechurchapp.handlers.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TestLauncher;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_6G7TV3.R;

import backend.BackendServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountChangeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer backend;
    /**
     * Assigned by start; the password test reads its settings after a submit.
     */
    private AppUserHandler handler;

    @Before
    public void startBackend() throws Exception {
        File root = folder.getRoot();
        // The account the backend serves. The password test's first field must match the password
        // stored here.
        Files.write(new File(root, "account.json").toPath(),
                "{\"email\":\"old@example.org\",\"password\":\"secret1\"}".getBytes(StandardCharsets.UTF_8));
        backend = TestLauncher.startBackend(root);
    }

    @After
    public void stopBackend() {
        TestLauncher.stopBackend(backend);
    }

    /** Reads the handler as a feed row holds it, navigates to it and shows the screen it opens. */
    private ActivityController<FragmentHostActivity> start(String type) {
        // The NavigationHandler's own Gson setup reads the JSON, so "appUser" must yield an
        // AppUserHandler, as the cast requires. The settings list holds exactly one entry of the
        // given type.
        handler = (AppUserHandler) new NavigationHandler().createGsonBuilder().create().fromJson(
                "{\"handlerName\":\"appUser\",\"settings\":[{\"type\":\"" + type + "\"}]}", NavigationHandler.class);
        Application app = RuntimeEnvironment.getApplication();
        handler.navigate(app);
        // navigate only records the intent on the shadow application; the activity is built from
        // it here.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(FragmentHostActivity.class, intent).setup();
    }

    private Activity open(String type) {
        return start(type).get();
    }

    /** Fills the two fields, taps the button and waits up to 3 s for the toast of the reply. */
    private String submit(Activity activity, String first, String second) throws InterruptedException {
        // Clears earlier toasts so a previous reply is not mistaken for this one.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.editText0)).setText(first);
        EditText field1 = activity.findViewById(R.id.editText1);
        // The email form may have no second field, in which case second is ignored.
        if (field1 != null) field1.setText(second);
        activity.findViewById(R.id.button).performClick();
        // Polls up to 150 times, 20 ms apart, for about 3 s in total. Each round idles the main
        // looper so replies posted back to it run. The method returns null if no toast ever
        // appears.
        for (int i = 0; i < 150 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void validEmailIsAcceptedAndScreenCloses() throws Exception {
        Activity activity = open("EMAIL");
        assertEquals(activity.getString(R.string.toast_email_verification_sent), submit(activity, "new@example.org", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passwordNeedsBothFieldsAndTheCurrentPassword() throws Exception {
        Activity activity = open("PASSWORD");
        // With the new password empty, no toast appears and the setting keeps a null value.
        assertNull(submit(activity, "secret1", ""));
        assertNull(handler.settings.get(0).value);

        // A wrong current password must give a toast other than the stock failure text and leave
        // the screen open.
        String refused = submit(activity, "wrong", "newpass1");
        assertNotNull(refused);
        assertNotEquals(activity.getString(R.string.toast_password_change_fail), refused);
        assertFalse(activity.isFinishing());

        assertEquals(activity.getString(R.string.toast_password_change_success), submit(activity, "secret1", "newpass1"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenRecreatedBySystemWithoutItsHandlerShowsNoForm() {
        ActivityController<FragmentHostActivity> controller = start("EMAIL");
        // After recreation the fragment is again an AuthChangeFragment, but no form is built, so
        // there is no button.
        controller.recreate();
        assertTrue(controller.get().getFragment() instanceof AuthChangeFragment);
        assertNull(controller.get().findViewById(R.id.button));
    }

    @Test
    public void failedRequestShowsStockFailure() throws Exception {
        Activity activity = open("EMAIL");
        // With the backend stopped the request fails, which must show the stock email failure
        // toast and keep the screen open.
        backend.stop();
        assertEquals(activity.getString(R.string.toast_email_change_fail), submit(activity, "new@example.org", ""));
        assertFalse(activity.isFinishing());
    }
}
