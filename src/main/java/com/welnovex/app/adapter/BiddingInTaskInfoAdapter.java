/*
 * Builds compact, read-only bid rows: each shows the price or, for RealSettlement bids, a fixed
 * label, plus the service approach, shop name and relative bid time, with no click handlers or
 * role-specific buttons.
 */
package com.welnovex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Bidding;
import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

import java.util.List;

public class BiddingInTaskInfoAdapter extends BaseAdapter
{
    private Context context;

    private List<Bidding> biddings;
    
    private TextView tvBidderName; 
    private TextView tvBidDate;
    private TextView tvAmount;
    private TextView tvServiceApproach;
    private TextView tvShopAddress;

    private LinearLayout llShopAddress;
     
    public BiddingInTaskInfoAdapter(Context context, List<Bidding> biddings) {   
        this.context = context;
        this.biddings = biddings;
    }

    @Override  
    public int getCount() {   
        return biddings.size();  
    }

    @Override  
    public Object getItem(int position) { 

        return position;  
    }  
 
    @Override  
    public long getItemId(int position) {  
    	// Row ids are each bid's own Id, so an id stays with its bid if the list order changes.
    	return biddings.get(position).Id; 
    }  
 
    @Override  
    public View getView(final int position, View convertView, ViewGroup parent) {  
    	// Each call inflates a fresh row and ignores convertView; the view fields then point at
    	// that newest row only.
    	View view = LayoutInflater.from(context).inflate(R.layout.lv_item_bidding_in_taskinfo, null);
        
        tvBidderName = (TextView) view.findViewById(R.id.tvBidderName);
        tvBidDate = (TextView) view.findViewById(R.id.tvBidDate);
        tvAmount = (TextView) view.findViewById(R.id.tvAmount);
        tvServiceApproach = (TextView) view.findViewById(R.id.tvServiceApproach);
        
        llShopAddress = (LinearLayout)view.findViewById(R.id.llShopAddress);
        tvShopAddress = (TextView) view.findViewById(R.id.tvShopAddress);
        
        final Bidding bidding = biddings.get(position);
        
        // A RealSettlement bid shows a fixed label in place of the amount; other bids show the
        // amount after the ￥ sign.
        if (bidding.RealSettlement) {
    		tvAmount.setText("按实结算");
    	} else {
    		tvAmount.setText("￥" + bidding.Amount);
    	}
        
        // UIHelper turns the approach code into display text, the same mapping the full bid list
        // uses.
        tvServiceApproach.setText(UIHelper.getServiceApproachString(bidding.ServiceApproach));
        tvBidderName.setText(bidding.ShopName); 
        tvBidDate.setText(StringUtils.friendly_time(bidding.BidDate));
    
        return view;  
    }  
}
