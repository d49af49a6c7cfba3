/*
 * Inflates the item_quality layout into this RelativeLayout and exposes one text setter for each
 * of the three text views it holds.
 */
package com.renravia.cameralive.cameraliveapp.ui.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renravia.cameralive.cameraliveapp.R;

public class QualityTextView extends RelativeLayout {
    private TextView qualityTxt;
    private TextView kbpsTxt;
    private TextView defaultTxt;



    public QualityTextView(Context context){
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_quality,this);

        // These lookups run after inflation, because the views exist only once the layout is
        // attached to this view.
        qualityTxt = (TextView)findViewById(R.id.quality_txt);
        kbpsTxt = (TextView)findViewById(R.id.kbps_txt);
        defaultTxt = (TextView)findViewById(R.id.default_txt);
    }

    public void setQualityTxt(String text){
        qualityTxt.setText(text);
    }

    public void setKbpsTxt(String text){
        kbpsTxt.setText(text);
    }

    public void setDefaultTxt(String text){
        defaultTxt.setText(text);
    }
}
