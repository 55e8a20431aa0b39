/*
 * Supplies the rows of a list of related apps, each with an icon, a title, a summary and a market
 * link, all read from resources when the adapter is built. Tapping a row opens its link with
 * ACTION_VIEW. The list is fixed once the constructor returns.
 */
package com.ralvovex.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvovex.config.Settings;
import com.ralvovex.videocamillusion.R;

import java.util.Vector;

/**
 * Carica la lista delle applicazioni correlate
 */
public class PromoAdapter extends BaseAdapter {	
	private Context mContext;	
	/**
	 * Filled once in the constructor; the order of the add calls is the display order.
	 */
	private Vector<Promo> promos;

	public PromoAdapter(Context c){
		mContext = c;
		promos=new Vector<Promo>();
	    // Only the free build lists the pro version of this app, and it goes first, so the list
	    // holds five entries in the free build and four in the pro build.
	    if(!Settings.IS_PRO_VERSION){
			Promo promo=new Promo(mContext.getString(R.string.popup_more_apps_videocam_illusion_pro_title), 
					 mContext.getString(R.string.popup_more_apps_videocam_illusion_pro_summary),
					 R.drawable.videocam_illusion_pro_192,
					 mContext.getString(R.string.popup_more_apps_videocam_illusion_pro_market_link));
	    	promos.add(promo);
	     }	
		
		Promo promo=new Promo(mContext.getString(R.string.popup_more_apps_camera_illusion_title), 
							  mContext.getString(R.string.popup_more_apps_camera_illusion_summary),
							  R.drawable.camera_illusion_192,
							  mContext.getString(R.string.popup_more_apps_camera_illusion_market_link));
		promos.add(promo);		
				
		
		promo=new Promo(mContext.getString(R.string.popup_more_apps_photo_illusion_title), 
				 mContext.getString(R.string.popup_more_apps_photo_illusion_summary),
				 R.drawable.photo_illusion_192,
				 mContext.getString(R.string.popup_more_apps_photo_illusion_market_link));
		promos.add(promo);	

		promo=new Promo(mContext.getString(R.string.popup_more_apps_camera_illusion_pro_title), 
				 mContext.getString(R.string.popup_more_apps_camera_illusion_pro_summary),
				 R.drawable.camera_illusion_pro_192,
				 mContext.getString(R.string.popup_more_apps_camera_illusion_pro_market_link));
		promos.add(promo);	
			
		promo=new Promo(mContext.getString(R.string.popup_more_apps_photo_illusion_pro_title), 
				 mContext.getString(R.string.popup_more_apps_photo_illusion_pro_summary),
				 R.drawable.photo_illusion_pro_192,
				 mContext.getString(R.string.popup_more_apps_photo_illusion_pro_market_link));
		promos.add(promo);	
	}

	
	/**
	 * Plain holder for one row's strings and drawable resource id; being private, it is built only
	 * inside this adapter.
	 */
	private class Promo {
		
	    String name;
	    String description;
	    int    imageID;
	    String market;    	    
	    
	    public Promo(String name,String descr,int imageID,String market){
	    	this.name=name;
	    	this.description=descr;
	    	this.imageID=imageID;
	    	this.market=market;
	    }
	}
	
	public int getCount() {
		return promos.size();
	}

	public Object getItem(int position) {
		// Rows are not exposed as items: callers get null here and 0 from getItemId, and the click
		// is handled inside getView.
		return null;
	}

	public long getItemId(int position) {		
		return 0;
	}

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;        
        
        final Promo promo=promos.get(position);

        if (v == null) {
            v = View.inflate(mContext, R.layout.promo_selector, null);
        }
        
        // Icona
        ImageView imageview = (ImageView) v.findViewById(R.id.icon);
        // setImageResource loads the drawable by id, so a recycled row just has its icon replaced.
        imageview.setImageResource(promo.imageID);
        
        TextView tvName = (TextView) v.findViewById(R.id.title);
        tvName.setText(promo.name);
        
        TextView tvDesc = (TextView) v.findViewById(R.id.description);
        tvDesc.setText(promo.description);        
    
        // The link is copied into a final local so the anonymous listener can capture it; the
        // listener is replaced each time the row is rebound.
        final String market=promo.market;
        
        v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The market string must parse to a URI that an installed app can view; otherwise
				// nothing opens.
				Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(market));			
				try {
					mContext.startActivity(intent);				
				} catch (ActivityNotFoundException e) {
					// On a device with no app for the link, the failure is only logged.
					Log.i("vid", "No market app: " + e);
				}
			}
		});

        return v;
    }	

}
