/*
 * Shows a full-screen, non-cancelable login dialog that asks for a key, checks it against a JSON
 * object fetched over HTTP and records the outcome in private shared preferences. showNormalDialog
 * first consults the saved state to decide whether to show at all, then builds the card,
 * decorations and overlay in code and records the show time. The Sign In button starts
 * ValidateKeyTask, whose network read runs off the main thread and whose result handler writes the
 * preferences read by shouldShowDialog and loadSavedData. A successful check closes the dialog
 * after a delay; no other path in this class dismisses it.
 */
package com.evnolia;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One instance per dialog, tied to the given Context, which supplies resources, assets,
 * preferences and the starting point for activities and toasts.
 */
public class anime {

    /**
     * All saved state lives in this single preferences file, opened in private mode.
     */
    private static final String PREFS_NAME = "LoginPrefs";
    /**
     * Preference key for the last key that passed validation, saved only when the remember
     * checkbox was checked.
     */
    private static String KEY_PREMIUM_KEY = "premium_key";
    /**
     * Preference key for the remember flag; shouldShowDialog needs it true before it will ever
     * skip the dialog.
     */
    private static String KEY_REMEMBER_ME = "1000+ HD Channels";
    /**
     * Set true on a successful check and false on an expired or unknown key; a false value always
     * makes the dialog show again.
     */
    private static String KEY_IS_VALID = "is_valid";
    /**
     * Epoch milliseconds of the last show or the last successful check, used for the 24-hour
     * interval.
     */
    private static String KEY_LAST_SHOW_TIME = "last_show_time";
    /**
     * Written on success with the value taken from the JSON; nothing in this class reads it back.
     */
    private static String KEY_EXPIRY_DATE = "expiry_date";
    /**
     * Fetched by ValidateKeyTask; it must return one JSON object whose names are keys and whose
     * values are expiry dates.
     */
    private static String JSON_URL = "https://data.example/keys.json";

    // Site opened by the website button
    private static final String ADMIN_URL = "https://portal.example/";

    /**
     * Also used by the inner classes for toasts, activity starts and preference access.
     */
    private Context context;
    /**
     * Opened once in the constructor and shared by every read and write in this class and its
     * inner classes.
     */
    private SharedPreferences prefs;

