/* Stand-in for the host platform's job types. */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
