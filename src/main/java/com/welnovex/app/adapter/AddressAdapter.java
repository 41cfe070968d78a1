/*
 * Builds rows for a list of saved addresses, each with a numbered label, the full address text and
 * a map icon that opens SetAddress on that address and its coordinates. When radio buttons are
 * shown, the row whose position equals AppConfig.activeAddress starts checked. On a screen opened
 * for post task, buy now or contract, tapping a radio returns the chosen city, area, address and
 * coordinates to the caller as an Activity result and closes the list. The from string picks that
 * behaviour; with any other value the radio tap starts nothing.
 */
package com.welnovex.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Address;
import com.welnovex.app.AppConfig;
import com.welnovex.app.R;
import com.welnovex.app.ui.BuyNow;
import com.welnovex.app.ui.ContractTask;
import com.welnovex.app.ui.PostTask;
import com.welnovex.app.ui.SetAddress;

import java.util.List;

public class AddressAdapter extends BaseAdapter {
	private static final String FROM_USERCENTER = "usercenter";
	private static final String FROM_POSTTASK = "posttask";
	
	private static final String FROM_BUYNOW = "buynow";
	private static final String FROM_CONTRACT = "contract";
	
    private Context context;  
    private List<Address> addresses;
   
    /**
     * Reassigned on every getView call, so between calls they refer to the last row built;
     * listeners use the final local address instead.
     */
    private TextView tvLocationDetail;  
    private TextView tvLocationLabel;
    
    private String from;
    
    private boolean showRadio;
    private RadioButton rbSelect;
      
    /**
     * context has to be an Activity whenever a radio tap can return a result, because the click
     * handler casts it to call setResult and finish.
     */
    public AddressAdapter(Context context, List<Address> addresses,boolean showRadio, String from) {
        this.context = context;  
        this.addresses = addresses;
        this.showRadio = showRadio;
        
        this.from = from;
    }  
  
    @Override  
    public int getCount() {      
        return addresses.size();  
    }  
  
    @Override  
    public Object getItem(int position) {   
        return position;  
    }  
  
    @Override  
    public long getItemId(int position) {  
        return position;  
    }  
    
    @Override  
    public View getView(final int position, View convertView, ViewGroup parent) {  
    	// A fresh row is inflated for every position and convertView is not reused, so each row
    	// gets its own listeners bound to its own address.
    	View view = LayoutInflater.from(context).inflate(R.layout.lv_item_address, null);
        
        tvLocationDetail = (TextView) view.findViewById(R.id.tvLocationDetail);
        tvLocationLabel = (TextView) view.findViewById(R.id.tvLocationLabel);
        
        ImageView ivAddressMap = (ImageView)view.findViewById(R.id.ivAddressMap); 
        
        final Address address = addresses.get(position);
        
        // Labels count from 1: position 0 shows the prefix followed by 1.
        tvLocationLabel.setText("常用地址" + (position + 1));
        tvLocationDetail.setText(address.FullAddress);
        
        ivAddressMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SetAddress.class);
				intent.putExtra("address", address.FullAddress);
				intent.putExtra("latitude", address.LatLng.Latitude);
				intent.putExtra("longitude", address.LatLng.Longitude);
				
				context.startActivity(intent);
			}
        });
        
        if (showRadio) {
        	rbSelect = (RadioButton) view.findViewById(R.id.rbSelect);
        	rbSelect.setVisibility(View.VISIBLE);
        	
        	if (AppConfig.activeAddress == position) {
        		rbSelect.setChecked(true);
        	}
        	
        	rbSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only these three sources return a result; for the user center or any other
					// value the click handler does nothing more.
					if (FROM_POSTTASK.equals(from) || FROM_BUYNOW.equals(from) || FROM_CONTRACT.equals(from)) {
						Intent intent = null;
	        			if (FROM_POSTTASK.equals(from)) {
	        				intent = new Intent(context, PostTask.class);
	        			} else if (FROM_BUYNOW.equals(from)) {
	        				intent = new Intent(context, BuyNow.class);
	        			} else if (FROM_CONTRACT.equals(from)) {
	        				intent = new Intent(context, ContractTask.class);
	        			}
	    				
	    				// The extras travel back through setResult to the screen that opened this
	    				// list; the class set on the intent does not start a new screen.
	    				intent.putExtra("city", address.City);
	    				intent.putExtra("area", address.Area);
	    				intent.putExtra("fullAddress", address.FullAddress);
	    				intent.putExtra("latitude", address.LatLng.Latitude);
	    				intent.putExtra("longitude", address.LatLng.Longitude);
	    				
	    				((Activity)context).setResult(Activity.RESULT_OK, intent);
	    	        	((Activity)context).finish();
	        		}
				}
        		
        	});
		}
        
        return view;  
    }  
}
