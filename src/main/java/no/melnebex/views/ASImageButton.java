package no.melnebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The app's image button (top bar and toolbar buttons).
 */
public class ASImageButton extends ImageButton {

    public ASImageButton(Context context) {
        super(context);
    }

    /**
     * This is the constructor layout inflation calls.
     */
    public ASImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
