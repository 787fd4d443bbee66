package helpers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.caldevo.color.effects.photo.editor.EditorActivity;
import com.caldevo.color.effects.photo.editor.R;

/**
 * Asks whether to leave the editor with unsaved changes. Yes leaves it as back does without
 * changes, and No keeps the editor open.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {

    private final EditorActivity activity;

    /**
     * The editor is kept for its resources and so that Yes can finish it.
     */
    public CustomDialog(EditorActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_exit);

        findViewById(R.id.btn_yes).setOnClickListener(this);
        findViewById(R.id.btn_no).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed for both buttons. No does nothing more, so the editor stays
        // open.
        dismiss();
        if (v.getId() == R.id.btn_yes) {
            // If no interstitial is shown the editor finishes now, otherwise interstitialClosed
            // finishes it.
            if (!ThaliaAdManager.getInstance().showInterstitial(activity.getResources().getInteger(R.integer.Back), activity)) {
                activity.finish();
            }
        }
    }
}
