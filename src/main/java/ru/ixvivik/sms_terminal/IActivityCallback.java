/*
 * Defines the callbacks between fragments and their hosting activity. The base interface covers
 * the tablet check, refresh and title. One extension adds starting details for the main activity,
 * another lets a details fragment close itself, and a separate interface lets fragments be
 * refreshed. Each interface has a constant no-op stub, so holders can keep a non-null reference
 * when no host is attached; the stubs report isTablet as false and onGetDetailsId as 0.
 */
package ru.ixvivik.sms_terminal;

import android.os.Bundle;

public interface IActivityCallback {
    boolean isTablet();
    void onAllRefresh(boolean strong);
    void onSetTitle(String title);

    /**
     * Interface fields are implicitly public static final, so each stub is a single shared
     * instance.
     */
    IActivityCallback ActivityCallbackStub = new ActivityCallback();
    IMainActivityCallback MainActivityCallbackStub = new MainActivityCallback();
    IDetailsActivityCallback DetailsActivityCallbackStub = new DetailsActivityCallback();
    IFragmentRefreshable FragmentRefreshableStub = new FragmentRefreshable();

    class ActivityCallback implements IActivityCallback {
        @Override
        public boolean isTablet() {
            return false;
        }

        @Override
        public void onAllRefresh(boolean strong) {}

        @Override
        public void onSetTitle(String title) {}
    }

    class MainActivityCallback implements IActivityCallback.IMainActivityCallback {
        @Override
        public boolean isTablet() {
            return false;
        }

        @Override
        public void onAllRefresh(boolean strong) {}

        @Override
        public void onSetTitle(String title) {}

        @Override
        public int onGetDetailsId() {
            // 0 means no details are shown, the same value MainActivity uses when it resets
            // current_exp_fragment_id.
            return 0;
        }

        @Override
        public void onDetailsStart(int layer_id, Bundle args) {}
    }

    interface IMainActivityCallback extends IActivityCallback {
        int onGetDetailsId();
        void onDetailsStart(int layer_id, Bundle args);
    }

    class DetailsActivityCallback implements IActivityCallback.IDetailsActivityCallback {
        @Override
        public boolean isTablet() {
            return false;
        }

        @Override
        public void onAllRefresh(boolean strong) {}

        @Override
        public void onSetTitle(String title) {}

        @Override
        public void onSelfDetailsFinish() {}
    }

    interface IDetailsActivityCallback extends IActivityCallback {
        void onSelfDetailsFinish();
    }

    class FragmentRefreshable implements IFragmentRefreshable {
        @Override
        public void onRefreshState() {}
    }

    /**
     * Fragments implement this; MainActivity calls onRefreshState on any fragment in either
     * container that does.
     */
    interface IFragmentRefreshable {
        void onRefreshState();
    }
}
