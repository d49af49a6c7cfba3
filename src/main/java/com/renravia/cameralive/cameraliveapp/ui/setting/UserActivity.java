/*
 * Account screen that shows the user's code, billing counters and validity, refreshed through the
 * event manager. onCreate registers for "data.user.info" (unregistered in onDestroy) and hides
 * payment views according to the _BuildConfig switches. It then fills the views from cached
 * "cache.user_info" if present and requests fresh data with "ui.user.info". Each reply reaches
 * onEvent, which on the UI thread stops the refresh spinner and either shows a failure toast or
 * calls updateInfo. updateInfo formats durations with secToTimeString. Logout, purchase and the
 * back key each start another activity.
 */
package com.renravia.cameralive.cameraliveapp.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.widget.PullRefreshLayout;
import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp._BuildConfig;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.service.model.server.TerminalUserInfoResponse;
import com.renravia.cameralive.service.model.server.base.Const;
import com.renravia.pay.PickPricePackageActivity;

public class UserActivity extends Activity implements UIEventManager.IUIEventReceiver{
    Button logoutBtn;
    Button buyBtn;
    TextView userCodeView;
    TextView pointView;
    TextView liveConcurrencyView;
    TextView liveBillNumView;
    TextView recordBillNumView;
    TextView recordValidDatetimeView;
    PullRefreshLayout pullrefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any request is sent so the first reply is not missed. It stays
        // registered until onDestroy.
        UIEventManager.sharedInstance().registerEventReceiver(new String[]{"data.user.info"}, this);

        setContentView(R.layout.activity_user);


        // INVISIBLE rather than GONE, so the buy button keeps its space in the layout.
        if(!_BuildConfig.Switch.EnablePayment) {
            findViewById(R.id.buy_btn).setVisibility(View.INVISIBLE);
        }

        if(!_BuildConfig.Switch.ShowPaymentInfo) {
            findViewById(R.id.liveConcurrencyBox).setVisibility(View.GONE);
            findViewById(R.id.liveBillNumBox).setVisibility(View.GONE);
            findViewById(R.id.recordBillNumBox).setVisibility(View.GONE);
            findViewById(R.id.recordValidDatatimeBox).setVisibility(View.GONE);
            findViewById(R.id.tipBox).setVisibility(View.GONE);
        }

        userCodeView =  (TextView)findViewById(R.id.userCode);
        pointView =  (TextView)findViewById(R.id.point);
        liveConcurrencyView =  (TextView)findViewById(R.id.liveConcurrency);
        liveBillNumView = (TextView)findViewById(R.id.liveBillNum);
        recordBillNumView = (TextView)findViewById(R.id.recordBillNum);
        recordValidDatetimeView =  (TextView)findViewById(R.id.recordValidDatatime);

        logoutBtn = (Button)findViewById(R.id.logout_btn);
        buyBtn = (Button)findViewById(R.id.buy_btn);

        // Cached info gives immediate content. Only when nothing is cached is a request sent here.
        TerminalUserInfoResponse info = (TerminalUserInfoResponse)UIEventManager.sharedInstance().get("cache.user_info");
        if (info != null)
            updateInfo(info);
        else
            UIEventManager.sharedInstance().sendEventAsyn("ui.user.info",null);

