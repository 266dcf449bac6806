// Stand-in for the host platform's AlgoX: the entry to a job session.
package kd.bos.algox;

public class AlgoX {
    public static JobSession createSession(String key) {
        return new JobSession();
    }
}
