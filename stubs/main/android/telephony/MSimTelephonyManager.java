/*
 * Stand-in for the vendor framework's multi-SIM telephony manager, which no public jar holds.
 * It hands each call on to the platform's TelephonyManager.getDefault(): the phone count and
 * call state come from it, and listeners are registered with it.
 */
package android.telephony;

public class MSimTelephonyManager {

    private static final MSimTelephonyManager sInstance = new MSimTelephonyManager();

    public static MSimTelephonyManager getDefault() {
        return sInstance;
    }

    public boolean isMultiSimEnabled() {
        return getPhoneCount() > 1;
    }

    public int getPhoneCount() {
        return TelephonyManager.getDefault().getPhoneCount();
    }

    /**
     * The platform manager reports the state of all calls on the phone, which covers every slot.
     */
    @SuppressWarnings("deprecation")
    public int getCallState(int slot) {
        return TelephonyManager.getDefault().getCallState();
    }

    @SuppressWarnings("deprecation")
    public void listen(PhoneStateListener listener, int events) {
        TelephonyManager.getDefault().listen(listener, events);
    }
}
