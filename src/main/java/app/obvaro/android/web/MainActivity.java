package app.obvaro.android.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import app.bridge.ActivityRunnable;
import app.bridge.ChromeClient;
import app.bridge.ContentLayout;
import app.bridge.InsetsApplier;
import app.bridge.ListenerHolder;
import app.bridge.MainActivityCallback;
import app.bridge.PermissionRequester;
import app.bridge.WebPageClient;
import app.bridge.WebViewActions;
import app.bridge2.BridgeMode;
import app.bridge2.NativeBridge;
import app.obvaro.android.R;
import app.obvaro.android.kiosk.RolleActivity;
import app.obvaro.internal.UrlUtils;

import files.FileChooserState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ui.ActionClickListener;

/**
 * Die App: das Portal in einer WebView mit der Bridge. Ohne gespeicherte Rolle läuft zuerst die
 * Einrichtung (RolleActivity, dann AlarmRechteActivity, die hierher zurückführt).
 */
public final class MainActivity extends AppCompatActivity {
    /** Die Bridge der laufenden WebView; null, solange keine da ist. */
    public static NativeBridge bridge;

    /** Der Startbildschirm bleibt, bis die Seite app.ready meldet (ActivityRunnable kind 0). */
    public boolean keepSplash = true;
    public ContentLayout fehler;
    public WebView webView;
    public FrameLayout wurzel;
    public boolean busy;
    public BridgeMode bridgeMode = BridgeMode.WEB;
    public PermissionRequester permissions;
    public FileChooserState fileChooser;
    public ConnectivityManager.NetworkCallback netzRueckruf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        if (getSharedPreferences("obvaro_rolle", Context.MODE_PRIVATE).getString("rolle", null) == null) {
            startActivity(new Intent(this, RolleActivity.class));
            finish();
            return;
        }
        splash.setKeepOnScreenCondition(new InsetsApplier(this));
        // Both register activity results, so they are made before the activity starts.
        permissions = new PermissionRequester(this);
        fileChooser = new FileChooserState(this);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        wurzel = new FrameLayout(this);
        webView = new WebView(this);
        wurzel.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        fehler = createErrorView();
        wurzel.addView(fehler, new FrameLayout.LayoutParams(-1, -1));
        setContentView(wurzel);
        ViewCompat.setOnApplyWindowInsetsListener(wurzel, new InsetsApplier(this));
        // Ohne Bridge (zu altes WebView) oder bei einem Ladefehler kommt kein app.ready: dann
        // endet der Startbildschirm nach drei Sekunden, damit Seite oder Fehleransicht sichtbar wird.
        wurzel.postDelayed(new ActivityRunnable(this, 0), 3000);

        setupWebView();
        getOnBackPressedDispatcher().addCallback(this, new ListenerHolder(this));
        netzRueckruf = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                new WebViewActions(MainActivity.this, 1).invoke();
            }
        };
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(netzRueckruf);
        loadIntentUrl(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadIntentUrl(intent);
    }

    @Override
    protected void onDestroy() {
        if (netzRueckruf != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(netzRueckruf);
        }
        NativeBridge alt = bridge;
        if (alt != null && alt.activity == this) {
            alt.herunterfahren();
            bridge = null;
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /** Lädt die URL des Intents, wenn sie zum Portal gehört, sonst das Portal. */
    public void loadIntentUrl(Intent intent) {
        String url = intent != null ? intent.getDataString() : null;
        webView.loadUrl(url != null && UrlUtils.matchesOrigin(url, UrlUtils.portal()) ? url : UrlUtils.portal());
    }

    /** Settings, clients and a new bridge for webView; also used for a WebView that replaced a crashed one. */
    public void setupWebView() {
        WebSettings einstellungen = webView.getSettings();
        einstellungen.setJavaScriptEnabled(true);
        einstellungen.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebPageClient(new WebViewActions(this, 3), new WebViewActions(this, 4), new WebViewActions(this, 5), new MainActivityCallback(this, 0)));
        webView.setWebChromeClient(new ChromeClient(fileChooser, permissions, new MainActivityCallback(this, 1)));
        NativeBridge alt = bridge;
        bridge = new NativeBridge(this, webView, permissions, new Function0() {
            @Override
            public Object invoke() {
                runOnUiThread(new ActivityRunnable(MainActivity.this, 0));
                return Unit.INSTANCE;
            }
        });
        if (alt != null) {
            alt.herunterfahren();
        }
        bridge.installiere();
    }

    /** Öffnet url in einer anderen App; ohne passende App geschieht nichts. */
    public void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
        }
    }

    /** The error view over the page: a message, "retry" and "update the system WebView". */
    private ContentLayout createErrorView() {
        ContentLayout ansicht = new ContentLayout(this);
        ansicht.setOrientation(LinearLayout.VERTICAL);
        ansicht.setGravity(Gravity.CENTER);
        ansicht.setPadding(64, 96, 64, 96);
        ansicht.setBackgroundColor(getColor(R.color.paper));
        // Clickable, so touches do not reach the page below.
        ansicht.setClickable(true);
        ansicht.setVisibility(View.GONE);
        TextView text = new TextView(this);
        text.setText(R.string.fehler_text);
        text.setTextSize(2, 16f);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(getColor(R.color.tinte));
        ansicht.addView(text);
        Button nochmal = new Button(this);
        nochmal.setText(R.string.fehler_erneut);
        nochmal.setOnClickListener(new ActionClickListener(0, new WebViewActions(this, 0)));
        ansicht.addView(nochmal);
        Button aktualisieren = new Button(this);
        aktualisieren.setText(R.string.fehler_webview);
        aktualisieren.setOnClickListener(new ActionClickListener(0, new WebViewActions(this, 6)));
        ansicht.addView(aktualisieren);
        return ansicht;
    }
}
