/*
 * Stand-in backend, purchase area: subscriptions (from paid orders only), dealer activation keys and EMI (the
 * licence check stays in force: the stand-in knows no valid key and refuses every one), online payment orders,
 * and the payment pages. Billing cannot be had, so the pages take no payment and end at the app's callback URLs
 * as not paid; nothing here marks an order paid (a test may, through Store.Order.paid).
 */
package standin;

import com.jalrerel.student.dto.ActivationResult;
import com.jalrerel.student.dto.OrderInfo;
import com.jalrerel.student.dto.PaymentData;
import com.jalrerel.student.dto.PaymentResult;

import java.util.Calendar;
import java.util.Locale;

import static standin.Backend.blank;
import static standin.Backend.ok;
import static standin.Backend.reply;

final class Purchase {

    static void register(Backend b) {
        Store st = b.store;
        String secured = Accounts.SECURED;

        b.get(secured + "get-subscriptions/{studentId}", r -> ok(st.subscriptions(r.student("studentId").id)));

        Backend.Handler refuse = r -> {
            ActivationResult result = new ActivationResult();
            result.status = "INVALID_COUPON";
            result.message = "Invalid activation key.";
            return reply(result, result.status, result.message);
        };

        Backend.Handler init = r -> {
            OrderInfo in = r.body(OrderInfo.class);
            if (in.productIds == null || in.productIds.isEmpty())
                return reply(null, "ERROR", "No product chosen.");
            long studentId = in.studentId > 0 ? in.studentId : r.session.studentId;
            // The year-end offer the cart shows: December to March, for a student without an active subscription,
            // one course at half price, or the first of several free.
            int month = Calendar.getInstance().get(Calendar.MONTH);
            boolean offer = (month == Calendar.DECEMBER || month <= Calendar.MARCH) && st.active(studentId, 0) == null;
            float total = 0;
            for (int i = 0; i < in.productIds.size(); i++) {
                Store.Course product = st.product(in.productIds.get(i));
                if (product == null)
                    return reply(null, "ERROR", "No such product.");
                total += offer && i == 0 ? (in.productIds.size() == 1 ? product.amount / 2 : 0) : product.amount;
            }
            String coupon = blank(in.discountCoupon) ? "" : in.discountCoupon.trim().toUpperCase(Locale.ENGLISH);
            Integer off = coupon.isEmpty() ? Integer.valueOf(0) : st.coupons.get(coupon);
            if (off == null)
                return reply(null, "NO_COUPON_EXIST", "No such coupon.");
            Store.Order order = new Store.Order();
            order.id = st.nextId();
            order.studentId = studentId;
            order.productIds = in.productIds;
            order.amount = total * (100 - off) / 100f;
            order.currencyCode = st.product(in.productIds.get(0)).currencyCode;
            order.discountCoupon = coupon;
            order.agentCode = in.agentCode;
            order.gatewayOrderId = "SO" + order.id;
            order.created = System.currentTimeMillis();
            st.orders.add(order);
            PaymentData data = new PaymentData();
            data.orderId = order.id;
            data.gatewayOrderId = order.gatewayOrderId;
            data.transactionId = "TX" + order.id;
            data.amount = String.format(Locale.ENGLISH, "%.2f", order.amount);
            data.status = "CREATED";
            data.message = off > 0 ? "Coupon " + coupon + ": " + off + "% off." : null;
            data.merchantId = "STANDIN";
            data.paymentUrl = r.base() + "pay/" + order.id;
            data.callbackUrl = r.base() + "api/mobility-student/payment-v3/paytm-callback?ORDER_ID=";
            return ok(data);
        };

        Backend.Handler complete = r -> {
            Store.Order order = st.order(r.id("orderId"));
            PaymentResult result = new PaymentResult();
            result.orderId = r.id("orderId");
            if (order == null || !order.paid)
                return reply(result, "ERROR", "Payment not completed.");
            result.activeProductId = st.productOf(st.student(order.studentId));
            return ok(result);
        };

        String v3 = secured + "payment-v3/";
        b.post(v3 + "apply-activation-key", refuse);
        b.post(v3 + "pay-emi", refuse);
        b.post(v3 + "init-payment", init);
        b.post(v3 + "complete-payment/{orderId}/{gatewayOrderId}", complete);

        // Stripe-style page: ends at the callback the app watches for, without STATUS=SUCCESS.
        b.get("pay/{orderId}", r -> payPage(st, r, r.base() + "api/mobility-student/payment-v3/stripe-complete-callback?ORDER_ID="
                + r.param("orderId") + "&STATUS=NOT_PAID"));
        // Sezzle-style page: ends at the payment-status URL SezzlePaymentActivity watches for, without /success/.
        b.get("pay/sezzle/{orderId}", r -> payPage(st, r, r.base() + "api/payment/sezzle/payment-status/failed/" + r.param("orderId")));
        b.get("api/mobility-student/payment-v3/{callback}", r -> r.html("<html><body><h3>Payment not completed.</h3></body></html>"));
        b.get("api/payment/sezzle/{*status}", r -> r.html("<html><body><h3>Payment not completed.</h3></body></html>"));
    }

    static Object payPage(Store st, Backend.Req r, String end) throws Exception {
        Store.Order order = st.order(r.id("orderId"));
        String what = order == null ? "Unknown order" : String.format(Locale.ENGLISH, "Order %d: %.2f %s", order.id, order.amount, order.currencyCode);
        return r.html("<html><head><meta http-equiv=\"refresh\" content=\"1;url=" + end + "\"></head><body><h3>" + what
                + "</h3><p>Online payment cannot be taken here.</p><a href=\"" + end + "\">Continue</a></body></html>");
    }
}
