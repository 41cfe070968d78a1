/*
 * Shows a static "about" screen. `onCreate` inflates the layout and then fills it in two steps.
 * `initHeader` sets up the shared title bar: the back button closes the activity, the title comes
 * from a string resource, and the right-hand button is hidden. `initView` renders a fixed HTML
 * description of the service and its example categories into a `TextView`.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welnovex.app.R;
import com.welnovex.app.common.UIHelper;

public class AboutYouQiu extends Activity{
	private Button btnBack;
	private TextView tvTitle;
	private Button btnTopRight;
	private TextView tvAboutContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about_youqiu);
		
		// Both helpers look views up with `findViewById`, so they must run after `setContentView`
		// or the lookups return null.
		initHeader();
		initView();
	}
	
	private void initHeader(){
		btnBack=(Button) findViewById(R.id.btnBack);
		// The listener from `UIHelper.finish` is given this activity, so a tap ends this screen.
		btnBack.setOnClickListener(UIHelper.finish(this));
		
		tvTitle=(TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.about_youqiu);
		
		btnTopRight=(Button) findViewById(R.id.ibtnTopRight);
		// `GONE` also removes the button's space from the title-bar layout, unlike `INVISIBLE`.
		btnTopRight.setVisibility(View.GONE);
	}
	
	private void initView(){
		tvAboutContent=(TextView) findViewById(R.id.tvAboutContent);
		// The content is inline markup rather than a string resource, so changing the text means
		// editing this literal.
		String content="<div style=\"margin-top:20px\"><h4>1、有求网概述</h4><p style=\"margin-top:20px\">"
				+ "示例科技有限公司（以下简称“有求网”），专注于运用创新的互联网和移动互联网技术，突出LBS（基于位置的服务）理念，致力于“需求方发起的定制化生活服务信息发布和交易平台”以及相应的客户端软件产品的研发、运营和推广。 "
				+ "</p>"
				+ "<div style=\"padding-left:20px\"><p>"
				+ " 有求网是由需求方发起的定制化生活服务交易平台<br />有求网网址为www.service-portal.example<br/>有求网的宗旨是“生活服务，有求必应”<br />商品买卖上淘宝；生活服务找有求</p>"
				+ "</div> "
				+ "<p style=\"margin-top:10px\">&nbsp;&nbsp;&nbsp;&nbsp;在有求网服务需求方是“雇主”，服务提供方是“孙悟空”。雇主随时随地通过手机或web发出个性化的生活服务需求，标注价格和截止时间等信息，通过有求网传递到地理位置合适、有服务能力、有信誉的孙悟空，通过后续的进一步沟通达成服务合作，并在执行服务完毕后，通过相互评价积累服务信用。</p>"
				+ "<p>&nbsp;&nbsp;&nbsp;&nbsp;有求网创造了全新的生活服务模式：它让雇主能够便捷的发布生活服务需求，快速获得特别适合自己的服务，从而提升生活品质；它让有专长和服务热情的孙悟空便捷的获得了工作和创业的机会，更好地实现人生价值。有求网不断积累的服务信誉体系，将极大的促进生活服务业的总体水平。</p>"
				+ "</div>"
				+ "<div style=\"margin-top:20px\"><h4>2、有求网业务</h4>"
				+ "<div style=\"margin-top:10px\">"
				+ "有求网适合满足各类需要生活服务需求，尤其是需要上门和见面的服务。举例如下：<br/>"
				+ "<b>a) 家政服务类：</b>家庭保洁、清洁护理、物品搬运、花草养护、保姆看护、宠物养护……<br /><b>b)跑腿代办类：</b>代购买、代取送、代接送人、代驾、代办事、代祭扫、心愿达成……<br /><b>c)修理组装装修定制类：</b>房屋装修维护、家具定制、门窗布艺、家电维修、除虫蚁、除甲醛、空调移机加液……<br /><b>d)活动休闲康休美容类：</b>陪练教练（球类、棋类、乐器、舞蹈、瑜伽、轮滑、钓鱼……）、带驾陪驾、康体美容、造型化妆……<br/><b>e)活动聚会旅游类：</b>旅游陪同、翻译陪同、旅游计划、活动策划/执行、活动组织、设备租赁、摄影摄像、司仪主持、驾车接人、物料准备、厨师、后期制作……<br/><b>f) 达人自荐类：</b>堪舆风水、玩具修理、收纳整理、书法篆刻、织补衣物等……<br /><br /> "
				+ "</div>"
				+ "</div>";
		// `Html.fromHtml` turns the markup into styled text, and only the tags that `Html`
		// supports affect how it looks.
		tvAboutContent.setText(Html.fromHtml(content));
	}
}
