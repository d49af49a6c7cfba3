/*
 * Talks to the rest of the app only through UIEventManager events. onCreate registers for the list
 * and order answers and asks for the list, a click asks for an order, and onEvent fills the
 * adapter, pays the order or shows an error. The adapter reads the packages field on every call,
 * so replacing that field and notifying is enough to refresh the rows.
 */
package com.renravia.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.model.server.PricePackageBuyResponse;
import com.renravia.cameralive.cameraliveapp.model.server.PricePackageEntity;

import java.util.ArrayList;
import java.util.List;

import billing.PaymentService;

/**
 * Lists the price packages; picking one creates its order and hands the order to the payment
 * service, then shows whether it is paid.
 */
public class PickPricePackageActivity extends Activity implements UIEventManager.IUIEventReceiver {
    List<PricePackageEntity> packages = new ArrayList<PricePackageEntity>();
    TextView message;
    BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before either request is sent, so the answers to the list and order
        // requests find this receiver.
        UIEventManager.sharedInstance().registerEventReceiver(new String[]{"data.pay.list_package", "error.pay.list_package",
                "data.pay.create_order", "error.pay.create_order"}, this);
        setContentView(R.layout.activity_pick_price_package);
        message = (TextView) findViewById(R.id.message);

        ListView list = (ListView) findViewById(R.id.listView);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return packages.size();
            }

            @Override
            public Object getItem(int position) {
                return packages.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_price_package_list, parent, false);
                PricePackageEntity p = packages.get(position);
                ((TextView) item.findViewById(R.id.product_subject)).setText(p.getPackageName());
                ((TextView) item.findViewById(R.id.product_price)).setText(String.format("￥%.2f", p.totalPrice / 100.0));
                return item;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                message.setText("正在创建订单...");
                // Sends only the picked package's id; the resulting order comes back later as a
                // data.pay.create_order event.
                UIEventManager.sharedInstance().sendEventAsyn("ui.pay.create_order", packages.get(position).id);
            }
        });
        // The list is requested last, once the adapter is attached, so its answer has somewhere to
        // show.
        UIEventManager.sharedInstance().sendEventAsyn("ui.pay.list_package", null);
    }

    @Override
    protected void onDestroy() {
        // Removes this receiver from the event manager, matching the registration in onCreate.
        UIEventManager.sharedInstance().unregisterEventReceiver(this);
        super.onDestroy();
    }

    @Override
    public Boolean onEvent(UIEventManager manager, final String name, final Object param) {
        // All handling is posted to the UI thread because it changes the adapter and views; name
        // and param are final so the Runnable can capture them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (name.equals("data.pay.list_package")) {
                    // The whole list is replaced, not merged, and notifyDataSetChanged makes the
                    // ListView ask the adapter again.
                    packages = (List<PricePackageEntity>) param;
                    adapter.notifyDataSetChanged();
                } else if (name.equals("data.pay.create_order")) {
                    PricePackageBuyResponse order = (PricePackageBuyResponse) param;
                    // PaymentService.pay runs here on the UI thread with the order's ID and total
                    // price, and the boolean it returns picks the message.
                    boolean paid = PaymentService.pay(order.getOrderID(), order.getTotalPrice());
                    message.setText("订单 " + order.getOrderID() + (paid ? " 已支付" : " 未支付"));
                } else {
                    // Reached by the two error events registered in onCreate; a null param is
                    // shown as a network failure, otherwise its toString text is shown.
                    message.setText(param == null ? "未能连接服务器，请检查网络" : param.toString());
                }
            }
        });
        // true is returned at once, before the posted Runnable has run.
        return true;
    }

    @Override
    public Object onGet(UIEventManager manager, String getter) {
        return null;
    }

    @Override
    public Boolean onSet(UIEventManager manager, String setter, Object value) {
        return null;
    }
}
