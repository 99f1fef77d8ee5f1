/*
 * Screen that shows the about layout, with the about menu entry's title on the action bar.
 */
package com.selreto.inpocasi;

import android.os.Bundle;

/**
 * Shows the about text.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.a_about);
        aBar.setTitle(R.string.menu_about);
    }
}
