// Stand-in for the FirebaseUI Auth sign-in screen: a form built in code where a name and an e-mail are typed.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Confirming with a non-empty e-mail makes the typed name and e-mail the current FirebaseAuth user
 * and finishes with RESULT_OK; Cancel or Back finishes with RESULT_CANCELED. The widgets carry the
 * TAG_* tags so tests can find them with findViewWithTag.
 */
public class AuthStandInActivity extends Activity {
    static final String EXTRA_LOGO = "com.firebase.ui.auth.standin.LOGO";

    public static final String TAG_NAME = "authStandInName";
    public static final String TAG_EMAIL = "authStandInEmail";
    public static final String TAG_CONFIRM = "authStandInConfirm";
    public static final String TAG_CANCEL = "authStandInCancel";

    private EditText nameField;
    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whatever ends this screen other than a confirmed form counts as cancelled.
        setResult(RESULT_CANCELED);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setGravity(Gravity.CENTER_HORIZONTAL);
        form.setPadding(padding, padding, padding, padding);

        int logo = getIntent().getIntExtra(EXTRA_LOGO, 0);
        if (logo != 0) {
            try {
                ImageView logoView = new ImageView(this);
                logoView.setImageResource(logo);
                form.addView(logoView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } catch (Resources.NotFoundException e) {
                // No logo then; the form still works.
            }
        }

        nameField = new EditText(this);
        nameField.setTag(TAG_NAME);
        nameField.setHint("Name");
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        form.addView(nameField, fullWidth());

        emailField = new EditText(this);
        emailField.setTag(TAG_EMAIL);
        emailField.setHint("E-mail");
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        form.addView(emailField, fullWidth());

        Button confirm = new Button(this);
        confirm.setTag(TAG_CONFIRM);
        confirm.setText("Sign in");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        form.addView(confirm, fullWidth());

        Button cancel = new Button(this);
        cancel.setTag(TAG_CANCEL);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        form.addView(cancel, fullWidth());

        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
    }

    private void confirm() {
        String email = emailField.getText().toString().trim();
        if (email.isEmpty()) {
            emailField.setError("Enter an e-mail");
            return;
        }
        String name = nameField.getText().toString().trim();
        // Unlike FirebaseUI, which checks the account with the chosen provider (a password or a
        // Google account), this form signs in any non-empty e-mail without a check. The trimmed
        // name is passed on even when it is empty.
        FirebaseAuth.getInstance().signInStandIn(name, email);
        setResult(RESULT_OK);
        finish();
    }

    private static LinearLayout.LayoutParams fullWidth() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
