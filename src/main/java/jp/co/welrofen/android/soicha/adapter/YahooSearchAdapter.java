/*
 * Shows search suggestions, each a Yahoo search term, a web address or a location, and opens the
 * matching page in a browser on tap. getView binds the text and an icon by element type and copies
 * the type and coordinates into the row's ViewHolder. The click listener reads those to build a
 * Yahoo search URL, a mobilizer-prefixed URL or a Google Maps query.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

public class YahooSearchAdapter extends ArrayAdapter<YahooSearchElement> {

	private Context context;
	private ArrayList<YahooSearchElement> items;
	private LayoutInflater inflater;

	public YahooSearchAdapter(Context context, int textViewResourceId,
			ArrayList<YahooSearchElement> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<YahooSearchElement> getItemElements() {
		return this.items;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public YahooSearchElement getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Besides the views, carries the bound element's type and coordinates, so the click listener
	 * acts on the row currently shown rather than the one first inflated.
	 */
	static class ViewHolder {
		TextView text;
		ImageView imageType;
		int elementType;
		String latitude;
		String longitude;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ViewHolder holder;
		// The listener below is created only when a view is inflated, so a recycled row keeps the
		// userId captured at that time; with no account it is 0.
		final long userId = Soicha.self.account != null ?
				Soicha.self.account.userid : 0;

		if (v == null) {
			v = this.inflater.inflate(R.layout.yahoo_search_element, null);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int elementType = ((ViewHolder)v.getTag()).elementType;
					String text = ((ViewHolder)v.getTag()).text.getText().toString();
					try {
						// Any type other than search or web, including ELEMENT_TYPE_GEO, is
						// treated as a location.
						switch (elementType) {
						case YahooSearchElement.ELEMENT_TYPE_YAHOO_SEARCH:
							// The text is URL-encoded as UTF-8, so a term like "a b" becomes
							// p=a+b.
							String url = "http://search.yahoo.co.jp/search?p=" + URLEncoder.encode(text, "UTF-8") + "&ei=UTF-8&fr=" + SoichaUtil.getYahooFRtag();
							Intent intent = SoichaUtil.getUrlBrowsingIntent(context, url);
							context.startActivity(intent);
							break;
						case YahooSearchElement.ELEMENT_TYPE_WEB:
							// The raw text is appended unencoded to the mobilizer prefix for the
							// captured user.
							Intent uriIntent = SoichaUtil.getUrlBrowsingIntent(context, new SoichaConfig().getMobilizer(userId) + text);
							context.startActivity(uriIntent);
							break;
						default:
							String latitude = ((ViewHolder)v.getTag()).latitude;
							String longitude = ((ViewHolder)v.getTag()).longitude;
							// Both coordinates must be non-empty; an element built with the
							// no-argument constructor keeps both as "" and shows the error toast.
							if (SoichaUtil.isNotEmpty(latitude) && SoichaUtil.isNotEmpty(longitude)) {
								Intent geoUriIntent = SoichaUtil.getUrlBrowsingIntent(context, "http://maps.google.com/maps?q=" + latitude + "," + longitude);
								context.startActivity(geoUriIntent);
							} else {
								Toast.makeText(context, R.string.yahoo_searchword_get_location_error, Toast.LENGTH_SHORT).show();
							}
						}
					} catch (UnsupportedEncodingException e) {
						Toast.makeText(context, R.string.yahoo_searchword_encode_error, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			});
			holder = new ViewHolder();
			holder.text = (TextView) v.findViewById(R.id.yahoo_text);
			holder.imageType = (ImageView) v.findViewById(R.id.img_type);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		YahooSearchElement el = this.items.get(position);
		holder.text.setText(el.text);
		holder.elementType = el.type;
		holder.latitude = el.latitude;
		holder.longitude = el.longitude;
		// Icon choice mirrors the click branches: search2 for search, joint for web, geo for
		// everything else.
		switch (el.type) {
		case YahooSearchElement.ELEMENT_TYPE_YAHOO_SEARCH:
			holder.imageType.setImageResource(R.drawable.search2);
			break;
		case YahooSearchElement.ELEMENT_TYPE_WEB:
			holder.imageType.setImageResource(R.drawable.joint);
			break;
		default:
			holder.imageType.setImageResource(R.drawable.geo);
			break;
		}
		return v;
	}
}
