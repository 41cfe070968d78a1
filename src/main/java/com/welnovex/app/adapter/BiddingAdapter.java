/*
 * Builds rows for the bids on one task: the price, or a fixed label when RealSettlement is set,
 * the service approach, shop name, relative bid time, an optional description and, for shop-based
 * service, the shop address linked to a map. While the task is still open and someone is logged
 * in, the row also gets actions by role. The user who placed the bid can open its details, cancel
 * it after a confirmation dialog, or edit it. The task owner can open its details and go on to
 * contracting. Cancellation is handed to AppContext together with the Handler passed in by the
 * hosting screen.
 */
package com.welnovex.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Bidding;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

import java.util.List;

public class BiddingAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Given to taskCancelBid for every cancel that is confirmed in any row.
     */
    private Handler cancelBidHandler;

    private AppContext appContext;
    
    private Task task;
    private List<Bidding> biddings;
    
    /**
     * All view fields are reassigned on each getView call and hold only the most recently built
     * row; click listeners capture the final local bidding and task instead.
     */
    private TextView tvBidderName; 
    private TextView tvBidDate;
    private TextView tvAmount;
    private TextView tvServiceApproach;
    private TextView tvBidDcrp;
    private RelativeLayout rlBidSummary;
    private TextView tvShopAddress;
    
    private Button btnCancelBid;
    private Button btnChangeBid;
    
    private Button btnContract;
    
    private LinearLayout llShopAddress;
    private LinearLayout llBidderBtns;
    private LinearLayout llTaskOwnerBtns;
    
    private ImageView icoArraw;  
     
    /**
     * task supplies the status, owner, title and id; the row count and row ids come from biddings.
     */
    public BiddingAdapter(Context context, AppContext appContext, Task task, List<Bidding> biddings, Handler cancelBidHandler) {   
        this.context = context;
        this.appContext = appContext;
        this.task = task;
        this.biddings = biddings;
        this.cancelBidHandler = cancelBidHandler;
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
    	// Row ids are the bids' own Id values, not positions.
    	return biddings.get(position).Id; 
    }  
 
    @Override  
    public View getView(final int position, View convertView, ViewGroup parent) {  
    	// Inflates a new row every time and ignores convertView, so listeners and visibility
    	// changes never carry over from one bid's row to another.
    	View view = LayoutInflater.from(context).inflate(R.layout.lv_item_bidding, null);
        
        rlBidSummary = (RelativeLayout)view.findViewById(R.id.rlBidSummary);
        
        tvBidderName = (TextView) view.findViewById(R.id.tvBidderName);
        tvBidDate = (TextView) view.findViewById(R.id.tvBidDate);
        tvAmount = (TextView) view.findViewById(R.id.tvAmount);
        tvServiceApproach = (TextView) view.findViewById(R.id.tvServiceApproach);
        icoArraw = (ImageView)view.findViewById(R.id.ivArraw); 
        
        llShopAddress = (LinearLayout)view.findViewById(R.id.llShopAddress);
        tvShopAddress = (TextView) view.findViewById(R.id.tvShopAddress);
        
        tvBidDcrp = (TextView) view.findViewById(R.id.tvBidDcrp);
        
        llBidderBtns = (LinearLayout)view.findViewById(R.id.llBidderBtns);
        btnCancelBid = (Button)view.findViewById(R.id.btnCancelBid);
        btnChangeBid = (Button)view.findViewById(R.id.btnChangeBid);
        
        llTaskOwnerBtns = (LinearLayout)view.findViewById(R.id.llTaskOwnerBtns);
        btnContract = (Button)view.findViewById(R.id.btnContract);
        
        final Bidding bidding = biddings.get(position);
        
        // With RealSettlement set, the amount is replaced by a fixed label; otherwise it is shown
        // after the ￥ sign.
        if (bidding.RealSettlement) {
    		tvAmount.setText("按实结算");
    	} else {
    		tvAmount.setText("￥" + bidding.Amount);
    	}
        
        tvServiceApproach.setText(UIHelper.getServiceApproachString(bidding.ServiceApproach));
        tvBidderName.setText(bidding.ShopName); 
        tvBidDate.setText(StringUtils.friendly_time(bidding.BidDate));
        
        if (!StringUtils.isEmpty(bidding.Description)) {
        	tvBidDcrp.setText(bidding.Description);
        	tvBidDcrp.setVisibility(View.VISIBLE);
        }
        
        // service approach 2: the service is given at the bidder's shop
        if (bidding.ServiceApproach == UIHelper.SERVICE_APPROACH_TOSHOP
        		&& !StringUtils.isEmpty(bidding.FullAddress)
        		&& bidding.Latitude > 0
        		&& bidding.Longitude > 0) {
	        	// Reached only with a non-empty address and both coordinates above zero; a bid
	        	// with latitude 0 or a negative longitude keeps the address row hidden even for
	        	// shop service.
	        	llShopAddress.setVisibility(View.VISIBLE);
        		
	        	tvShopAddress.setText(StringUtils.shortAddress(bidding.FullAddress));
				
	        	llShopAddress.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The map gets the bidder id and the full address, while the row text
						// above shows the shortened form.
						UIHelper.showSingleMap(context, bidding.BidderId, bidding.Latitude, bidding.Longitude, bidding.FullAddress, bidding.ShopName);
					}
	        	});
		}
        
        // bids can only be changed or contracted while the task is still open (status 0)
        if (task.Status == Task.STATUS_POSTED && appContext.isLogin()) {
        	// The bidder check comes first, so a user who is both the bidder and the task owner
        	// sees only the bidder controls; other users, and everyone once the task leaves the
        	// posted status, get no detail tap or buttons.
        	if (appContext.getLoginUser().User.UserId == bidding.BidderUserId) {
        		icoArraw.setVisibility(View.VISIBLE);
        		
        		rlBidSummary.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The last argument false opens the bid details in bidder mode; the owner
						// branch passes true.
						UIHelper.showBidInfo(context, bidding, task, false);
					}
	        	});
        		
        		llBidderBtns.setVisibility(View.VISIBLE);
        		
        		btnCancelBid.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setTitle(R.string.sure_cancel_bid);
						builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog closes before the request starts, and nothing in this
								// adapter removes the row, so any list update depends on whatever
								// handles cancelBidHandler.
								dialog.dismiss();
								
								appContext.taskCancelBid(bidding.Id, cancelBidHandler);
							}
						});
						
						builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
					}
	        	});
        		
        		btnChangeBid.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The bid screen opens prefilled with this bid for editing.
						UIHelper.showBid(context, appContext, task, bidding);
					}
	        	});
        	} else if (appContext.getLoginUser().User.UserId == task.OwnerId) {
        		icoArraw.setVisibility(View.VISIBLE);
        		
        		rlBidSummary.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UIHelper.showBidInfo(context, bidding, task, true);
					}
	        	});
        		
        		llTaskOwnerBtns.setVisibility(View.VISIBLE);

        		btnContract.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the bid plus the task's title and id are handed on, not the whole
						// task.
						UIHelper.showContractTask(context, bidding, task.Title, task.Id);
					}
	        	});
        	}
        }
        
        return view;  
    }  
}
