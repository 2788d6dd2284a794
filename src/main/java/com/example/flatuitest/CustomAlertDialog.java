/*
 * A themed dialog built from the alert_dialog layout with a title, a message and up to two
 * buttons, configured through chained setters. createAlertDialog stores the new dialog in a static
 * field. Every setter looks up its views in that stored dialog and returns it, rather than this
 * object. Setters therefore apply to the most recently created dialog and must be called after
 * createAlertDialog.
 */
package com.example.flatuitest;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CustomAlertDialog extends Dialog {

	private Context context = null;

	/**
	 * Shared by all instances and replaced on each createAlertDialog call.
	 */
	private static CustomAlertDialog alertDialog;

	public CustomAlertDialog(Context context) {
		super(context);
		this.context = context;
	}

	public CustomAlertDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	/**
	 * Applies the alertdialog_style theme and sets the layout before returning, so the setters'
	 * findViewById lookups find their views.
	 */
	public static CustomAlertDialog createAlertDialog(Context context) {
		alertDialog = new CustomAlertDialog(context,R.style.alertdialog_style);
		alertDialog.setContentView(R.layout.alert_dialog);
		return alertDialog;
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus){

        if (alertDialog == null){

            return;

        }

    }
	public CustomAlertDialog setTitl(int txtid){
		TextView tvTitle = alertDialog.findViewById(R.id.alertDialogTitle);
		tvTitle.setText(txtid);
		return alertDialog;
	}
	public CustomAlertDialog setTitl(CharSequence txt){
		TextView tvTitle = alertDialog.findViewById(R.id.alertDialogTitle);
		tvTitle.setText(txt);
		return alertDialog;
	}	
	public CustomAlertDialog setMessage(int txtid){
		TextView tvMessage = alertDialog.findViewById(R.id.alertDialogMessage);
		tvMessage.setText(txtid);
		return alertDialog;
	}
	
	/**
	 * The text is parsed as HTML, so markup in txt is rendered rather than shown literally.
	 */
	public CustomAlertDialog setMessage(CharSequence txt,int gravity){
		TextView tvMessage = alertDialog.findViewById(R.id.alertDialogMessage);
		tvMessage.setGravity(gravity);
		tvMessage.setText(Html.fromHtml(txt.toString()));
		return alertDialog;
	}
	public CustomAlertDialog setPositiveButton(int txtId, View.OnClickListener onClickListener) {
		Button positiveButton = alertDialog.findViewById(R.id.positiveButton);
		Button negativeButton = alertDialog.findViewById(R.id.negativeButton);
		positiveButton.setText(txtId);
		positiveButton.setVisibility(View.VISIBLE);
		showMiddleLine(positiveButton, negativeButton);
		positiveButton.setOnClickListener(onClickListener);
		return alertDialog;
	}
	public CustomAlertDialog setNegativeButton(int txtId,View.OnClickListener onClickListener) {
		Button positiveButton = alertDialog.findViewById(R.id.positiveButton);
		Button negativeButton = alertDialog.findViewById(R.id.negativeButton);
		negativeButton.setText(txtId);
		negativeButton.setVisibility(View.VISIBLE);
		showMiddleLine(positiveButton, negativeButton);
		negativeButton.setOnClickListener(onClickListener);
		return alertDialog;
	}
	/**
	 * The divider appears only once both buttons are visible, that is, after both button setters
	 * have run. Nothing here hides it again.
	 */
	private void showMiddleLine(Button btn1,Button btn2) {
		if (btn1.getVisibility() == View.VISIBLE && btn2.getVisibility() == View.VISIBLE) {
			View middleLine = alertDialog.findViewById(R.id.middleLine);
			middleLine.setVisibility(View.VISIBLE);
		}
	}
}
