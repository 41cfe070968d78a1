/*
 * Renders employer grades in a list. Each row is inflated fresh; UIHelper supplies the grade icon,
 * the star text built from the three ratings (working speed, service attitude, completion quality)
 * and the grade level label, while StringUtils formats the grade date. The description line is
 * shown only for grades that have one.
 */
package com.welnovex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnovex.api.sdk.model.EmployerGrade;
import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

import java.util.List;

public class EmployerGradeAdapter extends BaseAdapter {
	private List<EmployerGrade> grades;
	private Context context;
	private ImageView ivGradeIco;
	private TextView tvStar; 
	private TextView tvGradeDcrp;
	private TextView tvEmployerName;
	private TextView tvGradeLevel;
	private TextView tvGradeDate;

	public EmployerGradeAdapter(Context context, List<EmployerGrade> grades){
		this.context = context;
		this.grades = grades;
	}
	
	@Override
	public int getCount() {
		return grades.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the EmployerGrade object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the id 0; no field of the grade is used here.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = LayoutInflater.from(context).inflate(R.layout.lv_item_employergrade, null);
		ivGradeIco = (ImageView)view.findViewById(R.id.ivGradeIco);
		tvStar = (TextView)view.findViewById(R.id.tvStar);
		tvGradeDcrp = (TextView)view.findViewById(R.id.tvGradeDcrp);
		tvEmployerName = (TextView)view.findViewById(R.id.tvEmployerName);
		tvGradeLevel = (TextView)view.findViewById(R.id.tvGradeLevel);
		tvGradeDate = (TextView)view.findViewById(R.id.tvGradeDate);
		// The same Grade value picks both this icon and the level text set further down.
		ivGradeIco.setImageResource(UIHelper.getEmployerGradeIcoId(grades.get(position).Grade));
		// Star text needs the context, so UIHelper receives it together with the three rating
		// values.
		tvStar.setText(UIHelper.getEmployerStar(grades.get(position).WorkingSpeed, grades.get(position).ServiceAttitude, grades.get(position).CompleteQuality, context));
		// Visibility is switched to VISIBLE only for a non-empty description; otherwise it stays
		// as the layout defines it.
		if(!StringUtils.isEmpty(grades.get(position).Description)){
			tvGradeDcrp.setVisibility(View.VISIBLE);
			tvGradeDcrp.setText(grades.get(position).Description);
		}
		tvEmployerName.setText(grades.get(position).EmployerName);
		tvGradeLevel.setText(UIHelper.getEmployerGradeLevel(grades.get(position).Grade));
		// The date goes through friendly_time rather than being shown raw.
		tvGradeDate.setText(StringUtils.friendly_time(grades.get(position).GradeDate));
		return view;
	}

}
