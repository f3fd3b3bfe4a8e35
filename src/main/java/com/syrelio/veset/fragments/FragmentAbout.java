/*
 * Shows an about page in a WebView with a progress dialog over it until loading ends. The page URL
 * is picked from the "custom_city" preference: when it equals the second_city string resource, the
 * alternate page is loaded, otherwise the default one.
 */
package com.syrelio.veset.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrelio.veset.R;
import com.syrelio.veset.helper.AppPreferences;

public class FragmentAbout extends Fragment {

    WebView web;
    View view;
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_about, container, false);
        AppPreferences appPrefs = new AppPreferences(getActivity().getApplicationContext());

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.text_load));
        progressDialog.show();

        web = (WebView) view.findViewById(R.id.page_about);
        String url = "http://www.taxi-company.example/include/about_for_apps.php";
        // Exact string comparison, so any other stored value, including an empty one, falls back
        // to the default page.
        if(appPrefs.getText("custom_city").equals(getResources().getString(R.string.second_city))){
            url = "http://www.taxi-company.example/include/about_for_apps_k.php";
        }
        web.loadUrl(url);

        // onPageFinished is the only place the progress dialog shown above is dismissed, so a page
        // that never finishes keeps it on screen.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.cancel();
            }});

        return view;
    }

}
