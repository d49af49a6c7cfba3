/*
 * Shows the stream-transfer servers that arrive through the event manager as a list of mutually
 * exclusive checkboxes, and stores the chosen server in LocalCache. The activity only hosts
 * StreamTransferFragment in its content view. The fragment subscribes to "data.stream_transfer" in
 * onStart and then asks for the list asynchronously with "ui.stream_transfer". onEvent rebuilds
 * the screen from the reply and keeps the list in the data field, which onPreferenceClick uses to
 * map a clicked row back to its entity. The subscription is dropped in onStop, so replies that
 * arrive while the fragment is stopped are not shown.
 */
package com.renravia.cameralive.cameraliveapp.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.service.LocalCache;
import com.renravia.cameralive.service.model.server.StreamTransferEntity;
import com.renravia.cameralive.service.model.server.StreamTransferResponse;

import java.util.List;

public class StreamTransferActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new StreamTransferFragment())
                .commit();
    }

    public static class StreamTransferFragment extends PreferenceFragment implements UIEventManager.IUIEventReceiver, Preference.OnPreferenceClickListener {
        /**
         * Holds the last server list received, or null until the first reply. Its indices match
         * the checkbox positions because onEvent clears the screen and then adds one preference
         * per entry, in list order.
         */
        List<StreamTransferEntity> data;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_empty);
        }

        @Override
        public void onStart() {
            super.onStart();
            // The receiver is registered before the request is sent, so a receiver already exists
            // when the reply comes back.
            UIEventManager.sharedInstance().registerEventReceiver(
                    new String[]{"data.stream_transfer"},
                    this);

            UIEventManager.sharedInstance().sendEventAsyn(
                    "ui.stream_transfer",
                    null);

        }

        @Override
        public void onStop() {
            UIEventManager.sharedInstance().unregisterEventReceiver(this);
            super.onStop();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            int i = 0;
            // Walks every row, unchecking every checkbox except the clicked one so that at most
            // one stays checked, and saves the entity at the clicked row's position. For example,
            // a click on the third row saves data.get(2). Nothing is saved if the list has not
            // arrived yet or is shorter than the screen.
            for (i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                Preference p = getPreferenceScreen().getPreference(i);
                if (p != preference) {
                    if (p instanceof CheckBoxPreference)
                        ((CheckBoxPreference) p).setChecked(false);
                }
                else {
                    if (data != null) {
                        if (data.size() > i) {
                            StreamTransferEntity selectedStreamTransfer = data.get(i);
                            LocalCache cache = new LocalCache(getActivity());
                            cache.setStreamTransfer(selectedStreamTransfer);
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public Boolean onEvent(UIEventManager manager, String eventName, Object message) {
            if (eventName.equalsIgnoreCase("data.stream_transfer")) {
                StreamTransferResponse response = (StreamTransferResponse) message;
                // A null reply leaves the current rows and the data field unchanged.
                if (response != null){
                    LocalCache cache = new LocalCache(getActivity());
                    // The saved selection is read before the screen is rebuilt, so the matching
                    // new row can be checked again.
                    StreamTransferEntity cached = cache.getStreamTransfer();
                    getPreferenceScreen().removeAll();

                    data = response.getStreamTransfers();

                    for (StreamTransferEntity desc : data) {
                        CheckBoxPreference p = new CheckBoxPreference(getActivity());
                        p.setTitle(desc.getServerName());
                        p.setSummary(desc.getInternetIp());
                        p.setOnPreferenceClickListener(this);
                        if (cached != null) {
                            // Rows are matched to the saved selection by server key, ignoring
                            // case, and not by object identity.
                            if (cached.getServerKey().equalsIgnoreCase(desc.getServerKey())) {
                                p.setChecked(true);
                            }
                        }
                        getPreferenceScreen().addPreference(p);
                    }
                }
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

}
