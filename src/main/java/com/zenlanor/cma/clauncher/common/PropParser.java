/*
 * Loads properties from an asset read as UTF-8 and hands out values by key, with an empty string
 * for any key that is absent.
 */
package com.zenlanor.cma.clauncher.common;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Reads a properties file from the assets (UTF-8).
 */
public class PropParser {

    private Context mContext;
    private Properties mProperties = new Properties();

    public PropParser(Context context) {
        mContext = context;
    }

    public void load(String name) {
        InputStream in = null;
        try {
            in = mContext.getAssets().open(name);
            // Each load adds to the same Properties, so a later asset's key replaces an earlier
            // value; an asset that fails to open is skipped.
            mProperties.load(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    // "" when the key is absent
    public String get(String key) {
        return mProperties.getProperty(key, "");
    }
}
