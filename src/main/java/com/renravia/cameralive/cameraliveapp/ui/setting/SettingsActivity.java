package com.renravia.cameralive.cameraliveapp.ui.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp._BuildConfig;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.model.Const;
import com.renravia.cameralive.cameraliveapp.service.LocalCache;
import com.renravia.cameralive.cameraliveapp.ui.LiveActivity;
import com.renravia.cameralive.cameraliveapp.ui.RoomListActivity.RoomListActivity;
import com.renravia.cameralive.cameraliveapp.util.Util;
import com.renravia.cameralive.service.model.server.NoticeEntity;
import com.renravia.pay.PickPricePackageActivity;

import java.util.List;

/**
 * A {@link PreferenceActivity} that presents the application settings as a
 * single list.
 */
public class SettingsActivity extends PreferenceActivity {

	Boolean returnToLiveActivity=false;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (getIntent()!=null) {
			// The extra defaults to false, so back returns to the room list unless a caller sets
			// it.
			returnToLiveActivity = getIntent().getBooleanExtra("returnToLiveActivity", false);
		}
		setupSimplePreferencesScreen();
		// Removal happens after initPrefrences, so later calls to findPreference("price") return
		// null. That is why every preference used there is null-checked.
		if (!_BuildConfig.Switch.EnablePayment)
			getPreferenceScreen().removePreference(getPreferenceScreen().findPreference("price"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back either reopens LiveActivity on top of the stack or starts RoomListActivity in a
		// cleared task.
		if (keyCode ==KeyEvent.KEYCODE_BACK) {
			if (returnToLiveActivity) {
				startActivity(new Intent(this, LiveActivity.class));
			} else {
				Intent intent = new Intent(this, RoomListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

				startActivity(intent);
			}
			return  true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 for a value not in the list, which clears the
				// summary.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);

			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			// Returning true lets the new value be saved.
			return true;
		}
	};

	/**
	 * Loads the settings screen from its XML resource and initializes the
	 * preferences.
	 */
	private void setupSimplePreferencesScreen() {

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity
		// APIs.


		addPreferencesFromResource(R.xml.pref_settings);

		initPrefrences();
	}
	/**
	 * Re-runs initPrefrences on every resume, so login state and the notice title refresh after
	 * returning from the login or user screens. On first start this runs after the call made from
	 * onPostCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initPrefrences();
	}
	private void initPrefrences(){
		Preference prefrence_login = getPreferenceScreen().findPreference("login");
		Preference prefrence_about = getPreferenceScreen().findPreference("about");
		Preference prefrence_price = getPreferenceScreen().findPreference("price");
		Preference prefrence_notice= getPreferenceScreen().findPreference("notice");
		Preference prefrence_help= getPreferenceScreen().findPreference("help");
		Preference prefrence_live_quality=getPreferenceScreen().findPreference("live_quality");
		Preference prefrence_network_test=getPreferenceScreen().findPreference("network_test");
		Preference prefrence_stream_stransfer=getPreferenceScreen().findPreference("stream_transfer");

		if (prefrence_about!=null)
			prefrence_about.setIntent(new Intent(this, AboutActivity.class));
		if (prefrence_price!=null)
			prefrence_price.setIntent(new Intent(this, PickPricePackageActivity.class));
		if (prefrence_notice!=null)
			prefrence_notice.setIntent(new Intent(this, NoticeListActivity.class));
		if (prefrence_help!=null)
			prefrence_help.setIntent(new Intent(this,HelpActivity.class));
		if (prefrence_live_quality!=null)
			prefrence_live_quality.setIntent(new Intent(this,QualityActivity.class));

		if (prefrence_network_test!=null )
			prefrence_network_test.setIntent(new Intent(this,NetworkTest.class));
		if (prefrence_stream_stransfer!=null)
			prefrence_stream_stransfer.setIntent(new Intent(this, StreamTransferActivity.class));


		// After the first removal, findPreference returns null, so repeated calls on resume skip
		// these removals.
		if (!_BuildConfig.Switch.EnableNotice && prefrence_notice!=null){
			getPreferenceScreen().removePreference(prefrence_notice);
		}
		if (!_BuildConfig.Switch.EnableStreamStransfer && prefrence_stream_stransfer!=null) {
			getPreferenceScreen().removePreference(prefrence_stream_stransfer);
		}

		// A missing login state counts as not logged in. loginState is an Integer compared with an
		// int ordinal, so it is unboxed and compared by value.
		Integer loginState=new LocalCache(this).getLoginState();
		if (loginState==null)
			loginState=(Const.LoginState.NoLogin.ordinal());
		if (loginState==(Const.LoginState.Login.ordinal())) {
			// The login preference is not null-checked, so pref_settings must define the key
			// "login".
			prefrence_login.setTitle("已登录");
			prefrence_login.setSummary(new LocalCache(this).getUserCode());
			prefrence_login.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, UserActivity.class));
					// Returning false leaves the click unconsumed, so an intent attached to this
					// preference would also be started.
					return false;
				}
			});
		} else {
			prefrence_login.setTitle("登录");
			prefrence_login.setSummary("请登录");
			prefrence_login.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
					return false;
				}
			});
		}
		if (prefrence_about!=null) {
			PackageManager packageManager = this.getPackageManager();
			PackageInfo packageInfo = null;
			try {
				packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
				// The summary is versionName(versionCode), with D appended when debuggable. For
				// example, 1.2 with code 5 gives "1.2(5D)".
				prefrence_about.setSummary(packageInfo.versionName+"("+ packageInfo.versionCode+ (Util.isDebuggable(this) ? "D" : "")+")");
			} catch (android.content.pm.PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The notice summary is refreshed only when the about preference exists, because this
			// block is nested in that check.
			if (prefrence_notice!=null){
				List<NoticeEntity> list= (List<NoticeEntity>) UIEventManager.sharedInstance().get("cache.notice.list");
				// Shows the newest cached notice title. A null or empty list leaves the previous
				// summary in place.
				if (list!=null && list.size()>0)
					prefrence_notice.setSummary(list.get(0).getTitle());
			}
		}
	}
	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}


}
