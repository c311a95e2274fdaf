/*
 * Builds and shows alert dialogs, and builds progress dialogs, from string resources or plain
 * text. show, confirm and showInput display their dialog at once and hand the user's choice to
 * caller-supplied listeners or to an InputCallback. getProgress only creates the dialog and leaves
 * showing and dismissing it to the caller.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import petromovel.cerrado.mobi.libutil.R;

public class MessageUtil {

    /**
     * One-button message dialog with title and message taken from resource ids; the listener runs
     * when OK is pressed, and the dialog then closes.
     */
    public static AlertDialog show(Context ctx, int titulo, int descricao,
                                   DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(titulo);
        builder.setMessage(descricao);
        builder.setNeutralButton("OK", onClickListener);

        return builder.show();
    }

    /**
     * Same as the overload above, but the message is given as text.
     */
    public static AlertDialog show(Context ctx, int titulo, String descricao,
                                   DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(titulo);
        builder.setMessage(descricao);
        builder.setNeutralButton("OK", onClickListener);

        return builder.show();
    }

    /**
     * Two-button confirmation styled with R.style.AppTheme_dialog; each listener is called only
     * for its own button.
     */
    public static AlertDialog confirm(Context ctx, int titulo, int descricao,
                                      DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppTheme_dialog);

        builder.setTitle(titulo);
        builder.setMessage(descricao);
        builder.setPositiveButton(R.string.str_ok, positiveClickListener);
        builder.setNegativeButton(R.string.str_cancelar, negativeClickListener);

        return builder.show();
    }

    /**
     * Returns a spinner dialog that is not yet shown and cannot be cancelled, carrying the
     * resource waiting text. Because the back key cannot close it, the caller must call show() and
     * later dismiss().
     */
    public static ProgressDialog getProgress(Context context) {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        progress.setMessage(context.getString(R.string.str_aguarde));

        return progress;
    }

    public static ProgressDialog getProgress(Context context, String msg) {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        progress.setMessage(msg);

        return progress;
    }

    /**
     * Asks for a password in a masked text field. Only the Ok button passes the typed text, which
     * may be empty, to input; Cancel closes the dialog without calling back.
     */
    public static void showInput(Context activity, InputCallback input) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Informe a senha de Administrador:");

        final EditText edittext = new EditText(activity);
        edittext.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        edittext.setHint("Senha");
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        builder.setView(edittext);

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                input.getInput(edittext.getText().toString());
            }
        });

        // The theme is set on the builder's context just before showing, after the EditText was
        // already created from activity.
        builder.getContext().setTheme(R.style.AppTheme_dialog);
        builder.show();
    }

    /**
     * Receives the text typed into showInput's field when Ok is pressed.
     */
    public interface InputCallback {
        void getInput(String senha);
    }
}
