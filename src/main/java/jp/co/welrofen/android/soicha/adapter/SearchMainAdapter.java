/*
 * Binds a list of SearchUserElement entries to rows showing each user's id, name and info text.
 * Each row is inflated once and its three TextViews are cached in a ViewHolder stored as the row's
 * tag; recycled rows are only rebound. The adapter keeps the same list it hands to ArrayAdapter
 * and returns it from getItemElements.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;

public class SearchMainAdapter extends ArrayAdapter<SearchUserElement> {

    private ArrayList<SearchUserElement> items;
    private LayoutInflater inflater;
    
	/**
	 * Caches the row's TextViews so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView serch_user_element_TxtUserId;
		TextView serch_user_element_TxtUserName;
		TextView serch_user_element_TxtUserInfo;		
	}
 
    public SearchMainAdapter(Context context, int textViewResourceId, ArrayList<SearchUserElement> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public ArrayList<SearchUserElement> getItemElements() {
        return this.items;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        
        // Inflation and lookups happen only for a new row; a convertView row reuses the holder
        // from its tag.
        if (v == null) {
            v = inflater.inflate(R.layout.search_user_element, null);
            TextView serch_user_element_TxtUserId = (TextView) v.findViewById(R.id.serch_user_element_TxtUserId);
            TextView serch_user_element_TxtUserName = (TextView) v.findViewById(R.id.serch_user_element_TxtUserName);
            TextView serch_user_element_TxtUserInfo = (TextView) v.findViewById(R.id.serch_user_element_TxtUserInfo);
        	
        	holder = new ViewHolder();
        	holder.serch_user_element_TxtUserId = serch_user_element_TxtUserId;
        	holder.serch_user_element_TxtUserName = serch_user_element_TxtUserName;
        	holder.serch_user_element_TxtUserInfo = serch_user_element_TxtUserInfo;
        	
        	v.setTag(holder);
        } else {
        	holder = (ViewHolder)v.getTag();
        }
        
        // All three fields are set on every bind, so a recycled row never keeps text from its
        // previous user.
        SearchUserElement el = this.items.get(position);

    	holder.serch_user_element_TxtUserId.setText(el.serch_user_element_TxtUserId);
    	holder.serch_user_element_TxtUserName.setText(el.serch_user_element_TxtUserName);
    	holder.serch_user_element_TxtUserInfo.setText(el.serch_user_element_TxtUserInfo);
    	
        return v;
    }
}
