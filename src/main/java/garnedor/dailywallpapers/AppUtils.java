/*
 * Holds static helpers for the app's screens. One sets AppCompat's default night mode from a
 * boolean. One shows a changelog dialog driven by the default shared preferences. One reports
 * whether an active network is connected. showWhatsNew reads "dark_mode" and "whats_new6" from
 * those preferences, and only its OK button clears the flag. The dialog's WebView loads a page
 * bundled in the assets folder and is destroyed when either button is pressed.
 */
package garnedor.dailywallpapers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

class AppUtils {

    /**
     * True forces the dark theme and false forces the light one, so this method never sets a mode
     * that follows the system setting.
     */
    static void setNightMode(boolean mode) {
        // Skips the call when the mode already matches, since changing the default mode can
        // recreate running activities.
        if (mode) {
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    static void showWhatsNew(final Context context) {

        // These are the default preferences shared across the app, so the keys read here must
        // match the names used wherever they are written.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing key reads as false, which gives the light look.
        boolean darkTheme = sharedPreferences.getBoolean("dark_mode", false);

        // The dialog shows on every call until OK clears "whats_new6". RATE APP leaves the flag
        // set, so the dialog returns. A new key name shows the dialog again to everyone.
        if (sharedPreferences.getBoolean("whats_new6", true)) {
            // The view is inflated with a null parent because the dialog supplies its own
            // container through setView below.
            View changeLogView = LayoutInflater.from(context).inflate(R.layout.change_log, null);
            final WebView webView = changeLogView.findViewById(R.id.change_log_wv);
            // The page loads from the APK's assets folder, and the load starts before the dialog
            // is shown.
            webView.loadUrl("file:///android_asset/whats_new.html");
            if (darkTheme) {
                // JavaScript is enabled only so the injected script can turn the page text white
                // after loading. The transparent background lets the dark dialog show through.
                webView.getSettings().setJavaScriptEnabled(true);
                // The client is installed only in dark mode. In light mode the page keeps its own
                // colours and JavaScript stays off.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // A javascript: URL runs the statement inside the loaded page instead of
                        // navigating away, setting the body's text colour inline.
                        String CSS_STYLE = "javascript:document.body.style.setProperty(\"color\", \"white\");";
                        view.loadUrl(CSS_STYLE);
                    }
                });
                webView.setBackgroundColor(Color.TRANSPARENT);
            }

            // The title carries its version as a literal string, kept apart from the flag key
            // above.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                    .setTitle("What's New! in Ver 1.1.1")
                    .setView(changeLogView)
                    .setPositiveButton("OK", (dialog, i) -> {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("whats_new6", false);
                        editor.apply();
                        dialog.dismiss();
                        webView.destroy();
                    })
                    .setNegativeButton("RATE APP", (dialog, i) -> {
                        // The market: scheme opens only if an app can handle it. Otherwise
                        // startActivity throws ActivityNotFoundException, which is caught below so
                        // the dialog still closes.
                        Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=garnedor.dailywallpapers"));
                        // Opens the store page in its own task and keeps it off this app's back
                        // stack.
                        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            context.startActivity(rateIntent);
                        } catch (ActivityNotFoundException e) {
                            // The failure is only logged, and the user sees no message.
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                        webView.destroy();
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * False when the service is unavailable or no network is active. A connected network does not
     * prove the internet is reachable.
     */
    static boolean isOnline(Context context) {
        // getSystemService may return null here, and a null manager makes the method return false.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            // This returns null when no default network is active.
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
