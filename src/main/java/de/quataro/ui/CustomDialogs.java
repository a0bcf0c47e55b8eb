package de.quataro.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Progress, alert and selection dialogs shown over the given context.
 */
public class CustomDialogs {

	private Context context;
	private ProgressDialog progressDialog;

	public interface CustomDialogsClickListener {
		public void onClick(int which);
	}

	public CustomDialogs(Context context) {
		this.context = context;
	}

	/**
	 * The back key closes it, so an update that never answers does not hold the screen.
	 */
	public void showProgressDialog(int messageId) {
		closeProgressDialog();
		progressDialog = ProgressDialog.show(context, null, context.getString(messageId), true, true);
	}

	/**
	 * Harmless when no progress dialog is open.
	 */
	public void closeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void showAlert(String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton("OK", null)
				.show();
	}

	/**
	 * The listener gets the index of the chosen item.
	 */
	public void showSelectDialog(String title, String[] items, final CustomDialogsClickListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onClick(which);
					}
				})
				.show();
	}
}