        pullrefresh = (PullRefreshLayout) findViewById(R.id.pullrefresh);
        pullrefresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UIEventManager.sharedInstance().sendEventAsyn("ui.user.info",null);
            }
        });
        // The spinner is shown and a fresh request is sent whether or not the cache was used.
        // onEvent clears the spinner whether or not the reply carries data.
        pullrefresh.setRefreshing(true);
        UIEventManager.sharedInstance().sendEventAsyn("ui.user.info", null);

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is sent synchronously so it finishes before the login screen starts.
                // CLEAR_TASK with NEW_TASK removes this activity and the rest of its task, so Back
                // cannot return to the account screen.
                UIEventManager.sharedInstance().sendEventSyn("ui.user.logout", null);

                Intent intent = new Intent(UserActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                UserActivity.this.startActivity(intent);
            }
        });

        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserActivity.this, PickPricePackageActivity.class);
                UserActivity.this.startActivity(intent);

            }
        });
    }


    @Override
    protected void onDestroy() {
        UIEventManager.sharedInstance().unregisterEventReceiver(this);
        super.onDestroy();
    }

    /**
     * Splits seconds into minutes, hours, days, 30-day months and 12-month years, then prints from
     * the largest nonzero unit down. With monthMode false, the year, month and day branches are
     * skipped and hours are not reduced modulo 24, so 90000 s gives "25时0分0秒". With monthMode
     * true, 90061 s gives 1 day, 1 hour, 1 minute and 1 second. Zero gives seconds only.
     */
    String secToTimeString(Long seconds,Boolean monthMode)
    {
        Long mins = seconds/60;
        Long hours = mins/60;
        Long days = hours/24;
        Long months = days/30;
        Long years = months/12;

        Long new_months = months%12;
        Long new_days = days%30;
        if(monthMode)
            hours = hours%24;
        Long new_mins = mins%60;
        Long new_seconds = seconds%60;

        if(years>0 && monthMode)
        {
            return String.valueOf(years) + "年" + String.valueOf(new_months) +"月" + String.valueOf(new_days) +"天"+
                    String.valueOf(hours) + "时" + String.valueOf(new_mins) +"分" +  String.valueOf(new_seconds) + "秒";
        }
        else if(new_months>0 && monthMode)
        {
            return String.valueOf(new_months) +"月" + String.valueOf(new_days) +"天"+ String.valueOf(hours) + "时"
                    + String.valueOf(new_mins) +"分" + String.valueOf(new_seconds) + "秒";
        }
        else if(new_days>0 && monthMode)
        {
            return String.valueOf(new_days) +"天" + String.valueOf(hours) + "时" + String.valueOf(new_mins) +"分" + String.valueOf(new_seconds) + "秒";
        }
        else if(hours>0)
        {
            return String.valueOf(hours)+"时" + String.valueOf(new_mins) +"分" + String.valueOf(new_seconds) + "秒";
        }
        else if(new_mins>0){
            return String.valueOf(new_mins) +"分" + String.valueOf(new_seconds) + "秒";
        }
        else{
            return String.valueOf(new_seconds) + "秒";
        }
    }

    void updateInfo(TerminalUserInfoResponse info)
    {
        // The user name is added in parentheses only when it is present and non-empty.
        if(info.getUserName() !=null && info.getUserName().length()>0)
            userCodeView.setText(info.getUserCode()+ " ( " + info.getUserName()+ " )");
        else
            userCodeView.setText(info.getUserCode());
        liveConcurrencyView.setText(info.getLiveConcurrency().toString());
        // The bill type is compared against the enum ordinals. Pack shows the package end
        // datetime, Plane formats the live bill number as a duration, and any other value leaves
        // the previous text in place.
        if(info.getLiveBillType() == Const.LiveBillType.Pack.ordinal())
            liveBillNumView.setText("包月到:" + info.getLivePricePackageEndDatetime());
        else if(info.getLiveBillType() == Const.LiveBillType.Plane.ordinal())
            liveBillNumView.setText(secToTimeString(info.getLiveBillNum(),false));
        recordBillNumView.setText(secToTimeString(info.getRecordBillNum(),false));
        // Record validity is treated as seconds and truncated to whole days, so 200000 gives "2天".
        recordValidDatetimeView.setText(Long.toString(info.getRecordValidDatatime()/3600/24)+"天");
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens SettingsActivity instead of finishing. Returning true skips the default back
        // handling, so this activity stays in the stack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Boolean onEvent(UIEventManager manager, String eventName, Object message) {
        // The reply is handled inside runOnUiThread because the views can only be changed there. A
        // null message counts as a failure: only the toast is shown, and the previous values stay
        // on screen.
        if(eventName.equalsIgnoreCase("data.user.info")){
            final TerminalUserInfoResponse info = (TerminalUserInfoResponse) message;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pullrefresh.setRefreshing(false);
                    if(info == null)
                        Toast.makeText(UserActivity.this,"更新用户信息失败，请检查网络",Toast.LENGTH_LONG).show();
                    else
                        updateInfo(info);
                }
            });

        }

        return null;
    }

    @Override
    public Object onGet(UIEventManager manager, String eventName) {
        return null;
    }

    @Override
    public Boolean onSet(UIEventManager manager, String eventName, Object message) {
        return null;
    }



}
