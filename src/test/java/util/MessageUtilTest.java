/*
 * Tests MessageUtil's dialogs inside a Robolectric AppCompatActivity. It covers message dialogs
 * with one neutral OK button, confirm dialogs using libutil's OK and cancel strings and its dialog
 * theme, progress dialogs that are built but not shown, and a masked input dialog. got collects
 * whatever each listener receives, so the count and order of callbacks can be checked. click idles
 * the main looper after each press, so the listener and the dismissal have run before the asserts.
 */
package util;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import petromovel.cerrado.mobi.libutil.R;

@RunWith(RobolectricTestRunner.class)
public class MessageUtilTest {

    private AppCompatActivity activity;
    /**
     * Listener arguments in the order they fire; a new list for each test.
     */
    private final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Runs whatever the click posted to the main looper, including the listener and the
        // dismissal.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showHasOneOkButton() {
        AlertDialog d = MessageUtil.show(activity, R.string.str_aguarde, R.string.str_cancelar, (di, w) -> got.add(w));
        assertTrue(d.isShowing());
        assertEquals(activity.getString(R.string.str_aguarde), text(d, R.id.alertTitle));
        assertEquals(activity.getString(R.string.str_cancelar), text(d, android.R.id.message));
        assertEquals("OK", d.getButton(BUTTON_NEUTRAL).getText().toString());
        // Only the neutral button carries OK; the positive button is not shown.
        assertFalse(d.getButton(BUTTON_POSITIVE).isShown());
        click(d, BUTTON_NEUTRAL);
        // The listener receives BUTTON_NEUTRAL as its which argument.
        assertEquals(List.of(BUTTON_NEUTRAL), got);
        assertFalse(d.isShowing());

        // A null listener is accepted, and clicking still dismisses the dialog.
        AlertDialog s = MessageUtil.show(activity, R.string.str_aguarde, "Sem rede", null);
        assertEquals("Sem rede", text(s, android.R.id.message));
        click(s, BUTTON_NEUTRAL);
        assertFalse(s.isShowing());
    }

    @Test
    public void confirmUsesLibutilStringsAndDialogTheme() {
        AlertDialog d = MessageUtil.confirm(activity, R.string.str_aguarde, R.string.str_aguarde,
                (di, w) -> got.add("ok"), (di, w) -> got.add("cancel"));
        // The dialog's context is a ContextThemeWrapper holding AppTheme_dialog.
        assertEquals(R.style.AppTheme_dialog, ((android.view.ContextThemeWrapper) d.getContext()).getThemeResId());
        assertEquals(activity.getString(R.string.str_ok), d.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.str_cancelar), d.getButton(BUTTON_NEGATIVE).getText().toString());
        click(d, BUTTON_POSITIVE);
        // A second dialog is needed because the click dismissed d.
        AlertDialog c = MessageUtil.confirm(activity, R.string.str_aguarde, R.string.str_aguarde,
                (di, w) -> got.add("ok"), (di, w) -> got.add("cancel"));
        click(c, BUTTON_NEGATIVE);
        // Each listener fired exactly once, in click order.
        assertEquals(List.of("ok", "cancel"), got);
        assertFalse(d.isShowing() || c.isShowing());
    }

    @Test
    public void progressDialogsAreNotShownNorCancelable() {
        ProgressDialog p = MessageUtil.getProgress(activity);
        assertFalse(p.isShowing());
        assertTrue(p.isIndeterminate());
        // Neither tapping outside nor Back may cancel it.
        assertFalse(shadowOf(p).isCancelable());
        ProgressDialog q = MessageUtil.getProgress(activity, "Enviando");
        // The dialogs are shown only so their messages can be read through the shadows.
        p.show();
        q.show();
        assertEquals(activity.getString(R.string.str_aguarde), shadowOf(p).getMessage().toString());
        assertEquals("Enviando", shadowOf(q).getMessage().toString());
    }

    @Test
    public void showInputMasksTheTypedTextAndHandsItOverOnOkOnly() {
        for (int button : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE}) {
            MessageUtil.showInput(activity, got::add);
            // showInput returns nothing, so its dialog is taken as the latest one shown.
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            // The text field is the first child of the dialog's custom frame.
            EditText field = (EditText) ((ViewGroup) d.findViewById(R.id.custom)).getChildAt(0);
            assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
            field.setText("senha " + button);
            click(d, button);
            assertFalse(d.isShowing());
        }
        // Only the OK click handed over its text; the negative click added nothing.
        assertEquals(List.of("senha " + BUTTON_POSITIVE), got);
    }
}
