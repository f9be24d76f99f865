package com.opera.pi.device_api.subscriberinfo;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.opera.pi.PI;

/**
 * Class for accessing the SubscriberInfo (SDK 4+)
 */

class SubscriberInfoSDK4 extends SubscriberInfo {

    @Override
    protected boolean init() {
        if (!super.init()) {
            return false;
        }
        mTelephonyManager = (TelephonyManager)PI.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager == null) {
            return false;
        }

        // The Update constants are static and reach this object through one static reference, so
        // only the most recently initialized instance receives their calls.
        Update.initialize(this);

        // A PhoneStateListener delivers callbacks on the looper of the thread that creates it, so
        // it is built inside the posted runnable.
        PI.getHandler().post(new Runnable() {
            public void run() {
                // A shutdown that came first cleared the cache: register nothing.
                if (mCache == null) {
                    return;
                }
                mListener = new PhoneStateListener() {
                    @Override
                    public void onServiceStateChanged(ServiceState serviceState) {
                        // A service state change leads to a delayed reread of the SIM state rather
                        // than an immediate one.
                        postDelayed(Update.DATA);
                    }
                };
                mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_SERVICE_STATE);
            }
        });
        return true;
    }

    protected void updateData() {
        int oldSimState = mSimState;
        // mSimState starts at -1, which matches no SIM state, so the first run always schedules a
        // full update.
        mSimState = mTelephonyManager.getSimState();
        // A changed SIM state refreshes all three values. Otherwise only the SIM state is polled
        // again, which keeps DATA repeating.
        if (oldSimState != mSimState) {
            postDelayed(Update.ALL);
        } else {
            postDelayed(Update.DATA);
        }
    }

    /**
     * Shut down the SubscriberInfo.
     */
    @Override
    public void shutdown() {
        // The listener is removed first, so no service state change can queue new work after the
        // callbacks are cleared.
        // Null if shutdown came before the posted registration ran.
        if (mListener != null) {
            mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
        }
        // Make sure no work is queued on the handler
        for (Update pollingMethod : Update.values()) {
            // Each Update constant is its own Runnable, so removing every constant clears every
            // pending kind.
            PI.getHandler().removeCallbacks(pollingMethod);
        }
        super.shutdown();
    }

    @Override
    protected String getOperatorName() {
        final String retVal = mTelephonyManager.getNetworkOperatorName();

        // retry later if not yet available
        if (isSimStateReady(mSimState)
            && (retVal == null || retVal.length() == 0)) {

            postDelayed(Update.OPERATOR_NAME);
        }
        return retVal;
    }

    @Override
    protected String getSubscriberMSISDN() {
        final String retVal = mTelephonyManager.getLine1Number();

        // Return a placeholder when the SIM is not ready or the network is roaming
        if (!isSimStateReady(mSimState) || isNetworkRoaming()) {
            return DUMMY_PHONE_NUMBER;
        }

        // retry later if not yet available
        if (retVal == null) {
           postDelayed(Update.SUBSCRIBER_MSISDN);
        }
        return retVal;
    }

    @Override
    protected String getSubscriberIMSI() {
        final String retVal = mTelephonyManager.getSubscriberId();

        // Return a placeholder when the SIM is not ready, otherwise retry later if not yet available
        if (!isSimStateReady(mSimState)) {
            // No retry is scheduled while the SIM is not ready.
            return DUMMY_IMSI;
        } else if (retVal == null) {
            postDelayed(Update.SUBSCRIBER_IMSI);
        }

        return retVal;
    }

    private boolean isSimStateReady(int simState) {
        return (TelephonyManager.SIM_STATE_READY == simState);
    }

    private boolean isNetworkRoaming() {
        return mTelephonyManager.isNetworkRoaming();
    }

    /**
     * SIM card related services may not be ready yet.
     * Replace any pending update of the same kind and run it after about a second.
     */
    private void postDelayed(Update callback) {
        // Removing first leaves at most one pending callback per kind. Repeated requests push the
        // run to 1349 ms after the latest one.
        PI.getHandler().removeCallbacks(callback);
        PI.getHandler().postDelayed(callback, 1349);
    }

    enum Update implements Runnable {
        ALL, DATA, OPERATOR_NAME, SUBSCRIBER_MSISDN, SUBSCRIBER_IMSI;
        
        public static void initialize(SubscriberInfoSDK4 invoker) {
            sInvoker = invoker;
        }

        @Override
        public void run() {
            /*
             * When device does not have the sim card,
             * we will keep trying for a limited number of attempts
             */
            if (mCounter > MAX_COUNTER) {
                mCounter = 0;
                return;
            }

            switch (this) {
            case ALL:
                sInvoker.updateAll();
                break;
            case DATA:
                sInvoker.updateData();
                break;
            case OPERATOR_NAME:
                sInvoker.updateOperatorName();
                break;
            case SUBSCRIBER_MSISDN:
                sInvoker.updateSubscriberMSISDN();
                break;
            case SUBSCRIBER_IMSI:
                sInvoker.updateSubscriberIMSI();
                break;
            default:
                break;
            }
            mCounter++;
        }
        private int mCounter;
        private static final int MAX_COUNTER = 14;
        private static SubscriberInfoSDK4 sInvoker;
    }

    private static final String DUMMY_PHONE_NUMBER = "FAKE-SUBSCRIBER-MSISDN";
    private static final String DUMMY_IMSI = "FAKE-SUBSCRIBER-IMSI";

    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mListener;
    private int mSimState = -1;
}
