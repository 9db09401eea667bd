/*
 * Holds either an image path or a title, text and link, and builds an ACTION_SEND intent from
 * whichever was given when share is tapped. The chooser is started from the Activity passed to
 * show(Activity), and both buttons end by dismissing.
 */
package com.lormevio.accounting.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.io.File;

/**
 * Bottom dialog that shares an image file, or a title, text and link, through the system's share
 * chooser.
 */
public class ShareDialog extends PictureTakerDialog implements View.OnClickListener {

    public interface DismissListener {

        void onDismiss();
    }

    private String imagePath;
    private String title;
    private String content;
    private String url;
    private Activity activity;

    public ShareDialog(Context context, String imagePath, final DismissListener listener) {
        // Title, content and url stay null in this case, so the title view keeps its layout text
        // and a share tap takes the image branch.
        this(context, null, null, null);
        this.imagePath = imagePath;
        // Fires on every dismiss, after share or cancel alike; the listener must not be null.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss();
            }
        });
    }

    public ShareDialog(Context context, String title, String content, String url) {
        super(context);
        this.title = title;
        this.content = content;
        this.url = url;
        setContentView(R.layout.dialog_share);
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.share_title)).setText(title);
        }
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    public void show(Activity activity) {
        // onClick starts the chooser from this activity, so share needs the dialog opened through
        // this method.
        this.activity = activity;
        show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // A non-null image path always wins; the text fields are used only when there is no
            // image.
            if (imagePath != null) {
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            } else {
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                // With content the text is the content, a space, then the url; with null or empty
                // content it is the url alone.
                intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(content) ? url : content + " " + url);
            }
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.dialogs_share)));
        }
        dismiss();
    }
}
