/*
 * Stand-in for android.support.v7.app.c, the shrunk name of the support library's AlertDialog,
 * which no published package serves. Only what Audio170238 calls is here: the builder
 * c.a and its parameters, handed on to the framework's android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    /** The builder's parameters; the one-letter fields are the names callers set directly. */
    public static class Params {
        /** The context. */
        public final Context a;
        /** The title. */
        public CharSequence f;
        /** The negative button's text. */
        public CharSequence k;
        /** The negative button's listener. */
        public DialogInterface.OnClickListener l;

        CharSequence message;
        View view;
        CharSequence positiveText;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            this.a = context;
        }
    }

    /** The builder. */
    public static class a {
        public final Params a;

        public a(Context context) {
            this.a = new Params(context);
        }

        /** Sets the dialog's content view. */
        public a a(View view) {
            this.a.view = view;
            return this;
        }

        /** Adds the positive (OK) button with this listener. */
        public a a(DialogInterface.OnClickListener listener) {
            this.a.positiveText = this.a.a.getText(android.R.string.ok);
            this.a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            this.a.cancelListener = listener;
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            this.a.message = message;
            return this;
        }

        /** Creates the dialog. */
        public Dialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.a.a)
                    .setTitle(this.a.f)
                    .setMessage(this.a.message)
                    .setView(this.a.view)
                    .setOnCancelListener(this.a.cancelListener);
            if (this.a.positiveText != null) {
                builder.setPositiveButton(this.a.positiveText, this.a.positiveListener);
            }
            if (this.a.k != null) {
                builder.setNegativeButton(this.a.k, this.a.l);
            }
            return builder.create();
        }
    }
}
