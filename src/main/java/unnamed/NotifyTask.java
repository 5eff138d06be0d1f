/*
 * Sends one notification over an INotificationSideChannel by building the Binder transaction by
 * hand. The package name, int id, a null tag and the notification are written into a Parcel and
 * sent as a one-way call. The id is also kept as a short, used only by toString.
 */
package unnamed;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.INotificationSideChannel;

public final class NotifyTask
{
    public final String packageName;
    public final short id;
    private final int fullId;
    public final Notification notification;

    public NotifyTask(final String packageName, final int id, final Notification notification) {
        this.packageName = packageName;
        // The short copy can wrap: 70000 becomes 4464, while fullId keeps 70000 for the
        // transaction.
        this.id = (short)id;
        this.fullId = id;
        this.notification = notification;
    }

    public final void sendNotification(INotificationSideChannel target) throws RemoteException {
        final String packageName = this.packageName;
        final int id = this.fullId;
        final String tag = null;
        Parcelable notification = this.notification;
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(INotificationSideChannel.DESCRIPTOR);
            obtain.writeString(packageName);
            obtain.writeInt(id);
            obtain.writeString(tag);
            // Follows the AIDL convention that a 1 marks a non-null Parcelable written right after
            // it.
            obtain.writeInt(1);
            notification.writeToParcel(obtain, 0);

            // Code 1 is the first call of the interface, and flag 1 is FLAG_ONEWAY, so no reply
            // parcel is passed.
            target.asBinder().transact(1, obtain, null, 1);
        }
        finally {
            // Returns the parcel to the pool even when transact throws RemoteException.
            obtain.recycle();
        }
    }

    @Override
    public final String toString() {
        return "NotifyTask[packageName:" + this.packageName + ", id:" + this.id + ", tag:" + null + "]";
    }
}
