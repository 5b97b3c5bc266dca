/*
 * Shared base for the registration screens. onCreate inflates the subclass layout, finds the
 * terms, privacy and country views, wires them, and picks a starting country from the saved
 * registration country or, when that is empty, from the network country. Country rows are read as
 * text that holds a calling code inside "(+...)" and an ISO code inside "[...]", and the lookup
 * helpers search for these markers. When an account is known, the two dialogs lead to
 * setUserDataAndGo, which stores the credentials in settings and replaces this screen with Main.
 */
package com.dalromex.calldirek2.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dalromex.calldirek2.Main;
import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieActivity;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.dialer.SimpleWebView;
import com.dalromex.calldirek2.settings.SettingsEditor;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

public abstract class BaseRegistrationActivity extends VippieActivity
{
    public static final long VIPPIE_LOGO_HIDE_DELAY = 500;
    
    protected Context mContext;
    
    protected Spinner mCountriesSpinner;
    
    protected Button mTerms, mPrivacy;
    protected LinearLayout mTermsSection;

    protected CountryAdapter mCountriesAdapter;
    /**
     * Index of the selected row in mCountriesAdapter. The selection listener keeps it in step with
     * the spinner, and it falls back to 0 when nothing is selected.
     */
    protected int mCurrentPosition = 0;
    
    protected Handler mHandler = new Handler();
        
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {    
        // The layout is set first so that every setup call below can find its views. The spinner
        // must exist before setupCountriesSpiner and setupCountryChooseListener use it.
        this.setContentView(getLayoutID());        
        mContext = this;
        setupBasicRegUi();
        setupTermsListener();
        setupPrivacyListener();
        setupCountriesSpiner();
        setupCountryChooseListener();
        super.onCreate(savedInstanceState);
    }
    
    private void setupBasicRegUi()
    {
        mTerms = (Button) findViewById(R.id.registration_terms);
        mPrivacy = (Button) findViewById(R.id.registration_privacy);
        mTermsSection = (LinearLayout) findViewById(R.id.terms);
        mCountriesSpinner = (Spinner) findViewById(R.id.registration_country_spiner);
    }
    
    /**
     * Opens the terms address in SimpleWebView with zooming forced on; openPrivacyPolicyWebView
     * does the same with the privacy address. The click listeners call through these protected
     * methods, so subclasses can override what opens.
     */
    protected void openLegalWebView()
    {
        String uri = getString(R.string.dialer_eula);
        
        Intent intent = new Intent(BaseRegistrationActivity.this, SimpleWebView.class);
        SimpleWebView.setWebViewUri(intent, uri);
        SimpleWebView.setWebZoomingForce(intent, true);
        startActivity(intent);
    }

    protected void openPrivacyPolicyWebView()
    {
        String uri = getString(R.string.dialer_privacy);
        
        Intent intent = new Intent(BaseRegistrationActivity.this, SimpleWebView.class);
        SimpleWebView.setWebViewUri(intent, uri);
        SimpleWebView.setWebZoomingForce(intent, true);
        startActivity(intent);
    }
    
