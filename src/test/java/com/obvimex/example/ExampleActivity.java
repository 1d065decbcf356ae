/*
 * Builds one vertical screen in code (a title, a Buy button, a 64 by 64 image and a three-row
 * list) and keeps the title, image and list in public fields that other code can read once
 * onCreate has run.
 */
package com.obvimex.example;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The example app's one screen, built in code: a title, a button, an image and a list.
 */
public class ExampleActivity extends Activity {

    /**
     * These stay null until onCreate assigns them, and the button is held only by the layout.
     */
    public TextView title;
    public ImageView image;
    public ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        title = new TextView(this);
        title.setText("Example title");
        layout.addView(title);

        Button button = new Button(this);
        button.setText("Buy");
        layout.addView(button);

        image = new ImageView(this);
        image.setImageDrawable(new ColorDrawable(Color.rgb(0x33, 0x66, 0x99)));
        // Explicit 64 by 64 pixel params give the image its size, since a ColorDrawable has none
        // of its own.
        layout.addView(image, new LinearLayout.LayoutParams(64, 64));

        list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new String[] {"First row", "Second row", "Third row"}));
        layout.addView(list);

        setContentView(layout);
    }
}
