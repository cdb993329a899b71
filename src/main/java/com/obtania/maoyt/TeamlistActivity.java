/*
 * Shows a list of team members passed in as a JSON array string in the Intent extra "list", with
 * one row per element showing the member's name and email. Each row's email icon opens an email
 * app with a preset subject and body. Its phone icon either shows a toast saying no number is set,
 * or opens a confirmation dialog that then places the call. onResume and onPause report to Umeng
 * analytics.
 */
package com.obtania.maoyt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamlistActivity extends Activity {
	ListView myteamlistview;
	ImageView back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teamlist);
		initview();
		// initview must run first, because initdata calls setAdapter on the ListView that initview
		// looks up.
		initdata();
	}
	private void initview(){
		back=(ImageView) findViewById(R.id.back );
		myteamlistview=(ListView) findViewById(R.id.myteamlistview);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {			
					finish();				
			}
		});
	}
	private void initdata(){
		// If the extra is absent, no adapter is set and the list stays empty. If the JSON is
		// malformed, the exception is printed and the list likewise stays empty.
		String list=getIntent().getStringExtra("list");
		if(list!=null){
			JSONArray jsonArray;
			try {
				jsonArray = new JSONArray(list);
				MyTeamListBaseAdapter ba=new MyTeamListBaseAdapter(this,jsonArray);
				myteamlistview.setAdapter(ba);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    // This call is paired with MobclickAgent.onPause in onPause, so the analytics session
	    // follows the activity's visible lifetime.
	    MobclickAgent.onResume(this);
	}
	    
	@Override
	protected void onPause() {

	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	private class MyTeamListBaseAdapter extends BaseAdapter{
		JSONArray list;
		LayoutInflater inflater;
		Context context;
		public MyTeamListBaseAdapter(Context context,JSONArray list) {
			this.context=context;
			this.list=list;
			// The inflater comes from the enclosing activity, not from the context argument.
			inflater=TeamlistActivity.this.getLayoutInflater();
		}

		@Override
		public int getCount() {
			// The adapter shows one row per JSON array element, so an empty array shows no rows.
			return list.length();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns null and getItemId returns 0 for every position, so row data cannot
			// be fetched back through the adapter.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh=null;
			try{
				
				// A row is inflated only when no recycled view is offered. The ViewHolder is
				// stored in the view's tag so that recycled rows skip the findViewById lookups.
				if(convertView== null){
					convertView=inflater.inflate(R.layout.item_myteam_listview, null);
					vh=new ViewHolder();
					vh.myteamername=(TextView) convertView.findViewById(R.id.myteamername);
					vh.myteamerrole=(TextView) convertView.findViewById(R.id.myteamerrole);
					// The role view is hidden only when the row is first created; a recycled row
					// keeps that GONE state.
					vh.myteamerrole.setVisibility(View.GONE);
					vh.myteameremail=(TextView) convertView.findViewById(R.id.myteameremail);
					vh.myteameremailImage=(ImageView) convertView.findViewById(R.id.myteamer_email_image);
					vh.myteamerphoneImage=(ImageView) convertView.findViewById(R.id.myteamer_phone_image);
					convertView.setTag(vh);
				}else {
					vh=(ViewHolder) convertView.getTag();}
					 

			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// getString and get throw JSONException when "telephone", "name" or "email" is
				// missing. The catch below then returns the row with only the fields bound before
				// the failure.
				JSONObject j= (JSONObject) list.getJSONObject(position);
				final String telephone=j.getString("telephone").toString();
				vh.myteamername.setText(j.get("name").toString());
				vh.myteameremail.setText("("+j.get("email").toString()+")");
				final String email=j.get("email").toString();

					// An empty number, or the literal text "null", counts as no number. The icon
					// is set on every bind, so a recycled row does not keep the previous member's
					// icon.
					if(TextUtils.isEmpty(telephone)|| "null".equals(telephone)){
						vh.myteamerphoneImage.setImageResource(R.drawable.myuser_phone_none);
						
					}else{
						vh.myteamerphoneImage.setImageResource(R.drawable.myuser_phone);
					}
				
					// Listeners are set again on every bind, so a recycled row's handlers capture
					// this position's email and telephone.
					vh.myteameremailImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A mailto URI with ACTION_SENDTO limits the chooser to email apps.
						String uriString = "mailto:" + email;
						Intent mail = new Intent(Intent.ACTION_SENDTO);
						
						mail.setData(Uri.parse(uriString));
						mail.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.EMAILTITLE));//邮件主题
						mail.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.EMAILCONTENT));//邮件内容

						// 隐式intent, 由系统找用来处理邮件的Activity
						if (mail.resolveActivity(getPackageManager()) != null) {  //确认邮件有可以响应的APP
						    // This runs only when resolveActivity finds a handler, so
						    // startActivity is not called when no app can send email.
						    startActivity(mail);
						} else {

						    Toast.makeText(TeamlistActivity.this,getResources().getString(R.string.EMAILAPPWARN), Toast.LENGTH_SHORT).show();
						}				
					}
				});
					vh.myteamerphoneImage.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try{
								// This uses the same no-number test as the icon choice above, so a
								// tap on the placeholder icon shows the toast.
								if(TextUtils.isEmpty(telephone)|| "null".equals(telephone)){
									Toast.makeText(TeamlistActivity.this, "该用户暂未设置手机号码", Toast.LENGTH_SHORT).show();
									
								}else{	
									
										// The dialog is the only confirmation step before the call
										// is placed. Its negative button does nothing beyond
										// closing the dialog.
										new AlertDialog.Builder(TeamlistActivity.this)
										 
										.setTitle("确认拨打该号码？")
										.setMessage(telephone)
										.setNegativeButton(R.string.activity_dialog_buttonquit, new DialogInterface.OnClickListener() {	
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										})
										.setPositiveButton(R.string.activity_dialog_buttonsubmit,new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// ACTION_CALL starts the call directly and requires
												// the CALL_PHONE permission. It runs later, when the
												// button is clicked, outside the surrounding try
												// block.
												Intent intent2=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+telephone));
												startActivity(intent2);
											}
										}).show();								
									}
								}
							catch(Exception e){
								
							}
							}
					});
						
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;

		}

			
	}
	private class ViewHolder {
		/**
		 * The holder caches a row's views; this adapter fills only the myteamer* fields and the
		 * two image views.
		 */
		TextView username,name,today,total,unread,myteamername,myteamerrole,myteameremail;
		ImageView myteameremailImage,myteamerphoneImage;
		
	}
	
	

}