    public anime(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds the whole view tree on the calling thread, so it must run on the main thread; any
     * exception is printed and no dialog appears.
     */
    public void showNormalDialog() {
        try {
            // Returns before any view is built when the saved state allows skipping, for example
            // within a day of the last valid sign-in.
            if (!shouldShowDialog()) return;

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back presses and outside taps cannot close the dialog, so the success path in
            // ValidateKeyTask is the only way out.
            dialog.setCancelable(false);

            Window window = dialog.getWindow();
            if (window != null) {
                // Fullscreen
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The transparent background plus MATCH_PARENT size lets the padded RelativeLayout
                // fill the screen over the caller's content.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            RelativeLayout mainContainer = new RelativeLayout(context);
            mainContainer.setBackgroundColor(Color.TRANSPARENT);
            // With a density of 2.0, this works out to 40px left and right padding and 120px top
            // and bottom.
            mainContainer.setPadding(dpToPx(20), dpToPx(60), dpToPx(20), dpToPx(60));

            // Added before the card, so the decorations sit first in the RelativeLayout and draw
            // beneath it.
            addDecorativeCrosses(mainContainer);

            final LinearLayout loginCard = createLoginCard(dialog);

            mainContainer.addView(loginCard);
            // The card is fixed at 380dp wide and centred; its own MATCH_PARENT params from
            // createLoginCard are replaced here.
            RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(dpToPx(380), ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            loginCard.setLayoutParams(cardParams);

            // Added last with a higher elevation, so the image draws above the card.
            addPngOverlay(mainContainer);

            dialog.setContentView(mainContainer);
            dialog.show();
            // Recorded only after show() succeeds, which restarts the 24-hour window used by
            // shouldShowDialog.
            updateLastShowTime();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether to show: if there is no saved key, the remember flag is off or the last
     * check failed, it shows. Otherwise it shows only once a day has passed. Any error while
     * reading also returns true.
     */
    private boolean shouldShowDialog() {
        try {
            long lastTime = prefs.getLong(KEY_LAST_SHOW_TIME, 0);
            long now = System.currentTimeMillis();
            boolean remember = prefs.getBoolean(KEY_REMEMBER_ME, false);
            boolean valid = prefs.getBoolean(KEY_IS_VALID, false);
            String savedKey = prefs.getString(KEY_PREMIUM_KEY, "");

            // An empty saved key is the default when nothing was remembered, so a first run always
            // shows.
            if (savedKey.isEmpty() || !remember) return true;
            if (!valid) return true;

            // 24*60*60*1000 = 86,400,000 ms. A last show 23 hours ago gives 82,800,000, which is
            // less, so the dialog is skipped; after 25 hours it shows.
            return (now - lastTime) >= (24 * 60 * 60 * 1000L);

        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * apply() writes in the background, so a shouldShowDialog call right after still sees the new
     * value through this same preferences object.
     */
    private void updateLastShowTime() {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY_LAST_SHOW_TIME, System.currentTimeMillis());
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Assembles the card top to bottom and prefills the input; the dialog is passed down so the
     * Sign In listener can later dismiss it.
     */
    private LinearLayout createLoginCard(final Dialog dialog) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dpToPx(30), dpToPx(30), dpToPx(30), dpToPx(25));

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.parseColor("#f9f9f9"));
        cardBg.setCornerRadius(dpToPx(20));
        cardBg.setStroke(dpToPx(1), Color.parseColor("#a00000"));

        // Elevation shadow
        card.setElevation(dpToPx(15));
        card.setBackground(cardBg);

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        card.setLayoutParams(cardParams);

        TextView title = createWelcomeTitle();
        TextView subtitle = createPremiumLabel();
        final EditText keyEditText = createInputSection();
        LinearLayout rememberLayout = createRememberSection();
        // Depends on createRememberSection adding the checkbox as child 0 and the label after it.
        final CheckBox rememberCheckbox = (CheckBox) rememberLayout.getChildAt(0);

        // Create inline buttons (Sign In and Website side by side)
        LinearLayout buttonLayout = createInlineButtonsSection(dialog, keyEditText, rememberCheckbox);

        // Runs after the input and checkbox exist; it fills them only when a key was saved.
        loadSavedData(keyEditText, rememberCheckbox);

        card.addView(title);
        card.addView(subtitle);
        card.addView(keyEditText);
        card.addView(rememberLayout);
        card.addView(buttonLayout);

        return card;
    }

    private TextView createWelcomeTitle() {
        TextView title = new TextView(context);
        title.setText("RSC IPTV");
        title.setTextSize(24);
        title.setTextColor(Color.parseColor("#222222"));
        title.setGravity(Gravity.CENTER);
        // A double-brace anonymous subclass of LayoutParams, used so the bottom margin is set in
        // the same expression.
        title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {{
            setMargins(0, 0, 0, dpToPx(15));
        }});
        return title;
    }

    private TextView createPremiumLabel() {
        TextView label = new TextView(context);
        label.setText("Login Now:");
        label.setTextSize(16);
        label.setTextColor(Color.parseColor("#666666"));
        label.setGravity(Gravity.CENTER);
        label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {{
            setMargins(0, 0, 0, dpToPx(10));
        }});
        return label;
    }

    private EditText createInputSection() {
        EditText keyEditText = new EditText(context);
        keyEditText.setHint("Enter 10-digit mobile number ");
        keyEditText.setHintTextColor(Color.parseColor("#999999"));
        keyEditText.setTextColor(Color.parseColor("#222222"));
        keyEditText.setTextSize(16);
        // Plain text input, so the field accepts any characters and not just digits.
        keyEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        keyEditText.setPadding(dpToPx(20), dpToPx(15), dpToPx(20), dpToPx(15));

        GradientDrawable editBg = new GradientDrawable();
        editBg.setColor(Color.parseColor("#ffffff"));
        editBg.setCornerRadius(dpToPx(12));
        editBg.setStroke(dpToPx(1), Color.parseColor("#e5e5e5"));
        keyEditText.setBackground(editBg);

        // The height is a fixed 50dp rather than wrap content, with 20dp of space below.
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));
        editParams.setMargins(0, 0, 0, dpToPx(20));
        keyEditText.setLayoutParams(editParams);

        return keyEditText;
    }

