/*
 * Drives the account screens end to end under Robolectric against a local HTTP account server that
 * is started fresh before each test and stopped after it. Each test calls init, which starts the
 * game and points SodaHelper at that server's URL. It then builds each AccountActivity from the
 * intent the previous activity started, types into fields and clicks buttons looked up by resource
 * name, and calls Game.settle after any step that talks to the server. Assertions compare shown
 * text with Xlate translations, and check result codes, finishing state and the native callback
 * log kept in ShadowSodaBridgeCallback.calls.
 */
package com.solberen.soda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarovex.Game;
import com.drarovex.activity.VerdeActivity;
import com.drarovex.engine.ShadowSodaBridgeCallback;
import com.solberen.server.SolberenServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Robolectric runs activities, views and the main looper on the JVM, and the shadow classes record
 * what would otherwise go to native code.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    /**
     * A new server per test keeps its in-memory accounts and config empty, so an account created
     * in one test does not exist in the next.
     */
    private SolberenServer server;
    /**
     * Set only by init; next(game) reads the intents this activity started, so every test must
     * call init before it opens an account screen.
     */
    private VerdeActivity game;

    @Before
    public void startServer() throws Exception {
        server = SolberenServer.start();
        // The call log is a static list that outlives a test; clearing it here lets tests compare
        // the whole list with assertEquals.
        ShadowSodaBridgeCallback.calls.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void init() throws SolberenException {
        game = Game.start();
        // The fixed player id matters because the server ties the account from create or login to
        // "player-1" and answers player config for that id.
        SodaHelper.init(server.getUrl(), "player-1");
        Game.settle();
    }

    /** The next account screen that the given activity started, created as Android would. */
    private static AccountActivity next(Activity from) {
        // Robolectric's getNextStartedActivity takes the intent off the queue, so repeated calls
        // return the screens in the order they were started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Failing here on the class name gives a clear message if the click opened some other
        // activity.
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so its views exist before the
        // helpers look them up.
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    /**
     * The found view is cast to the type each helper needs, so a name that points at another kind
     * of view fails with ClassCastException.
     */
    private static void type(Activity screen, String id, String text) {
        ((EditText) screen.findViewById(KR.get("id/" + id))).setText(text);
    }

    private static void click(Activity screen, String id) {
        // performClick runs the listener at once; callers that expect a server answer follow it
        // with Game.settle.
        screen.findViewById(KR.get("id/" + id)).performClick();
    }

    private static String text(Activity screen, String id) {
        return ((TextView) screen.findViewById(KR.get("id/" + id))).getText().toString();
    }

    private static String xlate(String key) {
        // Expected texts come from the same translation call the screens use, so assertions hold
        // whatever the translated wording is.
        return Xlate.getTranslation(key, VerdeActivity.getActivity());
    }

    /**
     * login("", "") submits an empty email, which the screen rejects without a request, leaving
     * the login screen open as the starting point for create.
     */
    private AccountActivity login(String email, String password) throws SolberenException {
        SodaHelper.showSolberenAccountUI(1);
        AccountActivity screen = next(game);
        type(screen, "solberen_soda_accountlogin_email", email);
        type(screen, "solberen_soda_accountlogin_password", password);
        click(screen, "solberen_soda_accountlogin_button");
        Game.settle();
        return screen;
    }

    /** Creates an account from the login screen; returns the create screen. */
    private AccountActivity create(AccountActivity login, String email, String birthYear) {
        // The create screen is started by the login screen, not by the game, so it is read with
        // next(login).
        click(login, "solberen_soda_accountlogin_createaccountbutton");
        AccountActivity screen = next(login);
        type(screen, "solberen_soda_accountcreate_email", email);
        // The password is always "secret", which later logins in createFromLoginThenLoginAgain...
        // rely on.
        type(screen, "solberen_soda_accountcreate_password", "secret");
        if (birthYear != null) {
            Spinner years = screen.findViewById(KR.get("id/solberen_soda_accountcreate_birthdayspinner"));
            // Spinner position is year minus 1899, so 1990 selects position 91; position 0 holds
            // no year, which the tooYoung test uses to get the missing-birthday error.
            years.setSelection(Integer.parseInt(birthYear) - 1899);
        }
        click(screen, "solberen_soda_accountcreate_button");
        Game.settle();
        return screen;
    }

    @Test
    public void loginScreenChecksEmailFormatAndPasswordBeforeAsking() throws Exception {
        init();
        // An empty email is reported before the password is looked at.
        AccountActivity screen = login("", "secret");
        assertEquals(xlate("solberen.soda.accountlogin.error.missingemail"), text(screen, "solberen_soda_accountlogin_error"));

        // No Game.settle follows these clicks: each error must already be shown, since the checks
        // happen before any request.
        type(screen, "solberen_soda_accountlogin_email", "not-an-email");
        click(screen, "solberen_soda_accountlogin_button");
        assertEquals(xlate("solberen.soda.accountcreate.error.invalidemail"), text(screen, "solberen_soda_accountlogin_error"));

        type(screen, "solberen_soda_accountlogin_email", "ana@example.com");
        type(screen, "solberen_soda_accountlogin_password", "");
        click(screen, "solberen_soda_accountlogin_button");
        assertEquals(xlate("solberen.soda.accountlogin.error.missingpassword"), text(screen, "solberen_soda_accountlogin_error"));
    }

    @Test
    public void createFromLoginThenLoginAgainReachesNativeAndClosesTheStack() throws Exception {
        // With CHECKED, the create screen is expected to show the marketing box already ticked.
        server.setPlayerConfig("marketingOptDefault", "CHECKED");
        init();
        SodaHelper.showSolberenAccountUI(1);
        AccountActivity login = next(game);
        // No birth year and no accountAskBirthday setting, so the birthday row must be hidden.
        AccountActivity create = create(login, "ana@example.com", null);
        assertEquals(View.GONE, create.findViewById(KR.get("id/solberen_soda_accountcreate_birthdaylayout")).getVisibility());
        assertTrue(((CheckBox) create.findViewById(KR.get("id/solberen_soda_marketingemail_checkbox"))).isChecked());
        assertTrue(create.isFinishing());
        assertEquals(AccountActivity.ACTIVITY_FINISHED, shadowOf(create).getResultCode());
        String token = SolberenSession.getSolberenAuthToken();
        // Comparing the whole list proves the new account's token reached native exactly once and
        // nothing else was called.
        assertEquals(Arrays.asList("onSolberenLogin(" + token + ")"), ShadowSodaBridgeCallback.calls);

        // The create screen's result closes the login screen under it.
        shadowOf(login).receiveResult(new Intent(login, AccountActivity.class), AccountActivity.ACTIVITY_FINISHED, null);
        assertTrue(login.isFinishing());
        assertEquals(AccountActivity.ACTIVITY_FINISHED, shadowOf(login).getResultCode());

        // Clearing the token makes the next showSolberenAccountUI open the login form rather than
        // the logged-in screen.
        SolberenSession.setSolberenAuthToken(null);
        AccountActivity again = login("ana@example.com", "wrong");
        // The server answers 5003 for a wrong password, which must show as badcredentials and
        // store no token.
        assertEquals(xlate("solberen.soda.accountlogin.error.badcredentials"), text(again, "solberen_soda_accountlogin_error"));
        assertNull(SolberenSession.getSolberenAuthToken());

        // The same screen is reused for the retry, so no new screen has to be opened.
        type(again, "solberen_soda_accountlogin_password", "secret");
        click(again, "solberen_soda_accountlogin_button");
        Game.settle();
        // The server hands back the token it made at account creation, so the login token equals
        // the one from create.
        assertEquals(token, SolberenSession.getSolberenAuthToken());
        assertEquals("ana@example.com", SolberenSession.getEmailAddr());
        // Index 1 is the second native call; index 0 is the login after create.
        assertEquals("onSolberenLogin(" + token + ")", ShadowSodaBridgeCallback.calls.get(1));
        assertTrue(again.isFinishing());
        assertEquals(AccountActivity.ACTIVITY_FINISHED, shadowOf(again).getResultCode());
    }

    @Test
    public void unreachableServerShowsTheUnknownError() throws Exception {
        init();
        // Stopping the server before the request makes the connection fail, which must show the
        // unknown error and call no native method at all.
        server.stop();
        AccountActivity screen = login("ana@example.com", "secret");
        assertEquals(xlate("solberen.soda.accountlogin.error.unknown"), text(screen, "solberen_soda_accountlogin_error"));
        assertTrue(ShadowSodaBridgeCallback.calls.isEmpty());
    }

    @Test
    public void duplicateEmailShowsItsMessage() throws Exception {
        // NEEDNOTASK must hide the marketing checkbox altogether.
        server.setPlayerConfig("marketingOptDefault", "NEEDNOTASK");
        init();
        create(login("", ""), "ana@example.com", null);
        // Without clearing the token, the second showSolberenAccountUI would open the logged-in
        // screen instead of the login form.
        SolberenSession.setSolberenAuthToken(null);
        AccountActivity create = create(login("", ""), "ana@example.com", null);
        assertEquals(View.GONE, create.findViewById(KR.get("id/solberen_soda_marketingemail_checkbox")).getVisibility());
        // The server rejects the second create of the same email with 5001, and the screen stays
        // open so it can be corrected.
        assertEquals(xlate("solberen.soda.accountcreate.error.duplicateuser"), text(create, "solberen_soda_accountcreate_error"));
        assertTrue(!create.isFinishing());
    }

    @Test
    public void tooYoungGoesToNativeAsOneAndLocksSignupOut() throws Exception {
        // accountAskBirthday shows the birth year spinner; the lockout keeps a too-young answer in
        // force for 3 days.
        server.setSolberenConfig("accountAskBirthday", true);
        server.setSolberenConfig("accountTooYoungLockoutDays", 3);
        init();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Five years before the current year gives an age of 5, under the server's minimum of 13,
        // so the server answers 5002.
        AccountActivity create = create(login("", ""), "kid@example.com", String.valueOf(thisYear - 5));
        String tooYoung = xlate("solberen.soda.accountcreate.error.tooyoung");
        assertEquals(tooYoung, text(create, "solberen_soda_accountcreate_error"));
        // A too-young refusal reaches native as error code 1.
        assertEquals(Arrays.asList("onSolberenAccountErrorBridge(1)"), ShadowSodaBridgeCallback.calls);

        // Locked out: an adult year is not even sent to the server.
        Spinner years = create.findViewById(KR.get("id/solberen_soda_accountcreate_birthdayspinner"));
        years.setSelection(1990 - 1899);
        click(create, "solberen_soda_accountcreate_button");
        Game.settle();
        assertEquals(tooYoung, text(create, "solberen_soda_accountcreate_error"));
        assertNull(SolberenSession.getSolberenAuthToken());

        // Position 0 clears the year; re-running init fetches the config with the lockout set to
        // 0, which lifts it.
        years.setSelection(0);
        server.setSolberenConfig("accountTooYoungLockoutDays", 0);
        SodaHelper.init(server.getUrl(), "player-1");
        Game.settle();
        click(create, "solberen_soda_accountcreate_button");
        // No settle is needed: a missing birthday is caught on the screen before any request.
        assertEquals(xlate("solberen.soda.accountcreate.error.missingbirthday"), text(create, "solberen_soda_accountcreate_error"));
        years.setSelection(1990 - 1899);
        click(create, "solberen_soda_accountcreate_button");
        Game.settle();
        // 1990 gives an age well over 13, so the account is created and a token stored.
        assertNotNull(SolberenSession.getSolberenAuthToken());
    }

    @Test
    public void cancelAndBackEndCanceledWithNativeZeroAndKeepTheEmail() throws Exception {
        init();
        SodaHelper.showSolberenAccountUI(1);
        AccountActivity screen = next(game);
        // The spaces around the email check below that the kept email is trimmed.
        type(screen, "solberen_soda_accountlogin_email", " ana@example.com ");
        click(screen, "solberen_soda_accountlogin_cancelbutton");
        assertTrue(screen.isFinishing());
        assertEquals(AccountActivity.ACTIVITY_CANCELED, shadowOf(screen).getResultCode());
        // Cancelling reaches native as error code 0.
        assertEquals(Arrays.asList("onSolberenAccountErrorBridge(0)"), ShadowSodaBridgeCallback.calls);

        SodaHelper.showSolberenAccountUI(1);
        AccountActivity back = next(game);
        // The reopened login screen shows the email typed before the cancel, without the spaces.
        assertEquals("ana@example.com", text(back, "solberen_soda_accountlogin_email"));
        back.onBackPressed();
        assertEquals(AccountActivity.ACTIVITY_CANCELED, shadowOf(back).getResultCode());
        // The back press adds a second native call, the same way the cancel button did.
        assertEquals(2, ShadowSodaBridgeCallback.calls.size());
    }

    @Test
    public void loggedInScreenShowsTheEmailAndCloses() throws Exception {
        init();
        create(login("", ""), "ana@example.com", null);
        SodaHelper.showSolberenAccountUI(1);
        AccountActivity screen = next(game);
        // With a token stored after create, the UI opens the logged-in screen showing the
        // account's email.
        assertEquals("ana@example.com", text(screen, "solberen_soda_accountloggedin_email"));
        click(screen, "solberen_soda_accountloggedin_closebutton");
        assertEquals(AccountActivity.ACTIVITY_FINISHED, shadowOf(screen).getResultCode());
    }

    @Test
    public void storedTokenIsCheckedOnTheRetryScreen() throws Exception {
        init();
        // With no stored token, solberenAccountLogin opens the login form, shown by its email
        // field being present.
        SodaHelper.solberenAccountLogin(1);
        AccountActivity noToken = next(game);
        assertNotNull(noToken.findViewById(KR.get("id/solberen_soda_accountlogin_email")));
        create(noToken, "ana@example.com", null);
        String token = SolberenSession.getSolberenAuthToken();
        ShadowSodaBridgeCallback.calls.clear();

        SodaHelper.solberenAccountLogin(1);
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        AccountActivity retry = controller.get();
        // With a token stored, the screen is started with it in the TOKEN extra and checks it with
        // the server.
        assertEquals(token, retry.getIntent().getStringExtra("TOKEN"));
        // The check runs in the background, so the test polls until native has been called.
        Game.await(() -> !ShadowSodaBridgeCallback.calls.isEmpty());
        assertEquals(Arrays.asList("onSolberenLogin(" + token + ")"), ShadowSodaBridgeCallback.calls);
        // A configuration change during the success display: the new screen shows success and finishes.
        retry = controller.recreate().get();
        assertEquals(View.VISIBLE, retry.findViewById(KR.get("id/solberen_soda_accountrelogin_success_layout")).getVisibility());
        assertTrue(!retry.isFinishing());
        // One second of main looper time is enough for the success display to end and the screen
        // to finish.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(retry.isFinishing());
        assertEquals(AccountActivity.ACTIVITY_FINISHED, shadowOf(retry).getResultCode());
    }

    @Test
    public void unknownTokenIsRetriedWithACount() throws Exception {
        init();
        // The server answers 1012 for a token it does not know.
        SolberenSession.setSolberenAuthToken("not-a-token");
        SodaHelper.solberenAccountLogin(1);
        AccountActivity retry = next(game);
        // The expected status line is the translation filled in with numAttempts 2, so matching it
        // shows that a second attempt ran.
        String second = Xlate.getTranslation("solberen.soda.accountrelogin.statusline2", game,
                java.util.Collections.singletonMap("numAttempts", "2"));
        Game.await(() -> second.equals(text(retry, "solberen_soda_accountrelogin_statusline2")));
        click(retry, "solberen_soda_accountrelogin_cancelbutton");
        assertEquals(AccountActivity.ACTIVITY_CANCELED, shadowOf(retry).getResultCode());
        // contains is used because other native calls may come before the cancel's error code 0.
        assertTrue(ShadowSodaBridgeCallback.calls.contains("onSolberenAccountErrorBridge(0)"));
    }
}
