// Stand-in for the Play Store's purchase screen (a billing service, not rebuilt). It answers
// unpaid (RESPONSE_CODE 1, user cancelled) unless a test's own call has set it to pay; then it
// answers with a purchase of the product asked for, under a fresh token.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

public class PurchaseScreen {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private static boolean paying;

    public static Intent intent(String productId, String developerPayload) {
        return new Intent(ACTION_PURCHASE).putExtra("productId", productId)
                .putExtra("developerPayload", developerPayload);
    }

    /** For tests only. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /** The screen's answer to a request made by intent(). */
    public static Instrumentation.ActivityResult answer(Intent request) throws Exception {
        Intent data = new Intent();
        if (!paying) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
        }
        String purchase = new JSONObject()
                .put("productId", request.getStringExtra("productId"))
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("developerPayload", request.getStringExtra("developerPayload"))
                .toString();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchase.getBytes(StandardCharsets.UTF_8));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data.putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(digest, Base64.NO_WRAP)));
    }
}
