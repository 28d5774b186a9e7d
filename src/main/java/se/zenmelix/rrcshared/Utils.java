package se.zenmelix.rrcshared;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

public class Utils {
    /**
     * Commands that a page may send to its host activity.
     */
    public enum FRAGMENT_COMMANDS {
    }

    /**
     * Shows the name of a Gateway message, and the text that it carries, in the main layout's
     * status line; serial data leaves the line as it is.
     */
    public static void gateway_message_to_string(View pager, Context context, Message msg) {
        // Serial data arrives several times a second while a call is up: the line keeps the call's state.
        if (msg.what == 5) {
            return;
        }
        String text = Results.toString(msg.what);
        // peekData() doesn't create a bundle. It is null when the message carries none.
        String content = msg.peekData() == null ? null : msg.peekData().getString("msg");
        if (content != null) {
            text += ": " + content;
        }
        TextView status = (TextView) pager.getRootView().findViewById(R.id.status);
        status.setText(text);
    }
}
