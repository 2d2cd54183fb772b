/*
 * Confirmation dialog that asks whether to open the store and reports the choice to the hosting
 * activity. newInstance packs the message and the ads flag into the fragment arguments, which
 * outlive recreation, and onCreateDialog reads them back. onAttach binds the activity as the
 * listener, so any host must implement DialogListener or attaching fails with a
 * ClassCastException. Only the positive button calls back; cancel and back just dismiss the
 * dialog.
 */
package net.belralia.android.game10;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import net.belralia.android.game10free.R;

public class DialogFragment_openGooglePlay extends DialogFragment {
	public static final String PARAM_MESSAGE = "message";
	public static final String PARAM_HIDE_ADS = "hide_adb";

	private DialogListener	_listener = null;
	
	public interface DialogListener {
		/**
		 * Called on each OK press with the flag given to newInstance.
		 */
		void gotoGooglePlay(DialogFragment dialog, boolean hideAds);
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	_listener = (DialogListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DialogFragment_openGooglePlay.DialogListener");
        }
    }

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Arguments exist only when the fragment was built through newInstance.
    	String message = getArguments().getString(PARAM_MESSAGE);
    	// hideAds is passed back on OK so the host can drop the ads.
    	final boolean hideAds = getArguments().getBoolean(PARAM_HIDE_ADS);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.get_pro)
               .setMessage(message)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	               @Override
		           public void onClick(DialogInterface dialog, int id) {
	            	   _listener.gotoGooglePlay(DialogFragment_openGooglePlay.this, hideAds);
	               }
	           })
               .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
    
    public static DialogFragment_openGooglePlay newInstance(String message, boolean hideAds) {
		// A null message is rejected here rather than later, when the dialog is built.
		if(message == null) {
			throw new NullPointerException("Parameter 'message' can't be null.");
		}
    	DialogFragment_openGooglePlay ret = new DialogFragment_openGooglePlay();
    	Bundle args = new Bundle();
    	args.putString(PARAM_MESSAGE, message);
    	args.putBoolean(PARAM_HIDE_ADS, hideAds);
    	ret.setArguments(args);
    	return ret;
    }
}
