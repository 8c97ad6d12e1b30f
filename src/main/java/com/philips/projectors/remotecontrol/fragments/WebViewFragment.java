/*
 * Hosts a WebView that shows either an HTML string or a URL, configured through setters that must
 * run before the view lifecycle reads them. onCreateView sets up the WebView once, with a
 * transparent background, JavaScript enabled and optional fit-to-width zoom. onUpdateView starts
 * the progress indicator and loads the content. The WebViewClient's onPageFinished stops the
 * indicator again.
 */
package com.philips.projectors.remotecontrol.fragments;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.androidquery.util.AQUtility;
import com.peldelio.framework.Exceptions;
import com.peldelio.framework.Fragment;
import com.peldelio.framework.Progress;
import com.peldelio.framework.UiQuery;
import com.philips.projectors.remotecontrol.App;
import com.sesame.picopix.R;

import java.io.IOException;
import java.io.InputStream;

public class WebViewFragment extends Fragment
{

    /**
     * Takes precedence over url in onUpdateView; when both are set, url becomes the base URL for
     * resolving relative links inside this markup.
     */
    private String html;
    private String url;
    /**
     * Read only in onCreateView, so it must be set before the view is created to take effect.
     */
    private boolean fitPage;

    @Override
    protected int getLayoutId()
    {
        return R.layout.webview;
    }

    public void setHtml(String html)
    {
        this.html = html;
    }

    public void setHtml(int resid)
    {
        // Reads the whole raw resource into memory and decodes it with the platform default
        // charset. On any failure the error goes to Exceptions.handle and the previous html is
        // kept. The stream is closed in finally, and a failure to close it is ignored.
        InputStream is = null;
        try
        {
            is = App.getInstance().getResources().openRawResource(resid);
            setHtml(new String(AQUtility.toBytes(is)));
        }
        catch (Exception e)
        {
            Exceptions.handle(e);
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
        }
    }

    protected String getHtml()
    {
        return html;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setFitPage(boolean fitPage)
    {
        this.fitPage = fitPage;
    }

    @Override
    protected void onCreateView()
    {
        // A fully transparent background lets whatever lies behind the fragment show through pages
        // that set no background of their own.
        ui.id(R.id.WebView).as(WebView.class).setBackgroundColor(Color.parseColor("#00000000"));
        // setLayerType exists only from this API level on, so software rendering is requested only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            ui.id(R.id.WebView).as(WebView.class).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        ui.id(R.id.WebView).as(WebView.class).setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // Pairs with Progress.start in onUpdateView; each finished page load stops the
                // indicator.
                Progress.stop();
            }
        });
        ui.id(R.id.WebView).as(WebView.class).getSettings().setJavaScriptEnabled(true);
        ui.id(R.id.WebView).as(WebView.class).getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (fitPage)
        {
            // Scale 1 together with overview mode and a wide viewport makes the page open zoomed
            // out to fit its width on screen.
            ui.id(R.id.WebView).as(WebView.class).setInitialScale(1);
            ui.id(R.id.WebView).as(WebView.class).getSettings().setLoadWithOverviewMode(fitPage);
            ui.id(R.id.WebView).as(WebView.class).getSettings().setUseWideViewPort(fitPage);
            ui.id(R.id.WebView).as(WebView.class).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            ui.id(R.id.WebView).as(WebView.class).setScrollbarFadingEnabled(false);
        }
    }

    @Override
    protected void onShowView()
    {
    }

    @Override
    protected void onUpdateView()
    {
        // The indicator starts before the load; with neither html nor url set, nothing is loaded.
        Progress.start();
        if (html != null)
        {
            ui.id(R.id.WebView).as(WebView.class).loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
        }
        else if (url != null)
        {
            ui.id(R.id.WebView).as(WebView.class).loadUrl(url);
        }
    }

}
