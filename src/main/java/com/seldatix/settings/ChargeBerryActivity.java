/*
 * Shows the user's berry balance and the server's product list, and carries a purchase through
 * Google Play In-App Billing (API version 3) and then through the app server. onCreate binds the
 * billing service and starts the balance and product requests. Tapping a row calls setPurchase,
 * and the Play result returns through onActivityResult, which starts getPurchaseList. From there
 * the work moves between worker threads and the UI thread through handler messages: the owned
 * purchase is sent to the server for validation, consumed on Google Play, and reported to the
 * server to credit berries, and then the balance is fetched again. mPaymentService is shared state
 * that stays null until the binding connects.
 */
package com.seldatix.settings;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.seldatix.adapter.ChargeBerryAdapter;
import com.seldatix.datatype.ArrayListItems;
import com.seldatix.interfaces.OnArrayHttpAsyncTaskListener;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.ArrayMultipartHttpAsyncTask;
import com.seldatix.util.MultipartHttpAsyncTask;
import com.seldatix.varymeeting.LoginActivity;
import com.seldatix.varymeeting.R;
import com.seldatix.varymeeting.Manifest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeBerryActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "ChargeBerry";
    /**
     * Billing binder proxy: onServiceConnected assigns it and onServiceDisconnected clears it.
     * Every billing call in this class reads it directly, so a call made before the binding
     * completes finds null.
     */
    private IInAppBillingService mPaymentService;
    private final int REQ_BUY = 5001;
    /**
     * 5002 and 0 (REQ_CONSUME_OK) are put in Message.arg1 to choose a handler branch. They are not
     * activity request codes.
     */
    private final int REQ_PURCHASED_LIST = 5002;
    private final int REQ_VALID_PURCHASE = 5003;
    private final int REQ_CONSUME_OK = 0;
    /**
     * Version argument passed as the first parameter to every billing service call in this class.
     */
    private final int IN_APP_VERSION = 3;
    private final int REQ_COUPON = 5004;
    private final int REQ_USE_LIST = 5005;
    TextView mBerryTxt;
    ListView mListView;
    ProgressBar mProgress;
    ChargeBerryAdapter mAdapter;
    ArrayList<ArrayListItems> mArrayList;
    /**
     * The Handler is created with the activity on the main thread and is bound to its looper, so
     * messages posted from the billing worker threads run on the UI thread. There they can start
     * HTTP tasks and touch views.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The branch is chosen by arg1. REQ_PURCHASED_LIST carries {purchaseData, signature,
            // sku}. REQ_CONSUME_OK carries {sku, purchaseData}, in the order that setBerry reads.
            switch (msg.arg1) {
                case REQ_PURCHASED_LIST :
                    getValidPurchaseList((String[]) msg.obj);
                    break;
                case REQ_CONSUME_OK :
                    Log.d(TAG, "Consume purchased item.");
                    setBerry((String[]) msg.obj);
                    break;
            }
            // Returning true marks the message as handled for every arg1 value, including values
            // with no case.
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_berry);

        //API 21이상에서 스테이터스 바 색상 적용
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor only takes effect while the window draws the system bar
            // backgrounds, so this flag is set first.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        Button couponBtn = (Button) findViewById(R.id.coupon_regi_btn);
        ImageButton closeBtn = (ImageButton) findViewById(R.id.charge_berry_close_btn);
        Button useListBtn = (Button) findViewById(R.id.charge_berry_use_list_btn);
        mBerryTxt = (TextView) findViewById(R.id.charge_berry_txt);
        mProgress = (ProgressBar) findViewById(R.id.charge_berry_progress);
        mListView = (ListView) findViewById(R.id.charge_berry_listview);

        couponBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        useListBtn.setOnClickListener(this);

        //구글 플레이의 In-App Billing 연동을 위한 부분
        Intent paymentIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pinning the package makes the bind intent explicit. From Lollipop on, bindService
        // rejects implicit service intents.
        paymentIntent.setPackage("com.android.vending");
        // Binding is asynchronous. mPaymentService is filled in later by mServiceConn, not by the
        // time this call returns.
        bindService(paymentIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // The two requests run concurrently, and either one's completion hides the progress bar.
        getCurBerry();
        getPdCdList();
    }

    @Override
    public void onClick(View v) {

        String email = LoginActivity.mLoginSharedpreferences.getString("email", "");

        switch (v.getId()) {

            case R.id.coupon_regi_btn :

                Intent couponIntent = new Intent(this, CouponActivity.class);
                // A RESULT_OK from the coupon screen makes onActivityResult refresh the balance.
                startActivityForResult(couponIntent, REQ_COUPON);
                break;

            case R.id.charge_berry_close_btn :

                finish();
                break;

            case R.id.charge_berry_use_list_btn :

                Intent berryUseIntent = new Intent(this, BerryUseListActivity.class);
                // Only a 99999 result from this screen has an effect, through the last branch of
                // onActivityResult.
                startActivityForResult(berryUseIntent, REQ_USE_LIST);
                break;
        }
    }

    //서버에 구매 가능한 상품 목록을 요청하고 리스트에 표시
    private void getPdCdList() {

        // The "http" entry holds a string resource naming the request target. The email comes from
        // the login preferences and is an empty string when none is stored.
        HashMap<String, String> berryMap = new HashMap<>();
        berryMap.put("http", getResources().getString(R.string.http_get_product_list));
        berryMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));

        new ArrayMultipartHttpAsyncTask(new OnArrayHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHttpAsyncTaskPostExecute(ArrayList<ArrayListItems> resultArray) {
                // If the result is null or empty, the list keeps whatever adapter it already had
                // (none on the first load), and only the progress bar is hidden.
                if (resultArray != null && resultArray.size() > 0 ) {

                    mArrayList = resultArray;
                    mAdapter = new ChargeBerryAdapter(ChargeBerryActivity.this, mArrayList);
                    mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The row's in-app ID is the Play SKU to buy, and the login email is
                            // passed as the developer payload.
                            String sku = ((ArrayListItems)mAdapter.getItem(position)).getInAppId();
                            String devPayload = LoginActivity.mLoginSharedpreferences.getString("email", "");

                            Log.d(TAG, "sku " + sku);
                            Log.d(TAG, "devPayload " + devPayload);

                            setPurchase(sku, devPayload);
                        }
                    });
                }

                mProgress.setVisibility(View.GONE);
            }
        }).execute(berryMap);
    }

    //서버에 현재 사용자의 이메일에 따른 잔여 베리의 정보를 요청
    private void getCurBerry() {

        HashMap<String, String> berryMap = new HashMap<>();
        berryMap.put("http", getResources().getString(R.string.http_get_berry));
        berryMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));

        new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {

            }

            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                if (data != null) {
                    mBerryTxt.setText(data.get("berry"));
                }

                mProgress.setVisibility(View.GONE);
            }
        }).execute(berryMap);
    }

    private void getBerryList() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                //구글 플레이 연동을 위한 상품 ID 리스트 작성
                ArrayList<String> skuList = new ArrayList<>();
                String[] strArray = getResources().getStringArray(R.array.product_list);
                skuList.addAll(Arrays.asList(strArray));

                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                try {
                    Bundle skuDetails = mPaymentService.getSkuDetails(IN_APP_VERSION, getPackageName(), "inapp", querySkus);
                    int response = skuDetails.getInt("RESPONSE_CODE");

                    if (response == 0) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                        for (String thisResponse : responseList) {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");

                            switch (sku) {

                                case "com.seldatix.ourlg.001" :
                                    Log.d("ChargeBerry", "berry10 price : " + price);
                                    break;
                                case "com.seldatix.ourlg.002" :
                                    Log.d("ChargeBerry", "berry20 price : " + price);
                                    break;
                                case "com.seldatix.ourlg.003" :
                                    Log.d("ChargeBerry", "berry50 price : " + price);
                                    break;
                                case "com.seldatix.ourlg.004" :
                                    Log.d("ChargeBerry", "berry50 price : " + price);
                                    break;
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
        }).start();
    }

    //구글 플레이 결제창 호출 및 응답값을 받을 activity 호출
    private void setPurchase(String sku, String devPayload) {
        try {
            // getBuyIntent returns a Bundle whose BUY_INTENT entry is the PendingIntent for the
            // Play purchase screen.
            Bundle getBuyIntent = mPaymentService.getBuyIntent(IN_APP_VERSION, getPackageName(), sku, "inapp", devPayload);
            PendingIntent pendingIntent = getBuyIntent.getParcelable("BUY_INTENT");
            // The result of the Play purchase screen returns to onActivityResult with REQ_BUY. The
            // three zeros are flagsMask, flagsValues and extraFlags.
            startIntentSenderForResult(pendingIntent.getIntentSender(), REQ_BUY, new Intent(),
                    0, 0, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {

            //결제 인텐트를 얻지 못한 경우 보유 중인 구매 내역을 확인
            getPurchaseList();
        }
    }

    //구글 스토어의 응답으로 결제한 항목에 대한 결재 데이터 리스트를 가져옴
    private void getPurchaseList() {

        // getPurchases is a blocking binder call, so it runs off the UI thread. Its outcome
        // reaches the UI thread only through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // A null continuation token asks for the first page of owned in-app items.
                    Bundle ownedItems = mPaymentService.getPurchases(IN_APP_VERSION, getPackageName(), "inapp", null);
                    int response = ownedItems.getInt("RESPONSE_CODE");

                    if (response == 0) {
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        String continuationtoken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        // Each loop pass overwrites the same three slots, so the message carries
                        // the owned item at the last index. With no owned items, all three slots
                        // stay null.
                        String[] result = new String[3];

                        // The data, signature and SKU lists are parallel: index i in each list
                        // describes the same purchase.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);
                            String sku = ownedSkus.get(i);

                            Log.d(TAG, "getPurchaseList purchaseData " + purchaseData);
                            Log.d(TAG, "getPurchaseList signature " + signature);
                            Log.d(TAG, "getPurchaseList sku " + sku);

                            result[0] = purchaseData;
                            result[1] = signature;
                            result[2] = sku;
                        }

                        // The message is queued to the main looper, where handleMessage passes the
                        // array to getValidPurchaseList.
                        Message msg = handler.obtainMessage();
                        msg.arg1 = REQ_PURCHASED_LIST;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        }).start();
    }

    //구글 플레이에서 받은 구매 데이터와 서명의 검증을 서버에 요청
    private void getValidPurchaseList(String[] purchased) {

        HashMap<String, String> buyMap = new HashMap<>();
        buyMap.put("http", getResources().getString(R.string.http_set_verify_berry));
        buyMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
        // signedData is the raw purchase JSON string from Play, and signature is the Play
        // signature over that exact string.
        buyMap.put("signedData", purchased[0]);
        buyMap.put("signature", purchased[1]);

        new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {

            }

            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {

                // Only cmCode M.BERRY.A01 moves on to consuming the purchase. A null response or
                // any other code shows the toast and stops the chain.
                if (data != null && data.get("cmCode").equals("M.BERRY.A01")) {
                    Log.d(TAG, "Validation for purchased item OK.");
                    setConsumePurchaseList(purchased);
                } else {
                    Toast.makeText(ChargeBerryActivity.this, "앱이 위조/변조된 것으로 판단되어 베리 충전이 불가합니다.", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute(buyMap);
    }

    //구매 항목을 소진하고 성공 시 베리 충전을 요청하도록 메세지 전달
    private void setConsumePurchaseList(String[] purchased) {

        // Shown on the UI thread before the worker starts. The getCurBerry call that setBerry
        // makes after a successful credit hides it.
        mProgress.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String purchaseData = purchased[0];
                    String s = purchased[1];
                    String sku = purchased[2];

                    // The purchaseToken inside the purchase JSON identifies the purchase to
                    // consume. A consumed in-app item can be bought again.
                    JSONObject purchaseObject = new JSONObject(purchaseData);
                    String purchaseToken = purchaseObject.getString("purchaseToken");

                    int responseConsume = mPaymentService.consumePurchase(IN_APP_VERSION, getPackageName(), purchaseToken);

                    Log.d(TAG, "consumePurchase " + responseConsume);

                    // A return value of 0 means the consume succeeded, and only then is the credit
                    // request triggered.
                    if (responseConsume == 0) {
                        // The order here is {sku, purchaseData}, which setBerry reads as pdCd[0]
                        // and pdCd[1].
                        String[] data = { sku, purchaseData };
                        Message msg = handler.obtainMessage();
                        msg.arg1 = REQ_CONSUME_OK;
                        msg.obj = data;
                        handler.sendMessage(msg);
                    }
                } catch (JSONException | RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        }).start();
    }

    //상품 구매에 따라 Ok 메세지 수신 후 해당 상품에 따른 베리 충전 절차 진행
    private void setBerry(String[] pdCd) {

        HashMap<String, String> buyBerryMap = new HashMap<>();
        buyBerryMap.put("http", getResources().getString(R.string.http_set_buy_berry));
        buyBerryMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
        // The SKU is sent as pdCd together with the signed purchase JSON. dvTyp is the fixed value
        // "A".
        buyBerryMap.put("pdCd", pdCd[0]);
        buyBerryMap.put("signedData", pdCd[1]);
        buyBerryMap.put("dvTyp", "A");

        new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {

            }

            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {

                // Only cmCode M.BERRY.R01 counts as success. The caller gets RESULT_OK, a toast
                // names the amount for a known SKU, and the balance is fetched again.
                if (data != null && data.get("cmCode").equals("M.BERRY.R01")) {

                    setResult(RESULT_OK);

                    // An unlisted SKU gets no toast but still leads to the balance refresh below.
                    switch (pdCd[0]) {

                        case "com.seldatix.ourlg.001" :
                            Toast.makeText(ChargeBerryActivity.this, "30베리를 구매하였습니다.", Toast.LENGTH_SHORT).show();
                            break;
                        case "com.seldatix.ourlg.002" :
                            Toast.makeText(ChargeBerryActivity.this, "50베리를 구매하였습니다.", Toast.LENGTH_SHORT).show();
                            break;
                        case "com.seldatix.ourlg.003" :
                            Toast.makeText(ChargeBerryActivity.this, "100베리를 구매하였습니다.", Toast.LENGTH_SHORT).show();
                            break;
                        case "com.seldatix.ourlg.004" :
                            Toast.makeText(ChargeBerryActivity.this, "1000베리를 구매하였습니다.", Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // This refresh also hides the progress bar that setConsumePurchaseList showed.
                    getCurBerry();

                } else {
                    Toast.makeText(ChargeBerryActivity.this, "베리 결제 오류가 발생하였습니다.\n다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute(buyBerryMap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_BUY) {

            int response = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            //구매에 성공한 경우
            if (resultCode == RESULT_OK) {

                Log.d(TAG, "onActivityResult purchaseData " + purchaseData);
                Log.d(TAG, "onActivityResult dataSignature " + dataSignature);

                try {
                    // productId is parsed only to pick a branch, and every branch, including
                    // default, calls getPurchaseList. The purchase is therefore processed from the
                    // owned-items query, not from this intent's extras.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    switch (sku) {

                        case "com.seldatix.ourlg.001" :
                            getPurchaseList();
                            break;
                        case "com.seldatix.ourlg.002" :
                            getPurchaseList();
                            break;
                        case "com.seldatix.ourlg.003" :
                            getPurchaseList();
                            break;
                        case "com.seldatix.ourlg.004" :
                            getPurchaseList();
                            break;
                        default :
                            getPurchaseList();
                            break;
                    }
                } catch (JSONException e) {
                    // Reached when the returned purchase data is not JSON or has no productId.
                    Toast.makeText(this, "베리 구매에 실패하였습니다.\n다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQ_COUPON && resultCode == RESULT_OK) {

            //쿠폰 등록에 따른 베리 등록 성공 시 베리 정보 갱신
            setResult(RESULT_OK);
            getCurBerry();
        } else if (resultCode == 99999) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Billing service connection bound in onCreate and released in onDestroy.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mPaymentService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPaymentService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The unbind runs only while the proxy is non-null, so after onServiceDisconnected it is
        // skipped.
        if (mPaymentService != null) {
            unbindService(mServiceConn);
        }
    }

    //해당 액티비티가 종료될 때 result 값 리턴
    @Override
    public void onBackPressed() {
        // The caller receives RESULT_OK whenever the user leaves with the back key.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is active only while this
        // screen is in the foreground.
        unregisterReceiver(MyBroadcast);
    }

    @Override
    protected void onResume(){
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.seldatix.varymeeting.finish");
        // Only broadcasters holding the C2D_MESSAGE permission named here can deliver the finish
        // action.
        registerReceiver(MyBroadcast, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }

    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 99999 tells the caller to close as well, matching the last branch of
            // onActivityResult.
            ChargeBerryActivity.this.setResult(99999);
            finish();
        }
    };
}
