/*
 * Settings screen made of a toolbar and a PreferenceFragment loaded from R.xml.setting. The
 * fragment fills summaries and titles for the version, contact-account and list preferences. It
 * registers itself as the change listener and sends each key either to a switch handler or to a
 * summary refresher. Turning the contacts switch on or off starts a contacts permission request
 * with code 1700. The activity's onRequestPermissionsResult receives that same code and warns the
 * user when the permission is denied.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.Window;

import app.client.DisplaySizes;
import app.client.PermissionUtil;
import app.client.Preferences;

public class ActivityConfig extends Activity {
	
	/**
	 * Nested static so the framework can recreate it with its no-argument constructor; it reaches
	 * the host only through getActivity.
	 */
	public static class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

		public Activity activity;

		@SuppressWarnings("deprecation")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.setting);

			this.activity = getActivity();
			
			Preference product = findPreference("product_version");
			if(product != null) {
				Context context = this.getActivity();
			    PackageManager pm = context.getPackageManager();
			    ApplicationInfo appInfo;
			    try {
			        // If the package lookup fails, the title falls back to "Unknown" and is not
			        // left empty.
			        appInfo = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
			    } catch (final PackageManager.NameNotFoundException e) {
			    	appInfo = null;
			        e.printStackTrace();
			    }
			    final String appName = (String)(appInfo != null ? pm.getApplicationLabel(appInfo) : "Unknown");

				// If the version lookup fails, version stays null, and the summary shows the word
				// "null".
				String version = null;
				try {
					Context ctx = this.getActivity();
					version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				String desc = " Build version " +  version
						+ "\n Copyright. Sample Soft.";
				
		        product.setSummary(desc);
		        product.setTitle(appName);
			}

            // Each switch lookup is null-checked, so the XML can leave out any of these keys
            // without a crash.
            SwitchPreferenceEx prefCapImage = (SwitchPreferenceEx) findPreference("cap_private_image");
            if(prefCapImage != null) {
                prefCapImage.setOnPreferenceChangeListener(this);
            }

            SwitchPreferenceEx prefCapOri = (SwitchPreferenceEx) findPreference("cap_orientation");
            if(prefCapOri != null) {
                prefCapOri.setOnPreferenceChangeListener(this);
            }

            SwitchPreferenceEx prefDupCheck = (SwitchPreferenceEx) findPreference("save_add_duplicate");
            if(prefDupCheck != null) {
                prefDupCheck.setOnPreferenceChangeListener(this);
            }

            SwitchPreferenceEx prefRegContact = (SwitchPreferenceEx) findPreference("save_add_contacts");
			if(prefRegContact != null) {
				prefRegContact.setOnPreferenceChangeListener(this);
			}

            SwitchPreferenceEx prefFirstFocus = (SwitchPreferenceEx) findPreference("cap_focus_first");
            if(prefFirstFocus != null) {
                prefFirstFocus.setOnPreferenceChangeListener(this);
            }

			// The stored value is a ";"-separated list. A missing value, or one without ";", is
			// replaced by the default "tnull/nnull;" and written back.
			Preference contactAccounts = findPreference("save_contact_account");
			if(contactAccounts != null) {
				String accounts = Preferences.getInstance(this.getActivity()).getString("save_contact_account");
				if(accounts == null || accounts.contains(";") == false) {
					accounts = "tnull/nnull;";
					Preferences.getInstance(this.getActivity()).putString("save_contact_account", accounts);
				}
				
				String word_contact = getResources().getString(R.string.com_word_contact);
				String word_device = getResources().getString(R.string.com_word_device);
				// The placeholder tokens become localized words. For example, "tnull/nnull;"
				// splits into one entry, since split drops the trailing empty string, giving the
				// summary " > <contact>/<device>" plus a newline.
				accounts = accounts.replace("tnull", word_contact).replace("nnull", word_device);
				accounts = accounts.replace("com.google", "Google");
				String[] list = accounts.split(";");
				
		        StringBuilder sb = new StringBuilder();
		        for(String name:list) {
		        	sb.append((" > " + name).replace(";", ""));
		        	sb.append("\n");
		        }
				contactAccounts.setSummary(sb.toString());
			}
            
            // The three list preferences show their current choice in the title, as "label :
            // entry".
            Preference name_front = findPreference("reg_lang_front");
    		setListSummary(name_front, getResources().getString(R.string.label_ncf), null);
    		name_front.setOnPreferenceChangeListener(this);
    		
            Preference name_back = findPreference("reg_lang_back");
    		setListSummary(name_back, getResources().getString(R.string.label_ncb), null);
    		name_back.setOnPreferenceChangeListener(this);
    		
            Preference cond_duplicate = findPreference("reg_cond_duplicate");
    		setListSummary(cond_duplicate, getResources().getString(R.string.label_duplate_cond), null);
    		cond_duplicate.setOnPreferenceChangeListener(this);
		}
		
		/**
		 * With a null value, the stored value is used. A non-null value has to be one of the
		 * list's entry values, because its index selects the shown entry; if the value is still
		 * null, the title is left unchanged.
		 */
		public void setListSummary(Preference pref, String label, String value) {
			if(pref == null) return;
			
			ListPreference prefList = (ListPreference)pref;
			if(value == null) value = prefList.getValue();
			if(value != null) {
				int index = prefList.findIndexOfValue(value);
				String summary = label + " : " + prefList.getEntries()[index];
				prefList.setTitle(summary);
			}
		}
		
		/**
		 * The account title shows the value itself, while the password title is masked as
		 * "********". An empty value shows " : known" for either key. Other keys change nothing.
		 */
		public void updateLoginSummary(Preference pref, String key, String value) {
			Preferences prefs = Preferences.getInstance(this.getActivity());
			
			if(key.equals("login_uid")) {
				pref.setSummary(getResources().getString(R.string.com_word_com_user_account));
				if(value.length() > 0) {
					pref.setTitle(getResources().getString(R.string.com_word_user_account)
							+ " : " + value);
				} else {
					pref.setTitle(getResources().getString(R.string.com_word_user_account)
							+ " : known");
				}
			}
			if(key.equals("login_pwd")) {
				pref.setSummary(getResources().getString(R.string.com_word_auto_password));
				if(value.length() > 0) {
					pref.setTitle(getResources().getString(R.string.com_word_password)
							+ " : ********");
				} else {
					pref.setTitle(getResources().getString(R.string.com_word_password)
							+ " : known");
				}
			}
		}

		/**
		 * Only "save_add_contacts" acts, and it checks permissions whether the switch is turned on
		 * or off. If they are not yet granted, checkPermissions runs with request code 1700 and a
		 * toast explains why.
		 */
		public final void onSwitchChanged(SwitchPreferenceEx pref, String key, boolean newValue) {
			if(key.equals("save_add_contacts")) {
				String[] perms = PermissionUtil.contactPermissions; // 권한확인 하기

				if(PermissionUtil.checkPermissions(activity, 1700, perms) == false){
					String alert = getResources().getString(R.string.mesg_contact);
					AppUtil.showToast(activity, alert, 0, 0);
				}
			}
		}

        @Override
        public boolean onPreferenceChange(Preference pref, Object value) {
            String key = pref.getKey();

            if (key.equals("cap_private_image")) {
                onSwitchChanged((SwitchPreferenceEx) pref, "cap_private_image", (Boolean) value);
                return true;
            }

            if (key.equals("cap_orientation")) {
                onSwitchChanged((SwitchPreferenceEx) pref, "cap_orientation", (Boolean) value);
                return true;
            }

            if (key.equals("save_add_contacts")) {
                onSwitchChanged((SwitchPreferenceEx) pref, "save_add_contacts", (Boolean) value);
                return true;
            }

            if (key.equals("reg_cond_duplicate")) {
                setListSummary(pref, getResources().getString(R.string.label_duplate_cond), (String) value);
                return true;
            }

            if (key.equals("reg_lang_front")) {
                setListSummary(pref, getResources().getString(R.string.label_ncf), (String) value);
                return true;
            }

            if (key.equals("reg_lang_back")) {
                setListSummary(pref, getResources().getString(R.string.label_ncb), (String) value);
                return true;
            }

            if (key.equals("login_uid")) {
                updateLoginSummary(pref, "login_uid", (String) value);
                return true;
            }

            if (key.equals("login_pwd")) {
                updateLoginSummary(pref, "login_pwd", (String) value);
                return true;
            }

            // Returning true for every key, including unknown ones, lets each change be saved.
            return true;
        }
	};

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right); // 닫힘 에니메이션
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left); // 열림 에니메이션
		
		AppUtil.setupWindow(this);
		
        // Has to come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_config);
		
		final ViewBarTool toolBar = (ViewBarTool)findViewById(R.id.toolBar);
        toolBar.setButtonIcon(0, R.drawable.icb_nav_goleft);
        toolBar.titleText.setTextColor(Color.BLACK);
        toolBar.setBottomLineVisible(true);
        
		String title = DisplaySizes.getResourceString(this, R.string.config_title);
		
		toolBar.titleText.setText(title);
		toolBar.setBarColor(Color.WHITE);
		
		toolBar.setButtonVisible(1, false);
		toolBar.setButtonVisible(2, false);
        toolBar.setOnNotify(new ViewBarTool.OnToolButtonListener() {
            @Override
            public void onButtonClick(View v, int id) {
                switch(id) {
                    case 0: // 뒤로가기
                        ActivityConfig.this.finish();
                        break;
                }
            }

            @Override
            public void onButtonLongClick(View v, int id) {
            }
        });
		
		// Puts the settings fragment into content_frame; replace keeps a single fragment there.
		getFragmentManager().beginTransaction()
				.replace(R.id.content_frame, new SettingFragment()).commit();
	}

	// 사용자의 권한승인 요청결과
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perms, int[] results) {
        // 1700 is the request code used by SettingFragment.onSwitchChanged for the contacts
        // permission.
        if(reqCode == 1700) {
			String desc = getResources().getString(R.string.mesg_contact);
			// If any requested permission was refused, the same contact notice is shown as a
			// toast.
			boolean result = PermissionUtil.allGranted(results);
            if(result == false) {
                AppUtil.showToast(this, desc, 0, 0);
            }
        }
    }
}
