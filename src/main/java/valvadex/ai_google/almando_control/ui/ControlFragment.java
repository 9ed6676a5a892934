/*
 * Shows the Control screen as one vertical RecyclerView inflated from control_fragment, filled by
 * a ControlViewAdapter over the presenter's current input sources. A tap on a source row goes to
 * the presenter, which switches the device. The presenter in turn calls present, which redraws the
 * whole list on the main thread. The presenter is built in onCreateView and started and stopped
 * with the fragment, so onCreateView must run before onStart.
 */
package valvadex.ai_google.almando_control.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.device.InputSource;

/**
 * The Control screen: the device's input sources, followed by the status, equalizer, volume and
 * balance cells that ControlViewAdapter adds for the device.
 */
public class ControlFragment extends Fragment implements ControlView {

    private ControlPresenter presenter;
    private ControlViewAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        presenter = new ControlPresenter(this);
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.control_fragment, container, false);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ControlViewAdapter(presenter.getCurrentInputSources(), presenter);
        adapter.setOnClickListener(new ControlViewAdapter.InputSourceAdapterOnClickListener() {
            @Override
            public void onSourceClick(InputSource source) {
                presenter.setInputSource(source);
            }
        });
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onStop();
    }

    /**
     * Device notifications may come from any thread, so the list is refreshed on the main looper.
     */
    @Override
    public void present(boolean inputSourceChanged) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after the fragment has been detached; without this
                // check the adapter would be refreshed for a screen that is no longer shown.
                if (isAdded()) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
