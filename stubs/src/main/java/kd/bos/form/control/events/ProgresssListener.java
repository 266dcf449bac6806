// Stand-in for the host platform's ProgresssListener: polled while a progress bar runs.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
