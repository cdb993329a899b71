/*
 * Drives the login screen under Robolectric against the test backend and checks what follows each
 * attempt. Each test starts the app, types an account and password through typeLogin, then checks
 * one outcome: the main screen and its tabs, a toast with the server's refusal, a refusal made
 * before any request, a dialog for choosing among several domains, or a return to login once the
 * stored token is unknown. Outcomes are read from views, toasts, dialogs and the activities the
 * shadow records as started, using waitFor wherever a server answer has to come back first.
 */
package com.obtania.maoyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 3: start the app, log in, and the rules the login rests on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void logInAndSeeTheCompanyOnTheHomeTab() {
        Activity login = startApp();
        assertTrue(login instanceof LoginActivity);
        typeLogin(login, "demo", "demo123");
        MainActivity main = (MainActivity) next(login);
        // The company's site shows only once the home page's request has answered, so this waits
        // instead of reading the texts at once.
        assertTrue(waitFor(() -> texts(main).contains("www.demo-trade.example")));
        // the selected tab's label reads on the white bar and stands apart from the others; 发现 has its icon
        int selected = ((TextView) main.findViewById(R.id.mainpagetext)).getCurrentTextColor();
        // readable is given the selected label's colour and the tab bar, and the next line
        // requires an unselected tab to use a different colour.
        assertTrue(readable(selected, main.findViewById(R.id.main_tab_bar)));
        assertNotEquals(((TextView) main.findViewById(R.id.enquirytext)).getCurrentTextColor(), selected);
        // Index 1 of getCompoundDrawables is the top drawable, so the discovery tab must carry an
        // icon above its label.
        assertNotNull(((TextView) main.findViewById(R.id.discovery)).getCompoundDrawables()[1]);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Activity login = startApp();
        typeLogin(login, "demo", "nope");
        // The refusal arrives asynchronously from the server, so the toast is polled rather than
        // read once.
        assertTrue(waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        // Null means the failed login started no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyAccountOrPasswordIsRefusedBeforeAnyRequest() {
        Activity login = startApp();
        typeLogin(login, "", "demo123");
        // An empty account is refused synchronously: the warning toast is already there with no
        // wait.
        assertEquals(login.getString(R.string.USERNAMEWARN), ShadowToast.getTextOfLatestToast());
        typeLogin(login, "demo", "");
        // A condition that never holds makes waitFor run its whole wait, giving any request the
        // empty password might have sent time to start an activity before the check below.
        waitFor(() -> false);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void clearingTheAccountAfterAFailedLoginIsRefused() {
        Activity login = startApp();
        typeLogin(login, "demo", "nope");
        assertTrue(waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        long until = System.currentTimeMillis() + 2100;  // past the login button's guard against double taps
        // The result is ignored: the condition is only a clock check against the fixed deadline
        // until.
        waitFor(() -> System.currentTimeMillis() >= until);
        // Without the wait above this tap could be dropped by the guard, and the check would test
        // the guard instead of the empty-account rule.
        typeLogin(login, "", "demo123");
        assertEquals(login.getString(R.string.USERNAMEWARN), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void accountWithSeveralDomainsChoosesOneThenLogsIn() {
        Activity login = startApp();
        typeLogin(login, "multi", "multi123");
        // This account gets a chooser dialog instead of the main screen; the wait holds until the
        // latest dialog is an AppCompat AlertDialog.
        assertTrue(waitFor(() -> latestDialog() instanceof androidx.appcompat.app.AlertDialog));
        Dialog dialog = latestDialog();
        // The list is taken as the grandparent of the view whose text is 登录, so this depends on
        // that layout; the second entry is then selected before the same button is tapped.
        ViewGroup list = (ViewGroup) ((TextView) findText(dialog.getWindow().getDecorView(), "登录")).getParent().getParent();
        list.getChildAt(1).performClick();
        findText(dialog.getWindow().getDecorView(), "登录").performClick();
        assertTrue(next(login) instanceof MainActivity);
    }

    @Test
    public void unknownTokenLeadsBackToLogin() throws Exception {
        MainActivity main = loginToMain();
        // The account object in the backend's store is changed in place, so the app's next request
        // carries a token the server no longer has.
        JSONObject account = backend.store.find("accounts", "account", "demo");
        account.put("token", "forgotten");
        main.findViewById(R.id.spreadreport).performClick();
        AlertDialog[] notice = new AlertDialog[1];
        // The one-element array lets the lambda hand the showing AlertDialog out, since a lambda
        // can only capture effectively final locals.
        assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing())
                .map(d -> notice[0] = (AlertDialog) d).findAny().isPresent()));
        notice[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the notice is what leaves the main screen; the class name becomes the failure
        // message if the next screen is not login.
        Activity again = next(main);
        assertTrue(again.getClass().getSimpleName(), again instanceof LoginActivity);
    }

    /**
     * Depth-first search for the first view whose text equals text exactly; contentEquals compares
     * with any CharSequence, so styled text matches too. Returns null when no view matches.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
