package com.quaritix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.quaritix.activity.MainTabActivity;
import com.quaritix.entity.UserMessage;
import com.quaritix.service.AgentListener;
import com.quaritix.service.BeidouHandler;
import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardInfoDto;
import com.valledex.dto.CardZdxxDto;

/**
 * The base of all the other Fragments. It registers itself with the hosting
 * Activity through the BackHandledInterface so that the back button event can
 * be passed on to the selected Fragment. All the sub Fragments must implement
 * onBackPressed too!
 *
 */
public abstract class BaseFragment extends Fragment implements AgentListener {

    protected View rootView;
    protected Handler delayHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must implement BackHandledInterface. Failing here at creation is earlier and
        // clearer than failing at the first back press.
        if (getActivity() instanceof BackHandledInterface) {
            // Means that this activity implements the call back
        } else {
            // Throw an exception
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        }
        // This is only set after the check above, so onStart can call it without a null check.
        mBackHandledInterface = (BackHandledInterface) getActivity();
    }

    protected BackHandledInterface mBackHandledInterface;

    @Override
    public void onStart() {
        super.onStart();
        // Mark this fragment as the selected Fragment.
        mBackHandledInterface.setSelectedFragment(this);
        // This runs on every start, including a return from another screen, and only after this
        // fragment has been registered as the selected one.
        showContent();
    }

    @Nullable
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The root view is inflated once and reused afterwards
        if (rootView == null) {
            // The view is inflated with no parent, so the root element's layout_ attributes from
            // XML are not applied. InitViews and InitDatas run once per fragment instance, not on
            // every view recreation.
            rootView = inflater.inflate(getLayoutId(), null);
            InitViews();
            InitDatas();
        }
        // The cached view may still be attached to the previous container. A view that already has
        // a parent cannot be added again, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    public MainTabActivity getBaseActivity() {
        return (MainTabActivity) getActivity();
    }

    protected abstract int getLayoutId();

    protected abstract void InitViews();

    protected abstract void InitDatas();

    /**
     * 获取输入法管理类
     */

    public InputMethodManager mInputMethodManager;

    public abstract void showContent();

    @Override
    public void onResume() {
        super.onResume();
        // Beidou callbacks reach this fragment only while it is resumed. onPause removes it again.
        BeidouHandler.agentListeners.add(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BeidouHandler.agentListeners.remove(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // deliver the onBackPressed callback method to the hosting Activity.
    public abstract boolean onBackPressed();

    /**
     * These are empty defaults, so subclasses override only the callbacks they need.
     */
    @Override
    public void onReceiveBeidouCardInfo(CardInfoDto dto) {
    }

    @Override
    public void onReceiveBeidouZdxx(CardZdxxDto dto) {
    }

    @Override
    public void onReceiveBeidouUserId(String userId) {
    }

    @Override
    public void onReceiveUserMessage(UserMessage userMessage) {
    }

    @Override
    public void onReceiveBeidouFkxx(CardFkxxDto dto) {
    }

    @Override
    public void onAppUpdate() {
    }

    @Override
    public void onBeidouConnectSuccess() {
    }

    @Override
    public void onBeidouDisconnectSuccess() {
    }

}
