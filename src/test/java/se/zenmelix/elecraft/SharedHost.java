package se.zenmelix.elecraft;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import se.zenmelix.rrcshared.cw.Fragment;
import se.zenmelix.rrcshared.sip.SipBase;

/**
 * Test host: an activity with only the shared code's listeners, SipBase's gateway commands and
 * the keyer's ChangeListener. It keeps the commands that it gets.
 */
public class SharedHost extends FragmentActivity implements SipBase.OnSendGatewayListener, Fragment.ChangeListener {
    /**
     * Each command is appended in arrival order, repeats included; nothing here ever clears the
     * list.
     */
    final List<Integer> commands = new ArrayList<>();

    @Override
    public void onSendCommand(int command, Bundle data) {
        commands.add(command);
    }

    @Override
    public void on_cwfragment_changed() {
    }
}
