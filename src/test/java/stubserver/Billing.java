package stubserver;

import org.json.JSONObject;

/** Test-only: marks a top-up order paid, as the payment provider would; the server stand-in never does. */
public final class Billing {
    private Billing() {}

    /** Credits the order's amount (USDT) to its owner's wallet in micro-USDT. */
    public static void markPaid(StubServer s, long uid, String tradeNo) throws Exception {
        synchronized (s) {
            StubServer.User u = s.user(uid);
            for (JSONObject o : u.orders) {
                if (!tradeNo.equals(o.optString("tradeNo")) || !"pending".equals(o.optString("status"))) continue;
                o.put("status", "paid");
                long micro = new java.math.BigDecimal(o.getString("amount")).movePointRight(6).longValueExact();
                u.balance += micro;
                s.tx(u, "recharge", micro, "充值 " + tradeNo);
                return;
            }
        }
        throw new IllegalArgumentException("no pending order " + tradeNo);
    }
}
