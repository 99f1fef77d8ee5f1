/*
 * Settings screen with one choice, map or satellite tiles, stored as an int under PREF_MAP_TILE in
 * default SharedPreferences. The radio group listener writes the value whenever the checked button
 * changes, and onCreate then checks the button that matches the stored value.
 */
package com.selreto.inpocasi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class PreferenceActivity extends BaseActivity {

    public static final String PREF_MAP_TILE = "map_tile";

    /**
     * Stored values for PREF_MAP_TILE. Anything other than SATELITE, including a missing
     * preference, shows as map.
     */
    public static final int MAP = 0;
    public static final int SATELITE = 1;

    private SharedPreferences prefs;
    private RadioGroup.OnCheckedChangeListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_preferences);
        aBar.setTitle(R.string.menu_settings);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        listener = new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor edit = prefs.edit();
                switch (checkedId) {
                case R.id.rb_map:
                    edit.putInt(PREF_MAP_TILE, MAP).commit();
                    break;
                case R.id.rb_satelite:
                    edit.putInt(PREF_MAP_TILE, SATELITE).commit();
                    break;

                default:
                    break;
                }
            }
        };

        ((RadioGroup) findViewById(R.id.rg_map_tile))
                .setOnCheckedChangeListener(listener);

        // The listener is attached before this first check, so checking the button writes the same
        // value back into preferences.
        if (prefs.getInt(PREF_MAP_TILE, MAP) == SATELITE) {
            ((RadioButton) findViewById(R.id.rb_satelite)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.rb_map)).setChecked(true);
        }
    }

}
