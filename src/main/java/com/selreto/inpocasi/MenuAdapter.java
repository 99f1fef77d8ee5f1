/*
 * Adapter for the navigation drawer menu. The constructor builds a fixed list of five entries,
 * each pairing an icon, a title string resource and a tag from the MENU_ constants. getView shows
 * the title with the icon drawn on its left. getItem returns the entry itself, so a caller can
 * read its tag to tell which choice was picked, independent of its position.
 */
package com.selreto.inpocasi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {

    /**
     * Tags identify entries without depending on their position or on the order of the list.
     */
    public static final String MENU_LATEST = "latest";
    public static final String MENU_WEB = "web";
    public static final String MENU_FORECAST = "forecast";
    public static final String MENU_SETTINGS ="settings";
    public static final String MENU_ABOUT = "about";  
    
    private AdapterView.OnItemClickListener onItemClickListener;

    private Context context;
    private LayoutInflater infl;
    private final List<DrawerMenuItem> menuItems = new ArrayList<MenuAdapter.DrawerMenuItem>();

    public MenuAdapter(Context context) {
        this.context = context;
        this.infl = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The order of these adds is the display order, and ListView positions index straight into
        // this list. The first and last entries share the same icon.
        menuItems.add(new DrawerMenuItem(R.drawable.menu_info,
                R.string.menu_latest_reports, MENU_LATEST));
        menuItems.add(new DrawerMenuItem(R.drawable.menu_web,
                R.string.menu_web, MENU_WEB));
        menuItems.add(new DrawerMenuItem(R.drawable.menu_app,
                R.string.menu_forecast, MENU_FORECAST));
        menuItems.add(new DrawerMenuItem(R.drawable.menu_settings,
                R.string.menu_settings, MENU_SETTINGS));        
        menuItems.add(new DrawerMenuItem(R.drawable.menu_info,
                R.string.menu_about, MENU_ABOUT));
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only a missing convertView is inflated. A recycled view is rebound below, so every
            // field set here has to be set on every call.
            convertView = infl.inflate(R.layout.it_menu, parent, false);
        }
        DrawerMenuItem item = (DrawerMenuItem) getItem(position);
        TextView tv = (TextView) convertView.findViewById(R.id.tv_title);
        tv.setText(item.title);
        // The icon is drawn left of the text at its intrinsic size; the zeros mean no drawable on
        // the other sides.
        tv.setCompoundDrawablesWithIntrinsicBounds(item.drawable, 0, 0, 0);

        return convertView;
    }

    class DrawerMenuItem {

        /**
         * drawable and title hold resource ids, not values: one is passed to
         * setCompoundDrawablesWithIntrinsicBounds and the other to setText(int).
         */
        int drawable;
        int title;
        String tag;

        DrawerMenuItem(int drawable, int title, String tag) {
            this.drawable = drawable;
            this.title = title;
            this.tag = tag;
        }
    }


}
