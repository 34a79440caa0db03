/*
 * Checks that theme details first come from the bundled properties and that after updateProperties
 * a later getThemeDetail returns the model's values, the int downloads count included.
 */
package com.zenlanor.cma.clauncher.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.zenlanor.cma.clauncher.theme.ThemeModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void themeDetailComesFromPropertiesUntilTheStoreUpdatesIt() {
        Context context = RuntimeEnvironment.getApplication();
        // The expected values come from the properties in the test's assets; the details page has
        // type "text", unlike the image pages ThemePreviewActivity builds.
        Bundle detail = Util.getThemeDetail(context);
        assertEquals("text", detail.getString("type"));
        assertEquals("Simple Blue", detail.getString("title"));
        assertEquals("Simple", detail.getString("category"));
        assertEquals(0, detail.getInt("downloads"));

        ThemeModel model = new ThemeModel();
        model.setTitle("Ocean");
        model.setAuthor("Store Author");
        model.setCategory("Nature");
        model.setDate("2014-06-01");
        model.setDescription("From the store");
        model.setDownloads(1234);
        // Stores the model through Util; the second read then checks every field coming back
        // through getThemeDetail rather than the model itself.
        Util.updateProperties(context, model);

        detail = Util.getThemeDetail(context);
        assertEquals("Ocean", detail.getString("title"));
        assertEquals("Store Author", detail.getString("author"));
        assertEquals("Nature", detail.getString("category"));
        assertEquals("2014-06-01", detail.getString("date"));
        assertEquals("From the store", detail.getString("description"));
        assertEquals(1234, detail.getInt("downloads"));
    }
}