    /**
     * Returns a row holding the checkbox at index 0, which createLoginCard reads back by position.
     */
    private LinearLayout createRememberSection() {
        LinearLayout rememberLayout = new LinearLayout(context);
        rememberLayout.setOrientation(LinearLayout.HORIZONTAL);
        rememberLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        CheckBox rememberCheckbox = new CheckBox(context);
        // Taps on the checkbox are not handled; its checked state comes from loadSavedData and is
        // read by SignInListener.
        rememberCheckbox.setClickable(false);
        rememberCheckbox.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#a00000")));
        rememberCheckbox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView rememberText = new TextView(context);
        rememberText.setText("1000+ HD Channels");
        rememberText.setTextSize(14);
        rememberText.setTextColor(Color.parseColor("#666666"));
        rememberText.setPadding(dpToPx(10), 0, 0, 0);
        rememberText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        rememberLayout.addView(rememberCheckbox);
        rememberLayout.addView(rememberText);

        LinearLayout.LayoutParams rememberParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rememberParams.setMargins(0, 0, 0, dpToPx(25));
        rememberLayout.setLayoutParams(rememberParams);

        return rememberLayout;
    }

    /**
     * Both buttons get zero width with weights 2 and 1, so Sign In takes two thirds of the space
     * left after margins and the Website button takes one third.
     */
    private LinearLayout createInlineButtonsSection(Dialog dialog, EditText keyEditText, CheckBox rememberCheckbox) {
        LinearLayout buttonContainer = new LinearLayout(context);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonContainer.setGravity(Gravity.CENTER);

        // Sign In Button (Primary - Left side)
        Button signInBtn = createSignInButton(dialog, keyEditText, rememberCheckbox);

        // Website Button (Secondary - Right side)
        Button adminBtn = createAdminButton();

        // Layout params for side-by-side buttons
        LinearLayout.LayoutParams signInParams = new LinearLayout.LayoutParams(0, dpToPx(45), 2f);
        // The 10dp margins on each side leave a 20dp gap between the two buttons.
        signInParams.setMargins(0, 0, dpToPx(10), 0);

        LinearLayout.LayoutParams adminParams = new LinearLayout.LayoutParams(0, dpToPx(45), 1f);
        adminParams.setMargins(dpToPx(10), 0, 0, 0);

        signInBtn.setLayoutParams(signInParams);
        adminBtn.setLayoutParams(adminParams);

        buttonContainer.addView(signInBtn);
        buttonContainer.addView(adminBtn);

        return buttonContainer;
    }

    private Button createSignInButton(Dialog dialog, EditText keyEditText, CheckBox rememberCheckbox) {
        Button loginBtn = new Button(context);
        loginBtn.setText("Sign In");
        loginBtn.setTextSize(16);
        loginBtn.setTextColor(Color.WHITE);
        loginBtn.setAllCaps(false);

        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.parseColor("#a00000"));
        btnBg.setCornerRadius(dpToPx(25));

        loginBtn.setElevation(dpToPx(8));
        loginBtn.setBackground(btnBg);
        loginBtn.setMinHeight(dpToPx(45));

        // The listener holds the input, dialog and checkbox so it can read them at click time
        // rather than when the card is built.
        loginBtn.setOnClickListener(new SignInListener(keyEditText, dialog, rememberCheckbox));

