/*
 * Handles install referrer broadcasts. The intent first goes to the analytics
 * CampaignTrackingReceiver. Intents whose extras cannot be read are then dropped. For the
 * INSTALL_REFERRER action, the referrer extra is URL-decoded, split into key=value pairs, and the
 * utm keys are stored in the app preferences.
 */
package com.elvaza.Stellio.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferralReceiver extends BroadcastReceiver {

    private static final String[] utmKeys = { "utm_source", "utm_medium",
            "utm_term", "utm_content", "utm_campaign" };

    public ReferralReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logError("onReceive REFERRAL RECEIVEr");

        CampaignTrackingReceiver campaignTrackingReceiver = new CampaignTrackingReceiver();
        campaignTrackingReceiver.onReceive(context, intent);
        // touching the extras fails on malformed intents; ignore those
        try {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                bundle.containsKey(null);
            }
        } catch (Exception e) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            String rawReferrer = intent.getStringExtra("referrer");
            if (rawReferrer == null || rawReferrer.length() == 0) {
                return;
            }

            String referrer;
            try {
                referrer = URLDecoder.decode(rawReferrer, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                return;
            }

            // Example: utm_source=abc&utm_medium=cpc gives two pairs. A token with no '=' or an
            // empty value, such as utm_term=, splits to one part and is skipped. Decoding happens
            // before the split, so an encoded & inside a value also splits there.
            String[] utmTokens = referrer.split("&");

            for (String utmToken : utmTokens) {
                String[] kv = utmToken.split("=");
                if (kv.length > 1)
                    params.put(kv[0], kv[1]);

            }
            saveReferralParams(context, params);
        }

    }

    /**
     * Writes only those of the five utm keys present in the map; absent keys leave earlier stored
     * values in place. commit writes synchronously.
     */
    public static void saveReferralParams(Context ctx,
                                                 Map<String, String> utmParams) {


        SharedPreferences.Editor settings = SettingsFragment.getPreferences(ctx).edit();

        // save the utm values
        for (String key : utmKeys) {
            String value = utmParams.get(key);
            if (value != null) {
                DebugLog.logError("referral param "+key+" = "+ value);
                settings.putString(key, value);
            }
        }

        settings.commit();
    }
}
