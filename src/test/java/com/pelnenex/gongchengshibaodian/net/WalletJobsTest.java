package com.pelnenex.gongchengshibaodian.net;

import dto.AlipayPrePayResponse;
import dto.AlipayVerifyResponse;
import dto.BillResponse;
import dto.BuyIssueResponse;
import dto.IssueBoundResponse;
import dto.ProductsResponse;
import dto.UseCodeResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WalletJobsTest {
    private final EBClient eb = Got.eb();

    @Test
    public void buyIssuePaysFromTheWalletAndOwnsIt() {
        // the data set's demo account holds 80 coins
        Got.signIn("13800000000", "demo-pass");
        Got<BuyIssueResponse> buy = new Got<BuyIssueResponse>() {};
        eb.buyIssue("1002", 30, buy);
        assertEquals(0, buy.await().errCode);
        assertEquals(50, buy.await().coin);

        Got<IssueBoundResponse> bound = new Got<IssueBoundResponse>() {};
        eb.isIssueBound("1002", bound);
        assertTrue(bound.await().bound);

        Got<BuyIssueResponse> again = new Got<BuyIssueResponse>() {};
        eb.buyIssue("1002", 30, again);
        assertTrue(again.await().errCode > 0);
    }

    @Test
    public void redeemCodeOnlyOnce() {
        Got.signIn(Got.signUp("pw-w1"), "pw-w1");
        Got<UseCodeResponse> got = new Got<UseCodeResponse>() {};
        eb.useCode("WELCOME100", got);
        assertEquals(100, got.await().coin);
        assertTrue(got.await().binding.contains("cc1,cc2,i1002"));

        Got<UseCodeResponse> again = new Got<UseCodeResponse>() {};
        eb.useCode("WELCOME100", again);
        assertTrue(again.await().errCode > 0);
    }

    @Test
    public void billsListTheWalletMovements() {
        Got.signIn(Got.signUp("pw-w2"), "pw-w2");
        Got<UseCodeResponse> code = new Got<UseCodeResponse>() {};
        eb.useCode("GIFT50", code);
        assertEquals(0, code.await().errCode);
        Got<BuyIssueResponse> buy = new Got<BuyIssueResponse>() {};
        eb.buyIssue("1002", 30, buy);
        assertEquals(20, buy.await().coin);

        Got<BillResponse> got = new Got<BillResponse>() {};
        eb.getBill(null, 0, 10, got);
        assertEquals(2, got.await().count);
        assertEquals("consume", got.await().history.get(0).type);
        assertEquals("1002", got.await().history.get(0).issueId);
        assertEquals(50, got.await().history.get(1).coin);
    }

    @Test
    public void paymentsAreNeverConfirmed() {
        Got.signIn(Got.signUp("pw-w3"), "pw-w3");
        Got<ProductsResponse> products = new Got<ProductsResponse>() {};
        eb.getProducts(products);
        Got<AlipayPrePayResponse> order = new Got<AlipayPrePayResponse>() {};
        eb.alipayPrePay(products.await().products.get(0).product_id, order);
        Got<AlipayVerifyResponse> got = new Got<AlipayVerifyResponse>() {};
        eb.alipayVerify(order.await().orderId, got);
        assertEquals(EBClient.AppErrorPaymentPending, got.await().errCode);
    }
}
