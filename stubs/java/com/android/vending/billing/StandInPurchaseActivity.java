// Stand-in for the Play Store's purchase screen (store service, not rebuilt): the target of BUY_INTENT; it returns what StandInBillingService.getPurchaseResult answers (unpaid: RESULT_CANCELED) and closes.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;

public class StandInPurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instrumentation.ActivityResult result = StandInBillingService.getPurchaseResult(getIntent());
        setResult(result.getResultCode(), result.getResultData());
        finish();
    }
}
