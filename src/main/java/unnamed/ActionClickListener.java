/*
 * Handles a click on a room's control according to the stored action code. Codes 0 and any unknown
 * value start a RoomCommandTask with command 2 on a new thread, and 1 opens the equalizer dialog
 * for the room. Codes 2 and 3 start command 0 or 1 only while no other command is marked as
 * running.
 */
package unnamed;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final byte action;
    public final SonosRoomAdapter adapter;
    public final String room;

    public ActionClickListener(SonosRoomAdapter sonosRoomAdapter, String room, byte action) {
        this.action = action;
        this.adapter = sonosRoomAdapter;
        this.room = room;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                new Thread(new RoomCommandTask(this.adapter, this.room, (byte) 2)).start();
                return;
            case 1:
                new EqualizerDialog(this.room).show(this.adapter.activity.getSupportFragmentManager(), "Equalizer_Fragment");
                return;
            case 2:
                // AppState.busy is set before the thread starts, so repeated clicks while the flag
                // is set do nothing, and controls are disabled meanwhile.
                if (!AppState.busy) {
                    AppState.busy = true;
                    this.adapter.activity.setControlsEnabled(false);
                    new Thread(new RoomCommandTask(this.adapter, this.room, (byte) 0)).start();
                }
                return;
            case 3:
                if (!AppState.busy) {
                    AppState.busy = true;
                    this.adapter.activity.setControlsEnabled(false);
                    // Only command 1 also shows the adapter's progress indicator.
                    this.adapter.showProgress(true);
                    new Thread(new RoomCommandTask(this.adapter, this.room, (byte) 1)).start();
                }
                return;
            default:
                new Thread(new RoomCommandTask(this.adapter, this.room, (byte) 2)).start();
                return;
        }
    }
}
