// Stand-in for the host platform's JobType: how a job is scheduled (only real-time jobs are used).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
