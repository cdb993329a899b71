/*
 * A modal dialog with a title, a message, a text input and cancel/confirm buttons, which reports
 * clicks to an OnclickListener. The constructor only stores the strings. The views are looked up
 * and filled in onCreate, so findView must run before initView and initEvent.
 */
package com.obtania.maoyt.ui.dailog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtania.maoyt.R;

public class TailDialog extends Dialog {

	private EditText contentEv;
	private TextView cancleTv, confirmTv,titleTv, contentTv;
	/**
	 * Read at click time, so it can be set before or after the dialog is shown; while it is null,
	 * clicks do nothing.
	 */
	private OnclickListener onClickListener;
	private String title;
	private String contentEvHint;
	private String content;
	private String canncle;
	private String confirm;

	public TailDialog(Context context,String title,String contentEvHint,String content,String canncel,String confirm) {
		super(context, R.style.DialogTheme);
		this.title=title;
		this.contentEvHint=contentEvHint;
		this.content = content;
		this.canncle=canncel;
		this.confirm=confirm;
	}

	public void setOnClickListener(OnclickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_jubao);
		setCanceledOnTouchOutside(false);
		findView();
		initView();
		initEvent();
	}

	private void findView() {
		contentEv = findViewById(R.id.content_ev);
		cancleTv = findViewById(R.id.cancel);
		confirmTv = findViewById(R.id.confirm);
		titleTv=findViewById(R.id.title);
		contentTv=findViewById(R.id.content_tv);

	}

	private void initView() {
		// A null or empty title, hint or content hides its view, while empty button labels keep
		// the layout's own text.
		if(!TextUtils.isEmpty(title)){
			titleTv.setText(title);
		}else {
			titleTv.setVisibility(View.GONE);
		}
		if(!TextUtils.isEmpty(contentEvHint)){
			contentEv.setHint(contentEvHint);
		}else {
			contentEv.setVisibility(View.GONE);
		}
		if(!TextUtils.isEmpty(content)){
			contentTv.setText(content);
		}else {
			contentTv.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(canncle)){
			cancleTv.setText(canncle);
		}
		if (!TextUtils.isEmpty(confirm)){
			confirmTv.setText(confirm);
		}
	}

	private void initEvent() {
		// Passes the input text, possibly empty, to the listener; neither button dismisses the
		// dialog, so the listener must close it.
		confirmTv.setOnClickListener(view -> {
			String yes = contentEv.getText().toString();
			if (onClickListener != null) {
				onClickListener.onYesOnclick(yes);
			}

		});
		cancleTv.setOnClickListener(view -> {
			if (onClickListener != null) {
				onClickListener.onNoClick();
			}
		});
	}

	public interface OnclickListener {
		public void onNoClick();

		public void onYesOnclick(String yes);
	}

}
