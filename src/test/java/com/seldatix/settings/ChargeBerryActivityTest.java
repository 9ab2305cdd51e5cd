/*
 * Exercises the berry charge, coupon and history screens under Robolectric against a
 * ReplacementServer, with billing served by StandInBillingService. Each test signs in a member
 * whose starting balance is 100 berries. A purchase follows this path: tapProduct starts the
 * store's purchase screen, StandInBillingService produces its answer, and answerStore delivers
 * that answer to the charge screen as an activity result. Some tests then check the server's
 * stored balance, and some call the server's verify and credit actions directly to test its rules.
 * StandInBillingService.setPaid must be called before the purchase answer is produced for the
 * purchase to count as paid.
 */
package com.seldatix.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.seldatix.AppHost;
import com.seldatix.server.ReplacementServer;
import com.seldatix.varymeeting.Fragment4Test;
import com.seldatix.varymeeting.MainActivity;
import com.seldatix.varymeeting.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Berries: balance, products and store purchases, recovery of an owned purchase, coupons, history. */
@RunWith(RobolectricTestRunner.class)
public class ChargeBerryActivityTest {

    /**
     * The sign-in e-mail addresses of two members, and two product ids. SKU_30 is product row 0,
     * worth 30 berries, and SKU_50 is row 1, worth 50.
     */
    private static final String SORA = "sora@ourlg.example";
    private static final String MINHO = "minho@ourlg.example";
    private static final String SKU_30 = "com.seldatix.ourlg.001";
    private static final String SKU_50 = "com.seldatix.ourlg.002";
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        // The billing service is registered and SORA is signed in before each test, so every
        // screen opened afterwards acts for SORA.
        mServer = AppHost.startServerWhenFree();
        AppHost.registerBilling();
        Fragment4Test.signIn(SORA);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        // Looks the id up from the window's decor view, so views inside a fragment on MainActivity
        // are found as well.
        return text(a.getWindow().getDecorView(), id);
    }

    private static boolean toasted(String text) {
        // Unlike a plain latest-toast check, this one waits up to 5000 ms for the toast to appear.
        return AppHost.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private String berry(String email) {
        // The balance as the server stores it, independent of what any screen shows.
        return mServer.call("get_berry", "email", email).get("berry");
    }

    /** The charge screen once its balance and products have come (the balance is not 0 for these members). */
    private static ChargeBerryActivity loaded(ChargeBerryActivity charge) {
        ListView list = charge.findViewById(R.id.charge_berry_listview);
        // A non-"0" balance is taken as the sign that the server's answer has arrived, so this
        // works only for members whose balance is not 0.
        assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null
                && !text(charge, R.id.charge_berry_txt).equals("0"), 5000));
        return charge;
    }

    private static ChargeBerryActivity open() {
        return loaded(Robolectric.buildActivity(ChargeBerryActivity.class).setup().get());
    }

    /** Taps a product row; the intent of the store's purchase screen, or null when none was started. */
    private static Intent tapProduct(ChargeBerryActivity charge, int pos) {
        ListView list = charge.findViewById(R.id.charge_berry_listview);
        // A fresh row view is built for the click, because the list is not laid out on screen in
        // these tests.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        AppHost.idleFor(100);
        // getNextStartedActivity consumes the intent. It returns null when the tap started
        // nothing, for example while an owned purchase is being recovered.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The store's purchase screen answers, and its answer goes back to the charge screen. */
    private static void answerStore(ChargeBerryActivity charge, Intent purchase) {
        Instrumentation.ActivityResult r = StandInBillingService.getPurchaseResult(purchase);
        // Delivered with request code 5001, which the charge screen matches to the store's
        // purchase screen.
        shadowOf(charge).callOnActivityResult(5001, r.getResultCode(), r.getResultData());
    }

    @Test
    public void unpaidPurchaseBuysNothing() {
        ChargeBerryActivity charge = open();
        assertEquals("100", text(charge, R.id.charge_berry_txt));
        ListView list = charge.findViewById(R.id.charge_berry_listview);
        // Four products are listed. Row 1 is 50 berries for 5500 won.
        assertEquals(4, list.getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("베리 50개", text(row, R.id.charge_berry_items_name_txt));
        assertEquals("5500원", text(row, R.id.charge_berry_items_fee_txt));

        Intent purchase = tapProduct(charge, 1);
        assertEquals(SKU_50, purchase.getStringExtra("sku"));
        // The purchase carries the member's e-mail as its developer payload, which the server
        // later uses to tie a purchase to a member.
        assertEquals(SORA, purchase.getStringExtra("developerPayload"));
        answerStore(charge, purchase);
        AppHost.idleFor(500);
        // An unpaid answer produces no toast, and the balance stays at 100 both on screen and on
        // the server.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("100", text(charge, R.id.charge_berry_txt));
        assertEquals("100", berry(SORA));
        // nothing is owned: the next tap opens the store again
        assertNotNull(tapProduct(charge, 1));
    }

    @Test
    public void paidPurchaseFromMyPageIsCredited() throws Exception {
        MainActivity main = Fragment4Test.openMyPage();
        main.findViewById(R.id.fragment4_charge_berry_btn).performClick();
        ChargeBerryActivity charge = loaded(AppHost.next(1000));
        // Marked paid before the tap, so the store's answer reports a completed purchase.
        StandInBillingService.setPaid(SKU_50);
        answerStore(charge, tapProduct(charge, 1));
        assertTrue(toasted("50베리를 구매하였습니다."));
        // The balance goes from 100 to 150, once the purchase has been checked and credited.
        assertTrue(AppHost.idleUntil(() -> text(charge, R.id.charge_berry_txt).equals("150"), 5000));
        // consumed: the store owns nothing, so the product can be bought again
        assertNotNull(tapProduct(charge, 1));

        charge.findViewById(R.id.charge_berry_close_btn).performClick();
        AppHost.returnResult(main, charge);
        // Closing the charge screen hands its result to the main screen, which refreshes my page
        // to " 150개".
        assertTrue(AppHost.idleUntil(() -> text(main, R.id.fragment4_profile_myberry_txt).equals(" 150개"), 5000));
    }

    @Test
    public void ownedPurchaseIsRecovered() {
        ChargeBerryActivity charge = open();
        StandInBillingService.setPaid(SKU_30);
        // paid in the store, but the answer never reached the app
        StandInBillingService.getPurchaseResult(tapProduct(charge, 0));
        // With a purchase still owned, the tap starts no store screen. The app credits the owned
        // purchase instead (100 + 30 = 130), after which the product can be bought again.
        assertNull(tapProduct(charge, 0));
        assertTrue(toasted("30베리를 구매하였습니다."));
        assertTrue(AppHost.idleUntil(() -> text(charge, R.id.charge_berry_txt).equals("130"), 5000));
        assertNotNull(tapProduct(charge, 0));
    }

    private String check(String signedData, String signature) {
        // Asks the server to verify the signed purchase data and its signature, returning the
        // result code.
        return mServer.call("set_verify_berry", "email", SORA, "signedData", signedData, "signature", signature).get("cmCode");
    }

    private String credit(String sku, String signedData) {
        // Asks the server to credit the purchase data to SORA for the given product id, returning
        // the result code.
        return mServer.call("set_buy_berry", "email", SORA, "pdCd", sku, "signedData", signedData, "dvTyp", "A").get("cmCode");
    }

    /** The server checks the store's signature, and credits a purchase token once and only after that check. */
    @Test
    public void purchaseCheckedAndCreditedOnce() {
        StandInBillingService.setPaid(SKU_50);
        // The purchase answer is produced directly from a hand-built purchase intent, without a
        // screen.
        Intent paid = StandInBillingService.getPurchaseResult(new Intent().putExtra("packageName", "com.seldatix.varymeeting")
                .putExtra("sku", SKU_50).putExtra("developerPayload", SORA)).getResultData();
        String data = paid.getStringExtra("INAPP_PURCHASE_DATA"), sig = paid.getStringExtra("INAPP_DATA_SIGNATURE");
        // Changing the product id inside the signed data breaks the signature, so the check fails
        // with A02.
        assertEquals("M.BERRY.A02", check(data.replace(SKU_50, "com.seldatix.ourlg.004"), sig));
        // Crediting before any successful check is refused with R02.
        assertEquals("M.BERRY.R02", credit(SKU_50, data));
        assertEquals("M.BERRY.A01", check(data, sig));
        // Even after a successful check, crediting under a product id other than the signed one is
        // refused.
        assertEquals("M.BERRY.R02", credit("com.seldatix.ourlg.004", data));
        // The first valid credit succeeds with R01. After that, both the check and the credit are
        // refused for the same token, so the balance ends at 150, credited only once.
        assertEquals("M.BERRY.R01", credit(SKU_50, data));
        assertEquals("M.BERRY.A02", check(data, sig));
        assertEquals("M.BERRY.R02", credit(SKU_50, data));
        assertEquals("150", berry(SORA));
    }

    /** A purchase another member left owned on this device does not pass the server's check. */
    @Test
    public void purchaseOfAnotherMemberIsRefused() {
        ChargeBerryActivity charge = open();
        StandInBillingService.setPaid(SKU_30);
        // SORA's paid purchase is left owned in the store and never consumed.
        StandInBillingService.getPurchaseResult(tapProduct(charge, 0));
        charge.finish();

        Fragment4Test.signIn(MINHO);
        ChargeBerryActivity other = open();
        // The owned purchase carries SORA's payload, so recovering it for MINHO fails the server's
        // check. Neither member's balance changes.
        assertNull(tapProduct(other, 0));
        assertTrue(toasted("앱이 위조/변조된 것으로 판단되어 베리 충전이 불가합니다."));
        assertEquals("100", berry(MINHO));
        assertEquals("100", berry(SORA));
    }

    @Test
    public void couponFromChargeScreen() throws Exception {
        ChargeBerryActivity charge = open();
        charge.findViewById(R.id.coupon_regi_btn).performClick();
        CouponActivity coupon = AppHost.next(1000);
        EditText input = coupon.findViewById(R.id.coupon_input);
        View regi = coupon.findViewById(R.id.coupon_regi_btn);
        // An unknown coupon clears the input and leaves the register button enabled for another
        // try.
        input.setText("NOSUCH1");
        regi.performClick();
        assertTrue(toasted("유효하지 않은 쿠폰번호입니다."));
        assertEquals("", input.getText().toString());
        assertTrue(regi.isEnabled());

        input.setText("WELCOME50");
        regi.performClick();
        assertTrue(toasted("베리 적립이 완료되었습니다."));
        // A valid coupon finishes the coupon screen. Its result makes the charge screen reload the
        // balance, from 100 to 150.
        assertTrue(coupon.isFinishing());
        AppHost.returnResult(charge, coupon);
        assertTrue(AppHost.idleUntil(() -> text(charge, R.id.charge_berry_txt).equals("150"), 5000));
    }

    /** A coupon on the charge screen opened from my page: back there, my page shows the new balance. */
    @Test
    public void couponFromMyPageUpdatesIt() throws Exception {
        MainActivity main = Fragment4Test.openMyPage();
        main.findViewById(R.id.fragment4_charge_berry_btn).performClick();
        ChargeBerryActivity charge = loaded(AppHost.next(1000));
        charge.findViewById(R.id.coupon_regi_btn).performClick();
        CouponActivity coupon = AppHost.next(1000);
        ((EditText) coupon.findViewById(R.id.coupon_input)).setText("OURLG100");
        coupon.findViewById(R.id.coupon_regi_btn).performClick();
        assertTrue(AppHost.idleUntil(coupon::isFinishing, 5000));
        AppHost.returnResult(charge, coupon);
        assertTrue(AppHost.idleUntil(() -> text(charge, R.id.charge_berry_txt).equals("200"), 5000));
        charge.findViewById(R.id.charge_berry_close_btn).performClick();
        AppHost.returnResult(main, charge);
        assertTrue(AppHost.idleUntil(() -> text(main, R.id.fragment4_profile_myberry_txt).equals(" 200개"), 5000));
    }

    /** A coupon is credited once per member. */
    @Test
    public void couponOncePerMember() {
        // The coupon is used on the server first (100 to 200), so the screen's attempt is refused
        // and the balance stays at 200.
        mServer.call("set_use_coupon", "email", SORA, "copnNo", "OURLG100");
        CouponActivity coupon = Robolectric.buildActivity(CouponActivity.class).setup().get();
        ((EditText) coupon.findViewById(R.id.coupon_input)).setText("OURLG100");
        coupon.findViewById(R.id.coupon_regi_btn).performClick();
        assertTrue(toasted("이미 사용한 쿠폰입니다."));
        assertEquals("200", berry(SORA));
        // The same coupon still credits another member: MINHO's balance goes from 100 to 200 with
        // result code U02.
        assertEquals("M.COUPON.U02", mServer.call("set_use_coupon", "email", MINHO, "copnNo", "OURLG100").get("cmCode"));
        assertEquals("200", berry(MINHO));
    }

    @Test
    public void historyListsEveryChange() throws Exception {
        // Two changes are recorded on the server: a 50-berry coupon and a 50-berry profile item
        // charge. The balance ends at 100, and the history has three rows.
        mServer.call("set_use_coupon", "email", SORA, "copnNo", "WELCOME50");
        mServer.call("set_berry", "email", SORA, "pdCd", "LG204");
        ChargeBerryActivity charge = open();
        charge.findViewById(R.id.charge_berry_use_list_btn).performClick();
        BerryUseListActivity history = AppHost.next(1000);
        ListView list = history.findViewById(R.id.berry_use_list_listview);
        assertTrue(AppHost.idleUntil(() -> list.getCount() == 3, 5000));
        // Expected rows, newest first: the profile change, the coupon, then the initial 100-berry
        // accrual.
        String[][] rows = {{"프로필 항목 변경", "-50베리"}, {"쿠폰", "50베리"}, {"적립", "100베리"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i][0], text(row, R.id.berry_use_list_items_type_txt));
            assertEquals(rows[i][1], text(row, R.id.berry_use_list_items_berry_txt));
        }
        assertEquals(View.GONE, history.findViewById(R.id.berry_use_list_empty_txt).getVisibility());

        // A member with no berry changes gets an empty list, and the empty-list text becomes
        // visible.
        Fragment4Test.signIn("haneul@ourlg.example");
        BerryUseListActivity empty = Robolectric.buildActivity(BerryUseListActivity.class).setup().get();
        assertTrue(AppHost.idleUntil(() -> empty.findViewById(R.id.berry_use_list_empty_txt).getVisibility() == View.VISIBLE, 5000));
    }
}
