/*
 * Supplies the rows of the countries_list string array to a spinner and shows a flag for each row.
 * The closed spinner shows only the flag, while the drop-down shows the label and the flag. The
 * flag is picked from the last bracketed code in the label, lowercased and loaded from the assets
 * file flags/<code>.png; if no code is found or loading fails, the flag is cleared. The entries
 * are loaded once in the constructor, and no data observers are kept.
 */
package com.dalromex.calldirek2.registration;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dalromex.calldirek2.R;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CountryAdapter implements SpinnerAdapter
{
    /**
     * The first .+ is greedy, so the group captures the last bracketed part of the label, for
     * example "PL" in "Poland (+48) [PL]". At least one character must come before the bracket.
     */
    private static final String COUNTRY_REGEX = ".+\\[(.+)\\]";
    private static final Pattern COUNTRY_REGEX_PATTERN = Pattern.compile(COUNTRY_REGEX);
            
    protected String[] mEntries;
    
    protected Context mContext;

    public CountryAdapter(Context context)
    {
        mContext = context;
        loadEntries(context);
    }

    /**
     * If the array resource is missing, the list is left empty, so getCount returns 0 and the
     * spinner shows no rows instead of failing.
     */
    private void loadEntries(Context context)
    {
        try
        {
            mEntries = context.getResources().getStringArray(R.array.countries_list);
        } catch (Resources.NotFoundException e)
        {
            Log.w("RegistrationActivity error loading country spiner entries: " + e);
            // disable countries along with widget
            mEntries = new String[0];
        }
    }

    public int getCount()
    {
        return mEntries.length;
    }

    public Object getItem(int pos)
    {
        return mEntries[pos];
    }

    /**
     * Every row reports id 0 and hasStableIds returns false, so rows cannot be told apart by id.
     */
    public long getItemId(int pos)
    {
        return 0;
    }

    public int getItemViewType(int pos)
    {
        return 0;
    }

    /**
     * The closed spinner uses getSpinnerView, whose layout has no label.
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        return getSpinnerView(pos, convertView, parent);
    }

    public int getViewTypeCount()
    {
        return 1;
    }

    public boolean hasStableIds()
    {
        return false;
    }

    public boolean isEmpty()
    {
        return getCount() == 0;
    }

    /**
     * No observers are stored, so any change to mEntries is never signalled to the spinner.
     */
    public void registerDataSetObserver(DataSetObserver arg0)
    {
    }

    public void unregisterDataSetObserver(DataSetObserver arg0)
    {
    }

    /**
     * Reuses convertView when one is given and otherwise inflates a drop-down row. The label and
     * the flag are both reset, so a recycled view does not keep an old row's values.
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item, null);
        }
        
        String entry = mEntries[position];
        
        TextView txt = (TextView) convertView.findViewById(R.id.label);
        txt.setText(entry);
            
        updateFlag(convertView, entry);

        return convertView;
    }
    
    /**
     * Only the flag is updated here, and the closed layout is never given the label text.
     */
    protected View getSpinnerView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_closed, null);
        }
        
        String entry = mEntries[position];
            
        updateFlag(convertView, entry);

        return convertView;
    }

    /**
     * Returns null when the label has no bracketed code or matching throws. Lowercasing with
     * Locale.US keeps the file name independent of the device language.
     */
    private String getCountryPrefixFromLabel(String label)
    {
        String result = null;
        
        try
        {
            Matcher matcher = COUNTRY_REGEX_PATTERN.matcher(label);
            if (matcher.find())
            {
                result = matcher.group(1).toLowerCase(Locale.US);
            }
        } catch (Exception e)
        {
            Log.w("RegistrationActivity error parsing country prefix: " + e);
        }
        
        return result;
    }
    
    /**
     * For example, the prefix "pl" gives "flags/pl.png".
     */
    private String getAssetFlagFilePathForPrefix(String prefix)
    {
        return String.format("flags/%s.png", prefix);
    }
    
    /**
     * Shows the flag matching the country in the label, or clears it.
     */
    protected void updateFlag(View convertView, String label)
    {
        String prefix = getCountryPrefixFromLabel(label);
        boolean flagSet = false;
        ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
        if (prefix != null)
        {
            try
            {
                String filePath = getAssetFlagFilePathForPrefix(prefix);
                Bitmap flagBitmap = getBitmapFromAsset(filePath);
                flag.setImageBitmap(flagBitmap);
                flagSet = true;
            } catch (Throwable t)
            {
                Log.w(String.format("RegistrationActivity error loading flag for prefix:%s e:%s", prefix, t));
            }
        }
        // Clearing the flag when none was set keeps a recycled row from showing the previous
        // country's flag.
        if (!flagSet)
        {
            flag.setImageBitmap(null);
        }
    }
    
    /**
     * An IOException from open propagates to updateFlag. The stream is closed in finally, and
     * errors from that close are swallowed, including a null stream after a failed open.
     * decodeStream returns null for data it cannot decode, which clears the image.
     */
    private Bitmap getBitmapFromAsset(final String strName) throws IOException
    {
        final AssetManager assetManager = mContext.getAssets();
        InputStream istr = null; 
        Bitmap bitmap = null;
        
        try
        {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
        } finally
        {
            try
            {
                istr.close();
            } catch (Exception e)
            {
            }
        }
        
        return bitmap;
    }
}
