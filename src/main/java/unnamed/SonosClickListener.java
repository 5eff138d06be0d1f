/*
 * Handles a click on a room row, using the kind byte and row position given to the constructor.
 * Kind 0 claims the shared AppGlobals.isBusy flag, finds the row's zone by id, calls
 * setBusy(false) on the activity and starts BackgroundTask4 on a new thread. Any other kind opens
 * a SonosSelectFragment for rows whose id is in AppGlobals.orderedIds. For other rows it claims
 * the busy flag and starts BackgroundTask3.
 */
package unnamed;

import android.view.View;

import frontier.sonostube.R;

public final class SonosClickListener implements View.OnClickListener {
    public final byte kind;
    public final SonosRoomAdapter owner;
    public final int position;

    public SonosClickListener(SonosRoomAdapter owner, int position, byte b) {
        this.kind = b;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                SonosRoomAdapter owner = this.owner;
                int position = this.position;
                // While the busy flag is set, further clicks are ignored; each early return below
                // clears it again so a rejected row does not leave it set.
                if (AppGlobals.isBusy) return;
                AppGlobals.isBusy = true;
                // Positions outside the current display rows, for example -1 or the row count,
                // give up without work.
                if (position < 0 || position >= AppGlobals.displayRows.size()) {
                    AppGlobals.isBusy = false;
                    return;
                }
                ListRow row = (ListRow) AppGlobals.displayRows.get(position);
                String sonosId = row.id;
                SonosZone zone = (SonosZone) AppGlobals.itemsById.get(sonosId);
                // A row id with no entry in AppGlobals.itemsById is dropped the same way.
                if (zone == null) {
                    AppGlobals.isBusy = false;
                    return;
                }
                // The task runs on its own thread, so onClick returns at once with the flag still
                // held.
                owner.activity.setBusy(false);
                new Thread(new BackgroundTask4(
                        owner, sonosId, zone, row, (byte) 7)).start();
                return;
            default:
                SonosRoomAdapter zoneOwner = this.owner;
                int zonePosition = this.position;
                // A position at or past the row count does nothing.
                if (zonePosition >= AppGlobals.displayRows.size()) return;
                ListRow zoneRow = (ListRow) AppGlobals.displayRows.get(zonePosition);
                String zoneId = zoneRow.id;
                // Rows whose id is already in AppGlobals.orderedIds open a selection dialog titled
                // with the row name instead, and leave the busy flag alone.
                if (AppGlobals.orderedIds.contains(zoneId)) {
                    String selectMessage = String.format(
                            zoneOwner.activity.getString(R.string.sonostube_select_sonos), zoneRow.name);
                    SonosSelectFragment selectFragment = new SonosSelectFragment(0);
                    selectFragment.title = selectMessage;
                    selectFragment.currentUuid = zoneId;
                    selectFragment.zone = zoneOwner;
                    selectFragment.show(
                            zoneOwner.activity.getSupportFragmentManager(),
                            "Sonos_Select_Fragment");
                    return;
                }
                // Other rows take the busy flag and start BackgroundTask3 with kind 18 on a new
                // thread, as kind 0 does with its task.
                if (AppGlobals.isBusy) return;
                AppGlobals.isBusy = true;
                zoneOwner.activity.setBusy(false);
                new Thread(new BackgroundTask3(
                        zoneOwner, zoneRow, zoneId, (byte) 18)).start();
        }
    }
}
