// Stand-in for the Play Store's billing service (store service, not rebuilt): answers unpaid; only a test's own setPaid(sku) makes the next purchase of that item paid, then getPurchases/consumePurchase answer as the store would.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StandInBillingService extends IInAppBillingService.Stub {

    // 스토어 응답 코드
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // 테스트가 결제해 둔 상품 (다음 구매 한 번에 쓰임)
    private static final Set<String> sPaidSkus = new HashSet<>();
    // 보유 중인 구매: purchaseToken -> {packageName, sku, purchaseData, signature}
    private static final Map<String, String[]> sOwned = new LinkedHashMap<>();

    private final Context mContext;

    public StandInBillingService(Context context) {
        mContext = context;
    }

    // 테스트만 부름: 이 상품의 다음 구매를 결제된 것으로 함
    public static synchronized void setPaid(String sku) {
        sPaidSkus.add(sku);
    }

    // 테스트만 부름: 결제와 보유 내역을 모두 지움
    public static synchronized void reset() {
        sPaidSkus.clear();
        sOwned.clear();
    }

    // 구매 화면(BUY_INTENT가 연 인텐트)이 돌려줄 결과: 결제되지 않았으면 RESULT_CANCELED
    public static synchronized Instrumentation.ActivityResult getPurchaseResult(Intent purchaseIntent) {
        String packageName = purchaseIntent.getStringExtra("packageName");
        String sku = purchaseIntent.getStringExtra("sku");
        Intent data = new Intent();
        if (!sPaidSkus.remove(sku)) {
            data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        String token = UUID.randomUUID().toString();
        String purchaseData;
        try {
            purchaseData = new JSONObject()
                    .put("orderId", "STANDIN." + UUID.randomUUID())
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", purchaseIntent.getStringExtra("developerPayload"))
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String signature = sign(purchaseData);
        sOwned.put(token, new String[] { packageName, sku, purchaseData, signature });
        data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
        data.putExtra("INAPP_DATA_SIGNATURE", signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    // 대역 서명: 구매 데이터의 SHA-256을 Base64로 (서버가 같은 방법으로 검증)
    private static String sign(String purchaseData) {
        // The Play Store signs purchase data with an RSA private key; this digest needs no key and
        // is checked only by recomputing it.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(purchaseData.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // 대역 스토어에는 상품 정보가 없어 빈 목록을 돌려줌
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // apiVersion and type are ignored, and the intent opens StandInPurchaseActivity in a new
        // task rather than the store's purchase screen; an owned item gives ITEM_ALREADY_OWNED
        // before any intent is made.
        Bundle result = new Bundle();
        synchronized (StandInBillingService.class) {
            for (String[] owned : sOwned.values()) {
                if (owned[0].equals(packageName) && owned[1].equals(sku)) {
                    result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
                    return result;
                }
            }
        }
        Intent purchaseIntent = new Intent(mContext, StandInPurchaseActivity.class)
                .putExtra("packageName", packageName)
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // apiVersion, type and continuationToken are ignored: every owned purchase of the package
        // comes back in one page with a null continuation token, where the store can split the
        // list across pages.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> dataList = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (StandInBillingService.class) {
            for (String[] owned : sOwned.values()) {
                if (owned[0].equals(packageName)) {
                    skus.add(owned[1]);
                    dataList.add(owned[2]);
                    signatures.add(owned[3]);
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        result.putString("INAPP_CONTINUATION_TOKEN", null);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (StandInBillingService.class) {
            String[] owned = sOwned.get(purchaseToken);
            if (owned == null || !owned[0].equals(packageName)) {
                return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
            }
            sOwned.remove(purchaseToken);
            return BILLING_RESPONSE_RESULT_OK;
        }
    }
}
