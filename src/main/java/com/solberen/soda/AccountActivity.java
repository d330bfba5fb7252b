/*
 * Runs the account screens of an app: one activity class shows a log-in form, a create-account
 * form, a logged-in notice, or an account re-validation screen. onCreate picks the screen from
 * intent extras and the session's login state. Form buttons check the input, then doLogin or
 * doSignup call the WSKE web service; on success the token and email go into SolberenSession, the
 * session callback is told, and the activity finishes with ACTIVITY_FINISHED. Switching between
 * log-in and create-account stacks a second instance with startActivityForResult, and
 * onActivityResult passes its outcome down. The re-validation screen retries with growing waits
 * and keeps its attempt count across recreation.
 */
package com.solberen.soda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solberen.soda.SolberenSession.SolberenAccountView;
import com.solberen.soda.SodaCallback.AccountError;
import com.solberen.soda.wske.WSKE;
import com.solberen.soda.wske.WSKECallback;
import com.solberen.wske.model.SolberenAccountFindResponseResource;
import com.solberen.wske.model.SolberenAccountLoginResponseResource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AccountActivity extends Activity {

    /**
     * Intent extra key for a Screen value. When the key is absent, onCreate falls back on the
     * logged-in state or on FIRST_SCREEN_EXTRA_KEY.
     */
    public static final String SCREEN_EXTRA_KEY = "SCREEN";
    /**
     * Intent extra key for the SolberenAccountView the flow began on. It decides whether the
     * switch buttons stack a new instance or finish back to the one below, and when the back
     * button cancels the whole flow.
     */
    public static final String FIRST_SCREEN_EXTRA_KEY = "FIRST_SCREEN_EXTRA_KEY";

    static final String TAG = AccountActivity.class.getSimpleName();

    /**
     * Custom result codes for setResult. A stacked parent's onActivityResult reacts only to these
     * two, so any other result leaves the parent on screen.
     */
    public static int ACTIVITY_FINISHED = 2;
    public static int ACTIVITY_CANCELED = 3;

    public static final String SUCCESS = "Success";
    public static final String EMAIL_ADDRESS_KEY = "EMAIL_ADDRESS";
    public static final String MILLIS_2_SLEEP = "Millis_2_Sleep";

    /**
     * Bundle key under which onSaveInstanceState keeps numAttempts, so a recreated re-validation
     * screen resumes its count.
     */
    private static final String NUM_OF_ATTEMPTS = "Num_Of_Attempts";
    /**
     * Attempt counter for the re-validation screen. It starts at 1, grows by one per failed
     * request, and is set to -1 once the success layout is shown.
     */
    private int numAttempts;
    /**
     * Preferences key holding the epoch millis of the last too-young signup failure. doSignup's
     * error path writes it, and the create button reads it to enforce a lockout.
     */
    public static final String LAST_TOO_YOUNG_ERROR = Utility.PREFS_NAME + "_LAST_TOO_YOUNG_ERROR";

    public enum Screen {
        LOG_IN,
        CREATE_ACCOUNT,
        LOGGED_IN,
        VALIDATE_ACCOUNT_RETRY,
        ;
    }

    private static final Screen DEFAULT_SCREEN = Screen.CREATE_ACCOUNT;

    /**
     * Screen this instance shows. It is fixed in onCreate and read again by onBackPressed.
     */
    private Screen screen = DEFAULT_SCREEN;
    /**
     * Stays null when the intent does not carry FIRST_SCREEN_EXTRA_KEY. Every check compares it
     * only against LOG_IN, so null behaves like "not started on log-in".
     */
    SolberenAccountView firstScreen = null;

    /**
     * Delay in milliseconds, here 1000, between showing the re-validation success layout and
     * finishing.
     */
    private int VALIDATE_ACCOUNT_RETRY_SUCCESS = 1000;

    /** Runs the delayed finish after success; cleared at onDestroy so it never reaches a destroyed screen. */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SolberenSession.isClientFullscreen()) {
            // Set fullscreen mode:
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // getSerializable returns null for an absent key. So screen can turn null here even though
        // it starts at DEFAULT_SCREEN; the null branch below restores it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.screen = (Screen) extras.getSerializable(SCREEN_EXTRA_KEY);
            this.firstScreen = (SolberenAccountView) extras.getSerializable(FIRST_SCREEN_EXTRA_KEY);
        }

        // An existing login replaces any requested screen with the logged-in notice. The
        // re-validation screen is the only exception and still runs with a session present.
        if (SolberenSession.isSolberenAccountLoggedIn() && screen != Screen.VALIDATE_ACCOUNT_RETRY) {
            this.screen = Screen.LOGGED_IN;
        } else if (this.screen == null) {
            // With no screen requested, a flow begun on LOG_IN opens log-in; every other
            // firstScreen, null included, opens create-account.
            if (firstScreen == SolberenAccountView.LOG_IN)
                this.screen = Screen.LOG_IN;
            else
                this.screen = DEFAULT_SCREEN;
        }

        switch (this.screen) {
        case VALIDATE_ACCOUNT_RETRY :

            setContentView(KR.get("layout/solberen_soda_account_relogin_container"));
            // The token comes from the "TOKEN" extra. When it is missing, retrySolberenAccount
            // sends no request and the screen stays on its status text until the user cancels.
            Bundle bundle = getIntent().getExtras();
            String authToken = null;
            if (bundle != null) {
                authToken = bundle.getString("TOKEN");
            }
            // A fresh start counts the first request as attempt 1. A saved state replaces this
            // with the stored count, which may be -1.
            this.numAttempts = 1;

            if (savedInstanceState != null)
                this.numAttempts = savedInstanceState.getInt(NUM_OF_ATTEMPTS);
            // -1 means the success layout was already shown before the screen was recreated. So no
            // new request is sent; the success view is redrawn instead.
            if (this.numAttempts == -1) {
                showSuccessLayout();
                // The screen was recreated during the success display, so it finishes itself.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finishAccountActivity();
                    }
                }, VALIDATE_ACCOUNT_RETRY_SUCCESS);
            } else {
                // The success layout stays hidden while requests are pending. showSuccessLayout
                // reveals it and hides the retry layout and the cancel button.
                LinearLayout successLayout = (LinearLayout) findViewById(KR
                        .get("id/solberen_soda_accountrelogin_success_layout"));
                successLayout.setVisibility(View.GONE);
                TextView alertText = (TextView) findViewById(KR.get("id/solberen_soda_accountrelogin_alert"));
                alertText.setText(xlate("solberen.soda.accountrelogin.alert"));
                TextView status1Text = (TextView) findViewById(KR.get("id/solberen_soda_accountrelogin_statusline1"));
                Xlate.setTextAndContentDescription(status1Text, "solberen.soda.accountrelogin.statusline1", this
                        .getApplicationContext());

                // The second status line substitutes the current count into its translation
                // through the "numAttempts" key. onError updates the same line the same way after
                // each failure.
                TextView attemptsText = (TextView) findViewById(KR.get("id/solberen_soda_accountrelogin_statusline2"));
                Map<String, String> substitutionMap = new HashMap<String, String>();
                substitutionMap.put("numAttempts", String.valueOf(numAttempts));
                attemptsText.setText(Xlate.getTranslation("solberen.soda.accountrelogin.statusline2", this
                        .getApplicationContext(), substitutionMap));

                Button cancelButton = (Button) findViewById(KR.get("id/solberen_soda_accountrelogin_cancelbutton"));
                Xlate.setTextAndContentDescription(cancelButton, "solberen.soda.accountcreate.cancelbutton", this
                        .getApplicationContext());
                cancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAccountActivity();
                    }
                });
                // Sends the first request only. Later requests are chained from the callback's
                // onError.
                try {
                    retrySolberenAccount(authToken, attemptsText);
                } catch (SolberenException e) {
                    Log.e(TAG, "Cannot call retrySolberenAccount because " + e.getLocalizedMessage());
                }
            }

        break;

        case LOG_IN:

            Analytics.sendScreen("Login", this);

            setContentView(KR.get("layout/solberen_soda_container"));

            // Log-in, create-account and logged-in all share one container layout. Each inflates
            // only its own ViewStub, so the view ids looked up below exist only for the chosen
            // screen.
            ViewStub loginStub = (ViewStub) findViewById(KR.get("id/solberen_soda_account_login_stub"));
            loginStub.inflate();

            TextView emailLogin = (TextView) findViewById(KR.get("id/solberen_soda_accountlogin_email"));
            if (emailLogin != null) {
                // Prefills the address typed on an earlier screen, which cancel, switch and back
                // store through setUnAuthEmailAddr. The hint is shown only when nothing is stored.
                String unAuthEmailAddr = SolberenSession.getUnAuthEmailAddr();
                if (TextUtils.isEmpty(unAuthEmailAddr)) {
                    emailLogin.setHint(Html.fromHtml("<small>"
                            + Xlate.getTranslation("solberen.soda.accountlogin.email", this.getApplicationContext())
                            + "</small>"));
                } else
                    emailLogin.setText(unAuthEmailAddr);
                sendAnalyticsEventOnFocus(emailLogin, "Solberen Login", "Email Focus");
            }

            TextView passwordTV = (TextView) findViewById(KR.get("id/solberen_soda_accountlogin_password"));
            passwordTV.setHint(Html.fromHtml("<small>"
                    + Xlate.getTranslation("solberen.soda.accountlogin.password", this.getApplicationContext())
                    + "</small>"));
            if (passwordTV != null) {
                sendAnalyticsEventOnFocus(passwordTV, "Solberen Login", "Password Focus");
            }

            // The forgot-password text becomes an HTML anchor built from two translations.
            // LinkMovementMethod makes the link open, and the click listener only records an
            // analytics event.
            TextView tv = (TextView) findViewById(KR.get("id/solberen_soda_accountlogin_forgotpassword"));
            if (tv != null) {
                String link = "<a href=" + Xlate.getTranslation("solberen.soda.accountlogin.forgotpassword.url", this) + ">"
                        + Xlate.getTranslation("solberen.soda.accountlogin.forgotpassword.text", this) + "</a>";
                tv.setText(Utility.stripUnderlines(link));

                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setLinksClickable(true);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.sendEvent("Solberen Login", "Forgot Password", null, v.getContext());
                    }
                });
            }

            Button loginButton = (Button) findViewById(KR.get("id/solberen_soda_accountlogin_button"));
            Xlate.setTextAndContentDescription(loginButton,
                    "solberen.soda.accountlogin.button",
                    this.getApplicationContext());

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fields are read when the button is clicked, not when the screen is set
                    // up, so the current text is sent.
                    final EditText emailTxt = (EditText) findViewById(KR.get("id/solberen_soda_accountlogin_email"));
                    String email = emailTxt.getText().toString();
                    final EditText passwordTxt = (EditText) findViewById(KR.get("id/solberen_soda_accountlogin_password"));
                    String password = passwordTxt.getText().toString();

                    // The "logging in" text appears first. validateFields overwrites it when the
                    // input is invalid; otherwise it stays until doLogin's callback sets an error
                    // or the screen finishes.
                    final TextView errTv = (TextView) findViewById(KR.get("id/solberen_soda_accountlogin_error"));
                    errTv.setText(Xlate.getTranslation("solberen.soda.accountlogin.loggingin", AccountActivity.this
                            .getApplicationContext()));

                    if (validateFields(email, password, errTv)) {
                        Analytics.sendEvent("Solberen Login", "Log In", null, v.getContext());
                        doLogin(email, password);
                    }
                }
            });

            Button loginCancelButton = (Button) findViewById(KR.get("id/solberen_soda_accountlogin_cancelbutton"));
            Xlate.setTextAndContentDescription(loginCancelButton,
                    "solberen.soda.accountlogin.cancelbutton",
                    AccountActivity.this);
            loginCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.sendEvent("Solberen Login", "Cancel", null, v.getContext());
                    // Stores the trimmed address before cancelling, so the next account screen can
                    // prefill it.
                    SolberenSession
                            .setUnAuthEmailAddr(((EditText) findViewById(KR.get("id/solberen_soda_accountlogin_email")))
                                    .getText().toString().trim());
                    AccountActivity.this.cancelAccountActivity();

                }
            });

            Button loginCreateAccountButton = (Button) findViewById(KR.get("id/solberen_soda_accountlogin_createaccountbutton"));
            Xlate.setTextAndContentDescription(loginCreateAccountButton,
                    "solberen.soda.accountlogin.createaccountbutton",
                    AccountActivity.this);
            loginCreateAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.sendEvent("Solberen Login", "Create Account", null, v.getContext());

                    // When the flow began on log-in, create-account is stacked with request code 1
                    // and carries firstScreen, so its have-account button finishes back here.
                    // Otherwise this log-in screen was itself stacked above create-account, and
                    // finishing returns to it.
                    if (firstScreen == SolberenAccountView.LOG_IN) {
                        Intent intent = new Intent( //
                                AccountActivity.this.getApplicationContext(),
                                AccountActivity.class);
                        intent.putExtra(FIRST_SCREEN_EXTRA_KEY, firstScreen);
                        intent.putExtra(SCREEN_EXTRA_KEY, Screen.CREATE_ACCOUNT);
                        SolberenSession
                                .setUnAuthEmailAddr(((EditText) findViewById(KR.get("id/solberen_soda_accountlogin_email")))
                                        .getText().toString().trim());
                        AccountActivity.this.startActivityForResult(intent, 1);
                    } else {
                        AccountActivity.this.finish();
                    }
                }
            });

            break;

        case CREATE_ACCOUNT:

            Analytics.sendScreen("CreateAccount", this);

            setContentView(KR.get("layout/solberen_soda_container"));
            ViewStub createAccountStub = (ViewStub) findViewById(KR.get("id/solberen_soda_account_create_stub"));
            createAccountStub.inflate();
            // Keeps the soft keyboard hidden when the create form opens, even though it has text
            // fields.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            TextView emailCreateAccount = (TextView) findViewById(KR.get("id/solberen_soda_accountcreate_email"));
            if (emailCreateAccount != null) {
                String unAuthEmailAddr = SolberenSession.getUnAuthEmailAddr();
                if (TextUtils.isEmpty(unAuthEmailAddr)) {
                    emailCreateAccount.setHint(Html.fromHtml("<small>"
                            + Xlate.getTranslation("solberen.soda.accountlogin.email", this.getApplicationContext())
                            + "</small>"));
                } else
                    emailCreateAccount.setText(unAuthEmailAddr);
                sendAnalyticsEventOnFocus(emailCreateAccount, "Create Account", "Email Focus");
            }

            TextView passwordTextView = (TextView) findViewById(KR.get("id/solberen_soda_accountcreate_password"));
            passwordTextView.setHint(Html.fromHtml("<small>"
                    + Xlate.getTranslation("solberen.soda.accountlogin.password", this.getApplicationContext())
                    + "</small>"));
            if (passwordTextView != null) {
                sendAnalyticsEventOnFocus(passwordTextView, "Create Account", "Password Focus");
            }

            setupBirthdayChooser();

            Button createButton = (Button) findViewById(KR.get("id/solberen_soda_accountcreate_button"));
            Xlate.setTextAndContentDescription(createButton,
                    "solberen.soda.accountcreate.button",
                    this.getApplicationContext());

            createButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TextView errTv = (TextView) findViewById(KR.get("id/solberen_soda_accountcreate_error"));
                    errTv.setText(Xlate.getTranslation("solberen.soda.accountcreate.signingup", AccountActivity.this
                            .getApplicationContext()));

                    // A lockout of zero or fewer days turns the too-young check off.
                    long lockoutDays = FeatureConfig.getLong(FeatureConfig.SOLBEREN_ACCOUNT_TOO_YOUNG_LOCKOUT_DAYS);
                    if (lockoutDays > 0) {
                        try {
                            SharedPreferences generalSettings = SolberenSession.getClientActivity().getSharedPreferences(
                                    Utility.PREFS_NAME,
                                    Context.MODE_PRIVATE);
                            // With no stored failure the value is 0, so the lockout end lies far
                            // in the past and signup goes ahead. Example: a failure stored at time
                            // T with 3 lockout days blocks until T + 259,200,000 ms.
                            long lastTooYoungErr = generalSettings.getLong(LAST_TOO_YOUNG_ERROR, 0);
                            Log.d(TAG, "read LAST_TOO_YOUNG_ERROR = " + new Date(lastTooYoungErr));
                            long lockOutEnds = lastTooYoungErr + TimeUnit.DAYS.toMillis(lockoutDays);
                            long now = System.currentTimeMillis();
                            if (lockOutEnds > now) {
                                // The lockout applies only while birthday collection is enabled;
                                // otherwise the click goes on to signup as usual. It shows the
                                // same message as server error 5002.
                                if (FeatureConfig.isEnabled(FeatureConfig.Feature.BIRTHDAY_COLLECTION)) {
                                    errTv.setText(getAccountErrorMessage(5002, Screen.CREATE_ACCOUNT));
                                    return;
                                }
                            }
                        } catch (SolberenException e) {
                            Log.e(TAG, "Could not read LAST_TOO_YOUNG_ERROR date because " + e);
                        }
                    }

                    String email = ((EditText) findViewById(KR.get("id/solberen_soda_accountcreate_email")))
                            .getText().toString();
                    String password = ((EditText) findViewById(KR.get("id/solberen_soda_accountcreate_password")))
                            .getText().toString();
                    // "none" is sent when the checkbox is hidden, whatever its checked state, and
                    // "in" or "out" when it is visible. doSignup maps these to the analytics
                    // labels.
                    String emailOpt = "none";
                    CheckBox cb = (CheckBox) findViewById(KR.get("id/solberen_soda_marketingemail_checkbox"));
                    if (cb.getVisibility() == View.VISIBLE) {
                        if (cb.isChecked()) {
                            emailOpt = "in";
                        } else {
                            emailOpt = "out";
                        }
                    }

                    // Stays null when the birthday layout is missing or hidden, and is then passed
                    // to doSignup as null.
                    String birthday = null;

                    LinearLayout birthdayLayout = (LinearLayout) findViewById(KR.get("id/solberen_soda_accountcreate_birthdaylayout"));
                    if (birthdayLayout != null && birthdayLayout.getVisibility() == View.VISIBLE) {
                        TextView bdayText = (TextView) findViewById(KR.get("id/solberen_soda_accountcreate_birthday"));
                        bdayText.setText(xlate("solberen.soda.accountcreate.birthday"));
                        Spinner yearSpinner = (Spinner) findViewById(KR.get("id/solberen_soda_accountcreate_birthdayspinner"));
                        // Position 0 holds the heading entry and -1 means nothing is selected;
                        // both count as a missing birthday. Any other position yields the year
                        // text, such as "1900" at position 1.
                        if (yearSpinner.getSelectedItemPosition() == 0 || yearSpinner.getSelectedItemPosition() == -1) {
                            errTv.setText(xlate("solberen.soda.accountcreate.error.missingbirthday"));
                            return;
                        } else {
                            Object selected = yearSpinner.getSelectedItem();
                            if (selected != null) {
                                birthday = selected.toString();
                            }
                        }
                    }

                    // The email and password checks run only after the lockout and birthday checks
                    // have passed. So a missing birthday is reported before a missing email.
                    if (validateFields(email,
                            password,
                            errTv)) {
                        Analytics.sendEvent("Create Account", "Create Account", null, v.getContext());
                        doSignup(email, password, emailOpt, birthday);
                    }
                }
            });

            Button createAccountCancelButton = (Button) findViewById(KR.get("id/solberen_soda_accountcreate_cancelbutton"));
            Xlate.setTextAndContentDescription(createAccountCancelButton,
                    "solberen.soda.accountcreate.cancelbutton",
                    AccountActivity.this);
            createAccountCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.sendEvent("Create Account", "Cancel", null, v.getContext());
                    SolberenSession
                            .setUnAuthEmailAddr(((EditText) findViewById(
                                    KR.get("id/solberen_soda_accountcreate_email")))
                                    .getText().toString().trim());
                    AccountActivity.this.cancelAccountActivity();
                }
            });

            Button createAccountLoginButton = (Button) findViewById(KR.get("id/solberen_soda_accountcreate_haveaccountbutton"));
            Xlate.setTextAndContentDescription(createAccountLoginButton,
                    "solberen.soda.accountcreate.haveaccountbutton",
                    AccountActivity.this);
            createAccountLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.sendEvent("Create Account", "Already Have Account", null, v.getContext());

                    // Mirrors the log-in screen. A flow begun on log-in has that screen below this
                    // one, so finishing returns to it; otherwise a log-in instance is stacked with
                    // request code 1 and no firstScreen.
                    if (firstScreen == SolberenAccountView.LOG_IN) {
                        AccountActivity.this.finish();
                    } else {
                        Intent intent = new Intent( //
                                AccountActivity.this.getApplicationContext(),
                                AccountActivity.class);
                        intent.putExtra(SCREEN_EXTRA_KEY, Screen.LOG_IN);
                        SolberenSession
                                .setUnAuthEmailAddr(((EditText) findViewById(
                                        KR.get("id/solberen_soda_accountcreate_email")))
                                        .getText().toString().trim());
                        AccountActivity.this.startActivityForResult(intent, 1);
                    }
                }
            });

            CheckBox cb = (CheckBox) findViewById(KR.get("id/solberen_soda_marketingemail_checkbox"));
            // The extra padding is set only on API level 17 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cb.setPadding(3, 3, 3, 3);
            }
            Xlate.setTextAndContentDescription(cb, "solberen.soda.accountcreate.marketingemail.checkbox",
                    AccountActivity.this);
            // The opt-in rule sets both visibility and default state. NEEDNOTASK hides the box but
            // checks it; the create click still sends "none" for it because only visibility is
            // checked there.
            switch (FeatureConfig.getEmailOptInRule()) {
            case NEEDNOTASK:
                cb.setVisibility(View.GONE);
                cb.setChecked(true);
                break;
            case CHECKED:
                cb.setVisibility(View.VISIBLE);
                cb.setChecked(true);
                break;
            default:
                cb.setVisibility(View.VISIBLE);
                cb.setChecked(false);
                break;
            }
            // Optional terms text. The movement method makes its links open, and the click
            // listener only records analytics.
            TextView authTerms = (TextView) findViewById(KR.get("id/solberen_soda_redeem_authterms"));
            if (authTerms != null) {
                Xlate.setTextAndContentDescription(authTerms,
                        "solberen.soda.redeem.authterms",
                        AccountActivity.this);
                authTerms.setMovementMethod(LinkMovementMethod.getInstance());
                authTerms.setLinksClickable(true);
                authTerms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.sendEvent("Solberen Login", "Terms of Service", null, v.getContext());
                    }
                });
            }
            break;

        case LOGGED_IN:

            setContentView(KR.get("layout/solberen_soda_container"));

            ViewStub loggedinStub = (ViewStub) findViewById(KR.get("id/solberen_soda_account_loggedin_stub"));
            loggedinStub.inflate();

            TextView tv1 = (TextView) findViewById(KR.get("id/solberen_soda_accountloggedin_text"));
            Xlate.setTextAndContentDescription(tv1,
                    "solberen.soda.accountloggedin.text",
                    this.getApplicationContext());

            TextView tv2 = (TextView) findViewById(KR.get("id/solberen_soda_accountloggedin_email"));

            String email = SolberenSession.getEmailAddr();

            // Shows "..." when the session has no address, whether null or empty.
            if (email == null || email.isEmpty()) {
                tv2.setText("...");
            } else {
                tv2.setText(email);
            }

            ImageButton closeButton = (ImageButton) findViewById(KR.get("id/solberen_soda_accountloggedin_closebutton"));
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing the logged-in notice reports ACTIVITY_FINISHED, not a cancel.
                    AccountActivity.this.finishAccountActivity();
                }
            });
            break;
        }
    }

    /**
     * Hides the birthday layout when collection is disabled. Otherwise it fills the spinner with a
     * heading and then the years 1900 through the current year; for current year Y that is Y -
     * 1898 entries, and position p > 0 is year 1899 + p.
     */
    private void setupBirthdayChooser() {
        if (!FeatureConfig.isEnabled(FeatureConfig.Feature.BIRTHDAY_COLLECTION)) {
            LinearLayout birthdayLayout = (LinearLayout) findViewById(KR.get("id/solberen_soda_accountcreate_birthdaylayout"));
            if (birthdayLayout != null) {
                birthdayLayout.setVisibility(View.GONE);
            }
        } else {
            List<String> years = new ArrayList<String>();
            years.add(xlate("solberen.soda.accountcreate.birthday.heading"));
            int thisYear = Calendar.getInstance().get(Calendar.YEAR);
            for (int i = 1900; i <= thisYear; i++) {
                years.add(Integer.toString(i));
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, years);

            Spinner spinYear = (Spinner) findViewById(KR.get("id/solberen_soda_accountcreate_birthdayspinner"));
            spinYear.setAdapter(adapter);
        }
    }

    /**
     * Maps a WSKE error code to an AccountError for the session callback. Codes not listed, 5001
     * among them, become AUTH_TOKEN_NOT_VALIDATED. In this class only TOO_YOUNG leads to a
     * callback.
     */
    static AccountError wskeErrorToAccountError(int wskeError) {
        AccountError e;

        switch (wskeError) {
        case 1012:
            e = AccountError.INVALID_AUTH_TOKEN;
            break;
        case 5002:
            e = AccountError.TOO_YOUNG;
            break;
        case 5010:
            e = AccountError.PLAYER_ALREADY_ADOPTED;
            break;
        case 5011:
            e = AccountError.KADOPTING_EXTRA_PLAYER;
            break;
        default:
            e = AccountError.AUTH_TOKEN_NOT_VALIDATED;
            break;
        }
        return e;
    }

    /**
     * Maps a WSKE error code to a translation key that is used both for the on-screen message and
     * as the analytics label. The screen changes the result only for 5006 and unknown codes; for
     * example, 5006 gives badcredentials on LOG_IN and invalidpassword on CREATE_ACCOUNT.
     */
    private String getAccountErrorXlateKey(int wskeError, Screen screen) {
        String s;

        switch (wskeError) {
        case 5001:
        case 5005:
            s = "solberen.soda.accountcreate.error.duplicateuser";
            break;
        case 5003:
            s = "solberen.soda.accountlogin.error.badcredentials";
            break;
        case 5002:
            s = "solberen.soda.accountcreate.error.tooyoung";
            break;
        case 5006:
            s = screen == Screen.LOG_IN ? "solberen.soda.accountlogin.error.badcredentials"
                    : "solberen.soda.accountcreate.error.invalidpassword";
            break;
        case 5007:
            s = "solberen.soda.accountcreate.error.invalidemail";
            break;
        case 5010:
            s = "solberen.soda.accountcreate.error.playeralreadyadopted";
            break;
        case 5011:
            s = "solberen.soda.accountcreate.error.kaadoptingextraplayer";
            break;
        default:
            s = screen == Screen.LOG_IN ? "solberen.soda.accountlogin.error.unknown"
                    : "solberen.soda.accountcreate.error.unknown";
            break;
        }
        return s;
    }

    /**
     * Checks in a fixed order: empty email, then email format, then empty password. Only the first
     * failure's message is shown. It returns true only when all three pass, leaving err untouched
     * in that case.
     */
    private Boolean validateFields(String email,
            String password,
            TextView err) {

        if (TextUtils.isEmpty(email)) {
            err.setText(Xlate.getTranslation("solberen.soda.accountlogin.error.missingemail", getApplicationContext()));
            return false;
        }
        if (!Utility.isValidEmail(email)) {
            err.setText(Xlate.getTranslation("solberen.soda.accountcreate.error.invalidemail", getApplicationContext()));
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            err.setText(Xlate.getTranslation("solberen.soda.accountlogin.error.missingpassword", getApplicationContext()));
            return false;
        }

        return true;
    }

    /**
     * Turns a WSKE error code straight into the translated message for the given screen.
     */
    private String getAccountErrorMessage(int wskeError, Screen screen) {
        return Xlate.getTranslation(getAccountErrorXlateKey(wskeError, screen), getApplicationContext());
    }

    /**
     * Clears any stored token and records the email before the request, so the session reflects
     * the attempt in progress. If a session getter throws, it logs the error and returns without
     * sending anything.
     */
    private void doLogin(final String email, String password) {
        Log.d(TAG, "doLogin(" + email + ", \"***\")");

        Settings settings;
        String playerId;
        try {
            settings = SolberenSession.getSettings();
            playerId = SolberenSession.getPlayerId();
            SolberenSession.setSolberenAuthToken(null);
            SolberenSession.setEmailAddr(email);
        } catch (SolberenException e) {
            Log.e(TAG, "Cannot attempt Solberen Account login because " + e.getLocalizedMessage());
            return;
        }

        WSKE.solberenAccountLogin(
                this,
                settings,
                email,
                password,
                playerId,
                new WSKECallback<SolberenAccountLoginResponseResource>() {
                    // Token and email are stored, and the unauthenticated address cleared, before
                    // onSolberenLogin runs, so the callback sees a logged-in session. The activity
                    // finishes even when one of these session calls throws.
                    public void onSuccess( //
                            SolberenAccountLoginResponseResource result) {
                        Log.d(TAG, "doLogin onSuccess(): " + result.toString());

                        Analytics.sendEvent("Solberen Login", "Login Success", null, getApplicationContext());
                        Analytics.sendScreen("LoginSuccess", getApplicationContext());

                        try {
                            String token = result.getAuthToken();

                            SolberenSession.setSolberenAuthToken(token);
                            SolberenSession.setEmailAddr(result.getEmail());
                            SolberenSession.setUnAuthEmailAddr(null);
                            SolberenSession.getCallback().onSolberenLogin(token);
                        } catch (SolberenException e) {
                            Log.e(TAG, "doLogin onSuccess(): " + e.getLocalizedMessage());
                        }
                        finishAccountActivity();
                    }

                    // Shows the mapped message and clears the email recorded before the request.
                    // Only a TOO_YOUNG error reaches the session callback; other errors leave the
                    // form open for another try.
                    public void onError(String errorMessage, Throwable error, int errorCode) {
                        Log.d(
                                TAG,
                                "doLogin error: " + errorCode + " == " + errorMessage + " because "
                                        + error.getLocalizedMessage());

                        final TextView errTv = (TextView) findViewById(KR.get("id/solberen_soda_accountlogin_error"));
                        errTv.setText(getAccountErrorMessage(errorCode, Screen.LOG_IN));
                        Analytics.sendEvent("Solberen Login", "Login Fail", getAccountErrorXlateKey(errorCode, Screen.LOG_IN),getApplicationContext());

                        SolberenSession.setEmailAddr(null);

                        AccountError acctErr = wskeErrorToAccountError(errorCode);

                        if (acctErr == AccountError.TOO_YOUNG)
                            try {
                                SolberenSession.getCallback().onSolberenAccountError(acctErr);
                            } catch (SolberenException e) {
                                Log.e(TAG, "doLogin onError(): " + e.getLocalizedMessage());
                            }

                    }
                }
                );

    }

    /**
     * Same prelude as doLogin: token cleared and email recorded first, with an early return if a
     * session getter throws. emailOpt and birthday are passed through unchanged.
     */
    private void doSignup(final String email, String password, final String emailOpt, String birthday) {
        Log.d(TAG, "doSignup(" + email + ", \"***\", " + emailOpt + "\", " + birthday + ")");

        Settings settings;
        String playerId;
        try {
            settings = SolberenSession.getSettings();
            playerId = SolberenSession.getPlayerId();
            SolberenSession.setSolberenAuthToken(null);
            SolberenSession.setEmailAddr(email);
        } catch (SolberenException e) {
            Log.e(TAG, "Cannot attempt Solberen Account signup because " + e.getLocalizedMessage());
            return;
        }

        WSKE.solberenAccountCreate(
                this,
                settings,
                email,
                password,
                emailOpt,
                birthday,
                playerId,
                new WSKECallback<SolberenAccountLoginResponseResource>() {
                    public void onSuccess( //
                            SolberenAccountLoginResponseResource result) {
                        Log.d(TAG, "doSignup onSuccess(): " + result.toString());

                        // "none" leaves the analytics label null, so the event carries no opt-in
                        // value.
                        String optInInfo = null;
                        if ("in".equals(emailOpt)) {
                            optInInfo = "OptIn";
                        }
                        if ("out".equals(emailOpt)) {
                            optInInfo = "OptOut";
                        }
                        Analytics.sendEvent("Create Account",
                                "Account Creation Success",
                                optInInfo,
                                getApplicationContext());

                        Analytics.sendScreen("CreateSuccess", getApplicationContext());

                        try {
                            SolberenSession.setSolberenAuthToken(result.getAuthToken());
                            SolberenSession.setEmailAddr(result.getEmail());
                            SolberenSession.setUnAuthEmailAddr(null);
                            SolberenSession.getCallback().onSolberenLogin(result.getAuthToken());
                        } catch (SolberenException e) {
                            Log.e(TAG, "doSignup onSuccess(): " + e.getLocalizedMessage());
                        }
                        finishAccountActivity();
                    }

                    public void onError(String errorMessage, Throwable error, int errorCode) {
                        Log.d(
                                TAG,
                                "doSignup error: " + errorCode + " == " + errorMessage + " because "
                                        + error.getLocalizedMessage());

                        final TextView errTv = (TextView) findViewById(KR.get("id/solberen_soda_accountcreate_error"));
                        errTv.setText(getAccountErrorMessage(errorCode, Screen.CREATE_ACCOUNT));

                        SolberenSession.setEmailAddr(null);
                        AccountError acctErr = wskeErrorToAccountError(errorCode);

                        Analytics.sendEvent(
                                "Create Account",
                                "Account Creation Fail",
                                getAccountErrorXlateKey(errorCode, Screen.CREATE_ACCOUNT),
                                getApplicationContext());

                        // A too-young failure stores the current time under LAST_TOO_YOUNG_ERROR
                        // with commit, a synchronous write, so the next create click sees the
                        // lockout. Then the session callback is told.
                        if (acctErr == AccountError.TOO_YOUNG) {
                            try {
                                SharedPreferences generalSettings = SolberenSession.getClientActivity()
                                        .getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE);
                                Editor generalEditor = generalSettings.edit();
                                long now = System.currentTimeMillis();
                                generalEditor.putLong(LAST_TOO_YOUNG_ERROR, now);
                                generalEditor.commit();
                                Log.d(TAG, "stored LAST_TOO_YOUNG_ERROR = " + now);
                            } catch (SolberenException e) {
                                Log.e(TAG, "Could not store LAST_TOO_YOUNG_ERROR date because " + e);
                            }
                            try {
                                SolberenSession.getCallback().onSolberenAccountError(acctErr);
                            } catch (SolberenException e) {
                                Log.e(TAG, "doSignup onError(): " + e.getLocalizedMessage());
                            }
                        }

                    }
                }
                );
    }

    /**
     * Sends one account lookup with the given token. A null token sends nothing. The wait value
     * comes from the current count: attempt 1 gives 1000 ms, 2 gives 2000, 3 gives 4000, and
     * attempt 7 or later is capped at 60000.
     */
    private void retrySolberenAccount(final String token, final TextView attemptsText) throws SolberenException {
        if (token != null) {

            final long millis2Sleep = getMillis2Sleep(this.numAttempts);

            final Settings settings = SolberenSession.getSettings();

            // The context passed is the client activity rather than this one.
            WSKE.solberenAccountGetMe(
                    SolberenSession.getClientActivity(),
                    settings,
                    token,
                    millis2Sleep,
                    new WSKECallback<SolberenAccountFindResponseResource>() {

                        public void onSuccess(SolberenAccountFindResponseResource result) {

                            // Switching to the success layout also sets numAttempts to -1. So if
                            // the screen is recreated before the delayed finish, onCreate's -1
                            // branch finishes it instead.
                            showSuccessLayout();

                            Log.d(TAG, "solberenAccountGetMe onSuccess(): " + result.toString());

                            SolberenSession.setEmailAddr(result.getEmail());
                            // The handler runs the finish on the main looper after the delay,
                            // unless this screen is destroyed first.
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    finishAccountActivity();
                                }
                            }, VALIDATE_ACCOUNT_RETRY_SUCCESS);

                            try {
                                SolberenSession.getCallback().onSolberenLogin(token);
                            } catch (SolberenException e) {
                                Log.e(TAG, "retrySolberenAccount() solberenAccountGetMe() onSuccess() cannot onSolberenLogin() because"
                                        + e.getLocalizedMessage());
                            }
                        }

                        // A failed lookup chains the next one from here. It stops when the
                        // activity is finishing or the count exceeds 30; otherwise the count goes
                        // up before the status text and the next request use it.
                        public void onError(String errorMessage, Throwable error, int errorCode) {
                            Log.d(TAG, "Failed attempts so far: " + AccountActivity.this.numAttempts);
                            if (AccountActivity.this.isFinishing()) {
                                Log.d(TAG, "giving up because parentAccountActivity.isFinishing()");
                            } else {
                                // Trace: a failure at count 30 passes this check and raises the
                                // count to 31 for one more request, whose failure then stops here.
                                // That makes 31 requests in all.
                                if (AccountActivity.this.numAttempts > 30) {
                                    Log.d(TAG, "giving up because numAttempts == " + AccountActivity.this.numAttempts);
                                } else {
                                    Map<String, String> substitutionMap = new HashMap<String, String>();
                                    substitutionMap.put("numAttempts", String.valueOf(++AccountActivity.this.numAttempts));
                                    attemptsText.setText(Xlate.getTranslation("solberen.soda.accountrelogin.statusline2",
                                            AccountActivity.this
                                                    .getApplicationContext(), substitutionMap));
                                    try {
                                        retrySolberenAccount(token, attemptsText);
                                    } catch (SolberenException e) {
                                        Log.e(TAG, "retrySolberenAccount onError because " + e.getLocalizedMessage());
                                    }
                                }

                            }
                        }
                    }
                    );
        }
    }

    /**
     * Replaces the retry view with the success view and hides the cancel button, so a finished
     * validation cannot be cancelled.
     */
    private void showSuccessLayout() {
        LinearLayout retryLayout = (LinearLayout) findViewById(KR.get("id/solberen_soda_accountrelogin_retry_layout"));
        LinearLayout successLayout = (LinearLayout) findViewById(KR.get("id/solberen_soda_accountrelogin_success_layout"));
        Button cancelButton = (Button) findViewById(KR.get("id/solberen_soda_accountrelogin_cancelbutton"));

        retryLayout.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        successLayout.setVisibility(View.VISIBLE);

        TextView successText = (TextView) findViewById(KR.get("id/solberen_soda_accountrelogin_success"));
        successText.setText(xlate("solberen.soda.accountrelogin.success"));

        // -1 is the success marker that onSaveInstanceState stores and onCreate checks.
        // getMillis2Sleep also maps it to 0.
        this.numAttempts = -1;
    }

    private void finishAccountActivity() {
        // The result must be set before finish so the caller receives ACTIVITY_FINISHED. No data
        // intent is attached.
        setResult(ACTIVITY_FINISHED, null);
        finish();
    }

    /**
     * Reports ACTIVITY_CANCELED to the caller and tells the session callback about CANCELED. The
     * callback runs after finish is requested, while this instance still exists.
     */
    private void cancelAccountActivity() {
        setResult(ACTIVITY_CANCELED, null);
        finish();
        try {
            SolberenSession.getCallback().onSolberenAccountError(SodaCallback.AccountError.CANCELED);
        } catch (SolberenException e) {
            Log.e(TAG, "cannot onSolberenAccountError(CANCELED): " + e.getLocalizedMessage());
        }
    }
    
    // Back button: cancels the account flow on its first screen and keeps the typed email:
    @Override
    public void onBackPressed() {
        // Back cancels the whole flow only on the screen where the flow started: create-account
        // with no log-in start, re-validation, or log-in when the flow began there. A screen
        // stacked by the switch buttons just returns to the one below.
        if ((this.screen == DEFAULT_SCREEN && firstScreen != SolberenAccountView.LOG_IN)
                || this.screen == Screen.VALIDATE_ACCOUNT_RETRY
                    || (this.screen == Screen.LOG_IN && firstScreen == SolberenAccountView.LOG_IN))
        {
            cancelAccountActivity();
            
        }
        // Whichever form is showing, its trimmed email is stored so the screen below or the next
        // flow can prefill it.
        if (this.screen == Screen.CREATE_ACCOUNT) {
            SolberenSession.setUnAuthEmailAddr(((EditText) findViewById(KR.get("id/solberen_soda_accountcreate_email")))
                    .getText().toString().trim());
        } else if (this.screen == Screen.LOG_IN) {
            SolberenSession.setUnAuthEmailAddr(((EditText) findViewById(KR.get("id/solberen_soda_accountlogin_email")))
                    .getText().toString().trim());
        }
        // Called last: it finishes the screen, and a result set after that is lost.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked. A cancel in the stacked screen closes this one too, and
        // a finish is passed further down. The default result from a plain back press matches
        // neither code, so this screen stays.
        if (resultCode == ACTIVITY_CANCELED) {
            this.finish();
        } else if (resultCode == ACTIVITY_FINISHED) {
            this.setResult(ACTIVITY_FINISHED, null);
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes every pending delayed finish, so no posted Runnable runs after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the count so a recreated re-validation screen resumes at the same attempt, or at
        // -1 after success.
        outState.putInt(NUM_OF_ATTEMPTS, this.numAttempts);
    }

    /**
     * Doubles the wait per attempt from 1 second, capped at 60 seconds; -1 gives 0. Example: 4
     * gives 2^3 = 8, so 8000 ms, and 7 gives 2^6 = 64, capped to 60000 ms. A count of 0 gives 2^-1
     * = 0.5, which the cast makes 0.
     */
    private long getMillis2Sleep(int failedAttempts) {
        return failedAttempts == -1 ? 0 : Math.min((long) Math.pow(2, failedAttempts - 1), 60) * 1000;
    }

    /**
     * Records an analytics event each time the view gains focus; losing focus sends nothing. This
     * replaces any focus listener the view already had.
     */
    private void sendAnalyticsEventOnFocus(TextView textView,
            final String category,
            final String action) {
        textView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Analytics.sendEvent(category, action, null, v.getContext());
                }
            }
        });
    }

    /**
     * Shorthand that translates a key with the application context.
     */
    private String xlate(String xlateKey) {
        return Xlate.getTranslation(xlateKey, getApplicationContext());
    }

}
