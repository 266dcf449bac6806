// Stand-in for the host platform's ProgressBar: while started, the script's `progress` polls its
// listeners (onProgress) and prints the percentage they set.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;
    private String text;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** One poll: each listener's onProgress; returns the event with what they set. */
    public ProgressEvent poll() {
        ProgressEvent evt = new ProgressEvent(this);
        evt.setProgress(percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(evt);
        }
        percent = evt.getProgress();
        if (evt.getText() != null) {
            text = evt.getText();
        }
        return evt;
    }
}
