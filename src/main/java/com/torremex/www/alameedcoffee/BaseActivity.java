/*
 * Base for toolbar screens: initDrawableMenu builds a white menu drawable mirrored for Arabic, and
 * initToolBar installs toolbar as the action bar with that drawable and a title.
 */
package com.torremex.www.alameedcoffee;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;

public class BaseActivity extends AppCompatActivity {
    protected MaterialMenuDrawable materialMenu;
    protected Toolbar toolbar;


    public void initDrawableMenu() {
        materialMenu = new MaterialMenuDrawable(BaseActivity.this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        if (GlobalConstants.UserLanguage != null) {
            if (GlobalConstants.UserLanguage.equals("ar"))
                this.materialMenu.setRTLEnabled(true);
            else if (GlobalConstants.UserLanguage.equals("en"))
                this.materialMenu.setRTLEnabled(false);
        }
    }

    /**
     * Subclasses must assign toolbar and materialMenu first. A title of 0 means no resource, so
     * typeFaceTitle is used if non-null; otherwise the string resource is shown and typeFaceTitle
     * is ignored.
     */
    public void initToolBar(Resources resources, int title, String typeFaceTitle) {
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(materialMenu);
        if (title == 0) {
            if (typeFaceTitle != null && getSupportActionBar() != null)
                getSupportActionBar().setTitle(typeFaceTitle);
        } else {
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(resources.getString(title));
        }

    }


}
