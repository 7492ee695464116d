/*
 * Adds a change-source button and an error mode to the base error page. Setting a mode stores it
 * and shows the page. Clearing resets the mode to -1 and hides the page, which stays attached.
 */
package com.zalratec.widget;

import android.content.Context;
import android.view.View;

/**
 * Error page of the reader: the ErrorView page plus a change-source button, laid over the
 * reading page with ErrorView's opaque background.
 */
public class ErrorContentView extends ErrorView {

    /** 0: load error shown (the only mode used). */
    public int errorMode = -1;

    public ErrorContentView(Context context) {
        super(context);
    }

    public void setChangesourceButtonLisntener(OnClickListener listener) {
        changesourceButton.setOnClickListener(listener);
        // The button appears only while a listener is set; passing null hides it.
        changesourceButton.setVisibility(listener != null ? View.VISIBLE : View.GONE);
    }

    public void setErrorMode(int mode) {
        this.errorMode = mode;
        showError();
    }

    public void clearError() {
        // -1 means no error is shown.
        this.errorMode = -1;
        hideError();
    }
}
