package no.melnebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's text button (form buttons of the quick reports tab).
 */
public class ASButton extends Button {

    public ASButton(Context context) {
        super(context);
    }

    /**
     * This is the constructor layout inflation calls.
     */
    public ASButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
