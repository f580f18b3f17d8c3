/*
 * Shows a single-choice dialog built with an AlertDialog.Builder in the BottomSheetDialog style and reports the
 * outcome through ChoiceListener. The listener receives the stored selectedIndex from the
 * "Confirm" callback and -1 from the "Cancel" callback.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import ir.co.meldavo.pos.d300.R;

import androidx.appcompat.app.AlertDialog;

public class OptionDialog
{
	public interface ChoiceListener
	{
		public void onChoice(int choice);
	}
	
	/**
	 * Created once per OptionDialog and reused by every showSingleChoiceDialog call.
	 */
	private AlertDialog.Builder builder = null;
	private Context context = null;
	private int selectedIndex = 0;
	
	public OptionDialog(Context context)
	{
		this.builder = new AlertDialog.Builder(context, R.style.BottomSheetDialog);
		this.context = context;
	}
	
	public void showSingleChoiceDialog(String title,
                                       String[] options,
                                       final ChoiceListener listener)
	{
		// Reset on each call, so confirming without tapping an option reports -1, the same as
		// cancelling.
		this.selectedIndex = -1;
		
		Dialog dialog = builder.setTitle(title)
			.setSingleChoiceItems(options,
				-1,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only records the tapped index; the listener is called later, from the
						// "Confirm" handler.
						selectedIndex = which;
					}
				})
			.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onChoice(selectedIndex);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onChoice(-1);
				}
			})
			.show();
		
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				// Returning true consumes the back key so it cannot dismiss the dialog; all other
				// keys pass through.
				if(keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				return false;
			}
		});
	}
}
