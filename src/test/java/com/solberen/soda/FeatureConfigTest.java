/*
 * Checks how FeatureConfig stores the client and player settings the server sends, and how it
 * reads them back. Each test starts a new server and game. init runs SodaHelper.init against a URL
 * and settles before FeatureConfig is read. stored() reads the persisted feature preferences, so
 * the test can show that a failed fetch leaves them as they were.
 */
package com.solberen.soda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarovex.Game;
import com.solberen.soda.FeatureConfig.EmailOptInRule;
import com.solberen.soda.FeatureConfig.Feature;
import com.solberen.soda.wske.WSKE;
import com.solberen.soda.wske.WSKECallback;
import com.solberen.server.SolberenServer;
import com.solberen.wske.model.SolberenAccountLoginResponseResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeatureConfigTest {

    private SolberenServer server;

    @Before
    public void startGame() throws Exception {
        server = SolberenServer.start();
        Game.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void init(String url) throws SolberenException {
        SodaHelper.init(url, "player-1");
        // FeatureConfig is only read after settle, once the config requests started by init have
        // been answered.
        Game.settle();
    }

    private static Map<String, ?> stored() throws SolberenException {
        SharedPreferences prefs = SolberenSession.getClientActivity()
                .getSharedPreferences(Utility.PREFS_NAME + "Features", Context.MODE_PRIVATE);
        // Copying the map makes a snapshot that later writes can't change, and Map.equals compares
        // it by content.
        return new HashMap<String, Object>(prefs.getAll());
    }

    @Test
    public void storesWhatTheServerSendsKeepsItOnNullAndOnErrors() throws Exception {
        server.setSolberenConfig("accountAskBirthday", true);
        server.setSolberenConfig("accountTooYoungLockoutDays", 3);
        server.setSodaConfig("httpRequestTimeout", 5000);
        server.setPlayerConfig("rewardsMenu", true);
        server.setPlayerConfig("loyaltyEventRetryInterval", 2000);
        init(server.getUrl());
        // Each server name maps to one setting: accountAskBirthday to BIRTHDAY_COLLECTION,
        // httpRequestTimeout to WSKE_TIMEOUT_MILLIS and rewardsMenu to REWARDS.
        assertTrue(FeatureConfig.isEnabled(Feature.BIRTHDAY_COLLECTION));
        assertEquals(3, FeatureConfig.getLong(FeatureConfig.SOLBEREN_ACCOUNT_TOO_YOUNG_LOCKOUT_DAYS));
        assertEquals(5000, FeatureConfig.getLong(FeatureConfig.WSKE_TIMEOUT_MILLIS));
        assertTrue(FeatureConfig.isEnabled(Feature.REWARDS));
        // MORE_GAMES was never sent, so it is off.
        assertFalse(FeatureConfig.isEnabled(Feature.MORE_GAMES));
        assertEquals(2000, FeatureConfig.getLong(FeatureConfig.LOYALTY_EVENT_RETRY_INTERVAL_MILLIS));
        // The retry timeout was never sent, so the default constant is returned.
        assertEquals(FeatureConfig.LOYALTY_EVENT_RETRY_TIMEOUT_MILLIS_DEFAULT,
                FeatureConfig.getLong(FeatureConfig.LOYALTY_EVENT_RETRY_TIMEOUT_MILLIS));

        // These settings now go out as JSON null; the asserts below expect the values stored
        // before to stay.
        server.setSolberenConfig("accountAskBirthday", null);
        server.setSodaConfig("httpRequestTimeout", null);
        server.setPlayerConfig("rewardsMenu", null);
        init(server.getUrl());
        assertTrue(FeatureConfig.isEnabled(Feature.BIRTHDAY_COLLECTION));
        assertEquals(5000, FeatureConfig.getLong(FeatureConfig.WSKE_TIMEOUT_MILLIS));
        assertTrue(FeatureConfig.isEnabled(Feature.REWARDS));

        Map<String, ?> before = stored();
        // A server started and stopped at once leaves a URL where nothing listens, so the fetch
        // fails and the stored preferences must not change.
        SolberenServer gone = SolberenServer.start();
        gone.stop();
        init(gone.getUrl());
        assertEquals(before, stored());
    }

    @Test
    public void marketingCollectionNeedsAKnownRuleAndNoOptYet() throws Exception {
        server.setPlayerConfig("marketingOptDefault", "CHECKED");
        init(server.getUrl());
        // A known rule with no opt choice yet ("none" from the server) turns collection on.
        assertTrue(FeatureConfig.isEnabled(Feature.MARKETING_EMAIL_COLLECTION));
        assertEquals(EmailOptInRule.CHECKED, FeatureConfig.getEmailOptInRule());

        WSKE.solberenAccountCreate(SolberenSession.getClientActivity(), SolberenSession.getSettings(),
                "ana@example.com", "secret", "in", null, "player-1",
                new WSKECallback<SolberenAccountLoginResponseResource>() {
                    public void onSuccess(SolberenAccountLoginResponseResource result) {
                    }

                    public void onError(String description, Throwable t, int errorCode) {
                        // Any create error becomes an AssertionError.
                        throw new AssertionError(description, t);
                    }
                });
        Game.settle();
        init(server.getUrl());
        // After the player has chosen, collection is off even though the rule is still CHECKED.
        assertFalse(FeatureConfig.isEnabled(Feature.MARKETING_EMAIL_COLLECTION));

        server.setPlayerConfig("marketingOptDefault", "SOMETIMES");
        init(server.getUrl());
        assertFalse(FeatureConfig.isEnabled(Feature.MARKETING_EMAIL_COLLECTION));
        // An unknown rule value is read back as UNCHECKED.
        assertEquals(EmailOptInRule.UNCHECKED, FeatureConfig.getEmailOptInRule());
    }
}
