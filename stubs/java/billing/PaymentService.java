/*
 * Stand-in for the payment (billing) service, which can't be had here: every order answers unpaid,
 * unless a test's own call has set that order paid with setPaid.
 */
package billing;

import java.util.HashSet;
import java.util.Set;

public class PaymentService {
    static final Set<Long> paidOrders = new HashSet<Long>();

    public static synchronized void setPaid(long orderID) {
        paidOrders.add(orderID);
    }

    /** Hands the order to the payment service; answers whether it is paid. */
    public static synchronized boolean pay(long orderID, long totalPrice) {
        return paidOrders.contains(orderID);
    }
}
