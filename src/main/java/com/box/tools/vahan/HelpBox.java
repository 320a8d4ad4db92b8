/*
 * Builds the help dialog, an AlertDialog whose message is the help_text string resource.
 */
package com.box.tools.vahan;

import android.app.AlertDialog;
import android.content.Context;

/** The help dialog. */
public class HelpBox extends AlertDialog {

    public HelpBox(Context context) {
        super(context);
        setMessage(context.getString(R.string.help_text));
    }
}
