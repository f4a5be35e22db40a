/*
 * A progress dialog that swaps in its own layout and shows a message fixed when it is constructed.
 */
package cn.talvetor.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import cn.talvetor.R;

public class MyProgressDialog extends ProgressDialog {
	private TextView mTvMessage;
	private String mMessage;

	public MyProgressDialog(Context context) {
		super(context);
		// With no message given, the text view is set to empty text.
		mMessage = "";
	}

	public MyProgressDialog(Context context, String message) {
		super(context);
		mMessage = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, or the lookup finds no view to write the
		// message into.
		setContentView(R.layout.my_progress_dialog);
		mTvMessage = (TextView) findViewById(R.id.progress_msg);
		mTvMessage.setText(mMessage);
	}
}