        return loginBtn;
    }

    private Button createAdminButton() {
        Button adminBtn = new Button(context);
        adminBtn.setText("Website ");
        adminBtn.setTextSize(14);
        adminBtn.setTextColor(Color.parseColor("#a00000"));
        adminBtn.setAllCaps(false);

        // Transparent background with red border
        GradientDrawable adminBg = new GradientDrawable();
        adminBg.setColor(Color.TRANSPARENT);
        adminBg.setCornerRadius(dpToPx(25));
        adminBg.setStroke(dpToPx(1), Color.parseColor("#a00000"));
        adminBtn.setBackground(adminBg);
        adminBtn.setMinHeight(dpToPx(45));

        // Opens ADMIN_URL in another app through openAdminUrl.
        adminBtn.setOnClickListener(new AdminListener());

        return adminBtn;
    }

    /**
     * Prefills from preferences; the checkbox state is restored only when a saved key exists, so
     * both stay at their defaults otherwise.
     */
    private void loadSavedData(EditText keyEditText, CheckBox rememberCheckbox) {
        try {
            String saved = prefs.getString(KEY_PREMIUM_KEY, "");
            boolean remember = prefs.getBoolean(KEY_REMEMBER_ME, false);

            // A key is saved only together with remember=true, so this normally checks the box.
            if (!saved.isEmpty()) {
                keyEditText.setText(saved);
                rememberCheckbox.setChecked(remember);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads an optional PNG from the assets; a missing file is ignored quietly, and other errors
     * are only printed.
     */
    private void addPngOverlay(RelativeLayout container) {
        try {
            InputStream is = context.getAssets().open("overlay.png");
            Drawable drawable = Drawable.createFromStream(is, null);
            // The stream is closed right after decoding; if decoding throws, the close is skipped
            // and the generic catch handles it.
            is.close();

            ImageView png = new ImageView(context);
            png.setImageDrawable(drawable);

            RelativeLayout.LayoutParams pngParams = new RelativeLayout.LayoutParams(dpToPx(180), dpToPx(180));
            pngParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            pngParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            pngParams.topMargin = dpToPx(60);

            // An elevation of 50dp against the card's 15dp keeps the image drawn above it; with
            // clicks and focus turned off, touches reach the views beneath.
            png.setElevation(dpToPx(50));
            png.setClickable(false);
            png.setFocusable(false);
            png.setFocusableInTouchMode(false);

            container.addView(png);

        } catch (IOException e) {
            // PNG file not found
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the asset image first and draws text crosses with createFallbackCrosses only if the
     * asset cannot be opened.
     */
    private void addDecorativeCrosses(RelativeLayout container) {
        try {
            InputStream is = context.getAssets().open("cross_pattern.png");
            Drawable crossDrawable = Drawable.createFromStream(is, null);
            is.close();

            // An alpha of 204 out of 255 gives about 80% opacity; the same Drawable instance is
            // shared by all five image views.
            crossDrawable.setAlpha(204);

            // Three images anchored to the right edge, then two centred ones offset by bottom and
            // left margins.
            addCrossCluster(container, crossDrawable, RelativeLayout.ALIGN_PARENT_RIGHT, 3);
            addCrossCluster(container, crossDrawable, RelativeLayout.CENTER_IN_PARENT, 2);

        } catch (IOException e) {
            createFallbackCrosses(container);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each i in count, the size grows 5dp and the margins step outward. For the right group,
     * i=0,1,2 gives sizes 16, 21 and 26dp, top margins 15, 35 and 55, right margins 15, 30 and 45,
     * and rotations of 0, 30 and 60 degrees.
     */
    private void addCrossCluster(RelativeLayout container, Drawable drawable, int position, int count) {
        for (int i = 0; i < count; i++) {
            try {
                ImageView crossView = new ImageView(context);
                crossView.setImageDrawable(drawable);
                crossView.setClickable(false);

                int size = dpToPx(16 + i * 5);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                params.addRule(position);

                // Only the right-aligned group uses top and right margins; every other position
                // uses bottom and left.
                if (position == RelativeLayout.ALIGN_PARENT_RIGHT) {
                    params.topMargin = dpToPx(15 + i * 20);
                    params.rightMargin = dpToPx(15 + i * 15);
                } else {
                    params.bottomMargin = dpToPx(15 + i * 20);
                    params.leftMargin = dpToPx(15 + i * 15);
                }

                crossView.setLayoutParams(params);
                crossView.setRotation((i * 30) % 360);
                container.addView(crossView);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws five TextViews placed like the image clusters: the first three on the right at top
     * margins 20, 45 and 70dp, and the last two centred with bottom margins 25 and 50dp. Text
     * sizes run from 18 to 26 and rotations step by 45 degrees.
     */
    private void createFallbackCrosses(RelativeLayout container) {
        for (int i = 0; i < 5; i++) {
            try {
                TextView crossText = new TextView(context);
                crossText.setText("");
                crossText.setTextSize(18 + i * 2);
                crossText.setTextColor(Color.parseColor("#a00000"));
                crossText.setAlpha(0.8f);
                crossText.setClickable(false);

                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // For i=3 and 4, (i-3) restarts the offsets at 0 so the centred pair has its own
                // spacing.
                if (i < 3) {
                    textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    textParams.topMargin = dpToPx(20 + i * 25);
                    textParams.rightMargin = dpToPx(20 + i * 20);
                } else {
                    textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    textParams.bottomMargin = dpToPx(25 + (i - 3) * 25);
                    textParams.leftMargin = dpToPx(20 + (i - 3) * 20);
                }

                crossText.setLayoutParams(textParams);
                crossText.setRotation((i * 45) % 360);

                container.addView(crossText);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Listener classes

    class SignInListener implements View.OnClickListener {
        /**
         * These references are captured when the button is created and read when it is clicked.
         */
        private final EditText keyEditText;
        private final Dialog dialog;
        private final CheckBox rememberCheckbox;

        SignInListener(EditText keyEditText, Dialog dialog, CheckBox rememberCheckbox) {
            this.keyEditText = keyEditText;
            this.dialog = dialog;
            this.rememberCheckbox = rememberCheckbox;
        }

        @Override
        public void onClick(View v) {
            // Leading and trailing spaces are trimmed, so input of only spaces counts as empty and
            // gets the toast.
            String enteredKey = keyEditText.getText().toString().trim();

            if (enteredKey.isEmpty()) {
                showToast("Please enter premium key!");
            } else {
                // The remember state is read now and stored in the task, so changes during the
                // request do not affect what gets saved.
                new ValidateKeyTask(dialog, enteredKey, rememberCheckbox.isChecked()).execute(enteredKey);
            }
        }
    }

    class AdminListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            openAdminUrl();
        }

        /**
         * Puts a stored background drawable back on a stored button when run; it holds no other
         * state.
         */
        class ResetButtonRunnable implements Runnable {
            private final Button button;
            private final GradientDrawable buttonBackground;

            ResetButtonRunnable(Button button, GradientDrawable buttonBackground) {
                this.button = button;
                this.buttonBackground = buttonBackground;
            }

            @Override
            public void run() {
                button.setBackground(buttonBackground);
            }
        }
    }

    // Async Task
    private class ValidateKeyTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Kept so the success path can dismiss the dialog the login card belongs to.
         */
        private Dialog dialog;
        private String enteredKey;
        private boolean rememberMe;

        /**
         * A new task is created for each click, since an AsyncTask instance can run only once.
         */
        public ValidateKeyTask(Dialog dialog, String key, boolean rememberMe) {
            this.dialog = dialog;
            this.enteredKey = key;
            this.rememberMe = rememberMe;
        }

        /**
         * Runs off the main thread and downloads the whole body. Any failure, whether in the
         * connection, timeouts, reading or JSON parsing, returns null, which onPostExecute reports
         * as a network error.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                URL url = new URL(JSON_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);

                // Each of the two timeouts is 10 seconds, and getInputStream throws on HTTP error
                // statuses, which ends up as null.
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;

                // Lines are joined without separators; JSON does not depend on line breaks, so
                // parsing is unaffected.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                reader.close();
                in.close();
                urlConnection.disconnect();

                return new JSONObject(result.toString());

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Runs on the main thread with the downloaded object. The entered key must appear as a
         * name, and its string value is the expiry date checked by isKeyExpired.
         */
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            try {
                if (jsonObject == null) {
                    showToast("Network error! Check internet connection.");
                    return;
                }

                // The lookup is exact and case-sensitive against the trimmed input.
                if (jsonObject.has(enteredKey)) {
                    String expiryDate = jsonObject.getString(enteredKey);

                    if (!isKeyExpired(expiryDate)) {
                        showToast("Welcome to RSC IPTV");

                        SharedPreferences.Editor editor = prefs.edit();
                        // The key and remember flag are saved only when the box was checked;
                        // validity, expiry and show time are saved in every case.
                        if (rememberMe) {
                            editor.putString(KEY_PREMIUM_KEY, enteredKey);
                            editor.putBoolean(KEY_REMEMBER_ME, true);
                        }
                        // Together with a remembered key, this lets shouldShowDialog skip the
                        // dialog for the next 24 hours.
                        editor.putBoolean(KEY_IS_VALID, true);
                        editor.putString(KEY_EXPIRY_DATE, expiryDate);
                        editor.putLong(KEY_LAST_SHOW_TIME, System.currentTimeMillis());
                        editor.apply();

                        // The Handler is created here on the main thread, so the dismissal runs
                        // there 1,500 ms after the welcome toast.
                        new Handler().postDelayed(new DismissDialogRunnable(), 1500);

                    } else {
                        showToast("Recharge Expired! Please renew.");
                        // Only the validity flag is cleared; a previously saved key stays, and
                        // shouldShowDialog will show the dialog anyway.
                        saveAsInvalid();
                    }
                } else {
                    showToast("No recharge found. Contact Operator ");
                    saveAsInvalid();
                }

            } catch (Exception e) {
                e.printStackTrace();
                showToast("Error validating key!");
            }
        }

        /**
         * Checks isShowing first, so it does nothing if the dialog is already gone when the delay
         * ends.
         */
        class DismissDialogRunnable implements Runnable {
            @Override
            public void run() {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns true only when a non-empty yyyy-MM-dd value parses and the current moment is
         * after it; an empty or null value counts as not expired.
         */
        private boolean isKeyExpired(String expiryDate) {
            try {
                if (expiryDate == null || expiryDate.isEmpty()) return false;
                // A pattern with no time parses to midnight at the start of that day in the
                // default time zone, so a key becomes expired from the first moment of its expiry
                // date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date expired = sdf.parse(expiryDate);
                return new Date().after(expired);
            } catch (Exception e) {
                e.printStackTrace();
                // A value that cannot be parsed also reaches this branch and counts as not
                // expired.
                return false;
            }
        }

        /**
         * Clears only KEY_IS_VALID, which is enough to make shouldShowDialog return true on the
         * next call.
         */
        private void saveAsInvalid() {
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(KEY_IS_VALID, false);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Additional helper methods

    private void openAdminUrl() {
        // If no app can handle the view intent, or the start fails in any other way, the user sees
        // a toast instead.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ADMIN_URL));
            // NEW_TASK allows startActivity from a Context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            showToast("Cannot open admin URL");
        }
    }

    /**
     * Rounds dp times the display density; for example, 15dp at density 2.75 is 41.25, which
     * rounds to 41px.
     */
    private int dpToPx(int dp) {
        try {
            float density = context.getResources().getDisplayMetrics().density;
            return Math.round(dp * density);
        } catch (Exception e) {
            // If the resources cannot be read, it falls back to a fixed factor of 3.
            return dp * 3;
        }
    }

    /**
     * Toast.makeText must run on a thread with a Looper; every caller in this class runs on the
     * main thread.
     */
    private void showToast(String message) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static entry point that builds a fresh instance for the given Context, so every call reads
     * the preferences afresh.
     */
    public static void showProfile(Context context) {
        new anime(context).showNormalDialog();
    }
}
