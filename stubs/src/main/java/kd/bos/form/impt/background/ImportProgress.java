// Stand-in for the host platform's ImportProgress: the progress of an import run by a task.
package kd.bos.form.impt.background;

public interface ImportProgress {
    void fail(String msg);
}
