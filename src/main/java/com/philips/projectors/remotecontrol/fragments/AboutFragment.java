package com.philips.projectors.remotecontrol.fragments;

import android.view.View;

import com.peldelio.framework.Fragment;
import com.peldelio.framework.Tracking;
import com.philips.projectors.remotecontrol.App;
import com.sesame.picopix.R;

import java.util.Calendar;

public class AboutFragment extends Fragment implements Tracking.Trackable{
	public AboutFragment(){
		setLayoutId(R.layout.about);
		setTitle(App.getInstance().getString(R.string.About_Title));
    }

	@Override
    public String getTrackingKey(){
	    return "About";
    }
	
	@Override
    protected void onCreateView(){
		ui.id(R.id.Version).text(getString(R.string.About_Version, App.version));
		ui.id(R.id.Copyright).text(getString(R.string.About_Copyright, Calendar.getInstance().get(Calendar.YEAR)));
		
		// Each button pushes a WebViewFragment as new content and sets its URL on the returned
		// instance.
		ui.id(R.id.TermsButton).clicked(new View.OnClickListener(){
            @Override
            public void onClick(View view){
            	getFragmentActivity().addContentFragment(
            			WebViewFragment.class).setUrl("http://www.projector-vendor.example/rca/terms_and_conditions.html");
            }
		});
		ui.id(R.id.PrivacyButton).clicked(new View.OnClickListener(){
            @Override
            public void onClick(View view){
            	getFragmentActivity().addContentFragment(
            			WebViewFragment.class).setUrl("http://www.projector-vendor.example/rca/privacy_policy.html");
            }
		});
		ui.id(R.id.DevelopmentButton).clicked(new View.OnClickListener(){
            @Override
            public void onClick(View view){
            	getFragmentActivity().addContentFragment(
            			WebViewFragment.class).setUrl("http://www.app-developer.example");
            }
		});
    }

	@Override
    public void onUpdateView(){
    }
}