    protected void setupTermsListener()
    {
        mTerms.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openLegalWebView();
            }
        });
    }

    protected void setupPrivacyListener()
    {
        mPrivacy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPrivacyPolicyWebView();
            }
        });
    }    
    
    protected abstract int getLayoutID();
    
    /**
     * Any failure is logged and the keyboard stays shown. This includes the case where no view
     * holds focus and getCurrentFocus returns null.
     */
    protected void hideKeyboard()
    {
       try
       {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
       } catch(Exception e)
       {
           Log.e("Problem hiding keyboard, will not hide", e);
       }
    }
    
    /**
     * Skips the dialog when the activity is already finishing, since its window may be going away.
     * Confirming calls onExistingAccount with the four given values.
     */
    protected void showExistingAccountDialog(String login, String password, String countryCode, String displayname)
    {
        if (!isFinishing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseRegistrationActivity.this);
            String dialogText = getText(R.string.registration_existing_account).toString();
    
            builder.setTitle(R.string.app_name)
                    .setMessage(dialogText)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    onExistingAccount(login, password, countryCode, displayname);
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    /**
     * Differs from showExistingAccountDialog only in its message, and confirming leads to the same
     * onExistingAccount hook.
     */
    protected void showAccountActivated(String login, String password, String countryCode, String displayname)
    {
        if (!isFinishing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseRegistrationActivity.this);
            String dialogText = getText(R.string.registration_activated_account).toString();
    
            builder.setTitle(R.string.app_name)
                    .setMessage(dialogText)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    onExistingAccount(login, password, countryCode, displayname);
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Hook reached from both dialogs. By default it stores the account and opens Main.
     */
    protected void onExistingAccount(String login, String password, String countryCode, String displayname)
    {
        setUserDataAndGo(login, password, countryCode, displayname);
    }

    /**
     * Commits all six settings before starting Main, so the next screen sees a registered user
     * whose first run is done. finish then removes this screen from the back stack.
     */
    protected void setUserDataAndGo(String login, String password, String countryCode, String displayname)
    {
        // set settings
        final SettingsEditor editor = VippieApplication.getSettings().getEditor();

        editor.get("settings_key_user_name").setValue(login);
        editor.get("settings_key_password").setValue(password);
        editor.get("settings_key_first_run").setValue(false);
        editor.get("settings_key_registered").setValue(true);
        editor.get("settings_key_country_code").setValue(countryCode);
        editor.get("settings_key_display_name").setValue(displayname);
        editor.commit();

        startActivity(new Intent(BaseRegistrationActivity.this, Main.class));
        finish();
    }
    
    protected String getRegistrationNumber()
    {
        Settings settings = VippieApplication.getSettings();
        
        return settings.getRegistrationNumber();
    }
    
    /**
     * Read by setupCountriesSpiner, where an empty string means no saved country and switches the
     * lookup to the network ISO.
     */
    protected String getRegistrationCountry()
    {
        Settings settings = VippieApplication.getSettings();
        
        return settings.getRegistrationCountry();
    }
    
    /**
     * A saved calling code takes priority, and the network country ISO is used only when that code
     * is the empty string. Either lookup falls back to row 0 when no row matches.
     */
    private void setupCountriesSpiner()
    {
        mCountriesAdapter = new CountryAdapter(this);
        mCountriesSpinner.setAdapter(mCountriesAdapter);
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);        
        String countryCode = getRegistrationCountry();
        Log.d("Recieved countryCode: " + countryCode);
        if (!"".equals(countryCode))
        {
            mCurrentPosition = findCountryPosByCc(countryCode);
        } else
        {
            String iso = manager.getNetworkCountryIso();
            Log.d("Recieved countryIso: " + iso);
            mCurrentPosition = findCountryPosByIso(iso);
        }        
        mCountriesSpinner.setSelection(mCurrentPosition);        
    }
    
    protected void setupCountryChooseListener()
    {
        // mCurrentPosition changes only here, so getChosenCountryPrefix always reads the user's
        // last pick.
        mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener ()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
               mCurrentPosition = position; 
                
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
               mCurrentPosition = 0;
            }
        });        
        
    }
    
    /**
     * Returns the text between "(+" and the next ")" in the selected row. For a row "Poland (+48)
     * [PL]", begin lands just after "(+" and end at ")", which gives "48".
     */
    protected String getChosenCountryPrefix()
    {
        String temp = mCountriesAdapter.getItem(mCurrentPosition).toString();
        int begin = temp.indexOf("(+") + 2;
        int end = temp.indexOf(")", begin);
        
        return temp.substring(begin, end);        
    }
    
    /**
     * Searches for the ISO code uppercased and wrapped in brackets, so "de" finds the first row
     * that contains "[DE]". An empty code or no match returns 0, the first row.
     */
    protected int findCountryPosByIso(String iso)
    {
        if(!iso.equals(""))
        {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++)
            {
                if (mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]"))
                {
                    return i;
                }
            }
        }
        return 0;
    }
    
    /**
     * Matches "(+" plus cc plus ")" as plain text, so cc "1" finds a row with "(+1)" but not one
     * with "(+12)". Returns 0 when cc is empty or no row matches.
     */
    protected int findCountryPosByCc(String cc)
    {
        if(!cc.equals(""))
        {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++)
            {
                if (mCountriesAdapter.getItem(i).toString().contains("(+" + cc + ")"))
                {
                    return i;
                }
            }
        }
        
        return 0;
    }
    
    /**
     * Uses the same bracketed ISO search as findCountryPosByIso, but returns the row's calling
     * code through extractCountryCode, or the empty string when no row matches.
     */
    protected String findCountryCcByIso(String iso)
    {
        if(!iso.equals(""))
        {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++)
            {
                if (mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]"))
                {
                    return extractCountryCode(mCountriesAdapter.getItem(i).toString());
                }
            }
        }
        
        return "";
    }
    
    /**
     * start is the index just after "(+", and end is the first ")" in the row. For "X (+44) [GB]",
     * start is 4 and end is 6, which gives "44". When end does not follow start, or an exception
     * is logged, the empty string is returned.
     */
    protected String extractCountryCode(String countryRow)
    {
        String code = "";
        try
        {
            final String startString = "(+";
            final String endString = ")";
            final int start = countryRow.indexOf(startString) + startString.length();
            final int end = countryRow.indexOf(endString);
            if(start > -1 && end > start)
            {
                code = countryRow.substring(start, end);
            }
        } catch (Exception e)
        {
            Log.e("Error getting country code from iso", e);
        }
        
        return code;
    }
    
    /**
     * Joins the code and the number with no separator, so "48" and "600100200" give "48600100200".
     */
    protected String prepareDisplayName(String countryCode, String rawNumber)
    {
        return countryCode + rawNumber;
    }
}
