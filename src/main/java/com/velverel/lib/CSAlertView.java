/*
 * Builds and shows the dialog inside the constructor, so nothing can be changed on it once
 * construction returns. The positive and negative buttons each get their own ButtonListener that
 * holds that button's type. Any type other than 2 only dismisses the dialog.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 两个按钮的提示框。按钮类型 1：关闭；2：关闭后执行delayCall
 */
public class CSAlertView {
	/**
	 * When this is null, a type-2 button only dismisses, like type 1.
	 */
	protected Runnable delayCall;

	public CSAlertView(Activity context, String title, String content, int button1Type, String button1Title, int button2Type, String button2Title) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(content)
			.setPositiveButton(button1Title, new ButtonListener(button1Type))
			.setNegativeButton(button2Title, new ButtonListener(button2Type))
			.show();
	}

	private class ButtonListener implements DialogInterface.OnClickListener {
		private final int type;

		ButtonListener(int type) {
			this.type = type;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// delayCall在点击时读取，子类在构造函数返回后才设置它
			if(type == 2 && delayCall != null)
				delayCall.run();
		}
	}
}
