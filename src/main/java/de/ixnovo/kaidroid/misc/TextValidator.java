package de.ixnovo.kaidroid.misc;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementItem;

/**
 * This clever class allows an automated validation and reformatting of user input
 */
public class TextValidator implements View.OnFocusChangeListener {

	private final B2DataElementItem validator;

	/**
	 * Instance a validator.
	 * @param dataElement the item used for validation and conversion
	 */
	public TextValidator(B2DataElementItem dataElement) {
		validator = dataElement;
	}

	/**
	 * Override this method if you have special error handling
	 * @param view 	  the view which contains the faulty input
	 * @param e		  the exception with details about the error
	 */
	public void onError(View view, Exception e) {
		// Posted rather than run directly, so that focus is requested again only after the current
		// focus change has finished. The Handler binds to the calling thread's Looper.
		new Handler().post(() -> {
			view.requestFocus();

			Throwable t = B2Protocol.getInstance().error(e);
			Toast.makeText(view.getContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
		});
	}

	/**
	 * This method will extract the view text and convert it to dataElement
	 * @param view	      view instance containing a text to process
	 * @param dataElement result for processing
	 */
	public void validate(View view, B2DataElementItem dataElement){
		try {
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				// The text is round-tripped through the data element, so the field shows its
				// normalized, trimmed form. A conversion error keeps the typed text and goes to
				// onError.
				String inputValue = textView.getText().toString();
				dataElement.fromExternalString(inputValue);

				String s = dataElement.toExternalString();

				s = s.trim();

				textView.setText(s);
			}
		} catch (Exception e) {
			onError(view, e);
		}
	}

	/**
	 * Handle change event
	 */
	@Override
	final public void onFocusChange(View view, boolean focus) {
		// Validation runs only when the field loses focus.
		if (!focus) {
			validate(view, validator);
		}
	}

}
